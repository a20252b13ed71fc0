/*
 * Sends system events off the caller's thread. submitSystemEvent queues a task on a shared pool of
 * daemon threads. Each task opens its own Notifier session, creates and submits the event, then
 * closes the session. A submission failure is logged rather than thrown.
 * shutdownSystemEventExecutor stops new tasks and waits a bounded time for queued ones.
 */
package COM.elrolix.fmeserver.internal.api.events;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.event.IFMESystemEvent;
import COM.elrolix.fmeserver.api.event.IFMESystemEventManager;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A class to maintain thread executor for the sending of system event notifications
 */

public class FMESystemEventClient {
    private static final int MAX_THREADS = 10;

    // shared fixed-size pool that throttles the number of threads used
    private static final ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS,
            DaemonThreadFactory.createWithPrefix("system-event-client-"));

    /**
     * Creates the event and submits it through the same manager, so both steps use one session.
     */
    private static void submitSystemEventHelper(final IFMESystemEventManager systemEventManager, final String eventName, final Map<String, String> header, final String body) throws FMEServerException {
        final IFMESystemEvent event = systemEventManager.createEvent(eventName, header, body);
        systemEventManager.submitEvent(event);
    }

    /**
     * The lock covers only queueing the task. The network work runs later on a pool thread, and
     * the caller does not learn whether it succeeded.
     */
    public static synchronized void submitSystemEvent(final String eventName, final Map<String, String> header, final String body, final MessageLogger logger) {
        // the event is submitted asynchronously on the executor service
        Runnable runnable = () -> {
            // A fresh session per event, closed by try-with-resources when the send finishes or
            // fails.
            try (final IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
                submitSystemEventHelper(session.getSystemEventManager(), eventName, header, body);
            } catch (final FMEServerException e) {
                // Only FMEServerException is logged here. Other exceptions end the task on the
                // pool thread.
                logger.errorNoEvent(410405, eventName, e.getLocalizedMessage());
            }
        };
        executorService.execute(runnable);
    }

    public static void shutdownSystemEventExecutor() {
        executorService.shutdown();
        try {
            // Waits at most 60 seconds. Tasks still running after that are left unfinished, and an
            // interrupt during the wait is swallowed.
            executorService.awaitTermination(60L, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Ignore
        }
    }
}
