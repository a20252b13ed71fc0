package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.FMELdapServer;
import COM.elrolix.fmeserver.api.management.security.FMELdapServerType;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.security.FMEEncryption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class FMEServerDBAccess implements IFMEServerDBConstants{
	
	private FMEServerDBConnection fmeDBConnection_ = null;
		
	/**
	 * Methods here that return a ResultSet leave closing it to the caller.
	 */
	public ResultSet getAssignedUserRolesByResourcePermissionName(String permissionName, String categoryName, String resourceName) throws SQLException {
		PreparedStatement s = getClearStatement("getAssignedUserRolesByResourcePermissionName");
		s.setString(1, permissionName);
		s.setString(2, categoryName);
		s.setString(3, resourceName);
		return s.executeQuery();
	}
	
	public ResultSet getAssignedUserRolesByUserAccountID(UUID userAccountID) throws SQLException {
		PreparedStatement s = getClearStatement("getAssignedUserRolesByUserAccountID");
		setUuid(s, 1, userAccountID);
		return s.executeQuery();
	}
	
	public ResultSet getAssignedUserRolesByClientID(String clientID) throws SQLException {
		PreparedStatement s = getClearStatement("getAssignedUserRolesByClientID");
		s.setString(1, clientID);
		return s.executeQuery();
	}
	
	/**
	 * The username is the last parameter, after the new hash, salt and iteration count.
	 */
	public boolean updateUserAccountPasswordHashByUsername(String username, String newPasswordHash, String newSalt, int newIterations) throws SQLException {
		PreparedStatement s = getClearStatement("updateUserAccountPasswordHashByUsername");
		s.setString(1, newPasswordHash);
		s.setString(2, newSalt);
		s.setInt(3, newIterations);
		s.setString(4, username);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean updateUserAccountPasswordByUserID(UUID userID, String newPasswordHash, String newSalt, int newHashIterations,
			Date passwordModifiedDate, boolean changePswd) throws SQLException {
		PreparedStatement s = getClearStatement("updateUserAccountPasswordByUserID");
		s.setString(1, newPasswordHash);
		s.setString(2, newSalt);
		s.setInt(3, newHashIterations);
		// passwordModifiedDate must not be null, because getTime is called on it directly.
		s.setTimestamp(4, new Timestamp(passwordModifiedDate.getTime()));
		s.setBoolean(5, changePswd);
		setUuid(s, 6, userID);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean updateUserAccountEmailByName(String userName, String newEmail) throws SQLException {
		PreparedStatement s = getClearStatement("updateUserAccountEmailByName");
		s.setString(1, newEmail);
		s.setString(2, userName);
		return intToBoolean(s.executeUpdate());
	}
	
	public ResultSet getNumUserAccounts(String username) throws SQLException {
		StatementComponents components = UserAccountFilterUtil.buildFilteredStatement("getNumUserAccounts", username);
		
		if( !fmeDBConnection_.preparedStatementExists(components.keyword) ) {
			DynamicSQLStatement dynamicStatement = 
					fmeDBConnection_.getDynamicStatement("getNumUserAccounts")
					.replaceWhereClause(components.where);
			fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());
		}
		
		// Every unpaged query in this class passes -1 for both start and count.
		PreparedStatement s = getLimitPreparedStatement(components.keyword, -1, -1, components.parameters);
		return s.executeQuery();
	}
	
	public ResultSet getNumUserRoles(String name) throws SQLException {
		StatementComponents components = UserRoleFilterUtil.
				buildFilteredStatement("getNumUserRoles", name, false, true);
		if( !fmeDBConnection_.preparedStatementExists(components.keyword) ) {
			DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement("getNumUserRoles");
			// Unlike the other filtered counts, this builds the statement from the whole
			// StatementComponents rather than just replacing its WHERE clause.
			dynamicStatement.buildSQLStatement(components);
			fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());
		}
		
		PreparedStatement s = getLimitPreparedStatement(components.keyword, -1, -1, components.parameters);
		return s.executeQuery();
	}
	
	public ResultSet getNumCategories() throws SQLException {
		PreparedStatement s = getClearStatement("getNumCategories");
		return s.executeQuery();
	}

	/**
	 * This is filled from columns 1 to 3 of getJobDetailsByJobID.
	 */
	public static class JobDetails {
		public UUID userID;
		public String sourceType;
		public String sourceId;
	}

	/**
	 * The job ID is bound to two placeholders. Only the first row is read, and null means no
	 * match.
	 */
	public JobDetails getJobDetailsByJobID(long jobID) throws SQLException {
		PreparedStatement s = getClearStatement("getJobDetailsByJobID");
		s.setLong(1, jobID);
		s.setLong(2, jobID);
		try (ResultSet results = s.executeQuery()) {
			if (!results.next())
				return null;

			JobDetails details = new JobDetails();
			details.userID = getUuid(results,1);
			details.sourceType = results.getString(2);
			details.sourceId = results.getString(3);
			return details;
		}
	}

	public ResultSet getNumRunningJobs() throws SQLException {
		PreparedStatement s = getClearStatement("getNumRunningJobs");
		return s.executeQuery();
	}

	public ResultSet getNumCompletedJobs() throws SQLException {
		PreparedStatement s = getClearStatement("getNumCompletedJobs");
		return s.executeQuery();
	}
	
	public ResultSet getTokenAccountByToken(String token) throws SQLException {
		PreparedStatement s = getClearStatement("getTokenAccountByToken");
		s.setString(1, token);
		return s.executeQuery();
	}
	
	public Optional<UUID> getUserTokenIDByName(String userName, String tokenName) 
			throws SQLException {
		PreparedStatement s = getClearStatement("getUserTokenIDByName");
	    s.setString(1, userName);
	    s.setString(2, tokenName);
	    try (ResultSet rs = s.executeQuery(); ) {
	    	// Only the first matching row is used. No match gives an empty Optional rather than
	    	// null.
	    	return rs.next() ? Optional.of(getUuid(rs, 1)) : Optional.empty();
	    }
	}
	
	public ResultSet getUserTokenNameByID(UUID tokenID) throws SQLException {
		PreparedStatement s = getClearStatement("getUserTokenNameByID");
		setUuid(s, 1, tokenID);
		return s.executeQuery();
	}
	
	public ResultSet getUserTokenByName(String userName, String tokenName) throws SQLException {
		PreparedStatement s = getClearStatement("getUserTokenByName");
	    s.setString(1, userName);
	    s.setString(2, tokenName);
	    return s.executeQuery();
	}
	
	public ResultSet getUserTokenByValue(String userName, String token) throws SQLException {
		PreparedStatement s = getClearStatement("getUserTokenByValue");
	    s.setString(1, userName);
	    s.setString(2, token);
	    return s.executeQuery();
	}

	public ResultSet getAllUserTokens(
			String userName, FMETokenType tokenType, Boolean expired, String sortField)
					throws SQLException { 
		
		List<Object> sqlQueryParameters = new ArrayList<>();
		Date currentDateTime = new Date();
		// The time is taken on every call and handed over with the filters. A cached statement can
		// be reused across calls while the expiry comparison still uses the current moment.
		String queryFilterKeyword = UserTokenUtils.generateSQLQueryKeywordAndParameters(
				userName, tokenType, expired, currentDateTime, sortField, sqlQueryParameters);
		String keyword = "getAllUserTokens" + queryFilterKeyword;
		
		// The cache key must name exactly one SQL shape. Two filter combinations that share a
		// keyword would reuse the first one's WHERE and ORDER BY text with the other's parameters.
		if( !fmeDBConnection_.preparedStatementExists(keyword) ) {
			String filterSQL = UserTokenUtils.buildWhereClause(userName, tokenType, expired);
			String sortSQL = 
					UserTokenUtils.buildOrderByClause(sortField, fmeDBConnection_.getType()); 
			
			DynamicSQLStatement dynamicStatement = 
					fmeDBConnection_.getDynamicStatement("getAllUserTokens")
					.replaceWhereClause(filterSQL)
					.replaceOrderByClause(sortSQL);
			fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
		}
		PreparedStatement s = getLimitPreparedStatement(
				keyword, -1, -1, sqlQueryParameters);
		return s.executeQuery();
	}

	public ResultSet getUserTokens(String userName, FMETokenType tokenType, Boolean expired, String sortField, 
			long startIdx, long numResults) throws SQLException {
		
		// A request for zero rows returns an empty result without touching the database or the
		// statement cache.
		if (numResults == 0)
			return emptyResults();
		
		List<Object> sqlQueryParameters = new ArrayList<>();
		Date currentDateTime = new Date();
		String queryFilterKeyword = UserTokenUtils.generateSQLQueryKeywordAndParameters(
				userName, tokenType, expired, currentDateTime, sortField, sqlQueryParameters);
		String keyword = "getUserTokens" + queryFilterKeyword;
		
		if( !fmeDBConnection_.preparedStatementExists(keyword)) {
			String filterSQL = UserTokenUtils.buildWhereClause(userName, tokenType, expired);
			String sortSQL = 
					UserTokenUtils.buildOrderByClause(sortField, fmeDBConnection_.getType()); 
			
			DynamicSQLStatement dynamicStatement = 
					fmeDBConnection_.getDynamicStatement("getUserTokens")
					.replaceWhereClause(filterSQL)
					.replaceOrderByClause(sortSQL);
			fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
		}
		
		PreparedStatement s = getLimitPreparedStatement(
				keyword, startIdx, numResults, sqlQueryParameters);
		
		return s.executeQuery();
	}

	public ResultSet getNumUserTokens(
			String userName, FMETokenType tokenType, Boolean expired)
					throws SQLException {
		
		List<Object> queryParameters = new ArrayList<>();
		Date currentDateTime = new Date();
		String queryFilterKeyword = UserTokenUtils.generateSQLQueryKeywordAndParameters(
				userName, tokenType, expired, currentDateTime, null, queryParameters);
		String keyword = "getNumUserTokens" + queryFilterKeyword;
		
		if( !fmeDBConnection_.preparedStatementExists(keyword) ) {
			String filterSQL = UserTokenUtils.buildWhereClause(userName, tokenType, expired);
			
			DynamicSQLStatement dynamicStatement = 
					fmeDBConnection_.getDynamicStatement("getNumUserTokens")
					.replaceWhereClause(filterSQL);
			fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
		}
		
		PreparedStatement s = getLimitPreparedStatement(
				keyword, -1, -1, queryParameters);
		return s.executeQuery();
	}
	
	public ResultSet getEnabledSessionTokensByUser(String userName) throws SQLException {
		PreparedStatement s = getClearStatement("getEnabledSessionTokenNamesByUser");
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	public boolean insertUserToken(UUID userTokenID, UUID userAccountID, String token, String clientid, long expirationtimeout, Date expirationdate, 
									Date firsttokendate, Date lasttokendate, boolean customPermissions, boolean enabled, String name, String description, FMETokenType tokenType) throws SQLException
	{
		PreparedStatement s = getClearStatement("insertUserToken");
		setUuid(s,1,userTokenID);
		setUuid(s,2,userAccountID);
		s.setString(3, token);
		s.setString(4, clientid);
		s.setLong(5, expirationtimeout);
		// All three dates must be non-null, because each is converted with getTime.
		s.setTimestamp(6, new Timestamp(expirationdate.getTime()));
		s.setTimestamp(7, new Timestamp(firsttokendate.getTime()));
		s.setTimestamp(8, new Timestamp(lasttokendate.getTime()));
		s.setBoolean(9, customPermissions);
		s.setBoolean(10, enabled);
		s.setString(11, name);
		s.setString(12, description);
		// The token type is stored as its enum ordinal. Reordering or inserting FMETokenType
		// constants changes the meaning of rows already stored.
		s.setInt(13, tokenType.ordinal());
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean updateUserToken(UUID userTokenID, UUID userAccountID, String token, String clientid, 
			long expirationtimeout, Date expirationdate, Date firsttokendate, Date lasttokendate, boolean customPermissions, 
			boolean enabled, String name, String description, FMETokenType tokenType) throws SQLException
	{
		// The binding order differs from insertUserToken. Account and name are bound last, at 12
		// and 13, after the values being written. The indices must follow the placeholder order of
		// the stored statement.
		PreparedStatement s = getClearStatement("updateUserToken");
		setUuid(s,1,userTokenID);
		s.setString(2, token);
		s.setString(3, clientid);
		s.setLong(4, expirationtimeout);
		s.setTimestamp(5, new Timestamp(expirationdate.getTime()));
		s.setTimestamp(6, new Timestamp(firsttokendate.getTime()));
		s.setTimestamp(7, new Timestamp(lasttokendate.getTime()));
		s.setBoolean(8, customPermissions);
		s.setBoolean(9, enabled);
		s.setString(10, description);
		s.setInt(11, tokenType.ordinal());
		setUuid(s,12,userAccountID);
		s.setString(13, name);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean updateUserTokenNoTokenChange(UUID userAccountID, String clientid, long expirationtimeout, Timestamp expirationdate, 
			Timestamp lasttokendate, boolean customPermissions, boolean enabled, String name, String description, FMETokenType tokenType) throws SQLException
	{
		// Account and name are again bound last, at 9 and 10. The token value and first-token date
		// are not written here.
		PreparedStatement s = getClearStatement("updateUserTokenNoTokenChange");
		s.setString(1, clientid);
		s.setLong(2, expirationtimeout);
		s.setTimestamp(3, expirationdate);
		s.setTimestamp(4, lasttokendate);
		s.setBoolean(5, customPermissions);
		s.setBoolean(6, enabled);
		s.setString(7, description);
		s.setInt(8, tokenType.ordinal());
		setUuid(s,9,userAccountID);
		s.setString(10, name);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean disableUserTokenByUser(UUID userAccountID) throws SQLException
	{
		PreparedStatement s = getClearStatement("disableUserTokenByUser");
		// The enabled flag is bound as a parameter and always set to false here.
		s.setBoolean(1, false);
		setUuid(s,2,userAccountID);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeAllUserTokens() throws SQLException
	{
		PreparedStatement s = getClearStatement("removeAllUserTokens");
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeUserToken(UUID userAccountID) throws SQLException
	{
		PreparedStatement s = getClearStatement("removeUserToken");
		setUuid(s,1,userAccountID);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeUserTokenByID(UUID tokenID) throws SQLException
	{
		PreparedStatement s = getClearStatement("removeUserTokenByID");
		setUuid(s,1,tokenID);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeUserToken(UUID userAccountID, String tokenName) throws SQLException
	{
		PreparedStatement s = getClearStatement("removeUserTokenByName");
		setUuid(s,1,userAccountID);
		s.setString(2, tokenName);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean deleteUserTokenBySystemTypeAndExpirationDate(Date dateExpired)
			throws SQLException {
		// A null date returns false without running the delete.
		Timestamp dbDateExpired = (dateExpired == null ? null : new Timestamp(dateExpired.getTime()));
		
		if (dbDateExpired == null) {
			return false;
		}

		PreparedStatement s = getClearStatement("deleteUserTokenBySystemTypeAndExpirationDate");		
		s.setTimestamp(1, dbDateExpired);
		return intToBoolean(s.executeUpdate());
	}
	
	public void updateUserTokenIsEnabled(UUID userAccountID, String tokenName, boolean isEnabled) throws SQLException {
		PreparedStatement s = getClearStatement("updateUserTokenIsEnabled");
		s.setBoolean(1, isEnabled);
		setUuid(s, 2, userAccountID);
		s.setString(3, tokenName);
		// The update count is discarded, so a missing token is not reported to the caller.
		s.executeUpdate();
	}

	public ResultSet getLdapServerIdByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getLdapServerIdByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	private void addLdapServerProperty(String name, String key, String value) throws SQLException {
		// Values are bound in the order key, value, server name.
		PreparedStatement s = getClearStatement("addLdapServerProperty", key, value, name);
		s.executeUpdate();
	}

	private void addLdapServerProperties(String name, IFMELdapServer server) throws SQLException, FMEServerException {
		// Each search base becomes its own row under the repeated key "base".
		// getLdapServerProperties rebuilds the list from those rows.
		for (String base : server.getSearchBases()) {
			addLdapServerProperty(name, "base", base);
		}

		// The sync settings are stored as strings under reserved keys. Property names must never
		// equal "base", "syncEnabled" or "syncSeconds", or the reader will take them for these
		// settings.
		addLdapServerProperty(name, "syncEnabled", String.valueOf(server.getIsScheduledSyncEnabled()));
		addLdapServerProperty(name, "syncSeconds", String.valueOf(server.getScheduledSyncIntervalInSeconds()));

		for (Map.Entry<IFMELdapServer.Property, String> entry : server.getProperties().entrySet()) {
			String key = entry.getKey().toString();
			String value = entry.getValue();

			// Only SsoPassword is encrypted before storage. Every other property value is written
			// as given.
			if (entry.getKey() == IFMELdapServer.Property.SsoPassword) {
				value = FMEEncryption.encryptPassword(value);
			}

			addLdapServerProperty(name, key, value);
		}
	}

	public void addLdapServer(String name, IFMELdapServer server, long updated) throws FMEServerException, SQLException {

		// The server row is inserted before its properties, which are keyed by the same name.
		PreparedStatement s = getClearStatement("addLdapServer");
		s.setString(1, name);
		s.setString(2, server.getHost());
		s.setInt(3, server.getPort());
		s.setString(4, server.getEncryption().toString());
		s.setString(5, server.getAuthentication().toString());
		s.setString(6, server.getSearchUser());
		// The search password is encrypted before it is bound.
		s.setString(7, FMEEncryption.encryptPassword(server.getSearchPassword()));
		s.setLong(8, updated);
		s.setInt(9, server.getType().asInteger());

		s.executeUpdate();

		addLdapServerProperties(name, server);
	}

	private IFMELdapServer createLdapServer(ResultSet results) throws SQLException {
		// Columns 1 to 9 must match the select order of both getLdapServers and
		// getLdapServerByName.
		String name = results.getString(1);
		String host = results.getString(2);
		int port = results.getInt(3);
		// Encryption and authentication are written with toString and read back with valueOf. The
		// two must agree for every constant, or reading throws IllegalArgumentException.
		IFMELdapServer.Encryption encryption = IFMELdapServer.Encryption.valueOf(results.getString(4));
		IFMELdapServer.Authentication authentication = IFMELdapServer.Authentication.valueOf(results.getString(5));
		String user = results.getString(6);
		String password = results.getString(7);
		Date lastSynchronized = results.getTimestamp(8);
		FMELdapServerType type = FMELdapServerType.convertType(results.getInt(9));

		// Search bases, sync settings and properties are loaded separately by getLdapServerProperties
		List<String> bases = new ArrayList<>();
		boolean syncEnabled = false;
		int syncSeconds = 0;
		Map<IFMELdapServer.Property, String> properties = new HashMap<>();

		return new FMELdapServer(name, host, port, encryption, authentication, user, password,
				bases, syncEnabled, syncSeconds, lastSynchronized, properties, type);
	}

	private void getLdapServerProperties(IFMELdapServer server) throws SQLException {
		PreparedStatement s = getClearStatement("getLdapServerPropertiesByName", server.getName());
		try (ResultSet results = s.executeQuery()) {
			while (results.next()) {
				String key = results.getString(1);
				String value = results.getString(2);

				// A null value becomes "", which parseBoolean turns into false.
				if (value == null) {
					value = "";
				}

				switch (key) {
					case "base":
						server.addSearchBase(value);
						break;
					case "syncEnabled":
						server.setIsScheduledSyncEnabled(Boolean.parseBoolean(value));
						break;
					case "syncSeconds":
						server.setScheduledSyncIntervalInSeconds(Integer.parseInt(value));
						break;
					default:
						// Any other key must be an IFMELdapServer.Property name. An unknown key
						// throws IllegalArgumentException and stops loading.
						IFMELdapServer.Property property = IFMELdapServer.Property.valueOf(key);
						server.addProperty(property, value);
						break;
				}
			}
		}
	}

	public List<IFMELdapServer> getLdapServers(FMELdapServerType ldapServerType) throws SQLException {
		List<IFMELdapServer> servers = new ArrayList<>();
		List<Object> sqlQueryParameters = new ArrayList<>();
		
		String queryKeyword = LdapServerUtils.generateSQLQueryKeywordAndParameters(ldapServerType, sqlQueryParameters);

		String keyword = "getLdapServers" + queryKeyword;
		
		if( !fmeDBConnection_.preparedStatementExists(keyword) ) {
			String whereClause = LdapServerUtils.buildWhereClause(ldapServerType);
			
			DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement("getLdapServers")
					.replaceWhereClause(whereClause);
			fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
		}

		PreparedStatement s = getLimitPreparedStatement(keyword, -1, -1, sqlQueryParameters);

		try (ResultSet results = s.executeQuery()) {
			while (results.next()) {
				servers.add(createLdapServer(results));
			}
		}

		// Properties are loaded only after the server result set is closed, so no property query
		// runs while it is still open.
		for (IFMELdapServer server : servers) {
			getLdapServerProperties(server);
		}

		return servers;
	}

	/**
	 * This reads only the first row and returns null when there is none.
	 */
	private IFMELdapServer getLdapServer(PreparedStatement s) throws SQLException {
		IFMELdapServer server;
		try (ResultSet results = s.executeQuery()) {
			if (!results.next()) {
				return null;
			}
			server = createLdapServer(results);
		}

		// Properties are fetched after the result set closes, as in getLdapServers.
		getLdapServerProperties(server);
		return server;
	}

	public IFMELdapServer getLdapServerByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getLdapServerByName", name);
		return getLdapServer(s);
	}
}
