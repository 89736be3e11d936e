package com.hs.frmwk.adapters.rmengine;

import bsh.Interpreter;

import com.hs.hip.rmengine.bridge.ServerMsg;

import java.util.Iterator;
import java.util.Map;

/**
 * The reply of run is null both when the script yields nothing and when it fails.
 */
public class BeanShellServerMsg extends ServerMsg {

	//BeanShell Script 파라미터
	private Map params = null;
	//BeanShell Script 스크립트
	private String script = "";
	
	/**
	 * 스크립트 파라미터 설정
	 * @param params 스크립트 파라미터
	 */
	public void setParams(Map params) {
		this.params = params;
	}
	/**
	 * 스크립트 파라미터 조회
	 * @return 스크립트 파라미터
	 */
	public Map getParams() {
		return this.params;
	}
	
	/**
	 * 스크립트 설정
	 * @param script 스크립트
	 */
	public void setScript(String script) {
		this.script = script;
	}
	/**
	 * 스크립트 조회
	 * @return 스크립트
	 */
	public String getScript() {
		return this.script;
	}
	
	/**
	 * RM 엔진에서 해당 메시지를 처리할 때 호출된다.
	 *
	 */
	public Object run() throws Exception {
		
		Object ret = null;
		
		try {
			// A fresh interpreter per run keeps variables from leaking between messages.
			Interpreter i = new Interpreter();
			
			if(null != params) {
				Iterator it = params.keySet().iterator();
				while(it.hasNext()) {
					// Keys must be Strings; each becomes a script variable of that name.
					String paramName = (String)it.next();
					Object paramValue = params.get(paramName);
					i.set(paramName, paramValue);
				}
			}
			
			ret = i.eval(script);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
		
	}
	
}
