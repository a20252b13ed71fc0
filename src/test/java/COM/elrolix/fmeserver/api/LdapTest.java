/*
 * setUp builds an in-memory LDAP directory holding one user entry and a group that lists it,
 * starts it on a free port, registers it with the core using a bind and attribute mappings that
 * fit that tree, and waits for it to report Available. The tests import the entry and the group as
 * a linked account and role, search the directory through the core, and register a second server
 * with a wrong bind password. tearDown removes the imported account and role, then the server,
 * then shuts the directory down.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.ProcessSessions;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServerStatus;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;

/**
 * LDAP servers of the core (SEC_LDAP_*) against an in-memory directory on a local port, through a
 * client API session on localhost:7071 as admin. Skipped when nothing listens on 7071.
 */
class LdapTest
{
	/**
	 * The timestamp suffix keeps the server name, and the account and role names built from it,
	 * unique across runs.
	 */
	private static final String kServer = "ci" + System.currentTimeMillis() + "-ldap";
	private static final String kBase = "dc=example,dc=org";
	private static final String kAlice = "uid=alice,ou=people," + kBase;
	private static final String kGroup = "cn=mappers," + kBase;
	private static InMemoryDirectoryServer directory_;
	private static IFMEServerSession session_;
	private static IFMESecurityManager security_;

	@BeforeAll
	static void setUp() throws Exception
	{
		ProcessSessions.assumeListening("core", 7071);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(kBase);
		// The core binds as this identity; the wrong-password test uses the same identity with
		// another password.
		config.addAdditionalBindCredentials("cn=admin," + kBase, "secret");
		// Port 0 lets the listener take a free port, which is read back through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		directory_ = new InMemoryDirectoryServer(config);
		directory_.add("dn: " + kBase, "objectClass: domain", "dc: example");
		directory_.add("dn: ou=people," + kBase, "objectClass: organizationalUnit", "ou: people");
		directory_.add("dn: " + kAlice, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: wonder");
		// The member attribute holds the user's full DN; the import test expects it to come back
		// as the uid value through the NameAttribute mapping.
		directory_.add("dn: " + kGroup, "objectClass: groupOfNames", "cn: mappers", "member: " + kAlice);
		directory_.startListening();

		session_ = ProcessSessions.admin(7071);
		security_ = session_.getSecurityManager();
		IFMELdapServer server = security_.createLdapServer(kServer, "localhost", directory_.getListenPort(), "cn=admin," + kBase, "secret");
		server.addSearchBase(kBase);
		server.addProperty(IFMELdapServer.Property.NameAttribute, "uid");
		server.addProperty(IFMELdapServer.Property.FullNameAttribute, "cn");
		server.addProperty(IFMELdapServer.Property.EmailAttribute, "mail");
		server.addProperty(IFMELdapServer.Property.GroupAttribute, "cn");
		server.addProperty(IFMELdapServer.Property.UserClass, "inetOrgPerson");
		server.addProperty(IFMELdapServer.Property.GroupClass, "groupOfNames");
		security_.addLdapServer(server);
		// A failure here stops @BeforeAll, so every test in the class fails instead of running
		// against an unusable server.
		assertEquals(IFMELdapServerStatus.Status.Available, status(kServer).getStatus());
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		if (session_ != null) {
			try {
				// The account and role exist only if directoryUserAndGroup got that far; a missing
				// one throws, and the catch lets the server removal still run. If the account
				// removal throws, the role removal is skipped.
				security_.removeUserAccount(kServer + "-alice");
				security_.removeUserRole(kServer + "-mappers");
			} catch (FMEServerException e) {
				// not made
			}
			// The server is removed after its linked account and role, because
			// directoryUserAndGroup shows the core refuses to remove a server that still has
			// links.
			security_.removeLdapServer(kServer);
			session_.close();
		}
		if (directory_ != null) {
			directory_.shutDown(true);
		}
	}

	/** The server's connection is made in the background: waits while it is pending. */
	private static IFMELdapServerStatus status(String name) throws Exception
	{
		IFMELdapServerStatus status = security_.getLdapServer(name).getStatus();
		// Up to 100 polls 100 ms apart, about ten seconds; after that the last status is returned
		// even if it is still Pending.
		for (int i = 0; i < 100 && status.getStatus() == IFMELdapServerStatus.Status.Pending; i++) {
			Thread.sleep(100);
			status = security_.getLdapServer(name).getStatus();
		}
		return status;
	}

	private static IFMEServerSession login(String user, String password) throws FMEServerException
	{
		IFMEServerSession session = FMEServer.createServerSession();
		session.init(session.createServerConnectionInfo("localhost", 7071, user, password), new HashMap<String, String>());
		return session;
	}

	/**
	 * importUserAccount and importUserRole take the server, the directory entry, then the account or
	 * role name, as their interface says; the account logs in with its directory password.
	 */
	@Test
	void directoryUserAndGroup() throws Exception
	{
		String account = kServer + "-alice";
		security_.importUserAccount(kServer, kAlice, account);
		assertEquals(kAlice, security_.getLinkedUserAccount(account).getDistinguishedName());
		// Closing right away shows the directory password works without keeping an extra session
		// open.
		login(account, "wonder").close();
		FMEServerException e = assertThrows(FMEServerException.class, () -> login(account, "wrong"));
		assertEquals(FMEServerExceptionType.AUTHENTICATION, e.getExceptionType());

		String role = kServer + "-mappers";
		// This import is expected to return an empty collection.
		assertTrue(security_.importUserRole(kServer, kGroup, role).isEmpty());
		assertEquals(List.of("alice"), security_.getLinkedUserRole(role).getMemberNames());
		assertTrue(security_.getUserAccount(account).getAssignedUserRoles().contains(role));

		// Removal is refused while the imported account and role still link to this server.
		e = assertThrows(FMEServerException.class, () -> security_.removeLdapServer(kServer));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
	}

	@Test
	void searchesAndMistakes() throws Exception
	{
		IFMELdapServer server = security_.getLdapServer(kServer);
		assertEquals("alice", server.getUserAccounts("ali", 5).get(0).getUserName());
		assertEquals("mappers", server.getUserRole(kGroup).getName());

		// A server name that was never registered makes the import fail as NOT_FOUND.
		FMEServerException e = assertThrows(FMEServerException.class, () -> security_.importUserAccount(kServer + "-none", kAlice, "x"));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());
		// Synchronising this server's roles is expected to be refused as AUTHORIZATION, even for
		// the admin session.
		e = assertThrows(FMEServerException.class, () -> security_.synchronizeLdapServerRoles(kServer));
		assertEquals(FMEServerExceptionType.AUTHORIZATION, e.getExceptionType());
	}

	@Test
	void wrongBindPassword() throws Exception
	{
		String name = kServer + "-bad";
		IFMELdapServer bad = security_.createLdapServer(name, "localhost", directory_.getListenPort(), "cn=admin," + kBase, "wrong");
		bad.addSearchBase(kBase);
		security_.addLdapServer(bad);
		try {
			// With the wrong bind password the server settles on Unavailable, and a lookup through
			// it is refused as unprocessable.
			assertEquals(IFMELdapServerStatus.Status.Unavailable, status(name).getStatus());
			FMEServerException e = assertThrows(FMEServerException.class, () -> security_.getLdapServer(name).getUserAccount(kAlice));
			assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
		} finally {
			// Removed even when an assertion fails, so the bad server is not left registered on
			// the core.
			security_.removeLdapServer(name);
		}
	}
}
