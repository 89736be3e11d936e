/*
 * Abstracts file content storage: its length, read and write streams, and underlying storage
 * object.
 */
package com.hs.frmwk.hnet;

import java.io.InputStream;
import java.io.OutputStream;

public interface HNetFileStore {
	public long length();
	public InputStream getInputStream();
	public OutputStream getOutputStream();
	public Object getStorage();
}
