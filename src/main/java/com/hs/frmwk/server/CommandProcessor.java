package com.hs.frmwk.server;

import com.hs.frmwk.server.commands.CommandServiceSelector;

import java.net.Socket;

/**
 * Handles one accepted client socket per process call; the setters configure it beforehand. Both
 * timeouts are in milliseconds: one covers reading the requested command ID, the other command
 * processing. The header-without-command-ID mode decides which one is in force while the ID is
 * read.
 */
public interface CommandProcessor {

	/**
	 * 명령어 서비스 선택자를 지정한다.
	 *
	 *
	 * @param selector 명령어 서비스 선택자
	 */
	public void setCommandServiceSelector(CommandServiceSelector selector);

	/**
	 * header without command ID 모드를 지정한다.
	 *
	 *
	 * @param headerWithoutRequestedCommandId header without command id 모드값
	 */
	public void setHeaderWithoutRequestedCommandId(boolean headerWithoutRequestedCommandId);

	/**
	 * header without command ID 모드를 반환한다.
	 *
	 *
	 * @return header without command id 모드값
	 */
	public boolean getHeaderWithoutRequestedCommandId();

	/**
	 * 명령어 처리시 타임아웃(millisecond)을 지정한다.
	 *
	 *
	 * @param connectionTimeout 명령어 처리시 타임아웃(millisecond)
	 */
	public void setConnectionTimeout(int connectionTimeout);

	/**
	 * 명령어 처리시 타임아웃(millisecond)을 반환한다.
	 *
	 *
	 * @return 명령어 처리시 타임아웃(millisecond)
	 */
	public int getConnectionTimeout();

	/**
	 * 요청 명령어 ID 수신을 위한 타임아웃(millisecond)을 지정한다.
	 *
	 *
	 * @param connectionTimeoutForHeader 요청 명령어 ID 수신을 위한 타임아웃(millisecond)
	 */
	public void setConnectionTimeoutForHeader(int connectionTimeoutForHeader);

	/**
	 * 요청 명령어 ID 수신을 위한 타임아웃(millisecond)을 반환한다.
	 *
	 *
	 * @return 요청 명령어 ID 수신을 위한 타임아웃(millisecond)
	 */
	public int getConnectionTimeoutForHeader();

	/**
	 * 접속 모니터링 모드를 지정한다.
	 *
	 *
	 * @param accessMonitoring 접속 모니터링 모드값
	 */
	public void setAccessMonitoring(boolean accessMonitoring);

	/**
	 * 접속 모니터링 모드를 반환한다.
	 *
	 *
	 * @return 접속 모니터링 모드값
	 */
	public boolean getAccessMonitoring();

	/**
	 * 프로세서를 시작한다.
	 *
	 * @param soc 클라이언트 소켓
	 */
	public void process(Socket soc);

}
