/*
 * Stores, reads and deletes four kinds of published apps: workspace-backed server apps, AR apps,
 * app suites that link to other apps, and automation apps. Each public operation runs its database
 * work through execute(...) as one or more transactions on db_. Run permissions, ownership changes
 * and token removal go through securityManager_ after the transaction ends. Token values are
 * AES-encrypted with keys from db_.getEncryptionKeys(keyAccessor_) before they are written.
 * Updates first build an AppToken and a TokenCleaner, pass both into the transactional update,
 * then run the cleaner. Dependency rows for an app are deleted and rebuilt on every add and
 * update.
 */
package COM.elrolix.fmeserver.apps;

import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.apps.FMEDynamicParameterDataSource;
import COM.elrolix.fmeserver.api.apps.FMEDynamicParametersConfig;
import COM.elrolix.fmeserver.api.apps.FMEImageMetadata;
import COM.elrolix.fmeserver.api.apps.FMEServerARApp;
import COM.elrolix.fmeserver.api.apps.FMEServerApp;
import COM.elrolix.fmeserver.api.apps.FMEServerAppParameter;
import COM.elrolix.fmeserver.api.apps.FMEServerAppStyling;
import COM.elrolix.fmeserver.api.apps.FMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.FMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.FMEServerAutomationApp;
import COM.elrolix.fmeserver.api.apps.FMEServerAutomationAppParameter;
import COM.elrolix.fmeserver.api.apps.IFMEDynamicParametersConfig;
import COM.elrolix.fmeserver.api.apps.IFMEImageMetadata;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppParameter;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppStyling;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationAppParameter;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase.Transaction;
import COM.elrolix.fmeserver.database.ManagerBase.TransactionWithoutReturn;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The unqualified kRes... message keys used throughout are not declared here, so they come from
 * the base class or the implemented constant interfaces; the "ServerApps", "ServerARApps",
 * "ServerAppSuites" and "ServerAutomationApps" strings are the security categories that pair with
 * the run permission names below.
 */
public class ServerAppsManager extends FMEServerManagerBase implements IServerAppsManager, IFMEServerInternalConstants, IFMESecurityConstants {

    /**
     * Used inside transactions only to regenerate token values; run permissions, ownership and
     * token deletion go through it after the transaction has finished.
     */
    private final ISecurityManager securityManager_;
    /**
     * Passed to db_.getEncryptionKeys on every encrypt or decrypt of a token value, so keys are
     * fetched fresh each time instead of being cached in this object.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;

    // run permission names for the different types of apps
    private final String kAppRunPermissionName = "APPS_RUN";
    /**
     * Each name is written by updateRunPermissions and read back by
     * FMEAuthorizationHelper.getRolesPermitted under the same category string, so a name must
     * match in both places or roles read back will miss their grants.
     */
    private final String kARAppRunPermissionName = "APP_AR_RUN";
    private final String kAppSuiteRunPermissionName = "APP_SUITES_RUN";
    private final String kAppAutomationRunPermissionName = "APP_AUTOMATIONS_RUN";

    /**
     * The database pool, logger, resource bundle and authorization provider go to the base class,
     * which supplies db_, msgLogger_, resBundle_ and execute(...); only the security manager and
     * key accessor are kept here.
     */
    public ServerAppsManager(FMEServerDBConnectionPool db, IFMEAuthorizationProvider authorizationProvider,
            MessageLogger messageLogger, IFMEResourceBundle resourceBundle, ISecurityManager securityManager, IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(db, messageLogger, resourceBundle, authorizationProvider);
        this.securityManager_ = securityManager;
        this.keyAccessor_ = keyAccessor;
    }

    /**
     * Lists the server apps the database returns for the identity's user name; with fullDetails
     * each app costs three more queries for styling, parameters and dynamic parameter config.
     */
    @Override
    public List<IFMEServerApp> getServerAppsAll(IFMEIdentity identity, boolean fullDetails) throws FMEServerException {
        return execute((Transaction<List<IFMEServerApp>>) () -> {
            try (ResultSet rs = db_.getAppsAll(identity.getUserName())) {
                return extractAppsFromResultSet(rs, fullDetails);
            }
        });
    }

    /**
     * Builds one FMEServerApp per row without decrypting the token, so the token value stays the
     * encrypted string from the database.
     */
    private List<IFMEServerApp> extractAppsFromResultSet(ResultSet rs, boolean fullDetails) throws SQLException, FMEServerException {
        List<IFMEServerApp> apps = new ArrayList<>();
        while (rs.next()) {
            FMEServerApp app = getAppHelper(rs, false);

            // Without fullDetails the styling, parameters and dynamic config setters are never
            // called, so those fields keep whatever FMEServerApp holds by default.
            if (fullDetails) {
                app.setStyling(getAppStylingHelper(app.getId()));
                app.setParameters(getAppParametersHelper(app.getId()));
                app.setDynamicParametersConfig(getAppDynamicParametersConfigHelper(app.getId()));
            }

            apps.add(app);
        }
        return apps;
    }

    /**
     * Paging goes straight to the query through offset and limit; details are never loaded on this
     * path, whatever a caller might want.
     */
    @Override
    public List<IFMEServerApp> getServerAppsAllWithLimit(IFMEIdentity identity, long offset, long limit)
            throws FMEServerException {
        return execute((Transaction<List<IFMEServerApp>>) () -> {
            try (ResultSet rs = db_.getAppsAllWithLimit(identity.getUserName(), offset, limit)) {
                // do not include some app properties when getting multiple apps
                return extractAppsFromResultSet(rs, false);
            }
        });
    }

    /**
     * Expects a single count row for the user name; when the query returns no row the error is a
     * plain FMEServerException with no exception type set.
     */
    @Override
    public long getNumServerApps(String userName) throws FMEServerException {
        return execute((Transaction<Long>) () -> {
            try (ResultSet rs = db_.getNumApps(userName)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumberApps));
                }
                return rs.getLong(1);
            }
        });
    }

    /**
     * Column 1 is the type label and column 2 its count; a repeated label overwrites the earlier
     * count, and no rows give an empty map.
     */
    @Override
    public Map<String, Long> getNumServerAppsGroupedByType() throws FMEServerException {
        return execute((Transaction<Map<String, Long>>) () -> {
            Map<String, Long> typeCounts = new HashMap<>();
            try (ResultSet rs = db_.getNumServerAppsGroupedByType()) {
                while (rs.next()) {
                    String type = rs.getString(1);
                    long count = rs.getLong(2);
                    typeCounts.put(type, count);
                }
                return typeCounts;
            }
        });
    }

    /**
     * Runs the same name checks that addApp runs, but on its own, so a caller can validate a name
     * before creating the app.
     */
    @Override
    public void checkNewServerAppNameValid(String name) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            checkServerAppNameValidHelper(name);
        });
    }

    /**
     * Checks run in a fixed order and the first failure wins: illegal characters give
     * UNPROCESSABLE_REQUEST, then a case-insensitive match against server apps, AR apps, suites
     * and automation apps gives CONFLICT. For example, "Report" fails with
     * kResAppNameConflictWithARApp when only an AR app "report" exists.
     */
    private void checkServerAppNameValidHelper(String name) throws SQLException, FMEServerException {
        if (!FMEServerUtils.isLegalName(name)) {
            throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter, name, "\\/:*?\"<>|&='+%#"));
        }
        if (getAppIDCaseInsensitiveHelper(name).isPresent()) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAppsExist, name));
        }

        if (arAppExistsCaseInsensitiveHelper(name)) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAppNameConflictWithARApp, name));
        }

        if (appSuiteExistsCaseInsensitiveHelper(name)) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAppNameConflictWithAppSuite, name));
        }

        if (serverAutomationAppExistsCaseInsensitiveHelper(name)) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAppNameConflictWithAutomationApp, name));
        }
    }

    /**
     * A fresh creation: the current time is the last save date, and the caller's ID is both the
     * last save user and the owner.
     */
    @Override
    public void addServerApp(IFMEServerApp serverApp, IFMEIdentity owner) throws FMEServerException {
        addApp(serverApp, new Date(), owner.getId(), owner.getId(), owner.getUserName(), false);
    }

    /**
     * Shared by create and import. isImport relaxes the existence checks on the repository,
     * workspace, service and token, and enables token value regeneration.
     */
    private void addApp(IFMEServerApp serverApp, Date lastSaveDate, UUID lastSaveUser, UUID owner, String ownerName, boolean isImport)
            throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            String name = serverApp.getName();
            // The name check runs in the same transaction as the insert, so the conflict lookups
            // and the new rows see the same database state.
            checkServerAppNameValidHelper(name);

            if (!isImport) {
                // if the server app is not being imported ensure that the repo, workspace and service exist
                // in case of importing, it is fine if they don't exist
                ensureRepositoryAndWorkspaceExistsHelper(serverApp.getRepository(), serverApp.getWorkspace());
                ensureServiceExistsHelper(serverApp.getService());
            }

            // look up the owner's token with the app's token name
            Optional<UUID> userTokenID = db_.getUserTokenIDByName(ownerName, serverApp.getToken());
            // On import a missing token is allowed, and userTokenID.orElse(null) then stores a
            // null token reference; on a normal create it is NOT_FOUND.
            if (!userTokenID.isPresent() && !isImport) {
                // if this is a normal "create" op then the user token with name serverApp.token must exist
                throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserTokenNotFound));
            }

            // The caller's value is used unless this is an import with an empty value and the
            // owner already holds a token of that name, in which case a regenerated value replaces
            // it before encryption.
            String tokenValue = serverApp.getTokenValue();
            // if import, recreate the token if the it needs to be remapped, otherwise keep tokenID=NULL
            if (isImport && StringUtils.isEmpty(serverApp.getTokenValue()) && userTokenID.isPresent()) {
                // create new token with the same name for the token owner
                tokenValue = securityManager_.regenerateUserTokenValue(ownerName, serverApp.getToken());
            }

            // WARNING: WE AES ENCRYPT THE TOKEN HERE!
            db_.insertApp(serverApp.getId(), name, serverApp.getDescription(), serverApp.getRepository(), serverApp.getWorkspace(),
                    serverApp.getService(), userTokenID.orElse(null), db_.getEncryptionKeys(keyAccessor_).aesEncrypt(tokenValue),
                    lastSaveDate, lastSaveUser,
                    serverApp.requireAuthentication(), serverApp.runImmediately(), serverApp.logDebug());

            // Parameters go in after the app row they belong to; any whose name contains PASSWORD
            // is encrypted by the helper.
            insertAppParametersHelper(serverApp.getId(), name, serverApp.getParameters());
            // getStyling() is dereferenced without a null check, so a styling object is a
            // precondition of adding a server app.
            db_.insertAppStyling(serverApp.getId(), serverApp.getStyling().getBackgroundColor(), serverApp.getStyling().getBrowserTitle(),
                    serverApp.getStyling().getFooterText());
            // The dynamic parameters config is optional; when it is null no config row is written,
            // and getAppDynamicParametersConfigHelper later returns null for this app.
            if (serverApp.getDynamicParametersConfig() != null) {
                db_.insertAppDynamicParamsConfig(serverApp.getId(), serverApp.getDynamicParametersConfig().enabled(),
                        serverApp.getDynamicParametersConfig().loadQueryParameters(),
                        serverApp.getDynamicParametersConfig().loadParameterDefaults(),
                        serverApp.getDynamicParametersConfig().getDataSource(),
                        serverApp.getDynamicParametersConfig().getDataSourceOrigin());
            }

            // The ID comes from the incoming object, not from the database, so the caller decides
            // the app's UUID.
            UUID appID = serverApp.getId();
            // Registers the app as a secured resource under "ServerApps"; updateRunPermissions
            // later finds this same resource by the app ID string.
            FMEAuthorizationHelper.addSecurityPermissions(db_, "ServerApps",
                    appID, name, owner);

            // Dependencies are keyed on the owner's name and the token's name, not its value, so a
            // regenerated token still maps to the same USERTOKEN row.
            updateDependenciesForAppHelper(appID, serverApp.getRepository(), serverApp.getWorkspace(), ownerName, serverApp.getToken(), serverApp.getParameters());

        });

        // run permissions are updated outside the transaction
        updateServerAppRunPermissions(serverApp.getId(), serverApp.getAuthorizedRoles());
    }

    /**
     * Encrypts any parameter whose name contains PASSWORD in any case; for example "db_Password"
     * upper-cases to "DB_PASSWORD" and matches, while "pwd" does not.
     */
    private void insertAppParametersHelper(UUID appID, String appName, List<IFMEServerAppParameter> parameters) throws SQLException {
        for (IFMEServerAppParameter parameter : parameters) {
            String paramName = parameter.getName();
            String paramValue = parameter.getValue();

            if (paramName.toUpperCase().contains("PASSWORD")) {
                try {
                    paramValue = FMEEncryption.encryptPassword(paramValue);
                } catch (FMEServerException e) {
                    // An encryption failure is logged as a warning and does not abort the insert
                    // of this or later parameters.
                    msgLogger_.warn(kResUnableToEncryptAppParam, paramName, appName, e.getMessage());
                }
            }

            // The name is stored in its original case; only the value may have been replaced by
            // its encrypted form.
            db_.insertAppParam(appID, parameter.getName(), paramValue, parameter.showInApp(), parameter.useDefaultValue(),
                    parameter.dynamicParameterEnabled(), parameter.getDynamicParameterDataSource(),
                    parameter.getDynamicParameterDataSourceOrigin());
        }
    }

    /**
     * Each wrapper pairs one security category with its run permission name and passes the app ID
     * as the resource name.
     */
    private void updateServerAppRunPermissions(UUID appID, List<String> authorizedRoles) throws FMEServerException {
        updateRunPermissions("ServerApps", kAppRunPermissionName, appID.toString(), authorizedRoles);
    }

    private void updateServerARAppRunPermissions(UUID appID, List<String> authorizedRoles) throws FMEServerException {
        updateRunPermissions("ServerARApps", kARAppRunPermissionName, appID.toString(), authorizedRoles);
    }

    private void updateServerAppSuiteRunPermissions(UUID appID, List<String> authorizedRoles) throws FMEServerException {
        updateRunPermissions("ServerAppSuites", kAppSuiteRunPermissionName, appID.toString(), authorizedRoles);
    }

    /**
     * Reads the ID and the authorized roles from the automation app itself rather than taking them
     * as separate arguments.
     */
    private void updateServerAutomationAppRunPermissions(IFMEServerAutomationApp automationApp) throws FMEServerException {
        updateRunPermissions("ServerAutomationApps", kAppAutomationRunPermissionName, automationApp.getID().toString(),
                automationApp.getAuthorizedRoles());
    }

    /**
     * Replaces the role grants of one run permission on a secured resource. For example, with
     * assigned roles [ownerRole, analysts] and authorizedRoles [viewers], analysts loses the
     * permission, viewers gains it, and ownerRole is left untouched.
     */
    private void updateRunPermissions(String resourcePermission, String runPermissionName, String resourceName, List<String> authorizedRoles)
            throws FMEServerException {
        // The resource is loaded once, edited in memory by the two loops, and written back once at
        // the end.
        IFMEApplicationResource appRes = securityManager_.getApplicationResource(resourcePermission, resourceName);

        // remove the old run permission that were assigned to user roles
        for (String assignedRole : appRes.getAssignedUserRoles()) {
            // exclude the permissions for the owner
            if (appRes.getOwnerID().equals(securityManager_.getUserRoleID(assignedRole).orElse(null))) {
                // A role whose ID equals the resource owner ID keeps its grants; a role with no ID
                // maps to null and therefore never matches.
                continue;
            }

            // Removal happens before the add loop, so a role in both the old grants and
            // authorizedRoles ends up holding the permission.
            removeAppRunPermissionForRole(appRes, assignedRole, runPermissionName);
        }

        // assign new permissions
        for (String role : authorizedRoles) {
            // A role repeated in authorizedRoles is added only once, because
            // addAppRunPermissionForRole checks for the permission first.
            addAppRunPermissionForRole(appRes, role, runPermissionName);
        }

        // All edits from both loops reach the security manager only through this single call.
        securityManager_.updateApplicationResource(appRes, true);
    }

    /**
     * Edits the list returned for the role and writes it back for that one role only; other
     * permissions held by the role are kept.
     */
    private void removeAppRunPermissionForRole(IFMEApplicationResource appRes, String role, String runPermissionName) {
        List<String> roleAssignedPermissions = appRes.getAssignedPermissions(role);
        roleAssignedPermissions.remove(runPermissionName);
        appRes.setAssignedPermissions(Collections.singletonList(role), roleAssignedPermissions);
    }

    /**
     * Skips setAssignedPermissions when the role already holds the permission, so no change is
     * written for it.
     */
    private void addAppRunPermissionForRole(IFMEApplicationResource appRes, String role, String runPermissionName) {
        List<String> roleAssignedPermissions = appRes.getAssignedPermissions(role);
        // add the app run permission for the role if it doesn't already exist
        if (!roleAssignedPermissions.contains(runPermissionName)) {
            roleAssignedPermissions.add(runPermissionName);
            appRes.setAssignedPermissions(Collections.singletonList(role), roleAssignedPermissions);
        }
    }

    /**
     * Rebuilds all dependency rows for a server app from scratch: WORKSPACE by item ID, one
     * SHAREDRESOURCEPATH per distinct path found in the parameters, and USERTOKEN plus USERACCOUNT
     * together.
     */
    private void updateDependenciesForAppHelper(UUID appID, String repository, String workspace, String userName, String tokenName, List<IFMEServerAppParameter> parameters) throws SQLException {

        // start clean
        db_.deleteDependenciesForApp(appID);

        // add repository, workspace
        long repositoryId = db_.getRepositoryId(repository);
        // getItemId runs even when the repository ID is invalid; the isValidId check below decides
        // whether the result is used.
        long itemId = db_.getItemId(repositoryId, workspace);
        // If the repository or workspace no longer exists (possible after an import), the app
        // simply gets no WORKSPACE dependency.
        if (FMEServerDBUtils.isValidId(repositoryId) && FMEServerDBUtils.isValidId(itemId)) {
            db_.insertDependencyForApp(appID, "WORKSPACE", String.valueOf(itemId));
        }

        // add any resources that are used in the params
        for (String path : getResourcePaths(parameters)) {
            // Paths come from a Set, so a path used by several parameters yields a single
            // dependency row.
            db_.insertDependencyForApp(appID, "SHAREDRESOURCEPATH", path);
        }

        // add the token id and the user account id associated with the token
        Optional<UUID> userId = getUserAccountIDHelper(userName);
        // The account lookup ignores case, while the token lookup is done by user name and token
        // name as given.
        Optional<UUID> tokenId = db_.getUserTokenIDByName(userName, tokenName);
        // The two rows are written as a pair: if either the account or the token cannot be found,
        // neither is added.
        if (userId.isPresent() && tokenId.isPresent()) {
            db_.insertDependencyForApp(appID, "USERTOKEN", tokenId.get().toString());
            db_.insertDependencyForApp(appID, "USERACCOUNT", userId.get().toString());
        }
    }

    /**
     * Does nothing when no server app has this ID; otherwise it adds connection dependencies next
     * to any that already exist, without deleting them first.
     */
    @Override
    public void updateServerAppConnectionDependencies(UUID appID, String userName, String tokenName) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            if (db_.appExists(appID)) {
                updateAppConnectionDependencies(appID, userName, tokenName, "ServerApps");
            }
        });

    }

    /**
     * Collects shared-resource paths from parameter values. A value is first parsed as a JSON
     * array, whose string entries are tested one by one; for example ["a","b",3] tests "a" and "b"
     * and skips 3. A value that is not an array, such as a plain path, is tested whole.
     */
    private Set<String> getResourcePaths(List<IFMEServerAppParameter> parameters) {
        Set<String> resourcePaths = new HashSet<>();

        // find resource paths in param values
        for (IFMEServerAppParameter parameter : parameters) {
            // ignore parameters with null value
            if (parameter.getValue() == null) {
                // Null values are skipped because neither the JSON parse nor the path test is
                // given a null.
                continue;
            }

            // a parameter value may hold a JSON list of values
            try {
                JSONArray paramJson = new JSONArray(parameter.getValue());
                for (int i = 0; i < paramJson.length(); i++) {
                    Object paramValObj = paramJson.get(i);
                    // Json list can have item of any type, so one needs to check if each entry is an String
                    if (paramValObj instanceof String) {
                        String paramVal = (String) paramValObj;
                        if (FMESharedResourceClient.isSharedResourcePath(paramVal)) {
                            resourcePaths.add(paramVal);
                        }
                    }
                }
            } catch (JSONException e) {
                // Reached for any value that does not parse as a JSON array, including a JSON
                // object string, which is then tested as one whole path.
                if (FMESharedResourceClient.isSharedResourcePath(parameter.getValue())) {
                    resourcePaths.add(parameter.getValue());
                }
            }
        }

        return resourcePaths;
    }

    /**
     * Runs as three transactions in order: getAppTokenInfo (NOT_FOUND for an unknown name), the
     * repository, workspace and service checks, then the update itself. getTokenCleaner can change
     * appToken in place before the update reads it.
     */
    @Override
    public void updateServerApp(IFMEServerApp serverApp, UUID lastSaveUser) throws FMEServerException {
        AppToken appToken = getAppTokenInfo(serverApp.getName());
        // Must run before the update, because it verifies that the new token exists and rewrites
        // appToken.tokenName and tokenChanged when the name differs.
        TokenCleaner tokenCleaner = getTokenCleaner(serverApp.getToken(), appToken);

        execute((TransactionWithoutReturn) () -> {
            // the repo, workspace and service must exist if we are doing an actual "update"
            ensureRepositoryAndWorkspaceExistsHelper(serverApp.getRepository(), serverApp.getWorkspace());
            ensureServiceExistsHelper(serverApp.getService());
        });

        // update the app
        updateServerApp(serverApp, appToken, new Date(), lastSaveUser, tokenCleaner);
    }

    /**
     * Looks the token up by owner and token name and throws NOT_FOUND when it is absent; the ID
     * found is discarded.
     */
    private void ensureServerAppTokenExists(String tokenName, String tokenUser) throws SQLException, FMEServerException {
        db_.getUserTokenIDByName(tokenUser, tokenName).orElseThrow(() -> new FMEServerException(FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(kResSecUserTokenNotFound)));
    }

    /**
     * Shared by normal and import updates. appToken decides whether the token columns are
     * rewritten, and whose token is used; tokenCleaner runs only after the transaction returns
     * without error.
     */
    private void updateServerApp(IFMEServerApp serverApp, AppToken appToken, Date lastSaveDate, UUID lastSaveUser,
            TokenCleaner tokenCleaner) throws FMEServerException {
        // update various parts of the server app
        // WARNING: WE AES ENCRYPT THE TOKEN HERE!

        UUID appID = execute(() -> {
            // The app is found by exact name, so the name itself is never changed by an update.
            UUID id = ensureAppExistsHelper(serverApp.getName());
            // the ownership of a token should not change when the server app is updated
            UUID userTokenID = db_.getUserTokenIDByName(appToken.userName, serverApp.getToken()).orElse(null);

            // Only when the token name, owner or value has changed are the token reference and
            // encrypted value written; otherwise the shorter updateApp overload leaves both
            // columns as they were.
            if (appToken.tokenChanged) {
                String tokenValue = serverApp.getTokenValue();
                // if a tokenValue is not provided when updating and the tokenID is not NULL, recreate the token
                if (StringUtils.isEmpty(serverApp.getTokenValue()) && userTokenID != null) {
                    // An empty incoming value with an existing token gets a regenerated value for
                    // appToken.userName, and that new value is what gets encrypted and stored.
                    tokenValue = securityManager_.regenerateUserTokenValue(appToken.userName, serverApp.getToken());
                }
                db_.updateApp(id, serverApp.getDescription(), serverApp.getRepository(), serverApp.getWorkspace(), serverApp.getService(),
                        userTokenID, db_.getEncryptionKeys(keyAccessor_).aesEncrypt(tokenValue), lastSaveDate, lastSaveUser,
                        serverApp.requireAuthentication(), serverApp.runImmediately(), serverApp.logDebug());
            } else { // keep the token_user_id and token_value the same
                db_.updateApp(id, serverApp.getDescription(), serverApp.getRepository(), serverApp.getWorkspace(), serverApp.getService(),
                        lastSaveDate, lastSaveUser, serverApp.requireAuthentication(), serverApp.runImmediately(), serverApp.logDebug());
            }

            // delete and re-insert all params
            db_.deleteAppParams(id);
            // Parameters are deleted and written again in full, so one left out of the update is
            // removed and password-named values go back through encryption.
            insertAppParametersHelper(id, serverApp.getName(), serverApp.getParameters());

            // Styling is updated in place and dereferenced without a null check, as on insert.
            db_.updateAppStyling(id, serverApp.getStyling().getBackgroundColor(), serverApp.getStyling().getBrowserTitle(),
                    serverApp.getStyling().getFooterText());

            // When the incoming config is null the stored config row is left as it is, not
            // removed.
            if (serverApp.getDynamicParametersConfig() != null) {
                db_.updateAppDynamicParamsConfig(id, serverApp.getDynamicParametersConfig().enabled(),
                        serverApp.getDynamicParametersConfig().loadQueryParameters(),
                        serverApp.getDynamicParametersConfig().loadParameterDefaults(),
                        serverApp.getDynamicParametersConfig().getDataSource(),
                        serverApp.getDynamicParametersConfig().getDataSourceOrigin());
            }

            // appToken.tokenName is already the new name when getTokenCleaner or the import path
            // replaced it, so dependencies point at the token the app now uses.
            updateDependenciesForAppHelper(id, serverApp.getRepository(), serverApp.getWorkspace(), appToken.userName, appToken.tokenName, serverApp.getParameters());

            // The ID is returned out of the transaction because the run permission update after it
            // needs the resource name.
            return id;
        });
        // clean up outdated token outside the transaction
        tokenCleaner.cleanup();

        // run permissions are updated outside the transaction
        updateServerAppRunPermissions(appID, serverApp.getAuthorizedRoles());
    }

    /**
     * Returns true only for a non-empty new name that differs from the previous one, compared
     * case-sensitively. For example: prev null and new "t1" gives true; prev "t1" and new "t1"
     * gives false; prev "t1" and new "" gives false.
     */
    private boolean hasAppTokenChanged(String newAppTokenName, String prevAppTokenName) {
        boolean tokenChanged = false;

        // if no token is specified, do nothing
        // else compare
        if (StringUtils.isNotEmpty(newAppTokenName)) {
            if (prevAppTokenName != null) {
                tokenChanged = !prevAppTokenName.equals(newAppTokenName);
            } else {
                tokenChanged = true;
            }
        }

        return tokenChanged;
    }

    /**
     * An empty new owner means "keep", so the result is false; otherwise owner names are compared
     * case-sensitively, and owner must be non-null for that comparison.
     */
    private boolean hasOwnerChanged(String owner, String newOwner) {
        boolean ownerChanged = false;

        // if new owner empty, do nothing
        // else compare
        if (!StringUtils.isEmpty(newOwner)) {
            ownerChanged = !owner.equals(newOwner);
        }

        return ownerChanged;
    }

    /**
     * Imports go through the same addApp path with isImport true, so missing repository,
     * workspace, service or token is tolerated.
     */
    @Override
    public void importAddServerApp(IFMEServerApp serverApp, UUID owner, String ownerName, Date lastSaveDate, UUID lastSaveUser)
            throws FMEServerException {
        addApp(serverApp, lastSaveDate, lastSaveUser, owner, ownerName, true);
    }

    /**
     * Picks one of three token outcomes for an imported app. If the token name is empty, renamed
     * or owned by someone else, the token is replaced and the old one is deleted after the update.
     * If only the value differs, the same token is rewritten. Otherwise the token columns are left
     * alone.
     */
    @Override
    public void importUpdateServerApp(IFMEServerApp serverApp, String owner, Date lastSaveDate, UUID lastSaveUser) throws FMEServerException {
        // Also serves as the existence check: an unknown app name fails here with NOT_FOUND before
        // anything is written.
        AppToken oldAppToken = getAppTokenInfo(serverApp.getName());
        // Starts as the stored info with tokenChanged false, so when neither branch below matches
        // the private update keeps the token columns.
        AppToken newAppToken = oldAppToken;
        // The default cleaner is a no-op, replaced only when the token itself is replaced.
        TokenCleaner tokenCleaner = () -> {
            // no token to clean
        };

        // if there is a different token on the server or a different token owner, update the token object to point to the imported token
        if (isTokenDifferent(serverApp.getToken(), owner, oldAppToken)) {
            // delete the old token and hand the app over to the new owner after the update
            tokenCleaner = () -> deleteTokenAndUpdateServerAppOwner(serverApp.getId(), oldAppToken.tokenName, oldAppToken.userName, owner);
            // A fresh AppToken for the importing owner with tokenChanged set, so the private
            // update looks up the token under the new owner and rewrites the token columns.
            newAppToken = new AppToken();
            newAppToken.tokenChanged = true;
            newAppToken.userName = owner;
            newAppToken.tokenName = serverApp.getToken();
        } else if (isTokenValueDifferent(serverApp.getTokenValue(), oldAppToken.tokenValue)) {
            // if the new token value and the old token value are different then the value for the existing token stored on the server is regenerated
            newAppToken = new AppToken();
            // Same token name and owner but a different value: tokenChanged forces the value to be
            // rewritten, and an empty incoming value is regenerated by the private update.
            newAppToken.tokenChanged = true;
            newAppToken.userName = owner;
            newAppToken.tokenName = serverApp.getToken();
        }

        // Unlike updateServerApp, no repository, workspace or service checks run before the update
        // on this import path.
        updateServerApp(serverApp, newAppToken, lastSaveDate, lastSaveUser, tokenCleaner);
    }

    /**
     * Exact-name lookup; an empty Optional means no app has that name.
     */
    @Override
    public Optional<UUID> getServerAppID(String name) throws FMEServerException {
        return execute(() -> getAppIdHelper(name));
    }

    /**
     * Exact-name fetch with full details; the token value is returned still encrypted.
     */
    @Override
    public IFMEServerApp getServerApp(String name) throws FMEServerException {
        return execute((Transaction<IFMEServerApp>) () -> {
            try (ResultSet rs = db_.getAppByName(name)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppsNotExist, name));
                }

                return extractServerAppFromResultSet(rs, false);
            }
        });
    }

    /**
     * Adds styling, parameters and dynamic config to the row's app with three more queries;
     * decryptToken only affects the token value.
     */
    private IFMEServerApp extractServerAppFromResultSet(ResultSet rs, boolean decryptToken) throws SQLException, FMEServerException {
        FMEServerApp app = getAppHelper(rs, decryptToken);

        app.setStyling(getAppStylingHelper(app.getId()));
        app.setParameters(getAppParametersHelper(app.getId()));
        app.setDynamicParametersConfig(getAppDynamicParametersConfigHelper(app.getId()));

        return app;
    }

    // NB: DECRYPTS THE TOKEN!
    @Override
    public IFMEServerApp getServerAppCaseInsensitiveDecryptToken(String name) throws FMEServerException {
        // Name matching ignores case, and only the first matching row is read; this is the one app
        // read in this class that returns a decrypted token.
        return execute((Transaction<IFMEServerApp>) () -> {
            try (ResultSet rs = db_.getAppByNameCaseInsensitive(name)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppsNotExist, name));
                }

                return extractServerAppFromResultSet(rs, true);
            }
        });
    }

    /**
     * Maps one app row by column position: 1 ID, 2 name, 7 token name, 8 encrypted token value, 16
     * owner, with the other columns passed straight to the constructor. A row without a token name
     * yields a null token value.
     */
    private FMEServerApp getAppHelper(ResultSet rs, boolean decryptToken) throws SQLException, FMEServerException {
        UUID appID = db_.getUuid(rs, 1);
        String appName = rs.getString(2);
        String owner = rs.getString(16);

        String tokenName = rs.getString(7);
        String tokenValue = StringUtils.isEmpty(tokenName) ? null : rs.getString(8);
        if (decryptToken) {
            tokenValue = db_.getEncryptionKeys(keyAccessor_).aesDecrypt(tokenValue);
        }

        // Roles are read back from the run permission grants written by updateRunPermissions under
        // the same category and permission name.
        List<String> authorizedRoles = FMEAuthorizationHelper.getRolesPermitted(db_, "ServerApps", appID.toString(), kAppRunPermissionName);
        // Removing fmesuperuser from the returned list keeps it out of authorizedRoles, so a later
        // update does not hand that role back through updateRunPermissions.
        authorizedRoles.remove("fmesuperuser"); // exclude the fmesuperuser role when coming from server

        // The final false is a fixed constructor flag; every server app built here gets the same
        // value.
        return new FMEServerApp(
                appID, appName, rs.getString(3), rs.getString(4), rs.getString(5),
                rs.getString(6), db_.getUuid(rs, 19),
                tokenName, tokenValue, rs.getTimestamp(9),
                rs.getBoolean(10), rs.getBoolean(11), rs.getBoolean(12), rs.getBoolean(13),
                authorizedRoles,
                rs.getTimestamp(14), db_.getUuid(rs, 17),
                rs.getString(15), db_.getUuid(rs, 18), owner, false);
    }

    /**
     * Returns null when the app has no styling row; otherwise null text columns become empty
     * strings while the boolean columns are taken as read.
     */
    private IFMEServerAppStyling getAppStylingHelper(UUID appID) throws SQLException {
        try (ResultSet rs = db_.getAppStyling(appID)) {
            if (rs.next()) {
                return new FMEServerAppStyling(
                        Optional.ofNullable(rs.getString(1)).orElse(""),
                        Optional.ofNullable(rs.getString(2)).orElse(""),
                        Optional.ofNullable(rs.getString(5)).orElse(""),
                        rs.getBoolean(3), rs.getBoolean(4), rs.getBoolean(6),rs.getBoolean(7), rs.getBoolean(8));
            }
            return null;
        }
    }

    /**
     * One parameter per row in query order; a null value becomes "", and the data source type is
     * converted from its stored integer.
     */
    private List<IFMEServerAppParameter> getAppParametersHelper(UUID appID) throws SQLException {
        List<IFMEServerAppParameter> parameters = new ArrayList<>();
        try (ResultSet rs = db_.getAppParams(appID)) {
            while (rs.next()) {
                parameters.add(new FMEServerAppParameter(
                        rs.getString(1), Optional.ofNullable(rs.getString(2)).orElse(""),
                        rs.getBoolean(3), rs.getBoolean(4), rs.getBoolean(5),
                        FMEDynamicParameterDataSource.convertType(rs.getInt(6)),
                        Optional.ofNullable(rs.getString(7)).orElse("")
                ));
            }
        }
        return parameters;
    }

    /**
     * Returns null when no config row exists, which matches an app added without a dynamic
     * parameters config.
     */
    private IFMEDynamicParametersConfig getAppDynamicParametersConfigHelper(UUID appID) throws SQLException {
        try (ResultSet rs = db_.getAppDynamicParamsConfig(appID)) {
            if (rs.next()) {
                return new FMEDynamicParametersConfig(
                        rs.getBoolean(1),
                        rs.getBoolean(2),
                        rs.getBoolean(3),
                        FMEDynamicParameterDataSource.convertType(rs.getInt(4)),
                        Optional.ofNullable(rs.getString(5)).orElse("")
                );
            }
            return null;
        }
    }

    /**
     * A deferred action run after a successful update transaction, so tokens are only removed or
     * reassigned once the app rows point elsewhere.
     */
    @FunctionalInterface
    public interface TokenCleaner {
        void cleanup() throws FMEServerException;
    }

    /**
     * Mutable holder for an app's current token. userName is the owner whose token is looked up,
     * tokenValue is the stored encrypted value, and tokenChanged tells the update whether to
     * rewrite the token columns.
     */
    static class AppToken {
        String tokenName;
        String userName;
        String tokenValue;
        /**
         * False unless set by getTokenCleaner or an import branch; the fetch methods never set it.
         */
        boolean tokenChanged;
    }

    /**
     * Throws NOT_FOUND for an unknown name first, then reads the token name (column 7), stored
     * value (column 8) and owner (column 16) from the exact-name row.
     */
    private AppToken getAppTokenInfo(String appName) throws FMEServerException {
        return execute((Transaction<AppToken>) () -> {
            // check that server app exists
            ensureAppExistsHelper(appName);

            try (ResultSet rs = db_.getAppByName(appName)) {
                if (rs.next()) {
                    AppToken token = new AppToken();
                    token.tokenName = rs.getString(7);
                    token.tokenValue = rs.getString(8);
                    token.userName = rs.getString(16);
                    return token;
                }
                // Returned only if the second lookup finds no row even though the existence check
                // passed; callers read fields from the result directly.
                return null;
            }
        });
    }

    /**
     * Same as getAppTokenInfo against AR app rows, where the owner name sits in column 17 instead
     * of 16.
     */
    private AppToken getARAppTokenInfo(String appName) throws FMEServerException {
        return execute((Transaction<AppToken>) () -> {
            // check that the AR app exists
            ensureARAppExistsHelper(appName);

            try (ResultSet rs = db_.getARApp(appName)) {
                if (rs.next()) {
                    AppToken token = new AppToken();
                    token.tokenName = rs.getString(7);
                    token.tokenValue = rs.getString(8);
                    token.userName = rs.getString(17);
                    return token;
                }
                return null;
            }
        });
    }

    /**
     * Throws NOT_FOUND for an unknown ID. The token name comes from column 6 and the stored token
     * value from column 7, since automation rows are laid out differently.
     */
    private AppToken getAutomationAppTokenInfo(UUID id) throws FMEServerException {
        // The missing-row case serves as the existence check here, so no separate ensure step is
        // needed.
        return execute((Transaction<AppToken>) () -> {

            try (ResultSet rs = db_.getServerAutomationAppByID(id)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAutomationAppNotExist));
                }

                // create a new info that contains the tokenname and the tokenowner
                AppToken token = new AppToken();
                token.tokenName = rs.getString(6);
                token.tokenValue = rs.getString(7);
                token.userName = rs.getString(17);
                return token;
            }
        });
    }

    /**
     * Token info is read before the delete, because the token's name and owner cannot be looked up
     * once the app row is gone.
     */
    @Override
    public boolean removeServerApp(String name) throws FMEServerException {
        AppToken appToken = getAppTokenInfo(name);
        boolean deleted = execute((Transaction<Boolean>) () -> {
            UUID id = ensureAppExistsHelper(name);

            boolean d = db_.deleteAppByID(id);
            // The secured resource goes in the same transaction as the app row, so a failure
            // leaves both in place.
            db_.removeApplicationResourceByName("ServerApps", id.toString());

            return d;
        });

        // delete the token if there is one attached to the app
        if (deleted && appToken.tokenName != null) {
            removeUserToken(appToken.userName, appToken.tokenName);
        }

        return deleted;
    }

    /**
     * Removes a user token and treats NOT_FOUND as success, so deleting an app whose token is
     * already gone still completes; any other failure propagates.
     */
    private void removeUserToken(String user, String token) throws FMEServerException {
        try {
            securityManager_.removeUserToken(user, token);
        } catch (FMEServerException e) {
            if (e.getExceptionType() != FMEServerExceptionType.NOT_FOUND) {
                throw e;
            }
        }
    }

    /**
     * Exact-name check, unlike the case-insensitive helpers used to validate new names.
     */
    @Override
    public boolean serverAppExists(String name) throws FMEServerException {
        return execute(() -> getAppIdHelper(name).isPresent());
    }

    /**
     * Existence by ID is tested through the name-by-ID query; any returned row counts as present.
     */
    @Override
    public boolean serverAppExists(UUID id) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getAppNameByID(id)) {
                return rs.next();
            }
        });
    }

    /**
     * Two cases give NOT_FOUND: no icon row, or a row whose icon column is null. The app's
     * existence is checked first and gives its own NOT_FOUND message.
     */
    @Override
    public IFMEImageMetadata getServerAppIconMetadata(String name) throws FMEServerException {
        byte[] iconBytes = execute((Transaction<byte[]>) () -> {
            UUID appID = ensureAppExistsHelper(name);

            try (ResultSet rs = db_.getAppIcon(appID)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppIconNotExist, name));
                }
                return rs.getBytes(1);
            }
        });

        if (iconBytes != null) {
            // readImage returns null when the bytes cannot be read as image metadata, so a caller
            // can receive null here rather than an exception.
            return readImage(iconBytes);
        }

        throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppIconNotExist, name));
    }

    /**
     * Reads image metadata from an in-memory copy of the bytes; an IOException turns into a null
     * result.
     */
    private IFMEImageMetadata readImage(byte[] imageBytes) {
        try (ByteArrayInputStream iconStream = new ByteArrayInputStream(imageBytes)) {
            return FMEImageMetadata.createFromInputStream(iconStream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Turns exportAppFile's false into a NOT_FOUND error whose message names the missing image
     * type.
     */
    @Override
    public void getServerAppFile(String name, IFMEServerApp.FileType fileType, File file) throws FMEServerException {
        // if the specified file type doesn't exist, throw an error
        boolean exported = exportAppFile(name, fileType, file);
        if (!exported) {
            switch (fileType) {
            case ICON: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppIconNotExist, name));
            case BANNER: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppBannerImageNotExist, name));
            case FOOTER: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppFooterImageNotExist, name));
            case FOOTERBANNER: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppFooterBannerImageNotExist, name));
            case HEADINGIMAGE: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppHeadingImageNotExist, name));
            default: throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppUnsupportedFileType));
            }
        }
    }

    /**
     * Writes one stored image of the app to targetFile. It returns false when there is no row or
     * the image column is null, and an unsupported type is an error. Each case closes its own
     * result set before returning.
     */
    @Override
    public boolean exportAppFile(String name, IFMEServerApp.FileType fileType, File targetFile) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> {
            UUID appID = ensureAppExistsHelper(name);

            switch (fileType) {
            case ICON: try (ResultSet rs = db_.getAppIcon(appID)) {
                return getFileHelper(rs, targetFile);
            } case BANNER: try (ResultSet rs = db_.getAppBannerImage(appID)) {
                return getFileHelper(rs, targetFile);
            } case FOOTER: try (ResultSet rs = db_.getAppFooterImage(appID)) {
                return getFileHelper(rs, targetFile);
            } case FOOTERBANNER: try (ResultSet rs = db_.getAppFooterBannerImage(appID)) {
                return getFileHelper(rs, targetFile);
            } case HEADINGIMAGE: try (ResultSet rs = db_.getAppHeadingImage(appID)) {
                return getFileHelper(rs, targetFile);
            } default: throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppUnsupportedFileType));
            }
        });
    }

    /**
     * Reads only the first row's column 1. commons-io's writeByteArrayToFile creates missing
     * parent directories and replaces an existing file; a write error is wrapped in
     * FMEServerException.
     */
    private boolean getFileHelper(ResultSet rs, File targetFile) throws SQLException, FMEServerException {
        if (rs.next()) {
            byte[] iconBytes = rs.getBytes(1);
            if (iconBytes == null) {
                return false;
            }

            try {
                FileUtils.writeByteArrayToFile(targetFile, iconBytes);
                return true;
            } catch (IOException e) {
                throw new FMEServerException(e);
            }
        }
        return false;
    }

    /**
     * The whole file is read into memory before the size check. Limits are byte counts compared
     * with File.length(): 307200 for icons and 1048576 for the other image types, so a 400000-byte
     * file is rejected as an icon but accepted as a banner.
     */
    @Override
    public void updateServerAppFile(String name, IFMEServerApp.FileType fileType, File file) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            UUID appID = ensureAppExistsHelper(name);

            byte[] fileBytes;
            try {
                // A read failure becomes FMEServerException, which is thrown out through execute
                // like the size errors.
                fileBytes = FileUtils.readFileToByteArray(file);
            } catch (IOException e) {
                throw new FMEServerException(e);
            }

            // check size of the file and throw an error if the size exceeds the limit
            switch (fileType) {
            case ICON: ensureImageSizeLimit(file, 307200L, resBundle_.getMessage(kResAppIconTooLarge)); db_.updateAppIcon(appID, fileBytes); break;
            case BANNER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAppBannerImageTooLarge)); db_.updateAppBannerImage(appID, fileBytes); break;
            case FOOTER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAppFooterImageTooLarge)); db_.updateAppFooterImage(appID, fileBytes); break;
            case FOOTERBANNER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAppFooterBannerImageTooLarge)); db_.updateAppFooterBannerImage(appID, fileBytes); break;
            case HEADINGIMAGE: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAppHeadingImageTooLarge)); db_.updateAppHeadingImage(appID, fileBytes); break;
            default: throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppUnsupportedFileType));
            }
        });
    }

    /**
     * Only the app's existence is checked; the delete for the chosen image type is issued whether
     * or not an image is stored.
     */
    @Override
    public void removeServerAppFile(String name, IFMEServerApp.FileType fileType) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            UUID appID = ensureAppExistsHelper(name);

            switch (fileType) {
            case ICON: db_.deleteAppIcon(appID); break;
            case BANNER: db_.deleteAppBannerImage(appID); break;
            case FOOTER: db_.deleteAppFooterImage(appID); break;
            case FOOTERBANNER: db_.deleteAppFooterBannerImage(appID); break;
            case HEADINGIMAGE: db_.deleteAppHeadingImage(appID); break;
            default: throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppUnsupportedFileType));
            }
        });
    }

    /**
     * Sets the new owner on the in-memory resource, then hands both the token deletion and the
     * saving of the resource to the security manager in one call.
     */
    @Override
    public void deleteTokenAndUpdateServerAppOwner(UUID appID, String tokenName, String tokenOwner, String newOwner) throws FMEServerException {
        IFMEApplicationResource serverAppResource = securityManager_.getApplicationResource("ServerApps", appID.toString());
        serverAppResource.setOwner(newOwner);
        securityManager_.deleteTokenAndUpdateAppResource(serverAppResource, tokenName, tokenOwner);
    }

    /**
     * Each AR app is fully loaded, which means parameters, styling, dynamic config and role
     * lookups for every row returned for the user.
     */
    @Override
    public List<IFMEServerARApp> getServerARApps(IFMEIdentity identity) throws FMEServerException {
        return execute((Transaction<List<IFMEServerARApp>>) () -> {
            try (ResultSet rs = db_.getARApps(identity.getUserName())) {
                return extractARAppsFromResultSet(rs);
            }
        });
    }

    /**
     * Column 11 of the AR app row is returned as the authentication flag; an unknown name gives
     * NOT_FOUND.
     */
    @Override
    public boolean arAppRequireAuthentication(String appName) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> {
            try (ResultSet rs = db_.getARApp(appName)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResARAppNotExist, appName));
                }
                return rs.getBoolean(11);
            }
        });
    }

    /**
     * Every row becomes a full AR app through extractARAppFromResultSet, so the work grows with
     * the number of rows.
     */
    private List<IFMEServerARApp> extractARAppsFromResultSet(ResultSet rs) throws SQLException {
        List<IFMEServerARApp> apps = new ArrayList<>();
        while (rs.next()) {
            apps.add(extractARAppFromResultSet(rs));
        }
        return apps;
    }

    /**
     * Maps an AR app row by position: 1 ID, 7 token name, 8 token value (read only when a name is
     * present and never decrypted), 17 owner. The nested parameters, styling and config are each
     * loaded with their own query.
     */
    private FMEServerARApp extractARAppFromResultSet(ResultSet rs) throws SQLException {
        UUID appID = db_.getUuid(rs, 1);
        String tokenName = rs.getString(7);
        List<String> authorizedRoles = FMEAuthorizationHelper.getRolesPermitted(db_, "ServerARApps", appID.toString(), kARAppRunPermissionName);
        authorizedRoles.remove("fmesuperuser"); // exclude the fmesuperuser role when coming from server
        // Every AR app is built with shareable false; no column feeds this value.
        final boolean shareable = false;

        return new FMEServerARApp(
                appID, rs.getString(2), rs.getString(3), rs.getString(4),
                rs.getString(5), rs.getString(6), db_.getUuid(rs, 20),
                tokenName, StringUtils.isEmpty(tokenName) ? null : rs.getString(8),
                rs.getTimestamp(9), rs.getBoolean(10), rs.getBoolean(11),
                rs.getBoolean(14), rs.getBoolean(12), rs.getString(13),
                authorizedRoles,
                rs.getTimestamp(15), db_.getUuid(rs, 18), rs.getString(16),
                db_.getUuid(rs, 19), rs.getString(17), shareable, getARAppParametersHelper(appID),
                getARAppStylingHelper(appID), getARAppDynamicParametersConfigHelper(appID));
    }

    /**
     * Same mapping as getAppStylingHelper, but read from the AR app styling table.
     */
    private IFMEServerAppStyling getARAppStylingHelper(UUID appID) throws SQLException {
        try (ResultSet rs = db_.getARAppStyling(appID)) {
            if (rs.next()) {
                return new FMEServerAppStyling(
                        Optional.ofNullable(rs.getString(1)).orElse(""),
                        Optional.ofNullable(rs.getString(2)).orElse(""),
                        Optional.ofNullable(rs.getString(5)).orElse(""),
                        rs.getBoolean(3), rs.getBoolean(4), rs.getBoolean(6), rs.getBoolean(7), rs.getBoolean(8));
            }
            return null;
        }
    }

    /**
     * Same mapping as getAppParametersHelper against AR app parameters; values are returned as
     * stored, so password values stay encrypted.
     */
    private List<IFMEServerAppParameter> getARAppParametersHelper(UUID appID) throws SQLException {
        List<IFMEServerAppParameter> parameters = new ArrayList<>();
        try (ResultSet rs = db_.getARAppParams(appID)) {
            while (rs.next()) {
                parameters.add(new FMEServerAppParameter(
                        rs.getString(1), Optional.ofNullable(rs.getString(2)).orElse(""),
                        rs.getBoolean(3), rs.getBoolean(4), rs.getBoolean(5),
                        FMEDynamicParameterDataSource.convertType(rs.getInt(6)),
                        Optional.ofNullable(rs.getString(7)).orElse("")
                ));
            }
        }
        return parameters;
    }

    /**
     * Returns null when the AR app has no dynamic config row.
     */
    private IFMEDynamicParametersConfig getARAppDynamicParametersConfigHelper(UUID appID) throws SQLException {
        try (ResultSet rs = db_.getARAppDynamicParamsConfig(appID)) {
            if (rs.next()) {
                return new FMEDynamicParametersConfig(
                        rs.getBoolean(1),
                        rs.getBoolean(2),
                        rs.getBoolean(3),
                        FMEDynamicParameterDataSource.convertType(rs.getInt(4)),
                        Optional.ofNullable(rs.getString(5)).orElse("")
                );
            }
            return null;
        }
    }

    /**
     * Same export rules as exportAppFile; the error for an unsupported type also includes the type
     * in its message.
     */
    @Override
    public boolean exportARAppFile(String name, IFMEServerARApp.FileType type, File targetFile) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> {
            UUID appID = ensureARAppExistsHelper(name);

            switch (type) {
            case ICON: try (ResultSet rs = db_.getARAppIcon(appID)) {
                return getFileHelper(rs, targetFile);
            } case BANNER: try (ResultSet rs = db_.getARAppBannerImage(appID)) {
                return getFileHelper(rs, targetFile);
            } case FOOTER: try (ResultSet rs = db_.getARAppFooterImage(appID)) {
                return getFileHelper(rs, targetFile);
            } case FOOTERBANNER: try (ResultSet rs = db_.getARAppFooterBannerImage(appID)) {
                return getFileHelper(rs, targetFile);
            } case HEADINGIMAGE: try (ResultSet rs = db_.getARAppHeadingImage(appID)) {
                return getFileHelper(rs, targetFile);
            } default: throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResARAppUnsupportedFileType, type));
            }
        });
    }

    /**
     * Any row from the case-insensitive ID query counts as a match.
     */
    private boolean arAppExistsCaseInsensitiveHelper(String name) throws SQLException {
        try (ResultSet rs = db_.getARAppIDByNameCaseInsensitive(name)) {
            return rs.next();
        }
    }

    /**
     * Resolves an AR app by exact name or throws NOT_FOUND with the AR-specific message.
     */
    private UUID ensureARAppExistsHelper(String name) throws FMEServerException, SQLException {
        return getARAppIdHelper(name).orElseThrow(() -> new FMEServerException(FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(kResARAppNotExist, name)));
    }

    @Override
    public Optional<UUID> getServerARAppID(String name) throws FMEServerException {
        return execute(() -> getARAppIdHelper(name));
    }

    /**
     * Exact-name fetch of a fully loaded AR app; the token value is not decrypted.
     */
    @Override
    public IFMEServerARApp getServerARApp(String name) throws FMEServerException {
        return execute((Transaction<IFMEServerARApp>) () -> {
            try (ResultSet rs = db_.getARApp(name)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResARAppNotExist, name));
                }
                return extractARAppFromResultSet(rs);
            }
        });
    }

    /**
     * Returns the UUID from column 1 of the first row, or empty when no AR app has that exact
     * name.
     */
    private Optional<UUID> getARAppIdHelper(String name) throws SQLException {
        try (ResultSet rs = db_.getARAppID(name)) {
            if (rs.next()) {
                return Optional.of(db_.getUuid(rs, 1));
            }
            return Optional.empty();
        }
    }

    /**
     * Uses the same byte limits as server app images: 307200 for icons and 1048576 for the other
     * types, with AR-specific error messages.
     */
    @Override
    public void updateServerARAppFile(String name, IFMEServerARApp.FileType fileType, File file) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            UUID appID = ensureARAppExistsHelper(name);

            byte[] fileBytes;
            try {
                fileBytes = FileUtils.readFileToByteArray(file);
            } catch (IOException e) {
                throw new FMEServerException(e);
            }

            // check size of the file and throw an error if the size exceeds the limit
            switch (fileType) {
            case ICON: ensureImageSizeLimit(file, 307200L, resBundle_.getMessage(kResARAppIconTooLarge)); db_.updateARAppIcon(appID, fileBytes); break;
            case BANNER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResARAppBannerImageTooLarge)); db_.updateARAppBannerImage(appID, fileBytes); break;
            case FOOTER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResARAppFooterImageTooLarge)); db_.updateARAppFooterImage(appID, fileBytes); break;
            case FOOTERBANNER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResARAppFooterBannerImageTooLarge)); db_.updateARAppFooterBannerImage(appID, fileBytes); break;
            case HEADINGIMAGE: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResARAppHeadingImageTooLarge)); db_.updateARAppHeadingImage(appID, fileBytes); break;
            default: throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResARAppUnsupportedFileType));
            }
        });
    }

    /**
     * Existence by ID is tested through the name query; any row counts.
     */
    @Override
    public boolean serverARAppExists(UUID id) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getARAppName(id)) {
                return rs.next();
            }
        });
    }

    @Override
    public boolean serverARAppExists(String name) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getARAppID(name)) {
                return rs.next();
            }
        });
    }

    /**
     * Uses the same three-way token decision as importUpdateServerApp. The cleaner reassigns the
     * "ServerARApps" resource, and the token info reads the owner from the AR row layout.
     */
    @Override
    public void importUpdateServerARApp(IFMEServerARApp app, String owner, Date lastSaveDate, UUID lastSaveUser) throws FMEServerException {
        AppToken oldAppToken = getARAppTokenInfo(app.getName());
        AppToken newAppToken = oldAppToken;
        TokenCleaner tokenCleaner = () -> {
            // no token to clean
        };

        // if there is a different token on the server or a different token owner, update the token object to point to the imported token
        if (isTokenDifferent(app.getToken(), owner, oldAppToken)) {
            // delete the old token and hand the app over to the new owner after the update
            tokenCleaner = () -> deleteTokenAndUpdateServerARAppOwner(app.getId(), oldAppToken.tokenName, oldAppToken.userName, owner);
            newAppToken = new AppToken();
            newAppToken.tokenChanged = true;
            newAppToken.userName = owner;
            newAppToken.tokenName = app.getToken();
        } else if (isTokenValueDifferent(app.getTokenValue(), oldAppToken.tokenValue)) {
            // if the new token value and the old token value are different then the value for the existing token stored on the server is regenerated
            newAppToken = new AppToken();
            newAppToken.tokenChanged = true;
            newAppToken.userName = owner;
            newAppToken.tokenName = app.getToken();
        }

        updateServerARApp(app, newAppToken, lastSaveDate, lastSaveUser, tokenCleaner);
    }

    /**
     * AR counterpart of deleteTokenAndUpdateServerAppOwner, using the "ServerARApps" category.
     */
    private void deleteTokenAndUpdateServerARAppOwner(UUID appID, String tokenName, String tokenOwner, String newOwner) throws FMEServerException {
        IFMEApplicationResource appResource = securityManager_.getApplicationResource("ServerARApps", appID.toString());
        appResource.setOwner(newOwner);
        securityManager_.deleteTokenAndUpdateAppResource(appResource, tokenName, tokenOwner);
    }

    /**
     * Only reached from importUpdateServerARApp. When tokenChanged is set, the incoming token
     * value is encrypted as given, with no regeneration step. Styling and dynamic config are both
     * dereferenced without null checks.
     */
    private void updateServerARApp(IFMEServerARApp app, AppToken appToken, Date lastSaveDate, UUID lastSaveUser, TokenCleaner tokenCleaner)
            throws FMEServerException {

        UUID appID = execute(() -> {
            // Found by exact name, so the AR app's name stays as it was.
            UUID id = ensureARAppExistsHelper(app.getName());
            // the ownership of a token should not change when the server app is updated
            UUID userTokenID = db_.getUserTokenIDByName(appToken.userName, app.getToken()).orElse(null);

            if (appToken.tokenChanged) {
                db_.updateARApp(id, app.getDescription(), app.getRepository(), app.getWorkspace(), app.getService(),
                        userTokenID, db_.getEncryptionKeys(keyAccessor_).aesEncrypt(app.getTokenValue()), lastSaveDate, lastSaveUser,
                        app.requireAuthentication(), app.runImmediately(), app.geolocationAutoPopulateEnabled(), app.getGeolocationParameterName());
            } else { // keep the token_user_id and token_value the same
                db_.updateARApp(id, app.getDescription(), app.getRepository(), app.getWorkspace(), app.getService(),
                        lastSaveDate, lastSaveUser, app.requireAuthentication(), app.runImmediately(),
                        app.geolocationAutoPopulateEnabled(), app.getGeolocationParameterName());
            }

            // delete and re-insert all params
            db_.deleteARAppParams(id);
            // Parameters are replaced in full, and password-named values are encrypted again on
            // the way in.
            insertARAppParametersHelper(id, app.getName(), app.getParameters());

            db_.updateARAppStyling(id, app.getStyling().getBackgroundColor(), app.getStyling().getBrowserTitle(), app.getStyling().getFooterText());
            db_.updateARAppDynamicParamsConfig(id,
                    app.getDynamicParametersConfig().enabled(),
                    app.getDynamicParametersConfig().loadQueryParameters(),
                    app.getDynamicParametersConfig().loadParameterDefaults(),
                    app.getDynamicParametersConfig().getDataSource(),
                    app.getDynamicParametersConfig().getDataSourceOrigin());
            // Uses the tokenName chosen by the import branch, so dependencies follow the token the
            // app now points at.
            updateDependenciesForARAppHelper(id, app.getRepository(), app.getWorkspace(), appToken.userName, appToken.tokenName, app.getParameters());
            return id;
        });

        // clean up outdated token outside the transaction
        tokenCleaner.cleanup();

        // run permissions are updated outside the transaction
        updateServerARAppRunPermissions(appID, app.getAuthorizedRoles());
    }

    /**
     * AR counterpart of updateDependenciesForAppHelper: it deletes all rows, then adds WORKSPACE
     * if the repository and item resolve, one row per distinct shared-resource path, and USERTOKEN
     * with USERACCOUNT only as a pair.
     */
    private void updateDependenciesForARAppHelper(UUID appID, String repository, String workspace, String userName, String tokenName, List<IFMEServerAppParameter> parameters) throws SQLException {
        // start clean
        db_.deleteDependenciesForARApp(appID);

        // add repository, workspace
        long repositoryId = db_.getRepositoryId(repository);
        long itemId = db_.getItemId(repositoryId, workspace);
        if (FMEServerDBUtils.isValidId(repositoryId) && FMEServerDBUtils.isValidId(itemId)) {
            db_.insertDependencyForARApp(appID, "WORKSPACE", String.valueOf(itemId));
        }

        // add any resources that are used in the params
        for (String path : getResourcePaths(parameters)) {
            db_.insertDependencyForARApp(appID, "SHAREDRESOURCEPATH", path);
        }

        // add the token id and the user account id associated with the token
        Optional<UUID> userId = getUserAccountIDHelper(userName);
        Optional<UUID> tokenId = db_.getUserTokenIDByName(userName, tokenName);
        if (userId.isPresent() && tokenId.isPresent()) {
            db_.insertDependencyForARApp(appID, "USERTOKEN", tokenId.get().toString());
            db_.insertDependencyForARApp(appID, "USERACCOUNT", userId.get().toString());
        }
    }

    /**
     * Does nothing when no AR app has this ID; otherwise it adds CONNECTION dependencies through
     * the shared connection helper.
     */
    @Override
    public void updateServerARAppConnectionDependencies(UUID appID, String userName, String tokenName)
            throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            if (db_.arAppExists(appID)) {
                updateAppConnectionDependencies(appID, userName, tokenName, "ServerARApps");
            }
        });
    }

    /**
     * Import keeps the given last-save date and user; the helper also allows an empty token value
     * to be regenerated.
     */
    @Override
    public void importAddServerARApp(IFMEServerARApp app, UUID ownerID, Date lastSaveDate, UUID lastSaveUser) throws FMEServerException {
        addServerARAppHelper(app, ownerID, lastSaveDate, lastSaveUser, true);
    }

    @Override
    public void addServerARApp(IFMEServerARApp app, UUID ownerID) throws FMEServerException {
        // Null date and user are replaced at insert time by the current time and ownerID.
        addServerARAppHelper(app, ownerID, null, null, false);
    }

    /**
     * The owner's name is resolved from ownerID and missing accounts give NOT_FOUND. Neither mode
     * checks the repository, workspace, service or token here; a missing token just stores a null
     * token reference. Null lastSaveDate or lastSaveUser becomes now or ownerID.
     */
    private void addServerARAppHelper(IFMEServerARApp app, UUID ownerID, Date lastSaveDate, UUID lastSaveUser, boolean isImport) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            String name = app.getName();
            // The name is checked inside the insert transaction, using the AR-specific message
            // order.
            checkServerARAppNameValidHelper(name);

            String ownerName = db_.getUserAccountName(ownerID).orElseThrow(() -> new FMEServerException(FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResSecUserAccountNotExist)));
            // look up the owner's token with the app's token name
            Optional<UUID> userTokenID = db_.getUserTokenIDByName(ownerName, app.getToken());

            // The value is regenerated only on import, when it arrives empty and the owner already
            // has a token with that name.
            String tokenValue = app.getTokenValue();
            // if import, recreate the token if the token needs to be re-mapped, otherwise keep tokenID=NULL
            if (isImport && StringUtils.isEmpty(app.getTokenValue()) && userTokenID.isPresent()) {
                // create new token with the same name for the token owner
                tokenValue = securityManager_.regenerateUserTokenValue(ownerName, app.getToken());
            }

            // WARNING: WE AES ENCRYPT THE TOKEN HERE!
            db_.insertARApp(app.getId(), name, app.getDescription(), app.getRepository(),
                    app.getWorkspace(), app.getService(), userTokenID.orElse(null), db_.getEncryptionKeys(keyAccessor_).aesEncrypt(tokenValue),
                    lastSaveDate == null ? new Date() : lastSaveDate, lastSaveUser == null ? ownerID : lastSaveUser,
                    app.requireAuthentication(), app.runImmediately(), app.geolocationAutoPopulateEnabled(), app.getGeolocationParameterName());

            // Parameters, styling and dynamic config are all written; styling and config are
            // dereferenced without null checks, so both are required.
            insertARAppParametersHelper(app.getId(), name, app.getParameters());
            db_.insertARAppStyling(app.getId(), app.getStyling().getBackgroundColor(), app.getStyling().getBrowserTitle(),
                    app.getStyling().getFooterText());
            db_.insertARAppDynamicParamsConfig(app.getId(), app.getDynamicParametersConfig().enabled(),
                    app.getDynamicParametersConfig().loadQueryParameters(),
                    app.getDynamicParametersConfig().loadParameterDefaults(),
                    app.getDynamicParametersConfig().getDataSource(),
                    app.getDynamicParametersConfig().getDataSourceOrigin());

            UUID appID = app.getId();
            // Registers the AR app as a secured resource owned by ownerID so
            // updateServerARAppRunPermissions can load it by ID.
            FMEAuthorizationHelper.addSecurityPermissions(db_, "ServerARApps", appID, name, ownerID);
            // Dependencies are keyed on the resolved owner name and the app's token name.
            updateDependenciesForARAppHelper(appID, app.getRepository(), app.getWorkspace(), ownerName, app.getToken(), app.getParameters());
        });

        // run permissions are updated outside the transaction
        updateServerARAppRunPermissions(app.getId(), app.getAuthorizedRoles());
    }

    /**
     * Same checks as for server apps, with the AR app check first: an existing AR app gives
     * kResARAppsExist, and matches among server apps, suites or automation apps give their own
     * conflict messages.
     */
    private void checkServerARAppNameValidHelper(String name) throws SQLException, FMEServerException {
        if (!FMEServerUtils.isLegalName(name)) {
            throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter, name, "\\/:*?\"<>|&='+%#"));
        }

        if (arAppExistsCaseInsensitiveHelper(name)) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResARAppsExist, name));
        }

        if (getAppIDCaseInsensitiveHelper(name).isPresent()) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResARAppNameConflictWithApp, name));
        }

        if (appSuiteExistsCaseInsensitiveHelper(name)) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResARAppNameConflictWithAppSuite, name));
        }

        if (serverAutomationAppExistsCaseInsensitiveHelper(name)) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResARAppNameConflictWithAutomationApp, name));
        }
    }

    /**
     * AR counterpart of insertAppParametersHelper: names containing PASSWORD in any case have
     * their values encrypted, and failures are logged as warnings.
     */
    private void insertARAppParametersHelper(UUID appID, String appName, List<IFMEServerAppParameter> parameters) throws SQLException {
        for (IFMEServerAppParameter parameter : parameters) {
            String paramName = parameter.getName();
            String paramValue = parameter.getValue();

            if (paramName.toUpperCase().contains("PASSWORD")) {
                try {
                    paramValue = FMEEncryption.encryptPassword(paramValue);
                } catch (FMEServerException e) {
                    msgLogger_.warn(kResUnableToEncryptARAppParam, paramName, appName, e.getMessage());
                }
            }

            db_.insertARAppParam(appID, parameter.getName(), paramValue, parameter.showInApp(),
                    parameter.useDefaultValue(), parameter.dynamicParameterEnabled(),
                    parameter.getDynamicParameterDataSource(),
                    parameter.getDynamicParameterDataSourceOrigin());
        }
    }

    /**
     * Token info is read first, which also throws NOT_FOUND for an unknown name, and the token is
     * removed after the delete transaction succeeds.
     */
    @Override
    public boolean removeServerARApp(String name) throws FMEServerException {
        AppToken appToken = getARAppTokenInfo(name);
        boolean deleted = execute((Transaction<Boolean>) () -> {
            UUID id = ensureARAppExistsHelper(name);
            boolean d = db_.deleteARAppByID(id);
            // Removes the "ServerARApps" secured resource in the same transaction as the row.
            db_.removeApplicationResourceByName("ServerARApps", id.toString());
            return d;
        });

        // delete the token if there is one attached to the app
        if (deleted && appToken.tokenName != null) {
            removeUserToken(appToken.userName, appToken.tokenName);
        }

        return deleted;
    }

    /**
     * Returns every suite visible to the user, each with its links loaded by a separate query.
     */
    @Override
    public List<IFMEServerAppSuite> getServerAppSuitesAll(IFMEIdentity identity) throws FMEServerException {
        return execute((Transaction<List<IFMEServerAppSuite>>) () -> {
            try (ResultSet rs = db_.getAppSuitesAll(identity.getUserName())) {
                return extractAppSuitesFromResultSet(rs);
            }
        });
    }

    /**
     * Reads the suite ID from column 1 again to load links, the same value getAppSuiteHelper used
     * for the suite itself.
     */
    private List<IFMEServerAppSuite> extractAppSuitesFromResultSet(ResultSet rs) throws SQLException {
        List<IFMEServerAppSuite> suites = new ArrayList<>();
        while (rs.next()) {
            FMEServerAppSuite suite = getAppSuiteHelper(rs);

            UUID suiteID = db_.getUuid(rs, 1);
            suite.setLinks(getAppSuiteLinksHelper(suiteID));

            suites.add(suite);
        }
        return suites;
    }

    /**
     * Paged variant; offset and limit go straight to the query and each suite still gets its links
     * loaded.
     */
    @Override
    public List<IFMEServerAppSuite> getServerAppSuites(IFMEIdentity identity, long offset, long limit) throws FMEServerException {
        return execute((Transaction<List<IFMEServerAppSuite>>) () -> {
            try (ResultSet rs = db_.getAppSuites(identity.getUserName(), offset, limit)) {
                return extractAppSuitesFromResultSet(rs);
            }
        });
    }

    /**
     * Expects one count row; when none is returned the error is a plain FMEServerException with no
     * type.
     */
    @Override
    public long getNumServerAppSuites(String userName) throws FMEServerException {
        return execute((Transaction<Long>) () -> {
            try (ResultSet rs = db_.getNumAppSuites(userName)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumberAppSuites));
                }
                return rs.getLong(1);
            }
        });
    }

    /**
     * A normal create validates links strictly: a link of type APP or AUTOMATIONAPP must name an
     * existing app, or the whole add fails.
     */
    @Override
    public void addServerAppSuite(IFMEServerAppSuite suite, IFMEIdentity owner) throws FMEServerException {
        ProcessLinks processLinks = appSuite -> {
            return ensureValidLinks(appSuite.getName(), appSuite.getLinks());
        };

        addServerAppSuite(suite, owner.getId(), new Date(), owner.getId(), processLinks);
    }

    /**
     * Holds the resolved app IDs that become dependency rows; the link rows themselves keep the
     * names as given.
     */
    private static class AppSuiteLinkedApps {
        List<UUID> linkedAppIDs = new ArrayList<>();
        List<UUID> linkedAutomationAppIDs = new ArrayList<>();
    }

    /**
     * Lets create and update use strict link validation while imports use lenient resolution that
     * skips names it cannot find.
     */
    @FunctionalInterface
    public interface ProcessLinks {
        AppSuiteLinkedApps process(IFMEServerAppSuite appSuite) throws FMEServerException, SQLException;
    }

    /**
     * Runs inside the update transaction after the links are updated; only imports pass a version
     * that deletes the suite images.
     */
    @FunctionalInterface
    public interface CleanFiles {
        void process(UUID suiteID) throws SQLException;
    }

    /**
     * Name checks run first, then links are processed before any insert, so an invalid link aborts
     * before a row is written. A null styling stores null footer, color and title.
     */
    private void addServerAppSuite(IFMEServerAppSuite suite, UUID owner, Date lastSaveDate, UUID lastSaveUser, ProcessLinks processLinks)
            throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            String name = suite.getName();

            if (!FMEServerUtils.isLegalName(name)) {
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResRepContainsInvalidCharacter, name, "\\/:*?\"<>|&='+%#"));
            }

            // Suites check for a clash with other suites first, then AR apps, server apps and
            // automation apps, each with its own conflict message.
            if (appSuiteExistsCaseInsensitiveHelper(name)) {
                throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAppSuiteExist, name));
            }

            if (arAppExistsCaseInsensitiveHelper(name)) {
                throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAppSuiteNameConflictWithARApp, name));
            }

            if (getAppIDCaseInsensitiveHelper(name).isPresent()) {
                throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAppSuiteNameConflictWithApp, name));
            }

            if (serverAutomationAppExistsCaseInsensitiveHelper(name)) {
                throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAppSuiteNameConflictWithAutomationApp, name));
            }

            AppSuiteLinkedApps linkedApps = processLinks.process(suite);

            db_.insertAppSuite(suite.getId(), name, suite.getDescription(), suite.getStyling() == null ? null : suite.getStyling().getFooterText(),
                    suite.getStyling() == null ? null : suite.getStyling().getBackgroundColor(),
                    suite.getStyling() == null ? null : suite.getStyling().getBrowserTitle(), suite.requireAuthentication(),
                    lastSaveDate, lastSaveUser);

            // Links are inserted with the IDs, types and positions they already carry; the
            // resolved IDs in linkedApps are used only for dependencies.
            insertAppSuiteLinksHelper(suite.getId(), suite.getLinks());

            UUID suiteID = suite.getId();
            // Registers the suite as a secured resource under "ServerAppSuites" with the given
            // owner.
            FMEAuthorizationHelper.addSecurityPermissions(db_, "ServerAppSuites", suiteID, name, owner);
            updateDependenciesForAppSuiteHelper(suite.getId(), linkedApps);
        });

        // Run permissions are set after the transaction, on the resource registered just above.
        updateServerAppSuiteRunPermissions(suite.getId(), suite.getAuthorizedRoles());
    }

    /**
     * Inserts one row per link, tied to the suite, in list order.
     */
    private void insertAppSuiteLinksHelper(UUID suiteID, List<IFMEServerAppSuiteLink> links) throws SQLException {
        for (IFMEServerAppSuiteLink link : links) {
            db_.insertAppSuiteLink(link.getID(), suiteID, link.getTooltip(), link.getLabel(), link.getLink(), link.getLinkType(), link.getPosition());
        }
    }

    /**
     * Dependencies are replaced in full: SERVERAPP rows for resolved server app IDs and
     * AUTOMATIONAPP rows for resolved automation app IDs. Links of other types add none.
     */
    private void updateDependenciesForAppSuiteHelper(UUID suiteID, AppSuiteLinkedApps linkedApps) throws SQLException {
        // start clean
        db_.deleteDependenciesForAppSuite(suiteID);

        // add linked server apps
        for (UUID linkedAppID : linkedApps.linkedAppIDs) {
            db_.insertDependencyForAppSuite(suiteID, "SERVERAPP", String.valueOf(linkedAppID));
        }

        // add linked server automation apps
        for (UUID linkedAppID : linkedApps.linkedAutomationAppIDs) {
            db_.insertDependencyForAppSuite(suiteID, "AUTOMATIONAPP", String.valueOf(linkedAppID));
        }
    }

    /**
     * A normal update keeps the stored suite images and validates links strictly.
     */
    @Override
    public void updateServerAppSuite(IFMEServerAppSuite suite, UUID lastSaveUser) throws FMEServerException {
        // nothing to clean up
        CleanFiles cleanFiles = suiteID -> {};

        ProcessLinks processLinks = appSuite -> {
            return ensureValidLinks(appSuite.getName(), appSuite.getLinks());
        };

        updateServerAppSuite(suite, lastSaveUser, new Date(), processLinks, cleanFiles);
    }

    /**
     * Links are processed before the existence check, so an invalid link is reported even for an
     * unknown suite. The suite is found by exact name and its name is never changed.
     */
    private void updateServerAppSuite(IFMEServerAppSuite suite, UUID lastSaveUser, Date lastSaveDate, ProcessLinks processLinks, CleanFiles cleanFiles)
            throws FMEServerException {
        UUID suiteID = execute(() -> {
            AppSuiteLinkedApps linkedApps = processLinks.process(suite);

            UUID id = ensureAppSuiteExistsHelper(suite.getName());
            db_.updateAppSuite(id, suite.getDescription(), suite.getStyling() == null ? null : suite.getStyling().getFooterText(),
                    suite.getStyling() == null ? null : suite.getStyling().getBackgroundColor(),
                    suite.getStyling() == null ? null : suite.getStyling().getBrowserTitle(), suite.requireAuthentication(),
                    lastSaveDate, lastSaveUser);

            // update links
            List<UUID> existingLinks = getAppSuiteLinksHelper(id).stream().map(IFMEServerAppSuiteLink::getID).toList();
            // Links are matched by ID. For example, stored {A,B} and incoming {B,C} deletes A,
            // updates B and inserts C.
            List<UUID> newLinks = suite.getLinks().stream().map(IFMEServerAppSuiteLink::getID).toList();

            // delete first
            List<UUID> existingLinksToRemove = new ArrayList<>(existingLinks);
            // toList() returns an unmodifiable list, so the stored IDs are copied into an
            // ArrayList before removeAll.
            existingLinksToRemove.removeAll(newLinks);
            for (UUID linkToRemove : existingLinksToRemove) {
                db_.deleteAppSuiteLink(id, linkToRemove);
            }

            // update links that exist in both existingLinks and newLinks
            List<IFMEServerAppSuiteLink> linksToUpdate = suite.getLinks().stream().filter(link -> existingLinks.contains(link.getID())).toList();
            // Links present both before and after are updated in place, keeping their IDs and any
            // stored link images.
            for (IFMEServerAppSuiteLink link : linksToUpdate) {
                db_.updateAppSuiteLink(link.getID(), id, link.getTooltip(), link.getLabel(), link.getLink(), link.getLinkType(), link.getPosition());
            }

            // add links that exist in newLinks but not in existingLinks
            List<IFMEServerAppSuiteLink> linksToAdd = suite.getLinks().stream().filter(link -> !existingLinks.contains(link.getID())).toList();
            // New links go through the same insert helper as a suite creation.
            insertAppSuiteLinksHelper(id, linksToAdd);

            // Runs after the link changes but before the dependencies, inside the same
            // transaction.
            cleanFiles.process(id);
            // Dependencies come from the processed links, not from the link rows just written.
            updateDependenciesForAppSuiteHelper(id, linkedApps);

            return id;
        });

        updateServerAppSuiteRunPermissions(suiteID, suite.getAuthorizedRoles());
    }

    /**
     * Import resolution is lenient: linked names that do not resolve are skipped in the
     * dependencies while the link rows are still inserted.
     */
    @Override
    public void importAddServerAppSuite(IFMEServerAppSuite suite, UUID owner, Date lastSaveDate, UUID lastSaveUser) throws FMEServerException {
        ProcessLinks processLinks = appSuite -> {
            return extractLinks(appSuite.getLinks());
        };

        addServerAppSuite(suite, owner, lastSaveDate, lastSaveUser, processLinks);
    }

    /**
     * Deletes the five stored suite images during the update, but not link images. It also
     * reassigns ownership first, in a separate step.
     */
    @Override
    public void importUpdateServerAppSuite(IFMEServerAppSuite suite, String owner, Date lastSaveDate, UUID lastSaveUser) throws FMEServerException {
        CleanFiles cleanFiles = suiteID -> {
            db_.deleteAppSuiteBannerImage(suiteID);
            db_.deleteAppSuiteFooterImage(suiteID);
            db_.deleteAppSuiteFooterBannerImage(suiteID);
            db_.deleteAppSuiteHeadingImage(suiteID);
            db_.deleteAppSuiteIcon(suiteID);
        };

        ProcessLinks processLinks = appSuite -> {
            return extractLinks(appSuite.getLinks());
        };

        // getServerAppSuite throws NOT_FOUND for an unknown name, so a missing suite fails before
        // any ownership change.
        String existingOwner = getServerAppSuite(suite.getName()).getOwner();
        if (hasOwnerChanged(existingOwner, owner)) {
            // The ownership change is written before the update transaction, so it stays in place
            // even if the update later fails.
            updateOwner(suite.getId(), "ServerAppSuites", owner);
        }

        updateServerAppSuite(suite, lastSaveUser, lastSaveDate, processLinks, cleanFiles);
    }

    /**
     * Exact-name lookup of the suite ID; empty when none matches.
     */
    @Override
    public Optional<UUID> getServerAppSuiteID(String name) throws FMEServerException {
        return execute(() -> getAppSuiteIdHelper(name));
    }

    /**
     * Exact-name fetch; the suite is returned with its links loaded.
     */
    @Override
    public IFMEServerAppSuite getServerAppSuite(String name) throws FMEServerException {
        return execute((Transaction<IFMEServerAppSuite>) () -> {
            try (ResultSet rs = db_.getAppSuiteByName(name)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteNotExist, name));
                }

                return extractServerAppSuiteFromResultSet(rs);
            }
        });
    }

    private IFMEServerAppSuite extractServerAppSuiteFromResultSet(ResultSet rs) throws SQLException {
        FMEServerAppSuite suite = getAppSuiteHelper(rs);
        suite.setLinks(getAppSuiteLinksHelper(suite.getId()));
        return suite;
    }

    /**
     * Maps a suite row by position: 1 ID, 2 name, 3 description, 12 the authentication flag, 15
     * owner. Styling strings come from 8, 9 and 5 and are kept as read, so they can be null here,
     * unlike the app styling helpers.
     */
    private FMEServerAppSuite getAppSuiteHelper(ResultSet rs) throws SQLException {
        UUID suiteID = db_.getUuid(rs, 1);
        String name = rs.getString(2);
        String owner = rs.getString(15);

        // get permissions
        List<String> authorizedRoles = FMEAuthorizationHelper.getRolesPermitted(db_, "ServerAppSuites", suiteID.toString(),
                kAppSuiteRunPermissionName);
        authorizedRoles.remove("fmesuperuser"); // exclude the fmesuperuser role when coming from server

        IFMEServerAppStyling styling = new FMEServerAppStyling(rs.getString(8), rs.getString(9), rs.getString(5),
                rs.getBoolean(10), rs.getBoolean(11), rs.getBoolean(4), rs.getBoolean(6), rs.getBoolean(7));

        // do not fetch the links at this point. They must be fetched separately
        return new FMEServerAppSuite(suiteID, name, rs.getString(3), rs.getBoolean(12), authorizedRoles,
                styling, rs.getTimestamp(13), db_.getUuid(rs, 16), rs.getString(14),
                db_.getUuid(rs, 17), owner, false);
    }

    /**
     * Each link type is stored as an integer, turned into a name by FMEServerDBUtils, then into
     * the enum; an unrecognised name makes valueOf throw IllegalArgumentException.
     */
    private List<IFMEServerAppSuiteLink> getAppSuiteLinksHelper(UUID suiteID) throws SQLException {
        List<IFMEServerAppSuiteLink> links = new ArrayList<>();
        try (ResultSet rs = db_.getAppSuiteLinks(suiteID)) {
            while (rs.next()) {
                links.add(new FMEServerAppSuiteLink(
                        db_.getUuid(rs, 1), rs.getString(2), rs.getString(3), rs.getString(4),
                        IFMEServerAppSuiteLink.LinkType.valueOf(FMEServerDBUtils.serverAppSuiteLinkTypeIntegerToString(rs.getInt(5))), rs.getBoolean(6), rs.getInt(7)
                ));
            }
        }
        return links;
    }

    /**
     * Case-insensitive variant; only the first matching row is read.
     */
    @Override
    public IFMEServerAppSuite getServerAppSuiteCaseInsensitive(String name) throws FMEServerException {
        return execute((Transaction<IFMEServerAppSuite>) () -> {
            try (ResultSet rs = db_.getAppSuiteByNameCaseInsensitive(name)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteNotExist, name));
                }

                return extractServerAppSuiteFromResultSet(rs);
            }
        });
    }

    /**
     * Suites carry no token, so removal is just the row and its secured resource in one
     * transaction.
     */
    @Override
    public boolean removeServerAppSuite(String name) throws FMEServerException {
        return execute(() -> {
            UUID suiteID = ensureAppSuiteExistsHelper(name);

            boolean deleted = db_.deleteAppSuiteByID(suiteID);
            db_.removeApplicationResourceByName("ServerAppSuites", suiteID.toString());

            return deleted;
        });
    }

    @Override
    public boolean serverAppSuiteExists(String name) throws FMEServerException {
        return execute(() -> getAppSuiteIdHelper(name).isPresent());
    }

    @Override
    public boolean serverAppSuiteExists(UUID id) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getAppSuiteNameByID(id)) {
                return rs.next();
            }
        });
    }

    /**
     * Same two NOT_FOUND cases as the server app icon: a missing row or a null image column.
     */
    @Override
    public IFMEImageMetadata getServerAppSuiteIconMetadata(String suiteName) throws FMEServerException {
        byte[] iconBytes = execute((Transaction<byte[]>) () -> {
            UUID suiteID = ensureAppSuiteExistsHelper(suiteName);

            try (ResultSet rs = db_.getAppSuiteIcon(suiteID)) {
                if (!rs.next()) {
                    throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteIconNotExist, suiteName));
                }
                return rs.getBytes(1);
            }
        });

        if (iconBytes != null) {
            return readImage(iconBytes);
        }

        throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteIconNotExist, suiteName));
    }

    /**
     * Turns a false export result into a NOT_FOUND message specific to the image type.
     */
    @Override
    public void getServerAppSuiteFile(String suiteName, IFMEServerAppSuite.FileType type, File file) throws FMEServerException {
        boolean exported = exportAppSuiteFile(suiteName, type, file);
        if (!exported) {
            switch (type) {
            case ICON: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteIconNotExist, suiteName));
            case HEADINGIMAGE: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteHeadingImageNotExist, suiteName));
            case FOOTER: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteFooterImageNotExist, suiteName));
            case FOOTERBANNER: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteFooterBannerImageNotExist, suiteName));
            case BANNER: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteBannerImageNotExist, suiteName));
            default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppSuiteUnsupportedFileType));
            }
        }
    }

    /**
     * Same byte limits as the app images: 307200 for the icon and 1048576 for the others, with
     * suite-specific messages.
     */
    @Override
    public void updateServerAppSuiteFile(String name, IFMEServerAppSuite.FileType type, File file) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            UUID suiteID = ensureAppSuiteExistsHelper(name);

            byte[] fileBytes;
            try {
                fileBytes = FileUtils.readFileToByteArray(file);
            } catch (IOException e) {
                throw new FMEServerException(e);
            }

            // check size of the file and throw an error if the size exceeds the limit
            switch (type) {
            case ICON: ensureImageSizeLimit(file, 307200L, resBundle_.getMessage(kResAppSuiteIconTooLarge)); db_.updateAppSuiteIcon(suiteID, fileBytes); break;
            case HEADINGIMAGE: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAppSuiteHeadingImageTooLarge)); db_.updateAppSuiteHeadingImage(suiteID, fileBytes); break;
            case FOOTER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAppSuiteFooterImageTooLarge)); db_.updateAppSuiteFooterImage(suiteID, fileBytes); break;
            case FOOTERBANNER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAppSuiteFooterBannerImageTooLarge)); db_.updateAppSuiteFooterBannerImage(suiteID, fileBytes); break;
            case BANNER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAppSuiteBannerImageTooLarge)); db_.updateAppSuiteBannerImage(suiteID, fileBytes); break;
            default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppSuiteUnsupportedFileType));
            }
        });
    }

    /**
     * Only the suite's existence is checked before the delete for the chosen image type.
     */
    @Override
    public void removeServerAppSuiteFile(String name, IFMEServerAppSuite.FileType type) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            UUID suiteID = ensureAppSuiteExistsHelper(name);

            switch (type) {
            case ICON: db_.deleteAppSuiteIcon(suiteID); break;
            case HEADINGIMAGE: db_.deleteAppSuiteHeadingImage(suiteID); break;
            case FOOTER: db_.deleteAppSuiteFooterImage(suiteID); break;
            case FOOTERBANNER: db_.deleteAppSuiteFooterBannerImage(suiteID); break;
            case BANNER: db_.deleteAppSuiteBannerImage(suiteID); break;
            default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppSuiteUnsupportedFileType));
            }
        });
    }

    /**
     * Writes one suite image to targetFile, or returns false when there is no row or the column is
     * null.
     */
    @Override
    public boolean exportAppSuiteFile(String suiteName, IFMEServerAppSuite.FileType type, File targetFile) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> {
            UUID suiteID = ensureAppSuiteExistsHelper(suiteName);

            switch (type) {
            case ICON: try (ResultSet rs = db_.getAppSuiteIcon(suiteID)) {
                return getFileHelper(rs, targetFile);
            } case HEADINGIMAGE: try (ResultSet rs = db_.getAppSuiteHeadingImage(suiteID)) {
                return getFileHelper(rs, targetFile);
            } case FOOTER: try (ResultSet rs = db_.getAppSuiteFooterImage(suiteID)) {
                return getFileHelper(rs, targetFile);
            } case FOOTERBANNER: try (ResultSet rs = db_.getAppSuiteFooterBannerImage(suiteID)) {
                return getFileHelper(rs, targetFile);
            } case BANNER: try (ResultSet rs = db_.getAppSuiteBannerImage(suiteID)) {
                return getFileHelper(rs, targetFile);
            } default: throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppSuiteUnsupportedFileType));
            }
        });
    }

    /**
     * An IMAGE export that returns false gives NOT_FOUND naming both the suite and the link ID.
     */
    @Override
    public void getServerAppSuiteLinkFile(String suiteName, UUID linkID, IFMEServerAppSuiteLink.FileType type, File file) throws FMEServerException {
        boolean exported = exportAppSuiteLinkFile(suiteName, linkID, type, file);
        if (!exported) {
            switch (type) {
            case IMAGE: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteLinkImageNotExist, suiteName, linkID));
            default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppSuiteUnsupportedFileType));
            }
        }
    }

    /**
     * The suite must exist and the link-image query must return a row for this link, or NOT_FOUND.
     * Here the size is checked before the file is read, and the limit is 1048576 bytes.
     */
    @Override
    public void updateServerAppSuiteLinkFile(String name, UUID linkID, IFMEServerAppSuiteLink.FileType type, File file) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            UUID suiteID = ensureAppSuiteLinkExistsHelper(name, linkID);

            switch (type) {
            case IMAGE: {
                try {
                    ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAppSuiteLinkImageTooLarge)); db_.updateAppSuiteLinkImage(linkID, suiteID, FileUtils.readFileToByteArray(file)); 
                } catch (IOException e) {
                    throw new FMEServerException(e);
                }
                break; }
            default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppSuiteUnsupportedLinkFileType));
            }
        });
    }

    /**
     * Only the suite's existence is checked; the link ID is passed to the delete without a lookup
     * of its own.
     */
    @Override
    public void removeServerAppSuiteLinkFile(String name, UUID linkID, IFMEServerAppSuiteLink.FileType type) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            UUID suiteID = ensureAppSuiteExistsHelper(name);
            
            switch (type) {
            case IMAGE: db_.deleteAppSuiteLinkImage(linkID, suiteID); break;
            default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppSuiteUnsupportedLinkFileType));
            }
        });
    }

    /**
     * Looks the image up by link ID within the suite, so a link from another suite finds no row
     * and returns false.
     */
    @Override
    public boolean exportAppSuiteLinkFile(String suiteName, UUID linkID, IFMEServerAppSuiteLink.FileType type, File targetFile) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> {
            UUID suiteID = ensureAppSuiteExistsHelper(suiteName);

            switch (type) {
            case IMAGE: try (ResultSet rs = db_.getAppSuiteLinkImage(linkID, suiteID)) {
                return getFileHelper(rs, targetFile);
            } default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAppSuiteUnsupportedLinkFileType));
            }
        });
    }

    /**
     * Every automation app is fully built, including a parameter query for each row.
     */
    @Override
    public List<IFMEServerAutomationApp> getServerAutomationAppsAll(IFMEIdentity identity) throws FMEServerException {
        return execute((Transaction<List<IFMEServerAutomationApp>>) () -> {
            try (ResultSet rs = db_.getAutomationAppsAll(identity.getUserName())) {
                return extractAutomationsAppsFromResultSet(rs);
            }
        });
    }

    /**
     * Paged variant; offset and limit go straight to the query.
     */
    @Override
    public List<IFMEServerAutomationApp> getServerAutomationAppsAllWithLimit(IFMEIdentity identity, long offset, long limit)
            throws FMEServerException {
        return execute((Transaction<List<IFMEServerAutomationApp>>) () -> {
            try (ResultSet rs = db_.getAutomationAppsAllWithLimit(identity.getUserName(), offset, limit)) {
                return extractAutomationsAppsFromResultSet(rs);
            }
        });
    }

    /**
     * Tokens are never decrypted on this listing path.
     */
    private List<IFMEServerAutomationApp> extractAutomationsAppsFromResultSet(ResultSet rs) throws SQLException, FMEServerException {
        List<IFMEServerAutomationApp> apps = new ArrayList<>();
        while (rs.next()) {
            FMEServerAutomationApp app = extractServerAutomationAppFromResultSet(rs, false);
            apps.add(app);
        }
        return apps;
    }

    /**
     * Expects a single count row; none gives a plain FMEServerException.
     */
    @Override
    public long getNumServerAutomationApps(String userName) throws FMEServerException {
        return execute((Transaction<Long>) () -> {
            try (ResultSet rs = db_.getNumAutomationApps(userName)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumberAutomationApps));
                }
                return rs.getLong(1);
            }
        });
    }

    /**
     * Validates a name on its own, in the same order used when adding an automation app.
     */
    @Override
    public void checkNewServerAutomationAppNameValid(String name) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            checkServerAutomationAppNameValidHelper(name);
        });
    }


    /**
     * Automation apps check their own kind first, then AR apps, suites and server apps, and the
     * first clash wins.
     */
    private void checkServerAutomationAppNameValidHelper(String name) throws FMEServerException, SQLException {
        if (!FMEServerUtils.isLegalName(name)) {
            throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepContainsInvalidCharacter, name, "\\/:*?\"<>|&='+%#"));
        }

        if (serverAutomationAppExistsCaseInsensitiveHelper(name)) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAutomationAppExist, name));
        }

        if (arAppExistsCaseInsensitiveHelper(name)) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAutomationAppNameConflictWithARApp, name));
        }

        if (appSuiteExistsCaseInsensitiveHelper(name)) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAutomationAppNameConflictWithAppSuite, name));
        }

        if (getAppIDCaseInsensitiveHelper(name).isPresent()) {
            throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResAutomationAppNameConflictWithApp, name));
        }
    }

    /**
     * A fresh creation: the caller is the owner and the last save user, and the save time is now.
     */
    @Override
    public void addServerAutomationApp(IFMEServerAutomationApp automationApp, IFMEIdentity owner) throws FMEServerException {
        addServerAutomationApp(automationApp, owner.getUserName(), owner.getId(), new Date(), owner.getId(), false);
    }

    /**
     * Requires the linked automation and the owner's named token unless this is an import. Styling
     * is optional, and parameters are stored without password encryption.
     */
    private void addServerAutomationApp(IFMEServerAutomationApp automationApp, String ownerName, UUID owner, Date lastSaveDate, UUID lastSaveUser, boolean isImport) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            UUID id = automationApp.getID();
            String name = automationApp.getName();

            checkServerAutomationAppNameValidHelper(name);

            // The automation ID is only checked to exist; the automation itself is never read
            // here.
            if (!isImport) {
                // the automation must exist unless the app is being imported
                ensureAutomationExistsHelper(automationApp.getAutomationID());
            }

            Optional<UUID> userTokenID = db_.getUserTokenIDByName(ownerName, automationApp.getToken());
            // Outside import a missing token gives NOT_FOUND; on import the token reference is
            // stored as null.
            if (!userTokenID.isPresent() && !isImport) {
                throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserTokenNotFound));
            }

            // On import an empty value with an existing token is replaced by a regenerated value
            // before encryption.
            String tokenValue = automationApp.getTokenValue();
            // if import, recreate the token if it needs to be re-mapped, otherwise keep tokenID=NULL
            if (isImport && StringUtils.isEmpty(automationApp.getTokenValue()) && userTokenID.isPresent()) {
                // create new token with the same name for the token owner
                tokenValue = securityManager_.regenerateUserTokenValue(ownerName, automationApp.getToken());
            }

            db_.insertAutomationApp(id, name, automationApp.getDescription(), automationApp.getAutomationID(),
                    userTokenID.orElse(null), db_.getEncryptionKeys(keyAccessor_).aesEncrypt(tokenValue), automationApp.getRunImmediately(),
                    automationApp.getStyling() == null ? null : automationApp.getStyling().getFooterText(),
                    automationApp.getStyling() == null ? null : automationApp.getStyling().getBackgroundColor(),
                    automationApp.getStyling() == null ? null : automationApp.getStyling().getBrowserTitle(),
                    lastSaveDate, lastSaveUser);
            // Parameters are written after the app row, as given.
            insertAutomationAppParamsHelper(id, automationApp.getParameters());

            // Registers the automation app as a secured resource under "ServerAutomationApps",
            // owned by the given ID.
            FMEAuthorizationHelper.addSecurityPermissions(db_, "ServerAutomationApps",
                    id, name, owner);

            // Dependencies link the app to its automation and, when both resolve, to the owner's
            // token and account.
            updateDependenciesForAutomationAppHelper(id, automationApp.getAutomationID(), ownerName, automationApp.getToken());
        });

        // run permissions are updated outside the transaction
        updateServerAutomationAppRunPermissions(automationApp);
    }

    @Override
    public void updateServerAutomationApp(IFMEServerAutomationApp automationApp, UUID lastSaveUser) throws FMEServerException {
        // Throws NOT_FOUND for an unknown ID before any other step. The tokenValue field holds
        // the stored value, as for server and AR apps.
        AppToken appToken = getAutomationAppTokenInfo(automationApp.getID());
        // May rewrite appToken's name and tokenChanged, and checks in its own transaction that a
        // newly named token exists.
        TokenCleaner tokenCleaner = getTokenCleaner(automationApp.getToken(), appToken);

        // The linked automation must exist before the update transaction starts.
        execute((TransactionWithoutReturn) () -> {
            ensureAutomationExistsHelper(automationApp.getAutomationID());
        });

        updateServerAutomationApp(automationApp, lastSaveUser, new Date(), appToken, tokenCleaner);
    }

    /**
     * The app is found by ID, so unlike server and AR apps its name can change, and the secured
     * resource's display name is updated to match. Cleanup and run permissions follow the
     * transaction.
     */
    private void updateServerAutomationApp(IFMEServerAutomationApp automationApp, UUID lastSaveUser, Date lastSaveDate, AppToken appToken,
            TokenCleaner tokenCleaner) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            UUID id = automationApp.getID();
            String name = automationApp.getName();
            // A null styling stores null for all three styling columns instead of failing.
            String footerText = automationApp.getStyling() == null ? null : automationApp.getStyling().getFooterText();
            String backgroundColor = automationApp.getStyling() == null ? null : automationApp.getStyling().getBackgroundColor();
            String browserTitle = automationApp.getStyling() == null ? null : automationApp.getStyling().getBrowserTitle();

            ensureServerAutomationAppExistsHelper(id);
            // the ownership of a token should not change when the server app is updated
            UUID userTokenID = db_.getUserTokenIDByName(appToken.userName, automationApp.getToken()).orElse(null);

            // When tokenChanged is false the shorter updateAutomationApp overload keeps the stored
            // token reference and value.
            if (appToken.tokenChanged) {
                String tokenValue = automationApp.getTokenValue();
                // recreate the token if a token value is not provided when updating and the tokenID is not NULL
                if (StringUtils.isEmpty(automationApp.getTokenValue()) && userTokenID != null) {
                    // An empty incoming value with an existing token is regenerated for the token
                    // owner before it is encrypted.
                    tokenValue = securityManager_.regenerateUserTokenValue(appToken.userName, automationApp.getToken());
                }

                db_.updateAutomationApp(id, name, automationApp.getDescription(), automationApp.getAutomationID(),
                        userTokenID, db_.getEncryptionKeys(keyAccessor_).aesEncrypt(tokenValue), automationApp.getRunImmediately(), footerText, backgroundColor, browserTitle,
                        lastSaveDate, lastSaveUser);
            } else { // keep the token_user_id and token_value the same
                db_.updateAutomationApp(id, name, automationApp.getDescription(), automationApp.getAutomationID(), automationApp.getRunImmediately(),
                        footerText, backgroundColor, browserTitle, lastSaveDate, lastSaveUser);
            }

            // delete and re-insert all params
            db_.deleteAutomationAppParams(id);
            // Parameters are deleted and reinserted as given, so any parameter left out of the
            // update disappears.
            insertAutomationAppParamsHelper(id, automationApp.getParameters());

            // update the display name of the secured resource
            FMEAuthorizationHelper.updateDisplayName(db_, "ServerAutomationApps", id, name);

            // appToken.tokenName is the name the app now uses, so the USERTOKEN row follows any
            // rename.
            updateDependenciesForAutomationAppHelper(id, automationApp.getAutomationID(), appToken.userName, appToken.tokenName);
        });

        // clean up outdated token outside the transaction
        tokenCleaner.cleanup();

        // run permissions are updated outside the transaction
        updateServerAutomationAppRunPermissions(automationApp);
    }

    /**
     * Writes name, value and the show-in-app flag per parameter; no value is encrypted here.
     */
    private void insertAutomationAppParamsHelper(UUID automationAppID, List<IFMEServerAutomationAppParameter> parameters) throws SQLException {
        for (IFMEServerAutomationAppParameter parameter : parameters) {
            db_.insertAutomationAppParam(automationAppID, parameter.getName(), parameter.getValue(), parameter.showInApp());
        }
    }

    /**
     * Import keeps the given owner, dates and token handling, and skips the automation and token
     * existence checks.
     */
    @Override
    public void importAddServerAutomationApp(IFMEServerAutomationApp automationApp, String ownerName, UUID owner, Date lastSaveDate,
            UUID lastSaveUser) throws FMEServerException {
        addServerAutomationApp(automationApp, ownerName, owner, lastSaveDate, lastSaveUser, true);
    }

    /**
     * Uses the same three-way token decision as the other import updates, but resolves the app by
     * ID and reassigns the "ServerAutomationApps" resource.
     */
    @Override
    public void importUpdateServerAutomationApp(IFMEServerAutomationApp automationApp, String ownerName, Date lastSaveDate,
            UUID lastSaveUser) throws FMEServerException {
        // The token info comes from the ID. oldAppToken.tokenValue holds the stored value that
        // is compared below.
        AppToken oldAppToken = getAutomationAppTokenInfo(automationApp.getID());
        // Starts from the stored info with tokenChanged false, so an unchanged token keeps its
        // columns.
        AppToken newAppToken = oldAppToken;
        TokenCleaner tokenCleaner = () -> {
            // no token to clean
        };

        // if there is a different token on the server or a different token owner, update the token object to point to the imported token
        if (isTokenDifferent(automationApp.getToken(), ownerName, oldAppToken)) {
            // delete the old token and hand the app over to the new owner after the update
            tokenCleaner = () -> deleteTokenAndUpdateServerAutomationAppOwner(automationApp.getID().toString(), oldAppToken.tokenName, oldAppToken.userName, ownerName);
            // The new owner's token with the imported name becomes the app's token, and the old
            // one is deleted after the update.
            newAppToken = new AppToken();
            newAppToken.tokenChanged = true;
            newAppToken.userName = ownerName;
            newAppToken.tokenName = automationApp.getToken();
        } else if (isTokenValueDifferent(automationApp.getTokenValue(), oldAppToken.tokenValue)) {
            // if the new token value and the old token value are different then the value for the existing token stored on the server is regenerated
            newAppToken = new AppToken();
            // Same name and owner with a different value: the value is rewritten, and regenerated
            // if the import carries none.
            newAppToken.tokenChanged = true;
            newAppToken.userName = ownerName;
            newAppToken.tokenName = automationApp.getToken();
        }

        updateServerAutomationApp(automationApp, lastSaveUser, lastSaveDate, newAppToken, tokenCleaner);
    }

    /**
     * True when the new name is empty, differs from the stored name, or the non-empty new owner
     * differs. For example, stored ("t1", "userA") against ("t1", "userB") gives true through the
     * owner check alone.
     */
    private boolean isTokenDifferent(String newTokenName, String newOwner, ServerAppsManager.AppToken oldAppToken) {
        boolean tokenMissing = StringUtils.isEmpty(newTokenName);
        boolean appTokenChanged = hasAppTokenChanged(newTokenName, oldAppToken.tokenName);
        boolean ownerChanged = hasOwnerChanged(oldAppToken.userName, newOwner);

        return tokenMissing || appTokenChanged || ownerChanged;
    }

    /**
     * Fetches the keys in their own transaction, decrypts both values and compares the plain
     * texts, so two encryptions of the same token count as equal.
     */
    private boolean isTokenValueDifferent(String newTokenValue, String origTokenValue) throws FMEServerException {
        FMEEncryptionKeys encryptionKeys = execute(() -> db_.getEncryptionKeys(keyAccessor_));
        String decryptedNewTokenValue = encryptionKeys.aesDecrypt(newTokenValue);
        String decryptedOrigTokenValue = encryptionKeys.aesDecrypt(origTokenValue);
        return !decryptedNewTokenValue.equals(decryptedOrigTokenValue);
    }

    /**
     * Automation counterpart of the owner handover; the app ID is already a string here.
     */
    private void deleteTokenAndUpdateServerAutomationAppOwner(String appId, String tokenName, String tokenOwner, String newOwner) throws FMEServerException {
        IFMEApplicationResource resource = securityManager_.getApplicationResource("ServerAutomationApps", appId);
        resource.setOwner(newOwner);
        securityManager_.deleteTokenAndUpdateAppResource(resource, tokenName, tokenOwner);
    }

    /**
     * Token info is read first, which also throws NOT_FOUND for an unknown ID. Security
     * permissions are removed through FMEAuthorizationHelper rather than
     * removeApplicationResourceByName.
     */
    @Override
    public boolean removeServerAutomationApp(UUID id) throws FMEServerException {
        AppToken appToken = getAutomationAppTokenInfo(id);
        boolean deleted = execute((Transaction<Boolean>) () -> {
            ensureServerAutomationAppExistsHelper(id);

            boolean d = db_.deleteAutomationAppByID(id);
            FMEAuthorizationHelper.removeSecurityPermissions(db_, "ServerAutomationApps", id.toString());

            return d;
        });

        // delete the token if there is one attached to the app
        if (deleted && appToken.tokenName != null) {
            // Runs after the delete commits, and only when a token name was stored.
            removeUserToken(appToken.userName, appToken.tokenName);
        }

        return deleted;
    }

    /**
     * Does nothing when no automation app has this ID; otherwise it adds connection dependencies
     * without clearing existing ones.
     */
    @Override
    public void updateServerAutomationAppConnectionDependencies(UUID appID, String userName, String tokenName)
            throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            if (db_.automationAppExists(appID)) {
                updateAppConnectionDependencies(appID, userName, tokenName, "ServerAutomationApps");
            }
        });
    }

    /**
     * Follows token to role to granted named connections. Each connection on which the role holds
     * NAMEDCONNECTIONS_ALL becomes a CONNECTION dependency keyed by its name. For example, a role
     * granted connections X and Y with ALL only on X adds a dependency for X alone.
     */
    private void updateAppConnectionDependencies(UUID appID, String userName, String tokenName, String category) throws SQLException {
        // for every named connection the token's role has full access to, add a connection dependency to the app

        // get the tokenId
        Optional<UUID> tokenId = db_.getUserTokenIDByName(userName, tokenName);
        // Without a matching token nothing is added, so the method leaves no trace when the token
        // is unknown.
        if (!tokenId.isEmpty()) {
            // get the tokenRoleId
            Optional<UUID> tokenRoleID = db_.getRoleIDByAssignedTokenID(tokenId.get());
            // get categoryID (named connection)
            Optional<Long> categoryID = getCategoryID("NamedConnections");

            // Both the role assigned to the token and the NamedConnections category must resolve
            // before any grants are listed.
            if (!tokenRoleID.isEmpty() && !categoryID.isEmpty()) {
                // list the named connections with permissions granted to the role
                Map<Long, String> grantedResources = getGrantedResources(tokenRoleID.get(), categoryID.get());
                for (Map.Entry<Long, String> entry : grantedResources.entrySet()) {
                    Long itemID = entry.getKey();
                    String resourceName = entry.getValue();
                    // check whether the role has the ALL permission on the item
                    boolean grantedAccessPermission = getGrantedPermissions(tokenRoleID.get(), itemID).contains("NAMEDCONNECTIONS_ALL");
                    // if so, insert the dependency unless it already exists
                    if (grantedAccessPermission) {
                        // The existence check keeps repeated calls from adding a second row for
                        // the same connection.
                        if (!appDependencyExists(appID, resourceName, category)) {
                            insertAppConnectionDependency(appID, resourceName, category);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps each granted item ID (column 1) to its resource name (column 3); a repeated ID keeps
     * the last name.
     */
    private Map<Long, String> getGrantedResources(UUID tokenRoleID, Long categoryID) throws SQLException {
        Map<Long, String> resources = new HashMap<>();
        try (ResultSet r = db_.listPermissionsForRole(tokenRoleID, categoryID)) {
            while (r.next()) {
                resources.put(r.getLong(1), r.getString(3));
            }
        }
        return resources;
    }

    /**
     * Collects permission names from column 1 of the role's grants on one item.
     */
    private List<?> getGrantedPermissions(UUID tokenRoleID, Long itemID) throws SQLException {
        List<String> permissions = new ArrayList<>();
        try (ResultSet r = db_.getAllGrantedItemPermissionsByRoleIDAndItemID(tokenRoleID, itemID)) {
            while (r.next()) {
                permissions.add(r.getString(1));
            }
        }
        return permissions;
    }

    /**
     * Reads the category ID from the first row, or returns empty when the name is unknown.
     */
    private Optional<Long> getCategoryID(String category) throws SQLException {
        try (ResultSet rs = db_.getCategoryIDByName(category)) {
            return rs.next() ? Optional.of(rs.getLong(1)) : Optional.empty();
        }
    }

    /**
     * Routes the insert to the dependency table of the given category; an unlisted category
     * inserts nothing.
     */
    private void insertAppConnectionDependency(UUID appID, String name, String category) throws SQLException {
        switch (category) {
            case "ServerApps": db_.insertDependencyForApp(appID, "CONNECTION", name); break;
            case "ServerAutomationApps": db_.insertDependencyForAutomationApp(appID, "CONNECTION", name); break;
            case "ServerARApps": db_.insertDependencyForARApp(appID, "CONNECTION", name); break;
        }
    }

    /**
     * Checks for an existing CONNECTION row in the server app or AR app tables; any other category
     * returns false.
     */
    private boolean appDependencyExists(UUID appID, String dependencyID, String category) throws SQLException {
        switch (category) {
        case "ServerApps": return db_.appDependencyExists(appID, "CONNECTION", dependencyID);
        case "ServerARApps": return db_.arAppDependencyExists(appID, "CONNECTION", dependencyID);
        }

        return false;
    }

    /**
     * The token value of the returned app stays encrypted.
     */
    @Override
    public IFMEServerAutomationApp getServerAutomationApp(UUID id) throws FMEServerException {
        return execute((Transaction<IFMEServerAutomationApp>) () -> {
            return getServerAutomationAppHelper(id, false);
        });
    }

    /**
     * Exact-name fetch; a missing name surfaces as the unchecked FMEServerRuntimeException thrown
     * by the helper.
     */
    @Override
    public IFMEServerAutomationApp getServerAutomationApp(String name) throws FMEServerException {
        return execute((Transaction<IFMEServerAutomationApp>) () -> {
            return getServerAutomationAppHelper(name);
        });
    }

    /**
     * Same as the ID fetch, except the token value is decrypted before it is returned.
     */
    @Override
    public IFMEServerAutomationApp getServerAutomationAppDecryptToken(UUID id) throws FMEServerException {
        return execute((Transaction<IFMEServerAutomationApp>) () -> {
            return getServerAutomationAppHelper(id, true);
        });
    }

    /**
     * Case-insensitive name lookup; no match gives NOT_FOUND naming the app.
     */
    @Override
    public UUID getServerAutomationAppIDCaseInsensitive(String name) throws FMEServerException {
        return execute((Transaction<UUID>) () -> {
            return getServerAutomationAppIDCaseInsensitiveHelper(name).orElseThrow(() -> new FMEServerException(FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResAutomationAppWithNameNotExist, name)));
        });
    }

    /**
     * Returns the UUID from the first case-insensitive match, or empty.
     */
    private Optional<UUID> getServerAutomationAppIDCaseInsensitiveHelper(String name) throws SQLException {
        try (ResultSet rs = db_.getAutomationAppIDByNameCaseInsensitive(name)) {
            if (rs.next()) {
                return Optional.of(db_.getUuid(rs, 1));
            }
            return Optional.empty();
        }
    }

    /**
     * Exact-name existence; any row counts.
     */
    @Override
    public boolean serverAutomationAppExists(String name) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> serverAutomationAppExistsHelper(name));
    }

    @Override
    public boolean serverAutomationAppExists(UUID id) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> serverAutomationAppExistsHelper(id));
    }

    /**
     * A false export result becomes NOT_FOUND for the type; these messages carry no app name.
     */
    @Override
    public void getServerAutomationAppFile(UUID id, IFMEServerAutomationApp.FileType type, File file) throws FMEServerException {
        boolean exported = exportAutomationAppFile(id, type, file);
        if (!exported) {
            switch (type) {
            case ICON: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAutomationAppIconNotExist));
            case HEADINGIMAGE: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAutomationAppHeadingImageNotExist));
            case FOOTER: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAutomationAppFooterImageNotExist));
            case FOOTERBANNER: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAutomationAppFooterBannerImageNotExist));
            case BANNER: throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAutomationAppBannerImageNotExist));
            default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAutomationAppUnsupportedFileType));
            }
        }
    }

    /**
     * Same byte limits as the other app kinds: 307200 for the icon and 1048576 for the other
     * images.
     */
    @Override
    public void updateServerAutomationAppFile(UUID id, IFMEServerAutomationApp.FileType type, File file) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            ensureServerAutomationAppExistsHelper(id);

            byte[] fileBytes;
            try {
                fileBytes = FileUtils.readFileToByteArray(file);
            } catch (IOException e) {
                throw new FMEServerException(e);
            }

            switch (type) {
            case ICON: ensureImageSizeLimit(file, 307200L, resBundle_.getMessage(kResAutomationAppIconTooLarge)); db_.updateAutomationAppIcon(id, fileBytes); break;
            case HEADINGIMAGE: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAutomationAppHeadingImageTooLarge)); db_.updateAutomationAppHeadingImage(id, fileBytes); break;
            case FOOTER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAutomationAppFooterImageTooLarge)); db_.updateAutomationAppFooterImage(id, fileBytes); break;
            case FOOTERBANNER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAutomationAppFooterBannerImageTooLarge)); db_.updateAutomationAppFooterBannerImage(id, fileBytes); break;
            case BANNER: ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(kResAutomationAppBannerImageTooLarge)); db_.updateAutomationAppBannerImage(id, fileBytes); break;
            default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAutomationAppUnsupportedFileType));
            }
        });
    }

    /**
     * Checks that the automation app exists, then deletes the chosen image.
     */
    @Override
    public void removeServerAutomationAppFile(UUID id, IFMEServerAutomationApp.FileType type) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            ensureServerAutomationAppExistsHelper(id);

            switch (type) {
            case ICON: db_.deleteAutomationAppIcon(id); break;
            case HEADINGIMAGE: db_.deleteAutomationAppHeadingImage(id); break;
            case FOOTER: db_.deleteAutomationAppFooterImage(id); break;
            case FOOTERBANNER: db_.deleteAutomationAppFooterBannerImage(id); break;
            case BANNER: db_.deleteAutomationAppBannerImage(id); break;
            default:
                throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAutomationAppUnsupportedFileType));
            }
        });
    }

    /**
     * Writes one automation app image to targetFile, or returns false when there is no row or the
     * column is null.
     */
    @Override
    public boolean exportAutomationAppFile(UUID id, IFMEServerAutomationApp.FileType type, File targetFile) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> {
            ensureServerAutomationAppExistsHelper(id);

            switch (type) {
            case ICON: try (ResultSet rs = db_.getAutomationAppIcon(id)) {
                return getFileHelper(rs, targetFile);
            } case HEADINGIMAGE: try (ResultSet rs = db_.getAutomationAppHeadingImage(id)) {
                return getFileHelper(rs, targetFile);
            } case FOOTER: try (ResultSet rs = db_.getAutomationAppFooterImage(id)) {
                return getFileHelper(rs, targetFile);
            } case FOOTERBANNER: try (ResultSet rs = db_.getAutomationAppFooterBannerImage(id)) {
                return getFileHelper(rs, targetFile);
            } case BANNER: try (ResultSet rs = db_.getAutomationAppBannerImage(id)) {
                return getFileHelper(rs, targetFile);
            } default: throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAutomationAppUnsupportedFileType));
            }
        });
    }

    /**
     * The yes-or-no form of the name checks: the conditions short-circuit in order and conflicts
     * return false instead of throwing.
     */
    @Override
    public boolean appNameValid(String name) throws FMEServerException {
        return execute((Transaction<Boolean>) () -> {
            return FMEServerUtils.isLegalName(name) && !getAppIDCaseInsensitiveHelper(name).isPresent()
                    && !appSuiteExistsCaseInsensitiveHelper(name) && !serverAutomationAppExistsCaseInsensitiveHelper(name)
                    && !arAppExistsCaseInsensitiveHelper(name);
        });
    }

    // COMMON HELPERS
    private Optional<UUID> getAppIDCaseInsensitiveHelper(String name) throws SQLException {
        // Returns the first case-insensitive match, which lets name checks catch clashes that
        // differ only in case.
        try (ResultSet rs = db_.getAppIDByNameCaseInsensitive(name)) {
            if (rs.next()) {
                return Optional.of(db_.getUuid(rs, 1));
            }
            return Optional.empty();
        }
    }

    /**
     * Turns a missing exact-name match into NOT_FOUND with the app-specific message.
     */
    private UUID ensureAppExistsHelper(String name) throws FMEServerException, SQLException {
        return getAppIdHelper(name).orElseThrow(() -> new FMEServerException(FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(kResAppsNotExist, name)));
    }

    /**
     * Exact-name lookup; the first row's column 1 is the UUID.
     */
    private Optional<UUID> getAppIdHelper(String name) throws SQLException {
        try (ResultSet rs = db_.getAppIDByName(name)) {
            if (rs.next()) {
                return Optional.of(db_.getUuid(rs, 1));
            }
            return Optional.empty();
        }
    }

    /**
     * A repository ID of -1 means no such repository and gives NOT_FOUND; the workspace is checked
     * only after that.
     */
    private void ensureRepositoryAndWorkspaceExistsHelper(String repository, String workspace) throws SQLException, FMEServerException {
        long repoID = db_.getRepositoryId(repository);
        if (repoID == -1) {
            throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepNotExist, repository));
        }

        ensureWorkspaceExistsHelper(repoID, workspace);
    }

    /**
     * The workspace is looked up within the given repository, so the same name in another
     * repository does not count.
     */
    private void ensureWorkspaceExistsHelper(long repositoryID, String workspace) throws SQLException, FMEServerException {
        if (!db_.getItemExists(repositoryID, workspace)) {
            throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepItemNotExist, workspace));
        }
    }

    /**
     * The error message does not include the service name.
     */
    private void ensureServiceExistsHelper(String serviceName) throws SQLException, FMEServerException {
        if (!db_.getServiceExists(serviceName)) {
            throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepServiceNotExist));
        }
    }

    /**
     * Matches the user name regardless of case and returns the first account ID found.
     */
    private Optional<UUID> getUserAccountIDHelper(String userName) throws SQLException {
        try (ResultSet rs = db_.getUserAccountIDByNameCaseInsensitive(userName)) {
            return rs.next() ? Optional.of(db_.getUuid(rs, 1)) : Optional.empty();
        }
    }

    /**
     * The limit is exclusive at the top: with 307200, a file of exactly 307200 bytes passes and
     * one of 307201 bytes fails.
     */
    private void ensureImageSizeLimit(File iconFile, long sizeLimit, String errorMessage)
            throws FMEServerException {
        if (iconFile.length() > sizeLimit) {
            throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, errorMessage);
        }
    }


    /**
     * Any row from the case-insensitive query counts as a clash.
     */
    private boolean appSuiteExistsCaseInsensitiveHelper(String name) throws SQLException {
        try (ResultSet rs = db_.getAppSuiteIDByNameCaseInsensitive(name)) {
            return rs.next();
        }
    }

    /**
     * Turns a missing suite name into NOT_FOUND with the suite message.
     */
    private UUID ensureAppSuiteExistsHelper(String name) throws FMEServerException, SQLException {
        return getAppSuiteIdHelper(name).orElseThrow(() -> new FMEServerException(FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(kResAppSuiteNotExist, name)));
    }

    /**
     * Exact-name lookup of the suite UUID from column 1.
     */
    private Optional<UUID> getAppSuiteIdHelper(String name) throws SQLException {
        try (ResultSet rs = db_.getAppSuiteIDByName(name)) {
            if (rs.next()) {
                return Optional.of(db_.getUuid(rs, 1));
            }
            return Optional.empty();
        }
    }

    /**
     * Requires the suite and a row from the link-image query for this link and suite, and returns
     * the suite ID for the caller's update.
     */
    private UUID ensureAppSuiteLinkExistsHelper(String suiteName, UUID linkID) throws FMEServerException, SQLException {
        UUID suiteID = ensureAppSuiteExistsHelper(suiteName);

        try (ResultSet rs = db_.getAppSuiteLinkImage(linkID, suiteID)) {
            if (!rs.next()) {
                throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppSuiteLinkImageNotExist, suiteName, linkID));
            }
        }

        return suiteID;
    }

    /**
     * APP and AUTOMATIONAPP links are resolved by name ignoring case, and the first unresolved one
     * throws UNPROCESSABLE_REQUEST. Links of any other type are not checked.
     */
    private AppSuiteLinkedApps ensureValidLinks(String suiteName, List<IFMEServerAppSuiteLink> links) throws SQLException, FMEServerException {
        AppSuiteLinkedApps linkedApps = new AppSuiteLinkedApps();
        for (IFMEServerAppSuiteLink link : links) {
            if (link.getLinkType() == IFMEServerAppSuiteLink.LinkType.APP) {
                Optional<UUID> appID = getAppIDCaseInsensitiveHelper(link.getLink());
                if (appID.isPresent()) {
                    linkedApps.linkedAppIDs.add(appID.get());
                } else {
                    throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                            resBundle_.getMessage(kResAppSuiteLinksAppNotExist, suiteName, link.getLink()));
                }
            } else if (link.getLinkType() == IFMEServerAppSuiteLink.LinkType.AUTOMATIONAPP) {
                Optional<UUID> appID = getServerAutomationAppIDCaseInsensitiveHelper(link.getLink());
                if (appID.isPresent()) {
                    linkedApps.linkedAutomationAppIDs.add(appID.get());
                } else {
                    throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                            resBundle_.getMessage(kResAppSuiteLinksAutomationAppNotExist, suiteName, link.getLink()));
                }
            }
        }

        return linkedApps;
    }

    /**
     * Import form of link resolution: names that do not resolve are left out of the result instead
     * of causing an error.
     */
    private AppSuiteLinkedApps extractLinks(List<IFMEServerAppSuiteLink> links) throws SQLException {
        AppSuiteLinkedApps linkedApps = new AppSuiteLinkedApps();

        for (IFMEServerAppSuiteLink link : links) {
            if (link.getLinkType() == IFMEServerAppSuiteLink.LinkType.APP) {
                getAppIDCaseInsensitiveHelper(link.getLink()).ifPresent(linkedApps.linkedAppIDs::add);
            } else if (link.getLinkType() == IFMEServerAppSuiteLink.LinkType.AUTOMATIONAPP) {
                getServerAutomationAppIDCaseInsensitiveHelper(link.getLink()).ifPresent(linkedApps.linkedAutomationAppIDs::add);
            }
        }

        return linkedApps;
    }

    /**
     * Case-insensitive existence check used for name clashes across the app kinds.
     */
    private boolean serverAutomationAppExistsCaseInsensitiveHelper(String name) throws SQLException {
        try (ResultSet rs = db_.getAutomationAppIDByNameCaseInsensitive(name)) {
            return rs.next();
        }
    }

    /**
     * Existence by ID is tested through the full-row query; any row counts.
     */
    private boolean serverAutomationAppExistsHelper(UUID id) throws SQLException {
        try (ResultSet rs = db_.getServerAutomationAppByID(id)) {
            return rs.next();
        }
    }

    /**
     * Exact-name existence through the full-row query.
     */
    private boolean serverAutomationAppExistsHelper(String name) throws SQLException {
        try (ResultSet rs = db_.getServerAutomationAppByName(name)) {
            return rs.next();
        }
    }

    /**
     * Turns a missing ID into NOT_FOUND; the message does not include the ID.
     */
    private void ensureServerAutomationAppExistsHelper(UUID id) throws FMEServerException, SQLException {
        if (!serverAutomationAppExistsHelper(id)) {
            throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAutomationAppNotExist));
        }
    }

    /**
     * Fetches the full row by ID and maps it, decrypting the token only when asked.
     */
    private IFMEServerAutomationApp getServerAutomationAppHelper(UUID id, boolean decryptToken) throws FMEServerException, SQLException {
        try (ResultSet rs = db_.getServerAutomationAppByID(id)) {
            if (!rs.next()) {
                throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAutomationAppNotExist));
            }

            return extractServerAutomationAppFromResultSet(rs, decryptToken);
        }
    }

    /**
     * Unlike the ID variant, a missing name is thrown as the unchecked FMEServerRuntimeException
     * with the server app message key.
     */
    private IFMEServerAutomationApp getServerAutomationAppHelper(String name) throws FMEServerException, SQLException {
        try (ResultSet rs = db_.getServerAutomationAppByName(name)) {
            if (!rs.next()) {
                throw new FMEServerRuntimeException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAppsNotExist, name));
            }

            return extractServerAutomationAppFromResultSet(rs, false);
        }
    }

    /**
     * Maps an automation row by position: 1 ID, 5 automation ID, 6 token name, 7 encrypted token
     * value, 17 owner, and 18 to 25 the styling fields. Styling strings are passed as read, so
     * they may be null.
     */
    private FMEServerAutomationApp extractServerAutomationAppFromResultSet(ResultSet rs, boolean decryptToken) throws SQLException, FMEServerException {
        UUID id = db_.getUuid(rs, 1);

        // token name is stored in plain text
        String tokenName = rs.getString(6);
        // token value is stored encrypted
        String tokenValue = StringUtils.isEmpty(tokenName) ? null : rs.getString(7);
        if (decryptToken) {
            tokenValue = db_.getEncryptionKeys(keyAccessor_).aesDecrypt(tokenValue);
        }

        // get permissions
        List<String> authorizedRoles = FMEAuthorizationHelper.getRolesPermitted(db_, "ServerAutomationApps", id.toString(),
                kAppAutomationRunPermissionName);
        // Same fmesuperuser exclusion as the other kinds, so that role is never sent back through
        // a later update.
        authorizedRoles.remove("fmesuperuser"); // exclude the fmesuperuser role when coming from server

        IFMEServerAppStyling styling = new FMEServerAppStyling(rs.getString(18), rs.getString(19), rs.getString(20),
                rs.getBoolean(21), rs.getBoolean(22), rs.getBoolean(23), rs.getBoolean(24), rs.getBoolean(25));

        // Parameters need one more query per app and are returned as stored.
        List<IFMEServerAutomationAppParameter> parameters = getAutomationAppParametersHelper(id);

        return new FMEServerAutomationApp(id, rs.getString(2), rs.getString(3), rs.getString(4), db_.getUuid(rs, 5), tokenName,
                tokenValue, rs.getTimestamp(8), rs.getBoolean(9), rs.getBoolean(10), db_.getUuid(rs, 11),
                rs.getBoolean(12), rs.getTimestamp(13), db_.getUuid(rs, 14),
                rs.getString(15), db_.getUuid(rs, 16), rs.getString(17), styling, authorizedRoles, parameters);
    }

    /**
     * One parameter per row; a null value becomes "".
     */
    private List<IFMEServerAutomationAppParameter> getAutomationAppParametersHelper(UUID automationAppID) throws SQLException {
        List<IFMEServerAutomationAppParameter> parameters = new ArrayList<>();
        try (ResultSet rs = db_.getAutomationAppParams(automationAppID)) {
            while (rs.next()) {
                parameters.add(new FMEServerAutomationAppParameter(
                        rs.getString(1), Optional.ofNullable(rs.getString(2)).orElse(""), rs.getBoolean(3)
                ));
            }
        }
        return parameters;
    }

    /**
     * Only existence is checked; nothing about the automation is read.
     */
    private void ensureAutomationExistsHelper(UUID automationID) throws SQLException, FMEServerException {
        if (!db_.automationExists(automationID)) {
            throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResAutomationNotFound));
        }
    }

    /**
     * When the name differs, it checks in its own transaction that the owner holds the new token,
     * then switches appToken to that name with tokenChanged set and returns a cleaner for the old
     * token. For example, "t1" to "t2" removes "t1" after the update; an empty new name leaves
     * everything unchanged.
     */
    private TokenCleaner getTokenCleaner(String tokenName, AppToken appToken) throws FMEServerException {
        if (hasAppTokenChanged(tokenName, appToken.tokenName)) {
            // ensure that the token with the new name exists for the token owner
            execute((TransactionWithoutReturn) () -> ensureServerAppTokenExists(tokenName, appToken.userName));

            // remove the old token after the app has been updated
            String tokenToRemove = appToken.tokenName;
            // The old name is copied to a local variable first, because appToken.tokenName is
            // overwritten on the next lines and the cleaner must remove the old token.
            TokenCleaner tokenCleaner = () -> removeUserToken(appToken.userName, tokenToRemove);
            appToken.tokenChanged = true;
            appToken.tokenName = tokenName;
            return tokenCleaner;
        }
        return () -> {
            // no token to clean
        };
    }

    /**
     * Rebuilds the automation app's dependencies: always an AUTOMATION row, plus USERTOKEN and
     * USERACCOUNT together when both resolve.
     */
    private void updateDependenciesForAutomationAppHelper(UUID automationAppID, UUID automationID, String userName, String tokenName) throws SQLException {
        // start clean
        db_.deleteDependenciesForAutomationApp(automationAppID);

        // add the automation workflow
        db_.insertDependencyForAutomationApp(automationAppID, "AUTOMATION", automationID.toString());

        // add the token id and the user account id associated with the token
        Optional<UUID> userId = getUserAccountIDHelper(userName);
        // Token and account must both resolve, or neither row is written.
        Optional<UUID> tokenId = db_.getUserTokenIDByName(userName, tokenName);
        if (userId.isPresent() && tokenId.isPresent()) {
            db_.insertDependencyForAutomationApp(automationAppID, "USERTOKEN", tokenId.get().toString());
            db_.insertDependencyForAutomationApp(automationAppID, "USERACCOUNT", userId.get().toString());
        }
    }

    /**
     * Loads the secured resource, sets the new owner, and saves it without touching any token.
     */
    private void updateOwner(UUID appID, String category, String newOwner) throws FMEServerException {
        IFMEApplicationResource appResource = securityManager_.getApplicationResource(category, appID.toString());
        appResource.setOwner(newOwner);
        securityManager_.updateApplicationResource(appResource, true);
    }

}
