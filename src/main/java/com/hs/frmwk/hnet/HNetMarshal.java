package com.hs.frmwk.hnet;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An interface which has the methods to let the class be able to
 * send(marshal) and to receive(unmarshal) a network message.
 */

public interface HNetMarshal {

	/**
	 * Marshals the message as an  output stream.
	 * That is, the data member variables in the proper format is
	 * written out on the output stream.
	 *
	 * This is to send a message over network.
	 */
	public void			marshal(OutputStream out);

	/**
	 * Reads from an input stream and has the read data in its
	 * data member variables.
	 *
	 * This is to receive a message over network.
	 */
	public void			unmarshal(InputStream in);

	/**
	 * Can preset the size or capacity of byte array which is internally used
	 * by the class. This method may not work for some data types or classes.
	 */
	public void			setCapacity(int capacity);

	/**
	 * Returns the preset capacity which was set at the last call
	 * of the setCapacity() method.
	 */
	public int			getCapacity();

	/**
	 * Returns bytes size used by internal data.
	 */
	public int			getByteLength();
}
