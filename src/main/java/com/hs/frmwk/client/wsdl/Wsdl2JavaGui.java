/*
 * A Swing desktop tool that loads a WSDL file into a tree, shows the XML of a selected portType,
 * and generates Java sources for it, each in its own window. Opening a file parses it with the
 * framework's DOM parser and replaces the tree root. Selecting a portType node makes it the
 * generation target. Generate commands run WsdlToJava into the system temp directory, read each
 * produced file back into a string, delete it, and open a window per source with Save As and
 * Close. Menu dispatch relies on each item's label text as its action command, and one popup menu
 * is shared by every text pane.
 */
package com.hs.frmwk.client.wsdl;

import com.hs.frmwk.server.commands.wsdl.WsdlToJava;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Main window, and also the listener for its own menu items and for tree selection, so every
 * handled menu label needs a matching branch in actionPerformed.
 */
public class Wsdl2JavaGui extends JFrame implements ActionListener, TreeSelectionListener
{
	/**
	 * Used as the main window title in main and as the title of message dialogs.
	 */
	private static String TITLE = "WSDL2JAVA";
	
	private JTree portTypeTree = null;
	private DefaultTreeModel portTypeTreeModel = null;
	private JTextPane contentText = null;
		
	private File wsdlFile = null;
	private Element wsdlRoot = null;
	
	/**
	 * Most recently selected portType node; set only in valueChanged and required by every
	 * Generate command.
	 */
	private ElementTreeNode curPortTypeNode = null;
	
	/**
	 * Parallel arrays filled in the same loop, so the menu item at index i matches the class name
	 * at index i.
	 */
	private JCheckBoxMenuItem[] lookAndFeelMenuItems = null;
	private String[] lookAndFeelClassNames = null;
	
	/**
	 * A single popup instance shared by the main content pane and every source window; show()
	 * places it on whichever component triggered it.
	 */
	private JPopupMenu popup = new JPopupMenu();
	
	/**
	 * Shared by all source windows, so a Save As in one window starts the next chooser in the same
	 * directory.
	 */
	private File lastSourceSavedDir = null;

	public Wsdl2JavaGui()
	{
		initUIs();
	}

	public Wsdl2JavaGui(GraphicsConfiguration gc)
	{
		super(gc);
		initUIs();		
	}

	public Wsdl2JavaGui(String title)
	{
		super(title);
		initUIs();		
	}

	public Wsdl2JavaGui(String title, GraphicsConfiguration gc)
	{
		super(title, gc);
		initUIs();		
	}
	
	/**
	 * Builds the tree, editor, menus, split pane and popup, then packs and shows the frame, so
	 * every constructor displays the window at once.
	 */
	public void initUIs()
	{
		// Placeholder root until setWsdlFile swaps in a parsed document through the model.
		ElementTreeNode root = new ElementTreeNode("Empty WSDL");
		portTypeTreeModel = new DefaultTreeModel(root);		
		portTypeTree = new JTree(portTypeTreeModel);
		portTypeTree.setCellRenderer(new WsdlTreeRenderer(this));
		
		portTypeTree.addTreeSelectionListener(this);
		// A JTree shows the tooltips set by its renderer only after it is registered with
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(portTypeTree);
		
		contentText = new JTextPane();
		contentText.setEditorKit(new StyledEditorKit());
	
		//menu
		JMenuBar menuBar  = new JMenuBar();
		setJMenuBar(menuBar);

		//menu File
		JMenu menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menu);
		
		JMenuItem menuItem = new JMenuItem("Open WSDL");
		menuItem.setMnemonic(KeyEvent.VK_O);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		menu.addSeparator();
				
		menuItem = new JMenuItem("Exit");
		menuItem.setMnemonic(KeyEvent.VK_X);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		//menu Edit
		menu = new JMenu("Edit");
		menu.setMnemonic(KeyEvent.VK_E);
		menuBar.add(menu);
		
		// DefaultEditorKit actions work on the text component that last had focus, so the same
		// Edit items serve the main pane and source windows.
		Action action = new DefaultEditorKit.CopyAction();
		action.putValue(Action.NAME, "Copy");
		// These final copies let the anonymous popup listeners below reuse the same Edit actions.
		final Action copyAction = action;
		menu.add(action);
		
		action = new DefaultEditorKit.CutAction();
		action.putValue(Action.NAME, "Cut");
		final Action cutAction = action;
		menu.add(action);
		
		action = new DefaultEditorKit.PasteAction();
		action.putValue(Action.NAME, "Paste");
		final Action pasteAction = action;
		menu.add(action);
						
		//menu Generate!
		menu = new JMenu("Generate!");
		menu.setMnemonic(KeyEvent.VK_G);
		menuBar.add(menu);
		
		// The label doubles as the action command; the suffix "for selected portType" triggers the
		// selection check in actionPerformed.
		menuItem = new JMenuItem("All for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		menuItem = new JMenuItem("Interface for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		menuItem = new JMenuItem("Stub for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		menuItem = new JMenuItem("Proxy for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);
				
		menuItem = new JMenuItem("WebService (JWS) for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		//menu Look and Feel
		menu = new JMenu("Look and Feel");
		menu.setMnemonic(KeyEvent.VK_L);
		menuBar.add(menu);
		
		// One checkbox per installed look and feel; actionPerformed keeps the clicked one checked
		// and clears the others.
		UIManager.LookAndFeelInfo[] lafis = UIManager.getInstalledLookAndFeels();
		lookAndFeelMenuItems = new JCheckBoxMenuItem[lafis.length];
		lookAndFeelClassNames = new String[lafis.length];
		
		for(int i = 0; i < lafis.length; i++)
		{
			lookAndFeelMenuItems[i] = new JCheckBoxMenuItem(lafis[i].getName());
			lookAndFeelClassNames[i] = lafis[i].getClassName();
			lookAndFeelMenuItems[i].addActionListener(this);
			menu.add(lookAndFeelMenuItems[i]);
		}
		
		//menu Help
		menu = new JMenu("Help");
		menu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(menu);

		menuItem = new JMenuItem("About");
		menuItem.setMnemonic(KeyEvent.VK_A);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		//main split pane
		JScrollPane treePane = new JScrollPane(portTypeTree);
		JScrollPane contentPane = new JScrollPane(contentText);
		JSplitPane mainSplitPane = 
			new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
			               treePane, contentPane);
		mainSplitPane.setOneTouchExpandable(true);
		// Gives the tree 150 pixels on the left at startup.
		mainSplitPane.setDividerLocation(150);		
		
		Dimension minimumSize = new Dimension(100, 50);
		treePane.setMinimumSize(minimumSize);
		contentPane.setMinimumSize(minimumSize);
		mainSplitPane.setPreferredSize(new Dimension(600, 480));

		getContentPane().add(mainSplitPane);
		
		//popup menu
		menuItem = new JMenuItem("Copy");
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			   copyAction.actionPerformed(e);
			}
		});
		popup.add(menuItem); 
		
		menuItem = new JMenuItem("Cut");
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			   cutAction.actionPerformed(e);
			}
		});
		popup.add(menuItem); 
		
		menuItem = new JMenuItem("Paste");
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			   pasteAction.actionPerformed(e);
			}
		});
				
		popup.add(menuItem); 
		
		final JPopupMenu popupMenu = popup;
		MouseListener popupListener = new MouseListener()
		{
			// The popup trigger arrives on press on some platforms and on release on others, so
			// both handlers check it.
			public void mousePressed(MouseEvent e)
			{
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				maybeShowPopup(e);
			}   
			public void mouseClicked(MouseEvent e)
			{
			}
			
			public void mouseEntered(MouseEvent e)
			{
			}
			public void mouseExited(MouseEvent e)
			{
			}
		   
			private void maybeShowPopup(MouseEvent e)
			{
				if(e.isPopupTrigger()) 
				{
					popupMenu.show(e.getComponent(),
					               e.getX(), e.getY());
				}
			}  
		};	
	
		contentText.addMouseListener(popupListener);
				
		// Closing the main window ends the program, including any open source windows.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}
	
	/**
	 * Only portType nodes change the view and the target; selecting any other node keeps the
	 * previous portType as the generation target.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		ElementTreeNode node = (ElementTreeNode)portTypeTree.getLastSelectedPathComponent();		
		if (node == null) return;
		if ( "portType".equals(node.getElementName()) )
		{
			String xml = node.getXml();			
			contentText.setText(xml);
			// Scrolls back to the top of the newly shown XML.
			contentText.setCaretPosition(0);
			curPortTypeNode = node;
		}		
	}
	
	/**
	 * Parses the file and swaps in a new tree root. The fields change only after a successful
	 * parse, so on error the old tree and file remain and the stack trace is printed.
	 */
	public void setWsdlFile(File wsdlFile)
	{
		try
		{
			Parser parser = new ParserImpl();
			parser.parse(
				new BufferedInputStream(new FileInputStream(wsdlFile))
			);
			Element root = parser.getDocumentElement();
			portTypeTreeModel.setRoot(new ElementTreeNode(root));
			this.wsdlFile = wsdlFile;
			this.wsdlRoot = root;
		}
		catch(Exception pe)
		{
			pe.printStackTrace();			
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		// Any Generate command issued with no portType chosen stops here with a warning, before
		// the branches below call methods on curPortTypeNode.
		if ( null == curPortTypeNode && null != command && command.endsWith("for selected portType") )
		{
			JOptionPane.showMessageDialog(this, "Select a portType first.", TITLE, JOptionPane.WARNING_MESSAGE);
		}
		else if ( "Open WSDL".equals(command) )
		{
			JFileChooser chooser = new JFileChooser();
        	if (null != wsdlFile)
            {
            	// Reopens the chooser in the folder of the last loaded WSDL.
            	chooser.setCurrentDirectory(wsdlFile.getParentFile());
            }
			
			//file filter
			FileNameTailFilter filter = new FileNameTailFilter();
			filter.addTail(".wsdl");
			filter.addTail(".xml");
			chooser.setFileFilter(filter);

			int q = chooser.showOpenDialog(this);        

	        //Process the results.
	        if (JFileChooser.APPROVE_OPTION == q)
	        {
	            File selectedFile = chooser.getSelectedFile();	            
	            
	            setWsdlFile(selectedFile);
	        }
		}		
		else if ( "Exit".equals(command) )
		{
			System.exit(0);
		}
		else if ( "All for selected portType".equals(command) )
		{
			// Sources come back in the order interface, stub, proxy, JWS, and the switch below
			// follows that order by index.
			String[] sources = getSources(true, true, true, true);
			
			for(int i = 0; i < sources.length; i++)
			{
				String fileName = "";
				String temp = "";
				
				// The index picks the attribute that names each class: role for the interface and
				// the JWS, client for the stub, and server for the proxy.
				switch(i)
				{
					case 0:
						temp = 
							curPortTypeNode.getElement().getAttribute(
							  "hrmi:role");
						break;
					case 1:
						temp = curPortTypeNode.getElement().getAttribute(
							    "hrmi:client");
			            break;
					case 2:
						temp = curPortTypeNode.getElement().getAttribute(
							    "hrmi:server");
						break;
					case 3:
						temp = 
							curPortTypeNode.getElement().getAttribute(
							  "hrmi:role");
						break;
				}
				
				// Indexes 0 to 2 are Java sources; index 3 gets the .jws extension.
				if (i < 3)
				{
					// Keeps only the simple class name. For example, "a.b.Echo" gives offset 3 and
					// "Echo.java". A value without a dot is used whole.
					int offset = temp.lastIndexOf('.');
					if (-1 != offset)
					{
						fileName = temp.substring(offset + 1)
						         + ".java"
						;
					}
					else
					{
						fileName = temp + ".java";
					}
				}
				else
				{
					int offset = temp.lastIndexOf('.');
					if (-1 != offset)
					{
						fileName = temp.substring(offset + 1)
						         + ".jws"
						;
					}
					else
					{
						fileName = temp + ".jws";
					}
				}
				showSource(fileName, sources[i]);
			}						
		}
		else if ( "Interface for selected portType".equals(command) )
		{
			// With only one mode enabled the array has a single entry, so index 0 holds the
			// interface.
			String[] sources = getSources(true, false, false, false);
			String fileName = "";
			String temp = curPortTypeNode.getElement().getAttribute(
							    "hrmi:role");
			int offset = temp.lastIndexOf('.');
			if (-1 != offset)
			{
				fileName = temp.substring(offset + 1)
				         + ".java"
				       ;
			}
			else
			{
				fileName = temp + ".java";
			}
			
      		showSource(fileName, sources[0]);
		}
		else if ( "Stub for selected portType".equals(command) )
		{
			String[] sources = getSources(false, true, false, false);	
			
			String fileName = "";
			String temp = curPortTypeNode.getElement().getAttribute(
							    "hrmi:client");
			int offset = temp.lastIndexOf('.');
			if (-1 != offset)
			{
				fileName = temp.substring(offset + 1)
				         + ".java"
				       ;
			}
			else
			{
				fileName = temp + ".java";
			}			
			
      		showSource(fileName, sources[0]);
		}
		else if ( "Proxy for selected portType".equals(command) )
		{
			String[] sources = getSources(false, false, true, false);	
			String fileName = "";
			String temp = curPortTypeNode.getElement().getAttribute(
							    "hrmi:server");
			int offset = temp.lastIndexOf('.');
			if (-1 != offset)
			{
				fileName = temp.substring(offset + 1)
				         + ".java"
				       ;
			}
			else
			{
				fileName = temp + ".java";
			}	
			
      		showSource(fileName, sources[0]);
		}		
		else if ( "WebService (JWS) for selected portType".equals(command) )
		{
			String[] sources = getSources(false, false, false, true);	
			String fileName = "";
			String temp = curPortTypeNode.getElement().getAttribute(
							    "hrmi:role");
			int offset = temp.lastIndexOf('.');
			if (-1 != offset)
			{
				fileName = temp.substring(offset + 1)
				         + ".jws"
				       ;
			}
			else
			{
				fileName = temp + ".jws";
			}	
								
      		showSource(fileName, sources[0]);
		}
		else if ( "About".equals(command) )
		{
			JOptionPane.showMessageDialog(
				this,
				"WSDL2JAVA 1.0\nCopyright (c) 2003 Northwind Labs",
				"About WSDL2JAVA",
				JOptionPane.INFORMATION_MESSAGE
			);
		}
		else if ( e.getSource() instanceof JCheckBoxMenuItem )
		{
			// Reached only by look-and-feel items, because every other item is matched by its
			// label above.
			Object o = e.getSource();
			for(int i = 0; i < lookAndFeelMenuItems.length; i++)
			{
				if ( o == lookAndFeelMenuItems[i] )
				{
					// Checks the clicked item and clears the rest, so the items behave like radio
					// buttons.
					lookAndFeelMenuItems[i].setState(true);
					try
					{
						UIManager.setLookAndFeel(lookAndFeelClassNames[i]);
						// Applies the new look only to this frame's components; pack then resizes
						// the frame to fit the new component sizes.
						SwingUtilities.updateComponentTreeUI(this);
						pack();
					}
					catch(Exception ae)
					{
					}
				}
				else
				{
					lookAndFeelMenuItems[i].setState(false);
				}
			}
		}
	}

	/**
	 * Opens a separate editable window, titled with the file name, that shows the given text and
	 * offers Save As and Close.
	 */
	private void showSource(String name, String source)
	{
		JFrame frame = new JFrame(name);
		final JTextPane sourcePane = new JTextPane();
		final JScrollPane scrollPane = new JScrollPane(sourcePane);
		frame.getContentPane().add(scrollPane);
		
		sourcePane.setEditorKit(new StyledEditorKit());
		sourcePane.setText(source);
		sourcePane.setCaretPosition(0);
		       	
  		scrollPane.setMinimumSize(new Dimension(400, 400));
		scrollPane.setPreferredSize(new Dimension(600, 480));
		
		//menu File
		JMenuBar menuBar  = new JMenuBar();
		frame.setJMenuBar(menuBar);
		JMenu menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menu);

		JMenuItem menuItem = new JMenuItem("Save As");
		menuItem.setMnemonic(KeyEvent.VK_S);
		menu.add(menuItem);
		final Component parent = frame;
		menuItem.addActionListener(new ActionListener()
		{
			// Holds the last target chosen in this window; the directory is kept in the outer
			// shared field instead.
			File selectedFile = null;
			public void actionPerformed(ActionEvent e)
			{
				String command = e.getActionCommand();
				if ( "Save As".equals(command) )
				{
					JFileChooser chooser = null;
		        	if (null == lastSourceSavedDir)
		            {
		            	chooser = new JFileChooser();
		            }
		            else
		            {
		            	chooser = new JFileChooser(lastSourceSavedDir);
		            }
		
					int q = chooser.showSaveDialog(parent);        
		
			        //Process the results.
			        if (JFileChooser.APPROVE_OPTION == q)
			        {
			            selectedFile = chooser.getSelectedFile();	            
			            
			            // Saves the pane's current text, so any edits made in the window are
			            // written.
			            saveSource(selectedFile, sourcePane.getText());
			            lastSourceSavedDir = selectedFile.getParentFile();
			        }
				}	
			}	
		});
		
		menu.addSeparator();
				
		menuItem = new JMenuItem("Close");
		menu.add(menuItem);
		final JFrame frameRef = frame;
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Dispose releases this window only; the main frame and other source windows stay
				// open.
				frameRef.setVisible(false);
				frameRef.dispose();
			}
		});
		
		//popup menu
		final JPopupMenu popupMenu = popup;
		MouseListener popupListener = new MouseListener()
		{
			public void mousePressed(MouseEvent e)
			{
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				maybeShowPopup(e);
			}   
			public void mouseClicked(MouseEvent e)
			{
			}
			
			public void mouseEntered(MouseEvent e)
			{
			}
			public void mouseExited(MouseEvent e)
			{
			}
		   
			private void maybeShowPopup(MouseEvent e)
			{
				if(e.isPopupTrigger()) 
				{
					popupMenu.show(e.getComponent(),
					               e.getX(), e.getY());
				}
			}  
		};	
		
		// Reuses the main window's popup menu rather than building a new one.
		sourcePane.addMouseListener(popupListener);

		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * Generates the requested kinds for curPortTypeNode and returns their text. The array length
	 * equals the number of true flags, filled in the fixed order interface, stub, proxy, JWS; for
	 * example, (false, true, false, true) gives [stub, jws].
	 */
	private String[] getSources(
	                  boolean interfaceMode,
	                  boolean stubMode, 
	                  boolean proxyMode, 
	                  boolean jwsMode)
	{
		String[] sources = null;
		int sourceCount = interfaceMode ? 1 : 0;
		sourceCount += stubMode ? 1 : 0; 
		sourceCount += proxyMode ? 1 : 0; 
		sourceCount += jwsMode ? 1 : 0;
		sources = new String[sourceCount];
		
		if (null != curPortTypeNode)
		{
			Element portType = curPortTypeNode.getElement();	
			// Output goes to the JVM temp directory; the other constructor arguments are passed as
			// written.
			WsdlToJava w2j = new WsdlToJava(
				null,
				null, 
				false, 
				interfaceMode, 
				stubMode, 
				proxyMode, 
				jwsMode, 
				System.getProperty("java.io.tmpdir"),
				false
			);
			int index = 0;
			try
			{
				File temp = null;
				
				// After this call, the paths of the produced files are read from attributes of the
				// portType element.
				w2j.generatePortType(portType);
				
				if (interfaceMode)
				{
					temp = new File(portType.getAttribute("interface-file"));
					sources[index++] = getStringFromFile(temp);
					// Each temp file is removed once its text is held in memory.
					temp.delete();
				}
				
				if (stubMode)
				{
					temp = new File(portType.getAttribute("stub-file"));
					sources[index++] = getStringFromFile(temp);
					temp.delete();
				}

				if (proxyMode)
				{
					temp = new File(portType.getAttribute("proxy-file"));
					sources[index++] = getStringFromFile(temp);
					temp.delete();
				}
				
				if (jwsMode)
				{
					temp = new File(portType.getAttribute("jws-file"));
					sources[index++] = getStringFromFile(temp);
					temp.delete();
				}
			}
			catch(Exception e) 
			{
				// After an exception, entries not yet filled stay null.
				e.printStackTrace();
			}
		}
		
		return sources;
	}
	
	/**
	 * Reads line by line and rewrites each line with println, so every line, including the last,
	 * ends with the platform line separator. Returns the empty string if reading fails.
	 */
	private String getStringFromFile(File file)
	{
		String s = "";
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);
			BufferedReader br = new BufferedReader(new FileReader(file));
			   
			String line = br.readLine();
			while(null != line)
			{
			   out.println(line);
			   line = br.readLine();
			}   
			
			out.flush();
			s = sw.toString();
			
			br.close();
			out.close();
			sw.close();
			
			return s;
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		
		return s;
	}
 		
 	/**
 	 * Overwrites the file with the text. On failure it closes the writer if it was opened and
 	 * shows an error dialog naming the file.
 	 */
 	private void saveSource(File file, String source)
	{
		BufferedWriter bw = null;
		try
		{
			bw = new BufferedWriter(
				new FileWriter(file)
			);
				
			bw.write(source);
				
			bw.close();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			if (null != bw)
			{
				try
				{
					bw.close();
				}
				catch(Exception ce)
				{
				}
			}
			JOptionPane.showMessageDialog(this, "Cannot save " + file + ": " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Constructing the frame already shows it; an optional first argument is then loaded as the
	 * WSDL file.
	 */
	public static void main(String[] args) throws Exception
	{
		Wsdl2JavaGui gui = new Wsdl2JavaGui(TITLE);
		if (args.length > 0)
		{
			File wsdlFile = new File(args[0]);
			gui.setWsdlFile(wsdlFile);
		}
	}
	

	/**
	 * Renderer that uses each node's toString as that row's tooltip.
	 */
	private static class WsdlTreeRenderer extends DefaultTreeCellRenderer
	{
		private final Wsdl2JavaGui gui;

		private WsdlTreeRenderer(Wsdl2JavaGui gui)
		{
			super();
			this.gui = gui;
		}

		public Component getTreeCellRendererComponent(
				JTree tree,
				Object value,
				boolean sel,
				boolean expanded,
				boolean leaf,
				int row,
				boolean hasFocus)
		{
			super.getTreeCellRendererComponent(
					tree, value, sel, expanded, leaf, row, hasFocus);
			setToolTipText(value.toString()); //Can also add a tooltip to the tree itself
			return this;
		}
	}
}
