package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.UUID;

/**
 * One earlier password of a user account: its hash, salt and hashing version.
 */
public interface IFMEPasswordHistory extends IEncodable
{
    UUID getAccountID();

    void setAccountID(UUID accountID);

    String getHash();

    String getSalt();

    Date getCreatedDate();

    int getVersion();
}
