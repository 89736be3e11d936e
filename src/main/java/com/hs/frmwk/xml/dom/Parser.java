package com.hs.frmwk.xml.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.SAXException;

/**
 * Parses an XML document into a tree of {@link Element}s.
 * Names are kept as written (prefixes included): the parser is not namespace-aware.
 */
public interface Parser
{
    /**
     * Parses a document from a byte stream; the encoding comes from the XML declaration.
     */
    void parse(InputStream in) throws IOException, SAXException;

    /**
     * Parses a document from a character stream.
     */
    void parse(Reader in) throws IOException, SAXException;

    /**
     * Returns the root element of the last parsed document, or null before any parse.
     */
    Element getDocumentElement();
}
