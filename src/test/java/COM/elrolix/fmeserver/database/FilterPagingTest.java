/*
 * Exercises how FMEServerDBAccess narrows, orders and pages its queries. It covers offset and
 * limit on item summaries, and job filters keyed by status, repository and engine with a signed
 * sort column. It also covers queue-type filters on tags, an optional time filter on automation
 * log entries, and the placeholder substitution of DynamicSQLStatement. Each database test writes
 * rows under unique names, reads them back through the column and filter helpers, and removes them
 * in a finally block.
 */
package COM.elrolix.fmeserver.database;

import static COM.elrolix.fmeserver.database.DBTestSupport.tx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.IFMETransformationRequest.ResultMode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry.Severity;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules the access code applies when it builds queries: filters, sorting and paging. */
class FilterPagingTest {

	/**
	 * Collects one named column from every row in order and closes the result set, so callers can
	 * pass a query result inline.
	 */
	private static List<String> column(ResultSet rs, String name) throws Exception {
		List<String> values = new ArrayList<>();
		try (ResultSet r = rs) {
			while (r.next()) {
				values.add(r.getString(name));
			}
		}
		return values;
	}

	/**
	 * Builds a filter from alternating keys and values. A repeated key keeps its last value, and
	 * an odd argument count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, String> filter(String... keyValues) {
		Map<String, String> f = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			f.put(keyValues[i], keyValues[i + 1]);
		}
		return f;
	}

	@Test
	void pagingTakesOffsetAndLimitAndMinusOneMeansAll() throws Exception {
		String repo = DBTestSupport.unique("pagerepo");
		long repoId = tx(db -> {
			db.addRepository(repo, "");
			long id = db.getRepositoryId(repo);
			for (int i = 0; i < 5; i++) {
				db.insertItem(id, "item" + i, 1, "", "", 0, "", "", "", "", "", "", "", 0, "", "", false, "", 1, null,
					null, false);
			}
			return id;
		});
		try {
			tx(db -> {
				// Offset 0 with limit -1 returns all five items in name order.
				assertEquals(Arrays.asList("item0", "item1", "item2", "item3", "item4"),
					column(db.getItemSummaries(repoId, 0, -1), "name"));
				// Offset 1 with limit 2 skips item0 and returns the next two; offset 3 with limit
				// -1 returns the remaining two.
				assertEquals(Arrays.asList("item1", "item2"), column(db.getItemSummaries(repoId, 1, 2), "name"));
				assertEquals(Arrays.asList("item3", "item4"), column(db.getItemSummaries(repoId, 3, -1), "name"));
				// A negative offset behaves like 0, and a limit of 0 returns no rows.
				assertEquals(Arrays.asList("item0"), column(db.getItemSummaries(repoId, -1, 1), "name"));
				assertFalse(db.getItemSummaries(repoId, 0, 0).next());
				return null;
			});
		} finally {
			tx(db -> {
				for (int i = 0; i < 5; i++) {
					db.removeItemByName(repoId, "item" + i);
				}
				return db.removeRepositoryByName(repo);
			});
		}
	}

	@Test
	void jobFiltersPickTableStatusesAndColumns() throws Exception {
		String repo = DBTestSupport.unique("filterrepo");
		long[] ids = new long[4];
		tx(db -> {
			// Status 2 counts as QUEUED and status 11 as PULLED, so QUEUED_OR_PULLED sees both
			// queued jobs.
			ids[0] = JobRoundTripTest.queueJob(db, repo, 2);
			ids[1] = JobRoundTripTest.queueJob(db, repo, 11);
			// The history ids are shifted by one billion so they differ from the queued job ids.
			ids[2] = 1_000_000_000L + ids[0];
			ids[3] = 1_000_000_000L + ids[1];
			// Status 8 counts as SUCCESS and status 9 as FAILED, so engineA has one success and
			// engineB none.
			completeJob(db, ids[2], 8, repo, "b.fmw", "engineA");
			completeJob(db, ids[3], 9, repo, "a.fmw", "engineB");
			return null;
		});
		try {
			tx(db -> {
				assertEquals(2, JobRoundTripTest.countJobs(db, filter("JOB_STATUS", "QUEUED_OR_PULLED", "JOB_REPOSITORY", repo)));
				assertEquals(1, JobRoundTripTest.countJobs(db, filter("JOB_STATUS", "QUEUED", "JOB_REPOSITORY", repo)));
				assertEquals(2, JobRoundTripTest.countJobs(db, filter("JOB_STATUS", "COMPLETED", "JOB_REPOSITORY", repo)));
				assertEquals(1, JobRoundTripTest.countJobs(db, filter("JOB_STATUS", "FAILED", "JOB_REPOSITORY", repo)));
				assertEquals(1, JobRoundTripTest.countJobs(db,
					filter("JOB_STATUS", "SUCCESS", "JOB_REPOSITORY", repo, "JOB_ENGINE", "engineA")));
				assertEquals(0, JobRoundTripTest.countJobs(db,
					filter("JOB_STATUS", "SUCCESS", "JOB_REPOSITORY", repo, "JOB_ENGINE", "engineB")));

				Map<String, String> completed = filter("JOB_STATUS", "COMPLETED", "JOB_REPOSITORY", repo);
				// A bare column name sorts ascending and a leading minus sorts descending. Offset
				// 1 with limit 1 on the descending list (b.fmw, a.fmw) yields a.fmw.
				assertEquals(Arrays.asList("a.fmw", "b.fmw"),
					column(db.getJobs(completed, 0, -1, "workspace"), "workspace_name"));
				assertEquals(Arrays.asList("b.fmw", "a.fmw"),
					column(db.getJobs(completed, 0, -1, "-workspace"), "workspace_name"));
				assertEquals(Arrays.asList("a.fmw"), column(db.getJobs(completed, 1, 1, "-workspace"), "workspace_name"));
				return null;
			});
		} finally {
			// The single pipes make every delete run even when an earlier one returns false.
			tx(db -> db.deleteJobFromQueuedJobs(ids[0]) | db.deleteJobFromQueuedJobs(ids[1])
				| db.deleteCompletedJobsByID(ids[2]) | db.deleteCompletedJobsByID(ids[3]));
		}
	}

	/**
	 * Writes a history row in which only id, status, engine, repository and workspace vary; every
	 * other field is fixed.
	 */
	private static void completeJob(FMEServerDBAccess db, long id, int status, String repo, String workspace,
		String engine) throws Exception {
		db.insertCompletedJob(id, new Date(), new Date(), new Date(), status, "", 0, "", "", 100, 0, 0, 0, false,
			"Default", null, "", "", 0, "", engine, "host", null, ResultMode.DEFAULT, "", "", repo, workspace, "REST",
			"", "STANDARD", 0, 0, 0, 0, 0, 0, null, null, null);
	}

	@Test
	void tagFilterKeepsOnlyTheRequestedQueueTypes() throws Exception {
		String standard = DBTestSupport.unique("std");
		String stream = DBTestSupport.unique("stream");
		tx(db -> db.insertTag(standard, "", 1, FMEJobRouterTagType.STANDARD_SYSTEM)
			&& db.insertTag(stream, "", 1, FMEJobRouterTagType.STREAM));
		try {
			tx(db -> {
				// A one-element type list keeps the stream tag and drops the standard one; a null
				// list applies no type filter.
				List<String> streams = column(db.getAllTags(Collections.singletonList("STREAM")), "name");
				assertEquals(true, streams.contains(stream));
				assertEquals(false, streams.contains(standard));
				List<String> both = column(db.getAllTags(Arrays.asList("STREAM", "STANDARD_SYSTEM")), "name");
				assertEquals(true, both.containsAll(Arrays.asList(stream, standard)));
				assertEquals(true, column(db.getAllTags(null), "name").containsAll(both));
				// Other stream tags may already exist, so the count is compared with the listed
				// stream tags rather than with 1.
				try (ResultSet rs = db.getNumTags(Collections.singletonList("STREAM"))) {
					rs.next();
					assertEquals(streams.size(), rs.getInt(1));
				}
				return null;
			});
		} finally {
			tx(db -> db.removeTagByName(standard) | db.removeTagByName(stream));
		}
	}

	@Test
	void automationLogFiltersByTimeOnlyWhenOneIsGiven() throws Exception {
		UUID id = UUID.randomUUID();
		Date later = new Date();
		// The empty severity list still counts both Inform entries, so it does not narrow the
		// result.
		List<Severity> all = Collections.emptyList();
		try {
			tx(db -> {
				db.insertAutomationLogEntry(new Date(later.getTime() - 60000), Severity.Inform, "first", id);
				db.insertAutomationLogEntry(later, Severity.Inform, "second", id);
				// The two entries are 60 s apart. With no time given both count, while passing the
				// later time leaves one.
				assertEquals(2, db.getNumAutomationLogEntries(id, all, null));
				assertEquals(1, db.getNumAutomationLogEntries(id, all, later));
				assertEquals(1, db.getAutomationLogEntries(id, all, "+time", 0, 10, 1, later).size());
				assertEquals(2, db.getAutomationLogEntries(id, all, "+time", 0, 10, 2, null).size());
				return null;
			});
		} finally {
			tx(db -> db.deleteAutomationLogEntries(id));
		}
	}

	@Test
	void dynamicStatementFillsLongerPlaceholdersFirst() {
		// ?WHEREPREDICATE is filled before ?WHERE, and ?OFFSET_PLUS_LIMIT before ?OFFSET. Each
		// shorter name is a prefix of the longer one, so filling it first would break the longer
		// placeholder.
		DynamicSQLStatement st = new DynamicSQLStatement(
			"SELECT * FROM ?TABLE WHERE ?WHEREPREDICATE ?WHERE LIMIT ?OFFSET_PLUS_LIMIT OFFSET ?OFFSET")
			.replaceWherePredicateClause("a = 1").replaceWhereClause("AND b = 2").replaceTable("t")
			.replaceOffsetPlusLimitParam().replaceOffset();
		// The limit and offset placeholders both become JDBC ? parameters, to be bound later.
		assertEquals("SELECT * FROM t WHERE a = 1 AND b = 2 LIMIT ? OFFSET ?", st.getStatement());
		assertEquals("x IN (?,?,?)", DynamicSQLStatement.dynamicInStatement("x", 3));
		// With no values the IN list becomes 1=0, which matches no rows, since SQL does not accept
		// an empty IN list.
		assertEquals("1=0", DynamicSQLStatement.dynamicInStatement("x", 0));
	}
}
