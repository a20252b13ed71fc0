package COM.elrolix.fmeserver.api.schedule;

/**
 * Run statistics of a scheduled task: its key and the average elapsed time of its runs, in
 * milliseconds.
 */
public class FMETaskStatistics
{
	private final FMETaskKey key_;
	private final long averageElapsedTime_;

	public FMETaskStatistics(FMETaskKey key, long averageElapsedTime)
	{
		key_ = key;
		averageElapsedTime_ = averageElapsedTime;
	}

	public FMETaskKey getKey()
	{
		return key_;
	}

	public long getAverageElapsedTime()
	{
		return averageElapsedTime_;
	}
}
