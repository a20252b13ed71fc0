/*
 * Checks the failover pool's rotation: after init with an ordered list, getNextHost returns the
 * entry after the given host, wrapping from last to first, and that result becomes the current
 * host.
 */
package COM.elrolix.fmeserver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FMEFailoverHostPoolTest
{
	@Test
	void nextHostFollowsTheListAndWraps()
	{
		FMEFailoverHostPool pool = new FMEFailoverHostPool();
		pool.init(Arrays.asList("a", "b", "c"));
		assertEquals("b", pool.getNextHost("a"));
		assertEquals("b", pool.getCurrentHost());
		assertEquals("c", pool.getNextHost("b"));
		assertEquals("a", pool.getNextHost("c"));
	}

	@Test
	void unknownHostOrSingleHostStaysCurrent()
	{
		FMEFailoverHostPool pool = new FMEFailoverHostPool();
		pool.init(Arrays.asList("a", "b"));
		// A host not in the list, and a one-host list, both come back unchanged.
		assertEquals("x", pool.getNextHost("x"));
		pool.init(Arrays.asList("only"));
		assertEquals("only", pool.getNextHost("only"));
	}
}
