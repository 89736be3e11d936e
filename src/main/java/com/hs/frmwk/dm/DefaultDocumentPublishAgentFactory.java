package com.hs.frmwk.dm;

import com.hs.frmwk.dm.agent.DefaultDocumentPublishAgent;
import com.hs.frmwk.util.StringUtils;

public class DefaultDocumentPublishAgentFactory implements DocumentPublishAgentFactory {
	public DocumentPublishAgent getAgent(String pubUrl) {
		DocumentPublishAgent agent = null;
		
		String host = null;
		int port = 0;
		String pubName = null;
		String subName = null;
		
		// A null pubUrl throws NullPointerException; a URL without "//" yields an agent on which
		// no setter is called.
		int offset = pubUrl.indexOf("//");
		String temp;
		String[] arr;
		int arrLen;
		if (-1 != offset) {
			temp = pubUrl.substring(offset + 2);
			arr = StringUtils.split(temp, "/");
			arrLen = null == arr ? 0 : arr.length;
			if (arrLen > 0) {
				// Get host and port.
				String serverInfo = arr[0];
				int colonIndex = serverInfo.indexOf(':');
				if (-1 != colonIndex) {
					host = serverInfo.substring(0, colonIndex);
					try {
						port = Integer.parseInt(serverInfo.substring(colonIndex + 1));
					}
					catch (Exception e) { }
				}
				else {
					host = serverInfo;
				}
			}
			if (arrLen > 1) {
				pubName = arr[1];
			}
			if (arrLen > 2) {
				subName = arr[2];
			}
		}
		
		DefaultDocumentPublishAgent defAgent = new DefaultDocumentPublishAgent();
		if (null != host)
			defAgent.setHost(host);
		// Port 0 means "not given", so the agent keeps its own default port.
		if (port != 0)
			defAgent.setPort(port);
		if (null != pubName)
			defAgent.setPublishName(pubName);
		if (null != subName)
			defAgent.setSubscriptionName(subName);
		agent = defAgent;
		
		return agent;
	}
	
	public DocumentPublishAgent getAgent(String pubUrl, String subscriptionName) {
		DocumentPublishAgent agent = null;
		
		String host = null;
		int port = 0;
		String pubName = null;
		String subName = null;
		
		int offset = pubUrl.indexOf("//");
		String temp;
		String[] arr;
		int arrLen;
		if (-1 != offset) {
			temp = pubUrl.substring(offset + 2);
			arr = StringUtils.split(temp, "/");
			arrLen = null == arr ? 0 : arr.length;
			if (arrLen > 0) {
				// Get host and port.
				String serverInfo = arr[0];
				int colonIndex = serverInfo.indexOf(':');
				if (-1 != colonIndex) {
					host = serverInfo.substring(0, colonIndex);
					try {
						port = Integer.parseInt(serverInfo.substring(colonIndex + 1));
					}
					catch (Exception e) { }
				}
				else {
					host = serverInfo;
				}
			}
			if (arrLen > 1) {
				pubName = arr[1];
			}
			if (arrLen > 2) {
				subName = arr[2];
			}
			// The fallback sits inside the "//" branch, so a URL without "//" also ignores
			// subscriptionName.
			if (null == subName) {
				subName = subscriptionName;
			}
		}
		
		DefaultDocumentPublishAgent defAgent = new DefaultDocumentPublishAgent();
		if (null != host)
			defAgent.setHost(host);
		if (port != 0)
			defAgent.setPort(port);
		if (null != pubName)
			defAgent.setPublishName(pubName);
		if (null != subName)
			defAgent.setSubscriptionName(subName);
		agent = defAgent;
		
		return agent;
	}

}
