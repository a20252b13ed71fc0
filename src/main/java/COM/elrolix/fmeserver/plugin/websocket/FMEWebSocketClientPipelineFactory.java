/*
 * Builds the Netty pipeline for each client connection. An optional SSL handler runs in client
 * mode with HTTPS host-name checking, followed by an HTTP response decoder and request encoder for
 * the handshake, and last the handler chosen by the client. Because the client supplies that
 * handler, the same instance sees both the handshake response and later frames.
 */
package COM.elrolix.fmeserver.plugin.websocket;

import COM.elrolix.utility.MessageLogger;

import java.net.URI;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Default Pipeline factory
 */
public class FMEWebSocketClientPipelineFactory implements ChannelPipelineFactory {
    private boolean enableSSL_;
    
    private WebSocketClientHandshaker handshaker_;
    
    private MessageLogger msgLogger_;
    
    private SimpleChannelUpstreamHandler handler_;
    
    /**
     * Constructor
     * 
     * @param enableSSL
     *            if true, enables SSL handling in this pipeline
     * @param handshaker
     *            the web socket handshake protocol
     * @param msgLogger
     * @param handler
     */
    public FMEWebSocketClientPipelineFactory(boolean enableSSL, WebSocketClientHandshaker handshaker, MessageLogger msgLogger, SimpleChannelUpstreamHandler handler) {
        enableSSL_ = enableSSL;
        handshaker_ = handshaker;
        msgLogger_ = msgLogger;
        handler_ = handler;
    }
    
    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        
        if (enableSSL_) {
            // The SSL context comes from a shared singleton; its getServerContext supplies the
            // engine, which is then switched to client mode.
            FMEWebSocketSslServerSslContext fmeWebSocketSSLContext = FMEWebSocketSslServerSslContext.getInstance();
            URI wsUrl = handshaker_.getWebSocketUrl();
            // The host and port give the engine a peer identity for session reuse and name
            // checking; java.net.URI returns -1 when the URL has no explicit port.
            SSLEngine engine = fmeWebSocketSSLContext.getServerContext().createSSLEngine(wsUrl.getHost(), wsUrl.getPort());
            // Client mode makes this side start the TLS handshake.
            engine.setUseClientMode(true);
            SSLParameters sslParams = engine.getSSLParameters();
            // HTTPS endpoint identification makes the TLS handshake fail unless the server
            // certificate matches the host given above.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(sslParams);
            // Added first, so every HTTP and WebSocket byte is decrypted before decoding and
            // encrypted after encoding.
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        // The handshaker replaces these HTTP codecs with WebSocket frame codecs as the handshake
        // proceeds.
        pipeline.addLast("decoder", new HttpResponseDecoder());
        pipeline.addLast("encoder", new HttpRequestEncoder());
        
        // A missing handler is found only when a connection asks for its pipeline, not when the
        // factory is built.
        if (handler_ == null) {
            throw new FMEWebSocketException("Handler not specified for channel");
        }
        
        // Placed last, so it receives fully decoded responses and frames.
        pipeline.addLast("ws-handler", handler_);
        
        return pipeline;
    }
    
}
