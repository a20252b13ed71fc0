/*
 * Holds SFTP connection and file-transfer settings in public final fields, each set once by the
 * constructor from its matching argument with no validation or defaults.
 */
package COM.elrolix.fmeserver.notification.plugin.sftp;

public class SftpConfig {

  //general
  public final String host_ ;
  public final int port_ ;
  public final String username_ ;
  public final String password_ ;
  public final String remoteDest_ ;
  public final String localSource_ ;
  public final String knownHosts_ ;
  /**
   * Stored as text rather than a boolean, so whatever string the caller passes is kept as is.
   */
  public final String verifyHost_ ;

  public SftpConfig(String host, int port, String username, String password, String remoteDest, 
      String localSource, String knownHosts, String verifyHost) {
    host_ = host;
    port_ = port;
    username_ = username;
    password_ = password;
    remoteDest_ = remoteDest;
    localSource_ = localSource;
    knownHosts_ = knownHosts;
    verifyHost_ = verifyHost;
  }
}
