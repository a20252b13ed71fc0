package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMECallbackHandler;
import COM.elrolix.fmeserver.security.FMERolePrincipal;
import COM.elrolix.fmeserver.security.FMEServerCallback;
import COM.elrolix.fmeserver.security.FMETokenCallback;
import COM.elrolix.fmeserver.security.FMEUserIDCredential;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.security.SingleSignOnCredential;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

//
//  Base class  implementing the JAAS LoginModule interface
//

public abstract class FMELoginModuleBase
        implements LoginModule, IFMESecurityConstants, IUtilityConstants, IFMEServerInternalConstants {

    // kinds of credentials a login can be performed with
    public enum LoginModuleType {
        UsernamePassword,
        AuthenticationToken,
        SingleSignOn
    }

    // =====================
    // == Public Methods
    // =====================

    //
    // Initialize this FMEServerLoginModule against the specified shared context (subject), callback comm.interface,
    // to receive information from the user, the shared state, to share information between the configured
    // login modules, and the options, as specified by the user in the login configuration.  Called once
    // before a series of calls to login.
    //
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map<String, ?> sharedState, Map<String, ?> options) {
        subject_ = subject;
        callbackHandler_ = callbackHandler;

        // obtain the FMEServer callback & the global config properties.
        try {
            callback_ = new FMEServerCallback();
            // Uses the handler directly rather than through handleCallbacks. A null handler, or
            // any other failure, lands in the catch below.
            callbackHandler.handle(new Callback[]{callback_});
            Properties properties = callback_.getConfigProperties();
            // parseBoolean is true only for "true" in any case. A missing property leaves debug
            // output off.
            String securityDebug = properties.getProperty("SECURITY_DEBUG");
            setMessageLogger(callback_.getMessageLogger(), Boolean.parseBoolean(securityDebug));
        } catch (Exception e) {
            // With callback_ null the logger is never set, so debug and warn do nothing.
            // Subclasses reading callback_ must expect null.
            callback_ = null;
         }
    }

    //
    // Authenticate the request associated with the specified callback handler.
    // This method initializes state maintained by this FMEServerLoginModule and then
    // calls the concrete method (authenticate in this case) to perform the login.
    //
    @Override
    public boolean login()
            throws LoginException {

        // determine the type of login credentials

        FMECallbackHandler.LoginTypeCallback callback = new FMECallbackHandler.LoginTypeCallback();
        // Throws LoginException when no handler was given to initialize.
        handleCallbacks(callback);

        // Any login type other than the first two, including null, takes the single sign-on path.
        if (callback.loginType == LoginModuleType.UsernamePassword) {
            // obtain the user's username/password credentials using the specified callback comm.interface

            NameCallback nameCallback = new NameCallback("user name: ");
            PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
            handleCallbacks(nameCallback, passwordCallback);
            username_ = nameCallback.getName();
            char[] tmpPassword = passwordCallback.getPassword();

            if (tmpPassword == null) {
                // A null password is treated as empty, so authenticate always receives a non-null
                // string.
                tmpPassword = new char[0];
            }

            password_ = String.valueOf(tmpPassword);
            // Clears only the callback's copy. password_ is held until commit, abort or logout
            // resets it.
            passwordCallback.clearPassword();

            // Only the user name is logged; the password is never passed to debug.
            debug(kResLMAuthenticatingUser, username_);

            // verify the user's username/password credentials
            if (authenticate(username_, password_)) {
                debug(kResLMAuthenticationSucceeded);
                succeeded_ = true;
                return true;
            } else {
                debug(kResLMFailedToAuthenticate);
                succeeded_ = false;
                username_ = null;
                password_ = null;
                // A false result always ends in FailedLoginException, so login never returns
                // false.
                throw new FailedLoginException("Failed to login");
            }
        } else if (callback.loginType == LoginModuleType.AuthenticationToken) {
            // obtain the client's token and address using the specified callback comm.interface

            FMETokenCallback tokenCallback = new FMETokenCallback();
            handleCallbacks(tokenCallback);
            token_ = tokenCallback.getAuthenticationToken();
            clientAddress_ = tokenCallback.getClientAddress();

            // the token itself is a secret and is kept out of the log
            debug(kResLMAuthenticatingToken, "********", clientAddress_);

            // verify the client's token
            if (authenticateToken(token_, clientAddress_)) {
                debug(kResLMAuthenticationSucceeded);
                succeeded_ = true;
                return true;
            } else {
                debug(kResLMFailedToAuthenticate);
                succeeded_ = false;
                token_ = null;

                throw new FailedLoginException("Failed to login");
            }
        } else {
            // obtain the single sign on credential using the specified callback comm.interface
            SingleSignOnCredential.Callback ssoCallback = new SingleSignOnCredential.Callback();
            handleCallbacks(ssoCallback);
            SingleSignOnCredential ssoCredential = ssoCallback.get();
            debug(kResLMAuthenticatingSsoCredential, ssoCredential.toString());

            if (authenticateSsoCredential(ssoCredential)) {
                debug(kResLMAuthenticationSucceeded);
                succeeded_ = true;
                return true;
            } else {
                debug(kResLMFailedToAuthenticate);
                succeeded_ = false;
                throw new FailedLoginException("Failed to login");
            }
        }
    }

    // Handle callbacks
    private void handleCallbacks(Callback... callbacks)
            throws LoginException {
        // ensure we have a callback handler
        if (callbackHandler_ == null) {
            // Reported as a LoginException so callers see one exception type instead of a
            // NullPointerException.
            throw new LoginException("Error: no CallbackHandler available " +
                    "to garner authentication information from the user");
        }

        try {
            callbackHandler_.handle(callbacks);
        } catch (IOException ioe) {
            throw new LoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            // Names the callback the handler could not serve.
            throw new LoginException("Error: " + uce.getCallback().toString() +
                    " not available to garner authentication information " +
                    "from the user");
        }
    }

    //
    // Logout the user by removing the appropriately associated Principals,
    // and credentials. This method is called by the LoginContext class,
    // which ultimately called by the AuthenticationProvider for FMEServer.
    //
    // return a boolean indicating if logout was successful
    //
    @Override
    public boolean logout() {
        /*
		 * Remove the roles we added
		 */

        for (String roleName : userInfo_.roles_) {
            // Removal works only if a new FMERolePrincipal with the same name equals the one added
            // in commit. userInfo_ must be set, as it is after a successful commit.
            FMERolePrincipal rolePrincipal = new FMERolePrincipal(roleName);
            subject_.getPrincipals().remove(rolePrincipal);
        }

        // remove the user id credential we added
        if (userIdCredential_ != null) {
            subject_.getPublicCredentials().remove(userIdCredential_);
            userIdCredential_ = null;
        }

        // in this implementation, logout cannot fail
        succeeded_ = commitSucceeded_;
        username_ = null;
        password_ = null;
        token_ = null;
        clientAddress_ = null;

        return true;
    }

    //
    // This method is called if the LoginContext's overall authentication failed. (the relevant
    // REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules do not succeed).
    // This method removes all stored user state and authentication information.
    //
    @Override
    public boolean abort() {
        // Per the JAAS LoginModule contract, false means this module's own login failed and it
        // should be ignored.
        if (!succeeded_) {
            return false;
        } else if (!commitSucceeded_) {
            // login succeeded but overall authentication failed
            succeeded_ = false;
            username_ = null;
            password_ = null;
            token_ = null;
            clientAddress_ = null;
        } else {
            // overall authentication succeeded and commit succeeded, but someone else's commit failed
            logout();
        }
        return true;
    }

    //
    // This method is called if the LoginContext's overall
    // authentication succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
    // succeeded).
    //
    @Override
    public boolean commit() {
        // Nothing is added to the Subject unless this module's login succeeded.
        if (!succeeded_) {
            return false;
        }

        // apply any, though typically no, credential changes as a consequence of login.
        //  maintain the user & role name for future access to the AAA  (e.g., getRemoteUser)

        // add the user's authorization roles as principals
        for (String roleName : userInfo_.roles_) {
            FMERolePrincipal rolePrincipal = new FMERolePrincipal(roleName);
            // The principal set already rejects duplicates. The check keeps 408014 to roles that
            // are newly added.
            if (!subject_.getPrincipals().contains(rolePrincipal)) {
                subject_.getPrincipals().add(rolePrincipal);
                debug(kResLMAddedPrincipal, rolePrincipal.getName());
            }
        }

        // add the user's userid and username to the Subject as a public credential

        FMEUserIDCredential cred = new FMEUserIDCredential(userInfo_.id_, userInfo_.userName_, userInfo_.token_);
        subject_.getPublicCredentials().add(cred);
        userIdCredential_ = cred;
        debug(kResLMAddedPublicCredentials, username_);

        //  in this implementation, commit cannot fail

        // clear the user's username and password credentials
        username_ = null;
        password_ = null;
        token_ = null;
        clientAddress_ = null;

        // Set last. abort relies on it to choose between clearing state and a full logout.
        commitSucceeded_ = true;

        return true;
    }

    //=============================
    // == Protected Methods
    //=============================

    // Perform authentication of the given username/password credentials.
    //
    // This method is called by FMELoginModuleBase.login() to
    // perform authentication of the username/password. Concrete subclasses
    // implement this method as appropriate for the particular FMEServer policy.
    //
    // param username   username
    // param password   user password
    // return           boolean
    // throws           LoginException
    //
    protected boolean authenticate(String username, String password)
            throws LoginException {
        // The default rejects every attempt, so login() throws FailedLoginException unless a
        // subclass overrides it.
        return false;
    }

    // Perform authentication of the given authentication token.
    //
    // This method is called by FMELoginModuleBase.login() to
    // perform authentication of the token. Concrete subclasses
    // implement this method as appropriate for the particular FMEServer policy.
    //
    // param token authentication token
    // param clientAddress client address
    // return boolean
    // throw LoginException
    //
    protected boolean authenticateToken(String token, String clientAddress)
            throws LoginException {
        return false;
    }

    // Perform authentication of the given SingleSignOnCredential.
    //
    // This method is called by FMELoginModuleBase.login() to
    // perform authentication of the SingleSignOnCredential. Concrete subclasses
    // implement this method as appropriate for the particular FMEServer policy.
    //
    // param ssoCredential authentication ssoCredential
    // return boolean
    // throws LoginException
    protected boolean authenticateSsoCredential(SingleSignOnCredential ssoCredential)
            throws LoginException {
        return false;
    }

    // =================================
    // == Logging & Debugging
    //==================================

    private void setMessageLogger(MessageLogger messageLogger, boolean debug) {
        messageLogger_ = messageLogger;
        debug_ = debug;
    }

    protected final void debug(int msgTemplateKey, Object... msgArgs) {
        // Debug output needs both a logger and SECURITY_DEBUG. Warnings need only a logger.
        if (messageLogger_ != null && debug_) {
            messageLogger_.inform(msgTemplateKey, msgArgs);
        }
    }

    protected final void warn(int msgTemplateKey, Object... msgArgs) {
        if (messageLogger_ != null) {
            messageLogger_.warn(msgTemplateKey, msgArgs);
        }
    }

    // ==========================
    // == Protected / Private Members
    // ==========================

    private Subject subject_;
    private CallbackHandler callbackHandler_;

    //  initial state
    private boolean succeeded_ = false;
    private boolean commitSucceeded_ = false;

    //  username & password, token information
    private String username_;
    private String password_;
    private String token_;
    private String clientAddress_;

    //  user's user/role information
    protected AuthenticationManager.UserInfo userInfo_;

    //  user id credential added to the Subject in commit
    private FMEUserIDCredential userIdCredential_;

    //  Fme server callback comm.interface instance
    protected FMEServerCallback callback_ = null;

    //  message logging
    protected MessageLogger messageLogger_ = null;
    //  debug status for message logging
    protected boolean debug_ = false;
}
