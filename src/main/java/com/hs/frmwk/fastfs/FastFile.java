package com.hs.frmwk.fastfs;

import java.io.File;

/**
 * A file of a FastFileSystem: its path relative to the file system root
 * and the local file behind it.
 */
public class FastFile
{
	private String relPath = null;
	private File file = null;

	/**
	 * @param root root directory of the file system
	 * @param relPath path relative to the root ('/' separated)
	 */
	public FastFile(File root, String relPath)
	{
		this.relPath = relPath;
		this.file = new File(root, relPath.replace('/', File.separatorChar));
	}

	/**
	 * @return the path relative to the file system root
	 */
	public String getRelPath()
	{
		return relPath;
	}

	/**
	 * @return the local file
	 */
	public File getFile()
	{
		return file;
	}

	/**
	 * @return the directory holding the local file
	 */
	public File getParentFile()
	{
		return file.getAbsoluteFile().getParentFile();
	}

	/**
	 * @return the path of the local file
	 */
	public String toString()
	{
		return file.getPath();
	}
}
