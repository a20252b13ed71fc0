/*
 * Registers publishers and their publications with the relayer, starts each publisher plug-in as a
 * separate Java process through ProcessSessions.startPlugin, and waits until its log holds a ready
 * line before testing publications and triggering it. All publications share one topic, which
 * register creates on the notifier and stop removes at the end. Started processes and publisher
 * names are collected in static lists so that stop can destroy the processes and remove the
 * publishers and publications even when a test failed part way. The installed DirWatch test
 * instead relies on the node agent and the installed Logger, and the split-mail test runs the
 * Email processor directly with no process.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.fmeserver.plugin.email.EmailProcessor;
import COM.elrolix.fmeserver.plugin.email.ProcessedEmail;
import COM.elrolix.fmeserver.plugin.websocket.FMEWebSocketClient;
import COM.elrolix.utility.MessageLogger;

/**
 * The DirWatch, UDP, Email and WebSocket publisher plug-ins as processes: each is registered with the relayer
 * (7075/7076) as admin with a publication on a new topic, started with its configuration file, tested
 * through the relayer and triggered. Sending the notification on needs an internal session, which
 * cannot log in here, so the plug-in's own log shows how far the event got. Skipped when nothing
 * listens on 7075 and 7076.
 */
class PublisherPluginProcessTest
{
	/**
	 * The millisecond prefix keeps names unique across runs; start appends the plug-in type, as in
	 * the prefix followed by "DirWatch".
	 */
	private static final String kUnique = "ci" + System.currentTimeMillis();
	/** Held so the sessions, and the managers' channels, stay open for the whole class. */
	private static IFMEServerSession notifierSession_, relayerSession_;
	/**
	 * Every publication, including the test ones, names this single topic.
	 */
	private static final String kTopic = kUnique + "-pubtopic";
	private static IFMERelayManager relay_;
	private static IFMENotificationManager notifier_;
	/**
	 * Filled by start and emptied by nobody; stop walks both lists after the last test.
	 */
	private static final List<Process> processes_ = new ArrayList<>();
	private static final List<String> publishers_ = new ArrayList<>();
	@TempDir
	static Path tmp_;

	/**
	 * Returns false when the connection is refused or takes longer than one second.
	 */
	private static boolean listening(int port)
	{
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", port), 1000);
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@BeforeAll
	static void register() throws Exception
	{
		// The notifier on 7072 is checked too because register adds the shared topic there.
		if (!listening(7075) || !listening(7076) || !listening(7072)) {
			Assumptions.abort("no relayer listens on localhost:7075/7076");
		}
		relayerSession_ = ProcessSessions.admin(7075);
		relay_ = relayerSession_.getRelayManager();
		notifierSession_ = ProcessSessions.admin(7072);
		notifier_ = notifierSession_.getNotificationManager();
		notifier_.addTopic(notifier_.createTopic(kTopic, "publisher plug-in test"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Each process is asked to end with destroy; the call does not wait for it to exit.
		for (Process process : processes_) {
			process.destroy();
		}
		// relay_ is still null when register aborted before opening a session, and then nothing
		// was registered.
		if (relay_ == null) {
			return;
		}
		for (String publisher : publishers_) {
			// Removal failures are ignored, because a publisher or publication may never have been
			// stored.
			try {
				relay_.removePublication(publisher + "-pub");
			} catch (FMEServerException e) {
			}
			try {
				relay_.removePublisher(publisher);
			} catch (FMEServerException e) {
			}
		}
		notifier_.removeTopic(kTopic);
	}

	private static IFMEPublication publication(String name, String publisher, String... properties)
	{
		// The topic list is a mutable ArrayList holding only the shared topic.
		IFMEPublication publication = relay_.createPublication(name, publisher, new ArrayList<>(Arrays.asList(kTopic)));
		// Properties come as name/value pairs, so an odd count throws at i + 1.
		for (int i = 0; i < properties.length; i += 2) {
			publication.getPropertyAccessor().setProperty("FMEPUBLISHERDATA", properties[i], properties[i + 1]);
		}
		return publication;
	}

	/**
	 * Stores the publisher and its publication (the relayer then fails to start the process through a
	 * node agent, so the answers go unchecked), then starts the plug-in with its configuration file and
	 * waits until its log holds the given text. Returns the log.
	 */
	private static Path start(String type, String ready, String[] extraConfig, String... properties) throws Exception
	{
		String name = kUnique + type;
		// The name is recorded before any registration call, so stop tries to remove it even if
		// adding fails.
		publishers_.add(name);
		try {
			relay_.addPublisher(relay_.createPublisher(name, "localhost"));
		} catch (FMEServerException e) {
			// A failed add is accepted only when the publisher exists anyway, as after an earlier
			// attempt.
			assertTrue(relay_.publisherExists(name), e.getMessage());
		}
		try {
			relay_.addPublication(publication(name + "-pub", name, properties));
		} catch (FMEServerException e) {
			assertTrue(relay_.publicationExists(name + "-pub"), e.getMessage());
		}
		// copyOf pads the four fixed lines with nulls up to 4 + extraConfig.length, and arraycopy
		// fills those slots; with {"SMTP_PORT=p"} the plug-in gets five lines.
		String[] lines = Arrays.copyOf(new String[] {"RELAYER_HOST_NAME=localhost", "PUBLISHER_NAME=" + name,
			"PUBLISHER_HOST=localhost", "PUBLISHER_TOKEN=" + kUnique}, 4 + extraConfig.length);
		System.arraycopy(extraConfig, 0, lines, 4, extraConfig.length);
		// The main class is the fixed prefix plus the type, so "DirWatch" runs
		// FMEPublisherPluginDirWatch, logging to tmp_/DirWatch.log.
		Path log = ProcessSessions.startPlugin(processes_, tmp_, "COM.elrolix.fmeserver.relay.plugin.FMEPublisherPlugin" + type, type, lines);
		ProcessSessions.awaitLog(log, ready);
		return log;
	}

	/** A test through the relayer reaches the running plug-in, which checks the publication. */
	private static IFMEPublicationStatus test(String type, String... properties) throws Exception
	{
		// The test publication names the publisher start registered for the type, so start must
		// have run for that type first.
		return relay_.testPublication(publication(kUnique + "-test", kUnique + type, properties));
	}

	/**
	 * The DirWatch publisher the post-install step adds: adding a publication answers success and the relayer
	 * starts the plug-in through the node agent; a new file becomes a notification on the topic, which the
	 * installed Logger subscriber logs in run/logs.
	 */
	@Test
	void installedDirWatchRunsThroughTheNodeAgent() throws Exception
	{
		Path watched = Files.createDirectory(tmp_.resolve("installed"));
		String publication = kUnique + "-installed", subscription = kUnique + "-logged";
		IFMESubscription logged = notifier_.createSubscription(subscription, "Logger", List.of(kTopic));
		logged.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "LOG_LEVEL", "High");
		notifier_.addSubscription(logged);
		try {
			// Added to the installed DirWatch publisher instead of one this class registers, with
			// a one-second poll.
			relay_.addPublication(publication(publication, "DirWatch", "DIRWATCH_PATH", watched.toString(), "DIRWATCH_POLLINTERVAL", "1"));
			// The 801004 line naming the folder shows the plug-in is watching it before the file
			// is written.
			ProcessSessions.awaitLog(Path.of("run/logs/Publisher_DirWatch.log"), "801004 : 801004 [" + watched);
			Files.writeString(watched.resolve(kUnique + ".txt"), "a,b\n");
			ProcessSessions.awaitLog(Path.of("run/logs/Subscriber_Logger.log"), kUnique + ".txt");
		} finally {
			if (relay_.publicationExists(publication)) {
				relay_.removePublication(publication);
			}
			notifier_.removeSubscription(subscription);
		}
	}

	@Test
	void dirWatch() throws Exception
	{
		File watched = Files.createDirectory(tmp_.resolve("watched")).toFile();
		Path log = start("DirWatch", "801004 : 801004 [" + watched, new String[0],
			"DIRWATCH_PATH", watched.getPath(), "DIRWATCH_POLLINTERVAL", "1");
		assertEquals(IFMEPublicationStatus.Type.Valid, test("DirWatch", "DIRWATCH_PATH", watched.getPath()).type());
		// A folder that does not exist makes the plug-in answer Invalid, not success, with 801008
		// in its message.
		IFMEPublicationStatus missing = test("DirWatch", "DIRWATCH_PATH", tmp_.resolve("missing").toString());
		assertEquals(IFMEPublicationStatus.Type.Invalid, missing.type());
		assertFalse(missing.isSuccess());
		assertTrue(missing.getStatusMsg().contains("801008"), missing.getStatusMsg());

		Files.writeString(watched.toPath().resolve("data.txt"), "a,b\n");
		// The plug-in logs a CREATE event with the new file's full path.
		ProcessSessions.awaitLog(log, "801006 : 801006 [CREATE, " + watched.toPath().resolve("data.txt") + "]");
	}

	@Test
	void udp() throws Exception
	{
		int port;
		// The port is taken from a socket that is closed at once, so it is free when handed to the
		// plug-in.
		try (DatagramSocket free = new DatagramSocket()) {
			port = free.getLocalPort();
		}
		start("UDP", "801005 : 801005 [" + port + "]", new String[0], "UDP_PORT", String.valueOf(port));
		// A BindException here shows the plug-in now holds the port.
		assertThrows(java.net.BindException.class, () -> new DatagramSocket(port).close());
		IFMEPublicationStatus own = relay_.testPublication(publication(kUnique + "UDP-pub", kUnique + "UDP", "UDP_PORT", String.valueOf(port)));
		// Testing on the port the running plug-in already holds still answers Valid.
		assertEquals(IFMEPublicationStatus.Type.Valid, own.type(), own.getStatusMsg());
		IFMEPublicationStatus wrong = test("UDP", "UDP_PORT", "port");
		assertEquals(IFMEPublicationStatus.Type.Invalid, wrong.type());
		// A non-numeric port reaches the answer as a NumberFormatException, and -1 is refused as
		// well.
		assertTrue(wrong.getStatusMsg().contains("NumberFormatException"), wrong.getStatusMsg());
		assertEquals(IFMEPublicationStatus.Type.Invalid, test("UDP", "UDP_PORT", "-1").type());
		int other;
		try (DatagramSocket free = new DatagramSocket()) {
			other = free.getLocalPort();
		}
		assertEquals(IFMEPublicationStatus.Type.Valid, test("UDP", "UDP_PORT", String.valueOf(other)).type());
	}

	@Test
	void email() throws Exception
	{
		int port;
		// A ServerSocket on port 0 yields a free TCP port, which the plug-in gets as its SMTP_PORT
		// line.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String user = kUnique.toLowerCase() + "jobs";
		Path log = start("Email", "801004 : 801004 [" + user + "]", new String[] {"SMTP_PORT=" + port}, "EMAIL_USER", user);
		Properties props = new Properties();
		props.put("mail.smtp.host", "localhost");
		props.put("mail.smtp.port", String.valueOf(port));
		Session mail = Session.getInstance(props);
		MimeMessage message = new MimeMessage(mail);
		message.setFrom(new InternetAddress("sender@example.org"));
		message.setSubject("pubtest " + kUnique);
		message.setText("hello");

		message.setRecipient(Message.RecipientType.TO, new InternetAddress("nobody@localhost"));
		// Mail to an address other than the watched user is refused, so the send throws and the
		// plug-in logs 801010 with that address.
		assertThrows(SendFailedException.class, () -> Transport.send(message));
		ProcessSessions.awaitLog(log, "801010 : 801010 [nobody@localhost]");

		message.setRecipient(Message.RecipientType.TO, new InternetAddress(user + "@localhost"));
		Transport.send(message);
		// Mail to the user is accepted and logged with its subject and a count of 0.
		ProcessSessions.awaitLog(log, "801018 : 801018 [pubtest " + kUnique + ", 0]");
	}

	/**
	 * A received mail whose body text is split around an attachment, with two attachments of the same
	 * name: the processor the Email and IMAP publishers use keeps both texts and writes both files.
	 */
	@Test
	void emailKeepsEveryBodyPartAndSameNamedAttachment() throws Exception
	{
		MimeMultipart parts = new MimeMultipart();
		// Each row is text and a file name; null marks a body part, so body text alternates with
		// two attachments both named data.csv.
		String[][] pieces = {{"first part. ", null}, {"a,b", "data.csv"}, {"second part.", null}, {"c,d", "data.csv"}};
		for (String[] piece : pieces) {
			MimeBodyPart part = new MimeBodyPart();
			part.setText(piece[0]);
			if (piece[1] != null) {
				part.setFileName(piece[1]);
				part.setDisposition(Part.ATTACHMENT);
			}
			parts.addBodyPart(part);
		}
		Session mail = Session.getInstance(new Properties());
		MimeMessage sent = new MimeMessage(mail);
		sent.setSubject("split " + kUnique);
		sent.setContent(parts);
		// saveChanges sets the multipart headers before the message is serialised, and the bytes
		// are parsed back below as a received mail.
		sent.saveChanges();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		sent.writeTo(bytes);

		ProcessedEmail email = new EmailProcessor(new MimeMessage(mail, new ByteArrayInputStream(bytes.toByteArray())),
			Files.createDirectory(tmp_.resolve("split")), "split").process();
		// Both body parts are joined into one value, in order, even though an attachment separates
		// them.
		assertEquals(List.of("first part. second part."), new ArrayList<>(email.contents.values()));
		List<String> files = new ArrayList<>();
		// Attachments are file paths; reading both in order shows the second data.csv did not
		// overwrite the first.
		for (String attachment : email.attachments) {
			files.add(Files.readString(Path.of(attachment)));
		}
		assertEquals(List.of("a,b", "c,d"), files);
	}

	@Test
	void webSocket() throws Exception
	{
		// Skips only this test when no WebSocket server is on 7078.
		Assumptions.assumeTrue(listening(7078), "no WebSocket server listens on localhost:7078");
		String url = "ws://localhost:7078/", stream = kUnique + "-stream";
		Path log = start("WebSocket", "801004 : 801004 [" + stream + ", " + url + "]", new String[0],
			"WS_URL", url, "WS_STREAM_ID", stream);
		assertEquals(IFMEPublicationStatus.Type.Valid, test("WebSocket", "WS_URL", url, "WS_STREAM_ID", stream).type());
		// Without WS_STREAM_ID the same URL answers Invalid.
		assertEquals(IFMEPublicationStatus.Type.Invalid, test("WebSocket", "WS_URL", url).type());

		MessageLogger logger = new MessageLogger(null, "fmeserver", Locale.ENGLISH, null);
		// The client is closed by try-with-resources after the plug-in has logged the message.
		try (FMEWebSocketClient sender = new FMEWebSocketClient(logger, new URI(url), stream)) {
			sender.open();
			sender.send("hello " + kUnique);
			// 803008 with the sent text shows the plug-in received the message on its stream.
			ProcessSessions.awaitLog(log, "803008 : 803008 [hello " + kUnique + "]");
		}
	}
}
