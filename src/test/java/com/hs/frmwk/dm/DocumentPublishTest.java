package com.hs.frmwk.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.server.ShippedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Publishes and subscribes documents through the agent and DocumentPublishStub against the
 * server started with the shipped config (publication "docs" with subscriptions sub1 and sub2).
 */
public class DocumentPublishTest extends ShippedServer {

	static DocumentPublishAgent agent(String pubAndSub) {
		return new DefaultDocumentPublishAgentFactory().getAgent("hrmi:jmds://127.0.0.1:" + port + "/" + pubAndSub);
	}

	static HNetFile file(String content) throws Exception {
		File f = File.createTempFile("dpt", ".txt");
		f.deleteOnExit();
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
		File stored = new File("work/publish/repository/docs", docInfo.getDocumentId());
		assertTrue(stored.isFile());

		HNetFile first = file(null);
		assertTrue(agent("docs/sub1").subscribe(docInfo.getDocumentId(), first).isSucceeded());
		assertEquals("quarterly report", content(first));
		assertTrue("kept until the last subscriber acknowledges", stored.isFile());

		HNetFile second = file(null);
		assertTrue(agent("docs/sub2").subscribe(docInfo.getDocumentId(), second).isSucceeded());
		assertEquals("quarterly report", content(second));
		assertFalse(stored.exists());
	}

	@Test
	public void unknownDocumentIdFails() throws Exception {
		ReturnCode rc = agent("docs/sub1").subscribe("1234.5", file(null));
		assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
	}
}
