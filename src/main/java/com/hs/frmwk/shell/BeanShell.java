package com.hs.frmwk.shell;

import bsh.Interpreter;

import java.io.PrintStream;
import java.io.Reader;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * 
 * Wrapper for Beanshell
 *
 */
public class BeanShell extends AbstractLogEnabled implements
		Shell, Configurable, Startable, Initializable, Serviceable {

    static Logger logger = Logger.getLogger(BeanShell.class);

	private Interpreter interpreter = null;

	/**
	 * Default constructor
	 */
	public BeanShell() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#setClassLoader(java.lang.ClassLoader)
	 */
	public void setClassLoader(ClassLoader classLoader) {
		try {
			interpreter.setClassLoader(classLoader);
		} catch (Exception e) {
			if (logger.isDebugEnabled())
				logger.debug(
						"Exception occurred during interpreter.setClassLoader(): "
								+ e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#getNewInterpreter()
	 */
	public Interpreter getNewInterpreter() {
		Interpreter it = new Interpreter();
		try {
			it.setClassLoader(Thread.currentThread().getContextClassLoader());
		} catch (Exception e) {
			if (logger.isDebugEnabled())
				logger.warn(
						"Exception occurred during interpreter.setClassLoader(): "
								+ e.getMessage(), e);
			else if (logger.isEnabledFor(Priority.WARN))
				logger.warn(
						"Exception occurred during interpreter.setClassLoader(): "
								+ e.getMessage());
		}
		return it;
	}


	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#eval(java.io.Reader)
	 */
	public Object eval(Reader in) throws Exception {
		return interpreter.eval(in);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#eval(java.lang.String)
	 */
	public Object eval(String statement) throws Exception {
		return interpreter.eval(statement);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#get(java.lang.String)
	 */
	public Object get(String name) throws Exception {
		return interpreter.get(name);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#getErr()
	 */
	public PrintStream getErr() {
		return interpreter.getErr();
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#getIn()
	 */
	public Reader getIn() {
		return interpreter.getIn();
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#getOut()
	 */
	public PrintStream getOut() {
		return interpreter.getOut();
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#set(java.lang.String, boolean)
	 */
	public void set(String name, boolean value) throws Exception {
		interpreter.set(name, value);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#set(java.lang.String, double)
	 */
	public void set(String name, double value) throws Exception {
		interpreter.set(name, value);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#set(java.lang.String, float)
	 */
	public void set(String name, float value) throws Exception {
		interpreter.set(name, value);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#set(java.lang.String, int)
	 */
	public void set(String name, int value) throws Exception {
		interpreter.set(name, value);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#set(java.lang.String, long)
	 */
	public void set(String name, long value) throws Exception {
		interpreter.set(name, value);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#set(java.lang.String, java.lang.Object)
	 */
	public void set(String name, Object value) throws Exception {
		interpreter.set(name, value);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#setErr(java.io.PrintStream)
	 */
	public void setErr(PrintStream out) {
		interpreter.setErr(out);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#setOut(java.io.PrintStream)
	 */
	public void setOut(PrintStream out) {
		interpreter.setOut(out);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#source(java.lang.String)
	 */
	public Object source(String fileName) throws Exception {
		return interpreter.source(fileName);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.shell.Shell#unset(java.lang.String)
	 */
	public void unset(String name) throws Exception {
		interpreter.unset(name);
	}

	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.configuration.Configurable#configure(org.apache.avalon.framework.configuration.Configuration)
	 */
	public void configure(Configuration configuration)
			throws ConfigurationException {
	}

	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.activity.Initializable#initialize()
	 */
	public void initialize() throws Exception {
		interpreter = new Interpreter();
		try {
			interpreter.setClassLoader(Thread.currentThread()
					.getContextClassLoader());
		} catch (Exception e) {
			if (logger.isDebugEnabled())
				logger.debug(
						"Exception occurred during interpreter.setClassLoader(): "
								+ e.getMessage(), e);
		}

	}

	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.activity.Startable#start()
	 */
	public void start() throws Exception {
	}

	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.activity.Startable#stop()
	 */
	public void stop() throws Exception {
	}

	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.service.Serviceable#service(org.apache.avalon.framework.service.ServiceManager)
	 */
	public void service(ServiceManager manager) throws ServiceException {
		
	}

}
