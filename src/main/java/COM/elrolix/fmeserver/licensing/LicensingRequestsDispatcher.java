/*
 * Dispatches licensing client requests. The constructor only stores collaborators, and init builds
 * and initializes a LicensingManager, keeping it only on success. executeRequest creates a fresh
 * decoder and encoder for each request and switches on the request type. Each case declares its
 * parameters, authorizes the caller, calls one manager method and encodes the result. Most cases
 * authorize through checkSecurity, which also rejects calls while the licensing APIs are disabled;
 * the reload and system-event cases require the internal super user instead, and
 * LIC_IS_LICENSE_MANAGEMENT_ENABLED has no check. The cases call licensingManager_ without a null
 * check, so init must have succeeded before requests are dispatched.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineUsageFileInfo;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicensingManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.events.SystemEventManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Map;
import java.util.Properties;

/**
 * Routes licensing requests by request type to the licensing manager and encodes each result for
 * the client.
 */
public class LicensingRequestsDispatcher
extends FMEServerRequestsDispatcherBase
implements IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants {
    /**
     * Used for two separate checks: isPermitted in checkSecurity, and isInternalSuperUser in the
     * reload and system-event cases.
     */
    private final IFMEAuthorizationProvider authorizationProvider_;
    /**
     * Builds the exception messages in executeRequest and checkSecurity, and is also given to the
     * base class and to the manager created in init.
     */
    private final IFMEResourceBundle resBundle_;
    /**
     * Passed on to the manager in init; the dispatcher itself logs only the init failure.
     */
    private final MessageLogger logger_;
    /**
     * Left null when init fails, because the field is assigned only after the manager has
     * initialized.
     */
    private ILicensingManager licensingManager_;
    /**
     * Read directly only by the LIC_IS_LICENSE_MANAGEMENT_ENABLED case; otherwise it is just
     * handed to the manager's constructor.
     */
    private final IFMESecurity security_;
    /**
     * Kept only so that init can pass it to the manager's own init call.
     */
    private final String buildVersion_;

    /**
     * Only stores its arguments, so no manager exists yet; licensing() returns null until init
     * succeeds.
     */
    public LicensingRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle, MessageLogger messageLogger, IFMESecurity security, String buildVersion) {
        super(resourceBundle);
        this.authorizationProvider_ = authorizationProvider;
        this.resBundle_ = resourceBundle;
        this.logger_ = messageLogger;
        this.security_ = security;
        this.buildVersion_ = buildVersion;
    }

    /**
     * Returns false and logs a fatal message if the licensing manager cannot initialize. The
     * dispatcher then keeps no manager.
     */
    public boolean init(FMEServerDBConnectionPool db, ITransformationManager transformationManager, Properties configProperties, String resourcePath, IFMEEncryptionKeyAccessorDB keyAccessor, PAYGLicensingManager paygLicensingManager, SystemEventManager systemEventManager) {
        // The manager receives the pool, logger, bundle, security and key accessor at
        // construction, and the remaining collaborators plus the build version in its init call.
        LicensingManager licensingManager = new LicensingManager(db, this.logger_, this.resBundle_, this.security_, keyAccessor);
        if (!licensingManager.init(transformationManager, systemEventManager, paygLicensingManager, configProperties, resourcePath, this.buildVersion_)) {
            this.logger_.fatal(kResLicMgrInitFailed, new Object[0]);
            return false;
        }
        // Because the field is assigned only here, licensing() returns null both before init and
        // after a failed init.
        this.licensingManager_ = licensingManager;
        return true;
    }

    /**
     * Returns the same instance that executeRequest calls, or null as described at init.
     */
    public ILicensingManager licensing() {
        return this.licensingManager_;
    }

    /**
     * Each case declares its decoder parameters with setParam before reading them. A type matching
     * no case falls through to the 409023 exception. A null type makes the String switch throw
     * NullPointerException.
     */
    public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {
        // Both objects are new per call, so the setParam declarations made in one case belong only
        // to this request's decoder.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        // This same string is passed to checkSecurity and placed in the unsupported-request
        // message, so the client sees its own type text echoed back.
        String requestType = clientRequest.getRequestType();
        switch (requestType) {
            case "LIC_INSTALL_LICENSE_FILE": {
                // Example: with configurationLicenseFileType omitted and
                // configurationFileCRCCheckingEnabled set to "true", an fmelic file is installed
                // with CRC checking on.
                decoder.setParam("configurationFileCRCCheckingEnabled", ParamType.STRING);
                decoder.setParam("configurationLicenseFileType", ParamType.STRING);
                this.checkSecurity(decoder, requestType);
                // The type name must match an enum constant exactly, case included, or valueOf
                // throws IllegalArgumentException. An absent parameter defaults to "fmelic".
                IFMELicensingManager.LicenseFileType fileType = IFMELicensingManager.LicenseFileType.valueOf(
                        decoder.getStringOptional("configurationLicenseFileType", "fmelic"));
                // The license file content is read from the request channel rather than from a
                // decoded parameter.
                IFMELicenseStatus status = this.licensingManager_.installLicense(fileType, clientRequest.getChannel(), this.getCRCCheck(decoder));
                // The manager's status object is encoded directly as the reply body.
                return encoder.encode(status);
            }
            // Unlike LIC_INSTALL_LICENSE_FILE, this case has no file-type parameter; only the CRC
            // flag is declared, and the file content again comes from the request channel.
            case "LIC_INSTALL_REMOTEENGINESERVICE_LICENSE_FILE": {
                decoder.setParam("configurationFileCRCCheckingEnabled", ParamType.STRING);
                this.checkSecurity(decoder, requestType);
                IFMELicenseStatus status = this.licensingManager_.installRemoteEngineServiceLicense(clientRequest.getChannel(), this.getCRCCheck(decoder));
                return encoder.encode(status);
            }
            // Takes no parameters; the capability map is sent back through encodeStringMap.
            case "LIC_GET_LICENSE_FILE_CAPABILITIES": {
                this.checkSecurity(decoder, requestType);
                Map<String, String> capabilities = this.licensingManager_.getLicenseFileCapabilities();
                return encoder.encodeStringMap(capabilities);
            }
            case "LIC_INSTALL_LICENSE_FILE_FROM_LICENSESERVER": {
                // The declared parameters are decoded and read before checkSecurity. The
                // permission check therefore runs after decoding has succeeded. The same set is
                // declared in LIC_GENERATE_LICENSE_REQUEST.
                decoder.setParam("firstName", ParamType.STRING);
                decoder.setParam("lastName", ParamType.STRING);
                decoder.setParam("email", ParamType.STRING);
                decoder.setParam("serialNumber", ParamType.STRING);
                decoder.setParam("jobTitle", ParamType.STRING);
                decoder.setParam("company", ParamType.STRING);
                decoder.setParam("industry", ParamType.STRING);
                // subscribeToUpdates is the only BOOLEAN parameter and is read with getBoolean;
                // the other nine are strings.
                decoder.setParam("subscribeToUpdates", ParamType.BOOLEAN);
                decoder.setParam("fmeServerUri", ParamType.STRING);
                decoder.setParam("publicIp", ParamType.STRING);
                // The values are read in a different order from their declarations, and jobTitle,
                // declared fifth, is passed last to the manager.
                String firstName = decoder.getString("firstName");
                String lastName = decoder.getString("lastName");
                String email = decoder.getString("email");
                String serialNumber = decoder.getString("serialNumber");
                String company = decoder.getString("company");
                String industry = decoder.getString("industry");
                boolean subscribeToUpdates = decoder.getBoolean("subscribeToUpdates");
                String fmeServerUri = decoder.getString("fmeServerUri");
                String publicIp = decoder.getString("publicIp");
                String jobTitle = decoder.getString("jobTitle");
                this.checkSecurity(decoder, requestType);
                // The reply is empty; the LIC_GET_LICENSE_STATUS_FROM_LICENSESERVER case is the
                // one that returns the manager's license-server request status.
                this.licensingManager_.installLicenseFromLicenseServer(firstName, lastName, email, serialNumber, company, industry, subscribeToUpdates, fmeServerUri, publicIp, jobTitle);
                return encoder.encodeVoid();
            }
            case "LIC_GET_LICENSE_STATUS_FROM_LICENSESERVER": {
                this.checkSecurity(decoder, requestType);
                IFMELicenseServerRequestStatus status = this.licensingManager_.getLicenseServerRequestStatus();
                return encoder.encode(status);
            }
            case "LIC_GENERATE_LICENSE_REQUEST": {
                decoder.setParam("firstName", ParamType.STRING);
                decoder.setParam("lastName", ParamType.STRING);
                decoder.setParam("email", ParamType.STRING);
                decoder.setParam("serialNumber", ParamType.STRING);
                decoder.setParam("jobTitle", ParamType.STRING);
                decoder.setParam("company", ParamType.STRING);
                decoder.setParam("industry", ParamType.STRING);
                decoder.setParam("subscribeToUpdates", ParamType.BOOLEAN);
                decoder.setParam("fmeServerUri", ParamType.STRING);
                decoder.setParam("publicIp", ParamType.STRING);
                // Reads the ten values in the same order as the install case and passes them to
                // the manager in the same argument order.
                String firstName = decoder.getString("firstName");
                String lastName = decoder.getString("lastName");
                String email = decoder.getString("email");
                String serialNumber = decoder.getString("serialNumber");
                String company = decoder.getString("company");
                String industry = decoder.getString("industry");
                boolean subscribeToUpdates = decoder.getBoolean("subscribeToUpdates");
                String fmeServerUri = decoder.getString("fmeServerUri");
                String publicIp = decoder.getString("publicIp");
                String jobTitle = decoder.getString("jobTitle");
                this.checkSecurity(decoder, requestType);
                // Returns only the JSON request text. Unlike the case above, it does not ask the
                // manager to install a license.
                String jsonRequest = this.licensingManager_.getLicenseServerJsonRequest(firstName, lastName, email, serialNumber, company, industry, subscribeToUpdates, fmeServerUri, publicIp, jobTitle);
                // The JSON text goes back as a plain encoded string.
                return encoder.encodeString(jsonRequest);
            }
            // The machine key and the machine UUID in the next case are separate manager values,
            // each returned as a plain string.
            case "LIC_GET_MACHINE_KEY": {
                this.checkSecurity(decoder, requestType);
                String systemMachineKey = this.licensingManager_.getMachineKey();
                return encoder.encodeString(systemMachineKey);
            }
            case "LIC_GET_MACHINE_UUID": {
                this.checkSecurity(decoder, requestType);
                return encoder.encodeString(this.licensingManager_.getMachineUuid());
            }
            // Returns the installed license's status, unlike the license-server request status
            // returned two cases earlier.
            case "LIC_GET_LICENSE_STATUS": {
                this.checkSecurity(decoder, requestType);
                IFMELicenseStatus status = this.licensingManager_.getLicenseStatus();
                return encoder.encode(status);
            }
            // Replies with an empty result; the manager's refresh status is read by the next case.
            case "LIC_REFRESH_LICENSE_FILE_FROM_LICENSESERVER": {
                this.checkSecurity(decoder, requestType);
                this.licensingManager_.refreshLicenseFromLicenseServer();
                return encoder.encodeVoid();
            }
            case "LIC_REFRESH_GET_STATUS_FROM_LICENSESERVER": {
                this.checkSecurity(decoder, requestType);
                IFMELicenseServerRequestStatus status = this.licensingManager_.getLicenseServerRefreshStatus();
                return encoder.encode(status);
            }
            // The three license-server status cases each ask the manager for a different status:
            // request, refresh, or PAYG.
            case "LIC_PAYGREQUEST_GET_STATUS_FROM_LICENSESERVER": {
                this.checkSecurity(decoder, requestType);
                IFMELicenseServerRequestStatus status = this.licensingManager_.getLicenseServerPAYGRequestStatus();
                return encoder.encode(status);
            }
            // This case skips checkSecurity, so it needs no permission. It returns false while
            // security is uninitialized, even if the licensing APIs are enabled.
            case "LIC_IS_LICENSE_MANAGEMENT_ENABLED": {
                // Because && short-circuits, the manager is not called while security is
                // uninitialized, so this case answers false without touching licensingManager_
                // even when it is null.
                return encoder.encodeBoolean(this.security_.isInitialized() && this.licensingManager_.isApisEnabled());
            }
            case "LIC_RELOAD_LICENSE": {
                // Internal calls are limited to the internal super user. They bypass
                // checkSecurity, so they still run when the licensing APIs are disabled. The two
                // system-event cases below follow the same rule.
                if (!this.authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                    // Unlike checkSecurity, this rejection is built from the request credential
                    // rather than from the caller's user name.
                    this.throwAuthorizationException(decoder.getRequestCredential());
                }
                // The Engines security category is never set on this path, because checkSecurity
                // is not called.
                this.licensingManager_.reloadLicense();
                return encoder.encodeVoid();
            }
            case "LIC_SYS_EVENT_EXPIRY": {
                if (!this.authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                    this.throwAuthorizationException(decoder.getRequestCredential());
                }
                // Replies with an empty result after the manager handles the expiry event.
                this.licensingManager_.systemEventForLicenseExpiry();
                return encoder.encodeVoid();
            }
            case "LIC_SYS_EVENT_LOWCREDIT": {
                if (!this.authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                    this.throwAuthorizationException(decoder.getRequestCredential());
                }
                // Replies with an empty result after the manager handles the low-credit event.
                this.licensingManager_.systemEventForLicenseLowCredit();
                return encoder.encodeVoid();
            }
            // The three dynamic-engine cases take no parameters and encode the manager's object as
            // returned.
            case "LIC_GET_DYNAMICENGINE_CREDIT": {
                this.checkSecurity(decoder, requestType);
                IFMEDynamicEngineCredit credit = this.licensingManager_.getDynamicEngineCredit();
                return encoder.encode(credit);
            }
            case "LIC_GET_DYNAMICENGINE_CONFIG": {
                this.checkSecurity(decoder, requestType);
                IFMEDynamicEngineConfig config = this.licensingManager_.getDynamicEngineConfig();
                return encoder.encode(config);
            }
            case "LIC_GET_DYNAMICENGINE_USAGEFILE": {
                this.checkSecurity(decoder, requestType);
                IFMEDynamicEngineUsageFileInfo usageFileInfo = this.licensingManager_.getDynamicEngineUsageFileInfo();
                return encoder.encode(usageFileInfo);
            }
        }
        // An unrecognized request type gets the same 409023 message that checkSecurity uses when
        // the licensing APIs are disabled.
        throw new FMEServerException(this.resBundle_.getMessage(kResLicMgrUnsupportedRequest, new Object[]{clientRequest.getRequestType()}));
    }

    /**
     * The check order is: set the Engines category, reject with "unknown request" if the licensing
     * APIs are off, then check the caller's permission.
     */
    private void checkSecurity(FMEServerMessageDecoder decoder, String requestType) throws FMEServerAuthorizationException, FMEServerMessageDecoderException, FMEServerException {
        // The category is set before getRequestCredential is read for isPermitted below.
        decoder.setSecurityParam("category", "Engines");
        // Example: with the APIs disabled, even a permitted user sending LIC_GET_MACHINE_KEY gets
        // this unsupported-request exception rather than an authorization error, because this test
        // runs before isPermitted.
        if (!this.licensingManager_.isApisEnabled()) {
            throw new FMEServerException(this.resBundle_.getMessage(kResLicMgrUnsupportedRequest, new Object[]{requestType}));
        }
        // A denial throws FMEServerAuthorizationException, a different type from the disabled-API
        // case above, so the two outcomes can be told apart.
        if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            // The message identifies the caller by the user name from the decoder's identity.
            throw new FMEServerAuthorizationException(this.resBundle_.getMessage(kResUnauthorizedRequest, new Object[]{decoder.getIdentity().getUserName()}));
        }
    }

    /**
     * Only the exact string "true" enables CRC checking. Null, "TRUE", "yes" or any other value
     * gives false.
     */
    private boolean getCRCCheck(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // Example: "true" enables checking, while "True" or an absent parameter turns it off.
        return "true".equals(decoder.getStringNullable("configurationFileCRCCheckingEnabled"));
    }

}
