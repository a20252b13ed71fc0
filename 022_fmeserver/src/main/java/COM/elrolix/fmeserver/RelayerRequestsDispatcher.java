/*
 * Routes relay-service client requests, picked by a request-type string, to a relay manager that
 * stores publications and publishers and to a publisher manager that runs them. init must succeed
 * first: it builds and initializes the relay manager, then builds the publisher manager on top of
 * it, and later request handling and runtime calls use these fields. For each request, a decoder
 * reads typed parameters and the caller's credential, permission checks run where the branch
 * applies them, the relay manager does the lookup or change, and an encoder turns the result into
 * the returned string. After a publication or publisher changes, that publisher's stored
 * configuration is resubmitted to the publisher manager and all publishers are woken. Runtime
 * refresh, pause and resume act on the publisher manager directly.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * RelayerRequestsDispatcher dispatches incoming client requests to the right
 * method.
 */
public class RelayerRequestsDispatcher extends FMEServerRequestsDispatcherBase
        implements
            IFMEServerInternalConstants,
            IFMEServerAPIConstants,
            IUtilityConstants,
            IFMEServerMessageConstants,
            IFMESecurityConstants {

    /** Authorization checks */
    private final IFMEAuthorizationProvider authorizationProvider_;

    /** Resource bundle for localizable messages */
    private final IFMEResourceBundle resBundle_;

    /** Message logger */
    private final MessageLogger msgLogger_;

    /** Publisher manager */
    private PublisherManager publisherMgr_;

    /**
     * Relay manager that holds publications and publishers; assigned by init only after its own
     * init succeeds, so it stays null if that step fails.
     */
    private IRelayManager relayManager_;

    /**
     * Only stores the collaborators; no manager exists until init is called.
     */
    RelayerRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider,
                                     final MessageLogger messageLogger,
                                     final IFMEResourceBundle resourceBundle) {
        super(resourceBundle);
        authorizationProvider_ = authorizationProvider;
        msgLogger_ = messageLogger;
        resBundle_ = resourceBundle;
    }

    /**
     * Returns false after a fatal log entry if either manager fails to initialize, and true once
     * both are ready.
     */
    public boolean init(final FMEServerDBAccess db,
            final Properties configProperties ) {

        logInitParamValues();

        // Kept in a local variable so the field is only set to a relay manager whose init
        // succeeded.
        RelayManager relayManager = new RelayManager(db, msgLogger_, resBundle_, authorizationProvider_);

        if(!relayManager.init(configProperties)) {
            msgLogger_.fatal(408208);
            return false;
        }
        // Must be assigned before the publisher manager is built, because that constructor
        // receives this field.
        relayManager_ = relayManager;

        // Create the publisher manager instact and initialize it
        publisherMgr_ = new PublisherManager(relayManager_, resBundle_, msgLogger_);
		if(!publisherMgr_.init(configProperties)) {
			msgLogger_.fatal(408207);
			return false;
		}

        return true;
    }

    /**
     * Writes the initialization messages to the log.
     */
    private void logInitParamValues() {

        msgLogger_.inform(0);
        msgLogger_.inform(407069);
        msgLogger_.inform(0);

        msgLogger_.inform(0);
        msgLogger_.inform(401811);
        msgLogger_.inform(0);
    }

    /**
     * Tests the request type against each known name in turn and runs the first branch that
     * matches; an unknown type ends in the FMEServerException thrown at the bottom.
     */
    public String executeRequest(final FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException,
            FMEServerMessageEncoderException,
            FMEServerAuthorizationException,
            FMEServerException {

        // A new decoder and encoder are made for every request, both from the same client request,
        // so no parameter state carries over between calls.
        final FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        final FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        if (clientRequest.matchRequestType("RM_RELAY_MESSAGE")) {
            // Each parameter is declared with its name and type through setParam before getParam
            // or getString reads it.
            decoder.setParam("relayObject", ParamType.IFMERELAY);
            final IFMERelay fmeRelay = (IFMERelay) decoder.
            getParam("relayObject");

            // This check runs with no resource security parameter set, so it is made against the
            // request credential alone.
            if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // submitRelay always returns 1, so a relay that is accepted encodes as 1.
            return encoder.encodeLong(
                    submitRelay(fmeRelay));
        } else if (clientRequest.matchRequestType("RM_PUBLISHERCONFIG_EXISTS")) {
            decoder.setParam("publisherConfigName", ParamType.STRING);
         
            final String name = decoder.getString(
                    "publisherConfigName");

            // Naming the publication as the security parameter scopes the following permission
            // check to that one publication.
            decoder.setSecurityParam("publication", name);

            // A denied caller gets false instead of an exception, so the reply looks the same as
            // for a publication that does not exist.
            if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                return encoder.encodeBoolean(false);
            }

            return encoder.encodeBoolean(relayManager_.
                    publicationExists(name));
        } else if (clientRequest.matchRequestType("RM_GET_PUBLISHERERCONFIGS")) {
        	decoder.setParam("publisherConfigLimit", ParamType.STRING);
            
            if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            
            // The caller's ID is used only to count that user's publications when no limit is
            // given.
            final String userName = decoder.getIdentity().getID();
            
			final String limitFilter =
				decoder.getStringNullable("publisherConfigLimit");
				
			// With no limit, the range starts at 0 and its size is the caller's total publication
			// count, so the whole list is returned; otherwise the two parsed values are passed as
			// the range.
			if(limitFilterNotExist(limitFilter)) {
				return encoder.encode(relayManager_.getPublications(decoder.getIdentity(), 0, relayManager_.getNumPublications(userName)));
			} else {
				final long[] limitFilterParams = parseLimitFilterParams(limitFilter);
            return encoder.encode(relayManager_.getPublications(decoder.getIdentity(), 
            														 limitFilterParams[0], 
            														 limitFilterParams[1]));
			}	
        } else if (clientRequest.matchRequestType("RM_GET_NUMPUBLISHERCONFIGS")) {
            if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            
            return encoder.encodeLong(relayManager_.getNumPublications(decoder.getIdentity().getID()));
        } else if (clientRequest.matchRequestType("RM_GET_PUBLISHERERCONFIGS_BYOWNER")) {
        	decoder.setParam("publisherConfigLimit", ParamType.STRING);
        	decoder.setParam("username", ParamType.STRING);
            // The owner list comes from the base class check on the requested user name and the
            // caller's identity; both the count and the fetch below use it.
            final String ownerList = userAuthorizationCheck(authorizationProvider_,
										             		decoder.getStringNullable("username"), 
										             		decoder.getIdentity());    
																									
			final String limitFilter = 
				decoder.getStringNullable("publisherConfigLimit");
				
			if(limitFilterNotExist(limitFilter)) {
				return encoder.encode(
					relayManager_.getPublicationsOwned(decoder.getIdentity(), 
										             ownerList, 
										             0, 
										             relayManager_.getNumPublicationsOwned(ownerList)));
            } else  {
				final long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encode(
					relayManager_.getPublicationsOwned(decoder.getIdentity(), 
										             ownerList, 
										             limitFilterParams[0], 
										             limitFilterParams[1]));
			}
		} else if (clientRequest.matchRequestType("RM_GET_NUMPUBLISHERCONFIGS_BYOWNER")) {
        	decoder.setParam("username", ParamType.STRING);
            final String ownerList = userAuthorizationCheck(authorizationProvider_,
										             		decoder.getStringNullable("username"), 
										             		decoder.getIdentity());                                            
			// Counts publications for the owner list returned by the check above.
			return encoder.encodeLong(relayManager_.getNumPublicationsOwned(ownerList));
        } else if (clientRequest.matchRequestType("RM_GET_PUBLISHERCONFIG")) {
            decoder.setParam("publisherConfigName", ParamType.STRING);
         
            final String name = decoder.getString(
                    "publisherConfigName");

            // Same publication-scoped check as the exists request, but a denial throws here.
            decoder.setSecurityParam("publication", name);

            if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encode(relayManager_.
            						getPublication(decoder.getIdentity(), name));
        } else if (clientRequest.matchRequestType("RM_ADD_PUBLISHERCONFIG")) {
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);

            // Checked at the Publications category level, since the new publication has no name in
            // storage yet.
            decoder.setSecurityParam("category", "Publications");

            if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            final IFMEPublication fmeConfig = (IFMEPublication) decoder.getParam(
                    "publisherConfigObject");
			
			// At this point, we know the caller has access to RM_ADD_PUBLISHERCONFIG.
			// We also need to check if he has access to all the topics assigned to this publication. 
			final List<String> topicNames = fmeConfig.getAssignedTopics();
			// Each assigned topic needs NM_GET_TOPIC permission on the resource pair topic and its
			// name; the first topic that fails throws before anything is stored, and an empty
			// topic list adds no checks.
			for(String topicName : topicNames) {
				
				List<String> resource = new ArrayList<String>();
		        resource.add("topic");
		        resource.add(topicName);
			
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential().getIdentity(), 
														resource, 
														Collections.singletonList("NM_GET_TOPIC"))) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
			}

            // Stored under the caller's ID as owner; the name returned by the relay manager is
            // what the client gets back.
            final String publicationName =
                  relayManager_.addPublication(decoder.getIdentity().getID(), fmeConfig, true);

            // Runs after the store, so the configuration sent to the publisher manager already
            // includes the new publication.
            refreshPublication(fmeConfig);

            return encoder.encodeString(publicationName);
        } else if (clientRequest.matchRequestType("RM_UPDATE_PUBLISHERCONFIG")) {
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);

            final IFMEPublication fmeConfig = (IFMEPublication) decoder.getParam("publisherConfigObject");
            // When the decoded object is null this branch does nothing, and the request falls
            // through to the exception at the end of the method.
            if (fmeConfig != null) {
            	
			// At this point, we know the caller has access to RM_UPDATE_PUBLISHERCONFIG.
			// We also need to check if he has access to all the topics assigned to this publication. 
			final List<String> topicNames = fmeConfig.getAssignedTopics();
			for(String topicName : topicNames) {
				
				List<String> resource = new ArrayList<String>();
		        resource.add("topic");
		        resource.add(topicName);
			
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential().getIdentity(), 
														resource, 
														Collections.singletonList("NM_GET_TOPIC"))) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
			}
            	
                // The stored copy is read before the update so the publisher it used to belong to
                // is still known.
                final IFMEPublication oldConfig = relayManager_.getPublication(decoder.
                                                                       getIdentity(), fmeConfig.getName());
                // Stays empty when no stored copy exists, and is compared with the new publisher
                // name after the update.
                String oldPublisher = "";
                if (oldConfig != null)
                    oldPublisher = oldConfig.getPublisherName();

                // The publication-scoped check comes after the topic checks and before any change
                // is written.
                decoder.setSecurityParam("publication", fmeConfig.getName());
                if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                final String publicationName =
                			relayManager_.updatePublication(fmeConfig, true);

				// Resubmits the configuration of the publisher the publication now uses.
				refreshPublication(fmeConfig);

                // When the publication moved to another publisher, the previous publisher's
                // configuration is resubmitted as well, so both see the change.
                if (!oldPublisher.equals(fmeConfig.getPublisherName()))
                {
                    refreshPublisher(oldPublisher);
                }
                return encoder.encodeString(publicationName);
            }
        } else if (clientRequest.matchRequestType("RM_REMOVE_PUBLISHERCONFIG")) {
            decoder.setParam("publisherConfigName", ParamType.STRING);
         
            final String name = decoder.getString(
                    "publisherConfigName");
            // Looked up first to confirm the publication exists and to keep its publisher name for
            // the refresh after removal.
            final IFMEPublication fmeConfig = relayManager_.getPublication(decoder.getIdentity(), name);
            if(fmeConfig != null)
            {
                decoder.setSecurityParam("publication", name);
                if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
    
                final boolean result = relayManager_.removePublication(name);

				// Uses the configuration read before removal, since the publication can no longer
				// be looked up by name.
				refreshPublication(fmeConfig);

                return encoder.encodeBoolean(result);
            }
            
            // A missing publication returns false without a permission check.
            return encoder.encodeBoolean(false);
        } else if (clientRequest.matchRequestType("RM_PUBLISHER_EXISTS")) {
            decoder.setParam("publisherName", ParamType.STRING);
         
            final String name = decoder.getString(
                    "publisherName");

            return encoder.encodeBoolean(relayManager_.
                        publisherExists(name));
        } else if (clientRequest.matchRequestType("RM_GET_PUBLISHERS")) {
            decoder.setParam("publisherLimit", ParamType.STRING);
        
            final String limitFilter =
                decoder.getStringNullable("publisherLimit");
            if(limitFilterNotExist(limitFilter)) {
                // Same range rule as for publications: offset 0 and the full publisher count when
                // no limit is given.
                return encoder.encode(relayManager_.getPublishers(0, relayManager_.getNumPublishers()));
            } else {
                final long[] limitFilterParams = parseLimitFilterParams(limitFilter);
                return encoder.encode(relayManager_.getPublishers(limitFilterParams[0],
                                                                        limitFilterParams[1]));
            }
        } else if (clientRequest.matchRequestType("RM_GET_NUMPUBLISHERS")) {
            return encoder.encodeLong(relayManager_.getNumPublishers());
        } else if (clientRequest.matchRequestType("RM_GET_PUBLISHER")) {
            decoder.setParam("publisherName", ParamType.STRING);
         
            final String name = decoder.getString(
                    "publisherName");

            return encoder.encode(relayManager_.
                                  getPublisher(name));
        } else if (clientRequest.matchRequestType("RM_ADD_PUBLISHER")) {
            decoder.setParam("publisherObject", ParamType.IFMEPUBLISHER);
            final IFMEPublisher fmePublisher = (IFMEPublisher) decoder.getParam(
                    "publisherObject");

            // The name returned by the store is used both for the refresh and for the reply.
            final String publisherName = relayManager_.addPublisher(fmePublisher);
            		
        	refreshPublisher(publisherName);

            return encoder.encodeString(publisherName);
        } else if (clientRequest.matchRequestType("RM_UPDATE_PUBLISHER")) {
            decoder.setParam("publisherObject", ParamType.IFMEPUBLISHER);
            final IFMEPublisher fmePublisher = (IFMEPublisher) decoder.getParam(
                    "publisherObject");

            final String publisherName = relayManager_.updatePublisher(fmePublisher);
        	
			// Resubmits the stored configuration so running publishers pick up the update.
			refreshPublisher(publisherName);

            return encoder.encodeString(publisherName);
        } else if (clientRequest.matchRequestType("RM_REMOVE_PUBLISHER")) {
            decoder.setParam("publisherName", ParamType.STRING);

            final String name = decoder.getString(
                    "publisherName");
                    
            final boolean success = relayManager_.removePublisher(name);

			// The publisher manager drops this publisher's configuration whether or not the
			// removal from the store succeeded.
			publisherMgr_.removePublisherConfig(name);

            return encoder.encodeBoolean(success);
        } else if (clientRequest.matchRequestType("RM_TEST_PUBLISHERCONFIG")) {
            decoder.setParam("publisherConfigObject", ParamType.IFMEPUBLICATION);
            // Checked at the Publications category level; testing stores nothing.
            decoder.setSecurityParam("category", "Publications");

            if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            final IFMEPublication fmeConfig = (IFMEPublication) decoder.getParam(
                                        "publisherConfigObject");
            IFMEPublicationStatus publicationStatus;

            if(fmeConfig != null)
            {
                publicationStatus = testPublication(fmeConfig);
                return encoder.encode(publicationStatus);
            }
            else
            {
                // A null publication gets a failed status with a fixed message instead of an
                // exception.
                final String s1 = "Publication is not valid";
                publicationStatus = new FMEPublicationStatus(false, s1);
                return encoder.encode(publicationStatus);
            }
        }

        // Reached when no request type matched, and also by an update request whose publication
        // object was null.
        throw new FMEServerException(
                resBundle_.getMessage(404616));
    }


    /**
     * Get the publisher manager
     * @return the publisher manager
     */
    PublisherManager getPublisherManager()
    {
        // Null until init has constructed the publisher manager.
        return publisherMgr_;
    }

    /**
     * Tests the given publication.
     *
     * @param fmeConfig The publication to test.
     * @return The status of the result.
     */
    private IFMEPublicationStatus testPublication( final IFMEPublication fmeConfig ) {
        // Only the SUCCESS status maps to true; any other status gives false, and the publisher's
        // message is passed through either way.
        final FMEPublisherStatus publisherStatus = getPublisherManager().testPublication( fmeConfig );
        final boolean isSuccess = publisherStatus.getStatus() == FMEPublisherStatus.Status.SUCCESS;

        return new FMEPublicationStatus( isSuccess, publisherStatus.getMessage() );
    }

    /**
     * submitRelay
     *
     * @param relay IFMERelay
     * @return long
     */
    private long submitRelay( final IFMERelay relay)
    {
        // The relay is queued with the publisher manager and then all publishers are woken; the
        // result is the constant 1.
        getPublisherManager().submitRelay(relay);
        getPublisherManager().wakeupAllPublishers();
        return 1L;
    }

	// ------------------------------------------------------------------
	/**
	 * Refresh an Publication
	 * used when the publication goes through modification.
	 *
	 * @param publication the publicatin to refresh.
	 */
	// ------------------------------------------------------------------
	private void refreshPublication(final IFMEPublication publication) throws FMEServerException
	{
		// Publications are refreshed through their publisher, since the configuration submitted to
		// the publisher manager is looked up by publisher name.
		refreshPublisher(publication.getPublisherName());
    }

	private void refreshPublisher(final String publisherName) throws FMEServerException
	{
		// The configuration is read fresh from the relay manager on each call, so it includes
		// every stored change before publishers are woken.
		publisherMgr_.submitConfiguration(relayManager_.getPublisherConfig(publisherName));
        publisherMgr_.wakeupAllPublishers();

	}
	
    /** Performs runtime refresh of the service provider
     * @return true if successful, otherwise false 
     * @throws FMEServerException 
     */
    boolean runtimeRefresh() throws FMEServerException
    {
    	
		// The encryption key is refreshed before the publisher configurations are read and
		// resubmitted.
		relayManager_.refreshEncryptionKey();
		final Map<String, IFMEPublisherConfig> configs =
														relayManager_.getAllPublisherConfigs();

        final Set<String> keys = configs.keySet();
        final Iterator<String> itr = keys.iterator();
        
        IFMEPublisherConfig config;
        String publisher;
        IFMEPropertyAccessor propAccessor;

        while(itr.hasNext())
        {
            publisher = itr.next();
			config = configs.get(publisher);

			// Only the encryption key needs to be refreshed...
			propAccessor = config.getPublisher().getPropertyAccessor();
			// Each publisher's property accessor gets the fmeencryptionkey entry in the fmerefresh
			// section set to true before its configuration is resubmitted.
			propAccessor.setProperty(
				"fmerefresh",
				"fmeencryptionkey",
				"true");

			publisherMgr_.submitConfiguration(config);
		}

        // All publishers are woken once, after every configuration has been submitted.
        publisherMgr_.wakeupAllPublishers();

        return true;
    }

    /** Performs runtime pause of the service provider
     * @return true if successful, otherwise false 
     */
    boolean runtimePause() throws FMEServerException
    {
    	// Stops the publisher manager's subscribers; returns true unless an exception is thrown.
    	publisherMgr_.stopSubscribers();
    	return true;
    }

    /** Performs runtime resume of the service provider
     * @return true if successful, otherwise false 
     */
    boolean runtimeResume() throws FMEServerException
    {
    	// Starts the publisher manager's subscribers again; returns true unless an exception is
    	// thrown.
    	publisherMgr_.startSubscribers();
    	return true;
    }

}

// End of RelayerRequestsDispatcher.java
