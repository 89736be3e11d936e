package com.hs.frmwk;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <p>Title: Server Framework.</p>
 * <p>Description: This is utility class for you to achieve locale-specific strings.</p>
 */
public class ResourcesUtil {

    // resource bundle file name for this framework
    public final static String resName = "com/hs/frmwk/Resources";
    public final static char DOT = '.';

    // entry prefix for error strings
    public final static String ERR = "err";
    /**
     * Gives "err.", so error number 110 is looked up under the key "err.110".
     */
    public final static String ERR_PREFIX = ERR + DOT;

    /**
     * Default resource bundle used for no-locale support.
     */
    static private ResourceBundle defBundle = null;

    /**
     * Local resource bundles. This would be cached into this hashtable object.
     */
    static private Hashtable locBundles = null;

    /**
     * Private constructor to prevent the object to be made as an instance.
     */
    private ResourcesUtil() {
    }

    /**
     * Getting string by ID without considering locale.<br>
     * Return null if error occured.<br>
     *  Need to ID check if null is returned.<br>
     * @param key string ID
     * @return String
     */
    public static String getString(String key) {
        // Returns null on any failure, such as a missing bundle or key, because every exception is
        // swallowed. The default bundle is loaded on first use and reused after that.
        String value = null;
        try {
            // default class resource bundle
            if (null == defBundle) {
                defBundle = ResourceBundle.getBundle(resName);
            }
            if (null != defBundle) {
                value = defBundle.getString(key);
            }
        }
        catch (Exception e) {}
        return value;
    }

    /**
     * Get locale-specific string.<br>
     * Create ResourceBundle on the fly for non-exist resource bundle.<br>
     * @param locale locale object
     * @param key string ID
     * @return String
     */
    public static String getString(Locale locale, String key) {
        String value = null;
        ResourceBundle bundle = null;

        try {
            // get resource bundle used for this class
            if (null == locBundles) {
                // Bundles are cached per locale, so each locale is loaded from the resource files
                // only once. A null locale throws, the exception is swallowed, and the call
                // returns null.
                locBundles = new Hashtable();
                bundle = ResourceBundle.getBundle(resName, locale);
                if (null != bundle) {
                    locBundles.put(locale, bundle);
                }
            }
            else {
                bundle = (ResourceBundle)locBundles.get(locale);
                if (null == bundle) {
                    bundle = ResourceBundle.getBundle(resName, locale);
                    if (null != bundle) {
                        locBundles.put(locale, bundle);
                    }
                }
            }

            if (null != bundle) {
                value = bundle.getString(key);
            }
            else {
                // try to get string from default resource bundle
                if (null == defBundle) {
                    defBundle = ResourceBundle.getBundle(resName);
                }
                if (null != defBundle) {
                    value = defBundle.getString(key);
                }
            }
        }
        catch (Exception e) {}

        return value;
    }

    /**
     * Get a string value of a key which is made of <code>section</code> and
     * <code>subKey</code> param (concatenated with DOT character).<p>
     * Consider no locale was specified by the caller.<br>
     * @param section Section name
     * @param subKey Sub-key name
     * @return A string value for the given key
     */
    public static String getString(String section, String subKey) {
        // Joins the parts with DOT, e.g. section "err" and subKey "104" give the key "err.104".
        return getString(new StringBuffer(section)
            .append(DOT).append(subKey).toString());
    }

    /**
    * Get a string value of a key which is made of <code>section</code> and
    * <code>subKey</code> param (concatenated with DOT character).<p>
    * @param locale Locale value
    * @param section Section name
    * @param subKey Sub-key name
    * @return A string value for the given key
    */
    public static String getString(Locale locale, String section, String subKey) {
        return getString(locale, new StringBuffer(section)
            .append(DOT).append(subKey).toString());
    }

    /**
     *  Get a string value of a key which is made of "err." prefix and number
     * given as parameter.
     * <p>Consider no locale was specified by the caller.
     * @param errNum An error number
     * @return A string value for the given key
     */
     public static String getErrorString(int errNum) {
        // The key is "err." plus the decimal number, e.g. 113 looks up "err.113".
        return getString(new StringBuffer(ERR_PREFIX).append(errNum).toString());
     }

    /**
     * Another getErrorString() with locale-specific parameter.
     * This will not consider the case where locale is null.
     * @param locale  Locale object
     * @param errNum An error number
     * @return A string value for the given key
     */
    public static String getErrorString(Locale locale, int errNum) {
        return getString(locale, new StringBuffer(ERR_PREFIX).append(errNum).toString());
    }
}
