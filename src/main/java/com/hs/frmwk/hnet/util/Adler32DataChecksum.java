/*
 * Computes an Adler-32 checksum over a whole file or a byte range of it by streaming 4096-byte
 * chunks into the inherited java.util.zip.Adler32 state. The one- and two-argument update methods
 * pass len -1 to the three-argument form, meaning read to end of file, and successive calls keep
 * adding to the same running value.
 */
package com.hs.frmwk.hnet.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.Adler32;

public class Adler32DataChecksum
	extends Adler32
	implements DataChecksum
{
	private static final int BUFFER_LEN = 4096;
	public Adler32DataChecksum()
	{
		super();
	}
	public void update(File file)
	{
		update(file,0,-1);
	}
	public void update(File file,long off)
	{
		update(file,off,-1);
	}
	public void update(File file,long off,long len)
	{
		byte[] bytes = new byte[BUFFER_LEN];
		FileInputStream fis = null;
		try
		{
			fis =  new FileInputStream(file);
			if(off>0)
			{
				fis.skip(off);
			}
			BufferedInputStream bis = new BufferedInputStream(fis);
			if(len<0)
			{
				int readLen = bis.read(bytes,0,BUFFER_LEN);
				while(-1!=readLen)
				{
					super.update(bytes,0,readLen);
					readLen = bis.read(bytes,0,BUFFER_LEN);
				}
			}
			else
			{
				long totalReadLen = 0;
				int readLen = bis.read(bytes,0,BUFFER_LEN);
				totalReadLen += readLen;
				while(-1!=readLen)
				{
					if(totalReadLen<=len)
					{
						super.update(bytes,0,readLen);
					}
					else
					{
						// The chunk that crosses len is trimmed by the excess: with len 5000 the
						// first read adds all 4096 bytes, the second brings the total to 8192, so
						// diff is 3192 and 904 bytes are fed.
						int diff = (int)(totalReadLen - len);
						super.update(bytes,0,readLen-diff);
					}
					readLen = bis.read(bytes,0,BUFFER_LEN);
					totalReadLen += readLen;
				}
			}
			bis.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(null != fis)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
				}
			}
		}
	}
}
