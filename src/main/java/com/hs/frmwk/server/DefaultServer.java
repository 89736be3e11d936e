package com.hs.frmwk.server;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.sockets.SocketManager;
import com.hs.frmwk.server.thread.ThreadPool;
import com.hs.frmwk.server.thread.ThreadPoolProvider;
import com.hs.frmwk.util.StringUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * HNet 서버: 소켓을 받아 메인 쓰레드풀에서 HNetProcessor로 처리한다.
 */
public class DefaultServer extends AbstractLogEnabled implements Server, Serviceable, Configurable, Initializable, Startable, Runnable {
	static Logger logger = Logger.getLogger(DefaultServer.class);

	private SocketManager socketManager = null;
	private ThreadPoolProvider threadPoolProvider = null;
	private CommandServiceSelector selector = null;
	private ThreadPool mainPool = null;
	private HNetProcessor processor = new HNetProcessor();

	private int port = 9030;
	private String bindAddress = "127.0.0.1";
	private int backlog = 50;
	private String serverSocketFactoryName = "plain";
	private String threadPoolName = null;
	private String multicastDirPath = "multicast";
	private QueueSource multicastOutQueueSource = null;
	private QueueSource multicastInQueueSource = null;

	private volatile ServerSocket serverSocket = null;
	private Thread acceptThread = null;

	/**
	 * @param manager SOCKETS, THREAD-POOL-PROVIDER, COMMAND-SERVICE-SELECTOR를 찾는다.
	 */
	public void service(ServiceManager manager) throws ServiceException {
		socketManager = (SocketManager) manager.lookup("SOCKETS");
		threadPoolProvider = (ThreadPoolProvider) manager.lookup("THREAD-POOL-PROVIDER");
		selector = (CommandServiceSelector) manager.lookup("COMMAND-SERVICE-SELECTOR");
	}

	public void configure(Configuration conf) throws ConfigurationException {
		port = Integer.parseInt(value(conf, "port", "9030"));
		bindAddress = value(conf, "bind-address", bindAddress);
		backlog = Integer.parseInt(value(conf, "backlog", "50"));
		serverSocketFactoryName = value(conf, "server-socket-factory", serverSocketFactoryName);
		threadPoolName = value(conf, "thread-pool", "");
		multicastDirPath = value(conf, "multicast-dir", multicastDirPath);
		multicastOutQueueSource = queueSource(conf.getChild("multicast-out-queue", false));
		multicastInQueueSource = queueSource(conf.getChild("multicast-in-queue", false));

		processor.setConnectionTimeout(Integer.parseInt(value(conf, "connection-timeout", "0")));
		processor.setConnectionTimeoutForHeader(Integer.parseInt(value(conf, "connection-timeout-for-header",
				String.valueOf(ServerConstants.DEFAULT_CONNECT_TIMEOUT_FOR_HEADER))));
		processor.setHeaderWithoutRequestedCommandId("true".equals(value(conf, "header-without-requested-command-id", "true")));
		processor.setAccessMonitoring("true".equals(value(conf, "access-monitoring", "false")));
	}

	public void initialize() throws Exception {
		setCommandServiceSelector(selector);
		mainPool = threadPoolProvider.getPool(threadPoolName);
		if (null == mainPool) {
			mainPool = threadPoolProvider.getDefaultPool();
		}
		InitialContext context = new InitialContext();
		context.rebind(ServerConstants.MAIN_TPOOL_RES_NAME, mainPool);
		context.rebind("COMMAND-SERVICE-SELECTOR", selector);
		context.rebind(HNetConstants.MULTICAST_DIR_PATH, multicastDirPath);
		if (null != multicastOutQueueSource) {
			context.rebind(HNetConstants.MULTICAST_OUT_QUEUE, multicastOutQueueSource);
		}
	}

	public void start() throws Exception {
		serverSocket = socketManager.getServerSocketFactory(serverSocketFactoryName)
			.createServerSocket(port, backlog, InetAddress.getByName(bindAddress));
		acceptThread = new Thread(this, "HNet-Server-" + port);
		acceptThread.start();
		logger.info("HNet server listening on " + bindAddress + ":" + serverSocket.getLocalPort());
	}

	public void stop() throws Exception {
		ServerSocket ss = serverSocket;
		serverSocket = null;
		if (null != ss) {
			ss.close();
		}
		logger.info("HNet server stopped.");
	}

	/**
	 * 접속을 받아 메인 쓰레드풀에 넘긴다.
	 */
	public void run() {
		while (null != serverSocket) {
			try {
				Socket socket = serverSocket.accept();
				mainPool.invokeLater(new SocketConnection(processor, socket));
			} catch (Exception e) {
				if (null != serverSocket) {
					logger.error("Cannot accept connection: " + e.getMessage(), e);
				}
			}
		}
	}

	public void setCommandServiceSelector(CommandServiceSelector commandServiceSelector) {
		this.selector = commandServiceSelector;
		processor.setCommandServiceSelector(commandServiceSelector);
	}

	public String getMulticastDirPath() {
		return multicastDirPath;
	}

	public QueueSource getMulticastOutQueueSource() {
		return multicastOutQueueSource;
	}

	public QueueSource getMulticastInQueueSource() {
		return multicastInQueueSource;
	}

	/**
	 * 설정값 (${prop}은 시스템 속성으로 치환); 비었거나 속성이 없으면 기본값.
	 */
	private static String value(Configuration conf, String name, String defaultValue) {
		String value = StringUtils.replaceByProperties(conf.getChild(name).getValue("").trim());
		return ("".equals(value) || value.startsWith("${")) ? defaultValue : value;
	}

	/**
	 * 설정 요소의 속성들을 QueueSource 빈 속성으로 지정한다.
	 */
	private static QueueSource queueSource(Configuration conf) throws ConfigurationException {
		if (null == conf) {
			return null;
		}
		QueueSource qs = new QueueSource();
		String[] names = conf.getAttributeNames();
		try {
			for (int i = 0; i < names.length; i++) {
				BeanUtils.setProperty(qs, names[i], StringUtils.replaceByProperties(conf.getAttribute(names[i])));
			}
		} catch (Exception e) {
			throw new ConfigurationException("Invalid queue source: " + conf.getLocation(), e);
		}
		return qs;
	}
}
