package COM.elrolix.fmeserver.api.schedule;

/**
 * A trigger that fires on the times a cron expression names.
 */
public interface IFMECronTrigger extends IFMETrigger
{
    public String getCronExpression();
}
