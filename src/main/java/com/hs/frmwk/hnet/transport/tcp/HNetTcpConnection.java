/*
 * Stream-based transport that marshals a list of parameters to a channel's output stream and
 * unmarshals replies from its input stream into the same parameter objects. setChannel must come
 * first, because it fetches both streams once, and every later send, receive and close uses those
 * cached streams. A successful sendAll empties the list again, so parameters added afterwards act
 * as targets for receiveAll. Any failure marks the channel dirty before the exception propagates,
 * and an optional listener is told how many bytes each parameter moved.
 */
package com.hs.frmwk.hnet.transport.tcp;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Socket implementation of the HNetTransport interface.
 */
public class HNetTcpConnection implements HNetTransport
{
    private HNetChannel  channel			= null;
	/**
	 * Cached from the channel in setChannel; null until then.
	 */
	private InputStream in 		= null;
	private OutputStream out 	= null;
	private int			paramCount			= 0;
	private List		params				= null;
	private IntHolder	totalSizeHolder		= null;
	private CommandIdHolder commandIdHolder	= null;
	private int			contextCommandId	= 0;
	
	/**
	 * Null disables progress reporting; sendAll and receiveAll choose their loop by this.
	 */
	private HNetProgressListener progressListener = null;

	/**
     * Default Constructor.
     */
    public HNetTcpConnection()
    {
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
		// Streams are requested once here; the socket channel builds new buffered wrappers on each
		// call, so caching keeps one buffer per direction.
		this.in = this.channel.getInputStream();
		this.out = this.channel.getOutputStream();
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
        this.progressListener = listener;
    }

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getInputStream()
	 */
	public InputStream getInputStream()
	{
		return in;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getOutputStream()
	 */
	public OutputStream getOutputStream()
	{
		return out;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#setCommandId(int)
	 */
	public void setCommandId(int commandId)
	{
		commandIdHolder.setValue(commandId);
		// Also sets the context id, so the two stay equal unless setContextCommandId is called
		// afterwards.
		setContextCommandId(commandId);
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
	
	public int getContextCommandId()
	{
	    return contextCommandId;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#add(com.hs.frmwk.hnet.HNetMarshal)
	 */
	public void add(HNetMarshal param)
	{
		// There is no context check here; every parameter is appended and its byte length added to
		// the total, for example 4 and 10 bytes give a total of 14 and a count of 2.
		params.add(param);
	    totalSizeHolder.setValue(totalSizeHolder.getValue() + param.getByteLength());
	    ++paramCount;
	    if (logger.isDebugEnabled())
		{
			logger.debug("Parameter added: " + param);
			logger.debug("Current Total Size: " + totalSizeHolder.getValue());
			logger.debug("Parameter Count: " + paramCount);
		}
	}
	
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
		boolean succeeded = false;
		if (logger.isDebugEnabled())
		{
			logger.debug("sendAll(" + withTotalSize + ") called...");
		}
		try
	    {
			// The command id is written and flushed on its own, but only when a total size is
			// requested and the id is positive; an id of 0 or below sends no id.
			if (withTotalSize && commandIdHolder.getValue() > 0)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Marshaling commandId: " + commandIdHolder.getValue());
				}
				commandIdHolder.marshal(out);
				out.flush();
			}
			if (withTotalSize)
			{
				// The total is the sum of the byte lengths of the added parameters and is written
				// ahead of them.
				totalSizeHolder.marshal(out);
			}
			Iterator it = null;
			HNetMarshal p = null;
			if (logger.isDebugEnabled())
			{
				logger.debug("parameter count: " + params.size());
			}
			it = params.iterator();
			// Both branches write the same bytes; only the second reports progress.
			if (null == progressListener)
			{
				while (it.hasNext())
				{
		    		p = (HNetMarshal) it.next();
					if (logger.isDebugEnabled())
					{
						logger.debug("Marshaling parameter: " + p);
					}
		    		p.marshal(out);
		    	}
			}
			else
			{
				while (it.hasNext())
				{
		    		p = (HNetMarshal) it.next();
					if (logger.isDebugEnabled())
					{
						logger.debug("Marshaling parameter: " + p);
					}
		    		p.marshal(out);
		    		// File parameters are not reported here, so the listener gets byte counts only
		    		// for other parameter types.
		    		if (!(p instanceof HNetFile) 
					        && !(p instanceof HNetFileArrayList)
					        )
					{
						progressListener.progressed(p.getByteLength());
					}
		    	}
			}
	    	out.flush();
	    	succeeded = true;
	    	// If marshaling throws, this line is skipped and the list still holds the parameters;
	    	// otherwise list, total and count end empty or zero.
	    	clearParams();
	    	return succeeded;
	    }
	    catch (HNetException e)
	    {
	    	// For a pooled socket channel, marking it dirty passes true to the socket's real-close
	    	// mode.
	    	channel.setDirty(true);
	    	throw e;
	    }
	    catch (Exception e)
	    {
	    	channel.setDirty(true);
	    	// Other failures, IOException included, are wrapped with the send error code.
	    	throw new HNetException(
	    			HNetException.CANNOT_SEND_PARAMS, 
					e);
	    }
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
		boolean succeeded = false;
		if (logger.isDebugEnabled())
		{
			logger.debug("receiveAll(" + withTotalSize + ") called...");
		}
	    try
	    {
			if (withTotalSize)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Unmarshaling totalSize: " + totalSizeHolder.getValue());
				}
				// Reads the total into the same holder, overwriting the sum built up by add().
				totalSizeHolder.unmarshal(in);
			}
			Iterator it = params.iterator();
			if (null == progressListener)
			{
				while (it.hasNext())
				{
					// Each parameter object is filled in place from the stream in list order, so
					// the list order must match the order of the incoming data.
					HNetMarshal param = (HNetMarshal) it.next();
					if (logger.isDebugEnabled())
					{
						logger.debug("Unmarshaling parameter: " + param);
					}
					param.unmarshal(in);
					if (param instanceof ReturnCode)
	  				{
	  					ReturnCode rc = (ReturnCode) param;
	  					int rcCode = rc.getValue();
	  					// A nonzero ReturnCode ends reading early, and nothing more is read from
	  					// the stream. Example: with the list [ReturnCode, String], a code of 5
	  					// leaves the String holder untouched.
	  					if (0 != rcCode)
	  					{
	  						// stop un-marshaling on a non-success return code
	  						break;
	  					}
	  				}
				}
			}
			else
			{
				while (it.hasNext())
				{
					HNetMarshal param = (HNetMarshal) it.next();
					if (logger.isDebugEnabled())
					{
						logger.debug("Unmarshaling parameter: " + param);
					}
					param.unmarshal(in);
					// Every parameter, file types included, is reported here after it is read.
					progressListener.progressed(param.getByteLength());
					if (param instanceof ReturnCode)
	  				{
	  					ReturnCode rc = (ReturnCode) param;
	  					int rcCode = rc.getValue();
	  					if (0 != rcCode)
	  					{
	  						// stop un-marshaling on a non-success return code
	  						break;
	  					}
	  				}
				}
			}
	    }
	    catch (HNetException e)
	    {
	    	channel.setDirty(true);
	    	throw e;
	    }
	    catch (Exception e)
	    {
	    	channel.setDirty(true);
	    	throw new HNetException(
	    			HNetException.CANNOT_RECEIVE_PARAMS, 
					e);
	    }
		// The list is not cleared here, so the caller can read the filled parameters afterwards.
		succeeded = true;
	    return succeeded;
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
		params.clear();
		totalSizeHolder.setValue(0);
		paramCount = 0;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#close()
	 */
	public void close()
	{
		// These locals shadow the fields, and the getters return the cached streams. Each close
		// runs in its own try, so a failure on the input side still lets the output close, and all
		// errors are ignored.
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = getInputStream();
		}
		catch (Exception ignore)
		{
		}
		try
		{
			out = getOutputStream();
		}
		catch (Exception ignore)
		{
		}
		if (null != in)
		{
			try
			{
				in.close();
			}
			catch (Exception ignore)
			{
			}
		}
		if (null != out)
		{
			try
			{
				out.close();
			}
			catch (Exception ignore)
			{
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#getParamList()
	 */
	public List getParamList()
	{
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
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#send(byte[], int, int)
	 */
	public int send(byte[] buffer, int off, int len) throws HNetException
	{
		int writeLen = 0;
		try
		{
			// The whole range is written and flushed at once, so success always returns len.
			out.write(buffer, off, len);
			out.flush();
			writeLen = len;
		}
		catch (IOException e)
		{
			channel.setDirty(true);
			throw new HNetException(
	    			HNetException.CANNOT_SEND_PARAMS, 
					e);
		}
		return writeLen;
	}
	
	/* (non-Javadoc)
	 * @see com.hs.frmwk.hnet.transport.HNetTransport#receive(byte[], int, int)
	 */
	public int receive(byte[] buffer, int off, int len) throws HNetException
	{
		int readLen = -1;
		try
		{
			// The count comes straight from IOUtils.read; on IOException the channel is marked
			// dirty and a receive error is thrown instead.
			readLen = IOUtils.read(in, buffer, off, len);
		}
		catch (IOException e)
		{
			channel.setDirty(true);
			throw new HNetException(
	    			HNetException.CANNOT_RECEIVE_PARAMS, 
					e);
		}
		return readLen;
	}

    // ------------------------------------------------------< logging >---

    static Logger logger = Logger.getLogger(HNetTcpConnection.class);
}
