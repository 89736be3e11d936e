/*
 * Builds the table of command services from a WSDL document named in the component's
 * configuration. configure resolves an optional external configuration, opens the WSDL either as a
 * plain file or as an entry inside a zip archive, parses it and hands the root element to
 * constructServiceMap. That method walks every portType, loads the server class it names, and
 * turns each operation into an HNetCommandService whose signature is the input part types followed
 * by the output part types, keyed by the operation's command id. selectService then answers
 * lookups from that map, and class loading goes through the loader captured at construction.
 */
package com.hs.frmwk.server.commands.wsdl;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.ByteHolder;
import com.hs.frmwk.hnet.CharHolder;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ShortHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.service.HNetCommandService;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.IOUtils;
import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.log4j.Logger;

public class WSDLCommandServiceSelector
    extends AbstractLogEnabled
    implements CommandServiceSelector, Initializable, Configurable
{
    static Logger logger
        = Logger.getLogger (WSDLCommandServiceSelector.class);

    /**
     * Maps Integer command ids to CommandService; null until constructServiceMap runs, so
     * selectService returns null for every id before then or when the WSDL could not be read.
     */
    private HashMap serviceMap = null;
    private String  wsdlPath   = null;

    /**
     * When enabled, directDispatcherClass is a MessageFormat pattern whose {0} is replaced by each
     * command id to name a Dispatcher class instantiated per command.
     */
    private boolean useDirectDispatcher = false;
    private String  directDispatcherClass = null;

    private ClassLoader cl = null;

    public WSDLCommandServiceSelector ()
    {
        // Captured once here; later loads use this loader even if configure or constructServiceMap
        // run on another thread.
        cl = Thread.currentThread ().getContextClassLoader ();
    }

    public void initialize ()
        throws Exception
    {
    }

    public void configure (Configuration defConfiguration)
        throws ConfigurationException
    {
        Configuration configuration = null;
        // A non-empty extern attribute, after property substitution, names a system id whose
        // configuration replaces the given one; if the repository returns null, the given
        // configuration is used.
        String systemId
                   = StringUtils.replaceByProperties (defConfiguration.getAttribute ("extern", ""));

        if (!"".equals (systemId))
        {
            configuration
                = ConfigurationRepository.getConfiguration (systemId, defConfiguration.getName ());
        }

        if (null == configuration)
        {
            configuration = defConfiguration;
        }

        // The wsdl value is read without a default, so Avalon throws ConfigurationException when
        // it is absent and configure stops here.
        this.wsdlPath
            = StringUtils.replaceByProperties (configuration.getChild ("wsdl").getValue ());

        // Both dispatcher settings are optional and default to off and an empty pattern.
        this.useDirectDispatcher
                   = configuration.getChild ("useDirectDispatcher").getValueAsBoolean (false);
        this.directDispatcherClass
                   = configuration.getChild ("directDispatcherClass").getValue ("");

        Element definitions = null;

        InputStream      fis = null;
        BufferedInputStream bis = null;

        try
        {
          Parser parser = new ParserImpl ();
          // A path of the form archive!entry selects an entry in a zip file, e.g.
          // lib/app.zip!cmds.wsdl gives archive lib/app.zip and entry cmds.wsdl; a path without
          // '!' is opened as a plain file and any segments after the second are ignored.
          String[] pathInfo = StringUtils.split (wsdlPath, "!");
          int pathInfoLen = null == pathInfo ? 0 : pathInfo.length;

          if (0 == pathInfoLen) {
            // nothing
          } else {
            if (1 == pathInfoLen ) {
              File wsdlFile = new File(wsdlPath);
              fis = new FileInputStream(wsdlFile);
            } else {
              File zipFile = new File(pathInfo[0]);
              fis = IOUtils.getZipEntryInputStream(zipFile, pathInfo[1], 1);
            }
          }

          bis = new BufferedInputStream(fis);
          parser.parse (bis);
          definitions = parser.getDocumentElement ();
        }
        catch (Exception e)
        {
          // Any open or parse failure is only logged; definitions stays null, so no services are
          // registered and configure still returns normally.
          logger.error ("Error occurred during parsing WSDL!!", e);
        }
        finally
        {
          // Each stream is closed in its own try block and close errors are ignored, so a failure
          // on one does not skip the other.
          if (null != bis)
          {
            try
            {
                bis.close ();
            }
            catch (Exception ee)
            {
                // do nothing
            }

          }

          if (null != fis)
          {
            try
            {
                fis.close ();
            }
            catch (Exception ee)
            {
                // do nothing
            }

          }
        }

        if (null != definitions)
        {
            if (logger.isInfoEnabled ())
            {
              logger.info ("Configuring HNET Commands according to WSDL...");
            }

            constructServiceMap (definitions);
        }
    }

    public CommandService selectService (int commandId)
    {
        // Boxes the id for the lookup; an unknown id or a map that was never built gives null.
        return (null == serviceMap) ? null : (CommandService) serviceMap.get (new Integer (commandId));
    }

    public void constructServiceMap (Element definitions)
    {
        // An existing map is reused, so repeated calls add to it and a repeated command id
        // replaces the earlier service.
        if (null == serviceMap)
        {
            serviceMap = new HashMap ();
        }

        Element[] portTypes = XPathUtil.selectElements (definitions, "portType");
        int portTypeCount = portTypes.length;

        MessageFormat directDispatcherClassFormat = null;

        if (useDirectDispatcher)
        {
            // Compiled once and reused for every operation of every port type.
            directDispatcherClassFormat = new MessageFormat (directDispatcherClass);
        }

        for (int i=0; i!=portTypeCount; ++i)
        {
            Element portType        = portTypes[i];
            String  serverClassName = portType.getAttribute ("hrmi:server");
            Class   serverClass     = null;

            try
            {
                // A port type whose hrmi:server class cannot be loaded is skipped together with
                // all its operations.
                serverClass = cl.loadClass (serverClassName);
            }
            catch (Exception e)
            {
                logger.warn ("Cannot load class: " + serverClassName);
                continue;
            }

            Element[] ops           = XPathUtil.selectElements (portType, "operation");
            int       opCount       = ops.length;

            for (int j=0; j!=opCount; ++j)
            {
                Element   op         = ops[j];
                int       commandId  = op.getIntAttribute ("hrmi:command");
                String    methodName = op.getAttribute ("name");

                Element   input        = op.getChild ("input");
                // Every child of the input and output elements counts as a part, taken in document
                // order.
                int       inPartCount  = input.getChildCount ();
                Element   output       = op.getChild ("output");
                int       outPartCount = output.getChildCount ();

                // Input parts fill the leading slots and output parts the trailing ones; e.g. two
                // input parts and one output part give a three-slot signature with the output at
                // index 2, which becomes outParamOffset.
                int       totalPartCount = inPartCount + outPartCount;

                Class[]   argTypes      = new Class[totalPartCount];
                int[]     argLengths    = new int[totalPartCount];

                int       k;

                for (k=0; k!=inPartCount; ++k)
                {
                    Element part = input.childAt (k);
                    argTypes[k]  = getInPartClassType (part);
                    argLengths[k] = getPartClassTypeLength (part);
                }

                for (k=0; k!=outPartCount; ++k)
                {
                    Element part = output.childAt (k);
                    argTypes[inPartCount + k] = getOutPartClassType (part);
                    argLengths[inPartCount + k] = getPartClassTypeLength (part);
                }

                Method m = null;

                try
                {
                    // Only a public method with exactly these parameter types matches; otherwise
                    // this operation is skipped with a warning and nothing is registered for its
                    // command id.
                    m = serverClass.getMethod (methodName, argTypes);
                }
                catch (Exception e)
                {
                    logger.warn ("Cannot find method: " + serverClassName + "." + methodName);
                    continue;
                }

                CommandService service = new HNetCommandService (commandId, serverClassName, m);
                service.setArgTypes (argTypes);
                service.setArgTypeLengths (argLengths);
                service.setOutParamOffset (inPartCount);

                if (useDirectDispatcher)
                {
                    try
                    {
                        // For example a pattern ending in Dispatcher{0} with command id 7 names a
                        // class ending in Dispatcher7, which needs a no-argument constructor and
                        // must implement Dispatcher; on failure the service is still registered,
                        // only without a direct dispatcher.
                        Object[] fmtArgs = {new Integer (commandId)};
                        String directDispatcherClassName = directDispatcherClassFormat.format (fmtArgs);
                        Class directDispatcherClazz = cl.loadClass (directDispatcherClassName);

                        Dispatcher dispInst = (Dispatcher) directDispatcherClazz.newInstance ();
                        service.setDirectDispatcher (dispInst);
                    }
                    catch (Exception e)
                    {
                        logger.warn ("Cannot set direct dispatcher!", e);
                    }
                }

                serviceMap.put (new Integer (commandId), service);
            }
        }
    }

    /**
     * Maps an input part's type attribute to a parameter type: XSD scalars become primitives, with
     * xsd:unsignedByte mapped to char, hrmi:string becomes StringBuffer when hrmi:length is
     * positive and String otherwise, and hrmi:file becomes HNetFile.
     */
    private Class getInPartClassType (Element part)
    {
        Class partType = null;
        String type = part.getAttribute ("type");

        if ("xsd:byte".equals (type))
        {
            partType = byte.class;
        }
        else if ("xsd:unsignedByte".equals (type))
        {
            partType = char.class;
        }
        else if ("xsd:boolean".equals (type))
        {
            partType = boolean.class;
        }
        else if ("xsd:short".equals (type))
        {
            partType = short.class;
        }
        else if ("xsd:integer".equals (type))
        {
            partType = int.class;
        }
        else if ("xsd:long".equals (type))
        {
            partType = long.class;
        }
        else if ("hrmi:string".equals (type))
        {
            if (part.getIntAttribute ("hrmi:length") > 0)
            {
            partType = StringBuffer.class;
            }
            else
            {
            partType = String.class;
            }
        }
        else if ("hrmi:file".equals (type))
        {
            partType = HNetFile.class;
        }
        else
        {
            try
            {
                // Any other type is read as prefix:ClassName and loaded without initialization; an
                // unknown class leaves null in that signature slot.
                partType = Class.forName (getHrmiClassName (type), false, cl);
            }
            catch (ClassNotFoundException e)
            {
                // do nothing
            }
        }

        return partType;
    }

    /**
     * Returns a fixed byte width for XSD scalars, with boolean counted as 2, -1 for hrmi:file, and
     * for every other type, hrmi:string included, the part's hrmi:length attribute.
     */
    private int getPartClassTypeLength (Element part)
    {
        int length = 0;
        String type = part.getAttribute ("type");

        if ("xsd:byte".equals (type))
        {
            length = 1;
        }
        else if ("xsd:unsignedByte".equals (type))
        {
            length = 1;
        }
        else if ("xsd:boolean".equals (type))
        {
            length = 2;
        }
        else if ("xsd:short".equals (type))
        {
            length = 2;
        }
        else if ("xsd:integer".equals (type))
        {
            length = 4;
        }
        else if ("xsd:long".equals (type))
        {
            length = 8;
        }
        else if ("hrmi:file".equals (type))
        {
            length = -1;
        }
        else
        {
            length = part.getIntAttribute ("hrmi:length");
        }


        return length;
    }

    /**
     * Output parts use holder classes in place of primitives and String, with the same
     * StringBuffer rule for sized hrmi:string parts and the same HNetFile and class-name fallback
     * as input parts.
     */
    private Class getOutPartClassType (Element part)
    {
        Class partType = null;
        String type = part.getAttribute ("type");

        if ("xsd:byte".equals (type))
        {
            partType = ByteHolder.class;
        }
        else if ("xsd:unsignedByte".equals (type))
        {
            partType = CharHolder.class;
        }
        else if ("xsd:boolean".equals (type))
        {
            partType = BooleanHolder.class;
        }
        else if ("xsd:short".equals (type))
        {
            partType = ShortHolder.class;
        }
        else if ("xsd:integer".equals (type))
        {
            partType = IntHolder.class;
        }
        else if ("xsd:long".equals (type))
        {
            partType = LongHolder.class;
        }
        else if ("hrmi:string".equals (type))
        {
            if (part.getIntAttribute ("hrmi:length") > 0)
            {
            partType = StringBuffer.class;
            }
            else
            {
            partType = StringHolder.class;
            }
        }
        else if ("hrmi:file".equals (type))
        {
            partType = HNetFile.class;
        }
        else
        {
            try
            {
                partType = Class.forName (getHrmiClassName (type), false, cl);
            }
            catch (ClassNotFoundException e)
            {
                // do nothing
            }
        }

        return partType;
    }

    public String getLocalAttributeValue (Element e, String attrName)
    {
        String value = e.getAttribute (attrName);
        // Keeps only the text after the first colon, e.g. tns:Order gives Order; a value without a
        // colon is returned unchanged.
        int    offset = value.indexOf (':');

        return ((-1 != offset) ? value.substring (offset+1) : value);
    }

    private String getHrmiClassName (String hrmiFQN)
    {
        // Same prefix stripping for type names, e.g. hrmi:com.example.Item gives com.example.Item;
        // because only the first colon is used, any later colons stay in the class name.
        int offset = hrmiFQN.indexOf (':');
        return ((-1 != offset) ? hrmiFQN.substring (offset+1) : hrmiFQN);
    }

}
