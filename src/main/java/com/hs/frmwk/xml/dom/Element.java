package com.hs.frmwk.xml.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An XML element: name, attributes in document order, child elements and character data.
 * Names are kept as written (e.g. "hrmi:command").
 */
public class Element
{
    private String name;

    private ArrayList attributeNames = new ArrayList();

    private HashMap attributes = new HashMap();

    /** child elements only */
    private ArrayList children = new ArrayList();

    /** child elements and text (StringBuffer) in document order */
    private ArrayList content = new ArrayList();

    Element(String name)
    {
        this.name = name;
    }

    /**
     * Returns the element name as written.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the attribute value, or "" when the attribute is absent.
     */
    public String getAttribute(String attrName)
    {
        String value = (String) attributes.get(attrName);
        return null == value ? "" : value;
    }

    /**
     * Returns the attribute value as an int, or 0 when the attribute is absent or empty.
     */
    public int getIntAttribute(String attrName)
    {
        String value = getAttribute(attrName).trim();
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    /**
     * Sets an attribute; a new attribute goes after the existing ones.
     */
    public void setAttribute(String attrName, String value)
    {
        if (!attributes.containsKey(attrName))
        {
            attributeNames.add(attrName);
        }
        attributes.put(attrName, value);
    }

    /**
     * Returns the attribute names in document order.
     */
    public String[] getAttributeNames()
    {
        return (String[]) attributeNames.toArray(new String[attributeNames.size()]);
    }

    /**
     * Returns the number of child elements (text is not counted).
     */
    public int getChildCount()
    {
        return children.size();
    }

    /**
     * Returns the child element at the given index.
     */
    public Element childAt(int index)
    {
        return (Element) children.get(index);
    }

    /**
     * Returns the first child element with the given name, or null.
     */
    public Element getChild(String childName)
    {
        for (int i = 0; i < children.size(); i++)
        {
            Element child = (Element) children.get(i);
            if (child.name.equals(childName))
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns the text of a text-only element ("" when empty), or null when the
     * element holds child elements, e.g. <code>&lt;c&gt;&lt;null/&gt;&lt;/c&gt;</code>.
     */
    public String getText()
    {
        if (!children.isEmpty())
        {
            return null;
        }
        return content.isEmpty() ? "" : content.get(0).toString();
    }

    /**
     * Returns the text of the first child element with the given name, or null when there is none.
     */
    public String getChildText(String childName)
    {
        Element child = getChild(childName);
        return null == child ? null : child.getText();
    }

    void addChild(Element child)
    {
        children.add(child);
        content.add(child);
    }

    void addText(String text)
    {
        Object last = content.isEmpty() ? null : content.get(content.size() - 1);
        if (last instanceof StringBuffer)
        {
            ((StringBuffer) last).append(text);
        }
        else
        {
            content.add(new StringBuffer(text));
        }
    }

    List getContent()
    {
        return content;
    }
}
