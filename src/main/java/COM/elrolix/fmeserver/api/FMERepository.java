package COM.elrolix.fmeserver.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Client-side view of one repository on the server. Only the name, description, owner and sharing
 * flag are held locally. Every other query or change is sent as a request over the manager's
 * channel, keyed by the stored repository name.
 */
public class FMERepository implements IFMERepository, IFMEServerMessageConstants, IFMEServerAPIConstants
{
    //-----------------------------------------------------------------------------------------------------------------
    // Private Variables
    //-----------------------------------------------------------------------------------------------------------------
    private String   repName_;
    private String   repDescription_;
    private String   repOwner_;
    private UUID     repOwnerID_;
    private boolean  isShareable_;

    /**
     * Both helpers are taken from the manager in the constructor and stay null when none is given.
     */
    private IFMEServerChannel    channelHelper_   = null;
    private FMEServerResourceHelper resourceHelper_  = null;

    /**
     * Creates a Repository object, filling in the name and description
     *
     * @param repMgr         valid FMERepositoryManager
     * @param name           the repository name
     * @param description    the repository description
     */
    public FMERepository(FMERepositoryManager repMgr, String name, String description)
    {
        this(repMgr, name, description, null);
    }

    /**
     * Creates a Repository object, filling in the name, description, and owner name
     *
     * @param repMgr         valid FMERepositoryManager
     * @param name           the repository name
     * @param description    the repository description
     * @param owner          the repository owner name
     */
    public FMERepository(FMERepositoryManager repMgr, String name, String description, String owner)
    {
        this(repMgr, name, description, owner, false);
    }

    /**
     * Creates a Repository object, filling in all the information.
     *
     * @param repMgr         valid FMERepositoryManager
     * @param name           the repository name
     * @param description    the repository description
     * @param owner          the repository owner name
     * @param isShareable    the repository sharing status
     */
    public FMERepository(FMERepositoryManager repMgr, String name, String description, String owner, boolean isShareable)
    {
        // With a null repMgr both helpers stay null. The object can still report its name,
        // description, owner and sharing flag and encode itself. Every server call and every
        // parameter check dereferences these helpers, so they then fail with NullPointerException.
        if (repMgr != null)
        {
            channelHelper_ = repMgr.getChannelHelper();
            resourceHelper_ = repMgr.getResourceHelper();
        }

        repName_ = name;
        repDescription_ = description;
        repOwner_ = owner;
        isShareable_ = isShareable;
    }

    /**
     * Creates a Repository object whose owner is given by ID and name.
     */
    public FMERepository(FMERepositoryManager repMgr, String name, String description, UUID ownerID, String owner, boolean isShareable)
    {
        this(repMgr, name, description, owner, isShareable);
        repOwnerID_ = ownerID;
    }

    /**
     * Creates a Repository object, filling in all the information.
     *
     * @param repMgr         valid FMERepositoryManager
     * @param node           the node to get the repository information from.
     */
    public FMERepository(FMERepositoryManager repMgr, Node node)
    {
        // These attribute names must match the ones addElement writes. A missing attribute reads
        // as an empty string rather than null. isshareable is true only when its text is "true" in
        // any letter case, so a missing or misspelled value gives false.
        this(repMgr, node.valueOf("@name"), node.valueOf("@description"), node.valueOf("@owner"), Boolean.valueOf(node.valueOf("@isshareable")).booleanValue());
        String ownerID = node.valueOf("@ownerid");
        repOwnerID_ = ownerID.isEmpty() ? null : UUID.fromString(ownerID);
    }

    /**
     * Constructs an array of repository objects from a list of repositories.
     */
    public static ArrayList<IFMERepository> getRepositoriesFromNode(FMERepositoryManager repMgr, Node repositoryNodes)
    {
        ArrayList<IFMERepository> repositories = new ArrayList<IFMERepository>();
        // Only direct REPOSITORY children are taken, in document order, and deeper ones are not
        // searched. A node with no such children gives an empty list, never null.
        List<Node> nodes = repositoryNodes.selectNodes("./REPOSITORY");

        for (Node node : nodes)
        {
            FMERepository repository = new FMERepository(repMgr, node);
            repositories.add(repository);
        }

        return repositories;
    }

    /**
     * Constructs an repository object from a single repository.
     */
    public static IFMERepository getRepositoryFromNode(FMERepositoryManager repMgr, Node repositoryNode)
    {
        FMERepository repository = null;
        // Only the first direct REPOSITORY child is used. The method returns null when there is
        // none, so callers must check.
        Node node = repositoryNode.selectSingleNode("./REPOSITORY");
        if (node != null)
        {
            repository = new FMERepository(repMgr, node);
        }

        return repository;
    }

    /**
     * Helper method:  Adds a repository XML element to a root XML element.
     */
    static Element addElement(IFMERepository rep, Element root)
    {
        // The getters are used, not the fields, so the written name, description and owner are the
        // prettyUpString forms rather than the stored values.
        Element elem = root.addElement("REPOSITORY");
        elem.addAttribute("name", rep.getName());
        elem.addAttribute("description", rep.getDescription());
        elem.addAttribute("owner", rep.getOwner());
        if (rep.getOwnerID() != null)
            elem.addAttribute("ownerid", rep.getOwnerID().toString());
        // String.valueOf writes "true" or "false", which the Node constructor reads back with
        // Boolean.valueOf. A repository encoded here and parsed again therefore keeps its sharing
        // flag.
        elem.addAttribute("isshareable", String.valueOf(rep.isShareable()));

        return elem;
    }

    /**
     * Helper method to compute the CRC checksum of a given file.
     *
     * @param       file to compute CRC32 checksum
     * @param       chunkSize size of the read buffer
     * @return      a long integer representing the checksum
     * @exception   FMEServerException when a locale specific description of the error
     */
    public static long computeCRC32(File file, int chunkSize) throws FMEServerException
    {
        // chunkSize only sets the read buffer size, so any positive size gives the same checksum
        // for the same bytes. It must be positive, because a negative size throws
        // NegativeArraySizeException, which is not wrapped in FMEServerException.
        CheckedInputStream cis = null;

        try
        {
            cis = new CheckedInputStream(new FileInputStream(file), new CRC32());
            byte[] tempBuf = new byte[chunkSize];
            // read returns -1 only at end of file, so the loop runs until every byte has passed
            // through the CRC32. For a 10,000-byte file and a 4,096-byte buffer, it reads 4,096,
            // then 4,096, then 1,808 bytes, and then gets -1.
            while (cis.read(tempBuf) >= 0)
            {
                // reading the whole stream updates the checksum
            }

            // CRC32 yields a 32-bit value held in a long, so the result is always between 0 and
            // 4,294,967,295 and never negative.
            return cis.getChecksum().getValue();
        }
        catch (IOException ioex)
        {
            // A missing or unreadable file arrives here as FileNotFoundException or another
            // IOException. It is rethrown as FMEServerException carrying only its localized
            // message.
            throw new FMEServerException(ioex.getLocalizedMessage());
        }
        finally
        {
            //dispose
            IOUtils.closeQuietly(cis);
        }
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Public Interface 
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Returns the Name item of the repository
     *
     * @return   the name of the repository
     */
    @Override
    public String getName()
    {
        // This is the prettyUpString form for display and encoding. Requests use the stored name
        // unchanged.
        return FMEServerUtils.prettyUpString(repName_);
    }

    /**
     * Returns the Description item of the repository
     *
     * @return   the description of the repository
     */

    @Override
    public String getDescription()
    {
        return FMEServerUtils.prettyUpString(repDescription_);
    }

    /**
     * Checks for the existence of a named item within the repository. This method will only check for the existence of the item not if
     * the contents (i.e., the workspace document, or template document) is correct
     *
     * @param   itemName the name of the item
     * @return true, if item exists
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public boolean itemExists(String itemName) throws FMEServerException
    {
        // Null and empty names are rejected before any request is built, so the server is never
        // asked about them.
        if (itemName == null || itemName.length() == 0)
        {
            // The message resource receives the parameter name and its rejected value, which may
            // be null.
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_ITEMEXISTS");
        // repName_ is sent as stored, not through getName, so the server receives the raw name
        // even where getName returns a changed form. Every request in this class does the same.
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getBoolean();
    }

    /**
     * Retrieves a named item within the repository.
     *
     * @param   itemName the name of the item
     * @param   itemFilePath the fully qualified path of the file where the item contents will be stored
     * @return true, if the item was returned successfully, false if the item was not returned successfully
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public boolean getItem(String itemName, String itemFilePath) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        if (itemFilePath == null || itemFilePath.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemFilePath", itemFilePath}));
        }

        // The target file is not checked for existence, because the item contents are received
        // into it and it need not exist yet.
        File itemFile = new File(itemFilePath);
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_ITEM");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        // CRC checking is enabled twice, as a request field and on the message object. Every file
        // transfer in this class sets the two together.
        request.appendString("itemFileCRCCheckingEnabled", "true");
        request.setCRCChecking(true);
        request.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, itemFile);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getBoolean();
    }

    /**
     * Creates a named item within the repository.
     *
     * @param   itemName the name of the item
     * @param   itemFilePath the fully qualified name of the file containing the item contents
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public void addItem(String itemName, String itemFilePath) throws FMEServerException
    {
        // The file path is checked before the name, so when both are invalid the error names
        // itemFilePath.
        if (itemFilePath == null || itemFilePath.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemFilePath", itemFilePath}));
        }

        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        File itemFile = new File(itemFilePath);
        // exists and isFile together reject both a missing path and a directory before anything is
        // sent.
        if (!itemFile.exists() || !itemFile.isFile())
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemFilePath", itemFilePath}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_ADD_ITEM");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("itemFileCRCCheckingEnabled", "true");
        request.setCRCChecking(true);
        request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, itemFile);
        channelHelper_.genericRequest(request);
    }

    /**
     * Updates a named item within the repository.
     *
     * @param   itemName the name of the item
     * @param   itemFilePath the fully qualified name of the file containing the item contents
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public void updateItem(String itemName, String itemFilePath) throws FMEServerException
    {
        if (itemFilePath == null || itemFilePath.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemFilePath", itemFilePath}));
        }

        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        File itemFile = new File(itemFilePath);
        // Same checks as addItem: the path must name an existing regular file before the update is
        // sent.
        if (!itemFile.exists() || !itemFile.isFile())
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemFilePath", itemFilePath}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_UPDATE_ITEM");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("itemFileCRCCheckingEnabled", "true");
        request.setCRCChecking(true);
        request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, itemFile);

        channelHelper_.genericRequest(request);
    }


    /**
     * Removes a named item within the repository.
     *
     * @param   itemName the name of the item
     * @return true, if the item was removed successfully, false if the item was not removed successfully
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public boolean removeItem(String itemName) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_REMOVE_ITEM");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getBoolean();
    }

    /**
     * Checks for the existence of a named auxiliary item within the repository.
     *
     * @param   itemName the name of the item
     * @param   resourceName the name of the auxiliary item
     * @return true, if auxiliary item exists
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public boolean resourceExists(String itemName, String resourceName) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        if (resourceName == null || resourceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceName", resourceName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_ITEMRESOURCEEXISTS");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("resourceName", resourceName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getBoolean();
    }

    /**
     * Retrieves a named auxiliary item within the repository.
     *
     * @param   itemName the name of the item
     * @param   resourceName the name of the auxiliary item
     * @param   resourceFilePath the fully qualified path of the file where the item contents will be stored
     * @return true, if the item was returned successfully, false if the item was not returned successfully
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public boolean getResource(String itemName, String resourceName, String resourceFilePath) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }
        
        if (resourceName == null || resourceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceName", resourceName}));
        }

        if (resourceFilePath == null || resourceFilePath.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceFilePath", resourceFilePath}));
        }

        // As in getItem, the target file is not checked, because the resource contents are
        // received into it.
        File resourceFile = new File(resourceFilePath);

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_ITEMRESOURCE");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("resourceName", resourceName);
        request.appendString("resourceFileCRCCheckingEnabled", "true");
        request.setCRCChecking(true);
        request.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, resourceFile);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getBoolean();
    }

    /**
     * Creates a named auxiliary item within the repository.
     *
     * @param   itemName the name of the item
     * @param   resourceName the name of the auxiliary item
     * @param   resourceFilePath the fully qualified name of the file containing the item contents
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public void addResource(String itemName, String resourceName, String resourceFilePath) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        if (resourceFilePath == null || resourceFilePath.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceFilePath", resourceFilePath}));
        }

        // A resource may not share its item's name. This rule applies only when adding or updating
        // a resource, not when reading, checking or removing one.
        if (resourceName == null || resourceName.length() == 0 || resourceName.equals(itemName))
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceName", resourceName}));
        }

        File resourceFile = new File(resourceFilePath);
        // A missing path or a directory is rejected here, after the name checks, so no request is
        // built for it.
        if (!resourceFile.exists() || !resourceFile.isFile())
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceFilePath", resourceFilePath}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_ADD_ITEMRESOURCE");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("resourceName", resourceName);
        request.appendString("resourceFileCRCCheckingEnabled", "true");
        request.setCRCChecking(true);
        request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, resourceFile);

        channelHelper_.genericRequest(request);
    }

    /**
     * Updates a named auxiliary item within the repository.
     *
     * @param   itemName the name of the item
     * @param   resourceName the name of the auxiliary item
     * @param   resourceFilePath the fully qualified name of the file containing the item contents
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public void updateResource(String itemName, String resourceName, String resourceFilePath) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        if (resourceFilePath == null || resourceFilePath.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceFilePath", resourceFilePath}));
        }

        // Same name rule as addResource: a resource named like its item is rejected before the
        // file is checked.
        if (resourceName == null || resourceName.length() == 0 || resourceName.equals(itemName))
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceName", resourceName}));
        }

        File resourceFile = new File(resourceFilePath);
        if (!resourceFile.exists() || !resourceFile.isFile())
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceFilePath", resourceFilePath}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_UPDATE_ITEMRESOURCE");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("resourceName", resourceName);
        request.appendString("resourceFileCRCCheckingEnabled", "true");
        request.setCRCChecking(true);
        request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, resourceFile);

        channelHelper_.genericRequest(request);
    }

    /**
     * Removes a named auxiliary item within the repository.
     *
     * @param   itemName the name of the item
     * @param   resourceName the name of the auxiliary item
     * @return true, if the item was removed successfully, false if the item was not removed successfully
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public boolean removeResource(String itemName, String resourceName) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        if (resourceName == null || resourceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceName", resourceName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_REMOVE_ITEMRESOURCE");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("resourceName", resourceName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getBoolean();
    }

    /**
     * Retrieves summary information for the workspaces in this repository.
     *
     * The 'ENABLE_FILTER' directive is supported in this method.
     *
     * @param   directives map of directives
     * @return a List of IFMEWorkspaceSummary.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public List<IFMEWorkspaceSummary> getWorkspaceSummaries(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_WORKSPACESUMMARIESVIEW");
        request.appendString("repositoryName", repName_);

        // A null map asks for all workspaces. A non-null map without ENABLE_FILTER adds no
        // enableFilter field to the request. Values are matched exactly and case-sensitively, so
        // "enabled" is rejected along with any other unknown value.
        if (directives == null)
        {
            request.appendString("enableFilter", "All");
        }
        else if (directives.containsKey("ENABLE_FILTER"))
        {
            String directiveValue = directives.get("ENABLE_FILTER");
            // The directive uses upper-case words, while the request field uses All, Enabled and
            // Disabled; this mapping must stay one-to-one.
            if (directiveValue.equals("ALL"))
            {
                request.appendString("enableFilter", "All");
            }
            else if (directiveValue.equals("ENABLED"))
            {
                request.appendString("enableFilter", "Enabled");
            }
            else if (directiveValue.equals("DISABLED"))
            {
                request.appendString("enableFilter", "Disabled");
            }
            else
            {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }
        }

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getWorkspaceSummaries();
    }


    /**
     * Retrieves details of all the workspaces in this repository.
     *
     * The 'ENABLE_FILTER' directive is supported in this method.
     *
     * @param   directives map of directives
     * @return a List of IFMEWorkspace.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public List<IFMEWorkspace> getWorkspaces(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_WORKSPACESVIEW");
        request.appendString("repositoryName", repName_);

        // Same filter mapping as getWorkspaceSummaries, including no enableFilter field when the
        // key is absent from a non-null map.
        if (directives == null)
        {
            request.appendString("enableFilter", "All");
        }
        else if (directives.containsKey("ENABLE_FILTER"))
        {
            String directiveValue = directives.get("ENABLE_FILTER");
            if (directiveValue.equals("ALL"))
            {
                request.appendString("enableFilter", "All");
            }
            else if (directiveValue.equals("ENABLED"))
            {
                request.appendString("enableFilter", "Enabled");
            }
            else if (directiveValue.equals("DISABLED"))
            {
                request.appendString("enableFilter", "Disabled");
            }
            else
            {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }
        }

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getWorkspaces();
    }

    /**
     * Retrieves details of a named workspace in this repository.
     *
     * @param   workspaceName the name of the workspace
     * @return the IFMEWorkspace.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public IFMEWorkspace getWorkspace(String workspaceName) throws FMEServerException
    {
        if (workspaceName == null || workspaceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"workspaceName", workspaceName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_WORKSPACEVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("workspaceName", workspaceName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getWorkspace();
    }


    /**
     * Retrieves details of all the customFormats in this repository.
     *
     * @param   directives map of directives, currently not used
     * @return a List of IFMECustomFormat.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public ArrayList<IFMECustomFormat> getCustomFormats(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_CUSTOMFORMATSVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("enableFilter", "All");

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getCustomFormats();
    }

    /**
     * Retrieves details of a named customFormat in this repository.
     *
     * @param   customFormatName the name of the customFormat
     * @return the IFMECustomFormat.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public IFMECustomFormat getCustomFormat(String customFormatName) throws FMEServerException
    {
        if (customFormatName == null || customFormatName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"customFormatName", customFormatName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_CUSTOMFORMATVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("customFormatName", customFormatName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getCustomFormat();
    }


    /**
     * Retrieves details of all the customTransformers in this repository.
     *
     * @param   directives map of directives, currently not used
     * @return a List of IFMECustomTransformer.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public ArrayList<IFMECustomTransformer> getCustomTransformers(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_CUSTOMTRANSFORMERSVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("enableFilter", "All");

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getCustomTransformers();
    }


    /**
     * Retrieves details of a named customTransformer in this repository.
     *
     * @param   customTransformerName the name of the customTransformer
     * @return the IFMECustomTransformer.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public IFMECustomTransformer getCustomTransformer(String customTransformerName) throws FMEServerException
    {
        if (customTransformerName == null || customTransformerName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"customTransformerName", customTransformerName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_CUSTOMTRANSFORMERVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("customTransformerName", customTransformerName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getCustomTransformer();
    }


    /**
     * Retrieves details of all the aux resources of an item in this repository.
     *
     * @param   itemName item name
     * @param   directives map of directives, currently not used
     * @return a List of IFMEResource.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public ArrayList<IFMEResource> getResources(String itemName, Map<String, String> directives) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceName", itemName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_ITEMRESOURCESVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("enableFilter", "All");

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getResources();
    }


    /**
     * Retrieves details of an auxiliary resource of an item in this repository.
     *
     * @param   itemName the name of the item
     * @param   resourceName the name of the auxiliary item
     * @return the IFMEResource.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public IFMEResource getResource(String itemName, String resourceName) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"resourceName", itemName}));
        }

        if (resourceName == null || resourceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"auxResourceName", resourceName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_ITEMRESOURCEVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("resourceName", resourceName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getResource();
    }

    /**
     * Retrieves details of the available services of this repository.
     * 
     * The 'ENABLE_FILTER' and 'WORKSPACE_NAME' directives are supported in this method.
     * 
     * @param
     *            directives map of directives
     * @return a List of IFMEWorkspaceService.
     * @exception FMEServerException
     *                when a locale specific description of the error
     */
    @Override
    public ArrayList<IFMEWorkspaceService> getWorkspaceServices(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_WORKSPACESERVICES");
        request.appendString("repositoryName", repName_);

        // Unlike the workspace listings, a non-null map without ENABLE_FILTER still sends All
        // here, so this request always carries a filter field.
        if (directives == null)
        {
            request.appendString("enableFilter", "All");
        }
        else
        {
            if (directives.containsKey("ENABLE_FILTER"))
            {
                String directiveValue = directives.get("ENABLE_FILTER");

                if (directiveValue.equals("ENABLED"))
                {
                    request.appendString("enableFilter", "Enabled");
                }
                else if (directiveValue.equals("DISABLED"))
                {
                    request.appendString("enableFilter", "Disabled");
                }
                else if (directiveValue.equals("ALL"))
                {
                    request.appendString("enableFilter", "All");
                }
                else
                {
                    throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]
                    { "directives", directives }));
                }
            }
            else
            {
                request.appendString("enableFilter", "All");
            }

            // The workspace name is added only when the key is present and is passed through
            // without any check.
            if (directives.containsKey("WORKSPACE_NAME"))
            {
                request.appendString("workspaceName", directives.get("WORKSPACE_NAME"));
            }
        }

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getWorkspaceServices();
    }

    /**
     * Returns true if the named workspace service is registered for the workspace in this repository; false otherwise.
     * 
     * @param
     *            workspaceName the name of the workspace
     * @param
     *            serviceName the name of the service
     * @return true if the service is registered for the workspace, false otherwise.
     * @exception FMEServerException
     *                when a locale specific description of the error
     */
    @Override
    public boolean workspaceServiceExists(String workspaceName, String serviceName) throws FMEServerException
    {
        if (workspaceName == null || workspaceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]
            { "workspaceName", workspaceName }));
        }

        if (serviceName == null || serviceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]
            { "serviceName", serviceName }));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_WORKSPACESERVICEEXISTS");
        request.appendString("repositoryName", repName_);
        request.appendString("workspaceName", workspaceName);
        request.appendString("serviceName", serviceName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getBoolean();
    }

    /**
     * Registers a workspace service in this repository.
     * 
     * @param
     *            workspaceName the name of the workspace
     * @param
     *            serviceName the name of the service
     * @exception FMEServerException
     *                when a locale specific description of the error
     */
    @Override
    public void registerWorkspaceService(String workspaceName, String serviceName) throws FMEServerException
    {
        if (workspaceName == null || workspaceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]
            { "workspaceName", workspaceName }));
        }

        if (serviceName == null || serviceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]
            { "serviceName", serviceName }));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_REGISTER_WORKSPACESERVICE");
        request.appendString("repositoryName", repName_);
        request.appendString("workspaceName", workspaceName);
        request.appendString("serviceName", serviceName);

        channelHelper_.genericRequest(request);
    }

    /**
     * Deregisters a workspace service in this repository.
     * 
     * @param
     *            workspaceName the name of the workspace
     * @param
     *            serviceName the name of the service
     * @return true if the deregistration was successful, false otherwise.
     * @exception FMEServerException
     *                when a locale specific description of the error
     */
    @Override
    public boolean deregisterWorkspaceService(String workspaceName, String serviceName) throws FMEServerException
    {
        if (workspaceName == null || workspaceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]
            { "workspaceName", workspaceName }));
        }

        if (serviceName == null || serviceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]
            { "serviceName", serviceName }));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_DEREGISTER_WORKSPACESERVICE");
        request.appendString("repositoryName", repName_);
        request.appendString("workspaceName", workspaceName);
        request.appendString("serviceName", serviceName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getBoolean();
    }

    /**
     * Retrieves summary information for a workspace of this repository.
     *
     * @param   workspaceName the name of the workspace
     * @return the IFMEWorkspaceSummary.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public IFMEWorkspaceSummary getWorkspaceSummary(String workspaceName) throws FMEServerException
    {
        if (workspaceName == null || workspaceName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"workspaceName", workspaceName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_WORKSPACESUMMARYVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("workspaceName", workspaceName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getWorkspaceSummary();
    }

    /**
     * Retrieves the templates in this repository.
     *
     * @param   directives map of directives, currently not used
     * @return a List of IFMETemplate.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public ArrayList<IFMETemplate> getTemplates(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_TEMPLATESVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("enableFilter", "All");

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getTemplates();
    }

    /**
     * Retrieves details of a named template in this repository.
     *
     * @param   templateName the name of the template
     * @return the IFMETemplate.
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public IFMETemplate getTemplate(String templateName) throws FMEServerException
    {
        if (templateName == null || templateName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"templateName", templateName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_TEMPLATEVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("templateName", templateName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getTemplate();
    }

    /**
     * Retrieves named item from the repository.
     *
     * @param   itemName name of item
     * @return the IFMEItem
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public IFMEItem getItem(String itemName) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_ITEMVIEW");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getItem();
    }

    /**
     * Retrieves summaries about items from the repository.
     *
     * @param   directives map of directives
     * @return the list of IFMEItemSummarys
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public List<IFMEItemSummary> getItemSummaries(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_ITEMSUMMARIES");
        request.appendString("repositoryName", repName_);

        // A null map sends an empty limit. A non-null map must hold ITEMSUMMARY_LIMIT with a
        // non-null value, so an empty map is rejected. The value is sent as text without checking
        // that it is a number.
        if (directives == null)
        {
            request.appendString("itemSummaryLimit", "");
        }
        else
        {
            if (directives.containsKey("ITEMSUMMARY_LIMIT"))
            {
                String directiveValue = directives.get("ITEMSUMMARY_LIMIT");
                if (directiveValue == null)
                {
                    throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
                }
                else
                {
                    request.appendString("itemSummaryLimit", directiveValue);
                }
            }
            else
            {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }
        }

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getItemSummaries();
    }

    /**
     * Retrieves number of item summaries.
     *
     * @return number of item summaries
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public long getNumItemSummaries(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_NUMITEMSUMMARIES");
        request.appendString("repositoryName", repName_);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getNumber();
    }

    @Override
    public List<IFMEServiceSummary> getServiceSummaries(String itemName, Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_SERVICESUMMARIES");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getServiceSummaries();
    }

    /**
     * Retrieves summaries about items from the repository for the given user.
     *
     * A null userName is not sent with the request.
     *
     * @param  userName name of the user
     * @param   directives map of directives
     * @return the list of IFMEItemSummarys
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public List<IFMEItemSummary> getItemSummaries(String userName, Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_ITEMSUMMARIES_BYREPUSER");
        // A null userName leaves the username field out entirely, so the request then carries only
        // repositoryName and the limit.
        appendUserName(request, userName);
        request.appendString("repositoryName", repName_);

        // Same limit rules as getItemSummaries(Map): null sends an empty limit, and a non-null map
        // without a non-null ITEMSUMMARY_LIMIT is rejected.
        if (directives == null)
        {
            request.appendString("itemSummaryLimit", "");
        }
        else
        {
            if (directives.containsKey("ITEMSUMMARY_LIMIT"))
            {
                String directiveValue = directives.get("ITEMSUMMARY_LIMIT");
                if (directiveValue == null)
                {
                    throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
                }
                else
                {
                    request.appendString("itemSummaryLimit", directiveValue);
                }
            }
            else
            {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }
        }

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getItemSummaries();
    }

    /**
     * Retrieves number of item summaries for the given user.
     *
     * A null userName is not sent with the request.
     *
     * @param userName name of the user
     *
     * @return number of item summaries
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public long getNumItemSummaries(String userName, Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_NUMITEMSUMMARIES_BYREPUSER");
        appendUserName(request, userName);
        request.appendString("repositoryName", repName_);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getNumber();
    }

    /**
     * Adds a favorite item of the repository.
     *
     * @param   itemName name of item
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public void addFavoriteItem(String itemName) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_ADD_FAVORITE_ITEM");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);

        channelHelper_.genericRequest(request);
    }


    /**
     * Removes a favorite item of the repository.
     *
     * @param   itemName name of item
     * @return true, if the item was deleted successfully, false if the item was not deleted successfully
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public boolean removeFavoriteItem(String itemName) throws FMEServerException
    {
        if (itemName == null || itemName.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"itemName", itemName}));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_REMOVE_FAVORITE_ITEM");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getBoolean();
    }

    /**
     * Gets favorite item summaries from the repository for the given user.
     *
     * @param   userName name of the user
     * @param   directives map of directives
     * @return list of IFMEItemSummary
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public List<IFMEItemSummary> getFavoriteItemSummaries(String userName, Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_FAVORITEITEMSUMMARIES_BYREPUSER");
        appendUserName(request, userName);
        request.appendString("repositoryName", repName_);

        // Same limit rules as getItemSummaries(Map), applied to favorites.
        if (directives == null)
        {
            request.appendString("itemSummaryLimit", "");
        }
        else
        {
            if (directives.containsKey("ITEMSUMMARY_LIMIT"))
            {
                String directiveValue = directives.get("ITEMSUMMARY_LIMIT");
                if (directiveValue == null)
                {
                    throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
                }
                else
                {
                    request.appendString("itemSummaryLimit", directiveValue);
                }
            }
            else
            {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives", directives}));
            }
        }

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getItemSummaries();
    }

    /**
     * Retrieves number of favorite item summaries for the given user.
     *
     * @param userName name of the user
     *
     * @return number of item summaries
     * @exception FMEServerException when a locale specific description of the error
     */
    @Override
    public long getNumFavoriteItemSummaries(String userName, Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_NUMFAVORITEITEMSUMMARIES_BYREPUSER");
        appendUserName(request, userName);
        request.appendString("repositoryName", repName_);

        IFMEServerResponseMessage response = channelHelper_.genericRequest(request);
        return response.getNumber();
    }

    @Override
    public String getItemThumbnail(String itemName) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_ITEMTHUMBNAIL");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);

        return channelHelper_.genericRequest(request).getString();
    }

    /**
     * Sends the image file's contents base64-encoded, the form in which the server keeps thumbnails.
     */
    @Override
    public void updateItemThumbnail(String itemName, String thumbnailPath) throws FMEServerException
    {
        String thumbnail;
        try
        {
            thumbnail = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(thumbnailPath).toPath()));
        }
        catch (IOException e)
        {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"thumbnailPath", thumbnailPath}), e);
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_UPDATE_ITEMTHUMBNAIL");
        request.appendString("repositoryName", repName_);
        request.appendString("itemName", itemName);
        request.appendString("thumbnail", thumbnail);
        channelHelper_.genericRequest(request);
    }

    @Override
    public String getOwner()
    {
        return FMEServerUtils.prettyUpString(repOwner_);
    }

    public UUID getOwnerID()
    {
        return repOwnerID_;
    }

    @Override
    public boolean isShareable()
    {
        return isShareable_;
    }



    /**
     * Adds the username field only for a non-null name. An empty string is still sent as given.
     */
    private void appendUserName(IFMEServerRequestMessage request, String userName)
    {
        if (userName != null)
        {
            request.appendString("username", userName);
        }
    }


    /**
     * Writes this repository as a REPOSITORY element under the given root.
     */
    @Override
    public void encodeTo(Element root)
    {
        // Delegates to addElement, so the instance encoding and the static helper always write the
        // same REPOSITORY layout.
        addElement(this, root);
    }

}
