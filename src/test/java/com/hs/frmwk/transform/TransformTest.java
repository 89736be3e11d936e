package com.hs.frmwk.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.transform.result.StreamResult;
import com.hs.frmwk.transform.source.StreamSource;
import com.hs.frmwk.transform.transformer.XSLTransformer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.junit.Test;

/**
 * A provider configured with a stylesheet file, and the transformer it builds, with parameters; one configured
 * without resources, whose stylesheet file is missing.
 */
public class TransformTest {

	/**
	 * Overwrites any file of that name. The writer is closed before returning, so the text is on
	 * disk when the test reads it.
	 */
	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void providerBuildsATransformerWithItsStylesheetFile() throws Exception {
		File dir = Files.createTempDirectory("xsl").toFile();
		File xsl = write(dir, "greet.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output omit-xml-declaration=\"yes\"/><xsl:param name=\"who\" select=\"'nobody'\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"a\"/>, <xsl:value-of select=\"$who\"/></xsl:template></xsl:stylesheet>");
		File doc = write(dir, "doc.xml", "<a>hello</a>");
		DefaultTransformerProvider provider = new DefaultTransformerProvider();
		// Both elements carry an empty resource attribute. The test below leaves both out and
		// expects the stylesheet file to be reported missing.
		provider.configure(new DefaultConfigurationBuilder().build(new ByteArrayInputStream((
				"<transformers default=\"greet\" resource=\"\"><transformer name=\"greet\" resource=\"\" class=\"" + XSLTransformer.class.getName()
				+ "\"><xslSystemId>" + xsl.getPath() + "</xslSystemId></transformer></transformers>").getBytes())));
		Transformer t = provider.getDefaultTransformer();
		// The provider hands out the same instance for the default and for its name.
		assertSame(t, provider.getTransformer("greet"));
		assertEquals(xsl.getPath(), t.getXslSystemId());

		HashMap params = new HashMap();
		params.put("who", "world");
		// The "who" parameter overrides the stylesheet's default of 'nobody'.
		t.transform(new StreamSource(doc.getPath()), new StreamResult(new File(dir, "out.txt").getPath()), params);
		assertEquals("hello, world", new String(Files.readAllBytes(new File(dir, "out.txt").toPath())));
		// With a null result, the output overwrites the source document itself. With no
		// parameters, the default 'nobody' applies.
		t.transform(new StreamSource(doc.getPath()), null);
		assertEquals("hello, nobody", new String(Files.readAllBytes(doc.toPath())));
		// Three files: the stylesheet, the document and out.txt. Transforming onto the source adds
		// no file.
		assertEquals(3, dir.list().length);
	}

	@Test
	public void providerWithoutResourcesBuildsATransformerThatTellsAMissingStylesheet() throws Exception {
		File dir = Files.createTempDirectory("xsl").toFile();
		File doc = write(dir, "doc.xml", "<a>hello</a>");
		DefaultTransformerProvider provider = new DefaultTransformerProvider();
		provider.configure(new DefaultConfigurationBuilder().build(new ByteArrayInputStream((
				"<transformers default=\"greet\"><transformer name=\"greet\" class=\"" + XSLTransformer.class.getName()
				+ "\"><xslSystemId>" + new File(dir, "missing.xsl").getPath() + "</xslSystemId></transformer></transformers>").getBytes())));
		try {
			provider.getDefaultTransformer().transform(new StreamSource(doc.getPath()), new StreamResult(new File(dir, "out.txt").getPath()), null);
			fail("transformed without its stylesheet");
		} catch (FileNotFoundException e) {
			// The exception message must name the missing stylesheet.
			assertTrue(e.getMessage(), e.getMessage().indexOf("missing.xsl") >= 0);
		}
	}
}
