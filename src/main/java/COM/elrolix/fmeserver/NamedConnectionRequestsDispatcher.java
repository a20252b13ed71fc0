/*
 * Routes named-connection, web-service and OAuth v1 requests to a named connection manager and
 * encodes the manager's answer as the reply string. init must succeed before executeRequest or
 * refreshRuntime is called, because it is the only place that assigns the manager and the logger
 * they use. For each request, executeRequest builds a decoder and an encoder and matches the
 * request type against a chain of string tests. The matching branch then declares and reads its
 * parameters, sets the security resource, asks the authorization provider, and calls the manager.
 * Creating, updating or deleting a database connection also submits a system event.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEIdentity;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnectionType;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebServiceType;
import COM.elrolix.fmeserver.api.namedconnection.IFMEDatabaseConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1ServiceInfo;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWebService;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.INamedConnectionManager;
import COM.elrolix.fmeserver.namedconnection.NamedConnectionManager;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for servicing all requests related to the Named Connection
 * and Web Service interface.
 * 
 */
public class NamedConnectionRequestsDispatcher extends FMEServerRequestsDispatcherBase implements
		IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants, IFMESecurityConstants {

	// The Authorization Provider
	private final IFMEAuthorizationProvider authorizationProvider;

	// Server resource bundle
	private final IFMEResourceBundle resourceBundle;

	// Logger
	private MessageLogger logger_;

	// The Named Connection Manager
	private INamedConnectionManager ncMgr;

	/**
	 * Create an object to service Named Connection requests
	 * 
	 * @param authorizationProvider
	 *            Server authorization processor
	 */
	NamedConnectionRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider,
			IFMEResourceBundle resourceBundle) {
		// The base class receives the bundle too. No manager is created here, so the dispatcher
		// cannot serve requests until init has returned true.
		super(resourceBundle);
		this.authorizationProvider = authorizationProvider;
		this.resourceBundle = resourceBundle;
	}

	/**
	 * Initialize the Named Connection object here once the database connections
	 * have been made.
	 * 
	 * @param db
	 *            The pool of connections to the database.
	 * @param messageLogger
	 *            The logger
	 * @param keyAccessor
	 *            Encryption key accessor
	 * 
	 * @return The initialization status
	 */
	public boolean init(FMEServerDBConnectionPool db, MessageLogger messageLogger,
			IFMEEncryptionKeyAccessorDB keyAccessor) {
		// Init the NamedConnection database access
		NamedConnectionManager tNCMgr = new NamedConnectionManager(db, authorizationProvider, messageLogger,
				resourceBundle);
		// Initialize the Named Connection DB objects
		if (!tNCMgr.init(keyAccessor)) {
			// On failure the fields are left as they were, so after a first failed call the
			// manager is still null and any request would fail. The caller learns of the failure
			// only through the false result and this fatal log entry.
			messageLogger.fatal(kResNamedConnectionMgrInitFailed);
			return false;
		}
		// The manager is stored only after its own init succeeded, so a partly initialised manager
		// is never kept. The logger is stored in the same step because system events and the
		// roles-check error message use it.
		ncMgr = tNCMgr;
		logger_ = messageLogger;
		return true;
	}

	/**
	 * Execute a Named Connection and Web Services request
	 * 
	 * @param clientRequest
	 *            The Request Information
	 * 
	 * @exception FMEServerMessageDecoderException
	 *                Failed to decode a message
	 * @exception FMEServerMessageEncoderException
	 * @exception FMEServerAuthorizationException
	 * @exception FMEServerException
	 *                Any sort of other FMEServer runtime exception
	 */
	public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException,
			FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {
		// Both objects wrap the same client request and live only for this call. Every branch
		// below follows the same order: declare parameters with setParam, read them, set the
		// security parameter, then check permission.
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
		// Listing families and schemas is authorized against the whole NamedConnections category
		// rather than a single connection, since no connection is named in these requests.
		if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONFAMILYNAMES_GET")) {
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encodeStringList(ncMgr.getNamedConnectionFamilyNames(null));
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONSCHEMAS_GET")) {
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(ncMgr.getNamedConnectionSchemas(null));
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONSCHEMA_GET")) {
			decoder.setSecurityParam("category", "NamedConnections");
			// The family is read with getString here, while the listing branches below use
			// getStringNullable because their filters are optional.
			decoder.setParam("ncfamily", ParamType.STRING);
			String familyName = decoder.getString("ncfamily");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(ncMgr.getNamedConnectionSchema(familyName));
		} else if (clientRequest.matchRequestType("NC_NAMES_GET")) {
			// Unlike the category branches, this branch sets no security parameter before the
			// permission check. The caller's credential is also passed to the manager so the
			// listing can depend on who asks.
			decoder.setParam("nctype", ParamType.STRING);
			decoder.setParam("ncfamily", ParamType.STRING);
			String ncType = decoder.getStringNullable("nctype");
			String ncFamily = decoder.getStringNullable("ncfamily");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// nctype takes precedence over ncfamily: if both are sent, only the type filters.
			// valueOf throws IllegalArgumentException for a string that names no enum constant,
			// and that is rewrapped so the caller receives an FMEServerException.
			if (ncType != null) {
				try {
					return encoder.encodeStringList(ncMgr.getNamedConnectionNames(decoder.getRequestCredential(),
							FMENamedConnectionType.valueOf(ncType)));
				} catch (IllegalArgumentException e) {
					throw new FMEServerException(e);
				}
			} else if (ncFamily != null) {
				return encoder.encodeStringList(ncMgr.getNamedConnectionNames(decoder.getRequestCredential(), ncFamily));
			} else {
				// The typed null local selects the Map overload of getNamedConnectionNames. A bare
				// null literal would be ambiguous between the overloads, so it would not compile.
				Map<String, String> emptyDirectives = null;
				return encoder.encodeStringList(ncMgr.getNamedConnectionNames(decoder.getRequestCredential(),
						emptyDirectives));
			}
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_GET")) {
			// The filters apply in this order: nctype, then ncfamily, then nctypelist, then no
			// filter. Only the first one present is used.
			decoder.setParam("nctype", ParamType.STRING);
			decoder.setParam("ncfamily", ParamType.STRING);
			decoder.setParam("nctypelist", ParamType.STRINGLIST);
			String ncType = decoder.getStringNullable("nctype");
			String ncFamily = decoder.getStringNullable("ncfamily");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			if (ncType != null) {
				try {
					return encoder.encode(ncMgr.getNamedConnections(decoder.getRequestCredential(),
							FMENamedConnectionType.valueOf(ncType)));
				} catch (IllegalArgumentException e) {
					throw new FMEServerException(e);
				}
			} else if (ncFamily != null) {
				return encoder.encode(ncMgr.getNamedConnections(decoder.getRequestCredential(), ncFamily));
			} else {
				// Each string is converted in list order. Here valueOf is not wrapped, so an
				// unknown type name escapes as IllegalArgumentException. An empty list still takes
				// this path and passes an empty type list, rather than making the unfiltered call.
				List<String> ncTypeList = (List<String>) decoder.getParamNullable("nctypelist");
				if (ncTypeList != null) {
					List<FMENamedConnectionType> ncTypes = new ArrayList<FMENamedConnectionType>();
					for (String type : ncTypeList) {
						ncTypes.add(FMENamedConnectionType.valueOf(type));
					}
					return encoder.encode(ncMgr.getNamedConnections(decoder.getRequestCredential(), ncTypes));
				} else {
					// As in NC_NAMES_GET, the typed null picks the Map overload.
					Map<String, String> emptyDirectives = null;
					return encoder.encode(ncMgr.getNamedConnections(decoder.getRequestCredential(), emptyDirectives));
				}
			}
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTION_GET")) {
			// The lookup happens before authorization, so an unknown name returns an encoded null
			// without any permission check. For an existing connection, permission is checked
			// against that connection's name, not the category.
			decoder.setParam("ncname", ParamType.STRING);
			String ncName = decoder.getString("ncname");
			IFMENamedConnection nc = ncMgr.getNamedConnection(decoder.getIdentity(), ncName);
			if (nc == null) {
				return encoder.encodeNull();
			}
			decoder.setSecurityParam("namedconnection", ncName);
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(nc);
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTION_GET_ROLES")) {
			decoder.setParam("ncname", ParamType.STRING);
			// The caller must be an internal super user. This is tested on the identity alone with
			// isInternalSuperUser, not with the category or connection permission used elsewhere.
			decoder.setParam("ncroles", ParamType.STRINGLIST);
			String ncName = decoder.getString("ncname");
			List<String> roles = (List<String>) decoder.getParam("ncroles");
			decoder.setSecurityParam("namedconnection", ncName);
			if (!authorizationProvider.isInternalSuperUser(decoder.getIdentity())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			IFMENamedConnection nc = ncMgr.getNamedConnection(decoder.getIdentity(), ncName);
			if (nc == null) {
				return encoder.encodeNull();
			}
			// Check access to the connection for the given roles rather than for the caller
			FMEServerRequestCredential credential = decoder.getRequestCredential();
			// The identity built here carries only the requested roles, so the check below answers
			// for those roles and not for the super user making the call.
			IFMEIdentity ncIdentity = new FMEIdentity(null, "", roles, true);
			// The resource is a two-element list of kind then name, matching the security
			// parameter form. For a connection called PostGIS1 it is ["namedconnection",
			// "PostGIS1"]. The action comes from the caller's credential, so the roles are tested
			// for the same operation.
			List<String> res = new ArrayList<String>();
			res.add("namedconnection");
			res.add(ncName);
			List<String> action = credential.getAction();
			if (!authorizationProvider.isPermitted(ncIdentity, res, action)) {
				// The message is built through logger_, which is set only by a successful init.
				throw new FMEServerAuthorizationException(logger_.getMessage(kResUnauthorizedNamedConnection, ncName));
			}
			return encoder.encode(nc);
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTION_GET_NONCE")) {
			// The connection is found by its nonce, using the caller's identity, after a
			// permission check that sets no security parameter.
			decoder.setParam("ncnonce", ParamType.STRING);
			String nonce = decoder.getString("ncnonce");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(ncMgr.getNamedConnectionByNonce(decoder.getIdentity(), nonce));
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTION_ADD")) {
			// The object is read with getParamNullable, and authorization is against the category,
			// because the connection does not exist yet and has no name to check.
			decoder.setParam("ncobject", ParamType.IFMENAMEDCONNECTION);
			decoder.setSecurityParam("category", "NamedConnections");
			IFMENamedConnection nc = (IFMENamedConnection) decoder.getParamNullable("ncobject");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// The manager receives the credential along with the object. An event is raised only
			// when the new connection is a database connection. The event carries the connection
			// name, family and caller's user name, with an empty message body.
			ncMgr.addNamedConnection(nc, decoder.getRequestCredential());
			if (nc instanceof IFMEDatabaseConnection) {
				Map<String, String> areaMap = FMENotificationManager.createDatabaseConnectionMessage(
						"SYSTEMEVENT_DATABASE_CONNECTION_CREATE", nc.getName(), nc.getFamily(), decoder.getIdentity()
								.getUserName());
				String message = "";
				FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_DATABASE_CONNECTION_CREATE", areaMap, message, logger_);
			}
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTION_UPDATE")) {
			decoder.setParam("ncobject", ParamType.IFMENAMEDCONNECTION);
			// The permission check uses the name inside the submitted object, so the caller must
			// hold rights on the connection with that name.
			IFMENamedConnection nc = (IFMENamedConnection) decoder.getParam("ncobject");
			decoder.setSecurityParam("namedconnection", nc.getName());
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// The update and its event use the same shape as add, with the UPDATE event type.
			ncMgr.updateNamedConnection(nc);
			if (nc instanceof IFMEDatabaseConnection) {
				Map<String, String> areaMap = FMENotificationManager.createDatabaseConnectionMessage(
						"SYSTEMEVENT_DATABASE_CONNECTION_UPDATE", nc.getName(), nc.getFamily(), decoder.getIdentity()
								.getUserName());
				String message = "";
				FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_DATABASE_CONNECTION_UPDATE", areaMap, message, logger_);
			}
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTION_REMOVE")) {
			decoder.setParam("ncname", ParamType.STRING);
			// A missing connection answers false without a permission check. The connection is
			// fetched before removal so its name and family are still available for the event
			// afterwards.
			String ncName = decoder.getString("ncname");
			IFMENamedConnection nc = ncMgr.getNamedConnection(decoder.getIdentity(), ncName);
			if (nc == null) {
				return encoder.encodeBoolean(false);
			}
			decoder.setSecurityParam("namedconnection", ncName);
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			boolean deleted = ncMgr.removeNamedConnection(ncName);
			// The delete event is sent only when the manager reports that a row was actually
			// removed.
			if (deleted && nc instanceof IFMEDatabaseConnection) {
				Map<String, String> areaMap = FMENotificationManager.createDatabaseConnectionMessage(
						"SYSTEMEVENT_DATABASE_CONNECTION_DELETE", nc.getName(), nc.getFamily(), decoder.getIdentity()
								.getUserName());
				String message = "";
				FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_DATABASE_CONNECTION_DELETE", areaMap, message, logger_);
			}
			return encoder.encodeBoolean(deleted);
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTION_EXISTS")) {
			decoder.setParam("ncname", ParamType.STRING);
			String ncName = decoder.getString("ncname");
			// Lacking permission answers false instead of throwing, so an unauthorized caller gets
			// the same reply as for a connection that does not exist.
			decoder.setSecurityParam("namedconnection", ncName);
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				return encoder.encodeBoolean(false);
			}
			return encoder.encodeBoolean(ncMgr.namedConnectionExists(ncName));
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_GET_WEBSERVICE")) {
			// Web service lookups are authorized against the category, since a web service is not
			// itself a named connection resource.
			decoder.setParam("ncwsname", ParamType.STRING);
			String wsName = decoder.getString("ncwsname");
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(ncMgr.getWebService(wsName));
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_GETACCESSTOKEN_BYCODE")) {
			// Exchanging an authorization code is checked against the target connection. The
			// manager is given only the name and code, and the reply is empty.
			decoder.setParam("ncname", ParamType.STRING);
			decoder.setParam("ncauthcode", ParamType.STRING);
			String ncName = decoder.getString("ncname");
			String authCode = decoder.getString("ncauthcode");
			decoder.setSecurityParam("namedconnection", ncName);
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			ncMgr.retrieveAccessTokenForCode(ncName, authCode);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_GET_WEBSERVICES")) {
			decoder.setParam("ncwstypelist", ParamType.STRINGLIST);
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// The type list is read after authorization. Every name goes through
			// FMEWebServiceType.valueOf without a catch.
			List<String> wsTypeList = (List<String>) decoder.getParamNullable("ncwstypelist");
			if (wsTypeList != null) {
				List<FMEWebServiceType> ncWSTypes = new ArrayList<FMEWebServiceType>();
				for (String type : wsTypeList) {
					ncWSTypes.add(FMEWebServiceType.valueOf(type));
				}
				return encoder.encode(ncMgr.getWebServices(ncWSTypes));
			}
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_SAVE_WEBSERVICE")) {
			// ncwsorigname is optional and reaches the manager as null when it is absent.
			decoder.setParam("ncwsobject", ParamType.IFMEWEBSERVICE);
			decoder.setParam("ncwsorigname", ParamType.STRING);

			IFMEWebService wsObject = (IFMEWebService) decoder
					.getParam("ncwsobject");
			String origWSName = decoder.getStringNullable("ncwsorigname");

			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			ncMgr.saveWebService(wsObject, origWSName);
			return encoder.encodeVoid();

		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_DELETE_WEBSERVICE")) {
			// Deletion is checked only at category level, like the other web service operations.
			decoder.setParam("ncwsname", ParamType.STRING);

			String wsName = decoder.getString("ncwsname");

			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			ncMgr.deleteWebService(wsName);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES")) {
			decoder.setParam("ncwstype", ParamType.STRING);
			decoder.setParam("ncwstypelist", ParamType.STRINGLIST);

			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			// A single ncwstype wins over ncwstypelist. If neither is present, control leaves the
			// branch without returning.
			String wsType = decoder.getStringNullable("ncwstype");
			if (wsType != null) {
				return encoder.encodeStringList(ncMgr.getWebServiceNames(FMEWebServiceType.valueOf(wsType)));
			}
			List<String> wsTypeList = (List<String>) decoder.getParamNullable("ncwstypelist");
			if (wsTypeList != null) {
				List<FMEWebServiceType> ncWSTypes = new ArrayList<FMEWebServiceType>();
				for (String type : wsTypeList) {
					ncWSTypes.add(FMEWebServiceType.valueOf(type));
				}
				return encoder.encodeStringList(ncMgr.getWebServiceNames(ncWSTypes));
			}
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_REFRESH_AUTHORIZATION_INFO")) {
			// The result is a string map encoded with encodeStringMap, and the check is per
			// connection.
			decoder.setParam("ncname", ParamType.STRING);
			String ncName = decoder.getString("ncname");
			decoder.setSecurityParam("namedconnection", ncName);
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encodeStringMap(ncMgr.refreshAuthorizationInfo(ncName));
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_EXISTS_WEBSERVICE")) {
			// Existence of a web service throws on missing permission, unlike
			// NC_NAMEDCONNECTION_EXISTS, which answers false.
			decoder.setParam("ncwsname", ParamType.STRING);
			String wsName = decoder.getString("ncwsname");
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encodeBoolean(ncMgr.webServiceExists(wsName));
		} else if (clientRequest.matchRequestType("NC_OAUTHV1SERVICE_GET_REQUESTTOKEN")) {
			// The request token object from the manager is encoded as returned for the named web
			// service.
			decoder.setParam("ncwsname", ParamType.STRING);
			String wsName = decoder.getString("ncwsname");
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(ncMgr.getOAuthV1RequestToken(wsName));
		} else if (clientRequest.matchRequestType("NC_OAUTHV1SERVICE_GET_ACCESSTOKEN")) {
			decoder.setParam("ncwsname", ParamType.STRING);
			decoder.setParam("ncwsrequesttoken", ParamType.STRING);
			decoder.setParam("ncwsrequesttokensecret", ParamType.STRING);
			decoder.setParam("ncwsverifier", ParamType.STRING);

			// All four values are read before the permission check, so a request missing one of
			// them fails in decoding rather than in authorization.
			String wsName = decoder.getString("ncwsname");
			String wsRequestToken = decoder.getString("ncwsrequesttoken");
			String wsRequestTokenSecret = decoder.getString("ncwsrequesttokensecret");
			String wsVerifier = decoder.getString("ncwsverifier");

			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(ncMgr.getOAuthV1AccessToken(wsName, wsRequestToken, wsRequestTokenSecret, wsVerifier));
		} else if (clientRequest.matchRequestType("NC_OAUTHV1_GETSERVICEINFO")) {
			// The stored service information is looked up by its request token.
			decoder.setParam("requestToken", ParamType.STRING);
			String requestToken = decoder.getString("requestToken");
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(ncMgr.getServiceInfo(requestToken));
		} else if (clientRequest.matchRequestType("NC_OAUTHV1_ADDSERVICEINFO")) {
			decoder.setParam("oauthV1ServiceInfoObject", ParamType.IFMEOAUTHV1SERVICEINFO);
			// Add and update take the same decoded object type and differ only in the manager
			// call.
			IFMEOAuthV1ServiceInfo serviceInfo = (IFMEOAuthV1ServiceInfo) decoder.getParam("oauthV1ServiceInfoObject");
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			ncMgr.addServiceInfo(serviceInfo);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NC_OAUTHV1_UPDATESERVICEINFO")) {
			decoder.setParam("oauthV1ServiceInfoObject", ParamType.IFMEOAUTHV1SERVICEINFO);
			IFMEOAuthV1ServiceInfo serviceInfo = (IFMEOAuthV1ServiceInfo) decoder.getParam("oauthV1ServiceInfoObject");
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			ncMgr.updateServiceInfo(serviceInfo);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NC_OAUTHV1_DELETESERVICEINFO_TOKEN")) {
			decoder.setParam("requestToken", ParamType.STRING);
			// One deleteServiceInfo overload removes by request token. The next branch uses the
			// long overload to remove by expiration.
			String requestToken = decoder.getString("requestToken");
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			ncMgr.deleteServiceInfo(requestToken);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NC_OAUTHV1_DELETESERVICEINFO_EXPIRATION")) {
			decoder.setParam("expiration", ParamType.STRING);
			// The string is parsed before authorization. A non-numeric value throws
			// NumberFormatException, and "1000", for example, becomes 1000L.
			long expirationTimestamp = Long.parseLong(decoder.getString("expiration"));
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			ncMgr.deleteServiceInfo(expirationTimestamp);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_EXISTS_DATABASETYPE")
				|| clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_DELETE_DATABASETYPE")) {
			// Both request types share decoding and authorization. The second matchRequestType
			// test then chooses between answering existence and deleting the type.
			decoder.setParam("ncdatabasetypename", ParamType.STRING);
			String typeName = decoder.getString("ncdatabasetypename");
			decoder.setSecurityParam("category", "NamedConnections");
			if (!authorizationProvider.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			if (clientRequest.matchRequestType("NC_NAMEDCONNECTIONS_EXISTS_DATABASETYPE")) {
				return encoder.encodeBoolean(ncMgr.databaseTypeExists(typeName));
			}
			ncMgr.deleteDatabaseType(typeName);
			return encoder.encodeVoid();
		}
		// Unknown request, or a web service list request without a type list
		throw new FMEServerException(resourceBundle.getMessage(kResRepUnsupportedCmd));
	}

	/**
	 * Refresh the NamedConnection proxy configuration
	 * 
	 * @return true
	 * 
	 * @exception FMEServerException
	 */
	boolean refreshRuntime() throws FMEServerException {
		// This call needs the manager from a successful init. It returns true whenever
		// refreshProxyConfig does not throw.
		ncMgr.refreshProxyConfig();
		return true;
	}
}
