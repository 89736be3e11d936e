package com.hs.frmwk.server.multicast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads a multicasted message file. The receiver finds the attachments of
 * the message beside it (in "&lt;message file&gt;.d") through getMessageFile().
 */
public class MulticastInputStream extends DataInputStream
{
	private static final int BUFFER_LEN = 4096;

	private File messageFile = null;

	/**
	 * @param messageFile the multicasted message file
	 * @throws FileNotFoundException if the file cannot be opened
	 */
	public MulticastInputStream(File messageFile)
		throws FileNotFoundException
	{
		super(new BufferedInputStream(new FileInputStream(messageFile), BUFFER_LEN));
		this.messageFile = messageFile;
	}

	/**
	 * @return the message file read by this stream
	 */
	public File getMessageFile()
	{
		return messageFile;
	}
}
