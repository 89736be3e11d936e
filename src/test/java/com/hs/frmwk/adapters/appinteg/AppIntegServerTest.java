package com.hs.frmwk.adapters.appinteg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.adapters.appinteg.consumers.HNetFileConsumer;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.fs.HNetFileChannel;
import com.hs.frmwk.hnet.transport.fs.HNetFileConnection;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.Main;
import com.hs.frmwk.server.services.stub.SystemServiceStub;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server with the shipped config (its watcher manager watches work/inbox and runs a cron line)
 * and drops files into the inbox.
 */
public class AppIntegServerTest {
	static Main main;
	static int port;
	static long cronLogLength;

	@BeforeClass
	public static void startServer() throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// The length is recorded before start, so only lines appended by this run count. It is 0
		// when the log does not exist yet.
		cronLogLength = new File("work/appinteg/cron.log").length();
		System.setProperty("hnet.port", String.valueOf(port));
		main = new Main();
		// Relative paths in the shipped config, such as work/inbox, resolve against the working
		// directory.
		main.start("conf/server.xml");
	}

	@AfterClass
	public static void stopServer() {
		main.stop();
	}

	static File drop(String name, String text) throws Exception {
		// The nanoTime suffix keeps names unique, so results left in successes or failures by
		// earlier runs never satisfy a wait.
		File file = new File("work/inbox", name + "-" + System.nanoTime() + ".txt");
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file;
	}

	static boolean waitFor(File file) throws Exception {
		// Waits up to 300 × 100 ms = 30 s.
		for (int i = 0; i < 300 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		return file.exists();
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void inboxFileIsConsumedByTheScriptsAndAntAndEndsInSuccesses() throws Exception {
		File file = drop("good", "one two\nthree\n");
		assertTrue(waitFor(new File("work/successes", file.getName())));
		// "one two\nthree\n" has 2 lines and 3 words, as the bsh and jython logs must report.
		assertTrue(read("work/appinteg/bsh.log").contains(file.getName() + " lines=2 OK"));
		assertTrue(read("work/appinteg/jython.log").contains(file.getName() + " words=3 watcher=inbox"));
		assertEquals("one two\nthree\n", read("work/appinteg/ant/" + file.getName()));
	}

	@Test
	public void fileMarkedFailedByAScriptEndsInFailures() throws Exception {
		// The test expects the shipped scripts to mark this content as failed.
		File file = drop("bad", "this one will FAIL\n");
		assertTrue(waitFor(new File("work/failures", file.getName())));
		assertTrue(!new File("work/successes", file.getName()).exists());
	}

	@Test
	public void watcherManagerIsBoundInJndi() throws Exception {
		assertTrue(new InitialContext().lookup(WatcherManager.class.getName()) instanceof DefaultWatcherManager);
	}

	@Test
	public void cronLineOfEveryMinuteFires() throws Exception {
		File log = new File("work/appinteg/cron.log");
		// Waits up to 100 × 100 ms = 10 s for the log to grow past the recorded length.
		for (int i = 0; i < 100 && log.length() <= cronLogLength; i++) {
			Thread.sleep(100);
		}
		// Only text appended since startServer is checked. The int cast needs the log to be under
		// 2 GB.
		assertTrue(read(log.getPath()).substring((int) cronLogLength).endsWith(" cron\n"));
	}

	@Test
	public void messagePutOnTheJdbcQueueIsConsumedThroughTheQueueWatcher() throws Exception {
		String text = "queued-" + System.nanoTime();
		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		ReturnCode rc = new ReturnCode(-1);
		// The message goes onto the queue bound as "mq.appinteg", through the server, which the
		// queue watcher reads.
		stub.eval("bsh", "qs = new javax.naming.InitialContext().lookup(\"mq.appinteg\");"
				+ " c = qs.getQueueConnection(); c.start(); s = c.createQueueSession(false, qs.getAckMode());"
				+ " m = s.createTextMessage(); m.setText(\"" + text + "\");"
				+ " s.createSender(s.createQueue(qs.getQueueName())).send(m); c.close();", rc, new StringHolder(), new StringHolder());
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		File log = new File("work/appinteg/queue.log");
		for (int i = 0; i < 100 && !(log.exists() && read(log.getPath()).contains(text)); i++) {
			Thread.sleep(100);
		}
		String logText = read(log.getPath());
		int end = logText.indexOf(" " + text);
		assertTrue(end > 0);
		// The name is taken from the start of the log line up to the space before the text. For
		// example, "123.q queued-5" gives "123.q".
		String name = logText.substring(logText.lastIndexOf('\n', end) + 1, end);
		assertTrue(name.endsWith(".q") && new File("work/successes", name).exists());
	}

	@Test
	public void hnetCommandFileIsExecutedByTheServer() throws Exception {
		File dir = Files.createTempDirectory("hnetfile").toFile();
		File marker = new File(dir, "executed");
		File commandFile = new File(dir, "eval.hnet");
		HNetFileConnection conn = new HNetFileConnection();
		conn.setChannel(new HNetFileChannel(commandFile));
		// Command id 1 with the language and the script as arguments. sendAll writes them to the
		// command file.
		conn.setCommandId(1);
		conn.add(new StringHolder("bsh"));
		conn.add(new StringHolder("new java.io.File(\"" + marker.getPath() + "\").createNewFile();"));
		conn.sendAll();

		HNetFileConsumer consumer = new HNetFileConsumer();
		consumer.setServer("127.0.0.1");
		consumer.setPort(port);
		consumer.initialize();
		// The marker is polled after consume returns, not checked once.
		assertEquals(Consumer.CONSUME_SUCCEEDED, consumer.consume(new DefaultConsumeContext(), commandFile.getPath()));
		assertTrue(waitFor(marker));
	}
}
