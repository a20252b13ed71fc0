/*
 * Maps each job statistic kind to a fixed integer code, zero to fifteen in declaration order,
 * returned by getStatType.
 */
package COM.elrolix.fmeserver.database;

public enum JobStatType {
    TOTAL_CREDITSUSED(0),
    AVAILABLE_CREDITS(1),
    DELTA_CREDITSUSED(2),
    NUM_ERROR(3),
    TOTAL_ENGINEUPTIME(4),
    DELTA_ENGINEUPTIME(5),
    TOTAL_ELAPSEDTIME(6),
    DELTA_ELAPSEDTIME(7),
    UPDATEINTERVAL(8),
    MAXNUMERROR_UPDATEINTERVAL(9),
    UPDATECREDITTHRESHOLD(10),
    ALLOWNEGATIVECREDIT(11),
    TIMEPRECISION(12),
    MAXNUMENGINES(13),
    ONLINEMODE(14),
    EXPIRYDATE(15);

    private final int statType;

    JobStatType(int statType) { this.statType = statType; }
    public int getStatType() { return this.statType; }
}
