package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.util.StringUtils;

import org.apache.log4j.Logger;
import org.python.util.PythonInterpreter;

/**
 * The Consumer implementation to execute jython script
 *
 */
public class JythonConsumer implements Consumer{

static Logger logger = Logger.getLogger(JythonConsumer.class);

  private String source = null;
  private String realSource = null;

  private String stuffsPropertyName = "stuffs";

  /**
   * Set the name of source file (the file to be interpreted)
   * @param source
   */
  public void setSource(String source) {
    this.source = source;
    // Property placeholders are resolved once, here, so consume always runs realSource as it was
    // resolved at that time.
    this.realSource = StringUtils.replaceByProperties(this.source);
  }

  public String getSource() {
    return source;
  }

  /**
   * Set the name of the property for which the stuffs will be set for using by
   * script
   *
   * @param propertyName The name of the script variable to which the stuffs
   *            will be set
   */
  public void setStuffsPropertyName(String propertyName) {
    stuffsPropertyName = propertyName;
  }

  /**
   * Get the name of the property for which the stuffs will be set for using by
   * script
   */
  public String getStuffsPropertyName() {
    return stuffsPropertyName;
  }

  /**
   * Initialize the consumer.
   */
  public void initialize() {

  }

  public int consume(ConsumeContext consumeContext, Object stuffs) throws AppIntegrationException{
    int sc = CONSUME_SUCCEEDED;
    ReturnCode rc = new ReturnCode();
    // A fresh interpreter is created for each call, so nothing a script defines carries over to
    // the next call.
    PythonInterpreter interp = new PythonInterpreter();
    // If consumeContext or returnCode cannot be bound, the failure is only logged and the script
    // still runs without that variable.
    try {
      interp.set("consumeContext", consumeContext);
    } catch (Exception e) {
      logger.error("Cannot set consumeContext " + consumeContext + ": " + e.getMessage());
    }

    try {
      interp.set("returnCode", rc);
    } catch (Exception e) {
      logger.error("Cannot set returnCode " + realSource + ": " + e.getMessage());
    }

    try {
      interp.set(stuffsPropertyName, stuffs);
      interp.execfile(realSource);
      // The script reports its outcome by setting returnCode, and that value is returned
      // unchanged.
      sc = rc.getValue();
    } catch(Exception ae) {
      if(logger.isDebugEnabled())
        logger.error("Error during interpreting " + realSource + ": " + ae.getMessage(), ae);
      else
        logger.error("Error during interpreting " + realSource + ": " + ae.getMessage());
      // Any failure while binding the stuffs or running the script is reported as
      // CONSUME_ERROR_KEEP.
      sc = CONSUME_ERROR_KEEP;
    }
    interp = null;
    return sc;
  }
}
