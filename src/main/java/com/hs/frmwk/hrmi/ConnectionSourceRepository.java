package com.hs.frmwk.hrmi;

import java.util.Hashtable;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Knows the id of this server among the servers it talks to, and those servers by id.
 * As a server component it reads them from its settings:
 * <pre>&lt;local-server-id&gt;1&lt;/local-server-id&gt;
 * &lt;server id="2" host="127.0.0.1" port="9031"/&gt;</pre>
 */
public class ConnectionSourceRepository implements Configurable {
	private static Integer localServerId = null;
	private static Hashtable sourcesById = new Hashtable();

	/**
	 * Reads the local server id and the servers known by id.
	 */
	public void configure(Configuration conf) throws ConfigurationException {
		localServerId = new Integer(conf.getChild("local-server-id").getValueAsInteger(getLocalServerId()));
		Configuration[] servers = conf.getChildren("server");
		for (int i = 0; i < servers.length; i++) {
			sourcesById.put(new Integer(servers[i].getAttributeAsInteger("id")),
				new TcpConnectionSource(servers[i].getAttribute("host", "127.0.0.1"), servers[i].getAttributeAsInteger("port")));
		}
	}

	/**
	 * @return the id of this server: from the settings, else system property
	 *         com.hs.frmwk.hrmi.ConnectionSourceRepository.localServerId, 0 by default
	 */
	public static int getLocalServerId() {
		if (null != localServerId) {
			return localServerId.intValue();
		}
		return Integer.getInteger(ConnectionSourceRepository.class.getName() + ".localServerId", 0).intValue();
	}

	/**
	 * @return a new connection source to the server of the id, or null if that server is not known
	 */
	public static ConnectionSource getConnectionSource(int serverId) {
		ConnectionSource cs = (ConnectionSource) sourcesById.get(new Integer(serverId));
		return (null == cs) ? null : cs.cloneSource();
	}
}
