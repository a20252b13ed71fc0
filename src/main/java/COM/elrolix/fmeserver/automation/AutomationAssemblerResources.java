/*
 * Runs automation work on one background worker thread: starting and stopping automations, firing
 * schedule, webhook, manual and content-router triggers, and test-running subscription and
 * publication nodes. Each public entry point builds a task, submits it to the shared single-thread
 * executor, and returns at once, often with a fresh random request id. Tasks open their own server
 * sessions and close them when done. When a task finishes it stores its outcome in the status
 * tracker under that id, and callers later collect it through pollStatusRequest. Because the pool
 * has one thread, every task runs in the order it was submitted, and a slow task delays all the
 * ones behind it.
 */
package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.Configuration.SessionType;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.FMEAutomationStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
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
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class AutomationAssemblerResources {
    /**
     * General server logger; failures that have no automation context, such as node validation or
     * disassembly errors, are written only here.
     */
    private final MessageLogger logger_;
    /**
     * Per-automation log that each LogCallback from createLogCallback appends to, tagged with the
     * automation's id, name and logging mode.
     */
    private final AutomationsLogger automationsLogger_;
    /**
     * One fixed worker thread, so assembly, disassembly, triggers and validations never run at the
     * same time and always run in submission order.
     */
    private final ExecutorService executor_;
    /**
     * Holds task results keyed by request id until pollStatusRequest takes them out.
     */
    private final IAutomationStatusTracker statusTracker_;
    private final AutomationManager automations_;

    AutomationAssemblerResources(MessageLogger logger, AutomationsLogger automationsLogger, AutomationManager automations) {
        logger_ = logger;
        automationsLogger_ = automationsLogger;
        automations_ = automations;
        // With a pool size of 1, a start request followed by a trigger for the same automation
        // runs the trigger only after assembly has finished.
        executor_ = Executors.newFixedThreadPool(1);
        statusTracker_ = new AutomationStatusTracker();
    }

    UUID startAutomation(UUID packageId, String packageName, String userName, String runtimeUserName, FMEAutomationLoggingMode loggingMode) {
        return assemble(packageId, packageName, userName, runtimeUserName, loggingMode);
    }

    /**
     * Always returns a request id, but a status is stored under it only when wait is true. With
     * wait false, polling that id never yields a result.
     */
    public UUID stopAutomation(UUID packageId, boolean wait) {
        return disassemble(packageId, wait);
    }

    /**
     * Test-runs a subscription node off the caller's thread and returns the id under which its
     * status, either the test result or an Error, is stored.
     */
    UUID validateSubscription(IFMEAutomationNode node, Function<String, String> substitutorCallback) {
        UUID requestId = UUID.randomUUID();

        executor_.submit(() -> {
            try (IFMEServerSession subscriberSession = InternalClient.connect(SessionType.Notifier)) {
                IFMENotificationManager subManager = subscriberSession.getNotificationManager();
                // Takes the subscriber from the node's "subscriber" parameter and names the
                // subscription after the node id, so each node tests under its own name.
                String subscriberName = node.getParameters().get("subscriber");
                String subscriptionName = node.getId().toString();
                IFMESubscription subscription = subManager.createSubscription(subscriptionName, subscriberName, Collections.emptyList());
                subscription.setAsAutomationComponent(node.getType());
                // Copies only the parameters that AutomationAssembler assigns to a category. Each
                // value goes through substitutorCallback first, so placeholders are resolved
                // before the test.
                node.getParameters().forEach((name, value) -> {
                    Optional<String> category = AutomationAssembler.getSubscriptionParameterCategory(name);
                    category.ifPresent(s -> subscription.getPropertyAccessor().setProperty(s, name, substitutorCallback.apply(value)));
                });
                statusTracker_.put(requestId, new FMEAutomationNodeStatus(subManager.testSubscription(subscription)));
            } catch (Exception e) {
                logger_.error(IFMEServerInternalConstants.kResAutomationNodeValidationFailed, e.getLocalizedMessage());
                // Even on failure a status is stored, so a caller polling this id gets an Error
                // result that carries the exception message.
                statusTracker_.put(requestId, new FMEAutomationNodeStatus(IFMEAutomationNodeStatus.Type.Error, e.getLocalizedMessage()));
            }
        });

        return requestId;
    }

    /**
     * Fire-and-forget: no request id is returned. A failure goes only to the server log, while
     * success goes to the automation's own log.
     */
    void triggerSchedule(UUID packageId, String packageName, FMEAutomationLoggingMode loggingMode, UUID scheduleId, String runtimeUserName, UUID runtimeUserId) {
        // The log callback is built on the caller's thread and captured by the task, so its
        // automation id, name and mode are fixed at submission.
        LogCallback automationLogger = createLogCallback(packageId, packageName, loggingMode);
        Runnable task = () -> {
            try (IFMEServerSession schedulerSession = InternalClient.connect(SessionType.Scheduler)) {
                IFMEScheduleManager schedManager = schedulerSession.getScheduleManager();
                schedManager.triggerSchedule(packageId.toString(), scheduleId.toString(), runtimeUserName, runtimeUserId);
                automationLogger.inform(IFMEServerInternalConstants.kResAutomationTriggerSuccessful);
            } catch (Exception e) {
                logger_.error(IFMEServerInternalConstants.kResAutomationTriggerFailed, e.getLocalizedMessage());
            }
        };

        executor_.submit(task);
    }

    /**
     * Publishes a content-router notification built from the job. awaitCompletion decides when the
     * request id gets its tracker entry: right away when false, or only after the publish ends,
     * whether it succeeded or failed, when true.
     */
    UUID triggerContentRouter(UUID automationId, String automationName, FMEAutomationLoggingMode loggingMode, UUID routerId, Map<String, String> content, IFMEJob job, boolean awaitCompletion) {
        LogCallback automationLogger = createLogCallback(automationId, automationName, loggingMode);
        UUID requestId = UUID.randomUUID();

        executor_.submit(() -> {
            try (IFMEServerSession notifications = InternalClient.connect(SessionType.Notifier)) {
                AutomationNotification notification = createContentRouterNotification(automationId, routerId, content, job);
                IFMENotificationManager notificationManager = notifications.getNotificationManager();
                notificationManager.publishNotification(new FMENotification(notification.getTopicNames(), notification.getMessage(), notification.getEventId(), notification.getCorrelationId(), notification.getCorrelationIds()), awaitCompletion);
            } catch (Exception e) {
                automationLogger.error(IFMEServerInternalConstants.kResAutomationTriggerFailed, e.getLocalizedMessage());
            } finally {
                // Runs in finally so a waiting caller is still released after a failed publish.
                // The failure itself is only logged, not stored as a status.
                if (awaitCompletion) {
                    statusTracker_.put(requestId);
                }
            }
        });

        // Without awaiting, the entry is stored before the task may even have started, so polling
        // says nothing about whether the publish worked.
        if (!awaitCompletion) {
            statusTracker_.put(requestId);
        }

        return requestId;
    }

    /**
     * Webhook triggers record no runtime user. The input topic has the form
     * "<automationId>-<webhookId>-webhook".
     */
    void triggerWebhook(UUID automationId, String automationName, FMEAutomationLoggingMode loggingMode, UUID webhookId, Map<String, String> content) {
        trigger(automationId, automationName, loggingMode, null, "webhook", getWebhookInputTopic(automationId, webhookId), content);
    }

    /**
     * Adds the manual user to the caller's content map on the caller's thread before the task
     * runs, so the map must be mutable.
     */
    void triggerManual(UUID automationId, String automationName, FMEAutomationLoggingMode loggingMode, Map<String, String> content, String runtimeUserName) {
        addManualRuntimeUserInfo(content, runtimeUserName);
        trigger(automationId, automationName, loggingMode, runtimeUserName, "manual", getManualInputTopic(automationId), content);
    }

    /**
     * App-launched manual trigger. It publishes to the same manual input topic as triggerManual
     * but adds app identity keys instead of manual.user.
     */
    void triggerManualApp(UUID automationId, String automationName, FMEAutomationLoggingMode loggingMode, UUID automationAppId, String automationAppName, String runtimeUserName,  Map<String, String> content) {
        addAutomationAppAndRuntimeUserInfo(content, automationAppId, automationAppName, runtimeUserName);
        trigger(automationId, automationName, loggingMode, runtimeUserName, "manual", getManualInputTopic(automationId), content);
    }

    /**
     * Shared body of the webhook and manual triggers. The content map is handed to the
     * notification manager with the trigger label ("webhook" or "manual"), then published to the
     * single input topic.
     */
    private void trigger(UUID automationId, String automationName, FMEAutomationLoggingMode loggingMode, String runtimeUserName, String trigger, String inputTopic, Map<String, String> content) {
        LogCallback automationLogger = createLogCallback(automationId, automationName, loggingMode);
        executor_.submit(() -> {
            try (IFMEServerSession notifications = InternalClient.connect(SessionType.Notifier)) {
                FMENotificationManager.ensureSourceAndTimeKeys(content, trigger);
                IFMENotificationManager notifier = notifications.getNotificationManager();
                IFMENotification notification = notifier.createNotification(Collections.singletonList(inputTopic), content);
                // The triggered-by-user line is logged only for a non-blank runtime user, which
                // means never for webhooks, since they pass null.
                if (StringUtils.isNotBlank(runtimeUserName)) {
                    automationLogger.inform(IFMEServerInternalConstants.kResAutomationTriggeredByUser, runtimeUserName);
                }
                notifier.publishNotification(notification);
                // Success is logged only after publishNotification returns without throwing. Any
                // exception in the block goes to the automation's log as a trigger failure.
                automationLogger.inform(IFMEServerInternalConstants.kResAutomationTriggerSuccessful);
            } catch (Exception e) {
                automationLogger.error(IFMEServerInternalConstants.kResAutomationTriggerFailed, e.getLocalizedMessage());
            }
        });
    }

    private void addManualRuntimeUserInfo(Map<String, String> keys, String runtimeUserName) {
        // Never overwrites a manual.user the caller already supplied. A blank or null runtime user
        // adds nothing.
        if (StringUtils.isNotBlank(runtimeUserName) && !keys.containsKey("manual.user")) {
            keys.put("manual.user", runtimeUserName);
        }
    }

    private void addAutomationAppAndRuntimeUserInfo(Map<String, String> keys, UUID automationAppId, String automationAppName, String runtimeUserName) {
        // All or nothing: the three keys are written only when all three values are present and
        // none of app.id, app.name or app.user is already set. For example, if content already has
        // app.name, not even app.id is added.
        if (automationAppId != null && !keys.containsKey("app.id") &&
                StringUtils.isNotBlank(automationAppName) && !keys.containsKey("app.name") &&
                StringUtils.isNotBlank(runtimeUserName) && !keys.containsKey("app.user")) {
            keys.put("app.id", automationAppId.toString());
            keys.put("app.name", automationAppName);
            keys.put("app.user", runtimeUserName);
        }
    }

    /**
     * Same flow as validateSubscription, but it uses a Relayer session, reads the "publisher"
     * parameter and tests a publication.
     */
    UUID validatePublication(IFMEAutomationNode node, Function<String, String> substitutorCallback) {
        UUID requestId = UUID.randomUUID();

        executor_.submit(() -> {
            try (IFMEServerSession publisherSession = InternalClient.connect(SessionType.Relayer)) {
                IFMERelayManager pubManager = publisherSession.getRelayManager();
                String publisherName = node.getParameters().get("publisher");
                String publicationName = node.getId().toString();
                IFMEPublication publication = pubManager.createPublication(publicationName, publisherName, Collections.emptyList());
                node.getParameters().forEach((name, value) -> {
                    Optional<String> category = AutomationAssembler.getPublicationParameterCategory(name);
                    category.ifPresent(s -> publication.getPropertyAccessor().setProperty(s, name, substitutorCallback.apply(value)));
                });
                statusTracker_.put(requestId, new FMEAutomationNodeStatus(pubManager.testPublication(publication)));
            } catch (Exception e) {
                logger_.error(IFMEServerInternalConstants.kResAutomationNodeValidationFailed, e.getLocalizedMessage());
                statusTracker_.put(requestId, new FMEAutomationNodeStatus(IFMEAutomationNodeStatus.Type.Error, e.getLocalizedMessage()));
            }
        });

        return requestId;
    }

    /**
     * Wraps the general logger in a LogCallback whose entries are also appended to the
     * automation-specific log for this id, name and mode.
     */
    private LogCallback createLogCallback(UUID automationId, String automationName, FMEAutomationLoggingMode loggingMode) {
        return new LogCallback(logger_, entry -> automationsLogger_.append(entry, automationId, automationName, loggingMode));
    }

    /**
     * Builds and enables an automation on the worker thread. The returned id later yields the
     * assembler's status, or an Error status if an exception escapes.
     */
    private UUID assemble(final UUID packageId, String packageName, String userName, String runtimeUserName, FMEAutomationLoggingMode loggingMode) {
        UUID requestId = UUID.randomUUID();

        executor_.submit(() -> {
            LogCallback logger = createLogCallback(packageId, packageName, loggingMode);
            // Four sessions are opened for this one assembly and closed in reverse order when it
            // ends, whether it succeeds or fails.
            try ( IFMEServerSession core = InternalClient.connect(SessionType.Core);
                  IFMEServerSession scheduler = InternalClient.connect(SessionType.Scheduler);
                  IFMEServerSession subscriber = InternalClient.connect(SessionType.Notifier);
                  IFMEServerSession publisher = InternalClient.connect(SessionType.Relayer) ) {
                // The same Notifier session's notification manager is passed for two constructor
                // arguments.
                AutomationAssembler assembler = new AutomationAssembler(core.getAutomationManager(), scheduler.getScheduleManager(), subscriber.getNotificationManager(), subscriber.getNotificationManager(), publisher.getRelayManager(), core.getProjectManager(), core.getSecurityManager(), logger);
                IFMEAutomationStatus status = assembler.assemble(packageId, userName, runtimeUserName);
                // An Error status is logged with all of its messages joined, and is still stored,
                // so the poller sees the same detail.
                if (status.getType() == IFMEAutomationStatus.Type.Error) {
                    logger.error(IFMEServerInternalConstants.kResAutomationAssemblyFailed, status.getMessagesConcatenated());
                }
                statusTracker_.put(requestId, status);
            } catch (Exception e) {
                logger.error(IFMEServerInternalConstants.kResAutomationAssemblyFailed, e.getLocalizedMessage());
                statusTracker_.put(requestId, new FMEAutomationStatus(IFMEAutomationStatus.Type.Error, e.getLocalizedMessage()));
            }
        });

        return requestId;
    }

    /**
     * Tears an automation down on the worker thread. A Disabled or Error status is recorded only
     * when waitForCompletion is true.
     */
    private UUID disassemble(final UUID packageId, boolean waitForCompletion) {
        UUID requestId = UUID.randomUUID();

        executor_.submit(() -> {
            try ( IFMEServerSession core = InternalClient.connect(SessionType.Core);
                  IFMEServerSession scheduler = InternalClient.connect(SessionType.Scheduler);
                  IFMEServerSession subscriber = InternalClient.connect(SessionType.Notifier);
                  IFMEServerSession publisher = InternalClient.connect(SessionType.Relayer); ) {
                AutomationDisassembler disassembler = new AutomationDisassembler(core.getAutomationManager(), core.getProjectManager(), subscriber.getNotificationManager());
                disassembler.disassemble(packageId);
                if (waitForCompletion) {
                    statusTracker_.put(requestId, new FMEAutomationStatus(IFMEAutomationStatus.Type.Disabled));
                }
            } catch (Exception e) {
                logger_.error(IFMEServerInternalConstants.kResAutomationDisassemblyFailed, e.getLocalizedMessage());
                if (waitForCompletion) {
                    statusTracker_.put(requestId, new FMEAutomationStatus(IFMEAutomationStatus.Type.Error, e.getLocalizedMessage()));
                }
            }
        });

        return requestId;
    }

    /**
     * Hands back whatever the tracker holds for the id and removes it from the tracker. The task
     * stores its result only when it ends, so polls made before then cannot see it.
     */
    Object pollStatusRequest(UUID requestId) {
        return statusTracker_.remove(requestId);
    }

    /**
     * Prefers the aggregator input topic if the automation manager reports that it exists,
     * otherwise falls back to the plain output topic. For automation A and router R:
     * "A-R-aggregator" if it exists, else "A-R".
     */
    private String getContentRouterTopic(UUID automationId, UUID routerId) throws FMEServerException {
        String inputTopic = getContentRouterInputTopic(automationId, routerId);
        String outputTopic = getContentRouterOutputTopic(automationId, routerId);

        return automations_.topicExists(inputTopic) ? inputTopic : outputTopic;
    }

    /**
     * Turns a finished job plus router content into a "route" message wrapping the job's input
     * notification. A job that carries a correlation id marks the notification as synchronous and
     * passes that id on, otherwise null is passed.
     */
    public AutomationNotification createContentRouterNotification(UUID automationId, UUID routerId, Map<String, String> content, IFMEJob job) throws FMEServerException {
        boolean isSynchronous = job.getCorrelationId().isPresent();
        List<String> topics = Collections.singletonList(getContentRouterTopic(automationId, routerId));
        Map<String, String> message = job.getInputNotification();
        message = MessageBuilder.create("route").addOriginal(message).addContent(content).build();
        UUID eventId = job.getEventId();
        UUID correlationId = job.getCorrelationId().orElse(null);
        List<UUID> correlationIds = job.getCorrelationIds();

        return new AutomationNotification(topics, message, eventId, correlationId, correlationIds, isSynchronous);
    }

    public List<IFMEAutomationPort> getPorts(UUID packageId, UUID nodeId) throws FMEServerException {
        return automations_.getPorts(packageId, nodeId);
    }

    /**
     * Produces "<automationId>-<routerId>-aggregator", the topic that getContentRouterTopic checks
     * for first.
     */
    static String getContentRouterInputTopic(UUID automationId, UUID routerId) {
        return automationId + "-" + routerId + "-aggregator";
    }

    static String getWebhookInputTopic(UUID automationId, UUID webhookId) {
        return automationId  + "-" + webhookId + "-webhook";
    }

    /**
     * Produces "<automationId>-manual-trigger", which triggerManual and triggerManualApp both use,
     * so both land on one topic per automation.
     */
    static String getManualInputTopic(UUID automationId) {
        return automationId + "-" + "manual-trigger";
    }

    private static String getContentRouterOutputTopic(UUID automationId, UUID routerId) {
        return automationId + "-" + routerId;
    }
}
