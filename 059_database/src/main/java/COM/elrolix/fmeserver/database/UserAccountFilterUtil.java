/*
 * Builds statement components for account queries, with an optional filter on server name. With a
 * blank name the keyword stays as given and nothing is added to the WHERE fragment or the
 * parameters. Otherwise "WHERE ls.name = ?" is used, the name is bound, and "Server" is appended
 * to the keyword, so the filtered SQL has a keyword of its own.
 */
package COM.elrolix.fmeserver.database;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Various utilities used for filtering results for Account queries.
 */
public class UserAccountFilterUtil
{
    static FMEServerDBUtils.StatementComponents buildFilteredStatement(String baseKeyword,
                                                              String serverName)
    {
        String whereClause = "";
        String keyword = baseKeyword;
        List<Object> parameters = new ArrayList<>();

        // A null, empty or whitespace-only name counts as blank and leaves the query unfiltered.
        if (StringUtils.isNotBlank(serverName))
        {
            // Filter by server name
            whereClause = "WHERE ls.name = ? ";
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
