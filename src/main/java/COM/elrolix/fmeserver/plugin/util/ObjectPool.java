package COM.elrolix.fmeserver.plugin.util;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * A pool of reusable objects. You should not use this if you don't understand
 * object pooling and synchronization - you might cause more problems than
 * benefits.
 * 
 * <p>
 * The check-out operation does not wait if there are no available objects; a
 * new object is created instead.
 */
public abstract class ObjectPool<T> {
	/**
	 * When to reclaim the object (in ms)
	 */
	private long expirationTime_ = 0;
	
	/**
	 * Every object handed out stays in locked_ until it is checked in. unlocked_ maps each idle
	 * object to its check-in time in ms, which cleanUp compares against expirationTime_.
	 */
	private Hashtable<T, Long> locked_ = new Hashtable<T, Long>();
	private Hashtable<T, Long> unlocked_ = new Hashtable<T, Long>();
	private CleanUpThread<T> cleaner_ = null;
	
	protected abstract T create();
	
	protected abstract boolean validate(T o);
	
	protected abstract void expire(T o);
	
	/**
	 * Initialize the object pool, with one clean-up thread.
	 * 
	 * @param expirationInSeconds,
	 *            expiration time in seconds. 0 means never expire. The clean-up
	 *            thread sleeps for that much time between sweep
	 */
	public void init(long expirationInSeconds) {
		// For example, 30 seconds becomes 30000 ms. Zero or a negative value starts no cleaner, so
		// idle objects then never expire.
		expirationTime_ = expirationInSeconds * 1000;
		if (expirationTime_ > 0) {
			cleaner_ = new CleanUpThread<T>(this, expirationTime_);
			cleaner_.start();
		}
	}
	
	/**
	 * Check out (borrow) a T from the pool. If the pool doesn't contain any
	 * valid objects, a new object is created (by calling the create() method).
	 */
	public synchronized T checkOut() {
		long now = System.currentTimeMillis();
		T t;
		if (!unlocked_.isEmpty()) {
			Enumeration<T> e = unlocked_.keys();
			while (e.hasMoreElements()) {
				t = e.nextElement();
				// Invalid idle objects met along the way are removed and expired. The first valid
				// one moves to locked_ with the current time.
				if (validate(t)) {
					unlocked_.remove(t);
					locked_.put(t, now);
					return t;
				} else {
					// object failed validation
					unlocked_.remove(t);
					expire(t);
				}
			}
		}
		// no objects available, create a new one
		t = create();
		// There is no upper limit on pool size: whenever no idle object is valid, another one is
		// created.
		locked_.put(t, now);
		return t;
	}
	
	/**
	 * Return the object into the pool.
	 * 
	 * @param t
	 */
	public synchronized void checkIn(T t) {
		long now = System.currentTimeMillis();
		// null is ignored. A non-null object becomes idle even if it was never checked out from
		// this pool.
		if (t != null) {
			locked_.remove(t);
			unlocked_.put(t, now);
		}
	}
	
	/**
	 * Expire objects that have been checked in for longer than the expiration
	 * time.
	 */
	public synchronized void cleanUp() {
		long now = System.currentTimeMillis();
		Enumeration<T> e = unlocked_.keys();
		while (e.hasMoreElements()) {
			T t = e.nextElement();
			// An object idle for exactly expirationTime_ ms is kept until the next sweep.
			if ((now - unlocked_.get(t)) > expirationTime_) {
				unlocked_.remove(t);
				expire(t);
			}
		}
		// suggests GC, since unused objects are now abundant
		System.gc();
	}
	
	/**
	 * Stop all clean-up operations (and threads!)
	 */
	public void stopCleanUpThread() {
		if (cleaner_ == null) {
			return;
		}
		// shutdown sets the flag and interrupt cuts the current sleep short, so the thread exits
		// without waiting out a full period.
		cleaner_.shutdown();
		cleaner_.interrupt();
	}
	
	/**
	 * Clean up thread that is registered to its parent ObjectPool. It holds a
	 * weak reference to that parent ObjectPool and when the ObjectPool is
	 * garbage collected, it cleans itself up.
	 * 
	 * <p>
	 * IMPORTANT: It's a static inner class so that the parent ObjectPool does
	 * not have to be strongly referenced due to this thread
	 */
	private static class CleanUpThread<T> extends Thread {
		private static volatile int CLEANUP_THREAD_NUM = 0;
		private WeakReference<ObjectPool<T>> weakpool_;
		private long sleepTime_;
		private boolean stop = false;
		
		CleanUpThread(ObjectPool<T> pool, long sleepTime) {
			// The name is built with static calls because no instance code can run before super().
			super(
					MessageFormat.format("ObjectPool - Cleanup Thread #{0}, ObjectPool object #{1}", nextCleanupThreadNum(), Integer.toHexString(pool.hashCode()))
					);
			weakpool_ = new WeakReference<ObjectPool<T>>(pool);
			sleepTime_ = sleepTime;
			
			// Daemon, so a running cleaner never keeps the JVM alive.
			this.setDaemon(true);
		}
		
		/**
		 * Returns the next clean-up thread number.
		 */
		private static int nextCleanupThreadNum() {
			// if max value is reached, roll back to 1
			if (CLEANUP_THREAD_NUM >= Integer.MAX_VALUE) {
				CLEANUP_THREAD_NUM = 0;
			}
			return ++CLEANUP_THREAD_NUM;
		}
		
		@Override
		public void run() {
			try {
				// Each pass sleeps first, so the first sweep comes one period after init. The loop
				// ends on shutdown or once the pool has been garbage collected.
				do {
					try {
						sleep(sleepTime_);
					} catch (InterruptedException e) {
						// interrupted by stopCleanUpThread; the stop flag is checked next
					}
				} while (!isStopped() && tryWeakCleanup());
				stop = true;
			} finally {
				Logger.getLogger(CleanUpThread.class.getName()).fine(MessageFormat.format("Clean-up Thread ''{0}'' finished", this.getName()));
			}
			
		}
		
		/**
		 * Calls parent clean up if the parent still exists
		 * 
		 * @return true if was able to clean up
		 */
		private boolean tryWeakCleanup() {
			// The strong reference lives only for this call, which lets the pool be collected
			// between sweeps.
			ObjectPool<T> pool = weakpool_.get();
			if (pool != null) {
				pool.cleanUp();
			}
			return pool != null;
		}
		
		public synchronized boolean isStopped() {
			return stop;
		}
		
		public synchronized void shutdown() {
			stop = true;
		}
	}
	
}
