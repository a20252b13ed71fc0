/*
 * Drives the web UI's REST resources, pages and upload paths over HTTP as one logged-in admin,
 * with one test per family. logIn posts the login form once, and the cookie manager in client_
 * keeps that session for every later request; get, post, send, form and upload are thin request
 * builders on that client, while list and error check the JSON envelope. Names derive from kUnique
 * so runs do not collide, and the tests that need workspaces share runRepository, which creates a
 * repository through the client API on port 7071 the first time it is called. Jobs stay queued, so
 * tests find them in the queue and cancel them.
 */
package COM.elrolix.fmeserver.webui;

import static org.junit.jupiter.api.Assertions.*;

import COM.elrolix.fmeserver.ProcessSessions;
import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test per REST resource family of the web UI in Jetty (localhost:8080/fmeserver, logged in as admin),
 * against the programs that .ci/run starts. Skipped when nothing listens on 8080.
 */
class WebRestFamiliesTest
{
	private static final String kBase = "http://localhost:8080/fmeserver/";
	/**
	 * A millisecond timestamp, so names made by one run do not clash with those left by another;
	 * every test in the run shares it and adds its own suffix.
	 */
	private static final String kUnique = "ci" + System.currentTimeMillis();
	/**
	 * Set once in logIn; its cookie manager carries the login session into every request sent
	 * through it.
	 */
	private static HttpClient client_;

	@BeforeAll
	static void logIn() throws Exception
	{
		ProcessSessions.assumeListening("web UI", 8080);
		client_ = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpResponse<String> resp = client_.send(HttpRequest.newBuilder(URI.create(kBase + "login"))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("username=admin&password=admin")).build(),
			HttpResponse.BodyHandlers.ofString());
		// A successful form login answers with a redirect, not 200.
		assertEquals(302, resp.statusCode(), resp.body());
		// A list call that succeeds shows that the session cookie is in place.
		assertEquals(200, get("rest/repositories/").statusCode(), "not logged in");
	}

	private static HttpResponse<String> get(String path) throws Exception
	{
		return client_.send(HttpRequest.newBuilder(URI.create(kBase + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(String path, String json) throws Exception
	{
		return client_.send(HttpRequest.newBuilder(URI.create(kBase + path)).header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** GETs a list resource: 200, success and the list under its root name. */
	private static String list(String path, String root) throws Exception
	{
		HttpResponse<String> resp = get(path);
		assertEquals(200, resp.statusCode(), path + ": " + resp.body());
		JSONObject json = new JSONObject(resp.body());
		assertTrue(json.getBoolean("success"), resp.body());
		return json.getJSONArray(root).toString();
	}

	private static void error(HttpResponse<String> resp, int status, String code)
	{
		assertEquals(status, resp.statusCode(), resp.body());
		// An error answer carries a JSON body whose code field names the error, for example
		// EInvalid or EExist.
		assertEquals(code, new JSONObject(resp.body()).getString("code"));
	}

	@Test
	void repositories() throws Exception
	{
		HttpResponse<String> resp = post("rest/repositories/", "{\"repositories\":{\"name\":\"" + kUnique + "\",\"description\":\"d\"}}");
		assertEquals(201, resp.statusCode(), resp.body());
		assertEquals(kUnique, new JSONObject(resp.body()).getJSONObject("repositories").getString("name"));
		assertTrue(list("rest/repositories/", "repositories").contains("\"" + kUnique + "\""));
		// An empty name is refused with 400 EInvalid.
		error(post("rest/repositories/", "{\"repositories\":{\"name\":\"\",\"description\":\"d\"}}"), 400, "EInvalid");
		// rest/repos lists each repository as an object holding only its name.
		assertTrue(list("rest/repos/", "repos").contains("{\"name\":\"" + kUnique + "\"}"));
		// A new repository lists no items.
		assertEquals("[]", list("rest/repositories/" + kUnique, "items"));
		// Deleting an item that is not there gives 404 EExist.
		error(send("DELETE", "rest/repositories/" + kUnique + "/none.fmw", null), 404, "EExist");
		assertEquals(200, send("DELETE", "rest/repositories/" + kUnique, null).statusCode());
		assertFalse(list("rest/repos/", "repos").contains("{\"name\":\"" + kUnique + "\"}"));
	}

	@Test
	void sessionToken() throws Exception
	{
		HttpResponse<String> resp = get("rest/token");
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject json = new JSONObject(resp.body());
		assertEquals("admin", json.getString("user"));
		// The core keeps only a hash: the value is shown when the token is made, empty afterwards.
		assertTrue(json.getString("token").matches("([0-9a-f]{40})?"), resp.body());
	}

	@Test
	void bundle() throws Exception
	{
		HttpResponse<String> resp = get("rest/bundle");
		assertEquals(200, resp.statusCode(), resp.body());
		// The bundle is served as a script that assigns the strings to a variable.
		assertTrue(resp.body().startsWith("var bundle={"), resp.body());
		// one line of each localization file the engine brings, in the default language
		assertTrue(resp.body().contains("\"GUI_FILENAME\":\"File name\""), resp.body());
		assertTrue(resp.body().contains("\"SorterSORT_BY\":\"Sort by\""), resp.body());
	}

	@Test
	void usersRolesPermissions() throws Exception
	{
		assertTrue(list("rest/users/", "users").contains("\"userName\":\"admin\""));
		assertTrue(list("rest/roles/", "roles").contains("\"name\":\"fmesuperuser\""));
		assertTrue(list("rest/permissions/", "sections").contains("\"name\":\"ACCESS_REPOSITORIES\""));
		list("rest/privileges/", "categories");
		// Asking for permissions without a role gives 400 ENull.
		error(get("rest/perms/"), 400, "ENull");
	}

	@Test
	void engines() throws Exception
	{
		list("rest/engines/", "engines");
	}

	@Test
	void keepalive() throws Exception
	{
		HttpResponse<String> resp = get("keepalive");
		assertEquals(200, resp.statusCode());
		assertTrue(new JSONObject(resp.body()).getLong("date") > 0, resp.body());
	}

	/**
	 * A null json sends no body; an empty string sends an empty body that still has the JSON
	 * content type.
	 */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception
	{
		return client_.send(HttpRequest.newBuilder(URI.create(kBase + path)).header("Content-Type", "application/json")
			.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
			HttpResponse.BodyHandlers.ofString());
	}

	/** Saves a changed configuration, which the services and this web app's own paths read again; puts the old one back. */
	@Test
	void cors() throws Exception
	{
		HttpResponse<String> resp = get("rest/cors/shared");
		assertEquals(200, resp.statusCode(), resp.body());
		// The configuration as it was, written back in the finally block.
		final JSONObject saved = new JSONObject(resp.body()).getJSONObject("config");
		final String sOrigin = "http://" + kUnique + ".example.com";
		try {
			// Copied through its text, so put changes the copy and not saved.
			final JSONObject changed = new JSONObject(saved.toString()).put("allowedOrigins", new JSONArray().put(sOrigin));
			resp = send("PUT", "rest/cors/shared", new JSONObject().put("config", changed).toString());
			// 207 means one status entry per place the configuration was sent to; entries whose
			// URI ends in /fmerest/ are allowed to fail, and at least five must succeed.
			assertEquals(207, resp.statusCode(), resp.body());
			int nSuccess = 0;
			for (Object node : new JSONObject(resp.body()).getJSONArray("status")) {
				final JSONObject status = (JSONObject) node;
				if ("ESuccess".equals(status.getString("code")))
					nSuccess++;
				else
					assertTrue(status.getString("URI").endsWith("/fmerest/"), status.toString());
			}
			assertTrue(nSuccess >= 5, resp.body());
			assertEquals(sOrigin, new JSONObject(get("rest/cors/shared").body()).getJSONObject("config").getJSONArray("allowedOrigins").getString(0));
			// With the new origin saved, a request sent from that origin gets it back in
			// Access-Control-Allow-Origin.
			resp = client_.send(HttpRequest.newBuilder(URI.create(kBase + "fmetoken/")).header("Origin", sOrigin).build(),
				HttpResponse.BodyHandlers.ofString());
			assertEquals(sOrigin, resp.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
			// allowedOrigins sent as a string instead of an array is refused with 400 EInvalid.
			error(send("PUT", "rest/cors/shared", "{\"config\":{\"allowedOrigins\":\"\"}}"), 400, "EInvalid");
		} finally {
			// Runs even after a failed assertion, so the shared configuration is put back; the
			// check after the block confirms it.
			send("PUT", "rest/cors/shared", new JSONObject().put("config", saved).toString());
		}
		assertEquals(saved.getJSONArray("allowedOrigins").toString(),
			new JSONObject(get("rest/cors/shared").body()).getJSONObject("config").getJSONArray("allowedOrigins").toString());
	}

	@Test
	void services() throws Exception
	{
		final String sName = kUnique + "svc";
		// The service's URL pattern points at this web app's fmetoken path.
		HttpResponse<String> resp = post("rest/services/", "{\"services\":{\"name\":\"" + sName + "\",\"displayName\":\"d\",\"URLPattern\":\"http://localhost:8080/fmeserver/fmetoken/\"}}");
		assertEquals(201, resp.statusCode(), resp.body());
		assertTrue(list("rest/services/", "services").contains("\"" + sName + "\""));
		// The update carries only the name and a new displayName.
		resp = send("PUT", "rest/services/" + sName, "{\"services\":{\"name\":\"" + sName + "\",\"displayName\":\"changed\"}}");
		assertEquals(200, resp.statusCode(), resp.body());
		assertEquals("changed", new JSONObject(get("rest/services/" + sName).body()).getJSONObject("services").getString("displayName"));
		assertEquals(200, send("DELETE", "rest/services/" + sName, null).statusCode());
		// Once deleted, the service answers 404 EExist.
		error(get("rest/services/" + sName), 404, "EExist");
		error(post("rest/services/", "{\"services\":{\"name\":\"\"}}"), 400, "EInvalid");
	}

	/** Section pages redirect to the client's routes; server apps render their page. */
	@Test
	void pages() throws Exception
	{
		HttpResponse<String> resp = get("cors");
		assertEquals(302, resp.statusCode());
		// Section pages send the browser to the client-side route after #/.
		assertTrue(resp.headers().firstValue("Location").orElse("").endsWith("/fmeserver/#/cors"));
		assertEquals(302, get("maintenance").statusCode());
		resp = get("apps/gallery1/app1/run");
		assertEquals(200, resp.statusCode());
		// The app page takes the app's name as its title.
		assertTrue(resp.body().contains("<title>app1</title>"), resp.body());
	}



	private static HttpResponse<String> form(String path, String body) throws Exception
	{
		return client_.send(HttpRequest.newBuilder(URI.create(kBase + path)).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void secComponents() throws Exception
	{
		String name = kUnique + "-comp";
		HttpResponse<String> resp = post("rest/seccomponents/", "{\"seccomponents\":{\"name\":\"" + name + "\",\"displayName\":\"c\"}}");
		assertEquals(201, resp.statusCode(), resp.body());
		// No category was sent, so the server fills in Components.
		assertEquals("Components", new JSONObject(resp.body()).getJSONObject("seccomponents").getString("category"));
		assertTrue(list("rest/seccomponents/", "seccomponents").contains("\"" + name + "\""));
		error(post("rest/seccomponents/", "{\"seccomponents\":{\"displayName\":\"no name\"}}"), 400, "EInvalid");
		// Deletion addresses the component by its category and name.
		assertEquals(200, send("DELETE", "rest/seccomponents/Components/" + name, "").statusCode());
		assertFalse(list("rest/seccomponents/", "seccomponents").contains("\"" + name + "\""));
	}

	@Test
	void rolePermissionChangesOnlyTheOneSent() throws Exception
	{
		String role = kUnique + "-perms";
		assertEquals(201, post("rest/roles/", "{\"roles\":{\"name\":\"" + role + "\"}}").statusCode());
		String query = "rest/perms/?role=" + role + "&category=General";
		// Clears the permissions of ACCESS_TOPICS for the new role in the General category.
		HttpResponse<String> resp = send("PUT", query, "{\"perms\":{\"name\":\"ACCESS_TOPICS\",\"permissions\":[]}}");
		assertEquals(200, resp.statusCode(), resp.body());
		String perms = list(query, "perms");
		// ACCESS_TOPICS is now empty while CREATE_TOPICS keeps GENERAL_ALLOW, so the update
		// touched only the entry it sent. Both substring checks depend on the key order that the
		// array's toString writes.
		assertTrue(perms.contains("\"permissions\":[],\"name\":\"ACCESS_TOPICS\""), perms);
		assertTrue(perms.contains("\"permissions\":[\"GENERAL_ALLOW\"],\"name\":\"CREATE_TOPICS\""), perms);
		assertEquals(200, send("DELETE", "rest/roles/" + role, "").statusCode());
	}

	@Test
	void generatedTokenSignsIn() throws Exception
	{
		String user = kUnique + "-gen";
		HttpResponse<String> resp = post("rest/users/", "{\"users\":{\"name\":\"" + user + "\",\"userName\":\"" + user
			+ "\",\"password\":\"Password-1\",\"password-confirm\":\"Password-1\"}}");
		assertEquals(201, resp.statusCode(), resp.body());
		// The answer for the created user does not echo the password.
		assertFalse(resp.body().contains("Password-1"), resp.body());
		// Without a user and password the generator answers 401.
		assertEquals(401, form("rest/token/generate", "expiration=5&timeunit=minute").statusCode());
		resp = form("rest/token/generate", "user=" + user + "&password=Password-1&expiration=5&timeunit=minute");
		assertEquals(200, resp.statusCode(), resp.body());
		String token = new JSONObject(resp.body()).getJSONObject("serviceResponse").getString("token");
		// A new client without cookies, so only the token header can authenticate this request.
		HttpResponse<String> asUser = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(kBase + "rest/token"))
			.header("Authorization", "fmetoken token=" + token).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, asUser.statusCode(), asUser.body());
		assertEquals(user, new JSONObject(asUser.body()).getString("user"));
		assertEquals(200, send("DELETE", "rest/users/" + user, "").statusCode());
	}


	/** POSTs multipart/form-data with one part "files[]" per file name and text content. */
	private static HttpResponse<String> upload(String path, String... nameAndContent) throws Exception
	{
		// The boundary comes from kUnique, which none of the part contents here contain.
		String boundary = "----" + kUnique;
		StringBuilder body = new StringBuilder();
		// Arguments come in pairs of file name and content, so upload(p, "a.txt", "hello") writes
		// one part; an odd count reads past the end of the array and throws.
		for (int i = 0; i < nameAndContent.length; i += 2)
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\"")
				.append(nameAndContent[i]).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(nameAndContent[i + 1]).append("\r\n");
		// The closing boundary, with its two trailing dashes, ends the body.
		body.append("--").append(boundary).append("--\r\n");
		return client_.send(HttpRequest.newBuilder(URI.create(kBase + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void dataUpload() throws Exception
	{
		String ws = "dataupload/" + kUnique + "/up.fmw";
		// Uploads into a sub folder below the workspace path.
		HttpResponse<String> resp = upload(ws + "/sub", "a.txt", "hello");
		assertEquals(200, resp.statusCode(), resp.body());
		// The delete URL repeats the upload path under /fmeserver/ and ends with the file name.
		assertEquals("/fmeserver/" + ws + "/sub/a.txt", new JSONArray(resp.body()).getJSONObject(0).getString("delete_url"));
		// The file lands under run/resources/temp/upload, then the user, the kUnique folder and
		// the workspace path; the path is relative to the test's working directory.
		assertTrue(Files.exists(Path.of("run/resources/temp/upload/admin", kUnique, "up.fmw/sub/a.txt")), "not in FME_SHAREDRESOURCE_TEMP");
		assertFalse(get(ws).body().contains("sub/a.txt"), "one level lists the folder only");
		// opt_pathlevel=2 lists one level deeper, which reaches sub/a.txt.
		assertTrue(get(ws + "?opt_pathlevel=2").body().contains("\"sub/a.txt\""));
		HttpRequest delete = HttpRequest.newBuilder(URI.create(kBase + ws + "/sub/a.txt")).DELETE().build();
		assertEquals(200, client_.send(delete, HttpResponse.BodyHandlers.ofString()).statusCode());
		assertFalse(get(ws + "?opt_pathlevel=2").body().contains("\"sub/a.txt\""));
		// The same DELETE a second time finds nothing and answers 400.
		assertEquals(400, client_.send(delete, HttpResponse.BodyHandlers.ofString()).statusCode(), "nothing left to delete");
		// A path with a folder but no workspace is refused.
		assertEquals(400, get("dataupload/" + kUnique).statusCode(), "no workspace in the path");
	}

	@Test
	void dataUploadSeveralFiles() throws Exception
	{
		HttpResponse<String> resp = upload("dataupload/" + kUnique + "/many.fmw", "a.txt", "1", "b.txt", "2", "c.txt", "3", "d.txt", "4", "e.txt", "5");
		assertEquals(200, resp.statusCode(), resp.body());
		// Five parts give five entries in the answer array.
		assertEquals(5, new JSONArray(resp.body()).length(), resp.body());
	}

	@Test
	void temporaryStorageRawBody() throws Exception
	{
		HttpResponse<String> resp = client_.send(HttpRequest.newBuilder(URI.create(kBase + "tempstore/" + kUnique + "/raw.txt"))
			.POST(HttpRequest.BodyPublishers.ofString("hello")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(201, resp.statusCode(), resp.body());
		// 5 is the length of hello.
		assertEquals(5, new JSONObject(resp.body()).getJSONObject("file").getInt("size"));
	}

	@Test
	void temporaryStorage() throws Exception
	{
		HttpResponse<String> resp = upload("tempstore/" + kUnique, "a.txt", "hello");
		assertEquals(201, resp.statusCode(), resp.body());
		JSONObject file = new JSONObject(resp.body()).getJSONArray("files").getJSONObject(0);
		assertEquals(5, file.getInt("size"));
		String url = file.getString("url");
		// The URL holds tempstore:, then the folder and file name, then a part after the last
		// semicolon.
		assertTrue(url.startsWith("tempstore:" + kUnique + "/a.txt;"), url);
		// The part from the last semicolon on, semicolon included, is appended to the folder;
		// sending two files to that path is refused with 400 EInvalid.
		error(upload("tempstore/" + kUnique + url.substring(url.lastIndexOf(';')), "b.txt", "x", "c.txt", "y"), 400, "EInvalid");
		// Without a folder the upload answers 501.
		assertEquals(501, upload("tempstore/", "a.txt", "x").statusCode());
	}

	@Test
	void formEncoderAndDownload() throws Exception
	{
		HttpResponse<String> resp = post("rest/formencoder", "{\"a\":\"1 2&3\"}");
		assertEquals(200, resp.statusCode());
		// The space becomes + and & becomes %26, so 1 2&3 encodes as 1+2%263.
		assertEquals("a=1+2%263", resp.body());
		// Unparseable JSON gives 400.
		assertEquals(400, post("rest/formencoder", "[1").statusCode());
		// download answers with the decoded bodyContent, so a%2Cb becomes a,b, and names the
		// attachment after the last segment of the path.
		resp = client_.send(HttpRequest.newBuilder(URI.create(kBase + "download/r.csv")).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("bodyContent=a%2Cb")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, resp.statusCode());
		assertEquals("a,b", resp.body());
		assertEquals("attachment;filename=\"r.csv\"", resp.headers().firstValue("Content-Disposition").orElse(""));
	}

	@Test
	void formEncoderTakesJsonWithCharset() throws Exception
	{
		HttpResponse<String> resp = client_.send(HttpRequest.newBuilder(URI.create(kBase + "rest/formencoder"))
			.header("Content-Type", "application/json; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString("{\"a\":\"1\"}")).build(),
			HttpResponse.BodyHandlers.ofString());
		// A charset parameter on the JSON content type is accepted.
		assertEquals(200, resp.statusCode(), resp.body());
		assertEquals("a=1", resp.body());
	}

	/** A parameter sent with several values, as a multi-select sends it, keeps each value on the run page. */
	@Test
	void runPageKeepsEveryValue() throws Exception
	{
		HttpResponse<String> resp = form("run/workspace/fmejobsubmitter/" + kUnique + "/runjobs.fmw", "LAYERS=a&LAYERS=b");
		assertEquals(200, resp.statusCode(), resp.body());
		// Both values appear on the page as name=value pairs separated by a space.
		assertTrue(resp.body().contains("LAYERS=a LAYERS=b"), resp.body());
	}



	@Test
	void scheduleCrud() throws Exception
	{
		String repo = runRepository();
		String path = "rest/tasks/" + kUnique + "/yearly";
		// Six cron fields with seconds first, so 0 0 3 1 1 ? fires at 03:00:00 on 1 January.
		String task = "{\"tasks\":{\"category\":\"" + kUnique + "\",\"name\":\"yearly\",\"description\":\"first\",\"repository\":\""
			+ repo + "\",\"workspace\":\"runjobs.fmw\",\"cron\":\"0 0 3 1 1 ?\",\"enabled\":true}}";
		assertEquals(201, post("rest/tasks/", task).statusCode());
		// The task's ident is its category and name joined by a slash.
		assertTrue(list("rest/tasks/", "tasks").contains("\"ident\":\"" + kUnique + "/yearly\""));
		// Posting the same task a second time is refused with 404 EExist.
		error(post("rest/tasks/", task), 404, "EExist");
		error(post("rest/tasks/", task.replace("\"yearly\"", "\"\"")), 400, "EInvalid");
		// The update changes the description and moves the time to 04:30:00; the repository has to
		// stay as it was sent.
		assertEquals(200, send("PUT", path, task.replace("first", "second").replace("0 0 3", "0 30 4")).statusCode());
		JSONObject read = new JSONObject(get(path).body()).getJSONObject("tasks");
		assertEquals(repo, read.getString("repository"));
		assertEquals("second", read.getString("description"));
		assertEquals("0 30 4 1 1 ?", read.getString("cron"));
		assertEquals(200, send("DELETE", path, "").statusCode());
		error(get(path), 404, "EExist");
	}

	/** Fires every second: its queued job (the core is unlicensed) carries the task's parameters. */
	@Test
	void scheduleWithParameters() throws Exception
	{
		String path = "rest/tasks/" + kUnique + "/params", repo = runRepository();
		// The cron * * * * * ? fires every second, so a job is queued within the polling window.
		HttpResponse<String> resp = post("rest/tasks/", "{\"tasks\":{\"category\":\"" + kUnique + "\",\"name\":\"params\",\"repository\":\""
			+ repo + "\",\"workspace\":\"twoparams.fmw\",\"cron\":\"* * * * * ?\",\"enabled\":true,"
			+ "\"parameters\":{\"GREETING\":\"hi\",\"TARGET\":\"there\"}}}");
		assertEquals(201, resp.statusCode(), resp.body());
		JSONArray params = new JSONObject(get(path).body()).getJSONObject("tasks").getJSONArray("parameters");
		// Parameters come back as objects of name and value, GREETING first and then TARGET.
		assertEquals("GREETING=hi TARGET=there", params.getJSONObject(0).getString("name") + "=" + params.getJSONObject(0).getString("value")
			+ " " + params.getJSONObject(1).getString("name") + "=" + params.getJSONObject(1).getString("value"));
		Map<String, String> fired = null;
		// The core session on port 7071 sees the jobs that the task queued.
		try (IFMEServerSession core = ProcessSessions.admin(7071)) {
			// Polls up to 100 times, 100 ms apart, about ten seconds; each matching job's
			// parameters are taken and the job is aborted so it does not stay in the queue.
			for (int i = 0; i < 100 && fired == null; i++, Thread.sleep(100))
				for (IFMEJob job : core.getTransformationManager().getQueuedJobs(null))
					if (repo.equals(job.getRepositoryName()) && "twoparams.fmw".equals(job.getWorkspaceName())) {
						fired = job.getTransformationRequest().getPublishedParameters();
						core.getTransformationManager().abortJob(job.getID());
					}
		} finally {
			// Deleting the task in finally stops it firing even when the polling fails.
			assertEquals(200, send("DELETE", path, "").statusCode());
		}
		// fired stays null if no job showed up, and the comparison then fails.
		assertEquals(Map.of("GREETING", "hi", "TARGET", "there"), fired);
	}

	@Test
	void helpTopics() throws Exception
	{
		HttpResponse<String> resp = get("rest/help?URI=/jobmanagement/42");
		assertEquals(200, resp.statusCode(), resp.body());
		// A job path maps to the jobs help page, while an unknown path answers 204.
		assertEquals("/help/jobs.htm", new JSONObject(resp.body()).getJSONObject("topic").getString("documentURI"));
		assertEquals(204, get("rest/help?URI=/nowhere").statusCode());
	}

	/** The job page shows the job and links back through the site map's trail, its section marked. */
	@Test
	void jobPage() throws Exception
	{
		// Submits through the unified run path and takes the queued job's id from the answer.
		String id = queuedJobId(form("run/unified/fmejobsubmitter/" + runRepository() + "/runjobs.fmw", "GREETING=page"));
		HttpResponse<String> resp = get("jobmanagement/" + id);
		assertEquals(200, resp.statusCode(), resp.body());
		for (String shown : new String[] { "<td>runjobs.fmw</td>", "<td>QUEUED</td>", "<td>admin</td>", "<th>GREETING</th><td>page</td>",
			"<a href=\"/fmeserver/jobmanagement\" class=\"current\">Jobs</a>", "&gt; <a href=\"/fmeserver/\">Home</a>" })
			assertTrue(resp.body().contains(shown), shown + " in " + resp.body());
		// Cancels the queued job; the answer is not checked.
		client_.send(HttpRequest.newBuilder(URI.create(kBase + "rest/jobs/queued/" + id)).DELETE().build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A repository holding runjobs.fmw (published parameter GREETING, default hello), registered with the
	 * job submitter and data streaming services, and twoparams.fmw (GREETING and TARGET); made through the
	 * client API, as the web UI uploads no items.
	 */
	private static synchronized String runRepository() throws Exception
	{
		// The same name on every call in a run; with the method synchronized around the exists
		// check, concurrent tests create the repository once and later calls reuse it.
		String repo = kUnique + "-run";
		try (IFMEServerSession session = FMEServer.createServerSession()) {
			// Logs in as admin to the core on port 7071.
			session.init(session.createServerConnectionInfo("localhost", 7071, "admin", "admin"), new HashMap<String, String>());
			IFMERepositoryManager repositories = session.getRepositoryManager();
			if (!repositories.repositoryExists(repo)) {
				repositories.addRepository(repo, "CI");
				Path fmw = Files.createTempDirectory(kUnique).resolve("runjobs.fmw");
				// A minimal workspace text that declares GREETING with the default hello.
				Files.writeString(fmw, "#! <WORKSPACE>\n#! <GLOBAL_PARAMETERS>\n"
					+ "#! <GLOBAL_PARAMETER GUI_LINE=\"GUI TEXT GREETING Greeting:\" DEFAULT_VALUE=\"hello\" />\n"
					+ "#! </GLOBAL_PARAMETERS>\n#! </WORKSPACE>\n");
				IFMERepository repository = repositories.getRepository(repo);
				repository.addItem("runjobs.fmw", fmw.toString());
				repository.registerWorkspaceService("runjobs.fmw", "fmejobsubmitter");
				repository.registerWorkspaceService("runjobs.fmw", "fmedatastreaming");
				// twoparams.fmw is the same text with TARGET, default world, inserted before the
				// closing tag of the parameter list.
				Path two = Files.writeString(fmw.resolveSibling("twoparams.fmw"), Files.readString(fmw).replace("#! </GLOBAL_PARAMETERS>",
					"#! <GLOBAL_PARAMETER GUI_LINE=\"GUI TEXT TARGET Target:\" DEFAULT_VALUE=\"world\" />\n#! </GLOBAL_PARAMETERS>"));
				repository.addItem("twoparams.fmw", two.toString());
			}
		}
		return repo;
	}

	/** The job id of a service answer for a job that stays queued (the core is unlicensed). */
	private static String queuedJobId(HttpResponse<String> resp)
	{
		// 202 means the request was accepted; the id sits three objects deep under
		// serviceResponse.
		assertEquals(202, resp.statusCode(), resp.body());
		JSONObject server = new JSONObject(resp.body()).getJSONObject("serviceResponse")
			.getJSONObject("fmeTransformationResult").getJSONObject("fmeServerResponse");
		assertEquals("QUEUED", server.getString("jobStatus"));
		return server.getString("id");
	}

	@Test
	void workspaceForm() throws Exception
	{
		String repo = runRepository();
		HttpResponse<String> resp = get("rest/workspace/" + repo + "/runjobs.fmw");
		assertEquals(200, resp.statusCode(), resp.body());
		JSONArray params = new JSONObject(resp.body()).getJSONObject("data").getJSONArray("parameters");
		// runjobs.fmw declares GREETING alone, so the form lists one parameter.
		assertEquals(1, params.length(), resp.body());
		assertEquals("GREETING", params.getJSONObject(0).getString("name"));
		error(get("rest/workspace/" + repo + "/nope.fmw"), 404, "EExist");
	}

	@Test
	void runJob() throws Exception
	{
		String repo = runRepository();
		String id = queuedJobId(form("run/unified/fmejobsubmitter/" + repo + "/runjobs.fmw", "GREETING=hi"));
		// (?s) lets .* cross line breaks, and [,}] after the id keeps id 12 from matching 123.
		assertTrue(list("rest/jobs/queued/", "jobs").matches("(?s).*\"ID\":" + id + "[,}].*"));
		HttpResponse<String> resp = get("rest/jobs/detail/" + id);
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject job = new JSONObject(resp.body()).getJSONObject("data");
		assertEquals("JOB_SUBMITTER_SERVICE", job.getString("subsection"));
		assertEquals("hi", job.getJSONObject("transformationRequest").getJSONObject("publishedParameters").getString("GREETING"));
		// A job that has not run has no log, so the answer is 404 EExist.
		error(get("rest/log/?jobid=" + id), 404, "EExist");
		// A second job, this one through the form run path.
		String id2 = queuedJobId(form("run/form/fmejobsubmitter/" + repo + "/runjobs.fmw", "GREETING=form"));
		// One DELETE with a JSON body cancels both jobs by id.
		resp = client_.send(HttpRequest.newBuilder(URI.create(kBase + "rest/jobs/queued/")).header("Content-Type", "application/json")
			.method("DELETE", HttpRequest.BodyPublishers.ofString("{\"jobs\":[" + id + "," + id2 + "]}")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, resp.statusCode(), resp.body());
		// A cancelled job is then listed among the completed jobs.
		assertTrue(list("rest/jobs/completed/", "jobs").matches("(?s).*\"ID\":" + id2 + "[,}].*"));
		// A run path without a workspace name gives 400.
		assertEquals(400, form("run/unified/fmejobsubmitter/" + repo, "GREETING=hi").statusCode());
		error(get("rest/jobs/detail/999999999"), 404, "EExist");
		// A job id that is not a number gives 400 EInvalid, whereas an unknown number gives 404.
		error(get("rest/log/?jobid=abc"), 400, "EInvalid");
	}

	@Test
	void streaming() throws Exception
	{
		// Data streaming is reached by GET with query parameters, and its job also stays queued.
		String id = queuedJobId(get("streaming/fmedatastreaming/" + runRepository() + "/runjobs.fmw?GREETING=st"));
		HttpResponse<String> resp = client_.send(HttpRequest.newBuilder(URI.create(kBase + "rest/jobs/queued/" + id)).DELETE().build(),
			HttpResponse.BodyHandlers.ofString());
		assertEquals(200, resp.statusCode(), resp.body());
	}

	/**
	 * A subscriber and a publisher registered through the client API as the installer's adders do, then
	 * subscriptions and publications through the web UI. The relayer stores each publisher and publication
	 * change, then fails to wake the publisher's process (no node agent runs), so those answers go unchecked
	 * and the stored state is read back instead.
	 */
	@Test
	void subscriptionsAndPublications() throws Exception
	{
		String name = kUnique + "-email", topic = kUnique + "-topic";
		// Admin sessions on ports 7072 and 7075, used for notification and relay management and
		// closed in finally.
		IFMEServerSession notifier = ProcessSessions.admin(7072), relayer = ProcessSessions.admin(7075);
		IFMENotificationManager nm = notifier.getNotificationManager();
		IFMERelayManager rm = relayer.getRelayManager();
		try {
			IFMESubscriber subscriber = nm.createSubscriber(name, "Email");
			// Sets TO in the subscriber schema; the validator page checked below lists a rule for
			// TO.
			subscriber.getPropertyAccessor().setProperty("FMESUBSCRIBERSCHEMA", "TO", "x@example.org");
			nm.addSubscriber(subscriber);
			IFMEPublisher publisher = rm.createPublisher(name, "Email");
			publisher.getPropertyAccessor().setProperty("FMEPUBLISHERSCHEMA", "HOST", "mail");
			try {
				rm.addPublisher(publisher);
			} catch (FMEServerException e) {
				assertTrue(rm.publisherExists(name), e.getMessage());
			}
			assertTrue(list("rest/subscribers/", "subscribers").contains("\"name\":\"" + name + "\""));
			assertTrue(list("rest/relayers/", "relayers").contains("\"name\":\"" + name + "\""));
			assertTrue(get("validators/subscriber/" + name).body().contains("<rule for=\"TO\""));
			assertTrue(get("validators/publisher/" + name).body().contains("<rule for=\"HOST\""));
			// An unknown name gives 404, and no name at all gives 400.
			assertEquals(404, get("validators/subscriber/" + kUnique).statusCode());
			assertEquals(400, get("validators/subscriber").statusCode());
			assertEquals(201, post("rest/topics/", "{\"topics\":{\"name\":\"" + topic + "\",\"description\":\"d\"}}").statusCode());
			assertTrue(list("rest/topics/", "topics").contains("\"" + topic + "\""));

			String sub = "{\"subscriptions\":{\"name\":\"" + kUnique + "-s1\",\"type\":\"" + name + "\",\"topics\":[\"" + topic
				+ "\"],\"properties\":{\"TO\":\"a@example.org\"}}}";
			HttpResponse<String> resp = post("rest/subscriptions/", sub);
			assertEquals(201, resp.statusCode(), resp.body());
			assertEquals("a@example.org", new JSONObject(resp.body()).getJSONObject("subscriptions").getJSONObject("properties").getString("TO"));
			// A POST to a named path also creates a subscription.
			assertEquals(201, post("rest/subscriptions/" + kUnique + "-s2", sub.replace("-s1", "-s2")).statusCode());
			// Taking the name out of the body makes the request invalid.
			error(post("rest/subscriptions/", sub.replace(kUnique + "-s1", "")), 400, "EInvalid");
			assertEquals(200, send("PUT", "rest/subscriptions/" + kUnique + "-s1", sub.replace("a@", "b@")).statusCode());
			assertEquals("b@example.org", new JSONObject(get("rest/subscriptions/" + kUnique + "-s1").body())
				.getJSONObject("subscriptions").getJSONObject("properties").getString("TO"));
			assertEquals(200, send("DELETE", "rest/subscriptions/" + kUnique + "-s1", "").statusCode());
			assertEquals(200, send("DELETE", "rest/subscriptions/" + kUnique + "-s2", "").statusCode());
			error(get("rest/subscriptions/" + kUnique + "-s1"), 404, "EExist");

			// The publisher body is the subscription body with its root renamed and TO replaced by
			// HOST.
			String pub = sub.replace("subscriptions", "publishers").replace("\"TO\":\"a@example.org\"", "\"HOST\":\"smtp1\"");
			post("rest/publishers/", pub);
			send("PUT", "rest/publishers/" + kUnique + "-s1", pub.replace("smtp1", "smtp2"));
			assertEquals("smtp2", new JSONObject(get("rest/publishers/" + kUnique + "-s1").body())
				.getJSONObject("publishers").getJSONObject("properties").getString("HOST"));
			error(post("rest/publishers/", pub.replace(kUnique + "-s1", "")), 400, "EInvalid");
			send("DELETE", "rest/publishers/" + kUnique + "-s1", "");
			error(get("rest/publishers/" + kUnique + "-s1"), 404, "EExist");
		} finally {
			// Cleanup runs even after a failure; each delete ignores its answer and the remove
			// calls swallow FMEServerException, so the checks below decide the outcome.
			send("DELETE", "rest/subscriptions/" + kUnique + "-s1", "");
			send("DELETE", "rest/subscriptions/" + kUnique + "-s2", "");
			send("DELETE", "rest/publishers/" + kUnique + "-s1", "");
			send("DELETE", "rest/topics/" + topic, "");
			try {
				nm.removeSubscriber(name);
			} catch (FMEServerException e) {
			}
			try {
				rm.removePublisher(name);
			} catch (FMEServerException e) {
			}
			assertFalse(nm.subscriberExists(name));
			assertFalse(rm.publisherExists(name));
			notifier.close();
			relayer.close();
		}
	}
}
