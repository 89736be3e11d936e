package com.hs.frmwk.xml.dom;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * {@link Serializer} writing one element per line. Whitespace-only text between
 * child elements is replaced by the indentation; other text is escaped.
 */
public class SerializerImpl implements Serializer
{
    private String indent = "";

    private boolean xmlDirectiveIncluded = true;

    /**
     * Creates a serializer with no indent that writes the XML declaration.
     */
    public SerializerImpl()
    {
    }

    public void setIndent(String indent)
    {
        this.indent = null == indent ? "" : indent;
    }

    public void setXMLDirectiveIncluded(boolean included)
    {
        this.xmlDirectiveIncluded = included;
    }

    public void serialize(Writer out, Element element) throws IOException
    {
        if (xmlDirectiveIncluded)
        {
            out.write("<?xml version=\"1.0\"?>\n");
        }
        write(out, element, 0);
        out.flush();
    }

    private void write(Writer out, Element e, int depth) throws IOException
    {
        writeIndent(out, depth);
        out.write('<');
        out.write(e.getName());
        String[] names = e.getAttributeNames();
        for (int i = 0; i < names.length; i++)
        {
            out.write(' ');
            out.write(names[i]);
            out.write("=\"");
            out.write(escape(e.getAttribute(names[i])));
            out.write('"');
        }

        List content = e.getContent();
        if (content.isEmpty())
        {
            out.write("/>");
            return;
        }
        out.write('>');
        if (0 == e.getChildCount())
        {
            out.write(escape(e.getText()));
        }
        else
        {
            for (int i = 0; i < content.size(); i++)
            {
                Object node = content.get(i);
                if (node instanceof Element)
                {
                    out.write('\n');
                    write(out, (Element) node, depth + 1);
                }
                else if (node.toString().trim().length() > 0)
                {
                    out.write('\n');
                    writeIndent(out, depth + 1);
                    out.write(escape(node.toString().trim()));
                }
            }
            out.write('\n');
            writeIndent(out, depth);
        }
        out.write("</");
        out.write(e.getName());
        out.write('>');
    }

    private void writeIndent(Writer out, int depth) throws IOException
    {
        for (int i = 0; i < depth; i++)
        {
            out.write(indent);
        }
    }

    private static String escape(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
