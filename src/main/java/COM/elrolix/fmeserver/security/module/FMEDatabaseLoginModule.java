package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.security.SingleSignOnCredential;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Logs in against FME Server's own user store, delegating to the AuthenticationManager supplied by
 * the callback. Each authenticate method keeps the returned UserInfo for commit. They return true
 * whenever the manager call returns, so a rejected credential must come back as a LoginException.
 */
public class FMEDatabaseLoginModule
        extends FMELoginModuleBase {
    // ======================
    // Public Methods
    // ======================

    // Initialize the authentication provider for a database authentication.
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map<String, ?> sharedState, Map<String, ?> options) {
        super.initialize(subject, callbackHandler, sharedState, options);

        // Relies on the base initialize having obtained the FMEServerCallback. If that failed,
        // callback_ is null here.
        authenticationManager_ = callback_.authenticationManager;
    }

    @Override
    public boolean authenticate(String username, String password)
            throws LoginException {
        userInfo_ = authenticationManager_.authenticate(username, password);
        return true;
    }

    //
    // Perform authentication of the given authentication token.
    //
    // This method is called by FMELoginModuleBase.login() to
    // perform authentication of the token.
    //
    // param token authentication token
    // param clientAddress client address
    // return boolean
    // throws LoginException
    //
    @Override
    public boolean authenticateToken(String token, String clientAddress)
            throws LoginException {
        userInfo_ = authenticationManager_.authenticateToken(token, clientAddress);
        return true;
    }

    @Override
    public boolean authenticateSsoCredential(SingleSignOnCredential ssoCredential)
            throws LoginException {
        String ssoAuthData = ssoCredential.takeAuthData();

        SpnegoToken spnegoToken = SpnegoToken.createWithEncodedToken(ssoAuthData);

        userInfo_ = authenticationManager_.authenticateSpnegoToken(spnegoToken);

        // The encoded token is written back only after authentication returns normally. A thrown
        // LoginException skips this step.
        ssoCredential.setAuthData(spnegoToken.takeAsEncoded());
        return true;
    }

    // ======================
    // Private Members
    // ======================

    private AuthenticationManager authenticationManager_;
}
