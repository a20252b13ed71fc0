/*
 * Carries three job usage totals with no setters; JobStatisticsManager.removeJobStat builds one
 * from its counters as it drains them and resets them to zero.
 */
package COM.elrolix.fmeserver;

/**
 * The class JobStatistic holds accumulated job usage statistics.
 */
public class JobStatistic {
    private long creditsUsed;
    private long engineUptime;
    private long elapsedTime;

    /**
     * Argument order matters: credits used, engine uptime, then elapsed time.
     */
    public JobStatistic(long creditsUsed, long engineUptime, long elapsedTime) {
        this.creditsUsed = creditsUsed;
        this.engineUptime = engineUptime;
        this.elapsedTime = elapsedTime;
    }

    public long getCreditsUsed() {
        return creditsUsed;
    }

    public long getEngineUptime() {
        return engineUptime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }
}
