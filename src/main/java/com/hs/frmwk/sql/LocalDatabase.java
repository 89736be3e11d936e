package com.hs.frmwk.sql;

import com.hs.frmwk.util.ArchiveUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.jar.JarOutputStream;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Manages a local HSQL database
 *
 */
public class LocalDatabase {
    /**
     * Used for logging
     */
    static Logger logger = Logger.getLogger(LocalDatabase.class);
    /**
     * jdbc driver name constant
     */
    public static final String JDBC_DRIVER_NAME = "org.hsqldb.jdbcDriver";
    /**
     * Prefix for connection string
     */
    public static final String JDBC_URI_PREFIX = "jdbc:hsqldb:";
    /**
     * Database archive file extension
     */
    private static final String ARCHIVE_EXT = ".dbr";
    /**
     * Database script file extension
     */
    private static final String SCRIPT_EXT = ".script";
    /**
     * Database properties file extension
     */
    private static final String PROP_EXT = ".properties";
    /**
     * Database data file extension
     */
    private static final String DATA_EXT = ".data";
    /**
     * Database path
     */
    private String path = ".";
    /**
     * Database connection
     */
    private Connection cn = null;
    /**
     * Database running state
     */
    private boolean started = false;
    /**
     * Database connection string
     */
    private String connString = null;
    /**
     * User name
     */
    private String user = "sa";
    /**
     * User password
     */
    private String password = "";
    /**
     * Database archive file
     */
    private File archiveFile = null;

    /**
     * Creates an instance with default database path
     */
    public LocalDatabase() {
        this(".");
    }

    /**
     * Creates an instance
     *
     * @param path database path
     */
    public LocalDatabase(String path) {
        super();
        if (path.endsWith(ARCHIVE_EXT))
            ;
        this.path = path;
        this.connString = new StringBuffer(JDBC_URI_PREFIX).append(this.path).toString();
    }

    /**
     * Create a connection
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(connString, user, password);
    }

    /**
     * Creates the archive
     *
     * @param deleteFiles whether the database files are deleted after archiving
     */
    public void archive(boolean deleteFiles) throws IOException {
        archiveFile = new File(new StringBuffer().append(path).append(ARCHIVE_EXT).toString());
        File propFile = new File(new StringBuffer().append(path).append(PROP_EXT).toString());
        File scriptFile = new File(new StringBuffer().append(path).append(SCRIPT_EXT).toString());
        File dataFile = new File(new StringBuffer().append(path).append(DATA_EXT).toString());

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        JarOutputStream jos = null;
        try {

            fos = new FileOutputStream(archiveFile);
            bos = new BufferedOutputStream(fos);
            jos = new JarOutputStream(bos);


            ArchiveUtils.archiveFile(jos, propFile.getName(), propFile);
            ArchiveUtils.archiveFile(jos, scriptFile.getName(), scriptFile);
            if (dataFile.isFile())
                ArchiveUtils.archiveFile(jos, dataFile.getName(), dataFile);
            // the archive is whole on disk before the files go
            jos.close();

            if (deleteFiles) {
                if (dataFile.isFile())
                    dataFile.delete();
                scriptFile.delete();
                propFile.delete();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (null != jos)
                try {
                    jos.close();
                } catch (Exception ce) {
                }
            if (null != bos)
                try {
                    bos.close();
                } catch (Exception ce) {
                }
            if (null != fos)
                try {
                    fos.close();
                } catch (Exception ce) {
                }
        }
    }

    /**
     * Returns the generated archive file
     *
     * @return archive file
     */
    public File getArchiveFile() {
        return archiveFile;
    }

    /**
     * Testing and debugging main method
     */
    public static void main(String[] args) throws Exception {
        LocalDatabase ldb = null;
        if (args.length == 0)
            ldb = new LocalDatabase();
        else
            ldb = new LocalDatabase(args[0]);
        Connection cn = ldb.getConnection();
        Statement stmt = cn.createStatement();
        stmt.execute("CREATE TABLE T1(C1 int, C2 varchar(100))");
        for (int i = 0; i < 10000; i++) {
            stmt.execute(new StringBuffer().append("INSERT INTO T1(C1, C2) VALUES(").append(i).append(", 'Test").append(i).append("')").toString());
            if (i % 100 == 0)
                cn.commit();
        }
        cn.commit();
        stmt.execute("SHUTDOWN");
        stmt.close();
        cn.close();
        ldb.archive(true);
    }

    static {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class driverClazz = cl.loadClass(JDBC_DRIVER_NAME);
            DriverManager.registerDriver((Driver) driverClazz.newInstance());
        } catch (Exception e) {
            logger.fatal(new StringBuffer().append("Cannot register jdbc driver: ").append(e.getMessage()).toString());
        }
    }
}
