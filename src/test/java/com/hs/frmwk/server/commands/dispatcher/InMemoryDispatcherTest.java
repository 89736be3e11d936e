package com.hs.frmwk.server.commands.dispatcher;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.mem.InMemoryConnection;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.server.InMemoryProcessor;
import com.hs.frmwk.server.commands.wsdl.WSDLCommandServiceSelector;

import java.io.File;
import java.io.FileWriter;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.Test;

/**
 * An in-memory call of a command whose out-parameter is a fixed-length string (a StringBuffer on the server),
 * and of a command of a selector whose WSDL cannot be read.
 */
public class InMemoryDispatcherTest {

	/**
	 * Server class of the test command.
	 */
	public static class UpperImpl extends ProxyBase {
		/**
		 * On the server the out-parameter is a StringBuffer. What is appended here comes back in
		 * the caller's StringHolder.
		 */
		public void upper(String s, ReturnCode rc, StringBuffer out) {
			out.append(s.toUpperCase());
			rc.setValue(ReturnCode.SUCCESS_SUCCESS);
		}
	}

	static InMemoryProcessor processor(String wsdlPath) throws Exception {
		// Equivalent to a selector element with one wsdl child holding the path.
		DefaultConfiguration conf = new DefaultConfiguration("selector", "test");
		DefaultConfiguration path = new DefaultConfiguration("wsdl", "test");
		path.setValue(wsdlPath);
		conf.addChild(path);
		WSDLCommandServiceSelector selector = new WSDLCommandServiceSelector();
		selector.configure(conf);
		InMemoryProcessor processor = new InMemoryProcessor();
		processor.setCommandServiceSelector(selector);
		return processor;
	}

	@Test
	public void stringBufferOutParameterComesBackInTheHolder() throws Exception {
		File wsdl = File.createTempFile("upper", ".wsdl");
		wsdl.deleteOnExit();
		FileWriter w = new FileWriter(wsdl);
		// hrmi:server names UpperImpl by its binary name. The out part is a string of fixed length
		// 20 (hrmi:length).
		w.write("<definitions xmlns:hrmi=\"http://www.hs.com/frmwk/hrmi\">"
			+ "<portType name=\"Upper\" hrmi:server=\"" + UpperImpl.class.getName() + "\">"
			+ "<operation name=\"upper\" hrmi:command=\"1\">"
			+ "<input><part name=\"s\" type=\"hrmi:string\"/></input>"
			+ "<output><part name=\"rc\" type=\"hrmi:com.hs.frmwk.hnet.ReturnCode\"/>"
			+ "<part name=\"out\" type=\"hrmi:string\" hrmi:length=\"20\"/></output>"
			+ "</operation></portType></definitions>");
		w.close();
		InMemoryProcessor processor = processor(wsdl.getPath());

		InMemoryConnection trans = new InMemoryConnection();
		ReturnCode rc = new ReturnCode(-1);
		StringHolder out = new StringHolder();
		trans.setCommandId(1);
		// The parts are added in the WSDL order: s, then rc, then out.
		trans.add(new StringHolder("abc"));
		trans.add(rc);
		trans.add(out);
		// process answers in the same call, so the holders are filled when it returns.
		processor.process(trans);
		assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		assertEquals("ABC", out.getValue());
	}

	@Test
	public void aSelectorWhoseWsdlCannotBeReadAnswers3001() throws Exception {
		// The WSDL file does not exist. Configuring still succeeds, and the command is answered
		// with UNKNOWN_FUNCTION_CODE instead of an exception.
		InMemoryProcessor processor = processor("no-such.wsdl");
		InMemoryConnection trans = new InMemoryConnection();
		ReturnCode rc = new ReturnCode(-1);
		trans.setCommandId(2);
		trans.add(rc);
		processor.process(trans);
		assertEquals(ReturnCode.UNKNOWN_FUNCTION_CODE, rc.getValue());
	}
}
