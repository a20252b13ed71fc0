package COM.elrolix.fmeserver.api.namedconnection;

/**
 * Kinds of web service, one per service class. Requests carry the constant name (toString) and
 * the server reads it back with valueOf.
 */
public enum FMEWebServiceType {
	BASIC, TOKEN, OAUTHV2, OAUTHV1
}
