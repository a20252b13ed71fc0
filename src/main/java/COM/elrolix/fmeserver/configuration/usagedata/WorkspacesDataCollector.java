/*
 * Builds the workspaces section of the usage data as a JSON object holding one count, which it
 * reads from the RepositoryManager. The other constructor arguments go to ManagerBase.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.RepositoryManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import org.json.JSONObject;

public class WorkspacesDataCollector extends ManagerBase {

    /**
     * Same literal key as the public one in StreamsDataCollector, declared here privately.
     */
    private static final String kCount = "count";

    private final RepositoryManager repositoryManager_;

    public WorkspacesDataCollector(RepositoryManager repositoryManager,
                                   FMEServerDBConnectionPool db, MessageLogger msgLogger,
                                   IFMEResourceBundle resourceBundle) {
        super(db, msgLogger, resourceBundle);
        repositoryManager_ = repositoryManager;
    }

    public JSONObject getData() throws FMEServerException {
        JSONObject workspacesData = new JSONObject();
        // The repository's workspace count is narrowed to int before it is put under the count
        // key.
        workspacesData.put(kCount, (int)repositoryManager_.getNumWorkspaces());
        return workspacesData;
    }
}
