/*
 * Runs the import conflict resolvers over a configuration package in two phases. First, each of
 * the eleven resolvers scans the whole package and records its own conflicts. Only if at least one
 * of them found any does a second pass walk the package's categories in a fixed order. For each
 * item of a known kind, that kind's resolveConflictFor hook is called on every resolver in list
 * order, and each resolver can then rewrite the items that concern it. Categories absent from the
 * package are skipped. The method returns nothing and works only through what the hooks change on
 * the package's items.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.List;

public class MigrationImportConflictResolver {
    public static void resolveConflicts(
        MigrationRequestResource resources, MessageLogger logger,
        IFMEConfigurationPackage pkg) {
        // A fresh set of resolvers is built on every call, so no conflict map carries over from an
        // earlier package. The list order fixes both the order of scanning and, for each item, the
        // order in which the hooks run.
        List<BaseImportConflictResolver> resolvers =
            new ArrayList<>();
        resolvers.add(
            new ImportAccountConflictResolver(resources, logger));
        resolvers.add(
            new ImportRoleConflictResolver(resources, logger));
        resolvers.add(
            new ImportTokenConflictResolver(resources, logger));
        resolvers.add(
            new ImportServerAppConflictResolver(resources, logger));
        resolvers.add(
            new ImportServerARAppConflictResolver(resources, logger));
        resolvers.add(
            new ImportServerAppSuiteConflictResolver(resources, logger));
        resolvers.add(
            new ImportServerAutomationAppConflictResolver(resources, logger));
        resolvers.add(
            new ImportScheduleTaskConflictResolver(resources, logger));
        resolvers.add(
            new ImportLdapServerConflictResolver(resources, logger));
        resolvers.add(
            new ImportProjectConflictResolver(resources, logger));
        resolvers.add(
            new ImportDataVirtualizationConflictResolver(resources, logger));
        
        // Every scan finishes before any hook runs. This way each resolver scans the package as
        // imported, before another resolver has renamed anything in it.
        resolvers.forEach(r -> r.scanForConflicts(pkg));
        // anyMatch may stop at the first resolver that reports conflicts. That only skips checks,
        // because all scanning already happened above.
        boolean hasConflicts
            = resolvers.stream()
                       .anyMatch(BaseImportConflictResolver::hasConflicts);
        
        // With no conflicts anywhere, no category is walked and the package is left untouched.
        if (!hasConflicts) {
            return;
        }
        // Security items come first, in this order: roles, SAML configs, users, tokens, app
        // resource categories with their resources, then LDAP servers.
        IFMEConfigurationItem securityCategory = pkg.getItem(
            "categories",
            "security");
        if (securityCategory != null) {
            for (IFMEConfigurationItem item
                 : securityCategory.getItems(
                     "roles")) {
                // Each item goes to every resolver, not only the one for its kind. Which hooks act
                // on a given item is left to each resolver; ImportTokenConflictResolver, for
                // instance, acts only in its token hook and returns at once when its own scan
                // found nothing.
                resolvers.forEach(r -> r.resolveConflictForRoles(item));
            }
            for (IFMEConfigurationItem item
                : securityCategory.getItems("saml_configs")) {
                resolvers.forEach(r -> r.resolveConflictForSamlConfig(item));
            }
            for (IFMEConfigurationItem item
                 : securityCategory.getItems(
                     "users")) {
                resolvers.forEach(r -> r.resolveConflictForAccounts(item));
            }
            for (IFMEConfigurationItem item
                 : securityCategory.getItems(
                     "user_tokens")) {
                // Token items are walked after every user item, so token renaming happens once the
                // account hooks have seen all users.
                resolvers.forEach(r -> r.resolveConflictForTokens(item));
            }
            for (IFMEConfigurationItem categoryItem
                 : securityCategory.getItems(
                     "app_resource_categories")) {
                resolvers.forEach(
                    r -> r.resolveConflictForSecurityCategories(categoryItem));
                // App resources are nested in each category item, so each category gets its own
                // hook call before the resources inside it are walked.
                for (IFMEConfigurationItem appResourceItem
                         : categoryItem.getItems(
                             "app_resources")) {
                    resolvers.forEach(
                        r -> r.resolveConflictForSecurityAppResources(appResourceItem));
                }
            }
            for (IFMEConfigurationItem item
                     : securityCategory.getItems(
                "ldap_servers")) {
                resolvers.forEach(r -> r.resolveConflictForLdapServers(item));
            }
        }
        // The remaining categories follow in the order below. Each one is looked up under
        // "categories" and walked only when the package has it.
        IFMEConfigurationItem serviceCategory = pkg.getItem(
            "categories",
            "service");
        if (serviceCategory != null) {
            for (IFMEConfigurationItem item
                 : serviceCategory.getItems(
                     "services")) {
                resolvers.forEach(r -> r.resolveConflictForServices(item));
            }
        }
        IFMEConfigurationItem repositoryCategory = pkg.getItem(
            "categories",
            "repository");
        if (repositoryCategory != null) {
            for (IFMEConfigurationItem repositoryItem
                 : repositoryCategory.getItems(
                     "repositories")) {
                resolvers.forEach(
                    r -> r.resolveConflictForRepositories(repositoryItem));
                // This getItems call names no kind, so whatever it returns for a repository is
                // passed to the repository-item hook right after that repository's own hook.
                for (IFMEConfigurationItem item
                     : repositoryItem.getItems()) {
                    resolvers.forEach(
                        r -> r.resolveConflictForRepositoryItems(item));
                }
            }
        }
        IFMEConfigurationItem notificationCategory = pkg.getItem(
            "categories",
            "notification");
        // Notification items are walked in this order: topics, then subscriptions, then
        // publications.
        if (notificationCategory != null) {
            for (IFMEConfigurationItem item
                     : notificationCategory.getItems(
                "topics")) {
                resolvers.forEach(r -> r.resolveConflictForTopics(item));
            }
            // Subscriptions and publications sit two levels deep, under protocol items. The
            // protocol items themselves get no hook call.
            for (IFMEConfigurationItem subscriberItem : notificationCategory
                    .getItems("subscriber_protocols")) {
                for (IFMEConfigurationItem subscriptionItem : subscriberItem
                        .getItems("subscribers")) {
                    resolvers.forEach(r -> r.resolveConflictForSubscriptions(subscriptionItem));
                }
            }  
            for (IFMEConfigurationItem publisherItem : notificationCategory
                    .getItems("publisher_protocols")) {
                for (IFMEConfigurationItem publicationItem : publisherItem
                        .getItems("publishers")) {
                    resolvers.forEach(r -> r.resolveConflictForPublications(publicationItem));
                }
            }  
        }
        IFMEConfigurationItem scheduleCategory = pkg.getItem(
            "categories",
            "scheduling");
        if (scheduleCategory != null) {
            for (IFMEConfigurationItem item
                 : scheduleCategory.getItems(
                     "tasks")) {
                resolvers.forEach(r -> r.resolveConflictForSchedules(item));
            }
        }
        IFMEConfigurationItem sharedResourceCategory = pkg.getItem(
            "categories",
            "shared_resource");
        if (sharedResourceCategory != null) {
            for (IFMEConfigurationItem item
                 : sharedResourceCategory.getItems(
                     "shared_resources")) {
                resolvers.forEach(r -> r.resolveConflictForSharedResources(item));
            }
        }
        IFMEConfigurationItem namedConnectionCategory = pkg.getItem(
            "categories",
            "named_connection");
        if (namedConnectionCategory != null) {
            for (IFMEConfigurationItem item
                    : namedConnectionCategory.getItems(
                    "named_connections")) {
                resolvers.forEach(r -> r.resolveConflictForNamedConnections(item));
            }
        }
        IFMEConfigurationItem favoriteCategory = pkg.getItem(
            "categories",
            "favorite");
        if (favoriteCategory != null) {
            for (IFMEConfigurationItem item
                 : favoriteCategory.getItems(
                     "repository_items")) {
                resolvers.forEach(r -> r.resolveConflictForFavorites(item));
            }
        }
        IFMEConfigurationItem streamCategory = pkg.getItem(
            "categories",
            "stream");
        if (streamCategory != null) {
            // The stream, automation and four app categories call getItems with no kind name,
            // unlike the named lookups elsewhere, so everything it returns reaches the hook.
            for (IFMEConfigurationItem item
                 : streamCategory.getItems()) {
                resolvers.forEach(r -> r.resolveConflictForStreams(item));
            }
        }
        IFMEConfigurationItem automationCategory = pkg.getItem(
            "categories",
            "automation");
        if (automationCategory != null) {
            for (IFMEConfigurationItem item
                 : automationCategory.getItems()) {
                resolvers.forEach(r -> r.resolveConflictForAutomations(item));
            }
        }
        IFMEConfigurationItem serverAppCategory = pkg.getItem(
            "categories",
            "server_app");
        if (serverAppCategory != null) {
            for (IFMEConfigurationItem item
                : serverAppCategory.getItems()) {
                resolvers.forEach(r -> r.resolveConflictForServerApps(item));
            }
        }
        IFMEConfigurationItem serverARAppCategory = pkg.getItem(
            "categories",
            "server_ar_app");
        if (serverARAppCategory != null) {
            for (IFMEConfigurationItem item
                    : serverARAppCategory.getItems()) {
                resolvers.forEach(r -> r.resolveConflictForServerARApps(item));
            }
        }
        IFMEConfigurationItem serverAppSuiteCategory = pkg.getItem(
            "categories",
            "server_app_suite");
        if (serverAppSuiteCategory != null) {
            for (IFMEConfigurationItem item
                    : serverAppSuiteCategory.getItems()) {
                resolvers.forEach(r -> r.resolveConflictForServerAppSuites(item));
            }
        }
        IFMEConfigurationItem serverAutomationAppCategory = pkg.getItem(
            "categories",
            "server_automation_app");
        if (serverAutomationAppCategory != null) {
            for (IFMEConfigurationItem item
                    : serverAutomationAppCategory.getItems()) {
                resolvers.forEach(r -> r.resolveConflictForServerAutomationApps(item));
            }
        }
        IFMEConfigurationItem projectCategory = pkg.getItem(
            "categories",
            "project");
       // Projects, like data virtualizations and deployment parameters below, are read by an
       // explicit kind name.
       if (projectCategory != null) {
           for (IFMEConfigurationItem item : projectCategory.getItems(
               "projects")) {
               resolvers.forEach(r -> r.resolveConflictForProjects(item));
           }
       }
        IFMEConfigurationItem userConfigCat = pkg.getItem(
            "categories",
            "user_configuration");
        if (userConfigCat != null) {
            // User configurations also use getItems with no kind name, passing every returned
            // child to the hook.
            for (IFMEConfigurationItem item : userConfigCat.getItems()) {
                resolvers.forEach(r -> r.resolveConflictForUserConfigs(item));
            }
        }
        IFMEConfigurationItem dataVirtualizationCategory = pkg.getItem(
            "categories",
            "dataVirtualization");
        if (dataVirtualizationCategory != null) {
            for (IFMEConfigurationItem item : dataVirtualizationCategory.getItems(
                    "dataVirtualizations")) {
                resolvers.forEach(r -> r.resolveConflictForDataVirtualization(item));
            }
        }
       // The deployment parameter hook runs last, after every other category present in the
       // package has been walked.
       IFMEConfigurationItem deploymentParameterCategory = pkg.getItem(
                "categories",
                "deploymentParameter");
        if (deploymentParameterCategory != null) {
            for (IFMEConfigurationItem item : deploymentParameterCategory.getItems(
                    "deploymentParameters")) {
                resolvers.forEach(r -> r.resolveConflictForDeploymentParameters(item));
            }
        }
    }
}
