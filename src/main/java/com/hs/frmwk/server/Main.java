package com.hs.frmwk.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.logger.Log4JLogger;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.log4j.Logger;

/**
 * 서버 부트스트랩: 설정 파일의 각 요소를 Avalon 컴포넌트로 만들어 파일 순서대로 초기화하고 시작한다.
 * <pre>&lt;server&gt;&lt;shell role="SHELL" class="com.hs.frmwk.shell.BeanShell"/&gt; ...&lt;/server&gt;</pre>
 */
public class Main {
	static Logger logger = Logger.getLogger(Main.class);

	private List components = new ArrayList();
	private DefaultServiceManager manager = new DefaultServiceManager();

	/**
	 * 설정 파일의 컴포넌트들을 만들고 시작한다.
	 *
	 * @param configPath 서버 설정 파일 경로
	 */
	public void start(String configPath) throws Exception {
		Configuration root = new DefaultConfigurationBuilder().buildFromFile(configPath);
		Configuration[] confs = root.getChildren();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		for (int i = 0; i < confs.length; i++) {
			Object component = cl.loadClass(confs[i].getAttribute("class")).newInstance();
			ContainerUtil.enableLogging(component, new Log4JLogger(Logger.getLogger(component.getClass())));
			ContainerUtil.service(component, manager);
			ContainerUtil.configure(component, confs[i]);
			ContainerUtil.initialize(component);
			manager.put(confs[i].getAttribute("role", confs[i].getName()), component);
			components.add(component);
		}
		for (int i = 0; i < components.size(); i++) {
			ContainerUtil.start(components.get(i));
		}
		logger.info("Server started from " + configPath);
	}

	/**
	 * 시작한 컴포넌트들을 역순으로 멈춘다.
	 */
	public void stop() {
		for (int i = components.size() - 1; i >= 0; i--) {
			try {
				ContainerUtil.stop(components.get(i));
				ContainerUtil.dispose(components.get(i));
			} catch (Exception e) {
				logger.warn("Cannot stop " + components.get(i) + ": " + e.getMessage(), e);
			}
		}
		components.clear();
	}

	/**
	 * @param args 설정 파일 경로 (기본값 conf/server.xml)
	 */
	public static void main(String[] args) throws Exception {
		final Main main = new Main();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				main.stop();
			}
		});
		main.start(args.length > 0 ? args[0] : "conf/server.xml");
	}
}
