/*
 * Static helpers that write the same rowset XML layout as XmlRowSet.writeXml one piece at a time,
 * so rows can be streamed as they are produced. A caller builds a writer with getPrintWriter, then
 * calls writeXmlProlog, startRowSet, writeMeta and startRows, writeRow once per row, and finally
 * endRows and endRowSet, in that order. Nothing here tracks or checks that sequence. Every method
 * flushes the writer before it returns.
 */
package com.hs.frmwk.sql;

import com.hs.frmwk.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class XmlUtils
{
    /**
     * Private, so the class is used only through its static methods.
     */
    private XmlUtils()
    {
    }
    
    /**
     * A null encoding becomes UTF-8; an unknown charset name makes OutputStreamWriter throw
     * UnsupportedEncodingException.
     */
    public static PrintWriter getPrintWriter(OutputStream out, String encoding)
        throws IOException
    {
        if (null == encoding)
        {
            encoding = "UTF-8";
        }
        
        return new PrintWriter(new OutputStreamWriter(out, encoding));
    }
    
    /**
     * Prints encoding unchanged, so callers pass the same resolved name they gave getPrintWriter;
     * a null here would be printed as the text null.
     */
    public static void writeXmlProlog(PrintWriter pw, String encoding)
        throws IOException
    {
        pw.print("<?xml version=\"1.0\" encoding=\"");
        pw.print(encoding);
        pw.println("\"?>");
        pw.flush();
    }
    
    public static void startRowSet(PrintWriter pw)
        throws IOException
    {
        pw.println("<rowset>");
        pw.flush();
    }
    
    public static void writeMeta(PrintWriter pw,
                                             ResultSetMetaData metaData,
                                             String command,
                                             String tableName)
        throws IOException, SQLException
    {
        pw.println("<meta>");
        
        // A null command becomes a null element so a reader can tell it apart from an empty
        // command; non-null text is escaped for markup.
        if (null == command)
        {
            pw.println("<cmd><null/></cmd>");
        }
        else
        {
            pw.print("<cmd>");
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
        
        int columnCount = metaData.getColumnCount();
        
        // Columns are written in 1-based JDBC order, and readers rebuild the metadata by position.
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
                pw.print(metaData.isNullable(i));
            pw.print("</null>");
            pw.println("</col>");
        }
        
        pw.println("</cols>");
        pw.println("</meta>");
        pw.flush();
    }
    
    public static void startRows(PrintWriter pw)
        throws IOException
    {
        pw.println("<rows>");
        pw.flush();
    }
    
    /**
     * ROW_UNCHANGED gives a bare r tag, and any other status goes into the s attribute as a
     * number. Unlike XmlRowSet.writeXml, no status filter is applied and no line break follows the
     * closing tag.
     */
    public static void writeRow(PrintWriter pw,
                                            RowSetRow row,
                                            int status)
        throws IOException, SQLException
    {
        if (status == RowSetRow.ROW_UNCHANGED)
        {
            pw.print("<r>");
        }
        else
        {
            pw.print("<r s=\"");
            pw.print(status);
            pw.print("\">");
        }
                
        int columnCount = row.getColumnCount();
        
        for (int i = 1; i <= columnCount; i++)
        {
            pw.print("<c>");

            Object v = row.getObject(i);
            
            if (null == v)
            {
                pw.print("<null/>");
            }
            else
            {
                String sv = v.toString();
                
                // Null, and any value whose first byte in the default charset is zero, are both
                // written as the null element; other text is escaped.
                if (sv.length() > 0 && sv.getBytes()[0] == 0x00)
                {
                    pw.print("<null/>");
                }
                else
                {
                    pw.print(StringUtils.escapeHTML(sv));
                }
            }
            
            pw.print("</c>");
        }
        
        pw.print("</r>");
        pw.flush();
    }
    
    /**
     * Writes the current row of rs, which the caller must already have moved onto a row with next;
     * the column count is fetched from the metadata on every call.
     */
    public static void writeRow(PrintWriter pw,
                                            ResultSet rs,
                                            int status)
        throws IOException, SQLException
    {
        if (status == RowSetRow.ROW_UNCHANGED)
        {
            pw.print("<r>");
        }
        else
        {
            pw.print("<r s=\"");
            pw.print(status);
            pw.print("\">");
        }
                
        int columnCount = rs.getMetaData().getColumnCount();
        
        for (int i = 1; i <= columnCount; i++)
        {
            pw.print("<c>");

            Object v = rs.getObject(i);
            
            if (null == v)
            {
                pw.print("<null/>");
            }
            else
            {
                String sv = v.toString();
                
                if (sv.length() > 0 && sv.getBytes()[0] == 0x00)
                {
                    pw.print("<null/>");
                }
                else
                {
                    pw.print(StringUtils.escapeHTML(sv));
                }
            }
            
            pw.print("</c>");
        }
        
        pw.print("</r>");
        pw.flush();
    }
    
    public static void endRows(PrintWriter pw)
        throws IOException
    {
        pw.println("</rows>");
        pw.flush();
    }
    
    public static void endRowSet(PrintWriter pw)
        throws IOException
    {
        // Closes the root element with no trailing line break.
        pw.print("</rowset>");
        pw.flush();
    }
}
