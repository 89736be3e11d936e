package com.hs.frmwk.adapters.appinteg.consumers;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The status each consumer returns: the script's returnCode, or its error status.
 */
public class ScriptConsumersTest {

	static String script(String name, String text) throws Exception {
		// Each script gets its own temporary directory, so fixed names like "s.py" never clash.
		File file = new File(Files.createTempDirectory("consumers").toFile(), name);
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file.getPath();
	}

	@Test
	public void jythonScriptSeesItsVariablesAndSetsTheStatus() throws Exception {
		JythonConsumer consumer = new JythonConsumer();
		// The script sees stuffs, consumeContext and returnCode. Setting returnCode to 2 gives
		// CONSUME_MARK_FAIL; leaving it unset gives CONSUME_SUCCEEDED.
		consumer.setSource(script("s.py", "if stuffs == consumeContext.get('key'):\n    returnCode.setValue(2)\n"));
		DefaultConsumeContext context = new DefaultConsumeContext();
		context.set("key", "x");
		assertEquals(Consumer.CONSUME_MARK_FAIL, consumer.consume(context, "x"));
		assertEquals(Consumer.CONSUME_SUCCEEDED, consumer.consume(context, "y"));
	}

	@Test
	public void brokenScriptsKeepTheirStuffs() throws Exception {
		JythonConsumer jython = new JythonConsumer();
		jython.setSource(script("broken.py", "raise Exception('broken')\n"));
		// An exception in the script gives CONSUME_ERROR_KEEP, for Jython and BeanShell alike.
		assertEquals(Consumer.CONSUME_ERROR_KEEP, jython.consume(new DefaultConsumeContext(), "x"));
		BshConsumer bsh = new BshConsumer();
		bsh.setSource(script("broken.bsh", "throw new Exception(\"broken\");"));
		assertEquals(Consumer.CONSUME_ERROR_KEEP, bsh.consume(new DefaultConsumeContext(), "x"));
	}

	@Test
	public void antRunsTheDefaultTargetWithStuffsAndFailsOnABuildError() throws Exception {
		File out = new File(Files.createTempDirectory("ant").toFile(), "out.txt");
		AntConsumer ant = new AntConsumer();
		// The fail task triggers only when the property "stop" is set.
		ant.setBuildFile(script("build.xml", "<project default=\"t\"><target name=\"t\">"
				+ "<fail if=\"stop\"/><echo file=\"" + out.getPath() + "\" message=\"${stuffs}\"/></target></project>"));
		ant.initialize();
		assertEquals(Consumer.CONSUME_SUCCEEDED, ant.consume(new DefaultConsumeContext(), "first"));
		assertEquals(Consumer.CONSUME_SUCCEEDED, ant.consume(new DefaultConsumeContext(), "second"));
		// The file holds "second", so each consume runs the default target again with its own
		// stuffs.
		assertEquals("second", new String(Files.readAllBytes(out.toPath())));
		// The stuffs now set the property "stop", so the fail task triggers and the result is
		// CONSUME_ERROR_FAIL.
		ant.setStuffsPropertyName("stop");
		assertEquals(Consumer.CONSUME_ERROR_FAIL, ant.consume(new DefaultConsumeContext(), "yes"));
	}
}
