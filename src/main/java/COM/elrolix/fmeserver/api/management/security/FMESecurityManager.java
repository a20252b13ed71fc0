package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.List;
import java.util.Map;

/**
 * Security manager of the FME Server API. Manages user accounts, user roles,
 * application resources, categories, user tokens and LDAP servers by sending
 * requests over the server channel.
 */
public class FMESecurityManager implements IFMESecurityManager, IFMEServerMessageConstants {

    /**
     * The resource helper for this instance. Used for building error
     * messages.
     */
    private FMEServerResourceHelper resourceHelper_ = null;

    /**
     * The communication channel of this FMESecurityManager instance.
     * Initialized in the FMESecurityManager constructor.
     */
    private IFMEServerChannel channelHelper_ = null;

    /**
     * Constructor for a security manager, groups a number of interfaces for
     * managing user accounts, user roles, application resources, etc.
     *
     * @param resourceHelper The resource helper for this instance. Used for
     * building error messages.
     * @param channelHelper The communication channel for this
     * FMESecurityManager instance.
     * @throws COM.elrolix.fmeserver.api.FMEServerException declared for
     * implementations; not thrown here.
     */
    public FMESecurityManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper)
            throws FMEServerException {
        // Both references are stored as given, with no checks. Every request method uses
        // channelHelper_, and every rejected argument uses resourceHelper_ to build the exception
        // text, so those paths need both set.
        resourceHelper_ = resourceHelper;
        channelHelper_ = channelHelper;
    }

    /**
     * @see #getApplicationResource(String, String)
     */
    @Override
    public void addApplicationResource(IFMEApplicationResource resource) throws FMEServerException {
        // Null is rejected with the parameter name in the message. None of the object's fields are
        // checked here, and the object is appended whole under appResourceObject.
        if (resource == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "resource", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_ADD_APPRESOURCE");
        message.append("appResourceObject", resource);

        // The reply is not read. The only outcome the caller sees is normal return or
        // FMEServerException.
        channelHelper_.genericRequest(message);
    }

    /**
     * @see #getUserAccount(String)
     */
    @Override
    public void addUserAccount(IFMEUserAccount userAccount) throws FMEServerException {
        // Null is rejected locally. The account object is appended whole, and updateUserAccount
        // uses the same field name.
        if (userAccount == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userAccount", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_ADD_USERACCOUNT");
        message.append("userAccountObject", userAccount);

        channelHelper_.genericRequest(message);
    }

    /**
     * @see #getUserRole(String)
     */
    @Override
    public void addUserRole(IFMEUserRole role) throws FMEServerException {
        // The one-argument form always sends userRoleAllCatPerms as true.
        addUserRole(role, true);
    }

    /**
     * @see #getUserRole(String)
     */
    @Override
    public void addUserRole(IFMEUserRole role, boolean allCategoryPermissions) throws FMEServerException {
        // Null is rejected before the flag is looked at.
        if (role == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "role", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_ADD_USERROLE");
        message.append("userRoleObject", role);
        // The flag is always appended, false included, so the request carries an explicit value
        // either way.
        message.appendBool("userRoleAllCatPerms", allCategoryPermissions);

        channelHelper_.genericRequest(message);
    }

    /**
     * @see #getApplicationResource(String, String)
     */
    @Override
    public boolean applicationResourceExists(String category, String name) throws FMEServerException {
        // category is checked before name, so when both are bad the error names category. Empty
        // strings are rejected as well as null, and the rejected value is passed into the message.
        if ((category == null) || (category.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"category", category}));
        }
        if ((name == null) || (name.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"name", name}));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_APPRESOURCE_EXISTS");
        message.appendString("appResCategory", category);
        message.appendString("appResourceName", name);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    /**
     * @see #getApplicationResource(String, String)
     */
    @Override
    public IFMEApplicationResource createApplicationResource(String name, String displayName, String clientID, String category) {
        // No request message is built here; addApplicationResource sends the object.
        return new FMEApplicationResource(name, displayName, clientID, category);
    }

    @Override
    public IFMEUserAccount createUserAccount(String userName, String userPassword) {
        // Accounts made here are always of type System. No request message is built, so nothing is
        // sent until addUserAccount.
        return new FMEUserAccount(userName, userPassword, FMEUserAccountType.System);
    }

    @Override
    public IFMEUserRole createUserRole(String name) {
        // Roles made here are always of type System and are sent only by addUserRole.
        return new FMEUserRole(name, FMEUserRoleType.System);
    }

    @Override
    public IFMEApplicationResource getApplicationResource(String category, String name) throws FMEServerException {
        // The checks are the same as in applicationResourceExists, so exists and get accept and
        // reject the same arguments.
        if ((category == null) || (category.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"category", category}));
        }
        if ((name == null) || (name.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"name", name}));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_GET_APPRESOURCE");
        message.appendString("appResCategory", category);
        message.appendString("appResourceName", name);

        return channelHelper_.genericRequest(message).getApplicationResource();
    }

    /**
     * @see #getApplicationResource(String, String)
     */
    @Override
    public List<IFMEApplicationResource> getApplicationResources(java.util.Map<String, String> directives) throws FMEServerException {
        String limitString = "";
        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_GET_APPRESOURCES");

        // A null map sends an empty appResourceLimit. A non-null map must hold APPRESOURCE_LIMIT
        // with a non-null value, "offset count" such as "0 12"; CATEGORY names the category.
        if (directives == null) {
            message.appendString("appResourceLimit", limitString);
        } else {
            // containsKey and the null check below are both needed. A map may hold the key mapped
            // to null, which containsKey accepts but get cannot tell apart from a missing key.
            // Either case fails before genericRequest is reached, and the whole map goes into the
            // error message.
            if (!directives.containsKey("APPRESOURCE_LIMIT")) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            String directiveValue = directives.get("APPRESOURCE_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            String[] range = directiveValue.trim().split("\\s+");
            message.appendString("appResCategory", directives.get("CATEGORY"));
            message.appendString("appResourceOffset", range[0]);
            message.appendString("appResourceLimit", range.length > 1 ? range[1] : "-1");
        }

        return channelHelper_.genericRequest(message).getApplicationResources();
    }

    /**
     * @see #getUserAccounts(Map)
     */
    @Override
    public IFMEUserAccount getUserAccount(String userName) throws FMEServerException {
        // Only null is rejected. An empty userName is sent to the server, whereas
        // userAccountExists rejects it locally.
        if (userName == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userName", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_GET_USERACCOUNT");
        message.appendString("userAccountName", userName);

        return channelHelper_.genericRequest(message).getUserAccount();
    }

    /**
     * @see #getUserAccount(String)
     */
    @Override
    public List<IFMEUserAccount> getUserAccounts(java.util.Map<String, String> directives) throws FMEServerException {
        String limitString = null;
        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_GET_USERACCOUNTS");

        // A null map sends an empty userAccountLimit. A non-null map must carry USERACCOUNT_LIMIT
        // with a non-null value, or the call fails before any request goes out. Other keys are
        // ignored.
        if (directives == null) {
            limitString = "";
            message.appendString("userAccountLimit", limitString);
        } else {
            if (!directives.containsKey("USERACCOUNT_LIMIT")) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            String directiveValue = directives.get("USERACCOUNT_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            message.appendString("userAccountLimit", directiveValue);
        }

        return channelHelper_.genericRequest(message).getUserAccounts();
    }

    /**
     * @see #getUserAccount(String)
     */
    @Override
    public List<IFMEUserAccount> getUserAccountSummaries(java.util.Map<String, String> directives) throws FMEServerException {
        String limitString = null;

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_GET_USERACCOUNTSUMMARIES");

        // The directive rules and the reply reader (getUserAccounts) are the same as in
        // getUserAccounts. Only the command name differs, so the choice of summaries rests with
        // SEC_GET_USERACCOUNTSUMMARIES alone.
        if (directives == null) {
            limitString = "";
            message.appendString("userAccountLimit", limitString);
        } else {
            if (!directives.containsKey("USERACCOUNT_LIMIT")) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            String directiveValue = directives.get("USERACCOUNT_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            message.appendString("userAccountLimit", directiveValue);
        }

        return channelHelper_.genericRequest(message).getUserAccounts();
    }

    /**
     * <p>
     * Returns the UserRole object as specified by the name.</p>
     *
     * @param name the qualified name of the user role
     * @see #updateUserRole(COM.elrolix.fmeserver.api.management.security.IFMEUserRole)
     * @return IFMEUserRole the user role object.
     * @throws FMEServerException Thrown on error or if the
     * corresponding object was not found.
     */
    @Override
    public IFMEUserRole getUserRole(String name) throws FMEServerException {
        // Only null is rejected. An empty name reaches the server, whereas removeUserRole and
        // userRoleExists reject it before building a request.
        if (name == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));
        }

        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_GET_USERROLE");
        request.appendString("userRoleName", name);

        return channelHelper_.genericRequest(request).getUserRole();
    }

    @Override
    public List<IFMEUserRole> getUserRoles(java.util.Map<String, String> directives) throws FMEServerException {
        String limitString = null;
        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_GET_USERROLES");

        // A null map sends an empty userRoleLimit. A non-null map must carry USERROLE_LIMIT with a
        // non-null value, and other keys are ignored.
        if (directives == null) {
            limitString = "";
            message.appendString("userRoleLimit", limitString);
        } else {
            if (!directives.containsKey("USERROLE_LIMIT")) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            String directiveValue = directives.get("USERROLE_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            message.appendString("userRoleLimit", directiveValue);
        }

        return channelHelper_.genericRequest(message).getUserRoles();
    }

    @Override
    public List<IFMEUserRole> getUserRoleSummaries(java.util.Map<String, String> directives) throws FMEServerException {
        String limitString = null;
        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_GET_USERROLESUMMARIES");

        // The rules match getUserRoles, and the reply is read with getUserRoles too. Only the
        // command name asks for summaries.
        if (directives == null) {
            limitString = "";
            message.appendString("userRoleLimit", limitString);
        } else {
            if (!directives.containsKey("USERROLE_LIMIT")) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            String directiveValue = directives.get("USERROLE_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }

            message.appendString("userRoleLimit", directiveValue);
        }

        return channelHelper_.genericRequest(message).getUserRoles();
    }

    @Override
    public boolean removeApplicationResource(String category, String name) throws FMEServerException {
        // The checks are the same as in getApplicationResource. The server's boolean reply is the
        // result.
        if ((category == null) || (category.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"category", category}));
        }
        if ((name == null) || (name.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"name", name}));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_REMOVE_APPRESOURCE");
        message.appendString("appResCategory", category);
        message.appendString("appResourceName", name);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    /**
     * @see #getUserAccount(String)
     */
    @Override
    public boolean removeUserAccount(String userName) throws FMEServerException {
        // A null owner makes the request leave out userAccountOwner altogether instead of sending
        // it empty.
        return removeUserAccount(userName, null);
    }

    /**
     * @see #getUserAccount(String)
     */
    @Override
    public boolean removeUserAccount(String userName, String owner) throws FMEServerException {
        // Null and empty names are both rejected before any request is built.
        if ((userName == null) || (userName.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"userName", userName}));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_REMOVE_USERACCOUNT");
        message.appendString("userAccountName", userName);
        // Only null omits the owner; an empty owner string is still sent.
        if (owner != null) {
            message.appendString("userAccountOwner", owner);
        }

        return channelHelper_.genericRequest(message).getBoolean();
    }

    /**
     * @see #getUserRole(String)
     */
    @Override
    public boolean removeUserRole(String name) throws FMEServerException {
        // Null and empty names fail locally, with the rejected value in the message.
        if ((name == null) || (name.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"name", name}));
        }
        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_REMOVE_USERROLE");
        message.appendString("userRoleName", name);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    @Override
    public void updateApplicationResource(IFMEApplicationResource resource) throws FMEServerException {
        // The null check and the field name match addApplicationResource; only the command
        // differs.
        if (resource == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "resource", null));
        }
        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_UPDATE_APPRESOURCE");
        message.append("appResourceObject", resource);

        channelHelper_.genericRequest(message);
    }

    /**
     * @see #getUserAccount(String)
     */
    @Override
    public void updateUserAccount(IFMEUserAccount userAccount) throws FMEServerException {
        if (userAccount == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userAccount", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_UPDATE_USERACCOUNT");
        message.append("userAccountObject", userAccount);

        channelHelper_.genericRequest(message);
    }

    /**
     * @see #getUserRole(String)
     */
    @Override
    public void updateUserRole(IFMEUserRole role) throws FMEServerException {
        if (role == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "role", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_UPDATE_USERROLE");
        message.append("userRoleObject", role);

        channelHelper_.genericRequest(message);
    }

    /**
     * @see #getUserAccount(String)
     */
    @Override
    public boolean userAccountExists(String name) throws FMEServerException {
        // Because empty names fail locally, an empty name never gets a false answer from the
        // server; it gets an exception instead.
        if ((name == null) || (name.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"name", name}));
        }
        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_USERACCOUNT_EXISTS");
        message.appendString("userAccountName", name);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    /**
     * @see #getUserRole(String)
     */
    @Override
    public boolean userRoleExists(String name) throws FMEServerException {
        // The checks are the same as in removeUserRole, so both calls reject the same names.
        if ((name == null) || (name.length() == 0)) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
                    "QSInvalidParameter", new Object[]{"name", name}));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_USERROLE_EXISTS");
        message.appendString("userRoleName", name);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    @Override
    public boolean updateUserAccountPassword(String newUserPassword, String userName, String userPassword) throws FMEServerException {

        // The checks run in parameter order, so when several arguments are null the error names
        // newUserPassword. The current password travels in the same message as the new one.
        if (newUserPassword == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "newUserPassword", null));
        }

        if (userName == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userName", null));
        }

        if (userPassword == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userPassword", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_UPDATE_USERACCOUNT_PASSWORD");
        message.appendString("userAccountPasswordNew", newUserPassword);
        message.appendString("userAccountName", userName);
        message.appendString("userAccountPassword", userPassword);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    @Override
    public boolean resetUserAccountPassword(String userName, String token, String newPassword) throws FMEServerException {
        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("PASSWORDRESET_RESET");
        message.appendString("userAccountName", userName);
        message.appendString("userAccountPasswordNew", newPassword);
        message.appendString("userToken", token);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    /**
     * @see #getUserAccount(String)
     */
    @Override
    public boolean updateUserAccountEmail(String userName, String email) throws FMEServerException {

        // userName is checked before email. Empty strings pass and are sent as they are.
        if (userName == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userName", null));
        }

        if (email == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "email", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_UPDATE_USERACCOUNT_EMAIL");
        message.appendString("userAccountName", userName);
        message.appendString("userAccountEmail", email);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    /**
     * @see #getUserAccount(String)
     */
    @Override
    public long getNumUserAccounts(java.util.Map<String, String> directives) throws FMEServerException {

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_GET_NUMUSERACCOUNTS");

        return channelHelper_.genericRequest(message).getNumber();
    }

    @Override
    public long getNumUserRoles(java.util.Map<String, String> directives) throws FMEServerException {

        IFMEServerRequestMessage message = channelHelper_.createRequestMessage("SEC_GET_NUMUSERROLES");

        return channelHelper_.genericRequest(message).getNumber();
    }

    /**
     * @see #getApplicationResource(String, String)
     */
    @Override
    public long getNumApplicationResources(java.util.Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage message = channelHelper_.createRequestMessage("SEC_GET_NUMAPPRESOURCES");
        message.appendString("appResCategory", directives == null ? null : directives.get("CATEGORY"));
        return channelHelper_.genericRequest(message).getNumber();
    }

    /**
     * <p>
     * Checks whether a user token exists for the user.</p>
     *
     * <p>
     * Implements the Server command SEC_USERTOKEN_EXISTS.</p>
     *
     *
     * @param userName The user name for the token you wish to check
     * @return boolean - the server's answer whether the user has a token.
     * @throws FMEServerException if the Server returns an error.
     */
    @Override
    public boolean userTokenExists(String userName) throws FMEServerException {

        if (userName == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userName", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_USERTOKEN_EXISTS");
        message.appendString("userAccountNameCaseInsensitive", userName);
        // The core keeps named tokens; this one-token form means the token addUserToken stores,
        // which has an empty name.
        message.appendString("userTokenName", "");

        return channelHelper_.genericRequest(message).getBoolean();
    }

    /**
     * <p>
     * Creates and returns a new instance of the API user token object.</p>
     *
     *
     * @param tokenID The token identifier
     * @param clientID The identifier of the client program
     * @param expirationTimeout The expiration timeout of the token
     * @return IFMEUserToken - New instance of a user token.
     */
    @Override
    public IFMEUserToken createUserToken(String tokenID, String clientID, long expirationTimeout) {
        // The three trailing fields start as null. This factory sets only the token ID, the client
        // ID and the timeout.
        return new FMEUserToken(tokenID, clientID, expirationTimeout, null, null, null);
    }

    /**
     * <p>
     * Returns the token object of the specified user</p>
     *
     * <p>
     * Implements the Server command SEC_GET_USERTOKEN.</p>
     *
     *
     * @return IFMEUserToken Returns the user token object.
     * @param userName The user name associated with this token
     * @throws FMEServerException if the Server returns an error.
     */
    @Override
    public IFMEUserToken getUserToken(String userName) throws FMEServerException {

        // Only null is rejected. The account name goes under userAccountNameCaseInsensitive, the
        // field the server reads for every token call.
        if (userName == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userName", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_GET_USERTOKEN");
        message.appendString("userAccountNameCaseInsensitive", userName);
        // The core keeps named tokens; this one-token form means the token addUserToken stores,
        // which has an empty name.
        message.appendString("userTokenName", "");

        return channelHelper_.genericRequest(message).getUserToken();
    }

    /**
     * <p>
     * Adds a user token for the user.</p>
     *
     * <p>
     * Implements the Server command SEC_ADD_USERTOKEN.</p>
     *
     *
     * @param userName The user name associated with this token
     * @param userToken The User Token.
     * @throws FMEServerException if the Server returns an error.
     */
    @Override
    public String addUserToken(String userName, IFMEUserToken userToken) throws FMEServerException {

        // Both arguments are checked, and userName is checked first.
        if (userName == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userName", null));
        }

        if (userToken == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userToken", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_ADD_USERTOKEN");
        message.appendString("userAccountNameCaseInsensitive", userName);
        message.append("userTokenObject", userToken);

        return channelHelper_.genericRequest(message).getString();
    }

    /**
     * <p>
     * Updates the user token of the user.</p>
     *
     * <p>
     * Implements the Server command SEC_UPDATE_USERTOKEN.</p>
     *
     *
     * @param userName The user name associated with this token
     * @param userToken The User Token.
     * @throws FMEServerException if the Server returns an error.
     */
    @Override
    public void updateUserToken(String userName, IFMEUserToken userToken) throws FMEServerException {

        if (userName == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userName", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_UPDATE_USERTOKEN");
        message.appendString("userAccountNameCaseInsensitive", userName);
        message.append("userTokenObject", userToken);

        channelHelper_.genericRequest(message);
    }

    /**
     * <p>
     * Removes the token object of the specified user</p>
     *
     * <p>
     * Implements the Server command SEC_REMOVE_USERTOKEN.</p>
     *
     *
     * @param userName The user name associated with this token
     * @return Boolean the server's result of the removal.
     * @throws FMEServerException if the Server returns an error.
     */
    @Override
    public boolean removeUserToken(String userName) throws FMEServerException {
        if (userName == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "userName", null));
        }

        IFMEServerRequestMessage message
                = channelHelper_.createRequestMessage("SEC_REMOVE_USERTOKEN");
        message.appendString("userAccountNameCaseInsensitive", userName);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    /**
     * <p>
     * Checks whether the category object with the specified name exists on the
     * server. Implements the Server command SEC_APPRESCATEGORY_EXISTS.</p>
     *
     *
     * @param name the qualified name of the category
     * @see #createCategory(String,String,List ,List )
     * @return boolean the category exists.
     * @throws FMEServerException Thrown on error.
     */
    @Override
    public boolean categoryExists(String name) throws FMEServerException {
        // Only null is rejected; an empty name is sent as it is.
        if (name == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));
        }

        IFMEServerRequestMessage message = channelHelper_.createRequestMessage("SEC_APPRESCATEGORY_EXISTS");
        message.appendString("appResCategoryName", name);

        return channelHelper_.genericRequest(message).getBoolean();
    }

    /**
     * <p>
     * Return the list of application resource categories
     * </p>
     *
     * <p>
     * Implements the Server command SEC_GET_APPRESCATEGORIES. </p>
     *
     *
     * @param directives not used; no limit is sent
     * @see #addCategory(IFMECategory)
     * @return List of categories
     * @throws FMEServerException Thrown on error or if the corresponding
     *                            object was not found.
     */
    @Override
    public List<IFMECategory> getCategories(Map<java.lang.String, java.lang.String> directives) throws FMEServerException {
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_GET_APPRESCATEGORIES");
        // This always sends an empty limit, the same value the other list calls send when their
        // directives map is null.
        request.appendString("appResCategoryLimit", "");//empty
        return channelHelper_.genericRequest(request).getApplicationResourceCategories();
    }

    /**
     * <p>
     * Return the number of application resource categories</p>
     *
     * <p>
     * Implements the Server command SEC_GET_NUMAPPRESCATEGORIES.</p>
     *
     *
     * @param directives not used
     * @return number the number of application resource categories
     * @see #addCategory(IFMECategory)
     * @throws FMEServerException Thrown on error or if the corresponding
     * object was not found.
     */
    @Override
    public long getNumCategories(java.util.Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_GET_NUMAPPRESCATEGORIES");
        return channelHelper_.genericRequest(request).getNumber();
    }

    /**
     * <p>
     * Return a IFMECategory object with a specific name</p>
     *
     * <p>
     * Implements the Server command SEC_GET_APPRESCATEGORY.</p>
     *
     *
     * @param name the qualified name of the category
     * @see #addCategory(IFMECategory)
     * @return IFMECategory a category object
     * @throws FMEServerException Thrown on error or if the corresponding
     * object was not found.
     */
    @Override
    public IFMECategory getCategory(String name) throws FMEServerException {
        // Only null is rejected here. The same holds for removeCategory and categoryExists, so the
        // three calls accept the same names.
        if (name == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));
        }
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_GET_APPRESCATEGORY");
        request.appendString("appResCategoryName", name);
        return channelHelper_.genericRequest(request).getCategory();
    }

    /**
     * <p>
     * Publishes a new category Object to the server.
     * Implements the Server command SEC_ADD_APPRESCATEGORY.</p>
     *
     *
     * @param category the application resource category object to be added
     * @see #getCategory(String)
     * @throws FMEServerException Thrown on error.
     */
    @Override
    public void addCategory(IFMECategory category) throws FMEServerException {
        if (category == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "category", null));
        }
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_ADD_APPRESCATEGORY");
        request.append("appResCategoryObject", category);
        channelHelper_.genericRequest(request);
    }

    /**
     * <p>
     * Updates a specific category on the server.
     * Implements the Server command SEC_UPDATE_APPRESCATEGORY.</p>
     *
     *
     * @param category the application resource category object to be updated
     * @throws FMEServerException if Server returns error
     */
    @Override
    public void updateCategory(IFMECategory category) throws FMEServerException {
        if (category == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "category", null));
        }
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_UPDATE_APPRESCATEGORY");
        request.append("appResCategoryObject", category);
        channelHelper_.genericRequest(request);
    }

    /**
     * <p>
     * Removes a specific category from the server.
     * Implements the Server command SEC_REMOVE_APPRESCATEGORY.</p>
     *
     *
     * @param name the name of the category
     * @return boolean the server's result of the removal
     * @throws FMEServerException if Server returns error
     */
    @Override
    public boolean removeCategory(String name) throws FMEServerException {
        if (name == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));
        }
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_REMOVE_APPRESCATEGORY");
        request.appendString("appResCategoryName", name);
        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * <p>
     * Returns a list of available permissions known by FMEServer.
     * Implements the Server command SEC_GET_PERMISSIONS.</p>
     *
     *
     * @param directives a map of key value pairs specifying the search qualifiers;
     * must contain PERMISSION_TYPE, the permission type to search for
     * @see #addCategory(IFMECategory)
     * @return List of IFMEPermission
     * @throws FMEServerException if Server returns error
     */
    @Override
    public List<IFMEPermission> getPermissions(java.util.Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_GET_PERMISSIONS");
        // directives is mandatory here, unlike the list calls, where null means an empty limit.
        // The request is built before these checks, but genericRequest runs only once
        // PERMISSION_TYPE is present and non-null.
        if (directives == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "directives", null));
        }
        if (directives.containsKey("PERMISSION_TYPE")) {
            String type = directives.get("PERMISSION_TYPE");
            if (type == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }
            request.appendString("permissionType", type);
        } else {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
        }
        return channelHelper_.genericRequest(request).getPermissions();
    }

    /**
     * <p>
     * Creates a new instance of an application resource category object.</p>
     *
     *
     * @param name name of the category
     * @param displayName display name of the category
     * @param categoryPermissions list of category permissions
     * @param resourcePermissions list of resource permissions
     * @return IFMECategory category instance
     */
    @Override
    public IFMECategory createCategory(String name, String displayName, List<IFMEPermission> categoryPermissions, List<IFMEPermission> resourcePermissions) {
        // The category is built without a request; addCategory publishes it.
        return new FMECategory(name, displayName, categoryPermissions, resourcePermissions);
    }

    /**
     * <p>
     * Checks whether permissions can be exercised.</p>
     *
     *
     * @param permissionName the name of the permission.
     * @param directives a map of key value pairs specifying directives defined with the directive type
     * <li>PERMISSION_TYPE            The type of permission to check (required)</li>
     * <li>CATEGORY   The category associated with the permission</li>
     * <li>RESOURCE_NAME     The application resource the permission applies to</li>
     * @return bool true if the specified permission is permitted
     * @throws FMEServerException if Server returns error
     */
    @Override
    public boolean isPermitted(String permissionName, java.util.Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_GET_PERMITTED");
        // permissionName is appended before directives is examined. A rejected map leaves this
        // message built but never passed to genericRequest.
        request.appendString("permissionName", permissionName);
        if (directives == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "directives", null));
        }
        // Only PERMISSION_TYPE is required. CATEGORY and RESOURCE_NAME are optional. When either
        // is absent or mapped to null, its field is left out of the request rather than sent
        // empty.
        if (directives.containsKey("PERMISSION_TYPE")) {
            String type = directives.get("PERMISSION_TYPE");
            if (type == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }
            request.appendString("permissionType", type);
            String categoryName = directives.get("CATEGORY");
            if (categoryName != null) {
                request.appendString("appResCategoryName", categoryName);
            }
            String resourceName = directives.get("RESOURCE_NAME");
            if (resourceName != null) {
                request.appendString("appResourceName", resourceName);
            }
            // USER checks that account rather than the session's (the core reads it as username).
            String userName = directives.get("USER");
            if (userName != null) {
                request.appendString("username", userName);
            }
        } else {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
        }
        return channelHelper_.genericRequest(request).getBoolean();
    }

    @Override
    public boolean hasUserTokenExpired(String userName) throws FMEServerException {
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_USERTOKEN_EXPIRED");
        request.appendString("userAccountName", userName);
        return channelHelper_.genericRequest(request).getBoolean();

    }

    /**
     * <p>
     * Checks to see if the user is a member of the Super User role.<p>
     *
     * @return true if the current user is a member of the super user role
     * @throws FMEServerException if Server returns error
     */
    @Override
    public boolean isSuperUser() throws FMEServerException {
        // The request carries no parameters.
        IFMEServerRequestMessage request
                = channelHelper_.createRequestMessage("SEC_IS_SUPERUSER");
        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * Creates a new LDAP server definition.
     *
     * @param name The unique accessible name of the LDAP server
     * @param host The network address of the LDAP server
     * @param port The port to use for network communication
     * @param user The user for connecting to the LDAP server
     * @param password The password for connecting to the LDAP server
     *
     * @return The new LDAP server definition
     */
    @Override
    public IFMELdapServer createLdapServer(String name, String host, int port, String user, String password) {
        // The new definition is given this manager's channel. It is sent under SEC_LDAP_ADD_SERVER
        // only by addLdapServer.
        return new FMELdapServer(name, host, port, user, password, channelHelper_);
    }

    /**
     * @see #getLdapServer(String)
     */
    @Override
    public void addLdapServer(IFMELdapServer server) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_ADD_SERVER");
        // The definition is appended whole under ldapServer, the same field name that
        // updateLdapServer uses.
        request.append("ldapServer",
                server);
        channelHelper_.genericRequest(request);
    }

    /**
     * @see #getLdapServer(String)
     */
    @Override
    public List<IFMELdapServer> getLdapServers() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_GET_SERVERS");
        return channelHelper_.genericRequest(request).getLdapServers();
    }

    @Override
    public void synchronizeAzureTenant(java.util.UUID tenantId) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_AZURE_SYNCHRONIZE");
        request.appendId("azureTenantId", tenantId);
        channelHelper_.genericRequest(request);
    }

    /**
     * @see #createLdapServer(String,String,int,String,String)
     */
    @Override
    public IFMELdapServer getLdapServer(String name) throws FMEServerException {
        // The server is named under ldapServerName, the field shared by the exists, remove and
        // synchronize calls.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_GET_SERVER");
        request.appendString("ldapServerName", name);
        return channelHelper_.genericRequest(request).getLdapServer();
    }

    /**
     * @see #getLdapServer(String)
     */
    @Override
    public boolean ldapServerExists(String name) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_SERVER_EXISTS");
        request.appendString("ldapServerName", name);
        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * @see #getLdapServer(String)
     */
    @Override
    public void updateLdapServer(IFMELdapServer server) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_UPDATE_SERVER");
        request.append("ldapServer", server);
        channelHelper_.genericRequest(request);
    }

    /**
     * @see #getLdapServer(String)
     */
    @Override
    public boolean removeLdapServer(String name) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_REMOVE_SERVER");
        request.appendString("ldapServerName", name);
        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * @see #getLinkedUserAccount(String)
     */
    @Override
    public void importUserAccount(String server, String ldapAccount, String account) throws FMEServerException {
        // account goes under userAccountName and ldapAccount under ldapDn. The reply is not read.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_IMPORT_USER");
        request.appendString("userAccountName", account);
        request.appendString("ldapServerName", server);
        request.appendString("ldapDn", ldapAccount);
        channelHelper_.genericRequest(request);
    }

    /**
     * @see #importUserAccount(String,String,String)
     */
    @Override
    public IFMELdapUserAccount getLinkedUserAccount(String account) throws FMEServerException {
        // The link is looked up by the FME account name, not by the LDAP entry.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_GET_LINK_USER");
        request.appendString("userAccountName", account);
        return channelHelper_.genericRequest(request).getLdapUser();
    }

    /**
     * @see #getLinkedUserRole(String)
     */
    @Override
    public List<String> importUserRole(String server, String ldapRole, String role) throws FMEServerException {
        // ldapRole goes under ldapDn. The server's reply is read as a list of strings and returned
        // as it is.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_IMPORT_ROLE");
        request.appendString("userRoleName", role);
        request.appendString("ldapServerName", server);
        request.appendString("ldapDn", ldapRole);

        return channelHelper_.genericRequest(request).getStringList();
    }

    /**
     * @see #importUserRole(String,String,String)
     */
    @Override
    public IFMELdapUserRole getLinkedUserRole(String role) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_GET_LINK_ROLE");
        // The link is looked up by the FME role name, not by the LDAP entry.
        request.appendString("userRoleName", role);
        return channelHelper_.genericRequest(request).getLdapRole();
    }

    /**
     * This is shared by enableUserAccount and disableUserAccount. The two differ only in the flag,
     * so both go through one server command.
     */
    private void setUserAccountIsEnabled(String userName, boolean enabled) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_UPDATE_USERACCOUNT_IS_ENABLED");
        request.appendString("userAccountName", userName);
        // The flag is sent as a boolean field. This one field is what decides between enabling and
        // disabling.
        request.appendBool("userAccountIsEnabled",
                enabled);
        channelHelper_.genericRequest(request);
    }

    /**
     * @see #disableUserAccount(String)
     */
    @Override
    public void enableUserAccount(String userName) throws FMEServerException {
        setUserAccountIsEnabled(userName, true);
    }

    /**
     * @see #enableUserAccount(String)
     */
    @Override
    public void disableUserAccount(String userName) throws FMEServerException {
        setUserAccountIsEnabled(userName, false);
    }

    /**
     * Returns true if single sign on authentication is enabled, false otherwise.
     */
    @Override
    public boolean isSingleSignOnEnabled() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_IS_SINGLE_SIGN_ON_ENABLED");
        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * @see #getLdapServer(String)
     */
    @Override
    public void updateLdapServerAuthenticationIds(String name) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_UPDATE_AUTH_IDS");
        request.appendString("ldapServerName", name);
        channelHelper_.genericRequest(request);
    }

    /**
     * @see #getLdapServer(String)
     */
    @Override
    public void synchronizeLdapServerRoles(String name) throws FMEServerException {
        synchronizeLdapServerRoles(name, true);
    }

    @Override
    public void synchronizeLdapServerRoles(String name, boolean updateLastSynchronized) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_SYNCHRONIZE_ROLES");
        request.appendString("ldapServerName", name);
        request.appendBool("updateLdapServerLastSync", updateLastSynchronized);
        channelHelper_.genericRequest(request);
    }

    @Override
    public void refreshLdapConnections() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SEC_LDAP_REFRESH_CONN");
        // The request carries no parameters, and the reply is not read.
        channelHelper_.genericRequest(request);
    }
}
