/*
 * Derives statement keywords, WHERE fragments, ORDER BY text and parameter lists for automation
 * log and list queries. Each keyword encodes which optional filters are active, while the where
 * text carries the matching conditions. Every where fragment begins with "AND", so it must follow
 * a condition already present in the statement it is inserted into.
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.automation.FMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

class AutomationsLogFilterUtil {
    /**
     * Sorting makes the key independent of list order, so the same severities in any order map to
     * one key. An empty list and a null date give "". A date adds "Updated", as buildWhereClause
     * then adds a time placeholder.
     */
    static String buildModifier(List<IFMEAutomationLogEntry.Severity> severities, Date updated) {
        return severities.stream()
                .map(IFMEAutomationLogEntry.Severity::toString)
                .sorted()
                .collect(Collectors.joining()) + (updated != null ? "Updated" : "");
    }

    /**
     * Gives the same key as the two-argument form, with the sort field inserted before "Updated".
     * For example, a date and sort field "-time" give the sorted severity names, then "-time",
     * then "Updated". A null or empty sort field adds nothing.
     */
    static String buildModifier(List<IFMEAutomationLogEntry.Severity> severities, String sortField, Date updated) {
        String keyword = severities.stream()
                .map(IFMEAutomationLogEntry.Severity::toString)
                .sorted()
                .collect(Collectors.joining());

        if (StringUtils.isNotEmpty(sortField)) {
            keyword = keyword + sortField;
        }
        return keyword + (updated != null ? "Updated" : "");
    }

    /**
     * The time placeholder comes first, so the date is bound before anything else this fragment
     * needs, while severities are inlined as integers rather than bound. For example, a date and
     * two severities whose toInt values are 1 and 3 give "AND time >= ? AND (severity = 1 OR
     * severity = 3)".
     */
    static String buildWhereClause(List<IFMEAutomationLogEntry.Severity> severities, Date updated) {
        StringBuilder whereClause = new StringBuilder();
        if (updated != null) {
            whereClause.append("AND time >= ? ");
        }

        if (!severities.isEmpty()) {
            whereClause.append("AND (").append(
                    severities.stream()
                            .map(FMEAutomationLogEntry::toInt)
                            .map(i -> "severity = " + i)
                            .collect(Collectors.joining(" OR "))
            ).append(")");
        }

        return whereClause.toString();
    }

    static String buildOrderByClause(String sortField) {
        if (isLogReversed(sortField)) {
            return "time DESC ";
        } else {
            return "time ASC ";
        }
    }

    /**
     * Any value other than "-time", including "time" and null, sorts ascending.
     */
    static boolean isLogReversed(String sortField) {
        switch (StringUtils.defaultString(sortField)) {
            case "-time":
                return true;
            case "+time":
            default:
                return false;
        }
    }

    /**
     * The parameter list starts with userName, then the tag when it is non-null, then one value
     * per active filter. The statement must therefore place its user and tag placeholders before
     * the inserted conditions. For example, OnlyOwned with OnlyStopped and no tag gives
     * keyword+"OwnedStopped", where "AND a.owner_name = ? AND au.is_enabled = ?" and parameters
     * [userName, userName, false].
     */
    static StatementComponents buildListStatement(String keyword, String userName, String tag,
                                                  IFMEAutomationManager.OwnershipFilter ownership,
                                                  IFMEAutomationManager.RunningFilter running) {
        List<String> modifierParts = new ArrayList<>();
        List<String> whereParts = new ArrayList<>();
        List<Object> parameters = new ArrayList<>();
        parameters.add(userName);
        if (tag != null) {
            parameters.add(tag);
        }

        if (ownership == IFMEAutomationManager.OwnershipFilter.OnlyOwned) {
            modifierParts.add("Owned");
            whereParts.add("a.owner_name = ?");
            parameters.add(userName);
        } else if (ownership == IFMEAutomationManager.OwnershipFilter.OnlyShared) {
            modifierParts.add("Shared");
            whereParts.add("a.owner_name != ?");
            parameters.add(userName);
        }

        if (running == IFMEAutomationManager.RunningFilter.OnlyRunning) {
            modifierParts.add("Running");
            whereParts.add("au.is_enabled = ?");
            parameters.add(true);
        } else if (running == IFMEAutomationManager.RunningFilter.OnlyStopped) {
            modifierParts.add("Stopped");
            whereParts.add("au.is_enabled = ?");
            parameters.add(false);
        }

        StatementComponents components = new StatementComponents();
        components.keyword = keyword + StringUtils.join(modifierParts, "");
        // Each condition gets its own "AND " prefix and they are joined with spaces, so no active
        // filters yields an empty string.
        components.where = whereParts.stream().map(it -> "AND " + it).collect(Collectors.joining(" "));
        components.parameters = parameters;
        return components;
    }
}
