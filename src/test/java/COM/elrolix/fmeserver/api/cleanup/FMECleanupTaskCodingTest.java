/*
 * Encodes an archive-file task and an expired-token task into one TASKS element and decodes the
 * list back. The tasks come back in written order, so index 0 casts to the archive interface and
 * index 1 to the token interface; a mismatch would end the test with a ClassCastException.
 */
package COM.elrolix.fmeserver.api.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** Cleanup tasks written to XML come back as the same kind of task with the same settings. */
class FMECleanupTaskCodingTest {

	@Test
	void tasksSurviveEncodeAndDecode() {
		Element root = DocumentHelper.createElement("TASKS");
		// The name read back is the constructor's second string. The source, filter *.log, age 7
		// and the second of two destinations are checked, the last showing that destination order
		// survives.
		new FMEArchiveFileTask("logs", "archive", "old logs", true, new FMELocation("/data/logs"),
				List.of(new FMELocation("/archive/a"), new FMELocation("/archive/b")), true, "*.log", 7).encodeTo(root);
		new FMEDeleteExpiredTokenTask("tokens", "expired", "expired tokens", false, 30).encodeTo(root);

		List<IFMECleanupTask> tasks = FMECleanupTask.getCleanupTasksFromNode(root);

		assertEquals(2, tasks.size());
		IFMEArchiveFileTask archive = (IFMEArchiveFileTask) tasks.get(0);
		assertEquals("archive", archive.getName());
		assertTrue(archive.getIsEnabled());
		assertEquals("/data/logs", archive.getSource().getFullPath());
		assertEquals("/archive/b", archive.getDestinations().get(1).getFullPath());
		assertEquals("*.log", archive.getFileFilter());
		assertEquals(7, archive.getMaxFileAge());
		IFMEDeleteExpiredTokenTask tokens = (IFMEDeleteExpiredTokenTask) tasks.get(1);
		assertFalse(tokens.getIsEnabled());
		assertEquals(30, tokens.getMaxExpiredTokenAge());
	}
}
