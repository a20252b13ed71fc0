/*
 * Gives the rest of the server one object for running its named SQL statements and for owning a
 * pooled connection for the length of a transaction. Data methods fetch a prepared statement by
 * keyword through getClearStatement or getLimitPreparedStatement and bind their arguments by
 * position. They then either hand back the executed ResultSet for the caller to read and close, or
 * reduce an update count to a boolean. init must succeed first, because it builds the connection
 * pool held in a static field that all instances share. An instance checks out one connection on
 * its first statement and keeps it, so what it runs stays in one transaction until
 * commitTransaction or rollbackTransaction returns that connection to the pool. LDAP server
 * settings are written as a main row plus key/value property rows and are reassembled into
 * IFMELdapServer objects on read.
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.management.security.FMELdapServer;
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
import java.util.Properties;

/**
 * This class handles all database transactions.
 * Connections are checked out from a shared pool and held by the instance
 * until the transaction is committed or rolled back.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants
{

    /**
     * Static, so one flag covers every instance in the class loader. initOnce sets it only after
     * the pool's own init reports success, so a failed attempt leaves it false and the next init
     * call builds a new pool.
     */
    private static boolean initialized_ = false;
    /**
     * Shared by all instances, and read or replaced under the lock on FMEServerDBAccess.class in
     * initOnce, getFMEDBConnection and commitTransaction. It stays null until init has run, so
     * statement methods called earlier fail with an SQLException when they try to check out a
     * connection.
     */
    private static FMEServerDBConnectionPool fmeDBConnectionPool_ = null;

    /**
     * Supplies the driver name, connect URL, credentials, database type, expiry and statement
     * resource path. initOnce uses them only if this instance is the one that builds the shared
     * pool.
     */
    private FMEServerDBParms dbParms_ = null;
    /**
     * The connection this instance holds for its current transaction. Null means none is held, and
     * the next statement checks one out.
     */
    private FMEServerDBConnection fmeDBConnection_ = null;

    /**
     * Stores the parameters only; no pool or connection work happens until init and the first
     * statement.
     */
    public FMEServerDBAccess(FMEServerDBParms dbParms) {
        dbParms_ = dbParms;
    }

    /**
     * Derives the parameters from configuration properties through FMEServerDBParms. Like the
     * other constructor, it touches no database.
     */
    public FMEServerDBAccess(Properties configProperties) {
        dbParms_ = new FMEServerDBParms(configProperties);
    }

    /**
     * Returns this instance's parameters. These can differ from the ones the shared pool was built
     * with if another instance ran init first.
     */
    public FMEServerDBParms getDbParams() {
        return dbParms_;
    }

    /**
     * Delegates to initOnce. It returns true when the pool already exists or was just built, and
     * false when the new pool's init reports failure. An FMEServerDBException from the pool
     * arrives wrapped in SQLException.
     */
    public boolean init() throws SQLException {
        return initOnce();
    }

    /**
     * Lazily takes one connection from the shared pool and returns that same object on later
     * calls, until commit or rollback clears the field. The instance lock stops two threads that
     * share this object from checking out two connections. The inner class lock serialises access
     * to the static pool across instances. Any exception from checkOut is rethrown as
     * SQLException, including the null-pointer failure that occurs when init has not run.
     */
    public synchronized FMEServerDBConnection getFMEDBConnection() throws SQLException {
        try {
            if (fmeDBConnection_ == null) {
                synchronized (FMEServerDBAccess.class){
                    // Checkout happens only while no connection is held, so the connection
                    // obtained here is reused for the following statements of the transaction.
                    fmeDBConnection_ = fmeDBConnectionPool_.checkOut();
                }
            }
        } catch (Exception e) {
            // Wrapping keeps the method's contract to SQLException, whatever the pool throws.
            throw new SQLException(e);
        }
        return fmeDBConnection_;
    }
    
    /**
     * Commits and releases the held connection; with no connection held the call does nothing. If
     * commit throws, the connection has not been checked in yet, and handleRollbackException
     * either discards it or rolls it back. No SQLException escapes this method.
     */
    public synchronized void commitTransaction() {
        try {
            if (fmeDBConnection_!=null) {
                // The commit runs on the native JDBC connection wrapped by FMEServerDBConnection,
                // so it covers the statements this instance ran on it since checkout.
                fmeDBConnection_.getNativeConnection().commit();
                synchronized (FMEServerDBAccess.class) {
                    // Check-in happens only after a successful commit. It takes the same class
                    // lock as checkout, so two instances do not change the pool at the same moment
                    // through these two paths.
                    fmeDBConnectionPool_.checkIn(fmeDBConnection_);
                }
                // Clearing the reference stops this instance from using a connection the pool may
                // already have handed to another caller. The next statement checks out a fresh
                // one.
                fmeDBConnection_ = null;
            }
        } catch (SQLException e) {
            // Reached when commit fails. The exception's SQLState decides whether the connection
            // is discarded or rolled back.
            handleRollbackException(e);
        }
    }

    /**
     * Last-resort release, used when rollbackTransaction's own rollback throws. It closes the held
     * connection, ignores a second failure, hands the connection back to the pool and forgets it.
     * With nothing held it does nothing.
     */
    private void handleGenericSQLException() {
        if(fmeDBConnection_ != null) {
            try {
                fmeDBConnection_.close();
            } catch (SQLException e1) {
                // suppress any further exceptions
            }
            // The wrapper is checked in even though it was just closed, and then dropped from this
            // instance so the next statement obtains a new one.
            fmeDBConnectionPool_.checkIn(fmeDBConnection_);
            fmeDBConnection_ = null;
        }
    }
    
    /**
     * If the exception indicates a connection error, the connection is closed and returned to the pool;
     * otherwise the transaction is rolled back.
     * @param e
     * Original SQLException before the first rollback attempt was invoked
     */
    public void handleRollbackException(SQLException e) {
        // Example: an SQLState of "08S01" takes this branch, and the connection is closed and
        // returned without a rollback attempt. An SQLState of "40001" goes to rollbackTransaction
        // instead.
        if(testForConnectionError(e)) {
            // With no connection held there is nothing to discard, and the call returns.
            if(fmeDBConnection_ != null) {
                try {
                    //We have already caught a SQLException above and don't really care if we get another exception.
                    //If we do just let it fall through and destroy the DB connection into the pool.
                    fmeDBConnection_.close();
                } catch (SQLException e1) {
                    // suppress any further exceptions
                }
                // Same release sequence as handleGenericSQLException: check the closed wrapper
                // back in, then clear the field.
                fmeDBConnectionPool_.checkIn(fmeDBConnection_);
                fmeDBConnection_ = null;
            }

        } else {
            //connection still valid run the rollback routine as normal, swallow any exceptions
            rollbackTransaction();
        }
    }
    
    /**
     * Rolls back the current transaction and releases its connection; SQLExceptions are absorbed
     * here rather than thrown. If no connection is held, getFMEDBConnection checks one out first,
     * so the call still costs one checkout and one release. A failed checkout or a failed rollback
     * ends in handleGenericSQLException.
     */
    public void rollbackTransaction() {
        try {
            getFMEDBConnection().getNativeConnection().rollback();
            // Re-checked because getFMEDBConnection has just filled the field. After a successful
            // rollback the connection is closed and returned rather than kept, so the next
            // statement starts on a new checkout.
            if(fmeDBConnection_ != null) {
                try {
                    fmeDBConnection_.close();
                } catch (SQLException e) {
                    // suppress any further exceptions
                }
                fmeDBConnectionPool_.checkIn(fmeDBConnection_);
                fmeDBConnection_ = null;
            }
        } catch (SQLException ex) {
            // rollback failed, flush the connection from the pool regardless
            // we'll get a new one next try...
            handleGenericSQLException();
        }
    }

    /**
     * Classifies an exception by its standard SQLState class, where "08" is the
     * connection-exception class. For example, "08006" gives true and "23505" gives false. A null
     * SQLState, which drivers may leave unset, also gives false, so the caller attempts a
     * rollback.
     */
    private boolean testForConnectionError(SQLException e) {
        boolean connectionError = false;
        // SQLState class 08 indicates a connection exception
        String sqlState = e.getSQLState();
        if (sqlState != null && sqlState.startsWith("08")){
            connectionError = true;
        }
        return connectionError;
    }

    /**
     * Builds the shared pool at most once per successful init. Both the instance lock and the
     * class lock are taken; the class lock is what stops two instances from building two pools at
     * once. If the pool's init returns false, the method returns false with initialized_ still
     * false. An FMEServerDBException from that init is wrapped in SQLException and also leaves the
     * flag false.
     */
    private synchronized boolean initOnce() throws SQLException {
        synchronized (FMEServerDBAccess.class){
                if (!initialized_) {
                    // The static field points at the new pool before its init runs, so a failed
                    // attempt still replaces the earlier pool object. All seven constructor
                    // arguments come from this instance's dbParms_.
                    fmeDBConnectionPool_ = new FMEServerDBConnectionPool(dbParms_.getDriverName(),
                            dbParms_.getConnectUrl(),
                            dbParms_.getUsername(), dbParms_.getPassword(),
                            dbParms_.getType(), dbParms_.getConnectExpiry(), dbParms_.getSQLStatementsResourcePath());
                    try {
                        // False here means the pool could not start. The return skips setting
                        // initialized_, so the next init call constructs yet another pool.
                        if (!fmeDBConnectionPool_.init()) {
                            return false;
                        }
                    } catch (FMEServerDBException e) {
                        throw new SQLException(e);
                    }
                    // Set only after a successful pool init, so later calls skip construction and
                    // just return true.
                    initialized_ = true;
                }
            return true;
        }
    }

    /**
     * Turns a JDBC update count into a success flag. 0 becomes false, and any other value, such as
     * 1 or 5, becomes true. Callers learn only whether some row was reported as affected, not how
     * many.
     */
    private boolean intToBoolean(int val) {
        return (val != 0 ? true : false);
    }

    /**
     * The status is bound before the job ID, which is placeholder 2. A zero update count yields
     * false.
     */
    public boolean updateJobStatus(long jobID, int jobStatus)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateJobStatus");
        s.setInt(1, jobStatus);
        s.setLong(2, jobID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * The start time goes through setTimestamp, so a null dateStarted is stored as SQL NULL. The
     * instance and host strings follow the status, and the job ID is the last placeholder, 5.
     */
    public boolean updateJobRunning(long jobID, Date dateStarted, int jobStatus,
            String instance, String host) throws SQLException {
        PreparedStatement s = getClearStatement("updateJobRunning");
        setTimestamp(s, 1, dateStarted);
        s.setInt(2, jobStatus);
        s.setString(3, instance);
        s.setString(4, host);
        s.setLong(5, jobID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Runs the given last-insert-ID statement and returns the first column of its first row as a
     * long. It runs on the same held connection as a preceding insert, provided no commit or
     * rollback came between them. An empty result raises SQLException instead of returning a
     * default.
     */
    private long getLastInsertID(String stmtGetLastInsertID)
            throws SQLException {
        ResultSet rs = null;
        try {
            PreparedStatement s = getClearStatement(stmtGetLastInsertID);
            rs = s.executeQuery();
            // Only the first row is read; further rows, if any, are ignored.
            if (rs.next()) {
                return rs.getLong(1);
            }
            // No row means no ID was available, so the method fails rather than return a value
            // that was never read.
            throw new SQLException("Failed to get last insert ID");
        } finally {
            // The result set is closed on both the returning and the throwing path. The statement
            // itself is not closed here.
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Binds the retry count, then the status, then the job ID; the statement keyword is
     * updateJobQueue_numRetries.
     */
    public boolean updateQueuedJobNumRetries(long jobID, int numRetries,
            int jobStatus) throws SQLException {
        PreparedStatement s = getClearStatement("updateJobQueue_numRetries");
        s.setInt(1, numRetries);
        s.setInt(2, jobStatus);
        s.setLong(3, jobID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * The ResultSet is returned open; the caller reads and closes it.
     */
    public ResultSet getQueuedJob(long jobID) throws SQLException {
        PreparedStatement s = getClearStatement("getQueuedJobByJobID");
        s.setLong(1, jobID);
        return s.executeQuery();
    }

    /**
     * Same shape as getQueuedJob, but against the getArchivedJobByJobID statement keyword.
     */
    public ResultSet getArchivedJob(long jobID) throws SQLException {
        PreparedStatement s = getClearStatement("getArchivedJobByJobID");
        s.setLong(1, jobID);
        return s.executeQuery();
    }

    /**
     * Looks up a raw statement text by key in the pool's SQL statement bundle. Any exception
     * yields null, including one from an unknown key or from the pool not having been built.
     */
    private String getBundleString(String key) {
        String retValue = null;
        try {
            retValue = fmeDBConnectionPool_.getSQLStatementsBundle().getString(
                    key);
            return retValue;
        } catch (Exception e) {
            // suppress bundle access exceptions
        }
        return retValue;
    }

    /**
     * Prepares a paged query. The connection describes each placeholder of the keyword's statement
     * with a type: OFFSET, LIMIT, OFFSET_PLUS_LIMIT or VALUE. Paging types receive numbers
     * computed from offset and limit. VALUE placeholders take entries from params, either at an
     * explicit index or in call order. Example: offset 20, limit 10 and params ("u1") over infos
     * VALUE at 1 and OFFSET_PLUS_LIMIT at 2 bind "u1" to 1 and 30 to 2.
     */
    private PreparedStatement getLimitPreparedStatement(String sqlQueryKeyword, long offset, long limit,  Object... params) throws SQLException{
        FMEServerDBConnection con = getFMEDBConnection();
        // Placeholder metadata for the keyword. Its order decides which params entry each
        // sequential VALUE placeholder receives.
        List<FMEServerDBStmtParmInfo> stmtParmInfos = con.getPreparedStatementParamTypes(sqlQueryKeyword);
        PreparedStatement s = con.getPreparedStatement(sqlQueryKeyword);
        // Clears bindings left from an earlier use before the new values are set, so placeholders
        // that nothing below fills carry no stale value.
        s.clearParameters();
        // Counts how many params entries the sequential VALUE placeholders have used so far.
        int paramsValueIndex = 0;
        for (FMEServerDBStmtParmInfo stmtParmInfo : stmtParmInfos) {
            // For statements bounded by an end position rather than a row count. For example,
            // offset 40 with limit 20 binds 60.
            if (stmtParmInfo.getParamType() == FMEServerDBStmtParmInfo.ParamType.OFFSET_PLUS_LIMIT) {
                s.setLong(stmtParmInfo.getParamIndex(), offset + limit);
            } else if (stmtParmInfo.getParamType() == FMEServerDBStmtParmInfo.ParamType.OFFSET) {
                s.setLong(stmtParmInfo.getParamIndex(), offset);
            } else if (stmtParmInfo.getParamType() == FMEServerDBStmtParmInfo.ParamType.LIMIT) {
                s.setLong(stmtParmInfo.getParamIndex(), limit);
            } else if (stmtParmInfo.getParamType() == FMEServerDBStmtParmInfo.ParamType.VALUE) {
                // An explicit value index reads params directly and does not advance the
                // sequential counter, so one argument can fill several placeholders.
                if(stmtParmInfo.getValueIndex() != -1) {
                    s.setObject(stmtParmInfo.getParamIndex(), params[stmtParmInfo.getValueIndex()]);
                } else if(paramsValueIndex < params.length) {
                    s.setObject(stmtParmInfo.getParamIndex(), params[paramsValueIndex++]);
                }
            } 
        }
        
        // Returned unexecuted, so callers can still set further parameters, as getRepositories and
        // similar methods do.
        return s;            
    }
 
    /**
     * Paged listing with no filter values; only the offset and limit reach the statement.
     */
    private ResultSet getJobs(long startIdx, long numResults, String sqlQueryKeyword) throws SQLException {
        PreparedStatement s = getLimitPreparedStatement(sqlQueryKeyword, startIdx,numResults);
        return s.executeQuery();
    }

    /**
     * Paged listing whose single filter value is the user name, bound to the first sequential
     * VALUE placeholder.
     */
    private ResultSet getJobsByUser(String userName, long startIdx, long numResults, String sqlQueryKeyword) throws SQLException {
        PreparedStatement s = getLimitPreparedStatement(sqlQueryKeyword, startIdx,numResults,userName);
        return s.executeQuery();
    }

    /**
     * Retrieves all of the job rows (queued and pulled) for the given owner.
     */
    public ResultSet getAllQueuedAndPulledJobs(String owner) 
            throws SQLException {
        // Not paged. The owner is bound to placeholder 1 and the full result is returned.
        PreparedStatement s = getClearStatement("getAllQueuedAndPulledJobs");
        s.setString(1, owner);
        return s.executeQuery();
    }

    /**
     * Retrieves only JOB_STATUS_QUEUED rows regardless of user
     */
    public ResultSet getQueuedJobs(long startIdx, long numResults) throws SQLException {
        // startIdx is the row offset and numResults the page size; both go to
        // getLimitPreparedStatement through getJobs.
        return getJobs(startIdx, numResults,"getQueuedJobs");
	}
    
    /**
     * Retrieves only JOB_STATUS_QUEUED rows for the specified user
     */
    public ResultSet getQueuedJobsByUser(String userName, long startIdx, long numResults) throws SQLException {
        // Same paging as getQueuedJobs, with userName as the one filter value.
        return getJobsByUser(userName, startIdx, numResults,"getQueuedJobsByUser");
	}    
    

    /**
     * Retrieves only JOB_STATUS_PROCESSING rows regardless of user
     */
    public ResultSet getRunningJobs(long startIdx, long numResults) throws SQLException {
        // Shares the getJobs path; only the statement keyword differs from the queued variant.
        return getJobs(startIdx, numResults,"getRunningJobs");
	}
    
    /**
     * Retrieves only JOB_STATUS_PROCESSING rows for the specified user
     */
    public ResultSet getRunningJobsByUser(String userName, long startIdx, long numResults) throws SQLException {
        // User-filtered counterpart of getRunningJobs, through getJobsByUser.
        return getJobsByUser(userName, startIdx, numResults,"getRunningJobsByUser");
	}        

    /**
     * Retrieves all jobs that might be considered to be completed for any reason regardless of user
     */
    public ResultSet getCompletedJobs(long startIdx, long numResults) throws SQLException {
        // Paged through getJobs under the getCompletedJobs statement keyword.
        return getJobs(startIdx, numResults,"getCompletedJobs");
    }    

    /**
     * Retrieves all jobs that might be considered to be completed for any reason for the specified user
     */
    public ResultSet getCompletedJobsByUser(String userName, long startIdx, long numResults) throws SQLException {
        // User-filtered, paged listing through getJobsByUser under the getCompletedJobsByUser
        // keyword.
        return getJobsByUser(userName, startIdx, numResults,"getCompletedJobsByUser");
    }      

    /**
     * Deletes by job ID and yields false when the update count is zero.
     */
    public boolean deleteCompletedJobsByID(long jobID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteCompletedJobsByID");
        s.setLong(1, jobID);
        return intToBoolean(s.executeUpdate());
    }
    
    /**
     * Bulk delete keyed by user name. It returns true when the statement reports at least one row.
     */
    public boolean deleteCompletedJobsByUser(String userName)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteCompletedJobsByUser");
        s.setString(1, userName);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds nothing, so the statement's own conditions alone decide which rows are removed.
     */
    public boolean deleteAllCompletedJobs() throws SQLException {
        PreparedStatement s = getClearStatement("deleteAllCompletedJobs");
        return intToBoolean(s.executeUpdate());
    }

    public boolean deleteCompletedJobsByDate(Date dateFinished)
            throws SQLException {
        // Converts the cut-off date to a Timestamp with the same milliseconds. A null date binds
        // SQL NULL typed as TIMESTAMP, the same outcome setTimestamp gives.
        Timestamp dbDateFinished = dateFinished == null ? null
                : new Timestamp(dateFinished.getTime());
        PreparedStatement s = getClearStatement("deleteCompletedJobsByDate");
        if (dbDateFinished != null) {
            s.setTimestamp(1, dbDateFinished);
        } else {
            s.setNull(1, java.sql.Types.TIMESTAMP);
        }
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by job ID through the deleteJobFromQueuedJobs statement. The boolean reports a
     * non-zero update count.
     */
    public boolean deleteJobFromQueuedJobs(long jobID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteJobFromQueuedJobs");
        s.setLong(1, jobID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds a java.util.Date as a Timestamp with the same millisecond value, or SQL NULL typed as
     * TIMESTAMP when the date is null. Callers can therefore pass optional dates directly. For
     * example, a Date of 0 ms binds the Timestamp of the epoch instant.
     */
    private void setTimestamp(PreparedStatement s, int parameterIndex, Date dt)
            throws SQLException {
        if (dt != null) {
            s.setTimestamp(parameterIndex, new Timestamp(dt.getTime()));
        } else {
            s.setNull(parameterIndex, java.sql.Types.TIMESTAMP);
        }
    }

    /**
     * Binds 23 placeholders in declaration order. The three dates go through setTimestamp, so any
     * of them may be null; the numeric and boolean fields are primitives and always carry a value.
     * No job ID is supplied here; getJobsLastInsertID is this class's reader for the jobs insert
     * ID.
     */
    public boolean insertJob(final Date date_queued, final Date date_started,
            final Date date_finished, final int job_status,
            final String description, final int num_retries,
            final String keyword, final String request, final int priority,
            final long prioritydatehash, final long ttl, final long ttc,
            final boolean rtc, final String tag, final String notifmsg,
            final String result, final int client_result_port,
            final String client_result_host, final String engine_instance,
            final String engine_host, final String owner,
            final String username, IFMETransformationRequest.ResultMode mode)
            throws SQLException {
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
        s.setString(21, owner);
        s.setString(22, username);
        // The result mode enum is stored as the integer that
        // FMETransformationRequest.resultModeToInt returns.
        s.setInt(23, FMETransformationRequest.resultModeToInt(mode));
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Mirrors insertJob but carries an explicit job_id in placeholder 1, so every other value sits
     * one position later. For example, job_status is placeholder 5 here against 4 in insertJob,
     * and the result mode ends at 24.
     */
    public boolean insertCompletedJob(long job_id, final Date date_queued,
            final Date date_started, final Date date_finished,
            final int job_status, final String description,
            final int num_retries, final String keyword, final String request,
            final int priority, final long prioritydatehash, final long ttl,
            final long ttc, final boolean rtc, final String tag,
            final String notifmsg, final String result,
            final int client_result_port, final String client_result_host,
            final String engine_instance, final String engine_host,
            final String owner, final String username,
            IFMETransformationRequest.ResultMode mode) throws SQLException {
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
        s.setString(22, owner);
        s.setString(23, username);
        s.setInt(24, FMETransformationRequest.resultModeToInt(mode));
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Looks up the ID by exact service name, bound to placeholder 1. Case handling is up to the
     * statement.
     */
    public ResultSet getServiceIDByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getServiceIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Takes no parameters and returns whatever rows the getServicesAll statement selects.
     */
    public ResultSet getServicesAll() throws SQLException {
        PreparedStatement s = getClearStatement("getServicesAll");
        return s.executeQuery();
    }

    /**
     * The flag binds through setBoolean; how the driver stores it is up to the database type.
     */
    public ResultSet getServicesByIsEnabled(boolean isEnabled)
            throws SQLException {
        PreparedStatement s = getClearStatement("getServicesByIsEnabled");
        s.setBoolean(1, isEnabled);
        return s.executeQuery();
    }

    /**
     * Same single name parameter as getServiceIDByName, but run through the getServiceByName
     * statement.
     */
    public ResultSet getServiceByName(String serviceName) throws SQLException {
        PreparedStatement s = getClearStatement("getServiceByName");
        s.setString(1, serviceName);
        return s.executeQuery();
    }

    /**
     * Inserts a service from nine values in declaration order. The update count is discarded, so
     * failure shows up only as an SQLException.
     */
    public void addService(final String name, final String displayName,
            final String description, final String urlPattern,
            final boolean isEnabled, final boolean isWorkspaceRegAllowed,
            final boolean isCustomFormatRegAllowed,
            final boolean isCustomTransformRegAllowed,
            final boolean isTemplateRegAllowed) throws SQLException {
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
        s.executeUpdate();
    }

    /**
     * name fills placeholder 1 and again placeholder 10. The eight other values sit between them
     * in declaration order.
     */
    public boolean updateServiceByName(final String name,
            final String displayName, final String description,
            final String urlPattern, final boolean isEnabled,
            final boolean isWorkspaceRegAllowed,
            final boolean isCustomFormatRegAllowed,
            final boolean isCustomTransformRegAllowed,
            final boolean isTemplateRegAllowed) throws SQLException {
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
        s.setString(10, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by service name; false on a zero update count.
     */
    public boolean removeServiceByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("removeServiceByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Properties are keyed by numeric service ID, so a caller holding only a name resolves it
     * first, for example with getServiceIDByName.
     */
    public ResultSet getServicePropsByID(long serviceID) throws SQLException {
        PreparedStatement s = getClearStatement("getServicePropsByID");
        s.setLong(1, serviceID);
        return s.executeQuery();
    }

    /**
     * Narrows the property lookup to one category string at placeholder 2.
     */
    public ResultSet getServicePropsByIDCategory(long serviceID,
            String category) throws SQLException {
        PreparedStatement s = getClearStatement("getServicePropsByIDCategory");
        s.setLong(1, serviceID);
        s.setString(2, category);
        return s.executeQuery();
    }

    /**
     * Binds five values in order: service ID, category, name, value and attribute text.
     */
    public boolean insertServiceProp(long serviceID, String propCategory,
            String propName, String propValue, String propAttribs)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertServiceProp");
        s.setLong(1, serviceID);
        s.setString(2, propCategory);
        s.setString(3, propName);
        s.setString(4, propValue);
        s.setString(5, propAttribs);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by service ID; a zero update count yields false.
     */
    public boolean deleteServicePropsByID(long serviceID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteServicePropsByID");
        s.setLong(1, serviceID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Looks up the repository ID by name at placeholder 1.
     */
    public ResultSet getRepositoryIDByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getRepositoryIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * userName is bound three times, so placeholders 1 to 3 all receive the same name.
     */
    public ResultSet getRepositoriesAll(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getRepositoriesAll");
        s.setString(1, userName);
        s.setString(2, userName);
        s.setString(3, userName);
        return s.executeQuery();
    }

    /**
     * Paging comes from getLimitPreparedStatement with no filter values. userName is then written
     * to placeholders 1 to 3, replacing anything the helper may have bound there.
     */
    public ResultSet getRepositories(String userName, long startIdx, long numResults) throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getRepositories",startIdx,numResults);
        s.setString(1, userName);
        s.setString(2, userName);
        s.setString(3, userName);
        return s.executeQuery();
    }
    
    /**
     * Exact name lookup at placeholder 1.
     */
    public ResultSet getRepositoryByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getRepositoryByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Not paged. It binds userName to placeholders 1 to 3, as getRepositoriesAll does.
     */
    public ResultSet getNumRepositories(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getNumRepositories");
        s.setString(1, userName);
        s.setString(2, userName);
        s.setString(3, userName);
        return s.executeQuery();
    }
    
    /**
     * Takes a single owner parameter and does no paging.
     */
    public ResultSet getRepositoriesAllByOwner(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getRepositoriesAllByOwner");
        s.setString(1, userName);
        return s.executeQuery();
    }

    /**
     * As in getRepositories, the owner name is set on placeholder 1 after the paging values have
     * been bound.
     */
    public ResultSet getRepositoriesByOwner(String userName, long startIdx, long numResults) throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getRepositoriesByOwner",startIdx,numResults);
        s.setString(1, userName);
        return s.executeQuery();
    }    
    
    /**
     * Binds the owner name once, without paging.
     */
    public ResultSet getNumRepositoriesByOwner(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getNumRepositoriesByOwner");
        s.setString(1, userName);
        return s.executeQuery();
    }
    
    /**
     * The bind order differs from the argument order: category first, then resource name, then
     * owner.
     */
    public ResultSet getAppResourceExistByOwner(String owner, String category, String appResourceName) throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourceExistByOwner");
        s.setString(1, category);
        s.setString(2, appResourceName);
        s.setString(3, owner);
        return s.executeQuery();
    }    

    /**
     * Binds name, then description; false on a zero update count.
     */
    public boolean addRepository(final String name, final String description) throws SQLException {
        PreparedStatement s = getClearStatement("addRepository");
        s.setString(1, name);
        s.setString(2, description);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Description is placeholder 1 and name is placeholder 2, the reverse of the argument order.
     */
    public boolean updateRepository(final String name, final String description) throws SQLException {
        PreparedStatement s = getClearStatement("updateRepository");
        s.setString(1, description);
        s.setString(2, name);
        return intToBoolean(s.executeUpdate());
    }

     
    /**
     * Deletes by repository name at placeholder 1.
     */
    public boolean removeRepositoryByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("removeRepositoryByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Passes the name unchanged; any case folding is left to the statement.
     */
    public ResultSet getRepositoryNameCaseInsensitive(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getRepositoryNameCaseInsensitive");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    /**
     * Binds the repository ID first, then the item name.
     */
    public ResultSet getItemIDByName(long repositoryID, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getItemIDByName");
        s.setLong(1, repositoryID);
        s.setString(2, name);
        return s.executeQuery();
    }

    /**
     * Same two keys as getItemIDByName, for the getItemByName statement.
     */
    public ResultSet getItemByName(long repositoryID, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getItemByName");
        s.setLong(1, repositoryID);
        s.setString(2, name);
        return s.executeQuery();
    }

    /**
     * Both keys are longs: repository ID, then the numeric file type.
     */
    public ResultSet getItemsAllByType(long repositoryID, long filetype)
            throws SQLException {
        PreparedStatement s = getClearStatement("getItemsAllByType");
        s.setLong(1, repositoryID);
        s.setLong(2, filetype);
        return s.executeQuery();
    }

    /**
     * Same keys as getItemsAllByType, for the summary statement.
     */
    public ResultSet getItemSummariesAllByType(long repositoryID, long filetype)
            throws SQLException {
        PreparedStatement s = getClearStatement("getItemSummariesAllByType");
        s.setLong(1, repositoryID);
        s.setLong(2, filetype);
        return s.executeQuery();
    }

    /**
     * Binds the repository ID and item name for a single summary lookup.
     */
    public ResultSet getItemSummaryByName(long repositoryID, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getItemSummaryByName");
        s.setLong(1, repositoryID);
        s.setString(2, name);
        return s.executeQuery();
    }
    
    /**
     * repositoryID is the single filter value passed to getLimitPreparedStatement. It therefore
     * reaches the first VALUE placeholder the statement declares, which is not necessarily
     * position 1.
     */
    public ResultSet getItemSummaries(long repositoryID, long startIdx, long numResults) throws SQLException{
        PreparedStatement s = getLimitPreparedStatement("getItemSummaries",startIdx,numResults,repositoryID);
        return s.executeQuery();
    }

    /**
     * Not paged; the repository ID is at placeholder 1.
     */
    public ResultSet getNumItemSummaries(long repositoryID) throws SQLException{
        PreparedStatement s = getClearStatement("getNumItemSummaries");
        s.setLong(1, repositoryID);
        return s.executeQuery();
    }
    
    /**
     * Two filter values in order, repository ID then user name, which getLimitPreparedStatement
     * maps onto VALUE placeholders.
     */
    public ResultSet getItemSummariesByRepUser(long repositoryID, String userName, long startIdx, long numResults)
            throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getItemSummariesByRepAndUser",startIdx,numResults,repositoryID,userName);
        return  s.executeQuery();
    }

    /**
     * Not paged; the same two values are bound directly to positions 1 and 2.
     */
    public ResultSet getNumItemSummariesByRepUser(long repositoryID, String userName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getNumItemSummariesByRepAndUser");
        s.setLong(1, repositoryID);
        s.setString(2, userName);
        return s.executeQuery();
    }
    

    /**
     * Paged, with the user name as the only filter value.
     */
    public ResultSet getItemSummariesByUser(String userName, long startIdx, long numResults)
            throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getItemSummariesByUser",startIdx,numResults,userName);
        return  s.executeQuery();
    }
    
    /**
     * Not paged; the user name is at placeholder 1.
     */
    public ResultSet getNumItemSummariesByUser(String userName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getNumItemSummariesByUser");
        s.setString(1, userName);
        return s.executeQuery();
    }    

    /**
     * Binds 21 values in declaration order. lastPublishDate goes through setTimestamp, so it may
     * be null. The new row's ID is read separately through getItemLastInsertID.
     */
    public boolean insertItem(long repositoryID, final String name,
            long version, final String title, final String description,
            long fileSize, final String category, final String requirements,
            final String requirementskeyword, final String useage,
            final String history, final String lastSaveDate,
            final String lastSaveBuild, long buildNum,
            final String legaltermsconditions, final String guid,
            final boolean isdeprecated, final String priorguids, long filetype, 
            final String userName, final Date lastPublishDate) throws SQLException {
        PreparedStatement s = getClearStatement("insertItem");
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
        s.setString(20, userName);
        setTimestamp(s, 21, lastPublishDate);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds the same first 21 placeholders as insertItem, then itemID at 22 to select the row.
     * itemID comes first in the signature but last in the statement.
     */
    public boolean updateItem(long itemID, long repositoryID,
            final String name, long version, final String title,
            final String description, long fileSize, final String category,
            final String requirements, final String requirementskeyword,
            final String useage, final String history,
            final String lastSaveDate, final String lastSaveBuild,
            long buildNum, final String legaltermsconditions,
            final String guid, final boolean isdeprecated,
            final String priorguids, long filetype, final String userName,
            final Date lastPublishDate) throws SQLException {
        PreparedStatement s = getClearStatement("updateItem");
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
        s.setString(20, userName);
        setTimestamp(s, 21, lastPublishDate);
        s.setLong(22, itemID);
        return intToBoolean(s.executeUpdate());
    }
    
    /**
     * Binds the literal true at placeholder 1 and the item ID at 2; no argument lets a caller bind
     * false.
     */
    public boolean updateItemIsVersioned(long itemId) throws SQLException {
        PreparedStatement s = getClearStatement("updateItemIsVersioned");
        s.setBoolean(1, true);
        s.setLong(2, itemId);
        return intToBoolean(s.executeUpdate());
    }
    
    /**
     * Repository ID and item name together pick the rows the statement deletes.
     */
    public boolean removeItemByName(long repositoryID, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("removeItemByName");
        s.setLong(1, repositoryID);
        s.setString(2, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds the user name, then the item ID.
     */
    public boolean insertFavoriteItem(String userName, long itemID)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertFavoriteItem");
        s.setString(1, userName);
        s.setLong(2, itemID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Same two values as insertFavoriteItem, in the same order.
     */
    public boolean removeFavoriteItem(String userName, long itemID)
            throws SQLException {
        PreparedStatement s = getClearStatement("removeFavoriteItem");
        s.setString(1, userName);
        s.setLong(2, itemID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds in reverse of the argument order: itemID at 1, userName at 2.
     */
    public ResultSet getFavoriteItemSummary(String userName, long itemID) throws SQLException {
        PreparedStatement s = getClearStatement("getFavoriteItemSummary");
        s.setLong(1, itemID);
        s.setString(2, userName);
        return s.executeQuery();
    }    

    /**
     * Paged; the repository ID and user name pass as VALUE arguments in that order.
     */
    public ResultSet getFavoriteItemSummariesByRepUser(long repositoryID, String userName, long startIdx, long numResults)
            throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getFavoriteItemSummariesByRepAndUser",
                startIdx,numResults,repositoryID, userName);
        return s.executeQuery();
    }

    /**
     * Not paged; binds the repository ID and user name directly to positions 1 and 2.
     */
    public ResultSet getNumFavoriteItemSummariesByRepUser(long repositoryID, String userName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getNumFavoriteItemSummariesByRepAndUser");
        s.setLong(1, repositoryID);
        s.setString(2, userName);        
        return s.executeQuery();
    }    
    
    /**
     * Paged, with the user name as the single filter value.
     */
    public ResultSet getFavoriteItemSummariesByUser(String userName, long startIdx, long numResults)
            throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getFavoriteItemSummariesByUser",
                startIdx,numResults,userName);
        return s.executeQuery();
    }    
    
    
    /**
     * Not paged; the user name is at placeholder 1.
     */
    public ResultSet getNumFavoriteItemSummariesByUser(String userName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getNumFavoriteItemSummariesByUser");
        s.setString(1, userName);
        return s.executeQuery();
    }    

    
    /**
     * Same 21-value binding as insertItem, under the insertItemVersion keyword; a null
     * lastPublishDate becomes SQL NULL.
     */
    public boolean insertItemVersion(long repositoryID, final String name,
            long version, final String title, final String description,
            long fileSize, final String category, final String requirements,
            final String requirementskeyword, final String useage,
            final String history, final String lastSaveDate,
            final String lastSaveBuild, long buildNum,
            final String legaltermsconditions, final String guid,
            final boolean isdeprecated, final String priorguids, long filetype,
            final String userName, final Date lastPublishDate) throws SQLException {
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
        s.setString(20, userName);
        setTimestamp(s, 21, lastPublishDate);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by repository ID and item name.
     */
    public boolean removeItemVersionByName(long repositoryID, String itemName)
            throws SQLException {
        PreparedStatement s = getClearStatement("removeItemVersionByName");
        s.setLong(1, repositoryID);
        s.setString(2, itemName);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Reads by repository ID and item name.
     */
    public ResultSet getItemVersionByName(long repositoryID, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getItemVersionByName");
        s.setLong(1, repositoryID);
        s.setString(2, name);
        return s.executeQuery();
    }
    
    /**
     * Both values are passed unchanged; case handling is left to the statement.
     */
    public ResultSet getItemNameCaseInsensitive(long repositoryID, String name) throws SQLException {
        PreparedStatement s = getClearStatement("getItemNameCaseInsensitive");
        s.setLong(1, repositoryID);
        s.setString(2, name);
        return s.executeQuery();
    }    

    /**
     * Item ID, category and property name, in that order, identify the property whose ID is
     * returned.
     */
    public ResultSet getItemPropID(long itemID, String category, String name) throws SQLException {
        PreparedStatement s = getClearStatement("getItemPropIDByIDCategoryName");
        s.setLong(1, itemID);
        s.setString(2, category);
        s.setString(3, name);
        return s.executeQuery();
    }
    
    /**
     * Binds the item ID and a category string.
     */
    public ResultSet getItemPropsByIDCategory(long itemID, String category)
            throws SQLException {
        PreparedStatement s = getClearStatement("getItemPropsByIDCategory");
        s.setLong(1, itemID);
        s.setString(2, category);
        return s.executeQuery();
    }

    /**
     * Binds only the item ID, so rows of every category come back.
     */
    public ResultSet getItemPropsByID(long itemID) throws SQLException {
        PreparedStatement s = getClearStatement("getItemPropsByID");
        s.setLong(1, itemID);
        return s.executeQuery();
    }

    /**
     * Binds item ID, category, name, value and attribute text in that order.
     */
    public boolean insertItemProp(long itemID, String propCategory,
            String propName, String propValue, String propAttribs)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertItemProp");
        s.setLong(1, itemID);
        s.setString(2, propCategory);
        s.setString(3, propName);
        s.setString(4, propValue);
        s.setString(5, propAttribs);
        return intToBoolean(s.executeUpdate());
    }
    
    /**
     * The five new values come first; propID at placeholder 6 selects the row.
     */
    public boolean updateItemProp(long propID, long itemID, String propCategory,
            String propName, String propValue, String propAttribs)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateItemProp");
        s.setLong(1, itemID);
        s.setString(2, propCategory);
        s.setString(3, propName);
        s.setString(4, propValue);
        s.setString(5, propAttribs);
        s.setLong(6, propID);
        return intToBoolean(s.executeUpdate());
    }
    
    /**
     * Deletes by item ID; false on a zero update count.
     */
    public boolean deleteItemPropsByID(long itemID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteItemPropsByID");
        s.setLong(1, itemID);
        return intToBoolean(s.executeUpdate());
    }
    
    /**
     * Narrows the delete to one category of the item.
     */
    public boolean deleteItemPropsByIDCategory(long itemID, String category) throws SQLException {
        PreparedStatement s = getClearStatement("deleteItemPropsByIDCategory");
        s.setLong(1, itemID);
        s.setString(2, category);
        return intToBoolean(s.executeUpdate());
    }    
    
    /**
     * Uses three names rather than IDs: repository, item and resource, in that order.
     */
    public ResultSet getItemResIDByName(String repositoryName, String itemName,
            String itemResourceName) throws SQLException {
        PreparedStatement s = getClearStatement("getItemResIDByName");
        s.setString(1, repositoryName);
        s.setString(2, itemName);
        s.setString(3, itemResourceName);
        return s.executeQuery();
    }

    /**
     * Same three names as getItemResIDByName, for the full resource lookup.
     */
    public ResultSet getItemResByName(String repositoryName, String itemName,
            String itemResourceName) throws SQLException {
        PreparedStatement s = getClearStatement("getItemResByName");
        s.setString(1, repositoryName);
        s.setString(2, itemName);
        s.setString(3, itemResourceName);
        return s.executeQuery();
    }

    /**
     * Binds only the item ID.
     */
    public ResultSet getItemResAll(long itemID) throws SQLException {
        PreparedStatement s = getClearStatement("getItemResAll");
        s.setLong(1, itemID);
        return s.executeQuery();
    }

    /**
     * Binds item ID, resource name, description and size in that order.
     */
    public boolean insertItemRes(long itemID, final String name,
            final String description, long fileSize) throws SQLException {
        PreparedStatement s = getClearStatement("insertItemRes");
        s.setLong(1, itemID);
        s.setString(2, name);
        s.setString(3, description);
        s.setLong(4, fileSize);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds the four new values, then itemResourceID at placeholder 5 to select the row.
     */
    public boolean updateItemResByID(long itemResourceID, long itemID,
            final String name, final String description, long fileSize)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateItemResByID");
        s.setLong(1, itemID);
        s.setString(2, name);
        s.setString(3, description);
        s.setLong(4, fileSize);
        s.setLong(5, itemResourceID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes one resource by its ID.
     */
    public boolean removeItemResByID(long itemResourceID) throws SQLException {
        PreparedStatement s = getClearStatement("removeItemResByID");
        s.setLong(1, itemResourceID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Same three names as getItemResIDByName; case handling is left to the statement.
     */
    public ResultSet getItemResNameCaseInsensitive(String repositoryName, String itemName,
            String itemResourceName) throws SQLException {
        PreparedStatement s = getClearStatement("getItemResNameCaseInsensitive");
        s.setString(1, repositoryName);
        s.setString(2, itemName);
        s.setString(3, itemResourceName);
        return s.executeQuery();
    }
    
    /**
     * Mixes an ID with names: repository ID, item name, then service name.
     */
    public ResultSet getItemServiceByName(long repositoryID, String itemName,
            String serviceName) throws SQLException {
        PreparedStatement s = getClearStatement("getItemServiceByName");
        s.setLong(1, repositoryID);
        s.setString(2, itemName);
        s.setString(3, serviceName);
        return s.executeQuery();
    }

    /**
     * Takes two IDs, the item (named workspaceID here) then the service.
     */
    public ResultSet getItemServiceByID(long workspaceID, long serviceID)
            throws SQLException {
        PreparedStatement s = getClearStatement("getItemServiceByID");
        s.setLong(1, workspaceID);
        s.setLong(2, serviceID);
        return s.executeQuery();
    }
    
    /**
     * Binds the repository ID and numeric file type.
     */
    public ResultSet getItemServicesAllByType(long repositoryID, long filetype) throws SQLException {
        PreparedStatement s = getClearStatement("getItemServicesAllByType");
        s.setLong(1, repositoryID);
        s.setLong(2, filetype);
        return s.executeQuery();        
    }
    
    /**
     * Binds the repository ID and item name.
     */
    public ResultSet getItemServicesAllByItemName(long repositoryID, String itemName) throws SQLException {
        PreparedStatement s = getClearStatement("getItemServicesAllByItemName");
        s.setLong(1, repositoryID);
        s.setString(2, itemName);
        return s.executeQuery();        
    }    
    
    /**
     * Binds the service ID and numeric file type.
     */
    public ResultSet getRegisteredItemsByType(long serviceID, long filetype)
            throws SQLException {
        PreparedStatement s = getClearStatement("getRegisteredItemsByType");
        s.setLong(1, serviceID);
        s.setLong(2, filetype);
        return s.executeQuery();
    }
    
    /**
     * Binds the service ID alone, so items of every type come back.
     */
    public ResultSet getAllRegisteredItems(long serviceID) throws SQLException {
        PreparedStatement s = getClearStatement("getAllRegisteredItems");
        s.setLong(1, serviceID);
        return s.executeQuery();
    }
    
    /**
     * The numeric file type sits between the two names: repository name, file type, item name.
     */
    public ResultSet getItemRegistrations(String repositoryName, long fileType, 
            String itemName) throws SQLException {
        PreparedStatement s = getClearStatement("getItemRegistrations");
        s.setString(1, repositoryName);
        s.setLong(2, fileType);
        s.setString(3, itemName);
        return s.executeQuery();
    }    
    
    /**
     * Binds the item ID alone.
     */
    public ResultSet getServiceSummariesByItemID(long itemID) throws SQLException {
        PreparedStatement s = getClearStatement("getServiceSummariesByItemID");
        s.setLong(1, itemID);
        return s.executeQuery();     
    }    
    

    /**
     * Binds the item ID, then the service ID; false on a zero update count.
     */
    public boolean insertItemService(long itemID, long serviceID)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertItemService");
        s.setLong(1, itemID);
        s.setLong(2, serviceID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Same key pair as insertItemService, used for deletion.
     */
    public boolean deleteItemService(long itemID, long serviceID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteItemService");
        s.setLong(1, itemID);
        s.setLong(2, serviceID);
        return intToBoolean(s.executeUpdate());
    }
    
    /**
     * Binds the item ID; the parameter is named workspaceID here.
     */
    public ResultSet getDatasets(long workspaceID) throws SQLException {
        PreparedStatement s = getClearStatement("getDatasets");
        s.setLong(1, workspaceID);
        return s.executeQuery();
    }
    
    /**
     * Binds item ID, name, location, format and the source flag last.
     */
    public boolean insertDataset(long itemID, final String name, final String location,
            final String format, final boolean isSource) throws SQLException {
        PreparedStatement s = getClearStatement("insertDataset");
        s.setLong(1, itemID);
        s.setString(2, name);
        s.setString(3, location);
        s.setString(4, format);
        s.setBoolean(5, isSource);
        return intToBoolean(s.executeUpdate());
    }
    
    /**
     * Deletes by item ID; false on a zero update count.
     */
    public boolean deleteDatasets(long itemID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteDatasets");
        s.setLong(1, itemID);
        return intToBoolean(s.executeUpdate());
    }
    
    
    /**
     * Binds the dataset ID alone.
     */
    public ResultSet getDatasetPropsByID(long datasetID)
            throws SQLException {
        PreparedStatement s = getClearStatement("getDatasetPropsByID");
        s.setLong(1, datasetID);
        return s.executeQuery();
    } 
    
    /**
     * Same five-value layout as the other property inserts, keyed by dataset ID.
     */
    public boolean insertDatasetProp(long datasetID, String propCategory,
            String propName, String propValue, String propAttribs)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertDatasetProp");
        s.setLong(1, datasetID);
        s.setString(2, propCategory);
        s.setString(3, propName);
        s.setString(4, propValue);
        s.setString(5, propAttribs);
        return intToBoolean(s.executeUpdate());
    }    
    
    /**
     * Deletes by dataset ID.
     */
    public boolean deleteDatasetPropsByID(long datasetID)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteDatasetPropsByID");
        s.setLong(1, datasetID);
        return intToBoolean(s.executeUpdate());
    }    
    
    /**
     * Binds the item ID alone.
     */
    public ResultSet getParameters(long itemID) throws SQLException {
        PreparedStatement s = getClearStatement("getParameters");
        s.setLong(1, itemID);
        return s.executeQuery();
    }
    
    /**
     * Binds seven values in declaration order, starting with the item ID.
     */
    public boolean insertParameter(long itemID, final String name,
            final String description, final String defaultVal,
            final String paramType, final String optionsType,
            final String options) throws SQLException {
        PreparedStatement s = getClearStatement("insertParameter");
        s.setLong(1, itemID);
        s.setString(2, name);
        s.setString(3, description);
        s.setString(4, defaultVal);
        s.setString(5, paramType);
        s.setString(6, optionsType);
        s.setString(7, options);
        return intToBoolean(s.executeUpdate());
    }


    /**
     * Deletes by item ID.
     */
    public boolean deleteParameters(long itemID)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteParameters");
        s.setLong(1, itemID);
        return intToBoolean(s.executeUpdate());
    }      
    
    
    /**
     * Binds the dataset ID alone.
     */
    public ResultSet getFeatureTypes(long datasetID) throws SQLException {
        PreparedStatement s = getClearStatement("getFeatureTypes");
        s.setLong(1, datasetID);
        return s.executeQuery();
    }
    
    /**
     * Binds dataset ID, name and description.
     */
    public boolean insertFeatureType(long datasetID, final String name,
            final String description) throws SQLException {
        PreparedStatement s = getClearStatement("insertFeatureType");
        s.setLong(1, datasetID);
        s.setString(2, name);
        s.setString(3, description);
        return intToBoolean(s.executeUpdate());
    }  

    /**
     * Binds the feature type ID alone.
     */
    public ResultSet getFeatureTypePropsByID(long featureTypeID)
            throws SQLException {
        PreparedStatement s = getClearStatement("getFeatureTypePropsByID");
        s.setLong(1, featureTypeID);
        return s.executeQuery();
    } 
    
    /**
     * Same five-value property layout, keyed by feature type ID.
     */
    public boolean insertFeatureTypeProp(long featureTypeID, String propCategory,
            String propName, String propValue, String propAttribs)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertFeatureTypeProp");
        s.setLong(1, featureTypeID);
        s.setString(2, propCategory);
        s.setString(3, propName);
        s.setString(4, propValue);
        s.setString(5, propAttribs);
        return intToBoolean(s.executeUpdate());
    }    
    
    /**
     * Deletes by feature type ID.
     */
    public boolean deleteFeatureTypePropsByID(long featureTypeID)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteFeatureTypePropsByID");
        s.setLong(1, featureTypeID);
        return intToBoolean(s.executeUpdate());
    }  
    
    /**
     * Binds the feature type ID alone.
     */
    public ResultSet getAttributes(long featureTypeID) throws SQLException {
        PreparedStatement s = getClearStatement("getAttributes");
        s.setLong(1, featureTypeID);
        return s.executeQuery();
    }    
           
    /**
     * Width and decimals bind as ints between the type string and the attribute name.
     */
    public boolean insertAttribute(long featureTypeID,final String fmeType,
            int width, int decimals, final String name) throws SQLException {
        PreparedStatement s = getClearStatement("insertAttribute");
        s.setLong(1, featureTypeID);
        s.setString(2, fmeType);
        s.setInt(3, width);
        s.setInt(4, decimals);
        s.setString(5, name);
        return intToBoolean(s.executeUpdate());
    }

    
    /**
     * Takes no parameters.
     */
    public ResultSet getGlobalItemsAll() throws SQLException {
        PreparedStatement s = getClearStatement("getGlobalItemsAll");
        return s.executeQuery();
    }
    

    /********************* Enterprise security ***********************************/

    public ResultSet getUserAccountIDByName(String name) throws SQLException {
        // Binds the account name at placeholder 1.
        PreparedStatement s = getClearStatement("getUserAccountIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }
     
    /**
     * Binds the role name at placeholder 1.
     */
    public ResultSet getUserRoleIDByName(String name) throws SQLException{
        PreparedStatement s = getClearStatement("getUserRoleIDByName");
        s.setString(1, name);
        return s.executeQuery();        
    }

    /**
     * Binds the permission name at placeholder 1.
     */
    public ResultSet getPermissionIDByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getPermissionIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    /**
     * Binds the action name at placeholder 1.
     */
    public ResultSet getActionIDByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getActionIDByName");          
        s.setString(1, name);
        return s.executeQuery();        
    }
    
    /**
     * Category first, then resource name; the statement keyword is getAppResourceIDByName.
     */
    public ResultSet getApplicationResourceIDByName(String category, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourceIDByName");
        s.setString(1, category);
        s.setString(2, name);
        return s.executeQuery();
    }
      
       
    /**
     * Binds the account name; the caller reads and closes the result.
     */
    public ResultSet getUserAccountByName(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getUserAccountByName");
        s.setString(1, userName);
        return s.executeQuery();
    }

    /**
     * Binds the role name.
     */
    public ResultSet getUserRoleByName(String roleName) throws SQLException{
        PreparedStatement s = getClearStatement("getUserRoleByName");
        s.setString(1, roleName);
        return s.executeQuery();        
    }

    
    /**
     * Binds category, then name, with no owner filter.
     */
    public ResultSet getApplicationResourceByName(String category, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourceByName");
        s.setString(1, category);
        s.setString(2, name);
        return s.executeQuery();
    }
    
    /**
     * Overload with an owner: category and name come first, and the owner is bound last at
     * placeholder 3 even though it is the first argument.
     */
    public ResultSet getApplicationResourceByName(String owner, String category, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourceByNameAndOwner");
        s.setString(1, category);
        s.setString(2, name);
        s.setString(3, owner);
        return s.executeQuery();
    }    
    
    /**
     * Binds the five values in declaration order. The count is discarded, so a failure appears
     * only as an SQLException.
     */
    public void addUserAccount(final String userName,
            final String userPassword, final String fullName,
            final String email, final boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("addUserAccount");
        s.setString(1, userName);
        s.setString(2, userPassword);
        s.setString(3, fullName);
        s.setString(4, email);
        s.setBoolean(5, isEnabled);
        s.executeUpdate();
    }

    /**
     * Binds the role name only; the count is discarded.
     */
    public void addUserRole(final String roleName) throws SQLException {
        PreparedStatement s = getClearStatement("addUserRole");
        s.setString(1, roleName);
        s.executeUpdate();
    }

    
    /**
     * Binds name, display name, client ID, category ID and owner in that order.
     */
    public void addApplicationResource(final String name,
            final String displayName, final String clientID, long categoryID,
            final String owner) throws SQLException {
        PreparedStatement s = getClearStatement("addAppResource");
        s.setString(1, name);
        s.setString(2, displayName);
        s.setString(3, clientID);
        s.setLong(4, categoryID);
        s.setString(5, owner);
        s.executeUpdate();
    }

    /**
     * Binds name and display name.
     */
    public void addCategory(final String name, final String displayName)
            throws SQLException {
        PreparedStatement s = getClearStatement("addCategory");
        s.setString(1, name);
        s.setString(2, displayName);
        s.executeUpdate();
    }

    /**
     * The permission type binds as a long at placeholder 3.
     */
    public void addPermission(final String name, final String displayName, long permissionType)
            throws SQLException {
        PreparedStatement s = getClearStatement("addPermission");
        s.setString(1, name);
        s.setString(2, displayName);
        s.setLong(3, permissionType);
        s.executeUpdate();
    }

    /**
     * Binds the action name only; getActionLastInsertID reads the resulting ID.
     */
    public void addAction(final String name) throws SQLException {
        PreparedStatement s = getClearStatement("addAction");
        s.setString(1, name);
        s.executeUpdate();
    }


    /**
     * The five new values come first; the account ID at placeholder 6 selects the row.
     */
    public boolean updateUserAccountByID(long userAccountID, final String userName,
            final String userPassword, final String fullName,
            final String email, final boolean isEnabled) throws SQLException {
          PreparedStatement s = getClearStatement("updateUserAccountByID");
          s.setString(1, userName);
          s.setString(2, userPassword);
          s.setString(3, fullName);
          s.setString(4, email);
          s.setBoolean(5, isEnabled);
          s.setLong(6, userAccountID);
          return intToBoolean(s.executeUpdate());
      }        

  /**
   * Like updateUserAccountByID but leaves out the password, so the account ID moves to placeholder
   * 5.
   */
  public boolean updateUserAccountNoPasswordByID(long userAccountID,
          final String userName, final String fullName,
            final String email, final boolean isEnabled) throws SQLException {
          PreparedStatement s = getClearStatement("updateUserAccountNoPasswordByID");
          s.setString(1, userName);
          s.setString(2, fullName);
          s.setString(3, email);
          s.setBoolean(4, isEnabled);
          s.setLong(5, userAccountID);
          return intToBoolean(s.executeUpdate());
      }        
        
        /**
         * Binds the role name first and the role ID second.
         */
        public boolean updateUserRoleByID(long userRoleID, final String roleName) throws SQLException{
        PreparedStatement s = getClearStatement("updateUserRoleByID");
        s.setString(1, roleName);
        s.setLong(2, userRoleID);        
        return intToBoolean(s.executeUpdate());                
    }

    /**
     * Binds five new values, then the resource ID at placeholder 6.
     */
    public boolean updateApplicationResourceByID(long appResourceID,
            final String name, final String displayName,
            final String clientID, long categoryID, final String owner)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateAppResourceByID");
        s.setString(1, name);
        s.setString(2, displayName);
        s.setString(3, clientID);
        s.setLong(4, categoryID);
        s.setString(5, owner);
        s.setLong(6, appResourceID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds name and display name, then the category ID at placeholder 3.
     */
    public boolean updateCategoryByID(long categoryID, final String name,
            final String displayName) throws SQLException {
        PreparedStatement s = getClearStatement("updateCategoryByID");
        s.setString(1, name);
        s.setString(2, displayName);
        s.setLong(3, categoryID);

        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by account name.
     */
    public boolean removeUserAccountByName(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("removeUserAccountByName");
        s.setString(1, userName);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by role name.
     */
    public boolean removeUserRoleByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("removeUserRoleByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Category and name together select the resource to delete.
     */
    public boolean removeApplicationResourceByName(String category, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("removeAppResourceByName");
        s.setString(1, category);
        s.setString(2, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by category name.
     */
    public boolean removeCategoryByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("removeCategoryByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Paged with no filter values.
     */
    public ResultSet getUserAccounts(long startIdx, long numResults) throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getUserAccounts",startIdx,numResults);
        return s.executeQuery();
    }

    /**
     * Paged with no filter values.
     */
    public ResultSet getUserRoles(long startIdx, long numResults) throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getUserRoles",startIdx,numResults);
        return s.executeQuery();
    }

    /**
     * Not paged; takes no parameters.
     */
    public ResultSet getAllUserRoles() throws SQLException {
        PreparedStatement s = getClearStatement("getAllUserRoles");
        return s.executeQuery();
    }    
    
    /**
     * Paged with no filter values.
     */
    public ResultSet getApplicationResources(long startIdx, long numResults) throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getAppResources",startIdx,numResults);
        return s.executeQuery();
    }

    /**
     * The owner overload sets placeholder 1 after paging is bound, replacing anything the helper
     * placed there.
     */
    public ResultSet getApplicationResources(String owner, long startIdx, long numResults) throws SQLException {
        PreparedStatement s = getLimitPreparedStatement("getAppResourcesByOwner",startIdx,numResults);
        s.setString(1, owner);        
        return s.executeQuery();
    }    
    
    
    /**
     * Binds the category name only.
     */
    public ResultSet getApplicationResourcesByCategoryName(String categoryName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourcesByCategoryName");
        s.setString(1, categoryName);
        return s.executeQuery();
    }

    /**
     * Binds the category name first and the owner second, reversed from the argument order.
     */
    public ResultSet getApplicationResourcesByCategoryName(String owner, String categoryName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourcesByCategoryNameAndOwner");
        s.setString(1, categoryName);
        s.setString(2, owner);        
        return s.executeQuery();
    }    
    
    /**
     * Deletes the role assignments of one account ID.
     */
    public boolean deleteAssignedRolesByUserAccountID(long userAccountID)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteAssignedRolesByUserAccountID");
        s.setLong(1, userAccountID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes the account assignments of one role ID.
     */
    public boolean deleteAssignedUserAccountsByRoleID(long userRoleID)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteAssignedUserAccountsByRoleID");
        s.setLong(1, userRoleID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by application resource ID.
     */
    public boolean deleteRolesbyAppResourceID(long appResourceID)
            throws SQLException {
        PreparedStatement s = getClearStatement("deleteRolesByAppResourceID");
        s.setLong(1, appResourceID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by category ID.
     */
    public boolean deleteRolesByCategoryID(long categoryID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteRolesByCategoryID");
        s.setLong(1, categoryID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Deletes by category ID under the permissions keyword.
     */
    public boolean deletePermissionsByCategoryID(long categoryID)
            throws SQLException {
        PreparedStatement s = getClearStatement("deletePermissionsByCategoryID");
        s.setLong(1, categoryID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds the account ID, then the role ID.
     */
    public boolean insertUserAccountAssignedRole(long userAccountID,
            long userRoleID) throws SQLException {
        PreparedStatement s = getClearStatement("insertUserAccountAssignedRole");
        s.setLong(1, userAccountID);
        s.setLong(2, userRoleID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds three IDs: resource, role, permission.
     */
    public boolean insertAppResourceAssignedRole(long appResourceID,
            long userRoleID, long permissionID) throws SQLException {
        PreparedStatement s = getClearStatement("insertAppResourceAssignedRole");
        s.setLong(1, appResourceID);
        s.setLong(2, userRoleID);
        s.setLong(3, permissionID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds three IDs: category, role, permission.
     */
    public boolean insertCategoryAssignedRole(long categoryID,
            long userRoleID, long permissionID) throws SQLException {
        PreparedStatement s = getClearStatement("insertCategoryAssignedRole");
        s.setLong(1, categoryID);
        s.setLong(2, userRoleID);
        s.setLong(3, permissionID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds the category ID, then the permission ID.
     */
    public boolean insertCategoryPermission(long categoryID, long permissionID)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertCategoryPermission");
        s.setLong(1, categoryID);
        s.setLong(2, permissionID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Binds the permission ID, then the action ID.
     */
    public boolean insertPermissionAssignedAction(long permissionID, long actionID)
            throws SQLException {
        PreparedStatement s = getClearStatement("insertPermissionAssignedAction");
        s.setLong(1, permissionID);
        s.setLong(2, actionID);
        return intToBoolean(s.executeUpdate());
    }


    /**
     * Binds the user name only.
     */
    public ResultSet getAssignedUserRolesByUserName(String userName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByUserName");
        s.setString(1, userName);
        return s.executeQuery();
    }    

    /**
     * Binds the category name only.
     */
    public ResultSet getAssignedUserRolesByCategoryName(String categoryName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByCategoryName");
        s.setString(1, categoryName);
        return s.executeQuery();
    }
    
    /**
     * Binds the role name only.
     */
    public ResultSet getAssignedUserAccountsByRoleName(String roleName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserAccountsByRoleName");
        s.setString(1, roleName);
        return s.executeQuery();
    }
    
    
    /**
     * Binds the category name, then the resource name.
     */
    public ResultSet getAssignedUserRolesByAppResourceName(String categoryName,
            String appResourceName) throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByAppResourceName");
        s.setString(1, categoryName);
        s.setString(2, appResourceName);
        return s.executeQuery();
    }

    /**
     * Binds three names: category, resource, action.
     */
    public ResultSet getAssignedUserRolesByAppResourceAndActionName(
            String categoryName, String appResourceName, String actionName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByAppResourceAndActionName");
        s.setString(1, categoryName);
        s.setString(2, appResourceName);
        s.setString(3, actionName);
        return s.executeQuery();
    }

    /**
     * Binds the category name, then the action name.
     */
    public ResultSet getAssignedUserRolesByCategoryAndActionName(
            String categoryName, String actionName) throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByCategoryAndActionName");
        s.setString(1, categoryName);
        s.setString(2, actionName);
        return s.executeQuery();
    }

    /**
     * Binds the permission name only.
     */
    public ResultSet getAssignedUserRolesByCategoryPermissionName(
            String permissionName) throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByCategoryPermissionName");
        s.setString(1, permissionName);
        return s.executeQuery();
    }

    /**
     * Binds the permission, category and resource names in argument order.
     */
    public ResultSet getAssignedUserRolesByResourcePermissionName(
            String permissionName, String categoryName, String resourceName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByResourcePermissionName");
        s.setString(1, permissionName);
        s.setString(2, categoryName);
        s.setString(3, resourceName);
        return s.executeQuery();
    }

    /**
     * Binds name and password at 1 and 2. The password string is passed exactly as received.
     */
    public ResultSet getUserAccountIDByNamePassword(String username,
            String userpassword) throws SQLException {
        PreparedStatement s = getClearStatement("getUserAccountIDByNamePassword");
        s.setString(1, username);
        s.setString(2, userpassword);
        return s.executeQuery();
    }
    
    /**
     * Binds the account name only.
     */
    public ResultSet getAssignedUserRolesByUserAccountName(
            String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByUserAccountName");
        s.setString(1, userName);
        return s.executeQuery();
    }  
    
    /**
     * Binds the account ID only.
     */
    public ResultSet getAssignedUserRolesByUserAccountID(long userAccountID) throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByUserAccountID");
        s.setLong(1, userAccountID);
        return s.executeQuery();
    }
    
    /**
     * Binds the client ID string only.
     */
    public ResultSet getAssignedUserRolesByClientID(String clientID)
            throws SQLException {
        PreparedStatement s = getClearStatement("getAssignedUserRolesByClientID");
        s.setString(1, clientID);
        return s.executeQuery();
    }      
    
    /**
     * The new password is placeholder 1, followed by the user name and the current password. The
     * update count is zero, and the result false, when the statement matches no row for that pair.
     */
    public boolean updateUserAccountPasswordByNamePassword(
            final String newPassword, final String userName,
            final String currentPassword) throws SQLException {
        PreparedStatement s = getClearStatement("updateUserAccountPasswordByNamePassword");
        s.setString(1, newPassword);
        s.setString(2, userName);
        s.setString(3, currentPassword);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * The new email comes first and the user name second.
     */
    public boolean updateUserAccountEmailByName(
            final String userName, final String newEmail) throws SQLException {
        PreparedStatement s = getClearStatement("updateUserAccountEmailByName");
        s.setString(1, newEmail);
        s.setString(2, userName);
        return intToBoolean(s.executeUpdate());
    }
    
    /*********************** Admin Console ***********************************/
    
    /*
     * Queued Jobs summary information
     */
    public ResultSet getNumQueuedJobs() throws SQLException {
        // Takes no parameters; the caller reads the count from the returned row.
        PreparedStatement s = getClearStatement("getNumQueuedJobs");
        return s.executeQuery();
    }    
    
    /*
     * Queue Jobs summary information limited to specified user
     */    
    public ResultSet getNumQueuedJobsByUser(String userName) throws SQLException {
        // Binds the user name only.
        PreparedStatement s = getClearStatement("getNumQueuedJobsByUser");
        s.setString(1, userName);
        return s.executeQuery();
    }

    
    /*
     * Running Jobs summary information
     */
    public ResultSet getNumRunningJobs() throws SQLException {
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getNumRunningJobs");
        return s.executeQuery();
    }    
    
    /*
     * Running Jobs summary information limited to specified user
     */    
    public ResultSet getNumRunningJobsByUser(String userName) throws SQLException {
        // Binds the user name only.
        PreparedStatement s = getClearStatement("getNumRunningJobsByUser");
        s.setString(1, userName);
        return s.executeQuery();
    }   
    
    /*
     * Completed Jobs summary information
     */
    public ResultSet getNumCompletedJobs() throws SQLException {
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getNumCompletedJobs");
        return s.executeQuery();
    }
    
    /*
     * Completed Jobs summary information limited to specified user
     */  
    public ResultSet getNumCompletedJobsByUser(String userName) throws SQLException {
        // Binds the user name only.
        PreparedStatement s = getClearStatement("getNumCompletedJobsByUser");
        s.setString(1, userName);
        return s.executeQuery();
    }        
    

    /*
     * Number of user accounts
     */
    public ResultSet getNumUserAccounts() throws SQLException {
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getNumUserAccounts");
        return s.executeQuery();
    }

    /*
     * Number of user roles
     */
    public ResultSet getNumUserRoles() throws SQLException {
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getNumUserRoles");
        return s.executeQuery();
    } 

    
    /*
     * Number of application resources
     */
    public ResultSet getNumAppResources() throws SQLException {
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getNumAppResources");
        return s.executeQuery();
    }      
    
    /*
     * Number of application resources owned by the specified user
     */    
    public ResultSet getNumAppResources(String owner) throws SQLException {
        // The owner overload binds the owner at placeholder 1 under the getNumAppResourcesByOwner
        // keyword.
        PreparedStatement s = getClearStatement("getNumAppResourcesByOwner");
        s.setString(1, owner);
        return s.executeQuery();
    }


    /*
     * Number of categories
     */
    public ResultSet getNumCategories() throws SQLException {
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getNumCategories");
        return s.executeQuery();
    }    
  
    /*
     * Result by jobid
     */   
    public ResultSet getJobResultByJobID(long jobID) throws SQLException {
        // Binds the job ID only.
        PreparedStatement s = getClearStatement("getJobResultByJobID");
        s.setLong(1, jobID);
        return  s.executeQuery();

    } 

   /*
    * Does this job exist in the database
    */
   public ResultSet getJobExistByJobIDAndUser(long jobID, String userName) throws SQLException {
       // The job ID and user name are bound twice, as 1/2 and again as 3/4.
       PreparedStatement s = getClearStatement("getJobExistByJobIDAndUser");
       s.setLong(1, jobID);
       s.setString(2, userName);
       s.setLong(3, jobID);
       s.setString(4, userName);
       return  s.executeQuery();
   }  

   /*
    * Get the user account associated with a given token
    */
   public ResultSet getTokenAccountByToken(String token) throws SQLException {
       // Binds the token string only.
       PreparedStatement s = getClearStatement("getTokenAccountByToken");
       s.setString(1, token);
       return  s.executeQuery();
   }

   /*
    * Get user token ID by name
    */
   public ResultSet getUserTokenIDByName(String name) throws SQLException {
       // Binds the name only.
       PreparedStatement s = getClearStatement("getUserTokenIDByName");
       s.setString(1, name);
       return  s.executeQuery();

   } 

   /*
    * Get user token by name
    */
   public ResultSet getUserToken(String userName) throws SQLException {
       // Binds the user name only.
       PreparedStatement s = getClearStatement("getUserToken");
       s.setString(1, userName);
       return  s.executeQuery();
   }
   
   /*
    * Get all user tokens
    */
   public ResultSet getAllUserTokens() throws SQLException {
       // Takes no parameters.
       PreparedStatement s = getClearStatement("getAllUserTokens");
       return  s.executeQuery();
   }
   
   /**
    * Insert a new user token row
    */
   public boolean insertUserToken(String userName,String token,String clientid,
		   long expirationtimeout,Timestamp expirationdate,
           Timestamp firsttokendate, Timestamp lasttokendate) throws SQLException {
       // Binds seven values in declaration order. The three Timestamps go straight to
       // setTimestamp, unlike the Date parameters elsewhere, which go through the null-aware
       // helper.
       PreparedStatement s = getClearStatement("insertUserToken");
       s.setString(1, userName);
       s.setString(2, token);
       s.setString(3, clientid);
       s.setLong(4, expirationtimeout);
       s.setTimestamp(5,expirationdate);
       s.setTimestamp(6,firsttokendate);
       s.setTimestamp(7,lasttokendate);
       return intToBoolean(s.executeUpdate());
   }
   
   /**
    * Update a user token entry
    * */
    public boolean updateUserToken(String userName,String token,String clientid,
		    long expirationtimeout,Timestamp expirationdate,
            Timestamp lasttokendate) throws SQLException {
    	// The five new values come first; the user name at placeholder 6 selects the row.
    	PreparedStatement s = getClearStatement("updateUserToken");
    	s.setString(1, token);
    	s.setString(2, clientid);
    	s.setLong(3, expirationtimeout);
    	s.setTimestamp(4,expirationdate);
    	s.setTimestamp(5,lasttokendate);
    	s.setString(6, userName);
    	return intToBoolean(s.executeUpdate());
    }
    
    /**
     * Remove the user token
     * */
    public boolean removeUserToken(String userName) throws SQLException {
    	// Deletes by user name.
    	PreparedStatement s = getClearStatement("removeUserToken");
    	s.setString(1, userName);
    	return intToBoolean(s.executeUpdate());
    }    

    /**
     * Get an LDAP server ID by name.
     * @param name
     *     The LDAP server name.
     * @return
     *     The query results.
     */
    public ResultSet getLdapServerIdByName(String name) throws SQLException {
        // Binds the name at placeholder 1; the caller closes the result.
        PreparedStatement s = getClearStatement("getLdapServerIdByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Add an LDAP server property.
     * @param name
     *     The LDAP server name.
     * @param key
     *     The property key.
     * @param value
     *     The property value.
     */
    private void addLdapServerProperty(String name,
                                       String key,
                                       String value) throws SQLException
    {
        // Binds through the varargs overload: key to 1, value to 2, server name to 3.
        PreparedStatement s = getClearStatement("addLdapServerProperty", key, value, name);
        s.executeUpdate();
    }

    /**
     * Add all of the LDAP server properties.
     * @param name
     *     The LDAP server name.
     * @param server
     *     The LDAP server.
     */
    private void addLdapServerProperties(String name,
                                         IFMELdapServer server)
            throws SQLException, FMEServerException
    {
        // Each search base becomes its own row under the key "base", so a server with three bases
        // writes three such rows.
        for (String base : server.getSearchBases()) {
            addLdapServerProperty(name, "base", base);
        }
        // Scheduled-sync settings are stored as text: "true" or "false", and the interval as
        // decimal digits.
        addLdapServerProperty(name, "syncEnabled", String.valueOf(server.getIsScheduledSyncEnabled()));
        addLdapServerProperty(name, "syncSeconds", String.valueOf(server.getScheduledSyncIntervalInSeconds()));
        // The other properties use the enum constant's toString as their key, which
        // getLdapServerProperties turns back with Property.valueOf.
        for (Map.Entry<IFMELdapServer.Property, String> entry : server.getProperties().entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue();
            // Only the SsoPassword property is encrypted before storage; other values are written
            // as given.
            if (entry.getKey() == IFMELdapServer.Property.SsoPassword) {
                value = FMEEncryption.encryptPassword(value);
            }
            addLdapServerProperty(name, key, value);
        }
    }
    
    /**
     * Add an LDAP server.
     * @param name
     *     The LDAP server name.
     * @param server
     *     The LDAP server.
     */
    public void addLdapServer(String name,
                              IFMELdapServer server) throws FMEServerException, SQLException {
        // Writes the main row first, then the property rows keyed by the same name. Properties are
        // written only if the main insert did not throw.
        PreparedStatement s = getClearStatement("addLdapServer");
        s.setString(1, name);
        s.setString(2, server.getHost());
        s.setInt(3, server.getPort());
        s.setString(4, server.getEncryption().toString());
        s.setString(5, server.getAuthentication().toString());
        s.setString(6, server.getSearchUser());
        // The search password is stored in the form that FMEEncryption.encryptPassword produces.
        s.setString(7, FMEEncryption.encryptPassword(server.getSearchPassword()));
        s.executeUpdate();
        addLdapServerProperties(name, server);
    }

    /**
     * Create an LDAP server object from a query result.
     * @param results
     *     The query results.
     * @return
     *     The LDAP server object.
     */
    private IFMELdapServer createLdapServer(ResultSet results) throws SQLException {
        // Columns are read by position. The getLdapServers, getSsoLdapServers and
        // getLdapServerByName statements must therefore return name, host, port, encryption,
        // authentication, user, password and last-sync time in that order.
        String name = results.getString(1);
        String host = results.getString(2);
        int port = results.getInt(3);
        // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for other
        // text, which would abort the whole read.
        IFMELdapServer.Encryption encryption = IFMELdapServer.Encryption.valueOf(results.getString(4));
        IFMELdapServer.Authentication authentication = IFMELdapServer.Authentication.valueOf(results.getString(5));
        String user = results.getString(6);
        String password = results.getString(7);
        Date lastSynchronized = results.getTimestamp(8);

        // Bases, sync settings and properties start empty; getLdapServerProperties fills them from
        // the property rows afterwards.
        List<String> bases = new ArrayList<>();
        boolean syncEnabled = false;
        int syncSeconds = 0;
        Map<IFMELdapServer.Property, String> properties = new HashMap<>();
        return new FMELdapServer(name, host, port, encryption, authentication, user, password,
                bases, syncEnabled, syncSeconds, lastSynchronized, properties);
    }

    /**
     * Get the LDAP server properties.
     * @param server
     *     The LDAP server.
     */
    private void getLdapServerProperties(IFMELdapServer server) throws SQLException {
        // The varargs overload binds the server name at placeholder 1. The result set is closed by
        // try-with-resources even if a key fails to parse.
        PreparedStatement s = getClearStatement("getLdapServerPropertiesByName", server.getName());
        try (ResultSet results = s.executeQuery()) {
            while (results.next()) {
                String key = results.getString(1);
                String value = results.getString(2);
                // A null value is treated as an empty string before it is dispatched.
                if (value == null) {
                    value = "";
                }
                // "base", "syncEnabled" and "syncSeconds" are the keys addLdapServerProperties
                // writes itself; any other key must be an IFMELdapServer.Property constant name.
                switch (key) {
                case "base":
                    server.addSearchBase(value);
                    break;
                case "syncEnabled":
                    // Boolean.parseBoolean gives true only for "true", ignoring case, so "yes" or
                    // "" both read as false.
                    server.setIsScheduledSyncEnabled(Boolean.parseBoolean(value));
                    break;
                case "syncSeconds":
                    server.setScheduledSyncIntervalInSeconds(Integer.parseInt(value));
                    break;
                default:
                    // Property.valueOf throws IllegalArgumentException for a key that is not a
                    // constant name, and that ends the loop.
                    IFMELdapServer.Property property = IFMELdapServer.Property.valueOf(key);
                    server.addProperty(property, value);
                }
            }
        }
    }

    /**
     * Get all the LDAP servers.
     * @return
     *     The LDAP servers.
     */
    public List<IFMELdapServer> getLdapServers() throws FMEServerException, SQLException {
        // All servers are read, and their result set closed, before any property query runs, so
        // the two queries never have open results at the same time on this connection.
        List<IFMELdapServer> servers = new ArrayList<>();
        PreparedStatement s = getClearStatement("getLdapServers");
        try (ResultSet results = s.executeQuery()) {
            while (results.next()) {
                servers.add(createLdapServer(results));
            }
        }
        // Runs one property query per server, so N servers cost N + 1 queries in total.
        for (IFMELdapServer server : servers) {
            getLdapServerProperties(server);
        }
        return servers;
    }

    /**
     * Get the first LDAP server returned by a query.
     * @param s
     *     The database query statement.
     * @return
     *     The LDAP server, or null if the query returned no rows.
     */
    private IFMELdapServer getLdapServer(PreparedStatement s) throws FMEServerException, SQLException {
        // Shared by getSsoLdapServer and getLdapServerByName. Only the first row becomes a server;
        // later rows are ignored.
        IFMELdapServer server;
        try (ResultSet results = s.executeQuery()) {
            // With no row the method returns null without running a property query.
            if (!results.next()) {
                return null;
            }
            server = createLdapServer(results);
        }
        getLdapServerProperties(server);
        return server;
    }

    /**
     * Get the single sign-on LDAP server.
     * @return
     *     The single sign-on LDAP server
     */
    public IFMELdapServer getSsoLdapServer() throws FMEServerException, SQLException {
        // The statement is run with no parameters. If it returns several rows, only the first
        // becomes the result.
        PreparedStatement s = getClearStatement("getSsoLdapServers");
        return getLdapServer(s);
    }

    /**
     * Get an LDAP server by name.
     * @param name
     *     The LDAP server name.
     * @return
     *     The LDAP server.
     */
    public IFMELdapServer getLdapServerByName(String name) throws FMEServerException, SQLException {
        // Binds the name through the varargs overload. It returns null when no row matches.
        PreparedStatement s = getClearStatement("getLdapServerByName", name);
        return getLdapServer(s);
    }

    /**
     * Update an LDAP server's properties.
     * @param server
     *     The LDAP server.
     */
    private void updateLdapServerProperties(IFMELdapServer server) throws SQLException, FMEServerException
    {
        // Property rows are replaced rather than merged: the removeLdapServerPropertiesByName
        // statement runs for the name, then the current values are written again.
        PreparedStatement s = getClearStatement("removeLdapServerPropertiesByName", server.getName());
        s.executeUpdate();
        // Re-adding goes through addLdapServerProperties, so SsoPassword is encrypted again on
        // this path.
        addLdapServerProperties(server.getName(), server);
    }

    /**
     * Update an LDAP server.
     * @param name
     *     The original LDAP server name.
     * @param server
     *     The new LDAP server.
     */
    public void updateLdapServer(String name,
                                 IFMELdapServer server) throws FMEServerException, SQLException {
        // The original name selects the main row at placeholder 7. The six values before it follow
        // addLdapServer's order, minus the name.
        PreparedStatement s = getClearStatement("updateLdapServerByName");
        s.setString(1, server.getHost());
        s.setInt(2, server.getPort());
        s.setString(3, server.getEncryption().toString());
        s.setString(4, server.getAuthentication().toString());
        s.setString(5, server.getSearchUser());
        // The search password is encrypted here, as in addLdapServer.
        s.setString(6, FMEEncryption.encryptPassword(server.getSearchPassword()));
        s.setString(7, name);
        s.executeUpdate();
        // The properties are then rewritten under server.getName().
        updateLdapServerProperties(server);
    }

    /**
     * Update the time at which an LDAP server was last synchronized with the database.
     * @param name
     *     The LDAP server name.
     */
    public void updateLdapServerLastSynchronized(String name) throws SQLException {
        // Stamps the current JVM clock time rather than a value the caller supplies.
        PreparedStatement s = getClearStatement("updateLdapServerLastSynchronizedByName");
        setTimestamp(s, 1, new Date());
        s.setString(2, name);
        s.executeUpdate();
    }

    /**
     * Remove an LDAP server.
     * @param name
     *     The LDAP server name.
     */
    public void removeLdapServer(String name) throws SQLException {
        // Binds the name through the varargs overload. No count is returned, so a name that
        // matches nothing passes silently.
        PreparedStatement s = getClearStatement("removeLdapServerByName", name);
        s.executeUpdate();
    }

    /**
     * Get a prepared statement with the given arguments.
     * @param keyword
     *     The query.
     * @param arguments
     *     The arguments to the query.
     * @return
     *     The prepared statement.
     */
    private PreparedStatement getClearStatement(String keyword, String... arguments)
            throws SQLException
    {
        // Resolves to the single-argument getClearStatement, not to itself, because Java prefers a
        // fixed-arity match over varargs.
        PreparedStatement s = getClearStatement(keyword);
        // Arguments bind as strings to placeholders 1, 2, 3 and so on, in the order given. With no
        // arguments this is just the cleared statement.
        for (int i = 0; i < arguments.length; ++i) {
            s.setString(i + 1, arguments[i]);
        }
        return s;
    }

    /**
     * Add a link between an FME Server user account and an LDAP user.
     * @param userAccountName
     *     The FME Server user account name.
     * @param serverName
     *     The LDAP server name.
     * @param distinguishedName
     *     The LDAP user's distinguished name.
     * @param authenticationId
     *     The LDAP user's authentication ID.
     */
    public void addLdapUserLink(String userAccountName,
                                String serverName,
                                String distinguishedName,
                                String authenticationId) throws SQLException {
        // The bind order differs from the signature: distinguished name, authentication ID,
        // account name, then server name.
        PreparedStatement s = getClearStatement("addLdapUserLink",
                                                distinguishedName, authenticationId,
                                                userAccountName, serverName);
        s.executeUpdate();
    }

    /**
     * Update a link between an FME Server user account and an LDAP user.
     * @param accountID
     *     The original FME Server user account ID.
     * @param serverID
     *     The new LDAP server ID.
     * @param distinguishedName
     *     The new LDAP user's distinguished name.
     * @param authenticationId
     *     The new LDAP user's authentication ID.
     */
    public void updateLdapUserLinkByUserAccountID(long accountID,
                                                  long serverID,
                                                  String distinguishedName,
                                                  String authenticationId) throws SQLException {
        // Binds the server ID first and the account ID last, with the two LDAP strings between
        // them.
        PreparedStatement s = getClearStatement("updateLdapUserLinkByUserAccountID");
        s.setLong(1, serverID);
        s.setString(2, distinguishedName);
        s.setString(3, authenticationId);
        s.setLong(4, accountID);
        s.executeUpdate();
    }

    /**
     * Remove a link between an FME Server user account and an LDAP user.
     * @param accountID
     *     The FME Server user account ID.
     */
    public void removeLdapUserLinkByUserAccountID(long accountID) throws SQLException {
        // Deletes by account ID.
        PreparedStatement s = getClearStatement("removeLdapUserLinkByUserAccountID");
        s.setLong(1, accountID);
        s.executeUpdate();
    }

    /**
     * Get information about a link between an FME Server user account and an LDAP user.
     * @param userAccountName
     *     The FME Server user account name.
     * @return
     *     The query results.
     */
    public ResultSet getLdapUserLink(String userAccountName) throws SQLException {
        // Binds the account name through the varargs overload.
        PreparedStatement s = getClearStatement("getLdapUserLink", userAccountName);
        return s.executeQuery();
    }

    /**
     * Get information about an LDAP user mapped to an FME server account.
     * @param serverName
     *     The LDAP server name.
     * @param distinguishedName
     *     The LDAP user's distinguished name.
     * @return
     *     The query results.
     */
    public ResultSet getLdapUserLinkByDistinguishedName(String serverName,
                                                        String distinguishedName) throws SQLException {
        // Binds the server name first, then the distinguished name.
        PreparedStatement s = getClearStatement("getLdapUserLinkByDistinguishedName",
                                                serverName, distinguishedName);
        return s.executeQuery();
    }

    /**
     * Get the user account name for the user with the given authentication ID.
     * @param serverName
     *     The LDAP server.
     * @param authenticationId
     *     The user's authentication ID.
     * @return
     *     The query results.
     */
    public ResultSet getUserAccountNameByAuthenticationId(String serverName,
                                                          String authenticationId) throws SQLException {
        // Binds the server name first, then the authentication ID.
        PreparedStatement s = getClearStatement("getUserAccountNameByAuthenticationId",
                                                serverName, authenticationId);
        return s.executeQuery();
    }

    /**
     * Get the user account name for all users linked to the given LDAP server.
     * @param serverName
     *     The LDAP server.
     * @return
     *     The query results.
     */
    public ResultSet getUserAccountNamesByLdapServer(String serverName) throws SQLException {
        // Binds the server name only.
        PreparedStatement s = getClearStatement("getUserAccountNamesByLdapServer", serverName);
        return s.executeQuery();
    }

    /**
     * Add a link between an FME Server user role and an LDAP group.
     * @param userRoleName
     *     The FME Server user role name.
     * @param serverName
     *     The LDAP server name.
     * @param distinguishedName
     *     The LDAP group's distinguished name.
     */
    public void addLdapRoleLink(String userRoleName,
                                String serverName,
                                String distinguishedName) throws SQLException {
        // Binds the distinguished name, role name and server name, in that order.
        PreparedStatement s = getClearStatement("addLdapRoleLink",
                                                distinguishedName,
                                                userRoleName,
                                                serverName);
        s.executeUpdate();
    }

    /**
     * Update a link between an FME Server user role and an LDAP group.
     * @param roleID
     *     The original FME Server user role ID.
     * @param serverID
     *     The new LDAP server ID.
     * @param distinguishedName
     *     The new LDAP group's distinguished name.
     */
    public void updateLdapRoleLinkByRoleID(long roleID,
                                           long serverID,
                                           String distinguishedName) throws SQLException {
        // Binds the server ID, then the distinguished name, then the role ID as the row key.
        PreparedStatement s = getClearStatement("updateLdapRoleLinkByRoleID");
        s.setLong(1, serverID);
        s.setString(2, distinguishedName);
        s.setLong(3, roleID);
        s.executeUpdate();
    }

    /**
     * Remove a link between an FME Server user role and an LDAP group.
     * @param roleID
     *     The FME Server user role ID.
     */
    public void removeLdapRoleLinkByRoleID(long roleID) throws SQLException {
        // Deletes by role ID.
        PreparedStatement s = getClearStatement("removeLdapRoleLinkByRoleID");
        s.setLong(1, roleID);
        s.executeUpdate();
    }

    /**
     * Get information about a link between an FME Server user role and an LDAP group.
     * @param userRoleName
     *     The FME Server user role name.
     * @return
     *     The query results.
     */
    public ResultSet getLdapRoleLink(String userRoleName) throws SQLException {
        // Binds the role name through the varargs overload.
        PreparedStatement s = getClearStatement("getLdapRoleLink", userRoleName);
        return s.executeQuery();
    }

    /**
     * Get information about an LDAP group mapped to an FME server role.
     * @param serverName
     *     The LDAP server name.
     * @param distinguishedName
     *     The LDAP group's distinguished name.
     * @return
     *     The query results.
     */
    public ResultSet getLdapRoleLinkByDistinguishedName(String serverName,
                                                        String distinguishedName) throws SQLException {
        // Binds the server name first, then the distinguished name.
        PreparedStatement s = getClearStatement("getLdapRoleLinkByDistinguishedName",
                                                serverName, distinguishedName);
        return s.executeQuery();
    }

    /**
     * Get the role names of user groups for the given LDAP server.
     * @param serverName
     *     The LDAP server.
     * @return
     *     The query results.
     */
    public ResultSet getUserRoleNamesByLdapServer(String serverName) throws SQLException {
        // Binds the server name only.
        PreparedStatement s = getClearStatement("getUserRoleNamesByLdapServer", serverName);
        return s.executeQuery();
    }

    /**
     * Binds the user name through the varargs overload.
     */
    public ResultSet getUserAccountIsEnabledByName(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getUserAccountIsEnabledByName", userName);
        return s.executeQuery();
    }

    /**
     * The flag is placeholder 1 and the user name placeholder 2; the count is discarded.
     */
    public void setUserAccountIsEnabledByName(String userName, boolean enabled) throws SQLException {
        PreparedStatement s = getClearStatement("updateUserAccountIsEnabledByName");
        s.setBoolean(1, enabled);
        s.setString(2, userName);
        s.executeUpdate();
    }

    public ResultSet getScheduleTaskIDByName(String failoverOwner, String category, String name) throws SQLException {
        // Owner, category and name together identify a schedule task.
        PreparedStatement s = getClearStatement("getScheduleTaskIDByName");
        s.setString(1, failoverOwner);
        s.setString(2, category);
        s.setString(3, name);
        return s.executeQuery();
    }

    public void addScheduleTask(final String failoverOwner, final String category, final String name, final String description,
            final String userID, final String userroles, final String transformation_request, final Date starttime,
            final Date endtime, final String cronexpression, final String intervalunit, int repeatinterval,
            final boolean isEnabled, final String nid) throws SQLException {
        // Binds 14 values. The start time defaults to now, the end time may be SQL NULL, and nid
        // is last.
        PreparedStatement s = getClearStatement("addScheduleTask");
        // A missing start time becomes the current time, so a task added without one is stored as
        // starting at the moment of the call.
        Timestamp dbStartTime = starttime == null ? new Timestamp(System.currentTimeMillis()) : new Timestamp(
                starttime.getTime());
        // A missing end time stays null and is bound as SQL NULL below.
        Timestamp dbEndTime = endtime == null ? null : new Timestamp(endtime.getTime());
        s.setString(1, failoverOwner);
        s.setString(2, category);
        s.setString(3, name);
        s.setString(4, description);
        s.setString(5, userID);
        s.setString(6, userroles);
        s.setString(7, transformation_request);
        s.setTimestamp(8, dbStartTime);
        if (dbEndTime != null) {
            s.setTimestamp(9, dbEndTime);
        } else {
            s.setNull(9, java.sql.Types.TIMESTAMP);
        }
        s.setString(10, cronexpression);
        s.setString(11, intervalunit);
        s.setInt(12, repeatinterval);
        s.setBoolean(13, isEnabled);
        s.setString(14, nid);
        s.executeUpdate();
    }

    public void updateScheduleTask(final String failoverOwner, final String category, final String name, final String description,
            final String userID, final String userroles, final String transformation_request, final Date starttime,
            final Date endtime, final String cronexpression, final String intervalunit, int repeatinterval,
            final boolean isEnabled) throws SQLException {
        // The three key fields are bound last, at 11 to 13, after the ten values being written.
        // Unlike addScheduleTask there is no nid.
        PreparedStatement s = getClearStatement("updateScheduleTask");
        // As in addScheduleTask, a null start time is replaced by the current time, so an update
        // without one overwrites the stored start.
        Timestamp dbStartTime = starttime == null ? new Timestamp(System.currentTimeMillis()) : new Timestamp(
                starttime.getTime());
        Timestamp dbEndTime = endtime == null ? null : new Timestamp(endtime.getTime());
        s.setString(1, description);
        s.setString(2, userID);
        s.setString(3, userroles);
        s.setString(4, transformation_request);
        s.setTimestamp(5, dbStartTime);
        if (dbEndTime != null) {
            s.setTimestamp(6, dbEndTime);
        } else {
            s.setNull(6, java.sql.Types.TIMESTAMP);
        }
        s.setString(7, cronexpression);
        s.setString(8, intervalunit);
        s.setInt(9, repeatinterval);
        s.setBoolean(10, isEnabled);
        s.setString(11, failoverOwner);
        s.setString(12, category);
        s.setString(13, name);
        s.executeUpdate();
    }

    public boolean removeScheduleTaskByName(String failoverOwner, String category, String name) throws SQLException {
        // Deletes by the owner, category and name triple.
        PreparedStatement s = getClearStatement("removeScheduleTaskByName");
        s.setString(1, failoverOwner);
        s.setString(2, category);
        s.setString(3, name);
        return intToBoolean(s.executeUpdate());
    }

    public boolean disableScheduleTaskByName(String failoverOwner, String category, String name) throws SQLException {
        // Binds false at placeholder 1, followed by the key triple.
        PreparedStatement s = getClearStatement("disableScheduleTaskByName");
        s.setBoolean(1, false);
        s.setString(2, failoverOwner);
        s.setString(3, category);
        s.setString(4, name);
        return intToBoolean(s.executeUpdate());
    }

    public ResultSet getScheduleTaskByName(String failoverOwner, String category, String name) throws SQLException {
        // Binds the key triple in order.
        PreparedStatement s = getClearStatement("getScheduleTaskByName");
        s.setString(1, failoverOwner);
        s.setString(2, category);
        s.setString(3, name);
        return s.executeQuery();
    }

    public ResultSet getScheduleTaskCategories(String failoverOwner) throws SQLException {
        // Binds the owner only.
        PreparedStatement s = getClearStatement("getScheduleTaskCategories");
        s.setString(1, failoverOwner);
        return s.executeQuery();
    }

    public ResultSet getScheduleTasksByCategory(String failoverOwner, String category, String userName) throws SQLException {
        // Seven placeholders: owner, category and user, then owner, category and user again, then
        // the user a third time.
        PreparedStatement s = getClearStatement("getScheduleTasksByCategory");
        s.setString(1, failoverOwner);
        s.setString(2, category);
        s.setString(3, userName);
        s.setString(4, failoverOwner);
        s.setString(5, category);
        s.setString(6, userName);
        s.setString(7, userName);
        return s.executeQuery();
    }

    public ResultSet getAllScheduleTasks(String failoverOwner) throws SQLException {
        // Binds the owner only.
        PreparedStatement s = getClearStatement("getAllScheduleTasks");
        s.setString(1, failoverOwner);
        return s.executeQuery();
    }

    public ResultSet getScheduleTasksByUser(String failoverOwner, String userName, long startIdx, long numResults) throws SQLException {
        // Passes seven filter values; getLimitPreparedStatement assigns them in this order to the
        // statement's VALUE placeholders.
        PreparedStatement s = getLimitPreparedStatement("getScheduleTasksByUser", startIdx, numResults,
                failoverOwner, userName, userName,
                failoverOwner, userName, userName, userName);
        return s.executeQuery();
    }

    public ResultSet getNumScheduleTasksByUser(String failoverOwner, String userName) throws SQLException {
        // Not paged; owner and user are bound twice, with the user repeated at 6 and 7.
        PreparedStatement s = getClearStatement("getNumScheduleTasksByUser");
        s.setString(1, failoverOwner);
        s.setString(2, userName);
        s.setString(3, userName);
        s.setString(4, failoverOwner);
        s.setString(5, userName);
        s.setString(6, userName);
        s.setString(7, userName);
        return s.executeQuery();
    }

    public ResultSet getScheduleTasksByOwner(String failoverOwner, String userName, long startIdx, long numResults) throws SQLException {
        // Passes five filter values: owner, user, owner, user, user.
        PreparedStatement s = getLimitPreparedStatement("getScheduleTasksByOwner", startIdx, numResults,
                failoverOwner, userName, failoverOwner, userName, userName);
        return s.executeQuery();
    }

    public ResultSet getNumScheduleTasksByOwner(String failoverOwner, String userName) throws SQLException {
        // Binds the owner and the user.
        PreparedStatement s = getClearStatement("getNumScheduleTasksByOwner");
        s.setString(1, failoverOwner);
        s.setString(2, userName);
        return s.executeQuery();
    }

    public ResultSet getScheduleTasks(String failoverOwner, String userName, long startIdx, long numResults) throws SQLException {
        // Uses the same five-value pattern as getScheduleTasksByOwner under the getScheduleTasks
        // keyword.
        PreparedStatement s = getLimitPreparedStatement("getScheduleTasks", startIdx, numResults, 
                failoverOwner, userName, failoverOwner, userName, userName);
        return s.executeQuery();
    }

    public ResultSet getNumScheduleTasks(String failoverOwner, String userName) throws SQLException {
        // Not paged; binds the same five values directly to placeholders 1 to 5.
        PreparedStatement s = getClearStatement("getNumScheduleTasks");
        s.setString(1, failoverOwner);
        s.setString(2, userName);
        s.setString(3, failoverOwner);
        s.setString(4, userName);
        s.setString(5, userName);
        return s.executeQuery();
    }

    /**
     * Get the prepared statement for the given keyword from the current connection, with its parameters cleared.
     * 
     * @param keyword
     *            The known keyword contained in the appropriate resource bundle.
     * @return SQL statement that has been cleared with the clearParameters() method.
     * @throws SQLException
     */
    public PreparedStatement getClearStatement(String keyword) throws SQLException {
        // The statement comes from the connection this instance holds, so the call checks one out
        // if none is held and ties the statement to the current transaction.
        PreparedStatement s = getFMEDBConnection().getPreparedStatement(keyword);

        // sanity check that we don't already have paramaters bound
        s.clearParameters();

        return s;
    }
    
    public ResultSet getApplicationResourceCategories() throws SQLException {
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getAppResourceCategories");
        return s.executeQuery();
    }

    public ResultSet getApplicationResourceCategory(String categoryName)
            throws SQLException {
        // Binds the category name only.
        PreparedStatement s = getClearStatement("getAppResourceCategoryByName");
        s.setString(1, categoryName);
        return s.executeQuery();
    }

    public ResultSet getCategoryIDByName(String name) throws SQLException {
        // Binds the category name only.
        PreparedStatement s = getClearStatement("getCategoryIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    public ResultSet getResourcePermissionsByCategoryName(String categoryName)
            throws SQLException {
        // Binds the category name only.
        PreparedStatement s = getClearStatement("getResourcePermissionsByCategoryName");
        s.setString(1, categoryName);
        return s.executeQuery();
    }

    public ResultSet getCategoryPermissionsByCategoryName(String categoryName)
            throws SQLException {
        // Binds the category name only.
        PreparedStatement s = getClearStatement("getCategoryPermissionsByCategoryName");
        s.setString(1, categoryName);
        return s.executeQuery();
    }

    public ResultSet getCategoryPermissionIDs() throws SQLException { 
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getCategoryPermissionIDs");
        return s.executeQuery();
    }
    
    // Get a list of permission names associated with a specific app resource id and role id combination
    public ResultSet getPermissionNamesByAppResourceAndRoleID(long appResourceID, long roleID) throws SQLException {
        // Binds the resource ID, then the role ID.
        PreparedStatement s = getClearStatement("getPermissionNamesByAppResourceAndRoleID");
        s.setLong(1,appResourceID);
        s.setLong(2,roleID);
        return s.executeQuery();
    }
    
    // Get a list of permission names associated with a category and role id
    public ResultSet getPermissionNamesByCategoryAndRoleID(long categoryID, long roleID) throws SQLException {
        // Binds the category ID, then the role ID.
        PreparedStatement s = getClearStatement("getPermissionNamesByCategoryAndRoleID");
        s.setLong(1,categoryID);
        s.setLong(2,roleID);
        return s.executeQuery();
    }    
    
    public ResultSet getPermissionsByType(long permissionType) throws SQLException { 
        // Binds the permission type as a long.
        PreparedStatement s = getClearStatement("getPermissionsByType");
        s.setLong(1,permissionType);
        return s.executeQuery();
    }
    
    public void insertTopic(final String name, String description)
            throws SQLException {
        // Binds name and description; the count is discarded.
        PreparedStatement s = getClearStatement("insertTopic");
        s.setString(1, name);
        s.setString(2, description);
        s.executeUpdate();       
    }

    public boolean updateTopicByID(long topicID, final String name,
            final String description) throws SQLException {
        // Binds name and description, then the topic ID as the key.
        PreparedStatement s = getClearStatement("updateTopicByID");
        s.setString(1, name);
        s.setString(2, description);
        s.setLong(3, topicID);
        return intToBoolean(s.executeUpdate());
    }
    
    public boolean deleteTopicByName(final String name) throws SQLException {
        // Deletes by topic name.
        PreparedStatement s = getClearStatement("deleteTopicByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }    

    public ResultSet getTopicIDByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getTopicIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    public ResultSet getTopicByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getTopicByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    public ResultSet getTopics(String userName, long startIdx, long numResults) throws SQLException {
        // Paging is bound first. userName then fills placeholders 1 to 3, replacing anything the
        // helper placed there.
        PreparedStatement s = getLimitPreparedStatement("getTopics", startIdx, numResults);
        s.setString(1, userName);
        s.setString(2, userName);
        s.setString(3, userName);
        return s.executeQuery();
    }
    
    public ResultSet getNumTopics(String userName) throws SQLException {
        // Not paged; binds userName to placeholders 1 to 3.
        PreparedStatement s = getClearStatement("getNumTopics");
        s.setString(1, userName);
        s.setString(2, userName);
        s.setString(3, userName);
        return s.executeQuery();
    }

    public ResultSet getTopicsByOwner(String userName, long startIdx, long numResults) throws SQLException {
        // The owner is set on placeholder 1 after paging.
        PreparedStatement s = getLimitPreparedStatement("getTopicsByOwner", startIdx, numResults);
        s.setString(1, userName);
        return s.executeQuery();
    }

    public ResultSet getNumTopicsByOwner(String userName) throws SQLException {
        // Binds the owner name only.
        PreparedStatement s = getClearStatement("getNumTopicsByOwner");
        s.setString(1, userName);
        return s.executeQuery();
    }
    
    public void insertSubscription(long subscriberID, String subscriptionName)
            throws SQLException {
        // Binds the subscriber ID, then the subscription name.
        PreparedStatement s = getClearStatement("insertSubscription");
        s.setLong(1, subscriberID);
        s.setString(2, subscriptionName);
        s.executeUpdate();       
    }

    public boolean updateSubscriptionByID(long subscriptionID, long subscriberID,
            final String subscriptionName) throws SQLException {
        // Binds the subscriber ID and name, then the subscription ID as the key.
        PreparedStatement s = getClearStatement("updateSubscriptionByID");
        s.setLong(1, subscriberID);        
        s.setString(2, subscriptionName);
        s.setLong(3, subscriptionID);
        return intToBoolean(s.executeUpdate());
    }
        
    public boolean deleteSubscriptionByName(String name) throws SQLException {
        // Deletes by subscription name.
        PreparedStatement s = getClearStatement("deleteSubscriptionByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }    
    
    public ResultSet getSubscriptionIDByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getSubscriptionIDByName");
        s.setString(1, name);
        return s.executeQuery();
    } 
    
    public ResultSet getNumSubscriptions(String userName) throws SQLException {
        // Binds userName to placeholders 1 to 3.
        PreparedStatement s = getClearStatement("getNumSubscriptions");
        s.setString(1, userName);
        s.setString(2, userName);
        s.setString(3, userName);
        return s.executeQuery();
    }

    public ResultSet getSubscriptionByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getSubscriptionByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    public ResultSet getSubscriptions(String userName, long startIdx, long numResults) throws SQLException {
        // Paged; userName then fills placeholders 1 to 3.
        PreparedStatement s = getLimitPreparedStatement("getSubscriptions", startIdx, numResults);
        s.setString(1, userName);
        s.setString(2, userName);
        s.setString(3, userName);
        return s.executeQuery();
    }
   
    public ResultSet getSubscriptionsByOwner(String userName, long startIdx, long numResults) throws SQLException {
        // The owner is set on placeholder 1 after paging.
        PreparedStatement s = getLimitPreparedStatement("getSubscriptionsByOwner", startIdx, numResults);
        s.setString(1, userName);
        return s.executeQuery();
    }   
    
    public ResultSet getNumSubscriptionsByOwner(String userName) throws SQLException {
        // Binds the owner name only.
        PreparedStatement s = getClearStatement("getNumSubscriptionsByOwner");
        s.setString(1, userName);
        return s.executeQuery();
    }
 
   
    public ResultSet getSubscriptionTopic(long subscriptionID, long topicID,
            long type) throws SQLException {
        // Binds three longs: subscription ID, topic ID and type.
        PreparedStatement s = getClearStatement("getSubscriptionTopicBySubscriptionAndTopicID");        
        s.setLong(1, subscriptionID);
        s.setLong(2, topicID);
        s.setLong(3, type);
        return s.executeQuery();
    }

    public void insertSubscriptionTopic(long subscriptionID, long topicID,
            long type) throws SQLException {
        // Same three longs as getSubscriptionTopic; the count is discarded.
        PreparedStatement s = getClearStatement("insertSubscriptionTopic");  
        s.setLong(1, subscriptionID);
        s.setLong(2, topicID);
        s.setLong(3, type);
        s.executeUpdate();         
    }

    public boolean deleteSubscriptionTopicsByID(long subscriptionID) throws SQLException {
        // Deletes by subscription ID.
        PreparedStatement s = getClearStatement("deleteSubscriptionTopicsByID");
        s.setLong(1, subscriptionID);
        return intToBoolean(s.executeUpdate());
    }    
     
    public ResultSet getTopicsBySubscriptionID(long subscriptionID) throws SQLException { 
        // Binds the subscription ID only.
        PreparedStatement s = getClearStatement("getTopicsBySubscriptionID");  
        s.setLong(1,subscriptionID);
        return s.executeQuery();
    }   
       
    public void insertSubscriptionProp(long subscriptionID, String category,
            final String propname, final String propvalue, final String propattribs) throws SQLException {
        // Binds the five-value property layout, keyed by subscription ID.
        PreparedStatement s = getClearStatement("insertSubscriptionProp");  
        s.setLong(1, subscriptionID);
        s.setString(2, category);
        s.setString(3,propname);
        s.setString(4,propvalue);
        s.setString(5, propattribs);
        s.executeUpdate();         
    }

    public boolean deleteSubscriptionPropsByID(long subscriptionID) throws SQLException {
        // Deletes by subscription ID.
        PreparedStatement s = getClearStatement("deleteSubscriptionPropsByID");
        s.setLong(1, subscriptionID);
        return intToBoolean(s.executeUpdate());
    }
  
    public ResultSet getSubscriptionPropsByID(long subscriptionID) throws SQLException {     
        // Binds the subscription ID only.
        PreparedStatement s = getClearStatement("getSubscriptionPropsByID");  
        s.setLong(1,subscriptionID);
        return s.executeQuery();
    }

    public ResultSet getSubscriptionProps() throws SQLException {     
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getSubscriptionProps");  
        return s.executeQuery();
    }

    public boolean updateSubscriptionPropValueByID(final String propValue, long subscriptionPropID)
            throws SQLException {
        // The value comes first; the property row ID at placeholder 2 selects the row.
        PreparedStatement s = getClearStatement("updateSubscriptionPropValueByID");
        s.setString(1,propValue);
        s.setLong(2, subscriptionPropID);
        return intToBoolean(s.executeUpdate());
    }
    
    public void insertSubscriber(final String name, final String displayName)
            throws SQLException {
        // Binds name and display name.
        PreparedStatement s = getClearStatement("insertSubscriber");
        s.setString(1, name);
        s.setString(2, displayName);
        s.executeUpdate();       
    }

    public boolean updateSubscriberByID(long SubscriberID,
            final String name, final String displayName) throws SQLException {
        // Binds name and display name, then the subscriber ID.
        PreparedStatement s = getClearStatement("updateSubscriberByID");
        s.setString(1, name);        
        s.setString(2, displayName);
        s.setLong(3, SubscriberID);
        return intToBoolean(s.executeUpdate());
    }
        
    public boolean deleteSubscriberByName(String name) throws SQLException {
        // Deletes by subscriber name.
        PreparedStatement s = getClearStatement("deleteSubscriberByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }    
    
    public ResultSet getSubscriberIDByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getSubscriberIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    public ResultSet getNumSubscribers() throws SQLException {
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getNumSubscribers");        
        return s.executeQuery();
    }    
    
    public ResultSet getSubscriberByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getSubscriberByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    public ResultSet getSubscriberNameByID(long subscriberID) throws SQLException {
        // Binds the subscriber ID only.
        PreparedStatement s = getClearStatement("getSubscriberNameByID");
        s.setLong(1, subscriberID);
        return s.executeQuery();
    }    

    public ResultSet getSubscribers(long startIdx, long numResults) throws SQLException {
        // Paged with no filter values.
        PreparedStatement s = getLimitPreparedStatement("getSubscribers", startIdx, numResults);
        return s.executeQuery();
    }
    
    public void insertSubscriberProp(long subscriberID, String category,
            final String propname, final String propvalue, final String propattribs) throws SQLException {
        // Binds the five-value property layout, keyed by subscriber ID.
        PreparedStatement s = getClearStatement("insertSubscriberProp");  
        s.setLong(1, subscriberID);
        s.setString(2, category);
        s.setString(3,propname);
        s.setString(4,propvalue);
        s.setString(5, propattribs);
        s.executeUpdate();         
    }

    public boolean deleteSubscriberPropsByID(long subscriberID) throws SQLException {
        // Deletes by subscriber ID.
        PreparedStatement s = getClearStatement("deleteSubscriberPropsByID");
        s.setLong(1, subscriberID);
        return intToBoolean(s.executeUpdate());
    }
  
    public ResultSet getSubscriberPropsByID(long subscriberID) throws SQLException {     
        // Binds the subscriber ID only.
        PreparedStatement s = getClearStatement("getSubscriberPropsByID");  
        s.setLong(1,subscriberID);
        return s.executeQuery();
    }
    
    public ResultSet getConfigsBySubscriberID(long subscriberID) throws SQLException { 
        // Runs the getSubscriptionsBySubscriberID statement with the subscriber ID.
        PreparedStatement s = getClearStatement("getSubscriptionsBySubscriberID");  
        s.setLong(1,subscriberID);
        return s.executeQuery();
    } 
    
    
    
    public void insertPublication(long publisherID, String publicationName)
            throws SQLException {
        // Binds the publisher ID, then the publication name.
        PreparedStatement s = getClearStatement("insertPublication");
        s.setLong(1, publisherID);
        s.setString(2, publicationName);
        s.executeUpdate();       
    }

    public boolean updatePublicationByID(long publicationID, long publisherID,
            final String name) throws SQLException {
        // Binds the publisher ID and name, then the publication ID as the key.
        PreparedStatement s = getClearStatement("updatePublicationByID");
        s.setLong(1, publisherID);                
        s.setString(2, name);
        s.setLong(3, publicationID);
        return intToBoolean(s.executeUpdate());
    }
        
    public boolean deletePublicationByName(String name) throws SQLException {
        // Deletes by publication name.
        PreparedStatement s = getClearStatement("deletePublicationByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }    
    
    public ResultSet getPublicationIDByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getPublicationIDByName");
        s.setString(1, name);
        return s.executeQuery();
    } 
          
    public ResultSet getNumPublications(String userName) throws SQLException {
        // Binds userName to placeholders 1 to 3.
        PreparedStatement s = getClearStatement("getNumPublications");
        s.setString(1, userName);
        s.setString(2, userName);
        s.setString(3, userName);
        return s.executeQuery();
    }
    
    public ResultSet getNumPublicationsByOwner(String userName) throws SQLException {
        // Binds the owner name only.
        PreparedStatement s = getClearStatement("getNumPublicationsByOwner");
        s.setString(1, userName);
        return s.executeQuery();
    }    
    
    public ResultSet getPublicationByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getPublicationByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    public ResultSet getPublications(String userName, long startIdx, long numResults) throws SQLException {
        // Paged; userName then fills placeholders 1 to 3.
        PreparedStatement s = getLimitPreparedStatement("getPublications", startIdx, numResults);
        s.setString(1, userName);
        s.setString(2, userName);
        s.setString(3, userName);
        return s.executeQuery();
    }

    public ResultSet getPublicationsByOwner(String userName, long startIdx, long numResults) throws SQLException {
        // The owner is set on placeholder 1 after paging.
        PreparedStatement s = getLimitPreparedStatement("getPublicationsByOwner", startIdx, numResults);
        s.setString(1, userName);
        return s.executeQuery();
    }    
   
    
    public ResultSet getPublicationsByPublisherID(long publisherID) throws SQLException { 
        // Binds the publisher ID only.
        PreparedStatement s = getClearStatement("getPublicationsByPublisherID");  
        s.setLong(1,publisherID);
        return s.executeQuery();
    }  
   
    
    public ResultSet getPublicationTopic(long publicationID, long topicID,
            long type) throws SQLException {
        // Binds three longs: publication ID, topic ID and type.
        PreparedStatement s = getClearStatement("getPublicationTopicByPublicationAndTopicID");        
        s.setLong(1, publicationID);
        s.setLong(2, topicID);
        s.setLong(3, type);
        return s.executeQuery();
    }

    public void insertPublicationTopic(long publicationID, long topicID,
            long type) throws SQLException {
        // Same three longs as getPublicationTopic; the count is discarded.
        PreparedStatement s = getClearStatement("insertPublicationTopic");  
        s.setLong(1, publicationID);
        s.setLong(2, topicID);
        s.setLong(3, type);
        s.executeUpdate();         
    }

    public boolean deletePublicationTopicsByID(long publicationID) throws SQLException {
        // Deletes by publication ID.
        PreparedStatement s = getClearStatement("deletePublicationTopicsByID");
        s.setLong(1, publicationID);
        return intToBoolean(s.executeUpdate());
    }    
     
    public ResultSet getTopicsByPublicationID(long publicationID) throws SQLException { 
        // Binds the publication ID only.
        PreparedStatement s = getClearStatement("getTopicsByPublicationID");  
        s.setLong(1,publicationID);
        return s.executeQuery();
    }   
       
    public void insertPublicationProp(long publicationID, String category,
            final String propname, final String propvalue, final String propattribs) throws SQLException {
        // Binds the five-value property layout, keyed by publication ID.
        PreparedStatement s = getClearStatement("insertPublicationProp");  
        s.setLong(1, publicationID);
        s.setString(2, category);
        s.setString(3,propname);
        s.setString(4,propvalue);
        s.setString(5, propattribs);
        s.executeUpdate();         
    }

    public boolean deletePublicationPropsByID(long publicationID) throws SQLException {
        // Deletes by publication ID.
        PreparedStatement s = getClearStatement("deletePublicationPropsByID");
        s.setLong(1, publicationID);
        return intToBoolean(s.executeUpdate());
    }
  
    public ResultSet getPublicationPropsByID(long publicationID) throws SQLException {     
        // Binds the publication ID only.
        PreparedStatement s = getClearStatement("getPublicationPropsByID");  
        s.setLong(1,publicationID);
        return s.executeQuery();
    }

    public ResultSet getPublicationProps() throws SQLException {     
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getPublicationProps");  
        return s.executeQuery();
    }

    public boolean updatePublicationPropValueByID(final String propValue, long publicationPropID)
            throws SQLException {
        // The value comes first; the property row ID at placeholder 2 selects the row.
        PreparedStatement s = getClearStatement("updatePublicationPropValueByID");
        s.setString(1,propValue);
        s.setLong(2, publicationPropID);
        return intToBoolean(s.executeUpdate());
    }  
   
    public void insertPublisher(final String name, final String displayName)
            throws SQLException {
        // Binds name and display name.
        PreparedStatement s = getClearStatement("insertPublisher");
        s.setString(1, name);
        s.setString(2, displayName);
        s.executeUpdate();       
    }

    public boolean updatePublisherByID(long publisherID,
            final String name, final String displayName) throws SQLException {
        // Binds name and display name, then the publisher ID.
        PreparedStatement s = getClearStatement("updatePublisherByID");
        s.setString(1, name);        
        s.setString(2, displayName);
        s.setLong(3, publisherID);
        return intToBoolean(s.executeUpdate());
    }
        
    public boolean deletePublisherByName(String name) throws SQLException {
        // Deletes by publisher name.
        PreparedStatement s = getClearStatement("deletePublisherByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }    
    
    public ResultSet getPublisherIDByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getPublisherIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    public ResultSet getNumPublishers() throws SQLException {
        // Takes no parameters.
        PreparedStatement s = getClearStatement("getNumPublishers");        
        return s.executeQuery();
    }    
    
    public ResultSet getPublisherByName(String name) throws SQLException {
        // Binds the name only.
        PreparedStatement s = getClearStatement("getPublisherByName");
        s.setString(1, name);
        return s.executeQuery();
    }
    
    public ResultSet getPublisherNameByID(long publisherID) throws SQLException {
        // Binds the publisher ID only.
        PreparedStatement s = getClearStatement("getPublisherNameByID");
        s.setLong(1, publisherID);
        return s.executeQuery();
    }    

    public ResultSet getPublishers(long startIdx, long numResults) throws SQLException {
        // Paged with no filter values.
        PreparedStatement s = getLimitPreparedStatement("getPublishers", startIdx, numResults);
        return s.executeQuery();
    }
    
    public void insertPublisherProp(long publisherID, String category,
            final String propname, final String propvalue, final String propattribs) throws SQLException {
        // Binds the five-value property layout, keyed by publisher ID.
        PreparedStatement s = getClearStatement("insertPublisherProp");  
        s.setLong(1, publisherID);        
        s.setString(2, category);
        s.setString(3,propname);
        s.setString(4,propvalue);
        s.setString(5, propattribs);
        s.executeUpdate();         
    }

    public boolean deletePublisherPropsByID(long publisherID) throws SQLException {
        // Deletes by publisher ID.
        PreparedStatement s = getClearStatement("deletePublisherPropsByID");
        s.setLong(1, publisherID);
        return intToBoolean(s.executeUpdate());
    }
  
    public ResultSet getPublisherPropsByID(long publisherID) throws SQLException {     
        // Binds the publisher ID only.
        PreparedStatement s = getClearStatement("getPublisherPropsByID");  
        s.setLong(1,publisherID);
        return s.executeQuery();
    }
    
 	// Return those rows for that are used by a different publisher
   	public ResultSet getPublisherConfigPropDuplicate(String publisherConfigPropName, String publisherConfigPropValue) throws SQLException {
   		// Binds the property name, then the property value.
   		PreparedStatement s = getClearStatement("getPublisherConfigPropDuplicate");
    	 s.setString(1,publisherConfigPropName);
    	 s.setString(2,publisherConfigPropValue);
    	 return s.executeQuery();
   	}
   	 
   	// Return a count of the number of rows that use a particular prop key/value where the publisher id is not the same value
    public ResultSet getPublisherConfigPropDuplicateByID(long publisherConfigPropID, String publisherConfigPropName, String publisherConfigPropValue) throws SQLException {
    	// The ID comes first, then the same name/value pair as getPublisherConfigPropDuplicate.
    	PreparedStatement s = getClearStatement("getPublisherConfigPropDuplicateByID");
    	s.setLong(1,publisherConfigPropID);
   	 	s.setString(2,publisherConfigPropName);
   	 	s.setString(3,publisherConfigPropValue);
   	 	return s.executeQuery();
   	}
   	
   	public boolean updateJobOwnerByOwnerName(String newOwner, String currentOwner) throws SQLException {
    	// The new owner is placeholder 1 and the current owner placeholder 2, so rows are
    	// reassigned from the second argument to the first.
    	PreparedStatement s = getClearStatement("updateJobOwnerByOwnerName");
    	s.setString(1,newOwner);
    	s.setString(2,currentOwner);
    	return intToBoolean(s.executeUpdate());
   	}

    public boolean updateScheduleTaskOwnerByOwnerName(String newOwner, String currentOwner) throws SQLException {
    	// Same owner swap as updateJobOwnerByOwnerName, for schedule tasks.
    	PreparedStatement s = getClearStatement("updateScheduleTaskOwnerByOwnerName");
    	s.setString(1,newOwner);
    	s.setString(2,currentOwner);
    	return intToBoolean(s.executeUpdate());
   	}
    
    public ResultSet getFailoverConfigByHost(String host) throws SQLException {
		// Binds the host name only.
		PreparedStatement s = getClearStatement("getFailoverConfigByHost");
		s.setString(1,host);
		return s.executeQuery();
    }
    
    public ResultSet getFailoverConfigs() throws SQLException {
 		// Runs without binding anything and returns the result directly.
 		return getClearStatement("getFailoverConfigs").executeQuery();
    }

    public void insertFailoverConfig(final String host, long type) throws SQLException {
        // Binds the host, then the numeric type; the count is discarded.
        PreparedStatement s = getClearStatement("insertFailoverConfig");
        
        s.setString(1, host);
        s.setLong(2, type);
        
        s.executeUpdate();
    }
    
    public void updateFailoverConfigByHost(final String host, long type) throws SQLException {
        // Binds the type first and the host second, as the key.
        PreparedStatement s = getClearStatement("updateFailoverConfigByHost");
        
        s.setLong(1, type);
        s.setString(2, host);
        
        s.executeUpdate();
    }
    
    public boolean deleteFailoverConfigByHost(final String host) throws SQLException {
    	// Deletes by host name.
    	PreparedStatement s = getClearStatement("deleteFailoverConfigByHost");
		s.setString(1,host);
		return intToBoolean(s.executeUpdate());
    }
    
    public ResultSet getFailoverActiveHost() throws SQLException {
 		// Takes no parameters.
 		return getClearStatement("getFailoverActiveHost").executeQuery();
    }

    public ResultSet getDefaultDeployment() throws SQLException {
 		// Takes no parameters.
 		return getClearStatement("getDefaultDeployment").executeQuery();
    }

    public ResultSet getRegisteredNodeByName(String name) throws SQLException {
 		// Binds the node name only.
 		PreparedStatement s = getClearStatement("getRegisteredNodeByName");
    	s.setString(1,name);
    	return s.executeQuery();
    }
    
    public ResultSet getNodeByName(String name) throws SQLException {
 		// Binds the node name only.
 		PreparedStatement s = getClearStatement("getNodeByName");
    	s.setString(1,name);
    	return s.executeQuery();
    }
    
    public ResultSet getAllRegisteredNodes() throws SQLException {
    	// Takes no parameters.
    	PreparedStatement s = getClearStatement("getAllRegisteredNodes");
    	return s.executeQuery();
    }

    public ResultSet getAllNodes() throws SQLException {
    	// Takes no parameters.
    	PreparedStatement s = getClearStatement("getAllNodes");
    	return s.executeQuery();
    }

    public ResultSet getNumRegisteredNodes() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getNumRegisteredNodes");
		return s.executeQuery();
    }

    public ResultSet getNumNodes() throws SQLException {
    	
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getNumNodes");
		return s.executeQuery();
    }
    
    public boolean insertNode(String name, String description, String host, int coreadminport, int engineadminport, int version) throws SQLException {
        // Binds six values in declaration order; the two ports and the version are ints.
        PreparedStatement s = getClearStatement("insertNode");
        
        s.setString(1,name);
        s.setString(2,description);
        s.setString(3,host);
        s.setInt(4, coreadminport);
        s.setInt(5, engineadminport);
        s.setInt(6, version);
        
        return intToBoolean(s.executeUpdate());
    }
    
    public boolean deleteNodeByName(final String name) throws SQLException {
    	// Deletes by node name.
    	PreparedStatement s = getClearStatement("deleteNodeByName");
		s.setString(1,name);
		return intToBoolean(s.executeUpdate());
    }
    
    public boolean insertRegisteredNode(long deployment_id, long node_id) throws SQLException {
    	// Binds the deployment ID, then the node ID.
    	PreparedStatement s = getClearStatement("insertRegisteredNode");
    	
    	s.setLong(1,deployment_id);
    	s.setLong(2,node_id);
    	
    	return intToBoolean(s.executeUpdate());
    }
    
    public boolean deleteRegisteredNode(long deployment_id, long node_id) throws SQLException {
    	// Same key pair as insertRegisteredNode, used for deletion.
    	PreparedStatement s = getClearStatement("deleteRegisteredNode");
    	
    	s.setLong(1,deployment_id);
    	s.setLong(2,node_id);
    	
    	return intToBoolean(s.executeUpdate());
    }
    
    public boolean insertProcessConfig(long node_id, String name, String description, String type, String execparams, String monitoringparams, String startcommand, String stopcommand, int startorder, int stoporder, int version) throws SQLException {
    	// Binds eleven values in declaration order. The start and stop orders and the version are
    	// ints.
    	PreparedStatement s = getClearStatement("insertProcessConfig");
    	
    	s.setLong(1,node_id);
    	s.setString(2,name);
    	s.setString(3, description);
    	s.setString(4, type);
    	s.setString(5, execparams);
    	s.setString(6, monitoringparams);
    	s.setString(7, startcommand);
    	s.setString(8, stopcommand);
    	s.setInt(9, startorder);
    	s.setInt(10, stoporder);
    	s.setInt(11, version);
    	
    	return intToBoolean(s.executeUpdate());
    }
    
    public boolean deleteAllProcessConfigs(long node_id) throws SQLException {
    	// Deletes by node ID.
    	PreparedStatement s = getClearStatement("deleteAllProcessConfigs");
		s.setLong(1,node_id);
		return intToBoolean(s.executeUpdate());
    }
    
    public boolean deleteProcessConfigByName(long node_id, String name) throws SQLException {
    	// Binds the node ID and process name.
    	PreparedStatement s = getClearStatement("deleteProcessConfigByName");
		s.setLong(1,node_id);
		s.setString(2,name);
		return intToBoolean(s.executeUpdate());
    }

    public ResultSet getAllProcessConfigs(long node_id) throws SQLException {
    	// Binds the node ID only.
    	PreparedStatement s = getClearStatement("getAllProcessConfigs");
		s.setLong(1,node_id);
		return s.executeQuery();
    }
    
    public ResultSet getAllProcessConfigsByType(long node_id, String type) throws SQLException {
    	// Binds the node ID and type string.
    	PreparedStatement s = getClearStatement("getAllProcessConfigsByType");
		s.setLong(1,node_id);
		s.setString(2, type);
		return s.executeQuery();
    }
    
    public ResultSet getProcessConfigByName(long node_id, String name) throws SQLException {
    	// Binds the node ID and process name.
    	PreparedStatement s = getClearStatement("getProcessConfigByName");
		s.setLong(1,node_id);
		s.setString(2,name);
		return s.executeQuery();
    }

    public ResultSet getNumProcessConfigs() throws SQLException {
    	// Takes no parameters.
    	PreparedStatement s = getClearStatement("getNumProcessConfigs");
    	return s.executeQuery();
    }

    public ResultSet getNumProcessConfigsByType() throws SQLException {
    	// Takes no parameters, despite the "ByType" in its keyword.
    	PreparedStatement s = getClearStatement("getNumProcessConfigsByType");
    	return s.executeQuery();
    }

    public ResultSet getAllCleanupTasks(String owner) throws SQLException {
    	// Binds the owner only.
    	PreparedStatement s = getClearStatement("getAllCleanupTasks");
    	s.setString(1,owner);
		return s.executeQuery();
    }
    
    public ResultSet getCleanupTask(String owner, String category, String name) throws SQLException {
    	// Binds the owner, category and name triple.
    	PreparedStatement s = getClearStatement("getCleanupTaskByName");
    	s.setString(1,owner);
    	s.setString(2,category);
    	s.setString(3,name);
    	return s.executeQuery();
    }
    
    public ResultSet getCleanupTaskIDByName(String owner, String category, String name) throws SQLException {
    	// Same triple as getCleanupTask, under the ID keyword.
    	PreparedStatement s = getClearStatement("getCleanupTaskIDByName");
    	s.setString(1,owner);
    	s.setString(2,category);
    	s.setString(3,name);
		return s.executeQuery();
    }
       
	public boolean insertCleanupTask(String owner, String category, String name, String description,
			boolean is_enabled, String sourcelocator,
			String destlocator, String filefilter, long maxfileage, long maxjobage,
			boolean compressfiles, long type)
			throws SQLException {
		// Binds twelve values in declaration order; the ages and the type are longs.
		PreparedStatement s = getClearStatement("insertCleanupTask");
		s.setString(1,owner);
		s.setString(2,category);
		s.setString(3,name);
		s.setString(4,description);
		s.setBoolean(5,is_enabled);
		s.setString(6,sourcelocator);
		s.setString(7,destlocator);
		s.setString(8,filefilter);
		s.setLong(9,maxfileage);
		s.setLong(10,maxjobage);
		s.setBoolean(11,compressfiles);
		s.setLong(12,type);
		
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateCleanupTask(String owner, String category, String name, String description,
			boolean is_enabled, String sourcelocator,
			String destlocator, String filefilter, long maxfileage, long maxjobage,
			boolean compressfiles, long type)
			throws SQLException {
		// The nine new values come first, then the owner, category and name triple at 10 to 12.
		PreparedStatement s = getClearStatement("updateCleanupTaskByName");
		s.setString(1,description);
		s.setBoolean(2,is_enabled);
		s.setString(3,sourcelocator);
		s.setString(4,destlocator);
		s.setString(5,filefilter);
		s.setLong(6,maxfileage);
		s.setLong(7,maxjobage);
		s.setBoolean(8,compressfiles);
		s.setLong(9,type);
		s.setString(10,owner);
		s.setString(11,category);
		s.setString(12,name);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean deleteCleanupTask(String owner, String category, String name)
			throws SQLException {
		// Deletes by the owner, category and name triple.
		PreparedStatement s = getClearStatement("deleteCleanupTaskByName");
    	s.setString(1,owner);
    	s.setString(2,category);
    	s.setString(3,name);
		return intToBoolean(s.executeUpdate());
	}
	

	public ResultSet getNumCleanupTasks(String owner) throws SQLException {
    	// Binds the owner only.
    	PreparedStatement s = getClearStatement("getNumCleanupTasks");
    	s.setString(1,owner);
		return s.executeQuery();
	}
	
	public boolean deleteAllCleanupTasks(String owner) throws SQLException {
    	// Deletes by owner.
    	PreparedStatement s = getClearStatement("deleteAllCleanupTasks");
    	s.setString(1,owner);
		return intToBoolean(s.executeUpdate());
	}
	
	public ResultSet getCleanupConfig() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getCleanupConfig");
		return s.executeQuery();
	}
	
	 public boolean updateCleanupConfig(IFMECleanupConfig config) throws SQLException {        
	        // Binds ten values and nothing that selects a row, so the statement's own condition
	        // decides which rows change. The two operation enums are stored through toString.
	        PreparedStatement s = getClearStatement("updateCleanupConfig");
	        
			s.setLong(1, config.getWatchInterval());
			s.setLong(2, config.getTaskInterval());
			s.setString(3, config.getWarningNotificationTopic());
			s.setLong(4, config.getWarningMinDiskSizeGigabyte());
			s.setLong(5, config.getWarningMinDiskSizePercent());
			s.setString(6, config.getWarningOp().toString());
			s.setString(7, config.getCriticalNotificationTopic());
			s.setLong(8, config.getCriticalMinDiskSizeGigabyte());
			s.setLong(9, config.getCriticalMinDiskSizePercent());
			s.setString(10, config.getCriticalOp().toString());				
	        
	        return intToBoolean(s.executeUpdate());
	    }

	public ResultSet getAllSharedResourceTypes() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getAllSharedResourceTypes");
		return s.executeQuery();
	}
	
	public ResultSet getSharedResourceTypeByID(long sharedResourceTypeID) throws SQLException {
		// Binds the type ID only.
		PreparedStatement s = getClearStatement("getSharedResourceTypeByID");
		s.setLong(1,sharedResourceTypeID);
		return s.executeQuery();
	}
	
	public ResultSet getSharedResourceTypeIDByName(String type) throws SQLException {
		// Binds the type name only.
		PreparedStatement s = getClearStatement("getSharedResourceTypeIDByName");
		s.setString(1,type);
		return s.executeQuery();
	}
	
	public boolean insertSharedResource(long sharedrestype_id,String name,String display_name,String description,boolean is_migratable,boolean is_updatable) throws SQLException {
		// Binds six values in declaration order, starting with the type ID.
		PreparedStatement s = getClearStatement("insertSharedResource");
		s.setLong(1,sharedrestype_id);
		s.setString(2,name);
		s.setString(3,display_name);
		s.setString(4,description);
		s.setBoolean(5,is_migratable);
		s.setBoolean(6,is_updatable);
		return intToBoolean(s.executeUpdate());
	}
    
	public boolean updateSharedResource(long sharedrestype_id,String name,String display_name,String description,boolean is_migratable,boolean is_updatable) throws SQLException {
		// name is bound last, at placeholder 6, as the key; the type ID is first.
		PreparedStatement s = getClearStatement("updateSharedResourceByName");
		s.setLong(1,sharedrestype_id);
		s.setString(2,display_name);
		s.setString(3,description);
		s.setBoolean(4,is_migratable);
		s.setBoolean(5,is_updatable);
		s.setString(6,name);
		return intToBoolean(s.executeUpdate());
	}
    
	public boolean deleteSharedResource(String name) throws SQLException {
		// Deletes by resource name.
		PreparedStatement s = getClearStatement("deleteSharedResourceByName");
		s.setString(1,name);
		return intToBoolean(s.executeUpdate());
	}
	
	public ResultSet getSharedResourceByName(String name) throws SQLException {
		// Binds the name only.
		PreparedStatement s = getClearStatement("getSharedResourceByName");
		s.setString(1,name);
		return s.executeQuery();
	}
	
	public ResultSet getSharedResourceIDByName(String name) throws SQLException {
		// Binds the name only.
		PreparedStatement s = getClearStatement("getSharedResourceIDByName");
		s.setString(1,name);
		return s.executeQuery();
	}
	
	public ResultSet getSharedResourceNameByID(long sharedResourceID) throws SQLException {
		// Binds the resource ID only.
		PreparedStatement s = getClearStatement("getSharedResourceNameByID");
		s.setLong(1,sharedResourceID);
		return s.executeQuery();
	}
	
	public ResultSet getSharedResourcesAll() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getSharedResourcesAll");
		return s.executeQuery();
	}
	
	public ResultSet getSharedResourceMacroDefsByType(String srType) throws SQLException {
		// Binds the type string only.
		PreparedStatement s = getClearStatement("getSharedResourceMacroDefsByType");
		
		s.setString(1,srType);
		
		return s.executeQuery();
	}
	
	public ResultSet getSharedResources(String userName, long startIdx, long numResults) throws SQLException {
		// Paged; userName then fills placeholders 1 to 3.
		PreparedStatement s = getLimitPreparedStatement("getSharedResources",startIdx,numResults);
		s.setString(1, userName);
		s.setString(2, userName);
        s.setString(3, userName);		
		return s.executeQuery();
	}
	
	public ResultSet getNumSharedResources(String userName) throws SQLException {
		// Binds userName to placeholders 1 to 3.
		PreparedStatement s = getClearStatement("getNumSharedResources");
		s.setString(1, userName);
		s.setString(2, userName);
        s.setString(3, userName);
		return s.executeQuery();
	}
	
	public ResultSet getSharedResourcesByOwner(String userName, long startIdx, long numResults) throws SQLException {	
		// The owner is set on placeholder 1 after paging.
		PreparedStatement s = getLimitPreparedStatement("getSharedResourcesByOwner",startIdx,numResults);
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	public ResultSet getNumSharedResourcesByOwner(String userName) throws SQLException {
		// Binds the owner name only.
		PreparedStatement s = getClearStatement("getNumSharedResourcesByOwner");	
		s.setString(1, userName);
		return s.executeQuery();
	}	  
	
	public void insertSharedResourceProp(long sharedResourceID,String category,String propname,String propvalue,String propattribs) throws SQLException {
		// Binds the five-value property layout, keyed by resource ID.
		PreparedStatement s = getClearStatement("insertSharedResourceProp");	

		s.setLong(1,sharedResourceID);
		s.setString(2,category);
		s.setString(3,propname);
		s.setString(4,propvalue);
		s.setString(5,propattribs);
		
		s.executeUpdate();
	}
	
	public boolean deleteSharedResourcePropsByID(long sharedResourceID) throws SQLException {
		// Deletes by resource ID.
		PreparedStatement s = getClearStatement("deleteSharedResourcePropsByID");
		s.setLong(1,sharedResourceID);
		return intToBoolean(s.executeUpdate());
	}
	
	public ResultSet getSharedResourcePropsByID(long sharedResourceID) throws SQLException {
		// Binds the resource ID only.
		PreparedStatement s = getClearStatement("getSharedResourcePropsByID");
		s.setLong(1,sharedResourceID);
		return s.executeQuery();
	}
	
	public ResultSet getProjectsAll(String userName) throws SQLException {
		// Binds userName to placeholders 1 to 3.
		PreparedStatement s = getClearStatement("getProjectsAll");
		s.setString(1, userName);
		s.setString(2, userName);
		s.setString(3, userName);
		return s.executeQuery();
    }
    
	public ResultSet getProjectsAllWithLimit(String userName, long startIdx, long numResults) throws SQLException {
		// Paged; userName passes three times as sequential filter values instead of being set
		// afterwards.
		PreparedStatement s = getLimitPreparedStatement("getProjectsAllWithLimit",startIdx,numResults,userName,userName,userName);
		return s.executeQuery();
    }
    
    public ResultSet getProjectsByOwner(String owner) throws SQLException {
		// Binds the owner only.
		PreparedStatement s = getClearStatement("getProjectsByOwner");
		s.setString(1, owner);
		return s.executeQuery();
    }
    
    public ResultSet getProjectsByOwnerWithLimit(String owner, long startIdx, long numResults) throws SQLException {
		// Paged, with the owner as the single filter value.
		PreparedStatement s = getLimitPreparedStatement("getProjectsByOwnerWithLimit",startIdx,numResults,owner);
		return s.executeQuery();
    }
    
    public ResultSet getRecentProjectsByUser(String userName) throws SQLException {
		// Binds userName to four placeholders.
		PreparedStatement s = getClearStatement("getRecentProjectsByUser");
		s.setString(1, userName);
		s.setString(2, userName);
		s.setString(3, userName);
		s.setString(4, userName);
		return s.executeQuery();
    }
    
    public ResultSet getRecentProjectsByUserWithLimit(String userName, long startIdx, long numResults) throws SQLException {
		// Paged; userName passes four times as filter values.
		PreparedStatement s = getLimitPreparedStatement("getRecentProjectsByUserWithLimit",startIdx,numResults,userName,userName,userName,userName);
		return s.executeQuery();
    }
    
    public ResultSet getProjectByName(String name) throws SQLException {
    	// Binds the name only.
    	PreparedStatement s = getClearStatement("getProjectByName");
    	s.setString(1, name);
    	return s.executeQuery();
    }
    
    public ResultSet getNumProjects(String userName) throws SQLException {
    	// Binds userName to placeholders 1 to 3.
    	PreparedStatement s = getClearStatement("getNumProjects");
    	s.setString(1, userName);
    	s.setString(2, userName);
    	s.setString(3, userName);
    	return s.executeQuery();
    }
    
    public ResultSet getNumProjectsByOwner(String owner) throws SQLException {
    	// Binds the owner only.
    	PreparedStatement s = getClearStatement("getNumProjectsByOwner");
    	s.setString(1, owner);    	
    	return s.executeQuery();
    }
    
    public ResultSet getNumProjectsByUser(String userName) throws SQLException {
    	// Binds userName to four placeholders.
    	PreparedStatement s = getClearStatement("getNumProjectsByUser");
    	s.setString(1, userName);
    	s.setString(2, userName);
    	s.setString(3, userName);
    	s.setString(4, userName);
    	return s.executeQuery();
    }    
    
    public boolean insertProject(final String name, final String description, final Date lastsavedate, final String username) throws SQLException {
    	// The save date goes through setTimestamp, so null becomes SQL NULL.
    	PreparedStatement s = getClearStatement("insertProject");
        s.setString(1,name);
        s.setString(2,description);
        setTimestamp(s,3,lastsavedate);
        s.setString(4,username);
        return intToBoolean(s.executeUpdate());
    }
    
    public boolean updateProject(long projectID,final String name, final String description, final Date lastsavedate, final String username) throws SQLException{
    	// Binds four new values, then the project ID at placeholder 5.
    	PreparedStatement s = getClearStatement("updateProject");
    	s.setString(1,name);
        s.setString(2,description);
        setTimestamp(s,3,lastsavedate);
        s.setString(4,username);
        s.setLong(5, projectID);
        return intToBoolean(s.executeUpdate());
    }
    
    public boolean deleteProjectByName(String name) throws SQLException {
    	// Deletes by project name.
    	PreparedStatement s = getClearStatement("deleteProjectByName");
    	s.setString(1, name);
    	return intToBoolean(s.executeUpdate());
    }
    
    public ResultSet getProjectIDByName(String name) throws SQLException {
    	// Binds the name only.
    	PreparedStatement s = getClearStatement("getProjectIDByName");
    	s.setString(1, name);
    	return s.executeQuery();
    }
    
    public boolean insertProjectSubProject(long projectID, long subProjectID) throws SQLException {
    	// Binds the project ID, then the sub-project ID.
    	PreparedStatement s = getClearStatement("insertProjectSubProject");
    	s.setLong(1,projectID);
    	s.setLong(2,subProjectID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public ResultSet getProjectSubProjects(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectSubProjects");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    /**
     * Same key as getProjectSubProjects, under the ID-only keyword.
     */
    public ResultSet getProjectSubProjectIDs(long projectID) throws SQLException {
    	PreparedStatement s = getClearStatement("getProjectSubProjectIDs");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    
    public boolean deleteProjectSubProjects(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectSubProjects");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public boolean deleteSubProjectsByID(long subProjectID) throws SQLException {
        // Keyed by the sub-project ID rather than the parent project.
        PreparedStatement s = getClearStatement("deleteSubProjectsByID");
        s.setLong(1, subProjectID);
        return intToBoolean(s.executeUpdate());
    }
    
    public boolean insertProjectRepo(long projectID, long reposID) throws SQLException {
    	// Binds the project ID, then the repository ID.
    	PreparedStatement s = getClearStatement("insertProjectRepo");
    	s.setLong(1,projectID);
    	s.setLong(2,reposID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public ResultSet getProjectRepos(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectRepos");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    
    public boolean deleteProjectRepos(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectRepos");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }   
    
    public boolean insertProjectRepoItem(long projectID, long itemID) throws SQLException {
    	// Binds the project ID, then the item ID.
    	PreparedStatement s = getClearStatement("insertProjectRepoItem");
    	s.setLong(1,projectID);
    	s.setLong(2,itemID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public ResultSet getProjectRepoItems(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectRepoItems");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    
    public boolean deleteProjectRepoItems(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectRepoItems");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }   
    
    public boolean insertProjectSchedule(long projectID, long scheduleID) throws SQLException {
    	// Binds the project ID, then the schedule ID.
    	PreparedStatement s = getClearStatement("insertProjectSchedule");
    	s.setLong(1,projectID);
    	s.setLong(2,scheduleID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public ResultSet getProjectSchedules(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectSchedules");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    
    public boolean deleteProjectSchedules(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectSchedules");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }     
    
    public boolean insertProjectTopic(long projectID, long topicID) throws SQLException {
    	// Binds the project ID, then the topic ID.
    	PreparedStatement s = getClearStatement("insertProjectTopic");
    	s.setLong(1,projectID);
    	s.setLong(2,topicID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public ResultSet getProjectTopics(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectTopics");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    
    public boolean deleteProjectTopics(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectTopics");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }      
    
    public boolean insertProjectSubscription(long projectID, long subscriptionID) throws SQLException {
    	// Binds the project ID, then the subscription ID.
    	PreparedStatement s = getClearStatement("insertProjectSubscription");
    	s.setLong(1,projectID);
    	s.setLong(2,subscriptionID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public ResultSet getProjectSubscriptions(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectSubscriptions");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    
    public boolean deleteProjectSubscriptions(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectSubscriptions");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }       

    public boolean insertProjectPublication(long projectID, long publicationID) throws SQLException {
    	// Binds the project ID, then the publication ID.
    	PreparedStatement s = getClearStatement("insertProjectPublication");
    	s.setLong(1,projectID);
    	s.setLong(2,publicationID);
    	return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectPublications(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectPublications");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    
    public boolean deleteProjectPublications(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectPublications");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }      
    
    public boolean insertProjectSharedResource(long projectID, long sharedResID) throws SQLException {
    	// Binds the project ID, then the shared resource ID.
    	PreparedStatement s = getClearStatement("insertProjectSharedResource");
    	s.setLong(1,projectID);
    	s.setLong(2,sharedResID);
    	return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSharedResources(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectSharedResources");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    
    public boolean deleteProjectSharedResources(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectSharedResources");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }    
    
    public boolean insertProjectSharedResourcePath(long projectID, long sharedResID, String path) throws SQLException {
    	// Binds the project ID, the resource ID and the path string.
    	PreparedStatement s = getClearStatement("insertProjectSharedResourcePath");
    	s.setLong(1,projectID);
    	s.setLong(2,sharedResID);
    	s.setString(3,path);
    	return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSharedResourcePaths(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectSharedResourcePaths");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }
    
    public boolean deleteProjectSharedResourcePaths(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectSharedResourcePaths");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }     
    

    public boolean insertProjectCleanupTask(long projectID, long cleanupTaskID) throws SQLException {
    	// Binds the project ID, then the cleanup task ID.
    	PreparedStatement s = getClearStatement("insertProjectCleanupTask");
    	s.setLong(1,projectID);
    	s.setLong(2,cleanupTaskID);
    	return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectCleanupTasks(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectCleanupTasks");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }

    public boolean deleteProjectCleanupTasks(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectCleanupTasks");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public boolean insertProjectNamedConnection(long projectID, long ncID) throws SQLException {
    	// Binds the project ID, then the connection ID.
    	PreparedStatement s = getClearStatement("insertProjectNamedConnection");
    	s.setLong(1,projectID);
    	s.setLong(2,ncID);
    	return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectNamedConnectionIDs(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectNamedConnectionIDs");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }

    public boolean deleteProjectNamedConnections(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectNamedConnections");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public boolean insertProjectUserAccount(long projectID, long accountID) throws SQLException {
    	// Binds the project ID, then the account ID.
    	PreparedStatement s = getClearStatement("insertProjectUserAccount");
    	s.setLong(1,projectID);
    	s.setLong(2,accountID);
    	return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectUserAccounts(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectUserAccounts");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }

    public boolean deleteProjectUserAccounts(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectUserAccounts");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }
    
    public boolean insertProjectRole(long projectID, long roleID) throws SQLException {
    	// Binds the project ID, then the role ID.
    	PreparedStatement s = getClearStatement("insertProjectRole");
    	s.setLong(1,projectID);
    	s.setLong(2,roleID);
    	return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectRoles(long projectID) throws SQLException {
    	// Binds the project ID only.
    	PreparedStatement s = getClearStatement("getProjectRoles");
    	s.setLong(1,projectID);
    	return s.executeQuery();
    }

    public boolean deleteProjectRoles(long projectID) throws SQLException {
    	// Deletes by project ID.
    	PreparedStatement s = getClearStatement("deleteProjectRoles");
    	s.setLong(1,projectID);
    	return intToBoolean(s.executeUpdate());
    }
    
    
	/**************** Tags *******************************/

	public ResultSet getTagIdByName(final String name) throws SQLException {
		// Binds the tag name only.
		PreparedStatement s = getClearStatement("getTagIdByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getTagByName(final String name) throws SQLException {
		// Binds the tag name only.
		PreparedStatement s = getClearStatement("getTagByName");
		s.setString(1, name);
		return s.executeQuery();
	}
	
	public ResultSet getAllTags() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getAllTags");
		return s.executeQuery();
	}
	
	public ResultSet getTags(long startIndex, long numResults) throws SQLException {
        // Paged with no filter values.
        PreparedStatement s = getLimitPreparedStatement("getTags", startIndex, numResults);
        return s.executeQuery();
	}
	
	public ResultSet getNumTags() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getNumTags");
		return s.executeQuery();
	}
		
	public ResultSet getAllTagsForEngineInstance(final String engineName) throws SQLException {
		// Binds the engine name only.
		PreparedStatement s = getClearStatement("getAllTagsForEngineInstance");
		s.setString(1, engineName);
		return s.executeQuery();
	}
	
	
	public ResultSet getTagsForEngineInstance(String engineName, long startIndex, long numResults) throws SQLException {
        // Paged, with the engine name as the single filter value.
        PreparedStatement s = getLimitPreparedStatement("getTagsForEngineInstance", startIndex, numResults,engineName);
        return s.executeQuery();
	}
	
	public ResultSet getNumTagsForEngineInstance(final String engine) throws SQLException {
		// Binds the engine name only.
		PreparedStatement s = getClearStatement("getNumTagsForEngineInstance");
		s.setString(1,engine);
		return s.executeQuery();
	}
	
	public ResultSet getNumTagsForRepository(final String repository) throws SQLException {
		// Binds the repository name only.
		PreparedStatement s = getClearStatement("getNumTagsForRepository");
		s.setString(1,repository);
		return s.executeQuery();
	}
	
	public ResultSet getNumTagsForEngineInstanceAndRepository(final String engine, final String repository) throws SQLException {
		// Binds the engine name, then the repository name.
		PreparedStatement s = getClearStatement("getNumTagsForEngineInstanceAndRepository");
		s.setString(1,engine);
		s.setString(2,repository);
		return s.executeQuery();
	}
	
	public ResultSet getTagForRepository(String reposName) throws SQLException {
		// Binds the repository name only.
		PreparedStatement s = getClearStatement("getTagForRepository");
		s.setString(1,reposName);
		return s.executeQuery();
	}
	
	public ResultSet getTagForRepositoryWithFilter(String repository, long startIndex, long numResults) throws SQLException {
        // Paged, with the repository name as the single filter value.
        PreparedStatement s = getLimitPreparedStatement("getTagForRepositoryWithFilter", startIndex, numResults,repository);
        return s.executeQuery();
	}
	
	public ResultSet getAllTagsForEngineInstanceAndRepository(String engineName, String repository)
			throws SQLException {
		// Binds the engine name, then the repository name.
		PreparedStatement s = getClearStatement("getAllTagsForEngineInstanceAndRepository");
		s.setString(1, engineName);
		s.setString(2, repository);
		return s.executeQuery();
	}
	
	public ResultSet getTagsForEngineInstanceAndRepository(String engineName, String repository, long startIndex, long numResults)
			throws SQLException {
        // Paged; engine and repository pass as two filter values, in that order.
        PreparedStatement s = getLimitPreparedStatement("getTagsForEngineInstanceAndRepository", startIndex, numResults, engineName, repository);
        return s.executeQuery();
	}
	

	public ResultSet getEnginesForTagByName(String name)
			throws SQLException {
		// Binds the tag name only.
		PreparedStatement s = getClearStatement("getEnginesForTagByName");
		s.setString(1,name);
		return s.executeQuery();
	}

	public ResultSet getReposForTagByName(String name)
			throws SQLException {
		// Binds the tag name only.
		PreparedStatement s = getClearStatement("getReposForTagByName");
		s.setString(1,name);
		return s.executeQuery();
	}

	
	public ResultSet getAllEngineTags() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getAllEngineTags");
		return s.executeQuery();
	}
	
	public ResultSet getAllRepositoryTags() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getAllRepositoryTags");
		return s.executeQuery();
	}
	
	public boolean insertTag(final String name, final String description)
			throws SQLException {
		// Binds name and description.
		PreparedStatement s = getClearStatement("insertTag");
		s.setString(1, name);
		s.setString(2, description);
		return intToBoolean(s.executeUpdate());
	}

	public boolean updateTagDescription(long tagId, final String description)
			throws SQLException {
		// The description comes first; the tag ID at placeholder 2 is the key.
		PreparedStatement s = getClearStatement("updateTagDescription");
		s.setString(1,description);
		s.setLong(2,tagId);
		return intToBoolean(s.executeUpdate());
	}

	public boolean removeTagByName(final String name) throws SQLException {
		// Runs the deleteTagByName statement with the name.
		PreparedStatement s = getClearStatement("deleteTagByName");
		s.setString(1, name);
		return intToBoolean(s.executeUpdate());
	}
	
	/** Default tag versions **/
	
	public ResultSet getDefaultTag() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getDefaultTag");
		return s.executeQuery();
	}
	
	public ResultSet getDefaultTagId() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getDefaultTagId");
		return s.executeQuery();
	}
	
	public boolean updateDefaultTag(long tagId) throws SQLException {
		// Binds only the new tag ID, so the statement's own condition picks the row to change.
		PreparedStatement s = getClearStatement("updateDefaultTag");
		s.setLong(1, tagId);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean insertDefaultTag(long tagId) throws SQLException {
		// Binds the tag ID only.
		PreparedStatement s = getClearStatement("insertDefaultTag");
		s.setLong(1, tagId);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeDefaultTag() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("removeDefaultTag");
		return intToBoolean(s.executeUpdate());
	}
	
	/**************** Fme Engine Instance Tags *******************************/

	public boolean deleteEnginesForTagById(long tagId) throws SQLException {
		// Deletes the engine links of one tag ID.
		PreparedStatement s = getClearStatement("deleteEnginesForTagById");
		s.setLong(1,tagId);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean insertEngineInstanceForTag(long tagId, String engineInstance) throws SQLException {
		// Binds the tag ID, then the engine instance name.
		PreparedStatement s = getClearStatement("insertEngineInstanceForTagById");
		s.setLong(1, tagId);
		s.setString(2, engineInstance);
		return intToBoolean(s.executeUpdate());
	}
	
	
	/**************** Repository Tags *******************************/

	public boolean deleteRepositoriesForTagById(long tagId) throws SQLException {
		// Deletes the repository links of one tag ID.
		PreparedStatement s = getClearStatement("deleteRepositoriesForTagById");
		s.setLong(1,tagId);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean insertRepositoryForTag(long tagId, String reposName) throws SQLException {
		// Binds the tag ID, then the repository name.
		PreparedStatement s = getClearStatement("insertRepositoryForTagById");
		s.setLong(1, tagId);
		s.setString(2, reposName);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteRepositoriesForTagByRepoName(String reposName) throws SQLException {
		// Keyed by repository name rather than tag ID.
		PreparedStatement s = getClearStatement("deleteRepositoriesForTagByRepoName");
		s.setString(1, reposName);
		return intToBoolean(s.executeUpdate());
	}

	/**************** Version control settings *******************************/
	public ResultSet getVersionControl() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getVersionControl");
		return s.executeQuery();
	}

	public boolean updateVersionControl(String remoteUrl, String remoteToken, boolean isEnabled) throws SQLException{
		// Binds three values and no key, so the statement's own condition decides which rows
		// change.
		PreparedStatement s = getClearStatement("updateVersionControl");
		s.setString(1,remoteUrl);
		s.setString(2,remoteToken);
		s.setBoolean(3,isEnabled);
		return intToBoolean(s.executeUpdate());		
	}

	public boolean insertVersionControl(String remoteUrl, String remoteToken, boolean isEnabled) throws SQLException{
		// Same three values as updateVersionControl, for an insert.
		PreparedStatement s = getClearStatement("insertVersionControl");
		s.setString(1,remoteUrl);
		s.setString(2,remoteToken);
		s.setBoolean(3,isEnabled);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeVersionControl() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("deleteVersionControl");
		return intToBoolean(s.executeUpdate());
	}

	/**************** Running migration tasks************************************/
	public ResultSet getRunningMigrationTasks() throws SQLException {
		// Takes no parameters.
		PreparedStatement s = getClearStatement("getRunningMigrationTasks");
		return s.executeQuery();
	}

	public boolean insertRunningMigrationTask(String type, Date startDate, String username) throws SQLException{
		// The start date goes through setTimestamp; the type and user name surround it.
		PreparedStatement s = getClearStatement("insertRunningMigrationtTask");
		s.setString(1,type);
		setTimestamp(s,2,startDate);
		s.setString(3,username);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteRunningMigrationTasks() throws SQLException{
		// Takes no parameters.
		PreparedStatement s = getClearStatement("deleteRunningMigrationTasks");
		return intToBoolean(s.executeUpdate());
	}
	
	/**************** OAuthV1 *******************************/
	public boolean insertOAuthV1(String request_oauth_token, String request_oauth_secret, String connectionname, String return_uri,long expiration) throws SQLException{
		// Binds five values in declaration order; the expiration is a long.
		PreparedStatement s = getClearStatement("insertOAuthV1");
		s.setString(1,request_oauth_token);
		s.setString(2,request_oauth_secret);
		s.setString(3,connectionname);
		s.setString(4,return_uri);
		s.setLong(5,expiration);
		return intToBoolean(s.executeUpdate());
	}
	
	public ResultSet getOAuthV1ByToken(String request_oauth_token) throws SQLException {
		// Binds the token only.
		PreparedStatement s = getClearStatement("getOAuthV1ByToken");
		s.setString(1,request_oauth_token);
		return s.executeQuery();
	}

	public boolean updateOAuthV1(String request_oauth_token, String request_oauth_secret, String connectionname, String return_uri, long expiration) throws SQLException{
		// The four new values come first; the token at placeholder 5 is the key.
		PreparedStatement s = getClearStatement("updateOAuthV1ByToken");
		s.setString(1,request_oauth_secret);
		s.setString(2,connectionname);
		s.setString(3,return_uri);
		s.setLong(4,expiration);
		s.setString(5,request_oauth_token);
		return intToBoolean(s.executeUpdate());		
	}
	
	public boolean deleteOAuthV1ByToken(String request_oauth_token) throws SQLException{
		// Deletes by token.
		PreparedStatement s = getClearStatement("deleteOAuthV1ByToken");
		s.setString(1,request_oauth_token);
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteOAuthV1ByExpiration(long expiration) throws SQLException{
		// Binds only the expiration value as a long; the statement defines how rows compare
		// against it.
		PreparedStatement s = getClearStatement("deleteOAuthV1ByExpiration");
		s.setLong(1,expiration);
		return intToBoolean(s.executeUpdate());
	}
	
	/**************** Last Insert IDs *****************************/

    public long getServiceLastInsertID() throws SQLException {
        // Each of these readers passes its own keyword to getLastInsertID. It runs on the
        // connection held since the matching insert, provided no commit or rollback came between.
        return getLastInsertID("getServiceLastInsertID");
    }

    public long getItemLastInsertID() throws SQLException {
        // Reads the ID after insertItem or insertItemVersion on the same held connection.
        return getLastInsertID("getItemLastInsertID");
    }
 
    public long getDatasetLastInsertID() throws SQLException {
        // Reads the ID after insertDataset on the same held connection.
        return getLastInsertID("getDatasetLastInsertID");
    }
    
    public long getFeatureTypeLastInsertID() throws SQLException {
        // Reads the ID after insertFeatureType on the same held connection.
        return getLastInsertID("getFeatureTypeLastInsertID");
    }        
    
    public long getJobsLastInsertID() throws SQLException {
        // Reads the ID after insertJob or insertCompletedJob on the same held connection.
        return getLastInsertID("getJobsLastInsertID");
    }          

    public long getAppResourceLastInsertID() throws SQLException {
        // Reads the ID after addApplicationResource on the same held connection.
        return getLastInsertID("getAppResourceLastInsertID");
    }  
    
    public long getUserAccountLastInsertID() throws SQLException {
        // Reads the ID after addUserAccount on the same held connection.
        return getLastInsertID("getUserAccountLastInsertID");
    }      
    
    public long getUserRoleLastInsertID() throws SQLException {
        // Reads the ID after addUserRole on the same held connection.
        return getLastInsertID("getUserRoleLastInsertID");
    }      

    public long getCategoryLastInsertID() throws SQLException {
        // Reads the ID after addCategory on the same held connection.
        return getLastInsertID("getCategoryLastInsertID");
    }

    public long getSubscriptionLastInsertID() throws SQLException {
        // Reads the ID after insertSubscription on the same held connection.
        return getLastInsertID("getSubscriptionLastInsertID");
   }    
    
    public long getSubscriberLastInsertID() throws SQLException {
        // Reads the ID after insertSubscriber on the same held connection.
        return getLastInsertID("getSubscriberLastInsertID");
   }    
    
    public long getPublicationLastInsertID() throws SQLException {
        // Reads the ID after insertPublication on the same held connection.
        return getLastInsertID("getPublicationLastInsertID");
   }   
    
    public long getPublisherLastInsertID() throws SQLException {
        // Reads the ID after insertPublisher on the same held connection.
        return getLastInsertID("getPublisherLastInsertID");
   }      
    
    public long getNodeLastInsertID() throws SQLException {
        // Reads the ID after insertNode on the same held connection.
        return getLastInsertID("getNodeLastInsertID");
   }  
    
    public long getSharedResourceLastInsertID() throws SQLException {
        // Reads the ID after insertSharedResource on the same held connection.
        return getLastInsertID("getSharedResourceLastInsertID");
   }      
    
    public long getActionLastInsertID() throws SQLException {
        // Reads the ID after addAction on the same held connection.
        return getLastInsertID("getActionLastInsertID");
   }
    
    public long getProjectLastInsertID() throws SQLException {
        // Reads the ID after insertProject on the same held connection.
        return getLastInsertID("getProjectLastInsertID");
   }

	public long getTagLastInsertID() throws SQLException {
		// Reads the ID after insertTag on the same held connection.
		return getLastInsertID("getTagLastInsertID");
	}

}
