package com.hs.frmwk.server;

import com.hs.frmwk.hnet.CommandIdFormatter;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.tcp.HNetSocketChannel;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.server.thread.ThreadPool;

import java.net.Socket;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Serves one command per connection. It sends the valid server mark, reads a 5-byte command
 * header, dispatches to the selected service and closes the socket. The pooling command instead
 * hands the open socket and streams to the main thread pool.
 */
public class HNetProcessor implements CommandProcessor {
	/**
	 * log4j 출력기
	 */
	static Logger logger = Logger.getLogger(HNetProcessor.class);

	/**
	 * 명령어 서비스 선택자
	 */
	private CommandServiceSelector selector = null;

	/**
	 * HNet 트랜스포트 팩토리
	 */
	private HNetTransportFactory factory = null;

	/**
	 * 기본 디스패처
	 */
	private Dispatcher defaultDispatcher = null;

	/**
	 * 명령어 처리시 타임아웃 설정(millisecond)
	 */
	private int connectionTimeout = 0;

	/**
	 * 요청 명령어 ID 수신을 위한 타임아웃(millisecond)
	 */
	private int connectionTimeoutForHeader = ServerConstants.DEFAULT_CONNECT_TIMEOUT_FOR_HEADER;

	/**
	 * HNet header에 요청 명령어 ID가 없이 바로 파라미터 헤더부가 붙는 경우인지 모드
	 */
	private boolean headerWithoutRequestedCommandId = true;

	/**
	 * 액세스 모니터링 모드인지 여부
	 */
	private boolean accessMonitoring = false;

	/**
	 * 메인 풀 쓰레드풀
	 */
	private ThreadPool mainThreadPool = null;

	/**
	 * 풀 타입의 HNet 프로세서
	 */
	private PoolingHNetProcessor poolingProcessor = null;

	/**
	 * HNet Processor 생성자
	 *
	 */
	public HNetProcessor() {
		super();
		factory = HNetTransportFactory.getFactory();
		defaultDispatcher = new ReflectDispatcher();
	}

	/**
	 * 명령어 처리시 Timeout 설정(millisecond)값을 설정한다.
	 *
	 * @param connectionTimeout 명령어 처리시 Timeout 설정(millisecond)값
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * 명령어 처리시 Timeout 설정(millisecond)값을 반환한다.
	 *
	 * @return 명령어 처리시 Timeout 설정(millisecond)값
	 */
	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}

	/**
	 * 요청 명령어 ID 수신을 위한 타임아웃(millisecond)값을 설정한다.
	 *
	 * @param connectionTimeoutForHeader 요청 명령어 ID 수신을 위한 타임아웃(millisecond)값
	 */
	public void setConnectionTimeoutForHeader(int connectionTimeoutForHeader) {
		this.connectionTimeoutForHeader = connectionTimeoutForHeader;
	}

	/**
	 * 요청 명령어 ID 수신을 위한 타임아웃(millisecond)값을 반환한다.
	 *
	 * @return 요청 명령어 ID 수신을 위한 타임아웃(millisecond)값
	 */
	public int getConnectionTimeoutForHeader() {
		return this.connectionTimeoutForHeader;
	}


	/**
	 * HNet header에 요청 명령어 ID가 없이 바로 파라미터 헤더부가 붙는 경우인지 모드를 지정한다.
	 *
	 * @param headerWithoutRequestedCommandId HNet header에 요청 명령어 ID가 없이 바로 파라미터 헤더부가 붙는 경우인지 모드
	 */
	public void setHeaderWithoutRequestedCommandId(boolean headerWithoutRequestedCommandId) {
		this.headerWithoutRequestedCommandId = headerWithoutRequestedCommandId;
	}

	/**
	 * HNet header에 요청 명령어 ID가 없이 바로 파라미터 헤더부가 붙는 경우인지 모드를 반환한다.
	 *
	 * @return HNet header에 요청 명령어 ID가 없이 바로 파라미터 헤더부가 붙는 경우인지 모드
	 */
	public boolean getHeaderWithoutRequestedCommandId() {
		return this.headerWithoutRequestedCommandId;
	}

	/**
	 * 액세스 모니터링 모드인지를 지정한다.
	 *
	 * @param accessMonitoring 액세스 모니터링 모드인지
	 */
	public void setAccessMonitoring(boolean accessMonitoring) {
		this.accessMonitoring = accessMonitoring;
	}

	public boolean getAccessMonitoring() {
		return this.accessMonitoring;
	}

	/**
	 * 클라이언트가 서버에 접속 후 동작하는 함수
	 *
	 * @param soc 클라이언트 소켓
	 */
	public void process(Socket soc) {
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer().append("Socket accepted: ").append(soc).toString());
		}
		HNetTransport trans = factory.getTransport();
		trans.setChannel(new HNetSocketChannel(soc));
		java.io.InputStream in = trans.getInputStream();
		java.io.OutputStream out = trans.getOutputStream();
		int commandId = 0;
		byte commandMark = (byte) 0x00;

		// 서버 접속 후 Timeout 설정
		try {
			// Only socket reads are timed. When the header carries a command ID, this timeout
			// covers the ID read; otherwise it is replaced before any read. Per
			// Socket.setSoTimeout, 0 means no timeout, which is connectionTimeout's default.
			soc.setSoTimeout(connectionTimeoutForHeader);
		} catch (Exception e) {
			if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
				if (logger.isDebugEnabled()) {
					logger.error(new StringBuffer().append("Cannot set socket timeout: ").append(e.getMessage()).toString(), e);
				} else {
					logger.error(new StringBuffer().append("Cannot set socket timeout: ").append(e.getMessage()).toString());
				}
			}
		}

		// 접속이 완료되었다면 정상 여부를 확인하기 위해서 유효 마크를 클라이언트에 보내준다.
		try {
			trans.send(ServerConstants.VALID_SERVER_MARKS, 0, ServerConstants.VALID_SERVER_MARKS_LEN);
		} catch (Exception e) {
			if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
				if (logger.isDebugEnabled()) {
					logger.error(new StringBuffer().append("Cannot send valid mark to client: ").append(e.getMessage()).toString(), e);
				} else {
					logger.error(new StringBuffer().append("Cannot send valid mark to client: ").append(e.getMessage()).toString());
				}
			}
			// Each close step has its own try, so one failure does not skip the rest. Input and
			// output are shut down, the streams closed, then the socket. The same sequence repeats
			// on every exit path below.
			try {
				soc.shutdownInput();
			} catch (Exception ce) {
				// ignore
			}
			try {
				soc.shutdownOutput();
			} catch (Exception ce) {
				// ignore
			}
			if (null != out) {
				try {
					out.close();
				} catch (Exception ce) {
					// ignore
				}
			}
			if (null != in) {
				try {
					in.close();
				} catch (Exception ce) {
					// ignore
				}
			}
			try {
				soc.close();
			} catch (Exception ce) {
				// ignore
			}
			return;
		}

		// 헤더에 명령어 ID가 없다면 바로 Timeout 설정을 한다.
		if (headerWithoutRequestedCommandId) {
			try {
				soc.setSoTimeout(connectionTimeout);
			} catch (Exception e) {
				if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
					if (logger.isDebugEnabled()) {
						logger.error(new StringBuffer().append("Cannot set socket timeout: ").append(e.getMessage()).toString(), e);
					} else {
						logger.error(new StringBuffer().append("Cannot set socket timeout: ").append(e.getMessage()).toString());
					}
				}
			}
		}

		// 명령어 ID를 획득한다.
		try {
			// The header is 4 bytes of command ID text, decoded with the platform default charset,
			// followed by 1 command mark byte. Any failure here closes the connection, including
			// an early close by the peer or a timeout.
			byte bytes[] = new byte[5];
			trans.receive(bytes, 0, 5);
			commandId = CommandIdFormatter.parse(new String(bytes, 0, 4));
			commandMark = bytes[4];
		} catch (Exception e) {
			try {
				soc.shutdownInput();
			} catch (Exception ce) {
				// ignore
			}
			try {
				soc.shutdownOutput();
			} catch (Exception ce) {
				// ignore
			}
			if (null != out) {
				try {
					out.close();
				} catch (Exception ce) {
					// ignore
				}
			}
			if (null != in) {
				try {
					in.close();
				} catch (Exception ce) {
					// ignore
				}
			}
			try {
				soc.close();
			} catch (Exception ce) {
				// ignore
			}

			if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
				logger.warn(new StringBuffer().append("Reset by peer. command ID cannot be read: ").append(e.getMessage()).toString());
			}
			return;
		}

		// 헤더에 명령어 ID가 있다면 명령어 ID 획득 후 Timeout 설정을 한다.
		if (!headerWithoutRequestedCommandId) {
			try {
				soc.setSoTimeout(connectionTimeout);
			} catch (Exception e) {
				if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
					if (logger.isDebugEnabled()) {
						logger.error(new StringBuffer().append("Cannot set socket timeout: ").append(e.getMessage()).toString(), e);
					} else {
						logger.error(new StringBuffer().append("Cannot set socket timeout: ").append(e.getMessage()).toString());
					}
				}
			}
		}

		// 9999번 명령어는 풀링 처리 요청이다.
		if (ServerConstants.SOPOOL_START_COMMAND_ID == commandId) {
			if (logger.isDebugEnabled()) {
				logger.debug("Will start pooled hnet processing.");
			}
			startPooledHNetProcessing(soc, trans, in, out);
			return;
		}

		CommandService service = null;

		// 해당하는 서비스를 찾는다.
		try {
			// The selector must be set before process. Any exception here, including one from a
			// null selector, closes the connection without a reply.
			service = selector.selectService(commandId);
		} catch (Exception e) {
			if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
				if (logger.isDebugEnabled()) {
					logger.error(new StringBuffer().append("Cannot find service for command# ").append(commandId).append(": ").append(e.getMessage()).toString(), e);
				} else {
					logger.error(new StringBuffer().append("Cannot find service for command# ").append(commandId).append(": ").append(e.getMessage()).toString());
				}
			}

			try {
				soc.shutdownInput();
			} catch (Exception ce) {
				// ignore
			}
			try {
				soc.shutdownOutput();
			} catch (Exception ce) {
				// ignore
			}
			if (null != out) {
				try {
					out.close();
				} catch (Exception ce) {
					// ignore
				}
			}
			if (null != in) {
				try {
					in.close();
				} catch (Exception ce) {
					// ignore
				}
			}
			try {
				soc.close();
			} catch (Exception ce) {
				// ignore
			}
			return;
		}

		// An unknown command's data is still read off the stream before any error reply.
		if (null == service) {
			if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
				logger.error(new StringBuffer().append("Cannot find service for command# ").append(commandId).toString());
			}
			receiveJunkDataAndSendError(trans, commandMark);
		} else {
			if (accessMonitoring) {
				try {
					// This works only on a ManagedThread. On any other thread the cast fails and
					// the description is silently skipped.
					ManagedThread mt = (ManagedThread) Thread.currentThread();
					mt.setAccessDescription(service.getDescription());
				} catch (Exception e) {
					// ignore
				}
			}
			trans.setContextCommandId(commandId);
			Dispatcher directDispatcher = service.getDirectDispatcher();
			try {
				// A direct dispatcher is given no service; the default reflection dispatcher is
				// given the selected service.
				if (null == directDispatcher) {
					defaultDispatcher.dispatch(trans, service, commandMark);
				} else {
					directDispatcher.dispatch(trans, null, commandMark);
				}
			} catch (Exception e) {
				if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
					if (logger.isDebugEnabled()) {
						logger.error(new StringBuffer().append("Dispatching exception occurred (#").append(commandId).append("): ").append(e.getMessage()).toString(), e);
					} else {
						logger.error(new StringBuffer().append("Dispatching exception occurred (#").append(commandId).append("): ").append(e.getMessage()).toString());
					}
				}
			}
		}

		// The connection always ends after a single command.
		try {
			soc.shutdownInput();
		} catch (Exception ce) {
			// ignore
		}
		try {
			soc.shutdownOutput();
		} catch (Exception ce) {
			// ignore
		}
		if (null != out) {
			try {
				out.close();
			} catch (Exception ce) {
				// ignore
			}
		}
		if (null != in) {
			try {
				in.close();
			} catch (Exception ce) {
				// ignore
			}
		}
		try {
			soc.close();
		} catch (Exception ce) {
			// ignore
		}
	}

	/**
	 * 명령어 서비스 선택자를 설정한다.
	 *
	 * @param selector 명령어 서비스 선택자
	 */
	public void setCommandServiceSelector(CommandServiceSelector selector) {
		this.selector = selector;
	}

	/**
	 * 명령어 서비스 선택자를 반환한다.
	 *
	 * @return 명령어 서비스 선택자
	 */
	public CommandServiceSelector getCommandServiceSelector() {
		return this.selector;
	}

	/**
	 * 처리할 서비스가 없는 요청의 데이터를 읽어 버리고, 응답이 필요한 경우 오류 코드를 보낸다.
	 */
	private void receiveJunkDataAndSendError(HNetTransport trans, byte commandMark) {
		com.hs.frmwk.hnet.IntHolder totalSizeHolder = new com.hs.frmwk.hnet.IntHolder();
		// receiveAll reads the total size into this holder first. If that read fails, the holder's
		// current value is used anyway.
		trans.add(totalSizeHolder);
		try {
			trans.receiveAll();
		} catch (Exception e) {
			if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
				if (logger.isDebugEnabled()) {
					logger.error(new StringBuffer().append("Cannot receive total size in receiveJunkDataAndSendError method: ").append(e.getMessage()).toString(), e);
				} else {
					logger.error(new StringBuffer().append("Cannot receive total size in receiveJunkDataAndSendError method: ").append(e.getMessage()).toString());
				}
			}
		}
		int totalSize = totalSizeHolder.getValue();
		// Reads in chunks of at most 8192 bytes. For example, a total size of 20000 reads 8192,
		// 8192, then 3616. A zero or negative size reads nothing.
		byte junks[] = new byte[Math.min(Math.max(totalSize, 0), 8192)];
		try {
			int remaining = totalSize;
			while (remaining > 0) {
				int len = Math.min(remaining, junks.length);
				trans.receive(junks, 0, len);
				remaining -= len;
			}
		} catch (Exception e) {
			if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
				if (logger.isDebugEnabled()) {
					logger.error(new StringBuffer().append("Cannot receive data in receiveJunkDataAndSendError method: ").append(e.getMessage()).toString(), e);
				} else {
					logger.error(new StringBuffer().append("Cannot receive data in receiveJunkDataAndSendError method: ").append(e.getMessage()).toString());
				}
			}
		}
		// Only a synchronous command gets a reply, UNKNOWN_FUNCTION_CODE; any other mark gets no
		// response.
		if (HNetConstants.SYNC_COMMAND_MARK == commandMark) {
			trans.clearParams();
			trans.add(new ReturnCode(ReturnCode.UNKNOWN_FUNCTION_CODE));
			try {
				trans.sendAll();
			} catch (Exception e) {
				if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
					if (logger.isDebugEnabled()) {
						logger.error(new StringBuffer().append("Cannot receive data in receiveJunkDataAndSendError method: ").append(e.getMessage()).toString(), e);
					} else {
						logger.error(new StringBuffer().append("Cannot receive data in receiveJunkDataAndSendError method: ").append(e.getMessage()).toString());
					}
				}
			}
		}
	}

	/**
	 * 연결을 메인 쓰레드풀에 넘겨 풀링 방식으로 처리한다.
	 */
	private void startPooledHNetProcessing(Socket soc, HNetTransport trans, java.io.InputStream in, java.io.OutputStream out) {
		// The pool is looked up lazily and cached. A failed lookup leaves it null, so the next
		// pooling request retries it.
		if (null == mainThreadPool) {
			try {
				InitialContext context = new InitialContext();
				mainThreadPool = (ThreadPool) context.lookup(ServerConstants.MAIN_TPOOL_RES_NAME);
			} catch (Exception e) {
				if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
					if (logger.isDebugEnabled()) {
						logger.error(new StringBuffer().append("Cannot reference main thread pool: ").append(e.getMessage()).toString(), e);
					} else {
						logger.error(new StringBuffer().append("Cannot reference main thread pool: ").append(e.getMessage()).toString());
					}
				}
			}
		}
		// Created once, capturing the accessMonitoring value and selector current at that moment;
		// later setter calls do not reach it.
		if (null == poolingProcessor) {
			poolingProcessor = new PoolingHNetProcessor(accessMonitoring);
			poolingProcessor.setCommandServiceSelector(selector);
		}
		if (null != mainThreadPool) {
			try {
				PoolingSocketConnection psc = new PoolingSocketConnection(poolingProcessor, soc, trans, in, out);
				mainThreadPool.invokeLater(psc);
				// After a successful enqueue the pool owns the socket and streams, so the cleanup
				// below must be skipped.
				return;
			} catch (Exception e) {
				if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
					if (logger.isDebugEnabled()) {
						logger.error(new StringBuffer().append("Cannot add pool work into thread pool: ").append(e.getMessage()).toString(), e);
					} else {
						logger.error(new StringBuffer().append("Cannot add pool work into thread pool: ").append(e.getMessage()).toString());
					}
				}
			}
		}

		// no pool to serve it: close the connection
		try {
			soc.shutdownInput();
		} catch (Exception ce) {
			// ignore
		}
		try {
			soc.shutdownOutput();
		} catch (Exception ce) {
			// ignore
		}
		if (null != out) {
			try {
				out.close();
			} catch (Exception ce) {
				// ignore
			}
		}
		if (null != in) {
			try {
				in.close();
			} catch (Exception ce) {
				// ignore
			}
		}
		try {
			soc.close();
		} catch (Exception ce) {
			// ignore
		}
	}
}
