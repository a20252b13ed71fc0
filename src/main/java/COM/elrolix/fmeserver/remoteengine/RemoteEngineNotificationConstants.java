/*
 * Holds the JSON key names and msgType values shared by the notification records, which implement
 * this interface so they can use the names unqualified. Changing a key here changes serialising
 * and parsing together.
 */
package COM.elrolix.fmeserver.remoteengine;

/**
 * Constants used to generate Notification objects.
 */
public interface RemoteEngineNotificationConstants {

    /* Keys */
    String kMsgType =       "msgType";
    String kMsgTypeContentRouterNotification = "contentRouterNotification";
    String kMsgTypeAutomationNotification = "automationNotification";

    /* automation notification keys*/
    String kTopicNames =    "topicNames";
    String kMessageMap =    "messageMap";
    String kEventId = "eventId";
    String kCorrelationId = "correlationId";
    String kCorrelationIds = "correlationIds";

    /* content router notification keys */
    String kAutomationId = "automationId";
    String kNodeId = "nodeId";
    String kRouteName = "routeName";
    String kRouteContent = "routeContent";
}
