/*
 * Runs a BeanShell script as a JMeter Java sampler and reports whether it ran without error.
 * setupTest must run before runTest, since it creates the interpreter and copies the sampler
 * parameters into a map. It also fixes the label and tag and loads the script. The script comes
 * either from the file named by "source" or from the text in "expr". Script files are cached in a
 * static table shared by every instance, keyed by path. runTest exposes the map to the script as
 * "arguments" while it runs, and teardownTest drops the interpreter.
 */
package com.hs.frmwk.test;

import bsh.Interpreter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;

public class BeanShellSamplerClient implements JavaSamplerClient
{
	private Interpreter interpreter = null;
	private String expr = "";
	private String label = "BeanShellSampler";
	private String tag = null;
	
	private HashMap arguments = null;

	/**
	 * Hashtable is synchronized, so sampler threads can share it, and each file is read at most
	 * once per path after a successful load.
	 */
	private static Hashtable sourceExprMap = new Hashtable(); 
	

	public void setupTest(JavaSamplerContext context)
	{
		// Filled locally and published to the field only after the loop.
		HashMap arguments = new HashMap();
		for(Iterator it = context.getParameterNamesIterator(); it.hasNext();)
		{
			String name = (String)it.next();
			arguments.put(name, context.getParameter(name));
		}
		interpreter = new Interpreter();
		try
		{
			// The context class loader lets scripts resolve classes visible to the test thread; if
			// it can't be set, only a warning is printed and the default loader stays.
			interpreter.setClassLoader(Thread.currentThread().getContextClassLoader());
		}
		catch (Exception ce)
		{
			System.err.println("[WARNING] Exception occurred during interpreter.setClassLoader(): " + ce.getMessage());
		}
		
		this.arguments = arguments;
		
		if(this.arguments.containsKey("label"))
		{
			this.label = (String)arguments.get("label");
		}
		
		if(this.arguments.containsKey("tag"))
		{
			this.tag = (String)arguments.get("tag");
		}
		
		
		// "source" takes precedence: when it is present, "expr" is ignored; with neither, the
		// script stays the empty string.
		if(this.arguments.containsKey("source"))
		{
			String sourcePath = (String)arguments.get("source");
			expr = (String)sourceExprMap.get(sourcePath);
			
			if(null == expr)
			{
				StringWriter sw = new StringWriter(1024);
				FileReader fr = null;
				BufferedReader br = null;
				PrintWriter pw = null;
				
				try
				{
					pw = new PrintWriter(sw);
					fr = new FileReader(sourcePath);
					br = new BufferedReader(fr);
					String line = br.readLine();
					while(null != line)
					{
						// println appends a line separator after each line, so the cached text
						// keeps its line breaks.
						pw.println(line);	
						line = br.readLine();	
					}
					pw.flush();
					this.expr = sw.toString();
					sourceExprMap.put(sourcePath, this.expr);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(null != pw)
					{
						try{pw.close();}catch(Exception pe){}
					}
					
					if(null != sw)
					{
						try{sw.close();}catch(Exception swe){}
					}
					
					if(null != br)
					{
						try{br.close();}catch(Exception bre){}
					}
					if(null != fr)
					{
						try{fr.close();}catch(Exception fre){}
					}
				}
			}
		}
		else if(this.arguments.containsKey("expr"))
		{
			this.expr = (String)arguments.get("expr");
		}
	}
	
	

	public SampleResult runTest(JavaSamplerContext context)
	{
		SampleResult res = new SampleResult();
		
		
		// The timed span includes binding the map as well as evaluating the script.
		long start = System.currentTimeMillis();
		try
		{
			interpreter.set("arguments", this.arguments);
			interpreter.eval(this.expr);
			res.setSuccessful(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			res.setSuccessful(false);
		}
		finally
		{
			// Removing the variable in finally keeps "arguments" from staying bound after each
			// run, whether or not evaluation failed.
			try{interpreter.unset("arguments");}catch(Exception ee){}
		}
		
		long end = System.currentTimeMillis();
		
		res.setStampAndTime(start, end - start);
		
		String sampleLabel = null;
		if(null == this.tag)
		{
			sampleLabel = label;
		}
		else
		{
			// With label "Login" and tag "step1", the sample label becomes "Login step1".
			sampleLabel = new StringBuffer(this.label)
			.append(' ')
			.append(this.tag)
			.toString();
		}
		
		res.setSampleLabel(sampleLabel);
		return res;
	}

	public Arguments getDefaultParameters()
	{
		return new Arguments();
	}

	public void teardownTest(JavaSamplerContext context)
	{
		this.interpreter = null;
	}
}
