/*
 * Checks DatabaseLock against the shared test pool. Two lock objects on one key take turns holding
 * it, and only the current holder can renew. An expired hold can be taken over, and the old
 * holder's later release leaves the new hold in place.
 */
package COM.elrolix.fmeserver.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DatabaseLock: one holder per key at a time, until it releases or the lock expires. */
class DatabaseLockTest {
	/**
	 * Each test instance gets its own key, so the two locks in a test contend only with each
	 * other.
	 */
	private final String key = DBTestSupport.unique("lock");
	private DatabaseLock first;
	private DatabaseLock second;

	private DatabaseLock lock(int expiryMillis) throws Exception {
		return new DatabaseLock(DBTestSupport.pool(), null, null, key, 0, expiryMillis);
	}

	/**
	 * Both locks are released whichever one ended up holding the key.
	 */
	@AfterEach
	void release() {
		first.release();
		second.release();
	}

	@Test
	void heldLockExcludesOthersUntilReleased() throws Exception {
		first = lock(60_000);
		second = lock(60_000);
		assertTrue(first.tryAcquire());
		assertTrue(first.isLocked());
		assertFalse(second.tryAcquire());
		assertFalse(second.acquire(), "acquire gives up after its timeout");
		assertFalse(second.tryRenew(), "only the holder renews");
		assertTrue(first.tryRenew());
		first.release();
		assertFalse(first.isLocked());
		assertTrue(second.tryAcquire());
	}

	@Test
	void expiredLockIsTakenOver() throws Exception {
		// A 1 ms expiry with the 50 ms sleep below lets the first hold lapse before the second
		// lock asks.
		first = lock(1);
		second = lock(60_000);
		assertTrue(first.tryAcquire());
		Thread.sleep(50);
		assertFalse(second.isLocked());
		assertTrue(second.tryAcquire());
		assertTrue(second.isLocked());
		assertFalse(first.tryRenew());
	}

	@Test
	void releaseAfterExpiryLeavesTheNewHoldersLock() throws Exception {
		first = lock(1);
		second = lock(60_000);
		assertTrue(first.tryAcquire());
		Thread.sleep(50);
		assertTrue(second.tryAcquire());
		// The stale holder's release must not remove the second lock's row, and the first lock
		// cannot reacquire while that 60 s hold lasts.
		first.release();
		assertTrue(second.isLocked());
		assertFalse(first.tryAcquire());
	}
}
