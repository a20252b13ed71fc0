/*
 * Holds one parameter definition and converts it to and from a dom4j PARAMETER element. String
 * getters pass raw fields through FMEServerUtils.prettyUpString. getOptionsList chooses a parse of
 * the raw options string by options type: it splits choice types on '%' and regroups lookup-style
 * "key,value" entries through parseLookupValues. getParametersFromNode builds one parameter per
 * PARAMETER child, and addElement writes the attributes that constructor reads, adding gui_line
 * only when it is non-empty.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.FMEParsableTextUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class FMEParameter implements IFMEParameter, IFMEServerMessageConstants {

    private final String name_;
    private final String type_;
    private final String defaultValue_;
    private final String description_;
    private final String optionsType_;
    private final String options_;
    /**
     * Null unless a gui_line value is supplied; addElement omits the attribute while it is null or
     * empty.
     */
    private String guiline_ = null;
    /**
     * The Element constructor never sets this, so parameters read from XML always count as
     * published.
     */
    private boolean isPublished_ = true;
    private final boolean isOptional_;

    /**
     * Set only by the ten-argument constructor; it decides whether
     * getFMEParsableTextDecodedDefaultValue decodes the default.
     */
    private boolean isEncoded_ = false;

    public FMEParameter(String name, String type, String defaultValue, String description,
                       String optionsType, String options, boolean isPublished, boolean isOptional) {
        // Delegates with isEncoded false and no gui line.
        this(name, type, defaultValue, description, optionsType, options, isPublished, isOptional, false, null);
    }

    public FMEParameter(String name, String type, String defaultValue, String description,
                       String optionsType, String options, boolean isPublished, boolean isOptional, boolean isEncoded, String guiline) {
        name_ = name;
        type_ = type;
        defaultValue_ = defaultValue;
        description_ = description;
        optionsType_ = optionsType;
        options_ = options;
        isPublished_ = isPublished;
        isOptional_ = isOptional;
        isEncoded_ = isEncoded;
        guiline_ = guiline;
    }

    // Note that this creates an object from a PARAMETER node which has one associated parameter
    public FMEParameter(Element node) {
        // Missing attributes leave the matching fields null, and a missing is_optional parses as
        // false; is_published and encoding are not read, so they keep their defaults of true and
        // false.
        name_ = node.attributeValue("name");
        type_ = node.attributeValue("param_type");
        defaultValue_ = node.attributeValue("default_val");
        description_ = node.attributeValue("description");
        optionsType_ = node.attributeValue("options_type");
        options_ = node.attributeValue("options");
        isOptional_ = Boolean.parseBoolean(node.attributeValue("is_optional"));
        String value = node.attributeValue("gui_line");
        // An empty gui_line is treated like an absent one and leaves guiline_ null.
        if(StringUtils.isNotEmpty(value)){
            guiline_ = value;
        }
    }


    @Override
    public String getName() { return FMEServerUtils.prettyUpString(name_); }

    @Override
    public String getDescription() { return FMEServerUtils.prettyUpString(description_); }

    @Override
    public String getDefaultValue() { return FMEServerUtils.prettyUpString(defaultValue_); }

    @Override
    public String getFMEParsableTextDecodedDefaultValue() {
        // Decoding runs after prettyUpString; when the parameter is not encoded the result equals
        // getDefaultValue.
        if (isEncoded_) {
            return FMEParsableTextUtil.FMEParsableTextDecode(FMEServerUtils.prettyUpString(defaultValue_));
        }
        return FMEServerUtils.prettyUpString(defaultValue_);
    }

    @Override
    public boolean isOptional() {
        return isOptional_;
    }

    @Override
    public String getType() { return FMEServerUtils.prettyUpString(type_); }

    @Override
    public String getOptionsType() { return FMEServerUtils.prettyUpString(optionsType_); }

    @Override
    public ArrayList<String> getOptionsList() {
        ArrayList<String> optionsList;

        // Switches on the raw optionsType_, so a null options type throws NullPointerException;
        // unlisted types give an empty list.
        switch (optionsType_) {
            case "FILEFILTER_CONFIG":
            case "JSON_CONFIG":
            case "QUOTED_SINGLECHOICE_CONFIG":
                optionsList = new ArrayList<>();
                // These types keep the whole raw options string as one entry, unsplit and possibly
                // null.
                optionsList.add(options_);
                break;
            case "SINGLECHOICE_CONFIG":
                // With options "a%b%c" this gives [a, b, c]; lookup types are then regrouped into
                // key and value pairs.
                optionsList = parseChoiceValue(options_, "%");
                if (getType().startsWith("LOOKUP_CHOICE")) {
                    return parseLookupValues(optionsList) ;
                }
                break;
            case "MULTICHOICE_CONFIG":
                optionsList = parseChoiceValue(options_, "%");
                if (getType().startsWith("LOOKUP_LISTBOX")) {
                    return parseLookupValues(optionsList);
                }
                break;
            case "OAUTH_CONFIG":
                // Splits on commas and decodes each token separately.
                optionsList = parseFMEParsableTextChoiceValue(options_, ",");
                break;
            case "DBNAMEDCONNECTION_CONFIG":
            case "NAMEDCONNECTION_CONFIG":
            case "URL_CONFIG":
            case "GEOMETRYPICK_CONFIG":
            case "COLOR_CONFIG":
                optionsList = parseChoiceValue(options_, "%");
                break;
            default:
                optionsList = new ArrayList<>();
                break;
        }
        return optionsList;
    }

    @Override
    public String getOptions() { return FMEServerUtils.prettyUpString(options_); }

    @Override
    public boolean isPublished() { return isPublished_; }

    @Override
    public boolean getIsPublished() { return isPublished_; }

    /**
     * Each character of delims is a separator and empty tokens are skipped, so "a%%b" gives [a,
     * b]; a null value throws NullPointerException.
     */
    private ArrayList<String> parseChoiceValue(String value, String delims) {
        ArrayList<String> retList = new ArrayList<>();

        StringTokenizer st = new StringTokenizer(value, delims);
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            retList.add(token);
        }
        return retList;
    }

    private ArrayList<String> parseFMEParsableTextChoiceValue(String value, String delims) {
        ArrayList<String> retList = new ArrayList<>();

        StringTokenizer st = new StringTokenizer(value, delims);
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            retList.add(FMEParsableTextUtil.FMEParsableTextDecode(token));
        }
        return retList;
    }


    /*
     * Groups "key,value" options by their decoded key and returns a flat list that
     * alternates each key with its distinct values joined by spaces. Values that
     * contain a space are wrapped in double quotes.
     */
    private ArrayList<String> parseLookupValues(final List<String> optionsList) {
        // LinkedHashMap keeps keys in first-seen order. With already-decoded text, ["a,x", "a,y
        // y", "b", "a,x"] yields ["a", "x \"y y\"", "b", ""].
        Map<String, List<String>> optionMap = new LinkedHashMap<>();
        for(String option : optionsList) {
            // options are "key,value" pairs, separated by comma
            String[] valuePair = option.split(",");

            int valuePairLen = valuePair.length;
            // Skip options that are neither a lone key nor a key,value pair
            if (valuePairLen != 1 && valuePairLen != 2) {
                continue;
            }

            String optionKey = FMEParsableTextUtil.FMEParsableTextDecode(valuePair[0]);
            // A lone key still appears in the output, paired with an empty value string.
            String optionVal = "";

            //valuePairLen == 1 use the default optionVal
            if (valuePairLen == 2) {
                optionVal = FMEParsableTextUtil.FMEParsableTextDecode(valuePair[1]);
                // If the listbox value has more than one value, we wrap them in double quotes
                if (optionVal.contains(" ")) {
                    optionVal = "\"" + optionVal + "\"";
                }
            }

            // Repeated values under the same key are dropped; the put stores the same list object
            // again and changes nothing.
            List<String> optionMapVal = optionMap.get(optionKey);
            if(optionMapVal != null) {
                if (!optionMapVal.contains(optionVal)) {
                    optionMapVal.add(optionVal);
                    optionMap.put(optionKey, optionMapVal);
                }
            }
            else {
                List<String> newOptionVal = new ArrayList<>();
                newOptionVal.add(optionVal);
                optionMap.put(optionKey, newOptionVal);
            }
        }

        // The result alternates key and space-joined values, so its size is twice the number of
        // distinct keys.
        ArrayList<String> pairedValueOptionsList = new ArrayList<>();
        for (Map.Entry<String,List<String>> entry : optionMap.entrySet())  {
            pairedValueOptionsList.add(entry.getKey());
            StringBuilder optionValStr = new StringBuilder();
            List<String> optionValList = entry.getValue();
            for (int i = 0; i < optionValList.size(); i++) {
                if (i > 0)
                {
                    optionValStr.append(" ");
                }
                optionValStr.append(optionValList.get(i));
            }
            pairedValueOptionsList.add(optionValStr.toString());
        }
        return pairedValueOptionsList;
    }

    public static List<IFMEParameter> getParametersFromNode(Element parametersNode) {
        // Keeps document order; no PARAMETER children gives an empty list.
        return parametersNode.elements("PARAMETER")
                .stream()
                .map(FMEParameter::new)
                .collect(Collectors.toList());
    }

    public static Element addElement(IFMEParameter param, Element root) {
        // Writes the prettified getter values, not the raw fields, and writes neither the
        // published nor the encoded flag.
        Element elem = root.addElement("PARAMETER");
        elem.addAttribute("name", param.getName());
        elem.addAttribute("description", param.getDescription());
        elem.addAttribute("default_val", param.getDefaultValue());
        elem.addAttribute("param_type", param.getType());
        elem.addAttribute("options_type", param.getOptionsType());
        elem.addAttribute("options", param.getOptions());
        elem.addAttribute("is_optional", String.valueOf(param.isOptional()));
        String value = param.getNullableInternalRepresentation();
        if(StringUtils.isNotEmpty(value)){
            elem.addAttribute("gui_line", value);
        }
        return elem;
    }

    @Override
    public String getNullableInternalRepresentation() {
        // Returns the raw gui line, which may be null.
        return guiline_;
    }
}
