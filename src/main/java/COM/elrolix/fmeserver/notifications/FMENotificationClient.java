/*
 * Publishes notifications to topics and asks the server whether a merge group is complete. Each
 * public method opens its own Notifier session through InternalClient.connect and closes it with
 * try-with-resources before returning, so no session is shared between calls. Failures arrive as
 * FMEServerException and are passed on to the caller.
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
     * Creates the notification and then publishes it, so if creation fails, nothing is published.
     */
    private static void submitNotificationHelper(IFMENotificationManager notifications, List<String> topicNames, Map<String, String> message) throws FMEServerException {
        IFMENotification notification = notifications.createNotification(topicNames, message);
        notifications.publishNotification(notification);
    }

    public static void submitNotification(String topicName, Map<String, String> message) throws FMEServerException {
        
        // The single topic goes into a one-element list so that it can use the same list-based
        // helper as the other overload.
        List<String> topicNames = new ArrayList<>();
        topicNames.add(topicName);
        
        try ( IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier) ) {
            submitNotificationHelper(session.getNotificationManager(), topicNames, message);
        }
    }
    
    public static void submitNotification(List<String> topicNames, Map<String, String> message) throws FMEServerException {
        
        // An empty topic list returns before any session is opened, so there is no connection cost
        // and nothing is published.
        if ( topicNames.isEmpty() ) {
            return;
        }
        
        try ( IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier) ) {
            submitNotificationHelper(session.getNotificationManager(), topicNames, message);
        }
    }

    public static void submitAutomationNotification(List<String> topicNames, Map<String, String> message,
            UUID eventId, UUID correlationId, List<UUID> correlationIds, boolean wait) throws FMEServerException {

        if (topicNames.isEmpty()) {
            return;
        }

        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
            // Builds FMENotification directly instead of going through the helper, so the event
            // and correlation ids travel with it; wait is passed straight to publishNotification.
            IFMENotification notification = new FMENotification(topicNames, message, eventId, correlationId,
                    correlationIds);
            session.getNotificationManager().publishNotification(notification, wait);
        }
    }
    
    public static void checkMergeGroupCompletion(UUID sourceId, String sourceType, UUID eventId, UUID correlationId,
            List<UUID> correlationIds) throws FMEServerException {
        
        // Unlike the publish methods, this has no early return, so every call opens a session.
        try ( IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier) ) {
            session.getNotificationManager().checkMergeGroupCompletion(sourceId, sourceType, eventId, correlationId,
                    correlationIds);
        }
    }
}
