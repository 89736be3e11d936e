package com.hs.frmwk.adapters.rmengine;

import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.log4j.Logger;

/**
 * Keeps every configured RM engine in config order for rotation, and also keyed as "host:port".
 */
public class DefaultRMTransportManager extends AbstractLogEnabled 
	implements RMTransportManager, Configurable, Initializable, Serializable {
	
	static Logger logger = Logger.getLogger(DefaultRMTransportManager.class);

	//모든 RM Engine의 호스트명과 포트번호 조합과 해당 호스트명과 포트번호에 대한 RMTransport가 매핑되는 맵
	private Map rmtMap = null;
	
	//모든 RM Engine의 RMTransport를 보관하는 배열
	private RMTransport[] rmTransports = null;
	
	//총 RM의 카운트
	private int rmtCount = 0;
	
	//현재 RM의 인덱스
	private int curRmtIndex = 0;
	
	//자신을 Context에 바인딩을 위한 JNDI Resource명
	private String resource = "";
	
	/**
	 * 생성자
	 *
	 */
	public DefaultRMTransportManager() {
	}
	
	/**
	 * 컨피그레이션 설정
	 */
	public void configure(Configuration defConfiguration) throws ConfigurationException {
		//컨피규레이션 체크
		Configuration configuration = null;
		// A non-empty "extern" value, after property substitution, selects a shared configuration
		// by system id and this element's name; otherwise the given one is used.
		String systemId = StringUtils.replaceByProperties(
				defConfiguration.getAttribute("extern", ""));
		if(!"".equals(systemId)) {
			configuration = ConfigurationRepository.getConfiguration(systemId, 
					defConfiguration.getName());
		}
		if(null == configuration) configuration = defConfiguration;
		
		//리소스명을 조회
		resource = configuration.getAttribute("resource");
		
		//RM 정보를 초기화한다.
		rmtMap = new HashMap();
		Configuration rmEnginesConf = configuration.getChild("rmengines");
		Configuration[] rmEngineConfs = rmEnginesConf.getChildren("rmengine");
		rmtCount = rmEngineConfs.length;
		rmTransports = new RMTransport[rmtCount];
		// With no rmengine children both the array and the map stay empty.
		for(int i = 0; i != rmtCount; i++) {
			String host = rmEngineConfs[i].getAttribute("host");
			int port = rmEngineConfs[i].getAttributeAsInteger("port");
			RMTransportImpl rmt = new RMTransportImpl();
			rmt.setServer(host);
			rmt.setPort(port);
			rmTransports[i] = rmt;
			
			// Key example: host "rm1", port 7001 gives "rm1:7001". A repeated pair replaces the
			// map entry but keeps both array slots.
			String rmeName = new StringBuffer(
					host).append(':').append(port).toString();
			rmtMap.put(rmeName, rmt);
		}
		
		//JNDI특수 리소스(JNDI를 통해 해당 자원을 설정/해제할 때 호출되는 콜백 메소드를 구현해야함!!)
		//로 등록함.
		if(null != resource && !"".equals(resource)) {
			try {
				InitialContext context = new InitialContext();
				context.rebind(resource, this);
			} catch(Exception e) {
				logger.fatal("Cannot set " + resource + " in the initial context!", e);
			}
		}
	}
	
	/**
	 * Also binds under the interface's class name; failures here are ignored.
	 */
	public void initialize() throws Exception {
		//자신을 Context에 바인딩한다.
		try {
			InitialContext context = new InitialContext();
			context.rebind(RMTransportManager.class.getName(), this);
		} catch(Exception e) {}
	}
	
	/**
	 * RM 추출
	 * @return RM 전송자 객체(RMTransport)
	 */
	public RMTransport getRMTransport() {
		// Round robin: with three engines calls return slots 0, 1, 2, 0. An empty array throws
		// ArrayIndexOutOfBoundsException here.
		RMTransport trans = rmTransports[curRmtIndex];
		curRmtIndex = (curRmtIndex + 1) % rmtCount;
		return trans;
	}
	
	/**
	 *  특정 호스트명과 포트번호의 조합에 해당하는 RM 추출
	 * @param host 호스트명
	 * @param port 포트번호
	 * @return RM 전송자 객체(RMTransport)
	 */
	public RMTransport getRMTransport(String host, int port) {
		// Host must match the configured string exactly; unknown pairs return null.
		String rmeName = new StringBuffer(
				host).append(':').append(port).toString();
		return (RMTransport)rmtMap.get(rmeName);
	}
}
