/*
 * Reads remote engine connection records through the inherited db_ accessor and turns result rows
 * into RemoteEngineInfo objects, assigned queue-name lists and optional proxy configurations. Each
 * public query runs its work inside the inherited execute call. Each query opens its result set in
 * try-with-resources, so the set is closed before the built value leaves the lambda. Engine rows
 * are mapped by column position in one shared helper. The proxy lookup reads columns by name and
 * either keeps the stored password as read or decrypts it with a supplied key manager.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class RemoteEngineClientManagerBase extends ManagerBase {

    /**
     * Protected, so instances come only from subclasses or code in the same package.
     */
    protected RemoteEngineClientManagerBase(FMEServerDBConnectionPool pool,
            MessageLogger messageLogger,
            IFMEResourceBundle resourceBundle) {
        super(pool, messageLogger, resourceBundle);
    }

    /*
     * Gets a list of information for all registered remote engine connections.
     */
    public List<RemoteEngineInfo> getAllRemoteEngineInfo() throws FMEServerException {
        return execute(() -> {
            List<RemoteEngineInfo> remoteEngineInfos = new ArrayList<>();
            // Every row goes through getRemoteEngineInfoHelper, so the columns this query returns
            // must match the positions that helper reads; no rows gives an empty list, not null.
            try (ResultSet rs = db_.getRemoteEngineInfos()) {
                while (rs.next()) {
                    remoteEngineInfos.add(getRemoteEngineInfoHelper(rs));
                }
            }
            return remoteEngineInfos;
        });
    }

    /**
     * Collects the queue name from column 2 of each assignment row for the given engine; an engine
     * with no assigned queues yields an empty list.
     */
    public List<String> getRemoteEngineAssignedQueueNames(UUID remoteEngineID) throws FMEServerException {
        return execute(() -> {
            List<String> queueNames = new ArrayList<>();
            try (ResultSet rs = db_.getRemoteEngineConnectionAssignedQueuesByID(remoteEngineID)) {
                while (rs.next()) {
                    String queueName = rs.getString(2);
                    queueNames.add(queueName);
                }
            }
            return queueNames;
        });
    }

    /**
     * Maps the row the cursor is already on, so the caller must have called next() first.
     * Positions 1 to 11 are id, name, url, username, password, status code, config-uploaded flag,
     * key-uploaded flag, last-updated timestamp, standard engine count and dynamic engine count.
     */
    protected RemoteEngineInfo getRemoteEngineInfoHelper(ResultSet rs) throws SQLException {
        UUID id = db_.getUuid(rs, 1);
        String name = rs.getString(2);
        // Unlike the other string columns, the URL is read through the nullable-string helper.
        String url = FMEServerDBUtils.getNullableString(rs, 3);
        String username = rs.getString(4);
        String password = rs.getString(5);
        // A stored status code outside 0 to 3 makes convertType throw IllegalArgumentException,
        // which aborts the mapping of this row.
        RemoteEngineConnectionStatus status = RemoteEngineConnectionStatus.convertType(rs.getInt(6));
        boolean uploaded_config = rs.getBoolean(7);
        boolean uploaded_key = rs.getBoolean(8);
        Date lastUpdated = rs.getTimestamp(9);
        int numStandardEngines = rs.getInt(10);
        int numDynamicEngines = rs.getInt(11);
        return new RemoteEngineInfo(id, name, url, username, password, status, uploaded_config, uploaded_key,
                lastUpdated, numStandardEngines, numDynamicEngines);
    }

    /**
     * Passes a null key manager, so the shared lookup returns authn_password exactly as stored.
     */
    public Optional<IFMEProxyConfig> getRemoteEngineAssignedProxyConfigEncrypted(UUID remoteEngineID) throws FMEServerException {
        return getRemoteEngineAssignedProxyConfig(remoteEngineID, null);
    }

    public Optional<IFMEProxyConfig> getRemoteEngineAssignedProxyConfigDecrypted(UUID remoteEngineID, EncryptionKeyManager keyMgr) throws FMEServerException {
        return getRemoteEngineAssignedProxyConfig(remoteEngineID, keyMgr);
    }

    /**
     * Returns empty when the engine has no proxy row; otherwise it reads only the first row, by
     * column name.
     */
    private Optional<IFMEProxyConfig> getRemoteEngineAssignedProxyConfig(UUID remoteEngineID, EncryptionKeyManager keyMgr) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getRemoteEngineConnectionProxyByID(remoteEngineID)) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                boolean isProxyEnabled = rs.getBoolean("enabled");
                String host = rs.getString("host");
                String nonProxyHostsString = rs.getString("bypass_hosts");
                List<String> nonProxyHosts = FMEProxyConfig.bypassHostsToStringList(nonProxyHostsString);
                int port = rs.getInt("port");
                String scheme = rs.getString("scheme");
                boolean requiresAuthentication = rs.getBoolean("requires_authn");
                String userName = rs.getString("authn_username");
                String password;
                // A key manager decrypts the stored password with AES; without one the stored
                // value is passed through unchanged.
                if (keyMgr != null) {
                    password = keyMgr.aesDecrypt(rs.getString("authn_password"));
                } else {
                    password = rs.getString("authn_password");
                }
                String authenticationMethodString = rs.getString("authn_method");
                // A null or empty authn_method falls back to BASIC; for example "" becomes "BASIC"
                // and then BASIC. Any other value must match a constant name exactly, or valueOf
                // throws IllegalArgumentException.
                IFMEProxyCredentials.AuthenticationMethod authenticationMethod = IFMEProxyCredentials.AuthenticationMethod.valueOf(StringUtils.isEmpty(authenticationMethodString) ? IFMEProxyCredentials.AuthenticationMethod.BASIC.name() : authenticationMethodString);
                return Optional.of(new FMEProxyConfig(isProxyEnabled, host, nonProxyHosts, port, scheme, requiresAuthentication,
                        new FMEProxyCredentials(userName, password, authenticationMethod)));
            }
        });
    }
}
