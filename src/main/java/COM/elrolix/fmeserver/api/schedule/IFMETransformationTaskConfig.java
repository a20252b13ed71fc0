package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.IFMETransformationRequest;

/**
 * Averages and totals each have their own setter, and setting one does not change another. The
 * only derived value is getAvgCpuPct, which is computed from the two averages. No time or memory
 * unit is fixed by this interface.
 */
public interface IFMETransformationTaskConfig extends IFMETaskConfig {

    /** Returns the transformation request corresponding to the configuration options. */
    public IFMETransformationRequest getTransformationRequest();

    /** Returns the task's average elapsed time. */
    public long getAvgElapsedTime();

    /**
     * Sets the task's average elapsed time.
     * @param avgElapsedTime
     *  See {@link #getAvgElapsedTime}.
     */
    public void setAvgElapsedTime(long avgElapsedTime);

    /** Returns the task's average CPU time. */
    public long getAvgCpuTime();

    /**
     * Sets the task's average CPU time.
     * @param avgCpuTime
     *  See {@link #getAvgCpuTime}.
     */
    public void setAvgCpuTime(long avgCpuTime);

    /**
     * Returns the task's average CPU % usage.
     * @return the average CPU time as a percentage of the average elapsed time, or 0 if there is no elapsed time.
     */
    public double getAvgCpuPct();

    /** Returns the task's average peak memory usage. */
    public long getAvgPeakMemUsage();

    /**
     * Sets the task's average peak memory usage.
     * @param avgPeakMemUsage
     *  See {@link #getAvgPeakMemUsage}.
     */
    public void setAvgPeakMemUsage(long avgPeakMemUsage);

    /** Returns the task's total number of runs. */
    public long getTotalRuns();

    /**
     * Sets the task's total number of runs.
     * @param totalRuns
     *  See {@link #getTotalRuns}.
     */
    public void setTotalRuns(long totalRuns);

    /** Returns the task's total elapsed time. */
    public long getTotalElapsedTime();

    /**
     * Sets the task's total elapsed time.
     * @param totalElapsedTime 
     *  See {@link #getTotalElapsedTime}.
     */
    public void setTotalElapsedTime(long totalElapsedTime);

    /** Returns the task's total CPU time. */
    public long getTotalCpuTime();

    /**
     * Sets the task's total CPU time.
     * @param totalCpuTime 
     *  See {@link #getTotalCpuTime}.
     */
    public void setTotalCpuTime(long totalCpuTime);

    /** Returns the task's total peak memory usage. */
    public long getTotalPeakMemUsage();

    /**
     * Sets the task's total peak memory usage.
     * @param totalPeakMemUsage
     *  See {@link #getTotalPeakMemUsage}.
     */
    public void setTotalPeakMemUsage(long totalPeakMemUsage);
}
