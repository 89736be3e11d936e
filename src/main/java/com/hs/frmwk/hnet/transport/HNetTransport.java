/*
 * Declares a message transport over an HNetChannel. It covers command and context command ids,
 * HNetMarshal objects passed to add and exchanged by sendAll and receiveAll (each with an optional
 * signature flag and throwing HNetException), a parameter list, raw byte send and receive, stream
 * access and a progress listener. DefaultHNetTransportFactory returns implementations of it.
 */
package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface HNetTransport {
	public void setChannel(HNetChannel channel);
	public HNetChannel getChannel();
	
	public void setCommandId(int commandId);
	public int getCommandId();
	
	public void setContextCommandId(int contextCommandId);
	public int getContextCommandId();
	
	public void add(HNetMarshal toBeSent);
	public boolean sendAll() throws HNetException;
	public boolean sendAll(boolean useSignature) throws HNetException;
	
	public boolean receiveAll() throws HNetException;
	public boolean receiveAll(boolean useSignature) throws HNetException;
	
	public List getParamList();
	public int getParamCount();
	
	public void clearParams();
	public void close();
	
	public int send(byte[] buf, int offset, int length) throws HNetException;
	public int receive(byte[] buf, int offset, int length) throws HNetException;
	
	public InputStream getInputStream();
	public OutputStream getOutputStream();
	
	public void setProgressListener(HNetProgressListener pl);
}
