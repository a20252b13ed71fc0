package COM.elrolix.fmeserver.security.module;

/**
 * A request to check one permission, of type CATEGORY or RESOURCE; the category and resource
 * names are only used by a RESOURCE check.
 */
public class FMESecurityPermissionCheck {
  private final String permissionName;
  private final String permissionType;
  private final String categoryName;
  private final String resourceName;

  public FMESecurityPermissionCheck(String permissionName, String permissionType, String categoryName, String resourceName) {
    this.permissionName = permissionName;
    this.permissionType = permissionType;
    this.categoryName = categoryName;
    this.resourceName = resourceName;
  }

  public String getPermissionName() {
    return permissionName;
  }

  public String getPermissionType() {
    return permissionType;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public String getResourceName() {
    return resourceName;
  }
}
