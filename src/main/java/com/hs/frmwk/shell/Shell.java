package com.hs.frmwk.shell;

import bsh.Interpreter;

import java.io.PrintStream;
import java.io.Reader;

/**
 * 
 * General ScriptEngine interface 
 *
 */
public interface Shell {

	public abstract void setClassLoader(ClassLoader classLoader);

	public abstract Interpreter getNewInterpreter();

	/* (non-Javadoc)
	 * @see bsh.Interpreter#eval(java.io.Reader)
	 */
	public abstract Object eval(Reader in) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#eval(java.lang.String)
	 */
	public abstract Object eval(String statement) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#get(java.lang.String)
	 */
	public abstract Object get(String name) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#getErr()
	 */
	public abstract PrintStream getErr();

	/* (non-Javadoc)
	 * @see bsh.Interpreter#getIn()
	 */
	public abstract Reader getIn();

	/* (non-Javadoc)
	 * @see bsh.Interpreter#getOut()
	 */
	public abstract PrintStream getOut();

	/* (non-Javadoc)
	 * @see bsh.Interpreter#set(java.lang.String, boolean)
	 */
	public abstract void set(String name, boolean value) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#set(java.lang.String, double)
	 */
	public abstract void set(String name, double value) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#set(java.lang.String, float)
	 */
	public abstract void set(String name, float value) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#set(java.lang.String, int)
	 */
	public abstract void set(String name, int value) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#set(java.lang.String, long)
	 */
	public abstract void set(String name, long value) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#set(java.lang.String, java.lang.Object)
	 */
	public abstract void set(String name, Object value) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#setErr(java.io.PrintStream)
	 */
	public abstract void setErr(PrintStream out);

	/* (non-Javadoc)
	 * @see bsh.Interpreter#setOut(java.io.PrintStream)
	 */
	public abstract void setOut(PrintStream out);

	/* (non-Javadoc)
	 * @see bsh.Interpreter#source(java.lang.String)
	 */
	public abstract Object source(String fileName) throws Exception;

	/* (non-Javadoc)
	 * @see bsh.Interpreter#unset(java.lang.String)
	 */
	public abstract void unset(String name) throws Exception;

}
