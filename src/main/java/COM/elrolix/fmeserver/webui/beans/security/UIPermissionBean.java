package COM.elrolix.fmeserver.webui.beans.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 *  An IRolePermission wrapper of a single permission within a category.
 */
public class UIPermissionBean implements IRolePermission
{
	// The Web UI only cares about ALLOW (set) or DENY (not set), so the IRolePermission wrapper
	// hides any notion of permission types.
	public static final String	kPermIdAllow	= "GENERAL_ALLOW";
	public static final String	kCategoryId		= "General";

	private final IFMECategory		cat_;
	private final IFMEPermission	perm_;
	private final String			role_;


	public UIPermissionBean(IFMECategory cat, IFMEPermission perm, String role)
	{
		cat_ = cat;
		perm_ = perm;
		role_ = role;
	}


	// ----------------------- IRolePermission API ------------------------------
	@Override
	public String getName()
	{
		return perm_.getName();
	}


	@Override
	public String getDisplayName()
	{
		return perm_.getDisplayName();
	}


	@Override
	public String getCategory()
	{
		// Always "General", whatever the wrapped category's own name.
		return kCategoryId;
	}


	@Override
	public Collection<String> getPermissions()
	{
		// Shows this one permission as ALLOW when the role holds it in the category. The result is
		// a one-element list or an empty list.
		List<String> assigned = cat_.getAssignedPermissions(role_);
		return assigned != null && assigned.contains(perm_.getName()) ? Arrays.asList(kPermIdAllow) : Arrays.<String> asList();
	}


	@Override
	public void setPermissions(Collection<String> perms)
	{
		// Only this permission is added to or taken from the role's list in the category. Any value
		// in perms other than kPermIdAllow counts as not set.
		final List<String> assigned = cat_.getAssignedPermissions(role_) == null ? new ArrayList<String>() : new ArrayList<String>(cat_.getAssignedPermissions(role_));
		assigned.remove(perm_.getName());
		if (perms.contains(kPermIdAllow))
			assigned.add(perm_.getName());
		cat_.setAssignedPermissions(Arrays.asList(role_), assigned);
	}


	@Override
	public void save(IFMESecurityManager secman) throws FMEServerException
	{
		// The whole category is sent, so other assignment changes made to cat_ are saved too.
		secman.updateCategory(cat_);
	}
}
