/*
 * Builds a WHERE fragment, a statement keyword and a parameter list from up to three optional
 * filters.
 */
package COM.elrolix.fmeserver.database;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AppResourceFilterUtil {

    /**
     * Filters apply in the fixed order role, category, owner, and each non-null one adds a
     * condition, a keyword suffix and a parameter, which keeps placeholders and parameters
     * aligned. For example, setting only categoryID and ownerID gives keyword
     * baseKeyword+"CategoryOwner", where "a.category_id = ? AND a.owner = ? " and parameters
     * [categoryID, ownerID].
     */
    public static StatementComponents buildFilteredStatement(String baseKeyword, Object roleID, Long categoryID, Object ownerID) {
        String whereClause = "";
        String keyword = baseKeyword;
        List<Object> parameters = new ArrayList<>();

        if (roleID != null) {
            whereClause += "aar.role_id = ? ";
            keyword += "Role";
            parameters.add(roleID);
        }

        if (categoryID != null) {
            if (StringUtils.isNotEmpty(whereClause)) {
                whereClause += "AND ";
            }
            whereClause += "a.category_id = ? ";
            keyword += "Category";
            parameters.add(categoryID);
        }

        if (ownerID != null) {
            if (StringUtils.isNotEmpty(whereClause)) {
                whereClause += "AND ";
            }
            whereClause += "a.owner = ? ";
            keyword += "Owner";
            parameters.add(ownerID);
        }

        StatementComponents components = new StatementComponents();
        components.keyword = keyword;
        components.where = whereClause;
        components.parameters = parameters;
        return components;
    }
}
