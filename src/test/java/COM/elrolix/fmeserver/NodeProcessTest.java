/*
 * Checks the node agent on port 7082 through the client API as admin, adding process configs whose
 * start commands are unique sleep commands. Starting, stopping, restarting, destroying and
 * watching them is checked both in the node session and in the operating system, with pids found
 * by scanning all processes for a command line ending in that command. Configs added by any test
 * go into a static list and are removed when the class finishes. Deployment and internal sessions
 * are opened per test and closed in finally blocks. One test writes a length-prefixed request
 * frame straight to the socket.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerTCPIPRequestMessage;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessExecParams;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessMonitorParams;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerDeployment;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNode;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerDeploymentSession;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;

/**
 * The node agent (FMEServerNode) on NODE_ADMIN_PORT 7082, through the client API's node and deployment
 * sessions as admin. It starts, stops and restarts small sleep processes of its own. Skipped when nothing
 * listens on 7082.
 */
class NodeProcessTest
{
	/**
	 * The timestamp prefix makes config and node names differ between runs against the same node
	 * agent.
	 */
	private static final String kUnique = "ci" + System.currentTimeMillis();
	private static final int kPort = 7082;
	private static IFMEServerNodeSession session_;
	private static final List<String> configs_ = new ArrayList<>();
	@TempDir
	Path tmp_;

	@BeforeAll
	static void openSession() throws Exception
	{
		ProcessSessions.assumeListening("node agent", kPort);
		session_ = FMEServerNode.createServerNodeSession();
		// Connects as admin with an empty map of extra parameters.
		session_.init(session_.createServerConnectionInfo("localhost", kPort, "admin", "admin"), new HashMap<String, String>());
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		if (session_ != null) {
			for (String name : configs_) {
				session_.removeProcessConfig(name);
			}
			session_.close();
		}
	}

	/** A process config named kUnique + suffix whose start command is unique on this host. */
	private static IFMEProcessConfig addConfig(String suffix, FMEProcessType type, String start, String stop) throws Exception
	{
		Map<String, String> startParams = new HashMap<>();
		startParams.put("FME_START_CMD", start);
		Map<String, String> stopParams = new HashMap<>();
		stopParams.put("FME_STOP_CMD", stop);
		IFMEProcessConfig config = new FMEProcessConfig(kUnique + suffix, "test", type, new FMEProcessExecParams(startParams, stopParams),
			new FMEProcessMonitorParams(false, 20, -1000, -1, 0, -1));
		// The config is recorded only after addProcessConfig returns, so a duplicate add that
		// throws does not record its name a second time.
		session_.addProcessConfig(config);
		configs_.add(config.getName());
		return config;
	}

	private static String sleepCommand()
	{
		// The duration runs from 1 to 199999 seconds, since a negative nanoTime gives a remainder
		// of at most zero; for example a remainder of 56789 gives "sleep 156789". The process
		// outlives the test, and its command line is unlikely to match another process.
		return "sleep " + (100000 + (System.nanoTime() % 100000));
	}

	/** The pid of the process started with this command line, waiting up to 10 s for one other than notPid. */
	private static long pidOf(String command, long notPid) throws Exception
	{
		// Tries 100 times at 100 ms, about 10 seconds. endsWith also matches a command line that
		// begins with a path before "sleep". Processes whose command line is not visible give an
		// empty Optional and are skipped, and -1 is returned if nothing is found.
		for (int i = 0; i < 100; i++) {
			Optional<ProcessHandle> found = ProcessHandle.allProcesses()
				.filter(p -> p.pid() != notPid && p.info().commandLine().map(c -> c.endsWith(command)).orElse(false)).findFirst();
			if (found.isPresent()) {
				return found.get().pid();
			}
			Thread.sleep(100);
		}
		return -1;
	}

	private static FMEProcessState state(String name) throws Exception
	{
		// Returns null when the node agent has no info for the name, which the tests use to check
		// that a process has stopped.
		return session_.getProcessInfo(name) == null ? null : session_.getProcessInfo(name).getState();
	}

	/** NODE_MANAGED: the node agent registers its own node (NODE_NAME), which the deployment lists. */
	@Test
	void thisNodeIsListed() throws Exception
	{
		IFMEServerDeploymentSession deployment = FMEServerDeployment.createServerDeploymentSession();
		deployment.init(deployment.createServerConnectionInfo("localhost", kPort, "admin", "admin"), new HashMap<String, String>());
		try {
			// The agent's own node is expected under the name "localhost", with kPort as its core
			// admin port.
			assertTrue(deployment.getNodeInfos(null).stream().anyMatch(n -> n.getName().equals("localhost") && n.getCoreAdminPort() == kPort));
		} finally {
			deployment.close();
		}
	}

	@Test
	void processConfigsAreListed() throws Exception
	{
		String name = addConfig("-listed", FMEProcessType.SYSTEM, sleepCommand(), "").getName();
		assertTrue(session_.processConfigExists(name));
		assertEquals("test", session_.getProcessConfig(name).getDescription());
		assertTrue(session_.getProcessConfigs().stream().anyMatch(c -> c.getName().equals(name)));
		// A second config with the same name is refused with 393653, and configs_ still holds the
		// name once.
		FMEServerException e = assertThrows(FMEServerException.class, () -> addConfig("-listed", FMEProcessType.SYSTEM, "sleep 1", ""));
		assertTrue(e.getMessage().contains("393653"), e.getMessage());
	}

	@Test
	void startStopAndRestart() throws Exception
	{
		String command = sleepCommand();
		String name = addConfig("-run", FMEProcessType.SYSTEM, command, "").getName();
		session_.startProcess(name);
		assertEquals(FMEProcessState.STARTED, state(name));
		assertTrue(session_.getProcessInfos().stream().anyMatch(i -> i.getName().equals(name)));
		// Passing -1 excludes no pid, because real pids are positive.
		long first = pidOf(command, -1);
		assertTrue(first > 0);
		session_.restartProcess(name, null);
		assertEquals(FMEProcessState.STARTED, state(name));
		// Excluding the first pid makes the search find the restarted process rather than the old
		// one.
		long second = pidOf(command, first);
		assertTrue(second > 0);
		session_.stopProcess(name);
		assertNull(session_.getProcessInfo(name));
		// An empty handle, meaning the process is gone, counts as not alive.
		assertFalse(ProcessHandle.of(second).map(ProcessHandle::isAlive).orElse(false));
	}

	@Test
	void monitorRestartsAProcessThatDies() throws Exception
	{
		String command = sleepCommand();
		String name = addConfig("-dies", FMEProcessType.SYSTEM, command, "").getName();
		session_.startProcess(name);
		long first = pidOf(command, -1);
		// The child is killed outside the node agent, and pidOf then waits for the monitor's
		// replacement.
		ProcessHandle.of(first).get().destroy();
		long second = pidOf(command, first);
		assertTrue(second > 0, "no new process after the first died");
		// The watcher's request: destroy by name without a pid; the monitor starts it again.
		session_.destroyProcess(name, null);
		assertTrue(pidOf(command, second) > 0, "no new process after destroyProcess");
		assertEquals(FMEProcessState.STARTED, state(name));
		session_.stopProcess(name);
	}

	/** Starts a watcher of the named process on the port, pinging every second; returns its log. */
	private Path watch(List<Process> watchers, String name, String process, int port) throws Exception
	{
		Path log = tmp_.resolve(name + ".log");
		ProcessSessions.startPlugin(watchers, tmp_, "COM.elrolix.fmeserver.FMEServerWatcher", name, "WATCHER_LOG_FILE_NAME=" + log,
			"FME_SERVER_PROCESS_NAME=" + process, "FME_SERVER_PROCESS_PORT=" + port, "WATCH_INTERVAL=1", "WATCH_MAX_ERROR=1");
		return log;
	}

	@Test
	void watcherLeavesALiveProcessAndHasAStoppedOneDestroyed() throws Exception
	{
		String command = sleepCommand();
		String name = addConfig("-watched", FMEProcessType.SYSTEM, command, "").getName();
		session_.startProcess(name);
		long pid = pidOf(command, -1);
		int stopped;
		// The port is released again at once, so the "dead" watcher points at a port where nothing
		// listens.
		try (ServerSocket free = new ServerSocket(0)) {
			stopped = free.getLocalPort();
		}
		List<Process> watchers = new ArrayList<>();
		try {
			// Pointed at a live process (the node agent), it pings it and destroys nothing.
			Path live = watch(watchers, "live", name, kPort);
			ProcessSessions.awaitLog(live, "411101");
			// Three more one-second watch intervals pass before the log is checked for 411104 and
			// 411103.
			Thread.sleep(3000);
			String content = Files.readString(live);
			assertFalse(content.contains("411104") || content.contains("411103"), content);
			assertTrue(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));

			// Where nothing answers, it has the node agent destroy the process, which the monitor starts again.
			Path dead = watch(watchers, "dead", name, stopped);
			ProcessSessions.awaitLog(dead, "411103 : 411103 [" + name + "]");
			// Excluding the old pid makes the search find the process the monitor started after
			// the destroy.
			assertTrue(pidOf(command, pid) > 0, "no new process after the watcher's destroy");
			assertFalse(Files.readString(dead).contains("411105"), Files.readString(dead));
		} finally {
			// Watchers are destroyed before the process is stopped, so none of them is left
			// running once it is gone.
			watchers.forEach(Process::destroy);
			session_.stopProcess(name);
		}
	}

	@Test
	void engineFromTemplateStartsWithoutStopTemplate() throws Exception
	{
		// A config as the engine template writes it, started while TEMPLATE_STOP_ENGINE is unset.
		String command = sleepCommand();
		// exec replaces the shell with sleep, so the running command line ends with the sleep
		// command and pidOf finds it. The stop command is the template's placeholder text as it
		// stands.
		String name = addConfig("-engine", FMEProcessType.ENGINE, "sh -c \"exec " + command + "\"", "!TEMPLATE_STOP_ENGINE!").getName();
		session_.startProcess(name);
		assertEquals(FMEProcessState.STARTED, state(name));
		long pid = pidOf(command, -1);
		assertTrue(pid > 0);
		session_.stopProcess(name);
		assertNull(session_.getProcessInfo(name));
		assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
	}

	/** A session request whose length prefix reaches the node agent in two parts, as TCP may deliver it, is answered. */
	@Test
	void requestWithItsLengthInTwoPartsIsAnswered() throws Exception
	{
		FMEServerTCPIPRequestMessage request = new FMEServerTCPIPRequestMessage("SERVER_SESSION_INIT", null, "");
		request.appendString("userID", "admin");
		request.appendString("userPassword", "admin");
		// The body is "APIVERSION=1", a NUL, then the serialized request.
		byte[] body = ("APIVERSION=1\0" + request.getSerializedRequest()).getBytes(StandardCharsets.UTF_8);
		// ByteBuffer writes the 4-byte length big-endian; for example, a 100-byte body gives a
		// 104-byte frame.
		byte[] frame = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
		try (Socket socket = new Socket("localhost", kPort)) {
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(20000);
			OutputStream out = socket.getOutputStream();
			// TCP_NODELAY and the flush send the first two length bytes on their own; the
			// remaining bytes follow 500 ms later.
			out.write(frame, 0, 2);
			out.flush();
			Thread.sleep(500);
			out.write(frame, 2, frame.length - 2);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The reply uses the same framing, a 4-byte length then the body; the 20-second read
			// timeout bounds the wait.
			byte[] reply = new byte[in.readInt()];
			in.readFully(reply);
			String answer = new String(reply, StandardCharsets.UTF_8);
			assertTrue(answer.startsWith("SUCCESS"), answer);
		}
	}

	@Test
	void unknownProcessIsRefused() throws Exception
	{
		FMEServerException e = assertThrows(FMEServerException.class, () -> session_.startProcess(kUnique + "-none"));
		// Starting a name with no config is refused with 393646, and no process info is created
		// for it.
		assertTrue(e.getMessage().contains("393646"), e.getMessage());
		assertNull(session_.getProcessInfo(kUnique + "-none"));
	}

	@Test
	void runtimeRefresh() throws Exception
	{
		FMEServerInternalSession runtime = new FMEServerInternalSession();
		runtime.init(runtime.createServerConnectionInfo("localhost", kPort, "admin", "admin"), new HashMap<String, String>());
		try {
			// The test passes when refreshRuntime returns without throwing.
			runtime.refreshRuntime();
		} finally {
			runtime.close();
		}
	}

	@Test
	void nodesRegisterInTheDefaultDeployment() throws Exception
	{
		IFMEServerDeploymentSession deployment = FMEServerDeployment.createServerDeploymentSession();
		deployment.init(deployment.createServerConnectionInfo("localhost", kPort, "admin", "admin"), new HashMap<String, String>());
		String node = kUnique + "-node";
		try {
			assertNotNull(deployment.getDeploymentInfo());
			deployment.addNode(new FMEServerNodeInfo(node, "test", "localhost", kPort, -1));
			assertTrue(deployment.nodeExists(node));
			// A node that has just been added exists but is not yet registered until registerNode
			// is called.
			assertFalse(deployment.isNodeRegistered(node));
			deployment.registerNode(node);
			assertTrue(deployment.isNodeRegistered(node));
		} finally {
			// The node is removed even when an assertion fails, so later runs do not find it.
			deployment.removeNode(node);
			deployment.close();
		}
	}
}
