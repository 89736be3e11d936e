/*
 * Wraps an XML DOM element and, recursively, all of its child elements as Swing TreeNode objects
 * so the element tree can be shown in a tree view. The Element constructor builds the whole
 * subtree eagerly and links each child to its parent, and toString supplies the label the view
 * displays. The name-only constructor makes a node with no element and no children that still
 * reports itself as a branch. getXml serializes the wrapped element for display as indented text.
 */
package com.hs.frmwk.client.wsdl;

import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Serializer;
import com.hs.frmwk.xml.dom.SerializerImpl;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * 封装的树节点，也是XmlDom元素节点
 */
class ElementTreeNode implements TreeNode{
		
	
	// ////////////////////////////////////////////////////////////
	// Variables                                                  //
	// ////////////////////////////////////////////////////////////
	
	/** 封装的结点 */
	private Element el = null;
	
	/** 子结点集合 */
	private Vector children = new Vector();
	
	/** 父节点 */
	private ElementTreeNode parent = null;
	
	/** 节点显示名称 */
	private String name = "";
	
	/** 是否是叶结点 */
	private boolean leafNode = true;
	
	// ////////////////////////////////////////////////////////////
	// Constructors                                               //
	// ////////////////////////////////////////////////////////////	
	
	/**
	 * 只有名称，没有元素的结点
	 * @param name	结点
	 */
	public ElementTreeNode(String name){
		
		this.name = name;
		// A name-only node is never a leaf, so it allows children even though none can be added to
		// it.
		leafNode = false;
		
	}
	
	/**
	 * 元素对象初始化
	 * @param el	元素
	 */
	public ElementTreeNode(Element el){
		this.el = el;
		
		
		// Labels: input and output are shown literally, a part shows its name followed by its
		// other attribute values, and any other element shows its name attribute.
		String elName = el.getName();
		if(elName.equals("input")){
			name = "input";
		}else if(elName.equals("output")){
			name = "output";
		}else if(elName.equals("part")){
			String[] attrNames = el.getAttributeNames();
			// Sized on the expectation that exactly one attribute is "name"; e.g. name="a"
			// type="xsd:string" gives the label "a (xsd:string)".
			String[] tempArr = new String[attrNames.length - 1];
			int index = 0;
			for(int i=0;i<attrNames.length;i++){
				if("name".equals(attrNames[i]))
					continue;
				
				tempArr[index++] = el.getAttribute(attrNames[i]);
			}
			name = el.getAttribute("name") + " (" + StringUtils.join(tempArr," ") + ")";
		}else{
			name = el.getAttribute("name");
		}
		
		// 指定叶结点属性
		leafNode = "part".equals(el.getName());
		
		children.clear();
		
		int childCount = el.getChildCount();
		for(int i=0;i<childCount;i++){
			ElementTreeNode child = new ElementTreeNode(el.childAt(i));
			// The parent field is set directly because both nodes are the same class; this back
			// link is what getParent returns.
			child.parent = this;
			children.add(child);
		}
		
	}
	
	// ////////////////////////////////////////////////////////////
	// Properties                                                 //
	// ////////////////////////////////////////////////////////////	
	
	/**
	 * 获取孩子结点
	 * @return 结点
	 */
	public Enumeration children(){
		return children.elements();
	}
	
	/**
	 * 允许孩子
	 * @return true:允许;false:不允许
	 */
	public boolean getAllowsChildren(){
		return !leafNode;
	}
	
	
	public TreeNode getChildAt(int childIndex){
		return (TreeNode)children.get(childIndex);
	}
	
	/**
	 * 孩子数量
	 *
	 */
	public int getChildCount(){
		return children.size();
	}
	
	/**
	 * 孩子索引
	 */
	public int getIndex(TreeNode node){
		// indexOf compares with equals, which this class does not override, so only the identical
		// node object is found; otherwise -1.
		return children.indexOf(node);
	}
	
	/**
	 * 获取父节点
	 */
	public TreeNode getParent(){
		return parent;
	}
	
	/**
	 * 是否是叶结点
	 * @return
	 */
	public boolean isLeaf(){
		return leafNode;
	}
	
	/**
	 * 名称
	 */
	public String toString(){
		return name;
	}
	
	/**
	 * 获取名称
	 * @return
	 */
	public String getElementName(){
		// Returns null for name-only nodes, which wrap no element.
		return null == el ? null : el.getName();
	}
	
	/**
	 * 返回XML元素
	 * @return
	 */
	public Element getElement(){
		return el;
	}
	
	/**
	 * XML字符串
	 * @return
	 */
	public String getXml(){
		StringWriter sw = new StringWriter();
		try{
			Serializer ser = new SerializerImpl();
			ser.setIndent("  ");
			ser.setXMLDirectiveIncluded(false);
			ser.serialize(sw,el);
		}catch(Exception e){
			// On a serialization error the stack trace is printed and whatever text was already
			// written, possibly none, is returned.
			e.printStackTrace();
		}
		
		return sw.toString();
	}
	
	
	
}
