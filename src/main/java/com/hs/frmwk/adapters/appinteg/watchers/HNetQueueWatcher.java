/*
 * Polls a JMS queue (point-to-point mode) or a durable topic subscription for bytes messages that
 * each carry an HNet command, and forwards each one to a configured server over a new TCP
 * connection. start runs a MainJob on its own thread. Each watch cycle connects, reads and
 * forwards messages one at a time with a pause of processInterval between them, closes, then waits
 * watchInterval before connecting again, until stop sets a flag. A message holds a 5-byte command
 * field whose first four characters are parsed as the id, then a 4-byte length, then that many
 * parameter bytes, and the same three parts are written to the server. The id of the last
 * forwarded message is kept so a repeat delivery of it is not forwarded again.
 */
package com.hs.frmwk.adapters.appinteg.watchers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.Watcher;
import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.mq.QueueSource;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class HNetQueueWatcher implements Watcher {
  /**
   * One logger shared by every instance of the watcher.
   */
  static Logger logger = Logger.getLogger(HNetQueueWatcher.class);

  private String name = "HNetQueueWatcher";
  private List consumers = null;
  private MainJob mainJob = null;
  /**
   * Milliseconds passed to Object.wait between watch cycles; the default 60000 is one minute.
   */
  private long watchInterval = 60000;
  /**
   * Milliseconds paused after each forwarded message; zero or a negative value skips the pause.
   */
  private long processInterval = 100;
  private String queueSourceName = null;
  private QueueSource queueSource = null;
  private String server = "127.0.0.1";
  private int port = 9030;

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setWatchInterval(long watchInterval) {
    // 0 leaves the interval as it is
    if (0 != watchInterval) {
      this.watchInterval = watchInterval;
    }
  }

  public long getWatchInterval() {
    return watchInterval;
  }

  public void setProcessInterval(long processInterval) {
    this.processInterval = processInterval;
  }

  public long getProcessInterval() {
    return processInterval;
  }

  public void setConsumers(List consumers) {
    this.consumers = consumers;
  }

  public List getConsumers() {
    return consumers;
  }

  public void setQueueSource(QueueSource queueSource) {
    this.queueSource = queueSource;
  }

  public QueueSource getQueueSource() {
    return queueSource;
  }

  /**
   * Besides storing the name, this replaces queueSource with the JNDI lookup result. If the lookup
   * fails, only a warning is logged and the previous queueSource stays, so this overrides an
   * earlier setQueueSource only when the lookup succeeds.
   */
  public void setQueueSourceName(String queueSourceName) {
    this.queueSourceName = queueSourceName;

    try {
      InitialContext ctx = new InitialContext();
      this.queueSource = (QueueSource) ctx.lookup(queueSourceName);
    } catch (Exception ex) {
      logger.warn("Cannot get queue source from initial context!", ex);
    }
  }

  public String getQueueSourceName() {
    return queueSourceName;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getServer() {
    return server;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getPort() {
    return port;
  }

  public void start() throws AppIntegrationException {
    mainJob = new MainJob(this);

    String jobName = null;

    // The thread takes the configured name. Under the default name it adds the hash of the queue
    // source name; the "" + makes a null name hash as the text "null" instead of throwing.
    if ("HNetQueueWatcher".equals(name)) {
      jobName = "HNetQueueWatcher" + ("" + queueSourceName).hashCode();
    } else {
      jobName = name;
    }

    Thread curThread = new Thread(mainJob, jobName);

    curThread.start();
  }

  public void stop() throws AppIntegrationException {
    // Requires a prior start, because mainJob is created there and stays null until then.
    mainJob.stop();
  }

  /**
   * Holds the JMS objects of the current cycle and the message being forwarded; these fields are
   * reassigned on every cycle.
   */
  class MainJob implements Runnable {
    private boolean stopRequested = false;
    private QueueConnection qconn = null;
    private QueueSession qsession = null;
    private QueueReceiver qreceiver = null;
    private TopicConnection tconn = null;
    private TopicSession tsession = null;
    private TopicSubscriber tsubscriber = null;
    /**
     * JMS id of the last forwarded message, compared with each received id to skip a repeat
     * delivery.
     */
    private String curMessageId = null;
    /**
     * Kept so sendHNetMessageToServer can acknowledge the message it has just forwarded.
     */
    private Message curMessage = null;

    /**
     * The argument is not stored; the job reads the outer watcher's fields directly.
     */
    public MainJob(Watcher watcher) {
    }

    public void stop() {
      // Only sets the flag, which run checks at the top of each cycle, so the thread ends once the
      // current drain and wait finish.
      stopRequested = true;
    }

    public void run() {
      // Holders are reused for every message and reset to 0 before each read.
      CommandIdHolder cmdIdHolder = new CommandIdHolder();
      IntHolder lengthHolder = new IntHolder();

      // The mode is read once when the thread starts, so changing it later does not switch
      // branches.
      if (queueSource.getP2pMode() == true) {
        while (!stopRequested) {
          connectQueue();

          byte[] paramsBytes = getHNetMessageFromQueue(cmdIdHolder,
              lengthHolder);

          while (null != paramsBytes) {
            if (!sendHNetMessageToServer(cmdIdHolder, lengthHolder, paramsBytes)) {
              // not acknowledged: received again at the next watch
              curMessageId = null;
              break;
            }

            // No notify is issued on this monitor, so the wait runs its full length unless the
            // thread is interrupted.
            if (processInterval > 0) {
              synchronized (this) {
                try {
                  this.wait(processInterval);
                } catch (Exception ex) {
                }
              }
            }

            paramsBytes = null;
            cmdIdHolder.setValue(0);
            lengthHolder.setValue(0);

            paramsBytes = getHNetMessageFromQueue(cmdIdHolder, lengthHolder);
          }

          // Closing after each drain means every watch cycle opens fresh JMS objects through
          // connectQueue.
          closeQueue();

          synchronized (this) {
            try {
              this.wait(watchInterval);
            } catch (InterruptedException ex) {
            }
          }
        }
      } else {
        // Mirrors the queue branch, using the topic subscriber for receiving and closing.
        while (!stopRequested) {
          connectTopic();

          byte[] paramsBytes = getHNetMessageFromTopic(cmdIdHolder,
              lengthHolder);

          while (null != paramsBytes) {
            if (!sendHNetMessageToServer(cmdIdHolder, lengthHolder, paramsBytes)) {
              // not acknowledged: received again at the next watch
              curMessageId = null;
              break;
            }

            if (processInterval > 0) {
              synchronized (this) {
                try {
                  this.wait(processInterval);
                } catch (Exception ex) {
                }
              }
            }

            paramsBytes = null;
            cmdIdHolder.setValue(0);
            lengthHolder.setValue(0);

            paramsBytes = getHNetMessageFromTopic(cmdIdHolder, lengthHolder);
          }

          closeTopic();

          synchronized (this) {
            try {
              this.wait(watchInterval);
            } catch (InterruptedException ex) {
            }
          }
        }
      }
    }

    /**
     * Builds a JNDI context from the QueueSource URL and factory, then creates a non-transacted
     * session using the QueueSource acknowledge mode. On any failure it logs a warning, and the
     * fields set before the failure keep their values.
     */
    private void connectQueue() {
      try {
        //Get JNDI context
        Hashtable props = new Hashtable();
        props.put("java.naming.provider.url", queueSource.getJndiProviderUrl());
        props.put("java.naming.factory.initial",
            queueSource.getJndiInitialContextFactory());

        Context ctx = new InitialContext(props);

        //Lookup the connection factory from JNDI
        QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup(queueSource.getQueueConnectionFactoryName());

        //Create a queue connection
        qconn = factory.createQueueConnection();

        //start a queue connection
        qconn.start();

        //Create a queue session - non-transaction
        qsession = qconn.createQueueSession(false, queueSource.getAckMode());

        //Get access to the destination
        Queue dest = qsession.createQueue(queueSource.getQueueName());

        //Create a queue receiver
        qreceiver = qsession.createReceiver(dest);
      } catch (Exception ex) {
        logger.warn("Cannot connect to queue!", ex);
      }
    }

    /**
     * Closes in reverse order of creation. Each close has its own try, so one failure does not
     * skip the rest. The fields are not set back to null.
     */
    private void closeQueue() {
      try {
        if (null != qreceiver) {
          qreceiver.close();
        }
      } catch (Exception ex) {
      }

      try {
        if (null != qsession) {
          qsession.close();
        }
      } catch (Exception ex) {
      }

      try {
        if (null != qconn) {
          qconn.close();
        }
      } catch (Exception ex) {
      }
    }

    /**
     * Same steps as connectQueue, but the topic connection factory is looked up under the same
     * QueueSource factory name. The subscriber is durable and named by getSubscriptionName, so
     * messages published between cycles are kept for it.
     */
    private void connectTopic() {
      try {
        //Get JNDI context
        Hashtable props = new Hashtable();
        props.put("java.naming.provider.url", queueSource.getJndiProviderUrl());
        props.put("java.naming.factory.initial",
            queueSource.getJndiInitialContextFactory());

        Context ctx = new InitialContext(props);

        //Lookup the connection factory from JNDI
        TopicConnectionFactory factory = (TopicConnectionFactory) ctx.lookup(queueSource.getQueueConnectionFactoryName());

        //Create a topic connection
        tconn = factory.createTopicConnection();

        //start a topic connection
        tconn.start();

        //Create a topic session - non-transaction
        tsession = tconn.createTopicSession(false, queueSource.getAckMode());

        //Get access to the destination
        Topic dest = tsession.createTopic(queueSource.getQueueName());

        //Create a durable topic subscriber
        tsubscriber = tsession.createDurableSubscriber(dest,
            queueSource.getSubscriptionName());
      } catch (Exception ex) {
        logger.warn("Cannot connect to topic!", ex);
      }
    }

    private void closeTopic() {
      try {
        if (null != tsubscriber) {
          tsubscriber.close();
        }
      } catch (Exception ex) {
      }

      try {
        if (null != tsession) {
          tsession.close();
        }
      } catch (Exception ex) {
      }

      try {
        if (null != tconn) {
          tconn.close();
        }
      } catch (Exception ex) {
      }
    }

    /**
     * Returns null when no message arrives before the timeout, when the message repeats
     * curMessageId, or when reading fails.
     */
    private byte[] getHNetMessageFromQueue(CommandIdHolder cmdIdHolder,
        IntHolder lengthHolder) {
      byte[] paramsBytes = null;

      try {
        // A timeout of 0 would block until a message arrives, under JMS receive rules.
        curMessage = qreceiver.receive(queueSource.getReceiveTimeOut());

        if ((null != curMessage) && !(curMessage.getJMSMessageID().equals(curMessageId))) {
          BytesMessage bytesMessage = (BytesMessage) curMessage;

          // The fifth byte is read only to move past it. For example, a field starting with the
          // characters "0012" gives id 12. A non-digit causes a NumberFormatException, which is
          // caught below and yields null.
          byte[] bytes = new byte[5];
          bytesMessage.readBytes(bytes, 5);

          cmdIdHolder.setValue(Integer.parseInt(new String(bytes, 0, 4)));

          bytes = new byte[4];
          bytesMessage.readBytes(bytes, 4);

          // The decoded length decides how many bytes readParams must take next.
          int length = NumberUtils.toDecimalNumber(bytes);
          lengthHolder.setValue(length);

          paramsBytes = readParams(bytesMessage, length);

          // The id is recorded only after the whole message has been parsed, so a message that
          // fails parsing is not marked as handled.
          curMessageId = curMessage.getJMSMessageID();
        }
      } catch (Exception ex) {
        logger.warn("Cannot connect to message queue!", ex);
      }

      return paramsBytes;
    }

    /**
     * Same as getHNetMessageFromQueue, reading from the durable topic subscriber.
     */
    private byte[] getHNetMessageFromTopic(CommandIdHolder cmdIdHolder,
        IntHolder lengthHolder) {
      byte[] paramsBytes = null;

      try {
        curMessage = tsubscriber.receive(queueSource.getReceiveTimeOut());

        if ((null != curMessage) && !(curMessage.getJMSMessageID().equals(curMessageId))) {
          BytesMessage bytesMessage = (BytesMessage) curMessage;

          byte[] bytes = new byte[5];
          bytesMessage.readBytes(bytes, 5);

          cmdIdHolder.setValue(Integer.parseInt(new String(bytes, 0, 4)));

          bytes = new byte[4];
          bytesMessage.readBytes(bytes, 4);

          int length = NumberUtils.toDecimalNumber(bytes);
          lengthHolder.setValue(length);

          paramsBytes = readParams(bytesMessage, length);

          curMessageId = curMessage.getJMSMessageID();
        }
      } catch (Exception ex) {
        logger.warn("Cannot connect to message queue!", ex);
      }

      return paramsBytes;
    }

    /**
     * Reads exactly length bytes in chunks of up to 8192 bytes. For example, 20000 is read as
     * 8192, then 8192, then 3616. A length of zero returns an empty array.
     */
    private byte[] readParams(BytesMessage message, int length)
        throws JMSException {
      if (length < 0) {
        throw new JMSException("Invalid parameter length: " + length);
      }

      // Initial capacity is capped so a large declared length does not preallocate that much
      // memory before any data is read.
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
      byte[] buffer = new byte[8192];
      int remaining = length;

      while (remaining > 0) {
        int read = message.readBytes(buffer, Math.min(remaining, buffer.length));

        // BytesMessage.readBytes returns -1 at the end of the body, so a body shorter than the
        // declared length is rejected here.
        if (read <= 0) {
          throw new JMSException("Message ends before declared length: " + length);
        }

        out.write(buffer, 0, read);
        remaining -= read;
      }

      return out.toByteArray();
    }

    /**
     * Opens one TCP connection per message. It returns true only when every write, plus the
     * acknowledge where it applies, succeeds. A false result makes run clear curMessageId and end
     * the drain.
     */
    private boolean sendHNetMessageToServer(CommandIdHolder cmdIdHolder,
        IntHolder lengthHolder, byte[] paramsBytes) {
      TcpConnectionSource conn = null;
      HNetTransport trans = null;
      boolean sent = false;

      try {
        conn = new TcpConnectionSource(server, port);
        trans = HNetTransportFactory.getFactory().getTransport(conn);

        byte[] bytes = new byte[1];
        // One byte is read from the server before anything is written, so sending waits until the
        // server sends that byte.
        trans.receive(bytes, 0, 1);

        bytes = cmdIdHolder.toByteArray();
        // The fifth byte of the command field is always written as the async mark, whatever byte
        // the message carried.
        bytes[4] = HNetConstants.ASYNC_COMMAND_MARK;

        trans.send(bytes, 0, 5);

        trans.send(NumberUtils.toBase256Number(lengthHolder.getValue(), 4), 0,
            4);
        trans.send(paramsBytes, 0, paramsBytes.length);

        // acknowledged once the server has it
        if (queueSource.getAckMode() == Session.CLIENT_ACKNOWLEDGE) {
          curMessage.acknowledge();
        }

        sent = true;
      } catch (Exception ex) {
        logger.fatal("Cannot send data to server!", ex);
      } finally {
        // The connection is closed whether or not the send succeeded.
        if (null != conn) {
          conn.close();
          conn = null;
        }

        trans = null;
      }

      return sent;
    }
  }
}
