/*
 * Holds the configuration of one aggregator node in a notification engine: its input, output,
 * success and failure topics, its owning automation, an aggregation strategy, an action type, and
 * the message, event-key and filter data that action uses. Each static factory fixes a
 * strategy/action pair and fills the fields that variant does not use with empty lists, maps or an
 * empty string. The configuration round-trips in two ways: as an AGGREGATOR XML element through
 * encodeTo and decodeFrom, or as a JSON settings string through getSettings and fromSettings, with
 * the topics and ids passed alongside the string. Getters hand out unmodifiable views over the
 * stored collections.
 */
package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.automation.FMEAutomationNode;
import COM.elrolix.utility.JsonHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.json.JSONObject;

/**
 * This class contains information about the IFMEAggregator's (AGGREGATOR) contained within a
 * Notification Engine's configuration.
 *
 */
public class FMEAggregator implements IFMEAggregator {
    private final UUID id_;
    private final Set<String> inputTopics_;
    private final Set<String> outputTopics_;
    private final Set<String> successTopics_;
    private final Set<String> failureTopics_;
    private final UUID automationId_;
    private final AggregationStrategy strategy_;
    private final ActionType action_;
    private final String formattedMessage_;
    /**
     * Unlike the topic sets, these two maps keep the reference the constructor receives, so the
     * factories' Collections.emptyMap and singletonMap results are stored as they are.
     */
    private final Map<String, String> eventKeys_;
    private final Map<String, String> filter_;

    /**
     * Each topic list is copied into a HashSet, so duplicates collapse and order is lost:
     * ["a","a","b"] is stored as {a,b}.
     */
    private FMEAggregator(UUID id, List<String> inputTopics, List<String> outputTopics,
                          List<String> successTopics, List<String> failureTopics,
                          UUID automationId, String formattedMessage, Map<String, String> eventKeys,
                          AggregationStrategy strategy, ActionType action,
                          Map<String, String> filter) {
        id_ = id;
        inputTopics_ = new HashSet<>(inputTopics);
        outputTopics_ = new HashSet<>(outputTopics);
        successTopics_ = new HashSet<>(successTopics);
        failureTopics_ = new HashSet<>(failureTopics);
        automationId_ = automationId;
        strategy_ = strategy;
        action_ = action;
        formattedMessage_ = formattedMessage;
        eventKeys_ = eventKeys;
        filter_ = filter;
    }

    /**
     * Builds the only variant that uses the Merge strategy, paired with MergeMessages; it has no
     * success or failure topics, no message, no event keys and no filter.
     */
    public static FMEAggregator createAggregator(UUID id, List<String> inputTopics,
                                                 List<String> outputTopics, UUID automationId) {
        return new FMEAggregator(id, inputTopics, outputTopics,
            Collections.emptyList(), Collections.emptyList(), automationId, "",
            Collections.emptyMap(), AggregationStrategy.Merge,
            ActionType.MergeMessages, Collections.emptyMap());
    }

    /**
     * The one factory that sets a message together with success and failure topics; the strategy
     * is None and the action is TopicMessage.
     */
    public static FMEAggregator createRouterWithTopicMessage(UUID id, List<String> inputTopics,
                                                             List<String> outputTopics,
                                                             List<String> successTopics,
                                                             List<String> failureTopics,
                                                             UUID automationId,
                                                             String formattedMessage) {
            return new FMEAggregator(id, inputTopics, outputTopics,
                successTopics, failureTopics, automationId,
                formattedMessage, Collections.emptyMap(), AggregationStrategy.None,
                ActionType.TopicMessage, Collections.emptyMap());
    }

    /**
     * Only the event-key map distinguishes this variant; its action is UpdateSchema and its
     * message is "".
     */
    public static FMEAggregator createRouterWithSubstitution(UUID id, List<String> inputTopics,
                                                             List<String> outputTopics,
                                                             UUID automationId,
                                                             Map<String, String> eventKeys) {
        return new FMEAggregator(id, inputTopics, outputTopics,
            Collections.emptyList(), Collections.emptyList(), automationId, "",
            eventKeys, AggregationStrategy.None,
            ActionType.UpdateSchema, Collections.emptyMap());
    }

    /**
     * Note the parameter order: formattedMessage comes before automationId here, unlike the other
     * factories.
     */
    public static FMEAggregator createLogger(UUID id, List<String> inputTopics,
                                             List<String> outputTopics,
                                             String formattedMessage, UUID automationId) {
        return new FMEAggregator(id, inputTopics, outputTopics,
            Collections.emptyList(), Collections.emptyList(), automationId, formattedMessage,
            Collections.emptyMap(), AggregationStrategy.None, ActionType.Log, Collections.emptyMap());
    }

    /**
     * Has no output topics; the filter becomes a one-entry map, so filtering on key "status" with
     * contains "ok" stores {status=ok}.
     */
    public static FMEAggregator createFilteringRouter(UUID id, List<String> inputTopics,
                                                      List<String> successTopics,
                                                      List<String> failureTopics, String key,
                                                      String contains, UUID automationId) {
        return new FMEAggregator(id, inputTopics,
            Collections.emptyList(), successTopics, failureTopics,
            automationId, "", Collections.emptyMap(), AggregationStrategy.None,
            ActionType.Filter, Collections.singletonMap(key, contains));
    }

    /**
     * Reverses encodeTo. The id, automation-id, strategy and action attributes must be present and
     * must parse, or a UUID or enum parse fails with an exception. The element's own text becomes
     * the message.
     */
    private FMEAggregator(Element node) {
        this(UUID.fromString(node.attributeValue("id")),
            decodeTopicsFrom(node.element("TOPICS"), "INPUT_TOPIC"),
            decodeTopicsFrom(node.element("TOPICS"), "OUTPUT_TOPIC"),
            decodeTopicsFrom(node.element("TOPICS"), "SUCCESS_TOPIC"),
            decodeTopicsFrom(node.element("TOPICS"), "FAILURE_TOPIC"),
            UUID.fromString(node.attributeValue("automation-id")),
            node.getText(),
            FMEAutomationNode.decodeMapFrom(node.element("EVENT_KEYS"), "EVENT_KEY"),
            AggregationStrategy.valueOf(node.attributeValue("strategy")),
            ActionType.valueOf(node.attributeValue("action")),
            FMEAutomationNode.decodeMapFrom(node.element("FILTER"), "KEY"));
    }

    @Override
    public UUID getId() {
        return id_;
    }

    @Override
    public Set<String> getInputTopics() {
        return Collections.unmodifiableSet(inputTopics_);
    }

    @Override
    public Set<String> getOutputTopics() {
        return Collections.unmodifiableSet(outputTopics_);
    }

    @Override
    public Set<String> getSuccessTopics() {
        return Collections.unmodifiableSet(successTopics_);
    }

    @Override
    public Set<String> getFailureTopics() {
        return Collections.unmodifiableSet(failureTopics_);
    }


    /**
     * Counts distinct topics, because duplicates were dropped in the constructor; input ["t","t"]
     * therefore counts as a single input.
     */
    @Override
    public boolean hasSingleInput() {
        return inputTopics_.size() == 1;
    }

    @Override
    public UUID getAutomationId() {
        return automationId_;
    }

    @Override
    public AggregationStrategy getAggregationStrategy() {
        return strategy_;
    }

    @Override
    public ActionType getAction() {
        return action_;
    }

    @Override
    public String getFormattedMessage() {
        return formattedMessage_;
    }

    @Override
    public Map<String, String> getEventKeys() {
        return Collections.unmodifiableMap(eventKeys_);
    }

    @Override
    public Map<String, String> getFilter() {
        return Collections.unmodifiableMap(filter_);
    }

    /**
     * Serializes only the non-topic, non-id fields, so any reader must get the topics and both
     * UUIDs from elsewhere, as fromSettings does.
     */
    @Override
    public String getSettings() {
        Map<String, Object> map = new HashMap<>();
        map.put("formattedMessage", formattedMessage_);
        map.put("eventKeys", eventKeys_);
        map.put("strategy", strategy_);
        map.put("action", action_);
        map.put("filter", filter_);
        return JsonHelper.toJSON(map).toString();
    }

    /**
     * Reads back the five keys that getSettings writes. The enums are rebuilt with valueOf, so the
     * stored strategy and action strings must match a constant name exactly. The raw Map casts are
     * unchecked.
     */
    public static FMEAggregator fromSettings(UUID id, List<String> inputTopics,
                                             List<String> outputTopics,
                                             List<String> successTopics,
                                             List<String> failureTopics,
                                             UUID automationId,
                                             String settings) {
        Map<String, Object> map = JsonHelper.toMap(new JSONObject(settings));
        String formattedMessage = (String) map.get("formattedMessage");
        Map<String, String> eventKeys = (Map) map.get("eventKeys");
        AggregationStrategy strategy = AggregationStrategy.valueOf((String) map.get("strategy"));
        ActionType action = ActionType.valueOf((String) map.get("action"));
        Map<String, String> filter = (Map) map.get("filter");
        return new FMEAggregator(id, inputTopics, outputTopics, successTopics,
            failureTopics, automationId, formattedMessage,
            eventKeys, strategy, action, filter);
    }

    /**
     * Appends a new AGGREGATOR child on each call, so calling it twice on the same root yields two
     * elements, and decodeFrom reads only the first.
     */
    @Override
    public void encodeTo(Element root) {
        Element node = root.addElement("AGGREGATOR");
        node.addAttribute("id", id_.toString());
        node.addAttribute("automation-id", automationId_.toString());
        // A blank message such as "" or "  " is not written, so a whitespace-only message does not
        // survive a round trip through XML.
        if (StringUtils.isNotBlank(formattedMessage_)) {
            node.setText(formattedMessage_);
        }
        Element topics = node.addElement("TOPICS");
        // The topics come from HashSets, so the order of the topic elements can differ from the
        // order in which the topics were first given.
        inputTopics_.forEach(it -> topics.addElement("INPUT_TOPIC").setText(it));
        outputTopics_.forEach(it -> topics.addElement("OUTPUT_TOPIC").setText(it));
        successTopics_.forEach(it -> topics.addElement("SUCCESS_TOPIC").setText(it));
        failureTopics_.forEach(it -> topics.addElement("FAILURE_TOPIC").setText(it));
        FMEAutomationNode.encodeMapTo(node, eventKeys_, "EVENT_KEYS", "EVENT_KEY");
        node.addAttribute("strategy", strategy_.toString());
        node.addAttribute("action", action_.toString());
        FMEAutomationNode.encodeMapTo(node, filter_, "FILTER", "KEY");
    }

    /**
     * Collects the text of every direct child with the given name; a TOPICS element with no such
     * children yields an empty list.
     */
    private static List<String> decodeTopicsFrom(Element node, String name) {
        return node.elements(name).stream().map(Element::getText).collect(Collectors.toList());
    }

    /**
     * Takes the first AGGREGATOR child of root; if there is none, the private constructor receives
     * null and fails.
     */
    public static IFMEAggregator decodeFrom(Element root) {
        Element node = root.element("AGGREGATOR");
        return new FMEAggregator(node);
    }
}
