/*
 * Packs files into a JAR and unpacks entries from one, copying bytes in 4096-byte chunks.
 * archiveAllFiles walks a directory into '/'-separated relative names, maps each back to a file
 * under the base directory, and passes both lists to archiveFiles, which calls archiveFile once
 * per pair. extractAllFiles lists entries with getEntryNames and hands them to extractFiles, which
 * checks every target with isWithinDir before writing.
 */
package com.hs.frmwk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class ArchiveUtils {
	private static final int BUFFER_LEN = 4096;

	private ArchiveUtils() {
		super();
	}

	/**
	 * @param jarFile
	 * @param entries
	 * @param files
	 * @throws IOException
	 */
	public static void archiveFiles(File jarFile, List entries, List files)
		throws IOException {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		JarOutputStream jos = null;

		try {
			fos = new FileOutputStream(jarFile);
			bos = new BufferedOutputStream(fos);
			jos = new JarOutputStream(bos);
			// Names and files are paired by position, and iteration stops at the shorter list, so
			// with 3 names and 2 files the third name is dropped.
			Iterator it1 = entries.iterator();
			Iterator it2 = files.iterator();
			String entryName;
			File file;

			while (it1.hasNext() && it2.hasNext()) {
				entryName = (String) it1.next();
				file = (File) it2.next();
				archiveFile(jos, entryName, file);
			}
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			// Closing the JarOutputStream first finishes the archive through bos into fos; close
			// failures are swallowed so the later closes still run.
			if (null != jos) {
				try {
					jos.close();
				}
				catch (Exception ignore) {
				}
			}

			if (null != bos) {
				try {
					bos.close();
				}
				catch (Exception ignore) {
				}
			}

			if (null != fos) {
				try {
					fos.close();
				}
				catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * @param jos
	 * @param entryName
	 * @param file
	 * @throws IOException
	 */
	public static void archiveFile(
		JarOutputStream jos,
		String entryName,
		File file)
		throws IOException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		try {
			// The input file is opened before putNextEntry, so a missing file throws before any
			// entry header is written.
			byte[] bytes = new byte[BUFFER_LEN];
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			// putNextEntry closes any entry still open on jos, so no closeEntry is needed between
			// calls; jos stays open and belongs to the caller.
			jos.putNextEntry(new ZipEntry(entryName));
			int readLen = bis.read(bytes, 0, BUFFER_LEN);

			while (-1 != readLen) {
				jos.write(bytes, 0, readLen);
				readLen = bis.read(bytes, 0, BUFFER_LEN);
			}
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			if (null != bis) {
				try {
					bis.close();
				}
				catch (Exception ignore) {
				}
			}

			if (null != fis) {
				try {
					fis.close();
				}
				catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * @param jarFile
	 * @param baseDir
	 * @param includeSubDirs
	 * @throws IOException
	 */
	public static void archiveAllFiles(
		File jarFile,
		File baseDir,
		boolean includeSubDirs)
		throws IOException {
		// Top-level files keep their bare name and subdirectory files become names like
		// 'sub/a.txt'; directories get no entry of their own, so empty ones are not archived.
		List fileNames = new ArrayList();
		File[] curDirFiles = baseDir.listFiles();
		// listFiles returns null when baseDir is not a readable directory; that counts as zero
		// files and still yields an empty archive.
		int curDirFileCount = (null == curDirFiles ? 0 : curDirFiles.length);
		File file;

		for (int i = 0; i < curDirFileCount; ++i) {
			file = curDirFiles[i];

			if (file.isFile()) {
				fileNames.add(file.getName());
			}
			else if (includeSubDirs && file.isDirectory()) {
				fillSubDirFiles(fileNames, file, file.getName());
			}
		}

		List files = new ArrayList();
		Iterator it = fileNames.iterator();

		while (it.hasNext()) {
			files.add(new File(baseDir, (String) it.next()));
		}

		ArchiveUtils.archiveFiles(jarFile, fileNames, files);
	}

	/**
	 * @param jarFile
	 * @param entryNames
	 * @param baseDir
	 * @throws IOException
	 */
	public static void extractFiles(File jarFile, List entryNames, File baseDir)
		throws IOException {
		JarFile jf = new JarFile(jarFile);
		Iterator it = entryNames.iterator();
		ZipEntry entry;
		File extracted;

		try {
			while (it.hasNext()) {
				String entryName = (String) it.next();
				InputStream is = null;
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;

				try {
					entry = jf.getEntry(entryName);
					extracted = new File(baseDir, entryName);

					// Checked before anything is created: with baseDir /out, entry '../x' resolves
					// to /x, which lacks the '/out/' prefix, so extraction stops with an
					// IOException while earlier entries stay extracted.
					if (!isWithinDir(baseDir, extracted)) {
						throw new IOException(
							"Entry is outside of the target directory: "
								+ entryName);
					}

					if (!entry.isDirectory()) {
						// Parents are made on demand because an entry like 'a/b/c.txt' may come
						// before, or without, its 'a/b/' directory entry.
						if (!extracted.getParentFile().isDirectory()) {
							extracted.getParentFile().mkdirs();
						}

						is = jf.getInputStream(entry);
						bis = new BufferedInputStream(is);
						fos = new FileOutputStream(extracted);
						bos = new BufferedOutputStream(fos);
						byte[] bytes = new byte[BUFFER_LEN];
						int readLen = bis.read(bytes, 0, BUFFER_LEN);

						while (-1 != readLen) {
							bos.write(bytes, 0, readLen);
							readLen = bis.read(bytes, 0, BUFFER_LEN);
						}
					} 
					else if (!extracted.isDirectory()) {
						extracted.mkdirs();
					}
				}
				catch (IOException e) {
					throw e;
				}
				finally {
					if (null != bos) {
						try {
							bos.close();
						}
						catch (Exception ignore) {
						}
					}

					if (null != fos) {
						try {
							fos.close();
						}
						catch (Exception ignore) {
						}
					}

					if (null != bis) {
						try {
							bis.close();
						}
						catch (Exception ignore) {
						}
					}

					if (null != is) {
						try {
							is.close();
						}
						catch (Exception ignore) {
						}
					}
				}
			}
		}
		finally {
			try {
				jf.close();
			}
			catch (Exception ignore) {
			}
		}
	}

	/**
	 * @param jarFile
	 * @param entryName
	 * @param baseDir
	 * @throws IOException
	 */
	public static void extractFile(File jarFile, String entryName, File baseDir)
		throws IOException {
		// A one-element list routes the single name through the same path check and copy loop.
		ArrayList list = new ArrayList();
		list.add(entryName);
		ArchiveUtils.extractFiles(jarFile, list, baseDir);
	}

	/**
	 * @param jarFile
	 * @return List
	 * @throws IOException
	 */
	public static List getEntryNames(File jarFile) throws IOException {
		JarFile jf = new JarFile(jarFile);
		List entryNames = new ArrayList();
		ZipEntry entry;

		try {
			Enumeration enumeration = jf.entries();

			while (enumeration.hasMoreElements()) {
				entry = (ZipEntry) enumeration.nextElement();
				entryNames.add(entry.getName());
			}
		}
		finally {
			try {
				jf.close();
			}
			catch (Exception ignore) {
			}
		}

		return entryNames;
	}

	/**
	 * @param jarFile
	 * @param baseDir
	 * @throws IOException
	 */
	public static void extractAllFiles(File jarFile, File baseDir)
		throws IOException {
		// The jar is opened twice: once to list names, again inside extractFiles to copy them.
		List entryNames = ArchiveUtils.getEntryNames(jarFile);
		ArchiveUtils.extractFiles(jarFile, entryNames, baseDir);
	}

	/**
	 * @param baseDir
	 * @param file
	 * @return <code>true</code> if the file resolves inside baseDir.
	 * @throws IOException
	 */
	private static boolean isWithinDir(File baseDir, File file)
		throws IOException {
		// A null baseDir means the working directory, where the absolute form of an empty path
		// resolves.
		File base = (null == baseDir ? new File("") : baseDir);
		String basePath = base.getAbsoluteFile().getCanonicalPath();
		String filePath = file.getAbsoluteFile().getCanonicalPath();

		if (filePath.equals(basePath)) {
			return true;
		}

		// The trailing separator makes /out/x match but /outside not; a root base such as '/'
		// already ends with one and is used as is.
		String prefix = basePath.endsWith(File.separator)
			? basePath
			: basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * @param fileNames
	 * @param baseDir
	 * @param baseName
	 */
	private static void fillSubDirFiles(
		List fileNames,
		File baseDir,
		String baseName) {
		File[] files = baseDir.listFiles();
		int fileCount = (null == files ? 0 : files.length);
		File file;

		for (int i = 0; i < fileCount; ++i) {
			file = files[i];

			// Each level extends the prefix with '/', so baseName 'a' and subdirectory 'b' give
			// 'a/b/c.txt', whatever the platform separator.
			if (file.isDirectory()) {
				fillSubDirFiles(
					fileNames,
					file,
					(new StringBuffer(baseName).append('/').append(
						file.getName())).toString());
			}
			else {
				fileNames.add(
					(new StringBuffer(baseName).append('/').append(
						file.getName())).toString());
			}
		}
	}
}
