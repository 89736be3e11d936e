package com.hs.frmwk.server;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.services.stub.SystemServiceStub;

import org.junit.Test;

/**
 * Starts the server through Main and the shipped config, and calls it over TCP.
 */
public class ServerTest extends ShippedServer {

	static SystemServiceStub stub() {
		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		return stub;
	}

	@Test
	public void pingAnswersSuccess() {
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
			cs.close();
		}
	}
}
