package com.hs.frmwk.server.thread;

import java.util.Iterator;

/**
 * A pool of threads that runs submitted tasks.
 */
public interface ThreadPool
{
    /**
     * Queues a task to be run by one of the pool's threads.
     */
    public void invokeLater(Runnable task);

    /**
     * Stops the pool.
     */
    public void stop();

    /**
     * Returns an iterator over the pool's threads, or null if the pool does not expose them.
     */
    public Iterator threadIterator();

    /**
     * Returns the number of threads in the pool, or -1 if unknown.
     */
    public int threadCount();
}
