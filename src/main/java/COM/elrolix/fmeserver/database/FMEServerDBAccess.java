package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.FMEJsonParameter;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEJsonParameter;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.FMEDynamicParameterDataSource;
import COM.elrolix.fmeserver.api.automation.FMEAutomation;
import COM.elrolix.fmeserver.api.automation.FMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.FMERetryPolicy;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNodeTypeCount;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeTypeCount;
import COM.elrolix.fmeserver.api.deploymentparameter.FMEDeploymentParameter;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.api.packages.FMEPackage;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.IFMERetryPolicy;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.configuration.FMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.migration.FMEImport;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEImport;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineState;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.api.management.security.FMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.FMELdapServer;
import COM.elrolix.fmeserver.api.management.security.FMELdapServerType;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLConfig;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.schedule.FMETriggerRecurrenceType;
import COM.elrolix.fmeserver.api.streams.FMEStream;
import COM.elrolix.fmeserver.api.streams.FMEStreamRebalanceInfo;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.FMEStatUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.security.FMEEncryption;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * This class handles retrieving data from the Database.
 * All methods attempt to use prepared statements first.
 * <p>
 * Data access for service properties, repositories, items, favorites, item versions and item
 * properties. Each method looks up a prepared statement by name and binds parameters in the
 * placeholder order of that statement. Methods that return a ResultSet leave closing it to the
 * caller. Write methods return intToBoolean applied to the affected-row count.
 * <p>
 * Every method here looks up a prepared statement by its key through getClearStatement and binds
 * values by position. The indices must match the placeholders of that keyed statement, not the
 * order of the method's parameters. Methods that return a ResultSet leave it open, so the caller
 * must close it; methods that unwrap a result close it before returning.
 * <p>
 * Adds, updates, removes, queries and links user accounts, user roles, application resources,
 * categories, permissions and actions through prepared statements.
 * <p>
 * Data access for server records. Each method fetches a prepared statement by keyword, binds
 * values by 1-based position and executes it. Methods that return a ResultSet leave closing it to
 * the caller.
 * <p>
 * Every query goes through a prepared statement that the connection keeps under a string keyword,
 * so all calls using the same keyword share one statement object. A ResultSet returned from a
 * method here belongs to the caller, who must close it. Under JDBC it is also closed when the same
 * statement is executed again, so it must be read before another call uses that keyword.
 * <p>
 * Each method fetches a prepared statement by its string key, binds parameters by 1-based index
 * and runs it. The indices must follow the placeholder order of the statement stored under that
 * key, not the order of the Java parameters. Several update methods bind the new values first and
 * the row key last. Deletes and most updates fold the affected-row count into a boolean, so a
 * caller cannot tell one changed row from many. Query methods return the open ResultSet from
 * executeQuery for the caller to read.
 * <p>
 * Data access for shared resources and projects. Each method looks up a statement by key, binds
 * parameters by position and executes it. Query methods hand back the open ResultSet, which the
 * caller reads and closes.
 * <p>
 * Each method fetches a named prepared statement with getClearStatement and binds its arguments by
 * position. Positions must match the placeholders in that statement, not the order of the Java
 * parameters. Methods returning ResultSet leave it open for the caller to close.
 * <p>
 * Every method fetches a statement by name, binds its values by position, and runs it. Each index
 * must match a placeholder in that named statement. Update and delete methods return their result
 * from the affected row count, and query methods hand the ResultSet back to the caller.
 */
@SuppressWarnings("nls")
public class FMEServerDBAccess implements IFMEServerDBConstants
{
    /**
     * Every method dereferences this connection, so it has to be assigned before any call is made,
     * or the call fails with a NullPointerException.
     */
    private FMEServerDBConnection fmeDBConnection_ = null;

    private final RowSetFactory rowSetFactory_;

	/**
	 * The factory is created once per instance. Its checked SQLException is rethrown unchecked so
	 * that construction needs no throws clause.
	 */
	public FMEServerDBAccess()
	{
		try
		{
			this.rowSetFactory_ = RowSetProvider.newFactory();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a CachedRowSet with no rows and no connection, for callers that expect a ResultSet
	 * when there is nothing to query.
	 */
	public ResultSet emptyResults()
		throws SQLException
	{
		return rowSetFactory_.createCachedRowSet();
	}

    /**
     * Statements are closed only after a successful commit. If commit throws, they stay open for
     * the caller's rollback.
     */
    public void commitTransaction() throws SQLException
    {
        fmeDBConnection_.commit();
        fmeDBConnection_.closeStatements();
    }

	/**
	 * A connection error leads to a disconnect instead of a rollback, since a rollback over a
	 * broken connection cannot succeed.
	 */
	void rollbackTransaction(SQLException e)
	{
		if (FMEServerDBConnection.testForConnectionError(e))
		{
			fmeDBConnection_.disconnect();
		}
		else
		{
			rollbackTransaction();
		}
	}

	/**
	 * If the rollback itself throws, the connection is dropped instead of rethrowing, so this
	 * method never throws SQLException.
	 */
	void rollbackTransaction()
	{
		try
		{
			fmeDBConnection_.rollback();
			fmeDBConnection_.closeStatements();
		}
		catch (SQLException ex)
		{
			fmeDBConnection_.disconnect();
		}
	}

    /**
     * Any non-zero update count counts as success, so one or more affected rows gives true.
     */
    private boolean intToBoolean(int val)
    {
        return (val != 0);
    }

    /**
     * This function is used to enable the FMEServerDBConnection associated with the database access class.,
     * Unlike the resetConnection() function, this must be used prior to any database call
     *
     * @param connection
     */
    public void setConnection(FMEServerDBConnection connection)
    {
        fmeDBConnection_ = connection;
    }

    /**
     * This function is used to disable the FMEServerDBConnection associated with the database access class.
     * This can be used in situations like exceptions, or when the FMEServerDBConnection must be closed to
     * be opened again with setConnection().
     */
    void resetConnection()
    {
        fmeDBConnection_ = null;
    }

    /**
     * This function updates the tag of a job.
     *
     * @param jobID
     * @param tag
     * @return boolean
     * @throws SQLException
     */
    public boolean updateJobTag(long jobID, String tag)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("updateJobTag");

        // jobID comes after tag, matching the placeholder order of updateJobTag.
        s.setString(1, tag);
        s.setLong(2, jobID);
        return intToBoolean(s.executeUpdate());
    }


    /**
     * This function updates the JobRunning table
     *
     * @param jobID
     * @param dateStarted
     * @param jobStatus
     * @param engineInstance
     * @param engineHost
     * @param engineMgr
     * @param contextID
     * @param engine_type
     * @return boolean
     * @throws SQLException
     */
    public boolean updateJobRunning(
            long jobID,
            Date dateStarted,
            int jobStatus,
            String engineInstance,
            String engineHost,
            String engineMgr,
            String contextID,
            String engine_type)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("updateJobRunning");

        // A null dateStarted is stored as SQL NULL. jobID is bound last because it is the final
        // placeholder in this statement.
        setTimestamp(s, 1, dateStarted);
        s.setInt(2, jobStatus);
        s.setString(3, engineInstance);
        s.setString(4, engineHost);
        s.setString(5, engineMgr);
        s.setString(6, contextID);
        s.setString(7, engine_type);
        s.setLong(8, jobID);

        return intToBoolean(s.executeUpdate());
    }

    /**
     * Get the last insert ID from a keyword
     *
     * @param stmtGetLastInsertID
     * @return (long) ID of last insert
     * @throws SQLException
     */
    private long getLastInsertID(final String stmtGetLastInsertID)
        throws SQLException
    {
        // The result set is closed before returning or throwing. No row at all is reported as an
        // SQLException instead of a default id.
        final PreparedStatement s = getClearStatement(stmtGetLastInsertID);

        /*
         * get last ID inserted
         */
        try (final ResultSet r = s.executeQuery())
        {
            if (r.next())
            {
                return r.getLong(1);
            }
        }

        throw new SQLException("Failed to get last insert ID");
    }

    /**
     * This function updates the number of retries attempted
     *
     * @param jobID
     * @param numRetries
     * @param jobStatus
     * @return boolean
     * @throws SQLException
     */
    public boolean updateQueuedJobNumRetries(long jobID, int numRetries, int jobStatus)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("updateJobQueue_numRetries");

        // jobID is bound last, after the retry count and the status.
        s.setInt(1, numRetries);
        s.setInt(2, jobStatus);
        s.setLong(3, jobID);

        return intToBoolean(s.executeUpdate());
    }

    /**
     * This function gets an ResultSet of a "query" job from the JobQueue by jobID.
     *
     * @param jobID
     * @return a ResultSet object that contains the requested columns data.
     * @throws SQLException
     */
    public ResultSet getQueuedJob(long jobID)
        throws SQLException
    {
        // The caller owns the returned ResultSet and must close it. The same holds for the other
        // query methods that return one.
        PreparedStatement s = getClearStatement("getQueuedJobByJobID");

        s.setLong(1, jobID);
        return s.executeQuery();
    }

    /**
     * This function gets an ResultSet of a "query" job from the JobRunning table by contextID.
     *
     * @param contextID
     * @return a ResultSet object that contains the requested columns data.
     * @throws SQLException
     */
    public ResultSet getJobRunningByContextID(String contextID)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("getJobRunningByContextID");

        s.setString(1, contextID);
        return s.executeQuery();
    }

    /**
     * This function gets an ResultSet of a "query" job from the JobRunning table by user specified tag
     *
     * @param tag
     * @return a ResultSet object that contains the requested columns data.
     * @throws SQLException
     */
    public ResultSet getJobRunningByTag(String tag)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("getJobRunningByTag");

        s.setString(1, tag);
        return s.executeQuery();
    }

    public ResultSet getRunningJobByEngine(String engineInstance, String engineHost)
            throws SQLException
    {
        PreparedStatement s = getClearStatement("getRunningJobByEngine");

        s.setString(1, engineInstance);
        s.setString(2, engineHost);
        return s.executeQuery();
    }

    /**
     * This function gets an ResultSet of a "query" job from the JobArchived by jobID.
     *
     * @param jobID
     * @return a ResultSet object that contains the requested columns data.
     * @throws SQLException
     */
    public ResultSet getArchivedJob(long jobID)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("getArchivedJobByJobID");

        s.setLong(1, jobID);
        return s.executeQuery();
    }

    /**
     * @return the job row if the job is running, else no row
     */
    public ResultSet getRunningJob(long jobID) throws SQLException
    {
        PreparedStatement s = getClearStatement("getRunningJob");
        s.setLong(1, jobID);
        return s.executeQuery();
    }

    /**
     * @return the job row if the job is queued or running (not yet completed), else no row
     */
    public ResultSet getQueuedOrRunningJob(long jobID) throws SQLException
    {
        PreparedStatement s = getClearStatement("getQueuedOrRunningJob");
        s.setLong(1, jobID);
        return s.executeQuery();
    }

    /**
     * @return a row if the job is running, else no row
     */
    public ResultSet getRunningJobExists(long jobID) throws SQLException
    {
        PreparedStatement s = getClearStatement("getRunningJobExists");
        s.setLong(1, jobID);
        return s.executeQuery();
    }

    /**
     * @return a row if the job is running or completed, else no row
     */
    public ResultSet getRunningOrCompletedJob(long jobID) throws SQLException
    {
        PreparedStatement s = getClearStatement("getRunningOrCompletedJob");
        s.setLong(1, jobID);
        s.setLong(2, jobID);
        return s.executeQuery();
    }

    private PreparedStatement getLimitPreparedStatement(String sqlQueryKeyword, long offset, long limit, String... params)
            throws SQLException
    {
        return getLimitPreparedStatement(sqlQueryKeyword, offset, limit, Arrays.asList(params));
    }

    private PreparedStatement getLimitPreparedStatement(String sqlQueryKeyword, long offset, long limit, List<?> params)
            throws SQLException
    {
        List<FMEServerDBStmtParmInfo> stmtParmInfos = fmeDBConnection_.getPreparedStatementParamTypes(sqlQueryKeyword);
        // Statement and parameter layout are both looked up by the same keyword, so the layout
        // always describes this statement's placeholders.
        PreparedStatement s = fmeDBConnection_.getPreparedStatement(sqlQueryKeyword);

        // Clear first so that no value from an earlier call stays bound to a placeholder this call
        // skips.
        s.clearParameters();
        int paramsValueIndex = 0;
        for (FMEServerDBStmtParmInfo stmtParmInfo : stmtParmInfos)
        {
            // Each placeholder gets its value from its declared type. With offset 20 and limit 10,
            // an OFFSET_PLUS_LIMIT placeholder receives 30, OFFSET receives 20 and LIMIT receives
            // 10.
            if (stmtParmInfo.getParamType() == FMEServerDBStmtParmInfo.ParamType.OFFSET_PLUS_LIMIT)
            {
                s.setLong(stmtParmInfo.getParamIndex(), offset + limit);
            }
            else if (stmtParmInfo.getParamType() == FMEServerDBStmtParmInfo.ParamType.OFFSET)
            {
                s.setLong(stmtParmInfo.getParamIndex(), offset);
            }
            else if (stmtParmInfo.getParamType() == FMEServerDBStmtParmInfo.ParamType.LIMIT)
            {
                s.setLong(stmtParmInfo.getParamIndex(), limit);
            }
            else if (stmtParmInfo.getParamType() == FMEServerDBStmtParmInfo.ParamType.VALUE)
            {
                int index = stmtParmInfo.getParamIndex();
                Object value;

                // A valueIndex other than -1 picks a fixed entry from params and does not advance
                // the running index. Otherwise values are taken from params in order. Once params
                // runs out, the remaining VALUE placeholders are left unbound.
                if (stmtParmInfo.getValueIndex() != -1)
                    value = params.get(stmtParmInfo.getValueIndex());
                else if (paramsValueIndex < params.size())
                    value = params.get(paramsValueIndex++);
                else
                    continue;

                // UUIDs and Dates go through the helper setters; every other value is passed to
                // setObject unchanged.
                if (value instanceof UUID)
                    setUuid(s, index, (UUID)value);
                else if (value instanceof Date)
                    setTimestamp(s, index, (Date)value);
                else
                    s.setObject(index, value);
            }
        }
        return s;
    }

    private PreparedStatement getWhereStatement(String keyword, IFMEIdentity identity)
    throws SQLException
    {
        switch (identity.getLoginType())
        {
        case USER:
            // Offset and limit of -1 are passed for this non-paged variant.
            return getWhereStatement(keyword, "ByUserName", -1, -1, "a.user_name = ?", identity.getUserName());
        case RESTRICTEDTOKEN:
            return getWhereStatement(keyword, "ByUserToken", -1, -1, "a.user_token = ?", identity.getRestrictedToken().orElse(""));
        default:
            throw new IllegalArgumentException("Unexpected login type "+identity.getLoginType());
        }
    }

    private PreparedStatement getWhereStatement(String keyword, long offset, long limit, IFMEIdentity identity)
            throws SQLException
        {
            switch (identity.getLoginType())
            {
            case USER:
                return getWhereStatement(keyword, "ByUserName", offset, limit,"a.user_name = ?", identity.getUserName());
            case RESTRICTEDTOKEN:
                return getWhereStatement(keyword, "ByUserToken", offset, limit,"a.user_token = ?", identity.getRestrictedToken().orElse(""));
            default:
                throw new IllegalArgumentException("Unexpected login type "+identity.getLoginType());
            }
        }

    /**
     * The SQL is built and cached only the first time keyword plus modifier is seen. Later calls
     * reuse that cached text and ignore whereClause, so each modifier must always pair with the
     * same clause.
     */
    private PreparedStatement getWhereStatement(String keyword, String keywordModifier, long offset, long limit, String whereClause, Object... parameters)
            throws SQLException
        {
            String dynamicKeyword = keyword + keywordModifier;

            if (!fmeDBConnection_.preparedStatementExists(dynamicKeyword))
            {
                String sql = fmeDBConnection_.getDynamicStatement(keyword).replaceWhereClause(whereClause).getStatement();
                fmeDBConnection_.addPreparedStatement(dynamicKeyword, sql);
            }

            return getLimitPreparedStatement(dynamicKeyword, offset, limit, Arrays.asList(parameters));
        }

    /**
     * This function returns a set of all queued jobs and pulled jobs.
     *
     * @return a ResultSet object that contains the requested columns data.
     * @throws SQLException
     */
    public ResultSet getAllQueuedAndPulledJobs()
        throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllQueuedAndPulledJobs");
        return s.executeQuery();
    }

    public ResultSet getAllQueuedAndPulledAutomationJobs(UUID automationId)
            throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllQueuedAndPulledAutomationJobs");
        // automationId is bound as its string form, so it must not be null.
        s.setString(1, automationId.toString());
        return s.executeQuery();
    }

    /**
     * This function returns a set of all running jobs for a given Engine Manager host
     *
     * @param engineMgrHost
     * @return a ResultSet object that contains the requested columns data.
     * @throws SQLException
     */
    public ResultSet getAllRunningJobsByEngineMgrHost(String engineMgrHost)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllRunningJobsByEngineMgrHost");

        s.setString(1, engineMgrHost);
        return s.executeQuery();
    }

    /**
     * This function returns a set of all running jobs.
     *
     * @return a ResultSet object that contains the requested columns data.
     * @throws SQLException
     */
    public ResultSet getAllRunningJobs()
        throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllRunningJobs");
        return s.executeQuery();
    }

    /**
     * This function returns a partial or full set of jobs, depending on the arguments passed to it.
     *
     * @param jobFilter
     * @param startIdx
     * @param numResults
     * @param sortField
     * @return a ResultSet object that contains the requested columns data.
     * @throws SQLException
     */
    public ResultSet getJobs(Map<String, String> jobFilter, long startIdx, long numResults, String sortField)
        throws SQLException
    {
        // Zero results are answered with an empty row set without touching the database.
        if (numResults == 0)
            return emptyResults();

        // Add the parameters in the order they should be set
        List<Object> sqlQueryParameters = new ArrayList<>();
        // The keyword encodes the filter shape and sort field, so each distinct shape gets its own
        // cached statement. sqlQueryParameters is filled here in placeholder order.
        String keyword = "getJobs" + JobsFilterUtil.generateKeywordAndParameters(jobFilter, sqlQueryParameters, sortField);

        // The SQL text is built only for a keyword not seen before. Its where, order-by and from
        // clauses must depend only on what the keyword encodes.
        if (!fmeDBConnection_.preparedStatementExists(keyword))
        {
            String whereClause = JobsFilterUtil.buildWhereClause(jobFilter);
            String orderByClause = JobsFilterUtil.buildOrderByClause(sortField, fmeDBConnection_.getType());
            String table = JobsFilterUtil.buildFromClause(jobFilter);

            DynamicSQLStatement dynamicStatement = fmeDBConnection_.
                getDynamicStatement("getJobs").
                replaceWhereClause(whereClause).
                replaceOrderByClause(orderByClause).
                replaceTable(table);

            fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
        }

        // startIdx and numResults feed the OFFSET, LIMIT and OFFSET_PLUS_LIMIT placeholders of the
        // cached statement.
        PreparedStatement s = getLimitPreparedStatement(keyword, startIdx, numResults, sqlQueryParameters);

        return s.executeQuery();
    }

    /**
     * This function returns the number of jobs matching a given filter.
     *
     * @param jobFilter
     * @return a ResultSet object that contains the requested columns data.
     * @throws SQLException
     */
    public ResultSet getNumJobs(Map<String, String> jobFilter)
        throws SQLException
    {
        // Add the parameters in the order they should be set
        List<Object> sqlQueryParameters = new ArrayList<>();
        // No sort field is passed, because a count has no ordering; the keyword is therefore built
        // from the filter alone.
        String keyword = "getNumJobs" + JobsFilterUtil.generateKeywordAndParameters(jobFilter, sqlQueryParameters, null);

        if (!fmeDBConnection_.preparedStatementExists(keyword))
        {
            String whereClause = JobsFilterUtil.buildWhereClause(jobFilter);
            String table = JobsFilterUtil.buildFromClause(jobFilter);

            DynamicSQLStatement dynamicStatement = fmeDBConnection_.
                getDynamicStatement("getNumJobs").
                replaceWhereClause(whereClause).
                replaceTable(table);

            fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
        }

        // -1 is passed for offset and limit because this count query is not paged.
        PreparedStatement s = getLimitPreparedStatement(keyword, -1, -1, sqlQueryParameters);
        return s.executeQuery();
    }

    /**
     * This function deletes a single completed job
     *
     * @param jobID
     * @return boolean
     * @throws SQLException
     */
    public boolean deleteCompletedJobsByID(long jobID)
        throws SQLException
    {
        return deleteJobs(jobID, null, null);
    }

    /**
     * This function deletes all completed jobs for a given user
     *
     * @param userName
     * @return boolean
     * @throws SQLException
     */
    public boolean deleteCompletedJobsByUser(String userName)
        throws SQLException
    {
        return deleteJobs(null, null, userName);
    }

    /**
     * This function deletes all completed jobs
     *
     * @return boolean
     * @throws SQLException
     */
    public boolean deleteAllCompletedJobs()
        throws SQLException
    {
        return deleteJobs(null, null, null);
    }

    /**
     * This function deletes completed jobs by their finish date
     *
     * @param dateFinished
     * @return boolean
     * @throws SQLException
     */
    public boolean deleteCompletedJobsByDate(Date dateFinished)
        throws SQLException
    {
        // dateFinished must not be null; getTime() is called on it directly.
        Timestamp dbDateFinished = new Timestamp(dateFinished.getTime());

        return deleteJobs(null, dbDateFinished, null);
    }

    private boolean deleteJobs(Long jobid, Timestamp dateFinished, String userName)
        throws SQLException
    {
    	StatementComponents components = DeleteJobsUtil.getKeywordAndParam(jobid, dateFinished, userName);

        // The keyword and parameter list come from which criteria were given. A null argument
        // means that criterion is not used, and all-null is the delete-all case.
        PreparedStatement s = getLimitPreparedStatement(components.keyword, -1, -1, components.parameters);

        return intToBoolean(s.executeUpdate());
    }

    /**
     * This function removes a job from queued jobs table.
     *
     * @param jobID
     * @return boolean
     * @throws SQLException
     */
    public boolean deleteJobFromQueuedJobs(long jobID)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteJobFromQueuedJobs");

        s.setLong(1, jobID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Null becomes a typed SQL NULL, so the placeholder is always bound.
     */
    private void setTimestamp(PreparedStatement s, int parameterIndex, Date dt) throws SQLException
    {
        if (dt != null)
        {
            s.setTimestamp(parameterIndex, new Timestamp(dt.getTime()));
        }
        else
        {
            s.setNull(parameterIndex, Types.TIMESTAMP);
        }
    }

    /**
     * Unlike setTimestamp, a null date leaves the placeholder unbound.
     */
    private void setTimestampIfPresent(PreparedStatement s, int parameterIndex, Date date) throws SQLException
    {
        if (date != null)
        {
            s.setTimestamp(parameterIndex, new Timestamp(date.getTime()));
        }
    }

    // For jobqueue.
    public boolean insertJob(
                        Date date_queued,
                        Date date_started,
                        Date date_finished,
                        int job_status,
                        String description,
                        int num_retries,
                        String keyword,
                        String request,
                        int priority,
                        long prioritydatehash,
                        long ttl,
                        long ttc,
                        boolean rtc,
                        String tag,
                        FMEJobRouterTagType tagType,
                        String notifmsg,
                        String result,
                        int client_result_port,
                        String client_result_host,
                        String engine_instance,
                        String engine_host,
                        UUID userID,
                        UUID runtimeUserID,
                        IFMETransformationRequest.ResultMode mode,
                        String enginemgr_host,
                        String context_id,
                        String repository_name,
                        String workspace_name,
                        String source_type,
                        String source_id,
                        String engine_type,
                        long elapsedTime,
                        long cpuTime,
                        long peakMemUsage,
                        long itemID,
                        long num_lines,
                        long num_warnings,
                        long num_errors,
                        String remoteEngineName,
                        String remoteEngineJobLogUrl)
    throws SQLException
    {
        // The indices 1 to 36 must match the placeholder order of the insertJob statement; adding
        // a column means renumbering every later setter. Tag type, runtime user and the remote
        // engine values follow at 37 to 40.
        PreparedStatement s = getClearStatement("insertJob");

        setTimestamp(s, 1, date_queued);
        setTimestamp(s, 2, date_started);
        setTimestamp(s, 3, date_finished);
        s.setInt(4, job_status);
        s.setString(5, description);
        s.setInt(6, num_retries);
        s.setString(7, keyword);
        s.setString(8, request);
        s.setInt(9, priority);
        s.setLong(10, prioritydatehash);
        s.setLong(11, ttl);
        s.setLong(12, ttc);
        s.setBoolean(13, rtc);
        s.setString(14, tag);
        s.setString(15, notifmsg);
        s.setString(16, result);
        s.setInt(17, client_result_port);
        s.setString(18, client_result_host);
        s.setString(19, engine_instance);
        s.setString(20, engine_host);
        setUuid(s, 21, userID);
        // The result mode is stored as an int through resultModeToInt.
        s.setInt(22, FMETransformationRequest.resultModeToInt(mode));
        s.setString(23, enginemgr_host);
        s.setString(24, context_id);
        s.setString(25, repository_name);
        s.setString(26, workspace_name);
        s.setString(27, source_type);
        s.setString(28, source_id);
        s.setString(29, engine_type);
        s.setLong(30, elapsedTime);
        s.setLong(31, cpuTime);
        s.setLong(32, peakMemUsage);
        s.setLong(33, itemID);
        s.setLong(34, num_lines);
        s.setLong(35, num_warnings);
        s.setLong(36, num_errors);
        setTagType(s, 37, tagType);
        setUuid(s, 38, runtimeUserID);
        s.setString(39, remoteEngineName);
        s.setString(40, remoteEngineJobLogUrl);

        return intToBoolean(s.executeUpdate());
    }

    // For history.
    public boolean insertCompletedJob(
        long job_id,
        Date date_queued,
        Date date_started,
        Date date_finished,
        int job_status,
            String description,
        int num_retries,
        String keyword,
        String request,
            int priority,
        long prioritydatehash,
            long ttl,
            long ttc,
            boolean rtc,
        String tag,
        FMEJobRouterTagType tagType,
            String notifmsg,
            String result,
            int client_result_port,
            String client_result_host,
        String engine_instance,
        String engine_host,
            UUID userID,
            IFMETransformationRequest.ResultMode mode,
        String enginemgr_host,
            String context_id,
        String repository_name,
        String workspace_name,
        String source_type,
        String source_id,
        String engine_type,
            long elapsedTime,
            long cpuTime,
            long peakMemUsage,
        long num_lines,
        long num_warnings,
        long num_errors,
        UUID runtimeUserID,
        String remoteEngineName,
        String remoteEngineJobLogUrl)
    throws SQLException
    {
        // job_id takes index 1, so every column is shifted by one compared with insertJob. This
        // statement has no itemID, so it reaches 36, and 37 to 40 hold the same values as insertJob.
        PreparedStatement s = getClearStatement("insertCompletedJob");

        s.setLong(1, job_id);
        setTimestamp(s, 2, date_queued);
        setTimestamp(s, 3, date_started);
        setTimestamp(s, 4, date_finished);
        s.setInt(5, job_status);
        s.setString(6, description);
        s.setInt(7, num_retries);
        s.setString(8, keyword);
        s.setString(9, request);
        s.setInt(10, priority);
        s.setLong(11, prioritydatehash);
        s.setLong(12, ttl);
        s.setLong(13, ttc);
        s.setBoolean(14, rtc);
        s.setString(15, tag);
        s.setString(16, notifmsg);
        s.setString(17, result);
        s.setInt(18, client_result_port);
        s.setString(19, client_result_host);
        s.setString(20, engine_instance);
        s.setString(21, engine_host);
        setUuid(s, 22, userID);
        s.setInt(23, FMETransformationRequest.resultModeToInt(mode));
        s.setString(24, enginemgr_host);
        s.setString(25, context_id);
        s.setString(26, repository_name);
        s.setString(27, workspace_name);
        s.setString(28, source_type);
        s.setString(29, source_id);
        s.setString(30, engine_type);
        s.setLong(31, elapsedTime);
        s.setLong(32, cpuTime);
        s.setLong(33, peakMemUsage);
        s.setLong(34, num_lines);
        s.setLong(35, num_warnings);
        s.setLong(36, num_errors);
        setTagType(s, 37, tagType);
        setUuid(s, 38, runtimeUserID);
        s.setString(39, remoteEngineName);
        s.setString(40, remoteEngineJobLogUrl);

        return intToBoolean(s.executeUpdate());
    }

    private static void setTagType(PreparedStatement s, int index, FMEJobRouterTagType tagType) throws SQLException {
        if (tagType == null)
            s.setNull(index, Types.INTEGER);
        else
            s.setInt(index, tagType.asInteger());
    }

	/**
	 * Immutable host and port pair for the client that receives a job's result.
	 */
	public static final class ResultClient
	{
		public final String host;
		public final int port;

		ResultClient(final String host,
                     final int port)
		{
			this.host = host;
			this.port = port;
		}
	}

	public java.util.Optional<ResultClient> getResultClientById(final long jobId)
            throws SQLException
	{
		PreparedStatement s = getClearStatement("getResultClientByID");
		s.setLong(1, jobId);
		try (final ResultSet results = s.executeQuery())
		{
			// A missing job gives an empty Optional. A SQL NULL port is read by getInt as 0.
			if (results.next())
				return java.util.Optional.of(new ResultClient(results.getString(1), results.getInt(2)));
			else
				return java.util.Optional.empty();
		}
	}

    public boolean updateResultClientById(final long jobId,
                                          final String resultHost,
                                          final int resultPort)
            throws SQLException
    {
        PreparedStatement s = getClearStatement("updateResultClientByID");
        // jobId is bound last because it is the final placeholder in this statement.
        s.setString(1, resultHost);
        s.setInt(2, resultPort);
        s.setLong(3, jobId);

        return intToBoolean(s.executeUpdate());
    }

    private ResultSet getServiceIDByName(String name)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("getServiceIDByName");
        s.setString(1, name);

        return s.executeQuery();
    }

    /**
     * -1 is the "not found" value. getServiceExists depends on it, so a stored id of -1 would read
     * as missing.
     */
    public long getServiceId(String name)
            throws SQLException
    {
        try (final ResultSet results = getServiceIDByName(name))
        {
            if (results.next())
                return results.getLong(1);
            else
                return -1;
        }
    }

    public boolean getServiceExists(String name)
            throws SQLException
    {
        return getServiceId(name) != -1;
    }

    public boolean addServiceJsonProperties(long serviceID, String jsonProperties) throws SQLException
    {
        PreparedStatement s = getClearStatement("addServiceJsonProperties");
        s.setString(1, jsonProperties);
        s.setLong(2, serviceID);
        return intToBoolean(s.executeUpdate());
    }

    public void insertJsonParameter(long itemID, String name, String jsonFormat, boolean isTopLevel) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertJsonParameter");
        s.setLong(1, itemID);
        s.setString(2, name);
        s.setString(3, jsonFormat);
        s.setBoolean(4, isTopLevel);
        s.executeUpdate();
    }

    public void deleteJsonParameters(long itemID) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteJsonParameters");
        s.setLong(1, itemID);
        s.executeUpdate();
    }

    /**
     * @return rows of name, JSON definition and top-level flag of every parameter of the item
     */
    public ResultSet getAllJsonParameters(long itemID) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllJsonParameters");
        s.setLong(1, itemID);
        return s.executeQuery();
    }

    public List<IFMEJsonParameter> getAllJsonParametersHelper(long itemID) throws SQLException
    {
        List<IFMEJsonParameter> parameters = new ArrayList<>();
        try (ResultSet rs = getAllJsonParameters(itemID))
        {
            while (rs.next())
                parameters.add(new FMEJsonParameter(rs.getString(1), rs.getString(2), rs.getBoolean(3)));
        }
        return parameters;
    }

    public ResultSet getDVApiIdByNamespaceCaseInsensitive(String namespace) throws SQLException
    {
        return getClearStatement("getDVApiIdByNamespaceCaseInsensitive", namespace).executeQuery();
    }

    public void addDVWorkspaceDetails(UUID dvApiID, long itemID, String readerOverride, String writerOverride) throws SQLException
    {
        PreparedStatement s = getClearStatement("addDVWorkspaceDetails");
        setUuid(s, 1, dvApiID);
        s.setLong(2, itemID);
        s.setString(3, readerOverride);
        s.setString(4, writerOverride);
        s.executeUpdate();
    }

    public void deleteDVWorkspaceDetails(long itemID) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDVWorkspaceDetails");
        s.setLong(1, itemID);
        s.executeUpdate();
    }

    // ---- Data virtualization (030)
    public ResultSet getDVApi(UUID apiID) throws SQLException
    {
        return uuidQuery("getDVApi", apiID);
    }

    public ResultSet getAllDVApis(String userName) throws SQLException
    {
        return getClearStatement("getAllDVApis", userName).executeQuery();
    }

    public void addDVApi(UUID apiID, String title, String namespace, String version, String openApiVersion, String summary,
                         String description, String repository, Long queueID, boolean requireAuth, Date lastSaveDate,
                         String contactName, String contactURL, String contactEmail, UUID routingVersion) throws SQLException
    {
        PreparedStatement s = getClearStatement("addDVApi");
        setUuid(s, 1, apiID);
        s.setString(2, title);
        s.setString(3, namespace);
        s.setString(4, version);
        s.setString(5, openApiVersion);
        s.setString(6, summary);
        s.setString(7, description);
        s.setString(8, repository);
        s.setObject(9, queueID, Types.BIGINT);
        s.setBoolean(10, requireAuth);
        setTimestamp(s, 11, lastSaveDate);
        s.setString(12, contactName);
        s.setString(13, contactURL);
        s.setString(14, contactEmail);
        setUuid(s, 15, routingVersion);
        s.executeUpdate();
    }

    public void updateDVApi(UUID apiID, String title, String namespace, String version, String summary, String description,
                            Long queueID, boolean requireAuth, Date lastSaveDate, String contactName, String contactURL,
                            String contactEmail) throws SQLException
    {
        PreparedStatement s = getClearStatement("updateDVApi");
        s.setString(1, title);
        s.setString(2, namespace);
        s.setString(3, version);
        s.setString(4, summary);
        s.setString(5, description);
        s.setObject(6, queueID, Types.BIGINT);
        s.setBoolean(7, requireAuth);
        setTimestamp(s, 8, lastSaveDate);
        s.setString(9, contactName);
        s.setString(10, contactURL);
        s.setString(11, contactEmail);
        setUuid(s, 12, apiID);
        s.executeUpdate();
    }

    public void updateDVApiRoutingVersion(UUID apiID, UUID routingVersion) throws SQLException
    {
        uuidUpdate("updateDVApiRoutingVersion", routingVersion, apiID);
    }

    public ResultSet getDVApiAllowedUsers(UUID apiID) throws SQLException { return uuidQuery("getDVApiAllowedUsers", apiID); }
    public ResultSet getDVApiAllowedRoles(UUID apiID) throws SQLException { return uuidQuery("getDVApiAllowedRoles", apiID); }
    public void addDVApiAllowedUser(UUID apiID, UUID userID) throws SQLException { uuidUpdate("addDVApiAllowedUser", apiID, userID); }
    public void addDVApiAllowedRole(UUID apiID, UUID roleID) throws SQLException { uuidUpdate("addDVApiAllowedRole", apiID, roleID); }
    public void deleteDVApiAllowedUsers(UUID apiID) throws SQLException { uuidUpdate("deleteDVApiAllowedUsers", apiID); }
    public void deleteDVApiAllowedRoles(UUID apiID) throws SQLException { uuidUpdate("deleteDVApiAllowedRoles", apiID); }

    public ResultSet getAllDVTags(UUID apiID) throws SQLException { return uuidQuery("getAllDVTags", apiID); }
    public void deleteDVTags(UUID apiID) throws SQLException { uuidUpdate("deleteDVTags", apiID); }

    public void addDVTag(UUID apiID, UUID tagID, String name, String description) throws SQLException
    {
        namedUpdate("addDVTag", apiID, tagID, name, description);
    }

    public ResultSet getAllDVSchemas(UUID apiID) throws SQLException { return uuidQuery("getAllDVSchemas", apiID); }
    public ResultSet getDVSchemaProperties(UUID schemaID) throws SQLException { return uuidQuery("getDVSchemaProperties", schemaID); }
    public void deleteDVSchemas(UUID apiID) throws SQLException { uuidUpdate("deleteDVSchemas", apiID); }

    public void addDVSchema(UUID apiID, UUID schemaID, String name, String description) throws SQLException
    {
        namedUpdate("addDVSchema", apiID, schemaID, name, description);
    }

    public void addDVSchemaProperty(UUID schemaID, UUID propertyID, String name, int type, boolean required, int order)
        throws SQLException
    {
        addDVProperty("addDVSchemaProperty", schemaID, propertyID, name, type, required, order);
    }

    public ResultSet getAllDVEndpoints(UUID apiID) throws SQLException { return uuidQuery("getAllDVEndpoints", apiID); }
    public void deleteDVEndpoints(UUID apiID) throws SQLException { uuidUpdate("deleteDVEndpoints", apiID); }

    public void addDVEndpoint(UUID apiID, UUID endpointID, String path, int operation, String summary, String description,
                              boolean inheritSecurity, boolean requireAuth, boolean allowRequestBody, int responseType)
        throws SQLException
    {
        PreparedStatement s = getClearStatement("addDVEndpoint");
        setUuid(s, 1, apiID);
        setUuid(s, 2, endpointID);
        s.setString(3, path);
        s.setInt(4, operation);
        s.setString(5, summary);
        s.setString(6, description);
        s.setBoolean(7, inheritSecurity);
        s.setBoolean(8, requireAuth);
        s.setBoolean(9, allowRequestBody);
        s.setInt(10, responseType);
        s.executeUpdate();
    }

    public ResultSet getAllTagsByEndpointID(UUID endpointID) throws SQLException { return uuidQuery("getAllTagsByEndpointID", endpointID); }
    public ResultSet getAllowedUsersByEndpointID(UUID endpointID) throws SQLException { return uuidQuery("getAllowedUsersByEndpointID", endpointID); }
    public ResultSet getAllowedRolesByEndpointID(UUID endpointID) throws SQLException { return uuidQuery("getAllowedRolesByEndpointID", endpointID); }
    public ResultSet getParametersByEndpointID(UUID endpointID) throws SQLException { return uuidQuery("getParametersByEndpointID", endpointID); }
    public ResultSet getRequestBodyByEndpointID(UUID endpointID) throws SQLException { return uuidQuery("getRequestBodyByEndpointID", endpointID); }
    public ResultSet getRequestBodyProperties(UUID requestBodyID) throws SQLException { return uuidQuery("getRequestBodyProperties", requestBodyID); }
    public ResultSet getStatusCodesByEndpointID(UUID endpointID) throws SQLException { return uuidQuery("getStatusCodesByEndpointID", endpointID); }
    public ResultSet getStatusCodeProperties(UUID statusCodeID) throws SQLException { return uuidQuery("getStatusCodeProperties", statusCodeID); }
    public ResultSet getWorkspaceDetailsByEndpointID(UUID endpointID) throws SQLException { return uuidQuery("getWorkspaceDetailsByEndpointID", endpointID); }
    public void addDVEndpointAssignedTag(UUID endpointID, UUID tagID) throws SQLException { uuidUpdate("addDVEndpointAssignedTag", endpointID, tagID); }
    public void addDVEndpointAllowedUser(UUID endpointID, UUID userID) throws SQLException { uuidUpdate("addDVEndpointAllowedUser", endpointID, userID); }
    public void addDVEndpointAllowedRole(UUID endpointID, UUID roleID) throws SQLException { uuidUpdate("addDVEndpointAllowedRole", endpointID, roleID); }

    public void addDVEndpointParameter(UUID endpointID, String name, int location, int type, String description,
                                       boolean required, int order) throws SQLException
    {
        PreparedStatement s = getClearStatement("addDVEndpointParameter");
        setUuid(s, 1, endpointID);
        s.setString(2, name);
        s.setInt(3, location);
        s.setInt(4, type);
        s.setString(5, description);
        s.setBoolean(6, required);
        s.setInt(7, order);
        s.executeUpdate();
    }

    public void addDVEndpointRequestBody(UUID endpointID, UUID requestBodyID, boolean required, String description,
                                         int contentType, boolean useSchema, UUID schemaID) throws SQLException
    {
        PreparedStatement s = getClearStatement("addDVEndpointRequestBody");
        setUuid(s, 1, endpointID);
        setUuid(s, 2, requestBodyID);
        s.setBoolean(3, required);
        s.setString(4, description);
        s.setInt(5, contentType);
        s.setBoolean(6, useSchema);
        setUuid(s, 7, schemaID);
        s.executeUpdate();
    }

    public void addDVEndpointRequestBodyProperty(UUID requestBodyID, UUID propertyID, String name, int type,
                                                 boolean required, int order) throws SQLException
    {
        addDVProperty("addDVEndpointRequestBodyProperty", requestBodyID, propertyID, name, type, required, order);
    }

    public void addDVEndpointResponseStatusCode(UUID endpointID, UUID statusCodeID, int responseType, int statusCode,
                                                String description, int contentType, boolean useSchema, UUID schemaID,
                                                String responseMessage) throws SQLException
    {
        PreparedStatement s = getClearStatement("addDVEndpointResponseStatusCode");
        setUuid(s, 1, endpointID);
        setUuid(s, 2, statusCodeID);
        s.setInt(3, responseType);
        s.setInt(4, statusCode);
        s.setString(5, description);
        s.setInt(6, contentType);
        s.setBoolean(7, useSchema);
        setUuid(s, 8, schemaID);
        s.setString(9, responseMessage);
        s.executeUpdate();
    }

    public void addDVEndpointResponseStatusCodeProperty(UUID statusCodeID, UUID propertyID, String name, int type,
                                                        boolean required, int order) throws SQLException
    {
        addDVProperty("addDVEndpointResponseStatusCodeProperty", statusCodeID, propertyID, name, type, required, order);
    }

    public void addDVEndpointWorkspaceDetails(UUID endpointID, String workspace, int workspaceStatus, boolean published,
                                              boolean inheritQueue, Long queueID) throws SQLException
    {
        PreparedStatement s = getClearStatement("addDVEndpointWorkspaceDetails");
        setUuid(s, 1, endpointID);
        s.setString(2, workspace);
        s.setInt(3, workspaceStatus);
        s.setBoolean(4, published);
        s.setBoolean(5, inheritQueue);
        s.setObject(6, queueID, Types.BIGINT);
        s.executeUpdate();
    }

    /** Binds the UUIDs in order and runs the query. */
    private ResultSet uuidQuery(String keyword, UUID... ids) throws SQLException
    {
        PreparedStatement s = getClearStatement(keyword);
        for (int i = 0; i < ids.length; i++)
            setUuid(s, i + 1, ids[i]);
        return s.executeQuery();
    }

    /** Binds the UUIDs in order and runs the update. */
    private void uuidUpdate(String keyword, UUID... ids) throws SQLException
    {
        PreparedStatement s = getClearStatement(keyword);
        for (int i = 0; i < ids.length; i++)
            setUuid(s, i + 1, ids[i]);
        s.executeUpdate();
    }

    /** Rows of parent ID, own ID, name, description (tags and schemas). */
    private void namedUpdate(String keyword, UUID parentID, UUID id, String name, String description) throws SQLException
    {
        PreparedStatement s = getClearStatement(keyword);
        setUuid(s, 1, parentID);
        setUuid(s, 2, id);
        s.setString(3, name);
        s.setString(4, description);
        s.executeUpdate();
    }

    /** Property rows of parent ID, own ID, name, type, required, order. */
    private void addDVProperty(String keyword, UUID parentID, UUID propertyID, String name, int type, boolean required,
                               int order) throws SQLException
    {
        PreparedStatement s = getClearStatement(keyword);
        setUuid(s, 1, parentID);
        setUuid(s, 2, propertyID);
        s.setString(3, name);
        s.setInt(4, type);
        s.setBoolean(5, required);
        s.setInt(6, order);
        s.executeUpdate();
    }

	public ResultSet getServicesAll() throws SQLException
	{
		PreparedStatement s = getClearStatement("getServicesAll");
        return s.executeQuery();
	}

	public ResultSet getServicesByIsEnabled(boolean isEnabled) throws SQLException
	{
		PreparedStatement s = getClearStatement("getServicesByIsEnabled");
		s.setBoolean(1, isEnabled);
        return s.executeQuery();
	}

	public ResultSet getServiceByName(final String serviceName) throws SQLException
	{
		PreparedStatement s = getClearStatement("getServiceByName");
		s.setString(1, serviceName);
        return s.executeQuery();
	}

	public void addService(String name,
			String displayName,
			String description,
			String urlPattern,
			boolean isEnabled,
			boolean isWorkspaceRegAllowed,
			boolean isCustomFormatRegAllowed,
			boolean isCustomTransformRegAllowed,
			boolean isTemplateRegAllowed)
			throws SQLException
	{
		PreparedStatement s = getClearStatement("addService");
		s.setString(1, name);
		s.setString(2, displayName);
		s.setString(3, description);
		s.setString(4, urlPattern);
		s.setBoolean(5, isEnabled);
		s.setBoolean(6, isWorkspaceRegAllowed);
		s.setBoolean(7, isCustomFormatRegAllowed);
		s.setBoolean(8, isCustomTransformRegAllowed);
		s.setBoolean(9, isTemplateRegAllowed);

		// The update count is ignored; only an SQLException reports a failure.
		s.executeUpdate();
	}

	public boolean updateServiceByName(String name,
			String displayName,
			String description,
			String urlPattern,
			boolean isEnabled,
			boolean isWorkspaceRegAllowed,
			boolean isCustomFormatRegAllowed,
			boolean isCustomTransformRegAllowed,
			boolean isTemplateRegAllowed)
			throws SQLException
	{
		PreparedStatement s = getClearStatement("updateServiceByName");
		s.setString(1, name);
		s.setString(2, displayName);
		s.setString(3, description);
		s.setString(4, urlPattern);
		s.setBoolean(5, isEnabled);
		s.setBoolean(6, isWorkspaceRegAllowed);
		s.setBoolean(7, isCustomFormatRegAllowed);
		s.setBoolean(8, isCustomTransformRegAllowed);
		s.setBoolean(9, isTemplateRegAllowed);
		// name is bound both as the value to set and as the lookup key, so this method cannot
		// rename a service.
		s.setString(10, name);

		return intToBoolean(s.executeUpdate());
	}

	public boolean removeServiceByName(String name) throws SQLException
	{
		PreparedStatement s = getClearStatement("removeServiceByName");
		s.setString(1, name);

		// Returns false when no service has that name.
		return intToBoolean(s.executeUpdate());
	}

	// ---- Service properties ----
	// Statements come from getClearStatement and are left open; only result sets read here are closed.
	public List<IFMEProperty> getServicePropsByID(
			long serviceID
			) throws SQLException {
		List<IFMEProperty> properties = new ArrayList<>();
		PreparedStatement s = getClearStatement("getServicePropsByID");
		s.setLong(1, serviceID);
		// The result set is closed even when getPropertyHelper throws. No matching rows gives an
		// empty list, never null.
		try (ResultSet results = s.executeQuery()) {
			while (results.next()) {
				properties.add(getPropertyHelper(results));
			}
			return properties;
		}
	}
	
	public List<IFMEProperty> getServicePropsByIDCategory(
			long serviceID, 
			String category
			) throws SQLException {
		List<IFMEProperty> properties = new ArrayList<>();
		PreparedStatement s = getClearStatement("getServicePropsByIDCategory");
		s.setLong(1, serviceID);
		s.setString(2, category);
		try (ResultSet results = s.executeQuery()) {
			while (results.next()) {
				properties.add(getPropertyHelper(results));
			}
			return properties;
		}
	}
	
	public boolean insertServiceProp(
			long serviceID, 
			String propCategory, 
			String propName, 
			String propValue, 
			String propAttribs
			) throws SQLException {
		PreparedStatement s = getClearStatement("insertServiceProp");
		s.setLong(1, serviceID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs);
		
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteServicePropsByID(
			long serviceID
			) throws SQLException {
		PreparedStatement s = getClearStatement("deleteServicePropsByID");
		s.setLong(1, serviceID);
		return intToBoolean(s.executeUpdate());
	}

	// ================ REPOSITORY ===================
	// CRUD  Create, Read, Update, Delete
	
	
	// ---- Repository CRUD ----	
	public ResultSet getRepositoryIDByName(
			String name
			) throws SQLException {
		PreparedStatement s = getClearStatement("getRepositoryIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}
	
	public long getRepositoryId(
			String name
			) throws SQLException {
		try (ResultSet results = getRepositoryIDByName(name)) {
			// -1 is the "not found" sentinel. getRepositoryExists depends on it, so a real
			// repository ID of -1 would read as missing.
			return (results.next()) ? results.getLong(1) : -1;
		}
	}
	
	public boolean getRepositoryExists(
			String name
			) throws SQLException {
		// This costs one query and one open result set, which getRepositoryId closes.
		return (getRepositoryId(name) != -1);
	}
	
	
	public ResultSet getRepositoriesAll(
			IFMEIdentity identity
			) throws SQLException {
		PreparedStatement s = getWhereStatement("getRepositoriesAll", identity);
		return s.executeQuery();
	}
	
	public ResultSet getRepositories(
			IFMEIdentity identity, 
			long startIdx, 
			long numResults
			) throws SQLException {
		
		// A zero page size returns emptyResults() without touching the database. Negative sizes
		// and any start index go straight to the statement.
		if (numResults == 0) {
			return emptyResults();
		}
		PreparedStatement s = getWhereStatement("getRepositories", startIdx, numResults, identity);
		return s.executeQuery();
	}
	
	public ResultSet getRepositoryByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getRepositoryByName");
		s.setString(1, name);
		return s.executeQuery();
	}
	
	// ---- Repository size ----
	public ResultSet getNumRepositories(IFMEIdentity identity) throws SQLException {
		PreparedStatement s = getWhereStatement("getNumRepositories", identity);
		return s.executeQuery();
	}
	
	
	
	// ---- Repository CRUD by ownership -----
	public ResultSet getRepositoriesAllByOwner(String userName) throws SQLException {
		PreparedStatement s = getClearStatement("getRepositoriesAllByOwner");
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	public ResultSet getRepositoriesByOwner(String userName, long startIdx, long numResults) throws SQLException {
		if (numResults == 0) {
			return emptyResults();
		}
		// Only the paging values are given to getLimitPreparedStatement here. The owner name is
		// bound by hand at index 1, so this statement must keep index 1 free for it.
		PreparedStatement s = getLimitPreparedStatement("getRepositoriesByOwner", startIdx, numResults);
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	public ResultSet getNumRepositoriesByOwner(String userName) throws SQLException {
		
		PreparedStatement s = getClearStatement("getNumRepositoriesByOwner");
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	
	// ---- Repository validation ----
	public ResultSet getAppResourceExistByOwner(
			UUID owner, 
			String category, 
			String appResourceName
			) throws SQLException {
		PreparedStatement s = getClearStatement("getAppResourceExistByOwner");
		s.setString(1, category);
		s.setString(2, appResourceName);
		// The owner UUID is the last placeholder, after category and name, and goes through
		// setUuid rather than a plain setter.
		setUuid(s, 3, owner);
		return s.executeQuery();
	}

	
	// ---- Repository creation, deletion, update ----
	public boolean addRepository(
			String name, 
			String description
			) throws SQLException {
		PreparedStatement s = getClearStatement("addRepository");
		s.setString(1, name);
		s.setString(2, description);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean updateRepository(
			String name, 
			String description
			) throws SQLException {
		PreparedStatement s = getClearStatement("updateRepository");
		// The description is bound before the name, so the name is the last placeholder of
		// updateRepository. Swapping them would update the wrong column or no row.
		s.setString(1, description);
		s.setString(2, name);
		return intToBoolean(s.executeUpdate());
	}

	public boolean removeRepositoryByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("removeRepositoryByName");
		s.setString(1, name);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getRepositoryNameCaseInsensitive(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getRepositoryNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}
	
	
	// =============== ITEM ===============
		
	// ---- Item CRUD ----
	
	/**
	 * Get an item ID by its name
	 */
	public ResultSet getItemIDByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemIDByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	/**
	 * Get an item id by its name
	 */
	public long getItemId(
			long repositoryId, 
			String name
			) throws SQLException {
		
		try (ResultSet results = getItemIDByName(repositoryId, name)) {
			// -1 means no matching item, and getItemExists depends on that value. Only the first
			// row is read, so a duplicate name quietly returns one of the IDs.
			return (results.next()) ? results.getLong(1) : -1;
		}
	}
		
	public boolean getItemExists(
			long repositoryId, 
			String name
			) throws SQLException {
		// Existence rests entirely on the -1 sentinel from getItemId.
		return (getItemId(repositoryId, name) != -1);
	}
	
	/**
	 * Get an item by its name
	 */
	public ResultSet getItemByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	
	
	/**
	 * Get all items by their file type
	 */
	public ResultSet getItemsAllByType(
			long repositoryID, 
			long filetype
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemsAllByType");
		s.setLong(1, repositoryID);
		s.setLong(2, filetype);
		return s.executeQuery();
	}
	
	public ResultSet getItemSummariesAllByType(
			long repositoryID, 
			long filetype
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemSummariesAllByType");
		s.setLong(1, repositoryID);
		s.setLong(2, filetype);
		return s.executeQuery();
	}
	
	public ResultSet getItemSummaryByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemSummaryByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	public ResultSet getItemSummaries(
			long repositoryID, 
			long startIdx, 
			long numResults
			) throws SQLException {
		if (numResults == 0) {
			return emptyResults();
		}
		
		// The repository ID goes through the parameter list rather than a setter, so
		// getLimitPreparedStatement decides where it is placed relative to the paging values.
		PreparedStatement s = getLimitPreparedStatement("getItemSummaries", startIdx, numResults, Collections.singletonList(repositoryID));
		return s.executeQuery();
	}
	
	public ResultSet getNumItemSummaries(
			long repositoryID
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getNumItemSummaries");
		s.setLong(1, repositoryID);
		return s.executeQuery();
	}
	
	public ResultSet getItemSummariesByUserAndType(
			String userName, 
			long filetype, 
			long startIdx, 
			long numResults
			) throws SQLException {
		if (numResults == 0) {
			return emptyResults();
		}
		// The array holds the user name and the boxed file type in the placeholder order of the
		// named statement.
		PreparedStatement s = getLimitPreparedStatement("getItemSummariesByUserAndType", 
				startIdx, numResults, Arrays.asList(new Serializable[]{userName, filetype}));
		return s.executeQuery();
	}

	public ResultSet getNumItemSummariesByUserAndType(String userName, long filetype) throws SQLException {
		
		PreparedStatement s = getClearStatement("getNumItemSummariesByUserAndType");
		s.setString(1, userName);
		s.setLong(2, filetype);
		return s.executeQuery();
	}
	
	/**
	 * Insert an item
	 */
	public boolean insertItem(
			long repositoryID, 
			String name, 
			long version, 
			String title, 
			String description, 
			long fileSize, 
			String category, 
			String requirements, 
			String requirementskeyword, 
			String useage, 
			String history,
			String lastSaveDate, 
			String lastSaveBuild, 
			long buildNum, 
			String legaltermsconditions, 
			String guid, 
			boolean isdeprecated, 
			String priorguids, 
			long filetype,
			UUID userID, 
			Date lastPublishDate,
			boolean writesARData
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("insertItem");
		s.setBoolean(26, writesARData);
		s.setLong(1, repositoryID);
		s.setString(2, name);
		s.setLong(3, version);
		s.setString(4, title);
		s.setString(5, description);
		s.setLong(6, fileSize);
		s.setString(7, category);
		s.setString(8, requirements);
		s.setString(9, requirementskeyword);
		s.setString(10, useage);
		s.setString(11, history);
		s.setString(12, lastSaveDate);
		s.setString(13, lastSaveBuild);
		s.setLong(14, buildNum);
		s.setString(15, legaltermsconditions);
		s.setString(16, guid);
		s.setBoolean(17, isdeprecated);
		s.setString(18, priorguids);
		s.setLong(19, filetype);
		setUuid(s, 20, userID);
		setTimestamp(s, 21, lastPublishDate);
		// The insertItem statement takes 25 parameters. The last four are always bound to zero on
		// insert, and updateItem never sets them. updateItemMetrics and resetItemMetrics change
		// some of these columns later.
		s.setLong(22, 0L);
		s.setLong(23, 0L);
		s.setLong(24, 0L);
		s.setLong(25, 0L);
		
		return intToBoolean(s.executeUpdate());
	}
	
	
	
	// ---- Item update ----
	/**
	 * Update an item
	 */
	public boolean updateItem(
			long itemID, 
			long repositoryID, 
			String name, 
			long version, 
			String title, 
			String description, 
			long fileSize, 
			String category, 
			String requirements, 
			String requirementskeyword, 
			String useage, 
			String history, 
			String lastSaveDate, 
			String lastSaveBuild,
			long buildNum, 
			String legaltermsconditions, 
			String guid, 
			boolean isdeprecated, 
			String priorguids, 
			long filetype, 
			UUID userID,
			Date lastPublishDate,
			boolean writesARData
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("updateItem");
		s.setBoolean(23, writesARData);
		s.setLong(1, repositoryID);
		s.setString(2, name);
		s.setLong(3, version);
		s.setString(4, title);
		s.setString(5, description);
		s.setLong(6, fileSize);
		s.setString(7, category);
		s.setString(8, requirements);
		s.setString(9, requirementskeyword);
		s.setString(10, useage);
		s.setString(11, history);
		s.setString(12, lastSaveDate);
		s.setString(13, lastSaveBuild);	
		s.setLong(14, buildNum);
		s.setString(15, legaltermsconditions);
		s.setString(16, guid);
		s.setBoolean(17, isdeprecated);
		s.setString(18, priorguids);
		s.setLong(19, filetype);
		setUuid(s, 20, userID);
		setTimestamp(s, 21, lastPublishDate);
		// The item ID is bound last, after all 21 field values, so it must stay the final
		// placeholder of the updateItem statement. Parameters 1 to 21 share the same order as
		// insertItem.
		s.setLong(22, itemID);
		
		return intToBoolean(s.executeUpdate());
	}
	
	
	
	/**
	 * Delete an item by name
	 */
	public boolean removeItemByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("removeItemByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean updateItemMetrics(
			long totalElapsedTime, 
			long totalCPUTime, 
			long totalPeakMemUsage, 
			long repositoryID, 
			String itemName
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("updateItemMetrics");
		// The item is chosen by repository ID and item name rather than by item ID. The three
		// metric values come first.
		s.setLong(1, totalElapsedTime);
		s.setLong(2, totalCPUTime);
		s.setLong(3, totalPeakMemUsage);
		s.setLong(4, repositoryID);
		s.setString(5, itemName);
		
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean resetItemMetrics(
			long repositoryID, 
			String itemName
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("resetItemMetrics");
		s.setLong(1, repositoryID);
		s.setString(2, itemName);

		return intToBoolean(s.executeUpdate());
	}
	
		
	// ---- Favorites ----
	
	public boolean insertFavoriteItem(
			UUID userID, 
			long itemID,
			Date dateAdded
			) throws SQLException {
		PreparedStatement s = getClearStatement("insertFavoriteItem");
		setUuid(s, 1, userID);
		s.setLong(2, itemID);
		setTimestamp(s, 3, dateAdded);
		return intToBoolean(s.executeUpdate());
	}

	// ---- Repository and item counters: each statement adds its value (1 delta) to a counter of the row (2 id) ----
	private boolean addToCounter(String key, long id, long delta) throws SQLException {
		PreparedStatement s = getClearStatement(key);
		s.setLong(1, delta);
		s.setLong(2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean incrementRepositoryWorkspaceCount(long repositoryID) throws SQLException { return addToCounter("incrementRepositoryWorkspaceCount", repositoryID, 1); }
	public boolean decrementRepositoryWorkspaceCount(long repositoryID) throws SQLException { return addToCounter("incrementRepositoryWorkspaceCount", repositoryID, -1); }
	public boolean incrementRepositoryTemplateCount(long repositoryID) throws SQLException { return addToCounter("incrementRepositoryTemplateCount", repositoryID, 1); }
	public boolean decrementRepositoryTemplateCount(long repositoryID) throws SQLException { return addToCounter("incrementRepositoryTemplateCount", repositoryID, -1); }
	public boolean incrementRepositoryFormatCount(long repositoryID) throws SQLException { return addToCounter("incrementRepositoryFormatCount", repositoryID, 1); }
	public boolean decrementRepositoryFormatCount(long repositoryID) throws SQLException { return addToCounter("incrementRepositoryFormatCount", repositoryID, -1); }
	public boolean incrementRepositoryTransformerCount(long repositoryID) throws SQLException { return addToCounter("incrementRepositoryTransformerCount", repositoryID, 1); }
	public boolean decrementRepositoryTransformerCount(long repositoryID) throws SQLException { return addToCounter("incrementRepositoryTransformerCount", repositoryID, -1); }
	public boolean incrementRepositoryResFileCount(long repositoryID) throws SQLException { return addToCounter("addRepositoryResFileCount", repositoryID, 1); }
	public boolean decrementRepositoryResFileCount(long repositoryID) throws SQLException { return addToCounter("addRepositoryResFileCount", repositoryID, -1); }
	public boolean minusRepositoryResFileCount(long repositoryID, long count) throws SQLException { return addToCounter("addRepositoryResFileCount", repositoryID, -count); }
	public boolean addRepositoryResFileSize(long repositoryID, long size) throws SQLException { return addToCounter("addRepositoryResFileSize", repositoryID, size); }
	public boolean minusRepositoryResFileSize(long repositoryID, long size) throws SQLException { return addToCounter("addRepositoryResFileSize", repositoryID, -size); }
	public boolean incrementItemResFileCount(long itemID) throws SQLException { return addToCounter("addItemResFileCount", itemID, 1); }
	public boolean decrementItemResFileCount(long itemID) throws SQLException { return addToCounter("addItemResFileCount", itemID, -1); }
	public boolean minusItemResFileCount(long itemID, long count) throws SQLException { return addToCounter("addItemResFileCount", itemID, -count); }
	public boolean addItemResFileSize(long itemID, long size) throws SQLException { return addToCounter("addItemResFileSize", itemID, size); }
	public boolean minusItemResFileSize(long itemID, long size) throws SQLException { return addToCounter("addItemResFileSize", itemID, -size); }

	/** Row: 1 total size of the item's resource files, 2 their count. */
	public ResultSet getItemResFileStats(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("getItemResFileStats");
		s.setLong(1, itemID);
		return s.executeQuery();
	}

	/** Row: 1 number of workspaces in all repositories. */
	public ResultSet getNumWorkspaces() throws SQLException {
		PreparedStatement s = getClearStatement("getNumWorkspaces");
		return s.executeQuery();
	}

	public boolean replaceItemMetrics(long repositoryID, String itemName, long totalElapsedTime, long totalCPUTime,
			long totalPeakMemUsage, long totalRuns) throws SQLException {
		PreparedStatement s = getClearStatement("replaceItemMetrics");
		s.setLong(1, totalElapsedTime);
		s.setLong(2, totalCPUTime);
		s.setLong(3, totalPeakMemUsage);
		s.setLong(4, totalRuns);
		s.setLong(5, repositoryID);
		s.setString(6, itemName);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeFavoriteItem(
			UUID userID, 
			long itemID
			) throws SQLException {
		PreparedStatement s = getClearStatement("removeFavoriteItem");
		setUuid(s, 1, userID);
		s.setLong(2, itemID);
		return intToBoolean(s.executeUpdate());
	}
	
	public ResultSet getFavoriteItemSummary(
			UUID userID, 
			long itemID
			) throws SQLException {
		PreparedStatement s = getClearStatement("getFavoriteItemSummary");
		// The item ID comes first here and the user ID second, the reverse of insertFavoriteItem
		// and removeFavoriteItem. The order must follow the getFavoriteItemSummary statement.
		s.setLong(1, itemID);
		setUuid(s, 2, userID);
		return s.executeQuery();
	}
	
	public ResultSet getFavoriteItemSummariesByRepUser(
			long repositoryID, 
			String userName, 
			long startIdx, 
			long numResults
			) throws SQLException {
		if (numResults == 0) {
			return emptyResults();
		}
		
		// The statement key differs from the method name. The count method below uses the matching
		// "ByRepAndUser" key too.
		PreparedStatement s = getLimitPreparedStatement("getFavoriteItemSummariesByRepAndUser", 
				startIdx, numResults, Arrays.asList(new Serializable[]{repositoryID, userName}));
		return s.executeQuery();
	}

	public ResultSet getNumFavoriteItemSummariesByRepUser(
			long repositoryID, 
			String userName
			) throws SQLException {
		PreparedStatement s = getClearStatement("getNumFavoriteItemSummariesByRepAndUser");
		s.setLong(1, repositoryID);
		s.setString(2, userName);
		return s.executeQuery();
	}
	

	public ResultSet getFavoriteItemSummariesByUser(
			String userName, 
			long startIdx, 
			long numResults
			) throws SQLException {
		
		if (numResults == 0) {
			return emptyResults();
		}
		
		PreparedStatement s = getLimitPreparedStatement("getFavoriteItemSummariesByUser", 
				startIdx, numResults, userName);
		return s.executeQuery();
	}

	public ResultSet getNumFavoriteItemSummariesByUser(
			String userName
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getNumFavoriteItemSummariesByUser");
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	
	// ----- Item Version -----
	public boolean insertItemVersion(
			long repositoryID, 
			String name, 
			long version, 
			String title, 
			String description, 
			long fileSize, 
			String category, 
			String requirements, 
			String requirementskeyword, 
			String useage, 
			String history,
			String lastSaveDate, 
			String lastSaveBuild, 
			long buildNum, 
			String legaltermsconditions, 
			String guid, 
			boolean isdeprecated, 
			String priorguids, 
			long filetype,
			UUID userID, 
			Date lastPublishDate
	) throws SQLException {
		
		// Same field order as insertItem for parameters 1 to 21.
		PreparedStatement s = getClearStatement("insertItemVersion");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		s.setLong(3, version);
		s.setString(4, title);
		s.setString(5, description);
		s.setLong(6, fileSize);
		s.setString(7, category);
		s.setString(8, requirements);
		s.setString(9, requirementskeyword);
		s.setString(10, useage);
		s.setString(11, history);
		s.setString(12, lastSaveDate);
		s.setString(13, lastSaveBuild);
		s.setLong(14, buildNum);
		s.setString(15, legaltermsconditions);
		s.setString(16, guid);
		s.setBoolean(17, isdeprecated);
		s.setString(18, priorguids);
		s.setLong(19, filetype);
		setUuid(s, 20, userID);
		setTimestamp(s, 21, lastPublishDate);
		
		// Unlike insertItem, this statement binds only 21 parameters, with no trailing zero
		// values.
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeItemVersionByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("removeItemVersionByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return intToBoolean(s.executeUpdate());
	}
	
	public ResultSet getItemVersionByName(
			long repositoryID, 
			String name
			) throws SQLException {

		PreparedStatement s = getClearStatement("getItemVersionByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	
	// ---- Item validation ----
	
	public ResultSet getItemNameCaseInsensitive(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemNameCaseInsensitive");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	public ResultSet getItemNameAndRepositoryByID(
			long itemID
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemNameAndRepositoryByID");
		s.setLong(1, itemID);
		return s.executeQuery();
	}
	
	public String getItemThumbnail(
			long repositoryID, 
			String itemName
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemThumbnail");
		s.setLong(1, repositoryID);
		s.setString(2, itemName);
		try (ResultSet results = s.executeQuery()) {
			// An empty string comes back both when no row matches and when the stored thumbnail is
			// null, so a caller cannot tell the two apart.
			return (results.next()) ? StringUtils.defaultString(results.getString(1)) : "";
		}
	}
	
	public void updateItemThumbnail(
			long repositoryID, 
			String itemName, 
			String thumbnail
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("updateItemThumbnail");
		s.setString(1, thumbnail);
		s.setLong(2, repositoryID);
		s.setString(3, itemName);
		// The update count is discarded. A repository and name that match nothing give no signal
		// to the caller.
		s.executeUpdate();
	}




	// ----- Item Properties -----
	public ResultSet getItemPropID(
			long itemID, 
			String category, 
			String name
			) throws SQLException {
		
		// The statement key differs from the method name, and the call returns the raw result set
		// for the caller to read.
		PreparedStatement s = getClearStatement("getItemPropIDByIDCategoryName");
		s.setLong(1, itemID);
		s.setString(2, category);
		s.setString(3, name);

		return s.executeQuery();
	}
	
	public Collection<IFMEProperty> getItemPropsByIDCategory(
			long itemID,
			String category) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemPropsByIDCategory");
		s.setLong(1, itemID);
		s.setString(2, category);
		
		try (ResultSet results = s.executeQuery()) {
			// The result set is consumed into an accessor, and only the properties stored under
			// the requested category are returned from it.
			return getPropertyAccessorHelper(results).getAllPropertyObjects(category);
		}
		
	}
	
	
	public ResultSet getItemProp(
			long itemId, 
			String category, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemProp");
		s.setLong(1, itemId);
		s.setString(2, category);
		s.setString(3, name);

		return s.executeQuery();
	}
	
	public IFMEPropertyAccessor getItemPropsByID(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("getItemPropsByID");
		s.setLong(1, itemID);
		try (ResultSet results = s.executeQuery()) {
			// try-with-resources closes the result set once the accessor is built. The returned
			// accessor no longer depends on it.
			return getPropertyAccessorHelper(results);
		}
	}
	
	
	/**
	 * This reads the result set to its end but leaves it open. Callers close it.
	 */
	private IFMEPropertyAccessor getPropertyAccessorHelper(
			ResultSet rsProperties
			) throws SQLException {
		FMEPropertyAccessor propertyAccessor = new FMEPropertyAccessor();
		
		while (rsProperties.next()) {
			propertyAccessor.setProperty(getPropertyHelper(rsProperties));
		}
				
		return propertyAccessor;
	}
	
	private IFMEProperty getPropertyHelper(
			ResultSet rsProperty
			) throws SQLException {
		// Every query whose rows come through here must put the four property fields in columns 2
		// to 5, in the order the FMEProperty constructor takes them. Column 1 is never read.
		return new FMEProperty(
				rsProperty.getString(2),
				rsProperty.getString(3),
				rsProperty.getString(4),
				rsProperty.getString(5));
	}
	
	public boolean insertItemProp(
			long itemID, 
			String propCategory, 
			String propName, 
			String propValue, 
			String propAttribs
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("insertItemProp");
		s.setLong(1, itemID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs);
		
		return intToBoolean(s.executeUpdate());
	}


	/* Update an item property in the db.
	 * 
	 * @param	propID			
	 * @param	itemID			
	 * @param	propCategory	
	 * @param	propName		
	 * @param	propValue		
	 * @param	propAttribs		
	 * 
	 * @return	boolean indicating true if the record was updated, false otherwise. 
	 */
	public boolean updateItemProp(long propID, long itemID, String propCategory, String propName, String propValue, String propAttribs) throws SQLException {
		// Values are bound in placeholder order, not signature order. The row key propID comes
		// first in the signature but goes last, at index 6, after the five column values.
		PreparedStatement s = getClearStatement("updateItemProp");
		s.setLong(1, itemID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs);
		s.setLong(6, propID);
		// The affected-row count from executeUpdate goes through intToBoolean. A key that matches
		// no row gives a count of 0, not an exception.
		return intToBoolean(s.executeUpdate());
	}

	/* Delete an item's props.
	 * 
	 * @param	itemID			
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteItemPropsByID(long itemID) throws SQLException {
		// This may affect many rows, every prop of the item, so the count can exceed 1. An item
		// with no props gives 0.
		PreparedStatement s = getClearStatement("deleteItemPropsByID");
		s.setLong(1, itemID);
		return intToBoolean(s.executeUpdate());
	}

	/* Delete an item's props filtered by ID and category name.
	 * 
	 * @param	itemID			
	 * @param	category		
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteItemPropsByIDCategory(long itemID, String category) throws SQLException {
		// This narrows the delete to one category of the item. Props in other categories of the
		// same item are left alone.
		PreparedStatement s = getClearStatement("deleteItemPropsByIDCategory");
		s.setLong(1, itemID);
		s.setString(2, category);
		return intToBoolean(s.executeUpdate());
	}

	/* Get an item resource ID by the names of its repository, item and resource.
	 * 
	 * @param	repositoryName
	 * @param	itemName		
	 * @param	itemResourceName		
	 * 
	 * @return	ResultSet containing the Item Resource ID
	 */
	public ResultSet getItemResIDByName(String repositoryName, String itemName, String itemResourceName) throws SQLException {
		// Bind order is repository, item, then resource name. Only the ID comes back here;
		// getItemResByName returns the full column data for the same key.
		PreparedStatement s = getClearStatement("getItemResIDByName");
		s.setString(1, repositoryName);
		s.setString(2, itemName);
		s.setString(3, itemResourceName);
		return s.executeQuery();
	}

	/* Get an item resource by the names of its repository, item and resource.
	 * 
	 * @param	repositoryName
	 * @param	itemName		
	 * @param	itemResourceName		
	 * 
	 * @return	ResultSet containing the Item Resource column data. 
	 */
	public ResultSet getItemResByName(String repositoryName, String itemName, String itemResourceName) throws SQLException {
		PreparedStatement s = getClearStatement("getItemResByName");
		s.setString(1, repositoryName);
		s.setString(2, itemName);
		s.setString(3, itemResourceName);
		return s.executeQuery();
	}

	/* Get all the resources for an item.
	 * 
	 * @param	itemID			
	 * 
	 * @return	ResultSet containing the Item Resource column data. 
	 */
	public ResultSet getItemResAll(long itemID) throws SQLException {
		// All resources of the item come back as one open ResultSet, and the caller must close it.
		// An item with no resources gives an empty set, not null.
		PreparedStatement s = getClearStatement("getItemResAll");
		s.setLong(1, itemID);
		return s.executeQuery();
	}

	/* Insert a new item resource in the db.
	 * 
	 * @param	itemID		unique ID of the parent item		
	 * @param	name		name of resource		
	 * @param	description	description of resource
	 * @param	fileSize	resource resource size in bytes
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise. 
	 */
	public boolean insertItemRes(long itemID, String name, String description, long fileSize) throws SQLException {
		// fileSize is bound with setLong, so sizes past the int range of about 2 GB are kept
		// intact.
		PreparedStatement s = getClearStatement("insertItemRes");
		s.setLong(1, itemID);
		s.setString(2, name);
		s.setString(3, description);
		s.setLong(4, fileSize);
		return intToBoolean(s.executeUpdate());
	}

	/* Update an item resource in the db.
	 * 
	 * @param	itemResourceID		item resource ID to be updated		
	 * @param	itemID				unique ID of the parent item		
	 * @param	name				name of resource		
	 * @param	description			description of resource
	 * @param	fileSize			resource resource size in bytes
	 * 
	 * @return	boolean indicating true if the record was updated, false otherwise. 
	 */
	public boolean updateItemResByID(long itemResourceID, long itemID, String name, String description, long fileSize) throws SQLException {
		// The resource being updated is identified by index 5, bound last. Indices 1 to 4 carry
		// the new column values, including the parent itemID.
		PreparedStatement s = getClearStatement("updateItemResByID");
		s.setLong(1, itemID);
		s.setString(2, name);
		s.setString(3, description);
		s.setLong(4, fileSize);
		s.setLong(5, itemResourceID);
		return intToBoolean(s.executeUpdate());
	}

	/* Update an item resource file size in the db.
	 * 
	 * @param	itemResourceId		item resource ID to be updated		
	 * @param	fileSize			resource resource size in bytes
	 * 
	 * @return	boolean indicating true if the record was updated, false otherwise. 
	 */
	public boolean updateItemResFileSize(long itemResourceId, long fileSize) throws SQLException {
		// The new size goes first and the row key second, which is the reverse of the parameter
		// order.
		PreparedStatement s = getClearStatement("updateItemResFileSize");
		s.setLong(1, fileSize);
		s.setLong(2, itemResourceId);
		return intToBoolean(s.executeUpdate());
	}

	/* Remove an item resource in the db.
	 * 
	 * @param	itemResourceID		item resource ID to be removed		
	 *
	 * @return	boolean indicating true if the record was removed, false otherwise. 
	 */
	public boolean removeItemResByID(long itemResourceID) throws SQLException {
		PreparedStatement s = getClearStatement("removeItemResByID");
		s.setLong(1, itemResourceID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get an existing item resource ID by case-insensitive comparison.
	 * 
	 * @param	repositoryName
	 * @param	itemName		
	 * @param	itemResourceName		
	 * 
	 * @return	ResultSet containing the Item Resource ID
	 */
	public ResultSet getItemResNameCaseInsensitive(String repositoryName, String itemName, String itemResourceName) throws SQLException {
		// Any case folding belongs to the keyed statement. The three names are bound exactly as
		// given.
		PreparedStatement s = getClearStatement("getItemResNameCaseInsensitive");
		s.setString(1, repositoryName);
		s.setString(2, itemName);
		s.setString(3, itemResourceName);
		return s.executeQuery();
	}

	/* Get a service by repository and name.
	 * 
	 * @param	repositoryID	
	 * @param	itemName		
	 * @param	serviceName		
	 * 
	 * @return	ResultSet containing the service column data. 
	 */
	public ResultSet getItemServiceByName(long repositoryID, String itemName, String serviceName) throws SQLException {
		// The repository is given by its numeric ID here, whereas getItemRegistrations takes the
		// repository name.
		PreparedStatement s = getClearStatement("getItemServiceByName");
		s.setLong(1, repositoryID);
		s.setString(2, itemName);
		s.setString(3, serviceName);
		return s.executeQuery();
	}	

	/* Get a service by its ID.
	 * 
	 * @param	workspaceID		ID of the workspace that the service belongs to.	
	 * @param	serviceID			
	 * 
	 * @return	ResultSet containing the service column data. 
	 */
	public ResultSet getItemServiceByID(long workspaceID, long serviceID) throws SQLException {
		// Both IDs are bound, so a service ID only matches within the given workspace.
		PreparedStatement s = getClearStatement("getItemServiceByID");
		s.setLong(1, workspaceID);
		s.setLong(2, serviceID);
		return s.executeQuery();
	}

	/* Get a list of all services of a particular type.
	 * 
	 * @param	repositoryID	
	 * @param	filetype		
	 * 
	 * @return	ResultSet containing the service column data. 
	 */
	public ResultSet getItemServicesAllByType(long repositoryID, long filetype) throws SQLException {
		PreparedStatement s = getClearStatement("getItemServicesAllByType");
		s.setLong(1, repositoryID);
		s.setLong(2, filetype);
		return s.executeQuery();
	}

	/* Get the services registered for a particular item.
	 * 
	 * @param	repositoryID	
	 * @param	itemName
	 * 
	 * @return	ResultSet containing the service column data. 
	 */
	public ResultSet getItemServicesAllByItemName(long repositoryID, String itemName) throws SQLException {
		PreparedStatement s = getClearStatement("getItemServicesAllByItemName");
		s.setLong(1, repositoryID);
		s.setString(2, itemName);
		return s.executeQuery();
	}

	/* Get a list of all items of a particular type registered for the given service.
	 * 
	 * @param	serviceID	
	 * @param	fileType		
	 * 
	 * @return	ResultSet containing the registered item data. 
	 */
	public ResultSet getRegisteredItemsByType(long serviceID, long fileType) throws SQLException {
		PreparedStatement s = getClearStatement("getRegisteredItemsByType");
		s.setLong(1, serviceID);
		s.setLong(2, fileType);
		return s.executeQuery();
	}

	/* Get a list of all the items registered for the given service.
	 * 
	 * @param	serviceID			
	 * 
	 * @return	ResultSet containing the registered item data. 
	 */
	public ResultSet getAllRegisteredItems(long serviceID) throws SQLException {
		PreparedStatement s = getClearStatement("getAllRegisteredItems");
		s.setLong(1, serviceID);
		return s.executeQuery();
	}

	/* Get the list of services registered for a particular item.
	 * 
	 * @param	repositoryName	
	 * @param	fileType		
	 * @param	itemName		
	 * 
	 * @return	ResultSet containing the service registration column data. 
	 */
	public ResultSet getItemRegistrations(String repositoryName, long fileType, String itemName) throws SQLException {
		// The string and long types alternate: name at 1, fileType at 2, item name at 3. Swapping
		// them changes the setter each index needs.
		PreparedStatement s = getClearStatement("getItemRegistrations");
		s.setString(1, repositoryName);
		s.setLong(2, fileType);
		s.setString(3, itemName);
		return s.executeQuery();
	}

	/* Get a list of minimal summaries of services registered for a particular item.
	 * 
	 * @param	itemID			
	 * 
	 * @return	ResultSet containing the service registration column data. 
	 */
	public ResultSet getServiceSummariesByItemID(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("getServiceSummariesByItemID");
		s.setLong(1, itemID);
		return s.executeQuery();
	}	

	/* Register a service for an item.
	 * 
	 * @param	itemID			
	 * @param	serviceID 		
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise. 
	 */
	public boolean insertItemService(long itemID, long serviceID) throws SQLException {
		// Inserting a pair that already exists is handled by the statement and the database;
		// nothing here checks for it first.
		PreparedStatement s = getClearStatement("insertItemService");
		s.setLong(1, itemID);
		s.setLong(2, serviceID);
		return intToBoolean(s.executeUpdate());
	}

	/* Delete a service registration for an item.
	 * 
	 * @param	itemID			
	 * @param	serviceID 		
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteItemService(long itemID, long serviceID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteItemService");
		s.setLong(1, itemID);
		s.setLong(2, serviceID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a list of datasets for the given workspace.
	 *
	 * @param	workspaceID		ID of the workspace that the datasets belongs to.
	 *
	 * @return	ResultSet containing the dataset column data.
	 */
	public ResultSet getDatasets(long workspaceID) throws SQLException {
		PreparedStatement s = getClearStatement("getDatasets");
		s.setLong(1, workspaceID);
		return s.executeQuery();
	}

	/* Insert a new dataset in the db.
	 * 
	 * @param	itemID			
	 * @param	name 		
	 * @param	location		
	 * @param	format		
	 * @param	isSource		
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise. 
	 */
	public boolean insertDataset(long itemID, String name, String location, String format, boolean isSource) throws SQLException {
		// isSource is bound with setBoolean at index 5, so the column must accept a JDBC boolean.
		PreparedStatement s = getClearStatement("insertDataset");
		s.setLong(1, itemID);
		s.setString(2, name);
		s.setString(3, location);
		s.setString(4, format);
		s.setBoolean(5, isSource);
		return intToBoolean(s.executeUpdate());
	}

	/* Delete an item's dataset records.
	 * 
	 * @param	itemID			
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteDatasets(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteDatasets");
		s.setLong(1, itemID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a property accessor for datasets. 
	 * 
	 * @param	datasetID	the ID of the dataset 
	 * 
	 * @return	an accessor to the properties
	 */
	public IFMEPropertyAccessor getDatasetPropsByID(long datasetID) throws SQLException {
		// The ResultSet is closed when the try block ends. getPropertyAccessorHelper must copy
		// everything it needs before returning, because the returned accessor cannot read from
		// results afterwards.
		PreparedStatement s = getClearStatement("getDatasetPropsByID");
		s.setLong(1, datasetID);
		try (ResultSet results = s.executeQuery()) {
			return getPropertyAccessorHelper(results);
		}
	}

	/* Insert a new dataset property, stored as a text value, in the db.
	 * @param	datasetID	the dataset the property belongs to
	 * @param	propCategory	category the property belongs to.	
	 * @param	propName	name of the property	
	 * @param	propValue	the property value.
	 * @param	propAttribs	attributes of the property.
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise.
	 */
	public boolean insertDatasetProp(long datasetID, String propCategory, String propName, String propValue, String propAttribs) throws SQLException {
		PreparedStatement s = getClearStatement("insertDatasetProp");
		s.setLong(1, datasetID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs); 
		return intToBoolean(s.executeUpdate());
	}
	/* Delete a datasets's props.
	 * 
	 * @param	datasetID			
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteDatasetPropsByID(long datasetID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteDatasetPropsByID");
		s.setLong(1, datasetID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a list of parameters for the given item.
	 * 
	 * @param	itemID		ID of the item that the parameters belong to.
	 * 
	 * @return	ResultSet containing the parameter column data. 
	 */
	public ResultSet getParameters(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("getParameters");
		s.setLong(1, itemID);
		return s.executeQuery();
	}

	/* Insert a new parameter in the db.
	 * 
	 * @param	itemID			
	 * @param	name 		
	 * @param	description		
	 * @param	defaultVal		
	 * @param	paramType		
	 * @param	optionsType		
	 * @param	options		
	 * @param	isOptional		
	 * @param	guiline		
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise. 
	 */
	public boolean insertParameter(long itemID, String name, String description, String defaultVal, String paramType, String optionsType, String options, boolean isOptional, String guiline) throws SQLException {
		// Nine placeholders are bound in signature order. isOptional is the only non-string value
		// after itemID, at index 8.
		PreparedStatement s = getClearStatement("insertParameter");
		s.setLong(1, itemID);
		s.setString(2, name);
		s.setString(3, description);
		s.setString(4, defaultVal);
		s.setString(5, paramType);
		s.setString(6, optionsType);
		s.setString(7, options);
		s.setBoolean(8, isOptional);
		s.setString(9, guiline);
		return intToBoolean(s.executeUpdate());
	}

	/* Delete an item's parameter records.
	 * 
	 * @param	itemID			
	 * 
	 * @return	boolean indicating true if the records were deleted, false otherwise. 
	 */
	public boolean deleteParameters(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteParameters");
		s.setLong(1, itemID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a list of feature types for the given dataset.
	 * 
	 * @param	datasetID		ID of the dataset that the feature type belongs to.
	 *
	 * @return	ResultSet containing the feature type column data.
	 */
	public ResultSet getFeatureTypes(long datasetID) throws SQLException {
		PreparedStatement s = getClearStatement("getFeatureTypes");
		s.setLong(1, datasetID);
		return s.executeQuery();
	}

	/* Insert a new feature type in the db.
	 * 
	 * @param	datasetID	the dataset the feature type belongs to.
	 * @param	name		the name of the feature type.
	 * @param	description the description of the feature type.
	 *
	 * @return	boolean indicating true if the record was inserted, false otherwise.
	 */
	public boolean insertFeatureType(long datasetID, String name, String description) throws SQLException {
		PreparedStatement s = getClearStatement("insertFeatureType");
		s.setLong(1, datasetID);
		s.setString(2, name);
		s.setString(3, description);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a property accessor for feature types. 
	 * 
	 * @param	featureTypeID	the ID of the feature type  
	 * 
	 * @return	an accessor to the properties
	 */
	public IFMEPropertyAccessor getFeatureTypePropsByID(long featureTypeID) throws SQLException {
		PreparedStatement s = getClearStatement("getFeatureTypePropsByID");
		s.setLong(1, featureTypeID);
		// As in getDatasetPropsByID, the accessor must be fully built before the try block closes
		// results.
		try (ResultSet results = s.executeQuery()) {
			return getPropertyAccessorHelper(results);		
		}
	}

	/* Insert a new feature type property, stored as a text value, in the db.
	 * @param	featureTypeID		the feature type the property belongs to
	 * @param	propCategory	category the property belongs to.	
	 * @param	propName	name of the property	
	 * @param	propValue	the property value.
	 * @param	propAttribs	attributes of the property.
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise.
	 */
	public boolean insertFeatureTypeProp(long featureTypeID, String propCategory, String propName, String propValue, String propAttribs) throws SQLException {
		PreparedStatement s = getClearStatement("insertFeatureTypeProp");
		s.setLong(1, featureTypeID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs); 
		return intToBoolean(s.executeUpdate());
	}
	/* Delete a feature type's props.
	 * 
	 * @param	featureTypeID			
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteFeatureTypePropsByID(long featureTypeID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteFeatureTypePropsByID");
		s.setLong(1, featureTypeID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a list of attributes for the given feature type.
	 * 
	 * @param	featureTypeID		ID of the feature type that the attributes belong to.
	 *
	 * @return	ResultSet containing the attribute column data.
	 */
	public ResultSet getAttributes(long featureTypeID) throws SQLException {
		PreparedStatement s = getClearStatement("getAttributes");
		s.setLong(1, featureTypeID);
		return s.executeQuery();
	}

	/* Insert a new attribute in the db.
	 * 
	 * @param	featureTypeID	the feature type the attribute belongs to
	 * @param	name			the name of the attribute.
	 * @param	fmeType			the attribute type
	 * @param	width			the width
	 * @param	decimals		the number of decimals
	 *
	 * @return	boolean indicating true if the record was inserted, false otherwise.
	 */
	public boolean insertAttribute(long featureTypeID, String fmeType, int width, int decimals, String name) throws SQLException {
		// The bind order is featureTypeID, fmeType, width, decimals, name, which matches the
		// signature but not the order in the comment above. Width and decimals are int values.
		PreparedStatement s = getClearStatement("insertAttribute");
		s.setLong(1, featureTypeID);
		s.setString(2, fmeType);
		s.setInt(3, width);
		s.setInt(4, decimals);
		s.setString(5, name);
		return intToBoolean(s.executeUpdate());
	}

	/*
	 * Returns the UUID of a user account with a given name.
	 *
	 * @param name the user account's name as a string.
	 *
	 * @return Optional.of(the UUID of the user account with this name)
	 *         or Optional.empty() if the user account doesn't exist
	 */
	public Optional<UUID> getUserAccountID(String name) throws SQLException {
		// The statement key is getUserAccountIDByName, not the method name. Only the first row is
		// read; any further matching rows are ignored.
		final PreparedStatement s = getClearStatement("getUserAccountIDByName");
		s.setString(1, name);
		try (ResultSet rs = s.executeQuery()) {
			// Optional.of rejects null. A row whose UUID reads as null raises NullPointerException
			// rather than giving Optional.empty().
			return rs.next()
				? Optional.of(getUuid(rs, 1))
				: Optional.empty();
		}
	}

	/*
	 * Returns a user account's name given its UUID.
	 *
	 * @param userID the user account's ID
	 *
	 * @return Optional.of(the user account's name as a string)
	 *         or Optional.empty() if the user account doesn't exist
	 */
	public Optional<String> getUserAccountName(UUID userID) throws SQLException {
		final PreparedStatement s = getClearStatement("getUserAccountNameByID");
		// The UUID is bound through setUuid, not setString, so its column encoding is decided in
		// one place.
		setUuid(s, 1, userID);
		try (ResultSet rs = s.executeQuery()) {
			return rs.next()
				? Optional.of(rs.getString(1))
				: Optional.empty();
		}
	}

	/* Get a case-insensitive username.
	 * 
	 * @param	username	
	 * 
	 * @return	ResultSet containing the user account name.
	 */
	public ResultSet getEnabledUserAccountNameByNameCaseInsensitive(String username) throws SQLException {
		PreparedStatement s = getClearStatement("getEnabledUserAccountNameByNameCaseInsensitive");
		s.setString(1, username);
		return s.executeQuery();
	}

	/* Get the ID for a case-insensitive username.
	 *
	 * @param	username
	 *
	 * @return	Optional.of(the UUID matching this username)
	 *          or Optional.empty if it does not exist
	 */
	public Optional<UUID> getEnabledUserAccountIDByNameCaseInsensitive(String username) throws SQLException {
		PreparedStatement s = getClearStatement("getEnabledUserAccountIDByNameCaseInsensitive");
		s.setString(1, username);
		// The result is closed before returning. Only the first match is used when the
		// case-insensitive comparison hits several accounts.
		try (ResultSet rs = s.executeQuery()) {
			return rs.next()
				? Optional.of(getUuid(rs, 1))
				: Optional.empty();
		}
	}

	/* Get the ID for a case-insensitive username.
	 * 
	 * @param	username	
	 * 
	 * @return	ResultSet containing the user account id.
	 */
	public ResultSet getUserAccountIDByNameCaseInsensitive(String username) throws SQLException {
		PreparedStatement s = getClearStatement("getUserAccountIDByNameCaseInsensitive");
		s.setString(1, username);
		return s.executeQuery();
	}

	/* Helper function for getUserAccountIDByNameCaseInsensitive. 
	 * 
	 * @param	userName	
	 * 
	 * @return	boolean indicating whether the username exists. 
	 */
	public boolean userAccountExistsCaseInsensitiveHelper(String userName) throws SQLException {
		// This returns true when at least one row matches, and closes the ResultSet either way.
		try (ResultSet results = getUserAccountIDByNameCaseInsensitive(userName)) {
			return results.next();
		}
	}

	/*
	 * Returns the UUID of the role associated with a role name.
	 *
	 * @param name the name of the role
	 *
	 * @return Optional.of(the role's UUID) or Optional.empty() if the
	 *         user role doesn't exist.
	 */
	public Optional<UUID> getUserRoleIDByName(String name) throws SQLException {
		final PreparedStatement s = getClearStatement("getUserRoleIDByName");
		s.setString(1, name);
		try (ResultSet rs = s.executeQuery()) {
			// This has the same first-row-only and non-null rules as getUserAccountID.
			return rs.next()
				? Optional.of(getUuid(rs, 1))
				: Optional.empty();
		}
	}

	/*
	 * Returns the name of the user role given its UUID.
	 *
	 * @param id the user role's UUID
	 *
	 * @return Optional of (the user role's name) or Optional.empty() if the
	 *         user role does not exist.
	 */
	public Optional<String> getUserRoleNameByID(UUID id) throws SQLException {
		final PreparedStatement s = getClearStatement("getUserRoleNameByID");
		setUuid(s, 1, id);
		try (ResultSet rs = s.executeQuery()) {
			return rs.next()
				? Optional.of(rs.getString(1))
				: Optional.empty();
		}
	}

	/* Get the ID for a permission token name.
	 * 
	 * @param	name	
	 * 
	 * @return	ResultSet containing the permission id.
	 */
	public ResultSet getPermissionIDByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getPermissionIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	/* Get the ID for an action name.
	 * 
	 * @param	name	
	 * 
	 * @return	ResultSet containing the action id.
	 */
	public ResultSet getActionIDByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getActionIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	/* Get the ID for an application resource 
	 * 
	 * @param	category	
	 * @param	name	
	 * 
	 * @return	ResultSet containing the id.
	 */
	public ResultSet getApplicationResourceIDByName(String category, String name) throws SQLException {
		// The statement key is getAppResourceIDByName, shorter than the method name.
		PreparedStatement s = getClearStatement("getAppResourceIDByName");
		s.setString(1, category);
		s.setString(2, name);
		return s.executeQuery();
	}

	/**
	 * Unlike getUserAccount, this returns null, not an empty Optional, when no account has this
	 * name.
	 */
	@Deprecated
	public IFMEUserAccount getUserAccountHelper(String userName) throws SQLException {
		final PreparedStatement s = getClearStatement("getUserAccountByName");
		s.setString(1, userName);
		try (ResultSet rs = s.executeQuery()) {
			// orElse(null) turns a missing account into null for callers of this older form.
			return getUserAccountHelper(rs).orElse(null);
		}
	}

	/* Get a user account by ID.
	 *
	 * @param id           the user's UUID
	 *
	 * @return	Optional of IFMEUserAccount if the record exists (or Optional.empty() if not)
	 */
	public Optional<IFMEUserAccount> getUserAccount(UUID id) throws SQLException {
		// This has the same column layout as the lookup by name, so both share
		// getUserAccountHelper.
		final PreparedStatement s = getClearStatement("getUserAccountByID");
		setUuid(s, 1, id);
		try (ResultSet results = s.executeQuery()) {
			return getUserAccountHelper(results);
		}
	}

	/**
	 * The helper reads only the first row. An empty result gives Optional.empty(), and any later
	 * rows are ignored. The column indices 1 to 12 are tied to the SELECT lists of both
	 * getUserAccountByName and getUserAccountByID.
	 */
	private Optional<IFMEUserAccount> getUserAccountHelper(ResultSet rs) throws SQLException {
		if (!rs.next()) {
			return Optional.empty();
		}
		// The account type is read first from column 12 because the constructor needs it.
		final FMEUserAccountType type = FMEUserAccountType.convertType(rs.getInt(12));
		// The constructor gets "" for its fourth argument. The stored hash from column 4 is
		// applied afterwards through setPasswordHash.
		final FMEUserAccount userAccount = new FMEUserAccount(getUuid(rs, 1), rs.getString(2), "", type);

		userAccount.setFullName(rs.getString(3));
		// This runs a second query while rs is still open, keyed by the name read from column 2.
		// Roles are matched by name, not by the UUID from column 1.
		userAccount.setAssignedUserRoles(getAssignedUserRolesHelper(userAccount.getUserName()));
		userAccount.setPasswordHash(rs.getString(4));
		userAccount.setUid(rs.getString(5));
		userAccount.setVersion(rs.getInt(6));
		userAccount.setEmail(rs.getString(7));
		userAccount.setIsEnabled(rs.getBoolean(8));
		userAccount.setIsSharingEnabled(rs.getBoolean(9));
		userAccount.setPasswordModifiedDate(rs.getTimestamp(10));
		userAccount.setIsPasswordChangeNeeded(rs.getBoolean(11));

		return Optional.of(userAccount);
	}

	/**
	 * Get the assigned user role name list.
	 *
	 * @param	userName	the user whose roles are looked up.
	 * @return	List of assigned role names
	 */
	public List<String> getAssignedUserRolesHelper(String userName) throws SQLException {
		// The list keeps the query's row order and any duplicates. A user with no roles gives an
		// empty list.
		try (ResultSet rs = getAssignedUserRolesByUserName(userName)) {
			List<String> assignedRoleNames = new ArrayList<>();
			while (rs.next()) {
				assignedRoleNames.add(rs.getString(1));
			}
			return assignedRoleNames;
		}
	}

	/* Get a user role.
	 * 
	 * @param	roleName	
	 * 
	 * @return	ResultSet containing the role data.
	 */
	public ResultSet getUserRoleByName(String roleName) throws SQLException {
		PreparedStatement s = getClearStatement("getUserRoleByName");
		s.setString(1, roleName);
		return s.executeQuery();
	}

	/*
	 * Returns a ResultSet containing the role data for a particular
	 * role's UUID.
	 *
	 * @param id the role's UUID
	 *
	 * @return a ResultSet corresponding to the role
	 */
	public ResultSet getUserRoleByID(UUID id) throws SQLException {
		// The role UUID is bound through setUuid, the same way as in getUserRoleNameByID.
		final PreparedStatement s = getClearStatement("getUserRoleByID");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	/* Get an application resource.
	 * 
	 * @param	category	
	 * @param	name	
	 * 
	 * @return	ResultSet containing the resource data.
	 */
	public ResultSet getApplicationResourceByName(String category, String name) throws SQLException {
		PreparedStatement s = getClearStatement("getAppResourceByName");
		s.setString(1, category);
		s.setString(2, name);
		return s.executeQuery();
	}

	/**
	 * Get the owner of an application resource
	 *
	 * @param category   category of resource
	 * @param name       name of resource
	 *
	 * @return The resource's owner as an Optional, or Optional.empty()
	 */
	public Optional<UUID> getApplicationResourceOwnerByName(String category, String name) throws SQLException {
		// The owner is taken from column 6 of getAppResourceByName. A missing resource gives
		// Optional.empty(), and a null owner value fails in Optional.of.
		try (final ResultSet results = getApplicationResourceByName(category, name)) {
			return !results.next() ? Optional.empty() : Optional.of(getUuid(results, 6));
		}
	}

	/**
	 * Get the azure ad user id link for a provided id
	 *
	 * @param azureUserId   the azure ad user's id
	 *
	 * @return ResultSet containing the user's azure userID
	 */
	public ResultSet getAzureADUserLinkById(UUID azureUserId) throws SQLException {
		// The statement key is getUserLinkByAzureADUserId, which differs from the method name.
		PreparedStatement s = getClearStatement("getUserLinkByAzureADUserId");
		setUuid(s, 1, azureUserId);
		return s.executeQuery();
	}	

	/* Get an application resource by name and owner
	 * 
	 * @param	owner UUID of the owner	
	 * @param	category	
	 * @param	name	
	 * 
	 * @return	ResultSet containing the resource data.
	 */
	public ResultSet getApplicationResourceByName(UUID owner, String category, String name) throws SQLException {
		// The owner is bound last, at index 3, after category and name, even though it comes first
		// in the signature.
		PreparedStatement s = getClearStatement("getAppResourceByNameAndOwner");
		s.setString(1, category);
		s.setString(2, name);
		setUuid(s, 3, owner);
		return s.executeQuery();
	}

	/* Get an email address by name.
	 * 
	 * @param	username	
	 * 
	 * @return	ResultSet containing the email.
	 */
	public ResultSet getEmailByUsername(String username) throws SQLException {
		PreparedStatement s = getClearStatement("getEmailByUsername");
		s.setString(1, username);
		return s.executeQuery();
	}


  /**
   * Inserts an existing user account into memdb.
   *
   * @param userAccountID User account id
   * @param passwordModifiedDate Date that the account's password was last changed
   * @param type Account type
   * @throws SQLException When something goes wrong with database
   */
  public void addUserAccount(UUID userAccountID, String userName, String userPassword, String uid, int version, String fullName, String email, boolean isEnabled, boolean isSharingEnabled, Date passwordModifiedDate, boolean isPasswordChangeNeeded, FMEUserAccountType type) throws SQLException {
    // Parameter indexes follow the placeholder order of "addUserAccount". Adding or moving a
    // column there means renumbering every setter below.
    final PreparedStatement s = getClearStatement("addUserAccount");
    setUuid(s, 1, userAccountID);
    s.setString(2, userName);
    s.setString(3, userPassword);
    s.setString(4, uid);
    s.setInt(5, version);
    s.setString(6, fullName);
    s.setString(7, email);
    s.setBoolean(8, isEnabled);
    s.setBoolean(9, isSharingEnabled);
    // passwordModifiedDate must not be null. getTime() runs before the insert, so a null date
    // throws NullPointerException and no row is written. The Timestamp carries the Date's
    // millisecond value unchanged.
    s.setTimestamp(10, new Timestamp(passwordModifiedDate.getTime()));
    s.setBoolean(11, isPasswordChangeNeeded);
    // type must not be null. It is stored as its asInteger() code, so that mapping must stay
    // stable for rows already written to keep their meaning.
    s.setInt(12, type.asInteger());
    s.executeUpdate();
  }

  /**
   * Inserts an existing user role into memdb.
   *
   * @param roleID User role id
   * @param roleName User role name
   * @param type User role type (i.e. what this role is allowed to configure)
   * @throws SQLException When something goes wrong with database
   */
  public void addUserRole(UUID roleID, String roleName, FMEUserRoleType type) throws SQLException {
    // Shares the "addUserRole" statement with addInternalUserRole. The boolean at 3 is what
    // separates the two, and it is always false here.
    PreparedStatement s = getClearStatement("addUserRole");
    setUuid(s, 1, roleID);
    s.setString(2, roleName);
    s.setBoolean(3, false);
    s.setInt(4, type.asInteger());

    s.executeUpdate();
  }

  /**
   * Inserts a system role into memdb.
   *
   * @param roleID User role id
   * @param roleName User role name
   * @throws SQLException When something goes wrong with database
   */
  public void addInternalUserRole(UUID roleID, String roleName) throws SQLException {
    // Same statement as addUserRole, but the boolean at 3 is always true and the type is always
    // System. Callers cannot choose another type for an internal role.
    PreparedStatement s = getClearStatement("addUserRole");
    setUuid(s, 1, roleID);
    s.setString(2, roleName);
    s.setBoolean(3, true);
    s.setInt(4, FMEUserRoleType.System.asInteger());

    s.executeUpdate();
  }

  /**
   * Inserts an existing application resource into memdb.
   *
   * @param name Application resource name
   * @param clientID Application resource client id
   * @param categoryID The category this application resource belongs to
   * @param ownerID Application resource owner id
   * @throws SQLException When something goes wrong with database
   */
  public void addApplicationResource(String name, String displayName, String clientID, long categoryID, UUID ownerID) throws SQLException {
    PreparedStatement s = getClearStatement("addAppResource");
    s.setString(1, name);
    s.setString(2, displayName);
    s.setString(3, clientID);
    s.setLong(4, categoryID);
    setUuid(s, 5, ownerID);

    s.executeUpdate();
  }

  /**
   * Inserts an existing category into memdb.
   *
   * @param name Category name
   * @param displayName Category display name
   * @throws SQLException When something goes wrong with database
   */
  public void addCategory(String name, String displayName) throws SQLException {
    PreparedStatement s = getClearStatement("addCategory");
    s.setString(1, name);
    s.setString(2, displayName);
    
    s.executeUpdate();
  }

  /**
   * Inserts an existing Permission into memdb.
   *
   * @param name Permission name
   * @param displayName Permission display name
   * @param permissionType Permission type
   * @throws SQLException When something goes wrong with database
   */
  public void addPermission(String name, String displayName, long permissionType) throws SQLException {
    PreparedStatement s = getClearStatement("addPermission");
    s.setString(1, name);
    s.setString(2, displayName);
    s.setLong(3, permissionType);
    
    s.executeUpdate();
  }

  /**
   * Inserts an existing Action into memdb.
   *
   * @param name Action name
   * @throws SQLException When something goes wrong with database
   */
  public void addAction(String name) throws SQLException {
    PreparedStatement s = getClearStatement("addAction");
    s.setString(1, name);
    
    s.executeUpdate();
  }

  /**
   * Updates an existing user account in memdb.
   *
   * @param userAccountID User account id
   * @param passwordModifiedDate Date that the account's password was last changed
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserAccountByID(UUID userAccountID, String userPassword, String uid, int version, String fullName, String email, boolean isEnabled, boolean isSharingEnabled, Date passwordModifiedDate, boolean isPasswordChangeNeeded) throws SQLException {
    // The account id is bound last, at 10, after the nine SET values. Its position must follow the
    // WHERE placeholder in "updateUserAccountByID". Account type is not part of this statement;
    // updateUserAccountType changes it separately.
    PreparedStatement s = getClearStatement("updateUserAccountByID");
    s.setString(1, userPassword);
    s.setString(2, uid);
    s.setInt(3, version);
    s.setString(4, fullName);
    s.setString(5, email);
    s.setBoolean(6, isEnabled);
    s.setBoolean(7, isSharingEnabled);
    // A null passwordModifiedDate throws NullPointerException here, before the update runs.
    s.setTimestamp(8, new Timestamp(passwordModifiedDate.getTime()));
    s.setBoolean(9, isPasswordChangeNeeded);
    setUuid(s, 10, userAccountID);

    return intToBoolean(s.executeUpdate());
  }

  public boolean insertPasswordHistory(UUID userAccountID, String hash, String salt, int version, Date createdDate) throws SQLException {
    PreparedStatement s = getClearStatement("insertPasswordHistory");
    setUuid(s, 1, userAccountID);
    s.setString(2, hash);
    s.setString(3, salt);
    s.setInt(4, version);
    setTimestamp(s, 5, createdDate);
    return intToBoolean(s.executeUpdate());
  }

  public boolean passwordHistoryExists(UUID userAccountID, String hash, String salt) throws SQLException {
    PreparedStatement s = getClearStatement("passwordHistoryExists");
    setUuid(s, 1, userAccountID);
    s.setString(2, hash);
    s.setString(3, salt);
    try (ResultSet results = s.executeQuery()) {
      return results.next();
    }
  }

  /**
   * Keeps the newest NUM_PASSWORDS_INELIGIBLE_FOR_REUSE (config property) history rows of the
   * account, at least one; all rows stay when the property is unset.
   */
  public boolean deleteStalePasswordHistory(UUID userAccountID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteStalePasswordHistory");
    setUuid(s, 1, userAccountID);
    setUuid(s, 2, userAccountID);
    s.setString(3, "NUM_PASSWORDS_INELIGIBLE_FOR_REUSE");
    return intToBoolean(s.executeUpdate());
  }

  /** Rows: 1 account id, 2 hash, 3 salt, 4 created date, 5 version; newest first. */
  public ResultSet getPasswordHistory(UUID userAccountID, int limit) throws SQLException {
    PreparedStatement s = getClearStatement("getPasswordHistory");
    setUuid(s, 1, userAccountID);
    s.setInt(2, limit);
    return s.executeQuery();
  }

  /**
   * Updates an existing user account in memdb.
   *
   * @param userAccountID User account id
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserAccountNoPasswordByID(UUID userAccountID, String userName, String fullName, String email, boolean isEnabled, boolean isSharingEnabled, boolean isPasswordChangeNeeded) throws SQLException {
    // Binds only name, full name, email and three flags. Password, uid, version and the
    // password-modified date are not set by this statement; updateUserAccountByID covers those.
    PreparedStatement s = getClearStatement("updateUserAccountNoPasswordByID");
    s.setString(1, userName);
    s.setString(2, fullName);
    s.setString(3, email);
    s.setBoolean(4, isEnabled);
    s.setBoolean(5, isSharingEnabled);
    s.setBoolean(6, isPasswordChangeNeeded);
    setUuid(s, 7, userAccountID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing user account in memdb.
   *
   * @param userAccountID User account id
   * @param type Account type
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserAccountType(UUID userAccountID, FMEUserAccountType type) throws SQLException {
    // The statement name ends in "ByID" although the method name does not. The type is bound first
    // and the id second, matching the placeholder order.
    PreparedStatement s = getClearStatement("updateUserAccountTypeByID");
    s.setInt(1, type.asInteger());
    setUuid(s, 2, userAccountID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing user role in memdb.
   *
   * @param userRoleID User role id
   * @param roleName User role name to be updated
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserRoleByID(UUID userRoleID, String roleName) throws SQLException {
    PreparedStatement s = getClearStatement("updateUserRoleByID");
    s.setString(1, roleName);
    setUuid(s, 2, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing user role in memdb.
   *
   * @param userRoleID User role id
   * @param type User role type (i.e. what this role is allowed to configure)
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserRoleType(UUID userRoleID, FMEUserRoleType type) throws SQLException {
    PreparedStatement s = getClearStatement("updateUserRoleTypeByID");
    s.setInt(1, type.asInteger());
    setUuid(s, 2, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing application resource in memdb.
   *
   * @param appResourceID Application resource id
   * @param name Application resource name
   * @param clientID Application resource client id
   * @param categoryID The category this application resource belongs to
   * @param owner Application resource owner id
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateApplicationResourceByID(long appResourceID, String name, String displayName, String clientID, long categoryID, UUID owner) throws SQLException {
    // appResourceID is bound last, at 6, as the WHERE value after the five column values.
    PreparedStatement s = getClearStatement("updateAppResourceByID");
    s.setString(1, name);
    s.setString(2, displayName);
    s.setString(3, clientID);
    s.setLong(4, categoryID);
    setUuid(s, 5, owner);
    s.setLong(6, appResourceID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing category in memdb.
   *
   * @param categoryID Category id
   * @param name Category name to be updated
   * @param displayName Category display name to be updated
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateCategoryByID(long categoryID, String name, String displayName) throws SQLException {
    PreparedStatement s = getClearStatement("updateCategoryByID");
    s.setString(1, name);
    s.setString(2, displayName);
    s.setLong(3, categoryID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing user account in memdb.
   *
   * @param userName User account
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeUserAccountByName(String userName) throws SQLException {
    PreparedStatement s = getClearStatement("removeUserAccountByName");
    s.setString(1, userName);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing user role in memdb.
   *
   * @param userRoleName User role name
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeUserRoleByName(String userRoleName) throws SQLException {
    PreparedStatement s = getClearStatement("removeUserRoleByName");
    s.setString(1, userRoleName);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing user role in memdb.
   *
   * @param userRoleID User role id
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeUserRoleByID(UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("removeUserRoleByID");
    setUuid(s, 1, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing application resource in memdb.
   *
   * @param categoryName Category name 
   * @param appResourceName Application resource name
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeApplicationResourceByName(String categoryName, String appResourceName) throws SQLException {
    // The category name comes first, then the resource name. Both are plain strings, so swapping
    // them still binds without error but matches different rows.
    PreparedStatement s = getClearStatement("removeAppResourceByName");
    s.setString(1, categoryName);
    s.setString(2, appResourceName);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing category in memdb.
   *
   * @param categoryName Category name
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeCategoryByName(String categoryName) throws SQLException {
    PreparedStatement s = getClearStatement("removeCategoryByName");
    s.setString(1, categoryName);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Retrieves the role names of the tokens assigned to a given user account.
   *
   * @param userAccountName A user account name
   * @return A ResultSet containing token role names
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getTokenRoleNamesByAccountName(String userAccountName) throws SQLException {
    // The open ResultSet is handed to the caller, who is responsible for closing it.
    PreparedStatement s = getClearStatement("getTokenRoleNamesByAccountName");
    s.setString(1, userAccountName);

    return s.executeQuery();
  }

  /**
   * Retrieves the user accounts in the user account table.
   *
   * @param startIdx Start index of results to return
   * @param numResults The maximum number of results to return
   * @param serverName The server name
   * @return A ResultSet containing user account table rows
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getUserAccounts(long startIdx, long numResults, String serverName) throws SQLException {
    // Check 'no results' case early.
    if (numResults == 0L) {
      // Returns before any statement is built, registered or run, so a zero page size never adds a
      // cached statement. A negative numResults is not caught here and goes on to the query.
      return emptyResults();
    }

    // The keyword in components identifies the generated SQL for this serverName filter. Any two
    // filters that produce different SQL must produce different keywords, because a keyword
    // already registered is reused without rebuilding.
    StatementComponents components = UserAccountFilterUtil.buildFilteredStatement(
        "getUserAccounts", serverName);

    // Builds the dynamic statement once per keyword and registers it on the connection. Later
    // calls with the same keyword skip straight to binding the parameters.
    if(!fmeDBConnection_.preparedStatementExists(components.keyword)) {
      DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement("getUserAccounts");
      dynamicStatement.buildSQLStatement(components);
      
      fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());
    }

    final PreparedStatement s = getLimitPreparedStatement(components.keyword, startIdx, numResults, components.parameters);
    return s.executeQuery();
  }

  /**
   * Retrieves the user roles in the user role table.
   *
   * @param startIdx Start index of results to return
   * @param numResults The maximum number of results to return
   * @param serverName The server name
   * @return A ResultSet containing user role table rows
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getUserRoles(long startIdx, long numResults, String serverName) throws SQLException {
    // Check 'no results' case early.
    if (numResults == 0L) {
      return emptyResults();
    }

    // Built the same way as getUserAccounts. The two boolean arguments are part of the filter, so
    // they feed into the keyword through components.
    StatementComponents components = UserRoleFilterUtil.buildFilteredStatement(
        "getUserRoles", serverName, false, true);

    if(!fmeDBConnection_.preparedStatementExists(components.keyword)) {
      DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement("getUserRoles");
      dynamicStatement.buildSQLStatement(components);
      
      fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());      
    }

    final PreparedStatement s = getLimitPreparedStatement(components.keyword, startIdx, numResults, components.parameters);
    return s.executeQuery();
  }

  /**
   * Retrieves all the user roles in the user role table.
   *
   * @return A ResultSet containing user role table rows
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAllUserRoles() throws SQLException {
    // No filter and no paging are applied, and the caller closes the returned ResultSet.
    PreparedStatement s = getClearStatement("getAllUserRoles");
    return s.executeQuery();
  }

  /**
   * Retrieves the names of all the user roles in the user role table.
   *
   * @return A ResultSet containing user role names
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAllUserRoleNames() throws SQLException {
    PreparedStatement s = getClearStatement("getAllUserRoleNames");
    return s.executeQuery();
  }

  /**
   * Retrieves the application resources in the application resource table.
   *
   * @param ownerID Filter by this owner id. If null, then all owners
   * @param category Filter by category
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getApplicationResources(UUID ownerID, String category) throws SQLException {
    // The keyword is derived from the same ownerID and category that shape the WHERE clause, so
    // each filter combination gets its own cached statement. A null ownerID and a given owner
    // never share one.
    final String keyword = SecurityResourcesDbUtils.buildStatementKeyword(
        "getAllAppResources", ownerID, category);

    if (!fmeDBConnection_.preparedStatementExists(keyword)) {
      DynamicSQLStatement builder = fmeDBConnection_.getDynamicStatement("getAllAppResources").
          replaceWhereClause(SecurityResourcesDbUtils.buildWhereClause(ownerID, category));
      fmeDBConnection_.addPreparedStatement(keyword, builder.getStatement());
    }

    final List<Object> queryArgs = SecurityResourcesDbUtils.buildParameters(ownerID, category);
    // Passes -1 for both start and count, the same values getNumApplicationResources uses. This
    // overload has no paging arguments of its own.
    PreparedStatement s = getLimitPreparedStatement(keyword, -1L, -1L, queryArgs);
    return s.executeQuery();
  }
  
  /**
   * Retrieves the number of application resources in the application resource table.
   *
   * @param ownerID Filter by this owner id. If null, then all owners
   * @param categoryID Filter by category id since category id is unique
   * @return A ResultSet containing the number of application resources
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getNumApplicationResources(UUID ownerID, long categoryID) throws SQLException {
    // The keyword passes null for the category, so only ownerID tells cached statements apart. The
    // WHERE clause built from categoryID must therefore be the same SQL for every categoryID, with
    // the id carried only in queryArgs. Otherwise the statement cached for the first categoryID
    // would be reused for all later ones.
    final String keyword = SecurityResourcesDbUtils.buildStatementKeyword(
        "getNumAppResourcesByCategory", ownerID, null);

    if (!fmeDBConnection_.preparedStatementExists(keyword)) {
      DynamicSQLStatement builder = fmeDBConnection_.getDynamicStatement("getNumAppResourcesByCategory").
          replaceWhereClause(SecurityResourcesDbUtils.buildWhereClause(ownerID, categoryID));
      fmeDBConnection_.addPreparedStatement(keyword, builder.getStatement());
    }

    // The arguments come from the same ownerID and categoryID as the WHERE clause, so their count
    // and order line up with its placeholders.
    final List<Object> queryArgs = SecurityResourcesDbUtils.buildParameters(ownerID, categoryID);
    PreparedStatement s = getLimitPreparedStatement(keyword, -1L, -1L, queryArgs);
    return s.executeQuery();
  }

  /**
   * Retrieves the application resources in the application resource table.
   *
   * @param ownerID Filter by this owner id. If null, then all owners
   * @param categoryID Filter by category id since category is unique
   * @param offset The offset to start getting the application resources
   * @param limit The maximum number of application resources to return
   * @return A ResultSet containing application resource table rows
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getApplicationResources(UUID ownerID, long categoryID, long limit, long offset) throws SQLException {
    // Check 'no results' case early.
    if (limit == 0L) {
      // A zero limit returns before the statement cache is touched. Negative limits are passed
      // through unchanged.
      return emptyResults();
    }
    final String keyword = SecurityResourcesDbUtils.buildStatementKeyword(
        "getAppResourcesByCategory", ownerID, null);

    if (!fmeDBConnection_.preparedStatementExists(keyword)) {
      DynamicSQLStatement builder = fmeDBConnection_.getDynamicStatement("getAppResourcesByCategory").
          replaceWhereClause(SecurityResourcesDbUtils.buildWhereClause(ownerID, categoryID));
      fmeDBConnection_.addPreparedStatement(keyword, builder.getStatement());
    }

    final List<Object> queryArgs = SecurityResourcesDbUtils.buildParameters(ownerID, categoryID);
    // The signature takes limit before offset, but getLimitPreparedStatement takes the start
    // first. The two are swapped here to match, the same start-then-count order getUserAccounts
    // uses with startIdx and numResults.
    PreparedStatement s = getLimitPreparedStatement(keyword, offset, limit, queryArgs);
    return s.executeQuery();
  }

  /**
   * Retrieves the application resources in the application resource table for the given user token ID.
   *
   * @param userTokenID A user token ID
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAppResourcesByTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("getAppResourcesByTokenID");
    setUuid(s, 1, userTokenID);

    return s.executeQuery();
  }

  /**
   * Removes all roles assigned with the accounts whose user account ID is userAccountID.
   *
   * @param userAccountID The user account ID that we want to remove all of its assigned role
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteAssignedRolesByUserAccountID(UUID userAccountID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteAssignedRolesByUserAccountID");
    setUuid(s, 1, userAccountID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all user accounts in a role whose user role ID is userRoleID.
   *
   * @param userRoleID The user role ID that we want to remove all of its assigned user accounts
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteAssignedUserAccountsByRoleID(UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteAssignedUserAccountsByRoleID");
    setUuid(s, 1, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all roles assigned with userTokenID.
   *
   * @param userTokenID The user token ID that we want to remove all of its assigned role
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteAssignedRolesByUserTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteAssignedRolesByUserTokenID");
    setUuid(s, 1, userTokenID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all permissions assigned with the application resources whose resource ID is appResourceID
   * and whose user role ID is userRoleID.
   *
   * @param appResourceID The application resource ID
   * @param userRoleID The user role ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deletePermissionsByAppResourceIDAndRoleID(long appResourceID, UUID userRoleID) throws SQLException {
    // The resource id comes first and the role id second, matching the two WHERE placeholders.
    PreparedStatement s = getClearStatement("deletePermissionsByAppResourceIDAndRoleID");
    s.setLong(1, appResourceID);
    setUuid(s, 2, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all roles assigned with the application resources whose resource ID is appResourceID.
   *
   * @param appResourceID The application resource ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteRolesbyAppResourceID(long appResourceID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteRolesByAppResourceID");
    s.setLong(1, appResourceID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all permissions assigned with the application categories whose resource ID is categoryID
   * and whose user role ID is userRoleID.
   *
   * @param categoryID The category ID
   * @param userRoleID The user role ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deletePermissionsByCategoryIDAndRoleID(long categoryID, UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("deletePermissionsByCategoryIDAndRoleID");
    s.setLong(1, categoryID);
    setUuid(s, 2, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all roles assigned with the application categories whose resource ID is categoryID.
   *
   * @param categoryID The category ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteRolesByCategoryID(long categoryID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteRolesByCategoryID");
    s.setLong(1, categoryID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all permissions for a category whose resource ID is categoryID.
   *
   * @param categoryID The category ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deletePermissionsByCategoryID(long categoryID) throws SQLException {
    PreparedStatement s = getClearStatement("deletePermissionsByCategoryID");
    s.setLong(1, categoryID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the role userRoleID with the user account userAccountID.
   *
   * @param userAccountID The user account ID
   * @param userRoleID The user role ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertUserAccountAssignedRole(UUID userAccountID, UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("insertUserAccountAssignedRole");
    setUuid(s, 1, userAccountID);
    setUuid(s, 2, userRoleID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the role userRoleID with the token userTokenID.
   *
   * @param userTokenID The user token ID
   * @param userRoleID The user role ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertUserTokenAssignedRole(UUID userTokenID, UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("insertUserTokenAssignedRole");
    setUuid(s, 1, userTokenID);
    setUuid(s, 2, userRoleID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the role userRoleID with the resource appResourceID by assigning the permission 
   * permissionID.
   *
   * @param appResourceID The application resource ID 
   * @param userRoleID The user role ID
   * @param permissionID The permission ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertAppResourceAssignedRole(long appResourceID, UUID userRoleID, long permissionID) throws SQLException {
    // The order is resource id, role id, then permission id, matching
    // "insertAppResourceAssignedRole".
    PreparedStatement s = getClearStatement("insertAppResourceAssignedRole");
    s.setLong(1, appResourceID);
    setUuid(s, 2, userRoleID);
    s.setLong(3, permissionID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the role userRoleID with the category categoryID by assigning the permission 
   * permissionID.
   *
   * @param categoryID The category ID 
   * @param userRoleID The user role ID
   * @param permissionID The permission ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertCategoryAssignedRole(long categoryID, UUID userRoleID, long permissionID) throws SQLException {
    PreparedStatement s = getClearStatement("insertCategoryAssignedRole");
    s.setLong(1, categoryID);
    setUuid(s, 2, userRoleID);
    s.setLong(3, permissionID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the category categoryID to a permission permissionID
   *
   * @param categoryID The category ID 
   * @param permissionID The permission ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertCategoryPermission(long categoryID, long permissionID) throws SQLException {
    PreparedStatement s = getClearStatement("insertCategoryPermission");
    s.setLong(1, categoryID);
    s.setLong(2, permissionID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the permission permissionID with the action actionID.
   *
   * @param permissionID The permission ID 
   * @param actionID The action ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertPermissionAssignedAction(long permissionID, long actionID) throws SQLException {
    PreparedStatement s = getClearStatement("insertPermissionAssignedAction");
    s.setLong(1, permissionID);
    s.setLong(2, actionID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Checks whether the permission permissionID is associated with the action actionID.
   *
   * @param permissionID The permission ID 
   * @param actionID The action ID
   * @return True if the association exists
   * @throws SQLException When something goes wrong with database
   */
  public boolean getPermissionAssignedActionExist(long permissionID, long actionID) throws SQLException {
    PreparedStatement s = getClearStatement("getPermissionAssignedActionExist");
    s.setLong(1, permissionID);
    s.setLong(2, actionID);
    
    // Only whether at least one row exists matters. Duplicate links still give true. The ResultSet
    // is closed before the value is returned.
    try(ResultSet results = s.executeQuery()) {
      return results.next();
    }
  }

  /**
   * Gets the roles associated with a userAccountName.
   *
   * @param userAccountName The user account name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByUserName(String userAccountName) throws SQLException {
    // The open ResultSet is returned to the caller, which must close it.
    PreparedStatement s = getClearStatement("getAssignedUserRolesByUserName");
    s.setString(1, userAccountName);

    return s.executeQuery();
  }

  /**
   * Gets the roles associated with a userAccountID.
   *
   * @param userAccountID The user account ID
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByUserID(UUID userAccountID) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByAccountID");
    setUuid(s, 1, userAccountID);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with a user token.
   *
   * @param userToken A user token
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByToken(String userToken) throws SQLException {
    // Takes the token string itself, unlike the methods below that take a token UUID.
    PreparedStatement s = getClearStatement("getAssignedUserRolesByToken");
    s.setString(1, userToken);

    return s.executeQuery();
  }

  /**
   * Gets the role ID associated with a user token's id.
   *
   * @param userTokenID A user token ID
   * @return The role ID associated with this token ID
   * @throws SQLException When something goes wrong with database
   */
  public Optional<UUID> getAssignedUserRolesByTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByTokenID");
    setUuid(s, 1, userTokenID);

    // Only the first row is read. If the token is linked to several roles, the others are ignored,
    // and which one comes first depends on the ordering in the named statement. try-with-resources
    // closes the ResultSet on every path, including when getUuid throws.
    try (ResultSet results = s.executeQuery()) {
      return (results.next())
          ? Optional.of(getUuid(results, 1))
          : Optional.empty();
    }
  }

  /**
   * Gets role ID for user token ID. 
   *
   * @param userTokenID A user token ID
   * @return The role ID associated with userTokenID
   * @throws SQLException When something goes wrong with database
   */
  public Optional<UUID> getRoleIDByAssignedTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("getRoleIDByAssignedTokenID");
    setUuid(s, 1, userTokenID);

    // Same first-row rule as getAssignedUserRolesByTokenID: any further rows are ignored, and the
    // ResultSet is always closed.
    try (ResultSet results = s.executeQuery()) {
      return (results.next())
          ? Optional.of(getUuid(results, 1))
          : Optional.empty();
    }
  }

  /**
   * Gets role name for user token ID. 
   *
   * @param userTokenID A user token ID
   * @return The role name associated with userTokenID
   * @throws SQLException When something goes wrong with database
   */
  public Optional<String> getRoleNameByAssignedTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("getRoleNameByAssignedTokenID");
    setUuid(s, 1, userTokenID);

    try (ResultSet results = s.executeQuery()) {
      // Optional.of rejects null, and getString returns null for an SQL NULL. A first row with a
      // NULL name therefore throws NullPointerException instead of producing an empty result. Only
      // the absence of any row gives Optional.empty().
      return (results.next())
          ? Optional.of(results.getString(1))
          : Optional.empty();
    }
  }

  /**
   * Gets assigned user roles for category displayName.
   *
   * @param categoryDisplayName The category display name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByCategoryName(String categoryDisplayName) throws SQLException {
    // Binds the category display name, not its internal name.
    PreparedStatement s = getClearStatement("getAssignedUserRolesByCategoryName");
    s.setString(1, categoryDisplayName);

    return s.executeQuery();
  }

  /**
   * Gets user accounts associated with a roleName.
   *
   * @param roleName A role name
   * @return A ResultSet containing assigned user account information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserAccountsByRoleName(String roleName) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserAccountsByRoleName");
    s.setString(1, roleName);

    return s.executeQuery();
  }

  /**
   * Gets user accounts associated with a role's id.
   *
   * @param roleID A role ID
   * @return A ResultSet containing assigned user account information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserAccountsByRoleID(UUID roleID) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserAccountsByRoleID");
    setUuid(s, 1, roleID);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with an application resource name.
   *
   * @param categoryDisplayName The category display name
   * @param appResourceDisplayName The application resource display name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByAppResourceName(String categoryDisplayName, String appResourceDisplayName) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByAppResourceName");
    s.setString(1, categoryDisplayName);
    s.setString(2, appResourceDisplayName);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with an application resource name and an action name.
   *
   * @param categoryDisplayName The category display name
   * @param appResourceDisplayName The application resource display name
   * @param permissionDisplayName The action name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByAppResourceAndActionName(String categoryDisplayName, String appResourceDisplayName, String permissionDisplayName) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByAppResourceAndActionName");
    s.setString(1, categoryDisplayName);
    s.setString(2, appResourceDisplayName);
    s.setString(3, permissionDisplayName);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with a category display name and an action name.
   *
   * @param categoryDisplayName The category display name
   * @param permissionDisplayName The action name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByCategoryAndActionName(String categoryDisplayName, String permissionDisplayName) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByCategoryAndActionName");
    s.setString(1, categoryDisplayName);
    s.setString(2, permissionDisplayName);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with a category permission name.
   *
   * @param permissionName A permission name that is associated explicitly with categories
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByCategoryPermissionName(String permissionName) throws SQLException {
    // Binds the permission name, not a display name, unlike the other lookups in this group.
    PreparedStatement s = getClearStatement("getAssignedUserRolesByCategoryPermissionName");
    s.setString(1, permissionName);

    return s.executeQuery();
  }

		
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
		public String userName;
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
			details.userName = results.getString(4);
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

	public boolean updateUserTokenValue(UUID userTokenID, String tokenHash) throws SQLException {
		PreparedStatement s = getClearStatement("updateUserTokenValue");
		s.setString(1, tokenHash);
		setUuid(s, 2, userTokenID);
		return intToBoolean(s.executeUpdate());
	}

	/** Disables the account's enabled session (SYSTEM type) tokens other than the one with this hash. */
	public boolean disableAllOtherSessionTokensByUser(UUID userAccountID, String currentTokenHash) throws SQLException {
		PreparedStatement s = getClearStatement("disableAllOtherSessionTokensByUser");
		setUuid(s, 1, userAccountID);
		s.setInt(2, FMETokenType.SYSTEM.ordinal());
		s.setString(3, currentTokenHash);
		return intToBoolean(s.executeUpdate());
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

	private void addLdapServerProperties(String name, IFMELdapServer server, FMEEncryptionKeys keys) throws SQLException, FMEServerException {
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
				value = keys.aesEncrypt(value);
			}

			addLdapServerProperty(name, key, value);
		}
	}

	public void addLdapServer(IFMELdapServer server, long updated, IFMEEncryptionKeyAccessorDB keyAccessor) throws FMEServerException, SQLException {
		String name = server.getName();
		FMEEncryptionKeys keys = getEncryptionKeys(keyAccessor);

		// The server row is inserted before its properties, which are keyed by the same name.
		PreparedStatement s = getClearStatement("addLdapServer");
		s.setString(1, name);
		s.setString(2, server.getHost());
		s.setInt(3, server.getPort());
		s.setString(4, server.getEncryption().toString());
		s.setString(5, server.getAuthentication().toString());
		s.setString(6, server.getSearchUser());
		// The search password is encrypted before it is bound.
		s.setString(7, keys.aesEncrypt(server.getSearchPassword()));
		s.setLong(8, updated);
		s.setInt(9, server.getType().asInteger());

		s.executeUpdate();

		addLdapServerProperties(name, server, keys);
	}

	private IFMELdapServer createLdapServer(ResultSet results) throws SQLException {
		// Columns 1 to 10 must match the select order of both getLdapServers and
		// getLdapServerByName.
		UUID id = getUuid(results, 10);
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

		return new FMELdapServer(id, name, host, port, encryption, authentication, user, password,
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

	public IFMELdapServer getLdapServerById(UUID serverId) throws SQLException {
		PreparedStatement s = getClearStatement("getLdapServerById");
		setUuid(s, 1, serverId);
		return getLdapServer(s);
	}

	public ResultSet getLdapServerNameById(UUID serverId) throws SQLException {
		PreparedStatement s = getClearStatement("getLdapServerNameById");
		setUuid(s, 1, serverId);
		return s.executeQuery();
	}

	/**
	 * Links an LDAP user to a user account, like addLdapUserLink but naming the server by id.
	 */
	public void addLdapUserLinkByServerId(final String userAccountName, final UUID serverId, final String distinguishedName,
			final String authenticationId, final String id) throws SQLException {
		PreparedStatement s = getClearStatement("addLdapUserLinkByServerId", distinguishedName, authenticationId, id);
		setUuid(s, 4, serverId);
		s.setString(5, userAccountName);
		s.executeUpdate();
	}

	/**
	 * Links an LDAP group to a user role, like addLdapRoleLink but naming the server by id.
	 */
	public void addLdapRoleLinkByServerId(final String userRoleName, final UUID serverId, final String distinguishedName)
			throws SQLException {
		PreparedStatement s = getClearStatement("addLdapRoleLinkByServerId", distinguishedName);
		setUuid(s, 2, serverId);
		s.setString(3, userRoleName);
		s.executeUpdate();
	}

	/**
	 * @return the id of the account with this name and encoded password, or no row
	 */
	public ResultSet getUserAccountIDByNamePassword(String userName, String encodedPassword) throws SQLException {
		return getClearStatement("getUserAccountIDByNamePassword", userName, encodedPassword).executeQuery();
	}


    private void updateLdapServerProperties(IFMELdapServer server, FMEEncryptionKeys keys) throws
            SQLException, FMEServerException {
        // Properties are replaced as a whole set. Every stored property row for the server name is
        // deleted before the current set is added. A property missing from the server object is
        // therefore absent afterwards, and an empty set leaves no rows.
        PreparedStatement s = getClearStatement("removeLdapServerPropertiesByName", server.getName());
        s.executeUpdate();
        // This runs only after the delete above has been executed. Adding first would have the new
        // rows removed together with the old ones.
        addLdapServerProperties(server.getName(), server, keys);
    }

    /**
     * Update an LDAP server configuration.
     *
     * @param name Name of the LDAP server.
     * @param server {@link IFMELdapServer} containing the new configuration.
     * @param updated Time of last update.
     * @throws FMEServerException Error if the LDAP server properties values are not valid.
     * @throws SQLException Error if the LDAP server could not be updated.
     */
    public void updateLdapServer(final String name, final IFMELdapServer server, final long updated,
            IFMEEncryptionKeyAccessorDB keyAccessor) throws FMEServerException, SQLException {
        FMEEncryptionKeys keys = getEncryptionKeys(keyAccessor);
        // The new values are bound first, and the name at position 8 selects the row.
        PreparedStatement s = getClearStatement("updateLdapServerByName");
        s.setString(1, server.getHost());
        s.setInt(2, server.getPort());
        // Encryption and authentication are stored as the text of their toString() values. A
        // change to those values changes what is stored.
        s.setString(3, server.getEncryption().toString());
        s.setString(4, server.getAuthentication().toString());
        s.setString(5, server.getSearchUser());
        // The search password is written only AES-encrypted with the keys of the key accessor.
        s.setString(6, keys.aesEncrypt(server.getSearchPassword()));
        s.setLong(7, updated);
        s.setString(8, name);
        s.executeUpdate();
        // The properties step keys on server.getName(), while the row update above keys on the
        // name parameter.
        updateLdapServerProperties(server, keys);
    }

    /**
     * Update the last synchronized time of an LDAP server.
     *
     * @param name Name of the LDAP server.
     * @throws SQLException Error if the LDAP server last synchronized time could not be updated.
     */
    public void updateLdapServerLastSynchronized(final String name) throws SQLException {
        PreparedStatement s = getClearStatement("updateLdapServerLastSynchronizedByName");
        // The time comes from this host's clock at the moment of the call, not from the database.
        setTimestamp(s, 1, new Date());
        s.setString(2, name);
        s.executeUpdate();
    }

    /**
     * Remove an LDAP server.
     *
     * @param name Name of the LDAP server.
     * @throws SQLException Error if the LDAP server could not be removed.
     */
    public void removeLdapServer(final String name) throws SQLException {
        PreparedStatement s = getClearStatement("removeLdapServerByName", name);
        s.executeUpdate();
    }

    /**
     * Binds each argument as a string at positions 1, 2, 3 and so on, in the order given. Callers
     * must therefore list arguments in placeholder order, not in their own parameter order. With
     * no arguments nothing is bound, which matches the single-argument overload.
     */
    private PreparedStatement getClearStatement(final String keyword, final String... arguments) throws SQLException {
        PreparedStatement s = getClearStatement(keyword);
        for (int i = 0; i < arguments.length; i++)
            s.setString(i + 1, arguments[i]);
        return s;
    }

    /**
     * Create a link between an LDAP user account and a system user account.
     *
     * @param userAccountName Name of the user account.
     * @param serverName Name of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP user account.
     * @param authenticationId Authentication ID of the LDAP user account.
     * @param id Globally unique ID of the LDAP user account.
     * @throws SQLException Error if the link could not be created.
     */
    public void addLdapUserLink(final String userAccountName, final String serverName, final String distinguishedName,
                               final String authenticationId, final String id) throws SQLException {
        // The arguments are in the statement's placeholder order, not the method's parameter
        // order. The link columns come first and the account and server names last, so reordering
        // them here would swap the values written.
        PreparedStatement s = getClearStatement("addLdapUserLink", distinguishedName, authenticationId, id, userAccountName, serverName);
        s.executeUpdate();
    }

    /**
     * Update a link between an LDAP user account and a system user account.
     *
     * @param accountID ID of the system user account.
     * @param serverID ID of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP user account.
     * @param authenticationId Authentication ID of the LDAP user account.
     * @param id Globally unique ID of the LDAP user account.
     * @throws SQLException Error if the link could not be updated.
     */
    public void updateLdapUserLinkByUserAccountID(final UUID accountID, final UUID serverID, final String distinguishedName,
                                    final String authenticationId, final String id) throws SQLException {
        PreparedStatement s = getClearStatement("updateLdapUserLinkByUserAccountID");
        // The server id and link values come first, and the account UUID last as the row key.
        setUuid(s, 1, serverID);
        s.setString(2, distinguishedName);
        s.setString(3, authenticationId);
        s.setString(4, id);
        setUuid(s, 5, accountID);
        s.executeUpdate();
    }

    /**
     * Remove link between an LDAP user account and a system user account.
     *
     * @param accountID ID of the system user account.
     * @throws SQLException Error if the link could not be removed.
     */
    public void removeLdapUserLinkByUserAccountID(final UUID accountID) throws SQLException {
        PreparedStatement s = getClearStatement("removeLdapUserLinkByUserAccountID");
        setUuid(s, 1, accountID);
        s.executeUpdate();
    }

    /**
     * Get the link between an LDAP user and a system user account.
     *
     * @param userAccountName Name of the user account.
     * @return ResultSet containing one row with server_id, distinguished_name, authentication_id, id.
     * @throws SQLException Error occurred while trying to access the linked LDAP user.
     */
    public ResultSet getLdapUserLink(final String userAccountName) throws SQLException {
        // The caller owns the returned result set and must close it.
        PreparedStatement s = getClearStatement("getLdapUserLink", userAccountName);
        return s.executeQuery();
    }

    /**
     * Get the link between an LDAP user and a system user account.
     *
     * @param serverName Name of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP user.
     * @return ResultSet containing one row with id, server_id, distinguished_name, authentication_id, id.
     * @throws SQLException Error occurred while trying to access the linked LDAP user.
     */
    public ResultSet getLdapUserLinkByDistinguishedName(final String serverName,
                                                        final String distinguishedName) throws SQLException {
        PreparedStatement s = getClearStatement("getLdapUserLinkByDistinguishedName", serverName, distinguishedName);
        return s.executeQuery();
    }

    /**
     * Get the system user account linked to an LDAP account.
     *
     * @param serverName Name of the LDAP server.
     * @param authenticationId Authentication ID of the LDAP account.
     * @return ResultSet containing one row with the name of the system user account.
     * @throws SQLException Error occurred while trying to get the system user account name.
     */
    public ResultSet getUserAccountNameByAuthenticationId(final String serverName,
                                                          final String authenticationId) throws SQLException {
        PreparedStatement s = getClearStatement("getUserAccountNameByAuthenticationId", serverName, authenticationId);
        return s.executeQuery();
    }

    /**
     * Get all system user account names of system user accounts linked to a LDAP server.
     *
     * @param serverName Name of the LDAP server.
     * @return ResultSet containing one each row with name of a system user account.
     * @throws SQLException Error occurred while trying to get system user account names.
     */
    public ResultSet getUserAccountNamesByLdapServer(final String serverName) throws SQLException {
        PreparedStatement s = getClearStatement("getUserAccountNamesByLdapServer", serverName);
        return s.executeQuery();
    }

    /**
     * Create a link between an LDAP group and a system user role.
     *
     * @param userRoleName Name of the user role.
     * @param serverName Name of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP group.
     * @throws SQLException Error if the link could not be created.
     */
    public void addLdapRoleLink(final String userRoleName, final String serverName, final String distinguishedName)
            throws SQLException {
        // As with the user link, the distinguished name is bound first and the role and server
        // names after it. Keep this order in step with the statement's placeholders.
        PreparedStatement s = getClearStatement("addLdapRoleLink", distinguishedName, userRoleName, serverName);
        s.executeUpdate();
    }


    /**
     * Update a link between an LDAP group and a system user role.
     *
     * @param roleID ID of the system role.
     * @param serverID ID of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP group.
     * @throws SQLException Error if the link could not be updated.
     */
    public void updateLdapRoleLinkByRoleID(final UUID roleID, final UUID serverID, final String distinguishedName)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateLdapRoleLinkByRoleID");
        // The role UUID is bound last as the row key.
        setUuid(s, 1, serverID);
        s.setString(2, distinguishedName);
        setUuid(s, 3, roleID);
        s.executeUpdate();
    }
    /**
     * Remove link between an LDAP group and a system user role.
     *
     * @param roleID ID of the system role.
     * @throws SQLException Error if the link could not be removed.
     */
    public void removeLdapRoleLinkByRoleID(final UUID roleID) throws SQLException {
        PreparedStatement s = getClearStatement("removeLdapRoleLinkByRoleID");
        setUuid(s, 1, roleID);
        s.executeUpdate();
    }

    /**
     * Get the link between an LDAP group and a system user role.
     *
     * @param userRoleName Name of the system user role.
     * @return ResultSet containing one row with server_id, distinguished_name.
     * @throws SQLException Error occurred while trying to access the linked LDAP group.
     */
    public ResultSet getLdapRoleLink(final String userRoleName) throws SQLException {
        PreparedStatement s = getClearStatement("getLdapRoleLink", userRoleName);
        return s.executeQuery();
    }

    /**
     * Get the link between an LDAP group and a system user role.
     *
     * @param serverName Name of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP group.
     * @return ResultSet containing one row with userRoleName, server_id, distinguished_name.
     * @throws SQLException Error occurred while trying to access the linked LDAP group.
     */
    public ResultSet getLdapRoleLinkByDistinguishedName(final String serverName,
                                                        final String distinguishedName) throws SQLException {
        PreparedStatement s = getClearStatement("getLdapRoleLinkByDistinguishedName", serverName, distinguishedName);
        return s.executeQuery();
    }

    /**
     * Get all user role names of system user roles linked to a LDAP server.
     *
     * @param serverName Name of the LDAP server.
     * @return ResultSet containing one each row with name of a system user role.
     * @throws SQLException Error occurred while trying to get system user role names.
     */
    public ResultSet getUserRoleNamesByLdapServer(final String serverName) throws SQLException {
        PreparedStatement s = getClearStatement("getUserRoleNamesByLdapServer", serverName);
        return s.executeQuery();
    }

    /**
     * Get the LDAP server name to be used for SSO authentications.
     *
     * @return Array containing the server name as a String and the updated time as a Long,
     * or null if there is none.
     * @throws SQLException Error occurred while trying to get the SSO LDAP server.
     */
    public Object[] getSsoLdapServer() throws SQLException {
        // Only the first row of the result is used, and any further rows are ignored. Which server
        // is returned when several rows match depends on the statement's ordering.
        PreparedStatement s = getClearStatement("getSsoLdapServers");
        // try-with-resources closes the result set before either return.
        try (ResultSet results = s.executeQuery()) {
            if (results.next()) {
                String serverName = results.getString(1);
                long updated = results.getLong(2);
                // The long is boxed, so element 1 is a Long and element 0 a String. Callers cast
                // the elements by these positions.
                return new Object[]{serverName, updated};
            }
            // The return value is null, not an empty array, when no row matches.
            return null;
        }
    }

    // FME Server Azure Tenant Functions
    /**
     * Add azure AD tenant record to db
     *
     * @param tenant Tenant to add.
     * @throws SQLException Error if the tenant could not be added.
     */
    public void addAzureTenant(IFMEAzureTenant tenant) throws SQLException {
        PreparedStatement s = getClearStatement("addAzureADTenant");
        // On insert the tenant id comes first. The update statement uses a different placeholder
        // order, with the id last.
        setUuid(s, 1, tenant.getTenantId());
        s.setString(2, tenant.getName());
        s.setBoolean(3, tenant.getIsPrimaryTenant());
        setUuid(s, 4, tenant.getClientId());
        s.setString(5, tenant.getClientSecret());
        s.setBoolean(6, tenant.getSyncEnabled());
        s.setInt(7, tenant.getSyncIntervalSeconds());
        s.executeUpdate();
    }

    /**
     * Update existing azure AD tenant record
     *
     * @param tenant Tenant holding the new values.
     * @throws SQLException Error if the tenant could not be updated.
     */
    public void updateAzureTenant(IFMEAzureTenant tenant) throws SQLException {
        PreparedStatement s = getClearStatement("updateAzureADTenant");
        s.setString(1, tenant.getName());
        s.setBoolean(2, tenant.getIsPrimaryTenant());
        setUuid(s, 3, tenant.getClientId());
        s.setString(4, tenant.getClientSecret());
        s.setBoolean(5, tenant.getSyncEnabled());
        s.setInt(6, tenant.getSyncIntervalSeconds());
        // The tenant id is bound last as the row key, so it selects the tenant and cannot itself
        // be changed by an update.
        setUuid(s, 7, tenant.getTenantId());
        s.executeUpdate();
    }

    /**
     * Update the last synchronized time of an AzureAD Tenant.
     *
     * @param tenantId Id of the AzureAD Tenant.
     * @throws SQLException Error if the AzureAD Tenant last synchronized time could not be updated.
     */
    public void updateAzureTenantLastSynchronized(final UUID tenantId) throws SQLException {
        PreparedStatement s = getClearStatement("updateAzureADTenantLastSynchronized");
        // The time is taken from this host's clock, as with the LDAP last-synchronized update.
        setTimestamp(s, 1, new Date());
        setUuid(s, 2, tenantId);
        s.executeUpdate();
    }

    /**
     * Get all Azure AD tenants
     */
    public List<IFMEAzureTenant> getAllAzureTenants() throws SQLException {
        // The list is empty, not null, when no tenants are stored.
        List<IFMEAzureTenant> tenants = new ArrayList<>();
        PreparedStatement s = getClearStatement("getAllAzureADTenants");
        try (ResultSet results = s.executeQuery()) {
            while (results.next()) {
                // One tenant is built per row, in the order the statement returns them.
                tenants.add(createAzureTenant(results));
            }
        }
        return tenants;
    }

    /**
     * Only the first row is used. An empty Optional is returned when no primary tenant is stored.
     */
    public Optional<IFMEAzureTenant> getAzurePrimaryTenant() throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADPrimaryTenant");
        try (ResultSet results = s.executeQuery()) {
            if (results.next())
                return Optional.of(createAzureTenant(results));
        }
        return Optional.empty();
    }

    /**
     * Get tenant by ID
     *
     * @param tenantId id to query by
     * @return the tenant, or null if no tenant has this id
     */
    public IFMEAzureTenant getAzureTenantById(UUID tenantId) throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADTenantById");
        setUuid(s, 1, tenantId);
        try (ResultSet results = s.executeQuery()) {
            return results.next() ? createAzureTenant(results) : null;
        }
    }

    // -- SAML configurations

    /**
     * @return one SAML row per configuration (column order: see the SAML section of the statements)
     */
    public ResultSet getAllSAMLConfigs() throws SQLException {
        return getClearStatement("getAllSAMLConfigs").executeQuery();
    }

    public ResultSet getSAMLConfigById(UUID configId) throws SQLException {
        PreparedStatement s = getClearStatement("getSAMLConfigById");
        setUuid(s, 1, configId);
        return s.executeQuery();
    }

    public void addSAMLConfig(IFMESAMLConfig config) throws SQLException {
        PreparedStatement s = getClearStatement("addSAMLConfig");
        setUuid(s, 1, config.getId());
        s.setString(2, config.getName());
        s.setBoolean(3, config.getSignRequests());
        s.setBytes(4, config.getCertificates() == null ? null : config.getCertificates().getServiceProviderKey());
        s.setBytes(5, config.getCertificates() == null ? null : config.getCertificates().getServiceProviderCertificate());
        s.setBoolean(6, config.getUseMetadataFile());
        s.setBytes(7, config.getMetadataFile());
        s.setString(8, config.getIdentityProvider() == null ? null : config.getIdentityProvider().getSsoUrl());
        s.setString(9, config.getIdentityProvider() == null ? null : config.getIdentityProvider().getEntityId());
        s.setBytes(10, config.getCertificates() == null ? null : config.getCertificates().getIdentityProviderCertificate());
        s.setBoolean(11, config.getAutoAddNewUsers());
        setSAMLAttributeMap(s, 12, config);
        s.setBoolean(17, config.getEnabled());
        setUuid(s, 18, config.getDefaultRole());
        s.executeUpdate();
    }

    /**
     * Updates every setting except the key, certificates and metadata, which have their own updates.
     */
    public void updateSAMLConfig(IFMESAMLConfig config) throws SQLException {
        PreparedStatement s = getClearStatement("updateSAMLConfig");
        s.setString(1, config.getName());
        s.setBoolean(2, config.getSignRequests());
        s.setBoolean(3, config.getUseMetadataFile());
        s.setString(4, config.getIdentityProvider() == null ? null : config.getIdentityProvider().getSsoUrl());
        s.setString(5, config.getIdentityProvider() == null ? null : config.getIdentityProvider().getEntityId());
        s.setBoolean(6, config.getAutoAddNewUsers());
        setSAMLAttributeMap(s, 7, config);
        s.setBoolean(12, config.getEnabled());
        setUuid(s, 13, config.getDefaultRole());
        setUuid(s, 14, config.getId());
        s.executeUpdate();
    }

    /**
     * Binds user id, first name, last name, email and role of the attribute map from index on.
     */
    private static void setSAMLAttributeMap(PreparedStatement s, int index, IFMESAMLConfig config) throws SQLException {
        boolean none = config.getAttributeMap() == null;
        s.setString(index, none ? null : config.getAttributeMap().getUserId());
        s.setString(index + 1, none ? null : config.getAttributeMap().getFirstName());
        s.setString(index + 2, none ? null : config.getAttributeMap().getLastName());
        s.setString(index + 3, none ? null : config.getAttributeMap().getEmail());
        s.setString(index + 4, none ? null : config.getAttributeMap().getRole());
    }

    public void updateSAMLSpKey(UUID configId, byte[] key) throws SQLException {
        updateSAMLBytes("updateSAMLSpKey", configId, key);
    }

    public void updateSAMLSpCertificate(UUID configId, byte[] certificate) throws SQLException {
        updateSAMLBytes("updateSAMLSpCertificate", configId, certificate);
    }

    public void updateSAMLIdpCertificate(UUID configId, byte[] certificate) throws SQLException {
        updateSAMLBytes("updateSAMLIdpCertificate", configId, certificate);
    }

    public void updateSAMLIdpMetadata(UUID configId, byte[] metadata) throws SQLException {
        updateSAMLBytes("updateSAMLIdpMetadata", configId, metadata);
    }

    private void updateSAMLBytes(String keyword, UUID configId, byte[] bytes) throws SQLException {
        PreparedStatement s = getClearStatement(keyword);
        s.setBytes(1, bytes);
        setUuid(s, 2, configId);
        s.executeUpdate();
    }

    public boolean deleteSAMLConfig(UUID configId) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSAMLConfig");
        setUuid(s, 1, configId);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Reads columns by position, so the select lists of getAllAzureADTenants and
     * getAzureADPrimaryTenant must both return these eight columns in this order. Column 6 is read
     * as a timestamp and mapped to the last-updated value.
     */
    private IFMEAzureTenant createAzureTenant(final ResultSet results) throws SQLException {
        return new FMEAzureTenant(
                getUuid(results, 1), // ID
                results.getString(2),  // NAME
                results.getBoolean(3),  // IsPrimaryTenant
                getUuid(results, 4), //ClientId
                results.getString(5), // ClientSecret
                results.getTimestamp(6), // LastUpdated
                results.getBoolean(7), //SyncEnabled
                results.getInt(8) // SyncIntervalSeconds
        );
    }

    // -- Azure Role Link management

    /**
     * Get the azure ad role link by tenant id
     *
     * @param tenantId Tenant.
     * @throws SQLException Error if the link could not be read.
     */
    public ResultSet getAzureADRoleLinkByTenantId(UUID tenantId) throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADRoleLinkByTenantId");
        setUuid(s, 1, tenantId);
        return s.executeQuery();

    }

    /**
     * Get the azure ad role link by role id
     *
     * @param roleId User Role.
     * @throws SQLException Error if the link could not be read.
     */
    public ResultSet getAzureADRoleLinkByRoleId(UUID roleId) throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADRoleLinkByRoleId");
        setUuid(s, 1, roleId);
        return s.executeQuery();
    }

    /**
     * Get the azure ad account link by account id
     *
     * @param accountId User account.
     * @throws SQLException Error if the link could not be read.
     */
    public ResultSet getAzureADAccountLinkByAccountId(UUID accountId) throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADAccountLinkByAccountId");
        setUuid(s, 1, accountId);
        return s.executeQuery();
    }

    /**
     * Remove link between an Azure Group and a system user role.
     *
     * @param roleID ID of the system role.
     * @throws SQLException Error if the link could not be removed.
     */
    public void removeAzureRoleLinkByRoleID(final UUID roleID) throws SQLException {
        PreparedStatement s = getClearStatement("removeAzureRoleLinkByRoleID");
        setUuid(s, 1, roleID);
        s.executeUpdate();
    }

    /**
     * Remove link between an Azure user account and a system user account.
     *
     * @param accountID ID of the system user account.
     * @throws SQLException Error if the link could not be removed.
     */
    public void removeAzureUserLinkByUserAccountID(final UUID accountID) throws SQLException {
        PreparedStatement s = getClearStatement("removeAzureUserLinkByUserAccountID");
        setUuid(s, 1, accountID);
        s.executeUpdate();
    }

    /**
     * Create a link between an Azure user account and a system user account.
     *
     * @param userId   Id of the system user account.
     * @param tenantId Id of the tenant the user belongs to
     * @param azureUserId  Id of the user in Azure AD
     * @throws SQLException Error if the link could not be created.
     */
    public void addUserLinkForAzureADUser(UUID userId, UUID tenantId, UUID azureUserId) throws SQLException {
        PreparedStatement s = getClearStatement("addUserLinkForAzureADUser");
        setUuid(s, 1, userId);
        setUuid(s, 2, tenantId);
        setUuid(s, 3, azureUserId);
        s.executeUpdate();
    }

    /**
     * Create a link between an Azure Group and a system user role.
     *
     * @param roleId   ID of the system role.
     * @param tenantId ID of the Tenant
     * @param azureRoleId Id of group in Azure AD
     * @throws SQLException Error if the link could not be created.
     */
    public void addRoleLinkForAzureADRole(UUID roleId, UUID tenantId, UUID azureRoleId) throws SQLException {
        PreparedStatement s = getClearStatement("addRoleLinkForAzureADRole");
        setUuid(s, 1, roleId);
        setUuid(s, 2, tenantId);
        setUuid(s, 3, azureRoleId);
        s.executeUpdate();
    }

    /**
     * Update a link between an Azure AD role and a system user role.
     *
     * @param roleID ID of the system role.
     * @param tenantId ID of the Tenant
     * @param azureRoleId Id of group in Azure AD
     * @throws SQLException Error if the link could not be updated.
     */
    public void updateAzureRoleLinkByRoleID(final UUID roleID, final UUID tenantId,
                                            final UUID azureRoleId)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateAzureRoleLinkByRoleID");
        // The system role id is bound last as the row key. The tenant and Azure group ids are the
        // values written.
        setUuid(s, 1, tenantId);
        setUuid(s, 2, azureRoleId);
        setUuid(s, 3, roleID);
        s.executeUpdate();
    }

    /**
     * Update a link between an Azure user account and a system user account.
     *
     * @param userID ID of the system user account.
     * @param tenantId ID of the Tenant
     * @param azureUserId Id of user in Azure AD
     * @throws SQLException Error if the link could not be updated.
     */
    public void updateAzureUserLinkByUserAccountID(final UUID userID, final UUID tenantId,
                                                   final UUID azureUserId)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateAzureUserLinkByUserAccountID");
        // The system user id is bound last as the row key. The tenant and Azure user ids are the
        // values written.
        setUuid(s, 1, tenantId);
        setUuid(s, 2, azureUserId);
        setUuid(s, 3, userID);
        s.executeUpdate();
    }

    // --- System user accounts

    /**
     * Check whether a user account is enabled
     *
     * @param userName Name of the user to query.
     * @return ResultSet with one row containing the enabled status for the queried user.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getUserAccountIsEnabledByName(final String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getUserAccountIsEnabledByName", userName);
        return s.executeQuery();
    }

    /**
     * Set the enabled status of a specific user account
     *
     * @param userName Name of the user to set.
     * @param enabled Value to set the enabled status to.
     * @throws SQLException Error occurred when updating the database.
     */
    public void setUserAccountIsEnabledByName(final String userName, final boolean enabled) throws SQLException {
        PreparedStatement s = getClearStatement("updateUserAccountIsEnabledByName");
        s.setBoolean(1, enabled);
        s.setString(2, userName);
        s.executeUpdate();
    }

    /**
     * Set the password change needed status of a specific user account
     *
     * @param userName                 Name of the user to set.
     * @param passwordChangeNeeded Value to set the password change status to.
     * @throws SQLException Error occurred when updating the database.
     */
    public void setUserAccountPasswordChangeNeededByName(final String userName, final boolean passwordChangeNeeded)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateUserAccountPasswordChangeNeededByName");
        s.setBoolean(1, passwordChangeNeeded);
        s.setString(2, userName);
        s.executeUpdate();

    }

    /**
     * Set the password change needed status of the system user accounts
     *
     * @param username                     User name passed to the update.
     * @param passwordChangeNeeded         Value to set the password
     *                                     change status to.
     * @throws SQLException Error occurred when updating the database.
     */
    public void updateAllSystemUserAccountsPasswordChangeNeeded(final String username, final boolean passwordChangeNeeded) throws SQLException{
        PreparedStatement s = getClearStatement("updateAllSystemUserAccountsPasswordChangeNeeded");
        s.setBoolean(1, passwordChangeNeeded);
        // The user name goes to position 2, after the flag at position 1.
        s.setString(2, username);
        s.executeUpdate();
    }

    // -- Scheduling

    /**
     * Gets the ID associated with a scheduled task identified by category and name.
     *
     * @param category the schedule category
     * @param name     the schedule job name
     * @return the query results
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTaskIDByName(final String category, final String name) throws SQLException {
        // Lookup id of existing record.
        PreparedStatement s = getClearStatement("getScheduleTaskIDByName");
        s.setString(1, category);
        s.setString(2, name);
        return s.executeQuery();
    }


    /***
     * Gets the id associated with a scheduled task given a category and name
     * @param category the schedule category
     * @param name the schedule job name
     * @return the task id, or empty if no task matches
     * @throws SQLException Error occurred when querying the database.
     */
    public Optional<UUID> getScheduleTaskID(String category, String name) throws SQLException {
        // The result set is closed here, unlike getScheduleTaskIDByName, which leaves closing to
        // its caller.
        try (ResultSet results = getScheduleTaskIDByName(category, name)) {
            return results.next() ? Optional.ofNullable(getUuid(results, 1)) : Optional.empty();
        }
    }


    /**
     * Add a scheduled task
     *
     * @param scheduleID               the id of the new task
     * @param category                 the schedule category
     * @param name                     the schedule job name
     * @param description              schedule job description - could be null
     * @param userID                   id of user account that owns schedule task
     * @param transformation_request   the param list for the request to be run by scheduling
     * @param starttime                start time for job - the current time if null
     * @param endtime                  end time for job - could be null
     * @param cronexpression           expression if cron based
     * @param intervalunit             unit of the repeat interval
     * @param repeatinterval           number of interval units (e.g.  2 seconds)
     * @param isEnabled                flag to enable schedule
     * @param skipIfJobRunning         flag to indicate skip if job currently running
     * @param type                     recurrence type indicator
     * @param itemID                   id of the workspace item run by the task - could be null
     * @param lastUpdated              last-updated time of the task
     * @throws SQLException Exception to manage Db exceptions.
     */
    public void addScheduleTask(UUID scheduleID, String category, String name, String description, UUID userID,
                                String transformation_request, Date starttime, Date endtime,
                                String cronexpression, String intervalunit,
                                int repeatinterval, boolean isEnabled,
                                boolean skipIfJobRunning, final FMETriggerRecurrenceType type,
                                Long itemID, Date lastUpdated
    ) throws SQLException {
        PreparedStatement s = getClearStatement("addScheduleTask");
        // A null start time becomes the current time of this host at the moment of the call. A
        // null end time stays null.
        Timestamp dbStartTime = (starttime == null) ?
                new Timestamp(System.currentTimeMillis()) : new Timestamp(starttime.getTime());
        Timestamp dbEndTime = (endtime == null) ? null : new Timestamp(endtime.getTime());
        setUuid(s, 1, scheduleID);
        s.setString(2, category);
        s.setString(3, name);
        s.setString(4, description);
        setUuid(s, 5, userID);
        s.setString(6, transformation_request);
        s.setTimestamp(7, dbStartTime);
        // A missing end time is written as an explicit SQL NULL of type TIMESTAMP, since
        // setTimestamp is not given a null here.
        if (dbEndTime != null)
            s.setTimestamp(8, dbEndTime);
        else
            s.setNull(8, Types.TIMESTAMP);
        s.setString(9, cronexpression);
        s.setString(10, intervalunit);
        s.setInt(11, repeatinterval);
        s.setBoolean(12, isEnabled);
        s.setBoolean(13, skipIfJobRunning);
        // The recurrence type is stored as its enum ordinal. Reordering or inserting constants in
        // FMETriggerRecurrenceType changes the meaning of rows already stored.
        s.setInt(14, type.ordinal());
        // The run metrics of a new task start at the columns' default of zero.
        s.setObject(15, itemID, Types.BIGINT);
        s.setTimestamp(16, lastUpdated == null ? null : new Timestamp(lastUpdated.getTime()));
        s.executeUpdate();
    }


    /**
     * Updates a scheduled task
     *
     * @param scheduleID             the id of the task
     * @param description            schedule job description
     * @param userID                 id of user account that owns schedule task
     * @param transformation_request the param list for the request
     * @param starttime              start time for job - the current time if null
     * @param endtime                end time for job - could be null
     * @param cronexpression         expression if cron based
     * @param intervalunit           unit of the repeat interval
     * @param repeatinterval         number of interval units (e.g.  2 seconds)
     * @param isEnabled              flag to enable schedule
     * @param skipIfJobRunning       flag to indicate skip if job currently running
     * @param type                   value to recurrence type indicator
     * @param itemID                 id of the workspace item run by the task - could be null
     * @param lastUpdated            last-updated time of the task
     * @throws SQLException Exception to manage Db exceptions.
     */
    public void updateScheduleTask(UUID scheduleID,
                                   String description, UUID userID,
                                   String transformation_request, Date starttime,
                                   Date endtime, String cronexpression,
                                   String intervalunit, int repeatinterval,
                                   boolean isEnabled, boolean skipIfJobRunning,
                                   final FMETriggerRecurrenceType type,
                                   Long itemID, Date lastUpdated
    ) throws SQLException {
        PreparedStatement s = getClearStatement("updateScheduleTask");
        // Null start and end times are handled exactly as when a task is added.
        Timestamp dbStartTime = (starttime == null) ?
                new Timestamp(System.currentTimeMillis()) : new Timestamp(starttime.getTime());
        Timestamp dbEndTime = (endtime == null) ? null : new Timestamp(endtime.getTime());
        s.setString(1, description);
        setUuid(s, 2, userID);
        s.setString(3, transformation_request);
        s.setTimestamp(4, dbStartTime);
        // A null end time clears any stored end time rather than keeping it.
        if (dbEndTime != null)
            s.setTimestamp(5, dbEndTime);
        else
            s.setNull(5, Types.TIMESTAMP);
        s.setString(6, cronexpression);
        s.setString(7, intervalunit);
        s.setInt(8, repeatinterval);
        s.setBoolean(9, isEnabled);
        s.setBoolean(10, skipIfJobRunning);
        // The ordinal is stored here as well, so this follows the same enum-order rule as when a
        // task is added.
        s.setInt(11, type.ordinal());
        s.setObject(12, itemID, Types.BIGINT);
        s.setTimestamp(13, lastUpdated == null ? null : new Timestamp(lastUpdated.getTime()));
        // The id comes last because it selects the row to update.
        setUuid(s, 14, scheduleID);
        s.executeUpdate();
    }

    /***
     * Removes a scheduled task by category and name
     *
     * @param category the schedule category
     * @param name     the schedule job name
     * @return whether task was deleted or not.
     * @throws SQLException Error occurred when updating the database.
     */
    public boolean removeScheduleTaskByName(String category, String name) throws SQLException {

        PreparedStatement s = getClearStatement("removeScheduleTaskByName");
        s.setString(1, category);
        s.setString(2, name);
        // The affected-row count from the delete is turned into the returned boolean.
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Updates the metrics stored in the schedule task table based on the
     * category and name of an existing scheduled task. All 3 metrics values
     * are updated with a single call.
     *
     * @param totalElapsedTime   value of real world time metric
     * @param totalCPUTime       value of CPU time metric
     * @param totalPeakMemUsage  value of peak memory usage metric
     * @param category           the schedule category
     * @param name               the schedule job name
     * @return whether task metrics were updated or not.
     * @throws SQLException Error occurred when updating the database.
     */
    public boolean updateScheduleMetrics(long totalElapsedTime, long totalCPUTime,
                                         long totalPeakMemUsage, String category,
                                         String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateScheduleMetrics");
        s.setLong(1, totalElapsedTime);
        s.setLong(2, totalCPUTime);
        s.setLong(3, totalPeakMemUsage);
        s.setString(4, category);
        s.setString(5, name);
        // The three metric values are written in one statement keyed by category and name. The
        // affected-row count is turned into the result.
        return intToBoolean(s.executeUpdate());
    }


    /***
     * Reset the metrics for a specific schedule task by category and name.
     *
     * @param category the schedule category
     * @param name     the schedule job name
     * @return whether task metrics were reset or not.
     * @throws SQLException Error occurred when updating the database.
     */
    public boolean resetScheduleMetrics(String category, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("resetScheduleMetrics");
        s.setString(1, category);
        s.setString(2, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Disable a scheduled task by category and name
     *
     * @param category the schedule category.
     * @param name     the name of the scheduled task.
     * @return true if the task was disabled.
     * @throws SQLException Error occurred when updating the database.
     */
    public boolean disableScheduleTaskByName(String category, String name) throws SQLException {
        PreparedStatement s = getClearStatement("disableScheduleTaskByName");
        // The enabled flag is always bound to false. This method cannot re-enable a task.
        s.setBoolean(1, false);
        s.setString(2, category);
        s.setString(3, name);
        return intToBoolean(s.executeUpdate());
    }

    /***
     * Gets results based a schedule task category and a scheduled task name
     *
     * @param category the schedule category
     * @param name the schedule job name
     * @return schedule task details
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTaskByName(String category, String name) throws SQLException {
        PreparedStatement s = getClearStatement("getScheduleTaskByName");
        s.setString(1, category);
        s.setString(2, name);
        return s.executeQuery();
    }

    /**
     * Get a range of schedule categories owned by current user.
     *
     * @param identity   Current user.
     * @param startIdx   Start index
     * @param numResults Max number of results
     * @return ResultSet with each row containing one schedule category.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTaskCategories(final IFMEIdentity identity, final long startIdx,
                                               final long numResults)
            throws SQLException {
        final String userName = identity.getUserName();
        // A request for zero rows returns emptyResults() without touching the database. Only zero
        // is handled here, and any other count, including a negative one, goes on to the limited
        // query.
        if (numResults == 0)
            return emptyResults();
        PreparedStatement s = getLimitPreparedStatement("getScheduleTaskCategories",
                startIdx, numResults, userName, userName, userName);
        return s.executeQuery();
    }

    /**
     * Get the number of all schedule categories owned by the current user.
     *
     * @param identity   Current user.
     * @return ResultSet with one row containing the number of schedule task categories.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getNumScheduleTaskCategories(IFMEIdentity identity) throws SQLException {
        PreparedStatement s = getClearStatement("getNumScheduleTaskCategories", identity.getUserName());
        return s.executeQuery();
    }

    /**
     * Get all schedule task categories available.
     *
     * @return ResultSet with each row containing one schedule category.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getAllScheduleTaskCategories() throws SQLException {
        PreparedStatement s = getClearStatement("getAllScheduleTaskCategories");
        return s.executeQuery();
    }


    /**
     * Get all schedule tasks for given category.
     *
     * @param category the schedule category
     * @param userName name of the user
     * @return ResultSet with each row containing one schedule task.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTasksByCategory(String category, final String userName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getScheduleTasksByCategory", category, userName);
        return s.executeQuery();
    }


    /**
     * Get a range of schedule tasks owned by a user.
     *
     * @param userName Owner of the schedules.
     * @param startIdx Start index.
     * @param numResults Max number of results.
     * @return ResultSet with each row containing one schedule task.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTasksByOwner(final String userName, final long startIdx,
                                             final long numResults) throws SQLException {
        // The zero-row request is short-circuited in the same way as for categories.
        if (numResults == 0)
            return emptyResults();
        PreparedStatement s = getLimitPreparedStatement("getScheduleTasksByOwner", startIdx, numResults, userName);
        return s.executeQuery();
    }

    /**
     * Get the number of schedule tasks owned by a user.
     */
    public ResultSet getNumScheduleTasksByOwner(final String userName) throws SQLException {
        // Binding the single value directly is equivalent to passing it through the varargs
        // overload.
        PreparedStatement s = getClearStatement("getNumScheduleTasksByOwner");
        s.setString(1, userName);
        return s.executeQuery();
    }

    /**
     * @param sortOrder sort order of the results
     * @param identity  the user for whom the tasks are queried
     * @return list of schedule and automation tasks in the system.
     */

    public ResultSet getScheduleAndAutomationTasks(final String sortOrder, final IFMEIdentity identity, final long startIdx,
                                                   final long numResults) throws SQLException {
        // With zero rows requested, the keyword and parameter list are never built.
        if (numResults == 0)
            return emptyResults();
        List<Object> sqlQueryParameters = new ArrayList<>();
        // getScheduleTasksKeyword fills sqlQueryParameters as a side effect while choosing the
        // statement keyword. The list must exist before this call and be passed on unchanged, so
        // that the bound values line up with the chosen statement.
        String keyword = getScheduleTasksKeyword("getScheduleAndAutomationTasks", sqlQueryParameters,
                Collections.emptyMap(), sortOrder, identity.getUserName());
        // The startIdx and numResults limits are applied together with the parameters collected
        // while building the keyword.
        PreparedStatement s = getLimitPreparedStatement(keyword, startIdx, numResults, sqlQueryParameters);
        return s.executeQuery();
    }


    /**
     * @param scheduleFilter Arguments to further filter the sql query.
     * @param sortOrder sort order of the results
     * @param identity user for whom schedule filter is executed.
     * @return ResultSet with each row containing one schedule task.
     * @throws SQLException Error if query fails.
     */

    public ResultSet getScheduleTasks(final Map<String, String> scheduleFilter,
                                      final String sortOrder, final IFMEIdentity identity,
                                      final long startIdx, final long numResults)
            throws SQLException {
        // This is the same zero-row short-circuit as above, applied before the filter map is read.
        if (numResults == 0)
            return emptyResults();
        List<Object> sqlQueryParameters = new ArrayList<>();
        String keyword = getScheduleTasksKeyword("getScheduleTasks", sqlQueryParameters, scheduleFilter, sortOrder, identity.getUserName());
        // The statement is the one chosen for this filter, sort and user. The parameters bound are
        // exactly those gathered for it above.
        PreparedStatement s = getLimitPreparedStatement(keyword, startIdx, numResults, sqlQueryParameters);
        return s.executeQuery();
    }

    /**
     * Builds the keyword of the schedule task query for the given filter and sort order, registering
     * the matching prepared statement if it does not exist yet.
     * @param dbStatement		the name of the stored SQL statement
     * @param sqlQueryParameters Array list to add parameters that need to replace wildcard ? values
     * @param scheduleFilter     Filter strings are tested against various fields in the DB for matches.
     * @param sortOrder          The sort order of the list
     * @param userName           User name of the session who submitted the request
     * @return                        the keyword of the prepared statement
     * @throws SQLException      If a database access error occurs, this method is called on a closed Connection, specified SQLState cannot be used, etc.
     */
    private String getScheduleTasksKeyword(String dbStatement, List<Object> sqlQueryParameters, Map<String, String> scheduleFilter, String sortOrder, String userName) throws SQLException {

        // The suffix added to the statement name encodes the filter, user and sort order. The same
        // call appends the matching bind values to sqlQueryParameters. This runs before the cache
        // check, so the list is filled even when the statement already exists, and the caller can
        // always bind it.
        String keyword = dbStatement + SchedulesFilterUtil.generateKeywordAndParameters(scheduleFilter, sqlQueryParameters, userName, sortOrder);

        // The cached SQL is reused for any later call that produces the same keyword. The where
        // and order-by clauses built below must therefore depend only on what the keyword suffix
        // encodes. A filter that changed the SQL without changing the suffix would run an older
        // statement.
        if (!fmeDBConnection_.preparedStatementExists(keyword)) {
            String whereClause = SchedulesFilterUtil.buildWhereClause(scheduleFilter);
            // The order-by text is built with the connection type, so the same sort order can
            // produce different SQL on different database types.
            String orderByClause = SchedulesFilterUtil.buildOrderByClause(sortOrder, fmeDBConnection_.getType());
            // The stored statement is a template whose where and order-by parts are replaced in
            // turn. The finished text is registered under the keyword, so the next matching call
            // skips this work.
            DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(dbStatement)
                    .replaceWhereClause(whereClause)
                    .replaceOrderByClause(orderByClause);
            fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
        }

        return keyword;
    }

     /**
     * Builds the keyword of the schedule task count query for the given filter, registering
     * the matching prepared statement if it does not exist yet.
     * @param dbStatement the name of the stored SQL statement
     * @param sqlQueryParameters list to add parameters that need to replace wildcard ? values
     * @param scheduleFilter a map of different field filters
     * @param userName user name of the session who submitted the request
     * @return keyword
     * @throws SQLException
     */
    private String getNumScheduleTasksKeyword(String dbStatement, List<Object> sqlQueryParameters, Map<String, String> scheduleFilter, String userName) throws SQLException {

        // A null sort order keeps ordering out of the keyword, since a count takes no order-by.
        // Count requests that differ only in sorting share one statement.
        String keyword = dbStatement + SchedulesFilterUtil.generateKeywordAndParameters(scheduleFilter, sqlQueryParameters, userName, null);

        if (!fmeDBConnection_.preparedStatementExists(keyword)) {
            String whereClause = SchedulesFilterUtil.buildWhereClause(scheduleFilter);
            // Only the where clause is replaced here; the count template keeps whatever order-by
            // text it already holds.
            DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(dbStatement)
                    .replaceWhereClause(whereClause);
            fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
        }

        return keyword;
    }

    /**
     * Returns number of all Schedule Tasks matching the filter.
     * @param scheduleFilter its a map of different field filters
     * @param identity  User of the session who submitted the request
     * @return      number of tasks
     * @throws SQLException      If a database access error occurs, this method is called on a closed Connection, specified SQLState cannot be used, etc.
     */

    public ResultSet getNumScheduleTasks(Map<String, String> scheduleFilter, IFMEIdentity identity) throws SQLException {
        // Starts empty and is filled by the keyword builder. Its entries bind to the ?
        // placeholders in the order they were added.
        List<Object> sqlQueryParameters = new ArrayList<Object>();
        String keyword = getNumScheduleTasksKeyword("getNumScheduleTasks", sqlQueryParameters, scheduleFilter, identity.getUserName());
        // The list filled while building the keyword is passed on, so its values line up with the
        // placeholders of the statement that keyword selects.
        PreparedStatement s = getLimitPreparedStatement(keyword, -1L, -1L, sqlQueryParameters);
        return s.executeQuery();
    }

     /**
     * Returns number of all Schedule and Automation Tasks.
     * @param identity  User of the session who submitted the request
     * @return      number of tasks
     * @throws SQLException      If a database access error occurs, this method is called on a closed Connection, specified SQLState cannot be used, etc.
     */
    public ResultSet getNumScheduleAndAutomationTasks(IFMEIdentity identity) throws SQLException {
        List<Object> sqlQueryParameters = new ArrayList<Object>();
        // No field filters apply here; an empty map is passed rather than null.
        String keyword = getNumScheduleTasksKeyword("getNumScheduleAndAutomationTasks", sqlQueryParameters, Collections.emptyMap(), identity.getUserName());
        PreparedStatement s = getLimitPreparedStatement(keyword, -1L, -1L, sqlQueryParameters);
        return s.executeQuery();
    }

    /**
     * Returns statistics of the scheduled tasks.
     * @return                        the scheduled task statistics
     * @throws SQLException      If a database access error occurs, this method is called on a closed Connection, specified SQLState cannot be used, etc.
     */
    public ResultSet getScheduledTaskStatistics() throws SQLException {
        // This statement is executed without clearing parameters. It binds none here, so it relies
        // on having no placeholders.
        PreparedStatement s = fmeDBConnection_.getPreparedStatement("getScheduledTaskStatistics");
        return s.executeQuery();
    }

    public boolean removeScheduleTaskByID(UUID taskID) throws SQLException {
        PreparedStatement s = getClearStatement("removeScheduleTaskByID");
        setUuid(s, 1, taskID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * @return every schedule task the user may see, one task row each, ordered by category and name
     */
    public ResultSet getAllScheduleTasks(String userName) throws SQLException {
        return getClearStatement("getAllScheduleTasks", userName).executeQuery();
    }

    public boolean scheduleTaskExists(UUID taskID) throws SQLException {
        PreparedStatement s = getClearStatement("scheduleTaskExists");
        setUuid(s, 1, taskID);
        try (ResultSet rs = s.executeQuery()) {
            return rs.next();
        }
    }

    /**
     * Sets the metric totals of a task, unlike updateScheduleMetrics which adds one run to them.
     */
    public boolean replaceScheduleMetrics(String category, String name, long totalElapsedTime, long totalCPUTime,
                                          long totalPeakMemUsage, long totalRuns) throws SQLException {
        PreparedStatement s = getClearStatement("replaceScheduleMetrics");
        s.setLong(1, totalElapsedTime);
        s.setLong(2, totalCPUTime);
        s.setLong(3, totalPeakMemUsage);
        s.setLong(4, totalRuns);
        s.setString(5, category);
        s.setString(6, name);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateTaskLastUpdate(UUID taskID) throws SQLException {
        PreparedStatement s = getClearStatement("updateTaskLastUpdate");
        s.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        setUuid(s, 2, taskID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * @return rows of recurrence type (enum ordinal) and number of tasks of that type
     */
    public ResultSet getScheduleTaskCountsByRecurrenceType() throws SQLException {
        return getClearStatement("getScheduleTaskCountsByRecurrenceType").executeQuery();
    }

    public Optional<String> getScheduleNameByTaskID(UUID taskID) throws SQLException {
        return getScheduleStringByTaskID("getScheduleNameByTaskID", taskID);
    }

    public Optional<String> getScheduleCategoryByTaskID(UUID taskID) throws SQLException {
        return getScheduleStringByTaskID("getScheduleCategoryByTaskID", taskID);
    }

    private Optional<String> getScheduleStringByTaskID(String keyword, UUID taskID) throws SQLException {
        PreparedStatement s = getClearStatement(keyword);
        setUuid(s, 1, taskID);
        try (ResultSet rs = s.executeQuery()) {
            return rs.next() ? Optional.ofNullable(rs.getString(1)) : Optional.empty();
        }
    }

    /**
     * @return the owner of the security resource of the task, which is named by the task id
     */
    public Optional<UUID> getScheduleOwnerIDByTaskID(UUID taskID) throws SQLException {
        try (ResultSet rs = getClearStatement("getScheduleOwnerIDByTaskID", "Schedules", taskID.toString()).executeQuery()) {
            return rs.next() ? Optional.ofNullable(getUuid(rs, 1)) : Optional.empty();
        }
    }

    /**
     * @return the id of the new tag
     */
    public UUID createScheduleTag(String name) throws SQLException {
        UUID id = UUID.randomUUID();
        PreparedStatement s = getClearStatement("createScheduleTag");
        setUuid(s, 1, id);
        s.setString(2, name);
        s.executeUpdate();
        return id;
    }

    public boolean deleteScheduleTag(String name) throws SQLException {
        return intToBoolean(getClearStatement("deleteScheduleTag", name).executeUpdate());
    }

    /**
     * @return every schedule tag name mapped to its id
     */
    public Map<String, UUID> getAllScheduleTagIds() throws SQLException {
        Map<String, UUID> tagIds = new HashMap<>();
        try (ResultSet rs = getClearStatement("getAllScheduleTagIds").executeQuery()) {
            while (rs.next()) {
                tagIds.put(rs.getString(2), getUuid(rs, 1));
            }
        }
        return tagIds;
    }

    public List<String> getTagsByScheduleID(UUID taskID) throws SQLException {
        PreparedStatement s = getClearStatement("getTagsByScheduleID");
        setUuid(s, 1, taskID);
        List<String> tags = new ArrayList<>();
        try (ResultSet rs = s.executeQuery()) {
            while (rs.next()) {
                tags.add(rs.getString(1));
            }
        }
        return tags;
    }

    public void clearScheduleAssignedTags(UUID taskID) throws SQLException {
        PreparedStatement s = getClearStatement("clearScheduleAssignedTags");
        setUuid(s, 1, taskID);
        s.executeUpdate();
    }

    public void insertScheduleAssignedTag(UUID taskID, UUID tagID) throws SQLException {
        PreparedStatement s = getClearStatement("insertScheduleAssignedTag");
        setUuid(s, 1, taskID);
        setUuid(s, 2, tagID);
        s.executeUpdate();
    }

    /**
     * Gets a prepared statement from the connection and clears the parameters, making it ready to use.
     * @param keyword The name of the prepared statement.
     * @return PreparedStatement the prepared statement identified by the keyword.
     * @throws SQLException If a database access error occurs, this method is called on a closed PreparedStatement
     */
    private PreparedStatement getClearStatement(String keyword) throws SQLException {
        // Returns the shared statement for this keyword, not a new one.
        PreparedStatement s = fmeDBConnection_.getPreparedStatement(keyword);
        // Clearing drops values bound by the previous user of this shared statement. Under JDBC, a
        // placeholder a caller forgets to set then makes execution fail instead of silently
        // reusing an old value.
        s.clearParameters();
        return s;
    }

    /**
     * Extracts all categories of application type resources
     */
    public ResultSet getApplicationResourceCategories() throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourceCategories");
        return s.executeQuery();
    }

    /**
     * Extracts all application resources for a category
     * @param categoryName the category name that resource belongs to
     */
    public ResultSet getApplicationResourceCategory(String categoryName) throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourceCategoryByName");
        s.setString(1, categoryName);
        return s.executeQuery();
    }

    /**
     * Gets the id of a category specifying it's name.
     * @param name the name of the category
     * @return the id of the category
     */
    public ResultSet getCategoryIDByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getCategoryIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Extracts the resource permissions of a category
     * @param categoryName The resources category name
     */
    public ResultSet getResourcePermissionsByCategoryName(String categoryName) throws SQLException {
        PreparedStatement s = getClearStatement("getResourcePermissionsByCategoryName");
        s.setString(1, categoryName);
        return s.executeQuery();
    }

    /**
     * Extracts the category permissions of a category
     * @param categoryName The category name
     */
    public ResultSet getCategoryPermissionsByCategoryName(String categoryName) throws SQLException {
    	PreparedStatement s = getClearStatement("getCategoryPermissionsByCategoryName");
    	s.setString(1, categoryName);
        return s.executeQuery();
    }

    /**
     * Extracts all category permission IDs
     */
    public ResultSet getCategoryPermissionIDs() throws SQLException {
    	PreparedStatement s = getClearStatement("getCategoryPermissionIDs");
        return s.executeQuery();
    }

    /**
     * Extracts all permissions for an application resouce and a roleID
     * @param appResourceID The application's resource ID
     * @param roleID The application's role UUID
     */
    public ResultSet getPermissionNamesByAppResourceAndRoleID(long appResourceID, UUID roleID) throws SQLException {
        // Index order must match the placeholders of the stored SQL: resource id first, then role
        // id.
        PreparedStatement s = getClearStatement("getPermissionNamesByAppResourceAndRoleID");
        s.setLong(1, appResourceID);
        // UUIDs are bound through setUuid rather than a JDBC setter, so every UUID placeholder in
        // this class goes through the same helper.
        setUuid(s, 2, roleID);
        return s.executeQuery();
    }

    /**
     * Extracts all permissions for a category and a roleID
     * @param categoryID The application's category ID
     * @param roleID The application's role UUID
     */
    public ResultSet getPermissionNamesByCategoryAndRoleID(long categoryID, UUID roleID) throws SQLException {
        PreparedStatement s = getClearStatement("getPermissionNamesByCategoryAndRoleID");
        s.setLong(1, categoryID);
        setUuid(s, 2, roleID);
        return s.executeQuery();
    }

    /**
     * Extracts all available permissions for a type
     * @param permissionType The permission type id
     */
    public ResultSet getPermissionsByType(long permissionType) throws SQLException {
        PreparedStatement s = getClearStatement("getPermissionsByType");
        s.setLong(1, permissionType);
        return s.executeQuery();
    }

    /**
     * Adds a topic.
     * @param name     the name of the topic
     * @param description  the description of the topic
     * @param isEnabled whether or not the topic is enabled/disabled
     * @throws SQLException
     */
    public void insertTopic(String name, String description, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("insertTopic");
        s.setString(1, name);
        s.setString(2, description);
        s.setBoolean(3, isEnabled);
        s.executeUpdate();
    }

    /**
     * Updates a topic with the specified ID
     * @param topicID   the id of the topic
     * @param name     the name of the topic
     * @param description  the description of the topic
     * @param isEnabled whether or not the topic is enabled/disabled
     * @throws SQLException
     */
    public boolean updateTopicByID(long topicID, String name, String description, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("updateTopicByID");
        s.setString(1, name);
        s.setString(2, description);
        s.setBoolean(3, isEnabled);
        // The id is bound last, at index 4, although it is the first argument. Reordering these
        // calls would put the name into the id's placeholder.
        s.setLong(4, topicID);
        // executeUpdate returns the number of affected rows, and the boolean is derived from that
        // count. An id that matches no row is not an error from executeUpdate.
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Delete a topic.
     * @param topic the name of the topic to remove.
     * @return true if the topic was removed, false if it could not be removed
     * @throws SQLException
     */
    public boolean deleteTopicByName(String topic) throws SQLException {
        PreparedStatement s = getClearStatement("deleteTopicByName");
        s.setString(1, topic);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Read topic ID of a topic.
     * @param topic the name of the topic
     * @return the ID of the topic.
     */
    public ResultSet getTopicIDByName(String topic) throws SQLException {
        PreparedStatement s = getClearStatement("getTopicIDByName");
        s.setString(1, topic);
        return s.executeQuery();
    }

     /**
     * Get topic by topic id.
     * @param id the id of the topic
     * @return the name of the topic.
     */
    public ResultSet getTopicNameByID(long id) throws SQLException {
        PreparedStatement s = getClearStatement("getTopicNameByID");
        s.setLong(1, id);
        return s.executeQuery();
    }

    /**
     * Update topic status to enabled or disabled
     * @param topic the name of the topic
     * @param isEnabled the new status of the topic
     * @return If the topic status was updated.
     */
    public boolean updateTopicIsEnabled(String topic, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("updateTopicIsEnabled");
        // The status is bound before the name, which is the reverse of the method's argument
        // order.
        s.setBoolean(1, isEnabled);
        s.setString(2, topic);
        return intToBoolean(s.executeUpdate());
    }
    /**
     * Gets the topic with the specified name
     * @param name the name of the topic
     * @return a result set containing the topic.
     */
    public ResultSet getTopicByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getTopicByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Read all topics. It optionally limits the number of rows returned and can return a partial set of result by using the
     * startIdx and maxReturn parameters.
     * @param userName the user name
     * @param startIdx the first row to read, contiguous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return all matching topics.
     */
    public ResultSet getTopics(String userName, long startIdx, long maxReturn) throws SQLException {
        // A request for zero rows returns an empty result without touching the database. Negative
        // values are not caught here and go on to the limit helper unchanged.
        if (maxReturn == 0) {
            return emptyResults();
        }
        // The user name is handed to the limit helper rather than bound here, unlike
        // getTopicsByOwner, which binds it itself.
        PreparedStatement s = getLimitPreparedStatement("getTopics", startIdx, maxReturn, userName);
        return s.executeQuery();
    }

     /**
     * Returns number of all Topics.
     * @param userName the user name
     * @return      the number of topics
     */
    public ResultSet getNumTopics(String userName) throws SQLException {
        // The user name goes to the getClearStatement overload instead of being set at index 1
        // here.
        PreparedStatement s = getClearStatement("getNumTopics", userName);
        return s.executeQuery();
    }

    /**
     * Get all Topics owned by a particular user, specifying the start index and max number of results.
     * @param userName      the user name of the owner.
     * @param startIdx the first row to read, continuous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return      all matching topics
     * @throws SQLException
     */
    public ResultSet getTopicsByOwner(String userName, long startIdx, long maxReturn) throws SQLException {
        if (maxReturn == 0) {
            return emptyResults();
        }
        // The owner name is bound only after the statement is fetched and fills placeholder 1.
        PreparedStatement s = getLimitPreparedStatement("getTopicsByOwner", startIdx, maxReturn);
        s.setString(1, userName);
        return s.executeQuery();
    }

    /**
     * Returns number of all Topics owned by a particular user.
     * @param userName      the user name of the owner.
     * @return      the number of matching topics
     * @throws SQLException
     */
    public ResultSet getNumTopicsByOwner(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getNumTopicsByOwner");
        s.setString(1, userName);
        return s.executeQuery();
    }

    /**
     * Binds the aggregator id, its automation id and a description, in that placeholder order.
     */
    public void addAggregator(UUID id, UUID automationId, String description) throws SQLException {
        PreparedStatement s = getClearStatement("addAggregator");
        setUuid(s, 1, id);
        setUuid(s, 2, automationId);
        s.setString(3, description);
        s.executeUpdate();
    }

    /**
     * Links one topic to an aggregator. The type is stored as given, with no check on its range.
     */
    public void addAggregatorTopic(UUID aggregatorId, long topicId, int type) throws SQLException {
        PreparedStatement s = getClearStatement("addAggregatorTopic");
        setUuid(s, 1, aggregatorId);
        s.setLong(2, topicId);
        s.setInt(3, type);
        s.executeUpdate();
    }

    public ResultSet getAggregator(UUID aggregatorId) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregator");
        setUuid(s, 1, aggregatorId);
        return s.executeQuery();
    }

    public ResultSet getAggregatorTopics(UUID aggregatorId) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregatorTopics");
        setUuid(s, 1, aggregatorId);
        return s.executeQuery();
    }

    public List<UUID> getAggregatorIdsByInputTopic(String inputTopic) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregatorIdsByInputTopic");
        s.setString(1, inputTopic);
        // The ids are copied into a list before returning, so the result set is closed here.
        // Unlike most methods in this class, nothing is left for the caller to close.
        try (ResultSet results = s.executeQuery()) {
            return getAggregatorIds(results);
        }
    }

    public List<UUID> getAggregators(UUID automationId) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregators");
        setUuid(s, 1, automationId);
        try (ResultSet results = s.executeQuery()) {
            return getAggregatorIds(results);
        }
    }

    /**
     * Reads the first column of every row as a UUID. An empty result gives an empty list, never
     * null.
     */
    private List<UUID> getAggregatorIds(ResultSet results) throws SQLException {
        List<UUID> aggregatorIds = new ArrayList<>();
        while(results.next()) {
            aggregatorIds.add(getUuid(results, 1));
        }
        return aggregatorIds;
    }

    public Optional<UUID> getAggregatorIdByCorrelationId(UUID correlationId) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregatorIdByCorrelationId");
        setUuid(s, 1, correlationId);
        try (ResultSet results = s.executeQuery()) {
            // Only the first row is used: extra rows are ignored, and no row gives an empty
            // Optional. Optional.of rejects null, so a null id in that row throws
            // NullPointerException instead of giving an empty result.
            return results.next()
                ? Optional.of(getUuid(results, 1))
                : Optional.empty();
        }
    }

    /**
     * Removes every aggregator stored under the automation id. A call that matches no row ends
     * without error.
     */
    public void removeAggregators(UUID automationId) throws SQLException {
        PreparedStatement s = getClearStatement("deleteAggregators");
        setUuid(s, 1, automationId);
        s.executeUpdate();
    }

    /**
     * The bind order differs from the argument order: id, topic id, correlation id, then values.
     * The placeholder indexes, not the argument list, must follow the stored SQL.
     */
    public void addActiveAggregate(UUID id, UUID correlationId, long topicId, String values) throws SQLException {
        PreparedStatement s = getClearStatement("addActiveAggregate");
        setUuid(s, 1, id);
        s.setLong(2, topicId);
        setUuid(s, 3, correlationId);
        s.setString(4, values);
        s.executeUpdate();
    }

    /**
     * An active aggregate is looked up by the pair of id and correlation id, and both are bound.
     */
    public ResultSet getActiveAggregate(UUID id, UUID correlationId) throws SQLException {
        PreparedStatement s = getClearStatement("getActiveAggregate");
        setUuid(s, 1, id);
        setUuid(s, 2, correlationId);
        return s.executeQuery();
    }

    /**
     * Uses the same key pair as getActiveAggregate, bound in the same order.
     */
    public void removeActiveAggregate(UUID id, UUID correlationId) throws SQLException {
        PreparedStatement s = getClearStatement("deleteActiveAggregate");
        setUuid(s, 1, id);
        setUuid(s, 2, correlationId);
        s.executeUpdate();
    }

    /** Records that the active correlation of an aggregator depends on an upstream correlation. */
    public void addActiveAggregateRef(UUID aggregatorId, UUID correlationId, UUID upstreamCorrelationId) throws SQLException {
        PreparedStatement s = getClearStatement("addActiveAggregateRef");
        setUuid(s, 1, aggregatorId);
        setUuid(s, 2, correlationId);
        setUuid(s, 3, upstreamCorrelationId);
        s.executeUpdate();
    }

    public void removeActiveAggregateRef(UUID aggregatorId, UUID correlationId) throws SQLException {
        PreparedStatement s = getClearStatement("deleteActiveAggregateRef");
        setUuid(s, 1, aggregatorId);
        setUuid(s, 2, correlationId);
        s.executeUpdate();
    }

    /** Rows: 1 upstream correlation id, for each upstream reference of the active correlation. */
    public ResultSet getActiveAggregateRefUpstream(UUID correlationId) throws SQLException {
        PreparedStatement s = getClearStatement("getActiveAggregateRefUpstream");
        setUuid(s, 1, correlationId);
        return s.executeQuery();
    }

    /**
     * Add a new subscription.
     * @param subscriberID the subscriber id
     * @param subscriptionName the name of the subscription
     * @throws SQLException
     */
    public void insertSubscription(long subscriberID, String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscription");
        s.setLong(1, subscriberID);
        s.setString(2, subscriptionName);
        s.executeUpdate();
    }

    /**
     * Update a subscription
     * @param subscriptionID The subscription id.
     * @param subscriberID The subscriber id.
     * @param subscriptionName The new name of the subscription
     * @return success status.
     * @throws SQLException
     */
    public boolean updateSubscriptionByID(long subscriptionID, long subscriberID, String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("updateSubscriptionByID");
        s.setLong(1, subscriberID);
        s.setString(2, subscriptionName);
        // The subscription id is bound last, at index 3, although it is the first argument.
        s.setLong(3, subscriptionID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Delete a subscription.
     * @param subscriptionName subscription name
     * @return whether a subscription was deleted
     * @throws SQLException
     */
    public boolean deleteSubscriptionByName(String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriptionByName");
        s.setString(1, subscriptionName);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Get subscription ID by subscription name.
     * @param subscriptionName the subscription name
     * @return the ID of the subscription
     */
    public ResultSet getSubscriptionIDByName(String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionIDByName");
        s.setString(1, subscriptionName);
        return s.executeQuery();
    }

    /**
     * Returns number of all subscriptions.
     * @param user The user name who submitted the request
     * @return      the number of subscriptions
     */
    public ResultSet getNumSubscriptions(String user) throws SQLException {
        PreparedStatement s = getClearStatement("getNumSubscriptions", user);
        return s.executeQuery();
    }

    /**
     * Get a subscription by name.
     * @param subscriptionName subscription name
     * @return      Result set with one row that is the matching subscription
     * @throws SQLException
     */
    public ResultSet getSubscriptionByName(String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionByName");
        s.setString(1, subscriptionName);
        return s.executeQuery();
    }

    /**
     * Read all subscriptions. It optionally limits the number of rows returned.
     * @param user the user name.
     * @param startIdx the first row to read, contiguous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return all subscriptions.
     * @throws SQLException
     */
    public ResultSet getSubscriptions(String user, long startIdx, long maxReturn) throws SQLException {
        // Same zero-row short cut as getTopics; other values reach the limit helper unchanged.
        if (maxReturn == 0) {
            return emptyResults();
        }
        // As in getTopics, the user name goes to the limit helper rather than being bound here.
        PreparedStatement s = getLimitPreparedStatement("getSubscriptions", startIdx, maxReturn, user);
        return s.executeQuery();
    }

    /**
     * Get all subscriptions owned by a particular user, specifying the start index and max number of results.
     * @param user the user name.
     * @param startIdx the first row to read, continuous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return all matching subscriptions.
     * @throws SQLException
     */
    public ResultSet getSubscriptionsByOwner(String user, long startIdx, long maxReturn) throws SQLException {
        // Zero returns an empty result before any statement is fetched.
        if (maxReturn == 0) {
            return emptyResults();
        }
        // The owner name is bound after the statement is fetched and fills placeholder 1.
        PreparedStatement s = getLimitPreparedStatement("getSubscriptionsByOwner", startIdx, maxReturn);
        s.setString(1, user);
        return s.executeQuery();
    }

    /**
     * Get a number of subscriptions owned by a particular user.
     * @param user the user name as the owner.
     * @return  the total number contained within a result set.
     * @throws SQLException
     */
    public ResultSet getNumSubscriptionsByOwner(String user) throws SQLException {
        PreparedStatement s = getClearStatement("getNumSubscriptionsByOwner");
        s.setString(1, user);
        return s.executeQuery();
    }

    /**
     * Get all Subscriptions of a particular subscriber.
     * @param subscriberID the ID of the Subscriber.
     * @param user the user name.
     * @return all matching subscriptions.
     */
    public ResultSet getSubscriptionsBySubscriber(long subscriberID, String user) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionsBySubscriber");
        // The user name fills placeholder 1 and the subscriber id placeholder 2, the reverse of
        // the argument order.
        s.setString(1, user);
        s.setLong(2, subscriberID);
        return s.executeQuery();
    }

    /**
     * Returns number of subscriptions of a particular subscriber.
     * @param user The user name who submitted the request.
     * @param subscriberID the ID of the Subscriber.
     * @return the number of matching subscriptions.
     */
    public ResultSet getNumSubscriptionsBySubscriber(long subscriberID, String user) throws SQLException {
        PreparedStatement s = getClearStatement("getNumSubscriptionsBySubscriber");
        // Same binding order as getSubscriptionsBySubscriber: user name first, then subscriber id.
        s.setString(1, user);
        s.setLong(2, subscriberID);
        return s.executeQuery();
    }

    /**
     * Gets a subscription topic by subscriptionID and topic ID
     * @param subscriptionID the subscription id
     * @param topicID the topic id
     * @param entityType the type of the subscription topic
     */
    public ResultSet getSubscriptionTopic(long subscriptionID, long topicID, long entityType) throws SQLException {

        // A subscription topic is matched on all three values: subscription id, topic id and
        // entity type.
        PreparedStatement s = getClearStatement("getSubscriptionTopicBySubscriptionAndTopicID");

        s.setLong(1, subscriptionID);
        s.setLong(2, topicID);
        s.setLong(3, entityType);

        return s.executeQuery();

    }

    /**
     * Insert a subscription topic (many to many entries between subscriptions and topics)
     * @param subscriptionID the subscription id
     * @param topicID the topic id
     * @param entityType the type of the subscription topic
     * @throws SQLException
     */
    public void insertSubscriptionTopic(long subscriptionID, long topicID, long entityType) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscriptionTopic");
        s.setLong(1, subscriptionID);
        s.setLong(2, topicID);
        s.setLong(3, entityType);
        s.executeUpdate();
    }

    /**
     * Delete the subscription Topics associated with subscription
     * @param subscriptionID the subscription id
     * @return whether any subscription Topics were deleted
     * @throws SQLException
     */
    public boolean deleteSubscriptionTopicsByID(long subscriptionID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriptionTopicsByID");
        s.setLong(1, subscriptionID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Gets all the topics associated with a subscription ID
     * @param subscriptionID the subscription id
     */
    public ResultSet getTopicsBySubscriptionID(long subscriptionID) throws SQLException {
        PreparedStatement s = getClearStatement("getTopicsBySubscriptionID");
        s.setLong(1, subscriptionID);
        return s.executeQuery();
    }

    /**
     * Inserts a subscription property
     * @param subscriptionID the subscription id
     * @param category the property category
     * @param propname the property name
     * @param propvalue the property value
     * @param propattribs the property attributes
     * @throws SQLException
     */
    public void insertSubscriptionProp(long subscriptionID, String category, String propname, String propvalue, String propattribs) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscriptionProp");
        s.setLong(1, subscriptionID);
        s.setString(2, category);
        s.setString(3, propname);
        s.setString(4, propvalue);
        s.setString(5, propattribs);
        s.executeUpdate();
    }

    /**
     * Delete the properties of a subscription
     * @param subscriptionID the subscription id
     * @return whether any subscription props were deleted
     * @throws SQLException
     */
    public boolean deleteSubscriptionPropsByID(long subscriptionID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriptionPropsByID");
        s.setLong(1, subscriptionID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Gets the properties of a subscription
     * @param subscriptionID the subscription id
     */
    public ResultSet getSubscriptionPropsByID(long subscriptionID) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionPropsByID");
        s.setLong(1, subscriptionID);
        return s.executeQuery();
    }

    /**
     * Gets all subscription properties
     */
    public ResultSet getSubscriptionProps() throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionProps");
        return s.executeQuery();
    }

    /**
     * Update prop values by ID
     * @param propvalue the new property value
     * @param propID the property id
     */
    public boolean updateSubscriptionPropValueByID(String propvalue, long propID) throws SQLException {
        PreparedStatement s = getClearStatement("updateSubscriptionPropValueByID");
        s.setString(1, propvalue);
        s.setLong(2, propID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Add a new subscriber.
     * @param name the name of the subscriber
     * @param displayName the displayed name of the subscriber
     */
    public void insertSubscriber(String name, String displayName) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscriber");
        s.setString(1, name);
        s.setString(2, displayName);
        s.executeUpdate();
    }

    /**
     * Update a subscriber
     * @param subscriberID The subscriber id.
     * @param name The name of the subscriber
     * @param displayName The displayed name of the subscriber
     * @return successfully updated.
     */
    public boolean updateSubscriberByID(long subscriberID, String name, String displayName) throws SQLException {
        PreparedStatement s = getClearStatement("updateSubscriberByID");
        s.setString(1, name);
        s.setString(2, displayName);
        // The subscriber id is bound last, after the name and display name.
        s.setLong(3, subscriberID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Delete a subscriber.
     * @param name name of the subscriber
     * @return whether a subscriber was deleted
     */
    public boolean deleteSubscriberByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriberByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Get a subscriber ID by its name.
     * @param name the name of the subscriber
     * @return the ID of the subscriber
     */
    public ResultSet getSubscriberIDByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriberIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Returns number of subscribers.
     * @return number of subscribers
     */
    public ResultSet getNumSubscribers() throws SQLException {
        PreparedStatement s = getClearStatement("getNumSubscribers");
        return s.executeQuery();
    }

    /** Rows: 1 type (subscription, publication or topic), 2 the count of all of that type. */
    public ResultSet getNumNotificationsGroupedByType() throws SQLException {
        return getClearStatement("getNumNotificationsGroupedByType").executeQuery();
    }

    /**
     * Gets a subscriber based on it's name.
     * @param name the name of the subscriber
     * @return result set of the subscriber.
     */
    public ResultSet getSubscriberByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriberByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Get a subscriber's name based on its ID.
     * @param id the id of the subscriber.
     * @return the name of the subscriber.
     * @throws SQLException
     */
    public ResultSet getSubscriberNameByID(long id) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriberNameByID");
        s.setLong(1, id);
        return s.executeQuery();
    }

    /**
     * Read all subscribers. It optionally limits the number of rows returned.
     * @param startIdx the first row to read, contiguous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return all subscribers.
     * @throws SQLException
     */
    public ResultSet getSubscribers(long startIdx, long maxReturn) throws SQLException {
        // Zero returns an empty result without a database call; other values go unchanged to the
        // limit helper.
        if (maxReturn == 0) {
            return emptyResults();
        }
        PreparedStatement s = getLimitPreparedStatement("getSubscribers", startIdx, maxReturn);
        return s.executeQuery();
    }

    /**
     * Inserts a subscriber property
     * @param subscriberID the subscriber id
     * @param category the property category
     * @param propname the property name
     * @param propvalue the property value
     * @param propattribs the property attributes
     * @throws SQLException
     */
    public void insertSubscriberProp(long subscriberID, String category, String propname, String propvalue, String propattribs) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscriberProp");
        s.setLong(1, subscriberID);
        s.setString(2, category);
        s.setString(3, propname);
        s.setString(4, propvalue);
        s.setString(5, propattribs);
        s.executeUpdate();
    }

    /**
     * Delete the properties of a subscriber
     * @param subscriberID the subscriber id
     * @return whether any subscriber props were deleted
     * @throws SQLException
     */
    public boolean deleteSubscriberPropsByID(long subscriberID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriberPropsByID");
        s.setLong(1, subscriberID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Gets the properties of a subscriber
     * @param subscriberID the subscriber id
     */
    public ResultSet getSubscriberPropsByID(long subscriberID) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriberPropsByID");
        s.setLong(1, subscriberID);
        return s.executeQuery();
    }

    /**
     * Retrieves the subscriptions associated with a subscriber.
     * @param subscriberID the ID of the subscriber
     */
    public ResultSet getConfigsBySubscriberID(long subscriberID) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionsBySubscriberID");
        s.setLong(1, subscriberID);
        return s.executeQuery();
    }

    /**
     * Get all the subscriptions for a particular subscriber and topic combination.
     * @param topicName the topic name
     * @param subscriberName the subscriberName
     * @return a result set containing the matching subscription.
     */
    public ResultSet getSubscriptionsByTopicNameAndSubscriberName(String topicName, String subscriberName) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionsByTopicNameAndSubscriberName");
        s.setString(1, topicName);
        s.setString(2, subscriberName);
        return s.executeQuery();
    }

    /**
     * Get the subscribers for a particular topic with the given enabled status.
     * @param topicName the topic name
     * @param isEnabled the enabled status to match
     * @return a result set containing the matching subscribers
     *         or no rows if none found.
     */
    public ResultSet getSubscribersByTopicName(String topicName, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscribersByTopicName");
        s.setString(1, topicName);
        // Only subscribers whose enabled flag equals isEnabled are matched, so one call returns
        // either the enabled or the disabled rows, not both.
        s.setBoolean(2, isEnabled);
        return s.executeQuery();
    }

    /**
     * Add a new Publication.
     * @param publisherID the publisher id
     * @param publicationName the name of the publication
     * @throws SQLException
     */
    public void insertPublication(long publisherID, String publicationName) throws SQLException {
        PreparedStatement s = getClearStatement("insertPublication");
        s.setLong(1, publisherID);
        s.setString(2, publicationName);
        s.executeUpdate();
    }

    /**
     * Update a publication
     * @param publicationID The publication id.
     * @param publisherID The publisher id.
     * @param name The name of the publication
     * @return success status.
     * @throws SQLException
     */
    public boolean updatePublicationByID(long publicationID, long publisherID, String name) throws SQLException {
        PreparedStatement s = getClearStatement("updatePublicationByID");
        s.setLong(1, publisherID);
        s.setString(2, name);
        // The publication id is bound last, at index 3, although it is the first argument.
        s.setLong(3, publicationID);
        return intToBoolean(s.executeUpdate());
    }


	/**
	 * Delete a publication by name
	 * Return true only if there were entries to delete, otherwise returns false.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Delete the named publication
	 * 	boolean result = dbLong.deletePublicationByName("Repl8-Example4-longTransactionPublication");
	 * 
	 * @param name
	 * @return true only if there were entries to delete
	 * @throws SQLException
	 */
	public boolean deletePublicationByName (String name) throws SQLException {
		PreparedStatement s = getClearStatement("deletePublicationByName");
		s.setString(1, name);
		// The row count is folded into a boolean, so how many publications were removed is lost.
		return intToBoolean(s.executeUpdate());
	}

	/**
	 * Returns the ID corresponding to the named publication
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the ID corresponding to the named publication
	 * 	ResultSet results = dbLong.getPublicationIDByName("Repl8-Example4-longTransactionPublication");
	 * 
	 * @param name
	 * @return the publication ID
	 * @throws SQLException
	 */
	public ResultSet getPublicationIDByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getPublicationIDByName");
		s.setString(1, name);
		return(s.executeQuery());
	}

	/**
	 * Returns the total number of publications for a specified user
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the total number of publications for admin
	 * 	ResultSet results = dbLong.getNumPublications("admin");
	 * 
	 * @param userName
	 * @return publicationCount
	 * @throws SQLException
	 */
	public ResultSet getNumPublications(final String userName) throws SQLException {
		// userName goes to getClearStatement as an argument instead of being bound with setString,
		// unlike getNumPublicationsByOwner below.
		PreparedStatement s = getClearStatement("getNumPublications", userName);
		return(s.executeQuery());
	}

	/**
	 * Returns the total number of publications owned by a specified user
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the total number of publications owned by admin
	 * 	ResultSet results = dbLong.getNumPublicationsByOwner("admin");
	 * 
	 * @param userName
	 * @return publicationCount
	 * @throws SQLException
	 */
	public ResultSet getNumPublicationsByOwner (String userName) throws SQLException {
		PreparedStatement s = getClearStatement("getNumPublicationsByOwner");
		s.setString(1, userName);
		return(s.executeQuery());
	}

	/**
	 * Returns the publication details for the named publication
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the publication details
	 * 	ResultSet results = dbLong.getPublicationByName("Repl8-Example4-longTransactionPublication");
	 * 
	 * @return ResultSet The details of the requested publication
	 * @param name Name of the publication
	 * @throws SQLException
	 */
	public ResultSet getPublicationByName (String name) throws SQLException {
		PreparedStatement s = getClearStatement("getPublicationByName");
		s.setString(1, name);
		return(s.executeQuery());
	}

	/**
	 * Returns the details of the publications for a specified user
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the publication details
	 * 	ResultSet results = dbLong.getPublications ("admin", -1, -1);
	 * 
	 * @param userName
	 * @param startIdx
	 * @param numResults
	 * @return publications
	 * @throws SQLException
	 */
	public ResultSet getPublications(final String userName, final long startIdx, final long numResults)
			throws SQLException {
		// A request for zero rows returns emptyResults() without preparing or running a statement.
		// Only zero is caught here. Negative values, such as the -1, -1 in the example above,
		// reach getLimitPreparedStatement unchanged, and that helper decides what they mean.
		if (numResults == 0) {
			return emptyResults();
		}
		// userName is passed into the helper rather than bound here. getPublicationsByOwner binds
		// its user name by hand instead.
		final PreparedStatement s = getLimitPreparedStatement("getPublications",
				startIdx,
				numResults,
				userName);
		return s.executeQuery();
	}

	/** Returns ResultSet (Publication) */
	public ResultSet getPublicationsByOwner(final String userName, final long startIdx, final long numResults)
			throws SQLException {
		// Same zero guard as getPublications: a zero count never reaches the database.
		if (numResults == 0) {
			return emptyResults();
		}
		final PreparedStatement s =
				getLimitPreparedStatement("getPublicationsByOwner", startIdx, numResults);
		// This is bound after the helper returns, so index 1 of the statement under
		// getPublicationsByOwner must be the user-name placeholder.
		s.setString(1, userName);
		return s.executeQuery();
	}

	public ResultSet getPublicationsByPublisherID(final long publisherID)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublicationsByPublisherID");
		s.setLong(1, publisherID);
		return(s.executeQuery());
	}


	/** Returns ResultSet (PublicationTopic) */
	public ResultSet getPublicationTopic(final long publicationID, final long topicID, final long type)
			throws SQLException {
		final PreparedStatement s = getClearStatement("getPublicationTopicByPublicationAndTopicID");
		s.setLong(1, publicationID);
		s.setLong(2, topicID);
		// Type is bound at 3 as well, although the statement key names only the publication and
		// topic IDs.
		s.setLong(3, type);
		return s.executeQuery();
	}

	/**
	 * Creates a new publication_topic record
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Link the publication to the topic
	 * 	adminDBAccess.insertPublicationTopic(bamWorkspaceID, ds.getCurrentValue("ID").getLong(), 0);
	 * 
	 * @param publicationID	Id of the publication
	 * @param topicID Id of the Topic
	 * @param type Publication Topic Type
	 * @throws SQLException
	 */
	public void insertPublicationTopic(
			final long publicationID, final long topicID, final long type) throws SQLException {

		PreparedStatement s = getClearStatement("insertPublicationTopic");
		s.setLong(1, publicationID);
		s.setLong(2, topicID);
		s.setLong(3, type);
		// The update count is discarded. Database errors such as a rejected duplicate surface only
		// as SQLException from executeUpdate.
		s.executeUpdate();
	}

	/**
	 * Deletes all publication topic rows by publicationID.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Delete all publication topics associated with the publication
	 * 	boolean result =
	 * 		adminDBAccess.deletePublicationTopicsByID(publicationID);
	 * 
	 * @param publicationID Id of the publication
	 * @return true if rows were deleted, otherwise false
	 * @throws SQLException
	 */
	public boolean deletePublicationTopicsByID(final long publicationID) throws SQLException {
		PreparedStatement s = getClearStatement("deletePublicationTopicsByID");
		s.setLong(1, publicationID);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Returns the topics assigned to a publication.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get all topics associated with the publication
	 * 	ResultSet result =
	 * 		adminDBAccess.getTopicsByPublicationID(publicationID);
	 * 
	 * @param publicationID	Id of the publication
	 * @return ResultSet The topics which are assigned to the specified publication
	 * @throws SQLException
	 */
	public ResultSet getTopicsByPublicationID(final long publicationID) throws SQLException {
		PreparedStatement s = getClearStatement("getTopicsByPublicationID");
		s.setLong(1, publicationID);
		return(s.executeQuery());
	}

	/** Insert a new publication property
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Insert the publication property
	 * 	dbAccess.insertPublicationProp(workspaceID, category, propName, propValue, "");
	 * 
	 * @param publicationID: The ID of the publication
	 * @param category: Identifies a grouping of properties
	 * @param propname: The property text name
	 * @param propvalue: The property text value 
	 * @param propattribs: The property attributes
	 * @throws SQLException
	 */
	public void insertPublicationProp(final long publicationID, final String category, final String propname,
			final String propvalue, final String propattribs) throws SQLException {
		final PreparedStatement s = getClearStatement("insertPublicationProp");
		// The publication ID is bound at 1, then category, name, value and attributes in parameter
		// order. insertPublisherProp and insertSystemEventConfigProp use the same layout.
		s.setLong(1, publicationID);
		s.setString(2, category);
		s.setString(3, propname);
		s.setString(4, propvalue);
		s.setString(5, propattribs);
		s.executeUpdate();
	}

	public boolean deletePublicationPropsByID(final long publicationID) throws SQLException {
		final PreparedStatement s = getClearStatement("deletePublicationPropsByID");
		s.setLong(1, publicationID);
		// The row count is folded into a boolean, so a publication with no properties and a failed
		// match both give the same result.
		return (intToBoolean(s.executeUpdate()));
	}

	/** Returns ResultSet (PublicationProp) */
	public ResultSet getPublicationPropsByID(final long publicationID) throws SQLException {
		final PreparedStatement s = getClearStatement("getPublicationPropsByID");
		s.setLong(1, publicationID);
		return s.executeQuery();
	}

	/** Returns a resultset of all publication properties in the system 
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get all publication properties
	 * 	ResultSet props = dbAccess.getPublicationProps();
	 * 
	 * @return ResultSet of publication properties
	 * @throws SQLException
	 */
	public ResultSet getPublicationProps() throws SQLException {
		PreparedStatement s = getClearStatement("getPublicationProps");
		return(s.executeQuery());
	}

	/**
	 * Updates a publication property by its ID
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Set a publication property value
	 * 	boolean enabledSuccess = dbAccess.updatePublicationPropValueByID(enabledValue, publicationPropID);
	 * 
	 * The value is not checked.
	 * 
	 * @param publicationPropID Id of the Property to update
	 * @param propValue New value for Property to update
	 * @return true if a publication property was updated, otherwise false
	 * @throws SQLException
	 */
	public boolean updatePublicationPropValueByID(final String propValue, final long publicationPropID)
			throws SQLException {

		PreparedStatement s = getClearStatement("updatePublicationPropValueByID");
		// The value at 1 and the ID at 2 happen to match the parameter order here. The property is
		// picked by its own ID, not by publication.
		s.setString(1, propValue);
		s.setLong(2, publicationPropID);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Add a publisher to the database.  
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Assume publisherName is set to TestPublisher1
	 * 	adminDBAccess.insertPublisher(publisherName, "Test Description");
	 * 
	 * @param name
	 * @param displayName
	 * @throws SQLException
	 */
	public void insertPublisher(final String name, final String displayName) throws SQLException {
		PreparedStatement s = getClearStatement("insertPublisher");
		s.setString(1, name);
		s.setString(2, displayName);
		s.executeUpdate();
	}

	/**
	 * Updates the name and display name of a Publisher.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Assume previously set publisher name was TestPublisher1
	 * 	boolean updateSuccess = adminDBAccess.updatePublisherByID(publisherID, "TestPublisherA", "Test Description A");
	 * 
	 * @param publisherID
	 * @param name
	 * @param displayName
	 * @return true if a publisher was updated, otherwise false.   
	 * @throws SQLException
	 */
	public boolean updatePublisherByID(final long publisherID, final String name, final String displayName)
			throws SQLException {
		PreparedStatement s = getClearStatement("updatePublisherByID");
		// publisherID is the first method parameter but is bound last, at index 3, after the new
		// name and display name.
		s.setString(1, name);
		s.setString(2, displayName);
		s.setLong(3, publisherID);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Delete a publisher from the database
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Delete publisher
	 * 	boolean res = adminDBAccess.deletePublisherByName("ArbitraryPublisherName");
	 * 
	 * @param name of publisher
	 * @return true if a publisher was deleted, otherwise false
	 * @throws SQLException
	 */
	public boolean deletePublisherByName(final String name) throws SQLException {
		PreparedStatement s = getClearStatement("deletePublisherByName");
		s.setString(1, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Get publisher's id by publisher's name
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get ID for Publisher named TestPublisher1
	 * 	ResultSet results = adminDBAccess.getPublisherIDByName("TestPublisher1");
	 * 
	 * @param name
	 * @return publisher Id 
	 * @throws SQLException
	 */
	public ResultSet getPublisherIDByName(final String name) throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherIDByName");
		s.setString(1, name);
		return (s.executeQuery());
	}

	/**
	 * Get the total number of publishers in the system
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the number of publishers
	 * 	ResultSet publishers = adminDBAccess.getNumPublishers();
	 * 
	 * @return numPublishers
	 * @throws SQLException
	 */
	public ResultSet getNumPublishers () throws SQLException {
		PreparedStatement s = getClearStatement("getNumPublishers");
		return (s.executeQuery());
	}

	/**
	 * Get the details of a named publisher
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the details of the publisher
	 * 	ResultSet localPubl = adminDBAccess.getPublisherByName("Local")
	 * 
	 * @param name
	 * @return publisher
	 * @throws SQLException
	 */
	public ResultSet getPublisherByName (final String name)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherByName");
		s.setString(1, name);
		return (s.executeQuery());
	}

	/**
	 * Get the name of a publisher by its ID
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the name of the publisher
	 * 	ResultSet publName = adminDBAccess.getPublisherNameByID(publisherID)
	 * 
	 * @param publisherID
	 * @return publisher name
	 * @throws SQLException
	 */
	public ResultSet getPublisherNameByID (final long publisherID)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherNameByID");
		s.setLong(1, publisherID);
		return (s.executeQuery());
	}

	/**
	 * Get details of all publishers
	 * 
	 * @param startIdx First row returned by query
	 * @param numResults Number of rows returned by query
	 * @return publishers
	 * @throws SQLException
	 */
	public ResultSet getPublishers (final long startIdx, final long numResults)
			throws SQLException {
		// Same zero guard: a zero count returns emptyResults() with no query run.
		if (numResults == 0) {
			return emptyResults();
		}
		PreparedStatement s = getLimitPreparedStatement("getPublishers",
				startIdx,
				numResults);
		return (s.executeQuery());
	}

	/**
	 * Insert a new PublisherProp
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Insert the Publisher property
	 * 	dbAccess.insertPublisherProp(publisherID, category, propName, propValue, "");
	 * 
	 * @param publisherID: The ID of the publisher
	 * @param category: Identifies a grouping of properties
	 * @param propname: The property text name
	 * @param propvalue: The property text value 
	 * @param propattribs: The property attributes
	 * @throws SQLException
	 */
	public void insertPublisherProp (final long publisherID, final String category, final String propname,
			final String propvalue, final String propattribs) throws SQLException {
		PreparedStatement s = getClearStatement("insertPublisherProp");
		s.setLong(1, publisherID);
		s.setString(2, category);
		s.setString(3, propname);
		s.setString(4, propvalue);
		s.setString(5, propattribs);
		s.executeUpdate();
	}

	/**
	 * Deletes the properties of a publisher
	 * 
	 * @param publisherID ID of the publisher
	 * @return true if properties were deleted, otherwise false 
	 * @throws SQLException
	 */
	public boolean deletePublisherPropsByID (final long publisherID) throws SQLException {
		PreparedStatement s = getClearStatement("deletePublisherPropsByID");
		s.setLong(1, publisherID);
		return (intToBoolean(s.executeUpdate()));
	}

	/** 
	 * Gets the properties of a publisher
	 * 
	 * @param publisherID ID of the publisher
	 * @return publisherProps resultSet containing the publisher properties 
	 * @throws SQLException
	 */
	public ResultSet getPublisherPropsByID (final long publisherID) throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherPropsByID");
		s.setLong(1, publisherID);
		return (s.executeQuery());
	}

	/**
	 * Looks up publisher properties matching the given name and value, to check whether newly
	 * entered values would duplicate an existing publisher property.
	 * 
	 * @param publisherConfigPropName
	 * @param publisherConfigPropValue
	 * @return Duplicate row from publisherProp
	 * @throws SQLException
	 */	
	public ResultSet getPublisherConfigPropDuplicate (final String publisherConfigPropName, final String publisherConfigPropValue)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherConfigPropDuplicate");
		s.setString(1, publisherConfigPropName);
		s.setString(2, publisherConfigPropValue);
		return (s.executeQuery());
	}

	/**
	 * Looks up publisher properties matching the given name and value, to check whether newly
	 * entered values would duplicate an existing publisher property, taking the given
	 * publisher property ID into account.
	 * 
	 * @param publisherConfigPropID
	 * @param publisherConfigPropName
	 * @param publisherConfigPropValue
	 * @return Duplicate row from publisherProp
	 * @throws SQLException
	 */	
	public ResultSet getPublisherConfigPropDuplicateByID (final long publisherConfigPropID, final String publisherConfigPropName, final String publisherConfigPropValue)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherConfigPropDuplicateByID");
		// The property ID comes at 1, ahead of name and value, matching the parameter order.
		s.setLong(1, publisherConfigPropID);
		s.setString(2, publisherConfigPropName);
		s.setString(3, publisherConfigPropValue);
		return (s.executeQuery());
	}

	/**
	 * Deletes rows from the completedsystemevent table by their finish date. A null dateFinished
	 * is bound as an SQL NULL timestamp.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Delete Completed System Events by date
	 * 	boolean res = adminDBAccess.deleteCompletedSystemEventsByDate(oldestDate);
	 * 
	 * @param dateFinished The finish date the deleted records are compared against.
	 * @return true if any values were deleted, otherwise false
	 * @throws SQLException
	 */
	public boolean deleteCompletedSystemEventsByDate(final Date dateFinished) throws SQLException {
		// The Date is converted through its millisecond count. For example, getTime() of 1500
		// gives a Timestamp of the same 1500 milliseconds, so fractions of a second are kept. A
		// null Date stays null instead of failing on getTime().
		Timestamp dbDateFinished = (dateFinished == null)? null: new Timestamp (dateFinished.getTime());
		PreparedStatement s = getClearStatement("deleteCompletedSystemEventsByDate");
		if (dbDateFinished != null) {
			s.setTimestamp(1, dbDateFinished);
		} else {
			// A null date is bound with setNull and Types.TIMESTAMP, so the driver receives the
			// SQL type of the missing value. Which rows a NULL selects is then decided by the
			// stored statement.
			s.setNull(1, Types.TIMESTAMP);
		}
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Inserts the system event entry into the completedsystemevent table.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Insert the completed system event into the Database
	 * 	adminDBAccess.insertCompletedSystemEvent (currentTime, name, header, body);
	 *
	 * @param finished Time completed system event was finished
	 * @param name Name of the system event
	 * @param msgHeader Message header of the system event
	 * @param msgBody Message body of the system event
	 * @throws SQLException
	 */
	public void insertCompletedSystemEvent(final Date finished, final String name, final String msgHeader,
			final String msgBody) throws SQLException {
		final PreparedStatement s = getClearStatement("insertCompletedSystemEvent");
		// This binding goes through the class's setTimestamp helper instead of the inline null
		// branch in deleteCompletedSystemEventsByDate. How a null finish time is handled is
		// decided by that helper.
		setTimestamp(s, 1, finished);
		s.setString(2, name);
		s.setString(3, msgHeader);
		s.setString(4, msgBody);
		s.executeUpdate();
	}

	/** Returns ResultSet (CompletedSystemEvent) */
	public ResultSet getCompletedSystemEvents(final long startIdx, final long numResults)
			throws SQLException {
		// Same zero guard: a zero count returns emptyResults() with no query run.
		if (numResults == 0) {
			return emptyResults();
		}
		final PreparedStatement s =
				getLimitPreparedStatement("getCompletedSystemEvents",
						startIdx,
						numResults);
		return s.executeQuery();
	}

	/** Returns ResultSet (CompletedSystemEvent) */
	public ResultSet getCompletedSystemEventsByName(final String filterEventName,
			final long startIdx, final long numResults) throws SQLException {
		// Same zero guard; the filter name below is only bound when rows are asked for.
		if (numResults == 0) {
			return emptyResults();
		}
		PreparedStatement s =
				getLimitPreparedStatement("getCompletedSystemEventsByName",
						startIdx,
						numResults);
		// The event-name filter is bound at index 1 after the limit statement is built, as in
		// getPublicationsByOwner.
		s.setString(1, filterEventName);
		return s.executeQuery();
	}

	/** Returns ResultSet containing a result to count(*) column. */
	public ResultSet getNumCompletedSystemEvents() throws SQLException {
		PreparedStatement s = getClearStatement("getNumCompletedSystemEvents");
		return s.executeQuery();
	}

	/** Returns ResultSet containing a result to count(*) column. */
	public ResultSet getNumCompletedSystemEventsByName(final String filterEventName)
			throws SQLException {
		PreparedStatement s =
				getClearStatement("getNumCompletedSystemEventsByName");
		s.setString(1, filterEventName);
		return s.executeQuery();
	}

	/** Delete a completed system event by ID */
	public boolean deleteCompletedSystemEventByID(final long systemEventID) throws SQLException {
		final PreparedStatement s =
				getClearStatement("deleteCompletedSystemEventByID");
		s.setLong(1, systemEventID);
		return intToBoolean(s.executeUpdate());
	}

	/** Delete all completed system events */
	public boolean deleteAllCompletedSystemEvents() throws SQLException {
		final PreparedStatement s =
				getClearStatement("deleteAllCompletedSystemEvents");
		return intToBoolean(s.executeUpdate());
	}

	/**
	 * Insert an entry into the system event config table
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Call the Insert statement
	 * 	dbAccess.insertSystemEventConfig ("WebSocketMonitor.Failed", "Web Socket Monitor Failed",
	 * 			"The Web Socket Monitor has failed or terminated.", false, false, 0);
	 * 
	 * @param name name of SystemEventConfig
	 * @param title title of SystemEventConfig
	 * @param description description of SystemEventConfig
	 * @param isEnabled is SystemEventConfig enabled or disabled
	 * @param isSendEmail send email when this SystemEventConfig occurs
	 * @param topicID ID of the notification topic for this SystemEventConfig 
	 * @throws SQLException
	 */
	public void insertSystemEventConfig(final String name, final String title, final String description,
		final boolean isEnabled, final boolean isSendEmail, final long topicID) throws SQLException {
		final PreparedStatement s = getClearStatement("insertSystemEventConfig");
		s.setString(1, name);
		s.setString(2, title);
		s.setString(3, description);
		// Both flags go through setBoolean, and topicID is bound last at 6, matching the parameter
		// order.
		s.setBoolean(4, isEnabled);
		s.setBoolean(5, isSendEmail);
		s.setLong(6, topicID);
		s.executeUpdate();
	}

	/** Update SystemEventConfig details
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 *  // Update each of the details for the named System Event Configuration
	 *	dbAccess.updateSystemEventConfigByName ("WebSocketMonitor.Failed", 
	 *     "Web Socket Monitor Failed/Terminated", "The Web Socket Monitor has failed or terminated.",
	 *     true, true, 1);
	 *  
	 * @param name: The name of the event
	 * @param title: The new event title
	 * @param description: The new description of the event
	 * @param isEnabled: Whether the event monitoring is enabled 
	 * @param isSendEmail: Whether an email should be sent when the event occurs
	 * @param topicID: The notification topic ID for this event 
	 * @return true if a configuration was updated, otherwise false
	 * @throws SQLException
	 */
	public boolean updateSystemEventConfigByName(final String name, final String title, final String description,
			final boolean isEnabled, final boolean isSendEmail, final long topicID) throws SQLException {
		final PreparedStatement s = getClearStatement("updateSystemEventConfigByName");
		// Title through topicID are the new values at 1 to 5. The name is bound last, at 6,
		// because it selects the row. A name that matches no row gives false; nothing is inserted.
		s.setString(1, title);
		s.setString(2, description);
		s.setBoolean(3, isEnabled);
		s.setBoolean(4, isSendEmail);
		s.setLong(5, topicID);
		s.setString(6, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Gets the list of system event configurations
	 * 
	 * @param startIdx First row returned by query
	 * @param numResults Number of rows returned by query
	 * @return systemeventconfig 
	 * @throws SQLException
	 */
	public ResultSet getSystemEventConfigs(final long startIdx, final long numResults) throws SQLException {
		// Same zero guard: a zero count returns emptyResults() with no query run.
		if (numResults == 0) {
			return emptyResults();
		}
		final PreparedStatement s = getLimitPreparedStatement("getSystemEventConfigs", startIdx, numResults);
		return (s.executeQuery());
	}

	/**
	 * Get a ResultSet containing the system event configuration with the given name
	 * 
	 * A typical usage of this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Check if a specific System Event Configuration exists
	 * 	ResultSet systemEventConfRS = dbAccess.getSystemEventConfigByName("WebSocketMonitorFailed");
	 * 	while (systemEventConfRS.next()) {
	 * 		// read the configuration columns
	 * 	}
	 *
	 * @param name: The name of the system event
	 * @return SystemEventConfig entry
	 * @throws SQLException
	 */
	public ResultSet getSystemEventConfigByName (final String name)
			throws SQLException {
		PreparedStatement s = getClearStatement("getSystemEventConfigByName");
		s.setString(1, name);
		return (s.executeQuery());
	}

	/**
	 * Returns a ResultSet containing a result to count(*) column.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Check how many System Event Configurations exist
	 * 	ResultSet systemEvents = dbAccess.getNumSystemEventConfigs();
	 * 	while (systemEvents.next()) {
	 * 		int total = systemEvents.getInt(1);
	 * 		System.out.println(total);
	 * 	}
	 * 
	 * @throws SQLException
	 */
	public ResultSet getNumSystemEventConfigs() throws SQLException {
		PreparedStatement s = getClearStatement("getNumSystemEventConfigs");
		return (s.executeQuery());
	}

	/**
	 * Updates the enabled state of a SystemEventConfig
	 * 
	 * @param name: The name of the system event
	 * @param isEnabled: The new enabled state
	 * @return Was the operation successful
	 * @throws SQLException
	 */
	public boolean updateSystemEventConfigIsEnabled (final String name, final boolean isEnabled)
			throws SQLException {

		PreparedStatement s = getClearStatement("updateSystemEventConfigIsEnabled");
		// The enabled flag is bound at 1 and the name at 2, the reverse of the parameter order.
		s.setBoolean(1, isEnabled);
		s.setString(2, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Returns a result set containing the SystemEventConfigProps that are stored in the database
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the properties of a System Event Config
	 * 	ResultSet props = dbAccess.getSystemEventConfigPropsByID(1);
	 * 
	 * @param systemEventConfigID
	 * @throws SQLException
	 */
	public ResultSet getSystemEventConfigPropsByID (final long systemEventConfigID)
			throws SQLException {
		PreparedStatement s = getClearStatement("getSystemEventConfigPropsByID");
		s.setLong(1, systemEventConfigID);
		return (s.executeQuery());
	}

	/**
	 * Returns a result set containing the SystemEventConfigProps of one category that are stored in the database
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the properties of a System Event Config in one category
	 * 	ResultSet props = dbAccess.getSystemEventConfigPropsByIDAndCategory(1, "ServerLogFiles");
	 * 
	 * @param systemEventConfigID
	 * @param category
	 * @throws SQLException
	 */
	public ResultSet getSystemEventConfigPropsByIDAndCategory(final long systemEventConfigID,
			final String category) throws SQLException {
		final PreparedStatement s =
				getClearStatement("getSystemEventConfigPropsByIDAndCategory");
		s.setLong(1, systemEventConfigID);
		s.setString(2, category);
		return s.executeQuery();
	}

	/**
	 * Inserts an entry into the <code>systemeventconfigprop</code> table.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Create a new Property for a System Event Config
	 * 	boolean sysPropSuccess = dbAccess.insertSystemEventConfigProp(1, "ServerLogFiles",
	 * 			"MailBodyLinesInEmail", "20", "");
	 * 
	 * @param systemEventConfigID: The ID of the system event configuration the property belongs to
	 * @param propCategory: The name of the property's category
	 * @param propName: The name of the property
	 * @param propValue: The value the property should have
	 * @param propAttribs: property attributes
	 * @return true if property was inserted, otherwise false
	 * @throws SQLException
	 */
	public boolean insertSystemEventConfigProp (final long systemEventConfigID, final String propCategory,
			final String propName, final String propValue, final String propAttribs) throws SQLException {
		PreparedStatement s = getClearStatement("insertSystemEventConfigProp");
		s.setLong(1, systemEventConfigID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs);
		// Unlike the other insert methods in this class, this one reports its row count as a
		// boolean.
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Removes the entries from the <code>systemeventconfigprop</code> table belonging to the 
	 * 	<code>systemEventConfigID</code> supplied
	 * 
	 * @param systemEventConfigID: The ID of the system event configuration
	 * @return Did the delete delete at least one row
	 * @throws SQLException
	 */
	public boolean deleteSystemEventConfigPropsByID (final long systemEventConfigID)
			throws SQLException {
		PreparedStatement s = getClearStatement("deleteSystemEventConfigPropsByID");
		s.setLong(1, systemEventConfigID);
		return (intToBoolean(s.executeUpdate()));
	}


	/******************************************************************
	 * Cluster-related database queries
	 ******************************************************************/

	public ResultSet getDefaultDeployment() throws SQLException {
		PreparedStatement s = getClearStatement("getDefaultDeployment");
		return s.executeQuery();
	}

	public ResultSet getRegisteredNodeByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getRegisteredNodeByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	/**
	 * Returns the specified node, regardless of registration status.
	 * */
	public ResultSet getNodeByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getNodeByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getAllRegisteredNodes() throws SQLException {
		PreparedStatement s = getClearStatement("getAllRegisteredNodes");
		return s.executeQuery();
	}

	public ResultSet getAllNodes() throws SQLException {
		PreparedStatement s = getClearStatement("getAllNodes");
		return s.executeQuery();
	}

	/**
	 * The resultset will contain a count of registered nodes.
	 * */
	public ResultSet getNumRegisteredNodes() throws SQLException {
		PreparedStatement s = getClearStatement("getNumRegisteredNodes");
		return s.executeQuery();
	}

	/**
	 * The resultset will contain a count of nodes.
	 * */
	public ResultSet getNumNodes() throws SQLException {
		PreparedStatement s = getClearStatement("getNumNodes");
		return s.executeQuery();
	}

	/**
	 * Returns true if a row was inserted.
	 * */
	public boolean insertNode(String name, String description, String host, int coreadminport,
			int engineadminport, int version) throws SQLException {
		// Both ports and the version are bound as int. The boolean comes from the insert's row
		// count.
		PreparedStatement s = getClearStatement("insertNode");
		s.setString(1, name);
		s.setString(2, description);
		s.setString(3, host);
		s.setInt(4, coreadminport);
		s.setInt(5, engineadminport);
		s.setInt(6, version);
		return (intToBoolean(s.executeUpdate()));
	}

	public boolean deleteNodeByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("deleteNodeByName");
		s.setString(1, name);
		return (intToBoolean(s.executeUpdate()));
	}

	public boolean insertRegisteredNode(long deployment_id, long node_id) throws SQLException {
		PreparedStatement s = getClearStatement("insertRegisteredNode");
		// deployment_id is bound before node_id; deleteRegisteredNode uses the same order.
		s.setLong(1, deployment_id);
		s.setLong(2, node_id);
		return (intToBoolean(s.executeUpdate()));
	}

	public boolean deleteRegisteredNode(long deployment_id, long node_id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteRegisteredNode");
		// Same order as insertRegisteredNode: deployment, then node.
		s.setLong(1, deployment_id);
		s.setLong(2, node_id);
		return (intToBoolean(s.executeUpdate()));
	}

	public boolean insertProcessConfig(long node_id, String name, String description, String type,
			String execparams, String monitoringparams, String startcommand,
			String stopcommand, int startorder, int stoporder, int version) throws SQLException {
		PreparedStatement s = getClearStatement("insertProcessConfig");
		// node_id goes first. The remaining parameters follow in declaration order, ending with
		// version at 11.
		s.setLong(1, node_id);
		s.setString(2, name);
		s.setString(3, description);
		s.setString(4, type);
		s.setString(5, execparams);
		s.setString(6, monitoringparams);
		s.setString(7, startcommand);
		s.setString(8, stopcommand);
		// The start and stop orders and the version are bound as int, not long like the IDs.
		s.setInt(9, startorder);
		s.setInt(10, stoporder);
		s.setInt(11, version);
		return (intToBoolean(s.executeUpdate()));
		
	}

	public boolean deleteProcessConfigByName(long node_id, String name) throws SQLException {
		PreparedStatement s = getClearStatement("deleteProcessConfigByName");
		// node_id is bound before the name, the same order as getProcessConfigByName.
		s.setLong(1, node_id);
		s.setString(2, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Returns the process configurations of a node.
	 * */
	public ResultSet getAllProcessConfigs(long node_id) throws SQLException {
		PreparedStatement s = getClearStatement("getAllProcessConfigs");
		s.setLong(1, node_id);
		return s.executeQuery();
	}

	/**
	 * Returns the process configurations of a node with the given type.
	 * */
	public ResultSet getAllProcessConfigsByType(long node_id, String type) throws SQLException {
		PreparedStatement s = getClearStatement("getAllProcessConfigsByType");
		s.setLong(1, node_id);
		s.setString(2, type);
		return s.executeQuery();
	}

	/**
	 * Returns the process configuration of a node with the given name.
	 */
	public ResultSet getProcessConfigByName(long node_id, String name) throws SQLException {
		PreparedStatement s = getClearStatement("getProcessConfigByName");
		s.setLong(1, node_id);
		s.setString(2, name);
		return s.executeQuery();
	}

	public ResultSet getAllSharedResourceTypes() throws SQLException {
		PreparedStatement s = getClearStatement("getAllSharedResourceTypes");
		return s.executeQuery();
	}

	public ResultSet getSharedResourceTypeIDByName(String type) throws SQLException {
		PreparedStatement s = getClearStatement("getSharedResourceTypeIDByName");
		s.setString(1, type);
		return s.executeQuery();
	}

	public boolean insertSharedResource(long sharedrestype_id, String name,
			String display_name, String description, boolean is_migratable,
			boolean is_updatable) throws SQLException {
		PreparedStatement s = getClearStatement("insertSharedResource");
		// The resource type ID is bound at 1, ahead of the name. The two flags at 5 and 6 go
		// through setBoolean.
		s.setLong(1, sharedrestype_id);
		s.setString(2, name);
		s.setString(3, display_name);
		s.setString(4, description);
		s.setBoolean(5, is_migratable);
		s.setBoolean(6, is_updatable);
		return (intToBoolean(s.executeUpdate()));
	}

	
	/* =============================    CLEANUP TASK    ============================= */

	/* ***************************************************************************************************
	 * Method: getAllCleanupTasks
	 * Description: Get all cleanup tasks
	 * 
	 * Returns:
	 * 	- ResultSet
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public ResultSet getAllCleanupTasks() throws SQLException {
		PreparedStatement s = getClearStatement("getAllCleanupTasks");
		return s.executeQuery();
	}

	/* ***************************************************************************************************
	 * Method: getCleanupTask
	 * Description: Get a cleanup task
	 * 
	 * Parameters:
	 *  - category:		task category
	 *  - name:			task name
	 * 
	 * Returns:
	 * 	- ResultSet
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public ResultSet getCleanupTask(String category, String name) throws SQLException {
		// The statement key is getCleanupTaskByName, not the method name. Category is bound before
		// name.
		PreparedStatement s = getClearStatement("getCleanupTaskByName");
		s.setString(1, category);
		s.setString(2, name);
		return s.executeQuery();
	}


	/* ***************************************************************************************************
	 * Method: getCleanupTaskIDByName
	 * Description: Get a cleanupTask's ID by its name
	 * 
	 * Parameters:
	 *  - category:		task category
	 *  - name:			task name
	 * 
	 * Returns:
	 * 	- ResultSet
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public ResultSet getCleanupTaskIDByName(String category, String name) throws SQLException {
		// Binds category then name, the same order as getCleanupTask.
		PreparedStatement s = getClearStatement("getCleanupTaskIDByName");
		s.setString(1, category);
		s.setString(2, name);
		return s.executeQuery();
	}

	/* ***************************************************************************************************
	 * Method: insertCleanupTask
	 * Description: Insert a cleanup task in the DB
	 * 
	 * Parameters:
	 *  - category:			task category
	 *  - name:				task name
	 *  - description:		task description
	 *  - is_enabled:		task enabled flag
	 *  - sourcelocator:	task sourcelocator
	 *  - destlocator:		task destlocator
	 *  - filefilter:		task filefilter
	 *  - maxage:			task maxage
	 *  - compressfiles:	task compressfiles
	 *  - type:				task type
	 * 
	 * Returns:
	 * 	- void
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public void insertCleanupTask(String category, String name,
			String description, boolean is_enabled, String sourcelocator,
			String destlocator, String filefilter, long maxage,
			boolean compressfiles, long type) throws SQLException {
		PreparedStatement s = getClearStatement("insertCleanupTask");
		// The bindings follow the parameter order, 1 to 10. updateCleanupTask moves category and
		// name to the end instead.
		s.setString(1, category);
		s.setString(2, name);
		s.setString(3, description);
		s.setBoolean(4, is_enabled);
		s.setString(5, sourcelocator);
		s.setString(6, destlocator);
		s.setString(7, filefilter);
		s.setLong(8, maxage);
		s.setBoolean(9, compressfiles);
		s.setLong(10, type);
		// The row count is discarded here, as in the other void inserts.
		s.executeUpdate();
	}

	/* ***************************************************************************************************
	 * Method: updateCleanupTask
	 * Description: Update a cleanup task in the DB
	 * 
	 * Parameters:
	 *  - category:			task category
	 *  - name:				task name
	 *  - description:		task description
	 *  - is_enabled:		task enabled flag
	 *  - sourcelocator:	task sourcelocator
	 *  - destlocator:		task destlocator
	 *  - filefilter:		task filefilter
	 *  - maxage:			task maxage
	 *  - compressfiles:	task compressfiles
	 *  - type:				task type
	 * 
	 * Returns:
	 * 	- void
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public void updateCleanupTask(String category, String name,
			String description, boolean is_enabled, String sourcelocator,
			String destlocator, String filefilter, long maxage,
			boolean compressfiles, long type) throws SQLException {
		// The statement key is updateCleanupTaskByName; the row is chosen by category and name
		// together, not by an ID.
		PreparedStatement s = getClearStatement("updateCleanupTaskByName");
		// The changed columns take indices 1 to 8, and category and name, which pick the row, take
		// 9 and 10. This differs from the method's parameter order, where category and name come
		// first. Adding a column to the statement means renumbering category and name here to
		// match.
		s.setString(1, description);
		s.setBoolean(2, is_enabled);
		s.setString(3, sourcelocator);
		s.setString(4, destlocator);
		s.setString(5, filefilter);
		s.setLong(6, maxage);
		s.setBoolean(7, compressfiles);
		s.setLong(8, type);
		s.setString(9, category);
		s.setString(10, name);
		// The row count is discarded, so updating a category and name that match no task raises
		// nothing and reports nothing.
		s.executeUpdate();
	}


	/* ***************************************************************************************************
	 * Method: deleteCleanupTask
	 * Description: Delete a cleanup task from the DB
	 * 
	 * Parameters:
	 *  - category:			task category
	 *  - name:				task name
	 * 
	 * Returns:
	 * 	- boolean
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public boolean deleteCleanupTask(String category, String name) throws SQLException {
		// The statement key is deleteCleanupTaskByName; category and name are bound in the same
		// order as in getCleanupTask.
		PreparedStatement s = getClearStatement("deleteCleanupTaskByName");
		s.setString(1, category);
		s.setString(2, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/* ***************************************************************************************************
	 * Method: getCleanupConfig
	 * Description: Get the cleanup config
	 * 
	 * Returns:
	 * 	- ResultSet
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public ResultSet getCleanupConfig() throws SQLException {
		PreparedStatement s = getClearStatement("getCleanupConfig");
		return s.executeQuery();
	}

	/* ***************************************************************************************************
	 * Method: updateCleanupConfig
	 * Description: Update the cleanup config
	 * 
	 * Parameters:
	 * 	- IFMECleanupConfig
	 * 
	 * Returns:
	 * 	- boolean
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public boolean updateCleanupConfig(IFMECleanupConfig config) throws SQLException {
		PreparedStatement s = getClearStatement("updateCleanupConfig");
		// Only values from config are bound; no key parameter picks a row. A null config throws
		// NullPointerException on this line, before any update is sent.
		s.setLong(1, config.getWatchInterval());
		s.setLong(2, config.getTaskInterval());

		// The warning values take indices 3 to 6 and the critical values take 7 to 10, in the same
		// order: notification topic, minimum gigabytes, minimum percent, operation. Both
		// thresholds are longs, so swapping the gigabyte and percent lines would raise no error.
		// It would store one threshold in the other's column.
		s.setString(3, config.getWarningNotificationTopic());
		s.setLong(4, config.getWarningMinDiskSizeGigabyte());
		s.setLong(5, config.getWarningMinDiskSizePercent());
		// The warning and critical operations are stored as the text their toString() returns, so
		// that text must match what readers of the column expect. A null operation throws
		// NullPointerException here, before executeUpdate runs, so the stored config stays as it
		// was.
		s.setString(6, config.getWarningOp().toString());

		s.setString(7, config.getCriticalNotificationTopic());
		s.setLong(8, config.getCriticalMinDiskSizeGigabyte());
		s.setLong(9, config.getCriticalMinDiskSizePercent());
		s.setString(10, config.getCriticalOp().toString());

		return intToBoolean(s.executeUpdate());
	}


    /**
     * Changes the type, display name, description and the two flags of the shared resource
     * identified by name.
     */
    public boolean updateSharedResource(long sharedrestype_id, String name, String display_name, String description, boolean is_migratable, boolean is_updatable) throws SQLException {
      PreparedStatement s = getClearStatement("updateSharedResourceByName");
      s.setLong(1, sharedrestype_id);
      s.setString(2, display_name);
      s.setString(3, description);
      s.setBoolean(4, is_migratable);
      s.setBoolean(5, is_updatable);
      // The name is bound to the last placeholder, unlike its place in the signature. Indexes
      // follow the placeholder order of the statement text, so moving this binding would put
      // strings into the wrong columns with no error.
      s.setString(6, name);

      // The result is derived from the affected-row count. An update whose name matches no row
      // gives a count of 0.
      return intToBoolean(s.executeUpdate());
    }

    public boolean deleteSharedResource(String name) throws SQLException {
      PreparedStatement s = getClearStatement("deleteSharedResourceByName");
      s.setString(1, name);

      return intToBoolean(s.executeUpdate());
    }


    public ResultSet getSharedResourceByName(String name) throws SQLException {
      PreparedStatement s = getClearStatement("getSharedResourceByName");
      s.setString(1, name);

      return s.executeQuery();
    }

    public ResultSet getSharedResourceTypeByResourceName(String resourceName) throws SQLException {
      PreparedStatement s = getClearStatement("getSharedResourceTypeByResourceName");
      s.setString(1, resourceName);

      return s.executeQuery();
    }

    public ResultSet getSharedResourceIDByName(String name) throws SQLException{
      PreparedStatement s = getClearStatement("getSharedResourceIDByName");
      s.setString(1, name);

      return s.executeQuery();
    }

    public ResultSet getSharedResourceMacroDefsByType(String srType) throws SQLException{
      PreparedStatement s = getClearStatement("getSharedResourceMacroDefsByType");
      s.setString(1, srType);

      return s.executeQuery();
    }

    public ResultSet getAllSharedResources() throws SQLException {
      PreparedStatement s = getClearStatement("getAllSharedResources");

      return s.executeQuery();
    }

    /**
     * Pages the shared resources visible to the identity. The identity and paging bounds go to the
     * statement builder, not to setters here.
     */
    public ResultSet getSharedResources(IFMEIdentity identity, long startIdx, long numResults) throws SQLException {
      // Only exactly zero is short-circuited, so a request for no rows never runs a query.
      // Negative counts reach the statement builder unchanged.
      if (numResults == 0)
        return emptyResults();
      // startIdx and numResults pass through unchecked.
      PreparedStatement s = getWhereStatement("getSharedResources", startIdx, numResults, identity);
      return s.executeQuery();
    }

    /**
     * Count matching getSharedResources for the same identity, for paging totals.
     */
    public ResultSet getNumSharedResources(IFMEIdentity identity) throws SQLException {
      PreparedStatement s = getWhereStatement("getNumSharedResources", identity);
      return s.executeQuery();
    }

    /**
     * Pages the resources of one owner. numResults of zero returns an empty result without a
     * query.
     */
    public ResultSet getSharedResourcesByOwner(String userName, long startIdx, long numResults) throws SQLException {
      if (numResults == 0)
        return emptyResults();
      PreparedStatement s = getLimitPreparedStatement("getSharedResourcesByOwner", startIdx, numResults);
      // The owner is bound at index 1 after the statement is built. The other paged lookups hand
      // their values to the builder instead.
      s.setString(1, userName);
      return s.executeQuery();
    }

    /**
     * Count matching getSharedResourcesByOwner.
     */
    public ResultSet getNumSharedResourcesByOwner(String userName) throws SQLException {
      PreparedStatement s = getClearStatement("getNumSharedResourcesByOwner");
      s.setString(1, userName);
      return s.executeQuery();
    }

    /**
     * Adds one property row to the shared resource with this ID.
     */
    public void insertSharedResourceProp(long sharedResourceID, String category, String propname, String propvalue, String propattribs) throws SQLException {
      PreparedStatement s = getClearStatement("insertSharedResourceProp");
      s.setLong(1, sharedResourceID);
      s.setString(2, category);
      s.setString(3, propname);
      s.setString(4, propvalue);
      s.setString(5, propattribs);

      // The affected-row count is discarded. A failed insert surfaces only as an SQLException.
      s.executeUpdate();
    }

    /**
     * Removes all property rows of one shared resource. A resource with no properties yields a
     * count of 0.
     */
    public boolean deleteSharedResourcePropsByID(long sharedResourceID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteSharedResourcePropsByID");
      s.setLong(1, sharedResourceID);

      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getSharedResourcePropsByID(long sharedResourceID) throws SQLException {
      PreparedStatement s = getClearStatement("getSharedResourcePropsByID");
      s.setLong(1, sharedResourceID);

      return s.executeQuery();
    }

    public ResultSet getAllSharedResourceProps() throws SQLException {
      PreparedStatement s = getClearStatement("getAllSharedResourceProps");

      return s.executeQuery();
    }

    /**
     * Changes the value of a single property row, identified by property ID rather than resource
     * ID.
     */
    public void updateSharedResourcePropValueByID(String propValue, long propID) throws SQLException {
      PreparedStatement s = getClearStatement("updateSharedResourcePropValueByID");
      s.setString(1,propValue);
      s.setLong(2,propID);

      // The row count is not returned, so a property ID that matches no row passes silently.
      s.executeUpdate();
    }

    public ResultSet getProjectsAll(String userName) throws SQLException {
      // The user name is given to the statement builder rather than bound with a setter.
      // getNumProjects passes it the same way.
      PreparedStatement s = getClearStatement("getProjectsAll", userName);
      return s.executeQuery();
    }

    /**
     * Paged form of getProjectsAll. A zero count returns an empty result without a query.
     */
    public ResultSet getProjectsAllWithLimit(String userName, long startIdx, long numResults) throws SQLException {
      if (numResults == 0)
        return emptyResults();
      PreparedStatement s = getLimitPreparedStatement("getProjectsAllWithLimit", startIdx, numResults, userName);
      return s.executeQuery();
    }

    public ResultSet getProjectsByOwner(String owner) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectsByOwner");
      s.setString(1, owner);
      return s.executeQuery();
    }

    public ResultSet getProjectsByOwnerWithLimit(String owner, long startIdx, long numResults) throws SQLException {
      if (numResults == 0)
        return emptyResults();
      PreparedStatement s = getLimitPreparedStatement("getProjectsByOwnerWithLimit", startIdx, numResults, owner);
      return s.executeQuery();
    }

    public ResultSet getRecentProjectsByUser(String userName) throws SQLException {
      // The user name is supplied twice because the statement takes it in two places. The list and
      // count variants (getRecentProjectsByUserWithLimit, getNumProjectsByUser) pass it the same
      // way. Keep them alike so a count matches the rows it pages over.
      PreparedStatement s = getClearStatement("getRecentProjectsByUser", userName, userName);
      return s.executeQuery();
    }

    /**
     * Paged form of getRecentProjectsByUser. The user name again appears twice.
     */
    public ResultSet getRecentProjectsByUserWithLimit(String userName, long startIdx, long numResults) throws SQLException {
      if (numResults == 0)
        return emptyResults();
      PreparedStatement s = getLimitPreparedStatement("getRecentProjectsByUserWithLimit", startIdx, numResults, userName, userName);
      return s.executeQuery();
    }

    public ResultSet getProjectByName(String name) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectByName");
      s.setString(1, name);
      return s.executeQuery();
    }

    public ResultSet getNumProjects(String userName) throws SQLException {
      PreparedStatement s = getClearStatement("getNumProjects", userName);
      return s.executeQuery();
    }

    public ResultSet getNumProjectsByOwner(String owner) throws SQLException {
      PreparedStatement s = getClearStatement("getNumProjectsByOwner");
      s.setString(1, owner);
      return s.executeQuery();
    }

    public ResultSet getNumProjectsByUser(String userName) throws SQLException {
      // The user name is passed twice, matching getRecentProjectsByUser.
      PreparedStatement s = getClearStatement("getNumProjectsByUser", userName, userName);
      return s.executeQuery();
    }

    /**
     * Parameters 1 to 8 follow the signature order. The result comes from the inserted-row count.
     */
    public boolean insertProject(UUID projectID, String name, String uid, String hubPublisherUid, String description, String readme, String version, Date lastsavedate, UUID userID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProject");
      s.setString(1, name);
      s.setString(2, uid);
      s.setString(3, hubPublisherUid);
      s.setString(4, description);
      s.setString(5, readme);
      s.setString(6, version);
      // java.util.Date and UUID go through helpers because PreparedStatement has no typed setter
      // for either.
      setTimestamp(s, 7, lastsavedate);
      setUuid(s, 8, userID);
      setUuid(s, 9, projectID);

      return intToBoolean(s.executeUpdate());
    }

    /**
     * Rewrites every column of the project with this ID. Any value passed as null is written as
     * given.
     */
    public boolean updateProject(UUID projectID, String name, String uid, String hubPublisherUid, String description, String readme, String version, Date lastsavedate, UUID userID) throws SQLException {
      PreparedStatement s = getClearStatement("updateProject");
      s.setString(1, name);
      s.setString(2, uid);
      s.setString(3, hubPublisherUid);
      s.setString(4, description);
      s.setString(5, readme);
      s.setString(6, version);
      setTimestamp(s, 7, lastsavedate);
      setUuid(s, 8, userID);
      // The project ID is bound last, after all the column values. Inserting a new column binding
      // before it means shifting this index as well.
      setUuid(s, 9, projectID);

      return intToBoolean(s.executeUpdate());
    }

	// ---- Projects (027 subpackages)

	/**
	 * Projects visible to the identity: owned, or shared with one of its roles. Bounds of -1 give
	 * the whole list.
	 */
	public ResultSet getProjectsAll(IFMEIdentity identity) throws SQLException {
		return getWhereStatement("getProjectsVisible", identity).executeQuery();
	}

	public ResultSet getProjectsAllWithLimit(IFMEIdentity identity, long startIdx, long numResults) throws SQLException {
		if (numResults == 0)
			return emptyResults();
		return getWhereStatement("getProjectsVisible", startIdx, numResults, identity).executeQuery();
	}

	public ResultSet getNumProjects(IFMEIdentity identity) throws SQLException {
		return getWhereStatement("getNumProjectsVisible", identity).executeQuery();
	}

	public ResultSet getProjectByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getProjectByID");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public ResultSet getProjectNameByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getProjectNameByID");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateProjectIcon(UUID id, byte[] icon) throws SQLException {
		PreparedStatement s = getClearStatement("updateProjectIconByID");
		s.setBytes(1, icon);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean insertProjectAutomationApp(UUID id, UUID appID) throws SQLException {
		PreparedStatement s = getClearStatement("insertProjectAutomationApp");
		setUuid(s, 1, id);
		setUuid(s, 2, appID);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getProjectAutomationApps(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getProjectAutomationApps");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean deleteProjectAutomationApps(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteProjectAutomationApps");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean insertProjectARApp(UUID id, UUID appID) throws SQLException {
		PreparedStatement s = getClearStatement("insertProjectARApp");
		setUuid(s, 1, id);
		setUuid(s, 2, appID);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getProjectARApps(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getProjectARApps");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean deleteProjectARApps(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteProjectARApps");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}


    public boolean deleteProjectByName(String name) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectByName");
      s.setString(1, name);

      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectIDByName(String name) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectIDByName");
      s.setString(1, name);
      return s.executeQuery();
    }

    public ResultSet getProjectIcon(String name) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectIcon");
      s.setString(1, name);
      return s.executeQuery();
    }

    /**
     * Replaces the icon of the project with this name. The result comes from the affected-row
     * count.
     */
    public boolean updateProjectIcon(String name, byte[] icon) throws SQLException {
      PreparedStatement s = getClearStatement("updateProjectIcon");
      // The icon bytes take index 1 and the name index 2, the reverse of the signature order.
      s.setBytes(1, icon);
      s.setString(2, name);
      return intToBoolean(s.executeUpdate());
    }

    public boolean deleteProjectIcon(String name) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectIcon");
      s.setString(1, name);
      return intToBoolean(s.executeUpdate());
    }

    /**
     * The project link tables below share one pattern. Insert binds the project ID first and the
     * linked ID second, get returns the links of one project, and delete removes all links of one
     * project at once.
     */
    public boolean insertProjectSubProject(UUID projectID, UUID subProjectID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSubProject");
      setUuid(s, 1, projectID);
      setUuid(s, 2, subProjectID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSubProjects(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSubProjects");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public ResultSet getProjectSubProjectIDs(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSubProjectIDs");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    /**
     * Keyed by the parent project ID, removing every subproject link of that project.
     */
    public boolean deleteProjectSubProjects(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSubProjects");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    /**
     * Keyed by the subproject ID, unlike deleteProjectSubProjects which uses the parent ID.
     */
    public boolean deleteSubProjectsByID(UUID subProjectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteSubProjectsByID");
      setUuid(s, 1, subProjectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectRepo(UUID projectID, long repoID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectRepo");
      setUuid(s, 1, projectID);
      s.setLong(2, repoID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectRepos(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectRepos");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectRepos(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectRepos");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectRepoItem(UUID projectID, long itemID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectRepoItem");
      setUuid(s, 1, projectID);
      s.setLong(2, itemID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectRepoItems(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectRepoItems");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectRepoItems(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectRepoItems");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectSchedule(UUID projectID, UUID scheduleID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSchedule");
      setUuid(s, 1, projectID);
      setUuid(s, 2, scheduleID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSchedules(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSchedules");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectSchedules(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSchedules");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectTopic(UUID projectID, long topicID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectTopic");
      setUuid(s, 1, projectID);
      s.setLong(2, topicID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectTopics(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectTopics");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectTopics(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectTopics");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectSubscription(UUID projectID, long subscriptionID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSubscription");
      setUuid(s, 1, projectID);
      s.setLong(2, subscriptionID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSubscriptions(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSubscriptions");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectSubscriptions(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSubscriptions");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectPublication(UUID projectID, long publicationID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectPublication");
      setUuid(s, 1, projectID);
      s.setLong(2, publicationID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectPublications(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectPublications");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectPublications(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectPublications");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectSharedResource(UUID projectID, long sharedResID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSharedResource");
      setUuid(s, 1, projectID);
      s.setLong(2, sharedResID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSharedResources(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSharedResources");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectSharedResources(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSharedResources");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    /**
     * Like insertProjectSharedResource but also stores a path as the third parameter.
     */
    public boolean insertProjectSharedResourcePath(UUID projectID, long sharedResID, String path) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSharedResourcePath");
      setUuid(s, 1, projectID);
      s.setLong(2, sharedResID);
      s.setString(3, path);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSharedResourcePaths(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSharedResourcePaths");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectSharedResourcePaths(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSharedResourcePaths");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectCleanupTask(UUID projectID, long cleanupTaskID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectCleanupTask");
      setUuid(s, 1, projectID);
      s.setLong(2, cleanupTaskID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectCleanupTasks(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectCleanupTasks");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectCleanupTasks(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectCleanupTasks");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectNamedConnection(UUID projectID, long ncID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectNamedConnection");
      setUuid(s, 1, projectID);
      s.setLong(2, ncID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectNamedConnectionIDs(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectNamedConnectionIDs");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectNamedConnections(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectNamedConnections");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    /**
     * The linked ID here is a UUID, so it goes through setUuid. The same holds for user tokens,
     * roles and automations below.
     */
    public boolean insertProjectUserAccount(UUID projectID, UUID accountID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectUserAccount");
      setUuid(s, 1, projectID);
      setUuid(s, 2, accountID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectUserAccounts(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectUserAccounts");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectUserAccounts(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectUserAccounts");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectUserToken(UUID projectID, UUID tokenID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectUserToken");
      setUuid(s, 1, projectID);
      setUuid(s, 2, tokenID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectUserTokens(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectUserTokens");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectUserTokens(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectUserTokens");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectRole(UUID projectID, UUID roleID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectRole");
      setUuid(s, 1, projectID);
      setUuid(s, 2, roleID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectRoles(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectRoles");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectRoles(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectRoles");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectAutomation(UUID projectID, UUID automationID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectAutomation");
      setUuid(s, 1, projectID);
      setUuid(s, 2, automationID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectAutomations(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectAutomations");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectAutomations(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectAutomations");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectApp(UUID projectID, UUID appID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectApp");
      setUuid(s, 1, projectID);
      setUuid(s, 2, appID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectApps(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectApps");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectApps(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectApps");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectAppSuite(UUID projectID, UUID suiteID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectAppSuite");
      setUuid(s, 1, projectID);
      setUuid(s, 2, suiteID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectAppSuites(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectAppSuites");
      setUuid(s, 1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectAppSuites(UUID projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectAppSuites");
      setUuid(s, 1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    // For project streams
    public boolean insertProjectStream(UUID projectID, UUID streamID) throws SQLException {
        PreparedStatement s = getClearStatement("insertProjectStream");
        setUuid(s, 1, projectID);
        setUuid(s, 2, streamID);
        return intToBoolean( s.executeUpdate() );
    }

    /**
     * Query methods like this hand the open ResultSet to the caller, who must close it.
     * engineExists is the only method here that closes its own.
     */
    public ResultSet getProjectStreams(UUID projectID) throws SQLException {
        PreparedStatement s = getClearStatement("getProjectStreams");
        setUuid(s, 1, projectID);
        return s.executeQuery();
    }

    public boolean deleteProjectStreams(UUID projectID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteProjectStreams");
        setUuid(s, 1, projectID);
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

    /** Tag names of the given types (all types for null or empty), as getAllTags filters them. */
    public ResultSet getAllTagNames(final List<String> tagTypes) throws SQLException {
        final PreparedStatement s = prepareTagGetStatement(tagTypes, "getAllTagNames", -1, -1);
        return s.executeQuery();
    }

    /** Rows: 1 queue (tag) name, 2 number of engines in it; for each queue of the engine. */
    public ResultSet getTagEngineMetrics(String engineName) throws SQLException {
        PreparedStatement s = getClearStatement("getTagEngineMetrics");
        s.setString(1, engineName);
        return s.executeQuery();
    }

    public boolean insertTagStatistics(String tagName) throws SQLException {
        PreparedStatement s = getClearStatement("insertTagStatistics");
        s.setString(1, tagName);
        setTimestamp(s, 2, new Date());
        return intToBoolean(s.executeUpdate());
    }

    /** Columns by name: last_reset, successful_job_count, cancelled_job_count, failed_job_count, total run and queued durations. */
    public ResultSet getTagStatistics(String tagName) throws SQLException {
        PreparedStatement s = getClearStatement("getTagStatistics");
        s.setString(1, tagName);
        return s.executeQuery();
    }

    /** Sets the job counts and adds the durations (ms) to the totals. */
    public boolean updateTagStatistics(String tagName, long successfulJobCount, long cancelledJobCount,
            long failedJobCount, long jobRunDuration, long jobQueuedDuration) throws SQLException {
        PreparedStatement s = getClearStatement("updateTagStatistics");
        s.setLong(1, successfulJobCount);
        s.setLong(2, cancelledJobCount);
        s.setLong(3, failedJobCount);
        s.setLong(4, jobRunDuration);
        s.setLong(5, jobQueuedDuration);
        s.setString(6, tagName);
        return intToBoolean(s.executeUpdate());
    }

    public boolean incrementSnapshotSuccessJobCount(String sourceType) throws SQLException {
        PreparedStatement s = getClearStatement("incrementSnapshotSuccessJobCount");
        s.setString(1, sourceType);
        return intToBoolean(s.executeUpdate());
    }

    public boolean incrementSnapshotFailureJobCount(String sourceType) throws SQLException {
        PreparedStatement s = getClearStatement("incrementSnapshotFailureJobCount");
        s.setString(1, sourceType);
        return intToBoolean(s.executeUpdate());
    }

    // ---- Engine assign rules: rows 1 id, 2 name, 3 type, 4 rule, 5 enabled ----
    public ResultSet getAllEngineAssignRules() throws SQLException {
        PreparedStatement s = getClearStatement("getAllEngineAssignRules");
        return s.executeQuery();
    }

    /** The rule of the stream whose tag (queue) has this name. */
    public ResultSet getEngineAssignRuleStreamByTagName(String tagName) throws SQLException {
        PreparedStatement s = getClearStatement("getEngineAssignRuleStreamByTagName");
        s.setString(1, tagName);
        return s.executeQuery();
    }

    public ResultSet getActivePeriodIDsByEngineAssignRuleID(UUID ruleID) throws SQLException {
        PreparedStatement s = getClearStatement("getActivePeriodIDsByEngineAssignRuleID");
        setUuid(s, 1, ruleID);
        return s.executeQuery();
    }

    /** Rows as getActivePeriods, for the periods linked to the rule. */
    public ResultSet getActivePeriodsByEngineRuleID(UUID ruleID) throws SQLException {
        PreparedStatement s = getClearStatement("getActivePeriodsByEngineRuleID");
        setUuid(s, 1, ruleID);
        return s.executeQuery();
    }

    public boolean insertEngineAssignRuleActivePeriod(UUID ruleID, UUID activePeriodID) throws SQLException {
        PreparedStatement s = getClearStatement("insertEngineAssignRuleActivePeriod");
        setUuid(s, 1, ruleID);
        setUuid(s, 2, activePeriodID);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteActivePeriodsByEngineRuleID(UUID ruleID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteActivePeriodsByEngineRuleID");
        setUuid(s, 1, ruleID);
        return intToBoolean(s.executeUpdate());
    }

    // ---- Active periods: rows 1 id, 2 name, 3 description, 4 start date, 5 end date, 6 start time, 7 end time, 8 recurrence ----
    public boolean activePeriodExists(UUID activePeriodID) throws SQLException {
        try (ResultSet results = getActivePeriod(activePeriodID)) {
            return results.next();
        }
    }

    public ResultSet getActivePeriod(UUID activePeriodID) throws SQLException {
        PreparedStatement s = getClearStatement("getActivePeriod");
        setUuid(s, 1, activePeriodID);
        return s.executeQuery();
    }

    public ResultSet getActivePeriods() throws SQLException {
        PreparedStatement s = getClearStatement("getActivePeriods");
        return s.executeQuery();
    }

    public void insertActivePeriod(UUID id, String name, String description, Date startDate, Date endDate,
            Date startTime, Date endTime, String recurrence) throws SQLException {
        PreparedStatement s = getClearStatement("insertActivePeriod");
        setUuid(s, 1, id);
        s.setString(2, name);
        s.setString(3, description);
        setTimestamp(s, 4, startDate);
        setTimestamp(s, 5, endDate);
        setTimestamp(s, 6, startTime);
        setTimestamp(s, 7, endTime);
        s.setString(8, recurrence);
        s.executeUpdate();
    }

    public boolean updateActivePeriod(UUID id, String name, String description, Date startDate, Date endDate,
            Date startTime, Date endTime, String recurrence) throws SQLException {
        PreparedStatement s = getClearStatement("updateActivePeriod");
        s.setString(1, name);
        s.setString(2, description);
        setTimestamp(s, 3, startDate);
        setTimestamp(s, 4, endDate);
        setTimestamp(s, 5, startTime);
        setTimestamp(s, 6, endTime);
        s.setString(7, recurrence);
        setUuid(s, 8, id);
        return intToBoolean(s.executeUpdate());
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
            int maxTransactionResultSuccess, int maxTransactionResultFailure, FMEEngineState state, Date updatedAt,
            String engineProps, long physicalMemory, long processorCount) throws SQLException {
        // type and state must be non-null because their integer forms are bound at 4 and 10.
        // updatedAt goes through setTimestamp at index 11.
        PreparedStatement s = getClearStatement("insertEngine");
        s.setString(12, engineProps);
        s.setLong(13, physicalMemory);
        s.setLong(14, processorCount);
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

    /** Rows: the eleven columns of insertEngine, 12 current job id, 13 encoded engine properties, 14 host memory, 15 processor count. */
    public ResultSet getEngineByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getEngineByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    // This method is used to delete the engine with the given name, unless another node updated
    // it after lastUpdatedAt.
    public boolean deleteEngine(String name, Date lastUpdatedAt) throws SQLException {
        PreparedStatement s = getClearStatement("deleteEngineByName");
        s.setString(1, name);
        setTimestamp(s, 2, lastUpdatedAt);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteEnginesByUpdatedAt(Date updatedBefore) throws SQLException {
        PreparedStatement s = getClearStatement("deleteEnginesByUpdatedAt");
        setTimestamp(s, 1, updatedBefore);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateEngine(String name, String hostname, String engineManager, FMEEngineType type, int buildNumber, String platform,
            int transactionPort, int maxTransactionResultSuccess, int maxTransactionResultFailure, FMEEngineState state,
            Date updatedAt, Date lastUpdatedAt, String engineProps, long physicalMemory, long processorCount,
            Long currentJobId) throws SQLException {
        // Binding order must match the named statement: the fourteen new values first (indexes 1 to
        // 14), then name (15), then lastUpdatedAt (16). The row is matched on both name and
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
        s.setString(11, engineProps);
        s.setLong(12, physicalMemory);
        s.setLong(13, processorCount);
        s.setObject(14, currentJobId, Types.BIGINT);
        // ... and where to put them.
        s.setString(15, name);
        // Make sure the version has not changed.
        setTimestamp(s, 16, lastUpdatedAt);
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

    // ---- Migration imports and their items (configuration migration, preview and quick import)
    public boolean updateMigrationJobDetailsById(long jobId, Date finishDate, int status, String request, String result)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateMigrationJobDetailsById");
        setTimestamp(s, 1, finishDate);
        s.setInt(2, status);
        s.setString(3, request);
        s.setString(4, result);
        s.setLong(5, jobId);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertImport(long jobId, int status, Date created, Date finished, String resource, String path,
            String primaryProject) throws SQLException {
        PreparedStatement s = getClearStatement("insertImport");
        s.setLong(1, jobId);
        s.setInt(2, status);
        setTimestamp(s, 3, created);
        setTimestamp(s, 4, finished);
        s.setString(5, resource);
        s.setString(6, path);
        s.setString(7, primaryProject);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateImportStatusById(long jobId, int status) throws SQLException {
        PreparedStatement s = getClearStatement("updateImportStatusById");
        s.setInt(1, status);
        s.setLong(2, jobId);
        return intToBoolean(s.executeUpdate());
    }

    public boolean setImportPrimaryProject(long jobId, String projectId) throws SQLException {
        PreparedStatement s = getClearStatement("setImportPrimaryProject");
        s.setString(1, projectId);
        s.setLong(2, jobId);
        return intToBoolean(s.executeUpdate());
    }

    public Optional<IFMEImport> getImport(long jobId) throws SQLException {
        PreparedStatement s = getClearStatement("getImport");
        s.setLong(1, jobId);
        try (ResultSet rs = s.executeQuery()) {
            return rs.next() ? Optional.of(new FMEImport(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)))
                    : Optional.empty();
        }
    }

    public boolean insertImportItem(String itemId, long jobId, String name, int type, UUID ownerId, String owner,
            int ownerStatus, String originalOwner, boolean selected, boolean exists, int previewAction, int action,
            int source) throws SQLException {
        PreparedStatement s = getClearStatement("insertImportItem");
        s.setLong(1, jobId);
        s.setString(2, itemId);
        s.setString(3, name);
        s.setInt(4, type);
        setUuid(s, 5, ownerId);
        s.setString(6, owner);
        s.setInt(7, ownerStatus);
        s.setString(8, originalOwner);
        s.setBoolean(9, selected);
        s.setBoolean(10, exists);
        s.setInt(11, previewAction);
        s.setInt(12, action);
        s.setInt(13, source);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateImportItem(long jobId, int type, String itemId, int action, boolean selected) throws SQLException {
        PreparedStatement s = getClearStatement("updateImportItem");
        s.setInt(1, action);
        s.setBoolean(2, selected);
        s.setLong(3, jobId);
        s.setInt(4, type);
        s.setString(5, itemId);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Sets each item's preview action for an import mode: unselected items get skippedAction, the
     * others existingAction or newAction by whether they exist on the server.
     */
    public boolean updateImportPreviewActions(long jobId, int existingAction, int newAction, int skippedAction)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateImportPreviewActions");
        s.setInt(1, skippedAction);
        s.setInt(2, existingAction);
        s.setInt(3, newAction);
        s.setLong(4, jobId);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteImportItems(long jobId) throws SQLException {
        PreparedStatement s = getClearStatement("deleteImportItems");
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

    /**
     * Node health rows: 1 node name, 2 process, 3 modified, 4 expiry date, 5 timeout in ms,
     * 6 expiry in ms since the epoch.
     */
    public ResultSet getNodeHealthByNameAndProcess(String nodeName, String process)
            throws SQLException {
        PreparedStatement s = getClearStatement("getNodeHealthByNameAndProcess");
        s.setString(1, nodeName);
        s.setString(2, process);
        return s.executeQuery();
    }

    /**
     * Columns: 1 process, 2 expiry in ms since the epoch.
     */
    public ResultSet getNodeHealthByName(String nodeName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getNodeHealthByName");
        s.setString(1, nodeName);
        return s.executeQuery();
    }

    public boolean insertNodeHealth(String nodeName, String process, Date modified, Date expiryDate, int timeoutMillis, long expiry)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertNodeHealth");
        s.setString(1, nodeName);
        s.setString(2, process);
        setTimestamp(s, 3, modified);
        setTimestamp(s, 4, expiryDate);
        s.setInt(5, timeoutMillis);
        s.setLong(6, expiry);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateNodeHealthByName(String nodeName, String process, Date modified, Date expiryDate, int timeoutMillis, long expiry)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateNodeHealthByName");
        setTimestamp(s, 1, modified);
        setTimestamp(s, 2, expiryDate);
        s.setInt(3, timeoutMillis);
        s.setLong(4, expiry);
        s.setString(5, nodeName);
        s.setString(6, process);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Column 1 is the node name of each row of the process whose expiry is before the given time.
     */
    public ResultSet getExpiredHealthNodes(long currentTimeMillis, String process)
            throws SQLException {
        PreparedStatement s = getClearStatement("getExpiredHealthNodes");
        s.setLong(1, currentTimeMillis);
        s.setString(2, process);
        return s.executeQuery();
    }

    public boolean deleteHealthNode(String nodeName, String process)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteHealthNode");
        s.setString(1, nodeName);
        s.setString(2, process);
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

    public List<IFMEAutomationPort> getAutomationCanvasPorts(UUID id, UUID nodeId) throws SQLException {
        PreparedStatement s = getClearStatement("getAutomationCanvasNodePortsByNodeId");
        setUuid(s, 1, id);
        setUuid(s, 2, nodeId);
        try (ResultSet results = s.executeQuery()) {
            List<IFMEAutomationPort> ports = new ArrayList<>();
            while (results.next()) {
                UUID portId = getUuid(results, 1);
                String name = results.getString(2);
                ports.add(new FMEAutomationPort(portId, name));
            }

            return ports;
        }
    }

    public static final class AutomationObjectDetails {
        public Map<String, String> parameters = new HashMap<>();
        List<String> encrypted = new ArrayList<>();
        Map<String, String> properties = new HashMap<>();
        Map<String, String> retryPolicy = new HashMap<>();

        /**
         * Type codes match the integer stored with each parameter row: 0 is parameters, 1 is
         * properties, 2 is the retry policy. insertCanvasNodeParameters loops over exactly 0..2,
         * so a new code needs both places changed. Any other stored value aborts the whole read.
         */
        Map<String, String> getPropertyMap(int type) {
            switch (type) {
                case 0:
                    return parameters;
                case 1:
                    return properties;
                case 2:
                    return retryPolicy;
                default:
                    throw new IllegalArgumentException("Unexpected automation parameter type: " + type);
            }
        }
    }

    private Map<UUID, AutomationObjectDetails> getObjectDetails(UUID automationId) throws SQLException {
        PreparedStatement s = getClearStatement("getAutomationCanvasParametersById");
        setUuid(s, 1, automationId);
        try (ResultSet results = s.executeQuery()) {
            Map<UUID, AutomationObjectDetails> idToDetails = new HashMap<>();
            while (results.next()) {
                UUID id = getUuid(results, 1);
                String name = results.getString(2);
                // A NULL value is kept as an empty string, so the name still appears in the map.
                String value = StringUtils.defaultString(results.getString(3));
                boolean isEncrypted = results.getBoolean(4);
                int type = results.getInt(5);

                AutomationObjectDetails details = idToDetails.computeIfAbsent(id, k -> new AutomationObjectDetails());
                details.getPropertyMap(type).put(name, value);

                // Names are recorded as encrypted whatever their type, but on insert only type 0
                // entries are ever flagged encrypted.
                if (isEncrypted) {
                    details.encrypted.add(name);
                }
            }

            return idToDetails;
        }
    }

    public List<IFMEAutomationNode> getAutomationCanvasNodes(UUID id) throws SQLException {
        Map<UUID, Map<UUID, String>> nodeIdToPorts = getNodePorts(id);
        Map<UUID, AutomationObjectDetails> idToDetails = getObjectDetails(id);

        PreparedStatement s = getClearStatement("getAutomationCanvasNodesById");
        setUuid(s, 1, id);
        try (ResultSet results = s.executeQuery()) {
            List<IFMEAutomationNode> nodes = new ArrayList<>();
            while (results.next()) {
                UUID nodeId = getUuid(results, 1);
                String name = results.getString(2);
                String description = results.getString(3);
                IFMEAutomationNode.NodeType type = IFMEAutomationNode.NodeType.valueOf(results.getString(4));
                double x = results.getDouble(5);
                double y = results.getDouble(6);
                boolean enabled = results.getBoolean(7);

                // Port event keys share the per-object details map with nodes, keyed by the port's
                // own id. They are read from the parameters map only.
                List<IFMEAutomationPort> ports = getAutomationCanvasPorts(nodeIdToPorts.get(nodeId), idToDetails);
                Map<String, String> parameters = null;
                List<String> encrypted = null;
                Map<String, String> properties = null;
                IFMERetryPolicy retryPolicy = null;
                // A node with no parameter rows gets null parameters, encrypted names, properties
                // and retry policy, not empty collections.
                AutomationObjectDetails details = idToDetails.get(nodeId);

                if (details != null) {
                    parameters = details.parameters;
                    encrypted = details.encrypted;
                    properties = details.properties;
                    // An empty Optional from the retry-policy factory leaves the node with no
                    // retry policy.
                    retryPolicy = FMERetryPolicy.create(details.retryPolicy).orElse(null);
                }

                nodes.add(new FMEAutomationNode(nodeId, name, description, type, x, y, enabled, ports, parameters, encrypted, properties, retryPolicy));
            }

            return nodes;
        }
    }

    private static List<IFMEAutomationPort> getAutomationCanvasPorts(Map<UUID, String> ports, Map<UUID, AutomationObjectDetails> idToDetails) {
        // A node with no port entries gets an empty list.
        if (ports == null)
            return Collections.emptyList();

        return ports.entrySet().stream().map(it -> {
            UUID id = it.getKey();
            String name = it.getValue();

            AutomationObjectDetails details = idToDetails.get(id);
            Map<String, String> keys = details == null ? Collections.emptyMap() : details.parameters;
            return new FMEAutomationPort(id, name, keys);
        }).collect(Collectors.toList());
    }

    public List<IFMEAutomationLink> getAutomationCanvasLinks(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("getAutomationCanvasLinksById");
        setUuid(s, 1, id);

        try (ResultSet results = s.executeQuery()) {
            List<IFMEAutomationLink> links = new ArrayList<>();

            while (results.next()) {
                UUID linkId = getUuid(results, 1);
                UUID fromId = getUuid(results, 2);
                UUID toId = getUuid(results, 3);
                links.add(new FMEAutomationLink(linkId, fromId, toId));
            }

            return links;
        }
    }

    public Map<String, String> getAutomationCanvasGlobals(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("getAutomationCanvasGlobalsById");
        setUuid(s, 1, id);

        try (ResultSet results = s.executeQuery()) {
            Map<String, String> globals = new HashMap<>();

            while (results.next()) {
                String key = results.getString(1);
                String value = results.getString(2);
                globals.put(key, value);
            }

            return globals;
        }
    }

    /**
     * Existing nodes are deleted before the new set is inserted, so the list replaces the stored
     * one. Parameter rows are not deleted here; removeAutomationCanvasNodeParameters does that
     * separately.
     */
    public void updateAutomationCanvasNodes(UUID id, List<IFMEAutomationNode> nodes, FMEEncryptionKeys encryptionKeys) throws SQLException, FMEServerException {
        PreparedStatement s = getClearStatement("deleteAutomationCanvasNodesById");
        setUuid(s, 1, id);
        s.executeUpdate();

        for (IFMEAutomationNode node : nodes) {
            PreparedStatement s2 = getClearStatement("insertAutomationCanvasNode");
            setUuid(s2, 1, id);
            setUuid(s2, 2, node.getId());
            s2.setString(3, node.getName());
            s2.setString(4, node.getDescription());
            s2.setString(5, node.getType().toString());
            s2.setDouble(6, node.getX());
            s2.setDouble(7, node.getY());
            s2.setBoolean(8, node.getEnabled());
            s2.executeUpdate();

            for (IFMEAutomationPort port : node.getPorts()) {
                PreparedStatement s3 = getClearStatement("insertAutomationCanvasNodePorts");
                setUuid(s3, 1, id);
                setUuid(s3, 2, node.getId());
                setUuid(s3,3, port.getId());
                s3.setString(4, port.getName());
                s3.executeUpdate();

                // Port event keys are written as type 0 parameters and are never flagged
                // encrypted.
                for (Map.Entry<String, String> entry : port.getEventKeys().entrySet())
                    insertCanvasPortParameter(id, port.getId(), entry.getKey(), entry.getValue());
            }

            AutomationObjectDetails details = new AutomationObjectDetails();
            details.parameters.putAll(node.getParameters());
            details.encrypted.addAll(node.getEncrypted());
            details.properties.putAll(node.getProperties());
            // The retry policy is flattened to its map form and stored as type 2 rows, which is
            // what getAutomationCanvasNodes hands back to FMERetryPolicy.create.
            node.getRetryPolicy().ifPresent(retryPolicy -> details.retryPolicy.putAll(retryPolicy.toMap()));

            insertCanvasNodeParameters(id, node, details, encryptionKeys);
        }
    }

    public void removeAutomationCanvasNodeParameters(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("deleteAutomationCanvasParameters");
        setUuid(s, 1, id);
        s.executeUpdate();
    }

    private void insertCanvasPortParameter(UUID id, UUID portId, String key, String value) throws SQLException {
        insertCanvasParameterHelper(id, portId, key, value, false, 0);
    }

    private void insertCanvasNodeParameters(UUID id, IFMEAutomationNode node, AutomationObjectDetails details, FMEEncryptionKeys encryptionKeys) throws FMEServerException, SQLException {
        for (int type = 0; type < 3; type++) {
            Map<String, String> map = details.getPropertyMap(type);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Only type 0 entries named in the encrypted list are encrypted. Properties and
                // retry-policy values are always stored as given.
                boolean encrypted = type == 0 && details.encrypted.contains(entry.getKey());
                String value = encrypted ? getEncryptedValue(node, entry.getValue(), encryptionKeys) : entry.getValue();
                insertCanvasParameterHelper(id, node.getId(), entry.getKey(), value, encrypted, type);
            }
        }
    }

    private void insertCanvasParameterHelper(UUID id, UUID objectId, String key, String value, boolean isEncrypted, int type) throws SQLException {
        PreparedStatement s = getClearStatement("insertAutomationCanvasParameters");
        setUuid(s, 1, id);
        setUuid(s, 2, objectId);
        s.setString(3, key);
        s.setString(4, value);
        s.setBoolean(5, isEncrypted);
        s.setInt(6, type);
        s.executeUpdate();
    }

    private static String getEncryptedValue(IFMEAutomationNode node, String value, FMEEncryptionKeys encryptionKeys) throws FMEServerException {
        if (node.getType() == IFMEAutomationNode.NodeType.Workspace)
            // Workspace nodes use password encryption; all other nodes use the AES keys
            return FMEEncryption.encryptPassword(value);
        else
            return encryptionKeys.aesEncrypt(value);
    }

    /**
     * The result set is returned open, so the caller owns it and must close it.
     */
    public ResultSet getAllAutomationEncryptedParameters() throws SQLException {
        PreparedStatement s = getClearStatement("getAllAutomationEncryptedParameters");
        return s.executeQuery();
    }

    public void updateAutomationEncryptedParameter(UUID id, UUID nodeId, String name, String value) throws SQLException {
        // The new value binds first, then the automation id, node id and name identify the row.
        PreparedStatement s = getClearStatement("updateAutomationEncryptedParameter");
        s.setString(1, value);
        setUuid(s, 2, id);
        setUuid(s, 3, nodeId);
        s.setString(4, name);
        s.executeUpdate();
    }

    public void updateAutomationCanvasLinks(UUID id, List<IFMEAutomationLink> links) throws SQLException {
        PreparedStatement s = getClearStatement("deleteAutomationCanvasLinksById");
        setUuid(s, 1, id);
        s.executeUpdate();

        for (IFMEAutomationLink link : links) {
            PreparedStatement s2 = getClearStatement("insertAutomationCanvasLink");
            setUuid(s2, 1, id);
            setUuid(s2, 2, link.getId());
            setUuid(s2, 3, link.getFromId());
            setUuid(s2, 4, link.getToId());
            s2.executeUpdate();
        }
    }

    /**
     * This only inserts; globals already stored for the automation are not removed here. An empty
     * map writes nothing.
     */
    public void updateAutomationCanvasGlobals(UUID id, Map<String, String> globals) throws SQLException {
        for (Map.Entry<String, String> entry : globals.entrySet())
            insertCanvasGlobal(id, entry.getKey(), entry.getValue());
    }

    private void insertCanvasGlobal(UUID id, String key, String value) throws SQLException {
        PreparedStatement s = getClearStatement("insertAutomationCanvasGlobal");
        setUuid(s, 1, id);
        s.setString(2, key);
        s.setString(3, value);
        s.executeUpdate();
    }

    /**
     * Tags are replaced wholesale: every assignment for the automation is removed, then one row
     * per resolved tag id is inserted.
     */
    private void updateAutomationTags(UUID id, List<String> tags) throws SQLException {
        PreparedStatement s = getClearStatement("deleteAutomationTagsById");
        setUuid(s, 1, id);
        s.executeUpdate();

        for (UUID tagId : getAutomationTagIds(tags)) {
            PreparedStatement s2 = getClearStatement("insertAutomationTag");
            setUuid(s2, 1, id);
            setUuid(s2, 2, tagId);
            s2.executeUpdate();
        }
    }

    private List<UUID> getAutomationTagIds(List<String> tags) throws SQLException {
        // An empty list skips loading the full tag table.
        if (tags.isEmpty())
            return Collections.emptyList();

        List<UUID> tagIds = new ArrayList<>(tags.size());
        Map<String, UUID> existingTagIds = getAllAutomationTagIds();

        // Known tags reuse their stored id; unknown ones are created, and the new id is used. The
        // result keeps the input order.
        for (String tag : tags) {
            UUID tagId = existingTagIds.get(tag);
            if (tagId != null)
                tagIds.add(tagId);
            else
                tagIds.add(createAutomationTag(tag));
        }

        return tagIds;
    }

    private final static ByteBuffer buffer = ByteBuffer.allocate(16);
    /**
     * The UUID is bound natively only when the connection reports UUID support. Otherwise it is
     * stored as 16 raw bytes. A null id stays SQL NULL on either path.
     */
    private void setUuid(PreparedStatement s, int index, UUID id) throws SQLException {
        if (fmeDBConnection_.hasUuidSupport())
            s.setObject(index, id);
        else
            s.setBytes(index, Optional.ofNullable(id).map(FMEServerDBAccess::fromUuid).orElse(null));
    }

    /**
     * Packs the UUID into 16 bytes, most significant long first, in ByteBuffer's default
     * big-endian order. For example, the UUID 00000000-0000-0001-0000-000000000002 becomes bytes
     * 0..7 = 00 00 00 00 00 00 00 01 and bytes 8..15 = 00 00 00 00 00 00 00 02. toUuid reverses
     * this exactly.
     */
    public static byte[] fromUuid(UUID id) {
        // The static buffer is shared by fromUuid and toUuid, so every use must hold its lock.
        // Otherwise concurrent callers would interleave clear/put/get and mix up each other's
        // bytes.
        synchronized (FMEServerDBAccess.buffer) {
            FMEServerDBAccess.buffer.clear();
            FMEServerDBAccess.buffer.putLong(id.getMostSignificantBits());
            FMEServerDBAccess.buffer.putLong(id.getLeastSignificantBits());
            FMEServerDBAccess.buffer.flip();
            byte[] bytes = new byte[16];
            FMEServerDBAccess.buffer.get(bytes);
            return bytes;
        }
    }

    /**
     * Mirrors setUuid. Native UUID columns are read back as text and parsed, byte columns go
     * through toUuid, and a NULL column gives null rather than throwing.
     */
    public UUID getUuid(ResultSet results, int index) throws SQLException {
        if (fmeDBConnection_.hasUuidSupport())
            return Optional.ofNullable(results.getString(index)).map(UUID::fromString).orElse(null);
        else
            return Optional.ofNullable(results.getBytes(index)).map(FMEServerDBAccess::toUuid).orElse(null);
    }

    public UUID getUuid(ResultSet results, String column) throws SQLException {
        if (fmeDBConnection_.hasUuidSupport())
            return Optional.ofNullable(results.getString(column)).map(UUID::fromString).orElse(null);
        else
            return Optional.ofNullable(results.getBytes(column)).map(FMEServerDBAccess::toUuid).orElse(null);
    }

    /**
     * Expects exactly 16 bytes. More than 16 overflows the buffer on put, and fewer makes the
     * second getLong underflow, so a column of any other width throws instead of yielding a UUID.
     */
    public static UUID toUuid(byte[] id) {
        synchronized (FMEServerDBAccess.buffer) {
            FMEServerDBAccess.buffer.clear();
            FMEServerDBAccess.buffer.put(id);
            FMEServerDBAccess.buffer.flip();
            return new UUID(FMEServerDBAccess.buffer.getLong(), FMEServerDBAccess.buffer.getLong());
        }
    }

    public void addAutomation(IFMEAutomation automation) throws SQLException {
        PreparedStatement s = getClearStatement("insertAutomation");
        setUuid(s, 1, automation.getId());
        s.setString(2, automation.getName());
        setTimestamp(s, 3, automation.getDateCreated());
        setTimestamp(s, 4, automation.getDateUpdated());
        s.setBoolean(5, automation.getIsEnabled());
        s.setString(6, automation.getId().toString());
        s.setBoolean(7, false);
        s.setInt(8, automation.getLoggingMode().asInteger());
        s.executeUpdate();

        // Tags are written after the automation row, since their rows reference the automation id.
        updateAutomationTags(automation.getId(), automation.getTags());
    }

    private Map<UUID, List<String>> getAllAutomationAssignedTags() throws SQLException {
        PreparedStatement s = getClearStatement("getAllAutomationTags");

        try (ResultSet results = s.executeQuery()) {
            Map<UUID, List<String>> idToTags = new HashMap<>();

            while (results.next()) {
                UUID id = getUuid(results, 1);
                String tag = results.getString(2);

                // Automations with no tags never get an entry, so lookups for them return null.
                List<String> tags = idToTags.computeIfAbsent(id, k -> new ArrayList<>());
                tags.add(tag);
            }

            return idToTags;
        }
    }

    public List<IFMEAutomation> getAutomations(String userName, long offset, long limit, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running) throws SQLException {
        // A limit of zero returns immediately without querying tags or building a statement.
        if (limit == 0)
            return Collections.emptyList();

        // All tag assignments are loaded up front in one query and matched to each row by id.
        Map<UUID, List<String>> idToTags = getAllAutomationAssignedTags();

        String keyword = tag == null ? "getAutomations" : "getAutomationsByTag";
        StatementComponents components = AutomationsLogFilterUtil.buildListStatement(keyword, userName, tag, ownership, running);

        // The filter-specific statement is built once per distinct keyword and cached on the
        // connection. Later calls with the same filters reuse it.
        if (!fmeDBConnection_.preparedStatementExists(components.keyword)) {
            DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(keyword);
            dynamicStatement.buildSQLStatement(components);
            fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());
        }

        PreparedStatement s = getLimitPreparedStatement(components.keyword, offset, limit, components.parameters);

        try (ResultSet results = s.executeQuery()) {
            List<IFMEAutomation> automations = new ArrayList<>();

            while (results.next()) {
                UUID id = getUuid(results, 1);
                String name = results.getString(2);
                List<String> tags = idToTags.get(id);
                Date created = results.getTimestamp(3);
                Date updated = results.getTimestamp(4);
                boolean enabled = results.getBoolean(5);
                String owner = results.getString(6);
                UUID ownerID = getUuid(results, 7);
                boolean hasManualTrigger = results.getBoolean(8);
                boolean hasJsonPrompt = results.getBoolean(9);
                FMEAutomationLoggingMode loggingMode = results.getObject(10) == null ? FMEAutomationLoggingMode.DB : FMEAutomationLoggingMode.convertType(results.getInt(10));
                automations.add(new FMEAutomation(id, name, tags, created, updated, enabled, ownerID, owner, hasManualTrigger, hasJsonPrompt, loggingMode));
            }

            return automations;
        }
    }

    public long getNumAutomations(String userName, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running) throws SQLException {

        String keyword = tag == null ? "getNumAutomations" : "getNumAutomationsByTag";
        StatementComponents components = AutomationsLogFilterUtil.buildListStatement(keyword, userName, tag, ownership, running);

        if (!fmeDBConnection_.preparedStatementExists(components.keyword)) {
            DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(keyword);
            dynamicStatement.buildSQLStatement(components);
            fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());
        }

        // The count query passes -1 for both offset and limit.
        PreparedStatement s = getLimitPreparedStatement(components.keyword, -1, -1, components.parameters);

        try (ResultSet results = s.executeQuery()) {
            // Returns -1 when the count query yields no row.
            return results.next() ? results.getLong(1) : -1;
        }
    }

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
			FMEAutomationLoggingMode loggingMode = results.getObject(9) == null ? FMEAutomationLoggingMode.DB : FMEAutomationLoggingMode.convertType(results.getInt(9));
			return Optional.of(new FMEAutomation(id, name, tags, created, updated, enabled, ownerID, owner, hasManualTrigger, hasJsonPrompt, loggingMode));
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
		String keyword = whereStatementKeyword + AutomationsLogFilterUtil.buildModifier(severities, updated);
		// The keyword includes a severity modifier and whether a time is given, so each
		// combination gets its own registered statement.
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
		String keyword = whereStatementKeyword + AutomationsLogFilterUtil.buildModifier(severities, sortOrder, updated);
		// The prepared statement is built and registered once per keyword, which also tells
		// whether a time is given, and reused on later calls.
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

	public ResultSet getNumApps(String user) throws SQLException
	{
		PreparedStatement s = getClearStatement("getNumApps");
		s.setString(1, user);
		return s.executeQuery();
	}

	public ResultSet getAppIDByName(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}
	
	public ResultSet getAppNameByID(UUID appID) throws SQLException
	{
		PreparedStatement s = getClearStatement("getAppNameByID");
		setUuid(s, 1, appID);
		return s.executeQuery();
	}

	public ResultSet getAppIDByNameCaseInsensitive(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppIDByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getAppByNameCaseInsensitive(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public boolean insertApp(UUID appID, String name, String description, String repositoryName, 
					String workspaceName, String serviceName, UUID userTokenId, 
					String token, Date lastSaveDate, UUID lastSaveUser, 
					boolean requireAuth, boolean runImmed, boolean logDebug) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertApp");
		s.setString(1, name);
		s.setString(2, description);
		s.setString(3, repositoryName);
		s.setString(4, workspaceName);
		s.setString(5, serviceName);
		// The token is bound at index 9, after the save date and save user, not in argument order.
		// The indices must follow the "insertApp" placeholders.
		setUuid(s, 6, userTokenId);
		setTimestamp(s, 7, lastSaveDate);
		setUuid(s, 8, lastSaveUser);
		s.setString(9, token);
		s.setBoolean(10, requireAuth);
		s.setBoolean(11, runImmed);
		setUuid(s, 12, appID);
		s.setBoolean(13, logDebug);

		return intToBoolean(s.executeUpdate());
	}

	/**
	 * This overload binds no token or userTokenId. The overload that writes them uses the separate
	 * "updateAppWithToken" statement.
	 */
	public boolean updateApp(UUID appID, String description, String repositoryName, 
					String workspaceName, String serviceName, Date lastSave, 
					UUID lastSaveUser, boolean requireAuth, boolean runImmed, boolean logDebug) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateApp");
	
		s.setString(1, description);
		s.setString(2, repositoryName);
		s.setString(3, workspaceName);
		s.setString(4, serviceName);
		setTimestamp(s, 5, lastSave);
		setUuid(s, 6, lastSaveUser);
		s.setBoolean(7, requireAuth);
		s.setBoolean(8, runImmed);
		s.setBoolean(9, logDebug);
		// The app id is bound last because it follows every value being written in "updateApp".
		setUuid(s, 10, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean updateApp(UUID appID, String description, String repositoryName, 
					String workspaceName, String serviceName, UUID userTokenId, 
					String token, Date lastSaveDate, UUID lastSaveUser, 
					boolean requireAuth, boolean runImmed, boolean logDebug) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppWithToken");

		s.setString(1, description);
		s.setString(2, repositoryName);
		s.setString(3, workspaceName);
		s.setString(4, serviceName);
		// Here userTokenId sits at index 5 and the token at index 10, then the debug flag and the
		// app id at 12. The order differs from the argument list and from "insertApp".
		setUuid(s, 5, userTokenId);
		setTimestamp(s, 6, lastSaveDate);
		setUuid(s, 7, lastSaveUser);
		s.setBoolean(8, requireAuth);
		s.setBoolean(9, runImmed);
		s.setString(10, token);
		s.setBoolean(11, logDebug);
		setUuid(s, 12, appID);

		return intToBoolean(s.executeUpdate());
	}

	/**
	 * Only the token is changed, and the row is selected by app id at index 2.
	 */
	public boolean updateAppToken(UUID appID, String token) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppToken");
	
		s.setString(1, token);
		setUuid(s, 2, appID);
		
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppByName(String name) 	throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public boolean deleteAppByName(String appName) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppByName");
		s.setString(1, appName);
		return intToBoolean(s.executeUpdate());
	}

	public boolean insertAppParam(UUID appID, String name, String value, 
					boolean showInApp, boolean useDefaultValue, boolean dynamicEnabled,
					FMEDynamicParameterDataSource dataSource, String dataSourceOrigin) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertAppParam");
		
		// A parameter row is keyed by app id at index 1, and its name and value follow.
		setUuid(s, 1, appID);
		s.setString(2, name);
		s.setString(3, value);
		s.setBoolean(4, showInApp);
		s.setBoolean(5, useDefaultValue);
		s.setBoolean(6, dynamicEnabled);
		setDataSource(s, 7, dataSource);
		s.setString(8, dataSourceOrigin);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppParams(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppParams");
		setUuid(s, 1, appID);
		return s.executeQuery();
	}

	public boolean deleteAppParams(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppParams");
		setUuid(s, 1, appID);
		return intToBoolean(s.executeUpdate());
	}

	public boolean insertAppStyling(UUID appID, String backgroundColor, 
					String browserTitle, String footerText) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertAppStyling");

		setUuid(s, 1, appID);
		s.setString(2, backgroundColor);
		s.setString(3, browserTitle);
		s.setString(4, footerText);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppStyling(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppStyling");
		setUuid(s, 1, appID);
		return s.executeQuery();
	}

	public boolean updateAppStyling(UUID appID, String backgroundColor, 
					String browserTitle, String footerText) 	throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppStyling");

		// The styling values come first and the app id last, the reverse of insertAppStyling where
		// the app id is index 1.
		s.setString(1, backgroundColor);
		s.setString(2, browserTitle);
		s.setString(3, footerText);
		setUuid(s, 4, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppIcon(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppIcon");
        setUuid(s, 1, appID);
        return s.executeQuery();
    }

	public boolean updateAppIcon(UUID appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppIcon");

		// The image bytes are bound first and the app id second. Every image update in this class
		// follows that order.
		s.setBytes(1, image);
		setUuid(s, 2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppIcon(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppIcon");
        setUuid(s, 1, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppHeadingImage(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppHeadingImage");
        setUuid(s, 1, appID);
		return s.executeQuery();
	}

	public boolean updateAppHeadingImage(UUID appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppHeadingImage");

		s.setBytes(1, image);
		setUuid(s, 2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppHeadingImage(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppHeadingImage");
        setUuid(s, 1, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppBannerImage(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppBannerImage");
        setUuid(s, 1, appID);
        return s.executeQuery();
	}

	public boolean updateAppBannerImage(UUID appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppBannerImage");

		s.setBytes(1, image);
		setUuid(s, 2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppBannerImage(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppBannerImage");
        setUuid(s, 1, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppFooterImage(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppFooterImage");
        setUuid(s, 1, appID);
        return s.executeQuery();
    }

	public boolean updateAppFooterImage(UUID appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppFooterImage");

		s.setBytes(1, image);
		setUuid(s, 2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppFooterImage(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppFooterImage");
        setUuid(s, 1, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppFooterBannerImage(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppFooterBannerImage");
        setUuid(s, 1, appID);
        return s.executeQuery();
	}

	public boolean updateAppFooterBannerImage(UUID appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppFooterBannerImage");

		s.setBytes(1, image);
		setUuid(s, 2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppFooterBannerImage(UUID appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppFooterBannerImage");
        setUuid(s, 1, appID);

		return intToBoolean(s.executeUpdate());
	}


	// App Suite queries
	public ResultSet getAppSuitesAll(String user) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuitesAll");
		s.setString(1, user);
		return s.executeQuery();
	}

	public ResultSet getAppSuites(String userName, long startIdx, long numResults) throws SQLException 
	{
		// A request for zero rows returns an empty result without building or running the limited
		// query.
		if (numResults == 0) return emptyResults();

		// The start index and row count are passed with the user name to build the paged variant
		// of the suite listing.
		PreparedStatement s = getLimitPreparedStatement("getAppSuitesAllWithLimit", startIdx, numResults, userName);

		return s.executeQuery();
	}
	
	public ResultSet getNumAppSuites(String user) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getNumAppSuites");
		s.setString(1, user);
		return s.executeQuery();
	}

	public ResultSet getAppSuiteIDByName(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getAppSuiteIDByNameCaseInsensitive(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteIDByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getAppSuiteByNameCaseInsensitive(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public boolean insertAppSuite(UUID appSuiteID, String name, String description, String footerText, 
					String backgroundColor, String browserTitle, boolean requireAuth, 
					Date lastSaveDate, UUID lastSaveUser) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertAppSuite");

		s.setString(1, name);
		s.setString(2, description);
		s.setString(3, footerText);
		s.setString(4, backgroundColor);
		s.setString(5, browserTitle);
		s.setBoolean(6, requireAuth);
		setTimestamp(s, 7, lastSaveDate);
		// The save user is bound at index 8 and the save date at index 7, which is the reverse of
		// their order in the app statements.
		setUuid(s, 8, lastSaveUser);
		setUuid(s, 9, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean updateAppSuite(UUID appSuiteID, String description, String footerText, 
					String backgroundColor, String browserTitle, boolean requireAuth, 
					Date lastSaveDate, UUID lastSaveUser) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuite");

		s.setString(1, description);
		s.setString(2, footerText);
		s.setString(3, backgroundColor);
		s.setString(4, browserTitle);
		s.setBoolean(5, requireAuth);
		setTimestamp(s, 6, lastSaveDate);
		setUuid(s, 7, lastSaveUser);
		// The suite id is bound last, after all the values being written in "updateAppSuite".
		setUuid(s, 8, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}
	

	public ResultSet getAppSuiteByName(String name) 	throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public boolean deleteAppSuiteByName(String appSuiteName) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteByName");
		s.setString(1, appSuiteName);
		return intToBoolean(s.executeUpdate());
	}

		// App Suite Links queries
	public boolean insertAppSuiteLink(UUID suiteLinkID, UUID appSuiteID, 
					String tooltip, String label, String link, 
					IFMEServerAppSuiteLink.LinkType type, int pos) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertAppSuiteLink");

		setUuid(s, 1, suiteLinkID);
		setUuid(s, 2, appSuiteID);
		s.setString(3, tooltip);
		s.setString(4, label);
		s.setString(5, link);
		 // The link type is stored by its enum ordinal. Reordering or inserting constants in
		 // LinkType would change what already stored rows mean.
		 s.setInt(6, type.ordinal());
		
		s.setInt(7, pos);

		return intToBoolean(s.executeUpdate());
	}

	public boolean updateAppSuiteLink(
		UUID suiteLinkID,
		UUID appSuiteID, 
		String tooltip,
		String label,
		String link, 
		IFMEServerAppSuiteLink.LinkType type, 
		int pos
	) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteLink");

		s.setString(1, tooltip);
		s.setString(2, label);
		s.setString(3, link);
		 // This has the same ordinal mapping as the insert, so both must use the same LinkType
		 // order.
		 s.setInt(4, type.ordinal());
		
		s.setInt(5, pos);
		// The suite id and link id are bound last, after the values being written. This matches
		// the placeholder order of "updateAppSuiteLink".
		setUuid(s, 6, appSuiteID);
		setUuid(s, 7, suiteLinkID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteLinks(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteLinks");
		setUuid(s, 1, appSuiteID);
		return s.executeQuery();
	}

	public boolean deleteAppSuiteLink(UUID appSuiteID, UUID appSuiteLinkID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteLink");
		// Both the suite id and the link id are bound, so a link is only deleted when it belongs
		// to the given suite.
		setUuid(s, 1, appSuiteID);
		setUuid(s, 2, appSuiteLinkID);
		return intToBoolean(s.executeUpdate());
	}


	// App Suite Images/Icons queries 
	public ResultSet getAppSuiteIcon(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteIcon");
        setUuid(s, 1, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteIcon(UUID appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteIcon");

		s.setBytes(1, image);
		setUuid(s, 2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteIcon(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteIcon");
        setUuid(s, 1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteHeadingImage(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteHeadingImage");
        setUuid(s, 1, appSuiteID);
		return s.executeQuery();
	}

	public boolean updateAppSuiteHeadingImage(UUID appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteHeadingImage");

		s.setBytes(1, image);
		setUuid(s, 2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteHeadingImage(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteHeadingImage");
        setUuid(s, 1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteBannerImage(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteBannerImage");
        setUuid(s, 1, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteBannerImage(UUID appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteBannerImage");

		s.setBytes(1, image);
		setUuid(s, 2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteBannerImage(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteBannerImage");
        setUuid(s, 1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteFooterImage(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteFooterImage");
        setUuid(s, 1, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteFooterImage(UUID appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteFooterImage");

		s.setBytes(1, image);
		setUuid(s, 2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteFooterImage(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteFooterImage");
        setUuid(s, 1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteFooterBannerImage(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteFooterBannerImage");
        setUuid(s, 1, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteFooterBannerImage(UUID appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteFooterBannerImage");

		s.setBytes(1, image);
		setUuid(s, 2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteFooterBannerImage(UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteFooterBannerImage");
        setUuid(s, 1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	/**
	 * The link id comes first and the suite id second here. The update below binds the image first
	 * and shifts these two to indices 2 and 3.
	 */
	public ResultSet getAppSuiteLinkImage(UUID linkID, UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteLinkImage");
        setUuid(s, 1, linkID);
        setUuid(s, 2, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteLinkImage(UUID linkID, UUID appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteLinkImage");

		s.setBytes(1, image);
		setUuid(s, 2, linkID);
		setUuid(s, 3, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteLinkImage(UUID linkID, UUID appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteLinkImage");
		setUuid(s, 1, linkID);
        setUuid(s, 2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	// ---- Apps, AR apps, automation apps (027 subpackages)

	/**
	 * A data source is stored by its integer; null stays NULL.
	 */
	private void setDataSource(PreparedStatement s, int index, FMEDynamicParameterDataSource dataSource) throws SQLException {
		s.setObject(index, dataSource == null ? null : dataSource.asInteger(), Types.INTEGER);
	}

	public boolean insertAppDynamicParamsConfig(UUID id, boolean enabled, boolean loadQueryParameters, boolean loadParameterDefaults, FMEDynamicParameterDataSource dataSource, String dataSourceOrigin) throws SQLException {
		PreparedStatement s = getClearStatement("insertAppDynamicParamsConfig");
		setUuid(s, 1, id);
		s.setBoolean(2, enabled);
		s.setBoolean(3, loadQueryParameters);
		s.setBoolean(4, loadParameterDefaults);
		setDataSource(s, 5, dataSource);
		s.setString(6, dataSourceOrigin);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateAppDynamicParamsConfig(UUID id, boolean enabled, boolean loadQueryParameters, boolean loadParameterDefaults, FMEDynamicParameterDataSource dataSource, String dataSourceOrigin) throws SQLException {
		PreparedStatement s = getClearStatement("updateAppDynamicParamsConfig");
		s.setBoolean(1, enabled);
		s.setBoolean(2, loadQueryParameters);
		s.setBoolean(3, loadParameterDefaults);
		setDataSource(s, 4, dataSource);
		s.setString(5, dataSourceOrigin);
		setUuid(s, 6, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppDynamicParamsConfig(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAppDynamicParamsConfig");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean insertARAppDynamicParamsConfig(UUID id, boolean enabled, boolean loadQueryParameters, boolean loadParameterDefaults, FMEDynamicParameterDataSource dataSource, String dataSourceOrigin) throws SQLException {
		PreparedStatement s = getClearStatement("insertARAppDynamicParamsConfig");
		setUuid(s, 1, id);
		s.setBoolean(2, enabled);
		s.setBoolean(3, loadQueryParameters);
		s.setBoolean(4, loadParameterDefaults);
		setDataSource(s, 5, dataSource);
		s.setString(6, dataSourceOrigin);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateARAppDynamicParamsConfig(UUID id, boolean enabled, boolean loadQueryParameters, boolean loadParameterDefaults, FMEDynamicParameterDataSource dataSource, String dataSourceOrigin) throws SQLException {
		PreparedStatement s = getClearStatement("updateARAppDynamicParamsConfig");
		s.setBoolean(1, enabled);
		s.setBoolean(2, loadQueryParameters);
		s.setBoolean(3, loadParameterDefaults);
		setDataSource(s, 4, dataSource);
		s.setString(5, dataSourceOrigin);
		setUuid(s, 6, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getARAppDynamicParamsConfig(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppDynamicParamsConfig");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public ResultSet getARAppIcon(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppIcon");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateARAppIcon(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateARAppIcon");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteARAppIcon(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteARAppIcon");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getARAppHeadingImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppHeadingImage");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateARAppHeadingImage(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateARAppHeadingImage");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteARAppHeadingImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteARAppHeadingImage");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getARAppBannerImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppBannerImage");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateARAppBannerImage(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateARAppBannerImage");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteARAppBannerImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteARAppBannerImage");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getARAppFooterImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppFooterImage");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateARAppFooterImage(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateARAppFooterImage");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteARAppFooterImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteARAppFooterImage");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getARAppFooterBannerImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppFooterBannerImage");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateARAppFooterBannerImage(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateARAppFooterBannerImage");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteARAppFooterBannerImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteARAppFooterBannerImage");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAutomationAppIcon(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationAppIcon");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateAutomationAppIcon(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationAppIcon");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationAppIcon(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationAppIcon");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAutomationAppHeadingImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationAppHeadingImage");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateAutomationAppHeadingImage(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationAppHeadingImage");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationAppHeadingImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationAppHeadingImage");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAutomationAppBannerImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationAppBannerImage");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateAutomationAppBannerImage(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationAppBannerImage");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationAppBannerImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationAppBannerImage");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAutomationAppFooterImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationAppFooterImage");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateAutomationAppFooterImage(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationAppFooterImage");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationAppFooterImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationAppFooterImage");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAutomationAppFooterBannerImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationAppFooterBannerImage");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateAutomationAppFooterBannerImage(UUID id, byte[] image) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationAppFooterBannerImage");
		s.setBytes(1, image);
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationAppFooterBannerImage(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationAppFooterBannerImage");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public void insertDependencyForARApp(UUID id, String type, String dependency) throws SQLException {
		PreparedStatement s = getClearStatement("insertDependencyForARApp");
		setUuid(s, 1, id);
		s.setString(2, type);
		s.setString(3, dependency);
		s.executeUpdate();
	}

	public void deleteDependenciesForARApp(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteDependenciesForARApp");
		setUuid(s, 1, id);
		s.executeUpdate();
	}

	public ResultSet getAllDependenciesForARApp(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAllDependenciesForARApp");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public void insertDependencyForAutomationApp(UUID id, String type, String dependency) throws SQLException {
		PreparedStatement s = getClearStatement("insertDependencyForAutomationApp");
		setUuid(s, 1, id);
		s.setString(2, type);
		s.setString(3, dependency);
		s.executeUpdate();
	}

	public void deleteDependenciesForAutomationApp(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteDependenciesForAutomationApp");
		setUuid(s, 1, id);
		s.executeUpdate();
	}

	public ResultSet getAllDependenciesForAutomationApp(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAllDependenciesForAutomationApp");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public ResultSet getNumServerAppsGroupedByType() throws SQLException {
		PreparedStatement s = getClearStatement("getNumServerAppsGroupedByType");
		return s.executeQuery();
	}

	public boolean appExists(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("appExists");
		setUuid(s, 1, id);
		try (ResultSet r = s.executeQuery()) {
			return r.next();
		}
	}

	public boolean arAppExists(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("arAppExists");
		setUuid(s, 1, id);
		try (ResultSet r = s.executeQuery()) {
			return r.next();
		}
	}

	public boolean automationAppExists(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("automationAppExists");
		setUuid(s, 1, id);
		try (ResultSet r = s.executeQuery()) {
			return r.next();
		}
	}

	public boolean appDependencyExists(UUID id, String type, String dependency) throws SQLException {
		PreparedStatement s = getClearStatement("appDependencyExists");
		setUuid(s, 1, id);
		s.setString(2, type);
		s.setString(3, dependency);
		try (ResultSet r = s.executeQuery()) {
			return r.next();
		}
	}

	public boolean arAppDependencyExists(UUID id, String type, String dependency) throws SQLException {
		PreparedStatement s = getClearStatement("arAppDependencyExists");
		setUuid(s, 1, id);
		s.setString(2, type);
		s.setString(3, dependency);
		try (ResultSet r = s.executeQuery()) {
			return r.next();
		}
	}

	public boolean deleteAppByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAppByID");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAppSuiteByID");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteNameByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAppSuiteNameByID");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public ResultSet getARApps(String userName) throws SQLException {
		PreparedStatement s = getClearStatement("getARApps");
		s.setString(1, userName);
		return s.executeQuery();
	}

	public ResultSet getARApp(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getARApp");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getARAppID(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppID");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getARAppIDByNameCaseInsensitive(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppIDByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getARAppName(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppName");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean insertARApp(UUID id, String name, String description, String repositoryName, String workspaceName, String serviceName, UUID userTokenId, String token, Date lastSaveDate, UUID lastSaveUser, boolean requireAuth, boolean runImmediately, boolean geolocationEnabled, String geolocationParameter) throws SQLException {
		PreparedStatement s = getClearStatement("insertARApp");
		setUuid(s, 1, id);
		s.setString(2, name);
		s.setString(3, description);
		s.setString(4, repositoryName);
		s.setString(5, workspaceName);
		s.setString(6, serviceName);
		setUuid(s, 7, userTokenId);
		s.setString(8, token);
		setTimestamp(s, 9, lastSaveDate);
		setUuid(s, 10, lastSaveUser);
		s.setBoolean(11, requireAuth);
		s.setBoolean(12, runImmediately);
		s.setBoolean(13, geolocationEnabled);
		s.setString(14, geolocationParameter);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateARApp(UUID id, String description, String repositoryName, String workspaceName, String serviceName, UUID userTokenId, String token, Date lastSaveDate, UUID lastSaveUser, boolean requireAuth, boolean runImmediately, boolean geolocationEnabled, String geolocationParameter) throws SQLException {
		PreparedStatement s = getClearStatement("updateARAppWithToken");
		s.setString(1, description);
		s.setString(2, repositoryName);
		s.setString(3, workspaceName);
		s.setString(4, serviceName);
		setUuid(s, 5, userTokenId);
		s.setString(6, token);
		setTimestamp(s, 7, lastSaveDate);
		setUuid(s, 8, lastSaveUser);
		s.setBoolean(9, requireAuth);
		s.setBoolean(10, runImmediately);
		s.setBoolean(11, geolocationEnabled);
		s.setString(12, geolocationParameter);
		setUuid(s, 13, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateARApp(UUID id, String description, String repositoryName, String workspaceName, String serviceName, Date lastSaveDate, UUID lastSaveUser, boolean requireAuth, boolean runImmediately, boolean geolocationEnabled, String geolocationParameter) throws SQLException {
		PreparedStatement s = getClearStatement("updateARApp");
		s.setString(1, description);
		s.setString(2, repositoryName);
		s.setString(3, workspaceName);
		s.setString(4, serviceName);
		setTimestamp(s, 5, lastSaveDate);
		setUuid(s, 6, lastSaveUser);
		s.setBoolean(7, requireAuth);
		s.setBoolean(8, runImmediately);
		s.setBoolean(9, geolocationEnabled);
		s.setString(10, geolocationParameter);
		setUuid(s, 11, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteARAppByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteARAppByID");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean insertARAppParam(UUID id, String name, String value, boolean showInApp, boolean useDefaultValue, boolean dynamicEnabled, FMEDynamicParameterDataSource dataSource, String dataSourceOrigin) throws SQLException {
		PreparedStatement s = getClearStatement("insertARAppParam");
		setUuid(s, 1, id);
		s.setString(2, name);
		s.setString(3, value);
		s.setBoolean(4, showInApp);
		s.setBoolean(5, useDefaultValue);
		s.setBoolean(6, dynamicEnabled);
		setDataSource(s, 7, dataSource);
		s.setString(8, dataSourceOrigin);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getARAppParams(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppParams");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean deleteARAppParams(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteARAppParams");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean insertARAppStyling(UUID id, String backgroundColor, String browserTitle, String footerText) throws SQLException {
		PreparedStatement s = getClearStatement("insertARAppStyling");
		setUuid(s, 1, id);
		s.setString(2, backgroundColor);
		s.setString(3, browserTitle);
		s.setString(4, footerText);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateARAppStyling(UUID id, String backgroundColor, String browserTitle, String footerText) throws SQLException {
		PreparedStatement s = getClearStatement("updateARAppStyling");
		s.setString(1, backgroundColor);
		s.setString(2, browserTitle);
		s.setString(3, footerText);
		setUuid(s, 4, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getARAppStyling(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getARAppStyling");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public ResultSet getAutomationAppsAll(String userName) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationAppsAll");
		s.setString(1, userName);
		return s.executeQuery();
	}

	public ResultSet getAutomationAppsAllWithLimit(String userName, long startIdx, long numResults) throws SQLException {
		if (numResults == 0)
			return emptyResults();
		PreparedStatement s = getLimitPreparedStatement("getAutomationAppsAllWithLimit", startIdx, numResults, Arrays.asList(userName));
		return s.executeQuery();
	}

	public ResultSet getNumAutomationApps(String userName) throws SQLException {
		PreparedStatement s = getClearStatement("getNumAutomationApps");
		s.setString(1, userName);
		return s.executeQuery();
	}

	public ResultSet getServerAutomationAppByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getServerAutomationAppByID");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public ResultSet getServerAutomationAppByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getServerAutomationAppByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getAutomationAppIDByNameCaseInsensitive(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationAppIDByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public Optional<String> getAutomationAppNameByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationAppNameByID");
		setUuid(s, 1, id);
		try (ResultSet r = s.executeQuery()) {
			return r.next() ? Optional.ofNullable(r.getString(1)) : Optional.empty();
		}
	}

	public ResultSet getNumAutomationAppsWithAutomationId(String userName, UUID automationID) throws SQLException {
		PreparedStatement s = getClearStatement("getNumAutomationAppsWithAutomationId");
		s.setString(1, userName);
		setUuid(s, 2, automationID);
		return s.executeQuery();
	}

	public boolean insertAutomationApp(UUID id, String name, String description, UUID automationID, UUID userTokenId, String token, boolean runImmediately, String footerText, String backgroundColor, String browserTitle, Date lastSaveDate, UUID lastSaveUser) throws SQLException {
		PreparedStatement s = getClearStatement("insertAutomationApp");
		setUuid(s, 1, id);
		s.setString(2, name);
		s.setString(3, description);
		setUuid(s, 4, automationID);
		setUuid(s, 5, userTokenId);
		s.setString(6, token);
		s.setBoolean(7, runImmediately);
		s.setString(8, footerText);
		s.setString(9, backgroundColor);
		s.setString(10, browserTitle);
		setTimestamp(s, 11, lastSaveDate);
		setUuid(s, 12, lastSaveUser);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateAutomationApp(UUID id, String name, String description, UUID automationID, UUID userTokenId, String token, boolean runImmediately, String footerText, String backgroundColor, String browserTitle, Date lastSaveDate, UUID lastSaveUser) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationAppWithToken");
		s.setString(1, name);
		s.setString(2, description);
		setUuid(s, 3, automationID);
		setUuid(s, 4, userTokenId);
		s.setString(5, token);
		s.setBoolean(6, runImmediately);
		s.setString(7, footerText);
		s.setString(8, backgroundColor);
		s.setString(9, browserTitle);
		setTimestamp(s, 10, lastSaveDate);
		setUuid(s, 11, lastSaveUser);
		setUuid(s, 12, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateAutomationApp(UUID id, String name, String description, UUID automationID, boolean runImmediately, String footerText, String backgroundColor, String browserTitle, Date lastSaveDate, UUID lastSaveUser) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationApp");
		s.setString(1, name);
		s.setString(2, description);
		setUuid(s, 3, automationID);
		s.setBoolean(4, runImmediately);
		s.setString(5, footerText);
		s.setString(6, backgroundColor);
		s.setString(7, browserTitle);
		setTimestamp(s, 8, lastSaveDate);
		setUuid(s, 9, lastSaveUser);
		setUuid(s, 10, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationAppByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationAppByID");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean insertAutomationAppParam(UUID id, String name, String value, boolean showInApp) throws SQLException {
		PreparedStatement s = getClearStatement("insertAutomationAppParam");
		setUuid(s, 1, id);
		s.setString(2, name);
		s.setString(3, value);
		s.setBoolean(4, showInApp);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAutomationAppParams(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationAppParams");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean deleteAutomationAppParams(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationAppParams");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet listPermissionsForRole(UUID roleID, Long categoryID) throws SQLException {
		PreparedStatement s = getClearStatement("listPermissionsForRole");
		setUuid(s, 1, roleID);
		s.setObject(2, categoryID, Types.BIGINT);
		return s.executeQuery();
	}

	public ResultSet getAllGrantedItemPermissionsByRoleIDAndItemID(UUID roleID, Long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("getAllGrantedItemPermissionsByRoleIDAndItemID");
		setUuid(s, 1, roleID);
		s.setObject(2, itemID, Types.BIGINT);
		return s.executeQuery();
	}


	public ResultSet getJobStatByType(JobStatType statType) throws SQLException
	{
		PreparedStatement s = getClearStatement("getJobStatByType");
		// The stat type is bound by its getStatType number, not its ordinal, so the stored key
		// does not depend on enum order.
		s.setInt(1, statType.getStatType());
		return s.executeQuery();
	}

	/**
	 * The stat type is bound at the last index, after the uuid. This differs from the argument
	 * order, and the indices must match the placeholders of "updateJobStatByType".
	 */
	public boolean updateJobStatByType(Date statDate, String jobStat, JobStatType statType, String uuid) throws SQLException
	{
		PreparedStatement s = getClearStatement("updateJobStatByType");
		setTimestamp(s , 1, statDate);
		s.setString(2, jobStat);
		s.setString(3, uuid);
		s.setInt(4, statType.getStatType());
		return intToBoolean(s.executeUpdate());
	}

	/**
	 * A fresh uuid is made for each new stat. The same uuid is given to encodeStat and also stored
	 * in its own column, so the row and its encoded value stay paired. Changing one without the
	 * other would break that pairing.
	 */
	public void addJobStat(JobStatType statType, String initialJobStat) throws SQLException
	{
		String uuid = generateUUID();
		try {
			addJobStat(statType, new Date(), FMEStatUtils.encodeStat(initialJobStat, uuid), uuid);
		} catch (FMEServerException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * The type is bound first and the uuid last. The indices must follow the placeholders of the
	 * "addJobStat" statement, not the order of this method's arguments.
	 */
	private boolean addJobStat(JobStatType statType, Date statDate, String jobStat, String uuid) throws SQLException
	{
		PreparedStatement s = getClearStatement("addJobStat");
		s.setInt(1, statType.getStatType());
		setTimestamp(s , 2, statDate);
		s.setString(3, jobStat);
		s.setString(4, uuid);
		return intToBoolean(s.executeUpdate());
	}

	/**
	 * Boolean.parseBoolean gives false for null and for any text other than "true" in any letter
	 * case. A missing config value therefore reads as disabled.
	 */
	public boolean isPAYGLicenseEnabled() throws SQLException {
		return Boolean.parseBoolean(getConfigValue("license_payg_is_enabled"));
	}

	public boolean allowNegativeCredit() throws SQLException, FMEServerException {
		return getBooleanJobStat(JobStatType.ALLOWNEGATIVECREDIT);
	}

	public boolean isOnlineMode() throws SQLException, FMEServerException {
		return getBooleanJobStat(JobStatType.ONLINEMODE);
	}

	public String getExpiryDate() throws SQLException {
		// This stat is read as a plain string. Unlike the other getters here, it declares no
		// FMEServerException.
		return getStringJobStat(JobStatType.EXPIRYDATE);
	}

	public int getMaxNumberDynamicEngines() throws SQLException, FMEServerException{
		return getIntJobStat(JobStatType.MAXNUMENGINES);
	}

	public long getTimePrecision() throws SQLException, FMEServerException {
		return getLongJobStat(JobStatType.TIMEPRECISION);
	}

	/**
	 * Credits remaining are the available credits minus the credits used, and which "used" figure
	 * counts depends on the mode. Online mode subtracts DELTA_CREDITSUSED and offline mode
	 * subtracts TOTAL_CREDITSUSED. For example, 1000 available and 250 used gives 750. Nothing
	 * here clamps the result, so usage above the available amount yields a negative number, such
	 * as 1000 - 1200 = -200.
	 */
	public long getCreditsRemaining() throws SQLException, FMEServerException {

		// we'll need either the delta_creditsused or total_creditsused value, so depending on online/offline mode.
		// anyway, creditsremaining= totalcredits - creditsused;
		long totalCreditsAvailable = getLongJobStat(JobStatType.AVAILABLE_CREDITS);

		long deltaCreditsUsed;

		// The mode is read before the used figure, so the branch picks exactly one of the two
		// stats. The other stat is never read for this call.
		if (isOnlineMode()) {
			deltaCreditsUsed = getLongJobStat(JobStatType.DELTA_CREDITSUSED);
		} else {
			deltaCreditsUsed = getLongJobStat(JobStatType.TOTAL_CREDITSUSED);
		}

		return totalCreditsAvailable - deltaCreditsUsed;
	}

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
                             UUID lastUpdatedUserID,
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
        setUuid(s, 9, lastUpdatedUserID);
        s.setString(10, transformationRequest);
        s.executeUpdate();
    }

    public boolean updateStream(UUID id, String name, Date updated, boolean isEnabled, String description, UUID lastUpdatedUserID, String transformationRequest) throws SQLException
    {
        PreparedStatement s = getClearStatement("updateStream");
        s.setString(1, name);
        setTimestamp(s, 2, updated);
        s.setBoolean(3, isEnabled);
        s.setString(4, description);
        setUuid(s, 5, lastUpdatedUserID);
        s.setString(6, transformationRequest);
        // The statement takes the transformation request at two positions, so both receive the
        // same value; the id is bound last, at 8.
        s.setString(7, transformationRequest);
        setUuid(s, 8, id);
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

	// ---- Remote engines, packages, deployment parameters, automations, streams (027 subpackages)

	public ResultSet getRemoteEngineInfos() throws SQLException {
		return getClearStatement("getRemoteEngineInfos").executeQuery();
	}

	public ResultSet getRemoteEngineInfoByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getRemoteEngineInfoByID");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	/** Rows: 1 tag id, 2 queue name, 3 priority. */
	public ResultSet getRemoteEngineConnectionAssignedQueuesByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getRemoteEngineConnectionAssignedQueuesByID");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public ResultSet getRemoteEngineConnectionProxyByID(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getRemoteEngineConnectionProxyByID");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public boolean updateRemoteEngineStatus(int status, UUID id, Date updated) throws SQLException {
		return updateRemoteEngineColumn("updateRemoteEngineStatus", status, id, updated);
	}

	public boolean updateRemoteEngineUploadedConfig(boolean uploaded, UUID id, Date updated) throws SQLException {
		return updateRemoteEngineColumn("updateRemoteEngineUploadedConfig", uploaded, id, updated);
	}

	public boolean updateRemoteEngineUploadedKey(boolean uploaded, UUID id, Date updated) throws SQLException {
		return updateRemoteEngineColumn("updateRemoteEngineUploadedKey", uploaded, id, updated);
	}

	private boolean updateRemoteEngineColumn(String keyword, Object value, UUID id, Date updated) throws SQLException {
		PreparedStatement s = getClearStatement(keyword);
		s.setObject(1, value);
		setTimestamp(s, 2, updated);
		setUuid(s, 3, id);
		return intToBoolean(s.executeUpdate());
	}

	/** Marks the configuration and key of every remote engine as not uploaded, so that both are sent again. */
	public boolean resetAllRemoteEngineConfigs(Date updated) throws SQLException {
		PreparedStatement s = getClearStatement("resetAllRemoteEngineConfigs");
		s.setBoolean(1, false);
		s.setBoolean(2, false);
		setTimestamp(s, 3, updated);
		return intToBoolean(s.executeUpdate());
	}

	public boolean addRemoteEngineService(UUID id, String name, String url, String username, String password, int status,
			boolean pollEnabled, boolean syncEnabled, Date updated, int numStandardEngines, int numDynamicEngines) throws SQLException {
		PreparedStatement s = getClearStatement("addRemoteEngineService");
		setUuid(s, 1, id);
		setRemoteEngineService(s, 2, name, url, username, password, status, pollEnabled, syncEnabled, updated, numStandardEngines, numDynamicEngines);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateRemoteEngineService(UUID id, String name, String url, String username, String password, int status,
			boolean pollEnabled, boolean syncEnabled, Date updated, int numStandardEngines, int numDynamicEngines) throws SQLException {
		PreparedStatement s = getClearStatement("updateRemoteEngineService");
		setRemoteEngineService(s, 1, name, url, username, password, status, pollEnabled, syncEnabled, updated, numStandardEngines, numDynamicEngines);
		setUuid(s, 11, id);
		return intToBoolean(s.executeUpdate());
	}

	private void setRemoteEngineService(PreparedStatement s, int first, String name, String url, String username, String password, int status,
			boolean pollEnabled, boolean syncEnabled, Date updated, int numStandardEngines, int numDynamicEngines) throws SQLException {
		s.setString(first, name);
		s.setString(first + 1, url);
		s.setString(first + 2, username);
		s.setString(first + 3, password);
		s.setInt(first + 4, status);
		s.setBoolean(first + 5, pollEnabled);
		s.setBoolean(first + 6, syncEnabled);
		setTimestamp(s, first + 7, updated);
		s.setInt(first + 8, numStandardEngines);
		s.setInt(first + 9, numDynamicEngines);
	}

	/** The proxy password is stored as given. */
	public boolean addRemoteEngineProxy(UUID id, IFMEProxyConfig proxy) throws SQLException {
		PreparedStatement s = getClearStatement("addRemoteEngineProxy");
		setUuid(s, 1, id);
		s.setBoolean(2, proxy.getIsProxyEnabled());
		s.setString(3, proxy.getHost());
		s.setString(4, FMEProxyConfig.bypassHostsToString(proxy.getNonProxyHosts()));
		s.setInt(5, proxy.getPort());
		s.setString(6, proxy.getScheme());
		s.setBoolean(7, proxy.getRequiresAuthentication());
		Optional<COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials> credentials = Optional.ofNullable(proxy.getAuthenticationCredentials());
		s.setString(8, credentials.map(c -> c.getUserName()).orElse(null));
		s.setString(9, credentials.map(c -> c.getPassword()).orElse(null));
		s.setString(10, credentials.map(c -> c.getAuthenticationMethod()).map(Enum::name).orElse(null));
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteRemoteEngineProxy(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteRemoteEngineProxy");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public boolean addRemoteEngineQueues(UUID id, long tagID) throws SQLException {
		PreparedStatement s = getClearStatement("addRemoteEngineQueues");
		setUuid(s, 1, id);
		s.setLong(2, tagID);
		return intToBoolean(s.executeUpdate());
	}

	public boolean removeRemoteEngineQueuesById(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("removeRemoteEngineQueuesById");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	/**
	 * Upload caches of a remote engine for items, packages, named connections and web services: get returns one
	 * column (uploaded), insert and update write the uploaded flag and the time for the key and the engine.
	 */
	public ResultSet getRemoteEngineItem(long itemID, UUID id) throws SQLException {
		return getRemoteEngineUpload("getRemoteEngineItem", itemID, id);
	}

	public boolean insertRemoteEngineItem(long itemID, UUID id, boolean uploaded, Date updated) throws SQLException {
		return insertRemoteEngineUpload("insertRemoteEngineItem", itemID, id, uploaded, updated);
	}

	public boolean updateRemoteEngineItem(long itemID, UUID id, boolean uploaded, Date updated) throws SQLException {
		return updateRemoteEngineUpload("updateRemoteEngineItem", itemID, id, uploaded, updated);
	}

	public boolean deleteRemoteEngineItems(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteRemoteEngineItems");
		s.setLong(1, itemID);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getRemoteEnginePackage(long packageID, UUID id) throws SQLException {
		return getRemoteEngineUpload("getRemoteEnginePackage", packageID, id);
	}

	public boolean insertRemoteEnginePackage(long packageID, UUID id, boolean uploaded, Date updated) throws SQLException {
		return insertRemoteEngineUpload("insertRemoteEnginePackage", packageID, id, uploaded, updated);
	}

	public boolean updateRemoteEnginePackage(long packageID, UUID id, boolean uploaded, Date updated) throws SQLException {
		return updateRemoteEngineUpload("updateRemoteEnginePackage", packageID, id, uploaded, updated);
	}

	public boolean deleteRemoteEnginePackage(long packageID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteRemoteEnginePackage");
		s.setLong(1, packageID);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getRemoteEngineNamedConnection(Long connectionID, UUID id) throws SQLException {
		return getRemoteEngineUpload("getRemoteEngineNamedConnection", connectionID, id);
	}

	public boolean insertRemoteEngineNamedConnection(Long connectionID, UUID id, boolean uploaded, Date updated) throws SQLException {
		return insertRemoteEngineUpload("insertRemoteEngineNamedConnection", connectionID, id, uploaded, updated);
	}

	public boolean updateRemoteEngineNamedConnection(Long connectionID, UUID id, boolean uploaded, Date updated) throws SQLException {
		return updateRemoteEngineUpload("updateRemoteEngineNamedConnection", connectionID, id, uploaded, updated);
	}

	public ResultSet getRemoteEngineWebService(String name, UUID id) throws SQLException {
		return getRemoteEngineUpload("getRemoteEngineWebService", name, id);
	}

	public boolean insertRemoteEngineWebService(String name, UUID id, boolean uploaded, Date updated) throws SQLException {
		return insertRemoteEngineUpload("insertRemoteEngineWebService", name, id, uploaded, updated);
	}

	public boolean updateRemoteEngineWebService(String name, UUID id, boolean uploaded, Date updated) throws SQLException {
		return updateRemoteEngineUpload("updateRemoteEngineWebService", name, id, uploaded, updated);
	}

	private ResultSet getRemoteEngineUpload(String keyword, Object key, UUID id) throws SQLException {
		PreparedStatement s = getClearStatement(keyword);
		s.setObject(1, key);
		setUuid(s, 2, id);
		return s.executeQuery();
	}

	private boolean insertRemoteEngineUpload(String keyword, Object key, UUID id, boolean uploaded, Date updated) throws SQLException {
		PreparedStatement s = getClearStatement(keyword);
		s.setObject(1, key);
		setUuid(s, 2, id);
		s.setBoolean(3, uploaded);
		setTimestamp(s, 4, updated);
		return intToBoolean(s.executeUpdate());
	}

	private boolean updateRemoteEngineUpload(String keyword, Object key, UUID id, boolean uploaded, Date updated) throws SQLException {
		PreparedStatement s = getClearStatement(keyword);
		s.setBoolean(1, uploaded);
		setTimestamp(s, 2, updated);
		s.setObject(3, key);
		setUuid(s, 4, id);
		return intToBoolean(s.executeUpdate());
	}

	/** The standard engines of the core nodes. */
	public ResultSet getNumStandardEngines() throws SQLException {
		return getClearStatement("getNumStandardEngines").executeQuery();
	}

	public ResultSet getNumStandardEnginesRemoteEngines() throws SQLException {
		return getClearStatement("getNumStandardEnginesRemoteEngines").executeQuery();
	}

	public ResultSet getNumStandardEnginesOtherRemoteEngines(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getNumStandardEnginesOtherRemoteEngines");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	/** Rows: 1 type, 2 dependency, 3 connection usage. */
	public ResultSet getDependenciesForWorkspaceByType(long itemID, String type) throws SQLException {
		PreparedStatement s = getClearStatement("getDependenciesForWorkspaceByType");
		s.setLong(1, itemID);
		s.setString(2, type);
		return s.executeQuery();
	}

	// Packages: rows 1 id, 2 uid, 3 publisher uid, 4 name, 5 version, 6 file path, 7 size, 8 created, 9 last updated

	public List<IFMEPackage> getPackages(long offset, long limit) throws SQLException {
		if (limit == 0)
			return Collections.emptyList();
		return getPackagesHelper(getLimitPreparedStatement("getPackages", offset, limit));
	}

	public Optional<IFMEPackage> getPackage(String uid, String publisherUid) throws SQLException {
		return getPackagesHelper(getClearStatement("getPackage", uid, publisherUid)).stream().findFirst();
	}

	/** The registered packages that the workspace depends on. */
	public List<IFMEPackage> getPackagesForWorkspace(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("getPackagesForWorkspace");
		s.setLong(1, itemID);
		s.setString(2, "PACKAGE");
		return getPackagesHelper(s);
	}

	private List<IFMEPackage> getPackagesHelper(PreparedStatement s) throws SQLException {
		List<IFMEPackage> packages = new ArrayList<>();
		try (ResultSet rs = s.executeQuery()) {
			while (rs.next()) {
				packages.add(new FMEPackage(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
						rs.getString(6), rs.getLong(7), rs.getTimestamp(8), rs.getTimestamp(9)));
			}
		}
		return packages;
	}

	public Optional<Integer> getPackageID(String uid, String publisherUid) throws SQLException {
		try (ResultSet rs = getClearStatement("getPackageID", uid, publisherUid).executeQuery()) {
			return rs.next() ? Optional.of(rs.getInt(1)) : Optional.empty();
		}
	}

	public boolean packageExists(String uid, String publisherUid) throws SQLException {
		return getPackageID(uid, publisherUid).isPresent();
	}

	public boolean insertPackage(String uid, String publisherUid, String name, String version, String filePath, long size) throws SQLException {
		PreparedStatement s = getClearStatement("insertPackage", uid, publisherUid, name, version, filePath);
		s.setLong(6, size);
		Date now = new Date();
		setTimestamp(s, 7, now);
		setTimestamp(s, 8, now);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updatePackage(String uid, String publisherUid, String name, String version, String filePath, long size) throws SQLException {
		PreparedStatement s = getClearStatement("updatePackage", name, version, filePath);
		s.setLong(4, size);
		setTimestamp(s, 5, new Date());
		s.setString(6, uid);
		s.setString(7, publisherUid);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deletePackage(String uid, String publisherUid) throws SQLException {
		return intToBoolean(getClearStatement("deletePackage", uid, publisherUid).executeUpdate());
	}

	public boolean insertProjectPackage(UUID projectID, long packageID) throws SQLException {
		return insertProjectLink("insertProjectPackage", projectID, packageID);
	}

	/** Rows: 1 uid, 2 publisher uid. */
	public ResultSet getProjectPackages(UUID projectID) throws SQLException {
		PreparedStatement s = getClearStatement("getProjectPackages");
		setUuid(s, 1, projectID);
		return s.executeQuery();
	}

	public boolean deleteProjectPackages(UUID projectID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteProjectPackages");
		setUuid(s, 1, projectID);
		return intToBoolean(s.executeUpdate());
	}

	private boolean insertProjectLink(String keyword, UUID projectID, long id) throws SQLException {
		PreparedStatement s = getClearStatement(keyword);
		setUuid(s, 1, projectID);
		s.setLong(2, id);
		return intToBoolean(s.executeUpdate());
	}

	// Deployment parameters: rows 1 name, 2 value, 3 json, 4 updated, 5 owner name, 6 owner id

	public Optional<IFMEDeploymentParameter> getDeploymentParameter(String name) throws SQLException {
		return getDeploymentParametersHelper(getClearStatement("getDeploymentParameter", name)).stream().findFirst();
	}

	public boolean deploymentParameterExists(String name) throws SQLException {
		try (ResultSet rs = getClearStatement("deploymentParameterExists", name).executeQuery()) {
			return rs.next();
		}
	}

	/** Names and values of the deployment parameters the user owns or may reach through a role. */
	public Map<String, String> getDeploymentParametersByUser(String userName) throws SQLException {
		Map<String, String> parameters = new HashMap<>();
		try (ResultSet rs = getClearStatement("getDeploymentParametersByUser", userName).executeQuery()) {
			while (rs.next())
				parameters.put(rs.getString(1), rs.getString(2));
		}
		return parameters;
	}

	public List<IFMEDeploymentParameter> getDeploymentParameters(IFMEIdentity identity, long offset, long limit) throws SQLException {
		if (limit == 0)
			return Collections.emptyList();
		return getDeploymentParametersHelper(getWhereStatement("getDeploymentParametersVisible", offset, limit, identity));
	}

	/** The deployment parameters the workspace depends on that the user may reach. */
	public List<IFMEDeploymentParameter> getDeploymentParametersForWorkspace(long itemID, String userName) throws SQLException {
		PreparedStatement s = getClearStatement("getDeploymentParametersForWorkspace");
		s.setLong(1, itemID);
		s.setString(2, "DEPLOYMENTPARAMETER");
		s.setString(3, userName);
		return getDeploymentParametersHelper(s);
	}

	private List<IFMEDeploymentParameter> getDeploymentParametersHelper(PreparedStatement s) throws SQLException {
		List<IFMEDeploymentParameter> parameters = new ArrayList<>();
		try (ResultSet rs = s.executeQuery()) {
			while (rs.next()) {
				parameters.add(new FMEDeploymentParameter(rs.getString(1), rs.getString(2), new JSONObject(StringUtils.defaultIfEmpty(rs.getString(3), "{}")),
						rs.getTimestamp(4), rs.getString(5), getUuid(rs, 6)));
			}
		}
		return parameters;
	}

	public boolean createDeploymentParameter(String name, String value, String json, Date updated) throws SQLException {
		PreparedStatement s = getClearStatement("createDeploymentParameter", name, value, json);
		setTimestamp(s, 4, updated);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateDeploymentParameter(String name, String value, String json, Date updated) throws SQLException {
		PreparedStatement s = getClearStatement("updateDeploymentParameter", value, json);
		setTimestamp(s, 3, updated);
		s.setString(4, name);
		return intToBoolean(s.executeUpdate());
	}

	public Optional<Long> getDeploymentParameterId(String name) throws SQLException {
		try (ResultSet rs = getClearStatement("getDeploymentParameterId", name).executeQuery()) {
			return rs.next() ? Optional.of(rs.getLong(1)) : Optional.empty();
		}
	}

	public boolean deleteDeploymentParameter(String name) throws SQLException {
		return intToBoolean(getClearStatement("deleteDeploymentParameter", name).executeUpdate());
	}

	public boolean insertProjectDeploymentParameter(UUID projectID, long parameterID) throws SQLException {
		return insertProjectLink("insertProjectDeploymentParameter", projectID, parameterID);
	}

	/** Rows: 1 name. */
	public ResultSet getProjectDeploymentParameters(UUID projectID) throws SQLException {
		PreparedStatement s = getClearStatement("getProjectDeploymentParameters");
		setUuid(s, 1, projectID);
		return s.executeQuery();
	}

	public boolean deleteProjectDeploymentParameters(UUID projectID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteProjectDeploymentParameters");
		setUuid(s, 1, projectID);
		return intToBoolean(s.executeUpdate());
	}

	// Automations

	/** The automation parameters are the canvas globals. */
	public Map<String, String> getAutomationParameters(UUID id) throws SQLException {
		return getAutomationCanvasGlobals(id);
	}

	public void updateAutomationParameters(UUID id, Map<String, String> parameters) throws SQLException {
		updateAutomationCanvasGlobals(id, parameters);
	}

	public boolean updateAutomationLoggingMode(UUID id, FMEAutomationLoggingMode loggingMode) throws SQLException {
		PreparedStatement s = getClearStatement("updateAutomationLoggingMode");
		s.setInt(1, loggingMode.asInteger());
		setUuid(s, 2, id);
		return intToBoolean(s.executeUpdate());
	}

	public long getNumAutomationLogEntries(UUID automationId, List<IFMEAutomationLogEntry.Severity> severities) throws SQLException {
		return getNumAutomationLogEntries(automationId, severities, null);
	}

	public long getNumAutomationLogEntries(UUID automationId, UUID eventId, List<IFMEAutomationLogEntry.Severity> severities) throws SQLException {
		return getNumAutomationLogEntries(automationId, eventId, severities, null);
	}

	public List<IFMEAutomationLogEntry> getAutomationLogEntries(UUID id, List<IFMEAutomationLogEntry.Severity> severities,
			String sortOrder, long offset, long limit, long totalCount) throws SQLException {
		return getAutomationLogEntries(id, severities, sortOrder, offset, limit, totalCount, null);
	}

	public List<IFMEAutomationLogEntry> getAutomationLogEntries(UUID id, UUID eventId, List<IFMEAutomationLogEntry.Severity> severities,
			String sortOrder, long offset, long limit, long totalCount) throws SQLException {
		return getAutomationLogEntries(id, eventId, severities, sortOrder, offset, limit, totalCount, null);
	}

	/** Counts of the log entries by severity since the stats were last reset (insertAutomationLogStats). */
	public Map<IFMEAutomationLogEntry.Severity, Integer> getAutomationLogStats(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationLogStats");
		setUuid(s, 1, id);
		Map<IFMEAutomationLogEntry.Severity, Integer> counts = new HashMap<>();
		try (ResultSet rs = s.executeQuery()) {
			while (rs.next())
				counts.put(FMEAutomationLogEntry.fromInt(rs.getInt(1)), rs.getInt(2));
		}
		return counts;
	}

	public boolean insertAutomationLogStats(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("insertAutomationLogStats");
		setUuid(s, 1, id);
		setTimestamp(s, 2, new Date());
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationLogStats(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationLogStats");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	/** The parameters, properties and retry policy of the automation's nodes and ports, by object id. */
	public Map<UUID, AutomationObjectDetails> getAutomationObjectDetails(UUID id, UUID objectId) throws SQLException {
		Map<UUID, AutomationObjectDetails> details = getObjectDetails(id);
		details.keySet().retainAll(Collections.singleton(objectId));
		return details;
	}

	public boolean insertAutomationManualParameter(UUID id, String name, int position, String json) throws SQLException {
		PreparedStatement s = getClearStatement("insertAutomationManualParameter");
		setUuid(s, 1, id);
		s.setString(2, name);
		s.setInt(3, position);
		s.setString(4, json);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationManualParameters(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationManualParameters");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	/** Rows: 1 name, 2 json, 3 position, in position order. */
	public ResultSet getAutomationManualParametersById(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationManualParametersById");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	public List<String> getAutomationManualParametersJsonById(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationManualParametersJsonById");
		setUuid(s, 1, id);
		List<String> json = new ArrayList<>();
		try (ResultSet rs = s.executeQuery()) {
			while (rs.next())
				json.add(rs.getString(1));
		}
		return json;
	}

	public List<IFMEAutomationNode> getAutomationCanvasWorkspaceNodesById(UUID id) throws SQLException {
		return getAutomationCanvasNodes(id).stream()
				.filter(node -> node.getType() == IFMEAutomationNode.NodeType.Workspace)
				.collect(Collectors.toList());
	}

	public boolean insertAutomationEventCount(UUID id, String topicName, UUID nodeId, UUID portId, int count) throws SQLException {
		PreparedStatement s = getClearStatement("insertAutomationEventCount");
		setUuid(s, 1, id);
		s.setString(2, topicName);
		setUuid(s, 3, nodeId);
		setUuid(s, 4, portId);
		s.setInt(5, count);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationEventCounts(UUID id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationEventCounts");
		setUuid(s, 1, id);
		return intToBoolean(s.executeUpdate());
	}

	public long getAutomationTotalCount() throws SQLException {
		try (ResultSet rs = getClearStatement("getAutomationTotalCount").executeQuery()) {
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	/**
	 * Node counts of the most recently updated automations, at most limit of them, by node type and by the
	 * publisher (triggers) or subscriber (senders) the node uses.
	 */
	public List<IFMEAutomationNodeTypeCount> getAutomationNodeCounts(int limit) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationNodeCounts", "publisher", "subscriber");
		s.setInt(3, limit);
		List<IFMEAutomationNodeTypeCount> counts = new ArrayList<>();
		try (ResultSet rs = s.executeQuery()) {
			while (rs.next()) {
				counts.add(new FMEAutomationNodeTypeCount(getUuid(rs, 1), IFMEAutomationNode.NodeType.valueOf(rs.getString(2)),
						rs.getString(3), rs.getString(4), rs.getInt(5)));
			}
		}
		return counts;
	}

	/** Writes the status of the request, replacing an earlier one. */
	public boolean insertAutomationStatus(UUID requestId, String status) throws SQLException {
		PreparedStatement s = getClearStatement("insertAutomationStatus");
		setUuid(s, 1, requestId);
		s.setString(2, status);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAutomationStatus(UUID requestId) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationStatus");
		setUuid(s, 1, requestId);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAutomationStatusById(UUID requestId) throws SQLException {
		PreparedStatement s = getClearStatement("getAutomationStatusById");
		setUuid(s, 1, requestId);
		return s.executeQuery();
	}

	/** The automation log entries kept in the database, all automations; -1 when the count gives no row. */
	public long getNumAllAutomationDebugLogEntries() throws SQLException {
		try (ResultSet rs = getClearStatement("getNumAllAutomationDebugLogEntries").executeQuery()) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** Deletes the oldest numberToDelete automation log entries. */
	public boolean deleteAutomationDebugLogsByNumEntries(long numberToDelete) throws SQLException {
		PreparedStatement s = getClearStatement("deleteAutomationDebugLogsByNumEntries");
		s.setLong(1, numberToDelete);
		return intToBoolean(s.executeUpdate());
	}

	// Streams

	/** Streams the identity owns or may reach through a role. */
	public List<IFMEStream> getStreams(IFMEIdentity identity, long offset, long limit) throws SQLException {
		if (limit == 0)
			return Collections.emptyList();
		try (ResultSet results = getWhereStatement("getStreamsVisible", offset, limit, identity).executeQuery()) {
			List<IFMEStream> streams = new ArrayList<>();
			while (results.next())
				streams.add(getStreamHelper(results));
			return streams;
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

    public void insertDependencyForSchedule(UUID taskId, String type, String dependency) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertDependencyForSchedule");
        setUuid(s, 1, taskId);
        s.setString(2, type);
        s.setString(3, dependency);
        s.executeUpdate();
    }

    public void deleteDependenciesForSchedule(UUID taskId) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDependenciesForSchedule");
        setUuid(s, 1, taskId);
        s.executeUpdate();
    }

    public ResultSet getAllDependenciesForSchedule(UUID taskId) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllDependenciesForSchedule");
        setUuid(s, 1, taskId);
        return s.executeQuery();
    }

    public void insertDependencyForApp(UUID appId, String type, String dependency) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertDependencyForApp");
        setUuid(s, 1, appId);
        s.setString(2, type);
        s.setString(3, dependency);
        s.executeUpdate();
    }

    public void deleteDependenciesForApp(UUID appId) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDependenciesForApp");
        setUuid(s, 1, appId);
        s.executeUpdate();
    }

    public ResultSet getAllDependenciesForApp(UUID appId) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllDependenciesForApp");
        setUuid(s, 1, appId);
        return s.executeQuery();
    }

    public void insertDependencyForAppSuite(UUID suiteID, String type, String dependency) throws SQLException
    {
        PreparedStatement s = getClearStatement("insertDependencyForAppSuite");
        setUuid(s, 1, suiteID);
        s.setString(2, type);
        s.setString(3, dependency);
        s.executeUpdate();
    }

    public void deleteDependenciesForAppSuite(UUID suiteID) throws SQLException
    {
        PreparedStatement s = getClearStatement("deleteDependenciesForAppSuite");
        setUuid(s, 1, suiteID);
        s.executeUpdate();
    }

    public ResultSet getAllDependenciesForAppSuite(UUID suiteID) throws SQLException
    {
        PreparedStatement s = getClearStatement("getAllDependenciesForAppSuite");
        setUuid(s, 1, suiteID);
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

    // ---- Configuration process (config helper): usage statistics id, job snapshot counts, connected engines,
    // default SAML config, password reuse check, and the rows that an encryption key change recrypts.

    public boolean usageStatisticsIDExists() throws SQLException {
        try (ResultSet rs = getClearStatement("getUsageStatisticsID").executeQuery()) {
            return rs.next();
        }
    }

    public Optional<UUID> getUsageStatisticsID() throws SQLException {
        try (ResultSet rs = getClearStatement("getUsageStatisticsID").executeQuery()) {
            return rs.next() ? Optional.of(getUuid(rs, 1)) : Optional.empty();
        }
    }

    public void insertUsageStatisticsID(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("insertUsageStatisticsID");
        setUuid(s, 1, id);
        s.executeUpdate();
    }

    public boolean updateUsageStatisticsID(UUID id, UUID existingID) throws SQLException {
        PreparedStatement s = getClearStatement("updateUsageStatisticsID");
        setUuid(s, 1, id);
        setUuid(s, 2, existingID);
        return intToBoolean(s.executeUpdate());
    }

    /** @return rows of 1 source type, 2 success count, 3 failure count */
    public ResultSet getSnapshotJobCountsGroupedBySourceType() throws SQLException {
        return getClearStatement("getSnapshotJobCountsGroupedBySourceType").executeQuery();
    }

    public void clearSnapshotJobCounts() throws SQLException {
        getClearStatement("clearSnapshotJobCounts").executeUpdate();
    }

    /** @return one row holding the number of registered engines of the given type */
    public ResultSet getNumConnectedEnginesByType(int type) throws SQLException {
        PreparedStatement s = getClearStatement("getNumConnectedEnginesByType");
        s.setInt(1, type);
        return s.executeQuery();
    }

    /**
     * Adds a disabled SAML configuration with the column defaults when none exists yet.
     */
    public void addDefaultSAMLConfig() throws SQLException {
        PreparedStatement s = getClearStatement("addDefaultSAMLConfig");
        setUuid(s, 1, UUID.randomUUID());
        s.setString(2, "SAML");
        s.executeUpdate();
    }

    public COM.elrolix.fmeserver.api.configuration.IFMEPasswordReuseCheckConfig getPasswordReuseCheckConfig() throws SQLException {
        boolean isEnabled = Boolean.parseBoolean(getConfigPropHelper("PASSWORD_REUSE_CHECK_ENABLED"));
        int numPasswords = Integer.parseInt(getConfigPropHelper("NUM_PASSWORDS_INELIGIBLE_FOR_REUSE"));
        return new COM.elrolix.fmeserver.api.configuration.FMEPasswordReuseCheckConfig(isEnabled, numPasswords);
    }

    /** Marks every remote engine as needing the encryption key uploaded again. */
    public void resetAllRemoteEngineKeys(Date updated) throws SQLException {
        PreparedStatement s = getClearStatement("resetAllRemoteEngineKeys");
        setTimestamp(s, 1, updated);
        s.executeUpdate();
    }

    public boolean updateRemoteEngineConnectionPassword(String password, UUID remoteEngineId, Date updated) throws SQLException {
        PreparedStatement s = getClearStatement("updateRemoteEngineConnectionPassword");
        s.setString(1, password);
        setTimestamp(s, 2, updated);
        setUuid(s, 3, remoteEngineId);
        return intToBoolean(s.executeUpdate());
    }

    /** @return rows of 1 automation id, 2 parameter name, 3 json */
    public ResultSet getAllAutomationManualParameters() throws SQLException {
        return getClearStatement("getAllAutomationManualParameters").executeQuery();
    }

    public boolean updateAutomationManualParameterByAutomationIdAndParameterName(UUID automationId, String name, String json)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateAutomationManualParameterByAutomationIdAndParameterName");
        s.setString(1, json);
        setUuid(s, 2, automationId);
        s.setString(3, name);
        return intToBoolean(s.executeUpdate());
    }

    /** @return rows of 1 automation app id, 2 token */
    public ResultSet getAllAutomationAppsTokens() throws SQLException {
        return getClearStatement("getAllAutomationAppsTokens").executeQuery();
    }

    public boolean updateAutomationAppToken(UUID automationAppID, String token) throws SQLException {
        PreparedStatement s = getClearStatement("updateAutomationAppToken");
        s.setString(1, token);
        setUuid(s, 2, automationAppID);
        return intToBoolean(s.executeUpdate());
    }

    /** @return rows of 1 AR app id, 2 token */
    public ResultSet getAllARAppsTokens() throws SQLException {
        return getClearStatement("getAllARAppsTokens").executeQuery();
    }

    public boolean updateARAppToken(UUID arAppID, String token) throws SQLException {
        PreparedStatement s = getClearStatement("updateARAppToken");
        s.setString(1, token);
        setUuid(s, 2, arAppID);
        return intToBoolean(s.executeUpdate());
    }

    /** @return rows of 1 id, 2 name, 3 value, 4 json */
    public ResultSet getAllDeploymentParameters() throws SQLException {
        return getClearStatement("getAllDeploymentParameters").executeQuery();
    }

    public List<IFMELdapServer> getAllLdapServers() throws SQLException {
        return getLdapServers(null);
    }

    public boolean updateLdapServerSearchPassword(UUID ldapServerId, String searchPassword) throws SQLException {
        PreparedStatement s = getClearStatement("updateLdapServerSearchPassword");
        s.setString(1, searchPassword);
        setUuid(s, 2, ldapServerId);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateLdapServerProperty(UUID ldapServerId, String key, String value) throws SQLException {
        PreparedStatement s = getClearStatement("updateLdapServerProperty");
        s.setString(1, value);
        setUuid(s, 2, ldapServerId);
        s.setString(3, key);
        return intToBoolean(s.executeUpdate());
    }

    // ---- Named connections, web services and database types (named-connections helper).
    // Connection rows: 1 id, 2 name, 3 owner, 4 service, 5 type, 6 nonce, 7 key values, 8 properties.

    /** The connection type under which database connections are stored (FMEWSTypes.FME_NameConnectionType). */
    private static final String kDatabaseConnectionType = "FME_NC_TYPE_DATABASE";

    public Optional<Long> getNamedConnectionID(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getNamedConnectionID");
        s.setString(1, name);
        try (ResultSet rs = s.executeQuery()) {
            return rs.next() ? Optional.of(rs.getLong(1)) : Optional.empty();
        }
    }

    public ResultSet getNamedConnectionByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getNamedConnectionByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    public ResultSet getNamedConnectionByNonce(String nonce) throws SQLException {
        PreparedStatement s = getClearStatement("getNamedConnectionByNonce");
        s.setString(1, nonce);
        return s.executeQuery();
    }

    public ResultSet getNamedConnections() throws SQLException {
        return getClearStatement("getNamedConnections").executeQuery();
    }

    public ResultSet getNamedConnectionsByService(String service) throws SQLException {
        PreparedStatement s = getClearStatement("getNamedConnectionsByService");
        s.setString(1, service);
        return s.executeQuery();
    }

    /** @return the new connection's id */
    public long insertNamedConnection(String name, String owner, String service, String type, String nonce,
            String keyValues, String properties) throws SQLException {
        PreparedStatement s = getClearStatement("insertNamedConnection");
        setNamedConnectionColumns(s, name, owner, service, type, nonce, keyValues, properties);
        s.executeUpdate();
        return getLastInsertID("getNamedConnectionLastInsertID");
    }

    public boolean updateNamedConnection(long id, String name, String owner, String service, String type, String nonce,
            String keyValues, String properties) throws SQLException {
        PreparedStatement s = getClearStatement("updateNamedConnection");
        setNamedConnectionColumns(s, name, owner, service, type, nonce, keyValues, properties);
        s.setLong(8, id);
        return intToBoolean(s.executeUpdate());
    }

    private void setNamedConnectionColumns(PreparedStatement s, String name, String owner, String service, String type,
            String nonce, String keyValues, String properties) throws SQLException {
        s.setString(1, name);
        s.setString(2, owner);
        s.setString(3, service);
        s.setString(4, type);
        s.setString(5, nonce);
        s.setString(6, keyValues);
        s.setString(7, properties);
    }

    public boolean deleteNamedConnection(String name) throws SQLException {
        PreparedStatement s = getClearStatement("deleteNamedConnection");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteNamedConnectionsByService(String service) throws SQLException {
        PreparedStatement s = getClearStatement("deleteNamedConnectionsByService");
        s.setString(1, service);
        return intToBoolean(s.executeUpdate());
    }

    /** Moves the connections of a renamed web service to its new name. */
    public boolean updateNamedConnectionsService(String originalService, String service) throws SQLException {
        PreparedStatement s = getClearStatement("updateNamedConnectionsService");
        s.setString(1, service);
        s.setString(2, originalService);
        return intToBoolean(s.executeUpdate());
    }

    public List<String> getNamedConnectionNamesByDatabaseType(String databaseType) throws SQLException {
        PreparedStatement s = getClearStatement("getNamedConnectionNamesByDatabaseType");
        s.setString(1, databaseType);
        s.setString(2, kDatabaseConnectionType);
        List<String> names = new ArrayList<>();
        try (ResultSet rs = s.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    public boolean deleteDatabaseConnectionsByDatabaseType(String databaseType) throws SQLException {
        PreparedStatement s = getClearStatement("deleteDatabaseConnectionsByDatabaseType");
        s.setString(1, databaseType);
        s.setString(2, kDatabaseConnectionType);
        return intToBoolean(s.executeUpdate());
    }

    /** Row: 1 connection name. */
    public ResultSet getProjectNamedConnections(UUID projectID) throws SQLException {
        PreparedStatement s = getClearStatement("getProjectNamedConnections");
        setUuid(s, 1, projectID);
        return s.executeQuery();
    }

    /** Row: 1 name, 2 type, 3 definition. */
    public ResultSet getWebService(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getWebService");
        s.setString(1, name);
        return s.executeQuery();
    }

    public ResultSet getWebServices() throws SQLException {
        return getClearStatement("getWebServices").executeQuery();
    }

    public boolean webServiceExists(String name) throws SQLException {
        try (ResultSet rs = getWebService(name)) {
            return rs.next();
        }
    }

    public boolean insertWebService(String name, String type, String definition) throws SQLException {
        PreparedStatement s = getClearStatement("insertWebService");
        s.setString(1, name);
        s.setString(2, type);
        s.setString(3, definition);
        return intToBoolean(s.executeUpdate());
    }

    public boolean updateWebService(String originalName, String name, String type, String definition) throws SQLException {
        PreparedStatement s = getClearStatement("updateWebService");
        s.setString(1, name);
        s.setString(2, type);
        s.setString(3, definition);
        s.setString(4, originalName);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteWebService(String name) throws SQLException {
        PreparedStatement s = getClearStatement("deleteWebService");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    /** Row: 1 name, 2 json_format, in order. */
    public ResultSet getWebServiceParameters(String webService) throws SQLException {
        PreparedStatement s = getClearStatement("getWebServiceParameters");
        s.setString(1, webService);
        return s.executeQuery();
    }

    public boolean deleteWebServiceParameters(String webService) throws SQLException {
        PreparedStatement s = getClearStatement("deleteWebServiceParameters");
        s.setString(1, webService);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertWebServiceParameter(String webService, String name, int orderID, String json) throws SQLException {
        return insertOrderedParameter("insertWebServiceParameter", webService, name, orderID, json);
    }

    /** Row: 1 name, 2 installed. */
    public ResultSet getDatabaseConnectionType(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getDatabaseConnectionType");
        s.setString(1, name);
        return s.executeQuery();
    }

    public ResultSet getDatabaseConnectionTypes() throws SQLException {
        return getClearStatement("getDatabaseConnectionTypes").executeQuery();
    }

    public List<String> getNonInstalledDatabaseTypes() throws SQLException {
        PreparedStatement s = getClearStatement("getNonInstalledDatabaseTypes");
        s.setBoolean(1, false);
        List<String> names = new ArrayList<>();
        try (ResultSet rs = s.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    public boolean insertDatabaseConnectionType(String name, boolean installed) throws SQLException {
        PreparedStatement s = getClearStatement("insertDatabaseConnectionType");
        s.setString(1, name);
        s.setBoolean(2, installed);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteDatabaseType(String name) throws SQLException {
        PreparedStatement s = getClearStatement("deleteDatabaseType");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    /** Row: 1 name, 2 json_format, in order. */
    public ResultSet getDatabaseTypeParametersByDatabaseType(String databaseType) throws SQLException {
        PreparedStatement s = getClearStatement("getDatabaseTypeParametersByDatabaseType");
        s.setString(1, databaseType);
        return s.executeQuery();
    }

    public boolean deleteDatabaseConnectionTypeParameters(String databaseType) throws SQLException {
        PreparedStatement s = getClearStatement("deleteDatabaseConnectionTypeParameters");
        s.setString(1, databaseType);
        return intToBoolean(s.executeUpdate());
    }

    public boolean insertDatabaseConnectionTypeParameter(String databaseType, String name, int orderID, String json) throws SQLException {
        return insertOrderedParameter("insertDatabaseConnectionTypeParameter", databaseType, name, orderID, json);
    }

    private boolean insertOrderedParameter(String keyword, String owner, String name, int orderID, String json) throws SQLException {
        PreparedStatement s = getClearStatement(keyword);
        s.setString(1, owner);
        s.setString(2, name);
        s.setInt(3, orderID);
        s.setString(4, json);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteRemoteEngineNamedConnection(Long connectionID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteRemoteEngineNamedConnection");
        s.setLong(1, connectionID);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteAllRemoteEngineNamedConnection() throws SQLException {
        return intToBoolean(getClearStatement("deleteAllRemoteEngineNamedConnection").executeUpdate());
    }

    public boolean deleteRemoteEngineWebService(String webServiceName) throws SQLException {
        PreparedStatement s = getClearStatement("deleteRemoteEngineWebService");
        s.setString(1, webServiceName);
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteAllRemoteEngineWebService() throws SQLException {
        return intToBoolean(getClearStatement("deleteAllRemoteEngineWebService").executeUpdate());
    }
}
