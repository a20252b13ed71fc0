/*
 * Exercises the app manager of the client API against the core. It covers workspace apps tied to
 * the admin's unnamed user token, app suites with stored images, a suite lookup by the internal
 * user, automation apps bound to an automation, and an app served by the web UI. Setup opens one
 * admin session, builds an app manager on its channel and prepares repository kRepo holding
 * hello.fmw, which every workspace app points to. Names share a per-run prefix so repeated runs
 * don't meet each other's apps, suites or accounts.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.ProcessSessions;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.apps.FMEDynamicParameterDataSource;
import COM.elrolix.fmeserver.api.apps.FMEDynamicParametersConfig;
import COM.elrolix.fmeserver.api.apps.FMEServerAppManager;
import COM.elrolix.fmeserver.api.apps.FMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.FMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;

/**
 * Workspace apps, app suites and automation apps through the client API as admin against the core on 7071,
 * and a workspace app opened and run in the web UI on 8080. Skipped when nothing listens on 7071.
 */
class AppsTest
{
	private static final String kUnique = "apps" + System.currentTimeMillis();
	private static final String kRepo = kUnique + "-rep";
	private static IFMEServerSession session_;
	private static FMEServerAppManager apps_;
	private static IFMESecurityManager security_;
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void openSession() throws Exception
	{
		ProcessSessions.assumeListening("core", 7071);
		session_ = ProcessSessions.admin(7071);
		// The manager is built straight on the session's channel_, which needs the cast to
		// FMEServerBaseSession; the other sessions below are handled the same way.
		apps_ = new FMEServerAppManager(((FMEServerBaseSession) session_).channel_);
		security_ = session_.getSecurityManager();
		ProcessSessions.repositoryWithWorkspace(session_, kRepo, tmp_);
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		if (session_ != null) {
			session_.close();
		}
	}

	/** An app on hello.fmw; the owner's unnamed token, which an app needs, is made first. */
	private static String newApp(String name) throws Exception
	{
		// The admin's unnamed token is created only when it is missing, so tests calling newApp in
		// turn reuse one token.
		if (!security_.userTokenExists("admin")) {
			security_.addUserToken("admin", security_.createUserToken("", "127.0.0.1", 3600));
		}
		// The one parameter, P1, defaults to v1. appNeedsItsOwnersToken reads that back and the
		// web UI test overrides it with P1=v2.
		apps_.addServerApp(apps_.createServerApp(name, "", kRepo, "hello.fmw", "fmedatastreaming", "", "", true, false, false,
				new ArrayList<String>(), List.of(apps_.createAppParameter("P1", "v1", true, false, false, FMEDynamicParameterDataSource.URL, "")),
				apps_.createAppStyling("#ffffff", name, ""), new FMEDynamicParametersConfig(false, true, true, FMEDynamicParameterDataSource.WORKSPACE, "")));
		return name;
	}

	@Test
	void appOfAnotherUserIsHiddenUntilItIsHandedOver() throws Exception
	{
		String app = newApp(kUnique + "-guarded");
		String user = kUnique + "-other";
		security_.addUserAccount(security_.createUserAccount(user, "Password-" + kUnique));
		IFMEServerSession other = FMEServer.createServerSession();
		// The second session logs in as the new account, so every call through otherApps runs with
		// that user's rights.
		other.init(other.createServerConnectionInfo("localhost", 7071, user, "Password-" + kUnique), new java.util.HashMap<String, String>());
		try {
			FMEServerAppManager otherApps = new FMEServerAppManager(((FMEServerBaseSession) other).channel_);
			// To a user who doesn't own it, the app looks absent, and both read and remove give
			// AUTHORIZATION, while the admin still sees it.
			assertFalse(otherApps.serverAppExists(app));
			assertEquals(FMEServerExceptionType.AUTHORIZATION, assertThrows(FMEServerException.class, () -> otherApps.getServerApp(app)).getExceptionType());
			assertEquals(FMEServerExceptionType.AUTHORIZATION, assertThrows(FMEServerException.class, () -> otherApps.removeServerApp(app)).getExceptionType());
			assertTrue(apps_.serverAppExists(app));

			apps_.updateServerAppOwner(app, user);
			// After the handover the new owner can read the app and is reported as its owner.
			assertEquals(user, otherApps.getServerApp(app).getOwner());
			assertNull(apps_.getServerApp(app).getExpirationDate(), "the old owner's token goes with the app");
		} finally {
			other.close();
		}
	}

	@Test
	void appNeedsItsOwnersTokenAndTakesItAlongWhenRemoved() throws Exception
	{
		String name = kUnique + "-token";
		// With the token gone, the add below is refused with NOT_FOUND and leaves no app behind.
		security_.removeUserToken("admin");
		FMEServerException e = assertThrows(FMEServerException.class, () -> apps_.addServerApp(apps_.createServerApp(name, "", kRepo,
				"hello.fmw", "fmedatastreaming", "", "", true, false, false, new ArrayList<String>(), new ArrayList<>(),
				apps_.createAppStyling("#ffffff", name, ""), new FMEDynamicParametersConfig(false, true, true, FMEDynamicParameterDataSource.WORKSPACE, ""))));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());
		assertFalse(apps_.serverAppExists(name));

		// newApp creates the token again before adding.
		newApp(name);
		IFMEServerApp app = apps_.getServerApp(name);
		assertNotNull(app.getExpirationDate());
		assertEquals("v1", app.getParameters().get(0).getValue());
		// A second add under the same name gives CONFLICT; the token already exists, so only the
		// app add fails.
		assertEquals(FMEServerExceptionType.CONFLICT, assertThrows(FMEServerException.class, () -> newApp(name)).getExceptionType());
		// Removing the app also removes the admin's token, which the last assertion shows.
		apps_.removeServerApp(name);
		assertFalse(apps_.serverAppExists(name));
		assertFalse(security_.userTokenExists("admin"));
	}

	@Test
	void suiteImagesAreStoredReadBackAndRemoved() throws Exception
	{
		// FME_SHAREDRESOURCE_TEMP is run/resources/temp of the core's folder, the folder the tests run in
		Path dir = Path.of("run/resources/temp", kUnique);
		Files.createDirectories(dir);
		// The image is 8 by 4 pixels, and the icon metadata must report the width 8.
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("icon.png").toFile());
		String suite = kUnique + "-suite";
		apps_.addServerAppSuite(new FMEServerAppSuite(UUID.randomUUID(), suite, "", true, new ArrayList<String>(),
				List.of(new FMEServerAppSuiteLink(UUID.randomUUID(), "", "home", "http://localhost/", IFMEServerAppSuiteLink.LinkType.URL, 0)),
				apps_.createAppStyling("#ffffff", suite, "")));
		// The same PNG is used as icon and heading image, each addressed by the named resource
		// plus a path inside it.
		apps_.updateServerAppSuiteFile(suite, IFMEServerAppSuite.FileType.ICON, "FME_SHAREDRESOURCE_TEMP", new FMEPath("/" + kUnique + "/icon.png"));
		apps_.updateServerAppSuiteFile(suite, IFMEServerAppSuite.FileType.HEADINGIMAGE, "FME_SHAREDRESOURCE_TEMP", new FMEPath("/" + kUnique + "/icon.png"));
		assertEquals(8, apps_.getServerAppSuiteIconMetadata(suite).getWidth());
		assertTrue(apps_.getServerAppSuite(suite).getStyling().hasHeadingImage());
		// The heading image is written back as back.png beside the source, and its bytes must
		// equal the uploaded file.
		apps_.getServerAppSuiteFile(suite, IFMEServerAppSuite.FileType.HEADINGIMAGE, "FME_SHAREDRESOURCE_TEMP", new FMEPath("/" + kUnique + "/back.png"));
		assertArrayEquals(Files.readAllBytes(dir.resolve("icon.png")), Files.readAllBytes(dir.resolve("back.png")));

		apps_.removeServerAppSuiteFile(suite, IFMEServerAppSuite.FileType.ICON);
		FMEServerException e = assertThrows(FMEServerException.class, () -> apps_.getServerAppSuiteIconMetadata(suite));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());
		// A path that climbs out of the resource with /../ must be refused.
		assertThrows(FMEServerException.class, () -> apps_.getServerAppSuiteFile(suite, IFMEServerAppSuite.FileType.ICON,
				"FME_SHAREDRESOURCE_TEMP", new FMEPath("/../outside.png")));
		apps_.removeServerAppSuite(suite);
		assertFalse(apps_.serverAppSuiteExists(suite));
	}

	@Test
	void suiteIsFoundInAnyCaseByTheInternalUser() throws Exception
	{
		String suite = kUnique + "-Suite";
		apps_.addServerAppSuite(new FMEServerAppSuite(UUID.randomUUID(), suite, "", true, new ArrayList<String>(), List.of(),
				apps_.createAppStyling("#ffffff", suite, "")));
		// The internal session is closed by try-with-resources, and the suite is removed in
		// finally whatever the lookup does.
		try (IFMEServerSession internal = ProcessSessions.internal(7071)) {
			FMEServerAppManager apps = new FMEServerAppManager(((FMEServerBaseSession) internal).channel_);
			// The name is upper-cased, yet the lookup must return the suite under its stored
			// mixed-case name.
			assertEquals(suite, apps.getServerAppSuiteCaseInsensitive(suite.toUpperCase()).getName());
		} finally {
			apps_.removeServerAppSuite(suite);
		}
	}

	@Test
	void automationAppNeedsItsAutomation() throws Exception
	{
		// Automation apps also get the admin token made first when it is missing.
		if (!security_.userTokenExists("admin")) {
			security_.addUserToken("admin", security_.createUserToken("", "127.0.0.1", 3600));
		}
		String name = kUnique + "-autoapp";
		// The random automation id matches no automation, so the add fails with NOT_FOUND.
		FMEServerException e = assertThrows(FMEServerException.class, () -> apps_.addServerAutomationApp(apps_.createServerAutomationApp(
				UUID.randomUUID(), name, "", UUID.randomUUID(), "", "", null, new ArrayList<String>(), false, new ArrayList<>())));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());

		IFMEAutomation automation = session_.getAutomationManager().createAutomation(kUnique + "-auto", new ArrayList<String>(),
				FMEAutomationLoggingMode.values()[0]);
		UUID id = UUID.randomUUID();
		apps_.addServerAutomationApp(apps_.createServerAutomationApp(id, name, "", automation.getId(), "", "", null, new ArrayList<String>(), false, new ArrayList<>()));
		assertEquals(automation.getId(), apps_.getServerAutomationApp(id).getAutomationID());
		// The update reuses the id and changes the description and the boolean flag; the
		// description is read back to confirm.
		apps_.updateServerAutomationApp(apps_.createServerAutomationApp(id, name, "changed", automation.getId(), "", "", null, new ArrayList<String>(), true, new ArrayList<>()));
		assertEquals("changed", apps_.getServerAutomationApp(id).getDescription());
		apps_.removeServerAutomationApp(id);
		assertFalse(apps_.serverAutomationAppExists(id));
		// The automation is deleted only after the app that refers to it is gone.
		session_.getAutomationManager().deleteAutomation(automation.getId());
	}

	@Test
	void appOpensAndRunsInTheWebUi() throws Exception
	{
		ProcessSessions.assumeListening("web UI", 8080);
		String app = newApp(kUnique + "-web");
		// The workspace is registered with the fmedatastreaming service, the same service the run
		// request's path names.
		session_.getRepositoryManager().getRepository(kRepo).registerWorkspaceService("hello.fmw", "fmedatastreaming");
		// The cookie manager keeps the login cookie, so the requests below run as admin.
		HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String base = "http://localhost:8080/fmeserver";
		// The login response body is discarded; only the cookie it sets matters.
		http.send(HttpRequest.newBuilder(URI.create(base + "/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=admin&password=admin")).build(), HttpResponse.BodyHandlers.discarding());

		HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(base + "/apps/" + app)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<h1>" + app + "</h1>"), page.body());
		// Without an app name, /apps answers 404.
		assertEquals(404, http.send(HttpRequest.newBuilder(URI.create(base + "/apps")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());

		// The run path names the app, service, repository and workspace; the form body sets P1 to
		// v2 for this run.
		HttpResponse<String> run = http.send(HttpRequest.newBuilder(URI.create(base + "/apps/" + app + "/streaming/fmedatastreaming/" + kRepo + "/hello.fmw"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("P1=v2")).build(),
				HttpResponse.BodyHandlers.ofString());
		// The run must be accepted with 202 and a body saying QUEUED.
		assertEquals(202, run.statusCode(), run.body());
		assertTrue(run.body().contains("QUEUED"), run.body());
		// The same request without the service segment must answer 404.
		assertEquals(404, http.send(HttpRequest.newBuilder(URI.create(base + "/apps/" + app + "/streaming/" + kRepo + "/hello.fmw"))
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
	}
}
