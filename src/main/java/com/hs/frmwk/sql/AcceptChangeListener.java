package com.hs.frmwk.sql;

import java.sql.SQLException;

/**
 * Implemented by objects that wish to be notified when row changes
 * are accepted
 */
public interface AcceptChangeListener {
    
    /**
     * Called before a new row will be inserted
     */
	public void rowBeforeInsert(RowSetRow row);

    /**
     * Called before a row will be updated
     */
	public void rowBeforeUpdate(RowSetRow row);

    /**
     * Called before a row will be deleted
     */
	public void rowBeforeDelete(RowSetRow row);

    /**
     * Called after a row has been inserted
     */
	public void rowInserted(RowSetRow row);

    /**
     * Called after a row has been updated
     */
	public void rowUpdated(RowSetRow row);

    /**
     * Called after a row has been deleted
     */
	public void rowDeleted(RowSetRow row);

    /**
     * Called when an action on a row failed
     */
	public void rowActionFailed(RowSetRow row, SQLException e);
}
