/*
 * Client-side calls for automations. Most methods build a named request on the shared channel,
 * append their arguments as string, boolean, list, map or node fields, send it with
 * genericRequest, and read the response with one typed getter. The channel passed to the
 * constructor is the only state, and every method uses it. Enabling an automation and validating a
 * node take two steps: the first response carries a request id string, which goes into a poll
 * request that is handed to FMEServerUtils.waitForResponse. Overloads with fewer arguments
 * delegate to fuller ones, using -1, null or All as defaults.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class FMEAutomationManager implements IFMEAutomationManager {
	/**
	 * The channel is assigned only in the constructor, so every request from one manager goes
	 * through the same channel.
	 */
	private IFMEServerChannel channel_;

	public FMEAutomationManager(IFMEServerChannel channel) {
		channel_ = channel;
	}

	@Override
	public IFMEAutomation createAutomation(String name, List<String> tags) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_CREATE");
		request.appendString("name", name);
		request.appendStringList("tags", tags);

		// The returned automation is decoded from the response rather than built from the
		// arguments, so its id and dates are whatever the response carries.
		return channel_.genericRequest(request).getAutomation();
	}

	@Override
	public List<IFMEAutomation> getAutomations() throws FMEServerException {
		// Passing -1 for offset and limit and null for tag means none of those three fields is
		// sent.
		return getAutomations(-1, -1, null);
	}

	@Override
	public List<IFMEAutomation> getAutomations(int offset, int limit, String tag) throws FMEServerException {
		return getAutomations(offset, limit, tag, OwnershipFilter.All, RunningFilter.All);
	}

	@Override
	public List<IFMEAutomation> getAutomations(int offset, int limit, String tag, OwnershipFilter ownership, RunningFilter running) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_LIST");
		// Paging fields are sent only when both values differ from -1. For example, offset 20 with
		// limit -1 sends neither, so a single -1 turns paging off completely.
		if (offset != -1 && limit != -1) {
			request.appendString("offset", Integer.toString(offset));
			request.appendString("limit", Integer.toString(limit));
		}
		if (tag != null) {
			request.appendString("tag", tag);
		}
		// Both filters are always sent, even when they are the All defaults; a null filter throws
		// NullPointerException here when toString is called.
		request.appendString("ownership", ownership.toString());
		request.appendString("running", running.toString());

		return channel_.genericRequest(request).getAutomations();
	}

	@Override
	public long getNumAutomations() throws FMEServerException {
		return getNumAutomations(null);
	}

	@Override
	public long getNumAutomations(String tag) throws FMEServerException {
		return getNumAutomations(tag, OwnershipFilter.All, RunningFilter.All);
	}

	@Override
	public long getNumAutomations(String tag, OwnershipFilter ownership, RunningFilter running) throws FMEServerException {
		// Uses the same tag and filter fields as the list request, but never sends offset or
		// limit.
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_LIST_COUNT");
		if (tag != null) {
			request.appendString("tag", tag);
		}
		request.appendString("ownership", ownership.toString());
		request.appendString("running", running.toString());

		return channel_.genericRequest(request).getNumber();
	}

	@Override
	public IFMEAutomation getAutomation(UUID id) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET");
		// A null id throws NullPointerException from toString before anything is sent; the same
		// holds for every method below that converts a UUID.
		request.appendString("id", id.toString());

		return channel_.genericRequest(request).getAutomation();
	}

	@Override
	public boolean automationExists(UUID id) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_EXISTS");
		request.appendString("id", id.toString());

		// Only the boolean carried by the response is returned; no automation object is decoded.
		return channel_.genericRequest(request).getBoolean();
	}

	@Override
	public void updateAutomation(UUID id, String name, List<String> tags) throws FMEServerException {
		// Sends the name and tags as given. No result is read, so failures surface only as
		// FMEServerException from the channel.
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_UPDATE");
		request.appendString("id", id.toString());
		request.appendString("name", name);
		request.appendStringList("tags", tags);

		channel_.genericRequest(request);
	}

	@Override
	public IFMEAutomationStatus enableAutomation(UUID id, boolean enabled) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_ENABLE");
		request.appendString("id", id.toString());
		request.appendBool("enabled", enabled);

		// The first response carries only a request id string. waitForStatus then pairs that id
		// with the automation id to get the final status.
		String requestId = channel_.genericRequest(request).getString();
		return waitForStatus(id, requestId);
	}

	@Override
	public void deleteAutomation(UUID id) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_REMOVE");
		request.appendString("id", id.toString());

		channel_.genericRequest(request);
	}

	@Override
	public IFMEAutomationCanvas getCanvas(UUID id) {
		// Sends no request and builds a new canvas object on each call, which is why this method
		// declares no FMEServerException.
		return new FMEAutomationCanvas(id, channel_);
	}

	@Override
	public IFMEAutomationLogStatus getStatus(UUID id) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_STATUS");
		request.appendString("id", id.toString());

		return channel_.genericRequest(request).getAutomationLogStatus();
	}

	@Override
	public SchemaProperties getMessageKeys() throws FMEServerException {
		// Without repository and workspace, the schema request carries no fields; the overload
		// below adds repositoryName and workspaceName. Both wrap the response's property accessor
		// in SchemaProperties.
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_MESSAGE_SCHEMA");

		return new SchemaProperties(channel_.genericRequest(request).getPropertyAccessor());
	}

	@Override
	public SchemaProperties getMessageKeys(String repository, String workspace) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_MESSAGE_SCHEMA");
		request.appendString("repositoryName", repository);
		request.appendString("workspaceName", workspace);

		return new SchemaProperties(channel_.genericRequest(request).getPropertyAccessor());
	}

	@Override
	public String getThumbnail(UUID id) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_THUMBNAIL");
		request.appendString("id", id.toString());

		return channel_.genericRequest(request).getString();
	}

	@Override
	public void updateThumbnail(UUID id, String thumbnail) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_UPDATE_THUMBNAIL");
		request.appendString("id", id.toString());
		request.appendString("thumbnail", thumbnail);

		channel_.genericRequest(request);
	}

	@Override
	public void addAutomationTag(String tag) throws FMEServerException {
		// The tag requests carry only the tag text and no automation id.
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_ADD_TAG");
		request.appendString("tag", tag);

		channel_.genericRequest(request);
	}

	@Override
	public List<String> getAutomationTags() throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_TAGS");
		return channel_.genericRequest(request).getStringList();
	}

	@Override
	public void removeAutomationTag(String tag) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_REMOVE_TAG");
		request.appendString("tag", tag);

		channel_.genericRequest(request);
	}

	@Override
	public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node) throws FMEServerException {
		// The globals field is still appended, as an empty map.
		return validateAutomationNode(node, Collections.emptyMap());
	}

	@Override
	public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node, Map<String, String> globals) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_VALIDATE_NODE");
		// The node object itself is appended, not a string form of it.
		request.append("node", node);
		request.appendStringMap("globals", globals);

		String requestId = channel_.genericRequest(request).getString();
		return waitForAutomationNodeStatus(requestId);
	}

	@Override
	public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node, Map<String, String> globals, UUID automationId, String automationName)
			throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_VALIDATE_NODE");
		request.append("node", node);
		request.appendStringMap("globals", globals);
		// This overload adds the automation's id and name to the same validation request.
		request.appendString("id", automationId.toString());
		request.appendString("name", automationName);

		String requestId = channel_.genericRequest(request).getString();
		return waitForAutomationNodeStatus(requestId);
	}

	/**
	 * The poll request is built once and captured by the lambda. Each time waitForResponse invokes
	 * the lambda, the same id and requestId are sent again and a new status is read from that
	 * response.
	 */
	private IFMEAutomationStatus waitForStatus(UUID id, String requestId) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_POLL_STATUS");
		request.appendString("id", id.toString());
		request.appendString("requestId", requestId);

		return FMEServerUtils.waitForResponse(() -> channel_.genericRequest(request).getAutomationStatus());
	}

	/**
	 * Same scheme as waitForStatus, but the poll is keyed by the request id alone.
	 */
	private IFMEAutomationNodeStatus waitForAutomationNodeStatus(String requestId) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_POLL_NODE_STATUS");
		request.appendString("requestId", requestId);

		return FMEServerUtils.waitForResponse(() -> channel_.genericRequest(request).getAutomationNodeStatus());
	}

	@Override
	public IFMEAutomationLog getAutomationLog(UUID id, List<IFMEAutomationLogEntry.Severity> severities, String sortOrder, int offset, int limit, boolean sinceEnable)
			throws FMEServerException {
		// Severities are sent by their toString form. An empty list sends an empty logSeverity
		// list, and a null list throws NullPointerException.
		List<String> strings = severities.stream().map(IFMEAutomationLogEntry.Severity::toString).collect(Collectors.toList());

		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_LOG");
		request.appendString("id", id.toString());
		// Unlike getAutomations, offset and limit are always sent here; -1 goes out as the text
		// "-1".
		request.appendString("offset", Integer.toString(offset));
		request.appendString("limit", Integer.toString(limit));
		request.appendStringList("logSeverity", strings);
		request.appendString("logSort", sortOrder);
		request.appendBool("logSinceEnable", sinceEnable);

		return channel_.genericRequest(request).getAutomationLog();
	}

	@Override
	public IFMEAutomationLog getAutomationLog(UUID id, UUID eventId, List<IFMEAutomationLogEntry.Severity> severities, String sortOrder, int offset, int limit, boolean sinceEnable)
			throws FMEServerException {
		List<String> strings = severities.stream().map(IFMEAutomationLogEntry.Severity::toString).collect(Collectors.toList());

		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_LOG");
		request.appendString("id", id.toString());
		// This overload differs from the one above only by this eventId field.
		request.appendString("eventId", eventId.toString());
		request.appendString("offset", Integer.toString(offset));
		request.appendString("limit", Integer.toString(limit));
		request.appendStringList("logSeverity", strings);
		request.appendString("logSort", sortOrder);
		request.appendBool("logSinceEnable", sinceEnable);

		return channel_.genericRequest(request).getAutomationLog();
	}

	@Override
	public List<IFMEAutomationEventId> getAutomationEventIds(UUID id) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_EVENT_IDS");
		request.appendString("id", id.toString());

		return channel_.genericRequest(request).getAutomationEventIds();
	}

	@Override
	public IFMEAutomationLogFileInfo generateAutomationLogFile(UUID id) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GENERATE_LOG_FILE");
		request.appendString("id", id.toString());

		return channel_.genericRequest(request).getAutomationLogFileInfo();
	}

	@Override
	public void triggerSchedule(UUID automationId, UUID nodeId) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_TRIGGER_SCHEDULE");
		// The automation id goes under id and the schedule's node id under nodeId.
		request.appendString("id", automationId.toString());
		request.appendString("nodeId", nodeId.toString());

		channel_.genericRequest(request);
	}

	@Override
	public void clearAutomationLog(UUID id) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_CLEAR_LOG_FILE");
		request.appendString("id", id.toString());

		channel_.genericRequest(request);
	}

	@Override
	public void triggerWebhook(UUID id, UUID webhookId, Map<String, String> message) throws FMEServerException {
		IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_TRIGGER_WEBHOOK");
		request.appendString("id", id.toString());
		// The webhook id is sent under the nodeId key, as the node id is in triggerSchedule; the
		// message map goes under webhookMessage.
		request.appendString("nodeId", webhookId.toString());
		request.appendStringMap("webhookMessage", message);

		channel_.genericRequest(request);
	}
}
