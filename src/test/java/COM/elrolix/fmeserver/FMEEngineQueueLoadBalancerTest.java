/*
 * Checks that FMEEngineQueueLoadBalancer places an engine's queue tags by tag type: one tag each
 * of system, stream and remote type goes in, and each must come back in its own list. The router
 * and engine are anonymous subclasses with null dependencies that override only getEngineTagProps
 * and isChildEngine, so the balancer works from fixed tags without a running server.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.jobs.JobCommandType;
import COM.elrolix.fmeserver.jobs.JobTagProp;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The queues that FMEEngineQueueLoadBalancer reports for an engine, by the tags the job router holds for it. */
class FMEEngineQueueLoadBalancerTest
{
	@Test
	void eachAssignedQueueIsReportedUnderItsType() throws Exception
	{
		// The three tags share the value 6 and differ only in name and type, so the type alone
		// decides which list each lands in.
		List<JobTagProp> tags = Arrays.asList(new JobTagProp("sys", 6, FMEJobRouterTagType.STANDARD_SYSTEM),
			new JobTagProp("live", 6, FMEJobRouterTagType.STREAM), new JobTagProp("far", 6, FMEJobRouterTagType.STANDARD_REMOTE));
		FMEServerJobRouter router = new FMEServerJobRouter(null, null, null, null, 0, null, null) {
			@Override
			List<JobTagProp> getEngineTagProps(String engineName)
			{
				return tags;
			}
		};
		// A child engine takes the router's tags as they are, without registering.
		FMEEngineInstance engine = new FMEEngineInstance(null, null, null, null, null, null, false, null, router, null,
			null, null, null, null, 0, 0, false, null) {
			@Override
			boolean isChildEngine()
			{
				return true;
			}
		};
		FMEAssignedQueueInfo info = new FMEEngineQueueLoadBalancer().getAssignedQueueNames(null, router, engine,
			JobCommandType.RUN_JOB, "engine1", null, false);
		assertEquals(Arrays.asList("sys"), info.getAssignedSystemQueues());
		assertEquals(Arrays.asList("live"), info.getAssignedStreamQueues());
		assertEquals(Arrays.asList("far"), info.getAssignedRemoteQueues());
	}
}
