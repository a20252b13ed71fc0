package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMECommit;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEVersionControl;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.UUID;

/**
 * This interface defines all the operations on version control use cases.
 *
 */
public interface IVersionControlManager {
    /**
     * Returns the current settings for the version control
     * @return IFMEVersionControl
     */
    public IFMEVersionControl getVersionControl() throws FMEServerException;

    /**
     * Updates the settings for the version control.
     * @param info
     */
    public void updateVersionControl(IFMEVersionControl info) throws FMEServerException;

    /**
     * Enables or disables the version control in the server.
     * @param enable
     */
    public void enableVersionControl(boolean enable) throws FMEServerException;

    /**
     * Resets the IFMEVersionControl information to default information
     */
    public void resetVersionControl() throws FMEServerException;

    /**
     * Returns all the IFMECommits from the version control database.
     * @param state
     * @return
     */
    public List<IFMECommit> getAllCommits(IFMEIdentity state) throws FMEServerException;

    /**
     * Returns up to a subset IFMECommits from the version control database
     * starting from the first result, depending on the max results.
     * @param firstResult
     * @param maxResults
     * @param state
     * @return
     */
    public List<IFMECommit> getCommits(long firstResult, long maxResults, IFMEIdentity state) throws FMEServerException;

    /**
     * Returns all the IFMECommits that match the repository name, from the version control database.
     * @param repositoryName
     * @return
     */
    public List<IFMECommit> getAllCommitsForRepository(String repositoryName) throws FMEServerException;

    /**
     * Returns up to a subset IFMECommits that match the repository name from the version control database
     * starting from the first result, depending on the max results.
     * @param firstResult
     * @param maxResults
     * @param repositoryName
     * @return
     */
    public List<IFMECommit> getCommitsForRepository(long firstResult, long maxResults,
            String repositoryName) throws FMEServerException;

    /**
     * Returns all the IFMECommits that match the repository and item name from the version control database
     * @param repositoryName
     * @param fileName
     * @return
     */
    public List<IFMECommit> getAllCommitsForRepositoryItem(String repositoryName,
            String fileName) throws FMEServerException;

    /**
     * Returns up to a subset IFMECommits that match the repository and item name from the version control database
     * starting from the first result, depending on the max results.
     * @param firstResult
     * @param maxResults
     * @param repositoryName
     * @param fileName
     * @return
     */
    public List<IFMECommit> getCommitsForRepositoryItem(long firstResult, long maxResults,
            String repositoryName, String fileName) throws FMEServerException;

    /**
     * Returns the number of IFMECommits from the version control database.
     * @param state
     * @return
     */
    public long getNumCommits(IFMEIdentity state) throws FMEServerException;

    /**
     * Returns the number of IFMECommits that match the repository name from the version control database.
     * @param repositoryName
     * @return
     */
    public long getNumCommitsForRepository(String repositoryName) throws FMEServerException;

    /**
     * Returns the number of IFMECommits that match the repository and item name from the version control database.
     * @param repositoryName
     * @param fileName
     * @return
     */
    public long getNumCommitsForRepositoryItem(String repositoryName, String fileName) throws FMEServerException;

    /**
     * Pushes the commits to the remote.
     * @param sync whether to push synchronously or asynchronously
     */
    public void pushCommitsToRemote(boolean sync) throws FMEServerException;

    /**
     * Fetches the commits from the remote.
     * @param sync whether to fetch asynchronously or synchronously
     */
    public void fetchCommitsFromRemote(boolean sync) throws FMEServerException;

    /**
     * Gets the item file of a specific commit based on commit id.
     * @param commitId
     * @param socketChannel
     * @return String
     */
    public String getItemFileFromCommit(String commitId, SocketChannel socketChannel)
        throws FMEServerException;

    /**
     * Commits a specific repository item file with a given message.
     * @param repositoryName
     * @param fileName
     * @param commitMessage
     * @param userID
     */
    public void commitItem(String repositoryName, String fileName,
            String commitMessage, UUID userID) throws FMEServerException;
}
