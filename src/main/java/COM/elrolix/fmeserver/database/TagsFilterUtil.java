/*
 * Builds the keyword, table list, WHERE clause and parameters for querying tags, optionally
 * restricted to a set of tag types.
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TagsFilterUtil {
  private static final String kTagsTableName = "t";

  public static StatementComponents buildTagStatement(List<String> tagTypes, String keyword) {
    StatementComponents components = new StatementComponents();
    List<String> modifierParts = new ArrayList<>();
    List<String> whereParts = new ArrayList<>();
    List<String> tableParts = new ArrayList<>();
    List<Object> parameters = new ArrayList<>();

    // With no types, the caller's keyword is kept unchanged and no condition or parameter is
    // added.
    if (tagTypes == null || tagTypes.isEmpty()) {
      components.keyword = keyword;
      components.parameters = new ArrayList<>();
      components.tables = String.format("fme_tags %s", kTagsTableName);
      components.where = "";
      return components;
    }
    tableParts.add(String.format("fme_tags %s", kTagsTableName));

    if (tagTypes != null && !tagTypes.isEmpty()) {
      // The type count goes into the keyword and one placeholder per type goes into the IN list.
      // Example: two types give keyword + "2Types", "WHERE t.type IN (?,?)" and two integer
      // parameters in list order.
      modifierParts.add(String.format("%sTypes", tagTypes.size()));
      String inOptions = String.join(",", Collections.nCopies(tagTypes.size(), "?"));
      whereParts.add(String.format("%s.type IN (%s)", kTagsTableName, inOptions));
      // Each name is resolved with FMEJobRouterTagType.valueOf and bound as its asInteger value.
      List<Integer> tagTypeInts = tagTypes.stream()
              .map(FMEJobRouterTagType::valueOf)
              .map(FMEJobRouterTagType::asInteger)
              .collect(Collectors.toList());

      parameters.addAll(tagTypeInts);
    }
    String whereStart = whereParts.isEmpty() ? "" : "WHERE ";

    components.keyword = keyword + String.join("", modifierParts);
    components.tables = String.join(", ", tableParts);
    components.where = whereStart + String.join(" AND ", whereParts);
    components.parameters = parameters;

    return components;
  }
}
