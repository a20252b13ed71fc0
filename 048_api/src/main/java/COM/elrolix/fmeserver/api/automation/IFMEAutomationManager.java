/*
 * Declares the operations for managing automations, most of them addressed by UUID. They cover
 * creating, listing and counting with optional filters, then reading, updating, enabling and
 * deleting. They also cover canvas, status, thumbnail, tag, node validation, log, schedule and
 * webhook calls. Every method declares FMEServerException. The two nested enums supply the
 * ownership and running-state choices taken by the widest getAutomations and getNumAutomations
 * overloads.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMEAutomationManager {
    public IFMEAutomation createAutomation(String name, List<String> tags) throws FMEServerException;
    public List<IFMEAutomation> getAutomations() throws FMEServerException;
    /**
     * Each listing or counting overload extends the shorter one, first with offset, limit and
     * filter text, then with the ownership and running-state enums.
     */
    public List<IFMEAutomation> getAutomations(int offset, int limit, String filter) throws FMEServerException;
    public List<IFMEAutomation> getAutomations(int offset, int limit, String filter,
	    OwnershipFilter ownershipFilter, RunningFilter runningFilter) throws FMEServerException;
    public long getNumAutomations() throws FMEServerException;
    public long getNumAutomations(String filter) throws FMEServerException;
    public long getNumAutomations(String filter, OwnershipFilter ownershipFilter,
	    RunningFilter runningFilter) throws FMEServerException;
    public IFMEAutomation getAutomation(UUID id) throws FMEServerException;
    public boolean automationExists(UUID id) throws FMEServerException;
    public void updateAutomation(UUID id, String description, List<String> tags) throws FMEServerException;
    /**
     * Returns an IFMEAutomationStatus, which FMEAutomationStatus implements as a type plus a list
     * of messages.
     */
    public IFMEAutomationStatus enableAutomation(UUID id, boolean enable) throws FMEServerException;
    public void deleteAutomation(UUID id) throws FMEServerException;
    public IFMEAutomationCanvas getCanvas(UUID id) throws FMEServerException;
    public IFMEAutomationLogStatus getStatus(UUID id) throws FMEServerException;
    /**
     * Results come back as SchemaProperties, which holds grouped key lists, descriptions, triggers
     * and key flags. The second overload adds language and node type strings.
     */
    public SchemaProperties getMessageKeys() throws FMEServerException;
    public SchemaProperties getMessageKeys(String language, String nodeType) throws FMEServerException;
    public String getThumbnail(UUID id) throws FMEServerException;
    public void updateThumbnail(UUID id, String thumbnail) throws FMEServerException;
    public void addAutomationTag(String tag) throws FMEServerException;
    public List<String> getAutomationTags() throws FMEServerException;
    public void removeAutomationTag(String tag) throws FMEServerException;
    /**
     * Each later overload adds arguments: first a map of encrypted tokens, then also an automation
     * id and a state string.
     */
    public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node) throws FMEServerException;
    public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node, Map<String, String> encryptedTokens) throws FMEServerException;
    public IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode node, Map<String, String> encryptedTokens, UUID automation, String state) throws FMEServerException;
    public IFMEAutomationLog getAutomationLog(UUID id, List<IFMEAutomationLogEntry.Severity> severity, String tag, int start, int count, boolean order) throws FMEServerException;
    /**
     * Differs from the previous overload by adding an event id and by naming its string filter
     * category instead of tag.
     */
    public IFMEAutomationLog getAutomationLog(UUID id, UUID eventId, List<IFMEAutomationLogEntry.Severity> severity, String category, int start, int count, boolean order) throws FMEServerException;
    public List<IFMEAutomationEventId> getAutomationEventIds(UUID id) throws FMEServerException;
    public IFMEAutomationLogFileInfo generateAutomationLogFile(UUID id) throws FMEServerException;
    public void triggerSchedule(UUID automationId, UUID scheduleId) throws FMEServerException;
    public void clearAutomationLog(UUID id) throws FMEServerException;
    public void triggerWebhook(UUID automationId, UUID webhookId, Map<String, String> parameters) throws FMEServerException;

    /**
     * Ownership choices for the filtered listing and counting overloads.
     */
    public static enum OwnershipFilter {
	All,
	OnlyOwned,
	OnlyShared
    }

    /**
     * Running-state choices for the filtered listing and counting overloads.
     */
    public static enum RunningFilter {
	All,
	OnlyRunning,
	OnlyStopped
    }
}
