package com.hs.frmwk.server.commands.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generates the code of a portType as Wsdl2JavaGui does (generatePortType into the base directory)
 * and compiles the interface, the stub and the skeleton.
 */
public class WsdlToJavaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the first portType is used. A WSDL without one throws an
	 * ArrayIndexOutOfBoundsException.
	 */
	static Element firstPortType(String wsdlPath) throws Exception {
		Parser parser = new ParserImpl();
		parser.parse(new FileInputStream(wsdlPath));
		return XPathUtil.selectElements(parser.getDocumentElement(), "portType")[0];
	}

	@Test
	public void generatedInterfaceStubAndSkeletonCompile() throws Exception {
		Element portType = firstPortType("src/test/resources/EchoService.wsdl");
		File genDir = tmp.newFolder("gen");

		// generatePortType records the paths of the files it writes as attributes of the portType
		// element: interface-file, stub-file, proxy-file and jws-file.
		new WsdlToJava(null, null, false, true, true, true, true, genDir.getPath(), false).generatePortType(portType);

		String[] files = {portType.getAttribute("interface-file"), portType.getAttribute("stub-file"),
			portType.getAttribute("proxy-file")};
		// The recorded paths are canonical, so the expected path is made canonical as well.
		assertEquals(new File(genDir, "EchoService.java").getCanonicalPath(), files[0]);
		assertTrue(new File(portType.getAttribute("jws-file")).getParentFile().equals(genDir.getCanonicalFile()));
		int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", tmp.newFolder("classes").getPath(),
			"-cp", System.getProperty("java.class.path"), files[0], files[1], files[2]);
		assertEquals(0, result);
	}

	@Test
	public void jwsIsNamedAfterItsClassAndDeclaresPrefixedInputTypes() throws Exception {
		Element portType = firstPortType("conf/SystemService.wsdl");
		File genDir = tmp.newFolder("jws");

		new WsdlToJava(null, null, false, false, false, false, true, genDir.getPath(), false).generatePortType(portType);

		File jws = new File(genDir, "SystemService.jws");
		assertEquals(jws.getCanonicalPath(), portType.getAttribute("jws-file"));
		String source = new String(Files.readAllBytes(jws.toPath()), "UTF-8");
		assertTrue(source.contains("public class SystemService {"));
		// The generated code uses ObjectHolder with its package prefix.
		assertTrue(source.contains("com.hs.frmwk.hnet.ObjectHolder params = new com.hs.frmwk.hnet.ObjectHolder();"));
	}
}
