package com.hs.frmwk.util.hcomp;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads the HC20 compressed format written by HC20OutputStream.
 */
public class HC20InputStream extends InflaterInputStream
{
	/**
	 * Reads and checks the "HC20" mark, then prepares the decompression.
	 *
	 * @param in underlying stream
	 * @param size buffer size
	 * @throws IOException if the stream does not start with the mark
	 */
	public HC20InputStream(InputStream in, int size)
		throws IOException
	{
		super(readMark(in), new Inflater(), size);
	}

	/**
	 * Closes the underlying stream and frees the inflater.
	 */
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			inf.end();
		}
	}

	private static InputStream readMark(InputStream in)
		throws IOException
	{
		byte[] mark = HC20OutputStream.MARK;
		for (int i = 0; i < mark.length; i++)
		{
			if (in.read() != mark[i])
			{
				throw new IOException("Not in HC20 format");
			}
		}
		return in;
	}
}
