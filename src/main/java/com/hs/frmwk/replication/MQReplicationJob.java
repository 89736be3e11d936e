/*
 * Copies messages from a source JMS destination to a target one, once per doIt() call.
 * MQMainThread calls doIt() repeatedly. Each call opens both sides, as queues or as topics
 * depending on each QueueSource's p2p mode. It then runs an optional Beanshell pre-condition,
 * drains available messages as bytes into the target, runs an optional post script and closes
 * everything again. The JMS handles and connected flags live only within one call. curJmsMessageId
 * persists between calls so a message just copied is not copied twice.
 */
package com.hs.frmwk.replication;

import bsh.Interpreter;

import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.util.JmsUtils;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

/**
 * The connection fields are filled by the connect methods and emptied by the close methods, so
 * they are not meant to be shared across threads.
 */
class MQReplicationJob {
	
	/** Log4J logger */
    static Logger logger = Logger.getLogger(MQReplicationJob.class);
        
    /** Checking interval. */
    private long interval = 60000;
		
	/** Source queue. */
	private QueueSource fromQueueSource = null;
	
	/** Target queue. */
	private QueueSource toQueueSource = null;
	
	/** Beanshell interpreter. */
	private Interpreter interpreter = null;

	/** Pre condition beanshell script. */
	private String preConditionSource = null;
	
	/** Post condition beanshell script. */
	private String postConditionSource = null;
	
	/** JMS resources for source queue. */
	private QueueConnection fromQueueConnection = null;
	private QueueSession fromQueueSession = null;
	private QueueReceiver fromQueueReceiver = null;
	private TopicConnection fromTopicConnection = null;
	private TopicSession fromTopicSession = null;
	private TopicSubscriber fromTopicSubscriber = null;
	
	/** JMS resources for target queue. */
	private QueueConnection toQueueConnection = null;
	private QueueSession toQueueSession = null;
	private QueueSender toQueueSender = null;	
	private TopicConnection toTopicConnection = null;
	private TopicSession toTopicSession = null;
	private TopicPublisher toTopicPublisher = null;
	/**
	 * The topic is kept as a field because the topic form of JmsUtils.sendMessage needs it as well
	 * as the publisher.
	 */
	private Topic toTopic = null;
	
	/** Flag indicates stating of the "from" connection. */
	private boolean fromConnected = false;
	
	/** Flag indicates stating of the "to" connection. */
	private boolean toConnected = false;

	/** Current JMS message ID. */
	private String curJmsMessageId = null;

	/** Constructor. */
	public MQReplicationJob() {
	}
	
	/**
	 * @param interval The interval to set.
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	/**
	 * @return Returns the interval.
	 */
	public long getInterval() {
		return interval;
	}
	
	/**
	 * @param interpreter The interpreter to set.
	 */
	public void setInterpreter(Interpreter interpreter) {
		this.interpreter = interpreter;
	}
	
	/**
	 * @param preConditionSource The preConditionSource to set.
	 */
	public void setPreConditionSource(String preConditionSource) {
		this.preConditionSource = preConditionSource;
	}
	
	/**
	 * @return Returns the preConditionSource.
	 */
	public String getPreConditionSource() {
		return preConditionSource;
	}
	
	/**
	 * @param postConditionSource The postConditionSource to set.
	 */
	public void setPostConditionSource(String postConditionSource) {
		this.postConditionSource = postConditionSource;
	}
	
	/**
	 * @return Returns the postConditionSource.
	 */
	public String getPostConditionSource() {
		return postConditionSource;
	}

	 /**
	 * @param fromQueueSource The fromQueueSource to set.
	 */
	public void setFromQueueSource(QueueSource fromQueueSource) {
		this.fromQueueSource = fromQueueSource;
	}
	
	/**
	 * @return Returns the fromQueueSource.
	 */
	public QueueSource getFromQueueSource() {
		return fromQueueSource;
	}
	
	/**
	 * @param toQueueSource The toQueueSource to set.
	 */
	public void setToQueueSource(QueueSource toQueueSource) {
		this.toQueueSource = toQueueSource;
	}
	
	/**
	 * @return Returns the toQueueSource.
	 */
	public QueueSource getToQueueSource() {
		return toQueueSource;
	}
	
	/**
	 * Do my job.
	 */
	public void doIt() {
		// Connection failures are swallowed here. The matching flag then stays false, so no
		// copying happens, but the closing steps at the end still release anything opened before
		// the failure.
		try {
			connectFromQueue();
		} catch (Exception e) {
		    // swallow this.
		}
		try {
			connectToQueue();
		} catch (Exception e) {
		    // swallow this.
		}
		// Copying needs both sides; if either is down, the call goes straight to closing.
		if (fromConnected && toConnected) {
			boolean preConditionValid = true;
		    // The script's result counts only when it is a Boolean. A non-Boolean result or a
		    // script exception leaves preConditionValid true, so copying goes ahead.
		    if ((null != interpreter)
				 && (null != preConditionSource)) {
				try {
					Object retObj = interpreter.source(preConditionSource);
					if (retObj instanceof Boolean) {
						Boolean retValue = (Boolean)retObj;
						preConditionValid = retValue.booleanValue();
					}
				} catch (Exception e) {
					logger.warn(
							"Cannot validate precondition: " + preConditionSource, 
							e);
				}
			}
			// A false pre-condition closes both sides and returns without reading any message.
			if (!preConditionValid) {
				logger.warn("Cannot validate pre-condition!");
				closeFromQueue();
				closeToQueue();
				return;
			}
			Message message = null;
			byte[] msgBytes = null;
			// Each pass moves one message, and the loop ends on no message, a repeated ID, a
			// receive error or a send error.
			do {
				try {
					if (fromQueueSource.getP2pMode()) {
						message = JmsUtils.receiveMessage(
								fromQueueSource, fromQueueReceiver);
					} else {
						message = JmsUtils.receiveMessage(
								fromQueueSource, fromTopicSubscriber);
					}
					if (null == message) {
						break;
					}
					String messageId = message.getJMSMessageID();
					// When the received message has the same ID as the last one copied, the loop
					// stops instead of sending it again.
					if (messageId.equals(curJmsMessageId)) {
						break;
					}
					// Stored in a field, so the check also applies to the first message of the
					// next doIt() call.
					curJmsMessageId = messageId;
					msgBytes = JmsUtils.getBytesFromMessage(message);
				} catch (Exception e) {
					logger.warn(
							"Cannot retrieve message from the source!", e);
					break;
				}
				if (null != msgBytes) {
					try {
						if (toQueueSource.getP2pMode()) {
							JmsUtils.sendMessage(
									toQueueSource, toQueueSession, toQueueSender, msgBytes);
						} else {
							JmsUtils.sendMessage(
									toQueueSource, toTopicSession, toTopic, toTopicPublisher, msgBytes);
						}
						// Acknowledging only after a successful send means that, in
						// CLIENT_ACKNOWLEDGE mode, a message that failed to reach the target stays
						// unacknowledged at the source. Other ack modes leave acknowledgement to
						// the session.
						if (Session.CLIENT_ACKNOWLEDGE == fromQueueSource.getAckMode()) {
							message.acknowledge();
						}
					} catch (Exception e) {
						// curJmsMessageId is cleared so the redelivered copy passes the
						// repeated-ID check next time.
						logger.warn(
								"Cannot replicate message to the target!", e);
						// not acknowledged: the message comes again next time
						curJmsMessageId = null;
						break;
					}
				}
			} while (null != msgBytes);
			// The post script runs however the loop ended. Its failures are only logged.
			if ((null != interpreter) 
				 && (null != postConditionSource)) {
				try {
					Object retObj = interpreter.source(postConditionSource);
					if (retObj instanceof Boolean) {
						Boolean retValue = (Boolean)retObj;
					}
				} catch (Exception e) {
					logger.warn(
							"Cannot validate post condition: " + postConditionSource, 
							e);
				}
			}
		}
		// Both sides are always closed, so every call opens fresh connections.
		closeFromQueue();
		closeToQueue();
	}
	
	/**
	 * 建立到源地址的连接
	 *
	 */
	private void connectFromQueue() throws Exception {
		// Point-to-point mode reads with a queue receiver; otherwise a durable subscriber under
		// getSubscriptionName() is used. Under JMS rules, a durable subscription keeps topic
		// messages published between runs. start() enables delivery on the connection. The session
		// is non-transacted and uses the source's ack mode.
		if (fromQueueSource.getP2pMode()) {
			fromQueueConnection = fromQueueSource.getQueueConnection();
			fromQueueConnection.start();
			fromQueueSession 
		      = fromQueueConnection.createQueueSession(false, fromQueueSource.getAckMode());
			Queue queue = fromQueueSession.createQueue(fromQueueSource.getQueueName());
			fromQueueReceiver = fromQueueSession.createReceiver(queue);
			// Set only after every step has succeeded, so a partial setup leaves the flag false.
			fromConnected = true;
		} else {
			fromTopicConnection = fromQueueSource.getTopicConnection();
			fromTopicConnection.start();
			fromTopicSession 
		      = fromTopicConnection.createTopicSession(false, fromQueueSource.getAckMode());
			Topic topic = fromTopicSession.createTopic(fromQueueSource.getQueueName());
			fromTopicSubscriber 
			  = fromTopicSession.createDurableSubscriber(topic, fromQueueSource.getSubscriptionName());
			fromConnected = true;
		}
	}
	
	/**
	 * 建立到目标地址的连接
	 *
	 */
	private void connectToQueue() throws Exception {
		// Mirrors connectFromQueue, creating a sender for a queue or a publisher for a topic.
		if (toQueueSource.getP2pMode()) {
			toQueueConnection = toQueueSource.getQueueConnection();
			toQueueConnection.start();
			toQueueSession 
		      = toQueueConnection.createQueueSession(false, toQueueSource.getAckMode());
			Queue queue = toQueueSession.createQueue(toQueueSource.getQueueName());
			toQueueSender = toQueueSession.createSender(queue);
			toConnected = true;
		} else {
			toTopicConnection = toQueueSource.getTopicConnection();
			toTopicConnection.start();
			toTopicSession 
		      = toTopicConnection.createTopicSession(false, toQueueSource.getAckMode());
			toTopic = toTopicSession.createTopic(toQueueSource.getQueueName());
			toTopicPublisher = toTopicSession.createPublisher(toTopic);
			toConnected = true;
		}
	}
	
	/**
	 * 关闭到源地址的连接
	 *
	 */
	private void closeFromQueue() {
		// The branch follows the current p2p mode, matching what the connect step opened. The
		// consumer, session and connection close in that order. Each close error is ignored so the
		// later ones still run. The fields are nulled so a repeat close or the next connect starts
		// clean.
		if (fromQueueSource.getP2pMode()) {
			if (null != fromQueueReceiver) {
				try {
					fromQueueReceiver.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			if (null != fromQueueSession) {
				try {
					fromQueueSession.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			if (null != fromQueueConnection) {
				try {
					fromQueueConnection.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			fromQueueReceiver = null;
			fromQueueSession = null;
			fromQueueConnection = null;
			
			fromConnected = false;			
		} else {
			if (null != fromTopicSubscriber) {
				try {
					fromTopicSubscriber.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			if (null != fromTopicSession) {
				try {
					fromTopicSession.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			if (null != fromTopicConnection) {
				try {
					fromTopicConnection.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			fromTopicSubscriber = null;
			fromTopicSession = null;
			fromTopicConnection = null;
			
			fromConnected = false;			
		}
	}
	
	/**
	 * 关闭到目标地址的连接
	 *
	 */
	private void closeToQueue() {
		if (toQueueSource.getP2pMode()) {
			if (null != toQueueSender) {
				try {
					toQueueSender.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			if (null != toQueueSession) {
				try {
					toQueueSession.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			if (null != toQueueConnection) {
				try {
					toQueueConnection.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			toQueueSender = null;
			toQueueSession = null;
			toQueueConnection = null;
			
			toConnected = false;			
		} else {
			// Closing the topic session invalidates the topic handle, so it is dropped first.
			toTopic = null;
			if (null != toTopicPublisher) {
				try {
					toTopicPublisher.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			if (null != toTopicSession) {
				try {
					toTopicSession.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			if (null != toTopicConnection) {
				try {
					toTopicConnection.close();
				} catch (Exception ce) {
				    // swallow this.
				}
			}
			toTopicPublisher = null;
			toTopicSession = null;
			toTopicConnection = null;
			
			toConnected = false;
		}
	}
}
