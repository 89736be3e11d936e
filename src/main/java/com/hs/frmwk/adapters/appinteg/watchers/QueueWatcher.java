package com.hs.frmwk.adapters.appinteg.watchers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;
import com.hs.frmwk.adapters.appinteg.Watcher;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Watches a JMS queue on its own thread. Each message is serialized to a file in the work dir and
 * passed to the consumers, then the file is deleted or moved depending on the combined result.
 */
public class QueueWatcher implements Watcher {
	/** Logger */
	static Logger logger = Logger.getLogger(QueueWatcher.class);

	/** Default name */
	private String name = QueueWatcher.class.getSimpleName();
	/** The list of consumers */
	private List consumers = null;

	/** The main job */
	private MainJob mainJob = null;
	/** The watch interval */
	private long watchInterval = 60 * 1000L;
	/** The process interval */
	private long processInterval = 100L;
	/** The queue source name in JNDI */
	private String queueSourceName = null;
	/** The queue source configuration */
	private QueueSource queueSource = null;
	/** The work dir name */
	private String workDir = null;
	/** The work dir file handle */
	private File workDirFile = null;
	/** The flag for deleting after successful operation */
	private boolean deleteAfterSuccess = true;
	/** The success dir name */
	private String successDir = "successes";
	/** The success dir file handle */
	private File successDirFile = null;
	/** The flag for deleting after operation failure */
	private boolean deleteAfterFailure = false;
	/** The failure dir name */
	private String failureDir = "failures";
	/** The failure dir file handle */
	private File failureDirFile = null;

	/**
	 * Constructor - uses defaults
	 */
	public QueueWatcher() {
		super();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setWatchInterval(long millis) {
		// 0 leaves the interval as it is
		if (0 != millis) {
			this.watchInterval = millis;
		}
	}

	public long getWatchInterval() {
		return this.watchInterval;
	}

	/**
	 * A value of 0 or less means no pause between messages in one drain.
	 */
	public void setProcessInterval(long millis) {
		this.processInterval = millis;
	}

	public long getProcessInterval() {
		return this.processInterval;
	}

	public void setConsumers(List consumers) {
		this.consumers = consumers;
	}

	public List getConsumers() {
		return this.consumers;
	}

	public void setQueueSource(QueueSource queueSource) {
		this.queueSource = queueSource;
	}

	public QueueSource getQueueSource() {
		return this.queueSource;
	}

	public void setQueueSourceName(String queueSourceName) {
		this.queueSourceName = queueSourceName;

		// If the lookup fails, the previous queue source stays in place and only a warning is
		// logged.
		try {
			InitialContext ctx = new InitialContext();
			this.queueSource = (QueueSource) ctx.lookup(queueSourceName);
		} catch (Exception ex) {
			logger.warn("Cannot get queue source from initial context!", ex);
		}
	}

	public String getQueueSourceName() {
		return this.queueSourceName;
	}

	public void setWorkDir(String workDir) {
		this.workDir = StringUtils.replaceByProperties(workDir);
		this.workDirFile = new File(this.workDir);
	}

	public String getWorkDir() {
		return this.workDir;
	}

	public void setDeleteAfterSuccess(boolean deleteAfterSuccess) {
		this.deleteAfterSuccess = deleteAfterSuccess;
	}

	public boolean getDeleteAfterSuccess() {
		return this.deleteAfterSuccess;
	}

	public void setSuccessDir(String successDir) {
		this.successDir = StringUtils.replaceByProperties(successDir);
		this.successDirFile = new File(this.successDir);
	}

	public String getSuccessDir() {
		return this.successDir;
	}

	public void setDeleteAfterFailure(boolean deleteAfterFailure) {
		this.deleteAfterFailure = deleteAfterFailure;
	}

	public boolean getDeleteAfterFailure() {
		return this.deleteAfterFailure;
	}

	public void setFailureDir(String failureDir) {
		this.failureDir = StringUtils.replaceByProperties(failureDir);
		this.failureDirFile = new File(this.failureDir);
	}

	public String getFailureDir() {
		return this.failureDir;
	}

	/**
	 * Starts the Watcher execution.
	 *
	 * @exception AppIntegrationException
	 *                Error in integration framework
	 */
	public void start() throws AppIntegrationException {
		// Without a work dir, serialized messages go to java.io.tmpdir.
		if (null == this.workDirFile) {
			this.workDirFile = new File(System.getProperty("java.io.tmpdir"));
		}
		if (!this.workDirFile.exists() || (!this.workDirFile.isDirectory())) {
			this.workDirFile.mkdirs();
		}
		// Fall back to the default dir names if not set
		if (null == this.successDirFile) {
			// The default names are relative, so they resolve against the process working
			// directory.
			this.successDirFile = new File(this.successDir);
		}
		if (null == this.failureDirFile) {
			this.failureDirFile = new File(this.failureDir);
		}
		// The success dir is only needed when files are kept. A failing mkdirs is not reported
		// here.
		if (!this.deleteAfterSuccess
				&& (!this.successDirFile.exists() || (!this.successDirFile
						.isDirectory()))) {
			this.successDirFile.mkdirs();
		}
		if (!this.deleteAfterFailure
				&& (!this.failureDirFile.exists() || (!this.failureDirFile
						.isDirectory()))) {
			this.failureDirFile.mkdirs();
		}

		// Name of this thread
		String threadName = null;

		// Derive thread name from queue source name if not set
		if ((QueueWatcher.class.getSimpleName().equals(this.name))) {
			// Without a custom name, the thread is named from the hash of the queue source name,
			// for example "QueueWatcher-123". The hash may be negative, and a null name hashes as
			// "null".
			threadName = new StringBuffer()
					.append(QueueWatcher.class.getSimpleName())
					.append(new StringBuffer()
							.append(this.queueSourceName).toString().hashCode())
					.toString();
		} else {
			threadName = this.name;
		}

		// Create the master thread
		this.mainJob = new MainJob(this);
		ManagedThread mainJobThread = new ManagedThread(this.mainJob,
				threadName);

		// Launch the master thread
		mainJobThread.start();
	}

	/**
	 * Stops the Watcher execution.
	 *
	 * @exception AppIntegrationException
	 *                Error in integration framework
	 */
	public void stop() throws AppIntegrationException {
		// start must have run first, since mainJob is created there.
		this.mainJob.stop();
	}

	/**
	 * The main processing (master) thread. Waits for messages from the queue
	 * and sends them to consumers.
	 */
	class MainJob implements Runnable {
		/** Stop flag */
		private boolean stopRequested = false;
		/** Connection */
		private QueueConnection connection = null;
		/** Connection session */
		private QueueSession session = null;
		/** Receiver */
		private QueueReceiver receiver = null;
		/** The consume context */
		private ConsumeContext consumeContext = null;

		/**
		 * Constructor
		 */
		public MainJob(Watcher watcher) {
			// Values are copied into the context when start runs, so later setter calls do not
			// reach consumers. When the temp dir fallback is used, the workDir entry stays null.
			this.consumeContext = new DefaultConsumeContext();

			this.consumeContext.set("watcher", watcher);
			this.consumeContext.set("workDir", QueueWatcher.this.workDir);
			this.consumeContext.set("successDir", QueueWatcher.this.successDir);
			this.consumeContext.set("failureDir", QueueWatcher.this.failureDir);
		}

		/**
		 * Stops main job (from another thread)
		 */
		public void stop() {
			this.stopRequested = true;
		}

		/**
		 * The main thread's run method
		 */
		public void run() {
			this.connectQueue();

			// The queue source must be set before start, via setQueueSource or setQueueSourceName,
			// otherwise this thread fails here.
			long receiveTimeOut = queueSource.getReceiveTimeOut();
			// A null receiver means connectQueue failed. The job then logs, closes whatever was
			// opened and ends.
			if (null != this.receiver) {
				while (!this.stopRequested) {
					Message message = null;
					try {
						// A receive timeout of 0 never expires under JMS, so this then blocks
						// until a message arrives. Null means the timeout passed.
						message = this.receiver.receive(receiveTimeOut);
					} catch (Exception ex) {
						logger.warn("Cannot receive message!", ex);
					}
					// Messages are drained one after another without the watch interval, pausing
					// processInterval between them, until a receive times out or fails.
					while (null != message) {
						// Put it to a file and process
						File workingFile = this
								.serializeMessageToWorkDir(message);
						if (null == workingFile) {
							// Not acknowledged: received again after the watch interval
							break;
						}
						synchronized (workingFile) {
							int status = this.sendFileToConsumers(workingFile);
							// Status is the OR of every consumer's result onto CONSUME_SUCCEEDED,
							// so it still equals CONSUME_SUCCEEDED only when no consumer added any
							// other bit.
							if (Consumer.CONSUME_SUCCEEDED == status) {
								if (QueueWatcher.this.deleteAfterSuccess) {
									if (!workingFile.delete()) {
										logger.warn("Cannot delete file: "
												+ workingFile);
									}
								} else {
									this.moveFileToAnotherDir(workingFile,
											QueueWatcher.this.successDirFile);
								}
							} else if (0 == (Consumer.CONSUME_MARK_KEEP & status)) {
								if (QueueWatcher.this.deleteAfterFailure) {
									if (!workingFile.delete()) {
										logger.warn("Cannot delete file: "
												+ workingFile);
									}
								} else {
									this.moveFileToAnotherDir(workingFile,
											QueueWatcher.this.failureDirFile);
								}
							}
						}

						// Acknowledge in client acknowledge mode
						if (queueSource.getAckMode() == Session.CLIENT_ACKNOWLEDGE) {
							// This runs whatever the consume status was. In client acknowledge
							// mode, a message whose file could not be written is never
							// acknowledged here, so the provider can deliver it again.
							try {
								message.acknowledge();
							} catch (Exception ex) {
								logger.warn("Cannot acknowledge message!", ex);
							}
						}

						if (QueueWatcher.this.processInterval > 0L) {
							synchronized (this) {
								try {
									this.wait(QueueWatcher.this.processInterval);
								} catch (Exception ex) {
								}
							}

						}

						// Try to receive the next message
						message = null;
						try {
							message = this.receiver.receive(receiveTimeOut);
						} catch (Exception ex) {
							logger.warn("Cannot receive message!", ex);
						}
					}

					synchronized (this) {
						try {
							// stopRequested is checked only after this wait and after the drain
							// loop, so a stop takes effect once the current receive and wait
							// return.
							this.wait(QueueWatcher.this.watchInterval);
						} catch (InterruptedException ex) {
						}
					}
				}
			} else {
				logger.fatal("Cannot make receiver!");
			}

			this.closeQueue();
		}

		/**
		 * Inits and connects to message queue
		 */
		private void connectQueue() {
			try {
				Hashtable props = new Hashtable();
				props.put(Context.PROVIDER_URL,
						queueSource.getJndiProviderUrl());
				props.put(Context.INITIAL_CONTEXT_FACTORY,
						queueSource.getJndiInitialContextFactory());
				InitialContext ctx = new InitialContext(props);
				// Get connection factory
				QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) ctx
						.lookup(queueSource.getQueueConnectionFactoryName());

				// Create connection
				this.connection = queueConnectionFactory
						.createQueueConnection();
				// Start listening
				this.connection.start();
				// Create new (non transaction based) session
				this.session = this.connection.createQueueSession(false,
						queueSource.getAckMode());
				Queue queue = this.session.createQueue(queueSource
						.getQueueName());
				this.receiver = this.session.createReceiver(queue);
			} catch (Exception ex) {
				logger.warn("Cannot connect to message queue!", ex);
			}
		}

		/**
		 * Closes message queue resources
		 */
		private void closeQueue() {
			// Cleanup receiver
			if (null != this.receiver) {
				try {
					this.receiver.close();
				} catch (Exception ignore) {
				}
			}
			// Cleanup session
			if (null != this.session) {
				try {
					this.session.close();
				} catch (Exception ignore) {
				}
			}
			// Cleanup connection
			if (null != this.connection) {
				try {
					this.connection.close();
				} catch (Exception ignore) {
				}
			}
		}

		/**
		 * Serializes message to work dir file
		 *
		 * @param message
		 *            message object
		 *
		 * @return file obj, or null if the message could not be written
		 */
		private File serializeMessageToWorkDir(Message message) {
			File serFile = null;
			try {
				// The file is named after the JMS message ID, so "ID:a:1" becomes "ID_a_1.q". A
				// redelivered message with the same ID overwrites the earlier file.
				serFile = new File(QueueWatcher.this.workDirFile, StringUtils
						.replace(message.getJMSMessageID(), ':', '_')
						+ ".q");
				FileOutputStream fos = new FileOutputStream(serFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(message);
				oos.close();
				bos.close();
				fos.close();
			} catch (Exception ex) {
				logger.warn("Cannot serialize queue to file!", ex);
				// A partly written file is removed so that a null return never leaves a stray file
				// in the work dir.
				if (null != serFile) {
					serFile.delete();
				}
				serFile = null;
			}

			return serFile;
		}

		/**
		 * Sends work file to interested consumers. Returns bit map.
		 *
		 * @param file
		 *            file handle
		 *
		 * @return integer
		 */
		private int sendFileToConsumers(File file) {
			// With an empty consumer list the result is CONSUME_SUCCEEDED. The list must be set
			// before start, since a null list throws here.
			int status = Consumer.CONSUME_SUCCEEDED;
			// Send to all consumers: Iterate through list of all consumers
			Consumer consumer;
			// Get an iterator over the list
			for (Iterator it = QueueWatcher.this.consumers.iterator(); it
					.hasNext();) {
				// Get consumer
				consumer = (Consumer) it.next();
				try {
					// An exception from one consumer does not stop the others from getting the
					// file.
					status |= consumer.consume(this.consumeContext, file
							.getCanonicalPath());
				} catch (Exception ex) {
					// A throwing consumer is recorded as CONSUME_ERROR_KEEP.
					status |= Consumer.CONSUME_ERROR_KEEP;
					logger.warn("Error during consuming!", ex);
				} finally {
					// Disposables are released after every consumer, even a failing one. If the
					// current thread is not a ManagedThread, the cast fails and the Throwable is
					// ignored.
					try { // Prevent case where
						// releaseDisposables()
						// fails
						ManagedThread mt = (ManagedThread) Thread
								.currentThread();
						mt.releaseDisposables();
					} catch (Throwable ignore) {
					}
				}
			} // for :: consumers

			return status;
		}

		/**
		 * Moves file to another directory
		 *
		 * @param file
		 *            file obj
		 * @param dir
		 *            dir obj
		 *
		 * @return file object
		 */
		private File moveFileToAnotherDir(File file, File dir) {
			File movedFile = null;

			try {
				String filePath = file.getCanonicalPath();
				// The bare file name is kept and put under the target dir, so "/w/ID_1.q" with dir
				// "/f" becomes "/f/ID_1.q".
				int offset = filePath.lastIndexOf(File.separatorChar);
				String fileName = filePath.substring(offset + 1);
				String movedFileName = new StringBuffer(dir
						.getCanonicalPath()).append(File.separatorChar).append(
						fileName).toString();
				movedFile = new File(movedFileName);

				this.moveFileTo(file, movedFile);
			} catch (Exception ex) {
				logger.warn("Cannot move file!", ex);
			}

			// The target path is returned even when the move itself failed. It is null only if
			// resolving the paths threw.
			return movedFile;
		}

		/**
		 * Moves file to a destination (not in the same dir)
		 *
		 * @param source
		 *            source file
		 * @param dest
		 *            dest file
		 */
		private void moveFileTo(File source, File dest) {
			try {
				// The copy fallback deletes the source only after the whole copy is written. If
				// the copy throws, the source stays and only a warning is logged.
				boolean renamed = source.renameTo(dest);
				// Rename may fail, fall back to copy and delete
				if (!renamed) {
					// Copy the file
					FileInputStream fis = new FileInputStream(source);
					BufferedInputStream bis = new BufferedInputStream(fis);
					FileOutputStream fos = new FileOutputStream(dest);
					BufferedOutputStream bos = new BufferedOutputStream(fos);

					int len = 0;
					// The file is copied in 4096 byte chunks until read returns -1.
					int bufflen = 4096;
					byte[] buff = new byte[bufflen];
					len = bis.read(buff, 0, bufflen);
					while (-1 != len) {
						bos.write(buff, 0, len);
						len = bis.read(buff, 0, bufflen);
					}
					bos.close();
					fos.close();
					bis.close();
					fis.close();

					if (!source.delete()) {
						logger.warn("Cannot delete file: " + source);
					}
				}
			} catch (Exception ex) {
				logger.warn("Cannot move file: " + source + " --> " + dest);
			}
		}
	}
}
