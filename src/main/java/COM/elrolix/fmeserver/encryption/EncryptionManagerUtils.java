package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Encryption manager utils providing helper methods to find the secure key.
 */
public class EncryptionManagerUtils
{
   /**
    * Returns the path to search for and/or create the secure key.
    * @param configuration The configuration
    * @return The key path
    */
   public static String getKeyPath( final Configuration configuration ) throws FMEServerException
   {
      return configuration.getString( Configuration.PropertyKey.KEY_PATH );
   }

   /**
    * Gets the key file path for encrypting and decrypting passwords.
    * @param configuration The configuration from which to read the key path.
    * @param logger The {@link MessageLogger} to use
    * @return The key file path.
    * @throws FMEServerException Unable to create the key file path directory
    */
   public static String getKeyFilePath( final Configuration configuration, final MessageLogger logger ) throws FMEServerException
   {
      return getKeyFilePath( configuration, logger, false );
   }

   /**
    * Gets the key file path for encrypted transfers.
    * @param configuration The configuration from which to read the key path.
    * @param logger The {@link MessageLogger} to use.
    * @return The key file path.
    * @throws FMEServerException Unable to create the key file path directory.
    */
   public static String getTransmissionKeyFilePath( final Configuration configuration, final MessageLogger logger ) throws FMEServerException
   {
      return getKeyFilePath( configuration, logger, true );
   }

   private static String getKeyFilePath( final Configuration configuration, final MessageLogger logger, final boolean isTransmissionKey ) throws FMEServerException
   {
      final String keyPath = getKeyPath( configuration );
      // create key_path subdirectory is it does not exist
      final Path path = Paths.get( keyPath );
      if( !Files.exists( path ) )
      {
         logger.warn( IFMEServerInternalConstants.kResEncMgrKeyFileDirMissing, new Object[] { keyPath } );
         try
         { 
            Files.createDirectory( path );
         }
         catch( final IOException e )
         {
            throw new FMEServerException( e );
         }
      }
      final String fileName = isTransmissionKey ? "fme_flow_transmission.jceks" : "fme_flow_key.jceks";
      return keyPath + File.separator + fileName;
   }
}
