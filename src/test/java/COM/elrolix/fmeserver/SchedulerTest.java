/*
 * Runs the scheduler's task requests end to end as admin, checking both what the schedule manager
 * returns and the Quartz rows read over JDBC with the credentials from
 * config/fmeserver.properties. openSessions must run first: it loads those properties, creates a
 * repository holding hello.fmw through a short core session, and builds the one transformation
 * request that every run-workspace task reuses. Run-workspace tasks share the per-run category, so
 * closeSession can remove leftovers by prefix. Notification tasks use random UUID categories
 * instead and remove themselves.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.schedule.IFMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMENotificationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;

/**
 * The scheduler's task requests through the client API's schedule manager as admin, against the
 * scheduler on localhost:7073 (or -Dscheduler.port) and the core on 7071, with the Quartz rows read
 * back from the database. Skipped when nothing listens.
 */
class SchedulerTest
{
	/**
	 * The timestamp suffix makes the category unique per run, so earlier runs' rows cannot match
	 * the Quartz queries and the prefix cleanup touches only this run's tasks.
	 */
	private static final String kCategory = "sched" + System.currentTimeMillis();
	/**
	 * One hour ahead, so tasks started with it do not fire while a test runs; tests that need
	 * firing pass new Date() instead.
	 */
	private static final Date kStart = new Date(System.currentTimeMillis() + 3_600_000L);
	private static IFMEServerSession session_;
	private static IFMEScheduleManager schedules_;
	private static IFMETransformationRequest request_;
	/**
	 * Loaded in openSessions; query takes the JDBC URL, user and password from it.
	 */
	private static Properties props_ = new Properties();
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void openSessions() throws Exception
	{
		// Integer.getInteger reads the system property scheduler.port and falls back to 7073 when
		// it is absent or not a number.
		int port = Integer.getInteger("scheduler.port", 7073);
		ProcessSessions.assumeListening("scheduler", port);
		ProcessSessions.assumeListening("core", 7071);
		// The core session is needed only to create the repository and is closed when the block
		// ends.
		try (FileReader in = new FileReader("config/fmeserver.properties");
				IFMEServerSession core = ProcessSessions.admin(7071)) {
			props_.load(in);
			// The request built below names this repository and hello.fmw, so the repository must
			// exist before any task is scheduled.
			ProcessSessions.repositoryWithWorkspace(core, kCategory + "-rep", tmp_);
		}
		session_ = ProcessSessions.admin(port);
		schedules_ = session_.getScheduleManager();
		request_ = session_.createTransformationRequest("JOB_SUBMITTER_SERVICE", kCategory + "-rep", "hello.fmw");
		// The cron test reads this value back from the stored task to show that published
		// parameters survive storage.
		request_.setPublishedParameter("GREETING", "hi");
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		// Stays null when setup stopped before the session was opened, and then there is nothing
		// to clean.
		if (session_ != null) {
			// The prefix check limits removal to this run's run-workspace tasks.
			for (IFMETask task : schedules_.getTasks(null)) {
				if (task.getTaskConfig().getCategory().startsWith(kCategory)) {
					schedules_.removeTask(task.getTaskConfig().getCategory(), task.getTaskConfig().getName());
				}
			}
			session_.close();
		}
	}

	/**
	 * Every run-workspace task gets the shared category, the description CI and the same request_.
	 */
	private static void schedule(String name, IFMETrigger trigger, boolean enabled) throws FMEServerException
	{
		schedules_.scheduleTask(schedules_.createTask(
				schedules_.createTransformationTaskConfig(kCategory, name, "CI", request_), trigger, enabled, null));
	}

	/**
	 * Binds the category to the first placeholder and the name to the second, so the SQL must ask
	 * for group before name.
	 */
	private static String quartz(String sql, String name) throws Exception
	{
		return query(sql, kCategory, name);
	}

	/**
	 * Opens a fresh connection per call and returns the first column of the first row, or null
	 * when no row matches; tests use that null to show a row is absent.
	 */
	private static String query(String sql, String first, String second) throws Exception
	{
		try (Connection c = DriverManager.getConnection(props_.getProperty("DB_JDBC_URL"), props_.getProperty("DB_USERNAME"),
				props_.getProperty("DB_PASSWORD")); PreparedStatement s = c.prepareStatement(sql)) {
			s.setString(1, first);
			s.setString(2, second);
			try (ResultSet rs = s.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static String cronRow(String name) throws Exception
	{
		// Null when the task has no cron trigger row, for example while it is disabled or after it
		// is refused.
		return quartz("SELECT cron_expression FROM fme_qrtz_cron_triggers WHERE trigger_group = ? AND trigger_name = ?", name);
	}

	@Test
	void cronTaskIsStoredInQuartzAndFollowsUpdatesAndRemoval() throws Exception
	{
		// Quartz cron fields start with seconds, so this fires at 03:00:00 every day, which is
		// after kStart.
		schedule("cron", schedules_.createCronTrigger(kStart, null, "0 0 3 * * ?"), true);
		IFMETask task = schedules_.getTask(kCategory, "cron");
		assertEquals("hi", ((IFMETransformationTaskConfig) task.getTaskConfig()).getTransformationRequest()
				.getPublishedParameters().get("GREETING"));
		assertEquals("0 0 3 * * ?", cronRow("cron"));

		// Updating with a new task under the same name replaces the trigger, and both the API and
		// the row must show the new expression.
		schedules_.updateTask(schedules_.createTask(schedules_.createTransformationTaskConfig(kCategory, "cron", "CI", request_),
				schedules_.createCronTrigger(kStart, null, "0 30 4 * * ?"), true, null));
		assertEquals("0 30 4 * * ?", ((IFMECronTrigger) schedules_.getTask(kCategory, "cron").getTrigger()).getCronExpression());
		assertEquals("0 30 4 * * ?", cronRow("cron"));

		task = schedules_.getTask(kCategory, "cron");
		FMETask tagged = (FMETask) task;
		tagged.setTags(List.of("nightly"));
		// Setting the tags to their own getter's result must leave the list unchanged.
		tagged.setTags(tagged.getTags());
		assertEquals(List.of("nightly"), tagged.getTags());
		// Disabling keeps the task but removes its Quartz cron row, as the asserts below check.
		task.setIsEnabled(false);
		schedules_.updateTask(task);
		assertFalse(schedules_.getTask(kCategory, "cron").getIsEnabled());
		assertNull(cronRow("cron"));

		assertTrue(schedules_.removeTask(kCategory, "cron"));
		assertFalse(schedules_.taskExists(kCategory, "cron"));
		String job = "SELECT job_name FROM fme_qrtz_job_details WHERE job_group = ? AND job_name = ?";
		// Removing the task also deletes its Quartz job row.
		assertNull(quartz(job, "cron"));
	}

	@Test
	void intervalTaskKeepsItsDatesAndIsForecast() throws Exception
	{
		// The long literal keeps the product exact: 30 × 86,400,000 = 2,592,000,000, which would
		// overflow an int.
		Date end = new Date(kStart.getTime() + 30L * 86_400_000L);
		schedule("every", schedules_.createDateIntervalTrigger(kStart, end, IFMEDateIntervalTrigger.IntervalUnit.HOUR, 2), true);
		// This task is created disabled, so it should get no Quartz trigger row.
		schedule("off", schedules_.createCronTrigger(kStart, null, "0 0 * * * ?"), false);
		IFMEDateIntervalTrigger trigger = (IFMEDateIntervalTrigger) schedules_.getTask(kCategory, "every").getTrigger();
		assertEquals(IFMEDateIntervalTrigger.IntervalUnit.HOUR, trigger.getIntervalUnit());
		assertEquals(2, trigger.getRepeatInterval());
		// Compared in whole seconds, so precision lost below a second in storage does not fail the
		// test.
		assertEquals(end.getTime() / 1000, trigger.getEndTime().getTime() / 1000);
		String type = "SELECT trigger_type FROM fme_qrtz_triggers WHERE trigger_group = ? AND trigger_name = ?";
		// CAL_INT is Quartz's type for calendar-interval triggers.
		assertEquals("CAL_INT", quartz(type, "every"));
		assertNull(quartz(type, "off"));

		// A task with no Quartz trigger (here the disabled one) counts as no load.
		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
		assertNotNull(schedules_.getIntervalTaskLoad(now, now.plusDays(1), 60));
		assertNotNull(schedules_.getMonthlyTaskLoad(now.getYear(), now.getMonthValue(), 0));
		// Month 13 is out of range and must be refused as unprocessable.
		FMEServerException e = assertThrows(FMEServerException.class, () -> schedules_.getMonthlyTaskLoad(2026, 13, 0));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
	}

	@Test
	void notificationTaskKeepsItsTopicsAndRunsNowWhenAsked() throws Exception
	{
		// A notification task's category is the id of the automation it belongs to.
		String category = UUID.randomUUID().toString();
		// Topics, logging mode and the user name go into the notification config; the trigger is
		// an hour away, so nothing fires yet.
		schedules_.scheduleTask(schedules_.createTask(schedules_.createNotificationTaskConfig(category, "note", "CI",
				List.of(kCategory + "-topic"), FMEAutomationLoggingMode.FILE, null, "admin"),
				schedules_.createCronTrigger(kStart, null, "0 15 * * * ?"), true, null));
		IFMETask task = schedules_.getTask(category, "note");
		assertEquals(List.of(kCategory + "-topic"), ((IFMENotificationTaskConfig) task.getTaskConfig()).getTopics());
		assertEquals(FMEAutomationLoggingMode.FILE, ((IFMENotificationTaskConfig) task.getTaskConfig()).getLoggingMode());
		assertTrue(schedules_.getTaskCategories(null).contains(category));
		// Runs asynchronously through an internal session; the request itself is accepted.
		schedules_.triggerSchedule(category, "note", "admin", task.getUserID());
		// An unknown task name must be refused as not found rather than ignored.
		FMEServerException e = assertThrows(FMEServerException.class,
				() -> schedules_.triggerSchedule(category, "none", "admin", task.getUserID()));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());
		assertTrue(schedules_.removeTask(category, "note"));
	}

	/** The ids of the queued jobs of the test's workspace, waiting up to 10 s for more than known of them. */
	private static List<Long> queuedJobs(IFMEServerSession core, int known) throws Exception
	{
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			// Cleared on each pass, so the list is a fresh snapshot of the queue and not an
			// accumulation of repeats.
			ids.clear();
			for (IFMEJob job : core.getTransformationManager().getQueuedJobs(null)) {
				if ((kCategory + "-rep").equals(job.getRepositoryName()) && "hello.fmw".equals(job.getWorkspaceName())) {
					ids.add(job.getID());
				}
			}
			// Stops as soon as a new job appears; after the last poll it returns whatever it
			// found, and the caller's asserts judge the result.
			if (ids.size() > known) {
				break;
			}
			Thread.sleep(100);
		}
		return ids;
	}

	@Test
	void runWorkspaceTaskQueuesItsJobWhenFiredAndWhenTriggered() throws Exception
	{
		try (IFMEServerSession core = ProcessSessions.admin(7071)) {
			schedule("now", schedules_.createCronTrigger(kStart, null, "0 0 3 * * ?"), true);
			// The trigger time is an hour away, so this manual trigger is the only source of the
			// single queued job checked next.
			schedules_.triggerSchedule(kCategory, "now", "admin", schedules_.getTask(kCategory, "now").getUserID());
			assertEquals(1, queuedJobs(core, 0).size());

			// Fires every second from now, adding jobs beyond the manually triggered one.
			schedule("fires", schedules_.createCronTrigger(new Date(), null, "* * * * * ?"), true);
			List<Long> all = queuedJobs(core, 1);
			// The job's source, read from its row and shown by the schedule's name, as schedules are addressed.
			IFMEJob fired = core.getTransformationManager().getJob(all.get(all.size() - 1));
			// Removed before the asserts so that it stops queueing jobs even when a check fails.
			assertTrue(schedules_.removeTask(kCategory, "fires"));
			assertEquals("SCHEDULES " + kCategory + "/fires", fired.getSourceType() + " " + fired.getSourceName());
			// More than one job shows that the timed firing added to the manual one.
			assertTrue(all.size() > 1, all::toString);
			// Aborts every queued job of the workspace so none stays in the core's queue.
			for (long id : all) {
				core.getTransformationManager().abortJob(id);
			}
		}
	}

	@Test
	void notificationTaskPublishesWhenFired() throws Exception
	{
		String category = UUID.randomUUID().toString();
		schedules_.scheduleTask(schedules_.createTask(schedules_.createNotificationTaskConfig(category, "fires", "CI",
				List.of(kCategory + "-topic"), FMEAutomationLoggingMode.DB, null, "admin"),
				schedules_.createCronTrigger(new Date(), null, "* * * * * ?"), true, null));
		// Logged to the automation's log once the notifier has taken the notification (406446).
		String logged = null;
		// Polls for up to 100 × 100 ms; the ?::uuid cast lets the category string match the uuid
		// column.
		for (int i = 0; i < 100 && logged == null; i++) {
			Thread.sleep(100);
			logged = query("SELECT message FROM fme_automation_log WHERE automation_id = ?::uuid AND message LIKE ?", category, "%406446%");
		}
		// Removed before the assert so the every-second task stops firing even when no log line
		// was found.
		assertTrue(schedules_.removeTask(category, "fires"));
		assertNotNull(logged);
	}

	@Test
	void badCronAndPastEndAreRefusedAndLeaveNoRows() throws Exception
	{
		// Hour 25 is out of range, and the error message must quote the expression it refused.
		FMEServerException e = assertThrows(FMEServerException.class,
				() -> schedule("badcron", schedules_.createCronTrigger(kStart, null, "0 0 25 * * ?"), true));
		assertTrue(e.getMessage().contains("0 0 25 * * ?"), e::getMessage);
		assertFalse(schedules_.taskExists(kCategory, "badcron"));
		// The refused task leaves neither a task nor a cron row.
		assertNull(cronRow("badcron"));

		e = assertThrows(FMEServerException.class,
				() -> schedule("past", schedules_.createCronTrigger(new Date(0), new Date(1000), "0 0 3 * * ?"), true));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
		assertFalse(schedules_.taskExists(kCategory, "past"));
	}

	@Test
	void schedulerOnlyRequestsAreForTheInternalUser() throws Exception
	{
		schedule("internal", schedules_.createCronTrigger(kStart, null, "0 0 3 * * ?"), true);
		IFMETask task = schedules_.getTask(kCategory, "internal");
		List<FMEServerException> refused = new ArrayList<>();
		// An admin session is refused with AUTHORIZATION for each of these three calls.
		refused.add(assertThrows(FMEServerException.class, () -> schedules_.addToScheduler(task)));
		refused.add(assertThrows(FMEServerException.class, () -> schedules_.removeFromScheduler(kCategory, "internal")));
		refused.add(assertThrows(FMEServerException.class, () -> schedules_.updateLastTriggered(UUID.randomUUID())));
		for (FMEServerException e : refused) {
			assertEquals(FMEServerExceptionType.AUTHORIZATION, e.getExceptionType());
		}
		// The cron row is unchanged, so the refused removeFromScheduler left the trigger in place.
		assertEquals("0 0 3 * * ?", cronRow("internal"));
	}
}
