package com.hs.frmwk.xml.dom;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an {@link Element} tree as indented XML.
 */
public interface Serializer
{
    /**
     * Sets the string written once per nesting level (default "").
     */
    void setIndent(String indent);

    /**
     * Sets whether the XML declaration is written first (default true).
     */
    void setXMLDirectiveIncluded(boolean included);

    /**
     * Writes the element and its content to the writer.
     */
    void serialize(Writer out, Element element) throws IOException;
}
