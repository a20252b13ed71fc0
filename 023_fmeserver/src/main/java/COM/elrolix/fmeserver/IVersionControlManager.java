/*
 * Declares the version-control operations for repository items: reading, updating, enabling and
 * resetting the settings; listing and counting commits by identity, by repository or by a single
 * repository item; pushing commits to or fetching them from a remote; and getting an item's file
 * from a commit or committing an item. Each commit listing comes in two forms, one returning every
 * match and one bounded by begin and end indexes, and each has a count method that takes the same
 * filter.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMECommit;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEVersionControl;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.UUID;

public interface IVersionControlManager {

    IFMEVersionControl getVersionControl() throws FMEServerException;
 
    void updateVersionControl(IFMEVersionControl versionControl) throws FMEServerException;

    void enableVersionControl(boolean enable) throws FMEServerException;

    void resetVersionControl() throws FMEServerException;

    List<IFMECommit> getAllCommits(IFMEIdentity identity) throws FMEServerException;

    /**
     * Ranged form of getAllCommits for the same identity. The count from getNumCommits with that
     * identity gives the total the indexes can range over.
     */
    List<IFMECommit> getCommits(long beginIndex, long endIndex, IFMEIdentity identity) throws FMEServerException;

    List<IFMECommit> getAllCommitsForRepository(String repositoryName) throws FMEServerException;

    List<IFMECommit> getCommitsForRepository(long beginIndex, long endIndex, String repositoryName) throws FMEServerException;

    List<IFMECommit> getAllCommitsForRepositoryItem(String repositoryName, String itemPath) throws FMEServerException;
    
    List<IFMECommit> getCommitsForRepositoryItem(long beginIndex, long endIndex, String repositoryName, String itemPath) throws FMEServerException;

    long getNumCommits(IFMEIdentity identity) throws FMEServerException;

    long getNumCommitsForRepository(String repositoryName) throws FMEServerException;

    long getNumCommitsForRepositoryItem(String repositoryName, String itemPath) throws FMEServerException;

    void pushCommitsToRemote(boolean isUpstream) throws FMEServerException;

    void fetchCommitsFromRemote(boolean isUpstream) throws FMEServerException;

    /**
     * Unlike the other methods, this one takes a SocketChannel as well as the commit ID. It
     * returns a String.
     */
    String getItemFileFromCommit(String commitID, SocketChannel channel) throws FMEServerException;

    void commitItem(String path, String comment, String url, UUID id) throws FMEServerException;
}
