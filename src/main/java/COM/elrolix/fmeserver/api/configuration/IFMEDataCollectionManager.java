package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.UUID;

/**
 * Usage data collection: gathering the usage report, sending it, and its on/off setting.
 */
public interface IFMEDataCollectionManager {
    void sendUsageData() throws FMEServerException;
    String collectUsageData() throws FMEServerException;
    void initializeUsageData() throws FMEServerException;
    UUID getUsageStatisticsID() throws FMEServerException;
    void updateUsageDataIsEnabled(boolean isEnabled) throws FMEServerException;
}
