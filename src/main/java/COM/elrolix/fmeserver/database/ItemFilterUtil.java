package COM.elrolix.fmeserver.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for building SQL WHERE clauses for repository item queries.
 */
public class ItemFilterUtil {

    /**
     * Builds a filtered statement with repository ID and file type filters.
     *
     * @param baseKeyword Base keyword for the statement
     * @param repositoryID Repository ID to filter by
     * @param fileType Optional file type filter (null to skip)
     * @return StatementComponents with WHERE clause and parameters
     */
    public static StatementComponents buildFilteredStatement(String baseKeyword, long repositoryID, Long fileType) {
        // The parameter list follows the order of the ? markers. Base "items" with a fileType
        // gives keyword "itemsByRepositoryIDFileType" and parameters [repositoryID, fileType].
        String whereClause = "i.repositoryinfo_id = ?";
        String keyword = baseKeyword + "ByRepositoryID";
        List<Object> parameters = new ArrayList<>();
        parameters.add(repositoryID);
        if (fileType != null) {
            whereClause += " AND i.filetype = ?";
            keyword += "FileType";
            parameters.add(fileType);
        }
        StatementComponents components = new StatementComponents();
        components.keyword = keyword;
        components.where = whereClause;
        components.parameters = parameters;
        return components;
    }
}
