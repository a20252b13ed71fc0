/*
 * Holds the key name for the encryption-change-in-progress flag.
 */
package COM.elrolix.fmeserver.encryption;

public interface IEncryptionConstants {

	public static final String kKeyEncChangeInProg = "enc_change_in_prog";
}
