package COM.elrolix.fmeserver.plugin.email;

import java.nio.file.Path;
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
    /** The folder the attachments were written to; null when attachments are skipped. */
    public Path attachmentDir;
}
