/*
 * Builds named Transformer objects from an Avalon configuration and hands them out by name.
 * configure may redirect to an external configuration found through the "extern" attribute,
 * falling back to the inline one. Each child element names a class to instantiate. Its own
 * children become bean properties, and the result is stored in a map and optionally bound in JNDI.
 * The provider binds itself under its "resource" name and, in initialize, under the
 * TransformerProvider interface name. Lookups return null until configure has filled the map.
 */
package com.hs.frmwk.transform;

import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.HashMap;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * Title: Default TransformerProvider Implementation
 * </p>
 * 
 * <p>
 * Description: Instantiates the configured transformers, populates their properties
 * from the values of their child elements and binds them to the naming context.
 * </p>
 */
public class DefaultTransformerProvider extends AbstractLogEnabled implements TransformerProvider, Configurable, Startable, Initializable, Serviceable
{
	static Logger logger = Logger.getLogger(DefaultTransformerProvider.class);
	
	/**
	 * Keyed by each transformer's "name" attribute; a duplicate name replaces the earlier entry.
	 */
	private HashMap transformers = null;
	private String defaultTransformerName = null;
	
	

	public void configure(Configuration defConfiguration) throws ConfigurationException
	{
		Configuration configuration = null;
		String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));
		if(!("".equals(systemId)))
		{
			// A null result from the repository leaves configuration null, so the inline
			// configuration is used below.
			configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
		}
		
		// Had not specified an external configuration file
		if(null == configuration)
		{
			configuration = defConfiguration;
		}
		
		// Avalon's getAttribute without a default throws ConfigurationException when the attribute
		// is absent, so "default" is required.
		this.defaultTransformerName = configuration.getAttribute("default");
		String providerResourceName = configuration.getAttribute("resource", null);
		
		this.transformers = new HashMap();

		Configuration[] transformerConfs = configuration.getChildren();
		int transformerCount = (null == transformerConfs ? 0 : transformerConfs.length);
		
		InitialContext context = null;
		// Without a naming context, transformers are still created and stored, but none are bound.
		try{ context = new InitialContext();}catch(Exception ce){logger.warn("Cannot initialize naming context!", ce);}
		
		for(int i = 0; i < transformerCount; i++)
		{
			Configuration transformerConf = transformerConfs[i];
			// "name" and "class" are read outside the try, so a missing one ends configure,
			// keeping only the transformers built so far.
			String name = transformerConf.getAttribute("name");
			String resource = transformerConf.getAttribute("resource", null);
			String className = transformerConf.getAttribute("class");
			
			// A class that fails to load, instantiate or populate is logged and skipped; the loop
			// goes on with the next one.
			try
			{
				// Instantiate the Transformer implementation
				Class clazz = this.getClass().getClassLoader().loadClass(className);
				Transformer transformer = (Transformer)clazz.newInstance();
				// Setup child parameters
				HashMap propMap = new HashMap();
				Configuration[] childConfs = transformerConf.getChildren();
				int childCount = (null == childConfs ? 0 : childConfs.length);
				for(int j = 0; j < childCount; j++)
				{
					String propName = childConfs[j].getName();
					// A child such as <xslSystemId>a.xsl</xslSystemId> yields the entry
					// xslSystemId="a.xsl", and BeanUtils.populate then calls the matching setter;
					// an element with no value gives "".
					String propValue = StringUtils.replaceByProperties(childConfs[j].getValue(""));
					propMap.put(propName, propValue);
				}
				BeanUtils.populate(transformer, propMap);
				this.transformers.put(name, transformer);
				if((null != resource) && !("".equals(resource)) && (null != context))
				{
					// rebind replaces any object already bound under that name instead of failing.
					context.rebind(resource, transformer);
				}
			}
			catch(Exception e)
			{
				logger.error("Cannnot instantiate transformer!", e);
			}
			
		}
		
		if((null != providerResourceName) && !("".equals(providerResourceName)) && (null != context))
		{
			try
			{
				context.rebind(providerResourceName, this);
			}
			catch(Exception ce)
			{
				logger.warn("Cannot bind transformer provider to naming context!", ce);
			}
		}
		
	}

	public void initialize() throws Exception
	{
		try
		{
			InitialContext context = new InitialContext();
			// Naming errors here are ignored, so initialization never fails because of them.
			context.rebind(TransformerProvider.class.getName(), this);
		}
		catch(Exception ce)
		{
		}
	}

	public void start() throws Exception
	{
		/*this is a "do nothing" method*/
	}

	public void stop() throws Exception
	{
		/*this is a "do nothing" method*/
	}

	/*
	 * @see Serviceable#service(ServiceManager)
	 */
	public void service(ServiceManager manager) throws ServiceException
	{
		/*this is a "do nothing" method*/
	}

	
	/* 
	 * @see com.hs.frmwk.transform.TransformerProvider#getDefaultTransformer()
	 */
	
	public Transformer getDefaultTransformer()
	{
		// Returns null when no transformer was stored under the configured default name.
		return this.getTransformer(defaultTransformerName);
	}

	/* 
	 * @see com.hs.frmwk.transform.TransformerProvider#getTransformer(java.lang.String)
	 */
	
	public Transformer getTransformer(String type)
	{
		if(null == type)
		{
			return null;
		}
		
		if(null == this.transformers)
		{
			return null;
		}
		return (Transformer)this.transformers.get(type);
	}
}
