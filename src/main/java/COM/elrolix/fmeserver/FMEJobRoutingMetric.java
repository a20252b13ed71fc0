/*
 * Turns run totals into per-run averages once, at construction, using long division, so 1000 over
 * 3 runs gives 333; a run count of zero or less gives zeros.
 */
package COM.elrolix.fmeserver;

public class FMEJobRoutingMetric
{
    public final long avgElapsedTime;
    public final long avgCpuTime;
    public final long avgPeakMemUsage;
    public final double avgCpuPct;

    public FMEJobRoutingMetric(long totalElapsedTime, long totalCPUTime, long totalPeakMemUsage, long totalRuns) {
        avgElapsedTime = (totalRuns > 0) ? totalElapsedTime / totalRuns : 0;
        avgCpuTime = (totalRuns > 0) ? totalCPUTime / totalRuns : 0;
        avgPeakMemUsage = (totalRuns > 0) ? totalPeakMemUsage / totalRuns : 0;
        // CPU share is average CPU over average elapsed time as a percentage; 300 and 1200 give
        // 25.0, and zero elapsed time gives 0.
        avgCpuPct = (avgElapsedTime > 0) ? (double)avgCpuTime / (double)avgElapsedTime * 100.0 : 0;
    }

    public long getAvgElapsedTime() { return avgElapsedTime; }

    public long getAvgCpuTime() { return avgCpuTime; }

    public long getAvgPeakMemUsage() { return avgPeakMemUsage; }

    public double getAvgCpuPct() { return avgCpuPct; }
}
