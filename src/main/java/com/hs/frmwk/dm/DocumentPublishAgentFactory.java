/*
 * Creates a DocumentPublishAgent from a publish URL, optionally with a subscription name.
 */
package com.hs.frmwk.dm;

public interface DocumentPublishAgentFactory {

	DocumentPublishAgent getAgent(String pubUrl);
	
	DocumentPublishAgent getAgent(String pubUrl, String subscriptionName);
}
