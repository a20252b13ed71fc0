package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import org.json.JSONObject;

public class EnginesDataCollector extends ManagerBase {

    private static final String kNumStandardEngines = "standardEngineCount";
    private static final String kNumCPUEngines = "cpuEngineCount";

    public EnginesDataCollector(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resourceBundle) {
        super(db, msgLogger, resourceBundle);
    }

    /**
     * Retrieves the number of connected engines by type.
     * <p>
     * This method queries the database to retrieve the number of connected engines
     * of the given {@link FMEEngineType}.
     *
     * @param enginesType the type of engines to count
     * @return the number of connected engines of the specified type
     * @throws FMEServerException if there is an error while retrieving the count
     */
    private int getNumConnectedEnginesByType(FMEEngineType enginesType) throws FMEServerException {
        // The result set is closed by try-with-resources. A query with no row counts as 0, and any
        // exception is wrapped in FMEServerException.
        return execute(() -> {
            try (var rs = db_.getNumConnectedEnginesByType(enginesType.asInteger())) {
                return rs.next() ? rs.getInt(1) : 0;
            } catch (Exception e) {
                throw new FMEServerException(e);
            }
        });
    }

    /**
     * STANDARD engines are reported under standardEngineCount and DYNAMIC engines under
     * cpuEngineCount.
     */
    public JSONObject getData() throws FMEServerException {
        JSONObject enginesData = new JSONObject();
        enginesData.put(kNumStandardEngines, getNumConnectedEnginesByType(FMEEngineType.STANDARD));
        enginesData.put(kNumCPUEngines, getNumConnectedEnginesByType(FMEEngineType.DYNAMIC));
        return enginesData;
    }
}
