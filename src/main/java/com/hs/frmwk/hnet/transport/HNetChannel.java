/*
 * Declares a pair of streams over a source object, with a next link that the factory uses to chain
 * multicast channels.
 */
package com.hs.frmwk.hnet.transport;

import java.io.InputStream;
import java.io.OutputStream;

public interface HNetChannel {
	public Object getChannelSource();
	
	public InputStream getInputStream();
	public OutputStream getOutputStream();
	
	public void setNext(HNetChannel next);
	public HNetChannel getNext();	
	
	public void setDirty(boolean dirty);
}
