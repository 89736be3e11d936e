package com.hs.frmwk.client.commander;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.server.ShippedServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Sends the bytes CommanderGui builds (command, mark, length, in-parameters) through HNetCaller
 * to the started server and decodes the reply as the GUI does.
 */
public class HNetCallerTest extends ShippedServer {

	@Test
	public void evalAnswersTheScriptsOutput() throws Exception {
		ByteArrayOutputStream params = new ByteArrayOutputStream();
		new StringHolder("bsh").marshal(params);
		new StringHolder("print(6 * 7);").marshal(params);
		byte[] paramBytes = params.toByteArray();
		// The head is 9 bytes: a 4-byte command "0001", byte 4 as the mark (left 0), then the
		// parameter length in 4 base-256 bytes.
		byte[] inBytes = new byte[9 + paramBytes.length];
		System.arraycopy("0001".getBytes(), 0, inBytes, 0, 4);
		System.arraycopy(NumberUtils.toBase256Number(paramBytes.length, 4), 0, inBytes, 5, 4);
		System.arraycopy(paramBytes, 0, inBytes, 9, paramBytes.length);

		HNetCaller caller = new HNetCaller();
		caller.setPort(port);
		// The buffer only has to be large enough for the reply; only getReceiveSize bytes of it
		// are valid.
		byte[] outBytes = new byte[4096];
		caller.invoke(inBytes, outBytes);

		ByteArrayInputStream in = new ByteArrayInputStream(outBytes, 0, caller.getReceiveSize());
		ReturnCode rc = new ReturnCode(-1);
		StringHolder out = new StringHolder();
		rc.unmarshal(in);
		out.unmarshal(in);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		// print ends its output with a newline.
		assertEquals("42\n", out.getValue());
	}
}
