package com.hs.frmwk.transform.result;

import com.hs.frmwk.transform.Result;

/**
 * <p>Title: Stream-based Result Representation</p>
 * 
 * <p>Description: Represents a result file by its system id.</p>
 */
public class StreamResult implements Result {
	
	/**
	 * XSLTransformer uses this as a file path and compares it by string with the source id to
	 * detect in-place transforms.
	 */
	private String systemId = null;
    
	public StreamResult()
	{
		/*nothing to do*/
	}
    
	public StreamResult(String systemId)
	{
		this.systemId = systemId;
	}
    
	/* (non-Javadoc)
	 * @see com.hs.frmwk.transform.Result#setSystemId(java.lang.String)
	 */
	
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.transform.Result#getSystemId()
	 */
	
	public String getSystemId() {
		return this.systemId;
	}

}
