package COM.elrolix.fmeserver.notification.plugin.config;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

/* Class to manager retries of action types. */
public class RetryManager extends ManagerBase {

    /*
    Create a RetryManager object which gives access to the FMEServer API
     - db: connection to database of servers and resources
     - msgLogger: Logger object for displaying messages in logs
     - fmeResourceBundle: Handles internationalization of messages
    */
    public RetryManager(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle fmeResourceBundle) {
        super(db, msgLogger, fmeResourceBundle);
    }

    /*
    Method to determine whether the notification event that caused current action should be dead-lettered.
    Checks if the corresponding automation is enabled and if the action was created before any changes to the automation.
     - automationId: id of the automation to check
     - actionStartTime: time at which the current publication of the event was started
    Returns false if the automation is disabled or if the automation was updated after the action was started.
     */
    public synchronized boolean isEnabledAndLastUpdatedBefore(UUID automationId, Instant actionStartTime) {
        // Returning true keeps retries going, since RetryPolicyDecision retries only while this
        // holds. Returning false ends them and leaves the event dead-lettered.
        try {
            return execute(() -> {
                Optional<IFMEAutomation> automation = db_.getAutomation(automationId);
                if (!automation.isPresent()) {
                    return false; // Dead-letter notifications for deleted automations
                }
                boolean enabled = automation.get().getIsEnabled();
                Instant lastUpdated = automation.get().getDateUpdated().toInstant();
                // compareTo <= 0 treats an update at exactly the action start time as unchanged.
                // Only a strictly later update ends retries.
                return enabled && (lastUpdated.compareTo(actionStartTime)) <= 0;
            });
        } catch (FMEServerException exception) {
            // A database failure is logged and treated like an enabled, unchanged automation, so a
            // DeadLetter result is still retried.
            msgLogger_.error(exception.getLocalizedMessage());
            return true; // Default to not dead-lettering the event
        }
    }
}
