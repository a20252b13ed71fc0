package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.automation.FMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to build the filters for automation log entries.
 */
class AutomationsLogFilterUtil
{

	/**
	 * Builds a keyword that identifies a set of SQL statements. The keyword is unique between all the statements while it is invariant between the similar
	 * statements (with a different array of severities).
	 *
	 * @param severities severities filter for the result set.
	 * @return A keyword that identifies a set of SQL statements.
	 */
	static String buildModifier(List<IFMEAutomationLogEntry.Severity> severities)
	{
		// Sorting makes the keyword independent of list order, so the same severities in any order
		// share one keyword. An empty list gives "" and duplicates are kept.
		return severities.stream()
						 .map(Enum::toString)
						 .sorted()
						 .collect(Collectors.joining());
	}

	/**
	 * Builds a keyword that is used to filter the result set.
	 *
	 * @param severities Severities filter for the result set.
	 * @param sortField  Field the results are sorted on.
	 * @return A keyword that identifies a set of SQL statements.
	 */
	static String buildModifier(List<IFMEAutomationLogEntry.Severity> severities,
								String sortField)
	{
		String keyword = severities.stream().map(Enum::toString).sorted().collect(Collectors.joining());
		// A null or empty sort field adds nothing, so the keyword then equals the severity-only
		// one.
		if (StringUtils.isNotEmpty(sortField))
		{
			keyword += sortField;
		}
		return keyword;
	}

	/**
	 * Builds the `WHERE` filter for the statement.
	 *
	 * @param severities severities filter for the result set.
	 * @param updated    start date, severities will be included only if they are after this date.
	 * @return the `WHERE` clause filter.
	 */
	static String buildWhereClause(List<IFMEAutomationLogEntry.Severity> severities,
								   Date updated)
	{
		StringBuilder whereClause = new StringBuilder();
		if (updated != null)
		{
			// Each fragment starts with "AND", so the result must follow an existing condition.
			// This is the only placeholder the clause adds.
			whereClause.append("AND time >= ? ");
		}
		if (!severities.isEmpty())
		{
			// Severity codes are written into the SQL as integers rather than bound. An empty list
			// adds no severity condition, so every severity matches.
			whereClause.append("AND (")
					   .append(severities.stream()
										 .map(FMEAutomationLogEntry::toInt)
										 .map(i -> "severity = " + i)
										 .collect(Collectors.joining(" OR ")))
					   .append(")");
		}

		return whereClause.toString();
	}

	/**
	 * Builds `ORDER BY` clause for the query.
	 *
	 * @param sortField field name to sort on
	 * @return the 'ORDER BY' clause.
	 */
	static String buildOrderByClause(String sortField)
	{
		if (isLogReversed(sortField))
		{
			return "time DESC ";
		}
		else // default to ascending order for all the other cases
		{
			return "time ASC ";
		}
	}

	/**
	 * Checks if log order is reversed.
	 *
	 * @param sortField field name to sort on
	 * @return true if log order is reversed, false otherwise
	 */
	static boolean isLogReversed(String sortField)
	{
		// A null sort field throws NullPointerException here. Anything other than "-time",
		// including unknown fields, means ascending.
		switch (sortField)
		{
			case "-time":
				return true;
			case "+time":
			default:
				return false;
		}
	}

	/**
	 * Builds the statement components.
	 *
	 * @param keyword   Keyword for the statement.
	 * @param userName  Name of the user the automation belongs to.
	 * @param tag       (optional) Automation tag filter.
	 * @param ownership Ownership filter:
	 *                  if set to Owned only receive automations owned by the user,
	 *                  Shared will only receive automations shared by other users,
	 *                  All will receive both.
	 * @param running   Running filter:
	 *                  if set to Running only receive running automations,
	 *                  if set to Stopped will only receive stopped automations.
	 * @return The statement components.
	 */
	static FMEServerDBUtils.StatementComponents buildListStatement(String keyword,
														  String userName,
														  String tag,
														  IFMEAutomationManager.OwnershipFilter ownership,
														  IFMEAutomationManager.RunningFilter running)
	{
		List<String> modifierParts = new ArrayList<>();
		List<String> whereParts = new ArrayList<>();
		List<Object> parameters = new ArrayList<>();

		// Parameter order must match placeholder order: user name, then the tag when present, then
		// the ownership and running values added below.
		parameters.add(userName);
		if (tag != null)
		{
			parameters.add(tag);
		}

		// The other ownership and running values add neither a condition nor a keyword part, so
		// each filter combination gets its own keyword.
		if (ownership == IFMEAutomationManager.OwnershipFilter.OnlyOwned)
		{
			modifierParts.add("Owned");
			whereParts.add("a.owner = ?");
			parameters.add(userName);
		}
		else if (ownership == IFMEAutomationManager.OwnershipFilter.OnlyShared)
		{
			modifierParts.add("Shared");
			whereParts.add("a.owner != ?");
			parameters.add(userName);
		}
		if (running == IFMEAutomationManager.RunningFilter.OnlyRunning)
		{
			modifierParts.add("Running");
			whereParts.add("au.is_enabled = ?");
			parameters.add(true);
		}
		else if (running == IFMEAutomationManager.RunningFilter.OnlyStopped)
		{
			modifierParts.add("Stopped");
			whereParts.add("au.is_enabled = ?");
			parameters.add(false);
		}

		FMEServerDBUtils.StatementComponents components = new FMEServerDBUtils.StatementComponents();
		// Parts are always appended ownership first, then running. For example, keyword "K" with
		// OnlyShared and OnlyStopped gives "KSharedStopped".
		components.keyword = keyword + StringUtils.join(modifierParts, "");
		// Every condition gets an "AND" prefix. With no conditions this is "".
		components.where = whereParts.stream()
									 .map(it -> "AND " + it)
									 .collect(Collectors.joining(" "));
		components.parameters = parameters;
		return components;
	}
}
