package com.hs.frmwk.server;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the server of the shipped config through Main on a free loopback port, for the test classes that extend it.
 */
public abstract class ShippedServer {
	protected static Main main;
	protected static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is closed before the server binds it, so another process could take it in
		// between.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// Set before start; the shipped config is started with the port handed over only through
		// this system property.
		System.setProperty("hnet.port", String.valueOf(port));
		main = new Main();
		main.start("conf/server.xml");
	}

	@AfterClass
	public static void stopServer() {
		main.stop();
	}
}
