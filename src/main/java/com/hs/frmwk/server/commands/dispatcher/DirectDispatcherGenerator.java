/*
 * Builds server-side dispatcher Java sources from a WSDL file: every portType operation becomes
 * one DirectDispatcherNNNN class implementing Dispatcher. generateAll parses the WSDL and walks
 * each portType and its operations, checks the input-part order, then calls
 * generateDispatcherJavaFile. That method writes the class body in a fixed order: local argument
 * declarations, adding receive holders to the transport, receiving and copying in-values into
 * locals, calling the proxy named by the portType, then sending the out-parameters. The setters
 * must be called before generateAll, because the output directory, the package and the WSDL path
 * are read from fields.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DirectDispatcherGenerator {

    public static void main(String [] args) throws Exception {
        // Three positional arguments are required: the WSDL path, the output directory and the
        // package of the generated classes; with fewer, the process exits with status -1.
        if (args.length < 3) {
            System.err.println("You have to provide WSDL path and Generation Directory!");
            System.err.println("Usage: java DirectDispatcher.Generator wsdlpath generation_dir package");
            System.exit(-1);
        }

        System.out.println("wsdlpath: " + args[0]);
        System.out.println("gendir: " + args[1]);
        System.out.println("pacakge: " + args[2]);

        DirectDispatcherGenerator gen = new DirectDispatcherGenerator();
        gen.setWsdlPath(args[0]);
        gen.setGenerationDirPath(args[1]);
        gen.setPackageName(args[2]);

        // Any failure while generating prints the stack trace and exits with -1, so a build script
        // can detect it; success exits with 0.
        try {
            gen.generateAll();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
        System.exit(0);
    }

    /**
     * Pads command ids to four digits in class and file names, for example 42 becomes
     * DirectDispatcher0042; ids of five or more digits are printed in full.
     */
    private static final NumberFormat commandIdFormat = new DecimalFormat("0000");

    // fields

    private String wsdlPath = null;
    /**
     * The path is kept after '/' has been turned into the platform separator; generationDir is the
     * File built from it, and both are set together by setGenerationDirPath.
     */
    private String generationDirPath = null;
    private File generationDir = null;
    private String packageName = null;

    // members

    public void setWsdlPath(String wsdlPath) {
        this.wsdlPath = wsdlPath;
    }

    public void setGenerationDirPath(String generationDirPath) {
        // Lets callers always write paths with '/'; on a platform whose separator is '\',
        // "gen/src" becomes "gen\src".
        this.generationDirPath = replace(generationDirPath, '/', File.separatorChar);
        this.generationDir = new File(this.generationDirPath);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    // methods

    public void generateAll() throws Exception {
        // portTypes and operations that come back as null are treated as empty, so a WSDL with no
        // portType produces no files.
        Element root = _getWsdlRoot();

        Element [] portTypes = XPathUtil.selectElements(root, "portType");
        int portTypeCount = null == portTypes? 0: portTypes.length;
        for (int i = 0; i != portTypeCount; i++) {
            Element portType = portTypes[i];
            // The hrmi:server value is inserted as-is as the class name of the proxy that each
            // generated dispatcher instantiates.
            String proxyName = portType.getAttribute("hrmi:server");

            Element [] ops = XPathUtil.selectElements(portType, "operation");
            int opCount = null == ops? 0: ops.length;

            for (int j = 0; j != opCount; j++) {
                Element op = ops[j];
                String methodName = op.getAttribute("name");
                // The command id names the generated class and file, so two operations with the
                // same id write the same file and the later one replaces the earlier.
                int commandId = op.getIntAttribute("hrmi:command");

                Element [] inParams = XPathUtil.selectElements(op, "input/part");
                Element [] outParams = XPathUtil.selectElements(op, "output/part");

                // Must run before generation: the generated code reads received values by list
                // position, and it relies on file parameters, which are never added to the
                // transport, coming last.
                this._checkValidArgOrder(inParams);
                this.generateDispatcherJavaFile(commandId, proxyName, methodName, inParams, outParams);
            }
        }
    }

    public Element _getWsdlRoot() throws Exception{
        Parser p = new ParserImpl();
        String wsdlFilePath = replace(this.wsdlPath, '/', File.separatorChar);
        // The stream is closed only after a successful parse; if parse throws, the exception
        // propagates and the stream is left open.
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(wsdlFilePath));
        p.parse(bis);
        bis.close();
        return p.getDocumentElement();
    }

    /**
     * Enforces that all file-typed parts come after every other part. For [int, file, string] the
     * string follows a file, so the whole array goes into InvalidArgumentOrderException; [int,
     * string, file, file] passes, and so does an empty array.
     */
    public void _checkValidArgOrder(Element [] params) throws InvalidArgumentOrderException {
        boolean fileElementStarted = false;
        for (int i = 0; i < params.length; ++i) {
            Element param = params[i];
            String type = param.getAttribute("type");
            if ("hrmi:file".equals(type)
                || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)
                || "hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)) {

                fileElementStarted = true;
            } else {
                if (fileElementStarted) throw new InvalidArgumentOrderException(params);
            }
        }
    }

    private void generateDispatcherJavaFile(int commandId, String proxyName, String methodName, Element [] inParams, Element [] outParams)
    throws Exception {
        File dispFile = this.getDispatcherFile(commandId);
        // FileWriter truncates an existing file, so re-running the generator overwrites earlier
        // output.
        FileWriter fw = new FileWriter(dispFile);
        PrintWriter pw = new PrintWriter(fw);

        pw.println("package " + packageName + ";");
        pw.println("");
        pw.println("import java.io.File;");
        pw.println("import java.util.List;");
        pw.println("import com.hs.frmwk.hnet.*;");
        pw.println("import com.hs.frmwk.hrmi.*;");
        pw.println("import com.hs.frmwk.hnet.transport.HNetTransport;");
        pw.println("import com.hs.frmwk.server.commands.CommandService;");
        pw.println("import com.hs.frmwk.server.commands.Dispatcher;");
        pw.println("");
        // The generated class has a public no-arg constructor and is named by the padded id,
        // matching the file name from getDispatcherFile.
        pw.println("public class DirectDispatcher" + commandIdFormat.format(commandId) + " implements Dispatcher {");
        pw.println("");
        pw.println("    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DirectDispatcher" + commandIdFormat.format(commandId) + ".class);");
        pw.println("");
        pw.println("    public DirectDispatcher" + commandIdFormat.format(commandId) + " () {");
        pw.println("    }");
        pw.println("");
        pw.println("    public void dispatch(final HNetTransport trans, final CommandService service, byte commandMark) {");
        // In the generated code t1 and t2 are only set when info logging is on, so the elapsed
        // time is measured and logged only in that case.
        pw.println("        long t1 = 0L, t2 = 0L;");
        pw.println("        if (logger.isInfoEnabled()) {");
        pw.println("            t1 = System.currentTimeMillis();");
        pw.println("            logger.info(\"STARTS DISPATCHING: #" + commandIdFormat.format(commandId) + "\");");
        pw.println("        }");
        pw.println("");
        pw.println("        // argument definitions...");

        this.printInArgDefinitions(pw, inParams);
        this.printOutArgDefinitions(pw, inParams, outParams);

        pw.println("        // unmarshalling in-parameters...");

        // Receive holders are added to the transport in in-parameter order, before receiveAll is
        // generated, so that the received values land at list index i for argument i.
        this.printInParamAdditions(pw, inParams);

        pw.println("        trans.receiveAll(true);");
        pw.println("        List params = trans.getParamList();");

        // Copies the received values out of the holders into the local args before the generated
        // clearParams call.
        this.printInArgParsings(pw, inParams);

        pw.println("        trans.clearParams();");
        pw.println("        // calling proxy method...");
        // The proxy needs a public no-arg constructor and must extend ProxyBase, because the
        // generated code casts it to ProxyBase to give it the transport.
        pw.println("        " + proxyName + " proxy = new " + proxyName + " ();");
        pw.println("        ((ProxyBase) proxy).setTransport(trans);");

        this.printProxyInvoking(pw, methodName, inParams, outParams);

        pw.println("        // sending out-parameters...");
        pw.println("");

        this.printOutSendings(pw, inParams, outParams);

        pw.println("");
        pw.println("        if (logger.isInfoEnabled()) {");
        pw.println("            t2 = System.currentTimeMillis();");
        pw.println("            logger.info(\"END DISPATCHING: #" + commandIdFormat.format(commandId) + " (laps: \" + (t2 - t1) + \" ms)\");");
        pw.println("        }");
        pw.println("    }");
        pw.println("}");
        pw.close();
        fw.close();
    }

    private File getDispatcherFile(int commandId) {
        // mkdirs runs only when the path is missing or is not a directory; its result is not
        // checked, so a failure shows up later, when the FileWriter cannot open the file.
        if (!this.generationDir.exists() || !this.generationDir.isDirectory()) {
            this.generationDir.mkdirs();
        }
        return new File(this.generationDir, "DirectDispatcher" + commandIdFormat.format(commandId) + ".java");
    }

    /**
     * In-argument i is always declared as local argi; unsignedByte maps to char, and a string with
     * hrmi:length above 0 becomes a StringBuffer with that capacity, which is filled later by
     * append instead of by assignment.
     */
    private void printInArgDefinitions(PrintWriter pw, Element [] inParams) {
        int inParamCount = null == inParams? 0: inParams.length;
        for (int i = 0; i != inParamCount; i++) {
            Element param = inParams[i];
            String type = param.getAttribute("type");
            pw.print("        ");
            if ("xsd:byte".equals(type)) {
                pw.println("byte arg" + i + ";");
            } else if ("xsd:unsignedByte".equals(type)) {
                pw.println("char arg" + i + ";");
            } else if ("xsd:boolean".equals(type)) {
                pw.println("boolean arg" + i + ";");
            } else if ("xsd:short".equals(type)) {
                pw.println("short arg" + i + ";");
            } else if ("xsd:integer".equals(type)) {
                pw.println("int arg" + i + ";");
            } else if ("xsd:long".equals(type)) {
                pw.println("long arg" + i + ";");
            } else if ("hrmi:[B".equals(type)) {
                // The byte array is sized from hrmi:length at generation time; the same array is
                // later wrapped in a ByteArrayHolder and added to the transport.
                pw.println("byte [] arg" + i + " = new byte[" + param.getIntAttribute("hrmi:length") + "];");
            } else if ("hrmi:string".equals(type)) {
                if (param.getIntAttribute("hrmi:length") > 0) {
                    pw.println("StringBuffer arg" + i + " = new StringBuffer(" + param.getIntAttribute("hrmi:length") + ");");
                } else {
                    pw.println("String arg" + i + " = null;");
                }
            } else if ("hrmi:file".equals(type) || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
                // A file argument reads and writes directly on the transport streams instead of
                // going through the parameter list; it is flagged as multicast when the incoming
                // commandMark equals MULTICAST_MARK.
                pw.println("HNetFile arg" + i + " = new HNetFile();");
                pw.println("        arg" + i + ".setInputStream(trans.getInputStream());");
                pw.println("        arg" + i + ".setOutputStream(trans.getOutputStream());");
                pw.println("        arg" + i + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
            } else if ("hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)) {
                pw.println("HNetFileArrayList arg" + i + " = new HNetFileArrayList();");
                pw.println("        arg" + i + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
            } else {
                // Any other type is taken as a class name after the namespace prefix, so
                // "hrmi:com.x.Foo" declares and constructs com.x.Foo; that class needs a no-arg
                // constructor.
                pw.println(getHrmiClassName(type) + " arg" + i + " = new " + getHrmiClassName(type) + "();");
            }
        }
    }

    /**
     * Out-arguments continue the numbering after the in-arguments: with 2 inputs and 1 output, the
     * output is arg2. Scalars are wrapped in Holder objects so the proxy can set their values.
     */
    private void printOutArgDefinitions(PrintWriter pw, Element[] inParams, Element [] outParams) {
        int inParamCount = null == inParams? 0: inParams.length;
        int outParamCount = null == outParams? 0: outParams.length;
        for (int i = inParamCount; i != inParamCount + outParamCount; i++) {
            Element param = outParams[i - inParamCount];
            String type = param.getAttribute("type");
            pw.print("        ");
            if ("xsd:byte".equals(type)) {
                pw.println("ByteHolder arg" + i + " = new ByteHolder();");
            } else if ("xsd:unsignedByte".equals(type)) {
                pw.println("CharHolder arg" + i + " = new CharHolder();");
            } else if ("xsd:boolean".equals(type)) {
                pw.println("BooleanHolder arg" + i + " = new BooleanHolder();");
            } else if ("xsd:short".equals(type)) {
                pw.println("ShortHolder arg" + i + " = new ShortHolder();");
            } else if ("xsd:integer".equals(type)) {
                pw.println("IntHolder arg" + i + " = new IntHolder();");
            } else if ("xsd:long".equals(type)) {
                pw.println("LongHolder arg" + i + " = new LongHolder();");
            } else if ("hrmi:[B".equals(type)) {
                pw.println("byte [] arg" + i + " = new byte[" + param.getIntAttribute("hrmi:length") + "];");
            } else if ("hrmi:string".equals(type)) {
                if (param.getIntAttribute("hrmi:length") > 0) {
                    pw.println("StringBuffer arg" + i + " = new StringBuffer(" + param.getIntAttribute("hrmi:length") + ");");
                } else {
                    // Without a positive length, a string output uses a StringHolder; with one, it
                    // uses a StringBuffer that is later sent as a fixed-length StringHolder.
                    pw.println("StringHolder arg" + i + " = new StringHolder();");
                }
            } else if ("hrmi:file".equals(type) || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
                // Unlike the in-file case, an output HNetFile gets only the transport streams and
                // no multicast flag.
                pw.println("HNetFile arg" + i + " = new HNetFile();");
                pw.println("        arg" + i + ".setInputStream(trans.getInputStream());");
                pw.println("        arg" + i + ".setOutputStream(trans.getOutputStream());");
            } else {
                pw.println(getHrmiClassName(type) + " arg" + i + " = new " + getHrmiClassName(type) + "();");
            }
        }
    }

    /**
     * Each branch chooses the holder the transport fills for that part; strings with a positive
     * length pass it on, so the holder knows the fixed size.
     */
    private void printInParamAdditions(PrintWriter pw, Element [] inParams) {
        int inParamCount = null == inParams? 0: inParams.length;
        for (int i = 0; i != inParamCount; i++) {
            String type = inParams[i].getAttribute("type");
            if ("xsd:byte".equals(type)) {
                pw.println("        trans.add(new ByteHolder());");
            } else if ("xsd:unsignedByte".equals(type)) {
                pw.println("        trans.add(new CharHolder());");
            } else if ("xsd:boolean".equals(type)) {
                pw.println("        trans.add(new BooleanHolder());");
            } else if ("xsd:short".equals(type)) {
                pw.println("        trans.add(new ShortHolder());");
            } else if ("xsd:integer".equals(type)) {
                pw.println("        trans.add(new IntHolder());");
            } else if ("xsd:long".equals(type)) {
                pw.println("        trans.add(new LongHolder());");
            } else if ("hrmi:[B".equals(type)) {
                pw.println("        trans.add(new ByteArrayHolder(arg" + i + "));");
            } else if ("hrmi:string".equals(type)) {
                if (inParams[i].getIntAttribute("hrmi:length") > 0) {
                    pw.println("        trans.add(new StringHolder(" + inParams[i].getIntAttribute("hrmi:length") + "));");
                } else {
                    pw.println("        trans.add(new StringHolder());");
                }
            } else if ("hrmi:file".equals(type)
                       || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)
                       || "hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)
                       || "hrmi:com.hs.frmwk.hnet.HNetMarshalArrayList".equals(type)) {
                // file and list parameters are not added to the transport
            } else {
                // Custom-typed arguments are added as the objects themselves and are not read back
                // in printInArgParsings, so the received data has to arrive in that instance.
                pw.println("        trans.add(arg" + i + ");");
            }
        }
    }

    /**
     * Only scalar and string parts are copied from the list; byte-array, file and custom parts
     * have no branch and keep the objects created at declaration.
     */
    private void printInArgParsings(PrintWriter pw, Element [] inParams) {
        int inParamCount = null == inParams? 0: inParams.length;
        for (int i = 0; i != inParamCount; i++) {
            String type = inParams[i].getAttribute("type");
            if ("xsd:byte".equals(type)) {
                pw.println("        arg" + i + " = ((ByteHolder) params.get(" + i + ")).getValue();");
            } else if ("xsd:unsignedByte".equals(type)) {
                pw.println("        arg" + i + " = ((CharHolder) params.get(" + i + ")).getValue();");
            } else if ("xsd:boolean".equals(type)) {
                pw.println("        arg" + i + " = ((BooleanHolder) params.get(" + i + ")).getValue();");
            } else if ("xsd:short".equals(type)) {
                pw.println("        arg" + i + " = ((ShortHolder) params.get(" + i + ")).getValue();");
            } else if ("xsd:integer".equals(type)) {
                pw.println("        arg" + i + " = ((IntHolder) params.get(" + i + ")).getValue();");
            } else if ("xsd:long".equals(type)) {
                pw.println("        arg" + i + " = ((LongHolder) params.get(" + i + ")).getValue();");
            } else if ("hrmi:string".equals(type)) {
                if (inParams[i].getIntAttribute("hrmi:length") > 0) {
                    // A fixed-length string is appended into the pre-sized StringBuffer, while a
                    // variable-length one replaces the null String.
                    pw.println("        arg" + i + ".append(((StringHolder) params.get(" + i + ")).getValue());");
                } else {
                    pw.println("        arg" + i + " = ((StringHolder) params.get(" + i + ")).getValue();");
                }
            }
        }
    }

    private void printProxyInvoking(PrintWriter pw, String methodName, Element [] inParams, Element [] outParams) {
        pw.print("        proxy." + methodName + " ( ");
        // All in- and out-arguments are passed in index order: 2 inputs and 1 output give "proxy.m
        // ( arg0 ,arg1 ,arg2);", and none gives "proxy.m ( );".
        int paramCount = (null == inParams? 0: inParams.length) + (null == outParams? 0: outParams.length);
        for (int i = 0; i != paramCount; i++) {
            if (0 != i) pw.print(" ,");
            pw.print("arg" + i);
        }
        pw.println(");");
    }

    private void printOutSendings(PrintWriter pw, Element[] inParams, Element [] outParams) {
        int inParamCount = null == inParams? 0: inParams.length;
        int outParamCount = null == outParams? 0: outParams.length;
        pw.println("        boolean canContinue = true;");
        // Out-parameters are added and sent only when commandMark is SYNC_COMMAND_MARK; for any
        // other mark the generated method returns without replying.
        pw.println("        if (HNetConstants.SYNC_COMMAND_MARK == commandMark) {");
        for (int i = inParamCount; i != inParamCount + outParamCount; i++) {
            Element param = outParams[i - inParamCount];
            String type = param.getAttribute("type");
            int len = param.getIntAttribute("hrmi:length");
            if ("hrmi:string".equals(type) && len > 0) {
                // A fixed-length string output is converted from its StringBuffer with toString
                // and sent with the declared length.
                pw.println("            if (canContinue) trans.add(new StringHolder(arg" + i + ".toString(), " + len + "));");
            } else if ("hrmi:[B".equals(type)) {
                pw.println("            if (canContinue) trans.add(new ByteArrayHolder(arg" + i + "));");
            } else {
                pw.println("            if (canContinue) trans.add(arg" + i + ");");
            }
            // The check runs after the ReturnCode itself is added, so the code is always sent.
            // With FAULT_SKIP_NEXT_PARAMS and a value other than 0 or SUCCESS_SUCCESS, canContinue
            // becomes false and every later output is skipped, but sendAll still runs.
            if ("com.hs.frmwk.hnet.ReturnCode".equals(getHrmiClassName(type))) { // for return code with fault option
                pw.println("            int rc" + i + " = arg" + i + ".getValue();");
                pw.println("            int faultAction" + i + " = arg" + i + ".getFaultActionOption();");
                pw.println("            if (faultAction" + i + " == ReturnCode.FAULT_SKIP_NEXT_PARAMS) {");
                pw.println("                canContinue = (0 == rc" + i + " || ReturnCode.SUCCESS_SUCCESS == rc" + i + ");");
                pw.println("            }");
            }
        }
        pw.println("            trans.sendAll();");
        pw.println("        }");
    }

    private String getHrmiClassName(String hrmiFQN) {
        // Drops everything up to and including the first colon:
        // "hrmi:com.hs.frmwk.hnet.ReturnCode" becomes "com.hs.frmwk.hnet.ReturnCode", and a name
        // without a colon is returned unchanged.
        int offset = hrmiFQN.indexOf(':');
        return (-1 != offset) ? hrmiFQN.substring(offset + 1): hrmiFQN;
    }

    private static String replace(String source, char find, char replace) {
        int offset = source.indexOf(find);
        // When find does not occur, the original string is returned without copying; otherwise
        // every occurrence is replaced in a copy, so "a/b/c" with '/' and '\' becomes "a\b\c".
        if (-1 != offset) {
            int start = 0;
            StringBuffer sb = new StringBuffer(source);
            while (-1 != offset) {
                sb.setCharAt(offset, replace);
                start = offset + 1;
                // The search resumes just past the last match in the unmodified source, so indexes
                // stay valid and no character is visited twice.
                offset = source.indexOf(find, start);
            }
            return sb.toString();
        } else {
            return source;
        }
    }

} // end of class
