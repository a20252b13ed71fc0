package COM.elrolix.fmeserver.webui;

import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * One test per REST resource family of the web UI in Jetty (localhost:8080/fmeserver, logged in as admin),
 * against the programs that .ci/run starts. Skipped when nothing listens on 8080.
 */
class WebRestFamiliesTest
{
	private static final String kBase = "http://localhost:8080/fmeserver/";
	private static final String kUnique = "ci" + System.currentTimeMillis();
	private static HttpClient client_;

	@BeforeAll
	static void logIn() throws Exception
	{
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", 8080), 1000);
		} catch (java.io.IOException e) {
			Assumptions.abort("no web UI listens on localhost:8080");
		}
		client_ = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpResponse<String> resp = client_.send(HttpRequest.newBuilder(URI.create(kBase + "login"))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("username=admin&password=admin")).build(),
			HttpResponse.BodyHandlers.ofString());
		assertEquals(302, resp.statusCode(), resp.body());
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
		assertEquals(code, new JSONObject(resp.body()).getString("code"));
	}

	@Test
	void repositories() throws Exception
	{
		HttpResponse<String> resp = post("rest/repositories/", "{\"repositories\":{\"name\":\"" + kUnique + "\",\"description\":\"d\"}}");
		assertEquals(201, resp.statusCode(), resp.body());
		assertEquals(kUnique, new JSONObject(resp.body()).getJSONObject("repositories").getString("name"));
		assertTrue(list("rest/repositories/", "repositories").contains("\"" + kUnique + "\""));
		error(post("rest/repositories/", "{\"repositories\":{\"name\":\"\",\"description\":\"d\"}}"), 400, "EInvalid");
	}

	@Test
	void sessionToken() throws Exception
	{
		HttpResponse<String> resp = get("rest/token");
		assertEquals(200, resp.statusCode(), resp.body());
		JSONObject json = new JSONObject(resp.body());
		assertEquals("admin", json.getString("user"));
		assertEquals(40, json.getString("token").length());
	}

	@Test
	void bundle() throws Exception
	{
		HttpResponse<String> resp = get("rest/bundle");
		assertEquals(200, resp.statusCode(), resp.body());
		assertTrue(resp.body().startsWith("var bundle={"), resp.body());
	}

	@Test
	void usersRolesPermissions() throws Exception
	{
		assertTrue(list("rest/users/", "users").contains("\"userName\":\"admin\""));
		assertTrue(list("rest/roles/", "roles").contains("\"name\":\"fmesuperuser\""));
		assertTrue(list("rest/permissions/", "sections").contains("\"name\":\"ACCESS_REPOSITORIES\""));
		list("rest/privileges/", "categories");
		error(get("rest/perms/"), 400, "ENull");
	}

	@Test
	void engines() throws Exception
	{
		list("rest/engines/", "engines");
	}

	@Test
	void schedules() throws Exception
	{
		list("rest/tasks/", "tasks");
	}

	@Test
	void jobs() throws Exception
	{
		list("rest/jobs/queued/", "jobs");
		list("rest/jobs/running/", "jobs");
		list("rest/jobs/completed/", "jobs");
		error(get("rest/jobs/detail/999999999"), 404, "EExist");
		error(get("rest/log/?jobid=abc"), 400, "EInvalid");
	}

	@Test
	void notifications() throws Exception
	{
		HttpResponse<String> resp = post("rest/topics/", "{\"topics\":{\"name\":\"" + kUnique + "\",\"description\":\"d\"}}");
		assertEquals(201, resp.statusCode(), resp.body());
		assertTrue(list("rest/topics/", "topics").contains("\"" + kUnique + "\""));
		list("rest/subscriptions/", "subscriptions");
		list("rest/subscribers/", "subscribers");
	}

	@Test
	void publications() throws Exception
	{
		list("rest/publishers/", "publishers");
		list("rest/relayers/", "relayers");
	}

	@Test
	void keepalive() throws Exception
	{
		HttpResponse<String> resp = get("keepalive");
		assertEquals(200, resp.statusCode());
		assertTrue(new JSONObject(resp.body()).getLong("date") > 0, resp.body());
	}
}
