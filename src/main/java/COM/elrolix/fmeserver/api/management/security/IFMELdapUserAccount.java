package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * A user account found on an LDAP server, and the server account linked to it, if any.
 */
public interface IFMELdapUserAccount extends IEncodable
{
    String getServer();

    String getUserName();

    String getFullName();

    String getEmailAddress();

    String getDistinguishedName();

    String getAuthenticationId();

    boolean hasLinkedAccount();

    String getLinkedAccountName();
}
