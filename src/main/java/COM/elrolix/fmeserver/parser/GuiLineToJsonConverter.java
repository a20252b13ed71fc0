/*
 * Converts a list of FME parameter definitions into JSON objects keyed by parameter name, shaped
 * for the REST API. Each published parameter goes through convertGuiLineToJson, which upper-cases
 * its type and normalises it with extractType. A switch then adds the keys for that type. After
 * every parameter is converted, ACTIVECHOICE_LOOKUP options are scanned again to attach disable
 * conditions to the parameters they name. Then group objects take in their member objects, which
 * are dropped from the top-level map. Visibility must run before grouping, because it finds target
 * parameters by name in the map, and grouping removes members from that map.
 */
package COM.elrolix.fmeserver.parser;

import COM.elrolix.fmeserver.api.FMEParameterOptionsParser;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.string.QuoteDelimitedFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * convert FME Server API GuiLines into a JSONObject
 * having a format suitable for FME Server REST API
 *
 */
public class GuiLineToJsonConverter {

  /**
   * Converts a parameter list in FME Server API format to JSON format
   *
   * @param parameters parameter list
   * @return LinkedHashMap of parameters indexed by name
   */
  public static LinkedHashMap<String, JSONObject> convertGuiLinesToJson(List<IFMEParameter> parameters) {

    // Insertion order follows the input list, so the output keeps the original parameter order. If
    // a name repeats, the later object replaces the earlier one but keeps the earlier key
    // position.
    LinkedHashMap<String, JSONObject> jsonParameters = new LinkedHashMap<>();

    for (IFMEParameter parameter : parameters) {
      // Unpublished parameters never enter the map. addVisibilityForActiveGuiTypes still walks the
      // full input list, not just the published ones.
      if(parameter.isPublished()){
        JSONObject jsonParameter = convertGuiLineToJson(parameter);
        // Null comes back only for types that isSupportedType rejects after normalisation:
        // DISCLOSUREGROUP, NAMEDGROUP and NAMEDMESSAGE.
        if(jsonParameter !=null){
          // The same name is also stored in the object's "name" field, and groupParameterObjects
          // matches on that field when it removes grouped members.
          jsonParameters.put(parameter.getName(), jsonParameter);
        }
      }
    }

    // choices of active parameter types can disable other parameters; translate these
    // into visibility conditions on the affected parameters
    addVisibilityForActiveGuiTypes(parameters, jsonParameters);

    // now group parameters represented by group type
    groupParameterObjects(jsonParameters);

    return jsonParameters;
  }

  /**
   * group params in the map representing grouped params as values into a single
   * parameter indexed by the group param name; this
   * may not pick up all potential edge cases but for now should
   * be ok
   *
   * @param parameters collection of parameters from which to group
   */
  private static void groupParameterObjects(Map<String, JSONObject> parameters) {

    // Member names are collected here and removed after the loop, because removing entries while
    // iterating values() would throw ConcurrentModificationException.
    List<String> embeddedParamNames = new ArrayList<>();

    for (JSONObject parameter : parameters.values()) {
        // getString throws if "type" is missing, but every branch of convertGuiLineToJson sets a
        // type ("novalue" at minimum), so converted objects always have one.
        if(parameter.getString("type").equals("group")) {
          // note order in which parameters are grouped is order in group param parameterNames array
          JSONArray groupedParamNames = parameter.getJSONArray("parameterNames");
          JSONArray groupedParamObjects = new JSONArray();
          for(int i=0; i< groupedParamNames.length(); i++){
            String paramName = groupedParamNames.getString(i);

            // Names with no entry in the map are skipped silently, so members that were
            // unpublished or of an unsupported type leave no gap in the group.
            JSONObject paramObject = parameters.get(paramName);
            if(paramObject !=null) {
              // A name listed by several groups is added once per group. That does no harm,
              // because the later removal only tests membership.
              embeddedParamNames.add(paramName);
              groupedParamObjects.put(paramObject);
            }

          }
          // The resolved member objects replace the name list, so the output group carries
          // "parameters" and no longer carries "parameterNames".
          parameter.put("parameters",groupedParamObjects);
          parameter.remove("parameterNames");
        }
    }

    // A group that is itself a member of another group is also removed from the top level, leaving
    // it reachable only through its parent's "parameters" array.
    parameters.entrySet().removeIf(e->(embeddedParamNames.contains(e.getValue().getString("name"))));

  }

  /**
   * Some parameters provide dynamic sets of parameters defined by different GuiTypes; the
   * display of some parameters related to variations will depend on the value of other parameters.
   * To translate from the variations in GuiType this needs to be handled.
   * @param guiLines original Api form parameters
   * @param parameters resultant converted parameters
   */
  private static void addVisibilityForActiveGuiTypes(List<IFMEParameter> guiLines, Map<String, JSONObject> parameters){
    // Each selector adds conditions onto objects already in the map, so this must run after
    // conversion has filled the map.
    for(IFMEParameter guiline : guiLines){
      // The type is normalised the same way as in conversion, so ACTIVECHOICE_LOOKUP_ENCODED or an
      // _OR_ATTR variant is also recognised here.
      String type = extractType(guiline.getType().toUpperCase());
      if (!isSupportedType(type)) {
        continue;
      }
      switch(type){
          case "ACTIVECHOICE_LOOKUP":
              List<String> options = guiline.getOptionsList();
              for(String option : options){
                  // An option reads caption,value,disabled1,disabled2,... For example,
                  // "Red,R,ParamA,ParamB" gives value "R", and ParamA and ParamB each get a
                  // condition.
                  String [] optParts = option.split(",");
                  // there was a hidden value
                  if (optParts.length > 2) {
                    // The value is used raw, not decoded, which matches the value
                    // buildActiveChoiceOptions puts into the dropdown choices, so the $equals test
                    // compares like with like.
                    String value = optParts[1]; // this is the value used for the parameter
                    for(int i = 2; i < optParts.length; i++){ // the remaining parts are disabled params
                      String disabled = optParts[i];
                      JSONObject disabledParam = parameters.get(disabled);
                      // Disabled names that did not make it into the map, such as unpublished or
                      // unsupported parameters, are ignored.
                      if(disabledParam!=null){
                        // A parameter named by several options, or by several selectors, gathers
                        // one entry per occurrence in its visibility "if" array.
                        addDisableVisibilityCondition(disabledParam, guiline.getName(), value );
                      }
                    }
                  }
              }
              break;
          default:
              // no other types supported
      }
    }
  }

  // adds a visibility condition that will disable the specified parameter if the other parameter
  // (specified by name and the value) is not enabled or has the specified value
  private static void addDisableVisibilityCondition(JSONObject parameter, String dependentParamName, String dependentParamValue){
    // The result nests as {"visibility":{"if":[condition, ...]}}, and the existing visibility
    // object and if-array are reused when present.
    JSONObject visibility = ensureObjectPropertyExists(parameter, "visibility");
    JSONArray ifConditions = ensureArrayPropertyExists(visibility, "if");
    ifConditions.put(buildDisableCondition(dependentParamName, dependentParamValue));
  }

  // returns the object if a property exists for the property name, or if null
  // adds an object for the property and returns it
  private static JSONObject ensureObjectPropertyExists(JSONObject object, String propertyKey){
    // If the key exists but holds something other than an object, getJSONObject throws a
    // JSONException rather than replacing it.
    if(object.has(propertyKey)){
      return object.getJSONObject(propertyKey);
    }
    JSONObject obj = new JSONObject();
    object.put(propertyKey, obj);
    return obj;
  }

  // returns the array if a property exists for the property name, or if null
  // adds the array for the property and returns it
  private static JSONArray ensureArrayPropertyExists(JSONObject object, String propertyKey){
    // If the key exists but holds something other than an array, getJSONArray throws a
    // JSONException.
    if(object.has(propertyKey)){
      return object.getJSONArray(propertyKey);
    }
    JSONArray array = new JSONArray();
    object.put(propertyKey, array);
    return array;
  }

  /**
   * For example, ("Mode","R") yields
   * {"then":"visibleDisabled","$anyOf":[{"$not":{"$isEnabled":{"parameter":"Mode"}}},{"$equals":{"parameter":"Mode","value":"R"}}]}.
   * Either condition being true puts the target into visibleDisabled.
   */
  private static JSONObject buildDisableCondition(String dependentParamName, String dependentParamValue){
    JSONObject disableCondition = new JSONObject();
    disableCondition.put("then", "visibleDisabled");
    JSONArray conditions = new JSONArray();
    disableCondition.put("$anyOf", conditions);
    // not enabled
    conditions.put(buildNotEnabledCondition(dependentParamName));
    // equals
    conditions.put(buildEqualsCondition(dependentParamName, dependentParamValue));

    return disableCondition;
  }

  private static JSONObject buildNotEnabledCondition(String dependentParamName){
    return new JSONObject().put("$not",
        new JSONObject().put("$isEnabled",
            new JSONObject().put("parameter", dependentParamName)));

  }

  private static JSONObject buildEqualsCondition(String dependentParamName, String dependentParamValue){
    return new JSONObject().put("$equals",
        new JSONObject().put("parameter", dependentParamName).put("value", dependentParamValue));
  }

  /**
   * Common keys are written before the type check. In org.json, putting a null value removes the
   * key, so a null description or default value simply leaves "prompt" or "defaultValue" out.
   */
  private static JSONObject convertGuiLineToJson(IFMEParameter parameter) {
    JSONObject jsonParam = new JSONObject();
    jsonParam.put("name", parameter.getName());
    jsonParam.put("prompt", parameter.getDescription());
    jsonParam.put("required", !parameter.isOptional());
    jsonParam.put("defaultValue", parameter.getDefaultValue());

    String type = parameter.getType().toUpperCase();
    // This is tested on the full type before extractType strips the suffix, because afterwards the
    // encoding marker is gone.
    boolean isEncoded = type.endsWith("_ENCODED");
    type = extractType(type);

    // Unsupported types produce no object at all, and the caller leaves them out of the map.
    if (!isSupportedType(type)) {
      return null;
    }

    // This is the default value type. The GEOMETRY_PICK, LISTBOX (when encoded), TEXT_EDIT and
    // TEXT_EDIT_HTML branches overwrite it below.
    jsonParam.put("valueType", valueTypeString(isEncoded));
    switch (type) {
      case "ACTIVECHOICE_LOOKUP":
        jsonParam.put("type", "dropdown");
        jsonParam.put("choiceSettings", buildActiveChoiceOptions(parameter.getOptionsList()));
        break;
      case "ACTIVEGROUP":
      case "ACTIVEDISCLOSUREGROUP": {
        jsonParam.put("type", "group");
        jsonParam.put("style", "checkable");
        JSONArray paramNames = new JSONArray();
        // The options are the member parameter names. They stay in "parameterNames" until
        // groupParameterObjects replaces them with the member objects.
        parameter.getOptionsList().forEach(paramNames::put);
        jsonParam.put("parameterNames", paramNames);
        break;
      }
      case "COORDSYS": {
        jsonParam.put("type", "text");
        jsonParam.put("choiceSettings", new JSONObject().put("choiceSet", "coordinateSystems").put("reprojectionEngine", "fme"));
        break;
      }
      case "COLOR":{
        jsonParam.put("type", "color");
        FMEParameterOptionsParser.ColorOptions options = FMEParameterOptionsParser.parseColorOptions(parameter);
        // Matching is exact and case-sensitive. A null, unknown or lower-case colour space stays
        // "rgb", so "HSV" becomes "hsv" but "hsv" stays "rgb".
        String colorSpace = "rgb";
        if (options.colorSpace != null) {
          switch (options.colorSpace) {
            case "HSV" -> colorSpace = "hsv";
            case "CMYK" -> colorSpace = "cmyk";
            case "HSL" -> colorSpace = "hsl";
            default -> {
            }
          }
        }
        // "H" maps to hex, "F" maps to float, and anything else, including null, stays int.
        String componentValueType = "int";
        if (options.componentValueType != null) {
          switch (options.componentValueType) {
            case "H" -> componentValueType = "hex";
            case "F" -> componentValueType = "float";
            default -> {
            }
          }
        }
        jsonParam.put("alpha", options.alpha);
        jsonParam.put("colorSpace", colorSpace);
        jsonParam.put("componentValueType", componentValueType);
        break;
      }
      case "COLOR_PICK":{
        jsonParam.put("type", "color");
        jsonParam.put("alpha", false);
        jsonParam.put("colorSpace", "rgb");
        jsonParam.put("componentValueType", "float");
        break;
      }
      case "CHECKBOX":{
        jsonParam.put("type", "checkbox");
        // With fewer than two options, no checked or unchecked values are written. Options after
        // the second are ignored.
        if (parameter.getOptionsList().size() >= 2) {
          jsonParam.put("checkedValue", parameter.getOptionsList().get(0));
          jsonParam.put("uncheckedValue", parameter.getOptionsList().get(1));
        }
        break;
      }
      case "CHOICE": {
        jsonParam.put("type", "dropdown");
        jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
        break;
      }
      case "DATE": {
        jsonParam.put("type", "datetime");
        jsonParam.put("format", "date");
        break;
      }
      case "DATETIME": {
        jsonParam.put("type", "datetime");
        List<String> options = parameter.getOptionsList();
        if(!options.isEmpty()) {
          // The first option must be JSON text; otherwise the JSONObject constructor throws a
          // JSONException. Keys that are absent leave the matching output keys unset.
          JSONObject jsonObject = new JSONObject(options.get(0));
          if(jsonObject.has("milliseconds")){
            jsonParam.put("milliseconds", jsonObject.getBoolean("milliseconds"));
          }
          if(jsonObject.has("save_in_UTC")){
            // save_in_UTC true maps to "utc" and false maps to "local".
            jsonParam.put("timeZone", jsonObject.getBoolean("save_in_UTC")?"utc":"local");
          }
        }
        break;
      }
      case "DATE_TIME": {
        jsonParam.put("type", "datetime");
        break;
      }
      case "DEST_GEODATABASE": {
        jsonParam.put("type", "file");
        jsonParam.put("accessMode", "write");
        jsonParam.put("validateExistence", false);
        jsonParam.put("itemsToSelect", "filegeodb");
        jsonParam.put("selectMultiple", false);
        break;
      }
      case "DIRNAME": {
        jsonParam.put("type", "file");
        jsonParam.put("accessMode", "write");
        jsonParam.put("validateExistence", false);
        jsonParam.put("itemsToSelect", "folders");
        jsonParam.put("selectMultiple", false);
        break;
      }
      case "DIRNAME_SRC": {
        jsonParam.put("type", "file");
        jsonParam.put("accessMode", "read");
        jsonParam.put("validateExistence", true);
        jsonParam.put("itemsToSelect", "folders");
        jsonParam.put("selectMultiple", false);
        break;
      }
      case "ENCODING": {
        jsonParam.put("type", "dropdown");
        jsonParam.put("choiceSettings", new JSONObject().put("choiceSet", "encodings"));
        break;
      }
      case "FILE_OR_URL": {
        jsonParam.put("type", "file");
        jsonParam.put("accessMode", "read");
        jsonParam.put("validateExistence", false);
        jsonParam.put("itemsToSelect", "files");
        jsonParam.put("selectMultiple", true);
        jsonParam.put("allowURL", true);
        break;
      }
      case "FILE", "FILENAME": {
        jsonParam.put("type", "file");
        jsonParam.put("accessMode", "write");
        jsonParam.put("validateExistence", false);
        jsonParam.put("itemsToSelect", "files");
        jsonParam.put("selectMultiple", false);
        break;
      }
      case "FILEMUSTEXIST", "FILENAME_MUSTEXIST": {
        jsonParam.put("type", "file");
        jsonParam.put("accessMode", "read");
        jsonParam.put("validateExistence", true);
        jsonParam.put("itemsToSelect", "files");
        jsonParam.put("selectMultiple", false);
        break;
      }
      case "FLOAT": {
        jsonParam.put("type", "number");
        break;
      }
      case "FLOAT_OR_CHOICE": {
        jsonParam.put("type", "number");
        jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
        break;
      }
      case "FONT": {
        jsonParam.put("type","font");
        jsonParam.put("includeEffects",true);
        jsonParam.put("includeSize",true);
        jsonParam.put("includeStyle",true);
        break;
      }
      case "GEOMETRY": {
        jsonParam.put("type", "geometry");
        jsonParam.put("geometryEncoding", "fmeXML");
        break;
      }
      case "GEOMETRY_PICK": {
        jsonParam.put("type", "geometry");
        // This overrides the value type set earlier, whether or not the type carried _ENCODED.
        jsonParam.put("valueType", "stringEncoded");
        FMEParameterOptionsParser.GeometryPickOptions options = FMEParameterOptionsParser.parseGeometryPickOptions(parameter);
        JSONArray types = new JSONArray();
        // Geometry type names are lower-cased for the output, so "POINT" becomes "point".
        options.geometryTypes.forEach((t)->types.put(t.toLowerCase()));
        jsonParam.put("supportedTypes", types);
        // Bounds are written only when all four edges are present. A partial set writes nothing.
        if (options.bottomLatitude != null && options.leftLongitude != null && options.topLatitude != null && options.rightLongitude != null) {
          jsonParam.put("bounds", new JSONObject().put("bottom", options.bottomLatitude).put("left", options.leftLongitude).put("right", options.rightLongitude).put("top", options.topLatitude));
        }
        break;
      }
      case "INT", "INTEGER": {
        jsonParam.put("type", "number");
        // A step of 1 limits the number field to whole values.
        jsonParam.put("multipleOf", 1);
        break;
      }
      case "INT_OR_CHOICE": {
        jsonParam.put("type", "number");
        jsonParam.put("multipleOf", 1);
        jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
        break;
      }
      case "LOOKUP_CHOICE": {
        jsonParam.put("type", "dropdown");
        jsonParam.put("choiceSettings", buildLookupChoiceOptions(parameter.getOptionsList()));
        break;
      }
      case "LOOKUP_LISTBOX": {
        jsonParam.put("type", "listbox");
        jsonParam.put("choiceSettings", buildLookupChoiceOptions(parameter.getOptionsList()));
        break;
      }
      case "LISTBOX": {
        jsonParam.put("type", "listbox");
        // An encoded listbox uses a per-item encoding value type instead of the "stringEncoded"
        // set earlier.
        if(isEncoded) {
          jsonParam.put("valueType", "stringEncodedParts");
        }
        jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
        break;
      }
      case "SINGLE_SELECT": {
        jsonParam.put("type", "listbox");
        jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
        break;
      }
      case "MULTIDIR": {
        jsonParam.put("type", "file");
        jsonParam.put("accessMode", "read");
        jsonParam.put("validateExistence", false);
        jsonParam.put("itemsToSelect", "folders");
        jsonParam.put("selectMultiple", true);
        break;
      }
      case "MULTIFILE": {
        jsonParam.put("type", "file");
        jsonParam.put("accessMode", "read");
        jsonParam.put("validateExistence", false);
        jsonParam.put("itemsToSelect", "files");
        jsonParam.put("selectMultiple", true);
        break;
      }
      case "NAMED_CONNECTION": {
        jsonParam.put("type", "dropdown");
        jsonParam.put("choiceSettings", buildNamedConnectionChoiceSettings(parameter));
        break;
      }
      case "NAMED_DB_CONNECTION": {
        jsonParam.put("type", "dropdown");
        jsonParam.put("choiceSettings", buildNamedDbConnectionChoiceSettings(parameter));
        break;
      }
      case "PASSWORD": {
        jsonParam.put("type", "password");
        jsonParam.put("showConfirm", false);
        break;
      }
      case "RANGE_SLIDER":{
        jsonParam.put("type", "number");
        FMEParameterOptionsParser.RangeSliderOptions options = FMEParameterOptionsParser.parseRangeSliderOptions(parameter);
        if (options.min != null) {
          jsonParam.put("minimum", options.min);
        }
        if (options.minExclusive != null) {
          jsonParam.put("minimumExclusive", options.minExclusive);
        }
        if (options.max != null) {
          jsonParam.put("maximum", options.max);
        }
        if (options.maxExclusive != null) {
          jsonParam.put("maximumExclusive", options.maxExclusive);
        }
        // The precision is applied only when the parser returned a Long. Any other type, or null,
        // leaves multipleOf unset.
        if (options.decimalPrecision instanceof Long) {
          int precision = ((Long) options.decimalPrecision).intValue();
          // The step is built as a decimal string. Precision 0 gives "1", 1 gives "0.1", and 3
          // gives "0." + "00" + "1" = "0.001", which parses to 0.001.
          String multipleOfStr = precision == 0 ? "1" : "0." + StringUtils.repeat("0", (precision - 1)) + "1";
          jsonParam.put("multipleOf", Double.parseDouble(multipleOfStr));
        }
        jsonParam.put("showSlider", options.showSlider);
        break;
      }
      case "SOURCE_GEODATABASE": {
          jsonParam.put("type", "file");
          jsonParam.put("accessMode", "read");
          jsonParam.put("validateExistence", true);
          jsonParam.put("itemsToSelect", "filegeodb");
          jsonParam.put("selectMultiple", true);
        break;
      }
      case "STRING": {
        jsonParam.put("type", "text");
        jsonParam.put("editor", "plaintext");
        jsonParam.put("showEditButton", false);
        break;
      }
      case "STRING_OR_CHOICE": {
        jsonParam.put("type", "text");
        jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
        jsonParam.put("editor", "plaintext");
        jsonParam.put("showEditButton", false);
        break;
      }
      case "STRING_OR_ENCODING": {
        jsonParam.put("type", "text");
        jsonParam.put("choiceSettings", new JSONObject().put("choiceSet", "encodings"));
        break;
      }
      case "TEXT":{
        jsonParam.put("type", "text");
        jsonParam.put("editor", "plaintext");
        jsonParam.put("showEditButton", false);
        break;
      }
      case "TEXT_EDIT": {
        jsonParam.put("type", "text");
        jsonParam.put("valueType", "stringEncoded");
        jsonParam.put("editor","plaintext");
        break;
      }
      case "TEXT_EDIT_HTML": {
        jsonParam.put("type", "text");
        jsonParam.put("valueType", "stringEncoded");
        jsonParam.put("editor","html");
        break;
      }
      case "URL": {
        jsonParam.put("type", "text");
        jsonParam.put("editor", "url");
        jsonParam.put("showEditButton", false);
        jsonParam.put("trimWhitespace", true);
        break;
      }
      default:
        jsonParam.put("type", "novalue");
        break;
    }

    return jsonParam;
  }

  // GuiType may be prefixed with TEXT_EDIT_ or TEXT_EDIT_HTML
  // or for publication may also be followed with _ENCODED or _OR_ATTR; drop the directives
  // return the type
  private static String extractType(String orig) {
    // _ENCODED is stripped before _OR_ATTR, so "STRING_OR_ATTR_ENCODED" reduces to "STRING". The
    // aliases below are then applied to the stripped type.
    String type = orig;
    if (type.endsWith("_ENCODED")) {
      type = type.substring(0, type.length() - "_ENCODED".length());
    }
    if (type.endsWith("_OR_ATTR")) {
      type = type.substring(0, type.length() - "_OR_ATTR".length());
    }

    // Any TEXT_EDIT_ subtype other than TEXT_EDIT_HTML collapses to TEXT_EDIT. Plain "TEXT_EDIT"
    // does not start with "TEXT_EDIT_" and is returned unchanged further down.
    if (type.startsWith("TEXT_EDIT_")) {
      if (type.equals("TEXT_EDIT_HTML")) {
        return "TEXT_EDIT_HTML";
      } else {
        return "TEXT_EDIT";
      }
    } else if (type.equals("MULTIDIRECTORY")) {
      return "MULTIDIR";
    } else if (type.equals("DYNAMIC_SINGLE_SELECT") ||
               type.equals("DYNAMIC_MULTI_SELECT") ||
               type.equals("STRING_OR_LOOKUP_CHOICE") ||
               type.equals("WEBFILE") ||
               type.equals("WEB_SELECT") ||
               type.equals("NEW_ATTR") ||
               type.equals("ATTRLIST") ||
               type.equals("PROJ_COORDSYS") ||
               type.equals("CSMAP_COORDSYS") ||
               type.equals("FEATURE_TYPES") ||
               type.equals("REGEXP_OR_STRING")) {
      // these are not mapped to a dedicated type, treat as TEXT
      return "TEXT";
    } else if(type.equals("CHECKBOX_WITHLABEL")){
      return "CHECKBOX";
    }
    // Types with no alias pass through. If none of the conversion cases match them, they become
    // "novalue".
    return type;
  }

  // check for unsupported types
  private static boolean isSupportedType(String type) {
    // Only these three names are rejected. Callers use this to drop a parameter from conversion
    // and to skip it in the visibility pass.
    switch (type) {
      case "DISCLOSUREGROUP":
      case "NAMEDGROUP":
      case "NAMEDMESSAGE":
        return false;
      default:
        return true;
    }
  }

  // build user defined choice settings with value and display provided
  private static JSONObject buildChoiceSettings() {
    // This is the shared base for every user-defined choice list. Each caller adds its own
    // "choices" array.
    JSONObject choiceSettings = new JSONObject();
    choiceSettings.put("choiceSet", "userDefined");
    return choiceSettings;
  }

  // build choice settings with non-encoded values as they are passed as is with default user defined
  private static JSONObject buildListboxOptions(List<String> options) {
    JSONObject choiceSettings = buildChoiceSettings();
    JSONArray choices = new JSONArray();
    // Each option becomes both value and display, unchanged. An empty options list gives an empty
    // choices array, not a missing one.
    options.forEach(opt -> choices.put(new JSONObject().put("value", opt).put("display", opt)));
    choiceSettings.put("choices", choices);
    return choiceSettings;
  }

  /**
   * Options alternate caption and encoded value, as in ["Small","s","Large","l"]. The caption is
   * decoded, and the value is decoded and then split as a quote-delimited list.
   */
  private static JSONObject buildLookupChoiceOptions(List<String> options) {
    JSONObject choiceSettings = buildChoiceSettings();
    JSONArray choices = new JSONArray();

    // options are caption/value pairs
    if (options.size() % 2 == 0) {
      // An odd count cannot be paired, so no choices are produced and the result has an empty
      // "choices" array.
      for (int i = 0; i < options.size(); i += 2) {
        String caption = FMEParsableTextUtil.FMEParsableTextDecode(options.get(i));
        Collection<CharSequence> values = QuoteDelimitedFormat.decodeList(FMEParsableTextUtil.FMEParsableTextDecode(options.get(i + 1)));
        // Only the first element of the decoded list is used. A null or empty list gives an empty
        // string value.
        String value = (values != null && !values.isEmpty()) ? values.iterator().next().toString() : "";
        choices.put(new JSONObject().put("value", value).put("display", caption));
      }
    }
    choiceSettings.put("choices", choices);
    return choiceSettings;
  }

  private static JSONObject buildActiveChoiceOptions(List<String> options) {
    JSONObject choiceSettings = buildChoiceSettings();
    JSONArray choices = new JSONArray();

    for (String option : options) {
      String[] optParts = option.split(",");
      // For example, "Red,R" gives display "Red" (decoded) and value "R". Parts after the second
      // are the disabled-parameter names used by addVisibilityForActiveGuiTypes, and they are
      // ignored here.
      if (optParts.length >= 2) { // had a hidden value
        String caption = FMEParsableTextUtil.FMEParsableTextDecode(optParts[0]);
        String value = optParts[1];
        choices.put(new JSONObject().put("value", value).put("display", caption));
      } else { // no hidden value
        // An option with no comma still takes up a slot, as a choice with an empty value and an
        // empty display.
        choices.put(new JSONObject().put("value", "").put("display", ""));
      }
    }
    choiceSettings.put("choices", choices);
    return choiceSettings;
  }

  // simply declare what the format of parameters with string data is

  private static String valueTypeString(boolean isEncoded ) {
    return (isEncoded) ? "stringEncoded" : "string";
  }

  private static JSONObject buildNamedDbConnectionChoiceSettings(IFMEParameter parameter){
    JSONObject choiceSettings = new JSONObject();
    choiceSettings.put("choiceSet", "dbConnections");
    // The "family" value is whatever the options parser returns for this parameter. Unlike web
    // connections, it is written without any emptiness check.
    choiceSettings.put("family", FMEParameterOptionsParser.parseNamedDbConnectionOptions(parameter));
    return choiceSettings;
  }

  private static JSONObject buildNamedConnectionChoiceSettings(IFMEParameter parameter){
    JSONObject choiceSettings = new JSONObject();
    choiceSettings.put("choiceSet", "webConnections");
    JSONArray excludes = new JSONArray();
    JSONArray includes = new JSONArray();
    FMEParameterOptionsParser.NamedConnectionOptions options = FMEParameterOptionsParser.parseNamedConnectionOptions(parameter);
    options.connectionTypes.forEach(includes::put);
    options.excludeConnectionTypes.forEach(excludes::put);
    // The include and exclude keys are written only when non-empty, so a parameter with no
    // connection type filters gets just the "webConnections" choice set.
    if(includes.length()>0){
      choiceSettings.put("services", includes);
    }
    if(excludes.length()>0){
      choiceSettings.put("excludedServices", excludes);
    }
    return choiceSettings;
  }

}
