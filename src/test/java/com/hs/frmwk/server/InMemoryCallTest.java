package com.hs.frmwk.server;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.services.stub.SystemServiceStub;

import java.net.Socket;

import org.junit.Test;

/**
 * Starts the server through Main and the shipped config, and calls SystemService in-process
 * through a memory (type 5) connection source, as code inside the server does.
 */
public class InMemoryCallTest extends ShippedServer {

	/**
	 * The memory connection source a caller hands in: the answers come back in the call.
	 */
	static class MemorySource implements ConnectionSource {
		public int getId() { return 0; }
		public int getType() { return VIA_MEMORY; }
		public boolean isViaTcp() { return true; }
		public Socket getSocket() { return null; }
		public void close() { }
		public QueueSource getQueueSource() { return null; }
		public Object getSource() { return null; }
		public ConnectionSource getNext() { return null; }
		public void setNext(ConnectionSource csrc) { }
		public boolean hasNext() { return false; }
		/**
		 * The source holds no state, so the same instance serves as its own clone.
		 */
		public ConnectionSource cloneSource() { return this; }
	}

	static SystemServiceStub stub(ConnectionSource cs) {
		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(cs);
		return stub;
	}

	@Test
	public void pingAndEvalInMemoryAnswerAsOverTcp() {
		// Index 0 is the in-memory call and index 1 the TCP call, with the same commands on both.
		ConnectionSource[] sources = {new MemorySource(), new TcpConnectionSource("127.0.0.1", port)};
		String[] outs = new String[2];
		for (int i = 0; i < sources.length; i++) {
			// Starts at -1, so a reply that never sets the code fails the assertion.
			ReturnCode rc = new ReturnCode(-1);
			stub(sources[i]).ping(rc);
			assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());

			rc = new ReturnCode(-1);
			StringHolder out = new StringHolder();
			stub(sources[i]).eval("bsh", "print(\"sum=\" + (20 + 22));", rc, out, new StringHolder());
			assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
			outs[i] = out.getValue();
		}
		assertEquals("sum=42", outs[0].trim());
		// The in-memory output must equal the TCP output exactly, not only after trimming.
		assertEquals(outs[1], outs[0]);
	}

	@Test
	public void unknownCommandInMemoryAnswers3001() {
		HNetTransport trans = HNetTransportFactory.getFactory().getTransport(new MemorySource());
		ReturnCode rc = new ReturnCode();
		// 7777 is a command id that no service of the config defines. The code is only read after
		// close, so the call must have completed by then.
		trans.setCommandId(7777);
		trans.add(rc);
		trans.close();
		assertEquals(ReturnCode.UNKNOWN_FUNCTION_CODE, rc.getValue());
	}
}
