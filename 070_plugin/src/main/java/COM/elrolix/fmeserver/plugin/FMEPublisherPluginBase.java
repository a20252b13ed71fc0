/*
 * Connects a publisher plugin to its relay manager from a properties file and sends status
 * notifications about publications to notifier topics. init must run first, because it loads
 * configFile_, builds messageLogger_ and keyAccessor_, and reads the notifier host, port and
 * cluster that the lazily built FMENotificationClient uses later. Subclasses fill the two
 * publication maps through clearPublicationDicts and addPublicationToDicts.
 * submitFailureNotification then looks up the publication by name to find its failure topics.
 * refresh reloads the encryption key that decryptPassword depends on.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherManager;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherManagerConnectionInfo;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherManagerSession;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherPluginInfo;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.utility.FMEServerConfigFile;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class FMEPublisherPluginBase implements IUtilityConstants, IFMEPublisherPluginConstants
{
    /**
     * Maps each assigned topic to the names of the publications listed under it, in insertion
     * order. It is filled only by addPublicationToDicts.
     */
    protected               Map<String, List<String>>       publicationNamesDict_ = new ConcurrentHashMap<String, List<String>>();
    /**
     * Maps each publication name to its publication. submitFailureNotification reads it to find
     * which topics to notify.
     */
    protected               Map<String, IFMEPublication>    publicationDict_      = new ConcurrentHashMap<String, IFMEPublication>();
    protected               MessageLogger                   messageLogger_;
    protected               Properties                      configFile_;
    private                 String                          resourcePath_;
    private                 FMENotificationClient           notificationClient_ = null;
    /**
     * Passed to the notification client's connection pool as its session expiry, here 600 seconds.
     */
    private                 long                            connectionExpiryInSeconds_ = 10 * 60; // 10 minutes
    private                 String                          securityCluster_;
    private                 String                          notifierHost_ = null;
    private                 int                             notifierRequestPort_ = 7072;
    private static final    String                          kPublication = "publication";
    private static final    String                          kStatusKeyword = "status";
    private static final    String                          kMsgKeyword = "msg";
    private static final    String                          kStatusFailure = "failure";
    private                 IFMEEncryptionKeyAccessor       keyAccessor_ = null;

    /**
     * args[0] must be the path of the server configuration properties file. The logger is created
     * before the key accessor, so later failures can be logged. The session is initialised last,
     * after every field the notifier path needs has been set.
     */
    public void init(String args[], IFMEPublisherListener publisherListener) throws FMEServerException
    {
        if (args.length < 1)
            throw new FMEServerException("Configuration property file path must be specified.");
    
        try
        {
            configFile_ = FMEServerConfigFile.getServerConfigFileProperties(args[0]);
        }
        catch (IOException e)
        {
            throw new FMEServerException(e);
        }
        
        String host = configFile_.getProperty(kConfRelayerHostName);
        // Registration port defaults to 7076 when the property is absent. A value that is present
        // but not numeric makes parseInt throw NumberFormatException.
        int port = Integer.parseInt(configFile_.getProperty(kConfRelayerRegPort, "7076"));
        String publisherPluginName = configFile_.getProperty(kConfPublisherName);
        String publisherPluginHostName = configFile_.getProperty(kConfPublisherHost);
        String token = configFile_.getProperty(kConfPublisherToken);
        resourcePath_ = configFile_.getProperty(kConfResourcePath);
        messageLogger_ = FMEPublisherPluginFactory.createLogger(configFile_);
        
        try
        {
            keyAccessor_ = new FMEEncryptionKeyAccessorFile(configFile_);
        }
        catch (FMEEncryptionException e)
        {
            throw new FMEServerException(e);
        }
        
        notifierHost_ = configFile_.getProperty(kConfFmeServerHostName, "localhost");
        // There is no default here, so NOTIFIER_REQUEST_PORT must be present and numeric.
        // Otherwise Integer.valueOf throws NumberFormatException.
        notifierRequestPort_ = Integer.valueOf(configFile_.getProperty(kConfNotifierRequestPort));
        securityCluster_ = configFile_.getProperty(kConfSecurityCluster);
    
        IFMEPublisherManagerSession session = FMEPublisherManager.createPublisherManagerSession();
        IFMEPublisherManagerConnectionInfo connectionInfo = session.createPublisherManagerConnectionInfo(host, port, token);
        IFMEPublisherPluginInfo publisherPluginInfo = session.createPublisherInfo(publisherPluginName, publisherPluginHostName);
        Map<String, String> directives = new HashMap<String, String>();
        // The resource path is passed as a directive so the manager session can find the same
        // resources as the logger.
        directives.put("RESOURCE_PATHS", resourcePath_);
        session.init(connectionInfo, publisherPluginInfo, publisherListener, directives);
    }
        
    /**
     * Builds the client once and reuses it for every later notification, so it picks up the
     * notifier settings read during init.
     */
    protected void initNotificationClient() throws FMEServerException
    {
        if (notificationClient_ == null)
            notificationClient_ = new FMENotificationClient(messageLogger_, connectionExpiryInSeconds_, resourcePath_, securityCluster_, notifierHost_, notifierRequestPort_);
    }
    
    protected void clearPublicationDicts()
    {
        publicationNamesDict_.clear();
        publicationDict_.clear();
    }
    
    /**
     * For a publication "P" with topics A and B, the result is {A:[P], B:[P]} and {P:P's object}.
     * Adding the same publication twice lists its name twice under each topic, while
     * publicationDict_ keeps only the last object stored.
     */
    protected void addPublicationToDicts(IFMEPublication publication)
    {
        for (String assignedTopic: publication.getAssignedTopics())
        {
            List<String> publicationNames = publicationNamesDict_.get(assignedTopic);
            if (publicationNames == null)
            {
                publicationNames = new ArrayList<String>();
                publicationNames.add(publication.getName());
                publicationNamesDict_.put(assignedTopic, publicationNames);
            }
            else
                publicationNames.add(publication.getName());
        }
        publicationDict_.put(publication.getName(), publication);
    }
    
    /**
     * Sends a map {publication, status=failure, msg} to every topic the named publication lists
     * for failure. FMEServerException is logged rather than thrown, so callers are never
     * interrupted by a notification error.
     */
    public void submitFailureNotification(String publication, String msg)
    {
        try
        {
            if (notificationClient_ == null)
                initNotificationClient();
    
            Map<String, String> msgMap = new HashMap<String, String>();
            msgMap.put(kPublication, publication);
            msgMap.put(kStatusKeyword, kStatusFailure);
            msgMap.put(kMsgKeyword, msg);
            // The publication must already be in publicationDict_ so that its failure topics can
            // be found.
            notificationClient_.submitNotification(publicationDict_.get(publication).getTopicsToNotifyOnFailure(), msgMap);
        }
        catch (FMEServerException e)
        {
            messageLogger_.error(e.getLocalizedMessage());
        }
    }
    
    /**
     * Uses "failure" as the message too. For "P" this sends {publication:P, status:failure,
     * msg:failure}.
     */
    public void submitFailureNotification(String publication)
    {
        submitFailureNotification(publication, kStatusFailure);
    }
    
    /**
     * Unlike the failure helpers, these overloads pass FMEServerException on to the caller.
     */
    public void submitNotification(String topicName, Map<String, String> msg) throws FMEServerException
    {
        if (notificationClient_ == null)
            initNotificationClient();
        
        notificationClient_.submitNotification(topicName, msg);
    }
    
    public void submitNotification(List<String> topicNames, Map<String, String> msg) throws FMEServerException
    {
        if (notificationClient_ == null)
            initNotificationClient();
        
        notificationClient_.submitNotification(topicNames, msg);
    }
    
    /**
     * Decrypts with the current key from keyAccessor_, so a key reloaded by refresh takes effect
     * immediately.
     */
    protected String decryptPassword(String password) throws FMEServerException 
    {
        return FMEEncryptionUtils.AESdecryptData(password, keyAccessor_);
    }

    public void refresh(IFMEPublisherConfig configuration) 
    {
        IFMEPropertyAccessor propAccessor = configuration.getPublisher().getPropertyAccessor();
        // The key is reloaded only when the publisher's property in the fmerefresh category, named
        // fmeencryptionkey, is exactly "true".
        boolean refreshEncryptionKey = propAccessor.getProperty(kConfRefresh, kConfEncryptionKey).equals(kConfTrue);

        if (refreshEncryptionKey) 
        {
            try 
            {
                // A failed reload is only logged, and the accessor keeps whatever key state it
                // has.
                keyAccessor_.refresh();
            } 
            catch (FMEEncryptionException exception) 
            {
                messageLogger_.error(exception.getLocalizedMessage());
            }

        }
    }
}
