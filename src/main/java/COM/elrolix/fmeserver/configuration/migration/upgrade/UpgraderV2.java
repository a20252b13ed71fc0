/*
 * Moves a 1.0 configuration to 2.0 by renaming mount points to shared resources. This covers the
 * category, each mount point's type and name, its nested file infos and files, and the security
 * category with its role, resource, category and app resource permissions. It then sets new
 * display names on two service resources and removes the ext_fmebridge component resource. Each
 * lookup is checked for null, so parts missing from the package are skipped.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemParent;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

///////////////////////////////////////////////////////////////////////////////////////////////////
//                            Version 1.0 ----> 2.0 Upgrader
///////////////////////////////////////////////////////////////////////////////////////////////////
class UpgraderV2 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "1.0"; //$NON-NLS-1$
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.0"; //$NON-NLS-1$
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
	{
		// renamed mount point category to shared resource, including folder, resources and permissions
		renameMountPointToSharedResource(pkg);
		// renamed the service display names and removed the FMEBridge resource
		renameWebServiceToSoapService(pkg);
	}

	private static void renameWebServiceToSoapService(IFMEConfigurationPackage pkg)
	{
		// rename the service resource names
		IFMEConfigurationItem item = pkg.selectFirstItem("categories/security/app_resource_categories/Services/app_resources/fmesoap"); //$NON-NLS-1$
		if (item != null)
			item.setStringAttribute("displayname", "Web Connection (deprecated)");		 //$NON-NLS-1$ //$NON-NLS-2$
		item = pkg.selectFirstItem("categories/security/app_resource_categories/Services/app_resources/fmerest"); //$NON-NLS-1$
		if (item != null)
			item.setStringAttribute("displayname", "Web Connection, REST Service"); //$NON-NLS-1$ //$NON-NLS-2$

		// remove "FMEBridge" resource
		item = pkg.selectFirstItem("categories/security/app_resource_categories/Components/app_resources/ext_fmebridge"); //$NON-NLS-1$
		if (item != null)
		{
			// The item is removed through its parent, since the item does not delete itself.
			IFMEConfigurationItemParent parent = item.getParent();
			parent.removeItem(item);
		}
	}

	private static void renameMountPointToSharedResource(IFMEConfigurationPackage pkg)
	{
		// rename folder
		IFMEConfigurationItem mpCategory = pkg.getItem("categories", "mount_point"); //$NON-NLS-1$ //$NON-NLS-2$
		if (mpCategory != null)
		{
			// Renames the category item in place; its mount_points children are retyped in the
			// loop below.
			mpCategory.setName("shared_resource"); //$NON-NLS-1$
			String name;
			for (IFMEConfigurationItem item : mpCategory.getItems("mount_points")) //$NON-NLS-1$
			{
				// The cast requires the concrete FMEConfigurationItem, because setType is used on
				// it. Each item is taken out of the category before its type and name change, then
				// added back afterwards.
				FMEConfigurationItem mp = (FMEConfigurationItem)item;
				name = mp.getName();
				// String.replace changes every occurrence, so "MOUNTPOINT_A" becomes
				// "SHAREDRESOURCE_A", and a name without the text stays as it is.
				name = name.replace("MOUNTPOINT", "SHAREDRESOURCE"); //$NON-NLS-1$ //$NON-NLS-2$
				mpCategory.removeItem(mp);
				mp.setType("shared_resources"); //$NON-NLS-1$
				mp.setName(name);
				// File infos are renamed before the item goes back into the category.
				renameFileInfos(mp);
                mpCategory.addItem(mp);
            }
		}

		// rename folder in security config
		IFMEConfigurationItem mpResource = pkg.selectFirstItem("categories/security/app_resource_categories/Mount Points"); //$NON-NLS-1$
		if (mpResource != null)
		{
			mpResource.setName("SharedResources"); //$NON-NLS-1$
			// The wildcard covers every role's MANAGE_MOUNTPOINTS permission in one pass.
			for (IFMEConfigurationItem item : mpResource.selectItems("role_permissions/*/permissions/MANAGE_MOUNTPOINTS")) //$NON-NLS-1$
				item.setName("MANAGE_SHAREDRESOURCES"); //$NON-NLS-1$
			for (IFMEConfigurationItem item : mpResource.getItems("resource_permissions")) //$NON-NLS-1$
				item.setName(item.getName().replace("MOUNTPOINT", "SHAREDRESOURCE")); //$NON-NLS-1$ //$NON-NLS-2$
			IFMEConfigurationItem cpItem = mpResource.getItem("category_permissions", "MANAGE_MOUNTPOINTS"); //$NON-NLS-1$ //$NON-NLS-2$
			if (cpItem != null)
				cpItem.setName("MANAGE_SHAREDRESOURCES"); //$NON-NLS-1$

			for (IFMEConfigurationItem item : mpResource.getItems("app_resources")) //$NON-NLS-1$
			{
				item.setName(item.getName().replace("MOUNTPOINT", "SHAREDRESOURCE")); //$NON-NLS-1$ //$NON-NLS-2$
				// The clientid attribute gets the same text replacement as the name, and the
				// category attribute is set to the new category name.
				item.setStringAttribute("clientid", item.getStringAttribute("clientid").replace("MOUNTPOINT", "SHAREDRESOURCE")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				item.setStringAttribute("category", "SharedResources"); //$NON-NLS-1$ //$NON-NLS-2$
				for (IFMEConfigurationItem permission : item.selectItems("role_permissions/*/permissions")) //$NON-NLS-1$
					permission.setName(permission.getName().replace("MOUNTPOINT", "SHAREDRESOURCE")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Retypes mount_point_file_infos children to shared_resource_file_infos and recurses into each
	 * one, so nesting of any depth is converted. It then retypes the mount_point_files on the same
	 * node, removing each before the change and adding it back after.
	 */
	private static void renameFileInfos(FMEConfigurationItem root)
	{
		for (IFMEConfigurationItem iItem : root.getItems("mount_point_file_infos")) //$NON-NLS-1$
		{
			FMEConfigurationItem item = (FMEConfigurationItem)iItem;
			root.removeItem(item);
			item.setType("shared_resource_file_infos"); //$NON-NLS-1$
			renameFileInfos(item);
			root.addItem(item);
		}
		for (IFMEConfigurationItemFile iFile : root.getFiles("mount_point_files")) //$NON-NLS-1$
		{
			FMEConfigurationItemFile file = (FMEConfigurationItemFile)iFile;
			root.removeFile(file);
			file.setType("shared_resource_files"); //$NON-NLS-1$
			root.addFile(file);
		}
	}
}
