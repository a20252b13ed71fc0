/*
 * Static helpers that hand notifications to the server's notification manager. Each public method
 * opens its own Notifier-type session through InternalClient.connect, makes one manager call, and
 * closes the session in try-with-resources, so no session outlives a call and callers need no
 * setup. Plain notifications go through submitNotificationHelper, which has the manager create the
 * notification before it publishes it. Automation notifications are built directly with event and
 * correlation IDs, and merge-group completion checks pass straight through to the manager.
 */
package COM.elrolix.fmeserver.notifications;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FMENotificationClient {
    /**
     * Builds the notification through the manager and then publishes it on that same manager.
     */
    private static void submitNotificationHelper(IFMENotificationManager notifications , List<String> topicNames, Map<String, String> message) throws FMEServerException  {
        IFMENotification notification = notifications.createNotification(topicNames, message);

        notifications.publishNotification(notification);
    }

    /**
     * Wraps the single topic in a one-element list so it can share the helper. There is no empty
     * check here because that list always holds one entry.
     */
    public static void submitNotification(String topicName, Map<String, String> message) throws FMEServerException {
        List<String> topicNames = new ArrayList<>();
        topicNames.add(topicName);

        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
            submitNotificationHelper(session.getNotificationManager(), topicNames, message);
        }
    }

    public static void submitNotification(List<String> topicNames, Map<String, String> message) throws FMEServerException {
        // Returns before any session is opened, so an empty topic list makes no connection and
        // publishes nothing.
        if (topicNames.isEmpty()) {
            return;
        }

        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
            submitNotificationHelper(session.getNotificationManager(), topicNames, message);
        }
    }

    public static void submitAutomationNotification(List<String> topicNames,
                                                    Map<String, String> message,
                                                    UUID           eventId,
                                                    UUID           correlationId,
                                                    List<UUID>     correlationIds,
                                                    boolean wait) throws FMEServerException
    {
        if (topicNames.isEmpty()) {
            return;
        }

        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {

            // Built with the constructor rather than the manager's createNotification, so the
            // event ID and correlation IDs travel with the notification.
            IFMENotification notification = new FMENotification(topicNames, message, eventId, correlationId, correlationIds);

            // The wait flag goes to the publish call unchanged.
            session.getNotificationManager().publishNotification(notification, wait);
        }
    }

    public static void checkMergeGroupCompletion(UUID       sourceId,
                                                 String     sourceType,
                                                 UUID       eventId,
                                                 UUID       correlationId,
                                                 List<UUID> correlationIds) throws FMEServerException
    {
        // Unlike the submit methods, this has no early return and opens a session on every call.
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
            session.getNotificationManager().checkMergeGroupCompletion(sourceId,
                    sourceType,
                    eventId,
                    correlationId,
                    correlationIds);
        }
    }
}
