/*
 * Declares a single callback that receives an int amount.
 */
package com.hs.frmwk.hnet.transport;

public interface HNetProgressListener {
	public void progressed(int amount);
}
