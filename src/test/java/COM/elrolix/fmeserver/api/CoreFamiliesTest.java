/*
 * Checks one request family of the core per test, all through the admin session that setup opens
 * and teardown closes. Names made here start with the run-unique kUnique, so runs on the same
 * server don't clash. Where the client managers don't offer a request, tests reach into the
 * session's channel and send the request type by name. Tests that need the internal user, and the
 * password reset test's configuration port, open sessions of their own in try-with-resources so
 * they close when the test ends.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.EmailSubscriptionUtils;
import COM.elrolix.fmeserver.ProcessSessions;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants.FMEServerJobStatus;
import COM.elrolix.fmeserver.api.apps.FMEServerAppManager;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.configuration.FMESystemEmail;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.project.IFMEProjectManager;
import COM.elrolix.fmeserver.api.streams.IFMEServerStreamManager;

/**
 * One test per request family of the core, through a client API session on localhost:7071 as admin
 * (the stack that .ci/run starts). Skipped when nothing listens on 7071.
 */
class CoreFamiliesTest
{
	/**
	 * Clock-based prefix for every repository, user, role, token, tag, project and automation name
	 * made here.
	 */
	private static final String kUnique = "ci" + System.currentTimeMillis();
	private static IFMEServerSession session_;
	/**
	 * Static, so one folder serves the whole class: workspace files for the repositories and the
	 * bare Git repository.
	 */
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void openSession() throws Exception
	{
		ProcessSessions.assumeListening("core", 7071);
		session_ = ProcessSessions.admin(7071);
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		// session_ is null when setup stopped before the session opened, so there is nothing to
		// close.
		if (session_ != null) {
			session_.close();
		}
	}

	/** A new repository holding hello.fmw. */
	private static String repositoryWithWorkspace(String name) throws Exception
	{
		// Passes the class's temp folder along, so the workspace file is written there.
		return ProcessSessions.repositoryWithWorkspace(session_, name, tmp_);
	}

	/**
	 * Casts the session to FMEServerBaseSession to reach its channel, sends a request of the given
	 * type with no parameters and returns the reply body as a string; any other session type fails
	 * the cast.
	 */
	private static String raw(String requestType) throws FMEServerException
	{
		IFMEServerChannel channel = ((FMEServerBaseSession) session_).channel_;
		return channel.genericRequest(channel.createRequestMessage(requestType)).getString();
	}

	@Test
	void repositories() throws Exception
	{
		String repo = repositoryWithWorkspace(kUnique + "-rep");
		IFMERepositoryManager repositories = session_.getRepositoryManager();
		assertTrue(repositories.repositoryExists(repo));
		// A null filter lists every item, and the new repository holds only hello.fmw.
		assertEquals(1, repositories.getRepository(repo).getItemSummaries(null).size());
		assertNotNull(repositories.getRepository(repo).getItem("hello.fmw"));
		// Fetching a repository that was never made is NOT_FOUND.
		FMEServerException e = assertThrows(FMEServerException.class, () -> repositories.getRepository(kUnique + "-none"));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());
	}

	@Test
	void usersAndRoles() throws Exception
	{
		IFMESecurityManager security = session_.getSecurityManager();
		security.addUserRole(security.createUserRole(kUnique + "-role"));
		security.addUserAccount(security.createUserAccount(kUnique + "-user", "Password-" + kUnique));
		List<String> users = new ArrayList<>();
		for (IFMEUserAccount account : security.getUserAccounts(null)) {
			users.add(account.getUserName());
		}
		List<String> roles = new ArrayList<>();
		for (IFMEUserRole role : security.getUserRoles(null)) {
			roles.add(role.getName());
		}
		// The supplier prints the collected names only when the assertion fails.
		assertTrue(users.contains(kUnique + "-user"), users::toString);
		assertTrue(roles.contains(kUnique + "-role"), roles::toString);
	}

	@Test
	void tokens() throws Exception
	{
		IFMESecurityManager security = session_.getSecurityManager();
		String user = kUnique + "-tok";
		security.addUserAccount(security.createUserAccount(user, "Password-" + kUnique));
		security.addUserToken(user, security.createUserToken(kUnique + "-token", "127.0.0.1", 3600));
		assertTrue(security.userTokenExists(user));
		// The first removal reports true and the second false, since no token is left to remove.
		assertTrue(security.removeUserToken(user));
		assertFalse(security.removeUserToken(user));
	}

	@Test
	void jobsStayQueuedWhileUnlicensed() throws Exception
	{
		String repo = repositoryWithWorkspace(kUnique + "-job");
		IFMETransformationManager jobs = session_.getTransformationManager();
		// The request targets the new repository's hello.fmw; a job id above 0 means it was
		// accepted.
		long id = jobs.submitJob(session_.createTransformationRequest("JOB_SUBMITTER_SERVICE", repo, "hello.fmw"));
		assertTrue(id > 0);
		// Two seconds give the server time to act on the job; unlicensed, it is still QUEUED
		// afterwards.
		Thread.sleep(2000);
		assertEquals(FMEServerJobStatus.QUEUED, jobs.getJob(id).getJobStatus());
	}

	@Test
	void jobListsAndTags() throws Exception
	{
		String repo = repositoryWithWorkspace(kUnique + "-list");
		IFMETransformationManager jobs = session_.getTransformationManager();
		long id = jobs.submitJob(session_.createTransformationRequest("JOB_SUBMITTER_SERVICE", repo, "hello.fmw"));
		List<Long> queued = new ArrayList<>();
		// An empty filter map here, where the count below passes null.
		for (IFMEJob job : jobs.getQueuedJobs(new HashMap<String, String>())) {
			queued.add(job.getID());
		}
		assertTrue(queued.contains(id), queued::toString);
		assertTrue(jobs.getNumQueuedJobs(null) >= 1);
		// The job cannot be among the completed ones, as nothing runs without a licence.
		assertFalse(jobs.getCompletedJobs(new HashMap<String, String>()).stream().anyMatch(j -> j.getID() == id));

		IFMEJobRouterManager router = session_.getJobRouterManager();
		String tag = kUnique + "-tag";
		router.createTag(new FMEJobRouterTag(tag, "CI", FMEJobRouterTagType.STANDARD_SYSTEM));
		assertTrue(router.tagExists(tag));
		assertTrue(router.getTags().stream().anyMatch(t -> tag.equals(t.getName())));
		// The tag is removed with both flags false, after which it no longer exists.
		assertTrue(router.removeTag(tag, false, false));
		assertFalse(router.tagExists(tag));
	}

	@Test
	void licenceStatusIsUnlicensed() throws Exception
	{
		// The stack runs without a licence, which is why submitted jobs stay queued in the other
		// tests.
		assertFalse(session_.getLicensingManager().getLicenseStatus().isLicensed());
	}

	@Test
	void projects() throws Exception
	{
		IFMEProjectManager projects = session_.getProjectManager();
		String name = kUnique + "-proj";
		projects.addProject(projects.createProject(name, "CI project"));
		assertTrue(projects.projectExists(name));
		assertEquals("CI project", projects.getProject(name).getDescription());
		assertTrue(projects.removeProject(name));
		assertFalse(projects.projectExists(name));
	}

	@Test
	void automations() throws Exception
	{
		IFMEAutomationManager automations = session_.getAutomationManager();
		long before = automations.getNumAutomations();
		// Uses the first logging mode the enum lists. The count is expected to grow by exactly
		// one, so nothing else may create automations on the server at the same moment.
		IFMEAutomation automation = automations.createAutomation(kUnique + "-auto", new ArrayList<String>(), FMEAutomationLoggingMode.values()[0]);
		assertTrue(automations.automationExists(automation.getId()));
		assertEquals(before + 1, automations.getNumAutomations());
		automations.deleteAutomation(automation.getId());
		assertFalse(automations.automationExists(automation.getId()));
	}

	@Test
	void apps() throws Exception
	{
		// The app manager is built straight on the session's channel instead of being obtained
		// from the session.
		FMEServerAppManager apps = new FMEServerAppManager(((FMEServerBaseSession) session_).channel_);
		assertFalse(apps.serverAppExists(kUnique + "-app"));
		// The count request and the list request must agree.
		assertEquals(apps.getServerApps().size(), apps.getNumServerApps());
	}

	@Test
	void versionControlOnLocalGitFolder() throws Exception
	{
		File remote = tmp_.resolve("remote.git").toFile();
		// A bare repository on disk, closed right away; its folder path serves as the remote URL.
		Git.init().setBare(true).setDirectory(remote).call().close();
		IFMEVersionControlManager vc = session_.getVersionControlManager();
		vc.enableVersionControl(true);
		vc.updateVersionControl(new FMEVersionControl(remote.getPath(), "", true));
		IFMEVersionControl settings = vc.getVersionControl();
		assertTrue(settings.isEnabled());
		// The enabled flag and the remote URL must both read back as set.
		assertEquals(remote.getPath(), settings.getRemoteUrl());
	}

	@Test
	void passwordResetIsDisabled() throws Exception
	{
		// The raw reply body is the text "false" while password reset is off.
		assertEquals("false", raw("PASSWORDRESET_IS_ENABLED"));
	}

	@Test
	void activePeriods() throws Exception
	{
		// The reply carries an element named after the request type.
		assertTrue(raw("ACTIVEPERIOD_GET").contains("<ACTIVEPERIOD_GET"));
	}

	@Test
	void streamsRefuseAdmin() throws Exception
	{
		// The admin user is refused stream requests with AUTHORIZATION.
		FMEServerException e = assertThrows(FMEServerException.class, () -> session_.getStreamManager().isRebalancing());
		assertEquals(FMEServerExceptionType.AUTHORIZATION, e.getExceptionType());
	}

	@Test
	void streamsAnswerTheInternalUser() throws Exception
	{
		try (IFMEServerSession internal = ProcessSessions.internal(7071)) {
			// Each request throws when it is refused; the rebalance runs in the background.
			IFMEServerStreamManager streams = internal.getStreamManager();
			streams.setupRebalanceTask();
			streams.rebalanceAllStreams();
			streams.isRebalancing();
		}
	}

	@Test
	void activePeriodsRefreshForTheInternalUser() throws Exception
	{
		try (IFMEServerSession internal = ProcessSessions.internal(7071)) {
			IFMEServerChannel channel = ((FMEServerBaseSession) internal).channel_;
			// A reply at all means the internal user was allowed the refresh.
			assertNotNull(channel.genericRequest(channel.createRequestMessage("ACTIVEPERIOD_REFRESH")));
		}
	}

	/**
	 * Sends the body exactly as given, so callers pass text that needs no encoding; here only
	 * letters, digits, '-', '=' and '&'.
	 */
	private static HttpRequest form(String url, String body)
	{
		return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body)).build();
	}

	/**
	 * With password reset on, the internal user's PASSWORDRESET_EMAIL for a user named in another case
	 * publishes the e-mail with its reset link on systemTopic.SystemEmail. The system e-mail subscription,
	 * as a fresh install has it with its SMTP settings set through updateSystemEmail, takes it: the notifier
	 * starts the Email plug-in through the node agent, which sends it to the user's own address. With the web
	 * UI on 8080, the link opens the reset page, and the new password set there logs the user in.
	 */
	@Test
	void passwordResetEmailReachesTheSmtpServer() throws Exception
	{
		// The Email plug-in is started through the node agent, so the test only runs when 7082
		// answers.
		ProcessSessions.assumeListening("node agent", 7082);
		// A free port is chosen, so the SMTP server can't clash with one already running.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		String user = kUnique + "-reset";
		IFMEServerChannel channel = ((FMEServerBaseSession) session_).channel_;
		// The internal session sends the reset e-mail; the admin session on 7077 sets the SMTP
		// settings.
		try (IFMEServerSession internal = ProcessSessions.internal(7071); IFMEServerSession config = ProcessSessions.admin(7077)) {
			// Points the system e-mail at the GreenMail server on localhost and its chosen port,
			// with server@localhost as sender.
			config.getConfigurationManager().updateSystemEmail(new FMESystemEmail(EmailSubscriptionUtils.createEmailSubscriptionProperties(
				"localhost", String.valueOf(mail.getSmtp().getPort()), null, null, "NONE", "server@localhost", null)));
			IFMESecurityManager security = session_.getSecurityManager();
			IFMEUserAccount account = security.createUserAccount(user, "Password-" + kUnique);
			// The account needs an address, as the mail goes to the user's own one.
			account.setEmail(user + "@localhost");
			security.addUserAccount(account);
			// Turned on through the admin channel; the finally block turns it off again whatever
			// happens after.
			IFMEServerRequestMessage enable = channel.createRequestMessage("PASSWORDRESET_ENABLE");
			enable.appendBool("passwordResetIsEnabled", true);
			channel.genericRequest(enable);

			IFMEServerChannel internalChannel = ((FMEServerBaseSession) internal).channel_;
			IFMEServerRequestMessage email = internalChannel.createRequestMessage("PASSWORDRESET_EMAIL");
			// Upper-cased so the reset has to find the account regardless of case.
			email.appendString("userAccountNameCaseInsensitive", user.toUpperCase());
			internalChannel.genericRequest(email);
			// Waits up to 60000 ms for one message; on failure the message names the log file to
			// read.
			assertTrue(mail.waitForIncomingEmail(60000, 1), "no e-mail; see run/logs/Subscriber_Email.log");
			MimeMessage received = mail.getReceivedMessages()[0];
			assertEquals(user + "@localhost", received.getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(received).contains("/fmeserver/reset?token="));

			// The mailed link, opened as it stands, shows the reset page; its form sets the new password
			// the user then logs in with.
			ProcessSessions.assumeListening("web UI", 8080);
			String link = GreenMailUtil.getBody(received).replaceAll("(?s).*(http\\S*/reset\\?token=\\w+).*", "$1");
			// The cookie manager keeps the cookies from the reset page for the form post and the
			// login that follow.
			HttpClient web = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			HttpResponse<String> page = web.send(HttpRequest.newBuilder(URI.create(link)).build(), BodyHandlers.ofString());
			assertTrue(page.body().contains("Change password"), page.body());
			// 6 is the length of "token=", so the substring is the token alone.
			String token = link.substring(link.indexOf("token=") + 6);
			// The form is posted back to the same link; a 302 redirect means the password was
			// changed.
			assertEquals(302, web.send(form(link, "token=" + token + "&password=New-" + kUnique + "&passwordConfirm=New-" + kUnique),
				BodyHandlers.ofString()).statusCode());
			// The login answers 302 when the new password is accepted.
			assertEquals(302, web.send(form("http://localhost:8080/fmeserver/login", "username=" + user + "&password=New-" + kUnique),
				BodyHandlers.ofString()).statusCode(), "no login with the new password");
		} finally {
			// Runs even when the web UI check skips the test, so password reset never stays on and
			// the SMTP server always stops.
			IFMEServerRequestMessage disable = channel.createRequestMessage("PASSWORDRESET_ENABLE");
			disable.appendBool("passwordResetIsEnabled", false);
			channel.genericRequest(disable);
			mail.stop();
		}
	}
}
