/*
 * Runs a schedule task through its life, reading it back through FMEServerDBAccess at each step.
 * It is added with a cron recurrence, then switched to a five-minute interval, given metrics and
 * disabled. It is then tagged and removed. The task is reached both by a random UUID and by
 * category and name, and tag links are cleared before the task is removed.
 */
package COM.elrolix.fmeserver.database;

import static COM.elrolix.fmeserver.database.DBTestSupport.tx;
import static COM.elrolix.fmeserver.database.DBTestSupport.txb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.api.schedule.FMETriggerRecurrenceType;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A schedule task with its metrics and tags, written and read back through FMEServerDBAccess. */
class ScheduleRoundTripTest {
	private final String category = DBTestSupport.unique("cat");
	private final String tag = DBTestSupport.unique("tag");
	private final UUID taskId = UUID.randomUUID();

	@AfterEach
	void cleanUp() throws Exception {
		// Tag links are cleared before the tag and the task they join are deleted.
		tx(db -> {
			db.clearScheduleAssignedTags(taskId);
			db.deleteScheduleTag(tag);
			return db.removeScheduleTaskByName(category, "nightly");
		});
	}

	@Test
	void scheduleIsAddedUpdatedTaggedAndRemoved() throws Exception {
		Date start = new Date(1_700_000_000_000L);
		tx(db -> {
			db.addScheduleTask(taskId, category, "nightly", "first", null, "{}", start, null, "0 0 2 * * ?", null, 0,
				true, false, FMETriggerRecurrenceType.cron, null, new Date());
			return null;
		});
		// The task added by category and name is found again under the UUID it was given.
		assertEquals(taskId, tx(db -> db.getScheduleTaskID(category, "nightly")).get());
		tx(db -> {
			// Replaces the cron expression with interval MINUTE and 5 and the interval recurrence
			// type, which the reads below confirm.
			db.updateScheduleTask(taskId, "second", null, "{}", start, null, null, "MINUTE", 5, true, true,
				FMETriggerRecurrenceType.interval, null, new Date());
			return null;
		});
		assertTrue(txb(db -> db.updateScheduleMetrics(100, 50, 7, category, "nightly")));
		// Column 12 reads false below although the update passed true, because this disable runs
		// after it.
		assertTrue(txb(db -> db.disableScheduleTaskByName(category, "nightly")));
		tx(db -> {
			try (ResultSet rs = db.getScheduleTaskByName(category, "nightly")) {
				assertTrue(rs.next());
				assertEquals("second", rs.getString(4));
				assertEquals(start.getTime(), rs.getTimestamp(7).getTime());
				assertEquals("MINUTE", rs.getString(10));
				assertEquals(5, rs.getInt(11));
				assertFalse(rs.getBoolean(12));
				assertTrue(rs.getBoolean(14));
				// The recurrence type is stored as its enum ordinal.
				assertEquals(FMETriggerRecurrenceType.interval.ordinal(), rs.getInt(15));
				// The first metrics value, 100, lands in column 17.
				assertEquals(100, rs.getLong(17));
				assertEquals(1, rs.getLong(20));
			}
			return null;
		});

		tx(db -> {
			// createScheduleTag returns the new tag's id, which is what links the tag to the task.
			db.insertScheduleAssignedTag(taskId, db.createScheduleTag(tag));
			return null;
		});
		assertEquals(Collections.singletonList(tag), tx(db -> db.getTagsByScheduleID(taskId)));

		tx(db -> {
			db.clearScheduleAssignedTags(taskId);
			return null;
		});
		assertTrue(txb(db -> db.removeScheduleTaskByName(category, "nightly")));
		assertFalse(txb(db -> db.scheduleTaskExists(taskId)));
	}
}
