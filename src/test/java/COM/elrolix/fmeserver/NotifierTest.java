/*
 * Runs the notifier's requests against one admin session that every test shares through static
 * fields: openSession opens it once, and closeSession closes it after the last test. The session's
 * channel is read out by reflection so that raw can send requests the client API has no manager
 * method for. Each test creates topics and subscriptions under the run's unique prefix and removes
 * them in a finally block. Delivery through plug-ins is checked by polling their log files under
 * run/logs with ProcessSessions.awaitLog, since the notifier's answers alone do not show that a
 * plug-in acted.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import COM.elrolix.fmeserver.api.FMEServerBaseSession;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResponseMessage;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.event.FMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.notification.FMETopic;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Topic, publish, aggregator and system event requests of the notifier, through a client API session
 * as admin on localhost:7072 (the stack .ci/run starts; -DnotifierPort moves it). Skipped when nothing
 * listens there.
 */
class NotifierTest
{
	/**
	 * The millisecond prefix makes each run's topic and subscription names differ from an earlier
	 * run's, whose leftovers may still be on the shared server.
	 */
	private static final String kUnique = "nt" + System.currentTimeMillis();
	/**
	 * Integer.getInteger reads the notifierPort system property and falls back to 7072 when it is
	 * unset or not an integer.
	 */
	private static final int kPort = Integer.getInteger("notifierPort", 7072);
	private static IFMEServerSession session_;
	private static IFMENotificationManager nm_;
	private static IFMEServerChannel channel_;

	@BeforeAll
	static void openSession() throws Exception
	{
		// Aborting here skips the whole class before any session is opened, so closeSession then
		// finds session_ null.
		ProcessSessions.assumeListening("notifier", kPort);
		session_ = ProcessSessions.admin(kPort);
		nm_ = session_.getNotificationManager();
		// The field is looked up on FMEServerBaseSession itself, so this works only while the
		// session the admin helper returns is that class or a subclass of it; otherwise
		// getDeclaredField or the cast throws and every test fails.
		Field channel = FMEServerBaseSession.class.getDeclaredField("channel_");
		channel.setAccessible(true);
		channel_ = (IFMEServerChannel) channel.get(session_);
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		// Null when the assumption aborted the class or opening the session threw.
		if (session_ != null) {
			session_.close();
		}
	}

	/** A system event request, which the client API sends for no manager, with string arguments. */
	private static IFMEServerResponseMessage raw(String type, String... nameValues) throws FMEServerException
	{
		IFMEServerRequestMessage request = channel_.createRequestMessage(type);
		// Arguments are read as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException at i + 1; for raw("T", "syseventName", "A") the loop runs
		// once with i = 0.
		for (int i = 0; i < nameValues.length; i += 2) {
			request.appendString(nameValues[i], nameValues[i + 1]);
		}
		return channel_.genericRequest(request);
	}

	private static void assertType(FMEServerExceptionType type, Executable call)
	{
		// assertThrows fails unless the call throws an FMEServerException, and the returned
		// exception's type must then match exactly.
		assertEquals(type, assertThrows(FMEServerException.class, call).getExceptionType());
	}

	/**
	 * The Logger and Email subscribers the post-install step adds: publishing to a topic they subscribe to
	 * has the notifier start their plug-ins through the node agent; the e-mail reaches a local SMTP server
	 * and its success topic reaches the Logger plug-in, which logs it in run/logs.
	 */
	@Test
	void installedSubscribersDeliverThroughTheNodeAgent() throws Exception
	{
		// A dynamic port keeps the local SMTP server clear of anything already bound; the port is
		// handed to the Email subscription below.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		String topic = kUnique + "-deliver", done = kUnique + "-done";
		// All three names are kept in one list so the finally block can remove whichever of them
		// was actually added.
		List<String> subscriptions = List.of(kUnique + "-log", kUnique + "-mail", kUnique + "-logdone");
		nm_.addTopic(nm_.createTopic(topic, "delivered by the plug-ins"));
		nm_.addTopic(nm_.createTopic(done, "the e-mail went out"));
		try {
			nm_.addSubscription(nm_.createSubscription(subscriptions.get(0), "Logger", List.of(topic)));
			IFMESubscription email = nm_.createSubscription(subscriptions.get(1), "Email", List.of(topic));
			// Pairs written one by one as FMESUBSCRIBERDATA properties; the subject is the run's
			// prefix, which the received mail is matched against.
			String[] data = {"SMTP_SERVER", "localhost", "SMTP_SERVER_PORT", String.valueOf(mail.getSmtp().getPort()),
				"EMAIL_TO", "jobs@localhost", "EMAIL_FROM", "server@localhost", "EMAIL_SUBJECT", kUnique};
			for (int i = 0; i < data.length; i += 2) {
				email.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", data[i], data[i + 1]);
			}
			// The success topic is set before addSubscription so that it is stored with the
			// subscription.
			email.setTopicsToNotifyOnSuccess(List.of(done));
			nm_.addSubscription(email);
			nm_.addSubscription(nm_.createSubscription(subscriptions.get(2), "Logger", List.of(done)));
			// Map.of gives an immutable map, so it is copied into a HashMap before it becomes the
			// notification's content.
			nm_.publishNotification(nm_.createNotification(topic, new HashMap<>(Map.of("k", "v"))));
			// Waits up to 60 s for at least one message.
			assertTrue(mail.waitForIncomingEmail(60000, 1), "no e-mail");
			assertEquals(kUnique, mail.getReceivedMessages()[0].getSubject());
			ProcessSessions.awaitLog(Path.of("run/logs/Subscriber_Logger.log"), "topic : " + done);
			// The subscription is not routed its own success topic, so it mails once.
			assertFalse(mail.waitForIncomingEmail(3000, 2), "mailed again");
		} finally {
			// An earlier failure may have stopped some subscriptions from being added, so each one
			// is checked before it is removed.
			for (String subscription : subscriptions) {
				if (nm_.subscriptionExists(subscription)) {
					nm_.removeSubscription(subscription);
				}
			}
			nm_.removeTopic(topic);
			nm_.removeTopic(done);
			mail.stop();
		}
	}

	@Test
	void topicsCheckNamesAndPage() throws Exception
	{
		String a = kUnique + "-a", b = kUnique + "-b";
		nm_.addTopic(nm_.createTopic(a, "first"));
		nm_.addTopic(nm_.createTopic(b, "second"));
		try {
			// Adding the same name twice answers CONFLICT; a name with a slash is refused as
			// unprocessable; updating a topic that was never added answers NOT_FOUND.
			assertType(FMEServerExceptionType.CONFLICT, () -> nm_.addTopic(nm_.createTopic(a, "again")));
			assertType(FMEServerExceptionType.UNPROCESSABLE_REQUEST, () -> nm_.addTopic(nm_.createTopic(kUnique + "/x", "x")));
			assertType(FMEServerExceptionType.NOT_FOUND, () -> nm_.updateTopic(nm_.createTopic(kUnique + "-none", "x")));
			// The read-back below shows the new description and a disabled topic.
			nm_.updateTopic(new FMETopic(b, "off", false, "admin", false));
			IFMETopic read = nm_.getTopic(b);
			assertEquals("off", read.getDescription());
			assertFalse(read.isEnabled());
			List<IFMETopic> all = nm_.getTopics(null);
			// A null filter returns every topic, so the list's size must equal the count from
			// getNumTopics(null).
			assertEquals(nm_.getNumTopics(null), all.size());
			// With TOPIC_LIMIT "1 1" the page holds exactly one topic, the one at index 1 of the
			// full list, so the two getTopics calls must return topics in the same order; a single
			// number is refused.
			List<IFMETopic> page = nm_.getTopics(Map.of("TOPIC_LIMIT", "1 1"));
			assertEquals(1, page.size());
			assertEquals(all.get(1).getName(), page.get(0).getName());
			assertThrows(FMEServerException.class, () -> nm_.getTopics(Map.of("TOPIC_LIMIT", "1")));
		} finally {
			nm_.removeTopic(a);
			nm_.removeTopic(b);
		}
	}

	@Test
	void removedTopicLeavesItsSubscription() throws Exception
	{
		String topic = kUnique + "-rt", subscriber = kUnique + "-rs", subscription = kUnique + "-rn";
		nm_.addTopic(nm_.createTopic(topic, "subscribed"));
		nm_.addSubscriber(nm_.createSubscriber(subscriber, "Logger"));
		try {
			nm_.addSubscription(nm_.createSubscription(subscription, subscriber, List.of(topic)));
			// The new subscription is the only one on the freshly added subscriber.
			assertEquals(1, nm_.getNumSubscriptionsSubscriber(subscriber));
			// Removing the topic succeeds even though a subscription still names it; the
			// subscription stays and is left with no assigned topics.
			assertTrue(nm_.removeTopic(topic));
			assertFalse(nm_.topicExists(topic));
			assertEquals(List.of(), nm_.getSubscription(subscription).getAssignedTopics());
			assertTrue(nm_.removeSubscription(subscription));
		} finally {
			nm_.removeTopic(topic);
			try {
				nm_.removeSubscriber(subscriber);
			} catch (FMEServerException e) {
				// removed; stopping its process needs the node agent
			}
		}
	}

	/** A subscriber whose plug-in has no process configuration to start leaves the topic's other subscribers their notification. */
	@Test
	void unstartableSubscriberLeavesTheOthersTheirNotification() throws Exception
	{
		String topic = kUnique + "-us", subscriber = kUnique + "-usr", none = kUnique + "-usn", logged = kUnique + "-usl";
		nm_.addTopic(nm_.createTopic(topic, "subscribed twice"));
		nm_.addSubscriber(nm_.createSubscriber(subscriber, "Logger"));
		try {
			// The subscription on the new subscriber and the one on the installed Logger share the
			// topic, so a single publish reaches both.
			nm_.addSubscription(nm_.createSubscription(none, subscriber, List.of(topic)));
			IFMESubscription logger = nm_.createSubscription(logged, "Logger", List.of(topic));
			// High log level for this subscription; the awaited log text contains the message's
			// key and value.
			logger.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "LOG_LEVEL", "High");
			nm_.addSubscription(logger);
			nm_.publishNotification(nm_.createNotification(topic, new HashMap<>(Map.of("k", kUnique + "us"))));
			// The value is unique to this run and the closing " }" ends the match, so a line left
			// in the shared log by another run or another value cannot satisfy the wait.
			ProcessSessions.awaitLog(Path.of("run/logs/Subscriber_Logger.log"), "k : " + kUnique + "us }");
		} finally {
			for (String subscription : List.of(none, logged)) {
				if (nm_.subscriptionExists(subscription)) {
					nm_.removeSubscription(subscription);
				}
			}
			nm_.removeTopic(topic);
			try {
				nm_.removeSubscriber(subscriber);
			} catch (FMEServerException e) {
				// removed; stopping its process needs the node agent
			}
		}
	}

	@Test
	void publishNeedsTopics() throws Exception
	{
		String topic = kUnique + "-pt";
		nm_.addTopic(nm_.createTopic(topic, "nobody subscribes"));
		try {
			// A topic that no subscription names still accepts the publish; a notification with an
			// empty topic list is refused as unprocessable.
			nm_.publishNotification(nm_.createNotification(topic, new HashMap<>(Map.of("k", "v"))), true);
			assertType(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
				() -> nm_.publishNotification(nm_.createNotification(new ArrayList<String>(), new HashMap<>(Map.of("k", "v")))));
		} finally {
			nm_.removeTopic(topic);
		}
	}

	@Test
	void aggregatorsAndEventSubmitAreInternal()
	{
		// A fresh random UUID names no aggregator, so the AUTHORIZATION answer cannot come from
		// one that exists; the admin session is refused these calls and event submission alike.
		assertType(FMEServerExceptionType.AUTHORIZATION, () -> nm_.getAggregatorCount(java.util.UUID.randomUUID()));
		assertType(FMEServerExceptionType.AUTHORIZATION, () -> nm_.removeAggregators(java.util.UUID.randomUUID()));
		assertType(FMEServerExceptionType.AUTHORIZATION, () -> session_.getSystemEventManager().submitEvent(
			session_.getSystemEventManager().createEvent(kUnique, new HashMap<>(), "body")));
	}

	/** Configs are set up through internal sessions only, so the test writes its one row itself. */
	@Test
	void systemEventConfigNamesItsTopic() throws Exception
	{
		// Upper-cased prefix plus _EVENT gives the config a name unique to this run.
		String name = kUnique.toUpperCase() + "_EVENT", topic = kUnique + "-se";
		nm_.addTopic(nm_.createTopic(topic, "system event"));
		// Plain JDBC to the local PostgreSQL database with fixed credentials; the connection
		// closes when this block ends.
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/fmeserver", "fmeserver", "fmeserver")) {
			// INSERT … SELECT takes topic_id from the topic row by name, so it inserts no row when
			// the topic is missing; the assertion on one updated row checks that the lookup found
			// it.
			try (PreparedStatement s = db.prepareStatement("INSERT INTO fme_system_event_config (name, title, description, is_enabled, is_send_email, topic_id)"
					+ " SELECT ?, 'Title', 'Description', true, false, topic_id FROM fme_topic WHERE name = ?")) {
				s.setString(1, name);
				s.setString(2, topic);
				assertEquals(1, s.executeUpdate());
			}
			try {
				IFMESystemEventConfig config = raw("SE_GET_SYSTEMEVENTCONFIG", "syseventName", name).getSystemEventConfig();
				assertEquals(topic, config.getTopic());
				assertTrue(raw("SE_GET_SYSEVENTCONFIGS").getSystemEventConfigs().stream().anyMatch(c -> topic.equals(c.getTopic())));
				// Disabling the system event also disables its topic, as the two reads after it
				// show.
				raw("SE_DISABLE_SYSTEMEVENT", "syseventName", name);
				assertFalse(raw("SE_GET_ISENABLED", "syseventName", name).getBoolean());
				assertFalse(nm_.getTopic(topic).isEnabled());
				// The update carries a whole config object rather than string pairs, so it is
				// built by hand instead of through raw; it reuses the config's property accessor
				// and turns the event back on.
				IFMEServerRequestMessage update = channel_.createRequestMessage("SE_UPDATE_SYSEVENTCONFIG");
				update.append("syseventConfigObject", new FMESystemEventConfig(name, "Changed", "Description", true, true, topic, config.getPropertyAccessor()));
				channel_.genericRequest(update);
				config = raw("SE_GET_SYSTEMEVENTCONFIG", "syseventName", name).getSystemEventConfig();
				// Title, enabled flag and send-email flag are compared in one list so a failure
				// shows all three values.
				assertEquals(List.of("Changed", true, true), List.of(config.getTitle(), config.getIsEnabled(), config.getIsSendEmail()));
				assertTrue(nm_.getTopic(topic).isEnabled());
				assertType(FMEServerExceptionType.NOT_FOUND, () -> raw("SE_ENABLE_SYSTEMEVENT", "syseventName", name + "_NONE"));
			} finally {
				// The config row is deleted before the outer finally removes the topic that its
				// topic_id points to.
				try (PreparedStatement s = db.prepareStatement("DELETE FROM fme_system_event_config WHERE name = ?")) {
					s.setString(1, name);
					s.executeUpdate();
				}
			}
		} finally {
			nm_.removeTopic(topic);
		}
	}

	/**
	 * Past NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES (100 in config/fmeserver.properties) the notifier has the
	 * Logger plug-in restart, and it goes on logging every notification.
	 */
	@Test
	void loggerRestartsAfterItsMaximumSuccessesAndGoesOnLogging() throws Exception
	{
		String topic = kUnique + "-many", subscription = kUnique + "-logmany";
		nm_.addTopic(nm_.createTopic(topic, "logged"));
		try {
			IFMESubscription logger = nm_.createSubscription(subscription, "Logger", List.of(topic));
			logger.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "LOG_LEVEL", "High");
			nm_.addSubscription(logger);
			// 101 publishes are one more than the configured maximum of successes, so the restart
			// falls inside the run.
			for (int i = 1; i <= 101; i++) {
				nm_.publishNotification(nm_.createNotification(topic, new HashMap<>(Map.of("k", kUnique + "n" + i))));
			}
			// awaitLog returns the log as read when n101 appeared, and that content is searched
			// for the other values.
			String log = ProcessSessions.awaitLog(Path.of("run/logs/Subscriber_Logger.log"), "k : " + kUnique + "n101 }");
			for (int i = 1; i <= 100; i++) {
				// The trailing " }" keeps n1 from matching n10 through n19 or n100, so each number
				// is checked for itself.
				assertTrue(log.contains("k : " + kUnique + "n" + i + " }"), "notification " + i);
			}
		} finally {
			nm_.removeSubscription(subscription);
			nm_.removeTopic(topic);
		}
	}

	/** A proxy refresh reaches the running Logger plug-in, which answers it and goes on logging notifications. */
	@Test
	void proxyRefreshLeavesTheLoggerDelivering() throws Exception
	{
		String topic = kUnique + "-proxy", subscription = kUnique + "-logproxy";
		Path log = Path.of("run/logs/Subscriber_Logger.log");
		nm_.addTopic(nm_.createTopic(topic, "logged"));
		try {
			IFMESubscription logger = nm_.createSubscription(subscription, "Logger", List.of(topic));
			logger.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "LOG_LEVEL", "High");
			nm_.addSubscription(logger);
			nm_.publishNotification(nm_.createNotification(topic, new HashMap<>(Map.of("k", kUnique + "before"))));
			ProcessSessions.awaitLog(log, "message { k : " + kUnique + "before }");
			// The refresh request carries no arguments and answers a boolean; the publish after it
			// must still reach the log.
			assertTrue(raw("SYS_RUNTIME_REFRESH_PROXY").getBoolean());
			nm_.publishNotification(nm_.createNotification(topic, new HashMap<>(Map.of("k", kUnique + "after"))));
			ProcessSessions.awaitLog(log, "message { k : " + kUnique + "after }");
		} finally {
			nm_.removeSubscription(subscription);
			nm_.removeTopic(topic);
		}
	}
}
