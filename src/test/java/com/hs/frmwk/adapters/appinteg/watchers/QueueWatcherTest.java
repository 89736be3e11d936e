package com.hs.frmwk.adapters.appinteg.watchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.mq.jdbcjms.JdbcQueueConnectionFactory;
import com.hs.frmwk.naming.memory.MemoryInitialContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Test;

/**
 * QueueWatcher on a queue of the JDBC JMS provider: each message is serialized to the work dir and handed on.
 */
public class QueueWatcherTest {
	/**
	 * Static and shared across tests; each test clears it first.
	 */
	static List texts = Collections.synchronizedList(new ArrayList());

	/** Reads the serialized message; its text says the status (fail, keep, else success). */
	public static class ReadsMessage implements Consumer {
		public void initialize() {
		}

		public int consume(ConsumeContext context, Object stuffs) {
			try {
				// The stuffs are the path of the work-dir file that holds the serialized message.
				ObjectInputStream in = new ObjectInputStream(new FileInputStream((String) stuffs));
				String text = ((TextMessage) in.readObject()).getText();
				in.close();
				texts.add(new File((String) stuffs).getName() + ":" + text);
				// "fail" gives CONSUME_MARK_FAIL, "keep" gives CONSUME_MARK_KEEP, and any other
				// text gives CONSUME_SUCCEEDED.
				return "fail".equals(text) ? CONSUME_MARK_FAIL : "keep".equals(text) ? CONSUME_MARK_KEEP : CONSUME_SUCCEEDED;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Puts the texts on queue APPINTEG_IN of the JDBC JMS provider over ds. */
	static QueueSource queue(JDBCDataSource ds, String[] sent) throws Exception {
		Hashtable env = new Hashtable();
		// The factory is bound in the memory context, so QueueSource finds it by the name
		// "jdbcjms.factory" through the settings below.
		new MemoryInitialContextFactory().getInitialContext(env).rebind("jdbcjms.factory", new JdbcQueueConnectionFactory(ds));

		QueueSource qs = new QueueSource();
		qs.setJndiInitialContextFactory(MemoryInitialContextFactory.class.getName());
		qs.setJndiProviderUrl("memory");
		qs.setQueueConnectionFactoryName("jdbcjms.factory");
		qs.setQueueName("APPINTEG_IN");
		qs.setReceiveTimeOut(100);
		QueueConnection qconn = qs.getQueueConnection();
		qconn.start();
		QueueSession session = qconn.createQueueSession(false, qs.getAckMode());
		for (int i = 0; i < sent.length; i++) {
			TextMessage message = session.createTextMessage();
			message.setText(sent[i]);
			session.createSender(session.createQueue("APPINTEG_IN")).send(message);
		}
		// The messages stay stored in the database after the connection closes, as rows() counts.
		qconn.close();
		return qs;
	}

	static JDBCDataSource database(String name) {
		JDBCDataSource ds = new JDBCDataSource();
		// Each test passes its own name, because an in-memory database of the same name is shared
		// within the JVM.
		ds.setUrl("jdbc:hsqldb:mem:" + name);
		ds.setUser("SA");
		return ds;
	}

	static QueueWatcher watcher(QueueSource qs, File root) {
		QueueWatcher watcher = new QueueWatcher();
		watcher.setQueueSource(qs);
		watcher.setWorkDir(new File(root, "work").getPath());
		watcher.setDeleteAfterSuccess(false);
		watcher.setSuccessDir(new File(root, "ok").getPath());
		watcher.setFailureDir(new File(root, "failed").getPath());
		watcher.setWatchInterval(100);
		watcher.setConsumers(Arrays.asList(new Consumer[] { new ReadsMessage() }));
		return watcher;
	}

	static int rows(JDBCDataSource ds) throws Exception {
		Connection cn = ds.getConnection();
		// The queue is held in the table APPINTEG_IN; each row still there is a message not taken.
		ResultSet rs = cn.createStatement().executeQuery("SELECT COUNT(*) FROM APPINTEG_IN");
		rs.next();
		int count = rs.getInt(1);
		cn.close();
		return count;
	}

	static void await(int count) throws Exception {
		for (int i = 0; i < 100 && texts.size() < count; i++) {
			Thread.sleep(100);
		}
		// The extra 300 ms lets moves and removal from the queue finish after the last consume.
		Thread.sleep(300);
	}

	@Test
	public void messagesAreWrittenToFilesAndHandedToTheConsumers() throws Exception {
		texts.clear();
		JDBCDataSource ds = database("queuewatcher");
		QueueSource qs = queue(ds, new String[] { "hello", "fail", "keep" });
		File root = Files.createTempDirectory("queuewatcher").toFile();
		QueueWatcher watcher = watcher(qs, root);
		watcher.start();
		await(3);
		watcher.stop();

		assertEquals(3, texts.size());
		// The texts are expected in send order: hello, fail, keep.
		String ok = ((String) texts.get(0)).split(":")[0];
		String failed = ((String) texts.get(1)).split(":")[0];
		String kept = ((String) texts.get(2)).split(":")[0];
		assertTrue(ok.endsWith(".q") && ((String) texts.get(0)).endsWith(":hello"));
		assertTrue(new File(new File(root, "ok"), ok).exists());
		assertTrue(new File(new File(root, "failed"), failed).exists());
		// The success file has left the work dir, while the kept one is still there.
		assertFalse(new File(new File(root, "work"), ok).exists());
		assertTrue(new File(new File(root, "work"), kept).exists());
		// All three messages leave the queue, the failed and the kept ones too.
		assertEquals(0, rows(ds));
	}

	@Test
	public void aMessageThatCannotBeWrittenStaysOnTheQueue() throws Exception {
		texts.clear();
		JDBCDataSource ds = database("unwritten");
		QueueSource qs = queue(ds, new String[] { "later" });
		File root = Files.createTempDirectory("queuewatcher").toFile();
		File work = new File(root, "work");
		// A plain file named "work" blocks the work dir, so the message cannot be written and must
		// stay on the queue.
		work.createNewFile();
		QueueWatcher watcher = watcher(qs, root);
		watcher.start();
		Thread.sleep(500);
		assertEquals(0, texts.size());
		assertEquals(1, rows(ds));

		work.delete();
		// Once "work" is a directory, the same message gets through.
		work.mkdir();
		await(1);
		watcher.stop();
		assertTrue(((String) texts.get(0)).endsWith(":later"));
		assertEquals(0, rows(ds));
	}

	@Test
	public void aZeroIntervalLeavesTheWatcherStoppable() throws Exception {
		// An empty queue gives the watcher nothing to consume.
		QueueWatcher watcher = watcher(queue(database("zero"), new String[0]), Files.createTempDirectory("queuewatcher").toFile());
		watcher.setName("queue-zero");
		watcher.setWatchInterval(0);
		assertTrue(CronLikeWatcherTest.ends(watcher, 300));
	}
}
