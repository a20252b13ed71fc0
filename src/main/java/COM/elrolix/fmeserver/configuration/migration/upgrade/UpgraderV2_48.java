/*
 * Replaces user-name references across the configuration package with user UUID attributes,
 * covering tasks, notifications, services, repositories, tokens, resources, connections,
 * favorites, automations, user configurations, server apps, streams and projects. upgrade first
 * fills three fields: a name-to-ID map of the users defined in the package, the target's security
 * manager and an empty cache. It then walks each category, and for each named attribute it writes
 * an ID attribute and removes the name attribute. IDs are resolved from a system account first,
 * then a package account, then a new random UUID. The cache makes one name map to one ID across
 * the whole package. The fields are cleared at the end, so these helpers only work while upgrade
 * is running.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class UpgraderV2_48 extends BaseUpgrader {
    
    /**
     * Built from user items whose names are already UUID strings, keyed by their username
     * attribute.
     */
    private Map<String, UUID> userAccountsInPackage_; // map from names to IDs
    private ISecurityManager securityManager_;
    /**
     * Holds every name looked up during this run, including names that were given a random ID, so
     * repeated references to an unknown user share one generated UUID.
     */
    private Map<String, UUID> userAccountsCache_; // map from names (whether found or not) to IDs, to speed up further operations
    
    @Override
    public String getBaseVersion() { return "2.47"; }

    @Override
    public String getUpgradedVersion() { return "2.48"; }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        // All three fields must be set before any adjustUserReference call, because lookUpUserID
        // and computeUserID read them.
        userAccountsInPackage_ = lookupAllUserAccountsInPackage(pkg);
        securityManager_ = resources.getSecurityManager();
        userAccountsCache_ = new HashMap<String, UUID>();
        
        // Each pair maps the old name attribute (key) to the new ID attribute (value). For tasks,
        // both the last-saving user and the owner are converted.
        adjustUserReference(pkg,
                "/categories/scheduling/task_categories/*/tasks/*",
                Arrays.asList(
                        new AbstractMap.SimpleEntry<String, String>("username", "lastsaveuserid"),
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid"))
                );

        adjustUserReference(pkg,
                "/categories/notification/topics/*",
                Collections.singletonList(
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid")));

        adjustUserReference(pkg,
                "/categories/notification/subscriber_protocols/*/subscribers/*",
                Collections.singletonList(
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid")));

        adjustUserReference(pkg,
                "/categories/notification/publisher_protocols/*/publishers/*",
                Collections.singletonList(
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid")));

        adjustUserReference(pkg,
                "/categories/service/services/*",
                Collections.singletonList(
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid")));

        // Repository items are walked directly so that the repository's owner and each child
        // item's last-saving user are converted separately.
        for (IFMEConfigurationItem repoItem : pkg.selectItems("/categories/repository/repositories/*"))
        {
            adjustUserReference(repoItem, new AbstractMap.SimpleEntry<String, String>("owner", "ownerid"));
            for (IFMEConfigurationItem item : repoItem.getItems())
            {
                adjustUserReference(item, new AbstractMap.SimpleEntry<String, String>("username", "lastsaveuserid"));
            }
        }
        
        for (IFMEConfigurationItem tokenItem : pkg.selectItems("/categories/security/user_tokens/*"))
        {
            adjustUserReference(tokenItem, new AbstractMap.SimpleEntry<String, String>("user", "userid"));
        }
        
        adjustUserReference(pkg,
                "/categories/security/app_resource_categories/*/app_resources/*",
                Collections.singletonList(
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid")));
        
        adjustUserReference(pkg,
                "/categories/shared_resource/shared_resources/*",
                Collections.singletonList(
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid")));
        
        adjustUserReference(pkg,
                "/categories/named_connection/named_connections/*",
                Collections.singletonList(
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid")));
        
        for (IFMEConfigurationItem favoriteItem : pkg.selectItems("/categories/favorite/repository_items/*"))
        {
            adjustUserReference(favoriteItem, new AbstractMap.SimpleEntry<String, String>("username", "userid"));
        }
        
        adjustUserReference(pkg,
                "/categories/automation/automations/*",
                Collections.singletonList(
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid")));
        
        // User configuration items are keyed by user name rather than carrying a name attribute,
        // so the item itself is renamed to the user's UUID string.
        for (IFMEConfigurationItem userConfigItem : pkg.selectItems("/categories/user_configuration/user_configurations/*"))
        {
            String user = userConfigItem.getName();
            UUID userID = lookUpUserID(user);
            userConfigItem.setName(userID.toString());
        }
        
        adjustUserReference(pkg,
                "/categories/server_app/server_apps/*",
                Arrays.asList(
                        new AbstractMap.SimpleEntry<String, String>("lastsaveuser", "lastsaveuserid"),
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid"))
        );
        
        adjustUserReference(pkg,
                "/categories/server_app_suite/server_app_suites/*",
                Arrays.asList(
                        new AbstractMap.SimpleEntry<String, String>("lastsaveuser", "lastsaveuserid"),
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid"))
        );
        
        adjustUserReference(pkg,
                "/categories/stream/streams/*",
                Collections.singletonList(
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid")));
        
        adjustUserReference(pkg,
                "/categories/project/projects/",
                Arrays.asList(
                        new AbstractMap.SimpleEntry<String, String>("username", "userid"),
                        new AbstractMap.SimpleEntry<String, String>("owner", "ownerid"))
        );

        // Clearing the fields drops the state of this run, so a later upgrade call starts with
        // fresh maps and the current security manager.
        userAccountsInPackage_ = null;
        securityManager_ = null;
        userAccountsCache_ = null;
    }

    private void adjustUserReference(IFMEConfigurationPackage pkg, String searchExpression, List<AbstractMap.SimpleEntry<String, String>> userKeys) throws FMEServerException
    {
        for (IFMEConfigurationItem item : pkg.selectItems(searchExpression))
        {
            for (AbstractMap.SimpleEntry<String, String> userKey : userKeys)
            {
                adjustUserReference(item, userKey);
            }
        }
    }
    
    /**
     * Example: with key owner and value ownerid, an item with owner=alice gets ownerid set to
     * alice's UUID and loses its owner attribute. The name is read before the attribute is
     * removed, so the order of these steps matters.
     */
    private void adjustUserReference(IFMEConfigurationItem item, AbstractMap.SimpleEntry<String, String> userKey) throws FMEServerException
    {
        String userName = item.getStringAttribute(userKey.getKey());
        UUID userID = lookUpUserID(userName);
        item.setUuidAttribute(userKey.getValue(), userID);
        item.removeAttribute(userKey.getKey());
    }

    /**
     * Caches each result on first lookup, so computeUserID and the security manager are consulted
     * at most once per distinct name.
     */
    private UUID lookUpUserID(String userName) throws FMEServerException
    {
        UUID id = userAccountsCache_.get(userName);
        if (id == null)
        {
            UUID computedID = computeUserID(userName);
            userAccountsCache_.put(userName, computedID);
            return computedID;
        }
        return id;
    }
    
    /**
     * A system account wins over a package account with the same name, so references point at the
     * ID that already exists on the target. Only names unknown to both get a random UUID.
     */
    private UUID computeUserID(String userName) throws FMEServerException
    {
        Optional<UUID> userID = securityManager_.getUserAccountID(userName);
        if (userID.isPresent())
            // Account exists on the system.
            return userID.get();
        
        if (userAccountsInPackage_.containsKey(userName))
            // Account exists in the package.
            return userAccountsInPackage_.get(userName);
        
        // Account doesn't exist locally or in the package.
        return UUID.randomUUID();
    }

    /**
     * Relies on each user item's name being a UUID string, as written by UpgraderV2_44;
     * UUID.fromString throws IllegalArgumentException otherwise. If two items share a username,
     * the last one's ID is kept.
     */
    private Map<String, UUID> lookupAllUserAccountsInPackage(IFMEConfigurationPackage pkg)
    {
        Map<String, UUID> userAccounts = new HashMap<String, UUID>();
        for (IFMEConfigurationItem userItem : pkg.selectItems("/categories/security/users/*"))
        {
            userAccounts.put(userItem.getStringAttribute("username"), UUID.fromString(userItem.getName()));
        }
        return userAccounts;
    }
}
