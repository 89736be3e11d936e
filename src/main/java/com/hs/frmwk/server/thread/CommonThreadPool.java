/*
 * Runs queued tasks on PoolThread workers, growing the pool on demand up to maxThreads and
 * shrinking it back to minThreads when idle. invokeLater puts the task on taskQueue, then either
 * hands an idle worker to notifyQueue, where the NotifyThread wakes it with notifyAll, or starts a
 * new worker when none is idle and fewer than maxThreads are registered in threadQueue. Workers
 * poll taskQueue and, when it is empty, either retire or register as idle and wait. Call
 * configure, then initialize, before invokeLater, because the queues exist only after initialize
 * on an enabled pool.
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

public class CommonThreadPool extends AbstractLogEnabled implements ThreadPool, Configurable, Initializable
{
    private static final int DEFAULT_MAX_THREADS = 40;
    private static final int DEFAULT_MIN_THREADS = 40;
    private static final int MAX_IDLE_TIME = 10;
    private static final int DEFAULT_CAPACITY = 10000;
    private boolean disabled;
    /**
     * volatile so workers and the notify thread see stop() without taking a lock; each of their
     * loops checks it once per pass.
     */
    private volatile boolean stopped;
    private String name;
    private int maxThreads;
    private int minThreads;
    /**
     * Cached in configure and read by each worker on every empty poll; when max equals min the
     * pool never shrinks.
     */
    private boolean maxIsNotEqualToMin;
    private int maxIdleTime;
    /**
     * Also cached in configure; it is false for a maxIdleTime of 0 or -1, which makes idle workers
     * wait with no timeout until notified.
     */
    private boolean maxIdleTimeIsGreaterThanZero;
    private int capacity;
    private MTQueue taskQueue;
    /**
     * Registry of live workers; its count drives both growth in invokeLater and shrinking in
     * PoolThread.run.
     */
    private MTQueue threadQueue;
    private MTQueue idleQueue;
    private MTQueue notifyQueue;
    private NotifyThread notifyThread;
    /**
     * Set true whenever a NotifyThread is started and false only when that thread is interrupted,
     * which lets invokeLater start a replacement.
     */
    private boolean notifyThreadRunning;
    
    public CommonThreadPool() {
        this.disabled = false;
        this.stopped = false;
        this.name = "";
        this.maxThreads = DEFAULT_MAX_THREADS;
        this.minThreads = DEFAULT_MIN_THREADS;
        this.maxIsNotEqualToMin = true;
        this.maxIdleTime = MAX_IDLE_TIME;
        this.maxIdleTimeIsGreaterThanZero = true;
        this.capacity = DEFAULT_CAPACITY;
        this.taskQueue = null;
        this.threadQueue = null;
        this.idleQueue = null;
        this.notifyQueue = null;
        this.notifyThread = null;
        this.notifyThreadRunning = false;
    }
    
    public void configure(final Configuration conf) throws ConfigurationException {
        this.name = conf.getAttribute("name");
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
        // Example: maxThreads 10 and minThreads 4 give true, while maxThreads 0 and minThreads -5
        // both become 40, giving false.
        this.maxIsNotEqualToMin = (this.maxThreads != this.minThreads);
        this.maxIdleTime = conf.getChild("maxIdleTime").getValueAsInteger();
        if (this.maxIdleTime < 0) {
            this.maxIdleTime = -1;
        }
        this.maxIdleTimeIsGreaterThanZero = (this.maxIdleTime > 0);
        this.capacity = conf.getChild("capacity").getValueAsInteger(DEFAULT_CAPACITY);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append(this.getClass().getName()).append(": Max#(").append(this.maxThreads).append("),Min#(").append(this.minThreads).append("),MaxIdleTime(").append(this.maxIdleTime).append("),Capacity(").append(this.capacity).append(")").toString());
        }
    }
    
    public void initialize() {
        if (this.disabled) {
            return;
        }
        this.taskQueue = new MTQueue();
        this.threadQueue = new MTQueue();
        this.idleQueue = new MTQueue();
        this.notifyQueue = new MTQueue();
        // Only minThreads workers start here; the rest come from invokeLater. Each is registered
        // before start, so its own first count check already includes it.
        for (int i = 0; i < this.minThreads; ++i) {
            final PoolThread pt = new PoolThread(this);
            this.threadQueue.addNoNotify(pt);
            pt.start();
        }
        (this.notifyThread = new NotifyThread(this)).start();
        this.notifyThreadRunning = true;
        if (logger.isInfoEnabled()) {
            logger.info(new StringBuffer().append("Threadpool initialized: ").append(this).toString());
        }
    }
    
    public void stop() {
        this.stopped = true;
        // wake every thread of the pool: a waiting one ends at once, a busy one after its task
        PoolThread pt = null;
        // The null check lets stop() run on a disabled or never-initialized pool; draining also
        // leaves threadQueue empty.
        while (null != this.threadQueue && null != (pt = (PoolThread) this.threadQueue.removeNoWait())) {
            synchronized (pt) {
                pt.notifyAll();
            }
        }
    }
    
    /**
     * The task is queued before any worker is looked for, so whichever worker polls next may run
     * it, not necessarily the one woken or started here.
     */
    public void invokeLater(final Runnable task) {
        this.taskQueue.addNoNotify(task);
        PoolThread pt = (PoolThread) this.idleQueue.removeNoWait();
        if (null == pt) {
            // no idle thread: grow the pool while below the maximum
            if (this.maxThreads > this.threadQueue.getCount()) {
                // Example: with maxThreads 40 and 40 registered this branch is skipped, and the
                // task waits in taskQueue until a busy worker finishes and polls again.
                pt = new PoolThread(this);
                pt.start();
                this.threadQueue.addNoNotify(pt);
            }
        }
        else {
            // wake the idle thread through the notify thread
            if (!this.notifyThreadRunning) {
                (this.notifyThread = new NotifyThread(this)).start();
                this.notifyThreadRunning = true;
            }
            // The worker was already taken off idleQueue above, so a second invokeLater cannot
            // pick it as well.
            this.notifyQueue.addNoNotify(pt);
        }
    }
    
    public Iterator threadIterator() {
        return null;
    }
    
    public int threadCount() {
        return -1;
    }
    
    static Logger logger = Logger.getLogger(CommonThreadPool.class);
    
    private static class PoolThread extends ManagedThread
    {
        private boolean canContinue;
        private final CommonThreadPool pool;
        
        public PoolThread(final CommonThreadPool ctp) {
            this.pool = ctp;
            this.canContinue = true;
        }
        
        /**
         * Polls taskQueue without waiting; after a timed-out wait the loop simply polls again.
         */
        public void run() {
            while (this.canContinue && !this.pool.stopped) {
                Runnable task = (Runnable) this.pool.taskQueue.removeNoWait();
                if (null != task) {
                    try {
                        task.run();
                    }
                    catch (Exception e) {
                        logger.warn("Exception during task running!", e);
                    }
                    finally {
                        task = null;
                    }
                }
                else {
                    // shrink back towards the minimum when there is no work
                    if (this.pool.maxIsNotEqualToMin && this.pool.threadQueue.getCount() > this.pool.minThreads) {
                        // Example: minThreads 5, maxThreads 10 and 7 registered: this worker
                        // retires and leaves 6, the next idle one leaves 5, and there shrinking
                        // stops.
                        this.canContinue = false;
                        this.pool.threadQueue.removeFromQueue(this);
                    }
                    else {
                        // registered idle only while holding its own lock, so no wake-up comes before the wait
                        synchronized (this) {
                            this.pool.idleQueue.addNoNotify(this);
                            try {
                                if (this.pool.stopped || this.pool.taskQueue.getCount() > 0) {
                                    // stopped, or a task came in before this thread was idle: no wait
                                }
                                else if (this.pool.maxIdleTimeIsGreaterThanZero) {
                                    // Object.wait takes milliseconds, so the default maxIdleTime
                                    // of 10 makes an idle worker poll again about every 10 ms even
                                    // without a notify.
                                    this.wait(this.pool.maxIdleTime);
                                }
                                else {
                                    this.wait();
                                }
                            }
                            catch (InterruptedException e2) {
                                // An interrupted worker retires and leaves the registry, so a
                                // later invokeLater may start a replacement.
                                this.canContinue = false;
                                this.pool.threadQueue.removeFromQueue(this);
                            }
                            finally {
                                // Runs on every exit from the wait, whether notified, timed out or
                                // interrupted, so the worker is not left listed as idle once it
                                // resumes.
                                this.pool.idleQueue.removeFromQueue(this);
                            }
                        }
                    }
                }
            }
        }
    }
    
    private static class NotifyThread extends Thread
    {
        private boolean canContinue;
        private final CommonThreadPool pool;
        
        public NotifyThread(final CommonThreadPool pool) {
            this.pool = pool;
            this.canContinue = true;
        }
        
        /**
         * notifyAll runs while holding pt's lock, which a worker registering as idle holds until
         * it enters wait, so the wake cannot slip in before that wait.
         */
        public void run() {
            while (this.canContinue && !this.pool.stopped) {
                final PoolThread pt = (PoolThread) this.pool.notifyQueue.removeNoWait();
                if (null != pt) {
                    synchronized (pt) {
                        try {
                            pt.notifyAll(); // a thread joining pt (exec:java joins all threads) waits on the same monitor
                        }
                        catch (Exception e) {
                            logger.warn("Exception during notify...");
                        }
                    }
                }
                else {
                    synchronized (this) {
                        try {
                            // With nothing to wake it waits 1 ms, so a handed-over worker is woken
                            // about a millisecond after it is queued.
                            this.wait(1L);
                        }
                        catch (InterruptedException e2) {
                            // Interruption ends this thread and clears notifyThreadRunning, so the
                            // next idle-worker hand-off in invokeLater starts a new one.
                            this.canContinue = false;
                            this.pool.notifyThreadRunning = false;
                        }
                    }
                }
            }
        }
    }
}
