package com.hs.frmwk.adapters.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.asr.AsrAgent;
import com.hs.frmwk.adapters.asr.tcp.SocketASRController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * AsrApi, SocketASRController and AsrClient against the ASR agent stand-in on loopback.
 */
public class AsrTest {
	AsrAgent agent;

	@Before
	public void startAgent() throws Exception {
		// Port 0 lets the system pick a free port, so each test gets its own agent; getPort
		// answers the port actually bound.
		agent = new AsrAgent(0, "127.0.0.1");
		agent.start();
	}

	@After
	public void stopAgent() throws Exception {
		agent.close();
	}

	@Test
	public void asrApiSwitchesTheNetwork() {
		AsrApi pki = new AsrApi("127.0.0.1", agent.getPort(), "PKI");
		// Both clients share one agent, so a network opened by one is the current network seen by
		// the other.
		AsrApi mail = new AsrApi("127.0.0.1", agent.getPort(), "MAIL");
		assertEquals(pki.INTRANET, pki.getCurrentNetwork());
		assertEquals(pki.SUCCESS, pki.openNetwork(pki.EXTRANET));
		assertEquals(pki.EXTRANET, mail.getCurrentNetwork());
		// While PKI holds the extranet, MAIL can neither open another network nor close the one
		// PKI opened.
		assertEquals(mail.FAILURE, mail.openNetwork(mail.INTRANET));
		assertEquals(mail.FAILURE, mail.closeNetwork(mail.EXTRANET));
		assertEquals(pki.SUCCESS, pki.closeNetwork(pki.EXTRANET));
		assertEquals(pki.INTRANET, pki.getCurrentNetwork());
		// A network number outside the known ones answers ERR_INVALIDPARM, not FAILURE.
		assertEquals(pki.ERR_INVALIDPARM, pki.openNetwork(7));
	}

	@Test
	public void socketControllerSwitchesTheNetwork() {
		SocketASRController c = new SocketASRController();
		c.setServer("127.0.0.1");
		c.setPort(agent.getPort());
		c.setApplicationId("PKI");
		assertEquals(ASRController.STATUS_INTRANET, c.getStatus());
		assertEquals(ASRController.STATUS_EXTRANET, c.open(ASRController.STATUS_EXTRANET));
		assertEquals(ASRController.STATUS_EXTRANET, c.getStatus());
		// Closing a network that is not open fails and leaves the status unchanged.
		assertEquals(ASRController.STATUS_FAILED, c.close(ASRController.STATUS_INTRANET));
		assertEquals(ASRController.STATUS_EXTRANET, c.close(ASRController.STATUS_EXTRANET));
	}

	@Test
	public void noAgentMeansNotConnected() throws Exception {
		// Binding and closing a socket yields a port with no listener, so every call finds no
		// agent.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		assertEquals(-3, new AsrApi("127.0.0.1", port, "PKI").openNetwork(0));
		SocketASRController c = new SocketASRController();
		c.setServer("127.0.0.1");
		c.setPort(port);
		assertEquals(ASRController.STATUS_NOREPLY, c.getStatus());
	}

	@Test
	public void asrClientTalksToTheAgentOnItsDefaultPort() throws Exception {
		AsrAgent onDefault = null;
		try {
			// AsrClient.main always uses DEFAULT_PORT; if that port is taken, the test is skipped
			// instead of failed.
			onDefault = new AsrAgent(ASRController.DEFAULT_PORT, "127.0.0.1");
		} catch (BindException e) {
			Assume.assumeNoException(e);
		}
		onDefault.start();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// main prints its progress, so System.out is captured and restored in the finally block
		// even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			AsrClient.main(new String[0]);
		} finally {
			System.setOut(stdout);
			onDefault.close();
		}
		String s = out.toString();
		assertTrue(s, s.contains("Connected to intra-network!"));
		assertTrue(s, s.contains("Now, it's intra-network!"));
		assertTrue(s, s.contains("Now, it's extra-network!"));
	}
}
