package com.hs.frmwk.server.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.Test;

/**
 * The pool wakes its idle thread for a task while another thread joins it, as exec:java joins every thread
 * of the server it runs.
 */
public class CommonThreadPoolTest {

	static void child(DefaultConfiguration conf, String name, String value) {
		// "-" is only the configuration's location string.
		DefaultConfiguration c = new DefaultConfiguration(name, "-");
		c.setValue(value);
		conf.addChild(c);
	}

	/**
	 * Setting max and min threads to the same value keeps exactly that many pool threads alive.
	 */
	static CommonThreadPool pool(String threads, String maxIdleTime) throws Exception {
		DefaultConfiguration conf = new DefaultConfiguration("pool", "-");
		conf.setAttribute("name", "test");
		child(conf, "maxThreads", threads);
		child(conf, "minThreads", threads);
		child(conf, "maxIdleTime", maxIdleTime);
		child(conf, "capacity", "10");
		CommonThreadPool pool = new CommonThreadPool();
		pool.configure(conf);
		pool.initialize();
		return pool;
	}

	@Test
	public void tasksRunWhileTheIdleThreadIsJoined() throws Exception {
		CommonThreadPool pool = pool("1", "60000");
		// Gives the pool time to start its threads before they are looked up.
		Thread.sleep(200);
		for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
			final Thread t = (Thread) it.next();
			// Matched by class name, since PoolThread is not referenced by type.
			if (t.getClass().getName().endsWith("$PoolThread")) {
				Thread joiner = new Thread() {
					public void run() {
						try {
							t.join();
						} catch (InterruptedException e) {
						}
					}
				};
				// These are daemon threads, so a joiner that never returns cannot keep the JVM
				// alive.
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
				// The flag is checked under the lock, so a task that ran before the wait still
				// counts.
				if (!ran[0]) {
					ran.wait(3000);
				}
			}
			assertTrue("task " + i + " did not run", ran[0]);
			// Lets the single thread go idle again before the next task is handed over.
			Thread.sleep(100);
		}
	}

	@Test
	public void stopEndsThePoolAndNotifyThreads() throws Exception {
		Set before = new HashSet(Thread.getAllStackTraces().keySet());
		CommonThreadPool pool = pool("2", "0");
		Thread.sleep(200);
		List threads = new ArrayList();
		for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
			Thread t = (Thread) it.next();
			if (!before.contains(t) && t.getClass().getName().startsWith(CommonThreadPool.class.getName() + "$")) {
				threads.add(t);
			}
		}
		assertTrue(threads.size() >= 3); // two pool threads and the notify thread
		pool.stop();
		for (Iterator it = threads.iterator(); it.hasNext();) {
			Thread t = (Thread) it.next();
			t.join(3000);
			assertFalse(t.getClass().getName() + " still runs after stop", t.isAlive());
		}
	}
}
