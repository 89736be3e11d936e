package com.hs.frmwk.transform.transformer;

import com.hs.frmwk.transform.Result;
import com.hs.frmwk.transform.Transformer;
import com.hs.frmwk.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses the stylesheet once into a DOM and reuses it, unless useStylesheetPI makes it look one up
 * per source.
 */
public class XSLTransformer implements Transformer
{
	static Logger logger = Logger.getLogger(XSLTransformer.class);

	/**
	 * Shared by all instances and created on first use.
	 */
	private static DocumentBuilderFactory dFactory = null;

	private static javax.xml.transform.TransformerFactory tFactory = null;

	private String xslSystemId = null;

	private boolean useStylesheetPI = false;

	/**
	 * Cached parsed stylesheet; cleared by setXslSystemId so the next transform reads the new one.
	 */
	private Source xslSource = null;

	/*
	 * Transforms the source file into the target file with the configured
	 * stylesheet. If both share the same system id, the source is transformed
	 * in place.
	 */

	public void transform(com.hs.frmwk.transform.Source source, Result target, Map params) throws Exception
	{
		long t1 = 0, t2 = 0;

		if(logger.isDebugEnabled())
		{
			t1 = System.currentTimeMillis();
		}

		
		// Only identical strings count as the same file, so two spellings of one path are written
		// as separate source and target.
		if(source.getSystemId().equals(target.getSystemId()))
		{
			this.transform(source, params);
			return;
		}

		javax.xml.transform.Source xmlSource = new StreamSource(source.getSystemId());
		javax.xml.transform.Result xmlResult = new StreamResult(target.getSystemId());

		//Create a transformer
		if(null == tFactory)
		{
			tFactory = TransformerFactory.newInstance();
		}

		// With useStylesheetPI each source document may name a different stylesheet, so it is
		// looked up again every time.
		if(null == xslSource || this.useStylesheetPI)
		{
			initXslSource(source);
		}

		// Configure the transformer
		javax.xml.transform.Transformer xslTransformer = tFactory.newTransformer(xslSource);

		// Set parameters
		if(null != params)
		{
			Iterator it = params.keySet().iterator();
			while(it.hasNext())
			{
				String name = (String)it.next();
				Object value = params.get(name);
				xslTransformer.setParameter(name, value);
			}
		}

		// Apply the stylesheet to transform the source
		xslTransformer.transform(xmlSource, xmlResult);

		if(logger.isDebugEnabled())
		{
			t2 = System.currentTimeMillis();
			logger.debug("XSL Transformation laps: " + (t2 - t1) + " ms.");
		}

	}

	/* 
	 * @see com.hs.frmwk.transform.Transformer#transform
	 */
	
	public void transform(com.hs.frmwk.transform.Source source, Map params) throws Exception
	{
		File sourceFile = new File(source.getSystemId());
		// The result goes to a temporary file that later replaces the source, since one file
		// cannot be read and written in the same pass.
		File targetFile = IOUtils.createTempFile(source.getSystemId(), ".tmp");
		String targetFilePath = targetFile.getCanonicalPath();

		javax.xml.transform.Source xmlSource = new StreamSource(source.getSystemId());
		javax.xml.transform.Result xmlResult = new StreamResult(targetFilePath);

		//Create a transformer
		if(null == tFactory)
		{
			tFactory = TransformerFactory.newInstance();
		}

		if(null == xslSource || this.useStylesheetPI)
		{
			initXslSource(source);
		}

		javax.xml.transform.Transformer xslTransformer = tFactory.newTransformer(xslSource);

		// Set parameters
		if(null != params)
		{
			Iterator it = params.keySet().iterator();
			while(it.hasNext())
			{
				String name = (String)it.next();
				Object value = params.get(name);
				xslTransformer.setParameter(name, value);
			}
		}

		synchronized(sourceFile)
		{
			xslTransformer.transform(xmlSource, xmlResult);
			// If the source cannot be deleted, only an error is logged and the result stays in the
			// temporary file; if the rename then fails, the source is already gone.
			if(sourceFile.delete())
			{
				File targetToBeRemoved = new File(targetFilePath);
				if(!targetFile.renameTo(sourceFile))
				{
					throw new IOException("Cannot rename " + targetFile + " to " + sourceFile);
				}
				targetToBeRemoved.delete();
			}
			else
			{
				logger.error("Cannot delete source file: " + sourceFile);
			}
		}
	}
	
	/* 
	 * Transforms with an explicitly given stylesheet.
	 */

	public void transform(javax.xml.transform.Source xslSource, javax.xml.transform.Source xmlSource, javax.xml.transform.Result result, Map params)
		throws Exception
	{
		//Create a transformer
		if(null == tFactory)
		{
			tFactory = TransformerFactory.newInstance();
		}

		// Neither reads nor updates xslSystemId or the cached stylesheet.
		javax.xml.transform.Transformer xslTransformer = tFactory.newTransformer(xslSource);

		// Set parameters
		if(null != params)
		{
			Iterator it = params.keySet().iterator();
			while(it.hasNext())
			{
				String name = (String)it.next();
				Object value = params.get(name);
				xslTransformer.setParameter(name, value);
			}
		}

		//Transform
		xslTransformer.transform(xmlSource, result);
	}

	/**
	 * Returns the xslSystemId.
	 * @return String
	 */
	public String getXslSystemId()
	{
		return xslSystemId;
	}

	/**
	 * Sets the XSLT stylesheet system ID.
	 */
	public void setXslSystemId(String systemId)
	{
		// Dropping the cached stylesheet forces a re-read under the new id.
		this.xslSource = null;
		this.xslSystemId = systemId;
	}

	/**
	 * @param b true to use the stylesheet referenced by the source document
	 */
	public void setUseStylesheetPI(boolean b)
	{
		this.useStylesheetPI = b;
	}

	/**
	 * @return true if the stylesheet referenced by the source document is used
	 */
	public boolean getUseStylesheetPI()
	{
		return this.useStylesheetPI;
	}

	/**
	 * Initializes the stylesheet source.
	 * @param source
	 * @throws Exception
	 */
	private void initXslSource(com.hs.frmwk.transform.Source source) throws Exception
	{
		File file = (null != this.xslSystemId) ? new File(this.xslSystemId) : null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		// Without useStylesheetPI, xslSystemId must be set; a null file makes FileInputStream
		// throw, and the exception reaches the caller.
		if(!(this.useStylesheetPI))
		{
			try
			{

				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
				InputSource in = new InputSource(bis);
	
				if(null == dFactory)
				{
					dFactory = DocumentBuilderFactory.newInstance();
					// Namespace awareness is needed so the XSLT elements are recognized in the DOM
					// passed to the factory.
					dFactory.setNamespaceAware(true);
				}
	
				//Build a document builder to parse the stylesheet
				javax.xml.parsers.DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
	
				//Build a document from the stylesheet, which consists of Element, Attribute, ... nodes
				Document doc = docBuilder.parse(in);
	
				xslSource = new javax.xml.transform.dom.DOMSource(doc);
			}
			catch(Exception e)
			{
				// A stylesheet that cannot be read is told to the caller
				throw e;
			}
			finally
			{
				try
				{
					bis.close();
					fis.close();
				}
				catch(Exception ee)
				{
				}
			}
		}
		else
		{
			String media = null;
			String title = null;
			String charset = null;
			// Relies on the caller having created tFactory first; null media, title and charset
			// accept any stylesheet processing instruction.
			xslSource = tFactory.getAssociatedStylesheet(new StreamSource(source.getSystemId()), media, title, charset);
		}
	}
}
