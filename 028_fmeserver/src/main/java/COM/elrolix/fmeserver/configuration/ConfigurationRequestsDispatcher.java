/*
 * Handles configuration requests from clients and sets up the managers they need. init must run
 * first and succeed. It builds a RepositoryManager that is handed to the ConfigurationManager,
 * then builds the SharedResourceManager and the Installer, and stops with a fatal log at the first
 * init that fails. executeRequest decodes typed parameters from the request and answers three
 * read-only queries with no authorization check. Every other request type must pass
 * ensureAdminAuthorization before its branch calls the configuration manager, the installer or a
 * notifier session and encodes the result.
 */
package COM.elrolix.fmeserver.configuration;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.EmailSubscriptionUtils;
import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.IFMEServerConfigurationConstants;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.RepositoryManager;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.net.URL;
import java.util.Properties;

public class ConfigurationRequestsDispatcher implements IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants, IFMEServerConfigurationConstants {
    /**
     * Also passed to the RepositoryManager and SharedResourceManager built in init, so one
     * provider serves those managers and ensureAdminAuthorization.
     */
    private final IFMEAuthorizationProvider authorizationProvider_;
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger logger_;
    /**
     * These three stay null until init reaches them. If init returns false partway, the earlier
     * ones are set and the later ones are still null, so executeRequest must not be called after a
     * failed init.
     */
    private ConfigurationManager configurationManager_;
    private SharedResourceManager sharedResourceManager_;
    private Installer installer_;

    public ConfigurationRequestsDispatcher(final IFMEAuthorizationProvider authorizationProvider, final IFMEResourceBundle resourceBundle, final MessageLogger messageLogger) {
        this.authorizationProvider_ = authorizationProvider;
        this.resBundle_ = resourceBundle;
        this.logger_ = messageLogger;
    }

    /**
     * At the first component that fails to initialise, this logs a fatal message that identifies
     * the step and returns false, and the later components are not built. The RepositoryManager
     * has no field here and is kept only by being passed to the ConfigurationManager.
     */
    public boolean init(final FMEServerDBAccess db, final Properties configProperties, final String resourcePath, final IFMEEncryptionKeyAccessor keyAccessor) {
        final RepositoryManager repositoryManager = new RepositoryManager(db, this.logger_, this.resBundle_, this.authorizationProvider_);
        if (!repositoryManager.init(configProperties, resourcePath)) {
            this.logger_.fatal(405401, new Object[0]);
            return false;
        }
        this.configurationManager_ = new ConfigurationManager(db, this.resBundle_, this.logger_, repositoryManager, keyAccessor, configProperties);
        if (!this.configurationManager_.init()) {
            this.logger_.fatal(408411, new Object[0]);
            return false;
        }
        this.sharedResourceManager_ = new SharedResourceManager(db, this.logger_, this.resBundle_, configProperties, this.authorizationProvider_, keyAccessor);
        if (!this.sharedResourceManager_.init(configProperties)) {
            this.logger_.fatal(408612, new Object[0]);
            return false;
        }
        this.installer_ = new Installer(this.logger_);
        if (!this.installer_.init(db, configProperties, this.resBundle_)) {
            this.logger_.fatal(408428, new Object[0]);
            return false;
        }
        return true;
    }

    /**
     * Null until init has built the configuration manager.
     */
    public IConfigurationManager getConfigurationManager() {
        return this.configurationManager_;
    }

    public String executeRequest(final FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {
        final FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        final FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        // Each parameter name is paired with the ParamType it is decoded as before any getParam
        // call. The casts in the branches below rely on these pairings; for example,
        // configurationHostname is read back as a URL.
        decoder.setParam("configurationHostname", ParamType.URL);
        decoder.setParam("configurationPropName", ParamType.STRING);
        decoder.setParam("configurationPropValue", ParamType.STRING);
        decoder.setParam("configurationSystemEmail", ParamType.IFMESYSTEMEMAIL);
        decoder.setParam("configurationIsProxyEnabled", ParamType.BOOLEAN);
        decoder.setParam("configurationProxyConfig", ParamType.IFMEPROXYCONFIG);
        // The outer switch lets three query types through with no authorization check. Any other
        // type, including an unknown one, falls to default and is authorized first, so an unknown
        // type from a non-superuser gets an authorization error rather than the unknown-request
        // error.
        switch (clientRequest.getRequestType()) {
            case "CONFIG_MNG_GET_CONFIGPROP": {
                final String propName = (String)decoder.getParam("configurationPropName");
                // The stored property value is passed through FMEServerUtils.prettyUpString before
                // it is encoded as a string.
                return encoder.encodeString(FMEServerUtils.prettyUpString(this.configurationManager_.getConfigProperty(propName)));
            }
            case "CONFIG_MNG_IS_SYS_EMAIL_DEFINED": {
                return encoder.encodeBoolean(this.configurationManager_.isSystemEmailDefined());
            }
            case "CONFIG_MNG_IS_PROXY_ENABLED": {
                return encoder.encodeBoolean(this.configurationManager_.isProxyEnabled());
            }
            default: {
                // Throws before any branch below runs if the caller fails either check, so no
                // update or install is started for a rejected request.
                this.ensureAdminAuthorization(decoder);
                switch (clientRequest.getRequestType()) {
                    case "CONFIG_MNG_UPDATE_PUBLIC_HOSTNAME": {
                        final URL url = (URL)decoder.getParam("configurationHostname");
                        this.configurationManager_.updatePublicHostname(url);
                        return encoder.encodeVoid();
                    }
                    case "CONFIG_MNG_INSTALL_DEFAULT_COMPONENTS": {
                        // loadConfigParams runs only after installDefaultComponents returns, so it
                        // sees the state the install left behind. If installation throws, the
                        // reload is skipped.
                        this.installer_.installDefaultComponents();
                        this.sharedResourceManager_.loadConfigParams();
                        return encoder.encodeVoid();
                    }
                    case "CONFIG_MNG_UPDATE_CONFIGPROP": {
                        final String propName2 = (String)decoder.getParam("configurationPropName");
                        final String propValue = (String)decoder.getParam("configurationPropValue");
                        this.configurationManager_.updateConfigProperty(propName2, propValue);
                        return encoder.encodeVoid();
                    }
                    case "CONFIG_MNG_GET_SYS_EMAIL_PROPS": {
                        return encoder.encode(this.configurationManager_.getSystemEmail());
                    }
                    case "CONFIG_MNG_UPDATE_SYS_EMAIL_PROPS": {
                        final IFMESystemEmail systemEmail = (IFMESystemEmail)decoder.getParam("configurationSystemEmail");
                        this.configurationManager_.updateSystemEmail(systemEmail);
                        return encoder.encodeVoid();
                    }
                    // Tests the system email settings. It loads the system email subscription
                    // through a notifier session, replaces its properties with the override
                    // settings merged onto the stored system email properties, and encodes the
                    // test result.
                    case "CONFIG_MNG_TEST_SYS_EMAIL_PROPS": {
                        final IFMESystemEmail overrideSettings = (IFMESystemEmail)decoder.getParam("configurationSystemEmail");
                        // try-with-resources closes the notifier session whether testSubscription
                        // returns or throws.
                        try (final IFMEServerSession notifierSession = InternalClient.connect(Configuration.SessionType.Notifier)) {
                            final FMESubscription systemEmailSubscription = (FMESubscription)notifierSession.getNotificationManager().getSubscription("systemSubscription.SystemEmail");
                            final IFMEPropertyAccessor oldProperties = this.configurationManager_.getSystemEmail().getProperties();
                            // The request's settings are passed to mergeProperties first and the
                            // stored ones second. This branch changes the subscription object only
                            // in memory and makes no update call for it.
                            systemEmailSubscription.setPropertyAccessor(EmailSubscriptionUtils.mergeProperties(overrideSettings.getProperties(), oldProperties));
                            return encoder.encode(notifierSession.getNotificationManager().testSubscription(systemEmailSubscription));
                        }
                    }
                    case "CONFIG_MNG_GET_PROXY_CONFIG": {
                        return encoder.encode(this.configurationManager_.getProxyConfig());
                    }
                    case "CONFIG_MNG_UPDATE_PROXY_ENABLED": {
                        // Uses getBoolean rather than getParam with a cast, which gives a
                        // primitive for updateIsProxyEnabled.
                        final boolean isProxyEnabled = decoder.getBoolean("configurationIsProxyEnabled");
                        this.configurationManager_.updateIsProxyEnabled(isProxyEnabled);
                        return encoder.encodeVoid();
                    }
                    case "CONFIG_MNG_UPDATE_PROXY_CONFIG": {
                        final IFMEProxyConfig proxyConfig = (IFMEProxyConfig)decoder.getParam("configurationProxyConfig");
                        this.configurationManager_.updateProxyConfig(proxyConfig);
                        return encoder.encodeVoid();
                    }
                    default: {
                        // Reached only for unknown request types from an authorized superuser. The
                        // message includes the rejected request type.
                        throw new FMEServerException(this.resBundle_.getMessage(408404, new Object[] { clientRequest.getRequestType() }));
                    }
                }
            }
        }
    }

    /**
     * Applies two checks in order: the decoded identity must be a superuser, then the request
     * credential must be permitted. Each failure throws with its own message id and the identity's
     * ID, so a superuser whose credential is not permitted is still rejected by the second check.
     */
    private void ensureAdminAuthorization(final FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        if (!this.authorizationProvider_.isSuperUser(decoder.getIdentity())) {
            throw new FMEServerAuthorizationException(this.resBundle_.getMessage(401931, new Object[] { decoder.getIdentity().getID() }));
        }
        if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throw new FMEServerAuthorizationException(this.resBundle_.getMessage(401932, new Object[] { decoder.getIdentity().getID() }));
        }
    }
}
