package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.IFMEServerInternalSession;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMERepositoryItem;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.ImportAction;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportItem;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

/**
 * Class defining an import request.
 */
public class MigrationImportRequest extends MigrationRequest {

	/**
	 * When true, existing repositories, items, subscriptions, publications and schedule tasks are
	 * overwritten; when false they are left as they are and recorded as SKIPPED.
	 */
	private final boolean updateMode_;
	/**
	 * When true, an enabled schedule task is stored disabled, whether it is created or
	 * overwritten; skipped tasks are not touched.
	 */
	private final boolean disableProjectItems_;

	/**
	 * Looks up the app's owner and passes the String half of that entry, along with the rebuilt
	 * app's token, to the connection-dependency update for the app whose UUID comes from the
	 * config item name.
	 */
	private void updateAppConnectionDependencies(final IFMEConfigurationItem configItem) throws FMEServerException {
		final UUID id = Utils.toAppUuid(configItem.getName(), resBundle_);
		final String appName = configItem.getStringAttribute("name");

		final IFMEServerApp app = migBuilder_.buildServerApp(configItem);
		final UUID ownerID = configItem.getUuidAttribute("ownerid");

		Map.Entry<UUID, String> owner = lookUpImportUser(ownerID, 409764, 409908, appName);

		serverAppsManager_.updateServerAppConnectionDependencies(id, owner.getValue(), app.getToken());
	}

	private void updateAutomationAppConnectionDependencies(final IFMEConfigurationItem configItem)
			throws FMEServerException {
		final UUID id = Utils.toAppUuid(configItem.getName(), resBundle_);
		final String appName = configItem.getStringAttribute("name");

		final IFMEServerAutomationApp app = migBuilder_.buildServerAutomationApp(configItem);
		final UUID ownerID = configItem.getUuidAttribute("ownerid");

		Map.Entry<UUID, String> owner = lookUpImportUser(ownerID, 409835, 409912, appName);

		serverAppsManager_.updateServerAutomationAppConnectionDependencies(id, owner.getValue(), app.getToken());
	}

	private void updateARAppConnectionDependencies(final IFMEConfigurationItem configItem) throws FMEServerException {
		final UUID id = Utils.toAppUuid(configItem.getName(), resBundle_);
		final String appName = configItem.getStringAttribute("name");

		final IFMEServerARApp app = migBuilder_.buildServerARApp(configItem);
		final UUID ownerID = configItem.getUuidAttribute("ownerid");

		Map.Entry<UUID, String> owner = lookUpImportUser(ownerID, 409937, 409939, appName);

		serverAppsManager_.updateServerARAppConnectionDependencies(id, owner.getValue(), app.getToken());
	}

	/**
	 * Enables each of the given automations.
	 */
	private void enableAutomations(final Set<UUID> enabledAutomationIds) throws FMEServerException {
		// Returning here means no Core session is opened when there is nothing to enable.
		if (enabledAutomationIds.isEmpty()) {
			return;
		}
		// The session is closed by try-with-resources even if enabling one automation throws,
		// which leaves the rest of the set unprocessed.
		try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			IFMEAutomationManager automationManager = session.getAutomationManager();
			for (UUID id : enabledAutomationIds) {
				logger_.inform(409750, new Object[] { automationManager.getAutomation(id).getName() });
				automationManager.enableAutomation(id, true);
			}
		}
	}

	/**
	 * Returns false at the first trigger node whose DIRWATCH_PATH is blank or contains "..", after
	 * logging a warning for it. Non-trigger nodes, and triggers without the parameter, pass. An
	 * empty list returns true. The cast means a non-String parameter value throws
	 * ClassCastException.
	 */
	private boolean hasValidNodeParams(final List<IFMEAutomationNode> nodes, final String name) {
		for (IFMEAutomationNode node : nodes) {
			if (node.getType() != IFMEAutomationNode.NodeType.Trigger) {
				continue;
			}
			String directoryPath = (String) node.getParameters().get("DIRWATCH_PATH");
			if (directoryPath == null) {
				continue;
			}
			// A blank watch path or one containing ".." is rejected
			if (!StringUtils.isBlank(directoryPath) && !directoryPath.matches("(?s).*\\.\\..*")) {
				continue;
			}
			logger_.warn(410171,
					new Object[] { name, node.getName(), resBundle_.getMessage(410172, new Object[0]) });
			return false;
		}
		return true;
	}

	private void refreshLdapServers(final List<IFMELdapServer> ldapServers) throws FMEServerException {
		if (ldapServers.isEmpty()) {
			return;
		}
		logger_.inform(409775, new Object[] { ldapServers.size() });
		try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			IFMESecurityManager securityManager = session.getSecurityManager();
			for (IFMELdapServer server : ldapServers) {
				securityManager.updateLdapServer(server);
			}
		}
	}

	/**
	 * Disables the specified automation, if an ID is given.
	 */
	private void disableAutomation(final UUID id) throws FMEServerException {
		if (id == null) {
			return;
		}
		try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			IFMEAutomationManager automationManager = session.getAutomationManager();
			logger_.inform(409754, new Object[] { automationManager.getAutomation(id).getName() });
			automationManager.enableAutomation(id, false);
		}
	}

	/**
	 * Imports a repository from a config item node, followed by each of its
	 * repository items.
	 */
	private void importRepository(final IFMEConfigurationItem repositoryConfigItem) throws FMEServerException {
		// Create the repository object
		String repositoryName = repositoryConfigItem.getName();
		// For an existing repository, the name as returned by the server replaces the config
		// spelling, so every later call uses the stored name.
		if (repositoryManager_.repositoryExists(repositoryName)) {
			repositoryName = repositoryManager_.getRepository(identity_, repositoryName).getName();
		}
		logger_.inform(409627, new Object[] { repositoryName });
		IFMERepository repository = migBuilder_.buildRepository(repositoryConfigItem, repositoryName);

		// Lookup the user based on the repository owner ID
		UserLookupResult userResult = lookUpImportUserWithStatus(repositoryConfigItem.getUuidAttribute("ownerid"),
				409532, 409903, repository.getName());
		UUID ownerID = userResult.userID();

		// if the repository does not exist, create it
		if (!repositoryManager_.repositoryExists(repositoryName)) {
			try {
				logger_.inform(409628, new Object[] { repository.getName() });
				alter(() -> repositoryManager_.addRepository(ownerID, repository),
						ImportItem.build(repository, userResult, ImportAction.CREATED));
			} catch (FMEServerException e) {
				logger_.error(e.getLocalizedMessage());
				// Only the log keeps the underlying error; the exception thrown carries just the
				// repository name.
				throw new FMEServerException(resBundle_.getMessage(409528, new Object[] { repositoryName }));
			}
		} // If "update" option was specified, then update the repository
		else if (updateMode_) {
			logger_.inform(409629, new Object[] { repository.getName() });
			alter(() -> repositoryManager_.updateRepository(repository),
					ImportItem.build(repository, userResult, ImportAction.OVERWRITTEN));
		} else {
			logger_.inform(409630, new Object[] { repository.getName() });
			alter(ImportItem.build(repository, userResult, ImportAction.SKIPPED));
		}

		// Items are imported even when the repository itself was skipped, so a skipped repository
		// can still gain new items.
		for (final IFMEConfigurationItem configItem : repositoryConfigItem.getItems()) {
			importItem(repositoryName, configItem);
		}
	}

	/**
	 * Imports a repository item from a config item node, along with its resource
	 * files, service registrations and thumbnail.
	 */
	private void importItem(final String repositoryName, final IFMEConfigurationItem itemConfigItem)
			throws FMEServerException {
		// Create the repository item object
		FMERepositoryItem repositoryItem = migBuilder_.buildRepositoryItemFromConfigItem(repositoryName, itemConfigItem);

		// Check if the item exists in the repository
		boolean itemExists = repositoryManager_.itemExists(repositoryName, repositoryItem.getName());
		// As with repositories, the stored item name replaces the config spelling before it is
		// used for lookups.
		if (itemExists) {
			repositoryItem
					.setName(repositoryManager_.getItem(repositoryName, repositoryItem.getName()).getName());
		}
		String itemName = repositoryItem.getName();

		// Look up the user given as lastsaveuserid
		UserLookupResult userLookupResult = lookUpImportUserWithStatus(
				itemConfigItem.getUuidAttribute("lastsaveuserid"), 409535, 409904, itemName);

		// Skip any items that exist and are not in 'update' mode.
		if (itemExists && !updateMode_) {
			logger_.inform(409634, new Object[] { repositoryName, itemName });
			alter(ImportItem.build(repositoryItem, userLookupResult, ImportAction.SKIPPED));
			return;
		}
		
		logger_.inform(409631, new Object[] { repositoryName, itemName });

		// The item doesn't exist or it's in 'update' mode, so add or override it.
		UUID userID = (UUID) userLookupResult.user().getKey();
		// Obtain the last published date from the config file to use with
		// publishing the item
		Date lastPublishDate = getDate(itemConfigItem.getStringAttribute("lastpublishdate"));
		if (itemExists) {
			logger_.inform(409633, new Object[] { repositoryItem.getType(), repositoryName, itemName });
			
			alter(() -> repositoryManager_.importUpdateItem(repositoryItem, userID, lastPublishDate),
					ImportItem.build(repositoryItem, userLookupResult, ImportAction.OVERWRITTEN));
		} else {
			// If the item does not exist, add the new item
			try {
				logger_.inform(409632, new Object[] { repositoryItem.getType(), repositoryName, itemName });
				
				alter(() -> repositoryManager_.importItem(repositoryItem, userID, lastPublishDate),
						ImportItem.build(repositoryItem, userLookupResult, ImportAction.CREATED));
			} catch (FMEServerException e) {
				logger_.error(e.getLocalizedMessage());
				throw new FMEServerException(resBundle_.getMessage(409528, new Object[] { repositoryName }));
			}
		}

		// Restore the job metrics of a workspace when all of them are present
		if (itemConfigItem.getType().equals("workspaces") && itemConfigItem.getLongAttribute("totalElapsedTime") != null
				&& itemConfigItem.getLongAttribute("totalCpuTime") != null
				&& itemConfigItem.getLongAttribute("totalPeakMemUsage") != null
				&& itemConfigItem.getLongAttribute("totalRuns") != null) {
			repositoryManager_.replaceJobMetrics(repositoryName, itemName,
					itemConfigItem.getLongAttribute("totalElapsedTime"),
					itemConfigItem.getLongAttribute("totalCpuTime"),
					itemConfigItem.getLongAttribute("totalPeakMemUsage"),
					itemConfigItem.getLongAttribute("totalRuns"));
		}
		
		// Import all the item resource files for the item
		for (IFMEConfigurationItemFile configItemResource : itemConfigItem.getFiles("resource_files")) {
			String itemResourceName = configItemResource.getName();
			File itemResourceFile = configItemResource.getFile();

			// A missing file stops the import of this item and of everything after it with an
			// exception; it is not skipped.
			if ((itemResourceFile == null) || (!itemResourceFile.exists())) {
				throw new FMEServerException(resBundle_.getMessage(409506,
						new Object[] { itemConfigItem.getName(), configItemResource.getName() }));
			}
			
			boolean itemResourceExists = repositoryManager_.itemResourceExists(repositoryName, itemName, itemResourceName);
			if (itemResourceExists) {
				itemResourceName = repositoryManager_.getItemResource(repositoryName, itemName, itemResourceName)
						.getName();
			}

			// A resource is overwritten only when both the item and the resource already existed;
			// a resource new to an existing item is added instead.
			if (itemExists && itemResourceExists) {
				logger_.inform(409636,
						new Object[] { repositoryItem.getType(), repositoryName, itemName, itemResourceName });
				// itemResourceName is reassigned above, so a lambda cannot capture it; this
				// effectively final copy is what it captures.
				String itemResourceName1 = itemResourceName;
				alter(() -> repositoryManager_.updateItemResource(repositoryName, repositoryItem.getName(),
						itemResourceName1, null, false, itemResourceFile));
			} else {
				try {
					logger_.inform(409635,
							new Object[] { repositoryItem.getType(), repositoryName, itemName, itemResourceName });
					final String resName = itemResourceName;
					alter(() -> repositoryManager_.addItemResource(repositoryName, itemName, resName,
							null, false, itemResourceFile));
				} catch (FMEServerException e) {
					logger_.error(e.getLocalizedMessage());
					throw new FMEServerException(resBundle_.getMessage(409528, new Object[] { repositoryName }));
				}
			}
		}

		for (final IFMEConfigurationItem serviceRegistration : itemConfigItem.getItems("item_service_registrations")) {
			// Service registrations are imported after the item exists, because they are keyed by
			// repository and item name.
			alter(() -> importMigrationServiceRegistration(serviceRegistration, repositoryName, itemName));
		}
		
		// Write the thumbnail image to the repository
		String thumbnail = itemConfigItem.getStringAttribute("thumbnail");
		// This runs for every item that was created or overwritten, whether or not the config has
		// a thumbnail value.
		alter(() -> repositoryManager_.updateItemThumbnail(repositoryName, itemName, thumbnail));
	}

	/**
	 * Imports a subscriber from a config subscriber node. Topic registrations,
	 * success topics and failure topics whose topic is not found are skipped with
	 * a warning.
	 */
	private void importSubscriberConfig(IFMEConfigurationItem configItem) throws FMEServerException {
		// The existence check uses the config item name. The create-or-overwrite choice below uses
		// the built subscription's name.
		boolean subscriptionExists = notificationManager_.subscriptionExists(configItem.getName());
		IFMESubscription subscription = migBuilder_.buildSubscription(configItem);
		UserLookupResult userResult = lookUpImportUserWithStatus(configItem.getUuidAttribute("ownerid"), 409542,
				409902, subscription.getName());
		UUID ownerID = userResult.userID();

		if (subscriptionExists && !updateMode_) {
			logger_.inform(409645, new Object[] { configItem.getName() });
			alter(ImportItem.build(subscription, userResult, ImportAction.SKIPPED));
			return;
		}
		
		logger_.inform(409642, new Object[] { configItem.getName() });
		if (notificationManager_.subscriptionExists(subscription.getName())) {
			logger_.inform(409644, new Object[] { subscription.getName() });
			alter(() -> notificationManager_.updateSubscription(subscription, false),
					ImportItem.build(subscription, userResult, ImportAction.OVERWRITTEN));
		} else {
			logger_.inform(409643, new Object[] { subscription.getName() });
			alter(() -> notificationManager_.addSubscription(ownerID, subscription, false),
					ImportItem.build(subscription, userResult, ImportAction.CREATED));
		}

		// Topics that do not exist on this server are warned about and skipped rather than failing
		// the import. Assignments already present are not added again, so a repeated import adds
		// no duplicates. Assignments are keyed by the config item name.
		alter(() -> {
			for (IFMEConfigurationItem configTopicItem : configItem.getItems("topic_registrations")) {
				if (!this.notificationManager_.topicExists(configTopicItem.getName())) {
					logger_.warn(409547, new Object[] { subscription.getName(), configTopicItem.getName() });
				} else {
					if (!notificationManager_.subscriptionAssignedTopicExists(configItem.getName(),
							configTopicItem.getName())) {
						logger_.inform(409646, new Object[] { configItem.getName(), configTopicItem.getName() });
						notificationManager_.addSubscriptionAssignedTopic(configItem.getName(),
								configTopicItem.getName());
					}
				}
			}

			for (IFMEConfigurationItem successTopicItem : configItem.getItems("success_topic")) {
				if (!notificationManager_.topicExists(successTopicItem.getName())) {
					logger_.warn(409548, new Object[] { subscription.getName(), successTopicItem.getName() });
				} else {
					if (!notificationManager_.subscriptionSuccessTopicExists(configItem.getName(),
							successTopicItem.getName())) {
						logger_.inform(409647, new Object[] { configItem.getName(), successTopicItem.getName() });
						notificationManager_.addSubscriptionSuccessTopic(configItem.getName(),
								successTopicItem.getName());
					}
				}
			}

			for (IFMEConfigurationItem failureTopicItem : configItem.getItems("failure_topic")) {
				if (!notificationManager_.topicExists(failureTopicItem.getName())) {
					logger_.warn(409549, new Object[] { subscription.getName(), failureTopicItem.getName() });
				} else {
					if (!notificationManager_.subscriptionFailureTopicExists(configItem.getName(),
							failureTopicItem.getName())) {
						logger_.inform(409648, new Object[] { configItem.getName(), failureTopicItem.getName() });
						notificationManager_.addSubscriptionFailureTopic(configItem.getName(),
								failureTopicItem.getName());
					}
				}
			}
		});
	}

	/**
	 * Imports a publisher from a config publisher node. Topic registrations,
	 * success topics and failure topics whose topic is not found are skipped with
	 * a warning.
	 */
	private boolean importPublisherConfig(IFMEConfigurationItem configItem) throws FMEServerException {
		boolean publicationExists = relayManager_.publicationExists(configItem.getName());
		IFMEPublication publication = migBuilder_.buildPublication(configItem);
		UserLookupResult userResult = lookUpImportUserWithStatus(configItem.getUuidAttribute("ownerid"), 409543,
				409900, publication.getName());
		UUID ownerID = userResult.userID();

		if (publicationExists && !updateMode_) {
			logger_.inform(409652, new Object[] { configItem.getName() });
			alter(ImportItem.build(publication, userResult, ImportAction.SKIPPED));
			return false;
		}
		logger_.inform(409649, new Object[] { configItem.getName() });
		if (publicationExists) {
			logger_.inform(409651, new Object[] { publication.getName() });
			alter(() -> relayManager_.updatePublication(publication, false),
					ImportItem.build(publication, userResult, ImportAction.OVERWRITTEN));
		} else {
			logger_.inform(409650, new Object[] { publication.getName() });
			alter(() -> relayManager_.addPublication(ownerID, publication, false),
					ImportItem.build(publication, userResult, ImportAction.CREATED));
		}

		// Works like the subscription topic block: missing topics only raise a warning, and
		// assignments already present are left alone.
		alter(() -> {
			for (IFMEConfigurationItem configTopicItem : configItem.getItems("topic_registrations")) {
				if (!this.notificationManager_.topicExists(configTopicItem.getName())) {
					logger_.warn(409544, new Object[] { publication.getName(), configTopicItem.getName() });
				} else {
					if (!relayManager_.publicationAssignedTopicExists(configItem.getName(), configTopicItem.getName())) {
						logger_.inform(409653, new Object[] { configItem.getName(), configTopicItem.getName() });
						relayManager_.addPublicationAssignedTopic(configItem.getName(), configTopicItem.getName());
					}
				}
			}

			for (IFMEConfigurationItem successTopicItem : configItem.getItems("success_topic")) {
				if (!notificationManager_.topicExists(successTopicItem.getName())) {
					logger_.warn(409545, new Object[] { publication.getName(), successTopicItem.getName() });
				} else {
					if (!relayManager_.publicationSuccessTopicExists(configItem.getName(), successTopicItem.getName())) {
						logger_.inform(409654, new Object[] { configItem.getName(), successTopicItem.getName() });
						relayManager_.addPublicationSuccessTopic(configItem.getName(), successTopicItem.getName());
					}
				}
			}
			for (IFMEConfigurationItem failureTopicItem : configItem.getItems("failure_topic")) {
				if (!notificationManager_.topicExists(failureTopicItem.getName())) {
					logger_.warn(409546, new Object[] { publication.getName(), failureTopicItem.getName() });
				} else {
					if (!relayManager_.publicationFailureTopicExists(configItem.getName(), failureTopicItem.getName())) {
						logger_.inform(409655, new Object[] { configItem.getName(), failureTopicItem.getName() });
						relayManager_.addPublicationFailureTopic(configItem.getName(), failureTopicItem.getName());
					}
				}
			}
		});
		return true;
	}

	/**
	 * Imports a task schedule from a config schedule node.
	 */
	private void importScheduleTask(IFMEConfigurationItem configItem) throws FMEServerException {
		IFMEConfigurationItem taskConfigItem = configItem.getItem("TRANSFORMATIONTASKCONFIG", "");
		String taskName = taskConfigItem.getStringAttribute("name");
		String segment = taskConfigItem.getStringAttribute("category");

		logger_.inform(409656, new Object[] { segment, taskName });
		FMETask task = (FMETask) migBuilder_.buildTask(configItem);
		// The last-updated date comes from the configuration, not from the time of import.
		task.setLastUpdatedDate(getDate(configItem.getStringAttribute("lastupdateddate")));
		UserLookupResult userLookupResult = lookUpImportUserWithStatus(configItem.getUuidAttribute("lastsaveuserid"),
				409540, 409899, taskName);
		UUID userID = userLookupResult.userID();

		// UUID.fromString throws IllegalArgumentException if the config item name is not a UUID
		// string.
		boolean taskExists = scheduleManager_.taskExists(UUID.fromString(configItem.getName()));
		if (taskExists && !updateMode_) {
			logger_.inform(409659, new Object[] { segment, taskName });
			alter(ImportItem.build(task, userLookupResult, ImportAction.SKIPPED));
			return;
		}

		if (disableProjectItems_ && task.getIsEnabled()) {
			logger_.inform(409711, new Object[] { segment, taskName });
			task.setIsEnabled(false);
		}

		if (taskExists) {
			logger_.inform(409658, new Object[] { segment, taskName });
			// Scheduling is passed as a callback, so the task is scheduled under userID by the
			// manager's import call.
			alter(() -> scheduleManager_.importUpdateTask(task, userID, () -> scheduler_.scheduleTask(task, userID)),
					ImportItem.build(task, userLookupResult, ImportAction.OVERWRITTEN));
		} else {
		    // The owner is looked up only for new tasks. Reassigning userLookupResult means the
		    // CREATED record carries the owner result, while the OVERWRITTEN record carries the
		    // last-save user result. The reassignment is also why the lambdas use userID and
		    // ownerID rather than the lookup result.
		    userLookupResult = lookUpImportUserWithStatus(configItem.getUuidAttribute("ownerid"), 409539, 409898,
		            taskName);

			UUID ownerID = userLookupResult.userID();
			logger_.inform(409657, new Object[] { segment, taskName });
			alter(() ->scheduleManager_.importAddTask(task, userID, ownerID, () -> scheduler_.scheduleTask(task, userID)),
					ImportItem.build(task, userLookupResult, ImportAction.CREATED));
		}

		// As with workspaces, metrics are replaced only when all four are present. They are keyed
		// by category and task name.
		if ((taskConfigItem.getLongAttribute("totalElapsedTime") != null)
				&& (taskConfigItem.getLongAttribute("totalCpuTime") != null)
				&& (taskConfigItem.getLongAttribute("totalPeakMemUsage") != null)
				&& (taskConfigItem.getLongAttribute("totalRuns") != null)) {
			scheduleManager_.replaceJobMetrics(segment, taskName, taskConfigItem.getLongAttribute("totalElapsedTime"),
					taskConfigItem.getLongAttribute("totalCpuTime"),
					taskConfigItem.getLongAttribute("totalPeakMemUsage"), taskConfigItem.getLongAttribute("totalRuns"));
		}
	}

	/**
	 * Returns whether a resource linked to an application exists on this server. Any category not
	 * listed counts as existing. Projects and Schedules names must be UUID strings, or
	 * UUID.fromString throws.
	 */
	private boolean linkedAppResourceExists(IFMEApplicationResource appResource) throws FMEServerException {
		boolean status;
		String resourceName = appResource.getName();
		switch (appResource.getCategory()) {
		case "Repositories":
			status = repositoryManager_.repositoryExists(resourceName);
			break;
		case "Services":
			// These three service names count as present even when serviceExists reports false.
			status = (repositoryManager_.serviceExists(resourceName)) || (resourceName.equals("fmeprotocol"))
					|| (resourceName.equals("fmetokensecurity")) || (resourceName.equals("fmesoap"));
			break;
		case "Topics":
			status = notificationManager_.topicExists(resourceName);
			break;
		case "SharedResources":
			status = sharedResourceManager_.sharedResourceExists(resourceName);
			break;
		case "NamedConnections":
			status = namedConnectionManager_.namedConnectionExists(resourceName);
			break;
		case "Projects":
			status = projectManager_.projectExists(UUID.fromString(resourceName));
			break;
		case "Publications":
			status = relayManager_.publicationExists(resourceName);
			break;
		case "Subscriptions":
			status = notificationManager_.subscriptionExists(resourceName);
			break;
		case "Schedules":
			status = scheduleManager_.taskExists(UUID.fromString(resourceName));
			break;
		case "ServerAppSuites":
			status = serverAppsManager_.serverAppSuiteExists(Utils.toAppSuiteUuid(resourceName, resBundle_));
			break;
		case "ServerApps":
			status = serverAppsManager_.serverAppExists(Utils.toAppUuid(resourceName, resBundle_));
			break;
		case "ServerARApps":
			status = serverAppsManager_.serverARAppExists(Utils.toARAppUuid(resourceName, resBundle_));
			break;
		case "Automations":
			status = automationManager_.automationExists(Utils.toAutomationUuid(resourceName, resBundle_));
			break;
		case "Streams":
			status = streamManager_.streamExists(Utils.toStreamUuid(resourceName, resBundle_));
			break;
		case "DeploymentParameters":
			status = deploymentParameterManager_.deploymentParameterExists(resourceName);
			break;
		default:
			status = true;
			break;
		}
		return status;
	}

	private void refreshRelayerRuntime() throws FMEServerException {
		// The runtime refresh goes through an internal Relayer session, not the Core client
		// session used elsewhere, and the session is closed when the refresh completes.
		try (IFMEServerInternalSession session = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Relayer)) {
			logger_.inform(409693, new Object[0]);
			session.refreshRuntime();
		}
	}

	private void refreshJobRouting() throws FMEServerException {
		logger_.inform(409698, new Object[0]);
		try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			session.getJobRouterManager().refreshJobRouting();
		}
	}
	
}
