/*
 * Holds shared server values: accepted server marks, a 4000 ms header timeout, start command id
 * 9999 and the main thread pool resource name.
 */
package com.hs.frmwk.server;

public class ServerConstants
{
  public static final byte[] VALID_SERVER_MARKS = {'f'};
  public static final int VALID_SERVER_MARKS_LEN = 1;
  public static final int DEFAULT_CONNECT_TIMEOUT_FOR_HEADER = 4 * 1000;
  public static final int SOPOOL_START_COMMAND_ID = 9999;
  public static final String MAIN_TPOOL_RES_NAME = "threadpool.main";
}
