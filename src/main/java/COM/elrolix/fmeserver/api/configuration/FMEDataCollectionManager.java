/*
 * Forwards usage-data operations to the server over one channel. Each method builds a request
 * named for its operation and adds the enabled flag where needed. It then sends the request with
 * genericRequest and, for the collect and ID calls, reads a string or UUID from the response.
 */
package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.UUID;

public class FMEDataCollectionManager implements IFMEDataCollectionManager {
    /**
     * The only state; each method creates its own request from it, so calls may come in any order.
     */
    private final IFMEServerChannel channelHelper_;

    public FMEDataCollectionManager(IFMEServerChannel channelHelper) {
        channelHelper_ = channelHelper;
    }

    @Override
    public void sendUsageData() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("DATA_COLLECTION_SEND_USAGE_DATA");
        channelHelper_.genericRequest(request);
    }

    @Override
    public String collectUsageData() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("DATA_COLLECTION_COLLECT_USAGE_DATA");
        // The collected data is returned as the response's string.
        return channelHelper_.genericRequest(request).getString();
    }

    @Override
    public void initializeUsageData() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("DATA_COLLECTION_INIT_USAGE_DATA");
        channelHelper_.genericRequest(request);
    }

    @Override
    public UUID getUsageStatisticsID() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("DATA_COLLECTION_GET_USAGE_STATISTICS_ID");
        return channelHelper_.genericRequest(request).getId();
    }

    @Override
    public void updateUsageDataIsEnabled(boolean isEnabled) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("DATA_COLLECTION_UPDATE_CONFIG_IS_ENABLED");
        // The flag travels in the field isEnabled; the response is not read.
        request.appendBool("isEnabled", isEnabled);
        channelHelper_.genericRequest(request);
    }
}
