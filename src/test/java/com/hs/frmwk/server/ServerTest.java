package com.hs.frmwk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.services.stub.SystemServiceStub;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server through Main and the shipped config, and calls it over TCP.
 */
public class ServerTest extends ShippedServer {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each stub gets a fresh TCP connection source to the shared server.
	 */
	static SystemServiceStub stub() {
		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		return stub;
	}

	@Test
	public void pingAnswersSuccess() {
		// Starts at -1, so a reply that never sets the code fails the assertion.
		ReturnCode rc = new ReturnCode(-1);
		stub().ping(rc);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
	}

	@Test
	public void evalAnswersTheScriptsOutput() {
		ReturnCode rc = new ReturnCode(-1);
		StringHolder out = new StringHolder();
		StringHolder err = new StringHolder();
		stub().eval("bsh", "print(\"sum=\" + (20 + 22));", rc, out, err);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals("sum=42", out.getValue().trim());
	}

	@Test
	public void evalOfABrokenScriptFails() {
		ReturnCode rc = new ReturnCode();
		stub().eval("bsh", "this is not java(", rc, new StringHolder(), new StringHolder());
		assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
	}

	@Test
	public void unknownCommandAnswers3001() {
		TcpConnectionSource cs = new TcpConnectionSource("127.0.0.1", port);
		HNetTransport trans = HNetTransportFactory.getFactory().getTransport(cs);
		try {
			// The server sends a one-byte 'f' mark on each new connection; it is read before the
			// command is sent.
			byte[] mark = new byte[1];
			trans.receive(mark, 0, 1);
			assertEquals('f', mark[0]);
			trans.setCommandId(7777);
			trans.sendAll(true);
			ReturnCode rc = new ReturnCode();
			trans.add(rc);
			trans.receiveAll();
			assertEquals(ReturnCode.UNKNOWN_FUNCTION_CODE, rc.getValue());
		} finally {
			trans.close();
			// The transport and the connection source are both closed, even when an assertion
			// fails.
			cs.close();
		}
	}

	@Test
	public void aConfigWithoutLogPropertiesStarts() throws Exception {
		// A minimal config: no log properties, no thread pools, sockets or server role.
		File empty = tmp.newFile("empty.bsh");
		File conf = tmp.newFile("server.xml");
		Files.write(conf.toPath(), ("<server><shell role=\"SHELL\" class=\"com.hs.frmwk.shell.BeanShell\"/>"
			+ "<initializer role=\"SERVER-INITIALIZER\" class=\"com.hs.frmwk.server.DefaultServerInitializer\">"
			+ "<naming><factory-initial>com.hs.frmwk.naming.memory.MemoryInitialContextFactory</factory-initial></naming>"
			+ "<shell><source>" + empty.getPath() + "</source></shell>"
			+ "<datachecksums resource=\"datachecksums\" default=\"adler32\"/></initializer></server>").getBytes("UTF-8"));
		// Main runs in its own JVM with the config path as its only argument, so its exit code can
		// be checked.
		ProcessBuilder pb = new ProcessBuilder(new String[] {new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), Main.class.getName(), conf.getPath()});
		// Output is merged into one file, so the child never blocks on a full pipe that nobody
		// reads.
		pb.redirectErrorStream(true);
		pb.redirectOutput(tmp.newFile("server.log"));
		Process server = pb.start();
		// The process must end by itself within 60 seconds, with exit code 0.
		assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}
}
