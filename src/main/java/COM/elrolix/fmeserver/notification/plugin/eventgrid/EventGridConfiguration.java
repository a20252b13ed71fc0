/*
 * Carries the five settings one publish needs, fixed at construction and exposed through getters
 * only. The data map is stored and returned as the same object, so changes made through any holder
 * of it show everywhere.
 */
package COM.elrolix.fmeserver.notification.plugin.eventgrid;

import java.util.Map;

public class EventGridConfiguration
{
	private String TopicEndpoint;
	private String TopicKey;
	private String Subject;
	private Map<String,String> Data;
	private String EventType;

	public EventGridConfiguration(String topicEndpoint, String topicKey, String subject, Map<String,String> data, String eventType)
	{
		this.TopicEndpoint = topicEndpoint;
		this.TopicKey = topicKey;
		this.Subject = subject;
		this.Data = data;
		this.EventType = eventType;
	}

	public String getTopicEndpoint()
	{
		return TopicEndpoint;
	}

	public String getTopicKey()
	{
		return TopicKey;
	}

	public String getSubject()
	{
		return Subject;
	}

	public Map<String,String> getData()
	{
		return Data;
	}

	public String getEventType()
	{
		return EventType;
	}
}
