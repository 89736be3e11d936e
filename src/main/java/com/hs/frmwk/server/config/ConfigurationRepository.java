package com.hs.frmwk.server.config;

import java.util.Hashtable;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.log4j.Logger;

/**
 * Reads external configuration files (the <code>extern</code> attribute of a component)
 * and keeps them, one per system id.
 */
public class ConfigurationRepository
{
    static Logger logger = Logger.getLogger(ConfigurationRepository.class);

    private static Hashtable configurations = new Hashtable();

    /**
     * Returns the first element named elementName in the file systemId (the root itself
     * or a descendant, depth-first), or null if there is none or the file cannot be read.
     */
    public static Configuration getConfiguration(String systemId, String elementName)
    {
        Configuration root = (Configuration) configurations.get(systemId);
        if (null == root)
        {
            try
            {
                root = new DefaultConfigurationBuilder().buildFromFile(systemId);
                configurations.put(systemId, root);
            }
            catch (Exception e)
            {
                logger.error("Cannot read configuration " + systemId + ": " + e.getMessage(), e);
                return null;
            }
        }
        return find(root, elementName);
    }

    private static Configuration find(Configuration conf, String elementName)
    {
        if (elementName.equals(conf.getName()))
        {
            return conf;
        }
        Configuration[] children = conf.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            Configuration found = find(children[i], elementName);
            if (null != found)
            {
                return found;
            }
        }
        return null;
    }
}
