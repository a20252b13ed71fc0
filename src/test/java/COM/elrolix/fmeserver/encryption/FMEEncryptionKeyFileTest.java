/*
 * Exercises the key file through its static helpers and the accessors that load it, in the order a
 * key rotation takes: add a key, refresh the accessor, encrypt with the new principal key, decrypt
 * older values, then compact. An accessor keeps what it last loaded, so each change to the file is
 * followed by refresh before the assertions. The last test pairs the file with FakeDB, an
 * in-memory configuration row holding the checksum that decides whether the file-and-database
 * accessor reloads.
 */
package COM.elrolix.fmeserver.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.utility.MessageLogger;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key file holds every key ever made; its principal key encrypts, all of them decrypt. The
 * processes find it under KEY_PATH and reload it when its checksum differs from the database's.
 */
class FMEEncryptionKeyFileTest
{
	/**
	 * One logger for every test; Configuration.init and the file-and-database accessor both take
	 * it.
	 */
	private static final MessageLogger LOG = new MessageLogger(null, "fmeserver", Locale.ENGLISH, null);

	@TempDir
	Path dir;

	@Test
	void newKeyEncryptsAndOldKeysStillDecrypt() throws Exception
	{
		// Each test gets its own temporary directory, so the same file name can be reused across
		// tests.
		String file = dir.resolve("keys.jceks").toString();
		FMEEncryptionKeyFile.createNewKey(file, "", "");
		FMEEncryptionKeyAccessorFile accessor = new FMEEncryptionKeyAccessorFile(file, "");
		String first = FMEEncryptionUtils.AESencryptData("secret", accessor);

		FMEEncryptionKeyFile.createNewKey(file, "", "");
		// refresh rereads the file; the assertions below depend on the accessor seeing the second
		// key.
		accessor.refresh();
		assertEquals(2, accessor.getAllKeys().size());
		String principal = accessor.getKeyUsedForEncryption().getPrefix();
		// The first value was made before the second key existed, so it carries the older key's
		// prefix.
		assertFalse(first.startsWith(principal));
		assertTrue(FMEEncryptionUtils.AESencryptData("x", accessor).startsWith(principal));
		assertEquals("secret", FMEEncryptionUtils.AESdecryptData(first, accessor));

		// Compacting leaves a single key, so the value made with the first key can no longer be
		// decrypted.
		FMEEncryptionKeyFile.compact(file, "");
		accessor.refresh();
		assertEquals(1, accessor.getAllKeys().size());
		assertThrows(FMEServerException.class, () -> FMEEncryptionUtils.AESdecryptData(first, accessor));
	}

	@Test
	void wrongPasswordOrMissingFileGiveNoKeys() throws Exception
	{
		String file = dir.resolve("keys.jceks").toString();
		FMEEncryptionKeyFile.createNewKey(file, "", "pw");
		// Reading with the wrong password throws; through the accessor the same failure comes out
		// of refresh as FMEEncryptionException.
		assertThrows(Exception.class, () -> FMEEncryptionKeyFile.read(file, "other"));
		assertThrows(FMEEncryptionException.class, () -> new FMEEncryptionKeyAccessorFile(file, "other").refresh());

		// A file that does not exist gives no principal key, so encryption throws.
		FMEEncryptionKeyAccessorFile missing = new FMEEncryptionKeyAccessorFile(dir.resolve("none.jceks").toString(), "");
		assertNull(missing.getKeyUsedForEncryption());
		assertThrows(FMEServerException.class, () -> FMEEncryptionUtils.AESencryptData("x", missing));
		assertEquals("", FMEEncryptionKeyFile.computeChecksum(dir.resolve("none.jceks").toString()));
	}

	@Test
	void oldSingleKeyFileChangesToSystemMode() throws Exception
	{
		// a key file of the old format: one key under the alias "public" and no principal entry
		String file = dir.resolve("keys.jceks").toString();
		FMEEncryptionKeyFile.write(file, "", List.of(new FMEEncryptionKey("public", "0123456789abcdef".getBytes())));
		FMEEncryptionKeyAccessorFile accessor = new FMEEncryptionKeyAccessorFile(file, "");
		String stored = FMEEncryptionUtils.AESencryptData("secret", accessor);

		// The test requires that the value made with the old single key still decrypts after the
		// change to system mode.
		FMEEncryptionKeyFile.createWithSystemKey(file, "", "");
		accessor.refresh();
		assertEquals("secret", FMEEncryptionUtils.AESdecryptData(stored, accessor));
	}

	@Test
	void processesReadTheKeyFileTheKeyManagerWrites() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("KEY_PATH", dir.resolve("keys").toString());
		// Configuration.init makes these properties the process configuration, and getKeyFilePath
		// then derives the file's location from KEY_PATH.
		Configuration.init(props, LOG);
		FMEEncryptionKeyFile.createNewKey(EncryptionManagerUtils.getKeyFilePath(Configuration.configuration(), LOG), "", "");

		// A second accessor built from the properties alone must find the same file and its one
		// key.
		assertEquals(1, new FMEEncryptionKeyAccessorFile(props).getAllKeys().size());
	}

	@Test
	void keysAreReloadedWhenTheStoredChecksumDiffers() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("KEY_PATH", dir.toString());
		// The file sits directly under KEY_PATH with the fixed key file name, where this accessor
		// looks.
		String file = dir.resolve(IFMEEncryptionConstants.kServerConfigKeyFileName).toString();
		FMEEncryptionKeyFile.createNewKey(file, "", "");
		FMEEncryptionKeyAccessorFileDB accessor = new FMEEncryptionKeyAccessorFileDB(props, LOG);
		// The stored checksum starts equal to the file's, so the accessor treats the keys it loads
		// as current.
		FakeDB db = new FakeDB(FMEEncryptionKeyFile.computeChecksum(file));
		String old = accessor.getEncryptionKeys(db).aesEncrypt("secret");

		FMEEncryptionKeyFile.createNewKey(file, "", "");
		// The file now holds two keys, but the stored checksum has not changed, so the accessor
		// still reports the one key it loaded and writes nothing back.
		assertEquals(1, accessor.getEncryptionKeys(db).getAllKeys().size());
		assertTrue(db.updates.isEmpty());

		// Any value other than the file's checksum marks the keys as changed elsewhere and forces
		// a reload.
		db.checksum = "changed elsewhere";
		FMEEncryptionKeys keys = accessor.getEncryptionKeys(db);
		assertEquals(2, keys.getAllKeys().size());
		// After the reload the accessor stores the file's new checksum exactly once, through
		// updateConfig.
		assertEquals(List.of(FMEEncryptionKeyFile.computeChecksum(file)), db.updates);
		assertEquals("secret", keys.aesDecrypt(old));
	}

	/** The enc_key_checksum row of the configuration table, without a database. */
	private static class FakeDB extends FMEServerDBAccess
	{
		/**
		 * Read by getConfig and replaced by updateConfig, so a write is seen by the next read.
		 */
		String checksum;
		/**
		 * Every value passed to updateConfig, in call order.
		 */
		final List<String> updates = new ArrayList<>();

		FakeDB(String checksum)
		{
			this.checksum = checksum;
		}

		@Override
		public ResultSet getConfig(String key)
		{
			// A one-element array, because the lambda below cannot assign a captured local
			// variable.
			boolean[] read = {false};
			return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
					(proxy, method, args) -> switch (method.getName())
					{
						// next is true on the first call only: the assignment runs once, and after
						// that the negation short-circuits, so the result set has exactly one row.
						case "next" -> !read[0] && (read[0] = true);
						// getString answers with the current checksum whatever column is asked
						// for; every other method answers null.
						case "getString" -> checksum;
						default -> null;
					});
		}

		@Override
		public boolean updateConfig(String key, String val)
		{
			// A write to any key other than the checksum entry fails the test.
			assertEquals(FMEEncryptionKeyAccessorFileDB.checksumConfigurationKey, key);
			updates.add(val);
			checksum = val;
			return true;
		}
	}
}
