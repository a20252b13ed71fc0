/*
 * Defines the read-only view of a notification aggregator's configuration and its two enums; it is
 * encodable, and its settings string carries the non-topic fields.
 */
package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IFMEAggregator extends IEncodable {
  /**
   * FMEAggregator's factories pair Merge only with MergeMessages; every other action uses None.
   */
  enum AggregationStrategy {
    None,
    Merge
  }

  enum ActionType {
    MergeMessages,
    TopicMessage,
    UpdateSchema,
    Log,
    Filter
  }

  UUID getId();

  Set<String> getInputTopics();

  Set<String> getOutputTopics();

  Set<String> getSuccessTopics();

  Set<String> getFailureTopics();

  boolean hasSingleInput();

  UUID getAutomationId();

  AggregationStrategy getAggregationStrategy();

  ActionType getAction();

  String getFormattedMessage();

  Map<String, String> getEventKeys();

  Map<String, String> getFilter();

  String getSettings();
}
