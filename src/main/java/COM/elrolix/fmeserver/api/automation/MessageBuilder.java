package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.utility.ds.FormattedDate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the message an automation component passes on: the upstream message it received, the
 * content it adds and, on failure, an error. The builder's source and the time it was created
 * replace the source and time of the upstream message.
 */
public class MessageBuilder {
    private final String source_;
    private final String time_;
    private final Map<String, String> original_ = new HashMap<>();
    private final Map<String, String> content_ = new HashMap<>();
    private final Map<String, String> error_ = new HashMap<>();

    private MessageBuilder(String source) {
        source_ = source;
        time_ = FormattedDate.formatDateOutput(new Date());
    }

    public static MessageBuilder create(String source) {
        return new MessageBuilder(source);
    }

    /**
     * A null message adds nothing.
     */
    public MessageBuilder addOriginal(Map<String, String> message) {
        if (message != null) {
            original_.putAll(message);
        }
        return this;
    }

    /**
     * Content keys replace upstream keys of the same name. A null content adds nothing.
     */
    public MessageBuilder addContent(Map<String, String> content) {
        if (content != null) {
            content_.putAll(content);
        }
        return this;
    }

    public MessageBuilder addError(String type, String message) {
        error_.put("error.type", type);
        error_.put("error.message", message);
        return this;
    }

    /**
     * Returns a new mutable map on each call.
     */
    public Map<String, String> build() {
        Map<String, String> result = new HashMap<>(original_);
        result.putAll(content_);
        result.putAll(error_);
        result.put("source", source_);
        result.put("time", time_);
        return result;
    }
}
