package com.hs.frmwk.mq.jdbcjms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.mq.QueueSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JDBC JMS provider on an in-memory HSQLDB, reached through QueueSource.
 */
public class JdbcJmsTest {
	/**
	 * A new in-memory database per test (jms1, jms2, ...), so no rows are left over from earlier
	 * tests.
	 */
	static int dbCount = 0;

	String url;
	QueueConnection qconn;
	QueueSession session;
	QueueSender sender;
	QueueReceiver receiver;

	@Before
	public void open() throws Exception {
		url = "jdbc:hsqldb:mem:jms" + (++dbCount);
		// The database URL reaches the factory class through this system property.
		System.setProperty(JdbcQueueConnectionFactory.class.getName() + ".url", url);
		QueueSource qs = new QueueSource();
		// Without JNDI the factory name is taken as a class name.
		qs.setUseJndi(false);
		qs.setQueueConnectionFactoryName(JdbcQueueConnectionFactory.class.getName());
		qs.setP2pMode(true);
		qs.setQueueName("MULTICAST_OUT");
		connect(qs);
	}

	void connect(QueueSource qs) throws Exception {
		qconn = qs.getQueueConnection();
		qconn.start();
		session = qconn.createQueueSession(false, qs.getAckMode());
		Queue queue = session.createQueue(qs.getQueueName());
		sender = session.createSender(queue);
		receiver = session.createReceiver(queue);
	}

	@After
	public void close() throws Exception {
		receiver.close();
		sender.close();
		qconn.close();
	}

	void send(String text, int targetId) throws Exception {
		TextMessage message = session.createTextMessage();
		message.setText(text);
		message.setIntProperty("targetId", targetId);
		sender.send(message);
	}

	int tryCountInTable(String text) throws Exception {
		JDBCDataSource ds = new JDBCDataSource();
		ds.setUrl(url);
		Connection cn = ds.getConnection("SA", "");
		ResultSet rs = cn.createStatement().executeQuery("SELECT TRYCOUNT FROM MULTICAST_OUT WHERE MSG = '" + text + "'");
		// -1 means there is no row: the message has been removed from the table.
		int tryCount = rs.next() ? rs.getInt(1) : -1;
		cn.close();
		return tryCount;
	}

	@Test
	public void sendReceiveAndAcknowledgeThroughAFactoryClass() throws Exception {
		send("hnm://7/a", 7);
		TextMessage message = (TextMessage) receiver.receive(100);
		assertEquals("hnm://7/a", message.getText());
		assertEquals(7, message.getIntProperty("targetId"));
		assertTrue(message.getJMSTimestamp() > 0);
		message.acknowledge();
		// Acknowledging deletes the row.
		assertEquals(-1, tryCountInTable("hnm://7/a"));
		assertNull(receiver.receive(50));
		send("hnm://7/b", 7);
		assertEquals("hnm://7/b", ((TextMessage) receiver.receive()).getText());
	}

	@Test
	public void queueConnectionFactoryFoundByJndiName() throws Exception {
		// Drops the connection made in @Before; @After then closes the one made below.
		close();
		// A global property: later InitialContexts in this JVM also use the memory context.
		System.setProperty("java.naming.factory.initial", "com.hs.frmwk.naming.memory.MemoryInitialContextFactory");
		JDBCDataSource ds = new JDBCDataSource();
		ds.setUrl("jdbc:hsqldb:mem:jndi");
		ds.setUser("SA");
		new InitialContext().rebind("JdbcQueueConnectionFactory", new JdbcQueueConnectionFactory(ds));
		QueueSource qs = new QueueSource();
		qs.setQueueConnectionFactoryName("JdbcQueueConnectionFactory");
		qs.setP2pMode(true);
		qs.setQueueName("MULTICAST_OUT");
		connect(qs);
		send("hnm://3/j", 3);
		assertEquals("hnm://3/j", ((TextMessage) receiver.receive(100)).getText());
	}

	@Test
	public void messageListenerGetsEachMessage() throws Exception {
		final CountDownLatch latch = new CountDownLatch(2);
		final StringBuffer texts = new StringBuffer();
		receiver.setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				try {
					texts.append(((TextMessage) message).getText()).append(' ');
					message.acknowledge();
				} catch (Exception e) {
					texts.append(e);
				}
				latch.countDown();
			}
		});
		Thread.sleep(100); // the listener also lives through an empty queue
		send("hnm://1/x", 1);
		send("hnm://2/y", 2);
		// One count per message, waiting at most 10 s.
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		// Detached before the texts are checked and before @After closes the receiver.
		receiver.setMessageListener(null);
		assertEquals("hnm://1/x hnm://2/y ", texts.toString());
	}

	@Test
	public void republishedMessageComesAfterFreshOnesWithItsTryCountIncreased() throws Exception {
		send("hnm://1/a", 1);
		send("hnm://2/b", 2);
		JdbcTextMessage a = (JdbcTextMessage) receiver.receiveNoWait();
		assertEquals("hnm://1/a", a.getText());
		// Republishing keeps the row and raises TRYCOUNT to 1. The message is delivered again only
		// after the fresh "b".
		a.republish();
		assertEquals(1, tryCountInTable("hnm://1/a"));
		Message b = receiver.receiveNoWait();
		assertEquals("hnm://2/b", ((TextMessage) b).getText());
		b.acknowledge();
		TextMessage again = (TextMessage) receiver.receiveNoWait();
		assertEquals("hnm://1/a", again.getText());
		// The same message comes back, with its ID unchanged.
		assertEquals(a.getJMSMessageID(), again.getJMSMessageID());
		assertEquals(1, ((JdbcTextMessage) again).getTryCount());
	}

	@Test
	public void olderRetriedMessageOfTheSameTargetComesBeforeAFreshOne() throws Exception {
		send("hnm://1/old", 1);
		((JdbcTextMessage) receiver.receiveNoWait()).republish();
		send("hnm://1/new", 1);
		// A retried message of a target comes before a newer one of the same target.
		TextMessage first = (TextMessage) receiver.receiveNoWait();
		assertEquals("hnm://1/old", first.getText());
		// At this point the fresh message of the same target already shows a try count of 1.
		assertEquals(1, tryCountInTable("hnm://1/new"));
		first.acknowledge();
		assertEquals("hnm://1/new", ((TextMessage) receiver.receiveNoWait()).getText());
	}
}
