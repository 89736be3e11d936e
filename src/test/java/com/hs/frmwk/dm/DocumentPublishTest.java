package com.hs.frmwk.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.dm.agent.DefaultDocumentPublishAgent;
import com.hs.frmwk.dm.stub.DocumentPublishStub;
import com.hs.frmwk.hnet.DefaultHNetMarshalFactory;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.ShippedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import org.junit.Test;

/**
 * Publishes and subscribes documents through the agent and DocumentPublishStub against the
 * server started with the shipped config (publication "docs" with subscriptions sub1 and sub2).
 */
public class DocumentPublishTest extends ShippedServer {

	static DocumentPublishAgent agent(String pubAndSub) {
		// The URL names the host, the server port, then publication/subscription.
		return new DefaultDocumentPublishAgentFactory().getAgent("hrmi:jmds://127.0.0.1:" + port + "/" + pubAndSub);
	}

	static HNetFile file(String content) throws Exception {
		File f = File.createTempFile("dpt", ".txt");
		f.deleteOnExit();
		// With null content the temp file stays empty, ready to receive a subscribed document.
		if (null != content) {
			FileOutputStream out = new FileOutputStream(f);
			out.write(content.getBytes("UTF-8"));
			out.close();
		}
		return new HNetFile(new HNetFileStoreToFile(f));
	}

	static String content(HNetFile hnf) throws Exception {
		return new String(Files.readAllBytes(((File) hnf.getFileStore().getStorage()).toPath()), "UTF-8");
	}

	@Test
	public void documentIsDownloadedByBothSubscribersThenRemoved() throws Exception {
		DocumentInfo docInfo = agent("docs/sub1").publish(file("quarterly report"));
		assertNotNull(docInfo);
		assertEquals("docs", docInfo.getPublishName());
		// The shipped config stores documents under this path relative to the working directory,
		// one file per document id.
		File stored = new File("work/publish/repository/docs", docInfo.getDocumentId());
		assertTrue(stored.isFile());

		HNetFile first = file(null);
		assertTrue(agent("docs/sub1").subscribe(docInfo.getDocumentId(), first).isSucceeded());
		assertEquals("quarterly report", content(first));
		// sub2 has not fetched the document yet, so it must still be stored.
		assertTrue("kept until the last subscriber acknowledges", stored.isFile());

		HNetFile second = file(null);
		assertTrue(agent("docs/sub2").subscribe(docInfo.getDocumentId(), second).isSucceeded());
		assertEquals("quarterly report", content(second));
		// Once the last subscription has fetched the document, the stored file is removed.
		assertFalse(stored.exists());
	}

	static List publishedIds(DocumentPublishStub stub, String pubName) {
		HNetMarshalArrayList list = new HNetMarshalArrayList();
		// The item factory lets the list decode its entries as DocumentInfo.
		list.setItemFactory(new DefaultHNetMarshalFactory(DocumentInfo.class));
		stub.getPublishedDocumentInfos("", pubName, new ReturnCode(), list);
		List ids = new ArrayList();
		for (int i = 0; i < list.size(); i++) ids.add(((DocumentInfo) list.get(i)).getDocumentId());
		return ids;
	}

	@Test
	public void republishReplacesTheContentAndTheListShowsWhatIsStillHeld() throws Exception {
		DocumentPublishStub stub = new DocumentPublishStub();
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		DocumentInfo first = new DocumentInfo(), second = new DocumentInfo(), updated = new DocumentInfo();
		stub.publish("", "docs", 0, file("old text"), new ReturnCode(), first);
		stub.publish("", "docs", 0, file("other"), new ReturnCode(), second);
		List ids = publishedIds(stub, "docs");
		assertTrue(ids.contains(first.getDocumentId()) && ids.contains(second.getDocumentId()));

		ReturnCode rc = new ReturnCode();
		// Option 0 replaces the whole content and keeps the document id.
		stub.republish("", "docs", first.getDocumentId(), 0, 0L, 0L, file("new"), rc, updated);
		assertEquals(0, rc.getValue());
		assertEquals(first.getDocumentId(), updated.getDocumentId());
		// An incremental republish writes at the given offset: " text" at 3, after "new", gives
		// "new text".
		stub.republish("", "docs", first.getDocumentId(), DocumentPublish.OPTION_INCREMENTAL, 3L, 0L, file(" text"), rc, updated);
		HNetFile got = file(null);
		assertTrue(agent("docs/sub1").subscribe(first.getDocumentId(), got).isSucceeded());
		assertEquals("new text", content(got));
		// With both subscriptions served, the document is no longer held, so it drops out of the
		// list.
		assertTrue(agent("docs/sub2").subscribe(first.getDocumentId(), file(null)).isSucceeded());

		ids = publishedIds(stub, "docs");
		assertFalse(ids.contains(first.getDocumentId()));
		assertTrue(ids.contains(second.getDocumentId()));
		// An unknown publication gives an empty list rather than an error.
		assertTrue(publishedIds(stub, "no-such-publication").isEmpty());
		stub.republish("", "docs", first.getDocumentId(), 0, 0L, 0L, file("late"), rc, updated);
		assertEquals("the document is no longer held", ReturnCode.FAILURE_FAILURE, rc.getValue());
	}

	@Test
	public void unknownDocumentIdFails() throws Exception {
		// This id was never published.
		ReturnCode rc = agent("docs/sub1").subscribe("1234.5", file(null));
		assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
	}

	@Test
	public void callsFailWithoutThePublishManagerOrThePublication() throws Exception {
		DocumentPublishStub stub = new DocumentPublishStub();
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		ReturnCode rc = new ReturnCode();
		stub.publish("", "no-such-publication", 0, file("lost"), rc, new DocumentInfo());
		assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());

		InitialContext ctx = new InitialContext();
		Object pm = ctx.lookup("publish-manager");
		// Without publish-manager in JNDI every call answers FAILURE_FAILURE. It is rebound in the
		// finally block so later tests on the same server still find it.
		ctx.unbind("publish-manager");
		try {
			stub.openSession("me", rc = new ReturnCode(), new StringHolder());
			assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
			stub.publish("", "docs", 0, file("lost"), rc = new ReturnCode(), new DocumentInfo());
			assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
			stub.republish("", "docs", "1.1", 0, 0L, 0L, file("lost"), rc = new ReturnCode(), new DocumentInfo());
			assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
			assertEquals(ReturnCode.FAILURE_FAILURE, agent("docs/sub1").subscribe("1.1", file(null)).getValue());
		} finally {
			ctx.rebind("publish-manager", pm);
		}
	}

	@Test
	public void aUrlWithoutPortStillNamesTheHost() {
		DefaultDocumentPublishAgentFactory factory = new DefaultDocumentPublishAgentFactory();
		// Without a port the host is still parsed, both when the subscription is in the path and
		// when it is passed separately.
		assertEquals("docs.example", ((DefaultDocumentPublishAgent) factory.getAgent("hrmi:jmds://docs.example/docs/sub1")).getHost());
		assertEquals("docs.example", ((DefaultDocumentPublishAgent) factory.getAgent("hrmi:jmds://docs.example/docs", "sub2")).getHost());
	}
}
