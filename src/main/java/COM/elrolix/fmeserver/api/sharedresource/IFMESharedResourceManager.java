package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

/**
 * The facility for administering shared resources in FME Server.
 * @see IFMESharedResource
 */
public interface IFMESharedResourceManager
{
    /**
     * Create a new shared resource object with the supplied parameters
     * @param type The requested shared resource type.
     * @param name The name of the new shared resource.
     * @param displayName The display name of the new shared resource.
     * @param description The description of the shared resource.
     * @param isMigratable If the shared resource can be migrated to another server instance or not.
     * @return the newly created IFMESharedResource object.
     */
    IFMESharedResource createSharedResource(String type, String name, String displayName, String description, boolean isMigratable);

    /**
     * Retrieves the list of supported shared resource types
     * @return the shared resource types
     */
    List<IFMESharedResourceType> getSharedResourceTypes()  throws FMEServerException;

    /**
     * Checks to see if the specified shared resource name exists.
     * @param name the shared resource name
     * @return boolean TRUE if the shared resource exists, FALSE otherwise 
     */
    boolean sharedResourceExists(String name)  throws FMEServerException;

    /**
     * Adds the user-defined shared resource
     * @param sharedResource the IFMESharedResource object to add
     */
    void addSharedResource(IFMESharedResource sharedResource)  throws FMEServerException;

    /**
     * Updates the specified shared resource
     * @param sharedResource the IFMESharedResource object to update
     */
    void updateSharedResource(IFMESharedResource sharedResource)  throws FMEServerException;

    /**
     * Removes the named shared resource.
     * @param name The shared resource name
     * @return boolean TRUE if the operation is successful, FALSE otherwise 
     */
    boolean removeSharedResource(String name)  throws FMEServerException;

    /**
     * Retrieves the list of available shared resources.
     * @param propertyMap directives holding a SHAREDRESOURCE_LIMIT entry, or null for no limit.
     * @return List<IFMESharedResource> the list of available shared resources
     */
    List<IFMESharedResource> getSharedResources(Map<String, String> propertyMap)  throws FMEServerException;

    /**
     * Retrieves the number of available shared resources.
     * @param propertyMap Not used. 
     * @return the long number of the shared resources available
     */
    long getNumSharedResources(Map<String, String> propertyMap)  throws FMEServerException;

    /**
     * Retrieves the details of the specified resource.
     * @param name The shared resource name
     * @return the IFMESharedResource object.
     */
    IFMESharedResource getSharedResource(String name)  throws FMEServerException;

    /**
     * Copies the source shared resource path to the destination shared resource path.
     * @param srcName The source shared resource name
     * @param src Source shared resource path
     * @param destName The destination shared resource name
     * @param dest Destination shared resource path
     */
    void copy(String srcName, IFMEPath src, String destName, IFMEPath dest)  throws FMEServerException;

    /**
     * Moves the source shared resource path to the destination shared resource path.
     * @param srcName The source shared resource name
     * @param src Source shared resource path
     * @param destName The destination shared resource name
     * @param dest Destination shared resource path
     */
    void move(String srcName, IFMEPath src, String destName, IFMEPath dest)  throws FMEServerException;

    /**
     * Creates a list of IFMESharedResourceUrlParam used for shared resource download.
     * 
     * A shared resource can include optional UI information about additional optional parameters that may be used with upload/download URLs. This method returns the available details of these parameters for use in the Resource Management UI that allows user interaction with such URLs.
     * 
     * @return the list of IFMESharedResourceUrlParam
     */
    List<IFMESharedResourceUrlParam> getDownloadUrlParameterInfoList()  throws FMEServerException;

    /**
     * Creates a list of IFMESharedResourceUrlParam used for shared resource upload.
     * 
     * A shared resource can include optional UI information about additional optional parameters that may be used with upload/download URLs. This method returns the available details of these parameters for use in the Resource Management UI that allows user interaction with such URLs.
     * 
     * @return the list of IFMESharedResourceUrlParam
     */
    List<IFMESharedResourceUrlParam> getUploadUrlParameterInfoList()  throws FMEServerException;

    /**
     * Tests the requested shared resource. 
     * @param sharedResource the shared resource object to be tested.
     * @return the IFMESharedResourceStatus status
     */
    IFMESharedResourceStatus testSharedResource(IFMESharedResource sharedResource)  throws FMEServerException;

    /**
     * Retrieves the list of available shared resources owned by the shared resource owner.
     * @param userName The requested owner name.
     * @param propertyMap 
     * @return the list of available shared resources
     */
    List<IFMESharedResource> getSharedResourcesOwned(String userName, Map<String, String> propertyMap) throws FMEServerException;

    /**
     * Retrieves the number available shared resources owned by the shared resource owner.
     * @param userName The requested owner name
     * @param propertyMap
     * @return the number of available shared resources
     */
    long getNumSharedResourcesOwned(String userName, Map<String, String> propertyMap) throws FMEServerException;
}
// END: IFMESharedResourceManager
