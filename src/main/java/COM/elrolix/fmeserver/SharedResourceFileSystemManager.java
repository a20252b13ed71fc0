/*
 * Sends file operations on a named shared resource to a plugin chosen by the type stored on that
 * resource, which is looked up through the shared resource manager on each call. The constructor
 * builds plugins for FILE, NETWORK and AWS_S3 once and keeps them in a map. Each public operation
 * resolves its plugin and, for read-side operations, first confirms the path exists, failing with
 * NOT_FOUND if it does not, then delegates. Cross-resource copy and move also require both
 * resources to share a type and the destination resource to exist. The class also lists the extra
 * URL parameters that AWS_S3 accepts, and tests a resource's settings with a freshly built plugin.
 */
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
 * Routes file operations on a named shared resource to the plugin registered for that resource's
 * type.
 */
public class SharedResourceFileSystemManager implements ISharedResourceFileSystemManager,
        IFMEServerInternalConstants, ISharedResourceConstants, IFMEServerMessageConstants {

    private final SharedResourceManager srManager_;
    private final MessageLogger msgLogger_;
    private final IFMEResourceBundle resBundle_;
    /**
     * resourcePath_ and configProperties_ are kept beyond the constructor so testSharedResource
     * can build a new S3 plugin with the same arguments the registered one received.
     */
    private final String resourcePath_;
    private final Properties configProperties_;
    /**
     * Filled only in the constructor and only read afterwards; the concurrent map lets lookups
     * from several threads proceed without extra locking.
     */
    private final Map<String, ISharedResourcePlugin> srPlugins_ = new ConcurrentHashMap<>();

    public SharedResourceFileSystemManager(SharedResourceManager srManager, MessageLogger msgLogger,
                                           IFMEResourceBundle resourceBundle,
                                           String resourcePath, Properties configProperties) {
        srManager_ = srManager;
        msgLogger_ = msgLogger;
        resBundle_ = resourceBundle;
        resourcePath_ = resourcePath;
        configProperties_ = configProperties;
        // Keys must match the type strings stored on resources exactly; only these three types
        // resolve to a plugin. FILE and NETWORK use the same plugin class as separate instances.
        srPlugins_.put("FILE", new FileSharedResourcePlugin(srManager_, msgLogger, resourceBundle, resourcePath, configProperties_));
        srPlugins_.put("NETWORK", new FileSharedResourcePlugin(srManager_, msgLogger, resourceBundle, resourcePath, configProperties_));
        srPlugins_.put("AWS_S3", new S3SharedResourcePlugin(srManager_, msgLogger, resourceBundle, resourcePath, configProperties_));
    }

    /**
     * Looks the resource up on every call, so a change of type is picked up at once, and lookup
     * errors from srManager_ propagate. The key match here is case-sensitive, unlike sameType.
     */
    private ISharedResourcePlugin get(String sharedResourceName) throws FMEServerException {
        IFMESharedResource res = srManager_.getSharedResource(sharedResourceName);
        // A stored type that matches none of the three keys returns null here; lowercase "file" is
        // one example.
        return srPlugins_.get(res.getType());
    }

    @Override
    public boolean exists(final String mpName, final IFMEPath path) throws FMEServerException {
        // exists skips ensurePathExists and returns the plugin's answer directly, so a missing
        // path yields false rather than a NOT_FOUND exception.
        return get(mpName).exists(mpName, path);
    }

    @Override
    public boolean download(final String mpName, final IFMEPath srcPath, final SocketChannel channel,
                            final boolean enableCRCChecking) throws FMEServerException {
        // The plugin is resolved once and reused for both the existence check and the transfer, so
        // both steps run on the same plugin even if the resource's type changes between them.
        ISharedResourcePlugin plugin = get(mpName);
        // Read-side operations check the source path first, so a missing path fails with NOT_FOUND
        // naming the resource and path before the plugin acts.
        ensurePathExists(plugin, mpName, srcPath);
        return plugin.download(mpName, srcPath, channel, enableCRCChecking);
    }

    @Override
    public void download(final String mpName, final IFMEPath fmePath, final File fileDest) throws FMEServerException {
        ISharedResourcePlugin plugin = get(mpName);
        ensurePathExists(plugin, mpName, fmePath);
        plugin.download(mpName, fmePath, fileDest);
    }

    /**
     * Upload, upload URLs, receiveFile and make skip the existence check because the target path
     * may not exist yet.
     */
    @Override
    public void upload(final String mpName, final IFMEPath destPath, final SocketChannel channel,
                       final boolean enableCRCChecking) throws FMEServerException {
        get(mpName).upload(mpName, destPath, channel, enableCRCChecking);
    }

    @Override
    public String generateDownloadUrl(final String mpName, final IFMEPath path,
                                      final Map<String, String> parameters) throws FMEServerException {
        ISharedResourcePlugin plugin = get(mpName);
        ensurePathExists(plugin, mpName, path);
        return plugin.generateDownloadUrl(mpName, path, parameters);
    }

    @Override
    public String generateUploadUrl(final String mpName, final IFMEPath path,
                                    final Map<String, String> parameters) throws FMEServerException {
        return get(mpName).generateUploadUrl(mpName, path, parameters);
    }

    @Override
    public void receiveFile(final String mpName, final IFMEPath destPath, final File file) throws FMEServerException {
        get(mpName).receiveFile(mpName, destPath, file);
    }

    @Override
    public File getFile(final String mpName, final IFMEPath fmePath) throws FMEServerException {
        ISharedResourcePlugin plugin = get(mpName);
        ensurePathExists(plugin, mpName, fmePath);
        return plugin.getFile(mpName, fmePath);
    }

    @Override
    public List<IFMEFileInfo> listFileInfos(final String mpName, final IFMEPath path) throws FMEServerException {
        ISharedResourcePlugin plugin = get(mpName);
        ensurePathExists(plugin, mpName, path);
        return plugin.listFileInfos(mpName, path);
    }

    @Override
    public IFMEFileInfo getFileInfo(final String mpName, final IFMEPath path) throws FMEServerException {
        ISharedResourcePlugin plugin = get(mpName);
        ensurePathExists(plugin, mpName, path);
        return plugin.getFileInfo(mpName, path);
    }

    @Override
    public void copy(final String mpName, final IFMEPath srcPath,
                     final IFMEPath destPath) throws FMEServerException {
        ISharedResourcePlugin plugin = get(mpName);
        ensurePathExists(plugin, mpName, srcPath);
        // Copy within one resource is the cross-resource copy with the same name as source and
        // destination.
        plugin.copy(mpName, srcPath, mpName, destPath);
    }

    @Override
    public void move(final String mpName, final IFMEPath srcPath,
                     final IFMEPath destPath) throws FMEServerException {
        ISharedResourcePlugin plugin = get(mpName);
        ensurePathExists(plugin, mpName, srcPath);
        // Unlike the same-resource copy, move calls the plugin's three-argument move instead of
        // routing through the cross-resource form.
        plugin.move(mpName, srcPath, destPath);
    }

    @Override
    public void make(final String mpName, final IFMEPath path) throws FMEServerException {
        get(mpName).make(mpName, path);
    }

    @Override
    public boolean delete(final String mpName, final IFMEPath path,
                          final boolean recursive) throws FMEServerException {
        // Deleting the resource root, given as an empty path or "/", is refused whether or not
        // recursive is set.
        if (path.getAbsolutePath().isEmpty() || path.getAbsolutePath().equals("/"))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResMPDeleteRootException));
        // The resource is looked up only after the root test. A root delete is therefore refused
        // with UNPROCESSABLE_REQUEST even when mpName names no resource, while any other path,
        // such as "/a", reaches the plugin.
        return get(mpName).delete(mpName, path, recursive);
    }

    @Override
    public void copy(final String mpNameSrc, final IFMEPath mpPathSrc,
                     final String mpNameDest, final IFMEPath mpPathDest) throws FMEServerException {
        // Copy and move across resources need matching types, compared ignoring case, and an
        // existing destination resource; the source path is checked only after both pass.
        if (!sameType(mpNameSrc, mpNameDest)) {
            // This message text comes from msgLogger_, whereas the other errors in this class take
            // theirs from resBundle_.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    msgLogger_.getMessageResourceString(kResMPBetweenSRError));
        }
        if (!srManager_.sharedResourceExists(mpNameDest)) {
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResMPDoesNotExist, mpNameDest)
            );
        }
        // The plugin is chosen by the source resource; because the types have already matched, the
        // same plugin handles the destination.
        ISharedResourcePlugin plugin = get(mpNameSrc);
        ensurePathExists(plugin, mpNameSrc, mpPathSrc);
        plugin.copy(mpNameSrc, mpPathSrc, mpNameDest, mpPathDest);
    }

    @Override
    public void move(final String mpNameSrc, final IFMEPath mpPathSrc,
                     final String mpNameDest, final IFMEPath mpPathDest) throws FMEServerException {
        // The guards and their order are the same as in the cross-resource copy above; only the
        // final plugin call differs.
        if (!sameType(mpNameSrc, mpNameDest)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    msgLogger_.getMessageResourceString(kResMPBetweenSRError));
        }
        if (!srManager_.sharedResourceExists(mpNameDest)) {
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResMPDoesNotExist, mpNameDest)
            );
        }
        ISharedResourcePlugin plugin = get(mpNameSrc);
        ensurePathExists(plugin, mpNameSrc, mpPathSrc);
        plugin.move(mpNameSrc, mpPathSrc, mpNameDest, mpPathDest);
    }

    /**
     * Only AWS_S3 appears in the result, so FILE and NETWORK get no entry.
     */
    @Override
    public List<IFMESharedResourceUrlParam> getSharedResourceDownloadUrlParams() {
        // New lists are built on every call, so a caller that changes the returned list does not
        // affect later calls.
        List<IFMESharedResourceUrlParam> urlParams = new ArrayList<>();
        List<IFMEParameter> parameters = new ArrayList<>();

        // expiry is declared as INTEGER with an empty default, and its description text is taken
        // from the resource bundle.
        parameters.add(new FMEParameter(
                "expiry", "INTEGER", "", resBundle_.getMessage(kResS3GenerateUrlExpiryDescription),
                "", "", false, false));
        urlParams.add(new FMESharedResourceUrlParam("AWS_S3", parameters));
        return urlParams;
    }

    @Override
    public List<IFMESharedResourceUrlParam> getSharedResourceUploadUrlParams() {
        List<IFMESharedResourceUrlParam> urlParams = new ArrayList<>();
        List<IFMEParameter> parameters = new ArrayList<>();

        // Upload accepts the same expiry parameter as download, followed by a STRING contentType,
        // in that order.
        parameters.add(new FMEParameter(
                "expiry", "INTEGER", "", resBundle_.getMessage(kResS3GenerateUrlExpiryDescription),
                "", "", false, false));
        parameters.add(new FMEParameter(
                "contentType", "STRING", "", resBundle_.getMessage(kResS3GenerateUrlContentTypeDescription),
                "", "", false, false));
        urlParams.add(new FMESharedResourceUrlParam("AWS_S3", parameters));
        return urlParams;
    }

    @Override
    public boolean isValidPath(final String mpName, final IFMEPath fmePath) throws FMEServerException {
        // Only the path is passed to the plugin; the resource name serves just to pick which
        // plugin validates it.
        return get(mpName).isValidPath(fmePath);
    }

    @Override
    public IFMESharedResourceStatus testSharedResource(IFMESharedResource sharedResource){
        String type = sharedResource.getType();
        // The null check must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (type == null)
            return new FMESharedResourceStatus(false, "Invalid shared resource type");
        // Case labels match exactly, so the type's casing must equal the plugin map keys. Unknown
        // types return a failed status instead of throwing.
        switch (type) {
            case "FILE":
            case "NETWORK":
                // A new plugin is created for every test instead of reusing the registered
                // instance, and the file plugin is built without the manager, logger or bundle
                // arguments.
                ISharedResourcePlugin srPlugin = new FileSharedResourcePlugin();
                return srPlugin.test(sharedResource);
            case "AWS_S3":
                // srPlugin is the variable declared in the FILE case, which Java allows because a
                // switch body shares one scope. The S3 plugin here receives the same constructor
                // arguments as the registered one.
                srPlugin = new S3SharedResourcePlugin(srManager_, msgLogger_, resBundle_, resourcePath_, configProperties_);
                return srPlugin.test(sharedResource);
            default:
                return new FMESharedResourceStatus(false, "Unknown shared resource type: " + type);
        }
    }

    /**
     * Both resources must exist for their types to be read; the comparison ignores case.
     */
    private boolean sameType(String mpNameSrc, String mpNameDest) throws FMEServerException {
        IFMESharedResource mpSrc = srManager_.getSharedResource(mpNameSrc);
        IFMESharedResource mpDest = srManager_.getSharedResource(mpNameDest);
        // For example, "aws_s3" and "AWS_S3" compare equal here, although only "AWS_S3" resolves
        // to a plugin in get.
        return mpSrc.getType().equalsIgnoreCase(mpDest.getType());
    }

    /**
     * Checks if a path does exist on that Shared Resource
     * @param plugin        A Shared Resource plugin to check on
     * @param mpName        The name of the Shared Resource to check on
     * @param path          The path to check on
     * @throws FMEServerException   Throws an exception of type NOT_FOUND if it does not exists
     */
    private void ensurePathExists(ISharedResourcePlugin plugin, String mpName, IFMEPath path) throws FMEServerException {
        // The NOT_FOUND message is filled with the resource name and the path's absolute form, so
        // the caller sees exactly which location was missing.
        if (!plugin.exists(mpName, path))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResMPPathNotExist, mpName, path.getAbsolutePath()));
    }

}
