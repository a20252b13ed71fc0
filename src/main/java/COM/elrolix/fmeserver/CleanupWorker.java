package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteAutomationLogsTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteExpiredTokenTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMELocation;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//This class deletes data specified by the user to be deleted
public class CleanupWorker implements Runnable, IFMEServerInternalConstants {
	// Enum for file filter execution
	private enum FileFilterType {
		ALL, ENDSWITH, NOTENDSWITH
	};
	
	/**
	 * NOTENDSWITH does not start with ENDSWITH, so testing ENDSWITH first does not capture it.
	 */
	private static final String kEndsWithFileFilter = "ENDSWITH";
	private static final String kNotEndsWithFileFilter = "NOTENDSWITH"; 

	// MessageLogger for the CleanupWorker
	private MessageLogger msgLogger_;

	// Cleanup manager
	private CleanupManager cuMgr_;

	private FMESharedResourceClient sharedResourceConfig_;
	
	// Interval between cleanup tasks
	private long taskInterval_;

	// List of cleanup tasks to perform within the current cycle
	private Map<IFMECleanupTask, Boolean> alarmTasksToRun_;

	public CleanupWorker(MessageLogger msgLogger, CleanupManager cuMgr, FMESharedResourceClient sharedResourceConfig, long taskInterval) {
		msgLogger_ = msgLogger;
		cuMgr_ = cuMgr;
		sharedResourceConfig_ = sharedResourceConfig;
		taskInterval_ = taskInterval;
		alarmTasksToRun_ = new HashMap<IFMECleanupTask, Boolean>();
	}

	/** For runs started by the scheduler through doCleanup; no interval of its own. */
	public CleanupWorker(MessageLogger msgLogger, CleanupManager cuMgr) {
		this(msgLogger, cuMgr, new FMESharedResourceClient(), 0);
	}

	/** Runs every cleanup task once, none of them as critical. */
	public void doCleanup() throws FMEServerException {
		msgLogger_.inform(succ_fmeCleanupNormalWorkerStarted_408804);
		Map<IFMECleanupTask, Boolean> tasksToRun = new HashMap<IFMECleanupTask, Boolean>();
		for (IFMECleanupTask task : cuMgr_.getTasks()) {
			tasksToRun.put(task, false);
		}
		doCleanupWork(tasksToRun);
	}

	/** Runs the tasks a resource check raised an alarm for; errors are logged. */
	void doAlarmCleanup(Map<IFMECleanupTask, Boolean> tasksToRun) {
		try {
			msgLogger_.inform(succ_fmeCleanupAlarmWorkerStarted_408803);
			doCleanupWork(tasksToRun);
			msgLogger_.inform(succ_fmeCleanupAlarmWorkerEnded_408832);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
	}

	public void run() {
		if (taskInterval_ <= 0) {
			msgLogger_.inform(succ_fmeCleanupWorkderDisabled_408814);
			return;
		}

		while (true) {
			Map<IFMECleanupTask, Boolean> alarmTasks;
			synchronized (this) {
				try {
					// Waits taskInterval_ seconds, or less when abortWait notifies. Each wake runs
					// exactly one pass.
					this.wait(taskInterval_ * 1000);
				} catch (InterruptedException e) {}
				alarmTasks = alarmTasksToRun_;
			}
			try {
				// Alarm tasks replace the regular pass. When any are queued only they run, with
				// their critical flags; otherwise every task runs as non-critical.
				if (!alarmTasks.isEmpty()) { // start the alarm tasks
					msgLogger_.inform(succ_fmeCleanupAlarmWorkerStarted_408803);
					doCleanupWork(alarmTasks);
					msgLogger_.inform(succ_fmeCleanupAlarmWorkerEnded_408832);
				} else { // do the normal cleanup tasks
					msgLogger_.inform(succ_fmeCleanupNormalWorkerStarted_408804);
					// .. Select the normal tasks
					Map<IFMECleanupTask, Boolean> normalTasksToRun =
							new HashMap<IFMECleanupTask, Boolean>();
					List<IFMECleanupTask> tasks = cuMgr_.getTasks();

					for (IFMECleanupTask task : tasks) {
						normalTasksToRun.put(task, false);
					}
					doCleanupWork(normalTasksToRun);
					msgLogger_.inform(succ_fmeCleanupNormalWorkerEnded_408805, 
							String.valueOf(taskInterval_));
				}
			} catch (FMEServerException e) {
				msgLogger_.error(e.getLocalizedMessage());
				msgLogger_.logStackTrace(e);
			} finally {
				// Cleared after every pass, including failed ones. abortWait stores the caller's
				// map itself, so that map is emptied too.
				alarmTasks.clear();
			}
		}
	}

	/**
	 * Abort the wait of the CleanupWorker.
	 * 
	 * @param tasksToRun the list of tasks to run
	 */
	public synchronized void abortWait(Map<IFMECleanupTask, Boolean> tasksToRun) {
		// A null map becomes empty, which makes the woken worker run the regular pass.
		alarmTasksToRun_ = (tasksToRun != null) ? tasksToRun :
			new HashMap<IFMECleanupTask, Boolean>();
		this.notify();
	}

	/**
	 * Abort the wait of the CleanupWorker with updated values.
	 * 
	 * @param tasksToRun the list of tasks to run
	 * @param taskInterval the interval between cleanup tasks
	 */
	public synchronized void abortWait(Map<IFMECleanupTask, Boolean> tasksToRun,
			long taskInterval) {
		alarmTasksToRun_ = (tasksToRun != null) ? tasksToRun :
			new HashMap<IFMECleanupTask, Boolean>();
		// The new interval is used from the next wait on.
		taskInterval_ = taskInterval;
		this.notify();
	}

	/**
	 * Cleanup internal resources.
	 * 
	 * @throws FMEServerException internal error cleaning up resources.
	 */
	private void doCleanupWork(Map<IFMECleanupTask, Boolean> tasksToRun)
			throws FMEServerException {

		for (Map.Entry<IFMECleanupTask, Boolean> entry : tasksToRun.entrySet()) {
			IFMECleanupTask task = entry.getKey();
			Boolean critical = entry.getValue();
			// Archive tasks are passed over here.
			if ( task instanceof FMEDeleteFileTask) {
				FMEDeleteFileTask downCast = (FMEDeleteFileTask)task;
				String category = downCast.getCategory();
				String name = downCast.getName();
				boolean isEnabled = downCast.getIsEnabled();
				if (isEnabled) {
					IFMELocation source = downCast.getSource();					
					String srcFullPath = source.getFullPath();
					Path path = null;
					try {
						path = sharedResourceConfig_.getSharedResourcePath(srcFullPath);
						// One level of symbolic link is followed, so files are deleted in the
						// link's target.
						if (path != null && Files.isSymbolicLink(path)) {
							path = path.resolveSibling(Files.readSymbolicLink(path));
						}
					} catch (FMEServerException | IOException e) {
						msgLogger_.inform(succ_fmeSharedDriveCleanupFail_408828,
								category, name, e.getLocalizedMessage());
						// A source that cannot be resolved skips this task only; the remaining
						// tasks still run.
						continue;
					}
					if (path != null) {
						srcFullPath = path.toAbsolutePath().toString();
					}
					String fileFilter = downCast.getFileFilter();
					// A critical alarm sets the age limit to 0, so every matching file older than
					// zero seconds is deleted whatever age is configured.
					long maxFileAge = critical ? 0 : downCast.getMaxFileAge();
					msgLogger_.inform(succ_fmeCleanupDeleteTask_408818, 
							category, name, srcFullPath, fileFilter, 
							maxFileAge);
					deleteFileTask(srcFullPath, fileFilter, maxFileAge, true);
					msgLogger_.inform(succ_fmeCleanupDeleteTaskCompletion_408819,
							category, name);
				} else {
					msgLogger_.inform(succ_fmeCleanupDeleteTaskSkip_408820, 
							category, name);
				}
			} else if (task instanceof FMEDeleteJobHistoryTask ) {
				FMEDeleteJobHistoryTask downCast = (FMEDeleteJobHistoryTask)task;
				String category = downCast.getCategory();
				String name = downCast.getName();
				boolean isEnabled = downCast.getIsEnabled();
				// A critical alarm likewise sets the job age limit to 0.
				long maxJobAge = critical ? 0 : downCast.getMaxJobAge();
				if (isEnabled) {
					msgLogger_.inform(succ_fmeCleanupJobHistoryDeleteTask_408821,
							category, name, maxJobAge);
					cuMgr_.deleteJobTask(maxJobAge);
					msgLogger_.inform(succ_fmeCleanupJobHistoryDeleteTaskCompletion_408822, category, name);
				} else {
					msgLogger_.inform(succ_fmeCleanupJobHistoryDeleteTaskSkip_408823, category, name);
				}
			} else if (!task.getIsEnabled()) {
				msgLogger_.inform(kResCUMgrTaskSkipped, task.getCategory(), task.getName());
			} else if (task instanceof IFMEDeleteExpiredTokenTask) {
				long maxAge = ((IFMEDeleteExpiredTokenTask) task).getMaxExpiredTokenAge();
				msgLogger_.inform(kResCUMgrDeleteExpiredTokenTaskStarting, task.getCategory(), task.getName(), maxAge);
				cuMgr_.deleteExpiredTokenTask(maxAge);
				msgLogger_.inform(kResCUMgrDeleteExpiredTokenTaskFinished, task.getCategory(), task.getName());
			} else if (task instanceof IFMEDeleteSystemEventHistoryTask) {
				long maxAge = ((IFMEDeleteSystemEventHistoryTask) task).getMaxSystemEventAge();
				msgLogger_.inform(kResCUMgrDeleteSystemEventHistoryTaskStarting, task.getCategory(), task.getName(), maxAge);
				cuMgr_.deleteSystemEventHistoryTask(maxAge);
				msgLogger_.inform(kResCUMgrDeleteSystemEventHistoryTaskFinished, task.getCategory(), task.getName());
			} else if (task instanceof IFMEDeleteAutomationLogsTask) {
				long maxAge = ((IFMEDeleteAutomationLogsTask) task).getMaxAge();
				msgLogger_.inform(kResCUMgrDeleteAutomationLogsTaskStarting, task.getCategory(), task.getName(), maxAge);
				cuMgr_.deleteAutomationLogs(maxAge);
				msgLogger_.inform(kResCUMgrDeleteAutomationLogsTaskFinished, task.getCategory(), task.getName());
			}
		}
	}

	/**
	 * Deletes a file(s) on the local machine
	 * @param srcFullPath the full path of the local machine
	 * @param fileFilter the file filter to be applied to File Delete Tasks
	 * @param maxFileAge the maximum age allowed during file deletion
	 * @param recursive whether or not to search the path recursively
	 */
	private void deleteFileTask(String srcFullPath, String fileFilter, long maxFileAge, boolean recursive) {

		// Ages are in seconds, and a negative age is treated as 0.
		final long maxFileAgeSeconds = (maxFileAge < 0) ? 0 : maxFileAge;
		final FileFilterType fileFilterType;
		final String fileFilterPattern;
		if ((fileFilter != null) && fileFilter.startsWith(kEndsWithFileFilter)) {
			fileFilterType = FileFilterType.ENDSWITH;
			fileFilterPattern = getFileFilterPattern(fileFilter);
		} else if ((fileFilter != null) && fileFilter.startsWith(kNotEndsWithFileFilter)) {
			fileFilterType = FileFilterType.NOTENDSWITH;
			fileFilterPattern = getFileFilterPattern(fileFilter);
		} else {
			fileFilterType = FileFilterType.ALL;
			fileFilterPattern = "";
		}

		try {
			final Path origPath = Paths.get(srcFullPath);
			// Captured once, so every file is aged against the time this task started.
			final long currentElapsedTime = new Date().getTime();

			if (!Files.exists(origPath)) { //If the path does not exist just return
				return;
			}

			if (recursive) {
				Files.walkFileTree(origPath, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
							throws IOException {

						final long lastModified;
						try {
							lastModified = Files.getLastModifiedTime(file).toMillis();
						} catch (NoSuchFileException e) {
							return FileVisitResult.CONTINUE;
						}
						// Example: a maxFileAge of 3600 deletes files last modified more than an
						// hour before the task began.
						if (currentElapsedTime - lastModified
								> (maxFileAgeSeconds * 1000) ) { // Only delete files older than the maximum age
							try {
								String fileName = file.getFileName().toString();
								if (fileFilterType == FileFilterType.ENDSWITH) {
									if (fileName.endsWith(fileFilterPattern)) {
										Files.delete(file);
									}
								} else if (fileFilterType == FileFilterType.NOTENDSWITH) {
									if (!fileName.endsWith(fileFilterPattern)) {
										Files.delete(file);
									}
								} else {
									Files.delete(file);
								}
							} catch (NoSuchFileException | AccessDeniedException e) {
								//If the file no longer exists, or is locked we can continue
							} catch (Exception e) {
								msgLogger_.warn(e.getLocalizedMessage());
								msgLogger_.logStackTrace(e);
							}
						}

						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
						if (!(exc instanceof NoSuchFileException)) {
							msgLogger_.warn(exc.getLocalizedMessage());
						}
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
						if (exc == null) {
							try {
								// Emptied subdirectories are removed and the starting directory is
								// kept. A directory that still holds files fails to delete and is
								// left.
								if ( origPath.compareTo(dir) != 0) { //Do not delete the root directory
									Files.delete(dir);
								}
							} catch (Exception e) { //The directory was not empty. That is ok.
							}
							return FileVisitResult.CONTINUE;
						} else {
							// A directory that could not be read is logged, and the walk goes on.
							msgLogger_.warn(exc.getLocalizedMessage());
							return FileVisitResult.CONTINUE;
						}
					}

				});
			} else if (Files.isDirectory(origPath)) { //If this is only the first directory
				// Reached only when not recursive. It deletes top-level files without applying the
				// age limit or the filter.
				DirectoryStream<Path> stream = null;
				try {
					stream = Files.newDirectoryStream(origPath);
					for (Path file : stream) {
						try {
							if (!Files.isDirectory(file)) { //Only delete top level files (Directories are not deleted)
								Files.delete(file);
							}
						} catch (NoSuchFileException | AccessDeniedException e) {
							//If the file no longer exists, or is locked we can continue
						} catch (Exception e) {
							msgLogger_.warn(e.getLocalizedMessage());
							msgLogger_.logStackTrace(e);
						}
					}
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception e) {
							msgLogger_.warn(e.getLocalizedMessage());
							msgLogger_.logStackTrace(e);
						}
					}
				}
			} else {
				// Reached only when not recursive and the path is a file. The file is deleted
				// without checking age or filter.
				try {
					Files.delete(origPath); //Only delete the file itself
				} catch (NoSuchFileException | AccessDeniedException e) {
					//If the file no longer exists, or is locked we can continue
				} catch (Exception e) {
					msgLogger_.warn(e.getLocalizedMessage());
					msgLogger_.logStackTrace(e);
				}
			}
		} catch (NoSuchFileException | AccessDeniedException e) {
			//If the file no longer exists, or is locked we can continue
		} catch (Exception e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
	}

	private String getFileFilterPattern(String fileFilter) {
		// Tokens after the keyword are joined with no separator, so "ENDSWITH .tmp" gives ".tmp"
		// and "ENDSWITH a b" gives "ab". With no second token the pattern is empty, and every name
		// ends with an empty string.
		String [] fileFilterParms = fileFilter.split(" ");
		StringBuilder parms = new StringBuilder();
		if (fileFilterParms.length > 1) {
			for (int i = 1; i < fileFilterParms.length; i++) {
				parms.append(fileFilterParms[i]);
			}
		}
		return parms.toString();
	}

}
