package com.hs.frmwk.server.services.impl;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.Prop;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.store.HNetFileStoreToInMemoryFile;
import com.hs.frmwk.hnet.store.InMemoryFile;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.util.DataChecksum;
import com.hs.frmwk.hnet.util.DataChecksumFactory;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;
import com.hs.frmwk.server.multicast.MulticastInputStream;
import com.hs.frmwk.server.services.SystemService;
import com.hs.frmwk.shell.Shell;
import com.hs.frmwk.sql.CachedRowSet;
import com.hs.frmwk.sql.XmlRowSet;
import com.hs.frmwk.util.StringUtils;

import bsh.Interpreter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 系统服务的服务器端 (the class the WSDL names for the SystemService commands)
 */
public class SystemServiceImpl extends ProxyBase implements SystemService {
  static Logger logger = Logger.getLogger(SystemServiceImpl.class);

  /**
   * Runs a script in a new interpreter of the server's shell (JNDI "shell"), capturing its output.
   */
  public void eval(String language, String script, ReturnCode rc, StringHolder out,
                   StringHolder err) {
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    try {
      Shell shell = (Shell) new InitialContext().lookup("shell");
      Interpreter interpreter = shell.getNewInterpreter();
      interpreter.setOut(new PrintStream(outBytes, true));
      interpreter.setErr(new PrintStream(errBytes, true));
      interpreter.eval(script);
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("eval failed: " + e.getMessage());
      new PrintStream(errBytes, true).print(e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
    out.setValue(outBytes.toString());
    err.setValue(errBytes.toString());
  }

  /**
   * Answers success.
   */
  public void ping(ReturnCode rc) {
    rc.setValue(ReturnCode.SUCCESS_SUCCESS);
  }

  /**
   * Stores a multicasted message file as &lt;multicast.dir&gt;/in/&lt;messageFlag (sender id)&gt;/&lt;messageType
   * (its file name)&gt; and dispatches it (dispatchMulticastMessage).
   */
  public void sendMulticastMsg(int messageFlag, String messageType, HNetFile message, ReturnCode rc) {
    try {
      File file = multicastInFile(messageFlag, messageType, 0);
      message.setFileStore(new HNetFileStoreToFile(file));
      message.receive();
      dispatchMulticastMessage(file.getPath(), rc);
    }
    catch (Exception e) {
      logger.warn("Cannot receive multicast message " + messageType + ": " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Stores attachment fileSerialNumber of a multicasted message from fileOffset on, beside the message file
   * (&lt;messageType&gt;.d/&lt;messageType&gt;.&lt;fileSerialNumber&gt;).
   */
  public void sendMulticastAttachment(int messageFlag, String messageType, int fileSerialNumber,
                                      long fileOffset, HNetFile attachmentFile, ReturnCode rc) {
    try {
      File file = multicastInFile(messageFlag, messageType, fileSerialNumber);
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      raf.setLength(fileOffset);
      raf.close();
      HNetFileStoreToFile store = new HNetFileStoreToFile(file);
      store.setAppendMode(true);
      attachmentFile.setFileStore(store);
      attachmentFile.receive();
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot receive multicast attachment " + messageType + "." + fileSerialNumber + ": " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Answers how many bytes of an attachment of a multicasted message are stored (offset) and when they were written.
   */
  public void getCachedAttachmentInfo(int messageFlag, String messageType, int fileSerialNumber,
                                      ReturnCode rc, LongHolder offset, LongHolder modifiedTime) {
    try {
      File file = multicastInFile(messageFlag, messageType, fileSerialNumber);
      offset.setValue(file.length());
      modifiedTime.setValue(file.lastModified());
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot find multicast attachment " + messageType + "." + fileSerialNumber + ": " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Dispatches a multicasted message file as the call it holds (mark 2, no answer); its HNetFile parameters
   * are read from the attachments beside it.
   */
  public void dispatchMulticastMessage(String messageFilePath, ReturnCode rc) {
    MulticastInputStream in = null;
    try {
      in = new MulticastInputStream(new File(messageFilePath));
      final InputStream messageIn = in;
      CommandIdHolder commandId = new CommandIdHolder();
      commandId.unmarshal(in);
      CommandServiceSelector selector = (CommandServiceSelector) new InitialContext().lookup("COMMAND-SERVICE-SELECTOR");
      CommandService service = selector.selectService(commandId.getValue());
      if (null == service) {
        rc.setValue(ReturnCode.UNKNOWN_FUNCTION_CODE);
        return;
      }
      HNetTransport trans = HNetTransportFactory.getFactory().getTransport();
      trans.setChannel(new HNetChannel() {
        public Object getChannelSource() { return messageIn; }
        public InputStream getInputStream() { return messageIn; }
        public OutputStream getOutputStream() { return null; }
        public void setNext(HNetChannel next) { }
        public HNetChannel getNext() { return null; }
        public void setDirty(boolean dirty) { }
      });
      trans.setContextCommandId(commandId.getValue());
      Dispatcher dispatcher = service.getDirectDispatcher();
      if (null == dispatcher) {
        new ReflectDispatcher().dispatch(trans, service, commandId.getCommandMark());
      }
      else {
        dispatcher.dispatch(trans, null, commandId.getCommandMark());
      }
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot dispatch multicast message " + messageFilePath + ": " + e.getMessage(), e);
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
    finally {
      if (null != in) {
        try { in.close(); } catch (Exception e) { }
      }
    }
  }

  /**
   * &lt;multicast.dir&gt;/in/&lt;senderId&gt;/&lt;name&gt;, or its attachment n (n &gt; 0), with its directory made.
   */
  private static File multicastInFile(int senderId, String name, int n) throws NamingException {
    File dir = new File(new File((String) new InitialContext().lookup(HNetConstants.MULTICAST_DIR_PATH),
        HNetConstants.MULTICAST_IN), String.valueOf(senderId));
    File file = (n > 0) ? new File(new File(dir, name + HNetConstants.MULTICAST_ATT_DIR_POSTFIX), name + "." + n)
        : new File(dir, name);
    file.getParentFile().mkdirs();
    return file;
  }

  /**
   * Reloads log4j from the URL of system property log4j.configuration.
   */
  public void resetLoggerConfiguration(ReturnCode rc) {
    try {
      URL url = new URL(System.getProperty("log4j.configuration"));
      LogManager.resetConfiguration();
      PropertyConfigurator.configure(url);
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot reset logger configuration: " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Lists the properties (name, length, lastModified, checksum) of the documents at the paths of
   * designPaths, separated by the characters of entryType (":" as ReplicationJob sends it). A file
   * gives its own entry; a directory gives the entries of its files if subdirFlag is set.
   */
  public void getDocumentProperties(String designPaths, boolean subdirFlag, String entryType,
                                    ReturnCode rc, HNetMarshalArrayList resultSet) {
    String[] paths = StringUtils.split(designPaths, entryType);
    rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    for (int i = 0; i < paths.length; i++) {
      if (!addDocumentProperties(paths[i], subdirFlag, null, null, resultSet)) {
        rc.setValue(ReturnCode.HOMS_CANNOT_OPEN_FILE);
      }
    }
  }

  /**
   * Lists as command 11 (a directory gives its files) the entries of designPaths whose property
   * named entryType (e.g. "name", "checksum") has the value entryData.
   */
  public void getDocumentProperties(String designPaths, String entryType, String entryData,
                                    ReturnCode rc, HNetMarshalArrayList resultSet) {
    rc.setValue(addDocumentProperties(designPaths, true, entryType, entryData, resultSet)
        ? ReturnCode.SUCCESS_SUCCESS : ReturnCode.HOMS_CANNOT_OPEN_FILE);
  }

  /**
   * Receives designFile into the file designPath from offset on (the file is cut at offset and the
   * content appended), creating its directory.
   */
  public void uploadDocument(String designPath, long offset, HNetFile designFile, ReturnCode rc) {
    try {
      File f = new File(StringUtils.replaceByProperties(designPath)).getAbsoluteFile();
      f.getParentFile().mkdirs();
      HNetFileStoreToFile store = new HNetFileStoreToFile(f);
      if (offset > 0L) {
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(offset);
        raf.close();
        store.setAppendMode(true);
      }
      designFile.setFileStore(store);
      designFile.receive();
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot upload document: " + designPath, e);
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Sends the file designPath from offset on as designFile.
   */
  public void downloadDocument(String designPath, long offset, ReturnCode rc, HNetFile designFile) {
    File f = new File(StringUtils.replaceByProperties(designPath));
    if (f.isFile()) {
      designFile.setFileStore(new HNetFileStoreToFile(f, offset));
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    else {
      rc.setValue(ReturnCode.HOMS_CANNOT_OPEN_FILE);
    }
  }

  /**
   * Deletes the file designPath (file documents have no subscriptions: subscriptionName is not used).
   */
  public void removeDocument(String designPath, String subscriptionName, ReturnCode rc) {
    File f = new File(StringUtils.replaceByProperties(designPath));
    rc.setValue(f.isFile() && f.delete() ? ReturnCode.SUCCESS_SUCCESS : ReturnCode.HOMS_CANNOT_OPEN_FILE);
  }

  /**
   * Binds (or rebinds) the object under objectName in the server's JNDI.
   */
  public void bindNamingObject(String objectName, ObjectHolder object, ReturnCode rc) {
    try {
      new InitialContext().rebind(objectName, object.getValue());
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot bind " + objectName + ": " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Looks objectName up in the server's JNDI; an unknown name gives FAILURE_FAILURE.
   */
  public void lookupNamingObject(String objectName, ReturnCode rc, ObjectHolder object) {
    try {
      object.setValue(new InitialContext().lookup(objectName));
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Unbinds objectName from the server's JNDI.
   */
  public void removeNamingObject(String objectName, ReturnCode rc) {
    try {
      new InitialContext().unbind(objectName);
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot unbind " + objectName + ": " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Runs the query txnData (its parameters: the List in params) on the DataSource bound in JNDI
   * under designPath and answers the rows as an XmlRowSet document.
   */
  public void getXmlRowSetFile(String designPath, String txnData, ObjectHolder params,
      ReturnCode rc, HNetFile xmlRowSetFile) {
    try {
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      ((XmlRowSet) query(designPath, txnData, params, new XmlRowSet())).writeXml(xml);
      xmlRowSetFile.setFileStore(new HNetFileStoreToInMemoryFile(new InMemoryFile(xml.toByteArray())));
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot get XmlRowSet from " + designPath + ": " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Writes the changed rows of the XmlRowSet document to the DataSource bound under designPath.
   */
  public void updateXmlRowSetFile(String designPath, HNetFile xmlRowSetFile, ReturnCode rc) {
    try {
      InMemoryFile xml = new InMemoryFile();
      xmlRowSetFile.setFileStore(new HNetFileStoreToInMemoryFile(xml));
      xmlRowSetFile.receive();
      XmlRowSet xrs = new XmlRowSet();
      xrs.readXml(new ByteArrayInputStream(xml.toByteArray()));
      acceptChanges(designPath, xrs);
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot update XmlRowSet of " + designPath + ": " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Runs the query txnData (its parameters: the List in params) on the DataSource bound in JNDI
   * under designPath and answers the rows as a CachedRowSet.
   */
  public void getRowSet(String designPath, String txnData, ObjectHolder params, ReturnCode rc,
                        ObjectHolder rowsetHolder) {
    try {
      rowsetHolder.setValue(query(designPath, txnData, params, new CachedRowSet()));
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot get RowSet from " + designPath + ": " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /**
   * Writes the changed rows of the CachedRowSet in rowsetHolder to the DataSource bound under designPath.
   */
  public void updateRowSet(String designPath, ObjectHolder rowsetHolder, ReturnCode rc) {
    try {
      acceptChanges(designPath, (CachedRowSet) rowsetHolder.getValue());
      rc.setValue(ReturnCode.SUCCESS_SUCCESS);
    }
    catch (Exception e) {
      logger.warn("Cannot update RowSet of " + designPath + ": " + e.getMessage());
      rc.setValue(ReturnCode.FAILURE_FAILURE);
    }
  }

  /*
   * Fills crs with the rows of the query sql on the data source bound under dataSourceName.
   */
  private static CachedRowSet query(String dataSourceName, String sql, ObjectHolder params,
                                    CachedRowSet crs) throws Exception {
    Connection cn = ((DataSource) new InitialContext().lookup(dataSourceName)).getConnection();
    try {
      PreparedStatement ps = cn.prepareStatement(sql);
      List values = (List) params.getValue();
      for (int i = 0; null != values && i < values.size(); i++) {
        ps.setObject(i + 1, values.get(i));
      }
      ResultSet rs = ps.executeQuery();
      crs.setCommand(sql);
      crs.populate(rs);
      rs.close();
      ps.close();
      return crs;
    }
    finally {
      cn.close();
    }
  }

  /*
   * Writes the changes of crs to the data source bound under dataSourceName in one transaction.
   */
  private static void acceptChanges(String dataSourceName, CachedRowSet crs) throws Exception {
    Connection cn = ((DataSource) new InitialContext().lookup(dataSourceName)).getConnection();
    try {
      cn.setAutoCommit(false);
      crs.acceptChanges(cn);
      cn.commit();
    }
    catch (Exception e) {
      cn.rollback();
      throw e;
    }
    finally {
      cn.close();
    }
  }

  /*
   * Adds to resultSet the entries of path (its files if it is a directory and subdirFlag is set)
   * whose property key has the given value (all if key is null); false if path does not exist
   * or its directory cannot be read.
   */
  private static boolean addDocumentProperties(String path, boolean subdirFlag, String key,
                                               String value, HNetMarshalArrayList resultSet) {
    File f = new File(StringUtils.replaceByProperties(path));
    if (!f.exists()) {
      return false;
    }
    File[] files = (subdirFlag && f.isDirectory()) ? f.listFiles() : new File[] {f};
    if (null == files) {
      return false;
    }
    for (int i = 0; i < files.length; i++) {
      if (files[i] != f && !files[i].isFile()) {
        continue;
      }
      Prop p = new Prop();
      p.set("name", files[i].getName());
      p.set("length", Long.toString(files[i].length()));
      p.set("lastModified", Long.toString(files[i].lastModified()));
      if (files[i].isFile()) {
        DataChecksum dc = newDataChecksum();
        dc.update(files[i]);
        p.set("checksum", Long.toString(dc.getValue()));
      }
      if (null == key || String.valueOf(value).equals(p.get(key))) {
        resultSet.add(p);
      }
    }
    return true;
  }

  /*
   * The default checksum of the "datachecksums" map the server initializer binds, else the factory's.
   */
  private static DataChecksum newDataChecksum() {
    try {
      Map map = (Map) new InitialContext().lookup("datachecksums");
      return (DataChecksum) ((Class) map.get("default.checksum")).newInstance();
    }
    catch (Exception e) {
      return DataChecksumFactory.getInstance();
    }
  }
}
