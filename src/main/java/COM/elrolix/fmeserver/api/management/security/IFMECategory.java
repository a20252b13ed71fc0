package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;

/**
 * The API defines methods for accessing the data structure that provides a holding place for the information about
 * an FME Server user role category item.
 *
 * @see IFMESecurityManager
 */
public interface IFMECategory extends IEncodable
{
    /**
     * Returns the name of this category.
     *
     * @return String Name of this category.
     */
    String getName();

    /**
     * Returns the optional user-friendly name of this category.
     *
     * @return String Optional user-friendly name of this category.
     */
    String getDisplayName();

    /**
     * Returns a list of all the permissions available for this category.
     *
     * @return A list of all of the permissions available for this category.
     */
    List<IFMEPermission> getCategoryPermissions();

    /**
     * Returns a list of all of the resource permissions available for applications,
     * such as Workbench and Data Streaming, that use this category and permissions.
     *
     * @return A list of all the resource permissions available for applications that use this category and permissions.
     */
    List<IFMEPermission> getResourcePermissions();

    /**
     * Returns a list of the roles this category is assigned to.
     *
     * @return A list of the roles this category is assigned to.
     */
    List<String> getAssignedUserRoles();

    /**
     * Returns a list of the roles this category and resource permission are assigned to.
     *
     * @param resourcePermission Name of the resource permission.
     * @return A list of the roles this category and resource permission are assigned to.
     */
    List<String> getAssignedUserRoles(String resourcePermission);

    /**
     * Returns the permissions assigned to this category.
     *
     * @param roleName Name of the role to which the permissions returned by this method correspond.
     * @return A list of the permissions assigned to the specified role under this category.
     */
    List<String> getAssignedPermissions(String roleName);

    /**
     * Returns the permissions of all assigned roles, each once.
     */
    List<String> getAssignedPermissions();

    /**
     * Sets the permissions for this category.
     *
     * @param categoryPermissions A list of the category permissions.
     * @param resourcePermissions A list of the enabled resource permissions.
     */
    void setAssignedPermissions(List<String> categoryPermissions, List<String> resourcePermissions);
}
