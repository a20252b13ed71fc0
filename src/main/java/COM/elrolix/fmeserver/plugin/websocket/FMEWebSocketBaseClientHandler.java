/*
 * Base for client-side Netty WebSocket handlers that creates one promise whenever the handler
 * joins a pipeline and exposes it through handshakeFuture() for subclasses to complete.
 */
package COM.elrolix.fmeserver.plugin.websocket;

import COM.elrolix.utility.IUtilityConstants;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * A base class for any implemented client side handler for WebSocket connection
 */
public abstract class FMEWebSocketBaseClientHandler extends SimpleChannelInboundHandler<Object> implements IFMEWebSocketClientConstants, IUtilityConstants {


    protected ChannelPromise handshakeFuture_;

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // A fresh promise replaces any earlier one, so handshakeFuture() returns null until this
        // runs.
        handshakeFuture_ = ctx.newPromise();
    }

    public ChannelPromise handshakeFuture() {
        return handshakeFuture_;
    }
}
