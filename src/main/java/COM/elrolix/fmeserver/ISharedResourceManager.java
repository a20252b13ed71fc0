package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceType;

import java.util.List;
import java.util.UUID;

/**
 * This interface manages shared resources and provides information to the rest of FMEServer about shared resources.
 * File operations on a shared resource are in ISharedResourceFileSystemManager.
 */
public interface ISharedResourceManager
{

  /**
   * Gets the shared resource types
   *
   * @return list of supported shared resource types
   * @throws FMEServerException
   */
  List<IFMESharedResourceType> getSharedResourceTypes() throws FMEServerException;

  /**
   * Checks whether a shared resource type is disabled on this server.
   *
   * @param type
   *          the shared resource type.
   * @return true if resources of this type may not be added or updated.
   */
  boolean isSharedResourceTypeDisabled(String type);

  /**
   * Checks to see if a shared resource exists.
   *
   * @param name
   *          the name of the shared resource.
   * @return true if it exists.
   * @throws FMEServerException
   */

  boolean sharedResourceExists(String name) throws FMEServerException;


  /**
   * Adds a shared resource.
   * @param owner
   *        ID of the owner of this shared resource.
   * @param sr
   *        shared resource object to add.
   *
   * @throws FMEServerException
   */
  void addSharedResource(UUID owner,
                         IFMESharedResource sr)
          throws FMEServerException;

  /**
   * Adds an imported shared resource.
   * @param owner
   *          ID of the owner of this shared resource.
   * @param sr
   *          shared resource object to add.

   * @throws FMEServerException
   */
  void importSharedResource(UUID owner,
                            IFMESharedResource sr)
          throws FMEServerException;

  /**
   * Updates a shared resource's information
   *
   * @param sr
   *          shared resource object to add.
   *
   * @throws FMEServerException
   */
  void updateSharedResource(IFMESharedResource sr)
          throws FMEServerException;

  /**
   * Updates an imported shared resource's information, whatever its type.
   *
   * @param sr
   *          shared resource object to update.
   * @throws FMEServerException
   */
  void importUpdateSharedResource(IFMESharedResource sr)
          throws FMEServerException;

  /**
   * Removes a shared resource
   *
   * @param name
   *          name of the shared resource.
   * @return whether successfully removed.
   * @throws FMEServerException
   */
  boolean removeSharedResource(String name)
          throws FMEServerException;

  /**
   * Gets all shared resources.
   *
   * @return shared resources list.
   * @throws FMEServerException
   */
  List<IFMESharedResource> getAllSharedResources() throws FMEServerException;


  /**
   * Gets the number of shared resources the identity may see
   *
   * @param identity
   *          the requester.
   * @return the number
   * @throws FMEServerException
   */

  long getNumSharedResources(IFMEIdentity identity) throws FMEServerException;

  /**
   * Gets the shared resource number owned by a user.
   *
   * @param userName
   *          the name of the owner.
   * @return the number
   * @throws FMEServerException
   */
  long getNumSharedResourcesOwned(String userName) throws FMEServerException;


  /**
   * Gets authorized shared resources
   *
   * @param ownerID
   *          identity of the owner.
   * @param offset
   *          paging offset.
   * @param limit
   *          paging limit.
   * @return shared resources list.
   * @throws FMEServerException
   */
  List<IFMESharedResource> getSharedResources(
          IFMEIdentity ownerID, long offset, long limit)
          throws FMEServerException;

  /**
   * Gets shared resources owned by the requester.
   *
   * @param ownerID
   *          identity of the requester.
   * @param userName
   *          name of the owner
   * @param offset
   *          paging offset
   * @param limit
   *          paging limit
   * @return owned shared resources list.
   * @throws FMEServerException
   */
  List<IFMESharedResource> getSharedResourcesOwned(
          IFMEIdentity ownerID, String userName, long offset, long limit)
          throws FMEServerException;

  /**
   * Gets a shared resource information.
   *
   * @param ownerID
   *            identity of the owner.
   * @param name
   *            name of the shared resource.
   * @param decryptSecrets
   *            whether encrypted property values are returned decrypted.
   * @return a shared resource information.
   * @throws FMEServerException
   */
  IFMESharedResource getSharedResource(
          IFMEIdentity ownerID, String name, boolean decryptSecrets)
          throws FMEServerException;

  /**
   * Gets a shared resource information.
   *
   * @param name
   *            name of the shared resource.
   * @return a shared resource information.
   * @throws FMEServerException
   */
  IFMESharedResource getSharedResource(String name)
          throws FMEServerException ;


  /**
   * Checks if a shared resource is allowed
   * @param sr
   * 			the shared resource
   * @throws FMEServerException
   */
  void checkSharedResourceAllowed(
          IFMESharedResource sr)
          throws FMEServerException;

  /**
   * Gets the proxy configuration of the server.
   * @return the proxy configuration
   * @throws FMEServerException
   */
  IFMEProxyConfig getProxyConfig() throws FMEServerException;

}
