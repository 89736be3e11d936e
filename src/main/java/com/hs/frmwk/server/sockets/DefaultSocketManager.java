package com.hs.frmwk.server.sockets;

import java.util.HashMap;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.log4j.Logger;

/**
 * The SOCKETS component: named server and client socket factories, configured as
 * <code>&lt;server-sockets&gt;&lt;factory name=".." class=".."/&gt;&lt;/server-sockets&gt;</code>
 * and <code>&lt;client-sockets&gt;...&lt;/client-sockets&gt;</code>.
 */
public class DefaultSocketManager extends AbstractLogEnabled implements SocketManager, Configurable
{
    static Logger logger = Logger.getLogger(DefaultSocketManager.class);

    private HashMap serverSocketFactories = new HashMap();
    private HashMap socketFactories = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException
    {
        loadFactories(configuration.getChild("server-sockets"), this.serverSocketFactories);
        loadFactories(configuration.getChild("client-sockets"), this.socketFactories);
    }

    public ServerSocketFactory getServerSocketFactory(String name) throws ServiceException
    {
        ServerSocketFactory factory = (ServerSocketFactory) this.serverSocketFactories.get(name);
        if (null == factory)
        {
            throw new ServiceException(name, "No server socket factory named " + name);
        }
        return factory;
    }

    public SocketFactory getSocketFactory(String name) throws ServiceException
    {
        SocketFactory factory = (SocketFactory) this.socketFactories.get(name);
        if (null == factory)
        {
            throw new ServiceException(name, "No socket factory named " + name);
        }
        return factory;
    }

    private void loadFactories(Configuration conf, HashMap factories) throws ConfigurationException
    {
        Configuration[] factoryConfs = conf.getChildren("factory");
        for (int i = 0; i < factoryConfs.length; i++)
        {
            String name = factoryConfs[i].getAttribute("name");
            String className = factoryConfs[i].getAttribute("class");
            try
            {
                factories.put(name, getClass().getClassLoader().loadClass(className).newInstance());
            }
            catch (Exception e)
            {
                throw new ConfigurationException("Cannot instantiate socket factory " + name + " (" + className + ")", e);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Socket factory " + name + ": " + className);
            }
        }
    }
}
