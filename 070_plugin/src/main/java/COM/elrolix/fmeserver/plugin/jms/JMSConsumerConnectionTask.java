/*
 * Keeps a JMS consumer connected and listening, polling every ten seconds on the thread that runs
 * it. Each pass connects the client if needed, then attaches the listener to the destination if
 * none is attached, logging each step and each failure. Call init before run. Another thread ends
 * the loop with abort; the synchronized flag makes that write visible to the polling thread.
 */
package COM.elrolix.fmeserver.plugin.jms;

import javax.jms.MessageListener;
import javax.naming.Context;

public class
JMSConsumerConnectionTask
implements Runnable {
  private JMSClient client_ = null;
  private JMSConnectionInfo connection_ = null;
  private boolean aborted_ = false;
  private MessageListener messageListener_ = null;
  private IConsumerLogger logger_ = null;
  private String destination_ = "";

  private static final long kTimeoutInMilliseconds = 1000 * 10L;  // 10 seconds

  public void
  init(JMSClient client, JMSConnectionInfo connection
      , MessageListener messageListener, IConsumerLogger logger, String destination) {
    client_ = client;
    connection_ = connection;
    messageListener_ = messageListener;
    logger_ = logger;
    destination_ = destination;
  }

  public void
  run() {
    // The flag is checked only here, so after abort the loop can take up to one full wait to end.
    while(!isAborted()) {
      if (ensureConnected()) {
        attachMessageListener();
      }
      // An interrupt only cuts the current wait short; the loop goes on until abort has been
      // called.
      try {
        Thread.sleep(kTimeoutInMilliseconds);
      } catch (InterruptedException e) {
        // nothing to do here
      }
    }
  }

  synchronized
  private boolean
  isAborted() {
    return aborted_;
  }

  synchronized
  public void
  abort() {
    aborted_ = true;
  }

  private boolean
  ensureConnected() {
    if (client_.isConnected()) {
      return true;
    }

    // The provider URL and context factory are read only to be named in the log messages.
    String url = connection_.properties_.getProperty(Context.PROVIDER_URL);
    String initialContextFactory = connection_.properties_.getProperty(Context.INITIAL_CONTEXT_FACTORY);
    try {
      logger_.onProviderConnecting(url, initialContextFactory);
      client_.connect(connection_);
      logger_.onProviderConnected();
      return true;
    } catch (JMSClientException e) {
      reportException(e);
      logger_.onFailedProviderConnection(url, initialContextFactory);
      // A failed connect is retried on the next pass, and no listener is attached in this pass.
      return false;
    }
  }

  public void
  attachMessageListener() {
    try {
      if (!client_.hasMessageListener(destination_)) {
        logger_.onMessageListenerAdding(destination_);
        client_.setMessageListener(messageListener_, destination_);
        logger_.onMessageListenerAdded(destination_);
      }
    } catch (JMSClientException e) {
      reportException(e);
      logger_.onFailedMessageListenerAdd(destination_);
    }
  }

  private void
  reportException(Exception e) {
    if (e instanceof JMSClientException) {
      JMSClientException jce = (JMSClientException)e;
      switch (jce.reason()) {
      case LookupExceptionThrown:
        // The cause of a lookup failure is cast to JMSLookupException, whose objects hold two
        // Strings for a returned reference and one for a failed lookup.
        JMSLookupException jle = (JMSLookupException)jce.getCause();
        Object[] objects = jle.objects();
        switch (jle.reason()) {
        case LookupReturnedReference:
          logger_.onFailedObjectInstantiation((String)objects[0], (String)objects[1]);
          break;
        case LookupFailed:
          logger_.onFailedObjectLookup((String)objects[0]);
          break;
        }
        break;
      default:
        logger_.onException(jce.getLocalizedMessage());
        break;
      }
    } else {
      logger_.onException(e.getLocalizedMessage());
    }
  }
}
