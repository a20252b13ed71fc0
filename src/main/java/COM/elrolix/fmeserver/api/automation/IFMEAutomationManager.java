package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface that provides methods to manage automations (a.k.a. workflows).
 *
 */
public interface IFMEAutomationManager {

    /**
     * Values for the ownership argument of the getAutomations and getNumAutomations overloads that
     * filter. In the five-argument getAutomations this value arrives through the parameter named
     * startedBy.
     */
    enum OwnershipFilter { All, OnlyOwned, OnlyShared }
    /**
     * Values for the running-state argument of the same overloads. In the five-argument
     * getAutomations this value arrives through the parameter named ownerFilter, so go by the type
     * rather than the name.
     */
    enum RunningFilter { All, OnlyRunning, OnlyStopped }

    /**
     * Creates a new empty automation with the given name, tags and logging mode.
     *
     * @param name
     * @param tags
     * @param loggingMode
     * @return
     * @throws FMEServerException
     */
    IFMEAutomation createAutomation(String name,
                                    List<String> tags,
                                    FMEAutomationLoggingMode loggingMode) throws FMEServerException;

    /**
     * Lists all saved automations.
     *
     * @return
     * @throws FMEServerException
     */
    List<IFMEAutomation> getAutomations() throws FMEServerException;

    /**
     * Lists saved automations using pagination and name filtering.
     *
     * @param startIndex
     * @param offsetLimit
     * @param filter
     * @return
     * @throws FMEServerException
     */
    List<IFMEAutomation> getAutomations(int startIndex,
                                        int offsetLimit,
                                        String filter) throws FMEServerException;

    /**
     * Lists saved automations using pagination and filtering.
     *
     * @param startIndex
     * @param offsetLimit
     * @param filter
     * @param startedBy
     * @param ownerFilter
     * @return
     * @throws FMEServerException
     */
    List<IFMEAutomation> getAutomations(int startIndex,
                                        int offsetLimit,
                                        String filter,
                                        OwnershipFilter startedBy,
                                        RunningFilter ownerFilter) throws FMEServerException;

    /**
     * Lists saved automations using pagination and filtering.
     *
     * @param startIndex
     * @param offsetLimit
     * @param filter
     * @param ownership
     * @param running
     * @param sortBy
     * @return
     * @throws FMEServerException
     */
    List<IFMEAutomation> getAutomations(int startIndex,
                                        int offsetLimit,
                                        String filter,
                                        OwnershipFilter ownership,
                                        RunningFilter running,
                                        String sortBy) throws FMEServerException;

    /**
     * Returns the number of saved automations.
     *
     * @return
     * @throws FMEServerException
     */
    long getNumAutomations() throws FMEServerException;

    /**
     * Returns the number of saved automations matching the filter.
     *
     * @param filter
     * @return
     * @throws FMEServerException
     */
    long getNumAutomations(String filter) throws FMEServerException;

    /**
     * Returns the number of saved automations matching the filters.
     *
     * @param filter
     * @param ownership
     * @param running
     * @return
     * @throws FMEServerException
     */
    long getNumAutomations(String filter,
                           OwnershipFilter ownership,
                           RunningFilter running) throws FMEServerException;

    /**
     * Returns the number of saved automations matching the filters.
     *
     * @param filter
     * @param ownership
     * @param running
     * @param sortBy
     * @return
     * @throws FMEServerException
     */
    long getNumAutomations(String filter,
                           OwnershipFilter ownership,
                           RunningFilter running,
                           String sortBy) throws FMEServerException;

    /**
     * Returns an automation with the given id.  Returns null if no such automation exists.
     *
     * @param id
     * @return
     * @throws FMEServerException
     */
    IFMEAutomation getAutomation(UUID id) throws FMEServerException;

    /**
     * Returns true if an automation with the given id exists.
     *
     * @param id
     * @return
     * @throws FMEServerException
     */
    boolean automationExists(UUID id) throws FMEServerException;

    /**
     * Updates an automation with the given id and given attributes.  Throws if an automation with the given id is not found.
     *
     * @param id
     * @param name
     * @param tags
     * @throws FMEServerException
     */
    void updateAutomation(UUID id, String name, List<String> tags) throws FMEServerException;

    /**
     * Sets hasJsonPrompt on an automation with the given id.
     *
     * @param id
     * @param hasJsonPrompt
     * @throws FMEServerException
     */
    void updateAutomationHasJsonPrompt(UUID id, boolean hasJsonPrompt) throws FMEServerException;

    /**
     * Enables/Disables automation
     *
     * @param id
     * @param enable
     * @param user
     * @param loggingMode
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationStatus enableAutomation(UUID id, boolean enable, String user, FMEAutomationLoggingMode loggingMode) throws FMEServerException;

    /**
     * Enables/Disables automation
     *
     * @param id
     * @param enable
     * @param user
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationStatus enableAutomation(UUID id, boolean enable, String user) throws FMEServerException;

    /**
     * Enables/Disables automation
     *
     * @param id
     * @param enable
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationStatus enableAutomation(UUID id, boolean enable) throws FMEServerException;

    /**
     * Enables/Disables automation.
     *
     * @param id
     * @param enable
     * @throws FMEServerException
     */
    void setAutomationEnabled(UUID id, boolean enable) throws FMEServerException;

    /**
     * Deletes a saved automation with the given id.  Throws if an automation with the given id is not found.
     *
     * @param id
     * @throws FMEServerException
     */
    void deleteAutomation(UUID id) throws FMEServerException;

    /**
     * Returns an in-memory canvas for the saved automation with the given id.  Throws if an automation with the given id is not found.
     *
     * @param id
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationCanvas getCanvas(UUID id) throws FMEServerException;

    /**
     * Retrieves the status history of an automation.
     * @param id
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationLogStatus getStatus(UUID id) throws FMEServerException;

    /**
     * Get the messages keys from the output schema message nodes of the given automation.  Throws if an automation with the given id is not found.
     *
     * @param id
     * @return
     * @throws FMEServerException
     */
    SchemaProperties getMessageKeys(UUID id) throws FMEServerException;

    /**
     * Get the messages keys from the output schema message nodes of a POST workspace job of the given name in the given repository.
     * Returns null if no such workspace exists.
     * An exception is thrown for any other kind of transformation failure.
     *
     * @param repository
     * @param workspace
     * @return
     * @throws FMEServerException
     */
    SchemaProperties getMessageKeys(String repository,
                                    String workspace) throws FMEServerException;

    /**
     * Gets the thumbnail string of a saved automation with a given id.  Throws if automation with the given id is not found.
     *
     * @param id
     * @return
     */
    String getThumbnail(UUID id) throws FMEServerException;

    /**
     * Updates the thumbnail with the in-memory canvas for an automation with a given id.
     * If either the canvas, thumbnail or automation with the given id is not found then nothing is updated and this function returns silently.
     *
     * @param id
     * @param thumbnail
     * @throws FMEServerException
     */
    void updateThumbnail(UUID id, String thumbnail) throws FMEServerException;

    /**
     * Stores a tag for use in tagging automations.
     * @param tag
     * @throws FMEServerException
     */
    void addAutomationTag(String tag) throws FMEServerException;

    /**
     * Returns the list of tags used to tag automations.
     * @return
     * @throws FMEServerException
     */
    List<String> getAutomationTags() throws FMEServerException;

    /**
     * Removes a tag from the list of tags used to tag automations.
     * @param tag
     * @throws FMEServerException
     */
    void removeAutomationTag(String tag) throws FMEServerException;

    /**
     * Validates a node.
     * @param automationNode
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode automationNode) throws FMEServerException;

    /**
     * Validates a node.
     * @param automationNode
     * @param manualParameterValues
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode automationNode, Map<String, String> manualParameterValues) throws FMEServerException;

    /**
     * Validates a node.
     * @param automationNode
     * @param manualParameterValues
     * @param id
     * @param user
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationNodeStatus validateAutomationNode(IFMEAutomationNode automationNode, Map<String, String> manualParameterValues, UUID id, String user) throws FMEServerException;

    /**
     * Returns log entries for an automation.  Severity entries can be filtered.  A text search string can be used to filter log entries. Pagination is available.
     * Use start=0 and limit=Integer.MAX_VALUE to return all matching log entries.
     * The limit is also an upper limit - if start + limit is more than the number of log entries matching the filter criteria, then only the log entries matching the
     * filter criteria are returned - no more than that.
     * The interval of matching log entries returned is start..(start + limit).
     * @param id
     * @param severities
     * @param search
     * @param start
     * @param limit
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationLog getAutomationLog(UUID id,
                                       List<IFMEAutomationLogEntry.Severity> severities,
                                       String search,
                                       int start,
                                       int limit) throws FMEServerException;

    /**
     * Returns log entries for a particular/an individual automation event for given automation id.
     *
     * @param id
     * @param eventId
     * @param severities
     * @param search
     * @param start
     * @param limit
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationLog getAutomationLog(UUID id,
                                       UUID eventId,
                                       List<IFMEAutomationLogEntry.Severity> severities,
                                       String search,
                                       int start,
                                       int limit) throws FMEServerException;

    /**
     * Returns unique automation event ids for a particular automation.
     *
     * @param id
     * @return
     * @throws FMEServerException
     */
    List<IFMEAutomationEventId> getAutomationEventIds(UUID id) throws FMEServerException;

    /**
     * Exports the log, filtered by the given severities and search string.
     * @param id
     * @param severities
     * @param search
     * @return
     * @throws FMEServerException
     */
    IFMEAutomationLogFileInfo generateAutomationLogFile(UUID id, List<IFMEAutomationLogEntry.Severity> severities, String search) throws FMEServerException;

    /**
     * Triggers a manual execution of the automation using the manual parameter values and authorization user name given.
     * Throws if automation transaction could not be created.
     *
     * @param id
     * @param manualParameterValues
     * @param authorizationUserName
     * @throws FMEServerException
     */
    void triggerAutomationByManual(UUID id,
                                   Map<String, String> manualParameterValues,
                                   String authorizationUserName) throws FMEServerException;

    /**
     * Triggers the manual execution of an automation by name belonging to an automation application with the given id.
     *
     * @param id
     * @param applicationId
     * @param authorizationUserName
     * @param name
     * @param manualParameterValues
     * @throws FMEServerException
     */
    void triggerAutomationByManualApp(UUID id,
                                      UUID applicationId,
                                      String authorizationUserName,
                                      String name,
                                      Map<String, String> manualParameterValues) throws FMEServerException;

    /**
     * Creates a transaction which is tethered to a schedule trigger and the given subscription event id from the list of subscription details of a given schedule.
     *
     * @param id
     * @param subscriptionEventId
     * @param user
     * @param eventId
     * @throws FMEServerException
     */
    void triggerAutomationBySchedule(UUID id,
                                     UUID subscriptionEventId,
                                     String user,
                                     UUID eventId) throws FMEServerException;

    /**
     * Clears an automation's log.
     * @param id
     * @throws FMEServerException
     */
    void clearAutomationLog(UUID id) throws FMEServerException;

    /**
     * Creates a transaction which is tethered to a webhook trigger and the given subscription event id.
     *
     * @param id
     * @param subscriptionEventId
     * @param parameters
     * @throws FMEServerException
     */
    void triggerAutomationByWebhook(UUID id,
                                    UUID subscriptionEventId,
                                    Map<String, String> parameters) throws FMEServerException;

    /**
     * Check whether webhooks for an automation should be permitted or not.
     *
     * @param id
     * @throws FMEServerException
     */
    void triggerWebhookPermitted(UUID id) throws FMEServerException;

    /**
     * Check whether webhooks for an automation require credentials or not.
     *
     * @param id
     * @param triggerId
     * @return
     * @throws FMEServerException
     */
    boolean webhookRequiresAuth(UUID id, UUID triggerId) throws FMEServerException;

    /**
     * Returns metrics for an automation
     *
     * @param id
     * @return
     * @throws FMEServerException
     */
    List<IFMEAutomationMetrics> getAutomationMetrics(UUID id) throws FMEServerException;

    /**
     * Updates parameter information in the given automation.
     *
     * @param id
     * @param parameter
     * @throws FMEServerException
     */
    void updateAutomationManualParameters(UUID id,
                                          List<IFMEAutomationManualParameter> parameter) throws FMEServerException;

    /**
     * Retrieves parameter information of an automation in JSON format by its ID.
     *
     * @param id
     * @return
     * @throws FMEServerException
     */
    List<String> getAutomationManualParametersJsonById(UUID id) throws FMEServerException;

    /**
     * Retrieves parameter information of an automation by its ID.
     *
     * @param id
     * @return
     * @throws FMEServerException
     */
    List<IFMEAutomationManualParameter> getAutomationManualParametersById(UUID id) throws FMEServerException;


    /**
     * Retrieves the nodes of an automation that are of "WORKSPACE" type. Result set is distinctified on matching paths.
     *
     * @param automationId
     * @return
     * @throws FMEServerException
     */
    List<IFMEAutomationNode> getUniqueAutomationWorkspaceNodes(UUID automationId) throws FMEServerException;

    /**
     * Retrieves deployment parameter keys (HashMap-values) of a workspace from a FME Flow Hosted (Cloud) deployment.
     * @param workspacePath
     * @return
     * @throws FMEServerException
     */
    Map<String, String> getDeploymentParameterKeys(String workspacePath) throws FMEServerException;

    /**
     * Insert a count event in the automation transactions for the given automation.
     * @param automationId
     * @param criteria
     * @param iconId
     * @param linkId
     * @throws FMEServerException
     */
    void insertAutomationEventCount(UUID automationId,
                                    String criteria,
                                    UUID iconId,
                                    UUID linkId) throws FMEServerException;
}
