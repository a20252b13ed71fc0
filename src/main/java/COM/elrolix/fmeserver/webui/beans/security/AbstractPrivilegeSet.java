/*
 * Exposes the resource permissions of one security category as Privilege objects for a single
 * named resource. Subclasses supply that resource's name through getName, and each Privilege
 * checks its permission with the security manager, qualified by the category's name and that
 * resource name. The permissions are read from the category once, when the set is built.
 */
package COM.elrolix.fmeserver.webui.beans.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.utility.ds.FilteredCollection;

import java.util.Collection;

public abstract class AbstractPrivilegeSet
{
	private final IFMESecurityManager			manager;
	private final IFMECategory					category;
	/**
	 * Fetched once in the constructor, so permissions added to the category afterwards do not show
	 * up here.
	 */
	private final Collection<IFMEPermission>	permissions;


	public AbstractPrivilegeSet(IFMESecurityManager manager, IFMECategory category)
	{
		this.manager = manager;
		this.category = category;
		this.permissions = category.getResourcePermissions();
	}


	public abstract String getName();


	public Collection<Privilege> getPrivileges()
	{
		// Each call returns a new FilteredCollection whose form wraps each IFMEPermission in a
		// Privilege.
		return new FilteredCollection<Privilege, IFMEPermission>(permissions)
		{
			@Override
			protected Privilege form(IFMEPermission object)
			{
				return new Privilege(object);
			}
		};
	}

	/**
	 * An inner class, so each Privilege reaches the manager, category and getName of the set that
	 * made it.
	 */
	public final class Privilege implements IFMEServerAPIConstants
	{
		private final IFMEPermission permission;


		public Privilege(IFMEPermission permission)
		{
			this.permission = permission;
		}

		public String getID()
		{
			return this.permission.getName();
		}

		public String getTitle()
		{
			return this.permission.getDisplayName();
		}

		public boolean isPermitted() throws FMEServerException
		{
			// The check is qualified by the resource permission type, the category's name and the
			// resource name from the subclass's getName.
			return manager.isPermitted(this.permission.getName(), Util.mapmake("PERMISSION_TYPE", "RESOURCE", "CATEGORY",
					category.getName(), "RESOURCE_NAME", AbstractPrivilegeSet.this.getName()));
		}
	}
}
