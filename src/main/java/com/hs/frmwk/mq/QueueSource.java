package com.hs.frmwk.mq;

import com.hs.frmwk.dm.DocumentPublishAgent;
import com.hs.frmwk.dm.DocumentPublishAgentFactory;

import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 *
 * A Descriptor Obj for JMS Resource Provider
 */
public class QueueSource implements Serializable {
	// Define logger object
	static Logger logger = Logger.getLogger(QueueSource.class);

	/**
	 * QueueConnectionFactory is used to create QueueConnection
	 */
	private QueueConnectionFactory queueConnectionFactory = null;

	/**
	 * Created on first use by getTopicConnection() and reused after that. It is looked up or
	 * instantiated under queueConnectionFactoryName, the same name the queue factory uses.
	 */
	private TopicConnectionFactory topicConnectionFactory = null;

	/**
	 * flag that configure whether jndi lookup
	 */
	private boolean useJndi = true;

	/**
	 * JNDI factory name, setted if jndi lookup is to be used
	 */
	private String jndiInitialContextFactory = null;

	/**
	 * URL and port of jndi provider, also set if jndi lookup is to be used
	 */
	private String jndiProviderUrl = null;

	/**
	 * Name of Connection Factory used to create QueueConnection
	 * if directly new instance, it must be a fully qualified class name
	 */
	private String queueConnectionFactoryName = "JmsQueueConnectionFactory";

	/**
	 * acknowledge mode for destination
	 */
	private int ackMode = Session.CLIENT_ACKNOWLEDGE;

	/**
	 * flag to indicate if p2p or pub/sub mode
	 * true is p2p, false is pub/sub
	 */
	private boolean p2pMode = false;

	/**
	 * queue name
	 */
	private String queueName = "queue1";

	/**
	 * subscription name, also passed to the document publish agent factory
	 */
	private String subscriptionName = null;

	/**
	 * time out for receive a message
	 */
	private long receiveTimeOut = 1;

	/**
	 * define buffer size for reading a message
	 */
	private int readBytesLength = 4096;

	/**
	 * flag for indicate this source can be read
	 */
	private boolean readable = true;

	/**
	 * flag for indicate this source can be written
	 */
	private boolean writable = true;

	/**
	 * flag for indicate message should be PERSISTENT or NON_PERSISTENT
	 */
	private int deliveryMode = DeliveryMode.NON_PERSISTENT;

	/**
	 * message priority, from 0 to 9, larger number is higher priority
	 */
	private int priority = 5;

	/**
	 * URL passed to the document publish agent
	 */
	private String attachPublishUrl = "";

	/**
	 * which document publish agent factory class to use
	 */
	private String attachPublishAgentFactory = "";

	/**
	 * Created on first use from the attachPublishAgentFactory class name and reused for every
	 * later agent request.
	 */
	private DocumentPublishAgentFactory agentFactory = null;

	/**
	 * to judge which kind of document publish factory needed.
	 */
	private boolean multicast = true;

	/**
	 * to judge which document publish agent should be used in multicast mode.
	 */
	private int multicastId = 0;

	public void setUseJndi(boolean aUseJndi) {
		useJndi = aUseJndi;
	}

	public boolean getUseJndi() {
		return useJndi;
	}

	public void setJndiInitialContextFactory(String aJndiInitialContextFactory) {
		jndiInitialContextFactory = aJndiInitialContextFactory;
	}

	public String getJndiInitialContextFactory() {
		return jndiInitialContextFactory;
	}

	public void setJndiProviderUrl(String aJndiProviderUrl) {
		jndiProviderUrl = aJndiProviderUrl;
	}

	public String getJndiProviderUrl() {
		return jndiProviderUrl;
	}

	public void setQueueConnectionFactoryName(
			String aQueueConnectionFactoryName) {
		queueConnectionFactoryName = aQueueConnectionFactoryName;
	}

	public String getQueueConnectionFactoryName() {
		return queueConnectionFactoryName;
	}

	public void setAckMode(int aAckMode) {
		ackMode = aAckMode;
	}

	public int getAckMode() {
		return ackMode;
	}

	public void setP2pMode(boolean aMode) {
		p2pMode = aMode;
	}

	public boolean getP2pMode() {
		return p2pMode;
	}

	public void setQueueName(String aQueueName) {
		queueName = aQueueName;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setSubscriptionName(String aSubscriptionName) {
		subscriptionName = aSubscriptionName;
	}

	public String getSubscriptionName() {
		return subscriptionName;
	}

	public void setReceiveTimeOut(long aReceiveTimeOut) {
		receiveTimeOut = aReceiveTimeOut;
	}

	public long getReceiveTimeOut() {
		return receiveTimeOut;
	}

	public void setReadBytesLength(int aReadBytesLength) {
		readBytesLength = aReadBytesLength;
	}

	public int getReadBytesLength() {
		return readBytesLength;
	}

	public void setReadable(boolean aReadable) {
		readable = aReadable;
	}

	public boolean getReadable() {
		return readable;
	}

	public void setWritable(boolean aWritable) {
		writable = aWritable;
	}

	public boolean getWritable() {
		return writable;
	}

	public void setDeliveryMode(int aDeliveryMode) {
		deliveryMode = aDeliveryMode;
	}

	public int getDeliveryMode() {
		return deliveryMode;
	}

	public void setPriority(int aPriority) {
		priority = aPriority;
	}

	public int getPriority() {
		return priority;
	}

	public void setAttachPublishUrl(String aAttachPublishUrl) {
		attachPublishUrl = aAttachPublishUrl;
	}

	public String getAttachPublishUrl() {
		return attachPublishUrl;
	}

	public void setAttachPublishAgentFactory(String aAttachPublishAgentFactory) {
		attachPublishAgentFactory = aAttachPublishAgentFactory;
	}

	public String getAttachPublishAgentFactory() {
		return attachPublishAgentFactory;
	}

	public void setMulticast(boolean b) {
		this.multicast = b;
	}

	public boolean getMulticast() {
		return multicast;
	}

	public void setMulticastId(int i) {
		multicastId = i;
	}

	public int getMulticastId() {
		return multicastId;
	}

	/**
	 * @return TopicConnection
	 */
	public TopicConnection getTopicConnection() throws JMSException,
			NamingException {
		TopicConnection toConn = null;
		// The factory is resolved only once, so JNDI or class name settings changed after the
		// first successful call have no effect on this instance.
		if (null == topicConnectionFactory) {
			if (useJndi) {
				Context ctx = null;
				// A null or empty provider URL falls back to the default InitialContext, which
				// reads its environment from system properties or jndi.properties.
				// jndiInitialContextFactory is then ignored.
				if (null == jndiProviderUrl || "".equals(jndiProviderUrl))
					ctx = new InitialContext();
				else {
					Hashtable env = new Hashtable();
					if (logger.isDebugEnabled()) {
						logger.debug("Context.PROVIDER_URL: "
								+ jndiProviderUrl);
						logger.debug("Context.INITIAL_CONTEXT_FACTORY: "
								+ jndiInitialContextFactory);
					}
					env.put(Context.PROVIDER_URL, jndiProviderUrl);
					env.put(Context.INITIAL_CONTEXT_FACTORY,
							jndiInitialContextFactory);
					ctx = new InitialContext(env);
				}
				// The bound object must implement TopicConnectionFactory, otherwise the cast
				// throws ClassCastException.
				topicConnectionFactory = (TopicConnectionFactory) ctx
						.lookup(queueConnectionFactoryName);
			} else {
				// Without JNDI, queueConnectionFactoryName must be a fully qualified class name
				// visible to the thread context class loader and have a public no-argument
				// constructor.
				Class clazz = null;
				try {
					clazz = Thread.currentThread().getContextClassLoader()
							.loadClass(queueConnectionFactoryName);
					topicConnectionFactory = (TopicConnectionFactory) clazz
							.newInstance();
				} catch (ClassNotFoundException e) {
					// Load and instantiation failures are only logged. The factory stays null, so
					// the next call tries to resolve it again.
					logger.error("Cannot find context classloader!", e);
				} catch (InstantiationException e) {
					logger.error("Cannot instantiate topic connection factory!",
							e);
				} catch (IllegalAccessException e) {
					logger.error("Cannot instantiate queue connection factory!",
							e);
				}
			}
		}
		// Every call opens a new connection. The caller owns it and must close it.
		toConn = topicConnectionFactory.createTopicConnection();

		return toConn;
	}

	/**
	 * @return QueueConnection
	 */
	public QueueConnection getQueueConnection() throws JMSException,
			NamingException {
		QueueConnection qConn = null;
		// Resolved once and cached, with the same rules as getTopicConnection(): JNDI when useJndi
		// is set, otherwise a class name to instantiate.
		if (null == queueConnectionFactory) {
			if (useJndi) {
				Context ctx = null;
				if (null == jndiProviderUrl || "".equals(jndiProviderUrl))
					ctx = new InitialContext();
				else {
					Hashtable env = new Hashtable();
					if (logger.isDebugEnabled()) {
						logger.debug("Context.PROVIDER_URL: "
								+ jndiProviderUrl);
						logger.debug("Context.INITIAL_CONTEXT_FACTORY: "
								+ jndiInitialContextFactory);
					}
					env.put(Context.PROVIDER_URL, jndiProviderUrl);
					env.put(Context.INITIAL_CONTEXT_FACTORY,
							jndiInitialContextFactory);
					ctx = new InitialContext(env);
				}

				// The bound object must implement QueueConnectionFactory, otherwise the cast
				// throws ClassCastException.
				queueConnectionFactory = (QueueConnectionFactory) ctx
						.lookup(queueConnectionFactoryName);
			} else {
				Class clazz = null;
				try {
					clazz = Thread.currentThread().getContextClassLoader()
							.loadClass(queueConnectionFactoryName);
					queueConnectionFactory = (QueueConnectionFactory) clazz
							.newInstance();
				} catch (ClassNotFoundException e) {
					logger.error("Cannot find context classloader!", e);
				} catch (InstantiationException e) {
					logger.error(
							"Cannot instantiate queue connection factory!", e);
				} catch (IllegalAccessException e) {
					logger.error(
							"Cannot instantiate queue connection factory!", e);
				}
			}
		}

		// Every call opens a new connection. The caller owns it and must close it.
		qConn = queueConnectionFactory.createQueueConnection();

		return qConn;
	}

	/**
	 * Returns null instead of throwing when the factory class cannot be loaded or instantiated, or
	 * when getAgent fails. Only the factory class name is logged, not the exception.
	 */
	public DocumentPublishAgent getDocumentPublishAgent() {
		DocumentPublishAgent agent = null;

		try {
			if (null == agentFactory) {
				ClassLoader cl = Thread.currentThread()
						.getContextClassLoader();
				Class clazz = cl.loadClass(attachPublishAgentFactory);
				agentFactory = (DocumentPublishAgentFactory) clazz
						.newInstance();
			}
			// A new agent is requested on every call. subscriptionName is passed even when it is
			// still null.
			agent = agentFactory.getAgent(attachPublishUrl, subscriptionName);
		} catch (Exception e) {
			logger.error("Cannot get document publish agent: "
					+ attachPublishAgentFactory);
		}

		return agent;
	}
}
