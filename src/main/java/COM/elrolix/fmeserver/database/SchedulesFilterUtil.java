/*
 * Builds the keyword, parameters, extra conditions and ordering for a schedule listing filtered by
 * category and owner. The conditions begin with AND, so they extend a WHERE clause that the base
 * statement already has.
 */
package COM.elrolix.fmeserver.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SchedulesFilterUtil {

    public static String generateKeywordAndParameters(final Map<String, String> scheduleFilter, final List<Object> parameters, final String userName, final String sortField) {
        StringBuilder keyword = new StringBuilder();
        // The user name is always bound first, ahead of any filter value, so the base statement's
        // own placeholder for it must come before the category and owner conditions.
        parameters.add(userName);
        if (scheduleFilter.containsKey("SCHEDULE_CATEGORY")) {
            keyword.append("Category");
            parameters.add(scheduleFilter.get("SCHEDULE_CATEGORY"));
        }
        if (scheduleFilter.containsKey("SCHEDULE_OWNER")) {
            keyword.append("Owner");
            parameters.add(scheduleFilter.get("SCHEDULE_OWNER"));
        }
        if (StringUtils.isNotEmpty(sortField)) {
            keyword.append(sortField);
        }

        return keyword.toString();
    }

    /**
     * Category comes before owner, matching the order in which generateKeywordAndParameters adds
     * their values.
     */
    public static String buildWhereClause(Map<String, String> scheduleFilter) {
        List<String> whereClauseConditions = new ArrayList<>();
        if (scheduleFilter.containsKey("SCHEDULE_CATEGORY")) {
            whereClauseConditions.add("t.category = ? ");
        }
        if (scheduleFilter.containsKey("SCHEDULE_OWNER")) {
            whereClauseConditions.add("a.owner_name = ? ");
        }
        if (whereClauseConditions.isEmpty()) {
            return "";
        }
        return "AND " + StringUtils.join(whereClauseConditions, " AND ");
    }

    /**
     * No sort field gives "starttime DESC ". Otherwise only name is recognised, and any other
     * field sorts by starttime in the parsed direction. The column is passed through
     * formatSortColumnName with name as the only entry in its list.
     */
    public static String buildOrderByClause(final String sortField, final String dbType) {
        final String defaultSortColumn = "starttime";
        if (StringUtils.isEmpty(sortField)) {
            return defaultSortColumn + " " + "DESC ";
        } else {
            final FMEServerDBUtils.SortField sorting = FMEServerDBUtils.getSortOrder(sortField);
            final String sortColumn;
            final String sortDirection = FMEServerDBUtils.getSortDirection(sorting.sortOrderPrefix);

            if ("name".equals(sorting.sortField)) {
                sortColumn = "name";
            } else {
                sortColumn = defaultSortColumn;
            }
            return FMEServerDBUtils.formatSortColumnName(sortColumn, dbType, Collections.singletonList("name")) + " " + sortDirection;
        }
    }

}
