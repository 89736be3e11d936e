package com.hs.frmwk.mq.jdbcjms;

import java.io.Serializable;
import java.sql.Connection;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * This is a JDBC JMS provider specific implementation of the
 * <B><I>javax.jms.QueueSession</I></B> interface. A queue is a database
 * table named by the queue name; senders, receivers and text messages of a
 * session share the data connection of its queue connection.
 * <p>
 * Only point-to-point messaging with <B><I>TextMessage</I></B> is supported.
 */
class JdbcQueueSession implements QueueSession {

	private JdbcQueueConnection qconn = null;
	private Connection dataConnection = null;

	/**
	 * @param <B><I>qconn</I></B> the queue connection of this session
	 * @param <B><I>dataConnection</I></B> its data connection
	 */
	public JdbcQueueSession(JdbcQueueConnection qconn, Connection dataConnection) {
		this.qconn = qconn;
		this.dataConnection = dataConnection;
	}

	/**
	 * @param <B><I>queueName</I></B> the name of the queue table
	 * @see javax.jms.QueueSession#createQueue(java.lang.String)
	 */
	public Queue createQueue(String queueName) throws JMSException {
		return new JdbcQueue(dataConnection, queueName);
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		return createReceiver(queue, null);
	}

	public QueueReceiver createReceiver(Queue queue, String messageSelector)
			throws JMSException {
		return new JdbcQueueReceiver(qconn, dataConnection, (JdbcQueue) queue,
				messageSelector);
	}

	public QueueSender createSender(Queue queue) throws JMSException {
		return new JdbcQueueSender(dataConnection, (JdbcQueue) queue);
	}

	public TextMessage createTextMessage() throws JMSException {
		return new JdbcTextMessage(dataConnection);
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		TextMessage message = createTextMessage();
		message.setText(text);
		return message;
	}

	public MessageProducer createProducer(Destination destination)
			throws JMSException {
		return createSender((Queue) destination);
	}

	public MessageConsumer createConsumer(Destination destination)
			throws JMSException {
		return createReceiver((Queue) destination);
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector) throws JMSException {
		return createReceiver((Queue) destination, messageSelector);
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {
		return createReceiver((Queue) destination, messageSelector);
	}

	public boolean getTransacted() throws JMSException {
		return false;
	}

	public int getAcknowledgeMode() throws JMSException {
		return CLIENT_ACKNOWLEDGE;
	}

	/**
	 * Does nothing: the data connection belongs to the queue connection.
	 */
	public void close() throws JMSException {
	}

	public void commit() throws JMSException {
		throw unsupported("commit");
	}

	public void rollback() throws JMSException {
		throw unsupported("rollback");
	}

	public void recover() throws JMSException {
		throw unsupported("recover");
	}

	public MessageListener getMessageListener() throws JMSException {
		return null;
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		throw unsupported("setMessageListener");
	}

	public void run() {
	}

	public BytesMessage createBytesMessage() throws JMSException {
		throw unsupported("BytesMessage");
	}

	public MapMessage createMapMessage() throws JMSException {
		throw unsupported("MapMessage");
	}

	public Message createMessage() throws JMSException {
		throw unsupported("Message");
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		throw unsupported("ObjectMessage");
	}

	public ObjectMessage createObjectMessage(Serializable object)
			throws JMSException {
		throw unsupported("ObjectMessage");
	}

	public StreamMessage createStreamMessage() throws JMSException {
		throw unsupported("StreamMessage");
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		throw unsupported("QueueBrowser");
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector)
			throws JMSException {
		throw unsupported("QueueBrowser");
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		throw unsupported("TemporaryQueue");
	}

	public Topic createTopic(String topicName) throws JMSException {
		throw unsupported("Topic");
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		throw unsupported("TemporaryTopic");
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		throw unsupported("TopicSubscriber");
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		throw unsupported("TopicSubscriber");
	}

	public void unsubscribe(String name) throws JMSException {
		throw unsupported("unsubscribe");
	}

	private static JMSException unsupported(String what) {
		return new JMSException("JDBC JMS does not support " + what);
	}
}
