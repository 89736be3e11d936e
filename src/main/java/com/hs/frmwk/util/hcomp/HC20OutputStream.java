package com.hs.frmwk.util.hcomp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the HC20 compressed format: the 4-byte mark "HC20" followed by
 * a zlib (deflate) stream. Read it back with HC20InputStream.
 */
public class HC20OutputStream extends DeflaterOutputStream
{
	/** the mark at the head of an HC20 stream */
	static final byte[] MARK = new byte[] { 'H', 'C', '2', '0' };

	/**
	 * Writes the mark and prepares the compressed stream.
	 *
	 * @param out underlying stream
	 * @param size buffer size
	 * @throws IOException if the mark cannot be written
	 */
	public HC20OutputStream(OutputStream out, int size)
		throws IOException
	{
		super(writeMark(out), new Deflater(), size);
	}

	/**
	 * Finishes the compressed data, closes the underlying stream and frees the deflater.
	 */
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			def.end();
		}
	}

	private static OutputStream writeMark(OutputStream out)
		throws IOException
	{
		out.write(MARK);
		return out;
	}
}
