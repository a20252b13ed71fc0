/*
 * Declares a request message that is built up keyword by keyword through the append methods and
 * then read back as a serialized string, together with an optional attached file or stream and the
 * TM and NM directive maps. RequestType tags the kind of request, and FileDirection records which
 * way an attached file or stream travels, so a reader of getFile knows whether it is being sent or
 * received.
 */
package COM.elrolix.fmeserver.api;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMEServerRequestMessage
{
	public enum RequestType
	{
		DEFAULT,
		TRANSACTJOB,
		SUBMITJOB
	};
	
	/**
	 * Passed to appendFile and returned by getFileDirection; the _STREAM values pair with the
	 * input and output stream members rather than with a File.
	 */
	public enum FileDirection
	{
		SEND,
		RECEIVE,
		SEND_STREAM,
		RECEIVE_STREAM,
	};
	
	public String getSerializedRequest();		
	
	public File getFile();
	public FileDirection getFileDirection();
	
	public Map<String, Object> getTMDirectives();
	public Map<String, String> getNMDirectives();
		
	public void appendString(String keyword, String value);
	public void appendStringMap(String keyword, Map<String, String> value);
	public void appendStringList(String keyword, List<String> value);
	public void appendBool(String keyword, boolean value);
	/**
	 * Takes an ArrayList rather than a List, so a caller holding another List type must copy it
	 * first.
	 */
	public void appendKeywordValuePairs(ArrayList<String> pairs);
	public void appendFile(FileDirection fd, File file);
	public void appendURL(String keyword, URL value);
	public void appendInputStream(InputStream value);
	public InputStream getInputStream();
	public OutputStream getOutputStream();
	public void appendOutputStream(OutputStream value);  
	public boolean getCRChecking(); 
	public void setCRCChecking(boolean checking);
	/**
	 * Nests any IEncodable under one keyword; appendList below is the form for several values
	 * under one element.
	 */
	public void append(String keyword, IEncodable value);

	/**
	 * Appends the id as its text form.
	 */
	public void appendId(String keyword, UUID value);

	/**
	 * Appends the values as a string list.
	 */
	public void appendLongList(String keyword, List<Long> values);

	/**
	 * Appends the encoded values, one after the other, under one element.
	 */
	public void appendList(String keyword, List<? extends IEncodable> values);
}
