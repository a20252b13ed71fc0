package COM.elrolix.fmeserver.plugin.websocket;

import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket client
 */
public class FMEWebSocketClient implements AutoCloseable, IUtilityConstants, IFMEWebSocketClientConstants {
    private MessageLogger msgLogger_ = null;
    
    private final URI uri_;
    
    private ClientBootstrap bootstrap_ = null;
    
    private Channel ch_ = null;
    
    /**
     * Sent in the "open" message once the handshake completes.
     */
    private String streamID_ = null;
    
    private WebSocketClientHandshaker handshaker_ = null;
    
    /**
     * Set by the constructor. getTopicsToNotify depends on which handler type was chosen.
     */
    private SimpleChannelUpstreamHandler handler_ = null;
    
    /**
     * Constructor
     * 
     * @param messageLogger
     *            message logger that writes to the proper log file
     * @param uri
     *            the URI of the web socket server
     * @param streamID
     *            the stream ID in the JSON messaging handled by the custom Web
     *            Socket server
     */
    public FMEWebSocketClient(MessageLogger messageLogger, URI uri, String streamID) {
        msgLogger_ = messageLogger;
        uri_ = uri;
        streamID_ = streamID;
        
        // The handshaker has to exist before the handler is built, because the handler is given
        // it.
        initHandshaker();
        handler_ = new FMEWebSocketClientHandler(this, handshaker_, msgLogger_);
    }
    
    /**
     * Constructor for a client that handles web socket publications
     * 
     * @param messageLogger
     *            message logger that writes to the proper log file
     * @param uri
     *            the URI of the web socket server
     * @param streamID
     *            the stream ID in the JSON messaging handled by the custom Web
     *            Socket server
     * @param plugin
     *            the publisher that relays the received messages for the publications added to
     *            the handler
     */
    public FMEWebSocketClient(MessageLogger messageLogger, URI uri, String streamID, FMEPublisherPluginBase plugin) {
        msgLogger_ = messageLogger;
        uri_ = uri;
        streamID_ = streamID;
        
        initHandshaker();
        handler_ = new FMEWebSocketPublisherClientHandler(this, handshaker_, msgLogger_, plugin);
    }
    
    public SimpleChannelUpstreamHandler handler() {
        return handler_;
    }
    
    /**
     * Accessor for list of topics to initiate a job submission for
     */
    public List<String> getTopicsToNotify() {
        // Clients built with the plain constructor get a new empty list.
        if (handler_ instanceof FMEWebSocketPublisherClientHandler) {
            FMEWebSocketPublisherClientHandler thisHandler = (FMEWebSocketPublisherClientHandler) handler_;
            return thisHandler.getTopicsToNotify();
        }
        return new ArrayList<String>();
    }
    
    public URI getURI() {
        return uri_;
    }

    public String getStreamId() {
        return streamID_;
    }
    
    private void initHandshaker() {
        HashMap<String, String> customHeaders = new HashMap<String, String>();
        
        // Version 13 handshake with no subprotocol, no extensions and no extra headers.
        handshaker_ = new WebSocketClientHandshakerFactory().newHandshaker(uri_, WebSocketVersion.V13, null, false, customHeaders);
    }
    
    /**
     * Opens a web socket connection using the configuration parameters
     * 
     * @throws FMEWebSocketException
     *             if any issues occur in communication
     */
    public void open() throws FMEWebSocketException {
        try {
            // Configure the client.
            bootstrap_ = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
            
            String protocol = uri_.getScheme();
            
            boolean enableSSL;
            int port;
            
            // Only ws and wss are accepted. Ports 80 and 443 are defaults that apply unless the
            // URI names a port.
            if ("ws".equals(protocol)) {
                enableSSL = false;
                port = 80;
            } else if ("wss".equals(protocol)) {
                enableSSL = true;
                port = 443;
            } else {
                final String errorMsg = msgLogger_.getMessageResourceString(kResUnsupportedProtocol, protocol);
                msgLogger_.error(errorMsg);
                throw new FMEWebSocketException(errorMsg);
            }
            
            // URI.getPort returns -1 when no port is given.
            if (uri_.getPort() != -1) {
                port = uri_.getPort();
            }
            
            bootstrap_.setPipelineFactory(new FMEWebSocketClientPipelineFactory(enableSSL, handshaker_, msgLogger_, handler_));
            
            // Connect
            msgLogger_.inform(kResClientConnecting, uri_.getHost(), port);
            ChannelFuture future = bootstrap_.connect(new InetSocketAddress(uri_.getHost(), port));
            // Blocks until the connect attempt finishes and rethrows a failed connect.
            future.syncUninterruptibly();
            
            ch_ = future.getChannel();
            // handshake only sends the request. Completion arrives later, when the handler
            // finishes the handshake and calls notify on this client.
            handshaker_.handshake(ch_).syncUninterruptibly();
            // Wait until handshake is completed
            synchronized (this) {
                // Waits in 1 s steps so a missed notify or a dropped channel cannot stall this
                // thread. The loop ends when the handshake completes or the channel disconnects.
                while (ch_.isConnected() && !handshaker_.isHandshakeComplete()) {
                    wait(1000);
                }
            }
            
            // Covers the case where the wait ended because the channel dropped.
            if (!isConnected()) {
                throw new FMEWebSocketException("Channel is not connected");
            }
            
            // The stream ID is announced as the first frame after the handshake.
            openStream(streamID_);
        } catch (Exception e) {
            // Any failure, including an unsupported scheme, closes the channel and frees the
            // thread pools; the cause is wrapped in FMEWebSocketException.
            if (ch_ != null) {
                ch_.close();
            }
            if (bootstrap_ != null) {
                bootstrap_.releaseExternalResources();
            }
            
            throw new FMEWebSocketException(e);
        }
    }
    
    /**
     * Sends {"ws_op":"open","ws_stream_id":id}.
     */
    private void openStream(String streamID) throws JSONException {
        JSONObject jsonOpen = new JSONObject();
        jsonOpen.put("ws_op", "open");
        jsonOpen.put("ws_stream_id", streamID);
        sendMessage(jsonOpen.toString());
    }
    
    private void closeStream(String streamID) throws JSONException {
        JSONObject jsonOpen = new JSONObject();
        jsonOpen.put("ws_op", "close");
        sendMessage(jsonOpen.toString());
    }
    
    /**
     * Sends messages in JSON format over the web socket connection
     * 
     * @param msg
     *            String to send
     * @throws FMEWebSocketException
     *             if the channel is not connected or a communication-based
     *             exception occurs
     */
    public void send(String msg) throws FMEWebSocketException {
        // The text becomes the JSON string value of "ws_msg", so JSONObject escapes any quotes in
        // it.
        if (!isConnected()) {
            throw new FMEWebSocketException("Channel is not connected");
        }
        
        try {
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("ws_op", "send");
            jsonMsg.put("ws_msg", msg);
            sendMessage(jsonMsg.toString());
        } catch (JSONException e) {
            throw new FMEWebSocketException(e);
        }
        
    }
    
    /**
     * Returns false when open has not set ch_ or close has cleared it.
     */
    boolean isConnected() {
        return ch_ != null && ch_.isConnected();
    }
    
    /**
     * write is asynchronous: the frame is queued and this returns without waiting for delivery.
     */
    private void sendMessage(String msg) {
        ch_.write(new TextWebSocketFrame(msg));
    }
    
    /**
     * Closes any existing web socket connection and cleans up resources
     */
    @Override
    public void close() {
        // Only acts if open got as far as creating a channel. A second call does nothing because
        // ch_ is cleared below.
        if (ch_ != null) {
            try {
                msgLogger_.inform(kResClientSendingClose);
                if (isConnected()) {
                    try {
                        // Waits only until the close frame is written; the finally block below
                        // closes the channel whether or not the server answers.
                        ch_.write(new CloseWebSocketFrame()).awaitUninterruptibly();
                    } catch (Exception e) {
                        // Purposefully ignore any exceptions
                    }
                }
            } finally {
                
                // Runs even if the close exchange threw, so the channel and the thread pools are
                // always released.
                if (ch_ != null) {
                    ChannelFuture future = ch_.close();
                    future.awaitUninterruptibly();
                    ch_ = null;
                }
                if (bootstrap_ != null) {
                    bootstrap_.releaseExternalResources();
                    bootstrap_ = null;
                }
            }
        }
    }
}
