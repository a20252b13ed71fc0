package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNode;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;

/**
 * What the core's post-install step leaves on the fresh database that .ci/run starts the programs on: the
 * subscribers and publishers of config/resources with their process configurations on the node agent, the
 * system events' topics, the cleanup tasks and web services of config/clients/utilities; and the web UI's
 * publication changes on the installed DirWatch publisher. Skipped when the programs do not run.
 */
class PostInstallTest
{
	private static final String kUnique = "pi" + System.currentTimeMillis();
	private static final String kWeb = "http://localhost:8080/fmeserver/";

	/** The plug-in names of config/resources/&lt;folder&gt;, from their file names. */
	private static List<String> plugins(String folder) throws Exception
	{
		try (Stream<Path> files = Files.list(Path.of("config/resources", folder))) {
			return files.map(f -> f.getFileName().toString().replace(".properties", "")).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void freshInstallIsInPlace() throws Exception
	{
		for (int port : new int[] {7071, 7072, 7075, 7081, 7082}) {
			ProcessSessions.assumeListening("program", port);
		}
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/fmeserver", "fmeserver", "fmeserver");
				ResultSet rs = db.createStatement().executeQuery("SELECT value FROM fme_config WHERE key = 'post_install_init'")) {
			assertTrue(rs.next());
			assertEquals("YES", rs.getString(1));
		}
		IFMEServerNodeSession node = FMEServerNode.createServerNodeSession();
		node.init(node.createServerConnectionInfo("localhost", 7082, "admin", "admin"), new HashMap<String, String>());
		IFMEServerSession core = ProcessSessions.admin(7071), notifier = ProcessSessions.admin(7072);
		IFMEServerSession relayer = ProcessSessions.admin(7075), cleanup = ProcessSessions.admin(7081);
		try {
			assertEquals(16, plugins("subscribers").size());
			for (String subscriber : plugins("subscribers")) {
				assertTrue(notifier.getNotificationManager().subscriberExists(subscriber), subscriber);
				assertTrue(node.processConfigExists("Subscriber_" + subscriber), subscriber);
			}
			assertEquals(12, plugins("publishers").size());
			for (String publisher : plugins("publishers")) {
				assertTrue(relayer.getRelayManager().publisherExists(publisher), publisher);
				assertTrue(node.processConfigExists("Publisher_" + publisher), publisher);
			}
			assertTrue(notifier.getNotificationManager().topicExists("SYSTEMEVENT_SERVER_STARTUP"));
			assertTrue(notifier.getNotificationManager().topicExists("SYSTEMEVENT_LOGIN_FAILURE"));
			assertTrue(cleanup.getCleanupManager().getTasks(new HashMap<>()).stream()
				.anyMatch(t -> t.getCategory().equals("System") && t.getName().equals("Job_History")));
			assertTrue(core.getRepositoryManager().getServices(null).stream().map(IFMEService::getName)
				.collect(Collectors.toList()).containsAll(List.of("fmejobsubmitter", "fmedatadownload", "fmedatastreaming", "fmedataupload")));
		} finally {
			node.close();
			for (IFMEServerSession session : List.of(core, notifier, relayer, cleanup)) {
				session.close();
			}
		}
	}

	/** A publication on the installed DirWatch publisher through the web UI: each change answers success. */
	@Test
	void webUiPublicationChangesAnswerSuccess() throws Exception
	{
		ProcessSessions.assumeListening("web UI", 8080);
		String topic = kUnique + "-topic", name = kUnique + "-dirwatch";
		HttpClient client = webUiWithTopic(topic);
		String pub = "{\"publishers\":{\"name\":\"" + name + "\",\"type\":\"DirWatch\",\"topics\":[\"" + topic + "\"],\"properties\":{}}}";
		try {
			HttpResponse<String> resp = send(client, "POST", kWeb + "rest/publishers/", pub);
			assertEquals(201, resp.statusCode(), resp.body());
			resp = send(client, "PUT", kWeb + "rest/publishers/" + name, pub.replace("\"topics\"", "\"description\":\"changed\",\"topics\""));
			assertEquals(200, resp.statusCode(), resp.body());
			resp = send(client, "DELETE", kWeb + "rest/publishers/" + name, "");
			assertEquals(200, resp.statusCode(), resp.body());
		} finally {
			send(client, "DELETE", kWeb + "rest/publishers/" + name, "");
			send(client, "DELETE", kWeb + "rest/topics/" + topic, "");
		}
	}

	/** A client logged in to the web UI as admin, with the topic made through it. */
	private static HttpClient webUiWithTopic(String topic) throws Exception
	{
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertEquals(302, send(client, "POST", kWeb + "login", "application/x-www-form-urlencoded", "username=admin&password=admin").statusCode());
		assertEquals(201, send(client, "POST", kWeb + "rest/topics/", "{\"topics\":{\"name\":\"" + topic + "\",\"description\":\"d\"}}").statusCode());
		return client;
	}

	/** A subscription of the type to the topic, with the properties (a JSON object), through the web UI. */
	private static void addSubscription(HttpClient client, String name, String type, String topic, String properties) throws Exception
	{
		HttpResponse<String> resp = send(client, "POST", kWeb + "rest/subscriptions/", "{\"subscriptions\":{\"name\":\"" + name
			+ "\",\"type\":\"" + type + "\",\"topics\":[\"" + topic + "\"],\"properties\":" + properties + "}}");
		assertEquals(201, resp.statusCode(), resp.body());
	}

	private static HttpResponse<String> send(HttpClient client, String method, String url, String json) throws Exception
	{
		return send(client, method, url, "application/json", json);
	}

	private static HttpResponse<String> send(HttpClient client, String method, String url, String type, String body) throws Exception
	{
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type)
			.method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The installed schemas through the web UI: a Logger subscription keeps its log level, and a DirWatch
	 * publication gets its folder, so the plug-in the node agent starts turns a new file there into a
	 * notification on the topic, which the Logger subscription logs.
	 */
	@Test
	void webUiSubscriptionAndPublicationCarryTheirProperties() throws Exception
	{
		ProcessSessions.assumeListening("web UI", 8080);
		String topic = kUnique + "-watched", name = kUnique + "-folder";
		Path folder = Files.createTempDirectory(kUnique);
		HttpClient client = webUiWithTopic(topic);
		try {
			addSubscription(client, name, "Logger", topic, "{\"LOG_LEVEL\":\"High\"}");
			HttpResponse<String> resp = send(client, "GET", kWeb + "rest/subscriptions/" + name, "");
			assertTrue(resp.body().contains("\"LOG_LEVEL\":\"High\""), resp.body());
			resp = send(client, "POST", kWeb + "rest/publishers/", "{\"publishers\":{\"name\":\"" + name + "\",\"type\":\"DirWatch\",\"topics\":[\""
				+ topic + "\"],\"properties\":{\"DIRWATCH_PATH\":\"" + folder + "\",\"DIRWATCH_POLLINTERVAL\":\"1\"}}}");
			assertEquals(201, resp.statusCode(), resp.body());
			ProcessSessions.awaitLog(Path.of("run/logs/Publisher_DirWatch.log"), "801004 : 801004 [" + folder);
			Files.writeString(folder.resolve(kUnique + ".csv"), "a,b\n");
			ProcessSessions.awaitLog(Path.of("run/logs/Subscriber_Logger.log"), "topic : " + topic + ", message");
		} finally {
			send(client, "DELETE", kWeb + "rest/publishers/" + name, "");
			send(client, "DELETE", kWeb + "rest/subscriptions/" + name, "");
			send(client, "DELETE", kWeb + "rest/topics/" + topic, "");
		}
	}

	/**
	 * An HTTPRequest subscription made through the web UI with only its URL set takes the installed schema's
	 * defaults (POST, JSON content, UTF-8): the plug-in the node agent starts posts each notification.
	 */
	@Test
	void webUiHttpRequestSubscriptionWithDefaultsPosts() throws Exception
	{
		ProcessSessions.assumeListening("web UI", 8080);
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();
		String topic = kUnique + "-http", name = kUnique + "-post";
		HttpClient client = webUiWithTopic(topic);
		IFMEServerSession notifier = ProcessSessions.admin(7072);
		try {
			addSubscription(client, name, "HTTPRequest", topic, "{\"URL\":\"http://localhost:" + http.getAddress().getPort() + "/hook\"}");
			IFMENotificationManager nm = notifier.getNotificationManager();
			for (String n : List.of("1", "2")) {
				nm.publishNotification(nm.createNotification(topic, Map.of("n", n)));
				String request = received.poll(60, TimeUnit.SECONDS);
				assertNotNull(request, "no POST; see run/logs/Subscriber_HTTPRequest.log");
				assertTrue(request.startsWith("POST ") && request.contains("\"n\": \"" + n + "\""), request);
			}
		} finally {
			notifier.close();
			http.stop(0);
			send(client, "DELETE", kWeb + "rest/subscriptions/" + name, "");
			send(client, "DELETE", kWeb + "rest/topics/" + topic, "");
		}
	}

	/**
	 * An EventGrid subscription through the web UI: the plug-in the node agent starts sends the event through
	 * its client library, which reaches its HTTP send on Java 17 and, with nothing listening on the topic host
	 * (localhost), reports the connection failure.
	 */
	@Test
	void webUiEventGridSubscriptionSends() throws Exception
	{
		ProcessSessions.assumeListening("web UI", 8080);
		String topic = kUnique + "-grid", name = kUnique + "-event";
		Path log = Path.of("run/logs/Subscriber_EventGrid.log");
		int before = Files.exists(log) ? (int) Files.size(log) : 0;
		HttpClient client = webUiWithTopic(topic);
		IFMEServerSession notifier = ProcessSessions.admin(7072);
		try {
			addSubscription(client, name, "EventGrid", topic, "{\"EVENT_GRID_TOPIC_ENDPOINT\":\"https://localhost/api/events\","
				+ "\"EVENT_GRID_TOPIC_KEY\":\"key\",\"EVENT_GRID_SUBJECT\":\"s\",\"EVENT_GRID_EVENT_TYPE\":\"t\"}");
			notifier.getNotificationManager().publishNotification(notifier.getNotificationManager().createNotification(topic, Map.of("n", "1")));
			String sent = "";
			for (int i = 0; i < 600 && !sent.contains("808004"); i++) {
				Thread.sleep(100);
				sent = Files.exists(log) ? Files.readString(log, StandardCharsets.ISO_8859_1).substring(before) : "";
			}
			assertTrue(sent.contains("808004 [java.lang.RuntimeException: java.net.ConnectException: Failed to connect to localhost"), sent);
		} finally {
			notifier.close();
			send(client, "DELETE", kWeb + "rest/subscriptions/" + name, "");
			send(client, "DELETE", kWeb + "rest/topics/" + topic, "");
		}
	}
}
