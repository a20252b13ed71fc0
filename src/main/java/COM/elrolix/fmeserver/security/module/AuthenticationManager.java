/*
 * Checks login credentials against the server database and linked LDAP servers and returns the
 * account id, name, token and role names in a UserInfo. Each of the three entry methods runs its
 * work in one database transaction through execute from ManagerBase and turns an
 * FMEServerException into a LoginException. Password logins try the stored hash first and fall
 * back to LDAP, token logins look up the hashed token, and SPNEGO logins go through the SSO LDAP
 * server. LDAP connections come from a map that creates them through the createConnection override
 * set up in the constructor.
 */
package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.security.CredentialChangeNeededException;
import COM.elrolix.fmeserver.security.FMEUserPasswordEncryption;
import COM.elrolix.fmeserver.security.LdapConnectionMap;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationManager extends ManagerBase {
    /**
     * Holds one LdapAuthenticationServer per LDAP server name, created by the override below when
     * the map needs one.
     */
    private final LdapConnectionMap<LdapAuthenticationServer> ldapConnections_;

    public AuthenticationManager(FMEServerDBConnectionPool pool,
                                 IFMEResourceBundle resBundle,
                                 MessageLogger msgLogger,
                                 IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(pool, msgLogger, resBundle);
        // The anonymous subclass captures keyAccessor and pool and reads resBundle_ and
        // msgLogger_, which the super call has already set.
        ldapConnections_ = new LdapConnectionMap<LdapAuthenticationServer>() {
            @Override
            public LdapAuthenticationServer createConnection(String ldapServerName,
                                                             IFMELdapServer server, long updated) {
                return new LdapAuthenticationServer(server, updated, resBundle_, msgLogger_, keyAccessor, pool);
            }
        };
    }

    /**
     * @return true if more than daysUntilExpiration days have passed since the password was set
     */
    public static boolean isPasswordExpired(Date passwordModifiedDate, long daysUntilExpiration) {
        // A null modified date never counts as expired. Example: with 90 days the password expires
        // only once the current time is strictly past the set time plus 90 days in milliseconds;
        // with 0 days it expires one millisecond after being set.
        return passwordModifiedDate != null &&
                System.currentTimeMillis() > passwordModifiedDate.getTime() + TimeUnit.DAYS.toMillis(daysUntilExpiration);
    }

    /**
     * Checks the password against the stored hash. A right password of an account that must
     * change it, or whose password has expired, fails with the matching LoginException as cause.
     * @return the account id, or null if the account has no stored password or it does not match
     */
    private UUID dbAuthenticate(String userName, String password) throws SQLException, FMEServerException {
        FMEUserAccount account = (FMEUserAccount) db_.getUserAccountHelper(userName);
        // A missing account, an empty hash or uid, or a wrong password all give null so the caller
        // can try LDAP next; the short-circuit means checkPassword only runs on an account that
        // has a hash.
        if (account == null || StringUtils.isEmpty(account.getUserPasswordHash()) || StringUtils.isEmpty(account.getUid())
                || !FMEUserPasswordEncryption.checkPassword(password, account)) {
            return null;
        }
        // Checked only after the password matched, so a wrong password never reveals that a change
        // is needed.
        if (account.getIsPasswordChangeNeeded()) {
            // Wrapping the LoginException subclass as the cause lets authenticate rethrow it
            // unchanged.
            throw new FMEServerException(userName, new CredentialChangeNeededException(userName));
        }
        IFMEPasswordExpirationConfig config = db_.getPasswordExpirationConfig();
        // Expiration applies only to system accounts and only while it is enabled in the
        // configuration.
        if (account.isSystemAccount() && config.getIsPasswordExpirationEnabled()
                && isPasswordExpired(account.getPasswordModifiedDate(), config.getDaysUntilExpiration())) {
            throw new FMEServerException(userName, new CredentialExpiredException(userName));
        }
        return account.getId();
    }

    /**
     * Binds to the LDAP server the account is linked to.
     * @return true if the account is linked and the server accepts the password
     */
    private boolean ldapAuthenticate(String userName, String password)
            throws SQLException, FMEServerException {
        String ldapServerName;
        long updated;
        String authenticationID;
        // Only the first link row is read: column 1 is the server name, 3 its update stamp and 5
        // the id to bind with; the result set is closed before the server lookup.
        try (ResultSet results = db_.getLdapUserLink(userName)) {
            if (results.next()) {
                ldapServerName = results.getString(1);
                updated = results.getLong(3);
                authenticationID = results.getString(5);
            } else {
                // An account without an LDAP link fails here, and the caller then reports a failed
                // login.
                return false;
            }
        }

        IFMELdapServer ldapServer = db_.getLdapServerByName(ldapServerName);
        // A null connection from the map counts as a failed login.
        LdapAuthenticationServer connection = ldapConnections_.refresh(ldapServerName, updated, ldapServer);
        return connection != null && connection.authenticate(authenticationID, password);
    }

    /**
     * Authenticates the supplied SPNEGO token against the SSO LDAP server and
     * returns the name of the matching user account.
     * @param token The token received from the client.
     * @return The user account name, or null if there is no SSO LDAP server or
     *         no matching user account.
     */
    private String ldapAuthenticate(SpnegoToken token) throws SQLException, FMEServerException {
        try {
            // Null means no SSO LDAP server is configured; otherwise element 0 is the server name
            // and element 1 its update stamp as a Long.
            Object[] ssoServer = db_.getSsoLdapServer();
            if (ssoServer == null) return null;

            String ldapServerName = (String) ssoServer[0];
            IFMELdapServer ldapServer = db_.getLdapServerByName(ldapServerName);
            LdapAuthenticationServer connection = ldapConnections_.refresh(ldapServerName, (Long) ssoServer[1], ldapServer);
            if (connection == null) return null;
            String ldapUserID = connection.authenticate(token);

            // Maps the LDAP user id to the account name; with no matching row the method falls
            // through and returns null.
            try (ResultSet results = db_.getUserAccountNameByAuthenticationId(ldapServerName, ldapUserID)) {
                if (results.next()) return results.getString(1);
            }
        } catch (SingleSignOnException e) {
            // authenticateSpnegoToken hands the cause on, so the client gets the response token.
            throw new FMEServerException(e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Role names from column 1 in result order; an account with no roles gives an empty list.
     */
    private List<String> roles(UUID userAccountID) throws SQLException {
        try (ResultSet results = db_.getAssignedUserRolesByUserAccountID(userAccountID)) {
            List<String> roles = new ArrayList<String>();
            while (results.next()) roles.add(results.getString(1));
            return roles;
        }
    }

    private List<String> roles(String userName) throws SQLException {
        try (ResultSet results = db_.getAssignedUserRolesByUserName(userName)) {
            List<String> roles = new ArrayList<String>();
            while (results.next()) roles.add(results.getString(1));
            return roles;
        }
    }

    /**
     * token_ is set only by token logins; password and SPNEGO logins leave it null.
     */
    static class UserInfo {
        final UUID id_;
        final String userName_;
        final String token_;
        /**
         * The initializer is always replaced by the constructor, so roles_ is whatever list the
         * caller passed.
         */
        List<String> roles_ = new ArrayList<String>();
        UserInfo(UUID id, String userName, String token, List<String> roles) {
            id_ = id;
            userName_ = userName;
            token_ = token;
            roles_ = roles;
        }
    }

    private UUID userAccountID(String userName) throws SQLException, FMEServerException {
        // An empty result becomes the same generic failure as a wrong password.
        return db_.getUserAccountID(userName).orElseThrow(() -> new FMEServerException("Failed to login"));
    }

    private void ensureUserAccountEnabled(String userName)
            throws SQLException, FMEServerException {
        // An unknown name gives "Failed to login" and a disabled account "Account is disabled";
        // both reach the caller as a FailedLoginException.
        try (ResultSet results = db_.getUserAccountIsEnabledByName(userName)) {
            if (results.next()) {
                if (!results.getBoolean(1)) throw new FMEServerException("Account is disabled");
            } else {
                throw new FMEServerException("Failed to login");
            }
        }
    }

    public UserInfo authenticate(String userName, String password) throws LoginException {
        try {
            return authenticateHelper(userName, password);
        } catch (FMEServerException exc) {
            // Passes through the change-needed or expired exception set by dbAuthenticate, so
            // callers can tell those cases apart from a plain failure.
            if (exc.getCause() instanceof LoginException) throw (LoginException) exc.getCause();
            throw new FailedLoginException(exc.getLocalizedMessage());
        }
    }

    private UserInfo authenticateHelper(final String userName, final String password)
            throws FMEServerException {
        return execute(new Transaction<UserInfo>() {
            public UserInfo execute()
                    throws SQLException, FMEServerException {
                // Runs first, so a disabled or unknown account is refused before any password
                // check.
                ensureUserAccountEnabled(userName);

                UUID userAccountID = dbAuthenticate(userName, password);
                if (userAccountID != null) return new UserInfo(userAccountID, userName, null, roles(userAccountID));

                // LDAP is tried only when the database check returned null; a change-needed or
                // expired password throws before this point.
                if (ldapAuthenticate(userName, password)) {
                    // The id is looked up separately because the LDAP check returns only a
                    // boolean.
                    userAccountID = userAccountID(userName);
                    return new UserInfo(userAccountID, userName, null, roles(userAccountID));
                }

                throw new FMEServerException("Failed to login");
            }
        });
    }

    UserInfo authenticateToken(String token, String clientAddress) throws LoginException {
        try {
            return authenticateTokenHelper(token, clientAddress);
        } catch (FMEServerException exc) {
            // Unlike the other entries, every failure here becomes a FailedLoginException with the
            // message only.
            throw new FailedLoginException(exc.getLocalizedMessage());
        }
    }

    private UserInfo authenticateTokenHelper(final String token, final String clientAddress)
            throws FMEServerException {
        return execute(new Transaction<UserInfo>() {
            public UserInfo execute()
                    throws SQLException, FMEServerException {
                long nowInMillis = System.currentTimeMillis();
                String userName;
                String dbClientAddress;
                long dbExpirationDateInMillis;
                // Only the hash of a token is stored.
                try (ResultSet results = AuthenticationManager.this.db_.getTokenAccountByToken(
                        FMEUserPasswordEncryption.sha256HashToken(token))) {
                    // Column 1 is the user name, 2 the client address the token was issued for and
                    // 3 its expiry time.
                    if (results.next()) {
                        userName = results.getString(1);
                        dbClientAddress = results.getString(2);
                        dbExpirationDateInMillis = results.getTimestamp(3).getTime();
                    } else {
                        throw new FMEServerException("Failed to login");
                    }
                }

                // A valid token of a disabled account still fails.
                ensureUserAccountEnabled(userName);

                boolean isLdapUser;
                try (ResultSet results = AuthenticationManager.this.db_.getLdapUserLink(userName)) {
                    // The user counts as LDAP-linked if any link row exists.
                    isLdapUser = results.next();
                }

                // A null stored address is treated as empty, so it matches only an empty client
                // address.
                if (dbClientAddress == null) dbClientAddress = "";
                // LDAP-linked users skip the client address check.
                boolean isClientMatch = isLdapUser || dbClientAddress.equals(clientAddress);
                // Example: with an expiry of 1000 ms, a login at 1000 ms passes and one at 1001 ms
                // fails; the time is taken once at the start of the transaction.
                boolean isExpired = nowInMillis > dbExpirationDateInMillis;
                if (isClientMatch && !isExpired) {
                    // Roles are looked up by user name here, and the presented token is returned
                    // with the user.
                    return new UserInfo(userAccountID(userName), userName, token, roles(userName));
                } else {
                    throw new FMEServerException("Failed to login");
                }
            }
        });
    }

    UserInfo authenticateSpnegoToken(SpnegoToken token) throws LoginException {
        try {
            return authenticateSpnegoTokenHelper(token);
        } catch (FMEServerException exc) {
            // Rethrows the cause when it is a LoginException, such as one wrapped from the SSO
            // server check.
            if (exc.getCause() instanceof LoginException) throw (LoginException) exc.getCause();
            throw new FailedLoginException(exc.getLocalizedMessage());
        }
    }

    private UserInfo authenticateSpnegoTokenHelper(final SpnegoToken spnegoToken) throws FMEServerException {
        return execute(new Transaction<UserInfo>() {
            public UserInfo execute()
                throws SQLException, FMEServerException {

                // Null covers no SSO server, no connection and no matching account alike.
                final String userName = ldapAuthenticate(spnegoToken);
                if (userName != null) {
                    // The enabled check runs only once the account name is known from the SPNEGO
                    // token.
                    ensureUserAccountEnabled(userName);
                    return new UserInfo(userAccountID(userName), userName, null, roles(userName));
                }
                throw new FMEServerException("Failed to login");
            }
        });
    }
}
