package com.hs.frmwk.xml.dom.util;

import java.util.ArrayList;

import com.hs.frmwk.xml.dom.Element;

/**
 * Selects elements by a small subset of XPath: relative child steps separated by '/',
 * each a name (as written) with an optional <code>[@attr='value']</code> predicate.
 */
public class XPathUtil
{
    private XPathUtil()
    {
    }

    /**
     * Returns the elements reached from <code>context</code> by <code>path</code>
     * (e.g. "input/part", "portType[@name='X']"), in document order; empty when none match.
     */
    public static Element[] selectElements(Element context, String path)
    {
        ArrayList current = new ArrayList();
        current.add(context);
        String[] steps = path.split("/");
        for (int s = 0; s < steps.length; s++)
        {
            String name = steps[s].trim();
            String attr = null;
            String value = null;
            int open = name.indexOf('[');
            if (-1 != open)
            {
                String pred = name.substring(open + 1, name.lastIndexOf(']')).trim();
                name = name.substring(0, open).trim();
                int eq = pred.indexOf('=');
                attr = pred.substring(1, eq).trim();
                value = pred.substring(eq + 1).trim();
                value = value.substring(1, value.length() - 1);
            }

            ArrayList next = new ArrayList();
            for (int i = 0; i < current.size(); i++)
            {
                Element e = (Element) current.get(i);
                for (int j = 0; j < e.getChildCount(); j++)
                {
                    Element child = e.childAt(j);
                    if (child.getName().equals(name)
                        && (null == attr || value.equals(child.getAttribute(attr))))
                    {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return (Element[]) current.toArray(new Element[current.size()]);
    }
}
