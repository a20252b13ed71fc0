/*
 * Manages user accounts, roles, tokens, permission categories, application resources, permissions,
 * actions and per-user UI settings stored in the server database, and works out which resources
 * and categories a set of roles can reach. Public methods hand their database work as lambdas to
 * execute from ManagerBase. Inside those lambdas, private helpers read result-set columns by
 * position and raise NOT_FOUND, CONFLICT or UNPROCESSABLE_REQUEST exceptions. Creating or updating
 * an account gives it a default role whose ID equals the account ID and whose name is "user:" plus
 * the account name. A restricted token gets an internal role named "token:" plus the user name, a
 * dot and the token name. Grants link a role and a permission to a category or resource, and
 * updates replace them by deleting old rows before inserting new ones; password changes hash with
 * a fresh salt, append history, trim stale history and disable the user's other session tokens.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.management.security.FMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.FMECategory;
import COM.elrolix.fmeserver.api.management.security.FMEPasswordHistory;
import COM.elrolix.fmeserver.api.management.security.FMEPermission;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPasswordHistory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthenticationException;
import COM.elrolix.fmeserver.security.FMEUserIDPasswordCredential;
import COM.elrolix.fmeserver.security.FMEUserPasswordEncryption;
import COM.elrolix.fmeserver.security.IFMEAuthenticationProvider;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.security.module.AuthenticationManager;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security Management API exposed externally.
 * Security Manager is the interface of logic for validation and enforcement of permissions.
 **/
public class SecurityManager extends ManagerBase implements IFMEServerMessageConstants, IFMEServerInternalConstants,
        IUtilityConstants, IFMESecurityConstants, ISecurityManager {

    /**
     * Turns random salt bytes into Base64 text before they are written beside a password hash and
     * into password history; every password write in this class uses it.
     */
    private final Base64.Encoder encoder_ = Base64.getEncoder();

    /**
     * Passes the pool, logger and bundle to ManagerBase; db_, msgLogger_ and resBundle_, used
     * throughout this class, are inherited from there.
     */
    public SecurityManager(FMEServerDBConnectionPool db, MessageLogger messageLogger,
                           IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle);
    }

    /**
     * Name-based existence test: true when the name resolves to an account ID. removeUserAccount
     * still calls it to check the new owner.
     */
    @Override
    @Deprecated
    public boolean userAccountExists(final String name) throws FMEServerException {
        return execute(() -> {
            return userAccountExistsHelper(name);
        });
    }

    /**
     * Existence by ID is judged by whether a name can be read back for that UUID.
     */
    @Override
    public boolean userAccountExists(final UUID userAccountID) throws FMEServerException {
        return execute(() -> {
            return userAccountExistsHelper(userAccountID);
        });
    }

    /**
     * Returns an empty Optional instead of throwing when no account has the name, so callers can
     * branch without catching NOT_FOUND.
     */
    @Override
    public Optional<UUID> getUserAccountID(String name) throws FMEServerException {
        return execute(() -> {
            return db_.getUserAccountID(name);
        });
    }

    /**
     * Throws raw SQLException because it runs inside callers that are already in execute, such as
     * addUserAccountHelper's duplicate check.
     */
    private boolean userAccountExistsHelper(String name) throws SQLException {
        return db_.getUserAccountID(name).isPresent();
    }

    /**
     * True when the database returns a name for the UUID; ensureUserAccountExists(UUID) performs
     * the same lookup but throws instead.
     */
    private boolean userAccountExistsHelper(UUID userAccountID) throws SQLException {
        return db_.getUserAccountName(userAccountID).isPresent();
    }

    /**
     * True when the exact role name resolves to an ID; ensureUserRoleExists and addUserRoleHelper
     * rely on the same helper.
     */
    @Override
    public boolean userRoleExists(final String name) throws FMEServerException {
        return execute(() -> {
            return userRoleExistsHelper(name);
        });
    }

    private boolean userRoleExistsHelper(String name) throws SQLException {
        return db_.getUserRoleIDByName(name).isPresent();
    }

    /**
     * A role exists when its name can be read back by ID. Default roles share their account's
     * UUID, so passing an account ID tests for that account's default role.
     */
    @Override
    public boolean userRoleExists(UUID id) throws FMEServerException {
        return execute(() -> {
            return userRoleExistsHelper(id);
        });
    }

    /**
     * Declared public although it throws raw SQLException, so a caller must handle that exception
     * itself; getUserRole(UUID) and ensureUserRoleExists(UUID) call it inside execute.
     */
    public boolean userRoleExistsHelper(UUID id) throws SQLException {
        return db_.getUserRoleNameByID(id).isPresent();
    }

    /**
     * Reads a role name by role UUID. Callers pass an account ID to find the account's default
     * role, for example "user:analyst" for the account named analyst.
     */
    private Optional<String> getUserRoleNameHelper(UUID id) throws SQLException {
        return db_.getUserRoleNameByID(id);
    }

    /**
     * Empty when no role has exactly this name.
     */
    @Override
    public Optional<UUID> getUserRoleID(String name) throws FMEServerException {
        return execute(() -> {
            return db_.getUserRoleIDByName(name);
        });
    }

    /**
     * Resolves a role UUID to its name, or returns an empty Optional when there is no match.
     */
    @Override
    public Optional<String> getUserRoleName(UUID id) throws FMEServerException {
        return execute(() -> {
            return getUserRoleNameHelper(id);
        });
    }

    /**
     * Reads column 1 of the first row as the resource's numeric ID and returns -1 when there is no
     * row; every caller treats -1 as "no such resource". The try-with-resources closes the result
     * set on both paths.
     */
    private long getApplicationResourceID(String category, String name) throws SQLException {
        try (ResultSet results = db_.getApplicationResourceIDByName(category, name)) {
            return results.next() ? results.getLong(1) : -1;
        }
    }

    /**
     * Existence is the -1 sentinel test from getApplicationResourceID, run inside execute.
     */
    @Override
    public boolean applicationResourceExists(final String category, final String name) throws FMEServerException {
        return execute(() -> {
            return applicationResourceExistsHelper(category, name);
        });
    }

    private boolean applicationResourceExistsHelper(String category, String name) throws SQLException {
        return getApplicationResourceID(category, name) != -1;
    }

    /**
     * Same -1 convention for category names. Callers that have already passed ensureCategoryExists
     * use it to obtain a valid numeric ID.
     */
    private long getCategoryID(String categoryName) throws SQLException {
        try (ResultSet results = db_.getCategoryIDByName(categoryName)) {
            return results.next() ? results.getLong(1) : -1;
        }
    }

    /**
     * True when getCategoryID finds a row for the name.
     */
    @Override
    public boolean categoryExists(final String name) throws FMEServerException {
        return execute(() -> {
            return categoryExistsHelper(name);
        });
    }

    private boolean categoryExistsHelper(String name) throws SQLException {
        return getCategoryID(name) != -1;
    }

    /**
     * Fails with NOT_FOUND before fetching, so getUserAccountHelper runs only for a known name.
     * The result is cast to FMEUserAccount because the expiry flag is set through that class. The
     * expiration config is read on every call, so the flag follows the current settings.
     */
    @Override
    public IFMEUserAccount getUserAccount(final String userName) throws FMEServerException {
        return execute(() -> {
            ensureUserAccountExists(userName);

            FMEUserAccount userAccount = (FMEUserAccount) db_.getUserAccountHelper(userName);
            IFMEPasswordExpirationConfig passwordExpirationConfig = db_.getPasswordExpirationConfig();
            setIsPasswordExpired(userAccount, passwordExpirationConfig);

            return userAccount;
        });
    }

    /**
     * The Optional from getUserAccount supplies the NOT_FOUND error directly, with no separate
     * existence query. The expiry flag is then set the same way as in the name variant.
     */
    @Override
    public IFMEUserAccount getUserAccount(UUID userAccountID) throws FMEServerException {
        return execute(() -> {
            FMEUserAccount userAccount = (FMEUserAccount) db_.getUserAccount(userAccountID).orElseThrow(
                    () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserAccountNotExist))
            );

            IFMEPasswordExpirationConfig config = db_.getPasswordExpirationConfig();
            setIsPasswordExpired(userAccount, config);
            return userAccount;
        });
    }

    /**
     * Empty when no account has the ID; the whole account is loaded only to take its name.
     */
    @Override
    public Optional<String> getUserAccountName(UUID userAccountID) throws FMEServerException {
        return execute(() -> {
            return db_.getUserAccount(userAccountID).map(IFMEUserAccount::getUserName);
        });
    }

    /**
     * Sets the expired flag only for system accounts and only while expiration is enabled. For
     * other accounts, or with expiration off, the flag keeps whatever value the object already
     * held. AuthenticationManager decides expiry from the password's last modified date and the
     * configured number of days.
     */
    private void setIsPasswordExpired(FMEUserAccount userAccount, IFMEPasswordExpirationConfig expirationConfig) {
        if (userAccount.isSystemAccount()) {
            boolean isPasswordExpirationEnabled = expirationConfig.getIsPasswordExpirationEnabled();
            long daysUntilExpiration = expirationConfig.getDaysUntilExpiration();

            if (isPasswordExpirationEnabled) {
                userAccount.setIsPasswordExpired(AuthenticationManager.
                        isPasswordExpired(userAccount.getPasswordModifiedDate(),
                                daysUntilExpiration));
            }
        }
    }

    /**
     * Collects column 1 of each row as a role UUID, in query order; an account with no assignments
     * gives an empty list.
     */
    @Override
    public List<UUID> getUserAccountAssignedRoles(UUID userAccountID) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getAssignedUserRolesByUserID(userAccountID)) {
                List<UUID> assignedRoles = new ArrayList<>();
                while (rs.next()) {
                    assignedRoles.add(db_.getUuid(rs, 1));
                }
                return assignedRoles;
            }
        });
    }

    /**
     * Finds the enabled account whose name matches while ignoring case; returns null, not an
     * exception, when none matches.
     */
    @Override
    public String getEnabledUserAccountNameByNameCaseInsensitive(final String userName) throws FMEServerException {
        return execute(() -> {
            return getEnabledUserAccountNameByNameCaseInsensitiveHelper(userName);
        });
    }

    /**
     * Returns the stored spelling from the first matching row, which may differ in case from the
     * argument. anotherEnabledAccountExistsCaseInsensitiveHelper compares the two spellings.
     */
    private String getEnabledUserAccountNameByNameCaseInsensitiveHelper(String userName) throws SQLException {
        try (ResultSet results = db_.getEnabledUserAccountNameByNameCaseInsensitive(userName)) {
            if ( results.next() ) {
                return results.getString(1);
            }
            return null;
        }
    }


    /**
     * Checks existence, then builds the role from columns 1 to 4 (ID, name, internal flag, type
     * code) and attaches the names of its assigned accounts. If the second query returns no row,
     * the result is null rather than an exception.
     */
    @Override
    public IFMEUserRole getUserRole(final String roleName) throws FMEServerException {
        return execute(() -> {
            ensureUserRoleExists(roleName);

            IFMEUserRole userRole = null;
            try (ResultSet rs = db_.getUserRoleByName(roleName)) {
                if (rs.next()) {
                    // convertType maps the integer stored in column 4 to an FMEUserRoleType.
                    FMEUserRoleType type = FMEUserRoleType.convertType(rs.getInt(4));
                    userRole = new FMEUserRole(db_.getUuid(rs, 1), rs.getString(2), type, rs.getBoolean(3));
                    userRole.setAssignedUserAccounts(getAssignedUserAccountsHelper(roleName));
                }
                return userRole;
            }
        });
    }

    /**
     * Built the same way as the name variant, but assigned accounts are looked up by role ID, and
     * that query supplies the names in column 2.
     */
    @Override
    public IFMEUserRole getUserRole(UUID id) throws FMEServerException {
        return execute(() -> {
            if (!userRoleExistsHelper(id)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResSecUserRoleNotExist));
            }

            IFMEUserRole userRole = null;
            try (ResultSet rs = db_.getUserRoleByID(id)) {
                if (rs.next()) {
                    FMEUserRoleType type = FMEUserRoleType.convertType(rs.getInt(4));
                    userRole = new FMEUserRole(db_.getUuid(rs, 1), rs.getString(2), type, rs.getBoolean(3));
                    userRole.setAssignedUserAccounts(getAssignedUserAccountsHelper(id));
                }
                return userRole;
            }
        });
    }

    /**
     * Throws NOT_FOUND for an unknown category and name pair; otherwise returns the resource with
     * every non-super-user role's permissions attached.
     */
    @Override
    public IFMEApplicationResource getApplicationResource(final String category, final String appResourceName)
            throws FMEServerException {
        return execute(() -> {
            return getApplicationResourceHelper(category, appResourceName);
        });
    }

    /**
     * Does not call execute itself, so getApplicationResources can call it once per name within
     * one execute call.
     */
    private IFMEApplicationResource getApplicationResourceHelper(String category, String appResourceName)
            throws FMEServerException, SQLException {
        ensureAppResourceExists(category, appResourceName);

        IFMEApplicationResource appResource = null;
        try (ResultSet rs = db_.getApplicationResourceByName(category, appResourceName)) {
            if (rs.next()) {
                appResource = applicationResourceBuilderHelper(rs, category);
            }
            return appResource;
        }
    }

    /**
     * The existence check uses only category and name, while the fetch also filters on owner. A
     * resource that exists under a different owner therefore gives null, not NOT_FOUND.
     */
    @Override
    public IFMEApplicationResource getApplicationResource(UUID owner, String category, String appResourceName)
            throws FMEServerException {
        return execute(() -> {
            ensureAppResourceExists(category, appResourceName);

            IFMEApplicationResource appResource = null;
            try (ResultSet rs = db_.getApplicationResourceByName(owner, category, appResourceName)) {
                if (rs.next()) {
                    appResource = applicationResourceBuilderHelper(rs, category);
                }
                return appResource;
            }
        });
    }

    /**
     * Builds permissions from columns 2 and 3 (name and display name) of the category-permission
     * query; an unknown category gives an empty list.
     */
    private List<IFMEPermission> getCategoryPermissions(String categoryName) throws SQLException {
        List<IFMEPermission> categoryPermissions = new ArrayList<>();
        try (ResultSet rsCategoryPermissions = db_.getCategoryPermissionsByCategoryName(categoryName)) {
            while (rsCategoryPermissions.next()) {
                String permissionName = rsCategoryPermissions.getString(2);
                String permissionDisplayName = rsCategoryPermissions.getString(3);
                categoryPermissions.add(new FMEPermission(permissionName, permissionDisplayName));
            }
        }
        return categoryPermissions;
    }

    /**
     * Same shape for the permissions a category defines for its resources;
     * grantAllResourcePermissionsHelper reads column 1 of the same query as the permission ID.
     */
    private List<IFMEPermission> getResourcePermissions(String categoryName) throws SQLException {
        List<IFMEPermission> resourcePermissions = new ArrayList<>();
        try (ResultSet rsResourcePermissions = db_.getResourcePermissionsByCategoryName(categoryName)) {
            while (rsResourcePermissions.next()) {
                String permissionName = rsResourcePermissions.getString(2);
                String permissionDisplayName = rsResourcePermissions.getString(3);
                resourcePermissions.add(new FMEPermission(permissionName, permissionDisplayName));
            }
        }
        return resourcePermissions;
    }

    /**
     * Returns the category with every non-super-user role's grants. The unfiltered builder is
     * used, so a found category is never dropped for lack of a matching role.
     */
    @Override
    public IFMECategory getCategory(final String name) throws FMEServerException {
        return execute(() -> {
            ensureCategoryExists(name);

            IFMECategory category = null;

            try (ResultSet rs = db_.getApplicationResourceCategory(name)) {
                if (rs.next()) {
                    category = categoryBuilderHelper(rs);
                }
                return category;
            }
        });
    }

    /**
     * Counts all accounts first and uses that count as the page size from index 0, so one call
     * returns every account with sensitive fields loaded. The cast to String picks the count
     * overload that takes a server name, here null.
     */
    @Override
    public List<IFMEUserAccount> getAllUserAccounts() throws FMEServerException {
        return execute(() -> {
            return getUserAccountsHelper(0, getNumUserAccountsHelper((String)null), true, null);
        });
    }

    /**
     * Paged listing; includeSensitiveInformation decides whether the hash, uid, version and role
     * assignments are loaded.
     */
    @Override
    public List<IFMEUserAccount> getUserAccounts(final long startIndex, final long numResults,
                                                 final boolean includeSensitiveInformation, String serverName)
            throws FMEServerException {
        return execute(() -> {
            return getUserAccountsHelper(startIndex, numResults, includeSensitiveInformation, serverName);
        });
    }

    /**
     * Reads the expiration config once per page rather than per row. Columns are read by position:
     * 1 ID, 2 name, 3 full name, 4 hash, 5 uid, 6 version, 7 email, 8 enabled, 9 sharing, 10
     * password modified date, 11 change needed, 12 type code. Each account is built with an empty
     * password string. Without sensitive information, assigned roles are set to null rather than
     * an empty list, and the per-account role query is skipped.
     */
    private List<IFMEUserAccount> getUserAccountsHelper(long startIndex, long numResults,
                                                       boolean includeSensitiveInformation, String serverName)
            throws SQLException {

        IFMEPasswordExpirationConfig passwordExpirationConfig = db_.getPasswordExpirationConfig();

        List<IFMEUserAccount> userAccounts = new ArrayList<>();
        try (ResultSet rs = db_.getUserAccounts(startIndex, numResults, serverName)) {
            while (rs.next()) {
                String userName = rs.getString(2);
                FMEUserAccountType type = FMEUserAccountType.convertType(rs.getInt(12));
                FMEUserAccount userAccount =
                        new FMEUserAccount(db_.getUuid(rs, 1), userName, "", type);
                userAccount.setFullName(rs.getString(3));
                userAccount.setEmail(rs.getString(7));
                if (includeSensitiveInformation) {
                    userAccount.setPasswordHash(rs.getString(4));
                    userAccount.setUid(rs.getString(5));
                    userAccount.setVersion(rs.getInt(6));
                    userAccount.setAssignedUserRoles(db_.getAssignedUserRolesHelper(userName));
                } else {
                    userAccount.setAssignedUserRoles(null);
                }
                userAccount.setIsEnabled(rs.getBoolean(8));
                userAccount.setIsSharingEnabled(rs.getBoolean(9));
                userAccount.setPasswordModifiedDate(rs.getTimestamp(10));
                userAccount.setIsPasswordChangeNeeded(rs.getBoolean(11));
                setIsPasswordExpired(userAccount, passwordExpirationConfig);

                userAccounts.add(userAccount);
            }
            return userAccounts;
        }
    }

    /**
     * Unpaged listing of every role with its assigned account names; here column 3 supplies the
     * internal flag.
     */
    @Override
    public List<IFMEUserRole> getAllUserRoles() throws FMEServerException {
        return execute(() -> {
            List<IFMEUserRole> userRoles = new ArrayList<>();
            try (ResultSet rs = db_.getAllUserRoles()) {
                while (rs.next()) {
                    UUID id = db_.getUuid(rs, 1);
                    String roleName = rs.getString(2);
                    FMEUserRoleType type = FMEUserRoleType.convertType(rs.getInt(4));
                    boolean isInternal = rs.getBoolean(3);
                    IFMEUserRole userRole = new FMEUserRole(id, roleName, type, isInternal);
                    userRole.setAssignedUserAccounts(getAssignedUserAccountsHelper(roleName));
                    userRoles.add(userRole);
                }
                return userRoles;
            }
        });
    }

    /**
     * Paged role listing; assigned accounts are loaded only when includeSensitiveInformation is
     * true.
     */
    @Override
    public List<IFMEUserRole> getUserRoles(final long startIndex, final long numResults,
                                           final boolean includeSensitiveInformation, String serverName)
            throws FMEServerException {
        return execute(() -> {
            return getUserRolesHelper(startIndex, numResults, includeSensitiveInformation, serverName);
        });
    }

    /**
     * Unlike getAllUserRoles this never reads column 3, so every role here is built with the
     * internal flag false. Without sensitive information, assigned accounts are null rather than
     * empty.
     */
    private List<IFMEUserRole> getUserRolesHelper(long startIndex, long numResults,
                                                  boolean includeSensitiveInformation, String serverName)
            throws SQLException {
        List<IFMEUserRole> userRoles = new ArrayList<>();
        try (ResultSet rs = db_.getUserRoles(startIndex, numResults, serverName)) {
            while (rs.next()) {
                UUID id = db_.getUuid(rs, 1);
                String roleName = rs.getString(2);
                FMEUserRoleType type = FMEUserRoleType.convertType(rs.getInt(4));
                IFMEUserRole userRole = new FMEUserRole(id, roleName, type, false);
                if (includeSensitiveInformation) {
                    userRole.setAssignedUserAccounts(getAssignedUserAccountsHelper(roleName));
                } else {
                    userRole.setAssignedUserAccounts(null);
                }
                userRoles.add(userRole);
            }
            return userRoles;
        }
    }

    /**
     * Resolves the owner name to an ID first, with NOT_FOUND for an unknown name. It then lists
     * that owner's resources in every category, taking each resource's category name from column
     * 5. removeUserAccount uses this to find resources that must change owner.
     */
    @Override
    public List<IFMEApplicationResource> getApplicationResourcesByOwner(String ownerName)
            throws FMEServerException {
        return execute(() -> {
            UUID owner = db_.getUserAccountID(ownerName).orElseThrow(
                    () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserAccountNotExist))
            );
            List<IFMEApplicationResource> resources = new ArrayList<>();
            try (ResultSet rs = db_.getApplicationResources(owner, null)) {
                while (rs.next()) {
                    resources.add(applicationResourceBuilderHelper(rs, rs.getString(5)));
                }
                return resources;
            }
        });
    }

    /**
     * Passes a null owner with the category name and labels each resource with the given category
     * instead of reading it from the row.
     */
    @Override
    public List<IFMEApplicationResource> getApplicationResourcesByCategory(String category)
            throws FMEServerException {
        return execute(() -> {
            List<IFMEApplicationResource> resources = new ArrayList<>();
            try (ResultSet rs = db_.getApplicationResources(null, category)) {
                while (rs.next()) {
                    resources.add(applicationResourceBuilderHelper(rs, category));
                }
                return resources;
            }
        });
    }

    /**
     * Paged variant: the category must exist (NOT_FOUND otherwise) and is queried by numeric ID
     * with limit and offset.
     */
    @Override
    public List<IFMEApplicationResource> getApplicationResourcesByCategory(
            String category, long limit, long offset) throws FMEServerException {
        return execute(() -> {
            ensureCategoryExists(category);

            List<IFMEApplicationResource> resources = new ArrayList<>();
            try (ResultSet rs = db_.getApplicationResources(null, getCategoryID(category), limit, offset)){
                while (rs.next()) {
                    resources.add(applicationResourceBuilderHelper(rs, category));
                }
                return resources;
            }
        });
    }

    /**
     * Fetches one name at a time inside one execute call. The first missing name aborts the whole
     * call with NOT_FOUND, and an empty set returns an empty list.
     */
    @Override
    public List<IFMEApplicationResource> getApplicationResources(String category, Set<String> appResourceNames)
            throws FMEServerException {
        return execute(() -> {
            List<IFMEApplicationResource> resources = new ArrayList<>();
            for (String appResourceName : appResourceNames) {
                resources.add(getApplicationResourceHelper(category, appResourceName));
            }
            return resources;
        });
    }

    /**
     * Paged list for one owner in one category; the category check comes first, so getCategoryID
     * cannot return -1 here.
     */
    @Override
    public List<IFMEApplicationResource> getApplicationResourcesByOwnerAndCategory(
            UUID owner, String category, long limit, long offset) throws FMEServerException {
        return execute(() -> {
            ensureCategoryExists(category);

            List<IFMEApplicationResource> resources = new ArrayList<>();
            try (ResultSet rs = db_.getApplicationResources(owner, getCategoryID(category), limit, offset)) {
                while (rs.next()) {
                        resources.add(applicationResourceBuilderHelper(rs, category));
                    }
                    return resources;
            }
        });
    }

    /**
     * Counts one owner's resources in a category. A count query that returns no row is reported as
     * an error naming the category, not as zero.
     */
    @Override
    public long getNumApplicationResourcesByOwnerAndCategory(UUID owner, String category)
            throws FMEServerException {
        return execute(() -> {
            ensureCategoryExists(category);

            try (ResultSet rs = db_.getNumApplicationResources(owner, getCategoryID(category))) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResSecCannotGetNumAppResourcesByCategory, category));
                }
                return rs.getLong(1);
            }
        });
    }

    /**
     * Same count with no owner; the cast to UUID selects the overload that takes a UUID owner.
     */
    @Override
    public long getNumApplicationResourcesByCategory(String category) throws FMEServerException {
        return execute(() -> {
            ensureCategoryExists(category);

            try (ResultSet rs = db_.getNumApplicationResources((UUID)null, getCategoryID(category))) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResSecCannotGetNumAppResourcesByCategory, category));
                }
                return rs.getLong(1);
            }
        });
    }


    /**
     * Filters by the identity's roles: a resource is listed only when a role that passes the
     * filter holds a grant on it. When the identity holds fmesuperuser, every role except
     * fmesuperuser passes.
     */
    @Override
    public List<IFMEApplicationResource> getAccessibleResources(IFMEIdentity identity) throws FMEServerException {
        return execute(() -> {
            return getAccessibleResourcesHelper(identity.getRoles());
        });
    }

    /**
     * Single-resource form of the filtered read. It returns null when the resource exists but no
     * role passing the identity's filter holds a grant on it.
     */
    @Override
    public IFMEApplicationResource getAccessibleResource(
            String category, String resourceName, IFMEIdentity identity) throws FMEServerException {
        return execute(() -> {
            ensureAppResourceExists(category, resourceName);

            IFMEApplicationResource appResource = null;
            try (ResultSet rs = db_.getApplicationResourceByName(category, resourceName)) {
                if (rs.next()) {
                    appResource = applicationResourceBuilderHelper(rs, category, identity.getRoles());
                }
                return appResource;
            }
        });
    }

    /**
     * A token sees only what its single role is granted. A token without a role produces an empty
     * but non-null filter, so no role passes and the result is an empty list.
     */
    @Override
    public List<IFMEApplicationResource> getTokenResources(String userName, String tokenName) throws FMEServerException {
        return execute(() -> {
            ensureUserAccountExists(userName);
            UUID tokenID = ensureUserTokenExists(userName, tokenName);

            // a Token can have at most 1 role
            Optional<String> role = db_.getRoleNameByAssignedTokenID(tokenID);
            // Turns the optional role into a filter list of zero or one names.
            List<String> roles =  role.map(Collections::singletonList).orElse(Collections.emptyList());
            return getAccessibleResourcesHelper(roles);
        });
    }

    /**
     * Replaces, rather than extends, the restricted token's permissions on one resource. The
     * existing grants for that resource and the token's role are deleted, then one row is inserted
     * per known permission name. The token must be restricted, because restriction is what gives
     * it its own role in addUserToken and updateUserToken.
     */
    @Override
    public void updateTokenResourcePermissions(String userName, String tokenName, IFMEApplicationResource resource)
            throws FMEServerException {
        execute(() -> {
            ensureUserAccountExists(userName);
            IFMEUserToken token = ensureUserTokenExistsAndRestricted(userName, tokenName);

            try {
                long appResourceID = getApplicationResourceID(resource.getCategory(), resource.getName());
                if (appResourceID == -1) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecCategoryNotExist));
                }
                // get the token's role that was created during token restriction
                // there's only 1 role associated with a token 
                UUID userRoleID = db_.getRoleIDByAssignedTokenID(token.getID()).orElseThrow(
                        () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                resBundle_.getMessage(kResSecUserTokenNotFound)));

                //clear all permissions on resource for the role
                db_.deletePermissionsByAppResourceIDAndRoleID(appResourceID, userRoleID);

                // add new permissions on resource for the role
                for (String permissionName : resource.getAssignedPermissions()) {
                    // Unknown permission names are skipped, so a list with only unknown names
                    // leaves the token with no permissions on this resource.
                    long permissionID = getPermissionID(permissionName);
                    if (permissionID == -1) {
                        continue;
                    }
                    db_.insertAppResourceAssignedRole(appResourceID, userRoleID, permissionID);
                }
            } catch (SQLException e) {
                // SQL failures from the lookups and inserts are rewrapped as FMEServerException
                // inside the lambda.
                throw new FMEServerException(e);
            }
        });
    }

    /**
     * Removes all of the token's grants on one resource. A missing resource is treated as having
     * no grants, and the method returns without error.
     */
    @Override
    public void removeTokenResourcePermissions(String userName, String tokenName,
                                               String categoryName, String resourceName) throws FMEServerException {
        execute(() -> {
            ensureUserAccountExists(userName);
            IFMEUserToken token = ensureUserTokenExistsAndRestricted(userName, tokenName);

            long appResourceID = getApplicationResourceID(categoryName, resourceName);
            if (appResourceID == -1) {
                return;
            }
            // get the token's role that was created during token restriction
            // there's only 1 role associated with a token
            UUID userRoleID = db_.getRoleIDByAssignedTokenID(token.getID()).orElseThrow(
                    () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserTokenNotFound)));

            //clear all permissions on resource for the role
            db_.deletePermissionsByAppResourceIDAndRoleID(appResourceID, userRoleID);
        });
    }

    /**
     * Walks every resource of every owner and category, builds each one with the role filter and
     * keeps the non-null results. Each resource costs several queries, so the time grows with the
     * number of resources and roles.
     */
    private List<IFMEApplicationResource> getAccessibleResourcesHelper(List<String> roles)
            throws SQLException, FMEServerException {
        List<IFMEApplicationResource> resources = new ArrayList<>();

        try (ResultSet rs = db_.getApplicationResources(null, null)) {
            while (rs.next()) {
                IFMEApplicationResource resource = applicationResourceBuilderHelper(rs, rs.getString(5), roles);
                if (resource != null) {
                    resources.add(resource);
                }
            }
            return resources;
        }
    }
    /**
     * Unfiltered form: with a null filter every resource is returned.
     */
    private IFMEApplicationResource applicationResourceBuilderHelper(ResultSet rs, String categoryName)
            throws SQLException, FMEServerException {
        return applicationResourceBuilderHelper(rs, categoryName, null);
    }

    /**
     * Builds a resource from columns 1 (numeric ID), 2 (name), 6 (owner UUID), and 3 and 4, which
     * pass straight to the constructor; it fails with NOT_FOUND when the owner account is gone.
     * For each assigned role it attaches the permission names that role holds, and fmesuperuser is
     * never listed. With a filter, a role passes when the filter names it or contains
     * fmesuperuser. Example: filter ["editors"] with grants to editors and viewers gives the
     * resource with only the editors entry.
     */
    private IFMEApplicationResource applicationResourceBuilderHelper(ResultSet rs, String categoryName,
                                                                       List<String> roleFilter)
            throws SQLException, FMEServerException {
        long appResourceID = rs.getLong(1);
        String appResourceName = rs.getString(2);
        UUID owner = db_.getUuid(rs, 6);
        String ownerName = db_.getUserAccountName(owner).orElseThrow(
                () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResSecUserAccountNotExist))
        );

        FMEApplicationResource resource = new FMEApplicationResource(
                appResourceName, rs.getString(3), rs.getString(4), categoryName, owner, ownerName);

        boolean roleAssigned = false;
        List<String> roles = getAssignedUserRolesByAppResourceNameHelper(categoryName, appResourceName);
        for (String roleName : roles) {
            //don't include super user
            if (roleName.equals("fmesuperuser")) {
                continue;
            }
            // skip this role name if there's a filter, but the rolename is not included in that filter
            if (roleFilter != null && !roleFilter.contains("fmesuperuser") && !roleFilter.contains(roleName)) {
                continue;
            }
            // A role name that no longer resolves to an ID is skipped rather than failing the
            // build.
            Optional<UUID> roleID = db_.getUserRoleIDByName(roleName);
            if (!roleID.isPresent()) {
                continue;
            }
            List<String> permissionNames = new ArrayList<>();
            try (ResultSet rsPermissions = db_.getPermissionNamesByAppResourceAndRoleID(appResourceID, roleID.get())) {
                while (rsPermissions.next()) {
                    String permissionName = rsPermissions.getString(1);
                    permissionNames.add(permissionName);
                }
            }
            List<String> roleNames = new ArrayList<>();
            roleNames.add(roleName);
            // Records one role's permission list; the loop calls this once per role that passes.
            resource.setAssignedPermissions(roleNames, permissionNames);
            roleAssigned = true;
        }

        // Null is possible only with a filter; unfiltered callers always receive the resource.
        if ( roleFilter == null ) return resource;
        else return roleAssigned ? resource : null;
    }

    /**
     * Import path that adds the account and assigns roles by ID. An enabled import whose name
     * matches a different enabled account except for case is stored disabled, with a warning,
     * instead of being rejected.
     */
    @Override
    public void importUserAccount(final IFMEUserAccount userAccount, Set<UUID> accountAssignedRoleIDs,
                                  final MessageLogger logger) throws FMEServerException {
        execute(() -> {
            if ( userAccount.getIsEnabled() &&
                anotherEnabledAccountExistsCaseInsensitiveHelper(userAccount.getUserName()) ) {
                logger.warn( kResSecImportDisableUserExistingCaseInsensitive, userAccount.getUserName() );
                userAccount.setIsEnabled(false);
            }

            // Still fails with CONFLICT when an account with exactly this name exists.
            addUserAccountHelper(userAccount);

            // make sure the imported account has its default role
            createDefaultUserRoleIfNotExist(userAccount.getId(), userAccount.getUserName());

            // assign the imported roles by ID
            assignAccountRoles(userAccount.getId(), accountAssignedRoleIDs);
        });
    }

    /**
     * The name's characters and a non-empty password are checked before any database work. The
     * password rules, read from configuration rows, are checked inside execute. Any existing
     * account whose name matches ignoring case causes CONFLICT. The returned account is reloaded
     * and omits the default role.
     */
    @Override
    public IFMEUserAccount addUserAccount(final IFMEUserAccount userAccount) throws FMEServerException {
        String userName = userAccount.getUserName();
        if (!FMEServerUtils.isLegalName(userName)) {
            // The disallowed characters are passed into the message so the user sees which ones to
            // avoid.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter, userName,
                            "\\/:*?\"<>|&='+%#"));
        }

        // The cast to the concrete FMEUserAccount is needed to reach the plain password.
        String password = ((FMEUserAccount) userAccount).getUserPassword();
        ensureNotEmptyPassword(password);

        return execute(() -> {
            ensureLegalPassword(userName, password);

            if (db_.userAccountExistsCaseInsensitiveHelper(userName)) {
                //no differing only by case account names
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(kResSecUserAccountExistsCaseInsensitive, userName));
            }
            addUserAccountAndAssignRolesHelper(userAccount);
            // Reloads from the database so the caller sees the stored values, including the date
            // set by addUserAccountHelper.
            return getUserAccountWithoutDefaultUserRole(userAccount.getId());
        });
    }
    
    /**
     * Package-level path for a brand-new account: the account row is inserted first, then its
     * default role "user:" plus the name, then the role assignments by name.
     */
    void addUserAccountAndAssignRolesHelper(IFMEUserAccount userAccount) throws SQLException, FMEServerException {
        addUserAccountHelper(userAccount);

        // The account is new, so its default role is created without checking for an existing one.
        String defaultUserRoleName = createDefaultUserRole(userAccount.getId(), userAccount.getUserName());
        assignAccountRoles(userAccount.getId(), defaultUserRoleName, userAccount.getAssignedUserRoles());
    }

    /**
     * Rejects an exact-name duplicate with CONFLICT, then chooses the password data. When a hash
     * is supplied, as in imports, the hash, uid, version and modified date are kept unchanged.
     * Otherwise a new salt is generated and stored as Base64, and the plain password is hashed
     * with encodePasswordV2, stamped with the current version and date.
     */
    private void addUserAccountHelper(IFMEUserAccount userAccount) throws SQLException, FMEServerException {
        String userName = userAccount.getUserName();
        if (userAccountExistsHelper(userName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(kResSecUserAccountExists));
        }

        FMEUserAccount downCast = (FMEUserAccount) userAccount;
        
        // Example: a non-system account submitted with change-needed true is stored with false,
        // because the flag is kept only for system accounts.
        boolean isPasswordChangeNeeded = userAccount.getIsPasswordChangeNeeded() && userAccount.isSystemAccount();

        String passwordHash;
        String salt;
        int passwordVersion;
        Date passwordModifiedOrCreatedDate;

        if (isPasswordSupplied(downCast)) {
            passwordHash = downCast.getUserPasswordHash();
            salt = downCast.getUid();
            passwordVersion = downCast.getVersion();
            passwordModifiedOrCreatedDate = userAccount.getPasswordModifiedDate();
        } else { // generate the hash as normal
            // The raw salt bytes feed the hash, while their Base64 text is what gets stored.
            byte[] saltBytes = FMEUserPasswordEncryption.generateSalt();
            salt = encoder_.encodeToString(saltBytes);
            passwordHash = FMEUserPasswordEncryption.encodePasswordV2(downCast.getUserPassword(), saltBytes);
            passwordVersion = kFMEPasswordVersion;
            passwordModifiedOrCreatedDate = new Date();
        }

        db_.addUserAccount(userAccount.getId(), userName, passwordHash, salt, passwordVersion,
                userAccount.getFullName(), userAccount.getEmail(), userAccount.getIsEnabled(),
                userAccount.getIsSharingEnabled(), passwordModifiedOrCreatedDate, isPasswordChangeNeeded,
                userAccount.getType());

        // History is kept only for system accounts, in line with the system-account checks on
        // every password change path.
        if (userAccount.isSystemAccount()) {
            db_.insertPasswordHistory(userAccount.getId(), passwordHash, salt, passwordVersion,
                    passwordModifiedOrCreatedDate);
        }
    }

    /**
     * Used by import and update, where the default role may already exist. The role name is looked
     * up by the account UUID, and "user:" plus the account name is created only when nothing is
     * found. An existing name is returned as stored, even if the account name has changed since.
     */
    private String createDefaultUserRoleIfNotExist(UUID accountID, String accountName) throws SQLException {
        Optional<String> optDefaultUserRoleName = getUserRoleNameHelper(accountID);

        String defaultUserRoleName;
        if (!optDefaultUserRoleName.isPresent()) {
            defaultUserRoleName = createDefaultUserRole(accountID, accountName);
        } else {
            defaultUserRoleName = optDefaultUserRoleName.get();
        }

        return defaultUserRoleName;
    }

    /**
     * The role receives the account's UUID as its ID and the System role type. Example: account
     * analyst gets role "user:analyst" with the same UUID as the account.
     */
    private String createDefaultUserRole(UUID accountID, String accountName) throws SQLException {
        String defaultUserRoleName = "user:" + accountName;
        db_.addUserRole(accountID, defaultUserRoleName, FMEUserRoleType.System);
        return defaultUserRoleName;
    }

    /**
     * Links the account to its default role first, then adds each named role once. The default
     * name is removed from the set so it is not inserted twice, and names that do not resolve are
     * skipped. updateUserAccountHelper deletes the old assignments before calling this.
     */
    private void assignAccountRoles(UUID accountID, String defaultUserRoleName, List<String> accountAssignedRoles)
            throws SQLException {
        // Add the account and account role to the assignedRole table
        db_.insertUserAccountAssignedRole(accountID, accountID);

        // Use a Set to drop duplicate role names
        Set<String> userRoles = new HashSet<> (accountAssignedRoles);
        userRoles.remove(defaultUserRoleName);

        for (String userRole : userRoles) {
            Optional<UUID> userRoleID = db_.getUserRoleIDByName(userRole);
            if (!userRoleID.isPresent()) {
                continue;
            }
            db_.insertUserAccountAssignedRole(accountID, userRoleID.get());
        }
    }

    /**
     * ID-based form used by imports. After the default role is linked, the account's own ID is
     * skipped and any role ID missing from the database is ignored.
     */
    private void assignAccountRoles(UUID accountID, Set<UUID> accountAssignedRoles) throws SQLException {
        // Add the account and account role to the assignedRole table
        db_.insertUserAccountAssignedRole(accountID, accountID);

        for (UUID roleID : accountAssignedRoles) {
            if (roleID.equals(accountID)) { // already assigned above
                continue;
            }

            if (db_.getUserRoleNameByID(roleID).isPresent()) {
                db_.insertUserAccountAssignedRole(accountID, roleID);
            }
        }
    }

    /**
     * Import keeps the internal flag from the concrete FMEUserRole and never grants category
     * permissions. No name-character check runs here, unlike addUserRole.
     */
    @Override
    public String importUserRole(final IFMEUserRole userRole) throws FMEServerException {
        return execute(() -> {
            return addUserRoleHelper(userRole, false, ((FMEUserRole)userRole).isInternal());
        });
    }

    /**
     * Checks the name's characters before execute. With addCategoryPermissions, the new role
     * receives every category and permission pair returned by getCategoryPermissionIDs.
     */
    @Override
    public String addUserRole(final IFMEUserRole userRole, final boolean addCategoryPermissions) throws FMEServerException {
        String roleName = userRole.getName();
        if (!FMEServerUtils.isLegalName(roleName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter, roleName, "\\/:*?\"<>|&='+%#"));
        }

        return execute(() -> {
            return addUserRoleHelper(userRole, addCategoryPermissions);
        });
    }

    /**
     * Package-level path for non-internal roles that skips the name-character check addUserRole
     * performs.
     */
    String addUserRoleHelper(IFMEUserRole userRole, boolean addCategoryPermissions)
            throws SQLException, FMEServerException {
        return addUserRoleHelper(userRole, addCategoryPermissions, false);
    }

    /**
     * Exact-name duplicates fail with CONFLICT. The role row is written before the assignment and
     * grant rows that reference its ID, and assigned account names that do not resolve are
     * skipped.
     */
    private String addUserRoleHelper(IFMEUserRole userRole, boolean addCategoryPermissions, boolean internal )
            throws SQLException, FMEServerException {
        String roleName = userRole.getName();

        if (userRoleExistsHelper(roleName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(kResSecUserRoleExists));
        }

        if ( internal ) {
            // internal roles are stored without a role type
            db_.addInternalUserRole( userRole.getId(), roleName );
        } else {
            db_.addUserRole(userRole.getId(), roleName, userRole.getType());
        }

        List <String> userAccounts = userRole.getAssignedUserAccounts();
        for (String userAccount : userAccounts) {
            Optional<UUID> userAccountID = db_.getUserAccountID(userAccount);
            if (!userAccountID.isPresent()) {
                continue;
            }
            db_.insertUserAccountAssignedRole(userAccountID.get(), userRole.getId());
        }

        if (addCategoryPermissions) {
            // Column 1 is used as the category ID and column 2 as the permission ID, matching the
            // argument order of insertCategoryAssignedRole.
            try (ResultSet rsCategoryPermissionIDs = db_.getCategoryPermissionIDs()) {
                while (rsCategoryPermissionIDs.next()) {
                    db_.insertCategoryAssignedRole(
                            rsCategoryPermissionIDs.getLong(1), userRole.getId(), rsCategoryPermissionIDs.getLong(2));
                }
            }
        }
        return roleName;
    }

    // called from add and update
    private void insertAppResourceAssignedRoles(UUID ownerID,
                                                IFMEApplicationResource appResource,
                                                long appResourceID,
                                                String categoryName) throws SQLException {

        // Writes the grant rows for one resource. Unless the owner is the internal super user, the
        // super user role and the owner's default role (whose ID is the owner ID) each receive
        // every resource permission of the category, and both are removed from the role set so
        // they are not granted twice. Each remaining role gets every permission when its list is
        // null, or only the listed ones otherwise; unresolved roles are skipped.
        // updateApplicationResourceHelper deletes the old grants before calling this.
        Set<String> userRoles = new HashSet<>(appResource.getAssignedUserRoles());
        if (!ownerID.equals(IFMEInternalSecurityConstants.kFMEInternalSuperUserAccountID)) {
            // assign all permissions to super user
            grantAllResourcePermissionsHelper(IFMEInternalSecurityConstants.kFMESuperUserRoleID, appResourceID,
                    categoryName);

            // assign all permissions to the owner
            grantAllResourcePermissionsHelper(ownerID, appResourceID, categoryName);
            userRoles.remove("fmesuperuser"); // remove super user from assigned roles

            Optional<String> optCurrOwnerRoleName = getUserRoleNameHelper(ownerID);
            optCurrOwnerRoleName.ifPresent(userRoles::remove); // remove the owner's default role from assigned roles
        }

        for (String userRoleName : userRoles) {
            Optional<UUID> userRoleID = db_.getUserRoleIDByName(userRoleName);
            if (!userRoleID.isPresent()) {
                continue;
            }
            List<String> permissionNames = appResource.getAssignedPermissions(userRoleName);
            // Null means "all", while an empty list grants nothing. Example: viewers mapped to
            // null and auditors mapped to an empty list gives viewers every resource permission
            // and auditors none.
            if (permissionNames == null) {
                grantAllResourcePermissionsHelper(userRoleID.get(), appResourceID, categoryName);
            } else {
                grantResourcePermissionsHelper(userRoleID.get(), appResourceID, permissionNames);
            }
        }
    }

    // for insertAppResourceAssignedRoles() (above)
    private void grantAllResourcePermissionsHelper(UUID roleID, long appResourceID, String categoryName)
            throws SQLException {
        // Inserts one grant per resource permission of the category, reading the ID from column 1;
        // a category with none inserts nothing.
        try (ResultSet rsAllPermissions = db_.getResourcePermissionsByCategoryName(categoryName)) {
            while (rsAllPermissions.next()) {
                long permissionID = rsAllPermissions.getLong(1);
                db_.insertAppResourceAssignedRole(appResourceID, roleID, permissionID);
            }
        }
    }

    // for insertAppResourceAssignedRoles() (above)
    private void grantResourcePermissionsHelper(UUID roleID, long appResourceID, List<String> permissionNames)
            throws SQLException {
        // Names with no permission ID are skipped, so misspelled names are dropped without an
        // error.
        for (String permissionName : permissionNames) {
            long permissionID = getPermissionID(permissionName);
            if (permissionID == -1) {
                continue;
            }
            db_.insertAppResourceAssignedRole(appResourceID, roleID, permissionID);
        }
    }

    /**
     * Resources owned by the internal super user are never stored, and the method returns before
     * any database work. Otherwise the name is validated, a duplicate name in the same category
     * fails with CONFLICT, and the category must exist.
     */
    @Override
    public void addApplicationResource(UUID owner, IFMEApplicationResource appResource) throws FMEServerException {

        if ( owner.equals(IFMEInternalSecurityConstants.kFMEInternalSuperUserAccountID) ) {
            return;
        }

        execute(() -> {
            String appResourceName = appResource.getName();
            String categoryName = appResource.getCategory();
            if (!FMEServerUtils.isLegalAppResourceName(appResourceName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResRepContainsInvalidCharacter, appResourceName, "\\/:*?\"<>&='+%#"));
            }

            if (applicationResourceExistsHelper(appResource.getCategory(), appResourceName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(kResSecAppResourceExists));
            }

            ensureCategoryExists(categoryName);
            long categoryID = getCategoryID(categoryName);

            db_.addApplicationResource(appResourceName,
                    appResource.getDisplayName(),
                    appResource.getClientID(), categoryID, owner);
            // The generated numeric ID is read straight after the insert, before any other insert,
            // so the grant rows reference this resource.
            long appResourceID = db_.getAppResourceLastInsertID();
            insertAppResourceAssignedRoles(owner, appResource, appResourceID, categoryName);
        });
    }

    /**
     * Links permissions to a category by name; names with no permission ID are skipped.
     */
    private void addCategoryPermissions(long categoryID, List<IFMEPermission> permissions) throws SQLException {
        for (IFMEPermission permission : permissions) {
            String permissionName = permission.getName();
            long permissionID = getPermissionID(permissionName);
            if (permissionID == -1) {
                continue;
            }
            db_.insertCategoryPermission(categoryID, permissionID);
        }
    }

    /**
     * Inserts the category and reads back its generated ID. It then links both permission lists
     * and grants roles, failing with CONFLICT when the name exists. Permissions must be linked
     * before the grants, because insertAllCategoryPermissions reads them back from the database.
     * Unknown role and permission names are skipped.
     */
    @Override
    public String addCategory(final IFMECategory category) throws FMEServerException {
        return execute(() -> {
            String categoryName = category.getName();

            if (categoryExistsHelper(categoryName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(kResSecCategoryExists));
            }

            db_.addCategory(categoryName, category.getDisplayName());
            long categoryID = db_.getCategoryLastInsertID();
            addCategoryPermissions(categoryID, category.getCategoryPermissions());
            addCategoryPermissions(categoryID, category.getResourcePermissions());

            List<String> userRoles = category.getAssignedUserRoles();
            for (String userRoleName : userRoles) {
                Optional<UUID> userRoleID = db_.getUserRoleIDByName(userRoleName);
                if (!userRoleID.isPresent()) {
                    continue;
                }
                List<String> permissionNames = category.getAssignedPermissions(userRoleName);
                // Null grants every category permission, while an empty list grants none.
                if (permissionNames == null) {
                    insertAllCategoryPermissions(categoryName, categoryID, userRoleID.get());
                } else {
                    for (String permissionName : permissionNames) {
                        long permissionID = getPermissionID(permissionName);
                        if (permissionID == -1) {
                            continue;
                        }
                        db_.insertCategoryAssignedRole(categoryID, userRoleID.get(), permissionID);
                    }
                }
            }

            // Always assign Super User all permissions
            insertAllCategoryPermissions(categoryName, categoryID, IFMEInternalSecurityConstants.kFMESuperUserRoleID);
            return categoryName;
        });
    }

    // called from addCategory and updateCategory
    private void insertAllCategoryPermissions(String categoryName, long categoryID, UUID userRoleID)
            throws SQLException {
        // Grants each category-level permission of the category to one role, reading each
        // permission ID from column 1.
        try (ResultSet rsAllPermissions = db_.getCategoryPermissionsByCategoryName(categoryName)) {
            while (rsAllPermissions.next()) {
                long permissionID = rsAllPermissions.getLong(1);
                db_.insertCategoryAssignedRole(categoryID, userRoleID, permissionID);
            }
        }
    }

    /**
     * Password changes are allowed only for system accounts; any other account gets
     * UNPROCESSABLE_REQUEST naming the account.
     */
    private void ensureChangingPasswordForSystemAccount(IFMEUserAccount userAccount) throws FMEServerException {
        if (!userAccount.isSystemAccount()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResSecUserAccountPasswordCannotBeUpdated, userAccount.getUserName()));
        }
    }

    // only system accounts can require a password change
    private boolean isPasswordChangeNeededForSystemAccount(UUID userID, boolean isPasswordChangeNeeded)
            throws SQLException {
        // Combines the requested flag with the stored account type, so non-system accounts always
        // store false. The unchecked get() depends on the caller having confirmed that the account
        // exists.
        IFMEUserAccount account = db_.getUserAccount(userID).get(); // callers have already checked the account exists
        return account.isSystemAccount() && isPasswordChangeNeeded;
    }

    /**
     * Import update: an enabled account whose name collides with another enabled account except
     * for case is disabled with a warning, as in importUserAccount. The given role IDs replace the
     * account's assignments, and an empty current token value is passed on.
     */
    @Override
    public void importUpdateUserAccountByID(final IFMEUserAccount userAccount, Set<UUID> accountAssignedRoleIDs,
                                            final MessageLogger logger) throws FMEServerException {
        execute(() -> {
            if ( userAccount.getIsEnabled() &&
                    anotherEnabledAccountExistsCaseInsensitiveHelper(userAccount.getUserName()) ) {
                logger.warn( kResSecImportDisableUserExistingCaseInsensitive, userAccount.getUserName() );
                userAccount.setIsEnabled(false);
            }
            ensureUserAccountExists(userAccount.getId());
            updateUserAccountHelper(userAccount.getId(), userAccount, accountAssignedRoleIDs, "");
        });
    }

    /**
     * Order of checks: the password rules first, then a refusal to enable an account whose name
     * matches a different enabled account ignoring case, then the exact name must exist. The
     * current token value lets the caller's own session survive a password change. Returns the
     * reloaded account without its default role.
     */
    @Override
    public IFMEUserAccount updateUserAccountByName(final IFMEUserAccount userAccount, String currentTokenValue)
            throws FMEServerException {
        return execute(() -> {
            FMEUserAccount downCast = (FMEUserAccount) userAccount;
            ensureLegalPassword(downCast.getUserName(), downCast.getUserPassword());

            if ( userAccount.getIsEnabled() &&
                 anotherEnabledAccountExistsCaseInsensitiveHelper(userAccount.getUserName()) ) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResSecCannotEnableUserAccountExistingCaseInsensitive, userAccount.getUserName()));
            }

            UUID userAccountID = ensureUserAccountExists(userAccount.getUserName());

            updateUserAccountHelper(userAccountID, userAccount, currentTokenValue);

            return getUserAccountWithoutDefaultUserRole(userAccountID);
        });
    }

    /**
     * Name-based update: a null role-ID set makes the main helper assign roles by name.
     */
    private void updateUserAccountHelper(UUID userAccountID, final IFMEUserAccount userAccount,
                                         String currentTokenValue)
            throws FMEServerException, SQLException {

        updateUserAccountHelper(userAccountID, userAccount, null, currentTokenValue);
    }
    
    /**
     * Writes the account in one of three ways: a supplied hash is stored as given, a modified
     * plain password is hashed with a new salt, and otherwise only the profile fields change.
     * Afterwards the write result is checked, and a disabled account has its tokens disabled.
     * Finally all role assignments are deleted and rebuilt, with the default role recreated if it
     * is missing.
     */
    private void updateUserAccountHelper(UUID userAccountID, final IFMEUserAccount userAccount,
                                         Set<UUID> accountAssignedRoleIDs, String currentTokenValue)
            throws FMEServerException, SQLException {

        String userName = userAccount.getUserName();
        FMEUserAccount downCast = (FMEUserAccount) userAccount;

        boolean isPasswordChangeNeeded = isPasswordChangeNeededForSystemAccount(userAccountID,
                userAccount.getIsPasswordChangeNeeded());

        boolean updated;

        // Supplied-hash branch, as used by imports: the hash, uid, version and date come from the
        // object. A history row is added only when that hash and uid are not already recorded, and
        // stale rows are then trimmed.
        if ( isPasswordSupplied(downCast) ) {
            updated = db_.updateUserAccountByID(userAccountID, downCast.getUserPasswordHash(),
                    downCast.getUid(), downCast.getVersion(), userAccount.getFullName(),
                    userAccount.getEmail(), userAccount.getIsEnabled(), userAccount.getIsSharingEnabled(),
                    userAccount.getPasswordModifiedDate(), isPasswordChangeNeeded);
            if ( !db_.passwordHistoryExists(userAccountID, downCast.getUserPasswordHash(),
                    downCast.getUid()) ) {
                db_.insertPasswordHistory(userAccountID, downCast.getUserPasswordHash(),
                        downCast.getUid(), downCast.getVersion(),
                        userAccount.getPasswordModifiedDate());
                db_.deleteStalePasswordHistory(userAccountID);
            }
        } else if (downCast.getPasswordModified()) {
            // Only system accounts may get a new password here, and the reuse check runs only when
            // configuration enables it.
            ensureChangingPasswordForSystemAccount(db_.getUserAccountHelper(userName));

            if (passwordReuseCheckEnabled()) {
                ensurePasswordIsEligibleForReuse(userAccountID, downCast.getUserPassword());
            }

            byte[] salt = FMEUserPasswordEncryption.generateSalt();
            String hash = FMEUserPasswordEncryption.encodePasswordV2(downCast.getUserPassword(), salt);
            Date currentDate = new Date();
            updated = db_.updateUserAccountByID(userAccountID, hash, encoder_.encodeToString(salt),
                    kFMEPasswordVersion, userAccount.getFullName(), userAccount.getEmail(),
                    userAccount.getIsEnabled(), userAccount.getIsSharingEnabled(), currentDate, isPasswordChangeNeeded);
            if ( !db_.passwordHistoryExists(userAccountID, downCast.getUserPasswordHash(),
                    downCast.getUid()) ) {
                db_.insertPasswordHistory(userAccountID, hash, encoder_.encodeToString(salt),
                        kFMEPasswordVersion, currentDate);
                db_.deleteStalePasswordHistory(userAccountID);
            }
            // A new password disables the user's other session tokens, sparing the one whose value
            // was passed in.
            disableAllOtherSessionTokensHelper(userAccountID, currentTokenValue);
        } else {
            updated = db_.updateUserAccountNoPasswordByID(userAccountID, userAccount.getUserName(),
                    userAccount.getFullName(), userAccount.getEmail(), userAccount.getIsEnabled(),
                    userAccount.getIsSharingEnabled(), isPasswordChangeNeeded);
        }

        // A false result from whichever write ran means no row changed, and is reported as an
        // error naming the user.
        if (!updated) {
            throw new FMEServerException(resBundle_.getMessage(kResSecUnableUpdateUserAccountWithName, userName));
        }

        if (!downCast.getIsEnabled()) {
            // Disable any enabled user tokens associated with this account.
            db_.disableUserTokenByUser(userAccountID);
        }

        // Assignments are rebuilt from scratch, so any role left out of the request is removed
        // from the account.
        db_.deleteAssignedRolesByUserAccountID(userAccountID);

        // Make sure the account keeps its default role.
        String defaultUserRoleName = createDefaultUserRoleIfNotExist(userAccountID, userAccount.getUserName());

        // A null set means the call came through the name-based path.
        if ( accountAssignedRoleIDs == null ) {
            assignAccountRoles(userAccountID, defaultUserRoleName, userAccount.getAssignedUserRoles());
        } else {
            assignAccountRoles(userAccountID, accountAssignedRoleIDs);
        }
    }

    /**
     * Package-level email lookup that throws when the account has no row.
     */
    String getEmailByUsername(final String username) throws FMEServerException {
        return execute( () -> {
            return getEmailByUsernameHelper(username);
        });
    }

    /**
     * Returns column 1 of the first row. A missing row throws, while a row whose email is null
     * returns null.
     */
    private String getEmailByUsernameHelper(final String username) throws SQLException, FMEServerException {
        try ( ResultSet rs = db_.getEmailByUsername(username) ) {
            if ( rs.next() ) {
                return rs.getString(1);
            }
        }
        throw new FMEServerException(resBundle_.getMessage(kResUnableGetEmailFromUsername));
    }

    /**
     * Inserts one assignment per account ID, with no check that the account exists or is already
     * assigned.
     */
    void updateAssignedUserAccounts(UUID userRoleID, Set<UUID> accountIds) throws SQLException {
        for (UUID accountId : accountIds) {
            db_.insertUserAccountAssignedRole(accountId, userRoleID);
        }
    }
    
    /**
     * Name-based form that skips names which do not resolve. updateUserRoleByName clears the
     * role's assignments before calling it.
     */
    void updateAssignedUserAccounts(UUID userRoleID, List<String> userAccounts) throws SQLException {
        for (String userAccount : userAccounts) {
            Optional<UUID> userAccountID = db_.getUserAccountID(userAccount);
            if (!userAccountID.isPresent()) {
                continue;
            }
            db_.insertUserAccountAssignedRole(userAccountID.get(), userRoleID);
        }
    }

    /**
     * Adds roles to one account without removing existing ones. An unknown account makes the call
     * do nothing, and unknown roles are skipped.
     */
    void updateAssignedUserRoles(String userAccount, Collection<String> userRoles) throws SQLException {
        Optional<UUID> userAccountId = db_.getUserAccountID(userAccount);

        // Simply return if the userAccount isn't found
        if (!userAccountId.isPresent()) {
            return;
        }

        for (String userRole : userRoles) {
            // Continue if this userRole isn't found
            Optional<UUID> userRoleId = db_.getUserRoleIDByName(userRole);
            if (!userRoleId.isPresent()) {
                continue;
            }
            db_.insertUserAccountAssignedRole(userAccountId.get(), userRoleId.get());
        }
    }

    /**
     * The role is found by its own name, so the name written back is unchanged and the real effect
     * is on membership. The assignment rows are replaced before the update result is checked.
     */
    @Override
    public String updateUserRoleByName(final IFMEUserRole userRole) throws FMEServerException {
        return execute(() -> {
            String roleName = userRole.getName();
            ensureUserRoleExists(roleName);

            UUID userRoleID = db_.getUserRoleIDByName(roleName).orElseThrow(
                    () -> new FMEServerException(resBundle_.getMessage(kResSecUnableUpdateUserRoleWithName, roleName)));

            boolean updated = db_.updateUserRoleByID(userRoleID, roleName);

            db_.deleteAssignedUserAccountsByRoleID(userRoleID);
            updateAssignedUserAccounts(userRoleID, userRole.getAssignedUserAccounts());

            if (updated) {
                return roleName;
            }

            throw new FMEServerException(resBundle_.getMessage(kResSecUnableUpdateUserRoleWithName, roleName));
        });
    }

    /**
     * Returns the resource name on success; a false update result becomes an error.
     */
    @Override
    public String updateApplicationResource(final IFMEApplicationResource appResource, final boolean updatePermissions)
            throws FMEServerException {
        return execute(() -> {
            if (updateApplicationResourceHelper(appResource, updatePermissions)) {
                return appResource.getName();
            }
            throw new FMEServerException(resBundle_.getMessage(kResSecUnableUpdateAppResourceWithName));
        });
    }

    /**
     * Returns true without touching the database when the owner is internalsuperuser, matching
     * addApplicationResource. Otherwise the resource and category must exist, the owner name is
     * resolved to an ID, and the row is rewritten. With updatePermissions, every grant on the
     * resource is deleted and rebuilt from its role list for the current owner.
     */
    private boolean updateApplicationResourceHelper(final IFMEApplicationResource appResource,
                                                    final boolean updatePermissions)
            throws FMEServerException, SQLException {

        String owner = appResource.getOwner();
        if (owner.equals("internalsuperuser")) {
            // internal superuser cannot be the owner of any resources
            return true;
        }

        String appResourceName = appResource.getName();
        String categoryName = appResource.getCategory();

        ensureAppResourceExists(categoryName, appResourceName);
        ensureCategoryExists(categoryName);

        long appResourceID = getApplicationResourceID(categoryName, appResourceName);
        long categoryID = getCategoryID(categoryName);

        UUID ownerId = db_.getUserAccountID(owner).orElseThrow(
                () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResSecUserAccountNotExist))
        );

        boolean updated = db_.updateApplicationResourceByID(
                appResourceID, appResourceName, appResource.getDisplayName(),
                appResource.getClientID(), categoryID, ownerId);

        // removeUserAccount relies on this rebuild to move the owner's full grant to the new
        // owner's default role.
        if (updatePermissions) {
            db_.deleteRolesbyAppResourceID(appResourceID);
            insertAppResourceAssignedRoles(ownerId, appResource, appResourceID, categoryName);
        }

        return updated;
    }


    /**
     * Replaces the category's grants and permission links wholesale: both are deleted, permissions
     * are relinked from the object, roles are granted as in addCategory, and the super user is
     * granted everything again. The category must exist. The rows are rewritten before the update
     * result is checked.
     */
    @Override
    public String updateCategory(final IFMECategory category) throws FMEServerException {
        return execute(() -> {
            String categoryName = category.getName();

            ensureCategoryExists(categoryName);

            long categoryID = getCategoryID(categoryName);
            boolean updated = db_.updateCategoryByID(categoryID, categoryName, category.getDisplayName());
            db_.deleteRolesByCategoryID(categoryID);
            db_.deletePermissionsByCategoryID(categoryID);

            addCategoryPermissions(categoryID, category.getCategoryPermissions());
            addCategoryPermissions(categoryID, category.getResourcePermissions());

            List<String> userRoles = category.getAssignedUserRoles();
            for (String userRoleName : userRoles) {
                Optional<UUID> userRoleID = db_.getUserRoleIDByName(userRoleName);
                if (!userRoleID.isPresent()) {
                    continue;
                }
                List<String> permissionNames = category.getAssignedPermissions(userRoleName);
                if (permissionNames == null) {
                    insertAllCategoryPermissions(categoryName, categoryID, userRoleID.get());
                } else {
                    for (String permissionName : permissionNames) {
                        long permissionID = getPermissionID(permissionName);
                        if (permissionID == -1) {
                            continue;
                        }
                        db_.insertCategoryAssignedRole(categoryID, userRoleID.get(), permissionID);
                    }
                }
            }

            // Always assign Super User all permissions
            insertAllCategoryPermissions(categoryName, categoryID, IFMEInternalSecurityConstants.kFMESuperUserRoleID);

            if (updated) {
                return categoryName;
            }

            throw new FMEServerException(resBundle_.getMessage(kResSecUnableUpdateCategory));
        });
    }

    /**
     * Moves the user's resources to owner, then deletes the account, its tokens, its default role
     * and the roles created for its tokens. The new owner's existence and the list of owned
     * resources are read in separate execute calls before the main one. Returns the account as it
     * was before deletion, or null when the delete reports no row removed.
     */
    @Override
    public IFMEUserAccount removeUserAccount(final String owner, final String userName) throws FMEServerException {
        if (!userAccountExists(owner)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResSecUserAccountRemoveOwnerNotExist));
        }

        List<IFMEApplicationResource> appResources;
        // internalsuperuser never owns resources, so the owner lookup is skipped for that name.
        if (userName.equals("internalsuperuser")) {
            // internal superuser cannot be the owner of any resources
            appResources = Collections.emptyList();
        } else {
            appResources = getApplicationResourcesByOwner(userName);
        }

        return execute(() -> {
            // for each application resource owned by the user we need to remove, transfer ownership
            for (IFMEApplicationResource appResource : appResources) {
                appResource.setOwner(owner);
                // Passing true rebuilds the grants, so the new owner's default role receives full
                // permissions.
                updateApplicationResourceHelper(appResource, true);
            }

            // The account snapshot and the token role names are read before anything is deleted,
            // because both lookups go through the account.
            UUID userAccountID = ensureUserAccountExists(userName);
            IFMEUserAccount account = getUserAccountWithoutDefaultUserRole(userAccountID);

            List<String> tokenRoles = getUserAccountTokenRolesHelper(userName);

            boolean deleted = db_.removeUserAccountByName(userName);
            db_.removeUserToken(userAccountID);
            // The default role shares the account's ID, so it can be removed by that ID.
            db_.removeUserRoleByID(userAccountID);

            // remove roles created for user tokens
            for (String tokenRole : tokenRoles) {
                db_.removeUserRoleByName(tokenRole);
            }
            if (deleted) {
                return account;
            }

            return null;
        });
    }

    private List<String> getUserAccountTokenRolesHelper(String userName) throws SQLException {
        List<String> tokenRoles = new ArrayList<>();
        try (ResultSet rs = db_.getTokenRoleNamesByAccountName(userName)) {
            while (rs.next()) {
                tokenRoles.add(rs.getString(1));
            }
        }
        return tokenRoles;
    }

    @Override
    public void removeUserRoleByAccountID(UUID userAccountID) throws FMEServerException {
        // Removes the account's default role, whose ID is the account ID.
        execute(() -> {
            return db_.removeUserRoleByID(userAccountID);
        });
    }


    /**
     * An unknown name yields NOT_FOUND, and fmesuperuser is refused even though it exists.
     */
    @Override
    public boolean removeUserRole(final String roleName) throws FMEServerException {
        return execute(() -> {
            ensureUserRoleExists(roleName);

            if (roleName.equals("fmesuperuser")) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResSecRoleCannotBeRemoved));
            }

            return db_.removeUserRoleByName(roleName);
        });
    }

    /**
     * Fails with NOT_FOUND for an unknown resource; otherwise returns the database's delete
     * result.
     */
    @Override
    public boolean removeApplicationResource(final String category, final String appResourceName)
            throws FMEServerException {
        return execute(() -> {
            ensureAppResourceExists(category, appResourceName);
            return db_.removeApplicationResourceByName(category, appResourceName);
        });
    }

    /**
     * No existence check: the database's delete result is returned for any name.
     */
    @Override
    public boolean removeCategory(final String categoryName) throws FMEServerException {
        return execute(() -> {
            return db_.removeCategoryByName(categoryName);
        });
    }

    /**
     * Collects column 1 as role names, with the order and any repeats exactly as the query returns
     * them.
     */
    private List<String> getAssignedUserRolesByAppResourceNameHelper(String categoryName, String appResourceName)
            throws SQLException {
        List<String> assignedRoleNames = new ArrayList<>();
        try (ResultSet rs = db_.getAssignedUserRolesByAppResourceName(categoryName, appResourceName)) {
            while (rs.next()) {
                assignedRoleNames.add(rs.getString(1));
            }
        }
        return assignedRoleNames;
    }

    /**
     * Category counterpart, used by categoryBuilderHelper.
     */
    private List<String> getAssignedUserRolesByCategoryNameHelper(String categoryName) throws SQLException {
        List<String> assignedRoleNames = new ArrayList<>();
        try (ResultSet rs = db_.getAssignedUserRolesByCategoryName(categoryName)) {
            while (rs.next()) {
                assignedRoleNames.add(rs.getString(1));
            }
        }
        return assignedRoleNames;
    }

    /**
     * Account names assigned to a role, read from column 1 of the by-name query.
     */
    private List<String> getAssignedUserAccountsHelper(String roleName) throws SQLException {
        List<String> assignedRoleNames = new ArrayList<>();
        try (ResultSet rs = db_.getAssignedUserAccountsByRoleName(roleName)) {
            while (rs.next()) {
                assignedRoleNames.add(rs.getString(1));
            }
        }
        return assignedRoleNames;
    }

    /**
     * The by-ID query returns account names in column 2, not column 1.
     */
    private List<String> getAssignedUserAccountsHelper(UUID roleID) throws SQLException {
        List<String> assignedRoleNames = new ArrayList<>();
        try (ResultSet rs = db_.getAssignedUserAccountsByRoleID(roleID)) {
            while (rs.next()) {
                assignedRoleNames.add(rs.getString(2));
            }
        }
        return assignedRoleNames;
    }

    /**
     * User-initiated change: the current password has to verify before anything is written. A
     * wrong current password returns false, not an exception.
     */
    @Override
    public boolean updateUserAccountPassword(final String newPassword, final String userName,
                                             final String userPassword, final String currentTokenValue)
            throws FMEServerException {
        return execute(() -> {
            UUID userID = ensureUserAccountExists(userName);
            return updateUserAccountPasswordHelper(userID, newPassword, userName, userPassword, currentTokenValue);
        });
    }

    /**
     * Order of checks: the account must be a system account, the new password must meet the rules,
     * and it must not match recent history. History is checked against at least the latest entry
     * even when reuse checking is off, and only then is the current password verified. On success
     * the new hash, Base64 salt and date are stored and change-needed is cleared. History is then
     * appended and trimmed, and the caller's other session tokens are disabled.
     */
    private boolean updateUserAccountPasswordHelper(final UUID userID, final String newPassword,
                                                    final String userName, final String userPassword,
                                                    final String currentTokenValue)
            throws FMEServerException, SQLException {

        FMEUserAccount userAccount = (FMEUserAccount)db_.getUserAccount(userID).orElseThrow(
                () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResSecUserAccountNotExist))
        );

        ensureChangingPasswordForSystemAccount(userAccount);

        ensureLegalPassword(userName, newPassword);

        ensurePasswordIsEligibleForReuse(userID, newPassword);

        // Returning here, before any write, leaves the account and its history unchanged.
        if (!FMEUserPasswordEncryption.checkPassword(userPassword, userAccount)) {
            return false;
        }

        byte[] salt = FMEUserPasswordEncryption.generateSalt();
        String hash = FMEUserPasswordEncryption.encodePasswordV2(newPassword, salt);
        Date currentDate = new Date();

        boolean updated = db_.updateUserAccountPasswordByUserID(userID, hash, encoder_.encodeToString(salt),
                kFMEPasswordVersion, currentDate, false);
        db_.insertPasswordHistory(userID, hash, encoder_.encodeToString(salt), kFMEPasswordVersion, currentDate);
        db_.deleteStalePasswordHistory(userID);
        disableAllOtherSessionTokensHelper(userID, currentTokenValue);

        return updated;
    }

    /**
     * Administrative form that needs no current password. Reuse is checked only when configuration
     * enables it, whereas the user form always checks at least the latest password.
     */
    @Override
    public boolean updateUserAccountPassword(final String username, final String newPassword,
                                             String currentTokenValue)
            throws FMEServerException {
        return execute(() -> {
            UUID userID = ensureUserAccountExists(username);

            ensureChangingPasswordForSystemAccount(db_.getUserAccountHelper(username));

            ensureLegalPassword(username, newPassword);

            if (passwordReuseCheckEnabled()) {
                ensurePasswordIsEligibleForReuse(userID, newPassword);
            }

            byte[] salt = FMEUserPasswordEncryption.generateSalt();
            String hash = FMEUserPasswordEncryption.encodePasswordV2(newPassword, salt);
            Date currentDate = new Date();

            boolean updated = db_.updateUserAccountPasswordByUserID(userID, hash, encoder_.encodeToString(salt),
                    kFMEPasswordVersion, currentDate, false);
            db_.insertPasswordHistory(userID, hash, encoder_.encodeToString(salt), kFMEPasswordVersion, currentDate);
            db_.deleteStalePasswordHistory(userID);
            disableAllOtherSessionTokensHelper(userID, currentTokenValue);

            return updated;
        });
    }

    /**
     * Verifies the password by logging in through the given provider. A failed login becomes
     * UNPROCESSABLE_REQUEST and nothing is written.
     */
    @Override
    public boolean updateUserAccountEmail(final String userName, final String newEmail, final String password,
                                          final String clientID, final IFMEAuthenticationProvider authenticationProvider)
            throws FMEServerException {
        return execute(() -> {
            ensureUserAccountExists(userName);
            ensureUserAccountAuthenticated(userName, password, clientID, authenticationProvider);

            return db_.updateUserAccountEmailByName(userName, newEmail);
        });
    }

    /**
     * Enabling fails with CONFLICT when a different enabled account matches the name ignoring
     * case. Disabling also disables the account's tokens. Returns the reloaded account without its
     * default role.
     */
    @Override
    public IFMEUserAccount updateUserAccountIsEnabled(final String userName, final boolean enabled)
            throws FMEServerException {
        return execute(() -> {
            UUID userAccountID = ensureUserAccountExists(userName);

            if ( enabled && anotherEnabledAccountExistsCaseInsensitiveHelper(userName) ) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(kResSecCannotEnableUserAccountExistingCaseInsensitive, userName));
            }

            db_.setUserAccountIsEnabledByName(userName, enabled);

            if (!enabled) {
                // Disable any enabled user tokens associated with this account.
                db_.disableUserTokenByUser(userAccountID);
            }

            return getUserAccountWithoutDefaultUserRole(userAccountID);
        });
    }

    /**
     * The flag can be set only on system accounts; other accounts get UNPROCESSABLE_REQUEST from
     * ensureSystemAccount.
     */
    @Override
    public void updateUserAccountPasswordChangeNeeded(final String userName, final boolean passwordChangeNeeded)
            throws FMEServerException {
        execute(() -> {
            ensureUserAccountExists(userName);

            ensureSystemAccount(db_.getUserAccountHelper(userName));

            db_.setUserAccountPasswordChangeNeededByName(userName, passwordChangeNeeded);
        });
    }

    /**
     * The cast selects the execute overload for a lambda that returns nothing.
     */
    @Override
    public void updateAllSystemUserAccountPasswordChangeNeeded(String username, boolean passwordChangeNeeded)
            throws FMEServerException {
        // The new value is set without comparing it to the previous one.
        execute( (ManagerBase.TransactionWithoutReturn) () ->
                db_.updateAllSystemUserAccountsPasswordChangeNeeded(username, passwordChangeNeeded));
    }

    /**
     * Accounts that are not system accounts are rejected with the
     * kResCannotOperateOnActiveDirectoryUser message naming the account.
     */
    private void ensureSystemAccount( IFMEUserAccount userAccount ) throws FMEServerException {
        if (!userAccount.isSystemAccount()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResCannotOperateOnActiveDirectoryUser,
                            userAccount.getUserName()));
        }
    }

    /**
     * Throws rather than returning zero when the count query yields no row.
     */
    @Override
    public long getNumUserAccounts(String serverName) throws FMEServerException {
        return execute( () -> {
            return getNumUserAccountsHelper( serverName );
        });
    }

    /**
     * Also gives getAllUserAccounts its page size; a count query with no row is an error.
     */
    private long getNumUserAccountsHelper(String serverName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getNumUserAccounts(serverName)) {
            if ( rs.next() ) {
                return rs.getLong(1);
            }
        }
        throw new FMEServerException( resBundle_.getMessage(kResUnableGetNumUserAccounts) );
    }

    @Override
    public long getNumUserRoles(String serverName) throws FMEServerException {
        return execute( () -> {
            return getNumUserRolesHelper( serverName );
        });
    }

    /**
     * Role counterpart of getNumUserAccountsHelper, with the same no-row error.
     */
    private long getNumUserRolesHelper(String serverName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getNumUserRoles(serverName)) {
            if ( rs.next() ) {
                return rs.getLong(1);
            }
        }
        throw new FMEServerException( resBundle_.getMessage(kResUnableGetNumUserRoles) );
    }

    /**
     * A count query that yields no row raises an error instead of returning zero.
     */
    @Override
    public long getNumCategories() throws FMEServerException {
        return execute( () -> {
            try (ResultSet rs = db_.getNumCategories()) {
                if ( rs.next() ) {
                    return rs.getLong(1);
                }
            }
            throw new FMEServerException( resBundle_.getMessage(kResUnableGetNumCategories) );
        });
    }

    /**
     * Unpaged token list filtered by type and expiry state and ordered by the sort key, all passed
     * through to the query.
     */
    @Override
    public List<IFMEUserToken> getUserTokens(String userName, FMETokenType tokenType, Boolean expired, String sort)
            throws FMEServerException {
        return execute( () -> {
            List<IFMEUserToken> tokens = new ArrayList<>();
            try (ResultSet rs = db_.getAllUserTokens(userName, tokenType, expired, sort)) {
                while (rs.next()) {
                    tokens.add(getUserTokenHelper(rs));
                }
            }
            return tokens;
        });
    }

    /**
     * Paged form of the same list, starting at startIdx and returning at most numResults rows.
     */
    @Override
    public List<IFMEUserToken> getUserTokens(String userName, FMETokenType tokenType, Boolean expired,
            String sort, long startIdx, long numResults)
            throws FMEServerException {
        return execute( () -> {
            List<IFMEUserToken> tokens = new ArrayList<>();
            try (ResultSet rs = db_.getUserTokens(userName, tokenType, expired, sort, startIdx, numResults)) {
                while (rs.next()) {
                    tokens.add(getUserTokenHelper(rs));
                }
            }
            return tokens;
        });
    }

    @Override
    public Optional<UUID> getUserTokenID(String userName, String tokenName) throws FMEServerException {
        return execute(() -> {
            return db_.getUserTokenIDByName(userName, tokenName);
        });
    }

    /**
     * A count query that yields no row raises an error instead of returning zero.
     */
    @Override
    public long getNumUserTokens(String userName, FMETokenType tokenType, Boolean expired) throws FMEServerException {
        return execute( () -> {
            try (ResultSet rs = db_.getNumUserTokens(userName, tokenType, expired)) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumUserTokens));
        });
    }

    /**
     * A missing token is NOT_FOUND; the handler passed to execute logs failures against the user
     * name.
     */
    @Override
    public IFMEUserToken getUserToken(final String userName, final String tokenName) throws FMEServerException {

        Consumer<Exception> errorHandler =
                (Exception exc) -> msgLogger_.error(kResSecUnableFetchUserToken, userName);

        return execute(errorHandler, () -> {
            try (ResultSet rs = db_.getUserTokenByName(userName, tokenName)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserTokenNotFound));
                }
                return getUserTokenHelper(rs);
            }
        });
    }

    /**
     * Looks up a token by its value for one user. The miss path logs once itself, in addition to
     * the handler passed to execute, before throwing NOT_FOUND.
     */
    @Override
    public IFMEUserToken getUserTokenByValue(String userName, String tokenValue) throws FMEServerException {

        Consumer<Exception> errorHandler =
                (Exception exc) -> msgLogger_.error(kResSecUnableFetchUserToken, userName);

        return execute(errorHandler, () -> {
            try (ResultSet rs = db_.getUserTokenByValue(userName, tokenValue)) {
                if ( rs.next() ) {
                    return getUserTokenHelper(rs);
                } else {
                    msgLogger_.error( kResSecUnableFetchUserToken, userName );
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserTokenNotFound));
                }
            }
        });
    }

    @Override
    public Optional<UUID> getUserTokenAssignedRole(UUID tokenID) throws FMEServerException {
        return execute(() -> {
            return db_.getAssignedUserRolesByTokenID(tokenID);
        });
    }

    /**
     * Reads token columns by position in the order the constructor takes them: 1, 2, 11, 12, 3, 4,
     * 5 to 7, 9, 10, 14 and 8. Column 13 holds the integer type code, which is turned into a name
     * and then an FMETokenType by valueOf. valueOf throws IllegalArgumentException for a name the
     * enum lacks. Every token query must keep this column layout.
     */
    private IFMEUserToken getUserTokenHelper(ResultSet rs) throws SQLException {
        return new FMEUserToken(
            db_.getUuid(rs, 1), rs.getString(2), rs.getString(11), rs.getString(12),
            rs.getString(3), rs.getLong(4),
            rs.getTimestamp(5), rs.getTimestamp(6), rs.getTimestamp(7),
            rs.getBoolean(9), rs.getBoolean(10),
            db_.getUuid(rs, 14), rs.getString(8),
            FMETokenType.valueOf(FMEServerDBUtils.tokenTypeIntegerToString(rs.getInt(13)))
        );
    }

    /**
     * Makes a hex SHA-1 digest of the user name, a colon, the current time in milliseconds and a
     * random UUID. The UUID keeps two tokens made in the same millisecond apart.
     */
    private String generateToken(String userName) {
        return DigestUtils.shaHex(userName + ":" + System.currentTimeMillis() + UUID.randomUUID());
    }

    /**
     * The token name is validated before execute. A token with the same user and name fails with
     * CONFLICT, and the account must exist. A missing value is generated. Only the SHA-256 hash is
     * stored and the plain value is returned, so the stored form cannot give it back later.
     * Restricted tokens get their own role.
     */
    @Override
    public String addUserToken(final String userName, final IFMEUserToken userToken) throws FMEServerException {
        String tokenName = userToken.getName();
        if (!FMEServerUtils.isLegalName(tokenName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter, tokenName, "\\/:*?\"<>|&='+%#"));
        }

        Consumer<Exception> errorHandler =
                (Exception exc) -> msgLogger_.error(kResSecUnableAddUserToken, userName);

        return execute(errorHandler, () -> {
            if ( userTokenExistsHelper(userName, tokenName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(kResSecUserTokenExists));
            }
            UUID userAccountID = ensureUserAccountExists(userName);

            long currentTimeMillis = System.currentTimeMillis();

            // The expiration is computed from the same instant stamped as the first and last token
            // dates.
            Timestamp expirationdate = extractExpirationDate(userToken, currentTimeMillis);
            Timestamp firsttokendate = new Timestamp(currentTimeMillis);
            Timestamp lasttokendate = new Timestamp(currentTimeMillis);

            String token = ((FMEUserToken)userToken).getToken();
            if (StringUtils.isEmpty(token)) {
                token = generateToken(userName);
            }
            String tokenHash = FMEUserPasswordEncryption.sha256HashToken(token);

            db_.insertUserToken(userToken.getID(), userAccountID,
                    tokenHash,
                    userToken.getClientAddress(),
                    userToken.getExpirationTimeout(),
                    expirationdate,
                    firsttokendate,
                    lasttokendate,
                    userToken.getIsRestricted(),
                    userToken.getIsEnabled(),
                    tokenName,
                    userToken.getDescription(),
                    userToken.getTokenType());

            if (userToken.getIsRestricted()) {
                setupTokenRoleHelper(userToken.getID(), userName, userToken.getName());
            }

            return token;
        });
    }

    /**
     * A non-negative timeout in seconds takes priority and is added to the current time. Otherwise
     * an explicit expiration date is used, and with neither the call fails with
     * UNPROCESSABLE_REQUEST. Example: timeout 3600 at time t gives t plus 3,600,000 ms, and
     * timeout 0 expires at creation.
     */
    private Timestamp extractExpirationDate(IFMEUserToken userToken, long currentTimeMillis)
            throws FMEServerException {
        if (userToken.getExpirationTimeout() >= 0) {
            long expirationTimeoutMillis = userToken.getExpirationTimeout() * 1000;
            return new Timestamp(currentTimeMillis + expirationTimeoutMillis);
        }

        if (userToken.getExpirationDate() != null) {
            return new Timestamp(userToken.getExpirationDate().getTime());
        }

        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                resBundle_.getMessage(kResSecTokenMissingExpiration));
    }

    /**
     * Names the role "token:" plus user, dot and token, for example "token:analyst.nightly". An
     * existing role with that name is reused; otherwise an internal role with a random UUID is
     * created. Old assignments are deleted first, so the token ends up with exactly this one role,
     * which the single-role lookups elsewhere depend on.
     */
    private void setupTokenRoleHelper(UUID userTokenID, String userName, String tokenName) throws SQLException {
        String tokenRoleName = "token:" + userName + "." + tokenName;
        Optional<UUID> userRoleID = db_.getUserRoleIDByName(tokenRoleName);

        if (!userRoleID.isPresent()) {
            userRoleID = Optional.of(UUID.randomUUID());
            db_.addInternalUserRole(userRoleID.get(), tokenRoleName);
        }

        // Remove any role currently assigned to the token
        db_.deleteAssignedRolesByUserTokenID(userTokenID);

        // token is assigned this role
        db_.insertUserTokenAssignedRole(userTokenID, userRoleID.get());
    }

    /**
     * Import form: duplicates are detected by token ID rather than by name. The token value and
     * all dates are stored exactly as supplied, without hashing. A role is set up when the token
     * is restricted or hasRole is true.
     */
    @Override
    public void importUserToken(final String userName, final IFMEUserToken userToken, final boolean hasRole)
            throws FMEServerException {
        String tokenName = userToken.getName();
        if (!FMEServerUtils.isLegalName(tokenName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter, tokenName, "\\/:*?\"<>|&='+%#"));
        }

        execute(() -> {
            if (userTokenExistsHelper(userToken.getID())) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(kResSecUserTokenExists));
            }
            UUID userAccountID = ensureUserAccountExists(userName);

            db_.insertUserToken(userToken.getID(), userAccountID, ((FMEUserToken)userToken).getToken(),
                    userToken.getClientAddress(),
                    userToken.getExpirationTimeout(),
                    userToken.getExpirationDate(),
                    userToken.getFirstTokenDate(),
                    userToken.getLastTokenDate(),
                    userToken.getIsRestricted(),
                    userToken.getIsEnabled(),
                    tokenName,
                    userToken.getDescription(),
                    userToken.getTokenType());

            if (userToken.getIsRestricted() || hasRole) {
                setupTokenRoleHelper(userToken.getID(), userName, userToken.getName());
            }
        });
    }

    /**
     * True when a row exists for this token ID.
     */
    private boolean userTokenExistsHelper(final UUID id) throws SQLException {
        try ( ResultSet rs = db_.getUserTokenNameByID(id) ) {
            return rs.next();
        }
    }

    /**
     * True when the user has a token with this name.
     */
    private boolean userTokenExistsHelper(final String userName, final String tokenName) throws SQLException {
        try ( ResultSet rs = db_.getUserTokenByName(userName, tokenName) ) {
            return rs.next();
        }
    }

    /**
     * Updates token fields without changing the token value. Expiration is recomputed from now and
     * the last token date is set to now. A token switched to unrestricted keeps any role it
     * already has, since only the restricted path touches roles.
     */
    @Override
    public String updateUserToken(final String userName, final IFMEUserToken userToken) throws FMEServerException {
        Consumer<Exception> errorHandler =
                (Exception exc) -> msgLogger_.error(kResSecUnableUpdateUserToken, userName);
        return execute(errorHandler, () -> {
            String tokenName = userToken.getName();

            ensureUserTokenExists(userName, tokenName);
            UUID userTokenID = ensureUserTokenExists(userName, tokenName);
            UUID userAccountID = ensureUserAccountExists(userName);

            long currentTimeMillis = System.currentTimeMillis();

            Timestamp expirationdate = extractExpirationDate(userToken, currentTimeMillis);
            Timestamp lasttokendate = new Timestamp(currentTimeMillis);

            boolean updated = db_.updateUserTokenNoTokenChange(userAccountID,
                    userToken.getClientAddress(),
                    userToken.getExpirationTimeout(),
                    expirationdate,
                    lasttokendate,
                    userToken.getIsRestricted(),
                    userToken.getIsEnabled(),
                    tokenName,
                    userToken.getDescription(),
                    userToken.getTokenType());

            if (!updated) {
                // Turns "no rows changed" into an SQLException, so it leaves the lambda like any
                // other database failure.
                throw new SQLException("No updates were made to user tokens");
            }

            if (userToken.getIsRestricted()) {
                setupTokenRoleHelper(userTokenID, userName, tokenName);
            }
            return userName;
        });
    }

    /**
     * Import update: writes every field, including the value and dates, as supplied. The token
     * must already exist under this name.
     */
    @Override
    public void importUpdateUserToken(final String userName, final IFMEUserToken userToken, final boolean hasRole)
            throws FMEServerException {
        execute(() -> {
            String tokenName = userToken.getName();

            ensureUserTokenExists(userName, tokenName);
            UUID userAccountID = ensureUserAccountExists(userName);

            db_.updateUserToken(userToken.getID(), userAccountID, ((FMEUserToken)userToken).getToken(),
                    userToken.getClientAddress(),
                    userToken.getExpirationTimeout(),
                    userToken.getExpirationDate(),
                    userToken.getFirstTokenDate(),
                    userToken.getLastTokenDate(),
                    userToken.getIsRestricted(),
                    userToken.getIsEnabled(),
                    tokenName,
                    userToken.getDescription(),
                    userToken.getTokenType());

            if (userToken.getIsRestricted() || hasRole) {
                setupTokenRoleHelper(userToken.getID(), userName, tokenName);
            }
        });
    }

    /**
     * Replaces the value with a newly generated one: only its hash is stored, and the plain value
     * is returned.
     */
    @Override
    public String regenerateUserTokenValue(String userName, String tokenName) throws FMEServerException {
        return execute(() -> {
            UUID id = ensureUserTokenExists(userName, tokenName);
            String token = generateToken(userName);
            String tokenHash = FMEUserPasswordEncryption.sha256HashToken(token);
            db_.updateUserTokenValue(id, tokenHash);
            return token;
        });
    }

    /**
     * Deletes every user's tokens; the method reference is the lambda passed to execute.
     */
    @Override
    public boolean removeAllUserTokens() throws FMEServerException {
        Consumer<Exception> errorHandler =
                (Exception exc) -> msgLogger_.error(kResSecUnableRemoveAllUserTokens);
        return execute(errorHandler, db_::removeAllUserTokens);
    }

    /**
     * Deletes all of one user's tokens and returns false for an unknown user.
     */
    @Override
    public boolean removeUserToken(final String userName) throws FMEServerException {
        Consumer<Exception> errorHandler =
                (Exception exc) -> msgLogger_.error(kResSecUnableRemoveUserToken, userName);

        return execute(errorHandler, () -> {
            Optional<UUID> userAccountID = db_.getUserAccountID(userName);
            if (!userAccountID.isPresent()) {
                return false;
            }
            return db_.removeUserToken(userAccountID.get());
        });
    }

    /**
     * NOT_FOUND for an unknown token; otherwise the token and the role created for it are removed.
     */
    @Override
    public boolean removeUserToken(String userName, String tokenName)
            throws FMEServerException {
        Consumer<Exception> errorHandler =
                (Exception exc) -> msgLogger_.error(kResSecUnableRemoveUserTokenByName, userName, tokenName);

        return execute(errorHandler, () -> {
            UUID tokenID = ensureUserTokenExists(userName, tokenName);
            return removeUserTokenHelper(userName, tokenID);
        });
    }

    /**
     * The role is found through the token ID, so it has to be looked up before the token row is
     * deleted. Returns false for an unknown user, and otherwise the result of the token delete.
     */
    private boolean removeUserTokenHelper(String userName, UUID tokenID) throws SQLException {
        Optional<UUID> userAccountID = db_.getUserAccountID(userName);
        if (!userAccountID.isPresent()) {
            return false;
        }

        // find role for this token
        Optional<UUID> tokenRoleID = db_.getRoleIDByAssignedTokenID(tokenID);

        boolean deleted = db_.removeUserTokenByID(tokenID);

        // remove role that was created for the token
        if (tokenRoleID.isPresent()) {
            db_.removeUserRoleByID(tokenRoleID.get());
        }

        return deleted;
    }

    @Override
    public boolean userTokenExists(UUID id) throws FMEServerException {
        return execute(() -> {
           try (ResultSet rs = db_.getUserTokenNameByID(id)) {
               return rs.next();
           }
        });
    }

    /**
     * True when the user has a token with that name; lookup failures are logged through the
     * handler.
     */
    @Override
    public boolean userTokenExists(final String userName, final String tokenName) throws FMEServerException {
        Consumer<Exception> errorHandler =
                (Exception exc) -> msgLogger_.error(kResSecUnableFetchUserToken, userName);
        return execute(errorHandler, () -> db_.getUserTokenIDByName(userName, tokenName).isPresent());
    }

    /**
     * An unknown user makes this a no-op, with no error.
     */
    @Override
    public void updateUserTokenIsEnabled(String userName, String tokenName, boolean enabled)
            throws FMEServerException {
        execute(() -> {
            Optional<UUID>  userAccountID = db_.getUserAccountID(userName);
            if (userAccountID.isPresent()) {
                db_.updateUserTokenIsEnabled(userAccountID.get(), tokenName, enabled);
            }
        });
    }

    /**
     * Implements the "allow only one web session" setting: when it is enabled, all of this user's enabled
     * session tokens whose names start with one of the given prefixes are disabled, except the one named
     * 'exempt'.
     *
     * @param userName
     * @param prefixes - the prefixes of session tokens to disable
     * @param exempt
     * @throws FMEServerException
     */
    @Override
    public void disableLoginSessionTokens(String userName, List<String>prefixes, String exempt)
            throws FMEServerException {

        // Reads the setting on every call; a missing value, an empty value or anything
        // parseBoolean does not read as true leaves every token untouched. Example: prefixes ["s"]
        // and exempt "s1", with enabled tokens "s1", "s2" and "x1", disables only "s2".
        execute( () -> {
            String prop = db_.getConfigPropHelper( "ALLOW_ONLY_ONE_WEB_SESSION" );
            boolean isAllowOnlyOneWebSession = StringUtils.isNotEmpty(prop) && Boolean.parseBoolean(prop);

            if ( !isAllowOnlyOneWebSession ) {
                return;
            }

            // The token names are fetched before the user ID is checked; an unknown user then ends
            // the call without changes.
            List<String> enabledSessionTokenNames = getEnabledSessionTokensByUserHelper(userName);

            Optional<UUID> userAccountID = db_.getUserAccountID(userName);
            if (!userAccountID.isPresent()) {
                return;
            }

            // startsWithAny takes an array, hence the conversion from the list.
            String[] prefixesArray = prefixes.toArray(new String[0]);

            for (String name : enabledSessionTokenNames) {
                if (name.equals(exempt)) continue;
                if ( !StringUtils.startsWithAny(name, prefixesArray) ) continue;

                db_.updateUserTokenIsEnabled(userAccountID.get(), name, false);
            }
        });
    }

    /**
     * Names of the user's enabled session tokens, read from column 1.
     */
    private List<String> getEnabledSessionTokensByUserHelper(String userName) throws SQLException {
        List<String> tokenNames = new ArrayList<>();
        try ( ResultSet rs = db_.getEnabledSessionTokensByUser(userName) ) {
            while (rs.next()) {
                tokenNames.add(rs.getString(1));
            }
        }
        return tokenNames;
    }

    private void disableAllOtherSessionTokensHelper(UUID userAccountID, String currentTokenValue)
            throws SQLException {
        // An empty or null current value is replaced by a fixed string, so sha256HashToken always
        // gets input. The database then disables every session token of the user except the one
        // with this hash.
        String currentTokenValueNonNull = StringUtils.isEmpty(currentTokenValue) ? "not-found-token" : currentTokenValue;
        String currentTokenHash = FMEUserPasswordEncryption.sha256HashToken(currentTokenValueNonNull);
        db_.disableAllOtherSessionTokensByUser(userAccountID, currentTokenHash);
    }

    /**
     * Unfiltered form: every category is returned.
     */
    private IFMECategory categoryBuilderHelper(ResultSet rs) throws SQLException {
        return categoryBuilderHelper(rs, null);
    }

    /**
     * Category counterpart of applicationResourceBuilderHelper. It reads columns 1 (ID), 2 (name)
     * and 3 (display name), loads both permission lists, and attaches each passing role's
     * permission names, never listing fmesuperuser. A role passes when the filter is null, names
     * it, or contains fmesuperuser.
     */
    private IFMECategory categoryBuilderHelper(ResultSet rs, List<String> roleFilter)
            throws SQLException {

        long categoryID = rs.getLong(1);
        String categoryName = rs.getString(2);
        String categoryDisplayName = rs.getString(3);

        // get category permissions
        List<IFMEPermission> categoryPermissions = getCategoryPermissions(categoryName);

        // get resource permissions
        List<IFMEPermission> resourcePermissions = getResourcePermissions(categoryName);

        FMECategory category = new FMECategory(categoryName, categoryDisplayName, categoryPermissions,
                resourcePermissions);

        boolean roleAssigned = false;
        List<String> roles = getAssignedUserRolesByCategoryNameHelper(categoryName);
        for (String roleName : roles) {
            //don't include super user
            if (roleName.equals("fmesuperuser")) {
                continue;
            }
            // skip this role name if there's a filter, but the rolename is not included in that filter
            if (roleFilter != null && !roleFilter.contains("fmesuperuser") && !roleFilter.contains(roleName)) {
                continue;
            }
            Optional<UUID> roleID = db_.getUserRoleIDByName(roleName);
            if (!roleID.isPresent()) {
                continue;
            }
            List<String> permissionNames = new ArrayList<>();
            try (ResultSet rsPermissions = db_.getPermissionNamesByCategoryAndRoleID(categoryID, roleID.get())) {
                while (rsPermissions.next()) {
                    String permissionName = rsPermissions.getString(1);
                    permissionNames.add(permissionName);
                }
            }
            List<String> roleNames = new ArrayList<>();
            roleNames.add(roleName);
            category.setAssignedPermissions(roleNames, permissionNames);
            roleAssigned = true;
        }

        // A filtered category with no passing role is returned as null and dropped by callers.
        if ( roleFilter == null ) return category;
        else return roleAssigned ? category : null;
    }

    /**
     * Every category with all non-super-user grants attached.
     */
    @Override
    public List<IFMECategory> getCategories() throws FMEServerException {
        return execute(() -> {
            List<IFMECategory> categories = new ArrayList<>();

            try (ResultSet rs = db_.getApplicationResourceCategories()) {
                while (rs.next()) {
                    IFMECategory category = categoryBuilderHelper(rs);
                    categories.add(category);
                }
            }

            return categories;
        });
    }

    /**
     * Categories on which at least one of the identity's roles, or any role when it holds
     * fmesuperuser, has a grant.
     */
    @Override
    public List<IFMECategory> getAccessibleCategories(IFMEIdentity identity) throws FMEServerException {
        return execute(() -> {
            return getAccessibleCategoriesHelper(identity.getRoles());
        });
    }

    /**
     * NOT_FOUND for an unknown name; null when the category exists but no role passes the
     * identity's filter.
     */
    @Override
    public IFMECategory getAccessibleCategory(String name, IFMEIdentity identity) throws FMEServerException {
        return execute(() -> {
            ensureCategoryExists(name);

            IFMECategory category = null;

            try(ResultSet rs =db_.getApplicationResourceCategory(name)) {
                if (rs.next()) {
                    category = categoryBuilderHelper(rs, identity.getRoles());
                }
                return category;
            }
        });
    }

    /**
     * Same single-role filter as getTokenResources; a token without a role gets an empty list.
     */
    @Override
    public List<IFMECategory> getTokenCategories(String userName, String tokenName) throws FMEServerException {
        return execute(() -> {
            ensureUserAccountExists(userName);
            UUID tokenID = ensureUserTokenExists(userName, tokenName);
            List<String> roles = new ArrayList<>();

            // a Token can have at most 1 role
            Optional<String> tokenRoleName = db_.getRoleNameByAssignedTokenID(tokenID);
            tokenRoleName.ifPresent(roles::add);

            return getAccessibleCategoriesHelper(roles);
        });
    }

    /**
     * Replaces the restricted token's grants on one category: old rows for the category and the
     * token's role are deleted, then known permission names are inserted. An unknown category is
     * NOT_FOUND.
     */
    @Override
    public void updateTokenCategoryPermissions(String userName, String tokenName, IFMECategory category)
            throws FMEServerException {
        execute(() -> {
            ensureUserAccountExists(userName);
            IFMEUserToken token = ensureUserTokenExistsAndRestricted(userName, tokenName);

            long categoryID = getCategoryID(category.getName());
            if (categoryID == -1) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResSecCategoryNotExist));
            }

            // get the token's role that was created during token restriction
            // there's only 1 role associated with a token
            UUID userRoleID = db_.getRoleIDByAssignedTokenID(token.getID()).orElseThrow(
                    () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserTokenNotFound)));

            // clear all permissions on category for the role
            db_.deletePermissionsByCategoryIDAndRoleID(categoryID, userRoleID);

            // add new permissions on category for the role
            for (String permissionName : category.getAssignedPermissions()) {
                long permissionID = getPermissionID(permissionName);
                if (permissionID == -1) {
                    continue;
                }
                db_.insertCategoryAssignedRole(categoryID, userRoleID, permissionID);
            }
        });
    }

    /**
     * Deletes the token's grants on one category; an unknown category returns without error.
     */
    @Override
    public void removeTokenCategoryPermissions(String userName, String tokenName, String categoryName)
            throws FMEServerException {
        execute(() -> {
            ensureUserAccountExists(userName);
            IFMEUserToken token = ensureUserTokenExistsAndRestricted(userName, tokenName);

            long categoryID = getCategoryID(categoryName);
            if (categoryID == -1) {
                return;
            }

            // get the token's role that was created during token restriction
            // there's only 1 role associated with a token
            UUID userRoleID = db_.getRoleIDByAssignedTokenID(token.getID()).orElseThrow(
                    () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserTokenNotFound)));

            // clear all permissions on category for the role
            db_.deletePermissionsByCategoryIDAndRoleID(categoryID, userRoleID);
        });
    }

    /**
     * Builds every category with the role filter and keeps the non-null ones.
     */
    private List<IFMECategory> getAccessibleCategoriesHelper(List<String> roles) throws SQLException {
        List<IFMECategory> categories = new ArrayList<>();
        try (ResultSet rs = db_.getApplicationResourceCategories()) {
            while (rs.next()) {
                IFMECategory category = categoryBuilderHelper(rs, roles);
                if (category != null) {
                    categories.add(category);
                }
            }
        }
        return categories;
    }

    /**
     * Same -1 sentinel as the category and resource lookups, applied to permission names.
     */
    private long getPermissionID(String name) throws SQLException {
        try (ResultSet results = db_.getPermissionIDByName(name)) {
            return results.next() ? results.getLong(1) : -1;
        }
    }

    @Override
    public boolean permissionExists(final String name) throws FMEServerException {
        return execute(() -> {
            return permissionExistsHelper(name);
        });
    }

    private boolean permissionExistsHelper(String name) throws SQLException {
        return getPermissionID(name) != -1;
    }

    /**
     * Case-insensitive mapping to the stored type number: "category" gives 2 and "Resource" gives
     * 1. Any other string throws with a message naming it.
     */
    private long getPermissionType(String permissionType) throws FMEServerException {
        if (permissionType.equalsIgnoreCase("CATEGORY")) {
            return 2;
        } else if (permissionType.equalsIgnoreCase("RESOURCE")) {
            return 1;
        }
        String message = resBundle_.getMessage(kResSecUnknownPermissionType, permissionType);
        throw new FMEServerException(message);
    }

    /**
     * Fails when the name already exists; an unknown type string fails after that check, before
     * anything is inserted.
     */
    @Override
    public void addPermission(final IFMEPermission permission, final String permissionType)
            throws FMEServerException {
        execute(() -> {
            String permissionName = permission.getName();
            if (permissionExistsHelper(permissionName)) {
                throw new FMEServerException(resBundle_.getMessage(kResSecPermissionExists));
            }
            String displayName = permission.getDisplayName();
            db_.addPermission(permissionName, displayName, getPermissionType(permissionType));
        });
    }

    /**
     * Unknown type strings throw from getPermissionType before the query runs.
     */
    @Override
    public List<IFMEPermission> getPermissions(final String permissionType) throws FMEServerException {
        return execute(() -> {
            List<IFMEPermission> permissions = new ArrayList<>();
            // Each permission is built from columns 2 and 3, name and display name.
            try (ResultSet rs = db_.getPermissionsByType(getPermissionType(permissionType))) {
                while (rs.next()) {
                    permissions.add(new FMEPermission(rs.getString(2), rs.getString(3)));
                }
                return permissions;
            }
        });
    }

    /**
     * Same -1 sentinel, for action names.
     */
    private long getActionID(String action) throws SQLException {
        try (ResultSet results = db_.getActionIDByName(action)) {
            return results.next() ? results.getLong(1) : -1;
        }
    }

    @Override
    public boolean actionExists(final String action) throws FMEServerException {
        return execute(() -> {
            return actionExistsHelper(action);
        });
    }

    private boolean actionExistsHelper(String action) throws SQLException {
        return getActionID(action) != -1;
    }

    /**
     * The action must be new and the permission must exist. The action's generated ID is read
     * straight after its insert and is then linked to the permission.
     */
    @Override
    public void addAction(final String action, final String permission) throws FMEServerException {
        execute(() -> {
            if (actionExistsHelper(action)) {
                throw new FMEServerException(resBundle_.getMessage(kResSecActionExists));
            }
            if (!permissionExistsHelper(permission)) {
                throw new FMEServerException(resBundle_.getMessage(kResSecPermissionNotExist));
            }
            db_.addAction(action);
            long actionID = db_.getActionLastInsertID();
            long permissionID = getPermissionID(permission);
            db_.insertPermissionAssignedAction(permissionID, actionID);
        });
    }

    /**
     * Idempotent: the link is inserted only when it is not already present, so repeated calls
     * leave one row.
     */
    @Override
    public void assignActionToPermission(final String action, final String permission) throws FMEServerException {
        execute(() -> {
            if (!actionExistsHelper(action)) {
                throw new FMEServerException(resBundle_.getMessage(kResSecActionNotExist));
            }
            if (!permissionExistsHelper(permission)) {
                throw new FMEServerException(resBundle_.getMessage(kResSecPermissionNotExist));
            }
            long actionID = getActionID(action);
            long permissionID = getPermissionID(permission);
            if (!db_.getPermissionAssignedActionExist(permissionID, actionID)) {
                db_.insertPermissionAssignedAction(permissionID, actionID);
            }
        });
    }

    /**
     * Returns an empty string, not null, when the user has no stored config.
     */
    @Override
    public String getUserUIConfig(String userName) throws FMEServerException {
        return execute(() -> {
            UUID userID = ensureUserAccountExists(userName);
            try (ResultSet rs = db_.getUserUIConfig(userID)) {
                return rs.next() ? rs.getString(1) : "";
            }
        });
    }

    /**
     * Merges the given keys into any stored config.
     */
    @Override
    public void addUserUIConfig(String userName, String uiConfig) throws FMEServerException {
        updateUserUIConfigHelper(userName, uiConfig, false);
    }

    /**
     * Replaces any stored config outright.
     */
    @Override
    public void setUserUIConfig(String userName, String uiConfig) throws FMEServerException {
        updateUserUIConfigHelper(userName, uiConfig, true);
    }

    /**
     * Each entry takes the UUID from column 1 and the strings from columns 2 and 3.
     */
    @Override
    public List<UserConfig> getAllUserUIConfigs() throws FMEServerException {
        return execute(() -> {
            List<UserConfig> userUIConfigs = new ArrayList<>();

            try (ResultSet rs = db_.getAllUserUIConfig()) {
                while (rs.next()) {
                    UserConfig userConfig = new UserConfig(db_.getUuid(rs, 1), rs.getString(2),
                            rs.getString(3));
                    userUIConfigs.add(userConfig);
                }
                return userUIConfigs;
            }
        });
    }

    /**
     * Runs in one execute call: the token, with its role, is removed if it exists, and a missing
     * token is not an error. The resource is then updated and its grants rebuilt.
     */
    @Override
    public void deleteTokenAndUpdateAppResource(IFMEApplicationResource serverAppResource,
                                                String tokenName, String tokenOwner)
            throws FMEServerException {
        execute(() -> {
            // delete the token
            Optional<UUID> tokenID = db_.getUserTokenIDByName(tokenOwner, tokenName);
            if (tokenID.isPresent()) {
                removeUserTokenHelper(tokenOwner, tokenID.get());
            }

            // update the app resource and its permissions
            updateApplicationResourceHelper(serverAppResource, true);
        });
    }

    /**
     * parseBoolean treats a missing value as false; only "true", ignoring case, enables expiry.
     */
    @Override
    public boolean isPasswordExpiryEnabled() throws FMEServerException {
        return execute(() -> {
            String passwordRuleSetting = db_.getConfigPropHelper("PASSWORD_EXPIRATION_ENABLED");
            return Boolean.parseBoolean(passwordRuleSetting);
        });
    }

    /**
     * Looks up an enabled account ignoring case. An unknown account, a disabled account and a
     * wrong current password all end with the same AUTHENTICATION error and a failure log entry.
     * Rule and reuse failures from the helper propagate as their own exceptions.
     */
    @Override
    public void resetPassword(String username, String currentPassword, String newPassword, String currentTokenValue)
            throws FMEServerException {
        execute(() -> {
            Optional<UUID> userID = db_.getEnabledUserAccountIDByNameCaseInsensitive(username);

            if (userID.isPresent()) {
                if (updateUserAccountPasswordHelper(userID.get(), newPassword, username, currentPassword,
                        currentTokenValue)) {
                    return;
                }
            }

            msgLogger_.inform(kResPRFailedReset, username);
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHENTICATION,
                    resBundle_.getMessage(kResPRInvalidCredentials));
        });
        // Reached only when execute returns normally; every failure path has already thrown.
        msgLogger_.inform(kResPRSuccessfulReset, username);
    }

    @Override
    public Optional<UUID> getAssignedTokenRoleByTokenID(UUID tokenID) throws FMEServerException {
        return execute(() -> {
            return db_.getRoleIDByAssignedTokenID(tokenID);
        });
    }

    /**
     * NOT_FOUND when no account is linked to that Azure user ID.
     */
    @Override
    public UUID getLinkedAzureUser(UUID azureUserId) throws FMEServerException {
        return execute(() -> {
            // look up the account linked to the Azure user
            return getLinkedAzureUserHelper(azureUserId).orElseThrow(
                    () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserAccountNotExist))
            );
        });
    }

    @Override
    public List<IFMEPasswordHistory> getPasswordHistory(UUID accountID, int limit) throws FMEServerException {
        return execute(() -> {
            return getPasswordHistoryHelper(accountID, limit);
        });
    }

    /**
     * limit caps the number of history rows requested. Each row gives a UUID from column 1,
     * strings from 2 and 3, a timestamp from 4 and a version from 5.
     */
    private List<IFMEPasswordHistory> getPasswordHistoryHelper(UUID accountID, int limit) throws SQLException {
        List<IFMEPasswordHistory> passwordHistory = new ArrayList<>();
        try (ResultSet rs = db_.getPasswordHistory(accountID, limit)) {
            while (rs.next()) {
                passwordHistory.add(new FMEPasswordHistory(db_.getUuid(rs, 1), rs.getString(2),
                        rs.getString(3), rs.getTimestamp(4), rs.getInt(5)));
            }
        }
        return passwordHistory;
    }

    /**
     * Inserts the row as given and then trims stale history for that account, so the count stays
     * within what deleteStalePasswordHistory keeps.
     */
    @Override
    public void importPasswordHistory(IFMEPasswordHistory passwordHistory) throws FMEServerException {
        execute(() -> {
            db_.insertPasswordHistory(passwordHistory.getAccountID(), passwordHistory.getHash(),
                    passwordHistory.getSalt(), passwordHistory.getVersion(), passwordHistory.getCreatedDate());
            db_.deleteStalePasswordHistory(passwordHistory.getAccountID());
        });
    }

    @Override
    public boolean passwordHistoryExists(UUID accountID, String hash, String salt) throws FMEServerException {
        return execute(()->{
            return db_.passwordHistoryExists(accountID, hash, salt);
        });
    }

    /**
     * Empty when there is no link row; otherwise the linked account UUID from column 1.
     */
    private Optional<UUID> getLinkedAzureUserHelper(UUID azureUserId) throws SQLException {
        try (ResultSet results = db_.getAzureADUserLinkById(azureUserId)) {
            if (!results.next()) {
                return Optional.empty();
            }
            return Optional.of(db_.getUuid(results, 1));
        }
    }

    /**
     * Without a stored config the given text is inserted as is, with no parsing. With one, it is
     * either replaced or merged key by key. A JSONException from parsing becomes
     * UNPROCESSABLE_REQUEST carrying the parser's message.
     */
    private void updateUserUIConfigHelper(String userName, String uiConfig, boolean isReplace)
            throws FMEServerException {
        execute(() -> {
            UUID userID = ensureUserAccountExists(userName);
            try {
                try (ResultSet rs = db_.getUserUIConfig(userID)) {
                    if (rs.next()) {
                        String newConfig = isReplace ? uiConfig : mergeUIConfig(rs.getString(1), uiConfig);
                        db_.updateUserUIConfig(userID, newConfig);
                    } else {
                        db_.insertUserUIConfig(userID, uiConfig);
                    }
                }
            } catch (JSONException e) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResErrorUpdatingUIConfig, e.getMessage()));
            }
        });
    }

    /**
     * Merges top-level keys only, with the new values winning. Example: stored {"a":1,"b":2} and
     * update {"b":3} give {"a":1,"b":3}, and stored {"a":{"x":1}} updated with {"a":{"y":2}} gives
     * a = {"y":2}. An update with no keys is rejected, and both strings must parse as JSON
     * objects.
     */
    private String mergeUIConfig(String original, String updated) throws JSONException, FMEServerException {
        JSONObject obj = new JSONObject(updated);
        if (obj.keySet().isEmpty()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResCannotFindUIConfigKey));
        }

        JSONObject json = new JSONObject(original);
        obj.keySet().forEach(keyObj -> {
            String key = keyObj.toString();
            json.put(key, obj.get(key));
        });

        return json.toString();
    }

    /**
     * Returns the account ID so callers need no second lookup.
     */
    private UUID ensureUserAccountExists(String name) throws FMEServerException, SQLException {
        return db_.getUserAccountID(name).orElseThrow(
                () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResSecUserAccountNotExist))
        );
    }

    /**
     * ID form: the name that was read back is discarded, because only its presence matters.
     */
    void ensureUserAccountExists(UUID userAccountID) throws FMEServerException, SQLException {
        db_.getUserAccountName(userAccountID).orElseThrow(
                () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResSecUserAccountNotExist))
        );
    }

    /**
     * Authenticates by logging in through the given provider. Only
     * FMEServerAuthenticationException is mapped, to the email-cannot-be-updated error.
     */
    private void ensureUserAccountAuthenticated(String username, String password, String clientID,
                                                IFMEAuthenticationProvider authenticationProvider)
            throws FMEServerException {
        try {
            authenticationProvider.login(new FMEUserIDPasswordCredential(username, password, clientID));
        } catch (FMEServerAuthenticationException e) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResSecUserAccountEmailCannotBeUpdated));
        }
    }

    /**
     * NOT_FOUND for an unknown role name.
     */
    private void ensureUserRoleExists(String name) throws FMEServerException, SQLException {
        if (!userRoleExistsHelper(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResSecUserRoleNotExist));
        }
    }

    /**
     * NOT_FOUND for an unknown role ID.
     */
    void ensureUserRoleExists(UUID roleId) throws FMEServerException, SQLException {
        if (!userRoleExistsHelper(roleId)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResSecUserRoleNotExist));
        }
    }

    /**
     * NOT_FOUND for an unknown category; after this passes, getCategoryID no longer returns -1.
     */
    private void ensureCategoryExists(String name) throws FMEServerException, SQLException {
        if (!categoryExistsHelper(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResSecCategoryNotExist));
        }
    }

    /**
     * NOT_FOUND for an unknown category and resource pair.
     */
    private void ensureAppResourceExists(String categoryName, String appResourceName)
            throws FMEServerException, SQLException {
        if (!applicationResourceExistsHelper(categoryName, appResourceName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResSecAppResourceNotExist));
        }
    }

    /**
     * Returns the token's ID or throws NOT_FOUND.
     */
    private UUID ensureUserTokenExists(String userName, String tokenName) throws FMEServerException, SQLException {
        return db_.getUserTokenIDByName(userName, tokenName).orElseThrow(
                    () -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserTokenNotFound))
            );
    }

    /**
     * Loads the whole token so its restriction can be checked. It fails with NOT_FOUND when the
     * token is missing and with UNPROCESSABLE_REQUEST when it is unrestricted.
     */
    private IFMEUserToken ensureUserTokenExistsAndRestricted(String userName, String tokenName)
            throws FMEServerException, SQLException {
        try (ResultSet rs = db_.getUserTokenByName(userName, tokenName)) {
            if (!rs.next()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResSecUserTokenNotFound));
            }
            IFMEUserToken token = getUserTokenHelper(rs);
            if (!token.getIsRestricted()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResSecTokenNotRestricted));
            }
            return token;
        }
    }

    /**
     * True only when an enabled account matches ignoring case and its stored name differs from the
     * argument. Example: stored enabled "admin" and argument "Admin" gives true, argument "admin"
     * gives false, and no enabled match gives false.
     */
    private boolean anotherEnabledAccountExistsCaseInsensitiveHelper(String userName) throws SQLException {
        String enabledUser = getEnabledUserAccountNameByNameCaseInsensitiveHelper(userName);
        return enabledUser != null && !userName.equals(enabledUser);
    }

    /**
     * Rejects both null and an empty string.
     */
    private void ensureNotEmptyPassword(String password) throws FMEServerException {
        if (StringUtils.isEmpty(password)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResSecEmptyPasswordNotAllowed));
        }
    }

    /**
     * The rules are loaded from configuration on every call and apply only while enabled. The
     * failure message comes from the rule object.
     */
    private void ensureLegalPassword(String username, String password) throws FMEServerException, SQLException {
        PasswordRule passwordRule = getPasswordRules();

        if (passwordRule.isEnabled() && !passwordRule.arePasswordRulesSatisfied(username, password)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    passwordRule.getRulesMessage());
        }
    }

    /**
     * Gathers the password-rule configuration rows into a map and builds the rules from it.
     */
    private PasswordRule getPasswordRules() throws SQLException {
        try (ResultSet resultSet = db_.getConfigPropPasswordRules()) {
            Map<String, String> configPropRuleMap = getPasswordRuleHelper(resultSet);
            return new PasswordRule(configPropRuleMap);
        }
    }

    /**
     * Maps each row's config_prop_key column to its val column; a repeated key keeps the later
     * row's value.
     */
    private Map<String, String> getPasswordRuleHelper(ResultSet resultSet) throws SQLException {
        Map<String, String> configPropRuleMap = new HashMap<>();
        while (resultSet.next()) {
            String configPropKey = resultSet.getString("config_prop_key");
            String value = resultSet.getString("val");
            configPropRuleMap.put(configPropKey, value);
        }
        return configPropRuleMap;
    }

    /**
     * Reloads the account and removes its default role name, found by the account's UUID, from the
     * role list. Returns null when the account is missing. remove drops only the first occurrence.
     */
    private IFMEUserAccount getUserAccountWithoutDefaultUserRole(UUID id) throws SQLException {
        IFMEUserAccount account = db_.getUserAccount(id).orElse(null);
        if (account != null) {
            List<String> roles = account.getAssignedUserRoles();
            getUserRoleNameHelper(account.getId()).ifPresent(roles::remove);
            account.setAssignedUserRoles(roles);
        }
        return account;
    }

    /**
     * A missing or unrecognised value counts as disabled.
     */
    private boolean passwordReuseCheckEnabled() throws SQLException {
        return Boolean.parseBoolean( db_.getConfigPropHelper( "PASSWORD_REUSE_CHECK_ENABLED" ) );
    }

    /**
     * Integer.parseInt throws NumberFormatException when the value is missing or not a number.
     */
    private int numPasswordsIneligibleForReuse() throws SQLException {
        return Integer.parseInt( db_.getConfigPropHelper( "NUM_PASSWORDS_INELIGIBLE_FOR_REUSE" ) );
    }

    /**
     * When reuse checking is on, the configured number of recent passwords is compared; when it is
     * off, only the latest one is. Example: with the check on and 5 configured, reusing any of the
     * last five is refused.
     */
    private void ensurePasswordIsEligibleForReuse(UUID accountID, String password)
            throws FMEServerException, SQLException {

        int limit = passwordReuseCheckEnabled() ? numPasswordsIneligibleForReuse() : 1;
        for (IFMEPasswordHistory previousPassword : getPasswordHistoryHelper(accountID, limit)) {
            if (passwordsEqual(password, previousPassword)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResPasswordIneligibleForReuse));
            }
        }
    }

    /**
     * Checks the candidate against the stored hash, salt and version, so entries hashed under
     * older versions are still compared correctly.
     */
    private boolean passwordsEqual(String newPassword, IFMEPasswordHistory previousPassword) {
        return FMEUserPasswordEncryption.checkPassword(newPassword, previousPassword.getHash(),
                previousPassword.getSalt(), previousPassword.getVersion());
    }

    /**
     * An empty hash means no hash was supplied and the plain password must be hashed; the hash
     * itself must be non-null.
     */
    private boolean isPasswordSupplied(FMEUserAccount userAccount) {
        return !userAccount.getUserPasswordHash().isEmpty();
    }
}
