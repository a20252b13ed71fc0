/*
 * Netty upstream handler for a WebSocket client connection. The first inbound message completes
 * the handshake and wakes the FMEWebSocketClient, which waits on itself as monitor in open. Later
 * messages are logged by frame type: pings are answered with pongs, and close frames close the
 * channel. Any exception is logged with its stack trace and also closes the channel, which ends
 * the client's waits because isConnected then returns false.
 */
package COM.elrolix.fmeserver.plugin.websocket;

import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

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
 * Handles the WebSocket handshake and basic message handling. Override methods
 * to manipulate any messages or processes handshake
 * 
 * <p>
 * Use {@code WebSocketClientHandshaker} to handle handshake
 */
public class FMEWebSocketClientHandler extends SimpleChannelUpstreamHandler implements IFMEWebSocketClientConstants, IUtilityConstants {
    /**
     * Used here only as the monitor to notify once the handshake finishes.
     */
    private final FMEWebSocketClient client_;
    
    /**
     * Shared with the client, so the client's isHandshakeComplete loop sees this handler's
     * finishHandshake.
     */
    private final WebSocketClientHandshaker handshaker_;
    
    private MessageLogger msgLogger_;
    
    public FMEWebSocketClientHandler(FMEWebSocketClient client, WebSocketClientHandshaker handshaker, MessageLogger messageLogger) {
        client_ = client;
        handshaker_ = handshaker;
        msgLogger_ = messageLogger;
    }
    
    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        msgLogger_.inform(kResClientChannelClosed, e.getChannel().getId());
    }
    
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        Channel ch = ctx.getChannel();
        // Until the handshake completes, the message is expected to be the server's HTTP upgrade
        // response; any other type makes the cast fail. If finishHandshake throws, notify is
        // skipped, exceptionCaught closes the channel, and the client's one-second wait then finds
        // it disconnected.
        if (!handshaker_.isHandshakeComplete()) {
            handshaker_.finishHandshake(ch, (HttpResponse) e.getMessage());
            // Wake up the client waiting for the handshake to complete
            synchronized (client_) {
                // notify must be called while holding the same monitor the client waits on;
                // without it, the client would only notice after its one-second timeout.
                client_.notify();
            }
            msgLogger_.inform(kResClientChannelConnected, e.getChannel().getId());
            return;
        }
        
        // After the handshake, an HTTP response is unexpected; the thrown exception goes to
        // exceptionCaught, which closes the channel.
        if (e.getMessage() instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) e.getMessage();
            final String errorMsg = msgLogger_.getMessageResourceString(kResUnexpectedHttpResponse, response.getStatus(), response.getContent().toString(CharsetUtil.UTF_8));
            msgLogger_.warn(errorMsg);
            throw new Exception(errorMsg);
        }
        
        if (e.getMessage() instanceof TextWebSocketFrame) {
            TextWebSocketFrame textFrame = (TextWebSocketFrame) e.getMessage();
            msgLogger_.inform(kResClientReceivedMsg, textFrame.getText());
        } else if (e.getMessage() instanceof PongWebSocketFrame) {
            msgLogger_.inform(kResClientReceivedPong);
        } else if (e.getMessage() instanceof CloseWebSocketFrame) {
            msgLogger_.inform(kResClientReceivedClosing);
            // Closing here ends the connection when the server answers the close frame first.
            ch.close();
        } else if (e.getMessage() instanceof PingWebSocketFrame) {
            msgLogger_.inform(kResClientReceivedPing);
            // The pong carries the ping's payload back, as the WebSocket protocol requires; binary
            // and continuation frames match no branch and are ignored.
            ch.write(new PongWebSocketFrame(((WebSocketFrame) e.getMessage()).getBinaryData()));
        }
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        Throwable t = e.getCause(); 
        msgLogger_.logStackTrace(t);
        // Closing also fires channelClosed, so the close is logged there as well.
        e.getChannel().close();
    }
    
}
