package COM.elrolix.web.validator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.json.JSONObject;

/**
 * Checks the variables of one submission against the rules of a validator. Each failure goes
 * to the callback and into {@link #getFailures}, one message per variable.
 */
public class XMLValidatorSession
{
	private static final Pattern PTN_EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+$");
	private static final Pattern PTN_URL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://\\S+$");

	private final XMLValidator vdtor_;
	private final IVarReader reader_;
	private final IValidatorCallback callback_;
	private final Map<String, String> failures_ = new LinkedHashMap<String, String>();

	public XMLValidatorSession(XMLValidator vdtor, IVarReader reader, IValidatorCallback callback)
	{
		vdtor_ = vdtor;
		reader_ = reader;
		callback_ = callback;
	}

	/** Validates the members of the JSON object. */
	public static boolean run(XMLValidator vdtor, IValidatorCallback callback, JSONObject obj) throws DocumentException
	{
		return new XMLValidatorSession(vdtor, new JSONVarReader(obj), callback).run();
	}

	/**
	 * @return whether every rule held.
	 * @throws DocumentException if a rule is malformed.
	 */
	public boolean run() throws DocumentException
	{
		failures_.clear();
		for (Element rule : vdtor_.getRules()) {
			final String sVar = rule.attributeValue("for");
			if (sVar == null)
				throw new DocumentException("Rule without 'for' attribute");
			if (failures_.containsKey(sVar))
				continue;
			final String sFailure = check(rule, reader_.read(sVar));
			if (sFailure != null) {
				final String sMessage = rule.attributeValue("message", sFailure);
				failures_.put(sVar, sMessage);
				if (callback_ != null)
					callback_.onFailure(sVar, sMessage);
			}
		}
		return failures_.isEmpty();
	}

	/** The failed variables, each with its message. */
	public Map<String, String> getFailures()
	{
		return failures_;
	}

	/** The attribute of an enabled procedure, or null. */
	private String attr(Element rule, String sProc)
	{
		return vdtor_.isProcEnabled(sProc) ? rule.attributeValue(sProc) : null;
	}

	/** What the value breaks of the rule, or null. */
	private String check(Element rule, String sValue) throws DocumentException
	{
		if (sValue == null || sValue.isEmpty())
			return Boolean.parseBoolean(attr(rule, "required")) ? "A value is required" : null;
		try {
			final String sType = attr(rule, "type");
			if ("integer".equals(sType))
				Long.parseLong(sValue.trim());
			else if ("number".equals(sType))
				Double.parseDouble(sValue.trim());
			else if ("boolean".equals(sType) && !sValue.equalsIgnoreCase("true") && !sValue.equalsIgnoreCase("false"))
				return "Expected true or false";
			else if ("email".equals(sType) && !PTN_EMAIL.matcher(sValue).matches())
				return "Expected an email address";
			else if ("url".equals(sType) && !PTN_URL.matcher(sValue).matches())
				return "Expected a URL";
			if (attr(rule, "minlength") != null && sValue.length() < Integer.parseInt(attr(rule, "minlength")))
				return "At least " + attr(rule, "minlength") + " characters expected";
			if (attr(rule, "maxlength") != null && sValue.length() > Integer.parseInt(attr(rule, "maxlength")))
				return "At most " + attr(rule, "maxlength") + " characters expected";
			if (attr(rule, "min") != null && Double.parseDouble(sValue.trim()) < Double.parseDouble(attr(rule, "min")))
				return "At least " + attr(rule, "min") + " expected";
			if (attr(rule, "max") != null && Double.parseDouble(sValue.trim()) > Double.parseDouble(attr(rule, "max")))
				return "At most " + attr(rule, "max") + " expected";
			if (attr(rule, "pattern") != null && !Pattern.compile(attr(rule, "pattern")).matcher(sValue).matches())
				return "Invalid format";
			if (attr(rule, "options") != null && !java.util.Arrays.asList(attr(rule, "options").split("%")).contains(sValue))
				return "Not one of the options";
			if (attr(rule, "equals") != null && !sValue.equals(reader_.read(attr(rule, "equals"))))
				return "Does not match " + attr(rule, "equals");
		} catch (NumberFormatException e) {
			return "Expected a number";
		} catch (PatternSyntaxException e) {
			throw new DocumentException("Invalid pattern in rule for " + rule.attributeValue("for"), e);
		}
		return null;
	}
}
