package com.hs.frmwk.adapters.appinteg;

import java.util.List;

/**
 * <p> Title: Server Framework External Application Integration Framework</p>
 * <p> Description: Basic interface for the object to watch something for consume.</p>
 */
public interface Watcher {

    /**
     * Set this watcher object's name
     * @param name  name of this watcher. This is used mainly for debug purpose.
     */
    void setName(String name);

    /**
     * Get the name of this watcher object
     * @return name of this watcher object
     */
    String getName();

    /**
     * Set the time interval to wait for next activation in millisecond.
     * @param watchInterval time interval in millisecond
     */
    void setWatchInterval(long watchInterval);

    /**
     * Get the time interval to wait for next activation of consume() method.
     * @return time interval for next consume in millisecond
     */
    long getWatchInterval();

    /**
     * Set the list ob consumers for the this watcher.
     * @param consumers
     */
    void setConsumers(List consumers);

    /**
     * Get the list of consumers for this watcher.
     * @return list of consumers for this watcher
     */
    List getConsumers();

    /**
     * Start this watcher thread.
     * @throws AppIntegrationException
     */
    void start() throws AppIntegrationException;

    /**
     * Stop this watcher thread.
     * @throws AppIntegrationException
     */
    void stop() throws AppIntegrationException;

}
