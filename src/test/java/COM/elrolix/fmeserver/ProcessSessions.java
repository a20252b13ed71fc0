package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Assumptions;

/** For the tests of the running programs: skip when nothing listens, and open admin sessions. */
public final class ProcessSessions
{
	private ProcessSessions()
	{
	}

	/** Aborts the calling tests unless something listens on localhost:port. */
	public static void assumeListening(String what, int port)
	{
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", port), 1000);
		} catch (IOException e) {
			Assumptions.abort("no " + what + " listens on localhost:" + port);
		}
	}

	/** Adds the repository with one workspace, hello.fmw, written to dir. */
	public static String repositoryWithWorkspace(IFMEServerSession session, String repo, Path dir) throws Exception
	{
		Path fmw = Files.writeString(dir.resolve("hello.fmw"), "#! <WORKSPACE>\n#! </WORKSPACE>\n");
		session.getRepositoryManager().addRepository(repo, "CI");
		session.getRepositoryManager().getRepository(repo).addItem("hello.fmw", fmw.toString());
		return repo;
	}

	/** A client API session to localhost:port as admin. */
	public static IFMEServerSession admin(int port) throws FMEServerException
	{
		IFMEServerSession session = FMEServer.createServerSession();
		session.init(session.createServerConnectionInfo("localhost", port, "admin", "admin"), new HashMap<String, String>());
		return session;
	}
}
