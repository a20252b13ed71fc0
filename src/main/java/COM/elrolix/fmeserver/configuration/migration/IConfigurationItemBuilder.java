package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.FMEEngineAssignRule;
import COM.elrolix.fmeserver.FMEJobRoutingRule;
import COM.elrolix.fmeserver.IRepositoryManager;
import COM.elrolix.fmeserver.UserConfig;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMECustomFormat;
import COM.elrolix.fmeserver.api.IFMECustomTransformer;
import COM.elrolix.fmeserver.api.IFMEDataCollection;
import COM.elrolix.fmeserver.api.IFMEItemSummary;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEPasswordReset;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMETemplate;
import COM.elrolix.fmeserver.api.IFMEVersionControl;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteAutomationLogsTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteExpiredTokenTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordReuseCheckConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMEPasswordHistory;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLConfig;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.configuration.IConfigurationManager;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationApi;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationEndpoint;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationSchema;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationTag;
import COM.elrolix.fmeserver.datavirtualization.UpdateDataVirtualizationApi;
import COM.elrolix.fmeserver.remoteengineclient.RemoteEngineInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * An interface that supports building {@link IFMEConfigurationItem} instances for a set of objects.
 */
interface IConfigurationItemBuilder {

    /**
     * Builds the IFMEConfigurationItem instance from a given service.
     *
     * @param service The IFMEService descriptor of the given service
     * @return The IFMEConfigurationItem instance describing the given service
     */
    IFMEConfigurationItem buildServiceItem(IFMEService service);

    /**
     * Builds the IFMEService instance from a given service IFMEConfigurationItem.
     *
     * @param item The IFMEConfigurationItem instance describing the given service
     * @return The IFMEService descriptor of the given service
     */
    IFMEService buildService(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given repository.
     *
     * @param repository The IFMERepository descriptor of the given repository
     * @return The IFMEConfigurationItem instance describing the given repository
     */
    IFMEConfigurationItem buildRepositoryItem(IFMERepository repository);

    /**
     * Builds the IFMERepository instance from a given IFMEConfigurationItem.
     *
     * @param item The IFMEConfigurationItem instance describing the given repository
     * @return The IFMERepository descriptor of the given repository
     */
    IFMERepository buildRepository(final IFMEConfigurationItem item);

    /**
     * Rebuilds the IFMERepository instance from a given IFMEConfigurationItem ignoring its id but setting the name.
     *
     * @param item The IFMEConfigurationItem instance describing the given repository
     * @param src  Name of the original workspace, if this is being used for a workspace rename during import
     * @return The IFMERepository descriptor of the given repository
     */
    IFMERepository buildRepository(final IFMEConfigurationItem item, final String src);

    /**
     * Builds the IFMEConfigurationItem instance from a given custom format.
     *
     * @param name              The name of the custom format.
     * @param format            The IFMECustomFormat descriptor of the given custom format.
     * @param repositoryManager The Repository manager instance
     * @return The IFMEConfigurationItem instance describing the given custom format
     */
    IFMEConfigurationItem buildCustomFormatItem(final String name, final IFMECustomFormat format,
                                                final IRepositoryManager repositoryManager) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given custom transformer.
     *
     * @param name              The name of the custom transformer.
     * @param transformer       The IFMECustomTransformer descriptor of the given custom transformer.
     * @param repositoryManager The Repository manager instance
     * @return The IFMEConfigurationItem instance describing the given custom transformer
     */
    IFMEConfigurationItem buildCustomTransformerItem(final String name, final IFMECustomTransformer transformer,
                                                     final IRepositoryManager repositoryManager) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given workspace.
     *
     * @param repoName          The name of the repository.
     * @param workspace         The IFMEWorkspace descriptor of the given workspace.
     * @param repositoryManager The Repository manager instance
     * @return The IFMEConfigurationItem instance describing the given workspace
     * @throws FMEServerException if an error occurs
     */
    IFMEConfigurationItem buildWorkspaceItem(final String repoName, final IFMEWorkspace workspace,
                                             final IRepositoryManager repositoryManager) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given template.
     *
     * @param name              The name of the repository.
     * @param template          The IFMETemplate descriptor of the given template.
     * @param repositoryManager The Repository manager instance
     * @return The IFMEConfigurationItem instance describing the given template
     */
    IFMEConfigurationItem buildTemplateItem(final String name, final IFMETemplate template,
                                            final IRepositoryManager repositoryManager) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given IFMEPropertyAccessor instance.
     *
     * @param propertyAccessor The IFMEPropertyAccessor descriptor of the given property accessor
     * @return The IFMEConfigurationItem instance describing the given property accessor
     */
    IFMEConfigurationItem buildPropertyAccessorItem(IFMEPropertyAccessor propertyAccessor);

    /**
     * Builds the IFMEPropertyAccessor instance from a given IFMEConfigurationItem instance describing a property accessor.
     *
     * @param item The IFMEConfigurationItem instance describing the property accessor.
     * @return The IFMEPropertyAccessor descriptor of the given property accessor
     */
    IFMEPropertyAccessor buildPropertyAccessor(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given IFMETask instance.
     *
     * @param task The IFMETask descriptor of the given task
     * @return The IFMEConfigurationItem instance describing the given task
     */
    IFMEConfigurationItem buildTaskItem(final IFMETask task);

    /**
     * Builds the IFMETask instance from a given IFMEConfigurationItem instance describing a task.
     *
     * @param item The IFMEConfigurationItem instance describing the task.
     * @return The IFMETask descriptor of the given task
     */
    IFMETask buildTask(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given category.
     *
     * @param category The IFMECategory instance describing the given category.
     * @return The IFMEConfigurationItem instance describing the given category
     */
    IFMEConfigurationItem buildCategoryItem(final IFMECategory category);

    /**
     * Builds the IFMEUserRole instance from a given IFMEConfigurationItem instance describing a user role.
     *
     * @param item The IFMEConfigurationItem instance describing the user role.
     * @return The IFMEUserRole descriptor of the given user role
     * @throws FMEServerException if an error occurs
     */
    IFMEUserRole buildUserRole(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given system user role.
     *
     * @param userRole The IFMEUserRole instance describing the system user role.
     * @return The IFMEConfigurationItem instance describing the given system user role
     */
    IFMEConfigurationItem buildSystemUserRoleItem(IFMEUserRole userRole);

    /**
     * Builds the IFMEConfigurationItem instance from a given ldap user role.
     *
     * @param userRole   The IFMEUserRole instance describing the ldap user role.
     * @param ldapGroups LdapGroupInfo instances describing the given ldap user role
     * @return The IFMEConfigurationItem instance describing the given ldap user role
     */
    IFMEConfigurationItem buildLdapUserRoleItem(IFMEUserRole userRole, Object[] ldapGroups);

    /**
     * Builds the IFMEConfigurationItem instance from a given azure user role.
     *
     * @param userRole      The IFMEUserRole instance describing the azure user role.
     * @param azureGroupIds The array of groups identifiers
     * @return The IFMEConfigurationItem instance describing the given azure user role
     */
    IFMEConfigurationItem buildAzureUserRoleItem(IFMEUserRole userRole, UUID[] azureGroupIds) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given system user account.
     *
     * @param userAccount The IFMEUserAccount instance describing the system user account.
     * @return The IFMEConfigurationItem instance describing the given system user account
     */
    IFMEConfigurationItem buildSystemUserAccountItem(IFMEUserAccount userAccount);

    /**
     * Builds the IFMEConfigurationItem instance from a given ldap user account.
     *
     * @param userAccount The IFMEUserAccount instance describing the ldap user account.
     * @param ldapGroups  LdapGroupInfo instances describing the given ldap user account
     * @return The IFMEConfigurationItem instance describing the given ldap user account
     */
    IFMEConfigurationItem buildLdapUserAccountItem(IFMEUserAccount userAccount, Object[] ldapGroups);

    /**
     * Builds the IFMEConfigurationItem instance from a given azure user account.
     *
     * @param userAccount   The IFMEUserAccount instance describing the azure user account.
     * @param azureGroupIds The array of groups identifiers
     * @return The IFMEConfigurationItem instance describing the given azure user account
     */
    IFMEConfigurationItem buildAzureUserAccountItem(IFMEUserAccount userAccount, UUID[] azureGroupIds) throws FMEServerException;

    /**
     * Builds the IFMEUserAccount instance from a given IFMEConfigurationItem instance describing a user account.
     *
     * @param item The IFMEConfigurationItem instance describing the user account.
     * @return The IFMEUserAccount descriptor of the given user account
     * @throws FMEServerException if an error occurs
     */
    IFMEUserAccount buildUserAccount(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Builds the FMEUserToken instance from a given IFMEConfigurationItem instance describing a user token.
     *
     * @param item            The IFMEConfigurationItem instance describing the user token.
     * @param systemUserToken The existing system user account with the same name as the user account, or null
     * @return The FMEUserToken descriptor of the given user token
     * @throws FMEServerException if an error occurs
     */
    FMEUserToken buildUserToken(final IFMEConfigurationItem item, final IFMEUserAccount systemUserToken) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given user token.
     *
     * @param userToken IFMEUserToken descriptor of the given user token.
     * @return The IFMEConfigurationItem instance describing the given user token
     */
    IFMEConfigurationItem buildUserTokenItem(final IFMEUserToken userToken);

    /**
     * Builds the IFMEApplicationResource instance from a given IFMEConfigurationItem instance describing a application resource.
     *
     * @param item The IFMEConfigurationItem instance describing the application resource.
     * @return The IFMEApplicationResource descriptor of the given application resource
     */
    IFMEApplicationResource buildApplicationResource(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given application resource.
     *
     * @param applicationResource IFMEApplicationResource descriptor of the given application resource .
     * @return The IFMEConfigurationItem instance describing the given application resource
     */
    IFMEConfigurationItem buildApplicationResourceItem(final IFMEApplicationResource applicationResource);

    /**
     * Builds the IFMEConfigurationItem instance from a given IFMELdapServer.
     *
     * @param ldapServer IFMELdapServer instance describing the given ldap server.
     * @return The IFMEConfigurationItem instance describing the given ldap server
     */
    IFMEConfigurationItem buildLdapServerItem(final IFMELdapServer ldapServer);

    /**
     * Builds the IFMELdapServer instance from a given IFMEConfigurationItem instance describing a ldap server.
     *
     * @param item The IFMEConfigurationItem instance describing the ldap server.
     * @return The IFMELdapServer descriptor of the given ldap server
     */
    IFMELdapServer buildLdapServer(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given string of search base.
     *
     * @param searchBase The string of search base
     * @return The IFMEConfigurationItem instance describing the given search base
     */
    IFMEConfigurationItem buildLdapServerSearchBaseItem(final String searchBase);

    /**
     * Builds the IFMEConfigurationItem instance from a given property name and value.
     *
     * @param name  The string of name
     * @param value The string of value
     * @return The IFMEConfigurationItem instance describing the given properties
     */
    IFMEConfigurationItem buildLdapServerPropertyItem(final String name, final String value);

    /**
     * Builds the IFMEConfigurationItem instance from a given IFMEAzureTenant.
     *
     * @param azureTenant IFMEAzureTenant instance describing the given azure tenant.
     * @return The IFMEConfigurationItem instance describing the given azure tenant
     */
    IFMEConfigurationItem buildAzureTenantItem(final IFMEAzureTenant azureTenant);

    /**
     * Builds the IFMEAzureTenant instance from a given IFMEConfigurationItem instance describing a azure tenant.
     *
     * @param item The IFMEConfigurationItem instance describing the azure tenant.
     * @return The IFMEAzureTenant descriptor of the given azure tenant
     */
    IFMEAzureTenant buildAzureTenant(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given IFMESAMLConfig.
     *
     * @param samlConfig IFMESAMLConfig instance describing the given SAML Config.
     * @return The IFMEConfigurationItem instance describing the given SAML Config
     */
    IFMEConfigurationItem buildSAMLConfig(IFMESAMLConfig samlConfig);

    /**
     * Builds the IFMESAMLConfig instance from a given IFMEConfigurationItem instance describing a SAML Config.
     *
     * @param item The IFMEConfigurationItem instance describing the SAML Config.
     * @return The IFMESAMLConfig descriptor of the given SAML Config
     */
    IFMESAMLConfig buildSAMLConfig(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Builds the IFMETopic instance from a given IFMEConfigurationItem instance describing a topic.
     *
     * @param item The IFMEConfigurationItem instance describing the topic.
     * @return The IFMETopic descriptor of the given topic
     */
    IFMETopic buildTopic(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given topic.
     *
     * @param topic IFMETopic descriptor of the given topic.
     * @return The IFMEConfigurationItem instance describing the given topic
     */
    IFMEConfigurationItem buildTopicItem(final IFMETopic topic);

    /**
     * Builds the IFMEPublication instance from a given IFMEConfigurationItem instance describing a publication.
     *
     * @param item The IFMEConfigurationItem instance describing the publication.
     * @return The IFMEPublication descriptor of the given publication
     */
    IFMEPublication buildPublication(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given publication.
     *
     * @param publication IFMEPublication descriptor of the given publication.
     * @return The IFMEConfigurationItem instance describing the given publication
     */
    IFMEConfigurationItem buildPublicationItem(final IFMEPublication publication);

    /**
     * Builds the IFMESubscription instance from a given IFMEConfigurationItem instance describing a subscription.
     *
     * @param item The IFMEConfigurationItem instance describing the subscription.
     * @return The IFMESubscription descriptor of the given subscription
     */
    IFMESubscription buildSubscription(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given subscription.
     *
     * @param subscription IFMESubscription descriptor of the given subscription.
     * @return The IFMEConfigurationItem instance describing the given subscription
     */
    IFMEConfigurationItem buildSubscriptionItem(final IFMESubscription subscription);

    /**
     * Builds the IFMEConfigurationItem instance from a given publisher.
     *
     * @param publisher IFMEPublisher descriptor of the given publisher.
     * @return The IFMEConfigurationItem instance describing the given publisher
     */
    IFMEConfigurationItem buildPublisherItem(final IFMEPublisher publisher);

    /**
     * Builds the IFMEConfigurationItem instance from a given subscriber.
     *
     * @param subscriber IFMESubscriber descriptor of the given subscriber.
     * @return The IFMEConfigurationItem instance describing the given subscriber
     */
    IFMEConfigurationItem buildSubscriberItem(final IFMESubscriber subscriber);

    /**
     * Builds the IFMESharedResource instance from a given IFMEConfigurationItem instance describing a shared resource.
     *
     * @param item The IFMEConfigurationItem instance describing the shared resource.
     * @return The IFMESharedResource descriptor of the given shared resource
     */
    IFMESharedResource buildSharedResource(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given shared resource.
     *
     * @param sharedResource IFMESharedResource descriptor of the given shared resource.
     * @return The IFMEConfigurationItem instance describing the given shared resource
     */
    IFMEConfigurationItem buildSharedResourceItem(final IFMESharedResource sharedResource);

    /**
     * Builds the IFMEFileInfo instance from a given IFMEConfigurationItem instance describing a shared resource's file info.
     *
     * @param item The IFMEConfigurationItem instance describing the shared resource's file info.
     * @return The IFMEFileInfo descriptor of the given shared resource's file info
     */
    IFMEFileInfo buildSharedResourceFileInfo(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given shared resource's file info.
     *
     * @param fileInfo IFMEFileInfo descriptor of the given shared resource's file info.
     * @return The IFMEConfigurationItem instance describing the given shared resource's file info
     */
    IFMEConfigurationItem buildSharedResourceFileInfoItem(final IFMEFileInfo fileInfo);

    /**
     * Builds the IFMEConfigurationItem instance from a given favorite repo.
     *
     * @param itemSummary IFMEItemSummary descriptor of the given favorite repo.
     * @param userAccount IFMEUserAccount descriptor
     * @return The IFMEConfigurationItem instance describing the given favorite repo
     */
    IFMEConfigurationItem buildFavoriteRepoItem(IFMEItemSummary itemSummary, IFMEUserAccount userAccount);

    /**
     * Builds the IFMEConfigurationItem instance from a given delete job history task
     *
     * @param deleteJobTask IFMEDeleteJobHistoryTask descriptor of a delete job history task
     * @return The IFMEConfigurationItem instance describing the given delete job history task
     */
    IFMEConfigurationItem buildDeleteJobTask(final IFMEDeleteJobHistoryTask deleteJobTask);

    /**
     * Builds the IFMEConfigurationItem instance from a given delete file task
     *
     * @param deleteFileTask IFMEDeleteFileTask descriptor of a delete file task
     * @return The IFMEConfigurationItem instance describing the given delete file task
     */
    IFMEConfigurationItem buildDeleteFileTask(final IFMEDeleteFileTask deleteFileTask);

    /**
     * Builds the IFMEConfigurationItem instance from a given delete token task
     *
     * @param deleteTokenTask IFMEDeleteExpiredTokenTask descriptor of a delete token task
     * @return The IFMEConfigurationItem instance describing the given delete token task
     */
    IFMEConfigurationItem buildDeleteTokenTask(final IFMEDeleteExpiredTokenTask deleteTokenTask);

    /**
     * Builds the IFMEConfigurationItem instance from a IFMEDeleteSystemEventHistoryTask
     *
     * @param deleteSystemEventTask IFMEDeleteSystemEventHistoryTask descriptor
     * @return The IFMEConfigurationItem instance containing the IFMEDeleteSystemEventHistoryTask information
     * for export
     */
    IFMEConfigurationItem buildDeleteSystemEventTaskExport(final IFMEDeleteSystemEventHistoryTask deleteSystemEventTask);

    /**
     * Builds the IFMEConfigurationItem instance from a given delete automation logs task
     *
     * @param deleteAutomationLogsTask IFMEDeleteAutomationLogsTask descriptor of a delete automation logs task
     * @return The IFMEConfigurationItem instance describing the given delete automation logs task
     */
    IFMEConfigurationItem buildDeleteAutomationLogsTask(final IFMEDeleteAutomationLogsTask deleteAutomationLogsTask);

    /**
     * Builds the IFMEDeleteJobHistoryTask instance from a given IFMEConfigurationItem instance describing a delete job history task.
     *
     * @param item The IFMEConfigurationItem instance describing the delete job history task.
     * @return The IFMEDeleteJobHistoryTask descriptor of the given delete job history task
     */
    IFMEDeleteJobHistoryTask buildDeleteJobTask(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEDeleteExpiredTokenTask instance from a given IFMEConfigurationItem instance describing a delete token task.
     *
     * @param item The IFMEConfigurationItem instance describing the delete token task
     * @return The IFMEDeleteExpiredTokenTask descriptor of the given delete token task
     */
    IFMEDeleteExpiredTokenTask buildDeleteExpiredTokenTask(final IFMEConfigurationItem item);

    /**
     * @param item The IFMEConfigurationItem instance describing the IFMEDeleteSystemEventHistoryTask
     *             for import.
     * @return The IFMEDeleteSystemEventHistoryTask
     */
    IFMEDeleteSystemEventHistoryTask buildDeleteSystemEventHistoryTaskImport(IFMEConfigurationItem item);

    /**
     * Builds the IFMEDeleteAutomationLogsTask instance from a given IFMEConfigurationItem instance describing a delete automation logs task.
     *
     * @param item The IFMEConfigurationItem instance describing the delete automation logs task.
     * @return The IFMEDeleteAutomationLogsTask descriptor of the given delete automation logs task
     */
    IFMEDeleteAutomationLogsTask buildAutomationLogsTask(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEDeleteFileTask instance from a given IFMEConfigurationItem instance describing a delete file task.
     *
     * @param item The IFMEConfigurationItem instance describing the delete file task.
     * @return The IFMEDeleteFileTask descriptor of the given delete file task
     */
    IFMEDeleteFileTask buildDeleteFileTask(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given cleanup config
     * for export
     *
     * @param cleanupConfig IFMECleanupConfig descriptor of a cleanup config
     * @return The IFMEConfigurationItem instance describing the given cleanup config
     */
    IFMEConfigurationItem buildCleanupConfig(final IFMECleanupConfig cleanupConfig);

    /**
     * Builds the IFMECleanupConfig instance from a given IFMEConfigurationItem instance describing a cleanup config.
     *
     * @param item The IFMEConfigurationItem instance describing the cleanup configuration.
     * @return The IFMECleanupConfig descriptor of the given cleanup configuration
     */
    IFMECleanupConfig buildCleanupConfig(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given job router tag.
     *
     * @param jobRouterTag IFMEJobRouterTag descriptor of a job router tag.
     * @return The IFMEConfigurationItem instance describing the given job router tag.
     */
    IFMEConfigurationItem buildJobRouterTag(final IFMEJobRouterTag jobRouterTag);

    /**
     * Builds the IFMEJobRouterTag instance from a given IFMEConfigurationItem instance describing a job router tag.
     *
     * @param item The IFMEConfigurationItem instance describing the job router tag.
     * @return The IFMEJobRouterTag descriptor of the given job router tag.
     */
    IFMEJobRouterTag buildJobRouterTag(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given FMEJobRoutingRule instance
     *
     * @param jobRoutingRule the FMEJobRoutingRule descriptor of a job routing rule
     * @return The IFMEConfigurationItem instance describing the given job routing rule
     */
    IFMEConfigurationItem buildJobRoutingRule(final FMEJobRoutingRule jobRoutingRule);

    /**
     * Builds the FMEJobRoutingRule instance from a given IFMEConfigurationItem describing a job routing rule
     *
     * @param item The IFMEConfigurationItem instance of a job routing rule
     * @return The FMEJobRoutingRule descriptor of the given job routing rule
     */
    FMEJobRoutingRule buildJobRoutingRule(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given FMEEngineAssignRule instance
     *
     * @param assignRule the FMEEngineAssignRule descriptor of a engine assign rule
     * @return The IFMEConfigurationItem instance describing the given engine assign rule
     */
    IFMEConfigurationItem buildEngineAssignRule(final FMEEngineAssignRule assignRule);

    /**
     * Builds the FMEEngineAssignRule instance from a given IFMEConfigurationItem describing a engine assign rule
     *
     * @param item The IFMEConfigurationItem instance of a engine assign rule
     * @return The FMEEngineAssignRule descriptor of the given engine assign rule
     */
    FMEEngineAssignRule buildEngineAssignRule(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given engine assign rule property name
     *
     * @param propertyName The engine assign rule property name
     * @return The IFMEConfigurationItem instance describing the given propertyName
     */
    IFMEConfigurationItem buildEngineAssignRuleProperty(final String propertyName);

    /**
     * Builds the engine assign rule property name from a given IFMEConfigurationItem describing a engine assign rule
     *
     * @param item The IFMEConfigurationItem instance describing the given engine assign rule property name
     * @return The engine assign rule property name
     */
    String buildEngineAssignRuleProperty(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given RemoteEngineInfo
     *
     * @param remoteEngineInfo RemoteEngineInfo object to export
     * @return the IFMEConfigurationItem instance describing the given RemoteEngineInfo
     */
    IFMEConfigurationItem buildRemoteEngineService(final RemoteEngineInfo remoteEngineInfo);

    /**
     * Builds the IFMEConfigurationItem instance from a given IFMEProxyConfig
     *
     * @param proxy IFMEProxyConfig object to export
     * @return the IFMEConfigurationItem instance describing the given IFMEProxyConfig
     */
    IFMEConfigurationItem buildRemoteEngineServiceProxy(final IFMEProxyConfig proxy);

    /**
     * Builds the IFMEConfigurationItem instance from a given queue name
     *
     * @param name name of a queue to export
     * @return the IFMEConfigurationItem instance describing the given queue name
     */
    IFMEConfigurationItem buildRemoteEngineServiceQueue(final String name);

    /**
     * Builds a RemoteEngineInfo instance from an IFMEConfigurationItem
     *
     * @param item IFMEConfigurationItem to import
     * @return The RemoteEngineInfo instance for the given item
     */
    RemoteEngineInfo buildRemoteEngineService(final IFMEConfigurationItem item);

    /**
     * Builds a IFMEProxyConfig instance from an IFMEConfigurationItem
     *
     * @param proxyItem IFMEConfigurationItem to import
     * @return The IFMEProxyConfig instance for the given item
     */
    IFMEProxyConfig buildRemoteEngineServiceProxy(final IFMEConfigurationItem proxyItem);

    /**
     * Builds queue names instances from an IFMEConfigurationItem
     *
     * @param item IFMEConfigurationItem to import
     * @return The queue name instances for the given item
     */
    List<String> buildRemoteEngineServiceQueues(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given FMEActivePeriod instance.
     *
     * @param activePeriod The FMEActivePeriod descriptor of the given active period
     * @return The IFMEConfigurationItem instance describing the given active period
     */
    IFMEConfigurationItem buildActivePeriod(final FMEActivePeriod activePeriod);

    /**
     * Builds the FMEActivePeriod instance from a given IFMEConfigurationItem instance describing a active period.
     *
     * @param item The IFMEConfigurationItem instance describing the active period.
     * @return The FMEActivePeriod descriptor of the given active period
     */
    FMEActivePeriod buildActivePeriod(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given IFMEProject descriptor of an FME Server project.
     *
     * @param project The IFMEProject descriptor of the given project
     * @return The IFMEConfigurationItem instance describing the given project
     */
    IFMEConfigurationItem buildProject(final IFMEProject project);

    /**
     * Builds the IFMEProject instance from a given IFMEConfigurationItem instance describing an FME Server project.
     *
     * @param item The IFMEConfigurationItem instance describing the project.
     * @return The IFMEProject descriptor of the given project
     */
    IFMEProject buildProject(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem instance from a given named connection owner.
     *
     * @param ownerItem IFMENamedConnection descriptor of the given named connection owner.
     * @return The IFMEConfigurationItem instance describing the given named connection owner
     */
    IFMEConfigurationItem buildNamedConnectionOwner(final IFMENamedConnection ownerItem);

    /**
     * Builds the IFMEConfigurationItem instance from a given password reset instance.
     *
     * @param passwordReset IFMEPasswordReset descriptor of an FME Server password reset.
     * @return The IFMEConfigurationItem instance describing the given password reset.
     */
    IFMEConfigurationItem buildPasswordReset(final IFMEPasswordReset passwordReset);

    /**
     * Builds the IFMEPasswordReset instance from a given IFMEConfigurationItem instance describing an FME Server password reset.
     *
     * @param item The IFMEConfigurationItem instance describing the password reset.
     * @return The IFMEPasswordReset descriptor of the given password reset
     */
    IFMEPasswordReset buildPasswordReset(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given IFMEVersionControl descriptor of an FME Server version control object.
     *
     * @param versionControl The IFMEVersionControl descriptor of the given version control object
     * @return The IFMEConfigurationItem instance describing the given version control object
     */
    IFMEConfigurationItem buildVersionControl(final IFMEVersionControl versionControl);

    /**
     * Builds the IFMEVersionControl instance from a given IFMEConfigurationItem instance describing an FME Server version control object.
     *
     * @param item The IFMEConfigurationItem instance describing the version control object.
     * @return The IFMEVersionControl descriptor of the given version control object
     */
    IFMEVersionControl buildVersionControl(final IFMEConfigurationItem item);

    /**
     * Builds the IFMEConfigurationItem instance from a given IFMEAutomation descriptor of an FME Server automation.
     *
     * @param automation     The IFMEAutomation descriptor of the automation
     * @param links          The list of IFMEAutomationLink for the given automation
     * @param nodes          The list of nodes after migration
     * @param parameters     The map of parameters of the given automation
     * @param thumbnail      The thumbnail value for the given automation if the automation has one, or null
     * @param autoParameters The list of IFMEAutomationManualParameter for the given automation if the automation has any, or null
     * @return The IFMEConfigurationItem instance describing the automation
     */
    IFMEConfigurationItem buildAutomation(final IFMEAutomation automation, final List<IFMEAutomationLink> links,
                                          final List<IFMEAutomationNode> nodes, final Map<String, String> parameters,
                                          final String thumbnail,
                                          final List<IFMEAutomationManualParameter> autoParameters);

    /**
     * Import counterpart of the buildAutomation export above. Only the automation itself is
     * rebuilt here. The nodes, links, parameters, thumbnail and manual parameters that the export
     * took as separate arguments are read back by the methods that follow.
     */
    IFMEAutomation buildAutomation(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Reads back the node list that the export received as its nodes argument. The export
     * describes these as the nodes after migration. A failure to rebuild them is reported as
     * FMEServerException.
     */
    List<IFMEAutomationNode> buildAutomationNodes(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Reads back the IFMEAutomationLink list that the export received as its links argument. Like
     * the node reader, it declares FMEServerException, so a caller must handle a failure here as
     * well.
     */
    List<IFMEAutomationLink> buildAutomationLinks(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Returns the automation parameters as a string-to-string map, the same shape the export
     * accepted. Any typed values stay as strings until the caller converts them.
     */
    Map<String, String> buildAutomationParameters(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * The export accepts a null thumbnail when the automation has none, so a caller should be
     * ready for an item that carries no thumbnail. Unlike the node, link and parameter readers,
     * this one declares no checked exception.
     */
    String buildAutomationThumbnail(final IFMEConfigurationItem item);

    /**
     * The export accepts null here when the automation has no manual parameters. This reader
     * declares no checked exception, unlike the node, link and parameter readers.
     */
    List<IFMEAutomationManualParameter> buildAutomationManualParameters(final IFMEConfigurationItem item);

    /**
     * Unlike most export builders, this one takes the configuration manager itself rather than a
     * rules object. It declares FMEServerException, so building the password rules item can fail.
     */
    IFMEConfigurationItem buildPasswordRulesExport(IConfigurationManager manager) throws FMEServerException;

    /**
     * Import side of the password rules. The result is a plain string map rather than a typed
     * config object, so the caller interprets each value.
     */
    Map<String, String> buildPasswordRuleImport(final IFMEConfigurationItem item);

    /**
     * Password-related builders use Export and Import suffixes instead of overloading one name.
     * This keeps the direction visible at the call site.
     */
    IFMEConfigurationItem buildPasswordExpirationConfigExport(IFMEPasswordExpirationConfig config);

    /**
     * Rebuilds the password expiration settings from an item written by
     * buildPasswordExpirationConfigExport.
     */
    IFMEPasswordExpirationConfig buildPasswordExpirationConfigImport(final IFMEConfigurationItem item);

    /**
     * Export and import share the name buildSystemEmail. The argument type alone selects the
     * direction, as it does for the other overloaded pairs in this interface.
     */
    IFMEConfigurationItem buildSystemEmail(IFMESystemEmail systemEmail);

    /**
     * Rebuilds the system email settings from an item written by the export overload above.
     */
    IFMESystemEmail buildSystemEmail(final IFMEConfigurationItem item);

    /**
     * Both engine settings travel together in one item. They are read back separately, by
     * buildMaxQueueCount and buildMaxJobRetries. Note the widths differ: the queue count is a long
     * and the retry count is an int.
     */
    IFMEConfigurationItem buildEnginesConfig(long maxQueueCount, int maxJobRetries);

    /**
     * Returns a boxed Long rather than a primitive, so null is a possible result. Unboxing a null
     * into a long throws NullPointerException.
     */
    Long buildMaxQueueCount(final IFMEConfigurationItem item);

    /**
     * Returns a boxed Integer rather than a primitive, so null is a possible result. Unboxing a
     * null into an int throws NullPointerException.
     */
    Integer buildMaxJobRetries(final IFMEConfigurationItem item);

    /**
     * Export side of the password reuse check settings. Its pair is
     * buildPasswordReuseCheckConfigImport.
     */
    IFMEConfigurationItem buildPasswordReuseCheckConfigExport(IFMEPasswordReuseCheckConfig config);

    /**
     * Rebuilds the password reuse check settings from an item written by
     * buildPasswordReuseCheckConfigExport.
     */
    IFMEPasswordReuseCheckConfig buildPasswordReuseCheckConfigImport(final IFMEConfigurationItem item);

    /**
     * Only the enabled flag is exported. The import side returns an IFMEDataCollection object
     * rather than a boolean.
     */
    IFMEConfigurationItem buildDataCollectionConfigExport(boolean enabled);

    /**
     * Rebuilds the data collection setting from an item written by
     * buildDataCollectionConfigExport.
     */
    IFMEDataCollection buildDataCollectionConfigImport(final IFMEConfigurationItem item);

    /**
     * Export side of the UserConfig pair. The overload below is selected by passing an item
     * instead.
     */
    IFMEConfigurationItem buildUserConfig(UserConfig userConfig);

    /**
     * Rebuilds a UserConfig from an item written by the export overload above. This reader
     * declares no checked exception.
     */
    UserConfig buildUserConfig(final IFMEConfigurationItem item);

    /**
     * Export side of the system event configuration pair.
     */
    IFMEConfigurationItem buildSystemEventConfig(IFMESystemEventConfig systemEventConfig);

    /**
     * Rebuilds the system event configuration from an item written by the export overload above.
     */
    IFMESystemEventConfig buildSystemEventConfig(final IFMEConfigurationItem item);

    /**
     * Export side of the server app pair. The AR app, app suite and automation app each have their
     * own pair below, rather than sharing this one.
     */
    IFMEConfigurationItem buildServerApp(IFMEServerApp serverApp);

    /**
     * Rebuilding a server app can fail with FMEServerException, unlike the export side, which
     * declares none.
     */
    IFMEServerApp buildServerApp(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Export side of the AR app pair. It is kept separate from buildServerApp because it takes an
     * IFMEServerARApp.
     */
    IFMEConfigurationItem buildServerARApp(IFMEServerARApp serverApp);

    /**
     * Rebuilding an AR app can fail with FMEServerException.
     */
    IFMEServerARApp buildServerARApp(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Export side of the app suite pair.
     */
    IFMEConfigurationItem buildServerAppSuite(IFMEServerAppSuite appSuite);

    /**
     * Rebuilding an app suite can fail with FMEServerException.
     */
    IFMEServerAppSuite buildServerAppSuite(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Export side of the automation app pair.
     */
    IFMEConfigurationItem buildServerAutomationApp(IFMEServerAutomationApp automationApp);

    /**
     * Unlike the other app import builders, this one declares no checked exception. Any failure
     * here can only surface as an unchecked exception.
     */
    IFMEServerAutomationApp buildServerAutomationApp(final IFMEConfigurationItem item);

    /**
     * Export side of the stream pair. It declares no checked exception.
     */
    IFMEConfigurationItem buildStream(final IFMEStream stream);

    /**
     * Rebuilding a stream can fail with FMEServerException.
     */
    IFMEStream buildStream(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * The Item suffix marks the export direction. The import method has a different name instead
     * of an overload.
     */
    IFMEConfigurationItem buildPasswordHistoryItem(final IFMEPasswordHistory history);

    /**
     * Rebuilds a password history entry from an item written by buildPasswordHistoryItem. This can
     * fail with FMEServerException.
     */
    IFMEPasswordHistory buildPasswordHistory(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Export side of the package pair. It declares no checked exception.
     */
    IFMEConfigurationItem buildPackage(final IFMEPackage ifmePackage);

    /**
     * The caller supplies buildDate to turn stored date strings into Date values. The date format
     * is therefore set by the caller, not by this builder.
     */
    IFMEPackage buildPackage(final IFMEConfigurationItem item, final Function<String, Date> buildDate) throws FMEServerException;

    /**
     * Exports the API together with its tags, schemas and endpoints as one item. These are the
     * same three lists that are read back one at a time by the methods below.
     */
    IFMEConfigurationItem buildDataVirtualizationApi(final DataVirtualizationApi dvApi, final List<DataVirtualizationTag> tags,
                                                     final List<DataVirtualizationSchema> schemas, final List<DataVirtualizationEndpoint> endpoints);

    /**
     * Returns an UpdateDataVirtualizationApi rather than the DataVirtualizationApi given to the
     * export. As with buildPackage, buildDate decides how stored date strings are parsed.
     */
    UpdateDataVirtualizationApi buildDataVirtualizationApi(final IFMEConfigurationItem item, final Function<String, Date> buildDate) throws FMEServerException;

    /**
     * Rebuilds a single tag from its own item. Call it once for each tag that
     * buildDataVirtualizationApi exported.
     */
    DataVirtualizationTag buildDataVirtualizationTag(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Rebuilds a single schema from its own item. Call it once for each schema that was exported.
     */
    DataVirtualizationSchema buildDataVirtualizationSchema(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Rebuilds a single endpoint from its own item. Call it once for each endpoint that was
     * exported.
     */
    DataVirtualizationEndpoint buildDataVirtualizationEndpoint(final IFMEConfigurationItem item) throws FMEServerException;

    /**
     * Builds the IFMEConfigurationItem for an ID and name mapping
     *
     * @param id   The user's ID
     * @param name The user's name
     * @return An IFMEConfigurationItem with the passed values
     */
    IFMEConfigurationItem buildUserIdToNameMapping(final UUID id, final String name);

    /**
     * Builds an IFMEConfigurationItem to represent the usage statistics configuration setting.
     *
     * @param value Usage statistics setting
     * @return item that represents the usage statistics setting
     */
    IFMEConfigurationItem buildUsageStatisticsConfigExport(final String value);

    /**
     * Converts an IFMEConfigurationItem to a machine ID.
     *
     * @param item item from import
     * @return machine ID
     */
    UUID buildUsageStatisticsConfigImport(final IFMEConfigurationItem item);
}
