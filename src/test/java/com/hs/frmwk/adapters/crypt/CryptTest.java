package com.hs.frmwk.adapters.crypt;

import static org.junit.Assert.assertEquals;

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

	@Test
	public void usesTheClassNamedByTheProperty() throws Exception {
		System.setProperty(Crypt.PROP_CODE_CRYPT_CLASS, Reverse.class.getName());
		Crypt crypt = new Crypt();
		assertEquals("terces", crypt.Encode("secret"));
		assertEquals("secret", crypt.Decode("terces"));
	}
}
