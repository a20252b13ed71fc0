/*
 * Handles upstream events for one WebSocket client channel and turns what the server sends into
 * publisher notifications. The first message must be the handshake HTTP response: it finishes the
 * handshake and wakes the thread waiting on the client's monitor. Later text frames are wrapped in
 * a map and submitted to the plugin on the topics of every publication registered through
 * addPublication. A ping gets a pong, and a close frame closes the channel. Any exception closes
 * the channel and sends a failure notification for each registered publication.
 */
package COM.elrolix.fmeserver.plugin.websocket;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.util.CharsetUtil;

/**
 * Upstream handler for one WebSocket client channel. It completes the handshake, relays text
 * frames to the publisher plugin as notifications on the assigned topics of the publications that
 * share this channel, and answers control frames.
 */
public class FMEWebSocketPublisherClientHandler extends SimpleChannelUpstreamHandler 
	implements IFMEWebSocketClientConstants, IUtilityConstants {


	private final FMEWebSocketClient client_;
	private final WebSocketClientHandshaker handshaker_;
	private FMEPublisherPluginBase plugin_;
	/**
	 * Concurrent key set, so the loops in getTopicsToNotify and submitFailureNotification do not
	 * throw ConcurrentModificationException if addPublication or removePublication run at the same
	 * time.
	 */
	private final Set<String> publications_ = ConcurrentHashMap.newKeySet();
	private MessageLogger msgLogger_;
	
	
	public FMEWebSocketPublisherClientHandler(FMEWebSocketClient client, 
			WebSocketClientHandshaker handshaker, MessageLogger messageLogger,
			FMEPublisherPluginBase plugin) {
		this.client_ = client;
		this.handshaker_ = handshaker;
		this.msgLogger_ = messageLogger;
		this.plugin_ = plugin;
	}

	public void addPublication(String publicationName) {
		publications_.add(publicationName);
	}

	public void removePublication(String publicationName) {
		publications_.remove(publicationName);
	}

	public boolean hasPublications() {
		return !publications_.isEmpty();
	}

	/**
	 * The assigned topics of this channel's publications that the plugin holds, each topic once.
	 */
	public List<String> getTopicsToNotify() {
		// The LinkedHashSet drops duplicates and keeps first-seen order. For example, publication
		// A with topics [t1, t2] and B with [t2, t3] give [t1, t2, t3]. With no publications, or
		// none the plugin knows, the list is empty.
		Set<String> topics = new LinkedHashSet<String>();
		for (String publicationName : publications_) {
			IFMEPublication publication = plugin_.getPublicationFromDict(publicationName);
			if (publication != null) {
				topics.addAll(publication.getAssignedTopics());
			}
		}
		return new ArrayList<String>(topics);
	}

	/**
	 * Sends one failure per registered publication. If none are registered, the failure is
	 * silently dropped.
	 */
	private void submitFailureNotification(String msg) {
		for (String publicationName : publications_) {
			plugin_.submitFailureNotification(publicationName, msg);
		}
	}

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) 
    	throws Exception {
		this.msgLogger_.inform(kResClientChannelClosed,
				new Object[]{e.getChannel().getId()});
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) 
    	throws Exception {

        Channel ch = ctx.getChannel();
        // Until the handshake completes, the only message expected is the server's HTTP response.
        // Any other type fails the cast, and the ClassCastException goes to exceptionCaught.
        if (!this.handshaker_.isHandshakeComplete()) {
        	this.handshaker_.finishHandshake(ch, (HttpResponse) e.getMessage());
			// Wake up the client waiting for the handshake to complete
			synchronized (this.client_) {
	        	// notify is only legal while holding client_'s monitor, otherwise it throws
	        	// IllegalMonitorStateException. It wakes just one waiting thread.
	        	this.client_.notify();
			}
	        this.msgLogger_.inform(kResClientChannelConnected, 
	        		new Object[]{e.getChannel().getId()});
            // Returning here keeps the handshake response from being treated as an unexpected HTTP
            // response below.
            return;
        }

        // Once the handshake is done, an HTTP response is an error. Throwing sends it to
        // exceptionCaught, which closes the channel and reports the failure.
        if (e.getMessage() instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) e.getMessage();
            String errorMsg = this.msgLogger_.getMessageResourceString(
            		kResUnexpectedHttpResponse, new Object[]{
            				response.getStatus(), 
            				response.getContent().toString(CharsetUtil.UTF_8)});
            this.msgLogger_.warn(errorMsg);
            throw new Exception(errorMsg);
        }

        if (e.getMessage() instanceof TextWebSocketFrame) {
        	TextWebSocketFrame textFrame = (TextWebSocketFrame) e.getMessage();
            String wsMsg = textFrame.getText();            
            // Relay failures become failure notifications instead of exceptions, so the message is
            // still logged and the channel stays open.
            relayMsgToNotificationServer(wsMsg);
        	msgLogger_.inform(kResClientReceivedMsg, new Object[]{wsMsg});
        } else if (e.getMessage() instanceof PongWebSocketFrame) {            
            this.msgLogger_.inform(kResClientReceivedPong, new Object[0]);        
        } else if (e.getMessage() instanceof CloseWebSocketFrame) {
            this.msgLogger_.inform(kResClientReceivedClosing, new Object[0]);        
            // The channel is closed without sending a close frame back.
            ch.close();
        } else if (e.getMessage() instanceof PingWebSocketFrame) {
            this.msgLogger_.inform(kResClientReceivedPing, new Object[0]);        
            // The pong echoes the ping's payload, as RFC 6455 requires. Binary and continuation
            // frames fall through every branch and are ignored.
            ch.write(new PongWebSocketFrame(((WebSocketFrame) e.getMessage()).getBinaryData()));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) 
    	throws Exception {
    	Throwable t = e.getCause(); 
    	msgLogger_.logStackTrace(t);
        // Closing comes before the failure is reported. The localized message passed on may be
        // null.
        e.getChannel().close();
        submitFailureNotification(t.getLocalizedMessage());
    }
    
    private void relayMsgToNotificationServer(String wsMsg) {
    	try {
			Map<String, String> message = new HashMap<String, String>();
			message.put("fns_type", "ws_publisher");
			message.put("ws_publisher_content", wsMsg);
			// Topics are recomputed for each message, so publications added or removed take effect
			// on the next frame.
			this.plugin_.submitNotification(getTopicsToNotify(), message);
		} catch (FMEServerException e) {
			submitFailureNotification(e.getLocalizedMessage());
		}
    }
}
