/*
 * Connects to an LDAP directory through a connection pool built from configured hosts or from DNS
 * SRV lookups. It then serves user and group lookups, searches, and password, SASL or SPNEGO
 * authentication against that directory. The constructor runs connect() once: it picks a socket
 * factory, probes one connection to read the RootDSE, sets isActiveDirectory_ and namingContexts_,
 * adjusts saslOptions_, and only then builds cxn_. Searches go through searchForEntries or
 * searchForEntry into a Listener, which fills the result map and reports through remain() how many
 * more entries are wanted, so paging can stop early. Group members that arrive in ranges are
 * gathered by searchForIncompleteRoles after the main search. Errors are logged and also collected
 * in exceptions_ rather than thrown.
 */
package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.IUtilityConstants;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.DNSSRVRecordServerSet;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.GSSAPIBindRequest;
import com.unboundid.ldap.sdk.GSSAPIBindRequestProperties;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.PostConnectProcessor;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.SASLUtils;
import com.unboundid.util.StaticUtils;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Serves both the search and the authentication interfaces from one shared pool; the unqualified
 * kRes... message ids and other constants are inherited from the constant interfaces it
 * implements.
 */
public class FMEUidActiveDirectoryConnection
    implements ILdapSearchConnection, ILdapAuthenticationConnection, IUtilityConstants, IFMEServerInternalConstants
{
    /**
     * The constructor replaces this only when it is given a non-null value, so it is never null
     * after construction.
     */
    private FMEActiveDirectoryConnectionOptions cxnOptions_ = new FMEActiveDirectoryConnectionOptions();
    /**
     * Kept even when invalid; connect() may switch SASL off on it after checking it against the
     * server's advertised mechanisms.
     */
    private FMEActiveDirectorySaslOptions saslOptions_ = new FMEActiveDirectorySaslOptions();
    /**
     * The pool used by every search and bind. It is null until connect() succeeds and again after
     * close(), and isConnected() tests exactly this.
     */
    private LDAPConnectionPool cxn_ = null;
    /**
     * Default search bases used whenever a caller passes an empty base list; it stays empty if
     * connect() never reaches the RootDSE.
     */
    private List<String> namingContexts_ = Collections.emptyList();
    private ILogger messageLogger_ = null;
    private ISingleSignOnProvider ssoProvider_ = null;
    /**
     * Set once from the RootDSE in connect(). It switches the default attribute names, the
     * filters, the id attribute and the ranged-member fallback.
     */
    private boolean isActiveDirectory_ = false;
    /**
     * Gains one entry per error(int, ...) call and is returned as is by getExceptions(); nothing
     * in this class clears it.
     */
    private List<FMEServerException> exceptions_ = new ArrayList<FMEServerException>();
    /**
     * Built with all eight arguments null, so until setAttributeOptions is called the filters,
     * memberOf name and search mode use the built-in defaults.
     */
    private FMEActiveDirectoryAttributeOptions attributeOptions_ = new FMEActiveDirectoryAttributeOptions(null, null, null, null, null, null, null, null);

    private static final String kAttrMember = "member";
    private static final String kAttrMemberOf = "memberOf";
    private static final String kAttrSamAccountName = "sAMAccountName";
    private static final String kAttrDisplayName = "displayName";
    private static final String kAttrMail = "mail";
    private static final String kAttrForestFunctionality = "forestFunctionality";
    private static final String kAttrAmbiguousName = "anr";
    private static final String kAttrObjectGuid = "objectGUID";
    private static final String kAttrEntryUuid = "entryUUID";
    /**
     * Group filter used in isActiveDirectory_ mode when no groupClass is configured; it is an
     * extensible-match filter on groupType.
     */
    private static final Filter kAdGroupFilter = Filter.createExtensibleMatchFilter("groupType", "1.2.840.113556.1.4.803", false, "2147483648");
    private static final Filter kGroupFilter = Filter.createEqualityFilter("objectClass", "group");
    /**
     * User filter for isActiveDirectory_ mode without a configured userClass; kUserFilter is the
     * generic counterpart.
     */
    private static final Filter kAdUserFilter = Filter.createEqualityFilter("sAMAccountType", "805306368");
    private static final Filter kUserFilter = Filter.createEqualityFilter("objectClass", "user");
    /**
     * Matches whole attribute names such as member;range=0-99 and captures both bounds as text; an
     * upper bound of '*' later parses to -1.
     */
    private static final Pattern kRangePattern = Pattern.compile("member;range=(.+)-(.+)");

    /**
     * Callback used by both search helpers. Entries are pushed in, and remain() reports how many
     * more are wanted: 0 when satisfied, or -1 when there is no limit.
     */
    private interface Listener
    {
        void onSearchEntryReturned(Entry entry);
        void onSearchEntriesReturned(List<SearchResultEntry> entries);
        int remain();
    }

    /**
     * Connects immediately. A failed connection shows only as isConnected() being false and as
     * entries in getExceptions(). A null cxnOptions or saslOptions keeps the default options from
     * the field initialisers.
     */
    public FMEUidActiveDirectoryConnection(FMEActiveDirectoryConnectionOptions cxnOptions, FMEActiveDirectorySaslOptions saslOptions, ISingleSignOnProvider ssoProvider, ILogger logger)
    {
        if(cxnOptions != null)
        {
            cxnOptions_ = cxnOptions;
        }
        if(saslOptions != null)
        {
            saslOptions_ = saslOptions;
        }
        setSsoProvider(ssoProvider);
        messageLogger_ = logger;

        // Must run after the options and the logger are assigned, because connect() reads the
        // options and logs throughout.
        connect();
    }

    @Override
    public void setSsoProvider(ISingleSignOnProvider provider)
    {
        ssoProvider_ = provider;
    }

    /**
     * Builds the pool in stages: validate the options, pick a socket factory, pick a server set,
     * open one probe connection to read the RootDSE, then create cxn_ with a bind for the
     * preauthenticated account. On invalid options, a failed probe or any LDAPException, cxn_
     * stays or becomes null and the error is recorded.
     */
    private void connect()
    {
        // Check ldap settings
        if(!cxnOptions_.valid())
        {
            // Nothing else here runs, so cxn_ stays null, isActiveDirectory_ stays false and
            // namingContexts_ stays empty.
            error(kResADNoServersSpecified);
            // didn't connect.
            return;
        }

        // Get best socket factory for ssl/tls
        SocketFactory socketFactory = null;
        // With SSL off the factory stays null, which the server sets take as the JVM default
        // socket factory.
        if(cxnOptions_.useSsl())
        {
            messageLogger_.inform(kResADUsingSslSocket);
            if(cxnOptions_.verifySslCertificates())
            {
                // The JVM default SSL factory checks server certificates against the default trust
                // store.
                socketFactory = SSLSocketFactory.getDefault();
            }
            else
            {
                messageLogger_.inform(kResADSkippingVerifySslCertificates);
                // the user decides with the "verifySslCertificates" flag.
                SSLUtil sslUtil = new SSLUtil(new TrustAllTrustManager());

                // If building the factory throws, socketFactory stays null and the warning below
                // is logged.
                try
                {
                    socketFactory = sslUtil.createSSLSocketFactory();
                }
                catch(GeneralSecurityException ignore)
                {
                    // if it fails, null is used.
                }
            }

            // Reached only when SSL was requested and no factory could be built; the null factory
            // is still passed to the server set.
            if(socketFactory == null)
            {
                // creating the SSL socket factory failed.
                messageLogger_.warn(kResADFailedToInitializeSslSocket);
            }
        }

        // specific hosts and ports, or use SRV records?
        ServerSet serverSet;
        // With SRV records, each search domain is tried in order; otherwise the fixed hosts and
        // ports are rotated round robin.
        if(cxnOptions_.useDnsSrvRecords())
        {
            serverSet = createDnsSrvRecordServerSet(
                cxnOptions_.dnsRecordName(),
                cxnOptions_.searchDomains(),
                socketFactory);

            messageLogger_.inform(kResADConnectingToServerUsingDns);
        }
        else
        {
            final String[] addresses = cxnOptions_.hosts();
            final int[] ports = cxnOptions_.ports();

            // Hosts and ports are paired by index and passed to the server set as given.
            serverSet = new RoundRobinServerSet(addresses, ports, socketFactory);

            messageLogger_.inform(kResADConnectingToServer, serversToString(addresses, ports));
        }

        // all of our ldap calls will go through this connection pool, which can make multiple concurrent ldap calls.
        LDAPConnection cxn = null;
        try
        {
            // get our pre-authenticated connection
            cxn = serverSet.getConnection();
            // The probe connection serves only the RootDSE reads below; the finally block closes
            // it, and the pool opens its own connections.
            if(!cxn.isConnected())
            {
                error(kResADFailedToConnect);
            }
            else
            {
                // let everyone know, we're connected.
                messageLogger_.inform(kResADConnected, cxn.getConnectedAddress());

                // get the necessary rootDSE information
                RootDSE rootDse = cxn.getRootDSE();

                // The presence of forestFunctionality in the RootDSE is the only test for
                // isActiveDirectory_, and that flag drives defaults across the class.
                isActiveDirectory_ = rootDse.hasAttribute(kAttrForestFunctionality);
                if(isActiveDirectory_)
                {
                    messageLogger_.inform(kResADActiveDirectoryDetected);
                    messageLogger_.inform(kResADUsingNameAttribute, kAttrSamAccountName);
                    messageLogger_.inform(kResADUsingFullNameAttribute, kAttrDisplayName);
                    messageLogger_.inform(kResADUsingEmailAttribute, kAttrMail);
                    messageLogger_.inform(kResADUsingGroupAttribute, kAttrSamAccountName);
                }

                // Getting the naming contexts differs between generic ldap/OpenLdap and Active Directory
                if(isActiveDirectory_)
                {
                    // 'defaultNamingContext' is a better choice for AD
                    namingContexts_ = Collections.singletonList(rootDse.getAttributeValue("defaultNamingContext"));
                }
                else
                {
                    // Generic servers may list several contexts, and each becomes a default search
                    // base; toList turns a missing value into an empty list.
                    namingContexts_ = toList(rootDse.getNamingContextDNs());
                }
                for(String namingContext : namingContexts_)
                {
                    messageLogger_.inform(kResADDefaultNamingContext, namingContext);
                }

                // The SASL authentication option requires a valid SASL mechanism. This can be set by the user, or by an auto-detection of the active connection.
                String activeServer = cxn.getConnectedAddress();
                // dNSHostName is read only in isActiveDirectory_ mode; otherwise the empty string
                // is passed.
                String activeServerHostName = isActiveDirectory_ ? rootDse.getAttributeValue("dNSHostName") : ""; // non-Active Directory doesn't need a server host name.
                String[] availableSaslMechanismNames = rootDse.getSupportedSASLMechanismNames();
                // Gives the SASL options the connected server and its advertised mechanisms. This
                // must come before createBindRequest below, because that call reads the result.
                saslOptions_.setConnectedServer(activeServer, activeServerHostName, availableSaslMechanismNames);
                // An invalid SASL setup turns SASL off rather than failing the connection, so
                // later binds become simple binds.
                if(!saslOptions_.valid())
                {
                    // disable SASL options.
                    messageLogger_.warn(kResADInvalidSaslConfiguration);
                    saslOptions_.setUseSaslAuthentication(false);
                }

                // describe the sasl mechanism used, or what bind authentication is being used.
                if(saslOptions_.useSaslAuthentication())
                {
                    messageLogger_.inform(kResADUsingSasl, saslOptions_.mechanism());
                }
                else
                {
                    messageLogger_.inform(kResADNotUsingSasl);
                }

                String preauthUser = cxnOptions_.preauthenticatedUsername();
                String preauthPass = cxnOptions_.preauthenticatedPassword();
                // createBindRequest returns null when no preauthenticated username is set, and the
                // pool then leaves its connections unauthenticated.
                BindRequest bindRequest = createBindRequest(preauthUser, preauthPass);

                // The pool starts with 1 connection and grows to at most 100. The
                // pre-authenticated hook runs StartTLS, when configured, on each new connection
                // before the bind request is sent.
                cxn_ = new LDAPConnectionPool(serverSet, bindRequest, 1, 100, new PostConnectProcessor()
                {
                    @Override
                    public void processPreAuthenticatedConnection(LDAPConnection connection) throws LDAPException
                    {
                        messageLogger_.inform(kResADConnectionPoolConnected, connection.getConnectedAddress());
                        if(cxnOptions_.useStartTls())
                        {
                            startTls(connection);
                        }
                    }

                    @Override
                    public void processPostAuthenticatedConnection(LDAPConnection connection) throws LDAPException
                    {
                        // Not part of our default behavior.
                    }
                });
            }
        }
        catch(LDAPException le)
        {
            // Leaves cxn_ null so that isConnected() reports failure; error() also adds the
            // failure to exceptions_.
            error(le);
            cxn_ = null;
        }
        finally
        {
            // Runs on every path, so the probe connection is closed even after the pool has been
            // built.
            if(cxn != null)
            {
                cxn.close();
            }
        }
    }

    // Upgrades the connection before it binds, so credentials never travel in the clear.
    private void startTls(LDAPConnection connection) throws LDAPException
    {
        // Follows the same verifySslCertificates rule as the SSL socket factory in connect().
        try
        {
            SSLContext sslContext = cxnOptions_.verifySslCertificates() ?
                SSLContext.getDefault() :
                new SSLUtil(new TrustAllTrustManager()).createSSLContext();
            ExtendedResult result = connection.processExtendedOperation(new StartTLSExtendedRequest(sslContext));
            // A non-success result is thrown, so the pool cannot finish setting up that
            // connection.
            if(result.getResultCode() != ResultCode.SUCCESS)
            {
                throw new LDAPException(result);
            }
        }
        catch(GeneralSecurityException e)
        {
            // Failures in the security setup become LOCAL_ERROR, so the pool sees only
            // LDAPException from this hook.
            throw new LDAPException(ResultCode.LOCAL_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Returns a leading space and a trailing space after each pair; for example, hosts {a, b} with
     * ports {10, 20} give " a:10 b:20 ". Extra entries in the longer array are dropped.
     */
    private static String serversToString(final String[] hosts, final int[] ports)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(" ");
        for(int i = 0; i < hosts.length && i < ports.length; ++i)
        {
            builder.append(hosts[i]).append(":").append(ports[i]).append(" ");
        }
        return builder.toString();
    }

    /**
     * Opens one connection and closes it at once; any LDAPException counts as unreachable.
     */
    private static boolean testConnection(ServerSet servers)
    {
        LDAPConnection connection = null;
        try
        {
            connection = servers.getConnection();
            return connection.isConnected();
        }
        catch(LDAPException ignore)
        {
            // fall through
        }
        finally
        {
            if(connection != null)
            {
                connection.close();
            }
        }
        return false;
    }

    /**
     * Returns the first per-domain server set that testConnection can reach, trying domains in
     * list order. An empty list or no reachable domain yields a set with a null provider URL,
     * meaning the default DNS provider.
     */
    private DNSSRVRecordServerSet createDnsSrvRecordServerSet(
        final String recordName,
        final List<String> domains,
        final SocketFactory socketFactory)
    {
        long ttlMillis = 0;

        // use the first domain whose server set can connect.
        for(String domain : domains)
        {
            final String providerUrl = createDnsProviderUrl(domain);
            DNSSRVRecordServerSet servers = new DNSSRVRecordServerSet(recordName, providerUrl, ttlMillis, socketFactory, null);

            messageLogger_.inform(kResADFindingServersUsingDns, domain, recordName);
            if(testConnection(servers))
            {
                messageLogger_.inform(kResADFoundServersUsingDns);
                return servers;
            }
        }

        // fall back to a server set using the default DNS provider.
        return new DNSSRVRecordServerSet(recordName, null, ttlMillis, socketFactory, null);
    }

    /**
     * An empty domain gives "dns:"; otherwise, for example, "d1" gives "dns:/d1".
     */
    private static String createDnsProviderUrl(String domain)
    {
        return domain.isEmpty() ? "dns:" : "dns:/" + domain;
    }

    /**
     * Reports only whether the pool was built and not closed; it sends nothing to the server.
     */
    public boolean isConnected()
    {
        return cxn_ != null;
    }

    /**
     * Borrows a pool connection just to read its address; if the checkout throws, it returns null.
     */
    public String getConnectedHost()
    {
        String host = null;
        if(isConnected())
        {
            try
            {
                LDAPConnection cxn = cxn_.getConnection();
                host = cxn.getConnectedAddress();
                cxn_.releaseConnection(cxn);
            }
            catch(LDAPException ignore)
            {
                // ignore it.
            }
        }
        return host;
    }

    public int getConnectedPort()
    {
        // -1 means there is no pool or the checkout failed.
        int port = -1;
        if(isConnected())
        {
            try
            {
                LDAPConnection cxn = cxn_.getConnection();
                port = cxn.getConnectedPort();
                cxn_.releaseConnection(cxn);
            }
            catch(LDAPException ignore)
            {
                // ignore it.
            }
        }
        return port;
    }

    public boolean useSaslAuthentication()
    {
        return saslOptions_.useSaslAuthentication();
    }

    /**
     * After this, cxn_ is null, so searches return nothing and password authentication fails;
     * repeated calls do nothing.
     */
    @Override
    public void close()
    {
        if(cxn_ != null)
        {
            cxn_.close();
            cxn_ = null;
        }
    }

    /**
     * Binds the user's credentials on a pooled connection, then reverts that connection to the
     * pool's own bind so the pool stays usable. Returns the username on success and null
     * otherwise, including for an empty username, no pool, or an LDAPException.
     */
    @Override
    public String authenticate(String username, String password)
    {
        String authenticatedUser = null;
        if(isConnected())
        {
            try
            {
                BindRequest bindRequest = createBindRequest(username, password);
                // A null bind request, from an empty username, short-circuits before any bind is
                // attempted.
                if(bindRequest != null && cxn_.bindAndRevertAuthentication(bindRequest).getResultCode() == ResultCode.SUCCESS)
                {
                    authenticatedUser = username;
                }
            }
            catch(LDAPException le)
            {
                messageLogger_.error(kResADExceptionThrown, le.getExceptionMessage());
            }
        }

        if(authenticatedUser == null)
        {
            messageLogger_.error(kResADFailedToAuthenticate, username);
        }
        else
        {
            messageLogger_.inform(kResADAuthenticationSucceeded, authenticatedUser);
        }
        return authenticatedUser;
    }

    /**
     * Returns null for a null or empty username. Otherwise it chooses GSSAPI, another SASL
     * mechanism or a simple bind, according to saslOptions_, which connect() may have switched
     * off.
     */
    private BindRequest createBindRequest(String username, String password) throws LDAPException
    {
        if(StringUtils.isEmpty(username))
        {
            return null;
        }

        // All of the SASL mechanisms other than GSSAPI use the same options.
        BindRequest bindRequest;
        if(saslOptions_.useSaslAuthentication())
        {
            messageLogger_.inform(kResADAuthenticatingUserUsingSasl,
                username,
                saslOptions_.mechanism(),
                saslOptions_.kdcAddress(),
                saslOptions_.realm());

            // GSSAPI uses a GSSAPIBindRequest built from the username and password.
            if("GSSAPI".equals(saslOptions_.mechanism()))
            {
                // The password goes into the GSSAPI properties as UTF-8 bytes.
                bindRequest = createGssApiBindRequest(username, StaticUtils.getBytes(password));
            }
            else
            {
                // The bind DN argument is null; the identity travels only in the authID option
                // built below.
                bindRequest = SASLUtils.createBindRequest(null, password, saslOptions_.mechanism(), createUidSaslOptions(username));
            }
        }
        else
        {
            messageLogger_.inform(kResADAuthenticatingUser, username);
            bindRequest = new SimpleBindRequest(username, password);
        }
        return bindRequest;
    }

    /**
     * Builds name=value strings in the form SASLUtils parses; for example, user u1 with realm R
     * gives authID=u1, kdcAddress=<configured>, realm=R.
     */
    private List<String> createUidSaslOptions(String username)
    {
        List<String> options = new ArrayList<String>();
        options.add("authID=" + username);
        options.add("kdcAddress=" + saslOptions_.kdcAddress()); // For MIT-KERBEROS kdc or Active Directory AS server.
        options.add("realm=" + saslOptions_.realm());
        return options;
    }

    /**
     * Wraps the username and password together with the KDC address, realm and SASL client server
     * name taken from saslOptions_.
     */
    private GSSAPIBindRequest createGssApiBindRequest(final String username, final byte[] password) throws LDAPException
    {
        GSSAPIBindRequestProperties properties = new GSSAPIBindRequestProperties(username, password);
        properties.setKDCAddress(saslOptions_.kdcAddress());
        properties.setRealm(saslOptions_.realm());
        properties.setSASLClientServerName(saslOptions_.serverName());

        return new GSSAPIBindRequest(properties);
    }

    /**
     * Delegates entirely to the provider and never touches the pool, so it works even when
     * isConnected() is false.
     */
    @Override
    public String authenticate(SpnegoToken spnegoToken) throws SingleSignOnException
    {
        // Without a single sign-on provider, this just fails.
        if(ssoProvider_ == null)
        {
            messageLogger_.warn(kResADSsoUsedWhenDisabled);
            throw SingleSignOnException.failed();
        }
        return ssoProvider_.authenticate(spnegoToken);
    }

    /**
     * A null search string and maxResults -1 make searchRoles return every matching group under
     * the bases.
     */
    @Override
    public Map<String, UserRole> getAllRoles(final List<String> baseDns, final String samAccountNameAttrName)
    {
        return searchRoles(baseDns, samAccountNameAttrName, null, -1);
    }

    @Override
    public Map<String, UserRole> searchRoles(
        final List<String> baseDns,
        final String groupNameAttribute,
        final String searchString,
        final int maxResults)
    {
        // Zero asks for nothing, so no LDAP request is made; -1 means no limit.
        if(maxResults == 0)
        {
            return Collections.emptyMap();
        }

        String nameAttr = groupNameAttribute;
        // Only isActiveDirectory_ mode gets a default name attribute; on other servers a null
        // attribute is passed on unchanged.
        if(isActiveDirectory_ && nameAttr == null)
        {
            nameAttr = kAttrSamAccountName;
        }

        Filter basicFilter = createGroupFilter();
        Filter searchFilter;

        // For AD, the ambiguous name resolution ('anr') attribute is used.
        // Generic ldapv3 servers don't have the 'anr', so it uses a substring search on the group name attribute.
        if(StringUtils.isEmpty(searchString))
        {
            messageLogger_.inform(kResADPerformSearchWithNoFilter);
            searchFilter = basicFilter;
        }
        else if(isActiveDirectory_ && !Boolean.parseBoolean(attributeOptions_.useSimpleSearch))
        {
            // parseBoolean treats null, or any text other than "true" in any case, as false, so
            // anr is used unless useSimpleSearch is explicitly true.
            messageLogger_.inform(kResADPerformSearchWithAnrFilter, searchString);
            searchFilter = Filter.createANDFilter(basicFilter, Filter.createEqualityFilter(kAttrAmbiguousName, searchString));
        }
        else
        {
            messageLogger_.inform(kResADPerformSearchWithFilter, searchString);
            // searchString is the substring filter's initial part, so "adm" matches names
            // beginning with adm, as in adm*.
            searchFilter = Filter.createANDFilter(
                basicFilter,
                Filter.createSubstringFilter(nameAttr, searchString, null, null));
        }

        return searchRolesHelper(baseDns, nameAttr, searchFilter, maxResults);
    }

    /**
     * Searches each base in order, stops once the listener's limit is met, then completes ranged
     * member lists. Results are keyed by group DN, so a group found again has its members appended
     * to the existing role.
     */
    private Map<String, UserRole> searchRolesHelper(
        final List<String> baseDns,
        final String groupNameAttribute,
        final Filter searchFilter,
        final int maxResults)
    {
        // when no bases are given, use the naming contexts from the RootDSE.
        List<String> bases = baseDns.isEmpty() ? namingContexts_ : baseDns;

        Map<String, UserRole> roles = new HashMap<String, UserRole>();
        // The group listener fills this with group DN mapped to the next range start when a member
        // list arrives in pieces.
        Map<String, Integer> incompleteRoles = new HashMap<>();
        Listener groupListener = createGroupListener(roles, groupNameAttribute, maxResults, incompleteRoles);
        for(String base : bases)
        {
            messageLogger_.inform(kResADPerformGroupSearch, base);
            searchForEntries(groupListener, base, searchFilter, groupNameAttribute, kAttrMember);
            // remain() is -1 when there is no limit, so only a reached limit ends the loop early.
            if(groupListener.remain() == 0)
            {
                break;
            }
        }

        // Active Directory may return large member attributes in ranges; fetch the remaining ranges.
        searchForIncompleteRoles(groupListener, incompleteRoles, groupNameAttribute);
        messageLogger_.inform(kResADSucceededGroupSearch, roles.size());
        return roles;
    }

    /**
     * Re-reads each pending group with a member;range=N-* attribute until the listener has removed
     * every DN. Each pass works on a snapshot, because the listener changes incompleteRoles while
     * it runs. Example: {g: 100} requests member;range=100-*; a reply named member;range=100-*
     * ends g. A pass that changes nothing logs a warning and stops instead of looping forever.
     */
    private void searchForIncompleteRoles(final Listener groupListener, final Map<String, Integer> incompleteRoles, final String groupNameAttribute)
    {
        if(incompleteRoles.isEmpty())
        {
            return;
        }

        messageLogger_.inform(kResAdPerformSearchWithRanges, incompleteRoles.size());
        // The same group filter as the original search, so the base-scope read still matches the
        // group entry.
        final Filter kGroupFilter = createGroupFilter();

        while(!incompleteRoles.isEmpty())
        {
            // copy, so the groupListener can modify incompleteRoles.
            Map<String, Integer> previousIncompleteRoles = new HashMap<>(incompleteRoles);

            // do the incomplete searches
            for(Map.Entry<String, Integer> rangeEntry : previousIncompleteRoles.entrySet())
            {
                String dn = rangeEntry.getKey();
                int rangeStart = rangeEntry.getValue();

                String rangeName = buildMemberRange(rangeStart);
                searchForEntry(groupListener, dn, kGroupFilter, groupNameAttribute, rangeName);
            }

            // Map equality compares both the DNs and their next starts, so progress on any group
            // lets the loop go on.
            if(previousIncompleteRoles.equals(incompleteRoles))
            {
                messageLogger_.warn(kResAdErrorDuringSearchWithRanges);
                return;
            }
        }
    }

    /**
     * For example, 100 gives member;range=100-*, which asks for every member from index 100
     * onward.
     */
    private static String buildMemberRange(int rangeStart)
    {
        return "member;range=" + Integer.toString(rangeStart) + "-*";
    }

    /**
     * Reads one group with a base-scope search, follows any member ranges, and returns the role
     * stored under groupDn. It returns null when the entry is missing or unnamed, or when the read
     * failed.
     */
    @Override
    public UserRole getRole(String groupDn, String groupNameAttribute)
    {
        String groupNameAttr = groupNameAttribute;
        if(isActiveDirectory_ && groupNameAttr == null)
        {
            groupNameAttr = kAttrSamAccountName;
        }

        Map<String, UserRole> roles = new HashMap<>();
        Map<String, Integer> incompleteRoles = new HashMap<>();
        Listener groupListener = createGroupListener(roles, groupNameAttr, 1, incompleteRoles);
        Filter groupFilter = createGroupFilter();
        messageLogger_.inform(kResADPerformGroupLookup, groupDn);
        // If a ranged member attribute comes back instead of plain member, getMembers records it
        // for the follow-up call below.
        searchForEntry(groupListener, groupDn, groupFilter, groupNameAttr, "member");

        searchForIncompleteRoles(groupListener, incompleteRoles, groupNameAttr);
        return roles.get(groupDn);
    }

    /**
     * Finds groups, across the bases and with no limit, whose memberOfAttribute() value equals
     * userDn.
     */
    @Override
    public Map<String, UserRole> getMemberRoles(final List<String> baseDns, final String userDn, final String groupNameAttribute)
    {
        String groupNameAttr = groupNameAttribute;
        if(isActiveDirectory_ && groupNameAttr == null)
        {
            groupNameAttr = kAttrSamAccountName;
        }

        Filter searchFilter = Filter.createANDFilter(
            createGroupFilter(),
            Filter.createEqualityFilter(memberOfAttribute(), userDn));

        return searchRolesHelper(baseDns, groupNameAttr, searchFilter, -1);
    }

    /**
     * A configured groupClass replaces the built-in filter entirely; otherwise the choice follows
     * isActiveDirectory_.
     */
    private Filter createGroupFilter()
    {
        if(StringUtils.isNotEmpty(attributeOptions_.groupClass))
        {
            return Filter.createEqualityFilter("objectClass", attributeOptions_.groupClass);
        }
        return isActiveDirectory_ ? kAdGroupFilter : kGroupFilter;
    }

    /**
     * Builds roles keyed by group DN from returned entries. maxResults caps the number of distinct
     * groups, and incompleteGroups collects groups whose member list arrived as a range.
     */
    private Listener createGroupListener(final Map<String, UserRole> groups, final String groupNameAttribute, final int maxResults, final Map<String, Integer> incompleteGroups)
    {
        return new Listener()
        {
            @Override
            public void onSearchEntryReturned(Entry searchEntry)
            {
                final String groupDn = searchEntry.getDN();
                final String groupNameAttr = searchEntry.getAttributeValue(groupNameAttribute);
                // Entries with no value for the name attribute are logged and left out, and their
                // member ranges are not tracked.
                if(StringUtils.isEmpty(groupNameAttr))
                {
                    // skip groups without a name.
                    messageLogger_.warn(kResSecLdapAttributeMissing, groupDn, groupNameAttribute);
                    return;
                }

                List<String> memberList = getMembers(searchEntry, groupDn);

                // add a new role if there wasn't one yet, then add the list of members to it.
                UserRole role = groups.get(groupDn);
                if(role == null)
                {
                    role = new UserRole();
                    role.name = groupNameAttr;
                    role.distinguishedName = groupDn;
                    role.memberDistinguishedNames = new ArrayList<String>();
                    groups.put(groupDn, role);
                }

                // Appends rather than replaces, so a ranged follow-up read adds the next slice to
                // the same role.
                role.memberDistinguishedNames.addAll(memberList);
            }

            @Override
            public void onSearchEntriesReturned(List<SearchResultEntry> searchEntries)
            {
                for(Entry entry : searchEntries)
                {
                    onSearchEntryReturned(entry);
                    // Checked after every entry, so a page is cut off as soon as the cap is
                    // reached.
                    if(remain() == 0)
                    {
                        break;
                    }
                }
            }

            @Override
            public int remain()
            {
                // -1 marks no limit. For example, maxResults 5 with 3 groups gives 2, and with 7
                // groups gives 0.
                if(maxResults == -1)
                {
                    return -1;
                }

                final int r = maxResults - groups.size();
                return r > 0 ? r : 0;
            }

            // Returns the plain member values when there are any. Otherwise, in isActiveDirectory_
            // mode, it uses the first attribute whose name parses as member;range=A-B.
            // member;range=0-99 stores 100 as the next start, member;range=100-* (upper bound -1)
            // removes the group, and either way that slice's values are returned.
            private List<String> getMembers(Entry entry, String groupDn)
            {
                List<String> memberList = toList(entry.getAttributeValues(kAttrMember));
                if(isActiveDirectory_ && memberList.isEmpty())
                {
                    // The range search is a fallback for Active Directory.
                    // Must use .getName, so member;range=... can be properly parsed.
                    for(Attribute attribute : entry.getAttributes())
                    {
                        // extract the result
                        int[] range = getMemberRange(attribute.getName());
                        // Attributes that are not ranged member attributes, such as the name
                        // attribute, give an empty array and are skipped.
                        if(range.length != 2)
                        {
                            continue;
                        }

                        int rangeFirst = range[0];
                        int rangeTail = range[1];

                        if(isStartMemberRange(rangeFirst, rangeTail))
                        {
                            incompleteGroups.put(groupDn, rangeTail + 1);
                        }
                        else if(isMidMemberRange(rangeFirst, rangeTail))
                        {
                            incompleteGroups.put(groupDn, rangeTail + 1);
                        }
                        else if(isEndMemberRange(rangeFirst, rangeTail))
                        {
                            incompleteGroups.remove(groupDn);
                        }

                        // Only the first ranged member attribute of an entry is used.
                        return toList(attribute.getValues());
                    }
                }
                return memberList;
            }
        };
    }

    /**
     * Non-numeric bounds, such as '*', become -1, which isEndMemberRange treats as the open end.
     */
    private static int parseRange(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch(NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Returns both bounds for a matching name and an empty array otherwise; for example,
     * member;range=0-99 gives {0, 99}.
     */
    private static int[] getMemberRange(String rangedName)
    {
        Matcher m = kRangePattern.matcher(rangedName);
        if(!m.matches())
        {
            return new int[0];
        }

        return new int[]{ parseRange(m.group(1)), parseRange(m.group(2)) };
    }

    /**
     * First slice: it starts at 0 and has a numeric end, so more members follow.
     */
    private static boolean isStartMemberRange(int first, int second)
    {
        return first == 0 && second > 0;
    }

    /**
     * Middle slice: both bounds are positive numbers, so more members follow.
     */
    private static boolean isMidMemberRange(int first, int second)
    {
        return first > 0 && second > 0;
    }

    /**
     * Last slice: a positive start with the '*' end, which parses to -1.
     */
    private static boolean isEndMemberRange(int first, int second)
    {
        return first > 0 && second == -1;
    }

    /**
     * A null search string and a limit of -1 make searchUsers return every matching user.
     */
    @Override
    public Map<String, UserAccount> getAllUsers(final List<String> baseDns, final String userNameAttribute, final String userFullNameAttribute, final String userEmailAttribute)
    {
        return searchUsers(baseDns, userNameAttribute, userFullNameAttribute, userEmailAttribute, null, -1);
    }

    @Override
    public Map<String, UserAccount> searchUsers(
        final List<String> baseDns,
        final String userNameAttribute,
        final String userFullNameAttribute,
        final String userEmailAttribute,
        final String searchString,
        final int maxResults)
    {
        // Zero returns before any defaults are chosen or filters built.
        if(maxResults == 0)
        {
            return Collections.emptyMap();
        }

        // Assign the defaults for all of the parameters.
        String nameAttr = userNameAttribute;
        String nameFullAttr = userFullNameAttribute;
        String emailAttr = userEmailAttribute;
        // Defaults apply only in isActiveDirectory_ mode; on a generic server the given names are
        // used even when null.
        if(isActiveDirectory_)
        {
            if(nameAttr == null)
            {
                nameAttr = kAttrSamAccountName;
            }
            if(nameFullAttr == null)
            {
                nameFullAttr = kAttrDisplayName;
            }
            if(emailAttr == null)
            {
                emailAttr = kAttrMail;
            }
        }

        Filter basicFilter = createUserFilter();
        Filter searchFilter;

        // For AD, the ambiguous name resolution ('anr') attribute is used, together with the email.
        // Generic ldapv3 servers don't have the 'anr', so it uses substring searches on the name, full name and email.
        if(StringUtils.isEmpty(searchString))
        {
            messageLogger_.inform(kResADPerformSearchWithNoFilter);
            searchFilter = basicFilter;
        }
        else if(isActiveDirectory_ && !Boolean.parseBoolean(attributeOptions_.useSimpleSearch))
        {
            // The anr term is ORed with a prefix match on the email attribute, so the start of an
            // address also finds the user.
            messageLogger_.inform(kResADPerformSearchWithAnrFilter, searchString);
            searchFilter = Filter.createANDFilter(
                basicFilter,
                Filter.createORFilter(
                    Filter.createEqualityFilter(kAttrAmbiguousName, searchString),
                    Filter.createSubstringFilter(emailAttr, searchString, null, null)));
        }
        else
        {
            messageLogger_.inform(kResADPerformSearchWithFilter, searchString);
            // A prefix match on any one of name, full name or email; for example, "jo" matches an
            // email beginning with jo.
            searchFilter = Filter.createANDFilter(
                basicFilter,
                Filter.createORFilter(
                    Filter.createSubstringFilter(nameAttr, searchString, null, null),
                    Filter.createSubstringFilter(nameFullAttr, searchString, null, null),
                    Filter.createSubstringFilter(emailAttr, searchString, null, null)));
        }

        return searchUsersHelper(baseDns, nameAttr, nameFullAttr, emailAttr, searchFilter, maxResults);
    }

    /**
     * Requests the three display attributes, plus sAMAccountName for the UPN and the id attribute.
     * It searches each base until the limit is met and returns users keyed by DN.
     */
    private Map<String, UserAccount> searchUsersHelper(
        final List<String> baseDns,
        final String nameAttribute,
        final String fullNameAttribute,
        final String emailAttribute,
        final Filter searchFilter,
        final int maxResults)
    {
        // when no bases are given, use the naming contexts from the RootDSE.
        List<String> bases = baseDns.isEmpty() ? namingContexts_ : baseDns;

        Map<String, UserAccount> users = new HashMap<String, UserAccount>();
        Listener userListener = createUserListener(users, nameAttribute, fullNameAttribute, emailAttribute, maxResults);
        for(String base : bases)
        {
            messageLogger_.inform(kResADPerformUserSearch, base);

            // sAMAccountName is always requested because the user listener may build the
            // authentication id from it.
            searchForEntries(userListener, base, searchFilter, nameAttribute, fullNameAttribute, emailAttribute, kAttrSamAccountName, idAttribute());
            if(userListener.remain() == 0)
            {
                break;
            }
        }

        messageLogger_.inform(kResADSucceededUserSearch, users.size());
        return users;
    }

    /**
     * Base-scope read of one DN with the same defaults as searchUsers. Returns null when the entry
     * is absent, does not match the user filter, has no name, or the read failed.
     */
    @Override
    public UserAccount getUser(String userDn, String userNameAttribute, String userFullNameAttribute, String userEmailAttribute)
    {
        // Assign the defaults for all of the parameters.
        String nameAttr = userNameAttribute;
        String nameFullAttr = userFullNameAttribute;
        String emailAttr = userEmailAttribute;
        if(isActiveDirectory_)
        {
            if(nameAttr == null)
            {
                nameAttr = kAttrSamAccountName;
            }
            if(nameFullAttr == null)
            {
                nameFullAttr = kAttrDisplayName;
            }
            if(emailAttr == null)
            {
                emailAttr = kAttrMail;
            }
        }

        Map<String, UserAccount> users = new HashMap<>();
        Listener userListener = createUserListener(users, nameAttr, nameFullAttr, emailAttr, 1);
        Filter userFilter = createUserFilter();
        messageLogger_.inform(kResADPerformUserLookup, userDn);
        searchForEntry(userListener, userDn, userFilter, nameAttr, nameFullAttr, emailAttr, kAttrSamAccountName, idAttribute());
        return users.get(userDn);
    }

    /**
     * Finds, with no limit, users whose memberOfAttribute() value equals groupDn, using the same
     * attribute defaults as searchUsers.
     */
    @Override
    public Map<String, UserAccount> getMemberUsers(
        final List<String> baseDns,
        final String groupDn,
        final String userNameAttribute,
        final String userFullNameAttribute,
        final String userEmailAttribute)
    {
        // Assign the defaults for all of the parameters.
        String nameAttr = userNameAttribute;
        String nameFullAttr = userFullNameAttribute;
        String emailAttr = userEmailAttribute;
        if(isActiveDirectory_)
        {
            if(nameAttr == null)
            {
                nameAttr = kAttrSamAccountName;
            }
            if(nameFullAttr == null)
            {
                nameFullAttr = kAttrDisplayName;
            }
            if(emailAttr == null)
            {
                emailAttr = kAttrMail;
            }
        }

        Filter searchFilter = Filter.createANDFilter(
            createUserFilter(),
            Filter.createEqualityFilter(memberOfAttribute(), groupDn));

        return searchUsersHelper(baseDns, nameAttr, nameFullAttr, emailAttr, searchFilter, -1);
    }

    /**
     * A configured userClass replaces the built-in filter entirely; otherwise the choice follows
     * isActiveDirectory_.
     */
    private Filter createUserFilter()
    {
        if(StringUtils.isNotEmpty(attributeOptions_.userClass))
        {
            return Filter.createEqualityFilter("objectClass", attributeOptions_.userClass);
        }
        return isActiveDirectory_ ? kAdUserFilter : kUserFilter;
    }

    /**
     * A configured memberOf name overrides the default, on any server type.
     */
    private String memberOfAttribute()
    {
        return StringUtils.isEmpty(attributeOptions_.memberOf) ? kAttrMemberOf : attributeOptions_.memberOf;
    }

    /**
     * The attribute requested in user searches so that getId can read it.
     */
    private String idAttribute()
    {
        return isActiveDirectory_ ? kAttrObjectGuid : kAttrEntryUuid;
    }

    // objectGUID is binary, so it is kept Base64 encoded.
    private String getId(Entry entry)
    {
        // Non-AD entries return entryUUID as text, or null when it is absent.
        if(!isActiveDirectory_)
        {
            return entry.getAttributeValue(kAttrEntryUuid);
        }
        byte[] guid = entry.getAttributeValueBytes(kAttrObjectGuid);
        // The raw bytes become Base64 text, which getUserById decodes back before building its
        // filter.
        return guid == null ? null : Base64.getEncoder().encodeToString(guid);
    }

    /**
     * Applies the searchUsers defaulting rule to one attribute at a time.
     */
    private String userAttribute(String attribute, String activeDirectoryDefault)
    {
        return (isActiveDirectory_ && attribute == null) ? activeDirectoryDefault : attribute;
    }

    /**
     * Affects only later calls; isActiveDirectory_ and the pool are not revisited.
     */
    @Override
    public void setAttributeOptions(FMEActiveDirectoryAttributeOptions attributeOptions)
    {
        attributeOptions_ = attributeOptions;
    }

    /**
     * True in isActiveDirectory_ mode, or when a memberOf attribute name is configured.
     */
    @Override
    public boolean hasMemberOfAttribute()
    {
        return isActiveDirectory_ || StringUtils.isNotEmpty(attributeOptions_.memberOf);
    }

    /**
     * Searches only namingContexts_ (an empty base list) with a limit of 1, and returns the first
     * match or null.
     */
    @Override
    public UserAccount getUserById(String id)
    {
        Filter idFilter;
        try
        {
            // In isActiveDirectory_ mode the id is decoded to bytes so it matches the binary
            // objectGUID values that getId encoded. A decoding error means the id cannot belong
            // here.
            idFilter = isActiveDirectory_ ?
                Filter.createEqualityFilter(kAttrObjectGuid, Base64.getDecoder().decode(id)) :
                Filter.createEqualityFilter(kAttrEntryUuid, id);
        }
        catch(IllegalArgumentException e)
        {
            // not an id of this directory
            return null;
        }
        Map<String, UserAccount> users = searchUsersHelper(Collections.<String>emptyList(),
            userAttribute(attributeOptions_.name, kAttrSamAccountName),
            userAttribute(attributeOptions_.fullName, kAttrDisplayName),
            userAttribute(attributeOptions_.email, kAttrMail),
            Filter.createANDFilter(createUserFilter(), idFilter), 1);
        return users.isEmpty() ? null : users.values().iterator().next();
    }

    /**
     * Uses the configured attribute names; null ones get defaults only in isActiveDirectory_ mode.
     */
    @Override
    public UserAccount getUser(String distinguishedName)
    {
        return getUser(distinguishedName, attributeOptions_.name, attributeOptions_.fullName, attributeOptions_.email);
    }

    /**
     * Uses the configured group name attribute, which may be null.
     */
    @Override
    public UserRole getRole(String distinguishedName)
    {
        return getRole(distinguishedName, attributeOptions_.group);
    }

    /**
     * Applies the configured user attribute names to searchUsers.
     */
    @Override
    public Map<String, UserAccount> searchUsers(List<String> searchBases, String searchString, int maxResults)
    {
        return searchUsers(searchBases, attributeOptions_.name, attributeOptions_.fullName, attributeOptions_.email, searchString, maxResults);
    }

    /**
     * Applies the configured group name attribute to searchRoles.
     */
    @Override
    public Map<String, UserRole> searchRoles(List<String> searchBases, String searchString, int maxResults)
    {
        return searchRoles(searchBases, attributeOptions_.group, searchString, maxResults);
    }

    /**
     * roleDn is matched against the users' memberOf attribute.
     */
    @Override
    public Map<String, UserAccount> getMemberUsers(List<String> searchBases, String roleDn)
    {
        return getMemberUsers(searchBases, roleDn, attributeOptions_.name, attributeOptions_.fullName, attributeOptions_.email);
    }

    /**
     * Passes roleDn on as the value for the groups' memberOf filter.
     */
    @Override
    public Map<String, UserRole> getMemberRoles(List<String> searchBases, String roleDn)
    {
        return getMemberRoles(searchBases, roleDn, attributeOptions_.group);
    }

    /**
     * Builds UserAccount objects keyed by DN. Repeats are ignored, so the first entry wins, and
     * maxResults caps the number of distinct users, with -1 for no limit.
     */
    private Listener createUserListener(final Map<String, UserAccount> users, final String nameAttribute, final String fullNameAttribute, final String emailAttribute, final int maxResults)
    {
        return new Listener()
        {
            @Override
            public void onSearchEntryReturned(Entry searchEntry)
            {
                final String userDn = searchEntry.getDN();
                // A DN already seen under an earlier base or page keeps its first values.
                if(users.containsKey(userDn))
                {
                    // We've already got this user. Skip it.
                    return;
                }

                // simple uid
                final String name = searchEntry.getAttributeValue(nameAttribute);
                if(StringUtils.isEmpty(name))
                {
                    // without a name the user is skipped.
                    messageLogger_.warn(kResSecLdapAttributeMissing, userDn, nameAttribute);
                    return;
                }

                // full name/display name
                final String fullName = searchEntry.getAttributeValue(fullNameAttribute);
                if(StringUtils.isEmpty(fullName))
                {
                    // a missing full name is only warned about; the user is still added.
                    messageLogger_.warn(kResSecLdapAttributeMissing, userDn, fullNameAttribute);
                }

                // e-mail address
                final String email = searchEntry.getAttributeValue(emailAttribute);

                // authentication id: the UPN (sAMAccountName@realm) when the options ask for it, otherwise the dn.
                String authenticationId = saslOptions_.useActiveDirectoryUpn() ?
                    (searchEntry.getAttributeValue(kAttrSamAccountName) + "@" + saslOptions_.realm()) :
                    userDn;

                UserAccount user = new UserAccount();
                user.name = name;
                user.fullName = fullName == null ? "" : fullName; // a missing full name becomes blank.
                user.email = email == null ? "" : email; // a missing email becomes blank.
                user.distinguishedName = userDn;
                user.authenticationId = authenticationId;
                // Null when the entry lacks the id attribute.
                user.id = getId(searchEntry);
                users.put(userDn, user);
            }

            @Override
            public void onSearchEntriesReturned(List<SearchResultEntry> searchEntries)
            {
                for(Entry entry : searchEntries)
                {
                    onSearchEntryReturned(entry);
                    if(remain() == 0)
                    {
                        break;
                    }
                }
            }

            @Override
            public int remain()
            {
                if(maxResults == -1)
                {
                    return -1;
                }

                final int r = maxResults - users.size();
                return r > 0 ? r : 0;
            }
        };
    }

    /**
     * Runs a subtree search in pages of 100 with the simple paged results control. Each page goes
     * to the listener, and the request is sent again with the server's cookie until no more
     * results are left or the listener is satisfied. A finite remain() also becomes the server
     * size limit. Failures go to error() and end the search.
     */
    private void searchForEntries(final Listener listener, final String base, final Filter filter, final String ... attributes)
    {
        // no connection. do not search.
        if(cxn_ == null)
        {
            return;
        }

        try
        {
            final SearchRequest searchBuilder =
                new SearchRequest(base, SearchScope.SUB, filter, attributes);

            ASN1OctetString resumeCookie = null;
            SearchResult searchResult;

            // limit how much is asked for, when the listener has a limit.
            int limit = listener.remain();
            if(limit != -1)
            {
                // For example, remain() 5 asks the server for at most 5 entries over the whole
                // paged search.
                searchBuilder.setSizeLimit(limit);
            }

            do
            {
                // page through the results using the paged results cookie.
                SimplePagedResultsControl requestControl = new SimplePagedResultsControl(100, resumeCookie);
                // A new control for every page carries the latest cookie; the first page sends a
                // null cookie to start.
                searchBuilder.setControls(requestControl);
                searchResult = this.cxn_.search(searchBuilder);

                List<SearchResultEntry> searchEntries = searchResult.getSearchEntries();
                listener.onSearchEntriesReturned(searchEntries);

                // Stopping here ends the paged search without sending the server's cookie back.
                if(listener.remain() == 0)
                {
                    // got what we needed? then, don't care about the COOKIE.
                    break;
                }

                SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
                if(responseControl == null || !responseControl.moreResultsToReturn())
                {
                    // no more results to return? get out of the loop. don't care about the COOKIE.
                    break;
                }

                // there's more results to return? Keep the cookie in the control.
                resumeCookie = responseControl.getCookie();
            }
            while(true);
        }
        catch(LDAPSearchException lse)
        {
            // The page that threw was never passed to the listener in the loop, so its partial
            // entries arrive only here.
            if(lse.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED)
            {
                // keep the entries returned so far, instead of throwing them away.
                listener.onSearchEntriesReturned(lse.getSearchEntries());
            }
            else
            {
                error(lse);
            }
        }
        catch(LDAPException le)
        {
            error(le);
        }
    }

    /**
     * Base-scope read of a single DN. A null result leaves the listener untouched, and exceptions
     * go to error().
     */
    private void searchForEntry(final Listener listener, final String dn, final Filter filter, final String ... attributes)
    {
        if(cxn_ == null)
        {
            return;
        }

        try
        {
            SearchRequest request = new SearchRequest(dn, SearchScope.BASE, filter, attributes);
            SearchResultEntry entry = cxn_.searchForEntry(request);
            if(entry != null)
            {
                listener.onSearchEntryReturned(entry);
            }
        }
        catch(LDAPException le)
        {
            error(le);
        }
    }

    /**
     * Maps null to an empty list; otherwise returns a fixed-size list backed by the array.
     */
    private static List<String> toList(final String[] array)
    {
        if(array == null)
        {
            return Collections.<String>emptyList();
        }
        return Arrays.asList(array);
    }

    @Override
    public List<FMEServerException> getExceptions()
    {
        return exceptions_;
    }

    /**
     * Logs the message and records an exception carrying the same formatted text.
     */
    private void error(int msgId, Object ... args)
    {
        messageLogger_.error(msgId, args);
        exceptions_.add(new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL, messageLogger_.getMessage(msgId, args)));
    }

    /**
     * Maps two specific result codes to their own messages and every other code to a general
     * message that carries the number. Then it logs the exception's own text.
     */
    private void error(LDAPException e)
    {
        int exceptionCode = e.getResultCode().intValue();
        switch(exceptionCode)
        {
            case 49:
                // invalid credentials
                error(kResLdapInvalidCredentials_49);
                break;

            case 91:
                // connection failed.
                error(kResLdapConnectError_91);
                break;

            default:
                error(kResLdapGeneralError, exceptionCode);
                break;
        }

        messageLogger_.error(kResADExceptionThrown, e.getLocalizedMessage());
    }

    /**
     * Returns the first value of the leftmost RDN, whatever its attribute type; for example,
     * CN=a1,OU=x gives "a1". A DN that cannot be parsed gives null.
     */
    @Override
    public String getCommonName(final String distinguishedName)
    {
        try
        {
            DN dn = new DN(distinguishedName);

            // We only want the first value of the first RDN.
            String[] cnValues = dn.getRDN().getAttributeValues();
            return cnValues.length == 0 ? null : cnValues[0];
        }
        catch(LDAPException e)
        {
            return null;
        }
    }
}
