package com.hs.frmwk.server.services;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;

/**
 * 系统服务 (commands 1-33)
 */
public interface SystemService {
  void eval(String language, String script, ReturnCode rc, StringHolder out, StringHolder err);

  void ping(ReturnCode rc);

  void sendMulticastMsg(int messageFlag, String messageType, HNetFile message, ReturnCode rc);

  void sendMulticastAttachment(int messageFlag, String messageType, int fileSerialNumber,
                               long fileOffset, HNetFile attachmentFile, ReturnCode rc);

  void getCachedAttachmentInfo(int messageFlag, String messageType, int fileSerialNumber,
                               ReturnCode rc, LongHolder offset, LongHolder modifiedTime);

  void resetLoggerConfiguration(ReturnCode rc);

  void getDocumentProperties(String designPaths, boolean subdirFlag, String entryType,
                             ReturnCode rc, HNetMarshalArrayList resultSet);

  void getDocumentProperties(String designPaths, String entryType, String entryData,
                             ReturnCode rc, HNetMarshalArrayList resultSet);

  void uploadDocument(String designPath, long offset, HNetFile designFile, ReturnCode rc);

  void downloadDocument(String designPath, long offset, ReturnCode rc, HNetFile designFile);

  void removeDocument(String designPath, String subscriptionName, ReturnCode rc);

  void getXmlRowSetFile(String designPath, String txnData, ObjectHolder params,
                        ReturnCode rc, HNetFile xmlRowSetFile);

  void updateXmlRowSetFile(String designPath, HNetFile xmlRowSetFile, ReturnCode rc);

  void getRowSet(String designPath, String txnData, ObjectHolder params, ReturnCode rc,
                 ObjectHolder rowsetHolder);

  void updateRowSet(String designPath, ObjectHolder rowsetHolder, ReturnCode rc);

  void dispatchMulticastMessage(String messageFilePath, ReturnCode rc);

  void bindNamingObject(String objectName, ObjectHolder object, ReturnCode rc);

  void lookupNamingObject(String objectName, ReturnCode rc, ObjectHolder object);

  void removeNamingObject(String objectName, ReturnCode rc);
}
