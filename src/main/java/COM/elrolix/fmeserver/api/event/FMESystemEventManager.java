/*
 * Builds system events locally, then sends event submission, event configuration setup and schema
 * queries to the server. Each of these is one request over the channel. The resource helper is
 * used only to build the text of the error for bad directives.
 */
package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.List;
import java.util.Map;

/**
 * Sends the SE_ requests of the server's system event manager.
 */
public class FMESystemEventManager implements IFMESystemEventManager
{
	private final FMEServerResourceHelper resourceHelper_;
	private final IFMEServerChannel channel_;

	public FMESystemEventManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channel)
	{
		resourceHelper_ = resourceHelper;
		channel_ = channel;
	}

	@Override
	public IFMESystemEvent createEvent(String name, Map<String, String> header, String body)
	{
		// Built locally with no request; the event reaches the server only through submitEvent.
		return new FMESystemEvent(name, header, body);
	}

	@Override
	public void submitEvent(IFMESystemEvent event) throws FMEServerException
	{
		IFMEServerRequestMessage request = channel_.createRequestMessage("SE_SUBMIT");
		request.append("syseventObject", event);
		channel_.genericRequest(request);
	}

	@Override
	public void setupSystemEventConfig(IFMESystemEventConfig config) throws FMEServerException
	{
		IFMEServerRequestMessage request = channel_.createRequestMessage("SE_SETUP_SYSEVENTCONFIG");
		request.append("syseventConfigObject", config);
		channel_.genericRequest(request);
	}

	@Override
	public List<IFMESystemEventMessageSchema> getEventSchemas(Map<String, String> directives) throws FMEServerException
	{
		IFMEServerRequestMessage request = channel_.createRequestMessage("SE_GET_SYSEVENTSCHEMAS");
		// The limit stays an empty string when directives is null, and that empty value is still
		// sent.
		String limit = "";
		if (directives != null)
		{
			limit = directives.get("SYSEVENT_LIMIT");
			// A map that is present but has no SYSEVENT_LIMIT value fails before anything is sent.
			// For example, an empty map throws here, while a null map does not.
			if (limit == null)
				throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[] {"directives", directives}));
		}
		request.appendString("syseventLimit", limit);
		return channel_.genericRequest(request).getSystemEventMessageSchemas();
	}
}
