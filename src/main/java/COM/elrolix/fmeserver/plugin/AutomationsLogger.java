/*
 * Collects automation log entries from many callers and writes them to the database in batches,
 * with an optional text log file for automations in FILE logging mode. Every append overload
 * funnels into the five-argument one. That method writes FILE-mode entries straight to the file
 * and puts the rest, plus FILE-mode warnings and errors, on an unbounded queue. A single
 * background thread calls flush about once a second, which drains the queue and inserts each entry
 * through the database access inherited from ManagerBase. The file writer is shared between
 * appending threads and shutdown, so both touch it only while holding the object's lock.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class AutomationsLogger extends ManagerBase
{
    /**
     * Unbounded hand-off between appending threads and the flushing thread: add never blocks, and
     * flush takes everything present at that moment in one drainTo.
     */
    private final BlockingQueue<AutomationsLogEntry> entries_ = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService executor_ = Executors.newSingleThreadScheduledExecutor();

    /** The log file of FILE-mode automations; null when there is none. */
    private PrintWriter file_ = null;
    private final SafeDateTimeFormatter timeFormat_ = SafeDateTimeFormatter.logFileFormatter();

    public AutomationsLogger(final FMEServerDBConnectionPool dbConnectionPool,
                             final MessageLogger messageLogger,
                             final IFMEResourceBundle resourceBundle)
    {
        // After the base class is set up, the first flush is scheduled one second out, and each
        // later one starts a second after the previous one finishes, so slow database writes never
        // overlap.
        super(dbConnectionPool, messageLogger, resourceBundle);

        // Schedule a background task that flushes every second
        executor_.scheduleWithFixedDelay(this::flush, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Also writes the entries of automations in FILE logging mode to the file logFileName (appended
     * to). Without a file name, or when it cannot be opened, those entries are not written.
     */
    public AutomationsLogger(final FMEServerDBConnectionPool dbConnectionPool,
                             final MessageLogger messageLogger,
                             final IFMEResourceBundle resourceBundle,
                             final Properties configProperties,
                             final String logFileName)
    {
        // Runs the basic constructor first, so the flush schedule exists even when no file gets
        // opened.
        this(dbConnectionPool, messageLogger, resourceBundle);
        if (logFileName == null)
            return;
        try
        {
            // Missing parent directories are created, the stream opens in append mode, and the
            // writer flushes after every println, so each line reaches the file as soon as it is
            // written.
            File file = new File(logFileName).getAbsoluteFile();
            file.getParentFile().mkdirs();
            file_ = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8), true);
        }
        catch (final IOException e)
        {
            // On failure file_ stays null, and from then on FILE-mode entries are skipped by
            // writeToFile without notice.
            msgLogger_.error(e.getLocalizedMessage());
        }
    }

    public void append(final ILogger.LogEntry entry,
                       final java.util.UUID correlationId,
                       final java.util.UUID automationId)
    {
        // The short forms use DB mode with no automation name; this one keeps the correlation id,
        // and the next one passes null for it.
        append(entry, correlationId, automationId, null, FMEAutomationLoggingMode.DB);
    }

    public void append(final ILogger.LogEntry entry,
                       final java.util.UUID automationId)
    {
        append(entry, null, automationId, null, FMEAutomationLoggingMode.DB);
    }

    public void append(final ILogger.LogEntry entry,
                       final java.util.UUID automationId,
                       final String automationName,
                       final FMEAutomationLoggingMode loggingMode)
    {
        append(entry, null, automationId, automationName, loggingMode);
    }

    /**
     * In FILE mode the entry goes to the log file, and only warnings and errors also go to the
     * database, where they count in the automation's statistics. Otherwise it goes to the database.
     */
    public void append(final ILogger.LogEntry entry,
                       final java.util.UUID correlationId,
                       final java.util.UUID automationId,
                       final String automationName,
                       final FMEAutomationLoggingMode loggingMode)
    {
        // Example: a FILE-mode entry that is neither warning nor error is only written to the
        // file, while a FILE-mode error is written to the file and also queued for the database.
        final AutomationsLogEntry logEntry = AutomationsLogEntry.create(entry, correlationId, automationId, automationName, loggingMode);
        if (loggingMode == FMEAutomationLoggingMode.FILE)
        {
            writeToFile(logEntry);
            if (!logEntry.isWarningOrError())
                return;
        }
        entries_.add(logEntry);
    }

    public void appendUserMessage(final String message,
                                  final java.util.UUID correlationId,
                                  final java.util.UUID automationId)
    {
        // User messages are built from a plain string and are always queued for the database in DB
        // mode.
        entries_.add(AutomationsLogEntry.create(message, correlationId, automationId, null, FMEAutomationLoggingMode.DB));
    }

    /**
     * Synchronized so that no write races with shutdown closing the writer; after shutdown file_
     * is null and writes are dropped.
     */
    private synchronized void writeToFile(final AutomationsLogEntry entry)
    {
        // Each line holds the date, then the severity name upper-cased under Locale.ENGLISH so the
        // default locale cannot change it, left-aligned in nine columns (ERROR gets four trailing
        // spaces), then the entry's own text, with three spaces between fields.
        if (file_ != null)
            file_.println(String.format("%s   %-9s   %s", timeFormat_.getDateTime(entry.date),
                    entry.severity.name().toUpperCase(Locale.ENGLISH), entry));
    }

    public void flush()
    {
        // A cheap check outside execute, so an idle second costs no database work; entries added
        // after it are still picked up by drainTo or by the next run.
        if (entries_.isEmpty())
            return;

        try
        {
            execute(() -> {
                final List<AutomationsLogEntry> entries = new ArrayList<>();

                entries_.drainTo(entries);

                for (final AutomationsLogEntry entry : entries)
                {
                    // Each insert has its own catch, so one failed row is logged and the rest of
                    // the batch is still written.
                    try
                    {
                        final String message = MessageLogger.createMessageWithKey(entry.key, entry.message);

                        // Entries with no event id go through the insert overload that takes none.
                        if (entry.eventId == null)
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
                                    entry.eventId,
                                    entry.automationId);
                        }

                    }
                    catch (final SQLException e)
                    {
                        msgLogger_.error(resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationLogEntryError, e.getLocalizedMessage()));
                    }
                }
            });
        }
        catch (final FMEServerException e)
        {
            // Covers failures of execute itself and reports them with the same message used for a
            // single failed insert.
            msgLogger_.error(resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationLogEntryError, e.getLocalizedMessage()));
        }
    }

    public void shutdown()
    {
        // Stops further scheduled flushes, then closes the file under the same lock that
        // writeToFile holds.
        executor_.shutdown();
        synchronized (this)
        {
            if (file_ != null)
                file_.close();
            file_ = null;
        }
    }
}
