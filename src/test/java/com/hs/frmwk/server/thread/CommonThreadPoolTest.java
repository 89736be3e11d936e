package com.hs.frmwk.server.thread;

import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.Test;

/**
 * The pool wakes its idle thread for a task while another thread joins it, as exec:java joins every thread
 * of the server it runs.
 */
public class CommonThreadPoolTest {

	static void child(DefaultConfiguration conf, String name, String value) {
		DefaultConfiguration c = new DefaultConfiguration(name, "-");
		c.setValue(value);
		conf.addChild(c);
	}

	@Test
	public void tasksRunWhileTheIdleThreadIsJoined() throws Exception {
		DefaultConfiguration conf = new DefaultConfiguration("pool", "-");
		conf.setAttribute("name", "test");
		child(conf, "maxThreads", "1");
		child(conf, "minThreads", "1");
		child(conf, "maxIdleTime", "60000");
		child(conf, "capacity", "10");
		CommonThreadPool pool = new CommonThreadPool();
		pool.configure(conf);
		pool.initialize();
		Thread.sleep(200);
		for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
			final Thread t = (Thread) it.next();
			if (t.getClass().getName().endsWith("$PoolThread")) {
				Thread joiner = new Thread() {
					public void run() {
						try {
							t.join();
						} catch (InterruptedException e) {
						}
					}
				};
				joiner.setDaemon(true);
				joiner.start();
			}
		}
		Thread.sleep(200);
		for (int i = 0; i < 3; i++) {
			final boolean[] ran = new boolean[1];
			pool.invokeLater(new Runnable() {
				public void run() {
					synchronized (ran) {
						ran[0] = true;
						ran.notify();
					}
				}
			});
			synchronized (ran) {
				if (!ran[0]) {
					ran.wait(3000);
				}
			}
			assertTrue("task " + i + " did not run", ran[0]);
			Thread.sleep(100);
		}
	}
}
