package com.hs.frmwk.xml.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * {@link Parser} built on the JDK's SAX parser (not namespace-aware, not validating).
 */
public class ParserImpl implements Parser
{
    private Element documentElement = null;

    /**
     * Creates a parser.
     */
    public ParserImpl()
    {
    }

    public void parse(InputStream in) throws IOException, SAXException
    {
        parse(new InputSource(in));
    }

    public void parse(Reader in) throws IOException, SAXException
    {
        parse(new InputSource(in));
    }

    public Element getDocumentElement()
    {
        return documentElement;
    }

    private void parse(InputSource source) throws IOException, SAXException
    {
        final ArrayList stack = new ArrayList();
        final Element[] root = new Element[1];

        DefaultHandler handler = new DefaultHandler()
        {
            public void startElement(String uri, String localName, String qName, Attributes attrs)
            {
                Element e = new Element(qName);
                for (int i = 0; i < attrs.getLength(); i++)
                {
                    e.setAttribute(attrs.getQName(i), attrs.getValue(i));
                }
                if (stack.isEmpty())
                {
                    root[0] = e;
                }
                else
                {
                    ((Element) stack.get(stack.size() - 1)).addChild(e);
                }
                stack.add(e);
            }

            public void endElement(String uri, String localName, String qName)
            {
                stack.remove(stack.size() - 1);
            }

            public void characters(char[] ch, int start, int length)
            {
                if (!stack.isEmpty())
                {
                    ((Element) stack.get(stack.size() - 1)).addText(new String(ch, start, length));
                }
            }
        };

        try
        {
            SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
        documentElement = root[0];
    }
}
