package com.hs.frmwk.naming;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names into left-to-right compound names separated by '/'.
 * Dots, commas and '=' are ordinary characters, so "threadpool.main" or
 * "ou=x, o=y" is one atom.
 */
public class DefaultNameParser implements NameParser {
	
	private static final Properties syntax = new Properties();
	
	static {
		syntax.put("jndi.syntax.direction", "left_to_right");
		syntax.put("jndi.syntax.separator", "/");
	}
	
	/**
	 * Parses a name into its components.
	 */
	public Name parse(String name) throws NamingException {
		return new CompoundName(name, syntax);
	}
	
}
