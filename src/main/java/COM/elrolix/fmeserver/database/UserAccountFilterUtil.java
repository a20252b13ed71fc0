/*
 * Builds the keyword, WHERE clause and parameters for listing user accounts, filtered by server
 * name or by tenant.
 */
package COM.elrolix.fmeserver.database;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserAccountFilterUtil {

  public static StatementComponents buildFilteredStatement(final String baseKeyword, final String serverName) {
    return buildFilteredStatement(baseKeyword, serverName, null);
  }

  public static StatementComponents buildFilteredStatement(final String baseKeyword, final Object tenantId) {
    return buildFilteredStatement(baseKeyword, null, tenantId);
  }

  public static StatementComponents buildFilteredStatement(final String baseKeyword, final String serverName, final Object tenantId) {
    String whereClause = "";
    String keyword = baseKeyword;
    final List<Object> parameters = new ArrayList<>();

    // The server filter takes precedence: when a non-blank name is given the tenant is ignored,
    // and a blank or whitespace-only name counts as absent. Tables and order-by are left unset in
    // the result.
    if (StringUtils.isNotBlank(serverName)) {
      whereClause = "WHERE ls.name = ?";
      keyword += "Server";
      parameters.add(serverName);
    } else if (tenantId != null) {
      whereClause = "WHERE au.tenant_id = ?";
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
