package com.hs.frmwk.hnet.transport.fastfs;

import com.hs.frmwk.fastfs.FastFile;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.mq.QueueSource;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class HNetFastFileConnection implements HNetTransport {

	static Logger logger = Logger.getLogger( HNetFastFileConnection.class );

	private HNetChannel channel = null;

	/**
	 * Attachment directory of the channel being written, created lazily on its first file
	 * parameter; sendAll resets it to null before each channel, and deleteAll empties whatever it
	 * points to.
	 */
	private java.io.File attachDir = null;

	private InputStream in = null;
	private OutputStream out = null;
	/**
	 * Counts add() calls since the last clearParams; params keeps them in insertion order, which
	 * is the order they are written.
	 */
	private int paramCount = 0;
	private List params = null;

	// marshaling parameters
	private com.hs.frmwk.hnet.IntHolder totalSizeHolder = null;
	private com.hs.frmwk.hnet.CommandIdHolder commandIdHolder = null;
	/**
	 * Set together with the command id by setCommandId, but can be overridden afterwards on its
	 * own.
	 */
	private int contextCommandId = 0;

	/**
	 * When null, sendAll opens no JMS connection and internalSendAll posts no message.
	 */
	private QueueSource outQueueSource = null;

	// id used in the attachment urls
	private int senderId = 0;


	public HNetFastFileConnection() {
		// init params
		commandIdHolder = new com.hs.frmwk.hnet.CommandIdHolder();
		totalSizeHolder = new com.hs.frmwk.hnet.IntHolder();
		params = new ArrayList();
	}

	public void setSenderId( int senderId ) {
		this.senderId = senderId;
	}

	public void setChannel( HNetChannel channel ) {
		this.channel = channel;
	}

	public HNetChannel getChannel() {
		return this.channel;
	}

	public void setOutQueueSource( QueueSource outQueueSource ) {
		this.outQueueSource = outQueueSource;
	}

	public QueueSource getOutQueueSource() {
		return this.outQueueSource;
	}

	// CommandIdHolder 
	public void setCommandId( int commandId ) {
		// Every call also copies the id into the context id and stamps the holder with
		// MULTICAST_MARK, whatever the id.
		commandIdHolder.setValue( commandId );
		setContextCommandId( commandId );
		commandIdHolder.setCommandMark( HNetConstants.MULTICAST_MARK );
	}

	public int getCommandId() {
		return commandIdHolder.getValue();
	}

	public void setContextCommandId( int contextCommandId ) {
		this.contextCommandId = contextCommandId;
	}

	public int getContextCommandId() {
		return this.contextCommandId;
	}

	public void add( com.hs.frmwk.hnet.HNetMarshal param ) {
		params.add( param );
		// Running sum of marshaled lengths, e.g. params of 4 and 10 bytes give 14; internalSendAll
		// later overwrites the size in the file with the real byte count.
		totalSizeHolder.setValue( totalSizeHolder.getValue() + param.getByteLength() );
		paramCount++;
	}

	/**
	 * One queue connection, session and sender serve every channel in the chain. A failure on the
	 * first channel deletes its files and throws, while a failure on a chained channel only
	 * deletes that channel's files and makes the result false. Parameters are cleared in every
	 * case, so they must be re-added before another send.
	 */
	public boolean sendAll() throws HNetException {
		boolean rtnValue = true;
		QueueConnection qconn = null;
		QueueSession qsession = null;
		QueueSender qsender = null;
		try {
			// A connection failure returns false before any file is written; the finally block
			// still clears the parameters.
			if (null != outQueueSource) {
				try {
					qconn = outQueueSource.getQueueConnection();
					qconn.start();
					qsession = qconn.createQueueSession( false, outQueueSource.getAckMode() );
					Queue queue = qsession.createQueue( outQueueSource.getQueueName() );
					qsender = qsession.createSender(queue);
				} catch (Exception e) {
					logger.error( "Cannot connect Message Queue server!", e);
					return false;
				}
			}
			// send all the params...
			attachDir = null;
			// The channel and each chained channel must be HNetFastFileChannel; any other type
			// fails the cast, which is rethrown as CANNOT_SEND_PARAMS.
			rtnValue = internalSendAll((HNetFastFileChannel)channel, qsession, qsender);
			logger.debug( "[HNetFastFileConnection] internalSendAll(" + ((HNetFastFileChannel)channel).getTargetId() + "): " + channel +" ["+rtnValue+"]");
			if (!rtnValue) {
				deleteAll( (HNetFastFileChannel)channel );
				throw new HNetException( HNetException.CANNOT_SEND_PARAMS );
			}
			// chained channels; a failure here removes only that channel's files, and the send answers false
			HNetChannel nextChannel = channel.getNext();
			while (null != nextChannel) {
				// Reset so this channel creates its own attachment directory next to its own
				// target file.
				attachDir = null;
				boolean sent = internalSendAll((HNetFastFileChannel)nextChannel, qsession, qsender);
				logger.debug( "[HNetFastFileConnection] internalSendAll(" + ((HNetFastFileChannel)nextChannel).getTargetId() + "): " + nextChannel +" ["+sent+"]");
				if (!sent) {
					deleteAll( (HNetFastFileChannel)nextChannel );
					rtnValue = false;
				}

				nextChannel = nextChannel.getNext();
			}// end of while
			attachDir = null;

		} catch (HNetException he) {
			// Rethrown as is so it is not wrapped a second time by the generic handler below.
			throw he;
		} catch (Exception ex) {
			throw new HNetException( HNetException.CANNOT_SEND_PARAMS, ex );
		} finally {
			if (null != outQueueSource) {		
				if (null != qsender) { try { qsender.close(); } catch (Exception e) {} }
				if (null != qsession) { try { qsession.close(); } catch (Exception e) {} }
				if (null != qconn) { try { qconn.close(); } catch (Exception e) {} }
			}
			clearParams();
		}
		return rtnValue;
	}

	/**
	 * Writes the header (command id, then total size) and each parameter. Single files become an
	 * HNetUrl, non-empty file lists become a list of urls, and anything else marshals itself.
	 * Errors are logged and reported as false rather than thrown, so the caller decides on
	 * cleanup.
	 */
	private boolean internalSendAll( HNetFastFileChannel aChannel, QueueSession qsession, QueueSender qsender ) throws HNetException {
		boolean rtnValue = true;

		FastFile target = null;
		try {
			target = (FastFile)aChannel.getChannelSource();
			if (logger.isDebugEnabled())
				logger.debug( "HNetFastFileConnection will write: " + target );

			String targetName = target.getRelPath();
			if (logger.isDebugEnabled())
				logger.debug( "target.getParentFile(): " + target.getParentFile() );
			if (logger.isDebugEnabled())
				logger.debug( "targetName: " + targetName );


			int targetId = aChannel.getTargetId();
			// Stored in the field so send() and close() act on this channel's stream.
			out = aChannel.getOutputStream();
			// command id
			commandIdHolder.marshal( out );

			// write total size
			totalSizeHolder.marshal( out );

			Iterator it = params.iterator();
			int attachIndex = 1;
			while (it.hasNext()) {

				// param body
				com.hs.frmwk.hnet.HNetMarshal p = (com.hs.frmwk.hnet.HNetMarshal)it.next();
				if (p instanceof com.hs.frmwk.hnet.HNetFile) {

					// Created only when an attachment exists, so messages without files leave no
					// ".d" directory.
					if (null == attachDir) {
						initAttachDir( target.getParentFile().getCanonicalPath(), targetName);
					}

					com.hs.frmwk.hnet.HNetFile hnf = (com.hs.frmwk.hnet.HNetFile)p;
					try {

						if (logger.isDebugEnabled()) logger.debug("HNetFastFileConnection will save attachment: " + attachDir + "/" + targetName +".d/" + targetName+ ":" + attachIndex);
						saveAttachment( hnf, attachDir, target.getFile().getName(), attachIndex );

						// make the hneturl..
						String uri = new StringBuffer().append("hnf://").append(senderId).append('/').append(target.getFile().getName()).append('/').append(attachIndex).toString();
						if (logger.isDebugEnabled())
							logger.debug( "The uri of the attach: " + uri );
						com.hs.frmwk.hnet.HNetUrl hnu = new com.hs.frmwk.hnet.HNetUrl(uri);
						if (logger.isDebugEnabled()) logger.debug( "hneturl: " + uri );

						hnu.marshal( out );
						if (logger.isDebugEnabled()) logger.debug( "Marshaled: " + uri );
						attachIndex++;
					} catch (Exception ex) {
						logger.error( new StringBuffer().append("Cannot serialize attachment: ").append(attachIndex).toString(), ex);
						// Returns with the data file partly written; sendAll then deletes it
						// through deleteAll.
						return false;
					}
				} else if (p instanceof com.hs.frmwk.hnet.HNetFileArrayList) {
					com.hs.frmwk.hnet.HNetFileArrayList hnfal = (com.hs.frmwk.hnet.HNetFileArrayList)p;
					// An empty list creates no directory and is marshaled unchanged.
					if (hnfal.size() > 0) {

						if (null == attachDir) {
							initAttachDir( target.getParentFile().getCanonicalPath(), targetName);
						}

						com.hs.frmwk.hnet.HNetMarshalArrayList hnuList = new com.hs.frmwk.hnet.HNetMarshalArrayList();
						Iterator it2 = hnfal.iterator();
						while (it2.hasNext()) {
							com.hs.frmwk.hnet.HNetFile hnf = (com.hs.frmwk.hnet.HNetFile)it2.next();
							try {

								if (logger.isDebugEnabled()) logger.debug("HNetFastFileConnection will save attachment: " + attachDir + "/" + targetName +".d/" + targetName+ ":" + attachIndex);
								saveAttachment( hnf, attachDir, target.getFile().getName(), attachIndex );
	
								// make the hneturl..
								String uri = new StringBuffer().append("hnf://").append(senderId).append('/').append(target.getFile().getName()).append('/').append(attachIndex).toString();
								if (logger.isDebugEnabled())
									logger.debug( "The uri of the attach: " + uri );
								com.hs.frmwk.hnet.HNetUrl hnu = new com.hs.frmwk.hnet.HNetUrl(uri);
								hnuList.add( hnu );
								attachIndex++;
							} catch (Exception ex) {
								logger.error( new StringBuffer().append("Cannot serialize attachment: ").append(attachIndex).toString(), ex);
								return false;
							}	
						}
						//marshal list..
						hnuList.marshal( out );
						if (logger.isDebugEnabled()) logger.debug("Marshaled attach file list: " + hnuList);
					} else {
						// just serialize as arraylist.. 
						p.marshal( out );
					}
				} else {
					p.marshal( out );
				}
			}

			// Flushed first so every buffered byte is on disk before the file length is read and
			// the header patched.
			out.flush();
			// the total size in the header is what follows it: the attachments' urls, not their contents
			java.io.RandomAccessFile sizeRaf = new java.io.RandomAccessFile( target.getFile(), "rw" );
			// The size int sits at byte offset 5 and ends at offset 9, so the written value is the
			// count of bytes after the header; a 109-byte file stores 100.
			sizeRaf.seek( 5 );
			sizeRaf.writeInt( (int) target.getFile().length() - 9 );
			sizeRaf.close();

			// make trigger..
			java.io.File triggerFile = new java.io.File( target.getFile().getParentFile(), new StringBuffer().append("_").append(target.getFile().getName()).toString());
				FileOutputStream triggerFos = null;
				try {
					triggerFos = new FileOutputStream( triggerFile );
				} catch (Exception te) {
					logger.error( new StringBuffer().append("Cannot make trigger file: ").append(triggerFile).toString() );
				} finally {
					if (null != triggerFos) {
						try { triggerFos.close(); } catch (Exception ce) {}
					}
				}

			// make jms message..
			if (null != outQueueSource) {
				try {
					// make the hnmurl
					TextMessage message = qsession.createTextMessage();
					String uri = new StringBuffer().append("hnm://").append(targetId).append('/').append(targetName).toString();
					message.setText( uri );
					message.setIntProperty( "targetId", targetId );
					qsender.send( message );
					if (logger.isDebugEnabled())
						logger.debug("A queue message has been sent: " + message.getText() );
				} catch (JMSException je) {
	
					logger.error( "Cannot send JMS message!", je);
					rtnValue = false;
					return rtnValue;
				} catch (Exception e) {
					logger.error( "Cannot send JMS message!", e);
					rtnValue = false;
				}
			}

		} catch (Exception e) {
			logger.error( "Error occurred during internalSendAll!!", e );
			rtnValue = false;
		} finally {
			// Closes the channel stream on success and failure alike.
			if (null != out) { try { out.close(); } catch (Exception e) {} }
			if (logger.isDebugEnabled())
				logger.debug( "Main message file: " + target + "(" +target.getFile().length() + ")" );
		}
		return rtnValue;
	}

	/**
	 * The flag is ignored; the header always carries the patched total size.
	 */
	public boolean sendAll( boolean withTotalSize ) throws HNetException {
		return sendAll();
	}

	/**
	 * Receiving is not done by this transport; both receiveAll forms report false.
	 */
	public boolean receiveAll() throws HNetException {
		return false;		
	}

	public boolean receiveAll( boolean withTotalSize ) throws HNetException {
		return false;
	}
 
	public java.util.List getParamList() {
		return params;
	}

	public int getParamCount() {
		return paramCount;
	}

	/**
	 * Resets all three together so the count, list and size stay consistent for the next batch.
	 */
	public void clearParams() {
		params.clear();
		totalSizeHolder.setValue( 0 );
		paramCount = 0;
	}

	/**
	 * Closes whatever streams the fields currently hold; the locals shadow the fields, which are
	 * not nulled.
	 */
	public void close() {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getInputStream();
		} catch (Exception e) {}
		try {
			out = getOutputStream();
		} catch (Exception e) {}
		if (null != in) {try { in.close(); } catch (Exception e) {}}
		if (null != out) {try { out.close(); } catch (Exception e) {}}
	}

	/**
	 * Writes straight to the stream of the channel last written, flushing each call, and reports
	 * the full length on success.
	 */
	public int send(byte[] buffer, int off, int len) throws HNetException {
		int writeLen = 0;
		try {
			out.write( buffer, off, len );
			out.flush();
			writeLen = len;
		} catch (IOException e) {
			// I/O failures surface as an HNetException with code 0 and an empty message.
			throw new HNetException( 0, "", e );
		}
		return writeLen;
	}

	public int receive(byte[] buffer, int off, int len) throws HNetException {
		int readLen = -1;

		try {
			// Returns the count from IOUtils.read on the input stream field.
			readLen = com.hs.frmwk.hnet.util.IOUtils.read( in, buffer, off, len );
		} catch (IOException e) {
			throw new HNetException( 0, "", e );
		}
		return readLen;
	}	

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * No progress is reported; the listener is discarded.
	 */
	public void setProgressListener( HNetProgressListener listener ) {

	}

	/**
	 * Writes one attachment to attachDir under "targetFileName.index", e.g. "msg.2" for the second
	 * one; I/O errors are rethrown after both streams are closed.
	 */
	private void saveAttachment( com.hs.frmwk.hnet.HNetFile hnf, java.io.File attachDir, String targetFileName, int attachIndex ) throws java.io.IOException {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		java.io.File att = null;
		try {
			att = new java.io.File( attachDir, new StringBuffer().append(targetFileName).append(".").append(attachIndex).toString());// by target file name and index
			fos = new FileOutputStream(att);
			bos = new BufferedOutputStream(fos);

			hnf.serialize( bos );

		} catch (IOException ioe) {

			throw ioe;
		} finally {

			if (null != bos) {try { bos.close();} catch (Exception e) {}}
			if (null != fos) {try { fos.close();} catch (Exception e) {}}
			if (logger.isDebugEnabled())
				logger.debug( "attach file saved: " + att + "(" +att.length()+ ")");
		}
	}

	private void initAttachDir( String parentPath, String targetName ) {

		// Directory is parentPath/targetName.d; if mkdirs fails it is only logged, and the
		// following saveAttachment then fails and the send returns false.
		attachDir = new java.io.File( new StringBuffer().append(parentPath).append(java.io.File.separator).append(targetName).append(".d").toString() );
		if (!attachDir.isDirectory()) {
			if (!attachDir.mkdirs()) {
				logger.error( new StringBuffer().append("Cannot make attachment directory: ").append(attachDir).toString() );
			}
		}
	}


	/**
	 * Deletes every file in the current attachDir (leaving the directory itself), the data file
	 * and its trigger file, ignoring any error. It relies on attachDir still pointing at this
	 * channel's directory, which holds because sendAll calls it before resetting the field.
	 */
	private void deleteAll(HNetFastFileChannel aChannel) {
		try {
			FastFile target = (FastFile)aChannel.getChannelSource();
			if (attachDir != null) {
			java.io.File[] files = attachDir.listFiles();
				for (int i=0; i<files.length; i++) files[i].delete();
			}
			target.getFile().delete();
			new java.io.File( target.getFile().getParentFile(), new StringBuffer().append("_").append(target.getFile().getName()).toString()).delete();
		} catch (Exception e) {
			//ignore...
		}
	}

}
