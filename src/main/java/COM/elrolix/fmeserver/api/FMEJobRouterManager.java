package COM.elrolix.fmeserver.api;

import java.util.List;

/**
 * This class allows the management of:
 * - Job routing tags (Create, get, remove, etc.).
 */
public class FMEJobRouterManager implements IFMEJobRouterManager, IFMEServerMessageConstants
{
    private final IFMEServerChannel channelHelper_;
    private final FMEServerResourceHelper resourceHelper_;


    /**
     * Construct an FMEJobRouterManager.
     *
     * @param resourceHelper the FMEServerResourceHelper
     * @param channelHelper  the IFMEServerChannel
     */
    public FMEJobRouterManager(FMEServerResourceHelper resourceHelper,
                               IFMEServerChannel channelHelper)
    {
        this.resourceHelper_ = resourceHelper;
        this.channelHelper_ = channelHelper;
    }

    /**
     * Create a tag.
     *
     * @param tag the IFMEJobRouterTag to add
     *
     * @throws FMEServerException if an error occurred when issuing the directive to FME Server
     */
    @Override
    public void createTag(IFMEJobRouterTag tag) throws FMEServerException
    {
        // A null tag throws NullPointerException here. The name must be non-empty before any
        // message is created.
        String name = tag.getName();
        checkParameters(name, "name");

        IFMEServerRequestMessage request = this.channelHelper_.createRequestMessage("JR_ADDTAG");
        // The whole tag object is sent. Only its name is checked on this side.
        request.append("tagObject", tag);

        this.channelHelper_.genericRequest(request);
    }

    /**
     * Determine if a tag exists.
     *
     * @param name the name of the tag
     *
     * @throws FMEServerException if an error occurred when issuing the directive to FME Server
     *
     * @return true if the tag exists on the server, false otherwise.
     */
    @Override
    public boolean tagExists(String name) throws FMEServerException
    {
        checkParameters(name, "name");

        IFMEServerRequestMessage request = this.channelHelper_
                .createRequestMessage("JR_TAGEXISTS");

        request.appendString("tagName", name);

        // The server's reply is read as a boolean.
        return this.channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * This method removes the tag from the Job Server.
     *
     * @param name                  The name of the tag to remove.
     * @return true if successful.
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public boolean removeTag(String name) throws FMEServerException
    {
        // Defaults are a protected stream tag (false) and reassigning repository engines to the
        // default tag (true).
        return removeTag(name, false);
    }

    /**
     * This method removes the tag from the Job Server.
     *
     * @param name                  The name of the tag to remove.
     * @param canRemoveStreamTag    If true, the stream tag can be removed normally.
     *
     * @return true if successful.
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public boolean removeTag(String name, boolean canRemoveStreamTag)
            throws FMEServerException
    {
        // Repository engines are reassigned to the default tag by default.
        return removeTag(name, canRemoveStreamTag, true);
    }

    @Override
    public boolean removeTag(String name, boolean canRemoveStreamTag, boolean
            assignRepoEngineToDefaultTag) throws FMEServerException
    {
        checkParameters(name, "name");

        IFMEServerRequestMessage request = this.channelHelper_.createRequestMessage("JR_REMOVETAG");
        request.appendString("tagName", name);
        request.appendBool("canRemoveStreamTag", canRemoveStreamTag);
        request.appendBool("assignRepoEngineToDefaultTag", assignRepoEngineToDefaultTag);
        return this.channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * Assigns the engine exclusively to the tag.
     * @param engineName            The name of the engine to assign to the tag.
     * @param tagName               The name of the tag the engine should be assigned to.
     *
     * @return true if successful.
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public boolean assignEngineExclusivelyToTag(String engineName, String tagName)
            throws FMEServerException
    {
        // An invalid tag name is reported under the label "name", matching the other methods.
        checkParameters(tagName, "name");
        checkParameters(engineName, "engineName");

        IFMEServerRequestMessage request = this.channelHelper_.
                createRequestMessage("JR_ASSIGNENGINEEXCLUSIVETOTAG");
        request.appendString("tagName", tagName);
        request.appendString("engineName", engineName);
        return this.channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * Gets information about the requested tag.
     * @param name                  The name of the tag to get.
     *
     * @return An IFMEJobRouterTag that will give you details on a tag.
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public IFMEJobRouterTag getTag(String name) throws FMEServerException
    {
        checkParameters(name, "name");

        IFMEServerRequestMessage request = this.channelHelper_.createRequestMessage("JR_GETTAG");

        request.appendString("tagName", name);

        return this.channelHelper_.genericRequest(request).getTag();
    }

    /**
     * Get the default tag.
     *
     * @return  The default Tag.
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public IFMEJobRouterTag getDefaultTag() throws FMEServerException
    {
        IFMEServerRequestMessage request = this.channelHelper_.createRequestMessage("JR_GETDEFAULTTAG");

        return this.channelHelper_.genericRequest(request).getTag();
    }

    /**
     * Initializes Default Tag statistics.
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public void initializeDefaultTagStatistics() throws FMEServerException
    {
        IFMEServerRequestMessage request = this.channelHelper_.
                createRequestMessage("JR_INITIALIZEDEFAULTTAGSTATISTICS");
        this.channelHelper_.genericRequest(request);
    }

    /**
     * Get all tags.
     *
     * @return  all tags
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public List<IFMEJobRouterTag> getTags() throws FMEServerException
    {
        // -1 for both offset and limit sends no paging, and null engine and repository send no
        // filters.
        return getTags(-1, -1, null, null);
    }

    /**
     * Get range of tags.
     *
     * @param offset from_index of tags
     *
     * @param limit limit of tags
     *
     * @return A list of IFMEJobRouterTag
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public List<IFMEJobRouterTag> getTags(int offset, int limit) throws FMEServerException
    {
        return getTags(offset, limit, null, null);
    }

    /**
     * Get tags which engine or repository name match
     *
     * @param engine engine name to match
     *
     * @param repository repository name to match
     *
     * @return A list of IFMEJobRouterTag
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public List<IFMEJobRouterTag> getTags(String engine, String repository) throws FMEServerException
    {
        return getTags(-1, -1, engine, repository);
    }

    /**
     * Get tags which engine or repository name match, inside a range
     *
     * @param offset from_index of tags
     *
     * @param limit limit of tags
     *
     * @param engine engine name to match
     *
     * @param repository repository name to match
     *
     * @return A list of IFMEJobRouterTag
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public List<IFMEJobRouterTag> getTags(int offset, int limit, String engine, String repository) throws FMEServerException
    {
        IFMEServerRequestMessage request = this.channelHelper_.createRequestMessage("JR_GETALLTAGS");

        extractListTagsDirectives(offset, limit, engine, repository, request);

        return this.channelHelper_.genericRequest(request).getTags();
    }

    /**
     * Get the tag summaries.
     *
     * @return A list of IFMEJobRouterTag
     *
     * @throws FMEServerException if there is an error communicating with FMEServer.
     */
    @Override
    public List<IFMEJobRouterTag> getAllTagSummaries() throws FMEServerException
    {
        IFMEServerRequestMessage request = this.channelHelper_
                .createRequestMessage("JR_GETALLTAGSUMMARIES");

        return this.channelHelper_.genericRequest(request).getTags();
    }

    /**
     * Get the number of tags.
     *
     * @return the total number of tags
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public long getNumTags() throws FMEServerException
    {
        // null filters mean the count covers all tags.
        return getNumTags(null, null);
    }

    /**
     * Get the number of tags which engine or repository name match.
     *
     * @param engine engine name to match
     *
     * @param repository repository name to match
     *
     * @return the total number of tags match
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public long getNumTags(String engine, String repository) throws FMEServerException
    {
        IFMEServerRequestMessage request = this.channelHelper_.createRequestMessage("JR_GETNUMTAGS");

        // Counting never pages, and the -1 values make sure no offset or limit is sent.
        extractListTagsDirectives(-1, -1, engine, repository, request);

        return this.channelHelper_.genericRequest(request).getNumber();
    }

    /**
     * Update a tag.
     *
     * @param tag the IFMEJobRouterTag to update
     *
     * @throws FMEServerException if there is an error communicating with FME Server.
     */
    @Override
    public void updateTag(IFMEJobRouterTag tag) throws FMEServerException
    {
        // Repository engines are reassigned to the default tag by default.
        updateTag(tag, true);
    }

    @Override
    public void updateTag(IFMEJobRouterTag tag, boolean assignRepoEngineToDefaultTag)
            throws FMEServerException
    {
        String name = tag.getName();
        checkParameters(name, "name");

        IFMEServerRequestMessage request = this.channelHelper_.createRequestMessage("JR_UPDATETAG");
        request.append("tagObject", tag);
        request.appendBool("assignRepoEngineToDefaultTag", assignRepoEngineToDefaultTag);
        this.channelHelper_.genericRequest(request);
    }

    /**
     * Refresh job routing.
     *
     * @throws FMEServerException
     */
    @Override
    public void refreshJobRouting() throws FMEServerException {
        IFMEServerRequestMessage request = this.channelHelper_.createRequestMessage("JR_REFRESH");
        this.channelHelper_.genericRequest(request);
    }


    /**
     * Only null and "" are rejected. A whitespace-only name passes. The message receives the
     * parameter label and the provided value.
     */
    private void checkParameters(String providedName, String parameterName) throws FMEServerException
    {
        if (providedName == null || providedName.length() == 0)
        {
            throw new FMEServerException(
                    this.resourceHelper_.getMessageResourceString("QSInvalidParameter",
                    new Object[] {parameterName, providedName}));
        }
    }

    /**
     * Paging is sent only when neither value is -1. If just one is -1, neither is sent. Other
     * negative values pass through as strings. For example, (0, 20) sends offset "0" and limit
     * "20", while (10, -1) sends no paging.
     */
    private void extractListTagsDirectives(int offset, int limit, String engine, String repository, IFMEServerRequestMessage request)
    {
        if (limit != -1 && offset != -1)
        {
            request.appendString("offset", Integer.toString(offset));
            request.appendString("limit", Integer.toString(limit));
        }

        // null leaves the filter out, but an empty string is still sent as a filter value.
        if (engine != null)
        {
            request.appendString("engineName", engine);
        }
        if (repository != null)
        {
            request.appendString("repositoryName", repository);
        }
    }
}
