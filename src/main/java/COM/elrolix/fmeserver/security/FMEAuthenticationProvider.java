package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.api.FMEIdentity;
import COM.elrolix.fmeserver.api.FMEServerPasswordChangeNeededException;
import COM.elrolix.fmeserver.api.FMEServerPasswordExpiredException;
import COM.elrolix.fmeserver.api.FMESingleSignOnIdentity;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMESingleSignOnIdentity;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFileDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.module.AuthenticationManager;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
    * FME implementation of the authentication module.
    *
    * Responsible for manufacturing IFMEIdentity objects from login requests.
    */
public class FMEAuthenticationProvider implements IFMEAuthenticationProvider,
                                               IFMEServerInternalConstants,
                                               IFMESecurityConstants,
                                               IFMEInternalSecurityConstants,
                                               IUtilityConstants
{
    /**
     * Security cluster suffix taken from the directives; empty if not configured.
     */
    private String securityCluster_="";
    
    /**
     * bundle for localized text
     */
    private final IFMEResourceBundle resBundle_;

    /**
     * the app message logger with all the fancy error handling and such
     */
    private final MessageLogger msgLogger_;

    /**
     * the configuration properties
     */
    private final Properties configProperties_;

    /**
     * the path to the configuration, used for recursive includes
     */
    private final String resourcePath_;

    
    /**
     * Built once in the constructor and handed to each callback handler that init creates.
     */
    private final AuthenticationManager authenticationManager_;

    /**
     * User Name login module for the fme code.
     */
    private LoginContext lcUsername_;

    /**
     * CallbackHandler needed for JAAS
     */
    private FMECallbackHandler callbackHandler_;

    /**
     * No JAAS setup happens here. init must run before login or logout, because lcUsername_ and
     * callbackHandler_ stay null until then.
     */
    public FMEAuthenticationProvider(FMEServerDBConnectionPool db,
                                     IFMEResourceBundle resourceBundle,
                                     MessageLogger msgLogger,
                                     Properties configProperties,
                                     String resourcePath)
    {
        resBundle_ = resourceBundle;
        msgLogger_ = msgLogger;
        configProperties_ = configProperties;
        resourcePath_ = resourcePath;
        
        authenticationManager_ = new AuthenticationManager(db, resBundle_, msgLogger_,
                new FMEEncryptionKeyAccessorFileDB(configProperties, msgLogger));
    }

    /**
        * Initialization for this provider.
        *
        * @param directives
        *              map from string to string containing configuration information
        * @throws FMEServerAuthenticationException
        *              thrown for any exceptions while initializing the authentication provider.
        */
    @Override
    public void init(Map<String, String> directives)
        throws FMEServerAuthenticationException
    {
    	
    	/**
    	 * Grab configuration  
    	 */
    	final String securityCluster = directives.get("SECURITY_FME_SERVER_CLUSTER");
    	// If the directive is absent, the suffix stays empty. The suffix is appended to the
    	// expected internal super user password.
    	this.securityCluster_ = (  ( securityCluster != null ) ? securityCluster : "" );

        try
        {
            // Create the JAAS callback handler
            callbackHandler_ = new FMECallbackHandler(msgLogger_,
                                                      configProperties_,
                                                      resourcePath_,
                                                      authenticationManager_
                                                      );

            // Set the context class loader in case it's not set.
            if (Thread.currentThread().getContextClassLoader() == null)
            {
                // JAAS loads login modules through the context class loader, so the system loader
                // is installed when the thread has none.
                Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
            }
            // The name must match an entry in the JAAS login configuration, otherwise LoginContext
            // throws and message 405001 is reported. Calling init again replaces both the handler and
            // the context.
            lcUsername_ = new LoginContext("DatabaseUserNamePasswordLogin", callbackHandler_);
        }
        catch (LoginException | SecurityException ex)
        {
            throw new FMEServerAuthenticationException(resBundle_.getMessage(kResCannotCreateLoginContext,ex.getLocalizedMessage()));
        }
    }

    /**
        * Check for the internal super user id.
        * @param userID The username that is attempting to authenticate.
        * @param userPassword The password for the user.
        * @param clientID The clientID that is requesting the authentication.
        * @return fmeIdentity The identity of the specific user - null if not definitively a match
        * @throws FMEServerAuthenticationException
        *              thrown if the internal super user name is used without the matching
        *              password and an internal clientID.
        */
    private IFMEIdentity checkInternalSuperUser(String userID, String userPassword, String clientID)
        throws FMEServerAuthenticationException
    {
        // Returns null for every name other than the reserved one, which lets the caller fall
        // through to the JAAS login. The reserved name succeeds only with the cluster-suffixed
        // password and one of the two internal client ids.
        IFMEIdentity identity = null;
        // check that the internal superuser name was supplied
        if (userID != null
            && userPassword != null
            && userID.equals("internalsuperuser")
            && userPassword.equals("<INTERNAL_SUPERUSER_PASSWORD>" + securityCluster_)
            && clientID != null
            && (clientID.equals("internal_client")
                || clientID.equals("internal_notificationclient")))
        {
            // OK, so we should return the internal super user account info
            // ---------------
            ArrayList<String> fmeRoles = new ArrayList<>();
            fmeRoles.add("fmesuperuser");
            // This identity is built without a JAAS login. It carries the fixed internal account
            // id and the single role fmesuperuser.
            identity =
                new FMEIdentity(kFMEInternalSuperUserAccountID,
                                userID,
                                fmeRoles,
                                true);
            // ---------------
        }
        else if (userID != null)
        {
            // the internal super user name is reserved for the internal clients,
            // so we can't have regular developers/users using that ID.
            if (userID.equals("internalsuperuser"))
            {
                // The reserved name with the wrong password or client id is rejected here and
                // never reaches the database login.
                throw new FMEServerAuthenticationException(resBundle_.getMessage(kResCannotLoginWithInternalSuperUser));
            }
        }

        return identity;
    }

    /**
        * This private login and various varieties handle the calling
        * of the login for the JAAS security package
        *
        * @return IFMEIdentity The new identity.
       */
    private IFMEIdentity loginHelper()
    throws FMEServerAuthenticationException
    {
        return loginHelper(null);
    }

    private IFMEIdentity loginHelper(SingleSignOnCredential ssoCredential)
    throws FMEServerAuthenticationException
    {
        try
        {
            // Clear the credentials of the subject before others are added
            Subject subject = lcUsername_.getSubject();
            // One login context and subject are reused across logins, so login and logout are
            // synchronized. Principals and credentials
            // from the previous login are cleared first so roles and ids do not accumulate.
            if (subject != null)
            {
                subject.getPrincipals().clear();
                subject.getPublicCredentials().clear();
                subject.getPrivateCredentials().clear();
            }
            lcUsername_.login();
        }
        catch (CredentialChangeNeededException ex)
        {
            // Password-change and expiry failures carry specific exceptions as the cause, so
            // callers can tell them apart from ordinary login failures. CredentialExpiredException
            // is a LoginException, so its catch must stay ahead of the general one.
            Throwable cause = new FMEServerPasswordChangeNeededException(resBundle_.getMessage(kResAuthenticationFailed, ex.getLocalizedMessage()));
            throw new FMEServerAuthenticationException(resBundle_.getMessage(kResAuthenticationFailed, ex.getLocalizedMessage()), cause);
        }
        catch (CredentialExpiredException ex)
        {
            Throwable cause = new FMEServerPasswordExpiredException(resBundle_.getMessage(kResAuthenticationFailed, ex.getLocalizedMessage()));
            throw new FMEServerAuthenticationException(resBundle_.getMessage(kResAuthenticationFailed, ex.getLocalizedMessage()), cause);
        }
        catch (LoginException ex)
        {
            // The cause lets the caller answer a single sign-on exchange that is still in progress.
            throw new FMEServerAuthenticationException(resBundle_.getMessage(kResAuthenticationFailed, ex.getLocalizedMessage()), ex);
        }

        if (ssoCredential == null)
        {
            return createIdentity(lcUsername_.getSubject());
        }
        else
        {
            // The SSO path returns an SSO identity carrying the auth data taken from the
            // credential.
            return createIdentity(lcUsername_.getSubject(), ssoCredential.takeAuthData());
        }
    }

    /**
        * Authenticates a login from the given credential. To login an identity,
        * construct a credential class, and send it into this method.
        *
        * @param credential The login credential
        * @return the fmeIdentity of the newly authenticated user, or null for an unsupported credential type
        * @throws FMEServerAuthenticationException
        *              thrown by the JAAS authentication, unrealized password change requirement,
        *              invalid login and not fully credentialed
        */
    @Override
    public synchronized IFMEIdentity login(IFMECredential credential)
        throws FMEServerAuthenticationException
    {
        if (credential instanceof FMEUserIDPasswordCredential)
        {
            FMEUserIDPasswordCredential userIDPasswordCredential = (FMEUserIDPasswordCredential) credential;
            String userID = userIDPasswordCredential.getUserID();
            String userPassword = userIDPasswordCredential.getPassword();
            // The handler must hold the credentials before login(), because JAAS pulls them
            // through callbacks during the login.
            callbackHandler_.setCredentials(userID, userPassword);
            // Check for the internal super user name
            IFMEIdentity fmeIdentity = checkInternalSuperUser(userID,
                                                              userPassword,
                                                              credential.getClientID());
            if (fmeIdentity != null)
            {
                // internal super user identity has been found - return it.
                return fmeIdentity;
            }
            return loginHelper();
        }
        else if (credential instanceof FMETokenCredential)
        {
            FMETokenCredential tokenCredential = (FMETokenCredential)credential;
            callbackHandler_.setTokenCredentials(tokenCredential.getToken(),
                                                 tokenCredential.getClientAddress());
            return loginHelper();
        }
        else if (credential instanceof SingleSignOnCredential)
        {
            SingleSignOnCredential ssoCredential = (SingleSignOnCredential)credential;
            callbackHandler_.setSsoCredential(ssoCredential);
            return loginHelper(ssoCredential);
        }
        // An unrecognized credential type, or a null credential, yields null rather than an
        // exception.
        return null;
    }


    /**
        * Convenience method to assemble the IFMEIdentity, in case
        * something has changed in the structure of the Java subject
        *
        * @param subject The subject as created by JAAS.
        * @return the fmeIdentity representing the newly authenticated user.
        */
    private static IFMEIdentity createIdentity(final Subject subject)
    {
        return createIdentity(subject, null);
    }

    private static IFMEIdentity createIdentity(final Subject subject, final String ssoAuthData)
    {
        // Only the first FMEUserIDCredential is used. With none present, the id and token are null
        // and the user name is empty.
        Optional<FMEUserIDCredential> creds = subject.getPublicCredentials(FMEUserIDCredential.class).stream().findFirst();

        final UUID id = creds.map(FMEUserIDCredential::getId).orElse(null);
        final String fmeUserName = creds.map(FMEUserIDCredential::getName).orElse("");
        final String token = creds.flatMap(FMEUserIDCredential::getUserToken).orElse(null);
        // Roles come only from FMERolePrincipal principals; principals of other types are ignored.
        final List<String> fmeRoles = subject.getPrincipals().stream()
                                                             .filter(p -> p instanceof FMERolePrincipal)
                                                             .map(Principal::getName)
                                                             .collect(Collectors.toList());

        if (ssoAuthData == null) {
            return new FMEIdentity(id, fmeUserName, token, fmeRoles, true);
        }

        return new FMESingleSignOnIdentity(id, fmeUserName, fmeRoles,
                IFMESingleSignOnIdentity.AuthenticationState.SUCCEEDED, ssoAuthData);
    }

    /**
        * Logs out the current login context.
        * @param identity The identity to log out.
        * @throws FMEServerAuthenticationException
        *              thrown if JAAS fails on the logout.
        */
    @Override
    public synchronized void logout(IFMEIdentity identity)     
        throws FMEServerAuthenticationException
    {
        try
        {
            // Logs out the shared login context; the identity argument is not used.
            lcUsername_.logout();
        }
        catch (LoginException ex)
        {
            throw new FMEServerAuthenticationException(resBundle_.getMessage(kResLogoutFailed, ex.getLocalizedMessage()));
        }
    }
}
