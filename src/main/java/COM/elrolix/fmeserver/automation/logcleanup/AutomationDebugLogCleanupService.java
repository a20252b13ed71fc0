/*
 * Trims automation debug logs in the background. Callers invoke cleanupAutomationDebugLogs
 * repeatedly. It only queues a count-and-delete task on a single daemon thread when cleanup is
 * enabled and checkInterval seconds have passed since the last accepted check. The task deletes
 * entries once the count exceeds the configured maximum.
 */
package COM.elrolix.fmeserver.automation.logcleanup;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.MessageLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class AutomationDebugLogCleanupService {

  private final MessageLogger msgLogger;
  private final ExecutorService executor;
  private final IAutomationDebugLogCleanupManager automationLogCleanupManager;
  private long maxNumAutomationLogs;
  private boolean isEnabled;
  private long checkInterval;
  private long timeSinceLastCheck;

  public AutomationDebugLogCleanupService(MessageLogger messageLogger,
      IAutomationDebugLogCleanupManager automationDebugLogCleanupManager) {

    this.msgLogger = messageLogger;
    this.automationLogCleanupManager = automationDebugLogCleanupManager;
    this.executor = buildExecutor();
    // Starting the clock at construction means the first cleanup can run only after one full
    // interval.
    this.timeSinceLastCheck = (System.currentTimeMillis());
    var configuration = Configuration.configuration();
    // Settings are read once here, so later configuration changes are not picked up. The defaults
    // are enabled, 200000 entries, and a 120-second interval.
    this.isEnabled = configuration.getOptBooleanOrDefault(Configuration.PropertyKey.ENABLE_AUTOMATION_LOG_CLEANUP, true);
    this.maxNumAutomationLogs = configuration
        .getOptLongOrDefault(Configuration.PropertyKey.MAX_NUM_AUTOMATION_DEBUG_LOGS, 200000);
    this.checkInterval = configuration
        .getOptLongOrDefault(Configuration.PropertyKey.AUTOMATION_DEBUG_CLEANUP_INTERVAL, 120);
  }

  private ThreadPoolExecutor buildExecutor() {
    ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("automation-debug-log-cleanup");
    // One worker and a queue of one allow at most one running task and one waiting task. A further
    // submission discards the waiting task rather than building a backlog.
    RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();
    return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1),
        threadFactory, handler);
  }

  public void cleanupAutomationDebugLogs() {
    if (isEnabled) {
      if (shouldRunCleanup()) {
        executor.submit(this::countAndCleanupAutomationDebugLogs);
      }
    }

  }

  private void countAndCleanupAutomationDebugLogs() {
    try {
      long currentNumAutomationLogs = automationLogCleanupManager.getNumberOfAutomationDebugLogs();
      if (currentNumAutomationLogs > maxNumAutomationLogs) {
        msgLogger.inform(IFMEServerInternalConstants.kResAutomationDebugLogDeletion);
        // Asks for 90 percent of the current count, truncated. For example, 250000 entries gives
        // 225000 to delete.
        automationLogCleanupManager.deleteAutomationDebugLogsByNumEntries(
            (long) (currentNumAutomationLogs * 0.9));
      }
    } catch (FMEServerException e) {
      msgLogger.error(e.getLocalizedMessage());
    }
  }

  public boolean shouldRunCleanup() {
    // Elapsed milliseconds are divided by 1000 with truncation, so 119999 ms gives 119 and returns
    // false under the 120-second default. The timestamp is reset only when returning true.
    if ((System.currentTimeMillis() - timeSinceLastCheck) / 1000 >= checkInterval) {
      timeSinceLastCheck = System.currentTimeMillis();
      return true;
    }
    return false;
  }
}
