package COM.elrolix.fmeserver.webui.beans.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.webui.Util;

/**
 *	A UI-oriented representation of a permission that is NOT attached to any
 *	resource.
 *
 */
public class GlobalPrivilege implements IFMEServerAPIConstants
{
	private final IFMESecurityManager	manager;
	private final IFMEPermission		privilege;


	public GlobalPrivilege(IFMEPermission privilege, IFMESecurityManager manager)
	{
		this.manager = manager;
		this.privilege = privilege;
	}


	/**
	 * name identifier of the permission (can be used as id attribute)
	 */
	public String getName()
	{
		return privilege.getName();
	}

	public String getTitle()
	{
		return privilege.getDisplayName();
	}

	public boolean isAllowed() throws FMEServerException
	{
		// Unlike a resource privilege, this check passes no category name or resource name, only
		// PERMISSION_TYPE and CATEGORY.
		return this.manager.isPermitted(this.privilege.getName(), Util.mapmake("PERMISSION_TYPE", "CATEGORY"));
	}
}
