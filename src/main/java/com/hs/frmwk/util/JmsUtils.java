/*
 * Sends and receives JMS byte messages with the settings a QueueSource supplies. The
 * single-argument receive and two-argument send pick point-to-point queues or publish/subscribe
 * topics by getP2pMode, open a connection, session and consumer or producer for that one call,
 * delegate to the overloads taking those objects, and close them in reverse order in finally.
 * getBytesFromMessage turns a received BytesMessage back into an array.
 */
package com.hs.frmwk.util;

import com.hs.frmwk.mq.QueueSource;

import java.io.ByteArrayOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class JmsUtils {
	static Logger logger = Logger.getLogger(JmsUtils.class);
	/**
	 * Chunk size for draining a message body in getBytesFromMessage, and the initial capacity of
	 * its output buffer.
	 */
	public static final int BUFFER_LEN = 4096;

	/**
	 * @param qs
	 * @param receiver
	 * @return Message
	 * @throws JMSException
	 * @throws NamingException
	 */
	public static Message receiveMessage(
		QueueSource qs,
		QueueReceiver receiver)
		throws JMSException, NamingException {
		// The timeout from qs bounds the wait; JMS returns null when nothing arrives in time, and
		// a timeout of 0 waits without limit. The receiver belongs to the caller and stays open.
		Message msg = receiver.receive(qs.getReceiveTimeOut());

		return msg;
	}

	/**
	 * @param qs
	 * @param subscriber
	 * @return Message
	 * @throws JMSException
	 * @throws NamingException
	 */
	public static Message receiveMessage(
		QueueSource qs,
		TopicSubscriber subscriber)
		throws JMSException, NamingException {
		Message msg = subscriber.receive(qs.getReceiveTimeOut());

		return msg;
	}

	/**
	 * Receives a message from JMS queue or hub.
	 *
	 * @param qs the queue source
	 * @return the message.
	 * @throws JMSException
	 * @throws NamingException
	 */
	public static Message receiveMessage(QueueSource qs)
		throws JMSException, NamingException {
		Message msg = null;

		if (qs.getP2pMode()) {
			QueueConnection conn = null;
			QueueSession session = null;
			QueueReceiver receiver = null;

			try {
				conn = qs.getQueueConnection();
				// A connection delivers nothing to consumers until started, so start must come
				// before receive.
				conn.start();
				// false makes the session non-transacted, so delivery is settled by the
				// acknowledge mode from qs rather than by a commit.
				session =
					conn.createQueueSession(false, qs.getAckMode());
				Queue queue = session.createQueue(qs.getQueueName());
				receiver = session.createReceiver(queue);
				msg = receiveMessage(qs, receiver);
			}
			catch (JMSException e) {
				throw e;
			}
			catch (NamingException e) {
				throw e;
			}
			finally {
				// Consumer, then session, then connection are closed; each failure is swallowed so
				// the rest still run. The returned message may be null after a timeout.
				if (null != receiver) {
					try {
						receiver.close();
					}
					catch (Exception ignore) {
					}
				}

				if (null != session) {
					try {
						session.close();
					}
					catch (Exception ignore) {
					}
				}

				if (null != conn) {
					try {
						conn.close();
					}
					catch (Exception ignore) {
					}
				}
			}
		} 
		else {
			TopicConnection conn = null;
			TopicSession session = null;
			TopicSubscriber subscriber = null;
			Topic topic = null;

			try {
				conn = qs.getTopicConnection();
				conn.start();
				session =
					conn.createTopicSession(false, qs.getAckMode());
				topic = session.createTopic(qs.getQueueName());
				// A durable subscriber under the subscription name from qs keeps messages
				// published while no subscriber is active, so a later call can still receive them.
				subscriber =  session.createDurableSubscriber(
					topic,
					qs.getSubscriptionName());
				msg =
					JmsUtils.receiveMessage(qs, subscriber);
			} 
			catch (JMSException e) {
				throw e;
			}
			catch (NamingException e) {
				throw e;
			}
			finally {
				if (null != subscriber) {
					try {
						subscriber.close();
					}
					catch (Exception ignore) {
					}
				}

				if (null != session) {
					try {
						session.close();
					}
					catch (Exception ignore) {
					}
				}

				if (null != conn) {
					try {
						conn.close();
					}
					catch (Exception ignore) {
					}
				}
			}
		}

		return msg;
	}

	/**
	 * @param qs
	 * @param session
	 * @param sender
	 * @param bytes
	 * @throws JMSException 
	 * @throws NamingException 
	 */
	public static void sendMessage(
		QueueSource qs,
		QueueSession session,
		QueueSender sender,
		byte[] bytes)
		throws JMSException, NamingException {
		BytesMessage msg = session.createBytesMessage();
		// The whole array is written, so bytes must be non-null; an empty array gives a message
		// with an empty body.
		msg.writeBytes(bytes, 0, bytes.length);

		// A time-to-live of 0 means the message never expires; delivery mode and priority come
		// from qs.
		sender.send(
			msg,
			qs.getDeliveryMode(),
			qs.getPriority(),
			0L);
	}

	/**
	 * @param qs
	 * @param session
	 * @param topic
	 * @param publisher
	 * @param bytes
	 * @throws JMSException
	 * @throws NamingException
	 */
	public static void sendMessage(
		QueueSource qs,
		TopicSession session,
		Topic topic,
		TopicPublisher publisher,
		byte[] bytes)
		throws JMSException, NamingException {
		BytesMessage msg = session.createBytesMessage();
		msg.writeBytes(bytes, 0, bytes.length);

		// Same delivery settings as the queue send, applied to the topic passed in explicitly.
		publisher.publish(
			topic,
			msg,
			qs.getDeliveryMode(),
			qs.getPriority(),
			0L);
	}

	/**
	 * Sends a message specified by the byte array to JMS queue or hub.
	 *
	 * @param qs the source of queue
	 * @param bytes the byte array of message
	 * @throws JMSException
	 * @throws NamingException
	 */
	public static void sendMessage(QueueSource qs, byte[] bytes)
		throws JMSException, NamingException {
		// Mirrors receiveMessage: one connection, session and producer per call, all closed before
		// returning, so each message pays the full setup cost.
		if (qs.getP2pMode()) {
			QueueConnection conn = null;
			QueueSession session = null;
			QueueSender sender = null;

			try {
				conn = qs.getQueueConnection();
				conn.start();
				session =
					conn.createQueueSession(false, qs.getAckMode());
				Queue queue = session.createQueue(qs.getQueueName());
				sender = session.createSender(queue);
				JmsUtils.sendMessage(qs, session, sender, bytes);
			}
			catch (JMSException e) {
				throw e;
			}
			catch (NamingException e) {
				throw e;
			}
			finally {
				if (null != sender) {
					try {
						sender.close();
					}
					catch (Exception ignore) {
					}
				}

				if (null != session) {
					try {
						session.close();
					}
					catch (Exception ignore) {
					}
				}

				if (null != conn) {
					try {
						conn.close();
					}
					catch (Exception ignore) {
					}
				}
			}
		}
		else {
			TopicConnection conn = null;
			TopicSession session = null;
			TopicPublisher publisher = null;
			Topic topic = null;

			try {
				conn = qs.getTopicConnection();
				conn.start();
				session =
					conn.createTopicSession(false, qs.getAckMode());
				topic = session.createTopic(qs.getQueueName());
				publisher = session.createPublisher(topic);
				JmsUtils.sendMessage(
					qs,
					session,
					topic,
					publisher,
					bytes);
			} 
			catch (JMSException e) {
				throw e;
			}
			catch (NamingException e) {
				throw e;
			}
			finally {
				if (null != publisher) {
					try {
						publisher.close();
					}
					catch (Exception ignore) {
					}
				}

				if (null != session) {
					try {
						session.close();
					}
					catch (Exception ignore) {
					}
				}

				if (null != conn) {
					try {
						conn.close();
					}
					catch (Exception ignore) {
					}
				}
			}
		}
	}

	/**
	 * Gets the byte array from JMS bytes message object.
	 *
	 * @param message the message.
	 * @return the byte array representing the bytes message.
	 * @throws JMSException
	 * @throws NamingException
	 */
	public static byte[] getBytesFromMessage(Message message)
		throws JMSException, NamingException {
		byte[] msgBytes = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream(BUFFER_LEN);
			byte[] bytes = new byte[BUFFER_LEN];
			// The cast throws ClassCastException for any message that is not a BytesMessage, such
			// as a text message.
			BytesMessage msg = (BytesMessage) message;
			// readBytes continues from the body's current position and returns -1 at the end; a
			// 10000-byte body arrives as 4096, 4096 and 1808 bytes and comes back as one
			// 10000-byte array.
			int readLen = msg.readBytes(bytes, BUFFER_LEN);

			while (-1 != readLen) {
				baos.write(bytes, 0, readLen);
				readLen = msg.readBytes(bytes, BUFFER_LEN);
			}

			msgBytes = baos.toByteArray();
		} 
		catch (JMSException e) {
			throw e;
		}
		finally {
			if (null != baos) {
				try {
					baos.close();
				}
				catch (Exception ignore) {
				}
			}
		}

		return msgBytes;
	}
}
