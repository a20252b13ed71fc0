/*
 * An immutable record of one shared resource's common settings: type, internal name, display name,
 * description, whether it can be migrated, and default security roles and owner. Subclasses add
 * backend-specific fields. Nothing is validated, so any value, including null, is stored as given.
 */
package COM.elrolix.fmeserver.sharedresource;

import java.util.List;

/**
 * Common information describing a shared resource
 */
public class SharedResourceInfo {
    private final String type;
    private final String name;
    private final String displayName;
    private final String description;

    private final boolean isMigratable;
    /**
     * Keeps the list reference passed in, so changes the caller makes to that list later show
     * through getSecurityDefaultRoles.
     */
    private final List<String> securityDefaultRoles;
    private final String securityDefaultOwner;

    public SharedResourceInfo(final String type,
                              final String name,
                              String displayName,
                              String description,
                              boolean isMigratable, List<String> securityDefaultRoles, String securityDefaultOwner) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.isMigratable = isMigratable;
        this.securityDefaultRoles = securityDefaultRoles;
        this.securityDefaultOwner = securityDefaultOwner;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isMigratable() {
        return isMigratable;
    }

    /**
     * Returns the stored list itself, so callers can modify it through the returned reference.
     */
    public List<String> getSecurityDefaultRoles() {
        return securityDefaultRoles;
    }

    public String getSecurityDefaultOwner() {
        return securityDefaultOwner;
    }
}
