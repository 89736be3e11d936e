package com.hs.frmwk.dm.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.dm.DocumentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.Test;

/**
 * The publish manager on its own, configured in a temporary directory.
 */
public class FileBasePublishManagerTest {

	static FileBasePublishManager manager(File dir, String pubName, String[] subNames) throws Exception {
		// The in-memory naming context lets the manager run without a server.
		System.setProperty("java.naming.factory.initial", "com.hs.frmwk.naming.memory.MemoryInitialContextFactory");
		DefaultConfiguration conf = new DefaultConfiguration("publish-manager", "test");
		// Subscription data, repository and work directories all go under the temporary directory,
		// so runs do not share state.
		String[][] children = {{"repositoryData", new File(dir, "subs").getPath()},
				{"repositoryDir", new File(dir, "repo").getPath()}, {"workDir", new File(dir, "work").getPath()}};
		for (int i = 0; i < children.length; i++) {
			DefaultConfiguration child = new DefaultConfiguration(children[i][0], "test");
			child.setValue(children[i][1]);
			conf.addChild(child);
		}
		DefaultConfiguration pubs = new DefaultConfiguration("publications", "test");
		DefaultConfiguration pub = new DefaultConfiguration("publication", "test");
		pub.setAttribute("name", pubName);
		DefaultConfiguration subs = new DefaultConfiguration("subscriptions", "test");
		for (int i = 0; i < subNames.length; i++) {
			DefaultConfiguration sub = new DefaultConfiguration("subscription", "test");
			sub.setAttribute("name", subNames[i]);
			subs.addChild(sub);
		}
		pub.addChild(subs);
		pubs.addChild(pub);
		conf.addChild(pubs);
		FileBasePublishManager pm = new FileBasePublishManager();
		pm.configure(conf);
		pm.initialize();
		return pm;
	}

	static File content(File dir, String text) throws Exception {
		// The input always has the same name in the given directory.
		File f = new File(dir, "in.txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	@Test
	public void publicationWithoutSubscriptionsKeepsTheDocumentUntilAnAcknowledgement() throws Exception {
		File dir = Files.createTempDirectory("fbpm").toFile();
		FileBasePublishManager pm = manager(dir, "solo", new String[0]);
		DocumentInfo info = pm.publishFile("", "solo", content(dir, "alone"), 0, 0);
		// With no subscriptions configured, any subscription name gets the document.
		File doc = pm.getSubscriptionFile("", "solo", "anyone", info.getDocumentId());
		assertEquals("alone", new String(Files.readAllBytes(doc.toPath()), "UTF-8"));

		// A single acknowledgement is then enough to remove it.
		pm.acknowledgeSubscription("", "solo", "anyone", info.getDocumentId());
		assertFalse(doc.exists());
	}

	@Test
	public void documentStaysUntilEverySubscriptionAcknowledged() throws Exception {
		File dir = Files.createTempDirectory("fbpm").toFile();
		FileBasePublishManager pm = manager(dir, "news", new String[] {"a", "b"});
		DocumentInfo info = pm.publishFile("", "news", content(dir, "x"), 0, 0);
		File doc = pm.getSubscriptionFile("", "news", "a", info.getDocumentId());

		// Acknowledgements are kept per subscription, so only a and b together remove the
		// document.
		pm.acknowledgeSubscription("", "news", "b", info.getDocumentId());
		assertTrue(doc.isFile());
		pm.acknowledgeSubscription("", "news", "b", info.getDocumentId());
		assertTrue("a second acknowledgement of b does not count for a", doc.isFile());
		pm.acknowledgeSubscription("", "news", "a", info.getDocumentId());
		assertFalse(doc.exists());
	}

	@Test
	public void aDocumentThatCannotBeStoredKeepsItsFile() throws Exception {
		File dir = Files.createTempDirectory("fbpm").toFile();
		FileBasePublishManager pm = manager(dir, "gone", new String[0]);
		// Without the publication's repository directory the document cannot be stored.
		new File(dir, "repo/gone").delete();
		File in = content(dir, "only copy");
		DocumentInfo info = pm.publishFile("", "gone", in, 0, 0);
		// A failed store answers no document id and leaves the input file and its content in
		// place.
		assertEquals(null, info.getDocumentId());
		assertEquals("only copy", new String(Files.readAllBytes(in.toPath()), "UTF-8"));
	}
}
