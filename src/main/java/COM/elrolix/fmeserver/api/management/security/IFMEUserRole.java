package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.UUID;

/**
 * The API implements the data structure for holding information about an FME
 * user role instance.
 *
 */
public interface IFMEUserRole extends IEncodable
{
    /**
     * Returns the name of this user role.
     *
     * @return String Name of this user role.
     */
    String getName();

    /**
     * Sets the name of this user role.
     *
     * @param name Name of this user role.
     */
    void setName(String name);

    /**
     * Returns a list holding the user accounts that this user role is
     * assigned to.
     *
     * @return java.util.List<String> A list of the assigned user accounts.
     */
    java.util.List<String> getAssignedUserAccounts();

    /**
     * Sets the assigned user accounts for this user role instance.
     *
     * @param userNames {@code java.util.List<String>} of
     *        user account names used by this role.
     */
    void setAssignedUserAccounts(java.util.List<String> userNames);

    /**
     * Indicates if the role is either an System role or Ldap role.
     *
     * @return {@link FMEUserRoleType} enum value
     */
    FMEUserRoleType getType();

    UUID getId();
}
