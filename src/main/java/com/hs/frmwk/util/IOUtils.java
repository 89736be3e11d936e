package com.hs.frmwk.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File utilities: temporary files and zip (jar) entries.
 */
public class IOUtils
{
	private IOUtils()
	{
		super();
	}

	/**
	 * Creates an empty temporary file. When the prefix holds a directory part
	 * (e.g. a full path), the file is made in that directory, otherwise in the
	 * default temporary directory.
	 *
	 * @param prefix file name prefix, optionally with a directory
	 * @param suffix file name suffix
	 * @return the created file
	 * @throws IOException if the file cannot be created
	 */
	public static File createTempFile(String prefix, String suffix)
		throws IOException
	{
		// Only the last path part becomes the prefix, and getParentFile() is null for a bare name,
		// so the default temporary directory is used. For example, "/tmp/work/abc" gives prefix
		// "abc" in "/tmp/work". File.createTempFile rejects a prefix shorter than three
		// characters.
		File prefixFile = new File(prefix);
		return createTempFile(prefixFile.getName(), suffix, prefixFile.getParentFile());
	}

	/**
	 * Creates an empty temporary file in the given directory.
	 *
	 * @param prefix file name prefix
	 * @param suffix file name suffix
	 * @param dir directory (null: the default temporary directory)
	 * @return the created file
	 * @throws IOException if the file cannot be created
	 */
	public static File createTempFile(String prefix, String suffix, File dir)
		throws IOException
	{
		return File.createTempFile(prefix, suffix, dir);
	}

	/**
	 * Opens one entry of a zip (jar) file. Closing the returned stream closes
	 * the zip file.
	 *
	 * @param zipFile zip file
	 * @param entryName entry name (a leading '/' as in "x.jar!/a.wsdl" is allowed)
	 * @param mode ZipFile open mode (ZipFile.OPEN_READ, ZipFile.OPEN_DELETE)
	 * @return input stream of the entry
	 * @throws IOException if the zip or the entry cannot be read
	 */
	public static InputStream getZipEntryInputStream(File zipFile, String entryName, int mode)
		throws IOException
	{
		final ZipFile zf = new ZipFile(zipFile, mode);
		ZipEntry entry = zf.getEntry(entryName);
		// The name is tried as given first, then without the leading '/', so "/a.wsdl" from
		// "x.jar!/a.wsdl" finds "a.wsdl".
		if (null == entry && entryName.startsWith("/"))
		{
			entry = zf.getEntry(entryName.substring(1));
		}
		if (null == entry)
		{
			// The caller gets no stream to close here, so the zip file is closed before throwing.
			zf.close();
			throw new FileNotFoundException(entryName + " in " + zipFile);
		}
		InputStream in = null;
		try
		{
			in = zf.getInputStream(entry);
		}
		catch (IOException e)
		{
			// The zip file is closed for the same reason when the entry cannot be opened.
			zf.close();
			throw e;
		}
		return new FilterInputStream(in)
		{
			public void close() throws IOException
			{
				try
				{
					super.close();
				}
				finally
				{
					// This runs in finally, so the zip file is closed even when closing the entry
					// stream throws.
					zf.close();
				}
			}
		};
	}
}
