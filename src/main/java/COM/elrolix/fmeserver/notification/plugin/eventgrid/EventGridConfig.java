/*
 * Immutable holder for one Event Grid publish: the topic endpoint and key, the event subject and
 * type, and a string-to-string data map.
 */
package COM.elrolix.fmeserver.notification.plugin.eventgrid;

import java.util.Map;

public class EventGridConfig {
  public final String topicEndpoint_;
  public final String topicKey_;
  public final String subject_;
  public final Map<String, String> data_;
  public final String eventType_;

  public EventGridConfig(
    String topicEndpoint, String topicKey, String subject,
    Map<String, String> data, String eventType)
  {
    topicEndpoint_ = topicEndpoint;
    topicKey_ = topicKey;
    subject_ = subject;
    // The map is stored by reference, so later changes to the caller's map show through here.
    data_ = data;
    eventType_ = eventType;
  }
}
