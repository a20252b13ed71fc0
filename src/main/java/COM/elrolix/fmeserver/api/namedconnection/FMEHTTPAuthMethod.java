package COM.elrolix.fmeserver.api.namedconnection;

/**
 * HTTP authentication method of a basic connection or service. Written to XML as the constant
 * name and read back with valueOf.
 */
public enum FMEHTTPAuthMethod {
	BASIC, DIGEST, NTLM
}
