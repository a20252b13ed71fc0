package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.plugin.util.LogHelper;
import COM.elrolix.utility.ILogger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * The FMESubscriberUtilities class provide several common helper methods for
 * the notifier FME plugins.
 */
public class FMESubscriberUtilities 
{
	/**
	 * Key whose value, when present, becomes the notification body in place of any template.
	 * Subscriber-folder handling can also fill it from a file.
	 */
	static final String kKeySubscriberContent = "subscriber_content";
	static final String kKeySubscriberFolder = "subscriber_folder";

	/**
	 * Regex character class. A macro name containing any single character from it is not resolved
	 * and is written back with its braces.
	 */
	private static final String kIllegalMacroPattern = "[\\\\/:\\*\\?\"<>|&='\\+%#,]";
	private static final String kEmptyString = "";

	/**
	 * Placeholder written where a plain macro has no value in the mapping, or where logFileName
	 * gets a non-numeric job ID.
	 */
	static final String kTemplUndefined = "_undefined_";
	
	/**
	 * Issues collected while parsing. logIssues turns each one into a message code through the
	 * caller's messageMap.
	 */
	public enum ExpressionParsingIssue
	{
		ZipFunctionRemoved,
		ParsingException
	}
	
	public static class ExpressionParsingException extends Exception 
	{
		private static final long serialVersionUID = -416401546649165964L;

	    ExpressionParsingException(String cause) 
	    {
            super(cause);
        }
	}
	
	/**
	 * Method to resolve the macro expression found inside a template content,
	 * using the key/value mapping from the subscription file.
	 * @param expression - the expression as extracted from the template content.
	 * @param tags - the key/value mapping.
	 * @param issues - any problems encountered are placed into this list.
	 * @return Updated expression or raise exception if invalid.
	 */	
	private static String executeExpression(String expression, 
			Map<String, String> tags, List<ExpressionParsingIssue> issues) throws ExpressionParsingException
	{
		// Single-pass state machine. An '@' in the start state begins a function name, the first
		// '(' begins its parameter, and the ')' that brings the depth back to zero runs the
		// function. For example, "@getFileName(path)" with tags {path=/a/b.txt} gives "b.txt".
		final int parsing_start = 0;
		final int parsing_function_name = 1;
		final int parsing_input_expression = 2;
		final int parsing_function_execution = 3;
		int state = parsing_start;
		
		char[] expr = expression.toCharArray();
		StringBuilder functionName = new StringBuilder();
		StringBuilder parameters = new StringBuilder();
		StringBuilder output = new StringBuilder();
		int bracketCount = 0;
		
		for (char c : expr)
		{
			// Only the start state treats '@' as special. Inside a parameter it is kept, so a
			// nested call is passed on as text.
			if (c == '@' && state == parsing_start)
			{
				state = parsing_function_name;
			}
			else
			{
				// Brackets are counted in every state. An unmatched ')' in plain text therefore
				// also unbalances the count and fails at the end.
				if (c == '(')
				{
					bracketCount++;
					if (state == parsing_function_name)
					{
						// The call's opening bracket is consumed here and never reaches the
						// parameter text; inner brackets are kept.
						state = parsing_input_expression;
						continue;
					}
				}
				else if (c == ')')
				{
					bracketCount--;
					if (bracketCount == 0 && state == parsing_input_expression)
					{
						state = parsing_function_execution;
					}
				}
				
				switch (state)
				{
				case parsing_function_name:
					functionName.append(c);
					break;
				case parsing_input_expression:
					parameters.append(c);
					break;
				// Reached on the closing bracket itself, which is therefore dropped from the
				// output.
				case parsing_function_execution:
					String paramString = parameters.toString();
					// A nested call is resolved first, and its result may itself be a tag key.
					if (paramString.startsWith("@"))
					{
						paramString = executeExpression(paramString, tags, issues);
					}
					// With null tags the parameter is used literally. An unknown key is also
					// passed on literally, not as _undefined_.
					if (tags != null)
					{
						String tagVal = tags.get(paramString);
						if (tagVal != null)
							paramString = tagVal;
					}
					
					String result = executeFunc( functionName.toString(), paramString, issues );
					output.append(result);
					// Reset so that text after the call, or a later call, starts fresh.
					functionName = new StringBuilder();
					parameters = new StringBuilder();
					
					state = parsing_start;
					break;
				// Text outside any call is copied unchanged.
				default:
					output.append(c);
					break;
				}
			}
		}
		
		// The issue is recorded before throwing, so callers that swallow the exception can still
		// log it.
		if(bracketCount != 0)
		{
			issues.add(ExpressionParsingIssue.ParsingException);
			throw new ExpressionParsingException("Expression '" + expression + "' contains uneven number of opening and closing brackets");
		}
	
		return output.toString();
	}

	/**
	 * Executes function given name and string representation of parameter.
	 * Currently, the supported functions are the following:- 
	 * getFileName - return a file name part of the input expression string.
	 * logFileName - return a log file name for the job ID expression string.
	 * @param functionName - the name of the function.
	 * @param parameter - the parameter.
	 * @param issues - any problems will be inserted into this list.
	 * @return The function output.
	 */
	private static String executeFunc(
			String functionName, 
			String parameter,
			List<ExpressionParsingIssue> issues) throws ExpressionParsingException
	{
		String returnVal = null;
		switch (functionName)
		{
		// Returns the last path component, e.g. "/a/b.txt" gives "b.txt".
		case "getFileName":
			File f = new File(parameter);
			returnVal = f.getName();
			break;
		// Does no work: the parameter is returned unchanged and the removal is reported as an
		// issue.
		case "zip":
			issues.add(ExpressionParsingIssue.ZipFunctionRemoved);
			returnVal = parameter;
			break;
		case "logFileName":
			try
			{
				// A non-numeric job ID yields the undefined placeholder instead of failing.
				returnVal = LogHelper.getLogFileNameFromJobID( Long.parseLong(parameter) );
			}
			catch (NumberFormatException e)
			{
				returnVal = kTemplUndefined;
			}
			catch (NullPointerException npe)
			{
				// A NullPointerException from the lookup is reported as a parsing issue and aborts
				// the expression.
				issues.add(ExpressionParsingIssue.ParsingException);
				throw new ExpressionParsingException(
						MessageFormat.format(
								"{0}: Expected numeric job ID", functionName));
			}
			break;
		// Any other name, including the empty name from a bare "@(...)", fails the whole
		// expression.
		default:
			issues.add(ExpressionParsingIssue.ParsingException);
			throw new ExpressionParsingException(
					"Unsupported function '" + functionName + "'");
		}	
		
		return returnVal;
	}
	
	private static boolean isNullOrEmpty(String str)
	{
		if (str == null)
			return true;
		if (str.length() == 0)
			return true;
		return false;
	}
	
	/**
	 * The multi-argument URI constructor percent-encodes characters not legal in each component,
	 * e.g. a space in the path becomes %20; it quotes every '%' too, so an escape already in the
	 * input, e.g. %20, is put back as it was. Any fragment of the input is dropped.
	 */
	static URI encodeURL(String inputUrl) throws MalformedURLException, URISyntaxException
	{
		URL url = new URL(inputUrl);
		String scheme = url.getProtocol();
		String authority = url.getAuthority();
		String path = url.getPath();
		String query = url.getQuery();

		return new URI(new URI(
				scheme, authority, path, query, null).toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
			
	}
	
	/**
	 * Encodes a push_ query value as UTF-8, with a space as %20.
	 */
	static String encodeQueryValue(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static File getFirstFileInFolder(String outputFolderPath) throws IOException 
	{
		return getFirstFileInFolder( new File( outputFolderPath ) );
	}
	
	/**
	 * Returns null when the folder is missing, not a directory, unlistable or empty. listFiles has
	 * no defined order, so "first" is whatever entry the file system lists first. A file over
	 * kMaxAttachmentSizeBytes (10,485,760 bytes) raises IOException rather than returning null.
	 */
	static File getFirstFileInFolder(File outputFolder) throws IOException 
	{
		File outputFile = null;
		if (outputFolder.exists() && outputFolder.isDirectory()) 
		{
			File [] fileList = outputFolder.listFiles();
			if (fileList != null && fileList.length >= 1)
				outputFile = fileList[0];
		}

		if (outputFile == null) 
		{
			return null;
		}
		else if (outputFile.length() > IFMESubscriberPluginEmailConstants.kMaxAttachmentSizeBytes) 
		{
			throw new IOException(outputFile.getName() + " is skipped since greater than maximum of 10MB");				
		}
		else
			return outputFile;		
	}
	
	/**
	 * Null when there is no file. No encoding is given, so the platform default charset is used.
	 */
	private static String readFirstFileInFolder(String folder) throws IOException 
	{
		File file = getFirstFileInFolder(folder);
		if (file == null) 
			return null;
		return FileUtils.readFileToString(file);
	}

	/**
	 * Determine if macro is free of illegal characters.
	 * @param macro - the macro string.
	 * @return True if macro name is legal.
	 */
	private static boolean isLegalTemplateMacro(String macro) 
	{
		// Compiled on every call. Returns true only if no character of the class occurs anywhere
		// in the name.
		Pattern p = Pattern.compile(kIllegalMacroPattern);
		Matcher m = p.matcher(macro);
		return !m.find();
	}
	
	private static void logIssues(
			ILogger logger, 
			List<ExpressionParsingIssue> issues, 
			Map<ExpressionParsingIssue, Integer> messageMap,
			String template)
	{
		// Issues with no entry in messageMap are skipped silently. A repeated issue is logged once
		// per occurrence, with the template as the only format argument.
		for(ExpressionParsingIssue issue : issues)
		{
			if (!messageMap.containsKey(issue))
				continue;
			logger.warn(messageMap.get(issue),new Object[]{template});
		}
	}

	/**
	 * Resolve macro contained in input string using values defined in dict.
	 * @param template - input expression containing zero or more macro expressions.
	 * @param dict - the metadata containing the values of the macros
	 * @param logger - the logger to write parsing errors to.
	 * @param messageMap - mapping between parsing issues and message codes.
	 * @return Template where all the expressions have been resolved.
	 */
	public static String resolveMacros(String template, 
			                           Map<String,String> dict, 
			                           ILogger logger,
			                           Map<FMESubscriberUtilities.ExpressionParsingIssue, Integer> messageMap) 
			                           	throws FMESubscriberUtilities.ExpressionParsingException 
	{
		List<ExpressionParsingIssue> issues = new ArrayList<ExpressionParsingIssue>();
		// Unresolved keywords go into a throwaway set, so this overload reports none of them.
		Set<String> unresolvedKeywords = new HashSet<String>();
		String result = resolveMacros(template, dict, issues, unresolvedKeywords);
		logIssues(logger, issues, messageMap, template);
		return result;
	}
	
	/**
	 * Resolve macro contained in input string using values defined in dict.
	 * @param template - input expression containing zero or more macro expressions.
	 * @param dict - the metadata containing the values of the macros
	 * @param logger - the logger to write parsing errors to.
	 * @param messageMap - mapping between parsing issues and message codes.
	 * @param keywordsFound - keywords without an associated value are added to this set, resolved ones are removed.
	 * @return Template where all the expressions have been resolved if found in dict or _undefined_ if not found.
	 */
	static String resolveMacros(String template, 
			                    Map<String,String> dict, 
			                    ILogger logger,
			                    Map<FMESubscriberUtilities.ExpressionParsingIssue, Integer> messageMap,
			                    Set<String> keywordsFound) 
			                    	throws FMESubscriberUtilities.ExpressionParsingException 
	{
		List<ExpressionParsingIssue> issues = new ArrayList<ExpressionParsingIssue>();
		// keywordsFound belongs to the caller and may be shared across calls, so it accumulates.
		String result = resolveMacros(template, dict, issues, keywordsFound);
		logIssues(logger, issues, messageMap, template);
		return result;
	}
	
	/**
	 * Resolve macro contained in input string using values defined in dict.
	 * @param template - input expression containing zero or more macro expressions.
	 * @param dict - the metadata containing the values of the macros
	 * @param issues - list containing instance of parsing problems encountered.
	 * @param keywordsFound - keywords without an associated value are added to this set, resolved ones are removed.
	 * @return Template where all the expressions have been resolved if found in dict or _undefined_ if not found.
	 */
	private static String resolveMacros(String template, 
			                            Map<String,String> dict, 
			                            List<ExpressionParsingIssue> issues,
			                            Set<String> keywordsFound) 
			                            	throws FMESubscriberUtilities.ExpressionParsingException 
	{		
		// Scans for {name} macros. Plain names are looked up in dict, which must not be null;
		// names starting with '@' are run as expressions. For example, "Hi {who}" with {who=Ann}
		// gives "Hi Ann", and with an empty dict gives "Hi _undefined_".
		final int parsing_start = 0;
		final int parsing_macro_name = 1;

		char[] input = template.toCharArray();
		StringBuilder output = new StringBuilder();

		StringBuilder macroName = new StringBuilder();
		int macroOpenBracket = 0;
		int state = parsing_start;
		String macroValue;
		
		for (char c : input)
		{
		    // Braces are counted even inside a macro name, so "{a{b}}" resolves the name "a{b}".
		    if (c == '{')
		    	macroOpenBracket++;
		        
		    if (state == parsing_start) 
		    {
		    	// The brace that opens a macro is consumed, not copied. A '}' outside a macro is
		    	// copied as plain text.
		    	if (macroOpenBracket > 0)
		        	state = parsing_macro_name;
		        else
		        	output.append(c);
		    }
		    else // state == parsing_macro_name
		    {
		        if (c == '}')
		        {
		            macroOpenBracket--;
		            if (macroOpenBracket <= 0)
		            {
		            	String macroNameStr = macroName.toString();
		            	// Empty names such as "{}", and names with illegal characters, are written
		            	// back verbatim with their braces.
		            	if (macroNameStr.length() > 0 && isLegalTemplateMacro(macroNameStr)) 
		            	{

		            		// Expression results are never recorded in keywordsFound. An exception
		            		// thrown here abandons the whole template.
		            		if (macroNameStr.startsWith("@"))
		            			macroValue = executeExpression(macroNameStr, dict, issues);
		            		else
		            		{
		            			macroValue = dict.get(macroNameStr);
		            			// A name added here is removed again once any later call resolves
		            			// it.
		            			if (macroValue == null)
		            				keywordsFound.add(macroNameStr);
		            			else
		            				keywordsFound.remove(macroNameStr);
		            		}
		            		output.append(macroValue != null ? macroValue : FMESubscriberUtilities.kTemplUndefined);
		            	} 
		            	else 
		            	{
		            		// no macro found, keep name and braces
		            		output.append('{');
		            		output.append(macroNameStr);
		            		output.append('}');
		            	}
		                macroName = new StringBuilder();
		                state = parsing_start;
		                continue;
		            }
		        }
		        macroName.append(c);
		    }
		}
		
		// An unclosed macro at the end is restored as text, e.g. "a{b" stays "a{b".
		if (state == parsing_macro_name) 
		{
		    output.append('{');
		    output.append(macroName);
		}

		return output.toString();
	}

	/**
	 * Creates notification content from msgFields.
	 * @param template - the content template.
	 * @param msgFields - the key/value mapping.
	 * @return Resolved template or content if defined in msgFields otherwise.
	 */
	public static String createNotificationContent( 	String template,
				                                    Map<String, String> msgFields) 
	{
		// Logging is off in this overload, and unresolved keywords are gathered into a local set
		// and dropped.
		return createNotificationContent(template, msgFields, false);
	}

	/**
	 * As above; for an automation component, subscriber content in msgFields does not replace the
	 * template.
	 */
	public static String createNotificationContent(String template, Map<String, String> msgFields, boolean isAutomationComponent)
	{
		Set<String> keywordsFound = new HashSet<String>();
		return createNotificationContent(template, msgFields, null, null, keywordsFound, isAutomationComponent);
	}

	/**
	 * Creates notification content from msgFields.
	 * @param template - the content template.
	 * @param msgFields - the key/value mapping.
	 * @param logger - the logger to write parsing errors to.
	 * @param messageMap - mapping between parsing issues and message codes.
	 * @param keywordsFound - keywords without an associated value are added to this set, resolved ones are removed.
	 * @param isAutomationComponent - true for an automation action, whose template is always used.
	 * @return Resolved template or content if defined in msgFields otherwise.
	 */
	public static String createNotificationContent( 	String template,
		                                    Map<String, String> msgFields,
		                                    ILogger logger,
		                                    Map<ExpressionParsingIssue, Integer> messageMap,
		                                    Set<String> keywordsFound,
		                                    boolean isAutomationComponent) {
		
		String content;
	    // Outside automations a subscriber_content entry takes precedence and is returned with no
	    // macro substitution; the template is then ignored.
	    if (!isAutomationComponent && msgFields.containsKey(kKeySubscriberContent)) 
	    {  
	      content = msgFields.get(kKeySubscriberContent);
	    } 
	    else 
	    {
	      content = doKeyValueSubstitution(template, msgFields, logger, messageMap, keywordsFound);
	    }
	    
	    return content;
	}

	/**
	* Resolved template with metadata values defined in the msgFields dictionary.
	*/
	static String doKeyValueSubstitution(
			String input, 
			Map<String, String> msgFields,
			ILogger nullableLogger,
			Map<ExpressionParsingIssue, Integer> nullableMessageMap,
			Set<String> keywordsFound)
	{
		// Never returns null. Null or empty input, a parsing failure and an empty result all give
		// "".
		String output = null;
		if (!FMESubscriberUtilities.isNullOrEmpty(input))
		{			
			List<ExpressionParsingIssue> issues = new ArrayList<ExpressionParsingIssue>();
			try
			{
				// On an ExpressionParsingException output stays null, so the whole result becomes
				// "" rather than a partial substitution.
				output = resolveMacros(input, msgFields, issues, keywordsFound);
			}
			catch(ExpressionParsingException cause)
			{
				// suppress exception being thrown
			}

			// Issues from a failed parse are still logged because they are recorded before the
			// throw. Logging needs both the logger and the map.
			if (nullableLogger != null && nullableMessageMap != null)
				logIssues(nullableLogger, issues, nullableMessageMap, input);
		}
		
		if (FMESubscriberUtilities.isNullOrEmpty(output))
			output = kEmptyString;
		
		return output;
	}

	/**
	 * Reads first file in the subscriber folder and merges its contents into the mapping,
	 * either as parsed JSON/XML fields or as the subscriber content.
	 * @param inmsgfields - the key/value mapping.
	 * @return The key/value mapping plus contents of first file in sub folder.
	 */
	public static Map<String, String> updateWithSubscriberFolder(Map<String, String> inmsgfields) 
			throws IOException 
	{
		// Runs only while there is no subscriber_content, so a body supplied by the caller is
		// never replaced by a file.
		if (!inmsgfields.containsKey(kKeySubscriberContent)&& inmsgfields.containsKey(kKeySubscriberFolder)) 
		{
			String path = inmsgfields.get(kKeySubscriberFolder);
			String contents = readFirstFileInFolder(path);
			if (contents != null && contents.length() > 0) {
				// The folder key is removed only after a non-empty file was read. Otherwise the
				// map comes back unchanged.
				inmsgfields.remove(kKeySubscriberFolder);
				JSONObject jsonObject = parseAsJsonOrXml(contents);
				// Top-level fields overwrite existing entries of the same name, and each value is
				// stored in its string form. The map passed in is modified and returned.
				if (jsonObject != null) 
				{
					String[] names = JSONObject.getNames(jsonObject);
					if (names != null) 
					{
						for(String name : names)
						{
							try
							{
								inmsgfields.put(name, String.valueOf(jsonObject.get(name)));
							}
							catch(Exception e)
							{
							}
						}
					}
				} 
				else 
				{
					// Content that is neither JSON nor single-rooted XML becomes the notification
					// body.
					inmsgfields.put(kKeySubscriberContent, contents);
				}
			}
		}
		
		return inmsgfields;
	}

	/**
	 * An IOException, including one for a file above the size limit, is logged as a warning, and
	 * the map is returned without the file's contents.
	 */
	public static Map<String, String> updateWithSubscriberFolder(
			Map<String, String> inmsgfields,
			ILogger logger) 
	{
		try
		{
			inmsgfields = updateWithSubscriberFolder(inmsgfields);
		}
		catch(IOException e)
		{
			logger.warn(e.getLocalizedMessage());
		}
		return inmsgfields;
	}

	/**
	 * Expands the subscriber content into fields if it parses as JSON/XML; without
	 * subscriber content, reads the first file in the subscriber folder instead.
	 * @param inmsgfields - the key/value mapping.
	 * @return The updated key/value mapping.
	 */
	private static Map<String, String> updateWithSubscriberContentOrFolder(
			Map<String, String> inmsgfields) throws IOException 
	{
		// Existing subscriber_content is expanded into fields only when it parses. Otherwise it
		// stays as the body and the folder is not read.
		if (inmsgfields.containsKey(kKeySubscriberContent))
		{
			String contents = inmsgfields.get(kKeySubscriberContent);
			JSONObject jsonObject = parseAsJsonOrXml(contents);
			if (jsonObject != null) 
			{
				inmsgfields.remove(kKeySubscriberContent);
				String[] names = JSONObject.getNames(jsonObject);
				if (names != null) 
				{
					for(String name: names)
					{
						try
						{
							inmsgfields.put(name, String.valueOf(jsonObject.get(name)));
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		} 
		else 
		{
			inmsgfields = updateWithSubscriberFolder(inmsgfields);
		}
		
		return inmsgfields;
	}
	
	static Map<String, String> updateWithSubscriberContentOrFolder(
			Map<String, String> inmsgfields,
			ILogger logger) 
	{
		try
		{
			inmsgfields = 
					updateWithSubscriberContentOrFolder(inmsgfields);
		}
		catch(IOException e)
		{
			logger.warn(e.getLocalizedMessage());
		}
		return inmsgfields;
	}

	/**
	 * JSON is tried first. XML is accepted only with exactly one root element, whose children
	 * become the fields, e.g. "<msg><a>x</a></msg>" gives {"a":"x"}. A root with text only makes
	 * getJSONObject throw, and null is returned.
	 */
	private static JSONObject parseAsJsonOrXml(String contents) {
		JSONObject jsonObject, jsonMsg;
		try 
		{
			jsonMsg = new JSONObject(contents);
		} 
		catch (JSONException e) 
		{
			try 
			{
				jsonObject = XML.toJSONObject(contents);
				String[] xmlTags = JSONObject.getNames(jsonObject);
				if(xmlTags != null && xmlTags.length == 1)
					jsonMsg = jsonObject.getJSONObject(xmlTags[0]);
				else
					jsonMsg = null;
			}
			catch (JSONException e2) 
			{
				jsonMsg = null;
			}
		}
		
		return jsonMsg;
	}
	
    /**
     * The topic is added only when the path contains "fmenotification", and other URIs are
     * returned unchanged. queryParam appends, so an existing opt_topic stays alongside the new
     * one.
     */
    static URI addTopicAsQueryParameter(URI notifierURI, String topic) 
    {
        String uriPath = notifierURI.getPath();
        if (uriPath != null && uriPath.contains("fmenotification")) 
        {
            return UriBuilder.fromUri(notifierURI).queryParam("opt_topic", topic).build();
        }
        return notifierURI;
    }
}
