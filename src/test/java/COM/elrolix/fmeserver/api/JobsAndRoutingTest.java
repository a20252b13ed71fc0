/*
 * Runs against a live core on localhost:7071 after ProcessSessions.assumeListening checks it, and
 * in one test also against Redis on port 6379. A single admin session, opened before all tests and
 * closed after them, is shared through session_. Each test makes its own repositories and tags
 * named from kUnique and submits hello.fmw jobs through submit, then reads routing back with
 * jobTag.
 */
package COM.elrolix.fmeserver.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.ProcessSessions;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;

/**
 * Job submission, lists and routing tags of the core (localhost:7071, as admin): the default tag, tags
 * that route a repository's jobs, and the checks on job list and abort requests.
 */
class JobsAndRoutingTest
{
	/**
	 * The timestamp suffix keeps repository and tag names from colliding with those left on the
	 * server by earlier runs.
	 */
	private static final String kUnique = "jr" + System.currentTimeMillis();
	private static IFMEServerSession session_;
	/**
	 * Static, so one directory serves the whole class; it is passed to repositoryWithWorkspace.
	 */
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void openSession() throws Exception
	{
		ProcessSessions.assumeListening("core", 7071);
		session_ = ProcessSessions.admin(7071);
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		// Null when openSession stopped before the session was made.
		if (session_ != null) {
			session_.close();
		}
	}

	private static String repositoryWithWorkspace(String name) throws Exception
	{
		return ProcessSessions.repositoryWithWorkspace(session_, name, tmp_);
	}

	private static long submit(String repository, String tag) throws Exception
	{
		IFMETransformationRequest request = session_.createTransformationRequest("JOB_SUBMITTER_SERVICE", repository, "hello.fmw");
		// A null tag leaves the directive unset, so the server chooses the routing, which the
		// default-tag and repository-routing tests depend on.
		if (tag != null) {
			request.setTMDirective("tag", tag);
		}
		return session_.getTransformationManager().submitJob(request);
	}

	private static Object jobTag(long id) throws Exception
	{
		// Reads the tag from the job as the server now stores it; the routing test shows this
		// value can change after submission when a tag is removed.
		return session_.getTransformationManager().getJob(id).getTransformationRequest().getTMDirective("tag");
	}

	@Test
	void submittedJobKeepsParametersTagAndPriority() throws Exception
	{
		String repo = repositoryWithWorkspace(kUnique + "-sub");
		String tag = kUnique + "-subtag";
		session_.getJobRouterManager().createTag(new FMEJobRouterTag(tag, "CI", FMEJobRouterTagType.STANDARD_SYSTEM));
		IFMETransformationRequest request = session_.createTransformationRequest("JOB_SUBMITTER_SERVICE", repo, "hello.fmw");
		request.setPublishedParameter("Greeting", "hi there");
		request.setTMDirective("tag", tag);
		request.setTMDirective("priority", "42");
		long id = session_.getTransformationManager().submitJob(request);
		IFMETransformationRequest stored = session_.getTransformationManager().getJob(id).getTransformationRequest();
		assertEquals("hi there", stored.getPublishedParameter("Greeting"));
		assertEquals(tag, stored.getTMDirective("tag"));
		// getTMDirective returns an Object, so comparing its string form avoids depending on the
		// runtime type the server gives back.
		assertEquals("42", String.valueOf(stored.getTMDirective("priority")));

		Map<String, String> exclude = new HashMap<>();
		// With this directive the listing omits published parameters, so the job found by id has
		// an empty parameter map even though one was set above.
		exclude.put("JOB_EXCLUDE_PUB_PARAMS", "true");
		// orElseThrow fails the test with NoSuchElementException if the job is no longer queued
		// when the list is read.
		IFMEJob listed = session_.getTransformationManager().getQueuedJobs(exclude).stream().filter(j -> j.getID() == id).findFirst().orElseThrow();
		assertTrue(listed.getTransformationRequest().getPublishedParameters().isEmpty());
	}

	@Test
	void defaultTagExistsAndTakesUntaggedJobs() throws Exception
	{
		IFMEJobRouterManager router = session_.getJobRouterManager();
		IFMEJobRouterTag defaultTag = router.getDefaultTag();
		assertNotNull(defaultTag);
		assertEquals("Default", defaultTag.getName());
		assertTrue(defaultTag.isDefaultTag());
		long id = submit(repositoryWithWorkspace(kUnique + "-def"), null);
		assertEquals("Default", jobTag(id));
		// The cast requires the session returned by ProcessSessions.admin to be an
		// FMEServerBaseSession, whose channel is used to send a raw TM_GET_JOB_METRICS request.
		IFMEServerChannel channel = ((FMEServerBaseSession) session_).channel_;
		String metrics = channel.genericRequest(channel.createRequestMessage("TM_GET_JOB_METRICS")).getString();
		assertTrue(metrics.contains("queuename=\"Default\""), metrics);
	}

	@Test
	void tagReadsBackItsDescriptionAndUpdates() throws Exception
	{
		IFMEJobRouterManager router = session_.getJobRouterManager();
		String tag = kUnique + "-desc";
		router.createTag(new FMEJobRouterTag(tag, "first", FMEJobRouterTagType.STANDARD_SYSTEM));
		assertEquals("first", router.getTag(tag).getDescription());
		router.updateTag(new FMEJobRouterTag(tag, "second", FMEJobRouterTagType.STANDARD_SYSTEM));
		assertEquals("second", router.getTag(tag).getDescription());
	}

	@Test
	void repositoryOfATagRoutesItsJobsAndGoesToDefaultWhenTheTagIsRemoved() throws Exception
	{
		IFMEJobRouterManager router = session_.getJobRouterManager();
		String repo = repositoryWithWorkspace(kUnique + "-route");
		String tag = kUnique + "-route";
		List<String> repos = new ArrayList<>(List.of(repo));
		// The second list links the repository to the tag; the next assertion relies on that link
		// routing an untagged job from this repository.
		router.createTag(new FMEJobRouterTag(tag, "CI", new ArrayList<String>(), repos));
		try {
			long id = submit(repo, null);
			assertEquals(tag, jobTag(id));

			// With these flags the test expects the tag's repository to move to the default tag
			// and its queued job to move with it.
			assertTrue(router.removeTag(tag, false, true));
			assertTrue(router.getDefaultTag().getRepositoryAssociations().contains(repo));
			assertEquals("Default", jobTag(id));
		} finally {
			// A routing rule left behind would be evaluated for every later submission.
			if (router.tagExists(tag)) {
				// Runs only when the removal above failed or was never reached.
				router.removeTag(tag, false, false);
			}
		}
	}

	@Test
	void defaultTagCannotBeRemoved()
	{
		FMEServerException e = assertThrows(FMEServerException.class, () -> session_.getJobRouterManager().removeTag("Default"));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
	}

	@Test
	void jobListsPageAndCheckTheirFilters() throws Exception
	{
		String repo = repositoryWithWorkspace(kUnique + "-page");
		submit(repo, null);
		submit(repo, null);
		IFMETransformationManager jobs = session_.getTransformationManager();
		Map<String, String> page = new HashMap<>();
		// With two jobs just queued, "1 1" must still yield exactly one job, which shows the limit
		// pages the list.
		page.put("JOB_LIMIT", "1 1");
		assertEquals(1, jobs.getQueuedJobs(page).size());

		Map<String, String> noStatus = new HashMap<>();
		noStatus.put("REPOSITORY", repo);
		// A count filtered by repository alone, with no status directive, is refused as
		// unprocessable.
		FMEServerException e = assertThrows(FMEServerException.class, () -> jobs.getNumJobs(noStatus));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
	}

	/** A list query without a JOB_LIMIT takes a map the caller cannot change. */
	@Test
	void jobListTakesAFixedMapWithoutALimit() throws Exception
	{
		submit(repositoryWithWorkspace(kUnique + "-fixed"), null);
		// Map.of is immutable, so any attempt by getQueuedJobs to add entries to it would throw
		// UnsupportedOperationException.
		assertFalse(session_.getTransformationManager().getQueuedJobs(Map.of()).isEmpty());
	}

	@Test
	void abortTakesOnlyUpperCaseCategories() throws Exception
	{
		long id = submit(repositoryWithWorkspace(kUnique + "-abort"), null);
		IFMETransformationManager jobs = session_.getTransformationManager();
		Map<String, String> lower = new HashMap<>();
		lower.put("JOB_IDS", String.valueOf(id));
		// A lower-case category is refused, and the status check after it shows the job is still
		// queued, so nothing was aborted.
		lower.put("JOB_CATEGORY", "queued");
		FMEServerException e = assertThrows(FMEServerException.class, () -> jobs.abortJobs(lower));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
		assertEquals(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED, jobs.getJob(id).getJobStatus());

		lower.put("JOB_CATEGORY", "QUEUED");
		jobs.abortJobs(lower);
		assertEquals(IFMEServerAPIConstants.FMEServerJobStatus.ABORTED, jobs.getJob(id).getJobStatus());
	}

	@Test
	void jobLogIsFetchedFromTheLogDirectory() throws Exception
	{
		File logs = new File("run/logs");
		org.junit.jupiter.api.Assumptions.assumeTrue(logs.isDirectory(), "no run/logs here");
		// The id falls between 900000000 and 999999999: a clock reading ending in 12345678 gives
		// 912345678.
		long id = 900000000L + System.currentTimeMillis() % 100000000L;
		File log = new File(logs, FMEServerUtils.getLogFileNameFromJobID(id));
		Files.writeString(log.toPath(), "line one\n");
		try {
			IFMELogManager logManager = session_.getLogManager();
			assertTrue(logManager.logFileExists(id));
			// Nine is the byte length of "line one\n": eight characters plus the newline.
			assertEquals(9, logManager.getLogFileInfo(id).getSize());
			File fetched = tmp_.resolve("fetched.log").toFile();
			assertTrue(logManager.getLogFile(id, fetched.getPath()));
			assertEquals("line one\n", Files.readString(fetched.toPath()));
			// No log was written for the next id, so the expected answer is null rather than an
			// exception.
			assertNull(logManager.getLogFileInfo(id + 1));
		} finally {
			// Deleted even when an assertion fails, so run/logs is left as it was found.
			log.delete();
		}
	}

	/** The client sends the engine and the tag in the order the interface declares them. */
	@Test
	void engineIsAssignedExclusivelyToATag() throws Exception
	{
		IFMEJobRouterManager router = session_.getJobRouterManager();
		String tag = kUnique + "-excl", engine = kUnique + "-engine";
		router.createTag(new FMEJobRouterTag(tag, "CI", FMEJobRouterTagType.STANDARD_SYSTEM));
		try {
			// The engine name was just made up, and the assertion expects the assignment to
			// succeed anyway.
			assertTrue(router.assignEngineExclusivelyToTag(engine, tag));
			assertEquals(List.of(engine), router.getTag(tag).getEngineAssociations());
		} finally {
			router.removeTag(tag, false, false);
		}
	}

	/** Aborting one user's queued jobs leaves the other jobs of a queue in their order. */
	@Test
	void abortingAUsersQueuedJobsKeepsTheQueueOrder() throws Exception
	{
		String repo = repositoryWithWorkspace(kUnique + "-order");
		String tag = kUnique + "-order";
		session_.getJobRouterManager().createTag(new FMEJobRouterTag(tag, "CI", FMEJobRouterTagType.STANDARD_SYSTEM));
		// Three jobs go onto the new tag, so its queue holds exactly those three.
		for (int i = 0; i < 3; i++) {
			submit(repo, tag);
		}
		// Reads the tag's queue straight from Redis, where it is a list keyed by the tag name.
		try (redis.clients.jedis.Jedis redis = new redis.clients.jedis.Jedis("localhost", 6379)) {
			redis.auth("fmeserver");
			List<String> before = redis.lrange(tag, 0, -1);
			assertEquals(3, before.size());
			Map<String, String> guest = new HashMap<>();
			guest.put("JOB_USER", "guest");
			guest.put("JOB_CATEGORY", "QUEUED");
			// All three jobs were submitted by admin, so an abort filtered to the user guest must
			// leave the list unchanged, order included.
			session_.getTransformationManager().abortJobs(guest);
			assertEquals(before, redis.lrange(tag, 0, -1));
		}
	}
}
