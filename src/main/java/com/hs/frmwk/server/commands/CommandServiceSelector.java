/*
 * Declares how a command service is looked up by its numeric command id.
 */
package com.hs.frmwk.server.commands;

public interface CommandServiceSelector {

    CommandService selectService(int commandId);

}
