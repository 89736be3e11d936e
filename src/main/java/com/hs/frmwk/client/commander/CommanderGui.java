/*
 * A Swing test client that sends one binary request to a server and decodes its reply, with
 * parameters written as BeanShell expressions that evaluate to HNetMarshal objects. On Execute,
 * each input-table expression is evaluated and marshalled into hex text in the input pane. That
 * text becomes parameter bytes behind a command id and length header and is sent through
 * HNetCaller. The reply is shown as hex, then unmarshalled in order by the output-table
 * expressions into _outParameters. One interpreter serves the tables and the shell console, which
 * sees the decoded reply as "outs".
 */
package com.hs.frmwk.client.commander;

import bsh.Interpreter;

import com.hs.frmwk.hnet.CommandIdFormatter;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * Main window and the single listener for every button and menu item; actions are told apart only
 * by their label text, so renaming a button or menu item breaks its handling.
 */
public class CommanderGui extends JFrame implements ActionListener, ListSelectionListener
{
	/**
	 * Prepended to every evaluated expression, so table rows and shell scripts can name hnet,
	 * stream and collection classes without qualifying them.
	 */
	private static final String PRE_IMPORTS = "import com.hs.frmwk.hnet.*;\n" +
		"import com.hs.frmwk.hnet.transport.*;\n" +
		"import com.hs.frmwk.hnet.store.*;\n" +
		"import com.hs.frmwk.hnet.util.*;\n" +
		"import java.io.*;\n" +
		"import java.util.*;\n" +
		"import java.text.*;\n";

	private JTextField _serverText = null;
	private JTextField _portText = null;
	private JTextField _commandText = null;
	private JTable _inParamsTable = null;
	private JTextPane _inParamsPane = null;
	private JTable _outParamsTable = null;
	private JTextPane _outParamsPane = null;
	private JPopupMenu _paramPopup = null;
	/**
	 * Shared by parameter evaluation and the shell, so variables defined in a shell script stay
	 * visible to later table expressions and the other way round.
	 */
	private Interpreter _interpreter = null;
	/**
	 * Stays null until an Execute with output rows has run fillOutParameterTable; the shell binds
	 * it as "outs" on each evaluation.
	 */
	private HNetMarshal[] _outParameters = null;
	private JPopupMenu _shellPopup = null;
	/**
	 * Replaced each time a shell console opens, so evaluations always write to the most recently
	 * opened console's output area.
	 */
	private JTextPane _resultPane = null;

	public CommanderGui()
	{
		super("Commander");
		initUIs();
		// The interpreter is created only after initUIs has shown the frame.
		_interpreter = new Interpreter();
	}

	public void initUIs()
	{
		getContentPane().setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.add(new JLabel("Server: "));
		_serverText = new JTextField("127.0.0.1", 10);
		topPanel.add(_serverText);
		topPanel.add(new JLabel("Port: "));
		_portText = new JTextField("9030", 5);
		topPanel.add(_portText);
		topPanel.add(new JLabel("Command#: "));
		_commandText = new JTextField("", 4);
		topPanel.add(_commandText);

		JButton execButton = new JButton("Execute");
		execButton.addActionListener(this);
		topPanel.add(execButton);

		JButton shellButton = new JButton("Shell");
		shellButton.addActionListener(this);
		topPanel.add(shellButton);

		getContentPane().add(topPanel, BorderLayout.NORTH);

		// Each table has one column holding an expression string, for example one that constructs
		// a marshal object; row order is the order of the parameters on the wire.
		_inParamsTable = new JTable(
			new DefaultTableModel(new String[] {"Parameter"}, 0));
		_inParamsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_inParamsTable.getSelectionModel().addListSelectionListener(this);

		_outParamsTable = new JTable(
			new DefaultTableModel(new String[] {"Parameter"}, 0));
		_outParamsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_outParamsTable.getSelectionModel().addListSelectionListener(this);

		_inParamsPane = new JTextPane(new DefaultStyledDocument());
		_outParamsPane = new JTextPane(new DefaultStyledDocument());

		Dimension minSize = new Dimension(100, 50);
		JScrollPane inScrollParamsPane = new JScrollPane(_inParamsTable);
		JScrollPane outScrollParamsPane = new JScrollPane(_outParamsTable);
		inScrollParamsPane.setMinimumSize(minSize);
		outScrollParamsPane.setMinimumSize(minSize);
		inScrollParamsPane.setMinimumSize(minSize);
		outScrollParamsPane.setMinimumSize(minSize);

		JScrollPane inScrollTextPane = new JScrollPane(_inParamsPane);
		JScrollPane outScrollTextPane = new JScrollPane(_outParamsPane);

		JSplitPane inputSplitPane = new JSplitPane(
			JSplitPane.HORIZONTAL_SPLIT, inScrollParamsPane, inScrollTextPane);
		Dimension paneSize = new Dimension(600, 240);
		inputSplitPane.setPreferredSize(paneSize);
		inputSplitPane.setOneTouchExpandable(true);
		inputSplitPane.setDividerLocation(150);

		JSplitPane outputSplitPane = new JSplitPane(
			JSplitPane.HORIZONTAL_SPLIT, outScrollParamsPane, outScrollTextPane);
		outputSplitPane.setPreferredSize(paneSize);
		outputSplitPane.setOneTouchExpandable(true);
		outputSplitPane.setDividerLocation(150);

		JSplitPane mainSplitPane = new JSplitPane(
			JSplitPane.VERTICAL_SPLIT, inputSplitPane, outputSplitPane);
		mainSplitPane.setPreferredSize(new Dimension(600, 480));
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setDividerLocation(200);

		getContentPane().add(mainSplitPane, BorderLayout.CENTER);

		_paramPopup = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Add");
		menuItem.addActionListener(this);
		_paramPopup.add(menuItem);
		menuItem = new JMenuItem("Delete");
		menuItem.addActionListener(this);
		_paramPopup.add(menuItem);

		// Checked on both press and release because which event is the popup trigger varies by
		// platform.
		MouseListener popupListener = new MouseListener() {
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					_paramPopup.show(e.getComponent(),
						e.getX(), e.getY());
				}
			}
		};
		// Listening on the header too lets the Add menu open on an empty table, which has no rows
		// to right-click.
		_inParamsTable.getTableHeader().addMouseListener(popupListener);
		_inParamsTable.addMouseListener(popupListener);
		_outParamsTable.getTableHeader().addMouseListener(popupListener);
		_outParamsTable.addMouseListener(popupListener);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}

	/**
	 * Selecting an input row highlights that parameter's bytes in the hex pane; selecting an
	 * output row only prints its index.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		Object source = e.getSource();
		if (source == _inParamsTable.getSelectionModel()) { // param table
			String bytesText = _inParamsPane.getText();
			// With no hex text there is nothing to highlight, so no expressions are evaluated.
			if (!"".equals(bytesText)) {
				TableModel tm = _inParamsTable.getModel();
				int paramIndex = _inParamsTable.getSelectedRow();
				// sum the byte lengths of the preceding parameters to locate the selected one
				int begin = 0, end = 0;
				// Each expression is evaluated up to the selected row; earlier lengths add to
				// begin and the selected one sets end. Example: lengths 4 and 2 with row 1
				// selected give begin 4 and end 6. With no selection (row -1) the loop never runs
				// and both stay 0.
				for (int i = 0; i <= paramIndex; i++) {
					StringBuffer sbExpr = new StringBuffer(PRE_IMPORTS)
						.append(tm.getValueAt(i, 0));
					HNetMarshal hm = null;
					try {
						hm = (HNetMarshal)_interpreter.eval(sbExpr.toString());
					} catch (Exception ae) {
						ae.printStackTrace();
					}
					// A row that fails to evaluate adds zero bytes, so later highlights shift.
					if (null != hm) {
						int byteLen = hm.getByteLength();
						if (i < paramIndex) {
							begin += byteLen;
						} else {
							end = begin + byteLen;
						}
					}
				}
				// Focus is requested so the selection is visible; setting then moving the caret
				// selects the text between the two character offsets.
				_inParamsPane.requestFocus();
				_inParamsPane.setCaretPosition(getStringPositionByBytePosition(bytesText, begin));
				_inParamsPane.moveCaretPosition(getStringPositionByBytePosition(bytesText, end));
			}
		} else if (source == _outParamsTable.getSelectionModel()) { // param table
			System.out.println("out: " + _outParamsTable.getSelectedRow());
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		if ("Execute".equals(command)) {
			TableModel tm = _inParamsTable.getModel();
			// When rows exist the hex pane is rebuilt from them and any hand edits are lost; with
			// no rows the pane text is sent exactly as typed.
			if (tm.getRowCount() > 0 && !fillInParameterTextPane()) {
				return;
			}
			executeWithBytes();
			// Output decoding runs only when output expressions exist, so _outParameters keeps its
			// previous contents otherwise.
			DefaultTableModel dtm = (DefaultTableModel)_outParamsTable.getModel();
			if (dtm.getRowCount() > 0) {
				fillOutParameterTable();
			}
		} else if ("Shell".equals(command)) {
			// Each press opens a new console window, but all consoles share one popup menu; the
			// popup's invoker decides whose text is evaluated.
			JFrame frame = new JFrame("Simple BeanShell Console");
			JTextPane shellPane = new JTextPane();
			JScrollPane scrollPane = new JScrollPane(shellPane);
			shellPane.setEditorKit(new StyledEditorKit());
			shellPane.setText("// Simple BeanShell Console\n" +
				"// Use outs[] array!\n\n");
			if (null == _shellPopup) {
				_shellPopup = new JPopupMenu();
				JMenuItem menuItem = new JMenuItem("Evaluate Selection");
				menuItem.addActionListener(this);
				_shellPopup.add(menuItem);
				menuItem = new JMenuItem("Evaluate");
				menuItem.addActionListener(this);
				_shellPopup.add(menuItem);
			}
			shellPane.addMouseListener(new MouseListener() {
				public void mousePressed(MouseEvent e) {
					maybeShowPopup(e);
				}
				public void mouseReleased(MouseEvent e) {
					maybeShowPopup(e);
				}
				public void mouseClicked(MouseEvent e) {}
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
				private void maybeShowPopup(MouseEvent e) {
					if (e.isPopupTrigger()) {
						_shellPopup.show(e.getComponent(),
							e.getX(), e.getY());
					}
				}
			});
			scrollPane.setMinimumSize(new Dimension(400, 100));
			scrollPane.setPreferredSize(new Dimension(400, 200));

			_resultPane = new JTextPane();
			JScrollPane resultScrollPane = new JScrollPane(_resultPane);
			_resultPane.setEditorKit(new StyledEditorKit());
			_resultPane.setText("[Outputs]\n\n");
			_resultPane.setMinimumSize(new Dimension(400, 100));
			_resultPane.setPreferredSize(new Dimension(400, 200));

			JSplitPane splitPane = new JSplitPane(
				JSplitPane.VERTICAL_SPLIT, scrollPane, resultScrollPane);
			splitPane.setPreferredSize(new Dimension(400, 400));
			splitPane.setOneTouchExpandable(true);
			splitPane.setDividerLocation(200);

			frame.getContentPane().add(splitPane);
			frame.pack();
			frame.setVisible(true);
		} else if ("Add".equals(command)) {
			// A cancelled dialog returns null and adds nothing.
			String expr = JOptionPane.showInputDialog(this, "Enter expression:");
			if (null != expr) {
				JTable table = null;
				// The shared popup may have been opened from either table or its header; resolving
				// the invoker picks the table that gets the row.
				Component invoker = _paramPopup.getInvoker();
				if (invoker instanceof JTableHeader) {
					table = ((JTableHeader)invoker).getTable();
				} else {
					table = (JTable)invoker;
				}
				DefaultTableModel model = (DefaultTableModel)table.getModel();
				model.addRow(new String[] {expr});
			}
		} else if ("Delete".equals(command)) {
			JTable table = null;
			Component invoker = _paramPopup.getInvoker();
			if (invoker instanceof JTableHeader) {
				table = ((JTableHeader)invoker).getTable();
			} else {
				table = (JTable)invoker;
			}
			int index = table.getSelectedRow();
			if (-1 != index) {
				DefaultTableModel model = (DefaultTableModel)table.getModel();
				model.removeRow(index);
			}
		} else if ("Evaluate".equals(command)) {
			JTextPane textPane = (JTextPane)_shellPopup.getInvoker();
			StringBuffer exprBuf = new StringBuffer(PRE_IMPORTS)
				.append(textPane.getText());
			ByteArrayOutputStream baosOut = null;
			ByteArrayOutputStream baosErr = null;
			try {
				baosOut = new ByteArrayOutputStream();
				PrintStream out = new PrintStream(baosOut);
				baosErr = new ByteArrayOutputStream();
				PrintStream err = new PrintStream(baosErr);
				_interpreter.setOut(out);
				_interpreter.setErr(err);
				// Rebound before every run so scripts see the latest decoded reply.
				_interpreter.set("outs", _outParameters);
				_interpreter.eval(exprBuf.toString());
				// Interpreter output is captured into buffers and appended to the result pane; the
				// interpreter keeps writing to these streams until the next evaluation rebinds
				// them.
				String outStr = new String(baosOut.toByteArray());
				String errStr = new String(baosErr.toByteArray());
				String result = _resultPane.getText();
				if (null != outStr && !"".equals(outStr)) {
					result = result + "\n" + outStr;
				}
				if (null != errStr && !"".equals(errStr)) {
					result = result + "\n" + errStr;
				}
				_resultPane.setText(result);
			} catch (Exception ae) {
				ae.printStackTrace();
			} finally {
				if (null != baosOut) {
					try {
						baosOut.close();
					} catch (Exception ce) {}
				}
				if (null != baosErr) {
					try {
						baosErr.close();
					} catch (Exception ce) {}
				}
			}
		} else if ("Evaluate Selection".equals(command)) {
			JTextPane textPane = (JTextPane)_shellPopup.getInvoker();
			StringBuffer exprBuf = new StringBuffer(PRE_IMPORTS)
				.append(textPane.getSelectedText());
			ByteArrayOutputStream baosOut = null;
			ByteArrayOutputStream baosErr = null;
			try {
				baosOut = new ByteArrayOutputStream();
				PrintStream out = new PrintStream(baosOut);
				baosErr = new ByteArrayOutputStream();
				PrintStream err = new PrintStream(baosErr);
				_interpreter.setOut(out);
				_interpreter.setErr(err);
				_interpreter.set("outs", _outParameters);
				_interpreter.eval(exprBuf.toString());
				String outStr = new String(baosOut.toByteArray());
				String errStr = new String(baosErr.toByteArray());
				String result = _resultPane.getText();
				if (null != outStr && !"".equals(outStr)) {
					result = result + "\n" + outStr;
				}
				if (null != errStr && !"".equals(errStr)) {
					result = result + "\n" + errStr;
				}
				_resultPane.setText(result);
			} catch (Exception ae) {
				ae.printStackTrace();
			} finally {
				if (null != baosOut) {
					try {
						baosOut.close();
					} catch (Exception ce) {}
				}
				if (null != baosErr) {
					try {
						baosErr.close();
					} catch (Exception ce) {}
				}
			}
		}
	}

	/**
	 * Builds a 9-byte header plus parameters, sends it, and shows the received bytes as hex; any
	 * failure, such as a non-numeric port or command, is only printed, leaving the output pane
	 * unchanged.
	 */
	private void executeWithBytes()
	{
		try {
			HNetCaller caller = new HNetCaller();
			caller.setServer(_serverText.getText());
			caller.setPort(Integer.parseInt(_portText.getText()));
			String commandId = CommandIdFormatter.format(Integer.parseInt(_commandText.getText().trim()));
			byte[] paramBytes = getBytesFromHexString(_inParamsPane.getText());
			// request layout: 4-byte command, type byte, 4-byte length, parameter bytes
			byte[] inBytes = new byte[9 + paramBytes.length];
			inBytes[4] = 0;
			// Only the first four bytes of the formatted command id are copied.
			System.arraycopy(commandId.getBytes(), 0, inBytes, 0, 4);
			// The parameter length is written as a 4-byte base-256 number at offsets 5 to 8, and
			// the parameters begin at offset 9.
			System.arraycopy(NumberUtils.toBase256Number(
				paramBytes.length, 4), 0, inBytes, 5, 4);
			System.arraycopy(paramBytes, 0, inBytes, 9, paramBytes.length);
			// The reply buffer is fixed at 4096 bytes; only the received size is rendered as hex.
			byte[] outBytes = new byte[4096];
			caller.invoke(inBytes, outBytes);
			String outString = getHexStringFromBytes(outBytes, caller.getReceiveSize());
			_outParamsPane.setText(outString);
		} catch (Exception ae) {
			ae.printStackTrace();
		}
	}

	/**
	 * Returns false and leaves the pane untouched if any row fails to evaluate, is not an
	 * HNetMarshal or fails to marshal, which stops Execute before sending.
	 */
	private boolean fillInParameterTextPane()
	{
		boolean doneWell = true;
		ByteArrayOutputStream baos = null;
		try {
			TableModel tm = _inParamsTable.getModel();
			int rowCount = tm.getRowCount();
			HNetMarshal hm = null;
			baos = new ByteArrayOutputStream(4096);
			for (int i = 0; i < rowCount; i++) {
				StringBuffer exprBuf = new StringBuffer(PRE_IMPORTS)
					.append((String)tm.getValueAt(i, 0));
				hm = (HNetMarshal)_interpreter.eval(exprBuf.toString());
				// Marshalled values are appended in row order into one stream, matching the
				// offsets valueChanged computes from getByteLength.
				hm.marshal(baos);
			}
			byte[] bytes = baos.toByteArray();
			_inParamsPane.setText(getHexStringFromBytes(bytes, bytes.length));
			baos.close();
			baos = null;
		} catch (Exception e) {
			e.printStackTrace();
			doneWell = false;
		} finally {
			if (null != baos) {
				try {
					baos.close();
				} catch (Exception ce) {}
			}
		}
		return doneWell;
	}

	/**
	 * Reads the reply bytes sequentially, each row consuming its own length from the same stream.
	 */
	private void fillOutParameterTable()
	{
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(getBytesFromHexString(
				_outParamsPane.getText()));
			TableModel tm = _outParamsTable.getModel();
			HNetMarshal hm = null;
			int rowCount = tm.getRowCount();
			// A fresh array is allocated before decoding, so a failure leaves the later entries
			// null.
			_outParameters = new HNetMarshal[rowCount];
			for (int i = 0; i < rowCount; i++) {
				StringBuffer exprBuf = new StringBuffer(PRE_IMPORTS)
					.append((String)tm.getValueAt(i, 0));
				hm = (HNetMarshal)_interpreter.eval(exprBuf.toString());
				hm.unmarshal(bais);
				System.out.println(hm);
				_outParameters[i] = hm;
			}
			bais.close();
			bais = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != bais) {
				try {
					bais.close();
				} catch (Exception ce) {}
			}
		}
	}

	/**
	 * Two lowercase hex digits and a space per byte: 10 becomes "0a " and -1 becomes "ff ". If
	 * size exceeds the array, the exception is printed and the partial string is returned.
	 */
	private static String getHexStringFromBytes(byte[] bytes, int size)
	{
		StringBuffer sb = new StringBuffer(4096);
		try {
			int n;
			for (int i = 0; i < size; i++) {
				// Masking turns signed bytes into 0 to 255 before formatting.
				n = bytes[i] & 0xff;
				if (n < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(n)).append(" ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Splits on whitespace and parses each token as hex, so "0a ff" gives {10, -1}.
	 */
	private static byte[] getBytesFromHexString(String s)
	{
		byte[] bytes = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream(4096);
			StringTokenizer st = new StringTokenizer(s);
			byte b;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				b = 0;
				// Tokens of three or more characters become a zero byte instead of failing.
				if (token.length() < 3) {
					b = (byte)Integer.parseInt(token, 16);
				}
				baos.write(b);
			}
			bytes = baos.toByteArray();
		} catch (Exception e) {
		} finally {
			if (null != baos) {
				try {
					baos.close();
				} catch (Exception ce) {}
			}
		}
		return bytes;
	}

	// maps a byte index to the character offset of its hex pair in the text
	private static int getStringPositionByBytePosition(String bytesText, int pos)
	{
		int strPos = 0;
		int len = bytesText.length();
		int posIndex = -1;
		while (strPos < len - 2) {
			char ch1 = bytesText.charAt(strPos);
			char ch2 = bytesText.charAt(strPos + 1);
			if (Character.isWhitespace(ch1) ||
				Character.isWhitespace(ch2)) {
				strPos++;
			} else {
				if (++posIndex == pos) {
					break;
				}
				strPos += 2;
			}
		}
		return strPos;
	}

	/**
	 * The constructor builds and shows the window itself, so creating the object is enough.
	 */
	public static void main(String[] args)
	{
		new CommanderGui();
	}
}
