/*
 * Manages server apps stored in the database: creating, reading, updating, importing and removing
 * app records with their parameters, styling, icon and heading image, and keeping each app's run
 * permissions in the security manager in step. Database work is wrapped in lambdas passed to the
 * inherited execute, and shared lookup helpers turn a name into an app id or throw NOT_FOUND.
 * Updates first read the app's current token and owner into an AppToken, and any removal of the
 * old token is deferred in a TokenCleaner that runs after the database update. init must succeed
 * before the socket image methods are used, since it creates the temp file system they go through.
 */
package COM.elrolix.fmeserver.apps;

import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.SystemTempFileSystem;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.apps.FMEServerApp;
import COM.elrolix.fmeserver.api.apps.FMEServerAppParameter;
import COM.elrolix.fmeserver.api.apps.FMEServerAppStyling;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppParameter;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppStyling;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class ServerAppsManager extends FMEServerManagerBase implements IServerAppsManager, IFMEServerInternalConstants, IFMESecurityConstants
{
	private final ISecurityManager securityManager_;
	private final IFMEEncryptionKeyAccessorDB keyAccessor_;
	/**
	 * Set only by init; it stays unassigned if init fails before it is built, so sending or
	 * receiving images over a socket depends on a successful init.
	 */
	private SystemTempFileSystem fileSys_;

	/**
	 * Per-role permission on the ServerApps resource; getAppHelper reads it back to list
	 * authorized roles, and the run-permission helpers add or remove it.
	 */
	private final String kAppRunPermissionName = "APPS_RUN";

	/** Token name and owner of an app, and whether the token has changed. */
	static class AppToken
	{
		/**
		 * Null when the app has no token; removeServerApp and hasServerAppTokenChanged both allow
		 * for that.
		 */
		String tokenName;
		String userName;
		/**
		 * Set by the update paths so the row update also writes the new token id and the
		 * re-encrypted token value.
		 */
		boolean tokenChanged;
	}
	
	/**
	 * Deferred action run by the private updateServerApp after the database update; the default is
	 * a no-op, and update paths swap in one that removes the old token or transfers ownership.
	 */
	@FunctionalInterface
	public interface TokenCleaner
	{
		void cleanup() throws FMEServerException;
	}
	
	public ServerAppsManager(FMEServerDBConnectionPool db, IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, ISecurityManager securityManager, IFMEEncryptionKeyAccessorDB keyAccessor)
	{
		super(db, messageLogger, resourceBundle, authorizationProvider);
		this.securityManager_ = securityManager;
		this.keyAccessor_ = keyAccessor;
	}

	/**
	 * Builds the socket channel helper and the shared resource manager that the temp file system
	 * needs; on FMEServerException it logs the message and returns false instead of throwing.
	 */
	public boolean init(Properties configProperties, String resourcePath)
	{
		try {
			FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
			channelHelper.init(null, null);

			SharedResourceManager sharedResourceManager = new SharedResourceManager(dbPool_, msgLogger_, resBundle_, configProperties, authorizationProvider_, keyAccessor_);

			fileSys_ = new SystemTempFileSystem(resBundle_, msgLogger_, channelHelper, sharedResourceManager, configProperties);
			fileSys_.init(null);

			return true;
		}
		catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public List<IFMEServerApp> getServerAppsAll(final IFMEIdentity identity, final boolean fullDetails) throws FMEServerException
	{
		return execute(() -> {
			// The query is scoped by the identity's id.
			try (ResultSet rs = db_.getAppsAll(identity.getID())) {
				return extractAppsFromResultSet(rs, fullDetails);
			}
		});
	}

	/**
	 * Reads every row of an app query; column 1 holds the app id. With fullDetails, each row costs
	 * two more queries, one for styling and one for parameters.
	 */
	private List<IFMEServerApp> extractAppsFromResultSet(ResultSet rs, final boolean fullDetails) throws SQLException, FMEServerException
	{
		List<IFMEServerApp> apps = new ArrayList<>();

		while (rs.next()) {
			FMEServerApp app = getAppHelper(rs, false);
			// If we need the full details of the app, also set the styling and params
			if (fullDetails) {
				long appID = rs.getLong(1);
				app.setStyling(getAppStylingHelper(appID));
				app.setParameters(getAppParametersHelper(appID));
			}
			apps.add(app);
		}

		return apps;
	}

	/**
	 * Always builds summary apps without styling or parameters; offset and limit go straight to
	 * the database query.
	 */
	@Override
	public List<IFMEServerApp> getServerAppsAllWithLimit(final IFMEIdentity identity, final long offset, final long limit) throws FMEServerException
	{
		return execute(() -> {
			try (ResultSet rs = db_.getAppsAllWithLimit(identity.getID(), offset, limit)) {
				return extractAppsFromResultSet(rs, false);
			}
		});
	}

	@Override
	public long getNumServerApps(final String userName) throws FMEServerException
	{
		return execute(() -> {
			try (ResultSet rs = db_.getNumApps(userName)) {
				// An empty result is treated as an error, not as a count of zero.
				if (!rs.next()) {
					throw new FMEServerException(resBundle_.getMessage(411007));
				}
				return rs.getLong(1);
			}
		});
	}

	/**
	 * Runs the same name checks as addApp, so a caller can validate a name before building the
	 * app; the existence test ignores case, so 'MyApp' conflicts with an existing 'myapp'.
	 */
	@Override
	public void checkNewServerAppNameValid(final String name) throws FMEServerException
	{
		execute(() -> {
			// Check if app name is legal
			if (!FMEServerUtils.isLegalName(name)) {
				throw new FMEServerException(
						FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
						resBundle_.getMessage(403479, name, "\\/:*?\"<>|&='+%#"));
			}

			// Check if app exists
			if (appExistsCaseInsensitiveHelper(name)) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(411002, name));
			}
		});
	}

	@Override
	public void addServerApp(final IFMEServerApp serverApp, final String owner) throws FMEServerException
	{
		// Stamps the current time as the last save date and runs every existence check.
		addApp(serverApp, new Date(), owner, false);
	}

	/**
	 * Shared by addServerApp and importAddServerApp. Inside execute the steps run in order: name
	 * checks, existence checks, token lookup, row insert, then parameters, styling and owner
	 * permissions keyed on the new id. Run permissions for the authorized roles are set only after
	 * execute returns.
	 */
	private void addApp(final IFMEServerApp serverApp, final Date lastSaveDate, final String owner, final boolean isImport) throws FMEServerException
	{
		execute(() -> {
			String name = serverApp.getName();
			// Check if app name is legal
			if (!FMEServerUtils.isLegalName(name)) {
				throw new FMEServerException(
						FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
						resBundle_.getMessage(403479, name, "\\/:*?\"<>|&='+%#"));
			}

			// Check if app exists
			if (appExistsCaseInsensitiveHelper(name)) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(411002, name));
			}

			// Imports skip these checks
			if (!isImport) {
				// Check repository and workspace are valid
				ensureRepositoryAndWorkspaceExistsHelper(serverApp.getRepository(), serverApp.getWorkspace());
				ensureServiceExistsHelper(serverApp.getService());
			}

			// A userTokenID of -1 means the userToken could not be found; imports still add the app
			long userTokenID = getUserTokenIDHelper(owner, serverApp.getToken());
			if ((userTokenID == -1) && !isImport) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(404219));
			}

			// The token value is AES-encrypted with the database keys before storage; for imports
			// a failed lookup's -1 is stored as the token id.
			db_.insertApp(name, serverApp.getDescription(), serverApp.getRepository(), serverApp.getWorkspace(), serverApp.getService(), userTokenID,
					db_.getEncryptionKeys(keyAccessor_).aesEncrypt(serverApp.getTokenValue()), lastSaveDate, serverApp.requireAuthentication(), serverApp.runImmediately());

			// Read straight after insertApp so the id belongs to the row just inserted; parameters
			// and styling hang off it.
			long appID = db_.getAppLastInsertID();
			insertAppParametersHelper(appID, name, serverApp.getParameters());

			db_.insertAppStyling(appID, serverApp.getStyling().getBackgroundColor(), serverApp.getStyling().getBrowserTitle());

			// Add security permissions on the app resource for the owner
			FMEAuthorizationHelper.addSecurityPermissions(db_, "ServerApps", name, owner);
		});

		// Add security permissions on the resource for all the authorized roles
		updateServerAppRunPermissions(serverApp);
	}

	/**
	 * Writes one row per parameter. A name containing PASSWORD in any case, such as 'db_Password',
	 * has its value encrypted first, while the stored name keeps its original case.
	 */
	private void insertAppParametersHelper(long appID, String appName, List<IFMEServerAppParameter> parameters) throws SQLException
	{
		for (IFMEServerAppParameter parameter: parameters) {
			String paramName = parameter.getName();
			String paramValue = parameter.getValue();
			if (paramName.toUpperCase().contains("PASSWORD")) {
				try {
					// Encrypt password parameters
					paramValue = FMEEncryption.encryptPassword(paramValue);
				}
				catch (FMEServerException e) {
					// Password can't be encrypted; keep the value and log a warning
					msgLogger_.warn(411004, paramName, appName, e.getMessage());
				}
			}

			db_.insertAppParam(appID, parameter.getName(), paramValue, parameter.showInApp(), parameter.useDefaultValue());
		}
	}

	/**
	 * Rebuilds the APPS_RUN grants from the app's authorized roles: strip the permission from
	 * every assigned role except the owner's user role, add it back for each listed role, then
	 * write the resource once.
	 */
	private void updateServerAppRunPermissions(IFMEServerApp serverApp) throws FMEServerException
	{
		IFMEApplicationResource appRes = securityManager_.getApplicationResource("ServerApps", serverApp.getName());

		// Erase all previous run permissions first
		for (String assignedRole: appRes.getAssignedUserRoles()) {
			// Never remove the owner's (Ex: user:admin) App_Run permission
			if (assignedRole.equalsIgnoreCase("user:" + appRes.getOwner())) {
				continue;
			}
			removeAppRunPermissionForRole(appRes, assignedRole);
		}

		// Now add back the permissions
		for (String role: serverApp.getAuthorizedRoles()) {
			addAppRunPermissionForRole(appRes, role);
		}

		// Flush permissions
		securityManager_.updateApplicationResource(appRes, true);
	}

	private void removeAppRunPermissionForRole(IFMEApplicationResource appRes, String role)
	{
		// Only the APPS_RUN entry is taken out; the role's other permissions are written back
		// unchanged.
		List<String> roleAssignedPermissions = appRes.getAssignedPermissions(role);
		// Removes one instance of the permission from the list of permissions.
		roleAssignedPermissions.remove(kAppRunPermissionName);
		appRes.setAssignedPermissions(Collections.singletonList(role), roleAssignedPermissions);
	}

	private void addAppRunPermissionForRole(IFMEApplicationResource appRes, String role)
	{
		// Adds the permission only when it is missing, so a role listed twice still ends up with
		// one entry.
		List<String> roleAssignedPermissions = appRes.getAssignedPermissions(role);
		if (!roleAssignedPermissions.contains(kAppRunPermissionName)) {
			roleAssignedPermissions.add(kAppRunPermissionName);
			appRes.setAssignedPermissions(Collections.singletonList(role), roleAssignedPermissions);
		}
	}

	/**
	 * Reads the stored token and owner, which throws NOT_FOUND for an unknown app. When a
	 * different token is supplied, it checks that the token exists for the current owner before
	 * anything is written. The old token's removal is captured in the cleaner, so it happens only
	 * after the database update and not when validation fails.
	 */
	@Override
	public void updateServerApp(final IFMEServerApp serverApp) throws FMEServerException
	{
		AppToken appToken = getAppTokenInfo(serverApp.getName());
		TokenCleaner tokenCleaner = () -> {};

		// Check if token to edit has changed
		if (hasServerAppTokenChanged(serverApp.getToken(), appToken.tokenName)) {

			execute(() -> ensureServerAppTokenExists(serverApp.getToken(), appToken.userName));

			// Mark previous token for removal
			final String tokenToRemove = appToken.tokenName;
			// tokenToRemove is copied before appToken.tokenName is overwritten below; reading
			// appToken.tokenName inside the lambda would delete the new token instead.
			tokenCleaner = () -> { removeUserToken(appToken.userName, tokenToRemove); };

			// Indicate token has changed and update new token
			appToken.tokenChanged = true;
			appToken.tokenName = serverApp.getToken();
		}

		// Check repository and workspace are valid
		execute(() -> {
			ensureRepositoryAndWorkspaceExistsHelper(serverApp.getRepository(), serverApp.getWorkspace());
			ensureServiceExistsHelper(serverApp.getService());
		});

		// Update server app
		updateServerApp(serverApp, appToken, new Date(), tokenCleaner);
	}

	private void ensureServerAppTokenExists(final String tokenName, final String tokenUser) throws SQLException, FMEServerException
	{
		// If userTokenID is -1 that means that we could not find the userToken.
		long userTokenID = getUserTokenIDHelper(tokenUser, tokenName);
		if (userTokenID == -1) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(404219));
		}
	}

	/**
	 * Writes the row, replaces the parameters and updates the styling in one execute call, then
	 * runs the cleaner and refreshes run permissions. The token id is looked up under
	 * appToken.userName, which the import path may already have set to the new owner.
	 */
	private void updateServerApp(final IFMEServerApp serverApp, final AppToken appToken, final Date lastSaveDate, final TokenCleaner tokenCleaner) throws FMEServerException
	{
		execute(() -> {
			long appID = getAppIdHelper(serverApp.getName());
			long userTokenID = getUserTokenIDHelper(appToken.userName, serverApp.getToken());

			// Only this branch writes a token id and a re-encrypted value; otherwise the stored
			// token columns are left as they are.
			if (appToken.tokenChanged) {
				db_.updateApp(appID, serverApp.getDescription(), serverApp.getRepository(), serverApp.getWorkspace(), serverApp.getService(), userTokenID,
						db_.getEncryptionKeys(keyAccessor_).aesEncrypt(serverApp.getTokenValue()), lastSaveDate, serverApp.requireAuthentication(), serverApp.runImmediately());
			}
			else {
				db_.updateApp(appID, serverApp.getDescription(), serverApp.getRepository(), serverApp.getWorkspace(), serverApp.getService(), lastSaveDate, serverApp.requireAuthentication(), serverApp.runImmediately());
			}

			// Replace the parameters by deleting and inserting them
			db_.deleteAppParams(appID);
			insertAppParametersHelper(appID, serverApp.getName(), serverApp.getParameters());

			db_.updateAppStyling(appID, serverApp.getStyling().getBackgroundColor(), serverApp.getStyling().getBrowserTitle());
		});

		tokenCleaner.cleanup();

		// Remove old security permissions on the resource and add new permissions for all the authorized roles
		updateServerAppRunPermissions(serverApp);
	}

	// If the new token and the previous token are different, this returns true
	private boolean hasServerAppTokenChanged(String newAppTokenName, String prevAppTokenName)
	{
		// Examples: an empty new name gives false, so a blank token never counts as a change; new
		// 't2' with no previous token gives true; new 't1' over 't1' gives false.
		boolean tokenChanged = false;

		if (StringUtils.isNotEmpty(newAppTokenName)) {
			if (prevAppTokenName != null) {
				tokenChanged = !prevAppTokenName.equals(newAppTokenName);
			}
			else {
				tokenChanged = true;
			}
		}

		return tokenChanged;
	}

	// If the new owner and the previous owner are different, this returns true
	private boolean hasAppOwnerChanged(String appOwner, String newOwner)
	{
		// An empty newOwner counts as no change; 'bob' against 'alice' gives true, and the
		// comparison is case-sensitive.
		boolean appOwnerChanged = false;

		if (!StringUtils.isEmpty(newOwner)) {
			appOwnerChanged = !appOwner.equals(newOwner);
		}

		return appOwnerChanged;
	}

	@Override
	public void importAddServerApp(IFMEServerApp serverApp, String owner, Date lastSaveDate) throws FMEServerException
	{
		// Delegates with isImport true, so the repository, workspace and service checks are
		// skipped and a missing token does not stop the add.
		addApp(serverApp, lastSaveDate, owner, true);
	}

	/**
	 * Used when an imported app already exists. A missing token, a different token or a different
	 * owner all take the ownership path: the cleaner gets a copy holding the previous token and
	 * owner, so updateServerAppOwner deletes the old token and reassigns the resource after the
	 * row is updated.
	 */
	@Override
	public void importUpdateServerApp(final IFMEServerApp serverApp, final String owner, final Date lastSaveDate, MessageLogger logger) throws FMEServerException
	{
		AppToken appToken = getAppTokenInfo(serverApp.getName());
		TokenCleaner tokenCleaner = () -> {};

		// Check if the serverApp has no token, if its token has changed or if its owner has changed
		boolean tokenMissing = StringUtils.isEmpty(serverApp.getToken());
		if (tokenMissing || hasServerAppTokenChanged(serverApp.getToken(), appToken.tokenName) || hasAppOwnerChanged(appToken.userName, owner)) {
			String previousAppToken = appToken.tokenName;
			String appOwner = appToken.userName;
			// Copy of the app with the previous token and owner
			IFMEServerApp serverAppToUpdate = new FMEServerApp(serverApp.getName(), serverApp.getDescription(), serverApp.getRepository(), serverApp.getWorkspace(),
					serverApp.getService(), previousAppToken, serverApp.getTokenValue(), serverApp.getExpirationDate(), serverApp.getIsEnabled(),
					serverApp.requireAuthentication(), serverApp.runImmediately(), serverApp.getAuthorizedRoles(), lastSaveDate, appOwner, serverApp.isShareable());

			// Afterwards, hand the app to the new owner and delete the previous token
			tokenCleaner = () -> { updateServerAppOwner(serverAppToUpdate, owner); };

			// Indicate token will change and update new token
			appToken.tokenChanged = true;
			// Assigned after the copy is built, because the copy must keep the previous owner and
			// token.
			appToken.userName = owner;
			appToken.tokenName = serverApp.getToken();
		}

		updateServerApp(serverApp, appToken, lastSaveDate, tokenCleaner);
	}

	@Override
	public IFMEServerApp getServerApp(final String name) throws FMEServerException
	{
		return execute(() -> {
			ensureAppExistsHelper(name);

			return getServerAppHelper(name, false);
		});
	}

	/**
	 * Returns null when no row matches. getServerApp checks existence first, and the
	 * case-insensitive path resolves the stored name first, so neither reaches that case.
	 */
	private IFMEServerApp getServerAppHelper(String name, boolean decryptToken) throws SQLException, FMEServerException
	{
		try (ResultSet rs = db_.getAppByName(name)) {
			if (rs.next()) {
				long appID = rs.getLong(1);
				FMEServerApp app = getAppHelper(rs, decryptToken);
				app.setStyling(getAppStylingHelper(appID));
				app.setParameters(getAppParametersHelper(appID));
				return app;
			}
		}

		return null;
	}

	@Override
	public IFMEServerApp getServerAppCaseInsensitiveDecryptToken(final String name) throws FMEServerException
	{
		return execute(() -> {
			// Resolves the stored spelling, for example 'myapp' to 'MyApp', because
			// getServerAppHelper matches the name exactly.
			String appName = getAppNameCaseInsensitiveHelper(name);

			return getServerAppHelper(appName, true);
		});
	}

	/**
	 * Maps one app row by column position: 2 is the name, 3 to 6 are description, repository,
	 * workspace and service, 7 and 8 are the token name and value, 9 is the expiry, 10 to 12 are
	 * the flags, 13 is the last save date and 14 is the owner. Authorized roles come from a
	 * separate permission lookup.
	 */
	private FMEServerApp getAppHelper(ResultSet rs, boolean decryptToken) throws SQLException, FMEServerException
	{
		String appName = rs.getString(2);
		String owner = rs.getString(14);

		String tokenName = rs.getString(7);
		// If there isn't a token for the app, the token value is irrelevant
		String tokenValue = StringUtils.isEmpty(tokenName) ? null : rs.getString(8);
		// Only the case-insensitive lookup asks for decryption; listings and getServerApp return
		// the stored encrypted value.
		if (decryptToken) {
			tokenValue = db_.getEncryptionKeys(keyAccessor_).aesDecrypt(tokenValue);
		}

		List<String> authorizedRoles = FMEAuthorizationHelper.getRolesPermitted(db_, "ServerApps", appName, kAppRunPermissionName);

		// Leave the superuser role out of the authorized roles
		authorizedRoles.remove("fmesuperuser");

		return new FMEServerApp(appName, rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
				tokenName, tokenValue, rs.getTimestamp(9), rs.getBoolean(10), rs.getBoolean(11), rs.getBoolean(12), authorizedRoles,
				rs.getTimestamp(13), owner, false);
	}

	/**
	 * Returns null when the app has no styling row.
	 */
	private IFMEServerAppStyling getAppStylingHelper(long appID) throws SQLException
	{
		try (ResultSet rs = db_.getAppStyling(appID)) {
			if (rs.next()) {
				// Null values become empty strings
				return new FMEServerAppStyling(Optional.ofNullable(rs.getString(1)).orElse(""), Optional.ofNullable(rs.getString(2)).orElse(""),
						rs.getBoolean(3), rs.getBoolean(4));
			}
		}

		return null;
	}

	/**
	 * Returns an empty list when the app has no parameters.
	 */
	private List<IFMEServerAppParameter> getAppParametersHelper(long appID) throws SQLException
	{
		List<IFMEServerAppParameter> parameters = new ArrayList<>();

		try (ResultSet rs = db_.getAppParams(appID)) {
			while (rs.next()) {
				// A null value becomes an empty string so the value is never null
				parameters.add(new FMEServerAppParameter(rs.getString(1), Optional.ofNullable(rs.getString(2)).orElse(""), rs.getBoolean(3), rs.getBoolean(4)));
			}
		}

		return parameters;
	}

	/**
	 * An unknown name throws NOT_FOUND through ensureAppExistsHelper; the token name may be null
	 * when the app has none.
	 */
	private AppToken getAppTokenInfo(final String appName) throws FMEServerException
	{
		return execute(() -> {
			ensureAppExistsHelper(appName);

			try (ResultSet rs = db_.getAppByName(appName)) {
				if (rs.next()) {
					AppToken token = new AppToken();
					token.tokenName = rs.getString(7);
					token.userName = rs.getString(14);

					return token;
				}
			}

			return null;
		});
	}

	@Override
	public boolean removeServerApp(final String name) throws FMEServerException
	{
		// Read before the delete, because the token name and owner are gone once the row is
		// removed.
		AppToken appToken = getAppTokenInfo(name);

		// Remove the server app and its application resource
		boolean deleted = execute(() -> {
			boolean d = db_.deleteAppByName(name);
			db_.removeApplicationResourceByName("ServerApps", name);
			return d;
		});
		if (deleted && appToken.tokenName != null) {
			removeUserToken(appToken.userName, appToken.tokenName);
		}

		return deleted;
	}

	/**
	 * A token that is already gone is ignored, so removing an app or swapping a token still
	 * completes; any other failure propagates.
	 */
	private void removeUserToken(String user, String token) throws FMEServerException
	{
		try {
			securityManager_.removeUserToken(user, token);
		}
		catch (FMEServerException e) {
			if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.NOT_FOUND) {
				throw e;
			}
		}
	}

	@Override
	public boolean serverAppExists(final String name) throws FMEServerException
	{
		return execute(() -> appExistsHelper(name));
	}

	/**
	 * Sends the stored icon over the socket by first writing it to icon.png in a fresh temp
	 * folder. The folder is deleted in finally, whether the send succeeds or a lookup throws. A
	 * missing row and a null icon column both raise NOT_FOUND, each with its own message.
	 */
	@Override
	public void getServerAppIcon(final String name, final SocketChannel channel, final boolean enableCRCChecking) throws FMEServerException
	{
		execute(() -> {
			long appID = getAppIdHelper(name);

			String tmpFolder = fileSys_.getTempFolder();
			try {
				try (ResultSet rs = db_.getAppIcon(appID)) {
					if (!rs.next()) {
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(411003, name));
					}

					byte[] iconBytes = rs.getBytes(1);
					if (iconBytes == null) {
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(411005, name));
					}

					// Create a temporary file from the byte array
					try {
						File file = new File(tmpFolder, "icon.png");
						FileUtils.writeByteArrayToFile(file, iconBytes);
						fileSys_.sendFile(channel, file.getPath(), enableCRCChecking);
					}
					catch (IOException e) {
						throw new FMEServerException(e);
					}
				}
			}
			finally {
				fileSys_.deleteTempFolder(tmpFolder);
			}
		});
	}

	/**
	 * Returns false when there is no row or no icon, and true once the bytes are written to
	 * targetFile.
	 */
	@Override
	public boolean exportAppIcon(final String name, final File targetFile) throws FMEServerException
	{
		return execute(() -> {
			long appID = getAppIdHelper(name);

			try (ResultSet rs = db_.getAppIcon(appID)) {
				if (rs.next()) {
					return getFileHelper(rs, targetFile);
				}
			}
			return false;
		});
	}

	/**
	 * Reads column 1 of the current row; shared by the icon and heading image exports.
	 */
	private boolean getFileHelper(ResultSet rs, File targetFile) throws SQLException, FMEServerException
	{
		byte[] iconBytes = rs.getBytes(1);
		if (iconBytes == null) {
			return false;
		}

		try {
			FileUtils.writeByteArrayToFile(targetFile, iconBytes);
			return true;
		}
		catch (IOException e) {
			throw new FMEServerException(e);
		}
	}

	@Override
	public void importAppIcon(final String name, final File sourceFile) throws FMEServerException
	{
		execute(() -> {
			long appID = getAppIdHelper(name);

			// 307200 bytes is 300 KiB; a file of exactly that size passes, because the check is
			// strictly greater than the limit.
			ensureImageSizeLimit(sourceFile, 307200L, resBundle_.getMessage(411009));

			try {
				db_.updateAppIcon(appID, FileUtils.readFileToByteArray(sourceFile));
			}
			catch (IOException e) {
				throw new FMEServerException(e);
			}
		});
	}


	/**
	 * The received file is size-checked before it is read into memory and stored; the temp folder
	 * is removed in finally, even when the check fails.
	 */
	@Override
	public void updateServerAppIcon(final String name, final SocketChannel channel, final boolean enableCRCChecking) throws FMEServerException
	{
		execute(() -> {
			long appID = getAppIdHelper(name);

			String tmpFolder = fileSys_.getTempFolder();
			try {
				File file = new File(tmpFolder, "icon.png");
				fileSys_.receiveFile(channel, file.getPath(), enableCRCChecking);

				ensureImageSizeLimit(file, 307200L, resBundle_.getMessage(411009));

				db_.updateAppIcon(appID, FileUtils.readFileToByteArray(file));
			}
			catch (IOException e) {
				throw new FMEServerException(e);
			}
			finally {
				fileSys_.deleteTempFolder(tmpFolder);
			}
		});
	}

	@Override
	public void removeServerAppIcon(final String name) throws FMEServerException
	{
		execute(() -> {
			long appID = getAppIdHelper(name);

			db_.deleteAppIcon(appID);
		});
	}

	/**
	 * Same flow as getServerAppIcon, using headingImage.png and its own message for a null image.
	 */
	@Override
	public void getServerAppHeadingImage(final String name, final SocketChannel channel, final boolean enableCRCChecking) throws FMEServerException
	{
		execute(() -> {
			long appID = getAppIdHelper(name);

			String tmpFolder = fileSys_.getTempFolder();
			try {
				try (ResultSet rs = db_.getAppHeadingImage(appID)) {
					if (!rs.next()) {
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(411003, name));

					}

					byte[] imageBytes = rs.getBytes(1);
					if (imageBytes == null) {
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(411008, name));
					}

					// Create a temporary file from the byte array
					try {
						File file = new File(tmpFolder, "headingImage.png");
						FileUtils.writeByteArrayToFile(file, imageBytes);

						fileSys_.sendFile(channel, file.getPath(), enableCRCChecking);
					}
					catch (IOException e) {
						throw new FMEServerException(e);
					}
				}
			}
			finally {
				fileSys_.deleteTempFolder(tmpFolder);
			}
		});
	}

	@Override
	public boolean exportAppHeadingImage(final String name, final File targetFile) throws FMEServerException
	{
		return execute(() -> {
			long appID = getAppIdHelper(name);

			try (ResultSet rs = db_.getAppHeadingImage(appID)) {
				if (rs.next()) {
					return getFileHelper(rs, targetFile);
				}
			}
			return false;
		});
	}

	@Override
	public void importAppHeadingImage(final String name, final File sourceFile) throws FMEServerException
	{
		execute(() -> {
			long appID = getAppIdHelper(name);

			// 1048576 bytes is 1 MiB, the same limit applied to heading images received over the
			// socket.
			ensureImageSizeLimit(sourceFile, 1048576L, resBundle_.getMessage(411010));

			try {
				db_.updateAppHeadingImage(appID, FileUtils.readFileToByteArray(sourceFile));
			}
			catch (IOException e) {
				throw new FMEServerException(e);
			}
		});
	}

	@Override
	public void updateServerAppHeadingImage(final String name, final SocketChannel channel, final boolean enableCRCChecking) throws FMEServerException
	{
		execute(() -> {
			long appID = getAppIdHelper(name);

			String tmpFolder = fileSys_.getTempFolder();
			try {
				File file = new File(tmpFolder, "headingImage.png");
				fileSys_.receiveFile(channel, file.getPath(), enableCRCChecking);

				ensureImageSizeLimit(file, 1048576L, resBundle_.getMessage(411010));

				db_.updateAppHeadingImage(appID, FileUtils.readFileToByteArray(file));
			}
			catch (IOException e) {
				throw new FMEServerException(e);
			}
			finally {
				fileSys_.deleteTempFolder(tmpFolder);
			}
		});
	}

	@Override
	public void removeServerAppHeadingImage(final String name) throws FMEServerException
	{
		execute(() -> {
			long appID = getAppIdHelper(name);

			db_.deleteAppHeadingImage(appID);
		});
	}

	/**
	 * Sets the new owner on the resource, then passes the app's token and recorded owner to the
	 * security manager, which deletes that token and saves the resource. The import path passes a
	 * copy that holds the previous token and owner.
	 */
	@Override
	public void updateServerAppOwner(IFMEServerApp serverApp, String owner) throws FMEServerException
	{
		IFMEApplicationResource serverAppResource = securityManager_.getApplicationResource("ServerApps", serverApp.getName());
		// Just change the owner to the current one.
		serverAppResource.setOwner(owner);

		securityManager_.deleteTokenAndUpdateAppResource(serverAppResource, serverApp.getToken(), serverApp.getOwner());
	}

	/**
	 * Exact-name lookup. addApp and checkNewServerAppNameValid use the case-insensitive one, so a
	 * new name that differs only in case from an existing one is refused.
	 */
	private boolean appExistsHelper(String name) throws SQLException
	{
		try (ResultSet rs = db_.getAppIDByName(name)) {
			return rs.next();
		}
	}

	private boolean appExistsCaseInsensitiveHelper(String name) throws SQLException
	{
		try (ResultSet rs = db_.getAppIDByNameCaseInsensitive(name)) {
			return rs.next();
		}
	}

	private String getAppNameCaseInsensitiveHelper(String name) throws FMEServerException, SQLException
	{
		try (ResultSet rs = db_.getAppNameByNameCaseInsensitive(name)) {
			if (!rs.next()) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(411003, name));
			}
			return rs.getString(1);
		}
	}

	private void ensureAppExistsHelper(String name) throws FMEServerException, SQLException
	{
		if (!appExistsHelper(name)) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(411003, name));
		}
	}

	/**
	 * Used by every image method, so an unknown name fails with NOT_FOUND before any temp folder
	 * is made.
	 */
	private long getAppIdHelper(String name) throws SQLException, FMEServerException
	{
		try (ResultSet rs = db_.getAppIDByName(name)) {
			if (!rs.next()) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(411003, name));
			}

			return rs.getLong(1);
		}
	}

	private void ensureRepositoryAndWorkspaceExistsHelper(String repository, String workspace) throws SQLException, FMEServerException
	{
		// A result of -1 means no such repository; the workspace is then checked within that
		// repository's id.
		long repoID = db_.getRepositoryId(repository);
		if (repoID == -1) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(403414, repository));
		}

		ensureWorkspaceExistsHelper(repoID, workspace);
	}

	private void ensureWorkspaceExistsHelper(long repositoryID, String workspace) throws SQLException, FMEServerException
	{
		if (!db_.getItemExists(repositoryID, workspace)) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(403439, workspace));
		}
	}

	private void ensureServiceExistsHelper(String serviceName) throws SQLException, FMEServerException
	{
		if (!db_.getServiceExists(serviceName)) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(403406));
		}
	}

	/**
	 * Returns -1 when the user has no token of that name; callers treat -1 as not found, except
	 * imports, which store it.
	 */
	private long getUserTokenIDHelper(String userName, String tokenName) throws SQLException
	{
		try (ResultSet rs = db_.getUserTokenIDByName(userName, tokenName)) {
			if (!rs.next()) {
				return -1;
			}

			return rs.getLong(1);
		}
	}

	/**
	 * Compares File.length in bytes; the message is passed in so icons and heading images report
	 * their own limits.
	 */
	private void ensureImageSizeLimit(File iconFile, long sizeLimit, String errorMessage) throws FMEServerException
	{
		if (iconFile.length() > sizeLimit) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, errorMessage);
			}
	}
    
}
