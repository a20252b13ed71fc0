package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.jobs.JobTagProp;

import java.util.List;
import java.util.UUID;

/**
 * Interface used by the repository manager to store and manipulate the
 * following types of entries in the Job Router:
 * <UL>
 * <LI>Job Router tags (IFMEJobRouterTag)
 * <LI>Job routing rules (FMEJobRoutingRule)
 * <LI>Engine assign rules (FMEEngineAssignRule)
 * </UL>
 *
 */
public interface IJobRouterManager {

    /**
     * Adds a new JobRouterTag to the Job Router.
     *
     * @param tag
     *     The JobRouterTag to be added
     * @throws FMEServerException
     */
    void addTag(IFMEJobRouterTag tag) throws FMEServerException;

    /**
     * Adds a new JobRouterTag to the Job Router, without conflict check
     *
     * @param tag
     *     The JobRouterTag to be added
     * @throws FMEServerException
     */
    void importAddTag(IFMEJobRouterTag tag) throws FMEServerException;

    /**
     * Removes a JobRouterTag from the Job Router.
     *
     * @param tagName
     *     The name of the JobRouterTag to remove
     * @param force
     *     If true, rules that will become invalid or conflict as a result of
     *     the action will be removed. If false, the delete is blocked if
     *     the tag is in use.
     * @param cascade
     *     If true, a rule based on the name will be removed if the delete
     *     results in the name no longer existing
     * @return true if the JobRouterTag was found and removed, false if it was
     *     not found
     * @throws FMEServerException
     */
    boolean removeTag(String tagName, boolean force, boolean cascade)
            throws FMEServerException;

    /**
     * @param tagName
     *     The name of the JobRouterTag to check for
     * @return true if the tag with the given name exists, false otherwise.
     * @throws FMEServerException
     */
    boolean tagExists(String tagName) throws FMEServerException;

    /**
     * @param tagName
     *     The name of the JobRouterTag to get
     * @return The JobRouterTag with the given name, or null if not found.
     * @throws FMEServerException
     */
    IFMEJobRouterTag getTagByName(String tagName) throws FMEServerException;

    /**
     * Returns the default JobRouterTag.
     *
     * @return The JobRouterTag whose isDefault property is set to true.
     * @throws FMEServerException
     */
    IFMEJobRouterTag getDefaultTag() throws FMEServerException;

    /**
     * Returns a list of JobRouterTags.
     *
     * @param start
     *     The 0-based offset of the first JobRouterTag to return
     *     (pass null to start from the first JobRouterTag)
     * @param count
     *     The number of JobRouterTags to return
     *     (pass null for all JobRouterTags)
     * @param filter
     *     A filter to apply to the selection of JobRouterTags
     *     (pass null for no filter)
     * @param orderBy
     *     An orderBy clause for sorting of the returned JobRouterTags
     *     (pass null for no orderBy clause)
     * @return The list of JobRouterTags.
     * @throws FMEServerException
     */
    List<IFMEJobRouterTag> getTags(Long start, Long count, String filter,
            String orderBy) throws FMEServerException;

    /**
     * Returns a list of all JobRouterTags in the Job Router.
     *
     * @param filter
     *     A filter to apply to the selection of JobRouterTags
     *     (pass null for no filter)
     * @param orderBy
     *     An orderBy clause for sorting of the returned JobRouterTags
     *     (pass null for no orderBy clause)
     * @return The list of JobRouterTags in the Job Router.
     * @throws FMEServerException
     */
    List<IFMEJobRouterTag> getAllTags(String filter, String orderBy)
            throws FMEServerException;

    /**
     * Returns a list of all JobRouterTags' information in the Job Router.
     *
     * @return The list of tags summary information.
     * @throws FMEServerException
     */
    List<IFMEJobRouterTag> getAllTagSummaries() throws FMEServerException;

    /**
     * Returns the number of JobRouterTags in the Job Router.
     *
     * @param filter
     *     A filter to apply to the selection of JobRouterTags
     *     (pass null for no filter)
     * @param orderBy
     *     An orderBy clause for sorting of the returned JobRouterTags
     *     (pass null for no orderBy clause)
     * @return The number of JobRouterTags in the Job Router.
     * @throws FMEServerException
     */
    long getNumTags(String filter, String orderBy) throws FMEServerException;

    /**
     * Updates the given tag.
     *
     * @param tag
     *     The tag to update
     * @param onlyPersistentInfo
     *     If true, only persistent info of a tag is updated.
     * @param checkConflicts
     *     If true, instead of giving an exception if rules or Engine
     *     Assignments will simply be removed if
     *     the new state of the tag no longer supports them.
     * @return JobRouterDelta
     * @throws FMEServerException
     */
    JobRouterDelta updateTag(IFMEJobRouterTag tag, boolean onlyPersistentInfo,
        boolean checkConflicts) throws FMEServerException;

    /**
     * Updates a given tag, without conflict check
     *
     * @param tag
     *     The tag to update
     * @throws FMEServerException
     */
    void importUpdateTag(IFMEJobRouterTag tag) throws FMEServerException;

    /**
     * @return The list of all JobRouterTags' names.
     * @throws FMEServerException
     */
    List<String> getAllTagNames() throws FMEServerException;

    /**
     * Removes all tags that assign exclusively to a specified Engine instance.
     *
     * @param name
     *     If the JobRouterTag is determined to be assigned exclusively
     *     to the specified Engine instance, it is removed
     * @throws FMEServerException
     */
    void removeTagsForEngineInstance(String name) throws FMEServerException;

    /**
     * Modify the specified tag so that it is not assigned to any Engines
     * except the specified Engine. If the Engine does not
     * already belong to the tag, assignments and / or rules will be added
     * such that the tag applies exclusivley to the specified Engine.
     *
     * @param name
     *     The name of the Engine to assign exclusively.
     * @param tagName
     *     The name of the JobRouterTag to update
     * @return true if a new Engine was assigned, false otherwise
     * @throws FMEServerException
     */
    boolean assignEngineExclusivelyToTag(String name, String tagName)
            throws FMEServerException;

    /**
     * Add a tag for a given queue if it does not already exist.
     *
     * @param tagName
     *     The tag name to be checked
     * @param metadata
     *     The tag metadata of type JobTagProp
     * @return true if tag is added successfully; false otherwise
     * @throws FMEServerException
     */
    boolean addTagIfNotExist(String tagName, JobTagProp metadata)
            throws FMEServerException;

    /**
     * Returns a list of all Job Routing Rules in the Job Router.
     *
     * @return The list of all job routing rules
     * @throws FMEServerException
     */
    List<FMEJobRoutingRule> getAllJobRoutingRules() throws FMEServerException;

    /**
     * Check if a given job routing rule ID exists in the Job Router.
     *
     * @param id
     *     The ID of a job routing rule
     * @return true if the job routing rule ID exists in the Job Router
     * @throws FMEServerException
     */
    boolean jobRoutingRuleExists(UUID id) throws FMEServerException;

    /**
     * Adds a new FMEJobRoutingRule, without checking
     * to avoid a rule with the same priority in the Job Router.
     * This should only be used to import a new FMEJobRoutingRule.
     *
     * @param fmeJobRoutingRule
     *     The FMEJobRoutingRule to be added
     * @throws FMEServerException
     */
    void importAddJobRoutingRule(FMEJobRoutingRule fmeJobRoutingRule)
            throws FMEServerException;

    /**
     * Updates a FMEJobRoutingRule, without checking
     * to avoid a rule with the same priority in the Job Router.
     * This should only be used to import an updated FMEJobRoutingRule.
     *
     * @param fmeJobRoutingRule
     *     The FMEJobRoutingRule to be updated
     * @throws FMEServerException
     */
    void importUpdateJobRoutingRule(FMEJobRoutingRule fmeJobRoutingRule)
            throws FMEServerException;

    /**
     * @return The list of all engine assign rules without a stream type.
     *   This is useful because older rules without a stream type have to be
     *   "manually" exported and imported to ensure correctness.
     * @throws FMEServerException
     */
    List<FMEEngineAssignRule> getAllEngineAssignRulesWithoutStreamType()
        throws FMEServerException;

    /**
     * Check if a given engine assign rule ID exists in the Job Router.
     *
     * @param id
     *     The ID of an engine assign rule
     * @return true if the engine assign rule ID exists in the Job Router
     * @throws FMEServerException
     */
    boolean engineAssignRuleExists(UUID id) throws FMEServerException;

    /**
     * Imports a new engine assign rule.
     * This should only be used to import a new FMEEngineAssignRule.
     *
     * @param fMEEngineAssignRule
     *     The FMEEngineAssignRule to be added
     * @throws FMEServerException
     */
    void importAddEngineAssignRule(FMEEngineAssignRule fMEEngineAssignRule)
            throws FMEServerException;

    /**
     * Imports an updated engine assign rule.
     * This should only be used to import an updated FMEEngineAssignRule.
     *
     * @param fMEEngineAssignRule
     *     The FMEEngineAssignRule to be updated
     * @throws FMEServerException
     */
    void importUpdateEngineAssignRule(FMEEngineAssignRule fMEEngineAssignRule)
            throws FMEServerException;
}
