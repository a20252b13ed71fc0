package COM.elrolix.fmeserver.api.namedconnection;

/**
 * Kinds of named connection. Requests carry the constant name (toString) and the server reads it
 * back with valueOf.
 */
public enum FMENamedConnectionType {
	DATABASE, BASIC, TOKEN, OAUTH, OAUTHV1
}
