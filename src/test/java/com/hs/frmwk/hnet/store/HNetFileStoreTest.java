package com.hs.frmwk.hnet.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Writes and reads back each HNet file store: a file, an in-memory file, an HSQLDB BLOB and the empty store.
 */
public class HNetFileStoreTest {

	static void write(HNetFileStore store, String text) throws Exception {
		OutputStream os = store.getOutputStream();
		os.write(text.getBytes());
		os.close();
	}

	static String read(HNetFileStore store) throws Exception {
		InputStream is = store.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 3-byte buffer forces several partial reads: 11 bytes take reads of 3, 3, 3 and 2.
		byte[] buf = new byte[3];
		for (int n = is.read(buf); -1 != n; n = is.read(buf)) out.write(buf, 0, n);
		is.close();
		return out.toString();
	}

	@Test
	public void fileStoreAppendsAndSkips() throws Exception {
		File f = File.createTempFile("store", ".bin");
		f.deleteOnExit();
		HNetFileStoreToFile store = new HNetFileStoreToFile(f);
		write(store, "hello");
		store.setAppendMode(true);
		write(store, " world");
		assertEquals("hello world", read(store));
		// Skipping 6 of "hello world" leaves "world", and length counts only the 5 bytes after the
		// skip.
		store.setSkipCount(6);
		assertEquals(5, store.length());
		assertEquals("world", read(store));
	}

	@Test
	public void inMemoryFileStoreAppendsAndSkips() throws Exception {
		HNetFileStoreToInMemoryFile store = new HNetFileStoreToInMemoryFile(new InMemoryFile());
		write(store, "hello");
		store.setAppendMode(true);
		write(store, " world");
		// Here the length is taken before any skip, so it is the full 11 bytes.
		assertEquals(11, store.length());
		assertEquals("hello world", read(store));
		store.setSkipCount(6);
		assertEquals("world", read(store));
		// without append mode a write replaces the content, as for a file
		store.setAppendMode(false);
		// The skip count is reset, or the read would start at byte 6 of "hi".
		store.setSkipCount(0);
		write(store, "hi");
		assertEquals(2, store.length());
		assertEquals("hi", read(store));
	}

	@Test
	public void blobStoreWritesAndReadsAnHsqldbBlob() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:blobs", "SA", "");
		Statement st = con.createStatement();
		st.execute("CREATE TABLE docs (id INT PRIMARY KEY, body BLOB)");
		// an older, longer content that the written one replaces whole
		st.execute("INSERT INTO docs VALUES (1, X'00112233445566778899AABBCCDDEEFF00112233445566778899')");
		// Auto-commit off and an updatable result set let the changed blob be written back to the
		// row and committed.
		con.setAutoCommit(false);
		ResultSet rs = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)
				.executeQuery("SELECT body FROM docs WHERE id = 1");
		rs.next();
		Blob blob = rs.getBlob(1);
		HNetFileStoreToBlob store = new HNetFileStoreToBlob(blob);
		write(store, "hello blob");
		// The length is 10, not the old content's length, so the write truncates the blob.
		assertEquals(10, store.length());
		assertEquals("hello blob", read(store));

		InputStream is = store.getInputStream();
		assertEquals(3, is.skip(3));
		// After skipping "hel" the next byte is 'l'; reset goes back to the mark, so 'l' is read
		// again.
		is.mark(0);
		assertEquals('l', is.read());
		is.reset();
		assertEquals('l', is.read());
		// Position 4 of 10 leaves 6 bytes, "o blob", so skip stops at the end.
		assertEquals(6, is.skip(100));
		assertEquals(-1, is.read());
		rs.updateBlob(1, blob);
		rs.updateRow();
		con.commit();
		rs.close();
		rs = st.executeQuery("SELECT body FROM docs WHERE id = 1");
		rs.next();
		assertArrayEquals("hello blob".getBytes(), rs.getBytes(1));
		con.close();
	}

	@Test
	public void emptyStoreHoldsNothing() throws Exception {
		EmptyHNetFileStore store = new EmptyHNetFileStore();
		// Writes are dropped: length stays 0 and a read gives nothing.
		write(store, "dropped");
		assertEquals(0, store.length());
		assertEquals("", read(store));
	}
}
