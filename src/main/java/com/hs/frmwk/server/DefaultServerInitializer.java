/*
 * Reads the server's startup settings from an Avalon configuration, then applies them when the
 * server starts. configure() sets up log4j, system properties, the directories to create, the JNDI
 * naming switch, the shell script path and the data checksum name/class pairs, all into fields.
 * service() takes the shell from the service manager. initialize() uses those fields: it creates
 * the directories, binds the shell, this object and a checksum class map into JNDI unless naming
 * is disabled, and then runs the shell script. It therefore needs configure() and service() to
 * have run first.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.shell.Shell;
import com.hs.frmwk.util.PropUtils;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 기본 서버 초기화 구현 프로그램
 *
 */
public class DefaultServerInitializer extends AbstractLogEnabled implements ServerInitializer, Configurable, Initializable, Serviceable {
	/**
	 * log4j 출력기
	 */
	static Logger logger = Logger.getLogger(DefaultServerInitializer.class);

	/**
	 * 환경 설정 초기화 후 생성되어야 하는 디렉토리 목록
	 */
	private String[] mkdirs = null;

	/**
	 * Log4j 환경 설정 파일 경로
	 */
	private String log4jPropPath = null;

	/**
	 * JNDI Naming이 비 활성화 상태인지 여부
	 */
	private boolean namingDisabled = false;

	/**
	 * java.naming.factory.initial 설정값
	 */
	private String namingFactoryInitialProp = "";

	/**
	 * 셸 소스
	 */
	private String shellSource = null;

	/**
	 * super shell
	 */
	private Shell shell = null;

	/**
	 * 데이터 체크섬과 데이터 체크섬 Class 정보를 담은 Map를 JNDI에 등록하기 위한 이름
	 */
	private String dataChecksumResource = "";

	/**
	 * 데이터 체크섬 Class 기본값의 이름
	 */
	private String defaultDataChecksumName = "";

	/**
	 * 사용가능한 데이터 체크섬 이름들
	 */
	private String[] dataChecksumNames = null;

	/**
	 * 사용가능한 데이터 체크섬 Class 이름들
	 */
	private String[] dataChecksumClassNames = null;

	/**
	 * 기본 서버 초기화 구현 프로그램을 생성한다.
	 */
	public DefaultServerInitializer() {
		// ignore
	}

	/**
	 * @param defConfiguration Avalon Configuration
	 *
	 * @exception ConfigurationException 잘못된 Configuration의 경우
	 */
	public void configure(Configuration defConfiguration) throws ConfigurationException {
		// Records whether the outer configuration already gave a log4j path, so the extern
		// configuration is asked for one only when the outer one gives none.
		boolean log4jInitialized = false;

		log4jPropPath = StringUtils.replaceByProperties(defConfiguration.getChild("log").getAttribute("properties", ""));
		if (null != log4jPropPath && !"".equals(log4jPropPath)) {
			log4jInitialized = true;
			initLog4j();
		}

		Configuration configuration = null;

		// When the extern attribute names a system id, the repository is asked for the
		// configuration with that id and this element's name. A missing extern attribute or a null
		// result falls back to defConfiguration.
		String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));
		if (!"".equals(systemId)) {
			configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
		}

		if (null == configuration) {
			configuration = defConfiguration;
		}
		if (!log4jInitialized) {
			log4jPropPath = StringUtils.replaceByProperties(configuration.getChild("log").getAttribute("properties", ""));
			if (null != log4jPropPath && !"".equals(log4jPropPath)) {
				log4jInitialized = true;
				initLog4j();
			}
		}

		// property setting
		Configuration propsConf = configuration.getChild("properties");
		String loads = propsConf.getAttribute("loads", "");
		String loadEncoding = propsConf.getAttribute("load-encoding", "");

		// The loads attribute is a comma-separated list of property files, each trimmed and loaded
		// through PropUtils. The load-encoding attribute is passed only when it is non-empty.
		String[] loadPaths = StringUtils.split(loads, ",");
		int i;
		for (i = 0; i < loadPaths.length; i++) {
			// Any failure on one file is swallowed, so an unreadable path is skipped and the next
			// file is still loaded.
			try {
				String loadPath = StringUtils.replaceByProperties(loadPaths[i].trim());
				PropUtils pu = null;

				if ("".equals(loadEncoding)) {
					pu = new PropUtils(loadPath);
				} else {
					pu = new PropUtils(loadPath, loadEncoding);
				}

				Properties props = pu.getProperties();
				Enumeration enumeration = props.propertyNames();
				while (enumeration.hasMoreElements()) {
					String propName = (String) enumeration.nextElement();
					String propValue = props.getProperty(propName);
					if (null == propName || null == propValue) {
						continue;
					}
					// Each file entry is copied into the system properties, so a later file with
					// the same key overwrites an earlier one.
					System.setProperty(propName, propValue);
				}
			} catch (Exception e) {
				// ignore
			}
		}

		// Child property elements are applied after all files, so a child wins over a file entry
		// with the same name. getAttribute without a default throws ConfigurationException when
		// name or value is missing.
		Configuration[] propConfs = propsConf.getChildren();
		if (null != propConfs) {
			for (i = 0; i != propConfs.length; i++) {
				String name = propConfs[i].getAttribute("name");
				String value = StringUtils.replaceByProperties(propConfs[i].getAttribute("value"));
				System.setProperty(name, value);
			}
		}

		Configuration mkdirsConf = configuration.getChild("mkdirs");
		Configuration[] mkdirItems = mkdirsConf.getChildren();
		// An empty mkdirs element yields a zero-length array, so makeDirectories creates nothing.
		// An item without a path attribute stores an empty string.
		mkdirs = new String[mkdirItems.length];
		for (i = 0; i != mkdirItems.length; i++) {
			mkdirs[i] = StringUtils.replaceByProperties(mkdirItems[i].getAttribute("path", ""));
		}

		// naming
		namingDisabled = configuration.getChild("naming").getAttributeAsBoolean("disabled", false);
		namingFactoryInitialProp = configuration.getChild("naming").getChild("factory-initial").getValue();

		// beanshell
		shellSource = StringUtils.replaceByProperties(configuration.getChild("shell").getChild("source").getValue());

		// datachecksums
		dataChecksumResource = configuration.getChild("datachecksums").getAttribute("resource");
		// The resource and default attributes have no default, so configure fails if either is
		// absent.
		defaultDataChecksumName = configuration.getChild("datachecksums").getAttribute("default");
		Configuration[] dcs = configuration.getChild("datachecksums").getChildren();

		// A null child array is treated as zero checksums, which keeps the loops in initialize
		// from failing.
		int dcCount = (null == dcs) ? 0 : dcs.length;
		dataChecksumNames = new String[dcCount];
		dataChecksumClassNames = new String[dcCount];

		for (i = 0; i < dcCount; i++) {
			dataChecksumNames[i] = dcs[i].getAttribute("name");
			dataChecksumClassNames[i] = dcs[i].getAttribute("class");
		}
	}

	/**
	 * 서버 시작전 초기 작업이 필요한 경우 구현한다.
	 *
	 * @exception Exception 서버 초기화 도중 Exception이 발생한 경우
	 */
	public void initialize() throws Exception {
		// Directories are created even when naming is disabled; only the JNDI bindings below
		// depend on the naming switch.
		makeDirectories();

		if (!namingDisabled) {
			setInitialContext();

			if (null != shell) {
				try {
					InitialContext context = new InitialContext();
					// The shell is bound under "shell" and this initializer under the
					// ServerInitializer interface name. rebind replaces any earlier binding with
					// the same name.
					context.rebind("shell", shell);
					context.rebind(ServerInitializer.class.getName(), this);
				} catch (Exception e) {
					logger.warn("Cannot bind shell!", e);
				}
			} else {
				logger.warn("shell is null!");
			}

			// Maps each checksum name to its class and adds a "default.checksum" alias for the
			// default entry. For example, names "a" and "b" with default "b" give keys a, b and
			// default.checksum, the last pointing at b's class.
			HashMap checksumMap = new HashMap();
			int dcCount = dataChecksumNames.length;

			for (int i = 0; i < dcCount; i++) {
				Class dcClazz = null;
				try {
					// Classes are loaded through the thread context class loader. A name whose
					// class cannot be loaded is skipped, together with its default alias.
					dcClazz = Thread.currentThread().getContextClassLoader().loadClass(dataChecksumClassNames[i]);
				} catch (Exception e) {
					logger.warn(new StringBuffer().append("Cannot find class: ").append(dataChecksumClassNames[i]).toString());
				}
				if (null == dcClazz) {
					continue;
				}

				if (defaultDataChecksumName.equals(dataChecksumNames[i])) {
					checksumMap.put("default.checksum", dcClazz);
				}
				checksumMap.put(dataChecksumNames[i], dcClazz);
			}

			try {
				InitialContext context = new InitialContext();
				context.rebind(dataChecksumResource, checksumMap);
			} catch (Exception e) {
				logger.warn("Cannot bind datachecksum class map!", e);
			}
		}

		// The shell's output and error streams are pointed at the console before the script is
		// sourced. Each step logs its own failure and does not stop the other.
		if (null != shellSource && !"".equals(shellSource)) {
			try {
				shell.setOut(System.out);
				shell.setErr(System.err);
			} catch (Exception e) {
				logger.warn("Cannot set stdout and stderr!", e);
			}
			try {
				shell.source(shellSource);
			} catch (Exception e) {
				logger.warn("Cannot exec bean shell!", e);
			}

		} else {
			logger.warn("shellsource is not set!");
		}
	}

	/**
	 * 서비스 아비터를 획득한 후 서버 초기에 필요한 서비스를 처리한다.
	 *
	 * @param manager 서비스 아비터
	 *
	 * @exception ServiceException 서비스 획득에 문제가 있는 경우
	 */
	public void service(ServiceManager manager) throws ServiceException {
		// Looks up the shell under the role "SHELL"; initialize binds and runs this instance.
		shell = (Shell) manager.lookup("SHELL");
	}

	/**
	 * 서버 초기화와 관련한 추가작업이 필요한 경우 구현한다.
	 */
	public void initServer() {
		// no implement
	}

	/**
	 * 디렉토리 목록의 구성설정에 따라 해당 디렉토리를 생성한다.
	 */
	private void makeDirectories() {
		logger.info("Initializing Directories...");
		// File.mkdirs also creates missing parent directories; a failure on one path is ignored,
		// and the loop moves on to the next.
		for (int i = 0; i != mkdirs.length; i++) {
			try {
				File dir = new File(mkdirs[i]);
				if (!dir.exists() || !dir.isDirectory()) {
					dir.mkdirs();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Log4j 초기화를 수행한다.
	 */
	private void initLog4j() {
		// Writes to the console because log4j is not configured at this point.
		System.out.println("Initializing Log4j configuration...");

		try {
			if (null != log4jPropPath && !"".equals(log4jPropPath)) {
				FileInputStream fis = new FileInputStream(log4jPropPath);
				BufferedInputStream bis = new BufferedInputStream(fis);
				Properties props = new Properties();
				props.load(bis);
				// The whole file is read into a Properties object first, and PropertyConfigurator
				// is then configured from it.
				PropertyConfigurator.configure(props);
				bis.close();
				fis.close();
			}

			// Fetches the logger again after configuration, keyed by the runtime class.
			logger = Logger.getLogger(this.getClass());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * JNDI InitialContext를 초기화한다.
	 */
	private void setInitialContext() {
		logger.info("Initializing Naming Context...");

		// The JNDI factory property is overridden only when a factory-initial value was
		// configured.
		if (!"".equals(namingFactoryInitialProp)) {
			System.setProperty("java.naming.factory.initial", namingFactoryInitialProp);
		}

		try {
			// The context is created only to report a naming setup failure early as a warning; it
			// is not kept.
			InitialContext context = new InitialContext();
		} catch (Exception e) {
			logger.warn("Cannot initialize Naming Context!", e);
		}
	}
}
