/*
 * Converts an automation notification between this record and a JSON string, so it can travel
 * through a queue as text and be rebuilt on the other side. toJsonString writes a msgType marker
 * and the five fields under the shared key constants, and fromJsonString reads them back under the
 * same keys, so the two methods must change together. When reading, topicNames, messageMap,
 * eventId and correlationIds are required, while correlationId may be absent or JSON null.
 */
package COM.elrolix.fmeserver.remoteengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification containing RemoteTopic(s) and their messages
 */
public record RemoteEngineAutomationNotification(List<String> topicNames, //list of String (topic names)
                                                 Map<String, String> messageMap, // the remote topic name to the msg
                                                 UUID eventId,
                                                 UUID correlationId,
                                                 List<UUID> correlationIds
) implements RemoteEngineNotificationConstants {

    /**
     * The msgType literal has the same value as kMsgTypeAutomationNotification, which lets a
     * reader of the shared queue tell this message apart from a content router one. Because
     * correlationId is a plain object, org.json's put removes the key when it is null, so a null
     * correlationId is simply left out of the output.
     */
    public String toJsonString(){
        JSONObject json = new JSONObject();
        json.put("msgType", "automationNotification");
        json.put(kTopicNames, topicNames);
        json.put(kMessageMap, messageMap);
        json.put(kEventId, eventId);
        json.put(kCorrelationId, correlationId);
        json.put(kCorrelationIds, correlationIds);
        return json.toString();
    }

    /**
     * A missing required key, a non-string entry or a malformed UUID makes org.json or
     * UUID.fromString throw, so no partially filled record is ever returned.
     */
    public static RemoteEngineAutomationNotification fromJsonString(String jsonString) {
        JSONObject json = new JSONObject(jsonString);

        //topicNames
        List<String> topicNames = new ArrayList<>();
        JSONArray jsonTopicNames = json.getJSONArray(kTopicNames);
        for (int i = 0; i < jsonTopicNames.length(); i++) {
            topicNames.add(jsonTopicNames.getString(i));
        }

        // messageMap
        Map<String, String> messageMap = new HashMap<>();
        JSONObject jsonMessageMap = json.getJSONObject(kMessageMap);
        // Every map value must be a JSON string, because getString throws on numbers or nested
        // objects.
        for (Object key : jsonMessageMap.keySet()) {
            messageMap.put(key.toString(), jsonMessageMap.getString(key.toString()));
        }

        //eventId
        UUID eventId = UUID.fromString(json.getString(kEventId));

        //correlation id
        UUID correlationId = (json.has(kCorrelationId) && !json.isNull(kCorrelationId)) ? UUID.fromString(json.getString(kCorrelationId)) : null;

        //correlationIds (UUIDs)
        List<UUID> correlationIds = new ArrayList<>();
        // The correlationIds key is required even when the list is empty, and an empty array gives
        // an empty list.
        JSONArray jsonCorrelationIds = json.getJSONArray(kCorrelationIds);
        for (int i = 0; i < jsonCorrelationIds.length(); i++) {
            correlationIds.add(UUID.fromString(jsonCorrelationIds.getString(i)));
        }

        return new RemoteEngineAutomationNotification(
                topicNames,
                messageMap,
                eventId,
                correlationId,
                correlationIds
        );
    }
}
