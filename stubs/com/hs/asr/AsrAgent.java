// Stands in for the ASR agent, the device-side network-switch program on 127.0.0.1:6688, which can't be had:
// answers <APP>_START_IN|EX and <APP>_END_IN|EX with YES/NO and NET_ST with IN/EX, keeping the network state.
package com.hs.asr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A small ASR agent: <code>AsrAgent [port [address]]</code>, by default 127.0.0.1:6688.
 * The network is intranet (IN) until an application starts the extranet (EX); an application
 * may not start one network while another application holds the other.
 */
public class AsrAgent extends Thread {
	static Logger logger = Logger.getLogger(AsrAgent.class);

	private ServerSocket serverSocket = null;
	private String net = "IN";
	// application id -> network it started
	private Map holders = new HashMap();

	/**
	 * @param port port to listen on (0: any free port)
	 * @param address address to listen on
	 */
	public AsrAgent(int port, String address) throws IOException {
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
	 * Answers one command per connection until the server socket is closed.
	 */
	public void run() {
		while (!serverSocket.isClosed()) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String reply = answer(in.readLine());
				OutputStream out = socket.getOutputStream();
				out.write((reply + "\n").getBytes());
				out.flush();
			} catch (Exception e) {
				if (!serverSocket.isClosed()) logger.warn("Cannot answer: " + e, e);
			} finally {
				try { if (null != socket) socket.close(); } catch (Exception ce) {}
			}
		}
	}

	/**
	 * @param command a command line
	 * @return the reply
	 */
	synchronized String answer(String command) {
		if (null == command) return "ABNOR";
		if ("NET_ST".equals(command)) return net;
		int start = command.lastIndexOf("_START_");
		int end = command.lastIndexOf("_END_");
		if (start > 0) {
			String app = command.substring(0, start);
			String want = command.substring(start + 7);
			if (!"IN".equals(want) && !"EX".equals(want)) return "NO";
			Iterator it = holders.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				if (!app.equals(e.getKey()) && !want.equals(e.getValue())) return "NO";
			}
			holders.put(app, want);
			net = want;
			return "YES";
		}
		if (end > 0) {
			String app = command.substring(0, end);
			if (!command.substring(end + 5).equals(holders.get(app))) return "NO";
			holders.remove(app);
			if (holders.isEmpty()) net = "IN";
			return "YES";
		}
		return "ABNOR";
	}

	/**
	 * Stops listening.
	 */
	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		AsrAgent agent = new AsrAgent(args.length > 0 ? Integer.parseInt(args[0]) : 6688,
				args.length > 1 ? args[1] : "127.0.0.1");
		System.out.println("ASR agent listening on port " + agent.getPort());
		agent.run();
	}
}
