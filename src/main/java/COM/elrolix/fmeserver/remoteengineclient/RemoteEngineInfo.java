package COM.elrolix.fmeserver.remoteengineclient;

import java.util.Date;
import java.util.UUID;

/**
 * Class describing a Remote Engine's basic information.
 */
public class RemoteEngineInfo {

  /**
   * The unique ID of the Remote Engine.
   */
  private UUID id;

  /**
   * The name of the Remote Engine.
   */
  private String name;
  
  /**
   * The URL of the Remote Engine.
   */
  private String url;

  /**
   * Username of the Remote Engine.
   */
  private String username;
  
  /**
   * Password of the Remote Engine.
   */
  private String password;
  
  /**
   * The connection status of the REmote Engine.
   */
  private RemoteEngineConnectionStatus status;
  
  /**
   * If Configuration has been uploaded to this Remote Engine.
   */
  private boolean configUploaded;
  
  /**
   * If the encryption key has been uploaded to this Remote Engine.
   */
  private boolean encryptionKeyUploaded;
  
  /**
   * The last time this Remote Engine was refreshed.
   */
  private Date lastUpdated;
  
  /**
   * Number of standard engines on this Remote Engine.
   */
  private int numStandardEngines;
  
  /**
   * Number of dynamic engines on this Remote Engine.
   */
  private int numDynamicEngines;

  /**
   * Constructor.
   * 
   * @param id The unique ID of the Remote Engine.
   * @param name The name of the Remote Engine.
   * @param url The URL of the Remote Engine.
   * @param username Username for the Remote Engine.
   * @param password Password for the Remote Engine.
   * @param status The Remote Engines connection status.
   * @param configUploaded Has the configuration been uploaded.
   * @param encryptionKeyUploaded Has the encryption key been uploaded.
   * @param lastUpdated The last time the Remote Engine settings were updated.
   * @param numStandardEngines Number of Standard engines on this Remote Engine.
   * @param numDynamicEngines Number of Dynamic engines on this Remote Engine.
   */
  public RemoteEngineInfo(
      UUID id,
      String name,
      String url,
      String username,
      String password,
      RemoteEngineConnectionStatus status,
      boolean configUploaded,
      boolean encryptionKeyUploaded,
      Date lastUpdated,
      int numStandardEngines,
      int numDynamicEngines ) {
    // Only the password has a setter. Status, the uploaded flags and the engine counts are a
    // snapshot fixed at construction, so a changed value needs a new instance.
    this.id = id;
    this.name = name;
    this.url = RemoteEngineUtils.stripTrailingForwardSlash(url);
    this.username = username;
    this.password = password;
    this.status = status;
    this.configUploaded = configUploaded;
    this.encryptionKeyUploaded = encryptionKeyUploaded;
    this.lastUpdated = lastUpdated;
    this.numStandardEngines = numStandardEngines;
    this.numDynamicEngines = numDynamicEngines;
  }

  /**
   * @return the ID
   */
  public UUID getID() {
    return this.id;
  }

  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return the url
   */
  public String getUrl() {
    return this.url;
  }
  
  /**
   * @return the username
   */
  public String getUsername() {
    return this.username;
  }

  /**
   * @return the password
   */
  public String getPassword() {
    return this.password;
  }
  
  /**
   * @param password the new password
   */
  public void setPassword(String password) {
    // The only mutable field, so a password can change without rebuilding the rest of the engine's
    // information.
    this.password = password;
  }

  /**
   * @return the status
   */
  public RemoteEngineConnectionStatus getStatus() {
    return this.status;
  }

  /**
   * @return the configUploaded
   */
  public boolean isConfigUploaded() {
    return this.configUploaded;
  }
  
  /**
   * @return the encryptionKeyUploaded
   */
  public boolean isEncryptionKeyUploaded() {
    return this.encryptionKeyUploaded;
  }
  
  /**
   * @return the lastUpdated
   */
  public Date getLastUpdated() {
    return this.lastUpdated;
  }
  
  /**
   * @return the numStandardEngines
   */
  public int getNumStandardEngines() {
    return this.numStandardEngines;
  }
  
  /**
   * @return the numDynamicEngines
   */
  public int getNumDynamicEngines() {
    return this.numDynamicEngines;
  }
  
}
