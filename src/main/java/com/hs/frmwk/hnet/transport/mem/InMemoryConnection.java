/*
 * Transport that performs no stream I/O. While no context command id is set, added parameters are
 * collected in a list with a running byte total and count, and close() hands the whole connection
 * to the processor taken from the channel's source. The send and receive methods only log and
 * report success, or return fixed byte counts. setChannel must therefore be called before close,
 * and the channel's source must be an InMemoryProcessor.
 */
package com.hs.frmwk.hnet.transport.mem;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.InMemoryProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * In-memory implementation of the HNetTransport interface for requests
 * handled by the In-Memory Processor.
 */
public class InMemoryConnection implements HNetTransport
{
    /**
     * Only read in close(), where its source supplies the processor.
     */
    private HNetChannel  channel			= null;
	private int			paramCount			= 0;
	private List		params				= null;
	private IntHolder	totalSizeHolder		= null;
	private CommandIdHolder commandIdHolder	= null;
	/**
	 * Zero means no context; any nonzero value makes add() drop new parameters.
	 */
	private int			contextCommandId	= 0;

	/**
     * Default Constructor.
     */
    public InMemoryConnection()
    {
        // All three are created up front so add() and clearParams() never meet a null holder or
        // list.
        commandIdHolder 	= new CommandIdHolder();
        totalSizeHolder 	= new IntHolder();
        params				= new ArrayList();
    }

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#setChannel(com.hs.frmwk.hnet.transport.HNetChannel)
	 */
	public void setChannel(HNetChannel channel)
	{
		this.channel = channel;
	}

	public HNetChannel getChannel()
	{
		return channel;
	}
	
	/**
     * @see com.hs.frmwk.hnet.transport.HNetTransport#setProgressListener(
     * com.hs.frmwk.hnet.transport.HNetProgressListener)
     */
    public void setProgressListener(HNetProgressListener listener)
    {
        // dummy implementation
    }

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getInputStream()
	 */
	public InputStream getInputStream()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getOutputStream()
	 */
	public OutputStream getOutputStream()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#setCommandId(int)
	 */
	public void setCommandId(int commandId)
	{
		commandIdHolder.setValue(commandId);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getCommandId()
	 */
	public int getCommandId()
	{
		return commandIdHolder.getValue();
	}
	
	/**
	 * Set context command id.
	 * @param contextCommandId
	 */
	public void setContextCommandId(int contextCommandId)
    {
        this.contextCommandId = contextCommandId;
    }
	
	/**
	 * Returns context command id.
	 * @return context CommandId.
	 */
	public int getContextCommandId()
	{
	    return contextCommandId;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#add(com.hs.frmwk.hnet.HNetMarshal)
	 */
	public void add(HNetMarshal param)
	{
		// A parameter is recorded only when no context command id is set; with a nonzero id the
		// call does nothing, so list, count and total stay unchanged. Example: adding parameters
		// of 4 and 10 bytes with the id at 0 gives a count of 2 and a total of 14.
		if (0 == contextCommandId)
	    {
			params.add(param);
		    totalSizeHolder.setValue(totalSizeHolder.getValue() + param.getByteLength());
		    ++paramCount;
	    }
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#sendAll()
	 */
	public boolean sendAll() throws HNetException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("sendAll() called...");
		}
		return sendAll(false);
	}
	
	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#sendAll(boolean)
	 */
	public boolean sendAll(boolean withTotalSize) throws HNetException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("sendAll(" + withTotalSize + ") called...");
		}
		// Nothing is written; the parameters stay in the list for the processor and the result is
		// always true.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#receiveAll()
	 */
	public boolean receiveAll() throws HNetException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("receiveAll() called...");
		}
		return receiveAll(false);
	}
	
	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#receiveAll(boolean)
	 */
	public boolean receiveAll(boolean withTotalSize) throws HNetException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("receiveAll(" + withTotalSize + ") called...");
		}
		// No input is read here; the method always reports success.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getParamList()
	 */
	public List getParamList()
	{
		// Returns the field itself, not a copy, so whoever holds it sees and can change the
		// collected parameters.
		return params;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getParamCount()
	 */
	public int getParamCount()
	{
		return paramCount;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#clearParams()
	 */
	public void clearParams()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("clearParams() called...");
		}
		// List, byte total and count are reset together so they stay consistent with one another.
		params.clear();
		totalSizeHolder.setValue(0);
		paramCount = 0;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#close()
	 */
	public void close()
	{
	    ((InMemoryProcessor) channel.getChannelSource()).process(this);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#send(byte[], int, int)
	 */
	public int send(byte[] buffer, int off, int len) throws HNetException
	{
		// No bytes are written; 0 is always returned.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#receive(byte[], int, int)
	 */
	public int receive(byte[] buffer, int off, int len) throws HNetException
	{
		// Always -1, the usual end-of-data value for stream-style reads.
		return -1;
	}

    // ------------------------------------------------------< logging >---

    static Logger logger = Logger.getLogger(InMemoryConnection.class);

}
