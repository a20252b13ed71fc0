/*
 * Builds the keyword, conditions and parameters for listing roles, filtered by the internal flag,
 * by excluding roles whose id is a user account id, and by server name or tenant.
 */
package COM.elrolix.fmeserver.database;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserRoleFilterUtil {
  public static StatementComponents buildFilteredStatement(final String baseKeyword, final String serverName, final Boolean internal, final Boolean includeUserRoles) {
    return buildFilteredStatement(baseKeyword, serverName, internal, includeUserRoles, null);
  }

  /**
   * Conditions are joined with "AND " and each ends in a space, and the result has no WHERE
   * keyword. Example: internal=true, includeUserRoles=false and server s1 give keyword +
   * "InternalExcludeUserRolesServer", parameters [true, "s1"], and "internal = ? AND r.role_id NOT
   * IN (...) AND ls.name = ? ".
   */
  public static StatementComponents buildFilteredStatement(final String baseKeyword, final String serverName, final Boolean internal, final Boolean includeUserRoles, final Object tenantId) {
    String whereClause = "";
    String keyword = baseKeyword;
    final List<Object> parameters = new ArrayList<>();

    if (internal != null) {
      whereClause += "internal = ? ";
      keyword += "Internal";
      parameters.add(internal);
    }
    // Only an explicit false adds this condition. It is a subquery, so it binds no parameter.
    if (includeUserRoles != null && !includeUserRoles)
      {
        if(StringUtils.isNotEmpty(whereClause)){
          whereClause+="AND ";
        }
        whereClause += "r.role_id NOT IN (SELECT useraccount_id FROM fme_useraccount) ";
        keyword += "ExcludeUserRoles";
      }
    // A non-blank server name wins over the tenant, and the tenant is then ignored.
    if (StringUtils.isNotBlank(serverName)) {
      if(StringUtils.isNotEmpty(whereClause)){
        whereClause+="AND ";
      }
      whereClause += "ls.name = ? ";
      keyword += "Server";
      parameters.add(serverName);
    } else if (tenantId != null) {
      if(StringUtils.isNotEmpty(whereClause)){
        whereClause+="AND ";
      }
      whereClause += "ar.tenant_id = ? ";
      keyword += "Tenant";
      parameters.add(tenantId);
    }

    final StatementComponents components = new StatementComponents();
    components.keyword = keyword;
    components.where = whereClause;
    components.parameters = parameters;
    return components;
  }
}
