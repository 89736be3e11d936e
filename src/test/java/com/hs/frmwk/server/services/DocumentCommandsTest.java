package com.hs.frmwk.server.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.hnet.DefaultHNetMarshalFactory;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.Prop;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.util.Adler32DataChecksum;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.ShippedServer;
import com.hs.frmwk.server.services.stub.SystemServiceStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Document commands 11-15 against the server started from the shipped config.
 */
public class DocumentCommandsTest extends ShippedServer {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static SystemServiceStub stub() {
		SystemServiceStub stub = new SystemServiceStub();
		// port is the shipped server's port, inherited from ShippedServer.
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		return stub;
	}

	static HNetMarshalArrayList props() {
		HNetMarshalArrayList list = new HNetMarshalArrayList();
		// The item factory makes the answered list unmarshal its entries as Prop objects.
		list.setItemFactory(new DefaultHNetMarshalFactory(Prop.class));
		return list;
	}

	File write(File f, String content) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return f;
	}

	String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void uploadListDownloadAndRemoveADocument() throws Exception {
		File dir = tmp.newFolder("docs");
		File local = write(tmp.newFile("a.txt"), "the design document");
		ReturnCode rc = new ReturnCode(-1);
		// The path is absolute. The server runs on this host, so it writes straight into the
		// test's temp folder.
		stub().uploadDocument(dir + "/a.txt", 0L, new HNetFile(new HNetFileStoreToFile(local)), rc);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals("the design document", read(new File(dir, "a.txt")));

		HNetMarshalArrayList list = props();
		stub().getDocumentProperties(dir.getPath(), true, ":", rc, list);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals(1, list.size());
		Prop p = (Prop) list.get(0);
		Adler32DataChecksum dc = new Adler32DataChecksum();
		dc.update(local);
		assertEquals("a.txt", p.get("name"));
		assertEquals(local.length(), p.getLong("length"));
		// The server's checksum is compared with an Adler-32 computed locally over the same file.
		assertEquals(dc.getValue(), p.getLong("checksum"));

		File back = new File(tmp.getRoot(), "back.txt");
		stub().downloadDocument(dir + "/a.txt", 0L, rc, new HNetFile(new HNetFileStoreToFile(back)));
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals("the design document", read(back));

		stub().removeDocument(dir + "/a.txt", "", rc);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertFalse(new File(dir, "a.txt").exists());
	}

	@Test
	public void transfersStartAtTheOffset() throws Exception {
		File dir = tmp.newFolder("docs");
		File doc = write(new File(dir, "b.txt"), "0123456789");
		File tail = new File(tmp.getRoot(), "tail.txt");
		ReturnCode rc = new ReturnCode(-1);
		// Offset 6 of "0123456789" downloads "6789".
		stub().downloadDocument(doc.getPath(), 6L, rc, new HNetFile(new HNetFileStoreToFile(tail)));
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals("6789", read(tail));

		// Uploading "ab" at offset 4 gives "0123ab", not "0123ab6789". The document ends after the
		// bytes written.
		stub().uploadDocument(doc.getPath(), 4L, new HNetFile(new HNetFileStoreToFile(write(tail, "ab"))), rc);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals("0123ab", read(doc));
	}

	@Test
	public void aMissingDocumentFails() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.txt").getPath();
		ReturnCode rc = new ReturnCode();
		File back = new File(tmp.getRoot(), "back.txt");
		stub().downloadDocument(missing, 0L, rc, new HNetFile(new HNetFileStoreToFile(back)));
		assertEquals(ReturnCode.HOMS_CANNOT_OPEN_FILE, rc.getValue());
		// A failed download leaves no local file behind.
		assertFalse(back.exists());
		rc.init();
		stub().removeDocument(missing, "", rc);
		assertEquals(ReturnCode.HOMS_CANNOT_OPEN_FILE, rc.getValue());
		rc.init();
		HNetMarshalArrayList list = props();
		stub().getDocumentProperties(missing, true, ":", rc, list);
		assertEquals(ReturnCode.HOMS_CANNOT_OPEN_FILE, rc.getValue());
		assertTrue(list.isEmpty());
	}

	@Test
	public void propertiesWithEntryDataListTheMatchingEntries() throws Exception {
		File dir = tmp.newFolder("docs");
		write(new File(dir, "c.txt"), "c");
		write(new File(dir, "d.txt"), "dd");
		ReturnCode rc = new ReturnCode(-1);
		HNetMarshalArrayList list = props();
		stub().getDocumentProperties(dir.getPath(), "length", "2", rc, list);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals(1, list.size());
		assertEquals("d.txt", ((Prop) list.get(0)).get("name"));
	}
}
