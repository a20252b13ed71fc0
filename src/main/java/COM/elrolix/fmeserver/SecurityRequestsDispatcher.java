/*
 * Routes security requests to handlers and returns each reply as an encoded string. executeRequest
 * tests the request type against a chain of names. The matching branch declares the parameters it
 * expects on a decoder, reads them, checks the caller through shared ensure/has helpers, and calls
 * the main security manager, the LDAP or Azure manager, the authorization provider or the
 * dependency tracker. init must run after construction and before any request, because it creates
 * the managers, the LDAP connection map and the tracker that the branches use. A request type that
 * no branch returns for ends at the final exception.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEIdentity;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.security.FMELdapServerType;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServerStatus;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.automation.AutomationManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.DependencyTracker;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthenticationProvider;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.security.LdapConnectionMap;
import COM.elrolix.fmeserver.security.module.ILdapSearchConnection;
import COM.elrolix.fmeserver.streams.IStreamManager;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class SecurityRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants, IFMESecurityConstants
{
    /**
     * Decides every permission question in this class, either from a request credential or from an
     * identity with explicit security parameters and actions.
     */
    private final IFMEAuthorizationProvider authorizationProvider_;
    private final MessageLogger msgLogger_;
    /**
     * Log for LDAP managers and search connections; the constructor falls back to the general
     * message logger when no separate LDAP logger is supplied.
     */
    private final MessageLogger ldapLogger_;
    private final IFMEResourceBundle resBundle_;
    /**
     * Main security manager behind most non-LDAP requests; null until init has run, so
     * executeRequest and getSecurityManager depend on init being called first.
     */
    private ISecurityManager securityManager_;
    /**
     * LDAP-specific manager used for server definitions, links, imports and synchronization;
     * created in init next to the main manager but as a separate instance with its own logger.
     */
    private LdapSecurityManager ldapSecurity_;
    private AzureSecurityManager azureSecurity_;

    private final IFMEAuthenticationProvider authenticationProvider_;
    /**
     * Single worker thread handed to every LdapSearchServer the connection map creates, so work
     * those servers submit to it runs one task at a time rather than in parallel.
     */
    private final ExecutorService ldapExecutor_ = Executors.newSingleThreadExecutor();
    /**
     * Per-name cache of LDAP search connections; entries are refreshed with a server definition or
     * a lookup callback plus a millisecond timestamp, and the anonymous subclass built in init
     * acts as the factory.
     */
    private LdapConnectionMap<LdapSearchServer> ldapConnections_;
    /**
     * Computes which application resources depend on a given resource; built in init from the
     * automations, streams and main security manager.
     */
    private DependencyTracker dependencyTracker_;

    /**
     * Stores the collaborators only; nothing that needs the database exists until init is called.
     */
    SecurityRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger, MessageLogger ldapLogger, IFMEResourceBundle resourceBundle, IFMEAuthenticationProvider authenticationProvider)
    {
        super(resourceBundle);
        authorizationProvider_ = authorizationProvider;
        msgLogger_ = messageLogger;

        // A null LDAP logger is allowed and means LDAP messages go to the general message log.
        if (ldapLogger != null)
        {
            ldapLogger_ = ldapLogger;
        }
        else
        {
            ldapLogger_ = messageLogger;
        }

        resBundle_ = resourceBundle;

        authenticationProvider_ = authenticationProvider;
    }

    /**
     * Builds every manager and cache from the shared database pool, scheduler and encryption key
     * accessor, and always returns true. Calling it again replaces all managers and the connection
     * map, discarding any cached LDAP connections.
     */
    public boolean init(FMEServerDBConnectionPool db,
                        AutomationManager automations,
                        FMEStandbyScheduler scheduler,
                        IStreamManager streamManager,
                        IFMEEncryptionKeyAccessorDB keyAccessor)
    {
        // Create the azure and ldap security managers
        ldapSecurity_ = new LdapSecurityManager(db, ldapLogger_, resBundle_, scheduler, keyAccessor);
        // The Azure manager logs to the general log, while the LDAP manager above uses the LDAP
        // log.
        azureSecurity_ = new AzureSecurityManager(db, msgLogger_, resBundle_, scheduler, keyAccessor);

        // Create the main security manager with the ldap module
        securityManager_ = new LdapSecurityManager(db, msgLogger_, resBundle_, scheduler, keyAccessor);

        // Factory for cache misses: each new connection gets the stored server definition and its
        // update time, together with the shared executor, key accessor and database pool, so all
        // search servers share one worker thread.
        ldapConnections_ = new LdapConnectionMap<LdapSearchServer>() {
            @Override
            public LdapSearchServer createConnection(final String name, final IFMELdapServer server, long updated)
            {
                return new LdapSearchServer(server, updated, resBundle_, ldapLogger_,ldapExecutor_, keyAccessor, db);
            }
        };

        // Built last because it needs the main security manager assigned just above.
        dependencyTracker_ = new DependencyTracker(automations, streamManager, securityManager_);

        // There is no failing path; any exception from the constructors above propagates instead
        // of producing false.
        return true;
    }

    /*
     * Executes the request.
     */
    public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerAuthorizationException, FMEServerException
    {
        // Decoder and encoder wrap the same request. Every branch declares a parameter with
        // setParam before reading it, and the result is always the encoder's string or an
        // exception.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // does user account exist
        if (clientRequest.matchRequestType("SEC_USERACCOUNT_EXISTS"))
        {
            // The existence checks use the plain credential check instead of the Security-category
            // check, so a caller with general access can ask whether a name exists without
            // managing security.
            decoder.setParam("userAccountName", ParamType.STRING);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                throwAuthorizationException(decoder.getRequestCredential());
            String userName = decoder.getString("userAccountName");
            return encoder.encodeBoolean(securityManager_.userAccountExists(userName));
        }
        // does user with the user ID exist
        else if (clientRequest.matchRequestType("SEC_USERACCOUNT_EXISTS_BY_ID"))
        {
            decoder.setParam("userID", ParamType.UUID);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                throwAuthorizationException(decoder.getRequestCredential());
            // The decoder returns Object, so the declared UUID type is relied on for this cast.
            UUID id = (UUID) decoder.getParam("userID");
            return encoder.encodeBoolean(securityManager_.userAccountExists(id));
        }
        // does user role exist
        else if (clientRequest.matchRequestType("SEC_USERROLE_EXISTS"))
        {
            decoder.setParam("userRoleName", ParamType.STRING);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                throwAuthorizationException(decoder.getRequestCredential());
            String userRoleName = decoder.getString("userRoleName");
            return encoder.encodeBoolean(securityManager_.userRoleExists(userRoleName));
        }
        // does application resource exist
        else if (clientRequest.matchRequestType("SEC_APPRESOURCE_EXISTS"))
        {
            decoder.setParam("appResCategory", ParamType.STRING);
            decoder.setParam("appResourceName", ParamType.STRING);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                throwAuthorizationException(decoder.getRequestCredential());
            String appResourceCategory = decoder.getString("appResCategory");
            String appResourceName = decoder.getString("appResourceName");
            return encoder.encodeBoolean(securityManager_.applicationResourceExists(appResourceCategory, appResourceName));
        }
        // get user account
        else if (clientRequest.matchRequestType("SEC_GET_USERACCOUNT"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            // The name is read before the check because the check lets a caller without Security
            // permission read only the account whose name exactly matches the session user name.
            String userName = decoder.getString("userAccountName");

            ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            // Whatever the manager returns for the name is encoded as is; this branch raises no
            // not-found error of its own.
            return encoder.encode(securityManager_.getUserAccount(userName));
        }
        // get user account by id
        else if (clientRequest.matchRequestType("SEC_GET_USERACCOUNT_BY_ID"))
        {
            decoder.setParam("userID", ParamType.UUID);
            UUID userID = (UUID) decoder.getParam("userID");

            // Same self-or-Security rule as the name lookup, but the session user's UUID is
            // compared instead of the name.
            ensureManageSecurityPermissionsOrModifyingSelf(userID, decoder);

            return encoder.encode(securityManager_.getUserAccount(userID));
        }
        // get user role
        else if (clientRequest.matchRequestType("SEC_GET_USERROLE"))
        {
            decoder.setParam("userRoleName", ParamType.STRING);
            // Roles can be read only with Security-category permission; reading your own role is
            // not allowed here.
            ensureManageSecurityPermissions(decoder);
            String userRoleName = decoder.getString("userRoleName");

            return encoder.encode(securityManager_.getUserRole(userRoleName));
        }
        // get application resource
        else if (clientRequest.matchRequestType("SEC_GET_APPRESOURCE"))
        {
            decoder.setParam("appResCategory", ParamType.STRING);
            decoder.setParam("appResourceName", ParamType.STRING);
            String appResourceCategory = decoder.getString("appResCategory");
            String appResourceName = decoder.getString("appResourceName");
            // Security holders can fetch any resource; everyone else only receives a resource they
            // own, and gets an authorization failure otherwise (see
            // getPermittedApplicationResource).
            boolean hasManageSecurity = hasManageSecurityPermissions(decoder);
            FMEServerRequestCredential credentials = decoder.getRequestCredential();
            return encoder.encode(getPermittedApplicationResource(hasManageSecurity, credentials, appResourceCategory, appResourceName));
        }
        // get user accounts
        else if (clientRequest.matchRequestType("SEC_GET_USERACCOUNTS"))
        {
            decoder.setParam("userAccountLimit", ParamType.STRING);
            decoder.setParam("ldapServerName", ParamType.STRING);

            // Security permission is checked here, so the filter check below is told the
            // permission is already known and only verifies the LDAP server.
            ensureManageSecurityPermissions(decoder);

            String limitFilter = decoder.getString("userAccountLimit");
            String serverName = decoder.getStringNullable("ldapServerName");

            ensureValidFilterAndPermissions(serverName, decoder, true);

            // With no limit filter every account is fetched by passing 0 and the total count for
            // that server in the two range positions; for example, 42 accounts gives
            // getUserAccounts(0, 42, true, serverName).
            if (limitFilterNotExist(limitFilter))
                return encoder.encode(securityManager_.getUserAccounts(0, securityManager_.getNumUserAccounts(serverName), true, serverName));

            // Otherwise the filter string is parsed into two longs, passed in the same two
            // positions as the 0 and total above.
            long limitFilterParams[] = parseLimitFilterParams(limitFilter);

            return encoder.encode(securityManager_.getUserAccounts(limitFilterParams[0], limitFilterParams[1], true, serverName));
        }
        // get password history
        else if (clientRequest.matchRequestType("SEC_GET_PASSWORDHISTORY"))
        {
            decoder.setParam("userID", ParamType.UUID);
            UUID userID = (UUID) decoder.getParam("userID");

            ensureManageSecurityPermissionsOrModifyingSelf(userID, decoder);

            return encoder.encode(securityManager_.getPasswordHistory(userID, kPasswordHistoryMaxRecords));
        }
        // get user account summaries
        else if (clientRequest.matchRequestType("SEC_GET_USERACCOUNTSUMMARIES"))
        {
            decoder.setParam("userAccountLimit", ParamType.STRING);
            decoder.setParam("ldapServerName", ParamType.STRING);

            // Summaries are open to callers without Security permission as long as their own
            // account has sharing enabled; otherwise the request is refused.
            if (!hasManageSecurityPermissions(decoder))
                ensureUserHasSharingEnabled(decoder.getRequestCredential());

            String limitFilter = decoder.getString("userAccountLimit");
            String serverName = decoder.getStringNullable("ldapServerName");

            // Passing false makes a named LDAP server still require Security permission, so a
            // sharing-enabled user can list summaries only without a server filter. For example, a
            // blank ldapServerName passes, while "corp" without Security permission throws.
            ensureValidFilterAndPermissions(serverName, decoder, false);

            if (limitFilterNotExist(limitFilter))
                return encoder.encode(securityManager_.getUserAccounts(0, securityManager_.getNumUserAccounts(serverName), false, serverName));

            long limitFilterParams[] = parseLimitFilterParams(limitFilter);

            return encoder.encode(securityManager_.getUserAccounts(limitFilterParams[0], limitFilterParams[1], false, serverName));
        }
        // get user roles
        else if (clientRequest.matchRequestType("SEC_GET_USERROLES"))
        {
            decoder.setParam("userRoleLimit", ParamType.STRING);
            decoder.setParam("ldapServerName", ParamType.STRING);

            // Full role listings need Security permission, unlike the summary variant below.
            ensureManageSecurityPermissions(decoder);

            String limitFilter = decoder.getString("userRoleLimit");
            String serverName = decoder.getStringNullable("ldapServerName");

            ensureValidFilterAndPermissions(serverName, decoder, true);

            if (limitFilterNotExist(limitFilter))
                return encoder.encode(securityManager_.getUserRoles(0, securityManager_.getNumUserRoles(serverName), true, serverName));

            long limitFilterParams[] = parseLimitFilterParams(limitFilter);

            return encoder.encode(securityManager_.getUserRoles(limitFilterParams[0], limitFilterParams[1], true, serverName));
        }
        // get user role summaries
        else if (clientRequest.matchRequestType("SEC_GET_USERROLESUMMARIES"))
        {
            decoder.setParam("userRoleLimit", ParamType.STRING);
            decoder.setParam("ldapServerName", ParamType.STRING);

            // Same sharing rule as account summaries: non-Security callers need sharing enabled on
            // their own account.
            if (!hasManageSecurityPermissions(decoder))
                ensureUserHasSharingEnabled(decoder.getRequestCredential());

            String limitFilter = decoder.getString("userRoleLimit");
            String serverName = decoder.getStringNullable("ldapServerName");

            // false here means a named LDAP server filter still requires Security permission from
            // sharing-only callers.
            ensureValidFilterAndPermissions(serverName, decoder, false);

            if (limitFilterNotExist(limitFilter))
                return encoder.encode(securityManager_.getUserRoles(0, securityManager_.getNumUserRoles(serverName), false, serverName));

            long limitFilterParams[] = parseLimitFilterParams(limitFilter);

            return encoder.encode(securityManager_.getUserRoles(limitFilterParams[0], limitFilterParams[1], false, serverName));
        }
        // get app resources
        else if (clientRequest.matchRequestType("SEC_GET_APPRESOURCES"))
        {
            decoder.setParam("appResCategory", ParamType.STRING);
            decoder.setParam("appResourceLimit", ParamType.LONG);
            decoder.setParam("appResourceOffset", ParamType.LONG);
            // The limit and offset are declared as LONG, so the casts unbox the decoded values
            // directly.
            String category = (String) decoder.getParam("appResCategory");
            long limit = (long) decoder.getParam("appResourceLimit");
            long offset = (long) decoder.getParam("appResourceOffset");

            // If either value is -1 both are reset, so a request with limit 50 and offset -1 is
            // served as limit 100 and offset 0; the 50 is discarded.
            if (limit == -1 || offset == -1)
            {
                limit = 100;
                offset = 0;
            }

            // Callers without Security permission see only resources whose owner is their own user
            // ID, in the same category and range.
            if (!hasManageSecurityPermissions(decoder))
            {
                UUID owner = decoder.getRequestCredential().getIdentity().getId();

                return encoder.encode(securityManager_.getApplicationResourcesByOwnerAndCategory(owner, category, limit, offset));
            }
            else
            {
                return encoder.encode(securityManager_.getApplicationResourcesByCategory(category, limit, offset));
            }
        }
        else if (clientRequest.matchRequestType("SEC_GET_NUMAPPRESOURCES"))
        {
            decoder.setParam("appResCategory", ParamType.STRING);
            String category = (String) decoder.getParam("appResCategory");

            // The count follows the same split as the listing: Security holders count the whole
            // category, others only their own resources.
            if (!hasManageSecurityPermissions(decoder))
            {
                UUID owner = decoder.getRequestCredential().getIdentity().getId();

                return encoder.encodeLong(securityManager_.getNumApplicationResourcesByOwnerAndCategory(owner, category));
            }
            else
            {
                return encoder.encodeLong(securityManager_.getNumApplicationResourcesByCategory(category));
            }
        }
        else if (clientRequest.matchRequestType("SEC_GET_ACCESSIBLERESOURCES"))
        {
            decoder.setParam("username", ParamType.STRING);
            // A missing username means the caller asks about themselves with the session identity
            // and no further check.
            String userName = decoder.getStringNullable("username");

            IFMEIdentity identity = decoder.getIdentity();
            if (userName != null)
            {
                // Naming a user requires either Security permission for this action or a
                // user-scoped permission on that name; the answer is then computed for an identity
                // built from the stored account rather than the session.
                ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_GET_ACCESSIBLERESOURCES", decoder);
                identity = createUserIdentity(userName);
            }

            return encoder.encode(securityManager_.getAccessibleResources(identity));
        }
        // get user token applicaiton resources
        else if (clientRequest.matchRequestType("SEC_GET_TOKENRESOURCES"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);
            String tokenName = decoder.getString("userTokenName");
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            // The typed name is replaced by the stored spelling of an enabled account that matches
            // ignoring case, for example "ADMIN" becomes "admin"; without a match the typed name
            // is kept.
            userName = lookupEnabledAccountCaseInsensitive(userName);

            // The self check runs after the case lookup, so a user who types their own name in a
            // different case still matches the session name exactly.
            ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            return encoder.encode(securityManager_.getTokenResources(userName, tokenName));
        }
        // get dependencies for permissions
        else if (clientRequest.matchRequestType("SEC_GET_APPRESOURCEDEPS"))
        {
            decoder.setParam("appResCategory", ParamType.STRING);
            decoder.setParam("appResourceName", ParamType.STRING);
            decoder.setParam("permissionNames", ParamType.STRINGLIST);
            String appResourceCategory = decoder.getString("appResCategory");
            String appResourceName = decoder.getString("appResourceName");
            // hasManageSecurityPermissions also sets the Security category on the decoder's
            // security parameters before asking the provider.
            boolean hasManageSecurity = hasManageSecurityPermissions(decoder);
            FMEServerRequestCredential credentials = decoder.getRequestCredential();

            // Called only for its check: a caller without Security permission who does not own the
            // resource gets an authorization exception here; the returned resource is not used.
            getPermittedApplicationResource(hasManageSecurity, credentials, appResourceCategory, appResourceName);

            List<IFMEApplicationResource> dependencies = dependencyTracker_.getDependenciesForResource(
                    appResourceCategory,
                    appResourceName,
                    (List) decoder.getParam("permissionNames"));

            return encoder.encode(dependencies);
        }
        // get dependencies for roles
        if (clientRequest.matchRequestType("SEC_GET_APPRESOURCEDEPS_UPDATED"))
        {
            decoder.setParam("appResCategory", ParamType.STRING);
            decoder.setParam("appResourceName", ParamType.STRING);
            decoder.setParam("rolePermissions", ParamType.STRINGMAP);

            String appResourceCategory = decoder.getString("appResCategory");
            String appResourceName = decoder.getString("appResourceName");
            boolean hasManageSecurity = hasManageSecurityPermissions(decoder);
            FMEServerRequestCredential credentials = decoder.getRequestCredential();
            // The session user name is captured for the owner filter applied below.
            String user = credentials.getIdentity().getUserName();

            // Same ownership gate as the permission-dependency request: non-owners without
            // Security permission are rejected before the tracker runs.
            getPermittedApplicationResource(hasManageSecurity, credentials, appResourceCategory, appResourceName);

            List<IFMEApplicationResource> dependencies = dependencyTracker_.getDependenciesForRoles(
                    appResourceCategory,
                    appResourceName,
                    (Map) decoder.getParam("rolePermissions"));

            // Unless the user has Security/Manage Security permission, remove any
            // dependencies which they don't own.
            if (!hasManageSecurity)
                dependencies.removeIf(it -> !it.getOwner().equals(user));

            return encoder.encode(dependencies);
        }
        // update token resource
        else if (clientRequest.matchRequestType("SEC_UPDATE_TOKENRESOURCE"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);
            decoder.setParam("appResourceObject", ParamType.IFMEAPPLICATIONRESOURCE);
            IFMEApplicationResource resource = (IFMEApplicationResource) decoder.getParam("appResourceObject");
            String tokenName = decoder.getString("userTokenName");
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            // Token owner names are normalized case-insensitively before the self-or-Security
            // check, as in the other token-resource branches.
            userName = lookupEnabledAccountCaseInsensitive(userName);

            ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);
            // Even an allowed caller may grant the token only permissions they themselves hold on
            // that resource; any extra permission fails the whole request.
            ensureTokenResourcePermissionsSpecifiedAllowed(resource, decoder);

            securityManager_.updateTokenResourcePermissions(userName, tokenName, resource);
            return encoder.encodeVoid();
        }
        // delete token resource permission
        else if (clientRequest.matchRequestType("SEC_REMOVE_TOKENRESOURCE"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);
            decoder.setParam("appResCategoryName", ParamType.STRING);
            decoder.setParam("appResourceName", ParamType.STRING);
            String tokenName = decoder.getString("userTokenName");
            String categoryName = decoder.getString("appResCategoryName");
            String resourceName = decoder.getString("appResourceName");
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            // Removal needs only the self-or-Security check; unlike updates, no permission subset
            // check applies.
            userName = lookupEnabledAccountCaseInsensitive(userName);

            ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            securityManager_.removeTokenResourcePermissions(userName, tokenName, categoryName, resourceName);
            return encoder.encodeVoid();
        }
        // add user account
        else if (clientRequest.matchRequestType("SEC_ADD_USERACCOUNT"))
        {
            decoder.setParam("userAccountObject", ParamType.IFMEUSERACCOUNT);

            // check admin permisison, only allow manage security permission to change accounts
            ensureManageSecurityPermissions(decoder);

            IFMEUserAccount userAccount = (IFMEUserAccount) decoder.getParam("userAccountObject");
            // The account returned by the manager, not the decoded one, is used for the event and
            // the reply, so any values the manager sets are reflected in both.
            IFMEUserAccount account = securityManager_.addUserAccount(userAccount);

            // A user-created system event is submitted with a header built from the stored account
            // and the acting identity and an empty body, then the stored user name is returned.
            Map<String, String> header = FMENotificationManager.createUserMessage("SYSTEMEVENT_USER_CREATE", account, decoder.getIdentity());
            String body = "";
            FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_USER_CREATE", header, body, msgLogger_);
            return encoder.encodeString(account.getUserName());
        }
        // add user role
        else if (clientRequest.matchRequestType("SEC_ADD_USERROLE"))
        {
            decoder.setParam("userRoleObject", ParamType.IFMEUSERROLE);
            decoder.setParam("userRoleAllCatPerms", ParamType.BOOLEAN);

            // check admin permisison, only allow manage security permission to change accounts
            ensureManageSecurityPermissions(decoder);

            IFMEUserRole userRole = (IFMEUserRole) decoder.getParam("userRoleObject");
            // The flag is optional: a missing value counts as true, so only an explicit false
            // creates the role with false as the second argument.
            Boolean allCategoryPermissions = (Boolean) decoder.getParamNullable("userRoleAllCatPerms");

            if (allCategoryPermissions == null || allCategoryPermissions)
                return encoder.encodeString(securityManager_.addUserRole(userRole, true));

            return encoder.encodeString(securityManager_.addUserRole(userRole, false));
        }
        // add app resource
        else if (clientRequest.matchRequestType("SEC_ADD_APPRESOURCE"))
        {
            decoder.setParam("appResourceObject", ParamType.IFMEAPPLICATIONRESOURCE);

            ensureManageSecurityPermissions(decoder);
            IFMEApplicationResource appResource = (IFMEApplicationResource) decoder.getParam("appResourceObject");
            IFMEIdentity identity = decoder.getIdentity();

            // The caller's user ID is passed as the owner of the new resource.
            securityManager_.addApplicationResource(identity.getId(), appResource);
            return encoder.encodeVoid();
        }
        // update user account
        else if (clientRequest.matchRequestType("SEC_UPDATE_USERACCOUNT"))
        {
            decoder.setParam("userAccountObject", ParamType.IFMEUSERACCOUNT);
            decoder.setParam("userToken", ParamType.STRING);

            // check admin permisison, only allow manage security permission to change accounts
            ensureManageSecurityPermissions(decoder);

            IFMEUserAccount userAccount = (IFMEUserAccount) decoder.getParam("userAccountObject");
            // The token value is optional and is passed to the manager as null when absent.
            String tokenValue = decoder.getStringNullable("userToken");
            IFMEUserAccount account = securityManager_.updateUserAccountByName(userAccount, tokenValue);

            // Same event pattern as account creation, using the update event name and the account
            // the manager returned.
            Map<String, String> header = FMENotificationManager.createUserMessage("SYSTEMEVENT_USER_UPDATE", account, decoder.getIdentity());
            String body = "";
            FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_USER_UPDATE", header, body, msgLogger_);
            return encoder.encodeString(account.getUserName());
        }
        // update user role
        else if (clientRequest.matchRequestType("SEC_UPDATE_USERROLE"))
        {
            decoder.setParam("userRoleObject", ParamType.IFMEUSERROLE);

            // check admin permisison, only allow manage security permission to change roles
            ensureManageSecurityPermissions(decoder);

            IFMEUserRole userRole = (IFMEUserRole) decoder.getParam("userRoleObject");
            return encoder.encodeString(securityManager_.updateUserRoleByName(userRole));
        }
        // update app resource
        else if (clientRequest.matchRequestType("SEC_UPDATE_APPRESOURCE"))
        {
            decoder.setParam("appResourceObject", ParamType.IFMEAPPLICATIONRESOURCE);

            IFMEApplicationResource appResource = (IFMEApplicationResource) decoder.getParam("appResourceObject");
            // Despite its name, this holds the session user's UUID, which serves as the owner key
            // for the ownership lookup below.
            UUID sessionUserName = decoder.getRequestCredential().getIdentity().getId();

            if (!hasManageSecurityPermissions(decoder))
            {
                // A caller without Security permission may update only a resource they already own
                // with the same category and name; if none is found the request is refused before
                // the update.
                IFMEApplicationResource appRes = securityManager_.getApplicationResource(sessionUserName, appResource.getCategory(), appResource.getName());

                if (appRes == null)
                    throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encodeString(securityManager_.updateApplicationResource(appResource, true));
        }
        // remove user account
        else if (clientRequest.matchRequestType("SEC_REMOVE_USERACCOUNT"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userAccountOwner", ParamType.STRING);

            // check admin permisison, only allow manage security permission to delete accounts
            ensureManageSecurityPermissions(decoder);

            String userName = decoder.getString("userAccountName");
            String owner = decoder.getStringNullable("userAccountOwner");
            // The owner defaults to the session user name when the request does not supply one.
            if (owner == null)
                owner = decoder.getIdentity().getUserName();

            // Deleting the session's own account is refused before the manager is called; the name
            // comparison is exact and case-sensitive.
            ensureNotModifyingSelf(userName, decoder.getRequestCredential().getIdentity());

            IFMEUserAccount account = securityManager_.removeUserAccount(owner, userName);

            // The delete event is sent only when the manager returns the removed account, and the
            // reply is true exactly in that case.
            if (account != null)
            {
                Map<String, String> header = FMENotificationManager.createUserMessage("SYSTEMEVENT_USER_DELETE", account, decoder.getIdentity());
                String body = "";
                FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_USER_DELETE", header, body, msgLogger_);
            }

            return encoder.encodeBoolean(account != null);
        }
        // delete user role
        else if (clientRequest.matchRequestType("SEC_REMOVE_USERROLE"))
        {
            decoder.setParam("userRoleName", ParamType.STRING);

            // check admin permisison, only allow manage security permission to change roles
            ensureManageSecurityPermissions(decoder);

            String userRoleName = decoder.getString("userRoleName");

            return encoder.encodeBoolean(securityManager_.removeUserRole(userRoleName));
        }
        // delete app resource
        else if (clientRequest.matchRequestType("SEC_REMOVE_APPRESOURCE"))
        {
            decoder.setParam("appResCategory", ParamType.STRING);
            decoder.setParam("appResourceName", ParamType.STRING);

            ensureManageSecurityPermissions(decoder);

            String appResourceCategory = decoder.getString("appResCategory");
            String appResourceName = decoder.getString("appResourceName");

            return encoder.encodeBoolean(securityManager_.removeApplicationResource(appResourceCategory, appResourceName));
        }
        // update user password
        else if (clientRequest.matchRequestType("SEC_UPDATE_USERACCOUNT_PASSWORD"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userAccountPassword", ParamType.STRING);
            decoder.setParam("userAccountPasswordNew", ParamType.STRING);
            decoder.setParam("userToken", ParamType.STRING);

            String userName = decoder.getString("userAccountName");
            String userPassword = decoder.getString("userAccountPassword");
            String userPasswordNew = decoder.getString("userAccountPasswordNew");
            String tokenValue = decoder.getStringNullable("userToken");

            // Users may change their own password without Security permission; the current
            // password and optional token are passed on to the manager with the new one.
            ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            return encoder.encodeBoolean(securityManager_.updateUserAccountPassword(userPasswordNew, userName, userPassword, tokenValue));
        }
        // update user accounts email
        else if (clientRequest.matchRequestType("SEC_UPDATE_USERACCOUNT_EMAIL"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userAccountEmail", ParamType.STRING);
            decoder.setParam("userAccountPassword", ParamType.STRING);

            String userName = decoder.getString("userAccountName");
            String email = decoder.getString("userAccountEmail");
            String password = decoder.getString("userAccountPassword");
            // The client ID and the authentication provider are passed to the manager together
            // with the password for the email change.
            String clientID = decoder.getClientID();

            ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            return encoder.encodeBoolean(securityManager_.updateUserAccountEmail(userName, email, password, clientID, authenticationProvider_));
        }
        // update is enabled
        else if (clientRequest.matchRequestType("SEC_UPDATE_USERACCOUNT_IS_ENABLED"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userAccountIsEnabled", ParamType.BOOLEAN);

            // check admin permisison, only allow manage security permission to change accounts
            ensureManageSecurityPermissions(decoder);

            String userName = decoder.getString("userAccountName");
            boolean enabled = decoder.getBoolean("userAccountIsEnabled");

            // Only disabling is blocked for the session's own account; re-enabling your own
            // account passes this check.
            if (!enabled)
                ensureNotModifyingSelf(userName, decoder.getRequestCredential().getIdentity());

            // An update event is submitted for every successful call, whether the account was
            // enabled or disabled.
            IFMEUserAccount account = securityManager_.updateUserAccountIsEnabled(userName, enabled);

            Map<String, String> header = FMENotificationManager.createUserMessage("SYSTEMEVENT_USER_UPDATE", account, decoder.getIdentity());
            String body = "";
            FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_USER_UPDATE", header, body, msgLogger_);
            return encoder.encodeVoid();
        }
        // update user token is enabled
        else if (clientRequest.matchRequestType("SEC_UPDATE_USERTOKEN_IS_ENABLED"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);
            decoder.setParam("userTokenIsEnabled", ParamType.BOOLEAN);

            String userName = decoder.getString("userAccountName");

            // Toggling a token needs either Security permission for this action or a user-scoped
            // permission on the account name; the name is not normalized for case here.
            ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_UPDATE_USERTOKEN_IS_ENABLED", decoder);

            String tokenName = decoder.getString("userTokenName");
            boolean enabled = decoder.getBoolean("userTokenIsEnabled");

            securityManager_.updateUserTokenIsEnabled(userName, tokenName, enabled);
            return encoder.encodeVoid();
        }
        // update password change needed
        else if (clientRequest.matchRequestType("SEC_UPDATE_USERACCOUNT_PASSWORD_CHANGE_NEEDED"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userPasswordChangeNeeded", ParamType.BOOLEAN);

            ensureManageSecurityPermissions(decoder);

            String username = decoder.getString("userAccountName");
            boolean passwordChangeNeeded = decoder.getBoolean("userPasswordChangeNeeded");

            // Unlike the Security check above, this rule is independent of permissions: even an
            // administrator cannot change their own password-change flag, compared by exact user
            // name.
            if (decoder.getIdentity().getUserName().equals(username))
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResSecCurrentAccountPasswordChangeNeededCannotBeModified, new Object[]{username}));

            securityManager_.updateUserAccountPasswordChangeNeeded(username, passwordChangeNeeded);
            return encoder.encodeVoid();
        }
        // update all password change needed
        else if (clientRequest.matchRequestType("SEC_UPDATE_USERACCOUNTS_PASSWORD_CHANGE_NEEDED"))
        {
            decoder.setParam("userPasswordChangeNeeded", ParamType.BOOLEAN);

            ensureManageSecurityPermissions(decoder);

            boolean passwordChangeNeeded = decoder.getBoolean("userPasswordChangeNeeded");

            // The acting user's name is passed along with the flag to the bulk update.
            String username = decoder.getIdentity().getUserName();

            securityManager_.updateAllSystemUserAccountPasswordChangeNeeded(username, passwordChangeNeeded);
            return encoder.encodeVoid();
        }
        // disable tokens on logout
        else if (clientRequest.matchRequestType("SEC_DISABLE_LOGIN_SESSION_TOKENS"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userTokenPrefix", ParamType.STRINGLIST);
            decoder.setParam("userTokenExempt", ParamType.STRING);

            String userName = decoder.getString("userAccountName");
            // This branch skips the Security-category shortcut and requires a user-scoped
            // permission on the named account, reusing the token-enable action name for that
            // check.
            ensureRequestOwnResource(userName, "SEC_UPDATE_USERTOKEN_IS_ENABLED", decoder);
            List<String> prefixes = (List<String>) decoder.getParam("userTokenPrefix");
            // The exempt token name is read with the non-nullable getter, unlike optional values
            // elsewhere in this method.
            String exempt = decoder.getString("userTokenExempt");

            securityManager_.disableLoginSessionTokens(userName, prefixes, exempt);
            return encoder.encodeVoid();
        }
        // get num user accounts
        else if (clientRequest.matchRequestType("SEC_GET_NUMUSERACCOUNTS"))
        {
            decoder.setParam("ldapServerName", ParamType.STRING);

            String serverName = decoder.getStringNullable("ldapServerName");

            // Counting needs no permission when the server name is blank; naming a server requires
            // Security permission and an existing LDAP server.
            ensureValidFilterAndPermissions(serverName, decoder, false);

            return encoder.encodeLong(securityManager_.getNumUserAccounts(serverName));
        }
        // get num user roles
        else if (clientRequest.matchRequestType("SEC_GET_NUMUSERROLES"))
        {
            decoder.setParam("ldapServerName", ParamType.STRING);

            String serverName = decoder.getStringNullable("ldapServerName");

            ensureValidFilterAndPermissions(serverName, decoder, false);

            return encoder.encodeLong(securityManager_.getNumUserRoles(serverName));
        }
        // get user token
        else if (clientRequest.matchRequestType("SEC_GET_USERTOKEN"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);

            String userTokenName = decoder.getString("userTokenName");
            String userName = decoder.getString("userAccountNameCaseInsensitive");

            // The case-insensitive lookup runs only when no token name was given; with a token
            // name, the user name is used exactly as sent.
            if (userTokenName == null)
                userName = lookupEnabledAccountCaseInsensitive(userName);

            ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_GET_USERTOKEN", decoder);

            return encoder.encode(securityManager_.getUserToken(userName, userTokenName));
        }
        // get user tokens
        else if (clientRequest.matchRequestType("SEC_GET_USERTOKENS"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userTokenLimit", ParamType.STRING);
            decoder.setParam("userTokenType", ParamType.STRING);
            decoder.setParam("userTokenExpired", ParamType.STRING);
            decoder.setParam("userTokenSort", ParamType.STRING);
            String userName = decoder.getString("userAccountName");
            // An empty user name means tokens are not limited to one user, so Security permission
            // is mandatory; otherwise the caller may use a user-scoped permission on that name.
            if (StringUtils.isEmpty(userName))
                ensureManageSecurityPermissions(decoder);
            else
                ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_GET_USERTOKENS", decoder);

            String limitFilter = decoder.getString("userTokenLimit");
            // An unknown token type string becomes null, the same as an absent one, while an
            // expired value other than true or false raises an exception.
            FMETokenType tokenType = parseTokenTypeParam(decoder.getStringNullable("userTokenType"));
            Boolean expired = parseTokenExpiredParam(decoder.getStringNullable("userTokenExpired"));
            String sort = decoder.getStringNullable("userTokenSort");

            // Without a limit filter the unpaged overload is used; with one, the two parsed longs
            // are passed as the final arguments.
            if (limitFilterNotExist(limitFilter))
            {
                List<IFMEUserToken> tokens = securityManager_.getUserTokens(userName, tokenType, expired, sort);
                return encoder.encode(tokens);
            }
            long limitFilterParams[] = parseLimitFilterParams(limitFilter);

            List<IFMEUserToken> tokens = securityManager_.getUserTokens(userName, tokenType, expired, sort, limitFilterParams[0], limitFilterParams[1]);

            return encoder.encode(tokens);
        }
        // get num user tokens
        else if(clientRequest.matchRequestType("SEC_GET_NUMUSERTOKENS"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userTokenType", ParamType.STRING);
            decoder.setParam("userTokenExpired", ParamType.STRING);
            String userName = decoder.getString("userAccountName");
            // Same rule as the token listing: an empty user name requires Security permission.
            if (StringUtils.isEmpty(userName))
                ensureManageSecurityPermissions(decoder);
            else
                ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_GET_NUMUSERTOKENS", decoder);

            FMETokenType tokenType = parseTokenTypeParam(decoder.getStringNullable("userTokenType"));
            Boolean expired = parseTokenExpiredParam(decoder.getStringNullable("userTokenExpired"));

            return encoder.encodeLong(securityManager_.getNumUserTokens(userName, tokenType, expired));
        }
        // add user token
        else if (clientRequest.matchRequestType("SEC_ADD_USERTOKEN"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenObject", ParamType.IFMEUSERTOKEN);
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            // The stored spelling of an enabled account replaces the typed name before the
            // permission check and the add.
            userName = lookupEnabledAccountCaseInsensitive(userName);

            ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_ADD_USERTOKEN", decoder);

            IFMEUserToken userToken = (IFMEUserToken) decoder.getParam("userTokenObject");
            return encoder.encodeString(securityManager_.addUserToken(userName, userToken));
        }
        // update user token
        else if (clientRequest.matchRequestType("SEC_UPDATE_USERTOKEN"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenObject", ParamType.IFMEUSERTOKEN);
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            userName = lookupEnabledAccountCaseInsensitive(userName);

            ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_UPDATE_USERTOKEN", decoder);

            IFMEUserToken userToken = (IFMEUserToken) decoder.getParam("userTokenObject");

            return encoder.encodeString(securityManager_.updateUserToken(userName, userToken));
        }
        // delete user token
        else if (clientRequest.matchRequestType("SEC_REMOVE_USERTOKEN"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            userName = lookupEnabledAccountCaseInsensitive(userName);

            ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_REMOVE_USERTOKEN", decoder);

            // user may be empty string indicating we should remove all tokens
            // in that case do not try to get a token name
            if (userName.isEmpty())
                return encoder.encodeBoolean(securityManager_.removeAllUserTokens());

            // The token name is read only in the per-user path and is optional, selecting between
            // the two removal overloads below.
            String userTokenName = decoder.getStringNullable("userTokenName");

            // if no token name delete all tokens for user
            if (userTokenName == null)
                return encoder.encodeBoolean(securityManager_.removeUserToken(userName));
            else // otherwise delete just the one matching the name
                return encoder.encodeBoolean(securityManager_.removeUserToken(userName, userTokenName));
        }
        // does user token exists
        else if (clientRequest.matchRequestType("SEC_USERTOKEN_EXISTS"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            userName = lookupEnabledAccountCaseInsensitive(userName);

            // Existence of a token is checked only after the caller passes the self-or-Security
            // test for that account.
            ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_USERTOKEN_EXISTS", decoder);

            String tokenName = decoder.getString("userTokenName");
            return encoder.encodeBoolean(securityManager_.userTokenExists(userName, tokenName));
        }
        // get app resource categories
        else if (clientRequest.matchRequestType("SEC_GET_APPRESCATEGORIES"))
        {
            // Listing all categories, like counting them, requires Security permission.
            ensureManageSecurityPermissions(decoder);
            return encoder.encode(securityManager_.getCategories());
        }
        // get accessible app resource categories
        else if (clientRequest.matchRequestType("SEC_GET_ACCESSIBLECATEGORIES"))
        {
            decoder.setParam("username", ParamType.STRING);
            // As with accessible resources, omitting the username answers for the session identity
            // with no extra check.
            String userName = decoder.getStringNullable("username");

            IFMEIdentity identity = decoder.getIdentity();
            if (userName != null)
            {
                ensureManageSecurityPermissionsOrRequestOwnResource(userName, "SEC_GET_ACCESSIBLECATEGORIES", decoder);
                identity = createUserIdentity(userName);
            }

            return encoder.encode(securityManager_.getAccessibleCategories(identity));
        }
        // get user token app resource categories
        else if (clientRequest.matchRequestType("SEC_GET_TOKENCATEGORIES"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);
            String tokenName = decoder.getString("userTokenName");
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            // Category token operations normalize the account name and apply the self-or-Security
            // rule, like the resource token operations.
            userName = lookupEnabledAccountCaseInsensitive(userName);

            ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            return encoder.encode(securityManager_.getTokenCategories(userName, tokenName));
        }
        // update user token app resource category
        else if (clientRequest.matchRequestType("SEC_UPDATE_TOKENCATEGORY"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);
            decoder.setParam("appResCategoryObject", ParamType.IFMECATEGORY);
            String tokenName = decoder.getString("userTokenName");
            IFMECategory category = (IFMECategory) decoder.getParam("appResCategoryObject");
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            userName = lookupEnabledAccountCaseInsensitive(userName);

            ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            // ensure that the permissions specified are a subset of those currently granted to the session user
            ensureTokenCategoryPermissionsSpecifiedAllowed(category, decoder);

            securityManager_.updateTokenCategoryPermissions(userName, tokenName, category);
            return encoder.encodeVoid();
        }
        // delete token category permission
        else if (clientRequest.matchRequestType("SEC_REMOVE_TOKENCATEGORY"))
        {
            decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
            decoder.setParam("userTokenName", ParamType.STRING);
            decoder.setParam("appResCategoryName", ParamType.STRING);
            String tokenName = decoder.getString("userTokenName");
            String categoryName = decoder.getString("appResCategoryName");
            String userName = decoder.getString("userAccountNameCaseInsensitive");
            userName = lookupEnabledAccountCaseInsensitive(userName);

            // Removing a category permission from a token skips the subset check used when
            // updating one.
            ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            securityManager_.removeTokenCategoryPermissions(userName, tokenName, categoryName);
            return encoder.encodeVoid();
        }
        // does app resource category exitst
        else if (clientRequest.matchRequestType("SEC_APPRESCATEGORY_EXISTS"))
        {
            decoder.setParam("appResCategoryName", ParamType.STRING);
            // Category existence uses the plain credential check, like the other exists requests.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                throwAuthorizationException(decoder.getRequestCredential());
            String categoryName = decoder.getString("appResCategoryName");
            return encoder.encodeBoolean(securityManager_.categoryExists(categoryName));
        }
        // get number of categories
        else if (clientRequest.matchRequestType("SEC_GET_NUMAPPRESCATEGORIES"))
        {
            ensureManageSecurityPermissions(decoder);
            return encoder.encodeLong(securityManager_.getNumCategories());
        }
        // get app resource category
        else if (clientRequest.matchRequestType("SEC_GET_APPRESCATEGORY"))
        {
            decoder.setParam("appResCategoryName", ParamType.STRING);
            String categoryName = decoder.getString("appResCategoryName");
            // The category is fetched and encoded without any permission check in this branch.
            return encoder.encode(securityManager_.getCategory(categoryName));
        }
        // add app resource category
        else if (clientRequest.matchRequestType("SEC_ADD_APPRESCATEGORY"))
        {
            decoder.setParam("appResCategoryObject", ParamType.IFMECATEGORY);
            // Adding, updating and removing categories all require Security permission before the
            // decoded object or name is used.
            ensureManageSecurityPermissions(decoder);
            IFMECategory category = (IFMECategory) decoder.getParam("appResCategoryObject");
            return encoder.encodeString(securityManager_.addCategory(category));
        }
        // update application resource category
        else if (clientRequest.matchRequestType("SEC_UPDATE_APPRESCATEGORY"))
        {
            decoder.setParam("appResCategoryObject", ParamType.IFMECATEGORY);
            ensureManageSecurityPermissions(decoder);
            IFMECategory category = (IFMECategory) decoder.getParam("appResCategoryObject");
            return encoder.encodeString(securityManager_.updateCategory(category));
        }
        // delete app resource category
        else if (clientRequest.matchRequestType("SEC_REMOVE_APPRESCATEGORY"))
        {
            decoder.setParam("appResCategoryName", ParamType.STRING);
            ensureManageSecurityPermissions(decoder);
            String categoryName = decoder.getString("appResCategoryName");
            return encoder.encodeBoolean(securityManager_.removeCategory(categoryName));
        }
        // get permissions
        else if (clientRequest.matchRequestType("SEC_GET_PERMISSIONS"))
        {
            decoder.setParam("permissionType", ParamType.STRING);
            // Listing permissions of a type uses the plain credential check, not the
            // Security-category check.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                throwAuthorizationException(decoder.getRequestCredential());
            String permissionType = decoder.getString("permissionType");
            return encoder.encode(securityManager_.getPermissions(permissionType));
        }
        // get is permitted permissions
        else if (clientRequest.matchRequestType("SEC_GET_PERMITTED"))
        {
            decoder.setParam("permissionName", ParamType.STRING);
            decoder.setParam("permissionType", ParamType.STRING);
            decoder.setParam("appResCategoryName", ParamType.STRING);
            decoder.setParam("appResourceName", ParamType.STRING);
            decoder.setParam("username", ParamType.STRING);
            String permission = decoder.getStringNullable("permissionName");
            String permissionType = decoder.getStringNullable("permissionType");
            // Any missing permission name or type short-circuits to false rather than raising an
            // error.
            if (permission != null && permissionType != null)
            {
                // The optional username defaults to the session user; orElse evaluates the session
                // user name even when a username was supplied.
                String user = Optional.ofNullable(decoder.getStringNullable("username")).orElse(decoder.getIdentity().getUserName());
                // The type is compared ignoring case, so "resource" and "RESOURCE" both take the
                // resource path, which also answers false when the category or resource is
                // missing; any other type is answered as a category check.
                if (permissionType.equalsIgnoreCase("RESOURCE")) {
                    String category = decoder.getStringNullable("appResCategoryName");
                    String resource = decoder.getStringNullable("appResourceName");
                    if (category != null && resource != null)
                        return encoder.encodeBoolean(authorizationProvider_.isResourcePermitted(user, permission, category, resource));
                    else
                        return encoder.encodeBoolean(false);
                }
                else
                    return encoder.encodeBoolean(authorizationProvider_.isCategoryPermitted(user, permission));
            }
            return encoder.encodeBoolean(false);
        }
        // Check which of a list of resources match a permission and a category
        else if (clientRequest.matchRequestType("SEC_GET_PERMITTED_BATCH"))
        {
            decoder.setParam("permissionName", ParamType.STRING);
            decoder.setParam("appResCategoryName", ParamType.STRING);
            decoder.setParam("appResourceNames", ParamType.STRINGLIST);

            String permission = decoder.getString("permissionName");
            String category = decoder.getString("appResCategoryName");
            List<String> resources = (List<String>)decoder.getParam("appResourceNames");

            // The batch check always uses the session user; the response lists those names from
            // the request that the provider reports as permitted.
            String user = decoder.getIdentity().getUserName();

            return encoder.encodeStringList(authorizationProvider_.getPermittedResources(user, permission, category, resources));
        }
        else if (clientRequest.matchRequestType("SEC_GET_USER_UI_CONFIG"))
        {
            decoder.setParam("username", ParamType.STRING);
            String userNameParam = decoder.getStringNullable("username");

            // If no username is supplied just use the session user
            String userName = (userNameParam != null) ? userNameParam : decoder.getIdentity().getUserName();

            // The permission check applies only when a username was sent explicitly, so omitting
            // it always acts on the session user with no check, and sending your own name passes
            // the self test.
            if (userNameParam != null)
                ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            return encoder.encodeString(securityManager_.getUserUIConfig(userName));
        }
        else if (clientRequest.matchRequestType("SEC_SET_USER_UI_CONFIG"))
        {
            decoder.setParam("username", ParamType.STRING);
            decoder.setParam("uiConfig", ParamType.STRING);

            String userNameParam = decoder.getStringNullable("username");
            String uiConfig = decoder.getString("uiConfig");

            // If no username is supplied just use the session user
            String userName = (userNameParam != null) ? userNameParam : decoder.getIdentity().getUserName();

            // Same rule as reading the configuration: the check runs only for an explicitly
            // supplied username.
            if (userNameParam != null)
                ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            securityManager_.setUserUIConfig(userName, uiConfig);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("SEC_ADD_USER_UI_CONFIG"))
        {
            decoder.setParam("username", ParamType.STRING);
            decoder.setParam("uiConfig", ParamType.STRING);

            String userNameParam = decoder.getStringNullable("username");
            String uiConfig = decoder.getString("uiConfig");

            // If no username is supplied just use the session user
            String userName = (userNameParam != null) ? userNameParam : decoder.getIdentity().getUserName();

            // Same rule again for adding a configuration: no check when the username is omitted.
            if (userNameParam != null)
                ensureManageSecurityPermissionsOrModifyingSelf(userName, decoder);

            securityManager_.addUserUIConfig(userName, uiConfig);
            return encoder.encodeVoid();
        }
        // is super user
        else if (clientRequest.matchRequestType("SEC_IS_SUPERUSER"))
        {
            return encoder.encodeBoolean(authorizationProvider_.isSuperUser(decoder.getIdentity()));
        }
        else if (clientRequest.matchRequestType("SEC_GET_SERVER_TIME"))
        {
            // Returns a two-entry map with currentTime and timeZone keys, both formatted by
            // SafeDateTimeFormatter.
            Map<String, String> serverTime = new HashMap<>();
            serverTime.put("currentTime", SafeDateTimeFormatter.currentDateTime());
            serverTime.put("timeZone", SafeDateTimeFormatter.currentTimeZone());

            return encoder.encodeStringMap(serverTime);
        }
        // update reset password
        else if (clientRequest.matchRequestType("SEC_UPDATE_RESETPASSWORD"))
        {
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userAccountPasswordNew", ParamType.STRING);
            decoder.setParam("userAccountPassword", ParamType.STRING);
            decoder.setParam("userToken", ParamType.STRING);

            String currentPassword = decoder.getString("userAccountPassword");
            String newPassword = decoder.getString("userAccountPasswordNew");
            String username = decoder.getString("userAccountName");
            String tokenValue = decoder.getStringNullable("userToken");

            // The current password, new password and optional token are passed to the manager;
            // this branch itself performs no permission check.
            securityManager_.resetPassword(username, currentPassword, newPassword, tokenValue);
            return encoder.encodeVoid();
        }
        // Azure APIs
        else if (clientRequest.getRequestType().startsWith("SEC_AZURE_"))
        {
            // All three Azure parameters are declared up front so that each subtype can read
            // whichever one it needs.
            decoder.setParam("azureUserId", ParamType.UUID);
            decoder.setParam("azureTenant", ParamType.IFMEAZURETENANT);
            decoder.setParam("azureTenantId", ParamType.UUID);
            switch (clientRequest.getRequestType())
            {
            case "SEC_AZURE_GET_LINK_USER":
                {
                    UUID userID = (UUID) decoder.getParam("azureUserId");
                    // Only the user ID is used, and the linked identifier is returned through
                    // encodeId.
                    return encoder.encodeId(securityManager_.getLinkedAzureUser(userID));
                }
            case "SEC_AZURE_SYNCHRONIZE":
                {
                    UUID tenantId = (UUID) decoder.getParam("azureTenantId");

                    // Synchronization is driven by the tenant ID alone, unlike the task requests
                    // below, which need a full tenant object.
                    azureSecurity_.synchronizeRoles(tenantId);

                    return encoder.encodeVoid();
                }
            default:
                // intentially blank
            }

            // Reached only by subtypes the first switch did not return for; the tenant object is
            // decoded once for the task operations.
            IFMEAzureTenant tenant = (IFMEAzureTenant) decoder.getParam("azureTenant");
            switch (clientRequest.getRequestType())
            {
            case "SEC_AZURE_ADD_SYNC_TASK":
                {
                    azureSecurity_.addAzureADSyncIntervalTask(tenant);
                    return encoder.encodeVoid();
                }
            case "SEC_AZURE_UPDATE_SYNC_TASK":
                {
                    azureSecurity_.updateAzureADSyncIntervalTask(tenant);
                    return encoder.encodeVoid();
                }
            case "SEC_AZURE_REMOVE_SYNC_TASK":
                {
                    azureSecurity_.removeAzureADSyncIntervalTask(tenant);
                    return encoder.encodeVoid();
                }
            // An Azure type matching neither switch leaves this branch and ends at the final
            // exception.
            default:
                // intentionally blank
            }
        }
        // LDAP APIs
        else if (clientRequest.getRequestType().startsWith("SEC_LDAP_"))
        {
            // Every LDAP parameter is declared before dispatch; the subtypes are handled in
            // stages, and later stages need more setup, first a server name, then a last-update
            // time, then an available connection, then internal super user rights.
            decoder.setParam("ldapServerName", ParamType.STRING);
            decoder.setParam("ldapServerType", ParamType.STRING);
            decoder.setParam("ldapServer", ParamType.IFMELDAPSERVER);
            decoder.setParam("ldapFilter", ParamType.STRING);
            decoder.setParam("ldapDn", ParamType.STRING);
            decoder.setParam("userAccountName", ParamType.STRING);
            decoder.setParam("userRoleName", ParamType.STRING);
            decoder.setParam("ldapLimit", ParamType.INT);
            decoder.setParam("ldapSyncEnabled", ParamType.BOOLEAN);
            decoder.setParam("ldapSyncInterval", ParamType.INT);
            decoder.setParam("ldapServerId", ParamType.UUID);
            decoder.setParam("updateLdapServerLastSync", ParamType.BOOLEAN);

            // The single sign-on query is answered before the permission check, so any caller can
            // ask it.
            if ("SEC_LDAP_IS_SINGLE_SIGN_ON_ENABLED".equals(clientRequest.getRequestType()))
                return encoder.encodeBoolean(ldapSecurity_.isSingleSignOnEnabled());

            // Every remaining LDAP subtype requires Security permission.
            ensureManageSecurityPermissions(decoder);
            switch (clientRequest.getRequestType())
            {
            case "SEC_LDAP_ADD_SERVER":
                {
                    IFMELdapServer server = (IFMELdapServer) decoder.getParam("ldapServer");
                    // The current time is recorded as the server's update time, and the connection
                    // cache later compares against this stamp.
                    long updated = System.currentTimeMillis();
                    String serverName = ldapSecurity_.createLdapServer(server, updated);
                    return encoder.encodeString(serverName);
                }
            case "SEC_LDAP_GET_SERVERS":
                {
                    FMELdapServerType ldapServerType = parseLdapServerTypeParam(decoder.getStringNullable("ldapServerType"));
                    return encoder.encode(ldapSecurity_.retrieveLdapServers(ldapServerType));
                }
            case "SEC_LDAP_UPDATE_SERVER":
                {
                    IFMELdapServer server = (IFMELdapServer) decoder.getParam("ldapServer");
                    long updated = System.currentTimeMillis();
                    String serverName = ldapSecurity_.updateLdapServer(server.getName(), server, updated);
                    // After storing the change, the cached connection is refreshed with the new
                    // definition and the same time stamp, and its authentication IDs are updated
                    // right away.
                    ldapConnections_.refresh(serverName, updated, server).updateAuthenticationIds();
                    return encoder.encodeString(serverName);
                }
            case "SEC_LDAP_GET_LINK_USER":
                {
                    String userAccountName = decoder.getString("userAccountName");
                    // The linked record is an array: elements 0, 2 and 3 are read as server name,
                    // update time and distinguished name, and element 1 is not used here.
                    Object[] linkedUserAccount = ldapSecurity_.getLinkedUserAccount(userAccountName);
                    if (linkedUserAccount == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserAccountLinkNotExist, new Object[]{userAccountName}));
                    }

                    String serverName = (String) linkedUserAccount[0];
                    long updated = (Long) linkedUserAccount[2];
                    String distinguishedName = (String) linkedUserAccount[3];
                    // The account is read live from the directory, so a pending or failing server
                    // raises an error instead of a stale answer.
                    LdapSearchServer server = ensureLdapServerAvailable(serverName, updated);
                    ILdapSearchConnection.UserAccount account = server.userAccount(distinguishedName);
                    if (account == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecLdapUserNotFound, new Object[]{distinguishedName}));
                    }

                    return encoder.encode(ldapSecurity_.createLdapAccount(serverName, account));
                }
            case "SEC_LDAP_GET_LINK_ROLE":
                {
                    String userRoleName = decoder.getString("userRoleName");
                    // Roles follow the same record layout and live lookup as linked user accounts
                    // above.
                    Object[] linkedUserRole = ldapSecurity_.getLinkedUserRole(userRoleName);
                    if (linkedUserRole == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserRoleLinkNotExist, new Object[]{userRoleName}));
                    }

                    String serverName = (String) linkedUserRole[0];
                    long updated = (Long) linkedUserRole[2];
                    String distinguishedName = (String) linkedUserRole[3];
                    LdapSearchServer server = ensureLdapServerAvailable(serverName, updated);
                    ILdapSearchConnection.UserRole role = server.role(distinguishedName);
                    if (role == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecLdapRoleNotFound, new Object[]{distinguishedName}));
                    }

                    return encoder.encode(ldapSecurity_.createLdapRole(serverName, server, role));
                }
            default:
                // Intentionally blank
            }

            // From here on, every subtype works on one server named in the request.
            String serverName = decoder.getString("ldapServerName");
            switch (clientRequest.getRequestType())
            {
            case "SEC_LDAP_ADD_SERVER_SYNCHRONIZATION_SCHEDULE":
                {
                    boolean syncEnabled = decoder.getBoolean("ldapSyncEnabled");
                    // The interval is optional; -1 is passed when it is absent.
                    int syncInterval = decoder.getIntegerOptional("ldapSyncInterval", -1);
                    ldapSecurity_.addLdapSchedule(serverName, syncEnabled, syncInterval);
                    return encoder.encodeVoid();
                }
            case "SEC_LDAP_UPDATE_SERVER_SYNCHRONIZATION_SCHEDULE":
                {
                    // An update is done as remove then add, so the old schedule is gone before the
                    // new one is created.
                    ldapSecurity_.removeLdapSchedule(serverName);
                    boolean syncEnabled = decoder.getBoolean("ldapSyncEnabled");
                    int syncInterval = decoder.getIntegerOptional("ldapSyncInterval", -1);
                    ldapSecurity_.addLdapSchedule(serverName, syncEnabled, syncInterval);
                    return encoder.encodeVoid();
                }
            case "SEC_LDAP_SERVER_EXISTS":
                return encoder.encodeBoolean(ldapSecurity_.ldapServerExists(serverName));
            case "SEC_LDAP_GET_SERVER":
                {
                    IFMELdapServer server = ldapSecurity_.retrieveLdapServer(serverName);
                    if (server == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecLdapServerNotFound, new Object[]{serverName}));
                    }
                    return encoder.encode(server);
                }
            case "SEC_LDAP_REMOVE_SERVER":
                {
                    // A server that still has linked accounts cannot be deleted. The message names
                    // the first account and, when there are several, how many others remain; for
                    // example, three accounts give the first name and 2.
                    List<String> accounts = ldapSecurity_.getUserAccountsByLdapServer(serverName);
                    if (!accounts.isEmpty())
                    {

                        String message = (accounts.size() == 1) ? resBundle_.getMessage(kResSecLdapCannotDeleteServerWithUser, new Object[]{serverName, accounts.get(0)}) : resBundle_.getMessage(kResSecLdapCannotDeleteServerWithUsers, new Object[]{serverName, accounts.get(0), accounts.size() - 1});
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
                    }

                    // Linked roles block deletion the same way and are checked only after there
                    // are no linked accounts.
                    List<String> roles = ldapSecurity_.getUserRolesByLdapServer(serverName);
                    if (!roles.isEmpty())
                    {
                        String message = (roles.size() == 1) ? resBundle_.getMessage(kResSecLdapCannotDeleteServerWithRole, new Object[]{serverName, roles.get(0)}) : resBundle_.getMessage(kResSecLdapCannotDeleteServerWithRoles, new Object[]{serverName, roles.get(0), roles.size() - 1});

                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
                    }

                    boolean deleted = ldapSecurity_.deleteLdapServer(serverName);
                    // Only need to clear the connection if it has actually been deleted from the database.
                    if (deleted)
                    {
                        // The current time is the stamp for the refresh that drops the deleted
                        // server's definition from the cache.
                        long updated = System.currentTimeMillis();
                        ldapConnections_.refresh(serverName, updated, (IFMELdapServer) null);
                    }

                    return encoder.encodeBoolean(deleted);
                }
            case "SEC_LDAP_REMOVE_SERVER_SYNCHRONIZATION_SCHEDULE":
                {
                    ldapSecurity_.removeLdapSchedule(serverName);
                    return encoder.encodeVoid();
                }
            case "SEC_LDAP_REFRESH_CONN":
                {
                    // The server definition is looked up by ID while the cache entry is keyed by
                    // the request's server name.
                    UUID id = (UUID)decoder.getParam("ldapServerId");
                    IFMELdapServer server = ldapSecurity_.retrieveLdapServer(id);
                    long updated = System.currentTimeMillis();
                    LdapSearchServer searchServer = ldapConnections_.refresh(serverName, updated, server);
                    // refresh can return null, for example when no definition was found, so
                    // authentication IDs are updated only for a live connection.
                    if (searchServer != null)
                        searchServer.updateAuthenticationIds();
                    return encoder.encodeVoid();
                }
            default:
                // Intentionally blank
            }

            // The stored update time lets the cache tell whether its connection reflects the
            // current server definition.
            long updated = ldapSecurity_.getLdapServerLastUpdated(serverName);
            // Status is returned without requiring availability, so a pending or failing server
            // still reports its state.
            if ("SEC_LDAP_GET_SERVER_STATUS".equals(clientRequest.getRequestType()))
            {
                LdapSearchServer server = getLdapServerStatus(serverName, updated);
                return encoder.encode(server.status());
            }

            // All later subtypes need a working connection: a Pending server raises NOT_READY and
            // any other non-Available state raises UNPROCESSABLE_REQUEST with the server's own
            // message.
            LdapSearchServer server = ensureLdapServerAvailable(serverName, updated);
            switch (clientRequest.getRequestType())
            {
            case "SEC_LDAP_SYNCHRONIZE":
                {
                    // Defaults to true, so a plain synchronize records the sync time unless the
                    // caller sends false.
                    boolean updateLastSynchronized = decoder.getBooleanOptional("updateLdapServerLastSync", true);
                    server.synchronize(updateLastSynchronized);
                    return encoder.encodeVoid();
                }
            case "SEC_LDAP_GET_USERS":
                {
                    String filter = decoder.getString("ldapFilter");
                    // The limit is optional and -1 is passed when it is absent.
                    int limit = decoder.getIntegerOptional("ldapLimit", -1);
                    Collection<ILdapSearchConnection.UserAccount> accounts = server.searchForUsers(filter, limit);
                    return encoder.encode(ldapSecurity_.createLdapAccounts(serverName, accounts));
                }
            case "SEC_LDAP_GET_USER":
                {
                    String distinguishedName = decoder.getString("ldapDn");
                    ILdapSearchConnection.UserAccount account = server.userAccount(distinguishedName);
                    if (account == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecLdapUserNotFound, new Object[]{distinguishedName}));
                    }
                    return encoder.encode(ldapSecurity_.createLdapAccount(serverName, account));
                }
            case "SEC_LDAP_GET_ROLES":
                {
                    String filter = decoder.getString("ldapFilter");
                    int limit = decoder.getIntegerOptional("ldapLimit", -1);
                    Collection<ILdapSearchConnection.UserRole> roles = server.searchForGroups(filter, limit);
                    return encoder.encode(ldapSecurity_.createLdapRoles(serverName, server, roles));
                }
            case "SEC_LDAP_GET_ROLE":
                {
                    String distinguishedName = decoder.getString("ldapDn");
                    ILdapSearchConnection.UserRole role = server.role(distinguishedName);
                    if (role == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecLdapRoleNotFound, new Object[]{distinguishedName}));
                    }
                    return encoder.encode(ldapSecurity_.createLdapRole(serverName, server, role));
                }
            case "SEC_LDAP_IMPORT_USER":
                {
                    String userAccountName = decoder.getString("userAccountName");
                    String distinguishedName = decoder.getString("ldapDn");
                    ILdapSearchConnection.UserAccount account = server.userAccount(distinguishedName);
                    if (account == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecLdapUserNotFound, new Object[]{distinguishedName}));
                    }

                    // Group membership is resolved only against the role DNs already imported from
                    // this server, and the matching subset goes into the new account.
                    List<String> roleDistinguishedNames = ldapSecurity_.getRoleDistinguishedNamesByLdapServer(serverName);
                    Set<String> memberOfDistinguishedNames = server.memberOf(distinguishedName, roleDistinguishedNames);
                    ldapSecurity_.createUserAccount(userAccountName, serverName, account, memberOfDistinguishedNames);
                    return encoder.encodeVoid();
                }
            case "SEC_LDAP_IMPORT_ROLE":
                {
                    String userRoleName = decoder.getString("userRoleName");
                    String distinguishedName = decoder.getString("ldapDn");
                    ILdapSearchConnection.UserRole role = server.role(distinguishedName);
                    if (role == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecLdapRoleNotFound, new Object[]{distinguishedName}));
                    }

                    Map<String, ILdapSearchConnection.UserAccount> memberUserAccounts = server.members(distinguishedName);
                    // The role is created with its directory members; the reply lists the member
                    // DNs the manager skipped.
                    List<String> skippedMemberDistinguishedNames = ldapSecurity_.createUserRole(userRoleName, serverName, role, memberUserAccounts);
                    return encoder.encodeStringList(skippedMemberDistinguishedNames);
                }
            default:
                // Intentionally blank
            }

            // The last two subtypes also require the internal super user, on top of the Security
            // permission already checked.
            ensureInternalSuperUser(decoder);
            switch (clientRequest.getRequestType())
            {
            case "SEC_LDAP_UPDATE_AUTH_IDS":
                {
                    ldapSecurity_.updateAuthenticationIds(serverName, server);
                    return encoder.encodeVoid();
                }
            case "SEC_LDAP_SYNCHRONIZE_ROLES":
                {
                    // Here the sync flag is required, unlike SEC_LDAP_SYNCHRONIZE, where it is
                    // optional and defaults to true.
                    boolean updateLastSynchronized = decoder.getBoolean("updateLdapServerLastSync");
                    ldapSecurity_.synchronizeRoles(serverName, server, updateLastSynchronized);
                    return encoder.encodeVoid();
                }
            default:
                // Intentionally blank
            }
        }


        // Reached by any unmatched request type, including Azure or LDAP subtypes that no switch
        // handled.
        throw new FMEServerException(resBundle_.getMessage(kResSecNotEnabled,  new Object[]{}));
    }

    /**
     * With Security permission the resource is looked up by category and name with no owner, and a
     * null result is returned as is. Without it, the lookup is scoped to the caller's user ID and
     * a missing resource raises an authorization exception.
     */
    private IFMEApplicationResource getPermittedApplicationResource(boolean hasManageSecurity, FMEServerRequestCredential credentials, String category, String resource) throws FMEServerAuthorizationException, FMEServerException
    {
        if (hasManageSecurity)
            return securityManager_.getApplicationResource(category, resource);

        UUID owner = credentials.getIdentity().getId();

        IFMEApplicationResource appResource = securityManager_.getApplicationResource(owner, category, resource);
        if (appResource == null)
            throwAuthorizationException(credentials);

        return appResource;
    }

    /**
     * Check if the user is permitted some security operation
     */
    private void ensureManageSecurityPermissions(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        // Returns silently when the Security check passes; otherwise an authorization exception is
        // raised with the request credential.
        if (hasManageSecurityPermissions(decoder))
            return;

        throwAuthorizationException(decoder.getRequestCredential());
    }

    /**
     * Check if the user is permitted some security operation
     */
    private boolean hasManageSecurityPermissions(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        // Sets the Security category as a security parameter on the decoder, then asks the
        // provider about the request credential; every Security check in this class goes through
        // this method.
        decoder.setSecurityParam("category", "Security");
        return authorizationProvider_.isPermitted(decoder.getRequestCredential());
    }

    /*
     * Check if the user is permitted admin permission
     */
    private void ensureInternalSuperUser(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        // Checked on the decoded identity, not on the credential.
        if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            throwAuthorizationException(decoder.getRequestCredential());
    }

    /**
     * Passes a callback instead of a definition, so the cache reads the current server definition
     * by name only when it needs one; the returned server is used whatever its status.
     */
    private LdapSearchServer getLdapServerStatus(String serverName, long updated) throws FMEServerException
    {
        LdapConnectionMap.Callback callback = createCallback(serverName);
        return ldapConnections_.refresh(serverName, updated, callback);
    }

    /**
     * Only the Available status lets the caller continue; for example, a Pending server gives
     * NOT_READY, and an Error-like status gives UNPROCESSABLE_REQUEST carrying its message.
     */
    private LdapSearchServer ensureLdapServerAvailable(String serverName, long updated) throws FMEServerException
    {
        LdapSearchServer server = getLdapServerStatus(serverName, updated);
        IFMELdapServerStatus status = server.status();
        if (status.getStatus() == IFMELdapServerStatus.Status.Pending)
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_READY);
        }
        else if (status.getStatus() != IFMELdapServerStatus.Status.Available)
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, status.getStatusMessage());
        }

        return server;
    }

    /**
     * Returns when the names differ; only an exact, case-sensitive match with the session user
     * name throws.
     */
    private void ensureNotModifyingSelf(String userName, IFMEIdentity identity) throws FMEServerException
    {
        if (!(userName.equals(identity.getUserName())))
            return;

        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResSecCurrentAccountCannotBeModified, new Object[]{userName}));
    }

    /**
     * Security permission wins; otherwise the target name must equal the session user name
     * exactly, so callers normalize case before calling when they need to.
     */
    private void ensureManageSecurityPermissionsOrModifyingSelf(String userName, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        if (hasManageSecurityPermissions(decoder))
            return;

        String sessionUserName = decoder.getRequestCredential().getIdentity().getUserName();

        if (!sessionUserName.equals(userName))
            throwAuthorizationException(decoder.getRequestCredential());
    }

    /**
     * UUID variant: the target ID must equal the session user's ID.
     */
    private void ensureManageSecurityPermissionsOrModifyingSelf(UUID userID, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        if (hasManageSecurityPermissions(decoder))
            return;

        UUID sessionUserID = decoder.getRequestCredential().getIdentity().getId();

        if (!sessionUserID.equals(userID))
            throwAuthorizationException(decoder.getRequestCredential());
    }

    /**
     * Allowed only if the caller can access a resource with that name, and every requested
     * permission is among the caller's assigned permissions on it. For example, accessible [run,
     * read] with requested [run] passes; requested [run, write] fails; an empty request passes
     * whenever the resource is accessible.
     */
    private void ensureTokenResourcePermissionsSpecifiedAllowed(IFMEApplicationResource resource, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerException, FMEServerAuthorizationException
    {
        boolean isPermitted = false;
        IFMEApplicationResource accessibleResource = securityManager_.getAccessibleResource(resource.getCategory(), resource.getName(), decoder.getIdentity());

        if (accessibleResource != null && accessibleResource.getName().equals(resource.getName()))
        {
            isPermitted = true;
            List<String> accessiblePermissions = accessibleResource.getAssignedPermissions();
            for (String assignedPermission : resource.getAssignedPermissions())
            {
                if (!accessiblePermissions.contains(assignedPermission))
                {
                    isPermitted = false;
                    break;
                }
            }
        }

        if (!isPermitted)
            throwAuthorizationException(decoder.getRequestCredential());
    }

    /**
     * Same subset rule as for resources, applied to the category the caller can access under that
     * name.
     */
    private void ensureTokenCategoryPermissionsSpecifiedAllowed(IFMECategory category, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerException, FMEServerAuthorizationException
    {
        boolean isPermitted = false;
        IFMECategory accessibleCategory = securityManager_.getAccessibleCategory(category.getName(), decoder.getIdentity());

        if (accessibleCategory != null && accessibleCategory.getName().equals(category.getName()))
        {
            isPermitted = true;
            List<String> accessiblePermissions = accessibleCategory.getAssignedPermissions();
            for (String assignedPermission : category.getAssignedPermissions())
            {
                if (!accessiblePermissions.contains(assignedPermission))
                {
                    isPermitted = false;
                    break;
                }
            }
        }

        if (!isPermitted)
            throwAuthorizationException(decoder.getRequestCredential());
    }

    private void ensureUserHasSharingEnabled(FMEServerRequestCredential credential) throws FMEServerAuthorizationException, FMEServerException
    {
        // The account is fetched by the session user's ID and dereferenced directly.
        IFMEUserAccount account = securityManager_.getUserAccount(credential.getIdentity().getId());

        if (!account.getIsSharingEnabled())
            throwAuthorizationException(credential);
    }

    /**
     * Returns the stored spelling of an enabled account matching ignoring case, or the input
     * unchanged when there is none, so later checks still get a name to compare.
     */
    private String lookupEnabledAccountCaseInsensitive(String userName) throws FMEServerException
    {
        String trueUserName = securityManager_.getEnabledUserAccountNameByNameCaseInsensitive(userName);

        if (trueUserName == null)
            return userName;
        return trueUserName;
    }

    /**
     * Returns null if init has not run yet.
     */
    public ISecurityManager getSecurityManager()
    {
        return securityManager_;
    }

    private LdapConnectionMap.Callback createCallback(final String serverName)
    {
        // The lookup runs each time the cache calls the callback, so it reflects the server
        // definition stored at that moment.
        return () -> ldapSecurity_.retrieveLdapServer(serverName);
    }

    private void ensureManageSecurityPermissionsOrRequestOwnResource(String userName, String securityAction, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        // Asks about the identity with the Security category and this specific action, so holders
        // of Security permission for the action pass without owning the account.
        boolean hasManageSecurityPerm = authorizationProvider_.isPermitted(
                decoder.getIdentity(),
                Arrays.asList("category", "Security"),
                Collections.singletonList(securityAction));

        if (hasManageSecurityPerm)
            return;

        ensureRequestOwnResource(userName, securityAction, decoder);
    }

    private void ensureRequestOwnResource(String userName, String securityAction, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        // User-scoped check: the identity needs the action on the named user, passed as the pair
        // user and userName.
        boolean hasUserPerm = authorizationProvider_.isPermitted(
                decoder.getIdentity(),
                Arrays.asList("user", userName),
                Collections.singletonList(securityAction));

        if (hasUserPerm)
            return;

        throwAuthorizationException(decoder.getRequestCredential());
    }

    private FMETokenType parseTokenTypeParam(String tokenTypeString)
    {
        // An absent directive means no type was given, and the method returns null.
        if (directiveNotExist(tokenTypeString))
            return null;

        try
        {
            // valueOf matches constant names exactly and case-sensitively; any other string is
            // caught and treated like an absent value.
            return FMETokenType.valueOf(tokenTypeString);
        }
        catch (IllegalArgumentException ignored)
        {
            return null;
        }
    }

    private Boolean parseTokenExpiredParam(String expiredString) throws FMEServerException
    {
        if (directiveNotExist(expiredString))
            return null;

        // Accepts true or false in any case, for example "True" gives true; any other non-absent
        // string raises an invalid-arguments exception.
        if (expiredString.equalsIgnoreCase("TRUE"))
            return true;
        else if (expiredString.equalsIgnoreCase("FALSE"))
            return false;

        throw new FMEServerException(resBundle_.getMessage(kResSecInvalidArgs, new Object[]{expiredString}));
    }

    private IFMEIdentity createUserIdentity(String userName) throws FMEServerException
    {
        IFMEUserAccount account = securityManager_.getUserAccount(userName);
        // Builds an identity from the stored account's ID, name and assigned roles with the last
        // flag set to true, so checks run for that user rather than the caller.
        return new FMEIdentity(account.getId(), account.getUserName(), account.getAssignedUserRoles(), true);
    }

    private void ensureValidFilterAndPermissions(String serverName, FMEServerMessageDecoder decoder, boolean checkedSecurityPermission) throws FMEServerAuthorizationException, FMEServerMessageDecoderException, FMEServerException
    {
        // Blank means null, empty or only whitespace; no LDAP server was named, so there is
        // nothing to check.
        if (StringUtils.isBlank(serverName))
            return;

        // Callers that already verified Security permission pass true to avoid checking twice.
        if (!checkedSecurityPermission)
            ensureManageSecurityPermissions(decoder);

        // Ensure the LDAP server exists
        if (!ldapSecurity_.ldapServerExists(serverName))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecLdapServerNotFound, new Object[]{serverName}));
    }

    private FMELdapServerType parseLdapServerTypeParam(String ldapServerType)
    {
        // Parsed the same way as the token type: absent or unrecognized names both give null.
        if (directiveNotExist(ldapServerType))
            return null;

        try
        {
            return FMELdapServerType.valueOf(ldapServerType);
        }
        catch (IllegalArgumentException ignored)
        {
            // intentionally blank
        }

        return null;
    }
}
