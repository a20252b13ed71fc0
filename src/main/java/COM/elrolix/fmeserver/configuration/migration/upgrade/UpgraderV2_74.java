package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Drops CREATE_SHAREDRESOURCES from the imported fmeauthor role permissions unless the target
 * server already grants it to fmeauthor.
 */
class UpgraderV2_74 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.73";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.74";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		// Get the fmeauthor role permissions
		IFMEConfigurationItem fmeauthorRolePerms = pkg.getItemFromURI("categories/security/app_resource_categories/SharedResources/role_permissions/8ee47b5c-ee0c-4bd3-8f78-cd26e319d038");
		// Archives lacking this role permission entry, or lacking the permission in it, are left
		// as they are.
		if (fmeauthorRolePerms == null) return;
		// Look for CREATE_SHAREDRESOURCES permission in fmeauthor role
		IFMEConfigurationItem fmeauthorCreatePerm = fmeauthorRolePerms.getItem("permissions", "CREATE_SHAREDRESOURCES");

		if (fmeauthorCreatePerm == null) return;

		// Check if the fmeauthor role was granted the CREATE_SHAREDRESOURCES permission in the server
		if(!isFmeauthorRoleGrantedCreatedSharedResPerm(resources)) {
			// The warning is logged only when the permission is actually dropped.
			logger.warn(IFMEServerInternalConstants.kResMigLogImportRemoveCreateSharedResPermFmeauthor);
			// Not currently assigned to the fmeauthor role, so we can remove it
			fmeauthorRolePerms.removeItem(fmeauthorCreatePerm);
		}
	}

	/**
	 * Checks if the fmeauthor role was granted the CREATE_SHAREDRESOURCES permission in the server
	 *
	 * @param resources Resources for importing into the server
	 * @return True if the fmeauthor was granted the create permission in the server, false otherwise.
	 * @throws FMEServerException if it encounters problems using the migration's API
	 */
	private boolean isFmeauthorRoleGrantedCreatedSharedResPerm(MigrationRequestResource resources)
			throws FMEServerException
	{
		// Reads the target server's current SharedResources assignments, not the archive's.
		List<String> fmeauthorPerms = resources.getSecurityManager()
				.getCategory("SharedResources")
				.getAssignedPermissions("fmeauthor");
		return fmeauthorPerms.contains("CREATE_SHAREDRESOURCES");
	}
}
