/*
 * Registers one remote engine with its remote host over HTTP. register() first fetches the
 * engine's machine key from the info endpoint, writes a license file for that key into a shared
 * temp folder, then posts the assigned queues, engine counts and proxy settings, together with
 * that file, to the register endpoint. Both HTTP calls drop the cached token and retry, up to
 * three attempts, when they get a 401. RegistrationCapabilities chooses between the remote-engine
 * license values and the standard ones, based on a flag set at construction, and feeds both
 * isLicensed() and the file contents. reset() posts an empty configuration.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.licensing.LicenseUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ds.MultipartFileRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteEngineRegistration implements IFMEServerInternalConstants, IRemoteEngineConstants {
    private final RemoteEngineInfo remoteEngineInfo;
    private final RemoteEngineHttpClient httpClient;
    private final MessageLogger logger;
    private final RemoteEngineTokenManager remoteEngineTokenMgr;
    /**
     * Proxy used to reach the remote engine itself; it is passed to every HTTP call and token
     * request. It is separate from the per-engine proxy that is sent in the request body.
     */
    private final IFMEProxyConfig proxyConfig;
    private final RemoteEngineClientManager recMgr;
    private final RegistrationCapabilities registrationCapabilities;

    /**
     * Holds the values parsed from a 200 reply of the info endpoint; register() uses only the
     * machine key from it.
     */
    private class RegistrationInfoResponse {
        private String machineKey;
        private int buildNumber;
        private String platform;

        public RegistrationInfoResponse(String machineKey, int buildNumber, String platform) {
            this.machineKey = machineKey;
            this.buildNumber = buildNumber;
            this.platform = platform;
        }

        public String getMachineKey() {
            return machineKey;
        }

        public int getBuildNumber() {
            return buildNumber;
        }

        public String getPlatform() {
            return platform;
        }
    }

    /**
     * Body of a register call. An empty Optional leaves its key out of the JSON body, while the
     * queue list is always sent, even when empty.
     */
    private class RegistrationConfigRequest {
        private List<String> queues;
        private Optional<IFMEProxyConfig> proxyConfig;
        private Optional<Integer> numStandardEngines;
        private Optional<Integer> numDynamicEngines;

        public RegistrationConfigRequest(List<String> queues, Optional<IFMEProxyConfig> proxyConfig, Optional<Integer> numStandardEngines, Optional<Integer> numDynamicEngines) {
            this.queues = queues;
            this.proxyConfig = proxyConfig;
            this.numStandardEngines = numStandardEngines;
            this.numDynamicEngines = numDynamicEngines;
        }

        public List<String> getQueues() {
            return queues;
        }

        public Optional<IFMEProxyConfig> getProxyConfig() {
            return proxyConfig;
        }

        public Optional<Integer> getNumStandardEngines() {
            return numStandardEngines;
        }

        public Optional<Integer> getNumDynamicEngines() {
            return numDynamicEngines;
        }
    }

    /**
     * Supports both standalone and Flow Hosted remote engine licensing
     *
     */
    class RegistrationCapabilities {
        /**
         * When true, license, expiry, serial and engine-limit values come from the remote-engine
         * getters of the security object rather than the standard ones.
         */
        private boolean remoteEngineLicensingOnFlowHostedEnabled;
        private IFMESecurity security;

        public RegistrationCapabilities(boolean remoteEngineLicensingOnFlowHostedEnabled, IFMESecurity security) {
            this.remoteEngineLicensingOnFlowHostedEnabled = remoteEngineLicensingOnFlowHostedEnabled;
            this.security = security;
        }

        public boolean isLicensed() {
            // Selects which license flag governs registration, using the same switch as the other
            // getters.
            return remoteEngineLicensingOnFlowHostedEnabled ? security.isRemoteEngineLicensed() : security.isLicensed();
        }

        public Map<String, String> getCapabilities() {
            return security.getCapabilities();
        }

        public String getExpiryDate() {
            return remoteEngineLicensingOnFlowHostedEnabled ? security.getRemoteEngineExpiryDate() : security.getExpiryDate();
        }

        public String getHighestBaseCapability() {
            return security.getHighestBaseCapability();
        }

        public String getSerialNumber() {
            return remoteEngineLicensingOnFlowHostedEnabled ? security.getRemoteEngineSerialNumber() : security.getSerialNumber();
        }

        public int getMaximumEngines() {
            // Upper bound that isLicensed() compares the summed standard-engine count against.
            return remoteEngineLicensingOnFlowHostedEnabled ? security.getRemoteEngineMaximumEngines() : security.getMaximumEngines();
        }

        /**
         * True only when the flag is set and the license reports unlimited engines; in that case
         * isLicensed() leaves the local standard engines out of the total.
         */
        public boolean isFlowHosted() {
            return remoteEngineLicensingOnFlowHostedEnabled && security.hasUnlimitedEngines();
        }


        public String getProductName() {
            // Product name string written into the license file; it depends only on the flag.
            return remoteEngineLicensingOnFlowHostedEnabled ? "FME Flow Hosted Remote Engines Service" : "FME Flow Remote Engines Service" ;
        }
    }


    public RemoteEngineRegistration(RemoteEngineInfo remoteEngineInfo,
                                    RemoteEngineHttpClient httpClient,
                                    MessageLogger logger,
                                    RemoteEngineTokenManager remoteEngineTokenMgr,
                                    IFMEProxyConfig proxyConfig,
                                    IFMESecurity security,
                                    RemoteEngineClientManager recMgr,
                                    boolean remoteEngineLicensingOnFlowHostedEnabled) {
        this.remoteEngineInfo = remoteEngineInfo;
        this.httpClient = httpClient;
        this.logger = logger;
        this.remoteEngineTokenMgr = remoteEngineTokenMgr;
        this.proxyConfig = proxyConfig;
        this.recMgr = recMgr;
        // Built once here, so the licensing mode is fixed for the life of this object.
        this.registrationCapabilities = new RegistrationCapabilities(remoteEngineLicensingOnFlowHostedEnabled, security);
    }

    /**
     * Returns false when the license flag is off, or when the standard engines counted exceed the
     * maximum. Example: a maximum of 10, 4 local engines, 3 on other remote engines and 4 here
     * gives 11 > 10, so false. When flow-hosted, the local count is 0 and the total is 7, so true.
     * Lookup failures are logged and treated as unlicensed.
     */
    public boolean isLicensed() {
        if (!this.registrationCapabilities.isLicensed()) {
            return false;
        }

        try {
            int numStandardEnginesCurrentRemoteEngine = remoteEngineInfo.getNumStandardEngines();
            int numStandardEnginesOtherRemoteEngines = recMgr.getNumStandardEnginesOtherRemoteEngines(remoteEngineInfo.getID());
            int numStandardEngines = this.registrationCapabilities.isFlowHosted() ? 0 : recMgr.getNumStandardEngines();

            if (numStandardEngines + numStandardEnginesOtherRemoteEngines + numStandardEnginesCurrentRemoteEngine > this.registrationCapabilities.getMaximumEngines()) {
                return false;
            }
        } catch (FMEServerException e) {
            this.logger.error(e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    public boolean register() throws FMEServerException {
        // An engine whose config is already marked uploaded is treated as registered, and nothing
        // is sent.
        if (remoteEngineInfo.isConfigUploaded()) {
            return true;
        }

        // reset the token so a new one is generated
        remoteEngineTokenMgr.remove(remoteEngineInfo);

        // Declared outside the try so that the finally block can delete the temp file on every
        // exit path, including early returns and exceptions.
        File remoteEngineRegistrationFile = null;
        try {
            // Transport errors surface here as FMEServerException. A non-200 reply, or three 401s
            // in a row, gives an empty result instead.
            Optional<RegistrationInfoResponse> info = fetchInfo();
            if (!info.isPresent()) {
                logger.error(kResRemoteEngineFetchRegistrationFailed, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
                return false;
            }
            // The license file is tied to the machine key the engine reported, and caps the engine
            // at its own configured standard engine count.
            remoteEngineRegistrationFile = getRemoteEngineRegistrationFile(info.get().getMachineKey(), remoteEngineInfo.getNumStandardEngines());

            List<String> assignedQueues = recMgr.getRemoteEngineAssignedQueueNames(remoteEngineInfo.getID());
            Optional<IFMEProxyConfig> assignedProxyConfig = recMgr.getRemoteEngineAssignedProxyConfig(remoteEngineInfo.getID());

            // Both engine counts are present, so both keys go into the body, unlike in reset().
            RegistrationConfigRequest configRequest = new RegistrationConfigRequest(assignedQueues,
                                                                                    assignedProxyConfig,
                                                                                    Optional.of(remoteEngineInfo.getNumStandardEngines()),
                                                                                    Optional.of(remoteEngineInfo.getNumDynamicEngines()));

            Optional<File> regFile = remoteEngineRegistrationFile != null ? Optional.of(remoteEngineRegistrationFile) : Optional.empty();
            if (!registerRequest(configRequest, regFile)) {
                return false;
            }
        } finally {
            // The file is only a transfer vehicle, so it is removed whether or not the upload
            // succeeded; a failed delete is ignored.
            if (remoteEngineRegistrationFile != null) {
                //noinspection ResultOfMethodCallIgnored
                remoteEngineRegistrationFile.delete();
            }
        }

        // Remember that we've successfully uploaded the config.
        recMgr.updateRemoteEngineUploadedConfig(true, remoteEngineInfo.getID());
        // Reached only after a 200 from the register endpoint and the uploaded-config flag has
        // been stored.
        return true;
    }

    /**
     * Sends empty queues with no engine counts or proxy, so only an empty "queues" array goes in
     * the config. No license file is attached, and the result is ignored.
     */
    public void reset() {
        //Clear the registration
        RegistrationConfigRequest config = new RegistrationConfigRequest(Collections.emptyList(),
                                                                         Optional.empty(),
                                                                         Optional.empty(),
                                                                         Optional.empty());
        registerRequest(config, Optional.empty());
    }

    public RegistrationCapabilities getRegistrationCapabilities() {
        return registrationCapabilities;
    }

    /**
     * Posts the config as a multipart form and returns true only on HTTP 200. A 401 discards the
     * token and retries, up to three attempts in total. Any other status, and any exception, ends
     * the loop at once.
     */
    private boolean registerRequest(RegistrationConfigRequest config, Optional<File> licenseFile) {
        boolean succeeded = false;
        boolean doneRequest;
        int numAttempts = 0;
        final int kMaxNumAttempts = 3;
        do {
            FMEHttpResponse response;
            try {
                String url = remoteEngineInfo.getUrl() + "/fmeapiv4/remoteengines/configuration/register";
                Map<String, String> formData = new HashMap<>();
                // The whole configuration travels as one JSON string in the "config" form field.
                formData.put("config", buildRemoteEngineRoutingRequestBody(config).toString());

                MultipartFileRequest uploadLicenseFiles;
                // The "licenseFile" part is always sent; without a file it carries an empty list.
                if (licenseFile.isPresent()) {
                    uploadLicenseFiles = new MultipartFileRequest("licenseFile", List.of(licenseFile.get()));
                    logger.inform(kResRemoteEngineRegistrationPreparing, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
                } else {
                    uploadLicenseFiles = new MultipartFileRequest("licenseFile", Collections.emptyList());
                }
                List<MultipartFileRequest> uploadFiles = List.of(uploadLicenseFiles);

                Map<String, String> header = new HashMap<>();
                header.put("Accept", "application/json");
                // getToken is asked on every attempt, so after a 401 has removed the cached token,
                // the retry runs with a freshly obtained one.
                header.put("Authorization", "fmetoken token=" + remoteEngineTokenMgr.getToken(remoteEngineInfo, logger, proxyConfig));

                response = httpClient.post(url, header, formData, uploadFiles, proxyConfig);
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage());
                response = new FMEHttpResponse(e.getLocalizedMessage(), 500, e.getLocalizedMessage());
            }

            String responseString = response.getResponse();
            if (response.getHttpStatus() == 200) {
                logger.inform(kResRemoteEngineRegistrationSuccessful, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
                succeeded = true;
                doneRequest = true;
            } else {
                int httpStatus = response.getHttpStatus();
                switch (httpStatus) {
                    // Example: three 401s take numAttempts to 3. The auth failure is logged on the
                    // third, the loop condition fails, and the method returns false.
                    case 401:
                        remoteEngineTokenMgr.remove(remoteEngineInfo);
                        // retry on 401 (stale token)
                        doneRequest = false;
                        ++numAttempts;
                        if (numAttempts >= kMaxNumAttempts) {
                            logger.error(kResRemoteEngineRegistrationAuthFailure, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
                        }
                        break;
                    // Non-200, non-401 statuses are final; the response body is included in the
                    // log.
                    default:
                        logger.error(kResRemoteEngineRegistrationFailure, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl(), responseString});
                        doneRequest = true;
                }
            }
        } while(!doneRequest && (numAttempts < kMaxNumAttempts));
        return succeeded;
    }

    /**
     * Builds the JSON body. "queues" is always present, and the other keys appear only when their
     * Optional holds a value.
     */
    private JSONObject buildRemoteEngineRoutingRequestBody(RegistrationConfigRequest config) throws FMEServerException {
        JSONArray array = new JSONArray();
        config.queues.forEach(array::put);
        JSONObject request = new JSONObject();
        request.put("queues", array);

        if (config.getNumStandardEngines().isPresent()) {
            request.put("numStandardEngines", config.getNumStandardEngines().get());
        }

        if (config.getNumDynamicEngines().isPresent()) {
            // Dynamic engines are sent as 0 unless CPU-usage engine licensing is enabled. Example:
            // 2 requested with it disabled logs a warning and sends 0. A request of 0 sends 0
            // without a warning.
            int numDynamicEngines = 0;
            if (recMgr.isCPUUsageEngineLicenseEnabled()) {
                numDynamicEngines = config.getNumDynamicEngines().get();
            } else if (config.getNumDynamicEngines().get() > 0) {
                logger.warn(kResRemoteEngineRegistrationCPUUsageEngineDisabled, new Object[]{config.getNumDynamicEngines().get()});
            }
            request.put("numDynamicEngines", numDynamicEngines);
        }

        // Serializes the engine's assigned proxy settings, including the non-proxy host list, into
        // a nested object.
        if (config.proxyConfig.isPresent()) {
            IFMEProxyConfig assignedProxyConfig = config.proxyConfig.get();
            JSONObject proxyConfig = new JSONObject();
            proxyConfig.put("enabled", assignedProxyConfig.getIsProxyEnabled());
            proxyConfig.put("host", assignedProxyConfig.getHost());
            JSONArray nonProxyHosts = new JSONArray();
            assignedProxyConfig.getNonProxyHosts().forEach(nonProxyHosts::put);
            proxyConfig.put("nonProxyHosts", nonProxyHosts);
            proxyConfig.put("port", assignedProxyConfig.getPort());
            proxyConfig.put("scheme", assignedProxyConfig.getScheme());
            proxyConfig.put("requiresAuthentication", assignedProxyConfig.getRequiresAuthentication());

            IFMEProxyCredentials proxyCredentials = assignedProxyConfig.getAuthenticationCredentials();
            // Without credentials, the "credentials" key is omitted; otherwise the user name,
            // password and method name are included.
            if (proxyCredentials != null) {
                JSONObject credentials = new JSONObject();
                credentials.put("userName", proxyCredentials.getUserName());
                credentials.put("password", proxyCredentials.getPassword());
                credentials.put("authenticationMethod", convert(proxyCredentials.getAuthenticationMethod()));
                proxyConfig.put("credentials", credentials);
            }

            request.put("proxyConfig", proxyConfig);
        }

        return request;
    }

    /**
     * Maps each known authentication method to its lowercase wire name; any other constant throws
     * an IncompatibleClassChangeError.
     */
    private String convert(IFMEProxyCredentials.AuthenticationMethod authenticationMethod) {
        switch(authenticationMethod) {
            case BASIC:
                return "basic";
            case DIGEST:
                return "digest";
            case NTLM:
                return "ntlm";
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * GETs the info endpoint with the same 401 retry rule as registerRequest, up to three
     * attempts. Unlike registerRequest, a transport exception is rethrown as FMEServerException
     * instead of being turned into a status.
     */
    private Optional<RegistrationInfoResponse> fetchInfo() throws FMEServerException {

        boolean doneRequest;
        int numAttempts = 0;
        final int kMaxNumAttempts = 3;
        do {
            FMEHttpResponse response;
            try {
                String url = remoteEngineInfo.getUrl() + "/fmeapiv4/remoteengines/configuration/info";
                Map<String, String> header = buildAuthorizedRequestHeader(remoteEngineTokenMgr.getToken(remoteEngineInfo, logger, proxyConfig));
                response = httpClient.get(url, header, proxyConfig);
            } catch (Exception e) {
                throw new FMEServerException(e);
            }

            String responseString = response.getResponse();
            if (response.getHttpStatus() == 200) {
                // Missing or mistyped fields make org.json throw a JSONException, which propagates
                // out of register().
                JSONObject jsonResponse = new JSONObject(responseString);
                String machineKey = jsonResponse.getString("machineKey");
                int buildNumber = jsonResponse.getInt("buildNumber");
                String platform = jsonResponse.getString("platform");
                return Optional.of(new RegistrationInfoResponse(machineKey, buildNumber, platform));
            } else {
                int httpStatus = response.getHttpStatus();
                switch (httpStatus) {
                    // After the third 401 the loop ends and an empty result is returned, without a
                    // specific log here; register() then logs the fetch failure.
                    case 401:
                        remoteEngineTokenMgr.remove(remoteEngineInfo);
                        // retry on 401 (stale token)
                        doneRequest = false;
                        ++numAttempts;
                        break;
                    // Any other status is logged with its code and body, and stops the attempts.
                    default:
                        logger.error(kResRemoteEngineConnectionRequestFailed, new Object[]{Integer.valueOf(httpStatus), responseString});
                        doneRequest = true;
                }
            }
        } while(!doneRequest && (numAttempts < kMaxNumAttempts));
        return Optional.empty();
    }

    private File getRemoteEngineRegistrationFile(String machineKey, int maxStandardEngines) throws FMEServerException {
        // A random UUID in the name keeps concurrent registrations from overwriting each other's
        // files.
        String fileName = "fme_remoteengine_" + UUID.randomUUID() + ".rlic";

        String kSharedResourceSystem = "FME_SHAREDRESOURCE_SYSTEM";
        String subPath = "/temp/remoteengines/" + fileName;
        // Resolves the system shared-resource root; the file goes under its temp/remoteengines
        // subfolder.
        Path sharedResourcePath = FMESharedResourceClient.getSharedResourcePath("$(" + "FME_SHAREDRESOURCE_SYSTEM" + ")");
        Path path = Paths.get(sharedResourcePath + subPath);
        // An I/O failure while writing becomes an UNPROCESSABLE_REQUEST exception.
        // IOUtils.writeLines with a null line ending uses the system line separator.
        try (BufferedWriter writer = LicenseUtils.createLogWriter(path)) {
            List<String> lines = getRemoteEngineRegistration(machineKey, maxStandardEngines);
            IOUtils.writeLines(lines, null, writer);
        } catch (IOException e) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage());
        }

        return path.toFile();
    }

    /**
     * Assembles the license entries in a fixed order: header entries, then every capability in the
     * map's iteration order, then the machine-specific entries. The whole list is passed, with the
     * machine key, to LicenseUtils.encodeLines, whose lines are what gets written.
     */
    private List<String> getRemoteEngineRegistration(String remoteEngineMachineKey, int remoteEngineMaxStandardEngines) {
        List<String> entries = new ArrayList<>();

        Map<String, String> capabilities = this.registrationCapabilities.getCapabilities();
        String expiryDate = this.registrationCapabilities.getExpiryDate();

        addRegistrationEntry(entries, expiryDate, "LICENSE FILE VERSION :", "20030506");
        // The value is the capability count plus 11; for example, 5 capabilities give "16".
        addRegistrationEntry(entries, expiryDate, "FILE SIZE            :", String.valueOf(capabilities.keySet().size() + 11));
        addRegistrationEntry(entries, expiryDate, "BASE CAPABILITY      :", this.registrationCapabilities.getHighestBaseCapability());
        for (String capability : capabilities.keySet()) {
            addRegistrationEntry(entries, expiryDate, capability, capabilities.get(capability));
        }
        addRegistrationEntry(entries, expiryDate, "MAJOR VERSION        :", "2004");
        addRegistrationEntry(entries, expiryDate, "MINOR VERSION        :", "1");
        addRegistrationEntry(entries, expiryDate, "NAG DURATION         :", "0");
        addRegistrationEntry(entries, expiryDate, "LICENSE TYPE         :", "MACHINE SPECIFIC");
        addRegistrationEntry(entries, expiryDate, "LICENSE CATEGORY     :", "SERVER_INSTANCE");
        addRegistrationEntry(entries, expiryDate, "SERIAL NUMBER        :", this.registrationCapabilities.getSerialNumber());
        addRegistrationEntry(entries, expiryDate, "MACHINE CODE         :", remoteEngineMachineKey);
        addRegistrationEntry(entries, expiryDate, "PRODUCT NAME         :", this.registrationCapabilities.getProductName());
        addRegistrationEntry(entries, expiryDate, "EXPIRY DATE          :", expiryDate);
        // Uses the count passed by register(), which is this engine's standard engine count, not
        // the license-wide maximum.
        addRegistrationEntry(entries, expiryDate, "MAXIMUM ENGINES      :", String.valueOf(remoteEngineMaxStandardEngines));

        return LicenseUtils.encodeLines(remoteEngineMachineKey, entries);
    }

    private void addRegistrationEntry(List<String> entries, String expiryDate, String key, String val) {
        // Each entry is built with the same expiry date, which is fetched once by the caller.
        LicenseUtils.addEntry(entries, expiryDate, key, val);
    }

    /**
     * Only fetchInfo uses this header. registerRequest builds its own header without Content-Type,
     * because it sends a multipart form.
     */
    private Map<String, String> buildAuthorizedRequestHeader(String token) {
        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json");
        header.put("Content-Type", "application/json");
        header.put("Authorization", "fmetoken token=" + token);
        return header;
    }
}
