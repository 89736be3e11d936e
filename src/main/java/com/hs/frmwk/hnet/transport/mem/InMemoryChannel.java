/*
 * Channel whose source is one in-memory command processor rather than a socket or queue. The
 * processor is created by the first instance constructed and kept in a static field for every
 * later instance. Streams are null and the dirty flag is ignored, so the only state is the source
 * and the next-channel link.
 */
package com.hs.frmwk.hnet.transport.mem;

import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.server.CommandProcessor;
import com.hs.frmwk.server.InMemoryProcessor;

import java.io.InputStream;
import java.io.OutputStream;

public class InMemoryChannel implements HNetChannel
{
	private static CommandProcessor processor = null;
	private HNetChannel next = null;

	public InMemoryChannel()
	{
		if (null == processor)
		{
			processor = new InMemoryProcessor();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#getChannelSource()
	 */
	public Object getChannelSource()
	{
		// Returned as a plain Object; InMemoryConnection.close casts it back to InMemoryProcessor
		// and passes itself to it.
		return processor;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetChannel#setDirty(boolean)
	 */
	public void setDirty(boolean dirty)
	{
		// dummy implementation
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
}
