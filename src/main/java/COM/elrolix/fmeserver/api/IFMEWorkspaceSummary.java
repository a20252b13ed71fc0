/*
 * Declares only getters: a subset of IFMEWorkspace's getters plus the owner's UUID.
 */
package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.UUID;

public interface IFMEWorkspaceSummary extends IEncodable
{
  String  getName();
  String  getTitle();
  String  getDescription();
  boolean getIsEnabled();
  String  getUserName();
  UUID    getUserID();
  Date    getLastPublishDate();
}
