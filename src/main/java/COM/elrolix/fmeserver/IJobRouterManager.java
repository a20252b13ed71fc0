package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.jobs.JobTagProp;

import java.util.List;
import java.util.UUID;

/**
 * Interface for the management of job routing tags and rules.
 */
public interface IJobRouterManager
{
    /**
     * Result of addEnvTagIfNotExist, which reports the state of the environment tag after that
     * call. Any caller that switches on this value must handle all three constants, and adding a
     * constant changes what that method can report.
     */
    enum EnvTagState{ STREAM_EXISTS, STANDARD_CREATED, STANDARD_EXISTS }

    /**
     * Add the given tag to the system.
     * @param tag The tag.
     *
     * @throws FMEServerException
     */
    void addTag(IFMEJobRouterTag tag) throws FMEServerException;

    /**
     * Adds new tag envelope directly into database. There are no checks on existence of
     * tag, reference engines (there might not yet be any for import) and setup of counters.
     *
     * @param tag Tag envelope to be stored in database.
     * @throws FMEServerException if a database operation fails.
     */
    void importAddTag(IFMEJobRouterTag tag) throws FMEServerException;

    /**
     * Removes the given tag from the system.
     * @param name The name of the tag.
     * @param removeEnv If this is true and an environment tag is provided, related tags will be removed,
     *                  if false and an environment tag is provided, only that tag will be removed
     * @param removeRuleTags Also remove the tags that are tagRefs and tagAdds from all associated routing rules
     *                  only works if previous is true
     *
     * @return true if a tag was deleted, false otherwise.
     * @throws FMEServerException
     */
    boolean removeTag(String name, boolean removeEnv, boolean removeRuleTags) throws FMEServerException;

    /**
     * Tests the existence of the given tag.
     * @param tagName The tag name.
     * @return true if the tag exists, false otherwise.
     * @throws FMEServerException
     */
    boolean tagExists(String tagName) throws FMEServerException;

    /**
     * Get a tag by name.
     * @param name The name of the tag.
     * @return a tag configuration or null if the tag does not exist.
     * @throws FMEServerException If a database operation fails.
     */
    IFMEJobRouterTag getTagByName(String name) throws FMEServerException;

    /**
     * Get the default tag
     * @return The default tag.
     * @throws FMEServerException If a database operation fails.
     */
    IFMEJobRouterTag getDefaultTag() throws FMEServerException;


    /**
     * Initialize the default tag's job processing information with the current info from the job table
     *
     * @throws FMEServerException If a database operation fails.
     */
    void initializeDefaultTagStatistics() throws FMEServerException;

    /**
     * Returns a list of tags from given offset, with up to count returned
     *
     * @param nOffset First item to return
     * @param nCount Max number of items to return
     * @return The tags.
     * @throws FMEServerException If a database operation fails.
     */
    List<IFMEJobRouterTag> getTags(final Long nOffset, final Long nCount, final String filter, final String sortOrder) throws FMEServerException;

    /**
     * Get the list of all tags.
     * @param filter Only include tags with names starting with this string
     * @param sortOrder Order by the given properties in the format <param_name>[:<order>][,<param_name>[:<order>]]
     *
     * @return the list of tags in the system.
     * @throws FMEServerException If a database operation fails.
     */
    List<IFMEJobRouterTag> getAllTags(final String filter, final String sortOrder) throws FMEServerException;

    /**
     * Retrieves a summary of the tags.
     * @return The summary of the tags.
     *
     * @throws FMEServerException
     */
    List<IFMEJobRouterTag> getAllTagSummaries() throws FMEServerException;

    /**
     * Get the number of tags.
     * @param filter Only include tags with names starting with this string
     * @param sortOrder Order by the given properties in the format <param_name>[:<order>][,<param_name>[:<order>]]
     *
     * @return the number of tags in the system.
     * @throws FMEServerException If a database operation fails.
     */
    long getNumTags(final String filter, final String sortOrder) throws FMEServerException;

    /**
     * Update the given tag.
     * @param tag The tag.
     *
     * @return the result of the tag update (delta)
     * @throws FMEServerException If a database operation fails.
     */
    JobRouterDelta updateTag(IFMEJobRouterTag tag, final boolean addEnv, final boolean removeEnv) throws FMEServerException;

    /**
     * Imports update to tag envelope directly into data-base.
     * @param tag Tag envelope with updated data.
     *
     * @throws FMEServerException If a database operation fails.
     */
    void importUpdateTag(IFMEJobRouterTag tag) throws FMEServerException;

    /**
     * Get all the tag identifiers in the system.
     * @return the list of tag identifiers.
     * @throws FMEServerException
     */
    List<String> getAllTagNames() throws FMEServerException;

    /**
     * Removes the specified engine from any tags pointing to it.
     * If any tags no longer point at any engines, they are deleted.
     * @param engineName The name of the engine to remove.
     * @throws FMEServerException
     */
    void removeTagsForEngineInstance(String engineName) throws FMEServerException;

    /**
     * Assigns the engine to the target tag as the exclusive (last) non-default engine for that tag.
     * @param engineName The name of the engine to add to the tag.
     * @param tagName The name of the tag to assign the engine to.
     * @throws FMEServerException
     */
    boolean assignEngineExclusivelyToStreamTag(String engineName, String tagName) throws FMEServerException;

    /**
     * Assigns the engine to the target tag. If an exclusive engine is present, does not assign it
     *
     * @param engineName The name of the engine to add to the tag.
     * @param tagName The name of the tag to assign the engine to.
     * @throws FMEServerException
     */
    boolean assignEngineToStreamTag(String engineName, String tagName) throws FMEServerException;

    /**
     * Assigns the engine to each tag name provided.
     * @param tagNames the list of tag names.
     * @param engineId the engine to assign.
     * @throws FMEServerException
     */
    void assignEngineToTags(List<String> tagNames, String engineId) throws FMEServerException;

    /**
     * Add the env tag if it does not exist in the system.
     *
     * If the environment tag already exists or is unavailable, then don't modify it.
     *
     * @param jobProp The job properties used to find the environment.
     * @return the tag state as a result of this call.
     * @throws FMEServerException
     */
    EnvTagState addEnvTagIfNotExist(JobTagProp jobProp) throws FMEServerException;

    /**
     * Removes the specified engine from the target routing rule.
     * If the rule no longer points at any engines, deletes the rule.
     *
     * @param engineName
     * @param streamTagName
     * @throws FMEServerException
     */
    void removeEngineFromStreamRule(String engineName, String streamTagName) throws FMEServerException;

    /**
     * Retrieve all job routing rules currently in the system.
     * @return A list of job routing rules. Note: rules are devoid of tagRef, tagAdd and property collections. Use accessors as needed.
     * @throws FMEServerException
     */
    List<FMEJobRoutingRule> getAllJobRoutingRules() throws FMEServerException;


    /**
     * Check if the given routing rule exists.
     * @param id The routing rule identifier.
     * @return True if the routing rule exists.
     * @throws FMEServerException
     */
    boolean jobRoutingRuleExists(UUID id) throws FMEServerException;

    /**
     * Add the provided job routing rule into the repository.
     * If the routing rule exists, the method will just return.
     * @param rule The job routing rule to add.
     * @throws FMEServerException
     */
    void importAddJobRoutingRule(FMEJobRoutingRule rule) throws FMEServerException;

    /**
     * Update the provided job routing rule using the UUID and values from the provided rule object.
     * If the routing rule is not found, the method will just return.
     * @param rule The job routing rule to update with the UUID and updated values in the object.
     * @throws FMEServerException
     */
    void importUpdateJobRoutingRule(FMEJobRoutingRule rule) throws FMEServerException;


    /**
     * Retrieve all engine assignment rules currently in the system.
     * @return A list of engine assignment rules.
     * @throws FMEServerException
     */
    List<FMEEngineAssignRule> getAllEngineAssignRules() throws FMEServerException;

    /**
     * Gets the rule for the stream
     */
    FMEEngineAssignRule getStreamEngineRule(String stream) throws FMEServerException;

    /**
     * Check if the given engine assignment rule exists.
     * @param id The engine assignment rule identifier.
     * @return True if the engine assignment rule exists.
     * @throws FMEServerException
     */
    boolean engineAssignRuleExists(UUID id) throws FMEServerException;

    /**
     * Add the provided engine assignment rule into the repository.
     * If the rule exists, the method will just return.
     * @param rule The engine assignment rule to add.
     * @throws FMEServerException
     */
    void importAddEngineAssignRule(FMEEngineAssignRule rule) throws FMEServerException;

    /**
     * Update the provided engine assignment rule using the UUID and values from the provided rule object.
     * If the rule is not found, the method will just return.
     * @param rule The engine assignment rule to update with the UUID and updated values in the object.
     * @throws FMEServerException
     */
    void importUpdateEngineAssignRule(FMEEngineAssignRule rule) throws FMEServerException;

    /**
     * Get a list of all possible engine assignment rule property names
     */
    List<String> getEngineAssignRuleProperties() throws FMEServerException;

    /**
     * Tests the existence of the given engine assign rule property.
     * @param name The property name.
     * @return true if the engine assign rule property exist, false otherwise.
     * @throws FMEServerException
     */
    boolean engineAssignRulePropertyExists(String name) throws FMEServerException;

    /**
     * Adds a new engine assign rule property
     */
    void addEngineAssignRuleProperty(String name) throws FMEServerException;

}
