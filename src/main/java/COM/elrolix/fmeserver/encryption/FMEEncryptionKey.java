package COM.elrolix.fmeserver.encryption;

/**
 * Class to hold encryption keys, which includes information about which encryption
 * algorithm uses the key along with the bytes representing the key.
 */
public final class FMEEncryptionKey
{
   private final String name;
   private final String prefix;
   private final byte[] bytes;
   private boolean usedForEncryption;
   private final boolean usedForDecryption;

   /**
    * Constructs a secure key for decryption but not encryption
    *
    * @param name The name of the key used for lookup
    * @param bytes The bytes of the secret key
    */
   public FMEEncryptionKey( final String name, final byte[] bytes )
   {
      this( name, bytes, false );
   }

   /**
    * Constructs a secure key for decryption but not encryption where the encrypted prefix differs from the key name
    *
    * @param name The name of the secret key
    * @param prefix The encrypted prefix
    * @param bytes The bytes of the secret key.
    */
   public FMEEncryptionKey( final String name, final String prefix, final byte[] bytes )
   {
      this( name, prefix, bytes, false, true );
   }

   /**
    * Constructs a secure key that can be used for encryption, but maybe not for decryption
    *
    * @param name The name of the secret key where the encrypted prefix is based on this name
    * @param bytes The bytes of the secret key.
    * @param usedForEncryption true if the key is used to perform encryption
    */
   public FMEEncryptionKey( final String name, final byte[] bytes, final boolean usedForEncryption )
   {
      this( name, "fme_enc2:" + name + ":", bytes, usedForEncryption, true );
   }

   /**
    * Constructs a secure key for encryption/decryption
    *
    * @param name The name of the secret key
    * @param prefix The encrypted prefix
    * @param bytes The bytes of the secret key.
    * @param usedForEncryption true if the key is used to perform encryption
    * @param usedForDecryption true if the key is used to permform decryption
    */
   public FMEEncryptionKey( final String name, final String prefix, final byte[] bytes, final boolean usedForEncryption, final boolean usedForDecryption )
   {
      this.name = name;
      this.prefix = prefix;
      this.bytes = bytes.clone();
      this.usedForEncryption = usedForEncryption;
      this.usedForDecryption = usedForDecryption;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Version of the name that gets prepended to encrypted text
    */
   public String getPrefix()
   {
      return prefix;
   }

   public byte[] getBytes()
   {
      return bytes;
   }

   public boolean getUsedForDecryption()
   {
      return usedForDecryption;
   }

   public boolean getUsedForEncryption()
   {
      return usedForEncryption;
   }

   public void setUsedForEncryption( final boolean usedForEncryption )
   {
      this.usedForEncryption = usedForEncryption;
   }
}
