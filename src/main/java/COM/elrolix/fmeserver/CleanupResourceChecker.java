package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.cleanup.IFMEArchiveFileTask;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteFileTask;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

//This class checks the disk space on the local machine
public class CleanupResourceChecker implements Runnable, IFMEServerInternalConstants, IUtilityConstants {
	// Enum for alarm triggering boundaries
	private enum CleanupAlarmLevel {
		WARN, CRITICAL
	};

	// Holds the disk space state
	private class DriveSpaceState { 
		private boolean triggered_; //Disk space is below the threshold
		private boolean critical_; //The threshold crossed is critical

		private DriveSpaceState(boolean triggered, boolean critical) {
			triggered_ = triggered; critical_ = critical;
		}
		
		private boolean getTriggered() {
			return triggered_;
		}
		
		private boolean getCritical() {
			return critical_;
		}
	}
	
	// MessageLogger for the file cleanup scheduler
	private MessageLogger msgLogger_;

	// Cleanup manager
	private CleanupManager cuMgr_;
	
	// Worker that runs the tasks an alarm is raised for
	private CleanupWorker cleanupWorker_;
	
	// Client for sending the disk space notifications
	private CleanupNotificationClient notificationClient_;

	// Cleanup configuration (check interval, disk space thresholds and operation, etc.)
	private IFMECleanupConfig cleanupConfig_;
	private FMESharedResourceClient sharedResourceConfig_;
	
	/**
	 * Constructs the checker for cleanup resources
	 * 
	 * @param msgLogger the message logger
	 * @param cuMgr the CleanupManager reference
	 * @param notificationClient the client for the disk space notifications, or null for none
	 * @param cleanupWorker the worker that runs the alarm tasks
	 */
	public CleanupResourceChecker (MessageLogger msgLogger, CleanupManager cuMgr, CleanupNotificationClient notificationClient, CleanupWorker cleanupWorker)  {
		msgLogger_ = msgLogger;
		cuMgr_ = cuMgr;
		sharedResourceConfig_ = new FMESharedResourceClient();
		notificationClient_ = notificationClient;
		cleanupWorker_ = cleanupWorker;
	}

	/**
	 * Runs one check with the stored cleanup configuration.
	 */
	public void doResourceCheck() throws FMEServerException {
		cleanupConfig_ = cuMgr_.getCleanupConfig();
		msgLogger_.inform(succ_fmeCleanupResourceCheckerStarted_408801);
		checkResources();
		msgLogger_.inform(succ_fmeCleanupResourceCheckerConfigured_408802, String.valueOf(cleanupConfig_.getWatchInterval()));
	}

	 /**
	 * Wakeup every n seconds and check if the drive space checkers should trigger.
	 */
	 public void run() {
		 // This is checked only once at start, and a zero or negative interval ends the thread for
		 // good.
		 if (cleanupConfig_.getWatchInterval() <= 0) { // No check interval
			 msgLogger_.inform(succ_fmeCleanupResourceCheckerDisabled_408815);
			 return;
		 } else {
			 msgLogger_.inform(succ_fmeCleanupResourceCheckerStarted_408801);
		 }
		 // The first check runs at once rather than after the first interval.
		 checkResources();
		 msgLogger_.inform(succ_fmeCleanupResourceCheckerConfigured_408802, 
				 String.valueOf(cleanupConfig_.getWatchInterval()));
		 while (true) {
			// The interval is read again on every pass, so a config handed to abortWait sets the
			// next period. wait takes milliseconds, hence the factor of 1000.
			synchronized(this) {
				try {
					// Wait until either the interval times out or the wait is aborted.
					this.wait(cleanupConfig_.getWatchInterval() * 1000);
				} catch (InterruptedException e) {}
			}
			msgLogger_.inform(succ_fmeCleanupResourceCheckerStarted_408801);
			checkResources();
			msgLogger_.inform(succ_fmeCleanupResourceCheckerConfigured_408802, 
					 String.valueOf(cleanupConfig_.getWatchInterval()));
		}			 
	 }

	 /**
	 * Aborts the configured wait of the resource checker.
	 * If the parameter is not null, this will set the configured resource
	 * checker configuration.
	 * 
	 * @param cleanupConfig the cleanup configuration
	 */
	 public synchronized void abortWait(IFMECleanupConfig cleanupConfig) {
		 if (cleanupConfig != null) {
			 // The new config is used from the next check on. A null argument only wakes the
			 // thread.
			 cleanupConfig_ = cleanupConfig;
		 }
		 this.notify();
	 }

	/**
	 * Check available system resources to determine whether a file delete should be triggered
	 */
	 private void checkResources() {
		// Keyed by task. The value says whether the critical threshold was crossed rather than
		// only the warning one.
		Map<IFMECleanupTask, Boolean> alarmTasksToRun = new HashMap<IFMECleanupTask, Boolean>();
		Map<String, IFMECleanupTask> sourceFilePathsAndTasks = getSourceFilePathsAndTasks();

		for(Map.Entry<String, IFMECleanupTask> entry : sourceFilePathsAndTasks.entrySet()) {
			//Check the drive space for each unique source location.
			DriveSpaceState state = checkDriveSpace(entry.getKey(), entry.getValue());
			if (state.getTriggered()) {
				alarmTasksToRun.put(entry.getValue(), state.getCritical());
			}
		}
			
		try {
			if (notificationClient_ != null) {
				notificationClient_.submitNotifications();
			}
		} catch (FMEServerException e) {
			msgLogger_.error(errr_fmeCleanupNotificationSubmitFail_408831, notificationClient_.getTopic());
			return;
		} finally {
			// This is in finally so that cleanup is dispatched even when submitting notifications
			// fails and the method returns early.
			if (!alarmTasksToRun.isEmpty()) {
				doCleanup(alarmTasksToRun);
			}
		}
	}
	
	/**
	* Triggers a cleanup operation
	*/
	private void doCleanup(Map<IFMECleanupTask, Boolean> tasksToRun) {
		cleanupWorker_.doAlarmCleanup(tasksToRun);
	}

	/**
	* Do the operation defined for the alarm
	*/
	private void performAlarmOp(CleanupAlarmLevel alarmLevel, long detectedFreeGB, long detectedFreePCT, long minFreeGB, long minFreePCT, String drive, IFMECleanupTask task) {
		// root is used only in the message text, which is built only when the client exists.
		String root = (notificationClient_ != null) ? notificationClient_.getRootString(drive) : null;
		if (alarmLevel == CleanupAlarmLevel.WARN) {
			try{
				if (notificationClient_ != null) {
					notificationClient_.saveNotification(cleanupConfig_.getWarningNotificationTopic(), 
							msgLogger_.getMessageResourceString(succ_fmeCleanupResourceCheckerWarn_408806, 
							detectedFreeGB, detectedFreePCT, root), 
							detectedFreeGB, detectedFreePCT, minFreeGB, minFreePCT, drive, task);
				}
			} catch (FMEServerException e) {
				msgLogger_.error(e.getLocalizedMessage());
				msgLogger_.logStackTrace(e);
			}
		} else if (alarmLevel == CleanupAlarmLevel.CRITICAL) { 
			try{
				if (notificationClient_ != null) {
					notificationClient_.saveNotification(cleanupConfig_.getCriticalNotificationTopic(), 
							msgLogger_.getMessageResourceString(succ_fmeCleanupResourceCheckerCrit_408807,
							detectedFreeGB, detectedFreePCT, root), 
							detectedFreeGB, detectedFreePCT, minFreeGB, minFreePCT, drive, task);
				}
			} catch (FMEServerException e) {
				msgLogger_.error(e.getLocalizedMessage());
				msgLogger_.logStackTrace(e);
			}
		}
	}

    /**
	* Check if disk percent/GB free is less than threshold
	*/

	private boolean checkResource(CleanupAlarmLevel alarmLevel, IFMECleanupConfig.CleanupConfigOp alarmOp, long detectedFreeGB, long detectedFreePCT, long minDiskSizeGB, long minDiskSizePCT, String drive, IFMECleanupTask task) {
		// AND needs both free GB and free percent at or under their minimums, while OR needs
		// either. Example: 5 GB and 40% free against minimums of 10 GB and 20% triggers OR but not
		// AND.
		boolean alarmTriggered = false;
		if (alarmOp == IFMECleanupConfig.CleanupConfigOp.AND) { // AND
			if (detectedFreeGB <= minDiskSizeGB &&
					detectedFreePCT <= minDiskSizePCT) {
				alarmTriggered = true;
				msgLogger_.inform(succ_fmeCleanupResourceCheckerAndTrue_408808,
						alarmLevel.toString(), detectedFreeGB, minDiskSizeGB,
						detectedFreePCT, minDiskSizePCT);
				performAlarmOp(alarmLevel, detectedFreeGB, detectedFreePCT, minDiskSizeGB, minDiskSizePCT, drive, task);
			}
			return alarmTriggered;
		} else { // OR
			if (detectedFreeGB <= minDiskSizeGB ||
					detectedFreePCT <= minDiskSizePCT) {
				alarmTriggered = true;
				msgLogger_.inform(succ_fmeCleanupResourceCheckerOrTrue_408809, 
						alarmLevel.toString(), detectedFreeGB, minDiskSizeGB,
						detectedFreePCT, minDiskSizePCT);
				performAlarmOp(alarmLevel, detectedFreeGB, detectedFreePCT, minDiskSizeGB, minDiskSizePCT, drive, task);
			}
		}
		return alarmTriggered;
	}

	/**
	 * Check for free space on a drive
	 * 
	 * @param drive The path to a drive / partition.
	 * @param task The CleanupTask for which the drive space is being checked.
	 * @return The new state.
	 */
	private DriveSpaceState checkDriveSpace(String drive, IFMECleanupTask task) {
		File driveFile = new File(drive);
		long totalSpace = driveFile.getTotalSpace();
		long freeSpace = driveFile.getFreeSpace();
		// getTotalSpace returns 0 when the path does not name a readable partition. Such a path is
		// skipped and never triggers.
		if (totalSpace == 0) { // Check directory permissions
			msgLogger_.inform(succ_fmeCleanupResourceCheckerNoDiskSpace_408810, drive);
			return new DriveSpaceState(false, false);
		}
		// Integer division truncates to whole GiB, so 37.9 GiB free counts as 37. With 500 GiB
		// total that gives 7 percent. Below 1 GiB total, e.g. 128 of 512 MiB free, bytes are used
		// and give 25 percent.
		long totalGB = (totalSpace/(1024 * 1024 * 1024));
		long freeGB = (freeSpace/(1024 * 1024 * 1024));
		// Drives smaller than one gigabyte are measured in bytes
		long freePCT = (totalGB > 0) ? (freeGB * 100)/totalGB : (freeSpace * 100)/totalSpace;

		msgLogger_.inform(succ_fmeCleanupResourceCheckerCheckFreeSpace_408811,
				freeGB, freePCT, drive);

		// Critical is tested first, and warning only if critical did not fire, so each path yields
		// one state and at most one notification.
		if (checkResource(CleanupAlarmLevel.CRITICAL, 
				cleanupConfig_.getCriticalOp(),
				freeGB, freePCT,
				cleanupConfig_.getCriticalMinDiskSizeGigabyte(),
				cleanupConfig_.getCriticalMinDiskSizePercent(),
				drive, task)) {
			return new DriveSpaceState(true, true);
		} else if (checkResource(CleanupAlarmLevel.WARN, 
				cleanupConfig_.getWarningOp(),
				freeGB, freePCT,
				cleanupConfig_.getWarningMinDiskSizeGigabyte(),
				cleanupConfig_.getWarningMinDiskSizePercent(),
				drive, task)) {
			return new DriveSpaceState(true, false);
		}
		return new DriveSpaceState(false, false);
	}

	/**
	 * Generate a list of unique source file paths.
	 * @return a list of unique source file paths as a key and the associated task as a value.
	 */
	private Map<String, IFMECleanupTask> getSourceFilePathsAndTasks() {
		// The map is keyed by resolved path, so when several tasks share a path only the last one
		// put is kept and checked.
		Map<String, IFMECleanupTask> filePaths = new HashMap<String, IFMECleanupTask>();
		try { 
			// Only enabled delete and archive tasks are considered. A failure listing tasks leaves
			// the map empty, and the pass checks nothing.
			List<IFMECleanupTask> tasks = cuMgr_.getTasks();
			for (IFMECleanupTask task : tasks) {
				if (task instanceof IFMEDeleteFileTask) {
					IFMEDeleteFileTask deleteFileTask = (IFMEDeleteFileTask) task;
					String fullPath = deleteFileTask.getSource().getFullPath();
					if (deleteFileTask.getIsEnabled()) {
						try {
							// A source naming a shared resource is mapped to its absolute path on
							// disk; otherwise the stored path is used as is. A failure here skips
							// only this task.
							Path path = sharedResourceConfig_.getSharedResourcePath(fullPath);
							if (path != null) {
								fullPath = path.toAbsolutePath().toString();
							}
							filePaths.put(fullPath, task);
						} catch (FMEServerException e) {
							msgLogger_.inform(succ_fmeSharedDriveCleanupFail_408828, task.getCategory(), task.getName(), e.getLocalizedMessage());
						}
					}
				} else if (task instanceof IFMEArchiveFileTask) {
					IFMEArchiveFileTask archiveFileTask = (IFMEArchiveFileTask) task;
					String fullPath = archiveFileTask.getSource().getFullPath();
					if (archiveFileTask.getIsEnabled()) {
						try {
							Path path = sharedResourceConfig_.getSharedResourcePath(fullPath);
							if (path != null) {
								fullPath = path.toAbsolutePath().toString();
							}
							filePaths.put(fullPath, task);
						} catch (FMEServerException e) {
							msgLogger_.inform(e.getLocalizedMessage());
						}
					}
				}
			}
		} catch (FMEServerException e) {
			msgLogger_.inform(e.getLocalizedMessage());
		}
		return filePaths;
	}
}
