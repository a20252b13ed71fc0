package COM.elrolix.fmeserver;

/**
 * Class to encapsulate data stored in the job stat cache.
 */
public class JobStatStash {
    /**
     * These are set only by the constructor and have no setters, so a stash never changes once
     * built. To record new values, stash a new instance for the job.
     */
    private long cpuCreditMillis;
    private long elapsedTimeMillis;

    /**
     * Instantiates a new job stat stash.
     *
     * @param cpuCreditMillis  the cpu credit millis
     * @param elapsedTimeMillis the elapsed time millis
     */
    public JobStatStash(long cpuCreditMillis, long elapsedTimeMillis) {
        this.cpuCreditMillis = cpuCreditMillis;
        this.elapsedTimeMillis = elapsedTimeMillis;
    }

    /**
     * Gets the cpu credit millis.
     * 
     * @return the cpu credit millis
     */
    public long getCpuCreditMillis() {
        return this.cpuCreditMillis;
    }

    /**
     * Gets the elapsed time millis.
     * 
     * @return the elapsed time millis
     */
    public long getElapsedTimeMillis() {
        return this.elapsedTimeMillis;
    }
}
