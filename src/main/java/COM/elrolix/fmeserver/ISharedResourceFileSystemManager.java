/*
 * Declares the file operations the server runs inside shared resources, where each call names a
 * resource by string and a location by IFMEPath. Transfers come in two forms: streaming through a
 * SocketChannel with a CRC-checking switch, or working with a local File. URL generation, listing
 * and path management sit alongside them. Only the URL-parameter lists and the resource test
 * declare no FMEServerException.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceUrlParam;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

/**
 * File operations on the files of a named shared resource; SharedResourceFileSystemManager routes
 * each one to the plugin of the resource's type.
 */
public interface ISharedResourceFileSystemManager
{
    boolean exists(String mpName, IFMEPath path) throws FMEServerException;
    /**
     * This overload streams the file through the given channel, with CRC checking set by the flag.
     * The next overload writes to a local File instead.
     */
    boolean download(String mpName, IFMEPath srcPath, SocketChannel channel, boolean enableCRCChecking) throws FMEServerException;
    void download(String mpName, IFMEPath fmePath, File fileDest) throws FMEServerException;
    void upload(String mpName, IFMEPath destPath, SocketChannel channel, boolean enableCRCChecking) throws FMEServerException;
    String generateDownloadUrl(String mpName, IFMEPath path, Map<String, String> parameters) throws FMEServerException;
    String generateUploadUrl(String mpName, IFMEPath path, Map<String, String> parameters) throws FMEServerException;
    void receiveFile(String mpName, IFMEPath destPath, File file) throws FMEServerException;
    File getFile(String mpName, IFMEPath fmePath) throws FMEServerException;
    List<IFMEFileInfo> listFileInfos(String mpName, IFMEPath path) throws FMEServerException;
    IFMEFileInfo getFileInfo(String mpName, IFMEPath path) throws FMEServerException;
    void copy(String mpName, IFMEPath srcPath, IFMEPath destPath) throws FMEServerException;
    void move(String mpName, IFMEPath srcPath, IFMEPath destPath) throws FMEServerException;
    void make(String mpName, IFMEPath path) throws FMEServerException;
    boolean delete(String mpName, IFMEPath path, boolean recursive) throws FMEServerException;
    /**
     * Unlike the three-argument copy and move, these overloads take separate source and
     * destination resource names, so data can pass from one resource to another.
     */
    void copy(String mpNameSrc, IFMEPath mpPathSrc, String mpNameDest, IFMEPath mpPathDest) throws FMEServerException;
    void move(String mpNameSrc, IFMEPath mpPathSrc, String mpNameDest, IFMEPath mpPathDest) throws FMEServerException;
    /**
     * The URL-parameter lists take no resource name, so they are not tied to any one resource.
     */
    List<IFMESharedResourceUrlParam> getSharedResourceDownloadUrlParams();
    List<IFMESharedResourceUrlParam> getSharedResourceUploadUrlParams();
    boolean isValidPath(String mpName, IFMEPath fmePath) throws FMEServerException;
    /**
     * The resource is passed as an object rather than by name.
     */
    IFMESharedResourceStatus testSharedResource(IFMESharedResource sharedResource);
}
