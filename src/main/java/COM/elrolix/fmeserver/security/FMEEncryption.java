package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKey;
import COM.elrolix.fmeserver.encryption.FMETransmissionEncryptionUtils;
import COM.elrolix.fmeserver.encryption.FMETransmissionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionConstants;
import COM.elrolix.fmeserver.encryption.RSAECBEncryption;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Password encryption for values handed to engines (workspace parameters, LDAP and shared
 * resource secrets): RSA with the keys of the transmission key file in KEY_PATH, in the
 * kUserEncryptionPrefixV4 form. The key file is read on first use.
 */
public final class FMEEncryption
{
	private static FMETransmissionKeyAccessorFile keyAccessor_ = null;

	private FMEEncryption() {
	}

	/**
	 * Encrypts a password with the public transmission key. Null, and a value that is already
	 * in the RSA form, are returned as given.
	 */
	public static String encryptPassword(String password) throws FMEServerException
	{
		if (password == null || password.startsWith(IFMEEncryptionConstants.kUserEncryptionPrefixV4)) {
			return password;
		}
		final FMEEncryptionKey key = getKey(true);
		try {
			return RSAECBEncryption.encrypt(password.getBytes(StandardCharsets.UTF_8), key.getName(), key.getBytes());
		} catch (Exception e) {
			throw new FMEServerException(e);
		}
	}

	/**
	 * Decrypts a password encrypted by encryptPassword with the private transmission key. A value
	 * that is not in the RSA form is returned as given.
	 */
	public static String decryptPassword(String password) throws FMEServerException
	{
		if (password == null || !password.startsWith(IFMEEncryptionConstants.kUserEncryptionPrefixV4)) {
			return password;
		}
		return new String(FMETransmissionEncryptionUtils.rsaDecryptDEK(password, getKey(false).getBytes()), StandardCharsets.UTF_8);
	}

	private static synchronized FMEEncryptionKey getKey(boolean publicKey) throws FMEServerException
	{
		if (keyAccessor_ == null) {
			final Configuration configuration = Configuration.configuration();
			if (configuration == null) {
				throw new FMEServerException("No transmission key is available.");
			}
			keyAccessor_ = new FMETransmissionKeyAccessorFile(configuration.getString(Configuration.PropertyKey.KEY_PATH)
					+ File.separator + IFMEEncryptionConstants.kTransmissionServerConfigKeyFileName,
					IFMEEncryptionConstants.kKeyFilePassword);
		}
		FMEEncryptionKey key = publicKey ? keyAccessor_.getPublicRSAKey() : keyAccessor_.getPrivateRSAKey();
		if (key == null) {
			// The key file may have been written since it was last read.
			try {
				keyAccessor_.refresh(null);
			} catch (FMEEncryptionException e) {
				throw new FMEServerException(e);
			}
			key = publicKey ? keyAccessor_.getPublicRSAKey() : keyAccessor_.getPrivateRSAKey();
		}
		if (key == null) {
			throw new FMEServerException("No transmission key is available.");
		}
		return key;
	}
}
