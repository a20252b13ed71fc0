/*
 * Abstract base for request dispatchers: each subclass implements executeRequest, and this class
 * supplies shared helpers for it. The helpers turn a rejected request into a localized
 * authorization exception, decide which owner or user name a request may act for, and parse a
 * "start count" paging filter. Acting for someone other than the caller is allowed only for super
 * users or, in the category variant, for credentials the provider permits.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.UUID;

public abstract class FMEServerRequestsDispatcherBase implements
        IFMEServerInternalConstants {

    protected IFMEResourceBundle resBundle_;
    protected final Configuration configuration_ = Configuration.configuration();

    public FMEServerRequestsDispatcherBase(IFMEResourceBundle resBundle) {
        this.resBundle_ = resBundle;
    }

    /**
     * Default setup hook reports success without using the pool; subclasses that need database
     * state override it.
     */
    public boolean init(FMEServerDBConnectionPool db) {
        return true;
    }

    public abstract String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerMessageEncoderException,
            FMEServerAuthorizationException, FMEServerException;

    /**
     * Never returns normally: a null credential gets its own message, otherwise the check
     * continues with the credential's identity.
     */
    protected void throwAuthorizationException(FMEServerRequestCredential aCredential)
            throws FMEServerAuthorizationException {
        if (aCredential == null) {
            throw new FMEServerAuthorizationException(
                    this.resBundle_.getMessage(kResUnauthorizedRequest,
                    new Object[]{"null credential"}));
        }
        this.throwAuthorizationException(aCredential.getIdentity());
    }

    /**
     * Always throws; the message argument is the identity's ID, or a fixed text when the identity
     * or its ID is null.
     */
    protected void throwAuthorizationException(IFMEIdentity anIdentity)
            throws FMEServerAuthorizationException {
        IFMEIdentity identity = anIdentity;
        if (identity == null) {
            throw new FMEServerAuthorizationException(
                    this.resBundle_.getMessage(kResUnauthorizedRequest,
                    new Object[]{"null credential identity"}));
        }
        if (identity.getID() == null) {
            throw new FMEServerAuthorizationException(
                    this.resBundle_.getMessage(kResUnauthorizedRequest,
                    new Object[]{"null credential identity id"}));
        }
        throw new FMEServerAuthorizationException(
                this.resBundle_.getMessage(kResUnauthorizedRequest,
                new Object[]{identity.getID()}));
    }

    /**
     * A directive counts as absent when it is null or empty.
     */
    protected boolean directiveNotExist(String directive) {
        return directive == null || directive.isEmpty();
    }

    /**
     * Owner to store for a new object: the caller, unless a super user names another owner.
     */
    protected UUID computeOwnerId(IFMEAuthorizationProvider authorizationProvider,
            IFMEIdentity identity, UUID requestedOwner)
            throws FMEServerAuthorizationException {
        // No requested owner, or one equal to the caller's own id, yields the caller's id with no
        // super-user check.
        if (requestedOwner == null || requestedOwner.equals(identity.getId())) {
            return identity.getId();
        }
        // throwAuthorizationException never returns, so only super users reach the line that
        // returns another owner.
        if (!authorizationProvider.isSuperUser(identity)) {
            throwAuthorizationException(identity);
        }
        return requestedOwner;
    }

    protected boolean limitFilterNotExist(String limitFilter) {
        return limitFilter == null || limitFilter.isEmpty()
                || limitFilter.equalsIgnoreCase("");
    }

    /**
     * Returns {start index, result count}, defaulting to {0, 1000} when no filter is given. For
     * example "20 50" gives {20, 50}, while "20" has one part and is rejected. "20  50" with two
     * spaces splits into three parts and is rejected too.
     */
    protected long[] parseLimitFilterParams(String limitFilter)
            throws FMEServerException {
        long startIdx = 0;
        long numResults = 1000;

        if (limitFilterNotExist(limitFilter)) {
            return new long[] {startIdx, numResults};
        }

        String[] limitFilterParams = limitFilter.split(" ");
        if (limitFilterParams.length != 2) {
            throw new FMEServerException(
                    this.resBundle_.getMessage(kResSecInvalidArgs,
                    new Object[]{limitFilter}));
        }

        // Non-numeric parts are wrapped in FMEServerException, so callers handle one exception
        // type.
        try {
            startIdx = Long.valueOf(limitFilterParams[0]);
        }
        catch (NumberFormatException e) {
            throw new FMEServerException(e);
        }
        try {
            numResults = Long.valueOf(limitFilterParams[1]);
        }
        catch (NumberFormatException e) {
            throw new FMEServerException(e);
        }

        // The start may be zero but the count must be at least one, so "0 0" and "-1 5" are
        // rejected.
        if (startIdx < 0 || numResults <= 0) {
            throw new FMEServerException(
                    this.resBundle_.getMessage(kResSecInvalidArgs,
                    new Object[]{limitFilter}));
        }

        return new long[] {startIdx, numResults};
    }

    /**
     * Returns the user name to act on: null or the session user's own name resolves to the session
     * user. Any other name is returned only for super users; for everyone else the check throws.
     */
    protected String userAuthorizationCheck(
            IFMEAuthorizationProvider authorizationProvider, String userName,
            IFMEIdentity sessionUserIdentity)
            throws FMEServerAuthorizationException {
        String sessionUserName = sessionUserIdentity.getID();
        if (userName != null && !userName.equals(sessionUserName)) {
            if (!authorizationProvider
                    .isSuperUser(sessionUserIdentity)) {
                throwAuthorizationException(sessionUserIdentity);
            }
        }
        else {
            userName = sessionUserName;
        }

        return userName;
    }

    /**
     * Same resolution as userAuthorizationCheck, but acting for another user depends on the
     * provider permitting the whole credential rather than on super-user status.
     */
    protected String userAuthorizationCheckCategoryPermission(
            IFMEAuthorizationProvider authorizationProvider, String userName,
            FMEServerRequestCredential aCredential)
            throws FMEServerAuthorizationException {
        String sessionUserName = aCredential.getIdentity().getID();
        if (userName != null && !userName.equals(sessionUserName)) {
            if (!authorizationProvider.isPermitted(aCredential)) {
                throwAuthorizationException(aCredential);
            }
        }
        else {
            userName = sessionUserName;
        }

        return userName;
    }

}
