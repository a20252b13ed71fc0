package COM.elrolix.fmeserver.api.deploymentparameter;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The IFMEDeploymentParameter specifies the interface for a FME Deployment Parameter value
 *
 */
public interface IFMEDeploymentParameter {

  /**
   * Returns the Deployment Parameter name
   * @return String the Deployment Parameter name
   */
  String getName();

  /**
   * Returns the Deployment Parameter value.
   *
   * @return String the Deployment Parameter Value
   */
  String getValue();

  /**
   * Returns the Deployment Parameter JSON value.
   *
   * @return JsonObject the Deployment Parameter JSON body
   */
  JSONObject getJson();

  /**
   * Returns the Deployment Parameter root type.
   *
   * @return String the parameter root type
   */
  String getRootType();

  /**
   * Returns the Deployment Parameter updated time.
   *
   * @return Date the parameter updated time
   */
  Date getUpdatedTime();

  /**
   * Returns the Deployment Parameter OwnerName
   *
   * @return String the Deployment Parameter OwnerName
   */
  String getOwner();
  /**
   * Returns the Deployment Parameter Owner's UUID
   *
   * @return UUID the Deployment Parameter Owner's UUID
   */
  UUID getOwnerId();
}
