/*
 * Declares the typed readers a caller applies to one server reply, one reader for each kind of
 * payload. Most payload types have a reader for a single object and another for a list. Plain
 * readers cover strings, booleans, bare numbers, ids and string maps. Most readers return a new
 * value, while a few fill an object the caller passes in or need a manager to build their result.
 * The imports show the range of payloads: workspaces, repositories, jobs, security, notifications,
 * projects, automations, apps and licensing.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.apps.IFMEImageMetadata;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLog;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogFileInfo;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationMetrics;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationStatus;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfigParameterSchema;
import COM.elrolix.fmeserver.api.event.IFMESystemEventInfo;
import COM.elrolix.fmeserver.api.event.IFMESystemEventMessageSchema;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineUsageFileInfo;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseStatus;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerDeploymentInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeInfo;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionInfo;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionKeyInfo;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionStatus;
import COM.elrolix.fmeserver.api.management.passwordRule.IFMEPasswordRuleInfo;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServerStatus;
import COM.elrolix.fmeserver.api.management.security.IFMELdapUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMELdapUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEHealthInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnectionSchema;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1ServiceInfo;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Token;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWebService;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberRegistrationResponse;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectDeleteResult;
import COM.elrolix.fmeserver.api.project.IFMEProjectStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherRegistrationResponse;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceManager;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceType;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceUrlParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * One reply from the server, read through whichever getter matches the request that produced it.
 * Nothing here records which type the reply holds, so the caller must choose the matching getter.
 */
public interface IFMEServerResponseMessage
{
	/**
	 * The only reader here that declares no FMEServerException.
	 */
	public String getString();
	/**
	 * Returns a primitive boolean, so the caller needs no null check here, unlike the object
	 * readers.
	 */
	public boolean getBoolean() throws FMEServerException;

	/**
	 * Workspaces are read in three forms: a list of summaries, a list of full workspaces, or one
	 * workspace; the two lists have different element types.
	 */
	public List<IFMEWorkspaceSummary> getWorkspaceSummaries() throws FMEServerException;
	public List<IFMEWorkspace> getWorkspaces() throws FMEServerException;
	public IFMEWorkspace getWorkspace() throws FMEServerException;
	
	/**
	 * The custom format and custom transformer readers return ArrayList, while the workspace
	 * readers above return List.
	 */
	public ArrayList<IFMECustomFormat> getCustomFormats() throws FMEServerException;
	public IFMECustomFormat getCustomFormat() throws FMEServerException;
	
	public ArrayList<IFMECustomTransformer> getCustomTransformers() throws FMEServerException;
	public IFMECustomTransformer getCustomTransformer() throws FMEServerException;
	
	/**
	 * IFMEResource carries a name, description and file size, and can write itself as XML.
	 */
	public ArrayList<IFMEResource> getResources() throws FMEServerException;
	public IFMEResource getResource() throws FMEServerException;
	
	/**
	 * Its elements are IFMEWorkspaceService, a type distinct from the IFMEService elements that
	 * getServices returns.
	 */
	public ArrayList<IFMEWorkspaceService> getWorkspaceServices() throws FMEServerException;
	
	/**
	 * IFMEService is also the type that IFMERepositoryManager returns and accepts in its service
	 * methods, though there getServices returns a List.
	 */
	public ArrayList<IFMEService> getServices() throws FMEServerException;
	public IFMEService getService() throws FMEServerException;
	
	/**
	 * These two, and the shared resource readers, need a manager passed in. The other readers take
	 * no argument.
	 */
	public ArrayList<IFMERepository> getRepositories(FMERepositoryManager rm) throws FMEServerException;
	/**
	 * Both repository readers take the concrete FMERepositoryManager, not the
	 * IFMERepositoryManager interface, so only that class can be passed.
	 */
	public IFMERepository getRepository(FMERepositoryManager rm) throws FMEServerException;
	
	public IFMEJobRouterTag getTag() throws FMEServerException;
	public List<IFMEJobRouterTag> getTags() throws FMEServerException;
	
	/**
	 * Reads only the status; the getJobResult overloads read the full result and getJobID reads
	 * only the id.
	 */
	public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus() throws FMEServerException;
	/**
	 * Fills the result object the caller supplies rather than creating one. The boolean comes back
	 * separately.
	 */
	public boolean getJobResult(IFMETransformationResult result) throws FMEServerException;
	/**
	 * Unlike the overload above, this one creates and returns its own result object and has no
	 * separate boolean.
	 */
	public IFMETransformationResult getJobResult() throws FMEServerException;
	/**
	 * Returns a primitive long, so this reader cannot give null.
	 */
	public long getJobID() throws FMEServerException;
	
	/**
	 * Returns an IFMEPropertyAccessor, through which the reply's properties are then read by
	 * category and name.
	 */
	public IFMEPropertyAccessor getPropertyAccessor() throws FMEServerException;
	
	public ArrayList<IFMEJob> getJobs() throws FMEServerException;
	/**
	 * Jobs and engines both come back as ArrayList.
	 */
	public ArrayList<IFMEEngine> getFMEEngines() throws FMEServerException;

	/**
	 * Writes into the map the caller supplies instead of returning a new one, so the caller
	 * creates and owns it.
	 */
	public void getSessionInitInfo(Map<String, Object> info) throws FMEServerException;
	
	
	/**
	 * The members from here on omit the public modifier. Interface methods are public anyway, so
	 * they are as public as those above.
	 */
	IFMEUserAccount getUserAccount() throws FMEServerException;
	
	/**
	 * Each of these single readers has a List counterpart further down, such as getUserRoles for
	 * getUserRole.
	 */
	IFMEUserRole getUserRole() throws FMEServerException;
	
	IFMEApplicationResource getApplicationResource() throws FMEServerException;
	
	List<IFMEUserAccount> getUserAccounts() throws FMEServerException;
	
	List<IFMEUserRole> getUserRoles() throws FMEServerException;
	
	List<IFMEApplicationResource> getApplicationResources() throws FMEServerException;
	
	/**
	 * Reads one job; its list form is getJobs above, which returns ArrayList.
	 */
	IFMEJob getJob() throws FMEServerException;
	
	/**
	 * Returns a primitive long for a reply that carries only a number, so there is no null case.
	 */
	long getNumber() throws FMEServerException;
	
	/**
	 * IFMELogFileInfo carries the log size and encodes itself as XML; IFMELogManager returns the
	 * same type.
	 */
	IFMELogFileInfo getLogFileInfo() throws FMEServerException;
	
	/**
	 * Reads one token; getUserTokens further down reads a list of them.
	 */
	IFMEUserToken getUserToken() throws FMEServerException;
	
	IFMETask getScheduleTask() throws FMEServerException;
	
	List<IFMETask> getScheduleTasks() throws FMEServerException;
	
	/**
	 * The single form of getWorkspaceSummaries above.
	 */
	IFMEWorkspaceSummary getWorkspaceSummary() throws FMEServerException;
	
	/**
	 * Several list readers return ArrayList and others return List. Callers that need
	 * ArrayList-only methods must check which one they call.
	 */
	ArrayList<IFMEItem> getItems() throws FMEServerException;
	
	/**
	 * Reads a list of IFMECategory; getCategory further down reads one.
	 */
	List<IFMECategory> getApplicationResourceCategories() throws FMEServerException;
	
	/**
	 * Templates come back as ArrayList, like the items above.
	 */
	ArrayList<IFMETemplate> getTemplates() throws FMEServerException;
	
	IFMETemplate getTemplate() throws FMEServerException;
	
	/**
	 * Topics, subscriptions and subscribers each have a List reader and a single reader.
	 */
	List<IFMETopic> getTopics() throws FMEServerException;
	
	IFMETopic getTopic() throws FMEServerException;
	
	List<IFMESubscription> getSubscriptions() throws FMEServerException;
	
	IFMESubscription getSubscription() throws FMEServerException;
	
	List<IFMESubscriber> getSubscribers() throws FMEServerException;
	
	IFMESubscriber getSubscriber() throws FMEServerException;
	
	/**
	 * Registration responses come back as concrete classes, not as interfaces like the other
	 * readers.
	 */
	FMESubscriberRegistrationResponse getSubscriberRegistrationResponse() throws FMEServerException;
	
	IFMECategory getCategory() throws FMEServerException;

	/**
	 * Permissions have only a list reader; no reader for a single permission is declared.
	 */
	List<IFMEPermission> getPermissions() throws FMEServerException;

	/**
	 * Returns one IFMEItem, whose ItemType tells a workspace, custom format, custom transformer or
	 * template apart.
	 */
	IFMEItem getItem() throws FMEServerException;
	
	/**
	 * Publications and publishers follow the same pattern as topics and subscribers above, each
	 * with a List form and a single form.
	 */
	List<IFMEPublication> getPublications() throws FMEServerException;
	
	IFMEPublication getPublication() throws FMEServerException;
	
	List<IFMEPublisher> getPublishers() throws FMEServerException;
	
	IFMEPublisher getPublisher() throws FMEServerException;
	
	FMEPublisherRegistrationResponse getPublisherRegistrationResponse() throws FMEServerException;
	
	/**
	 * The element type is the same IFMEItemSummary that IFMERepositoryManager returns from its
	 * item, recent and favorite summary methods.
	 */
	List<IFMEItemSummary> getItemSummaries() throws FMEServerException;
	
	List<IFMEServiceSummary> getServiceSummaries() throws FMEServerException;
	
	/**
	 * A single configuration filter; no list reader is declared for it.
	 */
	IFMEConfigurationFilter getConfigurationFilter() throws FMEServerException;
	
	/**
	 * Takes the concrete FMESharedResourceManager class rather than an interface, so only that
	 * class can be passed.
	 */
	IFMESharedResource getSharedResource(FMESharedResourceManager resourceManager) throws FMEServerException;
	
	List<IFMESharedResource> getSharedResources(FMESharedResourceManager resourceManager) throws FMEServerException;
	
	/**
	 * Unlike the two shared resource readers above, this one needs no manager.
	 */
	List<IFMESharedResourceUrlParam> getSharedResourceUrlParams() throws FMEServerException;
	
	IFMEFileInfo getFileInfo() throws FMEServerException;
	
	List<IFMEFileInfo> getFileInfos() throws FMEServerException;
	
	/**
	 * Process configs and process infos each have a single and a List reader; deployment info has
	 * only a single reader.
	 */
	IFMEProcessConfig getProcessConfig() throws FMEServerException;
	
	List<IFMEProcessConfig> getProcessConfigs() throws FMEServerException;
	
	IFMEProcessInfo getProcessInfo() throws FMEServerException;
	
	List<IFMEProcessInfo> getProcessInfos() throws FMEServerException;
	
	IFMEServerDeploymentInfo getDeploymentInfo() throws FMEServerException;
	
	/**
	 * Node infos come as a list or as one.
	 */
	List<IFMEServerNodeInfo> getNodeInfos() throws FMEServerException;
	
	IFMEServerNodeInfo getNodeInfo() throws FMEServerException;
	
	/**
	 * Cleanup tasks have a single and a List reader; the cleanup configuration is read separately
	 * further down.
	 */
	IFMECleanupTask getCleanupTask() throws FMEServerException;
	
	List<IFMECleanupTask> getCleanupTasks() throws FMEServerException;
	
	/**
	 * Like every other status reader in this interface, it has no list form.
	 */
	IFMESubscriptionStatus getSubscriptionStatus() throws FMEServerException;
	
	IFMEPublicationStatus getPublicationStatus() throws FMEServerException;
	
	/**
	 * Plain list and map readers for replies that carry only strings.
	 */
	List<String> getStringList() throws FMEServerException;
	
	/**
	 * Keys and values stay strings; a key "7" read through getMap with Long::valueOf would come
	 * back as the Long 7.
	 */
	Map<String,String> getStringMap() throws FMEServerException;

	/**
	 * The string map with each key and value turned by the given parsers.
	 */
	<K, V> Map<K, V> getMap(Function<String, K> keyParser, Function<String, V> valueParser) throws FMEServerException;
	
	/**
	 * Named connections have a List and a single reader, and their schemas have the same pair just
	 * below.
	 */
	List<IFMENamedConnection> getNamedConnections() throws FMEServerException;
	
	IFMENamedConnection getNamedConnection() throws FMEServerException;

	List<IFMENamedConnectionSchema> getNamedConnectionsSchemas() throws FMEServerException;

	/**
	 * Returns one IFMENamedConnectionSchema despite the plural in its name.
	 */
	IFMENamedConnectionSchema getNamedConnectionsSchema() throws FMEServerException;
		
	/**
	 * Migration jobs have a single and a List reader.
	 */
	IFMEConfigurationMigrationJob getMigrationJob() throws FMEServerException;
	
	List<IFMEConfigurationMigrationJob> getMigrationJobs() throws FMEServerException;
	
	IFMESharedResourceStatus getSharedResourceStatus() throws FMEServerException;
	
	/**
	 * Both license readers return one object, and neither has a list form.
	 */
	IFMELicenseServerRequestStatus getLicenseServerRequestStatus() throws FMEServerException;
	
	IFMELicenseStatus getLicenseStatus() throws FMEServerException;
	
	/**
	 * Web services have a List and a single reader.
	 */
	List<IFMEWebService> getWebServices() throws FMEServerException;
	
	IFMEWebService getWebService() throws FMEServerException;
	
	/**
	 * Cleanup configuration comes as one object, separate from the cleanup task readers above.
	 */
	IFMECleanupConfig getCleanupConfig() throws FMEServerException;
	
	/**
	 * Projects have a single and a List reader; status and delete results are read by their own
	 * readers below.
	 */
	IFMEProject getProject() throws FMEServerException;
	
	List<IFMEProject> getProjects() throws FMEServerException;
	
	/**
	 * getCommits returns IFMECommit, which carries the message, SHA, time and committer, and
	 * encodes itself as XML.
	 */
	IFMEVersionControl getVersionControl() throws FMEServerException;
	
	List<IFMECommit> getCommits() throws FMEServerException;
	
	IFMEProjectStatus getProjectStatus() throws FMEServerException;
	
	IFMEProjectDeleteResult getProjectDeleteResult() throws FMEServerException;
	
	/**
	 * LDAP servers, users and roles each have a List and a single reader; servers also have a
	 * status reader.
	 */
	List<IFMELdapServer> getLdapServers() throws FMEServerException;
	
	IFMELdapServer getLdapServer() throws FMEServerException;
	
	IFMELdapServerStatus getLdapServerStatus() throws FMEServerException;
	
	List<IFMELdapUserAccount> getLdapUsers() throws FMEServerException;
	
	IFMELdapUserAccount getLdapUser() throws FMEServerException;
	
	List<IFMELdapUserRole> getLdapRoles() throws FMEServerException;
	
	IFMELdapUserRole getLdapRole() throws FMEServerException;
	
	/**
	 * Encryption has one status reader and one info reader; only the key infos come as a list.
	 */
	IFMEEncryptionStatus getEncryptionStatus() throws FMEServerException;
	
	IFMEEncryptionInfo getEncryptionInfo() throws FMEServerException;
	
	List<IFMEEncryptionKeyInfo> getEncryptionKeyInfos() throws FMEServerException;

	/**
	 * The two OAuth v1 readers each return a single object.
	 */
	IFMEOAuthV1Token getOAuthV1Token() throws FMEServerException;

	IFMEOAuthV1ServiceInfo getOAuthV1ServiceInfo() throws FMEServerException;

	/**
	 * The List form of getUserToken above.
	 */
	List<IFMEUserToken> getUserTokens() throws FMEServerException;

	/**
	 * Shared resource types have only a list reader.
	 */
	List<IFMESharedResourceType> getSharedResourceTypes() throws FMEServerException;

	/**
	 * Returns the reset settings: whether reset is enabled, the public URL and the email subject.
	 */
	IFMEPasswordReset getPasswordReset() throws FMEServerException;

	/**
	 * Queue nodes have List, single and status readers, and engine manager nodes have List and
	 * single readers.
	 */
	List<IFMEQueueNodeInfo> getQueueNodeInfos() throws FMEServerException;

	IFMEQueueNodeInfo getQueueNodeInfo() throws FMEServerException;

	IFMEQueueNodeStatus getQueueNodeStatus() throws FMEServerException;

	IFMEEngineManagerNodeInfo getEngineManagerNodeInfo() throws FMEServerException;

	List<IFMEEngineManagerNodeInfo> getEngineManagerNodeInfos() throws FMEServerException;

	IFMEHealthInfo getHealthInfo() throws FMEServerException;

	/**
	 * Job metrics come as one object, while getAutomationMetrics further down returns a List.
	 */
	IFMEJobMetrics getJobMetrics() throws FMEServerException;

	IFMEPasswordRuleInfo getPasswordRuleInfo() throws FMEServerException;

	/**
	 * System event configs and both schema types have a List and a single reader; event infos come
	 * only as a list.
	 */
	List<IFMESystemEventConfig> getSystemEventConfigs() throws FMEServerException;

	IFMESystemEventConfig getSystemEventConfig() throws FMEServerException;

	List<IFMESystemEventInfo> getSystemEventInfos() throws FMEServerException;

	List<IFMESystemEventMessageSchema> getSystemEventMessageSchemas() throws FMEServerException;

	IFMESystemEventMessageSchema getSystemEventMessageSchema() throws FMEServerException;

	List<IFMESystemEventConfigParameterSchema> getSystemEventConfigParameterSchemas() throws FMEServerException;

	IFMESystemEventConfigParameterSchema getSystemEventConfigParameterSchema() throws FMEServerException;

	/**
	 * Email, proxy and password expiration settings are each read as a single configuration
	 * object.
	 */
	IFMESystemEmail getSystemEmail() throws FMEServerException;

	IFMEProxyConfig getProxyConfig() throws FMEServerException;

	IFMEPasswordExpirationConfig getPasswordExpirationConfig() throws FMEServerException;

	/**
	 * Reads a reply that carries only an id, as plain text.
	 */
	UUID getId() throws FMEServerException;

	/**
	 * Automations have a single and a List reader, while their nodes and links come only as lists.
	 */
	IFMEAutomation getAutomation() throws FMEServerException;

	List<IFMEAutomation> getAutomations() throws FMEServerException;

	List<IFMEAutomationNode> getAutomationNodes() throws FMEServerException;

	List<IFMEAutomationLink> getAutomationLinks() throws FMEServerException;

	/**
	 * Automation, node and log status are each a single object.
	 */
	IFMEAutomationStatus getAutomationStatus() throws FMEServerException;

	IFMEAutomationNodeStatus getAutomationNodeStatus() throws FMEServerException;

	IFMEAutomationLog getAutomationLog() throws FMEServerException;

	/**
	 * Event ids come only as a list.
	 */
	List<IFMEAutomationEventId> getAutomationEventIds() throws FMEServerException;

	IFMEAutomationLogFileInfo getAutomationLogFileInfo() throws FMEServerException;

	IFMEAutomationLogStatus getAutomationLogStatus() throws FMEServerException;

	/**
	 * Returns a List, unlike the single-object getJobMetrics above.
	 */
	List<IFMEAutomationMetrics> getAutomationMetrics() throws FMEServerException;

	/**
	 * Its elements are IFMEAutomationManualParameter objects.
	 */
	List<IFMEAutomationManualParameter> getAutomationKeys() throws FMEServerException;

	/**
	 * Apps, AR apps, app suites and automation apps each have a single reader and a List reader.
	 */
	IFMEServerApp getServerApp() throws FMEServerException;

	List<IFMEServerApp> getServerApps() throws FMEServerException;

	IFMEServerARApp getServerARApp() throws FMEServerException;

	List<IFMEServerARApp> getServerARApps() throws FMEServerException;

	IFMEServerAppSuite getServerAppSuite() throws FMEServerException;

	List<IFMEServerAppSuite> getServerAppSuites() throws FMEServerException;

	IFMEServerAutomationApp getServerAutomationApp() throws FMEServerException;

	List<IFMEServerAutomationApp> getServerAutomationApps() throws FMEServerException;

	/**
	 * Image metadata is read as one object and has no list form.
	 */
	IFMEImageMetadata getImageMetadata() throws FMEServerException;

	/**
	 * Each of the three dynamic engine readers returns one object: the credit, the configuration
	 * or the usage file info.
	 */
	IFMEDynamicEngineCredit getDynamicEngineCredit() throws FMEServerException;

	IFMEDynamicEngineConfig getDynamicEngineConfig() throws FMEServerException;

	IFMEDynamicEngineUsageFileInfo getDynamicEngineUsageFileInfo() throws FMEServerException;
}
