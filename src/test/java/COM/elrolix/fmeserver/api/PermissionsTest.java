/*
 * grant runs once: as admin it makes four repositories, each with a workspace, plus a role and an
 * account in that role. It then grants the role ACCESS_TOPICS on the Topics category,
 * REPOSITORY_READ on kRead, and both read and execute on kRun, and makes the account the owner of
 * kOwn, while kOther gets no grant. Last it logs in as that account, and the tests compare what
 * this user session may do with what admin set up. Two tests make their own accounts to check
 * disabled and token logins.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.ProcessSessions;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;

/**
 * A user in a role granted REPOSITORY_READ on one repository and ACCESS_TOPICS, and the owner of
 * another, through client API sessions on localhost:7071. Skipped when nothing listens on 7071.
 */
class PermissionsTest
{
	private static final String kUnique = "perm" + System.currentTimeMillis();
	/**
	 * kRead is readable by the role, kRun readable and executable, kOwn owned by the user, and
	 * kOther has no grant.
	 */
	private static final String kRead = kUnique + "-read", kOther = kUnique + "-other", kOwn = kUnique + "-own", kRun = kUnique + "-run";
	private static final String kUser = kUnique + "-user", kPassword = "Password-" + kUnique;
	private static IFMEServerSession admin_, user_;
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void grant() throws Exception
	{
		ProcessSessions.assumeListening("core", 7071);
		admin_ = ProcessSessions.admin(7071);
		IFMESecurityManager security = admin_.getSecurityManager();
		for (String repo : List.of(kRead, kOther, kOwn, kRun)) {
			ProcessSessions.repositoryWithWorkspace(admin_, repo, tmp_);
		}
		String role = kUnique + "-role";
		security.addUserRole(security.createUserRole(role));
		IFMEUserAccount account = security.createUserAccount(kUser, kPassword);
		// The role is set on the account object before it is passed to addUserAccount.
		account.setAssignedUserRoles(new ArrayList<>(List.of(role)));
		security.addUserAccount(account);
		IFMECategory topics = security.getCategory("Topics");
		// Each grant is read, changed locally and then sent back with an update call, here
		// updateCategory.
		topics.setAssignedPermissions(List.of(role), new ArrayList<>(List.of("ACCESS_TOPICS")));
		security.updateCategory(topics);
		IFMEApplicationResource read = security.getApplicationResource("Repositories", kRead);
		read.setAssignedPermissions(List.of(role), new ArrayList<>(List.of("REPOSITORY_READ")));
		security.updateApplicationResource(read);
		IFMEApplicationResource run = security.getApplicationResource("Repositories", kRun);
		run.setAssignedPermissions(List.of(role), new ArrayList<>(List.of("REPOSITORY_READ", "REPOSITORY_EXECUTE")));
		security.updateApplicationResource(run);
		IFMEApplicationResource own = security.getApplicationResource("Repositories", kOwn);
		own.setOwner(kUser);
		security.updateApplicationResource(own);
		// The user session opens only after all grants are in place, and every test shares it.
		user_ = login(kUser, kPassword);
	}

	@AfterAll
	static void close() throws Exception
	{
		// Closes the user session before the admin one; either may be null if grant stopped early.
		for (IFMEServerSession session : new IFMEServerSession[] {user_, admin_}) {
			if (session != null) {
				session.close();
			}
		}
	}

	private static IFMEServerSession login(String user, String password) throws FMEServerException
	{
		IFMEServerSession session = FMEServer.createServerSession();
		session.init(session.createServerConnectionInfo("localhost", 7071, user, password), new HashMap<String, String>());
		return session;
	}

	private static boolean permitted(String permission, String type, String repository) throws FMEServerException
	{
		// Copied into a HashMap because Map.of is immutable and repository checks add two more
		// keys.
		Map<String, String> directives = new HashMap<>(Map.of("PERMISSION_TYPE", type));
		// A null repository makes a category-level check that sends only PERMISSION_TYPE.
		if (repository != null) {
			directives.put("CATEGORY", "Repositories");
			directives.put("RESOURCE_NAME", repository);
		}
		return user_.getSecurityManager().isPermitted(permission, directives);
	}

	@Test
	void rolePermissionsHoldPerResourceAndCategory() throws Exception
	{
		assertFalse(user_.getSecurityManager().isSuperUser());
		assertTrue(permitted("REPOSITORY_READ", "RESOURCE", kRead));
		assertFalse(permitted("REPOSITORY_READ", "RESOURCE", kOther));
		// Read access on kRead does not include execute.
		assertFalse(permitted("REPOSITORY_EXECUTE", "RESOURCE", kRead));
		assertTrue(permitted("ACCESS_TOPICS", "CATEGORY", null));
		assertFalse(permitted("CREATE_TOPICS", "CATEGORY", null));
	}

	@Test
	void listingShowsOnlyPermittedRepositories() throws Exception
	{
		List<String> names = new ArrayList<>();
		// A null filter is passed, and the list comes back limited to what the user may see.
		for (IFMERepository repository : user_.getRepositoryManager().getRepositories(null)) {
			names.add(repository.getName());
		}
		// The supplier builds the failure message from the collected names only when the assertion
		// fails.
		assertTrue(names.contains(kRead), names::toString);
		assertFalse(names.contains(kOther), names::toString);
	}

	@Test
	void ownerReadsAndRunsOwnRepository() throws Exception
	{
		assertEquals(kUser, admin_.getSecurityManager().getApplicationResource("Repositories", kOwn).getOwner());
		// The owner reads items with no role grant, and the count of one matches the single
		// hello.fmw that the job below submits.
		assertEquals(1, user_.getRepositoryManager().getRepository(kOwn).getItemSummaries(null).size());
		assertTrue(user_.getTransformationManager().submitJob(
				user_.createTransformationRequest("JOB_SUBMITTER_SERVICE", kOwn, "hello.fmw")) > 0);
	}

	/** The actions of the installer file (config/installer.json) let a role's grant through. */
	@Test
	void grantedReadAndExecuteReadsItemsAndSubmitsJob() throws Exception
	{
		assertEquals(1, user_.getRepositoryManager().getRepository(kRun).getItemSummaries(null).size());
		assertTrue(user_.getTransformationManager().submitJob(
				user_.createTransformationRequest("JOB_SUBMITTER_SERVICE", kRun, "hello.fmw")) > 0);
		// kRead grants read only, so the same submission there is refused as AUTHORIZATION.
		FMEServerException e = assertThrows(FMEServerException.class, () -> user_.getTransformationManager().submitJob(
				user_.createTransformationRequest("JOB_SUBMITTER_SERVICE", kRead, "hello.fmw")));
		assertEquals(FMEServerExceptionType.AUTHORIZATION, e.getExceptionType());
	}

	@Test
	void othersRepositoryRefused() throws Exception
	{
		FMEServerException e = assertThrows(FMEServerException.class,
				() -> user_.getRepositoryManager().getRepository(kOther).getItemSummaries(null));
		assertEquals(FMEServerExceptionType.AUTHORIZATION, e.getExceptionType());
		// Removing a repository without a grant is refused the same way as reading it.
		e = assertThrows(FMEServerException.class, () -> user_.getRepositoryManager().removeRepository(kOther));
		assertEquals(FMEServerExceptionType.AUTHORIZATION, e.getExceptionType());
	}

	@Test
	void misnamedDirectivesRejected()
	{
		FMEServerException e = assertThrows(FMEServerException.class, () -> user_.getSecurityManager()
				.isPermitted("REPOSITORY_READ", new HashMap<>(Map.of("category", "Repositories"))));
		assertEquals(FMEServerExceptionType.GENERAL, e.getExceptionType());
	}

	@Test
	void disabledAccountRefusedAtLogin() throws Exception
	{
		IFMESecurityManager security = admin_.getSecurityManager();
		String user = kUnique + "-off";
		security.addUserAccount(security.createUserAccount(user, kPassword));
		// The first successful login shows the account works, so the later refusal comes only from
		// disabling it.
		login(user, kPassword).close();
		IFMEUserAccount account = security.getUserAccount(user);
		account.setIsEnabled(false);
		security.updateUserAccount(account);
		FMEServerException e = assertThrows(FMEServerException.class, () -> login(user, kPassword));
		assertEquals(FMEServerExceptionType.AUTHENTICATION, e.getExceptionType());
	}

	@Test
	void tokenLogsInOnlyFromItsClientAddress() throws Exception
	{
		IFMESecurityManager security = admin_.getSecurityManager();
		String user = kUnique + "-tok";
		security.addUserAccount(security.createUserAccount(user, kPassword));
		String token = security.addUserToken(user, security.createUserToken(kUnique + "-token", "127.0.0.1", 3600));
		IFMEServerSession session = FMEServer.createServerSession();
		// This createServerConnectionInfo takes the token in place of a user and password, with
		// the client address passed as a connection directive.
		session.init(session.createServerConnectionInfo("localhost", 7071, token, new HashMap<>(Map.of("CLIENT_ADDRESS", "127.0.0.1"))),
				new HashMap<String, String>());
		assertEquals(user, session.getIdentity().getUserName());
		session.close();
		IFMEServerSession other = FMEServer.createServerSession();
		// The same token presented from another client address fails authentication.
		FMEServerException e = assertThrows(FMEServerException.class, () -> other.init(other.createServerConnectionInfo(
				"localhost", 7071, token, new HashMap<>(Map.of("CLIENT_ADDRESS", "10.0.0.9"))), new HashMap<String, String>()));
		assertEquals(FMEServerExceptionType.AUTHENTICATION, e.getExceptionType());
	}

	/** Without session directives the token still sends the client address of its connection info. */
	@Test
	void tokenLogsInWithoutSessionDirectives() throws Exception
	{
		IFMESecurityManager security = admin_.getSecurityManager();
		String user = kUnique + "-tok2";
		security.addUserAccount(security.createUserAccount(user, kPassword));
		String token = security.addUserToken(user, security.createUserToken(kUnique + "-token2", "127.0.0.1", 3600));
		IFMEServerSession session = FMEServer.createServerSession();
		// init is given null here instead of a directive map.
		session.init(session.createServerConnectionInfo("localhost", 7071, token, new HashMap<>(Map.of("CLIENT_ADDRESS", "127.0.0.1"))), null);
		assertEquals(user, session.getIdentity().getUserName());
		session.close();
	}

	/** A request type the core does not serve (a notifier one) answers as an error, not a client crash. */
	@Test
	void requestOfAnotherProcessAnswersAsError()
	{
		// The cast requires user_ to be an FMEServerBaseSession so its raw channel can send a
		// request that has no typed method here.
		IFMEServerChannel channel = ((FMEServerBaseSession) user_).channel_;
		assertThrows(FMEServerException.class, () -> {
			IFMEServerRequestMessage request = channel.createRequestMessage("NM_GET_TOPIC");
			request.appendString("topicName", kUnique);
			channel.genericRequest(request);
		});
	}
}
