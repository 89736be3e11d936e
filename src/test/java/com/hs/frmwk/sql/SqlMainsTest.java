package com.hs.frmwk.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mains of sql.Test and sql.LocalDatabase, each run in its own JVM in a temporary directory, and
 * LocalDatabase.archive failing on a full disk.
 */
public class SqlMainsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	int run(File dir, String[] args) throws Exception {
		List cmd = new ArrayList();
		// A child JVM with the test's classpath. The working directory is dir, so relative paths
		// in the mains resolve inside the temp folder.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(Arrays.asList(args));
		// inheritIO puts the child's output in the test log and leaves no pipe to fill. The exit
		// code is returned.
		return new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor();
	}

	@Test
	public void testMainWritesTheXmlAndInsertsTheRowsAgain() throws Exception {
		File dir = tmp.getRoot();
		// An absolute file URL, so the child JVM opens this same database despite its different
		// working directory.
		String url = "jdbc:hsqldb:file:" + new File(dir, "db/test").getAbsolutePath();
		// created without a write delay: sql.Test exits without closing its pool
		Connection cn = DriverManager.getConnection(url + ";hsqldb.write_delay=false", "SA", "");
		cn.createStatement().execute("CREATE TABLE EMP (EMPNO INTEGER, ENAME VARCHAR(10), SAL DECIMAL(7,2))");
		cn.createStatement().execute("INSERT INTO EMP VALUES (7369, 'SMITH', 800.00)");
		cn.createStatement().execute("INSERT INTO EMP VALUES (7499, 'ALLEN', NULL)");
		// SHUTDOWN closes the database files so the child process can open them.
		cn.createStatement().execute("SHUTDOWN");
		cn.close();

		assertEquals(0, run(dir, new String[] {"-Dsql.test.driver=org.hsqldb.jdbc.JDBCDriver", "-Dsql.test.url=" + url,
			"-Dsql.test.user=SA", "-Dsql.test.password=", "com.hs.frmwk.sql.Test"}));

		assertTrue(new File(dir, "test.xml").isFile());
		cn = DriverManager.getConnection(url, "SA", "");
		ResultSet rs = cn.createStatement().executeQuery("SELECT COUNT(*), COUNT(SAL) FROM EMP WHERE ENAME IN ('SMITH', 'ALLEN')");
		rs.next();
		// Each of the 2 names now appears twice, so 4 rows. COUNT(SAL) is 2 because ALLEN's NULL
		// salary is not counted.
		assertEquals(4, rs.getInt(1));
		assertEquals(2, rs.getInt(2));
		cn.createStatement().execute("SHUTDOWN");
		cn.close();
	}

	@Test
	public void localDatabaseMainArchivesTheFilledDatabase() throws Exception {
		File dir = tmp.getRoot();
		// "db/local" is resolved against the child's working directory, the temp root.
		assertEquals(0, run(dir, new String[] {"com.hs.frmwk.sql.LocalDatabase", "db/local"}));

		// After archiving, the script exists only inside local.dbr.
		assertFalse(new File(dir, "db/local.script").exists());
		JarFile dbr = new JarFile(new File(dir, "db/local.dbr"));
		assertTrue(dbr.getJarEntry("local.properties") != null);
		String script = new String(dbr.getInputStream(dbr.getJarEntry("local.script")).readAllBytes(), "UTF-8");
		assertTrue(script.indexOf("INSERT INTO T1 VALUES(9999,'Test9999')") > 0);
		dbr.close();
	}

	@Test
	public void archiveKeepsTheDatabaseFilesWhenTheArchiveCannotBeWritten() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "db.properties").createNewFile();
		new File(dir, "db.script").createNewFile();
		// Every write to /dev/full fails with "no space left on device". This needs a Linux host
		// and symlink support.
		Files.createSymbolicLink(new File(dir, "db.dbr").toPath(), new File("/dev/full").toPath()); // a full disk
		try {
			new LocalDatabase(new File(dir, "db").getPath()).archive(true);
			fail("archive written to a full disk");
		} catch (IOException e) {
			// The database files survive an archive that could not be written.
			assertTrue(new File(dir, "db.script").exists());
		}
	}
}
