package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.management.security.FMELdapServerType;
import COM.elrolix.fmeserver.api.management.security.FMELdapUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMELdapUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMELdapUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMELdapUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.LdapConnection;
import COM.elrolix.fmeserver.security.module.ILdapSearchConnection;
import COM.elrolix.quartz.jobs.JobType;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;

/**
 * BLL for LDAP security related services
 */
public class LdapSecurityManager extends SecurityManager {

	private final IFMEEncryptionKeyAccessorDB keyAccessor_;
	private final FMEStandbyScheduler scheduler_;
	static final int kDefaultSyncIntervalSeconds = 60; // Minimum sync interval in seconds

	public LdapSecurityManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, FMEStandbyScheduler scheduler, IFMEEncryptionKeyAccessorDB keyAccessor) {
		super(db, messageLogger, resourceBundle);
		scheduler_ = scheduler;
		keyAccessor_ = keyAccessor;
	}

	/**
	 * @param name name of the LDAP server
	 * @return an updated counter of the LDAP server
	 */
	long getLdapServerLastUpdated(final String name) throws FMEServerException {
		// Column 2 of the id-by-name query is the last-updated counter. Column 1 is the id read by
		// getLdapServerIDHelper.
		return (Long) execute((ManagerBase.Transaction) () -> {
			try (ResultSet results = db_.getLdapServerIdByName(name)) {
				if (!results.next())
					throw new FMEServerException(FMEServerExceptionType.NOT_FOUND,
						resBundle_.getMessage(kResSecLdapServerNotFound, new Object[]{ name })); // ldap server does not exist
				// ldap server exists
				return results.getLong(2); // return lastUpdated timestamp
			}
		});
	}

	/**
	 * Add a LDAP server
	 *
	 * @param server IFMELdapServer interface instance
	 * @param updated Last Updated Time
	 * @return the name of the added server
	 */
	public String createLdapServer(final IFMELdapServer server, final long updated) throws FMEServerException {
		return (String) execute((ManagerBase.Transaction) () -> {
			String name = server.getName();
			// The existence check comes first, so a duplicate name is reported as CONFLICT before
			// its characters are validated.
			if (getLdapServerIDHelper(name).isPresent())
				throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResSecLdapServerExists, new Object[]{ name })); // ldap server exists
			if (!FMEServerUtils.isLegalName(name))
				throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepContainsInvalidCharacter, new Object[]{ name, "\\/:*?\"<>|&='+%#" }));

			String redundantServers = server.getProperty(IFMELdapServer.Property.RedundantServers);
			if (!LdapConnection.validRedundantServers(redundantServers))
				throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAdInvalidSyntaxForRedundantServers, new Object[]{ redundantServers }));

			// The row is written before the schedule is added. A scheduling problem is only logged
			// and does not roll this back.
			db_.addLdapServer(server, updated, keyAccessor_);
			addLdapSchedule(server);
			return name;
		});
	}

	/**
	 * Retrieves an array of LDAP servers of the specified type
	 * @param ldapServerType  type of LDAP servers to retrieve
	 */
	public List<IFMELdapServer> retrieveLdapServers(FMELdapServerType ldapServerType) throws FMEServerException {
		return (List<IFMELdapServer>) execute((ManagerBase.Transaction) () -> db_.getLdapServers(ldapServerType));
	}

	/**
	 * @param serverName Name of ldap server.
	 * @return IFMELdapServer interface
	 * @deprecated use {@link #retrieveLdapServer(UUID)} which uses the ID
	 */
	@Deprecated
	public IFMELdapServer retrieveLdapServer(final String serverName) throws FMEServerException {
		return (IFMELdapServer) execute((ManagerBase.Transaction) () -> db_.getLdapServerByName(serverName));
	}

	/**
	 * @param serverId Id of ldap server.
	 * @return IFMELdapServer interface
	 */
	public IFMELdapServer retrieveLdapServer(final UUID serverId) throws FMEServerException {
		return (IFMELdapServer) execute((ManagerBase.Transaction) () -> db_.getLdapServerById(serverId));
	}

	/**
	 * @return Optional ID of a LDAP server of a specific Name
	 */
	public Optional<UUID> getLdapServerID(String name) throws FMEServerException {
		return (Optional<UUID>) execute((ManagerBase.Transaction) () -> getLdapServerIDHelper(name));
	}

	/**
	 * @return if the LDAP server exists
	 */
	public boolean ldapServerExists(final String serverName) throws FMEServerException {
		return (boolean) execute((ManagerBase.Transaction) () -> getLdapServerIDHelper(serverName).isPresent());
	}

	/**
	 * @return if the LDAP server exists
	 */
	public boolean ldapServerExists(UUID serverID) throws FMEServerException {
		return (boolean) execute((ManagerBase.Transaction) () -> getLdapServerNameHelper(serverID).isPresent());
	}

	/**
	 * This must run inside a transaction, since it reads through db_ directly. An unknown name
	 * gives NOT_FOUND.
	 */
	private void ensureLdapServerExists(String serverName) throws FMEServerException, SQLException {
		if (getLdapServerIDHelper(serverName).isEmpty())
			throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecLdapServerNotFound, new Object[]{ serverName })); // ldap server does not exist
	}

	/**
	 * @return optional of LDAP server ID
	 */
	public Optional<UUID> getLdapServerIDHelper(String name) throws SQLException {
		try (ResultSet results = db_.getLdapServerIdByName(name)) {
			return results.next()
				? Optional.of(db_.getUuid(results, 1))
				: Optional.empty();
		}
	}

	/**
	 * @return optional of LDAP Server name
	 */
	public Optional<String> getLdapServerNameHelper(UUID id) throws SQLException {
		try (ResultSet results = db_.getLdapServerNameById(id)) {
			return results.next()
				? Optional.of(results.getString(1))
				: Optional.empty();
		}
	}

	/**
	 * Updates the properties of a LDAP server.
	 *
	 * @param name Name of LDAP server to be updated
	 * @param server IFMELDAPServer interface
	 * @param updated config last updated timestamp
	 * @return Updated Name
	 */
	public String updateLdapServer(final String name, final IFMELdapServer server, final long updated) throws FMEServerException {
		return (String) execute((ManagerBase.Transaction) () -> {
			ensureLdapServerExists(name);
			String redundantServers = server.getProperty(IFMELdapServer.Property.RedundantServers);
			if (!LdapConnection.validRedundantServers(redundantServers))
				throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResAdInvalidSyntaxForRedundantServers, new Object[]{ redundantServers }));
			db_.updateLdapServer(name, server, updated, keyAccessor_);
			updateLdapSchedule(server);
			return name;
		});
	}

	/**
	 * Gets the list of user accounts linked to LDAP Users from a LDAP server.
	 * @param serverName Name of LDAP server
	 */
	List<String> getUserAccountsByLdapServer(final String serverName) throws FMEServerException {
		return (List<String>) execute((ManagerBase.Transaction) () -> {
			// The existence check makes an unknown server fail with NOT_FOUND instead of returning
			// an empty list.
			ensureLdapServerExists(serverName);
			return getLinkedAccountsByServer(serverName).stream().map(linkedUserAccount -> linkedUserAccount.userAccount).collect(Collectors.toList());
		});
	}

	/**
	 * Gets the list of User roles linked to LDAP Roles
	 * @param serverName Name of LDAP server
	 */
	List<String> getUserRolesByLdapServer(final String serverName) throws FMEServerException {
		return (List<String>) execute((ManagerBase.Transaction) () -> {
			ensureLdapServerExists(serverName);
			return getLinkedRolesByServer(serverName).stream().map(linkedUserRole -> linkedUserRole.userRole).collect(Collectors.toList());
		});
	}

	/**
	 * Get the role DNs of all Role linked to the server
	 *
	 * @param serverName Name of LDAP server
	 */
	List<String> getRoleDistinguishedNamesByLdapServer(final String serverName) throws FMEServerException {
		return (List<String>) execute((ManagerBase.Transaction) () -> {
			ensureLdapServerExists(serverName);
			return getLinkedRolesByServer(serverName).stream().map(linkedUserRole -> linkedUserRole.distinguishedName).collect(Collectors.toList());
		});
	}

	/**
	 * Deletes the specified LDAP server and its properties.
	 *
	 * @param name Name of LDAP server to be deleted
	 */
	boolean deleteLdapServer(final String name) throws FMEServerException {
		return (boolean) execute((ManagerBase.Transaction) () -> {
			ensureLdapServerExists(name);
			// The database row goes first; a failure to unschedule afterwards is only logged, and
			// true is still returned.
			db_.removeLdapServer(name);
			removeLdapSchedule(name);
			return true;
		});
	}

	/**
	 * Checks if single sign on is enabled.
	 *
	 * @return Enablement of Single Sign On
	 */
	boolean isSingleSignOnEnabled() throws FMEServerException {
		// SSO counts as enabled exactly when some server is configured as the SSO server. No flag
		// is stored separately.
		return (boolean) execute((ManagerBase.Transaction) () -> db_.getSsoLdapServer() != null);
	}

	void updateAuthenticationIds(final String serverName, final LdapSearchServer server) throws FMEServerException {
		execute((ManagerBase.TransactionWithoutReturn) () -> updateAuthenticationIdsHelper(serverName, server));
	}

	void synchronizeRoles(final String serverName, final LdapSearchServer server, boolean updateLastSynchronized) throws FMEServerException {
		// Clear the LdapSearchServer role cache at the start of synchronization.
		server.clearRoleCache();

		// Each linked role is refreshed from LDAP: missing member accounts are created and linked,
		// then the role's assignments are replaced. Account creation failures are logged and
		// skipped. An SQLException aborts the whole run, including the last-synchronized stamp.
		execute((ManagerBase.TransactionWithoutReturn) () -> {
			// For each roles being synchronized
			try (ResultSet results = db_.getUserRoleNamesByLdapServer(serverName)) {
				while (results.next()) {
					UUID userRoleID = db_.getUuid(results, 1);
					String userRoleName = results.getString(2);
					String distinguishedName = results.getString(3);
					// Get the member User Accounts
					Map<String, ILdapSearchConnection.UserAccount> memberUserAccounts = server.members(distinguishedName);
					msgLogger_.inform(kResADSynchronizingRole, new Object[]{ userRoleName });
					// Add the needed user accounts, link, and assign to role
					createAndAssignMemberUserAccounts(userRoleID, userRoleName, serverName, memberUserAccounts);
				}
			}
			// This runs in the same transaction as the role updates, so the timestamp is written
			// only when every role was processed without an exception.
			if (updateLastSynchronized)
				db_.updateLdapServerLastSynchronized(serverName);
		});
	}

	/**
	 * Get the LDAP User Link if one exists.
	 * @return { LDAP server Name, LDAP server ID, LDAP server last updated, LDAP users distinguished name, LDAP users authid, LDAP users SSO id }
	 */
	private Object[] linkedUserAccount(String userAccountName) throws SQLException {
		// Returns null when the account has no link. Otherwise array positions follow the column
		// order 1 to 6 listed in the javadoc, and getLinkedUserAccount passes that null through to
		// callers.
		try (ResultSet results = db_.getLdapUserLink(userAccountName)) {
			if (!results.next())
				return null;
			String serverName = results.getString(1);
			UUID serverID = db_.getUuid(results, 2);
			long updated = results.getLong(3);
			String distinguishedName = results.getString(4);
			String authId = results.getString(5);
			String id = results.getString(6);

			return new Object[]{ serverName, serverID, updated, distinguishedName, authId, id };
		}
	}

	/**
	 * @return boolean indicating if a LDAP user link exists for the named user.
	 */
	public boolean userAccountHasLink(final String userAccountName) throws FMEServerException {
		return (boolean) execute((ManagerBase.Transaction) () -> userAccountHasLinkHelper(userAccountName));
	}

	private boolean userAccountHasLinkHelper(String userAccountName) throws SQLException {
		return linkedUserAccount(userAccountName) != null;
	}

	private void ensureUserAccountExistsAndUnlinked(String userAccountName) throws FMEServerException, SQLException {
		// The existence check comes first: a missing account gives NOT_FOUND even when a link
		// check would also fail.
		db_.getUserAccountID(userAccountName).orElseThrow(() -> new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserAccountNotExist, new Object[0])));
		if (userAccountHasLinkHelper(userAccountName))
			throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResSecUserAccountLinkExists, new Object[]{ userAccountName })); // user account already linked
	}

	/**
	 * @return name of the linked user Account or null if no link exists.
	 */
	private String getLinkedAccount(String serverName, String distinguishedName) throws SQLException {
		try (ResultSet results = db_.getLdapUserLinkByDistinguishedName(serverName, distinguishedName)) {
			return results.next()
				? results.getString(1)
				: null;
		}
	}

	private void ensureLdapUserAccountExistsAndUnlinked(String serverName, String distinguishedName) throws FMEServerException, SQLException {
		String userAccountName = getLinkedAccount(serverName, distinguishedName);
		if (userAccountName != null)
			throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResSecUserAccountLinkExists, new Object[]{ userAccountName })); // LDAP user already linked
	}

	public void importLinkUserAccount(String userAccountName, UUID serverId, String accountDistinguishedName, final String authId, final String id) throws FMEServerException {
		execute((ManagerBase.TransactionWithoutReturn) () -> {
			// The account must exist and must not already be linked. The server id and DN are
			// passed on as given.
			ensureUserAccountExistsAndUnlinked(userAccountName);
			db_.addLdapUserLinkByServerId(userAccountName, serverId, accountDistinguishedName, authId, id);
		});
	}

	/**
	 * When either the account or the server cannot be found, this returns without updating
	 * anything or reporting it.
	 */
	private void updateLdapUserLink(String userAccountName, String serverName, String distinguishedName, String authenticationId, String id) throws SQLException {
		Optional<UUID> accountID = db_.getUserAccountID(userAccountName);
		Optional<UUID> serverID = getLdapServerIDHelper(serverName);
		if (accountID.isEmpty() || serverID.isEmpty())
			return;

		db_.updateLdapUserLinkByUserAccountID(accountID.get(), serverID.get(), distinguishedName, authenticationId, id);
	}

	private void updateLdapUserLink(String userAccountName, UUID serverId, String distinguishedName, String authenticationId, String id) throws SQLException {
		Optional<UUID> accountID = db_.getUserAccountID(userAccountName);
		if (accountID.isEmpty())
			return;

		db_.updateLdapUserLinkByUserAccountID(accountID.get(), serverId, distinguishedName, authenticationId, id);
	}

	public void importUpdateLinkUserAccount(String userAccountName, UUID serverId, String accountDistinguishedName, final String authId, final String id) throws FMEServerException {
		execute((ManagerBase.TransactionWithoutReturn) () -> updateLdapUserLink(userAccountName, serverId, accountDistinguishedName, authId, id));
	}

	public void removeUserAccountLink(final String userAccountName) throws FMEServerException {
		execute((ManagerBase.TransactionWithoutReturn) () -> {
			Optional<UUID> accountID = db_.getUserAccountID(userAccountName);
			if (accountID.isEmpty())
				return;
			db_.removeLdapUserLinkByUserAccountID(accountID.get());
		});
	}

	private void updateAuthenticationIdsHelper(final String serverName, final LdapSearchServer server) throws SQLException {
		// The cache is cleared so each linked account is looked up fresh by its LDAP id and DN.
		// Accounts that cannot be found are logged, and their link is left as it was.
		server.clearUserAccountCache();
		// Verify all the user accounts linked against the LDAP server.
		for (LinkedUserAccount linkedAccount : getLinkedAccountsByServer(serverName)) {
			ILdapSearchConnection.UserAccount account = server.userAccountById(linkedAccount.ldapId, linkedAccount.distinguishedName);
			if (account == null) {
				msgLogger_.warn(kResADCannotFindDn, new Object[]{ linkedAccount.distinguishedName });
				continue;
			}

			msgLogger_.inform(kResAdUpdatingLdapAuthenticationId, new Object[]{ linkedAccount.userAccount });
			// Update the distinguished name and authentication id
			String distinguishedName = account.distinguishedName;
			String userAccountName = linkedAccount.userAccount;
			String authenticationId = account.authenticationId;
			String id = account.id;
			updateLdapUserLink(userAccountName, serverName, distinguishedName, authenticationId, id);
		}
	}

	private static IFMEUserAccount createUserAccount(String userAccountName, ILdapSearchConnection.UserAccount account) {
		FMEUserAccount userAccount = new FMEUserAccount(userAccountName, null, FMEUserAccountType.Ldap);
		userAccount.setEmail(account.email);
		userAccount.setFullName(account.fullName);
		return userAccount;
	}

	private void createUserAccountHelper(String userAccountName, String serverName, ILdapSearchConnection.UserAccount account) throws SQLException, FMEServerException {
		String distinguishedName = account.distinguishedName;
		// This throws CONFLICT if this DN on this server is already linked to any account. It does
		// not check that the LDAP entry exists.
		ensureLdapUserAccountExistsAndUnlinked(serverName, distinguishedName);
		// The check ignores case, so an LDAP user named "Bob" conflicts with an existing "bob".
		if (db_.userAccountExistsCaseInsensitiveHelper(userAccountName))
			throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResSecUserAccountExistsCaseInsensitive, new Object[]{ userAccountName })); // user account already exists

		IFMEUserAccount userAccount = createUserAccount(userAccountName, account);

		// The account must be added before the link row, because the link is recorded against the
		// account name.
		addUserAccountAndAssignRolesHelper(userAccount);
		String authenticationId = account.authenticationId;
		String id = account.id;
		db_.addLdapUserLink(userAccountName, serverName, distinguishedName, authenticationId, id);
	}

	/**
	 * Add a User Account from LDAP and link it.
	 *
	 * @param userAccountName name of the User Account to be created
	 * @param serverName The name of the LDAP server where the Account is from.
	 * @param account Details of the LDAP Users descriptive information
	 * @param memberOfDistinguishedNames A set containing the Roles associated to this User
	 */
	void createUserAccount(final String userAccountName,
		final String serverName,
		final ILdapSearchConnection.UserAccount account,
		final Set<String> memberOfDistinguishedNames) throws FMEServerException
	{
		// The name is validated before any transaction is opened, so an illegal name costs no
		// database work.
		if (!FMEServerUtils.isLegalName(userAccountName))
			throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepContainsInvalidCharacter, new Object[]{ userAccountName, "\\/:*?\"<>|&='+%#" }));
		execute((ManagerBase.TransactionWithoutReturn) () -> {
			createUserAccountHelper(userAccountName, serverName, account);
			updateAssignedUserRoles(userAccountName, serverName, memberOfDistinguishedNames);
		});
	}

	/**
	 * Adds the LDAP user account to the fme_user_account table if it does not already exist.
	 * @param accounts LDAP user accounts to create
	 * @return Accounts not created
	 */
	private List<String> createUserAccounts(String userRoleName, String serverName, Collection<ILdapSearchConnection.UserAccount> accounts) throws SQLException {
		List<String> skippedAccounts = new ArrayList<>();
		int created = 0;
		// Only links with a non-empty LDAP id go into this set. An account whose link has no id is
		// not recognized as linked here. Creating it is then attempted, fails the DN check with
		// CONFLICT, and ends up in the skipped list.
		Set<String> linkedAccountIds = getLinkedAccountsByServer(serverName).stream()
			.filter(linkedUserAccount -> StringUtils.isNotEmpty(linkedUserAccount.ldapId))
			.map(linkedUserAccount -> linkedUserAccount.ldapId)
			.collect(Collectors.toSet());
		for (ILdapSearchConnection.UserAccount account : accounts) {
			boolean exists = linkedAccountIds.contains(account.id);
			if (exists)
				continue; // Don't bother creating a user account that already exists and is linked.

			// Only FMEServerException is caught: name conflicts and already-linked DNs skip one
			// account. An SQLException still propagates and aborts the caller's transaction.
			try {
				createUserAccountHelper(account.name, serverName, account);
				created++;
			} catch (FMEServerException e) {
				// Log the failure and continue with the remaining accounts
				msgLogger_.warn(kResSecLdapUserNotCreated, new Object[]{ account.name, userRoleName });
				// The skipped list holds distinguished names, not account names, matching the keys
				// of the member map.
				skippedAccounts.add(account.distinguishedName);
			}
		}
		if (created > 0)
			msgLogger_.inform(kResSecLdapImportedUserAccounts, new Object[]{ created, userRoleName });

		return skippedAccounts;
	}

	public Object[] getLinkedUserAccount(final String userAccountName) throws FMEServerException {
		return (Object[]) execute((ManagerBase.Transaction) () -> linkedUserAccount(userAccountName));
	}

	/**
	 * Get the LDAP Role Link if one exists.
	 * @return { LDAP server Name, LDAP server ID, LDAP server last updated, LDAP role distinguished name }
	 */
	private Object[] linkedUserRole(String userRoleName) throws SQLException {
		// Returns null when the role has no link. getLinkedUserRole passes that null through
		// unchanged.
		try (ResultSet results = db_.getLdapRoleLink(userRoleName)) {
			if (!results.next())
				return null;
			String serverName = results.getString(1);
			UUID serverID = db_.getUuid(results, 2);
			long updated = results.getLong(3);
			String distinguishedName = results.getString(4);

			return new Object[]{ serverName, serverID, updated, distinguishedName };
		}
	}

	/**
	 * @return boolean indicating if a LDAP Role link exists for the named role.
	 */
	public boolean userRoleHasLink(final String userRoleName) throws FMEServerException {
		return (boolean) execute((ManagerBase.Transaction) () -> userRoleHasLinkHelper(userRoleName));
	}

	private boolean userRoleHasLinkHelper(String userRoleName) throws SQLException {
		return linkedUserRole(userRoleName) != null;
	}

	private void ensureUserRoleExistsAndUnlinked(String userRoleName) throws FMEServerException, SQLException {
		if (!db_.getUserRoleIDByName(userRoleName).isPresent())
			throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserRoleNotExist, new Object[0]));
		if (userRoleHasLinkHelper(userRoleName))
			throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResSecUserRoleLinkExists, new Object[]{ userRoleName }));
	}

	/**
	 * Holds a fme_user_account along with the corresponding ldap_user fields.
	 */
	private static final class LinkedUserAccount {

		/**
		 * ldapId may be empty. Callers that match on it filter such entries out first.
		 */
		LinkedUserAccount(String userAccount, String distinguishedName, String ldapId) {
			this.userAccount = userAccount;
			this.distinguishedName = distinguishedName;
			this.ldapId = ldapId;
		}

		final String userAccount;
		final String distinguishedName;
		final String ldapId;
	}

	/**
	 * Gets all the user accounts linked to LDAP users under a specified LDAP server
	 * @param serverName name of the LDAP server
	 * @return a list of linked accounts from the given LDAP server
	 */
	private List<LinkedUserAccount> getLinkedAccountsByServer(String serverName) throws SQLException {
		List<LinkedUserAccount> linkedAccounts = new ArrayList<>();
		try (ResultSet results = db_.getUserAccountNamesByLdapServer(serverName)) {
			while (results.next()) { // For every user account to be assigned
				String userAccount = results.getString(1);
				String userDistinguishedName = results.getString(2);
				String ldapId = results.getString(3);
				linkedAccounts.add(new LinkedUserAccount(userAccount, userDistinguishedName, ldapId));
			}
		}
		return linkedAccounts;
	}

	/**
	 * Assigns user accounts linked to LDAP user to a role.
	 * @param memberDistinguishedNames Distinguished names of the accounts to assign to this role.
	 */
	private void updateAssignedUserAccounts(UUID userRoleID, String serverName, Set<String> memberDistinguishedNames) throws SQLException {
		// Lookup all the user accounts linked against the LDAP server.
		List<LinkedUserAccount> linkedAccounts = getLinkedAccountsByServer(serverName);
		// Filter the linked accounts by the requested distinguished names
		List<String> userAccounts = linkedAccounts.stream()
			.filter(linkedAccount -> memberDistinguishedNames.contains(linkedAccount.distinguishedName))
			.map(linkedAccount -> linkedAccount.userAccount)
			.collect(Collectors.toList());

		// Remove all current assignments for the role
		db_.deleteAssignedUserAccountsByRoleID(userRoleID);
		// Add the users required for this role.
		updateAssignedUserAccounts(userRoleID, userAccounts);
	}

	/**
	 * Assigns roles linked to LDAP roles to a user account.
	 * @param memberOfDistinguishedNames Distinguished names of the roles to assign to this user.
	 */
	private void updateAssignedUserRoles(String userAccountName, String serverName, final Set<String> memberOfDistinguishedNames) throws SQLException {
		List<LinkedUserRole> linkedRoles = getLinkedRolesByServer(serverName);
		// With no roles linked on this server nothing is assigned. When roles exist but none
		// match, the call below still runs with an empty list.
		if (linkedRoles.isEmpty())
			return;
		// Filter the linked roles by the requested distinguished names
		List<String> roles = linkedRoles.stream()
			.filter(linkedRole -> memberOfDistinguishedNames.contains(linkedRole.distinguishedName))
			.map(linkedRole -> linkedRole.userRole)
			.collect(Collectors.toList());
		// Add the roles required for this user.
		updateAssignedUserRoles(userAccountName, roles);
	}

	/**
	 * Holds a fme_role_name along with the corresponding ldap_role fields.
	 */
	private static final class LinkedUserRole {

		LinkedUserRole(String userRole, String distinguishedName) {
			this.userRole = userRole;
			this.distinguishedName = distinguishedName;
		}

		final String userRole;
		final String distinguishedName;
	}

	/**
	 * Gets all the user roles linked to LDAP roles under a specified LDAP server
	 * @param serverName name of the LDAP server
	 * @return a list of linked user roles from the given LDAP server
	 */
	private List<LinkedUserRole> getLinkedRolesByServer(String serverName) throws SQLException {
		List<LinkedUserRole> linkedRoles = new ArrayList<>();
		// Column 1 of this query is the role id, which synchronizeRoles reads and is unused here.
		try (ResultSet results = db_.getUserRoleNamesByLdapServer(serverName)) {
			while (results.next()) { // For every user role to be assigned
				String role = results.getString(2);
				String roleDistinguishedName = results.getString(3);
				linkedRoles.add(new LinkedUserRole(role, roleDistinguishedName));
			}
		}
		return linkedRoles;
	}

	private String getLinkedRole(String serverName, String distinguishedName) throws SQLException {
		try (ResultSet results = db_.getLdapRoleLinkByDistinguishedName(serverName, distinguishedName)) {
			return results.next()
				? results.getString(1)
				: null;
		}
	}

	private void ensureLdapUserRoleExistsAndUnlinked(String serverName, String distinguishedName) throws FMEServerException, SQLException {
		String userRoleName = getLinkedRole(serverName, distinguishedName);
		if (userRoleName != null)
			throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResSecUserRoleLinkExists, new Object[]{ userRoleName })); // LDAP role already linked
	}

	public void importLinkUserRole(final String userRoleName, final UUID serverId, final String roleDistinguishedName) throws FMEServerException {
		execute((ManagerBase.TransactionWithoutReturn) () -> {
			// The role must exist and must not already be linked. The server id is passed straight
			// to the database without a lookup here.
			ensureUserRoleExistsAndUnlinked(userRoleName);
			db_.addLdapRoleLinkByServerId(userRoleName, serverId, roleDistinguishedName);
		});
	}

	public void importUpdateLinkUserRole(final UUID userRoleID, final UUID serverId, final String roleDistinguishedName) throws FMEServerException {
		execute((ManagerBase.TransactionWithoutReturn) () -> db_.updateLdapRoleLinkByRoleID(userRoleID, serverId, roleDistinguishedName));
	}

	public void removeUserRoleLink(final UUID userRoleID) throws FMEServerException {
		execute((ManagerBase.TransactionWithoutReturn) () -> db_.removeLdapRoleLinkByRoleID(userRoleID));
	}

	private static IFMEUserRole createUserRole(String userRoleName) {
		// Each LDAP-sourced role gets a fresh random id. createUserRoleHelper returns that id so
		// members can be assigned within the same transaction.
		return new FMEUserRole(UUID.randomUUID(), userRoleName, FMEUserRoleType.Ldap, false);
	}

	private UUID createUserRoleHelper(String userRoleName, String serverName, ILdapSearchConnection.UserRole role) throws FMEServerException, SQLException {
		String distinguishedName = role.distinguishedName;
		// This throws CONFLICT if the DN is already linked to some role on this server, before any
		// role row is written.
		ensureLdapUserRoleExistsAndUnlinked(serverName, distinguishedName);
		IFMEUserRole userRole = createUserRole(userRoleName);
		addUserRoleHelper(userRole, false);
		db_.addLdapRoleLink(userRoleName, serverName, distinguishedName);
		return userRole.getId();
	}

	/**
	 * Adds the LDAP user account to the fme_user_account table if it does not already exist.
	 * @param memberUserAccounts a map of DN to user accounts
	 * @return Accounts not created
	 */
	private List<String> createAndAssignMemberUserAccounts(UUID userRoleID, String userRoleName, String serverName, Map<String, ILdapSearchConnection.UserAccount> memberUserAccounts) throws SQLException {
		// Add the needed user accounts, link, and assign to role
		Collection<ILdapSearchConnection.UserAccount> accounts = memberUserAccounts.values();
		// Accounts are created before assignment so that updateAssignedUserAccounts, which
		// re-reads the links, sees the newly linked accounts too. Members that were skipped have
		// no link and are not assigned.
		List<String> skippedMemberDistinguishedNames = createUserAccounts(userRoleName, serverName, accounts);
		// Assign role to existing, linked users
		Set<String> memberDistinguishedNames = memberUserAccounts.keySet();
		updateAssignedUserAccounts(userRoleID, serverName, memberDistinguishedNames);
		return skippedMemberDistinguishedNames;
	}

	/**
	 * Import a Ldap Role and its members, assigning links between the new user role against the roleDN and the to-be created and/or
	 * already existing  accounts within memberUserAccounts.  For already existing accounts in memberUserAccounts, assigns them with the new role.
	 *
	 * @param userRoleName name of the User Role to be created
	 * @param serverName The name of the LDAP server where the Account is from.
	 * @param role the LDAP Role.
	 * @param memberUserAccounts a map of DN to user accounts
	 */
	List<String> createUserRole(final String userRoleName,
		final String serverName,
		final ILdapSearchConnection.UserRole role,
		final Map<String, ILdapSearchConnection.UserAccount> memberUserAccounts) throws FMEServerException
	{
		// The name is validated before any transaction is opened. The role and all member accounts
		// are then created in one transaction, except for individually skipped accounts.
		if (!FMEServerUtils.isLegalName(userRoleName))
			throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepContainsInvalidCharacter, new Object[]{ userRoleName, "\\/:*?\"<>|&='+%#" }));
		return (List<String>) execute((ManagerBase.Transaction) () -> {
			UUID userRoleID = createUserRoleHelper(userRoleName, serverName, role);
			return createAndAssignMemberUserAccounts(userRoleID, userRoleName, serverName, memberUserAccounts);
		});
	}

	public Object[] getLinkedUserRole(final String userRoleName) throws FMEServerException {
		return (Object[]) execute((ManagerBase.Transaction) () -> linkedUserRole(userRoleName));
	}

	// API Object creation helpers
	Collection<IFMELdapUserAccount> createLdapAccounts(final String serverName, final Collection<ILdapSearchConnection.UserAccount> accounts) throws FMEServerException {
		return (Collection<IFMELdapUserAccount>) execute((ManagerBase.Transaction) () -> {
			Map<String, String> linkedAccounts = getLinkedAccountsByServer(serverName).stream()
				.filter(it -> StringUtils.isNotEmpty(it.ldapId))
				.collect(Collectors.toMap(it -> it.ldapId, it -> it.userAccount));
			return accounts.stream().map(account ->
				new FMELdapUserAccount(serverName,
					account.name,
					account.fullName,
					account.email,
					account.distinguishedName,
					account.authenticationId,
					linkedAccounts.get(account.id)))
				.collect(Collectors.toList());
		});
	}

	IFMELdapUserAccount createLdapAccount(final String serverName, final ILdapSearchConnection.UserAccount account) throws FMEServerException {
		return (IFMELdapUserAccount) execute((ManagerBase.Transaction) () -> new FMELdapUserAccount(serverName,
			account.name,
			account.fullName,
			account.email,
			account.distinguishedName,
			account.authenticationId,
			getLinkedAccount(serverName, account.distinguishedName)));
	}

	Collection<IFMELdapUserRole> createLdapRoles(final String serverName, final LdapSearchServer server, final Collection<ILdapSearchConnection.UserRole> roles) throws FMEServerException {
		return (Collection<IFMELdapUserRole>) execute((ManagerBase.Transaction) () -> {
			// Collectors.toMap throws IllegalStateException if two linked roles on this server
			// share a distinguished name.
			Map<String, String> linkedRoles = getLinkedRolesByServer(serverName).stream().collect(Collectors.toMap(it -> it.distinguishedName, it -> it.userRole));
			return roles.stream().map(role -> {
				// Look up the member names from the entry cache
				List<String> memberNames = server.lookupCachedEntryNames(role.memberDistinguishedNames);
				return new FMELdapUserRole(serverName,
					role.name,
					role.distinguishedName,
					role.memberDistinguishedNames,
					memberNames,
					linkedRoles.get(role.distinguishedName));
			}).collect(Collectors.toList());
		});
	}

	IFMELdapUserRole createLdapRole(final String serverName, final LdapSearchServer server, final ILdapSearchConnection.UserRole role) throws FMEServerException {
		return (IFMELdapUserRole) execute((ManagerBase.Transaction) () -> {
			// Look up the member names from the entry cache
			List<String> memberNames = server.lookupCachedEntryNames(role.memberDistinguishedNames);
			return new FMELdapUserRole(serverName,
				role.name,
				role.distinguishedName,
				role.memberDistinguishedNames,
				memberNames,
				getLinkedRole(serverName, role.distinguishedName));
		});
	}

	// Scheduling helpers
	private void addLdapSchedule(IFMELdapServer server) {
		addLdapSchedule(server.getName(), server.getIsScheduledSyncEnabled(), server.getScheduledSyncIntervalInSeconds());
	}

	public void addLdapSchedule(String serverName, boolean syncEnabled, int syncInterval) {
		if (!syncEnabled)
			return;
		// Intervals below kDefaultSyncIntervalSeconds are not raised to the minimum. The schedule
		// is skipped and a warning is logged, so a 30 second interval leaves the server with no
		// scheduled sync at all.
		if (syncInterval < kDefaultSyncIntervalSeconds) {
			msgLogger_.warn(kResSecLdapSyncIntervalIncorrect, new Object[]{ syncInterval });
			return;
		}

		// The category must match the one used in removeLdapSchedule. A task is identified by
		// category plus server name, and unscheduling only finds it with the same pair.
		String category = LdapSecurityManager.class.getName();
		Map<String, String> jobData = new HashMap<>();
		// The job reads these two entries to know what kind of job it is and which server to
		// synchronize. The server name is the only link back to the server row.
		jobData.put("fme_job_type", JobType.LdapSynchronize.toString());
		jobData.put("fme_ldap_server", serverName);

		try {
			scheduler_.scheduleRepeatForeverTask(category, serverName, syncInterval, jobData);
			msgLogger_.inform(kResSecLdapStartScheduledSync, new Object[]{ syncInterval });
		} catch (SchedulerException e) {
			msgLogger_.warn(kResSecLdapScheduledSyncError, new Object[]{ e.getLocalizedMessage() });
		}
	}

	private void updateLdapSchedule(IFMELdapServer server) {
		updateLdapSchedule(server.getName(), server.getIsScheduledSyncEnabled(), server.getScheduledSyncIntervalInSeconds());
	}

	public void updateLdapSchedule(String serverName, boolean syncEnabled, int syncInterval) {
		// The old task is always removed first and only re-added when sync is enabled with a large
		// enough interval. Disabling sync or setting an interval under 60 therefore leaves no
		// schedule behind.
		removeLdapSchedule(serverName);
		addLdapSchedule(serverName, syncEnabled, syncInterval);
	}

	public void removeLdapSchedule(String serverName) {
		String category = LdapSecurityManager.class.getName();

		try {
			scheduler_.unscheduleTask(category, serverName);
		} catch (SchedulerException e) {
			msgLogger_.warn(kResSecLdapScheduledSyncError, new Object[]{ e.getLocalizedMessage() });
		}
	}
}
