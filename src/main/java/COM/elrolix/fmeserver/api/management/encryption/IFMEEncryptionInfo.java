package COM.elrolix.fmeserver.api.management.encryption;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * The server's current encryption mode.
 */
public interface IFMEEncryptionInfo extends IEncodable {
    FMEEncryptionMode getMode();
}
