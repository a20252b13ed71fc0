/*
 * Stores and reads deployment parameters through the inherited execute wrapper and db_.
 * getDeploymentParameter turns a missing parameter into a NOT_FOUND exception. Creation and update
 * share one path that can blank the value both in the plain column and in the JSON. Creation also
 * grants security permissions to the owner, and a successful delete removes the permissions for
 * that name.
 */
package COM.elrolix.fmeserver.deploymentparameters;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class DeploymentParameterManager extends ManagerBase implements IDeploymentParameterManager {

  public DeploymentParameterManager(FMEServerDBConnectionPool database, MessageLogger logger,
      IFMEResourceBundle resourceBundle) {
    super(database, logger, resourceBundle);
  }

  /**
   * Takes an explicit FMEServerDBAccess and hands it to the base class, which the other
   * constructor does not do.
   */
  public DeploymentParameterManager(FMEServerDBConnectionPool database, FMEServerDBAccess dbAccess,
      MessageLogger logger, IFMEResourceBundle resourceBundle) {
    super(database, logger, resourceBundle, dbAccess);
  }

  @Override
  public IFMEDeploymentParameter getDeploymentParameter(String name) throws FMEServerException {
    var item = getOptionalDeploymentParameter(name);
    // Turns the empty Optional into an exception that names the parameter, so callers that need
    // the value skip an emptiness check.
    if (item.isEmpty()) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(IFMEServerInternalConstants.kResDeploymentParameterNotFound, name));
    }
    return item.get();
  }

  @Override
  public Optional<IFMEDeploymentParameter> getOptionalDeploymentParameter(String name) throws FMEServerException {
    return execute(() -> db_.getDeploymentParameter(name));
  }

  @Override
  public boolean deploymentParameterExists(String name) throws FMEServerException {
    return execute(() -> db_.deploymentParameterExists(name));
  }

  /**
   * Not declared in IDeploymentParameterManager, so it is reachable only through this class type.
   * The same holds for getDeploymentParameterId and deleteDeploymentParameter.
   */
  public Map<String, String> getDeploymentParametersByUser(String userName) throws FMEServerException {
    return execute(() -> db_.getDeploymentParametersByUser(userName));
  }

  @Override
  public List<IFMEDeploymentParameter> getDeploymentParameters(IFMEIdentity identity, long offset, long limit)
      throws FMEServerException {
    return execute(() -> db_.getDeploymentParameters(identity, offset, limit));
  }

  @Override
  public void createDeploymentParameter(IFMEDeploymentParameter parameter, UUID owner, boolean clearValue)
      throws FMEServerException {
    manageDeploymentParameter(parameter, owner, clearValue, true);
  }

  @Override
  public void updateDeploymentParameter(IFMEDeploymentParameter parameter, boolean clearValue)
      throws FMEServerException {
    // The null owner is only used on the create branch, so an update leaves existing permissions
    // alone.
    manageDeploymentParameter(parameter, null, clearValue, false);
  }

  private void manageDeploymentParameter(IFMEDeploymentParameter parameter, UUID owner, boolean clearValue,
      boolean create)
      throws FMEServerException {
    String name = parameter.getName();
    // With clearValue, the stored value becomes the empty string. A value key in the JSON, if
    // present, is also set to empty so both agree. JSON without that key is stored as is.
    String value = clearValue ? "" : parameter.getValue();
    JSONObject json = parameter.getJson();

    if (clearValue && json.has("value")) {
      json.put("value", "");
    }
    if (create) {
      execute(
          () -> {
            // The row insert and the permission grant for the same name run inside one execute
            // call, stamped with the current time.
            db_.createDeploymentParameter(name, value, json.toString(), new Date());
            FMEAuthorizationHelper.addSecurityPermissions(
                db_, "DeploymentParameters", name, owner);
          });

    } else {
      execute(() -> db_.updateDeploymentParameter(name, value, json.toString(), new Date()));
    }
  }

  public Optional<Long> getDeploymentParameterId(String name) throws FMEServerException {
    return execute(() -> db_.getDeploymentParameterId(name));
  }

  public boolean deleteDeploymentParameter(String name) throws FMEServerException {
    return execute(() -> {
      boolean deleted = db_.deleteDeploymentParameter(name);
      // Permissions are removed only when a row was actually deleted, so an unknown name returns
      // false and changes nothing else.
      if (deleted) {
        FMEAuthorizationHelper.removeSecurityPermissions(
            db_, "DeploymentParameters", name);
      }
      return deleted;
    });
  }
}
