/*
 * Builds HNetTransport objects for a ConnectionSource according to its type. TCP and pooled TCP
 * get a socket-backed connection, multicast gets a chain of file-based channels, and queue and
 * memory types each get their own channel. Two JVM system properties, read once when the class
 * loads, set TCP_NODELAY and choose between the fast and plain file-system multicast channels. The
 * multicast directory and outbound queue source are shared static state, looked up through JNDI on
 * the first multicast request. The overload without retry arguments uses the defaults from
 * HNetTransportFactory.
 */
package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.fastfs.HNetFastFileChannel;
import com.hs.frmwk.hnet.transport.fastfs.HNetFastFileConnection;
import com.hs.frmwk.hnet.transport.fs.HNetFileChannel;
import com.hs.frmwk.hnet.transport.fs.HNetFileConnection;
import com.hs.frmwk.hnet.transport.mem.InMemoryChannel;
import com.hs.frmwk.hnet.transport.mem.InMemoryConnection;
import com.hs.frmwk.hnet.transport.mq.HNetQueueConnection;
import com.hs.frmwk.hnet.transport.mq.HNetQueueSourceChannel;
import com.hs.frmwk.hnet.transport.tcp.HNetSocketChannel;
import com.hs.frmwk.hnet.transport.tcp.HNetTcpConnection;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.mq.QueueSource;

import java.io.File;
import java.net.Socket;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DefaultHNetTransportFactory extends HNetTransportFactory {
	static Logger logger = Logger.getLogger(DefaultHNetTransportFactory.class);
	
	/**
	 * Root of the per-target multicast directories; it stays null until initMulticastInfo sets it,
	 * and a null value is what triggers initialization.
	 */
	private static File multicastOutDir = null;
	private static QueueSource multicastOutQueueSource = null;
	
	private static boolean tcpNoDelay = false;
	private static boolean useFastFileSystem = true;
	
	static {
		try {
			String propName = DefaultHNetTransportFactory.class.getName()+".tcpNoDelay";
			// Only the exact value "true" turns the option on.
			tcpNoDelay = "true".equals(System.getProperty(propName)); //false by default !!!
			
			propName = DefaultHNetTransportFactory.class.getName()+".useFastFileSystem";
			// Only the exact value "false" turns it off, so an absent or misspelled value keeps
			// the fast file system channels.
			useFastFileSystem = !"false".equals(System.getProperty(propName)); //true by default !!!
		} catch (Exception e) {
		}
	}
	
	public HNetTransport getTransport() {
		// Returns a TCP connection with no channel attached.
		return new HNetTcpConnection();
	}
	
	public HNetTransport getTransport(ConnectionSource cs, int retryCount, int soTimeout, long retryWait) {
		HNetTransport trans = null;
		
		int type = cs.getType();
		// Types not listed here fall through, and the method then returns null. VIA_TCP and
		// VIA_TCP_POOL share one path and differ later only in timeout and pooling.
		switch (type) {
		case ConnectionSource.VIA_TCP :
			trans = getTcpBasedTransport(cs, retryCount, soTimeout, retryWait);
			break;
		case ConnectionSource.MULTICAST :
			if (useFastFileSystem) {
				trans = getMulticastTransportUsingFFS(cs);
			} else {
				trans = getMulticastTransport(cs);
			}
			break;
		case ConnectionSource.VIA_QUEUE :
			trans = getQueueBasedTransport(cs);
			break;
		case ConnectionSource.VIA_MEMORY :
			trans = getMemeoryBasedTransport(cs);
			break;
		case ConnectionSource.VIA_TCP_POOL :
			trans = getTcpBasedTransport(cs, retryCount, soTimeout, retryWait);
			break;
		}
		
		return trans;
	}	
	
	public HNetTransport getTransport(ConnectionSource cs) {
		return getTransport(cs, DEF_RETRY_COUNT, DEF_SO_TIMEOUT, DEF_RETRY_WAIT);
	}
	
	private HNetTransport getTcpBasedTransport(ConnectionSource cs, int retryCount, int soTimeout, long retryWait) {
		HNetTransport trans = null;
		
		int type = cs.getType();
		Socket socket = null;
		
		Exception socketEx = null;
		// Makes up to retryCount attempts and keeps the last exception as the cause. After each
		// failure it waits retryWait ms on this object's monitor, including after the final
		// attempt. With the defaults, one attempt is made, then one 1000 ms wait before the throw.
		// A retryCount of zero or less makes no attempt and throws without a cause.
		for (int i = 0; i < retryCount; i++) {
			try {
				socket = cs.getSocket();
			} catch (Exception e) {
				socketEx = e;
			}

			if (null != socket) {
				break;
			} else {
				try { synchronized(this) { wait(retryWait); } } catch (InterruptedException ie) { /* Nothing to do */ }
			}
		}
		
		if (null == socket) {
			if (null != socketEx) {
				throw new HNetException(HNetException.CONNECTION_REFUSED, "Connection Refused!", socketEx);
			} else {
				throw new HNetException(HNetException.CONNECTION_REFUSED, "Connection Refused!");
			}
		}

		try {
			// The read timeout is set only for plain TCP, so pooled sockets keep their current
			// setting; failures while setting options are ignored.
			if (type == ConnectionSource.VIA_TCP) {
				socket.setSoTimeout(soTimeout);
			}
			
			if (tcpNoDelay) socket.setTcpNoDelay(tcpNoDelay);
		} catch (Exception e) {
		}
			
		trans = new HNetTcpConnection();
		HNetSocketChannel channel = new HNetSocketChannel(socket);
		// type 4 is the pooled socket connection
		channel.setSocketPoolEnabled(ConnectionSource.VIA_TCP_POOL == type);
		trans.setChannel(channel);
		
		if (logger.isDebugEnabled()) {
			logger.debug("DefaultHNetTransportFactory created socket: " + socket);
			logger.debug("DefaultHNetTransportFactory created transport: " + trans);
		}
		
		return trans;
	}
	
	private HNetTransport getMulticastTransport(ConnectionSource cs) {
		HNetTransport trans = null;
		
		if (logger.isDebugEnabled()) {
			logger.debug("MULTICAST Transport is requested.");
		}
		
		// Initialization runs only while multicastOutDir is null. If the directory gets set but
		// the queue lookup then fails, later calls do not retry, and the queue source stays null.
		if (null == multicastOutDir) {
			initMulticastInfo();
		}
		
		// Each target gets its own subdirectory under the out directory, named by its numeric id
		// and created if missing.
		File mqDir = new File(multicastOutDir, Integer.toString(cs.getId()));
		if (!mqDir.isDirectory()) mqDir.mkdirs();
		
		// Every channel built in one call shares this prefix: "hnm" followed by the current time
		// in milliseconds.
		String msgPrefix = new StringBuffer("hnm").append(System.currentTimeMillis()).toString();
		
		HNetFileChannel channel = new HNetFileChannel(mqDir, msgPrefix, "");
		channel.setTargetId(cs.getId());
		
		if (logger.isDebugEnabled()) {
			logger.debug(
				new StringBuffer("The first channel initialized (").append(cs.getId())
				.append("): ").append(String.valueOf(channel)).toString());
		}
		
		HNetFileChannel itChannel = channel;
		// Walks the ConnectionSource chain and links one channel per source in the same order; the
		// connection gets the head and reaches the rest through getNext.
		for (ConnectionSource it = cs.getNext(); null != it; it = it.getNext()) {
			File mqDirNext = new File(multicastOutDir, Integer.toString(it.getId()));
			if (!mqDirNext.isDirectory()) mqDirNext.mkdirs();
			
			HNetFileChannel next = new HNetFileChannel(mqDirNext, msgPrefix, "");
			next.setTargetId(it.getId());
			
			itChannel.setNext(next);
			
			if (logger.isDebugEnabled()) {
				logger.debug(
					new StringBuffer("The next channel initialized (").append(it.getId())
					.append("): ").append(String.valueOf(next)).toString());
			}
			
			itChannel = next;
		}
		
		HNetFileConnection hnfc = new HNetFileConnection();
		if (logger.isDebugEnabled()) {
			logger.debug("will set channel to HNetFileConnection: "+channel);
		}
		hnfc.setChannel(channel);
		hnfc.setSenderId(ConnectionSourceRepository.getLocalServerId());
		hnfc.setOutQueueSource(multicastOutQueueSource);
		trans = hnfc;
		
		return trans;
	}
	
	/**
	 * Same steps as getMulticastTransport, but using the fast file channel and connection classes.
	 */
	private HNetTransport getMulticastTransportUsingFFS(ConnectionSource cs) {
		HNetTransport trans = null;
		
		if (logger.isDebugEnabled()) {
			logger.debug("MULTICAST Transport is requested.");
		}
		
		if (null == multicastOutDir) {
			initMulticastInfo();
		}
		
		File mqDir = new File(multicastOutDir, Integer.toString(cs.getId()));
		if (!mqDir.isDirectory()) mqDir.mkdirs();
		
		String msgPrefix = new StringBuffer("hnm").append(System.currentTimeMillis()).toString();
		
		HNetFastFileChannel channel = new HNetFastFileChannel(mqDir, msgPrefix, "");
		channel.setTargetId(cs.getId());
		
		if (logger.isDebugEnabled()) {
			logger.debug(
				new StringBuffer("The first channel initialized (").append(cs.getId())
				.append("): ").append(String.valueOf(channel)).toString());
		}
		
		HNetFastFileChannel itChannel = channel;
		for (ConnectionSource it = cs.getNext(); null != it; it = it.getNext()) {
			File mqDirNext = new File(multicastOutDir, Integer.toString(it.getId()));
			if (!mqDirNext.isDirectory()) mqDirNext.mkdirs();
			
			HNetFastFileChannel next = new HNetFastFileChannel(mqDirNext, msgPrefix, "");
			next.setTargetId(it.getId());
			
			itChannel.setNext(next);
			
			if (logger.isDebugEnabled()) {
				logger.debug(
					new StringBuffer("The next channel initialized (").append(it.getId())
					.append("): ").append(String.valueOf(next)).toString());
			}
			
			itChannel = next;
		}
		
		HNetFastFileConnection hnffc = new HNetFastFileConnection();
		if (logger.isDebugEnabled()) {
			logger.debug("will set channel to HNetFileConnection: "+channel);
		}
		hnffc.setChannel(channel);
		hnffc.setSenderId(ConnectionSourceRepository.getLocalServerId());
		hnffc.setOutQueueSource(multicastOutQueueSource);
		trans = hnffc;
		
		return trans;
	}
	
	private HNetTransport getQueueBasedTransport(ConnectionSource cs) {
		HNetTransport trans = new HNetQueueConnection();
		// The queue comes from the ConnectionSource itself, not from JNDI.
		QueueSource qs = cs.getQueueSource();
		trans.setChannel(new HNetQueueSourceChannel(qs));
		
		return trans;
	}
	
	/**
	 * Reads multicast.dir from JNDI and falls back to the relative path "multicast" when it is not
	 * bound; with the fallback on a '/' separator the out directory is multicast/out. It then
	 * looks up the outbound queue source. Any other failure is only logged, and the fields keep
	 * whatever was set before it.
	 */
	private static void initMulticastInfo() {
		try {
			InitialContext context = new InitialContext();
			String multicastDirPath = null;
			try {
				multicastDirPath = (String)context.lookup("multicast.dir");
			} catch (NamingException ne) {
				// not bound: the default below
			}
			if (null == multicastDirPath) {
				multicastDirPath = "multicast";
			}
			
			String multicastOutDirPath = new StringBuffer(multicastDirPath).append(File.separatorChar).append("out").toString();
			multicastOutDir = new File(multicastOutDirPath);
			if (!multicastOutDir.isDirectory()) multicastOutDir.mkdirs();
			multicastOutQueueSource = (QueueSource)context.lookup(HNetConstants.MULTICAST_OUT_QUEUE);
		} catch (Exception e) {
			logger.error("Cannot initialize multicast dir or queue!");
		}
	}
	
	private HNetTransport getMemeoryBasedTransport(ConnectionSource cs) {
		// Each call creates a fresh in-memory channel, and the ConnectionSource is not consulted.
		HNetTransport trans = new InMemoryConnection();
		trans.setChannel(new InMemoryChannel());
		
		return trans;
	}
}
