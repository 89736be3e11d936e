package com.hs.frmwk.naming;

import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * NamingEnumeration over the elements of an Iterator.
 */
public class NamingEnumerationFromIterator implements NamingEnumeration {
	
	private Iterator iterator = null;
	
	public NamingEnumerationFromIterator(Iterator iterator) {
		this.iterator = iterator;
	}
	
	public boolean hasMore() throws NamingException {
		return iterator.hasNext();
	}
	
	public Object next() throws NamingException {
		return iterator.next();
	}
	
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}
	
	public Object nextElement() {
		return iterator.next();
	}
	
	public void close() throws NamingException {
	}
	
}
