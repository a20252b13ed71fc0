package COM.elrolix.fmeserver.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

/* Database Utility Functions and Constants which need to be accessed for every query */
public class FMEServerDBUtils {
    /* The database types supported by FMESERVER */
    static final String kDBPostgres  = "postgresql";
    private static final String kDBOracle    = "oracle";
    static final String kDBSqlServer = "sqlserver";

    private static final String kAscendingPrefix = "+";
    private static final String kDescendingPrefix = "-";
    /**
     * Trailing space lets callers concatenate the next clause directly.
     */
    static final String kAscending = "ASC ";
    static final String kDescending = "DESC ";

    protected FMEServerDBUtils() {}

    /*
     *  Functions for converting between integer representations of elements
     *  as stored in the database to Strings which occur in the REST API.
     */
    public static int jobStatusStringToInteger(String jobStatus) {
        switch (jobStatus) {
            case "SUBMITTED" : return 1;
            case "QUEUED" : return 2;
            case "DELAYED" : return 3;
            case "PAUSED" : return 4;
            case "IN_PROCESS" : return 5;
            case "DELETED" : return 6;
            case "ABORTED" : return 7;
            case "SUCCESS" : return 8;
            case "FME_FAILURE" : return 9;
            case "JOB_FAILURE" : return 10;
            case "PULLED" : return 11;

            default: return 1;
        }
    }

    /**
     * Integers outside 1..11 give null.
     */
    public static String jobStatusIntegerToString(int i) {
        switch (i) {
            case 1: return "SUBMITTED";
            case 2: return "QUEUED";
            case 3: return "DELAYED";
            case 4: return "PAUSED";
            case 5: return "IN_PROCESS";
            case 6: return "DELETED";
            case 7: return "ABORTED";
            case 8: return "SUCCESS";
            case 9: return "FME_FAILURE";
            case 10: return "JOB_FAILURE";
            case 11: return "PULLED";

            default: return null;
        }
    }

    public static String tokenTypeIntegerToString(int i) {
        switch (i) {
            case 0: return "USER";
            case 1: return "SYSTEM";
            default: return null;
        }
    }

    public static String triggerTypeIntegerToString(int i) {
        switch (i) {
            case 0: return "cron";
            case 1: return "basicCron";
            case 2: return "interval";
            case 3: return "none";
            default: return null;
        }
    }

    public static String serverAppSuiteLinkTypeIntegerToString(int i) {
        switch (i) {
            case 0: return "URL";
            case 1: return "APP";
            default: return null;
        }
    }

    public static class SortField {
        public String sortField;
        public String sortOrderPrefix;
    }

    /**
     * A helper function that takes the sort field with a prefix. The prefix determines the order direction (+ for asc, - for desc).
     * Example is -createdAt, +updatedAt, updatedAt
     * @param sortField Sort field with a prefix signature
     * @return a sortField object that encapsulates the prefix and the field name
     */
    public static SortField getSortOrder(String sortField) {
        SortField sorting = new SortField();

        // Only the first character is stripped: "-createdAt" gives prefix "-" and field
        // "createdAt", while "createdAt" gives prefix "". A null argument throws.
        if (sortField.startsWith(kAscendingPrefix) || sortField.startsWith(kDescendingPrefix)) {
            sorting.sortOrderPrefix = sortField.substring(0, 1);
            sorting.sortField       = sortField.substring(1);
        } else {
            sorting.sortOrderPrefix = "";
            sorting.sortField       = sortField;
        }
        return sorting;
    }

    public static String getSortDirection(String sortOrderPrefix) {
        // Anything other than "-", including "", sorts ascending.
        if (sortOrderPrefix.equals(kDescendingPrefix)) {
            return kDescending;
        }
        return kAscending;
    }

    /**
     * Listed columns are wrapped in UPPER only on PostgreSQL or Oracle, so they sort without
     * regard to case there. dbType must match the lowercase constants exactly.
     */
    static String formatSortColumnName(String sortColumn, String dbType, List<String> caseSensitiveColumns) {
        if(caseSensitiveColumns.contains(sortColumn) && isPostgresOrOracle(dbType)) {
            return appendUpperToColumn(sortColumn);
        } else {
            return sortColumn;
        }
    }

    public static String appendUpperToColumn(String sortColumn) {
        return "UPPER(" + sortColumn + ")";
    }

    public static boolean isPostgresOrOracle(String dbType) {
        return (dbType.equals(kDBPostgres) || dbType.equals(kDBOracle));
    }

    /**
     * Generates roles keyword for the Prepared Statements Map.
     * This is to be used based on the number or of roles that will be presented as a parameter.
     * @param roles List of roles to be used as a parameter
     * @return the keyword that will be used to refer to roles in the statement
     */
    static String generateKeyword(List<String> roles) {
        // The count is part of the key because the statement text depends on the number of
        // placeholders: 3 roles give "roles3".
        return "roles" + roles.size();
    }


    public static String generateRolesParameters(List<String> roles) {
        // 3 roles give "?,?,?". An empty list gives "".
        List<String> list = Collections.nCopies(roles.size(), "?");
        return StringUtils.join(list, ",");
    }

    public static boolean isValidId(long id) {
        // Only -1 is rejected. 0 and other negative ids pass.
        return id != -1;
    }

    /** Engine registration properties as stored in fme_engine.engine_props: a JSON array. */
    public static String encodeEngineProps(List<String> engineProps) {
        return engineProps == null ? null : new JSONArray(engineProps).toString();
    }

    public static List<String> decodeEngineProps(String encoded) {
        List<String> engineProps = new ArrayList<>();
        if (StringUtils.isNotEmpty(encoded)) {
            JSONArray array = new JSONArray(encoded);
            for (int i = 0; i < array.length(); i++) {
                engineProps.add(array.getString(i));
            }
        }
        return engineProps;
    }

    /** The column value, or null when it is SQL NULL or empty. */
    public static String getNullableString(ResultSet rs, int index) throws SQLException {
        return StringUtils.defaultIfEmpty(rs.getString(index), null);
    }
}
