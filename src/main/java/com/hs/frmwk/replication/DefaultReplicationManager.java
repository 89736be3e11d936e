/*
 * Runs the replication jobs described in the configuration as an Avalon component. service()
 * fetches a Beanshell interpreter from the SHELL service. configure() builds one ReplicationJob
 * per child of <replications>, handing each that interpreter, so service() must run before
 * configure(). initialize() publishes the component in JNDI. start() passes the jobs and the
 * interval to a MainThread that runs every job and then waits, and stop() signals that thread to
 * end.
 */
package com.hs.frmwk.replication;

import bsh.Interpreter;

import com.hs.frmwk.shell.Shell;
import com.hs.frmwk.util.StringUtils;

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

public class DefaultReplicationManager extends AbstractLogEnabled 
  implements ReplicationManager, Configurable, Startable, Initializable, Serviceable {
    
	/** Log4J logger */
    static Logger logger = Logger.getLogger(DefaultReplicationManager.class);
    
    /** Main thread. */
    private MainThread mainThread = null;
    
    /** Replication jobs. */
    private ReplicationJob[] repJobs = null;
    
    /** Checking interval. */
    private long interval = 50000;
    
    /** Beanshell interpreter. */
    private Interpreter interpreter = null;
    
    /** Constructor. */
    public DefaultReplicationManager() {
    }
    
    /**
     * @param configuration
     * @throws ConfigurationException
     */
    public void configure(Configuration configuration)
            throws ConfigurationException {
        // The interval is given in milliseconds because MainThread passes it to wait(). For
        // example, interval="30000" gives a 30 s pause between passes, and a missing attribute
        // gives 50000.
        interval = configuration.getChild("replications").getAttributeAsLong("interval", 50000);
        Configuration[] repConfs 
          = configuration.getChild("replications").getChildren();
        // An empty <replications> element gives a zero-length array, so the thread's loop runs no
        // jobs.
        int repCount = (null == repConfs) ? 0 : repConfs.length;
        repJobs = new ReplicationJob[repCount];
        for (int i = 0; i < repCount; i++) {
            Configuration rc = repConfs[i];
            ReplicationJob rt = new ReplicationJob();
            // Attributes read without a default, such as name, workDir, server, port and dir,
            // throw ConfigurationException when absent or malformed, which aborts the whole
            // configure().
            rt.setReplicationName(rc.getAttribute("name"));
            rt.setWorkDir(StringUtils.replaceByProperties(rc.getAttribute("workDir")));
            rt.setSourceServer(rc.getChild("from").getAttribute("server"));
            rt.setSourcePort(rc.getChild("from").getAttributeAsInteger("port"));
            rt.setSourceDir(rc.getChild("from").getAttribute("dir"));
            // The local flags default to false when the attribute is absent.
            rt.setSourceLocalMode(rc.getChild("from").getAttributeAsBoolean("local", false));
            rt.setTargetServer(rc.getChild("to").getAttribute("server"));
            rt.setTargetPort(rc.getChild("to").getAttributeAsInteger("port"));
            rt.setTargetDir(rc.getChild("to").getAttribute("dir"));
            rt.setTargetLocalMode(rc.getChild("to").getAttributeAsBoolean("local", false));
            // getValue(null) returns null for a missing or empty element, so the job keeps no
            // script for that phase.
            String temp = rc.getChild("pre-shell").getValue(null);
            if (null != temp) {
                rt.setPreConditionSource(temp);
            }
            temp = rc.getChild("post-shell").getValue(null);
            if (null != temp) {
                rt.setPostConditionSource(temp);
            }
            // This copies the interpreter as set at this moment. If service() has not run yet it
            // is null, and the job then skips both scripts.
            rt.setInterpreter(interpreter);
            repJobs[i] = rt;
        }
    }

    /**
     * @throws Exception
     * @see org.apache.avalon.framework.activity.Initializable#initialize()
     */
    public void initialize() throws Exception {
        try {
            InitialContext context = new InitialContext();
            // The component is bound under the interface's class name so other code can look it
            // up. Any naming failure is ignored and startup goes on without the binding.
            context.rebind(ReplicationManager.class.getName(), this);
        } catch (Exception e) {
            // swallow this.
        }
    }

    /**
     * @throws Exception
     * @see org.apache.avalon.framework.activity.Startable#start()
     */
    public void start() throws Exception {
        // Each start() creates a new thread. The jobs array is shared by reference with it.
        mainThread = new MainThread();
        mainThread.setReplicationJobs(repJobs);
        mainThread.setInterval(interval);
        mainThread.start();
    }

    /**
     * @throws Exception
     * @see org.apache.avalon.framework.activity.Startable#stop()
     */
    public void stop() throws Exception {
        // Guards against stop() being called before start().
        if (null != mainThread) {
            mainThread.setCanContinue(false);
            // notifyAll must hold the thread's monitor. It cuts the wait(interval) short so the
            // loop rechecks canContinue at once, but a pass already running finishes first, and
            // stop() returns without waiting for the thread.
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
        // lookup throws ServiceException when no SHELL service exists. The one new interpreter is
        // shared by every job this component configures.
        Shell shell = (Shell)manager.lookup("SHELL");
        interpreter = shell.getNewInterpreter();
    }
}
