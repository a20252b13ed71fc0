package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceUrlParam;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceUrlParam;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.FileSharedResourcePlugin;
import COM.elrolix.fmeserver.plugin.ISharedResourcePlugin;
import COM.elrolix.fmeserver.plugin.S3SharedResourcePlugin;
import COM.elrolix.fmeserver.sharedresource.ISharedResourceConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class SharedResourceFileSystemManager - Manages the location, this determines the type of location and which Plugin to use
 */
public class SharedResourceFileSystemManager implements ISharedResourceFileSystemManager, IFMEServerInternalConstants, ISharedResourceConstants, IFMEServerMessageConstants
{
    private final SharedResourceManager srManager_;
    private final MessageLogger msgLogger_;
    private final IFMEResourceBundle resBundle_;
    private final String resourcePath_;
    private final Properties configProperties_;
    /**
     * Keyed by shared resource type and filled only in the constructor. Lookups are exact and
     * case-sensitive.
     */
    private final Map<String,ISharedResourcePlugin> srPlugins_ = new ConcurrentHashMap<String,ISharedResourcePlugin>();


    /**
     * Instantiates a new shared resource file system manager.
     *
     * @param srManager the sharedResource manager
     * @param msgLogger the message logger
     * @param resourceBundle the resource bundle
     * @param resourcePath the resource path
     * @param configProperties the configuration properties
     */
    public SharedResourceFileSystemManager(SharedResourceManager srManager, MessageLogger msgLogger, IFMEResourceBundle resourceBundle, String resourcePath, Properties configProperties) 
    {
        this.srManager_ = srManager;
        this.msgLogger_ = msgLogger;
        this.resBundle_ = resourceBundle;
        this.resourcePath_ = resourcePath;
        this.configProperties_ = configProperties;
        
        // Plugins per shared resource type
        srPlugins_.put("FILE",         new FileSharedResourcePlugin     (srManager_, msgLogger_, resourceBundle, resourcePath_, this.configProperties_));
        // NETWORK uses the same plugin class as FILE, but as a separate instance.
        srPlugins_.put("NETWORK",      new FileSharedResourcePlugin     (srManager_, msgLogger_, resourceBundle, resourcePath_, this.configProperties_));
        srPlugins_.put("AWS_S3",       new S3SharedResourcePlugin       (srManager_, msgLogger_, resourceBundle, resourcePath_, this.configProperties_));        
    }    
    
    /**
     * Gets the specific plugin for a shared resource by its name.
     *
     * @param sharedResourceName the shared resource name
     * @return the plugin
     * @throws FMEServerException 
     */
    private ISharedResourcePlugin get(String sharedResourceName) throws FMEServerException {
        // Every operation routed through here needs the named resource to resolve, even ones that
        // never touch its files.
        IFMESharedResource res = srManager_.getSharedResource(sharedResourceName);
        // Returns null for any type not registered in the constructor. A null type makes the
        // ConcurrentHashMap lookup throw NullPointerException.
        return srPlugins_.get(res.getType());
    }

    // File exists in shared resource specified by srName.
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#exists(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public boolean exists(String srName, IFMEPath path) throws FMEServerException
    {
        return this.get(srName).exists(srName, path);
    }
    
    // Download a file from shared resource srName to a socket channel.
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#download(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.nio.channels.SocketChannel, boolean)
    */
    @Override
    public boolean download(String srName, IFMEPath srPathSrc, SocketChannel sc, boolean enableCRCChecking) throws FMEServerException
    {
        // The existence check runs before the transfer, so a missing source fails as NOT_FOUND
        // with the resource name and absolute path.
        ISharedResourcePlugin plugin = this.get(srName);
        
        // Ensure file exists.
        ensurePathExists(plugin, srName, srPathSrc);
        
        return plugin.download(srName, srPathSrc, sc, enableCRCChecking);
    }
    
    // Download a file from sharedResource specified by srName to a local file
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#download(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.io.File)
    */
    @Override
    public void download(String srName, IFMEPath srPath, File fileDest) throws FMEServerException
    {
        ISharedResourcePlugin plugin = this.get(srName);
         
        // Ensure file exists.
        ensurePathExists(plugin, srName, srPath);
        
        plugin.download(srName, srPath, fileDest);        
    }
    
    // Upload a file to folder
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#upload(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.nio.channels.SocketChannel, boolean)
    */
    @Override    
    public void upload(String srName, IFMEPath srPathDest, SocketChannel sc, boolean enableCRCChecking) throws FMEServerException
    {        
        // No existence check, because the destination may not exist yet.
        this.get(srName).upload(srName, srPathDest, sc, enableCRCChecking);
    }

    // Generate a temporary download URL for downloading a file to a client.
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#generateDownloadUrl(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.util.Map)
    */
    @Override
    public String generateDownloadUrl(String srName, IFMEPath path, Map<String, String> sharedResourceUrlParams) throws FMEServerException  
    {
        ISharedResourcePlugin plugin = this.get(srName);

        // Ensure path exists.
        ensurePathExists(plugin, srName, path);
        
        return plugin.generateDownloadUrl(srName, path, sharedResourceUrlParams);
    }
    
    // Generate a temporary upload URL for uploading a file from a client.
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#generateUploadUrl(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.util.Map)
    */
    @Override
    public String generateUploadUrl(String srName, IFMEPath path, Map<String, String> sharedResourceUrlParams) throws FMEServerException 
    {
        // Like upload, the target path is not required to exist.
        return this.get(srName).generateUploadUrl(srName, path, sharedResourceUrlParams);
    }
    
    // Receive a local file into the shared resource
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#receiveFile(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.io.File)
    */
    @Override
    public void receiveFile(String srName, IFMEPath srPathDest, File file) throws FMEServerException 
    {        
        // No existence check; the destination is created by the plugin call.
        this.get(srName).receiveFile(srName, srPathDest, file);
    }        
    
    // Get file from shared resource.
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#getFile(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public File getFile(String srName, IFMEPath srPath) throws FMEServerException 
    {
        ISharedResourcePlugin plugin = this.get(srName);
         
        // Ensure file exists.
        ensurePathExists(plugin, srName, srPath);
        
        return plugin.getFile(srName, srPath);
    }

    // List file info of all the files at a path. 
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#listFileInfos(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public List<IFMEFileInfo> listFileInfos(String srName, IFMEPath path) throws FMEServerException
    {
        ISharedResourcePlugin plugin = this.get(srName);
         
        // Ensure file exists.
        ensurePathExists(plugin, srName, path);
        
        return plugin.listFileInfos(srName, path);
    }
    
    // Get an IFMEFileInfo for the IFMEPath provided.
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#getFileInfo(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public IFMEFileInfo getFileInfo(String srName, IFMEPath path) throws FMEServerException
    {
        ISharedResourcePlugin plugin = this.get(srName);
         
        // Ensure file exists.
        ensurePathExists(plugin, srName, path);
        
        return plugin.getFileInfo(srName, path);
    }
        
    // Copy a file to another path within the same shared resource
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#copy(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public void copy(String srName, IFMEPath srPathSrc, IFMEPath srPathDest) throws FMEServerException
    {
        ISharedResourcePlugin plugin = this.get(srName);
         
        // Ensure file exists.
        ensurePathExists(plugin, srName, srPathSrc);
        
        // A same-resource copy reuses the four-argument plugin copy, passing srName as both source
        // and destination.
        plugin.copy(srName, srPathSrc, srName, srPathDest);
    }
    
    // Move a file to another path
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#move(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public void move(String srName, IFMEPath srPathSrc, IFMEPath srPathDest) throws FMEServerException 
    {
        ISharedResourcePlugin plugin = this.get(srName);
         
        // Ensure file exists.
        ensurePathExists(plugin, srName, srPathSrc);
        
        // Unlike copy, a same-resource move goes through the three-argument plugin move.
        plugin.move(srName, srPathSrc, srPathDest);
    }
    
    // Make folder
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#make(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public void make(String srName, IFMEPath path) throws FMEServerException
    {
        // No existence check, because the folder is expected not to exist yet.
        this.get(srName).make(srName, path);
    }
    
    // Delete a file or folder
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#delete(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, boolean)
    */
    @Override
    public boolean delete(String srName, IFMEPath path, boolean recursive) throws FMEServerException
    {
        // Don't allow delete of root
        if ((path.getAbsolutePath().isEmpty()) || (path.getAbsolutePath().equals("/")))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(408621));
        
        // The root check above runs before the resource is looked up, so it rejects even for an
        // unknown name. Only an empty absolute path or exactly "/" counts as root. The target's
        // existence is not checked here; the plugin's boolean is returned as-is.
        return this.get(srName).delete(srName, path, recursive);
    }
    
    // Copy a file from sharedResource specified by srNameSrc to another location specified by srNameDest (same type).
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#copy(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public void copy(String srNameSrc, IFMEPath srPathSrc, String srNameDest, IFMEPath srPathDest) throws FMEServerException
    {
        // Shared resources must be of the same type
        if (!sameType(srNameSrc, srNameDest))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, msgLogger_.getMessageResourceString(408613));
        
        // Ensure destination shared resource exists.
        if (!srManager_.sharedResourceExists(srNameDest))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(408616, new Object[]{srNameDest}));
        
        // The order of checks is type match, then destination existence, then source path.
        // sameType already fails if either name cannot be resolved.
        ISharedResourcePlugin plugin = this.get(srNameSrc);
         
        // Ensure file exists.
        ensurePathExists(plugin, srNameSrc, srPathSrc);
        
        plugin.copy(srNameSrc, srPathSrc, srNameDest, srPathDest);
    }

    // Move a file from sharedResource specified by srNameSrc to another location specified by srNameDest (same type).
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#move(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public void move(String srNameSrc, IFMEPath srPathSrc, String srNameDest, IFMEPath srPathDest) throws FMEServerException 
    {
        // Shared resources must be of the same type
        if (!sameType(srNameSrc, srNameDest))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, msgLogger_.getMessageResourceString(408613));
        
        // Ensure destination shared resource exists.
        if (!srManager_.sharedResourceExists(srNameDest))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(408616, new Object[]{srNameDest}));
        
        // Same order of checks as the cross-resource copy.
        ISharedResourcePlugin plugin = this.get(srNameSrc);
         
        // Ensure file exists.
        ensurePathExists(plugin, srNameSrc, srPathSrc);
        
        plugin.move(srNameSrc, srPathSrc, srNameDest, srPathDest);

    }    
    
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#getSharedResourceDownloadUrlParams()
    */
    @Override
    public List<IFMESharedResourceUrlParam> getSharedResourceDownloadUrlParams() {
        
        // Built fresh on each call, so callers may modify the result. Only AWS_S3 declares
        // parameters; FILE and NETWORK get no entry.
        List<IFMESharedResourceUrlParam> urlParams = new ArrayList<IFMESharedResourceUrlParam>();
        
        // We might expect any and possibly one of each type, so we start one list and put it in another.
        List<IFMEParameter> parameters = new ArrayList<IFMEParameter>();
        
        // Describe S3 shared resource (and data store) options
        IFMEParameter param = new FMEParameter("expiry", "INTEGER", "", resBundle_.getMessage(408661), "", "", false, false);
        parameters.add(param);
        // "expiry" is declared as INTEGER with no default.
        IFMESharedResourceUrlParam fmeP = new FMESharedResourceUrlParam("AWS_S3", parameters);
        urlParams.add(fmeP);
        
        return urlParams;
    }
    
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#getSharedResourceUploadUrlParams()
    */
    @Override
    public List<IFMESharedResourceUrlParam> getSharedResourceUploadUrlParams() 
    {
        // Same shape as the download list.
        List<IFMESharedResourceUrlParam> urlParams = new ArrayList<IFMESharedResourceUrlParam>();
        
        // We might expect any and possibly one of each type, so we start one list and put it in another.
        List<IFMEParameter> parameters = new ArrayList<IFMEParameter>();
        
        // Describe S3 shared resource (and data store) options
        IFMEParameter param = new FMEParameter("expiry", "INTEGER", "", resBundle_.getMessage(408661), "", "", false, false);
        parameters.add(param);
            
        // Upload adds contentType to expiry.
        param = new FMEParameter("contentType", "STRING", "", resBundle_.getMessage(408662), "", "", false, false);
        parameters.add(param);
        IFMESharedResourceUrlParam fmeP = new FMESharedResourceUrlParam("AWS_S3", parameters);
        urlParams.add(fmeP);
        
        return urlParams;
    }

    // Just check path (URI), does not check if real path exists.
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#isValidPath(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
    */
    @Override
    public boolean isValidPath(String srName, IFMEPath srPath) throws FMEServerException
    {
        // Checks only the path syntax, not whether the path exists. The resource must still
        // resolve for the plugin lookup.
        return this.get(srName).isValidPath(srPath);                
    }
    
    /* (non-Javadoc)
    * @see COM.elrolix.fmeserver.ISharedResourceFileSystemManager#testSharedResource(COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource)
    */
    @Override
    public IFMESharedResourceStatus testSharedResource(IFMESharedResource sharedResource) 
    {
        // Does not use the registered plugins. Each call builds a new plugin and reports problems
        // as a status instead of throwing.
        IFMESharedResourceStatus sharedResourceStatus;
               
        String type = sharedResource.getType();
        // A null type is checked first because a switch on a null String throws
        // NullPointerException.
        if (type == null)
        {
            sharedResourceStatus = new FMESharedResourceStatus(false, "Invalid shared resource type");
            return sharedResourceStatus;
        }
        
        // The case labels are exact and case-sensitive, matching the keys of the plugin map.
        switch (type)
        {
            case "FILE":
            case "NETWORK":
            {
                // The file plugin is built with its no-argument constructor, while the S3 plugin
                // gets the full set of dependencies.
                ISharedResourcePlugin srPlugin = new FileSharedResourcePlugin();
                sharedResourceStatus = srPlugin.test(sharedResource);
                break;
            }
                
            case "AWS_S3":
            {
                ISharedResourcePlugin srPlugin = new S3SharedResourcePlugin(srManager_, msgLogger_, resBundle_, resourcePath_, configProperties_);
                sharedResourceStatus = srPlugin.test(sharedResource);
                break;
            }
                
            default:
            {
                sharedResourceStatus = new FMESharedResourceStatus(false, "Unknown shared resource type: " + type);
                break;
            }
        }

        return sharedResourceStatus;
    }
   
    /**
    * Makes sure that both locations are the same type (file vs S3,  etc..)
    *
    * @param srNameSrc the src location name
    * @param srNameDest the dest location name
    * @return true, if successful
    * @throws FMEServerException 
    */
    private boolean sameType(String srNameSrc, String srNameDest) throws FMEServerException
    {
        IFMESharedResource mpSrc   = srManager_.getSharedResource(srNameSrc);
        IFMESharedResource mpDest = srManager_.getSharedResource(srNameDest);

        // This comparison ignores case, but plugin lookup does not. For example, "aws_s3" and
        // "AWS_S3" pass here but only the latter has a plugin.
        return (mpSrc.getType().equalsIgnoreCase(mpDest.getType())) ? true : false;         
    }
    
    /**
     * Ensure path exists.
     *
     * @param plugin the plugin
     * @param srName the shared resource name
     * @param srPath the shared resource path
     * @throws FMEServerException the FME server exception
     */
    private void ensurePathExists(ISharedResourcePlugin plugin, String srName, IFMEPath srPath) throws FMEServerException
    {
        // The NOT_FOUND message receives the resource name and the absolute path.
        if (!plugin.exists(srName, srPath))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(408631, new Object[]{ srName, srPath.getAbsolutePath()}));        
    }
}
