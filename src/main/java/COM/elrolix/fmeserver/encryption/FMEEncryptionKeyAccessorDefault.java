/*
 * Serves a fixed key for encryption plus a list of all known keys, both set once at construction.
 * refresh does nothing, so these values never change afterwards.
 */
package COM.elrolix.fmeserver.encryption;

import java.util.ArrayList;
import java.util.List;

public class FMEEncryptionKeyAccessorDefault implements IFMEEncryptionKeyAccessor
{
   private final FMEEncryptionKey keyUsedForEncryption;
   private final List<FMEEncryptionKey> allKeys = new ArrayList<>();

   /**
    * The single key becomes both the encryption key and the only entry in the list.
    */
   public FMEEncryptionKeyAccessorDefault( final FMEEncryptionKey key )
   {
      this.keyUsedForEncryption = key;
      allKeys.add( key );
   }

   public FMEEncryptionKeyAccessorDefault( final FMEEncryptionKey keyUsedForEncryption, List<FMEEncryptionKey> allKeys )
   {
      this.keyUsedForEncryption = keyUsedForEncryption;
      // Copies the given keys, so later changes to the caller's list are not seen here.
      this.allKeys.addAll( allKeys );
   }

   @Override
   public FMEEncryptionKey getKeyUsedForEncryption()
   {
      return keyUsedForEncryption;
   }

   @Override
   public List<FMEEncryptionKey> getAllKeys()
   {
      return allKeys;
   }

   @Override
   public void refresh()
   {
   }
}
