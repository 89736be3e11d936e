package com.hs.frmwk.server.sockets;

import com.hs.net.sopool.PoolableSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes plain TCP server sockets whose accepted sockets are PoolableSockets,
 * so that a connection can be kept open across commands.
 */
public class PlainServerSocketFactory implements ServerSocketFactory
{
    public ServerSocket createServerSocket(int port) throws IOException
    {
        return new PoolableServerSocket(port, 50, null);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException
    {
        return new PoolableServerSocket(port, backlog, null);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException
    {
        return new PoolableServerSocket(port, backlog, bindAddress);
    }

    static class PoolableServerSocket extends ServerSocket
    {
        PoolableServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException
        {
            super(port, backlog, bindAddress);
        }

        public Socket accept() throws IOException
        {
            PoolableSocket socket = new PoolableSocket();
            implAccept(socket);
            return socket;
        }
    }
}
