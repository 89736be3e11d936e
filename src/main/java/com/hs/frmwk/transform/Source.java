package com.hs.frmwk.transform;

/**
 * <p>Title: Transformation Source Interface</p>
 */
public interface Source {
	/**
	 * Set the system ID of this source.
	 * @param systemId The system id.
	 */
	public void setSystemId(String systemId);    

	/**
	 * Get the system ID that was set with setSystemId.
	 * @return The system ID that was set with setSystemId, or null
	 * if setSystemId was not called.
	 */
	public String getSystemId();
    
}
