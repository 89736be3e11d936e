/*
 * Runs an end-to-end round trip of XmlRowSet against a JDBC database. It opens a connection
 * through a DBCP data source, queries the emp table into an XmlRowSet, writes that as XML to
 * test.xml and prints it. It then reads the file into a second rowset, prints that, sets every row
 * status to ROW_INSERTED and applies the rows through the same connection. The connection,
 * statement, result set and streams are declared up front so the finally block can release
 * whichever of them are still open.
 */
package com.hs.frmwk.sql;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp.BasicDataSource;

public class Test
{
    public static void main(String args[])
        throws Exception
    {
        // Each starts as null so the finally block closes only what was actually opened.
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        
        try
        {
            // set up connection ---------------------------------------
            // to Oracle database
            
            BasicDataSource bds = new BasicDataSource();
            // Each setting reads a system property and falls back to the built-in default when
            // that property is unset.
            bds.setDriverClassName(System.getProperty("sql.test.driver", "oracle.jdbc.driver.OracleDriver"));
            bds.setUrl(System.getProperty("sql.test.url", "jdbc:oracle:thin:@dbhost.example:1521:ora816"));
            bds.setUsername(System.getProperty("sql.test.user", "scott"));
            bds.setPassword(System.getProperty("sql.test.password", "password"));
            cn = bds.getConnection();
            
            stmt = cn.createStatement();
            
            //SQL
            String sql = "select * from emp";
            rs = stmt.executeQuery(sql);

            // read ResultSet into XmlRowSet
            XmlRowSet xrs = new XmlRowSet();
            // populate fills the rowset from rs; the XML write and the print below both read xrs
            // rather than rs.
            xrs.populate(rs);
            
            // write XmlRowSet into xml file
            fos = new FileOutputStream("test.xml");
            xrs.setTableName("emp");
            // For a rowset, writeXml ends by calling beforeFirst, which is what lets
            // printResultSet below walk all rows again.
            xrs.writeXml(fos);
            fos.close();
            // Set to null after the explicit close so the finally block does not close it a second
            // time.
            fos = null;
          
            // print XmlRowSet
            printResultSet(xrs);
            System.out.println("======================================");
            
            // read local xml file into new XmlRowSet
            XmlRowSet xrs2 = new XmlRowSet();
            fis = new FileInputStream("test.xml");
            // readXml rebuilds the metadata and rows from the file and leaves the cursor before
            // the first row, ready for printing.
            xrs2.readXml(fis);
            fis.close();
            fis = null;
            
            // print XmlRowSet
            printResultSet(xrs2);
            
            // update database
            xrs2.setAllStatus(RowSetRow.ROW_INSERTED);
            // acceptChanges works through cn, which must still be open here; it is closed only in
            // finally.
            xrs2.acceptChanges(cn);
        }
        catch (SQLException e)
        {
            // Output error code and message
            int faultCode = e.getErrorCode();
            // getErrorCode is the vendor-specific code, printed ahead of the message before the
            // exception is rethrown unchanged.
            System.out.println("[Fault Code: " + faultCode + "]");
            System.out.println(e.getMessage());
            throw e;
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // Each close has its own try, so one failing close neither stops the others nor
            // replaces the exception already propagating.
            if (null != rs)
            {
                try { rs.close(); } catch (Exception e) {}
            }
            if (null != stmt)
            {
                try { stmt.close(); } catch (Exception e) {}
            }
            if (null != cn)
            {
                try { cn.close(); } catch (Exception e) {}
            }
            if (null != fos)
            {
                try { fos.close(); } catch (Exception e) {}
            }
            if (null != fis)
            {
                try { fis.close(); } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Prints a tab-separated header of column names, then every row reached by next. JDBC columns
     * are 1-based, so indexes run 1..colCount. Reading starts at the cursor's current position, so
     * the caller must have placed it before the first row.
     */
    private static void printResultSet(ResultSet rs)
        throws SQLException
    {
        ResultSetMetaData meta = rs.getMetaData();
        int colCount = meta.getColumnCount();
        int i;
        
        for (i = 1; i <= colCount; i++)
        {
            System.out.print(meta.getColumnName(i) + "\t");
        }
        System.out.println("");
        while (rs.next())
        {
            for (i = 1; i <= colCount; i++)
            {
                System.out.print(rs.getObject(i) + "\t");
            }
            System.out.println("");
        }
    }
}
