/*
 * Runs two plug-in processes end to end: a subscriber that forwards notifications from a topic to
 * a WebSocket stream, and a publisher that polls an IMAP mailbox. listening reads the notifier
 * ports from the properties file, opens admin sessions on the notifier and relayer, and creates
 * the one topic that the tests subscribe or publish to. Each test registers its subscriber or
 * publisher and records the name in subscribers_ or publishers_. It then starts the plug-in
 * through start and waits for a log line before acting. stop destroys the started processes,
 * removes the recorded subscriptions, subscribers, publications and publishers, and removes the
 * topic last.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;

/**
 * The WebSocket subscriber plug-in against the WebSocket server (7078), and the IMAP publisher
 * plug-in against a GreenMail mailbox on a free local port, each started as a process with its own
 * configuration file. Skipped when the notifier (config/fmeserver.properties ports), relayer (7075/7076) or WebSocket
 * server don't listen.
 */
class WebSocketAndImapPluginTest
{
	/**
	 * The millisecond timestamp gives each run its own topic, subscriber and publisher names, kept
	 * apart from an earlier run's names.
	 */
	private static final String kUnique = "wi" + System.currentTimeMillis();
	/** Held so the sessions, and the managers' channels, stay open for the whole class. */
	private static IFMEServerSession notifierSession_, relayerSession_;
	private static final String kTopic = kUnique + "-topic";
	private static IFMENotificationManager nm_;
	private static IFMERelayManager relay_;
	/**
	 * Each process started through start ends up here, so stop can destroy it even when a test
	 * fails midway.
	 */
	private static final List<Process> processes_ = new ArrayList<>();
	/**
	 * Only base names are recorded; stop derives the subscription and publication names by
	 * appending -sub and -pub, so tests must keep to those suffixes.
	 */
	private static final List<String> subscribers_ = new ArrayList<>(), publishers_ = new ArrayList<>();
	/**
	 * One temporary folder is shared by the whole class and handed to startPlugin; the Path that
	 * call returns is read as the plug-in's log.
	 */
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void listening() throws Exception
	{
		Properties config = new Properties();
		// The path is relative, so the tests must run from the folder that holds
		// config/fmeserver.properties.
		try (Reader in = Files.newBufferedReader(Paths.get("config/fmeserver.properties"))) {
			config.load(in);
		}
		// Both notifier ports come from the properties file, while the relayer and WebSocket ports
		// are fixed. Every port is checked before any session is opened.
		int notifier = Integer.parseInt(config.getProperty("NOTIFIER_REQUEST_PORT"));
		for (int port : new int[] {notifier, Integer.parseInt(config.getProperty("NOTIFIER_REGISTRATION_PORT")), 7075, 7076, 7078}) {
			ProcessSessions.assumeListening("notifier, relayer or WebSocket server", port);
		}
		notifierSession_ = ProcessSessions.admin(notifier);
		nm_ = notifierSession_.getNotificationManager();
		relayerSession_ = ProcessSessions.admin(7075);
		relay_ = relayerSession_.getRelayManager();
		// The topic is created once for the class; the subscriptions and publications of every
		// test use it, and stop removes it last.
		nm_.addTopic(nm_.createTopic(kTopic, "websocket and imap plug-in test"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Plug-ins are stopped before their registrations are removed, with up to ten seconds per
		// process to exit.
		for (Process process : processes_) {
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
		// nm_ is still null if setup ended before the notifier session opened, so nothing was
		// registered.
		if (nm_ == null) {
			return;
		}
		for (String name : subscribers_) {
			// The subscription goes before its subscriber. A failure is swallowed so the other
			// names are still cleaned, for example when a test recorded a name but failed before
			// adding it.
			try {
				nm_.removeSubscription(name + "-sub");
				nm_.removeSubscriber(name);
			} catch (FMEServerException e) {
			}
		}
		for (String name : publishers_) {
			try {
				// The publication is removed before its publisher, with the same swallowing of
				// failures as above.
				relay_.removePublication(name + "-pub");
				relay_.removePublisher(name);
			} catch (FMEServerException e) {
			}
		}
		// The topic goes only after every subscription and publication that refers to it.
		nm_.removeTopic(kTopic);
	}

	/**
	 * processes_ is passed along so stop can end the started process; the returned Path is the
	 * plug-in's log.
	 */
	private static Path start(String main, String type, String... lines) throws Exception
	{
		return ProcessSessions.startPlugin(processes_, tmp_, main, type, lines);
	}

	/** A WebSocket server client that has opened the stream. */
	private static WebSocketProcessTest.Client listener(String stream) throws Exception
	{
		// Each call opens a new channel and joins it to one stream. open then waits briefly so the
		// server has joined it before anything is published.
		WebSocketProcessTest.Client client = new WebSocketProcessTest.Client();
		client.open(new JSONObject().put("ws_op", "open").put("ws_stream_id", stream).toString());
		return client;
	}

	private static IFMESubscription wsSubscription(String name, String... data)
	{
		// The subscriber is always kUnique + "WS", the one the first test adds.
		IFMESubscription subscription = nm_.createSubscription(name, kUnique + "WS", List.of(kTopic));
		// data is read as name/value pairs: data[0] names a property and data[1] gives its value.
		// An odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < data.length; i += 2) {
			subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", data[i], data[i + 1]);
		}
		return subscription;
	}

	/**
	 * A published notification reaches the subscription's stream as the JSON of topic and fields;
	 * a listener on another stream gets nothing; a subscription test without a stream is refused.
	 */
	@Test
	void webSocketSubscriberSendsNotificationToItsStream() throws Exception
	{
		String name = kUnique + "WS", stream = kUnique + "-stream";
		nm_.addSubscriber(nm_.createSubscriber(name, "WebSocket"));
		subscribers_.add(name);
		// The subscription names both the WebSocket URL and the stream it forwards to; the
		// listener below joins that same stream.
		nm_.addSubscription(wsSubscription(name + "-sub", "WS_URL", "ws://localhost:7078/", "WS_STREAM_ID", stream));
		Path log = start("COM.elrolix.fmeserver.notification.plugin.FMESubscriberPluginWebSocket", "WebSocket",
			"NOTIFIER_HOST_NAME=localhost", "SUBSCRIBER_NAME=" + name, "SUBSCRIBER_HOST=localhost", "SUBSCRIBER_TOKEN=");
		// Publishing waits until the log holds this line naming the subscriber.
		ProcessSessions.awaitLog(log, "803002 : 803002 [" + name + "]");
		WebSocketProcessTest.Client listener = listener(stream), elsewhere = listener(stream + "-other");

		// The HashMap makes the fields map mutable, unlike the one Map.of returns.
		nm_.publishNotification(nm_.createNotification(kTopic, new HashMap<>(Map.of("city", "Surrey"))));
		// This waits up to 15 seconds for the forwarded text; on timeout the assertion message
		// shows the plug-in's log.
		String text = listener.received_.poll(15, TimeUnit.SECONDS);
		assertNotNull(text, Files.readString(log));
		JSONObject json = new JSONObject(text);
		assertEquals(kTopic, json.getString("ws_topic"));
		assertEquals("Surrey", json.getString("city"));
		// One second of silence is taken to mean the other stream got nothing.
		assertNull(elsewhere.received_.poll(1, TimeUnit.SECONDS));

		// The same subscriber is used, but without WS_STREAM_ID. The subscription is only tested
		// and never added, so stop needn't remove it.
		IFMESubscriptionStatus noStream = nm_.testSubscription(wsSubscription(kUnique + "-test", "WS_URL", "ws://localhost:7078/"));
		assertEquals(IFMESubscriptionStatus.Type.Invalid, noStream.type());
	}

	/**
	 * A notification sent over the subscription's already open connection is reported on its success
	 * topic as well as the first one, which opened the connection.
	 */
	@Test
	void webSocketSubscriberReportsSuccessOnOpenConnection() throws Exception
	{
		String name = kUnique + "WSOK", stream = kUnique + "-sent", done = kUnique + "-done";
		// This second topic collects success reports; the finally block removes it, not stop.
		nm_.addTopic(nm_.createTopic(done, "websocket sends that succeeded"));
		try {
			nm_.addSubscriber(nm_.createSubscriber(name, "WebSocket"));
			subscribers_.add(name);
			// It is built by hand because wsSubscription ties subscriptions to the kUnique + "WS"
			// subscriber, while this one belongs to name.
			IFMESubscription sent = nm_.createSubscription(name + "-sub", name, List.of(kTopic));
			sent.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "WS_URL", "ws://localhost:7078/");
			sent.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "WS_STREAM_ID", stream);
			// Each successful send on this subscription is reported as a notification on done.
			sent.setTopicsToNotifyOnSuccess(List.of(done));
			nm_.addSubscription(sent);
			// A second subscription of the same subscriber forwards done to a stream of the same
			// name, so a WebSocket listener can read the reports.
			IFMESubscription reported = nm_.createSubscription(name + "-done", name, List.of(done));
			reported.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "WS_URL", "ws://localhost:7078/");
			reported.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "WS_STREAM_ID", done);
			nm_.addSubscription(reported);
			Path log = start("COM.elrolix.fmeserver.notification.plugin.FMESubscriberPluginWebSocket", "WebSocketOK",
				"NOTIFIER_HOST_NAME=localhost", "SUBSCRIBER_NAME=" + name, "SUBSCRIBER_HOST=localhost", "SUBSCRIBER_TOKEN=");
			ProcessSessions.awaitLog(log, "803002 : 803002 [" + name + "]");
			WebSocketProcessTest.Client listener = listener(stream), successes = listener(done);

			// Two sends are made. Surrey goes out first and Burnaby reuses what it set up, and
			// each must bring its own report with status "success".
			for (String city : new String[] {"Surrey", "Burnaby"}) {
				nm_.publishNotification(nm_.createNotification(kTopic, new HashMap<>(Map.of("city", city))));
				assertNotNull(listener.received_.poll(15, TimeUnit.SECONDS), Files.readString(log));
				String text = successes.received_.poll(15, TimeUnit.SECONDS);
				assertNotNull(text, city + ":\n" + Files.readString(log));
				assertEquals("success", new JSONObject(text).getString("status"));
			}
		} finally {
			// Only the -done subscription is removed here; name-sub and the subscriber are left to
			// stop through subscribers_. The existence check covers a test that failed before
			// adding it.
			if (nm_.subscriptionExists(name + "-done")) {
				nm_.removeSubscription(name + "-done");
			}
			nm_.removeTopic(done);
		}
	}

	private static IFMEPublication imapPublication(String name, String publisher, int port, String password)
	{
		IFMEPublication publication = relay_.createPublication(name, publisher, new ArrayList<>(List.of(kTopic)));
		String[] data = {"IMAP_SERVER", "localhost", "IMAP_PORT", String.valueOf(port), "IMAP_ACCOUNT", "jobs",
			"IMAP_PASSWORD", password, "IMAP_SECURITY", "NONE", "IMAP_VERIFYSSL", "No", "POLL_INTERVAL", "1",
			"FETCH_OPTION", "NEW", "FILTER_TYPE", "Simple", "SUBJECT_FILTER", "", "ATTACHMENT_PATH", ""};
		// Values are set as name/value pairs from data, two entries at a time.
		for (int i = 0; i < data.length; i += 2) {
			publication.getPropertyAccessor().setProperty("FMEPUBLISHERDATA", data[i], data[i + 1]);
		}
		return publication;
	}

	/**
	 * The IMAP publisher logs in to the mailbox, finds no new mail, then picks up a mail delivered
	 * afterwards; sending it on to the topic needs an internal session, which can't log in, so the
	 * log is checked. A publication test with a wrong password is refused, the right one passes.
	 */
	@Test
	void imapPublisherDetectsNewMail() throws Exception
	{
		// dynamicPort gives the SMTP and IMAP servers free ports, so nothing fixed can collide;
		// the IMAP port is read back below for the publication.
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
		mail.start();
		try {
			// This sets the login jobs with password secret, which the publication uses; mail for
			// jobs@localhost lands in this mailbox.
			mail.setUser("jobs@localhost", "jobs", "secret");
			int port = mail.getImap().getPort();
			String name = kUnique + "IMAP";
			// The name is recorded before adding, so stop removes it even if a later step fails.
			publishers_.add(name);
			try {
				// A failing add is accepted only when the publisher already exists; otherwise the
				// assertion fails and shows the server's message.
				relay_.addPublisher(relay_.createPublisher(name, "localhost"));
			} catch (FMEServerException e) {
				assertTrue(relay_.publisherExists(name), e.getMessage());
			}
			try {
				relay_.addPublication(imapPublication(name + "-pub", name, port, "secret"));
			} catch (FMEServerException e) {
				assertTrue(relay_.publicationExists(name + "-pub"), e.getMessage());
			}
			Path log = start("COM.elrolix.fmeserver.relay.plugin.FMEPublisherPluginIMAP", "IMAP",
				"RELAYER_HOST_NAME=localhost", "PUBLISHER_NAME=" + name, "PUBLISHER_HOST=localhost", "PUBLISHER_TOKEN=" + kUnique);
			// The mail is sent only after this log line naming the account, so it arrives while
			// the publisher is already polling.
			ProcessSessions.awaitLog(log, "809018 : 809018 [jobs]");

			GreenMailUtil.sendTextEmail("jobs@localhost", "sender@localhost", "imaptest " + kUnique, "hello",
				mail.getSmtp().getServerSetup());
			// The awaited line carries the account and this run's unique subject, which ties it to
			// the mail just sent.
			ProcessSessions.awaitLog(log, "809008 : 809008 [jobs, imaptest " + kUnique + ", 0]");

			// This publication differs from the Valid case below only by its password. Neither is
			// added, only tested.
			IFMEPublicationStatus wrong = relay_.testPublication(imapPublication(kUnique + "-test", name, port, "wrong"));
			assertEquals(IFMEPublicationStatus.Type.Invalid, wrong.type());
			assertEquals(IFMEPublicationStatus.Type.Valid,
				relay_.testPublication(imapPublication(kUnique + "-test", name, port, "secret")).type());
			IFMEPublication noPort = imapPublication(kUnique + "-test", name, port, "secret");
			// IMAP_PORT is blanked after the publication is built; every other value is right, so
			// the empty port alone must make it Invalid.
			noPort.getPropertyAccessor().setProperty("FMEPUBLISHERDATA", "IMAP_PORT", "");
			assertEquals(IFMEPublicationStatus.Type.Invalid, relay_.testPublication(noPort).type());
		} finally {
			// GreenMail is stopped even when an assertion fails.
			mail.stop();
		}
	}
}
