package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A representation of a message publisher's definitions used to publish well-formed messages from
 * a message aggregator. A message aggregator is the core of the message bus: a component represented
 * on the message bus that aggregates events (a FME job, a file download heartbeat, etc.) coming from
 * various connections and publishes them as properly-defined messages into the message bus. The message
 * publisher represents the definitions that enables the aggregator to properly create and publish a 
 * message, including the information required to interact with producers, subscribers and third party 
 * applications (such as graphical elements that can display the information in the message bus).  
 * Example Aggregator XML:
 * <pre>
 * {@code <AGGREGATOR id="e741f009-d2b6-4d76-9ab1-f6cf8c87606d" persistent="true">
 * <NAME  >FME Message Aggregator</NAME>
 * <DEFINITION  >
 *   <PROPERTY category="OBJECT" value="{MetadataReaderPath\=C:\opt\fmeserver\server\resources\webui\mb-aggregator-definition.fmx,DebugMode\=false,AutomationParams\={NAME\=MessageAggregator, VERSION\=0.1, EVENT_IN_QUEUE\=AggregatorIn, READY_OUT_QUEUE\=AggregatorOut},NAME_PROPERTY\=NAME,FAILURE_OUT_QUEUE\=AggregatorOut,TOPICS_PROPERTY\=TOPICS,FORMATTED_MESSAGE_PROPERTY\=MESSAGE,EVENT_ID_PROPERTY\=EVENT_ID,ACTION_ENABLED_PROPERTY_PREFIX\=ENABLE_,ACTION_PARAM_PROPERTY_PREFIX\=PARAMETER_,SUBSCRIPTION_GROUPS_PROPERTY\=GROUPS,EVENT_USER_DATA\=USERPARAMETERS,ACTION_PROPERTY\=ACTION,ID_PROPERTY\=AGGREGATOR_ID,FME_MESSAGE_PROPERTY\=FME_MESSAGE}" name="SETTINGS"/>
 *   <PROPERTY category="DESCRIPTION" value="" name="NOTIFICATION"/>
 *   <PROPERTY category="DESCRIPTION" value="" name="LABEL"/>
 * </DEFINITION>
 * <ASSIGNEDTOPICS  />
 * <SUGGESTEDTOPICS  >
 *  <SUGGESTEDTOPIC topic="TH: Add Attribute" />
 *  <SUGGESTEDTOPIC topic="TH: Send Message Logging" />
 *  <SUGGESTEDTOPIC topic="TH: Merge Messages" />
 *  <SUGGESTEDTOPIC topic="TH: Merge Group" />
 *  <SUGGESTEDTOPIC topic="Publication Events" />
 *  <SUGGESTEDTOPIC topic="Catalog Events" />
 *  <SUGGESTEDTOPIC topic="Programmatic Generated Statistics" />
 *  <SUGGESTEDTOPIC topic="File Download Events" />
 *  <SUGGESTEDTOPIC topic="TH: Topic Aliasing" />
 *  <SUGGESTEDTOPIC topic="TH: JSON to Properties" />
 *  <SUGGESTEDTOPIC topic="Job Completion" />
 *  <SUGGESTEDTOPIC topic="TH: Update Schema" />
 * </SUGGESTEDTOPICS>
 * </AGGREGATOR>
 * </pre>
 */
public interface IFMEAggregator extends IEncodable {
    /**
     * getTopics takes one of these to choose which set of topic names to return.
     */
    enum TopicType {Input, Output, Success, Failure, InputForSuccess, InputForFailure}
    enum ActionType {Merge, TopicMessage, UpdateSchema, Log, Filter, MergeGroup}

    /**
     * Corresponds to the "id" attribute of the AGGREGATOR element in the example above.
     */
    UUID getId();    
    /**
     * Returns a Set, so a topic name appears at most once for a given TopicType.
     */
    Set<String> getTopics(TopicType topicType);
	boolean hasSingleInput();
	UUID getAutomationId();
	String getAutomationName();
	ActionType getAction();
	String getFormattedMessage();
	boolean shouldParseFormattedMessage();
	Map<String, String> getEventKeys();
	Map<String, String> getFilter();
	Map<String, String> getDeploymentParams();
	/**
	 * Returns the logging mode as FMEAutomationLoggingMode, whereas IFMESubscription returns its
	 * logging mode as a String.
	 */
	FMEAutomationLoggingMode getAutomationLoggingMode();
	String getSettings();
}
