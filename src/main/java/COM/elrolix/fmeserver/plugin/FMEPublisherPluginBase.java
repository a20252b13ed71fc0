/*
 * Base class for publisher plugins. init reads the server properties file named by the first
 * argument, then sets up logging, configuration and locale resources, opens one database pool for
 * automation logging and encryption keys, and registers with a publisher manager session.
 * Subclasses track active publications by name in concurrent maps of publications, statuses and
 * log callbacks, and report each publication's status to the manager as XML. Failure notifications
 * go to a publication's failure topics and are dropped while the plugin is disabled through
 * onDisableAll. Password decryption and automation log callbacks use objects created in init, so
 * init must run before them.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherManager;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherManagerConnectionInfo;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherManagerSession;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherPluginInfo;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBException;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFileDB;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.notifications.FMENotificationClient;
import COM.elrolix.utility.FMEServerConfigFile;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceManager;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class FMEPublisherPluginBase implements IFMEPublisherListener, IUtilityConstants, IFMEPublisherPluginConstants
{
    /**
     * Keyed by publication name; addPublicationToDicts and removePublicationFromDict keep this map
     * and statuses_ in step.
     */
    private Map<String, IFMEPublication> publicationDict_ = new ConcurrentHashMap<>();
    /**
     * Holds the status that onStatus reports; setStatus can also write entries for names that have
     * no publication here.
     */
    private Map<String, IFMEPublicationStatus> statuses_ = new ConcurrentHashMap<>();
    /**
     * Per-publication log callbacks by name; submitFailureNotification uses them to log errors
     * from sending notifications.
     */
    private final Map<String, LogCallback> loggers_ = new ConcurrentHashMap<>();

    protected MessageLogger messageLogger_;
    private AutomationsLogger automationsLogger_;
    protected Properties configFile_;
    private static final String kPublication = "publication";
    private static final String kStatusKeyword = "status";
    private static final String kMsgKeyword = "msg";
    private static final String kStatusFailure = "failure";

    private EncryptionKeyManager encryptionKeyManager_ = null;

    private IFMEProxyConfig proxyConfig_ = null;

    /**
     * Gates only notification sending; the publication and status maps keep working while this is
     * false.
     */
    private boolean enabled_ = true;


    public void init(String[] args, IFMEPublisherListener publisherListener) throws FMEServerException
    {

        // args[0] must be the path of the server configuration properties file; any further
        // arguments are ignored.
        if (args.length < 1) {
            throw new FMEServerException("Configuration property file path must be specified.");
        }
        String configPropertyFilePath = args[0];
        try {
            configFile_ = FMEServerConfigFile.getServerConfigFileProperties(configPropertyFilePath);
        } catch (IOException e) {
            throw new FMEServerException(e);
        }
        String host = configFile_.getProperty("RELAYER_HOST_NAME");
        // The registration port falls back to 7076 when unset; a non-numeric value throws
        // NumberFormatException out of init.
        int port = Integer.parseInt(configFile_.getProperty("RELAYER_REGISTRATION_PORT", "7076"));
        String publisherPluginName = configFile_.getProperty("PUBLISHER_NAME");
        String publisherPluginHostName = configFile_.getProperty("PUBLISHER_HOST");
        String token = configFile_.getProperty("PUBLISHER_TOKEN");
        String resourcePath = configFile_.getProperty("RESOURCE_PATH");

        // The logger is created first because the configuration, key accessor, key manager and
        // automations logger all take it.
        messageLogger_ = FMEPublisherPluginFactory.createLogger(configFile_);

        // Initialize the server configuration
        Configuration.init(configFile_, messageLogger_);

        // Read in locale information
        String fmeLocalePath = configFile_.getProperty("LOCALE_CONFIG_PATH");
        Locale locale = FMEResourceUtil.getFMELocale(fmeLocalePath);
        IFMEResourceBundle resBundle = FMEResourceManager.getResourceBundle(locale, "fmeserver", resourcePath);

        try {
            // One connection pool is shared by the automations logger and the key manager. A failed
            // pool init aborts init as FMEServerException.
            FMEServerDBConnectionPool dbPool = new FMEServerDBConnectionPool(new FMEServerDBParms(configFile_));
            dbPool.init();
            automationsLogger_ = new AutomationsLogger(dbPool, messageLogger_, resBundle);
            IFMEEncryptionKeyAccessorDB keyAccessor = new FMEEncryptionKeyAccessorFileDB(configFile_, messageLogger_);
            encryptionKeyManager_ = new EncryptionKeyManager(dbPool, messageLogger_, keyAccessor);
        } catch (FMEServerDBException e) {
            throw new FMEServerException(e);
        }

        IFMEPublisherManagerSession session = FMEPublisherManager.createPublisherManagerSession();
        IFMEPublisherManagerConnectionInfo connectionInfo = session.createPublisherManagerConnectionInfo(host, port, token);
        IFMEPublisherPluginInfo publisherPluginInfo = session.createPublisherInfo(publisherPluginName, publisherPluginHostName);
        try {
            Map<String, String> directives = Collections.singletonMap("RESOURCE_PATHS", resourcePath);
            // The resource path goes to the session as the RESOURCE_PATHS directive, and the
            // listener passed in, not necessarily this object, receives publisher events.
            session.init(connectionInfo, publisherPluginInfo, publisherListener, directives);
        } finally {
            automationsLogger_.shutdown();
        }

    }

    protected void clearPublicationDicts() {
        publicationDict_.clear();
        statuses_.clear();
    }


    /**
     * A second publication with the same name replaces the first and resets its status to
     * InProgress.
     */
    protected void addPublicationToDicts(IFMEPublication publication)
    {
        publicationDict_.put(publication.getName(), publication);
        statuses_.put(publication.getName(), new FMEPublicationStatus(IFMEPublicationStatus.Type.InProgress));
    }

    /**
     * For automation components the callback also forwards each log entry to the automations log
     * under the publication's automation id; other publications get a consumer that does nothing.
     */
    protected LogCallback createLogCallback(IFMEPublication publication)
    {
        return new LogCallback(messageLogger_, createLogConsumer(publication));
    }


    /**
     * Keyed by name, so a later callback for the same name replaces the earlier one.
     */
    protected void addLogCallback(IFMEPublication publication, LogCallback logger)
    {
        loggers_.put(publication.getName(), logger);
    }

    public IFMEPublication getPublicationFromDict(String publicationName)
    {
        return publicationDict_.get(publicationName);
    }

    /**
     * Live view of the map's values, so later adds and removes show up for a caller that is
     * iterating it.
     */
    protected Collection<IFMEPublication> getPublicationsFromDict()
    {
        return publicationDict_.values();
    }

    protected void removePublicationFromDict(IFMEPublication publication)
    {
        publicationDict_.remove(publication.getName());
        statuses_.remove(publication.getName());
    }

    protected void removeLogCallback(IFMEPublication publication)
    {
        loggers_.remove(publication.getName());
    }

    /**
     * Returns silently while disabled or when the name is unknown. The payload maps publication to
     * the name, status to failure and msg to the text. For example, (roads, timeout) sends
     * {publication=roads, status=failure, msg=timeout} to the publication's failure topics. A send
     * error is logged through the publication's log callback instead of being thrown.
     */
    public void submitFailureNotification(String publicationName, String msg)
    {
        if (!enabled_) return;
        IFMEPublication publication = publicationDict_.get(publicationName);
        if (null == publication) return;
        Map<String, String> msgMap = new HashMap<>();
        msgMap.put(kPublication, publicationName);
        msgMap.put(kStatusKeyword, kStatusFailure);
        msgMap.put(kMsgKeyword, msg);
        try {
            submitNotification(publication.getTopicsToNotifyOnFailure(), msgMap);
        } catch (FMEServerException e) {
            loggers_.get(publicationName).error(e.getLocalizedMessage());
        }
    }


    /**
     * Uses the word failure as the message text as well as the status.
     */
    public void submitFailureNotification(String publication)
    {
        submitFailureNotification(publication, kStatusFailure);
    }


    /**
     * Does nothing while disabled or when there are no topics, so a publication without failure
     * topics sends nothing.
     */
    public void submitNotification(List<String> topicNames, Map<String, String> msg) throws FMEServerException
    {
        if (!enabled_) return;
        if (topicNames.isEmpty()) return;
        FMENotificationClient.submitNotification(topicNames, msg);
    }

    protected EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> getEncryptionKeysDB()
    {
        return encryptionKeyManager_.lazyLoadEncryptionKeys();
    }

    /**
     * Taking the LazyLoad lets a caller decrypt several passwords against one key holder instead
     * of asking the manager for a new one each time.
     */
    protected String decryptPassword(String password, EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys) throws FMEServerException
    {
        return encryptionKeys.get().aesDecrypt(password);
    }

    /**
     * Asks the key manager for a new LazyLoad on every call.
     */
    protected String decryptPassword(String password) throws FMEServerException
    {
        return decryptPassword(password, getEncryptionKeysDB());
    }

    /**
     * The keys are read from the database at each decrypt, so there is nothing to reload here.
     */
    @Override
    public void refresh(IFMEPublisherConfig configuration)
    {
    }



    protected IFMEProxyConfig getProxyConfig() {
        return proxyConfig_;
    }


    protected void setProxyConfig(IFMEProxyConfig proxyConfig) {
        proxyConfig_ = proxyConfig;
    }

    @Override
    public FMEPublisherStatus onDisableAll()
    {
        enabled_ = false;
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onEnableAll()
    {
        enabled_ = true;
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Overwrites any stored status, including the InProgress set when the publication was added.
     */
    public void setStatus(String publication, IFMEPublicationStatus status)
    {
        statuses_.put(publication, status);
    }

    /**
     * Final, so every subclass reports status the same way: ERROR when the name has no entry,
     * otherwise SUCCESS carrying the encoded publication status.
     */
    @Override
    public final FMEPublisherStatus onStatus(IFMEPublication publication)
    {
        IFMEPublicationStatus status = statuses_.get(publication.getName());
        if (status == null) {
            return new FMEPublisherStatus(FMEPublisherStatus.Status.ERROR);
        }
        return createStatus(status);
    }

    /**
     * Subclasses use these to answer validation with an Invalid status that carries the reason, or
     * with a Valid status.
     */
    protected static FMEPublisherStatus invalidStatus(String message)
    {
        IFMEPublicationStatus status = new FMEPublicationStatus(IFMEPublicationStatus.Type.Invalid, message);
        return createStatus(status);
    }

    protected static FMEPublisherStatus validStatus()
    {
        IFMEPublicationStatus status = new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid);
        return createStatus(status);
    }

    /**
     * The manager-level status is always SUCCESS here; the publication's own state travels in the
     * XML message.
     */
    private static FMEPublisherStatus createStatus(IFMEPublicationStatus status)
    {
        String message = encodeStatus(status);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS, message);
    }

    /**
     * The status writes itself under a ROOT element, and the whole document is returned as one XML
     * string.
     */
    private static String encodeStatus(IFMEPublicationStatus status)
    {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("ROOT");
        status.encodeTo(root);
        return document.asXML();
    }

    private Consumer<ILogger.LogEntry> createLogConsumer(IFMEPublication publication)
    {
        if (!publication.isAutomationComponent()) {
            return x -> {};
        } else {
            // The id is parsed once, when the callback is built; a malformed id throws
            // IllegalArgumentException from UUID.fromString before anything is logged.
            final UUID automationId = UUID.fromString(publication.getAutomationId());
            return ((logEntry) -> {
                automationsLogger_.append(logEntry, automationId);
            });
        }
    }
}
