package COM.elrolix.fmeserver.database;

import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

/**
 * Opens the repository database the way the processes do: DB_* settings read by FMEServerDBParms, a
 * FMEServerDBConnectionPool whose init loads sqlstatements_postgresql from the classpath, and one
 * FMEServerDBAccess per transaction. The database is the one CI sets up (localhost:5432/fmeserver);
 * -DDB_JDBC_URL=... points the tests at another.
 */
final class DBTestSupport {

	interface Work<T> {
		T run(FMEServerDBAccess db) throws Exception;
	}

	private static FMEServerDBConnectionPool pool_;

	private DBTestSupport() {
	}

	static synchronized FMEServerDBConnectionPool pool() throws Exception {
		if (pool_ == null) {
			Properties p = new Properties();
			p.setProperty("DB_TYPE", "postgresql");
			p.setProperty("DB_DRIVER", "org.postgresql.Driver");
			p.setProperty("DB_JDBC_URL", System.getProperty("DB_JDBC_URL", "jdbc:postgresql://localhost:5432/fmeserver"));
			p.setProperty("DB_USERNAME", "fmeserver");
			p.setProperty("DB_PASSWORD", "fmeserver");
			p.setProperty("DB_NUM_STMT_LIMIT", "100");
			p.setProperty("KEY_PATH", Files.createTempDirectory("fmekeys").toString());
			FMEServerDBConnectionPool pool = new FMEServerDBConnectionPool(new FMEServerDBParms(p));
			pool.init();
			pool_ = pool;
		}
		return pool_;
	}

	/** Runs work in one transaction: commits when it returns, rolls back when it throws. */
	static <T> T tx(Work<T> work) throws Exception {
		FMEServerDBAccess db = new FMEServerDBAccess();
		try (FMEServerDBConnection con = pool().checkOut()) {
			db.setConnection(con);
			try {
				T result = work.run(db);
				db.commitTransaction();
				return result;
			} catch (Exception e) {
				db.rollbackTransaction();
				throw e;
			} finally {
				db.resetConnection();
			}
		}
	}

	/** tx for work that answers yes or no. */
	static boolean txb(Work<Boolean> work) throws Exception {
		return tx(work);
	}

	static String unique(String prefix) {
		return prefix + "_" + UUID.randomUUID().toString().substring(0, 8);
	}
}
