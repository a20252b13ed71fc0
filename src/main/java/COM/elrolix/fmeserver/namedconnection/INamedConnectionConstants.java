/*
 * Holds the string keys for named-connection database settings: type, driver, JDBC URL, user name,
 * password, connection expiry and SQL statements path.
 */
package COM.elrolix.fmeserver.namedconnection;

public class INamedConnectionConstants 
{
    public static final String kUser = "";
    public static final String kDB_Type = "DB_TYPE";
    public static final String kDB_Driver = "DB_DRIVER";
    public static final String kDB_JDBC_Url = "DB_JDBC_URL";
    public static final String kDB_UserName = "DB_USERNAME";
    public static final String kDB_Password = "DB_PASSWORD";
    public static final String kDB_ConnectExpiry = "DB_CONNECT_EXPIRY";
    public static final String kDB_SQLStmtsPath = "DB_SQLSTMTS_PATH";
    
}
