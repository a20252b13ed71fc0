/*
 * Tests the cleanup process in two ways: through the client API's cleanup manager as admin, and by
 * running the cleanup manager, worker and resource checker in this JVM against the same database.
 * The admin session, its cleanup manager and the database properties are opened once and shared by
 * every test. Each test creates its tasks under the run-unique category and its files under
 * run/<category>; after each test, removeTasks deletes both. Tests that change the cleanup config
 * restore it with resetCleanupConfig, and closeSession resets it once more. Some assertions read
 * the database tables directly through count.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.cleanup.IFMEArchiveJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig.CleanupConfigOp;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupManager;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.IFMELocation;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants.MigrationJobType;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.utility.MessageLogger;

/**
 * The cleanup process (FMEServerCleanup on localhost:7081) as admin through the client API's cleanup
 * manager, and the worker and resource check it runs when the scheduler fires, over the same
 * database. Skipped when nothing listens on 7081.
 */
class CleanupProcessTest
{
	/**
	 * The millisecond suffix keeps this run's tasks, folder and run/logs files apart from those of
	 * other runs, and removeTasks touches only tasks of this category.
	 */
	private static final String kCategory = "ci" + System.currentTimeMillis();
	/**
	 * One day in seconds, the unit of task max ages and config intervals; times 1000 it matches
	 * the millisecond repeat_interval of the scheduler table.
	 */
	private static final long kDay = 86400;
	private static IFMEServerSession session_;
	private static IFMECleanupManager cleanup_;
	private static Properties props_ = new Properties();
	/**
	 * Absolute, so the location string given to the server is a full path that getFullPath can be
	 * compared against.
	 */
	private final Path dir_ = Paths.get("run", kCategory).toAbsolutePath();

	@BeforeAll
	static void openSession() throws Exception
	{
		ProcessSessions.assumeListening("cleanup process", 7081);
		try (FileReader reader = new FileReader("config/fmeserver.properties")) {
			props_.load(reader);
		}
		session_ = ProcessSessions.admin(7081);
		cleanup_ = session_.getCleanupManager();
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		if (session_ != null) {
			// Restores the default config even when a test that changed it failed before its own
			// reset ran.
			cleanup_.resetCleanupConfig();
			session_.close();
		}
	}

	@AfterEach
	void removeTasks() throws Exception
	{
		// getTasks(null) lists every category; the filter leaves the server's own tasks alone.
		// Emptying the category after each test lets every test reuse the name "files" without a
		// CONFLICT.
		for (IFMECleanupTask task : cleanup_.getTasks(null)) {
			if (task.getCategory().equals(kCategory)) {
				cleanup_.removeTask(kCategory, task.getName());
			}
		}
		if (Files.exists(dir_)) {
			try (var paths = Files.walk(dir_)) {
				// Reverse order puts children before their parents, so each folder is already
				// empty when its turn to be deleted comes.
				paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	private static Connection db() throws Exception
	{
		// Uses the same connection properties as the server, so direct queries see the rows the
		// server wrote.
		return DriverManager.getConnection(props_.getProperty("DB_JDBC_URL"), props_.getProperty("DB_USERNAME"),
				props_.getProperty("DB_PASSWORD"));
	}

	/**
	 * Returns column 1 of the first row. With INSERT or DELETE ... RETURNING it also runs the
	 * statement and returns the id it produced.
	 */
	private static long count(String sql, Object... args) throws Exception
	{
		try (Connection c = db(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// JDBC parameter indexes start at 1.
				s.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = s.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** A file under the test folder, last modified ageSeconds ago. */
	private Path file(String name, long ageSeconds) throws Exception
	{
		return aged(dir_.resolve(name), ageSeconds);
	}

	private static Path aged(Path file, long ageSeconds) throws Exception
	{
		Files.createDirectories(file.getParent());
		Files.writeString(file, file.getFileName().toString());
		// For example, an age of 2 * kDay = 172800 s sets the modification time 172,800,000 ms in
		// the past.
		Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - ageSeconds * 1000));
		return file;
	}

	private IFMEDeleteFileTask deleteFileTask(String name, String filter, long maxAge)
	{
		return cleanup_.createDeleteFileTask(kCategory, name, "files of " + name, cleanup_.createSpecificLocation(dir_.toString()),
				filter, maxAge);
	}

	/** The cleanup manager and worker the dispatcher builds, on their own connection pool. */
	private static CleanupManager manager(MessageLogger log) throws Exception
	{
		// A pool of its own built from the same properties, so the in-process manager works on the
		// server's database.
		FMEServerDBConnectionPool pool = new FMEServerDBConnectionPool(new FMEServerDBParms(props_));
		pool.init();
		return new CleanupManager(pool, log, log.getResourceBundle());
	}

	@Test
	void tasksAreAddedReadUpdatedAndRemoved() throws Exception
	{
		cleanup_.addTask(deleteFileTask("files", "ENDSWITH .tmp", 3600));
		cleanup_.addTask(cleanup_.createJobHistoryTask(kCategory, "jobs", "old job history", kDay));

		List<String> names = new ArrayList<>();
		for (IFMECleanupTask task : cleanup_.getTasks(null)) {
			if (task.getCategory().equals(kCategory)) {
				names.add(task.getName() + ":" + task.getType());
			}
		}
		// Checks both the listing order and the type names the two factory methods produce.
		assertEquals(List.of("files:DeleteFiles", "jobs:DeleteJobs"), names);
		IFMEDeleteFileTask read = (IFMEDeleteFileTask) cleanup_.getTask(kCategory, "files");
		assertEquals(dir_.toString(), read.getSource().getFullPath());
		assertEquals("ENDSWITH .tmp", read.getFileFilter());
		assertEquals(3600, read.getMaxFileAge());

		// The update matches the stored task by category and name and replaces its filter and max
		// age.
		cleanup_.updateTask(deleteFileTask("files", "ENDSWITH .log", 60));
		read = (IFMEDeleteFileTask) cleanup_.getTask(kCategory, "files");
		assertEquals("ENDSWITH .log", read.getFileFilter());
		assertEquals(60, read.getMaxFileAge());

		assertTrue(cleanup_.removeTask(kCategory, "files"));
		assertFalse(cleanup_.taskExists(kCategory, "files"));
		assertTrue(cleanup_.taskExists(kCategory, "jobs"));
		// Checks that the removal also reached the database table.
		assertEquals(0, count("SELECT count(*) FROM fme_cleanup_task WHERE category = ? AND name = ?", kCategory, "files"));
	}

	@Test
	void archiveTaskReadsBackItsDestinationsInOrder() throws Exception
	{
		List<String> paths = new ArrayList<>();
		List<IFMELocation> destinations = new ArrayList<>();
		// Twelve paths make string order (archive10 before archive2) differ from insertion order,
		// so the assertion catches destinations read back sorted as strings.
		for (int i = 0; i < 12; i++) {
			paths.add(dir_.resolve("archive" + i).toString());
			destinations.add(cleanup_.createSpecificLocation(paths.get(i)));
		}
		cleanup_.addTask(cleanup_.createArchiveJobHistoryTask(kCategory, "archive", "job history archive", destinations, true, kDay));
		List<String> read = new ArrayList<>();
		for (IFMELocation location : ((IFMEArchiveJobHistoryTask) cleanup_.getTask(kCategory, "archive")).getDestinations()) {
			read.add(location.getFullPath());
		}
		assertEquals(paths, read);
	}

	@Test
	void duplicateMissingAndIllegalTasksAreRefused() throws Exception
	{
		cleanup_.addTask(deleteFileTask("files", "", 3600));
		// A second task with the same name is refused even though its max age differs.
		FMEServerException e = assertThrows(FMEServerException.class, () -> cleanup_.addTask(deleteFileTask("files", "", 1)));
		assertEquals(FMEServerExceptionType.CONFLICT, e.getExceptionType());
		e = assertThrows(FMEServerException.class, () -> cleanup_.getTask(kCategory, "none"));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());
		e = assertThrows(FMEServerException.class, () -> cleanup_.removeTask(kCategory, "none"));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());
		// A slash in a task name is refused as unprocessable.
		e = assertThrows(FMEServerException.class, () -> cleanup_.addTask(deleteFileTask("a/b", "", 1)));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
	}

	@Test
	void configChangesMoveTheScheduleAndResetRestoresIt() throws Exception
	{
		cleanup_.updateCleanupConfig(cleanup_.createCleanupConfig(600, 7200, "", 5, 5, CleanupConfigOp.OR, "", 1, 1,
				CleanupConfigOp.AND));
		IFMECleanupConfig config = cleanup_.getCleanupConfig();
		assertEquals(600, config.getWatchInterval());
		assertEquals(7200, config.getTaskInterval());
		assertEquals(CleanupConfigOp.OR, config.getWarningOp());
		String interval = "SELECT repeat_interval FROM fme_qrtz_simple_triggers WHERE trigger_name = ?";
		// Intervals are set in seconds and stored by the scheduler in milliseconds: 7200 s becomes
		// 7,200,000.
		assertEquals(7200 * 1000, count(interval, "CleanupDoCleanup"));
		assertEquals(600 * 1000, count(interval, "CleanupDoResourceCheck"));

		// A task interval of 0 is refused, and the next assertion shows the earlier 7200 was kept.
		FMEServerException e = assertThrows(FMEServerException.class, () -> cleanup_.updateCleanupConfig(
				cleanup_.createCleanupConfig(600, 0, "", 5, 5, CleanupConfigOp.OR, "", 1, 1, CleanupConfigOp.AND)));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
		assertEquals(7200, cleanup_.getCleanupConfig().getTaskInterval());

		cleanup_.resetCleanupConfig();
		// The reset brings back a watch interval of 300 s and a task interval of one day, which is
		// 86,400,000 ms in the scheduler table.
		assertEquals(300, cleanup_.getCleanupConfig().getWatchInterval());
		assertEquals(kDay * 1000, count(interval, "CleanupDoCleanup"));
	}

	/** Waits up to 10 s until the file is gone. */
	private static boolean gone(Path file) throws Exception
	{
		// 100 polls of 100 ms give the 10 s limit.
		for (int i = 0; i < 100 && Files.exists(file); i++) {
			Thread.sleep(100);
		}
		return !Files.exists(file);
	}

	@Test
	void internalRunRemovesOldMatchingFilesAndResourceCheckAnswers() throws Exception
	{
		cleanup_.addTask(deleteFileTask("files", "ENDSWITH .tmp", 3600));
		Path oldTmp = file("old.tmp", 2 * kDay), newTmp = file("new.tmp", 0);
		HashMap<String, String> directives = new HashMap<>();
		// A session built with the cluster key, because the admin session is refused a direct run
		// (see runningACleanupNowIsForTheInternalUserOnly).
		try (IFMEServerSession internal = COM.elrolix.fmeserver.api.FMEServer.createServerSession()) {
			internal.init(FMEServerInternalSessionManager.getInternalInfo("localhost", 7081,
					props_.getProperty("SECURITY_FME_SERVER_CLUSTER"), directives), directives);
			internal.getCleanupManager().doCleanup();
			internal.getCleanupManager().doResourceCheck();
		}
		// old.tmp is two days old, past the 3600 s limit; new.tmp, at age 0, must survive.
		assertTrue(gone(oldTmp));
		assertTrue(Files.exists(newTmp));
	}

	@Test
	void scheduledCleanupRemovesOldMatchingFiles() throws Exception
	{
		cleanup_.addTask(deleteFileTask("files", "ENDSWITH .tmp", 3600));
		Path oldTmp = file("old.tmp", 2 * kDay), newTmp = file("new.tmp", 0);
		// the scheduler fires the cleanup every second
		cleanup_.updateCleanupConfig(cleanup_.createCleanupConfig(300, 1, "", 0, 0, CleanupConfigOp.AND, "", 0, 0,
				CleanupConfigOp.AND));
		// Resetting in finally keeps the one-second schedule from outliving the test when an
		// assertion fails.
		try {
			assertTrue(gone(oldTmp));
			assertTrue(Files.exists(newTmp));
		} finally {
			cleanup_.resetCleanupConfig();
		}
	}

	@Test
	void taskCountAndRunningMigrationJobsAnswer() throws Exception
	{
		cleanup_.addTask(deleteFileTask("files", "", 3600));
		assertEquals(cleanup_.getTasks(null).size(), cleanup_.getNumTasks(null));
		String running = "INSERT INTO fme_migration_job (job_type, content_type, date_started, status, request, user_id) "
				+ "SELECT 1, 0, now(), 1, '{}', useraccount_id FROM fme_useraccount WHERE name = 'admin' RETURNING job_id";
		// count returns the job_id from RETURNING; the job_type 1 inserted here is expected to
		// read back as EXPORT.
		long job = count(running);
		try {
			List<IFMEConfigurationMigrationJob> jobs = cleanup_.getRunningMigrationJobs();
			assertEquals(1, jobs.size());
			assertEquals(MigrationJobType.EXPORT, jobs.get(0).getType());
			assertEquals("admin", jobs.get(0).getUserName());
		} finally {
			// Removes the inserted job even when the assertions fail, so later runs still see
			// exactly one running job.
			count("DELETE FROM fme_migration_job WHERE job_id = ? RETURNING job_id", job);
		}
	}

	@Test
	void runningACleanupNowIsForTheInternalUserOnly()
	{
		// The admin session gets AUTHORIZATION for both direct runs.
		FMEServerException e = assertThrows(FMEServerException.class, () -> cleanup_.doCleanup());
		assertEquals(FMEServerExceptionType.AUTHORIZATION, e.getExceptionType());
		e = assertThrows(FMEServerException.class, () -> cleanup_.doResourceCheck());
		assertEquals(FMEServerExceptionType.AUTHORIZATION, e.getExceptionType());
	}

	@Test
	void workerDeletesOldMatchingFilesAndOldJobHistory() throws Exception
	{
		cleanup_.addTask(deleteFileTask("files", "ENDSWITH .tmp", 3600));
		cleanup_.addTask(cleanup_.createJobHistoryTask(kCategory, "jobs", "old job history", kDay));
		Path oldTmp = file("old.tmp", 2 * kDay), newTmp = file("new.tmp", 0), oldLog = file("old.log", 2 * kDay);
		// After the run, the folder sub must be gone together with the only file in it.
		Path nested = file("sub/old.tmp", 2 * kDay);
		// the System tasks of cleanupTaskDefs.xml: .log files older than a week in run/logs, any file in run/results
		Path oldSysLog = aged(Path.of("run/logs", kCategory + ".log"), 8 * kDay), oldTxt = aged(Path.of("run/logs", kCategory + ".txt"), 8 * kDay);
		Path newSysLog = aged(Path.of("run/logs", kCategory + "-new.log"), 0), oldResult = aged(Path.of("run/results", kCategory), 8 * kDay);
		// Ids above nine billion plus a time-based offset (0 to 999,999) keep clear of other job
		// rows; newJob is the next id.
		long oldJob = 9_000_000_000L + System.currentTimeMillis() % 1_000_000, newJob = oldJob + 1;
		// Status 7 with date_finished 172800 s ago for oldJob and now for newJob, on either side
		// of the one-day job history limit.
		try (Connection c = db(); PreparedStatement s = c.prepareStatement(
				"INSERT INTO fme_job_history (job_id, date_finished, job_status) VALUES (?, now() - ? * interval '1 second', 7)")) {
			s.setLong(1, oldJob);
			s.setLong(2, 2 * kDay);
			s.executeUpdate();
			s.setLong(1, newJob);
			s.setLong(2, 0);
			s.executeUpdate();
		}

		MessageLogger log = new MessageLogger(null, "fmeserver", Locale.ENGLISH, null);
		// Runs the worker directly instead of waiting for the scheduler, so the checks below can
		// follow at once.
		new CleanupWorker(log, manager(log)).doCleanup();

		assertFalse(Files.exists(oldTmp));
		assertFalse(Files.exists(nested.getParent()));
		assertTrue(Files.exists(newTmp));
		assertTrue(Files.exists(oldLog));
		assertFalse(Files.exists(oldSysLog));
		assertFalse(Files.exists(oldResult));
		// deleteIfExists both proves that the .txt file and the new .log file were kept and
		// removes them from the shared run/logs.
		assertTrue(Files.deleteIfExists(oldTxt));
		assertTrue(Files.deleteIfExists(newSysLog));
		String job = "SELECT count(*) FROM fme_job_history WHERE job_id = ?";
		assertEquals(0, count(job, oldJob));
		assertEquals(1, count(job, newJob));
		// Only newJob is left to delete, since the worker already removed oldJob.
		try (Connection c = db(); PreparedStatement s = c.prepareStatement("DELETE FROM fme_job_history WHERE job_id = ?")) {
			s.setLong(1, newJob);
			s.executeUpdate();
		}
	}

	@Test
	void workerCleansTheFolderBehindARelativeSourceLink() throws Exception
	{
		Path old = file("real/old.tmp", 2 * kDay);
		// The relative target "real" is resolved against the folder of the link, so the link
		// points to dir_/real.
		Path link = Files.createSymbolicLink(dir_.resolve("link"), Paths.get("real"));
		cleanup_.addTask(cleanup_.createDeleteFileTask(kCategory, "linked", "files behind a link",
				cleanup_.createSpecificLocation(link.toString()), "", 3600));

		MessageLogger log = new MessageLogger(null, "fmeserver", Locale.ENGLISH, null);
		new CleanupWorker(log, manager(log)).doCleanup();

		assertFalse(Files.exists(old));
	}

	@Test
	void criticalDiskSpaceDeletesEveryMatchingFile() throws Exception
	{
		// A one-day max age would keep the new files under a normal run, so the deletion below is
		// due only to the alarm.
		cleanup_.addTask(deleteFileTask("files", "ENDSWITH .tmp", kDay));
		Path newTmp = file("new.tmp", 0), newLog = file("new.log", 0);
		MessageLogger log = new MessageLogger(null, "fmeserver", Locale.ENGLISH, null);
		CleanupManager manager = manager(log);
		CleanupResourceChecker checker = new CleanupResourceChecker(log, manager, null, new CleanupWorker(log, manager));
		// the other file tasks (System: run/logs, run/results) are off while the alarm below deletes every matching file
		List<IFMECleanupTask> others = new ArrayList<>();
		for (IFMECleanupTask task : cleanup_.getTasks(null)) {
			// Other enabled file tasks are switched off so the alarm leaves the System folders
			// alone; finally turns them back on.
			if (!task.getCategory().equals(kCategory) && task instanceof IFMEDeleteFileTask && task.getIsEnabled()) {
				task.setIsEnabled(false);
				cleanup_.updateTask(task);
				others.add(task);
			}
		}
		try {
			// no alarm while the minimums are 0 GB and 0 percent
			cleanup_.updateCleanupConfig(cleanup_.createCleanupConfig(300, kDay, "", 0, 0, CleanupConfigOp.AND, "", 0, 0,
					CleanupConfigOp.AND));
			// With 0 minimums, free space is never below the limit, so nothing is deleted.
			checker.doResourceCheck();
			assertTrue(Files.exists(newTmp));

			// any free space at all is below a critical minimum of a million GB or 100 percent
			cleanup_.updateCleanupConfig(cleanup_.createCleanupConfig(300, kDay, "", 0, 0, CleanupConfigOp.AND, "", 1_000_000, 100,
					CleanupConfigOp.OR));
			// With OR, either a million GB or 100 percent trips the alarm. new.tmp goes despite
			// its age of 0, while new.log stays because it does not match the filter.
			checker.doResourceCheck();
			assertFalse(Files.exists(newTmp));
			assertTrue(Files.exists(newLog));
		} finally {
			cleanup_.resetCleanupConfig();
			for (IFMECleanupTask task : others) {
				task.setIsEnabled(true);
				cleanup_.updateTask(task);
			}
		}
	}
}
