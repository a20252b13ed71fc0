package COM.elrolix.fmeserver.api.cleanup;

/** A cleanup task that deletes automation log entries older than a given age. */
public interface IFMEDeleteAutomationLogsTask extends IFMECleanupTask {
	public long getMaxAge();
}
