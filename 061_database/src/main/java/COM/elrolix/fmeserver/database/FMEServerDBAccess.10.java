package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineState;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * This class handles retrieving data from the Database.
 * All methods attempt to use prepared statements first.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants
{
    /**
     * Starts as null and is dereferenced directly in prepareTagGetStatement. It must be set before
     * any of the tag listing methods run.
     */
    private FMEServerDBConnection fmeDBConnection_ = null;

    // For project streams
    public boolean insertProjectStream(long projectID, UUID streamID) throws SQLException {
        PreparedStatement s = getClearStatement("insertProjectStream");
        s.setLong(1, projectID);
        setUuid(s, 2, streamID);
        return intToBoolean( s.executeUpdate() );
    }

    /**
     * Query methods like this hand the open ResultSet to the caller, who must close it.
     * engineExists is the only method here that closes its own.
     */
    public ResultSet getProjectStreams(long projectID) throws SQLException {
        PreparedStatement s = getClearStatement("getProjectStreams");
        s.setLong(1, projectID);
        return s.executeQuery();
    }

    public boolean deleteProjectStreams(long projectID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteProjectStreams");
        s.setLong(1, projectID);
        return intToBoolean(s.executeUpdate());
    }

    // For job route rule tags
    public ResultSet getTagIdByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getTagIdByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    public ResultSet getTagByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getTagByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Builds the tag query for one filter. The cache key is components.keyword, which
     * buildTagStatement derives from both tagTypes and the base keyword. The SQL text is
     * registered on the connection only the first time a key is seen. Later calls with the same
     * key reuse that registered statement, so the base statement for keyword must already exist
     * before the first call.
     */
    private PreparedStatement prepareTagGetStatement(final List<String> tagTypes, final String keyword, long offset, long limit) throws SQLException {
        final StatementComponents components = TagsFilterUtil.buildTagStatement(tagTypes, keyword);
        // If this statement does not exist already, the DB needs a copy.
        if (!fmeDBConnection_.preparedStatementExists(components.keyword)) {
            // The statement and keyword must match.
            final DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(keyword);
            // The dynamic statement has to be built from the components before getStatement is
            // read. Otherwise the registered SQL would not carry this filter.
            dynamicStatement.buildSQLStatement(components);
            fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());
        }
        // The filter's own parameters are passed in along with offset and limit. They are not set
        // by index here, because their count depends on tagTypes and keyword.
        return getLimitPreparedStatement(components.keyword, offset, limit, components.parameters);
    }

    public ResultSet getAllTags(final List<String> tagTypes) throws SQLException {
        // getAllTags and getNumTags pass -1 for offset and limit instead of a page. They share the
        // filter path with getTags, so the same tagTypes list gives the same filter for a count, a
        // full list and a page.
        final PreparedStatement s = prepareTagGetStatement(tagTypes, "getAllTags", -1, -1);
        return s.executeQuery();
    }

    public ResultSet getTags(final Long offset, final Long limit, final List<String> tagTypes) throws SQLException {
        // Both offset and limit are unboxed, so neither may be null. A limit of zero returns
        // emptyResults without running a query and without registering a statement.
        if (limit == 0) {
            return emptyResults();
        }
        final PreparedStatement s = prepareTagGetStatement(tagTypes, "getTags", offset, limit);
        return s.executeQuery();
    }

    public ResultSet getNumTags(final List<String> tagTypes) throws SQLException {
        final PreparedStatement s = prepareTagGetStatement(tagTypes, "getNumTags", -1, -1);
        return s.executeQuery();
    }

    public boolean insertTag(String name, String description, int priority, FMEJobRouterTagType type) throws SQLException {
        PreparedStatement s = getClearStatement("insertTag");
        s.setString(1, name);
        s.setString(2, description);
        s.setInt(3, priority);
        // type is dereferenced before execution, so a null type throws before anything reaches the
        // database. Its integer form is what gets stored.
        s.setInt(4, type.asInteger());
        return intToBoolean( s.executeUpdate() );
    }

    public boolean updateTagDescriptionPriority(long tagId, String description, int priority) throws SQLException {
        PreparedStatement s = getClearStatement("updateTagDescriptionPriority");
        s.setString(1, description);
        s.setInt(2, priority);
        s.setLong(3, tagId);
        return intToBoolean(s.executeUpdate());
    }

    public boolean removeTagByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("deleteTagByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getDefaultTag() throws SQLException {
        PreparedStatement s = getClearStatement("getDefaultTag");
        return s.executeQuery();
    }

    public ResultSet getTagMetrics() throws SQLException {
        PreparedStatement s = getClearStatement("getTagMetrics");
        return s.executeQuery();
    }

    // For engine for tag
    public boolean deleteEnginesForTagById(long tagId) throws SQLException {
        // Removes every engine link for the tag ID, leaving the tag row itself untouched.
        PreparedStatement s = getClearStatement("deleteEnginesForTagById");
        s.setLong(1, tagId);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * The engine instance name is the only key, so this clears that engine's tag links across all
     * tags.
     */
    public boolean deleteEngineTagByEngineName(String engineInstance) throws SQLException {
        PreparedStatement s = getClearStatement("deleteEngineTagByEngineName");
        s.setString(1, engineInstance);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertEngineInstanceForTag(long tagId, String engineInstance) throws SQLException {
        PreparedStatement s = getClearStatement("insertEngineInstanceForTagById");
        s.setLong(1, tagId);
        s.setString(2, engineInstance);
        return intToBoolean(s.executeUpdate());
    }

    // For job route rules
    public ResultSet getJobRouteRulesEnabled() throws SQLException {
        PreparedStatement s = getClearStatement("getJobRouteRulesEnabled");
        return s.executeQuery();
    }

    public ResultSet getJobRouteRepositoryRulesEnabledByTagName(String tagName) throws SQLException {
        PreparedStatement s = getClearStatement("getJobRouteRepositoryRulesEnabledByTagName");
        s.setString(1, tagName);
        return s.executeQuery();
    }

    public ResultSet getAllJobRouteRules() throws SQLException {
        PreparedStatement s = getClearStatement("getAllJobRouteRules");
        return s.executeQuery();
    }

    /**
     * type is the rule type's integer code as stored in the table. No check is made against known
     * values, so an unknown code just matches no rows.
     */
    public ResultSet getJobRouteRules(int type) throws SQLException {
        PreparedStatement s = getClearStatement("getJobRouteRulesByType");
        s.setInt(1, type);
        return s.executeQuery();
    }

    public ResultSet getJobRouteRuleById(UUID id) throws SQLException  {
        PreparedStatement s = getClearStatement("getJobRouteRuleById");
        setUuid(s, 1, id);
        return s.executeQuery();
    }

    public boolean insertJobRouteRule(UUID id, String name, int type, String rule, long tagId, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("insertJobRouteRule");
        setUuid(s, 1, id);
        s.setString(2, name);
        s.setInt(3, type);
        s.setString(4, rule);
        s.setLong(5, tagId);
        s.setBoolean(6, isEnabled);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateJobRouteRule(UUID id, String name, int type, String rule, long tagId, boolean isEnabled ) throws SQLException {
        // The id is bound last (index 6) here, but first in insertJobRouteRule. Each method's
        // indexes follow the placeholder order of its own named statement.
        PreparedStatement s = getClearStatement("updateJobRouteRule");
        s.setString(1, name);
        s.setInt(2, type);
        s.setString(3, rule);
        s.setLong(4, tagId);
        s.setBoolean(5, isEnabled);
        setUuid(s, 6, id);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Changes only the rule expression, leaving name, type, tag and enabled flag as they are. The
     * rule text is bound first and the id second.
     */
    public boolean updateJobRouteRuleExp(String rule, UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("updateJobRouteRuleExp");
        s.setString(1, rule);
        setUuid(s, 2, id);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Only the enabled flag changes. The flag is bound at 1 and the id at 2.
     */
    public boolean updateJobRouteRuleIsEnabled(boolean enabled, UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("updateJobRouteRuleIsEnabled");
        s.setBoolean(1, enabled);
        setUuid(s, 2, id);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteJobRouteRuleById(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("deleteJobRouteRuleById");
        setUuid(s, 1, id);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Links an existing tag to a rule id. The tag ID is bound first and the rule UUID second.
     */
    public boolean insertLegacyJobRouteRule(long tagId, UUID jobRouteRulesId) throws SQLException {
        PreparedStatement s = getClearStatement("insertLegacyJobRouteRule");
        s.setLong(1, tagId);
        setUuid(s, 2, jobRouteRulesId);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getLegacyJobRouteRuleIdByTagId(long tagId) throws SQLException {
        PreparedStatement s = getClearStatement("getLegacyJobRouteRuleIdByTagId");
        s.setLong(1, tagId);
        return s.executeQuery();
    }

    // Engine assign rules without their streams.
    public ResultSet getAllEngineAssignRulesNoStreams() throws SQLException {
        PreparedStatement s = getClearStatement("getAllEngineAssignRulesNoStreams");
        return s.executeQuery();
    }

    public ResultSet getEngineAssignRules(int type) throws SQLException {
        PreparedStatement s = getClearStatement("getEngineAssignRulesByType");
        s.setInt(1, type);
        return s.executeQuery();
    }

    // ***This method does not return streams!***
    public ResultSet getEngineAssignRuleById(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("getEngineAssignRuleById");
        setUuid(s, 1, id);
        return s.executeQuery();
    }

    public ResultSet getEngineAssignNameOrStreamRulesEnabledByTagId(long tagId) throws SQLException {
        PreparedStatement s = getClearStatement("getEngineAssignNameOrStreamRulesEnabledByTagId");
        s.setLong(1, tagId);
        return s.executeQuery();
    }

    // type is implicit (= name)
    public ResultSet getEngineAssignNameRulesByTagId(long tagId) throws SQLException {
        PreparedStatement s = getClearStatement("getEngineAssignNameRulesByTagId");
        s.setLong(1, tagId);
        return s.executeQuery();
    }

    public boolean insertEngineAssignRule(UUID id, String name, int type, String rule, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("insertEngineAssignRule");
        setUuid(s, 1, id);
        s.setString(2, name);
        s.setInt(3, type);
        s.setString(4, rule);
        s.setBoolean(5, isEnabled);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertEngineAssignRuleQueue(UUID id, String queue) throws SQLException {
        PreparedStatement s = getClearStatement("insertEngineAssignRuleQueue");
        setUuid(s, 1, id);
        s.setString(2, queue);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteEngineAssignRuleQueue(UUID id) throws SQLException {
        // Deletes every queue attached to the rule. The overload below also takes a tag ID and
        // removes only the queues for that tag.
        PreparedStatement s = getClearStatement("deleteEngineAssignRuleQueuesById");
        setUuid(s, 1, id);
        return intToBoolean(s.executeUpdate());
    }

    // Deletes the streams/queues attached to a rule only for the given tag ID.
    public boolean deleteEngineAssignRuleQueue(UUID id, long tagId) throws SQLException {
        // The rule id is bound at index 1 and the tag ID at index 2. Both must match for a queue
        // row to be removed.
        PreparedStatement s = getClearStatement("deleteEngineAssignRuleQueuesByIdAndTagId");
        setUuid(s, 1, id);
        s.setLong(2, tagId);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateEngineAssignRule(UUID id, String name, int type, String rule, boolean isEnabled) throws SQLException {
        // As in the job route rule update, the id comes last (index 5) while the insert binds it
        // first. Reordering these calls requires reordering the statement's placeholders too.
        PreparedStatement s = getClearStatement("updateEngineAssignRule");
        s.setString(1, name);
        s.setInt(2, type);
        s.setString(3, rule);
        s.setBoolean(4, isEnabled);
        setUuid(s, 5, id);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateEngineAssignRuleExp(String rule, UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("updateEngineAssignRuleExp");
        s.setString(1, rule);
        setUuid(s, 2, id);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateEngineAssignRuleIsEnabled(boolean enabled, UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("updateEngineAssignRuleIsEnabled");
        s.setBoolean(1, enabled);
        setUuid(s, 2, id);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteEngineAssignRuleById(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("deleteEngineAssignRuleById");
        setUuid(s, 1, id);
        return intToBoolean(s.executeUpdate());
    }

    // Returns all enabled engine assign rules.
    public ResultSet getEngineAssignRulesEnabled() throws SQLException {
        PreparedStatement s = getClearStatement("getEngineAssignRulesEnabled");
        return s.executeQuery();
    }

    public ResultSet getEngineAssignRuleQueuesById(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("getEngineAssignRuleQueuesById");
        setUuid(s, 1, id);
        return s.executeQuery();
    }

    public boolean insertLegacyEngineAssignRule(long tagId, UUID engineAssignRulesId) throws SQLException {
        PreparedStatement s = getClearStatement("insertLegacyEngineAssignRule");
        s.setLong(1, tagId);
        setUuid(s, 2, engineAssignRulesId);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getLegacyEngineAssignRuleIdByTagId(long tagId) throws SQLException {
        PreparedStatement s = getClearStatement("getLegacyEngineAssignRuleIdByTagId");
        s.setLong(1, tagId);
        return s.executeQuery();
    }

    public ResultSet getItemMetricsByName(String repository, String name) throws SQLException {
        PreparedStatement s = getClearStatement("getItemMetricsByName");
        s.setString(1, repository);
        s.setString(2, name);
        return s.executeQuery();
    }

    // For engine assign rule properties
    public ResultSet getAllEngineAssignRuleProperties() throws SQLException {
        PreparedStatement s = getClearStatement("getEngineAssignRuleProps");
        return s.executeQuery();
    }

    public ResultSet getEngineAssignRulePropertyByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getEngineAssignRulePropByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    public boolean insertEngineAssignRuleProperty(String name) throws SQLException {
        PreparedStatement s = getClearStatement("insertEngineAssignRuleProp");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertEngine(String name, String hostname, String engineManager,
            FMEEngineType type, int buildNumber, String platform, int transactionPort,
            int maxTransactionResultSuccess, int maxTransactionResultFailure, FMEEngineState state, Date updatedAt) throws SQLException {
        // type and state must be non-null because their integer forms are bound at 4 and 10.
        // updatedAt goes through setTimestamp at index 11.
        PreparedStatement s = getClearStatement("insertEngine");
        s.setString(1, name);
        s.setString(2, hostname);
        s.setString(3, engineManager);
        s.setInt(4, type.asInteger());
        s.setInt(5, buildNumber);
        s.setString(6, platform);
        s.setInt(7, transactionPort);
        s.setInt(8, maxTransactionResultSuccess);
        s.setInt(9, maxTransactionResultFailure);
        s.setInt(10, state.asInteger());
        setTimestamp(s, 11, updatedAt);
        return intToBoolean(s.executeUpdate());
    }

    // This method is used to check if an engine already exists under the same name.
    public boolean engineExists(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getEngineByName");
        s.setString(1, name);
        // try-with-resources closes the result set even if next() throws. The method returns true
        // as soon as one row matches the name.
        try (final ResultSet results = s.executeQuery()) {
            return results.next();
        }
    }

    // This method is used to delete the engine with the given name.
    public boolean deleteEngine(String name) throws SQLException {
        PreparedStatement s = getClearStatement("deleteEngineByName");
        // The engine name is the only key bound, so this returns false when no engine has that
        // name.
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateEngine(String name, String hostname, String engineManager, FMEEngineType type, int buildNumber, String platform,
            int transactionPort, int maxTransactionResultSuccess, int maxTransactionResultFailure, FMEEngineState state,
            Date updatedAt, Date lastUpdatedAt) throws SQLException {
        // Binding order must match the named statement: the ten new values first (indexes 1 to
        // 10), then name (11), then lastUpdatedAt (12). The row is matched on both name and
        // lastUpdatedAt. A false result therefore covers both a missing engine and a stored
        // timestamp that no longer equals lastUpdatedAt, and tells the caller to re-read before
        // retrying.
        PreparedStatement s = getClearStatement("updateEngineByName");
        // Set the updated values.
        s.setString(1, hostname);
        s.setString(2, engineManager);
        s.setInt(3, type.asInteger());
        s.setInt(4, buildNumber);
        s.setString(5, platform);
        s.setInt(6, transactionPort);
        s.setInt(7, maxTransactionResultSuccess);
        s.setInt(8, maxTransactionResultFailure);
        s.setInt(9, state.asInteger());
        setTimestamp(s, 10, updatedAt);
        // ... and where to put them.
        s.setString(11, name);
        // Make sure the version has not changed.
        setTimestamp(s, 12, lastUpdatedAt);
        return intToBoolean(s.executeUpdate());
    }
    
    public ResultSet getVersionControl() throws SQLException {
        PreparedStatement s = getClearStatement("getVersionControl");
        return s.executeQuery();
    }
    
    public boolean updateVersionControl(String remoteUrl, String remoteToken, boolean isEnabled) throws SQLException {
        // This statement binds no key. It is the update path for stored version control settings,
        // with insertVersionControl as the insert path.
        PreparedStatement s = getClearStatement("updateVersionControl");
        s.setString(1, remoteUrl);
        s.setString(2, remoteToken);
        s.setBoolean(3, isEnabled);
        return intToBoolean(s.executeUpdate());
    }
    
    public boolean insertVersionControl(String remoteUrl, String remoteToken, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("insertVersionControl");
        s.setString(1, remoteUrl);
        s.setString(2, remoteToken);
        s.setBoolean(3, isEnabled);
        return intToBoolean(s.executeUpdate());
    }
    
    public boolean removeVersionControl() throws SQLException {
        // Takes no parameters, so whatever rows the named statement matches are removed.
        PreparedStatement s = getClearStatement("deleteVersionControl");
        return intToBoolean(s.executeUpdate());
    }
    
    public boolean insertCommit(String sha, String repository, String item, UUID committer, Date time, String message) throws SQLException {
        PreparedStatement s = getClearStatement("insertCommit");
        s.setString(1, sha);
        s.setString(2, repository);
        s.setString(3, item);
        setUuid(s, 4, committer);
        setTimestamp(s, 5, time);
        s.setString(6, message);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteAllCommits() throws SQLException {
        // Takes no parameters and removes commits across all repositories and items.
        PreparedStatement s = getClearStatement("deleteAllCommits");
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getAllCommits(String userName) throws SQLException {
        // userName goes to getClearStatement rather than to setString. The repository and item
        // variants bind their argument by index instead.
        PreparedStatement s = getClearStatement("getAllCommits", userName);
        return s.executeQuery();
    }

    public ResultSet getCommits(String userName, long startIndex, long numResults) throws SQLException {
        // A request for zero results returns emptyResults and never touches the database. This
        // check runs before the limit statement is prepared.
        if (numResults == 0) {
            return emptyResults();
        }
        // Arguments after numResults fill the statement's own placeholders in order. Here that is
        // only userName.
        PreparedStatement s = getLimitPreparedStatement("getCommits", startIndex, numResults, userName);
        return s.executeQuery();
    }

    public ResultSet getNumCommits(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getNumCommits", userName);
        return s.executeQuery();
    }

    public ResultSet getAllCommitsByRepository(String repositoryName) throws SQLException {
        PreparedStatement s = getClearStatement("getAllCommitsByRepository");
        s.setString(1, repositoryName);
        return s.executeQuery();
    }

    public ResultSet getCommitsByRepository(String repositoryName, long startIndex, long numResults) throws SQLException {
        // Same zero-result shortcut as getCommits. repositoryName is the only extra parameter
        // passed along with the page bounds.
        if (numResults == 0) {
            return emptyResults();
        }
        PreparedStatement s = getLimitPreparedStatement("getCommitsByRepository", startIndex, numResults, repositoryName);
        return s.executeQuery();
    }

    public ResultSet getNumCommitsByRepository(String repositoryName) throws SQLException {
        PreparedStatement s = getClearStatement("getNumCommitsByRepository");
        s.setString(1, repositoryName);
        return s.executeQuery();
    }

    public ResultSet getAllCommitsByItem(String repositoryName, String itemName) throws SQLException {
        PreparedStatement s = getClearStatement("getAllCommitsByItem");
        s.setString(1, repositoryName);
        s.setString(2, itemName);
        return s.executeQuery();
    }

    public ResultSet getCommitsByItem(String repositoryName, String itemName, long startIndex, long numResults) throws SQLException {
        if (numResults == 0) {
            return emptyResults();
        }
        // repositoryName comes before itemName, matching the order used by getAllCommitsByItem and
        // getNumCommitsByItem.
        PreparedStatement s = getLimitPreparedStatement("getCommitsByItem", startIndex, numResults, repositoryName, itemName);
        return s.executeQuery();
    }

    public ResultSet getNumCommitsByItem(String repositoryName, String itemName) throws SQLException {
        PreparedStatement s = getClearStatement("getNumCommitsByItem");
        s.setString(1, repositoryName);
        s.setString(2, itemName);
        return s.executeQuery();
    }


    public ResultSet getPasswordReset() throws SQLException {
        PreparedStatement s = getClearStatement("getPasswordReset");
        return s.executeQuery();
    }

    public boolean updatePasswordReset(boolean isEnabled, String publicUrl, String emailSubject) throws SQLException {
        // This statement also binds no key, and its parameter order matches insertPasswordReset.
        PreparedStatement s = getClearStatement("updatePasswordReset");
        s.setBoolean(1, isEnabled);
        s.setString(2, publicUrl);
        s.setString(3, emailSubject);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertPasswordReset(boolean isEnabled, String publicUrl, String emailSubject) throws SQLException {
        PreparedStatement s = getClearStatement("insertPasswordReset");
        s.setBoolean(1, isEnabled);
        s.setString(2, publicUrl);
        s.setString(3, emailSubject);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getMigrationJobs() throws SQLException {
        PreparedStatement s = getClearStatement("getMigrationJobs");
        return s.executeQuery();
    }

    public ResultSet getMigrationJobsByUser(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getMigrationJobsByUser");
        s.setString(1, userName);
        return s.executeQuery();
    }

    public ResultSet getMigrationJobsByContentType(int contentType) throws SQLException{
        PreparedStatement s = getClearStatement("getMigrationJobsByContentType");
        s.setInt(1, contentType);
        return s.executeQuery();
    }

    public ResultSet getMigrationJobsByUserAndContentType(String userName, int contentType) throws SQLException{
        PreparedStatement s = getClearStatement("getMigrationJobsByUserAndContentType");
        s.setString(1, userName);
        s.setInt(2, contentType);
        return s.executeQuery();
    }

}
