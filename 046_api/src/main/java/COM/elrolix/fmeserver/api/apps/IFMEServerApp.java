/*
 * Read-only contract for a server app: target repository, workspace and service, token, enabled
 * state and expiration, parameters and styling, save and owner metadata, and access settings. It
 * extends IEncodable; FMEServerApp implements it and writes it as a SERVERAPP element.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface IFMEServerApp extends IEncodable
{
   /**
    * Nested enum naming five file kinds; as an interface member it is implicitly public and
    * static.
    */
   enum                       FileType {
                                 ICON,
                                 HEADINGIMAGE,
                                 BANNER,
                                 FOOTER,
                                 FOOTERBANNER
                              }

   String                        getName();

   String                        getDescription();

   String                        getRepository();

   String                        getWorkspace();

   String                        getService();

   String                        getToken();

   String                        getTokenValue();

   Date                          getExpirationDate();

   boolean                       getIsEnabled();

   List<IFMEServerAppParameter>  getParameters();

   IFMEServerAppStyling          getStyling();

   Date                          getLastSaveDate();

   UUID                          getLastSaveUserID();

   String                        getLastSaveUser();

   UUID                          getOwnerID();

   String                        getOwner();

   boolean                       isShareable();

   boolean                       requireAuthentication();

   boolean                       runImmediately();

   /**
    * FMEServerApp writes each role name as the authRole attribute of its own ROLE element.
    */
   List<String>                  getAuthorizedRoles();
}
