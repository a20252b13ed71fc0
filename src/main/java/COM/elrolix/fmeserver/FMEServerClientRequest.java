/*
 * Holds one client request: its API version, request type, the rest of the request text, resource
 * and action lists, and the channel to reply on. All are set once in the constructor, and callers
 * route on the type through the exact or prefix match methods.
 */
package COM.elrolix.fmeserver;

import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * One request read from a client: its type, the rest of the request string, the security
 * resources and actions, and the channel to answer on.
 */
public class FMEServerClientRequest
{
	private final int apiVersion_;
	private final String requestType_;
	private final String requestString_;
	private final List<String> resource_;
	private final List<String> action_;
	private final SocketChannel channel_;

	public FMEServerClientRequest(int apiVersion, String requestType, String requestString,
	                              List<String> resource, List<String> action, SocketChannel channel)
	{
		apiVersion_ = apiVersion;
		requestType_ = requestType;
		requestString_ = requestString;
		resource_ = resource;
		action_ = action;
		channel_ = channel;
	}

	public int getApiVersion()
	{
		return apiVersion_;
	}

	public String getRequestType()
	{
		return requestType_;
	}

	public boolean matchRequestType(String requestType)
	{
		// Exact, case-sensitive match, so "SHUTDOWN" matches only "SHUTDOWN".
		return requestType_.equals(requestType);
	}

	public boolean matchRequestTypePrefix(String prefix)
	{
		// Prefix test, so "CONFIG_MIG_" matches a type such as "CONFIG_MIG_LIST".
		return requestType_.startsWith(prefix);
	}

	public String getRequestString()
	{
		return requestString_;
	}

	public List<String> getResource()
	{
		// Returns the list given to the constructor, not a copy, so changes made through it are
		// seen by every holder.
		return resource_;
	}

	public List<String> getAction()
	{
		return action_;
	}

	public SocketChannel getChannel()
	{
		return channel_;
	}
}
