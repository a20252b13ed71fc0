/*
 * Builds the Netty pipeline for each accepted connection: optional TLS, then HTTP decoding,
 * aggregation into full requests, response encoding, the WebSocket handshake at "/", and finally
 * the text-frame handler sharing the manager. Inbound bytes pass through handlers in the order
 * they are added, so TLS must decrypt before HTTP is decoded.
 */
package COM.elrolix.fmeserver;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

public class FMEWebSocketServerInitializer extends ChannelInitializer<SocketChannel> {
    private final FMEWebSocketMgr webSocketMgr_;

    /**
     * Fixed per initializer, so every channel it sets up gets the same TLS choice.
     */
    private boolean enableSSL_;

    public FMEWebSocketServerInitializer(FMEWebSocketMgr webSocketMgr, boolean enableSSL) {
        webSocketMgr_ = webSocketMgr;
        enableSSL_ = enableSSL;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        if (enableSSL_) {
            // A new engine per channel, because an SSLEngine holds the state of one connection.
            SSLEngine engine = webSocketMgr_.getSSLServerContext().createSSLEngine();
            engine.setEnabledProtocols(new String[]{
                "TLSv1.2",
                "TLSv1.3"
            });
            // Server mode makes this side answer the client's TLS handshake.
            engine.setUseClientMode(false);
            pipeline.addLast(new SslHandler(engine));
        }

        pipeline.addLast("decoder", new HttpRequestDecoder());
        // Requests larger than 65536 bytes are rejected by the aggregator.
        pipeline.addLast("aggregator", new HttpObjectAggregator(65536));
        pipeline.addLast("encoder", new HttpResponseEncoder());

        // WebSocketServerProtocolHandler handles the websocket handshake and closing logic for us
        pipeline.addLast("handler", new WebSocketServerProtocolHandler("/", true));

        // Create a custom handler to process the websocket frames
        pipeline.addLast("fmeCustomTextFrameHandler", new FMECustomTextFrameHandler(webSocketMgr_));
    }
}
