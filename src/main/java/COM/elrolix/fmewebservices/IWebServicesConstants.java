package COM.elrolix.fmewebservices;

/**
 * Names of the stored fields of named connections, also the keys of the map that a refresh of a
 * connection's authorization returns.
 */
public interface IWebServicesConstants
{
	String kNCUserName = "USER_NAME";
	String kNCPassword = "PASSWORD";
	String kNCAuthenticationMethod = "AUTHENTICATION_METHOD";
	String kNCAccessToken = "ACCESS_TOKEN";
	String kNCAccessTokenSecret = "ACCESS_TOKEN_SECRET";
	String kNCRefreshToken = "REFRESH_TOKEN";
	String kNCExpiryTime = "EXPIRY_TIME";
	String kNCCodeVerifier = "CODE_VERIFIER";
}
