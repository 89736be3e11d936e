/*
 * Writes a batch of marshaled parameters into files instead of a socket. Callers add parameters,
 * set the command id and the channel, then call sendAll, which opens an optional JMS session and
 * runs internalSendAll for the head channel and for each chained next channel. For each file it
 * writes a command id and size header and the plain parameters. File parameters are saved as side
 * files, and hnf URLs pointing at them are written in their place. It then patches the size, drops
 * an empty trigger file and may queue an hnm message naming the file. The parameter list is
 * cleared after every sendAll.
 */
package com.hs.frmwk.hnet.transport.fs;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.mq.QueueSource;

import java.io.BufferedOutputStream;
import java.io.File;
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

public class HNetFileConnection implements HNetTransport {

    /**
     * @uml.property  name="logger"
     * @uml.associationEnd  readOnly="true"
     */
    static Logger logger = Logger.getLogger(HNetFileConnection.class);

    /**
     * @uml.property  name="channel"
     * @uml.associationEnd  
     */
    private HNetChannel channel = null;
    
    /**
     * Attachment directory for the file currently being written; it is reset to null for each
     * channel so that initAttachDir runs lazily, only when the first file parameter appears.
     */
    private File attachDir = null;
    private InputStream in = null;
    /**
     * Stream of the channel currently being written by internalSendAll; send writes to this field.
     */
    private OutputStream out = null;
    /**
     * Counts add calls since the last clearParams.
     */
    private int paramCount = 0;
    
    private List params = null;       

	/**
	 * @uml.property  name="totalSizeHolder"
	 * @uml.associationEnd  
	 */
	private IntHolder totalSizeHolder = null;

	/**
	 * @uml.property  name="commandIdHolder"
	 * @uml.associationEnd  
	 */
	private CommandIdHolder commandIdHolder = null;
	
	/**
	 * @uml.property  name="contextCommandId"
	 */
	private int contextCommandId = 0;
	
	/**
	 * @uml.property  name="outQueueSource"
	 * @uml.associationEnd  
	 */
	private QueueSource outQueueSource = null;
	
	private int senderId = 0;
    
	/**
	 * The holders start empty; totalSizeHolder then accumulates byte lengths through add.
	 */
	public HNetFileConnection() {		
		commandIdHolder = new CommandIdHolder();
		totalSizeHolder = new IntHolder();
		params = new ArrayList();
	}
	
	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}
	
	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#setChannel(com.hs.frmwk.hnet.transport.HNetChannel)
	 * @param  channel
	 * @uml.property  name="channel"
	 */
	public void setChannel(HNetChannel channel) {
		this.channel = channel;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getChannel()
	 * @return
	 * @uml.property  name="channel"
	 */
	public HNetChannel getChannel() {
		return this.channel;
	}
	
	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#setOutQueueSource(com.hs.frmwk.mq.QueueSource)
	 * @param  outQueueSource
	 * @uml.property  name="outQueueSource"
	 */
	public void setOutQueueSource(QueueSource outQueueSource) {
		this.outQueueSource = outQueueSource;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getOutQueueSource()
	 * @return
	 * @uml.property  name="outQueueSource"
	 */
	public QueueSource getOutQueueSource() {
		return this.outQueueSource;
	}
	
	/**
	 * return whether command is succeeded or failed
	 * including return code and returned object local in 1 command
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#setCommandId(int)
	 * @param  commandId
	 */
	public void setCommandId(int commandId) {
		// Stores the id both as the header value and as the context id, then sets the holder's
		// mark to MULTICAST_MARK; this holder is the first thing marshaled into every file.
		commandIdHolder.setValue(commandId);
		setContextCommandId(commandId);
		commandIdHolder.setCommandMark(HNetConstants.MULTICAST_MARK);
	}	

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getCommandId()
	 * @return
	 */
	public int getCommandId() {
		return commandIdHolder.getValue();
	}

	/**
	 * Command Id before return bit.
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#setContextCommandId(int)
	 * @param  contextCommandId
	 * @uml.property  name="contextCommandId"
	 */
	public void setContextCommandId(int contextCommandId) {
		this.contextCommandId = contextCommandId;
	}

	/**
	 * Command Id before return bit processed
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getContextCommandId()
	 * @return
	 * @uml.property  name="contextCommandId"
	 */
	public int getContextCommandId() {
		return this.contextCommandId;
	}
	
	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#add(com.hs.frmwk.hnet.HNetMarshal)
	 * @param  param
	 */
    public void add(HNetMarshal param) {
    	// The total size grows by each param's getByteLength, so params of 10 and 20 bytes give
    	// 30; this value is written to the header and later overwritten in each file.
    	params.add(param);
    	totalSizeHolder.setValue(totalSizeHolder.getValue() + param.getByteLength());
    	paramCount++;
    }			
    
    /**
     * @see com.hs.frmwk.hnet.transport.HNetTransport#sendAll()
     * @return
     * @throws HNetException
     */
    public boolean sendAll() throws HNetException {
       	boolean rtn = true;
		QueueConnection qconn = null;
		QueueSession qsession = null;
		QueueSender qsender = null;

		try {

			// MessageQueue Configuration
			if (null != outQueueSource) {
				try {
					qconn = outQueueSource.getQueueConnection();
					qconn.start();
					qsession = qconn.createQueueSession(false, outQueueSource.getAckMode());
					Queue queue = qsession.createQueue(outQueueSource.getQueueName());
					qsender = qsession.createSender(queue);
				} catch(Exception e) {
					logger.error("Cannot connect Message Queue server!", e);
					// Returning here still runs the finally block, so the params are cleared even
					// though nothing was written.
					return false;
				}
			}

			attachDir = null;
			// The cast throws ClassCastException for other channel types, which the generic catch
			// wraps as CANNOT_SEND_PARAMS.
			rtn = internalSendAll((HNetFileChannel)channel, qsession, qsender);
			
			if (logger.isDebugEnabled()) {				
				logger.debug("[HNetFileConnection] internalSendAll(" 
						                             + ((HNetFileChannel)channel).getTargetId() + "): "
						                             + channel + " [" + rtn + "]");
			}
			
			for (HNetChannel nextChannel = channel.getNext();
			     null != nextChannel;
			     nextChannel = nextChannel.getNext()) {
				
				attachDir = null;
				// internalSendAll is called before the &&, so every chained file is attempted even
				// after a failure; rtn ends true only if all of them succeeded.
				boolean sent = internalSendAll((HNetFileChannel)nextChannel, qsession, qsender);
				rtn = rtn && sent;
				
				if (logger.isDebugEnabled()) {				
					logger.debug("[HNetFileConnection] internalSendAll(" 
							                             + ((HNetFileChannel)nextChannel).getTargetId() + "): "
							                             + nextChannel + " [" + sent + "]");
				}
			}
			
			attachDir = null;
		} catch (HNetException he1) {
			throw he1;
		} catch (Exception e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
		} finally {
			// JMS objects are closed in reverse order of creation, and close errors are ignored.
			if (null != outQueueSource) {
				if (null != qsender)
					try {qsender.close();} catch(Exception e) {}
				if (null != qsession)
					try {qsession.close();} catch(Exception e) {}
				if (null != qconn)
					try {qconn.close();} catch(Exception e) {}		
			}			
			
			// Clearing here drops the params whether the send succeeded, failed or threw.
			clearParams();
		}

        return rtn;
    }
    
    /**
     * Writes one complete message file for aChannel and reports success; most errors are logged
     * and turned into false rather than thrown.
     */
    private boolean internalSendAll(HNetFileChannel aChannel, QueueSession qsession, QueueSender qsender) throws HNetException {
    	boolean rtn = true;
    	File target = null;
    	try {
    		target = (File)aChannel.getChannelSource();
    		
    		if (logger.isDebugEnabled()) {
        		logger.debug("HNetFileConnection will write: " + target);
    		}
    		
    		String targetName = target.getName();
    		int targetId = aChannel.getTargetId();
    		// Kept in the shared field so that send can reach it; the finally block closes it.
    		out = aChannel.getOutputStream();
    		
	        commandIdHolder.marshal(out);
			totalSizeHolder.marshal(out);
			
			Iterator it = params.iterator();
			HNetMarshal param;
			// Attachment numbers start at 1 and run across all file parameters of this message,
			// single or listed: a HNetFile followed by a list of two gives suffixes 1, 2 and 3.
			int attachIndex = 1;
			
			while(it.hasNext()) {
				param = (HNetMarshal)it.next();
				
				if (param instanceof HNetFile) {	                	
					// The directory is created on first need only, so a message without
					// attachments gets no .d directory.
					if (null == attachDir)
						initAttachDir(target.getParent(), targetName);

					HNetFile hnf = (HNetFile)param;
                	
					try {
                		if (logger.isDebugEnabled()) {
                			logger.debug("HNetFileConnection will save attachment: " 
                					+ attachDir + "/" + targetName + ".d/" + targetName + ":" + attachIndex);
                		}
                		// The contents go to parent/targetName.d/targetName.index, and only the
                		// URL is marshaled into the main file in place of the HNetFile.
                		saveAttachment(hnf, attachDir, targetName, attachIndex);
                		
                		StringBuffer uriBuf = new StringBuffer("hnf://");
                		uriBuf.append(senderId)
                		      .append('/')
                		      .append(targetName)
                		      .append('/')
                		      .append(attachIndex);
                		String uri = uriBuf.toString();
                		
                		if (logger.isDebugEnabled()) {
                			logger.debug("The uri of the attach: " + uri);
                		}
                		
                		HNetUrl hnu = new HNetUrl(uri);
                		
                		if (logger.isDebugEnabled()) {
                			logger.debug("hneturl: " + uri);
                		}
                		                		
                		hnu.marshal(out);
                		
                		if (logger.isDebugEnabled()) {
                			logger.debug("Marshaled: " + uri);
                		}
                		
                		attachIndex++;
                	} catch(Exception e) {
                		logger.error("Cannot serialize attachment: " + attachIndex, e);
                		// Returning false here skips the size patch, the trigger file and the
                		// queue message, while finally still closes out.
                		return false;
                	}
				} else if (param instanceof HNetFileArrayList) {
					HNetFileArrayList hnfal = ((HNetFileArrayList)param);					
					// An empty list has nothing to save and is marshaled as itself.
					if (hnfal.size() > 0) {
						
						if (null == attachDir)
							initAttachDir(target.getParent(), targetName);
						
						// Each element's URL is collected, so the whole list is replaced by one
						// marshaled list of HNetUrl in the same order.
						HNetMarshalArrayList hnuList = new HNetMarshalArrayList();
		                 	
		                for (Iterator it2 = hnfal.iterator(); it2.hasNext();) {
		                	HNetFile hnf = (HNetFile)it2.next();
		                
		                	try {
		                		if (logger.isDebugEnabled()) {
		                			logger.debug("HNetFileConnection will save attachment: " 
		                					+ attachDir + "/" + targetName + ".d/" + targetName + ":" + attachIndex);
		                		}
		                		saveAttachment(hnf, attachDir, targetName, attachIndex);
		                		
		                		StringBuffer uriBuf = new StringBuffer("hnf://");
		                		uriBuf.append(senderId)
		                		      .append('/')
		                		      .append(targetName)
		                		      .append('/')
		                		      .append(attachIndex);
		                		String uri = uriBuf.toString();
		                		
		                		if (logger.isDebugEnabled()) {
		                			logger.debug("The uri of the attach: " + uri);
		                		}
		                		
		                		HNetUrl hnu = new HNetUrl(uri);
		                		hnuList.add(hnu);
		                		attachIndex++;
		                	} catch(Exception e) {
		                		logger.error("Cannot serialize attachment: " + attachIndex, e);
		                		return false;
		                	}
		                }
		                
		                hnuList.marshal(out);
		                
		                if (logger.isDebugEnabled()) {
		                	logger.debug("Marshaled attach file list: " + hnuList);
		                }
					} else {
						param.marshal(out);
					}
				} else {
					param.marshal(out);
				}
			}
			
			// Flushing before the RandomAccessFile opens the file makes its length include all
			// buffered bytes.
			out.flush();
			// the total size in the header is what follows it: the attachments' urls, not their contents
			java.io.RandomAccessFile sizeRaf = new java.io.RandomAccessFile(target, "rw");
			// writeInt fills offsets 5 to 8, so the header is taken as 9 bytes and the size counts
			// everything after it: a 109-byte file gets 100.
			sizeRaf.seek(5);
			sizeRaf.writeInt((int) target.length() - 9);
			sizeRaf.close();
			
			// An empty file with a leading underscore, such as _msg.tmp beside msg.tmp, is made
			// once the content is complete; failing to make it is only logged.
			File triggerFile = new File(target.getParentFile(), "_" + target.getName());
			FileOutputStream triggerFos = null;
			try {
				triggerFos = new FileOutputStream(triggerFile);
			} catch(Exception te) {
				logger.error("Cannot make trigger file: " + triggerFile);
			} finally {
				if (null != triggerFos)
					try {triggerFos.close();} catch(Exception ce) {}
			}
			
			if (null != outQueueSource) {
				try {
					TextMessage message = qsession.createTextMessage();
					StringBuffer sb = new StringBuffer("hnm://");
					sb.append(targetId)
					  .append('/')
					  .append(targetName);
					String uri = sb.toString();
					message.setText(uri);
					message.setIntProperty("targetId", targetId);
					qsender.send(message);
					if (logger.isDebugEnabled()) {
						logger.debug("A queue message has been sent: " + message.getText());
					}
				} catch(JMSException mqe) {
					logger.error("Cannot send JMS message!", mqe);
					rtn = false;
				} catch(Exception mqe) {
					logger.error("Cannot send JMS message!", mqe);
					rtn = false;
				}				
			}
        } catch (Exception e) {
           	logger.warn("Error occurred during internalSendAll!!", e);
           	rtn = false;
        } finally {
            // Runs on every path, including the early returns from attachment errors.
            if (null != out) {
                try {out.close();} catch(Exception oe) {}
            }
            if (logger.isDebugEnabled()) {
        		logger.debug("Main message file: " + target + "(" + target.length() + ")");
            }	     
        }
        
		return rtn;
    }
        
	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#sendAll(boolean)
	 * @param  withTotalSize
	 * @return
	 * @throws HNetException
	 */
	public boolean sendAll(boolean withTotalSize) throws HNetException {
		// The flag is ignored; the header always carries the patched total size.
		return sendAll();
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#receiveAll()
	 * @return
	 * @throws HNetException
	 */
	public boolean receiveAll() throws HNetException {
        // This transport only writes files; both receive variants return false without reading.
        return false;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#receiveAll(boolean)
	 * @param  withTotalSize
	 * @return
	 * @throws HNetException
	 */
	public boolean receiveAll(boolean withTotalSize) throws HNetException {
		return false;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getParamList()
	 * @return
	 */
	public List getParamList() {
		return params;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getParamCount()
	 * @return
	 */
	public int getParamCount() {
		return paramCount;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#clearParams()
	 */
	public void clearParams() {
		// The size is reset along with the list, so the next batch starts counting from 0.
		params.clear();
		totalSizeHolder.setValue(0);
		paramCount = 0;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#close()
	 */
	public void close() {
		// Closes whatever the in and out fields hold, reached through the getters, and ignores any
		// error.
		InputStream in = null;
		OutputStream out = null;        
		
        try {
        	in = getInputStream();
        } catch(Exception ne1) {}            
        
        try {
        	out = getOutputStream();
        } catch(Exception ne2) {}
        
        if (null != in)
        	try {in.close();} catch(Exception ne3) {}
        if (null != out)
        	try {out.close();} catch(Exception ne4) {}                
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#send(byte[], int, int)
	 * @param  buffer
	 * @param  off
	 * @param  len
	 * @return
	 * @throws HNetException
	 */
	public int send(byte[] buffer, int off, int len) throws HNetException {
		int writeLen = 0;
		try {
			// Writes all len bytes to the out field and flushes, returning len; an IOException
			// becomes an HNetException with code 0.
			out.write(buffer, off, len);
			out.flush();
			writeLen = len;
		} catch(IOException ie1) {
			throw new HNetException(0, "", ie1);
		}
		return writeLen;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#receive(byte[], int, int)
	 * @param  buffer
	 * @param  off
	 * @param  len
	 * @return
	 * @throws HNetException
	 */
	public int receive(byte[] buffer, int off, int len) throws HNetException {
		int readLen = -1;
		
		try {
			// The result comes straight from IOUtils.read on the in field; an IOException is
			// wrapped with code 0.
			readLen = IOUtils.read(in, buffer, off, len);
		} catch(IOException ie) {
			throw new HNetException(0, "", ie);
		}
		
		return readLen;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getInputStream()
	 * @return
	 */
	public InputStream getInputStream() {
        return this.in;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getOutputStream()
	 * @return
	 */
	public OutputStream getOutputStream() {
		return this.out;
	}
    
	/**
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#setProgressListener(com.hs.frmwk.hnet.transport.HNetProgressListener)
	 * @param  listener
	 */
	public void setProgressListener(HNetProgressListener listener) {
	}
	
	/**
	 * Serializes hnf into target.index inside attachDir, overwriting any existing file. Both
	 * streams are closed even on failure, and IOExceptions are rethrown to the caller, which turns
	 * them into false.
	 */
	private void saveAttachment(HNetFile hnf, File attachDir, String target, int attachIndex) throws IOException {				   
	    FileOutputStream fos = null;
	    BufferedOutputStream bos = null;
	    File att = null;
	    
	    try {
	    	att = new File(attachDir, target + "." + attachIndex);
			fos = new FileOutputStream(att);
			bos = new BufferedOutputStream(fos);
			hnf.serialize(bos);
	    } catch(IOException re) {
	    	throw re;
	    } finally {
	    	if (null != bos) {
	    		try {bos.close();} catch(Exception ce) {}
	    	}
	    	
	    	if (null != fos) {
	    		try {fos.close();} catch(Exception ce) {}
	    	}
	    	
	    	if (logger.isDebugEnabled()) {
	    		logger.debug("attach file saved: " + att + "(" + att.length() + ")");
	    	}	    	
	    }			
	}	
	
	private void initAttachDir(String parentPath, String targetName) {
		// Builds parent/targetName.d. If mkdirs fails it only logs, and the next saveAttachment
		// then fails with an IOException when it opens the file.
		attachDir = new File(parentPath + File.separator + targetName + ".d");	
		if (!attachDir.isDirectory()) {
			if (!attachDir.mkdirs()) {
				logger.error("Cannot make attachment directory: " + attachDir);
			}
		}
	}
}
