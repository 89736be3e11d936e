/*
 * Represents a channel whose endpoint is one local file. It owns a File, usually a new temporary
 * one, and hands out new buffered data streams over that file on request. A target id and a next
 * pointer let channels be chained into a singly linked list, which HNetFileConnection walks to
 * write the same message into each file in turn. Creation failures are only logged and leave the
 * file null, so the stream getters then return null.
 */
package com.hs.frmwk.hnet.transport.fs;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetFileChannel implements HNetChannel {
	
    /**
     * @uml.property  name="logger"
     * @uml.associationEnd  readOnly="true"
     */
    static Logger logger = Logger.getLogger(HNetFileChannel.class);
    
	/**
	 * @uml.property  name="targetId"
	 */
	private int targetId = 0;
	
	/**
	 * @uml.property  name="tempFile"
	 */
	private File tempFile = null;
	
	/**
	 * @uml.property  name="next"
	 * @uml.associationEnd  
	 */
	private HNetChannel next = null;
	
	/**
	 * Default name parts for the temp files made by the first two constructors when no prefix or
	 * suffix is given.
	 */
	private static final String TEMP_PREFIX = "_hmc";
	private static final String TEMP_SUFFIX = ".tmp";
		
	/**
	 * Creates the file in the default temp location through IOUtils; if that fails, tempFile stays
	 * null.
	 */
	public HNetFileChannel() {
		try {
			tempFile = IOUtils.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
		} catch (Exception e) {
			logger.error("Cannot create temporary file!");
		}
	}

	/**
	 * A directory argument gets a new temp file created inside it; any other File, existing or
	 * not, is used as the target directly.
	 */
	public HNetFileChannel(File temp) {
		if (temp.isDirectory()) {
			try {
				tempFile = IOUtils.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, temp);
			} catch (Exception e) {
				logger.error("Cannot create temporary file under " + temp);
			}			
		} else {
			tempFile = temp;
		}
	}
	
	public HNetFileChannel(File tempDir, String prefix, String suffix) {
		try {
			tempFile = IOUtils.createTempFile(prefix, suffix, tempDir);
		} catch (Exception e) {
			logger.error("Cannot create temporary file under " + tempDir);
		}
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setTargetId(int)
	 * @param  targetId
	 * @uml.property  name="targetId"
	 */
	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getTargetId()
	 * @return
	 * @uml.property  name="targetId"
	 */
	public int getTargetId() {
		return targetId;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setNext(com.hs.frmwk.hnet.transport.HNetChannel)
	 * @param  next
	 * @uml.property  name="next"
	 */
	public void setNext(HNetChannel next) {
		this.next = next;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getNext()
	 * @return
	 * @uml.property  name="next"
	 */
	public HNetChannel getNext() {
		return next;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getChannelSource()
	 * @return
	 * @uml.property  name="tempFile"
	 */
	public Object getChannelSource() {
		// Returns the File itself; HNetFileConnection casts the result back to File to find the
		// target's name and parent directory.
		return tempFile;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getInputStream()
	 * @return
	 */
	public InputStream getInputStream() {
		// Each call opens a new stream from the start of the file; the caller owns it and must
		// close it, and gets null if opening fails.
		InputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile), HNetConstants.BUFFER_LEN));
		} catch(Exception e) {
			logger.warn("Cannot open input stream from socket!");
		}
		return in;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getOutputStream()
	 * @return
	 */
	public OutputStream getOutputStream() {
		OutputStream out = null;
		try {
			// FileOutputStream truncates an existing file, so each call starts the content afresh;
			// null is returned if opening fails.
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile), HNetConstants.BUFFER_LEN));
		} catch(Exception e) {
			logger.warn("Cannot open output stream from socket!");
		}
		return out;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setDirty(boolean)
	 * @param  dirty
	 */
	public void setDirty(boolean dirty) {
		// do nothing for fs channel.
	}

}
