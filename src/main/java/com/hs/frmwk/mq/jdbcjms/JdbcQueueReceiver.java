package com.hs.frmwk.mq.jdbcjms;

import java.sql.Connection;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * This is a JDBC JMS provider specific implementation of the
 * <B><I>javax.jms.QueueReceiver</I></B> interface.
 * <p>
 * 
 * A JMS client uses a queue receiver to receive messages that have been sent to
 * a queue. A queue receiver is created by passing a <B><I>Queue</I></B> object
 * to the <B><I>createReceiver</I></B> method on a
 * <B><I>QueueSession</I></B>.
 * <p>
 * A queue receiver filters messages based on their <B><I>message
 * selectors</I></B>, a message selector argument may be specified when a
 * message consumer is being created by calling either
 * <B><I>createReceiver</I></B> or
 * <B><I>createConnectionConsumer</I></B> on a
 * <B><I>QueueSession</I></B>. As the keyword suggests, the purpose of
 * message selector is to allow the message consumer to be selective about which
 * messages it wishes to receive. Once created, a queue receiver will receive
 * only those messages directed toward its queue that meet its message selector
 * criteria.
 * <p>
 * The message consumers can receive messages from a queue either
 * asynchronously, by registering a <B><I>MessageListener</I></B>, or
 * synchronously, by calling the <B><I>receive</I></B> method.
 * <p>
 * 
 * 
 */
class JdbcQueueReceiver extends JdbcMessageConsumer implements QueueReceiver {

	/**
	 * Default constructor creates QueueReceiver instance.
	 * 
	 * @param <B><I>
	 *            qconn</I></B>
	 * @param <B><I>
	 *            dataConnection</I></B>
	 * @param <B><I>
	 *            queue</I></B>
	 * @param <B><I>
	 *            messageSelector</I></B>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 */
	public JdbcQueueReceiver(JdbcQueueConnection qconn,
			Connection dataConnection, JdbcQueue queue, String messageSelector)
			throws JMSException {
		// Receiving and selector handling come from JdbcMessageConsumer. This class adds only the
		// Queue-typed getter.
		super(qconn, dataConnection, queue, messageSelector);
	}

	/**
	 * Get the queue associated with this queue receiver.
	 * 
	 * @return the queue
	 * @see javax.jms.QueueReceiver#getQueue()
	 */
	public Queue getQueue() throws JMSException {
		// Returns the queue field of JdbcMessageConsumer.
		return super.queue;
	}
}
