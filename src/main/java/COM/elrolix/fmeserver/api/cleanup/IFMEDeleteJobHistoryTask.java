package COM.elrolix.fmeserver.api.cleanup;

/** A cleanup task that deletes job history older than a given age. */
public interface IFMEDeleteJobHistoryTask extends IFMECleanupTask {
	public long getMaxJobAge();
}
