package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;

/**
 * A group found on an LDAP server, its members, and the server role linked to it, if any.
 */
public interface IFMELdapUserRole extends IEncodable
{
    String getServer();

    String getName();

    String getDistinguishedName();

    List<String> getMemberDistinguishedNames();

    List<String> getMemberNames();

    boolean hasLinkedRole();

    String getLinkedRoleName();
}
