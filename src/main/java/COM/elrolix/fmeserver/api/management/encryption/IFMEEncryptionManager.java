package COM.elrolix.fmeserver.api.management.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;

/**
 * An interface for communicating with the FME Server Encryption subsystem for
 * the purpose of savely storing and retrieving the FME Server users' passwords.
 */
public interface IFMEEncryptionManager {
	/**
	 * Retrieve information about the current config settings for encryption.
	 * 
	 * @exception FMEServerException
	 *                Thrown if there is problem.
	 * @return The encryption info.
	 */
	public IFMEEncryptionInfo getInfo() throws FMEServerException;

	/**
	 * Retrieve a list of all keys recognized by the the FME Server Encryption
	 * Subsystem.
	 * 
	 * @exception FMEServerException
	 *                Thrown if there is problem.
	 * @return List<IFMEEncryptionKeyInfo> The list of keys.
	 */
	public List<IFMEEncryptionKeyInfo> getKeyInfos() throws FMEServerException;

	/**
	 * Download the encryption key file from the server (decrypting as it does
	 * so) to a local file with specified path. Note that all FME Server state-
	 * changing actions should wait until any interaction with the system is
	 * finished.
	 * 
	 * @param filePath
	 *            The file path to save the encryption key file to
	 * @exception FMEServerException
	 *                Thrown on any FME Server error including when no key file
	 *                is found on the server.
	 */
	public void downloadKeyFile(String filePath) throws FMEServerException;

	/**
	 * Upload the specified encryption key file to the server (encrypting it as
	 * it does so). This will only succeed if the filePath corresponds to a
	 * valid encryption key file recognized by the Encryption Subsystem. Note
	 * that all FME Server state-changing actions should wait until any
	 * interaction with the system is finished.
	 * 
	 * @param filePath
	 *            The file path to load the encryption key file from.
	 * @exception FMEServerException
	 *                Thrown on any FME Server error.
	 */
	public void uploadKeyFile(String filePath) throws FMEServerException;

	/**
	 * Causes FME Server to generate a new encryption key in the encryption key
	 * file on the server. Note that the operation will fail if a valid key is
	 * found already. Note that all FME Server state-changing actions should
	 * wait until any interaction with the system is finished.
	 * 
	 * @exception FMEServerException
	 *                Thrown on any FME Server error, including if a valid key
	 *                is found.
	 */
	public void generateKey() throws FMEServerException;

	/**
	 * Reset encryption to the system mode. This may leave all encrypted
	 * passwords containing null values for all user passwords. Note that all
	 * FME Server state- changing actions should wait until any interaction with
	 * the system is finished.
	 * 
	 * @exception FMEServerException
	 *                Thrown on any FME Server error.
	 */
	public void reset() throws FMEServerException;

	/**
	 * Retrieve the current status of the Encryption Subsystem.
	 * 
	 * @exception FMEServerException
	 *                Thrown on any FME Server error.
	 * @return The current status of the Encryption Subsystem.
	 */
	public IFMEEncryptionStatus getStatus() throws FMEServerException;

	/**
	 * Try to regenerate all FMEServer resource passwords so they are encrypted
	 * using the latest key. An option is available for deleting the keyfile.
	 * Note that all FME Server state-changing actions should wait until any
	 * interaction with the system is finished.
	 * 
	 * @param removeKeyFile
	 *            Deletes the key file if true.
	 * @exception FMEServerException
	 *                Thrown on any FME Server error.
	 */
	public void recrypt(boolean removeKeyFile) throws FMEServerException;

	/**
	 * Update the on-disk valid key with the in-memory key. Use this to generate
	 * a new valid key without changing the encryption mode.
	 * 
	 * <p>
	 * This command can be used periodically to aid in key recovery. Note that
	 * all FME Server state-changing actions should wait until any interaction
	 * with the system is finished.
	 * 
	 * @exception FMEServerException
	 *                Thrown on any FME Server error.
	 */
	public void refreshKey() throws FMEServerException;

	/**
	 * Start the encryption subsystem in "change encryption mode". This is only
	 * legal if the keyfile is valid and the encryption subsystem currently
	 * believes all user passwords are null. This command will allow a user to
	 * login and change their password using the web.
	 * 
	 * <p>
	 * Or when a user's systemid is null, they can login from a client api using
	 * the AUTHORIZE_WRITEPASSWORD call then change their password with the
	 * UPDATE_USER call.
	 * 
	 * <p>
	 * Note that the FME Server is locked to State-Changing when in this mode.
	 * Therefore, many API/web operations will be disallowed.
	 * 
	 * @exception FMEServerException
	 *                Thrown on any FME Server error.
	 */
	public void startEncryptionChange() throws FMEServerException;

	/**
	 * If in Change Encryption Mode, this will put the Encryption Subsystem into
	 * encrypt mode. At this point, FMEServer will reject attempts to write null
	 * passwords into the system. Note that all FME Server state-changing
	 * actions should wait until any interaction with the system is finished.
	 * 
	 * <p>
	 * This command is used at the end of the Change Encryption Mode
	 * transaction. All user passwords must have non-null values in order for
	 * this command to succeed.
	 * 
	 * @exception FMEServerException
	 *                Thrown on any FME Server error.
	 */
	public void endEncryptionChange() throws FMEServerException;
}
