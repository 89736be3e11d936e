package com.hs.frmwk.hnet.transport.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.adapters.appinteg.watchers.CronLikeWatcherTest;
import com.hs.frmwk.adapters.appinteg.watchers.HNetQueueWatcher;
import com.hs.frmwk.dm.DefaultDocumentPublishAgentFactory;
import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.stub.DocumentPublishStub;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.hrmi.QueueConnectionSource;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.ShippedServer;
import com.hs.frmwk.util.JmsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Session;

import org.junit.Test;

/**
 * HNet calls put on a queue through a type-3 connection source, with the server and its
 * embedded broker started from the shipped config.
 */
public class HNetQueueConnectionTest extends ShippedServer {

	/** A queue of the broker of the server, only written by the stub. */
	static QueueSource queue(String name, boolean withPublishing) {
		// Reads the named queue on the server's broker; the other helpers copy its settings and
		// change only what they need.
		QueueSource qs = new QueueSource();
		qs.setJndiInitialContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		// With create=false the vm transport joins the broker the server already runs instead of
		// starting a new one, so the test and the server see the same queues.
		qs.setJndiProviderUrl("vm://localhost?create=false");
		qs.setQueueConnectionFactoryName("QueueConnectionFactory");
		qs.setP2pMode(true);
		qs.setQueueName(name);
		qs.setReceiveTimeOut(2000);
		// Write-only; receive() makes a readable copy of this source instead.
		qs.setReadable(false);
		if (withPublishing) {
			qs.setAttachPublishAgentFactory(DefaultDocumentPublishAgentFactory.class.getName());
			// With a publish agent the file goes to the server's attach relay and the message
			// carries its URL instead of its bytes.
			qs.setAttachPublishUrl("hrmi:jmds://127.0.0.1:" + port + "/attach/relay");
		}
		return qs;
	}

	static HNetFile file(String content) throws Exception {
		File f = File.createTempFile("hnqc", ".txt");
		f.deleteOnExit();
		// Null content leaves the temp file empty, for use as the target of a subscribe.
		if (null != content) {
			FileOutputStream out = new FileOutputStream(f);
			out.write(content.getBytes("UTF-8"));
			out.close();
		}
		return new HNetFile(new HNetFileStoreToFile(f));
	}

	static void publishThroughQueue(QueueSource qs, String content) throws Exception {
		DocumentPublishStub stub = new DocumentPublishStub();
		stub.setConnectionSource(new QueueConnectionSource(qs));
		stub.publish("", "docs", 0, file(content), new ReturnCode(), new DocumentInfo());
	}

	static byte[] receive(QueueSource qs) throws Exception {
		// A separate source, so the caller's source stays write-only.
		QueueSource reader = queue(qs.getQueueName(), false);
		reader.setReadable(true);
		// AUTO_ACKNOWLEDGE removes each message from the queue once it is received, so the next
		// receive gets the next one.
		reader.setAckMode(Session.AUTO_ACKNOWLEDGE);
		return JmsUtils.getBytesFromMessage(JmsUtils.receiveMessage(reader));
	}

	/** The message as HNetQueueWatcher reads it: command id, mark, total size, parameters. */
	static String[] readMessage(QueueSource qs) throws Exception {
		byte[] bytes = receive(qs);
		// Layout: bytes 0-3 command id, byte 4 mark, bytes 5-8 total size, parameters from byte 9
		// on. A 30-byte message carries a size of 21.
		int length = NumberUtils.toDecimalNumber(Arrays.copyOfRange(bytes, 5, 9));
		// The size counts only what follows the 9-byte header.
		assertEquals("total size", bytes.length - 9, length);
		return new String[] {new String(bytes, 0, 4, "ISO-8859-1"), String.valueOf(bytes[4]),
				new String(bytes, 9, length, "ISO-8859-1")};
	}

	@Test
	public void callOnQueueIsExecutedByServerWithFileThroughPublishing() throws Exception {
		File docs = new File("work/publish/repository/docs");
		// Snapshot of the existing documents, so the one new name found later is the file the
		// relayed call wrote.
		Set before = new HashSet(Arrays.asList(docs.list()));

		HNetQueueWatcher watcher = new HNetQueueWatcher();
		watcher.setQueueSource(queue("test.relay", false));
		watcher.setPort(port);
		watcher.setWatchInterval(100);
		watcher.start();
		try {
			publishThroughQueue(queue("test.relay", true), "sent over the queue");

			File executed = null;
			// Polls for at most 100 × 100 ms = 10 s.
			for (int i = 0; i < 100 && null == executed; i++) {
				Thread.sleep(100);
				String[] names = docs.list();
				for (int j = 0; j < names.length; j++) {
					if (!before.contains(names[j])) {
						executed = new File(docs, names[j]);
					}
				}
			}
			assertNotNull("the server has executed the relayed call", executed);
			// Gives the writer time to finish after the name appears, before the content is read.
			Thread.sleep(200);
			// the server got the file parameter as the HNetUrl of its published copy
			String url = new String(Files.readAllBytes(executed.toPath()), "UTF-8");
			assertTrue(url, url.startsWith("attach/"));
			HNetFile delivered = file(null);
			ReturnCode rc = new DefaultDocumentPublishAgentFactory()
					.getAgent("hrmi:jmds://127.0.0.1:" + port + "/attach/relay")
					.subscribe(url.substring("attach/".length()), delivered);
			assertTrue(rc.isSucceeded());
			assertEquals("sent over the queue", new String(Files.readAllBytes(
					((File) delivered.getFileStore().getStorage()).toPath()), "UTF-8"));
		} finally {
			watcher.stop();
		}
	}

	@Test
	public void callTravelsAsBytesMessageInHNetWireFormat() throws Exception {
		QueueSource qs = queue("test.inline", false);
		publishThroughQueue(qs, "inline content");
		String[] msg = readMessage(qs);
		assertEquals("0102", msg[0]);
		assertEquals("1", msg[1]);
		assertTrue("without an agent the file goes inline", msg[2].endsWith("inline content"));
	}

	@Test
	public void publishedFileTravelsAsItsUrl() throws Exception {
		QueueSource qs = queue("test.url", true);
		publishThroughQueue(qs, "out of band");
		String params = readMessage(qs)[2];
		assertTrue(params, params.contains("attach/"));
		assertTrue(params, params.indexOf("out of band") < 0);
	}

	@Test
	public void filesOfAFileListTravelAsTheirUrls() throws Exception {
		QueueSource qs = queue("test.list", true);
		HNetFileArrayList files = new HNetFileArrayList();
		files.add(file("first of list"));
		files.add(file("second of list"));
		HNetTransport trans = HNetTransportFactory.getFactory().getTransport(new QueueConnectionSource(qs));
		trans.setCommandId(4321);
		trans.add(files);
		assertTrue(trans.sendAll(true));
		String params = readMessage(qs)[2];
		// The split gives one more part than there are matches. "x attach/a attach/b" gives 3
		// parts, so 2 URLs, one per file.
		assertEquals(params, 2, params.split("attach/").length - 1);
		assertTrue(params, params.indexOf("of list") < 0);
	}

	@Test
	public void eachMessageHoldsOnlyItsOwnBytesAndAFailedSendAnswersFalse() throws Exception {
		QueueSource qs = queue("test.reuse", false);
		HNetTransport trans = HNetTransportFactory.getFactory().getTransport(new QueueConnectionSource(qs));
		assertEquals(3, trans.send("raw".getBytes("ISO-8859-1"), 0, 3));
		for (int i = 1; i <= 2; i++) {
			trans.setCommandId(4321);
			trans.add(new StringHolder("call " + i));
			assertTrue(trans.sendAll(true));
		}
		assertEquals("raw", new String(receive(qs), "ISO-8859-1"));
		assertTrue(readMessage(qs)[2].endsWith("call 1"));
		assertTrue(readMessage(qs)[2].endsWith("call 2"));

		qs = queue("test.reuse", false);
		// Nothing runs at "nobroker" and create=false keeps one from being started, so the
		// connection fails and sendAll must answer false instead of throwing.
		qs.setJndiProviderUrl("vm://nobroker?create=false");
		trans = HNetTransportFactory.getFactory().getTransport(new QueueConnectionSource(qs));
		trans.setCommandId(4321);
		trans.add(new StringHolder("not sent"));
		assertFalse("no broker", trans.sendAll(true));
	}

	@Test
	public void receiveFillsNoMoreThanTheCallersBuffer() throws Exception {
		QueueSource qs = queue("test.receive", false);
		HNetTransport writer = HNetTransportFactory.getFactory().getTransport(new QueueConnectionSource(qs));
		writer.send("first".getBytes("ISO-8859-1"), 0, 5);
		writer.send("hello world".getBytes("ISO-8859-1"), 0, 11);
		QueueSource readable = queue("test.receive", false);
		readable.setReadable(true);
		// the transport reads the first message as its input stream, receive the next one
		HNetTransport reader = HNetTransportFactory.getFactory().getTransport(new QueueConnectionSource(readable));
		byte[] buffer = new byte[5];
		// The second message has 11 bytes, but only the 5 the buffer asks for come back.
		assertEquals(5, reader.receive(buffer, 0, 5));
		assertEquals("hello", new String(buffer, "ISO-8859-1"));
	}

	@Test
	public void aCallThatCannotBeRelayedStaysOnTheQueue() throws Exception {
		// Binding port 0 and closing it again yields a port nothing listens on, so the relay
		// cannot connect.
		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		free.close();
		publishThroughQueue(queue("test.unrelayed", false), "kept");
		HNetQueueWatcher watcher = new HNetQueueWatcher();
		watcher.setQueueSource(queue("test.unrelayed", false));
		watcher.setPort(closedPort);
		// The watcher is stopped after 1500 ms, well inside one 5000 ms interval.
		watcher.setWatchInterval(5000);
		watcher.start();
		Thread.sleep(1500);
		watcher.stop();
		// The failed relay must leave the message unconsumed.
		assertTrue(readMessage(queue("test.unrelayed", false))[2].endsWith("kept"));
	}

	@Test
	public void aZeroIntervalLeavesTheWatcherStoppable() throws Exception {
		HNetQueueWatcher watcher = new HNetQueueWatcher();
		watcher.setName("relay-zero");
		QueueSource qs = queue("test.zero", false);
		// Short receive timeout, so a poll in progress cannot hold up the stop.
		qs.setReceiveTimeOut(100);
		watcher.setQueueSource(qs);
		watcher.setWatchInterval(100);
		// A nonzero interval is set first, so the zero overrides an earlier value, not the
		// default.
		watcher.setWatchInterval(0);
		assertTrue(CronLikeWatcherTest.ends(watcher, 500));
	}
}
