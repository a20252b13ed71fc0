/*
 * Builds schedule usage data from task counts keyed by recurrence type: a total over all types and
 * one entry for each of basic, cron, interval and none.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.schedule.FMETriggerRecurrenceType;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.schedule.ScheduleManager;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SchedulesDataCollector extends ManagerBase {


    public static final String kCount = "count";  // numScheduleTasks
    public static final String kRecurrences = "recurrences";
    public static final String kRecurrenceType = "type";
    public static final String kRecurrenceBasic = "basic";
    public static final String kRecurrenceCron = "cron";
    public static final String kRecurrenceInterval = "interval";
    public static final String kRecurrenceNone = "none";

    private final ScheduleManager scheduleManager_;

    public SchedulesDataCollector(
            FMEServerDBConnectionPool db,
            MessageLogger msgLogger,
            IFMEResourceBundle resourceBundle,
            ScheduleManager scheduleManager
    ) {
        super(db, msgLogger, resourceBundle);
        scheduleManager_ = scheduleManager;
    }

    /**
     * Asks the schedule manager once for all counts and derives everything from that one map.
     */
    public Map<String, Object> getData() throws FMEServerException {
        // get all the data
        var typeCounts = scheduleManager_.getScheduleTaskCountsByRecurrenceType();
        var map = new HashMap<String, Object>();

        // The total sums every value in the map, so a type not listed in the entries below still
        // adds to count; e.g. counts 3, 2, 0 and 1 give 6.
        long totalCount = typeCounts.values().stream().mapToLong(l -> l).sum();
        map.put(kCount, totalCount);

        var recurrences = new ArrayList<Map<String, Object>>();
        // The basicCron type is reported as "basic". Each get result is unboxed into
        // recurrenceEntry's long parameter, so all four types must be present in the map or a
        // NullPointerException is thrown.
        recurrences.add(recurrenceEntry(kRecurrenceBasic, typeCounts.get(FMETriggerRecurrenceType.basicCron)));
        recurrences.add(recurrenceEntry(kRecurrenceCron, typeCounts.get(FMETriggerRecurrenceType.cron)));
        recurrences.add(recurrenceEntry(kRecurrenceInterval, typeCounts.get(FMETriggerRecurrenceType.interval)));
        recurrences.add(recurrenceEntry(kRecurrenceNone, typeCounts.get(FMETriggerRecurrenceType.none)));
        map.put(kRecurrences, recurrences);

        return map;
    }

    /**
     * Each entry map holds the name under "type" and the count under "count".
     */
    private Map<String, Object> recurrenceEntry(String typeKey, long count) {
        var map = new HashMap<String, Object>();
        map.put(kRecurrenceType, typeKey);
        map.put(kCount, count);
        return map;
    }
}
