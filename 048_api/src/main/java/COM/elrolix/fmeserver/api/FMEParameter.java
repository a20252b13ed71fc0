package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Provides the name, type, description, options and value of a published parameter.
 */
public class FMEParameter implements IFMEParameter, IFMEServerMessageConstants {

    /**
     * The name of the parameter.
     */
    private String            name_					= null;
    /**
     * The type of the value (eg. TEXT or FILENAME).
     */
    private String            type_					= null;
    /**
     * The default value for the parameter.
     */
    private String            defaultValue_ 		= null;
    /**
     * The description of the parameter.
     */
    private String            description_ 			= null;
    /**
     * The type of options (eg. SINGLECHOICE_CONFIG).
     */
    private String            optionsType_ 			= null;
    /**
     * The options for the parameter.
     */
    private String            options_ 				= null;
    /**
     * Indicates if the parameter is published.
     */
    private boolean			  isPublished_ = true;
    /**
     * The WWJDParser to decode strings.
     */
    private FMEWWJDParser     wwjdParser_ 			= null;

    /****************************************************************************
     * Constructor for the FMEParameter.
     * @param name The name of the parameter.
     * @param type The type of parameter.
     * @param defaultValue The default value of the parameter.
     * @param description The parameter's description.
     * @param optionsType The type of the param's options.
     * @param options The parameter's options.
     * @param isPublished If the parameter is published or not.
     ***************************************************************************/
    public FMEParameter(String name, String type, String defaultValue, String description, String optionsType, String options, boolean isPublished) {
    	wwjdParser_ = new FMEWWJDParser();

    	name_ = name;
    	type_ = type;
    	defaultValue_ = defaultValue;
    	description_ = description;
    	optionsType_ = optionsType;
    	options_ = options;
    	isPublished_ = isPublished;
    }

    /****************************************************************************
     * Constructor for the FMEParameter from a Node that contains an encoded
     * FMEParameter.
     * @param node A node containing an encoded FMEParameter.
     ***************************************************************************/
    public FMEParameter(Node node) {
    	// isPublished_ is not read from the node, so a parameter decoded from XML always reports
    	// itself as published. addElement does not write it either.
    	wwjdParser_ = new FMEWWJDParser();

    	name_ = node.valueOf("@name");
    	type_ = node.valueOf("@param_type");
    	defaultValue_ = node.valueOf("@default_val");
    	description_ = node.valueOf("@description");
    	optionsType_ = node.valueOf("@options_type");
    	options_ = node.valueOf("@options");
    }

    /**
     * Accessor method of name of the parameter.
     * @return Name of the parameter.
     */
    @Override
    public String getName() {
        return FMEServerUtils.prettyUpString(name_);
    }

    /**
     * Accessor method of description of the parameter.
     * @return Description of the parameter.
     */
    @Override
    public String getDescription() {
        return FMEServerUtils.prettyUpString(description_);
    }

    /**
     * Accessor method of default value of the parameter.
     * @return Default value of the parameter.
     */
    @Override
    public String getDefaultValue() {
        return FMEServerUtils.prettyUpString(defaultValue_);
    }

    /**
     * Accessor method of type of the parameter.
     * @return Type of the parameter.
     */
    @Override
    public String getType() {
        return FMEServerUtils.prettyUpString(type_);
    }

    /**
     * Accessor method of optionstype of the parameter.
     * @return Optionstype of the parameter.
     */
    @Override
    public String getOptionsType() {
        return FMEServerUtils.prettyUpString(optionsType_);
    }

    /**
     * Accessor method of options of the parameter.
     * @return decoded options of the parameter.
     */
    @Override
    public ArrayList<String> getOptionsList() {
        ArrayList<String> optionsList;

        // The raw optionsType_ field is compared, not getOptionsType(), and each match is exact
        // and case-sensitive. Any type not listed gives an empty list.
        if (optionsType_.equals("FILEFILTER_CONFIG")) {
            optionsList = new ArrayList<String>();
            // File filter options are kept whole as one entry, with no splitting.
            optionsList.add(options_);
        }
        else if (optionsType_.equals("SINGLECHOICE_CONFIG")) {
            optionsList = parseChoiceValue(options_, "%");
            // Lookup types return alternating key and value strings from parseLookupValues instead
            // of the plain tokens. This test uses getType(), the prettied type, unlike the raw
            // options type above.
            if (this.getType().startsWith("LOOKUP_CHOICE")) {
                return parseLookupValues(optionsList);
            }
        }
        else if (optionsType_.equals("MULTICHOICE_CONFIG")) {
            optionsList = parseChoiceValue(options_, "%");
            if (this.getType().startsWith("LOOKUP_LISTBOX")) {
                return parseLookupValues(optionsList);
            }
        }
        else if (optionsType_.equals("OAUTH_CONFIG")) {
            // OAuth options split on commas and each piece is WWJD decoded. The other types split
            // on % and are not decoded at this step.
            optionsList = parseWWJDChoiceValue(options_, ",");
        }
        else if (optionsType_.equals("DBNAMEDCONNECTION_CONFIG")) {
        	optionsList = parseChoiceValue(options_, "%");
        }
        else if (optionsType_.equals("NAMEDCONNECTION_CONFIG")) {
        	optionsList = parseChoiceValue(options_, "%");
        }
        else if (optionsType_.equals("URL_CONFIG")) {
        	optionsList = parseChoiceValue(options_, "%");
        }
        else {
            optionsList = new ArrayList<String>();
        }
        
        return optionsList;
    }

    /**
     * Accessor method of options of the parameter.
     * @return Encoded options of the parameter.
     */
    @Override
    public String getOptions() {
        return FMEServerUtils.prettyUpString(options_);
    }
    
    /**
     * The isPublished state of this parameter.
     * @return isPublished
     */
    public boolean getIsPublished() {
    	return this.isPublished_;
    }

    /**
     * Parses a decoded options value and returns an array list of
     * the options
     *
     * @param value Value to parse
     * @param delims The delimiter(s) to parse by.
     * @return The options as an array list of strings.
     */
    private ArrayList<String> parseChoiceValue(String value, String delims) {
    	ArrayList<String> retList = new ArrayList<String>();
        // StringTokenizer treats each character of delims as a separator and skips empty tokens.
        // So "a%%b%" gives [a, b], and an empty value gives an empty list.
        StringTokenizer st = new StringTokenizer(value, delims);

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            retList.add(token);
        }
        return retList;
    }

    /**
     * Parses an encoded options value and returns an array list of
     * the WWJD decoded options
     *
     * @param value Value to parse and decode
     * @param delims The delimiter(s) to parse by.
     * @return The decoded options as an array list of strings.
     */
    private ArrayList<String> parseWWJDChoiceValue(String value, String delims) {
    	ArrayList<String> retList = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(value, delims);
        String token;

        while (st.hasMoreTokens()) {
            token = st.nextToken();
            retList.add(wwjdParser_.wwjdDecode(token));
        }

        return retList;
    }

    /**
     * Parses an ArrayList of options values and builds the mapping.
     *
     * @param optionsList The options to parse
     * @return The ArrayList alternating between key and value
     */
    private ArrayList<String> parseLookupValues(List<String> optionsList) {

        // Break out the items in the key,value pair, check if it has the right
        // number of parts, check if the key is already in there

        // we'll build up the map and wrap values containing spaces in quotes.
        Map<String,List<String>> optionMap = new LinkedHashMap<String,List<String>>();
        for (String option: optionsList) {
        	// split drops trailing empty strings, so "k," has one part and "k,v,w" has three.
        	// Entries with more than two parts are skipped.
        	String[] valuePair = option.split(",");
        	if (valuePair.length != 1 && valuePair.length != 2) {
        		continue;
        	}

        	String optionKey = wwjdParser_.wwjdDecode(valuePair[0]);
        	// A key without a value gets an empty string as its value.
        	String optionVal = "";
        	if (valuePair.length == 2) {
        		optionVal = wwjdParser_.wwjdDecode(valuePair[1]);
        		// need to quote values with spaces in them
        		if (optionVal.contains(" ")) {
        			optionVal = "\"" + optionVal + "\"";
        		}
        	}

    		List<String> optionMapVal = optionMap.get(optionKey);
            if (optionMapVal != null) {
            	// A repeated value for the same key is kept only once. LinkedHashMap keeps keys in
            	// the order they were first seen.
            	if (!optionMapVal.contains(optionVal)) {
            		optionMapVal.add(optionVal);
            		optionMap.put(optionKey, optionMapVal);
            	}
            }
            else {
            	List<String> newOptionVal = new ArrayList<String>();
            	newOptionVal.add(optionVal);
        		optionMap.put(optionKey, newOptionVal);
            }
        }

        // convert the mapping into what is needed --> <key> <value value value>
        ArrayList<String> pairedValueOptionsList = new ArrayList<String>();
        // The result alternates a key with its values joined by single spaces. Entries decoding to
        // a/x y, a/z and b give [a, "x y" z, b, ""].
        for (Map.Entry<String,List<String>> entry: optionMap.entrySet()) {
        	pairedValueOptionsList.add(entry.getKey());
        	String optionValStr = "";
        	List<String> optionValList = entry.getValue();
        	for (int i=0; i < optionValList.size(); i++) {
        		if (i > 0) {
        			optionValStr += " ";
        		}
        		optionValStr += optionValList.get(i);
        	}
        	pairedValueOptionsList.add(optionValStr);
        }

        return pairedValueOptionsList;
    }
    
    /**
     * Extracts the parameters from an XML node that contains encoded parameters.
     * @param parametersNode A node containing ALL information of the parameters.
     * @return Parameter information.
     */
	public static ArrayList<IFMEParameter> getParametersFromNode(Node parametersNode) {
    	ArrayList<IFMEParameter> parameters = new ArrayList<>();

		// Only direct PARAMETER children are read. With none, the result is an empty list.
		List<?> nodes = parametersNode.selectNodes("./PARAMETER");
		for (Object node1 : nodes) {
			Node node = (Node) node1;
			FMEParameter parameter = new FMEParameter(node);
			parameters.add(parameter);
		}

    	return parameters;
	}
	
	/**
	 * Adds a parameter element to XML
	 * @param parm The parameter to add.
	 * @param root The DOM4j parent element to add the parameter to.
	 * @return An element
	 */
	public static Element addElement(IFMEParameter parm, Element root) {
		// The getters are used, so the prettied strings are written rather than the raw fields.
		// isPublished is not written.
		Element elem = root.addElement("PARAMETER");
		elem.addAttribute("name", parm.getName());
		elem.addAttribute("description", parm.getDescription());
		elem.addAttribute("default_val", parm.getDefaultValue());
		elem.addAttribute("param_type", parm.getType());
		elem.addAttribute("options_type", parm.getOptionsType());
		elem.addAttribute("options", parm.getOptions());
		
		return elem;
	}
}
