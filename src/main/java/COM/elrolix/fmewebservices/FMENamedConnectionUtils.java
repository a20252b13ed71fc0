/*
 * Converts named connections, web services, web service types and HTTP authentication methods
 * between this package's interfaces and enums and the client API's classes. toNamedConnection
 * reads the fields common to every connection once. It then builds the API class that matches the
 * connection type, casting to the subtype interface to read that kind's credentials. The web
 * service overloads unwrap or wrap a definition, and the enum mappers translate by name with basic
 * as the fallback. Every member is static and no state is kept between calls.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.namedconnection.FMEBasicConnection;
import COM.elrolix.fmeserver.api.namedconnection.FMEDatabaseConnection;
import COM.elrolix.fmeserver.api.namedconnection.FMEHTTPAuthMethod;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1Connection;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV2Connection;
import COM.elrolix.fmeserver.api.namedconnection.FMETokenConnection;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebServiceType;

import java.util.LinkedHashMap;

/**
 * Converts named connections and web services between this package and the client API's types.
 */
public class FMENamedConnectionUtils
{
	/**
	 * Private so the class is never instantiated; it is used only through its static methods.
	 */
	private FMENamedConnectionUtils()
	{
	}

	/**
	 * @return the client API connection of the same kind, or null when the connection is null
	 */
	public static COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection toNamedConnection(IFMENamedConnection connection)
	{
		if (connection == null) {
			return null;
		}
		String id = connection.getId();
		String owner = connection.getOwnerName();
		String name = connection.getName();
		String family = connection.getFamily();
		// A fresh LinkedHashMap gives the API object its own map, in the source map's iteration
		// order.
		LinkedHashMap<String, String> keyValues = new LinkedHashMap<>(connection.getKeyValues());
		switch (connection.getConnectionType()) {
			case FME_NC_TYPE_DATABASE:
				return new FMEDatabaseConnection(id, owner, name, family, keyValues);
			case FME_NC_TYPE_BASIC:
				// The cast relies on the reported connection type matching the object's interface;
				// a mismatch throws ClassCastException.
				IFMEBasicConnection basic = (IFMEBasicConnection) connection;
				// The auth method goes through the toHTTPAuthMethod overload that matches the
				// getter's type, so a null method stays null.
				return new FMEBasicConnection(null, id, owner, name, family, basic.getUserName(), basic.getPassword(),
						toHTTPAuthMethod(basic.getAuthenticationMethod()));
			case FME_NC_TYPE_TOKEN:
				IFMETokenConnection token = (IFMETokenConnection) connection;
				return new FMETokenConnection(null, id, owner, name, family, keyValues, token.getAccessToken(), token.getExpiryTime());
			case FME_NC_TYPE_OAUTH:
				IFMEOAuthV2Connection oauth = (IFMEOAuthV2Connection) connection;
				// This constructor takes no id or owner, so they and the code verifier are set on
				// the object after it is built.
				FMEOAuthV2Connection apiOAuth = new FMEOAuthV2Connection(null, name, family, oauth.getAccessToken(), oauth.getRefreshToken(),
						oauth.getExpiryTime(), oauth.getNonce(), keyValues);
				apiOAuth.setID(id);
				apiOAuth.setOwner(owner);
				apiOAuth.setCodeVerifier(oauth.getCodeVerifier());
				return apiOAuth;
			// Every type not matched above is handled as OAuth v1, and a connection that is not an
			// IFMEOAuthV1Connection fails the cast here.
			default:
				IFMEOAuthV1Connection oauthV1 = (IFMEOAuthV1Connection) connection;
				return new FMEOAuthV1Connection(null, id, owner, name, family, oauthV1.getAccessToken(), oauthV1.getAccessTokenSecret());
		}
	}

	/** The client API definition of the web service. */
	public static COM.elrolix.fmeserver.api.namedconnection.IFMEWebService toWebService(IFMEWebService ws)
	{
		// Inverse of the overload below: it returns the definition that the wrapper holds.
		return ws == null ? null : ws.getDefinition();
	}

	/** The web service of this package for a client API definition, or null for one of no known kind. */
	public static IFMEWebService toWebService(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService ws)
	{
		return ws == null ? null : FMEWebServiceDefinition.of(ws);
	}

	/**
	 * TOKEN, OAUTHV2 and OAUTHV1 map by name and any other value becomes basic; a null type makes
	 * the switch throw NullPointerException.
	 */
	public static FMEWSTypes.FME_WebServiceType toWebServiceType(FMEWebServiceType type)
	{
		switch (type) {
			case TOKEN: return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_TOKEN;
			case OAUTHV2: return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_OAUTHV2;
			case OAUTHV1: return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_OAUTHV1;
			default: return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_BASIC;
		}
	}

	/**
	 * Null returns null; DIGEST and NTLM map by name and every other method becomes basic.
	 */
	public static FMEWSTypes.FME_HTTPAuthMethod toHTTPAuthMethod(FMEHTTPAuthMethod method)
	{
		if (method == null) {
			return null;
		}
		switch (method) {
			case DIGEST: return FMEWSTypes.FME_HTTPAuthMethod.FME_HTTP_AUTH_DIGEST;
			case NTLM: return FMEWSTypes.FME_HTTPAuthMethod.FME_HTTP_AUTH_NTLM;
			default: return FMEWSTypes.FME_HTTPAuthMethod.FME_HTTP_AUTH_BASIC;
		}
	}

	/**
	 * Reverse of the method above with the same null and fallback rules, so a method converted one
	 * way and back comes out unchanged.
	 */
	public static FMEHTTPAuthMethod toHTTPAuthMethod(FMEWSTypes.FME_HTTPAuthMethod method)
	{
		if (method == null) {
			return null;
		}
		switch (method) {
			case FME_HTTP_AUTH_DIGEST: return FMEHTTPAuthMethod.DIGEST;
			case FME_HTTP_AUTH_NTLM: return FMEHTTPAuthMethod.NTLM;
			default: return FMEHTTPAuthMethod.BASIC;
		}
	}
}
