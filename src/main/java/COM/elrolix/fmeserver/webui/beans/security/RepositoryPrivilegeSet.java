/*
 * Privilege set for one repository: it only accepts the Repositories security category, and gives
 * the repository's name as the resource name used in permission checks.
 */
package COM.elrolix.fmeserver.webui.beans.security;

import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;

import java.text.MessageFormat;

public class RepositoryPrivilegeSet extends AbstractPrivilegeSet
{
	public static final String	CATEGORY		= "Repositories";

	private final IFMERepository	repository;


	public RepositoryPrivilegeSet(IFMESecurityManager manager, IFMECategory category, IFMERepository repository)
	{
		super(manager, category);

		// The match ignores case, so "repositories" passes while "Services" throws; the super
		// constructor has already read the category's permissions by then.
		if (!category.getName().equalsIgnoreCase(CATEGORY))
			throw new IllegalArgumentException(
					MessageFormat.format("Wrong category, was ''{0}'', expected ''{1}''", category.getName(), CATEGORY));

		this.repository = repository;
	}


	@Override
	public String getName()
	{
		// This name is the RESOURCE_NAME used by each Privilege's permission check.
		return repository.getName();
	}
}
