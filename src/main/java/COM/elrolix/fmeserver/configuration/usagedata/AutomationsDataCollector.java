package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeTypeCount;
import COM.elrolix.fmeserver.automation.AutomationManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Collects data about Automations in FME Server.
 */
public class AutomationsDataCollector extends ManagerBase {
    private final AutomationManager automationManager_;

    public static final String kDetails = "details";
    public static final String kId = "id";
    public static final String kNodes = "nodes";
    public static final String kType = "type";
    public static final String kCount = "count";
    /**
     * The top-level count comes from a separate total query rather than from these limited node
     * rows, so the two need not agree.
     */
    public static final int LIMIT = 1000;

    /**
     * Constructor
     * @param db
     * @param msgLogger
     * @param resourceBundle
     * @param automationManager
     */
    public AutomationsDataCollector(FMEServerDBConnectionPool db,
                                    MessageLogger msgLogger,
                                    IFMEResourceBundle resourceBundle,
                                    AutomationManager automationManager) {
        super(db, msgLogger, resourceBundle);
        this.automationManager_ = automationManager;
    }

    /**
     * Returns Automations data.
     * @return map containing Automations data.
     * @throws FMEServerException
     */
    public Map<String, Object> getData() throws FMEServerException {
        List<IFMEAutomationNodeTypeCount> nodeTypeCounts = this.automationManager_.getAutomationNodeCounts(LIMIT);

        Map<String, Object> data = new HashMap<>();
        data.put(kCount, automationManager_.getAutomationTotalCount());
        data.put(kDetails, extractDetails(nodeTypeCounts));

        return data;
    }

    private List<Map<String, Object>> extractDetails(List<IFMEAutomationNodeTypeCount> typeCounts) {
        // Convert raw Automation node counts into a data structure expected for automationDetails
        Map<String, Map<String, Object>> automationMap = new HashMap<>();
        for (IFMEAutomationNodeTypeCount typeCount : typeCounts) {
            String automationId = typeCount.id().toString();
            // Each automation ID is reported only as the SHA-256 hex of its UTF-8 string. The same
            // ID always hashes the same way, so every row of one automation groups under one
            // entry.
            String hashedId = DigestUtils.sha256Hex(automationId.getBytes(StandardCharsets.UTF_8));
            // The entry is created on the first row for a hash, and the lambda's id is that hash,
            // not the raw ID.
            Map<String, Object> automation = automationMap.computeIfAbsent(hashedId, id -> {
                Map<String, Object> newAutomation = new HashMap<>();
                newAutomation.put(kId, id);
                newAutomation.put(kNodes, new ArrayList<Map<String, Object>>());
                return newAutomation;
            });
            // compiler requires suppression of generics checks because checking whether the ArrayList is truly
            // <Map<String, Object>> would require iterating through the entire contents of the ArrayList
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> nodes = (List<Map<String, Object>>) automation.get(kNodes);
            // Each row becomes its own node entry. Two rows of the same type for one automation
            // are not merged.
            nodes.add(constructNode(typeCount));
        }
        // HashMap value order is unspecified, so automations can appear in any order in the
        // report.
        return new ArrayList<>(automationMap.values());
    }

    private Map<String, Object> constructNode(IFMEAutomationNodeTypeCount typeCount) {
        IFMEAutomationNode.NodeType nodeType = typeCount.nodeType();
        String protocol = typeCount.protocol();

        // This switch expression has no default, so every NodeType constant must be mapped. Adding
        // a constant fails compilation until a case is added here.
        String formattedType = switch (nodeType) {
            // codify automation node types using JavaScript camelCase format
            case Scheduler, Trigger, Webhook, Manual -> appendTriggerType(protocol);
            case Aggregator -> appendActionType("merge");
            // Lowercases the enum name, so for example Log becomes "logAction".
            case Log, Workspace, Filter -> appendActionType(nodeType.name().toLowerCase());
            case Sender -> appendExternalActionType(protocol);
            case Template -> appendActionType("dynamicWorkspace");
            case Annotation, Bookmark -> nodeType.name().toLowerCase();
            // Only a "publisher" Topic counts as a trigger, and any other Topic becomes an
            // external action. equals is called on protocolType(), so a null there throws.
            case Topic -> typeCount.protocolType().equals("publisher") ? appendTriggerType(protocol) : appendExternalActionType(protocol);
            case Merge -> "splitMergeBlock";
        };

        Map<String, Object> node = new HashMap<>();
        node.put(kType, formattedType);
        node.put(kCount, typeCount.count());
        return node;
    }

    // append expected camelCase suffix to denote a Trigger protocol type, e.g. sqsSubscriberTrigger
    private String appendTriggerType(String protocol) {
        String unset = "unset";
        String suffix = "Trigger";

        // A null or blank protocol reports as "unsetTrigger" rather than "nullTrigger" or
        // "Trigger".
        if (protocol == null || protocol.isBlank()) {
            return unset + suffix;
        }

        return protocol + suffix;
    }

    // append expected camelCase suffix to denote an Action protocol type, e.g. mergeAction
    private String appendActionType(String protocol) {
        String suffix = "Action";

        // There is no null check here because callers pass only literals or lowercased enum names.
        return protocol + suffix;
    }

    // append expected camelCase suffix to denote an External Action protocol type, e.g. sqsPublisherExternalAction
    private String appendExternalActionType(String protocol) {
        String unset = "unset";
        String suffix = "ExternalAction";

        // A null or blank protocol reports as "unsetExternalAction".
        if (protocol == null || protocol.isBlank()) {
            return unset + suffix;
        }

        return protocol + suffix;
    }
}
