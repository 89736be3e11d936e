/*
 * Carries HNet messages over JMS, either through a point-to-point queue or through a topic with a
 * durable subscription, as the channel's QueueSource selects. setChannel must come first: if the
 * source is readable, it receives one BytesMessage and wraps its bytes as the input stream, and if
 * writable it prepares an in-memory output buffer. Callers add HNetMarshal parameters, which
 * accumulate a total byte size. sendAll marshals them into the buffer and sends the buffer as one
 * message, after first publishing any file parameters and replacing them with URLs. receiveAll
 * unmarshals the message read in setChannel into the already added parameters and then resolves
 * URL parameters back to local files; send and receive move raw byte slices instead.
 */
package com.hs.frmwk.hnet.transport.mq;

import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublishAgent;
import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.BytesMessage;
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
 * Class for facilitating multiple HNet messages over a single HNetChannel
 * connection<br>
 * Conforms to <code>HNetTransport</code> specification.<br>
 * <br>
 * All the streaming capabilities of the <code>InputStream</code> and
 * <code>OutputStream</code> streams are applied on the
 * <code>DataInputStream</code> and <code>DataOutputStream</code>
 * respectively.
 *
 */
public class HNetQueueConnection implements HNetTransport {

	// variables
	static Logger logger = Logger.getLogger(HNetQueueConnection.class);

	/**
	 * Source of all JMS settings through its QueueSource; every send or receive path dereferences
	 * it, so setChannel must run before them.
	 */
	private HNetChannel channel = null;
	/**
	 * Holds only the bytes of the single message taken in setChannel; stays null if the source is
	 * not readable or that receive failed.
	 */
	private InputStream in = null;
	/**
	 * Backing buffer under out; sendAll takes its contents with toByteArray as the message body.
	 */
	private ByteArrayOutputStream baout = null;
	private OutputStream out = null;
	/**
	 * Counts add calls since the last clearParams; receiveAll and the file-to-URL swap in sendAll
	 * do not change it.
	 */
	private int paramCount = 0;
	/**
	 * Ordered parameters; the same list serves as the outgoing set for sendAll and as the
	 * templates that receiveAll fills in place.
	 */
	private List params = null;
	/**
	 * Sum of getByteLength over the parameters, excluding the command id and this holder itself;
	 * marshaled only by sendAll(true).
	 */
	private IntHolder totalSizeHolder = null;
	private CommandIdHolder commandIdHolder = null;
	private int contextCommandId = 0; // used during response, should match
										// with original request command id

	/**
	 * Constructor
	 */
	public HNetQueueConnection() {
		// The async mark is set once here and kept for every command id later stored in the
		// holder.
		commandIdHolder = new CommandIdHolder();
		commandIdHolder.setCommandMark(HNetConstants.ASYNC_COMMAND_MARK);

		totalSizeHolder = new IntHolder();
		params = new ArrayList();
	}

	/**
	 * Method setChannel
	 *
	 * @param channel
	 *
	 */
	@Override
	public void setChannel(HNetChannel channel) {
		this.channel = channel;
		// The channel source must be a QueueSource; any other source fails this cast before any
		// JMS work is done.
		QueueSource qs = (QueueSource) this.channel.getChannelSource();

		// True selects queue sender and receiver objects; false selects topic publisher and
		// durable subscriber objects for the same name.
		if (qs.getP2pMode()) {
			if (qs.getReadable()) {
				QueueConnection conn = null;
				QueueSession session = null;
				QueueReceiver receiver = null;
				try {
					conn = qs.getQueueConnection();
					// The connection must be started before the receiver can be delivered
					// messages; JMS holds delivery on a stopped connection.
					conn.start();
					session = conn.createQueueSession(false, qs.getAckMode());

					Queue queue = session.createQueue(qs.getQueueName());

					receiver = session.createReceiver(queue);

					// JMS returns null when the timeout passes with no message; the cast and
					// readBytes then throw, the catch below logs it, and in stays null.
					Message message = receiver.receive(qs.getReceiveTimeOut());
					BytesMessage bm = (BytesMessage) message;
					// Only up to getReadBytesLength bytes are kept; a longer message body is cut
					// to that length, e.g. a 6000-byte body with a 4096 limit leaves 4096 bytes in
					// the stream.
					byte buf[] = new byte[qs.getReadBytesLength()];
					int readLen = bm.readBytes(buf, qs.getReadBytesLength());
					in = new DataInputStream(new BufferedInputStream(
							new ByteArrayInputStream(buf, 0, readLen)));

					// In client-acknowledge mode the message must be acknowledged explicitly, or
					// the broker may redeliver it; other modes acknowledge through the session.
					if (Session.CLIENT_ACKNOWLEDGE == qs.getAckMode()) {
						message.acknowledge();
					}
				} catch (Exception e) {
					logger.warn("Cannot make inputstream!", e);
				} finally {
					// Receiver, session and connection close in reverse order of creation, each in
					// its own try so one failing close does not skip the rest.
					try {
						if (null != receiver) {
							receiver.close();
						}
					} catch (Exception ce) {
					}
					try {
						if (null != session) {
							session.close();
						}
					} catch (Exception ce) {
					}
					try {
						if (null != conn) {
							conn.close();
						}
					} catch (Exception ce) {
					}
				}
			}
		} else {
			if (qs.getReadable()) {
				TopicConnection conn = null;
				TopicSession session = null;
				TopicSubscriber subscriber = null;
				try {
					conn = qs.getTopicConnection();
					conn.start();
					session = conn.createTopicSession(false, qs.getAckMode());

					Topic topic = session.createTopic(qs.getQueueName());

					// A durable subscriber named by getSubscriptionName, with no selector and
					// noLocal false, so messages published while this subscriber is absent are
					// kept for it.
					subscriber = session.createDurableSubscriber(topic, qs
							.getSubscriptionName(), null, false);

					Message message = subscriber.receive(qs.getReceiveTimeOut());
					BytesMessage bm = (BytesMessage) message;
					byte buf[] = new byte[qs.getReadBytesLength()];
					int readLen = bm.readBytes(buf, qs.getReadBytesLength());
					in = new DataInputStream(new BufferedInputStream(
							new ByteArrayInputStream(buf, 0, readLen)));

					if (Session.CLIENT_ACKNOWLEDGE == qs.getAckMode()) {
						message.acknowledge();
					}
				} catch (Exception e) {
					logger.warn("Cannot make inputstream!", e);
				} finally {
					try {
						if (null != subscriber) {
							subscriber.close();
						}
					} catch (Exception ce) {
					}
					try {
						if (null != session) {
							session.close();
						}
					} catch (Exception ce) {
					}
					try {
						if (null != conn) {
							conn.close();
						}
					} catch (Exception ce) {
					}
				}
			}
		}

		// The buffer starts at 4 KB and grows as needed; out stays null for a source that is not
		// writable.
		if (qs.getWritable()) {
			baout = new ByteArrayOutputStream(4 * 1024);
			out = new DataOutputStream(new BufferedOutputStream(baout));
		}
	}

	/**
	 * Method getChannel
	 *
	 * @return <code>HNetChannel</code> that this transport was set with
	 *
	 */
	@Override
	public HNetChannel getChannel() {
		return channel;
	}

	/**
	 * Method getInputStream
	 *
	 * @return <code>InputStream</code>
	 *
	 */
	@Override
	public InputStream getInputStream() {
		return in;
	}

	/**
	 * Method getOutputStream
	 *
	 * @return <code>OutputStream</code>
	 *
	 */
	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Method setCommandId
	 *
	 * @param commandId
	 *
	 */
	@Override
	public void setCommandId(int commandId) {
		// Setting the command id also sets the context id, so a response built on this transport
		// carries the request's id unless setContextCommandId overrides it later.
		commandIdHolder.setValue(commandId);
		setContextCommandId(commandId);
	}

	/**
	 * Method getCommandId
	 *
	 * @return int
	 *
	 */
	@Override
	public int getCommandId() {
		return commandIdHolder.getValue();
	}

	/**
	 * Method setContextCommandId
	 *
	 * @param contextCommandId
	 *
	 */
	@Override
	public void setContextCommandId(int contextCommandId) {
		this.contextCommandId = contextCommandId;
	}

	/**
	 * Method getContextCommandId
	 *
	 * @return int
	 *
	 */
	@Override
	public int getContextCommandId() {
		return contextCommandId;
	}

	/**
	 * Method add to add to the list for all parameters
	 *
	 * @param param
	 *
	 */
	@Override
	public void add(HNetMarshal param) {
		// Each add grows the total, e.g. parameters of 4 and 20 bytes give a total of 24.
		params.add(param);

		// total size excludes commandId and totalSize
		totalSizeHolder.setValue(totalSizeHolder.getValue()
				+ param.getByteLength());

		++paramCount;
	}

	/**
	 * Method sendAll sends all the parameters without commandId and totalSize
	 *
	 * The <code>DocumentPublishAgent</code> of the queue source is
	 * obtained and all <code>HNetFile</code> or any
	 * <code>HNetFileArrayList</code>'s elements, if any, are converted to
	 * <code>HNetUrl</code>'s and then put on the outputstream.<br>
	 *
	 * Total size is sent only with <code>sendAll(true)</code>
	 *
	 * @return true if success
	 * @throws HNetException
	 *             upon marshal
	 *
	 */
	@Override
	public boolean sendAll() throws HNetException {
		if (logger.isDebugEnabled()) {
			logger.debug("sendAll() called...");
		}
		return sendAll(false);
	}

	/**
	 * Method sendAll
	 *
	 * @param withTotalSize
	 *            sends totalsize
	 * @return true if success
	 * @throws HNetException
	 *             upon marshal
	 *
	 */
	@Override
	public boolean sendAll(boolean withTotalSize) throws HNetException {
		boolean succeeded = false;

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("sendAll(").append(withTotalSize)
					.append(") called...").toString());
		}

		try {
			// get document publishing agent
			QueueSource qs = (QueueSource) channel.getChannelSource();
			// With no agent, file parameters are marshaled as they are and no publishing takes
			// place.
			DocumentPublishAgent pubAgent = qs.getDocumentPublishAgent();

			// convert all HNetFile's to HNetUrl's
			if (null != pubAgent) {
				// publish the docs
				int paramCount = params.size();
				// This local count shadows the field and is the list size at this moment.
				for (int i = 0; i < paramCount; ++i) {
					Object p = params.get(i);
					if (p instanceof HNetFile) {
						DocumentInfo docInfo = pubAgent
								.publish((HNetFile) p);
						HNetUrl hnu = pubAgent.toHNetUrl(docInfo);
						// The file parameter is swapped for its URL and the total adjusted by the
						// difference, e.g. a 1000-byte file replaced by a 40-byte URL lowers the
						// total by 960.
						params.set(i, hnu);
						totalSizeHolder.setValue(totalSizeHolder.getValue()
								- ((HNetFile) p).getByteLength() + hnu.getByteLength());
					} else if (p instanceof HNetFileArrayList) {
						HNetFileArrayList hmal = (HNetFileArrayList) p;
						int itemCount = hmal.size();
						for (int j = 0; j < itemCount; ++j) {
							// Every element of a file list is cast to HNetFile here, so a list
							// holding anything else fails this cast and sendAll returns false.
							HNetFile item = (HNetFile) hmal.get(j);
							DocumentInfo docInfo = pubAgent
									.publish(item);
							HNetUrl hnu = pubAgent.toHNetUrl(docInfo);
							hmal.set(j, hnu);
							totalSizeHolder.setValue(totalSizeHolder.getValue()
									- item.getByteLength() + hnu.getByteLength());
						}
					}
				}
			}

			// each message is marshaled into an emptied buffer
			baout.reset();

			// first send the commandId if withTotalSize is true and
			// commandId greater than 0
			if (withTotalSize && commandIdHolder.getValue() > 0) {
				// The command id is written only together with the total size and only when it is
				// positive, so the receiver's layout depends on both conditions.
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer("Marshaling commandId: ")
							.append(commandIdHolder.getValue()).toString());
				}
				commandIdHolder.marshal(out);
			}

			// then send the totalSize if requested
			if (withTotalSize) {
				// The total size goes ahead of the parameters, letting a reader learn the payload
				// length before reading it.
				totalSizeHolder.marshal(out);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuffer("parameter count: ")
						.append(params.size()).toString());
			}

			// iterate through the list to send
			for (Iterator it = params.iterator(); it.hasNext();) {
				// Parameters are marshaled in list order; the receiving side must add parameters
				// of matching types in the same order for receiveAll to decode them.
				HNetMarshal p = (HNetMarshal) it.next();
				p.marshal(out);
			}

			// The BufferedOutputStream keeps bytes until flushed; without this flush toByteArray
			// below could miss the tail of the payload.
			out.flush();

			if (qs.getP2pMode()) {
				if (qs.getWritable()) {
					QueueConnection conn = null;
					QueueSession session = null;
					QueueSender sender = null;
					try {
						conn = qs.getQueueConnection();
						conn.start();
						session = conn.createQueueSession(false,
								qs.getAckMode());

						Queue queue = session.createQueue(qs.getQueueName());

						sender = session.createSender(queue);
						BytesMessage message = session.createBytesMessage();

						// The whole buffer, from any command id and total size through the last
						// parameter, becomes one message body.
						byte buf[] = baout.toByteArray();
						message.writeBytes(buf, 0, buf.length);

						// A time-to-live of 0 means the message never expires under JMS.
						sender.send(message, qs.getDeliveryMode(),
								qs.getPriority(), 0);

						// cleanup
						out.close();
						baout.close();
					} catch (Exception e) {
						// Rethrown so the outer catch logs it and returns false; clearParams is
						// then skipped, so the parameters stay, with files already swapped for
						// URLs if publishing had run.
						throw e;
					} finally {
						try {
							if (null != sender) {
								sender.close();
							}
						} catch (Exception ce) {
						}
						try {
							if (null != session) {
								session.close();
							}
						} catch (Exception ce) {
						}
						try {
							if (null != conn) {
								conn.close();
							}
						} catch (Exception ce) {
						}
					}
				}
			} else {
				if (qs.getWritable()) {
					TopicConnection conn = null;
					TopicSession session = null;
					TopicPublisher publisher = null;
					try {
						conn = qs.getTopicConnection();
						conn.start();
						session = conn.createTopicSession(false,
								qs.getAckMode());

						Topic topic = session.createTopic(qs.getQueueName());

						publisher = session.createPublisher(topic);
						BytesMessage message = session.createBytesMessage();

						byte buf[] = baout.toByteArray();
						message.writeBytes(buf, 0, buf.length);

						publisher.publish(message, qs.getDeliveryMode(),
								qs.getPriority(), 0);

						// cleanup
						out.close();
						baout.close();
					} catch (Exception e) {
						throw e;
					} finally {
						try {
							if (null != publisher) {
								publisher.close();
							}
						} catch (Exception ce) {
						}
						try {
							if (null != session) {
								session.close();
							}
						} catch (Exception ce) {
						}
						try {
							if (null != conn) {
								conn.close();
							}
						} catch (Exception ce) {
						}
					}
				}
			}
			// Success is set and parameters are cleared only after the message has gone out, or
			// when the source is not writable and nothing was sent.
			succeeded = true;
			clearParams();
		} catch (Exception e) {
			// Failures become a false return and a log entry rather than an HNetException.
			logger.warn("Error occurred during sendAll!!", e);
		}
		return succeeded;
	}

	/**
	 * Method receiveAll does not receive any total size, it is assumed totalsize
	 * is just not sent. receives just the parameters
	 *
	 * @return true if successful
	 * @throws HNetException
	 *             upon unmarshal
	 *
	 */
	@Override
	public boolean receiveAll() throws HNetException {
		if (logger.isDebugEnabled()) {
			logger.debug("receiveAll() called...");
		}
		return receiveAll(false);
	}

	/**
	 * Method receiveAll receives parameters along with totalsize if requested
	 *
	 * @param withTotalSize
	 *            whether to receive totalsize also
	 * @return true if successful
	 * @throws HNetException
	 *             upon unmarshal
	 *
	 */
	@Override
	public boolean receiveAll(boolean withTotalSize) throws HNetException {
		boolean succeeded = false;

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("receiveAll(").append(withTotalSize)
					.append(") called...").toString());
		}

		try {
			// get document publishing agent
			QueueSource qs = (QueueSource) channel.getChannelSource();
			DocumentPublishAgent pubAgent = qs.getDocumentPublishAgent();

			// total size if requested - receive the totalSize
			if (withTotalSize) {
				// This logs the value held before the unmarshal below, not the value just
				// received.
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer("Unmarshaling totalSize: ")
							.append(totalSizeHolder.getValue()).toString());
				}
				// Only the total size is read here; no command id is read, so the stream must
				// begin at the total size when this is true.
				totalSizeHolder.unmarshal(in);
			}

			// iterate through the list to receive
			for (Iterator it = params.iterator(); it.hasNext();) {
				// Each pre-added parameter unmarshals its own part of the stream in place, so list
				// order and types must match what the sender marshaled.
				HNetMarshal p = (HNetMarshal) it.next();
				p.unmarshal(in);
			}

			// convert HNetUrl's to HNetFile's using the pub-sub agent
			if (null != pubAgent) {
				// subscribe the docs
				int paramCount = params.size();
				for (int i = 0; i < paramCount; ++i) {
					Object p = params.get(i);
					// After unmarshaling, a URL parameter names a published document; the agent is
					// asked to fetch it into the URL's file.
					if (p instanceof HNetUrl) {
						HNetUrl up = (HNetUrl) p;
						// The document id is the part after the last slash of the URL value.
						String docId = getDocIdFromHNetUrl(up);
						// Guarantees the URL carries a file with backing storage before the agent
						// is handed that file.
						prepareHNetUrlFile(up);
						pubAgent.subscribe(docId, up.getFile());
					} else if (p instanceof HNetFileArrayList) {
						HNetFileArrayList hmal = (HNetFileArrayList) p;
						int itemCount = hmal.size();
						for (int j = 0; j < itemCount; ++j) {
							// Each list element must be an HNetUrl at this point; any other
							// element fails this cast and receiveAll returns false.
							HNetUrl up = (HNetUrl) hmal.get(j);
							String docId = getDocIdFromHNetUrl(up);
							prepareHNetUrlFile(up);
							pubAgent.subscribe(docId, up.getFile());
						}
					}
				}
			}
			succeeded = true;
		} catch (Exception e) {
			logger.warn("Error occurred during receiveAll", e);
		}
		return succeeded;
	}

	/**
	 * Method clearParams Clears all the param marshalers
	 *
	 */
	@Override
	public void clearParams() {
		if (logger.isDebugEnabled()) {
			logger.debug("clearParams() called...");
		}
		// Resets list, total and count together so a following add starts a new message from a
		// total of zero.
		params.clear();
		totalSizeHolder.setValue(0);
		paramCount = 0;
	}

	/**
	 * Method close
	 *
	 */
	@Override
	public void close() {
		// These locals shadow the fields and are filled through the getters; either may be null if
		// its side of the channel was not set up.
		InputStream in = null;
		OutputStream out = null;

		try {
			in = getInputStream();
		} catch (Exception e) {
		}

		try {
			out = getOutputStream();
		} catch (Exception e) {
		}

		// Each stream is closed on its own and failures are ignored, so a failure on one does not
		// stop the other.
		if (null != in) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}

		if (null != out) {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Method getParamList
	 *
	 * @return List
	 *
	 */
	@Override
	public List getParamList() {
		// Returns the live list, so changes by the caller affect what sendAll and receiveAll
		// process.
		return params;
	}

	/**
	 * Method getParamCount
	 *
	 * @return int
	 *
	 */
	@Override
	public int getParamCount() {
		// Reflects only add calls since the last clearParams, not the current list size.
		return paramCount;
	}

	/**
	 * Method send
	 *
	 * @param buffer
	 * @param off
	 * @param len
	 * @return int
	 * @throws HNetException
	 *
	 */
	@Override
	public int send(byte[] buffer, int off, int len) throws HNetException {
		int writeBytes = 0;
		try {
			// Requires a writable source, since out exists only then; the bytes also collect in
			// baout, while the message below carries only the copied slice.
			out.write(buffer, off, len);
			out.flush();
			QueueSource qs = (QueueSource) channel.getChannelSource();

			if (qs.getP2pMode()) {
				if (qs.getWritable()) {
					QueueConnection conn = null;
					QueueSession session = null;
					QueueSender sender = null;
					try {
						conn = qs.getQueueConnection();
						conn.start();
						session = conn.createQueueSession(false,
								qs.getAckMode());

						Queue queue = session.createQueue(qs.getQueueName());

						sender = session.createSender(queue);
						BytesMessage message = session.createBytesMessage();

						// Copies exactly len bytes from off so the message body holds only the
						// requested slice of the caller's array.
						byte buf[] = new byte[len];
						System.arraycopy(buffer, off, buf, 0, len);
						message.writeBytes(buf, 0, buf.length);

						sender.send(message, qs.getDeliveryMode(),
								qs.getPriority(), 0);
						// Set only after the send succeeds; a JMS failure is logged and the method
						// returns 0.
						writeBytes = buf.length;
					} catch (Exception e) {
						logger.warn("Cannot make inputstream!", e);
					} finally {
						try {
							if (null != sender) {
								sender.close();
							}
						} catch (Exception ce) {
						}
						try {
							if (null != session) {
								session.close();
							}
						} catch (Exception ce) {
						}
						try {
							if (null != conn) {
								conn.close();
							}
						} catch (Exception ce) {
						}
					}
				}
			} else {
				if (qs.getWritable()) {
					TopicConnection conn = null;
					TopicSession session = null;
					TopicPublisher publisher = null;
					try {
						conn = qs.getTopicConnection();
						conn.start();
						session = conn.createTopicSession(false,
								qs.getAckMode());

						Topic topic = session.createTopic(qs.getQueueName());

						publisher = session.createPublisher(topic);
						BytesMessage message = session.createBytesMessage();

						byte buf[] = new byte[len];
						System.arraycopy(buffer, off, buf, 0, len);
						message.writeBytes(buf, 0, buf.length);

						publisher.publish(message, qs.getDeliveryMode(),
								qs.getPriority(), 0);
						writeBytes = buf.length;
					} catch (Exception e) {
						logger.warn("Cannot make inputstream!", e);
					} finally {
						try {
							if (null != publisher) {
								publisher.close();
							}
						} catch (Exception ce) {
						}
						try {
							if (null != session) {
								session.close();
							}
						} catch (Exception ce) {
						}
						try {
							if (null != conn) {
								conn.close();
							}
						} catch (Exception ce) {
						}
					}
				}
			}
		} catch (IOException e) {
			// Only IOException from the stream write or flush becomes an HNetException; JMS errors
			// are logged inside and not thrown.
			throw new HNetException(0, "", e);
		}
		return writeBytes;
	}

	/**
	 * Method receive
	 *
	 * @param buffer
	 * @param off
	 * @param len
	 * @return int
	 * @throws HNetException
	 *
	 */
	@Override
	public int receive(byte[] buffer, int off, int len) throws HNetException {
		// Stays -1 when the source is not readable or when receiving or copying fails, as the
		// catch blocks leave it unchanged.
		int readLen = -1;
		QueueSource qs = (QueueSource) channel.getChannelSource();
		if (qs.getP2pMode()) {
			if (qs.getReadable()) {
				QueueConnection conn = null;
				QueueSession session = null;
				QueueReceiver receiver = null;
				try {
					conn = qs.getQueueConnection();
					conn.start();
					session = conn.createQueueSession(false, qs.getAckMode());

					Queue queue = session.createQueue(qs.getQueueName());

					receiver = session.createReceiver(queue);

					Message message = receiver.receive(qs.getReceiveTimeOut());
					BytesMessage bm = (BytesMessage) message;
					byte buf[] = new byte[qs.getReadBytesLength()];
					// At most min(len, getReadBytesLength) bytes are read, e.g. len 100 with a
					// 4096 limit reads up to 100; each call takes a new message, so the rest of
					// this one is not returned later.
					readLen = bm.readBytes(buf, Math.min(len, qs.getReadBytesLength()));
					// readBytes gives -1 for an empty body, which makes this copy throw; the catch
					// then leaves the return value at -1.
					System.arraycopy(buf, 0, buffer, off, readLen);

					if (Session.CLIENT_ACKNOWLEDGE == qs.getAckMode()) {
						message.acknowledge();
					}
				} catch (Exception e) {
					logger.warn("Cannot make inputstream!", e);
				} finally {
					try {
						if (null != receiver) {
							receiver.close();
						}
					} catch (Exception ce) {
					}
					try {
						if (null != session) {
							session.close();
						}
					} catch (Exception ce) {
					}
					try {
						if (null != conn) {
							conn.close();
						}
					} catch (Exception ce) {
					}
				}
			}
		} else {
			if (qs.getReadable()) {
				TopicConnection conn = null;
				TopicSession session = null;
				TopicSubscriber subscriber = null;
				try {
					conn = qs.getTopicConnection();
					conn.start();
					session = conn.createTopicSession(false, qs.getAckMode());

					Topic topic = session.createTopic(qs.getQueueName());

					subscriber = session.createDurableSubscriber(topic, qs
							.getSubscriptionName(), null, false);

					Message message = subscriber.receive(qs.getReceiveTimeOut());
					BytesMessage bm = (BytesMessage) message;
					byte buf[] = new byte[qs.getReadBytesLength()];
					readLen = bm.readBytes(buf, Math.min(len, qs.getReadBytesLength()));
					System.arraycopy(buf, 0, buffer, off, readLen);

					if (Session.CLIENT_ACKNOWLEDGE == qs.getAckMode()) {
						message.acknowledge();
					}
				} catch (Exception e) {
					logger.warn("Cannot make inputstream!", e);
				} finally {
					try {
						if (null != subscriber) {
							subscriber.close();
						}
					} catch (Exception ce) {
					}
					try {
						if (null != session) {
							session.close();
						}
					} catch (Exception ce) {
					}
					try {
						if (null != conn) {
							conn.close();
						}
					} catch (Exception ce) {
					}
				}
			}
		}
		return readLen;
	}

	/**
	 * Method setProgressListener
	 *
	 * @param listener
	 *
	 */
	@Override
	public void setProgressListener(HNetProgressListener listener) {

	}

	/**
	 * extracts the doc id from a hnetUrl
	 *
	 * @param up
	 * @return String
	 */
	private String getDocIdFromHNetUrl(HNetUrl up) {
		// Example: a value of "docs/1234" gives "1234", and a value with no slash is returned
		// whole.
		String docId = null;
		String url = up.getValue();
		int offset = url.lastIndexOf('/');
		if (-1 == offset) {
			docId = url;
		} else {
			docId = url.substring(offset + 1);
		}

		return docId;
	}

	/**
	 * Attaches a new temp-file-backed HNetFile when the URL has no file, no file store, or a store
	 * without storage; a URL already fully set up is left as it is.
	 */
	private void prepareHNetUrlFile(HNetUrl up) throws IOException {
		HNetFile hnf = up.getFile();
		if (null == hnf || null == hnf.getFileStore()
				|| null == hnf.getFileStore().getStorage()) {
			hnf = new HNetFile();
			// A fresh temp file per URL, so each subscribed document lands in its own file.
			File temp = IOUtils.createTempFile("_hnqc", ".tmp");
			hnf.setFileStore(new HNetFileStoreToFile(temp));
			up.setFile(hnf);
		}
	}

}
