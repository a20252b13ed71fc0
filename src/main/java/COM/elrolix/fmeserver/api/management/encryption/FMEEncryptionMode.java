package COM.elrolix.fmeserver.api.management.encryption;

/**
 * How the server encrypts stored secrets. The constant name is what travels in messages.
 */
public enum FMEEncryptionMode {
    RESTRICTED,
    SECURE
}
