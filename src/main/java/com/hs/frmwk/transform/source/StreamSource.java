package com.hs.frmwk.transform.source;

import com.hs.frmwk.transform.Source;

/**
 * <p>Title: Stream-based Source Representation</p>
 * 
 * <p>Description: Represents a source file by its system id.</p>
 */
public class StreamSource implements Source {
    
	/**
	 * Must be non-null for XSLTransformer, which opens it as a file and compares it by string with
	 * the result id.
	 */
	private String systemId = null;
    
	public StreamSource()
	{
		/*nothing to do*/
	}
    
	public StreamSource(String systemId)
	{
		this.systemId = systemId;
	}
    
	/* 
	 * @see com.hs.frmwk.transform.Source#setSystemId(java.lang.String)
	 */
	
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.transform.Source#getSystemId()
	 */
	
	public String getSystemId() {
		return this.systemId;
	}

}
