package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Optional;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class UsageStatisticsManager extends ManagerBase {

    public UsageStatisticsManager(FMEServerDBConnectionPool pool,
                                  MessageLogger messageLogger,
                                  IFMEResourceBundle resourceBundle) {
        super(pool, messageLogger, resourceBundle);
    }

    // Create row with random UUID when it doesn't already exist. It will only do this when the table is empty otherwise
    // it is a no-op
    public void initializeUsageStatsID() throws FMEServerException {
        // The existence check and the insert share one transaction.
        execute((TransactionWithoutReturn)() -> {
            if (!db_.usageStatisticsIDExists()) {
                db_.insertUsageStatisticsID(UUID.randomUUID());
            }
        });
    }

    // Retrieve the stored usage statistics UUID; fails if none is stored
    public UUID getUsageStatisticsID() throws FMEServerException {
        return execute(() -> db_.getUsageStatisticsID().orElseThrow(() ->
                        new FMEServerException(msgLogger_.getMessage(IFMEServerInternalConstants.kResErrorGettingUsageStatsID))));
    }

    /**
     * Replaces the stored ID with the given one. If none is stored, a random ID is inserted and
     * the given ID is ignored.
     */
    public void updateUsageStatsID(UUID id) throws FMEServerException {
        execute((TransactionWithoutReturn)() -> {
            Optional<UUID> existingID = db_.getUsageStatisticsID();
            if (existingID.isPresent()) {
                // The update is keyed by the current ID, so only the row that holds it changes.
                db_.updateUsageStatisticsID(id, existingID.get());
            } else {
                // no ID exists so just initialize the table with a random id
                db_.insertUsageStatisticsID(UUID.randomUUID());
            }
        });
    }
}
