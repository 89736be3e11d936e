package com.hs.frmwk.sql;

import java.sql.SQLException;

/**
 * This is an empty adapter for the AcceptChangeListener interface
 */
public class AcceptChangeAdapter implements AcceptChangeListener {
	public void rowBeforeInsert(RowSetRow row) {
	}

	public void rowBeforeUpdate(RowSetRow row) {
	}

	public void rowBeforeDelete(RowSetRow row) {
	}

	public void rowInserted(RowSetRow row) {
	}

	public void rowUpdated(RowSetRow row) {
	}

	public void rowDeleted(RowSetRow row) {
	}

	public void rowActionFailed(RowSetRow row, SQLException e) {
	}
}
