/*
 * Creates, checks and retires pooled database connections, with timing and reuse handled by the
 * generic object pool it extends. init must run first: it loads the JDBC driver class and the
 * statement bundle that create then gives every new connection. create builds each connection,
 * readies it, then ties it to this pool so that closing it hands it back. validate rejects closed
 * connections, and expire closes them outright.
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.api.HomogeneousObjectPool;
import COM.elrolix.utility.FilePathClassLoader;
import COM.elrolix.utility.IUtilityConstants;

import java.sql.SQLException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

public class FMEServerDBConnectionPool extends HomogeneousObjectPool<FMEServerDBConnection, FMEServerDBException>
                                       implements IFMEServerDBConstants, IUtilityConstants, IFMEServerInternalConstants {

    private String                      driver_;
    private String                      dsn_;
    private String                      usr_;
    private String                      pwd_;
    private String                      dbType_;
    private long                        numStmtLimit_; // limit # of open statements to limit memory use
    private String                      sqlStatementsResourcePath_;
    
    private PropertyResourceBundle      sqlStatementsBundle_;
    private FMEServerDBParms            dbParams_;

    public FMEServerDBConnectionPool(FMEServerDBParms dbParams) {
        this(dbParams.getDriverName(), dbParams.getConnectUrl(), dbParams.getUsername(), dbParams.getPassword(),
             dbParams.getType(), dbParams.getConnectExpiry(), dbParams.getNumStmtLimit(),
             dbParams.getSQLStatementsResourcePath());
        dbParams_ = dbParams;
    }

    public FMEServerDBParms getDbParams() {
        return dbParams_;
    }
    
    /**
     * Without an FMEServerDBParms, dbParams_ stays null, so create marks connections as lacking
     * UUID support.
     */
    FMEServerDBConnectionPool(String driver, 
                              String dsn, 
                              String usr, 
                              String pwd, 
                              String dbType, 
                              long connectionExpiryInSeconds, 
                              long numStmtLimit,
                              String      sqlStatementsResourcePath) {
        // The expiry in seconds goes to the base pool, which decides when idle connections expire.
        super(connectionExpiryInSeconds);
        driver_                     = driver;
        dsn_                        = dsn;
        usr_                        = usr;
        pwd_                        = pwd;
        dbType_                     = dbType;
        numStmtLimit_               = numStmtLimit;
        sqlStatementsResourcePath_  = sqlStatementsResourcePath;
    }

    public boolean init() throws FMEServerDBException {
        try {
            // Loading and instantiating the driver class by name makes it available to
            // DriverManager; any failure, such as an unknown class name, is wrapped in
            // FMEServerDBException.
            Class.forName(driver_).newInstance();
        }
        catch (Exception e) {
            throw new FMEServerDBException(e);
        }
        return setupSQLStatementsBundle();
    }

    /**
     * Always returns true; a missing bundle surfaces as an unchecked MissingResourceException
     * thrown out of init.
     */
    private boolean setupSQLStatementsBundle() throws MissingResourceException {    	
    	// Retrieve the properties with given DBTYPE
    	if(sqlStatementsResourcePath_ != null) {
            // Load the bundle from the configured resource path.
            sqlStatementsBundle_ = (PropertyResourceBundle)PropertyResourceBundle.getBundle("sqlstatements_" + dbType_,
                                                                             Locale.getDefault(), 
                                                                             new FilePathClassLoader(sqlStatementsResourcePath_));
     
    	} else {
            // The bundle name joins a prefix and the database type, so type "postgresql" loads
            // "sqlstatements_postgresql" from the classpath.
            sqlStatementsBundle_ = (PropertyResourceBundle)PropertyResourceBundle.getBundle("sqlstatements_" + dbType_, Locale.getDefault());
    	}
    	
        return true;
    }

    @Override
    protected FMEServerDBConnection create() throws FMEServerDBException {
        try {
            FMEServerDBConnection con = new FMEServerDBConnection(dsn_, usr_, pwd_, numStmtLimit_);
            // init opens the JDBC link and takes the bundle loaded by the pool's init, so that
            // must have run first.
            con.init(sqlStatementsBundle_);
            // The pool link is set last, once the connection is working.
            con.setPool(this, dbType_, dbParams_ != null && dbParams_.hasUuidSupport());
            return con;
        }
        catch (SQLException e) {
            throw new FMEServerDBException(e);
        }
    }

    @Override
    public boolean validate(FMEServerDBConnection o) {
    	try {
    		// A closed connection, or one whose state cannot be read, counts as invalid.
    		return !o.isClosed();
    	} catch (SQLException e) {
    		return false;
    	}
    }

    @Override
    public void expire(FMEServerDBConnection o) {
        // disconnect closes statements and the connection while ignoring SQL errors, so expiring
        // never throws.
        o.disconnect();
    }

}
