/*
 * Writes a repository and one item into it through FMEServerDBAccess, updates both, and reads them
 * back by name. The item test also records run metrics and checks the item count. Cleanup copes
 * with a test stopping part way by looking the repository up first.
 */
package COM.elrolix.fmeserver.database;

import static COM.elrolix.fmeserver.database.DBTestSupport.tx;
import static COM.elrolix.fmeserver.database.DBTestSupport.txb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Repositories and their items, written and read back through FMEServerDBAccess. */
class RepositoryItemRoundTripTest {
	private final String repo = DBTestSupport.unique("repo");

	@AfterEach
	void cleanUp() throws Exception {
		tx(db -> {
			// getRepositoryId gives -1 when the repository is missing, so the item delete runs
			// only for a real id. The item is removed before its repository.
			long id = db.getRepositoryId(repo);
			if (id != -1) {
				db.removeItemByName(id, "ws.fmw");
			}
			return db.removeRepositoryByName(repo);
		});
	}

	@Test
	void repositoryIsAddedUpdatedAndRemoved() throws Exception {
		assertTrue(txb(db -> db.addRepository(repo, "first")));
		assertTrue(txb(db -> db.updateRepository(repo, "second")));
		String description = tx(db -> {
			try (ResultSet rs = db.getRepositoryByName(repo)) {
				assertTrue(rs.next());
				// Column 2 holds the name and column 3 the description, which the update changed
				// from first to second.
				assertEquals(repo, rs.getString(2));
				return rs.getString(3);
			}
		});
		assertEquals("second", description);
		assertTrue(txb(db -> db.removeRepositoryByName(repo)));
		assertFalse(txb(db -> db.getRepositoryExists(repo)));
	}

	@Test
	void itemIsInsertedUpdatedCountedAndRemoved() throws Exception {
		long repoId = tx(db -> {
			db.addRepository(repo, "d");
			return db.getRepositoryId(repo);
		});
		assertTrue(txb(db -> db.insertItem(repoId, "ws.fmw", 1, "Title one", "desc", 100, "cat", "req", "kw", "use",
			"hist", "20240101", "b1", 7, "terms", "guid-1", false, "", 1, null, new Date(), false)));
		// Read back by name, since insertItem reports only success and not the new id.
		long itemId = tx(db -> db.getItemId(repoId, "ws.fmw"));
		assertTrue(itemId > 0);
		// Raises the version argument from 1 to 2, which column 4 shows below.
		assertTrue(txb(db -> db.updateItem(itemId, repoId, "ws.fmw", 2, "Title two", "desc", 100, "cat", "req", "kw",
			"use", "hist", "20240102", "b2", 8, "terms", "guid-1", false, "", 1, null, new Date(), true)));
		// The first metrics value, 10, is read back from column 23.
		assertTrue(txb(db -> db.updateItemMetrics(10, 20, 30, repoId, "ws.fmw")));
		tx(db -> {
			try (ResultSet rs = db.getItemByName(repoId, "ws.fmw")) {
				assertTrue(rs.next());
				assertEquals(itemId, rs.getLong(1));
				assertEquals(2, rs.getLong(4));
				assertEquals("Title two", rs.getString(5));
				assertEquals(10, rs.getLong(23));
				assertEquals(1, rs.getLong(26));
			}
			try (ResultSet rs = db.getNumItemSummaries(repoId)) {
				assertTrue(rs.next());
				assertEquals(1, rs.getLong(1));
			}
			return null;
		});
		assertTrue(txb(db -> db.removeItemByName(repoId, "ws.fmw")));
		assertFalse(txb(db -> db.getItemExists(repoId, "ws.fmw")));
	}
}
