package com.hs.frmwk.sql;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A disconnected ResultSet: the rows of a query are cached in memory, can be
 * marked as updated, inserted or deleted, and are written back to a table with
 * acceptChanges(). Being Serializable it can travel in an ObjectHolder.
 */
public class CachedRowSet implements ResultSet, Serializable
{
    static Logger logger = Logger.getLogger(CachedRowSet.class);

    /** Number of columns */
    protected int _columnCount = 0;
    /** The cached rows (RowSetRow) */
    protected Vector _rows = new Vector();
    /** Column meta data */
    protected RowSetMetaDataImpl _metaData = null;
    /** The current row, null when the cursor is before the first or after the last row */
    protected RowSetRow _curRow = null;
    /** Table the changes are written to */
    protected String _tableName = null;
    /** Command the rows were read with */
    protected String _command = null;
    /** Number of rows */
    protected int _rowCount = 0;
    /** Cursor position: 0 before the first row, 1..n on a row, n+1 after the last */
    protected int _cursor = 0;
    /** The insert row, not null while the cursor is on it */
    protected RowSetRow _insertRow = null;
    /** Whether the last value read was SQL NULL */
    protected boolean _wasNull = false;
    /** AcceptChangeListeners */
    protected transient Vector _listeners = new Vector();

    /**
     * Creates an empty rowset
     */
    public CachedRowSet()
    {
        super();
    }

    /**
     * Reads all rows and the meta data of a ResultSet. The table name is taken from
     * the meta data of the first column when none was set.
     */
    public void populate(ResultSet rs) throws SQLException
    {
        _metaData = new RowSetMetaDataImpl(rs.getMetaData());
        _columnCount = _metaData.getColumnCount();
        _rows = new Vector();
        while (rs.next())
        {
            RowSetRow row = new RowSetRow(_columnCount);
            for (int i = 1; i <= _columnCount; i++)
            {
                row.setObject(i, rs.getObject(i));
            }
            _rows.add(row);
        }
        _rowCount = _rows.size();
        if (null == _tableName && _columnCount > 0)
        {
            String table = _metaData.getTableName(1);
            if (null != table && table.length() > 0)
            {
                _tableName = table;
            }
        }
        beforeFirst();
    }

    /**
     * Sets the table the changes are written to
     */
    public void setTableName(String tableName)
    {
        _tableName = tableName;
    }

    /**
     * Returns the table the changes are written to
     */
    public String getTableName()
    {
        return _tableName;
    }

    /**
     * Sets the command the rows were read with
     */
    public void setCommand(String command)
    {
        _command = command;
    }

    /**
     * Returns the status (RowSetRow.ROW_*) of the current row
     */
    public int getStatus() throws SQLException
    {
        return current().getStatus();
    }

    /**
     * Sets the status (RowSetRow.ROW_*) of all rows
     */
    public void setAllStatus(int status)
    {
        for (int i = 0; i < _rows.size(); i++)
        {
            ((RowSetRow) _rows.get(i)).setStatus(status);
        }
    }

    /**
     * Adds a listener told about each row written by acceptChanges
     */
    public void addAcceptChangeListener(AcceptChangeListener listener)
    {
        if (null == _listeners)
        {
            _listeners = new Vector();
        }
        _listeners.add(listener);
    }

    /**
     * Writes the changed rows to the table: an INSERT for each inserted row,
     * an UPDATE or a DELETE keyed on the table's primary key, as the row was read,
     * for each updated or deleted row (an UPDATE that finds no row is a failure).
     * Afterwards the rows are unchanged and the deleted ones are gone;
     * the first failure is told to the listeners and thrown.
     */
    public void acceptChanges(Connection cn) throws SQLException
    {
        int[] keys = null;
        for (int i = 0; i < _rows.size(); i++)
        {
            RowSetRow row = (RowSetRow) _rows.get(i);
            if (row.isUnchanged())
            {
                continue;
            }
            try
            {
                if (row.isInserted())
                {
                    fire(RowSetRow.ROW_INSERTED, false, row);
                    execute(cn, insertSql(), row, allColumns(), null);
                    fire(RowSetRow.ROW_INSERTED, true, row);
                }
                else if (row.isUpdated())
                {
                    keys = null == keys ? primaryKeys(cn) : keys;
                    fire(RowSetRow.ROW_UPDATED, false, row);
                    if (0 == execute(cn, updateSql(row, keys), row, updatedColumns(row, keys), keys))
                    {
                        throw new SQLException("No row of " + _tableName + " has the key the row was read with");
                    }
                    fire(RowSetRow.ROW_UPDATED, true, row);
                }
                else if (row.isDeleted())
                {
                    keys = null == keys ? primaryKeys(cn) : keys;
                    fire(RowSetRow.ROW_DELETED, false, row);
                    execute(cn, deleteSql(keys), row, new int[0], keys);
                    fire(RowSetRow.ROW_DELETED, true, row);
                }
            }
            catch (SQLException e)
            {
                logger.warn("Cannot accept change of a row: " + e.getMessage());
                for (int l = 0; null != _listeners && l < _listeners.size(); l++)
                {
                    ((AcceptChangeListener) _listeners.get(l)).rowActionFailed(row, e);
                }
                throw e;
            }
            if (row.isDeleted())
            {
                _rows.remove(i--);
            }
            else
            {
                row.setStatus(RowSetRow.ROW_UNCHANGED);
                row._original = null;
            }
        }
        _rowCount = _rows.size();
        beforeFirst();
    }

    private void fire(int action, boolean after, RowSetRow row)
    {
        for (int i = 0; null != _listeners && i < _listeners.size(); i++)
        {
            AcceptChangeListener l = (AcceptChangeListener) _listeners.get(i);
            if (RowSetRow.ROW_INSERTED == action)
            {
                if (after) l.rowInserted(row); else l.rowBeforeInsert(row);
            }
            else if (RowSetRow.ROW_UPDATED == action)
            {
                if (after) l.rowUpdated(row); else l.rowBeforeUpdate(row);
            }
            else
            {
                if (after) l.rowDeleted(row); else l.rowBeforeDelete(row);
            }
        }
    }

    /*
     * Runs sql with the values of the columns cols, then of the key columns keys
     * as the row was read, and answers the number of rows it touched.
     */
    private int execute(Connection cn, String sql, RowSetRow row, int[] cols, int[] keys)
        throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(sql);
        }
        PreparedStatement ps = cn.prepareStatement(sql);
        try
        {
            int n = 1;
            for (int i = 0; i < cols.length; i++)
            {
                setParameter(ps, n++, row, cols[i]);
            }
            for (int i = 0; null != keys && i < keys.length; i++)
            {
                setParameter(ps, n++, null == row._original ? row : row._original, keys[i]);
            }
            return ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    private void setParameter(PreparedStatement ps, int n, RowSetRow row, int col)
        throws SQLException
    {
        Object v = row.getObject(col);
        if (null == v)
        {
            ps.setNull(n, _metaData.getColumnType(col));
        }
        else
        {
            ps.setObject(n, v);
        }
    }

    private String insertSql() throws SQLException
    {
        StringBuffer sb = new StringBuffer("INSERT INTO ").append(_tableName).append(" (");
        StringBuffer values = new StringBuffer();
        for (int i = 1; i <= _columnCount; i++)
        {
            sb.append(i > 1 ? ", " : "").append(_metaData.getColumnName(i));
            values.append(i > 1 ? ", ?" : "?");
        }
        return sb.append(") VALUES (").append(values).append(")").toString();
    }

    private String updateSql(RowSetRow row, int[] keys) throws SQLException
    {
        int[] cols = updatedColumns(row, keys);
        StringBuffer sb = new StringBuffer("UPDATE ").append(_tableName).append(" SET ");
        for (int i = 0; i < cols.length; i++)
        {
            sb.append(i > 0 ? ", " : "").append(_metaData.getColumnName(cols[i])).append(" = ?");
        }
        return sb.append(whereClause(keys)).toString();
    }

    private String deleteSql(int[] keys) throws SQLException
    {
        return new StringBuffer("DELETE FROM ").append(_tableName).append(whereClause(keys)).toString();
    }

    private String whereClause(int[] keys) throws SQLException
    {
        StringBuffer sb = new StringBuffer(" WHERE ");
        for (int i = 0; i < keys.length; i++)
        {
            sb.append(i > 0 ? " AND " : "").append(_metaData.getColumnName(keys[i])).append(" = ?");
        }
        return sb.toString();
    }

    private int[] allColumns()
    {
        int[] cols = new int[_columnCount];
        for (int i = 0; i < _columnCount; i++)
        {
            cols[i] = i + 1;
        }
        return cols;
    }

    /*
     * The columns an UPDATE sets: those not in the key, or all of them when a key
     * value was changed.
     */
    private int[] updatedColumns(RowSetRow row, int[] keys) throws SQLException
    {
        for (int i = 0; null != row._original && i < keys.length; i++)
        {
            Object v = row.getObject(keys[i]);
            Object was = row._original.getObject(keys[i]);
            if (null == v ? null != was : !v.equals(was))
            {
                return allColumns();
            }
        }
        return nonKeys(keys);
    }

    private int[] nonKeys(int[] keys)
    {
        int[] cols = new int[_columnCount - keys.length];
        int n = 0;
        for (int i = 1; i <= _columnCount; i++)
        {
            boolean key = false;
            for (int k = 0; k < keys.length; k++)
            {
                key = key || keys[k] == i;
            }
            if (!key)
            {
                cols[n++] = i;
            }
        }
        return cols;
    }

    /*
     * Column indexes of the table's primary key, from the DatabaseMetaData
     * (the table name as given, else in upper case).
     */
    private int[] primaryKeys(Connection cn) throws SQLException
    {
        DatabaseMetaData dbMeta = cn.getMetaData();
        Vector names = new Vector();
        String[] tables = { _tableName, _tableName.toUpperCase() };
        for (int t = 0; t < tables.length && names.isEmpty(); t++)
        {
            ResultSet rs = dbMeta.getPrimaryKeys(null, null, tables[t]);
            while (rs.next())
            {
                names.add(rs.getString("COLUMN_NAME"));
            }
            rs.close();
        }
        if (names.isEmpty())
        {
            throw new SQLException("No primary key found for table " + _tableName);
        }
        int[] keys = new int[names.size()];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = findColumn((String) names.get(i));
        }
        return keys;
    }

    private RowSetRow current() throws SQLException
    {
        RowSetRow row = null != _insertRow ? _insertRow : _curRow;
        if (null == row)
        {
            throw new SQLException("No current row");
        }
        return row;
    }

    private boolean moveTo(int position)
    {
        int n = _rows.size();
        _insertRow = null;
        _cursor = position < 0 ? 0 : (position > n ? n + 1 : position);
        _curRow = (_cursor >= 1 && _cursor <= n) ? (RowSetRow) _rows.get(_cursor - 1) : null;
        return null != _curRow;
    }

    private SQLException unsupported()
    {
        return new SQLFeatureNotSupportedException("Not supported by CachedRowSet");
    }

    public boolean next() throws SQLException { return moveTo(_cursor + 1); }
    public boolean previous() throws SQLException { return moveTo(_cursor - 1); }
    public boolean first() throws SQLException { return moveTo(1); }
    public boolean last() throws SQLException { return moveTo(_rows.size()); }
    public void beforeFirst() throws SQLException { moveTo(0); }
    public void afterLast() throws SQLException { moveTo(_rows.size() + 1); }
    public boolean absolute(int row) throws SQLException { return moveTo(row < 0 ? _rows.size() + 1 + row : row); }
    public boolean relative(int rows) throws SQLException { return moveTo(_cursor + rows); }
    public int getRow() throws SQLException { return null == _curRow ? 0 : _cursor; }
    public boolean isBeforeFirst() throws SQLException { return 0 == _cursor && _rows.size() > 0; }
    public boolean isAfterLast() throws SQLException { return _cursor > _rows.size() && _rows.size() > 0; }
    public boolean isFirst() throws SQLException { return 1 == _cursor && _rows.size() > 0; }
    public boolean isLast() throws SQLException { return _cursor == _rows.size() && _rows.size() > 0; }

    public Object getObject(int columnIndex) throws SQLException
    {
        Object v = current().getObject(columnIndex);
        _wasNull = (null == v);
        return v;
    }

    public Object getObject(String columnName) throws SQLException { return getObject(findColumn(columnName)); }

    public int findColumn(String columnName) throws SQLException
    {
        for (int i = 1; i <= _columnCount; i++)
        {
            if (columnName.equalsIgnoreCase(_metaData.getColumnName(i)))
            {
                return i;
            }
        }
        throw new SQLException("Invalid column name: " + columnName);
    }

    private Number getNumber(int columnIndex) throws SQLException
    {
        Object v = getObject(columnIndex);
        if (null == v || v instanceof Number)
        {
            return (Number) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public String getString(int columnIndex) throws SQLException
    {
        Object v = getObject(columnIndex);
        return null == v ? null : v.toString();
    }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        Object v = getObject(columnIndex);
        if (v instanceof Boolean)
        {
            return ((Boolean) v).booleanValue();
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : "true".equalsIgnoreCase(String.valueOf(v));
    }

    public int getInt(int columnIndex) throws SQLException { Number n = getNumber(columnIndex); return null == n ? 0 : n.intValue(); }
    public long getLong(int columnIndex) throws SQLException { Number n = getNumber(columnIndex); return null == n ? 0 : n.longValue(); }
    public double getDouble(int columnIndex) throws SQLException { Number n = getNumber(columnIndex); return null == n ? 0 : n.doubleValue(); }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        Number n = getNumber(columnIndex);
        return null == n || n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    public Date getDate(int columnIndex) throws SQLException
    {
        Object v = getObject(columnIndex);
        if (null == v || v instanceof Date)
        {
            return (Date) v;
        }
        return v instanceof java.util.Date ? new Date(((java.util.Date) v).getTime()) : Date.valueOf(v.toString().trim());
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        Object v = getObject(columnIndex);
        if (null == v || v instanceof Timestamp)
        {
            return (Timestamp) v;
        }
        return v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()) : Timestamp.valueOf(v.toString().trim());
    }

    public String getString(String columnName) throws SQLException { return getString(findColumn(columnName)); }
    public boolean getBoolean(String columnName) throws SQLException { return getBoolean(findColumn(columnName)); }
    public int getInt(String columnName) throws SQLException { return getInt(findColumn(columnName)); }
    public long getLong(String columnName) throws SQLException { return getLong(findColumn(columnName)); }
    public double getDouble(String columnName) throws SQLException { return getDouble(findColumn(columnName)); }
    public BigDecimal getBigDecimal(String columnName) throws SQLException { return getBigDecimal(findColumn(columnName)); }
    public Date getDate(String columnName) throws SQLException { return getDate(findColumn(columnName)); }
    public Timestamp getTimestamp(String columnName) throws SQLException { return getTimestamp(findColumn(columnName)); }
    public boolean wasNull() throws SQLException { return _wasNull; }
    public ResultSetMetaData getMetaData() throws SQLException { return _metaData; }

    /**
     * Sets a value of the current row or of the insert row; the current row's values
     * as read are kept first, for the key its changes are written with
     */
    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        RowSetRow row = current();
        if (null == _insertRow && null == row._original)
        {
            row._original = row.cloneRow();
        }
        row.setObject(columnIndex, x);
    }
    public void updateObject(String columnName, Object x) throws SQLException { updateObject(findColumn(columnName), x); }
    public void updateNull(int columnIndex) throws SQLException { updateObject(columnIndex, null); }
    public void updateNull(String columnName) throws SQLException { updateObject(findColumn(columnName), null); }

    /**
     * Marks the current row updated (an inserted row stays inserted)
     */
    public void updateRow() throws SQLException
    {
        RowSetRow row = current();
        if (!row.isInserted())
        {
            row.setStatus(RowSetRow.ROW_UPDATED);
        }
    }

    /**
     * Marks the current row deleted
     */
    public void deleteRow() throws SQLException { current().setStatus(RowSetRow.ROW_DELETED); }

    /**
     * Adds the insert row to the end of the rows, marked inserted
     */
    public void insertRow() throws SQLException
    {
        current().setStatus(RowSetRow.ROW_INSERTED);
        _rows.add(_insertRow);
        _rowCount = _rows.size();
        _insertRow = new RowSetRow(_columnCount);
    }

    public void moveToInsertRow() throws SQLException { _insertRow = new RowSetRow(_columnCount); }
    public void moveToCurrentRow() throws SQLException { _insertRow = null; }
    public boolean rowUpdated() throws SQLException { return current().isUpdated(); }
    public boolean rowInserted() throws SQLException { return current().isInserted(); }
    public boolean rowDeleted() throws SQLException { return current().isDeleted(); }
    public int getType() throws SQLException { return TYPE_SCROLL_INSENSITIVE; }
    public int getConcurrency() throws SQLException { return CONCUR_UPDATABLE; }
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public Statement getStatement() throws SQLException { return null; }

    /**
     * Does nothing: the rows stay cached
     */
    public void close() throws SQLException { }
    public boolean isClosed() throws SQLException { return false; }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

    // ResultSet members this rowset does not support -----------------------------
    public <T> T getObject(int columnIndex, Class<T> x) throws SQLException { throw unsupported(); }
    public <T> T getObject(String columnName, Class<T> x) throws SQLException { throw unsupported(); }
    public byte getByte(int columnIndex) throws SQLException { throw unsupported(); }
    public byte getByte(String columnName) throws SQLException { throw unsupported(); }
    public byte[] getBytes(int columnIndex) throws SQLException { throw unsupported(); }
    public byte[] getBytes(String columnName) throws SQLException { throw unsupported(); }
    public float getFloat(int columnIndex) throws SQLException { throw unsupported(); }
    public float getFloat(String columnName) throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { throw unsupported(); }
    public int getFetchSize() throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(String columnName) throws SQLException { throw unsupported(); }
    public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported(); }
    public InputStream getBinaryStream(String columnName) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(String columnName) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(String columnName) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(String columnName) throws SQLException { throw unsupported(); }
    public Object getObject(int columnIndex, Map x) throws SQLException { throw unsupported(); }
    public Object getObject(String columnName, Map x) throws SQLException { throw unsupported(); }
    public String getCursorName() throws SQLException { throw unsupported(); }
    public String getNString(int columnIndex) throws SQLException { throw unsupported(); }
    public String getNString(String columnName) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(int columnIndex, int x) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(String columnName, int x) throws SQLException { throw unsupported(); }
    public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
    public URL getURL(String columnName) throws SQLException { throw unsupported(); }
    public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
    public Array getArray(String columnName) throws SQLException { throw unsupported(); }
    public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
    public Blob getBlob(String columnName) throws SQLException { throw unsupported(); }
    public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
    public Clob getClob(String columnName) throws SQLException { throw unsupported(); }
    public Date getDate(int columnIndex, Calendar x) throws SQLException { throw unsupported(); }
    public Date getDate(String columnName, Calendar x) throws SQLException { throw unsupported(); }
    public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
    public NClob getNClob(String columnName) throws SQLException { throw unsupported(); }
    public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
    public Ref getRef(String columnName) throws SQLException { throw unsupported(); }
    public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
    public RowId getRowId(String columnName) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(String columnName) throws SQLException { throw unsupported(); }
    public Time getTime(int columnIndex) throws SQLException { throw unsupported(); }
    public Time getTime(int columnIndex, Calendar x) throws SQLException { throw unsupported(); }
    public Time getTime(String columnName) throws SQLException { throw unsupported(); }
    public Time getTime(String columnName, Calendar x) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int columnIndex, Calendar x) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String columnName, Calendar x) throws SQLException { throw unsupported(); }
    public short getShort(int columnIndex) throws SQLException { throw unsupported(); }
    public short getShort(String columnName) throws SQLException { throw unsupported(); }
    public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    public void refreshRow() throws SQLException { throw unsupported(); }
    public void setFetchDirection(int direction) throws SQLException { throw unsupported(); }
    public void setFetchSize(int rows) throws SQLException { throw unsupported(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
    public void updateArray(String columnName, Array x) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String columnName, InputStream x) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String columnName, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
    public void updateBlob(String columnName, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBlob(String columnName, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBlob(String columnName, Blob x) throws SQLException { throw unsupported(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
    public void updateBoolean(String columnName, boolean x) throws SQLException { throw unsupported(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
    public void updateByte(String columnName, byte x) throws SQLException { throw unsupported(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
    public void updateBytes(String columnName, byte[] x) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String columnName, Reader x) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String columnName, Reader x, int length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
    public void updateClob(String columnName, Reader x) throws SQLException { throw unsupported(); }
    public void updateClob(String columnName, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateClob(String columnName, Clob x) throws SQLException { throw unsupported(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
    public void updateDate(String columnName, Date x) throws SQLException { throw unsupported(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
    public void updateDouble(String columnName, double x) throws SQLException { throw unsupported(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
    public void updateFloat(String columnName, float x) throws SQLException { throw unsupported(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
    public void updateInt(String columnName, int x) throws SQLException { throw unsupported(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
    public void updateLong(String columnName, long x) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String columnName, Reader x) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw unsupported(); }
    public void updateNClob(String columnName, Reader x) throws SQLException { throw unsupported(); }
    public void updateNClob(String columnName, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateNClob(String columnName, NClob x) throws SQLException { throw unsupported(); }
    public void updateNString(int columnIndex, String x) throws SQLException { throw unsupported(); }
    public void updateNString(String columnName, String x) throws SQLException { throw unsupported(); }
    public void updateObject(int columnIndex, Object x, int length) throws SQLException { throw unsupported(); }
    public void updateObject(String columnName, Object x, int length) throws SQLException { throw unsupported(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
    public void updateRef(String columnName, Ref x) throws SQLException { throw unsupported(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
    public void updateRowId(String columnName, RowId x) throws SQLException { throw unsupported(); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String columnName, SQLXML x) throws SQLException { throw unsupported(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
    public void updateShort(String columnName, short x) throws SQLException { throw unsupported(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
    public void updateString(String columnName, String x) throws SQLException { throw unsupported(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
    public void updateTime(String columnName, Time x) throws SQLException { throw unsupported(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
    public void updateTimestamp(String columnName, Timestamp x) throws SQLException { throw unsupported(); }
}
