/*
 * Declares version-control operations: reading, updating, enabling or resetting the configuration,
 * listing and counting commits with string query maps, pushing to or fetching from a remote,
 * reading an item at a commit, and committing a workspace node; every method declares
 * FMEServerException.
 */
package COM.elrolix.fmeserver.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMEVersionControlManager {
    IFMEVersionControl getVersionControl() throws FMEServerException;

    void updateVersionControl(IFMEVersionControl versionControl) throws FMEServerException;

    void enableVersionControl(boolean enabled) throws FMEServerException;

    void resetVersionControl() throws FMEServerException;

    List<IFMECommit> getCommits(Map<String, String> queryParams) throws FMEServerException;

    long getNumCommits(Map<String, String> queryParams) throws FMEServerException;

    void pushCommitsToRemote(boolean force) throws FMEServerException;

    void fetchCommitsFromRemote(boolean rebase) throws FMEServerException;

    String getItemFromCommit(String path, String commitID) throws FMEServerException;

    void commitItem(String comments, String userName, String workspaceNodeID, UUID destinationFolderID) throws FMEServerException;

}
