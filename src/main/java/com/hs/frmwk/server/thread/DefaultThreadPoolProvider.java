package com.hs.frmwk.server.thread;

import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.logger.Log4JLogger;
import org.apache.avalon.framework.logger.LogEnabled;
import org.apache.log4j.Logger;

/**
 * The THREAD-POOL-PROVIDER component: builds the thread pools of its
 * <code>&lt;pool name=".." class=".." default="true"&gt;</code> children.
 */
public class DefaultThreadPoolProvider extends AbstractLogEnabled implements ThreadPoolProvider, Configurable, Initializable, Startable
{
    static Logger logger = Logger.getLogger(DefaultThreadPoolProvider.class);

    private HashMap pools = new HashMap();
    private ArrayList poolList = new ArrayList();
    private ThreadPool defaultPool = null;

    /**
     * Instantiates and configures the pools.
     */
    public void configure(Configuration defConfiguration) throws ConfigurationException
    {
        Configuration configuration = null;
        String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));
        if (!"".equals(systemId))
        {
            configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
        }
        if (null == configuration)
        {
            configuration = defConfiguration;
        }

        Configuration[] poolConfs = configuration.getChildren("pool");
        for (int i = 0; i < poolConfs.length; i++)
        {
            Configuration poolConf = poolConfs[i];
            String name = poolConf.getAttribute("name");
            String className = poolConf.getAttribute("class", CommonThreadPool.class.getName());
            ThreadPool pool = null;
            try
            {
                pool = (ThreadPool) getClass().getClassLoader().loadClass(className).newInstance();
            }
            catch (Exception e)
            {
                throw new ConfigurationException("Cannot instantiate thread pool " + name + " (" + className + ")", e);
            }
            if (pool instanceof LogEnabled)
            {
                ((LogEnabled) pool).enableLogging(null != getLogger() ? getLogger() : new Log4JLogger(Logger.getLogger(className)));
            }
            if (pool instanceof Configurable)
            {
                ((Configurable) pool).configure(poolConf);
            }
            this.pools.put(name, pool);
            if (logger.isDebugEnabled())
            {
                logger.debug("Thread pool " + name + ": " + className);
            }
            this.poolList.add(pool);
            if (null == this.defaultPool || poolConf.getAttributeAsBoolean("default", false))
            {
                this.defaultPool = pool;
            }
        }
    }

    /**
     * Initializes the pools.
     */
    public void initialize() throws Exception
    {
        for (int i = 0; i < this.poolList.size(); i++)
        {
            Object pool = this.poolList.get(i);
            if (pool instanceof Initializable)
            {
                ((Initializable) pool).initialize();
            }
        }
    }

    public void start() throws Exception
    {
    }

    /**
     * Stops all pools.
     */
    public void stop() throws Exception
    {
        for (int i = 0; i < this.poolList.size(); i++)
        {
            ((ThreadPool) this.poolList.get(i)).stop();
        }
    }

    public ThreadPool getPool(String name)
    {
        return (null == name) ? null : (ThreadPool) this.pools.get(name);
    }

    public ThreadPool getDefaultPool()
    {
        return this.defaultPool;
    }
}
