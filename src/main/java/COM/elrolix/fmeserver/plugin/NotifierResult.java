package COM.elrolix.fmeserver.plugin;

import java.util.Collections;
import java.util.Map;

/**
 * The outcome of delivering one notification: its type, the reason of a failure and the content
 * that goes into the success or failure message.
 */
public class NotifierResult {

    /**
     * DeadLetter is a failure that may be retried; InvalidMessage is one that will fail again.
     */
    public enum Type { Success, DeadLetter, InvalidMessage }

    private final Type type_;
    private final String reason_;
    private final Map<String, String> content_;

    private NotifierResult(Type type, String reason, Map<String, String> content) {
        type_ = type;
        reason_ = reason;
        content_ = content;
    }

    public static NotifierResult success(Map<String, String> content) {
        return new NotifierResult(Type.Success, null, content);
    }

    public static NotifierResult deadLetter(String reason) {
        return deadLetter(reason, Collections.emptyMap());
    }

    public static NotifierResult deadLetter(String reason, Map<String, String> content) {
        return new NotifierResult(Type.DeadLetter, reason, content);
    }

    public static NotifierResult invalidMessage(String reason) {
        return invalidMessage(reason, Collections.emptyMap());
    }

    public static NotifierResult invalidMessage(String reason, Map<String, String> content) {
        return new NotifierResult(Type.InvalidMessage, reason, content);
    }

    public Type getType() {
        return type_;
    }

    /** Null for a success. */
    public String getReason() {
        return reason_;
    }

    public Map<String, String> getContent() {
        return content_;
    }
}
