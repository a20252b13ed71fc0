package COM.elrolix.fmeserver.api.cleanup;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Disk space watch settings of the cleanup service: how often disk space is checked, and the
 * warning and critical thresholds with the topic notified when one is crossed.
 */
public interface IFMECleanupConfig extends IEncodable {
	/** How the GB and percent thresholds combine: both must be crossed (AND) or either (OR). */
	public enum CleanupConfigOp {
		AND, OR
	}

	public long getWatchInterval();

	public long getTaskInterval();

	public String getWarningNotificationTopic();

	public long getWarningMinDiskSizeGigabyte();

	public long getWarningMinDiskSizePercent();

	public CleanupConfigOp getWarningOp();

	public String getCriticalNotificationTopic();

	public long getCriticalMinDiskSizeGigabyte();

	public long getCriticalMinDiskSizePercent();

	public CleanupConfigOp getCriticalOp();

	public void setWatchInterval(long watchInterval);

	public void setTaskInterval(long taskInterval);

	public void setWarningNotificationTopic(String warningNotificationTopic);

	public void setWarningMinDiskSizeGigabyte(long warningMinDiskSizeGigabyte);

	public void setWarningMinDiskSizePercent(long warningMinDiskSizePercent);

	public void setWarningOp(CleanupConfigOp warningOp);

	public void setCriticalNotificationTopic(String criticalNotificationTopic);

	public void setCriticalMinDiskSizeGigabyte(long criticalMinDiskSizeGigabyte);

	public void setCriticalMinDiskSizePercent(long criticalMinDiskSizePercent);

	public void setCriticalOp(CleanupConfigOp criticalOp);
}
