package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Whether an LDAP server can be reached, with a message.
 */
public interface IFMELdapServerStatus extends IEncodable
{
    public enum Status
    {
        Available,
        Unavailable,
        Pending
    }

    Status getStatus();

    void setStatus(Status status);

    String getStatusMessage();

    void setStatusMessage(String statusMessage);
}
