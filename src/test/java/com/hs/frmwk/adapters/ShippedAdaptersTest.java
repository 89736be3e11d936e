package com.hs.frmwk.adapters;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.Main;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.hip.rmengine.RMEngine;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server from the shipped config (its RM engine port moved to a free one) and uses
 * the transformer provider and the RM transport manager it starts, from a script run by the server.
 */
public class ShippedAdaptersTest {
	static Main main;
	static RMEngine engine;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is taken from the OS and released, so the server can bind it as its hnet port.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// Port 0 lets the engine pick its own port; engine.getPort() reads it back for the config
		// copy.
		engine = new RMEngine(0, "127.0.0.1");
		engine.start();
		String conf = new String(Files.readAllBytes(new File("conf/server.xml").toPath()), "UTF-8");
		File copy = File.createTempFile("server", ".xml");
		copy.deleteOnExit();
		// Only the literal port="7041" of the shipped config is replaced. Any other spelling
		// leaves the shipped port in place.
		Files.write(copy.toPath(), conf.replace("port=\"7041\"", "port=\"" + engine.getPort() + "\"").getBytes("UTF-8"));
		// The property is set before the server starts; eval connects to this same port.
		System.setProperty("hnet.port", String.valueOf(port));
		main = new Main();
		main.start(copy.getPath());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The server stops before the engine it talks to.
		main.stop();
		engine.close();
	}

	static String eval(String script) {
		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		ReturnCode rc = new ReturnCode(-1);
		StringHolder out = new StringHolder();
		StringHolder err = new StringHolder();
		stub.eval("bsh", script, rc, out, err);
		// The script's error output is the assertion message, so a failing script shows its error.
		assertEquals(err.getValue(), ReturnCode.SUCCESS_SUCCESS, rc.getValue());
		// trim drops the newline that print adds.
		return out.getValue().trim();
	}

	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void transformsWithTheDocumentsStylesheetToAFileAndInPlace() throws Exception {
		File dir = Files.createTempDirectory("xsl").toFile();
		write(dir, "a.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output omit-xml-declaration=\"yes\"/><xsl:template match=\"/\"><b><xsl:value-of select=\"a\"/></b></xsl:template></xsl:stylesheet>");
		write(dir, "c.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output omit-xml-declaration=\"yes\"/><xsl:template match=\"/\"><c><xsl:value-of select=\"a\"/></c></xsl:template></xsl:stylesheet>");
		File one = write(dir, "one.xml", "<?xml-stylesheet type=\"text/xsl\" href=\"a.xsl\"?><a>hello</a>");
		File two = write(dir, "two.xml", "<?xml-stylesheet type=\"text/xsl\" href=\"c.xsl\"?><a>again</a>");
		File out = new File(dir, "one.out");
		// A null stylesheet argument means the stylesheet is taken from each document's
		// xml-stylesheet instruction: a.xsl for one.xml, c.xsl for two.xml.
		eval("import com.hs.frmwk.transform.source.StreamSource; import com.hs.frmwk.transform.result.StreamResult;"
				+ "t = new javax.naming.InitialContext().lookup(\"transformer.xsl\");"
				+ "t.transform(new StreamSource(\"" + one.getPath() + "\"), new StreamResult(\"" + out.getPath() + "\"), null);"
				+ "t.transform(new StreamSource(\"" + two.getPath() + "\"), new StreamResult(\"" + two.getPath() + "\"), null);");
		assertEquals("<b>hello</b>", new String(Files.readAllBytes(out.toPath())));
		assertEquals("<c>again</c>", new String(Files.readAllBytes(two.toPath())));
		// The 5 files are a.xsl, c.xsl, one.xml, two.xml and one.out; the in-place transform of
		// two.xml leaves no extra file behind.
		assertEquals(5, dir.list().length);
	}

	@Test
	public void sendsAScriptToTheRMEngineAndGetsItsResult() {
		// The engine evaluates "a + 2" with a = 40, giving "42".
		assertEquals("42", eval("m = new com.hs.frmwk.adapters.rmengine.BeanShellServerMsg();"
				+ "params = new HashMap(); params.put(\"a\", 40); m.setParams(params); m.setScript(\"a + 2\");"
				+ "print(new javax.naming.InitialContext().lookup(\"rmtransport-manager\").getRMTransport().sendAndReceive(m));"));
	}
}
