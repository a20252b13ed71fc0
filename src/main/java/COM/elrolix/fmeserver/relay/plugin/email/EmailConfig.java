/*
 * Mutable per-publication settings for one email user, read by EmailServer when it logs, picks an
 * attachment folder and builds notifications.
 */
package COM.elrolix.fmeserver.relay.plugin.email;

import COM.elrolix.utility.LogCallback;

import java.util.List;

public class EmailConfig {
    public String publicationName = null;
    public String emailUser = null;
    public List<String> topicNames = null;
    public String attachmentPath = null;
    public boolean useAutomationSchema;
    public LogCallback logger;
}
