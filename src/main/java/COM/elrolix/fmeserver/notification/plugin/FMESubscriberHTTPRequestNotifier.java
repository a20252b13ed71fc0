/*
 * Sends one prepared HTTP request each time get is called and turns the response into a
 * NotifierResult. The constructor only stores the request, the SSL choice, the logger and the
 * proxy config. Each get call builds a new client through createHttpClient, builds a request
 * context from the request and the proxy config, and executes the request. It then gathers the
 * status, headers and body into a content map and picks a result type from the status code. The
 * client is closed when get returns, on every path.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.fmewebservices.FMEServerHttpUtils;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends a prepared HTTP request.
 * <p>
 * Run as an asynchronous task; the response status decides the {@link NotifierResult}.
 */

public class FMESubscriberHTTPRequestNotifier implements Supplier<NotifierResult>, IUtilityConstants, IFMESubscriberPluginHTTPRequestConstants {

    private final HttpRequestBase httpRequest_;
    private final LogCallback messageLogger_;
    private final boolean verifySSL_;
    /**
     * Set once at construction, so this notifier keeps the same proxy config for its whole life.
     */
    private final IFMEProxyConfig proxyConfig_;

    FMESubscriberHTTPRequestNotifier(HttpRequestBase requestMsg,
                                     String verifySSL,
                                     LogCallback logger,
                                     IFMEProxyConfig proxyConfig) {
        httpRequest_ = requestMsg;
        messageLogger_ = logger;
        // Only "Yes" in any case turns verification on: "yes" gives true, while "No" or "" gives
        // false. A null argument throws NullPointerException here.
        verifySSL_ = verifySSL.equalsIgnoreCase("Yes");
        proxyConfig_ = proxyConfig;
    }
    
    @Override
    public NotifierResult get() {
        // The thread id is included in each log message, so lines from concurrent tasks can be
        // told apart.
        long threadID = Thread.currentThread().getId();
        // The request line text holds the method, URI and protocol version, and it is used only
        // for logging.
        String targetURL = httpRequest_.getRequestLine().toString();
        // With expect-continue off, the client sends the body at once instead of first waiting for
        // a 100 response.
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setExpectContinueEnabled(false)
                .build();

        // A fresh client is built for each call and closed by try-with-resources after the body
        // has been read.
        try (CloseableHttpClient client = createHttpClient(verifySSL_, defaultRequestConfig)) {

            messageLogger_.inform(kResSendingHttp, threadID, targetURL);

            HttpClientContext context = FMEServerHttpUtils.configureContext(httpRequest_, proxyConfig_);

            HttpResponse response = client.execute(httpRequest_, context);
            int status = response.getStatusLine().getStatusCode();
            String reason = response.getStatusLine().getReasonPhrase();
            // If a header name repeats, the later value wins: two Set-Cookie headers keep only the
            // second value.
            final Map<String, String> headers = Arrays.stream(response.getAllHeaders())
                    .collect(Collectors.toMap(Header::getName, Header::getValue, (first, second) -> second));

            HttpEntity entity = response.getEntity();
            // A response with no entity gives an empty body. The entity is read in full here,
            // before the client is closed.
            String body = (entity == null ? "" : EntityUtils.toString(entity));

            Map<String, String> content = FMENotificationManager.createSentHttpRequestMessage(status, headers, body);

            // 2xx gives success. 3xx and 4xx give invalidMessage. Everything else gives
            // deadLetter: 404 maps to invalidMessage, while 503 and 101 both map to deadLetter.
            if (status >= 200 && status < 300) {
                messageLogger_.inform(kResPushSuccess, threadID);
                return NotifierResult.success(content);
            } else {
                String httpFailureMsg = messageLogger_.getMessage(kResHttpFailure, threadID, status, reason);
                messageLogger_.error(httpFailureMsg);
                if (status >= 300 && status < 500) {
                    return NotifierResult.invalidMessage(reason, content);
                } else {
                    return NotifierResult.deadLetter(reason, content);
                }
            }

        } catch (Exception e) {
            // Any exception ends here, whether it comes from building the client, from the
            // connection or from reading the body. It yields a deadLetter that carries only the
            // message and no response content.
            messageLogger_.error(kResSendNotifError, threadID, e.getLocalizedMessage());
            messageLogger_.logStackTrace(e);

            return NotifierResult.deadLetter(e.getLocalizedMessage());
        }
    }

    /**
     * When verifySSL is true, the builder keeps its default SSL handling. Otherwise a socket
     * factory built from the trust manager and host verifier below replaces it.
     */
    private CloseableHttpClient createHttpClient(boolean verifySSL, RequestConfig requestConfig) throws Exception {
        HttpClientBuilder builder = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig);

        if (verifySSL) {
            return builder.build();
        } else {
            // SSL verification was turned off for this request: accept any certificate and host name
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates,
                                                       String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates,
                                                       String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    }};
            HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext, allowAllHosts);
            // Setting the factory on the builder makes HTTPS connections from this client use the
            // custom SSL context.
            return builder.setSSLSocketFactory(connectionFactory)
                    .build();
        }
    }
}
