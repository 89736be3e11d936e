/*
 * Produces new HNetMarshal objects by calling, through reflection, the no-argument constructor of
 * a configured class.
 */
package com.hs.frmwk.hnet;

import org.apache.log4j.Logger;

/**
 * Default HNetMarshalFactory Implementation
 */

public class DefaultHNetMarshalFactory implements HNetMarshalFactory {
    static Logger logger = Logger.getLogger(DefaultHNetMarshalFactory.class);

    private Class clazz = null;

    public DefaultHNetMarshalFactory() {
    }

    public DefaultHNetMarshalFactory(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * Any creation failure is logged and yields null, so callers must check the result. This
     * includes a class left null by the no-argument factory constructor and a class that does not
     * implement HNetMarshal.
     */
    public HNetMarshal getInstance() {
        HNetMarshal hm = null;
        try {
            hm = (HNetMarshal) clazz.newInstance();
        } catch (Exception e) {
            logger.error("Cannot create an item of HNetMarshal!", e);
        }

        return hm;
    }
}
