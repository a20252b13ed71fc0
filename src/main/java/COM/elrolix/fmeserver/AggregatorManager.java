package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJob;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.MessageBuilder;
import COM.elrolix.fmeserver.api.notification.FMEAggregator;
import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMEAggregator;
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
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Manages aggregator object data.
 */
class AggregatorManager extends ManagerBase {

    /**
     * Interface similar to {@link java.util.function.Function}, except
     * that a checked {@link FMEServerException} may be thrown.
     */
    @FunctionalInterface
    private interface CheckedFunction {
        /**
         * Receives a LogCallback whose entries are tagged with the event ID and the aggregator's
         * Automation.
         */
        void apply(LogCallback l) throws FMEServerException;
    }

    /**
     * Status of active aggregate.
     */
    private static class ActiveAggregateStatus {
        /** Number of messages received on success input topics. */
        private int successes_;
        /** Number of messages received on failure input topics. */
        private int failures_;

        /**
         * Constructs active aggregate status.
         * @param successes number of messages received on success input topics
         * @param failures number of messages received on failure input topics
         */
        ActiveAggregateStatus(int successes, int failures) {
            successes_ = successes;
            failures_ = failures;
        }

        /**
         * @return number of messages received on success input topics
         */
        public int getSuccesses() {
            return successes_;
        }

        /**
         * @return number of messages received on failure input topics
         */
        public int getFailures() {
            return failures_;
        }
    }

    /** Thread pool for submitting asynchronous jobs. */
    private final ExecutorService executor_ = Executors.newFixedThreadPool(1);

    /** Automations logger. */
    private final AutomationsLogger automationsLogger_;

    /** The tracker for notification requests. */
    private final INotificationRequestTracker requestTracker_;

    /**
     * Constructs aggregator manager.
     * @param pool database connection pool
     * @param requestTracker tracker for notification requests
     * @param messageLogger message logger
     * @param resourceBundle resource bundle
     * @param automationsLogger automations logger
     */
    AggregatorManager(
        FMEServerDBConnectionPool pool,
        INotificationRequestTracker requestTracker,
        MessageLogger messageLogger,
        IFMEResourceBundle resourceBundle,
        AutomationsLogger automationsLogger) {
        super(pool, messageLogger, resourceBundle);
        automationsLogger_ = automationsLogger;
        requestTracker_ = requestTracker;
    }

    /**
     * Adds aggregator to database.
     * @param aggregator aggregator to add
     * @throws FMEServerException if unable to save aggregator
     */
    void addAggregator(IFMEAggregator aggregator) throws FMEServerException {
        execute((TransactionWithoutReturn)() -> {
            db_.addAggregator(
                aggregator.getId(),
                aggregator.getAutomationId(),
                aggregator.getSettings());
            // Stores topics for every topic type. A topic name that cannot be found throws
            // NOT_FOUND inside the same execute call as the aggregator row.
            for (IFMEAggregator.TopicType t : IFMEAggregator.TopicType.values()) {
                addAggregatorTopics(
                    aggregator.getId(),
                    aggregator.getTopics(t),
                    fromTopicType(t));
            }
        });
    }

    /**
     * Adds set of aggregator topics to database.
     * @param aggregatorId aggregator ID
     * @param topics topic names
     * @param direction topic direction
     * @throws FMEServerException if any topic cannot be found
     * @throws SQLException if unable to save any topic
     */
    private void addAggregatorTopics(
        UUID aggregatorId, Set<String> topics, int direction)
        throws FMEServerException, SQLException {
        for (String name : topics) {
            long topicId = getTopicIdHelper(name);
            db_.addAggregatorTopic(aggregatorId, topicId, direction);
        }
    }

    /**
     * Gets topic ID by name.
     * @param name topic name
     * @return topic ID
     * @throws FMEServerException if topic cannot be found
     * @throws SQLException if unable to query database
     */
    private long getTopicIdHelper(String name)
        throws FMEServerException, SQLException {
        try (ResultSet rs = db_.getTopicIDByName(name)) {
            if (!rs.next()) {
                throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(IFMEServerInternalConstants.kResTopicNotExist, name));
            }
            // Column 1 is the topic ID.
            return rs.getLong(1);
        }
    }

    /**
     * Gets number of aggregators for given Automaton.
     * @param automationId Automaton ID
     * @return number of aggregators
     * @throws FMEServerException if unable to query database
     */
    int getAggregatorCount(UUID automationId) throws FMEServerException {
        // Counts by loading all aggregators for the Automation.
        return execute(() ->
            db_.getAggregators(automationId).size());
    }

    /**
     * Removes aggregators for given Automaton.
     * @param automationId Automaton ID
     * @throws FMEServerException if unable to update database
     */
    void removeAggregators(UUID automationId) throws FMEServerException {
        execute((TransactionWithoutReturn)() -> {
            db_.removeAggregators(automationId);
        });
    }

    /**
     * Process aggregator messages corresponding to endpoints.
     * @param requestId request ID
     * @param notification notification
     * @param endpointsList aggregator endpoints
     * @param wait {@code true} to wait for any Automaton filters
     * @throws FMEServerException if unable to complete operation
     */
    void processMessage(
        UUID requestId,
        IFMENotification notification,
        List<TopicRouterDB.TopicEndpoints> endpointsList,
        boolean wait)
        throws FMEServerException {
        if (endpointsList.isEmpty()) {
            return;
        }
        List<IFMEAggregator> aggregators = new ArrayList<>();
        for (TopicRouterDB.TopicEndpoints endpoints : endpointsList) {
            for (UUID aggregatorId : endpoints.aggregatorIds) {
                final IFMEAggregator aggregator =
                    execute(() -> getAggregator(aggregatorId));
                switch (aggregator.getAction()) {
                    case TopicMessage:
                        sendTopicMessage(requestId, aggregator, notification);
                        break;
                    case Log:
                        logMessage(requestId, aggregator, notification);
                        break;
                    case Merge:
                        mergeMessageAndCheckCompletion(
                            requestId,
                            aggregator,
                            notification,
                            endpoints.topic)
                        .ifPresent(aggregators::add);
                        break;
                    case MergeGroup:
                        mergeGroupMessage(
                            requestId,
                            aggregator,
                            notification,
                            endpoints.topic);
                        break;
                    case Filter:
                        filterMessage(requestId, aggregator, notification);
                        break;
                    case UpdateSchema:
                        sendUpdatedSchemaMessage(
                            requestId,
                            aggregator,
                            notification,
                            wait);
                        break;
                    // Unknown actions are ignored, and no async task is submitted for them.
                    default:
                        break;
                }
            }
        }
        // Merge completion is checked only after every endpoint has been processed. A message
        // routed to several input topics of one aggregator then has all its rows stored before the
        // aggregate is judged. The same aggregator may appear more than once in the list.
        if (aggregators.isEmpty()) {
            return;
        }
        // Defer merge completion until after all merge messages are
        // recorded in active aggregate table.
        for (IFMEAggregator aggregator : aggregators) {
            checkMergeCompletion(requestId, aggregator, notification);
        }
    }

    /**
     * Sends topic message to all aggregator output topics.
     * @param requestId request ID
     * @param aggregator aggregator
     * @param notification corresponding notification message
     * @throws FMEServerException if unable to send message
     */
    private void sendTopicMessage(
        UUID requestId,
        IFMEAggregator aggregator,
        IFMENotification notification) throws FMEServerException {
        // Substitution and message building run on the calling thread, including database reads.
        // Only publishing is deferred.
        final Function<String, String> substitutor =
            execute(()-> createSubstitutor(aggregator, notification));
        final UUID eventId = notification.getEventId();
        final UUID correlationId = notification.getCorrelationId().orElse(null);
        final List<UUID> correlationIds = notification.getCorrelationIds();
        final Map<String, String> message = createTopicMessage(
            aggregator, notification.getMessage(), substitutor);
        submitAsync(requestId, aggregator, eventId, (l) -> {
            if (sendMessage(
                aggregator.getTopics(IFMEAggregator.TopicType.Output),
                eventId,
                correlationId,
                correlationIds,
                message)) {
                sendSuccessMessage(
                    aggregator,
                    eventId,
                    correlationId,
                    correlationIds,
                    message);
            } else {
                sendFailureMessage(
                    aggregator,
                    eventId,
                    correlationId,
                    correlationIds,
                    message);
            }
        });
    }

    /**
     * Sends message with updated schema to all aggregator output topics.
     * @param requestId request ID
     * @param aggregator aggregator
     * @param notification corresponding notification message
     * @param wait {@code true} to wait for any Automation filters
     * @throws FMEServerException if unable to send message
     */
    private void sendUpdatedSchemaMessage(
        UUID requestId,
        IFMEAggregator aggregator,
        IFMENotification notification,
        boolean wait) throws FMEServerException {
        final Function<String, String> substitutor =
            execute(()-> createSubstitutor(aggregator, notification));
        final UUID eventId = notification.getEventId();
        final UUID correlationId = notification.getCorrelationId().orElse(null);
        final List<UUID> correlationIds = notification.getCorrelationIds();
        final Map<String, String> message = updateSchema(
            aggregator, notification.getMessage(), substitutor);
        submitAsync(requestId, aggregator, eventId, (l) -> {
            sendMessage(
                aggregator.getTopics(IFMEAggregator.TopicType.Output),
                eventId,
                correlationId,
                correlationIds,
                message,
                wait);
        });
    }

    /**
     * Logs message.
     * @param requestId request ID
     * @param aggregator aggregator
     * @param notification corresponding notification message
     * @throws FMEServerException if unable to send message or log entry
     */
    private void logMessage(
        UUID requestId,
        IFMEAggregator aggregator,
        IFMENotification notification) throws FMEServerException {
        final Function<String, String> substitutor =
            execute(()-> createSubstitutor(aggregator, notification));
        final UUID eventId = notification.getEventId();
        final UUID correlationId = notification.getCorrelationId().orElse(null);
        final List<UUID> correlationIds = notification.getCorrelationIds();
        final Map<String, String> message = notification.getMessage();
        // The formatted text goes only to the Automations log, and the log entry is written before
        // the async forward. The original message is what is forwarded.
        logFormattedMessage(aggregator, eventId, substitutor);
        submitAsync(requestId, aggregator, eventId, (l) -> {
            sendMessage(
                aggregator.getTopics(IFMEAggregator.TopicType.Output),
                eventId,
                correlationId,
                correlationIds,
                message);
        });
    }

    /**
     * Filters message.
     * @param requestId request ID
     * @param aggregator aggregator
     * @param notification corresponding notification message
     */
    private void filterMessage(
        UUID requestId,
        IFMEAggregator aggregator,
        IFMENotification notification) {
        final UUID eventId = notification.getEventId();
        final UUID correlationId =
            notification.getCorrelationId().orElse(null);
        final List<UUID> correlationIds = notification.getCorrelationIds();
        final Map<String, String> message = notification.getMessage();
        final Map<String, String> filter = aggregator.getFilter();
        submitAsync(requestId, aggregator, eventId, (l) -> {
            if (filterMessage(filter, message)) {
                sendSuccessMessage(
                    aggregator,
                    eventId,
                    correlationId,
                    correlationIds,
                    message);
            } else {
                sendFailureMessage(
                    aggregator,
                    eventId,
                    correlationId,
                    correlationIds,
                    message);
            }
        });
    }

    /**
     * Merges message into active aggregate. Aggregators with a single input
     * forward the message directly to their output topics.
     * @param requestId request ID
     * @param aggregator aggregator
     * @param notification corresponding notification message
     * @param inputTopic input topic corresponding to notification that
     *                   triggered aggregator
     * @return aggregator whose merge completion must be checked, or empty if
     *         the message was forwarded directly
     * @throws FMEServerException if unable to merge
     */
    private Optional<IFMEAggregator> mergeMessageAndCheckCompletion(
        UUID requestId,
        IFMEAggregator aggregator,
        IFMENotification notification,
        String inputTopic) throws FMEServerException {
        final UUID eventId = notification.getEventId();
        // Kept as an Optional because the active aggregate key falls back to the event ID.
        final Optional<UUID> correlationId = notification.getCorrelationId();
        final List<UUID> correlationIds = notification.getCorrelationIds();
        final Map<String, String> message = notification.getMessage();
        // A single-input merge has nothing to wait for. It is forwarded at once, and empty is
        // returned so processMessage does not check completion.
        if (aggregator.hasSingleInput()) {
            submitAsync(requestId, aggregator, eventId, (l) -> {
                sendMessage(
                    aggregator.getTopics(IFMEAggregator.TopicType.Output),
                    eventId,
                    correlationId.orElse(null),
                    correlationIds,
                    message);
            });
            return Optional.empty();
        }
        final String json = new JSONObject(
            notification.getMessage()).toString();
        execute((TransactionWithoutReturn) () -> {
            final long topicId = getTopicIdHelper(inputTopic);
            db_.addActiveAggregate(
                aggregator.getId(),
                correlationId.orElse(eventId),
                topicId,
                json);
        });
        return Optional.of(aggregator);
    }

    /**
     * Merges message into active aggregate of a merge group.
     * @param requestId request ID
     * @param aggregator aggregator
     * @param notification corresponding notification message
     * @param inputTopic input topic corresponding to notification that
     *                   triggered aggregator
     * @throws FMEServerException if unable to merge
     */
    private void mergeGroupMessage(
        UUID requestId,
        IFMEAggregator aggregator,
        IFMENotification notification,
        String inputTopic) throws FMEServerException {
        if (aggregator.getTopics(
            IFMEAggregator.TopicType.Input).contains(inputTopic)) {
            // Create a child notification with a new correlation ID
            final Map<String, String> message = notification.getMessage();
            final UUID eventId = notification.getEventId();
            // Each message on an Input topic opens its own group with a fresh correlation ID,
            // appended to the inherited hierarchy. For example, inherited [A] becomes [A, N].
            final UUID correlationId = UUID.randomUUID();
            final List<UUID> correlationIds = appendActiveCorrelationId(
                correlationId, notification.getCorrelationIds());
            // The child notification carries an empty message. The row stored for the input topic
            // is therefore "{}". A topic that is only an Input topic adds nothing to the success
            // or failure counts or merged messages.
            final IFMENotification newNotification = new FMENotification(
                Collections.singletonList(inputTopic),
                Collections.emptyMap(),
                eventId,
                correlationId,
                correlationIds);
            // The active aggregate row and the upstream references are written in one execute
            // call.
            execute((TransactionWithoutReturn) () -> {
                addActiveAggregateHelper(aggregator, newNotification, inputTopic);
                addActiveAggregateRef(
                    aggregator.getId(), correlationId, correlationIds);
            });
            submitAsync(requestId, aggregator, eventId, (l) -> {
                // Wait for any Automation filters.
                sendMessage(
                    aggregator.getTopics(IFMEAggregator.TopicType.Output),
                    eventId,
                    correlationId,
                    correlationIds,
                    message,
                    true);
            });
        } else {
            // A message on a non-Input topic without a correlation ID cannot belong to any group.
            // It is logged as a warning and dropped.
            if (!notification.getCorrelationId().isPresent()) {
                final UUID automationId = aggregator.getAutomationId();
                final UUID eventId = notification.getEventId();
                LogCallback l = new LogCallback(
                    msgLogger_,
                    entry -> automationsLogger_.append(
                        entry, eventId, automationId));
                l.warn(IFMEServerInternalConstants.kResAutomationInvalidPABMessage, eventId);
                requestTracker_.complete(requestId, aggregator.getId());
                return; // Beyond MergeGroup input scope
            }
            // No async task is submitted in this branch, so the request is completed here rather
            // than by submitAsync.
            requestTracker_.complete(requestId, aggregator.getId());
            execute((TransactionWithoutReturn) () -> {
                addActiveAggregateHelper(aggregator, notification, inputTopic);
            });
        }
    }

    /**
     * Adds entry to active aggregate status table with message JSON.
     * @param aggregator aggregator
     * @param notification corresponding notification message
     * @param inputTopic input topic corresponding to notification that
     *                   triggered aggregator
     * @throws FMEServerException if unable to merge
     * @throws SQLException if unable to update database
     */
    private void addActiveAggregateHelper(
        IFMEAggregator aggregator,
        IFMENotification notification,
        String inputTopic) throws FMEServerException, SQLException {
        final String json = new JSONObject(
            notification.getMessage()).toString();
        final long topicId = getTopicIdHelper(inputTopic);
        db_.addActiveAggregate(
            aggregator.getId(),
            notification.getCorrelationId().get(), // correlation ID
            topicId,
            json);
    }

    /**
     * Checks if active aggregate is complete for given notification.
     * If so, the aggregate is posted through all aggregator output topics.
     * @param requestId request ID
     * @param aggregator aggregator to check
     * @param notification notification that triggered aggregator
     * @throws FMEServerException if unable to update or report aggregate
     */
    private void checkMergeCompletion(
        UUID requestId,
        IFMEAggregator aggregator,
        IFMENotification notification) throws FMEServerException {
        final IFMENotification aggregate =
            execute(() -> getActiveAggregate(aggregator.getId(), notification));
        final UUID eventId = notification.getEventId();
        reportAggregateStatus(aggregator, aggregate);
        // containsAll means repeated messages on one topic do not matter. Every Input topic must
        // be present at least once.
        if (isAggregateComplete(aggregator, aggregate)) {
            execute((TransactionWithoutReturn) () -> {
                db_.removeActiveAggregate(
                    aggregator.getId(),
                    notification.getCorrelationId().orElse(eventId));
            });
            // The completed merge is tracked under requestId, so submitAsync completes it.
            submitAsync(requestId, aggregator, eventId, (l) -> {
                sendMessage(
                    aggregator.getTopics(IFMEAggregator.TopicType.Output),
                    eventId,
                    null,
                    new ArrayList<>(),
                    aggregate.getMessage());
            });
        } else {
            // Aggregate not complete; complete the request of this merge
            // message.
            requestTracker_.complete(requestId, aggregator.getId());
        }
    }

    /**
     * Checks if message added to active aggregates upstream can be merged.
     * @param sourceId Automation or ALOM session ID
     * @param sourceType indicates whether sourceId references an Automation
     *                   or ALOM
     * @param eventId event ID
     * @param correlationId message correlation ID
     * @param correlationIds message correlation ID hierarchy
     * @throws FMEServerException if unable to complete merge
     */
    void checkMergeGroupCompletion(
            UUID sourceId,
            String sourceType,
            UUID eventId,
            UUID correlationId,
            List<UUID> correlationIds) throws FMEServerException {
        checkMergeGroupCompletionHelper(
            sourceId, sourceType, eventId, correlationId, correlationIds);
    }

    /**
     * Checks if message added to active aggregates upstream can be merged.
     * @param sourceId Automation or ALOM session ID
     * @param sourceType indicates whether sourceId references an Automation
     *                   or ALOM
     * @param eventId event ID
     * @param correlationId message correlation ID
     * @param correlationIds message correlation ID hierarchy
     * @throws FMEServerException if unable to complete merge
     */
    private void checkMergeGroupCompletionHelper(
            UUID sourceId,
            String sourceType,
            UUID eventId,
            UUID correlationId,
            List<UUID> correlationIds) throws FMEServerException {
        // A null correlation ID means no group, and it also ends the recursion once the hierarchy
        // is exhausted.
        if (correlationId == null) {
            return;
        }
        // Do nothing if other jobs are in progress with same event ID and
        // correlation ID.
        final boolean hasActiveJobs =
            execute(() -> hasActiveJobs(
                sourceId, sourceType, eventId, correlationId));
        if (hasActiveJobs) {
            return;
        }
        final Optional<UUID> aggregatorId =
            execute(() -> db_.getAggregatorIdByCorrelationId(correlationId));
        if (!aggregatorId.isPresent()) {
            return;
        }
        final IFMEAggregator aggregator =
            execute(() -> getAggregator(aggregatorId.get()));
        final Set<String> successInputTopics = aggregator.getTopics(
            IFMEAggregator.TopicType.InputForSuccess);
        final Map<String, String> successMessage = new HashMap<>();
        final Set<String> failureInputTopics = aggregator.getTopics(
            IFMEAggregator.TopicType.InputForFailure);
        final Map<String, String> failureMessage = new HashMap<>();
        final ActiveAggregateStatus activeAggregateStatus =
            execute(() -> {
                int successCount = 0;
                int failureCount = 0;
                // Column 1 is the input topic, and column 2 is the message JSON.
                try (final ResultSet results =
                     db_.getActiveAggregate(aggregatorId.get(), correlationId)) {
                    while (results.next()) {
                        final String inputTopic = results.getString(1);
                        final Map<String, String> message =
                            JsonHelper.toStringMap(
                                new JSONObject(results.getString(2)));
                        if (successInputTopics.contains(inputTopic)) {
                            ++successCount;
                            // putAll lets later rows overwrite earlier keys, so the merged result
                            // depends on row order.
                            successMessage.putAll(message);
                        }
                        // Not an else branch: a topic in both sets counts toward both successes
                        // and failures.
                        if (failureInputTopics.contains(inputTopic)) {
                            ++failureCount;
                            failureMessage.putAll(message);
                        }
                    }
                }
                return new ActiveAggregateStatus(successCount, failureCount);
            });
        final int successes = activeAggregateStatus.getSuccesses();
        final int failures = activeAggregateStatus.getFailures();
        submitAsync(UUID.randomUUID(), aggregator, eventId, (l) -> {
            // Any message on a failure input topic sends the group down the failure path, even
            // when successes also arrived. Only zero failures gives success. For example, 3
            // successes and 1 failure send failureMessage built from the failure rows alone. The
            // counts are taken from the row scan above, before this task runs.
            if (failures == 0) {
                l.inform(IFMEServerInternalConstants.kResAutomationMergeGroupSuccessTally, successes);
                // Pops the finished group off the hierarchy. [A, B, C] becomes [A, B] with corrId
                // B, which is the enclosing group. [A] and [] both become [], so corrId is null,
                // wait is false and the recursive call returns at once.
                final List<UUID> corrIds =
                    removeActiveCorrelationId(correlationIds);
                final UUID corrId = getActiveCorrelationId(corrIds);
                final boolean wait = (corrId != null);
                sendSuccessMessage(
                    aggregator, eventId, corrId, corrIds, successMessage, wait);
                // The reference rows that mergeGroupMessage added for this group are removed
                // before the recursive call. The parent ID check goes through hasActiveJobs, which
                // queries active aggregate references. This uses the full, unpopped hierarchy,
                // because removeActiveAggregateRef keys on its last element.
                execute((TransactionWithoutReturn) () ->
                    removeActiveAggregateRef(aggregatorId.get(), correlationIds));
                // Recursive call, e.g.: MergeInner, MergeInner, Merge
                checkMergeGroupCompletionHelper(
                    sourceId, sourceType, eventId, corrId, corrIds);
            } else {
                l.inform(IFMEServerInternalConstants.kResAutomationMergeGroupFailureTally, failures);
                final List<UUID> corrIds =
                    removeActiveCorrelationId(correlationIds);
                final UUID corrId = getActiveCorrelationId(corrIds);
                final boolean wait = (corrId != null);
                sendFailureMessage(
                    aggregator, eventId, corrId, corrIds, failureMessage, wait);
                execute((TransactionWithoutReturn) () ->
                    removeActiveAggregateRef(aggregatorId.get(), correlationIds));
                // Recursive call, e.g.: MergeInner, MergeInner, Merge
                checkMergeGroupCompletionHelper(
                    sourceId, sourceType, eventId, corrId, corrIds);
            }
        });
        // Runs on the calling thread, usually before the submitted task. This is fine because
        // successMessage and failureMessage were already filled from these rows.
        execute((TransactionWithoutReturn) () -> {
            db_.removeActiveAggregate(aggregatorId.get(), correlationId);
        });
    }

    /**
     * Checks if merge group at end of correlation ID hierarchy is inner.
     * @param correlationIds correlation ID hierarchy
     * @return {@code true} if inner merge block, {@code false} otherwise
     */
    private boolean innerMergeBlock(List<UUID> correlationIds) {
        // A size of 2 or more means an enclosing group exists above the active one.
        return correlationIds.size() >= 2;
    }

    /**
     * Gets active/current correlation ID.
     * @param correlationIds correlation ID hierarchy
     * @return active correlation ID
     */
    private UUID getActiveCorrelationId(List<UUID> correlationIds) {
        // Returns null for an empty hierarchy.
        return (correlationIds.size() >= 1)
            ? correlationIds.get(correlationIds.size() - 1)
            : null;
    }

    /**
     * Appends new correlation ID to hierarchy.
     * @param correlationId new correlation ID to append
     * @param existingCorrelationIds correlation ID hierarchy to append to
     * @return appended correlation ID hierarchy
     */
    private List<UUID> appendActiveCorrelationId(
        UUID correlationId, List<UUID> existingCorrelationIds) {
        // Copied so the caller's hierarchy is not modified.
        final List<UUID> correlationIds =
            new ArrayList<>(existingCorrelationIds);
        correlationIds.add(correlationId);
        return correlationIds;
    }

    /**
     * Removes active correlation ID from hierarchy.
     * @param correlationIds correlation ID hierarchy to remove from
     * @return removed correlation ID hierarchy
     */
    private List<UUID> removeActiveCorrelationId(
        List<UUID> correlationIds) {
        // Drops the last ID. [A, B, C] becomes [A, B], while [A] and [] both become [].
        final List<UUID> corrIds = new ArrayList<>();
        if (innerMergeBlock(correlationIds)) {
            for (int i = 0; i < correlationIds.size() - 1; ++i) {
                corrIds.add(correlationIds.get(i));
            }
        }
        return corrIds;
    }

    /**
     * Adds reference from active correlation ID to prior upstream correlations.
     * @param aggregatorId aggregator to which the correlation belongs
     * @param correlationId active correlation ID
     * @param correlationIds correlation ID hierarchy
     * @throws SQLException if unable to update database
     */
    private void addActiveAggregateRef(
        UUID aggregatorId,
        UUID correlationId,
        List<UUID> correlationIds) throws SQLException {
        // Links the active ID to every upstream ID. For [A, B, C], this adds references (C, A) and
        // (C, B). A hierarchy of size 1 or 0 adds none.
        if (innerMergeBlock(correlationIds)) {
            for (int i = 0; i < correlationIds.size() - 1; ++i) {
                db_.addActiveAggregateRef(
                    aggregatorId, correlationId, correlationIds.get(i));
            }
        }
    }

    /**
     * Removes reference from active correlation ID to upstream correlations.
     * @param aggregatorId aggregator to which the correlation belongs
     * @param correlationIds correlation ID hierarchy
     * @throws SQLException if unable to update database
     */
    private void removeActiveAggregateRef(
        UUID aggregatorId,
        List<UUID> correlationIds) throws SQLException {
        if (innerMergeBlock(correlationIds)) {
            // Removes references keyed by the active, last ID of the hierarchy. For [A, B, C] that
            // is C. Nothing happens for size below 2.
            db_.removeActiveAggregateRef(
                aggregatorId, getActiveCorrelationId(correlationIds));
        }
    }

    /**
     * Determines if active correlation has any upstream dependencies.
     * @param correlationId active correlation ID
     * @return true if active correlation has upstream dependency.
     * @throws SQLException if unable to query database
     **/
    private boolean hasActiveAggregateRef(UUID correlationId) throws SQLException {
        try (final ResultSet rs =
             db_.getActiveAggregateRefUpstream(correlationId)) {
            return rs.next();
        }
    }

    /**
     * Submits aggregator operation asynchronously.
     * @param requestId request ID
     * @param aggregator aggregator
     * @param eventId event ID
     * @param function function to execute, which may throw
     *                 {@link FMEServerException}
     */
    private void submitAsync(
        UUID requestId,
        IFMEAggregator aggregator,
        UUID eventId,
        CheckedFunction function) {
        // The pool has one thread, so aggregator operations run one at a time in submission order.
        executor_.submit(() -> {
            LogCallback l = new LogCallback(
                msgLogger_,
                entry -> automationsLogger_.append(
                    entry, eventId, aggregator.getAutomationId()));
            try {
                function.apply(l);
            } catch (FMEServerException e) {
                l.error(e.getLocalizedMessage());
            } finally {
                try {
                    // Runs in finally, so the request is completed whether the function succeeded,
                    // threw FMEServerException, or threw an unchecked exception.
                    requestTracker_.complete(requestId, aggregator.getId());
                } catch (FMEServerException e) {
                    l.error(e.getLocalizedMessage());
                    l.logStackTrace(e);
                }
            }
        });
    }

    /**
     * Reports status of aggregate.
     * @param aggregator aggregator corresponding to aggregate
     * @param aggregate current aggregate
     */
    private void reportAggregateStatus(
        IFMEAggregator aggregator, IFMENotification aggregate) {
        final int expected =
            aggregator.getTopics(IFMEAggregator.TopicType.Input).size();
        // Counts rows, not distinct topics. Two messages on the same topic make actual exceed what
        // that topic contributes, for example "3 of 2".
        final int actual = aggregate.getTopicNames().size();
        LogCallback l = new LogCallback(
            msgLogger_,
            entry -> automationsLogger_.append(
                entry, aggregate.getEventId(), aggregator.getAutomationId()));
        l.inform(IFMEServerInternalConstants.kResAutomationAggregateTally, actual, expected);
    }

    /**
     * Gets aggregate message that is currently being accumulated.
     * @param aggregatorId aggregator ID
     * @param notification corresponding notification message
     * @return active aggregate
     * @throws SQLException if unable to get aggregate
     */
    private IFMENotification getActiveAggregate(
        UUID aggregatorId,
        IFMENotification notification) throws SQLException {
        final UUID eventId = notification.getEventId();
        final Optional<UUID> correlationId = notification.getCorrelationId();
        final List<UUID> correlationIds = notification.getCorrelationIds();
        try (final ResultSet results =
             db_.getActiveAggregate(aggregatorId, correlationId.orElse(eventId))) {
            final List<String> topicNames = new ArrayList<>();
            final Map<String, String> message = new HashMap<>();
            while (results.next()) {
                topicNames.add(results.getString(1));
                // Later rows overwrite keys from earlier rows.
                message.putAll(
                    JsonHelper.toStringMap(
                        new JSONObject(results.getString(2))));
            }
            return new FMENotification(
                topicNames,
                message,
                eventId,
                correlationId.orElse(null),
                correlationIds);
        }
    }

    /**
     * Determines if aggregate is complete. To be complete, the aggregate must
     * have received a message from every aggregator input topic.
     * @param aggregator aggregator corresponding to aggregate
     * @param aggregate current aggregate
     * @return {@code true} if complete, {@code false} otherwise
     */
    private boolean isAggregateComplete(
        IFMEAggregator aggregator, IFMENotification aggregate) {
        return aggregate.getTopicNames().containsAll(
            aggregator.getTopics(IFMEAggregator.TopicType.Input));
    }

    /**
     * Check if event ID has active jobs, which includes queued or pulled
     * jobs for the source, or upstream active aggregate references.
     * @param sourceId Automation or ALOM session ID
     * @param sourceType indicates whether sourceId references an Automation
     *                   or ALOM
     * @param eventId event ID to query
     * @param correlationId correlation ID to query
     * @return {@code true} if one or more active jobs exist, {@code false} otherwise
     * @throws SQLException if unable to query database
     */
    private boolean hasActiveJobs(
        UUID sourceId,
        String sourceType,
        UUID eventId,
        UUID correlationId) throws SQLException {
        final String eventIdString = eventId.toString();
        try (final ResultSet results =
            db_.getAllQueuedAndPulledAutomationJobs(sourceId)) {
            while (results.next()) {
                final Map<String, String> nmDirectives =
                    FMEServerUtils.base64EncodedStringToMap(
                        results.getString("notifmsg"));
                final List<UUID> correlationIds =
                    FMEJob.getCorrelationIds(nmDirectives);
                // If correlation ID is part of hierarchy with same event ID,
                // then merge is still in progress.
                if ((eventIdString.equals(nmDirectives.get("event_id")) &&
                     correlationIds.contains(correlationId))) {
                    return true;
                }
            }
        }
        // Even with no matching jobs, the group stays open while reference rows point at it.
        return hasActiveAggregateRef(correlationId);
    }

    /**
     * Sends message via the notifier API.
     * @param topics topics to post in
     * @param eventId event ID
     * @param correlationId correlation ID, or {@code null} if not initialized
     * @param correlationIds correlation ID hierarchy
     * @param message message to send
     * @return {@code true} if message was published,
     *         {@code false} if there are no topics.
     * @throws FMEServerException if unable to connect or send
     */
    private static boolean sendMessage(
        Collection<String> topics,
        UUID eventId,
        UUID correlationId,
        List<UUID> correlationIds,
        Map<String, String> message) throws FMEServerException {
        return sendMessage(
            topics, eventId, correlationId, correlationIds, message, false);
    }

    /**
     * Sends message via the notifier API.
     * @param topics topics to post in
     * @param eventId event ID
     * @param correlationId correlation ID, or {@code null} if not initialized
     * @param correlationIds correlation ID hierarchy
     * @param message message to send
     * @param wait {@code true} to wait for any Automation filters
     * @return {@code true} if message was published,
     *         {@code false} if there are no topics.
     * @throws FMEServerException if unable to connect or send
     */
    private static boolean sendMessage(
        Collection<String> topics,
        UUID eventId,
        UUID correlationId,
        List<UUID> correlationIds,
        Map<String, String> message,
        boolean wait) throws FMEServerException {
        // With no topics, no session is opened and false is returned. For TopicMessage, that false
        // makes sendTopicMessage send to the Failure topics.
        if (topics.isEmpty()) {
            return false;
        }
        // A new notifier session is opened and closed for every send.
        try (final IFMEServerSession session =
             InternalClient.connect(Configuration.SessionType.Notifier)) {
            final IFMENotificationManager notifications =
                session.getNotificationManager();
            IFMENotification notification = new FMENotification(
                new ArrayList<>(topics),
                message,
                eventId,
                correlationId,
                correlationIds);
            notifications.publishNotification(notification, wait);
            return true;
        }
    }

    /**
     * Sends success message.
     * @param aggregator aggregator to send on
     * @param eventId event ID
     * @param correlationId correlation ID, or {@code null} if not initialized
     * @param correlationIds correlation ID hierarchy
     * @param message message to send
     * @throws FMEServerException if unable to send message
     */
    private static void sendSuccessMessage(
        IFMEAggregator aggregator,
        UUID eventId,
        UUID correlationId,
        List<UUID> correlationIds,
        Map<String, String> message) throws FMEServerException {
        sendSuccessMessage(
            aggregator, eventId, correlationId, correlationIds, message, false);
    }

    /**
     * Sends success message.
     * @param aggregator aggregator to send on
     * @param eventId event ID
     * @param correlationId correlation ID, or {@code null} if not initialized
     * @param correlationIds correlation ID hierarchy
     * @param message message to send
     * @param wait {@code true} to wait for any Automation filters
     * @throws FMEServerException if unable to send message
     */
    private static void sendSuccessMessage(
        IFMEAggregator aggregator,
        UUID eventId,
        UUID correlationId,
        List<UUID> correlationIds,
        Map<String, String> message,
        boolean wait) throws FMEServerException {
        // Only TopicMessage wraps the message through MessageBuilder. Other actions send the
        // message unchanged.
        if (aggregator.getAction() == IFMEAggregator.ActionType.TopicMessage) {
            message = MessageBuilder
                .create("topic")
                .addOriginal(message)
                .build();
        }
        sendMessage(
            aggregator.getTopics(IFMEAggregator.TopicType.Success),
            eventId,
            correlationId,
            correlationIds,
            message,
            wait);
    }

    /**
     * Sends failure message.
     * @param aggregator aggregator to send on
     * @param eventId event ID
     * @param correlationId correlation ID, or {@code null} if not initialized
     * @param correlationIds correlation ID hierarchy
     * @param message message to send
     * @throws FMEServerException if unable to send message
     */
    private void sendFailureMessage(
        IFMEAggregator aggregator,
        UUID eventId,
        UUID correlationId,
        List<UUID> correlationIds,
        Map<String, String> message) throws FMEServerException {
        sendFailureMessage(
            aggregator, eventId, correlationId, correlationIds, message, false);
    }

    /**
     * Sends failure message.
     * @param aggregator aggregator to send on
     * @param eventId event ID
     * @param correlationId correlation ID, or {@code null} if not initialized
     * @param correlationIds correlation ID hierarchy
     * @param message message to send
     * @param wait {@code true} to wait for any Automation filters
     * @throws FMEServerException if unable to send message
     */
    private void sendFailureMessage(
        IFMEAggregator aggregator,
        UUID eventId,
        UUID correlationId,
        List<UUID> correlationIds,
        Map<String, String> message,
        boolean wait) throws FMEServerException {
        if (aggregator.getAction() == IFMEAggregator.ActionType.TopicMessage) {
            // For TopicMessage actions, attach a dead-letter error to the
            // original message.
            LogCallback l = new LogCallback(
                msgLogger_,
                entry -> automationsLogger_.append(
                    entry, aggregator.getAutomationId()));
            // l.error writes an error log entry as a side effect. Its text becomes the DeadLetter
            // error attached to the wrapped message.
            message = MessageBuilder
                .create("topic")
                .addOriginal(message)
                .addError(
                    "DeadLetter",
                    l.error(IFMEServerInternalConstants.kResAutomationEventRouterMissingTopics).message)
                .build();
        }
        sendMessage(
            aggregator.getTopics(IFMEAggregator.TopicType.Failure),
            eventId,
            correlationId,
            correlationIds,
            message,
            wait);
    }

    /**
     * Creates substitutor to replace variables in the aggregator message with
     * values from the notification, global variables from the corresponding
     * Automation, date and time variables, etc.
     * @param aggregator aggregator
     * @param notification current notification
     * @return substitutor function which replaces variables with actual
     *         parameter values
     * @throws SQLException if unable to get Automation name or global variables
     */
    private Function<String, String> createSubstitutor(
        IFMEAggregator aggregator,
        IFMENotification notification) throws SQLException {
        final Optional<IFMEAutomation> automation =
            db_.getAutomation(aggregator.getAutomationId());
        final String automationName =
            automation.map(IFMEAutomation::getName).orElse("");
        final Map<String, String> globals =
            db_.getAutomationCanvasGlobals(aggregator.getAutomationId());
        return createSubstitutor(
            notification,
            automationName,
            aggregator.getAutomationId(),
            globals);
    }

    /**
     * Creates substitutor to replace variables in the notification with values.
     * @param notification notification
     * @param automationName name of corresponding Automation
     * @param automationId Automation ID
     * @param globals global parameters defined by Automation
     * @return substitutor function which replaces variables with actual
     *         parameter values
     */
    private static Function<String, String> createSubstitutor(
        IFMENotification notification,
        String automationName,
        UUID automationId,
        Map<String, String> globals) {
        Map<String, String> map = new HashMap<>(notification.getMessage());
        // Globals override notification keys of the same name. The copy keeps the notification's
        // own map unchanged.
        map.putAll(globals);
        FMENotificationManager.ensureSourceAndTimeKeys(
            map, "topic");
        return SubstitutorUtils.createEventSubstitutor(
            notification.getEventId(),
            map,
            automationName,
            automationId);
    }

    /**
     * Creates message using an aggregator format specification string, which
     * may contain a mix of literal text and variables. Values are retrieved
     * from the message's name-value pairs.
     * @param aggregator aggregator containing message
     * @param aggregate current aggregate
     * @param substitutor substitutor function which replaces variables with
     *                    actual parameter values
     * @return formatted message
     */
    private static Map<String, String> createTopicMessage(
        IFMEAggregator aggregator,
        Map<String, String> aggregate,
        Function<String, String> substitutor) {
        final String format = aggregator.getFormattedMessage();
        // A blank format passes the incoming message through as the same map instance.
        if (StringUtils.isBlank(format)) {
            return aggregate;
        }
        // Collectors.toMap throws IllegalStateException if two keys substitute to the same string.
        return FMENotificationManager.createTopicMessage(format)
            .entrySet().stream().collect(
                Collectors.toMap(
                    entry -> substitutor.apply(entry.getKey()),
                    entry -> substitutor.apply(entry.getValue())));
    }

    /**
     * Formats message and posts to automations log.
     * @param aggregator aggregator containing message format
     * @param eventId event ID
     * @param substitutor substitutor function which replaces variables with
     *                    actual parameter values
     */
    private void logFormattedMessage(
        IFMEAggregator aggregator,
        UUID eventId,
        Function<String, String> substitutor) {
        final String format = aggregator.getFormattedMessage();
        automationsLogger_.appendUserMessage(
            substitutor.apply(format), eventId, aggregator.getAutomationId());
    }

    /**
     * Determines whether message should pass by a filter.
     * @param filter filter key-value pairs
     * @param message message fields to filter
     * @return {@code true} if filter passed, {@code false} otherwise
     */
    private static boolean filterMessage(
        Map<String, String> filter, Map<String, String> message) {
        // Every filter value must be a substring of the message value. A missing key counts as "",
        // so it passes only for an empty filter value. An empty filter passes every message. For
        // example, filter {status: ok} passes a message with status "not ok".
        return filter.entrySet().stream().allMatch(
            entry -> message.getOrDefault(
                entry.getKey(), "").contains(entry.getValue()));
    }

    /**
     * Updates aggregator message keys with values from input message.
     * @param aggregator aggregator
     * @param aggregate input aggregate
     * @param substitutor substitutor function which replaces variables with
     *                    actual parameter values
     * @return message with updated keys
     */
    private static Map<String, String> updateSchema(
        IFMEAggregator aggregator,
        Map<String, String> aggregate,
        Function<String, String> substitutor) {
        Map<String, String> eventKeys = aggregator.getEventKeys();
        // Copied so that ensureSourceAndTimeKeys does not change the notification's message.
        Map<String, String> map = new HashMap<>(aggregate);
        FMENotificationManager.ensureSourceAndTimeKeys(
            map, "topic");
        return FMENotificationManager.applyEventKeys(map, eventKeys, substitutor);
    }

    /**
     * Gets aggregator using specified aggregator ID.
     * @param aggregatorId aggregator ID
     * @return aggregator
     * @throws SQLException if unable to query database
     * @throws FMEServerException if aggregator not found
     */
    private IFMEAggregator getAggregator(UUID aggregatorId)
        throws SQLException, FMEServerException {
        final UUID automationId;
        final String settings;
        try (final ResultSet results = db_.getAggregator(aggregatorId)) {
            if (!results.next()) {
                throw new FMEServerException(
                    resBundle_.getMessage(IFMEServerInternalConstants.kResAggregatorNotExist, aggregatorId));
            }
            // Column 1 is the Automation ID and column 2 is the settings string.
            automationId = db_.getUuid(results, 1);
            settings = results.getString(2);
        }
        try (final ResultSet results = db_.getAggregatorTopics(aggregatorId)) {
            final Map<IFMEAggregator.TopicType, Set<String>> topics = new HashMap<>();
            while (results.next()) {
                final String topic = results.getString(1);
                final int direction = results.getInt(2);
                // A topic type with no rows stays absent from the map instead of mapping to an
                // empty set.
                topics
                    .computeIfAbsent(
                        toTopicType(direction),
                        k -> new HashSet<String>())
                    .add(topic);
            }
            return FMEAggregator.fromSettings(
                aggregatorId, topics, automationId, settings);
        }
    }

    /**
     * Converts integer direction to topic type.
     * @param direction direction to convert
     * @return topic type
     */
    private static IFMEAggregator.TopicType toTopicType(int direction) {
        // These integers are stored in the database and must stay the exact inverse of
        // fromTopicType. Renumbering breaks existing rows.
        switch (direction) {
            case 0:
                return IFMEAggregator.TopicType.Input;
            case 1:
                return IFMEAggregator.TopicType.Output;
            case 2:
                return IFMEAggregator.TopicType.Success;
            case 3:
                return IFMEAggregator.TopicType.Failure;
            case 4:
                return IFMEAggregator.TopicType.InputForSuccess;
            case 5:
                return IFMEAggregator.TopicType.InputForFailure;
            default:
                // Unchecked, so a bad stored direction escapes the FMEServerException and
                // SQLException contract of getAggregator.
                throw new IllegalArgumentException(
                    "Unexpected aggregator direction: " + direction);
        }
    }

    /**
     * Converts topic type to integer direction.
     * @param type type to convert
     * @return direction
     */
    private static int fromTopicType(IFMEAggregator.TopicType type) {
        // Must stay the exact inverse of toTopicType, because these values are persisted.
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
                throw new IllegalArgumentException(
                    "Unexpected aggregator topic type: " + type);
        }
    }
}
