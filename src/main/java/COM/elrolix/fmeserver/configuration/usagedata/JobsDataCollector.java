/*
 * Reads per-source job counts from a snapshot, maps each raw source type to a usage-data name, and
 * builds totals plus a list with one entry per source. getData drops stream jobs before computing
 * both the totals and the list. clearSnapshotJobCounts empties the snapshot counts through the
 * same execute wrapper as the reads.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JobsDataCollector extends ManagerBase {

    public static final String kCount = "count";
    public static final String kSuccessCount = "successCount";
    public static final String kFailureCount = "failureCount";
    public static final String kJobSources = "jobSources";
    public static final String kSourceType = "sourceType";
    public static final String kSourceTypeNone = "none"; // for jobs missing source type
    public static final String kSourceTypeAutomations = "automations";
    public static final String kSourceTypeWorkspaceSubscriptions = "workspaceSubscriptions";
    public static final String kSourceTypeSchedules = "schedules";
    public static final String kSourceTypeWorkspaceApps = "workspaceApps";
    public static final String kSourceTypeAutomationApps = "automationApps";
    public static final String kSourceTypeARApps = "arApps";
    public static final String kSourceTypeStreams = "streams";
    public static final String kSourceTypeFMEFlow = "fmeflow";
    public static final String kSourceTypeDataVirtualization = "dataVirtualization";

    public JobsDataCollector(
            FMEServerDBConnectionPool db,
            MessageLogger msgLogger,
            IFMEResourceBundle resourceBundle
    ) {
        super(db, msgLogger, resourceBundle);
    }

    /**
     * Builds count, successCount and failureCount totals and a jobSources list. Example: rows
     * AUTOMATIONS 5/1 and STREAMS 3/0 give count 6, successCount 5 and failureCount 1, and
     * jobSources holds only the automations entry.
     */
    public Map<String, Object> getData() throws FMEServerException {
        var map = new HashMap<String, Object>();

        var jobCounts = getJobCounts().stream()
                .filter(c -> !c.sourceType.equals(kSourceTypeStreams))
                .toList();

        // With no rows left after filtering, each total is 0.
        long totalCount = jobCounts.stream().mapToLong(SourceTypeJobCounts::count).sum();
        long totalSuccessCount = jobCounts.stream().mapToLong(SourceTypeJobCounts::successCount).sum();
        long totalFailureCount = jobCounts.stream().mapToLong(SourceTypeJobCounts::failureCount).sum();

        map.put(kCount, totalCount);
        map.put(kSuccessCount, totalSuccessCount);
        map.put(kFailureCount, totalFailureCount);
        map.put(kJobSources, jobCounts.stream().map(this::sourceTypeCountsEntry).toList());

        return map;
    }

    /**
     * One row of the grouped query, with count already derived from the two outcome counts.
     */
    private record SourceTypeJobCounts(String sourceType, long count, long successCount, long failureCount) {
    }

    /**
     * Column 1 is the nullable source type, and columns 2 and 3 are the success and failure
     * counts; count is their sum. An unknown source type throws IllegalArgumentException and stops
     * the read, with no partial list returned.
     */
    private List<SourceTypeJobCounts> getJobCounts() throws FMEServerException {
        return execute(() -> {
            var counts = new ArrayList<SourceTypeJobCounts>();
            try (var rs = db_.getSnapshotJobCountsGroupedBySourceType()) {
                while (rs.next()) {
                    String sourceType = getSourceType(FMEServerDBUtils.getNullableString(rs, 1));
                    long successCount = rs.getLong(2);
                    long failureCount = rs.getLong(3);
                    long count = successCount + failureCount;
                    counts.add(new SourceTypeJobCounts(sourceType, count, successCount, failureCount));
                }
                return counts;
            }
        });
    }

    /**
     * Clears all snapshot job counts.
     */
    public void clearSnapshotJobCounts() throws FMEServerException {
        execute(db_::clearSnapshotJobCounts);
    }

    /**
     * Produces the per-source map with the same count keys as the totals plus sourceType.
     */
    private Map<String, Object> sourceTypeCountsEntry(SourceTypeJobCounts counts) {
        var map = new HashMap<String, Object>();
        map.put(kSourceType, counts.sourceType);
        map.put(kCount, counts.count);
        map.put(kSuccessCount, counts.successCount);
        map.put(kFailureCount, counts.failureCount);
        return map;
    }

    /**
     * Null, empty or whitespace-only input maps to "none". Matching is exact and case-sensitive,
     * e.g. SERVER_APPS becomes workspaceApps and FMESERVER becomes fmeflow, and any other value
     * throws IllegalArgumentException.
     */
    public static String getSourceType(String type) {
        if (StringUtils.isBlank(type)) {
            return kSourceTypeNone;
        }

        return switch (type) {
            case "AUTOMATIONS" -> kSourceTypeAutomations;
            case "WORKSPACE_SUBSCRIPTIONS" -> kSourceTypeWorkspaceSubscriptions;
            case "SCHEDULES" -> kSourceTypeSchedules;
            case "SERVER_APPS" -> kSourceTypeWorkspaceApps;
            case "AUTOMATION_APPS" -> kSourceTypeAutomationApps;
            case "AR_APPS" -> kSourceTypeARApps;
            case "STREAMS" -> kSourceTypeStreams;
            case "FMESERVER" -> kSourceTypeFMEFlow;
            case "DATA_VIRTUALIZATION" -> kSourceTypeDataVirtualization;
            default -> throw new IllegalArgumentException(type);
        };
    }
}
