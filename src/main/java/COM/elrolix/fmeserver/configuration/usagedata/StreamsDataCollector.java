/*
 * Builds the streams section of the usage data as a JSON object holding one count, which it reads
 * from the StreamManager given at construction. The connection pool, logger and resource bundle
 * are handed to ManagerBase.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.streams.StreamManager;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import org.json.JSONObject;

public class StreamsDataCollector extends ManagerBase {

    /**
     * Key for the stream count inside the returned object, so a result looks like {"count": 4}.
     */
    public static final String kCount = "count";

    private final StreamManager streamManager_;

    public StreamsDataCollector(FMEServerDBConnectionPool db, MessageLogger msgLogger,
                                IFMEResourceBundle resourceBundle, StreamManager streamManager)
    {
        super(db, msgLogger, resourceBundle);
        streamManager_ = streamManager;
    }

    private int getNumStreams() throws FMEServerException {
        // The cast narrows the manager's count to an int before it is stored.
        return (int)streamManager_.getNumStreams();
    }

    public JSONObject getData() throws FMEServerException {
        JSONObject streamsData = new JSONObject();
        streamsData.put(kCount,getNumStreams());
        return streamsData;
    }
}
