package com.hs.frmwk.hnet.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.mq.jdbcjms.JdbcQueueConnectionFactory;
import com.hs.frmwk.server.multicast.MulticastSource;
import com.hs.frmwk.server.services.stub.SystemServiceStub;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.log4j.PropertyConfigurator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Multicast calls through the transport factory (fastfs by default): spooled per target under
 * &lt;multicast.dir&gt;/out/&lt;targetId&gt;, files as attachments, one queue message per target; a target
 * that can't be spooled makes the send answer false.
 */
public class MulticastSpoolTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File multicastDir;
	static QueueSource qs;

	/** Logging and JNDI as in a server: multicast.dir and the queue bound. */
	@BeforeClass
	public static void bindMulticastDirAndQueue() throws Exception {
		PropertyConfigurator.configure("conf/log4j.properties");
		System.setProperty("java.naming.factory.initial", "com.hs.frmwk.naming.memory.MemoryInitialContextFactory");
		System.setProperty("com.hs.frmwk.hrmi.ConnectionSourceRepository.localServerId", "5");
		// The queue lives in an in-memory HSQLDB database, so no database server is needed.
		System.setProperty(JdbcQueueConnectionFactory.class.getName() + ".url", "jdbc:hsqldb:mem:spool");
		multicastDir = tmp.newFolder("multicast");
		qs = new QueueSource();
		qs.setUseJndi(false);
		qs.setQueueConnectionFactoryName(JdbcQueueConnectionFactory.class.getName());
		qs.setP2pMode(true);
		qs.setQueueName("MULTICAST_OUT");
		InitialContext context = new InitialContext();
		// The factory looks up the spool directory and the queue under these JNDI names.
		context.rebind(HNetConstants.MULTICAST_DIR_PATH, multicastDir.getPath());
		context.rebind(HNetConstants.MULTICAST_OUT_QUEUE, qs);
	}

	/** A call of command 12 with one parameter, sent through the factory's transport for the targets. */
	static boolean send(ConnectionSource targets, HNetMarshal param) {
		HNetTransport trans = HNetTransportFactory.getFactory().getTransport(targets);
		trans.setCommandId(12);
		trans.add(param);
		// sendAll answers false if any target could not be spooled.
		return trans.sendAll();
	}

	/** The ids of the targets of the queued messages, which are received. */
	static Set queuedTargetIds() throws Exception {
		// Messages are received and acknowledged, so the queue is empty afterwards and later tests
		// see only their own messages.
		QueueConnection qconn = qs.getQueueConnection();
		qconn.start();
		QueueSession session = qconn.createQueueSession(false, qs.getAckMode());
		QueueReceiver receiver = session.createReceiver(session.createQueue("MULTICAST_OUT"));
		Set ids = new HashSet();
		for (Message message = receiver.receiveNoWait(); null != message; message = receiver.receiveNoWait()) {
			ids.add(new Integer(message.getIntProperty("targetId")));
			message.acknowledge();
		}
		qconn.close();
		return ids;
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		// listFiles is null for a plain file, which is then deleted directly.
		for (int i = 0; null != files && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	@Test
	public void callIsSpooledForEachTargetWithItsFileAsAttachment() throws Exception {
		File src = tmp.newFile("a.txt");
		byte[] content = "multicast content\n".getBytes();
		Files.write(src.toPath(), content);
		SystemServiceStub stub = new SystemServiceStub();
		// Two chained targets, 2 and 3, each get their own spool directory.
		stub.setConnectionSource(new MulticastSource(2, new MulticastSource(3, null)));
		stub.uploadDocument("docs/a.txt", 7L, new HNetFile(new HNetFileStoreToFile(src)), new ReturnCode());

		Map names = new HashMap();
		for (int targetId = 2; targetId <= 3; targetId++) {
			File dir = new File(multicastDir, "out/" + targetId);
			String[] files = dir.list();
			// Each target directory has the message file, a "_" + name entry, and a name + ".d"
			// directory holding the attachments numbered from 1.
			assertEquals(3, files.length);
			String name = null;
			for (int i = 0; i < files.length; i++) {
				if (!files[i].startsWith("_") && !files[i].endsWith(".d")) {
					name = files[i];
				}
			}
			names.put("hnm://" + targetId + "/" + name, new Integer(targetId));
			assertTrue(new File(dir, "_" + name).isFile());
			assertArrayEquals(content, Files.readAllBytes(new File(dir, name + ".d/" + name + ".1").toPath()));

			File messageFile = new File(dir, name);
			DataInputStream in = new DataInputStream(new FileInputStream(messageFile));
			CommandIdHolder commandId = new CommandIdHolder();
			commandId.unmarshal(in);
			assertEquals(12, commandId.getValue());
			assertEquals(HNetConstants.MULTICAST_MARK, commandId.getCommandMark());
			// The length counts everything after the 9-byte head that holds the command id, the
			// mark and this length.
			assertEquals(messageFile.length() - 9, in.readInt());
			StringHolder path = new StringHolder();
			path.unmarshal(in);
			assertEquals("docs/a.txt", path.getValue());
			LongHolder offset = new LongHolder();
			offset.unmarshal(in);
			assertEquals(7L, offset.getValue());
			HNetUrl url = new HNetUrl();
			url.unmarshal(in);
			// The file parameter is sent as a URL naming local server 5, the message name and
			// attachment 1.
			assertEquals("hnf://5/" + name + "/1", url.getValue());
			assertEquals(-1, in.read());
			in.close();
		}

		QueueConnection qconn = qs.getQueueConnection();
		qconn.start();
		QueueSession session = qconn.createQueueSession(false, qs.getAckMode());
		QueueReceiver receiver = session.createReceiver(session.createQueue("MULTICAST_OUT"));
		for (int i = 0; i < 2; i++) {
			TextMessage message = (TextMessage) receiver.receiveNoWait();
			assertEquals(names.remove(message.getText()), new Integer(message.getIntProperty("targetId")));
			message.acknowledge();
		}
		assertNull(receiver.receiveNoWait());
		qconn.close();
	}

	@Test
	public void aTargetThatCannotBeSpooledAmongChainedOnesMakesTheSendAnswerFalse() throws Exception {
		// A plain file at out/7 blocks target 7's directory, while targets 6 and 8 are still
		// queued.
		File inTheWay = new File(multicastDir, "out/7");
		inTheWay.getParentFile().mkdirs();
		assertTrue(inTheWay.createNewFile());
		boolean sent = send(new MulticastSource(6, new MulticastSource(7, new MulticastSource(8, null))),
				new StringHolder("docs/b.txt"));
		assertEquals(new HashSet(Arrays.asList(new Integer[] {new Integer(6), new Integer(8)})), queuedTargetIds());
		assertFalse(sent);
	}

	@Test
	public void withoutMulticastDirBoundCallIsSpooledUnderTheDefaultDir() throws Exception {
		new InitialContext().unbind(HNetConstants.MULTICAST_DIR_PATH);
		// the factory reads multicast.dir once, at its first multicast transport
		Field outDir = DefaultHNetTransportFactory.class.getDeclaredField("multicastOutDir");
		outDir.setAccessible(true);
		outDir.set(null, null);
		try {
			assertTrue(send(new MulticastSource(9, null), new StringHolder("docs/c.txt")));
			// Without a bound directory the spool goes to "multicast" in the working directory.
			// There are 2 entries because there is no attachment directory.
			assertEquals(2, new File("multicast/out/9").list().length);
		} finally {
			// Drains the queue so this message does not reach other tests.
			queuedTargetIds();
			delete(new File("multicast"));
			delete(new File("9"));
			// Cleared again so later tests read the directory that is bound again below.
			outDir.set(null, null);
			new InitialContext().rebind(HNetConstants.MULTICAST_DIR_PATH, multicastDir.getPath());
		}
	}
}
