/*
 * Models a permission category: a name and display name, the permissions that may be granted on
 * the category and on its resources, and a map from each user role to the category permissions
 * assigned to it. The Node constructor reads a CATEGORY element and addElement writes the same
 * layout, including the exact display-name attribute and the USERROLE role elements, so the two
 * must change together. The per-role getter and setter use a fixed encoding for empty versus
 * absent that addElement depends on.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMECategory implements IFMECategory, IFMEServerMessageConstants {

	private String name_;
	private String displayName_;
	/**
	 * The Node constructor appends to these initial lists. The list-taking constructor replaces
	 * them with the caller's lists, which are then shared, not copied.
	 */
	private List<IFMEPermission> availableCategoryPermissions_ = new ArrayList<IFMEPermission>();
	/**
	 * Maps a role name to its assigned category permission names. An empty list means the role is
	 * assigned without permissions, and an absent key means it is unassigned.
	 */
	private Map<String, List<String>> assignedCategoryPermissions_ = new Hashtable<String, List<String>>();
	private List<IFMEPermission> availableResourcePermissions_ = new ArrayList<IFMEPermission>();

	public FMECategory(String name, String displayName,
			List<IFMEPermission> availableCategoryPermissions,
			List<IFMEPermission> availableResourcePermissions) {
		this.name_ = name;
		this.displayName_ = displayName;
		this.availableCategoryPermissions_ = availableCategoryPermissions;
		this.availableResourcePermissions_ = availableResourcePermissions;
	}

	public FMECategory(Node node) {
		this.name_ = node.valueOf("@name");
		this.displayName_ = node.valueOf("@dislayName");
		List<Node> rolesNodes = node.selectNodes("./ASSIGNEDROLES");
		for (Node rolesNode : rolesNodes) {
			// Roles here are USERROLE elements, not the ROLE elements of an application resource.
			// A repeated role name keeps only the last one read.
			List<Node> roleNodes = rolesNode.selectNodes("./USERROLE");
			for (Node roleNode : roleNodes) {
				String roleName = roleNode.valueOf("@name");
				List<String> permissionNames = new ArrayList<String>();

				List<Node> permissionsNodes = roleNode
						.selectNodes("./ASSIGNEDPERMISSIONS");
				for (Node permissionsNode : permissionsNodes) {
					List<Node> permissionNodes = permissionsNode
							.selectNodes("./PERMISSION");
					for (Node permissionNode : permissionNodes) {
						String permissionName = permissionNode.valueOf("@name");
						permissionNames.add(permissionName);
					}
				}

				this.assignedCategoryPermissions_.put(roleName, permissionNames);
			}
		}
		
		// Every AVAILABLE_CATEGORY_PERMISSIONS element contributes, in document order, through
		// FMEPermission's Node constructor.
		List<Node> categoryPermissionsNodes = node
				.selectNodes("./AVAILABLE_CATEGORY_PERMISSIONS");
		for (Node permissionsNode : categoryPermissionsNodes) {
			List<Node> permissionNodes = permissionsNode
					.selectNodes("./PERMISSION");
			for (Node permissionNode : permissionNodes) {
				this.availableCategoryPermissions_.add(new FMEPermission(permissionNode));
			}
		}

		List<Node> resourcePermissionsNodes = node
				.selectNodes("./AVAILABLE_RESOURCE_PERMISSIONS");
		for (Node permissionsNode : resourcePermissionsNodes) {
			List<Node> permissionNodes = permissionsNode
					.selectNodes("./PERMISSION");
			for (Node permissionNode : permissionNodes) {
				this.availableResourcePermissions_.add(new FMEPermission(permissionNode));
			}
		}
	}

	public String getName() {
		return FMEServerUtils.prettyUpString(this.name_);
	}

	public String getDisplayName() {
		return FMEServerUtils.prettyUpString(this.displayName_);
	}

	/**
	 * Returns the internal list, so a caller that adds to it changes what addElement writes.
	 */
	public List<IFMEPermission> getCategoryPermissions() {
		return this.availableCategoryPermissions_;
	}

	public List<IFMEPermission> getResourcePermissions() {
		return this.availableResourcePermissions_;
	}

    /**
     * Reverse lookup: with {admin:[read, write], viewer:[read]}, read gives both roles in
     * Hashtable order and write gives only admin. An unknown permission gives an empty list.
     */
    public List<String> getAssignedUserRoles(String permissionName) {
        List<String> roleNames = new ArrayList<String>();
        for (String roleName : this.assignedCategoryPermissions_.keySet()) {
            if (assignedCategoryPermissions_.get(roleName).contains(
                    permissionName)) {
                roleNames.add(roleName);
            }
        }
        return roleNames;
    }

	/**
	 * A missing role gives a new empty list, a role stored with an empty list gives null, and
	 * otherwise the stored list itself is returned.
	 */
	public List<String> getAssignedPermissions(String roleName) {
		List<String> permissions = this.assignedCategoryPermissions_
				.get(roleName);
		if (permissions == null) {
			return new ArrayList<String>();
		} else if (permissions.size() == 0) {
			return null;
		} else {
			return permissions;
		}
	}

	/**
	 * Returns the permissions of all assigned roles, each once.
	 */
	public List<String> getAssignedPermissions() {
		List<String> permissions = new ArrayList<String>();
		for (List<String> rolePermissions : this.assignedCategoryPermissions_.values())
			for (String permission : rolePermissions)
				if (!permissions.contains(permission))
					permissions.add(permission);
		return permissions;
	}

	/**
	 * Null stores an empty list, an empty list removes the role, and any other list is stored as
	 * the same object under every named role, matching the getter's three cases.
	 */
	public void setAssignedPermissions(List<String> roleNames,
			List<String> permissions) {
		for (String roleName : roleNames) {
			if (permissions == null) {
				this.assignedCategoryPermissions_.put(roleName,
						new ArrayList<String>());
			} else if (permissions.size() == 0) {
				this.assignedCategoryPermissions_.remove(roleName);
			} else {
				this.assignedCategoryPermissions_.put(roleName, permissions);
			}
		}
	}

	public List<String> getAssignedUserRoles() {
		return new ArrayList<String>(this.assignedCategoryPermissions_
				.keySet());
	}

	/**
	 * Builds a new list even when there are no CATEGORY children, so the result is never null.
	 */
	public static List<IFMECategory> getCategoriesFromNode(Node categoriesNode) {
		ArrayList<IFMECategory> categories = new ArrayList<IFMECategory>();

		List<Node> nodes = categoriesNode.selectNodes("./CATEGORY");
		for (Node node : nodes) {
			FMECategory category = new FMECategory(node);
			categories.add(category);
		}

		return categories;
	}

	/**
	 * Only the first direct CATEGORY child is read, and the result is null when there is none.
	 */
	public static IFMECategory getCategoryFromNode(Node categoryNode) {
		FMECategory category = null;

		Node node = categoryNode.selectSingleNode("./CATEGORY");
		if (node != null) {
			category = new FMECategory(node);
		}

		return category;
	}

	static Element addElement(IFMECategory category, Element root) {
		Element elem = root.addElement("CATEGORY");
		elem.addAttribute("name", category.getName());
		elem.addAttribute("dislayName", category.getDisplayName());

		// Add the assigned roles.
		Element assignedRolesElem = elem.addElement("ASSIGNEDROLES");
		List<String> assignedRoles = category.getAssignedUserRoles();
		for (String roleName : assignedRoles) {
			Element assignedRoleElem = assignedRolesElem
					.addElement("USERROLE");
			assignedRoleElem.addAttribute("name", roleName);

			// Add the assigned permissions for the role.
			Element assignedPermissionsElem = assignedRoleElem
					.addElement("ASSIGNEDPERMISSIONS");
			List<String> assignedPermissions = category
					.getAssignedPermissions(roleName);
			// Skipping the null case still leaves an empty ASSIGNEDPERMISSIONS element, which
			// decodes back to an empty list and so reads as null again.
			if (assignedPermissions != null) {
				for (String permissionName : assignedPermissions) {
					Element assignedPermissionElem = assignedPermissionsElem
							.addElement("PERMISSION");
					assignedPermissionElem.addAttribute("name", permissionName);
				}
			}
		}

		// Add the available category permissions.
		Element categoryPermissionsElem = elem.addElement(
				"AVAILABLE_CATEGORY_PERMISSIONS");
		List<IFMEPermission> categoryPermissions = category.getCategoryPermissions();
		for (IFMEPermission permission : categoryPermissions) {
			// Each permission is written by FMEPermission.addElement and read back through the
			// FMEPermission Node constructor.
			FMEPermission.addElement(permission, categoryPermissionsElem);
		}

		// Add the available resource permissions.
		Element resourcePermissionsElem = elem.addElement(
				"AVAILABLE_RESOURCE_PERMISSIONS");
		List<IFMEPermission> resourcePermissions = category.getResourcePermissions();
		for (IFMEPermission permission : resourcePermissions) {
			FMEPermission.addElement(permission, resourcePermissionsElem);
		}

		return elem;
	}

	public void encodeTo(Element root) {
		addElement(this, root);
	}
}
