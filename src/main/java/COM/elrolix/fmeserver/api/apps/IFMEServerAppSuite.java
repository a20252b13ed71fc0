/*
 * Declares read access to an app suite's identity, look, access rules, last-save record and
 * ownership, and, through IEncodable, its encoding. The nested FileType enum names five kinds of
 * suite file.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface IFMEServerAppSuite extends IEncodable
{
	public enum FileType
    {
        ICON,
        HEADINGIMAGE,
        BANNER,
        FOOTER,
        FOOTERBANNER
    };
    
    UUID getId();
    String getName();
    String getDescription();
    
    IFMEServerAppStyling getStyling();
    List<IFMEServerAppSuiteLink> getLinks();
    
    boolean requireAuthentication();
    List<String> getAuthorizedRoles();
    
    Date getLastSaveDate();
    UUID getLastSaveUserID();
    String getLastSaveUser();
    
    UUID getOwnerID();
    String getOwner();
    boolean isShareable();
}
