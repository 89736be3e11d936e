package com.hs.frmwk.server.commands.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.File;
import java.io.FileInputStream;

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

	@Test
	public void generatedInterfaceStubAndSkeletonCompile() throws Exception {
		Parser parser = new ParserImpl();
		parser.parse(new FileInputStream("src/test/resources/EchoService.wsdl"));
		Element portType = XPathUtil.selectElements(parser.getDocumentElement(), "portType")[0];
		File genDir = tmp.newFolder("gen");

		new WsdlToJava(null, null, false, true, true, true, true, genDir.getPath(), false).generatePortType(portType);

		String[] files = {portType.getAttribute("interface-file"), portType.getAttribute("stub-file"),
			portType.getAttribute("proxy-file")};
		assertEquals(new File(genDir, "EchoService.java").getCanonicalPath(), files[0]);
		assertTrue(new File(portType.getAttribute("jws-file")).getParentFile().equals(genDir.getCanonicalFile()));
		int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", tmp.newFolder("classes").getPath(),
			"-cp", System.getProperty("java.class.path"), files[0], files[1], files[2]);
		assertEquals(0, result);
	}
}
