package COM.elrolix.fmeserver.api.cleanup;

import COM.elrolix.fmeserver.api.FMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The implementation of <code>IFMECleanupTask</code>, and the base implementation of the various cleanup tasks 
 * ({@link FMEArchiveFileTask}, {@link FMEArchiveJobHistoryTask}, {@link FMEDeleteFileTask}, and 
 * {@link FMEDeleteJobHistoryTask}).
 * 
 * <h3>Creation</h3>
 * An <code>FMECleanupTask</code> can be created through the {@link IFMECleanupManager} API:
 * <ul>
 *   <li>To create an archive file cleanup task, use {@link IFMECleanupManager#createArchiveFileTask(String, String, String, IFMELocation, List, boolean, String, long)}.
 *   <li>To create an archive job history task, use {@link IFMECleanupManager#createArchiveJobHistoryTask(String, String, String, List, boolean, long)}.
 *   <li>To create a delete file task, use {@link IFMECleanupManager#createDeleteFileTask(String, String, String, IFMELocation, String, long)}.
 *   <li>To create a delete job history task, use {@link IFMECleanupManager#createJobHistoryTask(String, String, String, long)}.
 * </ul>
 * You can create an <code>FMECleanupTask</code> based on an XML node (via an <code>org.dom4j.Node</code>).
 */
public abstract class FMECleanupTask implements IFMECleanupTask, IFMEServerMessageConstants {
	private String category_;
	
	private String name_;
	
	private String description_;
	
	private boolean isEnabled_;
	
	protected FMECleanupTask(String category, String name, String description, boolean isEnabled) {
		category_ = category;
		name_ = name;
		description_ = description;
		isEnabled_ = isEnabled;
	}

	/**
	 * Attributes are read through XPath, so a missing one yields an empty string rather than null.
	 */
	protected FMECleanupTask(Node node) {
		category_ = node.valueOf("@category");
		name_ = node.valueOf("@name");
		description_ = node.valueOf("@description");
		// Boolean.valueOf is true only for "true" in any letter case; a missing or misspelled
		// is_enabled attribute decodes as disabled.
		isEnabled_ = Boolean.valueOf( node.valueOf("@is_enabled") ).booleanValue();
	}
	
	public String getCategory() {
		return category_;
	}
	

	public String getName() {
		return name_;
	}
	

	public String getDescription() {
		return description_;
	}

	public boolean getIsEnabled() {
		return isEnabled_;
	}

	public void setIsEnabled(boolean isEnabled) {
		isEnabled_ = isEnabled;
	}

	/**
	 * Subclasses append a child element to e. Its name must be one that getCleanupTaskFromNode and
	 * getCleanupTasksFromNode recognize, or the task cannot be read back.
	 */
	public abstract void encodeTo(Element e);

	/**
	 * Helper method to extract the appropriate cleanup task from a node.
	 * @param cleanupTaskNode	the node representing a cleanup task, as an {@link org.dom4j.Node}
	 * @return the {@link IFMECleanupTask} that is extracted from the node, or <code>null</code> 
	 * 			if there was no valid cleanup task present in the node
	 */
	public static IFMECleanupTask getCleanupTaskFromNode(Node cleanupTaskNode) {
		FMECleanupTask cleanupTask = null;
		Node n = null;
	
		// Only the first matching kind is used, checked in this order. If several task children
		// are present, the rest are ignored; if none match, null is returned.
		if( (n = cleanupTaskNode.selectSingleNode("./ARCHIVEFILETASK")) != null ) {
			cleanupTask = new FMEArchiveFileTask(n);
		}
		else if( (n = cleanupTaskNode.selectSingleNode("./ARCHIVEJOBHISTORYTASK")) != null ) {
			cleanupTask = new FMEArchiveJobHistoryTask(n);
		}
		else if( (n = cleanupTaskNode.selectSingleNode("./DELETEFILETASK")) != null ) {
			cleanupTask = new FMEDeleteFileTask(n);
		}
		else if( (n = cleanupTaskNode.selectSingleNode("./DELETEJOBHISTORYTASK")) != null ) {
			cleanupTask = new FMEDeleteJobHistoryTask(n);
		}
		else if( (n = cleanupTaskNode.selectSingleNode("./DELETEEXPIREDTOKENTASK")) != null ) {
			cleanupTask = new FMEDeleteExpiredTokenTask(n);
		}
		else if( (n = cleanupTaskNode.selectSingleNode("./" + kXmlDeleteSystemEventTask_Element)) != null ) {
			cleanupTask = new FMEDeleteSystemEventHistoryTask(n);
		}
		else if( (n = cleanupTaskNode.selectSingleNode("./" + kXmlDeleteAutomationLogsTask_Element)) != null ) {
			cleanupTask = new FMEDeleteAutomationLogsTask(n);
		}
		
		return cleanupTask;
	}
	
	/**
	 * Helper method to get the list of  cleanup tasks from a node. 
	 * @param cleanupTasksNode	the node representing a node containing a number of cleanup tasks, as an {@link org.dom4j.Node}
	 * @return a list of {@link IFMECleanupTask}s that are extracted from the node
	 */
	public static List<IFMECleanupTask> getCleanupTasksFromNode(Node cleanupTasksNode) {
		List<IFMECleanupTask> cleanupTasks = new ArrayList<IFMECleanupTask>();
	
		// The result is grouped by task type, not by document order. A mixed list that is encoded
		// and decoded again comes back reordered. If no tags match, the list is empty, never null.
		for (Node node : cleanupTasksNode.selectNodes("./ARCHIVEFILETASK") ) {
			FMECleanupTask cleanupTask = new FMEArchiveFileTask(node);
			cleanupTasks.add(cleanupTask);
		}
		
		for (Node node : cleanupTasksNode.selectNodes("./ARCHIVEJOBHISTORYTASK") ) {
			FMECleanupTask cleanupTask = new FMEArchiveJobHistoryTask(node);
			cleanupTasks.add(cleanupTask);
		}
		
		for (Node node : cleanupTasksNode.selectNodes("./DELETEFILETASK") ) {
			FMECleanupTask cleanupTask = new FMEDeleteFileTask(node);
			cleanupTasks.add(cleanupTask);
		}
		
		for (Node node : cleanupTasksNode.selectNodes("./DELETEJOBHISTORYTASK") ) {
			FMECleanupTask cleanupTask = new FMEDeleteJobHistoryTask(node);
			cleanupTasks.add(cleanupTask);
		}

		for (Node node : cleanupTasksNode.selectNodes("./DELETEEXPIREDTOKENTASK") ) {
			cleanupTasks.add(new FMEDeleteExpiredTokenTask(node));
		}

		for (Node node : cleanupTasksNode.selectNodes("./" + kXmlDeleteSystemEventTask_Element) ) {
			cleanupTasks.add(new FMEDeleteSystemEventHistoryTask(node));
		}

		for (Node node : cleanupTasksNode.selectNodes("./" + kXmlDeleteAutomationLogsTask_Element) ) {
			cleanupTasks.add(new FMEDeleteAutomationLogsTask(node));
		}
		
        return cleanupTasks;
    }	
}
