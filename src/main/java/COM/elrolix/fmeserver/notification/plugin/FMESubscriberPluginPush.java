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
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.utility.IUtilityConstants;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * This is a notification subscriber that pushes notifications as HTTP messages to a URL.
 * It uses the FMESubscriberPlugin framework.
 * <p>
 * 	This plugin is subscription based and uses the following subscription properties
 * <ul>
 * 		<li> <dl> URL 
 * 			<dd> Values : A valid URL string
 * 			<dd> Description : The URL to push notification to, it must be either http or https protocol.
 * 			</dl>
 * 		<li> <dl> CONTENT FORMAT
 * 			<dd> Values : "json", "xml" 
 * 			<dd> Description : Controls the format to push the content to the URL.
 * 					   If this property is not specified, the default is json. 
 * 			</dl>
 * 		<li> <dl> CONTENT ENCODING
 * 			<dd> Values : A charset name, e.g. "UTF-8"
 * 			<dd> Description : Controls the encoding to the string to push to the URL.
 * 					   If this property is not specified, the default is "UTF-8". 
 * 			</dl>
 * 		<li> <dl> SUCCESS TOPICS 
 * 			<dd> Description : Passed to the URL as the nm_jobsuccess_topic query parameter.
 * 			</dl>
 * 		<li> <dl> FAILURE TOPICS 
 * 			<dd> Description : Passed to the URL as the nm_jobfailure_topic query parameter.
 * 			</dl>
 * 		<li> <dl> HTTP USERNAME 
 * 			<dd> Values : Valid username or blank
 * 			<dd> Description : USERNAME to use for authentication.
 * 			</dl>
 * 		<li> <dl> HTTP PASSWORD 
 * 			<dd> Values : Valid password or blank
 * 			<dd> Description : PASSWORD to use for authentication.
 * 			</dl>
 * </ul>
 * <p>
 * 	The plugin configuration file provides the following properties
 * <ul>
 * 		<li> <dl> DEFAULT USER ID 
 * 			<dd> Values : Valid username or blank
 * 			<dd> Description : The default USER ID to use when no username and password
 * 					   are specified in a subscription.
 * 			</dl>
 * 		<li> <dl> DEFAULT PASSWORD 
 * 			<dd> Values : Valid password or blank
 * 			<dd> Description : Default password to use when no username and password
 * 					   are specified in a subscription.
 * 			</dl>
 * 		<li> <dl> MAX WORKER THREADS
 * 			<dd> Values : Positive number
 * 			<dd> Description : Controls how many threads to use for handling push notifications.
 * 					   If this property is not specified, the default is 100. 
 * 			</dl>
 * </ul>
 */
public class FMESubscriberPluginPush extends FMESubscriberPluginBase implements IFMESubscriberListener,
                                                                                IUtilityConstants,
                                                                                IFMENotificationConstants,
                                                                                IFMESubscriberPluginConstants,
                                                                                IFMESubscriberPluginPushConstants
{
    /**
     * Push settings for one subscription. The stored instance serves as the template, and each
     * notification works on a copy.
     */
    private static class HttpConfig {
        public String url_ = null;
        public String token_ = null;
        public String userName_ = null;
        public String password_ = null;
        public String contentEncoding_ = null;
        public String contentFormat_ = null;
        public String query_ = "";
    
        public HttpConfig() {
        }
        
        /**
         * Copy constructor.
         * @param other Source to be copied.
         */
        public HttpConfig(HttpConfig other) {
            // Strings are immutable, so copying the references fully separates the copy from the
            // stored template.
            url_ = other.url_;
            token_ = other.token_;
            userName_ = other.userName_;
            password_ = other.password_;
            contentEncoding_ = other.contentEncoding_;
            contentFormat_ = other.contentFormat_;
        }
    }
    
    public FMESubscriberPluginPush() {
        super();
    }

    /**
     * Main function - initializes this subscriber plugin
     * @param args Arguments
     */
    public static void main(String[] args) {
        try {
            FMESubscriberPluginPush subscriber = new FMESubscriberPluginPush();
            // Any failure during init ends the process with exit code 1.
            subscriber.init(args, subscriber);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Called by FME Server when the notification broker starts up. This initializes
     * the subscriber and its subscriptions.
     * @param configuration Subscriber configuration
     * @return SUCCESS
     */
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(kResOnStartup,
                              new Object[] { subscriber.getName() });
        
        // Read the defaults before configSubscriber runs, because configHttpProperties falls back
        // on them for subscriptions without their own credentials.
        defaultUserID_ = configFile_.getProperty("DEFAULT_USER_ID");
        defaultPassword_ = configFile_.getProperty("DEFAULT_PASSWORD");
        
        // Get all the subscriptions and put them in the map with which
        // this instance is associated
        configSubscriber(configuration);
        
        // A non-numeric value makes parseInt throw, and a value below 1 makes newFixedThreadPool
        // throw; either escapes onStartup. The pool must exist before the first onNotification,
        // which submits to it without a check.
        int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
        executor_ = Executors.newFixedThreadPool(maxWorkers);
        messageLogger_.inform(kResStartMaxWorker, new Object[] { maxWorkers });

        // return a success status
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Called by FME Server when configuration changes are made to the plugin
     * @param configuration Configuration object holding the updated subscription
     * @return SUCCESS
     */
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration) {
        // Get all the subscriptions and put them in the map with which
        // this instance is associated
        configSubscriber(configuration);

        // return a success status
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Called when a subscriber pressed the test button in the Web Administrator.
     * We currently just return success here.
     * @param subscription Subscription object containing details about properties of the subscription
     * @return SUCCESS
     */
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        return validStatus();
    }

    /**
     * Handles the notification based on the subscription topic names. Can handle
     * multiple notification configurations being handled within this!
     * 
     * @param notification   The notification details
     * @return SUCCESS; failures of single subscriptions are reported through failure notifications
     */
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        String topicName = notification.getTopicName();
        List<IFMESubscription> subscriptions = getSubscriptions(topicName);
        if (subscriptions.isEmpty()) {
            // No subscriber interested.
            return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
        }
        
        // Get the message from within the notification.
        Map<String, String> msgFields = notification.getMessage();
        // The updated map is shared by all subscriptions of this notification.
        msgFields = FMESubscriberUtilities.updateWithSubscriberFolder(msgFields, messageLogger_);

        for (IFMESubscription subscription : subscriptions) {
            // Create a new push configuration and load with defaults
            HttpConfig pushConfig = buildPushConfig(msgFields, httpConfigDict_.get(subscription.getName()));

            String targetURL = pushConfig.url_ + pushConfig.query_;
            // Each failing subscription gets its own failure notification and the loop moves on,
            // so one bad URL never blocks the others.
            if (isNullOrEmpty(targetURL)) {
                String noTargetURLMsg = messageLogger_.getMessageResourceString(kResNoTargetURL);
                messageLogger_.warn(noTargetURLMsg);
                submitFailureNotification(subscription, noTargetURLMsg);
                continue;
            }

            // Is this a valid URL
            try {
                URI uri = FMESubscriberUtilities.encodeURL(pushConfig.url_);
                // A URL without a scheme yields null here. It is rejected like any scheme other
                // than http or https, which are compared case-insensitively.
                String protocol = uri.getScheme();
                if (protocol == null ||
                    (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https"))) {
                    String invalidTargetURL = messageLogger_.getMessageResourceString(
                            kResInvalidTargetURL,
                            new Object[] { targetURL });
                    messageLogger_.warn(invalidTargetURL);
                    submitFailureNotification(subscription, invalidTargetURL);
                    continue;
                }
                // The push_ query parameters are encoded already, so they are added after encodeURL.
                uri = new URI(uri.toASCIIString() + pushConfig.query_);
             
                // Add topic as query parameter.
                uri = FMESubscriberUtilities.addTopicAsQueryParameter(uri, topicName);
                targetURL = uri.toASCIIString();
            }
            catch (Exception e) {
                // Any exception from parsing the URL or adding the topic is reported as an invalid
                // URL, quoting the text from before the topic was added.
                String invalidTargetURL = messageLogger_.getMessageResourceString(
                        kResInvalidTargetURL,
                        new Object[] { targetURL });
                messageLogger_.warn(invalidTargetURL);
                submitFailureNotification(subscription, invalidTargetURL);
                continue;
            }
            
            String contentEncoding = pushConfig.contentEncoding_;
            // Add the parameters and push out the notice!
            try {
                // Create the HTTP post message
                HttpPost httpPost = new HttpPost(targetURL);
                
                // Add Authorization credentials
                if (!isNullOrEmpty(pushConfig.userName_) && !isNullOrEmpty(pushConfig.password_)) {
                    // The header is added only when both parts are set. user:password is sent in
                    // Base64, so ab with cd becomes Basic YWI6Y2Q=. getBytes() without an argument
                    // uses the platform default charset.
                    httpPost.setHeader(
                            "Authorization",    //$NON-NLS-1$
                            "Basic " +  //$NON-NLS-1$ 
                            new String(Base64.encodeBase64((pushConfig.userName_ + ':' + pushConfig.password_).getBytes())));
                }

                // Create the HTTP post content.
                StringEntity entity = createHttpContent(msgFields, pushConfig.contentFormat_, contentEncoding);
                httpPost.setEntity(entity);
                
                // One callback per subscription, so each push reports its own result.
                ResultCallback callback = createCallback(subscription);

                // Set off the thread that does the publication to the URL
                executor_.execute(
                        new FMESubscriberPushNotifier(
                                httpPost,
                                subscription.getName(),
                                messageLogger_,
                                callback));
            } catch (Exception e) {
                // Errors while building or submitting the request fail only this subscription.
                // Examples are an unknown charset name, or a task rejected once the pool is shut
                // down.
                messageLogger_.logStackTrace(e);
                submitFailureNotification(subscription, e.getLocalizedMessage());
            }
        }

        // return a success status immediately, meaning we successfully submitted the
        // work to the thread pool!
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }
    
    /*
     * Build a push configuration for the given values.
     */
    private HttpConfig buildPushConfig(Map<String, String> msgFields,
                                       HttpConfig defaultConfig) {
        // Work on a copy so message overrides apply to this notification only and never reach the
        // entry kept in httpConfigDict_.
        HttpConfig config = new HttpConfig(defaultConfig);
        
        // Construct an URL that means what we think.
        Map<String, String> params = new HashMap<String, String>();
        // Go thru all the message fields
        for (String keyword : msgFields.keySet()) {
            String value = msgFields.get(keyword);
            // Empty values are skipped, so a message cannot blank out a stored URL, format or
            // encoding.
            if (isNullOrEmpty(value)) {
                continue;
            }

            if (keyword.equals("push_url")) {
                config.url_ = value;
            }
            else if (keyword.equals("push_content_format")) {
                config.contentFormat_ = value;
            }
            else if (keyword.equals("push_content_encoding")) {
                config.contentEncoding_ = value;
            }
            else if (keyword.startsWith("push_")) {
                // Any other push_ field becomes a query parameter without its prefix, so push_id=7
                // adds id=7. Fields without the prefix are ignored here.
                String truncated = keyword.substring("push_".length());
                params.put(truncated, value);
            }
        }

        // Credentials of the subscription are only sent to the host it was configured for.
        if (config.url_ != null && !config.url_.equals(defaultConfig.url_)
                && !isSameOrigin(config.url_, defaultConfig.url_)) {
            // A push_url from the message replaces the stored URL, including the
            // nm_jobsuccess_topic and nm_jobfailure_topic parameters added in
            // configHttpProperties. Stored credentials survive only when the new URL equals the
            // stored one or shares its scheme, host and port. With no stored URL they are always
            // dropped.
            config.userName_ = null;
            config.password_ = null;
        }

        // Parameters follow HashMap iteration order, which is not fixed, and values are appended
        // URL-encoded. For {a=1, b=2} this gives a=1&b=2 once the trailing & is removed. It is joined
        // with & if the URL already has a query, and with ? otherwise.
        StringBuilder queryString = new StringBuilder();
        for (String param : params.keySet()) {
            queryString.append(param);
            queryString.append("=");    //$NON-NLS-1$
            queryString.append(FMESubscriberUtilities.encodeQueryValue(params.get(param)));
            queryString.append("&");    //$NON-NLS-1$
        }
        // Without any URL the collected parameters are dropped, and the caller then reports the
        // missing URL.
        if (queryString.length() > 0 && config.url_ != null) {
            if (queryString.charAt(queryString.length() - 1) == '&') {
                queryString.deleteCharAt(queryString.length() - 1);
            }

            config.query_ = (config.url_.contains("?") ? "&" : "?") + queryString.toString();    //$NON-NLS-1$ //$NON-NLS-2$
        }
            
        // Defaults come last so stored and message values win. The format is later compared
        // case-insensitively, so JSON and json behave the same.
        if (isNullOrEmpty(config.contentEncoding_)) {
            config.contentEncoding_ = "UTF-8";
        }
        if (isNullOrEmpty(config.contentFormat_)) {
            config.contentFormat_ = "JSON";
        }

        return config;
    }

    /*
     * Whether both URLs use the same scheme, host and port.
     */
    private static boolean isSameOrigin(String url, String otherUrl) {
        // Ports are compared as URI.getPort() values, which are -1 when no port is given. So an
        // address without a port and the same address with an explicit default port count as
        // different origins. A null or unparsable URL never matches.
        if (url == null || otherUrl == null) {
            return false;
        }
        try {
            URI a = FMESubscriberUtilities.encodeURL(url);
            URI b = FMESubscriberUtilities.encodeURL(otherUrl);
            return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * Create HTTP content based on the given format specified.
     */
    private StringEntity createHttpContent(Map<String, String> msgFields, String outputFormat, String charset) throws Exception {
        // Content supplied by createNotificationContent is sent as is, without a content type.
        // Only when it is null or empty are the raw fields serialized as JSON or XML.
        String content = "";    //$NON-NLS-1$
        try {
            String subscriberContent = FMESubscriberUtilities.createNotificationContent(null, msgFields);
            if (subscriberContent != null) {
                content = subscriberContent;
            }
        
            if (content.length() == 0) {
                JSONObject msg = new JSONObject();
                for (String key : msgFields.keySet()) {
                    msg.put(key, msgFields.get(key));
                }
            
                StringEntity entity;
                if (outputFormat.equalsIgnoreCase("XML")) {
                    content = createXML(msg, charset);
                    byte[] bytes = content.getBytes(charset);
                    entity = new StringEntity(new String(bytes, charset), charset);
                    entity.setContentType("application/xml");
                }
                else {
                    // Indent by three spaces per level.
                    content = msg.toString(3);
                    byte[] bytes = content.getBytes(charset);
                    entity = new StringEntity(new String(bytes, charset), charset);
                    entity.setContentType("application/json");
                }
                return entity;
            }
        }
        catch (JSONException e) {
            // If building the JSON fails, fall back to one key=value line per field, such as a=1
            // and b=2 on separate lines, sent without a content type.
            StringBuilder contentBuf = new StringBuilder();
            for (String key : msgFields.keySet()) {
                contentBuf.append(key);
                contentBuf.append("=");    //$NON-NLS-1$
                contentBuf.append(msgFields.get(key));
                contentBuf.append("\n");   //$NON-NLS-1$
            }
            content = contentBuf.toString();
        }
        
        // An unknown charset name throws UnsupportedEncodingException here, which onNotification
        // turns into a failure notification.
        byte[] bytes = content.getBytes(charset);
        return new StringEntity(new String(bytes, charset), charset);
    }

    /*
     * Create a XML document from the given JSONObject
     */
    private String createXML(JSONObject msg, String charset) throws JSONException {
        // The root element is content, and the declared encoding matches the charset used for the
        // bytes. A field a with value 1 becomes <content><a>1</a></content> after the declaration.
        return "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>" + XML.toString(msg, "content");    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Shuts down the subscriber and does subscription cleanup.
     * @return SUCCESS
     */
    public FMESubscriberStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown, new Object[0]);

        // We are going down - drop all subscriptions and stop the thread pool.
        httpConfigDict_.clear();
        // Subscriptions are dropped before the pool stops so no lookup finds them. shutdown still
        // lets queued pushes finish.
        clearSubscriptionDicts();
        executor_.shutdown();
        
        try {
            // Waits at most 60 seconds. Pushes still running after that, or an interrupt, do not
            // change the result.
            executor_.awaitTermination(60, TimeUnit.SECONDS);
        } catch (Exception e) {
        }

        // return a success status
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    private void configSubscriber(IFMESubscriberConfig subscriberConfig) {
        messageLogger_.inform(kResOnConfigure,
                              new Object[] { subscriberConfig.getSubscriber().getName() });

        // This is a full rebuild: clearing both maps first makes removed subscriptions disappear.
        httpConfigDict_.clear();
        clearSubscriptionDicts();

        // Get the list of all subscribers and create appropriate push configurations
        // for each of them.
        List<IFMESubscription> subscriptions = subscriberConfig.getSubscriptions();
        for (IFMESubscription subscription : subscriptions) {
            try {
                // Properties are read before the subscription is registered. One that throws is
                // left out of both maps and receives no notifications.
                HttpConfig httpConfig = configHttpProperties(subscription);
                
                // Add our subscription.
                addSubscriptionToDicts(subscription);
                httpConfigDict_.put(subscription.getName(), httpConfig);
                
            } catch (FMEServerException e) {
                messageLogger_.logStackTrace(e);
                messageLogger_.warn(kResSubscriptionIgnored,
                                    new Object[] { subscription.getName(), e.getLocalizedMessage() });
            }
        }
    }
    
    /**
     * Builds the stored settings for one subscription. Encoding and format may stay null and get
     * their defaults per notification in buildPushConfig.
     */
    private HttpConfig configHttpProperties(IFMESubscription config) throws FMEServerException {
        IFMEPropertyAccessor propMgr = config.getPropertyAccessor();
        HttpConfig httpConfig = new HttpConfig();
        
        // Construct an URL that means what we think.
        StringBuilder queryParams = new StringBuilder();
        String successTopics = propMgr.getProperty("FMESUBSCRIBERDATA", "SUCCESS_TOPICS");
        if (!isNullOrEmpty(successTopics)) {
            queryParams.append("nm_jobsuccess_topic");
            queryParams.append("=");    //$NON-NLS-1$
            queryParams.append(successTopics);
        }
        String failureTopics = propMgr.getProperty("FMESUBSCRIBERDATA", "FAILURE_TOPICS");
        if (!isNullOrEmpty(failureTopics)) {
            if (queryParams.length() > 0) {
                queryParams.append("&");    //$NON-NLS-1$
            }
            queryParams.append("nm_jobfailure_topic");
            queryParams.append("=");    //$NON-NLS-1$
            queryParams.append(failureTopics);
        }
        String url = propMgr.getProperty("FMESUBSCRIBERDATA", "URL");
        // With success topic A and failure topic B, the URL gets
        // ?nm_jobsuccess_topic=A&nm_jobfailure_topic=B, or & instead of ? if it already has a
        // query. A missing URL stays null and is reported per notification.
        if (queryParams.length() > 0 && url != null) {
            url += (url.contains("?") ? "&" : "?");    //$NON-NLS-1$ //$NON-NLS-2$
            url += queryParams.toString();
        }
        httpConfig.url_ = url;

        // if we have a username and password, then put it into the HTTP post message.
        // We use the default user/password if we didn't specify one in the
        // subscription. To indicate no authentication is needed, use the default
        // user id and password that is empty.
        String confUserName = propMgr.getProperty("FMESUBSCRIBERDATA", "HTTP_USERNAME");
        String confPassword = decryptPassword(propMgr.getProperty("FMESUBSCRIBERDATA", "HTTP_PASSWORD"));
        // The subscription's own credentials apply only when both are set. Otherwise the
        // configured defaults are used, and empty defaults mean no Authorization header.
        if (!isNullOrEmpty(confUserName) && !isNullOrEmpty(confPassword)) {
            httpConfig.userName_ = confUserName;
            httpConfig.password_ = confPassword;
        }
        else {
            httpConfig.userName_ = defaultUserID_;
            httpConfig.password_ = defaultPassword_;
        }
        httpConfig.contentEncoding_ = propMgr.getProperty("FMESUBSCRIBERDATA", "CONTENT_ENCODING");
        httpConfig.contentFormat_ = propMgr.getProperty("FMESUBSCRIBERDATA", "CONTENT_FORMAT");

        return httpConfig;
    }
    
    /**
     * Keyed by subscription name and replaced as a whole by configSubscriber.
     */
    private Map<String, HttpConfig> httpConfigDict_ = new HashMap<String, HttpConfig>();

    // Default authentication credentials
    private String defaultUserID_;
    private String defaultPassword_;

    // Thread pool to handle all the pushing of notifications.
    private ExecutorService executor_ = null;
}
