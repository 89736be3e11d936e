package com.hs.frmwk.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.ShippedServer;
import com.hs.frmwk.util.JmsUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.Test;

/**
 * MQ replication with the server, its embedded broker and its queue sources started from the
 * shipped config (mq.in is moved to mq.out).
 */
public class MQReplicationTest extends ShippedServer {

	/** A reader of the named queue on the broker of qs, acknowledging what it receives. */
	static QueueSource copy(QueueSource qs, String name) {
		QueueSource c = new QueueSource();
		c.setJndiInitialContextFactory(qs.getJndiInitialContextFactory());
		c.setJndiProviderUrl(qs.getJndiProviderUrl());
		c.setQueueConnectionFactoryName(qs.getQueueConnectionFactoryName());
		c.setP2pMode(true);
		c.setQueueName(name);
		// The 1 s timeout bounds each poll of the receive loop.
		c.setReceiveTimeOut(1000);
		c.setAckMode(Session.AUTO_ACKNOWLEDGE);
		return c;
	}

	/** Receives from the queue until count messages came or 15 seconds passed. */
	static List receive(QueueSource qs, int count) throws Exception {
		List texts = new ArrayList();
		// Stops after 15 s even if fewer than count messages came, so callers assert on the size.
		long end = System.currentTimeMillis() + 15000;
		while (texts.size() < count && System.currentTimeMillis() < end) {
			Message m = JmsUtils.receiveMessage(qs);
			if (null != m) {
				texts.add(new String(JmsUtils.getBytesFromMessage(m), "UTF-8"));
			}
		}
		return texts;
	}

	@Test
	public void bytesMessagesOfOneQueueArriveOnTheOther() throws Exception {
		InitialContext ctx = new InitialContext();
		QueueSource in = (QueueSource) ctx.lookup("mq.in");
		QueueSource out = (QueueSource) ctx.lookup("mq.out");
		JmsUtils.sendMessage(in, "first".getBytes("UTF-8"));
		JmsUtils.sendMessage(in, "second".getBytes("UTF-8"));

		List texts = receive(out, 2);
		assertEquals(2, texts.size());
		assertEquals("first", texts.get(0));
		assertEquals("second", texts.get(1));
		// A second receive finds nothing, so no message was copied twice.
		assertNull("each message is moved once", JmsUtils.receiveMessage(out));
	}

	/** A manager moving the queue source bound as from to the one bound as to, every interval ms. */
	static DefaultMQReplicationManager manager(String from, String to, String interval) throws Exception {
		// Shape: mq-replication / replications[interval] / replication / from, to. queueResource
		// holds the JNDI names of the sources.
		DefaultConfiguration conf = new DefaultConfiguration("mq-replication", "test");
		DefaultConfiguration reps = new DefaultConfiguration("replications", "test");
		reps.setAttribute("interval", interval);
		DefaultConfiguration rep = new DefaultConfiguration("replication", "test");
		DefaultConfiguration fromConf = new DefaultConfiguration("from", "test");
		fromConf.setAttribute("queueResource", from);
		DefaultConfiguration toConf = new DefaultConfiguration("to", "test");
		toConf.setAttribute("queueResource", to);
		rep.addChild(fromConf);
		rep.addChild(toConf);
		reps.addChild(rep);
		conf.addChild(reps);
		DefaultMQReplicationManager manager = new DefaultMQReplicationManager();
		manager.configure(conf);
		return manager;
	}

	@Test
	public void messagesOfADurableTopicAreMovedToAQueue() throws Exception {
		QueueSource topic = new QueueSource();
		topic.setJndiInitialContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		// JMS durable subscriptions need a client ID on the connection.
		topic.setJndiProviderUrl("vm://localhost?create=false&jms.clientID=mq-replication-test");
		topic.setQueueConnectionFactoryName("TopicConnectionFactory");
		topic.setQueueName("test.news");
		topic.setSubscriptionName("replicator");
		topic.setReceiveTimeOut(1000);
		QueueSource queue = copy((QueueSource) new InitialContext().lookup("mq.out"), "test.news.copy");
		// The manager finds both sources by these JNDI names.
		new InitialContext().rebind("test.news", topic);
		new InitialContext().rebind("test.news.copy", queue);

		// the durable subscription keeps what is published until the replication takes it
		JmsUtils.receiveMessage(topic);
		JmsUtils.sendMessage(topic, "headline".getBytes("UTF-8"));

		// With a 60 s interval the message must be moved within the 15 s receive wait after start,
		// without waiting a full interval.
		manager("test.news", "test.news.copy", "60000").start();

		List texts = receive(queue, 1);
		assertEquals(1, texts.size());
		assertEquals("headline", texts.get(0));
		assertNull(JmsUtils.receiveMessage(queue));
	}

	@Test
	public void aMessageWhoseSendFailedIsMovedNextTime() throws Exception {
		QueueSource in = copy((QueueSource) new InitialContext().lookup("mq.in"), "test.retry");
		// Client acknowledgement leaves a message whose send failed on the queue for the next run.
		in.setAckMode(Session.CLIENT_ACKNOWLEDGE);
		final boolean[] down = { true };
		QueueSource to = new QueueSource() {
			public int getPriority() {
				// The first call throws, so the first run's send fails; later calls answer
				// normally.
				if (down[0]) {
					down[0] = false;
					throw new IllegalStateException("target not reachable");
				}
				return super.getPriority();
			}
		};
		to.setJndiInitialContextFactory(in.getJndiInitialContextFactory());
		to.setJndiProviderUrl(in.getJndiProviderUrl());
		to.setQueueConnectionFactoryName(in.getQueueConnectionFactoryName());
		to.setP2pMode(true);
		to.setQueueName("test.retry.copy");
		JmsUtils.sendMessage(in, "again".getBytes("UTF-8"));

		MQReplicationJob job = new MQReplicationJob();
		job.setFromQueueSource(in);
		job.setToQueueSource(to);
		// The first run fails on the target; the second moves the message.
		job.doIt();
		job.doIt();
		List texts = receive(copy(in, "test.retry.copy"), 1);
		assertEquals(1, texts.size());
		assertEquals("again", texts.get(0));
	}

	@Test
	public void aStoppedManagerMovesNoMore() throws Exception {
		QueueSource in = copy((QueueSource) new InitialContext().lookup("mq.in"), "test.stop");
		QueueSource out = copy(in, "test.stop.copy");
		new InitialContext().rebind("test.stop", in);
		new InitialContext().rebind("test.stop.copy", out);
		// 100 ms interval, stopped at once. The 1500 ms waits span about 15 intervals, so a
		// running job would have moved the message.
		DefaultMQReplicationManager manager = manager("test.stop", "test.stop.copy", "100");
		manager.start();
		manager.stop();
		Thread.sleep(1500);
		JmsUtils.sendMessage(in, "stays".getBytes("UTF-8"));
		Thread.sleep(1500);
		// Waits the 1 s receive timeout and finds nothing.
		assertNull(JmsUtils.receiveMessage(out));
	}
}
