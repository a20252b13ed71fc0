package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.UUID;

/**
 * One link shown in an app suite: a plain URL or another app, placed by position.
 */
public interface IFMEServerAppSuiteLink extends IEncodable {
	enum FileType {
		IMAGE
	}

	enum LinkType {
		URL,
		APP,
		AUTOMATIONAPP
	}

	UUID getID();
	String getTooltip();
	String getLabel();
	String getLink();
	LinkType getLinkType();
	boolean hasImage();
	int getPosition();
}
