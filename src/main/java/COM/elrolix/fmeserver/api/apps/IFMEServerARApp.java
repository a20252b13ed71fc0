/*
 * Read-only accessors for an AR app's stored definition, made encodable through IEncodable. It
 * repeats most of IFMEServerApp's getters but is not a subtype of it. It has no logDebug, and it
 * adds the geolocation settings at the end. The manager accepts and returns it only through its
 * separate AR-app methods.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface IFMEServerARApp extends IEncodable {
    
    /**
     * Has the same constants as IFMEServerApp.FileType but is a distinct type. The manager's app
     * file methods accept only IFMEServerApp.FileType.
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
    List<String> getAuthorizedRoles();
    boolean geolocationAutoPopulateEnabled();
    String getGeolocationParameterName();

}
