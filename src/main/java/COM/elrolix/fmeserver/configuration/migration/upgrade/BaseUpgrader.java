package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IConfigurationSchemaUpgrader;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.text.MessageFormat;
import java.util.List;

/**
 * Base class for upgraders
 */
public abstract class BaseUpgrader implements IConfigurationSchemaUpgrader
{
    @Override
    public String getDisplayName()
    {
        // Produces e.g. "2.9 --> 2.10", which the manager logs when each upgrader is subscribed.
        return getBaseVersion() + " --> " + getUpgradedVersion();
    }

    /**
     * Upgraders that need the request resources override this; the others override the
     * three-argument form, which this hands on to.
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        upgrade(pkg, extractPath, logger);
    }

    protected void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
    {
        throw new UnsupportedOperationException(getDisplayName());
    }


    /**
     * Convenience method to remove a service and ALL service/app_resource registrations
     * @param pkg
     * @param serviceName
     */
    protected static void removeService(IFMEConfigurationPackage pkg, String serviceName)
    {
        // Same as passing true: the repository registrations and the Services authorization entry
        // are removed too.
        removeService(pkg, serviceName, true);
    }


    /**
     * Convenience method to remove a service and MAYBE its service/app_resource registrations
     *
     * @param pkg property package to migrate
     * @param serviceName name of the service to remove
     * @param removeAllRegistrations whether to remove service/appResource registrations or not
     */
    protected static void removeService(IFMEConfigurationPackage pkg, String serviceName, boolean removeAllRegistrations)
    {
        // DELETE SERVICE
        IFMEConfigurationItem item = pkg.selectFirstItem("categories/service/services/" + serviceName);
        // A missing service entry is not an error, and the registration cleanup below still runs.
        if (item != null)
            item.getParent().removeItem(item);
        
        // When false, only the service entry is deleted and any registrations or authorization
        // entry that name it stay.
        if( removeAllRegistrations) {
            // DELETE SERVICE/APP_RESOURCE REGISTRATION FOR ALL REPOS
            String expr = "categories/repository/repositories/*/*/*/item_service_registrations/" + serviceName;
            // Every match across all repositories is removed, not just the first.
            List<IFMEConfigurationItem> items = pkg.selectItems(expr);
            for (IFMEConfigurationItem item2 : items)
                item2.getParent().removeItem(item2);
            
            // DELETE RESOURCE FROM SECURITY::SERVICES (AUTHORIZATION ENTRY)
            String expr2 = "categories/security/app_resource_categories/Services/app_resources/" + serviceName;
            // Reuses item. Only the first matching authorization entry is removed.
            item = pkg.selectFirstItem(expr2);
            if (item != null)
                item.getParent().removeItem(item);
        }
    }
    
    
    /**
     * Convenience method to remove a workspace.
     * @param pkg
     * @param repositoryName
     * @param workspaceName
     */
    protected static void removeWorkspace( IFMEConfigurationPackage pkg, String repositoryName, String workspaceName )
    {        
        // DELETE WORKSPACE FROM REPOSITORY
        String expr = MessageFormat.format( "categories/repository/repositories/{0}/workspaces/{1}", repositoryName, workspaceName );
        // The names are inserted into the path unchanged. If nothing matches, nothing is removed.
        removeItem( pkg, expr );
    }
    
    
    /**
     * Convenience method to remove a notification subscription
     * @param pkg
     * @param subscriber
     * @param subscription
     */
    protected static void removeSubscription( IFMEConfigurationPackage pkg, String subscriber, String subscription )
    {
        // DELETE SUBSCRIPTION FROM NOTIFICATION
        String expr = MessageFormat.format( "categories/notification/subscriber_protocols/{0}/subscribers/{1}", subscriber, subscription );
        removeItem( pkg, expr );
    }


    /**
     * Convenience method to remove the first item matching an expression.
     * @param pkg property package to migrate
     * @param expr expression of item to be removed
     */
    private static void removeItem( IFMEConfigurationPackage pkg, String expr )
    {
        // Only the first match is removed. No match leaves the package untouched.
        IFMEConfigurationItem item = pkg.selectFirstItem( expr );
        if( item != null )
        {
            item.getParent().removeItem( item );
        }
    }

    
    /**
     * Convenience method to remove an app resource category.
     * @param pkg
     * @param appResourceCategory
     */
    protected static void removeAppResourceCategory( IFMEConfigurationPackage pkg, String appResourceCategory )
    {
        String expr = MessageFormat.format( "categories/security/app_resource_categories/{0}", appResourceCategory );
        IFMEConfigurationItem item = pkg.selectFirstItem( expr );
        // An absent category is a no-op.
        if (item == null)
            return;
        item.getParent().removeItem( item );
    }

}
