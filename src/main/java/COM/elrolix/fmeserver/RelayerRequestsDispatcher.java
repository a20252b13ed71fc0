/*
 * Dispatches decoded client requests about relays, publications and publishers, and applies their
 * runtime effects. Each branch of executeRequest declares and reads its parameters, checks
 * permission with the authorization provider, and uses the relay manager for stored data. For
 * runtime effects it calls a private helper that tests relayManager_.isLeader(): on the leader
 * node the helper queues work on the PublisherManager and wakes the named publisher; on any other
 * node it checks out an internal relayer session and forwards the same call to the leader host.
 * init must return true before executeRequest or the runtime methods are used, because it builds
 * the session pool and both managers that every path depends on.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Beyond its base dispatcher, the class brings in only constant interfaces, so the resource keys
 * and the ParamType names used below come from those interfaces.
 */
public class RelayerRequestsDispatcher extends FMEServerRequestsDispatcherBase
    implements IFMEServerInternalConstants,
               IFMEServerAPIConstants,
               IUtilityConstants,
               IFMEServerMessageConstants,
               IFMESecurityConstants
{

    // test to see if this is the leader.
    // if so, then pass the commands to the publisher manager.
    // if not, then route the commands to communicate to the FMEServerLeader

    private final IFMEAuthorizationProvider authorizationProvider_;
    /**
     * Bundle used both to build managers in init and to format the unsupported-command message at
     * the end of executeRequest.
     */
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger msgLogger_;
    /**
     * Set in init only after the relay manager has initialized; every leader-side helper and
     * refreshProxy dereferences it.
     */
    private PublisherManager publisherMgr_;
    /**
     * Holds the relay manager only after its init succeeded, so a failed init leaves this null.
     */
    private IRelayManager relayManager_;
    /**
     * Pool of sessions to the leader, used by createSession; its expiry comes from
     * CONNECTIONPOOL_EXPIRY.
     */
    private FMEServerInternalRelayerSessionConnectionPool internalRelayerSessionPool_;
    /**
     * Kept so that getProperty and the connection info and directive builders can read settings
     * after init returns.
     */
    private Properties configProperties_;
    /**
     * Required in init and handed to the relayer node client; a missing value aborts
     * initialization.
     */
    private String nodeName_;

    /**
     * Stores only the collaborators; nothing is usable until init has run.
     */
    RelayerRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider,
                              MessageLogger messageLogger,
                              IFMEResourceBundle resourceBundle)
    {
        super(resourceBundle);
        authorizationProvider_ = authorizationProvider;
        msgLogger_ = messageLogger;
        resBundle_ = resourceBundle;
    }

    /**
     * Returns false on the first failure and stops there, leaving any later fields unset. For
     * example, if RelayManager.init fails, the session pool already exists but relayManager_ and
     * publisherMgr_ stay null and no node client thread starts.
     */
    public boolean init(FMEServerDBConnectionPool db,
                        Properties configProperties,
                        IFMEEncryptionKeyAccessorDB keyAccessor)
    {
        configProperties_ = configProperties;
        // Writes the configuration banner to the log before any setting is read.
        logInitParamValues();
        // NODE_NAME is checked before anything else is built, so a missing name costs no
        // resources.
        nodeName_ = configProperties.getProperty( "NODE_NAME" );
        if ( nodeName_ == null )
        {
            msgLogger_.error( kResConfigParamMissing, new Object[]{ "NODE_NAME" } );
            return false;
        }

        // Read as an int and widened to long. A missing key logs a missing-parameter error and
        // yields 300; a value such as "5m" logs a numeric-value error and also yields 300.
        long connectionExpiryInSeconds =
            getIntegerProperty("CONNECTIONPOOL_EXPIRY", 300);

        internalRelayerSessionPool_ =
            new FMEServerInternalRelayerSessionConnectionPool(connectionExpiryInSeconds, msgLogger_);

        // The relay manager gets the database pool and key accessor; it must pass init before the
        // publisher manager is built on top of it.
        RelayManager relayManager = new RelayManager(db, msgLogger_, resBundle_, authorizationProvider_, keyAccessor);
        if ( !relayManager.init( configProperties ))
        {
            msgLogger_.fatal(kResRelayManagerInitFailed, new Object[]{});
            return false;
        }
        relayManager_ = relayManager;
        // The publisher manager wraps the relay manager, so relayManager_ has to be assigned
        // first.
        publisherMgr_ = new PublisherManager( relayManager_, resBundle_, msgLogger_ );
        if ( !publisherMgr_.init( configProperties ) )
        {
            msgLogger_.fatal(kResPublisherManagerInitFailed, new Object[]{});
            return false;
        }
        // The node client receives the node name, publisher manager and configuration, so it can
        // only be built after both managers are ready.
        RelayerNodeClient relayerNodeClient =
            new RelayerNodeClient(db, msgLogger_, resBundle_, nodeName_, publisherMgr_, configProperties);
        // Runs on its own thread named "relayernodeclient"; init returns true without waiting for
        // it.
        Thread fmeRelayerNodeClientThread = new Thread(relayerNodeClient);
        fmeRelayerNodeClientThread.setName("relayernodeclient");
        fmeRelayerNodeClientThread.start();
        return true;
    }

    /**
     * Falls back to defaultValue when the key is absent or unparsable. Integer.parseInt does not
     * trim, so " 300" logs a numeric-value error and returns the default rather than 300.
     */
    private int getIntegerProperty(String key, int defaultValue)
    {
        String value = getProperty(key);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            // log the error and use the default value.
            msgLogger_.error(kResConfigParamNumericValue, new Object[]{key});
            return defaultValue;
        }
    }

    // if property is not found, log.
    private String getProperty(String key)
    {
        // Logs a missing-parameter error even when the caller then applies a default, so an absent
        // CONNECTIONPOOL_EXPIRY still leaves an error entry.
        String value = configProperties_.getProperty(key);
        if (value == null)
        {
            msgLogger_.error(kResConfigParamMissing, new Object[]{key});
        }
        return value;
    }


    /**
     * Emits a header, blank lines and a footer as the configuration banner written at the start of
     * init.
     */
    private void logInitParamValues()
    {
        msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
        msgLogger_.inform(kResConfigNotificationManagerParamsHeader, new Object[]{});
        msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
        msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
        msgLogger_.inform(kResConfigInitParamsFooter, new Object[]{});
        msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
    }

    /**
     * Tests the request type against each known name in turn; the first match returns an encoded
     * reply string. A request that matches no branch, or reaches the end of a branch without
     * returning, ends at the unsupported-command exception below.
     */
    public String executeRequest( FMEServerClientRequest clientRequest)
        throws FMEServerMessageDecoderException,
               FMEServerMessageEncoderException,
               FMEServerAuthorizationException,
               FMEServerException
    {
        // Decoder and encoder wrap the same request. Each parameter must be declared with setParam
        // before it is read, and security parameters must be set before isPermitted is called.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // Public relay submission. The relay object is decoded first, then the plain credential is
        // checked, then submitRelay queues the relay locally or forwards it to the leader.
        if ( clientRequest.matchRequestType("RM_RELAY_MESSAGE") )
        {
            // The relay is decoded before the permission check, so a malformed relay fails with a
            // decoder exception even for an unauthorized caller.
            decoder.setParam("relayObject", ParamType.IFMERELAY);
            IFMERelay fmeRelay = (IFMERelay)decoder.getParam("relayObject");
            if ( !authorizationProvider_.isPermitted(decoder.getRequestCredential()) )
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encodeLong(submitRelay(fmeRelay));
        }
        else if (clientRequest.matchRequestType("RM_PUBLISHERCONFIG_EXISTS"))
        {
            decoder.setParam("publisherConfigName", ParamType.STRING);
            String name = decoder.getString("publisherConfigName");
            // Scopes the permission check to this one publication name.
            decoder.setSecurityParam("publication", name);
            // A denied caller gets false, the same reply as a publication that does not exist.
            if (!authorizationProvider_.isPermitted( decoder.getRequestCredential() ))
            {
                // caller should not get an exception if this fails.  Instead, just return false.
                return encoder.encodeBoolean( false );
            }
            return encoder.encodeBoolean(relayManager_.publicationExists(name));
        }
        else if (clientRequest.matchRequestType("RM_GET_PUBLISHERERCONFIGS"))
        {
            // The limit filter is optional; getStringNullable returns null when the client omitted
            // it.
            decoder.setParam("publisherConfigLimit", ParamType.STRING);

            if ( !authorizationProvider_.isPermitted(decoder.getRequestCredential()) )
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // The caller's own ID is used to count publications for the unfiltered case.
            String userName = decoder.getIdentity().getID();
            String limitFilter = decoder.getStringNullable("publisherConfigLimit");
            // Without a filter, the first argument is 0 and the second is the caller's total, so
            // the whole list comes back. With a filter, the two longs returned by
            // parseLimitFilterParams are passed in the same positions.
            if (limitFilterNotExist(limitFilter))
            {
                return encoder.encode(
                        relayManager_.getPublications(decoder.getIdentity(), 0, relayManager_.getNumPublications(userName)));
            }
            else
            {
                long [] limitFilterParams = parseLimitFilterParams(limitFilter);

                return encoder.encode(
                        relayManager_.getPublications(decoder.getIdentity(), limitFilterParams[0], limitFilterParams[1]));
            }
        }
        else if (clientRequest.matchRequestType("RM_GET_NUMPUBLISHERCONFIGS"))
        {
            // Counts publications for the calling identity, not for a name given in the request.
            if ( !authorizationProvider_.isPermitted(decoder.getRequestCredential()) )
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encodeLong(relayManager_.getNumPublications(decoder.getIdentity().getID()));
        }
        else if (clientRequest.matchRequestType("RM_GET_PUBLISHERERCONFIGS_BYOWNER"))
        {
            decoder.setParam("publisherConfigLimit", ParamType.STRING);
            decoder.setParam("username", ParamType.STRING);
            // The optional "username" and the caller identity go to userAuthorizationCheck, and
            // the name it returns is the owner whose publications are listed and counted.
            String userName = userAuthorizationCheck(authorizationProvider_,
                                                     decoder.getStringNullable("username"),
                                                     decoder.getIdentity());
            String limitFilter = decoder.getStringNullable("publisherConfigLimit");
            // Same filter handling as the unscoped list, except that both the count and the
            // listing are restricted to the owner returned above.
            if (limitFilterNotExist(limitFilter))
            {
                return encoder.encode(
                        relayManager_.getPublicationsOwned(decoder.getIdentity(), userName,
                                                           0, relayManager_.getNumPublicationsOwned(userName)));
            }
            else
            {
                long [] limitFilterParams = parseLimitFilterParams(limitFilter);
                return encoder.encode(
                    relayManager_.getPublicationsOwned(decoder.getIdentity(), userName,
                                                       limitFilterParams[0], limitFilterParams[1]));
            }
        }
        else if (clientRequest.matchRequestType("RM_GET_NUMPUBLISHERCONFIGS_BYOWNER"))
        {
            // Applies the same owner resolution as the listing branch, so the count and the list
            // cover the same publications.
            decoder.setParam("username", ParamType.STRING);
            String userName = userAuthorizationCheck(authorizationProvider_,
                                                     decoder.getStringNullable("username"),
                                                     decoder.getIdentity());
            return encoder.encodeLong(relayManager_.getNumPublicationsOwned(userName));
        }
        else if (clientRequest.matchRequestType("RM_GET_PUBLISHERCONFIG"))
        {
            decoder.setParam("publisherConfigName", ParamType.STRING);

            String name = decoder.getString("publisherConfigName");
            // Permission is checked against the named publication before it is read.
            decoder.setSecurityParam("publication", name);
            if ( !authorizationProvider_.isPermitted(decoder.getRequestCredential()) )
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(relayManager_.getPublication(decoder.getIdentity(), name));
        }
        else if (clientRequest.matchRequestType("RM_ADD_PUBLISHERCONFIG"))
        {
            // Adding needs permission on the "Publications" category, and also NM_GET_TOPIC on
            // every assigned topic.
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);
            decoder.setSecurityParam("category", "Publications");
            if ( !authorizationProvider_.isPermitted(decoder.getRequestCredential()) )
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            IFMEPublication fmeConfig = (IFMEPublication)decoder.getParam(
                    "publisherConfigObject");
            List<String> topicNames = fmeConfig.getAssignedTopics();

            // Each topic is checked as the resource pair ["topic", name]. If topics a and b are
            // assigned and b is denied, throwAuthorizationException is reached before
            // addPublication stores anything.
            for (String topicName : topicNames)
            {
                List<String> resource = new ArrayList<String>();
                resource.add("topic");
                resource.add(topicName);
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential().getIdentity(), resource, Collections.singletonList("NM_GET_TOPIC")))
                {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
            }
            // The stored name returned here is used to read the publication back, so the runtime
            // receives the stored version rather than the decoded request object.
            String publicationName = relayManager_.addPublication(decoder.getIdentity().getId(), fmeConfig, true);
            IFMEPublication publication = relayManager_.getPublication(decoder.getIdentity(), publicationName);
            // Pushes the new publication into the publisher runtime, locally on the leader or
            // through a session to it.
            addPublication(publication);
            return encoder.encodeString(publicationName);
        }
        else if (clientRequest.matchRequestType("RM_UPDATE_PUBLISHERCONFIG"))
        {
            // The whole update runs only for a non-null decoded object; a null one skips the block
            // and reaches the unsupported-command exception.
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);
            IFMEPublication fmeConfig = (IFMEPublication)decoder.getParam(
                    "publisherConfigObject");
            if (fmeConfig != null)
            {
                List<String> topicNames = fmeConfig.getAssignedTopics();

                // Topic permissions are checked before the publication-level permission, in the
                // same ["topic", name] form as in the add branch.
                for (String topicName : topicNames)
                {
                    List<String> resource = new ArrayList<String>();
                    resource.add("topic");
                    resource.add(topicName);
                    if (!authorizationProvider_.isPermitted(decoder.getRequestCredential().getIdentity(), resource, Collections.singletonList("NM_GET_TOPIC")))
                    {
                        throwAuthorizationException(decoder.getRequestCredential());
                    }
                }
                // The current stored version is read before the update, so the runtime can remove
                // the old definition and then add the new one.
                IFMEPublication oldPublication = relayManager_.getPublication(decoder.getIdentity(), fmeConfig.getName());
                decoder.setSecurityParam("publication", fmeConfig.getName());
                if ( !authorizationProvider_.isPermitted(decoder.getRequestCredential()) )
                {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
               // After storing, the publication is read back by its returned name so
               // updatePublication gets the stored state.
               String publicationName = relayManager_.updatePublication(fmeConfig, true);
               IFMEPublication publication = relayManager_.getPublication(decoder.getIdentity(), publicationName);
               updatePublication(oldPublication, publication);
               return encoder.encodeString(publicationName);
            }
        }
        else if (clientRequest.matchRequestType("RM_REMOVE_PUBLISHERCONFIG"))
        {
            decoder.setParam("publisherConfigName", ParamType.STRING);
            String name = decoder.getString("publisherConfigName");
            // The publication is looked up before any permission check, so an unknown name returns
            // false without one.
            IFMEPublication publication =  relayManager_.getPublication(decoder.getIdentity(), name);
            if (publication != null)
            {
                decoder.setSecurityParam("publication", name);
                if ( !authorizationProvider_.isPermitted(decoder.getRequestCredential()) )
                {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // The runtime is told to drop the publication only if the stored removal
                // succeeded.
                boolean result = relayManager_.removePublication(name);
                if (result)
                {
                    removePublication(publication);
                }
                return encoder.encodeBoolean(result);
            }
            else
            {
                return encoder.encodeBoolean(false);
            }
        }
        else if (clientRequest.matchRequestType("RM_PUBLISHER_EXISTS"))
        {
            decoder.setParam("publisherName", ParamType.STRING);
            String name = decoder.getString("publisherName");
            // Publisher branches from here to RM_REMOVE_PUBLISHER make no authorization call in
            // this method.
            return encoder.encodeBoolean(relayManager_.publisherExists(name));
        }
        else if (clientRequest.matchRequestType("RM_GET_PUBLISHERS"))
        {
            decoder.setParam("publisherLimit", ParamType.STRING);
            String limitFilter = decoder.getStringNullable("publisherLimit");
            if (limitFilterNotExist(limitFilter))
            {
                // Without a filter, every publisher is listed: offset 0, count equal to
                // getNumPublishers().
                return encoder.encode(relayManager_.getPublishers(0, relayManager_.getNumPublishers()));
            }
            else
            {
                long [] limitFilterParams = parseLimitFilterParams(limitFilter);
                return encoder.encode(relayManager_.getPublishers(limitFilterParams[0], limitFilterParams[1]));
            }
        }
        else if (clientRequest.matchRequestType("RM_GET_NUMPUBLISHERS"))
        {
            return encoder.encodeLong(relayManager_.getNumPublishers());
        }
        else if (clientRequest.matchRequestType("RM_GET_PUBLISHER"))
        {
            decoder.setParam("publisherName", ParamType.STRING);
            String name = decoder.getString("publisherName");
            return encoder.encode(relayManager_.getPublisher(name));
        }
        else if (clientRequest.matchRequestType("RM_ADD_PUBLISHER"))
        {
            decoder.setParam("publisherObject", ParamType.IFMEPUBLISHER);
            IFMEPublisher fmePublisher = (IFMEPublisher)decoder.getParam("publisherObject");
            // add the publisher to the database
            String publisherName = relayManager_.addPublisher(fmePublisher);
            refreshPublisher(publisherName);
            return encoder.encodeString(publisherName);
        }
        else if (clientRequest.matchRequestType("RM_UPDATE_PUBLISHER"))
        {
            decoder.setParam("publisherObject", ParamType.IFMEPUBLISHER);
            IFMEPublisher fmePublisher = (IFMEPublisher)decoder.getParam("publisherObject");
            // Same pattern as add: persist first, then refresh the runtime by the returned name.
            String publisherName = relayManager_.updatePublisher(fmePublisher);
            refreshPublisher(publisherName);
            return encoder.encodeString(publisherName);
        }
        else if (clientRequest.matchRequestType("RM_REMOVE_PUBLISHER"))
        {
            decoder.setParam("publisherName", ParamType.STRING);
            String name = decoder.getString("publisherName");
            boolean success =  relayManager_.removePublisher(name);
            // The runtime publisher is stopped only when the stored removal succeeded.
            if (success)
            {
                stopPublisher(name);
            }
            return encoder.encodeBoolean(success);
        }
        else if (clientRequest.matchRequestType("RM_TEST_PUBLISHERCONFIG"))
        {
            // Testing needs the same category permission as adding, but the publication is not
            // stored. The reply is a request ID that the client later passes to
            // RM_POLL_PUBLISHERCONFIG_STATUS.
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);
            decoder.setSecurityParam("category", "Publications");
            if ( !authorizationProvider_.isPermitted(decoder.getRequestCredential()) )
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            IFMEPublication publication =
                (IFMEPublication)decoder.getParam("publisherConfigObject");
            return encoder.encodeString( testPublication( publication ) );
        }
        else if (clientRequest.matchRequestType("RM_POLL_PUBLISHERCONFIG_STATUS"))
        {
            decoder.setParam( "publicationStatusRequestId", ParamType.STRING );
            String requestId = decoder.getString( "publicationStatusRequestId" );
            // Looks up the result for a request ID from the test or status branches, locally on
            // the leader or through a session.
            return encoder.encode( pollPublicationStatus( requestId ) );
        }
        else if (clientRequest.matchRequestType("RM_GET_PUBLISHERCONFIG_STATUS"))
        {
            decoder.setParam("publisherConfigName", ParamType.STRING);
            String name = decoder.getString("publisherConfigName");
            decoder.setSecurityParam("publication", name);
            if ( !authorizationProvider_.isPermitted(decoder.getRequestCredential()) )
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // The publication is read from storage and queued for a status check; the reply is a
            // request ID to poll, not the status itself.
            IFMEPublication publication = relayManager_.getPublication( decoder.getIdentity(), name );
            return encoder.encodeString( getPublicationStatus( publication ) );
        }
        else if (clientRequest.matchRequestType("RM_PM_STOPPUBLISHER"))
        {
            // The RM_PM_* branches accept only the internal super user. They call the same
            // helpers, and those helpers check isLeader again, so a node that is not the leader
            // forwards such a call once more.
            decoder.setParam("publisherName", ParamType.STRING);
            String name = decoder.getString("publisherName");
            if ( !authorizationProvider_.isInternalSuperUser( decoder.getIdentity() ))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            stopPublisher( name );
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("RM_PM_TESTPUBLICATION"))
        {
            // Internal counterpart of RM_TEST_PUBLISHERCONFIG: the publication arrives in the
            // request and only the super-user check applies.
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            IFMEPublication publication =
                    (IFMEPublication) decoder.getParam("publisherConfigObject");
            return encoder.encodeString( testPublication(publication) );
        }
        else if (clientRequest.matchRequestType("RM_PM_POLLPUBLICATIONSTATUS"))
        {
            decoder.setParam("publicationStatusRequestId", ParamType.STRING);
            String requestId = decoder.getString( "publicationStatusRequestId" );
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(pollPublicationStatus(requestId));
        }
        else if (clientRequest.matchRequestType("RM_PM_GETPUBLICATIONSTATUS"))
        {
            // The publication object arrives from the caller, so no storage lookup happens here.
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);
            IFMEPublication publication =
                (IFMEPublication)decoder.getParam("publisherConfigObject");
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encodeString(getPublicationStatus(publication));
        }
        else if (clientRequest.matchRequestType("RM_PM_SUBMITRELAY"))
        {
            decoder.setParam("relayObject", ParamType.IFMERELAY);
            IFMERelay fmeRelay = (IFMERelay)decoder.getParam("relayObject");
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // Returns whatever submitRelay yields: the constant 1 on the leader, or the session's
            // result otherwise.
            return encoder.encodeLong(submitRelay(fmeRelay));
        }
        else if (clientRequest.matchRequestType("RM_PM_ADDPUBLICATION"))
        {
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            IFMEPublication publication = (IFMEPublication)decoder.getParam(
                    "publisherConfigObject");
            // The publication is taken as sent and goes to the runtime without being stored here.
            addPublication(publication);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("RM_PM_UPDATEPUBLICATION"))
        {
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);
            // Both the new and the old definitions must be sent, because the leader removes the
            // old one before adding the new.
            decoder.setParam("publisherOldConfigObject", ParamType.IFMEPUBLICATION);
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            IFMEPublication publication = (IFMEPublication)decoder.getParam(
                    "publisherConfigObject");
            IFMEPublication oldPublication =
                (IFMEPublication)decoder.getParam("publisherOldConfigObject");
            updatePublication(oldPublication, publication);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("RM_PM_REMOVEPUBLICATION"))
        {
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            IFMEPublication publication = (IFMEPublication)decoder.getParam(
                    "publisherConfigObject");
            // Runtime removal only; the stored data is not touched in this branch.
            removePublication(publication);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("RM_PM_REFRESHPUBLISHER"))
        {
            decoder.setParam("publisherName", ParamType.STRING);
            String name = decoder.getString("publisherName");
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // Reloads the named publisher's stored configuration into the runtime.
            refreshPublisher(name);
            return encoder.encodeVoid();
        }
        // Reached by unknown request types and by a null object in RM_UPDATE_PUBLISHERCONFIG.
        throw new FMEServerException(resBundle_.getMessage(
            kResTxMgrUnsupportedCommand,
            new Object[]{}));
    }


    /**
     * Package-level access to the manager created in init; it is null until init has built it.
     */
    PublisherManager getPublisherManager()
    {
        return publisherMgr_;
    }

    /**
     * Copies a setting under a client-side name only when it is present. For example,
     * RESOURCE_PATH becomes RESOURCE_PATHS, and an absent key adds no entry rather than a null
     * value.
     */
    private static void mapProperty(String propName,
                                    String clientPropName,
                                    Map < String, String > config,
                                    Properties properties)
    {
        String property = properties.getProperty(propName);
        if (property != null)
        {
            config.put(clientPropName, property);
        }
    }

    private IFMEServerConnectionInfo getInternalConnectionInfo(
        Map < String, String > directives
    )
        throws FMEServerException
    {
        // The host comes from the relay manager's view of the current leader, so forwarded calls
        // follow leadership.
        String host = relayManager_.getLeaderHost();
        // Integer.parseInt throws an unchecked NumberFormatException for a non-numeric
        // RELAYER_REQUEST_PORT; only a missing key falls back to 7075.
        int port = Integer.parseInt(
            configProperties_.getProperty(
                "RELAYER_REQUEST_PORT",
                "7075"
            )
        );

        // Cluster name for the internal login; it defaults to "DEFAULT" when unset.
        String cluster = configProperties_.getProperty(
            "SECURITY_FME_SERVER_CLUSTER",
            "DEFAULT"
        );
        return FMEServerInternalSessionManager.getInternalInfo(host, port, cluster, directives);
    }

    private Map < String, String > getInternalConnectionDirectives()
    {
        // Only RESOURCE_PATH and LOCALE are forwarded, under the names RESOURCE_PATHS and
        // CLIENT_LOCALE.
        Map < String, String > directives = new HashMap<String, String>();
        mapProperty("RESOURCE_PATH", "RESOURCE_PATHS", directives, configProperties_);
        mapProperty("LOCALE", "CLIENT_LOCALE", directives, configProperties_);
        return directives;
    }

    private IFMEServerInternalRelayerSession createSession()
        throws FMEServerException
    {
        // The same directives map goes into both the connection info and the pool checkout, so the
        // two agree.
        Map < String, String > directives = getInternalConnectionDirectives();
        // Each caller closes the session with try-with-resources once its single forwarded call
        // returns or throws.
        return internalRelayerSessionPool_.checkOut(
            getInternalConnectionInfo(directives),
            directives
        );
    }

    private void stopPublisher(String publisherName)
        throws FMEServerException
    {
        // Stopping acts on the leader's publisher manager; a node that is not the leader forwards
        // only the name.
        if (relayManager_.isLeader())
        {
            publisherMgr_.stopPublisher(publisherName);
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                session.stopPublisher(publisherName);
            }
        }
    }


    private String testPublication(IFMEPublication publication)
        throws FMEServerException
    {
        // On the leader, a TEST request is queued and the publisher is woken so it handles the
        // request; the returned ID identifies the result for pollPublicationStatus.
        if (relayManager_.isLeader())
        {
            String requestId = publisherMgr_.submitPublicationStatus(publication,
                                                                     PublisherRequest.PublisherRequestType.TEST);
            String publisher = publication.getPublisherName();
            publisherMgr_.wakeup(publisher);
            return requestId;
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                return session.testPublication(publication);
            }
        }
    }

    private IFMEPublicationStatus pollPublicationStatus(String requestId)
        throws FMEServerException
    {

        // Status results are held by the leader's publisher manager, so a node that is not the
        // leader must ask the leader for them.
        if (relayManager_.isLeader())
        {
            return publisherMgr_.getPublicationStatus(requestId);
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                return session.pollPublicationStatus(requestId);
            }
        }
    }

    private String getPublicationStatus(IFMEPublication publication)
        throws FMEServerException
    {
        // Same flow as testPublication, with a STATUS request type; the caller gets an ID to poll,
        // not a status value.
        if (relayManager_.isLeader())
        {
            String requestId = publisherMgr_.submitPublicationStatus(publication,
                                                                     PublisherRequest.PublisherRequestType.STATUS);
            String publisher = publication.getPublisherName();
            publisherMgr_.wakeup(publisher);
            return requestId;
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                return session.getPublicationStatus(publication);
            }
        }
    }

    private long submitRelay(IFMERelay relay)
        throws FMEServerException
    {
        // On the leader, the relay is queued, its publisher is woken, and the result is always 1.
        // On another node, the value comes from the session.
        if (relayManager_.isLeader())
        {
            publisherMgr_.submitRelay(relay);
            String publisher = relay.getPublisherName();
            publisherMgr_.wakeup(publisher);
            return 1;
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                return session.submitRelay(relay);
            }
        }
    }

    private void addPublication(IFMEPublication publication)
        throws FMEServerException
    {
        // Adding to the runtime wakes only the publisher named by the publication.
        if (relayManager_.isLeader())
        {
            publisherMgr_.addPublication(publication);
            String publisher = publication.getPublisherName();
            publisherMgr_.wakeup(publisher);
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                session.addPublication(publication);
            }
        }
    }

    private void updatePublication(IFMEPublication oldPublication, IFMEPublication publication)
        throws FMEServerException
    {
        // On the leader, the old definition is removed and then the new one added. If the
        // publication moved from publisher A to publisher B, both A and B are woken, so both see
        // the change; if the publisher is the same, only it is woken.
        if (relayManager_.isLeader())
        {
            publisherMgr_.removePublication(oldPublication);
            publisherMgr_.addPublication(publication);
            String oldPublisher = oldPublication.getPublisherName();
            String publisher = publication.getPublisherName();
            boolean publisherChanged = !oldPublisher.equals(publisher);
            publisherMgr_.wakeup(publisher);
            if (publisherChanged)
            {
                publisherMgr_.wakeup(oldPublisher);
            }
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                session.updatePublication(oldPublication, publication);
            }
        }
    }

    private void removePublication(IFMEPublication publication)
        throws FMEServerException
    {
        // Removes the publication from the runtime and wakes its publisher.
        if (relayManager_.isLeader())
        {
            publisherMgr_.removePublication(publication);
            String publisher = publication.getPublisherName();
            publisherMgr_.wakeup(publisher);
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                session.removePublication(publication);
            }
        }
    }

    private void refreshPublisher(String publisherName)
        throws FMEServerException
    {
        // Reads the publisher's stored configuration from the relay manager, submits it to the
        // runtime, and wakes that publisher.
        if (relayManager_.isLeader())
        {
            publisherMgr_.submitConfiguration(relayManager_.getPublisherConfig(publisherName));
            publisherMgr_.wakeup(publisherName);
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                session.refreshPublisher(publisherName);
            }
        }
    }

    /**
     * On the leader, every stored publisher configuration is submitted and its publisher woken;
     * otherwise the leader is asked to do it. Returns true whenever no exception is thrown.
     */
    boolean runtimeRefresh()
        throws FMEServerException
    {
        if (relayManager_.isLeader())
        {
            Map < String, IFMEPublisherConfig > configs = relayManager_.getAllPublisherConfigs();
            // put configs onto PublisherManager
            for (IFMEPublisherConfig config : configs.values())
            {
                publisherMgr_.submitConfiguration(config);
                String publisher = config.getPublisher().getName();
                publisherMgr_.wakeup(publisher);
            }
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                session.refreshRuntime();
            }
        }
        return true;
    }

    // disable all publishers and wake up the alive ones
    boolean runtimePause()
        throws FMEServerException
    {
        // Disables every publisher and then wakes the ones still alive; forwards to the leader
        // otherwise.
        if (relayManager_.isLeader())
        {
            publisherMgr_.disableAll();
            publisherMgr_.wakeupAlivePublishers();
            return true;
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                session.pauseRuntime();
                return true;
            }
        }
    }

    // re-enable all publishers and refresh their configurations
    boolean runtimeResume()
        throws FMEServerException
    {
        // Re-enables all publishers and then calls runtimeRefresh, which re-checks leadership and
        // reloads every configuration.
        if (relayManager_.isLeader())
        {
            publisherMgr_.enableAll();
            return runtimeRefresh();
        }
        else
        {
            try (IFMEServerInternalRelayerSession session = createSession())
            {
                session.resumeRuntime();
                return true;
            }
        }
    }

    // make the publisher manager refresh the proxy configuration
    boolean refreshProxy()
        throws FMEServerException
    {
        // Runs on this node whether or not it is the leader, and never forwards. The relay manager
        // refreshes its proxy configuration before the publisher manager does, and then the live
        // publishers are woken.
        relayManager_.refreshProxyConfig();
        publisherMgr_.refreshProxyConfig();
        publisherMgr_.wakeupAlivePublishers();
        return true;
    }
}
