/*
 * Sets up, for each test, a connection pool on the local PostgreSQL database, the two password
 * expiration settings when absent, one user account with a salted V2 hash, and a JVM-wide JAAS
 * configuration that answers every entry name with the database login module. The provider under
 * test is then built on that pool. tearDown removes the user and only the settings that setUp
 * itself added. tx works through the pool with a commit, while sql uses a separate JDBC
 * connection.
 */
package COM.elrolix.fmeserver.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBConnection;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.fmeserver.security.module.FMEDatabaseLoginModule;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceManager;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The login of the core: a user name and password through the server's own provider, its JAAS
 * login module and the user accounts in the local PostgreSQL database.
 */
class FMEAuthenticationProviderTest {
	/**
	 * Overridable with the DB_JDBC_URL system property; the same URL serves the pool and the
	 * direct JDBC helper.
	 */
	private static final String URL = System.getProperty("DB_JDBC_URL", "jdbc:postgresql://localhost:5432/fmeserver");
	/**
	 * Instance fields, so JUnit's new instance for each test gives it its own user name and id.
	 */
	private final String user = "user_" + UUID.randomUUID().toString().substring(0, 8);
	private final UUID userId = UUID.randomUUID();
	private FMEServerDBConnectionPool pool;
	private FMEAuthenticationProvider provider;
	private static final String[][] EXPIRATION_PROPS = { { "PASSWORD_EXPIRATION_ENABLED", "false" },
			{ "DAYS_UNTIL_PASSWORD_EXPIRATION", "90" } };
	/**
	 * Keys whose rows this setUp inserted, so tearDown leaves rows that were already there.
	 */
	private final List<String> addedProps = new ArrayList<>();

	@BeforeEach
	void setUp() throws Exception {
		Properties p = new Properties();
		p.setProperty("DB_TYPE", "postgresql");
		p.setProperty("DB_DRIVER", "org.postgresql.Driver");
		p.setProperty("DB_JDBC_URL", URL);
		p.setProperty("DB_USERNAME", "fmeserver");
		p.setProperty("DB_PASSWORD", "fmeserver");
		p.setProperty("DB_NUM_STMT_LIMIT", "100");
		// A fresh temporary directory for KEY_PATH, so no installed key file is read.
		p.setProperty("KEY_PATH", Files.createTempDirectory("fmekeys").toString());
		pool = new FMEServerDBConnectionPool(new FMEServerDBParms(p));
		pool.init();

		// the login reads the password expiration settings; a fresh schema has none
		for (String[] prop : EXPIRATION_PROPS) {
			// ON CONFLICT DO NOTHING makes the update count 1 for a new row and 0 when a row for
			// that key already exists, and an existing row is then left alone.
			if (sql("INSERT INTO fme_config_prop (key, value) VALUES (?, ?) ON CONFLICT DO NOTHING", prop[0], prop[1]) == 1) {
				addedProps.add(prop[0]);
			}
		}

		// The stored salt is the Base64 form of these bytes and the hash is made from the same
		// bytes, so a login with the right password must reproduce the hash.
		byte[] salt = FMEUserPasswordEncryption.generateSalt();
		String hash = FMEUserPasswordEncryption.encodePasswordV2("right password", salt);
		tx(db -> db.addUserAccount(userId, user, hash, Base64.getEncoder().encodeToString(salt), 2, "Full Name", "",
				true, false, new Date(), false, FMEUserAccountType.System));

		// the deployment's JAAS configuration names the database login module for this entry
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(FMEDatabaseLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
			}
		});
		MessageLogger logger = new MessageLogger(null, "fmeserver", Locale.ENGLISH, null);
		provider = new FMEAuthenticationProvider(pool, FMEResourceManager.getResourceBundle(Locale.ENGLISH, "fmeserver", null),
				logger, p, null);
		provider.init(Collections.<String, String>emptyMap());
	}

	@AfterEach
	void tearDown() throws Exception {
		tx(db -> db.removeUserAccountByName(user));
		for (String key : addedProps) {
			// Deletes on the key and the value that was inserted, so a row whose value was changed
			// in between stays.
			sql("DELETE FROM fme_config_prop WHERE key = ? AND value = ?", key, Arrays.stream(EXPIRATION_PROPS)
					.filter(prop -> prop[0].equals(key)).findFirst().get()[1]);
		}
	}

	@Test
	void rightPasswordAuthenticatesAndWrongOneIsRefused() throws Exception {
		IFMEIdentity identity = provider.login(new FMEUserIDPasswordCredential(user, "right password", "client"));
		assertEquals(user, identity.getUserName());
		// The identity carries the id given when the account was created.
		assertEquals(userId, identity.getId());

		assertThrows(FMEServerAuthenticationException.class,
				() -> provider.login(new FMEUserIDPasswordCredential(user, "wrong password", "client")));
	}

	private interface Work {
		void run(FMEServerDBAccess db) throws Exception;
	}

	/**
	 * Runs work on one pooled connection and commits after it; if work throws, the commit is
	 * skipped and the connection is still closed by try-with-resources.
	 */
	private void tx(Work work) throws Exception {
		FMEServerDBAccess db = new FMEServerDBAccess();
		try (FMEServerDBConnection con = pool.checkOut()) {
			db.setConnection(con);
			work.run(db);
			db.commitTransaction();
		}
	}

	/**
	 * Uses its own connection outside the pool and returns the update count, which setUp reads to
	 * tell an insert from a conflict.
	 */
	private static int sql(String statement, String key, String value) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "fmeserver", "fmeserver");
				PreparedStatement s = c.prepareStatement(statement)) {
			s.setString(1, key);
			s.setString(2, value);
			return s.executeUpdate();
		}
	}
}
