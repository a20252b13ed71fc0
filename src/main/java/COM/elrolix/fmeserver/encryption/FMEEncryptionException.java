package COM.elrolix.fmeserver.encryption;

/**
 * Thrown when keys cannot be read or written, or data cannot be encrypted or decrypted.
 */
public class FMEEncryptionException extends Exception
{
   private static final long serialVersionUID = 1L;

   public FMEEncryptionException( final String message )
   {
      super( message );
   }

   public FMEEncryptionException( final Throwable cause )
   {
      super( cause );
   }
}
