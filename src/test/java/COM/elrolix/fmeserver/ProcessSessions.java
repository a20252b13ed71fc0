package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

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

	/**
	 * Starts a plug-in main from the test classpath with config/fmeserver.properties plus the lines and
	 * LOG_FILE_NAME=dir/name.log; adds the process to processes and returns the log.
	 */
	public static Path startPlugin(List<Process> processes, Path dir, String main, String name, String... lines) throws IOException
	{
		Path log = dir.resolve(name + ".log");
		StringBuilder config = new StringBuilder(Files.readString(Path.of("config/fmeserver.properties")));
		config.append("\nLOG_FILE_NAME=").append(log).append('\n');
		for (String line : lines) {
			config.append(line).append('\n');
		}
		Path file = Files.writeString(dir.resolve(name + ".properties"), config);
		processes.add(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), main, file.toString())
			.redirectErrorStream(true).redirectOutput(dir.resolve(name + ".out").toFile()).start());
		return log;
	}

	/** Waits up to 30 s until the log holds the text; returns the log's content. */
	public static String awaitLog(Path log, String text) throws Exception
	{
		String content = "";
		for (int i = 0; i < 300 && !content.contains(text); i++) {
			Thread.sleep(100);
			content = Files.exists(log) ? Files.readString(log, StandardCharsets.ISO_8859_1) : "";
		}
		assertTrue(content.contains(text), text + " not in " + log + ":\n" + content);
		return content;
	}

	/** A client API session to localhost:port as admin. */
	public static IFMEServerSession admin(int port) throws FMEServerException
	{
		IFMEServerSession session = FMEServer.createServerSession();
		session.init(session.createServerConnectionInfo("localhost", port, "admin", "admin"), new HashMap<String, String>());
		return session;
	}

	/** A client API session to localhost:port as the internal super user of cluster DEFAULT (config/fmeserver.properties). */
	public static IFMEServerSession internal(int port) throws FMEServerException
	{
		IFMEServerSession session = FMEServer.createServerSession();
		HashMap<String, String> directives = new HashMap<>();
		session.init(FMEServerInternalSessionManager.getInternalInfo("localhost", port, "DEFAULT", directives), directives);
		return session;
	}
}
