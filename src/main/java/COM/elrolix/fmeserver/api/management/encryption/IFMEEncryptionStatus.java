package COM.elrolix.fmeserver.api.management.encryption;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Progress of a change of encryption: whether it is complete, and a message.
 */
public interface IFMEEncryptionStatus extends IEncodable {
    boolean isComplete();

    String getMessage();
}
