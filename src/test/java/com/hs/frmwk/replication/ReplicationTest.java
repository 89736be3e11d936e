package com.hs.frmwk.replication;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.server.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File replication between two servers started from configs of their own, and between local directories.
 */
public class ReplicationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Main source;
	Main target;

	/**
	 * The target is stopped before the source. Each is null-checked because a test may start only
	 * one server, or clear its field after stopping the server itself.
	 */
	@After
	public void stopServers() {
		if (null != target) target.stop();
		if (null != source) source.stop();
	}

	/**
	 * The port is closed before the server binds it, so another process could take it in between.
	 */
	static int freePort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	static void write(File f, String content) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** A server config on the given port; replications is the body of its replication manager. */
	String config(String name, int port, String replications) throws Exception {
		// An empty script as the shell source, so the shell starts without running any startup
		// script.
		File empty = tmp.newFile(name + ".bsh");
		StringBuffer sb = new StringBuffer()
			.append("<server><shell role='SHELL' class='com.hs.frmwk.shell.BeanShell'/>")
			.append("<initializer role='SERVER-INITIALIZER' class='com.hs.frmwk.server.DefaultServerInitializer'>")
			.append("<log properties='conf/log4j.properties'/><naming><factory-initial>com.hs.frmwk.naming.memory.MemoryInitialContextFactory</factory-initial></naming>")
			.append("<shell><source>").append(empty).append("</source></shell>")
			.append("<datachecksums resource='datachecksums' default='adler32'>")
			.append("<datachecksum name='adler32' class='com.hs.frmwk.hnet.util.Adler32DataChecksum'/></datachecksums></initializer>")
			.append("<thread-pools role='THREAD-POOL-PROVIDER' class='com.hs.frmwk.server.thread.DefaultThreadPoolProvider'>")
			.append("<pool name='main' class='com.hs.frmwk.server.thread.CommonThreadPool' default='true'>")
			.append("<maxThreads>8</maxThreads><minThreads>2</minThreads><maxIdleTime>60000</maxIdleTime><capacity>100</capacity></pool></thread-pools>")
			.append("<sockets role='SOCKETS' class='com.hs.frmwk.server.sockets.DefaultSocketManager'><server-sockets>")
			.append("<factory name='plain' class='com.hs.frmwk.server.sockets.PlainServerSocketFactory'/></server-sockets></sockets>")
			.append("<selector role='COMMAND-SERVICE-SELECTOR' class='com.hs.frmwk.server.commands.wsdl.WSDLCommandServiceSelector'>")
			.append("<wsdl>conf/SystemService.wsdl</wsdl></selector>")
			.append("<hnet-server role='SERVER' class='com.hs.frmwk.server.DefaultServer'><port>").append(port)
			.append("</port><bind-address>127.0.0.1</bind-address><thread-pool>main</thread-pool></hnet-server>")
			.append("<replication role='REPLICATION-MANAGER' class='com.hs.frmwk.replication.DefaultReplicationManager'>")
			.append("<replications interval='300'>").append(replications).append("</replications></replication></server>");
		File f = tmp.newFile(name + ".xml");
		write(f, sb.toString());
		return f.getPath();
	}

	static String end(String tag, int port, File dir, boolean local) {
		return "<" + tag + " server='127.0.0.1' port='" + port + "' dir='" + dir + "' local='" + local + "'/>";
	}

	/** Waits until dir holds count files. */
	static void await(File dir, int count) throws Exception {
		// Gives up after 100 tries of 100 ms, about 10 seconds, without failing. The assertions
		// that follow report a timeout as a wrong count.
		for (int i = 0; i < 100 && dir.list().length != count; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void movesFilesFromOneServerToAnother() throws Exception {
		File out = tmp.newFolder("out");
		File in = tmp.newFolder("in");
		for (int i = 0; i < 3; i++) {
			write(new File(out, "doc" + i + ".txt"), "content of document " + i);
		}
		int sourcePort = freePort();
		int targetPort = freePort();
		source = new Main();
		source.start(config("source", sourcePort, ""));
		target = new Main();
		// The replication is configured on the target only. The source has no replications and
		// only serves the out directory. Both ends are non-local, so both go through the servers.
		target.start(config("target", targetPort, "<r name='remote' workDir='" + tmp.newFolder("work") + "'>"
			+ end("from", sourcePort, out, false) + end("to", targetPort, in, false) + "</r>"));

		await(in, 3);
		assertEquals(3, in.list().length);
		for (int i = 0; i < 3; i++) {
			assertEquals("content of document " + i, read(new File(in, "doc" + i + ".txt")));
		}
		// The files are moved, not copied: the source directory ends up empty.
		assertEquals(0, out.list().length);
	}

	@Test
	public void movesFilesBetweenLocalDirectories() throws Exception {
		File out = tmp.newFolder("out");
		File in = tmp.newFolder("in");
		write(new File(out, "a.txt"), "aaa");
		write(new File(out, "b.txt"), "bbbb");
		target = new Main();
		// In local mode the ports of both ends are not used, so 0 is passed.
		target.start(config("local", freePort(), "<r name='local' workDir='" + tmp.newFolder("work") + "'>"
			+ end("from", 0, out, true) + end("to", 0, in, true) + "</r>"));

		await(in, 2);
		assertEquals("aaa", read(new File(in, "a.txt")));
		assertEquals("bbbb", read(new File(in, "b.txt")));
		assertEquals(0, out.list().length);

		target.stop();
		// Cleared so that the @After method does not stop the server a second time.
		target = null;
		// Lets a round in progress finish, so c.txt is written only after the server has stopped
		// and must stay in out.
		Thread.sleep(500);
		write(new File(out, "c.txt"), "after stop");
		Thread.sleep(1000);
		assertEquals("a stopped server replicates no more", 1, out.list().length);
	}

	@Test
	public void aTargetWithTheSameChecksumIsNotRewritten() throws Exception {
		File out = tmp.newFolder("out");
		File in = tmp.newFolder("in");
		write(new File(out, "same.txt"), "same content");
		File old = new File(in, "same.txt");
		write(old, "same content");
		// An old timestamp: if the job rewrote the file, lastModified would change.
		old.setLastModified(100000L);
		int port = freePort();
		target = new Main();
		target.start(config("server", port, ""));

		// doIt runs one pass synchronously, without waiting for the 300 interval of the manager.
		job(port, out, in, false, tmp.newFolder("work")).doIt();

		assertEquals(0, out.list().length);
		assertEquals(100000L, old.lastModified());
	}

	/** A job from out to in, both on the server of port or both local. */
	static ReplicationJob job(int port, File out, File in, boolean local, File work) {
		ReplicationJob job = new ReplicationJob();
		job.setWorkDir(work.getPath());
		job.setSourceServer("127.0.0.1");
		job.setSourcePort(port);
		job.setSourceDir(out.getPath());
		job.setSourceLocalMode(local);
		job.setTargetServer("127.0.0.1");
		job.setTargetPort(port);
		job.setTargetDir(in.getPath());
		job.setTargetLocalMode(local);
		return job;
	}

	@Test
	public void aFileThatCannotBeWrittenToTheTargetStaysInTheSource() throws Exception {
		File out = tmp.newFolder("out");
		// A plain file stands in for the target directory, so nothing can be written under it. The
		// source file must survive in both remote and local mode.
		File notADir = tmp.newFile("in");
		write(new File(out, "doc.txt"), "only copy");
		int port = freePort();
		target = new Main();
		target.start(config("server", port, ""));

		job(port, out, notADir, false, tmp.newFolder("work")).doIt();
		assertEquals("only copy", read(new File(out, "doc.txt")));
		// Local mode again, so the port is 0.
		job(0, out, notADir, true, tmp.newFolder("local")).doIt();
		assertEquals("only copy", read(new File(out, "doc.txt")));
	}

	@Test
	public void aFileCopiedFromAnotherFileSystemIsNotLeftInTheWorkDir() throws Exception {
		File shm = new File("/dev/shm");
		// Runs only where /dev/shm is a directory on a different file store from the temporary
		// folder. Only then does moving from the work dir to the target cross file systems.
		Assume.assumeTrue(shm.isDirectory() && !Files.getFileStore(shm.toPath()).equals(Files.getFileStore(tmp.getRoot().toPath())));
		File out = tmp.newFolder("out");
		File in = tmp.newFolder("in");
		write(new File(out, "doc.txt"), "moved");
		File work = Files.createTempDirectory(shm.toPath(), "replication").toFile();
		try {
			job(0, out, in, true, work).doIt();
			assertEquals("moved", read(new File(in, "doc.txt")));
			assertEquals(0, out.list().length);
			// The work dir must be empty after the file reached the target.
			assertEquals(0, work.list().length);
		} finally {
			// The work dir lies outside the TemporaryFolder rule, so it is removed here.
			new File(work, "doc.txt").delete();
			work.delete();
		}
	}
}
