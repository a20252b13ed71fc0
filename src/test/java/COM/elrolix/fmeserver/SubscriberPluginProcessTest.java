package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;

/**
 * Subscriber plug-in processes, each started here with its own configuration file, registered with
 * the notifier (config/fmeserver.properties ports) and fed one notification through the client API
 * as admin. Skipped when nothing listens on the notifier's request and registration ports.
 */
class SubscriberPluginProcessTest
{
	private static final String kUnique = "sp" + System.currentTimeMillis();
	private static final String kPlugin = "COM.elrolix.fmeserver.notification.plugin.FMESubscriberPlugin";
	private static Properties config_;
	private static IFMEServerSession session_;
	private static IFMENotificationManager nm_;
	private static HttpServer http_;
	private static final LinkedBlockingQueue<String[]> received_ = new LinkedBlockingQueue<>();
	private final List<Process> processes_ = new ArrayList<>();
	private final List<String> subscriptions_ = new ArrayList<>(), topics_ = new ArrayList<>(), subscribers_ = new ArrayList<>();
	@TempDir
	Path tmp_;

	@BeforeAll
	static void openSession() throws Exception
	{
		config_ = new Properties();
		try (InputStream in = new FileInputStream("config/fmeserver.properties")) {
			config_.load(in);
		}
		for (String key : new String[] {"NOTIFIER_REQUEST_PORT", "NOTIFIER_REGISTRATION_PORT"}) {
			ProcessSessions.assumeListening("notifier (" + key + ")", Integer.parseInt(config_.getProperty(key)));
		}
		session_ = ProcessSessions.admin(Integer.parseInt(config_.getProperty("NOTIFIER_REQUEST_PORT")));
		nm_ = session_.getNotificationManager();
		http_ = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http_.createContext("/", exchange -> {
			received_.add(new String[] {exchange.getRequestMethod() + " " + exchange.getRequestURI(),
				exchange.getRequestHeaders().getFirst("Content-Type"), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http_.start();
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		if (http_ != null) {
			http_.stop(0);
		}
		if (session_ != null) {
			session_.close();
		}
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		for (Process process : processes_) {
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
		for (String name : subscriptions_) {
			nm_.removeSubscription(name);
		}
		for (String name : topics_) {
			nm_.removeTopic(name);
		}
		for (String name : subscribers_) {
			try {
				nm_.removeSubscriber(name);
			} catch (FMEServerException e) {
				// removed; stopping its process needs the node agent
			}
		}
	}

	private String url(String path)
	{
		return "http://localhost:" + http_.getAddress().getPort() + path;
	}

	private void subscriber(String name, String type) throws Exception
	{
		nm_.addSubscriber(nm_.createSubscriber(name, type));
		subscribers_.add(name);
	}

	/** A subscription of subscriber to a new topic, with FMESUBSCRIBERDATA name/value pairs. */
	private IFMESubscription subscription(String name, String subscriber, String topic, String... data) throws Exception
	{
		if (!topics_.contains(topic)) {
			nm_.addTopic(nm_.createTopic(topic, "plug-in test"));
			topics_.add(topic);
		}
		IFMESubscription subscription = nm_.createSubscription(name, subscriber, List.of(topic));
		for (int i = 0; i < data.length; i += 2) {
			subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", data[i], data[i + 1]);
		}
		nm_.addSubscription(subscription);
		subscriptions_.add(name);
		return subscription;
	}

	/** Starts the plug-in for the subscriber; returns its log file. */
	private Path start(String type, String subscriber) throws Exception
	{
		return ProcessSessions.startPlugin(processes_, tmp_, kPlugin + type, type, "NOTIFIER_HOST_NAME=localhost",
			"SUBSCRIBER_NAME=" + subscriber, "SUBSCRIBER_HOST=localhost", "SUBSCRIBER_TOKEN=");
	}

	private static String read(Path file)
	{
		try {
			return Files.exists(file) ? Files.readString(file) : "";
		} catch (IOException e) {
			return "";
		}
	}

	private static void await(BooleanSupplier condition, String what) throws InterruptedException
	{
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	private void publish(String topic, String... fields) throws Exception
	{
		Map<String, String> message = new LinkedHashMap<>();
		for (int i = 0; i < fields.length; i += 2) {
			message.put(fields[i], fields[i + 1]);
		}
		nm_.publishNotification(nm_.createNotification(topic, message));
	}

	/**
	 * The notifier hands the plug-in its subscriptions at start-up (read by subscriber id with their
	 * owner columns); the logger writes each notification at the level its subscription asks for, and
	 * an unknown level is logged as Normal (topic only).
	 */
	@Test
	void loggerWritesNotifications() throws Exception
	{
		String name = kUnique + "Logger";
		subscriber(name, "Logger");
		subscription(kUnique + "-high", name, kUnique + "-t1", "LOG_LEVEL", "High");
		subscription(kUnique + "-odd", name, kUnique + "-t2", "LOG_LEVEL", "Verbose");
		Path log = start("Logger", name);
		await(() -> read(log).contains("configure, subscription { name : " + kUnique + "-odd"), read(log));

		publish(kUnique + "-t1", "city", "Surrey");
		await(() -> read(log).contains("notification { topic : " + kUnique + "-t1, message { city : Surrey } }"), read(log));
		publish(kUnique + "-t2", "city", "Delta");
		await(() -> read(log).contains("notification { topic : " + kUnique + "-t2 }"), read(log));
		assertFalse(read(log).contains("Delta"));
		assertEquals(IFMESubscriptionStatus.Type.Valid, nm_.testSubscription(nm_.getSubscription(kUnique + "-high")).type());
	}

	/**
	 * The fields of a JSON file in the notification's subscriber_folder join the message, numbers
	 * included, in their text form.
	 */
	@Test
	void loggerReadsNumericFieldsFromSubscriberFolder() throws Exception
	{
		String name = kUnique + "LoggerFolder";
		subscriber(name, "Logger");
		subscription(kUnique + "-folder", name, kUnique + "-t9", "LOG_LEVEL", "High");
		Path folder = Files.createDirectory(tmp_.resolve("result"));
		Files.writeString(folder.resolve("result.json"), "{\"city\": \"Surrey\", \"count\": 3}");
		Path log = start("Logger", name);
		await(() -> read(log).contains("configure, subscription { name : " + kUnique + "-folder"), read(log));

		publish(kUnique + "-t9", "subscriber_folder", folder.toString());
		await(() -> read(log).contains("topic : " + kUnique + "-t9, message"), read(log));
		String logged = read(log);
		assertTrue(logged.contains("city : Surrey"), logged);
		assertTrue(logged.contains("count : 3"), logged);
	}

	/**
	 * The HTTP request plug-in reads the topic's subscriptions from the database at each notification
	 * and posts the message as JSON; a subscription test answers Valid; an ftp URL is refused (802009)
	 * and nothing is sent.
	 */
	@Test
	void httpRequestPostsNotification() throws Exception
	{
		String name = kUnique + "HTTP";
		subscriber(name, "HTTPRequest");
		IFMESubscription good = subscription(kUnique + "-post", name, kUnique + "-t3", "REQUEST_TYPE", "POST", "URL", url("/hook"));
		Path log = start("HTTPRequest", name);
		await(() -> read(log).contains("802012"), read(log));
		received_.clear();

		publish(kUnique + "-t3", "city", "Surrey");
		String[] request = received_.poll(15, TimeUnit.SECONDS);
		assertNotNull(request, read(log));
		assertEquals("POST /hook", request[0]);
		assertTrue(request[1].startsWith("application/json"), request[1]);
		assertTrue(request[2].contains("\"city\": \"Surrey\""), request[2]);

		IFMESubscriptionStatus status = nm_.testSubscription(good);
		assertEquals(IFMESubscriptionStatus.Type.Valid, status.type());

		subscription(kUnique + "-ftp", name, kUnique + "-t4", "REQUEST_TYPE", "POST", "URL", "ftp://localhost/hook");
		publish(kUnique + "-t4", "city", "Delta");
		await(() -> read(log).contains("802009 [ftp://localhost/hook]"), read(log));
		assertNull(received_.poll(1, TimeUnit.SECONDS));
	}

	/**
	 * A push_ field whose value holds '&' reaches the HTTP request plug-in's target as one query parameter,
	 * and an escape in the target URL is sent as it is.
	 */
	@Test
	void httpRequestEncodesPushField() throws Exception
	{
		String name = kUnique + "HTTPq";
		subscriber(name, "HTTPRequest");
		subscription(kUnique + "-get", name, kUnique + "-t9", "REQUEST_TYPE", "GET", "URL", url("/my%20query"));
		Path log = start("HTTPRequest", name);
		await(() -> read(log).contains("802012"), read(log));
		received_.clear();

		publish(kUnique + "-t9", "push_shop", "Fish & Chips");
		String[] request = received_.poll(15, TimeUnit.SECONDS);
		assertNotNull(request, read(log));
		assertEquals("GET /my%20query?shop=Fish%20%26%20Chips", request[0]);
	}

	/**
	 * The push plug-in posts to every subscription of the topic, as XML where asked, with push_
	 * fields as query parameters; a subscription with an ftp URL is skipped (802009).
	 */
	@Test
	void pushPostsNotification() throws Exception
	{
		String name = kUnique + "Push";
		subscriber(name, "Push");
		subscription(kUnique + "-xml", name, kUnique + "-t5", "URL", url("/push"), "CONTENT_FORMAT", "XML");
		subscription(kUnique + "-bad", name, kUnique + "-t5", "URL", "ftp://localhost/push");
		Path log = start("Push", name);
		await(() -> read(log).contains("802012"), read(log));
		received_.clear();

		publish(kUnique + "-t5", "city", "Surrey", "push_id", "7");
		String[] request = received_.poll(15, TimeUnit.SECONDS);
		assertNotNull(request, read(log));
		assertEquals("POST /push?id=7", request[0]);
		assertTrue(request[1].startsWith("application/xml"), request[1]);
		assertTrue(request[2].startsWith("<?xml") && request[2].contains("<city>Surrey</city>"), request[2]);
		await(() -> read(log).contains("802009 [ftp://localhost/push?id=7]"), read(log));
		assertNull(received_.poll(1, TimeUnit.SECONDS));
	}

	/** An admin session to the core (REQUEST_PORT); aborts the test when nothing listens there. */
	private static IFMEServerSession core() throws FMEServerException
	{
		int port = Integer.parseInt(config_.getProperty("REQUEST_PORT"));
		ProcessSessions.assumeListening("core", port);
		return ProcessSessions.admin(port);
	}

	/**
	 * A subscription test reaches the Workspace plug-in through the notifier and comes back in the
	 * form the notifier reads: Invalid with the plug-in's message for a missing repository, Valid for
	 * an existing workspace. An answer the notifier cannot read leaves the test waiting, hence the timeout.
	 */
	@Test
	@Timeout(60)
	void workspaceSubscriptionTestAnswers() throws Exception
	{
		try (IFMEServerSession core = core()) {
			String repo = ProcessSessions.repositoryWithWorkspace(core, kUnique + "-wstest", tmp_);
			String name = kUnique + "WsTest";
			subscriber(name, "Workspace");
			IFMESubscription missing = subscription(kUnique + "-wsnone", name, kUnique + "-t6", "REPOSITORY", kUnique + "-none", "WORKSPACE", "hello.fmw");
			IFMESubscription good = subscription(kUnique + "-wsgood", name, kUnique + "-t6", "REPOSITORY", repo, "WORKSPACE", "hello.fmw");
			ProcessSessions.awaitLog(start("Workspace", name), "803001");

			IFMESubscriptionStatus status = nm_.testSubscription(missing);
			assertEquals(IFMESubscriptionStatus.Type.Invalid, status.type());
			assertTrue(status.getStatusMsg().contains("803006"), status.getStatusMsg());
			assertEquals(IFMESubscriptionStatus.Type.Valid, nm_.testSubscription(good).type());
		}
	}

	/**
	 * A notification on a topic the Workspace plug-in subscribes to is written to its topic data folder
	 * and submitted to the core as a job for the subscription's workspace, which stays queued while the
	 * server is unlicensed.
	 */
	@Test
	void workspaceSubmitsJobForNotification() throws Exception
	{
		try (IFMEServerSession core = core()) {
			String repo = ProcessSessions.repositoryWithWorkspace(core, kUnique + "-wsjob", tmp_);
			String name = kUnique + "WsJob";
			subscriber(name, "Workspace");
			subscription(kUnique + "-wsjob", name, kUnique + "-t7", "REPOSITORY", repo, "WORKSPACE", "hello.fmw");
			Path log = start("Workspace", name);
			ProcessSessions.awaitLog(log, "803001");

			publish(kUnique + "-t7", "city", "Surrey");
			IFMEJob[] job = new IFMEJob[1];
			await(() -> {
				try {
					job[0] = core.getTransformationManager().getQueuedJobs(null).stream()
						.filter(j -> j.getTransformationRequest().getWorkspacePath().contains(repo)).findFirst().orElse(null);
				} catch (FMEServerException e) {
					throw new IllegalStateException(e);
				}
				return job[0] != null;
			}, read(log));
			assertEquals(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED, job[0].getJobStatus());
			String message = job[0].getTransformationRequest().getPublishedParameter("FME_TOPIC_MESSAGE");
			String prefix = "$(FME_SHAREDRESOURCE_SYSTEM)";
			assertTrue(message.startsWith(prefix), message);
			assertEquals("{\"city\":\"Surrey\"}", Files.readString(Path.of("run/resources/system", message.substring(prefix.length()))));
		}
	}

	/**
	 * A second Email plug-in registering as the installed subscriber Email while the first one tests a
	 * subscription (against an SMTP server that never answers) replaces it once that test is answered.
	 */
	@Test
	@Timeout(90)
	void reRegisteredSubscriberAnswersThePendingTest() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0)) {
			silent.setSoTimeout(60000);
			IFMESubscription email = subscription(kUnique + "-rereg", "Email", kUnique + "-t8", "SMTP_SERVER", "localhost",
				"SMTP_SERVER_PORT", String.valueOf(silent.getLocalPort()), "EMAIL_FROM", "server@localhost", "EMAIL_SUBJECT", "s");
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try {
				Future<IFMESubscriptionStatus> status = executor.submit(() -> nm_.testSubscription(email));
				try (Socket test = silent.accept()) {
					Path log = start("Email", "Email");
					assertEquals(IFMESubscriptionStatus.Type.Invalid, status.get(60, TimeUnit.SECONDS).type());
					ProcessSessions.awaitLog(log, "801001");
				}
			} finally {
				executor.shutdownNow();
			}
		}
	}
}
