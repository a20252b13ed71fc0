/*
 * Gives client code one entry point to the server's named connections, connection schemas and
 * families, web services and database types. The create* factory methods only build local objects,
 * and nothing reaches the server until such an object is handed to addNamedConnection,
 * updateNamedConnection or saveWebService. Every server-facing method follows one pattern: reject
 * a null required argument with an FMEServerException built from the QSInvalidParameter message,
 * open a request message named by a command string, append the arguments as named fields, send it
 * with genericRequest, and read a typed result from the response. The channel and resource helper
 * are fixed at construction, used by every call, and passed on to most of the objects this class
 * creates.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FMENamedConnectionManager implements IFMENamedConnectionManager,
		IFMEServerMessageConstants {

	/**
	 * Carries every request this class sends; the same channel is also given to the basic, token
	 * and OAuth connections and to the OAuth V1 service and service manager, so their own server
	 * calls go through it too.
	 */
	private final IFMEServerChannel				channel;
	/**
	 * Used only to build error text, always with the QSInvalidParameter key and the name of the
	 * offending parameter as argument.
	 */
	private final FMEServerResourceHelper		resource;
	private IFMEOAuthV1ServiceManager			oauthV1ServiceMgr			= null;			// Lazily instantiate OAuth V1 Service Manager

	/**
	 * Stores both collaborators without checks, so a null channel fails only later, on the first
	 * request or when an object created here uses it.
	 */
	public FMENamedConnectionManager(final FMEServerResourceHelper resourceHelper,
								  final IFMEServerChannel channel)
	{
		resource = resourceHelper;
		this.channel = channel;
	}

	@Override
	public IFMEDatabaseConnection createDatabaseNamedConnection(
			final String name, final String family, final Map<String, String> nameValues) {
		// Unlike the other connection factories, this one passes no channel, so the resulting
		// database connection holds no way to reach the server itself.
		return new FMEDatabaseConnection(name, family, nameValues);
	}

	@Override
	public IFMEBasicConnection createBasicNamedConnection(final String name,
														  final String family, final String userName, final String password, final FMEHTTPAuthMethod authenticationMethod) {
		// The object exists only locally; it is stored on the server only after it is passed to
		// addNamedConnection.
		return new FMEBasicConnection(channel, name, family, userName,
				password, authenticationMethod);
	}

	@Override
	public IFMETokenConnection createTokenNamedConnection(final String name,
			final String family, final Map<String, String> keyValues, final String accessToken,
			final long expiryTime) {
		// The key/value map, access token and expiry time are passed through unchanged; no token
		// is fetched or checked here.
		return new FMETokenConnection(channel, name, family, keyValues, 
				accessToken, expiryTime);
	}
	
	@Override
	public IFMEOAuthV2Connection createOAuthV2NamedConnection(final String name,
															  final String family, final String accessToken, 
															  final String refreshToken, final long expiryTime, 
															  final Map<String, String> keyValues) {
		// The tokens and expiry time are handed on as given, so no refresh or validation happens
		// when the object is created.
		return new FMEOAuthV2Connection(channel, name, family, accessToken, 
			refreshToken, expiryTime, "", keyValues);
	}

	@Override
	public IFMEOAuthV1Connection createOAuthV1NamedConnection(final String name,
															  final String family, final String accessToken, 
															  final String accessTokenSecret) {
		return new FMEOAuthV1Connection(channel, name, family, accessToken, 
			accessTokenSecret);
	}

	@Override
	public List<String> getNamedConnectionNames(
			final Map<String, String> directives) throws FMEServerException {
		// Uses the same command as the type and family overloads below, which each add one filter
		// field to the request.
		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMES_GET");

		return channel.genericRequest(request).getStringList();
	}

	@Override
	public List<String> getNamedConnectionNames(final FMENamedConnectionType type)
			throws FMEServerException {
		// A null type is rejected before any request is built, so the server is never asked with a
		// missing filter.
		if (type == null)
			throw new FMEServerException(resource.getMessage("QSInvalidParameter",
					"type", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMES_GET");
		// The enum's toString() text is what goes over the wire, so renaming a constant or
		// overriding toString() changes what the server receives.
		request.appendString("nctype", type.toString());

		return channel.genericRequest(request).getStringList();
	}

	@Override
	public List<String> getNamedConnectionNames(final String family)
			throws FMEServerException {
		if (family == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "family", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMES_GET");
		// The family string is sent verbatim under ncfamily, with no trimming or case change.
		request.appendString("ncfamily", family);

		return channel.genericRequest(request).getStringList();
	}

	@Override
	public List<IFMENamedConnection> getNamedConnections(
			final Map<String, String> directives) throws FMEServerException {
		// The reply is read with getNamedConnections, which turns it into connection objects
		// rather than the plain names the NC_NAMES_GET methods return.
		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET");

		return channel.genericRequest(request).getNamedConnections();
	}

	@Override
	public List<IFMENamedConnection> getNamedConnections(
			final FMENamedConnectionType type) throws FMEServerException {
		if (type == null)
			throw new FMEServerException(resource.getMessage("QSInvalidParameter",
					"type", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET");
		// Same single-value nctype field and toString() conversion as the name-listing overload.
		request.appendString("nctype", type.toString());

		return channel.genericRequest(request).getNamedConnections();
	}

	@Override
	public List<IFMENamedConnection> getNamedConnections(
			final List<FMENamedConnectionType> types) throws FMEServerException {
		if (types == null)
			throw new FMEServerException(resource.getMessage("QSInvalidParameter",
					"types", null));

		// Each enum is converted to its toString() text in list order; an empty list sends an
		// empty nctypelist, and a null element throws NullPointerException at toString() instead
		// of the FMEServerException used for a null list.
		List<String> typelist = new ArrayList<String>();
		for (FMENamedConnectionType type : types)
			typelist.add(type.toString());

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET");
		// Uses the list field nctypelist, which is distinct from the single-value nctype field of
		// the other overload.
		request.appendStringList("nctypelist", typelist);

		return channel.genericRequest(request).getNamedConnections();
	}

	@Override
	public List<IFMENamedConnection> getNamedConnections(final String family)
			throws FMEServerException {
		if (family == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "family", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET");
		request.appendString("ncfamily", family);

		return channel.genericRequest(request).getNamedConnections();
	}

	@Override
	public IFMENamedConnection getNamedConnectionByUserRoles(final String name,
			final List<String> roles) throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));
		// Both name and roles are required and checked in that order, so when both are null the
		// error names the name parameter.
		if (roles == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "roles", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTION_GET_ROLES");
		request.appendString("ncname", name);
		// The roles go as one list field beside the connection name in the same request.
		request.appendStringList("ncroles", roles);

		return channel.genericRequest(request).getNamedConnection();
	}

	@Override
	public IFMENamedConnection getNamedConnection(final String name)
			throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTION_GET");
		request.appendString("ncname", name);

		return channel.genericRequest(request).getNamedConnection();
	}

	@Override
	public IFMENamedConnection getNamedConnectionByNonce(final String nonce)
			throws FMEServerException {
		if (nonce == null)
			throw new FMEServerException(resource.getMessageResourceString(
					"QSInvalidParameter", new Object[] { "nonce", nonce }));

		// Looks the connection up by nonce instead of name; the reply is read the same way as in
		// getNamedConnection.
		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTION_GET_NONCE");
		request.appendString("ncnonce", nonce.toString());

		return channel.genericRequest(request).getNamedConnection();
	}

	@Override
	public void addNamedConnection(final IFMENamedConnection namedConnection)
			throws FMEServerException {
		if (namedConnection == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "namedConnection", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTION_ADD");
		// The whole connection object is appended under ncobject, so its on-the-wire form is
		// decided by the request message's append, not by this class.
		request.append("ncobject", namedConnection);
		// The reply is not read; a failure shows up only as an exception thrown from the request
		// call.
		channel.genericRequest(request);
	}

	@Override
	public void updateNamedConnection(final IFMENamedConnection namedConnection)
			throws FMEServerException {
		if (namedConnection == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "namedConnection", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTION_UPDATE");
		// Same shape as addNamedConnection, differing only in the command string.
		request.append("ncobject", namedConnection);
		channel.genericRequest(request);
	}

	@Override
	public boolean removeNamedConnection(final String name)
			throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTION_REMOVE");
		request.appendString("ncname", name);

		// The result is whatever boolean the server returns; no existence check is made here
		// before the request.
		return channel.genericRequest(request).getBoolean();
	}

	@Override
	public boolean namedConnectionExists(final String name)
			throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTION_EXISTS");
		request.appendString("ncname", name);

		// Sends the same ncname field as the get and remove calls, but only a boolean is read
		// back.
		return channel.genericRequest(request).getBoolean();
	}

	@Override
	public IFMENamedConnectionSchema getNamedConnectionSchema(final String family)
			throws FMEServerException {
		if (family == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "family", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONSCHEMA_GET");
		request.appendString("ncfamily", family);

		// Returns the schema for the single family given, unlike getNamedConnectionSchemas, which
		// lists them all.
		return channel.genericRequest(request).getNamedConnectionsSchema();
	}

	@Override
	public List<IFMENamedConnectionSchema> getNamedConnectionSchemas(
			final Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONSCHEMAS_GET");

		return channel.genericRequest(request).getNamedConnectionsSchemas();
	}

	@Override
	public List<String> getNamedConnectionFamilyNames(
			final Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONFAMILYNAMES_GET");

		// The family names come back as plain strings, read with getStringList.
		return channel.genericRequest(request).getStringList();
	}
	
	@Override
	public IFMEBasicService createBasicService(final String name, 
											   final String description, final String helpURL,
											   final String sourceWebServiceName, final boolean isDerivedWebService, 
											   final boolean isInstalledWebService, final String markdownDescription,
											   final String connectionDescription, final String markdownConnectionDescription,
											   final boolean verifySslCertDefault, final FMEHTTPAuthMethod authenticationMethod) {
		// Builds a local service object only, without the channel; it is stored on the server only
		// through saveWebService.
		return new FMEBasicService(name, description, helpURL, sourceWebServiceName,
				isDerivedWebService, isInstalledWebService, markdownDescription, connectionDescription,
				markdownConnectionDescription,verifySslCertDefault, authenticationMethod);
	}

	@Override
	public IFMETokenService createTokenService(final String name, 
											   final String description, final String helpURL,
											   final String sourceWebServiceName, final boolean isDerivedWebService,
											   final boolean isInstalledWebService, final String markdownDescription,
											   final String connectionDescription, final String markdownConnectionDescription,
											   final boolean verifySslCertDefault, final String accessTokenURL,
											   final Map<String, String> keyDefinitions, final List<String> jsonParams, final String accessTokenRequestFormat,
											   final String accessTokenResponseFormat, final String expiryTimeResponseFormat, final String authorizationHeaderFormat,
											   final FMETimeType expiryTimeType, final String expiryTimeFormat, final Map<String, String> accessTokenHeaders, 
											   final boolean supportHeaderAuthorization, final boolean supportQueryStringAuthorization,
											   final String apiTokenItemName) {
		// Every argument is forwarded positionally in declaration order, so adding a parameter
		// means changing this call and the FMETokenService constructor together.
		return new FMETokenService(name, description, helpURL, 
				sourceWebServiceName, isDerivedWebService, isInstalledWebService, 
				markdownDescription, connectionDescription, markdownConnectionDescription,
				verifySslCertDefault, accessTokenURL, keyDefinitions, jsonParams, 
				accessTokenRequestFormat,accessTokenResponseFormat, expiryTimeResponseFormat, authorizationHeaderFormat,
				expiryTimeType, expiryTimeFormat, accessTokenHeaders, 
				supportHeaderAuthorization, supportQueryStringAuthorization, apiTokenItemName);
	}

	@Override
	public IFMEOAuthV2Service createOAuthV2Service(final String name, 
												   final String description, final String helpURL,
												   final String sourceWebServiceName, final boolean isDerivedWebService,
												   final boolean isInstalledWebService, final String markdownDescription,
												   final String connectionDescription, final String markdownConnectionDescription,
												   final boolean verifySslCertDefault, final String clientID, 
												   final String clientSecret, final String authorizationURL, final String authCodeForTokenURL,
												   final String tokenRefreshURL, final String tokenRefreshRequestFormat, final String redirectURI,
												   final boolean supportHeaderAuthorization, final boolean supportQueryStringAuthorization,
												   final boolean clientSecretRequired, final String apiTokenItemName, final String userAgent,
												   final Map<String, String> authCodeForTokenHeaders, final Map<String, String> tokenRefreshHeaders,
												   final List<String> priorClientIDs, final List<String> priortClientSecrets, final List<Integer> priorClientStates,
												   final String pkceCodeChallengeMethod, final int pkceCodeVerifierLength, final String authCodeForTokenRequestFormat) {
		// Arguments are forwarded positionally, including the three parallel prior-client lists,
		// so the order here must match the FMEOAuthV2Service constructor exactly.
		return new FMEOAuthV2Service(name, description, helpURL, 
				sourceWebServiceName, isDerivedWebService, isInstalledWebService,
				markdownDescription, connectionDescription, markdownConnectionDescription, 
				verifySslCertDefault, clientID, clientSecret, authorizationURL, authCodeForTokenURL,
				tokenRefreshURL,tokenRefreshRequestFormat, redirectURI, supportHeaderAuthorization, supportQueryStringAuthorization,
				clientSecretRequired, apiTokenItemName, userAgent, authCodeForTokenHeaders,tokenRefreshHeaders, 
				priorClientIDs, priortClientSecrets, priorClientStates,
				pkceCodeChallengeMethod, pkceCodeVerifierLength, authCodeForTokenRequestFormat);
	}
	
	@Override
	public IFMEOAuthV1Service createOAuthV1Service(final String name, 
												   final String description, final String helpURL,
												   final String sourceWebServiceName, final boolean isDerivedWebService,
												   final boolean isInstalledWebService, final String markdownDescription,
												   final String connectionDescription, final String markdownConnectionDescription,
												   final boolean verifySslCertDefault, final String consumerKey,
												   final String consumerSecret, final String requestTokenURL, final String accessTokenURL, 
												   final String authorizationURL, final String callbackURL) {
		// Unlike the basic, token and OAuth V2 service factories, this one passes the channel,
		// because the OAuth V1 service sends its own token requests through it.
		return new FMEOAuthV1Service(channel, name, description, helpURL, 
				sourceWebServiceName, isDerivedWebService, isInstalledWebService,
				markdownDescription, connectionDescription, markdownConnectionDescription, 
				verifySslCertDefault, consumerKey, consumerSecret, requestTokenURL, accessTokenURL, 
				authorizationURL, callbackURL);
	}

	@Override
	public IFMEWebService getWebService(final String name) throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICE");
		// Web service calls use fields with the ncws prefix, while named connection calls use the
		// nc prefix.
		request.appendString("ncwsname", name);

		return channel.genericRequest(request).getWebService();
	}

	@Override
	public void saveWebService(final IFMEWebService ws, final String originalName)
			throws FMEServerException {
		if (ws == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "ws", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_SAVE_WEBSERVICE");
		// The service object and originalName travel in one request; originalName is appended as
		// given beside the object.
		request.append("ncwsobject", ws);
		request.appendString("ncwsorigname", originalName);
		channel.genericRequest(request);
	}

	@Override
	public void deleteWebService(final String name) throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_DELETE_WEBSERVICE");
		// Deletion reads no reply; success is signalled only by the absence of an exception.
		request.appendString("ncwsname", name);
		channel.genericRequest(request);
	}

	@Override
	public List<String> getWebServiceNames(final FMEWebServiceType type)
			throws FMEServerException {
		if (type == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "type", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES");
		// Single type goes under ncwstype, while the list overload below uses ncwstypelist.
		request.appendString("ncwstype", type.toString());

		return channel.genericRequest(request).getStringList();
	}

	@Override
	public List<String> getWebServiceNames(final List<FMEWebServiceType> filters)
			throws FMEServerException {
		if (filters == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "filters", null));

		// Same conversion as getNamedConnections(List): list order is kept, and a null element
		// throws NullPointerException at toString().
		List<String> filterList = new ArrayList<String>();
		for (FMEWebServiceType filter : filters)
			filterList.add(filter.toString());

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES");
		request.appendStringList("ncwstypelist", filterList);

		return channel.genericRequest(request).getStringList();
	}

	@Override
	public List<IFMEWebService> getWebServices(final List<FMEWebServiceType> filters)
			throws FMEServerException {
		if (filters == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "filters", null));

		List<String> filterList = new ArrayList<String>();
		for (FMEWebServiceType filter : filters)
			filterList.add(filter.toString());

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICES");
		request.appendStringList("ncwstypelist", filterList);

		// Same filter field as getWebServiceNames(List), but the reply is read as full web service
		// objects.
		return channel.genericRequest(request).getWebServices();
	}
		
	@Override
	public Map<String, String> refreshAuthorizationInfo(final String name) throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_REFRESH_AUTHORIZATION_INFO");
		request.appendString("ncname", name);

		// The server's reply is returned as a string map; nothing held by this class is updated
		// with it.
		return channel.genericRequest(request).getStringMap();
	}

	@Override
	public boolean webServiceExists(final String name) throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_EXISTS_WEBSERVICE");
		request.appendString("ncwsname", name);

		return channel.genericRequest(request).getBoolean();
	}

	@Override
	public IFMEOAuthV1ServiceManager getOAuthV1ServiceManager() throws FMEServerException {
	    // The first call builds the manager from this object's resource helper and channel; later
	    // calls return that same instance.
	    if (oauthV1ServiceMgr == null) {
	        oauthV1ServiceMgr = new FMEOAuthV1ServiceManager (resource, channel);
	    }
	    return oauthV1ServiceMgr;
	}

	@Override
	public boolean databaseTypeExists(final String name) throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_EXISTS_DATABASETYPE");
		// Database type calls use their own ncdatabasetypename field, not ncname.
		request.appendString("ncdatabasetypename", name);

		return channel.genericRequest(request).getBoolean();
	}

	@Override
	public void deleteDatabaseType(final String name) throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_DELETE_DATABASETYPE");
		request.appendString("ncdatabasetypename", name);
		// As with the other delete call, the reply is ignored and only an exception reports
		// failure.
		channel.genericRequest(request);
	}

}
