/*
 * Holds a topic's name, owner and description, wrapping the description in an HTMLProperty so
 * callers can read it as raw, HTML or plain text. It can be filled from a server topic, and
 * createTopic sends only the name and raw description to the notification manager, leaving the
 * owner out.
 */
package COM.elrolix.fmeserver.webui.beans.notifications;

import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.web.html.HTMLProperty;

public class Topic {
	
	private String name_;
	private HTMLProperty description_;
	private String owner_;
	
	/**
	 * Starts with an empty description so the description getters have an object to read, while
	 * name and owner remain null.
	 */
	public Topic() {
		description_ = new HTMLProperty("");
	}
	
	public Topic(String name, String description, String owner) {
		name_ = name;
		description_ = new HTMLProperty(description);
		owner_ = owner;
	}
	
	public Topic(IFMETopic evt) {
		this(evt.getName(),
				 evt.getDescription(),
				 evt.getOwner());
	}
	
	
	
	public void setName(String name) {
		name_ = name;
	}
	
	public String getName() {
		return name_;
	}

	/**
	 * Replaces the wrapper object on each call instead of modifying the existing one.
	 */
	public void setDescription(String description) {
		description_ = new HTMLProperty(description);
	}
	
	public String getDescription() {
		return description_.getRaw();
	}
	
	public String getDescriptionHTML() {
		return description_.getValue();
	}
	
	public String getDescriptionPlain() {
		return description_.getPlain();
	}
	
	public void setOwner(String owner) {
		owner_ = owner;
	}
	
	public String getOwner() {
		return owner_;
	}			
	
	/**
	 * The owner is not passed on, so a created topic takes whatever owner the manager assigns.
	 */
	public IFMETopic createTopic(IFMENotificationManager notifman) {
		return notifman.createTopic(name_, description_.getRaw());
	}	

	
	public static Topic from(IFMETopic evt) {
		return new Topic(evt);
	}
	
	
	
}
