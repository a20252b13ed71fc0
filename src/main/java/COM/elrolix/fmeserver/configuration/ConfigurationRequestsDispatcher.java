/*
 * Routes configuration requests to a configuration manager, an installer and a shared-resource
 * manager, checking a different level of authorization for each group of requests. init must run
 * first: it builds a repository manager and a standby scheduler, then the three managers it keeps
 * in fields, and returns false at the first step that fails. executeRequest declares the parameter
 * types on a decoder, then tries four switch blocks in order: reads with no check,
 * security-configuration and property updates, network-configuration requests, and finally
 * admin-only requests behind one admin check. A request type that no block matches ends in an
 * FMEServerException naming that type.
 */
package COM.elrolix.fmeserver.configuration;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.EmailSubscriptionUtils;
import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.FMEServerVersionInfo;
import COM.elrolix.fmeserver.IFMEServerConfigurationConstants;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.RepositoryManager;
import COM.elrolix.fmeserver.SharedResourceConfigFileManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Dispatches server requests to the Configuration classes.
 */
public class ConfigurationRequestsDispatcher extends FMEServerRequestsDispatcherBase 
                                          implements IFMEServerMessageConstants,
                                                     IFMEServerInternalConstants,
                                                     IUtilityConstants,
                                                     IFMEServerConfigurationConstants 
{
    /**
     * Consulted by all three authorization helpers; in each, its isPermitted verdict on the
     * request credential decides whether the request may go on.
     */
    private final IFMEAuthorizationProvider authorizationProvider_;
    /**
     * Kept here as well as passed to the base class, because this class builds its own log and
     * exception messages from it.
     */
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger logger_;

    /**
     * Assigned only in init, as are the next two fields; executeRequest uses them, so init must
     * have completed successfully before any request is dispatched.
     */
    private ConfigurationManager configurationManager_;
    private SharedResourceConfigFileManager sharedResourceManager_;
    private Installer installer_;

    /**
     * Only stores its collaborators; no manager exists until init is called.
     */
    public ConfigurationRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider,
                                           IFMEResourceBundle resourceBundle,
                                           MessageLogger messageLogger) 
    {
        super(resourceBundle);
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
        logger_    = messageLogger;
    }

    /**
     * Builds and starts each component in turn, logging a fatal message and returning false at the
     * first failure. Fields assigned before a failing step stay assigned. Only the optional
     * broadcast check at the end may fail without failing init.
     */
    public boolean init(FMEServerDBConnectionPool db, 
                        Properties configProperties,
                        String resourcePath,
                        IFMEEncryptionKeyAccessorDB keyAccessor,
                        FMEServerVersionInfo versionInfo) 
    {
        // Created first because the configuration manager built below takes this repository
        // manager as a constructor argument.
        final RepositoryManager repositoryManager = new RepositoryManager(db, logger_, resBundle_, authorizationProvider_, keyAccessor);
        if (!repositoryManager.init(configProperties, resourcePath)) 
        {
            logger_.fatal(kResRepMgrInitFailed, new Object[0]);
            return false;
        }

        final FMEStandbyScheduler scheduler = new FMEStandbyScheduler();
        // A false return and a thrown FMEServerException are handled alike: both log the same
        // fatal message and make init return false.
        try 
        {
            if (!scheduler.init(configProperties, logger_, db.getDbParams())) 
            {
                logger_.fatal(kResSchedulerInitFailed, new Object[0]);
                return false;
            }
        }
        catch (FMEServerException e) 
        {
            logger_.fatal(kResSchedulerInitFailed, new Object[0]);
            return false;
        }

        // Needs the database pool, the repository manager, the key accessor and the version info
        // gathered above.
        configurationManager_ = new ConfigurationManager(db, resBundle_, logger_, repositoryManager, keyAccessor, versionInfo);
        if (!configurationManager_.init()) 
        {
            logger_.fatal(kResConfInitFailed, new Object[0]);
            return false;
        }

        // configProperties is used twice here: once in the constructor and again by init.
        sharedResourceManager_ = new SharedResourceConfigFileManager(db, logger_, resBundle_, configProperties, authorizationProvider_, keyAccessor);
        if (!sharedResourceManager_.init(configProperties)) 
        {
            logger_.fatal(kResMPInitFailed, new Object[0]);
            return false;
        }

        // The installer takes the database pool and the resource bundle in init, not in its
        // constructor.
        installer_ = new Installer(logger_);
        if (!installer_.init(db, resBundle_)) 
        {
            logger_.fatal(kResConfInstallerInitFailed, new Object[0]);
            return false;
        }

        // Defaults to "false" when the property is absent. parseBoolean ignores case, so "TRUE"
        // enables the check, while a value such as "yes" or "1" gives false.
        final boolean broadcastCheckOnStartup = Boolean.parseBoolean(configProperties.getProperty("CONFIGURATION_BROADCASTCHECK_ONSTARTUP", "false"));
        if (broadcastCheckOnStartup)
        {
            // A failed startup broadcast check is only logged as an error; init still returns
            // true.
            try
            {
                configurationManager_.broadcastCheck();
            }
            catch (FMEServerException e)
            {
                logger_.error(e.getLocalizedMessage());
            }
        }

        return true;
    }

    /**
     * Returns the manager behind its interface; before init it is still null.
     */
    public IConfigurationManager getConfigurationManager() 
    {
        return configurationManager_;
    }

    /**
     * Dispatches request to appropriate worker methods and returns an encoded response.
     */
    public String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerAuthorizationException, FMEServerException
    {
        // Decode the incoming request.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        // The encoder is built from the same client request, so every response is encoded for that
        // request.
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        // Each name is registered with the type the decoder should convert it to. The getParam,
        // getString and getBoolean calls below read values under these names and cast them to the
        // matching types.
        decoder.setParam("configurationHostname", ParamType.URL);
        decoder.setParam("configurationPropName", ParamType.STRING);
        decoder.setParam("configurationPropValue", ParamType.STRING);
        decoder.setParam("configurationSystemEmail", ParamType.IFMESYSTEMEMAIL);
        decoder.setParam("configurationIsProxyEnabled", ParamType.BOOLEAN);
        decoder.setParam("configurationProxyConfig", ParamType.IFMEPROXYCONFIG);
        decoder.setParam("configurationPasswordExpirationConfig", ParamType.IFMEPASSWORDEXPIRATIONCONFIG);
        decoder.setParam("configurationBuildString", ParamType.STRING);
        decoder.setParam("configurationBuildNumber", ParamType.STRING);
        decoder.setParam("configurationPlatform", ParamType.STRING);

        // Execute request.
        String requestType = clientRequest.getRequestType();
        // Read-only requests that need no permission return at once. Any other type falls through
        // to the next switch.
        switch (requestType) {
                case "CONFIG_MNG_GET_CONFIGPROP":
                {
                    // No authorization check.
                    final String propName = (String) decoder.getParam("configurationPropName");
                    // The raw property value is passed through FMEServerUtils.prettyUpString
                    // before it is encoded as a string.
                    return encoder.encodeString(FMEServerUtils.prettyUpString(configurationManager_.getConfigProperty(propName)));
                }
                
                case "CONFIG_MNG_IS_SYS_EMAIL_DEFINED":
                {
                    // No authorization check.
                    return encoder.encodeBoolean(configurationManager_.isSystemEmailDefined());
                }
                
                case "CONFIG_MNG_IS_PROXY_ENABLED":
                {
                    // No authorization check.
                    return encoder.encodeBoolean(configurationManager_.isProxyEnabled());
                }
        }
        
        // The following requests check the security configuration permission (or admin for general properties)
        switch (requestType) {
                // The two password-expiration requests check the security-configuration category
                // before touching the configuration.
                case "CONFIG_MNG_GET_PASSWORD_EXPIRATION_CONFIG":
                {
                    ensureManageSecurityConfigPermitted(decoder);
                    return encoder.encode(configurationManager_.getPasswordExpirationConfig());
                }
                case "CONFIG_MNG_UPDATE_PASSWORD_EXPIRATION_CONFIG":
                {
                    ensureManageSecurityConfigPermitted(decoder);
                    // The decoder converts this value to the IFMEPASSWORDEXPIRATIONCONFIG type
                    // registered above, which makes this cast match.
                    IFMEPasswordExpirationConfig passwordExpirationConfig = (IFMEPasswordExpirationConfig) decoder.getParam("configurationPasswordExpirationConfig");
                    configurationManager_.updatePasswordExpirationConfig(passwordExpirationConfig);
                    return encoder.encodeVoid();
                }
                
                // The permission needed depends on the property name, and it is checked before
                // updateConfigProperty runs, so a denied caller changes nothing. For example,
                // SYSTEM_AUTH_ENABLED needs the security category, WEB_SOCKET_SERVER_PORT needs
                // the network category, and any other name needs an admin.
                case "CONFIG_MNG_UPDATE_CONFIGPROP": 
                {
                    // Only admins can update general configuration properties. A few restricted properties need security or network configuration permission.
                    final String propName  = decoder.getString("configurationPropName");
                    final String propValue = decoder.getString("configurationPropValue");
                    switch (propName)
                    {
                        // Security configuration access
                        case "ALLOW_ONLY_ONE_WEB_SESSION":
                        case "SYSTEM_AUTH_ENABLED":
                            ensureManageSecurityConfigPermitted(decoder);
                            break;

                        // Network configuration access
                        case "WEB_SOCKET_SUBSCRIPTION_CONNECTION_URL":
                        case "WEB_SOCKET_SERVER_NAME":
                        case "WEB_SOCKET_SERVER_PORT":
                            ensureManageNetworkConfigPermitted(decoder);
                            break;

                        // Super User access
                        default:
                            // Only users of class 'admin' can update these configuration properties.
                            ensureAdminAuthorization(decoder);
                            break;
                    }
                    // Runs only if the authorization check chosen above returned without throwing.
                    configurationManager_.updateConfigProperty(propName, propValue);
                    return encoder.encodeVoid();
                }
        }

        // The following requests can be processed by users with 'manageNetworkConfig' permission
        switch (requestType) {
                // Every case in this block first checks the network-configuration category.
                case "CONFIG_MNG_GET_SYS_EMAIL_PROPS":
                {
                    ensureManageNetworkConfigPermitted(decoder);
                    return encoder.encode(configurationManager_.getSystemEmail());
                }

                case "CONFIG_MNG_UPDATE_SYS_EMAIL_PROPS":
                {
                    ensureManageNetworkConfigPermitted(decoder);
                    final IFMESystemEmail systemEmail = (IFMESystemEmail) decoder.getParam("configurationSystemEmail");
                    configurationManager_.updateSystemEmail(systemEmail);                
                    return encoder.encodeVoid();
                }

                // Tests the system email with caller-supplied settings. The internal Notifier
                // session is closed by try-with-resources once the test result has been encoded.
                case "CONFIG_MNG_TEST_SYS_EMAIL_PROPS":
                {
                    ensureManageNetworkConfigPermitted(decoder);
                    IFMESystemEmail overrideSettings = (IFMESystemEmail) decoder.getParam("configurationSystemEmail");
                    try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier))
                    {
                        // Looks up the stored system email subscription by its fixed name through
                        // the notification manager.
                        FMESubscription systemEmailSubscription = (FMESubscription) session.getNotificationManager().getSubscription("systemSubscription.SystemEmail");
                        // Merge the override settings with the existing properties.
                        IFMEPropertyAccessor oldProperties = configurationManager_.getSystemEmail().getProperties();
                        // The merged properties are set only on this fetched subscription object,
                        // which is then passed to testSubscription.
                        systemEmailSubscription.setPropertyAccessor(EmailSubscriptionUtils.mergeProperties(overrideSettings.getProperties(), oldProperties));
                        return encoder.encode(session.getNotificationManager().testSubscription(systemEmailSubscription));
                    }
                }
                case "CONFIG_MNG_GET_PROXY_CONFIG":
                {
                    ensureManageNetworkConfigPermitted(decoder);
                    return encoder.encode(configurationManager_.getProxyConfig());
                }
                
                // decoder.getBoolean reads the flag registered as BOOLEAN under
                // configurationIsProxyEnabled.
                case "CONFIG_MNG_UPDATE_PROXY_ENABLED":
                {
                    ensureManageNetworkConfigPermitted(decoder);
                    final boolean isProxyEnabled = decoder.getBoolean("configurationIsProxyEnabled");
                    configurationManager_.updateIsProxyEnabled(isProxyEnabled);                
                    return encoder.encodeVoid();
                }

                case "CONFIG_MNG_UPDATE_PROXY_CONFIG":
                {
                    ensureManageNetworkConfigPermitted(decoder);
                    final IFMEProxyConfig proxyConfig = (IFMEProxyConfig) decoder.getParam("configurationProxyConfig");
                    configurationManager_.updateProxyConfig(proxyConfig);                
                    return encoder.encodeVoid();
                }
        }
        
        // --------------------- super user request ----------------------
        // Only users of class 'admin' can process the following requests.
        ensureAdminAuthorization(decoder);
        switch (requestType) {
                case "CONFIG_MNG_UPDATE_PUBLIC_HOSTNAME": 
                {
                    // Cast is valid because configurationHostname was registered as ParamType.URL.
                    final URL url = (URL) decoder.getParam("configurationHostname");
                    configurationManager_.updatePublicHostname(url);
                    return encoder.encodeVoid();
                }

                // Installs the default components, then makes the shared resource manager reload
                // its configuration parameters.
                case "CONFIG_MNG_INSTALL_DEFAULT_COMPONENTS": 
                {
                    installer_.installDefaultComponents();
                    // Update shared resource manager configuration params.
                    sharedResourceManager_.loadConfigParams();
                    return encoder.encodeVoid();
                }
                case "CONFIG_MNG_INSTALL_DEFAULT_SAML_CONFIG": 
                {
                    configurationManager_.installDefaultSAMLConfig();
                    return encoder.encodeVoid();
                }
                // The three build parameters are read with getParamNullable, so any of them may be
                // missing.
                case "CONFIG_MNG_BROADCAST_CHECK":
                {
                    final String buildString = (String) decoder.getParamNullable("configurationBuildString");
                    final String buildNumber = (String) decoder.getParamNullable("configurationBuildNumber");
                    final String platform = (String) decoder.getParamNullable("configurationPlatform");

                    // The three-argument form is used only when all three values are non-empty.
                    // For example, if buildString and buildNumber are given but platform is null,
                    // the no-argument form runs instead.
                    if (StringUtils.isNotEmpty(buildString) && StringUtils.isNotEmpty(buildNumber) && StringUtils.isNotEmpty(platform))
                    {
                        configurationManager_.broadcastCheck(buildString, buildNumber, platform);
                    }
                    else
                    {
                        configurationManager_.broadcastCheck();
                    }
                    return encoder.encodeVoid();
                }
        }
                
           
        // Reached only by an admin whose request type matched none of the four switches.
        throw new FMEServerException(resBundle_.getMessage(kResMigManagerUnsupportedRequest, new Object[] {requestType}));
    }	

    /**
     * Ensures the requesting user is a super user and the request credential is permitted.
     */
    private void ensureAdminAuthorization(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException,
            FMEServerAuthorizationException
    {
        // Two separate checks: the identity must be a super user, and the request credential must
        // also be permitted. Each failure has its own message, and both messages name the user.
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) 
        {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(kResUnauthorizedNotSuperuser, new Object[] {decoder.getIdentity().getUserName()}));
        }
        if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
        {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(kResUnauthorizedRequest, new Object[] {decoder.getIdentity().getUserName()}));
        }
    }

    /**
     * Ensures the request is permitted for the security configuration category.
     */
    private void ensureManageSecurityConfigPermitted(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        // The category is set on the decoder before getRequestCredential is called, and that
        // credential is what isPermitted checks. A denial goes to the base class's
        // throwAuthorizationException.
        decoder.setSecurityParam("category", "SecurityConfig");
        if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
        {
            throwAuthorizationException(decoder.getRequestCredential());
        }
    }

    /**
     * Ensures the request is permitted for the network configuration category.
     */
    private void ensureManageNetworkConfigPermitted(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        // Same order as the security check, with the category set to NetworkConfig instead.
        decoder.setSecurityParam("category", "NetworkConfig");
        if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
        {
            throwAuthorizationException(decoder.getRequestCredential());
        }
    }
}
