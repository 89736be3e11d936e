/*
 * Delegates encoding and decoding to a CodeCrypt class named by the system property whose key is
 * CodeCrypt's class name. That class is loaded once per JVM through the context class loader. When
 * the property is absent, or names Crypt itself, strings pass through unchanged.
 */
package com.hs.frmwk.adapters.crypt;

public class Crypt implements CodeCrypt {
	
	public static final String PROP_CODE_CRYPT_CLASS = CodeCrypt.class.getName();
	private static Class cryptClazz = null;
	private CodeCrypt cc = null;
	
	public Crypt() throws Exception {
		
		if(null == cryptClazz) {
			String s = System.getProperty(PROP_CODE_CRYPT_CLASS);
			if(null != s) {
				cryptClazz = Thread.currentThread().getContextClassLoader().loadClass(s);
			}
		}
		// Crypt itself is excluded so the delegate is never another Crypt; on any other class a
		// failed instantiation is rethrown to the caller.
		if(null != cryptClazz && Crypt.class!=cryptClazz) {
			try {
				cc = (CodeCrypt)cryptClazz.newInstance();
			} catch(Exception e) {
				throw e;
			}
		}
	}

	public String Encode(String szSrc) throws Exception {
		return(null != cc)?cc.Encode(szSrc):MyEncode(szSrc);
	}

	private String MyEncode(String s) throws Exception {
		return s;
	}
	
	public String Decode(String szSrc) throws Exception {
		return(null != cc)?cc.Decode(szSrc):MyDecode(szSrc);
	}
	
	private String MyDecode(String s) throws Exception {
		return s;
	}

}
