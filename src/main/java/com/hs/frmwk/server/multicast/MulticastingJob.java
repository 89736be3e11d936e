package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.util.StringUtils;

import java.io.File;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Hands one queued multicast message (text "hnm://&lt;targetId&gt;/&lt;file&gt;")
 * to its target server: the attachments of the spooled message file
 * (getCachedAttachmentInfo and sendMulticastAttachment, resuming a part the
 * target already has), then the message file (sendMulticastMsg), which the
 * target stores and dispatches. The spool files are then deleted unless kept,
 * and the success listener is told; on any failure the exception listener.
 */
public class MulticastingJob implements Runnable
{
	static Logger logger = Logger.getLogger(MulticastingJob.class);

	private MulticastSuccessListener successListener = null;
	private MulticastExceptionListener exceptionListener = null;
	private Message message = null;
	private boolean keepAttachments = false;
	private boolean keepMessage = false;

	/**
	 * @param successListener told when the message has been delivered
	 * @param exceptionListener told when it could not be delivered
	 * @param message the queue message
	 * @param keepAttachments keep the spooled attachments after delivery
	 * @param keepMessage keep the spooled message file after delivery
	 */
	public MulticastingJob(MulticastSuccessListener successListener, MulticastExceptionListener exceptionListener,
		Message message, boolean keepAttachments, boolean keepMessage)
	{
		this.successListener = successListener;
		this.exceptionListener = exceptionListener;
		this.message = message;
		this.keepAttachments = keepAttachments;
		this.keepMessage = keepMessage;
	}

	/**
	 * Delivers the message to its target server.
	 */
	public void run()
	{
		try
		{
			int targetId = message.getIntProperty("targetId");
			String[] tokens = StringUtils.split(((TextMessage) message).getText(), "/");
			String name = tokens[tokens.length - 1];
			String multicastDir = (String) new InitialContext().lookup(HNetConstants.MULTICAST_DIR_PATH);
			File dir = new File(new File(multicastDir, HNetConstants.MULTICAST_OUT), String.valueOf(targetId));
			File messageFile = new File(dir, name);
			File attachDir = new File(dir, name + HNetConstants.MULTICAST_ATT_DIR_POSTFIX);
			if (!messageFile.isFile())
			{
				throw new JMSException("No spooled message file: " + messageFile);
			}

			ConnectionSource cs = ConnectionSourceRepository.getConnectionSource(targetId);
			if (null == cs)
			{
				throw new JMSException("Unknown target server: " + targetId);
			}
			SystemServiceStub stub = new SystemServiceStub();
			stub.setConnectionSource(cs);
			int senderId = ConnectionSourceRepository.getLocalServerId();
			ReturnCode rc = new ReturnCode();

			for (int n = 1; ; n++)
			{
				File attach = new File(attachDir, name + "." + n);
				if (!attach.isFile())
				{
					break;
				}
				LongHolder offset = new LongHolder();
				LongHolder modifiedTime = new LongHolder();
				stub.getCachedAttachmentInfo(senderId, name, n, rc, offset, modifiedTime);
				check(rc, "getCachedAttachmentInfo", attach);
				// resume from the cached part only if it was made from this spooled file
				long from = (offset.getValue() <= attach.length() && modifiedTime.getValue() >= attach.lastModified())
					? offset.getValue() : 0L;
				if (0L == from || from < attach.length())
				{
					stub.sendMulticastAttachment(senderId, name, n, from, new HNetFile(new HNetFileStoreToFile(attach, from)), rc);
					check(rc, "sendMulticastAttachment", attach);
				}
			}
			stub.sendMulticastMsg(senderId, name, new HNetFile(new HNetFileStoreToFile(messageFile)), rc);
			check(rc, "sendMulticastMsg", messageFile);
			if (logger.isDebugEnabled())
			{
				logger.debug("Multicasted " + messageFile + " to server " + targetId);
			}

			if (!keepAttachments)
			{
				File[] attachs = attachDir.listFiles();
				for (int i = 0; null != attachs && i < attachs.length; i++)
				{
					attachs[i].delete();
				}
				attachDir.delete();
			}
			if (!keepMessage)
			{
				messageFile.delete();
				new File(dir, "_" + name).delete();
			}
			successListener.onSucceeded(message);
		}
		catch (JMSException e)
		{
			exceptionListener.onMulticastException(e, message);
		}
		catch (Exception e)
		{
			exceptionListener.onMulticastException(new JMSException(String.valueOf(e.getMessage())), message);
		}
	}

	private static void check(ReturnCode rc, String command, File file) throws JMSException
	{
		if (rc.isFailed())
		{
			throw new JMSException(command + " of " + file + " failed: " + rc.getValue());
		}
	}
}
