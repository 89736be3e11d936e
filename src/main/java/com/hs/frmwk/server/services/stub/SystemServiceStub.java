/*
 * Client-side proxy that turns each SystemService call into one request and response exchange over
 * an HNetTransport. Every method follows the same sequence: get a transport, check it against the
 * server marks in ServerConstants, set a numeric command id, add the input values, and send. Then,
 * only when the connection source reports TCP, it adds the caller's output holders and receives
 * into them. Results come back by changing the ReturnCode and holder arguments, not through return
 * values. Exceptions go to handleException from StubBase, and releaseTransport runs on every path.
 */
package com.hs.frmwk.server.services.stub;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.server.ServerConstants;
import com.hs.frmwk.server.services.SystemService;

import org.apache.log4j.Logger;

/**
 * 系统服务代理
 */
public class SystemServiceStub
    extends StubBase implements SystemService {

  static Logger logger = Logger.getLogger(SystemServiceStub.class);

  /**
   * 在服务器端执行脚本
   * @param language String 脚本语言
   * @param script String 脚本内容
   * @param rc ReturnCode 执行结果
   * @param out StringHolder 脚本输出
   * @param err StringHolder 脚本错误输出
   */
  public void eval(String language, String script, ReturnCode rc, StringHolder out,
                   StringHolder err) {
    // Declared outside the try so the variable exists before createTransport runs; the finally
    // block calls releaseTransport without passing this local.
    HNetTransport trans = null;
    try {
      trans = createTransport();
      // If the transport fails this check, nothing is sent, no exception is raised, and rc, out
      // and err keep whatever values the caller gave them.
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // The command id selects the server operation. The ids in this class are 1 to 6, 11 to 15,
        // 21 to 25 and 31 to 33, and no two methods share one, so a new method needs an unused
        // number.
        trans.setCommandId(1);
        // String and primitive arguments are wrapped in new holders, while holder and HNetFile
        // arguments from the caller are added as they are.
        trans.add(new StringHolder(language));
        trans.add(new StringHolder(script));
        // The output holders are added only after this call, so they are not among the values
        // handed to sendAll.
        trans.sendAll(true);
        // Over a connection that is not TCP the method ends after sending, so rc, out and err are
        // never filled in by the server.
        if (getConnectionSource().isViaTcp()) {
          // rc is added first here and in every method of this class, ahead of any other result
          // holder.
          trans.add(rc);
          trans.add(out);
          trans.add(err);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      // Failures from creating the transport, sending or receiving all end up here, which is why
      // eval declares no checked exception.
      handleException(e);
    }
    finally {
      // Runs on every path, including a failed transport check and an exception thrown before any
      // data was sent.
      releaseTransport();
    }
  }

  /**
   * ping服务器
   * @param rc ReturnCode
   */
  public void ping(ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Command 2 carries no arguments; the request is the command id alone, and rc is the only
        // value read back.
        trans.setCommandId(2);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 发送消息
   * @param messageFlag int
   * @param messageType String
   * @param message HNetFile 消息内容
   * @param rc ReturnCode 消息发送结果
   */
  public void sendMulticastMsg(int messageFlag, String messageType, HNetFile message,
                               ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        trans.setCommandId(3);
        // messageFlag goes as an IntHolder and messageType as a StringHolder, ahead of the
        // caller's HNetFile, which is added unwrapped.
        trans.add(new IntHolder(messageFlag));
        trans.add(new StringHolder(messageType));
        trans.add(message);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          // Only the ReturnCode is received; message is an input only and is not read back.
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 发送消息附件
   * @param messageFlag int
   * @param messageType String
   * @param fileSerialNumber int
   * @param fileOffset long
   * @param attachmentFile HNetFile
   * @param rc ReturnCode
   */
  public void sendMulticastAttachment(int messageFlag, String messageType, int fileSerialNumber,
                                      long fileOffset, HNetFile attachmentFile, ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Starts with the same flag and type as command 3, then adds fileSerialNumber and
        // fileOffset before the attachment file.
        trans.setCommandId(4);
        trans.add(new IntHolder(messageFlag));
        trans.add(new StringHolder(messageType));
        trans.add(new IntHolder(fileSerialNumber));
        // fileOffset is a long, so it needs a LongHolder; an offset of 5000000000 would not fit
        // the 2147483647 limit of an IntHolder's int.
        trans.add(new LongHolder(fileOffset));
        trans.add(attachmentFile);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          // Only rc is read back; attachmentFile is sent but not refilled.
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 取消息附件缓存信息
   * @param messageFlag int
   * @param messageType String
   * @param fileSerialNumber int
   * @param rc ReturnCode
   * @param offset LongHolder
   * @param modifiedTime LongHolder
   */
  public void getCachedAttachmentInfo(int messageFlag, String messageType, int fileSerialNumber,
                                      ReturnCode rc, LongHolder offset, LongHolder modifiedTime) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Sends the same flag, type and serial number as command 4 but no offset or file.
        trans.setCommandId(5);
        trans.add(new IntHolder(messageFlag));
        trans.add(new StringHolder(messageType));
        trans.add(new IntHolder(fileSerialNumber));
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          // offset and modifiedTime are caller-owned LongHolders filled after rc; without TCP they
          // keep their earlier values.
          trans.add(offset);
          trans.add(modifiedTime);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 重置服务器日志配置
   * @param rc ReturnCode
   */
  public void resetLoggerConfiguration(ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Like ping, only the command id is sent and only rc comes back.
        trans.setCommandId(6);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 取一批文档信息
   * @param designPaths String
   * @param subdirFlag boolean
   * @param entryType String
   * @param rc ReturnCode
   * @param resultSet HNetMarshalArrayList
   */
  public void getDocumentProperties(String designPaths, boolean subdirFlag, String entryType,
                                    ReturnCode rc, HNetMarshalArrayList resultSet) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // This overload uses command 11 and sends subdirFlag as a BooleanHolder between the two
        // strings. The overload below with the same name uses command 15, so the server can tell
        // them apart.
        trans.setCommandId(11);
        trans.add(new StringHolder(designPaths));
        trans.add(new BooleanHolder(subdirFlag));
        trans.add(new StringHolder(entryType));
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          // resultSet is the caller's list, filled in place after rc.
          trans.add(resultSet);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 取文档信息
   * @param designPaths String
   * @param entryType String
   * @param entryData String
   * @param rc ReturnCode
   * @param resultSet HNetMarshalArrayList
   */
  public void getDocumentProperties(String designPaths, String entryType, String entryData,
                                    ReturnCode rc, HNetMarshalArrayList resultSet) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Three StringHolders go in the order designPaths, entryType, entryData; entryType is
        // second here but third in the command 11 overload.
        trans.setCommandId(15);
        trans.add(new StringHolder(designPaths));
        trans.add(new StringHolder(entryType));
        trans.add(new StringHolder(entryData));
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.add(resultSet);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }
  /**
   * 上传文档
   * @param designPath String
   * @param offset long
   * @param designFile HNetFile
   * @param rc ReturnCode
   */
  public void uploadDocument(String designPath, long offset, HNetFile designFile, ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // The path and a LongHolder offset come before the file. Only rc is read back, so
        // designFile is not changed by this call.
        trans.setCommandId(12);
        trans.add(new StringHolder(designPath));
        trans.add(new LongHolder(offset));
        trans.add(designFile);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 下载文档
   * @param designPath String
   * @param offset long
   * @param rc ReturnCode
   * @param designFile HNetFile
   */
  public void downloadDocument(String designPath, long offset, ReturnCode rc,
                               HNetFile designFile) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Path and offset are sent as in command 12, but designFile is now an output, filled after
        // rc.
        trans.setCommandId(13);
        trans.add(new StringHolder(designPath));
        trans.add(new LongHolder(offset));
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          // designFile must be a usable HNetFile object before the call, because receiveAll fills
          // the holder the caller passed rather than creating one.
          trans.add(designFile);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 删除文档
   * @param designPath String
   * @param subscriptionName String
   * @param rc ReturnCode
   */
  public void removeDocument(String designPath, String subscriptionName, ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Both strings are sent as separate StringHolders, path first; only rc is received.
        trans.setCommandId(14);
        trans.add(new StringHolder(designPath));
        trans.add(new StringHolder(subscriptionName));
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 取XmlRowSet文档的内容
   * @param designPath String
   * @param txnData String
   * @param params ObjectHolder
   * @param rc ReturnCode
   * @param xmlRowSetFile HNetFile
   */
  public void getXmlRowSetFile(String designPath, String txnData, ObjectHolder params,
      ReturnCode rc, HNetFile xmlRowSetFile) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // params is the caller's ObjectHolder, sent unwrapped after the two strings; the result
        // comes back into xmlRowSetFile.
        trans.setCommandId(21);
        trans.add(new StringHolder(designPath));
        trans.add(new StringHolder(txnData));
        trans.add(params);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          // xmlRowSetFile is filled in place, so the caller keeps its own reference to read the
          // content after the call.
          trans.add(xmlRowSetFile);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 更新XmlRowSet文档的内容
   * @param designPath String
   * @param xmlRowSetFile HNetFile
   * @param rc ReturnCode
   */
  public void updateXmlRowSetFile(String designPath, HNetFile xmlRowSetFile, ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Here the file is an input sent after the path, the reverse role from command 21; only rc
        // is read back.
        trans.setCommandId(22);
        trans.add(new StringHolder(designPath));
        trans.add(xmlRowSetFile);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 取RowSet对象
   * @param designPath String
   * @param txnData String
   * @param params ObjectHolder
   * @param rc ReturnCode
   * @param rowsetHolder ObjectHolder
   */
  public void getRowSet(String designPath, String txnData, ObjectHolder params, ReturnCode rc,
                        ObjectHolder rowsetHolder) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Same request layout as command 21, but the result is received into an ObjectHolder
        // rather than an HNetFile.
        trans.setCommandId(24);
        trans.add(new StringHolder(designPath));
        trans.add(new StringHolder(txnData));
        trans.add(params);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          // rowsetHolder is filled after rc; over a connection that is not TCP it keeps whatever
          // it held before.
          trans.add(rowsetHolder);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 更新RowSet
   * @param designPath String
   * @param rowsetHolder ObjectHolder
   * @param rc ReturnCode
   */
  public void updateRowSet(String designPath, ObjectHolder rowsetHolder, ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // rowsetHolder is sent as input here, the reverse of its role in command 24.
        trans.setCommandId(25);
        trans.add(new StringHolder(designPath));
        trans.add(rowsetHolder);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 分发指定路径的多播消息
   * @param messageFilePath String
   * @param rc ReturnCode
   */
  public void dispatchMulticastMessage(String messageFilePath, ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Command ids do not follow declaration order; this method uses 23 although it is declared
        // after the method using 25.
        trans.setCommandId(23);
        trans.add(new StringHolder(messageFilePath));
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 用绑定名绑定对象
   * @param objectName String
   * @param object ObjectHolder
   * @param rc ReturnCode
   */
  public void bindNamingObject(String objectName, ObjectHolder object, ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // The object holder is sent as is after its name; the server returns only rc.
        trans.setCommandId(31);
        trans.add(new StringHolder(objectName));
        trans.add(object);
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 通过绑定名来取绑定的对象
   * @param objectName String
   * @param rc ReturnCode
   * @param object ObjectHolder
   */
  public void lookupNamingObject(String objectName, ReturnCode rc, ObjectHolder object) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        trans.setCommandId(32);
        trans.add(new StringHolder(objectName));
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          // object is filled after rc with whatever the server returns for objectName.
          trans.add(object);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }

  /**
   * 通过绑定名删除绑定的对象
   * @param objectName String
   * @param rc ReturnCode
   */
  public void removeNamingObject(String objectName, ReturnCode rc) {
    HNetTransport trans = null;
    try {
      trans = createTransport();
      if (isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
        // Only the name is sent; rc reports the outcome and no object is returned.
        trans.setCommandId(33);
        trans.add(new StringHolder(objectName));
        trans.sendAll(true);
        if (getConnectionSource().isViaTcp()) {
          trans.add(rc);
          trans.receiveAll();
        }
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    finally {
      releaseTransport();
    }
  }
}
