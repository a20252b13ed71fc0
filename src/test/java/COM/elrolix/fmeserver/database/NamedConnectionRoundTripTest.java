/*
 * Stores a named connection tied to a web service through FMEServerDBAccess, then updates it,
 * moves it to a second service and deletes it. A second test stores a database connection, finds
 * it by database type and deletes it by that type. Lookups by name return an Optional that is
 * empty once the connection is gone.
 */
package COM.elrolix.fmeserver.database;

import static COM.elrolix.fmeserver.database.DBTestSupport.tx;
import static COM.elrolix.fmeserver.database.DBTestSupport.txb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Named connections and the web services they belong to, through FMEServerDBAccess. */
class NamedConnectionRoundTripTest {
	private final String conn = DBTestSupport.unique("conn");
	private final String service = DBTestSupport.unique("svc");
	/**
	 * Passed as the service argument of a database connection, which is the value the second test
	 * searches by.
	 */
	private final String dbType = DBTestSupport.unique("PG");

	@AfterEach
	void cleanUp() throws Exception {
		// The single pipes run every delete, including the second service that only the first test
		// creates.
		tx(db -> db.deleteNamedConnection(conn) | db.deleteWebService(service) | db.deleteWebService(service + "2"));
	}

	@Test
	void connectionIsStoredUpdatedMovedAndDeleted() throws Exception {
		long id = tx(db -> {
			// The web service is inserted before the connection that names it.
			db.insertWebService(service, "OAUTH2", "{}");
			return db.insertNamedConnection(conn, "admin", service, "FME_NC_TYPE_WEB", "n1", "k=v", "p=1");
		});
		assertEquals(id, (long) tx(db -> db.getNamedConnectionID(conn)).get());
		// The update changes the nonce from n1 to n2, so finding the row by n2 shows the update
		// took effect.
		assertTrue(txb(db -> db.updateNamedConnection(id, conn, "admin", service, "FME_NC_TYPE_WEB", "n2", "k=w",
			"p=2")));
		tx(db -> {
			try (ResultSet rs = db.getNamedConnectionByNonce("n2")) {
				assertTrue(rs.next());
				assertEquals(id, rs.getLong(1));
				assertEquals(conn, rs.getString(2));
				assertEquals("k=w", rs.getString(7));
				assertEquals("p=2", rs.getString(8));
			}
			return null;
		});

		// Connections move to the second service only if that service was inserted; afterwards it
		// lists exactly one connection.
		assertTrue(txb(db -> db.insertWebService(service + "2", "OAUTH2", "{}")
			&& db.updateNamedConnectionsService(service, service + "2")));
		tx(db -> {
			try (ResultSet rs = db.getNamedConnectionsByService(service + "2")) {
				assertTrue(rs.next());
				assertEquals(conn, rs.getString(2));
				assertFalse(rs.next());
			}
			return null;
		});
		assertTrue(txb(db -> db.deleteNamedConnection(conn)));
		assertFalse(tx(db -> db.getNamedConnectionID(conn)).isPresent());
	}

	@Test
	void databaseConnectionsAreFoundByDatabaseType() throws Exception {
		tx(db -> db.insertNamedConnection(conn, "admin", dbType, "FME_NC_TYPE_DATABASE", "n", "", ""));
		assertEquals(Collections.singletonList(conn), tx(db -> db.getNamedConnectionNamesByDatabaseType(dbType)));
		// Deleting by database type removes the connection, so its id lookup comes back empty.
		assertTrue(txb(db -> db.deleteDatabaseConnectionsByDatabaseType(dbType)));
		assertFalse(tx(db -> db.getNamedConnectionID(conn)).isPresent());
	}
}
