package COM.elrolix.fmeserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The JobStatisticManager caches engine usage statistics in
 * memory using ConcurrentHashMap and AtomicLong.
 */
public class JobStatisticsManager {

    /**
     * Keyed by job ID with one stash per job. Stashing again under the same ID replaces the
     * earlier stash.
     */
    private Map<Long, JobStatStash> stashMap = new ConcurrentHashMap<>();
    /**
     * These hold the totals since the last removeJobStat. They only grow between drains, because
     * each increment method adds positive values only.
     */
    private AtomicLong deltaCPUCreditsUsed = new AtomicLong(0);
    private AtomicLong deltaElapsedTime = new AtomicLong(0);
    private AtomicLong deltaEngineUptime = new AtomicLong(0);

    public JobStatisticsManager() {
    }

    /**
     * Stashes the stat.
     *
     * @param jobID         the job id
     * @param jobStatStash  the job stat stash
     */
    public void stashStat(long jobID, JobStatStash jobStatStash) {
        this.stashMap.put(jobID, jobStatStash);
    }

    /**
     * Gets the stashed stat.
     *
     * @param jobID  the job id
     * @return the stashed stat
     */
    public JobStatStash getStashedStat(long jobID) {
        // An unknown job ID yields a zero stash rather than null. That default is not put into the
        // map, so a later lookup still finds nothing stored.
        return stashMap.getOrDefault(jobID, new JobStatStash(0, 0));
    }

    /**
     * Deletes the stashed stat.
     *
     * @param jobID  the job id
     */
    public void deleteStashedStat(long jobID) {
        // Removing an ID that was never stashed does nothing.
        this.stashMap.remove(jobID);
    }

    /**
     * Increment delta cpu credits used.
     *
     * @param deltaCreditsUsedMillis  the delta credits used millis
     */
    public void incrementDeltaCPUCreditsUsed(long deltaCreditsUsedMillis) {
        // Zero and negative deltas are ignored. For example, -5 leaves the total unchanged rather
        // than lowering it. A sum past Long.MAX_VALUE wraps to negative without any error.
        if (deltaCreditsUsedMillis > 0)
            deltaCPUCreditsUsed.addAndGet(deltaCreditsUsedMillis);
    }

    /**
     * Increment delta elapsed time used.
     *
     * @param deltaElapsedTimeMillis  the delta elapsed time millis
     */
    public void incrementDeltaElapsedTimeUsed(long deltaElapsedTimeMillis) {
        if (deltaElapsedTimeMillis > 0)
            deltaElapsedTime.addAndGet(deltaElapsedTimeMillis);
    }

    /**
     * Increment delta engine uptime.
     *
     * @param deltaEngineUptimeMillis  the delta engine uptime millis
     */
    public void incrementDeltaEngineUptime(long deltaEngineUptimeMillis) {
        if (deltaEngineUptimeMillis > 0)
            deltaEngineUptime.addAndGet(deltaEngineUptimeMillis);
    }

    /**
     * Returns the accumulated deltas and resets them to zero.
     *
     * @return the accumulated job statistic
     */
    public JobStatistic removeJobStat() {
        // Each counter is reset to zero separately, not in one atomic step. An increment that
        // lands after its counter has been read is kept for the next drain rather than lost. For
        // example, credits 300, uptime 1000 and elapsed 800 give JobStatistic(300, 1000, 800), and
        // all three counters then read 0.
        return new JobStatistic(deltaCPUCreditsUsed.getAndSet(0),
                deltaEngineUptime.getAndSet(0),
                deltaElapsedTime.getAndSet(0));
    }
}
