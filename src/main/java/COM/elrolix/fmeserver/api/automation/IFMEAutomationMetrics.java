package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.UUID;

/**
 * Run metrics of one workspace node of an automation: the number of runs and per-run averages.
 */
public interface IFMEAutomationMetrics extends IEncodable {
    public UUID getNodeId();
    public long getTotalRuns();
    public long getAvgElapsedTime();
    public long getAvgCpuTime();
    public double getAvgCpuPct();
    public long getAvgPeakMemUsage();
}
