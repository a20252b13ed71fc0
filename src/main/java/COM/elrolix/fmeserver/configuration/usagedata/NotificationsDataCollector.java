/*
 * Turns notification counts grouped by type into a total and a list of type entries, using the
 * notification manager for the grouped counts.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.NotificationManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects information about notifications.
 */
public class NotificationsDataCollector extends ManagerBase {

    public static final String kCount = "count";  // numNotifications
    public static final String kTypes = "types";
    public static final String kType = "type";

    public static final String kTypeSubscription = "subscription";
    public static final String kTypePublication = "publication";
    public static final String kTypeTopic = "topic";

    private final NotificationManager notificationManager;

    public NotificationsDataCollector(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resourceBundle, NotificationManager notificationManager) {
        super(db, msgLogger, resourceBundle);
        this.notificationManager = notificationManager;
    }

    /**
     * Returns the total notification count and the count per notification type.
     */
    public Map<String, Object> getData() throws FMEServerException {

        // get all the data
        Map<String, Long> counts = notificationManager.getNumNotificationsGroupedByType();
        var map = new HashMap<String, Object>();

        // All three type keys must be in the returned map: a missing one gives null, and unboxing
        // it in the sum below throws NullPointerException. Types other than these three are
        // ignored.
        var numSubscriptions = counts.get(kTypeSubscription);
        var numPublications = counts.get(kTypePublication);
        var numTopics = counts.get(kTypeTopic);

        // For example 2 subscriptions, 1 publication and 4 topics give a count of 7.
        long totalCount = numSubscriptions + numPublications + numTopics;
        map.put(kCount, totalCount);

        // Entries come in the order subscription, publication, topic, each with a type and count
        // key.
        var notificationTypeCounts = new ArrayList<Map<String, Object>>();
        notificationTypeCounts.add(typeCountEntry(kTypeSubscription, numSubscriptions));
        notificationTypeCounts.add(typeCountEntry(kTypePublication, numPublications));
        notificationTypeCounts.add(typeCountEntry(kTypeTopic, numTopics));
        map.put(kTypes, notificationTypeCounts);

        return map;
    }

    /**
     * Each entry map holds the type name under kType and its count under kCount, the same key as
     * the top-level total.
     */
    private Map<String, Object> typeCountEntry(String typeKey, long count) {
        var map = new HashMap<String, Object>();
        map.put(kType, typeKey);
        map.put(kCount, count);
        return map;
    }
}
