/*
 * Runs a HealthNodeClient thread on a connection pool whose checkOut is wrapped so that one
 * checkout in the sequence is refused. It then polls the fme_node_health table over a separate
 * JDBC connection until a row for the client's node name appears. The client and the polling share
 * nothing but that database row, so the test passes only if the client keeps going after the
 * refused checkout and writes its record later.
 */
package COM.elrolix.fmeserver.database.healthNode;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.Test;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.database.FMEServerDBConnection;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBException;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.utility.MessageLogger;

/** HealthNodeClient on the processes' settings (config/fmeserver.properties) and the CI database. */
class HealthNodeClientTest {

	/** A keep-alive that fails once, as in a brief database outage, is followed by the next one. */
	@Test
	void keepAliveGoesOnAfterOneFailure() throws Exception {
		Properties props = new Properties();
		try (FileReader reader = new FileReader("config/fmeserver.properties")) {
			props.load(reader);
		}
		// Shortens the wait between keep-alives so that several of them fall inside the polling
		// window below.
		props.setProperty("HEALTH_NODE_SCAN_INTERVAL", "100");
		// The start-up cleanup's two connections, the first keep-alive's (refused), the second one's; a fifth waits for good.
		Semaphore checkOuts = new Semaphore(4);
		FMEServerDBConnectionPool pool = new FMEServerDBConnectionPool(new FMEServerDBParms(props)) {
			@Override
			public synchronized FMEServerDBConnection checkOut() throws FMEServerDBException {
				checkOuts.acquireUninterruptibly();
				// checkOut is synchronized, so the acquire and this check run as one step per
				// call. Permits go 3, 2, 1, 0 as checkouts arrive, so only the third checkout sees
				// one left and is refused, and the fourth reaches the real pool.
				if (checkOuts.availablePermits() == 1) {
					throw new FMEServerDBException(new SQLException("Connection refused"));
				}
				return super.checkOut();
			}
		};
		pool.init();
		MessageLogger log = new MessageLogger(null, "fmeserver", Locale.ENGLISH, null);
		// A random eight-character suffix keeps this run's row apart from rows of other runs or of
		// running nodes.
		String node = "health_" + UUID.randomUUID().toString().substring(0, 8);
		Thread client = new Thread(new HealthNodeClient(pool, log, log.getResourceBundle(), props, Configuration.SessionType.Core, node));
		// Daemon, because a later checkout blocks on the semaphore for good and the thread must
		// not keep the JVM running.
		client.setDaemon(true);
		client.start();
		try (Connection c = DriverManager.getConnection(props.getProperty("DB_JDBC_URL"), props.getProperty("DB_USERNAME"),
				props.getProperty("DB_PASSWORD"));
				PreparedStatement s = c.prepareStatement("SELECT count(*) FROM fme_node_health WHERE node_name = ?")) {
			s.setString(1, node);
			boolean kept = false;
			// Polls up to 50 times, 100 ms apart, about five seconds, and stops at the first count
			// of exactly one.
			for (int i = 0; i < 50 && !kept; i++) {
				Thread.sleep(100);
				try (ResultSet rs = s.executeQuery()) {
					kept = rs.next() && rs.getLong(1) == 1;
				}
			}
			assertTrue(kept, "no health record after the failed keep-alive");
			// Removes the row so that the random node names do not pile up in the shared database.
			try (PreparedStatement d = c.prepareStatement("DELETE FROM fme_node_health WHERE node_name = ?")) {
				d.setString(1, node);
				d.executeUpdate();
			}
		}
	}
}
