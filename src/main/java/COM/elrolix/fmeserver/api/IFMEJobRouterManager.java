package COM.elrolix.fmeserver.api;

import java.util.List;

/**
 * Creates, looks up, updates and removes Job Router tags and the engines assigned to them. The
 * getTags forms that take startAt and numResults return one page: startAt is the index of the
 * first tag and numResults is the largest number returned. The forms with sortField and sortOrder
 * take ASC or DESC as the order. getNumTags with an attribute and a value counts only the tags
 * that match that filter. The longer removeTag forms add flags named removeTagFromFMEEngines and
 * removeTagFromRepositories; their own docs repeat those of the single-argument form. updateTag
 * with refreshEngines chooses whether engines are refreshed after the update, while
 * refreshJobRouting refreshes routing for every engine. assignEngineExclusivelyToTag reports
 * success as a boolean rather than by throwing. Every method throws FMEServerException.
 */
public interface IFMEJobRouterManager {

	/**
	 * Creates a new tag.
	 *
	 * @param tag - IFMEJobRouterTag
	 * @throws FMEServerException
	 */
    void createTag(IFMEJobRouterTag tag) throws FMEServerException;

    /**
     * Determines whether the tag exists in the list of tags supported by Job Router.
     * @param tagName - The name of the tag.
     * @return True if the specified tag exists within the list of tags in Job Router.
     * @throws FMEServerException
     */
    boolean tagExists(String tagName) throws FMEServerException;

	/**
	 * Removes the specified Job Router tag. Returns true if the tag was removed.
	 *
	 * @param tagName - Name of tag.
	 * @return True if the specified tag was removed.
	 * @throws FMEServerException
	 */
    boolean removeTag(String tagName) throws FMEServerException;

	/**
	 * Removes the specified Job Router tag. Returns true if the tag was removed.
	 *
	 * @param tagName - Name of tag.
	 * @return True if the specified tag was removed.
	 * @throws FMEServerException
	 */
    boolean removeTag(String tagName, boolean removeTagFromFMEEngines) throws FMEServerException;

	/**
	 * Removes the specified Job Router tag. Returns true if the tag was removed.
	 *
	 * @param tagName - Name of tag.
	 * @return True if the specified tag was removed.
	 * @throws FMEServerException
	 */
    boolean removeTag(String tagName, boolean removeTagFromFMEEngines, boolean removeTagFromRepositories)
            throws FMEServerException;

	/**
	 * Assigns a given engine to a specified Job Router tag.
	 *
	 * @param engineID - FME Engine ID.
	 * @param tagName - Name of tag to assign.
	 * @return True if the FME Engine was assigned to the specified Job Router tag successfully.
	 * @throws FMEServerException
	 */
    boolean assignEngineExclusivelyToTag(String engineID, String tagName) throws FMEServerException;

	/**
	 * Retrieves a Job Router tag by name.
	 *
	 * @param tagName - Name of tag.
	 * @return The JobRouterTag specified by the tag name.
	 * @throws FMEServerException
	 */
    IFMEJobRouterTag getTag(String tagName) throws FMEServerException;

	/**
	 * Retrieves a list of Job Router tags. Returns a list of JobRouterTag objects.
	 *
	 * @return All of the JobRouterTag objects.
	 * @throws FMEServerException
	 */
    List<IFMEJobRouterTag> getTags() throws FMEServerException;

	/**
	 * Retrieves a subset (limited by a start number and number of results to return)
	 * of a list of Job Router tags. Returns a list of JobRouterTag objects.
	 *
	 * @param startAt - Index of the first result to return.
	 * @param numResults - Maximum number of results to return.
	 * @return A list of tags matching the criteria.
	 * @throws FMEServerException
	 */
    List<IFMEJobRouterTag> getTags(int startAt, int numResults) throws FMEServerException;

	/**
	 * Retrieves a sorted list of Job Router tags. Returns a list of JobRouterTag objects.
	 *
	 * @param sortField - Attribute to sort on.
	 * @param sortOrder - Sort order (ASC or DESC).
	 * @return A sorted list of Job Router tags.
	 * @throws FMEServerException
	 */
    List<IFMEJobRouterTag> getTags(String sortField, String sortOrder) throws FMEServerException;

	/**
	 * Retrieves a sorted subset of a list of Job Router tags. Returns a list of JobRouterTag objects.
	 *
	 * @param startAt - Index of the first result to return.
	 * @param numResults - Maximum number of results to return.
	 * @param sortField - Attribute to sort on.
	 * @param sortOrder - Sort order (ASC or DESC).
	 * @return A sorted subset of the list of Job Router tags.
	 * @throws FMEServerException
	 */
    List<IFMEJobRouterTag> getTags(int startAt, int numResults, String sortField, String sortOrder)
            throws FMEServerException;

	/**
	 * Retrieves summaries of all Job Router tags.
	 *
	 * @return Summaries of all of the Job Router tags.
	 * @throws FMEServerException
	 */
    List<IFMEJobRouterTag> getAllTagSummaries() throws FMEServerException;

	/**
	 * Retrieves the number of tags currently defined for Job Router.
	 *
	 * @return The number of tags defined for Job Router.
	 * @throws FMEServerException
	 */
    long getNumTags() throws FMEServerException;

	/**
	 * Retrieves the number of tags currently defined for Job Router matching specified criteria.
	 *
	 * @param attribute - Attribute to filter on.
	 * @param value - Attribute filter value.
	 * @return The number of tags defined for Job Router.
	 * @throws FMEServerException
	 */
    long getNumTags(String attribute, String value) throws FMEServerException;

	/**
	 * Retrieves the default tag object.
	 *
	 * @return The default tag object.
	 * @throws FMEServerException
	 */
    IFMEJobRouterTag getDefaultTag() throws FMEServerException;

	/**
	 * Initializes the statistics of the default tag.
	 *
	 * @throws FMEServerException
	 */
    void initializeDefaultTagStatistics() throws FMEServerException;

	/**
	 * Updates a given tag with the specified values.
	 *
	 * @param tag - New values.
	 * @throws FMEServerException
	 */
    void updateTag(IFMEJobRouterTag tag) throws FMEServerException;

	/**
	 * Updates a given tag with the specified values, optionally
	 * refreshing the engine routing.
	 *
	 * @param tag - New values.
	 * @param refreshEngines - Whether or not engines should be refreshed.
	 * @throws FMEServerException
	*/
    void updateTag(IFMEJobRouterTag tag, boolean refreshEngines) throws FMEServerException;

	/**
	 * Refreshes job routing for all engines.
	 *
	 * @throws FMEServerException
	 */
    void refreshJobRouting() throws FMEServerException;
}
