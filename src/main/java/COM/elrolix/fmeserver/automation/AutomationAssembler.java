package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.automation.FMEAutomationStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationCanvas;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationStatus;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.notification.FMEAggregator;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.api.project.IFMEProjectManager;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;
import COM.elrolix.fmeserver.automations.SubstitutorUtils;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Create (or recreate) a project corresponding to an automation definition.
 */
class AutomationAssembler {
    
    private final IFMEAutomationManager automations_;
    private final IFMEScheduleManager scheduler_;
    /**
     * Used for subscriptions and aggregators. topics_ is used for creating and checking topics.
     */
    private final IFMENotificationManager subscriber_;
    private final IFMENotificationManager topics_;
    private final IFMERelayManager publisher_;
    private final IFMEProjectManager projects_;
    private final IFMESecurityManager security_;
    private final LogCallback logger_;
    
    // Set in assemble()
    private Cache cache_;
    /**
     * Set at the start of assemble; every helper reads these fields and must only run after that.
     */
    private IFMEAutomation automation_;
    private IFMEProject project_;
    
    /**
     * Information about the automation canvas filtered for relevant items
     */
    private static class Cache {
        
        Map<UUID, IFMEAutomationNode> nodes = new HashMap<>();
        Map<UUID, IFMEAutomationLink> links = new HashMap<>();
        Map<UUID, Port> ports = new HashMap<>();
        Map<String, String> automationParameters = new HashMap<>();
        Map<String, String> deploymentParams = new HashMap<>();
        
        /**
         * One entry per port id, filled from both nodes and links. links holds every functional
         * link with this port at either end.
         */
        private static class Port {
            final UUID id;
            String name; // e.g. "success"
            IFMEAutomationNode node;
            List<IFMEAutomationLink> links = new ArrayList<>();
            
            Port(UUID id) {
                this.id = id;
            }
        }
    }
    
    AutomationAssembler(IFMEAutomationManager automations, IFMEScheduleManager scheduler,
            IFMENotificationManager subscriber, IFMENotificationManager topics, IFMERelayManager publisher,
            IFMEProjectManager projects, IFMESecurityManager security, LogCallback logger) {
        automations_ = automations;
        scheduler_ = scheduler;
        subscriber_ = subscriber;
        topics_ = topics;
        publisher_ = publisher;
        projects_ = projects;
        security_ = security;
        logger_ = logger;
    }

    IFMEAutomationStatus assemble(UUID id, String userName, String runtimeUserName) throws FMEServerException {
        
        automation_ = automations_.getAutomation(id);
        logger_.inform(IFMEServerInternalConstants.kResAutomationBeginAssembly, automation_.getName());
        
        IFMEAutomationCanvas canvas = automations_.getCanvas(id);
        
        buildCache(canvas, userName);
        
        // An automation shares a name and UUID with its corresponding project.
        String projectName = id.toString(); // Unique name used internally by the system.
        String projectDescription = automation_.getName(); // User-facing name.
        
        // The project is keyed by the automation UUID, so reassembly first deep-removes everything
        // the previous assembly registered under it.
        if (projects_.projectExists(projectName)) {
            projects_.deepRemoveProject(projectName);
        }
        
        // Ensure that there are no old aggregators lying around that could interfere.
        subscriber_.removeAggregators(id);
        
        project_ = projects_.createProject(projectName, projectDescription);
        
        // HashMap iteration order is unspecified, so nodes are built in no fixed order. Shared
        // topics are therefore created on demand by whichever node reaches them first.
        for (IFMEAutomationNode node : cache_.nodes.values()) {
            // Any exception, including parse errors from node parameters, aborts the whole
            // assembly. It is reported as an Error status carrying the failing node's id, not
            // thrown.
            try {
                switch (node.getType()) {
                    case Trigger:
                        createPublication(node);
                        break;
                    case Sender:
                        createSubscription(node);
                        break;
                    case Scheduler:
                        createSchedule(node, runtimeUserName);
                        break;
                    case Workspace:
                    case Template:
                        // Runs before the subscription is created. Every deployment reference in
                        // the node's parameters must be among the keys available to the assembling
                        // user, otherwise the node fails.
                        ensureResolvableDeploymentParameters(getDeploymentParameterKeys(node.getParameters()));
                        createWorkspaceSubscription(node, userName);
                        break;
                    case Aggregator:
                        createAggregator(node);
                        break;
                    case Topic:
                        createTopicRouter(node);
                        break;
                    case Log:
                        createLogger(node);
                        break;
                    case Filter:
                        createFilter(node);
                        break;
                    case Webhook:
                        createWebhook(node);
                        break;
                    case Manual:
                        createManualTrigger(node);
                        break;
                    case Merge:
                        createMergeGroup(node);
                }
            } catch (Exception e) {
                // Register the partially built project so that it is removed together with its items.
                projects_.addProject(project_);
                projects_.deepRemoveProject(projectName);
                String message = logger_.getMessage(IFMEServerInternalConstants.kResAutomationFailedAtComponent, node.getName(), e.getLocalizedMessage());
                return new FMEAutomationStatus(IFMEAutomationStatus.Type.Error, node.getId(), new String[] { message });
            }
        }
                
        long components = project_.getItems().size();
        long aggregators = subscriber_.getAggregatorCount(id);
        
        // Aggregators are counted separately because they are registered with the notification
        // manager, never as project items. An automation whose nodes created nothing at all is
        // rejected here.
        if (components + aggregators == 0) {
            String message = logger_.getMessage(IFMEServerInternalConstants.kResAutomationNoComponentsFound);
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
        }
        
        // Final operation in normal behavior.
        projects_.addProject(project_);
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddProject, projectDescription);
        logger_.inform(IFMEServerInternalConstants.kResAutomationFinishAssembly, automation_.getName());
        automations_.setAutomationEnabled(id, true);
        // Schedules and publications are created disabled and are only enabled once everything else exists.
        enableSchedulesAndPublications();
        return new FMEAutomationStatus(IFMEAutomationStatus.Type.Enabled);
    }
    
    /**
     * Enable the scheduled and published jobs of the project after everything else has been created.
     * @throws FMEServerException if an api error occurs.
     */
    private void enableSchedulesAndPublications() throws FMEServerException {
        for (IFMEProjectItem item : project_.getItems()) {
            // Only schedules and publications are enabled here. Other item types are active as
            // soon as they are added.
            if (item.getType() == IFMEProjectItem.FMEProjectItemType.SCHEDULE) {
                IFMETask task = scheduler_.getTask(item.getScope(), item.getItemName());
                task.setIsEnabled(true);
                scheduler_.updateTask(task);
            } else if (item.getType() == IFMEProjectItem.FMEProjectItemType.PUBLICATION) {
                IFMEPublication publication = publisher_.getPublication(item.getItemName());
                publisher_.updatePublication(publication);
            }
        }
    }
    
    /**
     * The project name is the automation UUID, so names like "<automation id>-<node or port id>"
     * are unique within and across automations.
     */
    private String getName(UUID nodeId) {
        return project_.getName() + '-' + nodeId;
    }
    
    /**
     * Create a schedule.
     * @param node Scheduler node
     * @param runtimeUserName User to run the scheduled task
     * @throws FMEServerException if the node's parameters are invalid or an api error occurs
     */
    private void createSchedule(IFMEAutomationNode node, String runtimeUserName) throws FMEServerException {
        String category = project_.getName();
        String name = node.getId().toString();
        // Category is the project name and the task name is the node id, the same pair that
        // addSchedule and enableSchedulesAndPublications look up.
        IFMETaskConfig taskConfig = createTaskConfig(node, category, name, runtimeUserName);
        // The trigger is parsed even when createTaskConfig returns null, so invalid trigger
        // parameters fail the node whether or not it is connected.
        IFMETrigger trigger = createTrigger(node);
        boolean isEnabled = false; // Enabled later
        Map<String, String> directives = null;
        
        // null means the trigger port has no links, and no task is scheduled.
        if (taskConfig == null) {
            return;
        }
        
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddSchedule);
        // Created disabled; enableSchedulesAndPublications turns it on once assembly has
        // succeeded.
        IFMETask task = scheduler_.createTask(taskConfig, trigger, isEnabled, false, directives);
        addSchedule(category, name, task);
        project_.addItem(IFMEProjectItem.FMEProjectItemType.SCHEDULE, category, name);
    }

    private void addSchedule(String category, String name, IFMETask task)
            throws FMEServerException {
        if (scheduler_.taskExists(category, name)) {
            scheduler_.updateTask(task);
        } else {
            scheduler_.scheduleTask(task);
        }
    }
    
    /**
     * Create the configuration associated with a scheduled task.
     * @param node Must be a Scheduler node
     * @return The configuration, or {@code null} if the trigger port leads nowhere
     * @throws FMEServerException if the node's parameters are invalid
     */
    private IFMETaskConfig createTaskConfig(IFMEAutomationNode node, String category, String nodeName,
            String runtimeUserName) throws FMEServerException {
        String description = node.getName();
        
        List<String> topics = createUpdateSchemaAggregator(node.getName(), node.getId(), getTriggerPort(node));
        // An unconnected trigger port leaves nothing to notify, so no config is built.
        if (topics.isEmpty()) {
            return null;
        }
        return scheduler_.createNotificationTaskConfig(category, nodeName, description, topics, automation_.getLoggingMode(), automation_.getName(), runtimeUserName);
    }
    
    /**
     * Create a schedule trigger
     * @param node Must be a Scheduler node
     * @throws FMEServerException if the node's parameters are invalid
     */
    private IFMETrigger createTrigger(IFMEAutomationNode node) throws FMEServerException {
        // Both bounds are optional; a missing parameter is passed on as null.
        Date startTime = FormattedDate.parseDateInput(getOptionalNodeParameter(node, "startTime"));
        Date endTime = FormattedDate.parseDateInput(getOptionalNodeParameter(node, "endTime"));
        String type = getNodeParameter(node, "type", IFMEServerInternalConstants.kResAutomationMissingScheduleType);
        
        switch (type) {
            case "cron":
                String cronExpression = getNodeParameter(node, "cronExpression", IFMEServerInternalConstants.kResAutomationMissingCronExpression);
                return scheduler_.createCronTrigger(startTime, endTime, cronExpression);
            case "basicCron":
                // basicCron reads the same "cronExpression" parameter as cron, only the trigger
                // factory differs.
                String basicCronExpression = getNodeParameter(node, "cronExpression", IFMEServerInternalConstants.kResAutomationMissingCronExpression);
                return scheduler_.createBasicCronTrigger(startTime, endTime, basicCronExpression);
            case "date":
                // Date interval trigger
                IFMEDateIntervalTrigger.IntervalUnit intervalUnit = IFMEDateIntervalTrigger.IntervalUnit.valueOf(getNodeParameter(node, "intervalUnit", IFMEServerInternalConstants.kResAutomationMissingIntervalParameters));
                int repeatInterval = Integer.parseInt(getNodeParameter(node, "repeatInterval", IFMEServerInternalConstants.kResAutomationMissingIntervalParameters));
                return scheduler_.createDateIntervalTrigger(startTime, endTime, intervalUnit, repeatInterval);
            default:
                String message = logger_.getMessage(IFMEServerInternalConstants.kResAutomationUnknownScheduleType, type);
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
        }
    }
    
    /**
     * Create a notification subscription (i.e. listen for events published to topics).
     * @param node Must be a Sender node
     * @throws FMEServerException if automation links form an invalid configuration
     */
    private void createSubscription(IFMEAutomationNode node) throws FMEServerException {
        String subscriptionName = getName(node.getId());
        String subscriberName = getNodeParameter(node, "subscriber", IFMEServerInternalConstants.kResAutomationMissingActionType);
        List<String> assignedTopics = getTopics(getPortWithName(node, "input"));
        
        // An unconnected input port means nothing can reach this sender, so it is skipped. Success
        // and failure ports are optional here.
        if (assignedTopics.isEmpty()) {
            return;
        }
        
        List<String> successTopics = createUpdateSchemaAggregator(node.getName(), node.getId(), getOptionalPortWithName(node, "success"));
        List<String> failureTopics = createUpdateSchemaAggregator(node.getName(), node.getId(), getOptionalPortWithName(node, "failure"));
        
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddSubscription, subscriberName);
        
        IFMESubscription subscription = subscriber_.createSubscription(subscriptionName, subscriberName, assignedTopics);
        subscription.setAsAutomationComponent(automation_, node, cache_.automationParameters, cache_.deploymentParams);
        
        subscription.setTopicsToNotifyOnSuccess(successTopics);
        subscription.setTopicsToNotifyOnFailure(failureTopics);
        
        node.getParameters().forEach((name, value) -> getSubscriptionParameterCategory(name)
                .ifPresent(category -> subscription.getPropertyAccessor().setProperty(category, name, value)));
        node.getRetryPolicy().ifPresent(retryPolicy ->
                retryPolicy.toMap().forEach((name, value) ->
                        subscription.getPropertyAccessor().setProperty("RETRY_POLICY_CATEGORY", name, value)
                )
        );
        addSubscription(subscriptionName, subscription);
        project_.addItem(IFMEProjectItem.FMEProjectItemType.SUBSCRIPTION, "", subscriptionName);
    }
    
    /**
     * Create a server subscription.
     * 
     * <p>The subscription is tested and the repository permissions are checked
     * before the subscription is added, so that errors are reported as early as possible.<p>
     * 
     * @param node Must be a Workspace or Template node
     * @param user User to run the automation
     * @throws FMEServerException if the subscription is invalid or an api error occurs
     */
    private void createWorkspaceSubscription(IFMEAutomationNode node, String user) throws FMEServerException {
        String nodeName = node.getName();
        String subscriptionName = getName(node.getId());
        String subscriberName = "workspace";
        // The input port is required, and the node is skipped when it has no incoming links.
        List<String> assignedTopics = getTopics(getPortWithName(node, "input"));
        
        if (assignedTopics.isEmpty()) {
            return;
        }
        
        IFMESubscription subscription = subscriber_.createSubscription(subscriptionName, subscriberName, assignedTopics);
        subscription.setAsAutomationComponent(automation_, node, cache_.automationParameters, cache_.deploymentParams);
        
        String workspace = node.getParameters().get("WORKSPACE");
        
        switch (node.getType()) {
            case Template:
                logger_.inform(IFMEServerInternalConstants.kResAutomationAddTemplateWorkspaceSubscription, workspace);
                break;
            default:
                logger_.inform(IFMEServerInternalConstants.kResAutomationAddWorkspaceSubscription, workspace);
                break;
        }
        
        // Unlike a Sender node, a workspace node must have both success and failure ports, or the
        // lookup throws.
        List<String> successTopics = createUpdateSchemaAggregator(nodeName, node.getId(), getPortWithName(node, "success"));
        List<String> failureTopics = createUpdateSchemaAggregator(nodeName, node.getId(), getPortWithName(node, "failure"));
        
        List<IFMEAutomationPort> contentRouterPorts = getContentRouterPorts(node);
        for (IFMEAutomationPort contentRouterPort : contentRouterPorts) {
        	// Content router ports get a topic name derived from the automation and port ids, not
        	// a random one. The returned topics are not needed because the subscription is not
        	// told about them.
        	String inputTopic = AutomationAssemblerResources.getContentRouterInputTopic(automation_.getId(), contentRouterPort.getId());
        	createUpdateSchemaAggregator(nodeName, node.getId(), inputTopic, contentRouterPort);
        }
        
        subscription.setTopicsToNotifyOnSuccess(successTopics);
        subscription.setTopicsToNotifyOnFailure(failureTopics);
        
        IFMEPropertyAccessor properties = subscription.getPropertyAccessor();
        node.getParameters().forEach((name, value) ->
                properties.setProperty(getWorkspaceSubscriptionParameterCategory(name), name, value)
        );
        node.getRetryPolicy().ifPresent(retryPolicy ->
                retryPolicy.toMap().forEach((name, value) ->
                        properties.setProperty("RETRY_POLICY_CATEGORY", name, value)
                )
        );
        
        // Set properties to be passed to the repository as parameters
        properties.setProperty("FMEPUBPARAMDATA", "FME_SECURITY_USER", user);
        properties.setProperty("FMEPUBPARAMDATA", "FME_AUTOMATION_ID", automation_.getId().toString());
        properties.setProperty("FMEPUBPARAMDATA", "FME_AUTOMATION_NAME", automation_.getName());
        properties.setProperty("FMEPUBPARAMDATA", "FME_AUTOMATION_NODE_ID", node.getId().toString());
        properties.setProperty("FMEPUBPARAMDATA", "FME_AUTOMATION_LOGGING_MODE", automation_.getLoggingMode().toString());
        
        // Testing happens before the permission check and before the subscription is stored, so an
        // invalid configuration fails without being added.
        testSubscription(subscription);
        
        // If the repository parameter is a variable, don't check it, since at this point,
        // it is unknown what the value could be. But if it is a fixed value, then
        // ensure that the user has EXECUTE permissions over the chosen repository.
        String repository = node.getParameters().get("REPOSITORY");
        // Only a fixed repository value can be checked now. A value resolved later is checked only
        // when it is known.
        if (FMENotificationManager.hasFixedValue(subscription, repository)) {
            ensureRepositoryExecutePermissions(repository, user);
        }
        
        addSubscription(subscriptionName, subscription);
        project_.addItem(IFMEProjectItem.FMEProjectItemType.SUBSCRIPTION, "", subscriptionName);
    }
    
    private void addSubscription(String subscriptionName, IFMESubscription subscription)
            throws FMEServerException {
        if (subscriber_.subscriptionExists(subscriptionName)) {
            subscriber_.updateSubscription(subscription);
        } else {
            subscriber_.addSubscription(subscription);
        }
    }
    
    /**
     * Get the subscription parameter category
     * in which a given parameter name belongs.
     * @param name A name of a parameter, typically from a subscriber
     * @return a category name or {@link Optional#empty()}
     */
    static Optional<String> getSubscriptionParameterCategory(String name) {
        switch (name) {
        case "subscriber":
            // The "subscriber" parameter names the subscriber itself rather than being stored as a
            // property.
            return Optional.empty(); // Handled separately
        default:
            return Optional.of("FMESUBSCRIBERDATA");
        }
    }
    
    /**
     * @param name The name of a key-value property in a {@link IFMESubscription}.
     * @return The category of the {@code name} key-value pair.
     */
    private static String getWorkspaceSubscriptionParameterCategory(String name) {
        switch (name) {
        case "WORKSPACE":
        case "REPOSITORY":
        case "PUBLISHED_READER_OVERRIDE":
        case "PUBLISHED_WRITER_FOR_NOTIFICATION":
        case "SKIP_IF_JOB_IS_RUNNING":
            return "FMESUBSCRIBERDATA";
        case "FME_DEBUG":
            return "FMEDIRECTIVES";
        case "priority":
        case "tag":
        case "ttc":
        case "ttl":
        case "rtc":
            return "FMETMDIRECTIVES";
        // Any name not listed is passed as a published parameter.
        default:
            return "FMEPUBPARAMDATA";
        }
    }
    
    /**
     * Ensure that {@code user} is permitted to execute items in a specific repository
     * @param repository The name of a repository
     * @param user The user to check
     * @throws FMEServerException If a specific API call fails or {@code user} lacks permissions
     */
    private void ensureRepositoryExecutePermissions(String repository, String user) throws FMEServerException {
        Map<String, String> directives = new HashMap<>();
        directives.put("PERMISSION_TYPE", "RESOURCE");
        directives.put("CATEGORY", "Repositories");
        directives.put("RESOURCE_NAME", repository);
        directives.put("USER", user);
        
        if (!security_.isPermitted("REPOSITORY_EXECUTE", directives)) {
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    logger_.getMessage(IFMEServerInternalConstants.kResAutomationMissingExecutePermissions, repository));
        }
    }
    
    private void ensureResolvableDeploymentParameters(List<String> deploymentParameterKeys) throws FMEServerException {
        for (String key : deploymentParameterKeys) {
            if (!cache_.deploymentParams.containsKey(key)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        logger_.getMessage(IFMEServerInternalConstants.kResAutomationMissingDeploymentParameterReadPermissions, key));
            }
        }
    }
    
    /**
     * Create an aggregator for a given port.
     * 
     * @param nodeName Name of the node, used in the topic description
     * @param nodeId Id of the node containing the port
     * @param port May be missing, in which case, the returned {@link List} will be empty
     * @return The topics that should listen for events that would trigger {@code port}
     * @throws FMEServerException if an error occurs while assigning the aggregator
     * @see #createUpdateSchemaAggregator(Map, List, List)
     */
    private List<String> createUpdateSchemaAggregator(String nodeName, UUID nodeId, Optional<IFMEAutomationPort> port)
            throws FMEServerException {
        return port.isPresent()
                ? createUpdateSchemaAggregator(nodeName, nodeId, port.get())
                : Collections.emptyList();
    }
    
    /**
     * Create an aggregator for a given port.
     * @param nodeName Name of the node, used in the topic description
     * @param nodeId Id of the node containing the port
     * @param port Port associated with a node
     * @return The topics that should listen for events that would trigger {@code port}
     * @throws FMEServerException if an error occurs while assigning the aggregator
     * @see #createUpdateSchemaAggregator(Map, List, List)
     */
    private List<String> createUpdateSchemaAggregator(String nodeName, UUID nodeId, IFMEAutomationPort port)
            throws FMEServerException {
        // A fresh random name per call, so each port gets its own internal input topic.
        String inputTopic = UUID.randomUUID().toString();
        return createUpdateSchemaAggregator(nodeName, nodeId, inputTopic, port);
    }
    
    /**
     * Create an aggregator for a given port.
     * @param nodeName Name of the node, used in the topic description
     * @param nodeId Id of the node containing the port
     * @param inputTopic Id of the internal topic where the substituted events are published to
     * @param port Port associated with a node
     * @return The topics that should listen for events that would trigger {@code port}
     * @throws FMEServerException if an error occurs while assigning the aggregator
     * @see #createUpdateSchemaAggregator(Map, List, List)
     */
	private List<String> createUpdateSchemaAggregator(String nodeName, UUID nodeId, String inputTopic, IFMEAutomationPort port)
                throws FMEServerException {
        // Without event attributes no aggregator is needed, and the component publishes straight
        // to the port's topics. Otherwise the component publishes to inputTopic, and an aggregator
        // substitutes attributes before forwarding to the port's topics. That is why inputTopic,
        // not the port's topics, is returned.
        if (port.getEventAttributes().isEmpty()) {
            return getTopics(port);
        }

        String topicDescription = nodeName + "-updateSchemaAggregator";
        createTopic(inputTopic, topicDescription, nodeId, port.getId());
        Map<String, String> eventAttributes = port.getEventAttributes();
        List<String> inputTopics = Collections.singletonList(inputTopic);
        List<String> outputTopics = getTopics(port);
        // An unconnected port yields an empty list, and no aggregator is added. The input topic
        // created above stays registered as a project item.
        if (outputTopics.isEmpty()) {
            return outputTopics;
        }

        createUpdateSchemaAggregator(eventAttributes, inputTopics, outputTopics);

        return inputTopics;
    }

    /**
     * Create an aggregator that routes notifications from {@code inputTopics}
     * to {@code outputTopics} and substitutes attributes in the event data.
     * @param eventAttributes Attribute substitutions
     * @param inputTopics Source topics
     * @param outputTopics Destination topics
     * @throws FMEServerException if an error occurs while assigning the aggregator
     */
    private void createUpdateSchemaAggregator(Map<String, String> eventAttributes, List<String> inputTopics, List<String> outputTopics)
            throws FMEServerException {
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddUpdateSchemaAggregator);

        UUID aggregatorId = UUID.randomUUID();
        // Ignore "{attribute}".
        eventAttributes = eventAttributes.entrySet().stream()
                .filter(entry -> !isIdentitySubstitution(entry.getKey(), entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // deploymentParams and the logging mode are passed to the aggregator with the
        // substitutions.
        subscriber_.addAggregator(FMEAggregator.createRouterWithSubstitution(
                aggregatorId, inputTopics, outputTopics, automation_.getId(), automation_.getName(), eventAttributes, cache_.deploymentParams, automation_.getLoggingMode()));
    }

    /**
     * @param key The name of an attribute
     * @param value A value that {@code key} might take on
     * @return {@code true}
     * if replacing the value of {@code key} is an identity operation.
     */
    private static boolean isIdentitySubstitution(String key, String value) {
        return value.equals("{" + key + "}");
    }
    
    /**
     * Test a subscription to ensure that it is valid.
     * 
     * @throws FMEServerException if testing fails
     */
    private void testSubscription(IFMESubscription subscription) throws FMEServerException {
        IFMESubscriptionStatus status = subscriber_.testSubscription(subscription);
        if (!status.isSuccess()) {
            String message = status.getStatusMsg();
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
        }
    }
    
    /**
     * Get the trigger port of a node. This is the "success" port if the node has one,
     * otherwise the "output" port.
     *
     * @param node Automation node associated with the trigger port
     * @return Port associated with a node
     * @throws FMEServerException If the trigger port doesn't exist
     */
    private IFMEAutomationPort getTriggerPort(IFMEAutomationNode node) throws FMEServerException {

        Optional<IFMEAutomationPort> port = getOptionalTriggerPort(node);

        if (port.isPresent()) {
            return port.get();
        }

        // The message names "success" even when neither "success" nor "output" was found.
        String message = logger_.getMessage(IFMEServerInternalConstants.kResAutomationMissingPortName, node.getName(), "success");
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
    }

    /**
     * Get the optional trigger port of a node. This is the "success" port if the node has one,
     * otherwise the "output" port.
     *
     * @param node Automation node associated with the optional trigger port
     * @return Port associated with a node
     */
    private static Optional<IFMEAutomationPort> getOptionalTriggerPort(IFMEAutomationNode node) {

        // "success" takes precedence over "output" when a node has both.
        Optional<IFMEAutomationPort> successPort = getOptionalPortWithName(node, "success");
        if (successPort.isPresent()) {
            return successPort;
        }

        return getOptionalPortWithName(node, "output");
    }

    /**
     * Create a notification publication (i.e. publish events to a topic or topics)
     * @param node Must be a Trigger node
     * @throws FMEServerException if the node's parameters are invalid or an api error occurs
     */
    private void createPublication(IFMEAutomationNode node) throws FMEServerException {
        String publicationName = getName(node.getId());
        String publisherName = getNodeParameter(node, "publisher", IFMEServerInternalConstants.kResAutomationMissingTriggerType);
        IFMEAutomationPort outputPort = getTriggerPort(node);
        Optional<IFMEAutomationPort> failurePort = getOptionalPortWithName(node, "failure");

        List<String> assignedTopics = createUpdateSchemaAggregator(node.getName(), node.getId(), outputPort);
        List<String> failureTopics = createUpdateSchemaAggregator(node.getName(), node.getId(), failurePort);

        // A trigger with neither port connected publishes to nothing, so it is skipped.
        if (assignedTopics.isEmpty() && failureTopics.isEmpty()) {
            return;
        }

        logger_.inform(IFMEServerInternalConstants.kResAutomationAddPublication, publisherName);

        IFMEPublication publication = publisher_.createPublication(publicationName, publisherName, assignedTopics);
        publication.setAsAutomationComponent(automation_);
        publication.setTopicsToNotifyOnFailure(failureTopics);

        // Publication parameter values have automation and deployment placeholders substituted
        // before they are stored.
        Function<String, String> substitutor = SubstitutorUtils.createAutomationSubstitutor(
                cache_.automationParameters, cache_.deploymentParams, automation_.getName(),
                automation_.getId());

        node.getParameters().forEach((name, value) ->
                getPublicationParameterCategory(name).ifPresent(category ->
                        publication.getPropertyAccessor().setProperty(category, name, substitutor.apply(value))));

        addPublication(publicationName, publication);
        project_.addItem(IFMEProjectItem.FMEProjectItemType.PUBLICATION, "", publicationName);
    }

    private void addPublication(String publicationName, IFMEPublication publication)
            throws FMEServerException {
        // Publications are removed and re-added rather than updated in place.
        if (publisher_.publicationExists(publicationName)) {
            publisher_.removePublication(publicationName);
        }
        publisher_.addPublication(publication);
    }

    /**
     * Get the publication parameter category
     * in which a given parameter name belongs.
     * @param name A name of a parameter, typically from a publisher
     * @return a category name or {@link Optional#empty()}
     */
    static Optional<String> getPublicationParameterCategory(String name) {

        if ("publisher".equals(name)) {
            // The "publisher" parameter names the publisher itself rather than being stored as a
            // property.
            return Optional.empty(); // Handled separately
        }

        return Optional.of("FMEPUBLISHERDATA");
    }

    /**
     * Route events from the input port's topics to the trigger port's topics through an aggregator.
     *
     * @param node Aggregator node
     * @throws FMEServerException if an error occurs
     */
    private void createAggregator(IFMEAutomationNode node) throws FMEServerException {
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddAggregator);

        UUID aggregatorId = UUID.randomUUID();
        List<String> inputTopics = getTopics(getPortWithName(node, "input"));
        List<String> outputTopics = getTopics(getTriggerPort(node));

        // Input topics come from the upstream ports. Output topics come from the trigger port,
        // which must exist.
        subscriber_.addAggregator(FMEAggregator.createAggregator(aggregatorId, inputTopics, outputTopics,
                automation_.getId(), automation_.getName(), cache_.deploymentParams, automation_.getLoggingMode()));
    }

    /**
     * Add webhook trigger
     *
     * @param webhook Webhook trigger
     *
     * @throws FMEServerException if an error occurs
     */
    private void createWebhook(IFMEAutomationNode webhook) throws FMEServerException {
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddWebhook);
        String topicName = AutomationAssemblerResources.getWebhookInputTopic(automation_.getId(), webhook.getId());
        createInternalTrigger(webhook, topicName);
    }

    /**
     * Add manual trigger component
     *
     * @param manual Manual trigger
     * @throws FMEServerException if an error occurs
     */
    private void createManualTrigger(IFMEAutomationNode manual) throws FMEServerException {
        // The topic name depends only on the automation id, not the node. A second Manual node in
        // the same automation finds the topic already present and is rejected.
        String topicName = AutomationAssemblerResources.getManualInputTopic(automation_.getId());

        if (topics_.topicExists(topicName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    logger_.getMessage(IFMEServerInternalConstants.kResAutomationManualExists));
        }
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddManual);
        createInternalTrigger(manual, topicName);
    }

    private void createInternalTrigger(IFMEAutomationNode trigger, String topicName) throws FMEServerException {
        IFMEAutomationPort port = getTriggerPort(trigger);
        createTopic(topicName, "trigger-source", trigger.getId(), port.getId());
        // The copy keeps removeIf from altering the port's own attribute map. Trigger attributes
        // are left out of the substitutions.
        Map<String, String> eventAttributes = new HashMap<>(port.getEventAttributes());
        List<String> inputTopics = Collections.singletonList(topicName);
        List<String> outputTopics = getTopics(port);
        eventAttributes.keySet().removeIf(FMENotificationManager::isTriggerKey);

        createUpdateSchemaAggregator(eventAttributes, inputTopics, outputTopics);
    }

    /**
     * Create aggregator between external topics and automation topics
     *
     * @param node Topic node
     * @throws FMEServerException if an error occurs
     */
    private void createTopicRouter(IFMEAutomationNode node) throws FMEServerException {

        // A Topic node without an input port reads from external topics. A Topic node with one
        // writes to them.
        if (isTopicSource(node)) {
            createInputTopicRouter(node);
        } else {
            createOutputTopicRouter(node);
        }
    }

    private void createOutputTopicRouter(IFMEAutomationNode node) throws FMEServerException {

        logger_.inform(IFMEServerInternalConstants.kResAutomationAddEventRouterAggregator);

        UUID aggregatorId = UUID.randomUUID();

        List<String> inputTopics = getTopics(getPortWithName(node, "input"));
        List<String> outputTopics = getExternalTopics(node);
        List<String> successTopics = createUpdateSchemaAggregator(node.getName(), node.getId(),
                getOptionalPortWithName(node, "success"));
        List<String> failureTopics = createUpdateSchemaAggregator(node.getName(), node.getId(),
                getOptionalPortWithName(node, "failure"));
        String formattedMessage = getOptionalNodeParameter(node, "formattedMessage");
        boolean shouldParseFormattedMessage = Boolean.parseBoolean(
                getOptionalNodeParameter(node, "shouldParseFormattedMessage"));

        // Success and failure topics may be empty when those optional ports are absent.
        // shouldParseFormattedMessage is false unless the parameter is the string "true", ignoring
        // case.
        subscriber_.addAggregator(FMEAggregator.createRouterWithTopicMessage(aggregatorId, inputTopics, outputTopics,
                successTopics, failureTopics, automation_.getId(), automation_.getName(), formattedMessage,
                shouldParseFormattedMessage, cache_.deploymentParams, automation_.getLoggingMode()));
    }

    private void createInputTopicRouter(IFMEAutomationNode node) throws FMEServerException {

        IFMEAutomationPort port = getTriggerPort(node);
        Map<String, String> eventAttributes = port.getEventAttributes();
        List<String> inputTopics = getExternalTopics(node);
        List<String> outputTopics = getTopics(port);

        createUpdateSchemaAggregator(eventAttributes, inputTopics, outputTopics);
    }

    private static boolean isTopicSource(IFMEAutomationNode node) {
        return node.getType() == IFMEAutomationNode.NodeType.Topic && !getOptionalPortWithName(node, "input").isPresent();
    }

    /**
     * Get the value of the parameter {@code name} from {@link IFMEAutomationNode#getParameters()}.
     * @param name A parameter that {@code node} needs
     * @param msgKey An error message
     * @return The value associated with {@code name}
     * @throws FMEServerException if {@code node} does not specify a value for {@code name}
     */
    private String getNodeParameter(IFMEAutomationNode node, String name, int msgKey) throws FMEServerException {
        // A key that is missing or mapped to null fails the node with the message for msgKey.
        String value = node.getParameters().get(name);
        
        if (value == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, logger_.getMessage(msgKey));
        }
        return value;
    }
    
    /**
     * Get the value of the parameter {@code name} from {@link IFMEAutomationNode#getParameters()}.
     * @param name The name of a potential parameter that {@code node} needs
     * @return The value associated with {@code name}, or {@code null} if none exists
     */
    private String getOptionalNodeParameter(IFMEAutomationNode node, String name) {
        return node.getParameters().get(name);
    }
    
    /**
     * Each topic is also recorded as a project item, so a deep removal of the project removes it,
     * and it gets an event count row for its node and port.
     */
    private void createTopic(String topicName, String topicDescription, UUID nodeId, UUID portId) throws FMEServerException {
        IFMETopic topic = topics_.createTopic(topicName, topicDescription);
        topics_.addTopic(topic);
        automations_.insertAutomationEventCount(automation_.getId(), topicName, nodeId, portId);
        
        project_.addItem(IFMEProjectItem.FMEProjectItemType.TOPIC, "", topicName);
    }
    
    /**
     * Get the port of a node that has a given {@code name}.
     * @param name The name of the port
     * @return The matching {@link IFMEAutomationPort}
     * @throws FMEServerException if {@code name} does not match any port
     */
    private IFMEAutomationPort getPortWithName(IFMEAutomationNode node, String name) throws FMEServerException {

        Optional<IFMEAutomationPort> port = getOptionalPortWithName(node, name);

        if (port.isPresent()) {
            return port.get();
        }

        String message = logger_.getMessage(IFMEServerInternalConstants.kResAutomationMissingPortName, node.getName(), name);
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
    }

    private static Optional<IFMEAutomationPort> getOptionalPortWithName(IFMEAutomationNode node, String name) {
        // The first port with an exactly matching name wins; an absent name gives
        // Optional.empty().
        return node.getPorts().stream().filter(port -> port.getName().equals(name)).findFirst();
    }
    
    private void buildCache(IFMEAutomationCanvas canvas, String user) throws FMEServerException {
        // A new cache per assembly, so nothing from an earlier automation carries over.
        cache_ = new Cache();
        for (IFMEAutomationNode node : canvas.getNodes()) {
            if (!isFunctionalNode(node)) {
                continue;
            }
            cache_.nodes.put(node.getId(), node);
            node.getPorts().forEach((it) -> updatePortCache(it.getId(), it.getName(), node, null));
        }
        // Links are read after all nodes so that isFunctionalLink can see every port of an enabled
        // node. A link touching a disabled, annotation or bookmark node has an unknown end and is
        // dropped.
        for (IFMEAutomationLink link : canvas.getLinks()) {
            if (!isFunctionalLink(link)) {
                continue;
            }
            cache_.links.put(link.getId(), link);
            updatePortCache(link.getFromId(), null, null, link);
            updatePortCache(link.getToId(), null, null, link);
        }
        // Deployment parameter keys depend on the user, so they must be resolved per assembly.
        cache_.automationParameters = canvas.getAutomationParameters();
        cache_.deploymentParams = automations_.getDeploymentParameterKeys(user);
    }
    
    /**
     * @return {@code true} iff {@code node} is enabled and affects
     * the operation of automations.
     */
    private static boolean isFunctionalNode(IFMEAutomationNode node) {
        switch (node.getType()) {
        case Annotation:
        case Bookmark:
            return false;
        case Trigger:
        case Sender:
        case Workspace:
        case Scheduler:
        case Aggregator:
        case Filter:
        case Topic:
        case Log:
        case Webhook:
        case Manual:
        case Template:
        case Merge:
            // Disabled nodes are left out of the cache, so their ports and links take no part in
            // assembly. An unknown type throws rather than being silently skipped.
            return node.getEnabled();
        default:
            throw new IllegalArgumentException("Unrecognized node type");
        }
    }
    
    /**
     * @return {@code true} iff both ends of {@code link} are ports of nodes
     * that were kept in the cache.
     */
    private boolean isFunctionalLink(IFMEAutomationLink link) {
        // A link is kept only when both of its ends are ports already registered by enabled nodes.
        boolean fromIdIsPort = cache_.ports.containsKey(link.getFromId());
        boolean toIdIsPort = cache_.ports.containsKey(link.getToId());
        return fromIdIsPort && toIdIsPort;
    }
    
    /**
     * Null arguments leave the existing field unchanged, so node data and link data can arrive in
     * separate calls for the same port id. Links accumulate; they are never replaced.
     */
    private void updatePortCache(UUID id, String name, IFMEAutomationNode node, IFMEAutomationLink link) {
        Cache.Port port = cache_.ports.computeIfAbsent(id, (k) -> new Cache.Port(id));
        if (name != null) {
            port.name = name;
        }
        if (node != null) {
            port.node = node;
        }
        if (link != null) {
            port.links.add(link);
        }
    }
    
    /**
     * Links reach this only when both ends passed isFunctionalLink, so the port entry exists.
     */
    private IFMEAutomationNode getNodeWithPort(UUID portId) {
        return cache_.ports.get(portId).node;
    }
    
    /**
     * Topics are always keyed by the link's source port, for the node on either end.
     */
    private List<String> getTopicsForLink(IFMEAutomationLink link) throws FMEServerException {
        IFMEAutomationNode fromNode = getNodeWithPort(link.getFromId());
        UUID portId = link.getFromId();
        Cache.Port port = cache_.ports.get(link.getFromId());
        return getTopicsForLink(fromNode, portId, port);
    }

    /**
     * Get the external topics from a topic node.
     *
     * @param topicNode Node associated with external topics
     * @return List of topics associated with a given node
     * @throws FMEServerException If no requested topics
     */
    private List<String> getExternalTopics(IFMEAutomationNode topicNode) throws FMEServerException {
        // The "topic" parameter is JSON array text. An empty array is rejected because the router
        // would have no external topic.
        JSONArray array = new JSONArray(topicNode.getParameters().get("topic"));

        if (array.length() == 0) {
            String message = logger_.getMessage(IFMEServerInternalConstants.kResAutomationMissingTopics, topicNode.getName());
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
        }

        return JsonHelper.toStringList(array);
    }

    /**
     * The topic is named after the upstream port: project name, '-', port id. Every link leaving
     * the same port therefore maps to the same topic. Both the sending and the receiving node call
     * this, in whichever order the node map yields them, so the existence check makes creation
     * happen only once.
     */
    private List<String> getTopicsForLink(IFMEAutomationNode fromNode, UUID portId, Cache.Port port) throws FMEServerException {
        String topicName = getName(portId);
        String topicDescription = fromNode.getName() + '-' + port.name;
        if (!topics_.topicExists(topicName)) {
            switch (fromNode.getType()) {
            case Aggregator:
            case Workspace:
                logger_.inform(IFMEServerInternalConstants.kResAutomationAddTopicFromAction);
                break;
            case Scheduler:
            case Trigger:
            case Topic:
            case Webhook:
                logger_.inform(IFMEServerInternalConstants.kResAutomationAddTopicFromTrigger);
                break;
            default:
                break;
            }
            createTopic(topicName, topicDescription, fromNode.getId(), port.id);
        }
        return Collections.singletonList(topicName);
    }
    
    /**
     * Get a list of unique topics corresponding to {@code port}.
     * @param port the topics associated with a port
     * @return A {@link List} of unique topic names
     * @throws FMEServerException if an error occurs creating a new topic
     */
    private List<String> getTopics(IFMEAutomationPort port) throws FMEServerException {
        
        List<String> topics = new ArrayList<>();
        
        for (IFMEAutomationLink link : cache_.ports.get(port.getId()).links) {
            topics.addAll(getTopicsForLink(link));
        }
        
        // Several links from one output port all yield that port's single topic, so duplicates are
        // dropped. An input port yields one topic per distinct upstream port. A port with no links
        // yields an empty list, which callers treat as "not connected".
        return topics.stream()
                .distinct()
                .collect(Collectors.toList());
    }
    
    /**
     * Log events from the input port's topics and pass them on to the trigger port's topics.
     * @param node Must be a logger node
     * @throws FMEServerException if an error occurs
     */
    private void createLogger(IFMEAutomationNode node) throws FMEServerException {
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddLogger);
        
        UUID aggregatorId = UUID.randomUUID();
        List<String> inputTopics = getTopics(getPortWithName(node, "input"));
        List<String> outputTopics = getTopics(getTriggerPort(node));
        String formattedMessage = getNodeParameter(node, "formattedMessage", IFMEServerInternalConstants.kResAutomationMissingLogMessage);

        // The parameter must be present, but a blank value falls back to "{all}".
        if (StringUtils.isBlank(formattedMessage)) {
            formattedMessage = "{all}";
        }

        subscriber_.addAggregator(FMEAggregator.createLogger(
                aggregatorId, inputTopics, outputTopics, formattedMessage, automation_.getId(), automation_.getName(),
                        cache_.deploymentParams, automation_.getLoggingMode()));
    }

    /**
     * Route events from the input port's topics to the success or failure topics
     * depending on whether they match the filter.
     * @param node Node must be a Filter node
     * @throws FMEServerException if an error occurs
     */
    private void createFilter(IFMEAutomationNode node) throws FMEServerException {
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddFilter);

        UUID aggregatorId = UUID.randomUUID();
        List<String> inputTopics = getTopics(getPortWithName(node, "input"));
        // All three ports are required; a missing one fails the node.
        List<String> successTopics = getTopics(getPortWithName(node, "success"));
        List<String> failureTopics = getTopics(getPortWithName(node, "failure"));
        String key = getNodeParameter(node, "filterKey", IFMEServerInternalConstants.kResAutomationMissingFilterKey);
        String contains = getNodeParameter(node, "contains", IFMEServerInternalConstants.kResAutomationMissingFilterContains);

        subscriber_.addAggregator(FMEAggregator.createFilteringRouter(aggregatorId, inputTopics, successTopics,
                failureTopics, key, contains, automation_.getId(), automation_.getName(),
                cache_.deploymentParams, automation_.getLoggingMode()));
    }

    /**
     * Returns the list of output ports marked as content router ports.
     *
     * @param workspaceNode the workspace node to get the content router ports from.
     * @return the list of content router ports, could be an empty list if no port is defined as such.
     */
    private List<IFMEAutomationPort> getContentRouterPorts(IFMEAutomationNode workspaceNode) {
        // Every port other than success, failure and input counts as a content router port. Ports
        // are matched by exact name.
        return workspaceNode.getPorts().stream()
                .filter(port -> !port.getName().equals("success") && !port.getName().equals("failure") && !port.getName().equals("input"))
                .collect(Collectors.toList());
    }

    /**
     * Sets up an aggregator to support the Merge component.
     * @param node the Merge node.
     * @throws FMEServerException for general errors.
     */
    private void createMergeGroup(IFMEAutomationNode node) throws FMEServerException {
        logger_.inform(IFMEServerInternalConstants.kResAutomationAddMergeGroup);

        UUID aggregatorId = UUID.randomUUID();
        // All six ports are required; a missing one fails the node.
        List<String> input = getTopics(getPortWithName(node, "input"));
        List<String> output = getTopics(getPortWithName(node, "output"));
        List<String> inputForSuccess = getTopics(getPortWithName(node, "input-for-success"));
        List<String> success = getTopics(getPortWithName(node, "success"));
        List<String> inputForFailure = getTopics(getPortWithName(node, "input-for-failure"));
        List<String> failure = getTopics(getPortWithName(node, "failure"));

        subscriber_.addAggregator(FMEAggregator.createMergeGroupAggregator(
                aggregatorId, input, output, success, failure, inputForSuccess, inputForFailure,
                automation_.getId(), automation_.getName(), cache_.deploymentParams, automation_.getLoggingMode()));
    }

    /**
     * Returns the list of deployment parameters to match.
     *
     * @param parameters the parameter list to scan.
     * @return the list of deployment parameters.
     */
    private List<String> getDeploymentParameterKeys(Map<String, String> parameters) {
        // Matches "{deployment.<name>}" and captures "deployment.<name>" without the braces. For
        // example, "{deployment.host}/data" yields "deployment.host". The name stops at the first
        // '}'.
        Pattern pattern = Pattern.compile("\\{(deployment\\.[^}]+)\\}");

        return parameters.values().stream()
                .map(pattern::matcher)
                .flatMap(Matcher::results)
                .map(result -> result.group(1))
                .toList();
    }
}
