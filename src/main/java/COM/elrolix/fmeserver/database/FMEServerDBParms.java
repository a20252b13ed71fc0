/*
 * Reads database settings from a Properties object once, in the constructor, and exposes them
 * through getters, which the connection pool uses to configure itself. The stored password is
 * decrypted with a key from the same properties when possible. Numeric settings fall back to zero,
 * and UUID support follows from the database type.
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;

public class FMEServerDBParms {
    private String  type_;
    private String  driverName_;
    private String  connectUrl_;
    private String  username_;
    private String  password_;
    private long    connectExpiry_;
    private long    numStmtLimit_;
    private String  sqlStatementsResourcePath_;
    private final boolean hasUuidSupport_;

    public FMEServerDBParms(Properties configProperties) {
        type_           = configProperties.getProperty("DB_TYPE");
        driverName_     = configProperties.getProperty("DB_DRIVER");
        connectUrl_     = configProperties.getProperty("DB_JDBC_URL");
        username_       = configProperties.getProperty("DB_USERNAME");
        password_       = configProperties.getProperty("DB_PASSWORD");
        try {
		    // If decryption or key access fails, password_ keeps the raw DB_PASSWORD value, so a
		    // plain-text password still works.
		    IFMEEncryptionKeyAccessor keyAccessor = new  FMEEncryptionKeyAccessorFile(configProperties);
            password_ = FMEEncryptionUtils.AESdecryptData(password_, keyAccessor);
        }
        catch(FMEEncryptionException | FMEServerException e) {
            // On error keep the password as read from the configuration
            // TODO: Log warning 
        }
        // NumberUtils.toLong gives 0 when the key is missing or not a number, so "abc" or no
        // DB_CONNECT_EXPIRY both yield 0.
        connectExpiry_  = NumberUtils.toLong(configProperties.getProperty("DB_CONNECT_EXPIRY"), 0L);
        numStmtLimit_   = NumberUtils.toLong(configProperties.getProperty("DB_NUM_STMT_LIMIT"), 0L);
        // May be null, in which case the pool loads its statement bundle from the classpath.
        sqlStatementsResourcePath_ = configProperties.getProperty("DB_SQLSTMTS_PATH");
        // DB_TYPE must be present, since equals is called on it; the match is case-sensitive, so
        // "PostgreSQL" yields false.
        hasUuidSupport_ = type_.equals("postgresql") || type_.equals("sqlserver");
    }

    public String getType() {
        return type_;
    }

    public String getDriverName() {
        return driverName_;
    }
    
    public String getConnectUrl() {
        return connectUrl_;
    }
    
    public String getUsername() {
        return username_;
    }
    
    public String getPassword() {
        return password_;
    }

    public long getConnectExpiry() {
        return connectExpiry_;
    }

    public long getNumStmtLimit() {
        return numStmtLimit_;
    }
    
    public String  getSQLStatementsResourcePath() {
        return sqlStatementsResourcePath_;
    }

    boolean hasUuidSupport() {
        return hasUuidSupport_;
    }
}
