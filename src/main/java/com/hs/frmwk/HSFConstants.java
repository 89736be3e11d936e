package com.hs.frmwk;

/**
 * Return and status codes for network and file failures. The numbers have gaps, e.g. 105, 106 and
 * 109 are unused here, so never derive one code by arithmetic on another.
 */
public interface HSFConstants {

    // Server Return Code and Status
    public final static int HNET_LOW_VERSION    = 102;  // 어플리케이션 버전 불일치
    public final static int HNET_SHORT_SOCKET   = 103;  // 전송중 Socket buffer부족
    public final static int HNET_CONNECT_ERROR  = 104;  // 서버 Connection Error
    public final static int HNET_SERVER_BUSY    = 107;  // 서버 Busy상태
    public final static int HNET_NOT_RESPOND    = 108;  // 서버로부터 응답없음
    public final static int HNET_FOPEN_ERROR    = 110;  // FILE OPEN Error
    public final static int HNET_FLENGTH_ERROR  = 111;
    public final static int HNET_FREAD_ERROR    = 112;  // FILE Read Error
    public final static int HNET_FCREATE_ERROR  = 113;  // FILE Create Error
    public final static int HNET_FWRITE_ERROR   = 114;  // FILE Write Error
    public final static int HNET_SEND_ABORTED   = 116;  // NetFunc Send 실패
    public final static int HNET_RECV_ABORTED   = 117;  // NetFunc Recv 실패
    public final static int HNET_DATASIZE_ERROR = 122;  // wrong data size
    public final static int HNET_ZERO_SEND      = 123;  // zero Bytes are sent
    public final static int HNET_ZERO_RECV      = 124;  // Peer normaly closed
    public final static int HNET_IN_PROGRESS    = 125;  // 수신중...
    public final static int HNET_RECV_ERROR     = 132;  // 데이터 수신 Windows Error
}
