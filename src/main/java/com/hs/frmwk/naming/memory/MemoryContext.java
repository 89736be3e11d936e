package com.hs.frmwk.naming.memory;

import com.hs.frmwk.naming.AbstractLocalContext;
import com.hs.frmwk.naming.NamingEnumerationFromIterator;
import com.hs.frmwk.naming.Namespace;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * In-process context keeping its bindings in a Hashtable.
 */
public class MemoryContext extends AbstractLocalContext {
	
	private Hashtable bindings = null;
	
	public MemoryContext(Namespace namespace, Hashtable environment, Context parent) {
		this(namespace, environment, parent, new Hashtable());
	}
	
	private MemoryContext(Namespace namespace, Hashtable environment, Context parent, Hashtable bindings) {
		super(namespace, environment, parent);
		this.bindings = bindings;
	}
	
	protected Context newContext() throws NamingException {
		return new MemoryContext(getNamespace(), getRawEnvironment(), this);
	}
	
	protected Context cloneContext() throws NamingException {
		return new MemoryContext(getNamespace(), getRawEnvironment(), getParent(), bindings);
	}
	
	protected void doLocalBind(Name name, Object object) throws NamingException {
		bindings.put(name.get(0), object);
	}
	
	protected Object doLocalLookup(Name name) throws NamingException {
		Object object = bindings.get(name.get(0));
		if (null == object) throw new NameNotFoundException(name.get(0));
		return object;
	}
	
	protected void doLocalUnbind(Name name) throws NamingException {
		bindings.remove(name.get(0));
	}
	
	protected NamingEnumeration doLocalList() throws NamingException {
		return list(false);
	}
	
	protected NamingEnumeration doLocalListBindings() throws NamingException {
		return list(true);
	}
	
	private NamingEnumeration list(boolean withObjects) {
		ArrayList list = new ArrayList();
		Iterator it = ((Hashtable) bindings.clone()).entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			Object object = entry.getValue();
			if (withObjects) {
				list.add(new Binding(name, object.getClass().getName(), object));
			} else {
				list.add(new NameClassPair(name, object.getClass().getName()));
			}
		}
		return new NamingEnumerationFromIterator(list.iterator());
	}
	
}
