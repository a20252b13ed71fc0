/*
 * Drives the automation manager of a running core through one admin session that every test
 * shares, opened in setup and closed in teardown. Setup also makes a repository holding hello.fmw
 * under a run-unique name, which the Workspace nodes point at. Each test makes its automations
 * through create, which records their ids so teardown deletes them before removing the repository.
 * Canvases are built from node(...) values whose ports carry ids, joined by links from one port id
 * to another, committed, then read back. Effects of a trigger arrive later, so the last test polls
 * the log and the job queue.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.ProcessSessions;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogFileInfo;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationMetrics;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode.NodeType;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationStatus;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;

/**
 * Automation requests of the core (localhost:7071, as admin): canvas, logging mode, log, tags, the refusals
 * of triggers while an automation is stopped, and one automation turned on, triggered and turned off.
 */
class AutomationsTest
{
	/**
	 * Prefix built from the clock at class load, so the names of automations, the repository and
	 * the tag differ from run to run and leftovers of an earlier run don't collide.
	 */
	private static final String kUnique = "au" + System.currentTimeMillis();
	/**
	 * Only create adds to this list; teardown deletes each id in it in the order the automations
	 * were made.
	 */
	private static final List<UUID> created_ = new ArrayList<>();
	private static IFMEServerSession session_;
	private static IFMEAutomationManager automations_;
	/**
	 * Static, so one folder serves the whole class: it holds the workspace files for the
	 * repository and, later, the downloaded log file.
	 */
	@TempDir
	static Path tmp_;

	@BeforeAll
	static void openSession() throws Exception
	{
		// Checked first, so the session, the manager and the repository are only set up against a
		// core that answers on 7071.
		ProcessSessions.assumeListening("core", 7071);
		session_ = ProcessSessions.admin(7071);
		automations_ = session_.getAutomationManager();
		// The repository takes the name kUnique itself, which is the REPOSITORY parameter of every
		// Workspace node below and the text the queued job's workspace path is matched on.
		ProcessSessions.repositoryWithWorkspace(session_, kUnique, tmp_);
	}

	@AfterAll
	static void closeSession() throws Exception
	{
		// session_ stays null when setup stopped before the admin session opened; then there is
		// nothing to delete or close.
		if (session_ != null) {
			for (UUID id : created_) {
				automations_.deleteAutomation(id);
			}
			// Removed only after the automations that name it in their Workspace nodes are gone.
			session_.getRepositoryManager().removeRepository(kUnique);
			session_.close();
		}
	}

	/**
	 * Names the automation kUnique plus the suffix, with no tags. The id is recorded before the
	 * test goes on, so teardown deletes it even when a later assertion fails.
	 */
	private static IFMEAutomation create(String name, FMEAutomationLoggingMode mode) throws FMEServerException
	{
		IFMEAutomation automation = automations_.createAutomation(kUnique + name, new ArrayList<String>(), mode);
		created_.add(automation.getId());
		return automation;
	}

	/**
	 * Builds a node named after its type's string, with an empty second string, position 0,0 and
	 * the other arguments fixed; the ports keep the order they are passed in.
	 */
	private static IFMEAutomationNode node(UUID id, NodeType type, Map<String, String> parameters, FMEAutomationPort... ports)
	{
		return new FMEAutomationNode(id, type.toString(), "", type, 0, 0, true, List.of(ports), parameters, List.of(), Map.of());
	}

	@Test
	void canvasWithManualTriggerAndWorkspaceActionIsStored() throws Exception
	{
		UUID id = create("-manual", FMEAutomationLoggingMode.DB).getId();
		UUID out = UUID.randomUUID(), in = UUID.randomUUID();
		List<IFMEAutomationNode> nodes = List.of(
				node(UUID.randomUUID(), NodeType.Manual, Map.of(), new FMEAutomationPort(out, "output")),
				node(UUID.randomUUID(), NodeType.Workspace, Map.of("REPOSITORY", kUnique, "WORKSPACE", "hello.fmw", "GREETING", "hi"),
						new FMEAutomationPort(in, "input"), new FMEAutomationPort(UUID.randomUUID(), "success"),
						new FMEAutomationPort(UUID.randomUUID(), "failure")));
		// The link joins the Manual node's output port to the Workspace node's input port by port
		// id; the node ids take no part in it.
		List<IFMEAutomationLink> links = List.of(new FMEAutomationLink(UUID.randomUUID(), out, in));
		// The third argument is the canvas globals, read back unchanged below.
		automations_.getCanvas(id).commit(nodes, links, Map.of("greeting", "hi"));

		assertEquals(2, automations_.getCanvas(id).getNodes().size());
		IFMEAutomationLink link = automations_.getCanvas(id).getLinks().get(0);
		assertEquals(out, link.getFromId());
		assertEquals(in, link.getToId());
		assertEquals(Map.of("greeting", "hi"), automations_.getCanvas(id).getGlobals());
		// The automation reports a manual trigger only because the committed canvas holds a Manual
		// node.
		assertTrue(automations_.getAutomation(id).getHasManualTrigger());
		// get(0) is the one Workspace node on this canvas.
		assertEquals("hello.fmw", automations_.getUniqueAutomationWorkspaceNodes(id).get(0).getParameters().get("WORKSPACE"));
		// The automation was never turned on, so a manual trigger is refused with
		// UNPROCESSABLE_REQUEST.
		FMEServerException e = assertThrows(FMEServerException.class,
				() -> automations_.triggerAutomationByManual(id, new HashMap<>(Map.of("k", "v")), null));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
	}

	@Test
	void loggingModeChosenAtCreationIsKept() throws Exception
	{
		IFMEAutomation automation = create("-file", FMEAutomationLoggingMode.FILE);
		// The mode is checked both on the single fetch and on the entry in the full list, as each
		// path has to carry it.
		assertEquals(FMEAutomationLoggingMode.FILE, automations_.getAutomation(automation.getId()).getLoggingMode());
		IFMEAutomation listed = automations_.getAutomations().stream()
				.filter(a -> a.getId().equals(automation.getId())).findFirst().orElseThrow();
		assertEquals(FMEAutomationLoggingMode.FILE, listed.getLoggingMode());
	}

	@Test
	void logReadsWithoutSortOrderAndEmptyLogIsNoFile() throws Exception
	{
		UUID id = create("-log", FMEAutomationLoggingMode.DB).getId();
		List<IFMEAutomationLogEntry.Severity> all = List.of(IFMEAutomationLogEntry.Severity.values());
		// No sort order, offset 0, ten entries: a new automation has logged nothing, so the total
		// is 0.
		assertEquals(0, automations_.getAutomationLog(id, all, null, 0, 10).getTotalCount());
		// An empty log yields no file; the request is refused rather than giving an empty one.
		FMEServerException e = assertThrows(FMEServerException.class, () -> automations_.generateAutomationLogFile(id, all, null));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
		// A sort order is given here, so the NOT_FOUND comes from the random, unknown automation
		// id alone.
		e = assertThrows(FMEServerException.class, () -> automations_.getAutomationLog(UUID.randomUUID(), all, "-time", 0, 10));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());
	}

	@Test
	void webhookOfStoppedAutomationIsNotFoundAndKeepsItsAuthSetting() throws Exception
	{
		UUID id = create("-hook", FMEAutomationLoggingMode.DB).getId();
		UUID hook = UUID.randomUUID(), out = UUID.randomUUID(), in = UUID.randomUUID();
		automations_.getCanvas(id).commit(List.of(
				node(hook, NodeType.Webhook, Map.of("REQUIRES_AUTH", "true"), new FMEAutomationPort(out, "output")),
				node(UUID.randomUUID(), NodeType.Workspace, Map.of("REPOSITORY", kUnique, "WORKSPACE", "missing.fmw"),
						new FMEAutomationPort(in, "input"), new FMEAutomationPort(UUID.randomUUID(), "success"),
						new FMEAutomationPort(UUID.randomUUID(), "failure"))),
				List.of(new FMEAutomationLink(UUID.randomUUID(), out, in)));
		// The hook id matches the committed Webhook node with REQUIRES_AUTH true; any other node
		// id answers false instead of failing.
		assertTrue(automations_.webhookRequiresAuth(id, hook));
		assertFalse(automations_.webhookRequiresAuth(id, UUID.randomUUID()));
		// A stopped automation's webhook answers NOT_FOUND, whereas its manual trigger answers
		// UNPROCESSABLE_REQUEST.
		FMEServerException e = assertThrows(FMEServerException.class,
				() -> automations_.triggerAutomationByWebhook(id, hook, new HashMap<>(Map.of("a", "b"))));
		assertEquals(FMEServerExceptionType.NOT_FOUND, e.getExceptionType());
	}

	@Test
	void tagsFilterTheListAndRejectDuplicatesAndBadNames() throws Exception
	{
		String tag = kUnique + "t";
		automations_.addAutomationTag(tag);
		// Adding the same tag a second time is a CONFLICT.
		FMEServerException e = assertThrows(FMEServerException.class, () -> automations_.addAutomationTag(tag));
		assertEquals(FMEServerExceptionType.CONFLICT, e.getExceptionType());
		UUID id = create("-tagged", FMEAutomationLoggingMode.DB).getId();
		// Renames the automation and gives it the new tag in one update.
		automations_.updateAutomation(id, kUnique + "-renamed", new ArrayList<>(List.of(tag)));
		// Filtering by the run-unique tag leaves just this automation, and under its new name.
		assertEquals(List.of(kUnique + "-renamed"), automations_.getAutomations(-1, -1, tag).stream().map(IFMEAutomation::getName).toList());
		// The same tag filter limited to running automations finds none, since this one was never
		// turned on.
		assertEquals(0, automations_.getAutomations(-1, -1, tag, IFMEAutomationManager.OwnershipFilter.All,
				IFMEAutomationManager.RunningFilter.OnlyRunning).size());
		IFMEAutomation tagged = automations_.getAutomation(id);
		// Setting the tags it already has keeps the list as it was.
		tagged.setTags(tagged.getTags());
		assertEquals(List.of(tag), tagged.getTags());
		// A name containing '<' is refused.
		e = assertThrows(FMEServerException.class, () -> automations_.updateAutomation(id, "a<b", new ArrayList<>()));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getExceptionType());
		automations_.removeAutomationTag(tag);
		assertFalse(automations_.getAutomationTags().contains(tag));
	}

	/**
	 * A Manual trigger feeding a Log action and a Workspace action (through the installed workspace
	 * subscriber): turned on, it reports the Workspace node's metrics with no runs; a manual trigger
	 * queues a job for the workspace (unlicensed) and reaches the Log action through the notifier,
	 * landing in this automation's log, whose file downloads from the system shared resource; it turns
	 * off, and the internal super user sets its status.
	 */
	@Test
	void turnedOnTriggeredManuallyLogDownloadsAndTurnedOff() throws Exception
	{
		// The log file is downloaded from the shared resources service, so the test is only run
		// when 7079 answers.
		ProcessSessions.assumeListening("shared resources", 7079);
		UUID id = create("-run", FMEAutomationLoggingMode.DB).getId();
		// workspace is kept so the metrics entry can be matched to the Workspace node's id.
		UUID out = UUID.randomUUID(), in = UUID.randomUUID(), workspace = UUID.randomUUID(), wsIn = UUID.randomUUID();
		automations_.getCanvas(id).commit(List.of(
				node(UUID.randomUUID(), NodeType.Manual, Map.of(), new FMEAutomationPort(out, "output")),
				node(UUID.randomUUID(), NodeType.Log, Map.of("formattedMessage", "logged {all}"),
						new FMEAutomationPort(in, "input"), new FMEAutomationPort(UUID.randomUUID(), "output")),
				node(workspace, NodeType.Workspace, Map.of("REPOSITORY", kUnique, "WORKSPACE", "hello.fmw"),
						new FMEAutomationPort(wsIn, "input"), new FMEAutomationPort(UUID.randomUUID(), "success"),
						new FMEAutomationPort(UUID.randomUUID(), "failure"))),
				List.of(new FMEAutomationLink(UUID.randomUUID(), out, in), new FMEAutomationLink(UUID.randomUUID(), out, wsIn)), Map.of());
		IFMEAutomationStatus enabled = automations_.enableAutomation(id, true);
		// On failure the status messages are shown, to tell why turning on was refused.
		assertEquals(IFMEAutomationStatus.Type.Enabled, enabled.getType(), String.valueOf(enabled.getMessages()));
		assertTrue(automations_.getAutomation(id).getIsEnabled());
		IFMEAutomationMetrics metrics = automations_.getAutomationMetrics(id).get(0);
		assertEquals(workspace, metrics.getNodeId());
		assertEquals(0, metrics.getTotalRuns());

		// Turned on now, the same kind of trigger that was refused in the first test is accepted.
		automations_.triggerAutomationByManual(id, new HashMap<>(Map.of("city", "Surrey")), null);
		List<IFMEAutomationLogEntry.Severity> all = List.of(IFMEAutomationLogEntry.Severity.values());
		String logged = "";
		// Polls every 100 ms, at most 150 times (about 15 s), until the Log action's message
		// carries the trigger parameter as the JSON pair "city":"Surrey".
		for (int i = 0; i < 150 && !logged.contains("\"city\":\"Surrey\""); i++) {
			Thread.sleep(100);
			// Takes the first entry starting with "logged ", the fixed text of the Log node's
			// formattedMessage.
			logged = automations_.getAutomationLog(id, all, null, 0, 100).getEntries().stream()
					.map(IFMEAutomationLogEntry::getMessage).filter(m -> m.startsWith("logged ")).findFirst().orElse("");
		}
		// When polling ran out, logged is empty or lacks the id, and the message is shown with the
		// failure.
		assertTrue(logged.contains("\"automation.id\":\"" + id + "\""), logged);
		// A file of only the severities that this log lacks is refused, as for an empty log.
		List<IFMEAutomationLogEntry.Severity> lacking = new ArrayList<>();
		// Each severity is counted on its own with a page of one; those with a total of 0 make up
		// the lacking list.
		for (IFMEAutomationLogEntry.Severity severity : all) {
			if (automations_.getAutomationLog(id, List.of(severity), null, 0, 1).getTotalCount() == 0) {
				lacking.add(severity);
			}
		}
		// At least one severity has to be absent, or there would be nothing to ask a refused file
		// for.
		assertFalse(lacking.isEmpty());
		FMEServerException none = assertThrows(FMEServerException.class, () -> automations_.generateAutomationLogFile(id, lacking, null));
		assertEquals(FMEServerExceptionType.UNPROCESSABLE_REQUEST, none.getExceptionType());
		IFMEJob job = null;
		// Polls the queue for up to about 15 s for the job whose workspace path contains the
		// repository name kUnique.
		for (int i = 0; i < 150 && job == null; i++) {
			Thread.sleep(100);
			job = session_.getTransformationManager().getQueuedJobs(null).stream()
					.filter(j -> j.getTransformationRequest().getWorkspacePath().contains(kUnique)).findFirst().orElse(null);
		}
		// Without a licence the queued job stays QUEUED.
		assertEquals(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED, job.getJobStatus());
		// With every severity, the log now has entries, so this file is generated where the
		// earlier ones were refused.
		IFMEAutomationLogFileInfo file = automations_.generateAutomationLogFile(id, all, null);
		// A second admin session, on the shared resources port, reads the resource the file info
		// names.
		try (IFMEServerSession resources = ProcessSessions.admin(7079)) {
			IFMESharedResource system = resources.getSharedResourceManager().getSharedResource(file.getResource());
			File back = tmp_.resolve("automation.log").toFile();
			// The folder is the path up to its last '/': for "logs/auto/automation.log" it is
			// "logs/auto", which createPath joins with the file name again.
			String folder = file.getPath().substring(0, file.getPath().lastIndexOf('/'));
			assertTrue(system.download(system.createPath(folder, file.getName()), back));
			// The downloaded file must hold the same message the log request returned.
			assertTrue(Files.readString(back.toPath()).contains(logged));
		}

		// Turning off answers Disabled and the automation then reads as stopped.
		assertEquals(IFMEAutomationStatus.Type.Disabled, automations_.enableAutomation(id, false).getType());
		assertFalse(automations_.getAutomation(id).getIsEnabled());
		// The internal super user sets the flag directly on 7071, and the admin session sees the
		// change.
		try (IFMEServerSession internal = ProcessSessions.internal(7071)) {
			internal.getAutomationManager().setAutomationEnabled(id, true);
			assertTrue(automations_.getAutomation(id).getIsEnabled());
			// Set back to off so the automation is stopped when teardown deletes it, as the last
			// assertion confirms.
			internal.getAutomationManager().setAutomationEnabled(id, false);
		}
		assertFalse(automations_.getAutomation(id).getIsEnabled());
	}
}
