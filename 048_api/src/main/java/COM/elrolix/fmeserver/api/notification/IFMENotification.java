package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Map;

/**
 * 
 * Represents an encapsulated message and interested topic name.
 *
 */
public interface IFMENotification extends IEncodable
{
	/**
	 * The topic this notification is published to
	 * @return the topic name.
	 */
	public String getTopicName();
	
	/**
	 * The message content of this notification
	 * @return a Map of string name/value pairs.
	 */
	public Map<String, String> getMessage();	
}
