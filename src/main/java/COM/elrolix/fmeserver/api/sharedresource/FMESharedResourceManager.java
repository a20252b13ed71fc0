/*
 * Sends shared-resource administration calls to FME Server through a channel and decodes the
 * replies. Most public methods follow one path: check arguments, create a named request message
 * from the channel, append fields to it, and pass it to genericRequest, whose reply is read as a
 * boolean, a number, an object or a list. A bad argument raises FMEServerException with a
 * "QSInvalidParameter" message built by the resource helper, before anything is sent. The two
 * helpers are set once in the constructor and shared by every call, and no other state is kept, so
 * the calls need no particular order. The listing calls share private helpers that append the
 * limit directive and the optional user name.
 */
package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.List;
import java.util.Map;

/**
 * The facility for administering shared resources in FME Server.
 * @see IFMESharedResource
 */
public class FMESharedResourceManager implements IFMESharedResourceManager, IFMEServerMessageConstants
{
    /**
     * Creates every request message and sends it via genericRequest; assigned only in the
     * constructor.
     */
    private IFMEServerChannel channelHelper_ = null;
    /**
     * Builds the message text for the invalid-parameter exceptions; assigned only in the
     * constructor and also returned by getResourceHelper.
     */
    private FMEServerResourceHelper resourceHelper_ = null;

    /**
     * Stores both helpers as given, with no checks and no server contact.
     */
    public FMESharedResourceManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper) throws FMEServerException
    {
        resourceHelper_ = resourceHelper;
        channelHelper_ = channelHelper;
    }

    /**
     * Builds the object locally; no request is sent here, so it exists only on the client until it
     * is passed to addSharedResource. The manager passes itself as the first constructor argument.
     */
    public IFMESharedResource createSharedResource(String type, String name, String displayName, String description, boolean isMigratable)
    {
        return new FMESharedResource(this, type, name, displayName, description, isMigratable, null, false, true);
    }

    public List<IFMESharedResourceType> getSharedResourceTypes() throws FMEServerException
    {
        // The request carries only its name; the reply is decoded as the list of supported types.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_GET_SRTYPES"); //$NON-NLS-1$
        return channelHelper_.genericRequest(request).getSharedResourceTypes();
    }

    public boolean sharedResourceExists(String name) throws FMEServerException
    {
        // Every method that takes a resource name uses this null-or-empty check; "" throws with
        // the arguments {"name", ""} before any request is created.
        if (name == null || name.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name})); //$NON-NLS-1$ //$NON-NLS-2$

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_EXISTS_SR"); //$NON-NLS-1$
        request.appendString("srName", name); //$NON-NLS-1$

        // The server's answer is read from the reply as a boolean.
        return channelHelper_.genericRequest(request).getBoolean();
    }

    public void addSharedResource(IFMESharedResource sharedResource) throws FMEServerException
    {
        // A null resource is rejected first, so the getName call below cannot be made on null.
        if (sharedResource == null)
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "sharedResource", null)); //$NON-NLS-1$ //$NON-NLS-2$

        String name = sharedResource.getName();
        if (name == null || name.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name})); //$NON-NLS-1$ //$NON-NLS-2$

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_ADD_SR"); //$NON-NLS-1$
        // The whole resource object goes under "srObject"; add and update build the same message
        // and differ only in the request name.
        request.append("srObject", sharedResource); //$NON-NLS-1$

        channelHelper_.genericRequest(request);
    }

    public void updateSharedResource(IFMESharedResource sharedResource) throws FMEServerException
    {
        if (sharedResource == null)
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "sharedResource", null)); //$NON-NLS-1$ //$NON-NLS-2$

        String name = sharedResource.getName();
        if (name == null || name.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name})); //$NON-NLS-1$ //$NON-NLS-2$

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_UPDATE_SR"); //$NON-NLS-1$
        request.append("srObject", sharedResource); //$NON-NLS-1$

        channelHelper_.genericRequest(request);
    }

    public boolean removeSharedResource(String name) throws FMEServerException
    {
        // Same name check as sharedResourceExists; the reply boolean is returned to the caller.
        if (name == null || name.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name})); //$NON-NLS-1$ //$NON-NLS-2$

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_REMOVE_SR"); //$NON-NLS-1$
        request.appendString("srName", name); //$NON-NLS-1$

        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * Appends the SHAREDRESOURCE_LIMIT directive to the request, or an empty limit when no directives are given.
     **/
    private void appendResourceLimitFilter(IFMEServerRequestMessage request, Map<String, String> directives) throws FMEServerException
    {
        // Three cases: null map, map without the key, and map whose key has a value.
        if (directives == null)
        {
            // Null directives still send the field, with an empty value, so the request always
            // carries "srLimit".
            request.appendString("srLimit", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (!directives.containsKey("SHAREDRESOURCE_LIMIT")) //$NON-NLS-1$
        {
            // A map lacking SHAREDRESOURCE_LIMIT, including an empty map, throws instead of being
            // ignored.
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"directives", directives})); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            String directiveValue = directives.get("SHAREDRESOURCE_LIMIT"); //$NON-NLS-1$
            // The key mapped to null also throws; any non-null value, e.g. "10", is sent unchanged
            // as "srLimit", and so is an empty string.
            if (directiveValue == null)
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"directives", directives})); //$NON-NLS-1$ //$NON-NLS-2$
            
            request.appendString("srLimit", directiveValue); //$NON-NLS-1$
        }
    }

    public List<IFMESharedResource> getSharedResources(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_GET_SHAREDRESOURCES"); //$NON-NLS-1$
        // The message is created first, so a bad directive throws after creation but before
        // genericRequest sends anything.
        appendResourceLimitFilter(request, directives);
        // The manager passes itself to the decoder that turns the reply into resource objects.
        return channelHelper_.genericRequest(request).getSharedResources(this);
    }

    public long getNumSharedResources(Map<String, String> directives) throws FMEServerException
    {
        // The directives are not sent with this request.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_GET_NUMSHAREDRESOURCES"); //$NON-NLS-1$
        // The count is read from the reply as a number.
        return channelHelper_.genericRequest(request).getNumber();
    }

    public IFMESharedResource getSharedResource(String name) throws FMEServerException
    {
        if (name == null || name.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name})); //$NON-NLS-1$ //$NON-NLS-2$

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_GET_SHAREDRESOURCE"); //$NON-NLS-1$
        request.appendString("srName", name); //$NON-NLS-1$

        // Same decoding as the list call, with this manager passed in, but for a single resource.
        return channelHelper_.genericRequest(request).getSharedResource(this);
    }

    public void copy(String sharedResourceNameSrc, IFMEPath sharedResourcePathSrc, String sharedResourceNameDest, IFMEPath sharedResourcePathDest)
            throws FMEServerException
    {
        // Checks run in order source name, source path, destination name, destination path; only
        // the first failure is reported.
        if (sharedResourceNameSrc == null || sharedResourceNameSrc.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"sharedResourceNameSrc", sharedResourceNameSrc})); //$NON-NLS-1$ //$NON-NLS-2$
        if (!validPath(sharedResourcePathSrc))
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"sharedResourcePathSrc", sharedResourcePathSrc})); //$NON-NLS-1$ //$NON-NLS-2$
        if (sharedResourceNameDest == null || sharedResourceNameDest.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"sharedResourceNameDest", sharedResourceNameDest})); //$NON-NLS-1$ //$NON-NLS-2$
        if (!validPath(sharedResourcePathDest))
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"sharedResourcePathDest", sharedResourcePathDest})); //$NON-NLS-1$ //$NON-NLS-2$

        // Names go in as strings and paths as appended objects; copy and move build identical
        // messages apart from the request name.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_SR_COPY"); //$NON-NLS-1$
        request.appendString("srSrcName", sharedResourceNameSrc); //$NON-NLS-1$
        request.append("srSrcPath", sharedResourcePathSrc); //$NON-NLS-1$
        request.appendString("srDestName", sharedResourceNameDest); //$NON-NLS-1$
        request.append("srDestPath", sharedResourcePathDest); //$NON-NLS-1$

        channelHelper_.genericRequest(request);
    }

    public void move(String sharedResourceNameSrc, IFMEPath sharedResourcePathSrc, String sharedResourceNameDest, IFMEPath sharedResourcePathDest)
            throws FMEServerException
    {
        if (sharedResourceNameSrc == null || sharedResourceNameSrc.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"sharedResourceNameSrc", sharedResourceNameSrc})); //$NON-NLS-1$ //$NON-NLS-2$
        if (!validPath(sharedResourcePathSrc))
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"sharedResourcePathSrc", sharedResourcePathSrc})); //$NON-NLS-1$ //$NON-NLS-2$
        if (sharedResourceNameDest == null || sharedResourceNameDest.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"sharedResourceNameDest", sharedResourceNameDest})); //$NON-NLS-1$ //$NON-NLS-2$
        if (!validPath(sharedResourcePathDest))
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"sharedResourcePathDest", sharedResourcePathDest})); //$NON-NLS-1$ //$NON-NLS-2$

        // Same checks and field layout as copy; only the request name differs.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_SR_MOVE"); //$NON-NLS-1$
        request.appendString("srSrcName", sharedResourceNameSrc); //$NON-NLS-1$
        request.append("srSrcPath", sharedResourcePathSrc); //$NON-NLS-1$
        request.appendString("srDestName", sharedResourceNameDest); //$NON-NLS-1$
        request.append("srDestPath", sharedResourcePathDest); //$NON-NLS-1$

        channelHelper_.genericRequest(request);
    }

    public List<IFMESharedResourceUrlParam> getDownloadUrlParameterInfoList() throws FMEServerException
    {
        // No arguments are sent; the reply is decoded into URL parameter descriptions for
        // downloads.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_DOWNLOAD_URL_PARAMS"); //$NON-NLS-1$
        return channelHelper_.genericRequest(request).getSharedResourceUrlParams();
    }

    public List<IFMESharedResourceUrlParam> getUploadUrlParameterInfoList() throws FMEServerException
    {
        // Same as the download variant apart from the request name.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_UPLOAD_URL_PARAMS"); //$NON-NLS-1$
        return channelHelper_.genericRequest(request).getSharedResourceUrlParams();
    }

    public IFMESharedResourceStatus testSharedResource(IFMESharedResource sharedResource) throws FMEServerException
    {
        // Validates exactly as addSharedResource does, then sends the whole object for testing.
        if (sharedResource == null)
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "sharedResource", null)); //$NON-NLS-1$ //$NON-NLS-2$

        String name = sharedResource.getName();
        if (name == null || name.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name})); //$NON-NLS-1$ //$NON-NLS-2$

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_TEST_SHAREDRESOURCE"); //$NON-NLS-1$
        request.append("srObject", sharedResource); //$NON-NLS-1$

        // The reply is decoded as a status object rather than a boolean.
        return channelHelper_.genericRequest(request).getSharedResourceStatus();
    }

    public List<IFMESharedResource> getSharedResourcesOwned(String userName, Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_GET_SHAREDRESOURCES_BYUSER"); //$NON-NLS-1$
        // The user name is appended before the limit; a null user name leaves the field out, so
        // the request carries only "srLimit".
        appendUserName(request, userName);
        appendResourceLimitFilter(request, directives);
        return channelHelper_.genericRequest(request).getSharedResources(this);
    }

    public long getNumSharedResourcesOwned(String userName, Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_GET_NUMSHAREDRESOURCES_BYUSER"); //$NON-NLS-1$
        // Only the optional user name is appended; the directives map is not read here.
        appendUserName(request, userName);
        return channelHelper_.genericRequest(request).getNumber();
    }

    public IFMEServerChannel getChannelHelper()
    {
        // Returns the same channel that this manager uses for its own requests.
        return channelHelper_;
    }

    public FMEServerResourceHelper getResourceHelper()
    {
        // Returns the same helper that supplies this manager's error text.
        return resourceHelper_;
    }

    /**
     * Check to see if the path is valid
     */
    private boolean validPath(IFMEPath path)
    {
        // Only null is rejected; any non-null path passes, whatever it holds.
        return (path != null);
    }

    private void appendUserName(IFMEServerRequestMessage request, String userName)
    {
        // With a null name the "username" field is simply omitted rather than sent empty.
        if (userName != null)
        {
            request.appendString("username", userName); //$NON-NLS-1$
        }
    }
}
// END: FMESharedResourceManager
