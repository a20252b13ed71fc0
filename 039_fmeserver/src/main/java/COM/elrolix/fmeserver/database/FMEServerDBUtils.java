package COM.elrolix.fmeserver.database;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FMEServerDBUtils {
  static final String kDBPostgres = "postgresql";
  private static final String kDBOracle = "oracle";
  static final String kDBSqlServer = "sqlserver";


  private static final String kAscendingPrefix = "+";
  private static final String kDescendingPrefix = "-";

  static final String kAscending = "ASC ";
  static final String kDescending = "DESC ";

  protected FMEServerDBUtils() {
  }

  /**
   * Maps a job status name to its stored code, for example "IN_PROCESS" to 5. Matching is exact
   * and case sensitive, and any unknown name yields 1. A null name throws NullPointerException
   * from the switch.
   */
  public static int jobStatusStringToInteger(String statusString) {
    int status;

    switch (statusString) {
      case "SUBMITTED":
        status = 1;
        break;
      case "QUEUED":
        status = 2;
        break;
      case "DELAYED":
        status = 3;
        break;
      case "PAUSED":
        status = 4;
        break;
      case "IN_PROCESS":
        status = 5;
        break;
      case "DELETED":
        status = 6;
        break;
      case "ABORTED":
        status = 7;
        break;
      case "SUCCESS":
        status = 8;
        break;
      case "FME_FAILURE":
        status = 9;
        break;
      case "JOB_FAILURE":
        status = 10;
        break;
      case "PULLED":
        status = 11;
        break;
      default:
        status = 1;
        break;
    }

    return status;
  }

  /**
   * Inverse of jobStatusStringToInteger for codes 1 to 11; any other code returns null.
   */
  public static String jobStatusIntegerToString(int statusInt) {
    String status;

    switch (statusInt) {
      case 1:
        status = "SUBMITTED";
        break;
      case 2:
        status = "QUEUED";
        break;
      case 3:
        status = "DELAYED";
        break;
      case 4:
        status = "PAUSED";
        break;
      case 5:
        status = "IN_PROCESS";
        break;
      case 6:
        status = "DELETED";
        break;
      case 7:
        status = "ABORTED";
        break;
      case 8:
        status = "SUCCESS";
        break;
      case 9:
        status = "FME_FAILURE";
        break;
      case 10:
        status = "JOB_FAILURE";
        break;
      case 11:
        status = "PULLED";
        break;
      default:
        status = null;
        break;
    }

    return status;
  }

  /**
   * Only 0 and 1 are known token types; other values return null.
   */
  public static String tokenTypeIntegerToString(int type) {
    String typeString;

    switch (type) {
      case 0:
        typeString = "USER";
        break;
      case 1:
        typeString = "SYSTEM";
        break;
      default:
        typeString = null;
        break;
    }

    return typeString;
  }

  /**
   * Only codes 0 to 3 are known trigger types; other values return null.
   */
  public static String triggerTypeIntegerToString(int type) {
    String typeString;

    switch (type) {
      case 0:
        typeString = "cron";
        break;
      case 1:
        typeString = "basicCron";
        break;
      case 2:
        typeString = "interval";
        break;
      case 3:
        typeString = "none";
        break;
      default:
        typeString = null;
        break;
    }

    return typeString;
  }

  static String appendUpperToColumn(String sortColumn) {
    return "UPPER(" + sortColumn + ")";
  }
  static class SortField {
    String sortField;
    String sortOrderPrefix;
  }

  /**
   * Splits a leading "+" or "-" off the field, for example "-name" gives prefix "-" and field
   * "name". Only the first character is checked, so "--name" leaves field "-name". An empty string
   * gives an empty prefix and an empty field.
   */
  static SortField getSortOrder(String sortField) {
    SortField sortFieldPair = new SortField();
    if (sortField.startsWith(kAscendingPrefix) || sortField.startsWith(kDescendingPrefix)) {
      // Always ascending order if no prefix
      sortFieldPair.sortOrderPrefix = sortField.substring(0, 1);
      sortFieldPair.sortField = sortField.substring(1);
    } else {
      sortFieldPair.sortOrderPrefix = "";
      sortFieldPair.sortField = sortField;
    }
    return sortFieldPair;
  }

  /**
   * Only "-" selects descending; "+", "" and any other prefix give ascending. Both results end in
   * a space, so text appended after them stays separated.
   */
  static String getSortDirection(String sortOrderPrefix) {
    return sortOrderPrefix.equals(kDescendingPrefix) ? kDescending : kAscending;
  }


  /**
   * Format column name for sorting.
   * On Postgres and Oracle, a case sensitive column is wrapped in UPPER(...) so that sorting ignores case;
   * otherwise the column name is returned unchanged.
   *
   * @param sortColumn column to sort on
   * @param dbType database type
   * @param caseSensitiveColumns columns that hold case sensitive values
   * @return the column expression to use in the order by clause
   */
  static String formatSortColumnName(String sortColumn, String dbType, List<String> caseSensitiveColumns) {
    String formattedField;
    // The list lookup is an exact string match on the bare column name, and dbType must be exactly
    // "postgresql" or "oracle", so SQL Server columns are never wrapped.
    if (caseSensitiveColumns.contains(sortColumn) && isPostgresOrOracle(dbType)) {
      formattedField = FMEServerDBUtils.appendUpperToColumn(sortColumn);
    } else {
      formattedField = sortColumn;
    }

    return formattedField;
  }

  static boolean isPostgresOrOracle(String dbType) {
    return dbType.equals(FMEServerDBUtils.kDBPostgres) || dbType.equals(FMEServerDBUtils.kDBOracle);
  }

  /**
   * Generate the string for a prepared statement like in the form of e.g. "roles3" for a list of three items.
   *
   * @param roles List of roles
   * @return the keyword for the given number of roles
   */
  static String generateKeyword(List<String> roles) {
    // An empty list gives "roles0".
    return "roles" + roles.size();
  }

  /**
   * Generate the "?" parameter string for prepare statement for a list of roles.
   * This will generate as many question marks as there are roles in the list
   * For example:
   *
   * rolesList = ["role1", "role2", "role3"]
   * become
   *     "?,?,?"
   *
   * @param roles List of roles
   * @return Comma delimited ? string
   */
  public static String generateRolesParameters(List<String> roles) {
    // An empty list gives an empty string, so no placeholders are produced.
    List<String> deliminated = Collections.nCopies(roles.size(), "?");
    return StringUtils.join(deliminated, ",");
  }

  public static boolean isValidId(long id) {
      // Only -1 marks an invalid id; 0 and other negative values count as valid.
      return id != -1L;
  }
}
