/*
 * Carries one notification: the topic names it targets, a string-to-string message, an event id, a
 * single correlation id, a list of correlation ids and a wait flag. All are set once in the
 * constructor and only read afterwards.
 */
package COM.elrolix.fmeserver.automation;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AutomationNotification {
  private final List<String> topicNames;
  private final Map<String, String> message;
  private final UUID eventId;
  private final UUID correlationId;
  private final List<UUID> correlationIds;
  private final boolean wait;

  /**
   * Keeps the passed list and map references as given, so later changes the caller makes to them
   * show through the getters.
   */
  public AutomationNotification(List<String> topicNames, Map<String, String> message, UUID eventId, UUID correlationId,
      List<UUID> correlationIds, boolean wait) {

    this.topicNames = topicNames;
    this.message = message;
    this.eventId = eventId;
    this.correlationId = correlationId;
    this.correlationIds = correlationIds;
    this.wait = wait;
  }

  public List<String> getTopicNames() {
    return topicNames;
  }

  public Map<String, String> getMessage() {
    return message;
  }

  public UUID getEventId() {
    return eventId;
  }

  public UUID getCorrelationId() {
    return correlationId;
  }

  public List<UUID> getCorrelationIds() {
    return correlationIds;
  }

  public boolean isWait() {
    return wait;
  }
}
