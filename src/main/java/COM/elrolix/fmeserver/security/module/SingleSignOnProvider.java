/*
 * Authenticates a client by accepting its SPNEGO token with a server-side GSS credential obtained
 * through a JAAS login, and returns the client's principal name once the security context is
 * established. setOptions supplies the options, logger and debug flag. Until it accepts valid
 * options, the default options object is used and nothing is logged because logger_ stays null.
 * authenticate rejects the call when SSO is disabled or the token is NTLMSSP. It reuses the cached
 * login context and credential while the credential's remaining lifetime is positive, and
 * otherwise logs out, disposes and re-acquires them. Each failure is logged as a warning and
 * surfaces as a failed SingleSignOnException.
 */
package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 *  Implementation of SSO as an instantiable object. The login context and server credential are kept
 *  between SPNEGO-token logins instead of being re-created for each one.
 */
public class SingleSignOnProvider implements ISingleSignOnProvider, IFMEServerInternalConstants, IUtilityConstants
{
    /**
     * Entry name given to LoginContext, so it must match an entry in the JAAS login configuration
     * in use.
     */
    private static final String kSsoLoginModule = "SingleSignOnProviderLogin";

    /**
     * Replaced only by options that pass valid(), so an invalid call leaves the previous options
     * in effect.
     */
    private SingleSignOnOptions ssoOptions_ = new SingleSignOnOptions();
    private MessageLogger logger_ = null;
    private boolean debug_ = false;
    /**
     * loginContext_ and gssCredential_ are shared across authenticate calls:
     * acquireServerCredential sets both and cleanupServerCredential clears both.
     */
    private LoginContext loginContext_ = null;
    private final GSSManager gssManager_ = GSSManager.getInstance();
    private GSSCredential gssCredential_ = null;

    @Override
    public void setOptions(SingleSignOnOptions ssoOptions)
    {
        // On invalid options the logger and debug flag also stay unchanged, so on a first invalid
        // call the warning is dropped because logger_ is still null.
        if (ssoOptions.valid())
        {
            ssoOptions_ = ssoOptions;
            logger_ = ssoOptions.logger();
            debug_ = ssoOptions.debug();
        }
        else
        {
            warn(kResADInvalidSsoConfiguration);
        }

        // Reports the options actually in effect after the check, which are not necessarily the
        // ones passed in.
        if (ssoOptions_.useSingleSignOn())
            debug(kResADUsingSso);
        else
            debug(kResADNotUsingSso);
    }

    @Override
    public String authenticate(SpnegoToken spnegoToken) throws SingleSignOnException
    {
        if (!ssoOptions_.useSingleSignOn())
        {
            warn(kResADSsoUsedWhenDisabled);
            throw SingleSignOnException.failed();
        }

        if (!validClientToken(spnegoToken))
        {
            warn(kResADSsoInvalidClientToken);
            throw SingleSignOnException.failed();
        }

        // if logged-in and credential is still valid, skip re-creating it for performance
        if (!serverCredentialIsValid())
        {
            // Cleanup runs first so the old credential is disposed and the old login context
            // logged out before acquireServerCredential overwrites the fields.
            cleanupServerCredential();
            acquireServerCredential();
        }

        // acquireServerCredential throws rather than returning without a credential, so
        // gssCredential_ is set when this is reached.
        return establishSecurityContext(spnegoToken);
    }

    private boolean validClientToken(SpnegoToken spnegoToken)
    {
        if (spnegoToken.isNtlmssp())
        {
            // NTLM tokens are rejected
            warn(kResADSsoNtlmsspTokenDetected);
            return false;
        }

        return true;
    }

    private boolean serverCredentialIsValid() throws SingleSignOnException
    {
        int remainingLifetime;
        try
        {
            // A missing credential counts as lifetime 0, so the first authenticate call always
            // acquires one.
            remainingLifetime = 0;
            if (gssCredential_ != null)
                remainingLifetime = gssCredential_.getRemainingLifetime();
        }
        catch (GSSException ge)
        {
            reportError(ge);
            throw SingleSignOnException.failed();
        }
        // An expired credential reports 0 and triggers re-acquisition, while one reporting
        // INDEFINITE_LIFETIME (Integer.MAX_VALUE) stays valid.
        return (remainingLifetime > 0);
    }

    private void cleanupServerCredential()
    {
        try
        {
            if (gssCredential_ != null)
                gssCredential_.dispose();
        }
        catch (GSSException ge)
        {
            reportError(ge);
        }
        finally
        {
            // The finally blocks clear both fields even when dispose or logout throws, so the next
            // acquire starts from empty state.
            gssCredential_ = null;
        }

        try
        {
            if (loginContext_ != null)
                loginContext_.logout();
        }
        catch (LoginException e)
        {
            // ignore logout error
        }
        finally
        {
            loginContext_ = null;
        }
    }

    private void acquireServerCredential() throws SingleSignOnException
    {
        // The handler answers the login module's name and password callbacks with the configured
        // preauthenticated username and password.
        CallbackHandler callbackHandler = createCallbackHandler(ssoOptions_.preauthenticatedUsername(), ssoOptions_.preauthenticatedPassword().toCharArray());
        PrivilegedExceptionAction<GSSCredential> action = createServerCredentialAction(gssManager_, ssoOptions_.spnegoOid());

        try
        {
            debug(kResADSsoCreatingServerCredential);
            loginContext_ = new LoginContext(kSsoLoginModule, callbackHandler);
            loginContext_.login();

            Subject subject = loginContext_.getSubject();
            // The action runs as the logged-in subject, so the credential is built from what the
            // login placed in that subject.
            gssCredential_ = Subject.doAs(subject, action);

            debug(kResADSsoCreatedServerCredential);
        }
        catch (LoginException le)
        {
            debug(kResADSsoFailedToPreauthenticate);

            warn(kResADSsoFailedToCreateServerCredential);
            throw SingleSignOnException.failed();
        }
        catch (PrivilegedActionException pae)
        {
            // the action's 'run' function can only throw a 'GSSException'
            GSSException ge = (GSSException)pae.getException();
            reportError(ge);

            warn(kResADSsoFailedToCreateServerCredential);
            throw SingleSignOnException.failed();
        }
    }

    private String establishSecurityContext(SpnegoToken spnegoToken) throws SingleSignOnException
    {
        try
        {
            GSSContext gssContext = null;
            try
            {
                // A fresh context is created for each token, and the finally block disposes it
                // whichever way the method leaves.
                gssContext = gssManager_.createContext(gssCredential_);
                byte[] token = spnegoToken.takeAsDecoded();
                token = gssContext.acceptSecContext(token, 0, token.length);
                // The output of acceptSecContext is stored back into spnegoToken whether or not
                // the context is now established.
                spnegoToken.setAsDecodedToken(token);

                if (gssContext.isEstablished())
                {
                    // The source name is the initiating client's principal, which becomes the
                    // result of authenticate.
                    String userPrincipalName = gssContext.getSrcName().toString();

                    debug(kResADSsoEstablishedContext, userPrincipalName);

                    return userPrincipalName;
                }
                else
                {
                    // context not yet established; hand the response token back to the client
                    debug(kResADSsoAuthenticationInProgress);
                    // The response token travels inside the in-progress exception, and the client
                    // must send a further token in a later call.
                    throw SingleSignOnException.inProgress(spnegoToken.takeAsEncoded());
                }
            }
            finally
            {
                if (gssContext != null)
                    gssContext.dispose();
            }

        }
        catch (GSSException ge)
        {
            // GSS failures from createContext, acceptSecContext, getSrcName or dispose all end
            // here.
            reportError(ge);

            warn(kResADSsoFailedToEstablishContext);
            throw SingleSignOnException.failed();
        }
    }

    private static CallbackHandler createCallbackHandler(final String username, final char[] password)
    {
        return new CallbackHandler()
        {
            @Override
            public void handle(Callback[] callbacks)
            {
                // Callbacks of any other type are silently ignored rather than rejected.
                for (Callback callback : callbacks)
                {
                    if (callback instanceof NameCallback)
                        ((NameCallback)callback).setName(username);
                    else if (callback instanceof PasswordCallback)
                        ((PasswordCallback)callback).setPassword(password);
                }
            }
        };
    }

    private static PrivilegedExceptionAction<GSSCredential> createServerCredentialAction(final GSSManager manager, final Oid spnegoOid)
    {
        // A null name leaves the acceptor identity to the mechanism, and the lifetime actually
        // granted may be shorter than INDEFINITE_LIFETIME; serverCredentialIsValid checks that
        // granted lifetime.
        return new PrivilegedExceptionAction<GSSCredential>()
        {
            @Override
            public GSSCredential run() throws GSSException
            {
                // The server only accepts the client's SPNEGO token, so accept-only rights are requested.
                return manager.createCredential(null,
                        GSSCredential.INDEFINITE_LIFETIME,
                        spnegoOid,
                        GSSCredential.ACCEPT_ONLY);
            }
        };
    }

    private void reportError(GSSException ge)
    {
        // Major code 10 gets the defective-token message and every other code gets the general
        // failure message, both only at debug level.
        switch (ge.getMajor())
        {
            case 10:
                debug(kResADSsoGssDefectiveToken, ge.getMessage());
                break;

            default:
                debug(kResADSsoGssFailure, ge.getMessage());
                break;
        }
    }

    private void debug(int msgTemplateKey, Object... msgArgs)
    {
        // Debug messages need both a logger and the debug flag, whereas warn needs only a logger.
        if (logger_ != null && debug_)
            logger_.inform(msgTemplateKey, msgArgs);
    }

    private void warn(int msgTemplateKey, Object... msgArgs)
    {
        if (logger_ != null)
            logger_.warn(msgTemplateKey, msgArgs);
    }
}
