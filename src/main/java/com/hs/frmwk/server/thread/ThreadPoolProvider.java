package com.hs.frmwk.server.thread;

/**
 * Gives out the named thread pools of the server (role "THREAD-POOL-PROVIDER").
 */
public interface ThreadPoolProvider
{
    /**
     * Returns the pool of the given name, or null if there is none.
     */
    public ThreadPool getPool(String name);

    /**
     * Returns the default pool.
     */
    public ThreadPool getDefaultPool();
}
