package com.hs.frmwk.hnet.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A SocketFactory is a template for creating sockets with custom properties.
 */
public abstract class SocketFactory {

    private static SocketFactory factory = null;

    /**
     * getInstance Returns the default SocketFactory
     * returnVal: Socket Factory Instance
     */
    public static SocketFactory getInstance() {
        // The default factory is built on the first call, and that same instance is returned
        // afterwards. Nothing in this class replaces it.
        if (null == factory) {
            factory = new DefaultSocketFactory();
        }
        return factory;
    }

    public abstract Socket createSocket(String host, int port)
            throws IOException;

    public abstract Socket createSocket(InetAddress address, int port)
            throws IOException;

    public abstract Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException;
}
