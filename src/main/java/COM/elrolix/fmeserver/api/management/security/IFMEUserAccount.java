package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.UUID;

/**
 * The API implements the data structure for holding information about an FME
 * user account instance.
 *
 */
public interface IFMEUserAccount extends IEncodable
{
    /**
     * Returns the name of this user account.
     *
     * @return String Name of this user account.
     */
    String getUserName();

    /**
     * Sets the name of this user account.
     *
     * @param userName Name of this user account.
     */
    void setUserName(String userName);

    /**
     * Returns the optional full name user account.
     *
     * @return String The full name of this user account.
     */
    String getFullName();

    /**
     * Sets the optional full name.
     *
     * @param fullName The full name of this user account.
     */
    void setFullName(String fullName);

    /**
     * Sets the password of this user account instance.
     * If this method is not called for an existing user account, the password won't be
     * updated on the FME Server when the updateUserAccount method is called. See
     * {@link IFMESecurityManager#updateUserAccount} on how
     * to update a user account on FME Server.
     *
     * @param password Password of this user account.
     */
    void setPassword(String password);

    /**
     * Returns a list holding the roles that this user account is
     * assigned to.
     *
     * @return java.util.List<String> A list of the assigned user roles.
     */
    java.util.List<String> getAssignedUserRoles();

    /**
     * Sets the assigned roles for this user account instance.
     * See {@link IFMESecurityManager#updateUserAccount} on how to update
     * a user account on FME Server.
     *
     * @param roleNames {@code java.util.List<String>} of
     *        role names used by this account.
     */
    void setAssignedUserRoles(java.util.List<String> roleNames);

    /**
     * Returns an optional email address for this user account.
     *
     * @return Optional email address for this user account.
     */
    String getEmail();

    /**
     * Set an optional email address for this user account.
     *
     * @param email An optional email address for this user account.
     */
    void setEmail(String email);

    /**
     * Sets whether this user account is enabled.
     *
     * @param enabled Flag to determine whether an account can log in
     *        to FME server. <code>True</code> if the user is enabled;
     *        <code>false</code> otherwise.
     */
    void setIsEnabled(boolean enabled);

    /**
     * Check to see if this user account is enabled
     *
     * @return boolean If this user account is enabled return true; otherwise return false.
     */
    boolean getIsEnabled();

    /**
     * Indicates if the user account is either an System or Ldap account.
     *
     * @return {@link FMEUserAccountType} enum value
     */
    FMEUserAccountType getType();

    boolean isSystemAccount();

    UUID getId();

    void setIsSharingEnabled(boolean sharingEnabled);

    boolean getIsSharingEnabled();

    Date getPasswordModifiedDate();

    void setPasswordModifiedDate(Date date);

    boolean getIsPasswordExpired();

    boolean getIsPasswordChangeNeeded();

    void setIsPasswordChangeNeeded(boolean passwordChangeNeeded);
}
