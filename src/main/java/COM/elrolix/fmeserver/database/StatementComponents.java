package COM.elrolix.fmeserver.database;

import java.util.List;

/**
 * POJO that holds the parts of a SQL query.
 */
public class StatementComponents {
  /**
   * The keyword names the statement variant. The parameters bind to the placeholders in order.
   */
  public String keyword;
  public String where;
  public String tables;
  public String orderBy;
  public List<Object> parameters;
}
