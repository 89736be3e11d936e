package com.hs.frmwk.mq.jdbcjms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * This is JDBCJMS maximum message id selector class. Instance of this class is
 * used by <B><I>MessageProducers</I></B> to select current maximum MSGID
 * from database table MULTICAST_OUT. It prevents situations where
 * <B><I>MessageProducers</I></B> attempts to add a messages with the same
 * primary key.
 * <p>
 * If the id value runs out of <B><I>int</I></B> numbers it wraps to 0, or
 * the <B><I>init</I></B> method should be called again.
 * <p>
 * 
 * 
 */
class MessageIdSelector {
	
	/**
	 * If the first init fails, the value stays at 1, so the first id handed out is 2.
	 */
	private int curMaxId = 1;
	
	/**
	 * When object is constructed it fetches the MSGID field's current
	 * maximum value via connection provided as argument and then sets it up as
	 * current maximum message id. <B>This operation is
	 * synchronized!</B>
	 * <p>
	 * 
	 * @param <B><I>cn</I></B>
	 */
	public MessageIdSelector(Connection cn) {
		init(cn);
	}
	
	/**
	 * Fetches current maximum MSGID field's value and turns it into current
	 * maximum message id. Errors are ignored.
	 * <p>
	 * 
	 * @param <B><I>cn</I></B>
	 */
	public synchronized void init(Connection cn) {
		Statement stmt = null;
		ResultSet rs = null;
		// Any error, including a missing table, leaves curMaxId unchanged and is not reported.
		try {
			stmt = cn.createStatement();
			// The table MULTICAST_OUT is fixed here, whichever queue table the producer writes to.
			rs = stmt.executeQuery("SELECT MAX(MSGID) FROM MULTICAST_OUT");
			if (rs.next()) {
				// On an empty table MAX gives NULL, getInt returns 0, and the next id is 1.
				curMaxId = rs.getInt(1);
			}
		} catch (Exception e) {
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception ce) {
				}
			}
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception ce) {
				}
			}
		}
	}
	
	/**
	 * Increases <B><I>curMaxId</I></B> instance value by 1 and returns
	 * result. On overflow the value restarts at 0.
	 * <p>
	 * All <B><I>MessageProducers</I></B> share one instance of this class,
	 * so this method is synchronized.
	 * <p>
	 * 
	 * @return <B><I>int</I></B>
	 */
	public synchronized int getNextId() {
		// After Integer.MAX_VALUE the increment wraps to a negative number, which is replaced by
		// 0. The sequence runs 2147483646, 2147483647, 0, 1.
		int nextId = ++curMaxId;
		if (nextId < 0) {
			curMaxId = 0;
			nextId = 0;
		}
		return nextId;
	}
}
