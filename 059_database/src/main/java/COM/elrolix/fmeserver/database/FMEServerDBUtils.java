/*
 * Maps integer codes stored in the database to strings and back, and builds small SQL pieces that
 * the filter utilities in this package share. Job status converts both ways, while token, trigger
 * and app-suite link types only convert to strings. StatementComponents carries a statement
 * keyword, a WHERE fragment and positional parameters, and statements with the same SQL shape get
 * the same keyword. The sort helpers split a "+" or "-" prefix from a field name, and wrap chosen
 * columns in UPPER on PostgreSQL and Oracle.
 */
package COM.elrolix.fmeserver.database;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * FMEServerDBUtils class provides some useful methods for interacting with the FME Server internal database.
 */
public class FMEServerDBUtils
{
	protected FMEServerDBUtils()
	{

	}

	/*
		Job status is stored in database as an integer. This method converts a job status string
		to its corresponding int value.
	 */
	public static int jobStatusStringToInteger(String jobStatus)
	{
		// Any string not listed falls through to 1, the same code as "SUBMITTED". A null string
		// throws NullPointerException, because Java switches on strings that way.
		switch(jobStatus)
		{
			case "SUBMITTED":
				return 1;
			case "QUEUED":
				return 2;
			case "DELAYED":
				return 3;
			case "PAUSED":
				return 4;
			case "IN_PROCESS":
				return 5;
			case "DELETED":
				return 6;
			case "ABORTED":
				return 7;
			case "SUCCESS":
				return 8;
			case "FME_FAILURE":
				return 9;
			case "JOB_FAILURE":
				return 10;
			case "PULLED":
				return 11;
		}
		return 1;
	}

	/*
		Job status is stored in database as an integer. This method converts a job status int
		to its corresponding String value.
	 */
	public static String jobStatusIntegerToString(int i)
	{
		// This is the inverse of jobStatusStringToInteger. Codes outside 1 to 11 return null, so
		// callers must handle null.
		switch(i)
		{
			case 1:
				return "SUBMITTED";
			case 2:
				return "QUEUED";
			case 3:
				return "DELAYED";
			case 4:
				return "PAUSED";
			case 5:
				return "IN_PROCESS";
			case 6:
				return "DELETED";
			case 7:
				return "ABORTED";
			case 8:
				return "SUCCESS";
			case 9:
				return "FME_FAILURE";
			case 10:
				return "JOB_FAILURE";
			case 11:
				return "PULLED";
		}
		return null;
	}

	/**
	 * Unknown codes return null here, as in the other IntegerToString methods below.
	 */
	public static String tokenTypeIntegerToString(int i)
	{
		switch(i)
		{
			case 0:
				return "USER";
			case 1:
				return "SYSTEM";
		}
		return null;
	}

	public static String triggerTypeIntegerToString(int i)
	{
		switch(i)
		{
			case 0:
				return "cron";
			case 1:
				return "basicCron";
			case 2:
				return "interval";
			case 3:
				return "none";
		}
		return null;
	}

	public static String serverAppSuiteLinkTypeIntegerToString(int i)
	{
		switch(i)
		{
			case 0:
				return "URL";
			case 1:
				return "APP";
		}
		return null;
	}

	public static boolean isValidId(long id)
	{
		// Only -1 counts as invalid, so 0 or -5 still return true.
		if(id != -1)
		{
			return true;
		}
		return false;
	}

	/**
	 * The parameters list is bound in order to the "?" marks in where, and keyword names the SQL
	 * variant.
	 */
	static class StatementComponents
	{
		String keyword;
		String table;
		String where;
		List<Object> parameters;
	}

	final static String kDBPostgres = "postgresql";
	private final static String kDBOracle = "oracle";
	final static String kDBSqlServer = "sqlserver";

	private final static String kAscendingPrefix = "+";
	private final static String kDescendingPrefix = "-";
	final static String kAscending = "ASC ";
	final static String kDescending = "DESC ";

	static class SortField
	{
		String sortField;
		String sortOrderPrefix;
	}

	static SortField getSortOrder(String sortField)
	{
		SortField sorting = new SortField();

		// For example, "-name" gives prefix "-" and field "name", and "name" gives prefix "" and
		// field "name". An empty string takes the else branch, and a null one throws.
		if (sortField.startsWith(kAscendingPrefix) || sortField.startsWith(kDescendingPrefix))
		{
			sorting.sortOrderPrefix = sortField.substring(0, 1);
			sorting.sortField = sortField.substring(1);
		}
		else
		{
			sorting.sortOrderPrefix = "";
			sorting.sortField = sortField;
		}

		return sorting;
	}

	static String getSortDirection(String sortOrderPrefix)
	{
		// Only "-" sorts descending, so "", "+" or any other prefix gives "ASC ".
		if (sortOrderPrefix.equals(kDescendingPrefix))
		{
			return kDescending;
		}
		return kAscending;
	}

	static String formatSortColumnName(String sortColumn, String dbType, List<String> caseSensitiveColumns)
	{
		// For example, "name" in the list with dbType "postgresql" gives "UPPER(name)". The same
		// column with "sqlserver" is returned unchanged.
		if (caseSensitiveColumns.contains(sortColumn) && isPostgresOrOracle(dbType))
		{
			return appendUpperToColumn(sortColumn);
		}
		return sortColumn;
	}

	static String appendUpperToColumn(String sortColumn)
	{
		return "UPPER(" + sortColumn + ")";
	}

	static boolean isPostgresOrOracle(String dbType)
	{
		return dbType.equals(kDBPostgres) || dbType.equals(kDBOracle);
	}

	static String generateKeyword(List<String> roles)
	{
		// Requests with the same number of roles share the same statement keyword.
		return "roles" + roles.size();
	}

	public static String generateRolesParameters(List<String> roles)
	{
		// Three roles give "?,?,?" and an empty list gives "". The placeholder count follows only
		// the list size, which is why generateKeyword can key on the size alone.
		List<String> list = Collections.nCopies(roles.size(), "?");
		return StringUtils.join(list, ",");
	}
}
