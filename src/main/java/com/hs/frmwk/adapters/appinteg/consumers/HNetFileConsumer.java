package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.hrmi.TcpConnectionSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: Server Framework External Application Integration Framework
 * </p>
 * <p>
 * Description: Consumer to send HNet command files to a server.
 * </p>
 */
public class HNetFileConsumer implements Consumer 
{
	// static logger object
	static Logger logger = Logger.getLogger(HNetFileConsumer.class);

	private String server = "";
	/**
	 * Used when no port is configured.
	 */
	private int port = 9030;

	public HNetFileConsumer() {
	}

	public void setServer(String server) 
	{
		this.server = server;
	}

	public String getServer() 
	{
		return server;
	}

	public void setPort (int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hs.frmwk.adapters.appinteg.Consumer#initialize()
	 */
	public void initialize() 
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hs.frmwk.adapters.appinteg.Consumer#consume()
	 */
	public int consume(ConsumeContext context, Object stuffs)
	throws AppIntegrationException 
	{
		int sc = CONSUME_SUCCEEDED;
		logger.info("Consuming: " + stuffs);

		File file = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		TcpConnectionSource cs = null;

		try 
		{
			file = new File((String)stuffs);
			fis = new FileInputStream (file);
			bis = new BufferedInputStream(fis);

			// 4-digit command id followed by one mark byte
			byte commandIdBuf[] = new byte[5];

			// File layout: 4 ASCII digits of command id, one mark byte, a 4-byte size, then that
			// many parameter bytes, so the header is 9 bytes.
			int readLen = bis.read (commandIdBuf, 0, 5);
			// Non-digit text throws NumberFormatException and returns CONSUME_ERROR_FAIL. Id 0 is
			// only logged and still returns CONSUME_SUCCEEDED.
			int commandId = Integer.parseInt(new String (commandIdBuf,0, 4));
			if (0 == commandId)
			{
				logger.warn("Invalid command Id: 0");
			}
			else
			{
				byte totalSizeBuf[] = new byte[4]; 
				readLen = IOUtils.read (bis, totalSizeBuf, 0, 4);
				int totalSize = NumberUtils.toDecimalNumber(totalSizeBuf);

				// the parameter block must fit in what remains of the file after the 9 header bytes
				if (totalSize < 0 || totalSize > file.length() - 9)
				{
					throw new IOException("Invalid data size: " + totalSize);
				}

				byte params[] = new byte[totalSize];
				readLen = IOUtils.read (bis, params, 0, totalSize);

				// Whatever mark the file held is overwritten, so the server always receives the
				// async command mark.
				commandIdBuf[4] = HNetConstants.ASYNC_COMMAND_MARK;

				cs = new TcpConnectionSource (server, port);
				HNetTransport trans = HNetTransportFactory.getFactory().getTransport(cs);

				byte mark[] = new byte[1];
				// Waits for one byte from the server before sending anything.
				trans.receive(mark, 0, 1);

				// Sent in file order: the id with its mark, the size bytes unchanged, then the
				// parameters.
				trans.send (commandIdBuf, 0, 5);
				trans.send (totalSizeBuf, 0, 4);
				trans.send (params, 0, totalSize);

				cs.close();
				cs = null;
				trans = null;
			}
		}
		catch (Exception e) 
		{
			sc = CONSUME_ERROR_FAIL;
			logger.warn("Failed to consume " + stuffs, e);
		}
		finally
		{
			try { if (null != bis) bis.close(); } catch (Exception e2) {}
			try { if (null != fis) fis.close(); } catch (Exception e2) {}
			// Closes the connection when a failure happens between connecting and the normal
			// close.
			try { if (null != cs) cs.close(); } catch (Exception e2) {} 
		}

		return sc;
	}

}
