package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class FMEServerDBConnection implements IFMEServerDBConstants, IUtilityConstants, IFMEServerInternalConstants, AutoCloseable {
    private final String                        dsn_;
    private final String                        usr_;
    private final String                        pwd_;
    private final long                          numStmtLimit_; // limit # of open statements to limit memory usage

    private Connection                          dbConnection_ = null;
    
    private PropertyResourceBundle              bundle_;
    private Map<String, PreparedStatement>      prepStmts_;
    private Map<String, List<FMEServerDBStmtParmInfo>>  prepStmtParamTypes_;
    private Map<String, String> dynamicStatements_;
    private String                              type_;
    private boolean                             hasUuidSupport_;
    private FMEServerDBConnectionPool           pool_;


    /**
     * Statements are cached per connection, keyed by bundle keyword.
     */
    FMEServerDBConnection(String dsn, String usr, String pwd, long numStmtLimit) {
    	this.prepStmts_ = new ConcurrentHashMap<>();
    	this.prepStmtParamTypes_ = new ConcurrentHashMap<>();
    	dynamicStatements_ = new HashMap<>();
    	dsn_ = dsn;
    	usr_ = usr;
    	pwd_ = pwd;
        numStmtLimit_ = numStmtLimit;
    }

    public void init(PropertyResourceBundle sqlStatementsBundle) throws SQLException, FMEServerDBException {
        // Autocommit is turned off, so every caller must commit or roll back its work.
        dbConnection_ = DriverManager.getConnection(dsn_, usr_, pwd_);
        
        // Enforce that database supports TRANSACTION_READ_COMMITTED. 
        if (!dbConnection_.getMetaData()
                          .supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED)) {
            throw new FMEServerDBException("Required transaction level, TRANSACTION_READ_COMMITTED, not supported by database");
        }
        dbConnection_.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

        // turn autocommit off
        dbConnection_.setAutoCommit(false);
        configurePreparedStatements(sqlStatementsBundle);
    }

    public boolean isClosed() throws SQLException {
    	return dbConnection_.isClosed();
    }
    
    void closeStatements() throws SQLException {
    	// Statements are closed and the cache cleared only once it holds at least numStmtLimit_
    	// entries. With a limit of 0 every call clears it. Cleared statements are prepared again
    	// on next use.
    	if(prepStmts_.size() < numStmtLimit_) return;
        for(PreparedStatement stmt : prepStmts_.values()){
        	stmt.close();
        }
        prepStmts_.clear();
    }
    
    /**
     * Hands the connection back to the pool it came from; one made outside a pool is closed.
     */
    public void close() throws SQLException {
        if (pool_ != null) {
            pool_.checkIn(this);
            return;
        }
        try {
            closeStatements();
        } finally {
            dbConnection_.close();
        }
    }

    /**
     * Closes the database connection, ignoring errors, so that the pool drops it.
     */
    void disconnect() {
        try {
            for (PreparedStatement stmt : prepStmts_.values()) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    // keep closing the rest
                }
            }
            prepStmts_.clear();
            dbConnection_.close();
        } catch (SQLException e) {
            // the connection is unusable either way
        }
    }

    /**
     * True when the error means the connection itself is broken (SQL state class 08).
     */
    static boolean testForConnectionError(SQLException e) {
        return e instanceof SQLNonTransientConnectionException || e instanceof SQLTransientConnectionException
            || e instanceof SQLRecoverableException || (e.getSQLState() != null && e.getSQLState().startsWith("08"));
    }

    void setPool(FMEServerDBConnectionPool pool, String type, boolean hasUuidSupport) {
        pool_ = pool;
        type_ = type;
        hasUuidSupport_ = hasUuidSupport;
    }

    String getType() {
        return type_;
    }

    boolean hasUuidSupport() {
        return hasUuidSupport_;
    }

    void commit() throws SQLException {
        dbConnection_.commit();
    }

    void rollback() throws SQLException {
    	dbConnection_.rollback();
    }
    
    void addPreparedStatement(String stmtKeyword, String sql) throws SQLException {
    	List<FMEServerDBStmtParmInfo> stmtParmInfos = new ArrayList<FMEServerDBStmtParmInfo>();
    	String processedSQLQuery = processSQLQuery(sql, stmtParmInfos);
    	// put replaces any entry already stored under the same keyword.
    	prepStmts_.put(stmtKeyword, dbConnection_.prepareStatement(processedSQLQuery));
    	prepStmtParamTypes_.put(stmtKeyword, stmtParmInfos);
    }

    DynamicSQLStatement getDynamicStatement(String keyword) {
        // A keyword with no dynamic token, or one not in the bundle, yields a null statement, and
        // the replace methods then throw NullPointerException.
        return new DynamicSQLStatement(dynamicStatements_.get(keyword));
    }

    boolean preparedStatementExists(String stmtKeyword) {
        return prepStmts_.containsKey(stmtKeyword);
    }

    /**
     * Prepares lazily on first use. A keyword missing from the bundle throws
     * MissingResourceException.
     */
    PreparedStatement getPreparedStatement(String stmtKeyword) throws SQLException {
    	if (!preparedStatementExists(stmtKeyword)) {
            addPreparedStatement(stmtKeyword, bundle_.getString(stmtKeyword));
    	}
        return prepStmts_.get(stmtKeyword); 
    }
    List<FMEServerDBStmtParmInfo> getPreparedStatementParamTypes(String stmtKeyword) throws SQLException {
    	if (!preparedStatementExists(stmtKeyword)) {
            addPreparedStatement(stmtKeyword, bundle_.getString(stmtKeyword));
    	}
        return prepStmtParamTypes_.get(stmtKeyword); 
    }

    /***
     * keep the sql statements bundle and collect the statements
     * that contain dynamic clauses
     */
    private void configurePreparedStatements(PropertyResourceBundle sqlStatementsBundle) {
        bundle_ = sqlStatementsBundle;
        for(String stmtKeyword:bundle_.keySet())
        {
            String sql = bundle_.getString(stmtKeyword);
            if (hasDynamicClause(sql)) {
                dynamicStatements_.put(stmtKeyword, sql);
            }
        }
    }

    private static boolean hasDynamicClause(String sql) {
        return sql.contains("?WHERE") 
            || sql.contains("?ORDERBY") 
            || sql.contains("?TABLE") 
            || sql.contains("?ROLES");
    }

    /**
     * Rewrites each ?-keyword to a bare "?" and records the parameter type with its 1-based JDBC
     * index. For example "a = ?VALUE2 LIMIT ?LIMIT OFFSET ?OFFSET" becomes "a = ? LIMIT ? OFFSET
     * ?" with VALUE(1, specific 2), LIMIT(2) and OFFSET(3).
     */
    private String processSQLQuery(String rawSQLQuery, List<FMEServerDBStmtParmInfo> stmtParmInfos) {
        final String kOffset                    = "?OFFSET";
        final String kLimit                     = "?LIMIT";
        final String kOffsetPlusLimit           = "?OFFSET_PLUS_LIMIT";
        final String kValue                     = "?VALUE";
        final String kDelim                     = "?";
        
        StringBuilder sqlQuery                  = new StringBuilder();
        
        int beginIdx    = 0;
        int idx         = 0;
        int parmIdx     = 1; // used to track actual JDBC prepared statement parameter index value -- leftmost is 1, and keywords are replaced with '?'
        
        stmtParmInfos.clear();
        do {
            idx = rawSQLQuery.indexOf(kDelim, (idx == 0 ? 0 : (idx + kDelim.length())));
            if (idx != -1) {
                String paramKeyword = rawSQLQuery.substring(idx);
                // Must be tested before ?OFFSET, which is its prefix; otherwise "_PLUS_LIMIT"
                // would be left in the SQL.
                if (paramKeyword.startsWith(kOffsetPlusLimit)) {
                    // copy everything up to and including kDelim.length() characters after idx to ensure kDelim found at idx is copied
                    sqlQuery.append(rawSQLQuery, beginIdx, idx + kDelim.length());
                    beginIdx = idx + kOffsetPlusLimit.length();
                    stmtParmInfos.add(new FMEServerDBStmtParmInfo(FMEServerDBStmtParmInfo.ParamType.OFFSET_PLUS_LIMIT, parmIdx++));
                }
                else if (paramKeyword.startsWith(kOffset)) {
                    // copy everything up to and including kDelim.length() characters after idx to ensure kDelim found at idx is copied
                    sqlQuery.append(rawSQLQuery, beginIdx, idx + kDelim.length());
                    beginIdx = idx + kOffset.length();
                    stmtParmInfos.add(new FMEServerDBStmtParmInfo(FMEServerDBStmtParmInfo.ParamType.OFFSET, parmIdx++));
                }
                else if (paramKeyword.startsWith(kLimit)) {
                    // copy everything up to and including kDelim.length() characters after idx to ensure kDelim found at idx is copied
                    sqlQuery.append(rawSQLQuery, beginIdx, idx + kDelim.length());
                    beginIdx = idx + kLimit.length();
                    stmtParmInfos.add(new FMEServerDBStmtParmInfo(FMEServerDBStmtParmInfo.ParamType.LIMIT, parmIdx++));
                }
                else if (paramKeyword.startsWith(kValue)) {
                    // copy everything up to and including kDelim.length() characters after idx to ensure kDelim found at idx is copied
                    sqlQuery.append(rawSQLQuery, beginIdx, idx + kDelim.length());
                    beginIdx = idx + kValue.length();
                    
                    // optional single digit after ?VALUE selects a specific parameter
                    int specificParmIdx = -1;
                    try {
                        // Only one digit is read, so "?VALUE12" selects 1 and leaves "2" in the
                        // SQL. With no digit, specificParmIdx stays -1.
                        specificParmIdx = Integer.valueOf(rawSQLQuery.substring(beginIdx, beginIdx+1));
                        beginIdx += 1;
                    } catch(NumberFormatException | IndexOutOfBoundsException e) { }
                    
                    stmtParmInfos.add(new FMEServerDBStmtParmInfo(FMEServerDBStmtParmInfo.ParamType.VALUE, parmIdx++, specificParmIdx));
                }
                else {  // arbitrary parameters, just use VALUE
                    // copy everything up to and including kDelim.length() characters after idx to ensure kDelim found at idx is copied
                    sqlQuery.append(rawSQLQuery, beginIdx, idx + kDelim.length());
                    beginIdx = idx + kDelim.length();
                    stmtParmInfos.add(new FMEServerDBStmtParmInfo(FMEServerDBStmtParmInfo.ParamType.VALUE, parmIdx++));
                }
            }
            else {
                // After the last placeholder, the rest of the query is copied unchanged.
                sqlQuery.append(rawSQLQuery.substring(beginIdx));
            }
        } while(idx != -1);
        
        return sqlQuery.toString();
    }
}
