/*
 * Turns JNDI attribute searches into parameterized SQL run on a remote server. StubsContext
 * creates it when a looked-up name carries ou= and o= parts, which become the data source and the
 * table queried. A search sends the data source, a SELECT with one placeholder per matching
 * attribute, and the values through a SystemServiceStub. Each returned row then becomes a
 * SearchResult whose attributes are the row's columns. Plain bind, lookup and unbind use the same
 * stub just as StubsContext does.
 */
package com.hs.frmwk.naming.stubs;

import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.naming.AbstractLocalDirContext;
import com.hs.frmwk.naming.Namespace;
import com.hs.frmwk.naming.NamingEnumerationFromIterator;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.sql.CachedRowSet;
import com.hs.frmwk.util.StringUtils;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class StubsQueryDirContext extends AbstractLocalDirContext {
	
	private SystemServiceStub stub = null;
	private String host = "localhost";
	private int port = 9030;
	/**
	 * The data source name, from the ou= part of the lookup name; it is sent with every search.
	 */
	private String dataSourceName = null;
	/**
	 * The table name, from the o= part; it is placed verbatim after SELECT * FROM.
	 */
	private String queryObjectName = null;
	
	protected StubsQueryDirContext(Namespace namespace, Hashtable environment, Context parent, String dataSourceName, String queryObjectName) {
		super(namespace, environment, parent);
		
		// Host and port follow the same rules as StubsContext: a second split token of
		// "db1:9040/x" gives db1 and 9040, and without a URL localhost:9030 is used.
		String providerURL = (String) environment.get(Context.PROVIDER_URL);
		if (null != providerURL) {
			String[] tokens = StringUtils.split(providerURL, "://");
			if (tokens.length > 1) {
				int offset = tokens[1].indexOf(":");
				if (offset > 0) {
					host = tokens[1].substring(0, offset);
					String[] tokens2 = StringUtils.split(tokens[1].substring(offset + 1), "/");
					try {
						port = Integer.parseInt(tokens2[0]);
					} catch (Exception nfe) {
						// no-op
					}
				} else {
					String[] tokens2 = StringUtils.split(tokens[1], "/");
					host = tokens2[0];
				}
			}
		}
		
		stub = new SystemServiceStub();
		stub.setConnectionSource(new TcpConnectionSource(host, port));
		
		this.dataSourceName = dataSourceName;
		this.queryObjectName = queryObjectName;
	}
	
	/**
	 * Produces a plain StubsContext rather than a query context, so the new context carries no
	 * data source or table name.
	 */
	protected Context newContext() throws NamingException {
		return new StubsContext(getNamespace(), getRawEnvironment(), getParent());
	}
	
	protected Context cloneContext() throws NamingException {
		return new StubsContext(getNamespace(), getRawEnvironment(), getParent());
	}
	
	protected void doLocalBind(Name name, Object object) throws NamingException {
		final ReturnCode rc = new ReturnCode();
		final ObjectHolder objHolder = new ObjectHolder();
		objHolder.setValue(object);
		stub.bindNamingObject(name.get(0), objHolder, rc);
	}
	
	protected NamingEnumeration doLocalList() throws NamingException {
		return new StubsNamingEnumeration(this, getNamespace(), false);
	}
	
	protected NamingEnumeration doLocalListBindings() throws NamingException {
		return new StubsNamingEnumeration(this, getNamespace(), true);
	}
	
	/**
	 * Names containing = are not special here; every lookup goes to the remote store by its first
	 * component, and a null value becomes NameNotFoundException.
	 */
	protected Object doLocalLookup(Name name) throws NamingException {
		Object object = null;
		final ReturnCode rc = new ReturnCode();
		final ObjectHolder objHolder = new ObjectHolder();
		stub.lookupNamingObject(name.get(0), rc, objHolder);
		object = objHolder.getValue();
		if (null == object) throw new NameNotFoundException(name.get(0));
		return object;
	}
	
	protected void doLocalUnbind(Name name) throws NamingException {
		final ReturnCode rc = new ReturnCode();
		stub.removeNamingObject(name.get(0), rc);
	}
	
	protected Attributes doLocalGetAttributes(Name name) throws NamingException {
		return null;
	}
	
	protected Attributes doLocalGetAttributes(String name) throws NamingException {
		return null;
	}
	
	protected Attributes doLocalGetAttributes(Name name, String[] attrIds) throws NamingException {
		return null;
	}
	
	protected Attributes doLocalGetAttributes(String name, String[] attrIds) throws NamingException {
		return null;
	}
	
	protected void doLocalModifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
		return;
	}
	
	protected void doLocalModifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
		return;
	}
	
	protected void doLocalModifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		return;
	}
	
	protected void doLocalModifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		return;
	}
	
	protected void doLocalBind(Name name, Object obj, Attributes attrs) throws NamingException {
		return;
	}
	
	protected void doLocalBind(String name, Object obj, Attributes attrs) throws NamingException {
		return;
	}
	
	protected void doLocalRebind(Name name, Object obj, Attributes attrs) throws NamingException {
		return;
	}
	
	protected void doLocalRebind(String name, Object obj, Attributes attrs) throws NamingException {
		return;
	}
	
	protected DirContext doLocalCreateSubcontext(Name name, Attributes attrs) throws NamingException {
		return null;
	}
	
	protected DirContext doLocalCreateSubcontext(String name, Attributes attrs) throws NamingException {
		return null;
	}
	
	protected DirContext doLocalGetSchema(Name name) throws NamingException {
		return null;
	}
	
	protected DirContext doLocalGetSchema(String name) throws NamingException {
		return null;
	}
	
	protected DirContext doLocalGetSchemaClassDefinition(Name name) throws NamingException {
		return null;
	}
	
	protected DirContext doLocalGetSchemaClassDefinition(String name) throws NamingException {
		return null;
	}
	
	protected NamingEnumeration doLocalSearch(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		return null;
	}
	
	/**
	 * The requested attribute subset is dropped, so every column of each row is returned.
	 */
	protected NamingEnumeration doLocalSearch(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		return doLocalSearch(name, matchingAttributes);
	}
	
	/**
	 * Only the first name component is passed on, and the String form does not use the name when
	 * building SQL.
	 */
	protected NamingEnumeration doLocalSearch(Name name, Attributes matchingAttributes) throws NamingException {
		return doLocalSearch(name.get(0), matchingAttributes);
	}
	
	/**
	 * Only this attribute-matching form builds and runs SQL, always against queryObjectName. With
	 * table USERS and attributes {STATUS=A}, the statement is "SELECT * FROM USERS WHERE STATUS =
	 * ? " and params holds A.
	 */
	protected NamingEnumeration doLocalSearch(String name, Attributes matchingAttributes) throws NamingException {
		NamingEnumeration searchedEnum = null;
		ArrayList params = new ArrayList();
		String sql = new StringBuffer()
		.append("SELECT * FROM ")
		.append(queryObjectName)
		.append(" ")
		.append(getWhereClause(matchingAttributes, params))
		.toString();
		
		final ReturnCode rc = new ReturnCode();
		final ObjectHolder objHolder = new ObjectHolder();
		final ObjectHolder paramsHolder = new ObjectHolder();
		paramsHolder.setValue(params);
		stub.getRowSet(dataSourceName, sql, paramsHolder, rc, objHolder);
		
		ArrayList list = new ArrayList();
		// Any failure while reading the rows, including a holder value that is not a CachedRowSet,
		// is printed and rethrown as NamingException carrying the cause's message.
		try {
			CachedRowSet crs = (CachedRowSet) objHolder.getValue();
			ResultSetMetaData rsmd = crs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			// Rows are copied into a list first, so the returned enumeration does not depend on
			// the row set's cursor; no rows gives an empty enumeration.
			while (crs.next()) {
				BasicAttributes bas = new BasicAttributes();
				// JDBC columns are numbered from 1, so each column name becomes an attribute ID
				// holding that row's value.
				for (int i = 1; i <= columnCount; i++) {
					BasicAttribute ba = new BasicAttribute(rsmd.getColumnName(i), crs.getObject(i));
					bas.put(ba);
				}
				// Every result is named result and carries the same row set object, which sits
				// after the last row once the loop ends; only the attributes differ from row to
				// row.
				SearchResult sr = new SearchResult("result", crs, bas);
				list.add(sr);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new NamingException(new StringBuffer()
			.append("Cannot query naming object: ")
			.append(e.getMessage())
			.toString());
		}
		return new NamingEnumerationFromIterator(list.iterator());
	}
	
	protected NamingEnumeration doLocalSearch(Name name, String filter, SearchControls cons) throws NamingException {
		return null;
	}
	
	protected NamingEnumeration doLocalSearch(String name, String filter, SearchControls cons) throws NamingException {
		return null;
	}
	
	protected NamingEnumeration doLocalSearch(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return null;
	}
	
	protected NamingEnumeration doLocalSearch(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return null;
	}
	
	/**
	 * Emits one "ID = ? " per attribute, joined by AND, and appends the values to params in the
	 * same order. For STATUS=A then TYPE=X it returns "WHERE STATUS = ? AND TYPE = ? " and params
	 * gets A, X. With no attributes it returns an empty string, so the SQL ends right after the
	 * table name and a space.
	 */
	private String getWhereClause(Attributes matchingAttributes, List params) throws NamingException {
		StringBuffer whereClause = null;
		NamingEnumeration ne = matchingAttributes.getIDs();
		while (ne.hasMore()) {
			if (null == whereClause) {
				whereClause = new StringBuffer("WHERE ");
			} else {
				whereClause.append("AND ");
			}
			Attribute attr = matchingAttributes.get(ne.next().toString());
			// IDs go into the SQL text as they are, while only values are bound; attr.get() takes
			// just the attribute's first value.
			whereClause.append(attr.getID()).append(" = ? ");
			params.add(attr.get());
		}
		if (null == whereClause) {
			return "";
		} else {
			return whereClause.toString();
		}
	}
	
	/**
	 * Demo: looks up a query context, searches for rows with a matching USER_ID and prints one
	 * column of the first hit; nextElement throws NoSuchElementException if nothing matched.
	 */
	public static void main(String[] args) throws Exception {
		InitialContext context = new InitialContext();
		DirContext dirContext = (DirContext) context.lookup("ou=jdbc.jhoms, o=USR_GLOBAL");
		NamingEnumeration ne = dirContext.search("", new BasicAttributes("USER_ID", "000000001"));
		SearchResult sr = (SearchResult) ne.nextElement();
		Attributes attr = sr.getAttributes();
		Attribute passwordAttrib = attr.get("LOGIN_PASSWD");
		System.out.println(passwordAttrib);
	}
	
}
