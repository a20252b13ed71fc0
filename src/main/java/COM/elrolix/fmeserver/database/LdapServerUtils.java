/*
 * Builds the keyword, bound parameter and WHERE clause for listing LDAP servers, optionally
 * filtered by server type.
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.management.security.FMELdapServerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class LdapServerUtils {
  /**
   * A non-null type adds the keyword Type and its integer value. buildWhereClause emits its one
   * placeholder under the same test, so the two stay aligned.
   */
  public static String generateSQLQueryKeywordAndParameters(final FMELdapServerType ldapServerType, final List<Object> parameters) {
    StringBuilder keyword = new StringBuilder();
    if (Objects.nonNull(ldapServerType)) {
      keyword.append("Type");
      parameters.add(ldapServerType.asInteger());
    }
    return keyword.toString();
  }

  public static String buildWhereClause(final FMELdapServerType ldapServerType) {
    List<String> whereClauseConditions = new ArrayList<>();
    if (Objects.nonNull(ldapServerType)) {
      whereClauseConditions.add("type = ?");
    }
    if (whereClauseConditions.isEmpty()) {
      return "";
    }
    return "WHERE " + StringUtils.join(whereClauseConditions, " AND ");
  }
}
