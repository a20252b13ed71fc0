package COM.elrolix.fmeserver.api;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.logging.Logger;

/*
 * 
 * This is the thread class that handles clean up of the pool object.
 * if the FMEServerObjectPool object is garbage collected this thread will exit
 * The thread will be named "FMEServerObjectPool - Cleanup Thread #{0}, FMEServerObjectPool object #{1}"
 * where {0} is the thread number and {1} is the hash code of the pool that it is cleaning up.
 * 
 */
class CleanUpThread<T> extends Thread {
  private static volatile int CLEANUP_THREAD_NUM = 0;

  /**
   * A weak reference keeps this thread from holding the pool alive. Once the pool is collected,
   * tryWeakCleanup returns false and the loop ends.
   */
  private WeakReference<FMEServerObjectPool<T>> weakpool_;

  private long sleepTime;

  private boolean stop = false;

  CleanUpThread(FMEServerObjectPool<T> pool, long sleepTime) {
    super(MessageFormat.format("FMEServerObjectPool - Cleanup Thread #{0}, FMEServerObjectPool object #{1}", nextCleanupThreadNum(), Integer.toHexString(pool.hashCode())));
    weakpool_ = new WeakReference<FMEServerObjectPool<T>>(pool);
    this.sleepTime = sleepTime;
    setDaemon(true);// to allow sudden jvm termination.
    // The thread then holds no reference to the creating thread's class loader.
    setContextClassLoader(null);
  }

  /**
   * Next clean-up thread number.
   * 
   * @return int
   */
  private synchronized static int nextCleanupThreadNum() {
    // reset the counter
    if (CLEANUP_THREAD_NUM >= Integer.MAX_VALUE)
      CLEANUP_THREAD_NUM = 0;
    // The counter is reset before it could overflow, so numbers run from 1 to Integer.MAX_VALUE
    // and then start again at 1.
    return ++CLEANUP_THREAD_NUM;
  }

  public void run() {
    try {
      for (;;) {
        try {
          // An interrupt only cuts the sleep short. The stop flag is checked right after, so
          // shutdown followed by interrupt ends the thread without waiting out sleepTime.
          sleep(sleepTime);
        }
        catch (InterruptedException e) {
        }

        if (isStopped() || !tryWeakCleanup())
          break;
      }
      // Marks the thread stopped even when it ended because the pool was collected.
      shutdown();
    }
    finally {
      Logger.getLogger(CleanUpThread.class.getName()).fine(MessageFormat.format("Clean-up Thread ''{0}'' finished", getName()));
    }
  }

  private boolean tryWeakCleanup() {

    FMEServerObjectPool<T> pool = weakpool_.get();
    if (pool != null)
      pool.cleanUp();

    // clean if only the pool exists.
    return pool != null;
  }

  synchronized public boolean isStopped() {
    return stop;
  }

  synchronized public void shutdown() {
    stop = true;
  }

}
