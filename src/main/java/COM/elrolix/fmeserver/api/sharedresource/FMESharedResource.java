/*
 * Wraps one named shared resource: it keeps the resource's metadata and turns each file operation
 * into a request message sent over the channel taken from the manager. All constructors end in the
 * full constructor, and the node constructor reads the same SHAREDRESOURCE attribute names that
 * addElement writes, so encodeTo output can be read back. Each operation follows the same steps:
 * check arguments with validateParam, create a request with an SR_ command, append srName and then
 * the paths, send it through genericRequest and read the typed result. A manager must be given for
 * any operation to work, because the channel and resource helpers are only set from it.
 */
package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Provide a general interface for shared resources in FME Server.
 * 
 * <p>
 * The provided APIs enable a remote application to access the shared resources via a consistent interface.
 * </p>
 * 
 * <p> The intention of this class is to support the SR protocol perspective of a shared resource, i.e. a set of
 * messages that work on a shared resource. </p>
 */
public class FMESharedResource implements IFMESharedResource, IFMEServerMessageConstants
{
    /**
     * Raw name sent as srName in every request; getName returns it through prettyUpString instead.
     */
    private String name_;
    private String owner_;
    /**
     * Only set by the UUID constructor; addElement does not write it and the node constructor does
     * not read it, so it is null after a round trip through XML.
     */
    private UUID ownerID_;
    private boolean isShareable_;

    private String displayName_;
    private String description_;
    private boolean isMigratable_;
    private String type_;
    private IFMEPropertyAccessor propAccessor_;
    private boolean isUpdatable_;
    /**
     * Both helpers stay null when no manager is passed, so any operation or failed validation on
     * such an instance throws NullPointerException.
     */
    private IFMEServerChannel channelHelper_ = null;
    private FMEServerResourceHelper resourceHelper_ = null;

    /**
     * Create instance of SharedResource
     * 
     * @param mpMgr The shared resource manager
     * @param type Shared Resource Type
     * @param name Shared Resource Name
     * @param displayName Shared Resource UI string name
     * @param description Shared Resource Description
     * @param isMigratable Indicate if the resource is migratable
     * @param owner Owner name
     * @param propAccessor The property accessor
     * @param isShareable Indicate if the resource is shareable
     * @param isUpdatable Indicate if the resource is updatable
     */
    public FMESharedResource(FMESharedResourceManager mpMgr,
                             String type,
                             String name,
                             String displayName,
                             String description,
                             boolean isMigratable,
                             String owner,
                             IFMEPropertyAccessor propAccessor,
                             boolean isShareable,
                             boolean isUpdatable)
    {
        // A null manager is allowed here so instances can be built for encoding only.
        if (mpMgr != null)
        {
            channelHelper_ = mpMgr.getChannelHelper();
            resourceHelper_ = mpMgr.getResourceHelper();
        }
        type_ = type;
        name_ = name;
        displayName_ = displayName;
        description_ = description;
        isMigratable_ = isMigratable;
        owner_ = owner;
        propAccessor_ = propAccessor;
        isShareable_ = isShareable;
        isUpdatable_ = isUpdatable;
    }

    /**
     * Create instance of SharedResource without property accessor. A new default property accessor is created.
     * 
     * @param mpMgr The shared resource manager
     * @param type Shared Resource Type
     * @param name Shared Resource Name
     * @param displayName Shared Resource UI string name
     * @param description Shared Resource Description
     * @param isMigratable Indicate if the resource is migratable
     * @param owner Owner name
     * @param isShareable Indicate if the resource is shareable
     * @param isUpdatable Indicate if the resource is updatable
     */
    public FMESharedResource(FMESharedResourceManager mpMgr,
                             String type,
                             String name,
                             String displayName,
                             String description,
                             boolean isMigratable,
                             String owner,
                             boolean isShareable,
                             boolean isUpdatable)
    {
        // Gives each resource its own empty accessor when none is supplied.
        this(mpMgr, type, name, displayName, description, isMigratable, owner, new FMEPropertyAccessor(), isShareable,
             isUpdatable);
    }

    /**
     * Create instance of SharedResource with the owner's ID as well as the owner's name.
     */
    public FMESharedResource(FMESharedResourceManager mpMgr, String type, String name, String displayName,
                             String description, boolean isMigratable, UUID ownerID, String owner,
                             boolean isShareable, boolean isUpdatable)
    {
        // Runs the full chain first, then sets the one field that chain never sets.
        this(mpMgr, type, name, displayName, description, isMigratable, owner, isShareable, isUpdatable);
        ownerID_ = ownerID;
    }

    /**
     * Create instance of SharedResource without an owner.
     */
    public FMESharedResource(FMESharedResourceManager mpMgr, String type, String name, String displayName,
                             String description, boolean isMigratable, boolean isShareable, boolean isUpdatable)
    {
        // The owner is left null; getOwner then returns whatever prettyUpString gives for null.
        this(mpMgr, type, name, displayName, description, isMigratable, (String) null, isShareable, isUpdatable);
    }

    /**
     * Shared Resource instance created from a xml node
     */
    public FMESharedResource(FMESharedResourceManager mpMgr, Node node)
    {
        // Boolean.valueOf is true only for the text "true" in any case, so "TRUE" gives true while
        // a missing attribute or "yes" gives false; the property accessor is read from the same
        // node.
        this(mpMgr, node.valueOf("@type"), node.valueOf("@name"), node.valueOf("@displayname"), node
                .valueOf("@description"), Boolean.valueOf(node.valueOf("@ismigratable")).booleanValue(),
             node.valueOf("@owner"), FMEPropertyAccessor.getPropertyAccessorFromNode(node), Boolean.valueOf(
                     node.valueOf("@isshareable")).booleanValue(), Boolean.valueOf(node.valueOf("@isupdatable"))
                     .booleanValue());
    }

    @Override
    public String getName()
    {
        return FMEServerUtils.prettyUpString(name_);
    }

    @Override
    public String getOwner()
    {
        return FMEServerUtils.prettyUpString(owner_);
    }

    @Override
    public UUID getOwnerID()
    {
        return ownerID_;
    }

    @Override
    public boolean isShareable()
    {
        return isShareable_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return FMEServerUtils.prettyUpString(displayName_);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return FMEServerUtils.prettyUpString(description_);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMigratable()
    {
        return isMigratable_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return type_;
    }

    @Override
    public boolean exists(IFMEPath path) throws FMEServerException
    {
        validateParam(path, "path");
        // Every request names this resource first, then adds the path being acted on.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_EXISTS");

        request.appendString("srName", this.name_);
        request.append("srPath", path);

        // The server's answer is read as a boolean.
        return channelHelper_.genericRequest(request).getBoolean();
    }

    @Override
    public boolean download(IFMEPath src, File dest) throws FMEServerException
    {
        validateParam(src, "src");
        validateParam(dest, "dest");
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_DOWNLOAD");

        request.appendString("srName", this.name_);
        request.append("srSrcPath", src);
        // CRC checking is turned off both as a message field and on the request itself; upload
        // turns both on, so the two settings are kept in step.
        request.appendString("itemFileCRCCheckingEnabled", "false");
        request.setCRCChecking(false);

        // The file is attached with the RECEIVE direction, so dest is the local target and is not
        // sent.
        request.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, dest);

        // The boolean result comes from the server reply, not from the local file.
        return channelHelper_.genericRequest(request).getBoolean();
    }

    @Override
    public void upload(File src, IFMEPath dest) throws FMEServerException
    {
        validateParam(src, "src");
        validateParam(dest, "dest");
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_UPLOAD");

        request.appendString("srName", this.name_);
        request.append("srDestPath", dest);
        request.appendString("itemFileCRCCheckingEnabled", "true");
        // Set before the file is attached, matching the order used in download.
        request.setCRCChecking(true);
        
        request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, src);

        // The reply is not read; a failure shows only as an FMEServerException.
        channelHelper_.genericRequest(request);
    }

    @Override
    public String generateDownloadUrl(IFMEPath path, Map<String, String> parameters)
            throws FMEServerException
    {
        validateParam(path, "path");
        IFMEServerRequestMessage request = channelHelper_
                .createRequestMessage("SR_DOWNLOAD_URL");

        request.appendString("srName", this.name_);
        request.append("srPath", path);
        // The caller's parameters go in as a string map under srParams; the returned URL is the
        // reply's string value.
        request.appendStringMap("srParams", parameters);

        return channelHelper_.genericRequest(request).getString();
    }

    @Override
    public String generateUploadUrl(IFMEPath path, Map<String, String> parameters)
            throws FMEServerException
    {
        validateParam(path, "path");
        IFMEServerRequestMessage request = channelHelper_
                .createRequestMessage("SR_UPLOAD_URL");

        request.appendString("srName", this.name_);
        request.append("srPath", path);
        request.appendStringMap("srParams", parameters);

        // Same message layout as generateDownloadUrl, differing only in the command name.
        return channelHelper_.genericRequest(request).getString();
    }

    @Override
    public void copy(IFMEPath src, IFMEPath dest) throws FMEServerException
    {
        validateParam(src, "src");
        validateParam(dest, "dest");
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_COPY");

        request.appendString("srName", this.name_);
        request.append("srSrcPath", src);
        // Source is appended before destination, the same order move uses.
        request.append("srDestPath", dest);

        channelHelper_.genericRequest(request);
    }

    @Override
    public void move(IFMEPath src, IFMEPath dest) throws FMEServerException
    {
        validateParam(src, "src");
        validateParam(dest, "dest");
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_MOVE");

        request.appendString("srName", this.name_);
        request.append("srSrcPath", src);
        request.append("srDestPath", dest);

        channelHelper_.genericRequest(request);
    }

    @Override
    public IFMEFileInfo get(IFMEPath path) throws FMEServerException
    {
        // Delegates with no directives so both overloads share one path.
        return get(path, null);
    }

    @Override
    public IFMEFileInfo get(IFMEPath path, Map<String, String> directives)
            throws FMEServerException
    {
        validateParam(path, "path");
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_GET");

        request.appendString("srName", this.name_);
        request.append("srPath", path);

        // The reply is read as a single file info.
        return channelHelper_.genericRequest(request).getFileInfo();
    }

    @Override
    public List<IFMEFileInfo> list(IFMEPath path) throws FMEServerException
    {
        return list(path, null);
    }

    @Override
    public List<IFMEFileInfo> list(IFMEPath path, Map<String, String> directives)
            throws FMEServerException
    {
        validateParam(path, "path");
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_LIST");

        request.appendString("srName", this.name_);
        request.append("srPath", path);

        // The reply is read as a list of file infos for the given path.
        return channelHelper_.genericRequest(request).getFileInfos();
    }

    @Override
    public void make(IFMEPath path) throws FMEServerException
    {
        validateParam(path, "path");
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_MAKE");

        request.appendString("srName", this.name_);
        request.append("srPath", path);

        // Nothing is returned; success is the absence of an exception.
        channelHelper_.genericRequest(request);
    }

    @Override
    public boolean delete(IFMEPath path) throws FMEServerException
    {
        validateParam(path, "path");
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_DELETE");

        request.appendString("srName", this.name_);
        request.append("srPath", path);

        // No srRecursive field is sent here, so the server's own default applies; the two-argument
        // form sends it explicitly.
        return channelHelper_.genericRequest(request).getBoolean();
    }

    @Override
    public boolean delete(IFMEPath path, boolean recursive) throws FMEServerException
    {
        validateParam(path, "path");
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("SR_DELETE");

        request.appendString("srName", this.name_);
        request.append("srPath", path);
        // Sent as the text "true" or "false".
        request.appendString("srRecursive", String.valueOf(recursive));

        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFMEPropertyAccessor getPropertyAccessor()
    {
        return propAccessor_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFMEPath createPath(String dirpath, String name)
    {
        // Builds the path locally with no server call; a missing trailing slash is added, so
        // ("/data", "a.txt") gives dirpath "/data/" and abspath "/data/a.txt", and a null name
        // becomes "".
        return new FMEPath(dirpath, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFMEPath createPath(String path)
    {
        // Splits at the last slash: "/data/a.txt" gives dirpath "/data/" and name "a.txt"; a path
        // with no slash leaves dirpath and name null.
        return new FMEPath(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUpdatable()
    {
        return isUpdatable_;
    }

    /**
     * Get list of SharedResource instances from a xml node.
     */
    public static List<IFMESharedResource> getSharedResourcesFromNode(FMESharedResourceManager srMgr,
                                                                      Node srNodes)
    {
        List<IFMESharedResource> sharedresources = new ArrayList<IFMESharedResource>();

        // Only direct SHAREDRESOURCE children are read; with none, an empty list is returned.
        List<Node> nodes = srNodes.selectNodes("./SHAREDRESOURCE");
        for (Node node : nodes)
        {
            // Every resource shares the given manager and so the same channel.
            FMESharedResource sharedresource = new FMESharedResource(srMgr, node);
            sharedresources.add(sharedresource);
        }

        return sharedresources;
    }

    /**
     * Get SharedResource instance from a xml node.
     */
    public static IFMESharedResource getSharedResourceFromNode(FMESharedResourceManager srMgr,
                                                               Node srNode)
    {
        FMESharedResource sharedresource = null;

        // Returns null when the node has no SHAREDRESOURCE child, so callers must check.
        Node node = srNode.selectSingleNode("./SHAREDRESOURCE");

        if (node != null)
        {
            sharedresource = new FMESharedResource(srMgr, node);
        }

        return sharedresource;
    }

    /**
     * Add element for the SharedResource instance to the root node
     */
    /* package */static Element addElement(IFMESharedResource resource, Element root)
    {
        Element elem = root.addElement("SHAREDRESOURCE");

        // Values come from the getters, so name, owner and the text fields are written after
        // prettyUpString rather than raw.
        elem.addAttribute("name", resource.getName());
        elem.addAttribute("displayname", resource.getDisplayName());
        elem.addAttribute("description", resource.getDescription());
        elem.addAttribute("ismigratable", String.valueOf(resource
                .isMigratable()));
        // String.valueOf writes "null" when the type is null, not an empty attribute.
        elem.addAttribute("type", String.valueOf(resource.getType()));

        elem.addAttribute("owner", resource.getOwner());
        elem.addAttribute("isshareable", String.valueOf(resource
                .isShareable()));
        elem.addAttribute("isupdatable", String.valueOf(resource
                .isUpdatable()));

        // The property accessor is nested inside the SHAREDRESOURCE element, where the node
        // constructor looks for it.
        FMEPropertyAccessor.addElement(resource.getPropertyAccessor(), elem);

        return elem;
    }

    /**
     * Parameter validation
     * 
     * @param param The parameter
     * @param name The parameter name
     * @throws FMEServerException Thrown if parameter is null
     */
    private void validateParam(Object param, String name) throws FMEServerException
    {
        if (param == null)
        {
            // The message is looked up by key with the parameter name filled in, so the error says
            // which argument was null.
            throw new FMEServerException(resourceHelper_.getMessage(
                    "QSInvalidParameter", name, null));
        }
    }

    @Override
    public void encodeTo(Element root)
    {
        addElement(this, root);
    }

}
