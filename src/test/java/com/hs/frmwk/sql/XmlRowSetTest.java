package com.hs.frmwk.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * XmlRowSet against an in-memory HSQLDB table: XML round trip, acceptChanges' branches, XmlUtils.
 */
public class XmlRowSetTest {
	Connection cn;

	@Before
	public void createTable() throws Exception {
		// Tests share the named in-memory database "xrs", so the table is dropped first in case an
		// earlier test left it.
		cn = DriverManager.getConnection("jdbc:hsqldb:mem:xrs", "SA", "");
		Statement st = cn.createStatement();
		st.execute("DROP TABLE IF EXISTS ITEM");
		st.execute("CREATE TABLE ITEM (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), MADE DATE, PRICE DECIMAL(8,2))");
		// The name holds &, < and >, so the round trip checks XML escaping.
		st.execute("INSERT INTO ITEM VALUES (1, 'nut & <bolt>', DATE '2004-03-01', 12.50)");
		// The NULL values in a DATE and a DECIMAL column check that nulls are written and read
		// back.
		st.execute("INSERT INTO ITEM VALUES (2, 'washer', NULL, 0.75)");
		st.execute("INSERT INTO ITEM VALUES (3, 'gear', DATE '2004-05-17', NULL)");
		st.close();
	}

	@After
	public void close() throws Exception {
		cn.close();
	}

	XmlRowSet select(String sql) throws Exception {
		Statement st = cn.createStatement();
		XmlRowSet xrs = new XmlRowSet();
		xrs.populate(st.executeQuery(sql));
		st.close();
		return xrs;
	}

	static XmlRowSet throughXml(XmlRowSet xrs, int statusFilter) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xrs.writeXml(out);
		XmlRowSet back = new XmlRowSet();
		// readXml keeps only the rows whose status passes statusFilter.
		back.readXml(new ByteArrayInputStream(out.toByteArray()), statusFilter);
		return back;
	}

	List rows(String sql) throws Exception {
		List rows = new ArrayList();
		ResultSet rs = cn.createStatement().executeQuery(sql);
		while (rs.next()) {
			rows.add(rs.getObject(1) + "|" + rs.getObject(2) + "|" + rs.getObject(3) + "|" + rs.getObject(4));
		}
		rs.close();
		return rows;
	}

	@Test
	public void xmlRoundTripKeepsValuesNullsAndColumnTypes() throws Exception {
		XmlRowSet back = throughXml(select("SELECT * FROM ITEM ORDER BY ID"), 15);
		assertEquals("ITEM", back.getTableName());
		assertEquals(4, back.getMetaData().getColumnCount());
		// Column type and class survive the XML round trip, not just the values.
		assertEquals(java.sql.Types.DECIMAL, back.getMetaData().getColumnType(4));
		assertEquals("java.sql.Date", back.getMetaData().getColumnClassName(3));
		assertTrue(back.next());
		assertEquals(new Integer(1), back.getObject(1));
		assertEquals("nut & <bolt>", back.getObject(2));
		assertEquals(Date.valueOf("2004-03-01"), back.getObject(3));
		assertEquals(new BigDecimal("12.50"), back.getObject(4));
		assertTrue(back.next());
		assertNull(back.getObject(3));
		// wasNull reports the null just read, as with a ResultSet.
		assertTrue(back.wasNull());
		assertTrue(back.next());
		assertNull(back.getObject("PRICE"));
		assertFalse(back.next());
	}

	@Test
	public void readXmlIntoAUsedRowSetStartsBeforeItsFirstRow() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		select("SELECT * FROM ITEM ORDER BY ID").writeXml(out);
		XmlRowSet xrs = new XmlRowSet();
		xrs.readXml(new ByteArrayInputStream(out.toByteArray()));
		xrs.last();
		// A second readXml into a rowset whose cursor is on the last row must start again before
		// the first row.
		xrs.readXml(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(xrs.next());
		assertEquals(new Integer(1), xrs.getObject(1));
	}

	@Test
	public void metaDataKeepsTheDisplaySizeAndTakesSetters() throws Exception {
		// A display size of 20 comes from VARCHAR(20).
		assertEquals(20, select("SELECT NAME FROM ITEM").getMetaData().getColumnDisplaySize(1));
		RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
		meta.setColumnCount(1);
		meta.setColumnName(1, "ID");
		assertEquals("ID", meta.getColumnName(1));
	}

	@Test
	public void acceptChangesInsertsUpdatesAndDeletesMarkedRows() throws Exception {
		XmlRowSet xrs = select("SELECT * FROM ITEM ORDER BY ID");
		final List events = new ArrayList();
		xrs.absolute(1);
		xrs.updateObject("PRICE", new BigDecimal("13.00"));
		xrs.updateRow();
		xrs.absolute(2);
		xrs.deleteRow();
		// Row 1 is updated and row 2 deleted, then row 4 is inserted. moveToCurrentRow leaves the
		// insert row.
		xrs.moveToInsertRow();
		xrs.updateObject(1, new Integer(4));
		xrs.updateObject(2, "spring");
		xrs.insertRow();
		xrs.moveToCurrentRow();

		// The changes pass through XML first, so the row statuses must survive writing and
		// reading.
		XmlRowSet back = throughXml(xrs, 15);
		back.addAcceptChangeListener(new AcceptChangeAdapter() {
			public void rowBeforeInsert(RowSetRow row) { events.add("before insert"); }
			public void rowInserted(RowSetRow row) { events.add("inserted"); }
			public void rowUpdated(RowSetRow row) { events.add("updated"); }
			public void rowDeleted(RowSetRow row) { events.add("deleted"); }
		});
		back.acceptChanges(cn);

		// Events follow row order: row 1 is updated, row 2 deleted, then the inserted row is
		// handled.
		assertEquals("[updated, deleted, before insert, inserted]", events.toString());
		// spring has NULL MADE and PRICE, because only columns 1 and 2 were set.
		assertEquals("[1|nut & <bolt>|2004-03-01|13.00, 3|gear|2004-05-17|null, 4|spring|null|null]",
			rows("SELECT * FROM ITEM ORDER BY ID").toString());
		int n = 0;
		while (back.next()) {
			assertEquals(RowSetRow.ROW_UNCHANGED, back.getStatus());
			n++;
		}
		// After acceptChanges the deleted row is gone and the other 3 rows are unchanged.
		assertEquals(3, n);
	}

	@Test(expected = SQLException.class)
	public void writeXmlFailsWhenTheStreamFails() throws Exception {
		// The stream fails on its first byte. The IOException must surface as a SQLException.
		select("SELECT * FROM ITEM").writeXml(new OutputStream() {
			public void write(int b) throws IOException { throw new IOException("disk full"); }
		});
	}

	@Test
	public void aChangedKeyIsWrittenAndARowNoLongerThereFails() throws Exception {
		XmlRowSet xrs = select("SELECT * FROM ITEM WHERE ID < 3 ORDER BY ID");
		xrs.absolute(1);
		// The update finds the row by its old key 1 and moves it to 5. Row 1 is gone afterwards,
		// as the expected list shows.
		xrs.updateObject("ID", new Integer(5));
		xrs.updateRow();
		xrs.acceptChanges(cn);
		assertEquals("[2|washer|null|0.75, 3|gear|2004-05-17|null, 5|nut & <bolt>|2004-03-01|12.50]",
			rows("SELECT * FROM ITEM ORDER BY ID").toString());

		// Row 2 is deleted behind the rowset, so the next update matches no row.
		cn.createStatement().execute("DELETE FROM ITEM WHERE ID = 2");
		xrs.absolute(2);
		xrs.updateObject("NAME", "bolt");
		xrs.updateRow();
		try {
			xrs.acceptChanges(cn);
			fail("update of a row no longer there accepted");
		} catch (SQLException e) {
			// A failed update leaves the row marked ROW_UPDATED.
			assertEquals(RowSetRow.ROW_UPDATED, xrs.getStatus());
		}
	}

	@Test
	public void readXmlKeepsOnlyTheFilteredStatuses() throws Exception {
		XmlRowSet xrs = select("SELECT * FROM ITEM ORDER BY ID");
		xrs.absolute(3);
		xrs.deleteRow();
		XmlRowSet deleted = throughXml(xrs, RowSetRow.ROW_DELETED);
		assertTrue(deleted.next());
		assertEquals(new Integer(3), deleted.getObject(1));
		assertEquals(RowSetRow.ROW_DELETED, deleted.getStatus());
		assertFalse(deleted.next());
	}

	@Test
	public void aFailedRowIsToldToTheListenersAndThrown() throws Exception {
		XmlRowSet xrs = select("SELECT * FROM ITEM WHERE ID = 1");
		// Row 1 is marked inserted while it still exists, so the insert breaks the primary key.
		xrs.setAllStatus(RowSetRow.ROW_INSERTED);
		final List failed = new ArrayList();
		xrs.addAcceptChangeListener(new AcceptChangeAdapter() {
			public void rowActionFailed(RowSetRow row, SQLException e) { failed.add(row); }
		});
		try {
			xrs.acceptChanges(cn);
			fail("duplicate key accepted");
		} catch (SQLException e) {
			// The listener hears of the failed row once before acceptChanges throws.
			assertEquals(1, failed.size());
		}
	}

	@Test
	public void updatesNeedAPrimaryKey() throws Exception {
		cn.createStatement().execute("CREATE TABLE NOKEY (A INTEGER)");
		cn.createStatement().execute("INSERT INTO NOKEY VALUES (1)");
		XmlRowSet xrs = select("SELECT * FROM NOKEY");
		// NOKEY has no primary key, so an update has no key to match the row by.
		xrs.setAllStatus(RowSetRow.ROW_UPDATED);
		try {
			xrs.acceptChanges(cn);
			fail("update without a key");
		} catch (SQLException e) {
			// indexOf > 0 also requires that "primary key" is not at the very start of the
			// message.
			assertTrue(e.getMessage(), e.getMessage().indexOf("primary key") > 0);
		} finally {
			// Dropped in finally, so later tests on the shared in-memory database never see NOKEY.
			cn.createStatement().execute("DROP TABLE NOKEY");
		}
	}

	@Test
	public void xmlUtilsWritesTheRowsetFormat() throws Exception {
		ResultSet rs = cn.createStatement().executeQuery("SELECT * FROM ITEM ORDER BY ID");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter pw = XmlUtils.getPrintWriter(out, "UTF-8");
		XmlUtils.writeXmlProlog(pw, "UTF-8");
		XmlUtils.startRowSet(pw);
		// The & in the command checks that writeMeta escapes it. "ITEM" names the table that
		// acceptChanges writes to.
		XmlUtils.writeMeta(pw, rs.getMetaData(), "SELECT * FROM ITEM WHERE ID < 4 AND NAME <> '&'", "ITEM");
		XmlUtils.startRows(pw);
		while (rs.next()) {
			// Row 3 is written with status deleted, so acceptChanges removes it and rows 1 and 2
			// remain.
			XmlUtils.writeRow(pw, rs, rs.getInt(1) == 3 ? RowSetRow.ROW_DELETED : RowSetRow.ROW_UNCHANGED);
		}
		XmlUtils.endRows(pw);
		XmlUtils.endRowSet(pw);

		XmlRowSet back = new XmlRowSet();
		back.readXml(new ByteArrayInputStream(out.toByteArray()));
		back.acceptChanges(cn);
		assertEquals("[1|nut & <bolt>|2004-03-01|12.50, 2|washer|null|0.75]",
			rows("SELECT * FROM ITEM ORDER BY ID").toString());
	}
}
