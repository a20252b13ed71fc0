/*
 * Read view of an automation's id, owner, dates, and enabled and manual-trigger flags, with
 * setters only for its name and tags, and encodable through IEncodable.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface IFMEAutomation extends IEncodable {
	UUID getId();
	String getName();
	void setName(String name);
	List<String> getTags();
	void setTags(List<String> tags);
	Date getDateCreated();
	Date getDateUpdated();
	boolean getIsEnabled();
	UUID getOwnerID();
	String getOwner();
	boolean getHasManualTrigger();
}
