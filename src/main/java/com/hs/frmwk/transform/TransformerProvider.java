/*
 * Hands out configured transformers by key, or the default one.
 */
package com.hs.frmwk.transform;

/**
 * <p>Title: Transformer Provider Interface</p>
 */
public interface TransformerProvider
{
	public Transformer getDefaultTransformer();
	
	public Transformer getTransformer(String key);
	
}
