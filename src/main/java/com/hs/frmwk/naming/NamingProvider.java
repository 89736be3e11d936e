/*
 * Declares what a naming back end must offer: binding, rebinding, unbinding and looking up objects
 * by Name, creating and removing subcontexts, and listing entries as arrays. Every method may
 * throw any Exception besides NamingException, so callers must handle both.
 */
package com.hs.frmwk.naming;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingException;

public interface NamingProvider {
	
	public NameParser getNameParser() throws NamingException, Exception;
	
	public void bind(Name name, String className, Object obj) throws NamingException, Exception;
	
	public void rebind(Name name, String classname, Object obj) throws NamingException, Exception;
	
	public Context createSubcontext(Name name) throws NamingException, Exception;
	
	public void destroySubcontext(Name name) throws NamingException, Exception;
	
	public NameClassPair[] list(Name name) throws NamingException, Exception;
	
	public Binding[] listBindings(Name name) throws NamingException, Exception;
	
	public Object lookup(Name name) throws NamingException, Exception;
	
	public void unbind(Name name) throws NamingException, Exception;
	
}
