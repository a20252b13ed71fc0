/*
 * Builds statement components for user-role queries, with an optional server-name filter. The
 * parameters always begin with false, followed by the server name when one is given. With a
 * non-blank name, "Server" is appended to the keyword.
 */
package COM.elrolix.fmeserver.database;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Various utilities used for filtering results for UserRole queries.
 */
public class UserRoleFilterUtil
{
    static FMEServerDBUtils.StatementComponents buildFilteredStatement(String baseKeyword,
                                                                       String serverName)
    {
        String whereClause = "";
        String keyword = baseKeyword;
        List<Object> parameters = new ArrayList<>();

        // false is added before the name check, so it always comes first in the list, ahead of any
        // server name.
        parameters.add(false);

        if (StringUtils.isNotBlank(serverName))
        {
            // Filter by server name
            whereClause += "AND ls.name = ? ";
            keyword += "Server";
            parameters.add(serverName);
        }

        FMEServerDBUtils.StatementComponents components = new FMEServerDBUtils.StatementComponents();
        components.keyword = keyword;
        components.where = whereClause;
        components.parameters = parameters;
        return components;
    }
}
