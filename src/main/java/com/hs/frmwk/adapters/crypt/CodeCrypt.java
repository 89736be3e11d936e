package com.hs.frmwk.adapters.crypt;

/**
 * Crypt loads implementations by the class name held in a system property keyed by this
 * interface's name.
 */
public interface CodeCrypt {
	/**
	 * 암호화
	 * @param szSrc
	 * @return
	 */
	public String Encode(String szSrc) throws Exception;
	/**
	 * 복호화
	 * @param szSrc
	 * @return
	 */
	public String Decode(String szSrc) throws Exception;
}
