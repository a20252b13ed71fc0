package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.FMEAutomationStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationStatus;
import COM.elrolix.fmeserver.api.automation.MessageBuilder;
import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Holds the executor and request results shared by the asynchronous assemble, disassemble,
 * validate and trigger calls.
 */
public class AutomationAssemblerResources {

    private final MessageLogger logger_;
    private final AutomationsLogger automationsLogger_;
    private final ExecutorService executor_;
    private final Map<String, Object> statuses_;

    AutomationAssemblerResources(MessageLogger logger, AutomationsLogger automationsLogger) {
        logger_ = logger;
        automationsLogger_ = automationsLogger;
        // A single worker thread runs every task one at a time in submission order, so a stop
        // submitted after a start runs only after that start has finished.
        executor_ = Executors.newFixedThreadPool(1);
        // Written by the worker thread and read by pollStatusRequest on the caller's thread, so
        // the map must stay thread-safe.
        statuses_ = new ConcurrentHashMap<>();
    }

    /**
     * Assembles and starts a specified automation in a new session.
     * <p>
     * The poll request ID for the status of the asynchronous call
     * is returned. It can be passed to
     * {@link #pollStatusRequest(String)} to get the result once it is ready.
     */
    String startAutomation(UUID id, String user) {
        return assemble(id, user);
    }

    /**
     * Disassembles and stops a specified automation in a new session.
     * <p>
     * The poll request ID for the status of the asynchronous call
     * is returned. It can be passed to
     * {@link #pollStatusRequest(String)} to get the result once it is ready.
     */
    public String stopAutomation(UUID id) {
        return disassemble(id);
    }

    /**
     * Validates the configuration of a subscription component node.
     * <p>
     * The poll request ID for the status of the asynchronous call
     * is returned. It can be passed to
     * {@link #pollStatusRequest(String)} to get the result once it is ready.
     */
    String validateSubscription(IFMEAutomationNode node, Function<String, String> substitutor) {
        // The ID is returned before the task runs, so a poll made too early gets null.
        String requestId = UUID.randomUUID().toString();
        this.executor_.submit(() -> {
            // Any failure in this block, including a non-String "subscriber" parameter, becomes an
            // Error status, so a poll for this ID eventually gets a result.
            try (IFMEServerSession subscriberSession = InternalClient.connect(Configuration.SessionType.Notifier)) {
                IFMENotificationManager subManager = subscriberSession.getNotificationManager();
                String subscriberName = (String) node.getParameters().get("subscriber");
                // The subscription is named after the node ID, so validating the same node again
                // reuses that name.
                String subscriptionName = node.getId().toString();
                IFMESubscription subscription = subManager.createSubscription(subscriptionName,
                        subscriberName, Collections.emptyList());
                subscription.setAsAutomationComponent(node.getType());
                // Only parameters that map to a subscription category are set, and each value goes
                // through the substitutor first.
                node.getParameters().forEach((name, value) -> AutomationAssembler
                        .getSubscriptionParameterCategory(name)
                        .ifPresent(category -> subscription.getPropertyAccessor()
                                .setProperty(category, name, substitutor.apply(value))));
                this.statuses_.put(requestId, new FMEAutomationNodeStatus(subManager.testSubscription(subscription)));
            } catch (Exception exception) {
                this.logger_.error(410129, new Object[]{exception.getLocalizedMessage()});
                this.statuses_.put(requestId, new FMEAutomationNodeStatus(
                        IFMEAutomationNodeStatus.Type.Error, exception.getLocalizedMessage()));
            }
        });
        return requestId;
    }

    /**
     * Triggers a schedule component.
     */
    void triggerSchedule(UUID automationId, UUID nodeId) {
        // Built on the caller's thread; success is written to the automation log, but failures go
        // only to the general log.
        LogCallback automationLogger = createLogCallback(automationId);
        Runnable task = () -> {
            try (IFMEServerSession schedulerSession = InternalClient.connect(Configuration.SessionType.Scheduler)) {
                IFMEScheduleManager schedManager = schedulerSession.getScheduleManager();
                // The schedule is addressed by the automation and node IDs as strings; no status
                // is recorded, so the caller cannot poll for the outcome.
                schedManager.triggerSchedule(automationId.toString(), nodeId.toString());
                automationLogger.inform(410160, new Object[0]);
            } catch (Exception exception) {
                logger_.error(410144, new Object[]{exception.getLocalizedMessage()});
            }
        };
        this.executor_.submit(task);
    }

    /**
     * Triggers a content router startpoint component.
     */
    void triggerContentRouter(UUID automationId, UUID portId, String routeName, String routeContent) {
        // These two steps run on the caller's thread, so a missing or non-numeric "job.id" throws
        // to the caller instead of being logged.
        Map<String, String> content = FMENotificationManager.createRouteMessage(routeName, routeContent);
        int jobId = Integer.parseInt(content.get("job.id"));
        LogCallback automationLogger = this.createLogCallback(automationId);
        executor_.submit(() -> {
            try (IFMEServerSession jobs = InternalClient.connect(Configuration.SessionType.Core);
                 IFMEServerSession notifications = InternalClient.connect(Configuration.SessionType.Notifier)) {
                IFMENotificationManager notificationManager = notifications.getNotificationManager();
                // Publishes to the aggregator topic when it exists, otherwise straight to the
                // router's own topic.
                List<String> topics = Collections.singletonList(getContentRouterTopic(automationId, portId, notificationManager));
                // The message combines the original job's input notification with the new route
                // content.
                Map<String, String> original = jobs.getTransformationManager().getJob(jobId)
                        .getInputNotification();
                Map<String, String> message = MessageBuilder.create("route")
                        .addOriginal(original).addContent(content).build();
                IFMENotification notification = new FMENotification(topics, message);
                notificationManager.publishNotification(notification);
            } catch (Exception exception) {
                automationLogger.error(410144, new Object[]{exception.getLocalizedMessage()});
            }
        });
    }

    /**
     * Triggers a webhook startpoint component for a given automation.
     */
    void triggerWebhook(UUID id, UUID webhookId, Map<String, String> message) {
        trigger(id, "webhook", getWebhookInputTopic(id, webhookId), message);
    }

    /**
     * Triggers a manual startpoint for a given automation.
     */
    void triggerManual(UUID id, Map<String, String> message) {
        trigger(id, "manual", getManualInputTopic(id), message);
    }

    /**
     * Triggers a startpoint with the given notification topic.
     */
    private void trigger(UUID id, String type, String inputTopic, Map<String, String> message) {
        LogCallback automationLogger = this.createLogCallback(id);
        // The message map is read later on the worker thread, so the caller should not change it
        // after this call.
        executor_.submit(() -> {
            try (IFMEServerSession notifications = InternalClient.connect(Configuration.SessionType.Notifier)) {
                // Adds source and time keys for the given trigger type before the notification is
                // built.
                FMENotificationManager.ensureSourceAndTimeKeys(message, type);
                IFMENotificationManager notifier = notifications.getNotificationManager();
                IFMENotification notification = notifier
                        .createNotification(Collections.singletonList(inputTopic), message);
                notifier.publishNotification(notification);
                automationLogger.inform(410160, new Object[0]);
            } catch (Exception exception) {
                automationLogger.error(410144, new Object[]{exception.getLocalizedMessage()});
            }
        });
    }

    /**
     * Validates the configuration of a publication componment node.
     * <p>
     * The poll request ID for the status of the asynchronous call
     * is returned. It can be passed to
     * {@link #pollStatusRequest(String)} to get the result once it is ready.
     */
    String validatePublication(IFMEAutomationNode node, Function<String, String> substitutor) {
        String requestId = UUID.randomUUID().toString();
        this.executor_.submit(() -> {
            try (IFMEServerSession publisherSession = InternalClient.connect(Configuration.SessionType.Relayer)) {
                IFMERelayManager pubManager = publisherSession.getRelayManager();
                String publisherName = (String) node.getParameters().get("publisher");
                String publicationName = node.getId().toString();
                IFMEPublication publication = pubManager.createPublication(publicationName,
                        publisherName, Collections.emptyList());
                // Only parameters that map to a publication category are set, and each value goes
                // through the substitutor first.
                node.getParameters().forEach((name, value) -> AutomationAssembler
                        .getPublicationParameterCategory(name)
                        .ifPresent(category -> publication.getPropertyAccessor()
                                .setProperty(category, name, substitutor.apply(value))));
                // Any failure, including a non-String "publisher" parameter, is stored as an Error
                // status instead of being lost in the executor.
                this.statuses_.put(requestId, new FMEAutomationNodeStatus(pubManager.testPublication(publication)));
            } catch (Exception exception) {
                this.logger_.error(410129, new Object[]{exception.getLocalizedMessage()});
                this.statuses_.put(requestId, new FMEAutomationNodeStatus(
                        IFMEAutomationNodeStatus.Type.Error, exception.getLocalizedMessage()));
            }
        });
        return requestId;
    }

    /**
     * Creates an automation log callback.
     */
    private LogCallback createLogCallback(UUID automationId) {
        // Entries go to the general logger and are also appended to this automation's own log.
        return new LogCallback(logger_, entry -> automationsLogger_.append(entry, automationId));
    }

    /**
     * Assembles and enables a connected set of automation components.
     *
     * @param user the user name
     * @param id   the automation ID
     * @return the poll request ID.
     */
    private String assemble(UUID id, String user) {
        String requestId = UUID.randomUUID().toString();
        Runnable task = () -> {
            // Created inside the task, so assembly failures appear in the automation's own log.
            LogCallback logger = createLogCallback(id);
            try (IFMEServerSession core = InternalClient.connect(Configuration.SessionType.Core);
                 IFMEServerSession scheduler = InternalClient.connect(Configuration.SessionType.Scheduler);
                 IFMEServerSession subscriber = InternalClient.connect(Configuration.SessionType.Notifier);
                 IFMEServerSession publisher = InternalClient.connect(Configuration.SessionType.Relayer)) {
                // The subscriber session supplies both notification manager arguments.
                AutomationAssembler assembler = new AutomationAssembler(
                        core.getAutomationManager(), scheduler.getScheduleManager(),
                        subscriber.getNotificationManager(), subscriber.getNotificationManager(),
                        publisher.getRelayManager(), core.getProjectManager(),
                        core.getSecurityManager(), logger);
                assembler.assemble(id, user);
                // Enabled is recorded only after assemble returns without throwing.
                this.statuses_.put(requestId, new FMEAutomationStatus(IFMEAutomationStatus.Type.Enabled, new String[0]));
            } catch (Exception exception) {
                logger.error(410112, new Object[]{exception.getLocalizedMessage()});
                // The error list holds the exception's localized message, which may be null.
                this.statuses_.put(requestId, new FMEAutomationStatus(
                        IFMEAutomationStatus.Type.Error, new String[]{exception.getLocalizedMessage()}));
            }
        };
        this.executor_.submit(task);
        return requestId;
    }

    /**
     * Disables and disassembles a connected set of automation components.
     *
     * @param id the automation ID
     * @return the poll request ID.
     */
    private String disassemble(UUID id) {
        String requestId = UUID.randomUUID().toString();
        Runnable task = () -> {
            try (IFMEServerSession core = InternalClient.connect(Configuration.SessionType.Core);
                 IFMEServerSession subscriber = InternalClient.connect(Configuration.SessionType.Notifier)) {
                AutomationDisassembler disassembler = new AutomationDisassembler(
                        core.getAutomationManager(), core.getProjectManager(), subscriber.getNotificationManager());
                disassembler.disassemble(id);
                this.statuses_.put(requestId, new FMEAutomationStatus(IFMEAutomationStatus.Type.Disabled, new String[0]));
            } catch (Exception exception) {
                // Failures are logged to the general log only, not the automation's log.
                this.logger_.error(410113, new Object[]{exception.getLocalizedMessage()});
                this.statuses_.put(requestId, new FMEAutomationStatus(
                        IFMEAutomationStatus.Type.Error, new String[]{exception.getLocalizedMessage()}));
            }
        };
        this.executor_.submit(task);
        return requestId;
    }

    /**
     * Check the status of a pending request.
     * If the request was complete, the response is returned. Otherwise, null is returned.
     * An IFMEAutomationNodeStatus is returned for a node validation request, and an
     * IFMEAutomationStatus for automation enabled/disabled requests.
     */
    Object pollStatusRequest(String requestId) {
        // Removing makes each result readable once: a second poll, an unknown ID and a pending
        // request all return null. Results that are never polled stay in the map.
        return this.statuses_.remove(requestId);
    }

    /**
     * Gets the output topic of a content router startpoint component,
     * depending on whether the transactional aggregator exists or not.
     */
    private static String getContentRouterTopic(UUID automationId, UUID portId,
                                                IFMENotificationManager notificationManager)
            throws FMEServerException {
        String inputTopic = getContentRouterInputTopic(automationId, portId);
        String outputTopic = getContentRouterOutputTopic(automationId, portId);
        // The aggregator topic exists only for some content routers, so its presence decides the
        // route.
        return notificationManager.topicExists(inputTopic) ? inputTopic : outputTopic;
    }

    /**
     * Gets the topic to output to the transactional aggregator of a content router
     * startpoint connector. Used when the aggregator exists.
     */
    static String getContentRouterInputTopic(UUID automationId, UUID portId) {
        // For example, automation A and port P give "A-P-aggregator".
        return automationId + "-" + portId + "-aggregator";
    }

    /**
     * Gets the input topic for a webhook startpoint in an automation.
     */
    static String getWebhookInputTopic(UUID automationId, UUID webhookId) {
        // The "-webhook" suffix keeps this apart from the content router topic "A-P" when a
        // webhook ID is used in place of a port.
        return automationId + "-" + webhookId + "-webhook";
    }

    /**
     * Gets topic for a manual input in an automation.
     */
    static String getManualInputTopic(UUID automationId) {
        // One manual topic per automation, for example "A-manual-trigger".
        return automationId + "-manual-trigger";
    }

    /**
     * Gets the topic to output to the content router itself.
     */
    private static String getContentRouterOutputTopic(UUID automationId, UUID portId) {
        // For example, automation A and port P give "A-P".
        return automationId + "-" + portId;
    }
}
