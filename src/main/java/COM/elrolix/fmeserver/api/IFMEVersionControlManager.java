/*
 * Reads, updates, enables, disables or resets the version control settings, lists and counts
 * commits matching a filter, pushes commits to or fetches them from a remote, and returns one item
 * by revision and path as a String.
 */
package COM.elrolix.fmeserver.api;

import java.util.List;
import java.util.Map;

public interface IFMEVersionControlManager
{
	public IFMEVersionControl getVersionControl() throws FMEServerException;
	public void updateVersionControl(IFMEVersionControl versionControl) throws FMEServerException;
	public void enableVersionControl(boolean enabled) throws FMEServerException;
	public void resetVersionControl() throws FMEServerException;
	
	public List<IFMECommit> getCommits(Map<String, String> filter) throws FMEServerException;
	public long getNumCommits(Map<String, String> filter) throws FMEServerException;
	
	/**
	 * Push and fetch each take a restart flag.
	 */
	public void pushCommitsToRemote(boolean restart) throws FMEServerException;
	public void fetchCommitsFromRemote(boolean restart) throws FMEServerException;

	public String getItemFromCommit(String revision, String path) throws FMEServerException;
}
