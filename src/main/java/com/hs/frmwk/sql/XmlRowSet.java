/*
 * Adds XML import and export to a cached rowset. The static writeXml pair emits a rowset document:
 * an XML declaration, a meta block holding the command, table name and per-column JDBC metadata,
 * then one r element per row with c cells. The OutputStream form only wraps the stream in an
 * encoding writer and delegates to the Writer form. The instance writeXml methods feed this
 * rowset's own command, table name and _encoding into that writer. readXml parses the same layout
 * back, replacing the command, table name, metadata and cached rows, so a document written here
 * can be loaded into another XmlRowSet.
 */
package com.hs.frmwk.sql;

import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

public class XmlRowSet extends CachedRowSet
{
    /**
     * Character set used to encode the stream in writeXml(OutputStream) and to decode it in
     * readXml(InputStream), and also the name printed in the XML declaration; setEncoding replaces
     * it for later calls.
     */
    protected String _encoding = "UTF-8";
    
    /**
     * A null encoding becomes UTF-8. Any failure other than SQLException, including an unknown
     * charset rejected by OutputStreamWriter, is reported as an invalid encoding.
     */
    public static void writeXml(OutputStream out,
                                ResultSet rs, String command,
                                String tableName, int initialStatus,
                                int filterStatus, String encoding)
        throws SQLException
    {
        if (null == encoding)
        {
            encoding = "UTF-8";
        }
        
        OutputStreamWriter osw = null;
        
        try
        {
            // The wrapping writer is not closed, so out stays open for the caller; the Writer form
            // flushes it before returning.
            osw = new OutputStreamWriter(out, encoding);
            writeXml(osw, rs, command, tableName, initialStatus,
                     filterStatus, encoding);
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException("Invalid encoding: " + encoding);
        }
    }
    
    /**
     * Writes rs as a rowset document to out. An initialStatus of 0 keeps each row's own status,
     * while any other value is written for every row instead. filterStatus drops rows only when rs
     * is a CachedRowSet. encoding is printed only in the declaration, so out must already encode
     * with that character set.
     */
    public static void writeXml(Writer out,
                                ResultSet rs, String command,
                                String tableName, int initialStatus,
                                int filterStatus, String encoding)
        throws SQLException
    {
        if (null == encoding)
        {
            encoding = "UTF-8";
        }
        
        try
        {
            PrintWriter pw = new PrintWriter(out);
            
            // XML declaration ---------------------------------------
            
            /*
			<?xml version="1.0" encoding="UTF-8"?>
            */
            pw.print("<?xml version=\"1.0\" encoding=\"");
            pw.print(encoding);
            pw.println("\"?>");
            
            // metadata
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            
            // start <rowset> ----------------------------------------
            
            /*
			<rowset>
            */
            pw.println("<rowset>");
            
            // metadata ----------------------------------------------
            
            /*
            <meta>
                <cmd>...</cmd>
                <table>...</table>
                <cols>
                    <col><cls>...</cls><nm>...</nm><t>...</t><tnm>...</tnm><prec>...</prec><scl>...</scl><null>...</null></col>
                    <col><cls>...</cls><nm>...</nm><t>...</t><tnm>...</tnm><prec>...</prec><scl>...</scl><null>...</null></col>
                    ...
                </cols>
            </meta>
            */
            pw.println("<meta>");
            if (null == command)
            {
                // A null command is written as a null element so readXml can tell it apart from a
                // command that is present but empty.
                pw.println("<cmd><null/></cmd>");
            }
            else
            {
                pw.print("<cmd>");
                // The command is escaped so characters such as < and & in SQL text do not break
                // the markup.
                pw.print(StringUtils.escapeHTML(command));
                pw.println("</cmd>");
            }
            if (null == tableName)
            {
                pw.println("<table><null/></table>");
            }
            else
            {
                pw.print("<table>");
                pw.print(tableName);
                pw.println("</table>");
            }
            pw.println("<cols>");
            // One col element per column in 1-based JDBC order; readXml reads them back by
            // position, so this order fixes the column numbering.
            for (int i = 1; i <= columnCount; i++)
            {
                pw.println("<col>");
                pw.print("<cls>");
                    pw.print(metaData.getColumnClassName(i));
                pw.print("</cls>");
                pw.print("<nm>");
                    pw.print(metaData.getColumnName(i));
                pw.print("</nm>");
                pw.print("<t>");
                    pw.print(metaData.getColumnType(i));
                pw.print("</t>");
                pw.print("<tnm>");
                    pw.print(metaData.getColumnTypeName(i));
                pw.print("</tnm>");
                pw.print("<prec>");
                    pw.print(metaData.getPrecision(i));
                pw.print("</prec>");
                pw.print("<scl>");
                    pw.print(metaData.getScale(i));
                pw.print("</scl>");
                pw.print("<null>");
                    // isNullable returns an int code, so it is stored as a number and parsed back
                    // with parseInt.
                    pw.print(metaData.isNullable(i));
                pw.print("</null>");
                pw.println("</col>");
            }
            pw.println("</cols>");
            pw.println("</meta>");
            
            // rows --------------------------------------------------
            /*
            <rows>
                <r>
                    <c>...</c>
                    <c>...</c>
                    ...
                </r>
                <r>
                    <c>...</c>
                    <c>...</c>
                    ...
                </r>
                ...
            </rows>
            </rowset>
            */
            
            pw.println("<rows>");
            // Flushing here sends the declaration and metadata out before any row is fetched.
            pw.flush();
            
            Object v;
            int status;
            // Only a CachedRowSet has a per-row status and a cursor that can be rewound; a plain
            // ResultSet is read forward from its current position and is left at its end.
            boolean filterSupported = (rs instanceof CachedRowSet);
            if (filterSupported) rs.beforeFirst(); // all rows of a rowset, wherever its cursor is
            
            while (rs.next())
            {
                // <r>; rows of a plain ResultSet count as unmodified
                status = filterSupported ? ((CachedRowSet) rs).getStatus() : RowSetRow.ROW_UNCHANGED;
                
                // A row is kept only when every bit of its status is also set in filterStatus. For
                // example, status 2 with filter 6 gives 2 & 6 = 2 and is written, while with
                // filter 4 it gives 0 and is skipped.
                if (filterSupported && status != (status & filterStatus))
                {
                    continue;
                }
                
                // ROW_UNCHANGED gets a bare r tag; any other status goes into the s attribute as a
                // number, which readXml turns back into the row status.
                if (0 == initialStatus)
                {
                    if (RowSetRow.ROW_UNCHANGED == status)
                    {
                        pw.print("<r>");
                    }
                    else
                    {
                        pw.print("<r s=\"");
                        pw.print(status);
                        pw.print("\">");
                    }
                }
                else
                {
                    if (RowSetRow.ROW_UNCHANGED == initialStatus)
                    {
                        pw.print("<r>");
                    }
                    else
                    {
                        pw.print("<r s=\"");
                        pw.print(initialStatus);
                        pw.print("\">");
                    }
                }
                
                // <c> values
                for (int i = 1; i <= columnCount; i++)
                {
                    pw.print("<c>");
                    
                    // getObject reads column i of the current row; a SQL NULL is written as the
                    // null element.
                    v = rs.getObject(i);
                    
                    if (null == v)
                    {
                        pw.print("<null/>");
                    }
                    else
                    {
                        String sv = v.toString();
                        
                        // A value whose first byte in the platform default charset is zero is also
                        // written as null; the length check keeps getBytes()[0] from indexing an
                        // empty array.
                        if (sv.length() > 0 && sv.getBytes()[0] == 0x00)
                        {
                            pw.print("<null/>");
                        }
                        else
                        {
                            // escape markup characters in value
                            pw.print(StringUtils.escapeHTML(sv));
                        }
                    }
                    
                    pw.print("</c>");
                }
                
                pw.println("</r>");
                
                // Flushing after every row streams the output instead of holding the whole table
                // in the writer.
                pw.flush();
            }
            
            // end </rows></rowset>
            if (filterSupported) rs.beforeFirst();
            // For a rowset, the cursor has already been rewound before the first row here, so the
            // caller can iterate it again after writing.
            pw.println("</rows>");
            pw.print("</rowset>");
            
            pw.flush();
            // PrintWriter swallows IOExceptions, so checkError after the final flush is the only
            // sign that a write failed. That failure and every other exception are reported as one
            // generic SQLException.
            if (pw.checkError())
            {
                throw new IOException("Cannot write XML.");
            }
        }
        catch (Exception e)
        {
            throw new SQLException("Cannot write XML.");
        }
    }
    
    /**
     * Affects only later reads and writes, and the name is used as given.
     */
    public void setEncoding(String encoding)
    {
        _encoding = encoding;
    }
    
    /**
     * initialStatus 0 keeps each row's own status, and ROW_ALL lets every status through the
     * filter.
     */
    public void writeXml(OutputStream out)
        throws SQLException
    {
        writeXml(out, this, _command, _tableName, 0, RowSetRow.ROW_ALL, _encoding);
    }
    
    /**
     * statusFilter is a bit mask; rows whose status has any bit outside it are left out.
     */
    public void writeXml(OutputStream out, int statusFilter)
        throws SQLException
    {
        writeXml(out, this, _command, _tableName, 0,
                 statusFilter, _encoding);
    }
    
    public void writeXml(Writer out)
        throws SQLException
    {
        writeXml(out, this, _command, _tableName, 0, RowSetRow.ROW_ALL, _encoding);
    }
    
    public void writeXml(Writer out, int statusFilter)
        throws SQLException
    {
        writeXml(out, this, _command, _tableName, 0,
                 statusFilter, _encoding);
    }
    
    public void readXml(InputStream in)
        throws SQLException
    {
        readXml(in, RowSetRow.ROW_ALL);
    }
    
    /**
     * Decodes the stream with _encoding, which has to match the character set the file was written
     * in. A bad charset name and any other failure both surface as SQLException.
     */
    public void readXml(InputStream in, int statusFilter)
        throws SQLException
    {
        try
        {
            InputStreamReader isr = new InputStreamReader(in, _encoding);
            readXml(isr, statusFilter);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SQLException("Invalid encoding: " + _encoding);
        }
        catch (Exception e)
        {
            throw new SQLException(e.getMessage());
        }
        
    }
    
    public void readXml(Reader in)
        throws SQLException
    {
        readXml(in, RowSetRow.ROW_ALL);
    }
    
    /**
     * Replaces this rowset's command, table name, metadata and rows with the contents of the
     * document. Only rows whose status bits all fall within statusFilter are kept, and the cursor
     * is left before the first row.
     */
    public void readXml(Reader in, int statusFilter)
        throws SQLException
    {
        try
        {
            Parser parser = new ParserImpl();
            Element root;
            Element meta;
            Element command, table;
            Element rows;
            Element row;
            Element cols, col;
            Element c;
            int i, j;
            RowSetMetaDataImpl.ColumnMetaData columnMetaData;
            int status;
            int skippedRows;
            
            parser.parse(in);
            root = parser.getDocumentElement();
            
            // read metadata
            meta = root.getChild("meta");
            command = meta.getChild("cmd");
            table = meta.getChild("table");
            // A cmd element with no child element holds the command text, while one containing the
            // null element stands for null; table is read the same way below.
            if (command.getChildCount() == 0)
            {
                _command = command.getText();
            }
            else
            {
                _command = null;
            }
            if (table.getChildCount() == 0)
            {
                _tableName = table.getText();
            }
            else
            {
                _tableName = null;
            }
            
            cols = meta.getChild("cols");
            // The column count is the number of col children, and each col fills the metadata slot
            // at its own position.
            _columnCount = cols.getChildCount();
            
            _metaData = new RowSetMetaDataImpl();
            _metaData.setColumnCount(_columnCount);
            
            for (i = 0; i < _columnCount; i++)
            {
                col = cols.childAt(i);
                columnMetaData = _metaData._columnMetaData[i] =
                    new RowSetMetaDataImpl.ColumnMetaData();
                
                columnMetaData.setClassName(col.getChildText("cls"));
                columnMetaData.name = col.getChildText("nm");
                // A number that cannot be parsed leaves that field at whatever the new
                // ColumnMetaData holds; parseInt also throws NumberFormatException on null text,
                // so a missing element is skipped the same way.
                try
                {
                    columnMetaData.type = Integer.parseInt(col.getChildText("t"));
                }
                catch (NumberFormatException nfe)
                {
                }
                columnMetaData.typeName = col.getChildText("tnm");
                try
                {
                    columnMetaData.precision = Integer.parseInt(col.getChildText("prec"));
                }
                catch (NumberFormatException nfe)
                {
                }
                try
                {
                    columnMetaData.scale = Integer.parseInt(col.getChildText("scl"));
                }
                catch (NumberFormatException nfe)
                {
                }
                try
                {
                    columnMetaData.nullable = Integer.parseInt(col.getChildText("null"));
                }
                catch (NumberFormatException nfe)
                {
                }
            }
            
            // read rows
            rows = root.getChild("rows");
            // Starts as the number of r elements and is reduced below by the rows the filter
            // skips.
            _rowCount = rows.getChildCount();
            
            // An existing row list is emptied and reused; otherwise a new one is created with room
            // for every row.
            if (null != _rows)
            {
                _rows.clear();
            }
            else
            {
                _rows = new Vector<RowSetRow>(_rowCount);
            }
            
            if (_rowCount > 0)
            {
                StringValueReader[] svrs = new StringValueReader[_columnCount];
                RowSetMetaDataImpl.ColumnMetaData[] cmds = 
                    _metaData._columnMetaData;
                String s;
                Object v;
                
                for (i = 0; i < _columnCount; i++)
                {
                    // One reader per column, chosen from the class recorded in cls, converts cell
                    // text back into a value of that class.
                    svrs[i] = StringValueReader.getValueReader(cmds[i].clazz);
                }
                
                skippedRows = 0;
                for (i = 0; i < _rowCount; i++)
                {
                    row = rows.childAt(i);
                    status = row.getIntAttribute("s");
                    // 0 is read as ROW_UNCHANGED, the status that writeXml leaves out of the s
                    // attribute.
                    if (0 == status)
                    {
                        status = RowSetRow.ROW_UNCHANGED;
                    }
                    // Same rule as writeXml: the row is kept only if all of its status bits are in
                    // statusFilter.
                    if ((status & statusFilter) == status)
                    {
                        // status included in filter
                        _curRow = new RowSetRow(_columnCount);
                        _curRow.setStatus(status);
                        
                        for (j = 1; j <= _columnCount; j++)
                        {
                            // Cells are matched to columns by position (cell j-1 for column j), so
                            // each r must list its c elements in column order.
                            c = row.childAt(j - 1);
                            s = c.getText();
                            // When the text is null, or the reader returns null, setObject is not
                            // called and the column keeps what the new RowSetRow holds.
                            if (null != s)
                            {
                                v = svrs[j - 1].readValue(s);
                                if (null != v)
                                {
                                    _curRow.setObject(j, v);
                                }
                            }
                        }
                        
                        _rows.add(_curRow);
                    }
                    else
                    {
                        // status filtered
                        skippedRows++;
                    }
                }
                // update row count; skip status filter skipped rows
                _rowCount -= skippedRows;
            }
            // Rewinds so that the first next() lands on the first loaded row.
            beforeFirst();
        }
        catch (Exception e)
        {
            // The stack trace of the cause is printed because the SQLException thrown next carries
            // only a generic message.
            e.printStackTrace();
            throw new SQLException("Cannot read XML.");
        }
    }
}
