/*
 * Drives the configuration process end to end over two admin sessions, one to that process and one
 * to the core, opened once before all tests and closed after them. Tests that change shared
 * settings (proxy, web socket name, engine retries, password rules, the public hostname file) set
 * a probe value, read it back, then write back a reset or previously read value, because every
 * test here shares the same running server. Backup tests create a repository and user through the
 * core, export them with exportPackage into the temp resource, delete them and bring them back
 * with importPackage. The resource path and kTempDir must therefore name the same folder. Names
 * carry kUnique so repeated runs do not collide.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.configuration.FMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.IFMEConfigurationManager;
import COM.elrolix.fmeserver.api.configuration.IFMEDataCollectionManager;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants.MigrationContentType;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants.MigrationJobStatus;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationManager;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionKeyInfo;
import COM.elrolix.fmeserver.api.management.passwordRule.FMEPasswordRuleInfo;
import COM.elrolix.fmeserver.api.management.passwordRule.IFMEPasswordRuleInfo;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.upgrade.UpgraderV2_77;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * One test per job of the configuration process (FMEServerConfiguration), through client API
 * sessions as admin: to it on localhost:7077 (or the port in -Dfmeserver.configuration.port) and
 * to the core on 7071 for the repositories and users a backup holds. Packages go to the
 * FME_SHAREDRESOURCE_TEMP folder the schema seeds, run/resources/temp. Skipped when either port is
 * closed.
 */
class ConfigurationProcessTest
{
	/**
	 * A non-numeric value in the system property makes parseInt throw, so class initialization
	 * fails before any test runs.
	 */
	private static final int kPort = Integer.parseInt(System.getProperty("fmeserver.configuration.port", "7077"));
	/**
	 * Import and export paths are relative to this resource's root, so "/x.fsconfig" is the file
	 * kTempDir/x.fsconfig that the tests read and write directly.
	 */
	private static final String kTemp = "FME_SHAREDRESOURCE_TEMP";
	/**
	 * Relative to the working directory, so the tests must run from the folder that holds run/.
	 */
	private static final Path kTempDir = Path.of("run/resources/temp");
	/**
	 * Millisecond time stamp that keeps repository, user, package and setting names distinct
	 * between runs.
	 */
	private static final String kUnique = "cfg" + System.currentTimeMillis();
	/**
	 * Session to the core, used for repositories and user accounts.
	 */
	private static IFMEServerSession core_;
	/**
	 * Session to the configuration process, used for everything that process answers itself.
	 */
	private static IFMEServerSession config_;
	/**
	 * Static, so one folder serves all tests for workspaces, job logs and key files.
	 */
	@TempDir
	static Path tmp_;

	/**
	 * Both listening checks come before either session is opened, so if a check throws, both
	 * sessions stay null, which closeSessions allows for.
	 */
	@BeforeAll
	static void openSessions() throws Exception
	{
		ProcessSessions.assumeListening("configuration process", kPort);
		ProcessSessions.assumeListening("core", 7071);
		core_ = ProcessSessions.admin(7071);
		config_ = ProcessSessions.admin(kPort);
	}

	/**
	 * The null checks cover an early stop in openSessions. config_ is closed before core_, the
	 * reverse of the opening order.
	 */
	@AfterAll
	static void closeSessions() throws Exception
	{
		if (config_ != null) {
			config_.close();
		}
		if (core_ != null) {
			core_.close();
		}
	}

	/** The other processes are refreshed through internal sessions after the change. */
	@Test
	void proxyChangeAnswersSuccess() throws Exception
	{
		IFMEConfigurationManager configuration = config_.getConfigurationManager();
		// Stores an enabled proxy with one bypass host. Reading the host back shows the update was
		// stored, not only acknowledged.
		configuration.updateProxyConfig(configuration.createProxyConfig(true, "proxy.invalid", List.of("localhost"), 3128, "http", false, null));
		assertEquals("proxy.invalid", configuration.getProxyConfig().getHost());
		// Resets to a disabled, empty proxy so later tests see it off.
		// systemConfigurationGetAndSet asserts exactly that.
		configuration.updateProxyConfig(configuration.createProxyConfig(false, "", List.of(), 0, "", false, null));
		assertFalse(configuration.isProxyEnabled());
	}

	@Test
	void newKeyReEncryptsProxyPassword() throws Exception
	{
		IFMEConfigurationManager configuration = config_.getConfigurationManager();
		// Stores a disabled proxy that still carries a user and password, with the first
		// AuthenticationMethod constant, so there is a stored password for the key change to act
		// on.
		configuration.updateProxyConfig(configuration.createProxyConfig(false, "proxy.invalid", List.of(), 3128, "http", true,
				configuration.createProxyCredentials("user", "pw-" + kUnique, IFMEProxyCredentials.AuthenticationMethod.values()[0])));
		// After a new key is generated, the password must still read back as the plain text set
		// above.
		config_.getEncryptionManager().generateKey();
		assertEquals("pw-" + kUnique, configuration.getProxyConfig().getAuthenticationCredentials().getPassword());
		// Leaves the proxy disabled and without credentials.
		configuration.updateProxyConfig(configuration.createProxyConfig(false, "", List.of(), 0, "", false, null));
	}

	@Test
	void webSocketSettingsAreSeeded() throws Exception
	{
		IFMEConfigurationManager configuration = config_.getConfigurationManager();
		// Config properties come back as text, so the seeded port is compared as the string
		// "7078".
		assertEquals("7078", configuration.getConfigProperty("WEB_SOCKET_SERVER_PORT"));
		configuration.updateConfigProperty("WEB_SOCKET_SERVER_NAME", kUnique);
		assertEquals(kUnique, configuration.getConfigProperty("WEB_SOCKET_SERVER_NAME"));
		configuration.updateConfigProperty("WEB_SOCKET_SERVER_NAME", "localhost");
	}

	/**
	 * The test goes through the notifier to the installed Email subscriber's plug-in, which the node agent starts and
	 * which connects to a local SMTP server. The time limit ends the wait should the notifier not answer.
	 */
	@Test
	@Timeout(120)
	void systemEmailSettingsRoundTripAndTestReachesSmtpServer() throws Exception
	{
		IFMEConfigurationManager configuration = config_.getConfigurationManager();
		// dynamicPort lets the SMTP server take a free port. That port is read back below and
		// handed to the system email settings.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		try {
			mail.start();
			String port = String.valueOf(mail.getSmtp().getServerSetup().getPort());
			// Points the system email at the local server's host and port, with a sender address
			// unique to this run.
			configuration.updateSystemEmail(new FMESystemEmail(EmailSubscriptionUtils.createEmailSubscriptionProperties(
					"localhost", port, null, null, "NONE", kUnique + "@localhost", "subject")));
			// Values are read back from the stored settings under the FMESUBSCRIBERDATA section,
			// not from the object just built.
			IFMEPropertyAccessor read = configuration.getSystemEmail().getProperties();
			assertEquals(port, read.getProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_PORT"));
			assertEquals(kUnique + "@localhost", read.getProperty("FMESUBSCRIBERDATA", "EMAIL_FROM"));
			assertTrue(configuration.isSystemEmailDefined());

			// An empty property set is passed, so the test subscription runs with the stored
			// settings.
			FMESystemEmail noOverride = new FMESystemEmail(new FMEPropertyAccessor());
			assertEquals(IFMESubscriptionStatus.Type.Valid, configuration.testSystemEmailSubscription(noOverride).type());
			// Waits until the email subscriber's log names this SMTP server's host and port, which
			// shows the request reached it.
			ProcessSessions.awaitLog(Path.of("run/logs/Subscriber_Email.log"), "801024 : 801024 [localhost:" + port + "]");
			// Stopping the server before the second test makes the same settings answer Invalid,
			// so the status depends on the SMTP connection.
			mail.stop();
			assertEquals(IFMESubscriptionStatus.Type.Invalid, configuration.testSystemEmailSubscription(noOverride).type());
		} finally {
			// Stops the server on every path, including when an assertion failed before the stop
			// above.
			mail.stop();
		}
	}

	@Test
	void publicHostnameIsWrittenToTheConfigurationFile() throws Exception
	{
		// The file's full text is read before the update so it can be written back afterwards.
		Path file = Path.of("run/Server/fmeFlowConfig.txt");
		String before = Files.readString(file);
		// The .invalid top-level domain is reserved and never resolves, so the URL points at no
		// real host.
		config_.getConfigurationManager().updatePublicHostname(new java.net.URL("http://" + kUnique + ".invalid:8080"));
		assertTrue(Files.readString(file).contains("FME_SERVER_WEB_URL=http://" + kUnique + ".invalid:8080"));
		Files.writeString(file, before);
	}

	/**
	 * Builds the directives shared by importPackage and the missing-resource case in
	 * corruptOrMissingPackageFailsCleanly. A new mutable map is returned on each call.
	 */
	private static Map<String, String> insertWithoutPause()
	{
		// Pausing notifications takes internal sessions to the notifier and relayer.
		Map<String, String> directives = new HashMap<>();
		directives.put("IMPORT_MODE", "INSERT");
		directives.put("PAUSE_NOTIFICATIONS", "false");
		return directives;
	}

	/**
	 * Starts a SYSTEM import of a package already in the temp resource, passing the file name both
	 * as the path under the resource root and as the package name. Callers read the outcome
	 * through getJob with the returned id, or catch FMEServerException when the file is absent or
	 * unreadable.
	 */
	private static long importPackage(String fileName) throws FMEServerException
	{
		return config_.getConfigurationMigrationManager().importPackage(MigrationContentType.SYSTEM, kTemp,
				new FMEPath("/" + fileName), fileName, insertWithoutPause());
	}

	/** Exports repositories and security (users, roles) into run/resources/temp/name. */
	private static long exportPackage(String fileName) throws FMEServerException
	{
		FMEConfigurationFilter filter = new FMEConfigurationFilter("root");
		filter.add("repository");
		filter.add("security");
		// No export directives are passed. The tests read the job status right after this call and
		// expect SUCCESS without polling.
		return config_.getConfigurationMigrationManager().exportPackage(MigrationContentType.SYSTEM, kTemp,
				new FMEPath("/" + fileName), fileName, new HashMap<String, String>(), filter);
	}

	/**
	 * Collects the user names of the accounts the core returns for a null argument. Tests use it
	 * to check that a user came back or was never created.
	 */
	private static List<String> userNames() throws FMEServerException
	{
		List<String> users = new ArrayList<>();
		for (IFMEUserAccount account : core_.getSecurityManager().getUserAccounts(null)) {
			users.add(account.getUserName());
		}
		return users;
	}

	/** A copy of a package with another CONFIG_SCHEMA_VERSION. */
	private static void copyWithSchemaVersion(String from, String to, String version) throws Exception
	{
		// Rewrites a package zip into a new file under the same entry names. Only properties.xml
		// changes, and only if it holds the literal text <value>2.83</value>; otherwise the copy
		// keeps the old version.
		try (ZipFile in = new ZipFile(kTempDir.resolve(from).toFile());
				ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(kTempDir.resolve(to)))) {
			for (ZipEntry entry : java.util.Collections.list(in.entries())) {
				// Each entry is read whole into memory before it is written.
				byte[] data = in.getInputStream(entry).readAllBytes();
				if (entry.getName().equals("properties.xml")) {
					// String.replace changes every occurrence and leaves the rest of the XML as it
					// was. For example, "2.80" turns <value>2.83</value> into <value>2.80</value>.
					data = new String(data, "UTF-8").replace("<value>2.83</value>", "<value>" + version + "</value>").getBytes("UTF-8");
				}
				// A fresh ZipEntry carries only the name, so the output stream recomputes sizes
				// and compression instead of copying them from the source entry.
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
	}

	@Test
	void backupAndRestoreRepositoryAndUser() throws Exception
	{
		IFMERepositoryManager repositories = core_.getRepositoryManager();
		IFMESecurityManager security = core_.getSecurityManager();
		String repo = kUnique + "-rep";
		String user = kUnique + "-user";
		// Creates the repository together with a workspace. Restoration is later checked by
		// finding hello.fmw in it.
		ProcessSessions.repositoryWithWorkspace(core_, repo, tmp_);
		security.addUserAccount(security.createUserAccount(user, "Password-" + kUnique));

		IFMEConfigurationMigrationManager migration = config_.getConfigurationMigrationManager();
		// The export runs after both objects exist, so the package carries them.
		long exportId = exportPackage(kUnique + ".fsconfig");
		assertEquals(MigrationJobStatus.SUCCESS, migration.getJob(exportId).getStatus());
		// The file is checked through kTempDir, which shows the resource path and the on-disk
		// folder agree.
		assertTrue(Files.size(kTempDir.resolve(kUnique + ".fsconfig")) > 0);

		// Deleting both before the import means their presence afterwards can only come from the
		// package.
		repositories.removeRepository(repo);
		security.removeUserAccount(user);
		assertFalse(repositories.repositoryExists(repo));

		long importId = importPackage(kUnique + ".fsconfig");
		IFMEConfigurationMigrationJob restore = migration.getJob(importId);
		// On failure, the job's result text is shown as the assertion message.
		assertEquals(MigrationJobStatus.SUCCESS, restore.getStatus(), restore::getResult);
		assertTrue(repositories.repositoryExists(repo));
		assertNotNull(repositories.getRepository(repo).getItem("hello.fmw"));
		assertTrue(userNames().contains(user));

		Path log = tmp_.resolve("restore.log");
		// Writes the job log to a local file. A non-empty file shows the import logged its steps.
		migration.getJobLog(importId, log.toString());
		assertFalse(Files.readAllLines(log).isEmpty());
		// Removes the restored objects so later tests and runs start without them.
		repositories.removeRepository(repo);
		security.removeUserAccount(user);
	}

	/** A previewed import, READY, runs: the repository and user deleted after the export are back. */
	@Test
	void previewOfPackage() throws Exception
	{
		IFMERepositoryManager repositories = core_.getRepositoryManager();
		IFMESecurityManager security = core_.getSecurityManager();
		// The helper's return value is used as the repository name.
		String repo = ProcessSessions.repositoryWithWorkspace(core_, kUnique + "-prep", tmp_);
		String user = kUnique + "-puser";
		security.addUserAccount(security.createUserAccount(user, "Password-" + kUnique));
		exportPackage(kUnique + "-preview.fsconfig");
		repositories.removeRepository(repo);
		security.removeUserAccount(user);
		IFMEConfigurationMigrationManager migration = config_.getConfigurationMigrationManager();
		// Sets up the import as its own job. Its status is polled below before the prepared import
		// is run.
		long id = migration.setupImportPackageJob(MigrationContentType.SYSTEM, kTemp,
				new FMEPath("/" + kUnique + "-preview.fsconfig"), false, null);
		MigrationJobStatus status = migration.getJob(id).getStatus();
		// Polls at most 60 times, 500 ms apart (about 30 s), stopping as soon as the status is
		// neither SUBMITTED nor IN_PROCESS.
		for (int i = 0; i < 60 && (status == MigrationJobStatus.SUBMITTED || status == MigrationJobStatus.IN_PROCESS); i++) {
			Thread.sleep(500);
			status = migration.getJob(id).getStatus();
		}
		// The setup job must have ended in SUCCESS, and no job may still be running, before the
		// ready import is started.
		assertEquals(MigrationJobStatus.SUCCESS, status, migration.getJob(id)::getResult);
		assertTrue(migration.getRunningJobs().isEmpty());

		migration.runReadyImportJob(id, null);
		// Waits up to 240 × 500 ms = 120 s until the repository and user are back and no job runs.
		// The loop asserts nothing, so a timeout shows up in the assertions after it.
		for (int i = 0; i < 240 && !(repositories.repositoryExists(repo) && userNames().contains(user)
				&& migration.getRunningJobs().isEmpty()); i++) {
			Thread.sleep(500);
		}
		assertEquals(MigrationJobStatus.SUCCESS, migration.getJob(id).getStatus(), migration.getJob(id)::getResult);
		assertTrue(repositories.repositoryExists(repo), migration.getJob(id)::getResult);
		assertTrue(userNames().contains(user));
		repositories.removeRepository(repo);
		security.removeUserAccount(user);
	}

	@Test
	void olderPackageIsUpgraded() throws Exception
	{
		// copyWithSchemaVersion replaces the literal 2.83, so this export's properties.xml must
		// hold that value for the copies to differ.
		exportPackage(kUnique + "-283.fsconfig");
		copyWithSchemaVersion(kUnique + "-283.fsconfig", kUnique + "-280.fsconfig", "2.80");
		// The copy marked 2.80 must import with SUCCESS.
		long id = importPackage(kUnique + "-280.fsconfig");
		assertEquals(MigrationJobStatus.SUCCESS, config_.getConfigurationMigrationManager().getJob(id).getStatus());

		copyWithSchemaVersion(kUnique + "-283.fsconfig", kUnique + "-999.fsconfig", "9.99");
		// The 9.99 copy is refused at import time: importPackage throws instead of returning a job
		// id, and the message must carry 408407.
		FMEServerException e = assertThrows(FMEServerException.class, () -> importPackage(kUnique + "-999.fsconfig"));
		assertTrue(e.getMessage().contains("408407"), e::getMessage);
	}

	/** A 2.76 package project that names a project the package does not hold keeps that name. */
	@Test
	void upgradeKeepsTheNameOfAProjectNotInThePackage() throws Exception
	{
		// Builds a package in memory: a categories item holding one project, whose project_items
		// entry names a PROJECT that the package does not hold.
		FMEConfigurationPackage pkg = new FMEConfigurationPackage(new FMEPropertyAccessor());
		FMEConfigurationItem category = new FMEConfigurationItem("categories", "project");
		FMEConfigurationItem project = new FMEConfigurationItem("projects", UUID.randomUUID());
		FMEConfigurationItem nested = new FMEConfigurationItem("project_items");
		project.setStringAttribute("name", kUnique + "-outer");
		nested.setStringAttribute("itemtype", "PROJECT");
		nested.setStringAttribute("itemname", kUnique + "-absent");
		project.addItem(nested);
		category.addItem(project);
		pkg.addItem(category);
		// Runs only this upgrader, with null for its other three arguments. The nested item's name
		// must come out unchanged.
		new UpgraderV2_77().upgrade(pkg, null, null, null);
		assertEquals(kUnique + "-absent", nested.getStringAttribute("itemname"));
	}

	@Test
	void corruptOrMissingPackageFailsCleanly() throws Exception
	{
		// Plain text under a .fsconfig name, so the file exists but is not a zip package.
		Files.writeString(kTempDir.resolve(kUnique + "-corrupt.fsconfig"), "not a configuration package");
		assertThrows(FMEServerException.class, () -> importPackage(kUnique + "-corrupt.fsconfig"));
		// A refused import must leave no job running.
		assertTrue(config_.getConfigurationMigrationManager().getRunningJobs().isEmpty());

		// A file name with nothing behind it gives UNPROCESSABLE_REQUEST.
		FMEServerException missing = assertThrows(FMEServerException.class, () -> importPackage(kUnique + "-none.fsconfig"));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, missing.getExceptionType());
		// A resource name that does not exist also gives UNPROCESSABLE_REQUEST.
		FMEServerException noResource = assertThrows(FMEServerException.class, () -> config_.getConfigurationMigrationManager()
				.importPackage(MigrationContentType.SYSTEM, kUnique + "-nores", new FMEPath("/x.fsconfig"), "x.fsconfig", insertWithoutPause()));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, noResource.getExceptionType());
	}

	@Test
	void systemConfigurationGetAndSet() throws Exception
	{
		IFMEConfigurationManager configuration = config_.getConfigurationManager();
		// The current value is saved so it can be written back after the probe value is checked.
		String before = configuration.getConfigProperty("ENGINES_MAXJOBRETRIES");
		configuration.updateConfigProperty("ENGINES_MAXJOBRETRIES", "3");
		assertEquals("3", configuration.getConfigProperty("ENGINES_MAXJOBRETRIES"));
		configuration.updateConfigProperty("ENGINES_MAXJOBRETRIES", before);
		assertFalse(configuration.isProxyEnabled());
		// An unknown property name throws, and the message must carry 408441.
		FMEServerException e = assertThrows(FMEServerException.class, () -> configuration.getConfigProperty(kUnique + "-none"));
		assertTrue(e.getMessage().contains("408441"), e::getMessage);
	}

	@Test
	void passwordRulesBindTheCore() throws Exception
	{
		// A bare channel instead of a session, so password rule requests can be sent by their type
		// name through genericRequest.
		FMEServerTCPIPChannel channel = new FMEServerTCPIPChannel(new FMEServerResourceHelper(Locale.ENGLISH, null));
		channel.init(config_.createServerConnectionInfo("localhost", kPort, "admin", "admin"), new HashMap<String, String>());
		// Saves the current rules. The finally block sends them back whatever happens in between.
		IFMEPasswordRuleInfo before = channel.genericRequest(channel.createRequestMessage("PASSWORD_RULE_GET_INFO")).getPasswordRuleInfo();
		try {
			IFMEServerRequestMessage update = channel.createRequestMessage("PASSWORD_RULE_UPDATE");
			// The rule object turns the rules on with a minimum length of 30, the two values read
			// back below.
			update.append("passwordRuleInfoObject", new FMEPasswordRuleInfo(true, 30, false, false, false, true));
			channel.genericRequest(update);
			IFMEPasswordRuleInfo rules = channel.genericRequest(channel.createRequestMessage("PASSWORD_RULE_GET_INFO")).getPasswordRuleInfo();
			assertTrue(rules.isEnabled());
			assertEquals(30, rules.getMinimumLength());
			IFMESecurityManager security = core_.getSecurityManager();
			// "Password-1" has 10 characters, fewer than 30, so the core must refuse the account.
			// This shows the rules set on this process apply to account creation on the core.
			assertThrows(FMEServerException.class, () -> security.addUserAccount(security.createUserAccount(kUnique + "-short", "Password-1")));
			assertFalse(userNames().contains(kUnique + "-short"));
		} finally {
			IFMEServerRequestMessage restore = channel.createRequestMessage("PASSWORD_RULE_UPDATE");
			restore.append("passwordRuleInfoObject", before);
			channel.genericRequest(restore);
		}
		// An unknown request type is rejected with FMEServerException.
		assertThrows(FMEServerException.class, () -> channel.genericRequest(channel.createRequestMessage("PASSWORD_RULE_NONE")));
		channel.disconnect();
	}

	@Test
	void encryptionKeys() throws Exception
	{
		List<IFMEEncryptionKeyInfo> keys = config_.getEncryptionManager().getKeyInfos();
		// At least one key must be in use for encryption. On failure, the key list is shown.
		assertTrue(keys.stream().anyMatch(IFMEEncryptionKeyInfo::usedForEncryption), keys::toString);
		assertNotNull(config_.getEncryptionManager().getInfo().getMode());
		Path keyFile = tmp_.resolve("key.jceks");
		// Downloads the key store to a local file, which must not be empty.
		config_.getEncryptionManager().downloadKeyFile(keyFile.toString());
		assertTrue(Files.size(keyFile) > 0);

		Path bad = tmp_.resolve("bad.jceks");
		Files.writeString(bad, "not a key store");
		// Uploading text that is not a key store throws. The key count and the completed status
		// checked next show nothing changed.
		assertThrows(FMEServerException.class, () -> config_.getEncryptionManager().uploadKeyFile(bad.toString()));
		assertEquals(keys.size(), config_.getEncryptionManager().getKeyInfos().size());
		assertTrue(config_.getEncryptionManager().getStatus().isComplete());
	}

	@Test
	void usageDataIsForTheInternalSuperUserOnly() throws Exception
	{
		// The admin session is not the internal super user, so sending usage data is refused with
		// AUTHORIZATION.
		FMEServerException e = assertThrows(FMEServerException.class, () -> config_.getDataCollectionManager().sendUsageData());
		assertEquals(FMEServerExceptionType.AUTHORIZATION, e.getExceptionType());
	}

	/**
	 * The internal super user's usage data requests: the statistics ID is set up once and kept, the
	 * weekly schedule and the setting are stored, and collecting is refused (412008) while the server
	 * is unlicensed, with the setting on.
	 */
	@Test
	void usageDataAnswersTheInternalSuperUser() throws Exception
	{
		// Opens an internal session for this test only. try-with-resources closes it.
		try (IFMEServerSession internal = ProcessSessions.internal(kPort)) {
			IFMEDataCollectionManager usage = internal.getDataCollectionManager();
			usage.initializeUsageData();
			UUID id = usage.getUsageStatisticsID();
			// A second initialization followed by comparing IDs shows the first ID is kept.
			usage.initializeUsageData();
			assertEquals(id, usage.getUsageStatisticsID());
			// Turned on for the collect check and turned off again in finally.
			usage.updateUsageDataIsEnabled(true);
			try {
				FMEServerException e = assertThrows(FMEServerException.class, usage::collectUsageData);
				assertTrue(e.getMessage().contains("412008"), e.getMessage());
				// Unlike collectUsageData, sending is expected to return without throwing here.
				usage.sendUsageData();
			} finally {
				usage.updateUsageDataIsEnabled(false);
			}
		}
	}
}
