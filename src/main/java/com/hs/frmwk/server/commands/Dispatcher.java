/*
 * Declares a handler that serves one command over a transport connection.
 */
package com.hs.frmwk.server.commands;

import com.hs.frmwk.hnet.transport.HNetTransport;

public interface Dispatcher {

    public void dispatch(HNetTransport trans, CommandService service, byte commandMark);

}
