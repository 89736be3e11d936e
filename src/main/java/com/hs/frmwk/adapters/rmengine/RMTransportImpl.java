/*
 * Performs one blocking request/reply exchange with an RM engine per call. It opens a new socket
 * to the configured server and port, writes two marker bytes and then the serialized message, and
 * reads a single serialized reply object through a class filter. All streams and the socket are
 * closed before returning. Nothing is kept between calls apart from the server and port.
 */
package com.hs.frmwk.adapters.rmengine;

import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.hip.rmengine.bridge.ServerMsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

import org.apache.log4j.Logger;

public class RMTransportImpl implements RMTransport, Serializable {

	static Logger logger = Logger.getLogger(RMTransportImpl.class);
	
	/**
	 * Written raw before the serialized message so they precede the object stream header.
	 */
	public static final byte[] RM_SEND_MARKS = new byte[] { 0x34, 0x31 }; //'4' '1'
	public static final int BUFFER_LEN = 4096;
	private String server = null;
	private int port = 0;
	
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
	
	public Object sendAndReceive(ServerMsg msg) throws Exception {
		
		Object o = null;
		
		Socket socket = null;
		OutputStream os = null;
		BufferedOutputStream bos = null;
		ObjectOutputStream oos = null;
		
		InputStream is = null;
		BufferedInputStream bis = null;
		ObjectInputStream ois = null;
		
		try {
			
			if(logger.isDebugEnabled()) logger.debug("Will make socket to " + server + ":" + port);
			socket = new Socket(server, port);
			if(logger.isDebugEnabled()) logger.debug("Socket created: " + socket);
			
			os = socket.getOutputStream();
			is =  socket.getInputStream();
			
			bos = new BufferedOutputStream(os);
			bis = new BufferedInputStream(is);
			
			if(logger.isDebugEnabled()) logger.debug("Will write header.");
			// Flushed before the ObjectOutputStream is created, because its constructor writes its
			// own stream header.
			bos.write(RM_SEND_MARKS);
			bos.flush();
			if(logger.isDebugEnabled()) logger.debug("Has written header.");
	
			oos = new ObjectOutputStream(bos);
			
			if(logger.isDebugEnabled()) logger.debug("Will write object body.");
			oos.writeObject(msg);
			oos.flush();
			if(logger.isDebugEnabled()) logger.debug("Has written object body.");
			
			// The ObjectInputStream constructor blocks until the reply header arrives, so it is
			// created only after the request is flushed.
			ois = new ObjectInputStream(bis);
			// 응답으로는 java.*, com.hs.* 클래스와 그 배열만 받는다
			ois.setObjectInputFilter(ObjectHolder.CLASS_FILTER);
			
			if(logger.isDebugEnabled()) logger.debug("Will read object.");
			o = ois.readObject();
			if(logger.isDebugEnabled()) logger.debug("Has read object: " + o);
			
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			
			// Close failures are ignored so every stream and the socket are still attempted; the
			// socket is closed last.
			if(null != oos) {
				try {
					oos.close();
				} catch(Exception e){}
			}
			if(null != bos) {
				try {
					bos.close();
				} catch(Exception e){}
			}
			if(null != os) {
				try {
					os.close();
				} catch(Exception e){}
			}
			if(null != ois) {
				try {
					ois.close();
				} catch(Exception e){}
			}
			if(null != bis) {
				try {
					bis.close();
				} catch(Exception e){}
			}
			if(null != is) {
				try {
					is.close();
				} catch(Exception e){}
			}
			if(null != socket) {
				try {
					socket.close();
				} catch(Exception e){}
			}
			
		}
		
		return o;
	}

}
