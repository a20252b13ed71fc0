package COM.elrolix.fmeserver.parser;

import org.json.JSONObject;

/**
 * Various utilities for JSON published parameters
 */
public class JsonParameterUtils {

  /**
   * Provide a indication if parameter is known to be hidden
   * @param parameter parameter definition to check
   * @return true if known to be hidden, false if not known to be hidden
   */
  public static boolean isJsonParameterHidden(JSONObject parameter) {
    // if explicitly true, it is hidden
    boolean hidden = parameter.optBoolean("hidden", false);
    // An explicit hidden:true wins before visibility is looked at.
    if (hidden) {
      return true;
    }
    // otherwise check the visibility setting
    Object visibility = parameter.opt("visibility");
    if (visibility != null) {
      if (visibility instanceof Boolean) {
        Boolean visibilityBoolean = (Boolean) visibility;
        // A boolean visibility of true means visible.
        return !visibilityBoolean;
      }
      if (visibility instanceof String) {
        String visibilityString = (String) visibility;
        // Only "hiddenEnabled" counts as hidden. Other strings and object conditions count as not
        // known to be hidden.
        return visibilityString.equals("hiddenEnabled");
      }
    }
    return false;
  }

  /**
   * Provide indication of whether parameter is expected to be shown
   * @param parameter parameter definition to check
   * @return true if explicitly not hidden, visible, or unspecified; false if visibility marks it as not shown
   */
  public static boolean isJsonParameterExpected(JSONObject parameter) {

    // This defaults to true so that an absent flag falls through to the visibility check. Only an
    // explicit false returns early.
    boolean hidden = parameter.optBoolean("hidden", true);
    if (!hidden) {
      return true;
    }

    Object visibility = parameter.opt("visibility");
    if (visibility != null) {
      if (visibility instanceof Boolean) {
        return (Boolean) visibility;
      }
      if (visibility instanceof String) {
        String visibilityString = (String) visibility;
        // Only "visibleEnabled" counts; other strings such as "visibleDisabled" are not expected.
        return visibilityString.equals("visibleEnabled");
      }
    }

    // Object visibility conditions, or none at all, count as expected.
    return true;
  }

  /**
   * check the params with the following known keys
   *  "name", "type", "valueType"
   *
   * @param parameter params to vet
   * @return true if the parameter is valid.  false if invalid.
   */
  public static boolean isValidJsonParameter(JSONObject parameter){

    boolean hasName = parameter.has("name");
    boolean hasType = parameter.has("type");
    boolean hasValueType = parameter.has("valueType");

    // This checks presence only; the value types are not checked.
    return hasName && hasType && hasValueType;
  }
}
