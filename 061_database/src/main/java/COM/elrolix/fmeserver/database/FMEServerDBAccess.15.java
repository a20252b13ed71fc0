package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.streams.FMEStream;
import COM.elrolix.fmeserver.api.streams.FMEStreamRebalanceInfo;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.encryption.FMEStatUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.json.JSONObject;

public class FMEServerDBAccess implements IFMEServerDBConstants
{
    public long getNumDynamicEnginesAlive() throws SQLException
    {
        long numDynamicEngines = 0;
        // The count is read as an int and widened to long; no row leaves the result at 0.
        try (ResultSet rs = getNumDynamicEngines()) {
            if (rs.next()) {
                numDynamicEngines = rs.getInt(1);
            }
        }

        return numDynamicEngines;
    }

    public long getLongJobStat(JobStatType type) throws SQLException, FMEServerException
    {
        try {
            // A non-numeric stored value, or one outside the long range, ends up as
            // FMEServerException.
            return Long.parseLong(getStringJobStat(type));
        }
        catch (NumberFormatException e) {
            throw new FMEServerException(e.getLocalizedMessage());
        }
    }

    public int getIntJobStat(JobStatType type) throws SQLException, FMEServerException
    {
        try {
            // Values outside the int range, such as "3000000000", fail to parse and come back as
            // FMEServerException.
            return Integer.parseInt(getStringJobStat(type));
        }
        catch (NumberFormatException e) {
            throw new FMEServerException(e);
        }
    }

    public boolean getBooleanJobStat(JobStatType type) throws SQLException, FMEServerException
    {
        try {
            // Boolean.parseBoolean never throws: anything other than "true" in any letter case,
            // including null, yields false.
            return Boolean.parseBoolean(getStringJobStat(type));
        }
        catch (NumberFormatException e) {
            throw new FMEServerException(e);
        }
    }

    private String getStringJobStat(JobStatType type) throws SQLException
    {
        try (ResultSet rs = getJobStatByType(type)) {
            if (rs.next()) {
                try {
                    // Column 3 holds the encoded value and column 4 the key it was encoded with; a
                    // decoding failure is rethrown as SQLException.
                    return FMEStatUtils.decodeStat(rs.getString(3), rs.getString(4));
                }
                catch (FMEServerException e) {
                    throw new SQLException(e);
                }
            }
            else {
                // A missing row is an error, never a default value; the message names the stat
                // type.
                throw new SQLException("Key not found in job stat table: " + type.toString());
            }
        }
    }

    public long incrementJobStat(JobStatType statType, long newStat) throws SQLException, FMEServerException
    {
        // The new total comes from the value read here; e.g. a stored 5 plus newStat 3 writes "8"
        // and returns 8. A negative newStat lowers the stat.
        long currentStat = getLongJobStat(statType);
        long updateStat = currentStat + newStat;
        // Each write gets a fresh key, passed both to encodeStat and to the update, so the stored
        // value stays paired with the key it was encoded with.
        String uuid = generateUUID();
        updateJobStatByType(new Date(), FMEStatUtils.encodeStat(String.valueOf(updateStat), uuid), statType, uuid);
        return updateStat;
    }

    public void setJobStat(JobStatType statType, long newStat) throws SQLException
    {
        setJobStat(statType, String.valueOf(newStat));
    }

    public void setJobStat(JobStatType statType, boolean newStat) throws SQLException
    {
        setJobStat(statType, String.valueOf(newStat));
    }

    public void setJobStat(JobStatType statType, String newStat) throws SQLException
    {
        String uuid = generateUUID();
        try {
            updateJobStatByType(new Date(), FMEStatUtils.encodeStat(newStat, uuid), statType, uuid);
        }
        catch (FMEServerException e) {
            throw new SQLException(e);
        }
    }

    private String generateUUID()
    {
        // Stripping the hyphens turns the 36-character UUID string into 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public void disablePAYGLicense() throws SQLException
    {
        boolean isPAYGEnabled = false;
        // Stored as the string "false" under the config key; enablePAYGLicense writes "true" under
        // the same key.
        updateConfig("license_payg_is_enabled", String.valueOf(isPAYGEnabled));
    }

    public ResultSet getClientSessionPropByType(ClientSessionPropType propType) throws SQLException
    {
        PreparedStatement s = getClearStatement("getClientSessionPropByType");
        s.setInt(1, propType.getPropType());
        // The returned ResultSet is still open; the caller must close it.
        return s.executeQuery();
    }

    private boolean updateClientSessionPropByType(Date propDate, String propStat, ClientSessionPropType propType, String propUUID) throws SQLException
    {
        PreparedStatement s = getClearStatement("updateClientSessionPropByType");

        setTimestamp(s, 1, propDate);
        s.setString(2, propStat);
        s.setString(3, propUUID);
        s.setInt(4, propType.getPropType());

        return intToBoolean(s.executeUpdate());
    }

    public void addClientSessionProp(ClientSessionPropType propType, String propStat) throws SQLException
    {
        String uuid = generateUUID();
        try {
            // Same scheme as the job stats: a fresh key per write, stored alongside the value
            // encoded with it.
            addClientSessionProp(propType, new Date(), FMEStatUtils.encodeStat(propStat, uuid), uuid);
        }
        catch (FMEServerException e) {
            throw new SQLException(e);
        }
    }

    private boolean addClientSessionProp(ClientSessionPropType propType, Date propDate, String propStat, String propUUID) throws SQLException
    {
        PreparedStatement s = getClearStatement("addClientSessionProp");

        s.setInt(1, propType.getPropType());
        setTimestamp(s, 2, propDate);
        s.setString(3, propStat);
        s.setString(4, propUUID);

        return intToBoolean(s.executeUpdate());
    }

    public void setClientSessionProp(ClientSessionPropType propType, int newProp) throws SQLException
    {
        setClientSessionProp(propType, String.valueOf(newProp));
    }

    public void setClientSessionProp(ClientSessionPropType statType, String newProp) throws SQLException
    {
        String uuid = generateUUID();
        try {
            // The update count is discarded; if no row exists for this type nothing is written,
            // since rows are created only by addClientSessionProp.
            updateClientSessionPropByType(new Date(), FMEStatUtils.encodeStat(newProp, uuid), statType, uuid);
        }
        catch (FMEServerException e) {
            throw new SQLException(e);
        }
    }

    public void setClientSessionProp(ClientSessionPropType propType, Map<String, String> props) throws SQLException
    {
        JSONObject jsonProps = new JSONObject();
        for (Map.Entry<String, String> prop : props.entrySet()) {
            // org.json drops an entry whose value is null and throws on a null key; the JSON
            // string is then encoded like any other property.
            jsonProps.put(prop.getKey(), prop.getValue());
        }
        setClientSessionProp(propType, jsonProps.toString());
    }

    public void enablePAYGLicense() throws SQLException
    {
        boolean isPAYGEnabled = true;
        updateConfig("license_payg_is_enabled", String.valueOf(isPAYGEnabled));
    }

    public Optional<IFMEStream> getStream(UUID id) throws SQLException
    {
        PreparedStatement s = getClearStatement("getStream");
        setUuid(s, 1, id);
        try (ResultSet results = s.executeQuery()) {
            if (results.next()) {
                // Only the first row is used; no row gives an empty Optional.
                return Optional.of(getStreamHelper(results));
            }
        }
        return Optional.empty();
    }

    /**
     * Retrieves a page of streams together with their engine counts.
     *
     * @param startIdx  - start index of the records
     * @param numResults - number of records to return
     * @return A list of stream objects and number of engines
     */
    public List<FMEStreamRebalanceInfo> getAllStreamRebalanceInfo(long startIdx, long numResults) throws SQLException
    {
        // A zero page size returns an empty list without running the query.
        if (numResults == 0) {
            return Collections.emptyList();
        }

        PreparedStatement s = getLimitPreparedStatement("getAllStreamsWithEngineCount", startIdx, numResults);
        try (ResultSet results = s.executeQuery()) {
            List<FMEStreamRebalanceInfo> streamRebalanceInfo = new ArrayList<>();
            while (results.next()) {
                streamRebalanceInfo.add(getStreamRebalanceInfoHelper(results));
            }
            return streamRebalanceInfo;
        }
    }

    public long getNumStreams() throws SQLException
    {
        PreparedStatement s = getClearStatement("getStreamsCountAll");
        try (ResultSet results = s.executeQuery()) {
            // -1 means the count query returned no row, distinct from a real count of 0.
            return results.next() ? results.getLong(1) : -1;
        }
    }

    private IFMEStream getStreamHelper(ResultSet results) throws SQLException
    {
        // Column positions 1 to 12 are fixed; every query read through here must select its
        // columns in this order. The FMEStream constructor takes the values in a different order
        // than the columns.
        final UUID id = getUuid(results, 1);
        final long tagId = results.getLong(2);
        final String name = results.getString(3);
        final String description = results.getString(4);
        final Date created = results.getTimestamp(5);
        final Date updated = results.getTimestamp(6);
        final String owner = results.getString(7);
        final UUID ownerID = getUuid(results, 8);
        final boolean enabled = results.getBoolean(9);
        final String transformationRequestXml = results.getString(10);
        final String tagName = results.getString(11);
        final IFMEStream.FMEStreamState state = IFMEStream.FMEStreamState.fromInteger(results.getInt(12));
        return new FMEStream(id, name, created, updated, enabled, state, description, transformationRequestXml,
                tagId, tagName, ownerID, owner);
    }

    private FMEStreamRebalanceInfo getStreamRebalanceInfoHelper(ResultSet results) throws SQLException
    {
        final IFMEStream stream = getStreamHelper(results);
        // The engine count is column 13, right after the twelve stream columns read by
        // getStreamHelper.
        final long engineCount = results.getLong(13);
        return new FMEStreamRebalanceInfo(stream, engineCount, stream.getQueueName());
    }

    public List<IFMEStream> getStreams(String userName, long offset, long limit) throws SQLException
    {
        // A zero limit returns an empty list without running the query.
        if (limit == 0) {
            return Collections.emptyList();
        }

        PreparedStatement s = getLimitPreparedStatement("getStreams", offset, limit, userName);

        try (ResultSet results = s.executeQuery()) {
            List<IFMEStream> streams = new ArrayList<>();
            while (results.next()) {
                streams.add(getStreamHelper(results));
            }
            return streams;
        }
    }

    public void insertStream(UUID id,
                             long tagId,
                             String name,
                             Date created,
                             Date updated,
                             boolean isEnabled,
                             String description,
                             String transformationRequest) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertStream");
        setUuid(s, 1, id);
        // The same id is also stored as text in UUID.toString form, 36 characters with hyphens,
        // unlike the keys from generateUUID.
        s.setString(2, id.toString());
        s.setLong(3, tagId);
        s.setString(4, name);
        setTimestamp(s, 5, created);
        setTimestamp(s, 6, updated);
        s.setBoolean(7, isEnabled);
        s.setString(8, description);
        s.setString(9, transformationRequest);
        s.executeUpdate();
    }

    public boolean updateStream(UUID id, String name, Date updated, boolean isEnabled, String description, String transformationRequest) throws SQLException
    {
        PreparedStatement s = getClearStatement("updateStream");
        s.setString(1, name);
        setTimestamp(s, 2, updated);
        s.setBoolean(3, isEnabled);
        s.setString(4, description);
        s.setString(5, transformationRequest);
        // The statement takes the transformation request at two positions, so both receive the
        // same value; the id is bound last, at 7.
        s.setString(6, transformationRequest);
        setUuid(s, 7, id);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateStreamToInSync(UUID id, Date lastKnownUpdate) throws SQLException
    {
        PreparedStatement s = getClearStatement("updateStreamToInSync");
        setUuid(s, 1, id);
        setTimestamp(s, 2, lastKnownUpdate);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateStreamToDeleting(UUID id) throws SQLException
    {
        PreparedStatement s = getClearStatement("updateStreamToDeleting");
        setUuid(s, 1, id);
        return intToBoolean(s.executeUpdate());
    }

    public void deleteStream(UUID id) throws SQLException
    {
        PreparedStatement s = getClearStatement("removeStream");
        setUuid(s, 1, id);
        s.executeUpdate();
    }

    public Optional<String> getStreamName(UUID id) throws SQLException
    {
        PreparedStatement s = getClearStatement("getStreamName");
        setUuid(s, 1, id);
        try (ResultSet results = s.executeQuery()) {
            if (results.next()) {
                return Optional.of(results.getString(1));
            }
            return Optional.empty();
        }
    }

    // ---------------- Dependencies ---------------- //

    public void insertDependencyForAutomation(UUID id, String type, String dependency) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertDependencyForAutomation");
        setUuid(s, 1, id);
        s.setString(2, type);
        s.setString(3, dependency);
        s.executeUpdate();
    }

    public void deleteDependenciesForAutomation(UUID id) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDependenciesForAutomation");
        setUuid(s, 1, id);
        s.executeUpdate();
    }

    /**
     * Like the other getAllDependencies methods, this returns an open ResultSet that the caller
     * must close.
     */
    public ResultSet getAllDependenciesForAutomation(UUID id) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllDependenciesForAutomation");
        setUuid(s, 1, id);
        return s.executeQuery();
    }

    public void insertDependencyForSchedule(long taskId, String type, String dependency) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertDependencyForSchedule");
        s.setLong(1, taskId);
        s.setString(2, type);
        s.setString(3, dependency);
        s.executeUpdate();
    }

    public void deleteDependenciesForSchedule(long taskId) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDependenciesForSchedule");
        s.setLong(1, taskId);
        s.executeUpdate();
    }

    public ResultSet getAllDependenciesForSchedule(long taskId) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllDependenciesForSchedule");
        s.setLong(1, taskId);
        return s.executeQuery();
    }

    public void insertDependencyForApp(long appId, String type, String dependency) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertDependencyForApp");
        s.setLong(1, appId);
        s.setString(2, type);
        s.setString(3, dependency);
        s.executeUpdate();
    }

    public void deleteDependenciesForApp(long appId) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDependenciesForApp");
        s.setLong(1, appId);
        s.executeUpdate();
    }

    public ResultSet getAllDependenciesForApp(long appId) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllDependenciesForApp");
        s.setLong(1, appId);
        return s.executeQuery();
    }

    public void insertDependencyForAppSuite(long suiteID, String type, String dependency) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertDependencyForAppSuite");
        s.setLong(1, suiteID);
        s.setString(2, type);
        s.setString(3, dependency);
        s.executeUpdate();
    }

    public void deleteDependenciesForAppSuite(long suiteID) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDependenciesForAppSuite");
        s.setLong(1, suiteID);
        s.executeUpdate();
    }

    public ResultSet getAllDependenciesForAppSuite(long suiteID) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllDependenciesForAppSuite");
        s.setLong(1, suiteID);
        return s.executeQuery();
    }

    public void insertDependencyForStream(UUID id, String type, String dependency) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertDependencyForStream");
        setUuid(s, 1, id);
        s.setString(2, type);
        s.setString(3, dependency);
        s.executeUpdate();
    }

    public void deleteDependenciesForStream(UUID id) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDependenciesForStream");
        setUuid(s, 1, id);
        s.executeUpdate();
    }

    public ResultSet getAllDependenciesForStream(UUID id) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllDependenciesForStream");
        setUuid(s, 1, id);
        return s.executeQuery();
    }

    public void insertDependencyForWorkspace(long workspaceID, String type, String dependencyID, int connectionUsage) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertDependencyForWorkspace");
        s.setLong(1, workspaceID);
        s.setString(2, type);
        s.setString(3, dependencyID);
        s.setInt(4, connectionUsage);
        s.executeUpdate();
    }

    public void deleteDependenciesForWorkspaceID(long workspaceID) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDependenciesForWorkspace");
        s.setLong(1, workspaceID);
        s.executeUpdate();
    }

    public ResultSet getAllDependenciesForWorkspace(long workspaceID) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllDependenciesForWorkspace");
        s.setLong(1, workspaceID);
        return s.executeQuery();
    }

    // ---------------- Publishing Broadcast message operations ---------------- //
    public void updateSafeSystemMessage(boolean enabled,
                                         String safeID,
                                         String safeTitle,
                                         int safeSeverity,
                                         String safeMessage,
                                         UUID lastUpdateUser) throws SQLException
    {
        // Inserts only when no message with this safeID exists; an existing message is left
        // unchanged, including its enabled flag, title and text. The insert runs while the lookup
        // result set is still open.
        try (ResultSet results = getBroadcastMessageBySafeId(safeID)) {
            if (!results.next()) {
                insertSafeBroadcastMessage(enabled, safeID, safeTitle, safeSeverity, safeMessage, lastUpdateUser);
            }
        }
    }

    private ResultSet getBroadcastMessageBySafeId(String safeID) throws SQLException
    {
        PreparedStatement s = getClearStatement("getBroadcastMessageBySafeId");
        s.setString(1, safeID);
        return s.executeQuery();
    }

    private void insertSafeBroadcastMessage(boolean enabled,
                                            String safeID,
                                            String safeTitle,
                                            int safeSeverity,
                                            String safeMessage,
                                            UUID lastUpdateUser) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertBroadcastMessage");
        // Each inserted message gets a new random id, and its last-update time is always the
        // current time.
        setUuid(s, 1, UUID.randomUUID());
        s.setInt(2, 1);
        s.setBoolean(3, enabled);
        s.setString(4, safeID);
        s.setString(5, safeTitle);
        s.setInt(6, safeSeverity);
        s.setString(7, safeMessage);
        setTimestamp(s, 8, new Date());
        setUuid(s, 9, lastUpdateUser);
        s.executeUpdate();
    }

    // ---------------- Session table business ---------------- //
    
    public boolean deleteClientSessionByExpiry(Date dateExpired) throws SQLException
    {
        // A null expiry deletes nothing and returns false without touching the database.
        Timestamp dbDateExpired = (dateExpired == null ? null : new Timestamp(dateExpired.getTime()));
        if (dbDateExpired == null) {
            return false;
        }

        PreparedStatement s = getClearStatement("deleteClientSessionByExpiry");
        s.setTimestamp(1, dbDateExpired);
        return intToBoolean(s.executeUpdate());
    }
    
    public long getServiceLastInsertID() throws SQLException
    {
        // The LastInsertID getters differ only in the statement name passed to getLastInsertID.
        return getLastInsertID("getServiceLastInsertID");
    }
    
    public long getItemLastInsertID() throws SQLException
    {
        return getLastInsertID("getItemLastInsertID");
    }

    public long getDatasetLastInsertID() throws SQLException
    {
        return getLastInsertID("getDatasetLastInsertID");
    }

    public long getFeatureTypeLastInsertID() throws SQLException
    {
        return getLastInsertID("getFeatureTypeLastInsertID");
    }

    public long getJobsLastInsertID() throws SQLException
    {
        return getLastInsertID("getJobsLastInsertID");
    }
    
    public long getAppResourceLastInsertID() throws SQLException
    {
        return getLastInsertID("getAppResourceLastInsertID");
    }
    
    public long getCategoryLastInsertID() throws SQLException
    {
        return getLastInsertID("getCategoryLastInsertID");
    }

    public long getSubscriptionLastInsertID() throws SQLException
    {
        return getLastInsertID("getSubscriptionLastInsertID");
    }

    public long getSubscriberLastInsertID() throws SQLException
    {
        return getLastInsertID("getSubscriberLastInsertID");
    }

    public long getPublicationLastInsertID() throws SQLException
    {
        return getLastInsertID("getPublicationLastInsertID");
    }

    public long getPublisherLastInsertID() throws SQLException
    {
        return getLastInsertID("getPublisherLastInsertID");
    }

    public long getSharedResourceLastInsertID() throws SQLException
    {
        return getLastInsertID("getSharedResourceLastInsertID");
    }

    public long getActionLastInsertID() throws SQLException
    {
        return getLastInsertID("getActionLastInsertID");
    }

    public long getProjectLastInsertID() throws SQLException
    {
        return getLastInsertID("getProjectLastInsertID");
    }

    public long getTagLastInsertID() throws SQLException
    {
        return getLastInsertID("getTagLastInsertID");
    }

    public long getMigrationJobsLastInsertID() throws SQLException
    {
        return getLastInsertID("getMigrationJobsLastInsertID");
    }

    public long getSystemEventConfigLastInsertID() throws SQLException
    {
        return getLastInsertID("getSystemEventConfigLastInsertID");
    }

    public long getAppLastInsertID() throws SQLException
    {
        return getLastInsertID("getAppLastInsertID");
    }

    public long getAppSuiteLastInsertID() throws SQLException
    {
        return getLastInsertID("getAppSuiteLastInsertID");
    }
}
