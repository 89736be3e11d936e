package com.hs.frmwk.server.commands.dispatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import bsh.Interpreter;

import com.hs.frmwk.client.commander.HNetCaller;
import com.hs.frmwk.server.Main;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.wsdl.WsdlToJava;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;

import javax.naming.InitialContext;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A WSDL of the tests goes through WsdlToJava and DirectDispatcherGenerator; the skeleton is filled in,
 * everything is compiled, and two servers of the test's config (echo-server.xml: one with ReflectDispatcher,
 * one with the direct dispatchers) answer the generated stub over TCP.
 */
public class GeneratedServiceTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each body replaces the next "// Add codes here!!" in the skeleton, in order: echo,
	 * reverseBytes, fileSize, fetchFile. The order must match the order of the methods in the
	 * generated skeleton.
	 */
	static final String[] BODIES = {
		"result.setValue(text + \"/\" + text); doubled.setValue(count * 2);",
		"for (int i = 0; i != data.length; ++i) reversed[i] = data[data.length - 1 - i];",
		"com.hs.frmwk.hnet.store.InMemoryFile mem = new com.hs.frmwk.hnet.store.InMemoryFile();"
			+ " doc.setFileStore(new com.hs.frmwk.hnet.store.HNetFileStoreToInMemoryFile(mem));"
			+ " doc.receive(); size.setValue(name.length() + mem.length());",
		"doc.setFileStore(new com.hs.frmwk.hnet.store.HNetFileStoreToInMemoryFile("
			+ "new com.hs.frmwk.hnet.store.InMemoryFile(text.getBytes())));"};

	static final String CALLS = "import com.hs.frmwk.hnet.*; import com.hs.frmwk.hnet.store.*;"
		+ "stub = new demo.EchoServiceStub(); stub.setConnectionSource(new com.hs.frmwk.hrmi.TcpConnectionSource(\"127.0.0.1\", port));"
		+ "rc = new ReturnCode(-1); r = new StringHolder(); d = new IntHolder(); stub.echo(\"abc\", 21, rc, r, d);"
		+ "s = rc.getValue() + \" \" + r.getValue() + \" \" + d.getValue();"
		+ "rc = new ReturnCode(-1); rev = new byte[8]; stub.reverseBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, rc, rev);"
		+ "s += \"|\" + rc.getValue() + \" \" + Arrays.toString(rev);"
		+ "rc = new ReturnCode(-1); size = new LongHolder();"
		+ "stub.fileSize(\"ab\", new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile(\"hello world\".getBytes()))), rc, size);"
		+ "s += \"|\" + rc.getValue() + \" \" + size.getValue();"
		+ "rc = new ReturnCode(-1); mem = new InMemoryFile(); stub.fetchFile(\"body\", rc, new HNetFile(new HNetFileStoreToInMemoryFile(mem)));"
		+ "s += \"|\" + rc.getValue() + \" \" + new String(mem.toByteArray());";

	/**
	 * echo("abc", 21) gives "abc/abc" and 42. The bytes come back reversed. fileSize gives 2 for
	 * "ab" plus 11 for "hello world", that is 13. fetchFile returns "body".
	 */
	static final String EXPECTED = "0 abc/abc 42|0 [8, 7, 6, 5, 4, 3, 2, 1]|0 13|0 body";

	static ClassLoader loader;
	static Main reflectServer, directServer;
	static int reflectPort, directPort;

	@BeforeClass
	public static void generateCompileAndStart() throws Exception {
		File gen = tmp.newFolder("gen");
		new WsdlToJava("src/test/resources/EchoService.wsdl", null, false, true, true, true, false, gen.getPath(), false).generate();
		DirectDispatcherGenerator generator = new DirectDispatcherGenerator();
		generator.setWsdlPath("src/test/resources/EchoService.wsdl");
		generator.setGenerationDirPath(gen.getPath());
		generator.setPackageName("demo.disp");
		generator.generateAll();

		File skeleton = new File(gen, "EchoServiceImpl.java");
		String source = read(skeleton);
		for (int i = 0; i < BODIES.length; i++) {
			// replaceFirst reads its first argument as a regex and the second as a replacement. A
			// body containing $ or a backslash would be altered.
			source = source.replaceFirst("// Add codes here!!", BODIES[i]);
		}
		write(skeleton, source);

		File classes = tmp.newFolder("classes");
		File[] sources = gen.listFiles();
		// Five fixed options, followed by one path per generated source file.
		String[] args = new String[5 + sources.length];
		args[0] = "-nowarn"; args[1] = "-d"; args[2] = classes.getPath(); args[3] = "-cp"; args[4] = System.getProperty("java.class.path");
		for (int i = 0; i < sources.length; i++) {
			args[5 + i] = sources[i].getPath();
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));

		// The parent is the test class loader, so the generated classes can see the framework. The
		// loader is installed before the servers start.
		loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, GeneratedServiceTest.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		String config = read(new File("src/test/resources/echo-server.xml"));
		reflectPort = freePort();
		reflectServer = start(config, reflectPort);
		directPort = freePort();
		// The second server differs only by the direct dispatcher options inserted after </wsdl>.
		// The MessageFormat pattern pads the command: 502 becomes DirectDispatcher0502.
		directServer = start(config.replaceFirst("</wsdl>", "</wsdl><useDirectDispatcher>true</useDirectDispatcher>"
			+ "<directDispatcherClass>demo.disp.DirectDispatcher{0,number,0000}</directDispatcherClass>"), directPort);
	}

	@AfterClass
	public static void stopServers() {
		// The servers are stopped in the reverse order of their start.
		directServer.stop();
		reflectServer.stop();
	}

	@Test
	public void generatedStubIsAnsweredThroughReflectDispatcher() throws Exception {
		assertEquals(EXPECTED, callAll(reflectPort));
	}

	@Test
	public void directDispatchersAnswerTheSameOnTheWire() throws Exception {
		// the last started server's selector is the one bound in JNDI
		CommandServiceSelector selector = (CommandServiceSelector) new InitialContext().lookup("COMMAND-SERVICE-SELECTOR");
		assertEquals("demo.disp.DirectDispatcher0502", selector.selectService(502).getDirectDispatcher().getClass().getName());
		assertEquals(EXPECTED, callAll(directPort));

		// echo("xy", 5): the same request bytes get the same reply bytes from both servers
		byte[] request = {'0', '5', '0', '1', 0, 0, 0, 0, 10, 0, 0, 0, 2, 'x', 'y', 0, 0, 0, 5};
		assertArrayEquals(reply(reflectPort, request), reply(directPort, request));
	}

	/**
	 * The interpreter uses the loader of the compiled classes so that CALLS can reach
	 * demo.EchoServiceStub. The result is left in the script variable s.
	 */
	static String callAll(int port) throws Exception {
		Interpreter bsh = new Interpreter();
		bsh.setClassLoader(loader);
		bsh.set("port", port);
		bsh.eval(CALLS);
		return (String) bsh.get("s");
	}

	/**
	 * The reply must fit in 64 bytes. Only the getReceiveSize() bytes actually received are
	 * compared.
	 */
	static byte[] reply(int port, byte[] request) throws Exception {
		HNetCaller caller = new HNetCaller();
		caller.setPort(port);
		byte[] out = new byte[64];
		caller.invoke(request, out);
		byte[] received = new byte[caller.getReceiveSize()];
		System.arraycopy(out, 0, received, 0, received.length);
		return received;
	}

	static Main start(String config, int port) throws Exception {
		File file = tmp.newFile("server-" + port + ".xml");
		write(file, config);
		// Set again before each start, so each server is given its own port.
		System.setProperty("hnet.port", String.valueOf(port));
		Main main = new Main();
		main.start(file.getPath());
		return main;
	}

	static int freePort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	static String read(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		byte[] bytes = new byte[(int) file.length()];
		in.read(bytes);
		in.close();
		return new String(bytes, "UTF-8");
	}

	static void write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}
