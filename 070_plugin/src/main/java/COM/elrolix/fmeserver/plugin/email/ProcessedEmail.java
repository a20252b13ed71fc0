package COM.elrolix.fmeserver.plugin.email;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores an unpacked email message.
 *
 */
public class ProcessedEmail {
    public String subject;
    public String from;
    public String to;
    public String sentAt;
    public String receivedAt;
    public Date receivedAtDate;
    public Map<String, String> contents = new HashMap<>();
    public List<String> attachments = new ArrayList<>();
}
