package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.FMEAutomation;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.FMERetryPolicy;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.IFMERetryPolicy;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.security.FMEEncryption;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class FMEServerDBAccess implements IFMEServerDBConstants
{
    private FMEServerDBConnection fmeDBConnection_ = null;

    public List<IFMEAutomationPort> getAutomationCanvasPorts(UUID id, UUID nodeId) throws SQLException {
        PreparedStatement s = getClearStatement("getAutomationCanvasNodePortsByNodeId");
        setUuid(s, 1, id);
        setUuid(s, 2, nodeId);
        try (ResultSet results = s.executeQuery()) {
            List<IFMEAutomationPort> ports = new ArrayList<>();
            while (results.next()) {
                UUID portId = getUuid(results, 1);
                String name = results.getString(2);
                ports.add(new FMEAutomationPort(portId, name));
            }

            return ports;
        }
    }

    private static final class AutomationObjectDetails {
        Map<String, String> parameters = new HashMap<>();
        List<String> encrypted = new ArrayList<>();
        Map<String, String> properties = new HashMap<>();
        Map<String, String> retryPolicy = new HashMap<>();

        /**
         * Type codes match the integer stored with each parameter row: 0 is parameters, 1 is
         * properties, 2 is the retry policy. insertCanvasNodeParameters loops over exactly 0..2,
         * so a new code needs both places changed. Any other stored value aborts the whole read.
         */
        Map<String, String> getPropertyMap(int type) {
            switch (type) {
                case 0:
                    return parameters;
                case 1:
                    return properties;
                case 2:
                    return retryPolicy;
                default:
                    throw new IllegalArgumentException("Unexpected automation parameter type: " + type);
            }
        }
    }

    private Map<UUID, AutomationObjectDetails> getObjectDetails(UUID automationId) throws SQLException {
        PreparedStatement s = getClearStatement("getAutomationCanvasParametersById");
        setUuid(s, 1, automationId);
        try (ResultSet results = s.executeQuery()) {
            Map<UUID, AutomationObjectDetails> idToDetails = new HashMap<>();
            while (results.next()) {
                UUID id = getUuid(results, 1);
                String name = results.getString(2);
                // A NULL value is kept as an empty string, so the name still appears in the map.
                String value = StringUtils.defaultString(results.getString(3));
                boolean isEncrypted = results.getBoolean(4);
                int type = results.getInt(5);

                AutomationObjectDetails details = idToDetails.computeIfAbsent(id, k -> new AutomationObjectDetails());
                details.getPropertyMap(type).put(name, value);

                // Names are recorded as encrypted whatever their type, but on insert only type 0
                // entries are ever flagged encrypted.
                if (isEncrypted) {
                    details.encrypted.add(name);
                }
            }

            return idToDetails;
        }
    }

    public List<IFMEAutomationNode> getAutomationCanvasNodes(UUID id) throws SQLException {
        Map<UUID, Map<UUID, String>> nodeIdToPorts = getNodePorts(id);
        Map<UUID, AutomationObjectDetails> idToDetails = getObjectDetails(id);

        PreparedStatement s = getClearStatement("getAutomationCanvasNodesById");
        setUuid(s, 1, id);
        try (ResultSet results = s.executeQuery()) {
            List<IFMEAutomationNode> nodes = new ArrayList<>();
            while (results.next()) {
                UUID nodeId = getUuid(results, 1);
                String name = results.getString(2);
                String description = results.getString(3);
                IFMEAutomationNode.NodeType type = IFMEAutomationNode.NodeType.valueOf(results.getString(4));
                double x = results.getDouble(5);
                double y = results.getDouble(6);
                boolean enabled = results.getBoolean(7);

                // Port event keys share the per-object details map with nodes, keyed by the port's
                // own id. They are read from the parameters map only.
                List<IFMEAutomationPort> ports = getAutomationCanvasPorts(nodeIdToPorts.get(nodeId), idToDetails);
                Map<String, String> parameters = null;
                List<String> encrypted = null;
                Map<String, String> properties = null;
                IFMERetryPolicy retryPolicy = null;
                // A node with no parameter rows gets null parameters, encrypted names, properties
                // and retry policy, not empty collections.
                AutomationObjectDetails details = idToDetails.get(nodeId);

                if (details != null) {
                    parameters = details.parameters;
                    encrypted = details.encrypted;
                    properties = details.properties;
                    // An empty Optional from the retry-policy factory leaves the node with no
                    // retry policy.
                    retryPolicy = FMERetryPolicy.create(details.retryPolicy).orElse(null);
                }

                nodes.add(new FMEAutomationNode(nodeId, name, description, type, x, y, enabled, ports, parameters, encrypted, properties, retryPolicy));
            }

            return nodes;
        }
    }

    private static List<IFMEAutomationPort> getAutomationCanvasPorts(Map<UUID, String> ports, Map<UUID, AutomationObjectDetails> idToDetails) {
        // A node with no port entries gets an empty list.
        if (ports == null)
            return Collections.emptyList();

        return ports.entrySet().stream().map(it -> {
            UUID id = it.getKey();
            String name = it.getValue();

            AutomationObjectDetails details = idToDetails.get(id);
            Map<String, String> keys = details == null ? Collections.emptyMap() : details.parameters;
            return new FMEAutomationPort(id, name, keys);
        }).collect(Collectors.toList());
    }

    public List<IFMEAutomationLink> getAutomationCanvasLinks(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("getAutomationCanvasLinksById");
        setUuid(s, 1, id);

        try (ResultSet results = s.executeQuery()) {
            List<IFMEAutomationLink> links = new ArrayList<>();

            while (results.next()) {
                UUID linkId = getUuid(results, 1);
                UUID fromId = getUuid(results, 2);
                UUID toId = getUuid(results, 3);
                links.add(new FMEAutomationLink(linkId, fromId, toId));
            }

            return links;
        }
    }

    public Map<String, String> getAutomationCanvasGlobals(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("getAutomationCanvasGlobalsById");
        setUuid(s, 1, id);

        try (ResultSet results = s.executeQuery()) {
            Map<String, String> globals = new HashMap<>();

            while (results.next()) {
                String key = results.getString(1);
                String value = results.getString(2);
                globals.put(key, value);
            }

            return globals;
        }
    }

    /**
     * Existing nodes are deleted before the new set is inserted, so the list replaces the stored
     * one. Parameter rows are not deleted here; removeAutomationCanvasNodeParameters does that
     * separately.
     */
    public void updateAutomationCanvasNodes(UUID id, List<IFMEAutomationNode> nodes, FMEEncryptionKeys encryptionKeys) throws SQLException, FMEServerException {
        PreparedStatement s = getClearStatement("deleteAutomationCanvasNodesById");
        setUuid(s, 1, id);
        s.executeUpdate();

        for (IFMEAutomationNode node : nodes) {
            PreparedStatement s2 = getClearStatement("insertAutomationCanvasNode");
            setUuid(s2, 1, id);
            setUuid(s2, 2, node.getId());
            s2.setString(3, node.getName());
            s2.setString(4, node.getDescription());
            s2.setString(5, node.getType().toString());
            s2.setDouble(6, node.getX());
            s2.setDouble(7, node.getY());
            s2.setBoolean(8, node.getEnabled());
            s2.executeUpdate();

            for (IFMEAutomationPort port : node.getPorts()) {
                PreparedStatement s3 = getClearStatement("insertAutomationCanvasNodePorts");
                setUuid(s3, 1, id);
                setUuid(s3, 2, node.getId());
                setUuid(s3,3, port.getId());
                s3.setString(4, port.getName());
                s3.executeUpdate();

                // Port event keys are written as type 0 parameters and are never flagged
                // encrypted.
                for (Map.Entry<String, String> entry : port.getEventKeys().entrySet())
                    insertCanvasPortParameter(id, port.getId(), entry.getKey(), entry.getValue());
            }

            AutomationObjectDetails details = new AutomationObjectDetails();
            details.parameters.putAll(node.getParameters());
            details.encrypted.addAll(node.getEncrypted());
            details.properties.putAll(node.getProperties());
            // The retry policy is flattened to its map form and stored as type 2 rows, which is
            // what getAutomationCanvasNodes hands back to FMERetryPolicy.create.
            node.getRetryPolicy().ifPresent(retryPolicy -> details.retryPolicy.putAll(retryPolicy.toMap()));

            insertCanvasNodeParameters(id, node, details, encryptionKeys);
        }
    }

    public void removeAutomationCanvasNodeParameters(UUID id) throws SQLException {
        PreparedStatement s = getClearStatement("deleteAutomationCanvasParameters");
        setUuid(s, 1, id);
        s.executeUpdate();
    }

    private void insertCanvasPortParameter(UUID id, UUID portId, String key, String value) throws SQLException {
        insertCanvasParameterHelper(id, portId, key, value, false, 0);
    }

    private void insertCanvasNodeParameters(UUID id, IFMEAutomationNode node, AutomationObjectDetails details, FMEEncryptionKeys encryptionKeys) throws FMEServerException, SQLException {
        for (int type = 0; type < 3; type++) {
            Map<String, String> map = details.getPropertyMap(type);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Only type 0 entries named in the encrypted list are encrypted. Properties and
                // retry-policy values are always stored as given.
                boolean encrypted = type == 0 && details.encrypted.contains(entry.getKey());
                String value = encrypted ? getEncryptedValue(node, entry.getValue(), encryptionKeys) : entry.getValue();
                insertCanvasParameterHelper(id, node.getId(), entry.getKey(), value, encrypted, type);
            }
        }
    }

    private void insertCanvasParameterHelper(UUID id, UUID objectId, String key, String value, boolean isEncrypted, int type) throws SQLException {
        PreparedStatement s = getClearStatement("insertAutomationCanvasParameters");
        setUuid(s, 1, id);
        setUuid(s, 2, objectId);
        s.setString(3, key);
        s.setString(4, value);
        s.setBoolean(5, isEncrypted);
        s.setInt(6, type);
        s.executeUpdate();
    }

    private static String getEncryptedValue(IFMEAutomationNode node, String value, FMEEncryptionKeys encryptionKeys) throws FMEServerException {
        if (node.getType() == IFMEAutomationNode.NodeType.Workspace)
            // Workspace nodes use password encryption; all other nodes use the AES keys
            return FMEEncryption.encryptPassword(value);
        else
            return encryptionKeys.aesEncrypt(value);
    }

    /**
     * The result set is returned open, so the caller owns it and must close it.
     */
    public ResultSet getAllAutomationEncryptedParameters() throws SQLException {
        PreparedStatement s = getClearStatement("getAllAutomationEncryptedParameters");
        return s.executeQuery();
    }

    public void updateAutomationEncryptedParameter(UUID id, UUID nodeId, String name, String value) throws SQLException {
        // The new value binds first, then the automation id, node id and name identify the row.
        PreparedStatement s = getClearStatement("updateAutomationEncryptedParameter");
        s.setString(1, value);
        setUuid(s, 2, id);
        setUuid(s, 3, nodeId);
        s.setString(4, name);
        s.executeUpdate();
    }

    public void updateAutomationCanvasLinks(UUID id, List<IFMEAutomationLink> links) throws SQLException {
        PreparedStatement s = getClearStatement("deleteAutomationCanvasLinksById");
        setUuid(s, 1, id);
        s.executeUpdate();

        for (IFMEAutomationLink link : links) {
            PreparedStatement s2 = getClearStatement("insertAutomationCanvasLink");
            setUuid(s2, 1, id);
            setUuid(s2, 2, link.getId());
            setUuid(s2, 3, link.getFromId());
            setUuid(s2, 4, link.getToId());
            s2.executeUpdate();
        }
    }

    /**
     * This only inserts; globals already stored for the automation are not removed here. An empty
     * map writes nothing.
     */
    public void updateAutomationCanvasGlobals(UUID id, Map<String, String> globals) throws SQLException {
        for (Map.Entry<String, String> entry : globals.entrySet())
            insertCanvasGlobal(id, entry.getKey(), entry.getValue());
    }

    private void insertCanvasGlobal(UUID id, String key, String value) throws SQLException {
        PreparedStatement s = getClearStatement("insertAutomationCanvasGlobal");
        setUuid(s, 1, id);
        s.setString(2, key);
        s.setString(3, value);
        s.executeUpdate();
    }

    /**
     * Tags are replaced wholesale: every assignment for the automation is removed, then one row
     * per resolved tag id is inserted.
     */
    private void updateAutomationTags(UUID id, List<String> tags) throws SQLException {
        PreparedStatement s = getClearStatement("deleteAutomationTagsById");
        setUuid(s, 1, id);
        s.executeUpdate();

        for (UUID tagId : getAutomationTagIds(tags)) {
            PreparedStatement s2 = getClearStatement("insertAutomationTag");
            setUuid(s2, 1, id);
            setUuid(s2, 2, tagId);
            s2.executeUpdate();
        }
    }

    private List<UUID> getAutomationTagIds(List<String> tags) throws SQLException {
        // An empty list skips loading the full tag table.
        if (tags.isEmpty())
            return Collections.emptyList();

        List<UUID> tagIds = new ArrayList<>(tags.size());
        Map<String, UUID> existingTagIds = getAllAutomationTagIds();

        // Known tags reuse their stored id; unknown ones are created, and the new id is used. The
        // result keeps the input order.
        for (String tag : tags) {
            UUID tagId = existingTagIds.get(tag);
            if (tagId != null)
                tagIds.add(tagId);
            else
                tagIds.add(createAutomationTag(tag));
        }

        return tagIds;
    }

    private final static ByteBuffer buffer = ByteBuffer.allocate(16);
    /**
     * The UUID is bound natively only when the connection reports UUID support. Otherwise it is
     * stored as 16 raw bytes. A null id stays SQL NULL on either path.
     */
    private void setUuid(PreparedStatement s, int index, UUID id) throws SQLException {
        if (fmeDBConnection_.hasUuidSupport())
            s.setObject(index, id);
        else
            s.setBytes(index, Optional.ofNullable(id).map(FMEServerDBAccess::fromUuid).orElse(null));
    }

    /**
     * Packs the UUID into 16 bytes, most significant long first, in ByteBuffer's default
     * big-endian order. For example, the UUID 00000000-0000-0001-0000-000000000002 becomes bytes
     * 0..7 = 00 00 00 00 00 00 00 01 and bytes 8..15 = 00 00 00 00 00 00 00 02. toUuid reverses
     * this exactly.
     */
    public static byte[] fromUuid(UUID id) {
        // The static buffer is shared by fromUuid and toUuid, so every use must hold its lock.
        // Otherwise concurrent callers would interleave clear/put/get and mix up each other's
        // bytes.
        synchronized (FMEServerDBAccess.buffer) {
            FMEServerDBAccess.buffer.clear();
            FMEServerDBAccess.buffer.putLong(id.getMostSignificantBits());
            FMEServerDBAccess.buffer.putLong(id.getLeastSignificantBits());
            FMEServerDBAccess.buffer.flip();
            byte[] bytes = new byte[16];
            FMEServerDBAccess.buffer.get(bytes);
            return bytes;
        }
    }

    /**
     * Mirrors setUuid. Native UUID columns are read back as text and parsed, byte columns go
     * through toUuid, and a NULL column gives null rather than throwing.
     */
    public UUID getUuid(ResultSet results, int index) throws SQLException {
        if (fmeDBConnection_.hasUuidSupport())
            return Optional.ofNullable(results.getString(index)).map(UUID::fromString).orElse(null);
        else
            return Optional.ofNullable(results.getBytes(index)).map(FMEServerDBAccess::toUuid).orElse(null);
    }

    public UUID getUuid(ResultSet results, String column) throws SQLException {
        if (fmeDBConnection_.hasUuidSupport())
            return Optional.ofNullable(results.getString(column)).map(UUID::fromString).orElse(null);
        else
            return Optional.ofNullable(results.getBytes(column)).map(FMEServerDBAccess::toUuid).orElse(null);
    }

    /**
     * Expects exactly 16 bytes. More than 16 overflows the buffer on put, and fewer makes the
     * second getLong underflow, so a column of any other width throws instead of yielding a UUID.
     */
    public static UUID toUuid(byte[] id) {
        synchronized (FMEServerDBAccess.buffer) {
            FMEServerDBAccess.buffer.clear();
            FMEServerDBAccess.buffer.put(id);
            FMEServerDBAccess.buffer.flip();
            return new UUID(FMEServerDBAccess.buffer.getLong(), FMEServerDBAccess.buffer.getLong());
        }
    }

    public void addAutomation(IFMEAutomation automation) throws SQLException {
        PreparedStatement s = getClearStatement("insertAutomation");
        setUuid(s, 1, automation.getId());
        s.setString(2, automation.getName());
        setTimestamp(s, 3, automation.getDateCreated());
        setTimestamp(s, 4, automation.getDateUpdated());
        s.setBoolean(5, automation.getIsEnabled());
        s.setString(6, automation.getId().toString());
        s.setBoolean(7, false);
        s.executeUpdate();

        // Tags are written after the automation row, since their rows reference the automation id.
        updateAutomationTags(automation.getId(), automation.getTags());
    }

    private Map<UUID, List<String>> getAllAutomationAssignedTags() throws SQLException {
        PreparedStatement s = getClearStatement("getAllAutomationTags");

        try (ResultSet results = s.executeQuery()) {
            Map<UUID, List<String>> idToTags = new HashMap<>();

            while (results.next()) {
                UUID id = getUuid(results, 1);
                String tag = results.getString(2);

                // Automations with no tags never get an entry, so lookups for them return null.
                List<String> tags = idToTags.computeIfAbsent(id, k -> new ArrayList<>());
                tags.add(tag);
            }

            return idToTags;
        }
    }

    public List<IFMEAutomation> getAutomations(String userName, long offset, long limit, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running) throws SQLException {
        // A limit of zero returns immediately without querying tags or building a statement.
        if (limit == 0)
            return Collections.emptyList();

        // All tag assignments are loaded up front in one query and matched to each row by id.
        Map<UUID, List<String>> idToTags = getAllAutomationAssignedTags();

        String keyword = tag == null ? "getAutomations" : "getAutomationsByTag";
        StatementComponents components = AutomationsLogFilterUtil.buildListStatement(keyword, userName, tag, ownership, running);

        // The filter-specific statement is built once per distinct keyword and cached on the
        // connection. Later calls with the same filters reuse it.
        if (!fmeDBConnection_.preparedStatementExists(components.keyword)) {
            DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(keyword);
            dynamicStatement.buildSQLStatement(components);
            fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());
        }

        PreparedStatement s = getLimitPreparedStatement(components.keyword, offset, limit, components.parameters);

        try (ResultSet results = s.executeQuery()) {
            List<IFMEAutomation> automations = new ArrayList<>();

            while (results.next()) {
                UUID id = getUuid(results, 1);
                String name = results.getString(2);
                List<String> tags = idToTags.get(id);
                Date created = results.getTimestamp(3);
                Date updated = results.getTimestamp(4);
                boolean enabled = results.getBoolean(5);
                String owner = results.getString(6);
                UUID ownerID = getUuid(results, 7);
                boolean hasManualTrigger = results.getBoolean(8);
                boolean hasJsonPrompt = results.getBoolean(9);
                automations.add(new FMEAutomation(id, name, tags, created, updated, enabled, ownerID, owner, hasManualTrigger, hasJsonPrompt));
            }

            return automations;
        }
    }

    public long getNumAutomations(String userName, String tag, IFMEAutomationManager.OwnershipFilter ownership, IFMEAutomationManager.RunningFilter running) throws SQLException {

        String keyword = tag == null ? "getNumAutomations" : "getNumAutomationsByTag";
        StatementComponents components = AutomationsLogFilterUtil.buildListStatement(keyword, userName, tag, ownership, running);

        if (!fmeDBConnection_.preparedStatementExists(components.keyword)) {
            DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(keyword);
            dynamicStatement.buildSQLStatement(components);
            fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());
        }

        // The count query passes -1 for both offset and limit.
        PreparedStatement s = getLimitPreparedStatement(components.keyword, -1, -1, components.parameters);

        try (ResultSet results = s.executeQuery()) {
            // Returns -1 when the count query yields no row.
            return results.next() ? results.getLong(1) : -1;
        }
    }

}
