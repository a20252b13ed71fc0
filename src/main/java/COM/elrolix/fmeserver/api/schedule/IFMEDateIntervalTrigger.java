package COM.elrolix.fmeserver.api.schedule;

/**
 * A trigger that fires every repeat interval, counted in interval units.
 */
public interface IFMEDateIntervalTrigger extends IFMETrigger
{
    /**
     * Units of the repeat interval. Stored by constant name and read back with valueOf.
     */
    public enum IntervalUnit { SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR }

    public IntervalUnit getIntervalUnit();

    public int getRepeatInterval();
}
