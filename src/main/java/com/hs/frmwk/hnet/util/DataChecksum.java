/*
 * Checksum contract extended with updates over a whole file, from an offset, or over a bounded
 * range.
 */
package com.hs.frmwk.hnet.util;

import java.io.File;
import java.util.zip.Checksum;

public interface DataChecksum
	extends Checksum
{
	public void update(File file);
	public void update(File file,long off);
	public void update(File file,long off,long len);
}
