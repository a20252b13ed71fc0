/*
 * Routes repository requests from a client to a repository manager. executeRequest matches the
 * request type string and declares and reads the expected parameters through a decoder built on
 * the request. It then checks the caller's credential with the authorization provider, calls one
 * manager method and returns the encoder's string form of the result. init must run first, because
 * it creates the manager and stores the job router manager and logger that several branches use.
 * Listing branches re-check each returned entry against a per-entry resource path and drop what
 * the caller may not see, while create, update, download and delete branches also submit a system
 * event after the manager call.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEItem;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEServiceSummary;
import COM.elrolix.fmeserver.api.IFMEWorkspaceService;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConstants;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Handler for incoming Repository requests. This class relays the
 * received request to the RepositoryManager.
 *
 */
public class RepositoryRequestsDispatcher extends
        FMEServerRequestsDispatcherBase implements IFMEServerMessageConstants,
        IFMEServerInternalConstants, IUtilityConstants, IRepositoryConstants,
        IFMESecurityConstants, IFMESystemEventConstants {

    /**The component responsible for authorization*/
    private final IFMEAuthorizationProvider authorizationProvider_;

    /** manages the repositories */
    private IRepositoryManager repositoryManager_;
    
	/** Resource bundle **/
	private final IFMEResourceBundle resBundle_;


	/** logger for repository functionality */
	private MessageLogger logger_;
    /**
     * Job router manager stored by init. Only the repository removal branch uses it, to drop a
     * removed repository from routing rules after a successful removal.
     */
    private JobRouterManager routerManager_;


    /**
     * Constructor For Dispatcher
     *
     * @param authProvider The component responsible for authorization.
     * @param resourceBundle The resource bundle to internationalize messages
     *            with for this dispatcher.
     */
    RepositoryRequestsDispatcher(final IFMEAuthorizationProvider authProvider,
            final IFMEResourceBundle resourceBundle) {

        // The same bundle goes to the base class and to resBundle_. resBundle_ supplies the
        // localized texts for the unsupported-request and unsupported-command exceptions thrown by
        // executeRequest.
        super(resourceBundle);
        // The provider is kept for the dispatcher's whole life. init hands it to the
        // RepositoryManager, and every isPermitted call in executeRequest and addItem goes through
        // it, so manager and dispatcher share one provider.
        authorizationProvider_ = authProvider;
        resBundle_ = resourceBundle;
    }

    /**
	 * This initializes the dispatcher. One cannot use a dispatcher until
	 * init() has been called.
	 * 
	 * @param db the database connection pool for the server
	 * @param configProperties configuration properties for the repository manager
	 * @param messageLogger the logger for the server framework
	 * @param resourcePath Root resource path
	 * @param routerManager The job router manager for the server
	 * @param keyAccessor A database encryption key accessor passed on to
	 * 			the repository manager.
	 * @return true if the dispatcher initializes successfully
	 */
	public boolean init(FMEServerDBConnectionPool db, 
			Properties configProperties, MessageLogger messageLogger,
			String resourcePath, JobRouterManager routerManager, 
			IFMEEncryptionKeyAccessorDB keyAccessor) {

	    // The manager is built from the pool, logger, key accessor and this dispatcher's bundle
	    // and provider, but it is not stored yet. It is a local variable until its own init
	    // succeeds.
	    RepositoryManager repositoryManager = new RepositoryManager(db,
	            messageLogger, resBundle_, authorizationProvider_, keyAccessor);

		// If the manager fails to initialise, a fatal message is logged and false is returned
		// before any field is assigned. repositoryManager_, routerManager_ and logger_ then keep
		// their earlier values, which are null on a fresh dispatcher.
		if (!repositoryManager.init(configProperties, resourcePath)) {
		    messageLogger.fatal(kResRepMgrInitFailed, new Object[]{});
			return false;
		}
		// repositoryManager_ is assigned nowhere else, so a stored manager is always one whose
		// init returned true.
		repositoryManager_ = repositoryManager;
        // routerManager_ and logger_ come from this call and not from the constructor, so the
        // router cleanup, warnings and event submission in executeRequest all depend on init
        // having succeeded.
        routerManager_ = routerManager;
        logger_ = messageLogger;
		return true;
	}

    /**
     * This is the main message handling method for this class. It decodes the
     * passed in request, calls the appropriate method on the repository
     * manager and encodes the return value.
     *
     * @param clientRequest The received client request
     * @throws FMEServerMessageDecoderException When the message format is wrong
     * @throws FMEServerMessageEncoderException When the response cannot be
     *             encoded
     * @throws FMEServerAuthorizationException When a permission check fails
     * @throws FMEServerException when the request type is unknown or a more
     *             general exception occurs while processing the request.
     * @return The response message
     */
    public String executeRequest(final FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException,
            FMEServerException {

        // Decoder and encoder wrap the same request. Each branch declares its parameters with
        // setParam before reading them, and uses the encoder to turn the manager's answer into the
        // returned string.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(
                clientRequest);
        FMEServerMessageEncoder encoder =
            new FMEServerMessageEncoder(clientRequest);

        //
        // Repository
        //
        if (clientRequest.matchRequestType("REP_GET_SERVICES")) {
            // enableFilter is declared as a string and passed unchanged to getServices together
            // with the caller's identity.
            decoder.setParam("enableFilter", ParamType.STRING);
            
            // This first check runs on the credential with no service name attached, so it gates
            // the request as a whole; the loop below then decides service by service.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
               throwAuthorizationException(decoder.getRequestCredential());
            }
            
            
            String enableFilter = decoder.getString("enableFilter");
            
            // only return the services the caller is permitted to see
            List<IFMEService> services = new ArrayList<IFMEService>();
            for(IFMEService service : repositoryManager_
                    .getServices(decoder.getIdentity(), enableFilter))
            {
                // Each service gets a fresh copy of the credential's base resource list, so the
                // pair appended for one service never carries into the next check. For example, a
                // base list [R] becomes [R, service, A] for service A and [R, service, B] for
                // service B.
                List<String> resources = new ArrayList<String>(decoder.getRequestCredential().getResource());
                resources.add("service");
                resources.add(service.getName());
                
                // The same identity and action as the request are checked against the extended
                // resource. A service that fails is skipped silently instead of failing the
                // request, so the reply may be shorter than the manager's list, or empty.
                if(authorizationProvider_.isPermitted(decoder.getRequestCredential().getIdentity(), resources, decoder.getRequestCredential().getAction()))
                {
                    services.add(service);
                }
            }
            
            // Only the services that passed the per-service check are encoded, in the order
            // getServices returned them.
            return encoder.encode(services);
        }
        else if (clientRequest.matchRequestType("REP_GET_SERVICE")) {
            // serviceName is read first because it becomes the security parameter, so the
            // permission check below is scoped to this one service rather than to services in
            // general.
            decoder.setParam("serviceName", ParamType.STRING);
            final String serviceName = decoder
                    .getString("serviceName");

            decoder.setSecurityParam("service", serviceName);
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // The caller's identity is handed to getService along with the name, so the manager
            // can apply its own identity-based handling to the lookup.
            return encoder.encode(repositoryManager_.getService(
                    decoder.getIdentity(), serviceName));
        }
        else if (clientRequest
                .matchRequestType("REP_ADD_SERVICE")) {
            // Adding is checked against the "Services" category instead of a service name, because
            // the new service's name only exists inside the decoded service object.
            decoder.setParam("serviceObject",
                             ParamType.IFMESERVICE);
            decoder.setParam("ownerId", ParamType.UUID);
            decoder.setSecurityParam("category",
                                     "Services");
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMEService fmeService = ((IFMEService) decoder
                                                   .getParam("serviceObject"));
            // ownerId is optional here: getParamNullable lets it be absent, and computeOwnerId
            // picks the owner from the caller's identity and that possibly null value.
            UUID owner = computeOwnerId(authorizationProvider_, decoder
                    .getIdentity(), (UUID) decoder
                    .getParamNullable("ownerId"));
            // The reply is the string addService returns, encoded as a string. Unlike repository
            // creation, no system event is submitted for a new service.
            return encoder.encodeString(repositoryManager_.addService(owner, fmeService));
        }
        else if (clientRequest
                .matchRequestType("REP_ADD_SERVICE_PROPERTIES")) {
            // Here the category and the permission check come before serviceName and
            // serviceProperties are read, so a denied caller fails before either value is decoded.
            decoder.setSecurityParam("category",
                                     "Services");

            decoder.setParam("serviceName", ParamType.STRING);
            decoder.setParam("serviceProperties", ParamType.STRING);
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            String serviceName = decoder.getString("serviceName");
            String serviceProperties = decoder.getString("serviceProperties");
            // serviceProperties is handed over as one string to addServiceJsonProperties. That
            // method gives no result, so the reply is an encoded void.
            repositoryManager_.addServiceJsonProperties(serviceName, serviceProperties);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("REP_UPDATE_SERVICE")) {
            // The service object is decoded before the permission check in this branch. A
            // malformed object therefore raises a decoder exception even for a caller who would
            // have been denied.
            decoder.setParam("serviceObject", ParamType.IFMESERVICE);
            IFMEService fmeService = ((IFMEService) decoder
                    .getParam("serviceObject"));

            decoder.setSecurityParam("category", 
                                     "Services");

            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // The update is checked only against the "Services" category, not against the name
            // inside the object; the reply is the string updateService returns.
            return encoder.encodeString(repositoryManager_.updateService(fmeService));
        }
        else if (clientRequest.matchRequestType("REP_REMOVE_SERVICE")) {
            decoder.setParam("serviceName", ParamType.STRING);
            final String serviceName = decoder.getString("serviceName");

            decoder.setSecurityParam("category",
                                     "Services");

            // Existence is tested before any permission check. A missing service yields false with
            // no authorization error, even for a caller without rights.
            boolean exists = repositoryManager_.serviceExists(serviceName);
            if (!exists)
            {
            	return encoder.encodeBoolean(false);
            }
            
        	// The permission check runs only for a service that exists, against the "Services"
        	// category set above.
        	if(!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }            
            // The reply is whatever removeService reports, so a service that existed at the check
            // but could not be removed still answers false.
            return encoder.encodeBoolean(
            		repositoryManager_.removeService(serviceName));
        }
        else if (clientRequest
                .matchRequestType("REP_SERVICEEXISTS")) {

            decoder.setParam("serviceName", ParamType.STRING);
            final String serviceName = decoder.getString("serviceName");

            // The check is scoped to the named service, so a caller only learns about services
            // they are allowed to see.
            decoder.setSecurityParam(
                "service", serviceName);
            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                // Answering false on denial instead of throwing makes a forbidden service look the
                // same as a missing one to the caller.
                return encoder.encodeBoolean(false);
            }
            return encoder.encodeBoolean(
                    repositoryManager_.serviceExists(serviceName));

        }
        else if (clientRequest
                .matchRequestType("REP_REPOSITORYEXISTS")) {

            decoder.setParam("repositoryName",
                    ParamType.STRING);
            final String repositoryName = decoder.getString(
                "repositoryName");

            // Same pattern as the service check: the scope is the named repository, and a denied
            // caller gets false instead of an exception.
            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                return encoder.encodeBoolean(false);
            }
            return encoder.encodeBoolean(
                    repositoryManager_.repositoryExists(repositoryName));
        }
        else if (clientRequest.matchRequestType("REP_GET_REPOSITORIES")) {
            // repositoryLimit is declared as a string but read below with getStringNullable, so a
            // request may omit it.
            decoder.setParam("repositoryLimit", ParamType.STRING);

            
            // No security parameter is set before this check, so it covers repository listing as a
            // whole.
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            List<IFMERepository> repositories = null;
            // limitFilterNotExist decides between the unlimited lookup for the identity and the
            // ranged lookup.
            String limitFilter = decoder.getStringNullable("repositoryLimit");
            if (limitFilterNotExist(limitFilter)) {
                repositories = repositoryManager_
                        .getRepositories(decoder.getIdentity());
            }
            else {
                // The two parsed numbers are passed in order as the manager's two range arguments.
                // In the item summary branch, the unfiltered call passes 0 and the total count in
                // the same two positions.
                long[] limitFilterParams = parseLimitFilterParams(limitFilter);
                repositories = repositoryManager_
                        .getRepositories(decoder.getIdentity(),
                                             limitFilterParams[0], limitFilterParams[1]);
            }
            return encoder.encode(repositories);
        }
        else if (clientRequest.matchRequestType("REP_GET_NUMREPOSITORIES")) {
            // Counts repositories for the caller's identity. This branch declares no parameters
            // and makes no isPermitted call.
            return encoder.encodeLong(repositoryManager_
                    .getNumRepositories(decoder.getIdentity()));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_REPOSITORIES_BYUSER")) {
            decoder.setParam("repositoryLimit", ParamType.STRING);
            decoder.setParam("username", ParamType.STRING);
            List<IFMERepository> repositories = null;
            // The username may be absent. userAuthorizationCheck receives it with the caller's
            // identity and returns the name used for the lookup, and it is the only permission
            // step in this branch.
            String userName = userAuthorizationCheck(authorizationProvider_, decoder
                    .getStringNullable("username"), decoder.getIdentity());
            
            // As in REP_GET_REPOSITORIES, an absent limit selects the unlimited
            // getRepositoriesOwned call.
            String limitFilter = decoder.getStringNullable("repositoryLimit");
            if (limitFilterNotExist(limitFilter)) {
                repositories = repositoryManager_
                        .getRepositoriesOwned(decoder.getIdentity(), userName);
            }
            else {
                // The parsed pair becomes the two trailing range arguments of
                // getRepositoriesOwned, after the identity and the user name.
                long[] limitFilterParams = parseLimitFilterParams(limitFilter);
                repositories = repositoryManager_
                        .getRepositoriesOwned(decoder.getIdentity(),
                                                  userName,
                                                  limitFilterParams[0],
                                                  limitFilterParams[1]);
            }
            return encoder.encode(repositories);
        }
        else if (clientRequest
                .matchRequestType("REP_GET_NUMREPOSITORIES_BYUSER")) {
            decoder.setParam("username", ParamType.STRING);
            // The count uses the name returned by userAuthorizationCheck, not the raw parameter,
            // so it matches what the listing branch would query.
            String username = userAuthorizationCheck(authorizationProvider_, decoder
                    .getStringNullable("username"), decoder.getIdentity());
            
            return encoder.encodeLong(repositoryManager_
                    .getNumRepositoriesOwned(username));
        }
        else if (clientRequest.matchRequestType("REP_RESET_ITEMJOBMETRICS")) {

            // Both names are declared before either is read. Only the repository name becomes a
            // security parameter, so the check covers the repository and not the single item.
            decoder.setParam("repositoryName", ParamType.STRING);
            decoder.setParam("itemName", ParamType.STRING); 

            final String repositoryName = decoder.getString(
                "repositoryName");
            decoder.setSecurityParam(
                "repository", repositoryName);

            final String itemName = decoder.getString(
                "itemName");


            if (!authorizationProvider_.isPermitted(decoder
                    .getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The reply is the boolean from resetJobMetrics for that repository and item pair.
            return encoder.encodeBoolean(repositoryManager_.resetJobMetrics(
            		repositoryName, itemName));

        } else if (clientRequest.matchRequestType("REP_GET_REPOSITORY")) {

            // The repository name is read first so it can scope the permission check below to that
            // repository.
            decoder.setParam("repositoryName", ParamType.STRING);
            final String repositoryName = decoder.getString(
                "repositoryName");

            decoder.setSecurityParam(
                "repository", repositoryName);


            if (!authorizationProvider_.isPermitted(decoder
                    .getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // The identity goes to getRepository together with the name, as in the listing calls.
            return encoder.encode(repositoryManager_.getRepository(
                    decoder.getIdentity(), repositoryName));
        }
        else if (clientRequest.matchRequestType("REP_ADD_REPOSITORY")) {
            // Creation is checked against the "Repositories" category, because there is no named
            // repository yet to scope the check to.
            decoder.setParam("repositoryObject", ParamType.IFMEREPOSITORY);
            decoder.setParam("ownerId", ParamType.UUID);
            decoder.setSecurityParam("category",
                                     "Repositories");
            IFMERepository fmeRepository = (IFMERepository) decoder
                    .getParam("repositoryObject");
            // The owner is computed before the permission check here, the reverse of the service
            // branch. A nullable ownerId means computeOwnerId may fall back on the caller's
            // identity.
            UUID owner = computeOwnerId(authorizationProvider_, decoder
                    .getIdentity(), (UUID) decoder
                    .getParamNullable("ownerId"));
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // The name returned by addRepository, not the one in the submitted object, feeds both
            // the event header and the reply.
            String repoName = repositoryManager_.addRepository(owner, fmeRepository);
            Map<String, String> header = 
            	FMENotificationManager.createRepositoryMessage(
            			"SYSTEMEVENT_REPOSITORY_CREATE", repoName, decoder.getIdentity());
            String body = "";

            // The create event is submitted only after addRepository returned, so an exception
            // from the add sends no event. The event body is an empty string.
            FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_REPOSITORY_CREATE", header, "", logger_);
            return encoder.encodeString(repoName);
        }
        else if (clientRequest
                .matchRequestType("REP_UPDATE_REPOSITORY")) {
            // Update is checked against the "Repositories" category, not the repository named
            // inside the object.
            decoder.setParam("repositoryObject", ParamType.IFMEREPOSITORY);
            decoder.setSecurityParam("category", 
                                     "Repositories");
            IFMERepository fmeRepository = (IFMERepository) decoder
                .getParam("repositoryObject");
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The reply is encoded before the event is built, so an exception from
            // updateRepository or from encoding leaves the event unsent.
            String result = encoder.encodeString(repositoryManager_.updateRepository(fmeRepository));

            Map<String, String> header = 
            	FMENotificationManager.createRepositoryMessage(
            			"SYSTEMEVENT_REPOSITORY_UPDATE",
            			fmeRepository.getName(), decoder.getIdentity());
            String body = "";

            // This event is submitted after updateRepository runs, so an exception from the
            // update means no event goes out. Its header is built from the name inside the
            // submitted object, not from a stored repository.
            FMESystemEventClient.submitSystemEvent(
            		"SYSTEMEVENT_REPOSITORY_UPDATE", header, "", logger_);

            return result;
        }
        else if (clientRequest
                .matchRequestType("REP_REMOVE_REPOSITORY")) {

            decoder.setParam("repositoryName",
                ParamType.STRING);
            final String repositoryName = decoder.getString("repositoryName");

            decoder.setSecurityParam(
                "repository", repositoryName);

            // As with service removal, a missing repository answers false before the permission
            // check, so no authorization error is raised for absent names.
            boolean exists = repositoryManager_.repositoryExists(repositoryName);
            if (!exists)
            {
            	return encoder.encodeBoolean(false);
            }
        	if(!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The result is kept so it can decide the routing cleanup and form the reply after the
            // event has been submitted.
            boolean removed = repositoryManager_.removeRepository(
                    repositoryName);
			// The delete event is built and submitted whatever removeRepository returned, so a
			// false result still emits SYSTEMEVENT_REPOSITORY_DELETE with this name.
			Map<String, String> header = 
				FMENotificationManager.createRepositoryMessage("SYSTEMEVENT_REPOSITORY_DELETE", 
                         repositoryName, decoder.getIdentity());
			String body = "";

			FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_REPOSITORY_DELETE", header, "", logger_);


            // Routing rules are touched only when the repository was actually removed.
            if (removed) {
                try {
                    routerManager_.removeRepositoryFromRepositoryRules(repositoryName);
                }
                catch(FMEServerException e) {
                    // A routing failure is logged as a warning with the repository name and the
                    // exception's localized message. It is not rethrown, so the reply still
                    // reports the removal result.
                    logger_.warn(kResRepRemoveRepoCannotUpdateJobRouting, new Object[]{repositoryName, e.getLocalizedMessage()});
                }
            }
            return encoder.encodeBoolean(removed);
        }
        else if (clientRequest
                .matchRequestType("REP_ITEMEXISTS")) {

            // Unlike the service and repository existence checks, a denied caller here gets an
            // authorization exception instead of false.
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            final String repositoryName = decoder.getString("repositoryName");
            final String itemName = decoder.getString("itemName");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encodeBoolean(
                    repositoryManager_.itemExists(repositoryName, itemName));
        }
        else if (clientRequest.matchRequestType("REP_GET_ITEM")) {
            // Three string parameters are declared; the CRC flag is passed as text and turned into
            // a boolean at the call.
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            decoder.setParam("itemFileCRCCheckingEnabled", 
                ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            final String itemFileCRCCheckingEnabled = decoder.getString("itemFileCRCCheckingEnabled");

            decoder.setSecurityParam(
                    "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // getItem receives the request's channel and a CRC flag that is true only for the
            // exact string "true". For example, "true" enables checking, while "True" or "1"
            // disable it. The boolean getItem returns becomes the reply.
            boolean result = repositoryManager_.getItem(repositoryName, 
            						itemName,
            						clientRequest.getChannel(), 
            						itemFileCRCCheckingEnabled.equals(String.valueOf(true)));
			// The download event carries both repository and item name. It is submitted after
			// getItem returns, whether that result was true or false.
			Map<String, String> header = 
				FMENotificationManager.createRepositoryMessage("SYSTEMEVENT_REPOSITORY_ITEM_DOWNLOAD",
            			repositoryName, itemName, decoder.getIdentity());

			String body = "";

			FMESystemEventClient.submitSystemEvent(
					"SYSTEMEVENT_REPOSITORY_ITEM_DOWNLOAD", header, body, logger_);
            	
            return encoder.encodeBoolean(result);
        }
        else if (clientRequest.matchRequestType("REP_ADD_ITEM")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            decoder.setParam("itemFileCRCCheckingEnabled", 
                ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            final String itemFileCRCCheckingEnabled =
                decoder.getString("itemFileCRCCheckingEnabled");

            // The security parameter is set here, but the permission check itself happens inside
            // addItem.
            decoder.setSecurityParam(
                "repository", repositoryName);
        	
            // When publishing is disabled, the request fails before any permission check with an
            // FMEServerException of type AUTHORIZATION and the unsupported-request message.
            if(!repositoryManager_.isPublishingEnabled())
            {
            	throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHORIZATION,
            			resBundle_.getMessage(kResRepUnsupportedRequest, new Object[]{}));
            }
            
            // A null owner is passed, so computeOwnerId inside addItem derives the owner from the
            // caller's identity.
            return addItem(clientRequest, decoder, encoder, repositoryName, itemName, itemFileCRCCheckingEnabled, null);
        }
        else if (clientRequest.matchRequestType("REP_ADD_ITEM_POSTINSTALL")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            decoder.setParam("itemFileCRCCheckingEnabled", 
                ParamType.STRING);
            // ownerId is declared as a UUID and read below with getParam rather than
            // getParamNullable, so this request type expects an owner.
            decoder.setParam("ownerId", ParamType.UUID);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            final String itemFileCRCCheckingEnabled =
                decoder.getString("itemFileCRCCheckingEnabled");
            final UUID ownerID = (UUID) decoder.getParam("ownerId");

            decoder.setSecurityParam(
                    "repository", repositoryName);

            // Shares addItem with REP_ADD_ITEM but passes the decoded owner. This branch makes no
            // isPublishingEnabled call before it.
            return addItem(clientRequest, decoder, encoder, repositoryName, itemName, itemFileCRCCheckingEnabled, ownerID);
        }
        else if (clientRequest.matchRequestType("REP_UPDATE_ITEM")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            decoder.setParam("itemFileCRCCheckingEnabled", ParamType
                .STRING);

            final String repositoryName = 
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            final String enableFileCRCChecking = decoder.getString("itemFileCRCCheckingEnabled");

            decoder.setSecurityParam(
                "repository", repositoryName);

            // Same publishing gate as REP_ADD_ITEM, placed before the permission check, so a
            // disabled server answers with the unsupported-request message even to a permitted
            // caller.
            if(!repositoryManager_.isPublishingEnabled())
            {
            	throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHORIZATION,
            			resBundle_.getMessage(kResRepUnsupportedRequest, new Object[]{}));
            }
            
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // The acting user is always the caller's own id; no ownerId parameter is read for
            // updates.
            UUID userID = decoder.getIdentity().getId();
            // updateItem gets the channel, the CRC flag (true only for the exact string "true")
            // and a null argument, then the caller's id. Its string result is encoded before the
            // event, so an exception there leaves the update event unsent.
            String result = encoder.encodeString(repositoryManager_.updateItem(repositoryName,
                                                                                           itemName,
                                                                                           clientRequest
                                                                                                   .getChannel(),
                                                                                           enableFileCRCChecking.equals(String.valueOf(true)),
                                                                                           null, userID));

			// The event header names both repository and item, matching the item create and delete
			// events.
			Map<String, String> header = 
				FMENotificationManager.createRepositoryMessage("SYSTEMEVENT_REPOSITORY_ITEM_UPDATE",
						repositoryName, itemName, decoder.getIdentity());
			String body = "";

			FMESystemEventClient.submitSystemEvent(
				"SYSTEMEVENT_REPOSITORY_ITEM_UPDATE", header, "", logger_);
                
			return result;
        }
        else if (clientRequest
                .matchRequestType("REP_REMOVE_ITEM")) {

            // Parameters are declared and both names read before the permission check, which is
            // scoped to the repository only.
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            final String repositoryName =
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // The boolean from removeItem is encoded first. The delete event below is submitted
            // whether it was true or false.
            String result =  encoder.encodeBoolean(
                    repositoryManager_.removeItem(repositoryName, itemName));
            

            Map<String, String> header = 
            	FMENotificationManager.createRepositoryMessage("SYSTEMEVENT_REPOSITORY_ITEM_DELETE",
                         repositoryName, itemName, decoder.getIdentity());
            String body = "";

            FMESystemEventClient.submitSystemEvent(
            	"SYSTEMEVENT_REPOSITORY_ITEM_DELETE", header, "", logger_);

            
            return result;
        }
        else if (clientRequest
                .matchRequestType("REP_ITEMRESOURCEEXISTS")) {

            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            decoder.setParam("resourceName", ParamType.STRING);

            final String repositoryName = 
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            final String resourceName =
                decoder.getString("resourceName");

            // Scoped to the repository; denial throws instead of returning false, as in
            // REP_ITEMEXISTS.
            decoder.setSecurityParam(
                "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encodeBoolean(repositoryManager_
                    .itemResourceExists(
                            repositoryName, itemName, resourceName));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_ITEMRESOURCE")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            decoder.setParam("resourceName", ParamType.STRING);
            // The resource CRC flag follows the same exact "true" string rule as the item flags.
            decoder.setParam("resourceFileCRCCheckingEnabled", ParamType
                .STRING);

            final String repositoryName = 
                decoder.getString("repositoryName");
            final String itemName = 
                decoder.getString("itemName");
            final String resourceName = 
                decoder.getString("resourceName");
            final String resourceFileCRCCheckingEnabled = 
                	decoder.getString("resourceFileCRCCheckingEnabled");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // getItemResource takes the CRC flag before the channel, the reverse of getItem's
            // argument order. The returned boolean is the reply.
            return encoder.encodeBoolean(repositoryManager_
                    .getItemResource(repositoryName,
                                           itemName,
                                           resourceName,
                                           resourceFileCRCCheckingEnabled.equals(String.valueOf(true)),
                                           clientRequest.getChannel()));
        }
        else if (clientRequest
                .matchRequestType("REP_ADD_ITEMRESOURCE")) {


            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            decoder.setParam("resourceName", ParamType.STRING);
            decoder.setParam("resourceFileCRCCheckingEnabled", ParamType.STRING);


            final String repositoryName =
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            final String resourceName =
                decoder.getString("resourceName");
            // The flag is compared with "true" at the call below; any other text, including
            // "TRUE", disables CRC checking.
            final String enableFileCRCChecking = decoder
                    .getString("resourceFileCRCCheckingEnabled");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // addItemResource gets the channel, the flag and a null trailing argument, and its
            // string result is the reply. Unlike item creation, no system event is submitted.
            return encoder.encodeString(repositoryManager_
                    .addItemResource(repositoryName,
                            itemName,
                            resourceName,
                            clientRequest.getChannel(),
                            enableFileCRCChecking
                                    .equals(String.valueOf(true)), null));
        }
        else if (clientRequest
                .matchRequestType("REP_UPDATE_ITEMRESOURCE")) {
            decoder.setParam("repositoryName",
                    ParamType.STRING);
            decoder.setParam("itemName",
                    ParamType.STRING);
            decoder.setParam("resourceName", ParamType.STRING);
            decoder.setParam("resourceFileCRCCheckingEnabled", ParamType
                    .STRING);

            final String repositoryName =
                    decoder.getString("repositoryName");
            final String itemName =
                    decoder.getString("itemName");
            final String resourceName =
                    decoder.getString("resourceName");
            final String enableFileCRCChecking = decoder
                    .getString("resourceFileCRCCheckingEnabled");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // Mirrors the add branch: same argument order, null trailing argument, string reply,
            // and no event.
            return encoder.encodeString(repositoryManager_
                    .updateItemResource(repositoryName,
                                              itemName,
                                              resourceName,
                                              clientRequest.getChannel(),
                                              enableFileCRCChecking.equals(String.valueOf(true)), null));

        }
        else if (clientRequest.matchRequestType("REP_REMOVE_ITEMRESOURCE")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            decoder.setParam("resourceName", ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            final String resourceName =
                decoder.getString("resourceName");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // The reply is the boolean from removeItemResource; no event is submitted for resource
            // removal.
            return encoder.encodeBoolean(repositoryManager_
                    .removeItemResource(repositoryName, itemName, resourceName));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_WORKSPACESUMMARIESVIEW")) {
            // The summaries view is listed for one repository, with enableFilter passed through
            // unchanged.
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("enableFilter", 
                ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String enableFilter =
                decoder.getString("enableFilter");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                    .getWorkspaceSummariesView(
                            repositoryName, enableFilter));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_WORKSPACESUMMARYVIEW")) {
            // A single workspace summary is looked up by repository and workspace name after a
            // repository-scoped check.
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("workspaceName", ParamType.STRING);

            final String repositoryName = decoder.getString("repositoryName");
            final String workspaceName =
                decoder.getString("workspaceName");

            decoder.setSecurityParam(
                "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                    .getWorkspaceSummaryView(repositoryName, workspaceName));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_WORKSPACESVIEW")) {
            // Same shape as the summaries view, but getWorkspacesView is used for the full
            // workspace views.
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("enableFilter", ParamType.STRING);

            final String repositoryName = 
                decoder.getString("repositoryName");
            final String enableFilter = decoder.getString("enableFilter");

            decoder.setSecurityParam(
                "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                    .getWorkspacesView(
                            repositoryName, enableFilter));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_WORKSPACEVIEW")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("workspaceName", ParamType.STRING);
            // nullable is an optional boolean parameter that changes both the denial behaviour and
            // which manager lookup runs.
            decoder.setParam("nullable", ParamType.BOOLEAN);

            final String repositoryName = 
                decoder.getString("repositoryName");
            final String workspaceName =
                decoder.getString("workspaceName");
            // An absent nullable defaults to false, which keeps the throwing behaviour for
            // existing callers that do not send it.
            boolean nullable = decoder.getBooleanOptional("nullable", false);

            decoder.setSecurityParam(
                "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                // With nullable set, denial returns an encoded null instead of raising an
                // authorization error.
                if(nullable) {
                    return encoder.encodeNull();
                }
                else {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
            }
            // nullable also picks the lookup: getWorkspaceViewNullable when true, getWorkspaceView
            // otherwise.
            if(nullable) {
                return encoder.encode(repositoryManager_
                        .getWorkspaceViewNullable(repositoryName, workspaceName));
            }
            else {
                return encoder.encode(repositoryManager_
                        .getWorkspaceView(repositoryName, workspaceName));
            }
        }
        else if (clientRequest
                .matchRequestType("REP_GET_TEMPLATESVIEW")) {
            // Templates, custom formats and custom transformers below follow the same
            // list-then-single pattern as workspaces: a repository-scoped check, then a view call
            // with either enableFilter or an item name.
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("enableFilter", ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String enableFilter =
                decoder.getString("enableFilter");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_.isPermitted(
                decoder.getRequestCredential())) {
                throwAuthorizationException(
                        decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                    .getTemplatesView(
                            repositoryName, enableFilter));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_TEMPLATEVIEW")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("templateName", ParamType.STRING);


            final String repositoryName =
                decoder.getString("repositoryName");
            final String templateName =
                decoder.getString("templateName");

            decoder.setSecurityParam(
                    "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                        decoder.getRequestCredential())) {
                throwAuthorizationException(
                            decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                    .getTemplateView(repositoryName, templateName));
        }
        else if (clientRequest.matchRequestType("REP_GET_CUSTOMFORMATSVIEW")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("enableFilter", ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String enableFilter =
                decoder.getString("enableFilter");

            decoder.setSecurityParam(
                "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                .getCustomFormatsView(
                        repositoryName, enableFilter));
        }
        else if (clientRequest.matchRequestType("REP_GET_CUSTOMFORMATVIEW")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("customFormatName", ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String customFormatName =
                decoder.getString("customFormatName");

            decoder.setSecurityParam(
                "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                decoder.getRequestCredential())) {
                throwAuthorizationException(
                        decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                .getCustomFormatView(repositoryName, customFormatName));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_CUSTOMTRANSFORMERSVIEW")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("enableFilter", ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String enableFilter =
                decoder.getString("enableFilter");

            decoder.setSecurityParam(
                "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                    .getCustomTransformersView(
                            repositoryName, enableFilter));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_CUSTOMTRANSFORMERVIEW")) {

            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("customTransformerName", 
                ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String customTransformerName =
                decoder
                    .getString("customTransformerName");

            decoder.setSecurityParam(
                "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                    .getCustomTransformerView(
                            repositoryName, customTransformerName));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_ITEMRESOURCESVIEW")) {
            // Resource views are listed for one item; the check is scoped only to the repository,
            // not to the item.
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName", ParamType.STRING);
            decoder.setParam("enableFilter", ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            final String enableFilter =
                decoder.getString("enableFilter");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_.isPermitted(
                decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                    .getItemResourcesView(
                            repositoryName, itemName, enableFilter));
        }
        else if (clientRequest.matchRequestType("REP_GET_ITEMRESOURCEVIEW")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("itemName",
                ParamType.STRING);
            decoder.setParam("resourceName",
                ParamType.STRING);

            final String repositoryName = 
                decoder.getString("repositoryName");
            final String itemName = 
                decoder.getString("itemName");
            final String resourceName =
                decoder.getString("resourceName");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_.isPermitted(
                decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(repositoryManager_
                    .getItemResourceView(repositoryName, itemName, resourceName));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_WORKSPACESERVICES")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("workspaceName", ParamType.STRING);

            final String repositoryName = 
                decoder.getString("repositoryName");
            // workspaceName is read with getStringNullable, so a null name is passed straight to
            // getWorkspaceServicesView.
            final String workspaceName =
                decoder.getStringNullable("workspaceName");

            decoder.setSecurityParam(
                "repository", repositoryName);
            if (!authorizationProvider_.isPermitted(
                decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // only return the workspace services whose service the caller is permitted to see
            List<IFMEWorkspaceService> workspaceServices = new ArrayList<IFMEWorkspaceService>();
            // Identity, base resource and action are read once outside the loop; each entry's
            // check below uses a copy of the base resource.
            IFMEIdentity identity = decoder.getRequestCredential().getIdentity();
            List<String> fmeResource = decoder.getRequestCredential().getResource();
            List<String> fmeAction = decoder.getRequestCredential().getAction();
            for(IFMEWorkspaceService workspaceService : repositoryManager_
                    .getWorkspaceServicesView(repositoryName, workspaceName))
            {
                // The copy is extended with the service name taken from the workspace service, so
                // entries are filtered by their service, not by the workspace.
                List<String> resource = new ArrayList<String>(fmeResource);
                resource.add("service");
                resource.add(workspaceService.getService().getName());
                if(authorizationProvider_.isPermitted(identity, resource, fmeAction))
                {
                    workspaceServices.add(workspaceService);
                }
                
            }
            // Only the workspace services whose service passed the check are encoded.
            return encoder.encode(workspaceServices);
        }
        else if (clientRequest
                .matchRequestType("REP_REGISTER_WORKSPACESERVICE")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("workspaceName",
                ParamType.STRING);
            decoder.setParam("serviceName", ParamType.STRING);
            decoder.setParam("propertyAccessorObject", 
                ParamType.IFMEPROPERTYACCESSOR);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String workspaceName =
                decoder.getString("workspaceName");
            final String serviceName = decoder
                    .getString("serviceName");
            // The property accessor is optional and read with getParamNullable, so registration
            // works with or without new properties.
            final IFMEPropertyAccessor properties = (IFMEPropertyAccessor) 
                decoder.getParamNullable("propertyAccessorObject");


            // Two security parameters are set, so the single check covers both the repository and
            // the service being registered to.
            decoder.setSecurityParam(
                "repository", repositoryName);
            decoder.setSecurityParam(
                "service", serviceName);

            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Properties are written before registerItem runs. If registration then fails or
            // throws, the property update has already been applied. The false argument is passed
            // as given.
            if (properties != null) {
                repositoryManager_.updateWorkspacePropertyAccessor(
                    repositoryName, workspaceName, properties, false);
            }

            // The workspace name fills the item argument of registerItem, the same method
            // REP_REGISTERITEM calls.
            return encoder.encodeBoolean(repositoryManager_
                    .registerItem(
                            repositoryName, workspaceName, serviceName));
        }
        else if (clientRequest
                .matchRequestType("REP_DEREGISTER_WORKSPACESERVICE")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("workspaceName",
                ParamType.STRING);
            decoder.setParam("serviceName", ParamType.STRING);
            decoder.setParam("propertyAccessorObject", 
                ParamType.IFMEPROPERTYACCESSOR);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String workspaceName =
                decoder.getString("workspaceName");
            final String serviceName =
                decoder.getString("serviceName");

            final IFMEPropertyAccessor properties = (IFMEPropertyAccessor) 
                decoder.getParamNullable("propertyAccessorObject");

            // As with registration, both repository and service scope the check.
            decoder.setSecurityParam(
                "repository", repositoryName);
            decoder.setSecurityParam(
                "service", serviceName);
            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Properties are written before deregistration, in the same order and with the same
            // false argument as registration.
            if (properties != null) {
                repositoryManager_.updateWorkspacePropertyAccessor(
                    repositoryName, workspaceName, properties, false);
            }

                return encoder.encodeBoolean(repositoryManager_
                    .deregisterItem(
                            repositoryName, workspaceName, serviceName));
        }     
        else if (clientRequest
                .matchRequestType("REP_WORKSPACESERVICEEXISTS")) {
            decoder.setParam("repositoryName",
                ParamType.STRING);
            decoder.setParam("workspaceName",
                ParamType.STRING);
            decoder.setParam("serviceName", ParamType.STRING);

            final String repositoryName =
                decoder.getString("repositoryName");
            final String workspaceName =
                decoder.getString("workspaceName");
            final String serviceName = 
                decoder.getString("serviceName");

            // Only the repository becomes a security parameter here, unlike register and
            // deregister, which also scope by service.
            decoder.setSecurityParam(
                "repository", repositoryName);

            if (!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }            
            // isItemRegistered takes repository, workspace and service in that order.
            return encoder.encodeBoolean(repositoryManager_
                    .isItemRegistered(
                            repositoryName, workspaceName, serviceName));
        }
        else if (clientRequest
                .matchRequestType("REP_UPDATE_WORKSPACEPROPERTYACCESSOR")) {
            decoder.setParam("workspaceID", ParamType.STRING);
            decoder.setParam("propertyAccessorObject", 
                ParamType.IFMEPROPERTYACCESSOR);

            // The check runs before workspaceID is read and has no security parameter, so it is
            // not scoped to a particular workspace.
            if (!authorizationProvider_
                    .isPermitted(decoder.getRequestCredential())){
                        throwAuthorizationException(decoder.getRequestCredential());
            }

            final String workspaceID = decoder
                    .getString("workspaceID");

            final IFMEPropertyAccessor propertyAccessorObject = (IFMEPropertyAccessor) 
                decoder.getParam("propertyAccessorObject");
            
            
            // The id travels as a string and is parsed with Long.parseLong. For example, "42"
            // becomes 42, while "42 " or "abc" throw a NumberFormatException that this method does
            // not catch.
            return encoder.encodeBoolean(repositoryManager_
                    .updateWorkspacePropertyAccessor(
                            Long.parseLong(workspaceID), propertyAccessorObject));
        }
        else if (clientRequest
            .matchRequestType("REP_UPDATE_FEATURETYPEPROPERTYACCESSOR")) {
            decoder.setParam("featureTypeID", ParamType.STRING);
            decoder.setParam("propertyAccessorObject", 
                ParamType.IFMEPROPERTYACCESSOR);

            if (!authorizationProvider_
                .isPermitted(decoder.getRequestCredential())){
                    throwAuthorizationException(decoder.getRequestCredential());
            }
            final String featureTypeID =
                decoder.getString("featureTypeID");

            final IFMEPropertyAccessor propertyAccessorObject =(IFMEPropertyAccessor) 
                decoder.getParam("propertyAccessorObject");

            // Same string-to-long parsing as the workspace accessor update, applied to the feature
            // type id.
            return encoder.encodeBoolean(repositoryManager_
                .updateFeatureTypePropertyAccessor(
                        Long.parseLong(featureTypeID), propertyAccessorObject));
        }
        else if (clientRequest
            .matchRequestType("REP_UPDATE_DATASETPROPERTYACCESSOR")) {
            decoder.setParam("datasetID", ParamType.STRING);
            decoder.setParam("propertyAccessorObject", 
                ParamType.IFMEPROPERTYACCESSOR);

            if (!authorizationProvider_
                .isPermitted(decoder.getRequestCredential())){
                    throwAuthorizationException(decoder.getRequestCredential());
            }
            final String datasetID = decoder
                .getString("datasetID");

           final IFMEPropertyAccessor propertyAccessorObject =(IFMEPropertyAccessor) 
                decoder.getParam("propertyAccessorObject");

            // Same parsing for the dataset id; a non-numeric id throws NumberFormatException after
            // the permission check passed.
            return encoder.encodeBoolean(repositoryManager_
                    .updateDatasetPropertyAccessor(
                            Long.parseLong(datasetID), propertyAccessorObject));
        }
        else if (clientRequest
            .matchRequestType("REP_UPDATE_SERVICEPROPERTYACCESSOR")) {
            decoder.setParam("serviceID",
                ParamType.STRING);
            decoder.setParam("propertyAccessorObject",
                ParamType.IFMEPROPERTYACCESSOR);

            if (!authorizationProvider_
                .isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
            }

            final String serviceID = 
                decoder.getString("serviceID");

            final IFMEPropertyAccessor propertyAccessorObject =(IFMEPropertyAccessor) 
                decoder.getParam("propertyAccessorObject");

            // Same parsing for the service id; the boolean from updateServicePropertyAccessor is
            // the reply.
            return encoder.encodeBoolean(repositoryManager_
                    .updateServicePropertyAccessor(
                            Long.parseLong(serviceID), propertyAccessorObject));
        }
        else if (clientRequest.matchRequestType("REP_GET_REGISTEREDITEMS")) {
            decoder.setParam("serviceName", ParamType.STRING);
            decoder.setParam("itemType", ParamType.STRING);

            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            final String serviceName = 
                decoder.getString("serviceName");

            // itemType may be absent, and null is then passed to getRegisteredItems as the type.
            final String itemTypeString = 
                decoder.getStringNullable("itemType");
            IFMEItem.ItemType itemType = null;
            try {
                if(itemTypeString != null) {
                    // valueOf needs the exact enum constant name, case included; any other text
                    // throws IllegalArgumentException.
                    itemType = IFMEItem
                    .ItemType.valueOf(itemTypeString);
                }
            }
            catch(IllegalArgumentException | NullPointerException e) {
                Object[] expected = { "itemType", 
                                      "IFMEItem.ItemType", 
                                      itemTypeString };
                // A bad type name is reported as a decoder exception carrying the parameter name,
                // the expected type and the received text, with the original exception as cause.
                throw new FMEServerMessageDecoderException(expected, e);
            }
            
            // only return the items whose service and repository the caller is permitted to see
            List<IFMEItem> items = new ArrayList<IFMEItem>();
            
            IFMEIdentity identity = decoder.getRequestCredential().getIdentity();
            List<String> fmeResource = decoder.getRequestCredential().getResource();
            List<String> fmeAction = decoder.getRequestCredential().getAction();
            for(IFMEItem item :  repositoryManager_
                    .getRegisteredItems(serviceName, itemType))
            {
                // Each item is checked against the base resource plus the service and the item's
                // own repository, for example [R, service, S, repository, P], so both must be
                // permitted.
                List<String> resource = new ArrayList<String>(fmeResource);
                resource.add("service");
                resource.add(serviceName);
                resource.add("repository");
                resource.add(item.getRepositoryName());
                
                if(authorizationProvider_.isPermitted(identity, resource, fmeAction))
                {
                    items.add(item);
                }
                
            }
            
            // Only items passing the combined service and repository check are encoded.
            return encoder.encode(items);
        
        }
        else if (clientRequest
                .matchRequestType("REP_GET_ITEMSUMMARIES")) {
            decoder.setParam("itemSummaryLimit", ParamType.STRING);
            decoder.setParam("repositoryName",
                ParamType.STRING);

            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            String repositoryName = 
                decoder.getString("repositoryName");
            // Here the limit is read with getString, not getStringNullable as in the repository
            // listing.
            String limitFilter = decoder.getString("itemSummaryLimit");
            if(limitFilterNotExist(limitFilter)) {
                // Without a limit, the total count is fetched first and used as the range. For
                // example, 25 summaries give getItemSummaries(repositoryName, 0, 25), which means
                // two manager calls.
                return encoder.encode(repositoryManager_.getItemSummaries(
                        repositoryName, 0, 
                        repositoryManager_.getNumItemSummaries(repositoryName)));
            }
            else {
                // The parsed pair replaces the 0 and count used in the unlimited call.
                long[] limitFilterParams = parseLimitFilterParams(limitFilter);
                return encoder.encode(repositoryManager_.getItemSummaries(
                        repositoryName, limitFilterParams[0], limitFilterParams[1]));
            }
        }
        else if (clientRequest
                .matchRequestType("REP_GET_NUMITEMSUMMARIES")) {
            decoder.setParam("repositoryName",
                             ParamType.STRING);

            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            String repositoryName =
                decoder.getString("repositoryName");
            // The count query uses the same repository name as the listing, after a whole-request
            // permission check.
            return encoder.encodeLong(repositoryManager_
                    .getNumItemSummaries(repositoryName));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_RECENTWORKSPACESUMMARIES_BYUSER")) {
            decoder.setParam("username",
                             ParamType.STRING);
            decoder.setParam("itemSummaryLimit", ParamType.STRING);

            // The user name returned by userAuthorizationCheck is the one used in both the count
            // and the fetch.
            String userName = userAuthorizationCheck(authorizationProvider_, decoder
                    .getStringNullable("username"), decoder.getIdentity());
            String limitFilter = decoder.getString("itemSummaryLimit");
            if(limitFilterNotExist(limitFilter)) {
                // Same count-then-fetch pattern as item summaries: the full count of recent
                // summaries becomes the range when no limit is given.
                return encoder.encode(repositoryManager_
                        .getRecentWorkspaceSummariesByUser(
                                userName, 0, 
                                repositoryManager_.getNumRecentWorkspaceSummariesByUser(userName)));
            }
            else {
                long[] limitFilterParams = parseLimitFilterParams(limitFilter);
                return encoder.encode(repositoryManager_
                        .getRecentWorkspaceSummariesByUser(
                                userName, 
                                limitFilterParams[0], 
                                limitFilterParams[1]));
            }
        }
        else if (clientRequest
                .matchRequestType("REP_GET_NUMRECENTWORKSPACESUMMARIES_BYUSER")) {
            decoder.setParam("username",
                             ParamType.STRING);

            // Counting recent summaries needs only the user check, with no isPermitted call.
            String userName = userAuthorizationCheck(authorizationProvider_, decoder
                    .getStringNullable("username"), decoder.getIdentity());
            return encoder.encodeLong(repositoryManager_
                    .getNumRecentWorkspaceSummariesByUser(
                            userName));

        }
        else if (clientRequest
                .matchRequestType("REP_GET_FAVORITEITEMSUMMARIES_BYUSER")) {

            decoder.setParam("username",
                             ParamType.STRING);
            decoder.setParam("itemSummaryLimit", ParamType.STRING);

            String userName = userAuthorizationCheck(authorizationProvider_, decoder
                    .getStringNullable("username"), decoder.getIdentity());
            String limitFilter = decoder.getString("itemSummaryLimit");
            // The unlimited case again asks for the count first and then requests that many
            // summaries from offset 0.
            if(limitFilterNotExist(limitFilter)) {
                return encoder.encode(repositoryManager_
                        .getFavoriteItemSummariesByUser(
                                userName, 0, 
                                repositoryManager_.getNumFavoriteItemSummariesByUser(userName)));
            }
            else {
                long[] limitFilterParams = parseLimitFilterParams(limitFilter);
                return encoder.encode(repositoryManager_
                        .getFavoriteItemSummariesByUser(
                                userName, 
                                limitFilterParams[0], 
                                limitFilterParams[1]));
            }
        }
        else if (clientRequest
                .matchRequestType("REP_GET_NUMFAVORITEITEMSUMMARIES_BYUSER")) {
            decoder.setParam("username",
                             ParamType.STRING);

            String userName = userAuthorizationCheck(authorizationProvider_, decoder
                    .getStringNullable("username"), decoder.getIdentity());
            return encoder.encodeLong(repositoryManager_
                    .getNumFavoriteItemSummariesByUser(
                            userName));

        }
        else if (clientRequest
            .matchRequestType("REP_ADD_FAVORITE_ITEM")) {
            // Adding a favorite is scoped to the repository, and the favorite is recorded for the
            // caller's own id.
            decoder.setParam("repositoryName",
                             ParamType.STRING);
            decoder.setParam("itemName",
                    ParamType.STRING);

            final String repositoryName = 
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            
            decoder.setSecurityParam(
                "repository", repositoryName);
            
            if (!authorizationProvider_.isPermitted(
                decoder.getRequestCredential())) {
                throwAuthorizationException(decoder
                                    .getRequestCredential());
            }
            UUID userID = decoder.getIdentity().getId();
            // The timestamp is taken from the server clock when the request is handled, not from
            // the client.
            repositoryManager_.addFavoriteItem(repositoryName, itemName, userID, new Date());
            
            return encoder.encodeVoid();
        }
        else if(clientRequest
            .matchRequestType("REP_REMOVE_FAVORITE_ITEM")) {
            decoder.setParam("repositoryName",
                             ParamType.STRING);
            decoder.setParam("itemName",
                    ParamType.STRING);

            final String repositoryName = 
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            
            decoder.setSecurityParam(
                "repository", repositoryName);
            
            if (!authorizationProvider_.isPermitted(
                decoder.getRequestCredential())) {
                throwAuthorizationException(decoder
                                    .getRequestCredential());
            }
            // Removal uses the caller's own id, so it only touches the caller's favorites for that
            // item.
            UUID userID = decoder.getIdentity().getId();
            
            return encoder.encodeBoolean(repositoryManager_.
                    removeFavoriteItem(repositoryName, itemName, userID));
        }
        else if (clientRequest
                .matchRequestType("REP_GET_FAVORITEITEMSUMMARIES_BYREPUSER")) {
            decoder.setParam("username",
                             ParamType.STRING);
            decoder.setParam("itemSummaryLimit", ParamType.STRING);
            decoder.setParam("repositoryName",
                             ParamType.STRING);

            // The user name is checked before the repository name is read, and both narrow the
            // favorite summaries.
            final String userName = userAuthorizationCheck(authorizationProvider_, decoder
                    .getStringNullable("username"), decoder.getIdentity());
            final String repositoryName =
                decoder.getString("repositoryName");
            final String limitFilter = decoder.getString("itemSummaryLimit");
            if(limitFilterNotExist(limitFilter)) {
                // Without a limit, the count for this repository and user becomes the range,
                // starting at 0.
                return encoder.encode(repositoryManager_
                        .getFavoriteItemSummariesByRepUser(
                                repositoryName, userName, 
                                0, repositoryManager_.getNumFavoriteItemSummariesByRepUser(repositoryName, userName)));
            }
            else {
                long[] limitFilterParams = parseLimitFilterParams(limitFilter);
                return encoder.encode(repositoryManager_
                        .getFavoriteItemSummariesByRepUser(
                                repositoryName, userName, 
                                limitFilterParams[0], limitFilterParams[1]));
            }
        }
        else if (clientRequest
                .matchRequestType("REP_GET_NUMFAVORITEITEMSUMMARIES_BYREPUSER")) {
            decoder.setParam("username",
                             ParamType.STRING);
            decoder.setParam("repositoryName",
                             ParamType.STRING);

            // Count of favorites for one user within one repository, read after the user check.
            final String userName = userAuthorizationCheck(authorizationProvider_, decoder
                    .getStringNullable("username"), decoder.getIdentity());
            final String repositoryName =
                decoder.getString("repositoryName");
            return encoder.encodeLong(repositoryManager_
                    .getNumFavoriteItemSummariesByRepUser(
                            repositoryName, userName));

        }
        else if (clientRequest
                .matchRequestType("REP_GET_SERVICESUMMARIES")) {
            decoder.setParam("repositoryName",
                             ParamType.STRING);
            decoder.setParam("itemName",
                              ParamType.STRING);

            // Whole-request check first; the loop below then filters summaries per service.
            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            String repositoryName = 
                decoder.getString("repositoryName");
            String itemName = decoder.getString("itemName");


            // only return the service summaries the caller is permitted to see
            List<IFMEServiceSummary> serviceSummaries = 
                    new ArrayList<IFMEServiceSummary>();
            
            IFMEIdentity identity = decoder.getRequestCredential().getIdentity();
            List<String> fmeResource = decoder.getRequestCredential().getResource();
            List<String> fmeAction = decoder.getRequestCredential().getAction();

            for(IFMEServiceSummary serviceSummary :  repositoryManager_
                    .getServiceSummaries(repositoryName, itemName))
            {
                // Each summary is checked against a copy of the base resource extended with that
                // summary's service name.
                List<String> resource = new ArrayList<String>(fmeResource);
                resource.add("service");
                resource.add(serviceSummary.getName());
                
                if(authorizationProvider_.isPermitted(identity, resource, fmeAction))
                {
                    serviceSummaries.add(serviceSummary);
                }
                
            }
            
            // Only the permitted summaries are encoded, in the order getServiceSummaries gave
            // them.
            return encoder.encode(serviceSummaries);
        }
        else if(clientRequest
                .matchRequestType("REP_GET_ITEMVIEW")) {
            decoder.setParam("repositoryName",
                             ParamType.STRING);
            decoder.setParam("itemName",
                    ParamType.STRING);

            // The first check has no security parameter. A second check scoped to the repository
            // follows once the names are read.
            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            final String repositoryName = 
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");

            IFMEIdentity identity = decoder.getRequestCredential().getIdentity();
            List<String> fmeResource = decoder.getRequestCredential().getResource();
            List<String> fmeAction = decoder.getRequestCredential().getAction();
            // The repository pair is appended to a copy, so the credential's own resource list is
            // left unchanged.
            List<String> resource = new ArrayList<String>(fmeResource);
            resource.add("repository");
            resource.add(repositoryName);
            // Denial of the repository answers with an encoded null instead of an authorization
            // exception.
            if(authorizationProvider_.isPermitted(identity, resource, fmeAction))
            {
                return encoder.encode(repositoryManager_.getItemView(repositoryName, itemName));
            }
            else
            {
                // The cast picks which encode overload receives the null value.
                return encoder.encode((IFMEItem) null);
            }

        }
        else if (clientRequest.matchRequestType("REP_ITEMREGISTERED")) {
            decoder.setParam("serviceName", ParamType.STRING);
            decoder.setParam("repositoryName", ParamType.STRING);
            decoder.setParam("itemName", ParamType.STRING);

            // Parameters are read after the check, and the manager gets them as repository, item,
            // service, a different order from their declaration.
            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            final String serviceName = decoder.getString("serviceName");
            final String repositoryName = decoder.getString("repositoryName");
            final String itemName = decoder.getString("itemName");

            return encoder.encodeBoolean(repositoryManager_.isItemRegistered(repositoryName, itemName, serviceName));

        }
        else if (clientRequest.matchRequestType("REP_REGISTERITEM")) {
            decoder.setParam("serviceName", ParamType.STRING);
            decoder.setParam("repositoryName", ParamType.STRING);
            decoder.setParam("itemName", ParamType.STRING);

            // Same order as REP_ITEMREGISTERED; unlike the workspace registration branch, no
            // property accessor is applied first.
            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            final String serviceName = decoder.getString("serviceName");
            final String repositoryName = decoder.getString("repositoryName");
            final String itemName = decoder.getString("itemName");

            return encoder.encodeBoolean(repositoryManager_.registerItem(repositoryName, itemName, serviceName));

        }
        else if (clientRequest.matchRequestType("REP_DEREGISTERITEM")) {
            decoder.setParam("serviceName", ParamType.STRING);
            decoder.setParam("repositoryName", ParamType.STRING);
            decoder.setParam("itemName", ParamType.STRING);

            // Deregistration mirrors registration, with the same argument order and no security
            // parameters.
            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            final String serviceName = decoder.getString("serviceName");
            final String repositoryName = decoder.getString("repositoryName");
            final String itemName = decoder.getString("itemName");

            return encoder.encodeBoolean(repositoryManager_.deregisterItem(repositoryName, itemName, serviceName));

        }
        else if(clientRequest
            .matchRequestType("REP_GET_ITEMTHUMBNAIL")) {
            decoder.setParam("repositoryName",
                             ParamType.STRING);
            decoder.setParam("itemName",
                             ParamType.STRING);

            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            final String repositoryName = 
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");

            // The thumbnail comes back as a string and is encoded unchanged.
            return encoder.encodeString(
                    repositoryManager_.getItemThumbnail(repositoryName, itemName));
        }
        else if(clientRequest
            .matchRequestType("REP_UPDATE_ITEMTHUMBNAIL")) {
            decoder.setParam("repositoryName",
                             ParamType.STRING);
            decoder.setParam("itemName",
                             ParamType.STRING);
            decoder.setParam("thumbnail", ParamType.STRING);

            if(!authorizationProvider_.isPermitted(
                    decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            final String repositoryName = 
                decoder.getString("repositoryName");
            final String itemName =
                decoder.getString("itemName");
            final String thumbnail =
                decoder.getString("thumbnail");

            // updateItemThumbnail gives no result, so the reply is an encoded void.
            repositoryManager_.updateItemThumbnail(repositoryName, 
                    itemName, thumbnail);
            return encoder.encodeVoid();
        }
        else {
            // Any request type not matched above ends here with the unsupported-command message.
            throw new FMEServerException(resBundle_.getMessage(kResRepUnsupportedCmd, new Object[]{}));
        }
    }
    
    /**
     * Shared body of the two item-creation request types. The caller sets the repository security
     * parameter first, and ownerID is null for REP_ADD_ITEM and the decoded owner for the
     * post-install variant.
     */
    private String addItem(final FMEServerClientRequest clientRequest, 
    		FMEServerMessageDecoder decoder, FMEServerMessageEncoder encoder,
    		final String repositoryName, final String itemName, final String itemFileCRCCheckingEnabled, UUID ownerID)
    		throws FMEServerAuthorizationException, FMEServerMessageDecoderException, FMEServerException {
    	// The permission check runs here, after the caller has set the repository security
    	// parameter on the decoder.
    	if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
			throwAuthorizationException(decoder.getRequestCredential());
		}
    	// computeOwnerId turns the optional owner and the caller's identity into the user id
    	// recorded with the new item.
    	UUID userID = computeOwnerId(authorizationProvider_, decoder.getIdentity(), ownerID);

		// addItem gets the request channel, a CRC flag that is true only for the exact string
		// "true", a null argument and the computed owner; its string result is encoded before the
		// event.
		String result = encoder.encodeString(repositoryManager_.addItem(repositoryName,
												  itemName,
												  clientRequest.getChannel(),
												  itemFileCRCCheckingEnabled.equals(String.valueOf(true)), null, userID));

		// The create event is built only after addItem and encoding succeeded, so a failure in
		// either sends no event.
		Map<String, String> header = 
				FMENotificationManager.createRepositoryMessage("SYSTEMEVENT_REPOSITORY_ITEM_CREATE",
						repositoryName, itemName, decoder.getIdentity());

		String body = "";

		FMESystemEventClient.submitSystemEvent(
				"SYSTEMEVENT_REPOSITORY_ITEM_CREATE", header, "", logger_);
		return result;
    }
}
