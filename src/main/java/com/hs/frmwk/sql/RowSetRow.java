package com.hs.frmwk.sql;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Class to encapsulate a row in the RowSet.
 *
 */
public class RowSetRow implements Serializable {
    /**
     * Flag: row has not been updated, inserted or deleted 
     */
    public static final int ROW_UNCHANGED = 0x01;
    /**
     * Flag: row has been updated
     */
    public static final int ROW_UPDATED = 0x02;
    /**
     * Flag: row has been inserted
     */
    public static final int ROW_INSERTED = 0x04;
    /**
     * Flag: row has been deleted
     */
    public static final int ROW_DELETED = 0x08;
    /**
     * Flag: row all values
     */
    public static final int ROW_ALL =
          ROW_UNCHANGED | ROW_UPDATED | ROW_INSERTED | ROW_DELETED;

    /**
     * Number of columns in the row
     */
    protected int _columnCount = 0;
    /**
     * Objects contained in the fields of the row
     */
    protected Object[] _fields = null;
    /**
     * Status of the row (inserted, updated, deleted, etc.)
     */
    protected int _status = ROW_UNCHANGED;
    /**
     * The row as read, kept by CachedRowSet when its values are first updated
     */
    protected RowSetRow _original = null;

    /**
     * Create an instance
     */
    public RowSetRow() {
        super();
    }

    /**
     * Create an instance with a specified number of columns
     */
    public RowSetRow(int columnCount) {
        super();
        _columnCount = columnCount;
        _fields = new Object[_columnCount];
    }

	/**
	 * Clones a new row
	 */
	public RowSetRow cloneRow() {
		int i = 0;
		RowSetRow clone= new RowSetRow(_columnCount);
		for (; i<clone._columnCount; i++) {
			clone._fields[i] = _fields[i];
		}
		clone._status = _status;
		return clone;
	}

    /**
     * Sets the object in the specified column (1-based)
     */
    public void setObject(int columnIndex, Object o) throws SQLException {
        if (columnIndex>=1 && columnIndex<=_columnCount)
            _fields[columnIndex-1] = o;
        else
            throw new SQLException("Invalid column index");
    }

    /**
     * Returns the object in the specified column (1-based)
     */
    public Object getObject(int columnIndex) throws SQLException {
        if (columnIndex>=1 && columnIndex<=_columnCount)
            return _fields[columnIndex-1];
        else
            throw new SQLException("Invalid column index");
    }

    /**
     * Returns the updated flag value
     */
    public boolean isUpdated() {
        return ROW_UPDATED == (ROW_UPDATED & _status);
    }

    /**
     * Returns the inserted flag value
     */
    public boolean isInserted() {
        return ROW_INSERTED == (ROW_INSERTED & _status);
    }

    /**
     * Returns the deleted flag value
     */
    public boolean isDeleted() {
        return ROW_DELETED == (ROW_DELETED & _status);
    }

    /**
     * Returns the unchanged flag value
     */
    public boolean isUnchanged() {
        return ROW_UNCHANGED == _status;
    }

    /**
     * Returns the row status
     */
    public int getStatus() {
        return _status;
    }
    
    /**
     * Sets the row status
     */
    public void setStatus(int status) {
    	_status = status;
    }

    /**
     * Sets the updated flag value
     */
    public void setUpdated(boolean b) {
        if (b)
            _status = ROW_UPDATED;
    }

    /**
     * Sets the inserted flag value
     */
    public void setInserted(boolean b) {
        if (b)
            _status = ROW_INSERTED;
    }

    /**
     * Sets the deleted flag value
     */
    public void setDeleted(boolean b) {
        if (b)
            _status = ROW_DELETED;
    }

    /**
     * Sets the unchanged flag value
     */
    public void setUnchanged(boolean b) {
        if (b)
            _status = ROW_UNCHANGED;
    }

    /**
     * Returns the number of columns in the row
     */
    public int getColumnCount() {
        return _columnCount;
    }
}
