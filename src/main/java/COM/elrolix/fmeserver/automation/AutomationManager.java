/*
 * Keeps the stored definition of automations in step with their canvas, and serves their logs,
 * tags, metrics and manual parameters, running each database step through the inherited execute
 * wrapper on db_. commit is the main write path: after confirming the automation is disabled, it
 * replaces node parameters, nodes, links and automation parameters. It then groups the submitted
 * nodes by type to rebuild the dependency rows (topics, workspaces, named connections, shared
 * resource paths, deployment parameters) and the manual-trigger flag. Workspace lookups fill a map
 * of parameter definitions keyed by ReposWorkspace, which is then used to decode node values and
 * to find non-default named connections and shared resource paths. Log downloads page through
 * entries into a file under the system shared resource folder and stop at a configured time limit.
 */
package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEJsonParameter;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.automation.FMEAutomation;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLog;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLogFileInfo;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLogStatus;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.FMEAutomationMetrics;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLog;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry.Severity;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogFileInfo;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationMetrics;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode.NodeType;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeTypeCount;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.SchemaProperties;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.parser.WorkspaceBuilder;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.utility.jsonparameters.JsonParameterParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Automation data layer built on ManagerBase, from which it takes db_, configuration_ and
 * resBundle_. The create and update paths check names and tags before any database work, so
 * invalid input is rejected without touching the database.
 */
public class AutomationManager extends ManagerBase {
    /**
     * Supplies the encryption keys used when commit writes node parameters and when password
     * defaults of manual parameters are encrypted.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Formats entry timestamps for downloaded log files in format(IFMEAutomationLogEntry).
     */
    private final SafeDateTimeFormatter format_ = SafeDateTimeFormatter.logFileFormatter();
    /**
     * Wall-clock budget in seconds for writing one log download file; it is read once at
     * construction, with a default of 30.
     */
    private final long logDownloadLimitSeconds_;
    
    /**
     * Reads the download time limit from configuration_ and falls back to 30 when the property
     * gives no value, so a later change to that property affects only managers built afterwards.
     */
    public AutomationManager(FMEServerDBConnectionPool database, MessageLogger messageLogger, IFMEResourceBundle resourceBundle,
                             IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(database, messageLogger, resourceBundle);
        this.keyAccessor_ = keyAccessor;
        logDownloadLimitSeconds_ = configuration_.getOptLongOrDefault(Configuration.PropertyKey.AUTOMATION_LOG_DOWNLOADLIMIT, 30);
    }

    /**
     * Returns the stored canvas nodes of automation id; resetAutomationMetrics also uses this to
     * find the workspace nodes.
     */
    public List<IFMEAutomationNode> getNodes(final UUID id) throws FMEServerException {
        return execute(() -> db_.getAutomationCanvasNodes(id));
    }

    /**
     * Returns the stored canvas links of automation id as read by db_.
     */
    public List<IFMEAutomationLink> getLinks(final UUID id) throws FMEServerException {
        return execute(() -> db_.getAutomationCanvasLinks(id));
    }

    /**
     * Returns the automation-level parameters as a name-to-value map; commit writes this same map
     * and scans its values for deployment parameter references.
     */
    public Map<String, String> getAutomationParameters(final UUID id) throws FMEServerException {
        return execute(() -> db_.getAutomationParameters(id));
    }


    /**
     * Package-private lookup of the ports of one node within automation id.
     */
    List<IFMEAutomationPort> getPorts(UUID id, UUID nodeId) throws FMEServerException {
        return execute(() -> db_.getAutomationCanvasPorts(id, nodeId));
    }

    /**
     * Replaces the whole canvas of a disabled automation; an enabled automation is rejected with
     * UNPROCESSABLE_REQUEST before anything is written. Node parameters are removed before nodes
     * are rewritten so stale parameters do not survive, and the encryption keys are fetched once
     * for the node update. Dependencies and the manual-trigger flag are derived from the submitted
     * lists, not re-read from the database.
     */
    public void commit(final UUID id, final List<IFMEAutomationNode> nodes, final List<IFMEAutomationLink> links, Map<String, String> automationParameters)
    throws FMEServerException {
        execute(() -> {
            ensureAutomationDisabled(id);
            db_.removeAutomationCanvasNodeParameters(id);
            FMEEncryptionKeys encryptionKeys = this.db_.getEncryptionKeys(keyAccessor_);
            db_.updateAutomationCanvasNodes(id, nodes, encryptionKeys);
            db_.updateAutomationCanvasLinks(id, links);
            db_.updateAutomationParameters(id, automationParameters);
            // Grouping once lets each dependency step and the manual-trigger step pick its node
            // type without rescanning the node list.
            Map<NodeType, List<IFMEAutomationNode>> nodesByType = getNodesByType(nodes);
            updateDependenciesForAutomation(id, nodesByType, automationParameters);
            updateManualTriggerForAutomation(id, nodesByType);
        });
    }

    /**
     * The flag is true only when a Manual node exists and the first one in its group is enabled;
     * with no Manual node it is false. Only that first Manual node is consulted, so later Manual
     * nodes do not affect the flag.
     */
    private void updateManualTriggerForAutomation(UUID id, Map<NodeType, List<IFMEAutomationNode>> nodesByType) throws SQLException {
        boolean hasEnabledManualTrigger = Optional.ofNullable(nodesByType.get(NodeType.Manual))
                .filter(list -> !list.isEmpty())
                .map(list -> list.get(0).getEnabled())
                .orElse(false);
        db_.updateAutomationHasManualTriggerById(id, hasEnabledManualTrigger);
    }

    /**
     * Groups nodes by getType into lists that keep the submitted order; types with no nodes are
     * absent from the map, which is why callers use getOrDefault with an empty list.
     */
    private Map<NodeType, List<IFMEAutomationNode>> getNodesByType(final List<IFMEAutomationNode> nodes) {
        return nodes.stream().collect(Collectors.groupingBy(IFMEAutomationNode::getType));
    }

    /**
     * Existing dependency rows are deleted first because each step below only inserts; without the
     * delete, rows for nodes no longer on the canvas would remain after a commit.
     */
    private void updateDependenciesForAutomation(UUID id, Map<NodeType, List<IFMEAutomationNode>> nodesByType, Map<String, String> automationParameters) throws SQLException {
        db_.deleteDependenciesForAutomation(id);
        updateTopicDependenciesForAutomation(id, nodesByType);
        updateWorkspaceDependenciesForAutomation(id, nodesByType);
        updateSharedResourceDependenciesForAutomation(id, nodesByType);
        updateDeploymentParamDependenciesForAutomation(id, nodesByType, automationParameters);
    }

    private void updateTopicDependenciesForAutomation(UUID id, Map<NodeType, List<IFMEAutomationNode>> nodesByType) throws SQLException {
        // Collects topic names from every Topic node into a set, so a topic used by several nodes
        // yields one insert; names that do not match a stored topic are skipped in
        // insertTopicDependency.
        Set<String> topics = nodesByType.getOrDefault(NodeType.Topic, Collections.emptyList()).stream()
                .flatMap(it -> getTopicNames(it).stream())
                .collect(Collectors.toSet());
        for (String topic : topics) {
            insertTopicDependency(id, topic);
        }
    }

    /**
     * Resolves each distinct repository and workspace pair once, filling workspaceToJsonParameters
     * with the parameter definitions of each workspace that exists. The named connection and
     * shared resource pass then uses that map for every workspace node, including nodes that
     * repeat a pair.
     */
    private void updateWorkspaceDependenciesForAutomation(UUID id, Map<NodeType, List<IFMEAutomationNode>> nodesByType) throws SQLException {
        List<IFMEAutomationNode> workspaceNodes = nodesByType.getOrDefault(NodeType.Workspace, Collections.emptyList());
        Set<ReposWorkspace> reposWorkspaces = workspaceNodes.stream()
                .map(AutomationManager::getReposWorkspace)
                .collect(Collectors.toSet());

        // Filled by insertWorkspaceDependency; a pair that fails to resolve gets no entry, and its
        // nodes later decode to an empty parameter map.
        Map<ReposWorkspace, Map<String, JSONObject>> workspaceToJsonParameters = new HashMap<>();
        for (ReposWorkspace reposWorkspace : reposWorkspaces) {
            insertWorkspaceDependency(id, reposWorkspace, workspaceToJsonParameters);
        }
        insertNamedConnectionAndSharedResourceDependenciesFromWorkspace(id, workspaceNodes, workspaceToJsonParameters);
    }

    private void updateSharedResourceDependenciesForAutomation(UUID id, Map<NodeType, List<IFMEAutomationNode>> nodesByType) throws SQLException{
        // Scans the parameters of Trigger and Sender nodes only. Each node's parameters are copied
        // into a Map<String, Object> to match getSharedResourcePath, and the set removes paths
        // repeated across nodes.
        Set<String> sharedResourcePaths = Stream.of(nodesByType.getOrDefault(NodeType.Trigger, Collections.emptyList()),
                        nodesByType.getOrDefault(NodeType.Sender, Collections.emptyList()))
                .flatMap(Collection::stream)
                .toList().stream()
                .flatMap(it -> getSharedResourcePath(new HashMap<>(it.getParameters())).stream())
                .collect(Collectors.toSet());
        for (String sharedResourcePath : sharedResourcePaths) {
            insertSharedResourceDependency(id, sharedResourcePath);
        }
    }

    /**
     * Finds deployment parameter references in three places: the automation parameters, the event
     * attribute values on every node's ports, and every node's parameter values. Only values that
     * start with the literal {deployment. count, so text placed before the brace hides the
     * reference.
     */
    private void updateDeploymentParamDependenciesForAutomation(UUID id, Map<NodeType, List<IFMEAutomationNode>> nodesByType, Map<String, String> automationParameters) throws SQLException {
        Stream<String> globalDeploymentParams = automationParameters.values().stream()
                .filter(s -> s != null && s.startsWith("{deployment."));
        
        Stream<String> portDeploymentParams = nodesByType.values().stream()
                .flatMap(Collection::stream)
                .toList().stream()
                .flatMap(node -> node.getPorts().stream())
                .flatMap(port -> port.getEventAttributes().values().stream())
                .filter(value -> value != null && value.startsWith("{deployment."));
        
        Stream<String> paramDeploymentParams = nodesByType.values().stream()
                .flatMap(Collection::stream)
                .toList().stream()
                .flatMap(node -> node.getParameters().values().stream())
                .filter(value -> value != null && value.startsWith("{deployment."));
        
        // Concatenates the three streams and drops nulls and repeated names. The name is cut after
        // the first dot and the closing brace removed: {deployment.DB_HOST} gives DB_HOST}, then
        // DB_HOST, while {deployment.a.b} gives a.b.
        List<String> deploymentParamNames = Stream.of(globalDeploymentParams, portDeploymentParams, paramDeploymentParams)
                .reduce(Stream::concat)
                .orElseGet(Stream::empty)
                .filter(Objects::nonNull)
                .map(deploymentparam -> deploymentparam.substring(deploymentparam.indexOf(".") + 1).replace("}", ""))
                .distinct()
                .toList();
        
        // Names that do not match a stored deployment parameter are skipped by
        // insertDeploymentParameterDependency.
        for (String paramName : deploymentParamNames) {
            insertDeploymentParameterDependency(id, paramName);
        }
    }

    /**
     * The topic parameter holds a JSON array string such as ["a","b"]. A missing parameter, or
     * text that does not parse as an array, gives an empty list instead of failing the commit.
     */
    private static List<String> getTopicNames(IFMEAutomationNode topicNode) {
        try {
            final var topics = topicNode.getParameters().get("topic");
            return topics == null ? Collections.emptyList() : JsonHelper.toStringList(new JSONArray(topics));
        } catch (JSONException ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Builds the lookup key from the REPOSITORY and WORKSPACE parameters; either may be null,
     * which ReposWorkspace equality tolerates.
     */
    private static ReposWorkspace getReposWorkspace(IFMEAutomationNode workspaceNode) {
        Map<String, String> params = workspaceNode.getParameters();
        return new ReposWorkspace(params.get("REPOSITORY"), params.get("WORKSPACE"));
    }

    /**
     * Keeps values that FMESharedResourceClient recognises as shared resource paths. A List value
     * is checked element by element with each element treated as a String, a String value is
     * checked as a whole, and values of any other type are ignored. Repeats are kept here; callers
     * collect the results into sets.
     */
    private List<String> getSharedResourcePath(Map<String, Object> parameters) {
        List<String> sharedResourcePaths = new ArrayList<>();
        for (Object value : parameters.values()) {
            if (value instanceof List listParameters) {
                listParameters.forEach((Consumer<String>) param -> {
                    if (FMESharedResourceClient.isSharedResourcePath(param)) {
                        sharedResourcePaths.add(param);
                    }
                });
            } else if (value instanceof String stringParameter && FMESharedResourceClient.isSharedResourcePath(stringParameter)) {
                sharedResourcePaths.add(stringParameter);
            }
        }
        return sharedResourcePaths;
    }

    private void insertTopicDependency(UUID automationId, String topicName) throws SQLException {

        // Looks the topic up by name, and inserts nothing when no row matches. The dependency
        // stores the numeric topic id from column 1 as text; the owner UUID is read from column 6.
        try (ResultSet rs = db_.getTopicByName(topicName)) {
            if (rs.next()) {
                long topicId = rs.getLong(1);
                UUID ownerID = db_.getUuid(rs, 6);
                // skip topics owned by the internal super user
                if (!ownerID.equals(IFMEInternalSecurityConstants.kFMEInternalSuperUserAccountID)) {
                    db_.insertDependencyForAutomation(automationId, "TOPIC", String.valueOf(topicId));
                }
            }
        }
    }

    private void insertWorkspaceDependency(UUID automationId, ReposWorkspace reposWorkspace, Map<ReposWorkspace, Map<String, JSONObject>> workspaceToJsonParameters) throws SQLException {
        // Records a WORKSPACE dependency by item id only when both the repository and the
        // workspace resolve to valid ids. For such a workspace it also keeps its parameter
        // definitions by name, with a later definition replacing an earlier one of the same name,
        // so node values can be decoded later.
        long repositoryId = db_.getRepositoryId(reposWorkspace.repos);
        long itemId = db_.getItemId(repositoryId, reposWorkspace.workspace);
        if (FMEServerDBUtils.isValidId(repositoryId) && FMEServerDBUtils.isValidId(itemId)) {
            db_.insertDependencyForAutomation(automationId, "WORKSPACE", String.valueOf(itemId));
            // Gather workspace parameters
            Map<String, JSONObject> jsonParameters = db_.getAllJsonParametersHelper(itemId).stream()
                    .collect(Collectors.toMap(IFMEJsonParameter::getName, param -> new JSONObject(param.getJsonFormat()), (existing, replacement) -> replacement));
            workspaceToJsonParameters.put(reposWorkspace, jsonParameters);
        }
    }

    /**
     * Runs over every workspace node, not just distinct pairs, because two nodes pointing at the
     * same workspace may set different values. Values are gathered into sets first so each named
     * connection and each shared resource path is inserted once.
     */
    private void insertNamedConnectionAndSharedResourceDependenciesFromWorkspace(UUID automationId, List<IFMEAutomationNode> workspaceNodes, Map<ReposWorkspace, Map<String, JSONObject>> workspaceToJsonParameters) throws SQLException {
        // Gather all Named Connection parameters from workspaces
        var workspaceToNamedConnectionParameters = getNamedConnectionParametersOnWorkspaces(workspaceToJsonParameters);
        // Map each automation node to custom named connections and shared resources dependencies
        var namedConnectionsToAdd = new HashSet<String>();
        var sharedResourcePaths = new HashSet<String>();
        for (IFMEAutomationNode node : workspaceNodes) {
            var decodedParameterValues = decodeAutomationNodeWorkspaceParameters(node, workspaceToJsonParameters);
            // The outer map is empty only when no workspace resolved. For a resolved workspace
            // with no connection parameters the inner map is empty, and nothing is added.
            if (!workspaceToNamedConnectionParameters.isEmpty()) {
                namedConnectionsToAdd.addAll(getCustomNamedConnectionParameterValues(decodedParameterValues, workspaceToNamedConnectionParameters.get(getReposWorkspace(node))));
            }
            sharedResourcePaths.addAll(getSharedResourcePath(decodedParameterValues));
        }
        for (var namedConnection : namedConnectionsToAdd) {
            insertNamedConnectionDependency(automationId, namedConnection);
        }
        for (var sharedResourcePath : sharedResourcePaths) {
            insertSharedResourceDependency(automationId, sharedResourcePath);
        }
    }
    
    /**
     * Decodes each raw node parameter through JsonParameterParser, using the workspace definition
     * of the same name, into values that callers then test for String and List. When the node's
     * workspace has no definitions in the map, the result is an empty map.
     */
    private Map<String, Object> decodeAutomationNodeWorkspaceParameters(IFMEAutomationNode node, Map<ReposWorkspace, Map<String, JSONObject>> workspaceToJsonParameters) {
        Map<String, Object> decodedValues = new HashMap<>();
        ReposWorkspace reposWorkspace = getReposWorkspace(node);
        for (Map.Entry<String, String> parameter : node.getParameters().entrySet()) {
            String paramKey = parameter.getKey();
            String paramValue = parameter.getValue();
            if (workspaceToJsonParameters.containsKey(reposWorkspace)) {
                decodedValues.put(paramKey, JsonParameterParser.decodeJsonParameterValue(workspaceToJsonParameters.get(reposWorkspace).get(paramKey), paramValue));
            }
        }
        return decodedValues;
    }

    /**
     * For every resolved workspace, maps each connection parameter name to the defaultValue in its
     * definition JSON. Every key of workspaceToJsonParameters gets an entry, which may be empty;
     * getString("name") throws JSONException when a definition has no name.
     */
    private Map<ReposWorkspace, Map<String, Object>> getNamedConnectionParametersOnWorkspaces(Map<ReposWorkspace, Map<String, JSONObject>> workspaceToJsonParameters) {
        Map<ReposWorkspace, Map<String, Object>> workspaceToNamedConnectionParameters = new HashMap<>();
        for (ReposWorkspace reposWorkspace : workspaceToJsonParameters.keySet()) {
            Map<String, Object> namedConnectionParameters = workspaceToNamedConnectionParameters.computeIfAbsent(reposWorkspace, k -> new HashMap<>());
            for (JSONObject ncParameter : filterNamedConnectionParameters(workspaceToJsonParameters.get(reposWorkspace).values().stream().toList())) {
                namedConnectionParameters.put(ncParameter.getString("name"), ncParameter.get("defaultValue"));
            }
        }
        return workspaceToNamedConnectionParameters;
    }

    /**
     * Keeps definitions whose choiceSettings.choiceSet is exactly webConnections or dbConnections,
     * and drops a definition without choiceSettings or with another choice set. optString returns
     * an empty string for a missing key, so the equals calls never see null.
     */
    private List<JSONObject> filterNamedConnectionParameters(List<JSONObject> jsonParameters) {
        return jsonParameters.stream()
                .filter(param -> {
                    JSONObject choiceSettings = param.optJSONObject("choiceSettings");
                    if (choiceSettings != null) {
                        return choiceSettings.optString("choiceSet").equals("webConnections") ||
                                choiceSettings.optString("choiceSet").equals("dbConnections");
                    }
                    return false;
                })
                .toList();
    }

    /**
     * For each node parameter that is a connection parameter on the workspace, adds its value only
     * when it differs from the workspace default. With a default of ConnA, a node value of ConnB
     * adds ConnB, while ConnA adds nothing. A List value adds every element, and other value types
     * add nothing. A null map, meaning the workspace did not resolve, yields an empty set.
     */
    private Set<String> getCustomNamedConnectionParameterValues(Map<String, Object> workspaceNodeParameters, Map<String, Object> namedConnectionParametersOnWorkspace) {
        var customNamedConnections = new HashSet<String>();
        if (namedConnectionParametersOnWorkspace != null) {
            // Only add to the set of custom named connections if the value assigned to the parameter does not match the default value on the workspace
            workspaceNodeParameters.keySet().stream()
                    .filter(param -> namedConnectionParametersOnWorkspace.containsKey(param)
                            && !namedConnectionParametersOnWorkspace.get(param).equals(workspaceNodeParameters.get(param)))
                    .forEach(param -> {
                        Object value = workspaceNodeParameters.get(param);
                        if (value instanceof List listValue) {
                            customNamedConnections.addAll((List<String>) listValue);
                        } else if (value instanceof String stringValue) {
                            customNamedConnections.add(stringValue);
                        }
                    });
        }
        return customNamedConnections;
    }

    /**
     * Adds a CONNECTION dependency keyed by the connection name rather than the id the lookup
     * returns, and only when a connection of that name exists.
     */
    private void insertNamedConnectionDependency(UUID automationId, String namedConnection) throws SQLException {
        Optional<Long> namedConnectionId = db_.getNamedConnectionID(namedConnection);
        if (namedConnectionId.isPresent()) {
            db_.insertDependencyForAutomation(automationId, "CONNECTION", namedConnection);
        }
    }
    
    /**
     * Adds a DEPLOYMENTPARAMETER dependency under the stored parameter's name, and only when the
     * lookup finds one.
     */
    private void insertDeploymentParameterDependency(UUID automationId, String parameter) throws SQLException {
        Optional<IFMEDeploymentParameter> deploymentParameter = db_.getDeploymentParameter(parameter);
        if (deploymentParameter.isPresent()) {
            db_.insertDependencyForAutomation(automationId, "DEPLOYMENTPARAMETER", deploymentParameter.get().getName());
        }
    }

    /**
     * Unlike the other dependency kinds, the path is stored without checking that anything exists
     * at it.
     */
    private void insertSharedResourceDependency(UUID automationId, String sharedResourcePath) throws SQLException{
        db_.insertDependencyForAutomation(automationId, "SHAREDRESOURCEPATH", sharedResourcePath);
    }

    /**
     * Creates an automation owned by identity, with a random id and equal created and updated
     * times. Logs are not cleared because the id is new.
     */
    IFMEAutomation createAutomation(String name, List<String> tags, IFMEIdentity identity, FMEAutomationLoggingMode loggingMode) throws FMEServerException {
        Date now = new Date();
        return createAutomation(UUID.randomUUID(), name, tags, identity.getId(), identity.getUserName(), now, now, false, loggingMode);
    }

    /**
     * Import path: the name is cleaned rather than rejected, so a<b>c becomes abc, and any log
     * entries already stored under the imported id are cleared. Returns the name actually stored
     * so the caller can report the change.
     */
    public String importCreateAutomation(UUID id, String name, List<String> tags,
                                         UUID owner, String ownerName, Date created, Date updated, FMEAutomationLoggingMode loggingMode)
            throws FMEServerException {
        String newName = ensureValidImportedName(name);
        createAutomation(id, newName, tags, owner, ownerName, created, updated, true, loggingMode);
        return newName;
    }

    /**
     * Checks the name and tags before any database work; a name containing < or > or an illegal
     * tag throws UNPROCESSABLE_REQUEST. A new automation starts disabled, with no manual trigger
     * and no JSON prompt. Its security permissions are registered under the Automations resource
     * with its id, name and owner.
     */
    public IFMEAutomation createAutomation(
            UUID id, String name, List<String> tags,
            UUID owner, String ownerName,
            Date created, Date updated, boolean clearLogs, FMEAutomationLoggingMode loggingMode
    ) throws FMEServerException {
        ensureValidName(name);
        ensureAutomationTagsValid(tags);
        return execute(() -> {
            boolean hasManualTrigger = false;
            boolean hasJsonPrompt = false;
            boolean enabled = false;
            IFMEAutomation automation = new FMEAutomation(id, name, tags, created, updated, enabled, owner, ownerName, hasManualTrigger, hasJsonPrompt, loggingMode);
            db_.addAutomation(automation);
            //on import, clear any entries in the log table associated to this automation ID
            if (clearLogs) {
                db_.deleteAutomationLogEntries(id);
            }
            FMEAuthorizationHelper.addSecurityPermissions(db_, "Automations", id, name, owner);
            return automation;
        });
    }

    /**
     * Returns all automations visible to userName, without tag, ownership or running filters.
     */
    public List<IFMEAutomation> getAutomations(String userName) throws FMEServerException {
        return getAutomations(userName, null, IFMEAutomationManager.OwnershipFilter.All, IFMEAutomationManager.RunningFilter.All);
    }

    /**
     * Fetches every match in one page: it counts the matches first, then uses that count as the
     * limit with offset 0.
     */
    List<IFMEAutomation> getAutomations(String userName, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running) throws FMEServerException {
        return execute(() -> {
            long offset = 0;
            long limit = db_.getNumAutomations(userName, tag, ownership, running);
            return db_.getAutomations(userName, offset, limit, tag, ownership, running);
        });
    }

    /**
     * Paged variant; offset and limit are passed through unchanged.
     */
    List<IFMEAutomation> getAutomations(
            String userName, long offset, long limit, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running
    ) throws FMEServerException {
        return execute(() -> db_.getAutomations(userName, offset, limit, tag, ownership, running));
    }

    /**
     * A count of -1 from the database signals failure and becomes an FMEServerException; any other
     * value, including 0, is returned.
     */
    long getNumAutomations(String userName, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running) throws FMEServerException {
        return execute(() -> {
            long count = db_.getNumAutomations(userName, tag, ownership, running);
            if (count == -1) {
                throw new FMEServerException(resBundle_.getMessage(IFMEServerInternalConstants.kResUnableGetNumAutomations));
            }
            return count;
        });
    }

    /**
     * Throws NOT_FOUND when no automation has this id.
     */
    public IFMEAutomation getAutomation(final UUID id) throws FMEServerException {
        return execute(() -> getAutomationHelper(id));
    }

    /**
     * Shared by the public getter, ensureAutomationDisabled and log file generation, so all of
     * them raise the same NOT_FOUND exception. It declares SQLException, so it is called from
     * inside execute lambdas.
     */
    private IFMEAutomation getAutomationHelper(UUID id) throws FMEServerException, SQLException {
        Optional<IFMEAutomation> automation = db_.getAutomation(id);
        if (automation.isEmpty()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationNotFound));
        }
        return automation.get();
    }

    /**
     * Reports existence without throwing; ensureAutomationExists relies on it.
     */
    public boolean automationExists(final UUID id) throws FMEServerException {
        return execute(() -> db_.getAutomation(id).isPresent());
    }

    /**
     * Throws UNPROCESSABLE_REQUEST, with the id in the message, when the automation is enabled,
     * and NOT_FOUND through getAutomationHelper when it does not exist. Callers run it before
     * their first write.
     */
    private void ensureAutomationDisabled(UUID id) throws FMEServerException, SQLException {
        if (getAutomationHelper(id).getIsEnabled())
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationCannotEditEnabled,
                                                               id.toString()));
    }

    /**
     * Renames and retags only; the update time, the logs and the logging mode are left as they
     * are.
     */
    void updateAutomation(UUID id, String name, List<String> tags) throws FMEServerException {
        updateAutomation(id, name, tags, null, false, null);
    }

    /**
     * Sets the stored JSON prompt flag for the automation.
     */
    void updateHasJsonPrompt(UUID id, boolean hasJsonPrompt) throws FMEServerException {
        execute(() -> db_.updateAutomationHasJsonPrompt(id, hasJsonPrompt));
    }

    /**
     * Stores a new logging mode without touching other fields.
     */
    void updateAutomationLoggingMode(UUID id, FMEAutomationLoggingMode loggingMode) throws FMEServerException {
        execute(() -> db_.updateAutomationLoggingMode(id, loggingMode));
    }

    /**
     * Stamps the current time as the automation's update time.
     */
    void updateAutomationTime(UUID id) throws FMEServerException {
        execute(() -> db_.updateAutomationTime(id, new Date()));
    }

    /**
     * Import path: strips < and > from the name, stores the given update time, clears existing log
     * entries and sets the logging mode. Returns the name actually stored.
     */
    public String importUpdateAutomation(UUID id, String name, List<String> tags, Date updated, FMEAutomationLoggingMode loggingMode)
            throws FMEServerException {
        String newName = ensureValidImportedName(name);
        updateAutomation(id, newName, tags, updated, true, loggingMode);
        return newName;
    }

    /**
     * Optional parts are skipped when null: a null updated keeps the stored time and a null
     * loggingMode keeps the stored mode, while clearLog deletes all log entries. The display name
     * in the authorization records is refreshed on every call so it matches the new name.
     */
    private void updateAutomation(UUID id, String name, List<String> tags, Date updated, boolean clearLog, FMEAutomationLoggingMode loggingMode) throws FMEServerException {
        ensureValidName(name);
        ensureAutomationTagsValid(tags);
        execute(() -> {
            db_.updateAutomation(id, name, tags);
            if (updated != null) {
                db_.updateAutomationTime(id, updated);
            }
            if (clearLog) {
                db_.deleteAutomationLogEntries(id);
            }
            if (loggingMode != null) {
                db_.updateAutomationLoggingMode(id, loggingMode);
            }
            FMEAuthorizationHelper.updateDisplayName(db_, "Automations", id, name);
        });
    }

    /**
     * Sets the enabled flag only; commit and updateAutomationManualParameters refuse to run while
     * it is true.
     */
    void enableAutomation(final UUID id, final boolean enabled) throws FMEServerException {
        execute(() -> db_.enableAutomation(id, enabled));
    }

    /**
     * Returns whether the automation row was deleted, but the authorization resource and the log
     * entries for the id are removed either way.
     */
    public boolean removeAutomation(final UUID id) throws FMEServerException {
        return execute(() -> {
            boolean deleted = db_.removeAutomation(id);
            db_.removeApplicationResourceByName("Automations", id.toString());
            db_.deleteAutomationLogEntries(id);
            return deleted;
        });
    }

    /**
     * Returns the stored thumbnail text for the automation.
     */
    public String getThumbnail(final UUID id) throws FMEServerException {
        return execute(() -> db_.getAutomationThumbnail(id));
    }

    /**
     * Replaces the stored thumbnail text for the automation.
     */
    public void updateThumbnail(final UUID id, final String thumbnail) throws FMEServerException {
        execute(() -> db_.updateAutomationThumbnail(id, thumbnail));
    }

    /**
     * Removes every < and > character, so x<y> becomes xy; a name without them is returned as is.
     * A null name passes through because containsAny returns false for null.
     */
    private String ensureValidImportedName(String name) {
        if (StringUtils.containsAny(name, ">", "<"))
            name = name.replaceAll("[<>]", "");
        return name;
    }

    /**
     * Goes through automationExists, which makes its own execute call, so callers run this before
     * their own execute block.
     */
    private void ensureAutomationExists(UUID id) throws FMEServerException {
        if (!automationExists(id))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationNotFound));
    }

    /**
     * Rejects a name holding < or >; a null name passes because containsAny returns false for
     * null.
     */
    private void ensureValidName(String name) throws FMEServerException {
        if (StringUtils.containsAny(name, ">", "<"))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationNameInvalid, name));
    }

    /**
     * Checks each tag in order and stops at the first illegal one; an empty list passes.
     */
    private void ensureAutomationTagsValid(List<String> tags) throws FMEServerException {
        for (String tag : tags) {
            ensureAutomationTagValid(tag);
        }
    }

    private void ensureAutomationTagValid(String tag) throws FMEServerException {
        if (!FMEServerUtils.isLegalTagName(tag))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationTagNameInvalid, tag));
    }

    /**
     * Checks that the name is legal, then rejects an existing tag with CONFLICT before creating
     * the new one.
     */
    void createAutomationTag(String tag) throws FMEServerException {
        ensureAutomationTagValid(tag);
        execute(() -> {
            if (db_.hasAutomationTag(tag))
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                                             resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationTagNameExists, tag));
            db_.createAutomationTag(tag);
        });
    }

    /**
     * Returns every stored automation tag.
     */
    List<String> getAutomationTags() throws FMEServerException {
        return execute(db_::getAllAutomationTags);
    }

    /**
     * Deletes the named tag from the tag table.
     */
    void removeAutomationTag(String tag) throws FMEServerException {
        execute(() -> db_.removeAutomationTag(tag));
    }

    /**
     * Checks existence first, so a missing automation gives NOT_FOUND rather than an empty log.
     * The total count, where -1 means failure, is passed to the entry query and returned along
     * with the page.
     */
    IFMEAutomationLog getAutomationLog(
            UUID id, List<Severity> severities,
            String sortOrder, long offset, long limit
    ) throws FMEServerException {
        ensureAutomationExists(id);
        return execute(() -> {
            long totalCount = db_.getNumAutomationLogEntries(id, severities);
            if (totalCount == -1) {
                throw new FMEServerException(resBundle_.getMessage(IFMEServerInternalConstants.kResUnableGetNumAutomationLogEntries));
            }
            List<IFMEAutomationLogEntry> entries = db_.getAutomationLogEntries(
                    id, severities, sortOrder, offset, limit, totalCount);
            return new FMEAutomationLog(entries, totalCount);
        });
    }

    /**
     * Same as the overload above but limited to the entries of one event id, for both the count
     * and the page.
     */
    IFMEAutomationLog getAutomationLog(
            UUID id, UUID eventId, List<Severity> severities, String sortOrder, long offset, long limit
    ) throws FMEServerException {
        ensureAutomationExists(id);
        return execute(() -> {
            long totalCount = db_.getNumAutomationLogEntries(id, eventId, severities);
            if (totalCount == -1) {
                throw new FMEServerException(resBundle_.getMessage(IFMEServerInternalConstants.kResUnableGetNumAutomationLogEntries));
            }
            List<IFMEAutomationLogEntry> entries = db_.getAutomationLogEntries(
                    id, eventId, severities, sortOrder, offset, limit, totalCount);
            return new FMEAutomationLog(entries, totalCount);
        });
    }

    /**
     * Lists the event ids recorded in the automation's log.
     */
    List<IFMEAutomationEventId> getAutomationEventIds(UUID id) throws FMEServerException {
        return execute(() -> db_.getAutomationEventIds(id));
    }

    /**
     * Writes the filtered log to a timestamped file under temp/automations in the system shared
     * resource folder and returns its location and size. An automation with no matching entries is
     * refused with UNPROCESSABLE_REQUEST instead of producing an empty file. IO failures are
     * reported the same way, with the name and the error text.
     */
    IFMEAutomationLogFileInfo generateAutomationLogFile(
            UUID id, List<Severity> severities, String sortOrder
    ) throws FMEServerException {
        return execute(() -> {
            //get automation name
            String name = getAutomationHelper(id).getName();
            //check if log is empty to prevent unnecessary file generation
            long totalCount = db_.getNumAutomationLogEntries(id, severities);
            if (totalCount == 0) {
                String message = resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationLogFileEmpty, name);
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
            }
            //create temp log file
            String now = MessageLogger.getFileDateTimeStamp(new Date());
            // An automation named Daily/Load gives Daily_Load, then a dash, the timestamp and
            // .log; slashes and backslashes are replaced so the name cannot add folders.
            String fileName = toFileNameComponent(name) + "-" + now + ".log";
            String subPath = "/" + "temp/automations" + "/" + fileName;
            // Resolves the root of the system shared resource and appends the relative subPath;
            // the resource name and subPath are returned so the file can be fetched through that
            // resource.
            Path sharedResourcePath = FMESharedResourceClient.getSharedResourcePath("$(FME_SHAREDRESOURCE_SYSTEM)");
            Path path = Paths.get(sharedResourcePath + subPath);
            long timeStart = new Date().getTime();
            try (BufferedWriter writer = createLogWriter(path)) {
                // Entries are read in pages of 100: with 250 entries the offsets are 0, 100 and
                // 200, and the last page holds 50.
                long limit = 100;
                for (long offset = 0; offset < totalCount; offset += limit) {
                    List<String> lines = db_.getAutomationLogEntries(id, severities, sortOrder, offset, limit, totalCount)
                            .stream()
                            .map(this::format)
                            .collect(Collectors.toList());
                    //write this batch of entries to the log
                    IOUtils.writeLines(lines, null, writer);

                    long timeElapsed = (new Date().getTime()) - timeStart;
                    //if log generation hits the time limit
                    if (timeElapsed > (logDownloadLimitSeconds_ * 1000)) {
                        List<String> linesLogDownloadLimit = new ArrayList<>();
                        linesLogDownloadLimit.add(resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationLogDownloadLimit,
                                                                        logDownloadLimitSeconds_));
                        IOUtils.writeLines(linesLogDownloadLimit, null, writer);
                        break;
                    }
                }
                // Closed before measuring so buffered lines are flushed and Files.size reports the
                // full length; the later close from try-with-resources then has no further effect.
                writer.close();
                long size = Files.size(path);
                return new FMEAutomationLogFileInfo("FME_SHAREDRESOURCE_SYSTEM", subPath, fileName, size);
            } catch (IOException e) {
                String message = resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationLogFileError, name, e.getLocalizedMessage());
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
            }
        });
    }

    /**
     * True when a schedule task exists for this automation and node, both ids passed as strings.
     */
    boolean scheduleNodeExists(UUID automationId, UUID nodeId) throws FMEServerException {
        return execute(() -> db_.getScheduleTaskID(automationId.toString(), nodeId.toString()).isPresent());
    }

    /**
     * A webhook node counts as existing when its derived input topic exists.
     */
    boolean webhookNodeExists(UUID automationId, UUID nodeId) throws FMEServerException {
        return topicExists(AutomationAssemblerResources.getWebhookInputTopic(automationId, nodeId));
    }

    /**
     * A manual trigger counts as existing when the automation's derived manual input topic exists.
     */
    boolean manualNodeExists(UUID automationId) throws FMEServerException {
        return topicExists(AutomationAssemblerResources.getManualInputTopic(automationId));
    }

    /**
     * Creates any missing parent folders first so the file can be opened; newBufferedWriter
     * truncates a file already at the path.
     */
    private static BufferedWriter createLogWriter(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        return Files.newBufferedWriter(path);
    }

    /**
     * Replaces each forward slash or backslash with an underscore, so a\b/c gives a_b_c.
     */
    private static String toFileNameComponent(String name) {
        return name.replaceAll("[/\\\\]", "_");
    }

    /**
     * Produces one line per entry: the timestamp, then the severity upper-cased and left-aligned
     * in six characters, then the message, each separated by three spaces. A severity printing as
     * Warn becomes WARN plus two spaces of padding.
     */
    private String format(IFMEAutomationLogEntry entry) {
        return String.format(
                "%s   %-6s   %s",
                format_.getDateTime(entry.getTime()),
                StringUtils.upperCase(entry.getSeverity().toString()),
                entry.getMessage()
        );
    }

    /**
     * Severities with no stored count report 0, so an automation with no stats shows zero warnings
     * and zero errors.
     */
    IFMEAutomationLogStatus getAutomationLogStats(UUID id) throws FMEServerException {
        return execute(() -> {
            Map<IFMEAutomationLogEntry.Severity, Integer> entries = db_.getAutomationLogStats(id);
            int numWarnings = entries.getOrDefault(IFMEAutomationLogEntry.Severity.Warn, 0);
            int numErrors = entries.getOrDefault(IFMEAutomationLogEntry.Severity.Error, 0);
            return new FMEAutomationLogStatus(numWarnings, numErrors);
        });
    }

    /**
     * Deletes the stats row and inserts a fresh one, which returns the counts to their starting
     * values.
     */
    void resetAutomationLogStats(UUID id) throws FMEServerException {
        execute(() -> {
            db_.deleteAutomationLogStats(id);
            db_.insertAutomationLogStats(id);
        });
    }

    /**
     * Deletes all log entries of the automation.
     */
    void clearAutomationLog(UUID id) throws FMEServerException {
        execute(() -> db_.deleteAutomationLogEntries(id));
    }

    /**
     * Looks up the stored details of the webhook node. It requires authentication only when its
     * REQUIRES_AUTH parameter parses as true, ignoring case; a missing node or a missing parameter
     * gives false.
     */
    boolean webhookRequiresAuth(UUID id, UUID webhookId) throws FMEServerException {
        return execute(() -> {
            FMEServerDBAccess.AutomationObjectDetails object = db_.getAutomationObjectDetails(id, webhookId).get(webhookId);
            return object != null && Boolean.parseBoolean(object.parameters.get("REQUIRES_AUTH"));
        });
    }

    /**
     * Builds one metrics record for each row returned for the automation's nodes.
     */
    Collection<IFMEAutomationMetrics> getAutomationMetrics(UUID id) throws FMEServerException {
        return execute(() -> {
            List<IFMEAutomationMetrics> metrics = new ArrayList<>();
            try (ResultSet rs = db_.getAutomationMetrics(id)) {
                while (rs.next()) {
                    UUID nodeId = db_.getUuid(rs, 1);
                    long totalRuns = rs.getLong(5);
                    // Column 2 is the total elapsed time, 3 the total CPU time, 4 the total peak
                    // memory and 5 the run count. The averages use integer division; a node that
                    // has not run yet (enabling inserts its row with no runs) averages 0.
                    long runs = Math.max(totalRuns, 1);
                    // Totals of 1000 elapsed time, 400 CPU time and 4 runs give averages of 250
                    // and 100 and a CPU percentage of 40.0. The percentage is computed from the
                    // already truncated averages.
                    long avgElapsedTime = rs.getLong(2) / runs;
                    long avgCpuTime = rs.getLong(3) / runs;
                    // Avoids dividing by zero when a node has no recorded elapsed time; the
                    // percentage is then 0.0.
                    double avgCpuPct = avgElapsedTime > 0 ? ((double) avgCpuTime / avgElapsedTime * 100.0) : 0.0;
                    long avgPeakMemUsage = rs.getLong(4) / runs;
                    metrics.add(new FMEAutomationMetrics(
                            nodeId, totalRuns, avgElapsedTime, avgCpuTime, avgCpuPct, avgPeakMemUsage));
                }
            }
            return metrics;
        });
    }

    /**
     * Reads the nodes in a separate execute call before the reset. It then replaces all metric
     * rows with fresh ones for Workspace nodes only, so other node types get no metrics row.
     */
    void resetAutomationMetrics(UUID id) throws FMEServerException {
        Set<UUID> nodeIds = getNodes(id).stream()
                .filter(it -> it.getType().equals(NodeType.Workspace))
                .map(IFMEAutomationNode::getId)
                .collect(Collectors.toSet());
        execute(() -> {
            db_.deleteAutomationMetrics(id);
            for (UUID nodeId : nodeIds) {
                db_.insertAutomationMetrics(id, nodeId);
            }
        });
    }

    /**
     * Builds the message schema from the workspace's properties in the automation-routes category.
     * Each route becomes a group, and the group list keeps the order in which the properties were
     * returned.
     */
    SchemaProperties getWorkspaceMessageSchema(String repository, String workspace) throws FMEServerException {
        return execute(() -> {
            long repositoryId = db_.getRepositoryId(repository);
            long workspaceId = db_.getItemId(repositoryId, workspace);
            Collection<IFMEProperty> routes = db_.getItemPropsByIDCategory(workspaceId, "automation-routes");
            SchemaProperties schemaProperties = new SchemaProperties();
            routes.forEach(route -> setRouteProperties(schemaProperties, route));
            schemaProperties.setGroups(routes.stream().map(IFMEProperty::getName).collect(Collectors.toList()));
            return schemaProperties;
        });
    }

    /**
     * Parses the route value as JSON into descriptions and turns each into an attribute key
     * combined with the group name through FMENotificationManager.toRouteKey. It then registers
     * those attributes under the group, together with the descriptions.
     */
    private void setRouteProperties(SchemaProperties schemaProperties, IFMEProperty route) {
        String groupName = route.getName();
        List<String> descriptions = WorkspaceBuilder.fromJson(route.getValue());
        List<String> attributes = descriptions.stream()
                .map(key -> FMENotificationManager.toRouteKey(groupName, key))
                .collect(Collectors.toList());
        schemaProperties.setGroup(groupName, attributes);
        schemaProperties.setDescriptions(attributes, descriptions);
    }

    /**
     * Value key for a repository and workspace pair. equals and hashCode cover both fields and
     * accept nulls, so nodes naming the same pair share one entry in the sets and maps above.
     */
    private static class ReposWorkspace {
        final String repos;
        final String workspace;

        @Override public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ReposWorkspace that = (ReposWorkspace) object;
            return Objects.equals(repos, that.repos) && Objects.equals(workspace, that.workspace);
        }

        @Override public int hashCode() {
            return Objects.hash(repos, workspace);
        }

        ReposWorkspace(String repos, String workspace) {
            this.repos = repos;
            this.workspace = workspace;
        }
    }

    /**
     * Replaces all manual parameters of a disabled automation: existing rows are deleted, then
     * each parameter is inserted with its name, position and JSON. For a password parameter with a
     * non-blank defaultValue, the default is AES-encrypted in the JSON before it is stored, so the
     * plain value is not written.
     */
    public void updateAutomationManualParameters(UUID automationId, List<IFMEAutomationManualParameter> manualParameters) throws FMEServerException {
        execute(() -> {
            ensureAutomationDisabled(automationId);
            db_.deleteAutomationManualParameters(automationId);
            for (IFMEAutomationManualParameter key : manualParameters) {
                JSONObject json = key.getJson();
                if (key.getType().equals("password") && StringUtils.isNotBlank(json.optString("defaultValue"))) {
                    json.put("defaultValue", this.db_.getEncryptionKeys(keyAccessor_).aesEncrypt(json.getString("defaultValue")));
                }
                db_.insertAutomationManualParameter(automationId, key.getName(), key.getPosition(), json.toString());
            }
        });
    }

    /**
     * Parses each stored string as a JSON object only to check it, and returns the strings
     * unchanged. A single malformed entry fails the whole call with UNPROCESSABLE_REQUEST.
     */
    List<String> getAutomationManualParametersJsonById(UUID automationId) throws FMEServerException {
        return execute(() -> {
            try {
                List<String> json = db_.getAutomationManualParametersJsonById(automationId);
                json.stream().map(JSONObject::new).collect(Collectors.toList());
                return json;
            } catch (JSONException e) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST
                        , resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationCannotRetrieveManualParameters));
            }
        });
    }

    /**
     * Reads the name from column 1, the JSON definition from column 2 and the position from column
     * 3. One malformed JSON row fails the whole call rather than being skipped.
     */
    public List<IFMEAutomationManualParameter> getAutomationManualParametersById(UUID automationId) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getAutomationManualParametersById(automationId)) {
                List<IFMEAutomationManualParameter> keys = new ArrayList<>();
                while (rs.next()) {
                    try {
                        JSONObject json = new JSONObject(rs.getString(2));
                        keys.add(new FMEAutomationManualParameter(rs.getString(1), json, rs.getInt(3)));
                    } catch (JSONException e) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST
                                , resBundle_.getMessage(IFMEServerInternalConstants.kResAutomationCannotRetrieveManualParameters));
                    }
                }
                return keys;
            }
        });
    }

    /**
     * Counts the automation apps for the user that use this automation; a missing count row is an
     * error, and any count above zero means the automation is used.
     */
    boolean isUsedInAutomationApp(String username, UUID automationId) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getNumAutomationAppsWithAutomationId(username, automationId)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(IFMEServerInternalConstants.kResUnableGetNumberAutomationApps));
                }
                return rs.getLong(1) > 0;
            }
        });
    }

    /**
     * Filters the automation's workspace nodes through FMEServerUtils.distinctByAttributes, keyed
     * on their REPOSITORY and WORKSPACE parameters.
     */
    List<IFMEAutomationNode> getUniqueAutomationWorkspaceNodes(UUID automationId) throws FMEServerException {
        return getAutomationWorkspaceNodes(automationId).stream()
                .filter(FMEServerUtils.distinctByAttributes(
                        node-> node.getParameters().get("REPOSITORY"),
                        node-> node.getParameters().get("WORKSPACE")))
                .collect(Collectors.toList());
    }

    private List<IFMEAutomationNode> getAutomationWorkspaceNodes(UUID automationId) throws FMEServerException {
        return execute(()->db_.getAutomationCanvasWorkspaceNodesById(automationId));
    }

    /**
     * Creates the event count for this topic, node and port with a starting value of 0.
     */
    void insertAutomationEventCount(UUID automationId, String topicName, UUID nodeId, UUID portId) throws FMEServerException {
        execute(()-> db_.insertAutomationEventCount(automationId, topicName, nodeId, portId, 0));
    }

    /**
     * Removes every event count row of the automation.
     */
    void deleteAutomationEventCounts(UUID automationId) throws FMEServerException {
        execute(()-> db_.deleteAutomationEventCounts(automationId));
    }

    /**
     * True when the lookup by name returns at least one row.
     */
    boolean topicExists(final String name) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getTopicIDByName(name)) {
                return rs.next();
            }
        });
    }

    /**
     * Returns the total number of stored automations.
     */
    public long getAutomationTotalCount() throws FMEServerException {
        return execute(db_::getAutomationTotalCount);
    }

    /**
     * Returns node counts by type, passing limit to the query unchanged.
     */
    public List<IFMEAutomationNodeTypeCount> getAutomationNodeCounts(int limit) throws FMEServerException {
        return execute(()-> db_.getAutomationNodeCounts(limit));
    }
}
