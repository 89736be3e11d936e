package com.hs.frmwk.transform;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>Title: Transformer Interface</p>
 */
public interface Transformer extends Serializable
{

	/**
	 * Sets the XSLT stylesheet system ID.
	 */
	public void setXslSystemId(String systemId);
	
	/**
	 * Gets the XSLT stylesheet system ID.
	 * @return the stylesheet system ID
	 */
	public String getXslSystemId();

	/**
	 * Set true if use embedded stylesheet.
	 * 
	 * @param useStylesheetPI
	 */
	public void setUseStylesheetPI(boolean useStylesheetPI);
	
	/**
	 * 
	 * @return Returns true if use embedded stylesheet.
	 */
	public boolean getUseStylesheetPI();
	
	/**
	 * Transform from source to result with params.
	 * 
	 * @param source
	 * @param result
	 * @throws Exception
	 */
	public void transform(Source source, Result result, Map params) throws Exception;

	/**
	 * Modify source with params.
	 * @param source
	 * @throws Exception
	 */
	public void transform(Source source, Map params) throws Exception;

    
}
