/*
 * Contract for listing, looking up, checking, creating and updating named deployment parameters.
 * DeploymentParameterManager implements it over the database.
 */
package COM.elrolix.fmeserver.deploymentparameters;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface IDeploymentParameterManager {
  /**
   * The implementation passes identity, offset and limit unchanged to the database layer, which
   * decides the filtering and paging.
   */
  List<IFMEDeploymentParameter> getDeploymentParameters(IFMEIdentity identity, long offset, long limit)
      throws FMEServerException;

  IFMEDeploymentParameter getDeploymentParameter(String name) throws FMEServerException;

  Optional<IFMEDeploymentParameter> getOptionalDeploymentParameter(String name) throws FMEServerException;

  boolean deploymentParameterExists(String name) throws FMEServerException;

  /**
   * A clearValue of true stores the parameter with an empty value. The implementation also blanks
   * a value key in its JSON.
   */
  void createDeploymentParameter(IFMEDeploymentParameter parameter, UUID owner, boolean clearValue)
      throws FMEServerException;

  void updateDeploymentParameter(IFMEDeploymentParameter parameter, boolean clearValue)
      throws FMEServerException;
}
