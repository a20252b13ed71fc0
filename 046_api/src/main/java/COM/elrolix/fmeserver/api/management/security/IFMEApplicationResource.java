/*
 * Declares an encodable resource with a name, display name, client ID, category and owner, plus
 * role and permission assignments. One getAssignedPermissions overload takes a role name and the
 * other takes none. The matching setters likewise take role names or not.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;
import java.util.UUID;

public interface IFMEApplicationResource extends IEncodable {
    String getName();

    void setName(final String name);

    String getDisplayName();

    void setDisplayName(final String displayName);

    String getClientID();

    void setClientID(final String clientID);

    String getCategory();

    void setCategory(final String category);

    List<String> getAssignedUserRoles();

    void setAssignedUserRoles(final List<String> roleNames);

    List<String> getAssignedPermissions(final String userRole);

    void setAssignedPermissions(final List<String> permissions, final List<String> userRoleNames);

    List<String> getAssignedPermissions();

    void setAssignedPermissions(final List<String> permissions);

    UUID getOwnerID();

    String getOwner();

    void setOwner(final String owner);
}
