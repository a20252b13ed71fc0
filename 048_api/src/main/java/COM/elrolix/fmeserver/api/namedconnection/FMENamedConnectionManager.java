/*
 * Implements the named connection manager on top of one server channel. Most query and update
 * methods follow one path: they reject a null argument with an FMEServerException whose text comes
 * from the resource helper, create a request message named by a fixed command string, append the
 * argument fields, send it through genericRequest, and read the matching typed value from the
 * reply. The create methods only call constructors of connection and service objects, handing some
 * of them the channel. The channel and resource helper are set once in the constructor and shared
 * by every method, while the OAuth 1.0 service manager is built on first request and cached.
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

/**
 *  This class manages named connection objects for a given FMEServer.
 */
public class FMENamedConnectionManager implements
		IFMENamedConnectionManager, IFMEServerMessageConstants {

	/**
	 * Builds and sends every request this manager issues, and is passed into the basic, token and
	 * OAuth connection objects and the OAuth 1.0 service built here.
	 */
	private IFMEServerChannel channel;
	/**
	 * Used to format the invalid-parameter message when an argument is null, and handed on to the
	 * OAuth 1.0 service manager.
	 */
	private FMEServerResourceHelper resource;

	/**
	 * Stays null until getOAuthV1ServiceManager first runs; from then on every call returns this
	 * same instance.
	 */
	private IFMEOAuthV1ServiceManager oauthV1ServiceMgr = null;

	/**
	 * Constructor for the FMENamedConnectionManager
	 */
	public FMENamedConnectionManager(FMEServerResourceHelper resourceHelper,
			IFMEServerChannel channel) throws FMEServerException {
		// Both references are stored as given, with no null check, so a null channel only fails
		// later, when a request method calls it.
		this.resource = resourceHelper;
		this.channel = channel;
	}

	@Override
	public IFMEDatabaseConnection createDatabaseNamedConnection(String name,
			String family, Map<String, String> nameValues) {
		// Unlike the other connection factories, the database connection receives no channel; this
		// method sends no request, and the object reaches the server only when passed to
		// addNamedConnection or updateNamedConnection.
		return new FMEDatabaseConnection(name, family, nameValues);
	}

	@Override
	public IFMEBasicConnection createBasicNamedConnection(String name,
			String family, String userName, String password, FMEHTTPAuthMethod authenticationMethod)  {
		// The channel is passed in with the credentials and HTTP authentication method; as with
		// every create method, the manager itself contacts the server at no point here.
		return new FMEBasicConnection(this.channel, name, family, userName,
				password, authenticationMethod);
	}

	@Override
	public IFMETokenConnection createTokenNamedConnection(String name,
			String family, Map<String, String> keyValues, String accessToken, long expiryTime)
			 {
		return new FMETokenConnection(this.channel, name, family, keyValues, accessToken, expiryTime);
	}
	
	@Override
	public IFMEOAuthV2Connection createOAuthV2NamedConnection(String name, 
			String family,
			String accessToken,
			String refreshToken,
			long expiryTime) {
		return new FMEOAuthV2Connection(channel,name,family,accessToken,refreshToken,expiryTime,"");
	}
	
	@Override
	public IFMEOAuthV1Connection createOAuthV1NamedConnection(String name, String family, String accessToken,
			String accessTokenSecret){
		return new FMEOAuthV1Connection(this.channel, name, family, accessToken, accessTokenSecret);
	}

	/**
	 * Sends NC_NAMES_GET with no filter fields appended; the directives map is not read, so the
	 * request is the same for any map, including null.
	 */
	@Override
	public List<String> getNamedConnectionNames(Map<String, String> directives)
			throws FMEServerException {
		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMES_GET"); //$NON-NLS-1$
		return this.channel.genericRequest(request).getStringList();
	}

	@Override
	public List<String> getNamedConnectionNames(FMENamedConnectionType type)
			throws FMEServerException {
		if (type == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "type", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMES_GET"); //$NON-NLS-1$
		// The filter is sent as the nctype field holding the enum constant's toString text.
		request.appendString("nctype", type //$NON-NLS-1$
				.toString());
		return this.channel.genericRequest(request).getStringList();
	}

	@Override
	public List<String> getNamedConnectionNames(String family)
			throws FMEServerException {
		if (family == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "family", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMES_GET"); //$NON-NLS-1$
		// The family is sent verbatim as ncfamily; only null is rejected, so an empty string is
		// still sent to the server.
		request.appendString("ncfamily", family); //$NON-NLS-1$
		return this.channel.genericRequest(request).getStringList();
	}

	@Override
	public List<IFMENamedConnection> getNamedConnections(
			Map<String, String> directives) throws FMEServerException {

		// Same unfiltered pattern as the name query, but the reply is parsed into connection
		// objects by getNamedConnections instead of a string list.
		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET"); //$NON-NLS-1$
		return this.channel.genericRequest(request).getNamedConnections();
	}

	@Override
	public List<IFMENamedConnection> getNamedConnections(
			FMENamedConnectionType type) throws FMEServerException {
		if (type == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "type", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET"); //$NON-NLS-1$
		request.appendString("nctype", type //$NON-NLS-1$
				.toString());
		return this.channel.genericRequest(request).getNamedConnections();
	}

	@Override
	public List<IFMENamedConnection> getNamedConnections(
			List<FMENamedConnectionType> types) throws FMEServerException {
		if (types == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "types", null)); //$NON-NLS-1$
		}

		// Each type becomes its toString text in the given order and is sent as one nctypelist
		// field; an empty list sends an empty list, and a null element throws NullPointerException
		// here, before any request exists.
		List<String> typeList = new ArrayList<String>();
		for (FMENamedConnectionType type : types) {
			typeList.add(type.toString());
		}
		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET"); //$NON-NLS-1$
		request.appendStringList("nctypelist", //$NON-NLS-1$
				typeList);
		return this.channel.genericRequest(request).getNamedConnections();
	}

	@Override
	public List<IFMENamedConnection> getNamedConnections(String family)
			throws FMEServerException {
		if (family == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "family", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET"); //$NON-NLS-1$
		request.appendString("ncfamily", family); //$NON-NLS-1$
		return this.channel.genericRequest(request).getNamedConnections();
	}

	@Override
	public IFMENamedConnection getNamedConnection(String name)
			throws FMEServerException {
		if (name == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTION_GET"); //$NON-NLS-1$
		// Looks up one connection by exact name under ncname; the reply is read with
		// getNamedConnection.
		request.appendString("ncname", name); //$NON-NLS-1$
		return this.channel.genericRequest(request).getNamedConnection();
	}

	@Override
	public IFMENamedConnection getNamedConnectionByNonce(String nonce)
			throws FMEServerException {
		if (nonce == null) {
			// This check builds its message with getMessageResourceString and an argument array
			// holding the parameter name and the null value, rather than getMessage.
			throw new FMEServerException(resource.getMessageResourceString(
					"QSInvalidParameter", //$NON-NLS-1$
					new Object[] { "nonce", nonce })); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTION_GET_NONCE"); //$NON-NLS-1$
		request.appendString("ncnonce", nonce //$NON-NLS-1$
				.toString());
		return this.channel.genericRequest(request).getNamedConnection();
	}

	@Override
	public void addNamedConnection(IFMENamedConnection namedConnection)
			throws FMEServerException {
		if (namedConnection == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", //$NON-NLS-1$
					"namedConnection", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTION_ADD"); //$NON-NLS-1$
		// The whole connection object is appended under ncobject, so its encoding is left to the
		// request message; the reply is not inspected, and any failure must come out of
		// genericRequest.
		request.append("ncobject", namedConnection); //$NON-NLS-1$
		this.channel.genericRequest(request);
	}

	@Override
	public void updateNamedConnection(IFMENamedConnection namedConnection)
			throws FMEServerException {
		if (namedConnection == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", //$NON-NLS-1$
					"namedConnection", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTION_UPDATE"); //$NON-NLS-1$
		// Identical to addNamedConnection except for the command string, so the server tells add
		// from update only by that command.
		request.append("ncobject", namedConnection); //$NON-NLS-1$
		this.channel.genericRequest(request);
	}

	@Override
	public boolean removeNamedConnection(String name) throws FMEServerException {
		if (name == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTION_REMOVE"); //$NON-NLS-1$
		request.appendString("ncname", name); //$NON-NLS-1$
		// Returns the boolean read from the reply; the manager itself never turns a false result
		// into an exception.
		return this.channel.genericRequest(request).getBoolean();
	}

	@Override
	public boolean namedConnectionExists(String name)
			throws FMEServerException {
		if (name == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTION_EXISTS"); //$NON-NLS-1$
		request.appendString("ncname", name); //$NON-NLS-1$
		// Same shape as removeNamedConnection, with the EXISTS command and no change requested.
		return this.channel.genericRequest(request).getBoolean();
	}

	@Override
	public IFMENamedConnectionSchema getNamedConnectionSchema(String family)
			throws FMEServerException {
		if (family == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "family", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONSCHEMA_GET"); //$NON-NLS-1$
		request.appendString("ncfamily", family); //$NON-NLS-1$
		// Unlike the list methods, the reply is parsed with the single-schema reader
		// getNamedConnectionsSchema.
		return this.channel.genericRequest(request).getNamedConnectionsSchema();
	}

	@Override
	public List<IFMENamedConnectionSchema> getNamedConnectionSchemas(
			Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONSCHEMAS_GET"); //$NON-NLS-1$
		// Sends no filter fields; the directives map is not read.
		return this.channel.genericRequest(request).getNamedConnectionsSchemas();
	}

	@Override
	public List<String> getNamedConnectionFamilyNames(
			Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONFAMILYNAMES_GET"); //$NON-NLS-1$
		return this.channel.genericRequest(request).getStringList();
	}

	@Override
	public IFMEBasicService createBasicService(String name, String description,
			String helpURL, String sourceWebServiceName,
			boolean isDerivedWebService, boolean isInstalledWebService,
			FMEHTTPAuthMethod authenticationMethod) {
		// The basic and token services are built without a channel, while createOAuthV1Service
		// below passes one in.
		return new FMEBasicService(name, description, helpURL,
				sourceWebServiceName, isDerivedWebService,
				isInstalledWebService, authenticationMethod);
	}

	@Override
	public IFMETokenService createTokenService(String name, String description,
			String helpURL, String sourceWebServiceName,
			boolean isDerivedWebService, boolean isInstalledWebService,
			String accessTokenURL, Map<String, String> keyDefinitions,
			String accessTokenRequestFormat, String accessTokenResponseFormat,
			String expiryTimeResponseFormat,
			String authorizationHeaderFormat,
			FMETimeType expiryTimeType, String expiryTimeFormat,
			Map<String,String> accessTokenHeaders) {
		return new FMETokenService(name, description, helpURL,
				sourceWebServiceName, isDerivedWebService,
				isInstalledWebService, accessTokenURL, keyDefinitions,
				accessTokenRequestFormat, accessTokenResponseFormat,
				expiryTimeResponseFormat, authorizationHeaderFormat,
				expiryTimeType, expiryTimeFormat,accessTokenHeaders);
	}
	
	@Override
	public IFMEOAuthV2Service createOAuthV2Service(
			String name, 
			String description, 
			String helpURL,
			String sourceWebServiceName,
			boolean isDerivedWebService, 
			boolean isInstalledWebService,
			String clientID,
			String clientSecret, 
			String authorizationURL,
			String authCodeForTokenURL, 
			String tokenRefreshURL, 
			String tokenRefreshRequestFormat,
			String redirectURI,
			boolean supportHeaderAuthorization,
			boolean supportQueryStringAuthorization,
			String apiTokenItemName)
	{
		return new FMEOAuthV2Service(
				name, 
				description, 
				helpURL,
				sourceWebServiceName,
				isDerivedWebService, 
				isInstalledWebService,
				clientID,
				clientSecret, 
				authorizationURL,
				authCodeForTokenURL, 
				tokenRefreshURL, 
				tokenRefreshRequestFormat,
				redirectURI,
				supportHeaderAuthorization,
				supportQueryStringAuthorization,
				apiTokenItemName);
	}
	
	@Override
	public IFMEOAuthV1Service createOAuthV1Service(
			String name, 
			String description, 
			String helpURL,
			String sourceWebServiceName, 
			boolean isDerivedWebService, 
			boolean isInstalledWebService,
			String consumerKey, 
			String consumerSecret,
			String requestTokenURL,
			String accessTokenURL,
			String authorizationURL,
			String callbackURL
			) {
		// Only this service factory hands the channel to the object it builds.
		return new FMEOAuthV1Service(
				this.channel,
				name, 
				description, 
				helpURL,
				sourceWebServiceName, 
				isDerivedWebService, 
				isInstalledWebService,
				consumerKey, 
				consumerSecret,
				requestTokenURL,
				accessTokenURL,
				authorizationURL,
				callbackURL
				);
	}
	
	@Override
	public IFMEWebService getWebService(String name) throws FMEServerException {
		if (name == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICE"); //$NON-NLS-1$
		// The name goes under ncwsname, the same field the delete and exists requests use.
		request.appendString("ncwsname", name); //$NON-NLS-1$
		return this.channel.genericRequest(request).getWebService();
	}
	
	@Override
	public void saveWebService(IFMEWebService ws, String originalName)
			throws FMEServerException {
		if (ws == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "ws", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_SAVE_WEBSERVICE"); //$NON-NLS-1$
		request.append("ncwsobject", ws); //$NON-NLS-1$
		// Only ws is checked; originalName is appended as given, even when null, next to the
		// serialized service under ncwsobject.
		request.appendString("ncwsorigname", originalName); //$NON-NLS-1$
		this.channel.genericRequest(request);
		
	}
	
	@Override
	public void deleteWebService(String name) throws FMEServerException {
		if (name == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_DELETE_WEBSERVICE"); //$NON-NLS-1$
		// Nothing is read from the reply.
		request.appendString("ncwsname", name); //$NON-NLS-1$
		this.channel.genericRequest(request);
	}
	
	@Override
	public List<String> getWebServiceNames(FMEWebServiceType type)
			throws FMEServerException {
		if (type == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "type", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES"); //$NON-NLS-1$
		request.appendString("ncwstype", type //$NON-NLS-1$
				.toString());
		return this.channel.genericRequest(request).getStringList();
	}
	
	@Override
	public List<String> getWebServiceNames(List<FMEWebServiceType> filters)
			throws FMEServerException {
		if (filters == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "filters", null)); //$NON-NLS-1$
		}

		// Same conversion as the connection type list: toString text in input order, an empty list
		// sent as empty, and a null element failing before the request is built.
		List<String> filterList = new ArrayList<String>();
		for (FMEWebServiceType filter : filters) {
			filterList.add(filter.toString());
		}
		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES"); //$NON-NLS-1$
		request.appendStringList("ncwstypelist", //$NON-NLS-1$
				filterList);
		return this.channel.genericRequest(request).getStringList();
	}
	
	@Override
	public List<IFMEWebService> getWebServices(List<FMEWebServiceType> filters)
			throws FMEServerException {
		if (filters == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "filters", null)); //$NON-NLS-1$
		}

		// Repeats the filter conversion above; the lists differ only in the reply reader,
		// getWebServices instead of getStringList.
		List<String> filterList = new ArrayList<String>();
		for (FMEWebServiceType filter : filters) {
			filterList.add(filter.toString());
		}
		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICES"); //$NON-NLS-1$
		request.appendStringList("ncwstypelist", //$NON-NLS-1$
				filterList);
		return this.channel.genericRequest(request).getWebServices();
	}
	

	@Override
	public Map<String, String> refreshAuthorizationInfo(String name) throws FMEServerException {
		if (name == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_REFRESH_AUTHORIZATION_INFO"); //$NON-NLS-1$
		request.appendString("ncname", name); //$NON-NLS-1$
		// The reply is returned as a string map, read with getStringMap.
		return this.channel.genericRequest(request).getStringMap();
	}
	
	@Override
	public boolean webServiceExists(String name)
			throws FMEServerException {
		if (name == null) {
			throw new FMEServerException(resource.getMessage(
					"QSInvalidParameter", "name", null)); //$NON-NLS-1$
		}

		IFMEServerRequestMessage request = this.channel
				.createRequestMessage("NC_NAMEDCONNECTIONS_EXISTS_WEBSERVICE"); //$NON-NLS-1$
		request.appendString("ncwsname", name); //$NON-NLS-1$
		// Returns the reply's boolean for the web service named under ncwsname.
		return this.channel.genericRequest(request).getBoolean();
	}

	@Override
	public IFMEOAuthV1ServiceManager getOAuthV1ServiceManager() throws FMEServerException {
		// Created lazily with the same resource helper and channel as this manager, so both send
		// their requests through one channel.
		if(this.oauthV1ServiceMgr == null){
			this.oauthV1ServiceMgr = new FMEOAuthV1ServiceManager(this.resource, this.channel);
		}
		return this.oauthV1ServiceMgr;
	}
}
