package com.hs.frmwk.naming.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hs.frmwk.server.ShippedServer;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote JNDI (commands 31-33) through StubsInitialContextFactory against the server started from the shipped config.
 */
public class StubsContextTest extends ShippedServer {
	/**
	 * One remote context for all tests, opened once.
	 */
	static Context remote;

	@BeforeClass
	public static void connect() throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, StubsInitialContextFactory.class.getName());
		env.put(Context.PROVIDER_URL, "hnet://127.0.0.1:" + port);
		remote = new InitialContext(env);
	}

	@Test
	public void bindLookupAndUnbindGoToTheServersJndi() throws Exception {
		remote.bind("test.remote", "Jane Sample");
		// the server's own (in-process) JNDI holds it
		assertEquals("Jane Sample", new InitialContext().lookup("test.remote"));
		assertEquals("Jane Sample", remote.lookup("test.remote"));
		// Rebind replaces both the value and its type.
		remote.rebind("test.remote", new Integer(7));
		assertEquals(new Integer(7), remote.lookup("test.remote"));
		remote.unbind("test.remote");
		try {
			new InitialContext().lookup("test.remote");
			fail("still bound on the server");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void anObjectOfAClassOutsideTheProtocolIsNotBound() throws Exception {
		// The refusal may or may not come as an exception. Only the lookup on the server below
		// decides the test.
		try {
			remote.rebind("test.level", org.apache.log4j.Level.INFO);
		} catch (Exception refused) {
		}
		try {
			new InitialContext().lookup("test.level");
			fail("the server read an object of a class that HNet parameters do not carry");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test(expected = NameNotFoundException.class)
	public void lookupOfAnUnknownNameFails() throws Exception {
		remote.lookup("no.such.name");
	}
}
