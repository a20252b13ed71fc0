package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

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

	/**
	 * All topics this notification is published to.
	 */
	public List<String> getTopicNames();

	/**
	 * The id of the event this notification carries.
	 */
	public UUID getEventId();

	/**
	 * The id of the event this one follows from, if any.
	 */
	public Optional<UUID> getCorrelationId();

	/**
	 * The ids of all events this one follows from.
	 */
	public List<UUID> getCorrelationIds();
}
