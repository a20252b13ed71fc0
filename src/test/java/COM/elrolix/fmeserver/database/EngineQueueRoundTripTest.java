/*
 * Drives an engine row and its queue membership through FMEServerDBAccess. A queue (tag) and an
 * engine are inserted, the engine joins the queue, and the per-queue metrics show it. The engine
 * row's timestamp acts as a version. An update names the version it expects, a delete names a
 * version, and the test expects stale ones to be refused.
 */
package COM.elrolix.fmeserver.database;

import static COM.elrolix.fmeserver.database.DBTestSupport.tx;
import static COM.elrolix.fmeserver.database.DBTestSupport.txb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineState;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;

import java.sql.ResultSet;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Engines and the queues (tags) they serve, through FMEServerDBAccess. */
class EngineQueueRoundTripTest {
	private final String engine = DBTestSupport.unique("engine");
	private final String queue = DBTestSupport.unique("queue");

	@AfterEach
	void cleanUp() throws Exception {
		// The single pipes run all three deletes even when one finds nothing to remove. The
		// far-future date lets the engine delete pass whatever version the row carries.
		tx(db -> db.deleteEngineTagByEngineName(engine) | db.removeTagByName(queue)
			| db.deleteEngine(engine, new Date(4_000_000_000_000L)));
	}

	@Test
	void engineJoinsQueueAndUpdatesOnlyFromCurrentVersion() throws Exception {
		// The two dates serve as successive versions of the engine row, one second apart.
		Date first = new Date(1_700_000_000_000L);
		Date second = new Date(first.getTime() + 1000);
		long queueId = tx(db -> {
			db.insertTag(queue, "a queue", 50, FMEJobRouterTagType.STANDARD_SYSTEM);
			assertTrue(db.insertEngine(engine, "host1", "mgr1", FMEEngineType.STANDARD, 23000, "linux", 7070, 0, 0,
				FMEEngineState.CONNECTED, first, "props", 1024, 4));
			return TopicSubscriptionRoundTripTest.idOf(db.getTagIdByName(queue));
		});
		assertTrue(txb(db -> db.insertEngineInstanceForTag(queueId, engine)));
		tx(db -> {
			// The metrics row pairs the queue name with the number of engines serving it, here 1.
			try (ResultSet rs = db.getTagEngineMetrics(engine)) {
				assertTrue(rs.next());
				assertEquals(queue, rs.getString(1));
				assertEquals(1, rs.getInt(2));
				assertFalse(rs.next());
			}
			return null;
		});

		// The new timestamp is second and the expected current version is first, which the insert
		// stored, so the update applies.
		assertTrue(txb(db -> db.updateEngine(engine, "host2", "mgr1", FMEEngineType.DYNAMIC, 23000, "linux", 7070, 1,
			0, FMEEngineState.RUNNINGJOB, second, first, "props", 2048, 8, 42L)));
		// The expected version here is one second before first, so it matches no stored version
		// and nothing changes.
		assertFalse(txb(db -> db.updateEngine(engine, "host3", "mgr1", FMEEngineType.DYNAMIC, 23000, "linux", 7070, 1,
			0, FMEEngineState.RUNNINGJOB, second, new Date(first.getTime() - 1000), "props", 2048, 8, null)),
			"an update based on an older version must not apply");
		tx(db -> {
			try (ResultSet rs = db.getEngineByName(engine)) {
				assertTrue(rs.next());
				assertEquals("host2", rs.getString(2));
				assertEquals(FMEEngineType.DYNAMIC.asInteger(), rs.getInt(4));
				assertEquals(FMEEngineState.RUNNINGJOB.asInteger(), rs.getInt(10));
				assertEquals(second.getTime(), rs.getTimestamp(11).getTime());
				assertEquals(42, rs.getLong(12));
				assertEquals(8, rs.getLong(15));
			}
			return null;
		});

		// The row now carries version second, so a delete naming first is refused and one naming
		// second succeeds.
		assertFalse(txb(db -> db.deleteEngine(engine, first)), "a newer engine row is not deleted");
		assertTrue(txb(db -> db.deleteEngine(engine, second)));
		assertFalse(txb(db -> db.engineExists(engine)));
	}
}
