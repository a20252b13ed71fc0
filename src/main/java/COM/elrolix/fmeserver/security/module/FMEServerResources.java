package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.security.IFMESecurityConstants;

import java.util.ArrayList;
import java.util.List;

//
//
// This class represents the server resources, by sorting the elements of the resource
//  array into appResources or securityResources.
//
public class FMEServerResources implements IFMESecurityConstants {
  private List<FMESecurityAppResource> appResources = new ArrayList<FMESecurityAppResource>(); // app resources: projects, services, etc.
  private List<String> categoryResources = new ArrayList<String>(); // security resources: category
  private List<String> userResources = new ArrayList<String>();     // security resources: user
  private List<String> clientResources = new ArrayList<String>();   // cumulative list of client IDs
  private FMESecurityPermissionCheck permissionCheck = null;        // permission check, if any.
  
  /**
   * The list is read as key/value pairs. A trailing unpaired element is ignored, and unknown keys
   * are ignored. Keys match case-sensitively.
   */
  public FMEServerResources(List<String> resource) {
    String permissionName = null, permissionType = null, permissionCategory = null, permissionResource = null;
    // Parse the incoming resource list
    for (int i = 0; i + 1 < resource.size(); i += 2) {
      String resourceKey = resource.get(i);
      String resourceValue = resource.get(i+1);
  
      switch (resourceKey) {
        case "service":
          // These category names are passed to the database queries. The authorization module also
          // compares against "Services" to decide whether actions apply.
          appResources.add(new FMESecurityAppResource("Services", resourceValue));
          break;
        case "repository":
          appResources.add(new FMESecurityAppResource("Repositories", resourceValue));
          break;
        case "topic":
          appResources.add(new FMESecurityAppResource("Topics", resourceValue));
          break;
        case "publication":
          appResources.add(new FMESecurityAppResource("Publications", resourceValue));
          break;
        case "subscription":
          appResources.add(new FMESecurityAppResource("Subscriptions", resourceValue));
          break;
        case "sharedresource":
          appResources.add(new FMESecurityAppResource("SharedResources", resourceValue));
          break;
        case "namedconnection":
          appResources.add(new FMESecurityAppResource("NamedConnections", resourceValue));
          break;
        case "project":
          appResources.add(new FMESecurityAppResource("Projects", resourceValue));
          break;
        case "schedule":
          appResources.add(new FMESecurityAppResource("Schedules", resourceValue));
          break;
        case "serverapp":
          appResources.add(new FMESecurityAppResource("ServerApps", resourceValue));
          break;
        case "serverarapp":
          appResources.add(new FMESecurityAppResource("ServerARApps", resourceValue));
          break;
        case "serverappsuite":
          appResources.add(new FMESecurityAppResource("ServerAppSuites", resourceValue));
          break;
        case "serverautomationapp":
          appResources.add(new FMESecurityAppResource("ServerAutomationApps", resourceValue));
          break;
        case "client":
          // Repeated client, category and user keys accumulate. The permission fields below keep
          // only their last value.
          clientResources.add(resourceValue);
          break;
        case "category":
          categoryResources.add(resourceValue);
          break;
        case "user":
          userResources.add(resourceValue);
          break;
        case "permissionname":
          permissionName = resourceValue;
          break;
        case "permissiontype":
          permissionType = resourceValue;
          break;
        case "categoryname":
          permissionCategory = resourceValue;
          break;
        case "resourcename":
          permissionResource = resourceValue;
          break;
        }
    }
    
    // A permission check needs both a name and a type; the category and resource names may still
    // be null. For example, permissionname=X without permissiontype produces no check, and the
    // normal resource checks apply instead.
    if ((permissionName != null) && (permissionType != null)) {
      this.permissionCheck = new FMESecurityPermissionCheck(permissionName, permissionType, permissionCategory, permissionResource);
    }
  }

  /**
   * List of application resources
   * @return the appResources
   */
  public List<FMESecurityAppResource> getAppResources() {
  	// Each getter returns the internal list itself, so changes made by callers are visible here.
  	return appResources;
  }

  /**
   * List of categories
   * @return the categoryResources
   */
  public List<String> getCategoryResources() {
  	return categoryResources;
  }

  /**
   * List of users
   * @return the userResources
   */
  public List<String> getUserResources() {
  	return userResources;
  }

  /**
   * List of client IDs
   * @return the clientResources
   */
  public List<String> getClientResources() {
  	return clientResources;
  }

  /**
   * Return the permission check built from the permission name and type
   * @return the permissionCheck, or null if none was requested
   */
  public FMESecurityPermissionCheck getPermissionCheck() {
  	return permissionCheck;
  }
}
