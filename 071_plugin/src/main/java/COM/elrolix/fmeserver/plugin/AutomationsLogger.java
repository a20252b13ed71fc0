package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The {@code AutomationsLogger} provides a {@code append} methods with which to log messages
 * related to executions. This class also stores execution statistics that it collects when logging messages.
 * Entries are buffered and periodically flushed to the database in a background worker thread.
 */
public class AutomationsLogger extends ManagerBase
{
  /**
   * A structure representing an Automation log entry as represented within the Automations database.
   */
  private static final class AutomationsLogEntry {
    final Date date;
    final IFMEAutomationLogEntry.Severity severity;
    final Integer key;
    final String message;
    final UUID eventId;
    final UUID automationId;

    /**
     * Conversion constructor from an {@link ILogger.LogEntry}.
     *
     * @param entry the log entry to convert
     * @param eventId the id to be assigned to the log entry
     * @param automationId the automation id to be assigned to the log entry
     */
    private AutomationsLogEntry(ILogger.LogEntry entry, UUID eventId,  UUID automationId) {
      // The severity is converted here, so an unmapped severity throws before anything is queued.
      // This is where the IllegalArgumentException documented on append comes from.
      this(entry.date, convert(entry.severity), entry.key, entry.message, eventId, automationId);
    }

    /**
     * Constructor from values.
     *
     * @param date the date of the log entry
     * @param severity the severity of the log entry
     * @param key the translation key
     * @param message the user message
     * @param eventId the eventId
     * @param automationId the automation id
     */
    private AutomationsLogEntry(Date date, IFMEAutomationLogEntry.Severity severity, Integer key, String message, UUID eventId, UUID automationId) {
      this.date = date;
      this.severity = severity;
      this.key = key;
      this.message = message;
      this.eventId = eventId;
      this.automationId = automationId;
    }

    /**
     * Creates an automation log entry from an {@link ILogger.LogEntry}.
     */
    static AutomationsLogEntry create(ILogger.LogEntry entry, UUID eventId, UUID automationId) {
      return new AutomationsLogEntry(entry, eventId, automationId);
    }

    /**
     * User messages always get the LogAction severity and no translation key. Their date is taken
     * when the message is appended, not when it is flushed.
     */
    static AutomationsLogEntry create(String message, UUID eventId, UUID automationId) {
      return new AutomationsLogEntry(new Date(), IFMEAutomationLogEntry.Severity.LogAction, null, message, eventId, automationId);
    }
  }

  /**
   * A structure to hold the statistics associated to an automations's log entries.
   */
  private static class AutomationLogStats {
    long numTotal;
    long numInform;
    long numWarnings;
    long numErrors;
    long numLogAction;

    private AutomationLogStats(long numTotal, long numInform, long numWarnings, long numErrors) {
      this.numTotal = numTotal;
      this.numInform = numInform;
      this.numWarnings = numWarnings;
      this.numErrors = numErrors;
    }

    /**
     * Total counts every entry, but only Inform, Warn and Error are bucketed. For 2 Inform, 1 Warn
     * and 1 LogAction, the result is total 4, inform 2, warnings 1, errors 0.
     */
    static AutomationLogStats create(final List<AutomationsLogEntry> entries) {
      final Map<IFMEAutomationLogEntry.Severity, Long> numEntriesBySeverity = entries.stream().collect(Collectors.groupingBy(e -> e.severity, Collectors.counting()));
      return new AutomationLogStats(entries.size(),
        numEntriesBySeverity.getOrDefault(IFMEAutomationLogEntry.Severity.Inform, 0L),
        numEntriesBySeverity.getOrDefault(IFMEAutomationLogEntry.Severity.Warn, 0L),
        numEntriesBySeverity.getOrDefault(IFMEAutomationLogEntry.Severity.Error, 0L));
    }
  }

  // We use a thread-safe queue to buffer the log entries
  private final BlockingQueue<AutomationsLogEntry> entries_ = new LinkedBlockingQueue<>();

  // The executor on which the worker thread will flush the log entries to the database
  private final ScheduledExecutorService executor_ = Executors.newSingleThreadScheduledExecutor();

  /**
   * Flushing starts at construction. The first flush runs after 1 second, and each later one runs
   * 1 second after the previous one ends, so flushes never overlap on the single worker thread.
   */
  public AutomationsLogger(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
    super(db, messageLogger, resourceBundle);

    // Periodically flush entries
    executor_.scheduleWithFixedDelay(this::flush, 1, 1, TimeUnit.SECONDS);
  }

  /**
   * Appends a log entry as well as its statistics with the specified event id.
   *
   * @param entry the log entry to append
   * @param eventId the event id to associate with this entry
   * @param automationId the automation id of this entry
   *
   * @throws IllegalArgumentException if there was a severity that wasn't covered by this method
   */
  public void append(ILogger.LogEntry entry, UUID eventId, UUID automationId) {
    entries_.add(AutomationsLogEntry.create(entry, eventId, automationId));
  }

  /**
   * Appends a log entry as well as its statistics.
   *
   * @param entry the log entry to append
   * @param automationId the automation id of this entry
   *
   * @throws IllegalArgumentException if there was a severity that wasn't covered by this method
   */
  public void append(ILogger.LogEntry entry, UUID automationId) {
    // A null event id makes flush use the insert overload that takes no event id.
    entries_.add(AutomationsLogEntry.create(entry, null, automationId));
  }

  public void appendUserMessage(final String message, final UUID correlationId, final UUID automationId) {
    entries_.add(AutomationsLogEntry.create(message, correlationId, automationId));
  }

  /**
   * Flushes all buffered log entries to the automations database. This method is blocking. This methods updates associated automations's
   * statistics.
   */
  public void flush() {
    // Skips opening a transaction when nothing is queued.
    if (entries_.isEmpty()) {
      return;
    }

    // Move all the buffered entries to a list
    final List<AutomationsLogEntry> entries = new ArrayList<>();
    // Entries appended after the drain stay queued for the next flush. Drained entries are removed
    // from the queue even if their insert later fails.
    entries_.drainTo(entries);

    try {
      // Start the transaction
      execute((TransactionWithoutReturn) () -> {

        // Create the log entry objects in the database
        for (AutomationsLogEntry entry : entries) {
          // A failed insert is logged and the loop continues, so one bad entry does not stop the
          // rest. Statistics are still computed from every drained entry.
          try {
            String message = MessageLogger.createMessageWithKey(entry.key, entry.message);
            if (entry.eventId == null) {
              db_.insertAutomationLogEntry(entry.date, entry.severity, message, entry.automationId);
            } else {
              db_.insertAutomationLogEntry(entry.date, entry.severity, message,
                                           entry.eventId, entry.automationId);
            }
          } catch (SQLException e) {
            msgLogger_.error(resBundle_.getMessage(410134, e.getLocalizedMessage()));
          }
        }

        // Grouping gives each automation a single stats update per flush, carrying only the counts
        // from this batch.
        final Map<UUID, List<AutomationsLogEntry>> entriesByAutomations = entries.stream().collect(Collectors.groupingBy(e -> e.automationId));
        for (Map.Entry<UUID, List<AutomationsLogEntry>> entryByAutomation : entriesByAutomations.entrySet()) {
          final UUID automationId = entryByAutomation.getKey();
          final AutomationLogStats stats = AutomationLogStats.create(entryByAutomation.getValue());

          // Update the statistics of the execution
          try {
            db_.updateAutomationLogStats(automationId, stats.numTotal, stats.numInform, stats.numWarnings, stats.numErrors);
          } catch (SQLException e) {
            msgLogger_.error(resBundle_.getMessage(410134, e.getLocalizedMessage()));
          }
        }
      });

    } catch (FMEServerException e) {
      // A failure of the whole transaction is only logged. The drained entries are not put back in
      // the queue.
      msgLogger_.error(resBundle_.getMessage(410134, e.getLocalizedMessage()));
    }
  }

  /**
   * Stats and Debug fold into Inform, and Fatal folds into Error. Any other severity throws
   * IllegalArgumentException.
   */
  private static IFMEAutomationLogEntry.Severity convert(final ILogger.Severity severity) {
    switch (severity) {
      case Stats:
      case Debug:
      case Inform:
        return IFMEAutomationLogEntry.Severity.Inform;
      case Warn:
        return IFMEAutomationLogEntry.Severity.Warn;
      case Error:
      case Fatal:
        return IFMEAutomationLogEntry.Severity.Error;
      default: {
        throw new IllegalArgumentException();
      }
    }
  }

  /**
   * Stops further scheduled flushes, but a flush already running completes. Entries still queued
   * are not flushed by this call.
   */
  public void shutdown() {
    executor_.shutdown();
  }
}
