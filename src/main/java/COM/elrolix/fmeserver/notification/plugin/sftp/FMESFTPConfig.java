package COM.elrolix.fmeserver.notification.plugin.sftp;

/**
 * This object contains the sftp configuration data for a subscriber.
 */
public class FMESFTPConfig
{
   /**
    * Creates a new FMESFTPConfig object with the settings specified by the config parameter.
    * @param config the configuration to import.
    */
   public FMESFTPConfig(FMESFTPConfig config)
   {
      host_ = config.getHost();
      port_ = config.getPort();
      username_ = config.getUsername();
      password_ = config.getPassword();
      remoteDest_ = config.getRemoteDest();
      localSource_ = config.getLocalSource();
      knownHosts_ = config.getKnownHosts();
      verifyHost_ = config.getVerifyHost();
      privateKey_ = config.getPrivateKey();
      publicKey_ = config.getPublicKey();
      passphrase_ = config.getPassphrase();
   }

   /**
    * Creates a new FMESFTPConfig object with default settings
    */
   public FMESFTPConfig()
   {
   }

   /**
    * set host name
    * @param host host name
    */
   public void setHost(String host)
   {
      host_ = host;
   }

   /**
    * get host name
    * @return host name
    */
   public String getHost()
   {
      return host_;
   }

   /**
    * get port number
    * @return port number
    */
   public int getPort()
   {
      return port_;
   }

   /**
    * set port number
    * @param port port number
    */
   public void setPort(int port)
   {
      port_ = port;
   }

   /**
    * get username
    * @return username
    */
   public String getUsername()
   {
      return username_;
   }

   /**
    * set username
    * @param username username
    */
   public void setUsername(String username)
   {
      username_ = username;
   }

   /**
    * get password
    * @return password
    */
   public String getPassword()
   {
      return password_;
   }

   /**
    * set password
    * @param password password
    */
   public void setPassword(String password)
   {
      password_ = password;
   }

   /**
    * get remote destination
    * @return remote destination
    */
   public String getRemoteDest()
   {
      return remoteDest_;
   }

   /**
    * set remote destination
    * @param remoteDest remote destination
    */
   public void setRemoteDest(String remoteDest)
   {
      remoteDest_ = remoteDest;
   }

   /**
    * get local source.
    * @return local source.
    */
   public String getLocalSource()
   {
      return localSource_;
   }

   /**
    * set local source
    * @param localSource local source
    */
   public void setLocalSource(String localSource)
   {
      localSource_ = localSource;
   }

   /**
    * get known hosts
    * @return known hosts
    */
   public String getKnownHosts()
   {
      return knownHosts_;
   }

   /**
    * set known hosts
    * @param knownHosts known hosts
    */
   public void setKnownHosts(String knownHosts)
   {
      knownHosts_ = knownHosts;
   }

   /**
    * @return the verifyHost
    */
   public String getVerifyHost() {
      return verifyHost_;
   }

   /**
    * @param verifyHost the verifyHost to set
    */
   public void setVerifyHost(String verifyHost) {
      this.verifyHost_ = verifyHost;
   }
   /**
    * get private key
    * @return private key
    */
   public String getPrivateKey()
   {
      return privateKey_;
   }

   /**
    * set private key
    * @param privateKey private key
    */
   public void setPrivateKey(String privateKey)
   {
      privateKey_ = privateKey;
   }

   /**
    * get public key
    * @return public key
    */
   public String getPublicKey()
   {
      return publicKey_;
   }

   /**
    * set public key
    * @param publicKey public key
    */
   public void setPublicKey(String publicKey)
   {
      publicKey_ = publicKey;
   }

   /**
    * get pass phrase
    * @return pass phrase
    */
   public String getPassphrase()
   {
      return passphrase_;
   }

   /**
    * set pass phrase
    * @param passphrase pass phrase
    */
   public void setPassphrase(String passphrase)
   {
      passphrase_ = passphrase;
   }

   /** the host name. */
   private String host_ = null;
   /** the port number. */
   private int port_ = 22;
   /** the username. */
   private String username_ = null;
   /** the password. */
   private String password_ = null;
   /** the remote destination. */
   private String remoteDest_ = null;
   /** the local source. */
   private String localSource_ = null;
   /** the known hosts. */
   private String knownHosts_ = null;

   /** verify host */
   private String verifyHost_ = null;

   /** the private key. */
   private String privateKey_ = null;

   /** the public key. */
   private String publicKey_ = null;

   /** the passphrase. */
   private String passphrase_ = null;
}
