package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Upgrade from 2.11 to 2.12.
 *
 */
class UpgraderV2_12 extends BaseUpgrader {

    /**
     * Every generated subscription resource gets these three permissions for every role, in this
     * order, all with the same allowed state.
     */
    private static List<String> subscriptionPerms = Arrays.asList("SUBSCRIPTION_READ", "SUBSCRIPTION_WRITE", "SUBSCRIPTION_REMOVE");
    private static List<String> publicationPerms = Arrays.asList("PUBLICATION_READ", "PUBLICATION_WRITE", "PUBLICATION_REMOVE");
    
    
    @Override
    public String getBaseVersion() {
        return "2.11";
    }


    @Override
    public String getUpgradedVersion() {
        return "2.12";
    }


    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException{
        
        // Role names are read once, before any step below. A role with no role_permissions entry
        // in a category is skipped by the move and grant steps, so only existing entries change.
        List<String> roleNames = getRoleNames(pkg);
        
        // Add new Run Workspace resource category and grant permissions to that category
        
        addCategoryWithRolePermissions(pkg, "RunWorkspace", roleNames, 
                Arrays.asList("ACCESS_RUNWORKSPACE"), // Allowed for every role
                Arrays.asList("ADMIN_RUNWORKSPACE")); // Not allowed for any role
        
        // Add ACCESS_REPOSITORIES and rename MANAGE_REPOSITORIES to CREATE_REPOSITORIES
        
        moveRolePermission(pkg, "Repositories", "MANAGE_REPOSITORIES", 
                Arrays.asList("ACCESS_REPOSITORIES", "CREATE_REPOSITORIES"), 
                roleNames);
        
        // MANAGE_SERVICES becomes ADMIN_SERVICES

        moveRolePermission(pkg, "Services", "MANAGE_SERVICES", 
                Arrays.asList("ADMIN_SERVICES"), 
                roleNames);
        
        // If a "Topics" category exists, create two new resource categories "Publications" and "Subscriptions"
                
        IFMEConfigurationItem topicsCatItem = pkg.getItemFromURI("categories/security/app_resource_categories/Topics");
        // Publications and Subscriptions must exist before the grant calls below, because
        // addRolePermission does nothing for any role when its target category is missing. They
        // start with no role entries; those calls create one for each role that has an entry in
        // Topics.
        if (topicsCatItem != null) {
            // There is no null check here. This relies on categories/security existing whenever
            // the Topics category under it was found.
            IFMEConfigurationItem securityAppResourceItem = pkg.getItemFromURI("categories/security");
            
            IFMEConfigurationItem publicationsCatItem = new FMEConfigurationItem("app_resource_categories", "Publications");
            securityAppResourceItem.addItem(publicationsCatItem);
            
            IFMEConfigurationItem subscriptionsCatItem = new FMEConfigurationItem("app_resource_categories", "Subscriptions");
            securityAppResourceItem.addItem(subscriptionsCatItem);
        }

        // If role had MANAGE_NOTIFICATIONS before, it gets the access and create permissions of the Subscription/Publication categories
        
        grantRolePermission(pkg, "Topics", "MANAGE_NOTIFICATIONS", "Subscriptions", 
                Arrays.asList("ACCESS_SUBSCRIPTIONS", "CREATE_SUBSCRIPTIONS"), // Grant permissions to access this category
                roleNames);
        
        // Both grants read MANAGE_NOTIFICATIONS from Topics, so they must run before the
        // moveRolePermission call below renames it to CREATE_TOPICS. After the rename the lookup
        // finds nothing, and every role would get these permissions set to false.
        grantRolePermission(pkg, "Topics", "MANAGE_NOTIFICATIONS", "Publications", 
                Arrays.asList("ACCESS_PUBLICATIONS", "CREATE_PUBLICATIONS"), // Grant general access permissions
                roleNames);
        
        // Add ACCESS_TOPICS and rename MANAGE_NOTIFICATIONS to CREATE_TOPICS

        moveRolePermission(pkg, "Topics", "MANAGE_NOTIFICATIONS",
                Arrays.asList("ACCESS_TOPICS", "CREATE_TOPICS"), // Grant general access permissions
                roleNames);
        
        // Add ACCESS_JOBS and rename MANAGE_JOBS to ADMIN_JOBS
        
        moveRolePermission(pkg, "Jobs", "MANAGE_JOBS", 
                Arrays.asList("ACCESS_JOBS", "ADMIN_JOBS"), 
                roleNames);

        // MANAGE_CLEANUP becomes ADMIN_CLEANUP
        moveRolePermission(pkg, "Cleanup", "MANAGE_CLEANUP", 
                Arrays.asList("ADMIN_CLEANUP"), 
                roleNames);

        // MANAGE_SCHEDULES becomes ACCESS_SCHEDULES and CREATE_SCHEDULES
        moveRolePermission(pkg, "Schedules", "MANAGE_SCHEDULES", 
                Arrays.asList("ACCESS_SCHEDULES", "CREATE_SCHEDULES"), 
                roleNames);

        // MANAGE_SECURITY becomes ADMIN_SECURITY
        moveRolePermission(pkg, "Security", "MANAGE_SECURITY", 
                Arrays.asList("ADMIN_SECURITY"), 
                roleNames);

        // MANAGE_ENGINES becomes ADMIN_ENGINES
        moveRolePermission(pkg, "Engines", "MANAGE_ENGINES", 
                Arrays.asList("ADMIN_ENGINES"), 
                roleNames);

        // MANAGE_SHAREDRESOURCES becomes ACCESS_SHAREDRESOURCES and CREATE_SHAREDRESOURCES
        moveRolePermission(pkg, "SharedResources", "MANAGE_SHAREDRESOURCES", 
                Arrays.asList("ACCESS_SHAREDRESOURCES", "CREATE_SHAREDRESOURCES"), 
                roleNames);

        // MANAGE_NAMEDCONNECTIONS becomes ACCESS_NAMEDCONNECTIONS and CREATE_NAMEDCONNECTIONS, ADMIN_NAMEDCONNECTIONS
        moveRolePermission(pkg, "NamedConnections", "MANAGE_NAMEDCONNECTIONS", 
                Arrays.asList("ACCESS_NAMEDCONNECTIONS", "CREATE_NAMEDCONNECTIONS", "ADMIN_NAMEDCONNECTIONS"), 
                roleNames);

        // MANAGE_DASHBOARDS becomes ACCESS_DASHBOARDS
        moveRolePermission(pkg, "Dashboards", "MANAGE_DASHBOARDS", 
                Arrays.asList("ACCESS_DASHBOARDS"), 
                roleNames);

        // MANAGE_PROJECTS becomes ACCESS_PROJECTS and CREATE_PROJECTS
        moveRolePermission(pkg, "Projects", "MANAGE_PROJECTS", 
                Arrays.asList("ACCESS_PROJECTS", "CREATE_PROJECTS"), 
                roleNames);

        // Runs last because it needs the Publications and Subscriptions categories created above,
        // so it does nothing when Topics was absent. It reads TOPIC_READ on topic resources, which
        // none of the earlier steps change.
        addSubscriptionPublicationAppResources(pkg, roleNames);
        
    }

    /**
     * Add new resource category, and assign permissions for all roles.
     * 
     * Every role gets a role permission entry in the new category, with each of the
     * allowed permissions set to true and each of the not allowed permissions set to false.
     * 
     * @param pkg contains configuration items.
     * @param categoryName is name of the new resource category being added.
     * @param roleNames is names of all currently defined roles.
     * @param allowedPermissions are names of permissions granted to every role.
     * @param notAllowedPermissions are names of permissions denied to every role.
     */
    private void addCategoryWithRolePermissions(IFMEConfigurationPackage pkg, String categoryName, List<String> roleNames,
                                List<String> allowedPermissions, List<String> notAllowedPermissions){

        // Without a security category nothing is added.
        IFMEConfigurationItem securityAppResourceItem = pkg.getItemFromURI("categories/security");
        if (securityAppResourceItem == null){
            return;
        }

        // The category is filled completely before it is attached at the end. Example: roles Admin
        // and User, allowed [ACCESS_RUNWORKSPACE] and denied [ADMIN_RUNWORKSPACE], give two
        // entries, each with ACCESS_RUNWORKSPACE=true then ADMIN_RUNWORKSPACE=false. An empty role
        // list yields a category with no role entries.
        IFMEConfigurationItem appResCatItem = new FMEConfigurationItem("app_resource_categories", categoryName);
        for(String role : roleNames){
            FMEConfigurationItem rolePermItem = new FMEConfigurationItem("role_permissions", role);
            
            for(String permission : allowedPermissions){
                rolePermItem.addItem(buildSecurityPermission(permission, true));
            }
            
            for(String permission : notAllowedPermissions){
                rolePermItem.addItem(buildSecurityPermission(permission, false));
            }
            
            appResCatItem.addItem(rolePermItem);
        }
        securityAppResourceItem.addItem(appResCatItem);
    }

    /**
     * Replace a permission within the same category by one or more new permissions.
     * All but the last new permission are added with the old permission's state; the
     * old permission is then renamed to the last one.
     *
     * @param pkg
     * @param categoryName
     * @param permissionToCheck
     * @param newPermissions
     * @param roleNames
     */
    private void moveRolePermission(IFMEConfigurationPackage pkg, String categoryName, String permissionToCheck, List<String> newPermissions, List<String> roleNames){
        // A null target category makes grantRolePermission rename the checked permission in place.
        // Example: MANAGE_JOBS with [ACCESS_JOBS, ADMIN_JOBS] first adds ACCESS_JOBS with
        // MANAGE_JOBS's state, then renames MANAGE_JOBS to ADMIN_JOBS, which keeps its state.
        grantRolePermission(pkg, categoryName, permissionToCheck, null, newPermissions, roleNames);
    }

    /**
     * Grant new permissions to each role based on the state of an existing permission.
     * 
     * If no target category is given, all but the last new permission are added to the
     * source category and the checked permission is renamed to the last one. Otherwise
     * all new permissions are added to the target category.
     * 
     * @param pkg is the configuration package being referenced and updated.
     * @param categoryName is name of the resource category being acted upon.
     * @param permissionToCheck is name of permission used to imply access to named category.
     * @param newSubCategoryName is name of the target resource category, or null for the same category.
     * @param newPermissions is list of permissions to be applied.
     * @param roleNames is names of all currently defined roles.
     */
    private void grantRolePermission(IFMEConfigurationPackage pkg, String categoryName, String permissionToCheck, String newSubCategoryName, List<String> newPermissions, List<String> roleNames){
        
        // Add all but last new permission
        
        for(int i = 0; i < newPermissions.size()-1; i++){
            // The additions run before the rename at the end because each one reads the state of
            // permissionToCheck, which no longer exists under that name once renamed.
            addRolePermission(pkg, categoryName, permissionToCheck, newSubCategoryName, newPermissions.get(i), roleNames);
        }
            
        // Rename to, or add, the last permission
        
        if (newSubCategoryName == null){
            // With a single new permission the loop adds nothing and only the rename happens. An
            // empty list makes this get(-1) throw IndexOutOfBoundsException, so newPermissions
            // must not be empty.
            renameRolePermission(pkg, categoryName, permissionToCheck, newPermissions.get(newPermissions.size() -1), roleNames);
        } else {
            // With a target category nothing is renamed; the checked permission stays in the
            // source category.
            addRolePermission(pkg, categoryName, permissionToCheck, newSubCategoryName, newPermissions.get(newPermissions.size() -1), roleNames);
        }
    }
    
    /**
     * Add a new permission to each role, allowed only if the role is allowed the
     * checked permission in the source category. The checked permission is left as it was.
     * 
     * @param pkg is the configuration package being referenced and updated.
     * @param sourceCategoryName is name of the Resource category to work on.
     * @param permissionToCheck is old permission name that implies access to named category.
     * @param targetCategoryName is name of target resource category receiving new permission, or null for the source category.
     * @param newPermission is name of the category-level permission
     * @param roleNames is a List of all active role names being added to. 
     */
    private void addRolePermission(IFMEConfigurationPackage pkg, String sourceCategoryName, String permissionToCheck, String targetCategoryName, String newPermission, List<String> roleNames){

        // A missing source category makes this a no-op for every role.
        IFMEConfigurationItem sourceAppResCatItem = pkg.getItemFromURI("categories/security/app_resource_categories/" + sourceCategoryName);
        if (sourceAppResCatItem == null){
            return;
        }
        
        // Without a target category, the source category receives the permission.
        IFMEConfigurationItem targetAppResCatItem = null;
        if (targetCategoryName != null){
            // A named target category that does not exist also makes this a no-op; it is never
            // created here.
            targetAppResCatItem = pkg.getItemFromURI("categories/security/app_resource_categories/" + targetCategoryName);
            if (targetAppResCatItem == null){
                return;
            }
        }
        
        // For each role with permissions in the source category, check the permission and add the new category-level permission
        for(String role : roleNames){
            // Roles without an entry in the source category get nothing, not even in the target
            // category.
            IFMEConfigurationItem sourceRolePermItem = sourceAppResCatItem.getItem("role_permissions", role);
            if (sourceRolePermItem  == null){
                continue; // Role has no permissions in this category
            }

            // This may be null, and isAllowed then yields false, so the new permission is still
            // added, denied. renameRolePermission instead skips roles that lack the permission.
            IFMEConfigurationItem permissionCheckItem = sourceRolePermItem.getItem("permissions", permissionToCheck);

            IFMEConfigurationItem targetRolePermItem = sourceRolePermItem;
            if(targetAppResCatItem != null){
                targetRolePermItem = targetAppResCatItem.getItem("role_permissions", role);
                if(targetRolePermItem == null){
                    // A role may have no entry yet in a freshly created target category, so one is
                    // created on first use.
                    targetRolePermItem = new FMEConfigurationItem("role_permissions", role);
                    targetAppResCatItem.addItem(targetRolePermItem);
                }
            }
            
            // Appends without looking for an existing permission of the same name, so each call
            // adds exactly one item per matching role.
            targetRolePermItem.addItem(buildSecurityPermission(newPermission, isAllowed(permissionCheckItem)));
        }
    }
    
    /**
     * Rename permission within specified permission category.
     * 
     * @param pkg
     * @param categoryName
     * @param oldPermission
     * @param newPermission
     * @param roleNames 
     */
    private void renameRolePermission(IFMEConfigurationPackage pkg, String categoryName, String oldPermission, String newPermission, List<String> roleNames){
        // No-op when the category is missing.
        IFMEConfigurationItem appResCatItem = pkg.getItemFromURI("categories/security/app_resource_categories/" + categoryName);
        if (appResCatItem == null){
            return;
        }

        for(String role : roleNames){
            IFMEConfigurationItem rolePermItem = appResCatItem.getItem("role_permissions", role);
            if (rolePermItem  == null){
                continue; // Role has no permissions in this category
            }

            IFMEConfigurationItem permissionItem = rolePermItem.getItem("permissions", oldPermission);
            if (permissionItem == null){
                continue; // Role-based permissions are optional
            }
            // Only the name changes; the allowed state stays with the item.
            permissionItem.setName(newPermission);
        }
    }
    
    // Helper method to get list of roles    
    private List<String> getRoleNames(IFMEConfigurationPackage pkg){
        
        List<String> roles = new ArrayList<>();
        
        // Names come from the items under categories/security/roles. If there are none, every
        // per-role loop in this class does nothing.
        List<IFMEConfigurationItem> roleItems = pkg.selectItems("categories/security/roles");
        for (IFMEConfigurationItem roleItem : roleItems){
            roles.add(roleItem.getName());
        }
        return roles;
    }
    
    /**
     * Generate a Subscription resource for each subscriber and a Publication resource
     * for each publisher of the notification area.
     *
     * In addition, generate permissions for each Security Role. If the role lacks
     * TOPIC_READ permission on any of the referenced topics, then all of the resource's
     * permissions are set to false for that role, otherwise they are all set to true. 
     * 
     * @param pkg 
     */
    private void addSubscriptionPublicationAppResources(IFMEConfigurationPackage pkg, List<String> roleNames) {

        IFMEConfigurationItem notificationsCategoryItem = pkg.getItemFromURI("categories/notification");
        if (notificationsCategoryItem == null) {
            // No Notifications, migration is a no-op.
            return;
        }
        
        // Publications and Subscriptions exist only if upgrade() created them after finding
        // Topics. If any of these three lookups fails, no resources are generated at all.
        IFMEConfigurationItem publicationsSecurityCategoryItem = pkg.getItemFromURI("categories/security/app_resource_categories/Publications");
        if (publicationsSecurityCategoryItem == null) {
            return;
        }
         
        IFMEConfigurationItem subscriptionsSecurityCategoryItem = pkg.getItemFromURI("categories/security/app_resource_categories/Subscriptions");
        if (subscriptionsSecurityCategoryItem == null) {
            return;
        }
         
        IFMEConfigurationItem topicsSecurityCategoryItem = pkg.getItemFromURI("categories/security/app_resource_categories/Topics");
        if (topicsSecurityCategoryItem == null) {
            return;
        }
        
        for(IFMEConfigurationItem subscriber : notificationsCategoryItem.getItems("subscriber_protocols")){
            
            for(IFMEConfigurationItem subscription : subscriber.getItems("subscribers")){
            
                // The subscription's name serves as resource name, display name and client id
                // alike.
                IFMEConfigurationItem subscriptionAppResItem = new FMEConfigurationItem("app_resources", subscription.getName());
                subscriptionAppResItem.setStringAttribute("displayname", subscription.getName());
                subscriptionAppResItem.setStringAttribute("clientid", subscription.getName());
                subscriptionAppResItem.setStringAttribute("category", "Subscriptions");

                // Analyze the Topics that the subscription depends on, for permission calculation
                
                List<String> topics = new ArrayList<>();
                // A subscription with no topic registrations leaves this list empty.
                // roleHasTopicsPermission then returns true, so every role gets all three
                // permissions.
                for(IFMEConfigurationItem topic : subscription.getItems("topic_registrations")){
                    topics.add(topic.getName());
                }
                
                // Add the permissions, per Role based on Topic permission evaluation
                for(String role : roleNames){
                    
                    // Example: for a subscription registered on topics A and B, a role with
                    // TOPIC_READ allowed on A but absent on B gets SUBSCRIPTION_READ,
                    // SUBSCRIPTION_WRITE and SUBSCRIPTION_REMOVE all set to false.
                    boolean allowed = roleHasTopicsPermission(role, topics, topicsSecurityCategoryItem);
                    
                    // Every role gets an entry, even when denied, so each resource lists all roles
                    // explicitly.
                    IFMEConfigurationItem rolePermItem = new FMEConfigurationItem("role_permissions", role);
                    subscriptionAppResItem.addItem(rolePermItem);
                    
                    for(String subPerm : subscriptionPerms){
                        rolePermItem.addItem(buildSecurityPermission(subPerm, allowed));
                    }
                }
                
                // Appended without checking for an existing resource of the same name. Two
                // subscribers with the same name under different protocols yield two resources.
                subscriptionsSecurityCategoryItem.addItem(subscriptionAppResItem);
            }
        }

        for(IFMEConfigurationItem publisher : notificationsCategoryItem.getItems("publisher_protocols")){
        
            for(IFMEConfigurationItem publication : publisher.getItems("publishers")){
            
                // Mirrors the subscription branch: the same naming and the same empty-topics rule,
                // with the PUBLICATION_* permissions.
                IFMEConfigurationItem publicationAppResItem = new FMEConfigurationItem("app_resources", publication.getName());
                publicationAppResItem.setStringAttribute("displayname", publication.getName());
                publicationAppResItem.setStringAttribute("clientid", publication.getName());
                publicationAppResItem.setStringAttribute("category", "Publications");

                // Analyze the Topics that the publication depends on, for permission calculation
                
                List<String> topics = new ArrayList<>();
                for(IFMEConfigurationItem topic : publication.getItems("topic_registrations")){
                    topics.add(topic.getName());
                }
                
                // Add the permissions, per Role based on Topic permission evaluation
                for(String role : roleNames){
                    
                    boolean allowed = roleHasTopicsPermission(role, topics, topicsSecurityCategoryItem);
                    
                    IFMEConfigurationItem rolePermItem = new FMEConfigurationItem("role_permissions", role);
                    publicationAppResItem.addItem(rolePermItem);
                    
                    for(String pubPerm : publicationPerms){
                        rolePermItem.addItem(buildSecurityPermission(pubPerm, allowed));
                    }
                }
                
                publicationsSecurityCategoryItem.addItem(publicationAppResItem);
            }
        }
    }
    
    /**
     * Return true only if all required Topics are allowed for the role. If role doesn't 
     * have an explicit permission for a topic, it counts as not allowed.
     * 
     * @param role is name of Security Role in question.
     * @param topicNames list of all Topics involved
     * @param topicSecCatItem Topic based Security Resource Category
     * @return true if the role may read every topic
     */
    private boolean roleHasTopicsPermission(String role, List<String> topicNames, IFMEConfigurationItem topicSecCatItem){
        // An empty topic list skips the loop and returns true.
        for(String topicName : topicNames){
            
            // A missing topic resource, role entry or TOPIC_READ item all resolve to null here and
            // count as denied. Example path:
            // app_resources/A/role_permissions/Admin/permissions/TOPIC_READ.
            IFMEConfigurationItem topicReadPermItem = topicSecCatItem.getItemFromURI("app_resources/" + topicName + "/role_permissions/" + role + "/permissions/TOPIC_READ");
            
            if (!isAllowed(topicReadPermItem)){
                return false;
            }
        }
        
        // Role may read all Topics
        return true;
        
    }
    
    
    /**
     * Build a permission item with its allowed state.
     * 
     * @param name is name of permission to add.
     * @param allowed should be set to true or false to assign permission.
     * 
     * @return permission item ready to add to a role.
     */
    private IFMEConfigurationItem buildSecurityPermission(String name, boolean allowed){
        FMEConfigurationItem permissionItem = new FMEConfigurationItem("permissions", name);
        // Always set explicitly, so isAllowed reads the stored value instead of falling back to
        // false.
        permissionItem.setBooleanAttribute("allowed", allowed);
        return permissionItem;
    }
    
    /**
     * An absent item and an absent allowed attribute both count as denied; only an explicit true
     * grants.
     */
    private boolean isAllowed(IFMEConfigurationItem permissionItem){
        if (permissionItem == null){
            return false;
        }

        Boolean allowed = permissionItem.getBooleanAttribute("allowed");
        if (allowed == null){
            return false;
        }
        return allowed;
    }
}
