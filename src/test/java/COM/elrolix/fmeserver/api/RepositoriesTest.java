/*
 * Exercises a running core's repository API as admin. It publishes workspaces and other item kinds
 * and reads back what the server parses from them, checks the error type each refused request
 * raises, and checks that an update keeps attached services, resources, favourites and thumbnails.
 * It also covers per-workspace services, favourites, paging and repository lifecycle. Each test
 * makes its own repository through repository(), named kUnique plus a suffix, so tests share one
 * session and temporary directory but no server items. Workspaces are written as text by
 * workspace() and parameter(), and assertType compares a failure's FMEServerExceptionType.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.ProcessSessions;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;

/**
 * The repository family of the core (items of each kind, resources, services, favourites, paging)
 * through the client API as admin on localhost:7071. Skipped when nothing listens on 7071.
 */
class RepositoriesTest
{
	/**
	 * Millisecond timestamp suffix, so repository names from one run are not reused by the next.
	 */
	private static final String kUnique = "rt" + System.currentTimeMillis();
	private static IFMEServerSession session_;
	private static IFMERepositoryManager repositories_;
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void openSession() throws Exception
	{
		ProcessSessions.assumeListening("core", 7071);
		session_ = ProcessSessions.admin(7071);
		repositories_ = session_.getRepositoryManager();
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		if (session_ != null) {
			session_.close();
		}
	}

	/**
	 * Adds and then reads back the repository. A suffix used twice would fail with CONFLICT, as
	 * the lifecycle test shows for a repeated name.
	 */
	private static IFMERepository repository(String suffix) throws Exception
	{
		repositories_.addRepository(kUnique + "-" + suffix, "CI");
		return repositories_.getRepository(kUnique + "-" + suffix);
	}

	/**
	 * Writes a minimal workspace text and returns its path for addItem. For example,
	 * workspace("a1.fmw", "First", parameter("GUI TEXT P P:", "1")) yields a file titled First
	 * with one parameter P defaulting to 1. An empty parameters string leaves an empty
	 * GLOBAL_PARAMETERS block.
	 */
	private static String workspace(String file, String title, String parameters) throws Exception
	{
		return Files.writeString(tmp_.resolve(file), "#! <WORKSPACE TITLE=\"" + title + "\">\n#! <GLOBAL_PARAMETERS>\n"
			+ parameters + "#! </GLOBAL_PARAMETERS>\n#! </WORKSPACE>\n").toString();
	}

	/**
	 * One self-closing parameter line. The tests read the type, name, options and optional flag
	 * back from what the server parses out of GUI_LINE.
	 */
	private static String parameter(String guiLine, String defaultValue)
	{
		return "#! <GLOBAL_PARAMETER GUI_LINE=\"" + guiLine + "\" DEFAULT_VALUE=\"" + defaultValue + "\" />\n";
	}

	/**
	 * call::run adapts the local Executable to JUnit's assertThrows; the caught exception's type
	 * is then compared with the expected one.
	 */
	private static void assertType(FMEServerExceptionType type, Executable call)
	{
		assertEquals(type, assertThrows(FMEServerException.class, call::run).getExceptionType());
	}

	private interface Executable
	{
		void run() throws Exception;
	}

	@Test
	void publishedParametersOfSeveralGuiTypes() throws Exception
	{
		IFMERepository repo = repository("params");
		// Four GUI kinds: TEXT, CHOICE with %-separated options, OPTIONAL INTEGER, and
		// LOOKUP_CHOICE whose entries pair a label with a value (Small,S). The default S of SIZE
		// is read back as given.
		repo.addItem("params.fmw", workspace("params.fmw", "Params", parameter("GUI TEXT GREETING Greeting:", "hello")
			+ parameter("GUI CHOICE COLOUR red%green%blue Colour:", "green")
			+ parameter("GUI OPTIONAL INTEGER COUNT Count:", "3")
			+ parameter("GUI LOOKUP_CHOICE SIZE Small,S%Large,L Size:", "S")));
		// Parameters are keyed by name because their order is not asserted.
		Map<String, IFMEParameter> byName = new HashMap<>();
		for (IFMEParameter p : repo.getWorkspace("params.fmw").getParameters()) {
			byName.put(p.getName(), p);
		}
		assertEquals("hello", byName.get("GREETING").getDefaultValue());
		assertEquals("CHOICE", byName.get("COLOUR").getType());
		// red%green%blue is split on % into three options, in written order.
		assertEquals(List.of("red", "green", "blue"), byName.get("COLOUR").getOptionsList());
		assertEquals("green", byName.get("COLOUR").getDefaultValue());
		assertTrue(byName.get("COUNT").isOptional());
		assertFalse(byName.get("GREETING").isOptional());
		assertEquals("INTEGER", byName.get("COUNT").getType());
		assertEquals("S", byName.get("SIZE").getDefaultValue());
		assertEquals("Params", repo.getWorkspaceSummary("params.fmw").getTitle());
	}

	@Test
	void readersSharingOnePublishedParameterBothTakeItsValue() throws Exception
	{
		IFMERepository repo = repository("datasets");
		// Both readers take DATASET from $(SourceDataset); only the keyword differs, so they stay
		// two separate datasets.
		String reader = "#! <DATASET IS_SOURCE=\"true\" FORMAT=\"CSV2\" KEYWORD=\"%s\" DATASET=\"$(SourceDataset)\" />\n";
		repo.addItem("two.fmw", Files.writeString(tmp_.resolve("two.fmw"), "#! <WORKSPACE TITLE=\"Two\">\n#! <GLOBAL_PARAMETERS>\n"
			+ parameter("GUI TEXT SourceDataset Source:", "C:/data/roads.csv") + "#! </GLOBAL_PARAMETERS>\n#! <DATASETS>\n"
			+ String.format(reader, "CSV2_1") + String.format(reader, "CSV2_2") + "#! </DATASETS>\n#! </WORKSPACE>\n").toString());
		List<String> locations = new ArrayList<>();
		for (IFMEDataset source : repo.getWorkspace("two.fmw").getSourceDatasets()) {
			locations.add(source.getLocation());
		}
		// Two equal entries, one per reader, each resolved to the published parameter's default.
		assertEquals(List.of("C:/data/roads.csv", "C:/data/roads.csv"), locations);
	}

	@Test
	void customFormatTransformerAndTemplateAreTypedAndListed() throws Exception
	{
		IFMERepository repo = repository("kinds");
		// Custom format, custom transformer and template are each typed from the file they are
		// published with, as the assertions below expect.
		repo.addItem("fmt.fds", Files.writeString(tmp_.resolve("fmt.fds"), "#! <DATASOURCE TITLE=\"Fmt\" DESCRIPTION=\"A format\">\n#! </DATASOURCE>\n").toString());
		repo.addItem("tr.fmx", Files.writeString(tmp_.resolve("tr.fmx"), "#! <?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
			+ "#! <TRANSFORMER TITLE=\"Tr\" FME_LINKED_TRANSFORMER_VERSION=\"2\">\n#! </TRANSFORMER>\n").toString());
		Path fmwt = tmp_.resolve("tpl.fmwt");
		// The template is a zip holding templateInfo.xml, whose Title entry becomes the item title
		// Tpl. The stream is closed before upload so the zip is complete.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(fmwt))) {
			zip.putNextEntry(new ZipEntry("templateInfo.xml"));
			zip.write("<info><dict><elem><key>Title</key><string>Tpl</string></elem></dict></info>".getBytes());
		}
		repo.addItem("tpl.fmwt", fmwt.toString());

		assertEquals(IFMEItem.ItemType.CUSTOMFORMAT, repo.getItem("fmt.fds").getType());
		assertEquals("A format", repo.getCustomFormat("fmt.fds").getDescription());
		assertEquals(IFMEItem.ItemType.CUSTOMTRANSFORM, repo.getItem("tr.fmx").getType());
		// FME_LINKED_TRANSFORMER_VERSION="2" is read back as the item version.
		assertEquals(2, repo.getItem("tr.fmx").getVersion());
		assertEquals("Tpl", repo.getItem("tpl.fmwt").getTitle());
		// With a null filter each typed listing finds its one item, no workspace is listed, and
		// the summary count covers all three items.
		assertEquals(1, repo.getCustomFormats(null).size());
		assertEquals(1, repo.getCustomTransformers(null).size());
		assertEquals(1, repo.getTemplates(null).size());
		assertEquals(0, repo.getWorkspaceSummaries(null).size());
		assertEquals(3, repo.getNumItemSummaries(null));
	}

	@Test
	void itemsThatCannotBePublishedAreRefused() throws Exception
	{
		IFMERepository repo = repository("refused");
		String fmw = workspace("ok.fmw", "Ok", "");
		String junk = Files.writeString(tmp_.resolve("junk.fmw"), "this is no workspace\n").toString();
		assertThrows(FMEServerException.class, () -> repo.addItem("junk.fmw", junk));
		// A '?' in the name and a .txt name are refused as UNPROCESSABLE_REQUEST, while junk
		// content raises only some FMEServerException.
		assertType(FMEServerExceptionType.UNPROCESSABLE_REQUEST, () -> repo.addItem("bad?name.fmw", fmw));
		assertType(FMEServerExceptionType.UNPROCESSABLE_REQUEST, () -> repo.addItem("notes.txt", fmw));
		repo.addItem("ok.fmw", fmw);
		// Names clash regardless of case: OK.FMW conflicts with ok.fmw.
		assertType(FMEServerExceptionType.CONFLICT, () -> repo.addItem("OK.FMW", fmw));
		assertType(FMEServerExceptionType.NOT_FOUND, () -> repo.updateItem("none.fmw", fmw));
		assertThrows(FMEServerException.class, () -> repo.updateItem("ok.fmw", junk));
		// For a missing item, update and download give NOT_FOUND, whereas getItem without a target
		// path returns null and itemExists returns false. junk.fmw was never stored, because its
		// add was refused.
		assertNull(repo.getItem("none.fmw"));
		assertFalse(repo.itemExists("junk.fmw"));
		assertType(FMEServerExceptionType.NOT_FOUND, () -> repo.getItem("none.fmw", tmp_.resolve("none.out").toString()));
	}

	@Test
	void updateReplacesTheItemAndKeepsWhatHangsOnIt() throws Exception
	{
		IFMERepository repo = repository("update");
		repo.addItem("a.fmw", workspace("a1.fmw", "First", parameter("GUI TEXT P P:", "1")));
		String resource = Files.writeString(tmp_.resolve("thumb.txt"), "abc").toString();
		// Service, resource, favourite and thumbnail are attached before the update so each can be
		// checked as surviving it.
		repo.registerWorkspaceService("a.fmw", "fmejobsubmitter");
		repo.addResource("a.fmw", "r.txt", resource);
		repo.addFavoriteItem("a.fmw");
		repo.updateItemThumbnail("a.fmw", resource);
		String second = workspace("a2.fmw", "Second", parameter("GUI TEXT P P:", "2"));

		repo.updateItem("a.fmw", second);
		assertEquals("Second", repo.getItem("a.fmw").getTitle());
		// get(0) is P, the only parameter, and its default moves from 1 to 2.
		assertEquals("2", repo.getWorkspace("a.fmw").getParameters().get(0).getDefaultValue());
		Path out = tmp_.resolve("a.out");
		// The downloaded file equals the second workspace, so the update replaced the content.
		assertTrue(repo.getItem("a.fmw", out.toString()));
		assertEquals(Files.readString(Path.of(second)), Files.readString(out));
		assertTrue(repo.workspaceServiceExists("a.fmw", "fmejobsubmitter"));
		assertTrue(repo.resourceExists("a.fmw", "r.txt"));
		// The favourite is kept across the update and counts once for admin.
		assertEquals(1, repo.getNumFavoriteItemSummaries("admin", null));
		assertEquals("YWJj", repo.getItemThumbnail("a.fmw"));
	}

	@Test
	void itemResources() throws Exception
	{
		IFMERepository repo = repository("res");
		repo.addItem("a.fmw", workspace("res.fmw", "Res", ""));
		Path data = Files.writeString(tmp_.resolve("data.txt"), "resource data");
		repo.addResource("a.fmw", "data.txt", data.toString());
		// Resource names also clash regardless of case and refuse '?'; adding a resource to a
		// missing item gives NOT_FOUND.
		assertType(FMEServerExceptionType.CONFLICT, () -> repo.addResource("a.fmw", "DATA.TXT", data.toString()));
		assertType(FMEServerExceptionType.UNPROCESSABLE_REQUEST, () -> repo.addResource("a.fmw", "bad?.txt", data.toString()));
		assertType(FMEServerExceptionType.NOT_FOUND, () -> repo.addResource("none.fmw", "data.txt", data.toString()));
		// 13 is the byte length of "resource data": 8 + 1 + 4.
		assertEquals(13, repo.getResource("a.fmw", "data.txt").getFileSize());
		assertEquals(1, repo.getResources("a.fmw", null).size());
		Path out = tmp_.resolve("data.out");
		assertTrue(repo.getResource("a.fmw", "data.txt", out.toString()));
		assertEquals("resource data", Files.readString(out));

		Files.writeString(data, "longer resource data");
		repo.updateResource("a.fmw", "data.txt", data.toString());
		// After the update the size is 20, the length of "longer resource data": 6 + 1 + 8 + 1 +
		// 4.
		assertEquals(20, repo.getResource("a.fmw", "data.txt").getFileSize());
		assertTrue(repo.removeResource("a.fmw", "data.txt"));
		assertFalse(repo.resourceExists("a.fmw", "data.txt"));
		// A second remove gives NOT_FOUND rather than false.
		assertType(FMEServerExceptionType.NOT_FOUND, () -> repo.removeResource("a.fmw", "data.txt"));
	}

	@Test
	void itemProperties() throws Exception
	{
		IFMERepository repo = repository("props");
		repo.addItem("a.fmw", workspace("props.fmw", "Props", ""));
		IFMEWorkspace workspace = repo.getWorkspace("a.fmw");
		IFMEPropertyAccessor properties = workspace.getPropertyAccessor();
		properties.setProperty("CI", "colour", "blue");
		// The property is sent with updatePropertyAccessor and then checked on a fresh
		// getWorkspace, so the value is read from the server.
		workspace.updatePropertyAccessor(properties);
		assertEquals("blue", repo.getWorkspace("a.fmw").getPropertyAccessor().getProperty("CI", "colour"));
	}

	@Test
	void servicesPerWorkspace() throws Exception
	{
		IFMERepository repo = repository("svc");
		String name = kUnique + "-svc";
		repo.addItem("a.fmw", workspace("svc.fmw", "Svc", ""));
		repo.addItem("fmt.fds", Files.writeString(tmp_.resolve("svc.fds"), "#! <DATASOURCE TITLE=\"F\">\n#! </DATASOURCE>\n").toString());
		repo.registerWorkspaceService("a.fmw", "fmejobsubmitter");
		repo.registerWorkspaceService("a.fmw", "fmedatadownload");
		// A service name the server does not know is refused.
		assertThrows(FMEServerException.class, () -> repo.registerWorkspaceService("a.fmw", "nosuchservice"));
		List<String> services = new ArrayList<>();
		for (IFMEServiceSummary summary : repo.getServiceSummaries("a.fmw", null)) {
			services.add(summary.getName());
		}
		assertTrue(services.containsAll(List.of("fmejobsubmitter", "fmedatadownload")), services::toString);
		// With a null filter, both registrations of a.fmw in this repository are counted.
		assertEquals(2, repo.getWorkspaceServices(null).size());

		FMEService download = (FMEService) repositories_.getService("fmedatadownload");
		// Registers the custom format through the service itself, naming the repository and the
		// item.
		download.registerItem(name, "fmt.fds");
		assertTrue(download.isItemRegistered(name, "fmt.fds"));
		assertEquals(List.of("a.fmw"), registered(download, "WORKSPACE", name));
		assertEquals(List.of("fmt.fds"), registered(download, "CUSTOMFORMAT", name));
		// Lowercase workspace as ITEM_TYPE is refused, while WORKSPACE is accepted above.
		assertThrows(FMEServerException.class, () -> download.getRegisteredItems(Map.of("ITEM_TYPE", "workspace")));

		// The first deregistration answers true and the second false. Afterwards the download
		// service no longer holds a.fmw, but the job submitter registration stays.
		assertTrue(repo.deregisterWorkspaceService("a.fmw", "fmedatadownload"));
		assertFalse(repo.deregisterWorkspaceService("a.fmw", "fmedatadownload"));
		assertFalse(download.isItemRegistered(name, "a.fmw"));
		assertTrue(repo.workspaceServiceExists("a.fmw", "fmejobsubmitter"));
	}

	@Test
	void workspaceServiceWithoutSummaryOrServiceEncodesAndReadsBack()
	{
		// Runs without a server: an empty WORKSPACE_SERVICE element built with a null summary and
		// service is encoded and decoded back. The decoded object has both summary and service
		// null.
		Element root = DocumentHelper.createElement("WORKSPACE_SERVICES");
		new FMEWorkspaceService(null, null, DocumentHelper.createElement("WORKSPACE_SERVICE")).encodeTo(root);
		IFMEWorkspaceService back = FMEWorkspaceService.getWorkspaceServicesFromNode(null, null, root).get(0);
		assertNull(back.getWorkspaceSummary());
		assertNull(back.getService());
	}

	/**
	 * Keeps only items of the given repository, because the server's answer for a type may include
	 * other repositories' items.
	 */
	private static List<String> registered(FMEService service, String itemType, String repositoryName) throws Exception
	{
		List<String> names = new ArrayList<>();
		for (IFMEItem item : service.getRegisteredItems(Map.of("ITEM_TYPE", itemType))) {
			if (repositoryName.equals(item.getRepositoryName())) {
				names.add(item.getName());
			}
		}
		return names;
	}

	@Test
	void favouritesAndPaging() throws Exception
	{
		IFMERepository repo = repository("fav");
		for (String item : List.of("a.fmw", "b.fmw", "c.fmw")) {
			repo.addItem(item, workspace(item, item, ""));
		}
		repo.addFavoriteItem("a.fmw");
		// Adding a.fmw twice still counts once, so a and b make two favourites.
		repo.addFavoriteItem("a.fmw");
		repo.addFavoriteItem("b.fmw");
		assertEquals(2, repo.getNumFavoriteItemSummaries("admin", null));
		// ITEMSUMMARY_LIMIT takes two numbers: "0 1" gives one summary, and "1 2" gives two that
		// exclude the first. A single number or "0 0" is refused.
		assertEquals(1, repo.getFavoriteItemSummaries("admin", Map.of("ITEMSUMMARY_LIMIT", "0 1")).size());
		// A user with no favourites counts zero rather than failing.
		assertEquals(0, repo.getNumFavoriteItemSummaries(kUnique + "-nobody", null));
		assertThrows(FMEServerException.class, () -> repo.addFavoriteItem("none.fmw"));
		assertTrue(repo.removeFavoriteItem("a.fmw"));
		assertEquals(1, repo.getNumFavoriteItemSummaries("admin", null));

		String first = repo.getItemSummaries(Map.of("ITEMSUMMARY_LIMIT", "0 1")).get(0).getName();
		List<IFMEItemSummary> page = repo.getItemSummaries(Map.of("ITEMSUMMARY_LIMIT", "1 2"));
		assertEquals(2, page.size());
		assertFalse(page.stream().anyMatch(s -> s.getName().equals(first)));
		assertThrows(FMEServerException.class, () -> repo.getItemSummaries(Map.of("ITEMSUMMARY_LIMIT", "1")));
		assertThrows(FMEServerException.class, () -> repo.getItemSummaries(Map.of("ITEMSUMMARY_LIMIT", "0 0")));
		assertEquals(1, repositories_.getRepositories(Map.of("REPOSITORY_LIMIT", "0 1")).size());
	}

	@Test
	void repositoryDescriptionOwnerAndRemovalWithItems() throws Exception
	{
		IFMERepository repo = repository("life");
		String name = kUnique + "-life";
		repo.addItem("a.fmw", workspace("life.fmw", "Life", ""));
		repo.addResource("a.fmw", "r.txt", Files.writeString(tmp_.resolve("life.txt"), "x").toString());
		repo.addFavoriteItem("a.fmw");
		repo.registerWorkspaceService("a.fmw", "fmejobsubmitter");
		assertEquals("admin", repo.getOwner());
		assertTrue(repositories_.getRepositoriesOwned("admin", null).stream().anyMatch(r -> name.equals(r.getName())));
		assertType(FMEServerExceptionType.CONFLICT, () -> repositories_.addRepository(name, "again"));
		// A '/' in a repository name is refused as UNPROCESSABLE_REQUEST.
		assertType(FMEServerExceptionType.UNPROCESSABLE_REQUEST, () -> repositories_.addRepository("bad/name", "x"));

		repositories_.updateRepository(name, "changed");
		assertEquals("changed", repositories_.getRepository(name).getDescription());
		assertType(FMEServerExceptionType.NOT_FOUND, () -> repositories_.updateRepository(kUnique + "-none", "x"));

		// The repository is removed even though its item still has a resource, a favourite and a
		// service. A second remove returns false rather than throwing.
		assertTrue(repositories_.removeRepository(name));
		assertFalse(repositories_.repositoryExists(name));
		assertFalse(repositories_.removeRepository(name));
	}
}
