package com.hs.frmwk.adapters.rmengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.hip.rmengine.RMEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InvalidClassException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.junit.Test;

/**
 * The RM transport manager over two engine stand-ins, and the mail spool files of RMMailSender.
 */
public class RMEngineTest {

	@Test
	public void managerGoesRoundRobinOverItsEngines() throws Exception {
		RMEngine e1 = new RMEngine(0, "127.0.0.1");
		RMEngine e2 = new RMEngine(0, "127.0.0.1");
		e1.start();
		e2.start();
		try {
			DefaultRMTransportManager manager = new DefaultRMTransportManager();
			// Both engines are configured in this order, and the manager keeps one transport per
			// engine.
			manager.configure(new DefaultConfigurationBuilder().build(new ByteArrayInputStream((
					"<rm-transports resource=\"rmt\"><rmengines><rmengine host=\"127.0.0.1\" port=\"" + e1.getPort()
					+ "\"/><rmengine host=\"127.0.0.1\" port=\"" + e2.getPort() + "\"/></rmengines></rm-transports>").getBytes())));
			RMTransport t1 = manager.getRMTransport("127.0.0.1", e1.getPort());
			RMTransport t2 = manager.getRMTransport("127.0.0.1", e2.getPort());
			// Without arguments the manager goes round-robin in configured order, wrapping after
			// the last engine: t1, t2, t1.
			assertSame(t1, manager.getRMTransport());
			assertSame(t2, manager.getRMTransport());
			assertSame(t1, manager.getRMTransport());
			BeanShellServerMsg msg = new BeanShellServerMsg();
			// The engine answers the script's value, a String naming the thread that ran it.
			msg.setScript("\"from \" + Thread.currentThread().getName()");
			assertTrue(((String) t1.sendAndReceive(msg)).startsWith("from "));
			assertTrue(((String) t2.sendAndReceive(msg)).startsWith("from "));
		} finally {
			e1.close();
			e2.close();
		}
	}

	@Test
	public void anAnswerOfAnotherClassOrNoEngineIsAnError() throws Exception {
		RMEngine engine = new RMEngine(0, "127.0.0.1");
		engine.start();
		RMTransportImpl t = new RMTransportImpl();
		t.setServer("127.0.0.1");
		t.setPort(engine.getPort());
		BeanShellServerMsg msg = new BeanShellServerMsg();
		try {
			// Arrays of primitives are read back.
			msg.setScript("new int[] { 6, 7 }");
			assertEquals(7, ((int[]) t.sendAndReceive(msg))[1]);
			// A value of a class outside java.* and com.hs.* is refused with
			// InvalidClassException.
			msg.setScript("org.apache.log4j.Level.WARN");
			try {
				t.sendAndReceive(msg);
				fail("only java.* and com.hs.* classes are read");
			} catch (InvalidClassException e) {
			}
		} finally {
			engine.close();
		}
		// A port bound and released has no listener, so the send ends in ConnectException.
		ServerSocket free = new ServerSocket(0);
		t.setPort(free.getLocalPort());
		free.close();
		try {
			t.sendAndReceive(msg);
			fail("no engine answers");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void mailSenderWritesTheSpoolFiles() throws Exception {
		File ext = Files.createTempDirectory("ext").toFile();
		File attach = File.createTempFile("report", ".txt");
		FileWriter w = new FileWriter(attach);
		w.write("attached");
		w.close();
		RMMailSender sender = new RMMailSender();
		sender.setRmExtPath(ext.getPath());
		sender.setSenderId("000000123");
		sender.setSubject("Hello");
		sender.setToList(new String[] { "000000201", "000000202" });
		sender.setContent("body text");
		sender.addAttachment(attach, "report.txt");
		sender.send();

		// The snap directory holds exactly one entry, named like the header file written in ext.
		String[] names = new File(ext, "snap").list();
		assertEquals(1, names.length);
		String msgName = names[0];
		// The name is "2_", 12 digits, "_", 14 digits and ".msg".
		assertTrue(msgName, msgName.matches("2_\\d{12}_\\d{14}\\.msg"));
		List header = Files.readAllLines(new File(ext, msgName).toPath());
		// Dropping "2_" and ".msg" and prefixing "0" gives the body file, e.g.
		// "2_123456789012_12345678901234.msg" gives "0123456789012_12345678901234".
		String body = "0" + msgName.substring(2, msgName.length() - 4);
		// Attachment files take the full message name and the attachment's own extension.
		String att = "0ATT_0_" + msgName + ".txt";
		// Header lines come in this order, and the recipients are joined with ';'.
		assertEquals(java.util.Arrays.asList(new String[] { "APP=1", "SENDER_ID=000000123", "COMMUNITY_ID=001000000",
				"SUBJECT=Hello", "TO_ID=000000201;000000202", "BODY_PHY_FILE_NAME=" + body, "ATT_CNT=1",
				"ATTN_0=report.txt", "ATTP_0=" + att }), header);
		assertEquals("body text", new String(Files.readAllBytes(new File(ext, body).toPath())));
		assertEquals("attached", new String(Files.readAllBytes(new File(ext, att).toPath())));
		// send leaves no file at the attachment's original path.
		assertTrue(!attach.exists());
	}
}
