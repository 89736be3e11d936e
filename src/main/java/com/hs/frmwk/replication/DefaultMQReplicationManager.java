package com.hs.frmwk.replication;

import bsh.Interpreter;

import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.shell.Shell;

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
import org.apache.log4j.Logger;

/**
 * Avalon component that builds one MQReplicationJob per child of the "replications" element and
 * runs them all, one after another, on a single MQMainThread.
 */
public class DefaultMQReplicationManager extends AbstractLogEnabled 
  implements MQReplicationManager, Configurable, Startable, Initializable, Serviceable {
    
	/** Log4J logger */
    static Logger logger = Logger.getLogger(DefaultMQReplicationManager.class);
    
    /** Main thread. */
    private MQMainThread mainThread = null;
    
    /** Replication jobs. */
    private MQReplicationJob[] repJobs = null;
    
    /** Checking interval. */
    private long interval = 50000;
    
    /** Beanshell interpreter. */
    private Interpreter interpreter = null;
    
    /** Constructor. */
    public DefaultMQReplicationManager() {
    }
    
    /**
     * @param configuration
     * @throws ConfigurationException
     */
    public void configure(Configuration configuration)
            throws ConfigurationException {
        // Milliseconds between rounds, 50000 when the attribute is absent. The value goes to
        // Object.wait, so 0 means waiting until stop(), and a negative value ends the thread with
        // an exception.
        interval = configuration.getChild("replications").getAttributeAsLong("interval", 50000);
        Configuration[] repConfs 
          = configuration.getChild("replications").getChildren();
        int repCount = (null == repConfs) ? 0 : repConfs.length;
        // If the context cannot be created it stays null. Every lookup below then fails and is
        // only logged, and the jobs keep null queue sources.
        InitialContext context = null;
        try {
            context = new InitialContext();
        } catch (Exception e) {
            logger.error("Cannot create initial context!", e);
        }
        repJobs = new MQReplicationJob[repCount];
        for (int i = 0; i < repCount; i++) {
            Configuration rc = repConfs[i];
            MQReplicationJob rt = new MQReplicationJob();
            // A missing queueResource attribute gives an empty name. A failed lookup is only
            // logged, and the job is still added without that source.
            String fromQueueResource = rc.getChild("from").getAttribute("queueResource", "");
            String toQueueResource = rc.getChild("to").getAttribute("queueResource", "");
            try {
                QueueSource fromQueueSource = (QueueSource)context.lookup(fromQueueResource);
                rt.setFromQueueSource(fromQueueSource);
            } catch (Exception e) {
                logger.error("Cannot lookup queue source!", e);
            }
            try {
                QueueSource toQueueSource = (QueueSource)context.lookup(toQueueResource);
                rt.setToQueueSource(toQueueSource);
            } catch (Exception e) {
                logger.error("Cannot lookup queue source!", e);
            }
            // When the element or its text is missing, no script is set and the job runs without a
            // pre-condition.
            String temp = rc.getChild("pre-shell").getValue(null);
            if (null != temp) {
                rt.setPreConditionSource(temp);
            }
            temp = rc.getChild("post-shell").getValue(null);
            if (null != temp) {
                rt.setPostConditionSource(temp);
            }
            // Avalon calls service() before configure(), so this is the shell's interpreter. Every
            // job shares this one instance.
            rt.setInterpreter(interpreter);
            repJobs[i] = rt;
        }
    }

    /**
     * @throws Exception
     * @see org.apache.avalon.framework.activity.Initializable#initialize()
     */
    public void initialize() throws Exception {
    }

    /**
     * @throws Exception
     * @see org.apache.avalon.framework.activity.Startable#start()
     */
    public void start() throws Exception {
        // Jobs and interval must be handed over before start(), because the thread reads the job
        // count once when it begins.
        mainThread = new MQMainThread();
        mainThread.setReplicationJobs(repJobs);
        mainThread.setInterval(interval);
        mainThread.start();
    }

    /**
     * @throws Exception
     * @see org.apache.avalon.framework.activity.Startable#stop()
     */
    public void stop() throws Exception {
        // The flag is cleared first and the thread is then woken from its wait, so it exits
        // without sleeping out the interval. A round that is already running finishes first.
        if (null != mainThread) {
            mainThread.setCanContinue(false);
            // notifyAll is legal only while holding the monitor of the thread object it wakes.
            synchronized (mainThread) {
                mainThread.notifyAll();
            }
        }
    }
    
    /**
     * @param manager
     * @throws ServiceException
     * @see org.apache.avalon.framework.service.Serviceable#service(org.apache.avalon.framework.service.ServiceManager)
     */
    public void service(ServiceManager manager) throws ServiceException {
        // The "SHELL" role must resolve to a Shell, or the cast fails and service() throws.
        Shell shell = (Shell)manager.lookup("SHELL");
        interpreter = shell.getNewInterpreter();
    }
}
