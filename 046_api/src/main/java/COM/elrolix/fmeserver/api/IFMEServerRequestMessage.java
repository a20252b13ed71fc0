package COM.elrolix.fmeserver.api;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This interface defines the data structure used to submit FMEServer job requests.
 *
 */
public interface IFMEServerRequestMessage 
{
	
	/**
	 * Indicates the mode of the request.  This is used to identify if it is
	 * a generic request, transaction request, or a single job request.
	 */
	public static enum RequestType { DEFAULT, TRANSACTJOB, SUBMITJOB };
	
	/**
	 * Indicate the {@link File} direction flag.
	 */
	public static enum FileDirection 
	{ 
		/**
		 * The direction of the file is send to the server.
		 * This is normally the Workspace (FMW), Config File, or Source Files.
		 */
		SEND, 
		/**
		 * The direction of the file is to be returned by the server.
		 * Normally this is the log file, results file, and any automation secondary file.
		 */
		RECEIVE 
	};
		
	/**
	 * Retrieves the string representing the XML document data of 
	 * the {@link IFMEServerRequestMessage}. 
	 */
	public String getSerializedRequest();
	
	/**
	 * Returns the {@link File} defined in the request message.
	 */
	public File getFile();

	/**
	 * Returns the {@link FileDirection} of the current request.
	 * 
	 */
	public FileDirection getFileDirection();	
	
	/**
	 * Retrieves the {@link Map} of {@link RequestMessage.TMDirectives} 
	 * in the message request.
	 */
	public Map<String,Object> getTMDirectives();
	
	/**
	 * Retrieves the {@link Map} of Node Manager Directives in the message request.
	 */
	public Map<String,String> getNMDirectives();
	
	/**
	 * Inserts the given parameter name-value pair into the Request Message. 
	 * <BR>PREREQUISITE: <B>paramName</B> and <B>paramValue</B> cannot be null.
	 * 
	 * @param paramName the name of the parameter. 
	 * @param paramValue the value of the parameter.
	 */
	public void appendString(String paramName, String paramValue);
	
	/**
	 * Inserts the given {@link Map} of String name-value pairs parameters into the Request Message.
	 * 
	 * @param verbName the verb name as specified in API (ie. <i>arguments</i>, <i>metadata</i>, etc.).
	 * @param node the root verb node.
	 */
	public void appendStringMap(String verbName, Map<String,String> node);
	
	/**
	 * Appends the given {@link List} of String elements under the 
	 * <i>parent/verb</i> {@link org.w3c.dom.Element} node.
	 * <br> PREREQUISITE: Use this API function if the <I>parent(s)</I> for this 
	 * element have already been defined
	 * 
	 * @param verbName the verb name as specified in API (ie. <i>arguments</i>, <i>metadata</i>, etc.).
	 * @param stringList  A {@link List} of <{@link String} to be appended as elements.
	 */
	public void appendStringList(String verbName, List<String> stringList);
	
	/**
	 * Appends the given {@link List} of Long values as elements under the verbName node.
	 * <br> PREREQUISITE: Use this API function if the <i>parent(s)</i> for this 
	 * element have already been defined.
	 * 
	 * @param verbName the verb name as specified in API (ie. <i>arguments</i>, <i>metadata</i>, etc.).
	 * @param longList {@link List} of {@link Long} to be appended as elements of the verbName node.
	 */
	public void appendLongList(String verbName, List<Long> longList);
	
	/**
	 * Appends the given <B>booleanValue</B> into the Request Message.
	 * <BR>
	 * PREREQUISITE: <B>verbNodeName</B> cannot be null.
	 * 
	 * @param verbNodeName the name of the verb.
	 * @param booleanValue the boolean value to be appended.
	 */
	public void appendBool(String verbNodeName, boolean booleanValue);
	
	/**
	 * Inserts the given <B>file</B> into the Request Message with the given <B>direction</B>.
	 * <BR> 
	 * PREREQUISITE: <B>file</B> must contain a valid file.
	 * 
	 * @param direction set the {@link FileDirection} flag, indicating whether this file path will be sent or received.
	 * @param file the file that refers to the resource.
	 */
	public void appendFile(FileDirection direction, File file);
	
	/**
	 * Appends the given {@link java.net.URL} under the verb element node.
	 * 
	 * @param verbName
	 * @param url
	 */
	public void appendURL(String verbName, java.net.URL url);
	
	/**
	 * Use this method to see if CRC checking is enabled.
	 *
	 * @return true if CRC Checking is enabled, else false.
	 */
	public boolean getCRChecking();
	
	/**
	 * Use this method to tell the system to do a CRC check on the file before uploading to the server.
	 * <p>
	 * Production systems should always use CRC checking.
	 *
	 * @param bIsVerify	Flag indicating whether to do a CRC check on the file or not.
	 */
	public void setCRCChecking( boolean bIsVerify );
	
	/**
	 * Appends the given verb {@link IEncodable} to the current Request Message.
	 * 
	 * @param verbName	The verb name.
	 * @param value		The {@link IEncodable} to be appended.
	 */
	public void append(String verbName, IEncodable value);
	
	/**
	 * Appends the given verb name and {@link UUID} value to the current Request message.
	 * 
	 * @param verbName	The verb name.
	 * @param value		The {@link UUID} value to be appended.
	 */
	public void appendId(String verbName, UUID value);
	
	/**
	 * Appends the given list of {@link IEncodable} values to the current Request Message.
	 *
	 * @param verbName	the verb name
	 * @param list		the {@link IEncodable} values to be appended
	 */
	public void appendList(String verbName, List<? extends IEncodable> list);
}
