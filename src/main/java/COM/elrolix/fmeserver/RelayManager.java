/*
 * Stores and reads publishers, their publications and the topic links of those publications in the
 * database through db_, wrapping most public operations in execute with a Transaction or
 * TransactionWithoutReturn lambda. Publishers are built from a publisher row plus its property
 * rows, then have schema labels and gui_config lists overlaid from per-publisher resource bundles
 * loaded by init. Publications are built from a row plus a publisher name lookup, typed topic
 * links and property rows; on save, properties whose schema gui_type is PASSWORD are AES-encrypted
 * with lazily loaded keys. init must succeed before publishers are read or leadership is checked,
 * since those paths use configBundles_ and nodeName_, which init sets.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.relay.FMEPublication;
import COM.elrolix.fmeserver.api.relay.FMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.UUID;

/**
 * The kRes message keys used throughout come from the implemented constant interfaces, and
 * resBundle_ turns them into messages.
 */
public class RelayManager extends FMEServerManagerBase implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEServerMessageConstants, IRelayManager {

    /**
     * Numeric codes stored with each publication-topic link; getPublicationHelper maps codes read
     * back to lists, and a code outside 0 to 2 is silently dropped.
     */
    public enum TopicType {
        ASSIGNED(0L), SUCCESS(1L), FAILURE(2L);
        private final long topictype_;
        TopicType(long topictype) { topictype_ = topictype; }
        public long getTopicType() { return topictype_; }
    }

    /**
     * Used both to load the proxy configuration and, through db_.lazyLoadEncryptionKeys, the AES
     * keys for password properties.
     */
    private IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Cached proxy settings; null until init or refreshProxyConfig succeeds, and getProxyConfig
     * returns this cached value without touching the database.
     */
    private IFMEProxyConfig proxyConfig_ = null;

    /**
     * Resource bundles, keyed by publisher name, used to overwrite publisher GUI labels and gui_config values.
     */
    private Map<String, PropertyResourceBundle> configBundles_ = null;
    /**
     * This server's node name from the NODE_NAME property; isLeader looks up the node row by it,
     * so it is null until init reads it.
     */
    private String nodeName_;


    /**
     * Sole constructor for RelayManager
     *
     * @param db database connection
     * @param messageLogger message logger
     * @param resourceBundle default resource bundle for exception messages
     * @param authorizationProvider authorization methods
     * @param keyAccessor accessor for the encryption keys
     */
    public RelayManager(FMEServerDBConnectionPool db, MessageLogger messageLogger,
                        IFMEResourceBundle resourceBundle, IFMEAuthorizationProvider authorizationProvider,
                        IFMEEncryptionKeyAccessorDB keyAccessor) {

        // db_, msgLogger_ and resBundle_ used below are not declared here and are inherited
        // through this base constructor call.
        super(db, messageLogger, resourceBundle, authorizationProvider);
        keyAccessor_ = keyAccessor;
    }

    /**
     * Initializes the manager. Inform and error level messages are logged for success and failure respectively.
     *
     * @param configProperties the server configuration properties
     * @return returns true if the manager initialized successfully
     */
    public boolean init(Properties configProperties) {

        // Load proxy configuration from the DB
        try {

            // If loading fails, init returns false before configBundles_ and nodeName_ are set, so
            // both stay null.
            proxyConfig_ = execute((Transaction<IFMEProxyConfig>) () -> db_.getProxyConfig(keyAccessor_));

        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            return false;
        }

        // Load resource bundles for overwriting publisher properties
        configBundles_ = FMEResourceUtil.getConfigBundle(resBundle_.getLocale(), resBundle_.getFileResourcePath(), "publishers");
        // configBundles_ is keyed by publisher name and getPublisherHelper calls containsKey on it
        // for every publisher it builds; an empty map only skips the inform message.
        if (!configBundles_.isEmpty())
            msgLogger_.inform(kResLocalizedPublisherConfigFound, new Object[]{configBundles_.keySet()});


        // NODE_NAME is required; when it is absent init returns false even though the proxy config
        // and bundles are already loaded.
        nodeName_ = configProperties.getProperty("NODE_NAME");
        if(nodeName_ == null) {
            msgLogger_.error(kResConfigParamMissing, new Object[]{"NODE_NAME"});
            return false;
        }
        return true;
    }


    @Override
    public boolean publicationExists(String name) throws FMEServerException {
        // Any row returned for the name counts as existing; the ID itself is not read.
        return execute((Transaction<Boolean>) () -> {
            boolean exists = false;
            try (ResultSet rs = db_.getPublicationIDByName(name)) {
                if (rs.next()) exists = true;
            }
            return exists;
        });
    }

    /**
     * Form used by updatePublication, which passes the ID of the publication being updated along
     * with the property pair; any returned row is treated as a duplicate.
     */
    private boolean duplicatePublisherConfigExists(long publisherConfigID, String publisherConfigPropName, String publisherConfigPropValue) throws SQLException {

        boolean exists = false;
        try (ResultSet rs = db_.getPublisherConfigPropDuplicateByID(publisherConfigID, publisherConfigPropName, publisherConfigPropValue)) {
            if (rs.next()) exists = true;
        }
        return exists;
    }

    /**
     * Form used by addPublication, where no publication ID exists yet; any returned row is treated
     * as a duplicate.
     */
    private boolean duplicatePublisherConfigExists(String publisherConfigPropName, String publisherConfigPropValue) throws SQLException {

        boolean exists = false;
        try (ResultSet rs = db_.getPublisherConfigPropDuplicate(publisherConfigPropName, publisherConfigPropValue)) {
            if (rs.next()) exists = true;
        }
        return exists;
    }

    @Override
    public List<IFMEPublication> getPublications(IFMEIdentity identity, long startIndex, long numResults) throws FMEServerException {
        return execute((Transaction<List<IFMEPublication>>) () -> getPublicationsHelper(identity, startIndex, numResults));
    }


    /**
     * The share permission is computed once and passed to every row's builder instead of being
     * checked per row; startIndex and numResults go straight to the query as the page bounds.
     */
    private List<IFMEPublication> getPublicationsHelper(IFMEIdentity identity, long startIndex, long numResults) throws SQLException, FMEServerException {

        // Get permission check info
        boolean isPermittedToShare = isPermittedToShare(identity);

        // Add all publications
        List<IFMEPublication> publications = new ArrayList<>();
        try (ResultSet rs = db_.getPublications(identity.getID(), startIndex, numResults)) {
            while (rs.next()) publications.add(getPublicationHelper(rs, identity, isPermittedToShare));
        }
        return publications;
    }

    /**
     * Reads the current row's columns 1 to 4 as publication ID, publisher ID, name and owner, so
     * every query feeding this must return that layout; it then runs three more queries for
     * publisher name, topics and properties.
     */
    private IFMEPublication getPublicationHelper(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare) throws FMEServerException, SQLException {

        long publicationID = rs.getLong(1);
        long publisherID = rs.getLong(2);
        String name = rs.getString(3);
        String owner = rs.getString(4);

        // Get publisher name
        String publisherName;
        try (ResultSet rsPublisher = db_.getPublisherNameByID(publisherID)) {
            if (!rsPublisher.next())
                throw new FMEServerException(resBundle_.getMessage(kResConfigNotExist));
            publisherName = rsPublisher.getString(1);
        }

        // Each link row gives a topic name and type code; for example a row ("alerts", 1) matches
        // SUCCESS and lands in successTopics.
        List<String> assignedTopics   = new ArrayList<>();
        List<String> successTopics    = new ArrayList<>();
        List<String> failureTopics    = new ArrayList<>();
        try (ResultSet rsTopics = db_.getTopicsByPublicationID(publicationID)) {
            while (rsTopics.next()) {
                String topicName = rsTopics.getString(1);
                long type = rsTopics.getLong(2);

                // fill in appropriate list
                if (TopicType.ASSIGNED.getTopicType() == type) assignedTopics.add(topicName);
                else if (TopicType.SUCCESS.getTopicType() == type) successTopics.add(topicName);
                else if (TopicType.FAILURE.getTopicType() == type) failureTopics.add(topicName);
            }
        }

        // Generate new instance
        IFMEPublication publication =
            new FMEPublication(name, publisherName, assignedTopics,
                    successTopics, failureTopics, null, owner, isShareable(identity, owner, isPermittedToShare));

        // Get properties
        FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) publication.getPropertyAccessor();
        // Columns 2 to 5 are read as category, name, value and attribute XML, the same layout as
        // publisher property rows; values are returned as stored, so PASSWORD-type values come
        // back in their encrypted form.
        try (ResultSet rsPublicationProps = db_.getPublicationPropsByID(publicationID)) {
            while (rsPublicationProps.next())
                propAccessor.setProperty(new FMEProperty(
                    rsPublicationProps.getString(2),
                    rsPublicationProps.getString(3),
                    rsPublicationProps.getString(4),
                    rsPublicationProps.getString(5)
                ));
        }

        return publication;
    }

    @Override
    public long getNumPublications(String userName) throws FMEServerException {
        // Counting is done inside one transaction by getNumPublicationsHelper.
        return execute((Transaction<Long>) () -> getNumPublicationsHelper(userName));
    }


    /**
     * Expects a single count row; an empty result is reported as an exception rather than as zero.
     */
    private long getNumPublicationsHelper(String userName) throws FMEServerException, SQLException {

        try (ResultSet rs = db_.getNumPublications(userName)) {
            if (rs.next()) return rs.getLong(1);
            else throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumConfigs));
        }
    }

    @Override
    public List<IFMEPublication> getPublicationsOwned(IFMEIdentity identity, String userName, long startIndex, long numResults) throws FMEServerException {

        // Same row building as getPublications, but rows come from the owner query; the caller's
        // identity, not userName, decides shareability.
        return execute((Transaction<List<IFMEPublication>>) () -> {

            // Get permission check info
            boolean isPermittedToShare = isPermittedToShare(identity);

            List<IFMEPublication> publications = new ArrayList<>();
            try (ResultSet rs = db_.getPublicationsByOwner(userName, startIndex, numResults)) {
                while (rs.next()) {
                    publications.add(getPublicationHelper(rs, identity, isPermittedToShare));
                }
            }
            return publications;

        });
    }

    @Override
    public long getNumPublicationsOwned(String userName) throws FMEServerException {
        // Expects a single count row; an empty result is an exception, not zero.
        return execute((Transaction<Long>) () -> {


            try (ResultSet rs = db_.getNumPublicationsByOwner(userName)) {
                if (rs.next()) return rs.getLong(1);
                else throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumConfigs));
            }

        });
    }

    @Override
    public IFMEPublication getPublication(IFMEIdentity identity, String name) throws FMEServerException {
        // A missing name raises NOT_FOUND; only the first matching row is used.
        return execute((Transaction<IFMEPublication>) () -> {

            try (ResultSet rs = db_.getPublicationByName(name)) {
                if (!rs.next())
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResConfigNotExist));
                return getPublicationHelper(rs, identity, isPermittedToShare(identity));
            }

        });
    }

    @Override
    public String addPublication(UUID owner, IFMEPublication config, boolean addTopicRegistration) throws FMEServerException {
        // make sure we have a valid publisher name
        String publisherName = config.getPublisherName();

        // Runs in its own transaction before the main one and returns null for an unknown name;
        // the publisher ID lookup below then rejects that case with UNPROCESSABLE_REQUEST.
        IFMEPublisher publisher = getPublisher(publisherName);

        return execute((Transaction<String>) () -> {
            long publisherID;
            try (ResultSet rsPublisherID = db_.getPublisherIDByName(publisherName)) {
                if (rsPublisherID.next()) publisherID = rsPublisherID.getLong(1);
                else throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResPublisherNotExist, publisherName));
            }

            // Determine name/new name for the publication
            String publicationName = config.getName();

            // The character list is only part of the error message; what counts as legal is
            // decided by FMEServerUtils.isLegalName.
            if (!FMEServerUtils.isLegalName(publicationName))
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepContainsInvalidCharacter, publicationName, "\\/:*?\"<>|&='+%#"));

            IFMEPropertyAccessor propAccessor = config.getPropertyAccessor();
            // For each FMEPUBLISHERDATA property carrying gui_flags=UNIQUE (case-insensitive), its
            // name and value pair must not already exist; for example a property "channel" with
            // value "ops" fails with CONFLICT if the database reports that pair as a duplicate.
            for (IFMEProperty property : propAccessor.getAllPropertyObjects("FMEPUBLISHERDATA")) {
                for (String propName : property.getAllAttributeNames()) {
                    String propValue = property.getAttribute(propName);
                    // values flagged as UNIQUE must not be used by another publication
                    if (propName != null && propValue != null && propName.equalsIgnoreCase("gui_flags") && propValue.equalsIgnoreCase("UNIQUE")) {
                        if (duplicatePublisherConfigExists(property.getName(), property.getValue()))
                            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResDuplicatePublicationPropValue, property.getValue()));
                    }
                }
            }

            // Reject the name if it is already in use
            try (ResultSet rsConfigID = db_.getPublicationIDByName(publicationName)) {
                // The name conflict is checked after the UNIQUE property check, so either
                // condition can produce CONFLICT.
                if (rsConfigID.next())
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResPublicationAlreadyExists, publicationName));
            }

            // Create Publication
            db_.insertPublication(publisherID, publicationName);
            // Read immediately after the insert in the same transaction; properties and topic
            // links are keyed by this ID.
            long configID = db_.getPublicationLastInsertID();

            // Add Publication Properties
            insertPublicationPropsHelper(configID, publisher, config);

            // When addTopicRegistration is false no topic links are written, and the topic lists
            // in config are ignored.
            if (addTopicRegistration) {
                // Add topics
                List<String> assignedTopics = config.getAssignedTopics();
                insertPublicationTopicHelper(configID, assignedTopics, TopicType.ASSIGNED);

                List<String> successTopics = config.getTopicsToNotifyOnSuccess();
                insertPublicationTopicHelper(configID, successTopics, TopicType.SUCCESS);

                List<String> failureTopics = config.getTopicsToNotifyOnFailure();
                insertPublicationTopicHelper(configID, failureTopics, TopicType.FAILURE);
            }

            // Add permissions
            FMEAuthorizationHelper.addSecurityPermissions(db_, "Publications", publicationName, owner);

            // Returns the name as supplied, which was validated but not altered.
            return publicationName;
        });
    }

    /**
     * Writes every property of every category for the publication, encrypting values whose
     * matching schema property has gui_type PASSWORD; attributes are stored as XML built by
     * FMEProperty.encodeAttribsAsXML.
     */
    private void insertPublicationPropsHelper(long publicationID, IFMEPublisher publisher, IFMEPublication publication) throws SQLException {
        String propertyValue;

        // Keys are not fetched here; encryptionKeys.get() loads them when the first password
        // property is met, so publications without passwords never load them.
        IFMEEncryptionKeyAccessorDB.LazyLoad<FMEEncryptionKeys> encryptionKeys = db_.lazyLoadEncryptionKeys(keyAccessor_);

        for (IFMEProperty property : publication.getPropertyAccessor().getAllPropertyObjects()) {
            Map<String, String> attribs = property.getAllAttributes();
            propertyValue = property.getValue();
            try {
                String guiType = getGuiType(publisher, property.getName());
                // password values are stored encrypted
                if (guiType != null && guiType.equals("PASSWORD")) {
                    // The encrypted text replaces the value only for this insert; the property
                    // object in the publication is not changed.
                    propertyValue = encryptionKeys.get().aesEncrypt(property.getValue());
                }
            } catch (FMEServerException e) {
                // Log a warning and fail the save rather than store the value as given.
                msgLogger_.warn(kResUnableToEncryptPublicationProp, property.getName(), publication.getName(), e.getMessage());
                // The failure is rethrown as SQLException because this helper declares only
                // SQLException, so it leaves the transaction lambda as an error and nothing is
                // stored for this property.
                throw new SQLException(e.getMessage(), e);
            }

            // propertyValue holds the encrypted text for password fields and the original value
            // otherwise.
            db_.insertPublicationProp(publicationID, property.getCategory(), property.getName(),
                                      propertyValue, FMEProperty.encodeAttribsAsXML(attribs));
        }
    }

    @Override
    public boolean publicationAssignedTopicExists(String publicationName, String topicName) throws FMEServerException {
        // The three existence checks differ only in the TopicType code passed to the shared
        // helper.
        return execute((Transaction<Boolean>) () -> publicationTopicExists(publicationName, topicName, TopicType.ASSIGNED));
    }

    @Override
    public boolean publicationSuccessTopicExists(String publicationName, String topicName) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> publicationTopicExists(publicationName, topicName, TopicType.SUCCESS));
    }

    @Override
    public boolean publicationFailureTopicExists(String publicationName, String topicName) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> publicationTopicExists(publicationName, topicName, TopicType.FAILURE));
    }

    /**
     * An unknown publication or topic raises an exception rather than returning false, so false
     * means both exist but are not linked with this type.
     */
    private boolean publicationTopicExists(String publicationName, String topicName, TopicType topicType) throws FMEServerException, SQLException {

        // Get configID
        long configID;
        try (ResultSet rsConfigID = db_.getPublicationIDByName(publicationName)) {
            if (rsConfigID.next())
                configID = rsConfigID.getLong(1);
            else throw new FMEServerException(resBundle_.getMessage(kResPublisherConfigNotExist));
        }

        // Get topicID
        long topicID;
        try (ResultSet rsTopicID = db_.getTopicIDByName(topicName)) {
            if (rsTopicID.next())
                topicID = rsTopicID.getLong(1);
            else throw new FMEServerException(resBundle_.getMessage(kResTopicNotExist, topicName));
        }

        // Check if topic exists
        boolean exists = false;
        // The same topic can be linked to a publication under several types, so the query filters
        // on the type code as well as both IDs.
        try (ResultSet rs = db_.getPublicationTopic(configID, topicID, topicType.getTopicType())) {
            if (rs.next()) exists = true;
        }
        return exists;
    }

    @Override
    public void addPublicationAssignedTopic(String publicationName, String topicName) throws FMEServerException {
        // The three add methods differ only in the TopicType code stored with the link.
        execute((TransactionWithoutReturn) () -> addPublicationTopic(publicationName, topicName, TopicType.ASSIGNED));
    }

    @Override
    public void addPublicationSuccessTopic(String publicationName, String topicName) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> addPublicationTopic(publicationName, topicName, TopicType.SUCCESS));
    }

    @Override
    public void addPublicationFailureTopic(String publicationName, String topicName) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> addPublicationTopic(publicationName, topicName, TopicType.FAILURE));
    }

    /**
     * Resolves the publication and topic names to IDs, throwing if either is unknown, then inserts
     * one link row with the type code; it does not look for an existing identical link first.
     */
    private void addPublicationTopic(String publicationName, String topicName, TopicType topicType) throws FMEServerException, SQLException {

        // Get configID
        long configID;
        try (ResultSet rsConfigID = db_.getPublicationIDByName(publicationName)) {
            if (rsConfigID.next())
                configID = rsConfigID.getLong(1);
            else throw new FMEServerException(resBundle_.getMessage(kResPublisherConfigNotExist));
        }
        // Get topicID
        long topicID;
        try (ResultSet rsTopicID = db_.getTopicIDByName(topicName)) {
            if (rsTopicID.next())
                topicID = rsTopicID.getLong(1);
            else throw new FMEServerException(resBundle_.getMessage(kResTopicNotExist, topicName));
        }
        // Insert topic
        db_.insertPublicationTopic(configID, topicID, topicType.getTopicType());
    }


    @Override
    public String updatePublication(IFMEPublication config, boolean updateTopicRegistration) throws FMEServerException {
        // make sure we have a valid publisher name
        String publisherName = config.getPublisherName();
        // As in addPublication, an unknown publisher yields null here and is rejected by the ID
        // lookup inside the transaction.
        IFMEPublisher publisher = getPublisher(publisherName);

        return execute((Transaction<String>) () -> {
            long publisherID;
            try (ResultSet rsPublisherID = db_.getPublisherIDByName(publisherName)) {
                if (rsPublisherID.next()) publisherID = rsPublisherID.getLong(1);
                else throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResPublisherNotExist, publisherName));
            }

            // Determine name/new name for the publication
            String name = config.getName();

            // Get config ID
            long configID;
            // The name is the lookup key, so this method cannot rename a publication; a missing
            // name raises NOT_FOUND.
            try (ResultSet rsConfigID = db_.getPublicationIDByName(name)) {
                if (rsConfigID.next())
                    configID = rsConfigID.getLong(1);
                else throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResConfigNotExist));
            }

            IFMEPropertyAccessor propAccessor = config.getPropertyAccessor();
            for (IFMEProperty property : propAccessor.getAllPropertyObjects("FMEPUBLISHERDATA")) {
                for (String propName : property.getAllAttributeNames()) {
                    String propValue = property.getAttribute(propName);
                    // values flagged as UNIQUE must not be used by another publication
                    if (propName != null && propValue != null && propName.equalsIgnoreCase("gui_flags") && propValue.equalsIgnoreCase("UNIQUE")) {
                        // Uses the ID-taking duplicate check, passing this publication's ID with
                        // the property pair.
                        if (duplicatePublisherConfigExists(configID, property.getName(), property.getValue()))
                            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResDuplicatePublicationPropValue, property.getValue()));
                    }
                }
            }

            // Update base publication
            boolean updated = db_.updatePublicationByID(configID, publisherID, name);

            // Delete current publication props
            db_.deletePublicationPropsByID(configID);

            // Add back publication props
            insertPublicationPropsHelper(configID, publisher, config);

            // Properties are always replaced wholesale by deleting and reinserting; topic links
            // are replaced only when updateTopicRegistration is true and are otherwise left as
            // they were.
            if (updateTopicRegistration) {
                // Delete current topics
                db_.deletePublicationTopicsByID(configID);

                // Add back topics
                List<String> assignedTopics = config.getAssignedTopics();
                insertPublicationTopicHelper(configID, assignedTopics, TopicType.ASSIGNED);

                List<String> successTopics = config.getTopicsToNotifyOnSuccess();
                insertPublicationTopicHelper(configID, successTopics, TopicType.SUCCESS);

                List<String> failureTopics = config.getTopicsToNotifyOnFailure();
                insertPublicationTopicHelper(configID, failureTopics, TopicType.FAILURE);
            }

            // The base-row update result is checked only after properties and topics were
            // rewritten, so a false result throws after those writes inside the same transaction.
            if (updated) return name;
            else throw new FMEServerException(resBundle_.getMessage(kResUnableUpdateConfigWithName, name));
        });
    }

    @Override
    public boolean removePublication(String name) throws FMEServerException {
        // The application resource for the name is removed whether or not a publication row was
        // deleted; the result reflects only the publication delete.
        return execute((Transaction<Boolean>) () -> {
            boolean deleted = db_.deletePublicationByName(name);
            // remove matching app resource
            db_.removeApplicationResourceByName("Publications", name);
            return deleted;
        });
    }

    @Override
    public boolean publisherExists(String name) throws FMEServerException {
        // Any row returned for the name counts as existing.
        return execute((Transaction<Boolean>) () -> {
            boolean exists = false;
            try (ResultSet rs = db_.getPublisherIDByName(name)) {
                if (rs.next()) exists = true;
            }
            return exists;
        });
    }

    @Override
    public List<IFMEPublisher> getPublishers(long startIndex, long numResults) throws FMEServerException {
        return execute((Transaction<List<IFMEPublisher>>) () -> getPublishersHelper(startIndex, numResults));
    }

    /**
     * Pages through publisher rows with the given bounds and builds each with getPublisherHelper.
     */
    private List<IFMEPublisher> getPublishersHelper(long startIndex, long numResults) throws SQLException {

        List<IFMEPublisher> publishers = new ArrayList<>();
        try (ResultSet rs = db_.getPublishers(startIndex, numResults)) {
            while (rs.next()) {
                publishers.add(getPublisherHelper(rs));
            }
        }
        return publishers;
    }

    /**
     * Reads columns 1 to 3 as ID, name and display name from the current row; it calls
     * configBundles_.containsKey, so init must have set the bundle map first.
     */
    private IFMEPublisher getPublisherHelper(ResultSet rs) throws SQLException {

        long publisherID = rs.getLong(1);
        String name = rs.getString(2);
        String displayName = rs.getString(3);
        // Whether a resource bundle is installed for this publisher
        boolean hasBundle = configBundles_.containsKey(name);

        IFMEPublisher publisher = new FMEPublisher(name, displayName);

        // Add properties to publisher's accessor
        FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) publisher.getPropertyAccessor();

        // Columns 2 to 5 of each property row are category, name, value and attribute XML.
        try (ResultSet rsPublisherProps = db_.getPublisherPropsByID(publisherID)) {
            while (rsPublisherProps.next()) {
                FMEProperty property = new FMEProperty(
                        rsPublisherProps.getString(2), // category
                        rsPublisherProps.getString(3), // name
                        rsPublisherProps.getString(4), // value
                        rsPublisherProps.getString(5)  // attribute
                );
                propAccessor.setProperty(property);
            }
        }

        // Update the publisher properties by overwriting with the provided label if exists.
        if (hasBundle)
            overwritePublisherProperties(publisher);

        // The bundle overlay changes only this in-memory copy after the stored properties are
        // loaded, so database values stay as stored.
        return publisher;
    }

    @Override
    public long getNumPublishers() throws FMEServerException {
        // Wraps the helper so other transactions can reuse the count without opening a new
        // transaction.
        return execute((Transaction<Long>) this::getNumPublishersHelper);
    }

    private long getNumPublishersHelper() throws SQLException, FMEServerException {

        try (ResultSet rs = db_.getNumPublishers()) {
            if (rs.next()) return rs.getLong(1);
            else throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumPublishers));
        }
    }

    @Override
    public IFMEPublisher getPublisher(String name) throws FMEServerException {
        // Returns null rather than throwing when no publisher has the name; addPublication and
        // updatePublication depend on the later ID lookup to reject that case.
        return execute((Transaction<IFMEPublisher>) () -> {
            IFMEPublisher fmePublisher = null;
            try (ResultSet rs = db_.getPublisherByName(name)) {
                if (rs.next()) fmePublisher = getPublisherHelper(rs);
            }
            return fmePublisher;
        });
    }

    @Override
    public String addPublisher(IFMEPublisher publisher) throws FMEServerException {
        // No existence check is made before the insert; the new ID is read back right after it in
        // the same transaction.
        return execute((Transaction<String>) () -> {
            String name = publisher.getName();

            // Create publisher
            db_.insertPublisher(name, publisher.getDisplayName());
            long publisherID = db_.getPublisherLastInsertID();

            // Add properties
            insertPublisherPropsHelper(publisherID, publisher);

            return name;
        });
    }

    /**
     * Publisher properties are stored as given, with no password encryption, unlike publication
     * properties.
     */
    private void insertPublisherPropsHelper(long publisherID, IFMEPublisher publisher) throws SQLException {

        for (IFMEProperty property : publisher.getPropertyAccessor().getAllPropertyObjects()) {
            Map<String, String> attribs = property.getAllAttributes();
            db_.insertPublisherProp(publisherID, property.getCategory(), property.getName(),
                    property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
        }
    }

    @Override
    public String updatePublisher(IFMEPublisher publisher) throws FMEServerException {
        // The name is the lookup key, so only the display name and properties can change;
        // properties are deleted and reinserted in full.
        return execute((Transaction<String>) () -> {
            String name = publisher.getName();

            // Get publisher ID
            long publisherID;
            try (ResultSet rsPublisherID = db_.getPublisherIDByName(name)) {
                if (rsPublisherID.next())
                    publisherID = rsPublisherID.getLong(1);
                else throw new FMEServerException(resBundle_.getMessage(kResPublisherNotExist, name));
            }

            // Update base publisher
            boolean updated = db_.updatePublisherByID(publisherID, name, publisher.getDisplayName());

            // Delete current publisher props
            db_.deletePublisherPropsByID(publisherID);

            // Add back publisher props
            insertPublisherPropsHelper(publisherID, publisher);

            // As with publications, a false update result throws only after the properties were
            // rewritten.
            if (updated) return name;
            else throw new FMEServerException(resBundle_.getMessage(kResUnableUpdatePublisherWithName, name));
        });
    }

    @Override
    public boolean removePublisher(String name) throws FMEServerException {
        // Only the publisher delete result is returned; publications are not touched here.
        return execute((Transaction<Boolean>) () -> db_.deletePublisherByName(name));
    }


    @Override
    public Map<String, IFMEPublisherConfig> getAllPublisherConfigs() throws FMEServerException {

        // Builds one config per publisher with all of that publisher's publications and the proxy
        // settings, loading encryption keys once for the whole call; publications are built
        // without an identity, with sharing permission false.
        return execute((Transaction<Map<String, IFMEPublisherConfig>>) () -> {
            // Load our encryption keys from the database
            IFMEEncryptionKeyAccessorDB.LazyLoad<FMEEncryptionKeys> encryptionKeys = db_.lazyLoadEncryptionKeys(keyAccessor_);

            Map<String, IFMEPublisherConfig> publisherConfigs = new HashMap<>();
            // The publisher count is taken first and used as the page size from index 0, so a
            // single query covers every publisher.
            try (ResultSet rsPublishers = db_.getPublishers(0, getNumPublishersHelper())) {
                while (rsPublishers.next()) {

                    // Column 1 is read before getPublisherHelper reads the same row; the helper's
                    // other queries use their own result sets, so this cursor stays on the row.
                    long relayerID = rsPublishers.getLong(1);
                    IFMEPublisher fmePublisher = getPublisherHelper(rsPublishers);
                    List<IFMEPublication> configs = getPublicationsByPublisherId(relayerID);
                    // The map is keyed by publisher name, so a later publisher with the same name
                    // would replace an earlier entry.
                    publisherConfigs.put(fmePublisher.getName(), new FMEPublisherConfig(fmePublisher, configs, db_.getProxyConfig(encryptionKeys.get())));
                }
            }
            return publisherConfigs;
        });
    }

    @Override
    public Map<String, IFMEPublisherConfig> getUserPublisherConfigs(IFMEIdentity identity) throws FMEServerException {
        // Two passes: first a config without publications for every publisher, then each
        // publication visible to identity is appended to the config of its publisher name, which
        // must be among those loaded in the first pass.
        return execute((Transaction<Map<String, IFMEPublisherConfig>>) () -> {
            Map<String, IFMEPublisherConfig> publisherConfigs = new HashMap<>();

            // load all the publishers and create partial configs with them
            for (IFMEPublisher publisher : getPublishersHelper(0, getNumPublishersHelper())) {
                publisherConfigs.put(publisher.getName(), new FMEPublisherConfig(publisher));
            }
            // then add publications to each config instance
            for (IFMEPublication publication : getPublicationsHelper(identity, 0, getNumPublicationsHelper(identity.getID()))) {
                publisherConfigs.get(publication.getPublisherName()).getPublications().add(publication);
            }

            return publisherConfigs;
        });
    }

    @Override
    public FMEPublisherConfig getPublisherConfig(String publisherName) throws FMEServerException {
        // Reads the publisher row, builds the publisher, then reads column 1 again from the same
        // row for its ID; an unknown name throws instead of returning null.
        return execute((Transaction<FMEPublisherConfig>) () -> {
            try (ResultSet rsPublisher = db_.getPublisherByName(publisherName)) {
                if (rsPublisher.next()) {
                    IFMEPublisher fmePublisher = getPublisherHelper(rsPublisher);
                    long publisherID = rsPublisher.getLong(1);
                    List<IFMEPublication> configs = getPublicationsByPublisherId(publisherID);
                    return new FMEPublisherConfig(fmePublisher, configs, db_.getProxyConfig(keyAccessor_));
                } else throw new FMEServerException(resBundle_.getMessage(kResPublisherConfigNotExist));
            }
        });
    }

    /**
     * Rows from this query must have the layout getPublicationHelper expects; no identity is given
     * and sharing permission is passed as false.
     */
    private List<IFMEPublication> getPublicationsByPublisherId(long publisherID) throws SQLException, FMEServerException {
        List<IFMEPublication> configs = new ArrayList<>();
        try (ResultSet rsConfigs = db_.getPublicationsByPublisherID(publisherID)) {
            while (rsConfigs.next()) {
                IFMEPublication fmeConfig = getPublicationHelper(rsConfigs, null, false);
                configs.add(fmeConfig);
            }
        }
        return configs;
    }

    @Override
    public void refreshProxyConfig() throws FMEServerException {

        // If the load throws, the exception propagates before assignment, so the previously cached
        // value is kept.
        proxyConfig_ = execute((Transaction<IFMEProxyConfig>) () -> db_.getProxyConfig(keyAccessor_));
    }

    @Override
    public IFMEProxyConfig getProxyConfig() {

        // Returns the cached value without a database call; it is null before init or
        // refreshProxyConfig succeeds.
        return proxyConfig_;
    }

    /**
     * Check whether the current node is the leader
     *
     * @return true if the current node is the leader
     * @throws FMEServerException if database failed to return the leader relayer id
     */
    @Override
    public boolean isLeader() throws FMEServerException{
        // Column 7 of this node's row holds the leader flag; a node with no row is reported as not
        // leader.
        return execute((Transaction<Boolean>) () -> {
            try (ResultSet rs = db_.getPublisherNodeByName(nodeName_)) {
                if (rs.next()) {
                    return rs.getBoolean(7);
                }
                return false;
            }
        });
    }

    /**
     * Get the leader relayer host
     *
     * @return The host of the leader relayer
     * @throws FMEServerException if database failed to return any leader relayer
     */
    @Override
    public String getLeaderHost() throws FMEServerException{
        return execute((Transaction<String>) () -> {
            // Column 1 of the first leader row is returned as the host; if several rows are marked
            // leader only the first is used, and none raises NOT_FOUND.
            try (ResultSet rs = db_.getPublisherNodeByIsLeader(true)) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, "Leader host not found");
        });
    }

    /**
     * Each topic name is resolved to an ID and linked with the type code; an empty list writes
     * nothing, and the first unknown name throws after earlier links in the list were inserted in
     * the same transaction.
     */
    private void insertPublicationTopicHelper(long configID, List<String> topics, TopicType type) throws FMEServerException, SQLException {

        for (String topic : topics) {
            // get topic id
            try (ResultSet rsTopicID = db_.getTopicIDByName(topic)) {
                if (rsTopicID.next()) {
                    long topicID = rsTopicID.getLong(1);
                    db_.insertPublicationTopic(configID, topicID, type.getTopicType());
                } else throw new FMEServerException(resBundle_.getMessage(kResTopicNotExist, topic));
            }
        }
    }

    /**
     * Finds the FMEPUBLISHERSCHEMA property whose name matches the data property and returns its
     * gui_type, or null when the publisher has no accessor or no such schema entry; for example
     * data "token" with schema "token" gui_type=PASSWORD leads to encryption.
     */
    private String getGuiType(IFMEPublisher publisher, String propName) {
        IFMEPropertyAccessor propAcc;
        IFMEProperty prop;

        propAcc = publisher.getPropertyAccessor();

        if (propAcc != null) {
            prop = propAcc.getPropertyObject("FMEPUBLISHERSCHEMA", propName);
            if (prop != null)
                return prop.getAttribute("gui_type");
        }
        return null;
    }

    // Overwrite schema labels and gui_config values with those from the publisher's resource bundle
    private void overwritePublisherProperties(IFMEPublisher publisher) {
        // Get the resource bundle for this publisher.
        PropertyResourceBundle configBundle = configBundles_.get(publisher.getName());

        // Check each attribute of our publisher properties. We want to overwrite labels and any comma demarcated values
        for (IFMEProperty property : publisher.getPropertyAccessor().getAllPropertyObjects("FMEPUBLISHERSCHEMA")) {

            // Check are we overwriting labels in the properties file
            try {
                // The bundle key is the property name plus "-gui_label", for example
                // "url-gui_label"; a missing key throws MissingResourceException, which is caught
                // so the stored label stays.
                String value = configBundle.getString(property.getName() + "-" + "gui_label");
                property.setAttribute("gui_label", value);
            } catch (MissingResourceException e) {
                // no label override for this property
            }
            // Check are we overwriting a comma demarcated gui_config list
            if (property.getAllAttributeNames().contains("gui_config")) {
                // Only gui_config values containing a comma are handed to
                // FMEResourceUtil.overwriteGuiConfig; a value without a comma is left unchanged.
                String guiConfig = property.getAttribute("gui_config");
                if (guiConfig.contains(","))
                    property.setAttribute("gui_config", FMEResourceUtil.overwriteGuiConfig(guiConfig, property.getName(), configBundle));
            }
        }
    }

}
