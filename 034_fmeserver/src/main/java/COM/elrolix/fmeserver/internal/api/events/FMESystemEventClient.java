package COM.elrolix.fmeserver.internal.api.events;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.event.IFMESystemEvent;
import COM.elrolix.fmeserver.api.event.IFMESystemEventManager;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FMESystemEventClient {
	private static final int MAX_THREADS = 10; // Limit the max threads for the thread pool to 10
	/**
	 * Shared by all callers, so at most 10 submissions run at once and any further ones queue.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);

	private static void submitSystemEventHelper(IFMESystemEventManager systemEventManager, String eventName,
			Map<String, String> header, String body) throws FMEServerException {

		IFMESystemEvent event = systemEventManager.createEvent(eventName, header, body);
		systemEventManager.submitEvent(event);
	}

	/**
	 * Submits a system event to the system event manager. Submit the event in a thread that handles exceptions.
	 */
	public synchronized static void submitSystemEvent(final String eventName, final Map<String, String> header,
			final String body, final MessageLogger logger) {
		
		// Create a runnable that runs the submitSystemEventHelper method. 
		// Pass it the system event manager, the event name, the header map, and the body of the event.
		// Failures are logged to a file.
		Runnable runnable = () -> {
			// Each task opens its own Notifier session, which try-with-resources closes whether or
			// not the submission succeeds.
			try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
				submitSystemEventHelper(session.getSystemEventManager(), eventName, header, body);			
			} catch (FMEServerException e) {
				logger.logErrorToFile(410405, new Object[]{eventName, e.getLocalizedMessage()});
			}
		};
		
		// Returns at once, so a failed submission reaches the caller only through the error log.
		executorService.execute(runnable);
	}
	
	/**
	* Shuts down the system event executor.
	*/
	public static void shutdownSystemEventExecutor() {
		if (executorService == null) {
			return;
		}
		
		// Disables new tasks from being submitted
	  	executorService.shutdown();
	  	// Waits at most 60 seconds, and any exception during the wait simply ends it.
	  	try {
	    	// Wait a while for existing tasks to terminate
	    	executorService.awaitTermination(60, TimeUnit.SECONDS);
	  	} catch (Exception e) {
	 	}
	 } 
}
