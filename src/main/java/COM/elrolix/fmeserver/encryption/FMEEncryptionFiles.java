package COM.elrolix.fmeserver.encryption;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File steps of the key file writers: replace a key file by its verified temporary copy, and
 * remove temporary or partly written files.
 */
public class FMEEncryptionFiles
{
   public static void move( final String source, final String target ) throws IOException
   {
      Files.move( Paths.get( source ), Paths.get( target ), StandardCopyOption.REPLACE_EXISTING );
   }

   public static void deleteIfExists( final String file ) throws IOException
   {
      Files.deleteIfExists( Paths.get( file ) );
   }
}
