/*
 * Starts an embedded FTP server and an SSHD SFTP server on loopback inside a JUnit temporary
 * folder, opens admin sessions to the notifier and relayer, and runs the subscriber and FTPWatch
 * publisher plug-ins as child processes against them. Each test registers a subscriber or
 * publisher, adds subscriptions or publications whose data entries carry the server connection
 * settings, starts the plug-in, and polls its log for message codes. It then publishes a
 * notification or drops a file and waits for the result on disk or in the log. The servers and
 * sessions are static and shared by the whole class, while each test records what it registers so
 * cleanUp can undo it.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;

/**
 * The FTP and SFTP subscriber plug-ins and the FTPWatch publisher plug-in as processes, against an
 * FTP and an SFTP server started here. Each is registered as admin with the notifier or relayer
 * (config/fmeserver.properties ports) and started with its configuration file. Skipped when the
 * notifier or relayer does not listen.
 */
class FtpPluginProcessTest
{
	/**
	 * The timestamp suffix keeps subscriber, topic and publisher names apart from those of earlier
	 * runs against the same notifier and relayer; it is also written into every source file, so a
	 * landed copy can be matched to this run.
	 */
	private static final String kUnique = "ftp" + System.currentTimeMillis();
	private static final String kUser = "ftpuser", kPassword = "secret";
	private static Properties config_;
	/**
	 * Both sessions are opened in startServers and closed together in stopServers.
	 */
	private static IFMEServerSession notifierSession_, relayerSession_;
	private static IFMENotificationManager nm_;
	private static IFMERelayManager relay_;
	private static FtpServer ftp_;
	private static SshServer sftp_;
	/**
	 * A port found free in startServers; the FTP listener binds it, and every FTP subscription and
	 * FTPWatch publication is given it as its port.
	 */
	private static int ftpPort_;
	@TempDir
	static Path root_;
	private static Path ftpRoot_, sftpRoot_;
	/**
	 * Instance state: JUnit makes a new instance per test by default, so these lists hold only the
	 * current test's processes and names.
	 */
	private final List<Process> processes_ = new ArrayList<>();
	/**
	 * Each name is added here right after its add call, so a later failing assertion still leaves
	 * it for cleanUp to remove.
	 */
	private final List<String> subscriptions_ = new ArrayList<>(), topics_ = new ArrayList<>(), subscribers_ = new ArrayList<>(),
		publishers_ = new ArrayList<>();

	@BeforeAll
	static void startServers() throws Exception
	{
		config_ = new Properties();
		try (InputStream in = new FileInputStream("config/fmeserver.properties")) {
			config_.load(in);
		}
		// All four ports are checked before any session is opened or any server is started.
		for (String key : new String[] {"NOTIFIER_REQUEST_PORT", "NOTIFIER_REGISTRATION_PORT", "RELAYER_REQUEST_PORT", "RELAYER_REGISTRATION_PORT"}) {
			ProcessSessions.assumeListening(key, Integer.parseInt(config_.getProperty(key)));
		}
		notifierSession_ = ProcessSessions.admin(Integer.parseInt(config_.getProperty("NOTIFIER_REQUEST_PORT")));
		nm_ = notifierSession_.getNotificationManager();
		relayerSession_ = ProcessSessions.admin(Integer.parseInt(config_.getProperty("RELAYER_REQUEST_PORT")));
		relay_ = relayerSession_.getRelayManager();

		ftpRoot_ = Files.createDirectory(root_.resolve("ftp"));
		// The port is read from a socket bound to port 0 and closed again, because subscriptions
		// need a concrete port number before the server starts.
		try (ServerSocket free = new ServerSocket(0)) {
			ftpPort_ = free.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Binding to localhost matches the "localhost" host given in every subscription and
		// publication.
		listener.setServerAddress("localhost");
		listener.setPort(ftpPort_);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// With the clear-text encryptor the stored password is compared as given, so kPassword
		// logs in directly.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(kUser);
		user.setPassword(kPassword);
		user.setHomeDirectory(ftpRoot_.toString());
		// WritePermission lets the user create folders and store files, which the uploads into
		// drop/in and out/a need.
		user.setAuthorities(List.of(new WritePermission()));
		userManager.save(user);
		factory.setUserManager(userManager);
		ftp_ = factory.createServer();
		ftp_.start();

		sftpRoot_ = Files.createDirectory(root_.resolve("sftp"));
		sftp_ = SshServer.setUpDefaultServer();
		sftp_.setHost("localhost");
		// Port 0 lets SSHD choose a free port; the tests read it back with sftp_.getPort() after
		// start.
		sftp_.setPort(0);
		// The host key is generated into the temp folder; SFTP subscriptions set VERIFY_HOST_KEY
		// to No, so no known_hosts entry is needed for it.
		sftp_.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root_.resolve("hostkey.ser")));
		// Only kUser with kPassword is accepted, which is what makes a subscription with "wrong"
		// test as Invalid.
		sftp_.setPasswordAuthenticator((name, password, session) -> kUser.equals(name) && kPassword.equals(password));
		sftp_.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Every SFTP session is rooted at sftpRoot_, so the remote "/drop" is sftpRoot_/drop on
		// disk.
		sftp_.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot_));
		sftp_.start();
	}

	@AfterAll
	static void stopServers() throws Exception
	{
		if (ftp_ != null) {
			ftp_.stop();
		}
		if (sftp_ != null) {
			sftp_.stop(true);
		}
		if (notifierSession_ != null) {
			notifierSession_.close();
			relayerSession_.close();
		}
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		// Plug-in processes are stopped before their registrations are removed; each wait is
		// bounded at 10 seconds.
		for (Process process : processes_) {
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
		// Subscriptions are removed before topics and subscribers, since each subscription names
		// one topic and one subscriber.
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
		for (String name : publishers_) {
			try {
				// Both FTPWatch tests name their publication with the publisher name plus "-pub",
				// so the publication is derived here and removed before its publisher.
				relay_.removePublication(name + "-pub");
				relay_.removePublisher(name);
			} catch (FMEServerException e) {
				// removed; stopping its process needs the node agent
			}
		}
	}

	/**
	 * Adds the topic on its first use in this test, with topics_ acting as the set of topics
	 * already added. It then adds a subscription whose data comes as alternating key, value
	 * strings stored under FMESUBSCRIBERDATA. For example, ("HOST", "localhost", "PORT", "2121")
	 * sets two entries, and an odd count throws at data[i + 1].
	 */
	private IFMESubscription subscription(String name, String subscriber, String topic, String... data) throws Exception
	{
		if (!topics_.contains(topic)) {
			nm_.addTopic(nm_.createTopic(topic, "FTP plug-in test"));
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

	/** Starts the plug-in main + type with its own key and value pairs; returns its log file. */
	private Path start(String main, String type, String... keys) throws Exception
	{
		// Pairs become "key=value" lines: ("SUBSCRIBER_NAME", "x", "SUBSCRIBER_TOKEN", "") gives
		// "SUBSCRIBER_NAME=x" and "SUBSCRIBER_TOKEN=".
		String[] lines = new String[keys.length / 2];
		for (int i = 0; i < keys.length; i += 2) {
			lines[i / 2] = keys[i] + "=" + keys[i + 1];
		}
		// The class started is main followed by type, for example FMESubscriberPlugin plus "FTP"
		// gives COM.elrolix.fmeserver.notification.plugin.FMESubscriberPluginFTP.
		return ProcessSessions.startPlugin(processes_, root_, main + type, type, lines);
	}

	private Path startSubscriber(String type, String subscriber) throws Exception
	{
		return start("COM.elrolix.fmeserver.notification.plugin.FMESubscriberPlugin", type, "NOTIFIER_HOST_NAME", "localhost",
			"SUBSCRIBER_NAME", subscriber, "SUBSCRIBER_HOST", "localhost", "SUBSCRIBER_TOKEN", "");
	}

	/**
	 * Returns "" for a missing or unreadable file, so polling conditions can call it before the
	 * plug-in has written its log. ISO-8859-1 maps every byte to a character, so reading never
	 * fails on malformed input.
	 */
	private static String read(Path file)
	{
		try {
			return Files.exists(file) ? Files.readString(file, StandardCharsets.ISO_8859_1) : "";
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Polls up to 200 times at 100 ms, about 20 seconds, then asserts once more. The message is
	 * computed by the caller before polling, so a read(log) argument shows the log as it stood
	 * when the wait began.
	 */
	private static void await(BooleanSupplier condition, String what) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	private Path source(String name) throws IOException
	{
		// Writes a two-line CSV whose second line is kUnique; a name with a folder, such as
		// "ftpfolder/top.csv", needs that folder to exist already.
		return Files.writeString(root_.resolve(name), "city,Surrey\n" + kUnique + "\n");
	}

	/**
	 * The FTP subscriber uploads the subscription's local file into the remote folder, which it
	 * creates; a subscription with a wrong password fails its upload and its test, and lands nothing.
	 */
	@Test
	void ftpSubscriberUploads() throws Exception
	{
		String name = kUnique + "FTP", topic = kUnique + "-ftp";
		nm_.addSubscriber(nm_.createSubscriber(name, "FTP"));
		subscribers_.add(name);
		Path good = source("good.csv"), bad = source("bad.csv");
		// Shared settings; the two subscriptions differ only in password and source file.
		String[] common = {"HOST", "localhost", "PORT", String.valueOf(ftpPort_), "USERNAME", kUser, "ENCRYPTION", "FTP",
			"TRANSFER_TYPE", "Binary", "CONNECTION_TYPE", "Passive", "VERIFY_SSL", "Yes", "REMOTE_UPLOAD_DIRECTORY", "drop/in"};
		IFMESubscription ok = subscription(name + "-ok", name, topic, concat(common, "PASSWORD", kPassword, "LOCAL_SOURCE_PATH", good.toString()));
		IFMESubscription wrong = subscription(name + "-wrong", name, topic, concat(common, "PASSWORD", "wrong", "LOCAL_SOURCE_PATH", bad.toString()));
		Path log = startSubscriber("FTP", name);
		// Nothing is published until 803008 appears in the subscriber's log.
		await(() -> read(log).contains("803008"), read(log));

		nm_.publishNotification(nm_.createNotification(topic, Map.of("city", "Surrey")));
		// Resolved under ftpRoot_, the FTP user's home, where the relative REMOTE_UPLOAD_DIRECTORY
		// "drop/in" ends up.
		Path landed = ftpRoot_.resolve("drop/in/good.csv");
		await(() -> Files.exists(landed) && read(landed).contains(kUnique), read(log));
		await(() -> read(log).contains("803007"), read(log));
		// bad.csv is checked for only after good.csv has landed and 803007 is in the log.
		assertFalse(Files.exists(ftpRoot_.resolve("drop/in/bad.csv")));

		// Both subscriptions are tested through the notifier with the data stored above.
		assertEquals(IFMESubscriptionStatus.Type.Valid, nm_.testSubscription(ok).type());
		IFMESubscriptionStatus refused = nm_.testSubscription(wrong);
		assertEquals(IFMESubscriptionStatus.Type.Invalid, refused.type(), refused.getStatusMsg());
		assertTrue(refused.getStatusMsg().contains("801029"), refused.getStatusMsg());
	}

	/** A subscription saved without a port is left out at start-up; the other subscription of the subscriber still uploads. */
	@Test
	void ftpSubscriberSkipsSubscriptionWithoutPort() throws Exception
	{
		String name = kUnique + "FTPnoport", topic = kUnique + "-noport";
		nm_.addSubscriber(nm_.createSubscriber(name, "FTP"));
		subscribers_.add(name);
		String[] common = {"HOST", "localhost", "USERNAME", kUser, "PASSWORD", kPassword, "ENCRYPTION", "FTP", "TRANSFER_TYPE", "Binary",
			"CONNECTION_TYPE", "Passive", "VERIFY_SSL", "Yes", "REMOTE_UPLOAD_DIRECTORY", "kept", "LOCAL_SOURCE_PATH", source("kept.csv").toString()};
		// common has no PORT entry; only the "-ok" subscription appends it, and both upload
		// kept.csv into the same "kept" folder.
		subscription(name + "-noport", name, topic, common);
		subscription(name + "-ok", name, topic, concat(common, "PORT", String.valueOf(ftpPort_)));
		Path log = startSubscriber("FTP", name);
		await(() -> read(log).contains("803008"), read(log));

		nm_.publishNotification(nm_.createNotification(topic, Map.of("city", "Surrey")));
		Path landed = ftpRoot_.resolve("kept/kept.csv");
		await(() -> Files.exists(landed) && read(landed).contains(kUnique), read(log));
	}

	/**
	 * A local folder sent to a relative destination from the message (ftp_destpath "out/a") lands in
	 * that folder, its subfolder under it, with no doubled path.
	 */
	@Test
	void ftpSubscriberUploadsFolderToRelativeDestination() throws Exception
	{
		String name = kUnique + "FTPDir", topic = kUnique + "-ftpdir";
		nm_.addSubscriber(nm_.createSubscriber(name, "FTP"));
		subscribers_.add(name);
		Path folder = root_.resolve("ftpfolder");
		// createDirectories also makes ftpfolder itself, which both source files below need.
		Files.createDirectories(folder.resolve("sub"));
		source("ftpfolder/top.csv");
		source("ftpfolder/sub/inner.csv");
		subscription(name + "-ok", name, topic, "HOST", "localhost", "PORT", String.valueOf(ftpPort_), "USERNAME", kUser,
			"PASSWORD", kPassword, "ENCRYPTION", "FTP", "TRANSFER_TYPE", "Binary", "CONNECTION_TYPE", "Passive", "VERIFY_SSL", "Yes",
			"REMOTE_UPLOAD_DIRECTORY", "/", "LOCAL_SOURCE_PATH", folder.toString());
		Path log = startSubscriber("FTP", name);
		await(() -> read(log).contains("803008"), read(log));

		// The remote folder is "/" and the message adds ftp_destpath "out/a", so top.csv is
		// expected at out/a/top.csv and inner.csv at out/a/sub/inner.csv.
		nm_.publishNotification(nm_.createNotification(topic, Map.of("ftp_destpath", "out/a")));
		await(() -> Files.exists(ftpRoot_.resolve("out/a/top.csv")) && Files.exists(ftpRoot_.resolve("out/a/sub/inner.csv")), read(log));
	}

	/** The SFTP subscriber puts the local file into the remote folder; a wrong password fails the test. */
	@Test
	void sftpSubscriberUploads() throws Exception
	{
		String name = kUnique + "SFTP", topic = kUnique + "-sftp";
		nm_.addSubscriber(nm_.createSubscriber(name, "SFTP"));
		subscribers_.add(name);
		Path file = source("sent.csv");
		// VERIFY_HOST_KEY is No with an empty known-hosts file, since the server's host key is
		// generated by this class.
		String[] common = {"HOST", "localhost", "PORT", String.valueOf(sftp_.getPort()), "USERNAME", kUser,
			"REMOTE_UPLOAD_DIRECTORY", "/drop", "LOCAL_SOURCE_PATH", file.toString(), "KNOWN_HOSTS_FILE", "", "VERIFY_HOST_KEY", "No"};
		IFMESubscription ok = subscription(name + "-ok", name, topic, concat(common, "PASSWORD", kPassword));
		Path log = startSubscriber("SFTP", name);
		// The SFTP subscriber is waited on for 801005 rather than the FTP plug-in's 803008.
		await(() -> read(log).contains("801005"), read(log));

		nm_.publishNotification(nm_.createNotification(topic, Map.of("city", "Surrey")));
		Path landed = sftpRoot_.resolve("drop/sent.csv");
		await(() -> Files.exists(landed) && read(landed).contains(kUnique), read(log));

		assertEquals(IFMESubscriptionStatus.Type.Valid, nm_.testSubscription(ok).type());
		// This subscription is only tested, never added, so it is built here instead of through
		// subscription(), which would add it and record it for cleanUp.
		IFMESubscription wrong = nm_.createSubscription(name + "-wrong", name, List.of(topic));
		for (String[] pair : pairs(concat(common, "PASSWORD", "wrong"))) {
			wrong.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", pair[0], pair[1]);
		}
		IFMESubscriptionStatus refused = nm_.testSubscription(wrong);
		assertEquals(IFMESubscriptionStatus.Type.Invalid, refused.type(), refused.getStatusMsg());
	}

	/** A local folder sent to a relative destination ("put") lands in that folder, not in put/put. */
	@Test
	void sftpSubscriberUploadsFolderToRelativeDestination() throws Exception
	{
		String name = kUnique + "SFTPDir", topic = kUnique + "-sftpdir";
		nm_.addSubscriber(nm_.createSubscriber(name, "SFTP"));
		subscribers_.add(name);
		Path folder = Files.createDirectories(root_.resolve("sftpfolder"));
		source("sftpfolder/one.csv");
		subscription(name + "-ok", name, topic, "HOST", "localhost", "PORT", String.valueOf(sftp_.getPort()), "USERNAME", kUser,
			"PASSWORD", kPassword, "REMOTE_UPLOAD_DIRECTORY", "put", "LOCAL_SOURCE_PATH", folder.toString(), "KNOWN_HOSTS_FILE", "",
			"VERIFY_HOST_KEY", "No");
		Path log = startSubscriber("SFTP", name);
		await(() -> read(log).contains("801005"), read(log));

		nm_.publishNotification(nm_.createNotification(topic, Map.of("city", "Surrey")));
		// The relative "put" folder is expected at sftpRoot_/put, with the file directly inside
		// it.
		Path landed = sftpRoot_.resolve("put/one.csv");
		await(() -> Files.exists(landed) && read(landed).contains(kUnique), read(log));
	}

	/**
	 * The FTPWatch publisher logs in, takes a baseline of the watched folder and reports a file that
	 * lands there once its size holds; sending it on needs an internal session, so its log is read.
	 * A test with a wrong password is refused (801023).
	 */
	@Test
	void ftpWatchDetectsNewFile() throws Exception
	{
		String name = kUnique + "FTPWatch", topic = kUnique + "-watch";
		// The watched folder exists before the plug-in starts, so it is there for the plug-in's
		// first listing.
		Path watched = Files.createDirectories(ftpRoot_.resolve("watch"));
		nm_.addTopic(nm_.createTopic(topic, "FTP plug-in test"));
		topics_.add(topic);
		// Recorded before the add call, so cleanUp removes the publisher even when addPublisher
		// throws.
		publishers_.add(name);
		try {
			relay_.addPublisher(relay_.createPublisher(name, "localhost"));
		} catch (FMEServerException e) {
			// stored; starting the process needs the node agent
			assertTrue(relay_.publisherExists(name), e.getMessage());
		}
		// Alternating key, value pairs: index 6 is the FTPWATCH_PASSWORD key and index 7 its
		// value, which is later replaced with "wrong".
		String[] data = {"FTPWATCH_HOST", "localhost", "FTPWATCH_PORT", String.valueOf(ftpPort_), "FTPWATCH_USERNAME", kUser,
			"FTPWATCH_PASSWORD", kPassword, "FTPWATCH_ENCRYPTION", "FTP", "FTPWATCH_VERIFYSSL", "Yes", "FTPWATCH_RECURSIVE", "No",
			"FTPWATCH_CONNECTION", "Passive", "FTPWATCH_FILTER", "", "FTPWATCH_PATH", "watch", "FTPWATCH_INTERVAL", "1"};
		try {
			relay_.addPublication(publication(name + "-pub", name, topic, data));
		} catch (FMEServerException e) {
			// stored; starting the process needs the node agent
			assertTrue(relay_.publicationExists(name + "-pub"), e.getMessage());
		}
		// The class started is COM.elrolix.fmeserver.relay.plugin.FMEPublisherPluginFTPWatch, with
		// kUnique as its token.
		Path log = start("COM.elrolix.fmeserver.relay.plugin.FMEPublisherPlugin", "FTPWatch", "RELAYER_HOST_NAME", "localhost",
			"PUBLISHER_NAME", name, "PUBLISHER_HOST", "localhost", "PUBLISHER_TOKEN", kUnique);
		await(() -> read(log).contains("801020"), read(log));

		// The file is written only after 801020 is logged, so it is not present when the plug-in
		// first starts.
		Files.writeString(watched.resolve("new.csv"), "a,b\n");
		// The expected event names the path from the FTP user's home, /watch/new.csv.
		await(() -> read(log).contains("801009 [CREATE, /watch/new.csv]"), read(log));

		data[7] = "wrong";
		// The data array is changed in place; this "-test" publication is only tested, never
		// added.
		IFMEPublicationStatus refused = relay_.testPublication(publication(kUnique + "-test", name, topic, data));
		assertEquals(IFMEPublicationStatus.Type.Invalid, refused.type());
		assertTrue(refused.getStatusMsg().contains("801023"), refused.getStatusMsg());
	}

	/**
	 * A publication whose port is blank is skipped with a warning (801021) when the FTPWatch
	 * publisher starts; the plug-in stays up and watches its other publication.
	 */
	@Test
	void ftpWatchSkipsPublicationWithBlankPort() throws Exception
	{
		String name = kUnique + "FTPWatchPort", topic = kUnique + "-port";
		Files.createDirectories(ftpRoot_.resolve("port"));
		nm_.addTopic(nm_.createTopic(topic, "FTP plug-in test"));
		topics_.add(topic);
		publishers_.add(name);
		try {
			relay_.addPublisher(relay_.createPublisher(name, "localhost"));
		} catch (FMEServerException e) {
			// stored; starting the process needs the node agent
			assertTrue(relay_.publisherExists(name), e.getMessage());
		}
		String[] data = {"FTPWATCH_HOST", "localhost", "FTPWATCH_PORT", String.valueOf(ftpPort_), "FTPWATCH_USERNAME", kUser,
			"FTPWATCH_PASSWORD", kPassword, "FTPWATCH_ENCRYPTION", "FTP", "FTPWATCH_VERIFYSSL", "Yes", "FTPWATCH_RECURSIVE", "No",
			"FTPWATCH_CONNECTION", "Passive", "FTPWATCH_FILTER", "", "FTPWATCH_PATH", "port", "FTPWATCH_INTERVAL", "1"};
		// A copy of data whose index 3, the FTPWATCH_PORT value, is blank; the "-blank"
		// publication uses it and "-pub" keeps the real port.
		String[] blank = data.clone();
		blank[3] = "";
		try {
			for (String pub : List.of(name + "-blank", name + "-pub")) {
				try {
					relay_.addPublication(publication(pub, name, topic, pub.endsWith("-blank") ? blank : data));
				} catch (FMEServerException e) {
					// stored; starting the process needs the node agent
					assertTrue(relay_.publicationExists(pub), e.getMessage());
				}
			}
			// Started with its own name, "FTPWatchPort", instead of through start(), which would
			// pass "FTPWatch" as the name.
			Path log = ProcessSessions.startPlugin(processes_, root_, "COM.elrolix.fmeserver.relay.plugin.FMEPublisherPluginFTPWatch",
				"FTPWatchPort", "RELAYER_HOST_NAME=localhost", "PUBLISHER_NAME=" + name, "PUBLISHER_HOST=localhost",
				"PUBLISHER_TOKEN=" + kUnique);
			await(() -> read(log).contains("801021") && read(log).contains("801020"), read(log));
			// This is the only process started in this test, so index 0 is the FTPWatch plug-in.
			assertTrue(processes_.get(0).isAlive(), read(log));
		} finally {
			try {
				// The "-blank" publication does not follow the "-pub" naming that cleanUp derives,
				// so it is removed here.
				relay_.removePublication(name + "-blank");
			} catch (FMEServerException e) {
				// removed; stopping its process needs the node agent
			}
		}
	}

	/**
	 * Builds a publication without adding it, so callers can either add it or only test it; data
	 * pairs are stored under FMEPUBLISHERDATA.
	 */
	private static IFMEPublication publication(String name, String publisher, String topic, String... data)
	{
		IFMEPublication publication = relay_.createPublication(name, publisher, new ArrayList<>(List.of(topic)));
		for (String[] pair : pairs(data)) {
			publication.getPropertyAccessor().setProperty("FMEPUBLISHERDATA", pair[0], pair[1]);
		}
		return publication;
	}

	private static String[] concat(String[] first, String... more)
	{
		// Appends more after first, for example 18 settings plus "PASSWORD", "wrong" gives 20
		// entries with the password last.
		String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	private static List<String[]> pairs(String[] data)
	{
		List<String[]> pairs = new ArrayList<>();
		// Steps by two; an odd-length array throws at data[i + 1].
		for (int i = 0; i < data.length; i += 2) {
			pairs.add(new String[] {data[i], data[i + 1]});
		}
		return pairs;
	}
}
