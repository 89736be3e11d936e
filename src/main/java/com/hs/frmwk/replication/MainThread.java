package com.hs.frmwk.replication;

import org.apache.log4j.Logger;

/**
 * Main thread runs. 
 */
class MainThread extends Thread {

	/** Log4j logger. */
	static Logger logger = Logger.getLogger(MainThread.class);
	
	/** Checking interval. */
	private long interval = 50000;
	
	/** Can this thread go on? */
	private volatile boolean canContinue = true;
	
	/** Replication jobs. */
	private ReplicationJob[] repJobs = null;
	
	/** Constructor. */
	public MainThread() {
	}
    
	/**
	 * @see java.lang.Thread#run()
	 */
	public void run() {
	    // Count is read once when the thread starts, so jobs set later are never run.
	    int rtCount = (null == repJobs) ? 0 : repJobs.length;
	    while (canContinue) {
			// A failing job is logged and the remaining jobs still run in this round.
			for (int i = 0; i < rtCount; i++) {
	            ReplicationJob rj = repJobs[i];
	            try {
	                rj.doIt();
	            } catch (Exception e) {
	                logger.error("Error during running job!", e);
	            }
	        }
			// Waiting on this object lets stop()'s notifyAll cut the pause short. A notify sent
			// while jobs are still running is lost, and the loop then ends only after this wait
			// times out.
			synchronized(this) {
				try {
					wait(interval);
				} catch (InterruptedException e) {
					logger.error("DefaultReplicationManager.MainThread has been interrupted!");
					canContinue = false;
				}
			}
	    }
	}
	
	/**
	 * @param canContinue The canContinue to set.
	 */
	public void setCanContinue(boolean canContinue) {
		this.canContinue = canContinue;
	}
	
	/**
	 * @param rt The repJobs to set.
	 */
	public void setReplicationJobs(ReplicationJob[] rt) {
		this.repJobs = rt;
	}
	
	/**
	 * @param interval The interval to set.
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}
}
