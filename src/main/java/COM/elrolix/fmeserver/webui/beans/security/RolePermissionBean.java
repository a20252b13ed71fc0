/*
 * Adapts an application resource to IRolePermission for one fixed role. Name, display name and
 * category come straight from the resource, and permissions are read and assigned for that role
 * only. setPermissions changes only the resource object in memory, and save must then be called to
 * send the resource to the security manager.
 */
package COM.elrolix.fmeserver.webui.beans.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 *	Default implementation of the IRolePermission interface.
 */
public class RolePermissionBean implements IRolePermission
{
	private final String						role_;
	private final IFMEApplicationResource	appres_;


	public RolePermissionBean(IFMEApplicationResource appres, String role)
	{
		role_ = role;
		appres_ = appres;
	}


	// ----------------------- IRolePermission API ------------------------------
	@Override
	public String getName()
	{
		return appres_.getName();
	}


	@Override
	public String getDisplayName()
	{
		return appres_.getDisplayName();
	}


	@Override
	public String getCategory()
	{
		return appres_.getCategory();
	}

	@Override
	public Collection<String> getPermissions()
	{
		// Reads the permission names currently assigned to this bean's role on the resource.
		return appres_.getAssignedPermissions(role_);
	}


	@Override
	public void setPermissions(Collection<String> perms)
	{
		// Passes the role as a one-element list and a fresh copy of perms, so later changes to the
		// caller's collection do not reach the resource.
		appres_.setAssignedPermissions(Arrays.asList(role_), new ArrayList<String>(perms));
	}


	@Override
	public void save(IFMESecurityManager secman) throws FMEServerException
	{
		// Sends the resource, including any assignments made by setPermissions, to the security
		// manager.
		secman.updateApplicationResource(appres_);
	}
}
