// Stands in for com.hs.net.sopool.PoolableSocket of the maker's socket-pool library, which can't be had:
// a socket whose close() is only real in real-close mode, so a pooled connection stays open for reuse.
package com.hs.net.sopool;

import java.io.IOException;
import java.net.Socket;

/**
 * A socket that can be kept open across close() calls for reuse.
 */
public class PoolableSocket extends Socket
{
    private boolean realCloseMode = true;

    /**
     * An unconnected socket, e.g. for ServerSocket.implAccept.
     */
    public PoolableSocket()
    {
        super();
    }

    /**
     * A socket connected to the given host and port.
     */
    public PoolableSocket(String host, int port) throws IOException
    {
        super(host, port);
    }

    /**
     * When true, close() really closes the socket; when false, close() leaves it open for reuse.
     */
    public void setRealCloseMode(boolean realCloseMode)
    {
        this.realCloseMode = realCloseMode;
    }

    public boolean getRealCloseMode()
    {
        return this.realCloseMode;
    }

    public synchronized void close() throws IOException
    {
        if (this.realCloseMode)
        {
            super.close();
        }
    }
}
