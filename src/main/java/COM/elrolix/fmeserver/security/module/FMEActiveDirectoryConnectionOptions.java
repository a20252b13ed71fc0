package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xbill.DNS.Name;
import org.xbill.DNS.ResolverConfig;

public class FMEActiveDirectoryConnectionOptions implements IFMESecurityConstants {

    /**
     * This stores information about the server used to service LDAP connections.
     */
    private class Server {
        public final String host;
        public final int port;

        public Server(final String host, final int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * This is the standard DNS record used to find LDAP servers in DNS.
     */
    public static final String DEFAULT_SRV_RECORD = "_ldap._tcp";

    /**
     * This field denotes whether DNS SRV records should be used to
     * find one or many LDAP servers that can be used to
     * service LDAP connections.
     */
    private boolean useDnsSrvRecords_ = true;

    /**
     * This is the DNS SRV record used to locate LDAP servers when
     * <code>useDnsSrvRecords_</code> is true.
     */
    private String dnsRecordName_ = DEFAULT_SRV_RECORD;

    /**
     * This is a list of domain suffixes that can be appended to DNS
     * lookups.
     */
    private List<String> searchDomains_ = new ArrayList<String>();

    /**
     * If true, LDAP connections will use SSL.
     */
    private boolean useSsl_ = false;

    /**
     * If true, LDAP connections are upgraded with StartTLS before they bind.
     */
    private boolean useStartTls_ = false;

    /**
     * If true, the SSL certificates of the LDAP servers are verified,
     * otherwise they are not.
     */
    private boolean verifySslCertificates_ = true;

    /**
     * This is a list of servers that can be used as part of an LDAP connection.
     * This list is only used if <code>useDnsSrvRecords_</code> is false.
     */
    private List<Server> servers_ = new ArrayList<Server>();

    /**
     * This is the username that should be used to authenticate against the LDAP
     * servers.
     */
    private String username_ = "";


    /**
     * This is the password that should be used to authenticate against the LDAP
     * servers.
     */
    private String password_ = "";

    public void init(boolean useDnsSrvRecords,
                     final String dnsRecordName,
                     final List<String> searchDomains,
                     final boolean useSsl,
                     final boolean verifySslCertificates,
                     final String username,
                     final String password) {
        useDnsSrvRecords_ = useDnsSrvRecords;
        if (dnsRecordName != null) dnsRecordName_ = dnsRecordName.trim();
        searchDomains_ = searchDomains.isEmpty() ? getSearchDomains() : searchDomains;
        useSsl_ = useSsl;
        verifySslCertificates_ = verifySslCertificates;
        if (username != null) username_ = username;
        if (password != null) password_= password;
    }

    public void addServer(final String host, final int port) {
        if (!isValidServer(host, port)) return;
        servers_.add(new Server(host, port));
    }

    public void init(final String host,
                     final int port,
                     final boolean useSsl,
                     final String username,
                     final String password) {
        init(false, DEFAULT_SRV_RECORD, Collections.<String>emptyList(), useSsl, true, username, password);
        addServer(host, port);
    }

    public void init(final String host,
                     final int port,
                     final IFMELdapServer.Encryption encryption,
                     final String username,
                     final String password) {
        init(host, port, encryption == IFMELdapServer.Encryption.Ssl, username, password);
        useStartTls_ = encryption == IFMELdapServer.Encryption.StartTls;
    }

    public boolean useStartTls() {
        return useStartTls_;
    }

    public boolean useDnsSrvRecords() {
        return useDnsSrvRecords_;
    }

    public String dnsRecordName() {
        return dnsRecordName_;
    }

    public List<String> searchDomains() {
        return searchDomains_;
    }

    public boolean useSsl() {
        return useSsl_;
    }

    public boolean verifySslCertificates() {
        return verifySslCertificates_;
    }

    public String[] hosts() {
        String[] hosts = new String[servers_.size()];
        for (int i = 0; i < servers_.size(); ++i) {
            hosts[i] = servers_.get(i).host;
        }
        return hosts;
    }

    public int[] ports() {
        int[] ports = new int[servers_.size()];
        for (int i = 0; i < servers_.size(); ++i) {
            ports[i] = servers_.get(i).port;
        }
        return ports;
    }

    public boolean valid() {
        if (useDnsSrvRecords_) {
            return dnsRecordName_ != null && !dnsRecordName_.isEmpty();
        } else {
            return !servers_.isEmpty();
        }
    }

    public String preauthenticatedUsername() {
        return username_;
    }

    public String preauthenticatedPassword() {
        return password_;
    }

    public static List<String> getSearchDomains() {
        List<String> domains = new ArrayList<String>();
        ResolverConfig resolverConfig = ResolverConfig.getCurrentConfig();
        if (resolverConfig == null) return domains;
        Name[] searchPaths = resolverConfig.searchPath();
        if (searchPaths == null) return domains;
        for (Name name : searchPaths) {
            domains.add(name.toString());
        }
        return domains;
    }

    private boolean isValidServer(final String host, final int port) {
        return host != null && !host.isEmpty();
    }
}
