/*
 * Dispatches notifications that reach an automation's aggregators on topics, and carries out each
 * aggregator's configured action: publishing a templated or schema-updated message, logging,
 * filtering into success or failure topics, or merging messages from several input topics.
 * Aggregator definitions and partly merged messages are read and written through db_ inside
 * execute calls on the calling thread. Publishing runs later on a single-threaded executor, which
 * opens a notifier session for each send. Each dispatch completes the tracker entry for the
 * request id and aggregator id, either in the async task's finally block or directly where nothing
 * is submitted. Merge groups are finished through checkMergeGroupCompletion, and only once no
 * queued or pulled job of the automation still carries the group's event and correlation ids.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.MessageBuilder;
import COM.elrolix.fmeserver.api.notification.FMEAggregator;
import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMEAggregator;
import COM.elrolix.fmeserver.api.notification.IFMEAggregator.ActionType;
import COM.elrolix.fmeserver.api.notification.IFMEAggregator.TopicType;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.automations.SubstitutorUtils;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.plugin.TopicRouterDB;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Database-backed manager whose aggregator topics are stored as rows with an integer direction
 * code, mapped to and from TopicType by toTopicType and fromTopicType.
 */
class AggregatorManager extends ManagerBase {

    /**
     * One worker thread and a FIFO queue, so async sends run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor_ = Executors.newFixedThreadPool(1);
    private final AutomationsLogger automationsLogger_;
    /**
     * Told through complete(requestId, aggregatorId) when handling of a notification by one
     * aggregator has finished.
     */
    private final NotificationRequestTracker requestTracker_;

    AggregatorManager(
            FMEServerDBConnectionPool pool,
            NotificationRequestTracker requestTracker,
            MessageLogger messageLogger,
            IFMEResourceBundle resourceBundle,
            AutomationsLogger automationsLogger) {
        super(pool, messageLogger, resourceBundle);
        requestTracker_ = requestTracker;
        automationsLogger_ = automationsLogger;
    }

    /**
     * Stores the aggregator row, then one topic row for each topic of each TopicType, tagged with
     * that type's direction code. A topic name that has no database id makes getTopicIdHelper
     * throw NOT_FOUND partway through the loop.
     */
    void addAggregator(IFMEAggregator aggregator) throws FMEServerException {
        execute(() -> {
            db_.addAggregator(aggregator.getId(), aggregator.getAutomationId(), aggregator.getSettings());
            for (IFMEAggregator.TopicType type : IFMEAggregator.TopicType.values()) {
                addAggregatorTopics(aggregator.getId(), aggregator.getTopics(type), fromTopicType(type));
            }
        });
    }

    /**
     * Each name is resolved to its database id before the link row is added, so all topics must
     * already exist.
     */
    private void addAggregatorTopics(UUID aggregatorId, Set<String> topics, int direction) throws FMEServerException, SQLException {
        for (String name : topics) {
            long topicId = getTopicIdHelper(name);
            db_.addAggregatorTopic(aggregatorId, topicId, direction);
        }
    }

    /**
     * Takes the id from the first column of the first matching row; when no row matches it throws
     * NOT_FOUND with resource message 407035 naming the topic.
     */
    private long getTopicIdHelper(String name) throws FMEServerException, SQLException {
        try (ResultSet rs = db_.getTopicIDByName(name)) {
            if (!rs.next()) {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(407035, new Object[]{name}));
            }
            return rs.getLong(1);
        }
    }

    /**
     * The count is the size of whatever db_.getAggregators returns for the automation.
     */
    int getAggregatorCount(UUID automationId) throws FMEServerException {
        return execute(() -> db_.getAggregators(automationId).size());
    }

    void removeAggregators(UUID automationId) throws FMEServerException {
        execute(() -> db_.removeAggregators(automationId));
    }

    /**
     * First pass, in one execute call: for each endpoint, every aggregator id is loaded and
     * dispatched by its action. Merge aggregators that need a completion check are collected for
     * the second pass. An empty endpoint list returns before any database work.
     */
    void processMessage(
            UUID requestId,
            IFMENotification notification,
            List<TopicRouterDB.TopicEndpoints> endpointsList,
            boolean wait
    ) throws FMEServerException {
        if (endpointsList.isEmpty()) {
            return;
        }

        // Filled from inside the lambda, so it is declared outside it. It can hold the same
        // aggregator more than once when several endpoints lead to it.
        List<IFMEAggregator> aggregators = new ArrayList<>();

        execute(() -> {
            for (TopicRouterDB.TopicEndpoints endpoints : endpointsList) {
                for (UUID aggregatorId : endpoints.aggregatorIds) {
                    // A missing aggregator row throws, which stops the loop for the remaining
                    // endpoints of this message.
                    IFMEAggregator aggregator = getAggregator(aggregatorId);

                    switch (aggregator.getAction()) {
                        case TopicMessage:
                            sendTopicMessage(requestId, aggregator, notification);
                            break;
                        case UpdateSchema:
                            sendUpdatedSchemaMessage(requestId, aggregator, notification, wait);
                            break;
                        case Log:
                            logMessage(requestId, aggregator, notification);
                            break;
                        case Filter:
                            filterMessage(requestId, aggregator, notification);
                            break;
                        case Merge:
                            mergeMessageAndCheckCompletion(requestId, aggregator, notification, endpoints.topic)
                                    .ifPresent(aggregators::add);
                            break;
                        case MergeGroup:
                            mergeGroupMessage(requestId, aggregator, notification, endpoints.topic);
                            break;
                    }
                }
            }
        });

        if (aggregators.isEmpty()) {
            return;
        }

        // Completion is checked in a second execute call, only after every endpoint's merge row
        // has been added. An aggregator reached through several endpoints is checked only once.
        execute(() -> {
            Set<UUID> checked = new HashSet<>();
            for (IFMEAggregator aggregator : aggregators) {
                if (checked.add(aggregator.getId())) {
                    checkMergeCompletion(requestId, aggregator, notification);
                }
            }
        });
    }

    /**
     * The substitutor and the templated message are built on the calling thread, where database
     * access is available, and only the publish is deferred. If the aggregator has no output
     * topics, sendMessage returns false, so the message goes to the failure topics instead.
     */
    private void sendTopicMessage(UUID requestId, IFMEAggregator aggregator, IFMENotification notification) throws SQLException {
        Function<String, String> substitutor = createSubstitutor(aggregator, notification);
        UUID eventId = notification.getEventId();
        UUID correlationId = notification.getCorrelationId().orElse(null);
        Map<String, String> message = createTopicMessage(aggregator, notification.getMessage(), substitutor);
        submitAsync(requestId, aggregator, eventId, (logger) -> {
            if (sendMessage(aggregator.getTopics(TopicType.Output), eventId, correlationId, message)) {
                sendSuccessMessage(aggregator, eventId, correlationId, message);
            } else {
                sendFailureMessage(aggregator, eventId, correlationId, message);
            }
        });
    }

    /**
     * The wait flag is passed through to publishNotification. Unlike a topic message, there is no
     * success or failure follow-up.
     */
    private void sendUpdatedSchemaMessage(UUID requestId, IFMEAggregator aggregator, IFMENotification notification, boolean wait) throws SQLException {
        Function<String, String> substitutor = createSubstitutor(aggregator, notification);
        UUID eventId = notification.getEventId();
        UUID correlationId = notification.getCorrelationId().orElse(null);
        Map<String, String> message = updateSchema(aggregator, notification.getMessage(), substitutor);
        submitAsync(requestId, aggregator, eventId,
                (logger) -> sendMessage(aggregator.getTopics(TopicType.Output), eventId, correlationId, message, wait));
    }

    /**
     * The formatted text is written to the automation log right away, while the notification's
     * original message, not the formatted one, is forwarded to the output topics.
     */
    private void logMessage(UUID requestId, IFMEAggregator aggregator, IFMENotification notification) throws SQLException {
        Function<String, String> substitutor = createSubstitutor(aggregator, notification);
        UUID eventId = notification.getEventId();
        UUID correlationId = notification.getCorrelationId().orElse(null);
        Map<String, String> message = notification.getMessage();
        logFormattedMessage(aggregator, eventId, substitutor);
        submitAsync(requestId, aggregator, eventId,
                (logger) -> sendMessage(aggregator.getTopics(TopicType.Output), eventId, correlationId, message));
    }

    /**
     * No substitution is done here, so no database lookup is needed. The filter test itself runs
     * on the executor.
     */
    private void filterMessage(UUID requestId, IFMEAggregator aggregator, IFMENotification notification) {
        UUID eventId = notification.getEventId();
        UUID correlationId = notification.getCorrelationId().orElse(null);
        Map<String, String> message = notification.getMessage();
        Map<String, String> filter = aggregator.getFilter();
        submitAsync(requestId, aggregator, eventId, (logger) -> {
            if (filterMessage(filter, message)) {
                sendSuccessMessage(aggregator, eventId, correlationId, message);
            } else {
                sendFailureMessage(aggregator, eventId, correlationId, message);
            }
        });
    }

    /**
     * A single-input aggregator forwards the message at once and needs no completion check.
     * Otherwise the message is stored as a JSON row keyed by the correlation id, or by the event
     * id when there is none, and the aggregator is returned for the second pass. For a multi-input
     * merge the tracker is completed later, in checkMergeCompletion.
     */
    private Optional<IFMEAggregator> mergeMessageAndCheckCompletion(UUID requestId, IFMEAggregator aggregator,
                                                                    IFMENotification notification, String inputTopic) throws SQLException, FMEServerException {
        UUID eventId = notification.getEventId();
        Optional<UUID> correlationId = notification.getCorrelationId();
        Map<String, String> message = notification.getMessage();
        if (aggregator.hasSingleInput()) {
            submitAsync(requestId, aggregator, eventId,
                    (logger) -> sendMessage(aggregator.getTopics(TopicType.Output), eventId, correlationId.orElse(null), message));
            return Optional.empty();
        }

        // The message map is stored as a JSON object string, which getActiveAggregate turns back
        // into a map.
        String json = new JSONObject(notification.getMessage()).toString();

        long topicId = getTopicIdHelper(inputTopic);
        db_.addActiveAggregate(aggregator.getId(), correlationId.orElse(eventId), topicId, json);

        return Optional.of(aggregator);
    }

    private void mergeGroupMessage(UUID requestId, IFMEAggregator aggregator,
                                   IFMENotification notification, String inputTopic) throws SQLException, FMEServerException {
        // A message on the group's input topic is forwarded as is and opens a new merge group
        // under a fresh correlation id.
        if (aggregator.getTopics(TopicType.Input).contains(inputTopic)) {
            Map<String, String> message = notification.getMessage();
            UUID eventId = notification.getEventId();
            UUID correlationId = UUID.randomUUID();
            // Replacing the notification means the row stored below has an empty message, "{}",
            // under the new correlation id, so the group starts with only the input topic
            // recorded.
            notification = new FMENotification(Collections.singletonList(inputTopic), Collections.emptyMap(), eventId, correlationId);
            submitAsync(requestId, aggregator, eventId,
                    (logger) -> sendMessage(aggregator.getTopics(TopicType.Output), eventId, correlationId, message));
        } else {
            // Without a correlation id the message cannot be matched to a group, so a warning
            // (410166) is logged, the request is completed and nothing is stored.
            if (!notification.getCorrelationId().isPresent()) {
                UUID automationId = aggregator.getAutomationId();
                UUID eventId = notification.getEventId();
                LogCallback logger = new LogCallback(msgLogger_,
                        (entry) -> automationsLogger_.append(entry, eventId, automationId));
                logger.warn(410166, new Object[]{eventId});
                requestTracker_.complete(requestId, aggregator.getId());
                return;
            }
            // Complete request for the falling-through notification
            requestTracker_.complete(requestId, aggregator.getId());
        }

        // Stores the row under the correlation id, which is present in both branches: either
        // generated above or checked just before.
        String json = new JSONObject(notification.getMessage()).toString();

        long topicId = getTopicIdHelper(inputTopic);
        db_.addActiveAggregate(aggregator.getId(), notification.getCorrelationId().get(), topicId, json);
    }

    /**
     * Rebuilds the aggregate from all stored rows, logs how many of the input topics have arrived,
     * and either publishes the merged message and deletes the rows or just completes the request.
     * Rows are looked up by correlation id, or event id when there is none, matching the key
     * mergeMessageAndCheckCompletion used. Example: input topics {A, B} with only an A row gives
     * an incomplete aggregate; once a B row is stored the aggregate is complete and is published.
     */
    void checkMergeCompletion(UUID requestId, IFMEAggregator aggregator, IFMENotification notification) throws SQLException {
        IFMENotification aggregate = getActiveAggregate(aggregator.getId(), notification);
        UUID eventId = notification.getEventId();
        reportAggregateStatus(aggregator, aggregate);
        if (isAggregateComplete(aggregator, aggregate)) {
            // A complete aggregate is published with no correlation id and is tracked under
            // requestId, so submitAsync completes it. Only the incomplete branch completes
            // requestId here, because nothing is submitted for it.
            submitAsync(requestId, aggregator, eventId,
                    (logger) -> sendMessage(aggregator.getTopics(TopicType.Output), eventId, null, aggregate.getMessage()));
            // The rows are deleted at once on this thread. The async task only needs the merged
            // map that was already read into aggregate.
            db_.removeActiveAggregate(aggregator.getId(), notification.getCorrelationId().orElse(eventId));
        } else {
            requestTracker_.complete(requestId, aggregator.getId());
        }
    }

    /**
     * Runs the group completion check inside execute, so it has database access.
     */
    void checkMergeGroupCompletion(UUID automationId, UUID eventId, UUID correlationId) throws FMEServerException {
        execute(() -> {
            checkMergeGroupCompletionHelper(automationId, eventId, correlationId);
        });
    }

    /**
     * Returns early while any queued or pulled job still belongs to the group, or when no
     * aggregator is linked to the correlation id. Otherwise it tallies the stored rows by success
     * and failure input topics, publishes one result and deletes the rows. Example: two rows from
     * a success topic and one from a failure topic give failures = 1, so 410163 is logged and only
     * the failure topic's data is sent to the failure topics.
     */
    void checkMergeGroupCompletionHelper(UUID automationId, UUID eventId, UUID correlationId) throws SQLException, FMEServerException {
        if (hasActiveJobs(automationId, eventId, correlationId)) {
            return;
        }
        Optional<UUID> aggregatorId = db_.getAggregatorIdByCorrelationId(correlationId);

        if (!aggregatorId.isPresent()) {
            // No aggregator is associated with this correlation id
            return;
        }

        IFMEAggregator aggregator = getAggregator(aggregatorId.get());

        Set<String> successInputTopics = aggregator.getTopics(TopicType.InputForSuccess);
        Map<String, String> successMessage = new HashMap<>();
        int successCount = 0;
        Set<String> failureInputTopics = aggregator.getTopics(TopicType.InputForFailure);
        Map<String, String> failureMessage = new HashMap<>();
        int failureCount = 0;

        // A row whose topic is in both sets counts toward both. When rows share keys, later rows
        // overwrite earlier values in the merged map.
        try(ResultSet results = db_.getActiveAggregate(aggregatorId.get(), correlationId)) {
            while(results.next()) {
                String inputTopic = results.getString(1);
                Map<String, String> message = JsonHelper.toStringMap(new JSONObject(results.getString(2)));
                if (successInputTopics.contains(inputTopic)) {
                    successCount++;
                    successMessage.putAll(message);
                }
                if (failureInputTopics.contains(inputTopic)) {
                    failureCount++;
                    failureMessage.putAll(message);
                }
            }
        }

        // Effectively final copies so the counts can be captured by the lambda.
        int successes = successCount;
        int failures = failureCount;
        // Published with no correlation id and tracked under a freshly generated request id. With
        // no failure rows the success path is taken, even when no success rows were found.
        submitAsync(UUID.randomUUID(), aggregator, eventId, logger -> {
            if (failures == 0) {
                logger.inform(410162, new Object[]{successes});
                sendSuccessMessage(aggregator, eventId, null, successMessage);
            } else {
                logger.inform(410163, new Object[]{failures});
                sendFailureMessage(aggregator, eventId, null, failureMessage);
            }
        });

        db_.removeActiveAggregate(aggregatorId.get(), correlationId);
    }

    /**
     * Wraps the action in a task that logs to the automation log, tagged with the event and
     * automation ids. An FMEServerException is logged as an error instead of being rethrown. The
     * tracker completion is in finally, so it runs whether the action returns or throws.
     */
    private void submitAsync(UUID requestId, IFMEAggregator aggregator, UUID eventId, CheckedFunction function) {
        executor_.submit(() -> {
            LogCallback logger = new LogCallback(msgLogger_,
                    (entry) -> automationsLogger_.append(entry, eventId, aggregator.getAutomationId()));
            try {
                function.apply(logger);
            } catch (FMEServerException e) {
                logger.error(e.getLocalizedMessage());
            } finally {
                requestTracker_.complete(requestId, aggregator.getId());
            }
        });
    }

    /**
     * The actual count is the number of stored rows, not of distinct topics. Example: two rows
     * from topic A against inputs {A, B} logs 2 of 2, even though isAggregateComplete still finds
     * B missing.
     */
    private void reportAggregateStatus(IFMEAggregator aggregator, IFMENotification aggregate) {
        int expected = aggregator.getTopics(TopicType.Input).size();
        int actual = aggregate.getTopicNames().size();
        LogCallback logger = new LogCallback(msgLogger_,
                (entry) -> automationsLogger_.append(entry, aggregate.getEventId(), aggregator.getAutomationId()));
        logger.inform(410135, new Object[]{actual, expected});
    }

    /**
     * Merges every stored row's JSON into one map and records each row's topic name. Keys repeated
     * across rows keep the value from the last row read. The returned notification keeps the
     * original correlation id, which is null when there was none.
     */
    private IFMENotification getActiveAggregate(UUID aggregatorId, IFMENotification notification) throws SQLException {
        UUID eventId = notification.getEventId();
        Optional<UUID> correlationId = notification.getCorrelationId();

        try(ResultSet results = db_.getActiveAggregate(aggregatorId, correlationId.orElse(eventId))) {
            List<String> topicNames = new ArrayList<>();
            Map<String,String> message = new HashMap<>();
            while (results.next()) {
                topicNames.add(results.getString(1));
                message.putAll(JsonHelper.toStringMap(new JSONObject(results.getString(2))));
            }
            return new FMENotification(topicNames, message, eventId, correlationId.orElse(null));
        }
    }

    /**
     * Completion needs a stored row for each input topic. Extra topics do not matter, and an
     * aggregator with no input topics always counts as complete.
     */
    private boolean isAggregateComplete(IFMEAggregator aggregator, IFMENotification aggregate) {
        return aggregate.getTopicNames().containsAll(aggregator.getTopics(TopicType.Input));
    }

    /**
     * Each job's notifmsg column is decoded from base64 into a map. A job is still active for the
     * group when both its event_id and correlation_id entries equal the given ids as strings.
     */
    private boolean hasActiveJobs(UUID automationId, UUID eventId, UUID correlationId) throws SQLException {
        String eventIdString = eventId.toString();
        String correlationIdString = correlationId.toString();

        // Look through the other active jobs for this automation to look for the event id in the merge group
        // Query the notification messages for the event ID and correlation ID
        try (ResultSet results = db_.getAllQueuedAndPulledAutomationJobs(automationId)) {
            while (results.next()) {
                Map<String, String> nmDirectives =
                        FMEServerUtils.base64EncodedStringToMap(results.getString("notifmsg"));
                if (eventIdString.equals(nmDirectives.get("event_id")) &&
                    correlationIdString.equals(nmDirectives.get("correlation_id"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Publishes without waiting.
     */
    private static boolean sendMessage(Collection<String> topics, UUID eventId, UUID correlationId, Map<String, String> message) throws FMEServerException {
        return sendMessage(topics, eventId, correlationId, message, false);
    }

    /**
     * Returns false, without connecting, when there are no topics. Otherwise it opens a notifier
     * session, publishes one notification to all the topics, closes the session through
     * try-with-resources, and returns true. Publish errors propagate as FMEServerException.
     */
    private static boolean sendMessage(Collection<String> topics, UUID eventId, UUID correlationId, Map<String, String> message, boolean wait) throws FMEServerException {
        if (topics.isEmpty()) {
            return false;
        }

        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
            IFMENotificationManager notifications = session.getNotificationManager();
            IFMENotification notification = new FMENotification(new ArrayList<>(topics), message, eventId, correlationId);
            notifications.publishNotification(notification, wait);
        }
        return true;
    }

    /**
     * Only TopicMessage aggregators wrap the payload as the original of a "topic" message; other
     * actions send the map unchanged. With no success topics nothing is published.
     */
    private static void sendSuccessMessage(IFMEAggregator aggregator, UUID eventId, UUID correlationId, Map<String, String> message)
            throws FMEServerException {
        if (aggregator.getAction() == ActionType.TopicMessage) {
            message = MessageBuilder.create("topic").addOriginal(message).build();
        }
        sendMessage(aggregator.getTopics(TopicType.Success), eventId, correlationId, message);
    }

    /**
     * For TopicMessage aggregators a DeadLetter error is attached. Its text comes from error
     * 410147, which is also written to the automation log, tagged with the automation id only.
     */
    private void sendFailureMessage(IFMEAggregator aggregator, UUID eventId, UUID correlationId, Map<String, String> message)
            throws FMEServerException {
        if (aggregator.getAction() == ActionType.TopicMessage) {
            LogCallback logger = new LogCallback(msgLogger_,
                    (entry) -> automationsLogger_.append(entry, aggregator.getAutomationId()));
            message = MessageBuilder.create("topic")
                    .addOriginal(message)
                    .addError("DeadLetter", logger.error(410147, new Object[0]).message)
                    .build();
        }
        sendMessage(aggregator.getTopics(TopicType.Failure), eventId, correlationId, message);
    }

    /**
     * Reads the automation's name, or "" if the automation is not found, and its canvas globals,
     * then builds the substitutor from them.
     */
    private Function<String, String> createSubstitutor(IFMEAggregator aggregator, IFMENotification notification) throws SQLException {
        Optional<IFMEAutomation> automation = db_.getAutomation(aggregator.getAutomationId());
        String automationName = automation.map(IFMEAutomation::getName).orElse("");
        Map<String, String> globals = db_.getAutomationCanvasGlobals(aggregator.getAutomationId());
        return createSubstitutor(notification, automationName, aggregator.getAutomationId(), globals);
    }

    private static Function<String, String> createSubstitutor(
            IFMENotification notification,
            String automationName,
            UUID automationId,
            Map<String, String> globals
    ) {
        // Globals are added after the message, so a global with the same key replaces the
        // message's value; source and time keys are then ensured for a "topic" event.
        Map<String, String> map = new HashMap<>(notification.getMessage());
        map.putAll(globals);
        FMENotificationManager.ensureSourceAndTimeKeys(map, "topic");
        return SubstitutorUtils.createEventSubstitutor(notification.getEventId(), map, automationName, automationId);
    }

    /**
     * With a blank format the incoming message is returned unchanged. Otherwise the format is
     * parsed into key/value pairs and both sides of each pair are substituted. If two keys
     * substitute to the same text, Collectors.toMap throws IllegalStateException.
     */
    private static Map<String, String> createTopicMessage(
            IFMEAggregator aggregator,
            Map<String, String> aggregate,
            Function<String, String> substitutor
    ) {
        String format = aggregator.getFormattedMessage();
        if (StringUtils.isBlank(format)) {
            return aggregate;
        }

        return FMENotificationManager.createTopicMessage(format)
                .entrySet()
                .stream()
                .collect(Collectors.toMap((entry) -> substitutor.apply(entry.getKey()), (entry) -> substitutor.apply(entry.getValue())));
    }

    /**
     * The whole format string is substituted as one text and appended as a user message.
     */
    private void logFormattedMessage(IFMEAggregator aggregator, UUID eventId, Function<String, String> substitutor) {
        String format = aggregator.getFormattedMessage();
        automationsLogger_.appendUserMessage(substitutor.apply(format), eventId, aggregator.getAutomationId());
    }

    /**
     * Each filter value must occur as a substring of the message value under the same key, and a
     * missing key counts as "". Example: filter {status: ok} passes for status "not ok". An empty
     * filter passes every message.
     */
    private static boolean filterMessage(Map<String, String> filter, Map<String, String> message) {
        return filter.entrySet()
                     .stream()
                     .allMatch((entry) -> message.getOrDefault(entry.getKey(), "").contains(entry.getValue()));
    }

    /**
     * Works on a copy, so the notification's own map is not changed, then adds source and time
     * keys and applies the aggregator's event keys through the substitutor.
     */
    private static Map<String, String> updateSchema(
            IFMEAggregator aggregator,
            Map<String, String> aggregate,
            Function<String, String> substitutor
    ) {
        Map<String, String> eventKeys = aggregator.getEventKeys();
        Map<String, String> map = new HashMap<>(aggregate);
        FMENotificationManager.ensureSourceAndTimeKeys(map, "topic");
        return FMENotificationManager.applyEventKeys(map, eventKeys, substitutor);
    }

    /**
     * Two queries: the aggregator row gives the automation id and the settings, then the topic
     * rows are grouped into sets by direction. A type with no rows gets no entry in the map. A
     * missing aggregator throws 410130; an unknown direction code throws IllegalArgumentException.
     */
    private IFMEAggregator getAggregator(UUID aggregatorId) throws SQLException, FMEServerException {
        UUID automationId;
        String settings;
        try(ResultSet results = db_.getAggregator(aggregatorId)) {
            if (!results.next()) {
                throw new FMEServerException(resBundle_.getMessage(410130, new Object[]{aggregatorId}));
            }
            automationId = db_.getUuid(results, 1);
            settings = results.getString(2);
        }

        try(ResultSet results = db_.getAggregatorTopics(aggregatorId)) {
            Map<IFMEAggregator.TopicType, Set<String>> topics = new HashMap<>();
            while (results.next()) {
                String topic = results.getString(1);
                int direction = results.getInt(2);
                topics.computeIfAbsent(toTopicType(direction), k -> new HashSet<>()).add(topic);
            }
            return FMEAggregator.fromSettings(aggregatorId, topics, automationId, settings);
        }
    }

    /**
     * Inverse of fromTopicType. The codes are stored in the database, so the two switches must
     * stay in step, and renumbering would misread existing rows.
     */
    private static IFMEAggregator.TopicType toTopicType(int direction) {
        switch (direction) {
            case 0:
                return TopicType.Input;
            case 1:
                return TopicType.Output;
            case 2:
                return TopicType.Success;
            case 3:
                return TopicType.Failure;
            case 4:
                return TopicType.InputForSuccess;
            case 5:
                return TopicType.InputForFailure;
            default:
                throw new IllegalArgumentException("Unexpected aggregator direction: " + direction);
        }
    }

    /**
     * Direction code written for each topic row by addAggregator.
     */
    private static int fromTopicType(IFMEAggregator.TopicType type) {
        switch (type) {
            case Input:
                return 0;
            case Output:
                return 1;
            case Success:
                return 2;
            case Failure:
                return 3;
            case InputForSuccess:
                return 4;
            case InputForFailure:
                return 5;
            default:
                throw new IllegalArgumentException("Unexpected aggregator topic type: " + type);
        }
    }

    /**
     * Lets the async actions throw FMEServerException, which submitAsync catches and logs.
     */
    @FunctionalInterface
    private interface CheckedFunction {
        void apply(LogCallback logger) throws FMEServerException;
    }
}
