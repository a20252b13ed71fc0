/*
 * Stores and reads automation data in the database for the web services layer: canvas nodes,
 * links, ports and globals; automation records and tags; log entries, log files, metrics and
 * workspace message schemas. Nearly every operation passes a lambda over db_ to the inherited
 * execute helper and casts the value it returns. commit is the one multi-step write: it refuses an
 * enabled automation, rewrites the canvas, then rebuilds the derived dependency rows and the
 * manual-trigger flag from the submitted nodes. generateAutomationLogFile reads log entries in
 * pages of 100 and writes them to a file under the configured log home. The class shares db_ and
 * resBundle_ from ManagerBase, keyAccessor_ for encryption keys and a static timestamp formatter.
 */
package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.automation.FMEAutomation;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLog;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLogFileInfo;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLogStatus;
import COM.elrolix.fmeserver.api.automation.FMEAutomationMetrics;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLog;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogFileInfo;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationMetrics;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.SchemaProperties;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.workspace.WorkspaceBuilder;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages the interface between the web services layer and the database with respect to automation functionality.
 */

public class AutomationManager extends ManagerBase {

    /**
     * Read only by commit, which uses it to fetch the encryption keys handed to the node update.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Static, so one formatter serves every instance; format uses it to render each log entry's
     * timestamp.
     */
    private static final SafeDateTimeFormatter format_ = SafeDateTimeFormatter.logFileFormatter();


    public AutomationManager(FMEServerDBConnectionPool database, MessageLogger messageLogger,
                             IFMEResourceBundle resourceBundle, IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(database, messageLogger, resourceBundle);
        keyAccessor_ = keyAccessor;
    }

    /**
     * returns a list of automation nodes for a specified automation
     * @param id the automation id
     * @return the list of retrieved automation nodes
     */
    public List<IFMEAutomationNode> getNodes(UUID id) throws FMEServerException {
        return (List<IFMEAutomationNode>) execute(() -> db_.getAutomationCanvasNodes(id));
    }

    /**
     * returns a list of automation links for a specified automation
     * @param id the automation id
     * @return the list of retrieved automation links
     */
    public List<IFMEAutomationLink> getLinks(UUID id) throws FMEServerException {
        return (List<IFMEAutomationLink>) execute(() -> db_.getAutomationCanvasLinks(id));
    }

    /**
     * returns the globals from an automation's canvas
     * @param id the automation id
     * @return the retrieved globals
     */
    public Map<String, String> getGlobals(UUID id) throws FMEServerException {
        return (Map<String, String>) execute(() -> db_.getAutomationCanvasGlobals(id));
    }

    /**
     * Returns the ports of a single node within the given automation's canvas.
     */
    List<IFMEAutomationPort> getPorts(UUID id, UUID nodeId) throws FMEServerException {
        return (List<IFMEAutomationPort>) execute(() -> db_.getAutomationCanvasPorts(id, nodeId));
    }

    /**
     * Replaces an automation's whole canvas. The enabled check comes first, so nothing is written
     * for a missing automation (NOT_FOUND) or an enabled one (UNPROCESSABLE_REQUEST). The derived
     * data is built from the nodes passed in, not read back from the database, so nodes must be
     * non-null.
     */
    public void commit(UUID id,
                       List<IFMEAutomationNode> nodes,
                       List<IFMEAutomationLink> links,
                       Map<String, String> globals) throws FMEServerException
    {
        execute(() -> {
            ensureAutomationDisabled(id);
            // Clears the stored node parameters, so the node update that follows starts from none.
            db_.removeAutomationCanvasNodeParameters(id);

            // The keys are fetched once per commit through keyAccessor_ and passed to the node
            // update.
            FMEEncryptionKeys encryptionKeys = db_.getEncryptionKeys(keyAccessor_);
            db_.updateAutomationCanvasNodes(id, nodes, encryptionKeys);
            db_.updateAutomationCanvasLinks(id, links);
            db_.updateAutomationCanvasGlobals(id, globals);

            // The nodes are grouped once and the same map is shared by the dependency and
            // manual-trigger updates.
            final Map<IFMEAutomationNode.NodeType, List<IFMEAutomationNode>> nodesByType = getNodesByType(nodes);
            updateDependenciesForAutomation(id, nodesByType);
            updateManualTriggerForAutomation(id, nodesByType);
        });
    }

    /**
     * The flag is true only if a Manual group exists, is non-empty and its first node is enabled.
     * Any later Manual nodes are ignored. For example, [Manual disabled, Manual enabled] yields
     * false.
     */
    private void updateManualTriggerForAutomation(UUID id, Map<IFMEAutomationNode.NodeType, List<IFMEAutomationNode>> nodesByType) throws SQLException {
        final boolean hasEnabledManualTrigger = Optional.ofNullable(nodesByType.get(IFMEAutomationNode.NodeType.Manual))
                .filter(list -> !list.isEmpty())
                .map(list -> list.get(0).getEnabled())
                .orElse(false);
        db_.updateAutomationHasManualTriggerById(id, hasEnabledManualTrigger);
    }

    /**
     * groupingBy creates keys only for the types present, so callers use get or getOrDefault. A
     * node whose type is null makes groupingBy throw NullPointerException.
     */
    private Map<IFMEAutomationNode.NodeType, List<IFMEAutomationNode>> getNodesByType(List<IFMEAutomationNode> nodes) {
        return nodes.stream().collect(Collectors.groupingBy(IFMEAutomationNode::getType));
    }

    /**
     * Deletes every dependency row for the automation, then inserts three kinds again: topics,
     * repository workspaces and shared resource paths. Each kind is collected into a Set first, so
     * two Topic nodes that both list the same topic produce one insert.
     */
    private void updateDependenciesForAutomation(UUID id, Map<IFMEAutomationNode.NodeType, List<IFMEAutomationNode>> nodesByType) throws SQLException {
        db_.deleteDependenciesForAutomation(id);

        final Set<String> topics = nodesByType.getOrDefault(IFMEAutomationNode.NodeType.Topic, Collections.emptyList()).stream()
                .flatMap(it -> getTopicNames(it).stream())
                .collect(Collectors.toSet());
        for (String topic : topics) {
            insertTopicDependency(id, topic);
        }

        // ReposWorkspace defines equals and hashCode, so nodes naming the same repository and
        // workspace pair collapse to one entry.
        final Set<ReposWorkspace> reposWorkspaces = nodesByType.getOrDefault(IFMEAutomationNode.NodeType.Workspace, Collections.emptyList()).stream()
                .map(AutomationManager::getReposWorkspace)
                .collect(Collectors.toSet());
        for (ReposWorkspace reposWorkspace : reposWorkspaces) {
            insertWorkspaceDependency(id, reposWorkspace);
        }

        // Only Trigger and Sender nodes are scanned for shared resource path values.
        final Set<String> sharedResourcePaths = Stream.concat(
                nodesByType.getOrDefault(IFMEAutomationNode.NodeType.Trigger, Collections.emptyList()).stream(),
                nodesByType.getOrDefault(IFMEAutomationNode.NodeType.Sender, Collections.emptyList()).stream()
        ).flatMap(it -> getSharedResourcePath(it).stream()).collect(Collectors.toSet());
        for (String sharedResourcePath : sharedResourcePaths) {
            insertSharedResourceDependency(id, sharedResourcePath);
        }
    }

    /**
     * The "topic" parameter holds a JSON array of names. A missing value gives an empty list, and
     * a value that is not a valid array is swallowed the same way, so it records no topic
     * dependency instead of failing the commit.
     */
    private static List<String> getTopicNames(IFMEAutomationNode topicNode) {
        try {
            final String topics = topicNode.getParameters().get("topic");
            return topics == null
                    ? Collections.emptyList()
                    : JsonHelper.toStringList(new JSONArray(topics));
        } catch (JSONException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Either parameter may be absent, in which case null is carried into the repository and item
     * lookups.
     */
    private static ReposWorkspace getReposWorkspace(IFMEAutomationNode workspaceNode) {
        final Map<String, String> params = workspaceNode.getParameters();
        return new ReposWorkspace(params.get("REPOSITORY"), params.get("WORKSPACE"));
    }

    /**
     * Keeps every parameter value, whole, that begins with "$(". For example, "$(X)/in.csv" is
     * kept, but "data/$(X)" is not, because the marker must come first. Null values are skipped.
     */
    private static List<String> getSharedResourcePath(IFMEAutomationNode node) {
        final List<String> sharedResourcePaths = new ArrayList<>();
        final Map<String, String> parameters = node.getParameters();
        for (String value: parameters.values()) {
            if (value != null && value.startsWith("$(")) {
                sharedResourcePaths.add(value);
            }
        }
        return sharedResourcePaths;
    }

    /**
     * Takes the topic id from column 1 and the owner from column 6 of the first matching row. An
     * unknown topic inserts nothing. A topic owned by the internal super user account is not
     * recorded as a dependency.
     */
    private void insertTopicDependency(UUID automationId, String topicName) throws SQLException {
        try (final ResultSet rs = db_.getTopicByName(topicName)) {
            if (rs.next()) {
                final long topicId = rs.getLong(1);
                final UUID ownerID = db_.getUuid(rs, 6);
                if (!ownerID.equals(IFMEInternalSecurityConstants.kFMEInternalSuperUserAccountID)) {
                    db_.insertDependencyForAutomation(automationId, "TOPIC", String.valueOf(topicId));
                }
            }
        }
    }

    /**
     * Inserts only when both the repository id and the item id pass isValidId. The item lookup
     * still runs when the repository id is invalid.
     */
    private void insertWorkspaceDependency(UUID automationId, ReposWorkspace reposWorkspace) throws SQLException {
        final long repositoryId = db_.getRepositoryId(reposWorkspace.repos);
        final long itemId = db_.getItemId(repositoryId, reposWorkspace.workspace);
        if (FMEServerDBUtils.isValidId(repositoryId) && FMEServerDBUtils.isValidId(itemId)) {
            db_.insertDependencyForAutomation(automationId, "WORKSPACE", String.valueOf(itemId));
        }
    }

    /**
     * Stored as the raw path string, with no lookup or validation.
     */
    private void insertSharedResourceDependency(UUID automationId, String sharedResourcePath) throws SQLException {
        db_.insertDependencyForAutomation(automationId, "SHAREDRESOURCEPATH", sharedResourcePath);
    }

    /**
     * Gets a random id, uses one timestamp for both created and updated, and keeps any log
     * entries.
     */
    IFMEAutomation createAutomation(String name, List<String> tags, IFMEIdentity identity) throws FMEServerException {
        final Date now = new Date();
        return createAutomation(UUID.randomUUID(), name, tags, identity.getId(), identity.getUserName(), now, now, false);
    }

    /**
     * Imported automations keep their existing ids and dates; any existing log entries are cleared
     */
    public void importCreateAutomation(UUID id, String name, List<String> tags, UUID owner, String ownerName, Date created, Date updated) throws FMEServerException {
        createAutomation(id, name, tags, owner, ownerName, created, updated, true);
    }

    /**
     * Tags are validated before execute, so a bad tag throws before any database work. The tags
     * list must be non-null because it is iterated. Every new automation starts disabled with no
     * manual trigger. When clearLogs is set, log entries already stored under this id are deleted.
     * Security permissions are registered under the "Automations" resource with the given owner.
     */
    public IFMEAutomation createAutomation(UUID id, String name, List<String> tags, UUID owner, String ownerName, Date created, Date updated, boolean clearLogs) throws FMEServerException {
        ensureAutomationTagsValid(tags);
        return (IFMEAutomation) execute(() -> {
            boolean hasManualTrigger = false;
            boolean enabled = false; // assume that the automation is disabled

            IFMEAutomation automation = new FMEAutomation(
                    id, name, tags, created, updated, enabled, owner, ownerName, hasManualTrigger);
            db_.addAutomation(automation);
            if (clearLogs) {
                db_.deleteAutomationLogEntries(id);
            }

            FMEAuthorizationHelper.addSecurityPermissions(db_, "Automations", id, name, owner);
            return automation;
        });
    }

    public List<IFMEAutomation> getAutomations(String userName)
            throws FMEServerException
    {
        // Passing null as the tag together with the All filters lists every automation visible to
        // the user.
        return getAutomations(userName, null, IFMEAutomationManager.OwnershipFilter.All, IFMEAutomationManager.RunningFilter.All);
    }

    @SuppressWarnings("unchecked")
    List<IFMEAutomation> getAutomations(String userName, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running)
            throws FMEServerException
    {
        // Counts the matching automations first, then fetches from offset 0 with that count as the
        // limit, which returns the whole result in one page.
        return (List<IFMEAutomation>) execute(() -> {
                        long offset = 0;
                        long limit = db_.getNumAutomations(userName, tag, ownership, running);
                        return db_.getAutomations(userName, offset, limit, tag, ownership, running);
                     });
    }

    List<IFMEAutomation> getAutomations(String userName, long offset, long limit, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running)
            throws FMEServerException
    {
        return (List<IFMEAutomation>) execute(() -> db_.getAutomations(userName, offset, limit, tag, ownership, running));
    }

    long getNumAutomations(String userName, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running) throws FMEServerException {
        return (long) execute(() -> {
            long count = db_.getNumAutomations(userName, tag, ownership, running);
            // The database signals a failed count with -1, which is turned into an exception here.
            if (count == -1) {
                throw new FMEServerException(resBundle_.getMessage(410124));
            }
            return count;
        });
    }

    public IFMEAutomation getAutomation(final UUID id) throws FMEServerException {
        return (IFMEAutomation) execute(() -> getAutomationHelper(id));
    }

    /**
     * Unwraps the Optional and throws NOT_FOUND when it is empty. Other methods call this inside
     * their own execute lambdas to load the automation or to confirm it exists.
     */
    private IFMEAutomation getAutomationHelper(UUID id) throws FMEServerException, SQLException {
        Optional<IFMEAutomation> automation = db_.getAutomation(id);
        if (!automation.isPresent()) {
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(410103));
        }
        return automation.get();
    }

    public boolean automationExists(UUID id) throws FMEServerException {
        // A missing automation yields false rather than an exception.
        return (boolean) execute(() -> db_.getAutomation(id).isPresent());
    }

    /**
     * Loads the automation, so a missing id fails with NOT_FOUND before the enabled test. An
     * enabled automation fails with UNPROCESSABLE_REQUEST, and the id goes into the message.
     */
    private void ensureAutomationDisabled(UUID id) throws FMEServerException, SQLException {
        IFMEAutomation automation = getAutomationHelper(id);
        if (automation.getIsEnabled()) {
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(410111, id.toString())
            );
        }
    }

    void updateAutomation(UUID id, String name, List<String> tags) throws FMEServerException {
        // A null date writes no explicit update time, and false keeps the log.
        updateAutomation(id, name, tags, null, false);
    }

    void updateAutomationTime(UUID id) throws FMEServerException {
        // Stamps the current time as the automation's updated date.
        execute(() -> db_.updateAutomationTime(id, new Date()));
    }

    /**
     * Import path: applies the supplied updated date and clears the log.
     */
    public void importUpdateAutomation(UUID id, String name, List<String> tags, Date updated) throws FMEServerException {
        updateAutomation(id, name, tags, updated, true);
    }

    /**
     * In order, it writes the name and tags, writes the date only if one is given, clears the log
     * only on request, then updates the display name held in the authorization records.
     */
    private void updateAutomation(UUID id, String name, List<String> tags, Date updated, boolean clearLog) throws FMEServerException {
        ensureAutomationTagsValid(tags);
        execute(() -> {
            db_.updateAutomation(id, name, tags);
            if (updated != null) {
                db_.updateAutomationTime(id, updated);
            }
            if (clearLog) {
                db_.deleteAutomationLogEntries(id);
            }
            FMEAuthorizationHelper.updateDisplayName(db_, "Automations", id, name);
        });
    }

    void enableAutomation(UUID id, boolean enabled) throws FMEServerException {
        execute(() -> db_.enableAutomation(id, enabled));
    }

    /**
     * Returns the result of deleting the automation row. The "Automations" resource and the log
     * entries are removed in either case.
     */
    public boolean removeAutomation(UUID id) throws FMEServerException {
        return (boolean) execute(() -> {
            final boolean deleted = db_.removeAutomation(id);
            db_.removeApplicationResourceByName("Automations", id.toString());
            db_.deleteAutomationLogEntries(id);
            return deleted;
        });
    }

    public String getThumbnail(UUID id) throws FMEServerException {
        return (String) execute(() -> db_.getAutomationThumbnail(id));
    }

    public void updateThumbnail(UUID id, String thumbnail) throws FMEServerException {
        execute(() -> db_.updateAutomationThumbnail(id, thumbnail));
    }

    /**
     * The first invalid tag throws, and an empty list passes.
     */
    private void ensureAutomationTagsValid(List<String> tags) throws FMEServerException {
        for (String tag : tags) {
            ensureAutomationTagValid(tag);
        }
    }

    private void ensureAutomationTagValid(String tag) throws FMEServerException {
        // Rejects null, empty or whitespace-only tags and any tag containing "/" or "\". For
        // example, " " and "a/b" both fail, while "a-b" passes.
        if (StringUtils.isBlank(tag) || StringUtils.containsAny(tag, "/\\")) {
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(410126, tag)
            );
        }
    }

    /**
     * The format check runs outside execute. A tag that already exists fails with CONFLICT before
     * anything is created.
     */
    void createAutomationTag(String tag) throws FMEServerException {
        ensureAutomationTagValid(tag);
        execute(() -> {
            if (db_.hasAutomationTag(tag)) {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(410125, tag)
                );
            }
            db_.createAutomationTag(tag);
        });
    }

    List<String> getAutomationTags() throws FMEServerException {
        return (List<String>)execute(db_::getAllAutomationTags);
    }

    void removeAutomationTag(String tag) throws FMEServerException {
        execute(() -> db_.removeAutomationTag(tag));
    }

    /**
     * With sinceEnable, the automation's updated date bounds both the count and the fetch;
     * otherwise null is passed. A count of -1 means failure. The total is passed on to the entry
     * query and returned with the page of entries.
     */
    IFMEAutomationLog getAutomationLog(UUID id, List<IFMEAutomationLogEntry.Severity> severities, String sortOrder, long offset, long limit, boolean sinceEnable) throws FMEServerException {
        return (IFMEAutomationLog) execute(() -> {
            final Date updated = sinceEnable
                    ? getAutomationHelper(id).getDateUpdated()
                    : null;
            long totalCount = db_.getNumAutomationLogEntries(id, severities, updated);
            if (totalCount == -1) {
                throw new FMEServerException(resBundle_.getMessage(410133));
            }
            List<IFMEAutomationLogEntry> entries = db_.getAutomationLogEntries(id, severities, sortOrder, offset, limit, totalCount, updated);
            return new FMEAutomationLog(entries, totalCount);
        });
    }

    /**
     * Same as the overload above, but the count and the fetch are narrowed to one event id.
     */
    IFMEAutomationLog getAutomationLog(UUID id, UUID eventId, List<IFMEAutomationLogEntry.Severity> severities, String sortOrder, long offset, long limit, boolean sinceEnable) throws FMEServerException {
        return (IFMEAutomationLog) execute(() -> {
            Date updated = sinceEnable
                    ? getAutomationHelper(id).getDateUpdated()
                    : null;
            long totalCount = db_.getNumAutomationLogEntries(id, eventId, severities, updated);
            if (totalCount == -1) {
                throw new FMEServerException(resBundle_.getMessage(410133));
            }
            List<IFMEAutomationLogEntry> entries = db_.getAutomationLogEntries(id, eventId, severities, sortOrder, offset, limit, totalCount, updated);
            return new FMEAutomationLog(entries, totalCount);
        });
    }

    List<IFMEAutomationEventId> getAutomationEventIds(UUID id) throws FMEServerException {
        return (List<IFMEAutomationEventId>) execute(() -> db_.getAutomationEventIds(id));
    }

    /**
     * Writes the automation's entire log to a file and returns its location and size. An
     * automation with no entries fails with UNPROCESSABLE_REQUEST before any file is created. Any
     * IOException is reported the same way, with the automation name and the error text.
     */
    IFMEAutomationLogFileInfo generateAutomationLogFile(UUID id) throws FMEServerException {
        return (IFMEAutomationLogFileInfo) execute(() -> {
            final String name = getAutomationHelper(id).getName();
            final long totalCount = db_.getNumAutomationLogEntries(id);
            if (totalCount == 0) {
                final String message = resBundle_.getMessage(410131, name);
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
            }
            final String now = MessageLogger.getFileDateTimeStamp(new Date());
            // Both "/" and "\" become "_", so a name such as "a/b" yields "a_b-<stamp>.log" and
            // stays a single file under the automations folder.
            final String fileName = StringUtils.replaceChars(name, "/\\", "__") + "-" + now + ".log";
            final String subPath = "/core/current/automations/" + fileName;
            // subPath begins with "/", yet Paths.get still joins it as a child of logHome; the
            // returned info carries only the relative subPath.
            final Path path = Paths.get(Configuration.configuration().logHome(), subPath);
            try (BufferedWriter writer = createLogWriter(path)) {
                // Entries are read in pages of 100; 250 entries take three queries, at offsets 0,
                // 100 and 200.
                final long limit = 100;
                for (long offset = 0; offset < totalCount; offset += limit) {
                    List<String> lines = db_.getAutomationLogEntries(id, offset, limit).stream()
                            .map(AutomationManager::format)
                            .collect(Collectors.toList());
                    // A null line ending makes IOUtils use the platform line separator.
                    IOUtils.writeLines(lines, null, writer);
                }
                // The writer is closed before Files.size, so its buffer is flushed and the size
                // covers the whole file. Closing it again when the try block ends has no further
                // effect.
                writer.close();
                final long size = Files.size(path);
                return new FMEAutomationLogFileInfo("FME_SHAREDRESOURCE_LOG", subPath, fileName, size);
            } catch (IOException e) {
                final String message = resBundle_.getMessage(410132, name, e.getLocalizedMessage());
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
            }
        });
    }

    boolean scheduleNodeExists(UUID automationId, UUID nodeId) throws FMEServerException {
        // A task id of -1 means no schedule task exists for this automation and node pair.
        return (boolean)execute(() -> db_.getScheduleTaskID(automationId.toString(), nodeId.toString()) != -1);
    }

    /**
     * The webhook node exists when a topic with the name built for this automation and node
     * exists.
     */
    boolean webhookNodeExists(UUID automationId, UUID nodeId) throws FMEServerException {
        return (boolean)execute(() -> {
            try (ResultSet rs = db_.getTopicIDByName(AutomationAssemblerResources.getWebhookInputTopic(automationId, nodeId))) {
                return rs.next();
            }
        });
    }

    /**
     * Checked per automation, because the manual input topic name takes no node id.
     */
    boolean manualNodeExists(UUID automationId) throws FMEServerException {
        return (boolean)execute(() -> {
            try (ResultSet rs = db_.getTopicIDByName(AutomationAssemblerResources.getManualInputTopic(automationId))) {
                return rs.next();
            }
        });
    }

    /**
     * Creates any missing parent directories. newBufferedWriter with default options creates the
     * file or truncates an existing one.
     */
    private static BufferedWriter createLogWriter(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        return Files.newBufferedWriter(path);
    }

    /**
     * Produces the timestamp, three spaces, the upper-cased severity left-aligned in a width of 6,
     * three spaces, then the message. For example, Warn becomes "WARN  ". A longer severity is not
     * cut short.
     */
    private static String format(IFMEAutomationLogEntry entry) {
        return String.format("%s   %-6s   %s",
                format_.getDateTime(entry.getTime()),
                StringUtils.upperCase(entry.getSeverity().toString()),
                entry.getMessage());
    }

    /**
     * Counts only the entries since the automation's updated date. A severity with no entries
     * counts as zero.
     */
    IFMEAutomationLogStatus getNumLogEntriesByType(UUID id) throws FMEServerException {
        return (IFMEAutomationLogStatus) execute(() -> {
            Date updated = getAutomationHelper(id).getDateUpdated();
            Map<IFMEAutomationLogEntry.Severity, Integer> entries = db_.getNumAutomationLogEntriesByType(id, updated);
            int numInform = entries.getOrDefault(IFMEAutomationLogEntry.Severity.Inform, 0);
            int numWarnings = entries.getOrDefault(IFMEAutomationLogEntry.Severity.Warn, 0);
            int numErrors = entries.getOrDefault(IFMEAutomationLogEntry.Severity.Error, 0);
            return new FMEAutomationLogStatus(numInform, numWarnings, numErrors);
        });
    }

    void clearAutomationLog(UUID id) throws FMEServerException {
        execute(() -> db_.deleteAutomationLogEntries(id));
    }

    /**
     * Each row holds the node id in column 1, the summed elapsed time, CPU time and peak memory in
     * columns 2 to 4, and the run count in column 5. Averages use integer division. For example,
     * elapsed 1000, CPU 250 and 4 runs give averages of 250 and 62, and a CPU percentage of 62 /
     * 250 * 100 = 24.8.
     */
    Collection<IFMEAutomationMetrics> getAutomationMetrics(UUID id) throws FMEServerException {
        return (Collection<IFMEAutomationMetrics>) execute(() -> {
            List<IFMEAutomationMetrics> metrics = new ArrayList<>();
            try (ResultSet rs = db_.getAutomationMetrics(id)) {
                while (rs.next()) {
                    UUID nodeId = db_.getUuid(rs, 1);
                    long totalRuns = rs.getLong(5);
                    long avgElapsedTime = rs.getLong(2) / totalRuns;
                    long avgCpuTime = rs.getLong(3) / totalRuns;
                    // Zero average elapsed time reports 0.0 percent instead of dividing by zero.
                    double avgCpuPct = avgElapsedTime > 0 ? (double) avgCpuTime / avgElapsedTime * 100 : 0.0;
                    long avgPeakMemUsage = rs.getLong(4) / totalRuns;
                    metrics.add(new FMEAutomationMetrics(nodeId, totalRuns, avgElapsedTime, avgCpuTime, avgCpuPct, avgPeakMemUsage));
                }
            }
            return metrics;
        });
    }

    void resetAutomationMetrics(UUID id) throws FMEServerException {
        // The Workspace node ids are read through getNodes in a separate execute call, before the
        // metrics are deleted.
        Set<UUID> nodeIds = this.getNodes(id).stream()
                .filter(it -> it.getType().equals(IFMEAutomationNode.NodeType.Workspace))
                .map(IFMEAutomationNode::getId)
                .collect(Collectors.toSet());

        // Clears the automation's metrics and adds a fresh row for each Workspace node.
        execute(() -> {
            db_.deleteAutomationMetrics(id);
            for (UUID nodeId: nodeIds) {
                db_.insertAutomationMetrics(id, nodeId);
            }
        });
    }

    /**
     * Finds the workspace item in the repository and reads its "automation-routes" properties.
     * Each route's name becomes a group, and the group list follows the order of the routes
     * collection.
     */
    SchemaProperties getWorkspaceMessageSchema(String repository, String workspace) throws FMEServerException {
        return (SchemaProperties)execute(() -> {
            long repositoryId = db_.getRepositoryId(repository);
            long workspaceId = db_.getItemId(repositoryId, workspace);
            Collection<IFMEProperty> routes = db_.getItemPropsByIDCategory(workspaceId, "automation-routes");
            SchemaProperties schemaProperties = new SchemaProperties();
            routes.forEach(route -> setRouteProperties(schemaProperties, route));
            schemaProperties.setGroups(routes.stream()
                    .map(IFMEProperty::getName)
                    .collect(Collectors.toList()));
            return schemaProperties;
        });
    }

    /**
     * The route value is parsed into descriptions, and each description is turned into a key
     * prefixed with the group name. Keys and descriptions are parallel lists in the same order.
     */
    private void setRouteProperties(SchemaProperties schemaProperties, IFMEProperty route) {
        String groupName = route.getName();
        List<String> descriptions = WorkspaceBuilder.fromJson(route.getValue());
        List<String> keys = descriptions.stream()
                .map(key -> FMENotificationManager.toRouteKey(groupName, key))
                .collect(Collectors.toList());
        schemaProperties.setGroup(groupName, keys);
        schemaProperties.setDescriptions(keys, descriptions);
    }

    /**
     * Value key that lets commit drop duplicate workspace dependencies in a Set. Equality and the
     * hash cover both fields and accept nulls through Objects.
     */
    private static class ReposWorkspace {

        final String repos;
        final String workspace;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final ReposWorkspace that = (ReposWorkspace)o;
            return Objects.equals(repos, that.repos) &&
                    Objects.equals(workspace, that.workspace);
        }

        @Override
        public int hashCode() {
            return Objects.hash(repos, workspace);
        }

        ReposWorkspace(String repos, String workspace) {
            this.repos = repos;
            this.workspace = workspace;
        }
    }
}
