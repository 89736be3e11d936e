/*
 * Serves JNDI names from a remote naming store reached through a SystemServiceStub over TCP, with
 * host and port taken from PROVIDER_URL. Bind, lookup and unbind send only the first name
 * component, and listing is handed to StubsNamingEnumeration. Lookup names containing = never
 * reach the store; they are parsed into a data source and table and answered with a new
 * StubsQueryDirContext.
 */
package com.hs.frmwk.naming.stubs;

import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.naming.AbstractLocalContext;
import com.hs.frmwk.naming.Namespace;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.util.StringUtils;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class StubsContext extends AbstractLocalContext {
	
	private SystemServiceStub stub = null;
	/**
	 * These defaults are used when PROVIDER_URL is missing or gives no host or no parsable port.
	 */
	private String host = "localhost";
	private int port = 9030;
	
	protected StubsContext(Namespace namespace, Hashtable environment, Context parent) {
		super(namespace, environment, parent);
		
		// If the second split token is "server1:9031/x", host becomes server1 and port becomes
		// 9031; a port that fails to parse keeps 9030.
		String providerURL = (String) environment.get(Context.PROVIDER_URL);
		if (null != providerURL) {
			String[] tokens = StringUtils.split(providerURL, "://");
			if (tokens.length > 1) {
				int offset = tokens[1].indexOf(":");
				if (offset > 0) {
					host = tokens[1].substring(0, offset);
					String[] tokens2 = StringUtils.split(tokens[1].substring(offset + 1), "/");
					try {
						port = Integer.parseInt(tokens2[0]);
					} catch (Exception nfe) {
						// no-op
					}
				} else {
					// With no colon, or a colon at the very start, everything before the first
					// slash is the host and the default port stays.
					String[] tokens2 = StringUtils.split(tokens[1], "/");
					host = tokens2[0];
				}
			}
		}
		
		// The stub is built after parsing so that its connection source uses the final host and
		// port.
		stub = new SystemServiceStub();
		stub.setConnectionSource(new TcpConnectionSource(host, port));
	}
	
	/**
	 * Each new or cloned context gets its own stub and connection, built from the same environment
	 * and parent.
	 */
	protected Context newContext() throws NamingException {
		return new StubsContext(getNamespace(), getRawEnvironment(), getParent());
	}
	
	protected Context cloneContext() throws NamingException {
		return new StubsContext(getNamespace(), getRawEnvironment(), getParent());
	}
	
	protected void doLocalBind(Name name, Object object) throws NamingException {
		final ReturnCode rc = new ReturnCode();
		final ObjectHolder objHolder = new ObjectHolder();
		objHolder.setValue(object);
		stub.bindNamingObject(name.get(0), objHolder, rc);
	}
	
	protected NamingEnumeration doLocalList() throws NamingException {
		return new StubsNamingEnumeration(this, getNamespace(), false);
	}
	
	protected NamingEnumeration doLocalListBindings() throws NamingException {
		return new StubsNamingEnumeration(this, getNamespace(), true);
	}
	
	protected Object doLocalLookup(Name name) throws NamingException {
		Object object = null;
		// names like "ou=<data source>, o=<query object>" yield a query directory context
		if (name.toString().indexOf("=") > 0) {
			String dsn = null;
			String qon = null;
			// For "ou=jdbc.ds, o=USERS" this loop yields dsn jdbc.ds and qon USERS; other keys are
			// ignored, and a missing part stays null.
			String[] tokens = StringUtils.split(name.toString(), ",");
			for (int i = 0; i < tokens.length; i++) {
				String[] tokens2 = StringUtils.split(tokens[i], "=");
				String key = tokens2[0].trim();
				if ("ou".equals(key)) {
					dsn = tokens2[1].trim();
				} else if ("o".equals(key)) {
					qon = tokens2[1].trim();
				}
			}
			object = new StubsQueryDirContext(getNamespace(), getEnvironment(), this, dsn, qon);
			return object;
		}
		final ReturnCode rc = new ReturnCode();
		final ObjectHolder objHolder = new ObjectHolder();
		stub.lookupNamingObject(name.get(0), rc, objHolder);
		object = objHolder.getValue();
		// A null remote value is reported as NameNotFoundException, so a missing name and a null
		// binding look the same.
		if (null == object) throw new NameNotFoundException(name.get(0));
		return object;
	}
	
	protected void doLocalUnbind(Name name) throws NamingException {
		final ReturnCode rc = new ReturnCode();
		stub.removeNamingObject(name.get(0), rc);
	}
	
	/**
	 * Demo round trip through whatever factory the JNDI environment selects: rebind, look up,
	 * print, then unbind.
	 */
	public static void main(String[] args) throws Exception {
		InitialContext context = new InitialContext();
		String testObject = "Jane Sample";
		context.rebind("test", testObject);
		Object o = context.lookup("test");
		System.out.println(o);
		context.unbind("test");
	}
	
}
