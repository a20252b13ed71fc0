package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;
import java.util.UUID;

/**
 * The API for implementing the data structure for holding information about
 * FME Server application resource instances.
 *
 * @see IFMESecurityManager
 */
public interface IFMEApplicationResource extends IEncodable
{
    /**
     * Returns the name of this application resource.
     *
     * @return String Name of this application resource.
     */
    String getName();

    /**
     * Sets the name of this application resource.
     *
     * @param name Name of this application resource.
     */
    void setName(String name);

    /**
     * Returns the optional user-friendly name of this application resource.
     *
     * @return Optional user-friendly name of this application resource.
     */
    String getDisplayName();

    /**
     * Sets the optional user-friendly name of this application resource.
     *
     * @param displayName Optional user-friendly name of this application resource.
     */
    void setDisplayName(String displayName);

    /**
     * Returns a string holding the client type of the application resource.
     * The client type designates associates the application resource with a
     * particular application type.
     *
     * @return String The client type of the application resource.
     */
    String getClientID();

    /**
     * Sets a string holding the client type of the application resource.
     * The client type designates associates the application resource with a
     * particular application type.
     *
     * @param clientID The client type of the application resource.
     */
    void setClientID(String clientID);

    /**
     * Returns the category of this application resource. The category is a unique name used to
     * identify the 'category & permissions' user role category used with this resource.
     *
     * @return String Category of this application resource.
     */
    String getCategory();

    /**
     * Sets the category of this application resource. The category is a unique name used to
     * identify the 'category & permissions' user role category used with this resource.
     *
     * @param category Category of this application resource.
     */
    void setCategory(String category);

    /**
     * Returns a list of the roles that have permission for this application resource.
     *
     * @return List of roles assigned to this application resource.
     */
    List<String> getAssignedUserRoles();

    /**
     * Set the assigned roles that have permission for this application resource.
     *
     * @param roleNames List of roles assigned to this application resource.
     */
    void setAssignedUserRoles(List<String> roleNames);

    /**
     * Returns a list of the permissions used with this application resource,
     * and optionally, with a role that has permission for this application resource.
     *
     * @param roleName Name of role to which these permissions are assigned.
     * @return List of permissions assigned to this application resource, or
     *    if a role is specified, assigned to this appplication resource and role.
     */
    List<String> getAssignedPermissions(String roleName);

    /**
     * Set the assigned permissions granted to roles that will be used with this application resource.
     *
     * @param assignedPermissions List of permissions that are granted to this application resource.
     * @param roleNames Names of roles to which these permissions are assigned. This field must be present if a value is provided for assignedPermissions.
     */
    void setAssignedPermissions(List<String> assignedPermissions, List<String> roleNames);

    /**
     * Returns the Owner ID of this application resource.
     *
     * @return String The owner ID of this application resource.
     */
    /**
     * Returns the permissions on this resource itself; unless set, those of all assigned roles.
     */
    List<String> getAssignedPermissions();

    void setAssignedPermissions(List<String> permissions);

    UUID getOwnerID();

    String getOwner();

    /**
     * Sets the Owner ID of this application resource.
     *
     * @param owner The owner ID of this application resource.
     */
    void setOwner(String owner);
}
