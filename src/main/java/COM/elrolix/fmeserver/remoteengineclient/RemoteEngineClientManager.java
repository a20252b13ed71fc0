/*
 * Keeps in the database the state of remote engines and what has been sent to each. This covers
 * engine info, assigned queues, proxy settings, and "uploaded" flags for workspace files,
 * packages, named connections and web services. init must succeed before the connection and web
 * service lookups, because it creates the named connection manager those lookups use. Each
 * is…Uploaded check inserts a false row when none exists, and the matching set… method only
 * updates that row, so for a new pair the check has to run first. The connection methods gather
 * connection names from workspace dependencies, job parameters or deployment parameters;
 * getConnectionDetails then resolves those names and decodes encodable database parameters.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.RepositoryManager;
import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.api.namedconnection.FMEDatabaseConnection;
import COM.elrolix.fmeserver.api.namedconnection.FMEWorkspaceDependencyUsage;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWebService;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.automation.AutomationAssemblerResources;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFileDB;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.namedconnection.NamedConnectionManager;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.fmewebservices.FMENamedConnectionEnv;
import COM.elrolix.fmewebservices.FMENamedConnectionUtils;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.fmewebservices.IFMENamedConnectionManager;
import COM.elrolix.fmewebservices.IFMENamedConnectionService;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.connections.ConnectionParameterUtils;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class RemoteEngineClientManager extends RemoteEngineClientManagerBase {

    private final EncryptionKeyManager keyMgr;
    /**
     * Assigned only in init. It stays null if init was not called or failed before assignment, and
     * getConnectionDetails, getWebService and getWebServiceJSONParameters dereference it.
     */
    private IFMENamedConnectionManager fmeNamedConnectionMgr;
    private final RepositoryManager repositoryMgr;
    private final ITransformationManager xFormMgr;
    private final IFMESecurity security;
    private final AutomationAssemblerResources automationAssemblerResources;
    /**
     * Created at the end of init, only after named connection setup succeeded, so the getter
     * returns null until then.
     */
    private RemoteEngineRegistrationManager remoteEngineRegistrationManager;

    /**
     * Only stores the collaborators and touches no database. Named connection and registration
     * setup wait for init.
     */
    public RemoteEngineClientManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, EncryptionKeyManager keyMgr, RepositoryManager repositoryMgr, ITransformationManager xFormMgr, IFMESecurity security, AutomationAssemblerResources automationAssemblerResources) {
        super(db, messageLogger, resourceBundle);
        this.keyMgr = keyMgr;
        this.repositoryMgr = repositoryMgr;
        this.xFormMgr = xFormMgr;
        this.security = security;
        this.automationAssemblerResources = automationAssemblerResources;
    }

    /**
     * Returns false, after logging the message and stack trace, if any step throws. In that case
     * the registration manager is left unset.
     */
    public boolean init() {
        try {
            // The key store file sits directly in the configured key directory; for example, a
            // KEY_PATH of "/keys" yields "/keys/" followed by the file name on a system whose
            // separator is "/".
            String encryptionFilePath = configuration_.getString(Configuration.PropertyKey.KEY_PATH) + File.separator + "fme_flow_key.jceks";

            //register sync actions
            if (keyMgr.getKeyAccessor() instanceof FMEEncryptionKeyAccessorFileDB) {
                ((FMEEncryptionKeyAccessorFileDB) keyMgr.getKeyAccessor()).registerPostSyncAction(() -> FMENamedConnectionEnv.getNamedConnectionEnv().setPublicEncryptionFile(encryptionFilePath, "")); //set the location of the file again
            }

            // The proxy config is read inside execute with the key accessor passed in. The same
            // path is handed to the named connection setup that the post-sync action re-applies
            // after a key sync.
            fmeNamedConnectionMgr = NamedConnectionManager.initNamedConnections(configuration_, dbPool_.getDbParams(), execute(() -> db_.getProxyConfig(keyMgr.getKeyAccessor())), encryptionFilePath, msgLogger_);
        }
        catch (Exception e) {
            msgLogger_.error(e.getMessage());
            msgLogger_.logStackTrace(e);
            return false;
        }

        // Reached only when setup succeeded. Passing this manager in lets the registration manager
        // call back into it.
        remoteEngineRegistrationManager = new RemoteEngineRegistrationManager(dbPool_, msgLogger_, resBundle_, xFormMgr, this, security, automationAssemblerResources);
        return true;
    }

    public RemoteEngineRegistrationManager getRemoteEngineRegistrationManager() {
        return remoteEngineRegistrationManager;
    }

    /**
     * Builds one JobTagProp per assigned-queue row, taking the queue name from column 2 and the
     * priority from column 3, and tags each as STANDARD_REMOTE. With no assigned queues the list
     * is empty.
     */
    public List<JobTagProp> getAssignedTagProps(UUID remoteEngineID) throws FMEServerException {
        return execute(() -> {
            List<JobTagProp> jobTagProps = new ArrayList<>();
            try (ResultSet rs = db_.getRemoteEngineConnectionAssignedQueuesByID(remoteEngineID)) {
                while (rs.next()) {
                    String queue = rs.getString(2);
                    int priority = rs.getInt(3);
                    jobTagProps.add(new JobTagProp(queue, priority, FMEJobRouterTagType.STANDARD_REMOTE));
                }
            }
            return jobTagProps;
        });
    }

    public Optional<IFMEProxyConfig> getRemoteEngineAssignedProxyConfig(UUID remoteEngineID) throws FMEServerException {
        return getRemoteEngineAssignedProxyConfigDecrypted(remoteEngineID, keyMgr);
    }

    /**
     * Uses only the first row and yields null when there is none. The stored password is decrypted
     * with the key manager after execute returns, and only when a row was found.
     */
    public RemoteEngineInfo getRemoteEngineInfo(UUID remoteEngineID) throws FMEServerException {
        RemoteEngineInfo remoteEngineInfo = execute(() -> {
            try (ResultSet rs = db_.getRemoteEngineInfoByID(remoteEngineID)) {
                if (!rs.next()) {
                    return null;
                }

                return getRemoteEngineInfoHelper(rs);
            }
        });

        if (remoteEngineInfo != null) {
            remoteEngineInfo.setPassword(keyMgr.aesDecrypt(remoteEngineInfo.getPassword()));
        }

        return remoteEngineInfo;
    }

    /**
     * The lambda fills the list declared outside it. The cast to TransactionWithoutReturn selects
     * the execute form for a lambda that returns nothing, and the list is returned once execute
     * completes.
     */
    public List<UUID> getRemoteEngineUUIDs() throws FMEServerException {
        List<UUID> remoteEngineUUIDs = new ArrayList<>();

        execute((TransactionWithoutReturn) () -> {
            try (ResultSet rs = db_.getRemoteEngineInfos()) {
                while (rs.next()) {
                    remoteEngineUUIDs.add(db_.getUuid(rs, 1));
                }
            }
        });
        return remoteEngineUUIDs;
    }

    /**
     * This and the two update methods below each pass the current time as the change timestamp,
     * alongside the new value for the engine.
     */
    public void updateRemoteEngineConnectionStatus(RemoteEngineConnectionStatus status, UUID remoteEngineID) throws FMEServerException {
        execute(() -> db_.updateRemoteEngineStatus(status.asInteger(), remoteEngineID, new Date()));
    }

    public void updateRemoteEngineUploadedConfig(boolean uploaded, UUID remoteEngineID) throws FMEServerException {
        execute(() -> db_.updateRemoteEngineUploadedConfig(uploaded, remoteEngineID, new Date()));
    }

    public void updateRemoteEngineUploadedKey(boolean uploaded, UUID remoteEngineID) throws FMEServerException {
        execute(() -> db_.updateRemoteEngineUploadedKey(uploaded, remoteEngineID, new Date()));
    }

    /**
     * Maps a shared resource name to the value of its DIR property, for FILE and NETWORK resources
     * only. Each qualifying resource costs one extra properties query, and the scan stops at the
     * first DIR property. For example, a FILE resource "Data" with DIR "/data" gives {"Data":
     * "/data"}. Resources of other types, or without a DIR property, are left out, and a repeated
     * name keeps the last value put.
     */
    public Map<String, String> getSharedResourceInfos() throws FMEServerException {
        return execute(() -> {
            Map<String, String> sharedResInfos = new HashMap<>();
            try (ResultSet rs = db_.getAllSharedResources()) {
                while (rs.next()) {
                    long sharedResourceID = rs.getLong(1);
                    String type = rs.getString(2);
                    String name = rs.getString(3);
                    if (type.equals("FILE") || type.equals("NETWORK")) {
                        try (ResultSet rsProps = db_.getSharedResourcePropsByID(sharedResourceID)) {
                            while (rsProps.next()) {
                                String propName = rsProps.getString(3);
                                if (propName.equals("DIR")) {
                                    String propVal = rsProps.getString(4);
                                    sharedResInfos.put(name, propVal);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return sharedResInfos;
        });
    }

    /**
     * Returns the connection names from column 2 of the workspace's CONNECTION dependencies. Rows
     * are skipped when their usage code in column 3 maps to null or to HIDDEN.
     */
    public List<String> getConnectionDependencies(String repository, String workspace) throws FMEServerException {
        return execute(() -> {
            List<String> connections = new ArrayList<>();

            long workspaceID = getWorkspaceID(repository, workspace);

            try (ResultSet rs = db_.getDependenciesForWorkspaceByType(workspaceID, "CONNECTION")) {
                while (rs.next()) {
                    FMEWorkspaceDependencyUsage usage = FMEWorkspaceDependencyUsage.fromInteger(rs.getInt(3));

                    if ((usage != null) && (usage != FMEWorkspaceDependencyUsage.HIDDEN)) {
                        connections.add(rs.getString(2));
                    }
                }
            }
            return connections;
        });
    }

    /**
     * Looks up the repository ID by name, then the item ID of the workspace within it. The
     * upload-flag methods treat a result of -1 as no such workspace.
     */
    private long getWorkspaceID(String repository, String workspace) throws SQLException {
        return db_.getItemId(db_.getRepositoryId(repository), workspace);
    }

    /**
     * Resolves each name with an empty second argument and converts the result; names that convert
     * to null are skipped. On the first lookup or decode failure it logs to the job logger and
     * returns null for the whole call, discarding connections already gathered. Null therefore
     * means an error, while an empty list means no names were given.
     */
    public List<IFMENamedConnection> getConnectionDetails(Collection<String> names, MessageLogger jobLogger) {
        List<IFMENamedConnection> connections = new ArrayList<>();

        for (String name : names) {
            try {
                COM.elrolix.fmewebservices.IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(name, "");
                IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
                if (nc != null) {
                    decodeParameters(nc);
                    connections.add(nc);
                }
            }
            catch (FMEWebServiceException | FMEServerException e) {
                jobLogger.error(IFMEServerInternalConstants.kResRemoteEngineSubmitterGetConnectionError, new Object[] {name, e.getLocalizedMessage()});
                return null;
            }
        }

        return connections;
    }

    /**
     * Only database connections are changed; every other connection type passes through untouched.
     * Encodable parameter names are collected from every parameter definition of the connection's
     * family. Values under those names are then decoded in place through Map.Entry.setValue, but
     * AES-encrypted values are left as they are.
     */
    private void decodeParameters(IFMENamedConnection nc) throws FMEServerException {
        if (nc instanceof FMEDatabaseConnection) {
            FMEDatabaseConnection databaseConnection = (FMEDatabaseConnection) nc;

            List<JSONObject> databaseTypeParameters = getDatabaseTypeParameters(databaseConnection.getFamily());
            List<String> encodedParameterKeys = new ArrayList<>();

            for (JSONObject databaseTypeParameter : databaseTypeParameters) {
                ConnectionParameterUtils.populateEncodableParameterNames(encodedParameterKeys, databaseTypeParameter);
            }

            //decode encodable parameters that are not AES encrypted
            Map<String, String> nameValues = databaseConnection.getNameValues();

            for (Map.Entry<String, String> keyValue : nameValues.entrySet()) {
                String name = keyValue.getKey();
                String value = keyValue.getValue();
                if (encodedParameterKeys.contains(name) && !FMEEncryptionUtils.isAESEncrypted(value)) {
                    keyValue.setValue(FMEParsableTextUtil.FMEParsableTextDecode(value));
                }
            }
        }
    }

    /**
     * Parses the json_format column of each row into a JSONObject. org.json throws JSONException
     * on text that is not a JSON object.
     */
    private List<JSONObject> getDatabaseTypeParameters(String family) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getDatabaseTypeParametersByDatabaseType(family)) {
                List<JSONObject> parameters = new ArrayList<>();
                while (rs.next()) {
                    parameters.add(new JSONObject(rs.getString("json_format")));
                }
                return parameters;
            }
        });
    }

    /**
     * Collects decoded job parameter values, not names. A value is kept when its name is a
     * database or web connection parameter of the workspace. For example, if the workspace defines
     * DB_CONN with choiceSet dbConnections, then {"DB_CONN": encoded value, "X": "1"} yields only
     * the decoded DB_CONN value. Order follows the iteration order of jobParameters.
     */
    public List<String> getConnectionParameters(String repository, String workspace, Map<String, String> jobParameters) throws FMEServerException {
        List<String> dbAndWebParameterNames = getDbAndWebParameterNames(repository, workspace);
        List<String> connections = new ArrayList<>();

        for (Map.Entry<String, String> parameter : jobParameters.entrySet()) {
            String parameterName = parameter.getKey();
            String parameterValue = parameter.getValue();
            if (dbAndWebParameterNames.contains(parameterName)) {
                String decodedParam = FMEParsableTextUtil.FMEParsableTextDecode(parameterValue);
                connections.add(decodedParam);
            }
        }
        return connections;
    }

    /**
     * Parses each stored parameter JSON, keeps those that isDbOrWebConnTypeParam accepts, and
     * returns their "name" values.
     */
    private List<String> getDbAndWebParameterNames(String repository, String workspace) throws FMEServerException {
        List<JSONObject> jsonParameters = getAllJsonParameters(repository, workspace)
                .stream()
                .map(JSONObject::new)
                .toList();

        return jsonParameters.stream()
                .filter(this::isDbOrWebConnTypeParam)
                .map(p -> p.getString("name"))
                .toList();
    }

    /**
     * Column 2 of each row holds one parameter's JSON text for the workspace.
     */
    private List<String> getAllJsonParameters(String repository, String workspace) throws FMEServerException {
        return execute(() -> {
            long workspaceID = getWorkspaceID(repository, workspace);

            try (ResultSet rs = db_.getAllJsonParameters(workspaceID)) {
                List<String> parameters = new ArrayList<>();
                while (rs.next()) {
                    parameters.add(rs.getString(2));
                }
                return parameters;
            }
        });
    }

    /**
     * An empty map returns at once, without a database call. For each key that names a stored
     * deployment parameter whose JSON marks it as a connection choice, the map's value is kept;
     * keys with no stored parameter are skipped.
     */
    public List<String> getConnectionDeploymentParameter(Map<String, String> deploymentParameters) throws FMEServerException {
        if (deploymentParameters.isEmpty()) {
            return Collections.emptyList();
        }

        return execute(() -> {
            List<String> connections = new ArrayList<>();
            for (Map.Entry<String, String> entry : deploymentParameters.entrySet()) {
                Optional<IFMEDeploymentParameter> param = db_.getDeploymentParameter(entry.getKey());
                if (param.isPresent() && isDbOrWebConnTypeParam(param.get().getJson())) {
                    connections.add(entry.getValue());
                }
            }
            return connections;
        });
    }

    /**
     * Accepts only a choiceSettings.choiceSet of dbConnections or webConnections. org.json throws
     * JSONException when either key is missing or not of the requested type, and that counts as
     * false. For example, {"choiceSettings":{"choiceSet":"webConnections"}} gives true and
     * {"choiceSettings":{}} gives false.
     */
    private boolean isDbOrWebConnTypeParam(JSONObject param) {
        try {
            String choiceSet = param.getJSONObject("choiceSettings").getString("choiceSet");
            return choiceSet.equals("dbConnections") || choiceSet.equals("webConnections");
        }
        catch (JSONException e) {
            return false;
        }
    }

    /**
     * Only a service of the web service interface type is converted and returned. Any other type,
     * including a null service since instanceof fails on null, logs a type error and returns null.
     * Lookup failures are logged as well and also return null.
     */
    public IFMEWebService getWebService(String name, MessageLogger jobLogger) {
        try {
            IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
            if (service instanceof COM.elrolix.fmewebservices.IFMEWebService) {
                COM.elrolix.fmewebservices.IFMEWebService ws = (COM.elrolix.fmewebservices.IFMEWebService) service;
                return FMENamedConnectionUtils.toWebService(ws);
            }
            else { //unsupported service type
                jobLogger.error(IFMEServerInternalConstants.kResRemoteEngineSubmitterWebServiceTypeError, new Object[] {name});
                return null;
            }
        }
        catch (FMEWebServiceException e) {
            jobLogger.error(IFMEServerInternalConstants.kResRemoteEngineSubmitterGetWebServiceError, new Object[] {name, e.getLocalizedMessage()});
            return null;
        }
    }

    /**
     * The workspace ID lookup and the package query run inside one execute call.
     */
    public List<IFMEPackage> getPackages(String repository, String workspace) throws FMEServerException {
        return execute(() -> {
            long workspaceID = getWorkspaceID(repository, workspace);
            return db_.getPackagesForWorkspace(workspaceID);
        });
    }

    public IFMEProxyConfig getProxyConfig() throws FMEServerException {
        return execute(() -> db_.getProxyConfig(keyMgr.getKeyAccessor()));
    }

    /**
     * Returns the stored flag for this workspace and engine. When no row exists, it inserts one
     * marked false and returns false, so setWorkspaceFilesUploaded later has a row to update. An
     * unknown workspace (-1) returns false without inserting anything.
     */
    public boolean isWorkspaceFilesUploaded(UUID remoteEngineID, String repository, String workspace) throws FMEServerException {
        return execute(() -> {
            long workspaceID = getWorkspaceID(repository, workspace);
            if (workspaceID != -1L) {
                try (ResultSet rs = db_.getRemoteEngineItem(workspaceID, remoteEngineID)) {
                    if (rs.next()) {
                        return rs.getBoolean(1);
                    }
                }
                // If no results, insert entry for this item.
                db_.insertRemoteEngineItem(workspaceID, remoteEngineID, false, new Date());
            }
            return false;
        });
    }

    /**
     * Only updates, so the row must already exist, normally created by isWorkspaceFilesUploaded.
     */
    public void setWorkspaceFilesUploaded(UUID remoteEngineID, String repository, String workspace) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            long workspaceID = getWorkspaceID(repository, workspace);
            if (workspaceID != -1L) {
                db_.updateRemoteEngineItem(workspaceID, remoteEngineID, true, new Date());
            }
        });
    }

    /**
     * Same check-then-insert pattern as the workspace flag, but the package ID is used as given,
     * without an existence check.
     */
    public boolean isPackageUploaded(UUID remoteEngineID, long packageID) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getRemoteEnginePackage(packageID, remoteEngineID)) {
                if (rs.next()) {
                    return rs.getBoolean(1);
                }
            }
            // If no results, insert entry for this item.
            db_.insertRemoteEnginePackage(packageID, remoteEngineID, false, new Date());
            return false;
        });
    }

    /**
     * Each package is updated in its own execute call. If one throws, the loop stops and later
     * packages are not marked.
     */
    public void setPackagesUploaded(UUID remoteEngineID, List<IFMEPackage> packages) throws FMEServerException {
        for (IFMEPackage fmePackage : packages) {
            setPackageUploaded(remoteEngineID, fmePackage.getId());
        }
    }

    private void setPackageUploaded(UUID remoteEngineID, long packageID) throws FMEServerException {
        execute(() -> db_.updateRemoteEnginePackage(packageID, remoteEngineID, true, new Date()));
    }

    /**
     * An unknown connection name returns false and inserts nothing. Otherwise it follows the same
     * check-then-insert pattern as the other flags.
     */
    public boolean isNamedConnectionUploaded(UUID remoteEngineID, String connectionName) throws FMEServerException {
        return execute(() -> {
            Optional<Long> ncid = db_.getNamedConnectionID(connectionName);

            if (ncid.isPresent()) {
                try (ResultSet rs = db_.getRemoteEngineNamedConnection(ncid.get(), remoteEngineID)) {
                    if (rs.next()) {
                        return rs.getBoolean(1);
                    }
                }
                // If no results, insert entry for this item.

                db_.insertRemoteEngineNamedConnection(ncid.get(), remoteEngineID, false, new Date());
            }
            return false;
        });
    }

    public void setNamedConnectionsUploaded(UUID remoteEngineID, String connectionName) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            Optional<Long> ncid = db_.getNamedConnectionID(connectionName);
            if (ncid.isPresent()) {
                db_.updateRemoteEngineNamedConnection(ncid.get(), remoteEngineID, true, new Date());
            }
        });
    }

    /**
     * Existence is read before the upload row. An existing row's flag is returned even if the web
     * service no longer exists, but a missing row is inserted only for an existing service.
     */
    public boolean isWebServiceUploaded(UUID remoteEngineID, String webServiceName) throws FMEServerException {
        return execute(() -> {
            boolean webServiceExists = db_.webServiceExists(webServiceName);
            try (ResultSet rs = db_.getRemoteEngineWebService(webServiceName, remoteEngineID)) {
                if (rs.next()) {
                    return rs.getBoolean(1);
                }
            }
            // If no results, insert entry for this item. We only insert the entry if the web service exists.
            if (webServiceExists) {
                db_.insertRemoteEngineWebService(webServiceName, remoteEngineID, false, new Date());
            }
            return false;
        });
    }

    /**
     * For a web service that does not exist, nothing is updated and no error is raised.
     */
    public void setWebServiceUploaded(UUID remoteEngineID, String webServiceName) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            // We only update the upload entry if the web service exists.
            if (db_.webServiceExists(webServiceName)) {
                db_.updateRemoteEngineWebService(webServiceName, remoteEngineID, true, new Date());
            }
        });
    }

    /**
     * Delegates to the repository manager, passing "All" as its third argument.
     */
    public List<String> getWorkspaceResourceFileNames(String repository, String workspace) throws FMEServerException {
        return repositoryMgr.getItemResourceFileNames(repository, workspace, "All");
    }

    /**
     * Keeps only parameters with a non-empty default. Collectors.toMap throws
     * IllegalStateException if two such parameters share a name.
     */
    public Map<String, String> getWorkspaceDefaultParameters(String repository, String workspace) throws FMEServerException {
        return repositoryMgr.getWorkspaceView(repository, workspace).getParameters()
                .stream()
                .filter(param -> StringUtils.isNotEmpty(param.getDefaultValue()))
                .collect(Collectors.toMap(IFMEParameter::getName, IFMEParameter::getDefaultValue));
    }

    /**
     * Reads the first column of the first row, or returns 0 when the query yields no row.
     */
    public int getNumStandardEngines() throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getNumStandardEngines()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }
        });
    }

    /**
     * Same single-value read as getNumStandardEngines, here for a query keyed by the given engine
     * ID; 0 when there is no row.
     */
    public int getNumStandardEnginesOtherRemoteEngines(UUID remoteEngineID) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getNumStandardEnginesOtherRemoteEngines(remoteEngineID)) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }
        });
    }

    /**
     * Checks if the CPU usage based engine license is enabled.
     */
    public boolean isCPUUsageEngineLicenseEnabled() throws FMEServerException {
        return execute(() -> db_.isPAYGLicenseEnabled());
    }

    /**
     * On failure it logs to the job logger and returns an empty list, unlike getWebService, which
     * returns null. A caller therefore cannot tell a failure from a service with no parameters by
     * the result alone.
     */
    public List<String> getWebServiceJSONParameters(String webService, MessageLogger jobLogger) {
        try {
            return fmeNamedConnectionMgr.getWebServiceJSONParameters(webService);
        }
        catch (FMEWebServiceException e) {
            jobLogger.error(IFMEServerInternalConstants.kResRemoteEngineSubmitterGetWebServiceParamsError, new Object[] {webService, e.getLocalizedMessage()});
            return Collections.emptyList();
        }
    }
}
