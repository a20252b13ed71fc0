/*
 * Hashes passwords and tokens as hex strings through Commons Codec. The version-1 scheme is SHA-1
 * over the fixed salt constant followed by the password. The version-2 scheme is SHA-256 over the
 * fixed salt bytes, then a per-user salt, then the password. checkPassword picks a scheme from the
 * stored version: at the current version the plain text goes straight through version 2. At any
 * other version the version-1 hex string becomes the version-2 input, so older hashes are checked
 * as version 2 applied over version 1.
 */
package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;

import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ArrayUtils;

public class FMEUserPasswordEncryption {

	/*
	 * Helper functions for encoding user password
	 */
	private static String encodePasswordV1(final String password)
	{
		// An empty password skips the digest and comes back as "".
		if (password.isEmpty()) return password;

	    return DigestUtils.sha1Hex(IFMESecurityConstants.kFMESalt + password);
	}
	
	public static byte[] generateSalt () {
		SecureRandom ranGen = new SecureRandom();
		byte[] rand = new byte[32];
		// Produces 32 fresh random bytes on each call; checkPassword expects this salt
		// Base64-encoded.
		ranGen.nextBytes(rand);
		return rand;
	}


	public static String encodePasswordV2(final String password, final byte[] salt)
	{
		byte[] combinedSalts = ArrayUtils.addAll(IFMESecurityConstants.kFMESalt.getBytes(), salt);
		byte[] passwordWithSalts = ArrayUtils.addAll(combinedSalts, password.getBytes());
		return DigestUtils.sha256Hex(passwordWithSalts);
	}
	
	/**
	 * Hashes a token with SHA-256; an empty token is returned unchanged.
	 * @param token
	 * @return
	 */

	public static String sha256HashToken(final String token) 
	{
		if (token.isEmpty()) return token;
		
		final byte[] tokenBytes = token.getBytes();

		return DigestUtils.sha256Hex(tokenBytes);
	}

	/*
	 * Checking a password against a hashed/version matching set of user account data
	 */
	public static boolean checkPassword(final String plainTextPassword, final FMEUserAccount user)
	{
		// The account's UID is passed as the Base64-encoded per-user salt.
		return checkPassword(plainTextPassword, user.getUserPasswordHash(), user.getUid(), user.getVersion());
	}


	public static boolean checkPassword(final String plainTextPassword, String passwordHash, String passwordSalt, int passwordVersion)
	{
		if (passwordVersion == IFMESecurityConstants.kFMEPasswordVersion) {
			byte[] decodedSalt = Base64.getDecoder().decode(passwordSalt);
			String sha2Hash = FMEUserPasswordEncryption.encodePasswordV2(plainTextPassword, decodedSalt);
			return sha2Hash.equals(passwordHash);
		}		
		else {
			// The salt is decoded the same way in both branches; only the input to
			// encodePasswordV2 differs.
			byte[] decodedSalt = Base64.getDecoder().decode(passwordSalt);
			String sha1Hash = FMEUserPasswordEncryption.encodePasswordV1(plainTextPassword);
			String sha2Hash = FMEUserPasswordEncryption.encodePasswordV2(sha1Hash, decodedSalt);
			return sha2Hash.equals(passwordHash);
		}
	}

}
