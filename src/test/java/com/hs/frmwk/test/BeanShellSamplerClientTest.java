package com.hs.frmwk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSampler;
import org.apache.jmeter.samplers.SampleResult;
import org.junit.Test;

/**
 * Runs the sampler as JMeter does, through JMeter's JavaSampler.
 */
public class BeanShellSamplerClientTest {

	/** A sampler as a test plan sets it up: class, arguments, test started. */
	static JavaSampler sampler(Arguments args) {
		JavaSampler sampler = new JavaSampler();
		sampler.setClassname(BeanShellSamplerClient.class.getName());
		sampler.setArguments(args);
		// testStarted is called before the first sample, in the order a running test plan uses.
		sampler.testStarted();
		return sampler;
	}

	@Test
	public void runsTheScriptWithItsArguments() {
		Arguments args = new Arguments();
		args.addArgument("label", "sum");
		args.addArgument("tag", "t1");
		args.addArgument("n", "41");
		// The script reads its arguments through the arguments map and reports back through a
		// system property, which the test reads after the sample: "41" + 1 gives "42".
		args.addArgument("expr", "System.setProperty(\"sampled\", \"\" + (Integer.parseInt(arguments.get(\"n\")) + 1));");
		JavaSampler sampler = sampler(args);
		SampleResult res = sampler.sample(null);
		sampler.testEnded();
		assertTrue(res.isSuccessful());
		// The label and the tag are joined by one space, so "sum" and "t1" give "sum t1".
		assertEquals("sum t1", res.getSampleLabel());
		assertEquals("42", System.getProperty("sampled"));
		assertTrue(res.getTimeStamp() > 0);
	}

	@Test
	public void readsTheScriptFromTheSourceFile() throws Exception {
		File source = File.createTempFile("sampler", ".bsh");
		source.deleteOnExit();
		FileWriter w = new FileWriter(source);
		w.write("System.setProperty(\"fromSource\", \"yes\");\n");
		w.close();
		Arguments args = new Arguments();
		args.addArgument("source", source.getPath());
		SampleResult res = sampler(args).sample(null);
		assertTrue(res.isSuccessful());
		// With no label argument, the sample label is "BeanShellSampler".
		assertEquals("BeanShellSampler", res.getSampleLabel());
		assertEquals("yes", System.getProperty("fromSource"));
	}

	@Test
	public void aFailingScriptMakesAFailedSample() {
		Arguments args = new Arguments();
		args.addArgument("expr", "throw new Exception(\"broken\");");
		// An exception thrown by the script gives an unsuccessful sample, not an exception from
		// sample().
		assertFalse(sampler(args).sample(null).isSuccessful());
	}
}
