/*
 * Declares the fields any automation app exposes and, through IEncodable, its XML encoding.
 * FMEServerAutomationApp implements it and adds getters for values the server reports, such as the
 * automation name and token ID.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * An app that triggers an automation with the values the user enters.
 */
public interface IFMEServerAutomationApp extends IEncodable {
	enum FileType {
		ICON,
		HEADINGIMAGE,
		BANNER,
		FOOTER,
		FOOTERBANNER
	}

	UUID getID();
	String getName();
	String getDescription();
	UUID getAutomationID();
	String getToken();
	String getTokenValue();
	IFMEServerAppStyling getStyling();
	List<String> getAuthorizedRoles();
	boolean getRunImmediately();
	List<IFMEServerAutomationAppParameter> getParameters();
	Date getLastSaveDate();
	UUID getLastSaveUserID();
	UUID getOwnerID();
}
