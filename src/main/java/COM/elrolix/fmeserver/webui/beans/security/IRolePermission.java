package COM.elrolix.fmeserver.webui.beans.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;

import java.util.Collection;

/*  ************************************************************************************************

    This interface represents permissions for resources with respect to Assigned Roles in the
    Security Manager.

 ************************************************************************************************ */

public interface IRolePermission
{
	/*  ********************************************************************************************

	    Public interface

	 ******************************************************************************************** */
	// Permission identity: 'name' is the key (unique) and 'category' is the option category handle.
	public String getName();

	/**
	 * The human-readable label, while getName stays the unique key.
	 */
	public String getDisplayName();

	public String getCategory();


	// Set of enabled permission names attached to a (role, resource) pair.
	public Collection<String> getPermissions();

	/**
	 * The shown implementations change only the wrapped object here; save sends that object to the
	 * security manager.
	 */
	public void setPermissions(Collection<String> perms);


	// Saves any changes to the security manager
	public void save(IFMESecurityManager secman) throws FMEServerException;
}
