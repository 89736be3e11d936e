package com.hs.frmwk.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

/**
 * Namespace with one name parser; objects are turned into state to bind and back
 * by the standard JNDI object and state factories.
 */
public class DefaultNamespace implements Namespace {
	
	private NameParser nameParser = null;
	
	public DefaultNamespace(NameParser nameParser) {
		this.nameParser = nameParser;
	}
	
	/**
	 * Returns the parser for names of this namespace.
	 */
	public NameParser getNameParser() throws NamingException {
		return nameParser;
	}
	
	/**
	 * Returns the object for a bound state (References are resolved by their factories).
	 */
	public Object getObjectInstance(Object object, Name name, Context nameCtx, Hashtable environment) throws Exception {
		return NamingManager.getObjectInstance(object, name, nameCtx, environment);
	}
	
	/**
	 * Returns the state to bind for an object.
	 */
	public Object getStateToBind(Object object, Name name, Context nameCtx, Hashtable environment) throws NamingException {
		return NamingManager.getStateToBind(object, name, nameCtx, environment);
	}
	
}
