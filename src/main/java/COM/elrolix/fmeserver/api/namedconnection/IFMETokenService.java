package COM.elrolix.fmeserver.api.namedconnection;

import java.util.List;
import java.util.Map;

/**
 * Represents a web service that is configured for a client application
 * using tokens for authorization.  
 * Defines the required data for a services that creates tokens.
 * 
 *
 */
@SuppressWarnings("javadoc")
public interface IFMETokenService extends IFMEWebService {
	/**
	 * Gets the access url used to fetch the access token
	 * 
	 * @return access url
	 */
	String getAccessTokenURL();
	/**
	 * Gets the key definitions required to fetch the access token 
	 * This is a map of Key (i.e. "Key Definition","Label","Hint")
	 * 
	 * @return key definitions
	 */
	Map<String, String> getKeyDefinitions();

	/**
	 * Gets the parameters, each a JSON object in text. The list can be added to.
	 * 
	 * @return list of parameters
	 */
	List<String> getJsonParameters();

	/**
	 * Gets the access token's request format 
	 * @return access token request format
	 */
	String getAccessTokenRequestFormat();
	/**
	 * Gets the access token's response format
	 * 
	 * @return access token response format
	 */
	String getAccessTokenResponseFormat();
	/**
	 * Gets the expiry time's response format for the access token
	 * 
	 * @return expiry time response format
	 */
	String getExpiryTimeResponseFormat();
	/**
	 * Gets the authorization header format 
	 * 
	 * @return authorization header format
	 */
	String getAuthorizationHeaderFormat();
	/**
	 * Gets the expiry time type
	 * 
	 * @return expiry time type
	 */
	FMETimeType getExpiryTimeType();
	/**
	 * Gets the expiry time format
	 * 
	 * @return expiry time format
	 */
	String getExpiryTimeFormat();
	/**
	 * Gets access token headers 
	 * This is a map of Key,Value for headers
	 * 
	 * @return header map
	 */
	Map<String,String> getAccessTokenHeaders();
	boolean supportHeaderAuthorization();
	boolean supportQueryStringAuthorization();
	String getApiTokenItemName();
}
