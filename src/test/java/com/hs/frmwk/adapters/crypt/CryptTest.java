package com.hs.frmwk.adapters.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Crypt encodes and decodes through the CodeCrypt class named by the system property.
 */
public class CryptTest {

	/** A CodeCrypt that reverses the text. */
	public static class Reverse implements CodeCrypt {
		public String Encode(String s) {
			return new StringBuffer(s).reverse().toString();
		}

		public String Decode(String s) {
			return new StringBuffer(s).reverse().toString();
		}
	}

	/** Has no constructor without arguments. */
	public static class NeedsAKey extends Reverse {
		public NeedsAKey(String key) {
		}
	}

	@Before
	public void forgetTheLoadedClass() throws Exception {
		// Crypt holds the loaded class in a static field, and clearing it makes each test read the
		// property again.
		Field loaded = Crypt.class.getDeclaredField("cryptClazz");
		loaded.setAccessible(true);
		loaded.set(null, null);
	}

	@Test
	public void usesTheClassNamedByTheProperty() throws Exception {
		System.setProperty(Crypt.PROP_CODE_CRYPT_CLASS, Reverse.class.getName());
		Crypt crypt = new Crypt();
		assertEquals("terces", crypt.Encode("secret"));
		assertEquals("secret", crypt.Decode("terces"));
	}

	@Test
	public void aClassThatCannotBeMadeIsAnError() throws Exception {
		// NeedsAKey has no constructor without arguments, so Crypt must throw rather than fall
		// back to plain text.
		System.setProperty(Crypt.PROP_CODE_CRYPT_CLASS, NeedsAKey.class.getName());
		try {
			new Crypt();
			fail("no plain-text fallback for a configured class");
		} catch (InstantiationException e) {
		}
	}
}
