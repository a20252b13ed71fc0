/*
 * Sends server notifications to HTTP endpoints as GET, PUT, POST or DELETE requests, one request
 * for each subscription that matches a topic of the notification. Each subscription's settings are
 * read from its properties, passed through a substitutor and combined with password decryption.
 * They are then overridden by "push_" fields in the message, which can also set the URL, content
 * format and encoding, and add query parameters. The URL is encoded, limited to http or https and
 * given the topic, and headers and a body are attached. The request then runs on the thread pool
 * that onStartup creates, and processResult gets each result asynchronously, while any invalid
 * setting yields an already completed invalid-message result instead of an exception.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import static COM.elrolix.fmeserver.automations.SubstitutorUtils.createSubstitutor;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class FMESubscriberPluginHTTPRequest extends FMESubscriberPluginBase
        implements IFMESubscriberListener
        , IUtilityConstants
        , IFMENotificationConstants
        , IFMESubscriberPluginConstants
        , IFMESubscriberPluginHTTPRequestConstants
{
    /**
     * Fallback credentials read from the config file in onStartup; configHttpProperties uses them
     * as a pair whenever a subscription lacks either its user name or its decrypted password.
     */
    private String defaultUserID_;
    private String defaultPassword_;

    /**
     * Settings for one outgoing request, built first from subscription properties and then copied
     * and adjusted from message fields, so the per-subscription defaults are never changed by a
     * message.
     */
    private static class HttpConfig
    {
        String  requestType_        = null;
        String  url_                = null;
        String  token_              = null;
        String  userName_           = null;
        String  password_           = null;
        String  acceptHeader_       = null;
        String  contentEncoding_    = null;
        String  contentType_        = null;
        String  body_               = null;
        /**
         * Starts as null; buildHTTPRequestConfig turns any value other than Yes or No (ignoring
         * case) into "Yes".
         */
        String  verifySSL_;
        /**
         * Empty by default, so appending it to the URL adds nothing when a message has no extra
         * push_ parameters.
         */
        String  query_              = "";

        HttpConfig () {}

        /**
         * query_ is not copied and keeps its empty default; buildHTTPRequestConfig then computes
         * it from the message fields.
         */
        HttpConfig (HttpConfig other) 
        {
            requestType_        = other.requestType_;
            url_                = other.url_;
            token_              = other.token_;
            userName_           = other.userName_;
            password_           = other.password_;
            acceptHeader_       = other.acceptHeader_;
            contentEncoding_    = other.contentEncoding_;
            contentType_        = other.contentType_;
            body_               = other.body_;
            verifySSL_          = other.verifySSL_;           
        }
    }
    
    /**
     * Set in onStartup and shut down in onShutdown; every asynchronous request runs on it, so
     * onStartup must run before any notification arrives.
     */
    private ExecutorService executor_ = null;

    /**
     * Starts the plugin as its own process via the inherited init; any startup failure prints the
     * trace and exits with status 1.
     */
    public static void main(String[] args)
    {
        try {
            FMESubscriberPluginHTTPRequest fsp = new FMESubscriberPluginHTTPRequest();
            fsp.init(args, fsp);
        } catch(Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    @Override
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration)
    {
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(kResOnStartup, new Object[] {subscriber.getName()});    
        setProxyConfig(configuration.getProxyConfig());
        
        defaultUserID_ = configFile_.getProperty("DEFAULT_USER_ID");
        defaultPassword_= configFile_.getProperty("DEFAULT_PASSWORD");
        
        // A missing property gives 100 threads; a non-numeric value makes parseInt throw, and zero
        // or a negative count makes newFixedThreadPool throw, so startup fails in both cases.
        int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
        executor_ = Executors.newFixedThreadPool(maxWorkers);
        messageLogger_.inform(kResStartMaxWorker, new Object[]{maxWorkers});
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    public FMESubscriberStatus onTest(IFMESubscription subscription)
    {
        return validStatus();
    }

    public FMESubscriberStatus onShutdown()
    {
        shutdownExecutor(executor_);
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Returns SUCCESS as soon as every request has been queued, not when it finishes; outcomes
     * reach processResult later through thenAccept on the worker threads.
     */
    public FMESubscriberStatus onNotification(IFMENotification notification)
    {
        Map<String, List<IFMESubscription>> topicToSubscriptions = 
                topicRouter_.getTopicToSubscriptions(notification.getTopicNames(), subscriberName_);

        
        // A lazy load of FMEEncryptionKeys to handle password decryption
        EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys = getEncryptionKeysDB();
        
        for (Map.Entry<String, List<IFMESubscription>> topicToSubscriptionsEntry : topicToSubscriptions.entrySet())
        {
            String topicName = topicToSubscriptionsEntry.getKey();
            List<IFMESubscription> subscriptions = topicToSubscriptionsEntry.getValue();
            // A topic with no subscriptions skips the message-field work and sends nothing.
            if (subscriptions.isEmpty())
            {
                continue;
            }

            Map<String, String> msgFields = notification.getMessage();

            // Add the subscriber folder, if any, to the message fields
            msgFields = FMESubscriberUtilities.updateWithSubscriberFolder(msgFields, messageLogger_);

            for(IFMESubscription subscription : subscriptions)
            {
                // The substitutor and logger are made per subscription, so property substitution
                // and log output belong to that subscription and notification.
                Function<String, String> substitutor = createSubstitutor(notification, subscription);
                LogCallback logger = new LogCallback(messageLogger_, createLogConsumer(notification, subscription));                
                onNotification(msgFields, substitutor, topicName, subscription, logger, encryptionKeys)
                        .thenAccept((result) -> processResult(result, notification, subscription, logger));
            }
        }

        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }
    
    /**
     * Every failure path returns a completed future holding NotifierResult.invalidMessage instead
     * of throwing, so the caller's thenAccept always runs and reports the outcome.
     */
    private  CompletableFuture<NotifierResult> onNotification(
            Map<String, String> msgFields, 
            Function<String, String> substitutor, 
            String topicName, 
            IFMESubscription subscription,
            LogCallback logger,
            EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys)
    {
        HttpConfig requestConfig;
        try {
            // Subscription properties give the defaults; message fields then override them in
            // buildHTTPRequestConfig, and an FMEServerException from either step (for example from
            // password decryption) drops this subscription only.
            requestConfig = buildHTTPRequestConfig(msgFields, configHttpProperties(subscription, substitutor, encryptionKeys), logger);
        } catch (FMEServerException e) {
            logger.warn(kResSubscriptionIgnored, new Object[]{e.getLocalizedMessage()});
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(e.getLocalizedMessage()));
        }
        
        // Joined only for the emptiness check and for log messages; the real URL is rebuilt below
        // from the encoded base and the query.
        String targetURL = requestConfig.url_ + requestConfig.query_;
        if(isNullOrEmpty(targetURL))
        {
            String noTargetURLMsg = logger.getMessage(kResNoTargetURL, new Object[0]);
            logger.warn(noTargetURLMsg);
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(noTargetURLMsg));
        }

        try {
            // Encode the target URL and check its protocol.
            URI uri = FMESubscriberUtilities.encodeURL(requestConfig.url_);
            String protocol = uri.getScheme();
            if (isInvalidProtocol(protocol)) {
                String invalidTargetURL = logger.getMessage(kResInvalidTargetURL, new Object[]{targetURL});
                logger.warn(invalidTargetURL);
                return CompletableFuture.completedFuture(NotifierResult.invalidMessage(invalidTargetURL));
            }
            // The push_ query parameters are encoded already, so they are added after encodeURL.
            uri = new URI(uri.toASCIIString() + requestConfig.query_);

            // Add topic as query parameter
            uri = FMESubscriberUtilities.addTopicAsQueryParameter(uri, topicName);
            targetURL = uri.toASCIIString();
        } catch (Exception e) {
            String invalidTargetURL = logger.getMessage(kResInvalidTargetURL, new Object[]{targetURL});
            logger.warn(invalidTargetURL);
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(invalidTargetURL));
        }
                
        String requestType = requestConfig.requestType_;
        // Returns null for any type other than the four exact upper-case names, e.g. "PATCH" or
        // "get", which gives the invalid-request-type result.
        HttpRequestBase request = createHttpRequestBase(requestType, targetURL);
        if (request == null)
        {
            String invalidRequestType = logger.getMessage(kResInvalidRequestType, new Object[]{requestType});
            logger.warn(invalidRequestType);
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(invalidRequestType));
        }
            
        try {
            // Headers go on before the entity; for GET and DELETE no body is attached at all.
            setRequestHeaders(request, requestConfig, logger);
 
            // For POST and PUT requests, send the body template or the
            // notification content as the request entity.
            if (requestType.equals(HttpPost.METHOD_NAME) || requestType.equals(HttpPut.METHOD_NAME)) {
                // A blank body template means the message fields themselves become the body;
                // otherwise the template text is sent as it is, with the configured type and
                // charset.
                StringEntity entity = StringUtils.isBlank(requestConfig.body_) 
                        ? createHttpContent(msgFields, requestConfig.contentType_, requestConfig.contentEncoding_, subscription.isAutomationComponent()) 
                        : buildMessageWithBody(requestConfig.body_, requestConfig.contentType_, requestConfig.contentEncoding_);
                HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
                entityRequest.setEntity(entity);
            }
                
            // The notifier runs on executor_ and carries the verify-SSL flag and proxy settings;
            // its NotifierResult completes the returned future.
            return CompletableFuture.supplyAsync(new FMESubscriberHTTPRequestNotifier(
                    request, 
                    requestConfig.verifySSL_, 
                    logger,
                    getProxyConfig()),
                    executor_);
        } catch (Exception e) {
            logger.logStackTrace(e);
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(e.getLocalizedMessage()));
        }
    }
    
    /**
     * True for null or any scheme other than http or https; the case of the letters does not
     * matter, so "HTTPS" passes.
     */
    private boolean isInvalidProtocol(String protocol)
    {
        return (protocol == null || 
                !protocol.equalsIgnoreCase("http") && 
                !protocol.equalsIgnoreCase("https"));
    }

    /**
     * Example: user "u" and password "p" give the header "Basic " followed by the Base64 of "u:p";
     * if either is empty, no Authorization header is sent.
     */
    private void setRequestHeaders(HttpRequestBase request, HttpConfig requestConfig, LogCallback logger)
    {
        // Use basic authentication when both user name and password are set.
        String userName = requestConfig.userName_;
        String password = requestConfig.password_;
        if(!isNullOrEmpty(userName) && !isNullOrEmpty(password))
        {
            request.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((userName+':'+password).getBytes())));
        }

        // Add any specified Accept header
        String acceptHeader = requestConfig.acceptHeader_;
        if(!isNullOrEmpty(acceptHeader))
        {
            // The three short names map to MIME types; any other value, such as "application/pdf",
            // is sent unchanged as the Accept header.
            switch (acceptHeader)
            {
            case "JSON":
                request.setHeader("Accept", "application/json");
                break;

            case "XML":
                request.setHeader("Accept", "application/xml");
                break;

            case "Text":
                request.setHeader("Accept", "text/plain");
                break;

            default:
                request.setHeader("Accept", acceptHeader);
            }
        }
        else
        {
            // A missing Accept header is only logged; the request still goes out.
            logger.warn(logger.getMessage(kResMissingAcceptHeader, new Object[0]));
        }
    }
        
    private HttpRequestBase createHttpRequestBase(String requestType, String targetURL)
    {
        switch (requestType)
        {
        case "GET":
            return new HttpGet(targetURL);
        case "PUT":
            return new HttpPut(targetURL);
        case "POST":
            return new HttpPost(targetURL);
        case "DELETE":
            return new HttpDelete(targetURL);
        default:
        }
        return null;
    }

    /**
     * The content-type match is exact, so "XML" gives application/xml but "xml" falls to the JSON
     * default; contentEncoding becomes the charset of the entity.
     */
    private StringEntity buildMessageWithBody(String httpBody, String contentType, String contentEncoding)
    {        
        // default to JSON, else use the specified type
        ContentType type;
        switch (contentType)
        {
        case "Text":
            type = ContentType.TEXT_PLAIN;
            break;

        case "XML":
            type = ContentType.APPLICATION_XML;
            break;
        
        default:
            type = ContentType.APPLICATION_JSON;
        }        
        return new StringEntity(httpBody, ContentType.create(type.getMimeType(), contentEncoding));
    }
    
    /**
     * Message fields with an empty value are ignored, so they never clear a subscription setting;
     * push_url, push_content_format and push_content_encoding override the matching config fields.
     */
    private HttpConfig buildHTTPRequestConfig(Map<String, String> msgFields, HttpConfig defaultConfig, LogCallback logger)
   {
        HttpConfig config = new HttpConfig(defaultConfig);
        Map<String, String> params = new HashMap<>();

        for(String keyword : msgFields.keySet())
        {
            String value = msgFields.get(keyword);

            if (isNullOrEmpty(value)) {
                continue;
            }

            // Get the push_url from the notification payload.
            if(keyword.equals("push_url"))
            {
                config.url_ = value;
                continue;
            }

            // Get the Content type to use from the notification payload.
            if(keyword.equals("push_content_format"))
            {
                config.contentType_ = value;
                continue;
            }

            // Get the Content encoding type to use from the notification payload.
            if(keyword.equals("push_content_encoding"))
            {
                config.contentEncoding_ = value;
                continue;
            }

            // Any other push_ field becomes a query parameter with the prefix removed, e.g.
            // push_id=7 adds id=7.
            if (keyword.startsWith("push_")) {
                // Get the query parameters passed in the notification payload.           
                String truncated = keyword.substring("push_".length());
                params.put(truncated, value);
            }
        }
        
        StringBuilder queryString = new StringBuilder();
        for (String param : params.keySet()) {
            queryString.append(param);
            queryString.append('=');
            queryString.append(FMESubscriberUtilities.encodeQueryValue(params.get(param)));
            queryString.append('&');
        }
        if (queryString.length() > 0) {
            if (queryString.charAt(queryString.length() - 1) == '&') {
                queryString.deleteCharAt(queryString.length() - 1);
            }
            config.query_ = ((config.url_.contains("?")) ? '&' : '?') + queryString.toString();
        }
        // Defaults run after the message overrides, so only a value missing from both sources is
        // replaced, with UTF-8 and JSON.
        if (isNullOrEmpty(config.contentEncoding_)) {
            config.contentEncoding_ = "UTF-8";
            logger.inform(logger.getMessage(kResInvalidContentEncoding, new Object[0]));
        }
        if (isNullOrEmpty(config.contentType_)) {
            config.contentType_ = "JSON";
            logger.warn(logger.getMessage(kResInvalidContentType, new Object[0]));
        }
        // Example: "true" or an empty value becomes "Yes" with a warning; "no" is kept as it is.
        String verifySSL = config.verifySSL_;
        if (isNullOrEmpty(verifySSL)  ||
                !verifySSL.equalsIgnoreCase("Yes") && 
                !verifySSL.equalsIgnoreCase("No")) 
        {
            logger.warn(logger.getMessage(kResInvalidVerifySSL, new Object[0]));
            // default to Yes
            config.verifySSL_ = "Yes";
        }
        
        return config;
    }
    
    /**
     * Uses the content from createNotificationContent when it is non-empty; otherwise it renders
     * the fields as XML, Text or JSON by outputFormat, ignoring case. A JSONException at any point
     * falls back to plain text.
     */
    private StringEntity createHttpContent(Map<String, String> msgFields, String outputFormat, String charset, boolean isAutomationComponent)
            throws Exception {
        String content = "";

        try {
            String subscriberContent = FMESubscriberUtilities.createNotificationContent(null, msgFields, isAutomationComponent);
            if (subscriberContent != null) {
                content = subscriberContent;
            }
            if (content.length() == 0) {
                JSONObject msg = new JSONObject();
                for(String key : msgFields.keySet()) {
                    msg.put(key, msgFields.get(key));
                }

                if(outputFormat.equalsIgnoreCase("XML")) {
                    return createXMLHttpContent(msg, charset);
                } else if(outputFormat.equalsIgnoreCase("Text")) {
                    return  createTextHttpContent(msgFields, charset);
                } else { // default to JSON
                    return createJSONHttpContent(msg, charset);
                }
            }
        } catch (JSONException e) {
            return createTextHttpContent(msgFields, charset);
        }
        // The content is encoded and then decoded with the same charset before being wrapped, and
        // the charset is also passed to the entity.
        byte[] bytes = content.getBytes(charset);
        return new StringEntity(new String(bytes, charset), charset);
    }

    /**
     * Example: fields {a: "1", b: "2"} give "a=1\nb=2\n", in the map's key order, with values not
     * escaped.
     */
    private StringEntity createTextHttpContent(Map<String, String> msgFields, String charset) throws Exception {
        StringBuilder contentBuf = new StringBuilder();
        for(String key : msgFields.keySet()) {
            contentBuf.append(key);
            contentBuf.append('=');
            contentBuf.append(msgFields.get(key));
            contentBuf.append('\n');
        }
        String content = contentBuf.toString();
        byte[] bytes = content.getBytes(charset);
        return new StringEntity(new String(bytes, charset), charset);
    }

    private StringEntity createJSONHttpContent(JSONObject msg, String charset) throws Exception {
        // Pretty-printed with an indent of three spaces, and marked application/json on the
        // entity.
        String content = msg.toString(3);
        byte[] bytes = content.getBytes(charset);
        StringEntity entity = new StringEntity(new String(bytes, charset), charset);
        entity.setContentType("application/json");
        return entity;
    }

    private StringEntity createXMLHttpContent(JSONObject msg, String charset) throws Exception {
        String content = createXML(msg, charset);
        byte[] bytes = content.getBytes(charset);
        StringEntity entity = new StringEntity(new String(bytes, charset), charset);
        entity.setContentType("application/xml");
        return entity;
    }

    /**
     * The XML declaration names the given charset, and XML.toString wraps the fields in a
     * "content" element, e.g. {a: "1"} gives <content><a>1</a></content>.
     */
    private String createXML(JSONObject msg, String charset) throws JSONException {
        return "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>" + XML.toString(msg, "content");
    }

    /**
     * Builds the per-subscription defaults; message fields may override them later. The topic
     * parameters are added to the URL here, before push_ parameters are handled.
     */
    private HttpConfig configHttpProperties(String requestType, String url, String confUserName, String confPassword,
            String acceptHeader, String contentFormat, String contentEncoding, String body, String verifySSL, 
            String successTopics, String failureTopics, EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys)
            throws FMEServerException
    {
        HttpConfig httpConfig = new HttpConfig();
        
        // Build query params for job success and failure topics.
        StringBuilder queryParams = new StringBuilder();
        if (!isNullOrEmpty(successTopics)) {
            queryParams.append("nm_jobsuccess_topic");
            queryParams.append('=');
            queryParams.append(successTopics);
        }
        if (!isNullOrEmpty(failureTopics)) {
            if (queryParams.length() > 0) {
                queryParams.append('&');
            }
            queryParams.append("nm_jobfailure_topic");
            queryParams.append('=');
            queryParams.append(failureTopics);
        }
        if (queryParams.length() > 0) {
            url += (url.contains("?")) ? '&' : '?';
            url += queryParams.toString();
        }
        httpConfig.url_ = url;
        
        // Decryption comes before the empty check, so a stored password that decrypts to empty
        // also selects the default credentials.
        confPassword = decryptPassword(confPassword, encryptionKeys);
        if (isNullOrEmpty(confUserName) || isNullOrEmpty(confPassword)) {
            httpConfig.userName_ = defaultUserID_;
            httpConfig.password_ = defaultPassword_;
        } else {
            httpConfig.userName_ = confUserName;
            httpConfig.password_ = confPassword;            
        }
        
        httpConfig.requestType_ = requestType;
        httpConfig.contentType_ = contentFormat;
        httpConfig.acceptHeader_ = acceptHeader;
        httpConfig.contentEncoding_ = contentEncoding;
        httpConfig.body_ = body;
        httpConfig.verifySSL_ = verifySSL;
        
        return httpConfig;
    }

    /**
     * Gets http properties for the given subscription
     */
    private HttpConfig configHttpProperties(
            IFMESubscription subscription, 
            Function<String, String> substitutor,
            EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys)
                throws FMEServerException
    {
        IFMEPropertyAccessor properties = subscription.getPropertyAccessor();
        
        // Every property from the FMESUBSCRIBERDATA section goes through the substitutor before
        // use, so values can depend on the notification and the subscription.
        return configHttpProperties(
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "REQUEST_TYPE")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "URL")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "HTTP_USERNAME")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "HTTP_PASSWORD")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "ACCEPT_HEADER")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "CONTENT_TYPE")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "CONTENT_ENCODING")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "CONTENT_TEMPLATE")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "VERIFY_SSL")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "SUCCESS_TOPICS")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "FAILURE_TOPICS")),
               encryptionKeys);
    }
}
