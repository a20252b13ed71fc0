/*
 * Reads a workspace's parameters from the server database inside the base class's execute wrapper,
 * returning a map from column 2 to column 5 of each parameter row. The repository name is resolved
 * to an id, then the workspace to an item id, before rows are read.
 */
package COM.elrolix.fmeserver.notification.plugin.workspace;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WorkspaceManager extends ManagerBase {

    public WorkspaceManager(FMEServerDBConnectionPool pool, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
        super(pool, messageLogger, resourceBundle);
    }

    public Set<String> getWorkspaceParameters(String repository, String workspace) throws FMEServerException {
        // Only the map's keys are returned, so order is not kept.
        return getWorkspaceParametersNameAndType(repository, workspace).keySet();
    }

    public Map<String, String> getWorkspaceParametersNameAndType(String repository, String workspace) throws FMEServerException {
        return execute(() -> {
            long repositoryId = db_.getRepositoryId(repository);
            long itemId = db_.getItemId(repositoryId, workspace);

            // An item id of -1 is reported as NOT_FOUND, naming both workspace and repository.
            if (itemId == -1) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        msgLogger_.getMessage(IFMESubscriberPluginWorkspaceConstants.kResWorkspaceInvalid, workspace, repository));
            } else {
                // Try-with-resources closes the result set even when reading a row throws.
                try (ResultSet rs = db_.getParameters(itemId)) {
                    Map<String, String> parameters = new HashMap<>();

                    while (rs.next()) {
                        // A repeated key keeps the last row's value; no rows yields an empty map.
                        parameters.put(rs.getString(2), rs.getString(5));
                    }

                    return parameters;
                }
            }
        });
    }
}
