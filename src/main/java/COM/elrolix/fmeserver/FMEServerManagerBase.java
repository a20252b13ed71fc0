/*
 * Decides whether an identity may share a resource. The owner may always share, and anyone else
 * may share only if the authorization provider grants the ADMIN_SECURITY category query. The
 * database pool, logger and resource bundle go straight to the superclass.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.List;

public class FMEServerManagerBase extends ManagerBase {
    /**
     * Consulted only by isPermittedToShare.
     */
    protected final IFMEAuthorizationProvider authorizationProvider_;

	protected FMEServerManagerBase(final FMEServerDBConnectionPool db, final MessageLogger messageLogger, final IFMEResourceBundle resourceBundle, final IFMEAuthorizationProvider authorizationProvider) {
		super(db, messageLogger, resourceBundle);
		authorizationProvider_ = authorizationProvider;
	}

    /**
     * True only when both are non-null and the identity's ID equals owner exactly, so the match is
     * case-sensitive.
     */
    private boolean isOwner(final IFMEIdentity identity, final String owner) {
        if (identity == null || owner == null) {
            return false;
        }

        return identity.getID().equals(owner);
    }

    /**
     * The caller supplies the permission result, so the provider is not queried here; e.g.
     * isPermittedToShare false with a matching owner still gives true.
     */
    protected boolean isShareable(final IFMEIdentity identity, final String owner, final boolean isPermittedToShare) {
        // having the correct shared resource permission is enough
        return isPermittedToShare || isOwner(identity, owner);
    }

    /**
     * Checks ownership first, so the provider is queried only for non-owners.
     */
    protected boolean isShareable(final IFMEIdentity identity, final String owner) {
        // the owner can share the resource
        if (isOwner(identity, owner)) {
            return true;
        }

        return isPermittedToShare(identity);
    }

    protected boolean isPermittedToShare(final IFMEIdentity identity) {
        if (identity == null) {
            return false;
        }

        // Entries alternate field name and value: permissionname then ADMIN_SECURITY,
        // permissiontype then CATEGORY.
        final List<String> resource = new ArrayList<String>();
        resource.add("permissionname");
        resource.add("ADMIN_SECURITY");
        resource.add("permissiontype");
        resource.add("CATEGORY");

        final List<String> action = new ArrayList<String>();
        action.add("SEC_GET_PERMITTED");

        boolean isPermitted;
        try {
            isPermitted = authorizationProvider_.isPermitted(identity, resource, action);
        } catch (final FMEServerAuthorizationException e) {
            // An authorization failure counts as not permitted, so sharing is denied instead of
            // the exception reaching the caller.
            isPermitted = false;
        }

        return isPermitted;
    }
}
