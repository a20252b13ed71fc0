/*
 * Turns FME parameter descriptions into JSON objects that describe UI widgets, then nests group
 * members inside their groups. convertGuiLineToJson writes the common keys (name, prompt,
 * required, default value, value type). It then reduces the upper-cased parameter type to one
 * canonical name through extractType and rejects three types through isSupportedType. A switch on
 * that name adds the widget type and its settings, with the private builders supplying the
 * "choiceSettings" objects. groupParameterObjects runs later over a mutable map of converted
 * objects whose keys are parameter names. Each group's name list becomes a list of the member
 * objects, and those members are removed from the map.
 */
package COM.elrolix.fmeserver.parser;

import COM.elrolix.fmeserver.api.FMEParameterOptionsParser;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.string.QuoteDelimitedFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; every member is static, so calls need no instance and share nothing between
 * them.
 */
public class GuiLineToJsonConverter
{
    /**
     * Must run once, after every parameter in the map has been converted. A second pass fails
     * because groups no longer carry "parameterNames" and getJSONArray throws a JSONException when
     * the key is missing.
     */
    public static void groupParameterObjects(Map<String, JSONObject> parameters)
    {
        // Member names are gathered here and removed only after the loop, so the map is never
        // changed while its values are being iterated.
        List<String> embeddedParamNames = new ArrayList<>();
        for (JSONObject parameter : parameters.values())
        {
            // getString throws if a value has no "type" key. Every object made by
            // convertGuiLineToJson has one, because each switch branch sets it.
            if (parameter.getString("type").equals("group"))
            {
                JSONArray groupedParamNames = parameter.getJSONArray("parameterNames");
                JSONArray groupedParamObjects = new JSONArray();
                for (int i = 0; i < groupedParamNames.length(); i++)
                {
                    String paramName = groupedParamNames.getString(i);
                    JSONObject paramObject = parameters.get(paramName);
                    // A member name with no entry in the map is skipped, so a group's "parameters"
                    // array can be shorter than its original name list.
                    if (paramObject != null) {
                        embeddedParamNames.add(paramName);
                        groupedParamObjects.put(paramObject);
                    }
                }
                parameter.put("parameters", groupedParamObjects);
                // The name list is dropped once it is resolved, so each group ends up with only
                // the embedded "parameters" array.
                parameter.remove("parameterNames");
            }
        }

        // Matches on each value's "name" field rather than on the map key. A group that is listed
        // as a member of another group is also taken off the top level.
        parameters.entrySet().removeIf(e -> embeddedParamNames.contains(e.getValue().getString("name")));
    }

    /**
     * Returns null for the three rejected types, so callers must skip null before putting results
     * into the map used by groupParameterObjects. Example: "filename_mustexist_encoded" is
     * upper-cased, flagged as encoded, and reduced to FILENAME_MUSTEXIST. It then gets valueType
     * "stringEncoded" and a read-mode file widget that checks existence.
     */
    public static JSONObject convertGuiLineToJson(IFMEParameter parameter)
    {
        // base parameter properties
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("name", parameter.getName());
        jsonParam.put("prompt", parameter.getDescription());
        // The "required" flag is the inverse of isOptional.
        jsonParam.put("required", !parameter.isOptional());
        jsonParam.put("defaultValue", parameter.getDefaultValue());

        // determine parameter type and encoding
        String type = parameter.getType().toUpperCase();
        // The encoding flag is read before extractType removes the "_ENCODED" suffix; after that
        // call the suffix can no longer be seen.
        boolean isEncoded = type.endsWith("_ENCODED");
        type = extractType(type);
        // Returning here discards the base keys already written, and no "type" key is ever set.
        if (!isSupportedType(type))
            // parameter type not supported
            return null;

        // encoding type
        jsonParam.put("valueType", valueTypeString(isEncoded));

        // Cases match the canonical names from extractType. Any other name reaches the default
        // branch.
        switch (type) {
            case "ACTIVEGROUP":
            // Members are stored only by name at this stage; groupParameterObjects later swaps the
            // names for the converted member objects.
            case "ACTIVEDISCLOSUREGROUP": {
                // type
                jsonParam.put("type", "group");
                jsonParam.put("style", "checkable");

                // options
                JSONArray paramNames = new JSONArray();
                // For group types, the options list holds the names of the member parameters.
                parameter.getOptionsList().forEach(paramNames::put);
                jsonParam.put("parameterNames", paramNames);
                break;
            }
            case "COORDSYS": {
                jsonParam.put("type", "text");
                jsonParam.put("choiceSettings", new JSONObject()
                                                .put("choiceSet", "coordinateSystems")
                                                .put("reprojectionEngine", "fme"));
                break;
            }
            case "COLOR": {
                // type
                jsonParam.put("type", "color");

                // options
                FMEParameterOptionsParser.ColorOptions options = FMEParameterOptionsParser.parseColorOptions(parameter);

                // Defaults to rgb. Only the exact upper-case values HSV, CMYK and HSL change it;
                // any other value, or a null one, leaves rgb.
                String colorSpace = "rgb";
                if (options.colorSpace != null)
                    switch(options.colorSpace) {
                        case "HSV":
                            colorSpace = "hsv";
                            break;
                        case "CMYK":
                            colorSpace = "cmyk";
                            break;
                        case "HSL":
                            colorSpace = "hsl";
                            break;
                    }

                // Defaults to int. "H" maps to hex and "F" maps to float; any other code, or null,
                // stays int.
                String componentValueType = "int";
                if (options.componentValueType != null)
                    switch (options.componentValueType) {
                        case "H":
                            componentValueType = "hex";
                            break;
                        case "F":
                            componentValueType = "float";
                            break;
                    }

                jsonParam.put("alpha", options.alpha);
                jsonParam.put("colorSpace", colorSpace);
                jsonParam.put("componentValueType", componentValueType);
                break;
            }
            // Reads no options and always writes the same fixed colour settings.
            case "COLOR_PICK": {
                // type
                jsonParam.put("type", "color");

                // no specific color type
                jsonParam.put("alpha", false);
                jsonParam.put("colorSpace", "rgb");
                jsonParam.put("componentValueType", "float");
                break;
            }
            case "CHECKBOX": {
                // type
                jsonParam.put("type", "checkbox");

                // options
                if (parameter.getOptionsList().size() >= 2) {
                    // Runs only when there are at least two options: the first is the checked
                    // value and the second the unchecked value. Extra options are ignored, and
                    // with fewer than two both keys are left out.
                    jsonParam.put("checkedValue", parameter.getOptionsList().get(0));
                    jsonParam.put("uncheckedValue", parameter.getOptionsList().get(1));
                }
                break;
            }
            // Each option becomes a choice whose value and display text are the same string.
            case "CHOICE": {
                jsonParam.put("type", "dropdown");
                jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
                break;
            }
            case "DATE": {
                // type
                jsonParam.put("type", "datetime");

                // options
                jsonParam.put("format", "date");
                break;
            }
            case "DATETIME": {
                // type
                jsonParam.put("type", "datetime");

                // options
                List<String> options = parameter.getOptionsList();
                // The first option is parsed as JSON object text; text that is not a JSON object
                // makes the constructor throw a JSONException. Example:
                // {"milliseconds":true,"save_in_UTC":false} gives milliseconds true and timeZone
                // "local". A missing key leaves its setting unset.
                if (!options.isEmpty()) {
                    JSONObject jsonObject  = new JSONObject(options.get(0));
                    if (jsonObject.has("milliseconds")) {
                        jsonParam.put("milliseconds", jsonObject.getBoolean("milliseconds"));
                    }
                    if (jsonObject.has("save_in_UTC")) {
                        jsonParam.put("timeZone", jsonObject.getBoolean("save_in_UTC") ? "utc" : "local");
                    }
                }
                break;
            }
            // Sets only the widget type, with no format or time settings.
            case "DATE_TIME": {
                jsonParam.put("type", "datetime");
                break;
            }
            // File-style cases differ only in access mode, existence check, kind of item and
            // multiple selection; this one writes a single geodatabase without checking that it
            // exists.
            case "DEST_GEODATABASE": {
                // type
                jsonParam.put("type", "file");

                // options
                jsonParam.put("accessMode", "write");
                jsonParam.put("validateExistence", false);
                jsonParam.put("itemsToSelect", "filegeodb");
                jsonParam.put("selectMultiple", false);
                break;
            }
            case "DIRNAME": {
                // type
                jsonParam.put("type", "file");

                // options
                jsonParam.put("accessMode", "write");
                jsonParam.put("validateExistence", false);
                jsonParam.put("itemsToSelect", "folders");
                jsonParam.put("selectMultiple", false);
                break;
            }
            case "DIRNAME_SRC": {
                // type
                jsonParam.put("type", "file");

                // options
                jsonParam.put("accessMode", "read");
                jsonParam.put("validateExistence", true);
                jsonParam.put("itemsToSelect", "folders");
                jsonParam.put("selectMultiple", false);
                break;
            }
            case "ENCODING": {
                // type
                jsonParam.put("type", "dropdown");
                jsonParam.put("choiceSettings", new JSONObject().put("choiceSet", "encodings"));
                break;
            }
            // The one file case that allows URLs. It reads several files and does not check that
            // they exist.
            case "FILE_OR_URL": {
                // type
                jsonParam.put("type", "file");

                // options
                jsonParam.put("accessMode", "read");
                jsonParam.put("validateExistence", false);
                jsonParam.put("itemsToSelect", "files");
                jsonParam.put("selectMultiple", true);
                jsonParam.put("allowURL", true);
                break;
            }
            case "FILE":
            case "FILENAME": {
                // type
                jsonParam.put("type", "file");

                // options
                jsonParam.put("accessMode", "write");
                jsonParam.put("validateExistence", false);
                jsonParam.put("itemsToSelect", "files");
                jsonParam.put("selectMultiple", false);
                break;
            }
            case "FILEMUSTEXIST":
            case "FILENAME_MUSTEXIST": {
                // type
                jsonParam.put("type", "file");

                // options
                jsonParam.put("accessMode", "read");
                jsonParam.put("validateExistence", true);
                jsonParam.put("itemsToSelect", "files");
                jsonParam.put("selectMultiple", false);
                break;
            }
            // No "multipleOf" is set, so fractional numbers are accepted.
            case "FLOAT": {
                // type
                jsonParam.put("type", "number");

                // no need for options
                break;
            }
            // A numeric widget that also carries user-defined choices built from its options.
            case "FLOAT_OR_CHOICE": {
                // type
                jsonParam.put("type", "number");

                // options
                jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
                break;
            }
            case "FONT": {
                // type
                jsonParam.put("type", "font");

                // no specific font options
                jsonParam.put("includeEffects", true);
                jsonParam.put("includeSize", true);
                jsonParam.put("includeStyle", true);
                break;
            }
            case "GEOMETRY": {
                // type
                jsonParam.put("type", "geometry");

                // option encoding
                jsonParam.put("geometryEncoding", "fmeXML");
                break;
            }
            case "GEOMETRY_PICK": {
                // type
                jsonParam.put("type", "geometry");

                // supported item options
                FMEParameterOptionsParser.GeometryPickOptions options = FMEParameterOptionsParser.parseGeometryPickOptions(parameter);
                JSONArray types = new JSONArray();
                // Geometry type names are lower-cased. The "bounds" object below is added only
                // when all four edges were parsed; otherwise it is left out entirely.
                options.geometryTypes.forEach(t -> types.put(t.toLowerCase()));
                jsonParam.put("supportedTypes", types);

                // geographic bounds
                if (options.bottomLatitude != null && options.leftLongitude != null &&
                    options.topLatitude != null && options.rightLongitude != null)
                    jsonParam.put("bounds", new JSONObject()
                                            .put("bottom", options.bottomLatitude)
                                            .put("left", options.leftLongitude)
                                            .put("right", options.rightLongitude)
                                            .put("top", options.topLatitude));
                break;
            }
            // A "multipleOf" of 1 limits the number widget to whole values.
            case "INT":
            case "INTEGER": {
                // type
                jsonParam.put("type", "number");

                // options
                jsonParam.put("multipleOf", 1);
                break;
            }
            case "INT_OR_CHOICE": {
                // type
                jsonParam.put("type", "number");

                // options
                jsonParam.put("multipleOf", 1);
                jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
                break;
            }
            // Choices come from caption/value option pairs through buildLookupChoiceOptions,
            // unlike CHOICE, which uses each option for both value and display.
            case "LOOKUP_CHOICE": {
                // type
                jsonParam.put("type", "dropdown");

                // options
                jsonParam.put("choiceSettings", buildLookupChoiceOptions(parameter.getOptionsList()));
                break;
            }
            case "LOOKUP_LISTBOX": {
                // type
                jsonParam.put("type", "listbox");

                // options
                jsonParam.put("choiceSettings", buildLookupChoiceOptions(parameter.getOptionsList()));
                break;
            }
            // Both names give the same listbox, with user-defined choices taken from the options.
            case "LISTBOX":
            case "SINGLE_SELECT": {
                jsonParam.put("type", "listbox");
                jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));
                break;
            }
            case "MULTIDIR": {
                // type
                jsonParam.put("type", "file");

                // options
                jsonParam.put("accessMode", "read");
                jsonParam.put("validateExistence", false);
                jsonParam.put("itemsToSelect", "folders");
                jsonParam.put("selectMultiple", true);
                break;
            }
            case "MULTIFILE": {
                // type
                jsonParam.put("type", "file");

                // options
                jsonParam.put("accessMode", "read");
                jsonParam.put("validateExistence", false);
                jsonParam.put("itemsToSelect", "files");
                jsonParam.put("selectMultiple", true);
                break;
            }
            // Web connection choices, with service filters from the parsed options.
            case "NAMED_CONNECTION": {
                jsonParam.put("type", "dropdown");
                jsonParam.put("choiceSettings", buildNamedConnectionChoiceSettings(parameter));
                break;
            }
            case "NAMED_DB_CONNECTION": {
                // type
                jsonParam.put("type", "dropdown");

                // options
                jsonParam.put("choiceSettings", buildNamedDbConnectionChoiceSettings(parameter));
                break;
            }
            case "PASSWORD": {
                // type
                jsonParam.put("type", "password");

                // options
                jsonParam.put("showConfirm", false);
                break;
            }
            case "RANGE_SLIDER": {
                // type
                jsonParam.put("type", "number");

                // options
                FMEParameterOptionsParser.RangeSliderOptions options = FMEParameterOptionsParser.parseRangeSliderOptions(parameter);
                // Each bound is written only when the parser found it, so a slider can be open on
                // either side.
                if (options.min != null)
                    jsonParam.put("minimum", options.min);
                if (options.minExclusive != null)
                    jsonParam.put("minimumExclusive", options.minExclusive);
                if (options.max != null)
                    jsonParam.put("maximum", options.max);
                if (options.maxExclusive != null)
                    jsonParam.put("maximumExclusive", options.maxExclusive);
                // Precision is used only when the parser returned it as a Long; any other type, or
                // null, leaves "multipleOf" unset.
                if (options.decimalPrecision instanceof Long)
                {
                    int precision = ((Long) options.decimalPrecision).intValue();
                    // Builds the step as text. Precision 3 gives "0." + "00" + "1" = "0.001", and
                    // precision 1 gives "0.1". Zero or a negative value gives "1".
                    String multipleOfStr = precision > 0 ? "0." + StringUtils.repeat("0", precision - 1) + "1" : "1";
                    jsonParam.put("multipleOf", Double.parseDouble(multipleOfStr));
                }
                jsonParam.put("showSlider", options.showSlider);
                break;
            }
            // Reads geodatabases that must already exist, and allows selecting more than one.
            case "SOURCE_GEODATABASE": {
                // type
                jsonParam.put("type", "file");

                // options
                jsonParam.put("accessMode", "read");
                jsonParam.put("validateExistence", true);
                jsonParam.put("itemsToSelect", "filegeodb");
                jsonParam.put("selectMultiple", true);
                break;
            }
            case "STRING": {
                // type
                jsonParam.put("type", "text");

                // default options
                jsonParam.put("editor", "plaintext");
                jsonParam.put("showEditButton", false);
                break;
            }
            case "STRING_OR_CHOICE": {
                // type
                jsonParam.put("type", "text");

                // options
                jsonParam.put("choiceSettings", buildListboxOptions(parameter.getOptionsList()));

                // default options
                jsonParam.put("editor", "plaintext");
                jsonParam.put("showEditButton", false);
                break;
            }
            // A text field offering the encodings choice set, without the editor settings that
            // STRING and TEXT get.
            case "STRING_OR_ENCODING": {
                // type
                jsonParam.put("type", "text");

                // options
                jsonParam.put("choiceSettings", new JSONObject().put("choiceSet", "encodings"));
                break;
            }
            case "TEXT": {
                // type
                jsonParam.put("type", "text");

                // default options
                jsonParam.put("editor", "plaintext");
                jsonParam.put("showEditButton", false);
                break;
            }
            case "TEXT_EDIT": {
                // type
                jsonParam.put("type", "text");

                // options
                jsonParam.put("valueType", "stringEncoded");
                jsonParam.put("editor", "plaintext");
                break;
            }
            case "TEXT_EDIT_HTML": {
                // type
                jsonParam.put("type", "text");

                // options
                jsonParam.put("valueType", "stringEncoded");
                jsonParam.put("editor", "html");
                break;
            }
            case "URL": {
                // type
                jsonParam.put("type", "text");

                // options
                jsonParam.put("editor", "url");
                jsonParam.put("showEditButton", false);
                jsonParam.put("trimWhitespace", true);
                break;
            }
            // Catches any type that passed isSupportedType but matches no case, including names
            // extractType returns unchanged.
            default:
                jsonParam.put("type", "novalue");
                break;
        }

        return jsonParam;
    }

    // helper functions

    private static String extractType(String orig)
    {
        // Suffixes are removed in a fixed order, "_ENCODED" first and then "_OR_ATTR". So
        // "STRING_OR_ATTR_ENCODED" becomes "STRING", while "STRING_ENCODED_OR_ATTR" only loses
        // "_OR_ATTR" and stays "STRING_ENCODED".
        String type = orig;

        if (type.endsWith("_ENCODED")) {
            // remove encoding suffix
            type = type.substring(0, type.length() - "_ENCODED".length());
        }

        if (type.endsWith("_OR_ATTR")) {
            // remove optional "or attribute" suffix
            type = type.substring(0, type.length() - "_OR_ATTR".length());
        }

        // Every "TEXT_EDIT_" variant except HTML collapses to TEXT_EDIT. A bare "TEXT_EDIT" has no
        // trailing underscore, skips this check and is returned unchanged further down.
        if (type.startsWith("TEXT_EDIT_")) {
            if (type.equals("TEXT_EDIT_HTML"))
                return "TEXT_EDIT_HTML";
            return "TEXT_EDIT";
        }

        // An alias mapped to the name the switch handles.
        if (type.equals("MULTIDIRECTORY"))
            return "MULTIDIR";

        // UNSUPPORTED BUT TEXT COMPATIBLE
        if (type.equals("DYNAMIC_SINGLE_SELECT") || type.equals("DYNAMIC_MULTI_SELECT") || type.equals("STRING_OR_LOOKUP_CHOICE") ||
            type.equals("WEBFILE") || type.equals("WEB_SELECT") || type.equals("NEW_ATTR") ||
            type.equals("ATTRLIST") || type.equals("PROJ_COORDSYS") || type.equals("CSMAP_COORDSYS") ||
            type.equals("FEATURE_TYPES") || type.equals("REGEXP_OR_STRING")) {
            // These types have no widget of their own and are shown as a plain text field.
            return "TEXT";
        }

        // Treated as a normal checkbox; the label variant gets no extra settings.
        if (type.equals("CHECKBOX_WITHLABEL"))
            return "CHECKBOX";

        // Names not handled above pass through as they are and are matched directly by the switch,
        // or fall to its default.
        return type;
    }

    private static boolean isSupportedType(String type)
    {
        // Only these three names are rejected, which makes convertGuiLineToJson return null. Every
        // other name, known or not, counts as supported. DISCLOSUREGROUP is separate from
        // ACTIVEDISCLOSUREGROUP, which is converted.
        switch (type) {
            case "DISCLOSUREGROUP":
            case "NAMEDGROUP":
            case "NAMEDMESSAGE":
                // UI representations not supported
                return false;
        }

        return true;
    }

    private static JSONObject buildChoiceSettings()
    {
        // Returns a new object on every call, so each builder can add its own choices without
        // affecting another parameter's settings.
        return new JSONObject().put("choiceSet", "userDefined");
    }

    private static JSONObject buildListboxOptions(List<String> options)
    {
        // Keeps the options' order. An empty list still yields an empty "choices" array rather
        // than leaving the key out.
        JSONObject choiceSettings = buildChoiceSettings();

        JSONArray choices = new JSONArray();
        options.forEach(opt ->
            choices.put(new JSONObject().put("value", opt).put("display", opt)));
        choiceSettings.put("choices", choices);

        return choiceSettings;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject buildLookupChoiceOptions(List<String> options)
    {
        JSONObject choiceSettings = buildChoiceSettings();

        JSONArray choices = new JSONArray();
        // Options are read as caption/value pairs, so an odd count produces no choices at all and
        // "choices" stays an empty array.
        if ((options.size() % 2) == 0) {
            for (int i = 0; i < options.size(); i += 2)
            {
                // Example: options [c0, v0, c1, v1] give two choices. Each display is the decoded
                // caption, and each value is taken from the decoded list of its partner entry.
                String caption = FMEParsableTextUtil.FMEParsableTextDecode(options.get(i));
                Collection<CharSequence> values =
                        QuoteDelimitedFormat.decodeList(FMEParsableTextUtil.FMEParsableTextDecode(options.get(i + 1)));
                // Only the first decoded item becomes the choice value; a null or empty list gives
                // an empty string.
                String value = (values == null || values.isEmpty()) ? "" : values.iterator().next().toString();

                choices.put(new JSONObject().put("value", value).put("display", caption));
            }
        }
        choiceSettings.put("choices", choices);

        return choiceSettings;
    }

    private static String valueTypeString(boolean isEncoded)
    {
        // Shared by every case; only the text-edit cases replace its result afterwards.
        return isEncoded ? "stringEncoded" : "string";
    }

    private static JSONObject buildNamedDbConnectionChoiceSettings(IFMEParameter parameter)
    {
        JSONObject choiceSettings = new JSONObject();
        choiceSettings.put("choiceSet", "dbConnections");
        // The "family" value is whatever the options parser returns for the parameter, put in
        // unchanged.
        choiceSettings.put("family", FMEParameterOptionsParser.parseNamedDbConnectionOptions(parameter));

        return choiceSettings;
    }

    private static JSONObject buildNamedConnectionChoiceSettings(IFMEParameter parameter)
    {
        JSONObject choiceSettings = new JSONObject();
        choiceSettings.put("choiceSet", "webConnections");

        JSONArray excludes = new JSONArray();
        JSONArray includes = new JSONArray();

        // parse and set service include/excludes
        FMEParameterOptionsParser.NamedConnectionOptions options = FMEParameterOptionsParser.parseNamedConnectionOptions(parameter);
        options.connectionTypes.forEach(includes::put);
        options.excludeConnectionTypes.forEach(excludes::put);
        // Each filter key is written only when its list has entries, so empty include or exclude
        // lists leave no key behind.
        if (includes.length() > 0)
            choiceSettings.put("services", includes);
        if (excludes.length() > 0)
            choiceSettings.put("excludedServices", excludes);

        return choiceSettings;
    }

}
