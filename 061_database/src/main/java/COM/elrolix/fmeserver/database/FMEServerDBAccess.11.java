package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.FMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Each method fetches a named prepared statement with getClearStatement and binds its arguments by
 * position. Positions must match the placeholders in that statement, not the order of the Java
 * parameters. Methods returning ResultSet leave it open for the caller to close.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants {
    /**
     * The returned ResultSet is not closed here. The caller owns it.
     */
    public ResultSet getMigrationJobById(long jobId)
            throws SQLException {
        PreparedStatement s = getClearStatement("getMigrationJobById");
        s.setLong(1, jobId);
        return s.executeQuery();
    }

    public ResultSet getRunningMigrationJobs()
            throws SQLException {
        PreparedStatement s = getClearStatement("getRunningMigrationJobs");
        // Statuses are stored as enum ordinals, so reordering or inserting constants in
        // MigrationJobStatus changes which stored rows these numbers match.
        s.setInt(1, IFMEConfigurationConstants.MigrationJobStatus.SUBMITTED.ordinal());
        s.setInt(2, IFMEConfigurationConstants.MigrationJobStatus.IN_PROCESS.ordinal());
        return s.executeQuery();
    }

    public ResultSet getRunningMigrationJobsByHost(String host)
            throws SQLException {
        PreparedStatement s = getClearStatement("getRunningMigrationJobsByHost");
        // The two statuses take positions 1 and 2, so the host is bound third.
        s.setInt(1, IFMEConfigurationConstants.MigrationJobStatus.SUBMITTED.ordinal());
        s.setInt(2, IFMEConfigurationConstants.MigrationJobStatus.IN_PROCESS.ordinal());
        s.setString(3, host);
        return s.executeQuery();
    }

    public boolean insertMigrationJob(int job_type, int content_type, Date startDate, int status, String request, UUID userID, String host)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertMigrationJob");
        s.setInt(1, job_type);
        s.setInt(2, content_type);
        setTimestamp(s, 3, startDate);
        s.setInt(4, status);
        s.setString(5, request);
        setUuid(s, 6, userID);
        s.setString(7, host);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * The job id is the match key and goes last, after the finish date, status and result.
     */
    public boolean updateMigrationJobDoneById(long jobId, Date finishDate, int status, String result)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateMigrationJobDoneById");
        setTimestamp(s, 1, finishDate);
        s.setInt(2, status);
        s.setString(3, result);
        s.setLong(4, jobId);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateMigrationJobStatusById(long jobId, int status)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateMigrationJobStatusById");
        s.setInt(1, status);
        s.setLong(2, jobId);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteMigrationJobById(long jobId)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteMigrationJobById");
        s.setLong(1, jobId);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertQueueNode(String name, String host, int port, boolean isActive, int failoverOrder)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertQueueNode");
        s.setString(1, name);
        s.setString(2, host);
        s.setInt(3, port);
        s.setBoolean(4, isActive);
        s.setInt(5, failoverOrder);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getQueueNodeByName(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getQueueNodeByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    public ResultSet getQueueNodeByIsActive(boolean isActive)
            throws SQLException {
        PreparedStatement s = getClearStatement("getQueueNodeByIsActive");
        s.setBoolean(1, isActive);
        return s.executeQuery();
    }

    public ResultSet getQueueNodes()
            throws SQLException {
        PreparedStatement s = getClearStatement("getQueueNodes");
        return s.executeQuery();
    }

    public ResultSet getNumQueueNodes()
            throws SQLException {
        PreparedStatement s = getClearStatement("getNumQueueNodes");
        return s.executeQuery();
    }

    /**
     * The name is the match key and is bound last, at 5, after the four new column values.
     */
    public boolean updateQueueNodeByName(String name, String host, int port, boolean isActive, int failoverOrder)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateQueueNodeByName");
        s.setString(1, host);
        s.setInt(2, port);
        s.setBoolean(3, isActive);
        s.setInt(4, failoverOrder);
        s.setString(5, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * The statement name is "removeQueueNodeByName", which differs from this method's name.
     */
    public boolean deleteQueueNodeByName(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("removeQueueNodeByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getLockVal(String key)
            throws SQLException {
        PreparedStatement s = getClearStatement("getLockVal");
        s.setString(1, key);
        return s.executeQuery();
    }

    /**
     * The key is bound last, at 4, after the new value, owner uuid and expiry. In insertLockVal
     * below, the key comes first instead.
     */
    public boolean updateLockVal(String key, String val, String uuid, long expiry)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateLockVal");
        s.setString(1, val);
        s.setString(2, uuid);
        s.setLong(3, expiry);
        s.setString(4, key);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * The caller's uuid is bound twice, as the new owner at position 2 and again at position 5
     * alongside the key, with the current time last at 6. Any change to the statement's
     * placeholders must keep these six positions in step.
     */
    boolean updateLockIsExpiredOrMine(String key, String val, String uuid, long expiry, long currentTimeMillis)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateLockIsExpiredOrMine");
        s.setString(1, val);
        s.setString(2, uuid);
        s.setLong(3, expiry);
        s.setString(4, key);
        // The same uuid value is needed a second time here, so passing different values at 2 and 5
        // would write one owner while matching another.
        s.setString(5, uuid);
        s.setLong(6, currentTimeMillis);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertLockVal(String key, String val, String uuid, long expiry)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertLockVal");
        s.setString(1, key);
        s.setString(2, val);
        s.setString(3, uuid);
        s.setLong(4, expiry);
        return intToBoolean(s.executeUpdate());
    }

    boolean deleteLockVal(String key)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteLockVal");
        s.setString(1, key);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertCoreNode(String name, Date modifieddate, Date expirydate, String status, int timeout, long expiry, boolean is_leader, int numstandardengines, int numdynamicengines, String jobRouterQueueNodeName, String jobQueueQueueNodeName)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertCoreNode");
        s.setString(1, name);
        setTimestamp(s, 2, modifieddate);
        setTimestamp(s, 3, expirydate);
        s.setString(4, status);
        s.setInt(5, timeout);
        s.setLong(6, expiry);
        s.setBoolean(7, is_leader);
        s.setInt(8, numstandardengines);
        s.setInt(9, numdynamicengines);
        s.setString(10, jobRouterQueueNodeName);
        s.setString(11, jobQueueQueueNodeName);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getCoreNode(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getCoreNode");
        s.setString(1, name);
        return s.executeQuery();
    }

    public ResultSet getCoreNodeByIsLeader(boolean isLeader)
            throws SQLException {
        PreparedStatement s = getClearStatement("getCoreNodeByIsLeader");
        s.setBoolean(1, isLeader);
        return s.executeQuery();
    }

    public ResultSet getAllCoreNodes()
            throws SQLException {
        PreparedStatement s = getClearStatement("getAllCoreNodes");
        return s.executeQuery();
    }

    public ResultSet getAllCoreNodeNamesOrderByNumEngines()
            throws SQLException {
        PreparedStatement s = getClearStatement("getAllCoreNodeNamesOrderByNumEngines");
        return s.executeQuery();
    }

    /**
     * Column values take positions 1 to 10 and the node name, the match key, is bound last at 11.
     */
    public boolean updateCoreNode(String name, Date modifieddate, Date expirydate, String status, int timeout, long expiry, boolean is_leader, int numstandardengines, int numdynamicengines, String jobRouterQueueNodeName, String jobQueueQueueNodeName)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateCoreNode");
        setTimestamp(s, 1, modifieddate);
        setTimestamp(s, 2, expirydate);
        s.setString(3, status);
        s.setInt(4, timeout);
        s.setLong(5, expiry);
        s.setBoolean(6, is_leader);
        s.setInt(7, numstandardengines);
        s.setInt(8, numdynamicengines);
        s.setString(9, jobRouterQueueNodeName);
        s.setString(10, jobQueueQueueNodeName);
        s.setString(11, name);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteCoreNode(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteCoreNode");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getExpiredCoreNodes(long currentTimeMillis)
            throws SQLException {
        PreparedStatement s = getClearStatement("getExpiredCoreNodes");
        s.setLong(1, currentTimeMillis);
        return s.executeQuery();
    }

    public ResultSet getNumStandardEnginesRemoteCoreNodes(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getNumStandardEnginesRemoteCoreNodes");
        s.setString(1, name);
        return s.executeQuery();
    }

    public ResultSet getNumDynamicEnginesRemoteCoreNodes(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getNumDynamicEnginesRemoteCoreNodes");
        s.setString(1, name);
        return s.executeQuery();
    }

    public boolean updateNumEnginesCoreNode(String name, int numStandardEngines, int numDynamicEngines)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateNumEnginesCoreNode");
        s.setInt(1, numStandardEngines);
        s.setInt(2, numDynamicEngines);
        s.setString(3, name);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getNumCoreNodes()
            throws SQLException {
        PreparedStatement s = getClearStatement("getNumCoreNodes");
        return s.executeQuery();
    }

    public ResultSet getNumDynamicEngines()
            throws SQLException {
        PreparedStatement s = getClearStatement("getNumDynamicEngines");
        return s.executeQuery();
    }

    public boolean insertConfigNode(String name, Date modifieddate, Date expirydate, String status, int timeout, long expiry, boolean is_leader)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertConfigNode");
        s.setString(1, name);
        setTimestamp(s, 2, modifieddate);
        setTimestamp(s, 3, expirydate);
        s.setString(4, status);
        s.setInt(5, timeout);
        s.setLong(6, expiry);
        s.setBoolean(7, is_leader);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateConfigNodeByName(String name, Date modifiedDate, Date expiryDate, String status, int timeout, long expiry, boolean is_leader)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateConfigNodeByName");
        setTimestamp(s, 1, modifiedDate);
        setTimestamp(s, 2, expiryDate);
        s.setString(3, status);
        s.setInt(4, timeout);
        s.setLong(5, expiry);
        s.setBoolean(6, is_leader);
        s.setString(7, name);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getConfigNodeByName(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getConfigNodeByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    public ResultSet getExpiredConfigNodes(long currentTimeMillis)
            throws SQLException {
        PreparedStatement s = getClearStatement("getExpiredConfigNodes");
        s.setLong(1, currentTimeMillis);
        return s.executeQuery();
    }

    public boolean deleteConfigNodeByName(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteConfigNodeByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertPublisherNode(String name, Date modifieddate, Date expirydate, String status, int timeout, long expiry, boolean is_leader)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertPublisherNode");
        s.setString(1, name);
        setTimestamp(s, 2, modifieddate);
        setTimestamp(s, 3, expirydate);
        s.setString(4, status);
        s.setInt(5, timeout);
        s.setLong(6, expiry);
        s.setBoolean(7, is_leader);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updatePublisherNodeByName(String name, Date modifiedDate, Date expiryDate, String status, int timeout, long expiry, boolean is_leader)
            throws SQLException {
        PreparedStatement s = getClearStatement("updatePublisherNodeByName");
        setTimestamp(s, 1, modifiedDate);
        setTimestamp(s, 2, expiryDate);
        s.setString(3, status);
        s.setInt(4, timeout);
        s.setLong(5, expiry);
        s.setBoolean(6, is_leader);
        s.setString(7, name);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getPublisherNodeByName(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getPublisherNodeByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    public ResultSet getExpiredPublisherNodes(long currentTimeMillis)
            throws SQLException {
        PreparedStatement s = getClearStatement("getExpiredPublisherNodes");
        s.setLong(1, currentTimeMillis);
        return s.executeQuery();
    }

    public boolean deletePublisherNodeByName(String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("deletePublisherNodeByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getPublisherNodeByIsLeader(boolean isLeader)
            throws SQLException {
        PreparedStatement s = getClearStatement("getPublisherNodeByIsLeader");
        s.setBoolean(1, isLeader);
        return s.executeQuery();
    }

    /**
     * Unlike getConfigPropHelper, a missing key is an error here, reported as SQLException. Only
     * the first matching row is read.
     */
    public String getConfigValue(String key) throws SQLException {
        PreparedStatement s = getClearStatement("getConfig");
        s.setString(1, key);
        // try-with-resources closes the result set on both the return path and the throw path.
        try (ResultSet results = s.executeQuery()) {
            if (results.next()) {
                // Column 2 holds the value, as in getConfigPropHelper.
                return results.getString(2);
            } else {
                throw new SQLException("Key not found in configuration table: " + key);
            }
        }
    }

    /**
     * Shares the "getConfig" statement with getConfigValue but hands back the open result set.
     */
    public ResultSet getConfig(String key)
            throws SQLException {
        PreparedStatement s = getClearStatement("getConfig");
        s.setString(1, key);
        return s.executeQuery();
    }

    /**
     * The value is bound before the key here, while addConfig binds the key first.
     */
    public boolean updateConfig(String key, String val)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateConfig");
        s.setString(1, val);
        s.setString(2, key);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * The key is bound at 1 and the value at 2, the reverse of updateConfig.
     */
    public boolean addConfig(String key, String val)
            throws SQLException {
        PreparedStatement s = getClearStatement("addConfig");
        s.setString(1, key);
        s.setString(2, val);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * This looks up "removeConfig", not "deleteConfig".
     */
    public boolean deleteConfig(String key)
            throws SQLException {
        PreparedStatement s = getClearStatement("removeConfig");
        s.setString(1, key);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getAllConfigProps()
            throws SQLException {
        PreparedStatement s = getClearStatement("getAllConfigProps");
        return s.executeQuery();
    }

    public ResultSet getConfigProp(String key)
            throws SQLException {
        PreparedStatement s = getClearStatement("getConfigProp");
        s.setString(1, key);
        return s.executeQuery();
    }

    public boolean updateConfigProp(String key, String val)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateConfigProp");
        s.setString(1, val);
        s.setString(2, key);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getConfigPropPasswordRules()
            throws SQLException {
        PreparedStatement s = getClearStatement("getConfigPropPasswordRules");
        return s.executeQuery();
    }

    /**
     * Collapses both "no row for this key" and "row with a null value" to "". Callers therefore
     * cannot tell an absent property from an empty one.
     */
    public String getConfigPropHelper(String key)
            throws SQLException {
        try (ResultSet results = getConfigProp(key)) {
            if (!results.next()) {
                return "";
            }
            String val = results.getString(2);
            // Column 2 holds the value.
            return val == null ? "" : val;
        }
    }

    /**
     *  Retrieves the current encryption keys. If decryption of the AES key needs to be deferred, the
     *  lazyLoadEncryptionKeys method can be used instead.
     *  @param keyAccessor The encryption key accessor to use
     */
    public FMEEncryptionKeys getEncryptionKeys(IFMEEncryptionKeyAccessorDB keyAccessor) throws SQLException, FMEServerException {
        // Passes this object so the accessor can read the stored keys through it.
        return keyAccessor.getEncryptionKeys(this);
    }

    /**
     * Returns an object that allows the encryption keys to be retrieved at a later time.
     * @param keyAccessor The encryption key accessor to use
     * @return An object that can be used to initialize the encryption keys
     */
    public IFMEEncryptionKeyAccessorDB.LazyLoad<FMEEncryptionKeys> lazyLoadEncryptionKeys(IFMEEncryptionKeyAccessorDB keyAccessor) {
        return keyAccessor.lazyLoadEncryptionKeys(this);
    }

    /**
     * Reads every proxy setting from the config properties and pairs them with whatever password
     * the caller supplies. The caller decides whether that password is decrypted or still
     * encrypted.
     */
    private IFMEProxyConfig getProxyConfig(String password) throws SQLException {
        String prop;
        prop = getConfigPropHelper("PROXY_IS_ENABLED");
        // Boolean.parseBoolean ignores case, so "TRUE" enables the proxy. A missing row, an empty
        // value or any other text leaves it disabled.
        boolean isProxyEnabled = (!prop.isEmpty() && Boolean.parseBoolean(prop));
        String host = getConfigPropHelper("PROXY_HOST");
        List<String> nonProxyHosts;
        // An empty or missing bypass list gives an empty list rather than a list holding one empty
        // host name.
        if (StringUtils.isEmpty(getConfigPropHelper("PROXY_BYPASS_HOSTS"))) {
            nonProxyHosts = Collections.emptyList();
        } else {
            // The pipe is escaped because split takes a regex, where a bare "|" would split
            // between every character. For example "a.local|b.local" gives [a.local, b.local].
            // Arrays.asList returns a fixed-size list, so callers cannot add to it.
            nonProxyHosts = Arrays.asList(getConfigPropHelper("PROXY_BYPASS_HOSTS").split("\\|"));
        }
        prop = getConfigPropHelper("PROXY_PORT");
        int port;
        try {
            // An empty or non-numeric port falls back to 8080. For example "" gives 8080, "abc"
            // gives 8080 and "3128" gives 3128.
            port = prop.isEmpty() ? 8080 : Integer.parseInt(prop);
        } catch (NumberFormatException e) {
            port = 8080;
        }
        String scheme = getConfigPropHelper("PROXY_SCHEME");
        prop = getConfigPropHelper("PROXY_REQUIRES_AUTHENTICATION");
        boolean requiresAuthentication = (!prop.isEmpty() && Boolean.parseBoolean(prop));
        String userName = getConfigPropHelper("PROXY_AUTHENTICATION_USERNAME");

        prop = getConfigPropHelper("PROXY_AUTHENTICATION_METHOD");
        // Empty means BASIC. Any other value must match an AuthenticationMethod constant name
        // exactly, or valueOf throws IllegalArgumentException.
        IFMEProxyCredentials.AuthenticationMethod authenticationMethod = IFMEProxyCredentials.AuthenticationMethod.valueOf(prop.isEmpty() ? "BASIC" : prop);

        return new FMEProxyConfig(isProxyEnabled, host, nonProxyHosts, port, scheme, requiresAuthentication, new FMEProxyCredentials(userName, password, authenticationMethod));
    }

    /**
     * @param keyAccessor The encryption key accessor to use
     * @return the current proxy configuration, with the decrypted password inserted.
     * @throws FMEServerException if there is an error with decrypting the password
     */
    public IFMEProxyConfig getProxyConfig(IFMEEncryptionKeyAccessorDB keyAccessor) throws SQLException, FMEServerException {
        return getProxyConfig(getEncryptionKeys(keyAccessor));
    }

    /**
     * @param encryptionKeys Provided encryption keys to be used for decryption.
     * @return the current proxy configuration, with the decrypted password inserted.
     * @throws FMEServerException if there is an error with decrypting the password
     */
    public IFMEProxyConfig getProxyConfig(FMEEncryptionKeys encryptionKeys) throws SQLException, FMEServerException {
        // The password is decrypted before any other proxy property is read, so a decryption
        // failure throws FMEServerException and no config is built.
        String password = encryptionKeys.aesDecrypt(getConfigPropHelper("PROXY_AUTHENTICATION_PASSWORD"));
        return getProxyConfig(password);
    }

    /**
     * @return the current proxy configuration, but with the password field encrypted
     */
    public IFMEProxyConfig getProxyConfigWithEncryptedCredentials() throws SQLException {
        // The stored password is passed through as it is, so the returned credentials hold the
        // encrypted form.
        String password = getConfigPropHelper("PROXY_AUTHENTICATION_PASSWORD");
        return getProxyConfig(password);
    }

    public IFMEPasswordExpirationConfig getPasswordExpirationConfig() throws SQLException {
        // A missing or empty flag parses as false.
        boolean isEnabled = Boolean.parseBoolean(getConfigPropHelper("PASSWORD_EXPIRATION_ENABLED"));
        // A missing or empty value reaches Long.parseLong as "", which throws the unchecked
        // NumberFormatException rather than SQLException.
        long daysUntilExpiration = Long.parseLong(getConfigPropHelper("DAYS_UNTIL_PASSWORD_EXPIRATION"));

        return new FMEPasswordExpirationConfig(isEnabled, daysUntilExpiration);
    }

    /**
     * Groups the port rows for one canvas id by node id. Columns are node id, port id and port
     * name, in that order. No rows gives an empty map.
     */
    private Map<UUID, Map<UUID, String>> getNodePorts(UUID id)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAutomationCanvasNodePortsById");
        setUuid(s, 1, id);
        try (ResultSet results = s.executeQuery()) {
            Map<UUID, Map<UUID, String>> nodeIdToPorts = new HashMap<>();
            while (results.next()) {
                UUID nodeId = getUuid(results, 1);
                UUID portId = getUuid(results, 2);
                String portName = results.getString(3);

                // The inner map is created on the first row for each node. A repeated port id for
                // the same node keeps the last name read.
                Map<UUID, String> ports = nodeIdToPorts.computeIfAbsent(nodeId, k -> new HashMap<>());
                ports.put(portId, portName);
            }
            return nodeIdToPorts;
        }
    }
}
