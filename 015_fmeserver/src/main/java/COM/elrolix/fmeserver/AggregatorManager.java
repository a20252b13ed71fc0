/*
 * Collects notification messages per aggregator and correlation id, keeps partial sets in the
 * database until every input topic has delivered, then builds one combined message, runs the
 * aggregator's action and publishes the result. processMessage is the entry point: its first
 * execute call stores each message against the aggregators of its endpoints, and its second checks
 * each stored aggregate for completeness. Aggregators with a single input or strategy None skip
 * storage and are processed at once. Actions and publishing run on a one-thread executor, so they
 * finish after processMessage returns, in submission order. Aggregator definitions and their topic
 * lists are read back from the database on every message by getAggregator.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.MessageBuilder;
import COM.elrolix.fmeserver.api.notification.FMEAggregator;
import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMEAggregator;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.TopicRouterDB;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

class AggregatorManager extends ManagerBase {

	/**
	 * One worker thread, so submitted actions run one at a time, in submission order, off the
	 * caller's thread.
	 */
	private final ExecutorService executor_;
	private final AutomationsLogger automationsLogger_;

	/**
	 * Stored messages for one correlation id, keyed by input topic name; if several rows share a
	 * topic, the last one read wins the map entry.
	 */
	static class Aggregate {

		final UUID correlationId;
		final Map<String, String> messages;

		Aggregate(UUID correlationId, Map<String,String> messages) {
			this.correlationId = correlationId;
			this.messages = messages;
		}
	}

	AggregatorManager(
			FMEServerDBConnectionPool dbPool,
			MessageLogger msgLogger,
			IFMEResourceBundle resBundle,
			AutomationsLogger automationsLogger) {
		super(dbPool, msgLogger, resBundle);
		executor_ = Executors.newFixedThreadPool(1);
		automationsLogger_ = automationsLogger;
	}

	/**
	 * Writes the aggregator row first, then one topic link per name and direction; a topic name
	 * with no id throws NOT_FOUND and stops the remaining links.
	 */
	void addAggregator(IFMEAggregator agg) throws FMEServerException {
		execute(() -> {
			db_.addAggregator(agg.getId(), agg.getAutomationId(), agg.getSettings());
			var id = agg.getId();
			// direction: 0 = input, 1 = output, 2 = success, 3 = failure
			addAggregatorTopics(id, agg.getInputTopics(), 0);
			addAggregatorTopics(id, agg.getOutputTopics(), 1);
			addAggregatorTopics(id, agg.getSuccessTopics(), 2);
			addAggregatorTopics(id, agg.getFailureTopics(), 3);
		});
	}

	private void addAggregatorTopics(
			UUID aggregatorId, Set<String> topicNames, int direction)
					throws FMEServerException, SQLException {
		for (var name : topicNames) {
			var topicId = getTopicIdHelper(name);
			db_.addAggregatorTopic(aggregatorId, topicId, direction);
		}
	}

	/**
	 * Takes column 1 of the first matching row; an empty result throws NOT_FOUND with a localized
	 * message that names the topic.
	 */
	private long getTopicIdHelper(String name) throws FMEServerException, SQLException {
		try (var rs = db_.getTopicIDByName(name)) {
			if (rs.next()) {
				return rs.getLong(1);
			}
			var msg = resBundle_.getMessage(407035, new Object[]{name});
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, msg);
		}
	}

	int getAggregatorCount(UUID automationId) throws FMEServerException {
		return execute(() -> db_.getAggregators(automationId).size());
	}

	void removeAggregators(
			UUID automationId) throws FMEServerException {
		execute(() -> db_.removeAggregators(automationId));
	}

	/**
	 * Completeness is checked only after every endpoint's message from this call is stored, so an
	 * aggregator listed under two topics sees both. An id listed under topics A and B is added
	 * twice; the first check can complete and remove the aggregate, and the second then reads an
	 * empty set and reports 0 given.
	 */
	void processMessage(
			UUID correlationId,
			List<TopicRouterDB.TopicEndpoints> endpointsList,
			String json) throws FMEServerException {
		var aggregatorIds = new ArrayList<UUID>();
		execute(() -> {
			for (TopicRouterDB.TopicEndpoints e : endpointsList) {
				for (var id : e.aggregatorIds) {
					var check = processMessage(id, correlationId, e.topic, json);
					if ( ! check) {
						continue;
					}
					aggregatorIds.add(id);
				}
			}
		});
		// Nothing was stored, so no aggregate can have become complete.
		if (aggregatorIds.isEmpty()) {
			return;
		}
		execute(() -> {
			for (var id : aggregatorIds) {
				checkActiveAggregateCompleteness(id, correlationId);
			}
		});
	}

	/**
	 * Returns false when the message was handled immediately, and true only when it was stored as
	 * part of an active aggregate.
	 */
	private boolean processMessage(
			UUID aggregatorId,
			UUID correlationId,
			String inputTopic,
			String json) throws SQLException, FMEServerException {
		var aggregator = getAggregator(aggregatorId);
		if (aggregator.hasSingleInput() ||
			aggregator.getAggregationStrategy() == IFMEAggregator.AggregationStrategy.None) {
			processAggregate(
					aggregator, correlationId, Collections.singletonList(json));
			return false;
		}
		// Resolves the topic name to its id again; an unknown name throws before anything is
		// stored.
		var topicId = getTopicIdHelper(inputTopic);
		db_.addActiveAggregate(aggregator.getId(), correlationId, topicId, json);
		return true;
	}

	/**
	 * Logs the counts to the message logger and to the automation's log: with inputs {A,B,C} and
	 * rows for A and B, it reports 2 given of 3 expected.
	 */
	private void reportAggregateStatus(
			IFMEAggregator aggregator, Aggregate aggregate) {
		var numberExpected = aggregator.getInputTopics().size();
		var numberGiven = aggregate.messages.size();
		var msgLogger = new LogCallback(
			msgLogger_, i -> automationsLogger_.append(i, aggregator.getAutomationId()));
		msgLogger.inform(410135, numberGiven, numberExpected);
	}

	/**
	 * Reports status, then processes and removes the stored rows only when complete. Removal does
	 * not wait for the action, because processAggregate only submits it to the executor.
	 */
	private void checkActiveAggregateCompleteness(
			UUID aggregatorId, UUID correlationId) throws SQLException, FMEServerException {
		var aggregator = getAggregator(aggregatorId);
		var aggregate = getActiveAggregate(aggregatorId, correlationId);
		reportAggregateStatus(aggregator, aggregate);
		if ( ! isAggregateComplete(aggregator, aggregate)) {
			return;
		}
		processAggregate(aggregator, correlationId, aggregate.messages.values());
		db_.removeActiveAggregate(aggregatorId, correlationId);
	}

	/**
	 * Column 1 of each row is the topic name and column 2 is the JSON text.
	 */
	private Aggregate getActiveAggregate(
			UUID aggregatorId,
			UUID correlationId) throws SQLException {
		try (var rs = db_.getActiveAggregate(aggregatorId, correlationId)) {
			var messages = new HashMap<String,String>();
			while (rs.next()) {
				var topic = rs.getString(1);
				var json = rs.getString(2);
				messages.put(topic, json);
			}
			return new Aggregate(correlationId, messages);
		}
	}

	/**
	 * Set equality: inputs {A,B} with received {A} is false, and {A,B} is true. A received topic
	 * outside the inputs also makes it false.
	 */
	private boolean isAggregateComplete(
			IFMEAggregator aggregator, Aggregate aggregate) {
		return aggregator.getInputTopics().equals(aggregate.messages.keySet());
	}

	/**
	 * The substitutor and the message are built on the calling thread, and only the action and
	 * publishing run on the executor. A missing automation yields an empty name.
	 */
	private void processAggregate(
			IFMEAggregator aggregator,
			UUID correlationId,
			Collection<String> jsons) throws SQLException {
		var automation = db_.getAutomation(aggregator.getAutomationId());
		var automationName = automation.map(IFMEAutomation::getName).orElse("");
		var globals = db_.getAutomationCanvasGlobals(aggregator.getAutomationId());
		var substitutor = createSubstitutor(
				correlationId,
				jsons,
				automationName,
				aggregator.getAutomationId(),
				globals);
		var message = createAggregatedMessage(aggregator, jsons, substitutor);
		// An FMEServerException inside the task is written to both logs, because nothing waits on
		// the Future.
		executor_.submit(() -> {
			try {
				var checkSend = performAction(
						aggregator, correlationId, message, substitutor);
				// For actions other than Filter, this is sendMessage's result, so an aggregator
				// with no output topics takes the failure path.
				if (checkSend) {
					sendSuccessMessage(aggregator, correlationId, message);
					return;
				}
				sendFailureMessage(aggregator, correlationId, message);
			} catch (FMEServerException ex) {
				var msgLogger = new LogCallback(
						msgLogger_, i -> automationsLogger_.append(i, aggregator.getAutomationId()));
				msgLogger.error(ex.getLocalizedMessage());
			}
		});
	}

	/**
	 * With no topics it returns false without opening a session; the session is closed by
	 * try-with-resources after publishing.
	 */
	private static boolean sendMessage(
			Collection<String> topics,
			UUID correlationId,
			Map<String,String> message) throws FMEServerException {
		if (topics.isEmpty()) {
			return false;
		}
		try (var session = InternalClient.connect(Configuration.SessionType.Notifier)) {
			var manager = session.getNotificationManager();
			var notification = new FMENotification(
					new ArrayList<>(topics), message, correlationId);
			manager.publishNotification(notification);
			return true;
		}
	}

	private static void sendSuccessMessage(
			IFMEAggregator aggregator,
			UUID correlationId,
			Map<String,String> message) throws FMEServerException {
		// Only TopicMessage wraps the message under a "topic" envelope; other actions publish the
		// map as it is.
		if (aggregator.getAction() == IFMEAggregator.ActionType.TopicMessage) {
			message = MessageBuilder.create("topic")
					.addOriginal(message)
					.build();
		}
		sendMessage(aggregator.getSuccessTopics(), correlationId, message);
	}

	private void sendFailureMessage(
			IFMEAggregator aggregator,
			UUID correlationId,
			Map<String,String> message) throws FMEServerException {
		// Adds a DeadLetter error entry with localized text to the wrapped message.
		if (aggregator.getAction() == IFMEAggregator.ActionType.TopicMessage) {
			message = MessageBuilder.create("topic")
					.addOriginal(message)
					.addError(
							"DeadLetter",
							msgLogger_.getMessage(410148, new Object[0]))
					.build();
		}
		sendMessage(aggregator.getFailureTopics(), correlationId, message);
	}

	private Map<String,String> createAggregatedMessage(
			IFMEAggregator aggregator,
			Collection<String> jsons,
			Function<String,String> substitutor) {
		// MergeMessages, Filter and Log all publish the plain merge of the JSON inputs;
		// TopicMessage and UpdateSchema reshape it.
		switch (aggregator.getAction()) {
		case MergeMessages:
			return merge(jsons);
		case TopicMessage:
			return createTopicMessage(aggregator, jsons, substitutor);
		case Filter:
			return merge(jsons);
		case UpdateSchema:
			return updateSchema(aggregator, jsons, substitutor);
		case Log:
			return merge(jsons);
		default:
			throw new IllegalArgumentException("Unknown action provided: " + aggregator.getAction());
		}
	}

	private boolean performAction(
			IFMEAggregator aggregator,
			UUID correlationId,
			Map<String,String> message,
			Function<String,String> substitutor) throws FMEServerException {
		// Filter returns the filter result and never publishes to the output topics; Log writes
		// its formatted line first and then publishes like the other actions.
		switch (aggregator.getAction()) {
		case MergeMessages:
			break;
		case TopicMessage:
			break;
		case Filter:
			return filterMessage(aggregator.getFilter(), message);
		case UpdateSchema:
			break;
		case Log:
			logFormattedMessage(aggregator, correlationId, substitutor);
			break;
		default:
			throw new IllegalArgumentException("Unknown action provided: " + aggregator.getAction());
		}
		return sendMessage(aggregator.getOutputTopics(), correlationId, message);
	}

	/**
	 * Substitutions draw on the merged messages joined with the automation's canvas globals, with
	 * source and time keys filled in for the "topic" source.
	 */
	private static Function<String,String> createSubstitutor(
			UUID correlationId,
			Collection<String> jsons,
			String automationName,
			UUID automationId,
			Map<String,String> globals) {
		var map = merge(jsons);
		map = FMESubscriberPluginBase.joinMaps(map, globals);
		FMENotificationManager.ensureSourceAndTimeKeys(map, "topic");
		return FMESubscriberPluginBase.createEventSubstitutor(
				correlationId,
				map,
				automationName,
				automationId.toString());
	}

	/**
	 * A blank formatted message falls back to the plain merge. Otherwise keys and values are both
	 * substituted, and two keys that substitute to the same text make Collectors.toMap throw
	 * IllegalStateException.
	 */
	private static Map<String,String> createTopicMessage(
			IFMEAggregator aggregator,
			Collection<String> jsons,
			Function<String,String> substitutor) {
		var formattedMessage = aggregator.getFormattedMessage();
		if (StringUtils.isBlank(formattedMessage)) {
			return merge(jsons);
		}
		var settings = FMENotificationManager.createTopicMessage(
				formattedMessage);
		return settings.entrySet().stream().collect(Collectors.toMap(
				e -> substitutor.apply(e.getKey()),
				e -> substitutor.apply(e.getValue())));
	}

	private void logFormattedMessage(
			IFMEAggregator aggregator,
			UUID correlationId,
			Function<String,String> substitutor) {
		var msg = aggregator.getFormattedMessage();
		automationsLogger_.appendUserMessage(
				substitutor.apply(msg), correlationId, aggregator.getAutomationId());
	}

	/**
	 * Every filter value must be a substring of the message value under its key, and a missing key
	 * counts as the empty string. {status:"ok"} matches "not ok", and an empty filter matches
	 * every message.
	 */
	private static boolean filterMessage(
			Map<String,String> filter, Map<String,String> message) {
		return filter.entrySet().stream().allMatch(
				e -> message.getOrDefault(
						e.getKey(), StringUtils.EMPTY).contains(e.getValue()));
	}

	/**
	 * Parses each JSON string and puts all entries into one map, so a key present in several
	 * inputs keeps the value from whichever comes last in the collection's iteration order.
	 */
	private static Map<String,String> merge(Collection<String> jsons) {
		return jsons.stream()
				.map(JSONObject::new)
				.map(JsonHelper::toStringMap)
				.collect(HashMap::new, Map::putAll, Map::putAll);
	}

	/**
	 * Merges the inputs, adds source and time keys, then reshapes the map with the aggregator's
	 * event keys through the substitutor.
	 */
	private static Map<String,String> updateSchema(
			IFMEAggregator aggregator,
			Collection<String> jsons,
			Function<String,String> substitutor) {
		var eventKeys = aggregator.getEventKeys();
		var map = merge(jsons);
		FMENotificationManager.ensureSourceAndTimeKeys(map, "topic");
		return FMENotificationManager.applyEventKeys(map, eventKeys, substitutor);
	}

	/**
	 * Reads the automation id and settings, then the topic links by direction; a missing
	 * aggregator throws with a localized message naming the id.
	 */
	private IFMEAggregator getAggregator(
			UUID id) throws SQLException, FMEServerException {
		UUID automationId;
		String settings;
		try (var rs = db_.getAggregator(id)) {
			if ( ! rs.next()) {
				var msg = resBundle_.getMessage(
						410130, new Object[]{id});
				throw new FMEServerException(msg);
			}
			automationId = db_.getUuid(rs, 1);
			settings = rs.getString(2);
		}
		try (var rs = db_.getAggregatorTopics(id)) {
			var inputTopics = new ArrayList<String>();
			var outputTopics = new ArrayList<String>();
			var successTopics = new ArrayList<String>();
			var failureTopics = new ArrayList<String>();
			while (rs.next()) {
				var topic = rs.getString(1);
				var direction = rs.getInt(2);
				switch (direction) {
				case 0:
					inputTopics.add(topic);
					continue;
				case 1:
					outputTopics.add(topic);
					continue;
				case 2:
					successTopics.add(topic);
					continue;
				// Any direction other than 0, 1 or 2 is treated as a failure topic.
				default:
					failureTopics.add(topic);
				}
			}
			return FMEAggregator.fromSettings(
					id, inputTopics, outputTopics, successTopics, failureTopics, automationId, settings);
		}
	}
}
