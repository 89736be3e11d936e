/*
 * Stream helpers: copying to end of stream, filling a buffer as far as the stream allows,
 * fixed-width zero-terminated string fields, and bounded copies that can flush after each chunk
 * and report progress. All of them move data in chunks of at most 4096 bytes.
 */
package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.transport.HNetProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils
{
	private static final int BUFFER_LEN = 4096;
	/**
	 * Returns the total number of bytes copied.
	 */
	public static int copy(InputStream in, OutputStream out)
		throws IOException
	{
		int readLen = 0;
		byte[] bytes = new byte[BUFFER_LEN];
		int curRead = in.read(bytes, 0, BUFFER_LEN);
		while (-1 != curRead)
		{
			readLen += curRead;
			out.write(bytes, 0, curRead);
			curRead = in.read(bytes, 0, BUFFER_LEN);
		}
		return readLen;
	}
	/**
	 * Keeps reading until len bytes have arrived or the stream ends, returning the count, which
	 * falls below len only at end of stream.
	 */
	public static int read(InputStream in, byte[] bytes, int offset, int len)
		throws IOException
	{
		int readLen = 0;
		int curRead = 0;
		while (readLen < len)
		{
			curRead = in.read(bytes, offset + readLen, Math.min(BUFFER_LEN, len - readLen));
			if (-1 == curRead)
			{
				break;
			}
			readLen += curRead;
		}
		return readLen;
	}
	/**
	 * Writes exactly size bytes: the string's default-charset bytes cut to size-1, a zero
	 * terminator and zero padding. With size 8, "hello world" is written as "hello w" plus a zero
	 * byte, and 7 is returned.
	 */
	public static int writeCStyleString(OutputStream out, String s,
			int size)
			throws IOException
	{
		byte[] buffer = new byte[size];
		byte[] sbytes = s.getBytes();
		int sbytesLen = Math.min(sbytes.length, size - 1);
		System.arraycopy(sbytes, 0, buffer, 0, sbytesLen);
		buffer[sbytesLen] = 0;
		out.write(buffer, 0, size);
		return sbytesLen;
	}
	/**
	 * Reads a size-byte field and returns null only when the stream is already at its end;
	 * otherwise returns the text before the first zero byte, or all bytes read when none is zero.
	 */
	public static String readCStyleString(InputStream in, int size)
			throws IOException
	{
		byte[] buffer = new byte[size];
		int readLen = in.read(buffer, 0, size);
		if (-1 == readLen)
		{
			return null;
		}
		readLen += read(in, buffer, readLen, size - readLen);
		int i = 0;
		while (i < readLen)
		{
			if (buffer[i] == 0)
			{
				break;
			}
			i += 1;
		}
		return new String(buffer, 0, i);
	}
	public static int writeOutFromInput(OutputStream out, InputStream in,
			int len)
			throws IOException
	{
		return writeOutFromInput(out, in, len, false);
	}
	/**
	 * Copies at most len bytes, stopping early at end of stream, and returns the count; with
	 * autoFlush the output is flushed after every chunk.
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in,
			int len, boolean autoFlush)
			throws IOException
	{
		long readLen = 0;
		long totalLen = NumberUtils.getSafeLong(len);
		int curRead = 0;
		byte[] bytes = new byte[BUFFER_LEN];
		if (autoFlush)
		{
			while (readLen < totalLen)
			{
				curRead = in.read(bytes, 0, Math.min(BUFFER_LEN,(int) (totalLen - readLen)));
				if (-1 == curRead)
				{
					break;
				}
				out.write(bytes, 0, curRead);
				readLen += curRead;
				out.flush();
			}
		}
		else
		{
			while (readLen < totalLen)
			{
				curRead = in.read(bytes, 0, Math.min(BUFFER_LEN,(int) (totalLen - readLen)));
				if (-1 == curRead)
				{
					break;
				}
				out.write(bytes, 0, curRead);
				readLen += curRead;
			}
		}
		return (int)readLen;
	}
	public static int writeOutFromInput(OutputStream out, InputStream in,
			int len, HNetProgressListener listener)
			throws IOException
	{
		return writeOutFromInput(out, in, len, listener, false);
	}
	/**
	 * A null listener falls back to the plain bounded copy; otherwise the listener gets each
	 * chunk's byte count after that chunk is written.
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in,
			int len, HNetProgressListener listener, boolean autoFlush)
			throws IOException
	{
		if (null == listener)
		{
			return writeOutFromInput(out, in, len, autoFlush);
		}
		long readLen = 0;
		long totalLen = NumberUtils.getSafeLong(len);
		int curRead = 0;
		byte[] bytes = new byte[BUFFER_LEN];
		if (autoFlush)
		{
			while (readLen < totalLen)
			{
				curRead = in.read(bytes, 0, Math.min(BUFFER_LEN,(int) (totalLen - readLen)));
				if (-1 == curRead)
				{
					break;
				}
				out.write(bytes, 0, curRead);
				readLen += curRead;
				out.flush();
				listener.progressed(curRead);
			}
		}
		else
		{
			while (readLen < totalLen)
			{
				curRead = in.read(bytes, 0, Math.min(BUFFER_LEN,(int) (totalLen - readLen)));
				if (-1 == curRead)
				{
					break;
				}
				out.write(bytes, 0, curRead);
				readLen += curRead;
				listener.progressed(curRead);
			}
		}
		return (int)readLen;
	}
}
