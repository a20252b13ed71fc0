/*
 * Turns webhook relays into notifications. Each publication's webhook URL carries an "id" query
 * parameter, and publications are grouped by that id. When a relay arrives whose "id" is known and
 * whose "aeg-event-type" is "Notification", one notification is built and submitted to the
 * assigned topics of every publication in that id's group. Two maps hold the state:
 * idToPublications_ maps an id to publication names, and configDict_ maps a publication name to
 * its id and topics. addPublication and removePublication keep the two maps in step, and onStartup
 * or onConfigure rebuild the id index from the publisher configuration.
 */
package COM.elrolix.fmeserver.relay.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.IFMEPublisherPluginConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public class FMEPublisherPluginEventGrid extends FMEPublisherPluginBase
        implements IFMEPublisherListener,
                   IFMEPublisherPluginConstants,
                   IFMEPublisherPluginEventGridConstants,
                   IUtilityConstants,
                   IFMERelayConstants {

    /**
     * Per-publication settings: the id parsed from the webhook and the topics that notifications
     * for this publication are submitted to.
     */
    private static class EventGridConfig {
        String id;
        List<String> topicNames;
    }

    /**
     * Reverse index from webhook id to publication names. Several publications may share one id,
     * so a single relay fans out to all of them. authenticateID rejects relays whose id is not a
     * key here.
     */
    private Map<String, Set<String>> idToPublications_ = new HashMap<>();
    /**
     * Publication name to its settings. addPublication writes it, and dispatch and removal read
     * it.
     */
    private Map<String, EventGridConfig> configDict_ = new HashMap<>();

    // ******* Main *******

    public static void main(String[] args) {
        // The plugin is passed to init as both the plugin and its listener. Any exception during
        // init prints a stack trace and exits with status 1.
        try {
            FMEPublisherPluginEventGrid publisher = new FMEPublisherPluginEventGrid();
            publisher.init(args, publisher);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    // ******* Start Up *******

    public FMEPublisherStatus onStartup(IFMEPublisherConfig config) {
        IFMEPublisher publisher = config.getPublisher();
        messageLogger_.inform(kResOnStartup, publisher.getName());
        configPublisher(config);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    // ******* Configure *******

    public FMEPublisherStatus onConfigure(IFMEPublisherConfig config) {
        configPublisher(config);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Clears the id index and the base-class dictionaries, then re-adds every publication in the
     * configuration, so repeated configure calls replace the index rather than pile onto it.
     */
    private void configPublisher(IFMEPublisherConfig config) {
        messageLogger_.inform(kResOnConfigure, config.getPublisher().getName());
        idToPublications_.clear();
        clearPublicationDicts();
        for (IFMEPublication publication: config.getPublications()) {
            addPublication(publication);
        }
    }

    // ******* Adding Publication *******

    public FMEPublisherStatus onAddPublication(IFMEPublication publication) {
        // Only publications that pass every webhook check are registered. A rejected publication
        // is logged but the publisher still reports SUCCESS.
        if (isValidPublication(publication)) addPublication(publication);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    private boolean isValidPublication(IFMEPublication publication) {
        IFMEPropertyAccessor propertyAccessor = publication.getPropertyAccessor();
        String webhookURL = propertyAccessor.getProperty("FMEPUBLISHERDATA", "EVENT_GRID_WEBHOOK");
        // The later checks run only when the URL is non-empty, so they never see null or an empty
        // string.
        boolean isWebhookProvided = isParameterProvided(webhookURL);
        boolean isValidFMEAzureEndpoint = isWebhookProvided && isValidFMEAzureEndpoint(webhookURL);
        boolean isURLWellFormed = isWebhookProvided && isWellFormedURL(webhookURL);
        boolean isValidID = isWebhookProvided && isValidID(webhookURL);
        // Every failing check is logged, not just the first, so one bad URL can produce several
        // errors.
        if (isWebhookProvided) {
            if (!isValidFMEAzureEndpoint) messageLogger_.error(kInvalidWebhookEndpoint);
            if (!isURLWellFormed) messageLogger_.error(kInvalidMalformedURL);
            if (!isValidID) messageLogger_.error(kInvalidWebhookID);
        } else {
            messageLogger_.error(kMissingURLSettings);
        }
        return isWebhookProvided && isValidFMEAzureEndpoint && isURLWellFormed && isValidID;
    }

    private void addPublication(IFMEPublication publication) {
        messageLogger_.inform(kResOnAddPublication, publication.getName());
        LogCallback logger = createLogCallback(publication);
        IFMEPropertyAccessor propertyAccessor = publication.getPropertyAccessor();
        String webhookURL = propertyAccessor.getProperty("FMEPUBLISHERDATA", "EVENT_GRID_WEBHOOK");
        String id = parseIdFromWebhook(webhookURL);
        if (StringUtils.isEmpty(id)) {
            messageLogger_.error(kInvalidWebhookMissingID);
            return;
        }
        EventGridConfig eventGridConfig = new EventGridConfig();
        eventGridConfig.id = id;
        eventGridConfig.topicNames = publication.getAssignedTopics();
        configDict_.put(publication.getName(), eventGridConfig);
        Set<String> publications;
        // A second publication with an id already in the index joins the existing set instead of
        // replacing it.
        if (idToPublications_.containsKey(id)) {
            publications = idToPublications_.get(id);
        } else {
            publications = new HashSet<>();
            idToPublications_.put(id, publications);
        }
        publications.add(publication.getName());
        addPublicationToDicts(publication);
        addLogCallback(publication, logger);
        // The status is set to Valid only after both maps, the dictionaries and the log callback
        // are updated.
        setStatus(publication.getName(), new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
    }

    /**
     * Returns the value of the first query parameter named exactly "id" (case-sensitive). Returns
     * null when the text does not parse as a URI or no such parameter exists.
     */
    private String parseIdFromWebhook(String webhookURL) {
        try {
            URIBuilder uriBuilder = new URIBuilder(webhookURL);
            List<NameValuePair> params = uriBuilder.getQueryParams();
            for (NameValuePair param: params) {
                String paramName = param.getName();
                if (StringUtils.isNotEmpty(paramName) && paramName.equals("id")) {
                    return param.getValue();
                }
            }
        } catch (URISyntaxException e) {
            return null;
        }
        return null;
    }

    // ******* Removing Publication *******

    public FMEPublisherStatus onRemovePublication(IFMEPublication publication) {
        removePublication(publication);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    private void removePublication(IFMEPublication publication) {
        removeLogCallback(publication);
        messageLogger_.inform(kResOnRemovePublication, publication.getName());
        removePublicationFromDict(publication);
        EventGridConfig configuration = configDict_.get(publication.getName());
        // A publication that never registered, for example one without an id, has no settings, so
        // there is nothing more to undo.
        if (configuration == null) return;
        Set<String> publications = idToPublications_.get(configuration.id);
        if (publications == null) return;
        publications.remove(publication.getName());
        // The id entry stays while other publications still share it. Once the last one is
        // removed, relays with that id are rejected by authenticateID.
        if (!publications.isEmpty()) return;
        idToPublications_.remove(configuration.id);
    }

    // ******* Processing a Relay *******

    @Override
    public FMEPublisherStatus onRelay(IFMERelay relay) {
        // An unknown id or event type is only logged. The relay is still answered with SUCCESS.
        try {
            Map<String, String> message = relay.getMessage();
            String id = message.get("id");
            // Must run first: handleNotificationEvent reads the publication set for this id
            // without a null check, so it relies on the id being present.
            authenticateID(id);
            processRelayMessage(message);
        } catch (FMEServerException e) {
            messageLogger_.error(e.getLocalizedMessage());
        }
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    private void authenticateID(String id) throws FMEServerException {
        if (!idToPublications_.containsKey(id)) throw new FMEServerException(
                messageLogger_.getMessageResourceString(kResOnNoIDFound, id));
    }

    private void processRelayMessage(Map<String, String> message) throws FMEServerException {
        String aegEventType = message.get("aeg-event-type");
        // Only the "Notification" event type is handled. Any other value throws with a message
        // naming that type.
        if (aegEventType.equals("Notification")) {
            handleNotificationEvent(message);
        } else {
            throw new FMEServerException(
                    messageLogger_.getMessageResourceString(kResUnknownHeaderEventType, aegEventType));
        }
    }

    private void handleNotificationEvent(Map<String, String> message) {
        String eventGridEventJSONString = message.get("eventGridEvent");
        String subject = message.get("subject");
        String id = message.get("id");
        Set<String> publications = idToPublications_.get(id);
        // Each publication in the group gets its own notification. If building one fails, a
        // failure notification is sent for that publication and the loop continues with the rest.
        for (String publication: publications) {
            EventGridConfig eventGridConfig = configDict_.get(publication);
            try {
                // The message has type "eventgrid", the raw event JSON as its body, and the
                // relay's subject as the extra "eventgrid.subject" entry.
                Map<String, String> notificationContent =
                        FMENotificationManager.createMessage("eventgrid",
                                                              eventGridEventJSONString,
                                                              new String[]{
                                                                      "eventgrid.subject",
                                                                      subject});
                submitNotification(eventGridConfig.topicNames, notificationContent);
            } catch (FMEServerException e) {
                submitFailureNotification(publication, e.getLocalizedMessage());
            }
        }
    }

    // ******* Testing *******

    public FMEPublisherStatus onTest(IFMEPublication publication) {
        // Runs the checks in a fixed order and returns an invalid status with the first failure's
        // message. Unlike isValidPublication, it also requires HTTPS.
        IFMEPropertyAccessor propertyAccessor = publication.getPropertyAccessor();
        String webhookURL = propertyAccessor.getProperty("FMEPUBLISHERDATA", "EVENT_GRID_WEBHOOK");
        if (!isParameterProvided(webhookURL)) return invalidStatus(
                messageLogger_.getMessageResourceString(kMissingURLSettings));
        if (!isValidFMEAzureEndpoint(webhookURL)) return invalidStatus(
                messageLogger_.getMessageResourceString(kInvalidWebhookEndpoint));
        if (!isWellFormedURL(webhookURL)) return invalidStatus(
                messageLogger_.getMessageResourceString(kInvalidMalformedURL));
        if (!isValidID(webhookURL)) return invalidStatus(
                messageLogger_.getMessageResourceString(kInvalidWebhookID));
        if (!isHTTPS(webhookURL)) return invalidStatus(
                messageLogger_.getMessageResourceString(kHTTPSRequired));
        return validStatus();
    }

    private boolean isParameterProvided(String webhookURL) {
        return StringUtils.isNotEmpty(webhookURL);
    }

    private boolean isValidFMEAzureEndpoint(String webhookURL) {
        // A plain substring test, so the path may appear anywhere in the text, even in the query.
        return webhookURL.contains("/fmeazure/eventgrid/");
    }

    private boolean isWellFormedURL(String webhookURL) {
        try {
            // The URL constructor rejects text with no protocol or an unknown one, e.g.
            // "fmeazure/eventgrid/?id=x" returns false.
            new URL(webhookURL);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private boolean isValidID(String webhookURL) {
        String id = parseIdFromWebhook(webhookURL);
        if (StringUtils.isEmpty(id)) return false;
        // 36 is the length of a GUID written as 8-4-4-4-12 hex digits with hyphens. Any id of that
        // length or longer passes, and a 35-character id fails.
        final int validGUIDSize = 36;
        return id.length() >= validGUIDSize;
    }

    private boolean isHTTPS(String webhookURL) {
        return webhookURL.startsWith("https://");
    }

    // ******* Shutting Down Publisher *******

    public FMEPublisherStatus onShutdown() {
        // Empties the id index, the per-publication settings and the base-class dictionaries, so
        // no relay can match after shutdown.
        messageLogger_.inform(kResOnShutdown);
        idToPublications_.clear();
        configDict_.clear();
        clearPublicationDicts();
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

}
