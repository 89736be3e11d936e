package com.hs.frmwk.fastfs;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * A file system rooted at one directory of the local disk. Its files are
 * handed out as FastFile, named by their path relative to the root.
 */
public class FastFileSystem
{
	private File root = null;

	/**
	 * @param root the root directory
	 */
	public FastFileSystem(File root)
	{
		this.root = root;
	}

	/**
	 * Creates an empty file with a unique name in the root directory.
	 *
	 * @param prefix file name prefix (3 characters at least)
	 * @param suffix file name suffix (null: ".tmp")
	 * @return the created file
	 * @throws IOException if the file cannot be created
	 */
	public FastFile createTempFile(String prefix, String suffix)
		throws IOException
	{
		File file = File.createTempFile(prefix, suffix, root);
		return new FastFile(root, file.getName());
	}

	/**
	 * Lists the files and directories in the root directory.
	 *
	 * @return the entries (empty when the root cannot be listed)
	 */
	public FastFile[] list()
	{
		return list(null);
	}

	/**
	 * Lists the files and directories in the root directory that the filter accepts.
	 *
	 * @param filter file name filter (null: all)
	 * @return the entries (empty when the root cannot be listed)
	 */
	public FastFile[] list(FilenameFilter filter)
	{
		String[] names = root.list(filter);
		int count = (null == names) ? 0 : names.length;
		FastFile[] files = new FastFile[count];
		for (int i = 0; i < count; i++)
		{
			files[i] = new FastFile(root, names[i]);
		}
		return files;
	}
}
