package com.hs.frmwk.server.multicast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.mq.jdbcjms.JdbcTextMessage;
import com.hs.frmwk.server.Main;
import com.hs.frmwk.server.Server;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.server.sockets.DefaultSocketManager;
import com.hs.frmwk.server.thread.DefaultThreadPoolProvider;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.avalon.framework.service.DefaultServiceManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Three servers on loopback, each from its own config: server 1 (in this JVM) multicasts to servers 2 and 3
 * (child JVMs). The targets' WSDL is the shipped one with command 12 mapped to FileSinkService.
 */
public class MulticastServersTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File root;
	/**
	 * Index 0 stays unused so that ports[id] holds the port of server id, for ids 1 to 3.
	 */
	static int[] ports = new int[4];
	static Main sender;
	static Process target2, target3;

	@BeforeClass
	public static void startServers() throws Exception {
		root = tmp.getRoot();
		for (int i = 1; i <= 3; i++) {
			// Binding port 0 lets the OS pick a free port. It is closed again at once so the
			// server can bind it itself.
			ServerSocket free = new ServerSocket(0);
			ports[i] = free.getLocalPort();
			free.close();
		}
		// This is a relative path, resolved against the JVM's working directory, so the test needs
		// the project root as that directory.
		String wsdl = new String(Files.readAllBytes(new File("conf/SystemService.wsdl").toPath()), "UTF-8");
		// The Sink port type goes in just before the closing tag and maps command 12 to
		// FileSinkService. If the tag is absent, the WSDL is written back unchanged.
		wsdl = wsdl.replace("</definitions>", "  <portType name=\"Sink\" hrmi:server=\"" + FileSinkService.class.getName() + "\">\n"
				+ "    <operation name=\"uploadDocument\" hrmi:command=\"12\">\n"
				+ "      <input><part name=\"designPath\" type=\"hrmi:string\"/><part name=\"offset\" type=\"xsd:long\"/>"
				+ "<part name=\"designFile\" type=\"hrmi:file\"/></input>\n"
				+ "      <output><part name=\"rc\" type=\"hrmi:com.hs.frmwk.hnet.ReturnCode\"/></output>\n"
				+ "    </operation>\n  </portType>\n</definitions>");
		Files.write(new File(root, "test.wsdl").toPath(), wsdl.getBytes("UTF-8"));
		// An empty script, so each server's shell initialisation has a source file that runs
		// nothing.
		Files.write(new File(root, "empty.bsh").toPath(), new byte[0]);
		// All three configs are written before any server starts, because every config names the
		// ports of servers 2 and 3.
		for (int i = 1; i <= 3; i++) {
			writeConfig(i);
		}
		// Server 3 is not started here. The first test starts it later, to show that a queued
		// multicast is retried until the target comes up.
		target2 = startTarget(2);
		sender = new Main();
		sender.start(config(1).getPath());
		// Only server 2 is waited for. The tests call it over TCP, and the first test expects it
		// to receive at once.
		waitForPort(ports[2]);
	}

	@AfterClass
	public static void stopServers() {
		// Each one is checked for null because setup may fail partway, and target3 exists only
		// once a test has started it.
		if (null != sender) sender.stop();
		if (null != target2) target2.destroy();
		if (null != target3) target3.destroy();
	}

	static File config(int id) {
		// Config files lie directly in the temp root as server<id>.xml.
		return new File(root, "server" + id + ".xml");
	}

	static File dir(int id, String path) {
		// This resolves under s<id>, the same tree that writeConfig uses for each server's
		// multicast dir and HSQLDB queue files.
		return new File(root, "s" + id + "/" + path);
	}

	static void writeConfig(int id) throws Exception {
		String r = root.getAbsolutePath();
		// Each server gets its own queue database and multicast dir under s<id>. Only servers 2
		// and 3 are listed as connection targets, and local-server-id tells each server which one
		// it is.
		String xml = "<server>\n"
				+ "  <shell role=\"SHELL\" class=\"com.hs.frmwk.shell.BeanShell\"/>\n"
				+ "  <initializer role=\"SERVER-INITIALIZER\" class=\"com.hs.frmwk.server.DefaultServerInitializer\">\n"
				+ "    <log properties=\"" + new File("conf/log4j.properties").getAbsolutePath() + "\"/>\n"
				+ "    <properties><property name=\"com.hs.frmwk.mq.jdbcjms.JdbcQueueConnectionFactory.url\" value=\"jdbc:hsqldb:file:"
				+ r + "/s" + id + "/mq/jdbcjms\"/></properties>\n"
				+ "    <naming><factory-initial>com.hs.frmwk.naming.memory.MemoryInitialContextFactory</factory-initial></naming>\n"
				+ "    <shell><source>" + r + "/empty.bsh</source></shell>\n"
				+ "    <datachecksums resource=\"datachecksums\" default=\"adler32\"/>\n"
				+ "  </initializer>\n"
				+ "  <thread-pools role=\"THREAD-POOL-PROVIDER\" class=\"com.hs.frmwk.server.thread.DefaultThreadPoolProvider\">\n"
				+ "    <pool name=\"main\" class=\"com.hs.frmwk.server.thread.CommonThreadPool\" default=\"true\">"
				+ "<maxThreads>10</maxThreads><minThreads>2</minThreads><maxIdleTime>60000</maxIdleTime><capacity>1000</capacity></pool>\n"
				+ "  </thread-pools>\n"
				+ "  <sockets role=\"SOCKETS\" class=\"com.hs.frmwk.server.sockets.DefaultSocketManager\">\n"
				+ "    <server-sockets><factory name=\"plain\" class=\"com.hs.frmwk.server.sockets.PlainServerSocketFactory\"/></server-sockets>\n"
				+ "    <client-sockets><factory name=\"plain\" class=\"com.hs.frmwk.server.sockets.PlainSocketFactory\"/></client-sockets>\n"
				+ "  </sockets>\n"
				+ "  <selector role=\"COMMAND-SERVICE-SELECTOR\" class=\"com.hs.frmwk.server.commands.wsdl.WSDLCommandServiceSelector\">"
				+ "<wsdl>" + r + "/test.wsdl</wsdl></selector>\n"
				+ "  <connection-sources role=\"CONNECTION-SOURCES\" class=\"com.hs.frmwk.hrmi.ConnectionSourceRepository\">\n"
				+ "    <local-server-id>" + id + "</local-server-id>\n"
				+ "    <server id=\"2\" host=\"127.0.0.1\" port=\"" + ports[2] + "\"/>\n"
				+ "    <server id=\"3\" host=\"127.0.0.1\" port=\"" + ports[3] + "\"/>\n"
				+ "  </connection-sources>\n"
				+ "  <hnet-server role=\"SERVER\" class=\"com.hs.frmwk.server.DefaultServer\">\n"
				+ "    <port>" + ports[id] + "</port><thread-pool>main</thread-pool>\n"
				+ "    <multicast-dir>" + r + "/s" + id + "/multicast</multicast-dir>\n"
				+ "    <multicast-out-queue useJndi=\"false\" queueConnectionFactoryName=\"com.hs.frmwk.mq.jdbcjms.JdbcQueueConnectionFactory\""
				+ " p2pMode=\"true\" queueName=\"MULTICAST_OUT\"/>\n"
				+ "  </hnet-server>\n"
				+ "  <multicaster role=\"MULTICASTER\" class=\"com.hs.frmwk.server.multicast.DefaultMulticaster\"/>\n"
				+ "</server>\n";
		Files.write(config(id).toPath(), xml.getBytes("UTF-8"));
	}

	static Process startTarget(int id) throws Exception {
		// The child runs the same java binary and classpath as the test, so it runs the same
		// classes and the same test WSDL sink.
		ProcessBuilder pb = new ProcessBuilder(new String[] {
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				Main.class.getName(), config(id).getPath() });
		// Output goes to server<id>.log rather than to an unread pipe, which could fill and stall
		// the child.
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(root, "server" + id + ".log"));
		return pb.start();
	}

	static void waitForPort(int port) throws Exception {
		// There are 300 tries 100 ms apart, so about 30 s in all.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("server on port " + port + " did not start");
	}

	static boolean waitFor(File file, long millis) throws Exception {
		// The file is polled every 100 ms. The final check also counts a file that appears during
		// the last sleep.
		for (long t = 0; t < millis && !file.isFile(); t += 100) {
			Thread.sleep(100);
		}
		return file.isFile();
	}

	@Test
	public void multicastCallIsExecutedByBothTargetsAndRetriedUntilTheDownOneStarts() throws Exception {
		File src = new File(root, "a.txt");
		byte[] content = "the file of a multicast call\n".getBytes();
		Files.write(src.toPath(), content);
		SystemServiceStub stub = new SystemServiceStub();
		// The chained sources name servers 2 and 3 as targets of one call.
		stub.setConnectionSource(new MulticastSource(2, new MulticastSource(3, null)));
		stub.uploadDocument("a.txt", 0L, new HNetFile(new HNetFileStoreToFile(src)), new ReturnCode());

		assertTrue(waitFor(dir(2, "multicast/sink/a.txt"), 20000));
		assertArrayEquals(content, Files.readAllBytes(dir(2, "multicast/sink/a.txt").toPath()));
		// Once delivered to server 2, nothing is left in server 1's spool for that target.
		assertEquals(0, dir(1, "multicast/out/2").list().length);

		Thread.sleep(1500); // server 3 is down: the message waits in the queue, its spool files kept
		assertFalse(dir(3, "multicast/sink/a.txt").exists());
		assertEquals(3, dir(1, "multicast/out/3").list().length);
		target3 = startTarget(3);
		// The allowance is 90 s, because the new JVM must start and the pending retry must come
		// round.
		assertTrue(waitFor(dir(3, "multicast/sink/a.txt"), 90000));
		assertArrayEquals(content, Files.readAllBytes(dir(3, "multicast/sink/a.txt").toPath()));
		// This gives server 1 time to remove the spool files after delivery to server 3.
		Thread.sleep(500);
		assertEquals(0, dir(1, "multicast/out/3").list().length);
	}

	@Test
	public void attachmentIsResumedFromTheCachedOffset() throws Exception {
		SystemServiceStub stub = new SystemServiceStub();
		// This goes straight to server 2 over TCP, without going through the multicaster.
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", ports[2]));
		ReturnCode rc = new ReturnCode(-1);
		LongHolder offset = new LongHolder(-1);
		// A part never sent before reports a cached offset of 0.
		stub.getCachedAttachmentInfo(9, "hnm1", 1, rc, offset, new LongHolder());
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals(0L, offset.getValue());

		File part = new File(root, "part");
		Files.write(part.toPath(), "hello, world".getBytes());
		// The first send stores the 12 bytes of "hello, world".
		stub.sendMulticastAttachment(9, "hnm1", 1, 0L, new HNetFile(new HNetFileStoreToFile(part)), rc);
		Files.write(part.toPath(), "hello, multicast".getBytes());
		// Resending from offset 7 adds "multicast" (9 bytes) after "hello, ". The result is 7 + 9
		// = 16 bytes, "hello, multicast".
		stub.sendMulticastAttachment(9, "hnm1", 1, 7L, new HNetFile(new HNetFileStoreToFile(part, 7L)), rc);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		stub.getCachedAttachmentInfo(9, "hnm1", 1, rc, offset, new LongHolder());
		assertEquals(16L, offset.getValue());
		// The part is cached on server 2 under in/<first argument>/<name>.d/<name>.<part number>.
		assertEquals("hello, multicast", new String(Files.readAllBytes(dir(2, "multicast/in/9/hnm1.d/hnm1.1").toPath())));
	}

	@Test
	public void dispatchOfAnUnknownCommandAnswers3001() throws Exception {
		File message = new File(root, "unknown");
		// Written in the shared temp folder, so server 2, on the same host, can open it by its
		// absolute path.
		Files.write(message.toPath(), new byte[] { '7', '7', '7', '7', 2, 0, 0, 0, 0 });
		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", ports[2]));
		ReturnCode rc = new ReturnCode();
		stub.dispatchMulticastMessage(message.getAbsolutePath(), rc);
		assertEquals(ReturnCode.UNKNOWN_FUNCTION_CODE, rc.getValue());
	}

	@Test
	public void jobKeepsOrDeletesTheSpoolFilesAndReportsAnUnknownTarget() throws Exception {
		// Records the order of listener calls.
		final StringBuffer events = new StringBuffer();
		MulticastSuccessListener ok = new MulticastSuccessListener() {
			public void onSucceeded(Message msg) { events.append("ok "); }
		};
		MulticastExceptionListener failed = new MulticastExceptionListener() {
			public void onMulticastException(JMSException me, Message msg) { events.append("failed "); }
		};
		// Builds a spool entry for target 2 in server 1's out dir: the message file and its
		// attachment dir hnmping.d.
		File out = dir(1, "multicast/out/2");
		out.mkdirs();
		Files.write(new File(out, "hnmping").toPath(), new byte[] { '0', '0', '0', '2', 2, 0, 0, 0, 0 });
		new File(out, "hnmping.d").mkdir();
		Files.write(new File(out, "hnmping.d/hnmping.1").toPath(), "attached".getBytes());
		JdbcTextMessage message = new JdbcTextMessage(null);
		message.setText("hnm://2/hnmping");
		message.setIntProperty("targetId", 2);

		// With both flags true, the spool files stay in place, as checked next.
		new MulticastingJob(ok, failed, message, true, true).run();
		assertTrue(new File(out, "hnmping.d/hnmping.1").isFile());
		// The attachment arrives under in/1, keyed by the sending server's id.
		assertEquals("attached", new String(Files.readAllBytes(dir(2, "multicast/in/1/hnmping.d/hnmping.1").toPath())));
		// With both flags false, the message file and its .d dir are removed after the send.
		new MulticastingJob(ok, failed, message, false, false).run();
		assertFalse(new File(out, "hnmping").exists());
		assertFalse(new File(out, "hnmping.d").exists());
		// Server 7 is not among the connection sources, so this run calls the exception listener.
		// That gives the sequence "ok ok failed ".
		message.setIntProperty("targetId", 7);
		new MulticastingJob(ok, failed, message, false, false).run();
		assertEquals("ok ok failed ", events.toString());
	}

	@Test
	public void stopEndsTheRetriesToReachAnUnreachableQueue() throws Exception {
		final QueueSource unreachable = new QueueSource();
		// No factory of this name exists, so the multicaster's main thread keeps retrying to open
		// the out queue.
		unreachable.setQueueConnectionFactoryName("no.such.QueueConnectionFactory");
		DefaultServiceManager manager = new DefaultServiceManager();
		manager.put("SOCKETS", new DefaultSocketManager());
		manager.put("THREAD-POOL-PROVIDER", new DefaultThreadPoolProvider());
		// A minimal server that only gives the multicaster its dir and queue sources.
		manager.put("SERVER", new Server() {
			public void setCommandServiceSelector(CommandServiceSelector selector) { }
			public String getMulticastDirPath() { return dir(1, "multicast").getPath(); }
			public QueueSource getMulticastOutQueueSource() { return unreachable; }
			public QueueSource getMulticastInQueueSource() { return null; }
		});
		DefaultMulticaster multicaster = new DefaultMulticaster();
		multicaster.service(manager);
		multicaster.initialize();
		// A snapshot taken before start, so the new MainThread can be told apart from any thread
		// that existed before.
		Set before = new HashSet(Thread.getAllStackTraces().keySet());
		multicaster.start();
		Thread retrying = null;
		for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
			Thread t = (Thread) it.next();
			if (t instanceof DefaultMulticaster.MainThread && !before.contains(t)) {
				retrying = t;
			}
		}
		// Lets the thread enter its retry loop before stop is called.
		Thread.sleep(500);
		multicaster.stop();
		// The join is bounded, so a thread that ignores stop fails the assertion instead of
		// hanging the test.
		retrying.join(3000);
		assertFalse(retrying.isAlive());
	}
}
