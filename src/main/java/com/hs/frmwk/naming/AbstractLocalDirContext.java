package com.hs.frmwk.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * Local context that is also a directory context: each DirContext method is
 * handed to the doLocal* hook of the same signature.
 */
public abstract class AbstractLocalDirContext extends AbstractLocalContext implements DirContext {
	
	protected AbstractLocalDirContext(Namespace namespace, Hashtable environment, Context parent) {
		super(namespace, environment, parent);
	}
	
	protected abstract Attributes doLocalGetAttributes(Name name) throws NamingException;
	
	protected abstract Attributes doLocalGetAttributes(String name) throws NamingException;
	
	protected abstract Attributes doLocalGetAttributes(Name name, String[] attrIds) throws NamingException;
	
	protected abstract Attributes doLocalGetAttributes(String name, String[] attrIds) throws NamingException;
	
	protected abstract void doLocalModifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException;
	
	protected abstract void doLocalModifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException;
	
	protected abstract void doLocalModifyAttributes(Name name, ModificationItem[] mods) throws NamingException;
	
	protected abstract void doLocalModifyAttributes(String name, ModificationItem[] mods) throws NamingException;
	
	protected abstract void doLocalBind(Name name, Object obj, Attributes attrs) throws NamingException;
	
	protected abstract void doLocalBind(String name, Object obj, Attributes attrs) throws NamingException;
	
	protected abstract void doLocalRebind(Name name, Object obj, Attributes attrs) throws NamingException;
	
	protected abstract void doLocalRebind(String name, Object obj, Attributes attrs) throws NamingException;
	
	protected abstract DirContext doLocalCreateSubcontext(Name name, Attributes attrs) throws NamingException;
	
	protected abstract DirContext doLocalCreateSubcontext(String name, Attributes attrs) throws NamingException;
	
	protected abstract DirContext doLocalGetSchema(Name name) throws NamingException;
	
	protected abstract DirContext doLocalGetSchema(String name) throws NamingException;
	
	protected abstract DirContext doLocalGetSchemaClassDefinition(Name name) throws NamingException;
	
	protected abstract DirContext doLocalGetSchemaClassDefinition(String name) throws NamingException;
	
	protected abstract NamingEnumeration doLocalSearch(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException;
	
	protected abstract NamingEnumeration doLocalSearch(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException;
	
	protected abstract NamingEnumeration doLocalSearch(Name name, Attributes matchingAttributes) throws NamingException;
	
	protected abstract NamingEnumeration doLocalSearch(String name, Attributes matchingAttributes) throws NamingException;
	
	protected abstract NamingEnumeration doLocalSearch(Name name, String filter, SearchControls cons) throws NamingException;
	
	protected abstract NamingEnumeration doLocalSearch(String name, String filter, SearchControls cons) throws NamingException;
	
	protected abstract NamingEnumeration doLocalSearch(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException;
	
	protected abstract NamingEnumeration doLocalSearch(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException;
	
	public Attributes getAttributes(Name name) throws NamingException {
		return doLocalGetAttributes(name);
	}
	
	public Attributes getAttributes(String name) throws NamingException {
		return doLocalGetAttributes(name);
	}
	
	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
		return doLocalGetAttributes(name, attrIds);
	}
	
	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		return doLocalGetAttributes(name, attrIds);
	}
	
	public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
		doLocalModifyAttributes(name, mod_op, attrs);
	}
	
	public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
		doLocalModifyAttributes(name, mod_op, attrs);
	}
	
	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		doLocalModifyAttributes(name, mods);
	}
	
	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		doLocalModifyAttributes(name, mods);
	}
	
	public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
		doLocalBind(name, obj, attrs);
	}
	
	public void bind(String name, Object obj, Attributes attrs) throws NamingException {
		doLocalBind(name, obj, attrs);
	}
	
	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
		doLocalRebind(name, obj, attrs);
	}
	
	public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
		doLocalRebind(name, obj, attrs);
	}
	
	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
		return doLocalCreateSubcontext(name, attrs);
	}
	
	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
		return doLocalCreateSubcontext(name, attrs);
	}
	
	public DirContext getSchema(Name name) throws NamingException {
		return doLocalGetSchema(name);
	}
	
	public DirContext getSchema(String name) throws NamingException {
		return doLocalGetSchema(name);
	}
	
	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		return doLocalGetSchemaClassDefinition(name);
	}
	
	public DirContext getSchemaClassDefinition(String name) throws NamingException {
		return doLocalGetSchemaClassDefinition(name);
	}
	
	public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		return doLocalSearch(name, matchingAttributes, attributesToReturn);
	}
	
	public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		return doLocalSearch(name, matchingAttributes, attributesToReturn);
	}
	
	public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException {
		return doLocalSearch(name, matchingAttributes);
	}
	
	public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException {
		return doLocalSearch(name, matchingAttributes);
	}
	
	public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException {
		return doLocalSearch(name, filter, cons);
	}
	
	public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException {
		return doLocalSearch(name, filter, cons);
	}
	
	public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return doLocalSearch(name, filterExpr, filterArgs, cons);
	}
	
	public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return doLocalSearch(name, filterExpr, filterArgs, cons);
	}
	
}
