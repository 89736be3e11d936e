package com.hs.frmwk.adapters.appinteg;

import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * Title: Server Framework External Application Integration Framework
 * </p>
 * <p>
 * Description: Default watcher manager.
 * </p>
 */
public class DefaultWatcherManager extends AbstractLogEnabled implements
        WatcherManager, Configurable, Initializable, Startable {

    // static logger object
    static Logger logger = Logger.getLogger(DefaultWatcherManager.class);

    /**
     * Filled by configure(). start() and stop() iterate it, so configure must run before either.
     */
    private List watchers = null;

    public void configure(Configuration defConfiguration)
            throws ConfigurationException {
        // get an extern, if specified, configuration data first
        boolean externUsed = false;
        Configuration configuration = null;
        // The "extern" attribute, after property substitution, names a system id whose
        // configuration replaces the inline one. An empty value keeps the inline configuration.
        String systemId = StringUtils.replaceByProperties(defConfiguration
                .getAttribute("extern", ""));
        if (!"".equals(systemId)) {
            configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
            // True only when the repository returned a configuration. Otherwise the inline
            // configuration is used and no merge happens.
            externUsed = null != configuration;
        }

        // use passed in configuration object for this watcher if config repo is
        // not used
        if (null == configuration) {
            configuration = defConfiguration;
        }

        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        watchers = new ArrayList();
        Configuration watchersConf = configuration.getChild("watchers");
        Configuration[] watcherConfs = watchersConf.getChildren("watcher");

        // merge inline watcher configurations to extern ones when both exist
        if (externUsed) {
            try {
                // get inline watcher configuration objects
                Configuration[] inlineWatcherConfs = defConfiguration.getChild("watchers").getChildren("watcher");

                if (inlineWatcherConfs.length > 0) {
                    // temp watcher conf array for merging
                    Configuration[] tempWatcherConfs = new Configuration[watcherConfs.length + inlineWatcherConfs.length];

                    // copy both into one
                    System.arraycopy(watcherConfs, 0, tempWatcherConfs, 0, watcherConfs.length);
                    System.arraycopy(inlineWatcherConfs, 0, tempWatcherConfs, watcherConfs.length,
                            inlineWatcherConfs.length);

                    // copy again to the original array object
                    watcherConfs = tempWatcherConfs;
                }
            }
            catch (Exception e) {
                // ignore this error
            }

        }
        int watcherCount = watcherConfs.length;

        // watcher object
        for (int i = 0; i != watcherCount; i++) {
            // create a watcher object
            String watcherClassName = watcherConfs[i].getAttribute("class");

            Watcher watcher = null;
            try {
                // A watcher class that fails to load or instantiate is logged and skipped; the
                // remaining watchers still load.
                Class watcherClass = cl.loadClass(watcherClassName);
                watcher = (Watcher)watcherClass.newInstance();
            }
            catch (Exception e) {
                logger.fatal("Cannot load class: " + watcherClassName, e);
                continue;
            }

            // get attributes for this watcher object
            String[] watcherAttrNames = watcherConfs[i].getAttributeNames();

            // set them as properties for the watcher object
            HashMap watcherPropMap = new HashMap();

            int watcherAttrCount = watcherAttrNames.length;
            for (int j = 0; j != watcherAttrCount; j++) {
                // Every attribute except class becomes a bean property that BeanUtils converts,
                // e.g. watchInterval="5000" ends up as setWatchInterval(5000).
                if (!"class".equals(watcherAttrNames[j])) {
                    // put all the properties except for "class" into map
                    watcherPropMap.put(watcherAttrNames[j], watcherConfs[i].getAttribute(watcherAttrNames[j]));
                }
            }

            // give the watcher a default name when none is configured
            if (!watcherPropMap.containsKey("name")) {
                // The index also counts skipped watchers, so default names can have gaps, e.g.
                // WATCHER0, WATCHER2.
                watcherPropMap.put("name", "WATCHER" + i);
            }

            try {
                // A population failure is only logged. The watcher is still kept with whatever
                // properties were set.
                BeanUtils.populate(watcher, watcherPropMap);
            }
            catch (Exception e) {
                logger.warn("Cannot populate watcher bean!", e);
            }

            // consumer(s) to be consumed by this watcher
            Configuration consumersConf = watcherConfs[i].getChild("consumers", false);

            // Without a consumers element, setConsumers is never called and the watcher keeps its
            // own list.
            if (null != consumersConf) {
                // get consumers array
                Configuration[] consumerConfs = consumersConf.getChildren("consumer");

                int consumerCount = consumerConfs.length;

                // list object to hold all consumers for this watcher
                List consumers = new ArrayList();

                for (int j = 0; j != consumerCount; j++) {
                    // create a consumer object
                    String consumerClassName = consumerConfs[j].getAttribute("class");
                    Consumer consumer = null;
                    try {
                        Class consumerClass = cl.loadClass(consumerClassName);
                        consumer = (Consumer)consumerClass.newInstance();
                    }
                    catch (Exception e) {
                        logger.fatal("Cannot load class: " + consumerClassName, e);
                        continue;
                    }

                    // get attribute names of the configuration object
                    String[] consumerAttrNames = consumerConfs[j].getAttributeNames();

                    // number of attributes
                    int consumerAttrCount = consumerAttrNames.length;

                    HashMap consumerPropMap = new HashMap();
                    for (int k = 0; k != consumerAttrCount; k++) {
                        if (!"class".equals(consumerAttrNames[k])) {
                            consumerPropMap.put(consumerAttrNames[k], consumerConfs[j].getAttribute(consumerAttrNames[k]));
                        }
                    }

                    try {
                        BeanUtils.populate(consumer, consumerPropMap);
                    }
                    catch (Exception e) {
                        logger.warn("Cannot populate consumer bean!", e);
                    }

                    // Runs after properties are set, so initialize can rely on them. AntConsumer
                    // builds its Project here.
                    consumer.initialize();

                    // put the consumer into the list for watchers
                    consumers.add(consumer);
                }

                // Consumers stay in configuration order; those that failed to load are left out.
                watcher.setConsumers(consumers);

            } // end of consumer

            watchers.add(watcher);

        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.avalon.framework.activity.Initializable#initialize()
     */
    public void initialize() throws Exception {
        try {
            InitialContext context = new InitialContext();
            // Binds this manager in JNDI under the WatcherManager interface name. rebind replaces
            // any earlier binding, and failures such as a missing JNDI provider are ignored.
            context.rebind(WatcherManager.class.getName(), this);
        }
        catch (Exception e) {
            // may happen however not nice to interrupt here
        }
    }

    public void start() throws Exception {
        // Watchers start in list order. If one throws, the loop ends and later watchers are not
        // started.
        Iterator it = watchers.iterator();
        while (it.hasNext()) {
            Watcher watcher = (Watcher)it.next();
            watcher.start();
        }
    }

    public void stop() throws Exception {
        // Stops in list order. If one throws, the watchers after it are not stopped.
        Iterator it = watchers.iterator();
        while (it.hasNext()) {
            Watcher watcher = (Watcher)it.next();
            watcher.stop();
        }
    }

    public void initWatchers() {

    }

}
