package com.hs.frmwk.server.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToInMemoryFile;
import com.hs.frmwk.hnet.store.InMemoryFile;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.ShippedServer;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.sql.CachedRowSet;
import com.hs.frmwk.sql.XmlRowSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

/**
 * Rowset commands 21, 22, 24, 25 and the StubsQueryDirContext search against the server started from the
 * shipped config, whose data source "jdbc.hnet" (TyrexDataSourceProvider) holds the table RS_ITEM.
 */
public class RowSetCommandsTest extends ShippedServer {

	/**
	 * Runs before every test, so each test starts from the same three rows whatever earlier tests
	 * changed.
	 */
	@Before
	public void createTable() throws Exception {
		execute(new String[] {"DROP TABLE IF EXISTS RS_ITEM",
			"CREATE TABLE RS_ITEM (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(8,2))",
			"INSERT INTO RS_ITEM VALUES (1, 'nut', 1.50)", "INSERT INTO RS_ITEM VALUES (2, 'bolt', NULL)",
			"INSERT INTO RS_ITEM VALUES (3, 'gear', 7.25)"});
	}

	static void execute(String[] sql) throws Exception {
		// The data source is looked up through this JVM's default initial context under the name
		// the server's commands use.
		Connection cn = ((DataSource) new InitialContext().lookup("jdbc.hnet")).getConnection();
		Statement st = cn.createStatement();
		for (int i = 0; i < sql.length; i++) {
			st.execute(sql[i]);
		}
		st.close();
		cn.close();
	}

	/**
	 * Names are joined in ID order, for example "nut bolt gear", with no trailing space.
	 */
	static String names() throws Exception {
		Connection cn = ((DataSource) new InitialContext().lookup("jdbc.hnet")).getConnection();
		ResultSet rs = cn.createStatement().executeQuery("SELECT NAME FROM RS_ITEM ORDER BY ID");
		StringBuffer sb = new StringBuffer();
		while (rs.next()) {
			sb.append(rs.getString(1)).append(' ');
		}
		cn.close();
		return sb.toString().trim();
	}

	static SystemServiceStub stub() {
		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		return stub;
	}

	/**
	 * The parameters travel as an ArrayList in an ObjectHolder. Failure is asserted here, so
	 * callers always get a rowset back.
	 */
	static CachedRowSet getRowSet(String sql, Object[] params) {
		ReturnCode rc = new ReturnCode(-1);
		ObjectHolder rowset = new ObjectHolder();
		stub().getRowSet("jdbc.hnet", sql, new ObjectHolder(new ArrayList(Arrays.asList(params))), rc, rowset);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		return (CachedRowSet) rowset.getValue();
	}

	@Test
	public void getRowSetAnswersTheRowsOfAQueryWithAParameter() throws Exception {
		// ID >= 2 yields bolt, whose PRICE is NULL, then gear.
		CachedRowSet crs = getRowSet("SELECT * FROM RS_ITEM WHERE ID >= ? ORDER BY ID", new Object[] {new Integer(2)});
		assertTrue(crs.next());
		assertEquals("bolt", crs.getString("NAME"));
		// A NULL DECIMAL comes back as null, not as zero.
		assertEquals(null, crs.getObject(3));
		assertTrue(crs.next());
		assertEquals(new BigDecimal("7.25"), crs.getBigDecimal(3));
		assertFalse(crs.next());
	}

	@Test
	public void updateRowSetWritesAChangedRow() throws Exception {
		CachedRowSet crs = getRowSet("SELECT * FROM RS_ITEM WHERE ID = ?", new Object[] {new Integer(2)});
		crs.next();
		crs.updateObject("NAME", "screw");
		// updateRow marks the cached row as changed. Only then does updateRowSet have a change to
		// write on the server.
		crs.updateRow();
		ReturnCode rc = new ReturnCode(-1);
		stub().updateRowSet("jdbc.hnet", new ObjectHolder(crs), rc);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals("nut screw gear", names());
	}

	@Test
	public void xmlRowSetFileComesAndGoesBack() throws Exception {
		InMemoryFile xml = new InMemoryFile();
		ReturnCode rc = new ReturnCode(-1);
		// ID < 3 yields nut and bolt. Deleting row 2 (bolt) locally and sending the XML back
		// removes it on the server, which leaves "nut gear".
		stub().getXmlRowSetFile("jdbc.hnet", "SELECT * FROM RS_ITEM WHERE ID < ? ORDER BY ID",
			new ObjectHolder(new ArrayList(Arrays.asList(new Object[] {new Integer(3)}))), rc,
			new HNetFile(new HNetFileStoreToInMemoryFile(xml)));
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		XmlRowSet xrs = new XmlRowSet();
		xrs.readXml(new ByteArrayInputStream(xml.toByteArray()));
		xrs.absolute(2);
		xrs.deleteRow();

		ByteArrayOutputStream changed = new ByteArrayOutputStream();
		xrs.writeXml(changed);
		rc = new ReturnCode(-1);
		stub().updateXmlRowSetFile("jdbc.hnet",
			new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile(changed.toByteArray()))), rc);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals("nut gear", names());
	}

	@Test
	public void anUnknownDataSourceFails() {
		ReturnCode rc = new ReturnCode(-1);
		// An unknown data source name is answered with a return code, not an exception on the
		// client.
		stub().getRowSet("jdbc.nosuch", "SELECT * FROM RS_ITEM", new ObjectHolder(new ArrayList()), rc, new ObjectHolder());
		assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
	}

	@Test
	public void queryDirContextSearchReturnsTheMatchingRows() throws Exception {
		Hashtable env = new Hashtable();
		// The stubs context factory with an hrmi URL reaches the server's naming over the wire.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.hs.frmwk.naming.stubs.StubsInitialContextFactory");
		env.put(Context.PROVIDER_URL, "hrmi://127.0.0.1:" + port);
		// The name picks the data source (ou) and the table (o).
		DirContext dir = (DirContext) new InitialContext(env).lookup("ou=jdbc.hnet, o=RS_ITEM");
		// Searching for NAME=gear matches one row, with ID 3.
		NamingEnumeration results = dir.search("", new BasicAttributes("NAME", "gear"));
		SearchResult sr = (SearchResult) results.next();
		assertEquals(new Integer(3), sr.getAttributes().get("ID").get());
		assertFalse(results.hasMore());
	}
}
