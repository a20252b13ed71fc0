/*
 * Checks the shared-resource process through an admin session on port 7079: resource types and the
 * seeded temp resource are listed, files make a round trip in the temp resource, a network
 * resource is added and removed, and bad resources and paths are refused. The per-run kUnique
 * suffix names directories and resources so runs do not collide. The JUnit temporary directory
 * supplies local files, download targets and the network resource's backing directory.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceManager;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceType;

/**
 * One test per job of the shared resources process (FMEServerSharedResource), through a client API
 * session on localhost:7079 as admin. Skipped when nothing listens on 7079.
 */
class SharedResourceProcessTest
{
	/**
	 * The timestamp suffix keeps each run's directory and resource names distinct.
	 */
	private static final String kUnique = "ci" + System.currentTimeMillis();
	private static IFMEServerSession session_;
	private static IFMESharedResourceManager srs_;
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void openSession() throws Exception
	{
		// Skips the class before a session is opened when the port has no listener.
		ProcessSessions.assumeListening("shared resources process", 7079);
		session_ = ProcessSessions.admin(7079);
		srs_ = session_.getSharedResourceManager();
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		// Stays null when the class was skipped.
		if (session_ != null) {
			session_.close();
		}
	}

	@Test
	void typesAreListed() throws Exception
	{
		assertTrue(srs_.getSharedResourceTypes().stream().map(IFMESharedResourceType::getName).anyMatch("FILE"::equals));
	}

	@Test
	void adminListsTheSeededTempResource() throws Exception
	{
		assertTrue(srs_.getSharedResources(null).stream().map(IFMESharedResource::getName).anyMatch("FME_SHAREDRESOURCE_TEMP"::equals));
	}

	@Test
	void fileRoundTripInTheTempResource() throws Exception
	{
		IFMESharedResource temp = srs_.getSharedResource("FME_SHAREDRESOURCE_TEMP");
		File src = tmp_.resolve("in.txt").toFile();
		Files.writeString(src.toPath(), "bytes of " + kUnique);
		// createPath takes a parent and a name, so this is the directory kUnique under the root.
		temp.make(temp.createPath("/", kUnique));
		temp.upload(src, temp.createPath("/" + kUnique, "a.txt"));
		// The size reported by the resource must equal the local file's length.
		assertEquals(src.length(), temp.get(temp.createPath("/" + kUnique, "a.txt")).getSize());

		temp.copy(temp.createPath("/" + kUnique, "a.txt"), temp.createPath("/" + kUnique, "b.txt"));
		// After the copy and the move, b.txt is gone, so the listing holds exactly a.txt and
		// c.txt.
		temp.move(temp.createPath("/" + kUnique, "b.txt"), temp.createPath("/" + kUnique, "c.txt"));
		assertEquals(java.util.Set.of("a.txt", "c.txt"), temp.list(temp.createPath("/" + kUnique)).stream()
				.map(IFMEFileInfo::getPath).map(p -> p.getName()).collect(java.util.stream.Collectors.toSet()));
		File back = tmp_.resolve("back.txt").toFile();
		assertTrue(temp.download(temp.createPath("/" + kUnique, "c.txt"), back));
		assertEquals("bytes of " + kUnique, Files.readString(back.toPath()));

		// The directory still holds files, so this call must remove a non-empty directory.
		assertTrue(temp.delete(temp.createPath("/", kUnique), true));
		assertFalse(temp.exists(temp.createPath("/", kUnique)));
	}

	/** A network resource is stored with its owner, listed, and its files land in its directory. */
	@Test
	void networkResourceKeepsItsFilesInItsDirectory() throws Exception
	{
		String name = kUnique + "_NET";
		IFMESharedResource added = srs_.createSharedResource("NETWORK", name, "CI", "ci resource", false);
		added.getPropertyAccessor().setProperty("KEYWORDS", "DIR", "/" + tmp_.toAbsolutePath());
		srs_.addSharedResource(added);
		try {
			assertTrue(srs_.getSharedResources(null).stream().anyMatch(r -> r.getName().equals(name) && "admin".equals(r.getOwner())));
			IFMESharedResource resource = srs_.getSharedResource(name);
			File src = tmp_.resolve("up.txt").toFile();
			Files.writeString(src.toPath(), "network bytes");
			resource.make(resource.createPath("/", "sub"));
			resource.upload(src, resource.createPath("/sub", "f.txt"));
			// The upload to /sub/f.txt lands at sub/f.txt under the temporary directory, showing
			// that DIR places the resource's root there.
			assertEquals("network bytes", Files.readString(tmp_.resolve("sub/f.txt")));
		} finally {
			// Removal is in finally so the resource does not outlive a failed assertion.
			assertTrue(srs_.removeSharedResource(name));
		}
		assertFalse(srs_.sharedResourceExists(name));
	}

	@Test
	void localFileResourceAndPathsOutsideAResourceAreRefused() throws Exception
	{
		IFMESharedResource local = srs_.createSharedResource("FILE", kUnique + "_FILE", "CI", "", false);
		local.getPropertyAccessor().setProperty("KEYWORDS", "DIR", tmp_.toString());
		// Adding a FILE resource pointed at a local directory is refused, and the message must
		// carry the code checked here.
		assertTrue(assertThrows(FMEServerException.class, () -> srs_.addSharedResource(local)).getMessage().contains("408625"));

		IFMESharedResource temp = srs_.getSharedResource("FME_SHAREDRESOURCE_TEMP");
		// A path climbing above the resource root is refused when listing, and the message carries
		// the code checked next.
		FMEServerException e = assertThrows(FMEServerException.class, () -> temp.list(temp.createPath("/../../..")));
		assertTrue(e.getMessage().contains("408603"), e.getMessage());
	}
}
