package COM.elrolix.fmeserver.api.namedconnection;

/**
 * Represents a web service that is configured for OAuth V2.
 * It holds all the relevant information required from 
 * the repository for the named connection to access
 * authorization servers.
 * 
 */
@SuppressWarnings("javadoc")
public interface IFMEOAuthV2Service extends IFMEWebService {
	/**
	 * Each getter pairs with a kXmlOAuthV2Service_ attribute in FMEWebService. The attribute for
	 * getAuthCodeForTokenURL is named authCodeForURL.
	 */
	String getClientID();
	String getClientSecret();
	String getAuthorizationURL();
	String getAuthCodeForTokenURL();
	String getTokenRefreshURL();
	String getTokenRefreshRequestFormat();
	String getRedirectURI();
	boolean supportHeaderAuthorization();
	boolean supportQueryStringAuthorization();
	String getApiTokenItemName();
}
