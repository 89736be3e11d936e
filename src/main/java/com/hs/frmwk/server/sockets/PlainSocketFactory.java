package com.hs.frmwk.server.sockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Makes plain TCP client sockets.
 */
public class PlainSocketFactory implements SocketFactory
{
    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        return new Socket(address, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return new Socket(address, port, localAddress, localPort);
    }
}
