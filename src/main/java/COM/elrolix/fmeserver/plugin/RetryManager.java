/*
 * Decides in one database transaction whether an automation may still be retried: it must still
 * exist, be enabled, and not have been updated after the action's start time. Calls are
 * synchronized on the manager, so concurrent checks run one at a time. If the transaction fails,
 * the error is logged and true is returned.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

/**
 * The {@code RetryManager} ensures that automation retries are performed on
 * the state of the underlying database.
 */
public class RetryManager extends ManagerBase
{
  public RetryManager(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle fmeResourceBundle) {
    super(db, msgLogger, fmeResourceBundle);
  }

  public synchronized boolean isEnabledAndLastUpdatedBefore(UUID automationId, Instant actionStartTime) {
    try {
      return (Boolean) execute((Transaction) () -> {
        Optional<IFMEAutomation> automation = db_.getAutomation(automationId);
        if (!automation.isPresent()) return false; // The automation has been deleted
        boolean enabled = automation.get().getIsEnabled();
        Instant lastUpdated = automation.get().getDateUpdated().toInstant();
        // An update at exactly the start time still allows a retry: updated 10:00:00 with a start
        // of 10:00:00 gives compareTo 0, which passes the check.
        return enabled && lastUpdated.compareTo(actionStartTime) <= 0;
      });
    } catch (FMEServerException exception) {
      msgLogger_.error(exception.getLocalizedMessage());
      return true; // Retry anyway on error
    }

  }
}
