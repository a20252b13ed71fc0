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
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Buffers automation log entries in memory and writes them to the database on a background thread,
 * so callers of append never wait on the database.
 */
public class AutomationsLogger extends ManagerBase
{
    // Entries are buffered and written to the database in batches by flush()
    private static final class AutomationsLogEntry
    {
        final Date date;
        final IFMEAutomationLogEntry.Severity severity;
        final Integer key; // null means no keyed message
        final String message;
        final java.util.UUID correlationId; // may be null
        final java.util.UUID automationId;

        private AutomationsLogEntry(final ILogger.LogEntry entry,
                                    final java.util.UUID correlationId,
                                    final java.util.UUID automationId)
        {
            // Severity is converted when the entry is created, so an unmapped severity throws
            // IllegalArgumentException on the thread calling append, not during flush.
            this(entry.date, AutomationsLogger.convert(entry.severity), entry.key, entry.message, correlationId, automationId);
        }

        private AutomationsLogEntry(final Date date,
                                    final IFMEAutomationLogEntry.Severity severity,
                                    final Integer key,
                                    final String message,
                                    final java.util.UUID correlationId,
                                    final java.util.UUID automationId)
        {
            this.date = date;
            this.severity = severity;
            this.key = key;
            this.message = message;
            this.correlationId = correlationId;
            this.automationId = automationId;
        }

        static AutomationsLogEntry create(final ILogger.LogEntry entry,
                                          final java.util.UUID correlationId,
                                          final java.util.UUID automationId)
        {
            return new AutomationsLogEntry(entry, correlationId, automationId);
        }

        static AutomationsLogEntry create(final String message,
                                          final java.util.UUID correlationId,
                                          final java.util.UUID automationId)
        {
            // User messages are timestamped when they are created, have no message key and always
            // use the LogAction severity.
            return new AutomationsLogEntry(new Date(), IFMEAutomationLogEntry.Severity.LogAction, null, message, correlationId, automationId);
        }
    }

    /**
     * The queue is unbounded, so append never blocks or rejects an entry. It is the only state
     * shared between producer threads and the flush thread.
     */
    private final BlockingQueue<AutomationsLogEntry> entries_ = new LinkedBlockingQueue<>();
    /**
     * A single thread means scheduled flushes never overlap with each other. A direct call to
     * flush() can still run at the same time.
     */
    private final ScheduledExecutorService executor_ = Executors.newSingleThreadScheduledExecutor();

    public AutomationsLogger(final FMEServerDBConnectionPool dbConnectionPool,
                             final MessageLogger messageLogger,
                             final IFMEResourceBundle resourceBundle)
    {
        super(dbConnectionPool, messageLogger, resourceBundle);

        // Schedule a background task that flushes every second
        executor_.scheduleWithFixedDelay(this::flush, 1, 1, TimeUnit.SECONDS);
    }

    public void append(final ILogger.LogEntry entry,
                       final java.util.UUID correlationId,
                       final java.util.UUID automationId)
    {
        entries_.add(AutomationsLogEntry.create(entry, correlationId, automationId));
    }

    public void append(final ILogger.LogEntry entry,
                       final java.util.UUID automationId)
    {
        entries_.add(AutomationsLogEntry.create(entry, null, automationId));
    }

    public void appendUserMessage(final String message,
                                  final java.util.UUID correlationId,
                                  final java.util.UUID automationId)
    {
        entries_.add(AutomationsLogEntry.create(message, correlationId, automationId));
    }

    public void flush()
    {
        // This skips a database round trip when nothing is buffered. An entry added just after
        // this check waits for the next run.
        if (entries_.isEmpty())
            return;

        try
        {
            execute(() -> {
                final List<AutomationsLogEntry> entries = new ArrayList<>();

                // drainTo empties the queue into a local batch. Entries appended while the batch
                // is written stay queued for the next flush.
                entries_.drainTo(entries);

                for (final AutomationsLogEntry entry : entries)
                {
                    // Each entry has its own try block, so one failed insert does not drop the
                    // rest of the batch. The failed entry is logged and not requeued.
                    try
                    {
                        final String message = MessageLogger.createMessageWithKey(entry.key, entry.message);

                        // The insert overload depends on whether a correlation id is present.
                        // Entries from append(entry, automationId) always take this branch.
                        if (entry.correlationId == null)
                        {
                            db_.insertAutomationLogEntry(
                                    entry.date,
                                    entry.severity,
                                    message,
                                    entry.automationId);
                        }
                        else
                        {
                            db_.insertAutomationLogEntry(
                                    entry.date,
                                    entry.severity,
                                    message,
                                    entry.correlationId,
                                    entry.automationId);
                        }

                    }
                    catch (final SQLException e)
                    {
                        msgLogger_.error(resBundle_.getMessage(410134, e.getLocalizedMessage()));
                    }
                }
            });
        }
        catch (final FMEServerException e)
        {
            // Both checked exceptions are caught here, so flush never throws them. A task run by
            // scheduleWithFixedDelay that throws gets no further runs.
            msgLogger_.error(resBundle_.getMessage(410134, e.getLocalizedMessage()));
        }
    }

    /**
     * Stats and Debug fold into Inform, and Fatal folds into Error. Any other value throws
     * IllegalArgumentException.
     */
    private static IFMEAutomationLogEntry.Severity convert(final ILogger.Severity severity)
    {
        switch(severity)
        {
            case Stats:
            case Debug:
            case Inform:  return IFMEAutomationLogEntry.Severity.Inform;
            case Warn:    return IFMEAutomationLogEntry.Severity.Warn;
            case Error:
            case Fatal:   return IFMEAutomationLogEntry.Severity.Error;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * This stops the periodic flush. It does not call flush(), so buffered entries are written
     * only if flush() is called first.
     */
    public void shutdown()
    {
        executor_.shutdown();
    }
}
