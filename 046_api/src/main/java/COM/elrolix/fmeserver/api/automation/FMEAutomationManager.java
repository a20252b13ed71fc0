/*
 * Client-side gateway for automation operations. Each method builds a named request message on the
 * channel, appends named parameters, sends it with genericRequest and reads one typed value from
 * the response. The shorter overloads of getAutomations and getNumAutomations fill in defaults and
 * pass through to the fullest variant. enableAutomation and the validateAutomationNode variants
 * work in two steps: the first response holds a request id, and a poll message built from it is
 * handed to FMEServerUtils.waitForResponse. getCanvas sends nothing and gives the channel to a new
 * canvas object.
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

public class FMEAutomationManager implements IFMEAutomationManager
{
	/**
	 * Every request goes through this one channel, and the manager keeps no other state.
	 */
	private final IFMEServerChannel channel_;
	
	public FMEAutomationManager(IFMEServerChannel channel)
	{
		channel_ = channel;
	}
	
	@Override
	public IFMEAutomation createAutomation(String name, List<String> tags)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_CREATE");
        
        // The server's reply supplies the automation returned, including its id and dates.
        request.appendString("name", name);
        request.appendStringList("tags", tags);
        
        return channel_.genericRequest(request).getAutomation();
	}

	@Override
	public List<IFMEAutomation> getAutomations()
		throws FMEServerException
	{
        // A value of -1 for both offset and limit means no paging, and a null tag means no tag
        // filter.
        return getAutomations(-1, -1, null);
	}
	
	@Override
	public List<IFMEAutomation> getAutomations(int offset, int limit, String tag)
		throws FMEServerException
	{
        // The defaults are All ownership, All running state and no user name.
        return getAutomations(offset, limit, tag, OwnershipFilter.All,
		    RunningFilter.All, null);
	}
	
	@Override
	public List<IFMEAutomation> getAutomations(int offset, int limit, String tag,
		OwnershipFilter ownership, RunningFilter running)
		throws FMEServerException
	{
        return getAutomations(offset, limit, tag, ownership, running, null);
	}
	
	@Override
	public List<IFMEAutomation> getAutomations(int offset, int limit, String tag,
		OwnershipFilter ownership, RunningFilter running, String userName)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_GET_LIST");

        // Paging is sent only when both values are set. Offset 20 and limit 10 send "20" and "10",
        // while offset 0 with limit -1 sends neither.
        if( offset != -1 && limit != -1 ) {
            request.appendString("offset", Integer.toString(offset));
		    request.appendString("limit", Integer.toString(limit));
        }

        if( tag != null ) {
		    request.appendString("tag", tag);
        }
		
		// Both filters are required here, since a null filter throws on toString before anything
		// is sent.
		request.appendString("ownership", ownership.toString());
		request.appendString("running", running.toString());

        if( userName != null ) {
            request.appendString("userName", userName);
        }

		return channel_.genericRequest(request).getAutomations();
	}
	
	@Override
	public long getNumAutomations()
		throws FMEServerException
	{
        return getNumAutomations(null);
	}
	
	@Override
	public long getNumAutomations(String tag)
		throws FMEServerException
	{
        return getNumAutomations(tag, OwnershipFilter.All,
		    RunningFilter.All, null);
	}
	
	@Override
	public long getNumAutomations(String tag,
		OwnershipFilter ownership, RunningFilter running)
		throws FMEServerException
	{
        return getNumAutomations(tag, ownership, running, null);
	}
	
	@Override
	public long getNumAutomations(String tag,
		OwnershipFilter ownership, RunningFilter running, String userName)
		throws FMEServerException
    {
        // Takes the same filters as the list request but has no paging, and the count comes back
        // through getNumber.
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_GET_LIST_COUNT");
		if( tag != null ) {
            request.appendString("tag", tag);
        }
		    
        request.appendString("ownership", ownership.toString());
		
		request.appendString("running", running.toString());
        
        if( userName != null ) {
            request.appendString("userName", userName);
        }

        return channel_.genericRequest(request).getNumber();
    }

	@Override
	public IFMEAutomation getAutomation(UUID id)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_GET");
        // Like the other id-based methods, a null id throws here before any request is sent.
        request.appendString("id", id.toString());
        return channel_.genericRequest(request).getAutomation();
	}

	@Override
	public boolean automationExists(UUID id)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_EXISTS");
        request.appendString("id", id.toString());
		return channel_.genericRequest(request).getBoolean();
	}

	@Override
	public void updateAutomation(UUID id, String name, List<String> tags)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_UPDATE");
        // Name and tags are sent as given, and nothing is read back, so FMEAutomation objects
        // already held keep their old values.
        request.appendString("id", id.toString());
		request.appendString("name", name);
		request.appendStringList("tags", tags);
		channel_.genericRequest(request);
	}

	@Override
	public IFMEAutomationStatus enableAutomation(UUID id, boolean enabled)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_ENABLE");
        request.appendString("id", id.toString());
        request.appendBool("enabled", enabled);
        
        // The response carries only a request id, and waitForStatus turns it into the final
        // status.
        String requestId = channel_.genericRequest(request).getString();
        return waitForStatus(requestId);
	}

	@Override
	public void setAutomationEnabled(UUID id, boolean enabled)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_SET_STATUS");
        // Unlike enableAutomation, this sends the id with appendId and returns as soon as the one
        // request completes, without polling.
        request.appendId("id", id);
        request.appendBool("enabled", enabled);
        channel_.genericRequest(request);
	}

	@Override
	public void deleteAutomation(UUID id)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_REMOVE");
		request.appendString("id", id.toString());
		channel_.genericRequest(request);
	}

	@Override
	public IFMEAutomationCanvas getCanvas(UUID id)
	{
		// Makes no server call and does not check that the id exists.
		return new FMEAutomationCanvas(id, channel_);
	}

	@Override
	public IFMEAutomationLogStatus getStatus(UUID id)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_GET_STATUS");
        request.appendString("id", id.toString());
		return channel_.genericRequest(request).getAutomationLogStatus();
	}

	@Override
	public SchemaProperties getMessageKeys()
		throws FMEServerException
	{
        IFMEServerRequestMessage request = 
            channel_.createRequestMessage("AUTOMATION_GET_MESSAGE_SCHEMA");
        // Without repository or workspace parameters this asks for the general message schema.
        return new SchemaProperties(
            channel_.genericRequest(request).getPropertyAccessor());
	}
	
	@Override
	public SchemaProperties getMessageKeys(String repository, String workspace)
		throws FMEServerException
	{
		IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_GET_MESSAGE_SCHEMA");
        // Repository and workspace names are appended as given, even if null.
        request.appendString("repositoryName", repository);
        request.appendString("workspaceName", workspace);
        return new SchemaProperties(
            channel_.genericRequest(request).getPropertyAccessor());
	}
	
	@Override
	public String getThumbnail(UUID id)
		throws FMEServerException
	{
        IFMEServerRequestMessage request = 
            channel_.createRequestMessage("AUTOMATION_GET_THUMBNAIL");
        request.appendString("id", id.toString());

		return channel_.genericRequest(request).getString();
	}
	
	@Override
	public void updateThumbnail(UUID id, String thumbnail)
		throws FMEServerException
	{
		IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_UPDATE_THUMBNAIL");
        request.appendString("id", id.toString());
        request.appendString("thumbnail", thumbnail);
		channel_.genericRequest(request);
	}

	/**
	 * Adds a tag to the shared tag set, since no automation id is sent.
	 */
	@Override
	public void addAutomationTag(String tag)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_ADD_TAG");
		request.appendString("tag", tag);
		channel_.genericRequest(request);
	}

	@Override
	public List<String> getAutomationTags()
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_GET_TAGS");
		return channel_.genericRequest(request).getStringList();
	}

	@Override
	public void removeAutomationTag(String tag)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_REMOVE_TAG");
		request.appendString("tag", tag);
		channel_.genericRequest(request);
	}

	@Override
	public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node)
		throws FMEServerException
	{
		// An empty globals map is sent.
		return validateAutomationNode(node, Collections.emptyMap());
	}
	
	@Override
	public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node,
		Map<String, String> globals)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_VALIDATE_NODE");
		request.append("node", node);
		request.appendStringMap("globals", globals);
		
		// The first response carries only a request id, which waitForAutomationNodeStatus polls
		// on.
		String requestId = channel_.genericRequest(request).getString();
		return waitForAutomationNodeStatus(requestId);
	}

    @Override
    public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node,
                                                           Map<String, String> globals, UUID automationId,
                                                           String automationName) throws FMEServerException
    {
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_VALIDATE_NODE");
        request.append("node", node);
        request.appendStringMap("globals", globals);
        // This variant also names the automation, and a null automationId throws before the
        // request is sent.
        request.appendString("id", automationId.toString());
        request.appendString("name", automationName);

        String requestId = channel_.genericRequest(request).getString();
        return waitForAutomationNodeStatus(requestId);
    }
	
	private IFMEAutomationStatus waitForStatus(String requestId)
		throws FMEServerException
	{	
		// The poll message is built once outside the lambda, so each call the supplier gets from
		// waitForResponse resends the same message with the same requestId.
		IFMEServerRequestMessage request = 
			channel_.createRequestMessage("AUTOMATION_POLL_STATUS");
		request.appendString("requestId", requestId);
		return FMEServerUtils.waitForResponse(() ->
			channel_.genericRequest(request).getAutomationStatus());
	}

	private IFMEAutomationNodeStatus waitForAutomationNodeStatus(String requestId)
		throws FMEServerException
	{
		// As with waitForStatus, one poll message is reused by every call of the supplier.
		IFMEServerRequestMessage request =
			channel_.createRequestMessage("AUTOMATION_POLL_NODE_STATUS");
		request.appendString("requestId", requestId);
		return FMEServerUtils.waitForResponse(() ->
			channel_.genericRequest(request).getAutomationNodeStatus());
	}
	
	@Override
	public IFMEAutomationLog getAutomationLog(UUID id,
		List<IFMEAutomationLogEntry.Severity> severities, String sortOrder, 
		int offset, int limit, boolean sinceEnable)
		throws FMEServerException
	{
		// Severities are sent as their toString names. A null list throws, and an empty list sends
		// an empty logSeverity list.
		List<String> strings = severities.stream()
			.map(IFMEAutomationLogEntry.Severity::toString)
			.collect(Collectors.toList());
		
		IFMEServerRequestMessage request = 
			channel_.createRequestMessage("AUTOMATION_GET_LOG");
		request.appendString("id", id.toString());
		// Offset and limit are always sent here, with no -1 check as in getAutomations.
		request.appendString("offset", Integer.toString(offset));
		request.appendString("limit", Integer.toString(limit));
		request.appendStringList("logSeverity", strings);
		request.appendString("logSort", sortOrder);
		request.appendBool("logSinceEnable", sinceEnable);
		return channel_.genericRequest(request).getAutomationLog();
	}

	@Override
	public IFMEAutomationLog getAutomationLog(UUID id, UUID eventId,
        List<IFMEAutomationLogEntry.Severity> severities, String sortOrder, 
		int offset, int limit, boolean sinceEnable)
		throws FMEServerException
	{
		List<String> strings = severities.stream()
			.map(IFMEAutomationLogEntry.Severity::toString)
			.collect(Collectors.toList());
		
		IFMEServerRequestMessage request = 
			channel_.createRequestMessage("AUTOMATION_GET_LOG");
		request.appendString("id", id.toString());
		// Differs from the other getAutomationLog only by this eventId, which must not be null.
		request.appendString("eventId", eventId.toString());
		request.appendString("offset", Integer.toString(offset));
		request.appendString("limit", Integer.toString(limit));
		request.appendStringList("logSeverity", strings);
		request.appendString("logSort", sortOrder);
		request.appendBool("logSinceEnable", sinceEnable);
		return channel_.genericRequest(request).getAutomationLog();
	}

    @Override
    public List<IFMEAutomationEventId> getAutomationEventIds(UUID id) throws FMEServerException
    {
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_GET_EVENT_IDS");
        request.appendString("id", id.toString());
        return channel_.genericRequest(request).getAutomationEventIds();
    }

    @Override
	public IFMEAutomationLogFileInfo generateAutomationLogFile(UUID id)
		throws FMEServerException
	{
		IFMEServerRequestMessage request =
			channel_.createRequestMessage("AUTOMATION_GENERATE_LOG_FILE");
		request.appendString("id", id.toString());
		return channel_.genericRequest(request).getAutomationLogFileInfo();
	}

    @Override
	public void triggerAutomationByManual(UUID id, Map<String, String> message)
		throws FMEServerException
	{
        IFMEServerRequestMessage request = 
            channel_.createRequestMessage("AUTOMATION_TRIGGER_MANUAL");
        request.appendString("id", id.toString());
        request.appendStringMap("message", message);
		channel_.genericRequest(request);
	}

    @Override
	public void triggerAutomationBySchedule(UUID id, UUID scheduleId)
		throws FMEServerException
	{
		IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_TRIGGER_SCHEDULE");
        request.appendString("id", id.toString());
        // The schedule id goes under the key nodeId, the same key the webhook trigger uses.
        request.appendString("nodeId", scheduleId.toString());
		channel_.genericRequest(request);
	}

    @Override
	public void clearAutomationLog(UUID id)
		throws FMEServerException
	{
		IFMEServerRequestMessage request = 
			channel_.createRequestMessage("AUTOMATION_CLEAR_LOG_FILE");
		// Only the id is sent, and no result is read from the response.
		request.appendString("id", id.toString());
		channel_.genericRequest(request);
	}

    @Override
	public void triggerAutomationByWebhook(UUID id, UUID webhookId,
		Map<String, String> message)
		throws FMEServerException
	{
        IFMEServerRequestMessage request = 
            channel_.createRequestMessage("AUTOMATION_TRIGGER_WEBHOOK");
        request.appendString("id", id.toString());
        // The webhook id is sent as nodeId, and the message map goes along with it as string
        // pairs.
        request.appendString("nodeId", webhookId.toString());
        request.appendStringMap("message", message);
		channel_.genericRequest(request);
	}

	@Override
	public List<IFMEAutomationMetrics> getAutomationMetrics(UUID id)
		throws FMEServerException
	{
        IFMEServerRequestMessage request =
            channel_.createRequestMessage("AUTOMATION_GET_METRICS");
		request.appendString("id", id.toString());
		return channel_.genericRequest(request).getAutomationMetrics();
	}
}
