package com.hs.frmwk.transform;

/**
 * <p>Title: Transformation Result</p>
 */
public interface Result {

	/**
	 * Get the system identifier that was set with setSystemId.
	 *
	 * @return The system identfier that was set with setSystemId, or null
	 * if setSystemId was not called.
	 */
	public String getSystemId();

	/**
	 * Set the system ID. It can be either a URI or a URL.
	 *
	 * @param systemId The system identifer as a URI string.
	 */
	public void setSystemId(String systemId);
    
}
