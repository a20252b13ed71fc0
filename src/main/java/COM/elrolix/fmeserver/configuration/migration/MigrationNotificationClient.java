/*
 * Sends migration outcome notifications to a topic picked per message. The default success and
 * failure topics are read from the server configuration once, at construction. A topic key in the
 * message map overrides that default for a single call.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.notifications.FMENotificationClient;

import java.util.Map;

public class MigrationNotificationClient {
    private final String topicOnSuccess_;
    private final String topicOnFailure_;

    MigrationNotificationClient() {
        Configuration configuration = Configuration.configuration();
        topicOnSuccess_ = configuration.topic(Configuration.EventType.MigrationSuccess);
        topicOnFailure_ = configuration.topic(Configuration.EventType.MigrationFailure);
    }

    public void notifySuccess(Map<String, String> msg) throws FMEServerException {
        String successTopic = msg.get("migration_success_topic");
        // A missing or empty key falls back, so a map holding migration_success_topic as "" goes
        // to the configured success topic.
        if (successTopic == null || successTopic.isEmpty()) {
            successTopic = topicOnSuccess_;
        }
        FMENotificationClient.submitNotification(successTopic, msg);
    }

    public void notifyFailure(Map<String, String> msg) throws FMEServerException {
        String failureTopic = msg.get("migration_failure_topic");
        if (failureTopic == null || failureTopic.isEmpty()) {
            failureTopic = topicOnFailure_;
        }
        FMENotificationClient.submitNotification(failureTopic, msg);
    }
}
