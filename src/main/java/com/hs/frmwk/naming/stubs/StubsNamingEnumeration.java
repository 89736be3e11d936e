package com.hs.frmwk.naming.stubs;

import com.hs.frmwk.naming.NamingEnumerationFromIterator;
import com.hs.frmwk.naming.Namespace;

import java.util.Collections;

import javax.naming.Context;

/**
 * Enumeration of the names of a remote context. The system service offers only
 * bind, lookup and remove of naming objects (commands 31-33), no listing, so the
 * enumeration is always empty.
 */
public class StubsNamingEnumeration extends NamingEnumerationFromIterator {
	
	public StubsNamingEnumeration(Context context, Namespace namespace, boolean bindings) {
		super(Collections.EMPTY_LIST.iterator());
	}
	
}
