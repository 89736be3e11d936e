package com.hs.frmwk.server.services.impl;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.shell.Shell;

import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.naming.InitialContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 系统服务的服务器端 (the class the WSDL names for the SystemService commands)
 */
public class SystemServiceImpl extends ProxyBase {
  static Logger logger = Logger.getLogger(SystemServiceImpl.class);

  /**
   * Runs a script in a new interpreter of the server's shell (JNDI "shell"), capturing its output.
   */
  public void eval(String language, String script, ReturnCode rc, StringHolder out,
                   StringHolder err) {
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    try {
      Shell shell = (Shell) new InitialContext().lookup("shell");
      Interpreter interpreter = shell.getNewInterpreter();
      interpreter.setOut(new PrintStream(outBytes, true));
      interpreter.setErr(new PrintStream(errBytes, true));
      interpreter.eval(script);
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("eval failed: " + e.getMessage());
      new PrintStream(errBytes, true).print(e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
    out.setValue(outBytes.toString());
    err.setValue(errBytes.toString());
  }

  /**
   * Answers success.
   */
  public void ping(ReturnCode rc) {
    rc.setValue(ReturnCode.SUCCESS_SUCCESS);
  }

  /**
   * Reloads log4j from the URL of system property log4j.configuration.
   */
  public void resetLoggerConfiguration(ReturnCode rc) {
    try {
      URL url = new URL(System.getProperty("log4j.configuration"));
      LogManager.resetConfiguration();
      PropertyConfigurator.configure(url);
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot reset logger configuration: " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }
}
