/*
 * Tests Configuration.init with a file read through FMEServerConfigFile and with a Properties
 * object built in code, checking values, defaults and the warnings logged. Recorder overrides the
 * logger's log method and keeps the key of each warning, so a test can check exactly which
 * settings were reported. Each test then reads back, through Configuration.configuration(), the
 * configuration it just set up.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import COM.elrolix.fmeserver.Configuration.PropertyKey;
import COM.elrolix.fmeserver.Configuration.SessionType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.FMEServerConfigFile;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A process reads its one properties file into the Configuration; settings fall back to their
 * defaults when absent or malformed (with a warning), and required ones fail when absent.
 */
class ConfigurationTest
{
	/** Keeps the message keys of the warnings written. */
	private static class Recorder extends MessageLogger
	{
		/**
		 * Filled only with the keys of Warn entries. Other severities are not kept.
		 */
		final List<Integer> warnings = new ArrayList<>();

		Recorder()
		{
			super(null, "fmeserver", Locale.ENGLISH, null);
		}

		@Override
		protected synchronized LogEntry log(Severity severity, Integer key, String message)
		{
			// Only Warn keys are recorded, but every call still returns a LogEntry for the
			// logger's callers.
			if (severity == Severity.Warn)
				warnings.add(key);
			return new LogEntry(new java.util.Date(), severity, key, message);
		}
	}

	@TempDir
	Path dir;

	@Test
	void settingsFileIsReadIntoTheConfiguration() throws Exception
	{
		Path file = dir.resolve("fmeServerConfig.txt");
		Files.writeString(file, "REQUEST_PORT=8071\nFME_SERVER_HOST_NAME=node1\n");
		Configuration.init(FMEServerConfigFile.getServerConfigFileProperties(file.toString()), new Recorder());
		Configuration c = Configuration.configuration();

		// REQUEST_PORT from the file sets the core port. The notifier, absent from the file, keeps
		// its default of 7072.
		assertEquals(8071, c.port(SessionType.Core));
		assertEquals(7072, c.port(SessionType.Notifier));
		assertEquals("node1", c.host());
		// A missing file fails in the reader with IOException, before Configuration is involved.
		assertThrows(IOException.class, () -> FMEServerConfigFile.getServerConfigFileProperties(dir.resolve("none.txt").toString()));
	}

	@Test
	void malformedOrMissingSettings() throws Exception
	{
		Properties p = new Properties();
		p.setProperty("REQUEST_PORT", "80x");
		p.setProperty("CONNECTIONPOOL_EXPIRY", "60");
		Recorder log = new Recorder();
		Configuration.init(p, log);
		Configuration c = Configuration.configuration();

		// "80x" is not a number, so the core port falls back to 7071 and a single warning, 401925,
		// is recorded.
		assertEquals(7071, c.port(SessionType.Core));
		assertEquals(List.of(401925), log.warnings);
		assertEquals(60, c.connectionExpiryInSeconds());
		// getInt on the malformed key throws instead of falling back.
		assertThrows(FMEServerException.class, () -> c.getInt(PropertyKey.REQUEST_PORT));
		assertThrows(FMEServerException.class, () -> c.resourcePath());
		// An absent optional setting returns the default passed in, 5.
		assertEquals(5L, c.getOptLongOrDefault(PropertyKey.MAINTENANCE_IDLE_WAIT, 5L));
		// The list is unchanged after the later reads, so none of them logged another warning.
		assertEquals(List.of(401925), log.warnings);
	}
}
