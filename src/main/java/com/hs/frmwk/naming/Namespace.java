/*
 * Declares a JNDI object and state factory that also supplies the parser for its names.
 */
package com.hs.frmwk.naming;

import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.StateFactory;

public interface Namespace extends ObjectFactory, StateFactory {
	
	public NameParser getNameParser() throws NamingException;
	
}
