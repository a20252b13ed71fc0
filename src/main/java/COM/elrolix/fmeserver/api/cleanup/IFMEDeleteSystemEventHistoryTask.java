package COM.elrolix.fmeserver.api.cleanup;

/** A cleanup task that deletes system event history older than a given age. */
public interface IFMEDeleteSystemEventHistoryTask extends IFMECleanupTask {
	public long getMaxSystemEventAge();
}
