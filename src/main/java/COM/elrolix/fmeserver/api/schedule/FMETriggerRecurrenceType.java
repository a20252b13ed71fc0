package COM.elrolix.fmeserver.api.schedule;

/**
 * How a trigger recurs. The database stores the ordinal, so the order of the constants is fixed.
 */
public enum FMETriggerRecurrenceType
{
	cron, basicCron, interval, none
}
