/*
 * Declares two-way conversions between server domain objects and IFMEConfigurationItem, in a
 * package-private interface with no implementation shown. Most kinds come in pairs: a build...Item
 * or overloaded build method turns a domain object into an item, and a method taking an item
 * rebuilds the domain object. Some kinds declare only the item direction, such as custom formats,
 * workspaces, categories, publishers, subscribers, favorites and named connection owners.
 * Repository content builders also need the repository name and an IRepositoryManager, and they
 * may throw FMEServerException.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.IRepositoryManager;
import COM.elrolix.fmeserver.UserConfig;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMECustomFormat;
import COM.elrolix.fmeserver.api.IFMECustomTransformer;
import COM.elrolix.fmeserver.api.IFMEItemSummary;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEPasswordReset;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMETemplate;
import COM.elrolix.fmeserver.api.IFMEVersionControl;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteAutomationLogsTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteExpiredTokenTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.configuration.IConfigurationManager;

import java.util.List;
import java.util.Map;

/**
 * With no access modifier, only types in this package can implement or call this interface.
 */
interface IConfigurationItemBuilder {

    // Services
    IFMEConfigurationItem buildServiceItem(IFMEService imService);

    IFMEService buildService(IFMEConfigurationItem item);

    // Repository
    IFMEConfigurationItem buildRepositoryItem(IFMERepository imRepo);

    IFMERepository buildRepository(IFMEConfigurationItem item);

    /**
     * Overload that adds a newName argument; the one-argument form has no way to pass a different
     * name.
     */
    IFMERepository buildRepository(IFMEConfigurationItem item, String newName);

    // Custom Format
    IFMEConfigurationItem buildCustomFormatItem(String repositoryName, IFMECustomFormat imCf, IRepositoryManager repoMgr) throws FMEServerException;

    /**
     * Like custom formats, workspaces and templates, transformers are only turned into items here.
     * No method in this interface rebuilds them from an item.
     */
    IFMEConfigurationItem buildCustomTransformerItem(String repositoryName, IFMECustomTransformer imCt, IRepositoryManager repoMgr) throws FMEServerException;

    // FMEWorkspaces
    IFMEConfigurationItem buildWorkspaceItem(String repositoryName, IFMEWorkspace imWorkspace, IRepositoryManager repoMgr) throws FMEServerException;

    IFMEConfigurationItem buildTemplateItem(String repositoryName, IFMETemplate imTemplate, IRepositoryManager repoManager) throws FMEServerException;

    // Property accessor
    IFMEConfigurationItem buildPropertyAccessorItem(IFMEPropertyAccessor accessor);

    IFMEPropertyAccessor buildPropertyAccessor(IFMEConfigurationItem item);

    // Task
    IFMEConfigurationItem buildTaskItem(IFMETask task);

    IFMETask buildTask(IFMEConfigurationItem item);

    // Task Category components
    IFMEConfigurationItem buildCategoryItem(IFMECategory category);

    // Group components
    IFMEUserRole buildUserRole(IFMEConfigurationItem item, boolean removeSensitiveInfo);

    /**
     * The application resources come as an untyped Object[], so the signature does not fix the
     * element type that implementations must cast to.
     */
    IFMEConfigurationItem buildUserRoleItem(IFMEUserRole role, Object[] applicationResourceArr);

    // User components
    IFMEConfigurationItem buildUserAccountItem(IFMEUserAccount account, Object[] appResources);

    /**
     * Like buildUserRole, this takes a removeSensitiveInfo flag. It also needs the group role
     * names as a separate list, because they are not passed inside the item.
     */
    IFMEUserAccount buildUserAccount(IFMEConfigurationItem item, List<String> groupRoles, boolean removeSensitiveInfo);

    // User tokens components
    FMEUserToken buildUserToken(IFMEConfigurationItem item);

    /**
     * Not symmetric: rebuilding returns the concrete FMEUserToken class, while building an item
     * accepts any IFMEUserToken.
     */
    IFMEConfigurationItem buildUserTokenItem(IFMEUserToken token);

    // Application resource components
    IFMEApplicationResource buildApplicationResource(IFMEConfigurationItem item);

    /**
     * The parameter named item is an IFMEApplicationResource, not a configuration item.
     */
    IFMEConfigurationItem buildApplicationResourceItem(IFMEApplicationResource item);

    // LDAP Server components
    IFMEConfigurationItem buildLdapServerItem(IFMELdapServer server);

    IFMELdapServer buildLdapServer(IFMEConfigurationItem item);

    /**
     * The search base and property builders take plain strings and have no reverse method, so
     * these items can only be produced here, not read back.
     */
    IFMEConfigurationItem buildLdapServerSearchBaseItem(String searchBase);

    IFMEConfigurationItem buildLdapServerPropertyItem(String name, String property);

    // Notification
    IFMETopic buildTopic(IFMEConfigurationItem item);

    IFMEConfigurationItem buildTopicItem(IFMETopic topic);

    IFMEPublication buildPublication(IFMEConfigurationItem item);

    IFMEConfigurationItem buildPublicationItem(IFMEPublication publication);

    IFMESubscription buildSubscription(IFMEConfigurationItem item);

    IFMEConfigurationItem buildSubscriptionItem(IFMESubscription subscription);

    IFMEConfigurationItem buildPublisherItem(IFMEPublisher publisher);

    /**
     * Publishers and subscribers, like topics, publications and subscriptions above, are items
     * here, but only publications and subscriptions declare a way back.
     */
    IFMEConfigurationItem buildSubscriberItem(IFMESubscriber subscriber);

    //Shared Resource
    IFMESharedResource buildSharedResource(IFMEConfigurationItem item);

    IFMEConfigurationItem buildSharedResourceItem(IFMESharedResource resource);

    IFMEFileInfo buildSharedResourceFileInfo(IFMEConfigurationItem item);

    /**
     * File info is a separate item from the shared resource itself, with its own pair of builders.
     */
    IFMEConfigurationItem buildSharedResourceFileInfoItem(IFMEFileInfo fileInfo);

    // Favorites
    IFMEConfigurationItem buildFavoriteRepoItem(IFMEItemSummary item, IFMEUserAccount userAccount);

    //Maintenance components
    IFMEConfigurationItem buildDeleteJobTask(IFMEDeleteJobHistoryTask task);

    IFMEConfigurationItem buildDeleteFileTask(IFMEDeleteFileTask task);

    IFMEConfigurationItem buildDeleteTokenTask(IFMEDeleteExpiredTokenTask task);

    /**
     * Method names differ between directions for this group: the system event task uses
     * ...TaskExport here and ...HistoryTaskImport below, and token and automation log tasks are
     * also named differently on each side.
     */
    IFMEConfigurationItem buildDeleteSystemEventTaskExport(IFMEDeleteSystemEventHistoryTask task);

    IFMEConfigurationItem buildDeleteAutomationLogsTask(IFMEDeleteAutomationLogsTask task);

    /**
     * Overloads share a name and are told apart only by parameter type: an item argument rebuilds
     * the task, and a task argument builds the item.
     */
    IFMEDeleteJobHistoryTask buildDeleteJobTask(IFMEConfigurationItem item);

    IFMEDeleteExpiredTokenTask buildDeleteExpiredTokenTask(IFMEConfigurationItem item);

    IFMEDeleteSystemEventHistoryTask buildDeleteSystemEventHistoryTaskImport(IFMEConfigurationItem item);

    IFMEDeleteAutomationLogsTask buildAutomationLogsTask(IFMEConfigurationItem item);

    /**
     * The parameter named fi is the configuration item to rebuild a delete-file task from.
     */
    IFMEDeleteFileTask buildDeleteFileTask(IFMEConfigurationItem fi);

    IFMEConfigurationItem buildCleanupConfig(IFMECleanupConfig item);

    /**
     * Same overload pattern as the delete-job task: the parameter type picks the direction.
     */
    IFMECleanupConfig buildCleanupConfig(IFMEConfigurationItem item);

    //Job router tags
    IFMEConfigurationItem buildJobRouterTag(IFMEJobRouterTag jrTag);

    IFMEJobRouterTag buildJobRouterTag(IFMEConfigurationItem item);

    //Projects
    IFMEConfigurationItem buildProject(IFMEProject project);

    /**
     * Project builders use the same name in both directions, distinguished by argument type.
     */
    IFMEProject buildProject(IFMEConfigurationItem item);

    //Named Connections
    IFMEConfigurationItem buildNamedConnectionOwner(IFMENamedConnection connection);

    // Password Reset
    IFMEConfigurationItem buildPasswordReset(IFMEPasswordReset resetPassword);

    /**
     * Same overloading by parameter type for password reset.
     */
    IFMEPasswordReset buildPasswordReset(IFMEConfigurationItem item);

    // Version Control
    IFMEConfigurationItem buildVersionControl(IFMEVersionControl versionControl);

    /**
     * Same overloading by parameter type for version control.
     */
    IFMEVersionControl buildVersionControl(IFMEConfigurationItem item);

    // Automation
    IFMEConfigurationItem buildAutomation(IFMEAutomation automation, List<IFMEAutomationLink> links, List<IFMEAutomationNode> nodes, Map<String, String> globals, String previewImgPath);

    /**
     * In the item direction, an automation takes its links, nodes, globals and preview image path
     * in a single call. In the reverse direction, those parts come from separate calls, and each
     * of them except the thumbnail may throw FMEServerException.
     */
    IFMEAutomation buildAutomation(IFMEConfigurationItem item) throws FMEServerException;

    List<IFMEAutomationNode> buildAutomationNodes(IFMEConfigurationItem item) throws FMEServerException;

    List<IFMEAutomationLink> buildAutomationLinks(IFMEConfigurationItem item) throws FMEServerException;

    Map<String, String> buildAutomationGlobals(IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Returns a String, the counterpart of the previewImgPath that was passed when the automation
     * item was built.
     */
    String buildAutomationThumbnail(IFMEConfigurationItem item);

    // Password rules
    IFMEConfigurationItem buildPasswordRulesExport(IConfigurationManager srMgr) throws FMEServerException;

    /**
     * Export reads the rules through an IConfigurationManager and may throw, but import returns a
     * plain name-to-value map rather than a domain object.
     */
    Map<String, String> buildPasswordRuleImport(IFMEConfigurationItem configurationItem);

    // Email
    IFMEConfigurationItem buildSystemEmail(IFMESystemEmail newEmail);

    /**
     * Overloaded by parameter type like the other pairs. The parameter named setting is the
     * configuration item.
     */
    IFMESystemEmail buildSystemEmail(IFMEConfigurationItem setting);

    // User configuration
    IFMEConfigurationItem buildUserConfig(UserConfig uc);

    /**
     * Rebuilds the concrete UserConfig class, not an interface type.
     */
    UserConfig buildUserConfig(IFMEConfigurationItem item);

    // System Event configuration
    IFMEConfigurationItem buildSystemEventConfig(IFMESystemEventConfig importConfig);

    /**
     * Overload of buildSystemEventConfig that works from an item rather than a config object.
     */
    IFMESystemEventConfig buildSystemEventConfig(IFMEConfigurationItem item);

    // Server apps
    IFMEConfigurationItem buildServerApp(IFMEServerApp serverApp);

    /**
     * Overload of buildServerApp that rebuilds the app from an item.
     */
    IFMEServerApp buildServerApp(IFMEConfigurationItem item);

}
