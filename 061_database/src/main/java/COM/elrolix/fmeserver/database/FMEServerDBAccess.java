package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

public class FMEServerDBAccess implements IFMEServerDBConstants
{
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
    private PreparedStatement getWhereStatement(String keyword, String keywordModifer, long offset, long limit, String whereClause, Object... parameters)
            throws SQLException
        {
            String dynamicKeyword = keyword + keywordModifer;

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
                        long itemID,
                        long num_lines,
                        long num_warnings,
                        long num_errors)
    throws SQLException
    {
        // The indices 1 to 36 must match the placeholder order of the insertJob statement; adding
        // a column means renumbering every later setter.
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
        long num_errors)
    throws SQLException
    {
        // job_id takes index 1, so every column is shifted by one compared with insertJob. This
        // statement has no itemID, and it still ends at 36.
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

        return intToBoolean(s.executeUpdate());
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
}
