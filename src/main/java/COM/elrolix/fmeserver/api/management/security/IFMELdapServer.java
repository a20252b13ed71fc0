package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents an LDAP server.
 */
public interface IFMELdapServer extends IEncodable {

    /**
     * Encryption types available for an LDAP server.
     */
    public enum Encryption {
        /** No encryption, only use given port. Eg LDAP:389  */
        None,
        /** SSL encryption, use Secure Socket Layer. Eg LDAPS:636 */
        Ssl,
        /**  Start TLS encryption, use port given and attempt to switch to SSL. Eg LDAP:389*/
        StartTls,
    }

    /**
     *  Authentication types available for an LDAP server.
     */
    public enum Authentication {
        /** Use credentials provided */
        Basic,
        /** Authenticate as the user using Kerberos protocol, also called "Sasl:GSSAPI" */
        Sasl,
        /** Authenticate as the Kerberos Service Account set in the search credentials.
         *   Also called "Kerberos" */
        Sso
    }

    /**
     * Optional properties available to set on an LDAP server.
     */
    public enum Property {
        /** Property specifies Kerberos sasl mechanism to use between FME Server and LDAP server */
        SaslMechanism,
        /** Address of the Key Distribution Center */
        KdcAddress,
        /** Realm name to use when authenticating */
        Realm,
        /** Channel Binding type to use when authenticating. Eg tls-endpoint */
        ChannelBinding,
        /** Name attribute to obtain from LDAP holding the username of a user. Eg sAMAccountName */
        NameAttribute,
        /** Full name attribute to obtain from LDAP holding the full name of a user. Eg Name */
        FullNameAttribute,
        /** Group attribute to search for when obtaining the roles/groups from LDAP. Eg memberOf */
        GroupAttribute,
        /** Email attribute to obtain from LDAP holding the email address of a user. Eg mail */
        EmailAttribute,
        /** Username used when the Authentication type of SSO is specified */
        SsoUsername,
        /** Password used when the Authentication type of SSO is specified  */
        SsoPassword,
        /** Redundant LDAP servers to connect to. */
        RedundantServers,
        /** Object class used to find user accounts on the LDAP server. */
        UserClass,
        /** Object class used to find user groups on the LDAP server. */
        GroupClass,
        /** Member-of attribute used when searching for user accounts. */
        MemberOfAttribute,
        /** Whether to use simple search. */
        UseSimpleSearch
    }

    /**
     * Returns the LDAP server's Id.
     */
    UUID getId();

    /**
     * The name used to identify the LDAP server.
     */
    String getName();

    /**
     * Hostname address of the LDAP server.
     */
    String getHost();

    /**
     * Hostname address of the LDAP server.
     */
    void setHost(String host);

    /**
     * Port number used to connect to the LDAP server.
     */
    int getPort();

    /**
     * Port number used to connect to the LDAP server.
     */
    void setPort(int port);

    /**
     * The type of encryption used to connect to the LDAP server.
     */
    Encryption getEncryption();

    /**
     * The type of encryption used to connect to the LDAP server.
     */
    void setEncryption(Encryption encryption);

    /**
     * The type of authentication used to connect to the LDAP server.
     */
    Authentication getAuthentication();

    /**
     * The type of authentication used to connect to the LDAP server.
     *  @param auth The authentication type.
     */
    void setAuthentication(Authentication auth);

    /**
     * LDAP Distinguished Name (DN) of user which can search the LDAP server.
     */
    String getSearchUser();

    /**
     * LDAP Distinguished Name (DN) of user which can search the LDAP server.
     */
    void setSearchUser(String dn);

    /**
     * Password of the user used for searching the LDAP server.
     */
    String getSearchPassword();

    /**
     * Password of the user used for searching the LDAP server.
     */
    void setSearchPassword(String password);

    /**
     * Returns a list of Distinguished Names (DNs) that are used to perform
     * searches.
     */
    List<String> getSearchBases();

    /**
     * Add a Distinguished Name (DN) that is used to perform searches (search base).
     */
    void addSearchBase(String searchBase);

    /**
     * Remove a Distinguished Name (DN) that is used to perform searches (search base).
     */
    void removeSearchBase(String searchBase);

    /**
     * Remove all Distinguished Names (DN) that is used to perform searches (search base).
     */
    void clearSearchBases();

    /**
     * Whether the automatic synchronization of user and group accounts on the LDAP server
     * is enabled.
     */
    boolean getIsScheduledSyncEnabled();

    /**
     * Set whether the automatic synchronization of user and group accounts on the LDAP server
     * is enabled.
     */
    void setIsScheduledSyncEnabled(boolean enabled);

    /**
     * Automatic sync occurs every so many seconds. Call to get the sync interval.
     */
    int getScheduledSyncIntervalInSeconds();

    /**
     * Automatic sync occurs every so many seconds. Call to set the sync interval.
     */
    void setScheduledSyncIntervalInSeconds(int seconds);

    /**
     * Returns the last time and date when an LDAP synchronization was performed
     * on the LDAP server.
     */
    Date getLastSynchronized();

    /**
     *
     * @param property The name of the property to be retrieved.
     * @return The value of the property requested, null if the property was not found.
     */
    String getProperty(Property property);

    /**
     *
     * @param property The name of the property to be set.
     * @param value The value of the property.
     */
    void addProperty(Property property, String value);

    /**
     *
     * @param property The name of the property to be removed.
     */
    void removeProperty(Property property);

    /**
     *
     * @return A map containing property names and associated values.
     */
    Map<Property, String> getProperties();

    /**
     * Returns the kind of LDAP server this entry describes. No setter is declared for it, so
     * callers cannot change the type through this interface.
     */
    FMELdapServerType getType();

    /**
     * Synchronize the FME Internal user and group database with the latest
     * ones on the LDAP server.
     *
     * @throws {@link FMEServerException} If the server is not valid
     */
    void synchronize() throws FMEServerException;

    /**
     * Retrieves the LDAP interaction status for the LDAP server.
     * @return the status.
     *
     * @throws {@link FMEServerException} If the server is not valid
     */
    IFMELdapServerStatus getStatus() throws FMEServerException;

    /**
     * Retrieves the user accounts populated from the LDAP server.
     * 
     * @return The user accounts
     * @throws {@link FMEServerException} If the server configuration is not valid
     */
    List<IFMELdapUserAccount> getUserAccounts(String filter) throws FMEServerException;

    /**
     * Retrieves the user accounts populated from the LDAP server.
     *
     * @return The user accounts
     * @throws {@link FMEServerException} If the server configuration is not valid
     */
    List<IFMELdapUserAccount> getUserAccounts(String filter, int limit) throws FMEServerException;

    /**
     * Retrieves the user account populated from the LDAP server.
     *
     * @return The user account
     * @throws {@link FMEServerException} If the server configuration is not valid
     */
    IFMELdapUserAccount getUserAccount(String dn) throws FMEServerException;

    /**
     * Retrieves the LDAP groups synchronized with the database.
     *
     * @return A list of the groups
     */
    List<IFMELdapUserRole> getUserRoles(String filter) throws FMEServerException;

    /**
     * Retrieves the LDAP groups synchronized with the database.
     *
     * @return A list of the groups
     */
    List<IFMELdapUserRole> getUserRoles(String filter, int limit) throws FMEServerException;

    /**
     * Retrieves the LDAP group synchronized with the database.
     *
     * @return The group
     */
    IFMELdapUserRole getUserRole(String dn) throws FMEServerException;
}
