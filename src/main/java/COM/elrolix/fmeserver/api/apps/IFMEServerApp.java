/*
 * Read-only accessors for a standard server app: its identity, target workspace and service,
 * token, parameters, styling, dynamic-parameter settings, audit fields, ownership and access
 * rules. Objects of this type are built through IFMEServerAppManager.createServerApp and passed
 * back to its add and update calls.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface IFMEServerApp extends IEncodable {

    /**
     * Selects which image slot of an app the manager's getServerAppFile, updateServerAppFile and
     * removeServerAppFile act on.
     */
    enum FileType {
        ICON,
        HEADINGIMAGE,
        BANNER,
        FOOTER,
        FOOTERBANNER
    }


    UUID getId();
    String getName();
    String getDescription();
    String getRepository();
    String getWorkspace();
    String getService();
    UUID getTokenID();
    String getToken();
    String getTokenValue();
    Date getExpirationDate();
    boolean getIsEnabled();
    List<IFMEServerAppParameter> getParameters();
    IFMEServerAppStyling getStyling();
    IFMEDynamicParametersConfig getDynamicParametersConfig();
    Date getLastSaveDate();
    UUID getLastSaveUserID();
    String getLastSaveUser();
    UUID getOwnerID();
    String getOwner();
    boolean isShareable();
    boolean requireAuthentication();
    boolean runImmediately();
    boolean logDebug();
    List<String> getAuthorizedRoles();

}
