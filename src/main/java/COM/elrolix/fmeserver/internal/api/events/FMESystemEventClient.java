package COM.elrolix.fmeserver.internal.api.events;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.event.IFMESystemEvent;
import COM.elrolix.fmeserver.api.event.IFMESystemEventManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Submits system events on a static pool shared by every caller, so the caller's thread never
 * waits for a session or a submission.
 */
public class FMESystemEventClient {

    private static final int MAX_THREADS = 10;
    /**
     * At most ten submissions run at once and the rest queue. Daemon threads do not keep the JVM
     * alive on their own.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS, DaemonThreadFactory.createWithPrefix("system-event-client-"));

    private static void submitSystemEventHelper(IFMESystemEventManager systemEventManager, String eventName, Map<String, String> header, String body) throws FMEServerException {
        IFMESystemEvent event = systemEventManager.createEvent(eventName, header, body);
        systemEventManager.submitEvent(event);
    }

    /**
     * Submits a system event asynchronously on this class's own thread pool.
     * Failures are logged without raising a further event.
     *
     * @param eventName the event name
     * @param header    the event header
     * @param body      the event body
     * @param logger    logger for submission failures
     */
    public static synchronized void submitSystemEvent(final String eventName, final Map<String, String> header, final String body, final MessageLogger logger) {
        // Runnable to submit the system event
        Runnable runnable = () -> {
            // Each submission opens and closes its own Notifier session, so pool threads never
            // share a session.
            try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
                submitSystemEventHelper(session.getSystemEventManager(), eventName, header, body);
            } catch (FMEServerException e) {
                // Logs through the no-event path so that a failed submission does not itself raise
                // another system event.
                logger.errorNoEvent(IFMEServerInternalConstants.kResSystemEventSubmitEventFailure,
                        new Object[]{eventName, e.getLocalizedMessage()});
            }
        };
        // This runnable submits the system event
        executorService.execute(runnable);
    }
    
    /**
     * Stops intake and waits up to 60 seconds for queued submissions. After this,
     * submitSystemEvent throws RejectedExecutionException.
     */
    public static void shutdownSystemEventExecutor(){
        executorService.shutdown();
        try {
            // A timeout or interruption is swallowed, so returning does not mean every queued
            // event was sent.
            executorService.awaitTermination(60, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            // Ignored.
        }
    }
}
