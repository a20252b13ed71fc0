/*
 * Models one aggregator step of an automation: its topics grouped by role, the action it performs,
 * and its message, event attributes, filter, deployment parameters and logging mode. Instances
 * come from the Builder, usually through a static factory that fixes the action and sets only the
 * parts that action uses. An aggregator can be persisted as an AGGREGATOR XML element through
 * encodeTo and decodeFrom. It can also be persisted as a JSON settings string through getSettings
 * and fromSettings, where the id, automation id and topics stay outside the JSON and must be
 * passed back in.
 */
package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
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

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.json.JSONObject;

/**
 * Every field is final, but maps other than the topics map are kept by reference from the caller.
 * The getters return unmodifiable views, so a caller's later change to such a map still shows
 * through.
 */
public class FMEAggregator implements IFMEAggregator {
   /**
    * Written as the id attribute in XML but left out of the JSON settings, so fromSettings has to
    * be given it.
    */
   private final UUID id_;

   /**
    * Holds topic names per role. A role with no entry reads as an empty set in getTopics. Not part
    * of getSettings output.
    */
   private final Map<TopicType, Set<String>> topics_;

   /**
    * Like id_, this is stored as an XML attribute only and is a parameter of fromSettings rather
    * than part of the JSON.
    */
   private final UUID automationId_;

   /**
    * Stored both as an XML attribute and in the JSON settings.
    */
   private final String automationName_;

   /**
    * Each static factory fixes this: Merge, TopicMessage, UpdateSchema, Log, Filter or MergeGroup.
    * It is persisted by enum name and read back with valueOf.
    */
   private final ActionType action_;

   /**
    * The builder defaults this to an empty string. encodeTo writes it only when it is not blank.
    */
   private final String formattedMessage_;

   private final boolean shouldParseFormattedMessage_;

   /**
    * Among the factories, only createRouterWithSubstitution sets this. It is exposed through
    * getEventKeys and encoded under EVENT_KEYS/EVENT_KEY.
    */
   private final Map<String, String> eventAttributes_;

   /**
    * createFilteringRouter sets a one-entry map from key to the contains value. Other factories
    * leave the builder's empty map.
    */
   private final Map<String, String> filter_;

   private final Map<String, String> deploymentParams_;

   private final FMEAutomationLoggingMode loggingMode_;

   /**
    * Stores each argument as given. build, fromSettings and the Element constructor all end here.
    */
   private FMEAggregator(UUID id, Map<TopicType, Set<String>> topics, UUID automationId, String automationName,
         String formattedMessage, boolean shouldParseFormattedMessage, Map<String, String> eventAttributes, ActionType action,
         Map<String, String> filter, Map<String, String> deploymentParams, FMEAutomationLoggingMode loggingMode) {
      id_ = id;
      topics_ = topics;
      automationId_ = automationId;
      automationName_ = automationName;
      action_ = action;
      formattedMessage_ = formattedMessage;
      shouldParseFormattedMessage_ = shouldParseFormattedMessage;
      eventAttributes_ = eventAttributes;
      filter_ = filter;
      deploymentParams_ = deploymentParams;
      loggingMode_ = loggingMode;
   }

   /**
    * The constructor takes the id, automation identity, action, deployment params and logging
    * mode. Everything else has a default until a chained call sets it: empty message, false parse
    * flag, empty attribute and filter maps, and no topics.
    */
   public static class Builder {
      private final UUID id_;

      private final UUID automationId_;

      private final String automationName_;

      private final ActionType action_;

      /**
       * The aggregator receives a copy of this map. A later topic call on the same builder
       * therefore does not change aggregators already built from it.
       */
      private final Map<TopicType, Set<String>> topics_ = new HashMap<>();

      private final Map<String, String> deploymentParams_;

      private String formattedMessage_ = StringUtils.EMPTY;

      private boolean shouldParseFormattedMessage_;

      private Map<String, String> eventAttributes_ = Collections.emptyMap();

      private Map<String, String> filter_ = Collections.emptyMap();

      private final FMEAutomationLoggingMode loggingMode_;

      public Builder(UUID id, UUID automationId, String automationName, ActionType action,
                     Map<String, String> deploymentParams, FMEAutomationLoggingMode loggingMode) {
         id_ = id;
         automationId_ = automationId;
         automationName_ = automationName;
         action_ = action;
         deploymentParams_ = deploymentParams;
         loggingMode_ = loggingMode;
      }

      /**
       * Copies the list into a set, so duplicate names collapse and order is lost. Calling it
       * again replaces the Input entry rather than adding to it. A null list makes the HashSet
       * constructor throw NullPointerException.
       */
      public Builder withInputTopics(List<String> topics) {
         topics_.put(TopicType.Input, new HashSet<>(topics));
         return this;
      }

      /**
       * Same copying and replacing rules as withInputTopics, applied to the Output role.
       */
      public Builder withOutputTopics(List<String> topics) {
         topics_.put(TopicType.Output, new HashSet<>(topics));
         return this;
      }

      /**
       * Sets both roles in one call, each deduplicated on its own. For example, success [a, a] and
       * failure [a] give Success={a} and Failure={a}, so one topic may sit in both roles.
       */
      public Builder withSuccessAndFailureTopics(List<String> successTopics, List<String> failureTopics) {
         topics_.put(TopicType.Success, new HashSet<>(successTopics));
         topics_.put(TopicType.Failure, new HashSet<>(failureTopics));
         return this;
      }

      /**
       * Same rules as withSuccessAndFailureTopics, for the InputForSuccess and InputForFailure
       * roles.
       */
      public Builder withSuccessAndFailureInputTopics(List<String> successInputTopics, List<String> failureInputTopics) {
         topics_.put(TopicType.InputForSuccess, new HashSet<>(successInputTopics));
         topics_.put(TopicType.InputForFailure, new HashSet<>(failureInputTopics));
         return this;
      }

      public Builder withFormattedMessage(String formattedMessage) {
         formattedMessage_ = formattedMessage;
         return this;
      }

      public Builder withShouldParseFormattedMessage(boolean shouldParseFormattedMessage) {
         shouldParseFormattedMessage_ = shouldParseFormattedMessage;
         return this;
      }

      /**
       * Keeps the caller's map itself, not a copy, and the built aggregator shares it.
       */
      public Builder withEventAttributes(Map<String, String> eventAttributes) {
         eventAttributes_ = eventAttributes;
         return this;
      }

      /**
       * Kept by reference, like the event attributes.
       */
      public Builder withFilter(Map<String, String> filter) {
         filter_ = filter;
         return this;
      }

      /**
       * Copies only the outer topics map. The sets inside are shared with the builder, but the
       * builder only ever replaces entries and never mutates a set, so one builder can safely
       * yield several aggregators with differing topics.
       */
      public FMEAggregator build() {
         return new FMEAggregator(id_, new HashMap<>(topics_), automationId_, automationName_, formattedMessage_, shouldParseFormattedMessage_,
               eventAttributes_, action_, filter_, deploymentParams_, loggingMode_);
      }
   }

   public static Builder builder(UUID id, UUID automationId, String automationName, ActionType action,
                                  Map<String, String> deploymentParams, FMEAutomationLoggingMode loggingMode) {
      return new Builder(id, automationId, automationName, action, deploymentParams, loggingMode);
   }

   /**
    * Merge aggregator with input and output topics only. Message, attributes and filter keep the
    * builder defaults.
    */
   public static FMEAggregator createAggregator(UUID id, List<String> inputTopics, List<String> outputTopics, UUID automationId,
         String automationName, Map<String, String> deploymentParams, FMEAutomationLoggingMode loggingMode) {
      return builder(id, automationId, automationName, ActionType.Merge, deploymentParams, loggingMode)
            .withInputTopics(inputTopics).withOutputTopics(outputTopics).build();
   }

   /**
    * TopicMessage router using four topic roles plus the message and its parse flag.
    */
   public static FMEAggregator createRouterWithTopicMessage(UUID id, List<String> inputTopics, List<String> outputTopics,
         List<String> successTopics, List<String> failureTopics, UUID automationId, String automationName,
         String formattedMessage, boolean shouldParseFormattedMessage, Map<String, String> deploymentParams, FMEAutomationLoggingMode loggingMode) {
      return builder(id, automationId, automationName, ActionType.TopicMessage, deploymentParams, loggingMode)
            .withInputTopics(inputTopics).withOutputTopics(outputTopics).withSuccessAndFailureTopics(successTopics, failureTopics)
            .withFormattedMessage(formattedMessage).withShouldParseFormattedMessage(shouldParseFormattedMessage).build();
   }

   /**
    * UpdateSchema aggregator whose only extra data is the event attributes.
    */
   public static FMEAggregator createRouterWithSubstitution(UUID id, List<String> inputTopics, List<String> outputTopics,
         UUID automationId, String automationName, Map<String, String> eventAttributes, Map<String, String> deploymentParams, FMEAutomationLoggingMode loggingMode) {
      return builder(id, automationId, automationName, ActionType.UpdateSchema, deploymentParams, loggingMode)
            .withInputTopics(inputTopics).withOutputTopics(outputTopics).withEventAttributes(eventAttributes).build();
   }

   /**
    * Log aggregator carrying a formatted message and no success or failure topics.
    */
   public static FMEAggregator createLogger(UUID id, List<String> inputTopics, List<String> outputTopics, String formattedMessage,
         UUID automationId, String automationName, Map<String, String> deploymentParams, FMEAutomationLoggingMode loggingMode) {
      return builder(id, automationId, automationName, ActionType.Log, deploymentParams, loggingMode)
            .withInputTopics(inputTopics).withOutputTopics(outputTopics).withFormattedMessage(formattedMessage).build();
   }

   /**
    * Sets no Output topics, so getTopics(Output) returns an empty set. The filter is an immutable
    * single-entry map, for example key "status" with contains "ok" gives {status=ok}.
    */
   public static FMEAggregator createFilteringRouter(UUID id, List<String> inputTopics, List<String> successTopics,
         List<String> failureTopics, String key, String contains, UUID automationId, String automationName, Map<String, String> deploymentParams, FMEAutomationLoggingMode loggingMode) {
      return builder(id, automationId, automationName, ActionType.Filter, deploymentParams, loggingMode)
         .withInputTopics(inputTopics).withSuccessAndFailureTopics(successTopics, failureTopics)
         .withFilter(Collections.singletonMap(key, contains)).build();
   }

   /**
    * MergeGroup aggregator, the only factory that sets all six topic roles.
    */
   public static FMEAggregator createMergeGroupAggregator(UUID id, List<String> input, List<String> output, List<String> success,
         List<String> failure, List<String> inputForSuccess, List<String> inputForFailure,
         UUID automationId, String automationName, Map<String, String> deploymentParams, FMEAutomationLoggingMode loggingMode) {
      return builder(id, automationId, automationName, ActionType.MergeGroup, deploymentParams, loggingMode)
            .withInputTopics(input).withOutputTopics(output).withSuccessAndFailureTopics(success, failure)
            .withSuccessAndFailureInputTopics(inputForSuccess, inputForFailure).build();
   }

   /**
    * Reads the names encodeTo writes. The id, automation-id, action and automation-logging-mode
    * attributes and the TOPICS child must all be present: a missing attribute or element reaches
    * UUID.fromString, valueOf or decodeTopicsFrom as null and throws. A malformed UUID or an
    * unknown enum name throws IllegalArgumentException. The message is taken from the element's
    * own text.
    */
   private FMEAggregator(Element node) {
       this(UUID.fromString(node.attributeValue("id")),
            decodeTopicsFrom(node.element("TOPICS")),
            UUID.fromString(node.attributeValue("automation-id")),
            node.attributeValue("automation-name"),
            node.getText(),
            Boolean.parseBoolean(node.attributeValue("should-parse-formatted-message")),
            FMEAutomationNode.decodeMapFrom(node.element("EVENT_KEYS"), "EVENT_KEY"),
            ActionType.valueOf(node.attributeValue("action")),
            FMEAutomationNode.decodeMapFrom(node.element("FILTER"), "KEY"),
            FMEAutomationNode.decodeMapFrom(node.element("DEPLOYMENT_PARAMS"), "DEPLOYMENT_PARAM"),
            FMEAutomationLoggingMode.valueOf(node.attributeValue("automation-logging-mode")));
   }

   @Override public UUID getId() {
      return id_;
   }

   /**
    * A role never set yields an empty set rather than null.
    */
   @Override public Set<String> getTopics(TopicType type) {
      return Collections.unmodifiableSet(topics_.getOrDefault(type, Collections.emptySet()));
   }

   /**
    * Counts distinct input topics, since topics are sets. For example, inputs [a, a] give one
    * topic and true, while [a, b] give false.
    */
   @Override public boolean hasSingleInput() {
      return getTopics(TopicType.Input).size() == 1;
   }

   @Override public UUID getAutomationId() {
      return automationId_;
   }

   @Override public String getAutomationName() {
      return automationName_;
   }

   @Override public ActionType getAction() {
      return action_;
   }

   @Override public String getFormattedMessage() {
      return formattedMessage_;
   }

   @Override public boolean shouldParseFormattedMessage() { return shouldParseFormattedMessage_; }

   @Override public Map<String, String> getEventKeys() {
      return Collections.unmodifiableMap(eventAttributes_);
   }

   @Override public Map<String, String> getFilter() {
      return Collections.unmodifiableMap(filter_);
   }

   @Override public Map<String, String> getDeploymentParams() {
      return Collections.unmodifiableMap(deploymentParams_);
   }

   @Override public FMEAutomationLoggingMode getAutomationLoggingMode() {
      return loggingMode_;
   }

   /**
    * Serializes every field except id, automationId and topics into a JSON string. action and
    * loggingMode go in as enum values and come back in fromSettings through valueOf on their
    * string form.
    */
   @Override
   public String getSettings() {
      Map<String, Object> map = new HashMap<>();
      map.put("formattedMessage", formattedMessage_);
      map.put("shouldParseFormattedMessage", shouldParseFormattedMessage_);
      map.put("eventAttributes", eventAttributes_);
      map.put("action", action_);
      map.put("filter", filter_);
      map.put("deploymentParams", deploymentParams_);
      map.put("loggingMode", loggingMode_);
      map.put("automationName", automationName_);
      return JsonHelper.toJSON(map).toString();
   }

   /**
    * Inverse of getSettings, with the topics map used as passed and not copied. A missing
    * shouldParseFormattedMessage entry makes the Boolean unboxing throw NullPointerException. An
    * unknown action or logging mode name makes valueOf throw IllegalArgumentException.
    */
   public static FMEAggregator fromSettings(UUID id, Map<TopicType, Set<String>> topics, UUID automationId, String settings) {
      Map<String, Object> map = JsonHelper.toMap(new JSONObject(settings));
      String formattedMessage = (String) map.get("formattedMessage");
      boolean shouldParseFormattedMessage = (Boolean) map.get("shouldParseFormattedMessage");
      Map<String, String> eventAttributes = (Map<String, String>) map.get("eventAttributes");
      ActionType action = ActionType.valueOf((String) map.get("action"));
      Map<String, String> filter = (Map<String, String>) map.get("filter");
      Map<String, String> deploymentParams = (Map<String, String>) map.get("deploymentParams");
      FMEAutomationLoggingMode loggingMode = FMEAutomationLoggingMode.valueOf((String) map.get("loggingMode"));
      String automationName = (String) map.get("automationName");
      return new FMEAggregator(id, topics, automationId, automationName, formattedMessage,
              shouldParseFormattedMessage, eventAttributes, action, filter, deploymentParams, loggingMode);
   }

   /**
    * Adds one AGGREGATOR child under root. Identity, flags and action go in attributes, the
    * message in the element text, and topics and the three maps in child elements. These names
    * must stay in step with the Element constructor and the fromString/toString pair.
    */
   @Override
   public void encodeTo(Element root) {
      Element node = root.addElement("AGGREGATOR");
      node.addAttribute("id", id_.toString());
      node.addAttribute("automation-id", automationId_.toString());
      node.addAttribute("automation-name", automationName_);
      node.addAttribute("automation-logging-mode", loggingMode_.toString());
      // A blank message is not written, so decoding reads only whatever text the element itself
      // holds.
      if (StringUtils.isNotBlank(formattedMessage_)) {
         node.setText(formattedMessage_);
      }
      node.addAttribute("should-parse-formatted-message", Boolean.toString(shouldParseFormattedMessage_));

      // TOPICS is written even when there are no topics, because decodeTopicsFrom reads it
      // unconditionally.
      Element topics = node.addElement("TOPICS");
      encodeTopicsTo(topics);

      FMEAutomationNode.encodeMapTo(node, eventAttributes_, "EVENT_KEYS", "EVENT_KEY");

      node.addAttribute("action", action_.toString());

      FMEAutomationNode.encodeMapTo(node, filter_, "FILTER", "KEY");

      FMEAutomationNode.encodeMapTo(node, deploymentParams_, "DEPLOYMENT_PARAMS", "DEPLOYMENT_PARAM");
   }

   // Groups the topic texts by the topic type named by each child element
   private static Map<TopicType, Set<String>> decodeTopicsFrom(Element node) {
      // For example, children INPUT a, INPUT b and SUCCESS c give {Input=[a, b], Success=[c]}.
      // Roles with no child get no key, which getTopics turns into an empty set. An unknown child
      // name throws through fromString.
      return node.elements().stream().collect(
         Collectors.groupingBy(element -> fromString(element.getName()), Collectors.mapping(Element::getText, Collectors.toSet())));
   }

   /**
    * Expects the element that was passed to encodeTo and reads its first AGGREGATOR child. If
    * there is none, node is null and the constructor throws NullPointerException.
    */
   public static IFMEAggregator decodeFrom(Element root) {
       Element node = root.element("AGGREGATOR");
       return new FMEAggregator(node);
   }

   private void encodeTopicsTo(Element node) {
      // Writes one child per topic, named by its role. HashMap and HashSet iteration order is
      // unspecified, so child order can differ between runs.
      topics_.forEach((type, topics) -> topics.forEach(topic -> node.addElement(toString(type)).setText(topic)));
   }

   /**
    * Inverse of toString below. Both switches must list the same six names, or decoding of a
    * written element fails here with IllegalArgumentException.
    */
   private static TopicType fromString(String name) {
      switch (name) {
         case "INPUT":
            return TopicType.Input;
         case "OUTPUT":
            return TopicType.Output;
         case "SUCCESS":
            return TopicType.Success;
         case "FAILURE":
            return TopicType.Failure;
         case "INPUT_FOR_SUCCESS":
            return TopicType.InputForSuccess;
         case "INPUT_FOR_FAILURE":
            return TopicType.InputForFailure;
         default:
            throw new IllegalArgumentException("Unexpected aggregator topic type: " + name);
      }
   }

   /**
    * A static overload taking a TopicType, separate from Object.toString. It supplies the child
    * element names used by encodeTopicsTo.
    */
   private static String toString(TopicType type) {
      switch (type) {
         case Input:
            return "INPUT";
         case Output:
            return "OUTPUT";
         case Success:
            return "SUCCESS";
         case Failure:
            return "FAILURE";
         case InputForSuccess:
            return "INPUT_FOR_SUCCESS";
         case InputForFailure:
            return "INPUT_FOR_FAILURE";
         default:
            throw new IllegalArgumentException("Unexpected aggregator topic type: " + type);
      }
   }
}
