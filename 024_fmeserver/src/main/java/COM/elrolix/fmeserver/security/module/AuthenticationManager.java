package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.security.LdapConnectionMap;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.digest.DigestUtils;

public class AuthenticationManager extends ManagerBase {
    private static final String SALT = "PASSWORD_SALT_PLACEHOLDER";

    private final LdapConnectionMap<LdapAuthenticationServer> ldapConnections_ =
            new LdapConnectionMap<LdapAuthenticationServer>(resBundle_) {
        public LdapAuthenticationServer createConnection(String ldapServerName,
                                                         IFMELdapServer server)
                throws FMEServerException {
            return new LdapAuthenticationServer(server, AuthenticationManager.this.resBundle_,
                    AuthenticationManager.this.msgLogger_);
        }
    };


    public AuthenticationManager(FMEServerDBAccess db,
                                 IFMEResourceBundle resBundle,
                                 MessageLogger msgLogger) {
        super(db, msgLogger, resBundle);
    }

    private static String encodePassword(String password) {
        return DigestUtils.shaHex(SALT + password);
    }

    private long dbAuthenticate(String userName, String password) throws SQLException {
        try (ResultSet results = db_.getUserAccountIDByNamePassword(userName, encodePassword(password))) {
            return results.next() ? results.getLong(1) : -1;
        }
    }

    private void update(String ldapServerName, IFMELdapServer ldapServer) throws FMEServerException {
        if (ldapServer == null && !ldapConnections_.contains(ldapServerName)) {
            return;
        }

        if (ldapConnections_.contains(ldapServerName)) {
            if (ldapServer == null) {
                ldapConnections_.delete(ldapServerName);
            } else {
                ldapConnections_.update(ldapServerName, ldapServer);
            }
        } else {
            ldapConnections_.create(ldapServerName, ldapServer);
        }
    }

    private long ldapAuthenticate(String userName, String password)
            throws SQLException, FMEServerException {
        String ldapServerName;
        long userAccountID;
        String ldapUserID;
        try (ResultSet results = db_.getLdapUserLink(userName)) {
            if (results.next()) {
                ldapServerName = results.getString(1);
                userAccountID = results.getLong(3);
                ldapUserID = results.getString(4);
            } else {
                return -1;
            }
        }

        IFMELdapServer ldapServer = db_.getLdapServerByName(ldapServerName);
        update(ldapServerName, ldapServer);
        if (ldapServer == null) return -1;

        if (ldapConnections_.retrieve(ldapServerName).authenticate(ldapUserID, password)) {
            return userAccountID;
        } else {
            return -1;
        }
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
            IFMELdapServer ldapServer = db_.getSsoLdapServer();
            if (ldapServer == null) return null;

            String ldapServerName = ldapServer.getName();
            update(ldapServerName, ldapServer);
            String ldapUserID = ldapConnections_.retrieve(ldapServerName).authenticate(token);

            try (ResultSet results = db_.getUserAccountNameByAuthenticationId(ldapServerName, ldapUserID)) {
                if (results.next()) return results.getString(1);
            }
        } catch (SingleSignOnException e) {
            throw new FMEServerException(e.getLocalizedMessage());
        }
        return null;
    }

    private List<String> roles(long userAccountID) throws SQLException {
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

    static class UserInfo {
        final String userName_;
        List<String> roles_ = new ArrayList<String>();
        UserInfo(String userName, List<String> roles) {
            userName_ = userName;
            roles_ = roles;
        }
    }

    private void ensureUserAccountEnabled(String userName)
            throws SQLException, FMEServerException {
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
            throw new FailedLoginException(exc.getLocalizedMessage());
        }
    }

    private UserInfo authenticateHelper(final String userName, final String password)
            throws FMEServerException {
        return execute(new Transaction<UserInfo>() {
            public UserInfo execute()
                    throws SQLException, FMEServerException {
                ensureUserAccountEnabled(userName);

                long userAccountID = dbAuthenticate(userName, password);
                if (userAccountID != -1) return new UserInfo(userName, roles(userAccountID));

                userAccountID = ldapAuthenticate(userName, password);
                if (userAccountID != -1) return new UserInfo(userName, roles(userAccountID));

                throw new FMEServerException("Failed to login");
            }
        });
    }

    UserInfo authenticateToken(String token, String clientAddress) throws LoginException {
        try {
            return authenticateTokenHelper(token, clientAddress);
        } catch (FMEServerException exc) {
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
                try (ResultSet results = AuthenticationManager.this.db_.getTokenAccountByToken(token)) {
                    if (results.next()) {
                        userName = results.getString(1);
                        dbClientAddress = results.getString(2);
                        dbExpirationDateInMillis = results.getTimestamp(3).getTime();
                    } else {
                        throw new FMEServerException("Failed to login");
                    }
                }

                ensureUserAccountEnabled(userName);

                boolean isLdapUser;
                try (ResultSet results = AuthenticationManager.this.db_.getLdapUserLink(userName)) {
                    isLdapUser = results.next();
                }

                if (dbClientAddress == null) dbClientAddress = "";
                boolean isClientMatch = isLdapUser || dbClientAddress.equals(clientAddress);
                boolean isExpired = nowInMillis > dbExpirationDateInMillis;
                if (isClientMatch && !isExpired) {
                    return new UserInfo(userName, roles(userName));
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
            throw new FailedLoginException(exc.getLocalizedMessage());
        }
    }

    private UserInfo authenticateSpnegoTokenHelper(final SpnegoToken spnegoToken) throws FMEServerException {
        return execute(new Transaction<UserInfo>() {
            public UserInfo execute()
                throws SQLException, FMEServerException {

                final String userName = ldapAuthenticate(spnegoToken);
                if (userName != null) {
                    ensureUserAccountEnabled(userName);
                    return new UserInfo(userName, roles(userName));
                }
                throw new FMEServerException("Failed to login");
            }
        });
    }
}
