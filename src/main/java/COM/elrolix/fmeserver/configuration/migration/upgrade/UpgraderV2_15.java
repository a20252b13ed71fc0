/*
 * Upgrades a configuration package from 2.14 to 2.15 by reworking the security permissions of the
 * app resource categories. For most categories, upgrade replaces the single MANAGE_ category
 * permission with finer ACCESS_, CREATE_ or ADMIN_ entries. It then adds read, write and remove
 * resource permissions for subscriptions and publications. Finally it prunes role permission
 * grants on every category and on each of its app resources. The add and remove helpers look a
 * category up by name and do nothing if it is absent.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class UpgraderV2_15 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.14";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.15";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
		// RunWorkspace has no MANAGE_ entry to drop, so it only gains its two new permissions.
		addCategoryPermissions(pkg, "RunWorkspace", Arrays.asList("ACCESS_RUNWORKSPACE", "ADMIN_RUNWORKSPACE"));

		removeCategoryPermission(pkg, "Repositories", "MANAGE_REPOSITORIES");
		addCategoryPermissions(pkg, "Repositories", Arrays.asList("ACCESS_REPOSITORIES", "CREATE_REPOSITORIES"));

		removeCategoryPermission(pkg, "Services", "MANAGE_SERVICES");
		addCategoryPermissions(pkg, "Services", Collections.singletonList("ADMIN_SERVICES"));

		// MANAGE_NOTIFICATIONS is dropped from Topics only, while Subscriptions, Publications and
		// Topics each gain their own ACCESS_ and CREATE_ pair.
		removeCategoryPermission(pkg, "Topics", "MANAGE_NOTIFICATIONS");
		addCategoryPermissions(pkg, "Subscriptions", Arrays.asList("ACCESS_SUBSCRIPTIONS", "CREATE_SUBSCRIPTIONS"));
		addCategoryPermissions(pkg, "Publications", Arrays.asList("ACCESS_PUBLICATIONS", "CREATE_PUBLICATIONS"));
		addCategoryPermissions(pkg, "Topics", Arrays.asList("ACCESS_TOPICS", "CREATE_TOPICS"));

		removeCategoryPermission(pkg, "Jobs", "MANAGE_JOBS");
		addCategoryPermissions(pkg, "Jobs", Arrays.asList("ACCESS_JOBS", "ADMIN_JOBS"));

		removeCategoryPermission(pkg, "Cleanup", "MANAGE_CLEANUP");
		addCategoryPermissions(pkg, "Cleanup", Collections.singletonList("ADMIN_CLEANUP"));

		removeCategoryPermission(pkg, "Schedules", "MANAGE_SCHEDULES");
		addCategoryPermissions(pkg, "Schedules", Arrays.asList("ACCESS_SCHEDULES", "CREATE_SCHEDULES"));

		removeCategoryPermission(pkg, "Security", "MANAGE_SECURITY");
		addCategoryPermissions(pkg, "Security", Collections.singletonList("ADMIN_SECURITY"));

		removeCategoryPermission(pkg, "Engines", "MANAGE_ENGINES");
		addCategoryPermissions(pkg, "Engines", Collections.singletonList("ADMIN_ENGINES"));

		removeCategoryPermission(pkg, "SharedResources", "MANAGE_SHAREDRESOURCES");
		addCategoryPermissions(pkg, "SharedResources", Arrays.asList("ACCESS_SHAREDRESOURCES", "CREATE_SHAREDRESOURCES"));

		removeCategoryPermission(pkg, "NamedConnections", "MANAGE_NAMEDCONNECTIONS");
		addCategoryPermissions(pkg, "NamedConnections", Arrays.asList("ACCESS_NAMEDCONNECTIONS", "CREATE_NAMEDCONNECTIONS", "ADMIN_NAMEDCONNECTIONS"));

		removeCategoryPermission(pkg, "Dashboards", "MANAGE_DASHBOARDS");
		addCategoryPermissions(pkg, "Dashboards", Collections.singletonList("ACCESS_DASHBOARDS"));

		removeCategoryPermission(pkg, "Projects", "MANAGE_PROJECTS");
		addCategoryPermissions(pkg, "Projects", Arrays.asList("ACCESS_PROJECTS", "CREATE_PROJECTS"));

		// Add resource-based permissions for publications, subscriptions
		addResourcePermissions(pkg, "Subscriptions", Arrays.asList("SUBSCRIPTION_READ", "SUBSCRIPTION_WRITE", "SUBSCRIPTION_REMOVE"));
		addResourcePermissions(pkg, "Publications", Arrays.asList("PUBLICATION_READ", "PUBLICATION_WRITE", "PUBLICATION_REMOVE"));


		// Each category returned here is pruned at category level first, and then again for each
		// item in its app_resources list.
		List<IFMEConfigurationItem> appResCategories = pkg.selectItems("categories/security/app_resource_categories/");
		for (IFMEConfigurationItem appResCatItem : appResCategories) {

			// Category permissions
			removeNotAllowedPermissions(appResCatItem);

			// App resource level permissions
			List<IFMEConfigurationItem> appResources = appResCatItem.getItems("app_resources");
			for (IFMEConfigurationItem appResItem : appResources) {
				removeNotAllowedPermissions(appResItem);
			}
		}
	}

	/**
	 * Pruning rule for one item: within each role_permissions entry, a permission whose allowed
	 * attribute is true is kept but loses that attribute, and any other permission is removed. A
	 * role entry left with no permissions is then removed from the item. For example, a role
	 * holding READ allowed=true and WRITE allowed=false ends with a single READ entry without
	 * allowed. A role holding only WRITE allowed=false is removed entirely.
	 */
	private void removeNotAllowedPermissions(IFMEConfigurationItem permissionItem) {
		List<IFMEConfigurationItem> catRolePerms = permissionItem.getItems("role_permissions");
		for (IFMEConfigurationItem catRolePermItem : catRolePerms) {

			List<IFMEConfigurationItem> permissions = catRolePermItem.getItems("permissions");
			for (IFMEConfigurationItem permission : permissions) {
				if (permission.getBooleanAttribute("allowed")) {
					permission.removeAttribute("allowed");
				}
				else {
					catRolePermItem.removeItem(permission);
				}
			}

			// The list is read again after the loop, so this check sees the permissions as the
			// loop left them.
			if (catRolePermItem.getItems("permissions").isEmpty()) {
				permissionItem.removeItem(catRolePermItem);
			}
		}
	}

	/**
	 * This wrapper and addCategoryPermissions only choose the child item type:
	 * resource_permissions here, category_permissions there.
	 */
	private void addResourcePermissions(IFMEConfigurationPackage pkg, String categoryName, List<String> permissions) {
		addPermissions(pkg, categoryName, "resource_permissions", permissions);
	}

	private void addCategoryPermissions(IFMEConfigurationPackage pkg, String categoryName, List<String> permissions) {
		addPermissions(pkg, categoryName, "category_permissions", permissions);
	}

	/**
	 * Adds each named permission under permissionType only when no child with that type and name
	 * exists. Running it twice, or naming a permission already present, therefore adds no
	 * duplicate. A category not found by name is skipped without error.
	 */
	private void addPermissions(IFMEConfigurationPackage pkg, String categoryName, String permissionType, List<String> permissions) {
		IFMEConfigurationItem appResCatItem = pkg.getItemFromURI("categories/security/app_resource_categories/" + categoryName);
		if (appResCatItem != null) {
			for (String permission : permissions) {
				if (appResCatItem.getItem(permissionType, permission) == null) {
					appResCatItem.addItem(new FMEConfigurationItem(permissionType, permission));
				}
			}
		}
	}

	/**
	 * Removes at most the one category_permissions child with the given name. A missing category
	 * or a missing permission leaves the package unchanged.
	 */
	private void removeCategoryPermission(IFMEConfigurationPackage pkg, String categoryName, String permissionName) {
		IFMEConfigurationItem appResCatItem = pkg.getItemFromURI("categories/security/app_resource_categories/" + categoryName);
		if (appResCatItem != null) {
			IFMEConfigurationItem permItem = appResCatItem.getItem("category_permissions", permissionName);
			if (permItem != null) {
				appResCatItem.removeItem(permItem);
			}
		}
	}
}
