/*
 * Holds one scheduled task's config, trigger, enabled and skip-if-running flags, last-saving user,
 * owner, shareable flag and update date. It converts the task to and from a dom4j TASK element.
 * The Element constructor reads the attributes that addElement writes, and passes the same element
 * to FMETaskConfig and FMETrigger to decode their parts, mirroring encodeTo. Tags live only in
 * memory: the XML form neither writes nor reads them.
 */
package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMETask implements IFMETask, IFMEServerMessageConstants {

	/**
	 * Not final because setID can replace it; addElement reads it through a cast to FMETask.
	 */
	private UUID id_;
	private final IFMETaskConfig taskConfig_;
	private final IFMETrigger trigger_;
	private boolean isEnabled_;
	private final UUID userID_;
	private final String userName_;
	private final UUID ownerID_;
	private final String owner_;
	private Date lastUpdatedDate_;
	private final boolean isShareable_;
	private boolean isSkipIfJobRunning_;
	private final List<String> tags_ = new ArrayList<>();

	public FMETask(UUID id,
			IFMETaskConfig taskConfig,
			IFMETrigger trigger, 
			boolean isEnabled,
			boolean isSkipIfJobRunning) {
		// Leaves user, owner and update date null, shareable false and the tag list empty.
		this(id, taskConfig, trigger, isEnabled, null, null, null, null, false, isSkipIfJobRunning, null);
	}
	
	public FMETask(IFMETaskConfig taskConfig,
			IFMETrigger trigger, 
			boolean isEnabled,
			boolean isSkipIfJobRunning) {
		// Each task built this way gets a new random UUID.
		this(UUID.randomUUID(), taskConfig, trigger, isEnabled, isSkipIfJobRunning);
	}
	
	public FMETask(UUID id,
			IFMETaskConfig taskConfig,
			IFMETrigger trigger, 
			boolean isEnabled,
			UUID userID,
			String userName,
			UUID ownerID,
			String owner,
			boolean isShareable,
			boolean isSkipIfJobRunning,
			Date lastUpdatedDate) {
		id_ = id;
		taskConfig_ = taskConfig;
		trigger_ = trigger;
		isEnabled_ = isEnabled;
		userID_ = userID;
		userName_ = userName;
		ownerID_ = ownerID;
		owner_ = owner;
		lastUpdatedDate_ = lastUpdatedDate;
		isShareable_ = isShareable;
		isSkipIfJobRunning_ = isSkipIfJobRunning;
	}
	
	public FMETask(Element node) {
		// taskid is required: a missing attribute makes UUID.fromString throw
		// NullPointerException, and a malformed one makes it throw IllegalArgumentException.
		id_ = UUID.fromString(node.attributeValue("taskid"));
		// Missing boolean attributes read as false, since Boolean.parseBoolean(null) returns
		// false.
		isEnabled_ = Boolean.parseBoolean(node.attributeValue("is_enabled"));
		userName_ = node.attributeValue("username");
		// The user and owner IDs are optional and become null when absent. This matches
		// addElement, which writes them only when they are non-null.
		userID_ = Optional.ofNullable(node.attributeValue("lastsaveuserid"))
		         .map(UUID::fromString).orElse(null);
		owner_ =  node.attributeValue("owner");
		ownerID_ =  Optional.ofNullable(node.attributeValue("ownerid"))
		        .map(UUID::fromString).orElse(null);
		lastUpdatedDate_ = FormattedDate.parseDateValue(node.attributeValue("lastupdateddate"));
		isShareable_ = Boolean.parseBoolean(node.attributeValue("isshareable"));
		isSkipIfJobRunning_ = Boolean.parseBoolean(
				node.attributeValue("isskipifjobrunning"));
		// The config and trigger decode from this same TASK element, not from child nodes chosen
		// here.
		taskConfig_ = FMETaskConfig.decodeFrom(node);
		trigger_ = FMETrigger.decodeFrom(node);
	}
	
	public UUID getId() {
		return id_;
	}
	
	public void setID(UUID id) {
		id_ = id;
	}

	@Override
	public IFMETaskConfig getTaskConfig() {
		return taskConfig_;
	}

	@Override
	public IFMETrigger getTrigger() {
		return trigger_;
	}

	@Override
	public boolean getIsEnabled() {
		return isEnabled_;
	}
	
	@Override
	public void setIsEnabled(boolean isEnabled) {
		isEnabled_ = isEnabled;
	}

	@Override
	public UUID getUserID() {
		return userID_;
	}

	@Override
	public String getUserName() {
		// Returns the stored name passed through FMEServerUtils.prettyUpString, and that result is
		// what addElement writes back out.
		return FMEServerUtils.prettyUpString(userName_);
	}

	@Override
	public UUID getOwnerID() {
		return ownerID_;
	}

	@Override
	public String getOwner() {
		return FMEServerUtils.prettyUpString(owner_);
	}
	
	@Override
	public Date getLastUpdatedDate() {
		return lastUpdatedDate_;
	}
	
	@Override
	public void setLastUpdatedDate(Date lastUpdatedDate) {
		lastUpdatedDate_ = lastUpdatedDate;
	}
	
	@Override
	public boolean isShareable() {
		return isShareable_;
	}
	
	@Override
	public boolean getIsSkipIfJobRunning() {
		return isSkipIfJobRunning_;
	}
	
	@Override
	public void setIsSkipIfJobRunning(boolean isSkipIfJobRunning_) {
		this.isSkipIfJobRunning_ = isSkipIfJobRunning_;
	}
	
	public List<String> getTags() {
		// Returns the live list, so changes the caller makes alter this task's tags.
		return tags_;
	}	

	/**
	 * The new tags are copied before the list is cleared, so setTags(getTags()) keeps them. A null
	 * argument throws before the clear, leaving the tags as they were.
	 */
	public void setTags(List<String> tags) {
		List<String> newTags = new ArrayList<>(tags);
		tags_.clear();
		tags_.addAll(newTags);
	}
	
	
	public static List<IFMETask> getTasksFromNode(Element node) {
		// Builds one task for each direct TASK child, in document order; a node with no such child
		// gives an empty list.
		return node
		.elements("TASK")
		.stream()
		.map(FMETask::new)
		.collect(Collectors.toList());
	}
	
	public static IFMETask getTaskFromNode(Element node) {
		// Reads only the first TASK child and returns null when there is none.
		return Optional.ofNullable(node.element("TASK"))
		.map(FMETask::new)
		.orElse(null);
	}
	
	private static void addElement(IFMETask task, Element root) {
		final Element elem = root.addElement("TASK");	
		// Casts to FMETask to get the ID, so any other IFMETask implementation throws
		// ClassCastException here.
		elem.addAttribute("taskid", ((FMETask) task).getId().toString());
		elem.addAttribute("is_enabled", String.valueOf(task.getIsEnabled()));
		elem.addAttribute("username", task.getUserName());
		if (task.getUserID() != null)
			elem.addAttribute("lastsaveuserid", task.getUserID().toString());
		elem.addAttribute("owner", task.getOwner());
		if (task.getOwnerID() != null)
			elem.addAttribute("ownerid", task.getOwnerID().toString());
		elem.addAttribute("lastupdateddate", FormattedDate.formatDate(task.getLastUpdatedDate()));
		elem.addAttribute("isshareable", String.valueOf(task.isShareable()));
		elem.addAttribute("isskipifjobrunning", 
				String.valueOf(task.getIsSkipIfJobRunning()));
		task.getTaskConfig().encodeTo(elem);
		task.getTrigger().encodeTo(elem);
	}
	
	@Override
	public void encodeTo(Element root) {
		addElement(this, root);
	}
}
