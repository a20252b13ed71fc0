package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.automation.FMEAutomation;
import COM.elrolix.fmeserver.api.automation.FMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("nls")
public class FMEServerDBAccess implements IFMEServerDBConstants {

	private FMEServerDBConnection fmeDBConnection_ = null;
	// Automation
	
	private List<String> getAutomationTags(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationTagsById");
		setUuid(s, 1, id);
		try (ResultSet results = s.executeQuery()) {
			List<String> tags = new ArrayList<>();
			while (results.next()) {
				tags.add(results.getString(1));
			}
			return tags;
		}
	}

	/**
	 * @return The id of the new tag.
	 */
	public UUID createAutomationTag(String tag) throws SQLException {
		// The id is generated here rather than by the database, so the caller gets it without
		// another query.
		UUID tagId = UUID.randomUUID();
		PreparedStatement s = getClearStatement("insertAutomationTagName");
		setUuid(s, 1, tagId);
		s.setString(2, tag);
		s.executeUpdate();
		return tagId;
	}

	public boolean hasAutomationTag(String tag) throws SQLException {
		// Loads every tag name on each call to test one.
		return getAllAutomationTags().contains(tag);
	}
	
	/**
	 * 
	 * @return A list of existing tags.
	 * @throws SQLException
	 */
	public List<String> getAllAutomationTags() throws SQLException {
		// The order of the returned tags is unspecified because it comes from HashMap keys.
		return new ArrayList<>(getAllAutomationTagIds().keySet());
	}
	
	private Map<String, UUID> getAllAutomationTagIds() throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationTagNames");
		try (ResultSet results = s.executeQuery()) {
			Map<String, UUID> tagIds = new HashMap<>();
			while (results.next()) {
				UUID tagId = getUuid(results, 1);
				String tag = results.getString(2);
				// Keyed by tag name, so when two rows share a name the id from the later row wins.
				tagIds.put(tag, tagId);
			}
			return tagIds;
		}
	}

	public void removeAutomationTag(String tag) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationTagName");
		s.setString(1, tag);
		s.executeUpdate();
	}

	public boolean automationExists(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationById");
		setUuid(s, 1, id);
		try (ResultSet results = s.executeQuery()) {
			return results.next();
		}
	}

	public Optional<IFMEAutomation> getAutomation(UUID id) throws SQLException {
		// Tags are read and their result set closed before the automation row is queried, so only
		// one result set is open at a time.
		List<String> tags = getAutomationTags(id);
		PreparedStatement s = getClearStatement("getAutomationById");
		setUuid(s, 1, id);
		try (ResultSet results = s.executeQuery()) {
			// Returns empty rather than null when no row matches; tags fetched for an unknown id
			// are discarded.
			if (!results.next()) {
				// Automation does not exist
				return Optional.empty();
			}
			String name = results.getString(1);
			Date created = results.getTimestamp(2);
			Date updated = results.getTimestamp(3);
			boolean enabled = results.getBoolean(4);
			String owner = results.getString(5);
			UUID ownerID = getUuid(results, 6);
			boolean hasManualTrigger = results.getBoolean(7);
			boolean hasJsonPrompt = results.getBoolean(8);
			return Optional.of(new FMEAutomation(id, name, tags, created, updated, enabled, ownerID, owner, hasManualTrigger, hasJsonPrompt));
		}
	}

	public void updateAutomation(UUID id, String name, List<String> tags) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationById");
		s.setString(1, name);
		setUuid(s, 2, id);
		s.executeUpdate();
		
		// Tags are replaced even when the name update matched no row, because its update count is
		// ignored.
		updateAutomationTags(id, tags);
	}

	public void updateAutomationHasJsonPrompt(UUID id, boolean hasJsonPrompt) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationHasJsonPromptById");
		s.setBoolean(1, hasJsonPrompt);
		setUuid(s, 2, id);
		s.executeUpdate();
	}
	
	public void updateAutomationTime(UUID id, Date updated) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationTimeById");
		setTimestamp(s, 1, updated);
		setUuid(s, 2, id);
		s.executeUpdate();
	}
	
	public void enableAutomation(UUID id, boolean enabled) throws SQLException {
		PreparedStatement s = getClearStatement("enableAutomationById");
		s.setBoolean(1, enabled);
		setUuid(s, 2, id);
		s.executeUpdate();
	}

	public boolean removeAutomation(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationById");
		setUuid(s, 1, id);
		// The boolean is derived from the number of rows deleted.
		return intToBoolean(s.executeUpdate());
	}
	
	public String getAutomationThumbnail(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationThumbnail");
		setUuid(s, 1, id);
		try (ResultSet results = s.executeQuery()) {
			// Both a missing row and a null column yield an empty string, never null.
			return results.next() ? StringUtils.defaultString(results.getString(1)) : ""; 
		}
	}
	
	public void updateAutomationThumbnail(UUID id, String thumbnail) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationThumbnail");
		s.setString(1, thumbnail);
		setUuid(s, 2, id);
		s.executeUpdate();
	}

	/**
	 * Inserts a log entry for an automation event
	 * @param date
	 * @param severity
	 * @param message
	 * @param eventId
	 * @param automationId
	 * @throws SQLException
	 */
	public void insertAutomationLogEntry(Date date, IFMEAutomationLogEntry.Severity severity, String message, UUID eventId,
			UUID automationId) throws SQLException {
		PreparedStatement s = getClearStatement("insertAutomationLogEntryWithEventId");
		setTimestamp(s, 1, date);
		// Automation id is bound before event id, the reverse of this method's parameter order.
		setUuid(s, 2, automationId);
		setUuid(s, 3, eventId);
		s.setInt(4, FMEAutomationLogEntry.toInt(severity));
		s.setString(5, message);
		s.executeUpdate();
	}

	/**
	 * Inserts a log entry for an automation event
	 * @param date
	 * @param severity
	 * @param message
	 * @param automationId
	 * @throws SQLException
	 */
	public void insertAutomationLogEntry(Date date, IFMEAutomationLogEntry.Severity severity, String message, UUID automationId)
			throws SQLException {
		PreparedStatement s = getClearStatement("insertAutomationLogEntry");
		setTimestamp(s, 1, date);
		setUuid(s, 2, automationId);
		s.setInt(3, FMEAutomationLogEntry.toInt(severity));
		s.setString(4, message);
		s.executeUpdate();
	}

	public List<IFMEAutomationLogEntry> getAutomationLogEntries(UUID id, long offset, long limit) throws SQLException {
		// Uses ascending order, so the totalCount of 0 passed here never affects the line numbers.
		return getAutomationLogEntries(id, Collections.emptyList(), "+time", offset, limit, 0, null);
	}

	public List<IFMEAutomationLogEntry> getAutomationLogEntries(UUID id, List<IFMEAutomationLogEntry.Severity> severities,
			String sortOrder, long offset, long limit, long totalCount, Date updated) throws SQLException {
		// A zero limit returns early, before any statement is built or registered.
		if (limit == 0) {
			return Collections.emptyList();
		}
		String keyword = buildAutomationDynamicStatement("getAutomationLogEntries", severities, sortOrder, updated);
		PreparedStatement s = getLimitPreparedStatement(keyword, offset, limit);

		setUuid(s, 1, id);
		// The placeholder order is automation id, then the optional time, and must match the
		// generated where clause.
		setTimestampIfPresent(s, 2, updated);

		try (ResultSet results = s.executeQuery()) {
			return getAutomationLogEntriesHelper(results, offset, totalCount, sortOrder);
		}
	}

	public List<IFMEAutomationLogEntry> getAutomationLogEntries(UUID id, UUID eventId, List<IFMEAutomationLogEntry.Severity> severities,
			String sortOrder, long offset, long limit, long totalCount, Date updated) throws SQLException {
		if (limit == 0) {
			return Collections.emptyList();
		}
		String keyword = buildAutomationDynamicStatement("getAutomationLogEntriesWithEventId", severities,
				sortOrder, updated);
		PreparedStatement s = getLimitPreparedStatement(keyword, offset, limit);

		setUuid(s, 1, id);
		setUuid(s, 2, eventId);
		// The event id is bound between the automation id and the optional time, matching the
		// event-specific where clause.
		setTimestampIfPresent(s, 3, updated);

		try (ResultSet results = s.executeQuery()) {
			return getAutomationLogEntriesHelper(results, offset, totalCount, sortOrder);
		}
	}
	
	private List<IFMEAutomationLogEntry> getAutomationLogEntriesHelper(ResultSet results, long offset, long totalCount, String sortOrder)
			throws SQLException {
		List<IFMEAutomationLogEntry> entries = new ArrayList<>();
		if (AutomationsLogFilterUtil.isLogReversed(sortOrder)) {
			// Reversed order counts down from the end: totalCount 100 and offset 10 give line
			// numbers 90, 89, 88 and so on, so totalCount must be the filtered total, not the page
			// size.
			long firstLineNumber = totalCount - offset;
			while (results.next()) {
				entries.add(createFMEAutomationLogEntry(firstLineNumber--, results));
			}
		} else {
			// Ascending order numbers lines from offset + 1: offset 10 gives 11, 12, 13, so
			// numbering is 1-based and follows the page position.
			while (results.next()) {
				entries.add(createFMEAutomationLogEntry(++offset, results));
			}
		}
		return entries;
	}
	
	private FMEAutomationLogEntry createFMEAutomationLogEntry(long lineNumber, ResultSet result) throws SQLException {
		// Expected columns: 1 is the time, 2 the severity code, 3 the message.
		return new FMEAutomationLogEntry(lineNumber, result.getTimestamp(1), FMEAutomationLogEntry.fromInt(result.getInt(2)),
				result.getString(3));
	}

	/**
	 * Returns the number of entries recorded for an automation
	 * @param automationId
	 * @return
	 * @throws SQLException
	 */
	public long getNumAutomationLogEntries(UUID automationId) throws SQLException {
		return getNumAutomationLogEntries(automationId, Collections.emptyList(), null);
	}

	public long getNumAutomationLogEntries(UUID automationId, List<IFMEAutomationLogEntry.Severity> severities, Date updated)
			throws SQLException {
		String keyword = buildAutomationFilterStatement("getNumAutomationLogEntries", severities, updated);
		PreparedStatement s = getClearStatement(keyword);
		setUuid(s, 1, automationId);
		setTimestampIfPresent(s, 2, updated);
		try (ResultSet results = s.executeQuery()) {
			// Returns -1 when the count query yields no row, so callers can tell this apart from
			// zero.
			return results.next() ? results.getLong(1) : -1;
		}
	}

	public long getNumAutomationLogEntries(UUID automationId, UUID eventId, List<IFMEAutomationLogEntry.Severity> severities, Date updated)
			throws SQLException {
		String keyword = buildAutomationFilterStatement("getNumAutomationLogEntriesWithEventId", severities, updated);
		PreparedStatement s = getClearStatement(keyword);
		setUuid(s, 1, automationId);
		setUuid(s, 2, eventId);
		setTimestampIfPresent(s, 3, updated);
		try (ResultSet results = s.executeQuery()) {
			// Same -1 convention as the count without an event id.
			return results.next() ? results.getLong(1) : -1;
		}
	}

	public List<IFMEAutomationEventId> getAutomationEventIds(UUID automationId) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationEventIds");
		setUuid(s, 1, automationId);
		try (ResultSet results = s.executeQuery()) {
			List<IFMEAutomationEventId> eventIds = new ArrayList<>();
			while(results.next()) {
				Date time = results.getTimestamp(1);
				UUID eventId = getUuid(results, 2);
				eventIds.add(new FMEAutomationEventId(time, eventId));
			}
			return eventIds;
		}
	}

	private String buildAutomationFilterStatement(String whereStatementKeyword, List<IFMEAutomationLogEntry.Severity> severities, Date updated) throws SQLException {
		String keyword = whereStatementKeyword + AutomationsLogFilterUtil.buildModifier(severities);
		// The keyword includes a severity modifier, so each severity combination gets its own
		// registered statement.
		if (!fmeDBConnection_.preparedStatementExists(keyword)) {
			String filter = AutomationsLogFilterUtil.buildWhereClause(severities, updated);
			DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(whereStatementKeyword).replaceWhereClause(filter);
			fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
		}
		return keyword;
	}

	private String buildAutomationDynamicStatement(String whereStatementKeyword, List<IFMEAutomationLogEntry.Severity> severities,
			String sortOrder, Date updated) throws SQLException {
		// Any order other than the reversed one falls back to ascending time
		if (!AutomationsLogFilterUtil.isLogReversed(sortOrder)) {
			sortOrder = "+time";
		}
		String keyword = whereStatementKeyword + AutomationsLogFilterUtil.buildModifier(severities, sortOrder);
		// The prepared statement is built and registered once per keyword and reused on later
		// calls.
		if (!fmeDBConnection_.preparedStatementExists(keyword)) {
			String whereClause = AutomationsLogFilterUtil.buildWhereClause(severities, updated);
			String orderByClause = AutomationsLogFilterUtil.buildOrderByClause(sortOrder);
			DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(whereStatementKeyword).replaceWhereClause(whereClause).replaceOrderByClause(orderByClause);
			fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
		}
		return keyword;
	}
	
	public Map<IFMEAutomationLogEntry.Severity, Integer> getNumAutomationLogEntriesByType(UUID automationId, Date updated) throws SQLException {
		PreparedStatement s = getClearStatement("getNumAutomationLogEntriesByType");
		setUuid(s, 1, automationId);
		setTimestamp(s, 2, updated);
		try (ResultSet results = s.executeQuery()) {
			Map<IFMEAutomationLogEntry.Severity, Integer> entries = new HashMap<>();
			while (results.next()) {
				// Column 2 holds the severity code and column 1 its count; a repeated severity
				// overwrites the earlier count.
				IFMEAutomationLogEntry.Severity severity = FMEAutomationLogEntry.fromInt(results.getInt(2));
				int count = results.getInt(1);
				entries.put(severity, count); 
			}
			return entries;
		}
	}
	
	/**
	 * Deletes all automation log entries for the given automation
	 * @param automationId
	 * @return true if something was deleted, false otherwise
	 * @throws SQLException
	 */
	public boolean deleteAutomationLogEntries(UUID automationId) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationLogEntries");
		setUuid(s, 1, automationId);
		return intToBoolean(s.executeUpdate());
	}
	
	/**
	 * Deletes all automation log entries older than the given date
	 * @param date
	 * @return true if something was deleted, false otherwise
	 * @throws SQLException
	 */
	public boolean deleteAutomationLogEntriesOlderThan(Date date) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationLogEntriesOlderThan");
		// A null date throws NullPointerException from getTime before the statement runs.
		s.setTimestamp(1, new Timestamp(date.getTime()));
		return intToBoolean(s.executeUpdate());
	}
	
	public void updateAutomationHasManualTriggerById(UUID id, boolean hasManualTrigger) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationHasManualTriggerById");
		s.setBoolean(1, hasManualTrigger);
		setUuid(s, 2, id);
		s.executeUpdate();
	}
	
	/**
	 * The caller owns the returned result set and must close it.
	 */
	public ResultSet getAutomationMetrics(UUID automationId) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationMetrics");
		setUuid(s, 1, automationId);
		return s.executeQuery();
	}
	
	public void insertAutomationMetrics(UUID automationId, UUID queueAddress) throws SQLException {
		PreparedStatement s = getClearStatement("insertAutomationMetrics");
		setUuid(s, 1, automationId);
		setUuid(s, 2, queueAddress);
		s.executeUpdate();
	}
	
	public boolean updateAutomationMetrics(long elapsedTime, long cpuTime, long peakMemUsage, UUID automationId, 
										   UUID queueAddress) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationMetrics");
		s.setLong(1, elapsedTime);
		s.setLong(2, cpuTime);
		s.setLong(3, peakMemUsage);
		setUuid(s, 4, automationId);
		setUuid(s, 5, queueAddress);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean deleteAutomationMetrics(UUID automationId) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationMetrics");
		setUuid(s, 1, automationId);
		return intToBoolean(s.executeUpdate());
	}
	// OAuth v1 operations
	public boolean insertOAuthV1(String request_oauth_token, 
			String request_oauth_secret, 
			String connectionname, 
			String return_uri, 
			long expiration) throws SQLException{
		PreparedStatement s = getClearStatement("insertOAuthV1");
		s.setString(1, request_oauth_token);
		s.setString(2, request_oauth_secret);
		s.setString(3, connectionname);
		s.setString(4, return_uri);
		s.setLong(5, expiration);

		return intToBoolean(s.executeUpdate());
	}

	/**
	 * The caller owns the returned result set and must close it.
	 */
	public ResultSet getOAuthV1ByToken(String request_oauth_token) 
			throws SQLException{
		PreparedStatement s = getClearStatement("getOAuthV1ByToken");
		s.setString(1, request_oauth_token);
		return s.executeQuery();
	}
	
	public boolean updateOAuthV1(String request_oauth_token, 
			String request_oauth_secret, 
			String connectionname, 
			String return_uri, 
			long expiration) throws SQLException{
		PreparedStatement s = getClearStatement("updateOAuthV1ByToken");
		s.setString(1, request_oauth_secret);
		s.setString(2, connectionname);
		s.setString(3, return_uri);
		s.setLong(4, expiration);
		// The token is bound last because it selects the row; the other values are the new
		// contents.
		s.setString(5, request_oauth_token);
		
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteOAuthV1ByToken(String request_oauth_token) throws SQLException{
		PreparedStatement s = getClearStatement("deleteOAuthV1ByToken");
		s.setString(1, request_oauth_token);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteOAuthV1ByExpiration(long expiration) throws SQLException{
		PreparedStatement s = getClearStatement("deleteOAuthV1ByExpiration");
		s.setLong(1, expiration);
		return intToBoolean(s.executeUpdate());
	}
	
	// User UI config operations
	public ResultSet getUserUIConfig(UUID userID) throws SQLException{
		PreparedStatement s = getClearStatement("getUserUIConfig");
		setUuid(s, 1, userID);
		return s.executeQuery();
	}
	
	public boolean insertUserUIConfig(UUID userID, String uiConfig) throws SQLException{
		PreparedStatement s = getClearStatement("insertUserUIConfig");
		setUuid(s, 1, userID);
		s.setString(2, uiConfig);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateUserUIConfig(UUID userID, String uiConfig) throws SQLException{
		PreparedStatement s = getClearStatement("updateUserUIConfig");
		s.setString(1, uiConfig);
		setUuid(s, 2, userID);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAllUserUIConfig() throws SQLException{
		PreparedStatement s = getClearStatement("getAllUserUIConfig");
		return s.executeQuery();
	}

	public ResultSet getAllAppsTokens() 
			throws SQLException{
		PreparedStatement s = getClearStatement("getAllAppsTokens");
		return s.executeQuery();
	}

	public ResultSet getAppsAll(String userName) 
			throws SQLException{
		PreparedStatement s = getClearStatement("getAppsAll");
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	public ResultSet getAppsAllWithLimit(String userName, long startIdx, long numResults) 
			throws SQLException{
		// A zero page size returns an empty result without querying.
		if (numResults == 0) {
			return emptyResults();
		}
		PreparedStatement s = getLimitPreparedStatement("getAppsAllWithLimit", startIdx, numResults, userName);
		return s.executeQuery();
	}
}
