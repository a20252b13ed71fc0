/*
 * Checks the named connection manager over one admin session opened before all tests: database and
 * web connections, web service definitions, database types, and the refusal of a bad name. Each
 * test creates objects under kUnique names, reads them back through the manager and removes them,
 * so the tests do not depend on each other. storedKeyValues reads the row straight from the local
 * PostgreSQL database, letting a test compare what is stored with what the manager returns.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.namedconnection.*;

/**
 * One test per job of the connection process (FMEServerConnection), through a client API session on
 * localhost:7069 as admin. Skipped when nothing listens on 7069.
 */
class ConnectionProcessTest
{
	/**
	 * The "ci" prefix plus the start time keeps names apart from objects left by earlier runs.
	 */
	private static final String kUnique = "ci" + System.currentTimeMillis();
	private static IFMEServerSession session_;
	private static IFMENamedConnectionManager ncs_;

	@BeforeAll
	static void openSession() throws Exception
	{
		ProcessSessions.assumeListening("connection process", 7069);
		session_ = ProcessSessions.admin(7069);
		// The manager is fetched once and shared by all tests.
		ncs_ = session_.getNamedConnectionManager();
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		if (session_ != null) {
			session_.close();
		}
	}

	/** The key values column of the stored connection. */
	private static String storedKeyValues(String name) throws Exception
	{
		// Queries the table directly, so the test sees the stored text rather than what the API
		// returns.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/fmeserver", "fmeserver", "fmeserver");
				PreparedStatement s = c.prepareStatement("SELECT key_values FROM fme_named_connection WHERE name = ?")) {
			s.setString(1, name);
			try (ResultSet rs = s.executeQuery()) {
				// Returns the first matching row's column, or null when no row has the name. The
				// removal check relies on the null.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void databaseConnectionIsStoredEncryptedUpdatedAndRemoved() throws Exception
	{
		String name = kUnique + "_db";
		// A mutable copy, because PORT is changed to 5433 for the update below.
		Map<String, String> values = new HashMap<>(Map.of("HOST", "localhost", "PORT", "5432", "PASSWORD", "pw-" + kUnique));
		ncs_.addNamedConnection(ncs_.createDatabaseNamedConnection(name, "POSTGRES", values));
		String stored = storedKeyValues(name);
		// The stored text starts with fme_enc and lacks the plain password, while the manager
		// returns the plain text, so the value is transformed between the API and the table.
		assertTrue(stored.startsWith("fme_enc"), stored);
		assertFalse(stored.contains("pw-" + kUnique));

		IFMEDatabaseConnection read = (IFMEDatabaseConnection) ncs_.getNamedConnection(name);
		assertEquals("pw-" + kUnique, read.getNameValues().get("PASSWORD"));
		values.put("PORT", "5433");
		IFMEDatabaseConnection changed = ncs_.createDatabaseNamedConnection(name, "POSTGRES", values);
		// The new object takes the stored ID, so the update targets the existing connection.
		changed.setID(read.getID());
		ncs_.updateNamedConnection(changed);
		assertEquals("5433", ((IFMEDatabaseConnection) ncs_.getNamedConnection(name)).getNameValues().get("PORT"));
		assertTrue(ncs_.getNamedConnectionNames(FMENamedConnectionType.DATABASE).contains(name));

		// Besides the true return, the table check below shows the row is gone.
		assertTrue(ncs_.removeNamedConnection(name));
		assertFalse(ncs_.namedConnectionExists(name));
		assertNull(storedKeyValues(name));
	}

	@Test
	void webConnectionGoesWithItsWebService() throws Exception
	{
		String service = kUnique + " Basic";
		String name = kUnique + "_web";
		// A basic service using the first FMEHTTPAuthMethod constant, saved with null as the
		// second argument.
		ncs_.saveWebService(ncs_.createBasicService(service, "basic", "http://localhost/help", null, false, false, "", "", "", true, FMEHTTPAuthMethod.values()[0]), null);
		assertTrue(ncs_.webServiceExists(service));
		ncs_.addNamedConnection(ncs_.createBasicNamedConnection(name, service, "webuser", "webpass", FMEHTTPAuthMethod.values()[0]));

		IFMEBasicConnection read = (IFMEBasicConnection) ncs_.getNamedConnection(name);
		assertEquals("webuser", read.getUserName());
		assertEquals("webpass", read.getPassword());
		// Only this connection uses the new service, so the list holds exactly its name.
		assertEquals(Arrays.asList(name), ncs_.getNamedConnectionNames(service));

		// Deleting the service also removes the connection built on it.
		ncs_.deleteWebService(service);
		assertFalse(ncs_.webServiceExists(service));
		assertFalse(ncs_.namedConnectionExists(name));
	}

	@Test
	void oauthWebServiceDefinitionsAreSavedAndListed() throws Exception
	{
		String v2 = kUnique + " OAuth2";
		String v1 = kUnique + " OAuth1";
		// Of the many positional arguments, only the name, client ID and secret are checked
		// afterwards. The rest are empty or sample values.
		ncs_.saveWebService(ncs_.createOAuthV2Service(v2, "v2", "", null, false, false, "", "", "", true, "client-id", "client-secret",
				"http://localhost/authorize", "http://localhost/token", "http://localhost/refresh", "", "http://localhost/redirect",
				true, false, true, "access_token", "", new HashMap<>(), new HashMap<>(), new ArrayList<>(), new ArrayList<>(),
				new ArrayList<>(), "", 0, ""), null);
		ncs_.saveWebService(ncs_.createOAuthV1Service(v1, "v1", "", null, false, false, "", "", "", true, "consumer-key", "consumer-secret",
				"http://localhost/request", "http://localhost/access", "http://localhost/authorize", "http://localhost/callback"), null);

		IFMEOAuthV2Service read = (IFMEOAuthV2Service) ncs_.getWebService(v2);
		assertEquals("client-id", read.getClientID());
		assertEquals("client-secret", read.getClientSecret());
		assertTrue(ncs_.getWebService(v1) instanceof IFMEOAuthV1Service);
		// Listing names for every service type must include both new services.
		assertTrue(ncs_.getWebServiceNames(Arrays.asList(FMEWebServiceType.values())).containsAll(Arrays.asList(v1, v2)));

		ncs_.deleteWebService(v2);
		ncs_.deleteWebService(v1);
		assertFalse(ncs_.webServiceExists(v2));
	}

	/** The client's database type requests reach the manager (they fell through to "unknown request"). */
	@Test
	void databaseTypeRequestsAreServed() throws Exception
	{
		assertFalse(ncs_.databaseTypeExists(kUnique + "_TYPE"));
		// Deleting a type that does not exist must not throw.
		ncs_.deleteDatabaseType(kUnique + "_TYPE");
		for (String family : ncs_.getNamedConnectionFamilyNames(null)) {
			// Every family name listed must be either a database type or a web service.
			assertTrue(ncs_.databaseTypeExists(family) || ncs_.webServiceExists(family), family);
		}
	}

	/** The PostgreSQL definition the setup copies from stubs/engine is loaded at start. */
	@Test
	void postgresTypeIsListedWithItsParameters() throws Exception
	{
		assertTrue(ncs_.databaseTypeExists("POSTGRES"));
		assertTrue(ncs_.getNamedConnectionFamilyNames(null).contains("POSTGRES"));
		IFMENamedConnectionSchema schema = ncs_.getNamedConnectionSchema("POSTGRES");
		// The POSTGRES schema must list a HOST parameter, and the full schema list must hold a
		// POSTGRES family.
		assertTrue(schema.getParameters().stream().anyMatch(p -> "HOST".equals(p.getName())));
		assertTrue(ncs_.getNamedConnectionSchemas(null).stream().anyMatch(s -> "POSTGRES".equals(s.getFamily())));
	}

	@Test
	void illegalNameIsRefusedAndNothingStored() throws Exception
	{
		// The slash in the name is refused with a message carrying 930950.
		FMEServerException e = assertThrows(FMEServerException.class, () -> ncs_.addNamedConnection(
				ncs_.createDatabaseNamedConnection(kUnique + "/bad", "POSTGRES", Map.of("HOST", "localhost"))));
		assertTrue(e.getMessage().contains("930950"), e.getMessage());
		// Nothing is stored under the refused name.
		assertFalse(ncs_.namedConnectionExists(kUnique + "/bad"));
	}
}
