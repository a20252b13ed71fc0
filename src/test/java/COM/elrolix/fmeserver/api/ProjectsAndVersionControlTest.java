/*
 * Drives a running core server through one admin session and its raw request channel. It checks
 * that projects keep items of several kinds and remove them deeply, and that a package version may
 * only rise. It also checks that project icons obey a size rule and come back byte for byte, and
 * that version-control commits can be pushed to a bare Git remote and changes made there fetched
 * back. The session and channel are opened once before all tests and shared by every test. kUnique
 * prefixes every created name, and registerPackage and iconRequest build requests by message type
 * on the channel.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.ProcessSessions;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.packages.FMEPackage;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem.FMEProjectItemType;
import COM.elrolix.fmeserver.api.project.IFMEProjectManager;

/**
 * Projects with items of several kinds, project icons, packages and version control (commit, history,
 * push, fetch) through a client API session on localhost:7071 as admin. Skipped when nothing listens there.
 */
class ProjectsAndVersionControlTest
{
	/**
	 * Millisecond timestamp suffix, so names created by one run are not reused by the next.
	 */
	private static final String kUnique = "pv" + System.currentTimeMillis();
	private static IFMEServerSession session_;
	private static IFMEServerChannel channel_;
	/**
	 * One temporary directory for the whole class, so each test writes under its own file names
	 * (small.png, back.png, remote.git, clone and so on).
	 */
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void openSession() throws Exception
	{
		ProcessSessions.assumeListening("core", 7071);
		session_ = ProcessSessions.admin(7071);
		// The cast reaches the session's channel field, so the session must be a
		// FMEServerBaseSession; the helpers below send typed request messages through it.
		channel_ = ((FMEServerBaseSession) session_).channel_;
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		// session_ stays null when the port check or login ended setup early, so only an opened
		// session is closed.
		if (session_ != null) {
			session_.close();
		}
	}

	/**
	 * Renders each item as type:scope/name so assertions can use contains. Items added with a null
	 * scope read back with an empty scope, e.g. PROJECT:/<uuid>, while an automation reads back
	 * with its automation name as scope.
	 */
	private static List<String> items(IFMEProject project)
	{
		List<String> items = new ArrayList<>();
		for (IFMEProjectItem item : project.getItems()) {
			items.add(item.getType() + ":" + item.getScope() + "/" + item.getItemName());
		}
		return items;
	}

	/**
	 * Registers package metadata with a path that points at no real file, and returns the server's
	 * answer: true when accepted, false when refused, as the downgrade test shows. The project
	 * test refers to the package registered here as "ci." plus uid.
	 */
	private static boolean registerPackage(String uid, String version) throws FMEServerException
	{
		IFMEServerRequestMessage request = channel_.createRequestMessage("PACKAGE_REGISTER_UPLOADED");
		request.append("packageObject", new FMEPackage(0, uid, "ci", uid, version, "/none/" + version + ".fpkg", 1, new Date(), new Date()));
		return channel_.genericRequest(request).getBoolean();
	}

	@Test
	void projectReadsBackSubProjectsAndPackages() throws Exception
	{
		IFMEProjectManager projects = session_.getProjectManager();
		IFMESecurityManager security = session_.getSecurityManager();
		String user = kUnique + "-user";
		security.addUserAccount(security.createUserAccount(user, "Password-" + kUnique));
		// values()[0] takes whichever logging mode is first; nothing later depends on which one it
		// is.
		UUID automation = session_.getAutomationManager().createAutomation(kUnique + "-auto", new ArrayList<String>(), FMEAutomationLoggingMode.values()[0]).getId();
		assertTrue(registerPackage(kUnique, "1.0.0"));
		// The sub-project is stored first so its ID can be read back, because the main project
		// refers to it by UUID string.
		projects.addProject(projects.createProject(kUnique + "-sub", "sub"));
		UUID sub = projects.getProject(kUnique + "-sub").getID();

		IFMEProject project = projects.createProject(kUnique + "-main", "main");
		// Sub-projects and automations are referenced by ID, users and packages by name. The scope
		// passed is null, yet the automation reads back with its name as scope.
		project.addItem(FMEProjectItemType.PROJECT, null, sub.toString());
		project.addItem(FMEProjectItemType.USERACCOUNT, null, user);
		project.addItem(FMEProjectItemType.AUTOMATION, null, automation.toString());
		project.addItem(FMEProjectItemType.PACKAGE, null, "ci." + kUnique);
		projects.addProject(project);

		// Reads the project back from the server rather than using the local object, so the
		// assertions see what was stored.
		List<String> items = items(projects.getProject(kUnique + "-main"));
		assertTrue(items.contains("PROJECT:/" + sub), items::toString);
		assertTrue(items.contains("USERACCOUNT:/" + user), items::toString);
		assertTrue(items.contains("AUTOMATION:" + kUnique + "-auto/" + automation), items::toString);
		assertTrue(items.contains("PACKAGE:/ci." + kUnique), items::toString);

		// A project that holds its own parent is refused.
		IFMEProject cycle = projects.getProject(kUnique + "-sub");
		cycle.addItem(FMEProjectItemType.PROJECT, null, projects.getProject(kUnique + "-main").getID().toString());
		// Only updateProject is expected to throw; addItem on the fetched copy is a local change.
		assertThrows(FMEServerException.class, () -> projects.updateProject(kUnique + "-sub", cycle));

		// Deep removal of the main project also removes the sub-project and the automation it
		// holds. The user and the package are not checked afterwards.
		projects.deepRemoveProject(kUnique + "-main");
		assertFalse(projects.projectExists(kUnique + "-sub"));
		assertFalse(session_.getAutomationManager().automationExists(automation));
	}

	@Test
	void packageRegistrationRefusesDowngrade() throws Exception
	{
		String uid = kUnique + "-pkg";
		assertTrue(registerPackage(uid, "1.0.0"));
		assertTrue(registerPackage(uid, "2.0.0"));
		// After 1.0.0 and then 2.0.0, the version 1.5.0 is lower than the registered 2.0.0. It is
		// answered with false, not with an exception.
		assertFalse(registerPackage(uid, "1.5.0"));
	}

	@Test
	void projectIconRoundTripAndSizeRule() throws Exception
	{
		IFMEProjectManager projects = session_.getProjectManager();
		String name = kUnique + "-icon";
		projects.addProject(projects.createProject(name, "icon"));
		File small = tmp_.resolve("small.png").toFile();
		// The 20x20 image is refused and the 200x200 one is accepted; the server's limit lies
		// between them.
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", small);
		File icon = tmp_.resolve("icon.png").toFile();
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", icon);

		FMEServerException e = assertThrows(FMEServerException.class, () -> iconRequest("PROJ_UPDATEPROJECTICON", name, IFMEServerRequestMessage.FileDirection.SEND, small));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
		// A refused upload leaves the project without an icon.
		assertFalse(projects.getProject(name).hasIcon());

		iconRequest("PROJ_UPDATEPROJECTICON", name, IFMEServerRequestMessage.FileDirection.SEND, icon);
		assertTrue(projects.getProject(name).hasIcon());
		File back = tmp_.resolve("back.png").toFile();
		iconRequest("PROJ_GETPROJECTICON", name, IFMEServerRequestMessage.FileDirection.RECEIVE, back);
		// Byte equality shows that the stored icon is returned unchanged.
		assertArrayEquals(Files.readAllBytes(icon.toPath()), Files.readAllBytes(back.toPath()));
		assertTrue(projects.removeProject(name));
	}

	/**
	 * One helper both uploads and downloads: with SEND the file is sent, with RECEIVE the reply's
	 * file is written into it. The reply itself is ignored, so only an exception signals failure.
	 */
	private static void iconRequest(String type, String project, IFMEServerRequestMessage.FileDirection direction, File file) throws FMEServerException
	{
		IFMEServerRequestMessage request = channel_.createRequestMessage(type);
		request.appendString("projectName", project);
		request.appendString("projectIconCRCCheckingEnabled", "true");
		request.appendFile(direction, file);
		channel_.genericRequest(request);
	}

	@Test
	void versionControlCommitsPushesAndFetches() throws Exception
	{
		// The later comparison reads tmp_/hello.fmw, so the repository this returns holds
		// hello.fmw published from that file.
		String repo = ProcessSessions.repositoryWithWorkspace(session_, kUnique + "-vc", tmp_);
		File remote = tmp_.resolve("remote.git").toFile();
		// Only the directory of the bare repository is needed as the remote, so the Git handle
		// from init is closed at once.
		Git.init().setBare(true).setDirectory(remote).call().close();
		IFMEVersionControlManager vc = session_.getVersionControlManager();
		// Version control is switched on and pointed at the bare remote before any commit is
		// requested.
		vc.enableVersionControl(true);
		vc.updateVersionControl(new FMEVersionControl(remote.getPath(), "", true));
		UUID admin = session_.getSecurityManager().getUserAccount("admin").getId();

		// The commit is sent as a raw request naming the committing user by ID. The expected
		// message "Added hello.fmw in <repo>" is produced by the server.
		IFMEServerRequestMessage commit = channel_.createRequestMessage("VERSIONCONTROL_COMMITITEM");
		commit.appendString("repositoryName", repo);
		commit.appendString("itemName", "hello.fmw");
		commit.appendId("commitUserID", admin);
		channel_.genericRequest(commit);
		// The filter names both repository and item. The same map is reused after the fetch, and
		// naming the item without its repository is refused.
		Map<String, String> byItem = Map.of("COMMIT_REPOSITORY", repo, "COMMIT_REPOSITORY_ITEM", "hello.fmw");
		// get(0) is the only commit of the item at this point.
		IFMECommit first = vc.getCommits(byItem).get(0);
		assertEquals("Added hello.fmw in " + repo, first.getMessage());
		assertEquals(admin, first.getCommitterID());
		assertEquals("admin", first.getCommitterName());
		assertEquals("hello.fmw", first.getItemName());
		assertNotNull(first.getTime());
		String out = tmp_.resolve("got.fmw").toString();
		assertEquals("hello.fmw", vc.getItemFromCommit(first.getSHA(), out));
		assertEquals(Files.readString(tmp_.resolve("hello.fmw")), Files.readString(Path.of(out)));
		// An item named without its repository is refused.
		assertThrows(FMEServerException.class, () -> vc.getCommits(Map.of("COMMIT_REPOSITORY_ITEM", "hello.fmw")));

		// The push must come before cloning, or the clone would lack <repo>/hello/hello.fmw, the
		// path where the item sits in Git.
		vc.pushCommitsToRemote(false);
		File clone = tmp_.resolve("clone").toFile();
		try (Git git = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(clone).call()) {
			Path item = clone.toPath().resolve(repo).resolve("hello").resolve("hello.fmw");
			Files.writeString(item, "#! <WORKSPACE>\n#! outside\n#! </WORKSPACE>\n");
			// Git file patterns use forward slashes, so the relative path's separators are
			// replaced where the platform uses another one.
			git.add().addFilepattern(clone.toPath().relativize(item).toString().replace(File.separatorChar, '/')).call();
			// Author and committer are named admin, and the final check expects the fetched commit
			// to carry the admin account's ID.
			PersonIdent who = new PersonIdent("admin", "admin@localhost");
			git.commit().setMessage("outside change").setAuthor(who).setCommitter(who).call();
			git.push().call();
		}
		vc.fetchCommitsFromRemote(false);
		List<IFMECommit> commits = vc.getCommits(byItem);
		// Two commits are expected, the server's own and the outside change, and getNumCommits
		// must agree with the list size.
		assertEquals(2, commits.size());
		assertEquals(2, vc.getNumCommits(byItem));
		assertTrue(commits.stream().anyMatch(c -> "outside change".equals(c.getMessage()) && admin.equals(c.getCommitterID())), commits::toString);
	}
}
