package com.hs.frmwk.mq;

import com.hs.frmwk.util.StringUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * Makes the configured QueueSource descriptors and binds each of them in the
 * initial context under its resource name, where watchers and replication
 * managers look them up.
 * <pre>
 * &lt;queue-source resource="mq.in" default="true" p2pMode="true" queueName="mq.in" .../&gt;
 * </pre>
 * Each other attribute sets the QueueSource property of its name.
 */
public class DefaultQueueSourceProvider extends AbstractLogEnabled
	implements QueueSourceProvider, Configurable
{
	static Logger logger = Logger.getLogger(DefaultQueueSourceProvider.class);

	private Map queueSources = new Hashtable();
	private QueueSource defaultQueueSource = null;

	public void configure(Configuration configuration) throws ConfigurationException {
		InitialContext context = null;
		try {
			context = new InitialContext();
		} catch (Exception e) {
			throw new ConfigurationException("Cannot create initial context!", e);
		}

		Configuration[] srcConfs = configuration.getChildren("queue-source");
		for (int i = 0; i < srcConfs.length; i++) {
			String resource = srcConfs[i].getAttribute("resource");
			String[] names = srcConfs[i].getAttributeNames();
			Map props = new HashMap();
			for (int j = 0; j < names.length; j++) {
				if (!"resource".equals(names[j]) && !"default".equals(names[j])) {
					props.put(names[j], StringUtils.replaceByProperties(srcConfs[i].getAttribute(names[j])));
				}
			}

			QueueSource qs = new QueueSource();
			try {
				BeanUtils.populate(qs, props);
			} catch (Exception e) {
				throw new ConfigurationException("Cannot set queue source " + resource, e);
			}
			queueSources.put(resource, qs);
			if (null == defaultQueueSource || srcConfs[i].getAttributeAsBoolean("default", false)) {
				defaultQueueSource = qs;
			}

			try {
				context.rebind(resource, qs);
			} catch (Exception e) {
				logger.error("Cannot bind queue source: " + resource, e);
			}
		}
	}

	/**
	 * @see com.hs.frmwk.mq.QueueSourceProvider#getDefaultQueueSource()
	 */
	public QueueSource getDefaultQueueSource() {
		return defaultQueueSource;
	}

	/**
	 * @see com.hs.frmwk.mq.QueueSourceProvider#getQueueSource(java.lang.String)
	 */
	public QueueSource getQueueSource(String aSourceName) {
		return (QueueSource) queueSources.get(aSourceName);
	}
}
