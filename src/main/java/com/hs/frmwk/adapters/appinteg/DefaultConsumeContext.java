package com.hs.frmwk.adapters.appinteg;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Title: Server Framework External Application Integration Framework</p>
 * <p>Description: Default consume context: the values are kept in a map by key
 * (e.g. "watcher", "workDir", "successDir", "failureDir").</p>
 */
public class DefaultConsumeContext implements ConsumeContext {

    static Logger logger = Logger.getLogger(DefaultConsumeContext.class);

    private Map values = new HashMap();

    /**
     * Sets the value for the key.
     * @param key key name
     * @param value value object
     */
    public void set(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Returns the value for the key.
     * @param key key name
     * @return value object, or null if not set
     */
    public Object get(String key) {
        return values.get(key);
    }

}
