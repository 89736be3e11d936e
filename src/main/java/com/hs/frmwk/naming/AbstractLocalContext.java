package com.hs.frmwk.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * Context that keeps its own bindings through the doLocal* hooks, each given a
 * single-atom name. Compound names are resolved atom by atom through subcontexts.
 */
public abstract class AbstractLocalContext implements Context {
	
	private Namespace namespace = null;
	private Hashtable environment = null;
	private Context parent = null;
	
	protected AbstractLocalContext(Namespace namespace, Hashtable environment, Context parent) {
		this.namespace = namespace;
		this.environment = (null == environment) ? new Hashtable() : (Hashtable) environment.clone();
		this.parent = parent;
	}
	
	/** Returns a new empty context to be bound as a subcontext. */
	protected abstract Context newContext() throws NamingException;
	
	/** Returns a new instance of this context (for lookup of the empty name). */
	protected abstract Context cloneContext() throws NamingException;
	
	protected abstract void doLocalBind(Name name, Object object) throws NamingException;
	
	protected abstract Object doLocalLookup(Name name) throws NamingException;
	
	protected abstract void doLocalUnbind(Name name) throws NamingException;
	
	protected abstract NamingEnumeration doLocalList() throws NamingException;
	
	protected abstract NamingEnumeration doLocalListBindings() throws NamingException;
	
	protected Namespace getNamespace() {
		return namespace;
	}
	
	protected Hashtable getRawEnvironment() {
		return environment;
	}
	
	protected Context getParent() {
		return parent;
	}
	
	/** Looks up the first atom of name, which must be bound to a context. */
	private Context lookupSubContext(Name name) throws NamingException {
		Object object = doLocalLookup(name.getPrefix(1));
		if (!(object instanceof Context)) {
			throw new NotContextException(name.get(0));
		}
		return (Context) object;
	}
	
	private Name parse(String name) throws NamingException {
		return namespace.getNameParser().parse(name);
	}
	
	private void bind(Name name, Object object, boolean rebind) throws NamingException {
		if (name.isEmpty()) {
			throw new InvalidNameException("Cannot bind to empty name");
		}
		if (name.size() > 1) {
			Context context = lookupSubContext(name);
			if (rebind) {
				context.rebind(name.getSuffix(1), object);
			} else {
				context.bind(name.getSuffix(1), object);
			}
			return;
		}
		if (!rebind) {
			try {
				doLocalLookup(name);
				throw new NameAlreadyBoundException(name.toString());
			} catch (NameNotFoundException e) {
				// not bound yet
			}
		}
		doLocalBind(name, namespace.getStateToBind(object, name, this, environment));
	}
	
	/** Binds a name to an object; NameAlreadyBoundException if it is bound. */
	public void bind(Name name, Object object) throws NamingException {
		bind(name, object, false);
	}
	
	public void bind(String name, Object object) throws NamingException {
		bind(parse(name), object, false);
	}
	
	/** Binds a name to an object, replacing any existing binding. */
	public void rebind(Name name, Object object) throws NamingException {
		bind(name, object, true);
	}
	
	public void rebind(String name, Object object) throws NamingException {
		bind(parse(name), object, true);
	}
	
	/** Looks up a name; the empty name returns a new instance of this context. */
	public Object lookup(Name name) throws NamingException {
		if (name.isEmpty()) {
			return cloneContext();
		}
		if (name.size() > 1) {
			return lookupSubContext(name).lookup(name.getSuffix(1));
		}
		Object object = doLocalLookup(name);
		try {
			return namespace.getObjectInstance(object, name, this, environment);
		} catch (NamingException ne) {
			throw ne;
		} catch (Exception e) {
			NamingException ne = new NamingException("Cannot get object instance of " + name);
			ne.setRootCause(e);
			throw ne;
		}
	}
	
	public Object lookup(String name) throws NamingException {
		return lookup(parse(name));
	}
	
	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}
	
	public Object lookupLink(String name) throws NamingException {
		return lookup(parse(name));
	}
	
	/** Removes the binding of a name; succeeds if it is not bound. */
	public void unbind(Name name) throws NamingException {
		if (name.isEmpty()) {
			throw new InvalidNameException("Cannot unbind empty name");
		}
		if (name.size() > 1) {
			lookupSubContext(name).unbind(name.getSuffix(1));
		} else {
			doLocalUnbind(name);
		}
	}
	
	public void unbind(String name) throws NamingException {
		unbind(parse(name));
	}
	
	public void rename(Name oldName, Name newName) throws NamingException {
		Object object = lookup(oldName);
		bind(newName, object);
		unbind(oldName);
	}
	
	public void rename(String oldName, String newName) throws NamingException {
		rename(parse(oldName), parse(newName));
	}
	
	/** Lists names and class names bound in the named context. */
	public NamingEnumeration list(Name name) throws NamingException {
		if (name.isEmpty()) {
			return doLocalList();
		}
		return lookupSubContext(name).list(name.getSuffix(1));
	}
	
	public NamingEnumeration list(String name) throws NamingException {
		return list(parse(name));
	}
	
	/** Lists bindings of the named context. */
	public NamingEnumeration listBindings(Name name) throws NamingException {
		if (name.isEmpty()) {
			return doLocalListBindings();
		}
		return lookupSubContext(name).listBindings(name.getSuffix(1));
	}
	
	public NamingEnumeration listBindings(String name) throws NamingException {
		return listBindings(parse(name));
	}
	
	/** Creates a new context and binds it to name. */
	public Context createSubcontext(Name name) throws NamingException {
		if (name.isEmpty()) {
			throw new InvalidNameException("Cannot create subcontext with empty name");
		}
		if (name.size() > 1) {
			return lookupSubContext(name).createSubcontext(name.getSuffix(1));
		}
		Context context = newContext();
		bind(name, context, false);
		return context;
	}
	
	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(parse(name));
	}
	
	/** Unbinds an empty subcontext; succeeds if the name is not bound. */
	public void destroySubcontext(Name name) throws NamingException {
		if (name.isEmpty()) {
			throw new InvalidNameException("Cannot destroy context with empty name");
		}
		if (name.size() > 1) {
			lookupSubContext(name).destroySubcontext(name.getSuffix(1));
			return;
		}
		Object object = null;
		try {
			object = doLocalLookup(name);
		} catch (NameNotFoundException e) {
			return;
		}
		if (!(object instanceof Context)) {
			throw new NotContextException(name.toString());
		}
		if (((Context) object).list("").hasMore()) {
			throw new ContextNotEmptyException(name.toString());
		}
		doLocalUnbind(name);
	}
	
	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(parse(name));
	}
	
	public NameParser getNameParser(Name name) throws NamingException {
		return namespace.getNameParser();
	}
	
	public NameParser getNameParser(String name) throws NamingException {
		return namespace.getNameParser();
	}
	
	public Name composeName(Name name, Name prefix) throws NamingException {
		Name result = (Name) prefix.clone();
		return result.addAll(name);
	}
	
	public String composeName(String name, String prefix) throws NamingException {
		return composeName(parse(name), parse(prefix)).toString();
	}
	
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		return environment.put(propName, propVal);
	}
	
	public Object removeFromEnvironment(String propName) throws NamingException {
		return environment.remove(propName);
	}
	
	/** Returns a copy of the environment of this context. */
	public Hashtable getEnvironment() throws NamingException {
		return (Hashtable) environment.clone();
	}
	
	/** Does nothing: the root context is shared by every InitialContext. */
	public void close() throws NamingException {
	}
	
	public String getNameInNamespace() throws NamingException {
		throw new OperationNotSupportedException("getNameInNamespace");
	}
	
}
