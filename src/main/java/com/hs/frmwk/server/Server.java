/*
 * Declares what a server offers: it accepts a command service selector and exposes a multicast
 * directory path and multicast in and out queue sources.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.commands.CommandServiceSelector;

/**
 * Server interface.
 */
public interface Server
{
  void setCommandServiceSelector(CommandServiceSelector commandServiceSelector);
  String getMulticastDirPath();
  QueueSource getMulticastOutQueueSource();
  QueueSource getMulticastInQueueSource();
}
