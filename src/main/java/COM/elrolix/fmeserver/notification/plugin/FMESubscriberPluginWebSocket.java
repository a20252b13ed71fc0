/*
 * Pushes notifications to WebSocket endpoints as JSON text, keeping one open client per
 * subscription and reusing it across notifications. Startup optionally configures SSL from the
 * config file, then configSubscriber records each subscription's target URL and stream ID in
 * configDict_ without connecting. onNotification sends on the calling thread: it tries the cached
 * client, and on failure or absence opens a new one and tries once more, reporting success or
 * failure per subscription. Reconfigure and shutdown close every cached client before clearing the
 * maps; onTest only opens and closes a temporary connection.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.websocket.FMEWebSocketClient;
import COM.elrolix.fmeserver.plugin.websocket.FMEWebSocketException;
import COM.elrolix.fmeserver.plugin.websocket.FMEWebSocketSslServerSslContext;
import COM.elrolix.utility.IUtilityConstants;

import java.net.URI;
import java.nio.channels.UnresolvedAddressException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.ChannelException;
import org.json.JSONException;
import org.json.JSONObject;

public class FMESubscriberPluginWebSocket extends FMESubscriberPluginBase
        implements IFMESubscriberListener, IUtilityConstants, IFMENotificationConstants,
        IFMESubscriberPluginConstants, IFMESubscriberPluginWebSocketConstants {

    /**
     * Pairs a subscription's fixed endpoint settings with the client currently open for it. The
     * client starts null and is set only after a successful send through a newly opened
     * connection, and reset to null when a fresh attempt fails.
     */
    private class FMEWebSocketClientConnection {
        private String targetURL_;
        private String streamID_;
        private FMEWebSocketClient wsClient_;

        public FMEWebSocketClientConnection(String targetURL, String streamID) {
            targetURL_ = targetURL;
            streamID_ = streamID;
            wsClient_ = null;
        }

        public String getTargetURL() {
            return targetURL_;
        }

        public String getStreamID() {
            return streamID_;
        }

        public FMEWebSocketClient getWSClient() {
            return wsClient_;
        }
        
        public void setWSClient(FMEWebSocketClient wsClient) {
            wsClient_ = wsClient;
        }
    }
    
    /**
     * Keyed by subscription name. Each subscription listed at configure time gets an entry, even
     * one with a blank URL or stream ID; such entries only fail when a send is tried.
     */
    private Map<String, FMEWebSocketClientConnection> configDict_ = new ConcurrentHashMap<String, FMEWebSocketClientConnection>();

    public static void main(String[] args) {
        try {
            FMESubscriberPluginWebSocket subscriber = new FMESubscriberPluginWebSocket();
            subscriber.init(args, subscriber);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

    }

    @Override
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        
        // Startup message
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(kResOnStartup, new Object[]{subscriber.getName()});
        
        String keyManagerAlgorithm = configFile_.getProperty("WEBSOCKET_KEY_MANAGER_ALGORITHM");
        String keyStoreFilePassword = configFile_.getProperty("WEBSOCKET_KEYSTORE_FILE_PASSWORD");
        String keyStoreFilePath = configFile_.getProperty("WEBSOCKET_KEYSTORE_FILE_PATH");
        // Boolean.parseBoolean is case-insensitive and treats anything but "true", including a
        // missing value, as false, so the keystore settings above are read but used only when SSL
        // is on.
        Boolean bEnableSSL = Boolean.parseBoolean(configFile_.getProperty(
                "WEBSOCKET_ENABLE_SSL", "false"));

        if (bEnableSSL) {
            // Done before configSubscriber so the SSL context is in place before any connection is
            // made.
            FMEWebSocketSslServerSslContext.configure(keyManagerAlgorithm, keyStoreFilePath, keyStoreFilePassword);
        }
        
        configSubscriber(configuration);

        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        String topic = notification.getTopicName();
        List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());
        // If no active subscriptions, just return
        if (subscriptions.isEmpty()) {
            return new FMESubscriberStatus(
                    FMESubscriberStatus.Status.SUCCESS);
        }
        Map<String, String> msgFields = notification.getMessage();
        // Get the subscriber topic folder and add it to the message fields
        msgFields = FMESubscriberUtilities.updateWithSubscriberFolder(msgFields,
                                                                      messageLogger_);

        for (IFMESubscription subscription : subscriptions) {
            FMEWebSocketClientConnection wsClientConnection = configDict_.get(subscription.getName());
            if (wsClientConnection == null){
                String errorMsg = "Missing WebSocket client connection configuration";
                messageLogger_.error(errorMsg);
                // Reported per subscription and skipped, so one missing entry does not stop
                // delivery to the others.
                submitFailureNotification(subscription, errorMsg);
                continue;                
            }
            
            // Use the existing client connection, if it exists, to send the next message.
            FMEWebSocketClient wsClient = wsClientConnection.getWSClient();
            boolean retry = false;
            // A send failure on the cached client is not reported; only the outcome of the retry
            // below is. For example, if the server dropped the connection since the last
            // notification, this send throws, the old client is closed and a fresh one is opened
            // and used.
            if (wsClient != null){
                try {
                    sendMessage(wsClient, topic, msgFields);
                    submitSuccessNotification(subscription);
                } 
                catch(Exception e){
                    // Ensure we close the client, in case the connection is still active
                    wsClient.close();
                    retry = true;
                }
            }
            else {
                // No cached client yet, which is the case for the first notification after
                // configure or after a failed retry.
                retry = true;
            }
            
            if (retry){
                FMEWebSocketClient newWSClient = null;
                try {
                    // There was previously an error, or this is a new client connection
                    newWSClient = new FMEWebSocketClient(messageLogger_, 
                                    new URI(wsClientConnection.getTargetURL()), 
                                    wsClientConnection.getStreamID());
                    newWSClient.open();
                    
                    sendMessage(newWSClient, topic, msgFields);

                    // Cached only after the send succeeds, so a client that opened but could not
                    // send is never reused.
                    wsClientConnection.setWSClient(newWSClient);
                    submitSuccessNotification(subscription);
                }
                catch(Exception e){
                    messageLogger_.logStackTrace(e);
                    if (newWSClient != null){
                        newWSClient.close();
                    }
                    // Clearing the cache makes the next notification open a new connection rather
                    // than retry the closed one.
                    wsClientConnection.setWSClient(null);
                    submitFailureNotification(subscription, e.getLocalizedMessage());
                }
            }
        }

        // Always SUCCESS; per-subscription failures are reported through submitFailureNotification
        // instead.
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Builds the JSON text and sends it; FMEWebSocketException from send propagates to the retry
     * logic in onNotification.
     */
    private void sendMessage(FMEWebSocketClient wsClient, String topic, Map<String, String> msgFields) throws FMEWebSocketException {
        String msg = processMessage(topic, msgFields);
        wsClient.send(msg);
    }
    
    @Override
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration) {
        configSubscriber(configuration);
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        // Reads the settings directly from the subscription rather than configDict_, so an unsaved
        // or changed subscription can be tested.
        FMEWebSocketClientConnection connection = configWebSocketProperties(subscription);
        FMEWebSocketClient client = null;
      
        if (connection.getTargetURL() == null || connection.getTargetURL().length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidTarget));
        }
      
        if (connection.getStreamID() == null || connection.getStreamID().length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidStream));
        }

        // Opening the connection is the whole test; no message is sent. A malformed URL fails at
        // the URI constructor and its text is returned by parseErrorMessage's fallback.
        try {
            client = new FMEWebSocketClient(messageLogger_, new URI(connection.getTargetURL()), connection.getStreamID());
            client.open();
        }
        catch (Exception e){
            String errorMessage = parseErrorMessage(e);
            return invalidStatus(errorMessage);
        }
        finally{
            if (client != null){
                // Closes the temporary client whether the open succeeded or failed partway.
                client.close();
            }
        }

        return validStatus();
    }

    private String parseErrorMessage(Exception e){

        // The cause is checked first because a DNS failure arrives wrapped in another exception,
        // so an exception whose cause is UnresolvedAddressException reports the host message
        // whatever its own type.
        if (e.getCause() instanceof UnresolvedAddressException){
            return messageLogger_.getMessageResourceString(kResCannotResolveHost);
        }
        else if (e instanceof ChannelException) {
            return messageLogger_.getMessageResourceString(kResConnectionRefused);
        }
        else if (e instanceof FMEWebSocketException) {
            String errorString = e.toString();
            // Matched against toString(), which includes the class name and message; an
            // FMEWebSocketException with other text falls through to the generic handling below.
            if (errorString.contains("Unsupported protocol") || errorString.contains("Channel is not connected")) {
                return messageLogger_.getMessageResourceString(kResInvalidTarget);
            }
        }

        // Only unrecognized failures get a stack trace; the mapped cases return a resource message
        // without one.
        messageLogger_.logStackTrace(e);
        return e.getLocalizedMessage();
    }

    @Override
    public FMESubscriberStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown, new Object[0]);
        // close all still open connections
        for (FMEWebSocketClientConnection wsClientConnection : configDict_.values()) {
            FMEWebSocketClient wsClient = wsClientConnection.getWSClient();
            if (wsClient != null){
                wsClient.close();
            }
        }
        configDict_.clear();
        clearSubscriptionDicts();
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    private void configSubscriber(IFMESubscriberConfig subscriberConfig) {
        messageLogger_.inform(kResOnConfigure, new Object[]{subscriberConfig.getSubscriber().getName()});
        // close all still open connections
        for (FMEWebSocketClientConnection wsClientConnection : configDict_.values()) {
            FMEWebSocketClient wsClient = wsClientConnection.getWSClient();
            if (wsClient != null){
                wsClient.close();
            }
        }
        configDict_.clear();
        clearSubscriptionDicts();
     
        List<IFMESubscription> subscriptions = subscriberConfig.getSubscriptions();
        for (IFMESubscription subscription : subscriptions) {
            // Every subscription is registered and gets a connection entry; nothing here validates
            // the URL or stream ID.
            addSubscriptionToDicts(subscription);
            FMEWebSocketClientConnection config = configWebSocketProperties(subscription);
            configDict_.put(subscription.getName(), config);
        }
    }

    /**
     * Reads WS_URL and WS_STREAM_ID from the FMESUBSCRIBERDATA section and wraps them with no
     * client; no connection is made here.
     */
    private FMEWebSocketClientConnection configWebSocketProperties(IFMESubscription subscription)  {
        String targetURL = subscription.getPropertyAccessor().getProperty(
                "FMESUBSCRIBERDATA",
                "WS_URL");
        String streamID = subscription.getPropertyAccessor().getProperty(
                "FMESUBSCRIBERDATA",
                "WS_STREAM_ID");
        
        return new FMEWebSocketClientConnection(targetURL, streamID);
    }

    /**
     * Produces one flat JSON object holding the topic under ws_topic plus every message field as a
     * string. For topic "t" and fields {a="1", b=null} the result holds ws_topic "t", a "1" and b
     * null. A field named ws_topic replaces the topic, since put overwrites an existing key.
     */
    private String processMessage(String topic, Map<String, String> msgFields) {
        // Build up a json string using field names and values
        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put("ws_topic", topic);
        } 
        catch (JSONException e) {}

        for (String keyword : msgFields.keySet()) {
            String value = msgFields.get(keyword);
            try {
                if (value == null) {
                    // JSONObject.NULL keeps the key in the output; putting a plain null would
                    // remove the key instead.
                    jsonMsg.put(keyword, JSONObject.NULL);
                }
                else {
                    jsonMsg.put(keyword, value);
                }
            } 
            catch (JSONException e) {}
        }

        return jsonMsg.toString();
    }
}
