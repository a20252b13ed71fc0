package COM.elrolix.fmeserver.security;

import java.security.Principal;
import java.util.Objects;

/**
 * A role of a logged in user, added to the JAAS subject. Equal by name, so a role added at commit
 * can be removed at logout with a new instance.
 */
public class FMERolePrincipal implements Principal
{
	private final String name_;

	public FMERolePrincipal(String name)
	{
		name_ = name;
	}

	@Override
	public String getName()
	{
		return name_;
	}

	@Override
	public boolean equals(Object object)
	{
		return object instanceof FMERolePrincipal && Objects.equals(name_, ((FMERolePrincipal) object).name_);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(name_);
	}

	@Override
	public String toString()
	{
		return name_;
	}
}
