/*
 * Keeps a search connection to one directory server and caches the user accounts and roles fetched
 * through it. The constructor submits a refresh to the executor. The refresh builds a connection
 * from the server's settings, then swaps it in together with empty caches. Its Future decides
 * status(), so lookups that need the connection return null or empty until that refresh has
 * finished without error. Lookups check the caches by distinguished name first and query the
 * connection only on a miss. Caching a role also fetches its members recursively, which lets
 * members() resolve nested groups from the caches alone; all shared state is guarded by the
 * instance lock.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.management.security.FMELdapServerStatus;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServerStatus;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.security.LdapConnection;
import COM.elrolix.fmeserver.security.module.FMEActiveDirectoryAttributeOptions;
import COM.elrolix.fmeserver.security.module.FMEActiveDirectoryConnectionOptions;
import COM.elrolix.fmeserver.security.module.FMEActiveDirectorySaslOptions;
import COM.elrolix.fmeserver.security.module.FMEUidActiveDirectoryConnection;
import COM.elrolix.fmeserver.security.module.ILdapSearchConnection;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

class LdapSearchServer extends LdapConnection {

    private final ExecutorService executor_;
    /**
     * Set by submitRefresh under the lock; status() reads its result, so callers see Pending until
     * the submitted refresh returns.
     */
    private Future<IFMELdapServerStatus> future_;

    private final Callback callback_;

    /**
     * Stays null until the first refresh swaps a connection in; onServerUpdated skips its update
     * while this is null.
     */
    private ILdapSearchConnection connection_ = null;

    /**
     * Starts as an immutable empty map, which is safe because every put happens only after
     * isAvailable() is true, and that requires refresh to have replaced these maps with HashMaps.
     */
    private Map<String, ILdapSearchConnection.UserAccount> userAccounts_ = Collections.emptyMap();
    private Map<String, ILdapSearchConnection.UserRole> roles_ = Collections.emptyMap();

    /**
     * Holds every distinguished name already marked as seen: cached users, cached roles and the
     * members of fetched roles. cacheRole uses it to decide whether a role's members still need
     * fetching, which also stops recursion on cyclic groups.
     */
    private Set<String> distinguishedNames_ = Collections.emptySet();

    LdapSearchServer(final IFMELdapServer server, long updated, IFMEResourceBundle bundle, MessageLogger logger, ExecutorService executor, IFMEEncryptionKeyAccessorDB keyAccessor, FMEServerDBConnectionPool pool) {
        super(server, updated, bundle, logger, keyAccessor, pool);

        // Each callback opens its own Core session, which try-with-resources closes after the
        // single security-manager call.
        callback_ = new Callback() {
            @Override
            public void updateAuthenticationIds() {
                try (final IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
                    session.getSecurityManager().updateLdapServerAuthenticationIds(server.getName());
                } catch (FMEServerException e) {
                    // Failures are logged rather than rethrown, so the background task that
                    // invoked the callback completes normally.
                    logger_.error(IFMEServerInternalConstants.kResSecLdapUpdateError, new Object[]{e.getLocalizedMessage()});
                }
            }

            @Override
            public void synchronizeRoles(boolean updateLastSynchronized) {
                try (final IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
                    session.getSecurityManager().synchronizeLdapServerRoles(server.getName(), updateLastSynchronized);
                } catch (FMEServerException e) {
                    logger_.error(IFMEServerInternalConstants.kResSecLdapSyncError, new Object[]{e.getLocalizedMessage()});
                }
            }
        };

        executor_ = executor;

        submitRefresh();
    }

    @Override
    public synchronized void close() {
        if (connection_ != null) {
            connection_.close();
        }
    }

    @Override
    public synchronized void onServerUpdated(IFMELdapServer server) {
        // Runs on the executor and locks before touching connection_ so it cannot interleave with
        // refresh swapping in a new connection. Only attribute options are reapplied to the live
        // connection.
        executor_.submit(() -> {
            synchronized (this) {
                if (connection_ == null) return;
                connection_.setAttributeOptions(
                        new FMEActiveDirectoryAttributeOptions(
                                server.getProperty(IFMELdapServer.Property.NameAttribute),
                                server.getProperty(IFMELdapServer.Property.FullNameAttribute),
                                server.getProperty(IFMELdapServer.Property.EmailAttribute),
                                server.getProperty(IFMELdapServer.Property.GroupAttribute),
                                server.getProperty(IFMELdapServer.Property.UserClass),
                                server.getProperty(IFMELdapServer.Property.GroupClass),
                                server.getProperty(IFMELdapServer.Property.MemberOfAttribute),
                                server.getProperty(IFMELdapServer.Property.UseSimpleSearch)));
            }
        });
    }

    /**
     * Compares only connection-level settings: hosts, encryption, search credentials,
     * authentication and realm. Attribute properties are left out because onServerUpdated
     * reapplies them to a live connection.
     */
    @Override
    public boolean canReuseConnection(IFMELdapServer right) {
        IFMELdapServer left = server();
        boolean sameServers = sameServers(left, right);
        boolean sameEncryption = left.getEncryption() == right.getEncryption();
        boolean sameSearchUser = StringUtils.equals(left.getSearchUser(), right.getSearchUser()) && samePassword(left.getSearchPassword(), right.getSearchPassword());
        boolean sameAuthentication = left.getAuthentication() == right.getAuthentication();
        boolean sameRealm = StringUtils.equals(left.getProperty(IFMELdapServer.Property.Realm), right.getProperty(IFMELdapServer.Property.Realm));
        return sameServers && sameEncryption && sameSearchUser && sameAuthentication && sameRealm;
    }

    private IFMELdapServerStatus refresh() {
        // Closes the previous connection first. While this refresh runs, status() stays Pending
        // because future_ is not done, so no lookup reaches the closed connection before the swap
        // below.
        close();

        IFMELdapServer server = server();

        List<FMEServerException> exceptions = new ArrayList<>();
        logger_.inform(IFMEServerInternalConstants.kResADRefreshing, new Object[]{server.getName()});

        IFMELdapServer.Encryption encryption = server.getEncryption();

        // Passed to the SASL options as is, so SASL is off here whatever mechanism the server
        // properties name.
        boolean useSasl = false;

        FMEActiveDirectoryConnectionOptions cxnOptions = new FMEActiveDirectoryConnectionOptions();
        String host = server.getHost();
        int port = server.getPort();
        String username = server.getSearchUser();
        // Decryption problems are appended to exceptions instead of being thrown, so the refresh
        // continues and later reports Unavailable.
        String password = decryptPassword(server.getSearchPassword(), exceptions);
        cxnOptions.init(host, port, encryption, username, password);

        // Each host and port parsed from the RedundantServers property is added as an extra server
        // alongside the primary one.
        Map<String, Integer> servers = getRedundantServers(server.getProperty(IFMELdapServer.Property.RedundantServers));

        for (Map.Entry<String, Integer> entry : servers.entrySet()) {
            cxnOptions.addServer(entry.getKey(), entry.getValue());
        }

        FMEActiveDirectorySaslOptions saslOptions = new FMEActiveDirectorySaslOptions();
        String mechanism = server.getProperty(IFMELdapServer.Property.SaslMechanism);
        String kdcAddress = server.getProperty(IFMELdapServer.Property.KdcAddress);
        String realm = server.getProperty(IFMELdapServer.Property.Realm);
        boolean channelBinding = Boolean.parseBoolean(server.getProperty(IFMELdapServer.Property.ChannelBinding));
        saslOptions.init(useSasl, mechanism, kdcAddress, realm, true, channelBinding, logger_);

        ILdapSearchConnection connection = new FMEUidActiveDirectoryConnection(cxnOptions, saslOptions, null, logger_);
        exceptions.addAll(connection.getExceptions());

        // Any collected exception makes the server Unavailable, even if the connection itself
        // opened. Decryption errors are added first, so for example a bad stored password yields
        // that message in statusMessage rather than a connection error.
        IFMELdapServerStatus.Status status = exceptions.isEmpty() ? IFMELdapServerStatus.Status.Available : IFMELdapServerStatus.Status.Unavailable;
        String statusMessage = exceptions.isEmpty() ? "" : exceptions.get(0).getMessage();

        connection.setAttributeOptions(
                new FMEActiveDirectoryAttributeOptions(
                        server.getProperty(IFMELdapServer.Property.NameAttribute),
                        server.getProperty(IFMELdapServer.Property.FullNameAttribute),
                        server.getProperty(IFMELdapServer.Property.EmailAttribute),
                        server.getProperty(IFMELdapServer.Property.GroupAttribute),
                        server.getProperty(IFMELdapServer.Property.UserClass),
                        server.getProperty(IFMELdapServer.Property.GroupClass),
                        server.getProperty(IFMELdapServer.Property.MemberOfAttribute),
                        server.getProperty(IFMELdapServer.Property.UseSimpleSearch)));

        // The connection and fresh caches are published together under the lock, so no reader
        // pairs the new connection with entries cached from the old one.
        synchronized (this) {
            connection_ = connection;

            userAccounts_ = new HashMap<>();
            roles_ = new HashMap<>();

            distinguishedNames_ = new HashSet<>();
        }

        logger_.inform(IFMEServerInternalConstants.kResADFinishedRefresh, new Object[]{server.getName(), exceptions.size()});
        return new FMELdapServerStatus(status, statusMessage);
    }

    /**
     * Held under the lock so a thread calling status() afterwards sees the new Future rather than
     * the old one.
     */
    private synchronized void submitRefresh() {
        future_ = executor_.submit((Callable<IFMELdapServerStatus>) this::refresh);
    }

    synchronized void updateAuthenticationIds() {
        // Availability is checked when the task runs on the executor, not when it is submitted.
        executor_.submit(() -> {
            if (!isAvailable()) return;
            callback_.updateAuthenticationIds();
        });
    }

    synchronized void synchronize(boolean updateLastSynchronized) {
        // As above, the check runs at execution time. A server still Pending then drops the whole
        // synchronization.
        executor_.submit(() -> {
            if (!isAvailable()) return;
            // Update authentication ids before synchronizing roles.
            callback_.updateAuthenticationIds();
            callback_.synchronizeRoles(updateLastSynchronized);
        });
    }

    synchronized ILdapSearchConnection.UserAccount userAccount(String distinguishedName) {
        // Passing a null id makes userAccountById look the account up by distinguished name.
        return userAccountById(null, distinguishedName);
    }

    synchronized ILdapSearchConnection.UserAccount userAccountById(String id, String distinguishedName) {
        if (!isAvailable()) return null;

        // The cache is keyed by distinguished name even when an id is given. A cached DN therefore
        // returns its entry without any id lookup.
        if (userAccounts_.containsKey(distinguishedName)) {
            return userAccounts_.get(distinguishedName);
        }

        logger_.inform(IFMEServerInternalConstants.kResADPerformUserLookup, new Object[]{distinguishedName});

        // A null or empty id falls back to the distinguished-name lookup.
        ILdapSearchConnection.UserAccount userAccount = StringUtils.isNotEmpty(id) ? connection_.getUserById(id) : connection_.getUser(distinguishedName);
        if (userAccount != null) {
            cacheUserAccount(userAccount);

            // The account is cached under the name the server returned. A caller that keeps
            // passing the old name misses the cache and queries the server each time.
            if (!userAccount.distinguishedName.equals(distinguishedName)) {
                logger_.inform(IFMEServerInternalConstants.kResADDetectedDnChange, new Object[]{userAccount.distinguishedName});
            }
        }
        return userAccount;
    }

    synchronized ILdapSearchConnection.UserRole role(String distinguishedName) {
        if (!isAvailable()) return null;

        if (roles_.containsKey(distinguishedName)) {
            return roles_.get(distinguishedName);
        }

        ILdapSearchConnection.UserRole role = connection_.getRole(distinguishedName);
        if (role != null) {
            cacheRole(role);
        }
        return role;
    }

    synchronized Set<String> memberOf(String distinguishedName, List<String> roleDistinguishedNames) {
        Set<String> memberOf = new HashSet<>();

        for (String roleDistinguishedName : roleDistinguishedNames) {
            // members() runs a full traversal per role, and the first call for each role may fetch
            // it and its subtree from the server.
            if (!members(roleDistinguishedName).containsKey(distinguishedName)) continue;

            memberOf.add(roleDistinguishedName);
        }
        return memberOf;
    }

    synchronized Map<String, ILdapSearchConnection.UserAccount> members(String distinguishedName) {
        // role() caches the role and, through cacheRole, its nested members, so the traversal
        // below reads only the caches.
        if (role(distinguishedName) == null) return Collections.emptyMap();

        // Perform a breadth-first traversal to obtain all members in this subtree.
        Map<String, ILdapSearchConnection.UserAccount> members = new HashMap<>();

        Queue<String> queue = new LinkedList<>();
        queue.add(distinguishedName);

        Set<String> visited = new HashSet<>();

        while (!queue.isEmpty()) {
            distinguishedName = queue.remove();
            // Visited names stop cycles. For example, role A has members {u1, B} and role B has
            // members {u2, A}. A yields u1 and queues B; B yields u2 and queues A; A is skipped,
            // giving {u1, u2}.
            if (visited.contains(distinguishedName)) continue;

            visited.add(distinguishedName);

            ILdapSearchConnection.UserRole role = roles_.get(distinguishedName);
            // A role that was never cached contributes nothing; members that are neither cached
            // users nor cached roles are likewise ignored.
            if (role == null) continue;

            for (String memberDistinguishedName : role.memberDistinguishedNames) {
                if (userAccounts_.containsKey(memberDistinguishedName)) {
                    members.put(memberDistinguishedName, userAccounts_.get(memberDistinguishedName));
                } else if (roles_.containsKey(memberDistinguishedName)) {
                    queue.add(memberDistinguishedName);
                }
            }
        }
        return members;
    }

    private synchronized String lookupCachedEntryName(String distinguishedName) {
        ILdapSearchConnection.UserAccount userAccount = userAccounts_.get(distinguishedName);
        if (userAccount != null) {
            return userAccount.name;
        }

        ILdapSearchConnection.UserRole role = roles_.get(distinguishedName);
        if (role != null) {
            return role.name;
        }

        // Cached names are returned even when the server is unavailable; only uncached names need
        // the live connection.
        if (!isAvailable()) return null;
        return connection_.getCommonName(distinguishedName);
    }

    synchronized List<String> lookupCachedEntryNames(List<String> distinguishedNames) {
        List<String> names = new ArrayList<>();
        for (String distinguishedName : distinguishedNames) {
            String name = lookupCachedEntryName(distinguishedName);
            // Unresolved names are dropped, so the result can be shorter than the input and
            // positions need not line up with it.
            if (name == null) continue;

            names.add(name);
        }
        return names;
    }

    synchronized IFMELdapServerStatus status() {
        // If refresh threw, get() fails and the exception is swallowed, so the status falls
        // through to Pending.
        if (future_.isDone()) {
            try {
                return future_.get();
            } catch (Exception ignored) {
            }
        }
        return new FMELdapServerStatus(IFMELdapServerStatus.Status.Pending, bundle_.getMessage(IFMEServerInternalConstants.kResLdapNotReady, new Object[0]));
    }

    private synchronized boolean isAvailable() {
        return status().getStatus() == IFMELdapServerStatus.Status.Available;
    }

    synchronized Collection<ILdapSearchConnection.UserAccount> searchForUsers(String searchString, int limit) {
        if (!isAvailable()) return Collections.emptyList();

        IFMELdapServer server = server();
        List<String> searchBases = server.getSearchBases();

        // Results are cached so later userAccount calls for these names are served without a
        // query; group search results below are not cached.
        Collection<ILdapSearchConnection.UserAccount> userAccounts = connection_.searchUsers(searchBases, searchString, limit).values();
        cacheUserAccounts(userAccounts);

        return userAccounts;
    }

    private synchronized void cacheUserAccounts(Collection<ILdapSearchConnection.UserAccount> userAccounts) {
        for (ILdapSearchConnection.UserAccount userAccount : userAccounts) {
            cacheUserAccount(userAccount);
        }
    }

    private synchronized void cacheUserAccount(ILdapSearchConnection.UserAccount userAccount) {
        userAccounts_.put(userAccount.distinguishedName, userAccount);

        distinguishedNames_.add(userAccount.distinguishedName);
    }

    synchronized Collection<ILdapSearchConnection.UserRole> searchForGroups(String searchString, int limit) {
        if (!isAvailable()) return Collections.emptyList();

        IFMELdapServer server = server();
        List<String> searchBases = server.getSearchBases();
        return connection_.searchRoles(searchBases, searchString, limit).values();
    }

    private synchronized void cacheRole(ILdapSearchConnection.UserRole role) {
        roles_.put(role.distinguishedName, role);
        distinguishedNames_.add(role.distinguishedName);

        // Works on a copy so the removeAll below does not alter the role's own member list.
        Set<String> distinguishedNames = new HashSet<>(role.memberDistinguishedNames);
        // True when at least one member name was not yet in distinguishedNames_. The members are
        // marked before any recursive cacheRole call, which is what ends recursion on cycles.
        boolean added = distinguishedNames_.addAll(distinguishedNames);

        // No new members were found, so the child entries need no traversal.
        if (!added) {
            return;
        }

        IFMELdapServer server = server();
        List<String> searchBases = server.getSearchBases();

        // Populate the cache.
        if (connection_.hasMemberOfAttribute()) {
            Collection<ILdapSearchConnection.UserAccount> userAccounts = connection_.getMemberUsers(searchBases, role.distinguishedName).values();
            cacheUserAccounts(userAccounts);

            // Removes every name that is now a cached user. For example, members {u1, u2} both
            // returned as users leave the set empty, and the role query is skipped.
            distinguishedNames.removeAll(userAccounts_.keySet());
            if (distinguishedNames.isEmpty()) return;

            Collection<ILdapSearchConnection.UserRole> roles = connection_.getMemberRoles(searchBases, role.distinguishedName).values();
            // Each nested role recurses. A child whose members were all marked by its parent
            // returns at the added check without fetching.
            roles.forEach(this::cacheRole);
        } else {
            // Each member is tried as a user first, then as a role. A name that is neither is
            // skipped but stays marked in distinguishedNames_.
            for (String memberDistinguishedName : role.memberDistinguishedNames) {
                ILdapSearchConnection.UserAccount memberUserAccount = connection_.getUser(memberDistinguishedName);
                if (memberUserAccount != null) {
                    cacheUserAccount(memberUserAccount);
                } else {
                    ILdapSearchConnection.UserRole memberRole = connection_.getRole(memberDistinguishedName);
                    if (memberRole != null) {
                        cacheRole(memberRole);
                    }
                }
            }
        }
    }

    /**
     * Also forgets these names in distinguishedNames_ and clears the role cache, so a later role
     * lookup calls cacheRole and fetches those members again.
     */
    synchronized void clearUserAccountCache() {
        // Reads the key set before it is cleared, so the order of these two lines matters.
        distinguishedNames_.removeAll(userAccounts_.keySet());
        userAccounts_.clear();
        clearRoleCache();
    }

    synchronized void clearRoleCache() {
        // Cached user names stay marked. A role fetched again whose members are all marked
        // therefore skips fetching those members.
        distinguishedNames_.removeAll(roles_.keySet());
        roles_.clear();
    }

    /**
     * Implemented in the constructor; background tasks reach the server session only through these
     * two calls.
     */
    interface Callback {
        void updateAuthenticationIds();

        void synchronizeRoles(boolean updateLastSynchronized);
    }
}
