/*
 * Declares the contract for asking a remote server to open or close an intranet or extranet
 * session and to report which network is current, with shared status codes, default port and
 * buffer sizes.
 */
package com.hs.frmwk.adapters.asr;

public interface ASRController {
    
	/**
	 * Non-negative codes name a network; negative codes report failures.
	 */
	static final int STATUS_INTRANET = 0;
	static final int STATUS_EXTRANET = 1;
	static final int STATUS_UNKNOWN = -1;
	static final int STATUS_NOASRDEV = -2;
	static final int STATUS_NOREPLY = -3;
	static final int STATUS_FAILED = -4;
	
	static final int DEFAULT_PORT = 6688;
	
	static final int REQUEST_SIZE = 64;
	static final int RESPONSE_SIZE = 128;
	static final int RESPONSE_MIN_SIZE = 2;
	
	public void setApplicationId(String applicationId);
	
	public String getApplicationId();
	
	public void setServer(String server);
	
	public String getServer();
	
	public void setPort(int port);
	
	public int getPort();
	
	public int open(int net);
	
	public int close(int net);
	
	public int getStatus();
}
