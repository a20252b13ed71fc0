package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds one job result as string properties. Fields loaded from a response or node use a "*"
 * prefix, while pairs parsed out of the result text and StatusNumber/StatusMessage have none.
 */
public class FMETransformationResult implements IFMETransformationResult, IFMEServerAPIConstants, IFMEServerMessageConstants {
	// 
	// Instance members:
	// 
	private String rawString_;
	/**
	 * Hashtable rejects null keys and values, so every insertion path must filter nulls first.
	 */
	private Map<String, String> values_;
	
	// 
	// Static constants:
	// 
	private static final String kFMEMsgDelimiterRegex = "\\|"; // Note: the pipe character must be escaped in a regex.
	private static final String kFMEMsgDelimiter      = "|";
	private static final String kNameValueDelimiter   = "=";
	private static final String kQSPrefix             = "*";
	
	private static final String kKey_JobID             = "id";
	private static final String kKey_JobStatus         = "jobStatus";
	private static final String kKey_Result            = "result";
	private static final String kKey_ResultSuccess     = "resultSuccess";
	private static final String kKey_ServiceMsg        = "serviceMsg";
	private static final String kKey_ServiceSuccess    = "serviceSuccess";
	private static final String kKey_TimeRequested     = "timeRequested";
	private static final String kKey_TimeStarted       = "timeStarted";
	private static final String kKey_TimeFinished      = "timeFinished";
	private static final String kKey_RequesterResultPort = "requesterResultPort";
	private static final String kKey_RequesterHost     = "requesterHost";
	private static final String kKey_Request           = "request";
	private static final String kKey_RequestKeyword    = "requestKeyword";
	private static final String kKey_Priority          = "priority";
	private static final String kKey_Description       = "description";
	

	// 
	// Default constructor:
	// 
	public FMETransformationResult() {
		// parseResultString is not run here, so StatusNumber and StatusMessage stay absent until
		// load is called, and their getters throw.
		values_ = new Hashtable<String, String>();
	}
	
	
	// 
	// Parametrized constructor:
	// 
	public FMETransformationResult(
			long jobID, 
			FMEServerJobStatus jobStatus, 
			String result, 
			boolean resultSuccess, 
			String serviceMsg, 
			boolean serviceSuccess, 
			Date timeRequested, 
			Date timeStarted, 
			Date timeFinished, 
			int requesterResultPort, 
			String requesterHost, 
			String request, 
			String requestKeyword, 
			int priority, 
			String description) {
		
		// parseResultString is not run here either, so getStatusNumber and getStatusMessage throw.
		// Null string arguments are skipped by addKeyValue, so their getters throw as well.
		values_ = new Hashtable<String, String>();
		
		addKeyValue(kKey_JobID, String.valueOf(jobID));
		// A null jobStatus is stored as the text "null", which getJobStatus then rejects with a
		// parse exception.
		addKeyValue(kKey_JobStatus, String.valueOf(jobStatus));
		addKeyValue(kKey_Result, result);
		addKeyValue(kKey_ResultSuccess, String.valueOf(resultSuccess));
		addKeyValue(kKey_ServiceMsg, serviceMsg);
		addKeyValue(kKey_ServiceSuccess, String.valueOf(serviceSuccess));
		addKeyValue(kKey_TimeRequested, FMEServerUtils.formatDate(timeRequested));
		addKeyValue(kKey_TimeStarted, FMEServerUtils.formatDate(timeStarted));
		addKeyValue(kKey_TimeFinished, FMEServerUtils.formatDate(timeFinished));
		addKeyValue(kKey_RequesterResultPort, String.valueOf(requesterResultPort));
		addKeyValue(kKey_RequesterHost, requesterHost);
		addKeyValue(kKey_Request, request);
		addKeyValue(kKey_RequestKeyword, requestKeyword);
		addKeyValue(kKey_Priority, String.valueOf(priority));
		addKeyValue(kKey_Description, description);
	}
	
	
	// 
	// Response message constructor:
	// 
	public FMETransformationResult(String responseString) {
		values_ = new Hashtable<String, String>();
		
		//  Load and parse the supplied response string.
		load(responseString);
	}
	
	
	// 
	// Transformationresult constructor: 
	// 
	public FMETransformationResult(Node xFormResulPropNode) {
		values_ = new Hashtable<String, String>();
		// Rebuilds a raw string in the same NUL-separated form that parseRawString reads, e.g.
		// "id=5\0jobStatus=SUCCESS".
		rawString_ = "";
		
		List<?> propNodes = xFormResulPropNode.selectNodes("./PROPERTY");
		
		for(Object obj : propNodes) {
			Node node = (Node)obj;
			
			String name = node.valueOf("@name");
			String value = node.valueOf("@value");
			
			// Only pairs accepted into the map are echoed into the raw string, so the two stay in
			// step.
			if (addKeyValue(name, value)) {
				// The first pair gets no leading NUL separator.
				if (rawString_.equalsIgnoreCase(""))
					rawString_ = rawString_.concat(name + "=" + value);
				else
					rawString_ = rawString_.concat("\0" + name + "=" + value);
			}
		}
		
		// The properties were put straight into the map, so only the result-text parsing is still
		// needed.
		parseResultString();
	}
	
	
	public static IFMETransformationResult getTransformationResultFromNode(Node xFormResultNode) {
		// Returns null when there is no TRANSFORMATION_RESULT child.
		IFMETransformationResult xFormResult = null;
		Node node = xFormResultNode.selectSingleNode("./TRANSFORMATION_RESULT");
		if (node != null) {
			xFormResult = new FMETransformationResult(node);
		}
		
		return xFormResult;
	}
	
	private static Element addElement(String name, String value, Element root) {
		Element elem = root.addElement("PROPERTY");
		elem.addAttribute("name", name);
		elem.addAttribute("value", value);
		return elem;
	}
	
	public static Element addElement(IFMETransformationResult tResult, Element root) throws FMEServerException {
		// The element is attached to root before any getter runs, so a getter that throws leaves a
		// partly filled TRANSFORMATION_RESULT behind.
		Element elem = root.addElement("TRANSFORMATION_RESULT");
		addElement(kKey_JobID, String.valueOf(tResult.getID()), elem);
		addElement(kKey_JobStatus, String.valueOf(tResult.getJobStatus()), elem);
		addElement(kKey_Result, tResult.getStringProperty(kKey_Result), elem);
		
		// resultSuccess, serviceMsg and serviceSuccess are derived from the job status or fixed,
		// not copied from the stored properties.
		addElement(kKey_ResultSuccess, String.valueOf(tResult.getJobStatus() != FMEServerJobStatus.JOB_FAILURE), elem);
		addElement(kKey_ServiceMsg, "", elem);
		addElement(kKey_ServiceSuccess, String.valueOf(tResult.getJobStatus() != FMEServerJobStatus.FME_FAILURE), elem);
		addElement(kKey_TimeRequested, FMEServerUtils.formatDate(tResult.getTimeRequested()), elem);
		addElement(kKey_TimeStarted, FMEServerUtils.formatDate(tResult.getTimeStarted()), elem);
		addElement(kKey_TimeFinished, FMEServerUtils.formatDate(tResult.getTimeFinished()), elem);
		addElement(kKey_RequesterResultPort, String.valueOf(tResult.getRequesterResultPort()), elem);
		addElement(kKey_RequesterHost, tResult.getRequesterHost(), elem);
		addElement(kKey_Request, tResult.getRequest(), elem);
		addElement(kKey_RequestKeyword, tResult.getRequestKeyword(), elem);
		addElement(kKey_Priority, String.valueOf(tResult.getPriority()), elem);
		addElement(kKey_Description, tResult.getDescription(), elem);
		
		return elem;
	}
	
	
	// 
	//
	// IFMETransformationResult implementation:
	// 
	// 
	public void load(String rawString) {
		// Keep a reference to the raw message data.
		rawString_ = rawString;
		
		// Parse the key/value pairs.
		parseRawString();
		
		// Parse the FME Engine and FMEServer information in the response string.
		parseResultString();
	}
	
	
	// 
	// FMEServer response string is tokenized on every null char, with the key/values separated by an equals char(=).
	// 
	private void parseRawString() {
		if (rawString_ == null) {
			return;
		}
		// "\0" as a regex matches a literal NUL. Pairs without "=" are dropped.
		tokenizeString(rawString_, "\0", kNameValueDelimiter, values_, kQSPrefix);
	}

	
	/**
	 * Parses an engine result string on its own, giving StatusNumber, StatusMessage and its
	 * name-value pairs.
	 */
	public static Map<String, String> parseResultString(String resultString) {
		FMETransformationResult result = new FMETransformationResult();
		if (resultString != null) {
			result.values_.put(kQSPrefix + kKey_Result, resultString);
		}
		result.parseResultString();
		return result.values_;
	}

	// 
	// FME Engine result string is tokenized on every pipe char(|), with the key/values separated by an equals char(=).
	// 
	private void parseResultString() {
		// These defaults are reset on every call: "-1" and "" remain when there is no result or no
		// "number:message" head.
		values_.put("StatusNumber", "-1");
		values_.put("StatusMessage", "");
		
		// Parse the result to extract FME Engine and Server status information.
		String resultString = values_.get(kQSPrefix + kKey_Result);
		
		if (resultString == null) {
			return;
		}
		
		// Tokenize result string components.
		tokenizeString(values_.get(kQSPrefix + kKey_Result), kFMEMsgDelimiterRegex, kNameValueDelimiter, values_, null);
		
		// Parse FME Engine Status Number and Status Message
		
		// Find the end of the first name-value pair.
		int firstPairEndIndex = resultString.indexOf(kFMEMsgDelimiter);
		String firstPair;
		// A result starting with "|" (index 0) is treated as having no delimiter.
		if (firstPairEndIndex > 0) {
			// Copy the first pair substring of the result string.
			firstPair = resultString.substring(0, firstPairEndIndex);
		} else {
			// If the result string has no delimiter, use the whole string.
			firstPair = resultString;
		}
		
		// Find end of Status Number
		int colonIndex = firstPair.indexOf(':');
		// Example: "12:Done|x=1" gives StatusNumber "12" and StatusMessage "Done". A leading colon
		// keeps the defaults. The number part is not checked, so getStatusNumber may throw later.
		if (colonIndex > 0) {
			values_.put("StatusNumber", firstPair.substring(0, colonIndex));
			values_.put("StatusMessage", firstPair.substring(colonIndex + 1));
		}
	}
	
	
	// 
	// Generic tokenizing method that understands its delimiters and uses them to parse the provided string.
	// 
	private void tokenizeString(String responseString, String pairDelim, String nameValueDelim, Map<String, String> map, String keyPrefix) {
		// Split the msg using the pair delimiter.
		String[] pairs = responseString.split(pairDelim);
		
		// Trailing empty tokens are dropped by split, and duplicate keys keep the last value.
		for(String aPair : pairs) {
			// Split each pair by the name/value delimiter.
			// Since the limit is 2, up to 2 string will be inserted into the array.
			String[] nameAndVal = aPair.split(nameValueDelim, 2);
			
			// If there are 2 values split, add them into the hash table.
			if (nameAndVal.length == 2) {
				String key = nameAndVal[0];
				String val = nameAndVal[1];
				
				// Apply the key prefix, if any.
				if (keyPrefix != null) {
					map.put(keyPrefix + key,  val);
				} else {
					map.put(key, val);
				}
			}
		}
	}
	
	
	// 
	//
	// Utility methods:
	// 
	// 
	
	//
	// Booleans:
	//
	private boolean parseBooleanValue(String key, String description) throws FMEServerException {
		String str = values_.get(key);
		boolean val = false;
		
		// See if the string exists.
		if (str == null) {
			// throwParseException always throws, so a missing or malformed value never returns the
			// initial val.
			throwParseException(description);
		}
		
		// Check the string is a boolean value.
		if (str.equalsIgnoreCase("true")) {
			val = true;
		} else if (str.equalsIgnoreCase("false")) {
			val = false;
		} else {
			throwParseException(description);
		}
		
		return val;
	}
	
	
	//
	// Doubles:
	//
	private double parseDoubleValue(String key, String description) throws FMEServerException {
		String str = values_.get(key);
		double val = 0;
		
		// See if the string exists.
		if (str == null) {
			throwParseException(description);
		}
		
		// Try and parse the value.
		try {
			// Double.parseDouble trims surrounding whitespace, while Integer.parseInt and
			// Long.parseLong do not.
			val = Double.parseDouble(str);
		} catch(NumberFormatException e) {
			throwParseException(description);
		}
		
		return val;
	}
	
	
	//
	// Ints:
	//
	private int parseIntValue(String key, String description) throws FMEServerException {
		String str = values_.get(key);
		int val = 0;
		
		// See if the string exists.
		if (str == null) {
			throwParseException(description);
		}
		
		// Try and parse the value.
		try {
			val = Integer.parseInt(str);
		} catch(NumberFormatException e) {
			throwParseException(description);
		}
		
		return val;
	}
	
	
	//
	// Longs:
	//
	private long parseLongValue(String key, String description) throws FMEServerException {
		String str = values_.get(key);
		long val = 0;
		
		// See if the string exists.
		if (str == null) {
			throwParseException(description);
		}
		
		// Try and parse the value.
		try {
			val = Long.parseLong(str);
		} catch(NumberFormatException e) {
			throwParseException(description);
		}
		
		return val;
	}
	
	
	//
	// Dates
	//
	private Date parseDateValue(String key) throws FMEServerException {
		// No description is passed, so null and malformed dates are handled entirely by
		// FMEServerUtils.
		return FMEServerUtils.parseDateValue(values_.get(key));
	}
	
	
	// 
	// Strings
	// 
	private String parseStringValue(String key, String description) throws FMEServerException {
		String str = values_.get(key);
		// See if the string exists.
		if (str == null) {
			throwParseException(description);
		}
		return str;
	}
	
	
	// 
	// Add a KV pair
	// 
	private boolean addKeyValue(String key, String val) {
		// Returns false for a null key or value instead of letting Hashtable.put throw, and
		// callers use this to decide what to echo.
		if (key != null && val != null) {
			/** Note: keys are stored with a "*" prefix, which the property-listing methods strip again.
			 */
			
			values_.put(kQSPrefix + key, val);
			return true;
		}
		return false;
	}
	
	//
	// Getters:
	//
	
	// 
	// String Properties
	//
	
	public String getDescription() throws FMEServerException {
		String description = parseStringValue(kQSPrefix + kKey_Description, kKey_Description);
		
		// A stored value of "null" is treated as a blank description.
		if (description.equals("null")) {
			description = "";
		}
		
		return FMEServerUtils.prettyUpString(description);
	}
	
	
	// 
	// Ints
	//
	public long getID() throws FMEServerException {
		return parseLongValue(kQSPrefix + kKey_JobID, kKey_JobID);
	}
	
	
	// 
	// Enums
	//
	public FMEServerJobStatus getJobStatus() throws FMEServerException {
		String jobStatusStr = parseStringValue(kQSPrefix + kKey_JobStatus, kKey_JobStatus);
		
		FMEServerJobStatus val = null;
		try {
			val = FMEServerJobStatus.valueOf(jobStatusStr);
		} catch (IllegalArgumentException e) {
			throwParseException(kKey_JobStatus);
		}
		
		return val;
	}
	
	
	// 
	// Ints
	//
	public int getPriority() throws FMEServerException {
		return parseIntValue(kQSPrefix + kKey_Priority, kKey_Priority);
	}
	
	
	// 
	// Strings
	//
	public String getFMEEngineResponse() throws FMEServerException {
		return FMEServerUtils.prettyUpString(parseStringValue(kQSPrefix + kKey_Result, kKey_Result));
	}
	
	
	public String getFMEServerResponse() {
		// Never throws: returns the loaded or rebuilt raw string, which may be null.
		return FMEServerUtils.prettyUpString(rawString_);
	}
	
	
	public String getRequest() throws FMEServerException {
		return FMEServerUtils.prettyUpString(parseStringValue(kQSPrefix + kKey_Request, kKey_Request));
	}
	
	
	public String getRequestKeyword() throws FMEServerException {
		return FMEServerUtils.prettyUpString(parseStringValue(kQSPrefix + kKey_RequestKeyword, kKey_RequestKeyword));
	}
	
	
	public String getRequesterHost() throws FMEServerException {
		return FMEServerUtils.prettyUpString(parseStringValue(kQSPrefix + kKey_RequesterHost, kKey_RequesterHost));
	}
	
	
	// 
	// Ints
	//
	public int getRequesterResultPort() throws FMEServerException {
		return parseIntValue(kQSPrefix + kKey_RequesterResultPort, kKey_RequesterResultPort);
	}
	
	
	// 
	// Booleans
	//
	public boolean getResultSuccess() throws FMEServerException {
		return parseBooleanValue(kQSPrefix + kKey_ResultSuccess, kKey_ResultSuccess);
	}
	
	
	// 
	// Strings
	//
	public String getServiceMsg() throws FMEServerException {
		return FMEServerUtils.prettyUpString(parseStringValue(kQSPrefix + kKey_ServiceMsg, kKey_ServiceMsg));
	}
	
	
	// 
	// Booleans
	//
	public boolean getServiceSuccess() throws FMEServerException {
		return parseBooleanValue(kQSPrefix + kKey_ServiceSuccess, kKey_ServiceSuccess);
	}
	
	
	// 
	// Strings
	//
	public String getStatusMessage() throws FMEServerException {
		return FMEServerUtils.prettyUpString(parseStringValue("StatusMessage", "StatusMessage"));
	}
	
	
	// 
	// Ints
	//
	public int getStatusNumber() throws FMEServerException {
		return parseIntValue("StatusNumber", "StatusNumber");
	}
	
	
	// 
	// Dates
	//
	public Date getTimeFinished() throws FMEServerException {
		return parseDateValue(kQSPrefix + kKey_TimeFinished);
	}
	
	
	// 
	// Dates
	//
	public Date getTimeRequested() throws FMEServerException {
		return parseDateValue(kQSPrefix + kKey_TimeRequested);
	}
	
	
	// 
	// Dates
	//
	public Date getTimeStarted() throws FMEServerException {
		return parseDateValue(kQSPrefix + kKey_TimeStarted);
	}
	
	
	// 
	// Booleans
	//
	public boolean getTransformationSuccess() throws FMEServerException {
		// Only SUCCESS counts as success. Throws if the status is missing or unknown.
		return getJobStatus() == FMEServerJobStatus.SUCCESS;
	}

	
	// 
	//
	// Raw property access
	//
	//
	public Set<String> getAllPropertyNames() {
		Set<String> propNames = new HashSet<String>();
		
		for (String key : values_.keySet()) {
			// Prefixed and unprefixed forms of the same name collapse into one entry.
			if (key.startsWith(kQSPrefix)) {
				// Strip the key prefix.
				key = key.substring(kQSPrefix.length());
			}

			propNames.add(key);
		}
		
		return propNames;
	}
	
	
	public Map<String, String> getAllProperties() {
		Map<String, String> properties = new Hashtable<String, String>();
		for (Map.Entry<String, String> aPair : values_.entrySet()) {
			String key = aPair.getKey();
			// If both "*x" and "x" exist, the one iterated last wins, and Hashtable order is
			// unspecified.
			if (key.startsWith(kQSPrefix)) {
				// Strip the key prefix.
				key = key.substring(kQSPrefix.length());
			}
			properties.put(key, aPair.getValue());
		}
		
		return properties;
	}
	
	
	public boolean getBooleanProperty(String key) throws FMEServerException {
		return parseBooleanValue(getRealKey(key), key);
	}
	
	
	public double getDoubleProperty(String key) throws FMEServerException {
		return parseDoubleValue(getRealKey(key), key);
	}
	
	
	public int getIntProperty(String key) throws FMEServerException {
		return parseIntValue(getRealKey(key), key);
	}
	
	
	public long getLongProperty(String key) throws FMEServerException {
		return parseLongValue(getRealKey(key), key);
	}
	
	
	public String getStringProperty(String key) throws FMEServerException {
		return FMEServerUtils.prettyUpString(parseStringValue(getRealKey(key), key));
	}

	
	public Date getDateProperty(String key) throws FMEServerException {
		return parseDateValue(getRealKey(key));
	}
	
	
	private String getRealKey(String key) {
		// An exact key match wins over the prefixed one, so "StatusNumber" and result-text keys
		// resolve directly while field names get "*" added.
		return FMEServerUtils.prettyUpString(values_.containsKey(key) ? key : kQSPrefix + key);
	}
	
	
	private void throwParseException(String propName) throws FMEServerException {
		String msg = "Could not parse '" + propName + "' from the FME Server response.";
		throw new FMEServerException(msg);
	}
}
