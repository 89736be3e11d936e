/*
 * Sends a request as raw bytes over a new TCP connection on each call and reads the reply into a
 * buffer supplied by the caller. The two list-based invoke overloads marshal each HNetMarshal, in
 * list order, into one byte array and pass it to the byte-array invoke. The list-to-list overload
 * also sizes the reply buffer from the output objects and then unmarshals the reply back into them
 * in the same order. Server and port are read at the start of each call, and receiveSize keeps the
 * count from the most recent one.
 */
package com.hs.frmwk.client.commander;

import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hrmi.TcpConnectionSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * 自定义的HNet调用
 */
public class HNetCaller{
   
// ////////////////////////////////////////////////////////////
// Variables                                                  //
// ////////////////////////////////////////////////////////////    

	/** 主机地址 */
	private String server = "127.0.0.1";
	
	/** 端口 */
	private int port = 9030;
	
	/** 读取的字节数 */
	private int receiveSize = 0;
	
// ////////////////////////////////////////////////////////////
// Properties                                                 //
// ////////////////////////////////////////////////////////////	
	
	/**
	 * 设置主机地址
	 * @param server	主机地址
	 */
	public void setServer(String server){
		this.server = server;
	}
	
	/**
	 * 获取主机地址
	 * @return
	 */
	public String getServer(){
		return this.server;
	}
	
	/**
	 * 设置端口
	 * @param port
	 */
	public void setPort(int port){
		this.port = port;
	}
	
	/**
	 * 获取端口
	 * @return
	 */
	public int getPort(){
		return this.port;
	}
	
	/**
	 * 获取读取的字节数
	 * @return
	 */
	public int getReceiveSize(){
		// Holds whatever the last receive in invoke returned; it is 0 until a call has reached
		// that point.
		return this.receiveSize;
	}
	
// ////////////////////////////////////////////////////////////
// Business Methods                                           //
// ////////////////////////////////////////////////////////////
	
	/**
	 * 进行RPC调用
	 * @param rawInBytes		待发送字节数据
	 * @param rawOutBytes	返回字节数据	
	 * @throws Exception		调用异常
	 */
	public void invoke(byte[] rawInBytes,byte[] rawOutBytes) throws Exception{
		TcpConnectionSource cs = null;
		try{
			// A connection source is created per call, so each invoke is independent, and the
			// finally block closes it even when send or receive throws.
			cs = new TcpConnectionSource(server,port);
			
			// 打开连接
			HNetTransport trans = HNetTransportFactory.getFactory().getTransport(cs);
			
			byte[] readBytes = new byte[1];
			
			// 先读取一个字节
			trans.receive(readBytes,0,1);
			
			// 发送给服务器
			trans.send(rawInBytes,0,rawInBytes.length);
			
			// 从服务器读取
			receiveSize = trans.receive(rawOutBytes,0,rawOutBytes.length);
			
		}catch(Exception e){
			// The exception is rethrown unchanged; this block adds only the close in finally.
			throw e;
		}finally{
			
			// 关闭连接
			if(null != cs){
				cs.close();
			}
		}
	}
	
	/**
	 * 发送多个HNetMarshal对象
	 * @param hnetMarshals		待发送HNetMarshal列表
	 * @param rawOutBytes	返回字节数据
	 * @throws Exception		调用异常
	 */
	public void invoke(List hnetMarshals,byte[] rawOutBytes) throws Exception{
		
		
		ByteArrayOutputStream baos = null;
		byte[] rawInBytes = null;
		
		try{
		    // 初始化流
		    baos = new ByteArrayOutputStream(4096);
		    
		    // 先序列化
		    Iterator it = hnetMarshals.iterator();
		    while(it.hasNext()){
		    	HNetMarshal item = (HNetMarshal)it.next();
		    	// Objects are written back to back into one stream, so the request is their plain
		    	// concatenation; an empty list sends a zero-length array.
		    	item.marshal(baos);
		    }

		    rawInBytes = baos.toByteArray();
		}catch(Exception e){
		    throw e;
		}finally{
		    if(null != baos){
		        // A failure while closing the in-memory stream is ignored so it cannot hide the
		        // bytes already collected.
		        try{ baos.close();}catch(Exception e){;}
		    }
		}
		
		// 进行字节调用，在此不将返回值转换成hnet形式
		this.invoke(rawInBytes,rawOutBytes);	
	}
	
	/**
	 * 发送多个HNetMarshal对象
	 * @param hnetMarshals		待发送HNetMarshal列表
	 * @param hnetMarshalOuts 	返回值,为对应的流
	 * @throws Exception			得到流返回后，其他转化异常
	 */
	public void invoke(List hnetMarshals ,List hnetMarshalOuts )throws Exception{
	    
	    ByteArrayOutputStream baos = null;
	    byte[] rawInBytes = null;
	    int outBytesLen = 0;
	    byte[] rawOutBytes = null;
	    
	    try{
	        // 初始化流
	        baos = new ByteArrayOutputStream(4096);
	        
	        // 先序列化
	        Iterator it = hnetMarshals.iterator();
	        while(it.hasNext()){
	        	HNetMarshal item = (HNetMarshal)it.next();
	        	item.marshal(baos);
	        }
	        
	        rawInBytes  = baos.toByteArray();
	        
	    }catch(Exception e){
	        throw e;
	    }finally{
	        if(null != baos){
	            try{ baos.close();}catch(Exception e){;}
	        }
	    }
	    
	    // 得到输出字节大小
	    Iterator it = hnetMarshalOuts.iterator();
	    while(it.hasNext()){
	    	HNetMarshal item = (HNetMarshal)it.next();
	        // Reply size is the sum of the output objects' lengths: outputs of 4 and 8 bytes give
	        // a 12-byte buffer, and receive asks for no more than that.
	        outBytesLen += item.getByteLength();
	    }
	    rawOutBytes = new byte[outBytesLen];
	    
	    // 发出到服务器
	    this.invoke(rawInBytes,rawOutBytes);
	    
	    // 反序列化
	    ByteArrayInputStream bais = null;
	    try{
	        bais = new ByteArrayInputStream(rawOutBytes);
	        
	        it = hnetMarshalOuts.iterator();
	        while(it.hasNext()){
	        	HNetMarshal item = (HNetMarshal)it.next();
	            // Each unmarshal reads on from where the previous one stopped, so outputs must be
	            // listed in reply order; bytes the server did not fill stay zero.
	            item.unmarshal(bais);
	        }
	    }catch(Exception e){
	        throw e;
	    }finally{
	        if(null != bais){
	            try{ bais.close(); }catch(Exception e){;}
	        }
	    }
	}
	
}
