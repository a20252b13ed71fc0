/*
 * Fixed set of job statistic kinds, each carrying a distinct integer code from 0 to 10 in
 * declaration order, returned by getStatType.
 */
package COM.elrolix.fmeserver.database;

public enum JobStatType {
    TOTAL_CREDITSUSED(0),
    AVAILABLE_CREDITS(1),
    DELTA_CREDITSUSED(2),
    NUM_ERROR(3),
    DELTA_ENGINEUPTIME(4),
    UPDATEINTERVAL(5),
    MAXNUMERROR_UPDATEINTERVAL(6),
    UPDATECREDITTHRESHOLD(7),
    ALLOWNEGATIVECREDIT(8),
    TIMEPRECISION(9),
    MAXNUMENGINES(10);

    private final int statType;

    private JobStatType(int statType) {
        this.statType = statType;
    }

    public int getStatType(){
        return this.statType;
    }
}
