package com.hs.frmwk.mq.jdbcjms;

import java.sql.Connection;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * This is a JDBC JMS provider specific implementation of the
 * <B><I>javax.jms.QueueSender</I></B> interface.
 * <p>
 * A client uses a <B><I>QueueSender</I></B> to send messages to a queue. A
 * <B><I>Queue</I></B> should be created for the <B><I>QueueSender</I></B>
 * only if it is not going to be used for sending messages in the future. If it
 * is going to be reused, it is recommended to create the
 * <B><I>QueueSender</I></B> without a <B><I>Queue</I></B> parameter and to
 * specify the queue every time the message is sent.
 * <p>
 * 
 * 
 */
class JdbcQueueSender extends JdbcMessageProducer implements QueueSender {

	/**
	 * Default constructor creates QueueSender instance.
	 * 
	 * @param <B><I>
	 *            dataConnection</I></B>
	 * @param <B><I>
	 *            queue</I></B>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 */
	public JdbcQueueSender(Connection dataConnection, JdbcQueue queue)
			throws JMSException {
		// The superclass constructor prepares the insert for this queue's table, so a failed
		// prepare makes construction throw.
		super(dataConnection, queue);
	}

	/**
	 * Get the queue associated with this <B><I>QueueSender</I></B>
	 * 
	 * @return the queue
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.QueueSender#getQueue()
	 */
	public Queue getQueue() throws JMSException {
		// This is always the queue given at construction. A queue passed to send never changes it.
		return super.queue;
	}

	/**
	 * Method is a basic implementation JMS specification <B><I>send</I></B>
	 * interface method. Method performs synchronous delivery of message using
	 * defaults for delivery parameters.
	 * 
	 * @param <i>message</i>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.QueueSender#send(javax.jms.Message)
	 */
	public void send(Message message) throws JMSException {
		// Every overload below funnels into this method, so all sends share one insert-and-commit
		// path.
		super.send(message);

	}

	/**
	 * Method is JMS specification <B><I>send</I></B> method overloaded
	 * implementation but it uses on simple
	 * <B><I> send(Message message)</I></B> This is due to JDBCJMS simplicity
	 * of implementation.
	 * 
	 * @param <B><I>message</I></B>
	 * @param <B><I>deliveryMode</I></B>
	 * @param <B><I>priority</I></B>
	 * @param <B><I>timeToLive</I></B>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.QueueSender#send(javax.jms.Message, int, int, long)
	 */
	public void send(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		// Going through this.send(Message) means a subclass override of send(Message) also sees
		// these calls.
		this.send(message);
	}

	/**
	 * Method is JMS specification <B><I>send</I></B> method overloaded
	 * implementation but it uses on simple
	 * <B><I> send(Message message)</I></B> This is due to JDBCJMS simplicity
	 * of implementation.
	 * 
	 * @param <B><I>
	 *            queue</I></B>
	 * @param <B><I>
	 *            message</I></B>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.QueueSender#send(javax.jms.Queue, javax.jms.Message)
	 */
	public void send(Queue queue, Message message) throws JMSException {
		// The queue argument is not consulted. The row goes to the table of the queue given at
		// construction.
		this.send(message);
	}

	/**
	 * Method is JMS specification <B><I>send</I></B> method overloaded
	 * implementation but it uses on simple
	 * <B><I> send(Message message)</I></B> This is due to JDBCJMS simplicity
	 * of implementation.
	 * 
	 * @param <B><I>
	 *            queue</I></B>
	 * @param <B><I>
	 *            message</I></B>
	 * @param <B><I>
	 *            deliveryMode</I></B>
	 * @param <B><I>
	 *            priority</I></B>
	 * @param <B><I>
	 *            timeToLive</I></B>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.QueueSender#send(javax.jms.Queue, javax.jms.Message, int,
	 *      int, long)
	 */
	public void send(Queue queue, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		this.send(message);
	}
}
