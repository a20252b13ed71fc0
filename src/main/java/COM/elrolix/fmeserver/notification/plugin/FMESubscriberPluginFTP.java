/*
 * Runs as a subscriber process that uploads a local file to an FTP server for each matching
 * notification. main builds the plugin and passes it to init. onStartup reads the timeouts, sets
 * up the shared resource client, loads each subscription's FTP settings into configDict_ and then
 * creates the worker pool, so onNotification must not run before it. onNotification starts from a
 * subscription's stored settings, overlays ftp_* message fields, and resolves the local source
 * path through shared resources. It then queues an FMESubscriberFTPNotifier whose callback reports
 * the outcome. onTest checks settings over a live connection, and onShutdown clears the
 * subscription state and drains the pool.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus.Status;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.notification.plugin.FMESubscriberUtilities.ExpressionParsingException;
import COM.elrolix.fmeserver.notification.plugin.FMESubscriberUtilities.ExpressionParsingIssue;
import COM.elrolix.fmeserver.notification.plugin.ftp.FMEFTPConfig;
import COM.elrolix.fmeserver.notification.plugin.ftp.FMESubscriberFTPNotifier;
import COM.elrolix.fmeserver.notification.plugin.ftp.IFMESubscriberPluginFTPConstants;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.plugin.ftp.FTPUtility;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * The FTP subscriber in the off-bus provides the client functionalities.
 */
@SuppressWarnings("restriction")
public class FMESubscriberPluginFTP extends FMESubscriberPluginBase
implements IFMESubscriberListener, IUtilityConstants,
           IFMENotificationConstants, IFMESubscriberPluginConstants {
	
//  A map contains subscription specific FMEFTPConfig objects
    private Map<String, FMEFTPConfig> configDict_ = new ConcurrentHashMap<String, FMEFTPConfig>();
    /**
     * Created in onStartup and used by onNotification to turn an expanded local source value into
     * an absolute shared-resource path; it stays null until onStartup has run.
     */
    private FMESharedResourceClient mpConfig_ = null;
    
//  Various timeout settings
    private int timeoutClose_;
    /**
     * These three values are read once in onStartup and copied into every per-notification
     * FMEFTPConfig, so message fields cannot change them.
     */
    private int timeoutConnection_;
    private int timeoutRead_;

//  Expansion thread pool
    private ExecutorService executor_ = null;
    
    /**
     * Maps each macro-parsing issue to the resource key used to report it; passed to resolveMacros
     * when expanding the local source path.
     */
    private static final Map<ExpressionParsingIssue, Integer> kMessageMap;
    
    static {
        kMessageMap = new HashMap<ExpressionParsingIssue, Integer>();
        kMessageMap.put(ExpressionParsingIssue.ZipFunctionRemoved, IFMESubscriberPluginFTPConstants.kResExpressionParsingZipFunctionRemoved);
    		kMessageMap.put(ExpressionParsingIssue.ParsingException, IFMESubscriberPluginFTPConstants.kResExpressionParsingException);
    }
    
    public static void main(String[] args) {
        try {
            FMESubscriberPluginFTP subscriber = new FMESubscriberPluginFTP();
            // The same instance is given to init as both the plugin and its listener; any startup
            // exception prints a stack trace and ends the process with status 1.
            subscriber.init(args, subscriber);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
    	IFMESubscriber subscriber = configuration.getSubscriber();
    	messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResOnStartup, subscriber.getName());

        // configure a number of timeout properties
    	timeoutClose_ = Integer.parseInt(configFile_.getProperty("TIMEOUT_CLOSE", "120"));
    	// Each timeout defaults to 120 when its property is absent; a non-numeric value makes
    	// parseInt throw out of onStartup before the pool is created.
    	timeoutConnection_ = Integer.parseInt(configFile_.getProperty("TIMEOUT_CONNECTION", "120"));
    	timeoutRead_ = Integer.parseInt(configFile_.getProperty("TIMEOUT_READ", "120"));

        // connect to the shared resources
        // The static shared resource client reaches the server through the process configuration.
        Configuration.init(configFile_, messageLogger_);
        // Built once per startup and shared by every subscription handled in onNotification.
        mpConfig_ = new FMESharedResourceClient();

    	// Subscriptions are registered before the pool exists, so executor_ is still null at this
    	// point and notifications must not be dispatched until this method returns.
    	configSubscriber(configuration);

        int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
        // All subscriptions share one fixed pool of MAX_WORKER_THREADS threads (default 100);
        // uploads beyond that count wait in the executor's queue.
        executor_ = Executors.newFixedThreadPool(maxWorkers);
        messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResStartMaxWorker, Integer.valueOf(maxWorkers));

    	return new FMESubscriberStatus(Status.SUCCESS);
    }
    
    public FMESubscriberStatus onNotification(IFMENotification notification) {
    	// get all the subscriptions associated with the notification
        List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());
        if (subscriptions.isEmpty()) {
            return new FMESubscriberStatus(Status.SUCCESS); // return directly if not subscribed
        }

        Map<String, String> msgFields = notification.getMessage();
        
		//check and update the message with [SUBSCRIBER_CONTENT_OR_FOLDER] macro
		msgFields = FMESubscriberUtilities.updateWithSubscriberContentOrFolder(msgFields, messageLogger_);

        // loop through the subscriptions and expand
        for (IFMESubscription subscription : subscriptions) {
        	String subscriptionName = subscription.getName();
            FMEFTPConfig ftpConfig;
            try {
                // Works on a new FMEFTPConfig built from the stored one, so message overrides such
                // as ftp_host apply only to this upload and not to later notifications.
                ftpConfig = processConfigKeywords(msgFields, configDict_.get(subscriptionName));
            } catch (NumberFormatException e) {
                messageLogger_.error(e.getLocalizedMessage());
                submitFailureNotification(subscription, e.getLocalizedMessage());
                // A failure for one subscription is reported through submitFailureNotification,
                // and the loop moves on to the remaining subscriptions.
                continue;
            }
            // The timeouts are applied after the keyword overlay, so the process-wide values
            // always win.
            ftpConfig.timeoutClose = timeoutClose_;
            ftpConfig.timeoutConnection = timeoutConnection_;
            ftpConfig.timeoutRead = timeoutRead_;

            //expand the local source path
            try {
                // Macros in the local source are expanded from the message fields; a parsing
                // problem throws ExpressionParsingException and fails only this subscription.
                ftpConfig.localSource = FMESubscriberUtilities.resolveMacros(ftpConfig.localSource, msgFields, messageLogger_, kMessageMap);
            } catch (ExpressionParsingException e) {
            	messageLogger_.error(e.getLocalizedMessage());
                submitFailureNotification(subscription, e.getLocalizedMessage());
                continue;
            }
            
            //get the absolute local source path as specified by the macro
            try {
                Path path = mpConfig_.getSharedResourcePath(ftpConfig.localSource);
                // A null path means the expanded value did not resolve to a shared resource, so
                // the subscription is skipped with a failure notification instead of being queued.
                if (path == null) {
                    String errorMsg = messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResSubscriptionIgnored, subscriptionName, ftpConfig.localSource);
                    messageLogger_.error(errorMsg);
                    submitFailureNotification(subscription, errorMsg);
                    continue;
                }
                ftpConfig.localSource = path.toAbsolutePath().toString();
                
    			ResultCallback callback = createCallback(subscription);
    			// The upload runs asynchronously, and its success or failure reaches the server
    			// only through the callback, not through this method's return value.
    			executor_.execute(new FMESubscriberFTPNotifier(messageLogger_, subscriptionName, ftpConfig, callback));
			} catch (Exception e) {
                // Any other exception, including the executor rejecting the task after shutdown,
                // produces a warning and a failure notification for this subscription only.
                messageLogger_.warn(IFMESubscriberPluginFTPConstants.kResSubscriptionIgnored, subscriptionName, ftpConfig.localSource);
				submitFailureNotification(subscription, e.getLocalizedMessage());
			}
        }
        // Returns SUCCESS even when every subscription failed, because failures have already been
        // reported one subscription at a time.
        return new FMESubscriberStatus(Status.SUCCESS);
    }
    
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration) {
    	IFMESubscriber subscriber = configuration.getSubscriber();
    	messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResOnConfigure, subscriber.getName());
    	
    	// Rebuilds both subscription maps from the new configuration, while the timeouts, shared
    	// resource client and pool from onStartup are kept.
    	configSubscriber(configuration);
    	
    	return new FMESubscriberStatus(Status.SUCCESS);
    }
    
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        try {
//          Create FTP client
            FTPClient client = new FTPClient();

            // Uses only the stored subscription properties, with no message overrides; a
            // non-numeric PORT throws here and is turned into an invalid status by the outer
            // catch.
            FMEFTPConfig config = configFTPProperties(subscription);
            String host = config.host;
            int port = config.port;
            String username = config.username;
            String password = config.password;

//          Confirm required fields are supplied

            //Hostname
            if (host == null || host.length() == 0) {
                String errorMessage = messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResInvalidHostname);
                messageLogger_.error(errorMessage);
                return invalidStatus(errorMessage);
            }
            
            //Port
            if (port <= 0) {
                String errorMessage = messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResInvalidPortNumber);
                messageLogger_.error(errorMessage);
                return invalidStatus(errorMessage);
            }
            
            //Username
            if (username == null || username.length() == 0) {
                String errorMessage = messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResNoUsername);
                messageLogger_.error(errorMessage);
                return invalidStatus(errorMessage);
            }
            
//          Security setup
            FTPUtility.setFTPConnectionDetails(client, config.encryption, config.connectionType, config.verifySSL, messageLogger_);
                
//          Connect + login
            client.connect(host, port);

            // The nested try makes sure the finally block disconnects after a successful connect
            // on every path, including the early returns for bad credentials or a bad directory.
            try {
                try {
                    client.login(username, password);

                } catch (FTPException e) {
//                  Unable to authenticate
                    String errorMessage = messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResBadCredentials);
                    messageLogger_.error(errorMessage);
                    return invalidStatus(errorMessage);
                }
                
//              Ensure the remote destination directory is accessible    
                if (config.remoteDest != null) {
                    try {
                        // remoteDest already starts with a slash through configFTPProperties, so
                        // the directory change is attempted from the server root.
                        client.changeDirectory(config.remoteDest);
                    } catch (FTPException e) {
//                      Invalid remote destination directory
                        String errorMessage = messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResBadDestPath, config.remoteDest);
                        messageLogger_.error(errorMessage);
                        return invalidStatus(errorMessage);
                    }
                }
            
//              If we make it to here, we know the connection is valid          
                return validStatus();
            } finally {
//              Clean up the connection opened above
                if (client.isConnected()) {
                    // The true argument tells ftp4j to send a QUIT command before closing the
                    // connection.
                    client.disconnect(true);
                }
            }
        } catch (Exception e) {
            // Covers failures from property loading, security setup, connect and the login phase,
            // mapping them to readable messages.
            String errorMessage = createErrorMessageForCommonErrors(e);
            messageLogger_.error(errorMessage);
            return invalidStatus(errorMessage);
        }
    }
    
    /**
     * A helper method that masks various common exceptions with more meaningful text
     * @param e the exception
     * @return the error message to report
     */
    private String createErrorMessageForCommonErrors(Exception e) {
        // SSLHandshakeException is a subclass of SSLException, so it has to be tested first;
        // otherwise a handshake failure would get the generic SSL message. A refused connection
        // (ConnectException) is reported as an invalid port.
        if (e instanceof UnknownHostException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResInvalidHostname);
        } else if (e instanceof ConnectException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResInvalidPortNumber);
        } else if (e instanceof SSLHandshakeException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResSSLHandshakeError);
        } else if (e instanceof SSLException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResSSLException);
        } else if (e instanceof SocketTimeoutException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResSocketTimeout);
        } else if (e instanceof FTPIllegalReplyException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResIllegalReply);
        } else if (e.getLocalizedMessage() != null) {
            // Falls back to the exception's own text, and to a generic resource message only when
            // that text is null.
            return e.getLocalizedMessage();
        } else {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginFTPConstants.kResUnexpectedError); 
        }
    }
    
    public FMESubscriberStatus onShutdown() {
    	messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResOnShutdown);
    	
        // Clearing the maps first stops new notifications from matching any subscription before
        // the pool stops accepting work.
        clearSubscriptionDicts();
        configDict_.clear();

        // stop the thread pool
		executor_.shutdown();
		try {
			// Waits at most 60 seconds for queued uploads and then returns anyway; shutdown does
			// not interrupt tasks that are still running, and any exception from the wait is
			// ignored.
			executor_.awaitTermination(60, TimeUnit.SECONDS);
		} catch (Exception e) {
			// do nothing
		}

		return new FMESubscriberStatus(Status.SUCCESS);
    }
    
    private void configSubscriber(IFMESubscriberConfig configuration) {
    	// Both maps are emptied before the rebuild, so a subscription that later fails to load is
    	// absent from routing and from configDict_.
    	clearSubscriptionDicts();
        configDict_.clear();

        //loop through the subscriptions to get the configuration information
        for (IFMESubscription subscription : configuration.getSubscriptions()) {
            try {
                FMEFTPConfig config = configFTPProperties(subscription);
                // The subscription is registered only after configFTPProperties succeeds, so one
                // whose properties throw is never routed to onNotification.
                addSubscriptionToDicts(subscription);
                configDict_.put(subscription.getName(), config);
            } catch(Exception e) {
                // ignore this subscription and go to the next one
            	messageLogger_.logStackTrace(e);
                messageLogger_.warn(IFMESubscriberPluginFTPConstants.kResSubscriptionIgnoredError, subscription.getName(), e.getLocalizedMessage());
            }
        }
    }
    
    /**
     * Util to retrieve the FTP-specific configuration and credentials
     * of a subscription config
     * @param config The subscription configuration
     * @return an FMEFTPConfig containing the retrieved values
     * @throws FMEServerException
     */
    private FMEFTPConfig configFTPProperties(IFMESubscription config) throws FMEServerException {
        IFMEPropertyAccessor propMgr = config.getPropertyAccessor();

        FMEFTPConfig ftpConfig = new FMEFTPConfig();
		ftpConfig.host = propMgr.getProperty("FMESUBSCRIBERDATA", "HOST");
		// A missing or non-numeric PORT throws here, and configSubscriber then logs the
		// subscription as ignored.
		ftpConfig.port = Integer.valueOf(propMgr.getProperty("FMESUBSCRIBERDATA", "PORT"));
        ftpConfig.username = propMgr.getProperty("FMESUBSCRIBERDATA", "USERNAME");
        // The password is decrypted while it is loaded, so FMEFTPConfig holds the usable value.
        ftpConfig.password = decryptPassword(propMgr.getProperty("FMESUBSCRIBERDATA", "PASSWORD"));
		ftpConfig.encryption = propMgr.getProperty("FMESUBSCRIBERDATA", "ENCRYPTION");
		ftpConfig.transferType = propMgr.getProperty("FMESUBSCRIBERDATA", "TRANSFER_TYPE");
		ftpConfig.localSource = propMgr.getProperty("FMESUBSCRIBERDATA", "LOCAL_SOURCE_PATH");
		ftpConfig.connectionType = propMgr.getProperty("FMESUBSCRIBERDATA", "CONNECTION_TYPE");
		ftpConfig.verifySSL = propMgr.getProperty("FMESUBSCRIBERDATA", "VERIFY_SSL");
		
		String destDir = propMgr.getProperty("FMESUBSCRIBERDATA", "REMOTE_UPLOAD_DIRECTORY");
		// For example, "data/out" becomes "/data/out", while "/data/out" and "\data" are kept as
		// they are.
		if (!destDir.startsWith("/") && !destDir.startsWith("\\")) {
		    // Make sure the destDir string always starts with '/'.
	        ftpConfig.remoteDest = "/" + destDir;
		} else {
		    ftpConfig.remoteDest = destDir;
		}
        return ftpConfig;
    }
    
    /**
     * Create the runtime FTP configuration by inserting contextual
     * information from the message
     * @param msgFields The message
     * @param defaultConfig The subscription's default configuration
     * @return the configuration with the message values applied
     */
    private FMEFTPConfig processConfigKeywords(Map<String, String> msgFields, FMEFTPConfig defaultConfig) {
        // Message values overwrite fields on this new object only; settings that no keyword
        // matches keep their stored values.
        FMEFTPConfig config = new FMEFTPConfig(defaultConfig);

//      Check to see if we have any keywords to set up
        for (String keyword : msgFields.keySet()) {
            String value = msgFields.get(keyword);
            
            // A null or empty message value never clears a stored setting such as the password or
            // host.
            if (isNullOrEmpty(value)) {
                continue; // do not inject empty values
            }

            // Keyword matching is case-sensitive (ftp_verifySSL must be written exactly that way),
            // and unknown keys are ignored. An ftp_destpath value is used as given, without the
            // leading-slash normalization done in configFTPProperties.
            if (keyword.equals("ftp_host")) {
                config.host = value;
            } else if (keyword.equals("ftp_port")) {
                // A non-numeric ftp_port throws NumberFormatException, which fails only this subscription in onNotification.
                config.port = Integer.valueOf(value);
            } else if (keyword.equals("ftp_username")) {
                config.username = value;
            } else if (keyword.equals("ftp_password")) {
                config.password = value;
            } else if (keyword.equals("ftp_encryption")) {
                config.encryption = value;
            } else if (keyword.equals("ftp_transfertype")) {
                config.transferType = value;
            } else if (keyword.equals("ftp_destpath")) {
                config.remoteDest = value;
            } else if (keyword.equals("ftp_sourcepath")) {
                config.localSource = value;
            } else if (keyword.equals("ftp_connectiontype")) {
                config.connectionType = value;
            } else if (keyword.equals("ftp_verifySSL")) {
                config.verifySSL = value; 
            }
        }
    
//      Return the configuration for upload
        return config;
    }    
}
