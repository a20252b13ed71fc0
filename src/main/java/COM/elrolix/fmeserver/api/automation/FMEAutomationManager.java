/*
 * Turns each automation operation into a named request message on one shared server channel. Each
 * argument is appended under a fixed key, and the single typed value in the response is read back.
 * Most request-building methods make one round trip through genericRequest. Enabling an automation
 * and validating a node make two: genericRequest first returns a request ID, which a private poll
 * helper then sends through blockingRequest. Shorter overloads fill in defaults (no paging, no
 * tag, OwnershipFilter.All, RunningFilter.All, no user or logging mode) and delegate to the
 * fullest variant, which is where optional arguments get left out. Deletion depends on call order,
 * because it disables the automation before asking for removal.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Default implementation of IFMEAutomationManager.
 *
 * Sends relevant FME Server external protocol requests across the FME Server channel connection to server and handles
 * server responses.
 */
public class FMEAutomationManager implements IFMEAutomationManager {

    /**
     * Default IFMEAutomationManager implementation.
     *
     * @param channel FMEServerChannel instance automation manager will send automation requests to.
     */
    public FMEAutomationManager(IFMEServerChannel channel)
    {
        // Stores the channel without a null check. A null channel surfaces as a
        // NullPointerException only when a method first calls into it, and getCanvas would still
        // hand it on.
        channel_ = channel;
    }

    @Override
    public IFMEAutomation createAutomation(String name, List<String> tags, FMEAutomationLoggingMode loggingMode) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_CREATE");
        request.appendString("name", name);
        request.appendStringList("tags", tags);
        // loggingMode is dereferenced unconditionally, so a null mode throws NullPointerException
        // before anything is sent; enableAutomation instead treats a null mode as "omit the key".
        request.appendString("loggingMode", loggingMode.toString());
        // The returned automation is whatever the response decodes to, not an object built from
        // the arguments passed in.
        return channel_.genericRequest(request).getAutomation();
    }

    @Override
    public List<IFMEAutomation> getAutomations() throws FMEServerException {
        // -1 for both offset and limit is the value the fullest overload reads as "no paging", and
        // a null tag means no tag key is sent.
        return getAutomations(-1, -1, null);
    }

    @Override
    public List<IFMEAutomation> getAutomations(int offset, int limit, String tag) throws FMEServerException {
        // Defaults both filters to All and passes no user name, so only paging and tag vary.
        return getAutomations(offset, limit, tag, OwnershipFilter.All, RunningFilter.All ,null);
    }

    @Override
    public List<IFMEAutomation> getAutomations(int offset, int limit, String tag, OwnershipFilter ownership, RunningFilter running) throws FMEServerException {
        return getAutomations(offset, limit, tag, ownership, running, null);
    }

    @Override
    public List<IFMEAutomation> getAutomations(int offset, int limit, String tag, OwnershipFilter ownership, RunningFilter running, String userName) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_LIST");

        // Paging is sent only when both values differ from -1. For example, offset 20 with limit
        // -1 sends neither key, so the request never carries an offset without a limit.
        if (offset != -1 && limit != -1) {
            request.appendString("offset", Integer.toString(offset));
            request.appendString("limit", Integer.toString(limit));
        }
        if (tag != null) {
            request.appendString("tag", tag);
        }

        // Both filters are always sent and dereferenced here, so a null filter throws
        // NullPointerException; callers who want no filtering pass All.
        request.appendString("ownership", ownership.toString());
        request.appendString("running", running.toString());

        if (userName != null) {
            request.appendString("userName", userName);
        }

        return channel_.genericRequest(request).getAutomations();
    }

    @Override
    public long getNumAutomations() throws FMEServerException {
        return getNumAutomations(null);
    }

    @Override
    public long getNumAutomations(String tag) throws FMEServerException {
        return getNumAutomations(tag, OwnershipFilter.All, RunningFilter.All, null);
    }

    @Override
    public long getNumAutomations(String tag, OwnershipFilter ownership, RunningFilter running) throws FMEServerException {
        return getNumAutomations(tag, ownership, running, null);
    }

    @Override
    public long getNumAutomations(String tag, OwnershipFilter ownership, RunningFilter running, String userName) throws FMEServerException {
        // Uses the same tag, ownership, running and userName keys as the list request but no
        // paging, so the count uses the same filter as an unpaged getAutomations call with the
        // same arguments.
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_LIST_COUNT");
        if (tag != null) {
            request.appendString("tag", tag);
        }

        request.appendString("ownership", ownership.toString());
        request.appendString("running", running.toString());

        if (userName != null) {
            request.appendString("userName", userName);
        }

        // The count comes back through getNumber and is returned as a long.
        return channel_.genericRequest(request).getNumber();
    }

    @Override
    public IFMEAutomation getAutomation(UUID id) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET");
        request.appendId("id", id);
        return channel_.genericRequest(request).getAutomation();
    }

    @Override
    public boolean automationExists(UUID id) throws FMEServerException {
        // Existence is asked as its own request and read with getBoolean, rather than inferred
        // from getAutomation.
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_EXISTS");
        request.appendId("id", id);
        return channel_.genericRequest(request).getBoolean();
    }

    @Override
    public void updateAutomation(UUID id, String name, List<String> tags) throws FMEServerException {
        // Every update sends both name and tags; no method here sends only one of them.
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_UPDATE");
        request.appendId("id", id);
        request.appendString("name", name);
        request.appendStringList("tags", tags);
        channel_.genericRequest(request);
    }

    @Override
    public void updateAutomationHasJsonPrompt(UUID id, boolean hasJsonPrompt) throws FMEServerException {
        // Changes only the JSON prompt flag, sent as a boolean field, separately from the name and
        // tags update.
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_UPDATE_HAS_JSON_PROMPT");
        request.appendId("id", id);
        request.appendBool("hasJsonPrompt", hasJsonPrompt);
        channel_.genericRequest(request);
    }

    @Override
    public IFMEAutomationStatus enableAutomation(UUID id, boolean enabled, String runtimeUserName, FMEAutomationLoggingMode loggingMode) throws FMEServerException {
        // The first response carries only a request ID. The status comes from a second call in
        // waitForStatus, so this method returns only after that second request returns.
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_ENABLE");
        request.appendId("id", id);
        request.appendBool("enabled", enabled);
        // isNotBlank treats null, empty and whitespace-only names alike, so "  " sends no user
        // key. This key is automationRuntimeUserName, whereas the manual trigger uses
        // runtimeUserName.
        if (StringUtils.isNotBlank(runtimeUserName)) {
            request.appendString("automationRuntimeUserName", runtimeUserName);
        }
        // A null logging mode leaves the key out, which is how the shorter overloads avoid sending
        // one.
        if (loggingMode != null) {
            request.appendString("loggingMode", loggingMode.toString());
        }

        // getId here is the ID of this request, used for polling, not the automation's ID.
        UUID requestId = channel_.genericRequest(request).getId();
        return waitForStatus(requestId);
    }

    @Override
    public IFMEAutomationStatus enableAutomation(UUID id, boolean enabled, String runtimeUserName) throws FMEServerException {
        return enableAutomation(id, enabled, runtimeUserName, null);
    }

    @Override
    public IFMEAutomationStatus enableAutomation(UUID id, boolean enabled) throws FMEServerException{
        return enableAutomation(id, enabled, null, null);
    }

    @Override
    public void setAutomationEnabled(UUID id, boolean enabled) throws FMEServerException {
        // Unlike enableAutomation, this sends one request with no runtime user or logging mode and
        // returns nothing, so no status is polled.
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_SET_STATUS");
        request.appendId("id", id);
        request.appendBool("enabled", enabled);
        channel_.genericRequest(request);
    }

    @Override
    public void deleteAutomation(UUID id) throws FMEServerException {
        // Disabling runs first and waits for its status. Its returned status is not inspected, so
        // only an exception from it prevents the removal request below from being sent.
        enableAutomation(id, false);
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_REMOVE");
        request.appendId("id", id);
        channel_.genericRequest(request);
    }

    @Override
    public IFMEAutomationCanvas getCanvas(UUID id) {
        // Sends nothing to the server and does not check that the ID exists. Each call builds a
        // new canvas that shares this manager's channel.
        return new FMEAutomationCanvas(id, channel_);
    }

    @Override
    public IFMEAutomationLogStatus getStatus(UUID id) throws FMEServerException{
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_STATUS");
        request.appendId("id", id);
        // The reply is read as a log status carrying warning and error counts, not as the
        // IFMEAutomationStatus that enableAutomation returns.
        return channel_.genericRequest(request).getAutomationLogStatus();
    }

    @Override
    public SchemaProperties getMessageKeys(UUID automationId) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_MESSAGE_SCHEMA");
        //If there is a valid automation ID then include in request
        if (automationId != null) {
            request.appendId("id", automationId);
        }
        // The response's property accessor is wrapped in a new SchemaProperties on each call.
        return new SchemaProperties(channel_.genericRequest(request).getPropertyAccessor());
    }

    @Override
    public SchemaProperties getMessageKeys(String repository, String workspace) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_MESSAGE_SCHEMA");
        // Both names are appended unconditionally, unlike the ID-based overload, which skips a
        // null ID.
        request.appendString("repositoryName", repository);
        request.appendString("workspaceName", workspace);
        return new SchemaProperties(channel_.genericRequest(request).getPropertyAccessor());
    }

    @Override
    public String getThumbnail(UUID id) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_THUMBNAIL");
        request.appendId("id", id);
        // The thumbnail travels as a plain string both ways: getString here and appendString in
        // updateThumbnail.
        return channel_.genericRequest(request).getString();
    }

    @Override
    public void updateThumbnail(UUID id, String thumbnail) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_UPDATE_THUMBNAIL");
        request.appendId("id", id);
        request.appendString("thumbnail", thumbnail);
        channel_.genericRequest(request);
    }

    @Override
    public void addAutomationTag(String tag) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
                "AUTOMATION_ADD_TAG");
        // The tag operations take no automation ID; they send only the tag string or ask for the
        // whole tag list.
        request.appendString("tag", tag);
        channel_.genericRequest(request);
    }

    @Override
    public List<String> getAutomationTags() throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
                "AUTOMATION_GET_TAGS");
        return channel_.genericRequest(request).getStringList();
    }

    @Override
    public void removeAutomationTag(String tag) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
                "AUTOMATION_REMOVE_TAG");
        request.appendString("tag", tag);
        channel_.genericRequest(request);
    }

    @Override
    public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node) throws FMEServerException {
        // Passes an empty map rather than null, so the automationParameters key is still appended.
        return validateAutomationNode(node, Collections.emptyMap());
    }

    @Override
    public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node, final Map<String, String> automationParameters) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_VALIDATE_NODE");
        // The node object itself is appended, leaving its encoding to the request message.
        request.append("node", node);
        request.appendStringMap("automationParameters", automationParameters);
        // Same two-step pattern as enableAutomation, but polled with the node-status operation and
        // read as an IFMEAutomationNodeStatus.
        UUID requestId = channel_.genericRequest(request).getId();
        return waitForAutomationNodeStatus(requestId);
    }

    @Override
    public IFMEAutomationNodeStatus validateAutomationNode(
        IFMEAutomationNode node,
        final Map<String, String> automationParameters,
        final UUID automationId,
        final String automationName) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_VALIDATE_NODE");
        request.append("node", node);
        request.appendStringMap("automationParameters", automationParameters);
        // This overload also sends the automation ID and name, with no null checks.
        request.appendId("id", automationId);
        request.appendString("name", automationName);
        UUID requestId = channel_.genericRequest(request).getId();
        return waitForAutomationNodeStatus(requestId);
    }

    /**
     * Shared by the enableAutomation overloads. The requestId key carries the ID from the initial
     * response, and the reply is read through blockingRequest rather than genericRequest.
     */
    private IFMEAutomationStatus waitForStatus(UUID requestId) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_POLL_STATUS");
        request.appendId("requestId", requestId);
        return channel_.blockingRequest(request).getAutomationStatus();
    }

    /**
     * Counterpart of waitForStatus for node validation, shared by the validateAutomationNode
     * overloads.
     */
    private IFMEAutomationNodeStatus waitForAutomationNodeStatus(UUID requestId) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_POLL_NODE_STATUS");
        request.appendId("requestId", requestId);
        return channel_.blockingRequest(request).getAutomationNodeStatus();
    }

    @Override
    public IFMEAutomationLog getAutomationLog(UUID id,
                                              List<IFMEAutomationLogEntry.Severity> severities,
                                              String sortOrder,
                                              int offset,
                                              int limit) throws FMEServerException {
        // Severities become their enum constant names via toString. An empty list sends an empty
        // logSeverity list, while a null list throws NullPointerException here, before any request
        // is created.
        List<String> strings = severities.stream().map(Enum::toString).collect(Collectors.toList());

        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_LOG");
        request.appendId("id", id);
        // Offset and limit are always sent, with no -1 check as in getAutomations, so -1 is sent
        // as the string "-1".
        request.appendString("offset", Integer.toString(offset));
        request.appendString("limit", Integer.toString(limit));
        request.appendStringList("logSeverity", strings);
        request.appendString("logSort", sortOrder);
        return channel_.genericRequest(request).getAutomationLog();
    }

    /**
     * Gets specified automation log filtered by severities and sorted and with paging parameters applied.
     *
     * @param id Automation ID.
     * @param eventId event ID for log items.
     * @param severities IFMEAutomationLogEntry.Severity filter entries by.
     * @param sortOrder Sort the results in this order.
     * @param offset Offset to begin entries from.
     * @param limit Maximum number of log entries to return.
     *
     * @return IFMEAutomationLog that contains the log entries.
     * @throws FMEServerException Exception thrown if there is an issue communication with or processing server response.
     */
    @Override
    public IFMEAutomationLog getAutomationLog(UUID id,
                                              UUID eventId,
                                              List<IFMEAutomationLogEntry.Severity> severities,
                                              String sortOrder,
                                              int offset,
                                              int limit) throws FMEServerException {
        List<String> strings = severities.stream().map(Enum::toString).collect(Collectors.toList());

        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_LOG");
        request.appendId("id", id);
        // Identical to the overload above except for this eventId field.
        request.appendId("eventId", eventId);
        request.appendString("offset", Integer.toString(offset));
        request.appendString("limit", Integer.toString(limit));
        request.appendStringList("logSeverity", strings);
        request.appendString("logSort", sortOrder);
        return channel_.genericRequest(request).getAutomationLog();
    }

    @Override
    public List<IFMEAutomationEventId> getAutomationEventIds(UUID id) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_EVENT_IDS");
        request.appendId("id", id);
        return channel_.genericRequest(request).getAutomationEventIds();
    }

    @Override
    public IFMEAutomationLogFileInfo generateAutomationLogFile(UUID id, List<IFMEAutomationLogEntry.Severity> severities, String sortOrder) throws FMEServerException {
        // Same severity conversion and sort key as getAutomationLog but with no paging, and the
        // reply is read as log file info rather than log entries.
        List<String> strings = severities.stream().map(Enum::toString).collect(Collectors.toList());

        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GENERATE_LOG_FILE");
        request.appendId("id", id);
        request.appendStringList("logSeverity", strings);
        request.appendString("logSort", sortOrder);
        return channel_.genericRequest(request).getAutomationLogFileInfo();
    }

    @Override
    public void triggerAutomationByManual(UUID id, Map<String, String> message, String runtimeUserName) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_TRIGGER_MANUAL");
        request.appendId("id", id);
        request.appendStringMap("message", message);
        // Same blank check as enableAutomation, but under the key runtimeUserName.
        if (StringUtils.isNotBlank(runtimeUserName)) {
            request.appendString("runtimeUserName", runtimeUserName);
        }
        channel_.genericRequest(request);
    }

    @Override
    public void triggerAutomationByManualApp(UUID id,
                                             UUID automationAppID,
                                             String automationAppName,
                                             String automationRuntimeUserToken,
                                             Map<String, String> message) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
            "AUTOMATION_TRIGGER_MANUAL_APP"
        );
        // App ID, app name and token are all appended without checks; this variant takes a runtime
        // user token rather than a runtime user name.
        request.appendId("id", id);
        request.appendId("serverAutomationAppID", automationAppID);
        request.appendString("serverAutomationAppName", automationAppName);
        request.appendString("serverAutomationAppRuntimeUserToken", automationRuntimeUserToken);
        request.appendStringMap("message", message);
        channel_.genericRequest(request);
    }

    @Override
    public void triggerAutomationBySchedule(UUID id, UUID nodeId, String automationRuntimeUserName, UUID automationRuntimeUserID) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_TRIGGER_SCHEDULE");
        request.appendId("id", id);
        request.appendId("nodeId", nodeId);
        // A schedule trigger carries the node ID plus both the runtime user's name and ID, all
        // appended without null checks.
        request.appendString("automationRuntimeUserName", automationRuntimeUserName);
        request.appendId("automationRuntimeUserID", automationRuntimeUserID);
        channel_.genericRequest(request);
    }

    @Override
    public void clearAutomationLog(UUID id) throws FMEServerException {
        // Clears by automation ID alone; no severity or event filter is sent.
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_CLEAR_LOG_FILE");
        request.appendId("id", id);
        channel_.genericRequest(request);
  }

    @Override
    public void triggerAutomationByWebhook(UUID id, UUID nodeId, Map<String, String> message) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_TRIGGER_WEBHOOK");
        request.appendId("id", id);
        // Identifies the triggering node as the schedule trigger does, but carries a message map
        // and no runtime user.
        request.appendId("nodeId", nodeId);
        request.appendStringMap("message", message);
        channel_.genericRequest(request);
    }

    @Override
    public void triggerWebhookPermitted(UUID id) throws FMEServerException {
        // Returns nothing, so the caller learns the outcome only from whether genericRequest
        // throws FMEServerException.
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_TRIGGER_WEBHOOK_PERMITTED");
        request.appendId("id", id);
        channel_.genericRequest(request);
    }

    @Override
    public boolean webhookRequiresAuth(UUID id, UUID nodeId) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_TRIGGER_WEBHOOK_AUTH");
        request.appendId("id", id);
        request.appendId("nodeId", nodeId);
        // The auth requirement is asked per node, so two webhook nodes of one automation are
        // queried separately.
        return channel_.genericRequest(request).getBoolean();
    }

    @Override
    public List<IFMEAutomationMetrics> getAutomationMetrics(UUID id) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_METRICS");
        request.appendId("id", id);
        return channel_.genericRequest(request).getAutomationMetrics();
    }

    @Override
    public void updateAutomationManualParameters(
        UUID automationId,
        List<IFMEAutomationManualParameter> manualParameters) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
            "AUTOMATION_UPDATE_MANUAL_PARAMETERS"
        );

        request.appendId("id", automationId);
        // Parameters are appended as objects with appendList, while the two getters below read
        // them back either as strings or as decoded objects.
        request.appendList("manualParameters", manualParameters);
        channel_.genericRequest(request);
    }

    @Override
    public List<String> getAutomationManualParametersJsonById(UUID automationId) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
            "AUTOMATION_GET_MANUAL_PARAMETERS_JSON"
        );

        request.appendId("id", automationId);

        // Returns each parameter as a string through getStringList;
        // getAutomationManualParametersById decodes the same request family through
        // getAutomationKeys.
        return channel_.genericRequest(request).getStringList();
    }

    @Override
    public List<IFMEAutomationManualParameter> getAutomationManualParametersById(UUID automationId) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
            "AUTOMATION_GET_MANUAL_PARAMETERS"
        );

        request.appendId("id", automationId);

        return channel_.genericRequest(request).getAutomationKeys();
    }

    @Override
    public List<IFMEAutomationNode> getUniqueAutomationWorkspaceNodes(UUID automationId) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
            "AUTOMATION_GET_UNIQUE_WORKSPACE_NODES"
        );

        request.appendId("id", automationId);

        // The reply is decoded as automation nodes.
        return channel_.genericRequest(request).getAutomationNodes();
    }

    @Override
    public Map<String, String> getDeploymentParameterKeys(String user) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
            "AUTOMATION_GET_DEPLOYMENT_PARAMETER_KEYS"
        );

        // The key here is username, unlike userName in the list and count requests.
        request.appendString("username", user);

        return channel_.genericRequest(request).getStringMap();
    }

    @Override
    public void insertAutomationEventCount(UUID automationId, String topicName, UUID nodeId, UUID portId) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage(
            "AUTOMATION_INSERT_EVENT_COUNT"
        );

        // All four fields are appended without null checks, and nothing is returned.
        request.appendId("id", automationId);
        request.appendString("topicName", topicName);
        request.appendId("nodeId", nodeId);
        request.appendId("portId", portId);
        channel_.genericRequest(request);
    }

    /**
     * The manager's only state, set once in the constructor. Every request and poll goes through
     * it, and every canvas from getCanvas shares it.
     */
    private final IFMEServerChannel channel_;
}
