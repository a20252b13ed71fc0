/*
 * Models an application resource with name, display name, client ID, category and owner, plus two
 * sources of permissions: a per-role map and an optional list held on the resource itself. The
 * Node constructor fills both from an APPRESOURCE element and addElement writes them back in the
 * same layout, so element and attribute names must change together in both.
 * getAssignedPermissions() prefers the resource's own list and otherwise falls back to the union
 * of role permissions.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEApplicationResource implements IFMEApplicationResource,
IFMEServerMessageConstants {
    private String name_;

    private String displayName_;

    private String clientID_;

    private String category_;

    private String owner_;
    private UUID ownerID_;
    /**
     * Permissions on the resource itself, independent of roles. While null, getAssignedPermissions()
     * gives the permissions of all assigned roles.
     */
    private List<String> permissions_;

    /**
     * Maps each role name to its permission names. An empty list means the role is assigned with
     * no permissions, and an absent key means the role is not assigned. Hashtable rejects null
     * keys and values, so role names must not be null.
     */
    private Map<String, List<String>> assignedPermissions_ = new Hashtable<String, List<String>>();

    public FMEApplicationResource(String name, String displayName,
            String clientID, String category) {
        this(name, displayName, clientID, category, null);
    }

    public FMEApplicationResource(String name, String displayName,
            String clientID, String category, String owner) {
        name_ = name;
        displayName_ = displayName;
        clientID_ = clientID;
        category_ = category;
        owner_ = owner;
    }

    public FMEApplicationResource(String name, String displayName,
            String clientID, String category, UUID ownerID, String owner) {
        this(name, displayName, clientID, category, owner);
        ownerID_ = ownerID;
    }

    public FMEApplicationResource(Node node) {
        this(node.valueOf("@name"), node.valueOf("@displayname"), node
                .valueOf("@clientid"), node.valueOf("@category"), node.valueOf("@owner"));
        // The owner ID is optional: an absent or empty attribute leaves it null, while a present
        // value must be a valid UUID string or UUID.fromString throws IllegalArgumentException.
        if (!node.valueOf("@ownerid").isEmpty())
            ownerID_ = UUID.fromString(node.valueOf("@ownerid"));
        // The element's presence alone, even with no children, gives the resource its own list. An
        // empty ASSIGNEDPERMISSIONS therefore yields an empty list rather than null and stops
        // getAssignedPermissions() from falling back to the roles.
        if (node.selectSingleNode("./ASSIGNEDPERMISSIONS") != null) {
            permissions_ = new ArrayList<String>();
            for (Node permissionNode : node.selectNodes("./ASSIGNEDPERMISSIONS/PERMISSION"))
                permissions_.add(permissionNode.valueOf("@name"));
        }
        // Roles from every ASSIGNEDROLES element go into one map, and a repeated role name
        // replaces the earlier entry.
        List<Node> rolesNodes = node.selectNodes("./ASSIGNEDROLES");
        for (Node rolesNode : rolesNodes) {
            List<Node> roleNodes = rolesNode.selectNodes("./ROLE");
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

                assignedPermissions_.put(roleName, permissionNames);
            }
        }
    }

    public String getCategory() {
        return FMEServerUtils.prettyUpString(category_);
    }

    public String getClientID() {
        return FMEServerUtils.prettyUpString(clientID_);
    }

    public String getName() {
        return FMEServerUtils.prettyUpString(name_);
    }

    public void setCategory(String category) {
        category_ = category;
    }

    public void setClientID(String clientID) {
        clientID_ = clientID;
    }

    public void setName(String name) {
        name_ = name;
    }

    public String getDisplayName() {
        return FMEServerUtils.prettyUpString(displayName_);
    }

    public void setDisplayName(String displayName) {
        displayName_ = displayName;
    }

    public List<String> getAssignedUserRoles() {
        return new ArrayList<String>(assignedPermissions_.keySet());
    }

    /**
     * Replaces all role assignments. Each listed role starts with an empty list, so it reads back
     * as null per role and adds nothing to the union; duplicate names collapse into one key.
     */
    public void setAssignedUserRoles(List<String> roleNames) {
        assignedPermissions_.clear();
        for (String roleName : roleNames) {
            assignedPermissions_.put(roleName, new ArrayList<String>());
        }
    }

    public UUID getOwnerID() {
        return ownerID_;
    }

    public String getOwner() {
        return FMEServerUtils.prettyUpString(owner_);
    }

    public void setOwner(String owner) {
        owner_ = owner;
    }

    public static IFMEApplicationResource getApplicationResourceFromNode(
            Node appResourceNode) {
        FMEApplicationResource appResource = null;

        Node node = appResourceNode.selectSingleNode("./APPRESOURCE");
        if (node != null) {
            appResource = new FMEApplicationResource(node);
        }
        return appResource;
    }

	/**
	 * There are three outcomes: a role not in the map gives a new empty list, a role stored with
	 * an empty list gives null, and otherwise the stored list itself is returned, so edits to it
	 * change this resource.
	 */
	public List<String> getAssignedPermissions(String roleName) {
		List<String> permissions = this.assignedPermissions_.get(roleName);
		if(permissions == null) {
			return new ArrayList<String>();
		} else if(permissions.size() == 0) {
			return null;
		} else {
			return permissions;
		}
	}

	/**
	 * Mirrors the getter: null stores an empty list, which reads back as null; an empty list
	 * removes the role, which reads back as an empty list; anything else stores the same list
	 * object under every named role. Example: roles [a, b] with [read] makes a and b share one
	 * list.
	 */
	public void setAssignedPermissions(List<String> roleNames, List<String> permissions) {
		for(String roleName : roleNames) {
			if(permissions == null) {
				this.assignedPermissions_.put(roleName, new ArrayList<String>());
			} else if(permissions.size() == 0) {
				this.assignedPermissions_.remove(roleName);
			} else {
				this.assignedPermissions_.put(roleName, permissions);
			}
		}
	}

    public static ArrayList<IFMEApplicationResource> getApplicationResourcesFromNode(
            Node appResourcesNode) {
        ArrayList<IFMEApplicationResource> appResources = new ArrayList<IFMEApplicationResource>();

        List<Node> nodes = appResourcesNode.selectNodes("./APPRESOURCE");
        for (Node node : nodes) {
            FMEApplicationResource appResource = new FMEApplicationResource(node);
            appResources.add(appResource);
        }

        return appResources;
    }

	/**
	 * Without an own list, roles {a:[read, write], b:[write]} give [read, write] or [write, read],
	 * depending on Hashtable order. The contains check keeps each name once.
	 */
	public List<String> getAssignedPermissions() {
		if (permissions_ != null)
			return permissions_;
		List<String> permissions = new ArrayList<String>();
		for (List<String> rolePermissions : assignedPermissions_.values())
			for (String permission : rolePermissions)
				if (!permissions.contains(permission))
					permissions.add(permission);
		return permissions;
	}

	public void setAssignedPermissions(List<String> permissions) {
		permissions_ = permissions;
	}

    static Element addElement(IFMEApplicationResource resource, Element root) {
        Element elem = root.addElement("APPRESOURCE");
        elem.addAttribute("name", resource.getName());
        elem.addAttribute("displayname", resource.getDisplayName());
        elem.addAttribute("clientid", resource.getClientID());
        elem.addAttribute("category", resource.getCategory());
        elem.addAttribute("owner", resource.getOwner());
        if (resource.getOwnerID() != null)
            elem.addAttribute("ownerid", resource.getOwnerID().toString());
        // Only this class exposes its own list, so other IFMEApplicationResource implementations
        // are written without an ASSIGNEDPERMISSIONS child.
        if (resource instanceof FMEApplicationResource && ((FMEApplicationResource) resource).permissions_ != null) {
            Element permissionsElem = elem.addElement("ASSIGNEDPERMISSIONS");
            for (String permissionName : ((FMEApplicationResource) resource).permissions_)
                permissionsElem.addElement("PERMISSION").addAttribute("name", permissionName);
        }

        // Add the assigned roles.
        Element assignedRolesElem = elem.addElement("ASSIGNEDROLES");
        List<String> assignedRoles = resource.getAssignedUserRoles();
        for (String roleName : assignedRoles) {
            Element assignedRoleElem = assignedRolesElem.addElement("ROLE");
            assignedRoleElem.addAttribute("name", roleName);

            // Add the assigned permissions for the role.
            Element assignedPermissionsElem = assignedRoleElem.addElement("ASSIGNEDPERMISSIONS");
            List<String> assignedPermissions = resource.getAssignedPermissions(roleName);
            // Null marks a role stored with an empty list. The empty ASSIGNEDPERMISSIONS element
            // still written for it decodes back to an empty list, which keeps the round trip.
            if (assignedPermissions != null) {
                for (String permissionName : assignedPermissions) {
                    Element assignedPermissionElem = assignedPermissionsElem.addElement("PERMISSION");
                    assignedPermissionElem.addAttribute("name", permissionName);
                }
            }
        }

        return elem;
    }

    public void encodeTo(Element root) {
        addElement(this, root);
    }
}
