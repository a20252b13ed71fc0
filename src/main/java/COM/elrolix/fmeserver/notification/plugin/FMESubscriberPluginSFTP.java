/*
 * Runs as a standalone subscriber process that uploads files over SFTP when notifications arrive
 * on subscribed topics. Configuration events rebuild a map from subscription name to the base SFTP
 * settings read from that subscription's properties. For each notification, every matching
 * subscription gets a copy of its settings with any non-empty sftp_* message fields laid over it.
 * The copy then has macros resolved in its local source path, and that path (plus the known-hosts
 * file when host verification is on) is mapped onto an absolute shared resource path. The resolved
 * copy goes to a fixed thread pool as a notifier task, with a callback for that subscription.
 * onStartup must run before any notification because it creates the shared resource client and the
 * pool; onTest opens and then closes a live connection to check a subscription's settings.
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
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.notification.plugin.sftp.FMESFTPConfig;
import COM.elrolix.fmeserver.notification.plugin.sftp.FMESFTPConnectionUtility;
import COM.elrolix.fmeserver.notification.plugin.sftp.FMESubscriberSFTPNotifier;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**************************************************************************************************
 * FMESubscriberPluginSFTP.java - SFTP subscriber plugin
**************************************************************************************************/

public class FMESubscriberPluginSFTP extends FMESubscriberPluginBase
                                        implements IFMESubscriberListener, IFMENotificationConstants, IUtilityConstants, IFMESubscriberPluginConstants {

    /**
     * Filled only by configSubscriber. The stored entries act as templates: onNotification reads
     * them through processConfigKeywords, which works on a copy, so a notification never changes
     * them.
     */
    private Map<String, FMESFTPConfig> configDict_; // map of subscription names to FMESFTPConfig objects
    
    /**
     * Created in onStartup. Turns configured local-source and known-hosts names into shared
     * resource paths; the callers treat a null result as an invalid name.
     */
    private FMESharedResourceClient mpConfig_; //holds the globals from fmeserver.properties
    
    /**
     * Stays null until onStartup creates the pool. Upload tasks run here, so onNotification
     * returns without waiting for any transfer.
     */
    private ExecutorService executor_;

    /**
     * Maps each expression parsing issue to the message resource key that resolveMacros uses when
     * reporting it; filled once in the static block.
     */
    private static final Map<FMESubscriberUtilities.ExpressionParsingIssue, Integer> kMessageMap;
    /**
     * Builds one instance and passes it to its own init. Any exception prints its stack trace and
     * ends the process with exit status 1.
     */
    public static void main(String[] args)  {

        try {
            FMESubscriberPluginSFTP subscriber = new FMESubscriberPluginSFTP();
            subscriber.init(args, subscriber);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * mpConfig_ and executor_ stay null here and are set only in onStartup, so onNotification
     * depends on onStartup having run first.
     */
    public FMESubscriberPluginSFTP() {
        configDict_ = new ConcurrentHashMap<String, FMESFTPConfig>(); 
        mpConfig_ = null;
        executor_ = null;
    }

    static {
        kMessageMap = new HashMap<FMESubscriberUtilities.ExpressionParsingIssue,Integer>();
        kMessageMap.put(FMESubscriberUtilities.ExpressionParsingIssue.ZipFunctionRemoved, IFMESubscriberPluginSFTPConstants.kResExpressionParsingZipFunctionRemoved);
        kMessageMap.put(FMESubscriberUtilities.ExpressionParsingIssue.ParsingException, IFMESubscriberPluginSFTPConstants.kResExpressionParsingException);
    }
    
    /**
     * Returns ERROR and sets nothing up when SERVER_CONFIG_FILE_NAME is missing from the process
     * configuration. Otherwise the order is: static Configuration, shared resource client,
     * subscription maps, worker pool.
     */
    @Override
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        
        IFMESubscriber subscriber = configuration.getSubscriber();

        messageLogger_.inform(IFMESubscriberPluginSFTPConstants.kResOnStartup, subscriber.getName());

        String fmeServerConfigFile = configFile_.getProperty("SERVER_CONFIG_FILE_NAME");
        if (fmeServerConfigFile == null) {
            String errorMsg = messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResMissingConfigFileParam, "SERVER_CONFIG_FILE_NAME");
            messageLogger_.error(errorMsg);
            return new FMESubscriberStatus(FMESubscriberStatus.Status.ERROR, errorMsg);
        }
        
        // The static shared resource client reaches the server through the process configuration.
        Configuration.init(configFile_, messageLogger_);
        mpConfig_ = new FMESharedResourceClient();
        
        configSubscriber(configuration);
        
        // MAX_WORKER_THREADS defaults to 100. A non-numeric value makes parseInt throw out of
        // onStartup, and zero or a negative value makes newFixedThreadPool throw
        // IllegalArgumentException.
        int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
        executor_ = Executors.newFixedThreadPool(maxWorkers);
        messageLogger_.inform(IFMESubscriberPluginSFTPConstants.kResStartMaxWorker, maxWorkers);
        
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Returns SUCCESS for every notification. Each problem with a subscription is reported through
     * submitFailureNotification and the loop goes on to the next one; the upload result arrives
     * later through the task's callback.
     */
    @Override
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        List<IFMESubscription> subscriptions = this.getSubscriptions(notification.getTopicName());

        if (subscriptions.isEmpty()) {
            return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
        }

        Map<String, String> msgFields = notification.getMessage();
        
        //determine if there is a folder in the message and add it to msgFields
        msgFields = FMESubscriberUtilities.updateWithSubscriberContentOrFolder(msgFields, messageLogger_);        

        for (IFMESubscription subscription : subscriptions)
        {
            String subscriptionName = subscription.getName();
            // Each subscription gets its own new config object with the message overrides applied,
            // so tasks running at the same time never share mutable settings.
            FMESFTPConfig sftpConfig = processConfigKeywords(msgFields, configDict_.get(subscriptionName), subscriptionName);
            
            //resolve any keywords in the local source path field
            try {
                // Macros are resolved after the message overrides, so a local source supplied as
                // sftp_localsource in the message is expanded too.
                sftpConfig.setLocalSource(FMESubscriberUtilities.resolveMacros(sftpConfig.getLocalSource(), msgFields, messageLogger_, kMessageMap));                
            } catch (FMESubscriberUtilities.ExpressionParsingException e) {
            	messageLogger_.error(e.getLocalizedMessage());
            	submitFailureNotification(subscription, e.getLocalizedMessage());
				continue;
            }
            
            //the known hosts file is only resolved when VERIFY_HOST_KEY is set to Yes
            if (sftpConfig.getVerifyHost().equalsIgnoreCase("Yes")) {
                try {
                    // An unresolvable known-hosts name drops only this subscription. A null path
                    // is logged as an error, while an exception is logged as a warning and its own
                    // message is sent as the failure.
                    Path hostsPath = mpConfig_.getSharedResourcePath(sftpConfig.getKnownHosts());
                    if (hostsPath == null) {
                        String errorMsg = messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResHostsFileInvalid, subscriptionName, sftpConfig.getKnownHosts());
                        messageLogger_.error(errorMsg);
                        submitFailureNotification(subscription, errorMsg);
                        continue;
                    } else {
                        sftpConfig.setKnownHosts(hostsPath.toAbsolutePath().toString());
                    }
                } catch (Exception e) {
                    messageLogger_.warn(IFMESubscriberPluginSFTPConstants.kResHostsFileInvalid, subscriptionName, sftpConfig.getKnownHosts());
                    submitFailureNotification(subscription, e.getLocalizedMessage());
                    continue;
                }
            }
            
           //use the configured FMEServer resource directory as the base directory  for remote file upload
            try {
                // This runs only after the known-hosts check has passed. A subscription with a bad
                // hosts file is therefore skipped before any task is queued.
                Path path = mpConfig_.getSharedResourcePath(sftpConfig.getLocalSource());
                if (path == null) {
                    String errorMsg = messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResLocalSourceInvalid, subscriptionName, sftpConfig.getLocalSource());
                    messageLogger_.error(errorMsg);
                    submitFailureNotification(subscription, errorMsg);
                } else {
                    // The notifier gets absolute paths for both the local source and the
                    // known-hosts file, so it does not depend on the worker thread's working
                    // directory.
                    sftpConfig.setLocalSource(path.toAbsolutePath().toString());
                    
                    // The callback is bound to this subscription, so the task can report its
                    // outcome after onNotification has already returned SUCCESS.
                    ResultCallback callback = createCallback(subscription);
                    executor_.execute(new FMESubscriberSFTPNotifier(messageLogger_, subscriptionName, sftpConfig, 
                            callback));
                }
            } catch (Exception e) {
                messageLogger_.warn(IFMESubscriberPluginSFTPConstants.kResLocalSourceInvalid, subscriptionName, sftpConfig.getLocalSource());
                submitFailureNotification(subscription, e.getLocalizedMessage());
            }            
        }

        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Tests the subscription's stored settings as they are: no message overrides and no macro
     * resolution. Host (non-empty), port (not negative) and username (non-empty) are checked in
     * that order, and the first failure is returned. A successful test connects, opens an "sftp"
     * channel and lists "/" as proof that the connection works. The finally block disconnects
     * whichever of the channel and session were created, on success and on every failure path.
     */
    @Override
    public FMESubscriberStatus onTest(IFMESubscription subscription) {

        FMESFTPConfig config;
        try {
            config = configSFTPProperties(subscription);
        } catch (FMEServerException e) {
            messageLogger_.logStackTrace(e);
            return invalidStatus(e.getLocalizedMessage());
        }
        
        if (config.getHost() == null || (config.getHost().length() == 0)) {
            String errorMessage = messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResHostNotSpecified);
            messageLogger_.error(errorMessage);
            return invalidStatus(errorMessage);
        }
        
        else if (config.getPort() < 0) {
            String errorMessage = messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResPortInvalid);
            messageLogger_.error(errorMessage);
            return invalidStatus(errorMessage);
        }
        
        else if (config.getUsername() == null || (config.getUsername().length() == 0)) {
            String errorMessage = messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResUsernameNotSpecified);
            messageLogger_.error(errorMessage);
            return invalidStatus(errorMessage);
        }
        
        // Try and establish connection with SFTP server
        Session session = null;
        ChannelSftp channelSftp = null;
        try {
            
            // Ensure we have a known_hosts file specified when host key verification is on
            if (config.getVerifyHost().equalsIgnoreCase("Yes"))
            {
                Path hostsPath = mpConfig_.getSharedResourcePath(config.getKnownHosts());
                // Unlike onNotification, this also rejects a resolved path whose file name is
                // empty.
                if (hostsPath == null || hostsPath.getFileName().toString().length() == 0) {
                    String errorMessage = messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResKnownHostsNotSpecified);
                    messageLogger_.error(errorMessage);
                    return invalidStatus(errorMessage);
                } else {
                    // Set properly configured known hosts path
                    config.setKnownHosts(hostsPath.toAbsolutePath().toString());
                }
            }
            
            session = FMESFTPConnectionUtility.setConnectionDetails(config, messageLogger_, subscription.getName());
            Channel channel = session.openChannel("sftp");
            channel.connect();
            channelSftp = (ChannelSftp) channel;
            
            // Listing the root directory verifies the SFTP connection works
            channelSftp.ls("/");
            
        } catch (Exception e) {
            String errorMessage = parseErrorMessages(e);
            messageLogger_.error(errorMessage);
            return invalidStatus(errorMessage);
        } finally {
            if (channelSftp != null) {
                channelSftp.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
        
        return validStatus();
    }

    /**
     * Picks a message from the cause type first: unknown host, refused connection, then missing
     * file. Next, an exception whose message contains "UnknownHostKey" keeps its own text with the
     * no-host-key hint added. Anything else returns the exception's localized message. For
     * example, a connection failure caused by ConnectException yields the connection-refused
     * resource text.
     */
    private String parseErrorMessages(Exception e) {
       if (e.getCause() instanceof UnknownHostException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResHostInvalid); 
        } else if (e.getCause() instanceof ConnectException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResConnectionRefused); 
        } else if (e.getCause() instanceof FileNotFoundException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResFileNotFound); 
        } else if (e.getMessage() != null && e.getMessage().contains("UnknownHostKey")) {
            return e.getLocalizedMessage() + ". " + messageLogger_.getMessageResourceString(IFMESubscriberPluginSFTPConstants.kResNoHostKey);
        } else {
            return e.getLocalizedMessage();
        }
        
    }

    /**
     * Rebuilds the maps from the full subscription list. It returns SUCCESS even when some
     * subscriptions are skipped as invalid.
     */
    @Override
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration) {
        
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(IFMESubscriberPluginSFTPConstants.kResOnConfigure, subscriber.getName());
        configSubscriber(configuration);
        
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Clears the subscription maps, stops the pool from taking new tasks, and waits up to 60
     * seconds for queued and running uploads. It returns SUCCESS whether or not the pool finished
     * in that time or the wait was interrupted.
     */
    @Override
    public FMESubscriberStatus onShutdown() {

        messageLogger_.inform(IFMESubscriberPluginSFTPConstants.kResOnShutdown);
        clearSubscriptionDicts();        
        configDict_.clear();
        
        executor_.shutdown();
        try {
            executor_.awaitTermination(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Do nothing.
        }
        
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }
    
    /**
     * Both maps are cleared first, so subscriptions removed from the configuration disappear. A
     * subscription is added to the topic dictionaries only after its properties load, so one that
     * throws FMEServerException is logged and registered nowhere.
     */
    private void configSubscriber(IFMESubscriberConfig configuration) {
        
        clearSubscriptionDicts();
        configDict_.clear();
        
        FMESFTPConfig config;
        
        for (IFMESubscription subscription : configuration.getSubscriptions()) {
            try {
                config = configSFTPProperties(subscription);
                addSubscriptionToDicts(subscription);
                configDict_.put(subscription.getName(), config);
            } catch (FMEServerException e) {
                messageLogger_.logStackTrace(e);
                messageLogger_.warn(IFMESubscriberPluginSFTPConstants.kResSubscriptionIgnored, subscription.getName(), 
                        e.getLocalizedMessage());
            }
        }
    }

    /**
     * Reads every setting from the FMESUBSCRIBERDATA section. The password is decrypted here, so
     * the stored config holds the decrypted value. A missing or non-numeric PORT makes
     * Integer.valueOf throw NumberFormatException; that only logs a warning, and setPort is then
     * never called. All other values are stored exactly as read, including null.
     */
    private FMESFTPConfig configSFTPProperties(IFMESubscription config) throws FMEServerException {

        IFMEPropertyAccessor propAcc = config.getPropertyAccessor();
        FMESFTPConfig sftpConfig = new FMESFTPConfig();
        
        String host = propAcc.getProperty("FMESUBSCRIBERDATA", "HOST");
        sftpConfig.setHost(host);
        
        try
        {
            String port = propAcc.getProperty("FMESUBSCRIBERDATA", "PORT");
            sftpConfig.setPort(Integer.valueOf(port));
        } catch (NumberFormatException e) {
            messageLogger_.warn(IFMESubscriberPluginSFTPConstants.kResInvalidPort, config.getName());
        }
        
        String username = propAcc.getProperty("FMESUBSCRIBERDATA", "USERNAME");
        sftpConfig.setUsername(username);
        
        String password = decryptPassword(propAcc.getProperty("FMESUBSCRIBERDATA", "PASSWORD"));
        sftpConfig.setPassword(password);

        String remoteDest = propAcc.getProperty("FMESUBSCRIBERDATA", "REMOTE_UPLOAD_DIRECTORY");
        sftpConfig.setRemoteDest(remoteDest);
        
        String localSource = propAcc.getProperty("FMESUBSCRIBERDATA", "LOCAL_SOURCE_PATH");
        sftpConfig.setLocalSource(localSource);
        
        String knownHosts = propAcc.getProperty("FMESUBSCRIBERDATA", "KNOWN_HOSTS_FILE");
        sftpConfig.setKnownHosts(knownHosts);
        
        String verifyHost = propAcc.getProperty("FMESUBSCRIBERDATA", "VERIFY_HOST_KEY");
        sftpConfig.setVerifyHost(verifyHost);
        
        return sftpConfig;
    }
    
    /**
     * Works on a copy of the stored config. Keys must match the sftp_* names exactly, including
     * case; unknown keys are ignored; null or empty values keep the subscription's setting. For
     * example, {sftp_host: "h2", sftp_port: "abc", sftp_username: ""} gives host h2, the port
     * unchanged with a warning, and the username unchanged. A password taken from the message is
     * used as given, without decryption.
     */
    private FMESFTPConfig processConfigKeywords(Map<String, String> msgFields, FMESFTPConfig config, String subName) {
        
        FMESFTPConfig sftpConfig = new FMESFTPConfig(config);
        
        for (String keyword : msgFields.keySet()) {
            
            String value = msgFields.get(keyword);
            
            // if there's no value for the keyword,
            // then use the values from the subscription
            if (isNullOrEmpty(value)) {
                continue;
            }
            
            if (keyword.equals("sftp_host")) {
                sftpConfig.setHost(value);
            }
            
            else if (keyword.equals("sftp_port")) {
                try {
                    sftpConfig.setPort(Integer.valueOf(value));
                } catch (NumberFormatException e) {
                    messageLogger_.warn(IFMESubscriberPluginSFTPConstants.kResInvalidPort, subName);
                }
            }
        
            else if (keyword.equals("sftp_username")) {
                sftpConfig.setUsername(value);
            }
            
            else if (keyword.equals("sftp_password")) {
                sftpConfig.setPassword(value);
            }
            
            else if (keyword.equals("sftp_remotedestination")) {
                sftpConfig.setRemoteDest(value);
            }
            
            else if (keyword.equals("sftp_localsource")) {
                sftpConfig.setLocalSource(value);
            }
            
            else if (keyword.equals("sftp_knownhosts")) {
                sftpConfig.setKnownHosts(value);
            }
            
            else if (keyword.equals("sftp_verifyhost")) {
                sftpConfig.setVerifyHost(value);
            }
            
        }
        
        return sftpConfig;
    }
}
