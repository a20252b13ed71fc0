/*
 * Builds statement keywords, WHERE clauses and parameter lists for security resources filtered by
 * owner and by category name or id.
 */
package COM.elrolix.fmeserver.database;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SecurityResourcesDbUtils {

    /**
     * Appends ByOwner and then ByCategory for each non-null argument, so a keyword with both set
     * ends in ByOwnerByCategory.
     */
    static String buildStatementKeyword(final String keyword, final UUID owner, final String category) {
        String stmt = keyword;
        if (owner != null) {
            stmt += "ByOwner";
        }
        if (category != null) {
            stmt += "ByCategory";
        }
        return stmt;
    }

    public static String buildWhereClause(final UUID owner, final String category) {
        // Cases we deal with here are 00, 01, 10, 11. 00 indicating that there are no parameters
        return owner == null
            ? (category == null
            ? ""
            : "WHERE c.name = ?")
            : (category == null
                ? "WHERE a.owner = ?"
                : "WHERE a.owner = ? AND c.name = ?");
    }

    static String buildWhereClause(final UUID owner, final long categoryId) {
        return owner == null
                ? "WHERE a.category_id = ?"
                : "WHERE a.owner = ? AND a.category_id = ?";
    }

    /**
     * Null entries are dropped, leaving owner before category to match the placeholders of
     * buildWhereClause. With both arguments null the list is empty.
     */
    static List<Object> buildParameters(final UUID owner, final String category) {
        return Stream.of(new Serializable[]{owner, category})
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The boxed categoryId is never null, so the list is [categoryId] or [owner, categoryId],
     * matching the long overload of buildWhereClause.
     */
    static List<Object> buildParameters(final UUID owner, final long categoryId) {
        return Stream.of(new Serializable[]{owner, categoryId})
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
