package com.hs.frmwk.adapters.appinteg;

/**
 * <p>
 * Title: Server Framework External Application Integration Framework
 * </p>
 * <p>
 * Description: Watcher manager is a watcher wrapper to manage multiple watchers.
 * </p>
 */
public interface WatcherManager {

    public void initWatchers();
}
