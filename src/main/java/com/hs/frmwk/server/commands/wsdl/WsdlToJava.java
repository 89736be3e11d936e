/*
 * Reads a WSDL document, picks either the one portType whose name attribute matches or every
 * portType under the root, and writes Java sources for each into a single base directory: an
 * interface, a proxy class, a stub class and a .jws class, each only when its mode flag is on.
 * generate parses the document and hands each portType to generatePortType, which takes class
 * names from the hrmi:role, hrmi:server and hrmi:client attributes and calls one writer per
 * enabled output. The writers share helpers that turn each part's type attribute into a Java
 * parameter, a transport call, a local declaration or a return value. generate sets baseDirectory
 * before any writer runs, and generatePortType records each written file's canonical path back
 * onto the portType element. main builds an instance from command-line options or from answers
 * read on standard input, calls generate and exits.
 */
package com.hs.frmwk.server.commands.wsdl;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import jargs.gnu.CmdLineParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * <code>WsdlToJava</code>는 WSDL 파일로부터 hrmi interface, proxy, stub, JWS 코드를
 * 생성한다.
  */
public class WsdlToJava {
    /**
     * WSDL 문서 경로.
     */
    private String  wsdlPath = null;

    /**
     * 생성될 portType 이름.
     */
    private String  portTypeName = null;

    /**
     * 출력 메시지 모드.
     */
    private boolean verboseMode = false;

    /**
     * Interface 생성 모드.
     */
    private boolean interfaceMode = false;

    /**
     * Stub 생성 모드.
     */
    private boolean stubMode = false;

    /**
     * Proxy 생성 모드.
     */
    private boolean proxyMode = false;

    /**
     * JWS 생성 모드.
     */
    private boolean jwsMode = false;

    /**
     * Base directory path.
     */
    private String  baseDirPath = null;

    /**
     * Hierarchy style package 생성 모드.
     * 지금은 사용되지 않는다.
     */
    private boolean hierarchyMode = false;

    /**
     * Base directory object.
     */
    private File    baseDirectory = null;

    /**
     *  Constructor of `WsdlToJava' class.
     */
    public WsdlToJava() {
    }

    /**
     *  Constructor of `WsdlToJava' class.
     *
     *  @param wsdlPath WSDL 문서 경로
     *  @param portTypeName 생성될 portType 이름
     *  @param verboseMode 출력 메시지 모드
     *  @param interfaceMode Interface 생성 모드
     *  @param stubMode Stub 생성 모드
     *  @param proxyMode Proxy 생성 모드
     *  @param jwsMode JWS 생성 모드
     *  @param baseDirPath base directory path
     *  @param hierarchyMode Hierarchy style package 생성 모드
     */
    public WsdlToJava(String wsdlPath, String portTypeName,
                      boolean verboseMode, boolean interfaceMode, boolean stubMode,
                      boolean proxyMode, boolean jwsMode,
                      String baseDirPath, boolean hierarchyMode) {
        // Only stores the settings; nothing is checked here. A null baseDirPath is allowed and is
        // resolved later in generate.
        this.wsdlPath = wsdlPath;
        this.portTypeName = portTypeName;
        this.verboseMode = verboseMode;
        this.interfaceMode = interfaceMode;
        this.stubMode = stubMode;
        this.proxyMode = proxyMode;
        this.jwsMode = jwsMode;
        this.baseDirPath = baseDirPath;
        this.hierarchyMode = hierarchyMode;
    }

    /**
     *  Generate HRMI code(s).
     *
     *  @return 처리된 portType 엘리먼트 목록
     *  @exception Exception
     */
    public Element[] generate() throws Exception {
        // Stays null only until the XPath selection below replaces it; that array is both
        // processed and returned.
        Element []  portTypes = null;

        // A missing base directory falls back to the JVM temp directory, and the field itself is
        // overwritten, so any later generatePortType call reuses that same directory.
        if( null == baseDirPath )
            baseDirPath = System.getProperty("java.io.tmpdir");

        // Every writer places its file directly in this directory by simple class name, with no
        // package subdirectories, so two portTypes whose classes share a simple name write to the
        // same file.
        baseDirectory = new File(baseDirPath);

        // Creates the directory and any missing parents when the path does not already exist as a
        // directory.
        if( !baseDirectory.exists() ||
            !baseDirectory.isDirectory() )
        {
            baseDirectory.mkdirs();
        }

        /*
         * WSDL 문서를 파싱한다.
         */
        Parser  xmlParser = new ParserImpl();

        // FileInputStream throws FileNotFoundException for a missing or unreadable path, and that
        // exception leaves generate before any file is written.
        xmlParser.parse(new BufferedInputStream(new FileInputStream(wsdlPath)));

        // The XPath expressions below are relative to this root, so only portType elements that
        // are direct children of the document element are found.
        Element root = xmlParser.getDocumentElement();

        // An empty name is treated like null, so both mean all port types. For example, the name
        // Mail builds the expression portType[@name='Mail'].
        if( null != portTypeName && !"".equals(portTypeName) ) {
            portTypes = XPathUtil.selectElements(root, new StringBuffer()
                .append("portType[@name='")
                .append(portTypeName)
                .append("']")
                .toString());
        } else {
            portTypes = XPathUtil.selectElements(root, "portType");
        }

        // Elements are handled in document order. A failure on one portType stops the loop, and
        // files already written for earlier port types stay on disk.
        int portTypeCount = portTypes.length;
        for( int i = 0 ; i != portTypeCount ; i ++ ) {
            Element portType = portTypes[i];
            generatePortType(portType);
        }

        // Returns the same element objects, now carrying interface-file, proxy-file, stub-file or
        // jws-file attributes for each output that was written.
        return portTypes;
    }

    /**
     *  포트타입 생성.
     *
     *  @param portType portType 엘리먼트
     *  @exception Exception
     */
    public void generatePortType( Element portType ) throws Exception {
        // Lets callers use this method without generate: baseDirectory is built from baseDirPath
        // when that is set. If both are null, new File with a null parent resolves each generated
        // file against the working directory.
        if( null == baseDirectory && null != baseDirPath )
            baseDirectory = new File(baseDirPath);
        // These attributes hold fully qualified class names such as a.b.Mail, which getPackageName
        // and getClassName later split into a.b and Mail.
        String  interfaceName = portType.getAttribute("hrmi:role");
        String  proxyName = portType.getAttribute("hrmi:server");
        String  stubName = portType.getAttribute("hrmi:client");
        // Operations are read in document order, and that order becomes the order of methods in
        // every generated file.
        Element []  operations = XPathUtil.selectElements(portType, "operation");

        /*
         * Interface 생성.
         */
        if( interfaceMode ) {
            // The four blocks are independent flags, so any combination of outputs can be produced
            // in one run.
            File file = generateInterface(interfaceName, operations);

            // The canonical path turns a relative base such as "." into an absolute path; an
            // IOException from getCanonicalPath propagates to the caller.
            if( null != file )
                portType.setAttribute("interface-file", file.getCanonicalPath());
        }

        /*
         * Proxy 생성.
         */
        if( proxyMode ) {
            // The proxy takes its own package and class from hrmi:server and implements the
            // interface named by hrmi:role.
            File file = generateProxy(interfaceName, proxyName, operations);

            if( null != file )
                portType.setAttribute("proxy-file", file.getCanonicalPath());
        }

        /*
         * Stub 생성.
         */
        if( stubMode ) {
            // The stub takes its name from hrmi:client and also implements the hrmi:role
            // interface.
            File file = generateStub(interfaceName, stubName, operations);

            if( null != file )
                portType.setAttribute("stub-file", file.getCanonicalPath());
        }

        /*
         * JWS 생성.
         */
        if( jwsMode ) {
            // The .jws file is named after the interface, but its generated code holds an instance
            // of the stub class named by hrmi:client.
            File file = generateJws(interfaceName, stubName, operations);

            if( null != file )
                portType.setAttribute("jws-file", file.getCanonicalPath());
        }
    }

    /**
     *  인터페이스 생성.
     *
     *  @param interfaceName 인터페이스 이름
     *  @param operations 오퍼레이션 엘리먼트
     *  @return 생성된 자바 코드 파일
     *  @exception Exception
     */
    private File generateInterface( String interfaceName, Element []  operations )
        throws Exception
    {
        // For example, a.b.Mail gives package a.b and the file Mail.java in baseDirectory.
        String  packageName = getPackageName(interfaceName);
        String  className = getClassName(interfaceName);
        File    file = new File(baseDirectory, new StringBuffer()
            .append(className)
            .append(".java")
            .toString());

        // FileWriter truncates an existing file of the same name, so running again overwrites
        // earlier output.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println(new StringBuffer().append("package ").append(packageName).append(";").toString());
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("");
        out.println(new StringBuffer().append("public interface ").append(className).toString());
        out.println("{");

        // Each operation becomes a void method. Results reach the caller through the holder and
        // buffer parameters that printArguments writes for output parts.
        for( int i = 0 ; i != operations.length ; i ++ ) {
            Element operation = operations[i];
            String  operationName = operation.getAttribute("name");

            // printArguments writes only the comma-separated parameter list, and the closing
            // parenthesis and semicolon follow it.
            out.print(new StringBuffer().append("    public void ").append(operationName).append(" (").toString());
            printArguments(out, operation);
            out.println(");");
        }

        out.println("}");
        out.close();

        return file;
    }

    /**
     *  프록시 생성.
     *
     *  @param interfaceName 인터페이스 이름
     *  @param proxyName 프록시 이름
     *  @param operations 오퍼레이션 엘리먼트
     *  @return 생성된 자바 코드 파일
     *  @exception Exception
     */
    private File generateProxy( String interfaceName, String proxyName, Element []  operations )
        throws Exception
    {
        // The proxy's own package and class come from proxyName, while interfaceName is used only
        // for the import and the implements clause.
        String  packageName = getPackageName(proxyName);
        String  className = getClassName(proxyName);
        File    file = new File(baseDirectory, new StringBuffer()
            .append(className)
            .append(".java")
            .toString());

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println(new StringBuffer().append("package ").append(packageName).append(";").toString());
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hrmi.*;");
        // The interface is imported by its fully qualified name so the implements clause can use
        // its simple name.
        out.println(new StringBuffer().append("import ").append(interfaceName).append(";").toString());
        out.println("");
        // The generated proxy extends ProxyBase, and each method gets a placeholder body that a
        // developer fills in by hand.
        out.println(new StringBuffer().append("public class ").append(className).append(" extends ProxyBase").toString());
        out.println(new StringBuffer().append("    implements ").append(getClassName(interfaceName)).toString());
        out.println("{");

        for( int i = 0 ; i != operations.length ; i ++ ) {
            Element operation = operations[i];
            String  operationName = operation.getAttribute("name");

            // The signature comes from the same printArguments call as the interface, so it stays
            // in step with the interface methods.
            out.print(new StringBuffer().append("    public void ").append(operationName).append(" (").toString());
            printArguments(out, operation);
            out.println(")");
            out.println("    {");
            out.println("        // Add codes here!!");
            out.println("    }");
            out.println("");
        }

        out.println("}");
        out.close();

        return file;
    }

    /**
     *  스터브 생성.
     *
     *  @param interfaceName 인터페이스 이름
     *  @param stubName 스터브 이름
     *  @param operations 오퍼레이션 엘리먼트
     *  @return 생성된 자바 코드 파일
     *  @exception Exception
     */
    private File generateStub( String interfaceName, String stubName, Element []  operations )
        throws Exception
    {
        // Package and class come from the hrmi:client name. A name without dots gives an empty
        // package.
        String  packageName = getPackageName(stubName);
        String  className = getClassName(stubName);
        File    file = new File(baseDirectory, new StringBuffer()
            .append(className)
            .append(".java")
            .toString());

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println(new StringBuffer().append("package ").append(packageName).append(";").toString());
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hrmi.*;");
        out.println("import com.hs.frmwk.server.ServerConstants;");
        out.println(new StringBuffer().append("import ").append(interfaceName).append(";").toString());
        out.println("");
        out.println(new StringBuffer().append("public class ").append(className).append(" extends StubBase").toString());
        out.println(new StringBuffer().append("    implements ").append(getClassName(interfaceName)).toString());
        out.println("{");
        // Writes a no-argument constructor that only delegates to the StubBase constructor.
        out.println(new StringBuffer().append("    public ").append(className).append("()").toString());
        out.println("    {");
        out.println("        super();");
        out.println("    }");
        out.println("");

        for( int i = 0 ; i != operations.length ; i ++ ) {
            Element operation = operations[i];
            String  operationName = operation.getAttribute("name");
            // hrmi:command is read as an int and written as a literal into the generated
            // setCommandId call, which identifies the operation on the transport.
            int     commandId = operation.getIntAttribute("hrmi:command");

            out.print(new StringBuffer().append("    public void ").append(operationName).append(" (").toString());
            printArguments(out, operation);
            out.println(")");
            out.println("    {");
            out.println("        try {");
            // The generated body follows a fixed order: create the transport, validate it, set the
            // command id, add inputs, send, then register and receive outputs. The outputs are
            // read back by position, so this order must not change.
            out.println("            HNetTransport trans = createTransport();");
            out.println("");
            // If the transport fails validation, the generated method returns early, but the
            // finally block below still runs releaseTransport.
            out.println("            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {");
            out.println("                return;");
            out.println("            }");
            out.println("");
            out.println(new StringBuffer().append("            trans.setCommandId(").append(commandId).append(");").toString());

            // Input parts are nested under the operation's input element, and a null result is
            // treated as no inputs.
            Element []  inputParts = XPathUtil.selectElements(operation, "input/part");
            int     inputCount = ((null != inputParts ? inputParts.length : 0));

            if( inputCount > 0 )
                printInParamAddition(out, inputParts);

            // The generated sendAll(true) call is written whether or not any inputs were added.
            out.println("            trans.sendAll(true);");
            out.println("");

            Element []  outputParts = XPathUtil.selectElements(operation, "output/part");
            int     outputCount = ((null != outputParts ? outputParts.length : 0));

            // Operations without outputs get no receive step at all. When there are outputs, the
            // generated code receives them only when the connection source reports TCP.
            if( outputCount > 0 ) {
                out.println("            if (getConnectionSource().isViaTcp()) {");
                // Output placeholders are registered, then receiveAll fills them, then values that
                // could not be filled in place are copied into the caller's arguments.
                printOutParamAddition(out, outputParts);
                out.println("                trans.receiveAll();");
                printOutParamToArgAddition(out, outputParts);
                out.println("            }");
            }

            // Every generated stub method catches any Exception and passes it to handleException,
            // so callers see no checked exceptions.
            out.println("        } catch (Exception e) {");
            out.println("            handleException(e);");
            out.println("        } finally {");
            out.println("            releaseTransport();");
            out.println("        }");
            out.println("    }");
            out.println("");
        }

        out.println("}");
        out.close();

        return file;
    }

    /**
     *  JWS 생성.
     *
     *  @param interfaceName 인터페이스 이름
     *  @param stubName 스터브 이름
     *  @param operations 오퍼레이션 엘리먼트
     *  @return 생성된 JWS 파일
     *  @exception Exception
     */
    private File generateJws( String interfaceName, String stubName, Element []  operations )
        throws Exception
    {
        // The .jws file is named after the interface's simple name and is written with no package
        // declaration.
        File    file = new File(baseDirectory, new StringBuffer()
            .append(getClassName(interfaceName))
            .append(".jws")
            .toString());

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.util.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hnet.store.*;");
        out.println("import com.hs.frmwk.hrmi.*;");
        out.println("import com.hs.frmwk.server.ServerConstants;");
        out.println("import com.hs.frmwk.server.services.*;");
        out.println("import com.hs.frmwk.server.services.stub.*;");
        out.println("import com.hs.gw.homs.services.*;");
        out.println("import com.hs.gw.homs.services.client.*;");
        out.println("");
        out.println(new StringBuffer().append("public class ").append(getClassName(interfaceName)).append(" {").toString());
        out.println("");
        // stubName is inserted exactly as given, usually fully qualified, and each instance of the
        // generated class holds one stub created when the instance is built.
        out.println(new StringBuffer().append("    private ").append(stubName).append(" stub = new ").append(stubName).append("();").toString());
        out.println("");

        for( int i = 0 ; i != operations.length ; i ++ ) {
            Element operation = operations[i];
            String  operationName = operation.getAttribute("name");
            operation.getIntAttribute("hrmi:command");

            // Each generated operation returns an Object array of its output values;
            // printArgumentsForJws writes the parameters, the opening brace and the local
            // declarations.
            out.print(new StringBuffer().append("    public Object [] ").append(operationName).toString());
            printArgumentsForJws(out, operation);
            // The stub is called with local names in the same input-then-output order that
            // printArguments used for the stub's signature.
            out.print(new StringBuffer().append("        stub.").append(operationName).append("(").toString());
            printStubArgumentsForJws(out, operation);
            out.println(");");
            // For example, outputs count and name give return (new Object [] { new
            // Integer(count.getValue()), name.getValue() }); with no outputs the array is empty.
            out.print("        return (new Object [] { ");
            printReturnArgumentsForJws(out, operation);
            out.println(" });");
            out.println("    }");
            out.println("");
        }

        out.println("}");
        out.close();

        return file;
    }

    /**
     *  Return a package name
     *
     *  @param fqn Fully qualified name
     *  @return Package name
     */
    private String getPackageName( String fqn ) {
        // Takes everything before the last dot. a.b.Mail gives a.b. A name with no dot, or with
        // its only dot first as in .Mail, gives "", because offset must be greater than zero.
        int offset = fqn.lastIndexOf('.');

        if( offset > 0 ) {
            return fqn.substring(0, offset);
        }

        return "";
    }

    /**
     *  Return a class name
     *
     *  @param fqn Fully qualified name
     *  @return Class name
     */
    private String getClassName( String fqn ) {
        // Takes everything after the last dot, or the whole string when there is no dot. a.b.Mail
        // gives Mail, .Mail gives Mail, and a name ending in a dot gives "".
        int offset = fqn.lastIndexOf('.');

        if( -1 != offset ) {
            return fqn.substring(offset + 1);
        }

        return fqn;
    }

    /**
     *  Return a specified HRMI class name such as `byte []'.
     *
     *  @param hrmiFQN HRMI fully qualified name
     *  @return Class name
     */
    private String getHrmiClassName( String hrmiFQN ) {
        // Strips the prefix up to the first colon. hrmi:com.x.Foo gives com.x.Foo, and a type with
        // no colon is returned unchanged.
        String  className = "";
        // Only the first colon counts, so a:b:c gives b:c.
        int     offset = hrmiFQN.indexOf(':');

        if( -1 != offset ) {
            className = hrmiFQN.substring((offset + 1));

            if( className.startsWith("[") ) {
                // A bare [ after the colon has no second character, and charAt(1) then throws
                // StringIndexOutOfBoundsException.
                char    tc = className.charAt(1);

                switch( tc ) {
                case 'B': className = "byte []";
                        break;
                case 'C': className = "char []";
                        break;
                case 'D': className = "double []";
                        break;
                case 'F': className = "float []";
                        break;
                case 'I': className = "int []";
                        break;
                case 'J': className = "long []";
                        break;
                case 'S': className = "short []";
                        break;
                case 'Z': className = "boolean []";
                        break;
                // Any other descriptor, including object arrays such as [Ljava.lang.String; and
                // nested arrays such as [[I, becomes the generic type Object.
                default: className = "Object";
                }
            }
        } else {
            className = hrmiFQN;
        }

        return className;
    }

    /**
     *  인자 출력.
     *
     *  @param out 출력 객체
     *  @param operation 오퍼레이션 엘리먼트
     */
    private void printArguments( PrintWriter out, Element operation ) {
        // Input parts become plain values and output parts become holder types, so the called code
        // can write results back through the arguments. The types a part can map to are fixed by
        // the chains of comparisons below.
        Element []  inputParts = XPathUtil.selectElements(operation, "input/part");
        Element []  outputParts = XPathUtil.selectElements(operation, "output/part");
        int     inputCount = ((null != inputParts ? inputParts.length : 0));
        int     outputCount = ((null != outputParts ? outputParts.length : 0));
        // The flag spans both loops, so a comma also separates the last input from the first
        // output. With no parts at all, the list is empty.
        boolean isFirstParameter = true;

        /* Input arguments. */
        for( int i = 0 ; i != inputCount ; i ++ ) {
            if( !isFirstParameter ) {
                out.print(", ");
            } else {
                isFirstParameter = false;
            }

            Element part = inputParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            // Only hrmi:string parts use hrmi:length. It decides between a fixed-size buffer when
            // greater than zero and a plain String or holder otherwise.
            int     length = part.getIntAttribute("hrmi:length");

            // Types are matched as exact, case-sensitive strings. Anything unmatched falls through
            // to getHrmiClassName.
            if( "xsd:byte".equals(type) ) {
                out.print(new StringBuffer().append("byte ").append(partName).toString());
            } else if( "xsd:unsignedByte".equals(type) ) {
                // xsd:unsignedByte maps to Java char, which can hold all 0 to 255 values that a
                // signed byte cannot.
                out.print(new StringBuffer().append("char ").append(partName).toString());
            } else if( "xsd:boolean".equals(type) ) {
                out.print(new StringBuffer().append("boolean ").append(partName).toString());
            } else if( "xsd:short".equals(type) ) {
                out.print(new StringBuffer().append("short ").append(partName).toString());
            } else if( "xsd:integer".equals(type) ) {
                out.print(new StringBuffer().append("int ").append(partName).toString());
            } else if( "xsd:long".equals(type) ) {
                out.print(new StringBuffer().append("long ").append(partName).toString());
            } else if( "hrmi:string".equals(type) ) {
                // A fixed-length string input is passed as a StringBuffer. For example, a part
                // subject with hrmi:length 40 becomes StringBuffer subject.
                if( length > 0 )
                    out.print(new StringBuffer().append("StringBuffer ").append(partName).toString());
                else
                    out.print(new StringBuffer().append("String ").append(partName).toString());
            } else if( "hrmi:file".equals(type) ) {
                out.print(new StringBuffer().append("HNetFile ").append(partName).toString());
            } else {
                // For example, type hrmi:[B gives byte [] data, and hrmi:com.x.Foo gives com.x.Foo
                // data.
                out.print(new StringBuffer().append(getHrmiClassName(type)).append(" ").append(partName).toString());
            }
        }
        /* Output arguments. */
        for( int i = 0 ; i != outputCount ; i ++ ) {
            if( !isFirstParameter ) {
                out.print(", ");
            } else {
                isFirstParameter = false;
            }

            Element part = outputParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");

            // Each primitive output uses the matching holder class, such as IntHolder for
            // xsd:integer, so the stub can set its value in place.
            if( "xsd:byte".equals(type) ) {
                out.print(new StringBuffer().append("ByteHolder ").append(partName).toString());
            } else if( "xsd:unsignedByte".equals(type) ) {
                out.print(new StringBuffer().append("CharHolder ").append(partName).toString());
            } else if( "xsd:boolean".equals(type) ) {
                out.print(new StringBuffer().append("BooleanHolder ").append(partName).toString());
            } else if( "xsd:short".equals(type) ) {
                out.print(new StringBuffer().append("ShortHolder ").append(partName).toString());
            } else if( "xsd:integer".equals(type) ) {
                out.print(new StringBuffer().append("IntHolder ").append(partName).toString());
            } else if( "xsd:long".equals(type) ) {
                out.print(new StringBuffer().append("LongHolder ").append(partName).toString());
            } else if( "hrmi:string".equals(type) ) {
                // A fixed-length string output is also a StringBuffer, filled by appending after
                // the receive step. Other string outputs use StringHolder.
                if( length > 0 )
                    out.print(new StringBuffer().append("StringBuffer ").append(partName).toString());
                else
                    out.print(new StringBuffer().append("StringHolder ").append(partName).toString());
            } else if( "hrmi:file".equals(type) ) {
                // Files are passed the same way in both directions, because an HNetFile object can
                // be filled in place.
                out.print(new StringBuffer().append("HNetFile ").append(partName).toString());
            } else {
                // For output parts, types that fall through are declared with the same name that
                // getHrmiClassName gives for inputs.
                out.print(new StringBuffer().append(getHrmiClassName(type)).append(" ").append(partName).toString());
            }
        }
    }

    /**
     *  JWS 클라이언트 스텁 인자 출력.
     *
     *  @param out 출력 객체
     *  @param operation 오퍼레이션 엘리먼트
     */
    private void printArgumentsForJws( PrintWriter out, Element operation ) {
        // Builds the .jws method header and the start of its body. Primitive and plain string
        // inputs keep their names, while other inputs arrive as byte arrays named partName plus
        // Bytes and are rebuilt into locals with the real names. Output locals are then declared
        // for the stub call.
        Element []  inputParts = XPathUtil.selectElements(operation, "input/part");
        Element []  outputParts = XPathUtil.selectElements(operation, "output/part");
        int     inputCount = ((null != inputParts ? inputParts.length : 0));
        int     outputCount = ((null != outputParts ? outputParts.length : 0));
        boolean isFirstParameter = true;

        // Unlike printArguments, this method writes its own opening parenthesis and, further down,
        // the opening brace of the body.
        out.print(" (");

        /* Input arguments. */
        for( int i = 0 ; i != inputCount ; i ++ ) {
            if( !isFirstParameter ) {
                out.print(", ");
            } else {
                isFirstParameter = false;
            }

            Element part = inputParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");

            if( "xsd:byte".equals(type) ) {
                out.print(new StringBuffer().append("byte ").append(partName).toString());
            } else if( "xsd:unsignedByte".equals(type) ) {
                out.print(new StringBuffer().append("char ").append(partName).toString());
            } else if( "xsd:boolean".equals(type) ) {
                out.print(new StringBuffer().append("boolean ").append(partName).toString());
            } else if( "xsd:short".equals(type) ) {
                out.print(new StringBuffer().append("short ").append(partName).toString());
            } else if( "xsd:integer".equals(type) ) {
                out.print(new StringBuffer().append("int ").append(partName).toString());
            } else if( "xsd:long".equals(type) ) {
                out.print(new StringBuffer().append("long ").append(partName).toString());
            } else if( "hrmi:string".equals(type) ) {
                // A part subject with length 40 becomes byte [] subjectBytes here, and the body
                // below rebuilds it as StringBuffer subject = new StringBuffer(40).append(new
                // String(subjectBytes));.
                if( length > 0 )
                    out.print(new StringBuffer().append("byte [] ").append(partName).append("Bytes").toString());
                else
                    out.print(new StringBuffer().append("String ").append(partName).toString());
            } else if( "hrmi:file".equals(type) ) {
                // Files and every other non-primitive type also arrive as byte arrays, which the
                // body decodes with MarshalUtils.fromByteArray.
                out.print(new StringBuffer().append("byte [] ").append(partName).append("Bytes").toString());
            } else {
                out.print(new StringBuffer().append("byte [] ").append(partName).append("Bytes").toString());
            }
        }
        // Ends the parameter list and opens the method body, so the locals written next run before
        // the stub call that generateJws writes afterwards.
        out.println(") { ");
        /* Input arguments. */
        for( int i = 0 ; i != inputCount ; i ++ ) {
            Element part = inputParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");

            // Primitives need no local, because the parameter already has the part's name and
            // type; the empty branches keep them out of the final else.
            if( "xsd:byte".equals(type) ) {
            } else if( "xsd:unsignedByte".equals(type) ) {
            } else if( "xsd:boolean".equals(type) ) {
            } else if( "xsd:short".equals(type) ) {
            } else if( "xsd:integer".equals(type) ) {
            } else if( "xsd:long".equals(type) ) {
            } else if( "hrmi:string".equals(type) ) {
                // A plain string with no length is already a String parameter named after the
                // part, so only the fixed-length form needs a local.
                if( length > 0 )
                    out.println(new StringBuffer()
                        .append("        StringBuffer ").append(partName)
                        .append(" = new StringBuffer(").append(length)
                        .append(").append(new String(").append(partName)
                        .append("Bytes));").toString());
            } else if( "hrmi:file".equals(type) ) {
                // A file input is rebuilt as an HNetFile backed by an in-memory store and filled
                // from its byte array.
                out.println(new StringBuffer()
                    .append("        HNetFile ").append(partName)
                    .append(" = new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile()));")
                    .toString());
                out.println(new StringBuffer()
                    .append("        MarshalUtils.fromByteArray(")
                        .append(partName).append(", ").append(partName)
                        .append("Bytes);").toString());
            } else if( "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type) ) {
                    // This type name is matched exactly and gets the same in-memory HNetFile
                    // rebuild as hrmi:file.
                    out.println(new StringBuffer()
                        .append("        HNetFile ").append(partName)
                        .append(" = new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile()));")
                        .toString());
                    out.println(new StringBuffer()
                        .append("        MarshalUtils.fromByteArray(")
                            .append(partName).append(", ").append(partName)
                            .append("Bytes);").toString());
            } else {
                    // Any other type is default-constructed under the name getHrmiClassName gives,
                    // then filled from its byte array by MarshalUtils.fromByteArray.
                    out.println(new StringBuffer()
                        .append("        ").append(getHrmiClassName(type)).append(" ")
                        .append(partName).append(" = new ")
                        .append(getHrmiClassName(type)).append("();").toString());
                    out.println(new StringBuffer()
                        .append("        MarshalUtils.fromByteArray(")
                            .append(partName).append(", ").append(partName)
                            .append("Bytes);").toString());
            }
        }
        /* Output arguments. */
        for( int i = 0 ; i != outputCount ; i ++ ) {
            // Output locals start as fresh holders with no value passed in. The stub call fills
            // them, and printReturnArgumentsForJws reads them back.
            Element part = outputParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");

            if( "xsd:byte".equals(type) ) {
                out.println(new StringBuffer().append("        ByteHolder ").append(partName).append(" = new ByteHolder();").toString());
            } else if( "xsd:unsignedByte".equals(type) ) {
                out.println(new StringBuffer().append("        CharHolder ").append(partName).append(" = new CharHolder();").toString());
            } else if( "xsd:boolean".equals(type) ) {
                out.println(new StringBuffer().append("        BooleanHolder ").append(partName).append(" = new BooleanHolder();").toString());
            } else if( "xsd:short".equals(type) ) {
                out.println(new StringBuffer().append("        ShortHolder ").append(partName).append(" = new ShortHolder();").toString());
            } else if( "xsd:integer".equals(type) ) {
                out.println(new StringBuffer().append("        IntHolder ").append(partName).append(" = new IntHolder();").toString());
            } else if( "xsd:long".equals(type) ) {
                out.println(new StringBuffer().append("        LongHolder ").append(partName).append(" = new LongHolder();").toString());
            } else if( "hrmi:string".equals(type) ) {
                // A fixed-length string output gets a StringHolder sized by hrmi:length, for
                // example new StringHolder(40).
                if( length > 0 )
                    out.println(new StringBuffer().append("        StringHolder ").append(partName).append(" = new StringHolder(").append(length).append(");").toString());
                else
                    out.println(new StringBuffer().append("        StringHolder ").append(partName).append(" = new StringHolder();").toString());
            } else if( "hrmi:file".equals(type) ) {
                out.println(new StringBuffer().append("        HNetFile ").append(partName).append(" = new HNetFile();").toString());
            } else {
                // Unmatched output types are default-constructed under the getHrmiClassName name,
                // just as for inputs.
                out.println(new StringBuffer().append("        ").append(getHrmiClassName(type)).append(" ").append(partName).append(" = new ").append(getHrmiClassName(type)).append("();").toString());
            }
        }
    }

    /**
     *  JWS 클라이언트 인자 출력.
     *
     *  @param out 출력 객체
     *  @param operation 오퍼레이션 엘리먼트
     */
    private void printStubArgumentsForJws( PrintWriter out, Element operation ) {
        // Writes only the argument names, inputs first and then outputs, which is the same order
        // printArguments used for the stub's parameters, so the call lines up with the stub
        // method.
        Element []  inputParts = XPathUtil.selectElements(operation, "input/part");
        Element []  outputParts = XPathUtil.selectElements(operation, "output/part");
        int     inputCount = ((null != inputParts ? inputParts.length : 0));
        int     outputCount = ((null != outputParts ? outputParts.length : 0));
        boolean isFirstParameter = true;

        /* Input arguments. */
        for( int i = 0 ; i != inputCount ; i ++ ) {
            if( !isFirstParameter ) {
                out.print(", ");
            } else {
                isFirstParameter = false;
            }

            Element part = inputParts[i];
            String  partName = part.getAttribute("name");

            out.print(partName);
        }
        /* Output arguments. */
        for( int i = 0 ; i != outputCount ; i ++ ) {
            if( !isFirstParameter ) {
                out.print(", ");
            } else {
                isFirstParameter = false;
            }

            Element part = outputParts[i];
            String  partName = part.getAttribute("name");

            out.print(partName);
        }
    }

    /**
     *  JWS 클라이언트 return 인자 출력.
     *
     *  @param out 출력 객체
     *  @param operation 오퍼레이션 엘리먼트
     */
    private void printReturnArgumentsForJws( PrintWriter out, Element operation ) {
        // Only output parts are returned, in document order. Primitive holders are boxed, strings
        // are unwrapped with getValue, ReturnCode values become Integer, and files and other types
        // are turned into byte arrays by MarshalUtils.toByteArray.
        Element []  outputParts = XPathUtil.selectElements(operation, "output/part");
        int     outputCount = ((null != outputParts ? outputParts.length : 0));
        boolean isFirstParameter = true;

        /* Output arguments. */
        for( int i = 0 ; i != outputCount ; i ++ ) {
            if( !isFirstParameter ) {
                out.print(", ");
            } else {
                isFirstParameter = false;
            }

            Element part = outputParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");

            // Each primitive case boxes the holder's value, for example new
            // Integer(count.getValue()) for an xsd:integer part named count.
            if( "xsd:byte".equals(type) ) {
                out.print(new StringBuffer().append("new Byte(").append(partName).append(".getValue())").toString());
            } else if( "xsd:unsignedByte".equals(type) ) {
                out.print(new StringBuffer().append("new Character(").append(partName).append(".getValue())").toString());
            } else if( "xsd:boolean".equals(type) ) {
                out.print(new StringBuffer().append("new Boolean(").append(partName).append(".getValue())").toString());
            } else if( "xsd:short".equals(type) ) {
                out.print(new StringBuffer().append("new Short(").append(partName).append(".getValue())").toString());
            } else if( "xsd:integer".equals(type) ) {
                out.print(new StringBuffer().append("new Integer(").append(partName).append(".getValue())").toString());
            } else if( "xsd:long".equals(type) ) {
                out.print(new StringBuffer().append("new Long(").append(partName).append(".getValue())").toString());
            } else if( "hrmi:string".equals(type) ) {
                out.print(new StringBuffer().append(partName).append(".getValue()").toString());
            } else if( "hrmi:file".equals(type) ) {
                out.print(new StringBuffer().append("MarshalUtils.toByteArray(").append(partName).append(")").toString());
            } else if( "hrmi:com.hs.frmwk.hnet.ReturnCode".equals(type) ) {
                    out.print(new StringBuffer().append("new Integer(").append(partName).append(".getValue())").toString());
            } else {
                out.print(new StringBuffer().append("MarshalUtils.toByteArray(").append(partName).append(")").toString());
            }
        }
    }

    /**
     *  입력 인자 추가 출력.
     *
     *  @param out 출력 객체
     *  @param inputParts 인풋 파트 엘리먼트 목록
     */
    private void printInParamAddition( PrintWriter out, Element []  inputParts ) {
        // Writes one trans.add line per input part, in document order, inside the generated try
        // block. Primitives are wrapped in their holders, files and other objects are added as
        // they are, and byte arrays are wrapped in ByteArrayHolder.
        int     inputCount = ((null != inputParts ? inputParts.length : 0));

        for( int i = 0 ; i != inputCount ; i ++ ) {
            Element part = inputParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");

            // This indentation places each add statement inside the generated try block of the
            // stub method.
            out.print("            ");

            if( "xsd:byte".equals(type) ) {
                out.println(new StringBuffer().append("trans.add(new ByteHolder(").append(partName).append("));").toString());
            } else if( "xsd:unsignedByte".equals(type) ) {
                out.println(new StringBuffer().append("trans.add(new CharHolder(").append(partName).append("));").toString());
            } else if( "xsd:boolean".equals(type) ) {
                out.println(new StringBuffer().append("trans.add(new BooleanHolder(").append(partName).append("));").toString());
            } else if( "xsd:short".equals(type) ) {
                out.println(new StringBuffer().append("trans.add(new ShortHolder(").append(partName).append("));").toString());
            } else if( "xsd:integer".equals(type) ) {
                out.println(new StringBuffer().append("trans.add(new IntHolder(").append(partName).append("));").toString());
            } else if( "xsd:long".equals(type) ) {
                out.println(new StringBuffer().append("trans.add(new LongHolder(").append(partName).append("));").toString());
            } else if( "hrmi:string".equals(type) ) {
                // A fixed-length input is a StringBuffer, so the generated code converts it with
                // toString and passes the length, for example trans.add(new
                // StringHolder(subject.toString(), 40));.
                if( length > 0 )
                    out.println(new StringBuffer().append("trans.add(new StringHolder(").append(partName).append(".toString(), ").append(length).append("));").toString());
                else
                    out.println(new StringBuffer().append("trans.add(new StringHolder(").append(partName).append("));").toString());
            } else if( "hrmi:file".equals(type) ) {
                out.println(new StringBuffer().append("trans.add(").append(partName).append(");").toString());
            } else {
                // The result is compared with the exact string byte [] that the B case of
                // getHrmiClassName produces. Other array types become Object and are added
                // directly.
                String hrmiClassName = getHrmiClassName(type);

                if( "byte []".equals(hrmiClassName) ) {
                    out.println(new StringBuffer().append("trans.add(new ByteArrayHolder(").append(partName).append("));").toString());
                } else {
                    out.println(new StringBuffer().append("trans.add(").append(partName).append(");").toString());
                }
            }
        }
    }

    /**
     *  출력 인자 추가 출력.
     *
     *  @param out 출력 객체
     *  @param outputParts 아웃풋 파트 엘리먼트 목록
     */
    private void printOutParamAddition( PrintWriter out, Element []  outputParts ) {
        // Registers one transport parameter per output before receiveAll. The caller's own holder
        // is added so it is filled in place, except for fixed-length strings, which get a new
        // StringHolder of that length, and byte arrays, which are wrapped in ByteArrayHolder.
        int     outputCount = ((null != outputParts ? outputParts.length : 0));

        for( int i = 0 ; i != outputCount ; i ++ ) {
            Element part = outputParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");

            out.print("                ");

            // Only strings are tested by name here. Primitive outputs such as xsd:integer reach
            // the else branch, where getHrmiClassName gives integer, so the caller's holder is
            // added directly.
            if( "hrmi:string".equals(type) ) {
                if( length > 0 )
                    out.println(new StringBuffer().append("trans.add(new StringHolder(").append(length).append("));").toString());
                else
                    out.println(new StringBuffer().append("trans.add(").append(partName).append(");").toString());
            } else {
                String hrmiClassName = getHrmiClassName(type);

                if( "byte []".equals(hrmiClassName) ) {
                    out.println(new StringBuffer().append("trans.add(new ByteArrayHolder(").append(partName).append("));").toString());
                } else {
                    out.println(new StringBuffer().append("trans.add(").append(partName).append(");").toString());
                }
            }
        }
    }

    /**
     *  출력 인자를 인자 목록에 다시 추가.
     *
     *  @param out 출력 객체
     *  @param outputParts 아웃풋 파트 엘리먼트 목록
     */
    private void printOutParamToArgAddition( PrintWriter out, Element []  outputParts ) {
        // Runs in the generated code after receiveAll and copies back the results that were not
        // received in place. Fixed-length strings are appended from their StringHolder, and byte
        // arrays are copied into the caller's array. Other outputs need no line, because their
        // holders were filled directly.
        int     outputCount = ((null != outputParts ? outputParts.length : 0));

        // paramList is declared once for each method that has outputs, even when no later output
        // needs a copy step.
        out.println("                java.util.List paramList = trans.getParamList();");

        for( int i = 0 ; i != outputCount ; i ++ ) {
            Element part = outputParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");

            // The index i is the position of the part in the output list. It is written as a
            // literal into the generated paramList.get call.
            if( "hrmi:string".equals(type) ) {
                if( length > 0 ) {
                    out.print("                ");
                    // For an output at index 1 named name, this writes name.append(((StringHolder)
                    // paramList.get( 1)).getValue());.
                    out.println(new StringBuffer().append(partName).append(".append(((StringHolder) paramList.get( ").append(i).append(")).getValue());").toString());
                }
            } else {
                String hrmiClassName = getHrmiClassName(type);

                if( "byte []".equals(hrmiClassName) ) {
                    out.print("                ");
                    // The copy length is the length of the caller's array, so the received array
                    // must be at least that long, or System.arraycopy throws
                    // IndexOutOfBoundsException in the generated code.
                    out.println(new StringBuffer()
                        .append("System.arraycopy(((ByteArrayHolder) paramList.get(")
                        .append(i)
                        .append(")).getValue(), 0, ")
                        .append(partName)
                        .append(", 0, ")
                        .append(partName)
                        .append(".length);")
                        .toString());
                }
            }
        }
    }

    /**
     *  Print usage.
     */
    private static void printUsage() {
        // Usage text goes to standard error, and main exits with status 0 right after it.
        System.err.println("");
        System.err.println("usage: wsdl2java [{-h,--help}] [{-w,--wsdl} wsdl_path] [{-t,--type} port_type_name] [{-v,--verbose}] [{-i,--interface}] [{-s,--stub}] [{-p,--proxy}] [{-b,--basedir} base_dir] [{-a,--hierarchy]");
        System.err.println("");
        System.err.println("For example,");
        System.err.println("\twsdl2java -w services.wsdl -i -s -p -v");
        System.err.println("");
        System.err.println("\tThe above command will generate interfaces, \n\tstubs and proxies with verbose message.");
        System.err.println("");
    }

    /**
     *  프롬프트와 함께 Console 입력.
     *
     *  @param reader BufferedReader
     *  @param message 메시지
     *  @return 입력된 문자열
     *  @exception Exception
     */
    private static String getLineInputWithPrompt( BufferedReader reader, String message )
        throws Exception
    {
        // Returns null at end of input and otherwise the trimmed line. Callers rely on this: a
        // null answer to a yes or no prompt counts as yes, and a null base directory falls back to
        // the temp directory in generate.
        String  input = null;

        // print is used without a newline, so the answer is typed on the same line as the prompt.
        System.out.print(message);

        String  line = reader.readLine();

        if( null != line )
            input = line.trim();

        return input;
    }

    /**
     *  Main method.
     *
     *  @param args arguments.
     */
    public static void main( String []  args )
        throws Exception
    {
        // Each option gets a short and a long form. Boolean options take no value, while wsdl,
        // type and basedir take a string.
        CmdLineParser   parser = new CmdLineParser();
        CmdLineParser.Option help = parser.addBooleanOption('h', "help");
        CmdLineParser.Option wsdl = parser.addStringOption('w', "wsdl");
        CmdLineParser.Option portType = parser.addStringOption('t', "type");
        CmdLineParser.Option verbose = parser.addBooleanOption('v', "verbose");
        CmdLineParser.Option interfc = parser.addBooleanOption('i', "interface");
        CmdLineParser.Option stub = parser.addBooleanOption('s', "stub");
        CmdLineParser.Option proxy = parser.addBooleanOption('p', "proxy");
        CmdLineParser.Option jws = parser.addBooleanOption('j', "jws");
        CmdLineParser.Option basedir = parser.addStringOption('b', "basedir");
        CmdLineParser.Option hierarchy = parser.addBooleanOption('a', "hierarchy");

        // Unknown options or malformed values make parse throw, and that exception propagates out
        // of main.
        parser.parse(args);

        // getOptionValue returns null for options that were not given, which is why every value
        // below is null-checked before it is used.
        Boolean helpMode = (Boolean) parser.getOptionValue(help);
        String  wsdlPath = (String) parser.getOptionValue(wsdl);
        String  portTypeName = (String) parser.getOptionValue(portType);
        Boolean verboseMode = (Boolean) parser.getOptionValue(verbose);
        Boolean interfaceMode = (Boolean) parser.getOptionValue(interfc);
        Boolean stubMode = (Boolean) parser.getOptionValue(stub);
        Boolean proxyMode = (Boolean) parser.getOptionValue(proxy);
        Boolean jwsMode = (Boolean) parser.getOptionValue(jws);
        String  baseDirPath = (String) parser.getOptionValue(basedir);
        Boolean hierarchyMode = (Boolean) parser.getOptionValue(hierarchy);

        // Help takes priority over all other options, even when a WSDL path is also given.
        if( null != helpMode && helpMode ) {
            printUsage();
            System.exit(0);
        } else if( null == wsdlPath ) {
            /*
             * If no WSDL path is specified, wsdl2java command will gather
             * the options interactively.
             */
            System.out.println("---------");
            System.out.println("WSDL2JAVA");
            System.out.println("---------");
            System.out.println("You didn't set any valid parameters.");
            System.out.println("If you want to see help, just add `-h' option.");
            System.out.println("");
            System.out.println("WSDL2JAVA is going to gather information about what you want.");
            System.out.println("");

            // Interactive mode starts only when no WSDL path option was given. All answers are
            // read from standard input, one line per prompt.
            BufferedReader  reader = new BufferedReader(new InputStreamReader(System.in));
            String  wsdlPathIn = getLineInputWithPrompt(reader, "Enter the WSDL document path: ");
            String  portTypeNameIn = getLineInputWithPrompt(reader, "Enter the portType name [ALL]: ");

            // An empty answer becomes null, so generate selects every portType, which matches the
            // [ALL] default in the prompt.
            if( "".equals(portTypeNameIn) )
                portTypeNameIn = null;

            /*
             * 생성 모드 선택.
             */
            boolean interfaceModeIn = !"no".equalsIgnoreCase(
                getLineInputWithPrompt(reader, "Are you want to generate interface code(s)? [YES|no]: "));
            boolean stubModeIn = !"no".equalsIgnoreCase(
                getLineInputWithPrompt(reader, "Are you want to generate stub code(s)? [YES|no]: "));
            boolean proxyModeIn = !"no".equalsIgnoreCase(
                getLineInputWithPrompt(reader, "Are you want to generate proxy code(s)? [YES|no]: "));
            boolean jwsModeIn = !"no".equalsIgnoreCase(
                getLineInputWithPrompt(reader, "Are you want to generate jws code(s)? [YES|no]: "));
            String  baseDirIn = getLineInputWithPrompt(reader, "Enter the base directory path where source files are generated [.]: ");

            // An empty answer means the current directory. End of input gives null instead, and
            // generate then uses the temp directory.
            if( "".equals(baseDirIn) )
                baseDirIn = ".";

            // The WSDL path is checked only after every prompt has been answered. An empty or
            // missing path exits with status -1 without generating anything.
            if( null != wsdlPathIn && !"".equals(wsdlPathIn) ) {
                // Verbose and hierarchy are always off in interactive mode, because no prompt asks
                // for them.
                WsdlToJava   wtj = new WsdlToJava(wsdlPathIn,
                                portTypeNameIn, false,
                                interfaceModeIn, stubModeIn, proxyModeIn,
                                jwsModeIn, baseDirIn, false);

                // Any exception from generate propagates out of main before the exit call below.
                wtj.generate();

                System.exit(0);
            } else {
                System.out.println("");
                System.out.println("Please confirm your options!");
                System.exit(-1);
            }
        } else {
            /*
             * `wsdl2java' command is executed with specified parameters(options).
             */
            WsdlToJava   wtj = new WsdlToJava(wsdlPath,
                            portTypeName,
                            null != verboseMode && verboseMode.booleanValue(),
                            null != interfaceMode && interfaceMode.booleanValue(),
                            null != stubMode && stubMode.booleanValue(),
                            null != proxyMode && proxyMode.booleanValue(),
                            null != jwsMode && jwsMode.booleanValue(),
                            baseDirPath,
                            null != hierarchyMode && hierarchyMode.booleanValue());

            // A null baseDirPath here makes generate write into the temp directory.
            wtj.generate();

            // Exits with status 0 only after generate returns normally. Exceptions from generate
            // leave main before this line.
            System.exit(0);
        }
    }
}
