/*
 * Builds keywords, parameters, conditions and ordering for token queries filtered by user, token
 * type and expiry. generateSQLQueryKeywordAndParameters and buildWhereClause test the same inputs
 * in the same order, so the values added to the caller's list match the placeholders. Those
 * conditions start with AND to extend an existing WHERE clause. buildFilteredStatement is a
 * self-contained variant that filters by owner id and a type integer, compares against the current
 * time and also fills in the order-by clause.
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.management.security.FMETokenType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserTokenUtils {

    /**
     * Parameters go in user, type, expiry order. The type is bound as its ordinal, so reordering
     * the FMETokenType constants changes which stored values match. When expired is non-null, date
     * must be non-null and is bound as a Timestamp. Example: user u1 with expired=true gives
     * "UserExpired".
     */
    static String generateSQLQueryKeywordAndParameters(final String userName, final FMETokenType tokenType, final Boolean expired, final Date date,
                                                       final String sortField, final List<Object> parameters) {
        StringBuilder keyword = new StringBuilder();
        if (StringUtils.isNotEmpty(userName)) {
            keyword.append("User");
            parameters.add(userName);
        }
        if (tokenType != null) {
            keyword.append("Type");
            parameters.add(tokenType.ordinal());
        }
        if (expired != null) {
            if (expired) {
                keyword.append("Expired");
            } else {
                keyword.append("NotExpired");
            }
            parameters.add(new Timestamp(date.getTime()));
        }
        if (StringUtils.isNotEmpty(sortField)) {
            keyword.append(sortField);
        }

        return keyword.toString();
    }

    static String buildWhereClause(final String userName, final FMETokenType tokenType, final Boolean expired) {
        List<String> whereClauseConditions = new ArrayList<>();
        if (StringUtils.isNotEmpty(userName)) {
            whereClauseConditions.add("a.username = ?");
        }
        if (tokenType != null) {
            whereClauseConditions.add("t.type = ?");
        }
        // Expired means the expiration date lies before the bound date, and not expired means
        // after it. A token expiring exactly at that instant matches neither.
        if (expired != null) {
            if (expired) {
                whereClauseConditions.add("t.expirationdate < ?");
            } else {
                whereClauseConditions.add("t.expirationdate > ?");
            }
        }
        if (whereClauseConditions.isEmpty()) {
            return "";
        }
        return "AND " + StringUtils.join(whereClauseConditions, " AND ");
    }

    /**
     * Defaults to ascending by name. expiration and expirationDate map to expirationdate, and any
     * other field falls back to name with the parsed direction. Only name is passed in the list
     * given to formatSortColumnName.
     */
    static String buildOrderByClause(final String sortField, final String dbType) {
        final String defaultSortColumn = "name";
        final String sortColumn;
        if (StringUtils.isEmpty(sortField)) {
            return FMEServerDBUtils.formatSortColumnName(defaultSortColumn, dbType, Collections.singletonList("name")) + " " + "ASC ";
        } else {
            final FMEServerDBUtils.SortField sorting = FMEServerDBUtils.getSortOrder(sortField);
            final String sortDirection = FMEServerDBUtils.getSortDirection(sorting.sortOrderPrefix);

            switch (sorting.sortField) {
                case "name":
                    // The default value is name
                    sortColumn = defaultSortColumn;
                    break;
                case "expiration":
                case "expirationDate":
                    sortColumn = "expirationdate";
                    break;
                default:
                    sortColumn = defaultSortColumn;
            }
            return FMEServerDBUtils.formatSortColumnName(sortColumn, dbType, Collections.singletonList("name")) + " " + sortDirection;
        }
    }

    /**
     * Each condition starts with " AND ", so the clause is either empty or extends an existing
     * WHERE. Here expiry uses <=, so a token expiring exactly now counts as expired, and the time
     * is taken when this method runs. The tables field is left unset.
     */
    public static StatementComponents buildFilteredStatement(final String baseKeyword, final Object ownerID, final Integer type, final Boolean expired,
                                                             final String sortField, final String dbType) {
        StringBuilder whereClauseBuilder = new StringBuilder();
        StringBuilder keywordBuilder = new StringBuilder(baseKeyword);
        List<Object> parameters = new ArrayList<>();

        if (ownerID != null) {
            whereClauseBuilder.append(" AND t.useraccount_id = ?");
            keywordBuilder.append("UserID");
            parameters.add(ownerID);
        }
        if (type != null) {
            whereClauseBuilder.append(" AND t.type = ?");
            keywordBuilder.append("Type");
            parameters.add(type);
        }
        if (expired != null) {
            if (expired) {
                whereClauseBuilder.append(" AND t.expirationdate <= ?");
                keywordBuilder.append("Expired");
            } else {
                whereClauseBuilder.append(" AND t.expirationdate > ?");
                keywordBuilder.append("NotExpired");
            }

            final Date currentDateTime = new Date();
            parameters.add(new Timestamp(currentDateTime.getTime()));
        }

        if (StringUtils.isNotEmpty(sortField)) {
            keywordBuilder.append(sortField);
        }

        final StatementComponents components = new StatementComponents();
        components.keyword = keywordBuilder.toString();
        components.where = whereClauseBuilder.toString();
        components.orderBy = buildOrderByClause(sortField, dbType);
        components.parameters = parameters;
        return components;
    }
}
