/*
 * Pulls outbound multicast messages from a JMS queue supplied by the server and processes each one
 * on a dedicated MainThread. service() must run before initialize(), because initialize() reads
 * the queue source from the looked-up server. start() launches the thread, and stop() closes the
 * JMS objects and clears the run flag. MainThread first drains pending messages with synchronous
 * receives, then registers itself as the asynchronous listener. Two static tables keep a failure
 * count and a last-failure time per target id. A message for a target that has failed often is put
 * back on the queue instead of being processed, and a success clears that target's entries.
 */
package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.mq.jdbcjms.JdbcTextMessage;
import com.hs.frmwk.server.Server;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.server.sockets.SocketManager;
import com.hs.frmwk.server.thread.ThreadPool;
import com.hs.frmwk.server.thread.ThreadPoolProvider;
import com.hs.frmwk.util.StringUtils;

import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class DefaultMulticaster
	extends AbstractLogEnabled
	implements Multicaster, Configurable, Startable, Initializable, Serviceable {
	static Logger logger = Logger.getLogger(DefaultMulticaster.class);
	/**
	 * Static, so the failure history is shared by every instance and survives reconnects; entries
	 * are keyed by Integer target id and always put and removed in pairs with
	 * failTimeMapByTargetId.
	 */
	private static Hashtable failCountMapByTargetId = new Hashtable();
	private static Hashtable failTimeMapByTargetId = new Hashtable();
	/**
	 * Back-off windows in milliseconds used by isIgnorable.
	 */
	private static final long ONE_MINUTE = 1000L * 60L;
	private static final long TWO_MINUTES = 1000L * 60L * 2L;
	private static final long FOUR_MINUTES = 1000L * 60L * 4L;
	private static final long EIGHT_MINUTES = 1000L * 60L * 8L;
	private QueueSource multicastOutQueueSource = null;
	private String multicastDirPath = null;
	private MainThread mainThread = null;
	private SocketManager socketManager = null;
	private ThreadPool threadPool = null;
	private Server server = null;
	private String threadPoolName = "multicast";
	private ThreadPoolProvider threadPoolProvider = null;
	private long retryWaitingTime = ONE_MINUTE;
	private boolean disabled = false;
	private boolean keepAttachments = false;
	private boolean keepMessage = false;

	/**
	 * If the "extern" attribute, after property substitution, is non-empty, the repository's
	 * configuration for that id and this element name replaces the given one; a null result falls
	 * back to the given configuration.
	 */
	public void configure(Configuration defConfiguration) throws ConfigurationException {
		Configuration configuration = null;
		String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));
		if (!"".equals(systemId)) {
			configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
		}
		if (null == configuration) {
			configuration = defConfiguration;
		}
		threadPoolName = configuration.getChild("threadpool").getValue("multicast");
		// A flag is set only when the substituted value is exactly "true"; a missing child yields
		// "" and so false.
		disabled = "true".equals(StringUtils.replaceByProperties(configuration.getChild("disabled").getValue("")));
		keepAttachments = "true".equals(StringUtils.replaceByProperties(configuration.getChild("keepAttachments").getValue("")));
		keepMessage = "true".equals(StringUtils.replaceByProperties(configuration.getChild("keepMessage").getValue("")));
	}

	public void initialize() throws Exception {
		multicastOutQueueSource = server.getMulticastOutQueueSource();
		multicastDirPath = server.getMulticastDirPath();
		InitialContext ctx = null;
		try {
			ctx = new InitialContext();
			// A binding failure is only logged, so initialization still succeeds without the
			// naming entry.
			ctx.rebind(getClass().getName(), this);
			logger.info("Has bound " + getClass().getName() + " to InitialContext");
		}
		catch (Exception e) {
			logger.warn("Cannot rebind " + getClass().getName() + " to InitialContext: " + e.getMessage());
		}
	}

	public void start() throws Exception {
		// When disabled no thread is created, which is why stop() must return early too:
		// mainThread stays null.
		if (disabled) {
			return;
		}
		// An unknown pool name falls back to the provider's default pool.
		threadPool = threadPoolProvider.getPool(threadPoolName);
		if (null == threadPool) {
			threadPool = threadPoolProvider.getDefaultPool();
		}
		mainThread = new MainThread(this);
		mainThread.start();
		logger.info("Multicaster has started.");
	}

	public void stop() throws Exception {
		if (disabled) {
			return;
		}
		// The connection is closed before the flag is cleared; clearing it also wakes any retry
		// wait in the thread.
		mainThread.closeQueueConnection();
		mainThread.setCanContinue(false);
		logger.info("Multicaster has stopped.");
	}

	public void service(ServiceManager manager) throws ServiceException {
		socketManager = (SocketManager) manager.lookup("SOCKETS");
		threadPoolProvider = (ThreadPoolProvider) manager.lookup("THREAD-POOL-PROVIDER");
		server = (Server) manager.lookup("SERVER");
	}

	/**
	 * Owns all JMS objects for the multicaster and serves as message listener, connection
	 * exception listener and the job's success and failure callback.
	 */
	static class MainThread
		extends Thread
		implements MessageListener, ExceptionListener, MulticastSuccessListener, MulticastExceptionListener {
		private volatile boolean canContinue;
		private QueueConnection qconn;
		private QueueSession qsession;
		private Queue queue;
		private QueueReceiver receiver;
		private QueueSender sender;
		/**
		 * The id and timestamp of the last handled message, used by onMessage to skip an immediate
		 * redelivery of the same message.
		 */
		private String previousJmsMessageId;
		private long previousJmsTimestamp;
		private final DefaultMulticaster multicaster;

		public MainThread(DefaultMulticaster multicaster) {
			this.multicaster = multicaster;
			canContinue = true;
			qconn = null;
			qsession = null;
			queue = null;
			receiver = null;
			sender = null;
			previousJmsMessageId = null;
			previousJmsTimestamp = 0;
		}

		/**
		 * Synchronized so that notifyAll can wake a wait(retryWaitingTime) in run() or
		 * onException(); detaching the listener stops further asynchronous delivery.
		 */
		public synchronized void setCanContinue(boolean canContinue) {
			this.canContinue = canContinue;
			notifyAll();
			if (null != receiver) {
				try {
					receiver.setMessageListener(null);
				}
				catch (JMSException e) {
				}
			}
		}

		public void run() {
			Message message = null;
			// Retries the connection every retryWaitingTime until a receiver exists or a stop is
			// requested.
			while (canContinue && null == receiver) {
				this.establishQueueReceiverAndSender();
				if (null == receiver) {
					synchronized (this) {
						try {
							logger.info("Will retry to connect to message queue server in " + (multicaster.retryWaitingTime / 1000) + " seconds.");
							// The flag is checked inside the monitor, so a stop that arrived
							// before this point does not leave the thread waiting the full
							// interval.
							if (canContinue) {
								this.wait(multicaster.retryWaitingTime);
							}
						}
						catch (Exception ae) {
						}
					}
				}
			}
			// Reached without a receiver only when stopped before connecting.
			if (null == receiver) {
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Message queue receiver has been established!");
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Initially, trying to handle existing messages...");
			}
			long receiveTimeOut = multicaster.multicastOutQueueSource.getReceiveTimeOut();
			String prevJmsMessageId = null;
			// Drain pending messages until the queue is empty or the same message comes back
			do {
				message = null;
				try {
					// A null result means nothing arrived within the queue source's timeout, which
					// ends the drain; if receive throws, message stays null and the drain also
					// ends.
					message = receiver.receive(receiveTimeOut);
					if (null == message) {
						break;
					}
					String jmsMessageId = message.getJMSMessageID();
					if (jmsMessageId.equals(prevJmsMessageId)) {
						break;
					}
					onMessage(message);
					prevJmsMessageId = jmsMessageId;
				}
				catch (Exception se) {
					logger.warn("Cannot receive message!", se);
				}
			} while (null != message);
			if (logger.isDebugEnabled()) {
				logger.debug("Now, will set message listener and exception listener...");
			}
			try {
				// From here on, delivery is asynchronous and run() returns, so later messages are
				// handled on the JMS provider's delivery thread.
				receiver.setMessageListener(this);
				qconn.setExceptionListener(this);
			}
			catch (JMSException e) {
				logger.error("Cannot set message listener and exception listener!", e);
			}
		}

		public void onMessage(Message message) {
			try {
				String jmsMessageId = message.getJMSMessageID();
				long jmsTimestamp = message.getJMSTimestamp();
				// A message is skipped only when both its id and its timestamp match the previous
				// one.
				if (!jmsMessageId.equals(previousJmsMessageId) || jmsTimestamp != previousJmsTimestamp) {
					previousJmsMessageId = jmsMessageId;
					previousJmsTimestamp = jmsTimestamp;
					int targetId = message.getIntProperty("targetId");
					// A target still in its back-off window is not attempted; its message goes
					// back on the queue unprocessed.
					if (isIgnorable(targetId)) {
						republishMessage(message);
					}
					else {
						// The job runs synchronously on the current thread, and this thread object
						// is passed as both its success and its exception listener.
						MulticastingJob job = new MulticastingJob(this, this, message, multicaster.keepAttachments, multicaster.keepMessage);
						job.run();
					}
				}
			}
			catch (JMSException me) {
				logger.error("Cannot get the JMS message ID: " + me.getMessage());
			}
		}

		/**
		 * Closes receiver, session and connection, ignoring close errors; each field is nulled
		 * only if its close succeeds. After waiting retryWaitingTime it reconnects by calling
		 * run() directly on the calling thread.
		 */
		public void onException(JMSException jmse) {
			logger.error("JMS Connection throws an exception: " + jmse.getMessage());
			if (null != receiver) {
				try {
					receiver.close();
					receiver = null;
				}
				catch (Exception ae) {
				}
			}
			if (null != qsession) {
				try {
					qsession.close();
					qsession = null;
				}
				catch (Exception ae) {
				}
			}
			if (null != qconn) {
				try {
					qconn.close();
					qconn = null;
				}
				catch (Exception ae) {
				}
			}
			synchronized (this) {
				if (logger.isDebugEnabled()) {
					logger.debug("will wait " + (multicaster.retryWaitingTime / 1000) + " seconds, and try again...");
				}
				try {
					this.wait(multicaster.retryWaitingTime);
				}
				catch (Exception ae) {
				}
			}
			logger.info("Attempting to connect Message Queue server again...");
			this.run();
		}

		public void onSucceeded(Message msg) {
			try {
				int targetId = msg.getIntProperty("targetId");
				// Only ids above zero clear the failure history before the message is
				// acknowledged.
				if (targetId > 0) {
					Integer targetKey = new Integer(targetId);
					if (null != failCountMapByTargetId) {
						failCountMapByTargetId.remove(targetKey);
					}
					if (null != failTimeMapByTargetId) {
						failTimeMapByTargetId.remove(targetKey);
					}
				}
				msg.acknowledge();
			}
			catch (JMSException me) {
				logger.error("Cannot acknowledge JMS message!", me);
			}
		}

		public void onMulticastException(JMSException me, Message msg) {
			if (logger.isEnabledFor(Priority.WARN)) {
				logger.warn("Multicast Exception: " + me.getMessage());
			}
			try {
				int targetId = msg.getIntProperty("targetId");
				// The first failure stores count 1 and the current time; each later failure
				// increments the count and refreshes the time, so the back-off window restarts
				// from the latest failure.
				if (targetId >= 0) {
					Integer targetKey = new Integer(targetId);
					IntHolder countHolder = (IntHolder) failCountMapByTargetId.get(targetKey);
					LongHolder timeHolder = (LongHolder) failTimeMapByTargetId.get(targetKey);
					if (null == countHolder) {
						countHolder = new IntHolder(1);
						failCountMapByTargetId.put(targetKey, countHolder);
						timeHolder = new LongHolder(System.currentTimeMillis());
						failTimeMapByTargetId.put(targetKey, timeHolder);
					}
					else {
						countHolder.inc();
						timeHolder.setValue(System.currentTimeMillis());
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("DefaultMulticaster will republish message.");
				}
				// The message is republished whatever its target id, including negative ids, which
				// are not counted.
				republishMessage(msg);
				if (logger.isDebugEnabled()) {
					logger.debug("DefaultMulticaster republished message: " + msg);
				}
			}
			catch (JMSException ae) {
				if (logger.isEnabledFor(Priority.ERROR)) {
					logger.error("Cannot republish message: " + ae.getMessage());
				}
			}
		}

		/**
		 * Closes children before parents; the listeners are detached first so that closing the
		 * connection does not trigger onException and a reconnect.
		 */
		public void closeQueueConnection() {
			if (null != sender) {
				try {
					sender.close();
					sender = null;
				}
				catch (Exception ae) {
				}
			}
			if (null != receiver) {
				try {
					receiver.setMessageListener(null);
				}
				catch (Exception ae) {
				}
				try {
					receiver.close();
					receiver = null;
				}
				catch (Exception ae) {
				}
			}
			if (null != qsession) {
				try {
					qsession.close();
					qsession = null;
				}
				catch (Exception ae) {
				}
			}
			if (null != qconn) {
				try {
					qconn.setExceptionListener(null);
				}
				catch (Exception ae) {
				}
				try {
					qconn.close();
					qconn = null;
				}
				catch (Exception ae) {
				}
			}
		}

		private void establishQueueReceiverAndSender() {
			if (logger.isDebugEnabled()) {
				logger.debug("Establishing message queue receiver for multicaster");
			}
			try {
				qconn = multicaster.multicastOutQueueSource.getQueueConnection();
				qconn.start();
				// Non-transacted session using the queue source's acknowledge mode; receiver and
				// sender share one queue, so republished messages return to the same input.
				qsession = qconn.createQueueSession(false, multicaster.multicastOutQueueSource.getAckMode());
				queue = qsession.createQueue(multicaster.multicastOutQueueSource.getQueueName());
				receiver = qsession.createReceiver(queue);
				sender = qsession.createSender(queue);
			}
			catch (Exception e) {
				// Everything built so far is closed, leaving receiver null, which run() treats as
				// a failed attempt.
				logger.error("Cannot establish message queue receiver!");
				logger.error("Ensure the queue connection: " + qconn);
				if (null != sender) {
					try {
						sender.close();
						sender = null;
					}
					catch (Exception ae) {
					}
				}
				if (null != receiver) {
					try {
						receiver.close();
						receiver = null;
					}
					catch (Exception ae) {
					}
				}
				if (null != qsession) {
					try {
						qsession.close();
						qsession = null;
					}
					catch (Exception ae) {
					}
				}
				if (null != qconn) {
					try {
						qconn.close();
						qconn = null;
					}
					catch (Exception ae) {
					}
				}
			}
		}

		private void republishMessage(Message msg) throws JMSException {
			// A JdbcTextMessage republishes itself; any other message is sent again on the same
			// queue and only then acknowledged, so the original is removed once its copy is
			// queued.
			if (msg instanceof JdbcTextMessage) {
				JdbcTextMessage txtMsg = (JdbcTextMessage) msg;
				txtMsg.republish();
			}
			else {
				sender.send(msg);
				msg.acknowledge();
			}
		}

		// A target that failed repeatedly is skipped for a back-off period growing with its failure count
		private boolean isIgnorable(int targetId) {
			// Example: a count of 7 falls into the "count > 6" branch, so the target is skipped
			// for two minutes after its last failure; a count of 9 gives eight minutes, and a
			// count of 5 or less is never skipped.
			boolean ignorable = false;
			if (null != failCountMapByTargetId) {
				Integer targetKey = new Integer(targetId);
				IntHolder countHolder = (IntHolder) failCountMapByTargetId.get(targetKey);
				LongHolder timeHolder = (LongHolder) failTimeMapByTargetId.get(targetKey);
				if (null == countHolder || null == timeHolder) {
					return false;
				}
				int count = countHolder.getValue();
				long lastTime = timeHolder.getValue();
				long now = System.currentTimeMillis();
				long lap = now - lastTime;
				if (count > 8) {
					ignorable = (lap < EIGHT_MINUTES);
				}
				else if (count > 7) {
					ignorable = (lap < FOUR_MINUTES);
				}
				else if (count > 6) {
					ignorable = (lap < TWO_MINUTES);
				}
				else if (count > 5) {
					ignorable = (lap < ONE_MINUTE);
				}
			}
			return ignorable;
		}
	}
}
