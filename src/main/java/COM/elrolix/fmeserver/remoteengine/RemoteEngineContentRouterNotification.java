/*
 * Carries one route's name and content for an automation node as JSON, using the shared key
 * constants on both the writing and the reading side. fromJsonString requires all four fields and
 * throws if any is missing or either ID is not a valid UUID string. The msgType field is written
 * for the queue's reader but is not checked when parsing.
 */
package COM.elrolix.fmeserver.remoteengine;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Notification containing the name and contents of a route destination for an Automation.
 */
public record RemoteEngineContentRouterNotification(
        UUID automationId,
        UUID nodeId,
        String routeName,
        String routeContent
) implements RemoteEngineNotificationConstants {

    public String toJsonString(){
        JSONObject json = new JSONObject();
        json.put("msgType", kMsgTypeContentRouterNotification);
        json.put(kAutomationId, automationId);
        json.put(kNodeId, nodeId);
        json.put(kRouteName, routeName);
        json.put(kRouteContent, routeContent);
        return json.toString();
    }

    public static RemoteEngineContentRouterNotification fromJsonString(String jsonString) {
        JSONObject json = new JSONObject(jsonString);

        UUID automationId = UUID.fromString(json.getString(kAutomationId));
        UUID nodeId = UUID.fromString(json.getString(kNodeId));
        String routeName = json.getString(kRouteName);
        String routeContent = json.getString(kRouteContent);

        return new RemoteEngineContentRouterNotification(
                automationId,
                nodeId,
                routeName,
                routeContent
        );
    }
}
