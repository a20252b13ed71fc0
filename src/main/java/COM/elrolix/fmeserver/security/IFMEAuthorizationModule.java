package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.api.IFMEIdentity;

import java.util.List;
import java.util.Map;

/**
 * Decides whether an identity may apply actions to resources.
 */
public interface IFMEAuthorizationModule
{
	/**
	 * @return an id that names this module
	 */
	String getID();

	void init(Map<String, Object> directives) throws FMEServerAuthorizationException;

	/**
	 * @param resource pairs of resource name and instance
	 * @param action pairs of scope and action
	 */
	boolean isPermitted(IFMEIdentity identity, List<String> resource, List<String> action)
			throws FMEServerAuthorizationException;
}
