package com.hs.frmwk.mq.jdbcjms;

import java.sql.Connection;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * This is a JDBC JMS provider specific implementation of the
 * <B><I>javax.jms.TextMessage</I></B> interface.
 * <p>
 * A <B><I>JdbcTextMessage</I></B> object is used to send a message
 * containing a <B><I>String</I></B>.
 * <p>
 * This is a JDBC JMS provider specific implementation and provides only
 * operations desired in most JMS clients. For details about
 * <B><I>TextMessage</I></B> interface see JMS API documentation.
 * <p>
 */
public class JdbcTextMessage extends JdbcMessage implements TextMessage {

	/**
	 * The text is held only in memory. It is null until setText is called, and a producer writes
	 * it to the MSG column.
	 */
	private String text = null;

	/**
	 * Default constructor simply calls <B><I> super()</I></B>
	 * 
	 * @param <B><I>
	 *            dataConnection</I></B>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 */
	public JdbcTextMessage(Connection dataConnection) throws JMSException {
		super(dataConnection);
	}

	/**
	 * Constructor is used internally. It calls
	 * <B><I>super(dataConnection, ackSQL, pubSQL, repubSQL)</I></B>.
	 * <p>
	 * 
	 * @param <B><I>
	 *            dataConnection</I></B>
	 * @param <B><I>
	 *            ackSQL</I></B>
	 * @param <B><I>
	 *            pubSQL</I></B>
	 * @param <B><I>
	 *            repubSQL</I></B>
	 * @throws <B> <I>javax.jms.JMSException</I> </B>
	 */
	public JdbcTextMessage(Connection dataConnection, String ackSQL,
			String pubSQL, String repubSQL) throws JMSException {
		// The SQL strings are handed to JdbcMessage unchanged. This class adds only the text body.
		super(dataConnection, ackSQL, pubSQL, repubSQL);
	}

	/**
	 * @return <B><I>java.lang.String</I></B> value
	 * @see javax.jms.TextMessage#getText()
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param <B>
	 *            <I>text</I></B>
	 * @see javax.jms.TextMessage#setText(java.lang.String)
	 */
	public void setText(String text) {
		this.text = text;
	}
}
