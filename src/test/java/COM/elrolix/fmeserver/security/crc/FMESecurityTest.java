/*
 * Builds a fresh IFMESecurity for each reload and registers a listener that records the code of
 * every licence file processed and whether none was found. It points both the licence path and the
 * machine UUID path at a temporary directory, then reloads. The tests write nothing, random bytes,
 * forged lines or a cut-off line there and expect the all-empty unlicensed state.
 */
package COM.elrolix.fmeserver.security.crc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence check as the core runs it: setPath and setMachineUuidPath on the licensing
 * directory, then reload. A missing or altered licence leaves the server unlicensed.
 */
class FMESecurityTest
{
	@TempDir
	Path dir;

	/**
	 * Filled by the listener during a reload, one entry per licence file processed.
	 */
	private final List<Integer> errorCodes = new ArrayList<>();
	private boolean noFiles = false;

	/**
	 * The listener is added before reload so that the events of this reload are recorded.
	 */
	private IFMESecurity reload()
	{
		IFMESecurity security = FMESecurityFactory.create();
		security.addListener(new IFMESecurity.Listener() {
			public void onLicenseFileProcessed(String fileName, int errorCode) { errorCodes.add(errorCode); }
			public void onNoLicenseFilesProcessed() { noFiles = true; }
			public void onLicenseStatusReloaded() { }
		});
		security.setPath(dir.toString());
		security.setMachineUuidPath(dir.toString());
		security.reload();
		return security;
	}

	private static void assertUnlicensed(IFMESecurity security)
	{
		assertFalse(security.isLicensed());
		assertFalse(security.isLicenseExpired());
		assertEquals(0, security.getMaximumEngines());
		assertFalse(security.hasUnlimitedEngines());
		assertEquals("", security.getHighestBaseCapability());
		assertTrue(security.getCapabilities().isEmpty());
		assertFalse(security.isPAYGLicensed());
		assertFalse(security.isRemoteEngineLicensed());
	}

	@Test
	void missingLicenceIsUnlicensed()
	{
		IFMESecurity security = reload();
		assertTrue(noFiles);
		assertUnlicensed(security);
		assertTrue(security.isInitialized());
		// A machine key string is produced even with no licence present.
		assertFalse(security.getMachineKeyString().isEmpty());
	}

	@Test
	void randomBytesAreRefused() throws Exception
	{
		byte[] bytes = new byte[2048];
		// Seeded, so every run writes the same bytes.
		new Random(7).nextBytes(bytes);
		Files.write(dir.resolve(FMESecurityFactory.kDefaultLicenseFileName), bytes);
		Files.write(dir.resolve("fme_server_license.dynlic"), bytes);
		Files.write(dir.resolve("fme_remoteengine_license.rlic"), bytes);

		assertUnlicensed(reload());
		// Each of the three files is reported once, and no report has code 0.
		assertEquals(3, errorCodes.size());
		assertFalse(errorCodes.contains(0));
	}

	@Test
	void linesWithoutTheirCodesAreRefused() throws Exception
	{
		// Well-formed lines whose check codes were not made for them: an altered licence.
		String lines = String.join("\n",
				"LICENSE TYPE,GENERIC,00000000",
				"EXPIRY DATE,20991231,00000000",
				"MAXIMUM ENGINES,100,00000000",
				"BASE CAPABILITY,SERVER,00000000",
				"FILE SIZE,3,00000000");
		Files.write(dir.resolve(FMESecurityFactory.kDefaultLicenseFileName), lines.getBytes(StandardCharsets.UTF_8));

		assertUnlicensed(reload());
		// Exactly one report, and it carries the bad check code.
		assertEquals(List.of(FMESecurityFactory.kFMECRCSecurityBadCRCCode), errorCodes);
	}

	@Test
	void truncatedLicenceIsRefused() throws Exception
	{
		// Cut off in the middle of the first line.
		Files.write(dir.resolve(FMESecurityFactory.kDefaultLicenseFileName), "LICENSE TYPE,GENE".getBytes(StandardCharsets.UTF_8));

		assertUnlicensed(reload());
		assertEquals(1, errorCodes.size());
		assertFalse(errorCodes.contains(0));
	}
}
