/*
 * A Swing file chooser filter that accepts every directory and any file whose name ends with one
 * of the registered suffixes. Matching ignores case, because suffixes and file names are both
 * upper-cased before comparison.
 */
package com.hs.frmwk.client.wsdl;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.filechooser.FileFilter;

/**
 * 文件名后缀过滤器
 */
class FileNameTailFilter extends FileFilter{
		
		// ////////////////////////////////////////////////////////////
		// Variables                                                  //
		// ////////////////////////////////////////////////////////////
		
		/** 扩展名 */
		private ArrayList tails = new ArrayList();
		
		// ////////////////////////////////////////////////////////////
		// Business Methods                                           //
		// ////////////////////////////////////////////////////////////	
		
		/**
		 * 增加所支持的文件文件名后缀
		 * @param tail	后缀名
		 */
		public void addTail(String tail){
			// Stored upper-cased so that, for example, ".wsdl" also matches "A.WSDL".
			tails.add(tail.toUpperCase());
		}
		
		/**
		 * 接受该文件名
		 * @param f		文件
		 * @return true 支持该文件名;false 不支持
		 */
		public boolean accept(File f){
			
			// Directories always pass so the user can still browse into folders.
			if(f.isDirectory()){
				return true;
			}
			
			String name = f.getName().toUpperCase();
			
			// If no suffix has been added, only directories are accepted.
			Iterator it = tails.iterator();
			while(it.hasNext()){
				if(name.endsWith((String)it.next())){
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * 描述
		 * @return 描述
		 */
		public String getDescription(){
			// The description is fixed and does not change with the suffixes that were added.
			return "WSDL Documents (*.wsdl, *.xml)";
		}	
	}
