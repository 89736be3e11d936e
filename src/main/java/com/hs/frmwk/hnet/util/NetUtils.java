/*
 * Renders an address's raw bytes as dot-separated decimal text, one number per byte.
 */
package com.hs.frmwk.hnet.util;

import java.net.InetAddress;

public class NetUtils {
	public static String toString(InetAddress addr) {
	    StringBuffer sb = new StringBuffer(15);
	    byte[] bytes = addr.getAddress();
	    int len = bytes.length;

	    if (0 != len) {
	        // Masking with 0xFF reads the signed byte as unsigned, so -64 prints as 192.
	        sb.append(0xFF&bytes[0]);
	    }
	    for (int i = 1; i < len; ++i) {
	        sb.append('.').append(0xFF&bytes[i]);
	    }

	    return sb.toString();
	}
}
