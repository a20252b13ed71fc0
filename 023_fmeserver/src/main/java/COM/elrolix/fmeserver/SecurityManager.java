/*
 * Stores and reads security data through the inherited db_ handle: user accounts, user roles,
 * application resources, categories, permissions, actions, user tokens and per-user UI settings.
 * Each public method runs its work as a lambda passed to the inherited execute helper, while
 * private helpers that throw SQLException do the lookups and writes, so several of them can run
 * inside one execute call. Two naming rules tie the data together: every account owns a default
 * role named "user:" plus its name that shares the account's UUID, and each restricted token gets
 * an internal role named "token:<user>.<token>". Reads build API objects from positional
 * result-set columns. Optional role filters narrow what a caller can see.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.management.security.FMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.FMECategory;
import COM.elrolix.fmeserver.api.management.security.FMEPermission;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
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
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SecurityManager class handles all of the security logic for the system
 * users, user roles, application resources, categories, and permissions.  This class is a
 * single class which performs many database operations.
 */
public class SecurityManager extends ManagerBase implements IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants, IFMESecurityConstants, ISecurityManager {   
      
    /**
     * Turns each freshly generated salt into Base64 text before it is stored beside a version-2
     * password hash. Account creation, account update and every password-change path share this
     * one instance.
     */
    private final Base64.Encoder encoder_ = Base64.getEncoder();

    /**
     * Constructor.
     * @param db The FMEServerDBConnectionPool
     * @param messageLogger A MessageLogger
     * @param resourceBundle A IFMEResourceBundle.
     */
    public SecurityManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle);
    }
    
    @Override
    @Deprecated
    public boolean userAccountExists(String name) throws FMEServerException {
    	return execute(() -> userAccountExistsHelper(name));
    }
    
    @Override
    public boolean userAccountExists(UUID userAccountID) throws FMEServerException {
    	return execute(() -> userAccountExistsHelper(userAccountID));
    } 
    
    @Override
    public Optional<UUID> getUserAccountID(String name) throws FMEServerException {
    	return execute(() -> db_.getUserAccountID(name));
    }

    /**
     * Runs without execute so that it can be called from inside other execute lambdas. It is used
     * by the exact-name conflict check in addUserAccountHelper.
     */
    private boolean userAccountExistsHelper(String name) throws SQLException {
    	return (db_.getUserAccountID(name).isPresent());
    }

    /**
     * Also used outside execute. A present name means the account row exists.
     */
    private boolean userAccountExistsHelper(UUID userAccountID) throws SQLException {
        return (db_.getUserAccountName(userAccountID).isPresent());
    }
    
    @Override
    public boolean userRoleExists(String name) throws FMEServerException {
    	return execute(() -> userRoleExistsHelper(name));
    }
    
    private boolean userRoleExistsHelper(String name) throws SQLException {
    	return (db_.getUserRoleIDByName(name).isPresent());
    }
    
    @Override
    public boolean userRoleExists(UUID id) throws FMEServerException {
    	return execute(() -> userRoleExistsHelper(id));
    }
      
    /**
     * Existence by UUID is tested through the name lookup. Because a default role shares its
     * account's UUID, an account ID passed here tests whether that account's default role exists.
     */
    private boolean userRoleExistsHelper(UUID id) throws SQLException {
    	return (db_.getUserRoleNameByID(id).isPresent());
    }
    
    /**
     * Because each account's default role is created with the account's own UUID, passing an
     * account ID here yields that account's default role name. For example, an account "alice"
     * yields "user:alice".
     */
    private Optional<String> getUserRoleNameHelper(UUID id) throws SQLException {
    	return db_.getUserRoleNameByID(id);
    }
    
    @Override
    public Optional<UUID> getUserRoleID(String name) throws FMEServerException {
        return execute(() -> db_.getUserRoleIDByName(name));
    }
    
    /**
     * Returns the numeric ID of the resource with this category and name, or -1 when no row
     * matches. Only the first row is read. Callers compare the result with -1 instead of catching
     * an exception.
     */
    private long getApplicationResourceID(String category, String name) throws SQLException {
        long id = -1;
        try (ResultSet results = db_.getApplicationResourceIDByName(category, name)) {
            if (results.next()) {
                id = results.getLong(1);
            }
        }        
        return id;        
    }

    @Override
    public boolean applicationResourceExists(String category, String name) throws FMEServerException {
    	return execute(() -> applicationResourceExistsHelper(category, name));
    }
    
    private boolean applicationResourceExistsHelper(String category, String name) throws SQLException {
    	return getApplicationResourceID(category, name) != -1;
    }
    
    /**
     * Same -1 sentinel convention as getApplicationResourceID. Callers such as the token category
     * methods rely on -1 to choose between throwing and silently returning.
     */
    private long getCategoryID(String categoryName) throws SQLException {
        long id = -1;
        try (ResultSet results = db_.getCategoryIDByName(categoryName)) {
            if (results.next()) {
                id = results.getLong(1);
            }
        } 
        return id;        
    }

    @Override
    public boolean categoryExists(String name) throws FMEServerException {
    	return execute(() -> categoryExistsHelper(name));
    }
      
    private boolean categoryExistsHelper(String name) throws SQLException {
    	return getCategoryID(name) != -1;
    }

    @Override
    public IFMEUserAccount getUserAccount(String userName) throws FMEServerException {  
    	return execute(() -> {
    		ensureUserAccountExists(userName);
    		FMEUserAccount userAccount = (FMEUserAccount) db_.getUserAccountHelper(userName);
            IFMEPasswordExpirationConfig passwordExpirationConfig = db_.getPasswordExpirationConfig();
            setIsPasswordExpired(userAccount, passwordExpirationConfig);
            return userAccount;
    	});
    }
    
    @Override
    public IFMEUserAccount getUserAccount(UUID userAccountID) throws FMEServerException {
    	return execute(() -> {
            FMEUserAccount userAccount = (FMEUserAccount) db_.getUserAccount(userAccountID)
                    .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(403214)));
            IFMEPasswordExpirationConfig config = db_.getPasswordExpirationConfig();
            setIsPasswordExpired(userAccount, config);
            return userAccount;
    	});
    }

    @Override
    public Optional<String> getUserAccountName(UUID userAccountID) throws FMEServerException {
    	return execute(() -> db_.getUserAccount(userAccountID).map(IFMEUserAccount::getUserName));
    }
    
    /**
     * Only System accounts are evaluated, and only when expiration is enabled. In every other case
     * the flag keeps whatever value the account object already had. AuthenticationManager compares
     * the password modified date with the configured day count.
     */
    private void setIsPasswordExpired(FMEUserAccount userAccount, IFMEPasswordExpirationConfig expirationConfig) {
        if (userAccount.getType() == IFMEUserAccount.AccountType.System) {
            final boolean isPasswordExpirationEnabled = expirationConfig.getIsPasswordExpirationEnabled();
            final long daysUntilExpiration = expirationConfig.getDaysUntilExpiration();
            if (isPasswordExpirationEnabled) {
                userAccount.setIsPasswordExpired(AuthenticationManager.isPasswordExpired(
                        userAccount.getPasswordModifiedDate(), daysUntilExpiration));
            }
        }
    }

    @Override
    public List<UUID> getUserAccountAssignedRoles(UUID userAccountID) throws FMEServerException {
        return execute(() -> {
            List<UUID> assignedRoles = new ArrayList<>();
            try (ResultSet rs = db_.getAssignedUserRolesByUserID(userAccountID)) {
                while (rs.next()) {
                    assignedRoles.add(db_.getUuid(rs, 1));
                }
            }
            return assignedRoles;
        });
    }

    @Override
    public String getEnabledUserAccountNameByNameCaseInsensitive(String userName) throws FMEServerException {
        return execute(() -> getEnabledUserAccountNameByNameCaseInsensitiveHelper(userName));
    }

    private String getEnabledUserAccountNameByNameCaseInsensitiveHelper(String userName) throws SQLException {
        // Returns the stored spelling of an enabled account whose name matches ignoring case, or
        // null when there is none. Only the first row is used, so a second case variant is never
        // seen.
        String name = null;
        try (ResultSet results = db_.getEnabledUserAccountNameByNameCaseInsensitive(userName)) {
            if (results.next()) {
                name = results.getString(1);
            }
        }
        return name;
    }
    
    @Override
    public IFMEUserRole getUserRole(String roleName) throws FMEServerException { 
    	return execute(() -> {
    		ensureUserRoleExists(roleName);
            IFMEUserRole userRole = null;		
            // The user role exists so get it and all assigned users
            try (ResultSet rs = db_.getUserRoleByName(roleName)) {
                if (rs.next()) {
                    // Column 3 non-null marks an LDAP-backed role, otherwise the role is a System
                    // role. Column 4 carries the internal flag. Assigned account names need a
                    // second query by role name.
                    IFMEUserRole.RoleType type = (rs.getString(3) != null) ?
                            IFMEUserRole.RoleType.Ldap : IFMEUserRole.RoleType.System;
                    userRole = new FMEUserRole(db_.getUuid(rs, 1), rs.getString(2), type, rs.getBoolean(4));
                    userRole.setAssignedUserAccounts(getAssignedUserAccountsHelper(roleName));
                }
            }	
            
            return userRole;
    	});
    }
    
    @Override
    public IFMEUserRole getUserRole(UUID id) throws FMEServerException {
    	// The same construction as the name overload, except that assigned accounts are fetched by
    	// role ID. In that result the account name sits in column 2.
    	return execute(() -> {
            if (!userRoleExistsHelper(id)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(403217));
            }

            IFMEUserRole userRole = null;		
            // The user role exists so get it and all assigned users
            try (ResultSet rs = db_.getUserRoleByID(id)) {
                if (rs.next()) {
                    final IFMEUserRole.RoleType type = (rs.getString(3) != null) ?
                            IFMEUserRole.RoleType.Ldap : IFMEUserRole.RoleType.System;
                    userRole = new FMEUserRole(db_.getUuid(rs, 1), rs.getString(2), type, rs.getBoolean(4));
                    userRole.setAssignedUserAccounts(getAssignedUserAccountsHelper(id));
                }
            }	
            
            return userRole;
    	});
    }
    
    @Override
    public IFMEApplicationResource getApplicationResource(String category, String appResourceName) throws FMEServerException {     	
    	return execute(() -> getApplicationResourceHelper(category, appResourceName));
    }

    /**
     * Throws NOT_FOUND when the category/name pair is missing. Otherwise the resource is built
     * with no role filter, so every assigned role except fmesuperuser is reported with its
     * permissions.
     */
    private IFMEApplicationResource getApplicationResourceHelper(String category, String appResourceName) throws FMEServerException, SQLException {
    	ensureAppResourceExists(category, appResourceName);
        IFMEApplicationResource appResource = null;
        try (ResultSet rs = db_.getApplicationResourceByName(category, appResourceName)) {
            if (rs.next()) {
                appResource = applicationResourceBuilderHelper(rs, category);
            }
        } 
        return appResource;
    }
    
    @Override
    public IFMEApplicationResource getApplicationResource(UUID owner, String category, String appResourceName) throws FMEServerException {     	
    	return execute(() -> {
    		ensureAppResourceExists(category, appResourceName);
    		IFMEApplicationResource appResource = null;
            try (ResultSet rs = db_.getApplicationResourceByName(owner, category, appResourceName)) {
                if (rs.next()) {
                    appResource = applicationResourceBuilderHelper(rs, category);
                }
            } 
            return appResource;
    	});      
    }
    
    /**
     * Category-level permissions for the named category. Column 2 holds the permission name and
     * column 3 its display name.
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
     * Resource-level permissions for the category, with the same column layout as
     * getCategoryPermissions. grantAllResourcePermissionsHelper uses this same query but reads the
     * permission ID from column 1.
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

    @Override
    public IFMECategory getCategory(String name) throws FMEServerException {
        return execute(() -> {
        	ensureCategoryExists(name);
            IFMECategory category = null;
            // The category exists so get it and all assigned user roles
            try (ResultSet rs = db_.getApplicationResourceCategory(name)) {
                if (rs.next()) {
                    category = categoryBuilderHelper(rs);                                    
                }
            }
            return category;
        });
    }
    
    @Override
    public List<IFMEUserAccount> getAllUserAccounts() throws FMEServerException {
        // Counts the accounts for a null server name, then fetches from index 0 with that count as
        // the page size, with sensitive data included. The count and the fetch are separate
        // queries inside one execute call.
        return execute(() -> getUserAccountsHelper(0, getNumUserAccountsHelper(null), true, null));
    }

    @Override
    public List<IFMEUserAccount> getUserAccounts(long startIndex, long numResults, boolean includeSensitiveInformation,
            String serverName) throws FMEServerException {
        return execute(() -> getUserAccountsHelper(startIndex, numResults, includeSensitiveInformation, serverName));
    }
    
    /**
     * Result columns: 1 ID, 2 name, 3 full name, 4 password hash, 5 uid, 6 version, 7 email, 8
     * enabled, 9 sharing, 10 password modified date, 11 change needed. A non-null column 12 marks
     * an LDAP account. The expiration config is read once for the whole page, not per row.
     */
    private List<IFMEUserAccount> getUserAccountsHelper(long startIndex, long numResults, boolean includeSensitiveInformation, 
            String serverName)  throws SQLException {
        IFMEPasswordExpirationConfig passwordExpirationConfig = db_.getPasswordExpirationConfig();
        List<IFMEUserAccount> userAccounts = new ArrayList<>();
        try (ResultSet rs = db_.getUserAccounts(startIndex, numResults, serverName)) {
            while (rs.next()) {
                String userName = rs.getString(2);
                final IFMEUserAccount.AccountType type = (rs.getString(12) != null) ?
                        IFMEUserAccount.AccountType.Ldap : IFMEUserAccount.AccountType.System;
                // The plain password is always blank, because only the stored hash can be
                // returned, and that happens only on the sensitive path.
                FMEUserAccount userAccount = new FMEUserAccount(
                        db_.getUuid(rs, 1), userName, "", type);

                userAccount.setFullName(rs.getString(3));
                userAccount.setEmail(rs.getString(7));
                // The sensitive path also loads the assigned roles with one extra query per
                // account. The other path leaves roles null, which callers must tolerate.
                if (includeSensitiveInformation) {
                    // Return the password hash in case of export and copy
                    userAccount.setPasswordHash(rs.getString(4));
                    userAccount.setUid(rs.getString(5));
                    userAccount.setVersion(rs.getInt(6));
                    userAccount.setAssignedUserRoles(db_.getAssignedUserRolesHelper(userName));
                } else {
                    // Don't return the roles for a user account.
					userAccount.setAssignedUserRoles(null);
                }
                
                userAccount.setIsEnabled(rs.getBoolean(8));
                userAccount.setIsSharingEnabled(rs.getBoolean(9));
                userAccount.setPasswordModifiedDate(rs.getTimestamp(10));
                userAccount.setIsPasswordChangeNeeded(rs.getBoolean(11));
                setIsPasswordExpired(userAccount, passwordExpirationConfig);
                
                userAccounts.add(userAccount);
            }
        }
        return userAccounts;
    }

    @Override
    public List<IFMEUserRole> getAllUserRoles() throws FMEServerException {
    	// Loads assigned account names with one extra query per role. The internal flag is read
    	// from column 4 here, unlike the paged variant.
    	return execute(() -> {
            List<IFMEUserRole> userRoles = new ArrayList<>();
            try (ResultSet rs = db_.getAllUserRoles()) {
                while (rs.next()) {
                    final UUID id = db_.getUuid(rs, 1);
                    final String roleName = rs.getString(2);
                    final IFMEUserRole.RoleType type = (rs.getString(3) != null) ?
                            IFMEUserRole.RoleType.Ldap : IFMEUserRole.RoleType.System;
                    final boolean isInternal = rs.getBoolean(4);
                    final IFMEUserRole userRole = new FMEUserRole(id, roleName, type, isInternal);
                    userRole.setAssignedUserAccounts(getAssignedUserAccountsHelper(roleName));
                    userRoles.add(userRole);
                }
            } 
            return userRoles;
    	});
    }
  
    @Override
    public List<IFMEUserRole> getUserRoles(long startIndex, long numResults, boolean includeSensitiveInformation,
            String serverName) throws FMEServerException {
    	return execute(() -> getUserRolesHelper(startIndex, numResults, includeSensitiveInformation, serverName));
    }
    
    /**
     * The internal flag is always passed as false in this paged listing, whatever the database
     * holds. Assigned accounts are loaded only when sensitive information is requested and are
     * null otherwise.
     */
    private List<IFMEUserRole> getUserRolesHelper(long startIndex, long numResults, boolean includeSensitiveInformation, 
                                                            String serverName)  throws SQLException {
        List<IFMEUserRole> userRoles = new ArrayList<>();
        try (ResultSet rs = db_.getUserRoles(startIndex, numResults, serverName)) {
            while (rs.next()) {
                final UUID id = db_.getUuid(rs, 1);
                final String roleName = rs.getString(2);
                final IFMEUserRole.RoleType type = (rs.getString(3) != null) ?
                        IFMEUserRole.RoleType.Ldap : IFMEUserRole.RoleType.System;
                final IFMEUserRole userRole = new FMEUserRole(id, roleName, type, false);
                if (includeSensitiveInformation) {
                    userRole.setAssignedUserAccounts(getAssignedUserAccountsHelper(roleName));
                } else {
                    userRole.setAssignedUserAccounts(null);
                }
                userRoles.add(userRole);   
            }
        } 
        return userRoles;
    }
    
    @Override
    public List<IFMEApplicationResource> getApplicationResourcesByOwner(String ownerName) throws FMEServerException {
    	return execute(() -> {
            // The owner name must resolve to an ID, or the call fails with NOT_FOUND. Passing null
            // for the category lists the owner's resources in all categories, and each row's
            // category name is taken from column 5.
            UUID owner = db_.getUserAccountID(ownerName).orElseThrow(() -> new FMEServerException(
                    FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(403214)));
            List<IFMEApplicationResource> resources = new ArrayList<>();
            try (ResultSet rs = db_.getApplicationResources(owner, null)) {		
                while (rs.next()) {
                    resources.add(applicationResourceBuilderHelper(rs, rs.getString(5)));
                }
            }
            return resources;
    	});
    }
    
    @Override
    public List<IFMEApplicationResource> getApplicationResourcesByCategory(String category) throws FMEServerException {
    	// Unlike the paged overload, no category existence check is made here. The given category
    	// name is stamped on every built resource.
    	return execute(() -> {
    		List<IFMEApplicationResource> resources = new ArrayList<>();
            try (ResultSet rs = db_.getApplicationResources(null, category)) {
                while (rs.next()) {
                    resources.add(applicationResourceBuilderHelper(rs, category));
                }
            }
            return resources;
    	});
    }

    @Override
    public List<IFMEApplicationResource> getApplicationResourcesByCategory(String category, long limit, long offset)
            throws FMEServerException {
        // The category must exist. It is then turned into its numeric ID for the paged query, and
        // limit and offset are passed through unchanged.
        return execute(() -> {
            ensureCategoryExists(category);
            List<IFMEApplicationResource> resources = new ArrayList<>();

            try (ResultSet rs = db_.getApplicationResources(null, getCategoryID(category), limit, offset)) {
                while (rs.next()) {
                    resources.add(applicationResourceBuilderHelper(rs, category));
                }
            }
            return resources;
        });
    }

    @Override
    public List<IFMEApplicationResource> getApplicationResources(String category, Set<String> appResourceNames) throws FMEServerException {
        // Each name goes through the single-resource helper, so one missing name raises NOT_FOUND
        // for the whole call. Results follow the set's iteration order.
        return execute(() -> {
            List<IFMEApplicationResource> resources = new ArrayList<>();
            for (String appResourceName : appResourceNames) {
                resources.add(getApplicationResourceHelper(category, appResourceName));
            }
            return resources;
        });
    }

    @Override
    public List<IFMEApplicationResource> getApplicationResourcesByOwnerAndCategory(UUID owner, String category,
            long limit, long offset) throws FMEServerException {
        return execute(() -> {
            ensureCategoryExists(category);
            final List<IFMEApplicationResource> resources = new ArrayList<>();
            try (ResultSet rs = db_.getApplicationResources(owner, getCategoryID(category), limit, offset)) {
                while (rs.next()) {
                    resources.add(applicationResourceBuilderHelper(rs, category));
                }
            }
            return resources;
        });
    }

    @Override
    public long getNumApplicationResourcesByOwnerAndCategory(UUID owner, String category) throws FMEServerException {
        // A query that returns no row is treated as an error carrying the category name. A
        // category with no resources should return a count of 0 instead.
        return execute(() -> {
            ensureCategoryExists(category);
            try (ResultSet rs = db_.getNumApplicationResources(owner, getCategoryID(category))) {
                if (rs.next()) return rs.getLong(1);
                else throw new FMEServerException(resBundle_.getMessage(404229, category));
            }
        });
    }

    @Override
    public long getNumApplicationResourcesByCategory(String category) throws FMEServerException {
        return execute(() -> {
            ensureCategoryExists(category);
            try (ResultSet rs = db_.getNumApplicationResources(null, getCategoryID(category))) {
                if (rs.next()) return rs.getLong(1);
                else throw new FMEServerException(resBundle_.getMessage(404229, category));
            }
        });
    }

    @Override
    public List<IFMEApplicationResource> getAccessibleResources(IFMEIdentity identity) throws FMEServerException {
        // The identity's role names act as the filter, so resources on which none of those roles
        // holds a grant are left out. Membership in fmesuperuser disables the filter.
        return execute(() -> getAccessibleResourcesHelper(identity.getRoles()));
    }

    @Override
    public IFMEApplicationResource getAccessibleResource(String category, String resourceName,
            IFMEIdentity identity) throws FMEServerException {
        // Missing resources raise NOT_FOUND. A resource that exists but grants nothing to any of
        // the identity's roles returns null, because the filtered builder returns null in that
        // case.
        return execute(() -> {
            ensureAppResourceExists(category, resourceName);
            IFMEApplicationResource appResource = null;
            try (ResultSet rs = db_.getApplicationResourceByName(category, resourceName)) {
                if (rs.next()) {
                    appResource = applicationResourceBuilderHelper(rs, category, identity.getRoles());
                }
            }
            return appResource;
        });
    }

    @Override
    public List<IFMEApplicationResource> getTokenResources(String userName, String tokenName) throws FMEServerException {
        // The token role name is computed before execute. Inside it, the account and the token
        // must both exist, and then the single token role becomes the filter. Only resources that
        // grant something to that token role are returned.
        String role = getTokenRoleName(userName, tokenName);
        return execute(() -> {
            ensureUserAccountExists(userName);
            ensureUserTokenExists(userName, tokenName);
            return getAccessibleResourcesHelper(Collections.singletonList(role));
        });
    }

    @Override
    public void updateTokenResourcePermissions(String userName, String tokenName, IFMEApplicationResource resource)
            throws FMEServerException {
        // Replaces, rather than adds to, this token role's permissions on one resource. The token
        // must exist and be restricted, since only restricted tokens receive a token role in
        // setupTokenRoleHelper.
        execute(() -> {
            ensureUserAccountExists(userName);
            ensureUserTokenExistsAndRestricted(userName, tokenName);

            // Modify the assigned roles and asigned permissions of the application resource.
            String tokenRoleName = getTokenRoleName(userName, tokenName);

            try {
                long appResourceID = getApplicationResourceID(resource.getCategory(), resource.getName());
                if (appResourceID == -1) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(403229));
                }
                UUID userRoleID = db_.getUserRoleIDByName(tokenRoleName)
                        .orElseThrow(() -> new FMEServerException(
                                FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                resBundle_.getMessage(404219)
                        ));

                // All existing grants of the token role on this resource are deleted first, so the
                // permission list below becomes the complete new set. An empty list leaves the
                // token with nothing on the resource.
                db_.deletePermissionsByAppResourceIDAndRoleID(appResourceID, userRoleID);

                for (String permissionName : resource.getAssignedPermissions()) {
                    long permissionID = getPermissionID(permissionName);
                    if (permissionID == -1) {
                        // Permission doesn't exist.
                        continue;
                    }
                    // Join the app resource to the user role and permission
                    db_.insertAppResourceAssignedRole(appResourceID, userRoleID, permissionID);
                }
            } catch (SQLException sqlException) {
                // SQL errors raised inside this block are rethrown as FMEServerException wrapping
                // the original cause.
                throw new FMEServerException(sqlException);
            }
        });
    }

    @Override
    public void removeTokenResourcePermissions(String userName, String tokenName, String categoryName,
            String resourceName) throws FMEServerException {
        // Same checks as the update variant, but a missing resource is not an error here: the
        // method returns without changes. A missing token role still raises NOT_FOUND.
        execute(() -> {
            ensureUserAccountExists(userName);
            ensureUserTokenExistsAndRestricted(userName, tokenName);

            // Modify the assigned roles and asigned permissions of the application resource.
            String tokenRoleName = getTokenRoleName(userName, tokenName);
            long appResourceID = getApplicationResourceID(categoryName, resourceName);
            if (appResourceID == -1) {
                // App resource doesn't exist.
                return;
            }
            UUID userRoleID = db_.getUserRoleIDByName(tokenRoleName)
                    .orElseThrow(() -> new FMEServerException(
                            FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(404219)));
            db_.deletePermissionsByAppResourceIDAndRoleID(appResourceID, userRoleID);
        });
    }

    @Override
    public String getTokenRoleName(String userName, String tokenName) {
        // For example, user "bob" and token "t1" give "token:bob.t1". Token role creation, lookup
        // and deletion all go through this method so that the name always matches.
        return "token:" + userName + "." + tokenName;
    }

    /**
     * Scans every resource in every category (null owner and null category), taking each row's
     * category from column 5. Resources for which the filter leaves no visible role come back null
     * and are dropped.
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
        }
        return resources;
    }
    
    private IFMEApplicationResource applicationResourceBuilderHelper(ResultSet rs, String categoryName) throws SQLException, FMEServerException {
        // The null filter means every resource is returned, even one with no assigned roles.
        return applicationResourceBuilderHelper(rs, categoryName, null);
    }

    /**
     * Shared builder. Columns 1 to 4 give ID, name, display name and client ID, and column 6 gives
     * the owner UUID. An owner ID with no account raises NOT_FOUND. Permissions are then attached
     * per assigned role, which costs one query per role.
     */
    private IFMEApplicationResource applicationResourceBuilderHelper(ResultSet rs, String categoryName,
            List<String> roleFilter) throws SQLException, FMEServerException {
        long appResourceID = rs.getLong(1);
        String appResourceName = rs.getString(2);

        UUID owner = db_.getUuid(rs, 6);
        String ownerName = db_.getUserAccountName(owner).orElseThrow(() -> new FMEServerException(
                FMEServerException.FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(403214)));

        IFMEApplicationResource resource = new FMEApplicationResource(appResourceName, rs.getString(3), 
                rs.getString(4), categoryName, owner, ownerName);
        
        boolean roleAssigned = false;
        // Get all of the user roles assigned to the application resource
        List<String> roles = getAssignedUserRolesByAppResourceNameHelper(categoryName, appResourceName);
        for (String roleName : roles) {
            // fmesuperuser is never reported in the assigned permissions, even when no filter is
            // given.
            if (roleName.equals("fmesuperuser")) {
                continue;
            } else if (roleFilter != null && !roleFilter.contains("fmesuperuser")
                    && !roleFilter.contains(roleName)) {
                continue;
            }

            // A role name that no longer resolves to an ID is skipped, and it does not count as an
            // assigned role.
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
            // setAssignedPermissions is called once per role with a one-element role list, so each
            // role carries its own permission list.
            resource.setAssignedPermissions(roleNames, permissionNames);
            roleAssigned = true;
        }

        // Without a filter the resource is always returned. With a filter it is returned only if
        // at least one role survived. Example: filter [bob] against roles [analysts] gives null.
        if (roleFilter == null) {
            return resource;
        }
        return roleAssigned ? resource : null;
    }

    @Override
    public void importUserAccount(IFMEUserAccount userAccount, Set<UUID> accountAssignedRoleIDs, MessageLogger logger)
            throws FMEServerException {
        // An enabled account whose name matches another enabled account ignoring case is not
        // rejected. It is logged as a warning and imported disabled. The default role is created
        // only if none exists for the account ID, and role links are taken from the explicit ID
        // set.
        execute(() -> {
            if (userAccount.getIsEnabled() && anotherEnabledAccountExistsCaseInsensitiveHelper(
                    userAccount.getUserName())) {
                logger.warn(404214, userAccount.getUserName());
                // Import account in disabled state instead.
                userAccount.setIsEnabled(false);
            }
            addUserAccountHelper(userAccount);
            createDefaultUserRoleIfNotExist(userAccount.getId(), userAccount.getUserName());
            assignAccountRoles(userAccount.getId(), accountAssignedRoleIDs);
        });
    }

    @Override
    public IFMEUserAccount addUserAccount(IFMEUserAccount userAccount) throws FMEServerException {
        // The name and password are checked before execute. The cast requires the argument to be
        // an FMEUserAccount, and a null or empty password is rejected before any database access.
        String userName = userAccount.getUserName();
        if (!FMEServerUtils.isLegalName(userName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(403479, userName, "\\/:*?\"<>|&='+%#"));
        }
        String password = ((FMEUserAccount) userAccount).getUserPassword();
        ensureNotEmptyPassword(password);
        return execute(() -> {
            // The password rules are read from stored configuration, so this check runs inside
            // execute, unlike the empty-password check.
            ensureLegalPassword(userName, password);
            // Before creating the new user account make sure it doesn't already exist, using a
            // case-insensitive compare.
            if (db_.userAccountExistsCaseInsensitiveHelper(userName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(404212, userName));
            }
            addUserAccountAndAssignRolesHelper(userAccount);
            // The account is reloaded from the database, and its default role is hidden from the
            // returned role list.
            return getUserAccountWithoutDefaultUserRole(userAccount.getId());
        });
    }

    /* Always assigns a user's own user role.
     * The account assigned roles list must exclude this role. */
    void addUserAccountAndAssignRolesHelper(IFMEUserAccount userAccount) throws SQLException, FMEServerException {
        // The order matters: the account row comes first, then the default role sharing its UUID,
        // then the role links, whose first insert uses the account ID as the role ID.
        addUserAccountHelper(userAccount);
        String defaultUserRoleName = createDefaultUserRole(userAccount.getId(), userAccount.getUserName());
        assignAccountRoles(userAccount.getId(), defaultUserRoleName, userAccount.getAssignedUserRoles());
    }

    private void addUserAccountHelper(IFMEUserAccount userAccount) throws SQLException, FMEServerException {
        // Before creating the new user account make sure it doesn't already exist
        String userName = userAccount.getUserName();
        // Exact-name conflict check. The import path relies on it because it skips the
        // case-insensitive test.
        if (userAccountExistsHelper(userName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(403211));
        }
        FMEUserAccount downCast = (FMEUserAccount) userAccount;
        // The change-needed flag is stored only for System accounts. It is forced to false for
        // LDAP accounts, whose passwords are not managed here.
        final boolean isPasswordChangeNeeded = userAccount.getIsPasswordChangeNeeded() && 
                userAccount.getType() == IFMEUserAccount.AccountType.System;
        
        // The hash must not be null, since isEmpty is called on it. A non-empty hash means import
        // or copy: hash, uid, version and modified date are stored exactly as supplied.
        if (!downCast.getUserPasswordHash().isEmpty()) {
            // If the password hash is set, store it as given for import and copy
            db_.addUserAccount(userAccount.getId(), userName, downCast.getUserPasswordHash(),
                    downCast.getUid(), downCast.getVersion(),
                    userAccount.getFullName(), userAccount.getEmail(), userAccount.getIsEnabled(),
                    userAccount.getIsSharingEnabled(), userAccount.getPasswordModifiedDate(), isPasswordChangeNeeded);
        } else {
            // Encrypt the password and generate a V2 encoded password hash
            final byte[] salt = FMEUserPasswordEncryption.generateSalt();
            final String hash = FMEUserPasswordEncryption.encodePasswordV2(downCast.getUserPassword(), salt);
            db_.addUserAccount(userAccount.getId(), userName, hash, encoder_.encodeToString(salt),
                2, userAccount.getFullName(), userAccount.getEmail(), userAccount.getIsEnabled(),
                userAccount.getIsSharingEnabled(), new Date(), isPasswordChangeNeeded);
        }  
    }

    private String createDefaultUserRoleIfNotExist(UUID accountID, String accountName) throws SQLException {
        String defaultUserRoleName;
        // The lookup is by account ID. If a role already exists for that ID, its stored name is
        // reused rather than recomputed from accountName.
        Optional<String> optDefaultUserRoleName = getUserRoleNameHelper(accountID);
        if (!optDefaultUserRoleName.isPresent()) {
            defaultUserRoleName = createDefaultUserRole(accountID, accountName);
        } else {
            defaultUserRoleName = optDefaultUserRoleName.get();
        }
        return defaultUserRoleName;
    }

    private String createDefaultUserRole(UUID accountID, String accountName) throws SQLException {
        // The role is created with the account's own UUID as its ID. assignAccountRoles and
        // getUserAccountWithoutDefaultUserRole depend on that equality.
        String defaultUserRoleName = "user:" + accountName;
        db_.addUserRole(accountID, defaultUserRoleName);
        return defaultUserRoleName;
    }

    private void assignAccountRoles(UUID accountID, String defaultUserRoleName, List<String> accountAssignedRoles)
            throws SQLException {
        // Links the account to its default role by using the account ID as the role ID. This works
        // only because the default role shares that ID.
        db_.insertUserAccountAssignedRole(accountID, accountID);
        // Copying into a HashSet drops duplicate names, and the list must not be null. Removing
        // the default role name avoids linking it twice. Unknown role names are skipped silently.
        Set<String> userRoles = new HashSet<>(accountAssignedRoles);
        userRoles.remove(defaultUserRoleName);
        for (String userRole : userRoles) {
            // Check user role exists
            Optional<UUID> userRoleID = db_.getUserRoleIDByName(userRole);
            if (!userRoleID.isPresent()) continue;

            // Add the relationship of the user and role to the database
            db_.insertUserAccountAssignedRole(accountID, userRoleID.get());
        }
    }

    /* The account assigned roles list must exclude the role assigned to the account with the id accountID. */
    private void assignAccountRoles(UUID accountID, Set<UUID> accountAssignedRoles) throws SQLException {
        db_.insertUserAccountAssignedRole(accountID, accountID);
        for (UUID roleID : accountAssignedRoles) {
            // The account ID itself is skipped because the self-link was just inserted, and IDs
            // that do not resolve to a role name are ignored.
            if (roleID.equals(accountID) || !db_.getUserRoleNameByID(roleID).isPresent()) continue;
            // Add the relationship of the user and role to the database.
            db_.insertUserAccountAssignedRole(accountID, roleID);
        }
    }

    @Override
    public String importUserRole(IFMEUserRole userRole) throws FMEServerException {
        // The import path skips the legal-name check and never adds category permissions. It keeps
        // the role's internal flag, which requires the argument to be an FMEUserRole.
        return execute(() -> addUserRoleHelper(userRole, false, ((FMEUserRole) userRole).isInternal()));
    }

    @Override
    public String addUserRole(IFMEUserRole userRole, boolean addCategoryPermissions) throws FMEServerException {
        // Illegal names are rejected before any database work. The message lists the disallowed
        // characters passed to the resource bundle.
        String roleName = userRole.getName();
        if (!FMEServerUtils.isLegalName(roleName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(403479, roleName, "\\/:*?\"<>|&='+%#"));
        }
        return execute(() -> addUserRoleHelper(userRole, addCategoryPermissions));
    }

    String addUserRoleHelper(IFMEUserRole userRole, boolean addCategoryPermissions)
            throws SQLException, FMEServerException {
        // Roles added through this entry point are never internal. Token roles, by contrast, are
        // created as internal in setupTokenRoleHelper.
        return addUserRoleHelper(userRole, addCategoryPermissions, false);
    }

    private String addUserRoleHelper(IFMEUserRole userRole, boolean addCategoryPermissions, boolean internal)
            throws SQLException, FMEServerException {

        // Before creating the new user role make sure it doesn't already exist
        String roleName = userRole.getName();
        // An existing role name raises CONFLICT. Nothing has been written at that point.
        if (userRoleExistsHelper(roleName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(403212));
        }

        // Add the user role to the database
        if (internal) {
            db_.addInternalUserRole(userRole.getId(), roleName);
        } else {
            db_.addUserRole(userRole.getId(), roleName);
        }

        // Get the list of user account names that need a role association
        List<String> userAccounts = userRole.getAssignedUserAccounts();
        for (String userAccount : userAccounts) {
            // Check user account exists
            Optional<UUID> userAccountID = db_.getUserAccountID(userAccount);
            if (!userAccountID.isPresent()) continue;

            // Add the relationship of the user and role to the database
            db_.insertUserAccountAssignedRole(userAccountID.get(), userRole.getId());
        }

        // Grants the new role every category-permission pairing: column 1 is the category ID and
        // column 2 the permission ID. The role then holds every category permission of every
        // category.
        if (addCategoryPermissions) {
            try (ResultSet rsCategoryPermissionIDs = db_.getCategoryPermissionIDs()) {
                while (rsCategoryPermissionIDs.next()) {
                    db_.insertCategoryAssignedRole(rsCategoryPermissionIDs.getLong(1), userRole.getId(),
                            rsCategoryPermissionIDs.getLong(2));
                }
            }
        }

        return roleName;
    }

    private void insertAppResourceAssignedRoles(UUID ownerID, IFMEApplicationResource appResource, long appResourceID,
            String categoryName) throws SQLException {
        // Get all of the user role names that need a role association with the application resource
        Set<String> userRoles = new HashSet<>(appResource.getAssignedUserRoles());

        // Resources owned by the internal superuser account get no automatic grants. For other
        // owners, the superuser role and the owner's default role, whose ID equals the owner ID,
        // receive every resource permission of the category.
        if (!ownerID.equals(IFMEInternalSecurityConstants.kFMEInternalSuperUserAccountID)) {
            // Ensure that the owner and the super user role always have full permissions
            grantAllResourcePermissionsHelper(IFMEInternalSecurityConstants.kFMESuperUserRoleID, appResourceID,
                    categoryName);
            grantAllResourcePermissionsHelper(ownerID, appResourceID, categoryName);
            // Both automatic roles are removed from the list so they are not inserted a second
            // time with a narrower permission list.
            userRoles.remove("fmesuperuser");
            getUserRoleNameHelper(ownerID).ifPresent(userRoles::remove);
        }

        for (String userRoleName : userRoles) {
            // Check that the user role exists
            Optional<UUID> userRoleID = db_.getUserRoleIDByName(userRoleName);
            if (!userRoleID.isPresent()) continue;

            // A null permission list means full access, so every resource permission of the
            // category is granted. An empty list grants nothing.
            List<String> permissionNames = appResource.getAssignedPermissions(userRoleName);
            if (permissionNames == null) {
                grantAllResourcePermissionsHelper(userRoleID.get(), appResourceID, categoryName);
            } else {
                grantResourcePermissionsHelper(userRoleID.get(), appResourceID, permissionNames);
            }
        }
    }

    /**
     * Column 1 is the permission ID. The same query in getResourcePermissions is read for name and
     * display name instead.
     */
    private void grantAllResourcePermissionsHelper(UUID roleID, long appResourceID, String categoryName)
            throws SQLException {
        // all permissions
        try (ResultSet rsAllPermissions = db_.getResourcePermissionsByCategoryName(categoryName)) {
            while (rsAllPermissions.next()) {
                long permissionID = rsAllPermissions.getLong(/* permission_id */ 1);

                // Add the relationship of the app resource, role, and permission to the database
                db_.insertAppResourceAssignedRole(appResourceID, roleID, permissionID);
            }
        }
    }

    private void grantResourcePermissionsHelper(UUID roleID, long appResourceID, List<String> permissionNames)
            throws SQLException {
        for (String permissionName : permissionNames) {
            // Permission names that do not resolve (ID -1) are skipped silently, so a misspelt
            // permission grants nothing and does not fail.
            long permissionID = getPermissionID(permissionName);
            if (permissionID == -1) {
                // permission doesn't exist
                continue;
            }

            // Add the relationship of the app resource, role, and permission to the database
            db_.insertAppResourceAssignedRole(appResourceID, roleID, permissionID);
        }
    }

    @Override
    public void addApplicationResource(UUID owner, IFMEApplicationResource appResource) throws FMEServerException {
        // A resource owned by the internal superuser account is not stored at all. The call
        // returns without error.
        if (owner.equals(IFMEInternalSecurityConstants.kFMEInternalSuperUserAccountID)) {
            return;
        }
        execute(() -> {
            // Before creating the new application resource make sure it doesn't already exist
            String appResourceName = appResource.getName();
            String categoryName = appResource.getCategory();
            // Unlike accounts and roles, the name check here runs inside execute, and it uses
            // isLegalAppResourceName, whose message lists a character set without the pipe.
            if (!FMEServerUtils.isLegalAppResourceName(appResourceName)) {
                // App resource cannot contain backslash, forward slash, colon, asterisk, question mark, double quote,
                // less than, greater than, ampersand, equal, single quote, plus, percentage, or hash
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(403479, appResourceName, "\\/:*?\"<>&='+%#"));
            }
            if (applicationResourceExistsHelper(appResource.getCategory(), appResourceName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(403213));
            }

            // ensure category exists
            ensureCategoryExists(categoryName);
            // The category must exist before its ID is read, so the -1 sentinel cannot reach the
            // insert.
            long categoryID = getCategoryID(categoryName);

            // Add the application resource to the database
            db_.addApplicationResource(appResourceName, appResource.getDisplayName(),
                    appResource.getClientID(), categoryID, owner);
            // The new row's ID is read right after the insert, with nothing inserted in between,
            // so that the grants below attach to this resource.
            long appResourceID = db_.getAppResourceLastInsertID();

            insertAppResourceAssignedRoles(owner, appResource, appResourceID, categoryName);
        });
    }

    private void addCategoryPermissions(long categoryID, List<IFMEPermission> permissions) throws SQLException {
        // Links each permission to the category, skipping names with no permission row. Both the
        // category-level and the resource-level lists go through this method.
        for (IFMEPermission permission : permissions)
        {
            String permissionName = permission.getName();
            long permissionID = getPermissionID(permissionName);
            if (permissionID == -1) {
                // permission doesn't exist
                continue;
            }

            // Add the relationship of the category and permission to the database
            db_.insertCategoryPermission(categoryID, permissionID);
        }
    }

    @Override
    public String addCategory(IFMECategory category) throws FMEServerException {
        return execute(() -> {
            // Before creating the new application resource category make sure it doesn't already exist
            String categoryName = category.getName();

            // An existing category name raises CONFLICT before anything is written.
            if (categoryExistsHelper(categoryName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(404171));
            }

            // Add the category to the database
            db_.addCategory(categoryName, category.getDisplayName());
            // The new category's ID is taken immediately after the insert and then used for all
            // permission and role links.
            long categoryID = db_.getCategoryLastInsertID();
            addCategoryPermissions(categoryID, category.getCategoryPermissions());
            addCategoryPermissions(categoryID, category.getResourcePermissions());

            // Get all of the user role names that need a role association with the category and its permissions
            List<String> userRoles = category.getAssignedUserRoles();
            for (String userRoleName : userRoles) {
                // Check that the user role exists
                Optional<UUID> userRoleID = db_.getUserRoleIDByName(userRoleName);
                if (!userRoleID.isPresent()) continue;

                List<String> permissionNames = category.getAssignedPermissions(userRoleName);
                // A null list grants the role every category-level permission of the new category,
                // which the first addCategoryPermissions call has just linked. Resource-level
                // permissions are not granted here.
                if (permissionNames == null) {
                    try (ResultSet rsAllPermissions = db_.getCategoryPermissionsByCategoryName(categoryName)) {
                        while (rsAllPermissions.next()) {
                            long permissionID = rsAllPermissions.getLong(/* permission_id */ 1);

                            // Add the relationship of the category, role, and permission to the database
                            db_.insertCategoryAssignedRole(categoryID, userRoleID.get(), permissionID);
                        }
                    }
                } else {
                    for (String permissionName : permissionNames) {
                        long permissionID = getPermissionID(permissionName);
                        if (permissionID == -1) {
                            // permission doesn't exist
                            continue;
                        }

                        // Add the relationship of the category, role, and permission to the database
                        db_.insertCategoryAssignedRole(categoryID, userRoleID.get(), permissionID);
                    }
                }
            }

            return categoryName;
        });
    }
    
    /**
     * Reads the stored account by name and rejects any type other than System. Password changes
     * for other account types are therefore refused.
     */
    private void ensureChangingPasswordForSystemAccount(String userName) throws FMEServerException, SQLException {
        IFMEUserAccount account = db_.getUserAccountHelper(userName);
        if (account.getType() != IFMEUserAccount.AccountType.System) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(404200, userName));
        }
    }
    
    /**
     * The account type comes from the stored row, not from the incoming object, so the flag is
     * kept only if the stored account is a System account.
     */
    private boolean isPasswordChangeNeededForSystemAccount(String userName, boolean isPasswordChangeNeeded) throws SQLException {
        IFMEUserAccount account = db_.getUserAccountHelper(userName);
        return (account.getType() == IFMEUserAccount.AccountType.System && isPasswordChangeNeeded);
    }
    
    @Override
    public void importUpdateUserAccountByID(IFMEUserAccount userAccount, Set<UUID> accountAssignedRoleIDs, MessageLogger logger)
            throws FMEServerException {
    	// Mirrors importUserAccount, except that the account must already exist by ID. Roles are
    	// replaced from the ID set rather than from role names.
    	execute(() -> {
            if (userAccount.getIsEnabled() && anotherEnabledAccountExistsCaseInsensitiveHelper(
                    userAccount.getUserName())) {
                logger.warn(404214, userAccount.getUserName());
                // Import account in disabled state instead.
                userAccount.setIsEnabled(false);
            }
            ensureUserAccountExists(userAccount.getId());
            updateUserAccountHelper(userAccount.getId(), userAccount, accountAssignedRoleIDs);
    	});
    }

    @Override
    public IFMEUserAccount updateUserAccountByName(IFMEUserAccount userAccount) throws FMEServerException {
        return execute(() -> {
            FMEUserAccount downCast = (FMEUserAccount) userAccount;
            // The password rules are checked against the object's password field before anything
            // else, whether or not the password is being changed.
            ensureLegalPassword(downCast.getUserName(), downCast.getUserPassword());
            // Unlike import, a case-insensitive collision with another enabled account raises an
            // error instead of quietly disabling this account.
            if (userAccount.getIsEnabled() && anotherEnabledAccountExistsCaseInsensitiveHelper(
                    userAccount.getUserName())) {
                // If another user account exists that matches this username except for capitalization then throw an exception
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(404213, userAccount.getUserName()));
            }

            // The account is located by the name in the object, and that same name is written
            // back, so this method cannot rename an account.
            UUID userAccountID = ensureUserAccountExists(userAccount.getUserName());
            updateUserAccountHelper(userAccountID, userAccount);
            // If everything executed successfully return the account so we can audit.
            return getUserAccountWithoutDefaultUserRole(userAccountID);
        });
    }

    private void updateUserAccountHelper(UUID userAccountID, IFMEUserAccount userAccount)
            throws FMEServerException, SQLException {
        updateUserAccountHelper(userAccountID, userAccount, null);
    }

    /**
     * Writes the account row in one of three ways, disables tokens when the account is disabled,
     * then rebuilds all role links. A null ID set means roles come from the object's role-name
     * list.
     */
    private void updateUserAccountHelper(UUID userAccountID, IFMEUserAccount userAccount,
            Set<UUID> accountAssignedRoleIDs) throws FMEServerException, SQLException {
        String userName = userAccount.getUserName();
        FMEUserAccount downCast = (FMEUserAccount) userAccount;
        // Computed before the update from the stored account's type, looked up by the incoming
        // name.
        final boolean isPasswordChangeNeeded = isPasswordChangeNeededForSystemAccount(userName, 
                userAccount.getIsPasswordChangeNeeded());
        boolean updated;
        // Branch choice: a supplied hash is stored with uid, version and modified date as given. A
        // modified plain password is rehashed with a new salt and today's date. Otherwise the
        // password columns are left untouched.
        if (!downCast.getUserPasswordHash().isEmpty()) {
            updated = db_.updateUserAccountByID(userAccountID, userAccount.getUserName(), downCast.getUserPasswordHash(),
                    downCast.getUid(), downCast.getVersion(),
                    userAccount.getFullName(), userAccount.getEmail(), userAccount.getIsEnabled(),
                    userAccount.getIsSharingEnabled(), userAccount.getPasswordModifiedDate(), isPasswordChangeNeeded);
        } else if (downCast.getPasswordModified()) {
            // Only update the password if it was changed. Password changes are restricted to system accounts.
            ensureChangingPasswordForSystemAccount(userName);
            final byte[] salt = FMEUserPasswordEncryption.generateSalt();
            final String hash = FMEUserPasswordEncryption.encodePasswordV2(downCast.getUserPassword(), salt);
            updated = db_.updateUserAccountByID(userAccountID, userAccount.getUserName(), hash, encoder_.encodeToString(salt),
                    2, userAccount.getFullName(), userAccount.getEmail(),
                    userAccount.getIsEnabled(), userAccount.getIsSharingEnabled(), new Date(), isPasswordChangeNeeded);
        } else {
            updated = db_.updateUserAccountNoPasswordByID(userAccountID, userAccount.getUserName(),
                    userAccount.getFullName(), userAccount.getEmail(), userAccount.getIsEnabled(),
                    userAccount.getIsSharingEnabled(), isPasswordChangeNeeded);
        }
        // An update that reports no change is an error carrying the user name. At that point the
        // token and role steps below have not run.
        if (!updated) {
            throw new FMEServerException(resBundle_.getMessage(403216, userName));
        }

        if (!downCast.getIsEnabled()) {
            // If the user account has been disabled then disable all of the user's tokens
            db_.disableUserTokenByUser(userAccountID);
        }

        // Remove any existing roles
        db_.deleteAssignedRolesByUserAccountID(userAccountID);
        String defaultUserRoleName = createDefaultUserRoleIfNotExist(userAccountID, userAccount.getUserName());
        if (accountAssignedRoleIDs == null) { // Favour the assigned ids if they are passed. Only used internally on import.
            // add all of the roles to the user
            assignAccountRoles(userAccountID, defaultUserRoleName, userAccount.getAssignedUserRoles());
        } else {
            assignAccountRoles(userAccountID, accountAssignedRoleIDs);
        }
    }

    /**
     * Package-private so that other classes in the package can use it. A user with no matching row
     * raises an exception instead of returning null.
     */
    String getEmailByUsername(String username) throws FMEServerException {
        return execute(() -> getEmailByUsernameHelper(username));
    }

    private String getEmailByUsernameHelper(String username) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getEmailByUsername(username)) {
            if (rs.next()) {
                return rs.getString(1);
            }
        }
        throw new FMEServerException(resBundle_.getMessage(404210));
    }

    /**
     * Only adds links. Callers must delete the existing ones first, as updateUserRoleByName does.
     * Unknown account names are skipped.
     */
    void updateAssignedUserAccounts(UUID userRoleID, List<String> userAccounts) throws SQLException {
        for (String userAccount : userAccounts) {
            // Check user account exists
            Optional<UUID> userAccountID = db_.getUserAccountID(userAccount);
            if (!userAccountID.isPresent()) continue;
            
            // Add the relationship of the user and role to the database
            db_.insertUserAccountAssignedRole(userAccountID.get(), userRoleID);
        }
    }
    
    void updateAssignedUserRoles(String userAccount, Collection<String> userRoles) throws SQLException {
        // An unknown account makes the whole call a silent no-op. Unknown role names are skipped,
        // and existing links are not removed.
        Optional<UUID> userAccountId = db_.getUserAccountID(userAccount);
        if (!userAccountId.isPresent()) {
            return;
        }
        for (String userRole : userRoles) {
            Optional<UUID> userRoleId = db_.getUserRoleIDByName(userRole);
            if (!userRoleId.isPresent()) {
                continue;
            }
            db_.insertUserAccountAssignedRole(userAccountId.get(), userRoleId.get());
        }
    }

    @Override
    public String updateUserRoleByName(IFMEUserRole userRole) throws FMEServerException {
        // The name is written back unchanged. The assigned accounts are replaced even when the row
        // update reports false, and only after that is the exception thrown.
        return execute(() -> {
            final String roleName = userRole.getName();
            ensureUserRoleExists(roleName);
            final UUID userRoleID = db_.getUserRoleIDByName(roleName).orElseThrow(
                () -> new FMEServerException(resBundle_.getMessage(403219, roleName))
            );
            final boolean updated = db_.updateUserRoleByID(userRoleID, roleName);
            // Remove any existing assigned user accounts
            db_.deleteAssignedUserAccountsByRoleID(userRoleID);
            // Add the new assigned user accounts
            updateAssignedUserAccounts(userRoleID, userRole.getAssignedUserAccounts());
            if (updated) return roleName;
            throw new FMEServerException(resBundle_.getMessage(403219, roleName));
        });
    }

    @Override
    public String updateApplicationResource(IFMEApplicationResource appResource, boolean updatePermissions)
            throws FMEServerException {
        return execute(() -> {
            // A false result from the helper becomes an exception. A resource owned by
            // "internalsuperuser" always counts as updated.
            if (updateApplicationResourceHelper(appResource, updatePermissions)) return appResource.getName();
            throw new FMEServerException(resBundle_.getMessage(403222));
        });
    }

    private boolean updateApplicationResourceHelper(IFMEApplicationResource appResource, boolean updatePermissions)
            throws FMEServerException, SQLException {
        // The owner here is an account name, not an ID. The "internalsuperuser" owner
        // short-circuits with no database writes.
        String owner = appResource.getOwner();
        if (owner.equals("internalsuperuser")) {
            return true;
        }
        String appResourceName = appResource.getName();
        String categoryName = appResource.getCategory();
        // Both existence checks run before the IDs are read, so neither sentinel -1 can be passed
        // to the update.
        ensureAppResourceExists(categoryName, appResourceName);
        ensureCategoryExists(categoryName);
        long appResourceID = getApplicationResourceID(categoryName, appResourceName);
        long categoryID = getCategoryID(categoryName);
        UUID ownerId = db_.getUserAccountID(owner).orElseThrow(() -> new FMEServerException(
                FMEServerException.FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(403214)));
        boolean updated = db_.updateApplicationResourceByID(appResourceID, appResourceName, 
                appResource.getDisplayName(), appResource.getClientID(), categoryID, ownerId);

        // When requested, every role grant on the resource is deleted and rebuilt from the object.
        // The owner and superuser automatically regain full permissions.
        if (updatePermissions) {
            // Remove any existing roles
            db_.deleteRolesbyAppResourceID(appResourceID);

            insertAppResourceAssignedRoles(ownerId, appResource, appResourceID, categoryName);
        }
        return updated;
    }

    /**
     * Full replace: the category's role grants and permission links are deleted and rebuilt from
     * the object. As in addCategory, a role with a null permission list receives every category
     * permission of the category. The update result is checked only after the rebuild, so the rebuild is issued
     * even when the category row was not reported as updated.
     */
    @Override
    public String updateCategory(IFMECategory category) throws FMEServerException {
        return execute(() -> {
            String categoryName = category.getName();
            ensureCategoryExists(categoryName);
            long categoryID = getCategoryID(categoryName);
            boolean updated = db_.updateCategoryByID(categoryID, categoryName, category.getDisplayName());

            // Remove any existing roles and permissions
            db_.deleteRolesByCategoryID(categoryID);
            db_.deletePermissionsByCategoryID(categoryID);

            addCategoryPermissions(categoryID, category.getCategoryPermissions());
            addCategoryPermissions(categoryID, category.getResourcePermissions());

            // Get all of the user role names that need a role association with the category and its permissions
            List<String> userRoles = category.getAssignedUserRoles();
            for (String userRoleName : userRoles) {
                // Check that the user role exists
                Optional<UUID> userRoleID = db_.getUserRoleIDByName(userRoleName);
                if (!userRoleID.isPresent()) continue;

                List<String> permissionNames = category.getAssignedPermissions(userRoleName);
                if (permissionNames == null) {
                    try (ResultSet rsAllPermissions = db_.getCategoryPermissionsByCategoryName(categoryName)) {
                        while (rsAllPermissions.next()) {
                            long permissionID = rsAllPermissions.getLong(/* permission_id */ 1);

                            // Add the relationship of the category, role, and permission to the database
                            db_.insertCategoryAssignedRole(categoryID, userRoleID.get(), permissionID);
                        }
                    }
                } else {
                    for (String permissionName : permissionNames) {
                        long permissionID = getPermissionID(permissionName);
                        if (permissionID == -1) {
                            // permission doesn't exist
                            continue;
                        }

                        // Add the relationship of the category, role, and permission to the database
                        db_.insertCategoryAssignedRole(categoryID, userRoleID.get(), permissionID);
                    }
                }
            }

            if (updated) return categoryName;
            throw new FMEServerException(resBundle_.getMessage(404172));
        });
    }

    @Override
    public IFMEUserAccount removeUserAccount(String owner, String userName) throws FMEServerException {
        final List<IFMEApplicationResource> appResources;
        // These checks run before execute, each through its own execute call. The new owner must
        // exist by name, and the resources of the account being removed are fetched up front.
        if (!userAccountExists(owner)) {
            // The new owner account for the app resources doesn't exist.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
            		resBundle_.getMessage(404199));
        }
        // If we are deleting internal super user, do not check its ownership of app resources.
        if (userName.equals("internalsuperuser")) {
            appResources = Collections.emptyList();
        } else {
            appResources = getApplicationResourcesByOwner(userName);
        }
        return execute(() -> {
            // Change owner.
            for (IFMEApplicationResource appResource : appResources) {
                appResource.setOwner(owner);
                // Update owner of the app resource and all of its shared permissions
                updateApplicationResourceHelper(appResource, true);
            }
            // The account snapshot and its token role names are collected while the account and
            // its tokens still exist, because the snapshot is what is returned afterwards.
            UUID userAccountID = ensureUserAccountExists(userName);
            IFMEUserAccount account = getUserAccountWithoutDefaultUserRole(userAccountID);
            List<String> tokenRoles = getUserAccountTokenRolesHelper(userName);
            // Deletion order: account row, then all its tokens, then its default role by the
            // shared UUID, then each token role by name.
            boolean deleted = db_.removeUserAccountByName(userName);
            db_.removeUserToken(userAccountID);
            // Delete the individual user role named after this user account
            db_.removeUserRoleByID(userAccountID);
            for (String tokenRole : tokenRoles) {
                db_.removeUserRoleByName(tokenRole);
            }

            // Returns the pre-deletion snapshot only when the account row was actually deleted.
            return (deleted) ? account : null;
        });
    }
    
    /**
     * Names of the token roles owned by this account, one per row in column 1.
     */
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
    public boolean removeUserRole(String roleName) throws FMEServerException {
    	return execute(() -> {
    		// The existence check comes first, so an unknown name gives NOT_FOUND. fmesuperuser is
    		// refused even though it exists.
    		ensureUserRoleExists(roleName);
            if (roleName.equals("fmesuperuser")) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(404198));
            }
            return db_.removeUserRoleByName(roleName);
    	});
    }
    
    @Override
    public boolean removeApplicationResource(String category, String appResourceName) throws FMEServerException {    
    	return execute(() -> {
            // A missing resource raises NOT_FOUND. Otherwise the result of the delete is returned
            // as is.
            ensureAppResourceExists(category, appResourceName);
            return db_.removeApplicationResourceByName(category, appResourceName);
    	});
    }

    @Override
    public boolean removeCategory(String categoryName) throws FMEServerException {
    	// No existence check is made. The boolean from the delete is returned directly.
    	return execute(() -> db_.removeCategoryByName(categoryName));
    }
    
    /**
     * Role names granted anything on the resource, one per row in column 1. Used only by the
     * resource builder.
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
     * Role names assigned to the category, in column 1. Used by categoryBuilderHelper.
     */
    private List<String> getAssignedUserRolesByCategoryNameHelper(String categoryName)  throws SQLException {
        List<String> assignedRoleNames = new ArrayList<>();
        try (ResultSet rs = db_.getAssignedUserRolesByCategoryName(categoryName)) {
            while (rs.next()) {
                assignedRoleNames.add(rs.getString(1));
            }
        }
        return assignedRoleNames;
    }
    
    /**
     * Account names assigned to the role, read from column 1. The variable name notwithstanding,
     * the list holds account names.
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
     * Same purpose as the name overload, but the query by role ID returns the account name in
     * column 2.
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

    @Override
    public boolean updateUserAccountPassword(String newPassword, String userName, String userPassword)
            throws FMEServerException {
        return execute(() -> {
            // The account must exist by name before the password check. The helper returns false
            // rather than throwing when the current password is wrong.
            final UUID userID = ensureUserAccountExists(userName);
            return updateUserAccountPasswordHelper(userID, newPassword, userName, userPassword);
        });
    }

    /**
     * Check order: a new password equal to the supplied current one is rejected, then the rules
     * are checked, then the account must load and be a System account, and last the current
     * password is verified against the stored hash.
     */
    private boolean updateUserAccountPasswordHelper(UUID userID, String newPassword, String userName, String userPassword)
            throws FMEServerException, SQLException {
        if (userPassword.equals(newPassword)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(410015));
        }
        ensureLegalPassword(userName, newPassword);
        final FMEUserAccount userAccount = (FMEUserAccount) db_.getUserAccount(userID).orElseThrow(() -> 
                new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, 
                resBundle_.getMessage(403214)));
        if (userAccount.getType() != IFMEUserAccount.AccountType.System) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(404200, userName));
        }
        // Check the current password.
        if (!FMEUserPasswordEncryption.checkPassword(userPassword, userAccount)) {
            // A wrong current password returns false with nothing written. resetPassword turns
            // this into an authentication error.
            return false;
        }
        // Only update the password in the database if it matches the previous
        // password set in the database.
        final byte[] salt = FMEUserPasswordEncryption.generateSalt();
        final String hash = FMEUserPasswordEncryption.encodePasswordV2(newPassword, salt);
        return db_.updateUserAccountPasswordByUserID(userID, hash, encoder_.encodeToString(salt), 2,
                new Date(), false);
    }
    
    @Override
    public boolean updateUserAccountPassword(String username, String newPassword) throws FMEServerException {
    	// Sets a password without checking the current one. Only the password rules, existence and
    	// the System type are enforced.
    	return execute(() -> {
    		ensureLegalPassword(username, newPassword);
    		final UUID userID = ensureUserAccountExists(username);
    		// Only allow changing password for a system account
            ensureChangingPasswordForSystemAccount(username); 
            final byte[] salt = FMEUserPasswordEncryption.generateSalt();
            final String hash = FMEUserPasswordEncryption.encodePasswordV2(newPassword, salt);
            return db_.updateUserAccountPasswordByUserID(userID, hash, encoder_.encodeToString(salt), 2,
                    new Date(), false);
    	});
    }
    
    @Override
    public boolean updateUserAccountEmail(String userName, String newEmail, String password, String clientID, 
                                                      IFMEAuthenticationProvider authenticationProvider) throws FMEServerException {
    	return execute(() -> {
    		// The account must exist, and the supplied password must log in through the given
    		// provider before the email is changed. A failed login becomes UNPROCESSABLE_REQUEST.
    		ensureUserAccountExists(userName);
    		ensureUserAccountAuthenticated(userName, password, clientID, authenticationProvider);
    		// Update the user email
    		return db_.updateUserAccountEmailByName(userName, newEmail);
    	});
    }

    @Override
    public IFMEUserAccount updateUserAccountIsEnabled(String userName, boolean enabled) throws FMEServerException {
        return execute(() -> {
            UUID userAccountID = ensureUserAccountExists(userName);
            // Enabling is refused with CONFLICT if a different enabled account matches ignoring
            // case. Disabling never hits this check.
            if (enabled && anotherEnabledAccountExistsCaseInsensitiveHelper(userName)) {
                // If another enabled user account exists that matches this username except for capitalization then
                // throw an exception if this account is being enabled.
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(404213, userName));
            }

            db_.setUserAccountIsEnabledByName(userName, enabled);

            // Disabling an account also disables all of its tokens. Enabling it does not re-enable
            // them.
            if (!enabled) {
                // If the user account has been disabled then disable all of the user's tokens
                db_.disableUserTokenByUser(userAccountID);
            }

            // If everything executed successfully return this enabled/disabled account so we can audit.
            return getUserAccountWithoutDefaultUserRole(userAccountID);
        });
    }
    
    @Override
    public void updateUserAccountPasswordChangeNeeded(String userName, boolean passwordChangeNeeded) throws FMEServerException {
        // Both the existence check and the System type check must pass before the flag is written.
        execute(() -> {
            ensureUserAccountExists(userName);
            ensureSystemAccount(userName);
            db_.setUserAccountPasswordChangeNeededByName(userName, passwordChangeNeeded);
        });
    }

    @Override
    public void updateAllSystemUserAccountPasswordChangeNeeded(String username, boolean passwordChangeNeeded)
            throws FMEServerException {
        // Delegates entirely to db_ with both arguments. No existence or type check is made here.
        execute(() -> db_.updateAllSystemUserAccountsPasswordChangeNeeded(username, passwordChangeNeeded));
    }
    
    /**
     * Same type test as ensureChangingPasswordForSystemAccount, but it raises a different message.
     * The caller must already know that the account exists, since the loaded account is used
     * without a null check.
     */
    private void ensureSystemAccount(String userName) throws FMEServerException, SQLException {
        IFMEUserAccount account = db_.getUserAccountHelper(userName);
        if (account.getType() != IFMEUserAccount.AccountType.System) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(404227, userName));
        }
    }

    @Override
    public long getNumUserAccounts(String serverName) throws FMEServerException {
        return execute(() -> getNumUserAccountsHelper(serverName));
    }

    private long getNumUserAccountsHelper(String serverName) throws SQLException, FMEServerException {
        // A missing count row is treated as an error, not as zero.
        try (ResultSet rs = db_.getNumUserAccounts(serverName)) {
            if (rs.next()) return rs.getLong(1);
        }
        throw new FMEServerException(resBundle_.getMessage(404167));
    }

    @Override
    public long getNumUserRoles(String serverName) throws FMEServerException {
        return execute(() -> getNumUserRolesHelper(serverName));
    }

    private long getNumUserRolesHelper(String serverName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getNumUserRoles(serverName)) {
            if (rs.next()) return rs.getLong(1);
        }
        throw new FMEServerException(resBundle_.getMessage(404168));
    }

    @Override
    public long getNumCategories() throws FMEServerException {
    	return execute(() -> {
            // Same convention: a query that yields no row raises an exception.
            try (ResultSet rs = db_.getNumCategories()) {
                if (rs.next()) return rs.getLong(1);
            }
            throw new FMEServerException(resBundle_.getMessage(404173));
    	});
    }

    @Override
    public List<IFMEUserToken> getUserTokens(String userName, FMETokenType tokenType, Boolean expired, String sort)
            throws FMEServerException {
        // Unpaged listing. Each row goes through getUserTokenHelper, so the column layout must
        // match what that helper expects.
        return execute(() -> {
            List<IFMEUserToken> tokens = new ArrayList<>();
            try (ResultSet rs = db_.getAllUserTokens(userName, tokenType, expired, sort)) {
                while (rs.next()) {
                    tokens.add(getUserTokenHelper(rs));
                }
            }
            return tokens;
        });
    }
    
    @Override
    public List<IFMEUserToken> getUserTokens(String userName, FMETokenType tokenType, Boolean expired, String sort,
                                             long startIdx, long numResults) throws FMEServerException {
        // Paged variant. startIdx and numResults are passed through unchanged to db_.
        return execute(() -> {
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
        return execute(() -> db_.getUserTokenIDByName(userName, tokenName));
    }

    @Override
    public long getNumUserTokens(String userName, FMETokenType tokenType, Boolean expired) throws FMEServerException {
        return execute(() -> {
            // A missing count row raises an exception rather than returning 0.
            try (ResultSet rs = db_.getNumUserTokens(userName, tokenType, expired)) {
                if (rs.next()) return rs.getLong(1);
            }
            throw new FMEServerException(resBundle_.getMessage(404220));
        });
    }

    @Override
    public IFMEUserToken getUserToken(String userName, String tokenName) throws FMEServerException {
        // The consumer passed to execute logs message 403225 with the user name. A missing token
        // raises NOT_FOUND.
        Consumer<Exception> errorHandler = e -> msgLogger_.error(403225, userName);
        return execute(errorHandler, () -> {
            try (ResultSet rs = db_.getUserTokenByName(userName, tokenName)) {
                if (rs.next()) {
                    return getUserTokenHelper(rs);
                } else {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(404219));
                }
            }
        });
    }

    @Override
    public IFMEUserToken getUserTokenByValue(String userName, String tokenValue) throws FMEServerException {
        Consumer<Exception> errorHandler = e -> msgLogger_.error(403225, userName);
        return execute(errorHandler, () -> {
            try (ResultSet rs = db_.getUserTokenByValue(userName, tokenValue)) {
                if (rs.next()) {
                    return getUserTokenHelper(rs);
                } else {
                    // The not-found branch also logs message 403225 directly, in addition to the
                    // consumer handed to execute.
                    msgLogger_.error(403225, userName);
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(404219));
                }
            }
        });
    }

    /**
     * The token type is stored as an integer in column 13. It is mapped to a string and then to
     * the enum, so an unmapped value makes valueOf throw. Column 14 is read as a UUID.
     */
    private IFMEUserToken getUserTokenHelper(ResultSet rs) throws SQLException {
        return new FMEUserToken(db_.getUuid(rs, 1), rs.getString(2), rs.getString(11), rs.getString(12), rs.getString(3),
                rs.getLong(4), rs.getTimestamp(5), rs.getTimestamp(6), rs.getTimestamp(7), rs.getBoolean(9),
                rs.getBoolean(10), db_.getUuid(rs, 14), rs.getString(8),
                FMETokenType.valueOf(
                        FMEServerDBUtils.tokenTypeIntegerToString(rs.getInt(13))));
    }

    private String generateToken(String userName) {
        // The SHA-1 hex digest, 40 characters, of the user name, a colon, the current milliseconds
        // and a random UUID, for example of "bob:" followed by the time and a UUID string.
        return DigestUtils.shaHex(userName + ":" + System.currentTimeMillis() + UUID.randomUUID().toString());
    }

    @Override
    public String addUserToken(String userName, IFMEUserToken userToken) throws FMEServerException {
        String tokenName = userToken.getName();
        // Illegal token names are rejected before execute, as account and role names are.
        if (!FMEServerUtils.isLegalName(tokenName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(403479, tokenName, "\\/:*?\"<>|&='+%#"));
        }
        Consumer<Exception> errorHandler = e -> msgLogger_.error(403226, userName);
        return execute(errorHandler, () -> {
            // A token name already used by this user raises CONFLICT. The account is then
            // resolved, and a missing account raises NOT_FOUND.
            if (userTokenExistsHelper(userName, tokenName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(404218));
            }
            UUID userAccountID = ensureUserAccountExists(userName);

            long currentTimeMillis = System.currentTimeMillis();
            // The expiration, first-use and last-use timestamps all derive from one reading of the
            // clock, so the first and last dates start out equal.
            Timestamp expirationdate = extractExpirationDate(userToken, currentTimeMillis);
            Timestamp firsttokendate = new Timestamp(currentTimeMillis);
            Timestamp lasttokendate = new Timestamp(currentTimeMillis);

            String token = ((FMEUserToken) userToken).getToken();
            // If a token is not passed in then generate one
            if (StringUtils.isEmpty(token)) {
                token = generateToken(userName);
            }

            // Only the SHA-256 hash of the token is stored. The plain value returned below cannot
            // be recovered from the database later.
            String tokenHash = FMEUserPasswordEncryption.sha256HashToken(token);
            db_.insertUserToken(userToken.getID(), userAccountID, tokenHash, userToken.getClientAddress(),
                    userToken.getExpirationTimeout(), expirationdate, firsttokendate, lasttokendate,
                    userToken.getIsRestricted(), userToken.getIsEnabled(), tokenName, userToken.getDescription(),
                    userToken.getTokenType());

            // Only restricted tokens get a token role, through which their permissions are
            // granted.
            if (userToken.getIsRestricted()) {
                // Setup the assigned roles and permissions.
                setupTokenRoleHelper(userToken.getID(), userName, userToken.getName());
            }

            // Return the plain token; only its hash is stored.
            return token;
        });
    }

    private Timestamp extractExpirationDate(IFMEUserToken userToken, long currentTimeMillis) throws FMEServerException {
        // A timeout of zero or more counts as seconds from now. Example: a timeout of 3600 at
        // 1,000,000 ms gives 4,600,000 ms. A negative timeout falls back to the explicit date.
        // With neither, the request is rejected.
        if (userToken.getExpirationTimeout() >= 0) {
            long expirationTimeoutMillis = userToken.getExpirationTimeout() * 1000L;
            return new Timestamp(currentTimeMillis + expirationTimeoutMillis);
        } else if (userToken.getExpirationDate() != null) {
            return new Timestamp(userToken.getExpirationDate().getTime());
        } else {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(404222));
        }
    }

    /**
     * Reuses the token role if it exists, and otherwise creates it as an internal role with a
     * random UUID. The token's role links are then replaced by that one role, so repeated calls
     * leave exactly one link.
     */
    private void setupTokenRoleHelper(UUID userTokenID, String userName, String tokenName) throws SQLException {
        String tokenRoleName = getTokenRoleName(userName, tokenName);
        Optional<UUID> userRoleID = db_.getUserRoleIDByName(tokenRoleName);      
        if (!userRoleID.isPresent()) {
            userRoleID = Optional.of(UUID.randomUUID());
            db_.addInternalUserRole(userRoleID.get(), tokenRoleName);
        }
        db_.deleteAssignedRolesByUserTokenID(userTokenID);
        db_.insertUserTokenAssignedRole(userTokenID, userRoleID.get());
    }

    @Override
    public void importUserToken(String userName, IFMEUserToken userToken) throws FMEServerException {
        String tokenName = userToken.getName();
        // The name check matches addUserToken, but here the duplicate check is by token ID rather
        // than by name.
        if (!FMEServerUtils.isLegalName(tokenName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(403479, tokenName, "\\/:*?\"<>|&='+%#"));
        }
        execute(() -> {
            // Throw an exception if the token already exists
            if (userTokenExistsHelper(userToken.getID())) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(404218));
            }
            UUID userAccountID = ensureUserAccountExists(userName);

            // Add the token to the database as given.
            db_.insertUserToken(userToken.getID(), userAccountID, ((FMEUserToken) userToken).getToken(), userToken.getClientAddress(),
                    userToken.getExpirationTimeout(), userToken.getExpirationDate(), userToken.getFirstTokenDate(),
                    userToken.getLastTokenDate(), userToken.getIsRestricted(), userToken.getIsEnabled(), tokenName, 
                    userToken.getDescription(), userToken.getTokenType());

            if (userToken.getIsRestricted()) {
                // Setup the assigned roles and permissions.
                setupTokenRoleHelper(userToken.getID(), userName, userToken.getName());
            }
        });
    }

    /**
     * True when a row exists for this token ID.
     */
    private boolean userTokenExistsHelper(UUID id) throws SQLException {
        try (ResultSet rs = db_.getUserTokenNameByID(id)) {
            return rs.next();
        }       
    }
    
    /**
     * True when the user already has a token with this name.
     */
    private boolean userTokenExistsHelper(String userName, String tokenName) throws SQLException {
        try (ResultSet rs = db_.getUserTokenByName(userName, tokenName)) {
            return rs.next();
        }
    }

    @Override
    public String updateUserToken(String userName, IFMEUserToken userToken) throws FMEServerException {
        Consumer<Exception> errorHandler = e -> msgLogger_.error(403227, userName);
        return execute(errorHandler, () -> {
            String tokenName = userToken.getName();
            // The token must exist by name, and its ID is kept for the role setup below.
            ensureUserTokenExists(userName, tokenName);
            UUID userTokenID = ensureUserTokenExists(userName, tokenName);
            UUID userAccountID = ensureUserAccountExists(userName);
            long currentTimeMillis = System.currentTimeMillis();
            // The expiration is recomputed from the time of the update, so a relative timeout
            // restarts. Example: a timeout of 600 means the token expires 600 seconds after this
            // call.
            Timestamp expirationdate = extractExpirationDate(userToken, currentTimeMillis);
            Timestamp lasttokendate = new Timestamp(currentTimeMillis);

            boolean updated = db_.updateUserTokenNoTokenChange(userAccountID, userToken.getClientAddress(), userToken.getExpirationTimeout(),
                                                            expirationdate, lasttokendate, userToken.getIsRestricted(),
                                                            userToken.getIsEnabled(), tokenName, userToken.getDescription(), userToken.getTokenType());
            // A write that changed no row is raised as an SQLException inside the lambda.
            if (!updated) {
                throw new SQLException("No updates were made to user tokens");
            }
            
            if (userToken.getIsRestricted()) {
                // Setup the assigned roles and permissions.
                setupTokenRoleHelper(userTokenID, userName, tokenName);
            }

            return userName;
        });
    }

    @Override
    public void importUpdateUserToken(String userName, IFMEUserToken userToken) throws FMEServerException {
    	execute(() -> {
            // The token must exist by name. The write below is keyed by the object's token ID and
            // stores the token value and all dates as supplied.
            String tokenName = userToken.getName();
            ensureUserTokenExists(userName, tokenName);
            UUID userAccountID = ensureUserAccountExists(userName);
            
            // Use update rather than updateUserToken so the hash can be specified.
            db_.updateUserToken(userToken.getID(), userAccountID, ((FMEUserToken) userToken).getToken(),
                    userToken.getClientAddress(), userToken.getExpirationTimeout(),
                    userToken.getExpirationDate(), userToken.getFirstTokenDate(),
                    userToken.getLastTokenDate(), userToken.getIsRestricted(),
                    userToken.getIsEnabled(), tokenName, userToken.getDescription(), userToken.getTokenType()); 
            
            if (userToken.getIsRestricted()) {
                // Setup the assigned roles and permissions.
                setupTokenRoleHelper(userToken.getID(), userName, tokenName);
            }
    	});
    }
         
    @Override
    public boolean removeAllUserTokens() throws FMEServerException {
    	Consumer<Exception> errorHandler = e -> msgLogger_.error(404216);
    	// Deletes every user token, and the consumer passed to execute logs message 404216.
    	return execute(errorHandler, db_::removeAllUserTokens);
    }
    
    @Override
    public boolean removeUserToken(String userName) throws FMEServerException {
        Consumer<Exception> errorHandler = e -> msgLogger_.error(403228, userName);
        return execute(errorHandler, () -> {
            // An unknown account returns false rather than throwing. Token roles are left in place
            // here. Only the single-token removal also deletes the token's role.
            Optional<UUID> userAccountID = db_.getUserAccountID(userName);
            if (!userAccountID.isPresent()) {
                return false;
            }
            return db_.removeUserToken(userAccountID.get());
        });
    }

    @Override
    public boolean removeUserToken(String userName, String tokenName) throws FMEServerException {
        Consumer<Exception> errorHandler = e -> msgLogger_.error(404217, userName, tokenName);
        return execute(errorHandler, () -> {
            // The token must exist, or NOT_FOUND is raised before anything is deleted.
            ensureUserTokenExists(userName, tokenName);
            return removeUserTokenHelper(userName, tokenName);
        });
    }

    /**
     * Deletes the token and then its role by the derived name. The role delete is issued even for
     * unrestricted tokens, which never had a role.
     */
    private boolean removeUserTokenHelper(String userName, String tokenName) throws SQLException {
        Optional<UUID> userAccountID = db_.getUserAccountID(userName);
        if (!userAccountID.isPresent()) {
            return false;
        }
        boolean deleted = db_.removeUserToken(userAccountID.get(), tokenName);
        String kTokenUserRole = getTokenRoleName(userName, tokenName);
        db_.removeUserRoleByName(kTokenUserRole);
        return deleted;
    }
    
    @Override
    public boolean userTokenExists(UUID id) throws FMEServerException {
    	// Existence by token ID, the same query as userTokenExistsHelper(UUID), wrapped in
    	// execute.
    	return execute(() -> {
            try (ResultSet rs = db_.getUserTokenNameByID(id)) {
                return rs.next();
            }
    	});
    }

    @Override
    public boolean userTokenExists(String userName, String tokenName) throws FMEServerException {
        Consumer<Exception> errorHandler = e -> msgLogger_.error(403225, userName);
        // Existence by user and token name, through the ID lookup.
        return execute(errorHandler, () -> db_.getUserTokenIDByName(userName, tokenName).isPresent());
    }

    @Override
    public void updateUserTokenIsEnabled(String userName, String tokenName, boolean enabled) throws FMEServerException {
        execute(() -> {
            // An unknown account makes this a silent no-op.
            Optional<UUID> userAccountID = db_.getUserAccountID(userName);
            if (userAccountID.isPresent()) {
                db_.updateUserTokenIsEnabled(userAccountID.get(), tokenName, enabled);
            }
        });
    }

    @Override
    public void disableLoginSessionTokens(String userName, List<String> prefixes, String exempt) throws FMEServerException {
        execute(() -> {
            // Does nothing unless the ALLOW_ONLY_ONE_WEB_SESSION property is non-empty and parses
            // as true.
            String prop = db_.getConfigPropHelper("ALLOW_ONLY_ONE_WEB_SESSION");
            boolean isAllowOnlyOneWebSession = StringUtils.isNotEmpty(prop) && Boolean.parseBoolean(prop);
            if (!isAllowOnlyOneWebSession) return;

            List<String> enabledSessionTokenNames = getEnabledSessionTokensByUserHelper(userName);
            Optional<UUID> userAccountID = db_.getUserAccountID(userName);
            if (!userAccountID.isPresent()) return;
            String[] prefixesArray = prefixes.toArray(new String[] {});
            // Disables each enabled session token whose name starts with any prefix, except the
            // exempt name. Example: prefixes ["web-"] and exempt "web-3" over web-1, web-3 and
            // api-1 disables only web-1. An empty prefix list disables nothing.
            for (String name : enabledSessionTokenNames) {
                if (!name.equals(exempt) && StringUtils.startsWithAny(name, prefixesArray)) {
                    db_.updateUserTokenIsEnabled(userAccountID.get(), name, false);
                }
            }
        });
    }

    private List<String> getEnabledSessionTokensByUserHelper(String userName) throws SQLException {
        List<String> tokenNames = new ArrayList<>();
        try (ResultSet rs = db_.getEnabledSessionTokensByUser(userName)) {
            while (rs.next()) {
                tokenNames.add(rs.getString(1));
            }
        }
        return tokenNames;
    }

    private IFMECategory categoryBuilderHelper(ResultSet rs) throws SQLException {
        return categoryBuilderHelper(rs, null);
    }

    /**
     * Mirrors the resource builder, but fmesuperuser is not skipped. It is listed like any other
     * role and also disables the filter when the caller holds it. Columns 1 to 3 give the ID, name
     * and display name.
     */
    private IFMECategory categoryBuilderHelper(ResultSet rs, List<String> roleFilter) throws SQLException {
        IFMECategory category;

        final long categoryID = rs.getLong(/* category_id */ 1);
        final String categoryName = rs.getString(/* category_name */ 2);
        final String categoryDisplayName = rs.getString(/* display_name */ 3);

        List<IFMEPermission> categoryPermissions = getCategoryPermissions(categoryName);
        List<IFMEPermission> resourcePermissions = getResourcePermissions(categoryName);

        category = new FMECategory(categoryName, categoryDisplayName, categoryPermissions, resourcePermissions);

        boolean roleAssigned = false;

        // Get all of the user role names assigned to the category
        List<String> roles = getAssignedUserRolesByCategoryNameHelper(categoryName);

        for (String roleName : roles) {
            if (roleFilter != null && !roleFilter.contains("fmesuperuser")
                    && !roleFilter.contains(roleName)) {
                continue;
            }
            Optional<UUID> roleID = db_.getUserRoleIDByName(roleName);
            if (!roleID.isPresent()) continue;
            List<String> permissionNames = new ArrayList<>();            
            try (ResultSet rsPermissions = db_.getPermissionNamesByCategoryAndRoleID(categoryID, roleID.get())) {
                while (rsPermissions.next()) {
                    String permissionName = rsPermissions.getString(/* name */ 1);
                    permissionNames.add(permissionName);
                }
            }
            List<String> roleNames = new ArrayList<>();
            roleNames.add(roleName);
            category.setAssignedPermissions(roleNames, permissionNames);
            roleAssigned = true;
        }

        // Without a filter the category is always returned. With one, it returns null unless at
        // least one role passed.
        if (roleFilter == null) {
            return category;
        }
        return roleAssigned ? category : null;
    }
        
    @Override
    public List<IFMECategory> getCategories() throws FMEServerException {
    	return execute(() -> {
            List<IFMECategory> categories = new ArrayList<>();
            // Each category costs three queries plus one per assigned role, so the listing grows
            // with the number of roles per category.
            try (ResultSet rs = db_.getApplicationResourceCategories()) {		
                while (rs.next()) {				
                    IFMECategory category = categoryBuilderHelper(rs);
                    categories.add(category);
                }
            } 
            return categories;
    	});
    }

    @Override
    public List<IFMECategory> getAccessibleCategories(IFMEIdentity identity) throws FMEServerException {
        return execute(() -> getAccessibleCategoriesHelper(identity.getRoles()));
    }

    @Override
    public IFMECategory getAccessibleCategory(String name, IFMEIdentity identity) throws FMEServerException {
        return execute(() -> {
            // A missing category raises NOT_FOUND. A category on which none of the identity's
            // roles holds a grant returns null.
            ensureCategoryExists(name);
            IFMECategory category = null;

            // The category exists so get it and all assigned user roles
            try (ResultSet rs = db_.getApplicationResourceCategory(name)) {
                if (rs.next()) {
                    category = categoryBuilderHelper(rs, identity.getRoles());
                }
            }
            return category;
        });
    }

    @Override
    public List<IFMECategory> getTokenCategories(String userName, String tokenName) throws FMEServerException {
        // The token role is the only filter, so only categories that grant that role something are
        // returned.
        String role = getTokenRoleName(userName, tokenName);
        return execute(() -> {
            ensureUserAccountExists(userName);
            ensureUserTokenExists(userName, tokenName);
            return getAccessibleCategoriesHelper(Collections.singletonList(role));
        });
    }

    @Override
    public void updateTokenCategoryPermissions(String userName, String tokenName, IFMECategory category)
            throws FMEServerException {
        // Same replace pattern as the resource variant: the token must be restricted, its existing
        // grants on the category are deleted, and the named permissions are inserted, skipping
        // unknown names.
        execute(() -> {
            ensureUserAccountExists(userName);
            ensureUserTokenExistsAndRestricted(userName, tokenName);
            // Modify the assigned roles and asigned permissions of the category.
            String tokenRoleName = getTokenRoleName(userName, tokenName);
            long categoryID = getCategoryID(category.getName());
            if (categoryID == -1) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(403229));
            }
            UUID userRoleID = db_.getUserRoleIDByName(tokenRoleName)
                    .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(404219)));
            db_.deletePermissionsByCategoryIDAndRoleID(categoryID, userRoleID);
            for (String permissionName : category.getAssignedPermissions()) {
                long permissionID = getPermissionID(permissionName);
                if (permissionID == -1) {
                    // Permission doesn't exist.
                    continue;
                }
                // Join the category to the user role and permission
                db_.insertCategoryAssignedRole(categoryID, userRoleID, permissionID);
            }
        });
    }

    @Override
    public void removeTokenCategoryPermissions(String userName, String tokenName, String categoryName)
            throws FMEServerException {
        execute(() -> {
            ensureUserAccountExists(userName);
            ensureUserTokenExistsAndRestricted(userName, tokenName);
            // Modify the assigned roles and asigned permissions of the category.
            String tokenRoleName = getTokenRoleName(userName, tokenName);
            long categoryID = getCategoryID(categoryName);
            // A missing category is not an error here; the method returns without changes.
            if (categoryID == -1) {
                // Category doesn't exist.
                return;
            }
            UUID userRoleID = db_.getUserRoleIDByName(tokenRoleName)
                    .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(404219)));
            db_.deletePermissionsByCategoryIDAndRoleID(categoryID, userRoleID);
        });
    }

    /**
     * Builds every category with the role filter and drops those that come back null.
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
     * Returns the permission's ID or -1. Many callers use this sentinel to skip unknown names
     * silently.
     */
    private long getPermissionID(String name) throws SQLException {
        long id = -1;
        try (ResultSet results = db_.getPermissionIDByName(name)) {
            if (results.next()) {
                id = results.getLong(1);
            }
        }      
        return id;        
    }
    
    @Override
    public boolean permissionExists(String name) throws FMEServerException {
    	return execute(() -> permissionExistsHelper(name));
    }
    
    private boolean permissionExistsHelper(String name) throws SQLException {
    	return getPermissionID(name) != -1;
    }
    
    private long getPermissionType(String permissionType) throws FMEServerException {
        // The comparison ignores case. "category" maps to 2 and "RESOURCE" to 1. Any other string
        // raises an exception carrying that string.
        if (permissionType.equalsIgnoreCase("CATEGORY")) {
            return 2L;
        } else if (permissionType.equalsIgnoreCase("RESOURCE")) {
            return 1L;
        }
        String message = resBundle_.getMessage(404174, permissionType);
        throw new FMEServerException(message);
    }
    
    @Override
    public void addPermission(IFMEPermission permission, String permissionType) throws FMEServerException {
        execute(() -> {
            // Before creating the permission make sure it doesn't already exist
            String permissionName = permission.getName();		
            // A duplicate name is rejected before the type is parsed, so an unknown type is
            // reported only for a new name.
            if (permissionExistsHelper(permissionName)) {
                throw new FMEServerException(resBundle_.getMessage(404179));
            }
            String displayName = permission.getDisplayName();     
            db_.addPermission(permissionName, displayName, getPermissionType(permissionType));
        });
    }

    @Override
    public List<IFMEPermission> getPermissions(String permissionType) throws FMEServerException {
    	return execute(() -> {
            List<IFMEPermission> permissions = new ArrayList<>();
            // The type string is validated before the query. Column 2 holds the name and column 3
            // the display name.
            try (ResultSet rs = db_.getPermissionsByType(getPermissionType(permissionType))) {
                while (rs.next()) {
                    permissions.add(new FMEPermission(
                            /* name */ rs.getString(2), 
                            /* displayName */ rs.getString(3)));
                }
            } 
            return permissions;
    	});
    }
    
    /**
     * Returns the action's ID or -1 when no row matches.
     */
    private long getActionID(String action) throws SQLException {
        long id = -1;
        try (ResultSet results = db_.getActionIDByName(action)) {
            if (results.next()) {
                id = results.getLong(/* action_id */ 1);
            }
        }
        return id;
    }

    @Override
    public boolean actionExists(String action) throws FMEServerException {
    	return execute(() -> actionExistsHelper(action));
    }
    
    private boolean actionExistsHelper(String action) throws SQLException {
    	return getActionID(action) != -1;
    }
    
    @Override
    public void addAction(String action, String permission) throws FMEServerException {
        execute(() -> {
            // The action must be new and the permission must exist. The action's ID is taken right
            // after its insert and then linked to the permission.
            if (actionExistsHelper(action)) {
                throw new FMEServerException(resBundle_.getMessage(404180));
            }

            if (!permissionExistsHelper(permission)) {
                throw new FMEServerException(resBundle_.getMessage(404181));
            }

            db_.addAction(action);
            long actionID = db_.getActionLastInsertID();
            long permissionID = getPermissionID(permission);
            db_.insertPermissionAssignedAction(permissionID, actionID);
        });
    }

    @Override
    public void assignActionToPermission(String action, String permission)
            throws FMEServerException {
        execute(() -> {
            // Both must exist. The link is inserted only if it is not already present, so repeated
            // calls are harmless.
            if (!actionExistsHelper(action)) {
                throw new FMEServerException(resBundle_.getMessage(404228));
            }

            if (!permissionExistsHelper(permission)) {
                throw new FMEServerException(resBundle_.getMessage(404181));
            }

            long actionID = getActionID(action);
            long permissionID = getPermissionID(permission);
            if (!db_.getPermissionAssignedActionExist(permissionID, actionID)) {
                db_.insertPermissionAssignedAction(permissionID, actionID);
            }
        });
    }

    @Override
    public String getUserUIConfig(String userName) throws FMEServerException {
        return execute(() -> {
            UUID userID = ensureUserAccountExists(userName);

            try (ResultSet rs = db_.getUserUIConfig(userID)) {
                // Returns an empty string, not null, when the user has no stored configuration.
                return rs.next() ? rs.getString(1) : "";
            }
        });
    }

    @Override
    public void addUserUIConfig(String userName, String uiConfig) throws FMEServerException {
        // Merges the given keys into any stored configuration.
        updateUserUIConfigHelper(userName, uiConfig, false);
    }

    @Override
    public void setUserUIConfig(String userName, String uiConfig) throws FMEServerException {
        // Replaces the stored configuration entirely.
        updateUserUIConfigHelper(userName, uiConfig, true);
    }

    @Override
    public List<UserConfig> getAllUserUIConfigs() throws FMEServerException {
        return execute(() -> {
            List<UserConfig> userUIConfigs = new ArrayList<>();
            try (ResultSet rs = db_.getAllUserUIConfig()) {
                while (rs.next()) {
                    // One entry per stored configuration, with the user UUID from column 1 and
                    // columns 2 and 3 passed through to UserConfig.
                    UserConfig userConfig = new UserConfig(db_.getUuid(rs, 1), rs.getString(2), rs.getString(3));
                    userUIConfigs.add(userConfig);
                }
            }
            return userUIConfigs;
        });
    }

    @Override
    public void deleteTokenAndUpdateAppResource(IFMEApplicationResource serverAppResource, String tokenName, String tokenOwner)
            throws FMEServerException {
        // The token is removed, together with its role, only if it exists, and the resource is
        // then rebuilt with permissions. Both steps share one execute call.
        execute(() -> {
            // Checks if token exists before deleting
            final boolean tokenExists = userTokenExistsHelper(tokenOwner, tokenName);
            if (tokenExists){
                removeUserTokenHelper(tokenOwner, tokenName);
            }
            // Procceed to update the app resource
            updateApplicationResourceHelper(serverAppResource, true);
        });
    }

    @Override
    public boolean isPasswordExpiryEnabled() throws FMEServerException {
        // Boolean.parseBoolean treats a missing or non-"true" value as false.
        return execute(() -> Boolean.parseBoolean(db_.getConfigPropHelper("PASSWORD_EXPIRATION_ENABLED")));
    }

    @Override
    public void resetPassword(String username, String currentPassword, String newPassword) throws FMEServerException {
        execute(() -> {
            // The account is found among enabled accounts ignoring case. An unknown name and a
            // wrong current password both produce the same AUTHENTICATION error, so the response
            // does not reveal which one failed.
            Optional<UUID> userID = db_.getEnabledUserAccountIDByNameCaseInsensitive(username);
            if (!userID.isPresent() || !updateUserAccountPasswordHelper(userID.get(), newPassword, username, currentPassword)) {
                msgLogger_.inform(410019, username);
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHENTICATION,
                    resBundle_.getMessage(410017));
            }
        });
        // Log after the transaction has been committed.
        msgLogger_.inform(410018, username);
    }

    private void updateUserUIConfigHelper(String userName, String uiConfig, boolean isReplace) throws FMEServerException {
        execute(() -> {
            UUID userID = ensureUserAccountExists(userName);
            try {
                try (ResultSet rs = db_.getUserUIConfig(userID)) {
                    if (rs.next()) {
                        // With an existing row, replace writes the new string as is and merge
                        // combines the two. Without a row, the given string is inserted in either
                        // mode. JSON parse errors become UNPROCESSABLE_REQUEST.
                        String newConfig = isReplace ? uiConfig : mergeUIConfig(rs.getString(1), uiConfig);
                        db_.updateUserUIConfig(userID, newConfig);
                    } else {
                        db_.insertUserUIConfig(userID, uiConfig);
                    }
                }
            } catch (JSONException jsonException) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(404225, jsonException.getMessage()));
            }
        });
    }

    /**
     * Shallow merge in which the new top-level keys overwrite the stored ones. Example:
     * {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}. An update with no keys is rejected.
     */
    private String mergeUIConfig(String original, String updated)
            throws JSONException, FMEServerException {
        JSONObject obj = new JSONObject(updated);
        if (obj.keySet().isEmpty()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(404226));
        }
        JSONObject json = new JSONObject(original);
        obj.keySet().forEach(keyObj ->
        {
            String key = keyObj.toString();
            json.put(key, obj.get(key));
        });

        return json.toString();
    }

    /**
     * Returns the account ID, or raises NOT_FOUND. Many methods use it both as a guard and to get
     * the ID.
     */
    private UUID ensureUserAccountExists(String name) throws FMEServerException, SQLException {
        return db_.getUserAccountID(name).orElseThrow(() -> new FMEServerException(
                FMEServerException.FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(403214)));
    }

    private String ensureUserAccountExists(UUID userAccountID) throws FMEServerException, SQLException {
        return db_.getUserAccountName(userAccountID).orElseThrow(() -> new FMEServerException(
                FMEServerException.FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(403214)
        ));
    }

    /**
     * Any authentication failure from the provider becomes UNPROCESSABLE_REQUEST with message
     * 404209. Other exceptions are not caught.
     */
    private void ensureUserAccountAuthenticated(String username, String password, String clientID,
            IFMEAuthenticationProvider authenticationProvider) throws FMEServerException {
        try {
            authenticationProvider.login(
                new FMEUserIDPasswordCredential(username, password, clientID));
        } catch (FMEServerAuthenticationException authenticationException) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(404209));
        }
    }

    private void ensureUserRoleExists(String name) throws FMEServerException, SQLException {
        if (!userRoleExistsHelper(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(403217));
        }
    }

    private void ensureCategoryExists(String name) throws FMEServerException, SQLException {
        if (!categoryExistsHelper(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(403229));
        }
    }

    private void ensureAppResourceExists(String categoryName, String appResourceName)
            throws FMEServerException, SQLException {
        if (!applicationResourceExistsHelper(categoryName, appResourceName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(403220));	
        }
    }

    private UUID ensureUserTokenExists(String userName, String tokenName) throws FMEServerException, SQLException {
        return db_.getUserTokenIDByName(userName, tokenName).orElseThrow(() -> new FMEServerException(
                FMEServerException.FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(404219)
        ));
    }

    /**
     * The token must exist (otherwise NOT_FOUND) and be restricted (otherwise
     * UNPROCESSABLE_REQUEST). Only restricted tokens have a token role whose grants can be edited.
     */
    private void ensureUserTokenExistsAndRestricted(String userName, String tokenName)
            throws FMEServerException, SQLException {
        try (ResultSet rs = db_.getUserTokenByName(userName, tokenName)) {
            if (rs.next()) {
                IFMEUserToken token = getUserTokenHelper(rs);
                if (!token.getIsRestricted()) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                            resBundle_.getMessage(404221)
                    );
                }
            } else {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(404219));
            }
        }
    }

    /**
     * True only when a different spelling is enabled. Example: with "Alice" enabled, "alice" gives
     * true and "Alice" gives false.
     */
    private boolean anotherEnabledAccountExistsCaseInsensitiveHelper(String userName) throws SQLException {
        String enabledUser = getEnabledUserAccountNameByNameCaseInsensitiveHelper(userName);
        return (enabledUser != null && !userName.equals(enabledUser));
    }

    private void ensureNotEmptyPassword(String password) throws FMEServerException {
        // A null password and an empty one are both rejected.
        if (StringUtils.isEmpty(password)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(404224));
        }
    }

    /**
     * The rules are reloaded from the database on every call. They apply only when the loaded rule
     * set reports itself as enabled.
     */
    private void ensureLegalPassword(String username, String password) throws FMEServerException, SQLException {
        PasswordRule passwordRule = getPasswordRules();
        // Verifies that the password meets the configured rules when they are enabled.
        if (passwordRule.isEnabled() && !passwordRule.arePasswordRulesSatisfied(username, password)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    passwordRule.getRulesMessage());
        }
    }

    private PasswordRule getPasswordRules() throws SQLException {
        // Get password rules from database
        Map<String, String> configPropRuleMap;
        try (ResultSet resultSet = db_.getConfigPropPasswordRules()) {
            configPropRuleMap = getPasswordRuleHelper(resultSet);
        }
        return new PasswordRule(configPropRuleMap);
    }
    
    /**
     * Builds a key-to-value map from the config_prop_key and val columns. A repeated key keeps its
     * last value.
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
     * Returns null for an unknown ID. The account's default role name, found through the shared
     * UUID, is removed from the returned role list.
     */
    private IFMEUserAccount getUserAccountWithoutDefaultUserRole(UUID id) throws SQLException {
        IFMEUserAccount account = db_.getUserAccount(id).orElse(null);
        if (account != null) {
            // Remove default user role. This check is linear however the account assigned roles should be small.
            List<String> roles = account.getAssignedUserRoles();
            getUserRoleNameHelper(account.getId()).ifPresent(roles::remove);
            account.setAssignedUserRoles(roles);
        }
        return account;
    }
}
