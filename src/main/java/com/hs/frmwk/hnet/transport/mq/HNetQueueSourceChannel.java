/*
 * Channel that wraps a QueueSource, set through the constructor or setQueueSource, and exposes it
 * both typed and as a plain Object through getChannelSource. It also holds a link to the next
 * channel in a chain. It offers no streams, returning null for both, and ignores the dirty flag.
 */
package com.hs.frmwk.hnet.transport.mq;

import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.mq.QueueSource;

import java.io.InputStream;
import java.io.OutputStream;

public class HNetQueueSourceChannel implements HNetChannel
{
	private QueueSource qs = null;
	private HNetChannel next = null;

	public HNetQueueSourceChannel()
	{
	}

	public HNetQueueSourceChannel(QueueSource qs)
	{
		this.qs = qs;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setNext(com.hs.frmwk.hnet.transport.HNetChannel)
	 */
	public void setNext(HNetChannel next)
	{
		this.next = next;
	}
	
	public HNetChannel getNext()
	{ 
		return next;
	}

	/**
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getChannelSource()
	 */
	public Object getChannelSource()
	{
		// Delegates to getQueueSource, so it returns null until a queue source has been set.
		return getQueueSource();
	}

	/**
	 * @param qs com.hs.frmwk.mq.QueueSource
	 */
	public void setQueueSource(QueueSource qs)
	{
		this.qs = qs;
	}
	
	public QueueSource getQueueSource()
	{
		return qs;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getInputStream()
	 */
	public InputStream getInputStream()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getOutputStream()
	 */
	public OutputStream getOutputStream()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setDirty(boolean)
	 */
	public void setDirty(boolean dirty)
	{
		// dummy implementation
	}

}
