package com.hs.frmwk.hnet.transport.tcp;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.net.sopool.PoolableSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A channel class that wraps a Socket instance as the channel source.
 * This class serves as a wrapper for channel source to the HNet transport layer.
 */
public class HNetSocketChannel implements HNetChannel
{
	/**
	 * Null until set by the constructor or setSocket. The stream getters need it: with null they
	 * throw HNetException with GENERAL_ERROR.
	 */
	private Socket socket = null;
	private HNetChannel next = null;
	private boolean socketPoolEnabled = false;
	
	public HNetSocketChannel()
	{
	}

	public HNetSocketChannel(Socket socket)
	{
		this.socket = socket;
	}
	
	/**
	 * Set next HNetChannel in the chain.
	 * @param next
	 */
	public void setNext(HNetChannel next)
	{
		this.next = next;
	}
	
	/**
	 * Returns the next HNetChannel in the chain.
	 * @return HNetChannel
	 */
	public HNetChannel getNext()
	{ 
		return next;
	}
	
	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getChannelSource()
	 */
	public Object getChannelSource()
	{
		return getSocket();
	}
	
	/**
	 * Set channel source as a Socket instance.
	 * @param socket
	 */
	public void setSocket(Socket socket)
	{
		this.socket = socket;
	}
	
	/**
	 * Returns channel source as a Socket instance.
	 * @return Socket instance.
	 */
	public Socket getSocket()
	{
		return socket;
	}
	
    /* (non-Javadoc)
     * @see com.hs.frmwk.hnet.transport.HNetChannel#getInputStream()
     */
    public InputStream getInputStream()
    {
        // Each call wraps the socket stream in a new buffer, and bytes buffered by an earlier
        // wrapper are not seen by a new one. Obtain each stream once per connection, as
        // HNetTcpConnection.setChannel does.
        InputStream in = null;
        try
        {
            in = new DataInputStream(new BufferedInputStream(
            		socket.getInputStream()
            		, HNetConstants.BUFFER_LEN));
        }
        catch (IOException e)
        {
        	// An IOException from the socket maps to NET_IO_ERROR; any other exception maps to
        	// GENERAL_ERROR.
        	throw new HNetException(
        			HNetException.NET_IO_ERROR, 
					"Cannot open socket input stream.", 
					e);
        }
        catch (Exception e)
        {
        	throw new HNetException(
        			HNetException.GENERAL_ERROR, 
					"Cannot open socket input stream.", 
					e);
        }
        return in;
    }

    /* (non-Javadoc)
     * @see com.hs.frmwk.hnet.transport.HNetChannel#getOutputStream()
     */
    public OutputStream getOutputStream()
    {
        OutputStream out = null;
        try
        {
			// Writes are buffered up to BUFFER_LEN bytes and reach the socket only on flush or
			// close.
			out = new DataOutputStream(new BufferedOutputStream(
        			socket.getOutputStream()
        			, HNetConstants.BUFFER_LEN));
        }
        catch (IOException e)
        {
        	throw new HNetException(
        			HNetException.NET_IO_ERROR, 
					"Cannot open socket output stream.", 
					e);
        }
        catch (Exception e)
        {
        	throw new HNetException(
        			HNetException.GENERAL_ERROR, 
					"Cannot open socket output stream.", 
					e);
        }
        return out;
    }

	/**
	 * Set socket pool enabled/disabled.
	 * @param sockPoolEnabled
	 */
	public void setSocketPoolEnabled(boolean sockPoolEnabled)
	{
		this.socketPoolEnabled = sockPoolEnabled;
	}
	
	/**
	 * Returns true if socket pool is enabled; otherwise, false.
	 * @return true if socket pool is enabled; otherwise, false.
	 */
	public boolean getSocketPoolEnabled()
	{
		return socketPoolEnabled;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setDirty(boolean)
	 */
	public void setDirty(boolean dirty)
	{
		// Only a pooled socket has a close mode; with pooling off this call does nothing.
		if (socketPoolEnabled)
		{
			// If the socket is not a PoolableSocket, the cast throws, the exception is swallowed,
			// and the call has no effect.
			try
			{
				((PoolableSocket) socket).setRealCloseMode(dirty);
			}
			catch (Exception e)
			{
				// ignore any exception
			}
		}
	}

    // ------------------------------------------------------< logging >---

    static Logger logger = Logger.getLogger(HNetSocketChannel.class);
}
