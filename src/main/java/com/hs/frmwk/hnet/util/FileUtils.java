/*
 * Static file helpers for the network layer: a temporary-file factory that remembers one
 * directory, a magic-number check on a file's first bytes, a move that falls back to copy and
 * delete, and GZIP and HC20 compression. Each codec has a File,File form that streams src into
 * dest through 4096-byte buffers, and a one-argument form that writes to a sibling ".tmp" file and
 * then renames it over the original. Finally blocks close the outermost stream first and ignore
 * close errors, while read and write errors propagate as IOException.
 */
package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.util.hcomp.HC20InputStream;
import com.hs.frmwk.util.hcomp.HC20OutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileUtils 
{
	/**
	 * Chunk size for every copy loop here, also the size argument given to the GZIP and HC20
	 * streams.
	 */
	public static final int BUFFER_LEN = 4096;
//temporary directory
	private static File temporaryDir = null;
	/**
	 * Creates the directory and its parents when it is not already a directory, then makes it the
	 * location createTempFile uses; a null argument throws NullPointerException.
	 */
	public static void setTemporaryDirectory(File tempDir)
		throws IOException
	{
		if(!tempDir.isDirectory())
		{
			tempDir.mkdirs();
		}
		temporaryDir = tempDir;
	}
	public static File getTemporaryDirectory()
	{
		return temporaryDir;
	}
//create temporary file
	private static boolean triedToCreateTempDir = false;
	/**
	 * On the first call with no directory set, java.io.tmpdir is looked up once, created if
	 * missing, and remembered; the flag stops that lookup from repeating even when the property is
	 * absent. With no remembered directory the platform default location is used.
	 */
	public static File createTempFile()
		throws IOException
	{
		File tempFile = null;
		if(!triedToCreateTempDir && null == temporaryDir)//init.
		{
			triedToCreateTempDir = true;
			String tempDirPath = System.getProperty("java.io.tmpdir");
			if(null != tempDirPath)
			{
				File tempDir = new File(tempDirPath);
				if(!tempDir.isDirectory())
				{
					tempDir.mkdirs();
					temporaryDir = tempDir;
				}
				else
				{
					temporaryDir = tempDir;
				}
			}
		}
		if(null == temporaryDir)
		{
			tempFile = File.createTempFile(HNetConstants.TEMP_FILE_PREFIX,HNetConstants.TEMP_FILE_SUFFIX);
		}
		else
		{
			tempFile = File.createTempFile(HNetConstants.TEMP_FILE_PREFIX,HNetConstants.TEMP_FILE_SUFFIX,temporaryDir);
		}
		return tempFile;
	}
	/**
	 * Reads up to magic.length bytes from the start of src and compares them in order, stopping at
	 * the first mismatch. An empty magic array yields true; when the file is shorter, the unfilled
	 * tail of the buffer stays zero and is compared as zero.
	 */
	public static boolean startsWith(File src,byte[] magic)
		throws IOException
	{
		boolean valid = true;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try
		{
			int magicLen = magic.length;
			byte[] bytes = new byte[magicLen];
			fis = new FileInputStream(src);
			// Only magic arrays longer than 512 bytes get a BufferedInputStream sized to the
			// array; shorter ones are read straight from the file.
			if(magicLen>512)
			{
				bis = new BufferedInputStream(fis,magicLen);
				IOUtils.read(bis,bytes,0,magicLen);
			}
			else
			{
				IOUtils.read(fis,bytes,0,magicLen);
			}
			for(int i=0;i<magicLen;i++)
			{
				if(bytes[i] != magic[i])
				{
					valid = false;
					break;
				}
			}
		}
		catch(IOException e)
		{
			valid = false;
			throw e;
		}
		finally
		{
			if(null != bis)
			{
				try
				{
					bis.close();
				}
				catch(Exception e)
				{
				}
			}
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
		return valid;
	}
	/**
	 * Tries File.renameTo, then deletes an existing dest and tries once more; if both fail, copies
	 * source into dest and deletes source. The result is true only when a rename succeeded, so a
	 * completed copy still returns false, and a failure on the copy path throws IOException.
	 */
	public static boolean renameTo(File source,File dest)
		throws IOException
	{
		boolean justRenamed = source.renameTo(dest);
		if(!justRenamed && dest.exists())
		{
			dest.delete();
			justRenamed = source.renameTo(dest);
		}
		if(!justRenamed)
		{
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			try
			{
				fis = new FileInputStream(source);
				bis = new BufferedInputStream(fis);
				fos = new FileOutputStream(dest);
				bos = new BufferedOutputStream(fos);
				byte[] bytes = new byte[BUFFER_LEN];
				int readLen = bis.read(bytes,0,BUFFER_LEN);
				while(-1 != readLen)
				{
					bos.write(bytes,0,readLen);
					readLen = bis.read(bytes,0,BUFFER_LEN);
				}
				// The streams are closed and nulled before source is deleted, so the copy is
				// flushed and the input released first and the finally block skips them; on this
				// path close errors propagate.
				if(null != bos)
				{
					try
					{
						bos.close();
						bos = null;
					}
					catch(IOException aioe)
					{
						throw aioe;
					}
				}
				if(null != fos)
				{
					try
					{
						fos.close();
						fos = null;
					}
					catch(IOException aioe)
					{
						throw aioe;
					}
				}
				if(null != bis)
				{
					try
					{
						bis.close();
						bis = null;
					}
					catch(IOException aioe)
					{
						throw aioe;
					}
				}
				if(null != fis)
				{
					try
					{
						fis.close();
						fis = null;
					}
					catch(IOException aioe)
					{
						throw aioe;
					}
				}
				if(!source.delete())
				{
					throw new IOException("Cannot delete source file: " + source);
				}
			}
			catch(IOException e)
			{
				throw e;
			}
			finally
			{
				if(null != bos)
				{
					try
					{
						bos.close();
					}
					catch(Exception e)
					{
					}
				}
				if(null != fos)
				{
					try
					{
						fos.close();
					}
					catch(Exception e)
					{
					}
				}
				if(null != bis)
				{
					try
					{
						bis.close();
					}
					catch(Exception e)
					{
					}
				}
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
		return justRenamed;
	}
	/**
	 * Replaces src with its GZIP form by compressing to src's canonical path plus ".tmp", deleting
	 * src and renaming the temporary file into its place.
	 */
	public static void compressToGZIPFile(File src)
		throws IOException
	{
		File temp = new File(src.getCanonicalPath() + ".tmp");
		FileUtils.compressToGZIPFile(src,temp);
		src.delete();
		temp.renameTo(src);
		src = temp;
	}
	public static void compressToGZIPFile(File src,File dest)
		throws IOException
	{
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		try
		{
			fis = new FileInputStream(src);
			bis = new BufferedInputStream(fis,BUFFER_LEN);
			fos = new FileOutputStream(dest);
			gzos = new GZIPOutputStream(fos,BUFFER_LEN);
			byte[] bytes = new byte[BUFFER_LEN];
			int readLen = bis.read(bytes,0,BUFFER_LEN);
			while(-1 != readLen)
			{
				gzos.write(bytes,0,readLen);
				readLen = bis.read(bytes,0,BUFFER_LEN);
			}
			// finish writes the remaining compressed data and the GZIP trailer before the streams
			// are closed.
			gzos.finish();
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			if(null != gzos)
			{
				try
				{
					gzos.close();
				}
				catch(Exception e)
				{
				}
			}
			if(null != fos)
			{
				try
				{
					fos.close();
				}
				catch(Exception e)
				{
				}
			}
			if(null != bis)
			{
				try
				{
					bis.close();
				}
				catch(Exception e)
				{
				}
			}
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
	/**
	 * Replaces src with its decompressed content through the same ".tmp" sibling and rename.
	 */
	public static void uncompressFromGZIPFile(File src)
		throws IOException
	{
		File temp = new File(src.getCanonicalPath() + ".tmp");
		FileUtils.uncompressFromGZIPFile(src,temp);
		src.delete();
		temp.renameTo(src);
		src = temp;
	}
	/**
	 * A src that is not GZIP data makes the GZIPInputStream constructor throw IOException before
	 * dest is opened.
	 */
	public static void uncompressFromGZIPFile(File src,File dest)
		throws IOException
	{
		FileInputStream fis = null;
		GZIPInputStream gzis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try
		{
			fis = new FileInputStream(src);
			gzis = new GZIPInputStream(fis,BUFFER_LEN);
			fos = new FileOutputStream(dest);
			bos = new BufferedOutputStream(fos,BUFFER_LEN);
			byte[] bytes = new byte[BUFFER_LEN];
			int readLen = gzis.read(bytes,0,BUFFER_LEN);
			while(-1 != readLen)
			{
				bos.write(bytes,0,readLen);
				readLen = gzis.read(bytes,0,BUFFER_LEN);
			}
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			if(null != bos)
			{
				try
				{
					bos.close();
				}
				catch(Exception e)
				{
				}
			}
			if(null != fos)
			{
				try
				{
					fos.close();
				}
				catch(Exception e)
				{
				}
			}
			if(null != gzis)
			{
				try
				{
					gzis.close();
				}
				catch(Exception e)
				{
				}
			}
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
	/**
	 * Same in-place ".tmp" replacement as the GZIP variant, using HC20 compression.
	 */
	public static void compressToHC20File(File src)
		throws IOException
	{
		File temp = new File(src.getCanonicalPath() + ".tmp");
		FileUtils.compressToHC20File(src,temp);
		src.delete();
		temp.renameTo(src);
		src = temp;
	}
	/**
	 * Streams src into dest through HC20OutputStream and calls finish after the last chunk, as the
	 * GZIP variant does.
	 */
	public static void compressToHC20File(File src,File dest)
		throws IOException
	{
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		HC20OutputStream gzos = null;
		try
		{
			fis = new FileInputStream(src);
			bis = new BufferedInputStream(fis,BUFFER_LEN);
			fos = new FileOutputStream(dest);
			gzos = new HC20OutputStream(fos,BUFFER_LEN);
			byte[] bytes = new byte[BUFFER_LEN];
			int readLen = bis.read(bytes,0,BUFFER_LEN);
			while(-1 != readLen)
			{
				gzos.write(bytes,0,readLen);
				readLen = bis.read(bytes,0,BUFFER_LEN);
			}
			gzos.finish();
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			if(null != gzos)
			{
				try
				{
					gzos.close();
				}
				catch(Exception e)
				{
				}
			}
			if(null != fos)
			{
				try
				{
					fos.close();
				}
				catch(Exception e)
				{
				}
			}
			if(null != bis)
			{
				try
				{
					bis.close();
				}
				catch(Exception e)
				{
				}
			}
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
	public static void uncompressFromHC20File(File src)
		throws IOException
	{
		File temp = new File(src.getCanonicalPath() + ".tmp");
		FileUtils.uncompressFromHC20File(src,temp);
		src.delete();
		temp.renameTo(src);
		src = temp;
	}
	/**
	 * Mirrors the GZIP decompression with HC20InputStream as the decoder.
	 */
	public static void uncompressFromHC20File(File src,File dest)
		throws IOException
	{
		FileInputStream fis = null;
		HC20InputStream gzis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try
		{
			fis = new FileInputStream(src);
			gzis = new HC20InputStream(fis,BUFFER_LEN);
			fos = new FileOutputStream(dest);
			bos = new BufferedOutputStream(fos,BUFFER_LEN);
			byte[] bytes = new byte[BUFFER_LEN];
			int readLen = gzis.read(bytes,0,BUFFER_LEN);
			while(-1 != readLen)
			{
				bos.write(bytes,0,readLen);
				readLen = gzis.read(bytes,0,BUFFER_LEN);
			}
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			if(null != bos)
			{
				try
				{
					bos.close();
				}
				catch(Exception e)
				{
				}
			}
			if(null != fos)
			{
				try
				{
					fos.close();
				}
				catch(Exception e)
				{
				}
			}
			if(null != gzis)
			{
				try
				{
					gzis.close();
				}
				catch(Exception e)
				{
				}
			}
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
	/**
	 * Decompresses at most len bytes of the HC20 file into a new array through
	 * IOUtils.writeOutFromInput; the array is shorter when the stream ends first. The decoder's
	 * size argument is capped at len, so len 100 gives 100 instead of 4096.
	 */
	public static byte[] uncompressFromHC20File(File src,int len)
		throws IOException
	{
		byte[] bytes = null;
		FileInputStream fis = null;
		HC20InputStream gzis = null;
		ByteArrayOutputStream baos = null;
		try
		{
			fis = new FileInputStream(src);
			gzis = new HC20InputStream(fis,Math.min(BUFFER_LEN,len));
			baos = new ByteArrayOutputStream(len);
			IOUtils.writeOutFromInput(baos,gzis,len,false);
			bytes = baos.toByteArray();
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			if(null != baos)
			{
				try
				{
					baos.close();
				}
				catch(Exception e)
				{
				}
			}
			if(null != gzis)
			{
				try
				{
					gzis.close();
				}
				catch(Exception e)
				{
				}
			}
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
		return bytes;
	}
}
