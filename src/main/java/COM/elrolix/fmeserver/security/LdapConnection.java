/*
 * Keeps one LDAP server's settings and update stamp for a subclass connection and offers helpers
 * to compare settings. setServer swaps settings and then calls onServerUpdated; reuse checks and
 * closing are left to subclasses. Passwords are decrypted through the database's encryption keys
 * via the inherited execute helper; server sets compare primary host and port merged with parsed
 * redundant entries.
 */
package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public abstract class LdapConnection extends ManagerBase {
    private IFMELdapServer server_;
    private long updated_;
    protected final IFMEResourceBundle bundle_;
    protected final MessageLogger logger_;
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;

    protected LdapConnection(IFMELdapServer server, long updated, IFMEResourceBundle bundle, MessageLogger logger,
            IFMEEncryptionKeyAccessorDB keyAccessor, FMEServerDBConnectionPool pool) {
        super(pool, logger, bundle);
        server_ = server;
        updated_ = updated;
        bundle_ = bundle;
        logger_ = logger;
        keyAccessor_ = keyAccessor;
    }

    public final IFMELdapServer server() {
        return server_;
    }

    public long updated() {
        return updated_;
    }

    /**
     * Fields change before the callback, so onServerUpdated already sees the new settings through
     * server() and updated().
     */
    public final void setServer(IFMELdapServer server, long updated) {
        server_ = server;
        updated_ = updated;
        onServerUpdated(server_);
    }

    public abstract void close();

    public abstract void onServerUpdated(IFMELdapServer server);

    public abstract boolean canReuseConnection(IFMELdapServer server);

    /**
     * Returns the empty string when decryption throws FMEServerException; the exception is
     * appended to errors if a list is given and dropped when errors is null.
     */
    protected String decryptPassword(String password, List<FMEServerException> errors) {
        try {
            return execute(() -> db_.getEncryptionKeys(keyAccessor_).aesDecrypt(password));
        } catch (FMEServerException ex) {
            if (errors != null) {
                errors.add(ex);
            }
            return ""; // unable to decrypt password, treat it as empty
        }
    }

    /**
     * Parses redundant servers string that is formatted as comma separated host:port strings, for example:
     * host1.example:699,host2.example:636.
     */
    protected static Map<String, Integer> getRedundantServers(String str) {
        // split drops empty tokens and returns null for null input, so null, "" and ",," all give
        // the empty map.
        String[] redundantServers = StringUtils.split(str, ",");
        if (redundantServers == null || redundantServers.length == 0) {
            return Collections.<String, Integer>emptyMap();
        }

        Map<String, Integer> map = new TreeMap<>();
        for (String server : redundantServers) {
            // "host1.example:699" gives host "host1.example" and port 699; "h" or "h:1:2" fails
            // the length check, as does ":636", whose empty host token is dropped.
            String[] hostAndPort = StringUtils.split(server.trim(), ":");
            if (hostAndPort.length != 2) {
                throw new IllegalArgumentException(server);
            }
            String host = hostAndPort[0];
            if (host.isEmpty()) {
                throw new IllegalArgumentException(server);
            }
            int port;
            try {
                // parseInt accepts a sign, so "-1" parses but fails the port check; values beyond
                // int range throw NumberFormatException, reported the same way with the untrimmed
                // entry as message.
                port = Integer.parseInt(hostAndPort[1]);
                if (port <= 0) {
                    throw new IllegalArgumentException(server);
                }
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(server);
            }

            // A repeated host keeps its last port, e.g. "a:1,a:2" gives {a=2}.
            map.put(host, port);
        }

        return map;
    }

    /**
     * Null or empty input counts as valid, since it parses to an empty map.
     */
    public static boolean validRedundantServers(String redundantServers) {
        try {
            getRedundantServers(redundantServers);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    protected static boolean sameServers(IFMELdapServer server1, IFMELdapServer server2) {
        return getAllServers(server1).equals(getAllServers(server2));
    }

    private static Map<String, Integer> getAllServers(IFMELdapServer server) {
        Map<String, Integer> servers = new TreeMap<>();
        servers.put(server.getHost(), server.getPort());
        // A redundant entry with the primary host overrides the primary port, since it is added
        // afterwards.
        servers.putAll(getRedundantServers(server.getProperty(IFMELdapServer.Property.RedundantServers)));

        return servers;
    }

    protected boolean samePassword(String password1, String password2) {
        // don't care about decryption errors, can treat the password as empty
        String decryptedPassword1 = decryptPassword(password1, null);
        String decryptedPassword2 = decryptPassword(password2, null);
        // Two passwords that both fail to decrypt compare equal, as each becomes the empty string.
        return StringUtils.equals(decryptedPassword1, decryptedPassword2);
    }
}
