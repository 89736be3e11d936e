// Stands in for the RM engine (another product), which can't be had: reads "41" and a serialized
// ServerMsg from each connection, runs it and writes the serialized result back.
package com.hs.hip.rmengine;

import com.hs.hip.rmengine.bridge.ServerMsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A small RM engine: <code>RMEngine [port [address]]</code>, by default 127.0.0.1:7041.
 */
public class RMEngine extends Thread {
	static Logger logger = Logger.getLogger(RMEngine.class);

	private ServerSocket serverSocket = null;

	/**
	 * @param port port to listen on (0: any free port)
	 * @param address address to listen on
	 */
	public RMEngine(int port, String address) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
		setDaemon(true);
	}

	/**
	 * @return the port listened on
	 */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Serves connections, one after another, until the server socket is closed.
	 */
	public void run() {
		while (!serverSocket.isClosed()) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				byte[] marks = new byte[2];
				in.readFully(marks);
				if ('4' != marks[0] || '1' != marks[1]) {
					throw new IOException("Unknown header: " + new String(marks));
				}
				ServerMsg msg = (ServerMsg) new ObjectInputStream(in).readObject();
				Object result = msg.run();
				ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				out.writeObject(result);
				out.flush();
			} catch (Exception e) {
				if (!serverSocket.isClosed()) logger.warn("Cannot serve message: " + e, e);
			} finally {
				try { if (null != socket) socket.close(); } catch (Exception ce) {}
			}
		}
	}

	/**
	 * Stops listening.
	 */
	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		RMEngine engine = new RMEngine(args.length > 0 ? Integer.parseInt(args[0]) : 7041,
				args.length > 1 ? args[1] : "127.0.0.1");
		System.out.println("RM engine listening on port " + engine.getPort());
		engine.run();
	}
}
