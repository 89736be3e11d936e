/*
 * Runs queued tasks on a set of worker threads that all execute this same object as their
 * Runnable, so every worker shares one MTQueue and one stopped flag. configure reads the limits
 * and the disabled flag, and initialize starts maxThreads workers unless the pool is disabled.
 * invokeLater appends a task to the shared queue, and each worker's run loop takes tasks from it
 * until stop sets the flag. A Throwable from a task goes to handleException, so one failing task
 * does not end its worker.
 */
package com.hs.frmwk.server.thread;

import com.hs.frmwk.util.StringUtils;

import java.util.Iterator;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.log4j.Logger;

public class BasicThreadPool extends AbstractLogEnabled implements ThreadPool, Runnable, Configurable, Initializable
{
    private static final int DEFAULT_MAX_THREADS = 40;
    private static final int DEFAULT_MIN_THREADS = 40;
    private static final int MAX_IDLE_TIME = 10;
    private static final int DEFAULT_CAPACITY = 10000;
    private MTQueue queue;
    private boolean stopped;
    private String name;
    private int maxThreads;
    private int minThreads;
    private int maxIdleTime;
    private int capacity;
    private boolean disabled;
    
    public BasicThreadPool() {
        this.queue = new MTQueue();
        this.stopped = false;
        this.name = "";
        this.maxThreads = DEFAULT_MAX_THREADS;
        this.minThreads = DEFAULT_MIN_THREADS;
        this.maxIdleTime = MAX_IDLE_TIME;
        this.capacity = DEFAULT_CAPACITY;
        this.disabled = false;
    }
    
    /**
     * Worked example: maxThreads 0 and minThreads 50 give 40 and 40, while maxThreads 10 and
     * minThreads -1 give a minimum of 40 that is then clamped to 10. Any negative maxIdleTime
     * becomes -1, and capacity falls back to 10000 when its value is missing or not an integer.
     */
    public void configure(final Configuration conf) throws ConfigurationException {
        this.name = conf.getAttribute("name");
        // The pool is disabled only when the attribute, after StringUtils.replaceByProperties,
        // equals exactly "true"; an absent attribute is read as empty and leaves the pool enabled.
        this.disabled = "true".equals(StringUtils.replaceByProperties(conf.getAttribute("disabled", "")));
        this.maxThreads = conf.getChild("maxThreads").getValueAsInteger();
        if (this.maxThreads < 1) {
            this.maxThreads = DEFAULT_MAX_THREADS;
        }
        this.minThreads = conf.getChild("minThreads").getValueAsInteger();
        if (this.minThreads < 0) {
            this.minThreads = DEFAULT_MIN_THREADS;
        }
        if (this.minThreads > this.maxThreads) {
            this.minThreads = this.maxThreads;
        }
        this.maxIdleTime = conf.getChild("maxIdleTime").getValueAsInteger();
        if (this.maxIdleTime < 0) {
            this.maxIdleTime = -1;
        }
        this.capacity = conf.getChild("capacity").getValueAsInteger(DEFAULT_CAPACITY);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append(this.getClass().getName()).append(": Max#(").append(this.maxThreads).append("),Min#(").append(this.minThreads).append("),MaxIdleTime(").append(this.maxIdleTime).append("),Capacity(").append(this.capacity).append(")").toString());
        }
    }
    
    public void initialize() {
        if (!this.disabled) {
            if (logger.isInfoEnabled()) {
                logger.info(new StringBuffer().append("Thread Pool initialized: ").append(this).toString());
            }
            for (int i = 0; i < this.maxThreads; ++i) {
                this.startThread();
            }
        }
    }
    
    public Thread startThread() {
        final Thread t = new Thread(this);
        t.start();
        return t;
    }
    
    /**
     * Like startThread(), but the priority is set before start, so the worker runs at it from its
     * first task.
     */
    public Thread startThread(final int priority) {
        final Thread t = new Thread(this);
        t.setPriority(priority);
        t.start();
        return t;
    }
    
    public void stop() {
        this.stopped = true;
    }
    
    /**
     * Counts tasks still waiting in the queue, not those a worker is already running.
     */
    public int getRunnableCount() {
        return this.queue.size();
    }
    
    public void invokeLater(final Runnable task) {
        this.queue.add(task);
    }
    
    /**
     * Body of every worker thread. stopped is checked only before each take from the queue, so a
     * worker notices stop() after its current task finishes; a null from the queue is skipped and
     * the loop goes round again.
     */
    public void run() {
        while (!this.stopped) {
            final Runnable task = (Runnable) this.queue.remove();
            if (task != null) {
                try {
                    task.run();
                }
                catch (Throwable t) {
                    this.handleException(t);
                }
            }
        }
    }
    
    public Iterator threadIterator() {
        return null;
    }
    
    public int threadCount() {
        return -1;
    }
    
    protected void handleException(final Throwable t) {
        logger.error(new StringBuffer().append("Caught: ").append(t).toString(), t);
    }
    
    /**
     * Class-level log4j logger used for all logging here, separate from the logger that
     * AbstractLogEnabled holds.
     */
    static Logger logger = Logger.getLogger(BasicThreadPool.class);
}
