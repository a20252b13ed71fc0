/*
 * Default cleanup settings, gathered into one ready-made defaultCleanupConfig. Intervals are in
 * seconds: the watch interval is 300, or 5 minutes, and the task interval is 86400, or 24 hours.
 * The warning and critical levels each carry an empty notification topic, a gigabyte minimum, a
 * percent minimum and an AND operator, with minimums of 20 and 20 for warning and 10 and 10 for
 * critical.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.cleanup.FMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;

public interface ICleanupConfigConstants {
	
	public static final long kDefaultWatchInterval = 5*60; //seconds
	public static final long kDefaultTaskInterval = 60*60*24; //24 hours
	
	public static final String kDefaultWarningNotificationTopic = "";
	public static final long kDefaultWarningMinDiskSizeGigabyte = 20;
	public static final long kDefaultWarningMinDiskSizePercent = 20;
	public static final IFMECleanupConfig.CleanupConfigOp kDefaultWarningOp = IFMECleanupConfig.CleanupConfigOp.AND;
	
	public static final String kDefaultCriticalNotificationTopic = "";
	public static final long kDefaultCriticalMinDiskSizeGigabyte = 10;
	public static final long kDefaultCriticalMinDiskSizePercent = 10;
	public static final IFMECleanupConfig.CleanupConfigOp kDefaultCriticalOp = IFMECleanupConfig.CleanupConfigOp.AND;
	
	/**
	 * The constants are passed by position, so their order here must match FMECleanupConfig's
	 * constructor: the intervals first, then the warning group, then the critical group.
	 */
	public static final IFMECleanupConfig defaultCleanupConfig = new FMECleanupConfig(kDefaultWatchInterval, kDefaultTaskInterval,
			kDefaultWarningNotificationTopic, kDefaultWarningMinDiskSizeGigabyte, kDefaultWarningMinDiskSizePercent, kDefaultWarningOp,
			kDefaultCriticalNotificationTopic, kDefaultCriticalMinDiskSizeGigabyte, kDefaultCriticalMinDiskSizePercent, kDefaultCriticalOp);

}
