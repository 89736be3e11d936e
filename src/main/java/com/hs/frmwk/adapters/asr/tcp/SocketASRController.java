/*
 * Implements ASRController over plain TCP. Each call opens a fresh socket to the configured server
 * and port, writes one newline-terminated command, reads one short reply and closes everything.
 * open, close and getStatus build the command text, pass it to doASRCommand, and map the reply to
 * a status code by its first letter, ignoring case. The only state is the application id, server
 * and port set through the setters.
 */
package com.hs.frmwk.adapters.asr.tcp;

import com.hs.frmwk.adapters.asr.ASRController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SocketASRController implements ASRController {
	
	static Logger logger = Logger.getLogger(SocketASRController.class);
	
	protected String applicationId = "";
	protected String server = "";
	protected int port = ASRController.DEFAULT_PORT;
	
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApplicationId() {
		return this.applicationId;
	}
	
	public void setServer(String server) {
		this.server = server;
	}
	
	public String getServer() {
		return this.server;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public int open(int net) {
		
		// Any other value, including the negative failure codes, throws instead of returning a
		// status.
		if (ASRController.STATUS_INTRANET != net
			&& ASRController.STATUS_EXTRANET != net) {
			throw new IllegalArgumentException("STATUS_INTRANET or STATUS_EXTRANET is required!");
		}
		int status = ASRController.STATUS_UNKNOWN;
		
		// XXX_START_XX
		String netStatus = ASRController.STATUS_INTRANET == net ? "IN" : "EX";
		// For application id PKI and net 0 this yields "PKI_START_IN\n".
		String command = new StringBuffer(this.applicationId)
				                .append("_START_")
						        .append(netStatus)
						        .append("\n")
						        .toString();
		String readString = doASRCommand(command);
		// A failed exchange gives an empty reply, which has no first letter and so maps to
		// STATUS_FAILED.
		if (null == readString) {readString = "";}
		readString = readString.toUpperCase();
		// Success returns the requested net itself, so callers compare the result with the value
		// they passed.
		if (readString.startsWith("Y")) {
			status = net;
		} else {
			status = ASRController.STATUS_FAILED;
		}
		return status;
	}

	public int close(int net) {
		
		if (ASRController.STATUS_INTRANET != net
			&& ASRController.STATUS_EXTRANET != net) {
			throw new IllegalArgumentException("STATUS_INTRANET or STATUS_EXTRANET is required!");
		}
		int status = ASRController.STATUS_UNKNOWN;
		
		// XXX_END_XX
		String netStatus = ASRController.STATUS_INTRANET == net ? "IN" : "EX";
		// Same format as open but with _END_, e.g. "PKI_END_EX\n" for net 1.
		String command = new StringBuffer(this.applicationId)
				                .append("_END_")
						        .append(netStatus)
						        .append("\n")
						        .toString();
		String readString = doASRCommand(command);
		if (null == readString) {readString = "";}
		readString = readString.toUpperCase();
		if (readString.startsWith("Y")) {
			status = net;
		} else {
			status = ASRController.STATUS_FAILED;
		}
		return status;
	}

	public int getStatus() {
		int status = ASRController.STATUS_UNKNOWN;
		
		String readString = doASRCommand("NET_ST\n");
		if (null == readString) {
			readString = "";
		}
		readString = readString.toUpperCase();
		// An empty reply from a failed exchange falls through to STATUS_NOREPLY, and "NOASR" maps
		// to STATUS_NOASRDEV.
		if (readString.startsWith("I")) {
			status = ASRController.STATUS_INTRANET;
		} else if (readString.startsWith("E")) {
			status = ASRController.STATUS_EXTRANET;
		} else if (readString.startsWith("N")) {
			status = ASRController.STATUS_NOASRDEV;
		} else {
			status = ASRController.STATUS_NOREPLY;
		}
		return status;
	}
	
	/**
	 * Returns the reply text or, after logging any exception at debug level, an empty string.
	 */
	protected String doASRCommand(String command) {
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("ASR Request: ").append(command).toString());
		}
		
		Socket socket = null;
		OutputStream os = null;
		BufferedOutputStream bos = null;
		DataOutputStream dos = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		
		String readString = "";
		try {
			InetAddress addr = InetAddress.getByName(this.server);
			socket = new Socket(addr, this.port);
			os = socket.getOutputStream();
			bos = new BufferedOutputStream(os);
			dos = new DataOutputStream(bos);
			// Encodes with the platform default charset.
			byte [] cmdBytes = command.getBytes();
			int cmdBytesLen = cmdBytes.length;
			dos.write(cmdBytes, 0, cmdBytesLen);
			dos.flush();
			
			is = socket.getInputStream();
			// Buffer and array both hold RESPONSE_SIZE bytes, so a longer reply is cut to 128
			// bytes.
			bis = new BufferedInputStream(is, ASRController.RESPONSE_SIZE);
			dis = new DataInputStream(bis);
			byte [] readBytes = new byte[ASRController.RESPONSE_SIZE];
			int readLen = dis.read(readBytes, 0, ASRController.RESPONSE_SIZE);
			// Read until at least RESPONSE_MIN_SIZE bytes arrived; the reply ends at the first NUL byte
			do {
				// Example: if the first read returns 1 byte, the next read fills from offset 1 and
				// the count grows by its length; once 2 or more bytes are held, the reply is
				// decoded.
				if (readLen < ASRController.RESPONSE_MIN_SIZE) {
					readLen += dis.read(readBytes, readLen,
							            ASRController.RESPONSE_SIZE - readLen);
					continue;
				}
				// i stops at the first NUL or at readLen, so "YES\0" becomes "YES"; without a NUL
				// every byte read is kept, including a trailing newline.
				int i = 0;
				for ( ; i < readLen; i++) {
					if (0 == readBytes[i]) {
						break;
					}
				}
				
				readString = new String(readBytes, 0, i);
				break;
			} while (true);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Error during ASR command!", e);
			}
		} finally {
			// Each close is guarded on its own so one failure does not skip the rest; the socket
			// closes last.
			try {if (null != dis) {dis.close();}} catch (Exception ae) {} 
			try {if (null != bis) {bis.close();}} catch (Exception ae) {}
			try {if (null != is) {is.close();}} catch (Exception ae) {}
			try {if (null != dos) {dos.close();}} catch (Exception ae) {}
			try {if (null != bos) {bos.close();}} catch (Exception ae) {}
			try {if (null != os) {os.close();}} catch (Exception ae) {}
			try {if (null != socket) {socket.close();}} catch (Exception ae) {}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("ASR Response: ").append(readString).toString());
		}
		return readString;
	}
}
