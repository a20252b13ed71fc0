package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.IFMEIdentity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for building SQL WHERE clauses for repository queries.
 */
public class RepositoryFilterUtil {

    /**
     * Builds a filtered statement with ownership-based filtering.
     *
     * @param baseKeyword Base keyword for the statement
     * @param ownerID Optional owner ID to filter by (null to skip)
     * @param identity User identity for filtering
     * @return StatementComponents with WHERE clause and parameters
     */
    public static StatementComponents buildFilteredStatement(String baseKeyword, Object ownerID, IFMEIdentity identity) {
        String whereClause = "";
        String keyword = baseKeyword;
        List<Object> parameters = new ArrayList<>();
        // Every query is scoped to the caller, by user name or by restricted token. Other login
        // types throw IllegalArgumentException.
        switch (identity.getLoginType()) {
            case USER:
                whereClause +=  "a.user_name = ? ";
                keyword += "ByUserName";
                parameters.add(identity.getUserName());
                break;
            case RESTRICTEDTOKEN:
                whereClause +=  "a.user_token = ? ";
                keyword += "ByUserToken";
                parameters.add(identity.getRestrictedToken().orElse(""));
                break;
            default:
                throw new IllegalArgumentException("Unexpected login type " + identity.getLoginType());
        }
        // Clauses keep a trailing space. A USER identity with an owner gives "a.user_name = ? AND
        // a.owner_id = ? ", keyword base + "ByUserNameOwnerID", and parameters [userName,
        // ownerID].
        if (ownerID != null) {
            if (StringUtils.isNotEmpty(whereClause)) {
                whereClause +=  "AND ";
            }
            whereClause +=  "a.owner_id = ? ";
            keyword += "OwnerID";
            parameters.add(ownerID);
        }
        StatementComponents components = new StatementComponents();
        components.keyword = keyword;
        components.where = whereClause;
        components.parameters = parameters;
        return components;
    }
}
