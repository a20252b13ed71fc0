package COM.elrolix.fmeserver.api.deploymentparameter;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * FMEDeploymentParameter is the default implementation of IFMEDeploymentParameter.
 */
public class FMEDeploymentParameter implements IFMEDeploymentParameter {

  private final String name;
  private final String value;
  private final JSONObject json;
  private final Date updated;
  private final String owner;
  private final UUID ownerId;

  /**
   * Values are stored without copying, so the json object and the updated Date stay shared with
   * the caller.
   */
  public FMEDeploymentParameter(String name,
                                String value,
                                JSONObject json,
                                Date updated,
                                String owner,
                                UUID ownerId) {
    this.name = name;
    this.value = value;
    this.json = json;
    this.updated = updated;
    this.owner = owner;
    this.ownerId = ownerId;
  }

  /**
   * Returns the Deployment Parameter name
   *
   * @return String The Deployment Parameter name
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Returns the Deployment Parameter Value
   *
   * @return String The Deployment Parameter Value
   */
  @Override
  public String getValue() {
    return value;
  }

  /**
   * Returns the Deployment Parameter  JSON body
   *
   * @return JsonObject The content.
   */
  @Override
  public JSONObject getJson() {
    return json;
  }

  /**
   * Returns the deployment parameter root type.
   *
   * @return String The "type" value of the JSON body, or its choice set for dropdowns
   */
  @Override
  public String getRootType() {
    // The json body must be non-null here, or optString is called on null.
    JSONObject json = getJson();
    String type = json.optString("type");
    // Dropdowns report their choice set instead of the literal "dropdown". optString yields an
    // empty string when a key is absent, so a missing type or a missing choice set gives "" rather
    // than null.
    return type.equals("dropdown")
        ? json.optJSONObject("choiceSettings", new JSONObject()).optString("choiceSet")
        : type;
  }

  /**
   * Returns the Deployment Parameter value's updated time.
   *
   * @return Date The Deployment Parameter updated time
   */
  @Override
  public Date getUpdatedTime() {
    return updated;
  }

  /**
   * Returns the Deployment Parameter OwnerName
   * @return String the Deployment Parameter OwnerName
   */
  @Override
  public String getOwner() {
    return owner;
  }

  /**
   * Returns the Deployment Parameter owner's UUID
   * @return UUID the Deployment Parameter OwnerId
   */
  @Override
  public UUID getOwnerId() {
    return ownerId;
  }

}
