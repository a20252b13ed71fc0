package COM.elrolix.quartz;

/**
 * Quartz settings that depend on the database the job store lives in.
 */
public final class QuartzConfigurationConstants {

    private QuartzConfigurationConstants() {
    }

    /**
     * Returns the Quartz driver delegate for a DB_TYPE value (postgresql, sqlserver, oracle); any
     * other type gets the standard JDBC delegate.
     */
    public static String getDriverDelegateClass(String dbType) {
        if ("postgresql".equals(dbType))
            return "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
        if ("sqlserver".equals(dbType))
            return "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
        if ("oracle".equals(dbType))
            return "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
        return "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
    }
}
