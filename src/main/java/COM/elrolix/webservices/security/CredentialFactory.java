package COM.elrolix.webservices.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns credentials into the value of an HTTP Authorization header and back:
 * "Basic base64(user:password)" or "fmetoken token=TOKEN".
 */
public final class CredentialFactory
{
	private static final String kBasic = "Basic ";
	private static final String kToken = "fmetoken token=";

	private CredentialFactory()
	{
	}

	public static String serialize(Credential credential)
	{
		if (credential instanceof TokenCredential)
			return kToken + ((TokenCredential) credential).token();
		return kBasic + Base64.getEncoder().encodeToString(
			(credential.getUserName() + ':' + credential.getPassword()).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the credential of the header value, or null when it is of neither form.
	 */
	public static Credential deserialize(String authorization, String clientAddress)
	{
		if (authorization == null)
			return null;
		final String value = authorization.trim();
		if (value.regionMatches(true, 0, kToken, 0, kToken.length()))
			return new TokenCredential(null, value.substring(kToken.length()).trim(), clientAddress);
		if (value.regionMatches(true, 0, kBasic, 0, kBasic.length())) {
			final String pair;
			try {
				pair = new String(Base64.getDecoder().decode(value.substring(kBasic.length()).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return null;
			}
			final int colon = pair.indexOf(':');
			return colon < 0 ? null : new Credential(pair.substring(0, colon), pair.substring(colon + 1));
		}
		return null;
	}
}
