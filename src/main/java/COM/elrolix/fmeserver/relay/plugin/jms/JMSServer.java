/*
 * Connects JMS message consumption to the publisher plugin, turning each received message into
 * notifications on the topics mapped to its destination. The router holds the
 * publication-to-destination mappings. The connection task subscribes to whatever destinations the
 * router currently reports, and each destination gets a listener that feeds the shared message
 * queue. The queue's callback asks the router which topics and publications belong to a
 * destination. It then publishes content in an automation schema, a regular schema, or both, and
 * pushes connection and failure changes to the plugin as publication status.
 */
package COM.elrolix.fmeserver.relay.plugin.jms;

import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.jms.IConsumerLogger;
import COM.elrolix.fmeserver.plugin.jms.JMSClient;
import COM.elrolix.fmeserver.plugin.jms.JMSConnectionInfo;
import COM.elrolix.fmeserver.plugin.jms.JMSConsumerConnectionTask;
import COM.elrolix.fmeserver.plugin.jms.JMSMessageQueue;
import COM.elrolix.utility.MessageLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.MessageListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class JMSServer
{
  /**
   * router_ and queue_ are assigned before the task is built, so any callback the task fires later
   * reads set fields; the consumer logger wraps the same logger_ the listeners use.
   */
  public JMSServer( JMSConnectionInfo connection, FMEPublisherPluginBase plugin, MessageLogger logger )
  {
    plugin_ = plugin;
    logger_ = logger;
    router_ = new JMSMessageRouter();
    queue_ = new JMSMessageQueue( createQueueCallback() );

    JMSConsumerConnectionTask.Callback callback = createConnectionCallback();
    IConsumerLogger consumerLogger = new ConsumerLogger( logger_ );
    task_ = new JMSConsumerConnectionTask( connection, callback, consumerLogger );
  }


  /**
   * Registers the mapping, then replaces the task's whole destination set with the router's
   * current one, so the subscriptions always mirror the router after each call.
   */
  public void add( String publication, JMSClient.JMSMapping mapping )
  {
    router_.add( publication, mapping );
    task_.setDestinations( router_.getDestinations() );
  }

  /**
   * Same pattern as add: the router drops the publication first, and the task then receives the
   * reduced destination set.
   */
  public void remove( String publication )
  {
    router_.remove( publication );
    task_.setDestinations( router_.getDestinations() );
  }

  /**
   * Stops the queue before aborting the connection task.
   */
  public void stop()
  {
    queue_.stop();
    task_.abort();
  }


  /**
   * Wraps content through FMENotificationManager with source "jms" and a jms.messageType
   * attribute; Stream content becomes JSON array text and Map content JSON object text, e.g. a map
   * {k=v} is sent as {"k":"v"}, while Bytes and Object use toString().
   */
  private static Map<String, String> createAutomationMessage( JMSMessageQueue.Callback.ContentType contentType, Object content )
  {
    switch( contentType )
    {
      case Text:
      {
        return FMENotificationManager.createMessage( "jms", (String) content, new String[]{ "jms.messageType", "text" } );
      }

      case Stream:
      {
        return FMENotificationManager.createMessage( "jms", new JSONArray( (Collection) content ).toString(), new String[]{ "jms.messageType", "stream" } );
      }

      case Bytes:
      {
        return FMENotificationManager.createMessage( "jms", content.toString(), new String[]{ "jms.messageType", "bytes" } );
      }

      case Map:
      {
        return FMENotificationManager.createMessage( "jms", new JSONObject( (Map) content ).toString(), new String[]{ "jms.messageType", "map" } );
      }

      case Object:
      {
        return FMENotificationManager.createMessage( "jms", content.toString(), new String[]{ "jms.messageType", "object" } );
      }
    }

    // Reached only for a ContentType constant that none of the cases above handle.
    throw new IllegalArgumentException( contentType.toString() );
  }

  /**
   * Builds a flat map with fns_type "jms_publisher" and a jms_publisher_type label; the content
   * normally goes under jms_publisher_content, but the Map case merges the received entries
   * straight into the message after the fixed keys, so a received key such as fns_type overwrites
   * the fixed value.
   */
  private static Map<String, String> createRegularMessage( JMSMessageQueue.Callback.ContentType contentType, Object content )
  {
    Map<String, String> message = new HashMap<>();
    message.put( "fns_type", "jms_publisher" );

    switch( contentType )
    {
      case Text:
      {
        message.put( "jms_publisher_type", "text" );
        message.put( "jms_publisher_content", (String)content );
        return message;
      }

      case Stream:
      {
        message.put( "jms_publisher_type", "stream" );
        message.put( "jms_publisher_content", new JSONArray( (Collection) content ).toString() );
        return message;
      }

      case Bytes:
      {
        message.put( "jms_publisher_type", "bytes" );
        message.put( "jms_publisher_content", (String)content );
        return message;
      }

      case Map:
      {
        message.put( "jms_publisher_type", "map" );
        message.putAll( (Map) content );
        return message;
      }

      case Object:
      {
        message.put( "jms_publisher_type", "object" );
        message.put( "jms_publisher_content", content.toString() );
        return message;
      }
    }

    throw new IllegalArgumentException( contentType.toString() );
  }


  private JMSMessageQueue.Callback createQueueCallback()
  {
    return new JMSMessageQueue.Callback()
    {
      // Sends to automation topics first and regular topics second, each only when the router
      // returns a non-empty list; an exception from the first submit propagates and the regular
      // topics are then not notified.
      public void submitNotification( String destination, ContentType contentType, Object content ) throws Exception
      {
        List<String> automationTopics = router_.getAutomationTopics( destination );
        if( !automationTopics.isEmpty() )
        {
          Map<String, String> message = createAutomationMessage( contentType, content );
          plugin_.submitNotification( automationTopics, message );
        }

        List<String> topics = router_.getRegularTopics( destination );
        if( !topics.isEmpty() )
        {
          Map<String, String> message = createRegularMessage( contentType, content );
          plugin_.submitNotification( topics, message );
        }
      }

      // Every publication that uses the destination gets its own failure notification carrying the
      // exception's localized message.
      public void submitFailureNotification( String destination, Exception exception )
      {
        Set<String> publications = router_.getPublications( destination );
        for( String publication : publications )
          plugin_.submitFailureNotification( publication, exception.getLocalizedMessage() );
      }

      // The router is updated before the loop, so each publication's status read from it already
      // reflects this change; every publication on the destination is then pushed to the plugin.
      public void setDestinationConnected( String destination, boolean connected, String reason )
      {
        router_.setDestinationConnected( destination, connected, reason );
        for( String publication : router_.getPublications( destination ) )
        {
          IFMEPublicationStatus status = router_.getPublicationStatus( publication );
          plugin_.setStatus( publication, status );
        }
      }
    };
  }

  private JMSConsumerConnectionTask.Callback createConnectionCallback()
  {
    return new JMSConsumerConnectionTask.Callback()
    {
      public MessageListener createListener( String destination )
      {
        // Each destination gets its own listener, all of them feeding the single queue_.
        return new JMSMessageListener( logger_, destination, queue_ );
      }

      // Hands the connection state to queue_ instead of touching the router here.
      public void onMessageListenerAdded( String destination, boolean connected, String reason )
      {
        queue_.submit( destination, connected, reason );
      }
    };
  }

  private final FMEPublisherPluginBase plugin_;
  private final MessageLogger logger_;
  private final JMSMessageQueue queue_;
  private final JMSMessageRouter router_;
  private final JMSConsumerConnectionTask task_;
}
