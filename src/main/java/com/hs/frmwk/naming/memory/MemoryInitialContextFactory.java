/*
 * Supplies one process-wide in-memory root context, built on the first request from a default
 * parser and namespace. Later calls return that same context and ignore their environment
 * argument.
 */
package com.hs.frmwk.naming.memory;

import com.hs.frmwk.naming.DefaultNameParser;
import com.hs.frmwk.naming.DefaultNamespace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class MemoryInitialContextFactory implements InitialContextFactory {
	
	private static MemoryContext rootContext = null;
	
	public Context getInitialContext(Hashtable environment) throws NamingException {
		// The class lock keeps concurrent first calls from building two roots.
		synchronized (MemoryInitialContextFactory.class) {
			if (null == rootContext) {
				DefaultNameParser parser = new DefaultNameParser();
				DefaultNamespace namespace = new DefaultNamespace(parser);
				rootContext = new MemoryContext(namespace, environment, null);
			}
			return rootContext;
		}
	}
	
}
