/*
 * Privilege set for one service: it only accepts the Services security category, and gives the
 * service's name as the resource name used in permission checks.
 */
package COM.elrolix.fmeserver.webui.beans.security;

import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;

import java.text.MessageFormat;

public class ServicePrivilegeSet extends AbstractPrivilegeSet
{
	public static final String		CATEGORY	= "Services";

	private final IFMEService		service;


	public ServicePrivilegeSet(IFMESecurityManager manager, IFMECategory category, IFMEService service)
	{
		super(manager, category);

		// The match ignores case, so "services" passes and any other category name throws
		// IllegalArgumentException naming both values.
		if (!category.getName().equalsIgnoreCase(CATEGORY))
			throw new IllegalArgumentException(MessageFormat.format("Wrong category, was ''{0}'', expected ''{1}''", category.getName(), CATEGORY));

		this.service = service;
	}


	@Override
	public String getName()
	{
		// This name is the RESOURCE_NAME used by each Privilege's permission check.
		return service.getName();
	}
}
