// Stands in for com.hs.hip.rmengine.bridge.ServerMsg of the RM engine (another product), which can't be had:
// a message sent serialized to the engine, which runs it and sends back what run() returns.
package com.hs.hip.rmengine.bridge;

import java.io.Serializable;

/**
 * A message the RM engine runs.
 */
public abstract class ServerMsg implements Serializable {

	/**
	 * Called by the RM engine when it handles the message.
	 * @return the result sent back to the sender
	 */
	public abstract Object run() throws Exception;
}
