package COM.elrolix.fmeserver.encryption;

import java.util.List;

/**
 * Gives the key that encrypts and all keys that may decrypt.
 */
public interface IFMEEncryptionKeyAccessor
{
   FMEEncryptionKey getKeyUsedForEncryption();

   List<FMEEncryptionKey> getAllKeys();

   void refresh() throws FMEEncryptionException;
}
