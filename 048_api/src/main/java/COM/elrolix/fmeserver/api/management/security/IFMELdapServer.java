package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The API implements the data structure for holding information about FME
 * Server LDAP Server instances.
 *
 * @see IFMESecurityManager
 */
public interface IFMELdapServer extends IEncodable
{
    /**
     * Declaration order fixes ordinal() and the order of values(). Add new modes at the end if
     * anything depends on either.
     */
    public enum Encryption
    {
        /**
         * Enum.valueOf matches these names exactly and case-sensitively, so renaming a constant
         * breaks any text form produced with name() or toString().
         */
        None,
        Ssl,
        StartTls;
    }

    /**
     * The same rules as Encryption apply: order fixes ordinals, and only the exact spelled names
     * are accepted by valueOf.
     */
    public enum Authentication
    {
        Basic,
        Sasl,
        Sso;
    }

    /**
     * These are the keys of the map returned by getProperties, so each property holds at most one
     * value at a time. removeProperty takes only the key for the same reason.
     */
    public enum Property
    {
        /**
         * Every value is a plain String, including SsoPassword. Numbers or lists must be passed as
         * text, since getProperty and addProperty deal only in String.
         */
        SaslMechanism
        ,KdcAddress
        ,Realm
        ,NameAttribute
        ,FullNameAttribute
        ,GroupAttribute
        ,EmailAttribute
        ,SsoUsername
        ,SsoPassword;
    }

    /**
     * Returns name of this LDAP Server instance.
     *
     * @return String Name of this LDAP Server instance.
     */
    String getName();

    /**
     * Returns the host name of this LDAP Server instance.
     *
     * @return String Host name of this LDAP Server instance.
     */
    String getHost();

    /**
     * Sets the host name of this LDAP Server instance.
     *
     * @param host Host name of this LDAP Server instance.
     */
    void setHost(String host);

    /**
     * Returns the port number of this LDAP Server instance.
     *
     * @return int Port number of this LDAP Server instance.
     */
    int getPort();

    /**
     * Sets the port number of this LDAP Server instance.
     *
     * @param port Port number of this LDAP Server instance.
     */
    void setPort(int port);

    /**
     * Returns the encryption method of this LDAP Server instance.
     *
     * @return Encryption Encryption method of this LDAP Server instance.
     */
    Encryption getEncryption();

    /**
     * Sets the encryption method of this LDAP Server instance.
     *
     * @param encryption Encryption method of this LDAP Server instance.
     */
    void setEncryption(Encryption encryption);

    /**
     * Returns the authentication method of this LDAP Server instance.
     *
     * @return Authentication Authentication method of this LDAP Server instance.
     */
    Authentication getAuthentication();

    /**
     * Sets the authentication method of this LDAP Server instance.
     *
     * @param authentication Authentication method of this LDAP Server instance.
     */
    void setAuthentication(Authentication authentication);

    /**
     * Returns the search user name of this LDAP Server instance.
     *
     * @return String Search user name of this LDAP Server instance.
     */
    String getSearchUser();

    /**
     * Sets the search user name of this LDAP Server instance.
     *
     * @param searchUser Search user name of this LDAP Server instance.
     */
    void setSearchUser(String searchUser);

    /**
     * Returns the search password of this LDAP Server instance.
     *
     * @return String Search password of this LDAP Server instance.
     */
    String getSearchPassword();

    /**
     * Sets the search password of this LDAP Server instance.
     *
     * @param searchPassword Search password of this LDAP Server instance.
     */
    void setSearchPassword(String searchPassword);

    /**
     * Returns a list of all search bases for this LDAP Server instance.
     *
     * @return List<String> List of all search bases for this LDAP Server instance.
     */
    List<String> getSearchBases();

    /**
     * Adds a search base to this LDAP Server instance.
     *
     * @param searchBase Search base to add to this LDAP Server instance.
     */
    void addSearchBase(String searchBase);

    /**
     * Remove a search base from this LDAP Server instance.
     *
     * @param searchBase Search base to remove from this LDAP Server instance.
     */
    void removeSearchBase(String searchBase);

    /**
     * Remove all search bases from this LDAP Server instance.
     */
    void clearSearchBases();

    /**
     * Returns true if scheduled LDAP server synchronizations are enabled for this LDAP Server instance, otherwise,
     * false.
     *
     * @return boolean True if scheduled LDAP server synchronizations are enabled for this LDAP Server instance,
     *                 otherwise, false.
     */
    boolean getIsScheduledSyncEnabled();

    /**
     * Sets whether or not scheduled LDAP server synchronizations are enabled for this LDAP Server instance.
     *
     * @param enabled If true, enable scheduled LDAP server synchronizations for this LDAP Server instance,
     *                otherwise, disable.
     */
    void setIsScheduledSyncEnabled(boolean enabled);

    /**
     * The number of seconds between scheduled LDAP server synchronizations.
     *
     * @return int The number of seconds between scheduled LDAP server synchronizations.
     */
    int getScheduledSyncIntervalInSeconds();

    /**
     * Sets the number of seconds between scheduled LDAP server synchronizations.
     *
     * @param seconds The number of seconds between scheduled LDAP server synchronizations.
     */
    void setScheduledSyncIntervalInSeconds(int seconds);


    /**
     * Returns the last time an LDAP server synchronization was performed for this LDAP Server instance.
     *
     * @return Date Last time an LDAP server synchronization was performed for this LDAP Server instance.
     */
    Date getLastSynchronized();

    /**
     * Returns the value for the specified property.
     *
     * @return String Value for the specified property.
     */
    String getProperty(Property property);

    /**
     * Adds the specified value for this property.
     *
     * @param property Property for which the value will be added.
     * @param value Property value to be added.
     */
    void addProperty(Property property, String value);

    /**
     * Removes the value from the specified property.
     *
     * @param property Property for which the value will be removed.
     */
    void removeProperty(Property property);

    /**
     * Returns a Map holding property values where key is a proeprty,
     * and value is a value corresponding to this property.
     *
     * @return Map<Property, String> Map holding property values where key is a proeprty,
     *                               and value is a value corresponding to this property.
     */
    Map<Property, String> getProperties();

    /**
     * Synchronizes LDAP user accounts and roles that have had external changes within the LDAP directory.
     *
     * @throws FMEServerException If unable to synchronize LDAP user accounts and roles.
     */
    void synchronize() throws FMEServerException;

    /**
     * Returns information about the state of an LDAP server and its synchronization.
     *
     * @return {@link IFMELdapServerStatus} Information about the state of an LDAP server and its synchronization.
     * @throws FMEServerException If unable to retrieve information about the state of an LDAP server.
     */
    IFMELdapServerStatus getStatus() throws FMEServerException;

    /**
     * Returns an list of all LDAP user accounts managed by this LDAP server.
     *
     * @param filter Regular expression used to filter the user accounts returned by this method.
     * @return List<{@link IFMELdapUserAccount}> List of all LDAP user accounts managed by this LDAP server.
     * @throws FMEServerException If unable to fetch user accounts from this LDAP server.
     */
    List<IFMELdapUserAccount> getUserAccounts(String filter) throws FMEServerException;

    /**
     * Returns an list of LDAP user accounts managed by this LDAP server.
     *
     * @param filter Regular expression used to filter the user accounts returned by this method.
     * @param maxResults The maximum number of user accounts to return.
     * @return List<{@link IFMELdapUserAccount}> List of LDAP user accounts managed by this LDAP server.
     * @throws FMEServerException If unable to fetch user accounts from this LDAP server.
     */
    List<IFMELdapUserAccount> getUserAccounts(String filter, int maxResults) throws FMEServerException;

    /**
     * Returns the LDAP user account corresponding to the given user name, or null if the LDAP
     * user account does not exist on this LDAP server.
     *
     * @param userName User name corresponding to the LDAP user account to return.
     * @return LdapUserAccount The LDAP user account corresponding to the given user name, or null if the LDAP
     *                         user account does not exist on this LDAP server.
     * @throws FMEServerException If unable to fetch user accounts from this LDAP server.
     */
    IFMELdapUserAccount getUserAccount(String userName) throws FMEServerException;

    /**
     * Returns an list of all LDAP user roles managed by this LDAP server.
     *
     * @param filter Regular expression used to filter the user roles returned by this method.
     * @return List<{@link IFMELdapUserRole}> List of all LDAP user roles managed by this LDAP server.
     * @throws FMEServerException If unable to fetch user roles from this LDAP server.
     */
    List<IFMELdapUserRole> getUserRoles(String filter) throws FMEServerException;

    /**
     * Returns an list of LDAP user roles managed by this LDAP server.
     *
     * @param filter Regular expression used to filter the user roles returned by this method.
     * @param maxResults The maximum number of user roles to return.
     * @return List<{@link IFMELdapUserRole}> List of LDAP user roles managed by this LDAP server.
     * @throws FMEServerException If unable to fetch user roles from this LDAP server.
     */
    List<IFMELdapUserRole> getUserRoles(String filter, int maxResults) throws FMEServerException;

    /**
     * Returns the LDAP user role corresponding to the given user role name, or null if the LDAP
     * user role does not exist on this LDAP server.
     *
     * @param roleName User role name corresponding to the LDAP user role to return.
     * @return LdapUserRole The LDAP user role corresponding to the given user role name, or null if the LDAP
     *                      user role does not exist on this LDAP server.
     * @throws FMEServerException If unable to fetch user roles from this LDAP server.
     */
    IFMELdapUserRole getUserRole(String roleName) throws FMEServerException;
}
