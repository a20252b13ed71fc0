package COM.elrolix.fmeserver.api.cleanup;

import COM.elrolix.fmeserver.api.IEncodable;

/** 
 * FME Server API representation of an FME Server Cleanup Task. 
 * 
 * <h3>Configuration and Settings</h3>
 * The various settings of the cleanup task configures and defines what it does and how. The following properties 
 * define a cleanup task:
 * <table border="1" width="100%">
 * 	<thead><tr><th>Property</th><th>Description</th></tr></thead>
 * 	<tr>
 * 		<td>Category</td>
 * 		<td>The name of the <i>category</i> of the cleanup task (<code>getCategory()</code>)
 * 	</tr>
 * 	<tr>
 * 		<td>Name</td>
 * 		<td>The name of the cleanup task (<code>getName()</code>)
 * 	</tr>
 * 	<tr>
 * 		<td>Description</td>
 * 		<td>The description of the cleanup task (<code>getDescription()</code>)	
 * 	</tr>
 *  <tr>
 * 		<td>Enabled</td>
 * 		<td>If the cleanup task should be enabled (<code>true</code>) or disabled (<code>false</code>)
 * 		(<code>getIsEnabled()</code>)
 * 	</tr>
 * </table>
 */
public interface IFMECleanupTask extends IEncodable {
	/** The kinds of cleanup task. */
	public enum Type { ArchiveFile, ArchiveJob, DeleteFiles, DeleteJobs, DeleteExpiredTokens, DeleteSystemEvents, DeleteAutomationLogs }

	/**
	 * Gets the kind of the cleanup task.
	 *
	 * @return the <code>Type</code> of the cleanup task
	 */
	public Type getType();

	/**
	 * Gets the category of the cleanup task.
	 * 
	 * @return the <code>String</code> representing the category of the cleanup task
	 */
	public String getCategory();

	/**
	 * Gets the name of the cleanup task. Note that categories and names form a hierarchy for organizing
	 *  cleanup tasks for browsing; names should be unique within a category.
	 * 
	 * @return the <code>String</code> representing the name of the cleanup task
	 */
	public String getName();

	/**
	 * Gets the description of the cleanup task.
	 * 
	 * @return the <code>String</code> representing the description of the cleanup task
	 */
	public String getDescription();

	/**
	 * Gets whether or not the cleanup task is enabled.
	 * 
	 * @return <code>true</code> if the cleanup task is to be enabled, <code>false</code> if the cleanup task
	 * 	is to be disabled.
	 */
	public boolean getIsEnabled();

	
	/**
	 * Sets whether or not the cleanup task is enabled.
	 */
	public void setIsEnabled(boolean isEnabled);
}
