package com.hs.frmwk.hnet.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The default SocketFactory: plain java.net.Socket connections.
 */
public class DefaultSocketFactory extends SocketFactory
{
	public DefaultSocketFactory()
	{
		super();
	}

	/** @see SocketFactory#createSocket(String, int) */
	public Socket createSocket(String host, int port)
		throws IOException
	{
		return new Socket(host, port);
	}

	/** @see SocketFactory#createSocket(InetAddress, int) */
	public Socket createSocket(InetAddress address, int port)
		throws IOException
	{
		return new Socket(address, port);
	}

	/** @see SocketFactory#createSocket(InetAddress, int, InetAddress, int) */
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException
	{
		return new Socket(address, port, localAddress, localPort);
	}
}
