package com.hs.frmwk.sql;

import java.lang.reflect.Constructor;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Reads a column value back from its text (as written in rowset XML) into the column's class
 */
public class StringValueReader
{
    static Logger logger = Logger.getLogger(StringValueReader.class);

    /** The column's class, null when unknown */
    private Class clazz = null;

    /**
     * Creates a reader for values of the given class
     */
    protected StringValueReader(Class clazz)
    {
        this.clazz = clazz;
    }

    /**
     * Returns a reader for values of the given class (null: the text itself is the value)
     */
    public static StringValueReader getValueReader(Class clazz)
    {
        return new StringValueReader(clazz);
    }

    /**
     * Returns the value the text stands for: the text itself when the class is unknown
     * or has no constructor from a String
     */
    public Object readValue(String s) throws Exception
    {
        if (null == clazz || String.class == clazz)
        {
            return s;
        }
        if (Timestamp.class == clazz)
        {
            return Timestamp.valueOf(s);
        }
        if (Date.class == clazz)
        {
            return Date.valueOf(s);
        }
        if (Time.class == clazz)
        {
            return Time.valueOf(s);
        }
        Constructor c;
        try
        {
            c = clazz.getConstructor(new Class[] { String.class });
        }
        catch (NoSuchMethodException e)
        {
            logger.debug("No String constructor: " + clazz.getName());
            return s;
        }
        return c.newInstance(new Object[] { s });
    }
}
