package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.notifications.FMENotificationClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Collects disk-space alerts during one check pass and sends them together, with at most one
 * notification per drive root.
 */
public class CleanupNotificationClient extends FMENotificationClient implements IUtilityConstants{
	
	private List<Map<String, String>> listOfNotifications = new ArrayList<Map<String, String>>();
	private String topic;

	public CleanupNotificationClient() {
	}
	
	/**
	 * Save the current notification until the notifications are processed 
	 * 
	 * @param topicName - the new topic.
	 * @param msg - the notification message.
	 * @param detectedFreeGB - detected disk space in GigaBytes.
	 * @param detectedFreePCT - detected percentage of avaliable diskspace.
	 * @param minFreeGB - The minimum alert value.
	 * @param minFreePCT - The minimum alert perdentage
	 * @param drive -The name of the drive
	 * @param task The notifying task.
	 * @throws FMEServerException
	 */
	public void saveNotification(String topicName, String msg, long detectedFreeGB, long detectedFreePCT, long minFreeGB, long minFreePCT, String drive, IFMECleanupTask task) throws FMEServerException {
		// Alerts are grouped by root, so two source paths on the same drive share one
		// notification.
		String root = getRootString(drive);
		// A null or empty topic means notifications are off for this level, and nothing is saved.
		if ((topicName != null) && (topicName.length() > 0)) {
			// All saved notifications go out under the most recently saved topic, so critical and
			// warning alerts from one pass share it.
			this.topic = topicName;
			Iterator<Map<String, String>> notifications = listOfNotifications.iterator();
			while (notifications.hasNext()) {
				Map<String, String> notification = notifications.next();
				// Only the first alert for a root keeps its message and figures. Later alerts only
				// append their task, e.g. "a (Cat), b (Cat)".
				if (notification.get("drive").equals(root)) {
					notification.put("task(s)", notification.get("task(s)") + ", " + getTaskNameAndCategory(task));
					return;
				}
			}
			// No existing notification has been found for this drive, make a new one
			Map<String, String> notificationMsg = new HashMap<String, String>();
			notificationMsg.put("msg", msg);
			notificationMsg.put("detectedFreeGB", String.valueOf(detectedFreeGB));
			notificationMsg.put("detectedFreePCT", String.valueOf(detectedFreePCT));
			notificationMsg.put("minFreeGB", String.valueOf(minFreeGB));
			notificationMsg.put("minFreePCT", String.valueOf(minFreePCT));
			notificationMsg.put("drive", root);
			notificationMsg.put("task(s)", getTaskNameAndCategory(task));

			listOfNotifications.add(notificationMsg);
		}
	}

	/**
	 * Submit all the notifications
	 * 
	 * @throws FMEServerException an error is submitting the notifications
	 */
	public void submitNotifications() throws FMEServerException {
		if (topic != null) {
			for (Map<String, String> map : listOfNotifications) {
				submitNotification(topic, map);
			}
		}
		// The list is emptied even when no topic was set, so alerts never carry over to the next
		// pass.
		listOfNotifications.clear();
	}
	
	private String getTaskNameAndCategory(IFMECleanupTask task){
		return task.getName() + " (" + task.getCategory() + ")";
	}
	
	public String getTopic() {
		return topic;
	}
	
	/**
	 * Returns the name of the root directory for the given drive path, if the drive path does not have a root it will return "Unknown Drive"
	 * @param drive - The drive path.
	 * @return The name of the root directory or "Unknown Drive".
	 */
	public String getRootString(String drive) {
	    // A relative path is first resolved against the working directory, so the result is that
	    // directory's root.
	    Path root=Paths.get(drive).toAbsolutePath().getRoot();
	    if (root!=null)
	          return root.toString();
	    else
	          return "Unknown Drive";
	}

}
