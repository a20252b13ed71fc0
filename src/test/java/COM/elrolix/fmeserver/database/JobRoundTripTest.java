/*
 * Follows a job from the queue into the job history. queueJob inserts a queued row, whose retry
 * count and status are then updated. The same id is written to the history and deleted from the
 * queue, after which countJobs sees it as a success instead of pulled. queueJob and countJobs are
 * also used by FilterPagingTest.
 */
package COM.elrolix.fmeserver.database;

import static COM.elrolix.fmeserver.database.DBTestSupport.tx;
import static COM.elrolix.fmeserver.database.DBTestSupport.txb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.api.IFMETransformationRequest.ResultMode;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A job through the queue (fme_jobs) into the job history, and back out. */
class JobRoundTripTest {
	private final String repo = DBTestSupport.unique("jobrepo");
	/**
	 * Stays -1 until a job is queued, so cleanup after an early failure deletes by -1.
	 */
	private long jobId = -1;

	@AfterEach
	void cleanUp() throws Exception {
		// The single pipe runs both deletes, since the job may sit in either table when a test
		// stops part way.
		tx(db -> db.deleteJobFromQueuedJobs(jobId) | db.deleteCompletedJobsByID(jobId));
	}

	/**
	 * Reads the generated id right after the insert on the same access object, so no other insert
	 * may come between them.
	 */
	static long queueJob(FMEServerDBAccess db, String repo, int status) throws Exception {
		db.insertJob(new Date(), null, null, status, "d", 0, "kw", "<request/>", 100, 1L, 0, 0, false, "Default",
			null, "", "", 0, "", "", "", null, null, ResultMode.DEFAULT, "", "ctx", repo, "ws.fmw", "REST", "src",
			"STANDARD", 0, 0, 0, -1, 0, 0, 0, null, null);
		return db.getJobsLastInsertID();
	}

	/**
	 * Returns the count from the first column of the row getNumJobs yields.
	 */
	static long countJobs(FMEServerDBAccess db, Map<String, String> filter) throws Exception {
		try (ResultSet rs = db.getNumJobs(filter)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void queuedJobMovesToHistoryAndIsDeleted() throws Exception {
		jobId = tx(db -> queueJob(db, repo, 2));
		// Status 11 set here is what the PULLED filter below counts.
		assertTrue(txb(db -> db.updateQueuedJobNumRetries(jobId, 3, 11)));
		tx(db -> {
			try (ResultSet rs = db.getQueuedJob(jobId)) {
				assertTrue(rs.next());
				assertEquals(3, rs.getInt("num_retries"));
				assertEquals(11, rs.getInt("job_status"));
				assertEquals(repo, rs.getString("repository_name"));
			}
			return null;
		});

		Map<String, String> pulled = new HashMap<>();
		pulled.put("JOB_STATUS", "PULLED");
		pulled.put("JOB_REPOSITORY", repo);
		assertEquals(1, (long) tx(db -> countJobs(db, pulled)));

		// The queue row is deleted only when the history insert returns true. Status 8 is what the
		// SUCCESS filter counts.
		tx(db -> db.insertCompletedJob(jobId, new Date(), new Date(), new Date(), 8, "d", 3, "kw", "<request/>", 100,
			1L, 0, 0, false, "Default", null, "", "done", 0, "", "engine1", "host1", null, ResultMode.DEFAULT, "",
			"ctx", repo, "ws.fmw", "REST", "src", "STANDARD", 5, 4, 3, 10, 1, 0, null, null, null)
			&& db.deleteJobFromQueuedJobs(jobId));

		Map<String, String> success = new HashMap<>();
		success.put("JOB_STATUS", "SUCCESS");
		success.put("JOB_REPOSITORY", repo);
		assertEquals(0, (long) tx(db -> countJobs(db, pulled)));
		assertEquals(1, (long) tx(db -> countJobs(db, success)));
		tx(db -> {
			try (ResultSet rs = db.getArchivedJob(jobId)) {
				assertTrue(rs.next());
				assertEquals("engine1", rs.getString("engine_instance"));
			}
			return null;
		});

		assertTrue(txb(db -> db.deleteCompletedJobsByID(jobId)));
		// Once deleted, the job has no history row left to read.
		assertFalse(txb(db -> db.getArchivedJob(jobId).next()));
	}
}
