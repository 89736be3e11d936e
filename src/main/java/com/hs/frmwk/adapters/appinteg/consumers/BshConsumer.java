package com.hs.frmwk.adapters.appinteg.consumers;

import bsh.Interpreter;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: Server Framework External Application Integration Framework
 * </p>
 * <p>
 * Description: Consumer to execute BeanShell scripts.
 * </p>
 */
public class BshConsumer implements Consumer {

    // static logger object
    static Logger logger = Logger.getLogger(BshConsumer.class);

    private String source = null;

    private String realSource = null;

    private String stuffsPropertyName = "stuffs";

    public BshConsumer() {
    }

    public void setSource(String source) {
        this.source = source;
        // getSource returns the raw text; the interpreter runs realSource, with properties
        // replaced.
        this.realSource = StringUtils.replaceByProperties(this.source);
    }

    public String getSource() {
        return source;
    }

    public void setStuffsPropertyName(String propertyName) {
        stuffsPropertyName = propertyName;
    }

    public String getStuffsPropertyName() {
        return stuffsPropertyName;
    }

    public void initialize() {

    }

    public int consume(ConsumeContext context, Object stuffs)
            throws AppIntegrationException {
        int sc = CONSUME_SUCCEEDED;      //처리된 결과에 따른 return code값

        ReturnCode rc = new ReturnCode();  // Return Code 값으로 반환하기 위한 object

        // A new interpreter is made on every call, so script variables never carry over between
        // consumes.
        Interpreter interpreter = new Interpreter();

        try {
            interpreter.setClassLoader(Thread.currentThread().getContextClassLoader());
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exception occurred during interpreter.setClassLoader(): "
                        + e.getMessage(), e);
            }
        }

        try {
            interpreter.set("consumeContext", context);
        }
        catch (Exception e) {
            logger.error("Cannot set consumeContext " + context + ": " + e.getMessage());
        }

        try {
            // Scripts report their result by setting this object. Its value becomes the return
            // code of consume.
            interpreter.set("returnCode", rc);
        }
        catch (Exception e) {
            logger.error("Cannot set returnCode " + realSource + ": " + e.getMessage());
        }

        try {
            interpreter.set(stuffsPropertyName, stuffs);
            interpreter.source(realSource);
            sc = rc.getValue();
        }
        catch (Exception e) {
            // The stack trace is logged only when debug is enabled.
            if (logger.isDebugEnabled()) {
                logger.error("Error during interpreting " + realSource + ": " + e.getMessage(),
                        e);
            }
            else {
                logger.error("Error during interpreting " + realSource + ": " + e.getMessage());
            }
            // Script errors return CONSUME_ERROR_KEEP, while the Ant and HNet consumers return
            // CONSUME_ERROR_FAIL.
            sc = CONSUME_ERROR_KEEP;
        }
        interpreter = null;

        return sc;

    }

}
