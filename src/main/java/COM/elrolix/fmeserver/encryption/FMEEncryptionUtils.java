package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;

/**
 * Encrypts and decrypts values with the keys of a key accessor. A value names its scheme by its
 * prefix: kUserEncryptionPrefixV1 (legacy keys) and kSystemKeyEncryptionPrefix are AES/ECB,
 * kUserEncryptionPrefixV2 + key name + ":" and kUserEncryptionPrefixV3 are AES/GCM, and
 * kUserEncryptionPrefixV4 + key name + ":" is RSA.
 */
public class FMEEncryptionUtils implements IFMEEncryptionConstants
{
   public static final String kUserEncryptionPrefix = kUserEncryptionPrefixV1;

   private static final String[] kAESPrefixes = { kSystemKeyEncryptionPrefix, kUserEncryptionPrefixV1,
         kUserEncryptionPrefixV2, kUserEncryptionPrefixV3 };

   /** True for a value in any of the encrypted forms, old or new. */
   public static boolean isEncrypted( final String value )
   {
      return isFMEEncrypted( value ) || isAESEncrypted( value )
            || ( value != null && value.startsWith( kUserEncryptionPrefixV4 ) );
   }

   /** True for a value in the old encrypted form. */
   public static boolean isFMEEncrypted( final String value )
   {
      return value != null && value.startsWith( kOldEncryptionPrefix );
   }

   public static boolean isAESEncrypted( final String value )
   {
      if( value == null )
      {
         return false;
      }
      for( final String prefix : kAESPrefixes )
      {
         if( value.startsWith( prefix ) )
         {
            return true;
         }
      }
      return false;
   }

   /** True when the value is encrypted with the accessor's key used for encryption. */
   public static boolean AESalreadyEncryptedWithKey( final String value, final IFMEEncryptionKeyAccessor keyAccessor )
   {
      final FMEEncryptionKey key = keyAccessor.getKeyUsedForEncryption();
      return value != null && key != null && value.startsWith( key.getPrefix() );
   }

   public static String AESencryptData( final String data, final IFMEEncryptionKeyAccessor keyAccessor ) throws FMEServerException
   {
      return AESencryptData( data, keyAccessor.getKeyUsedForEncryption(), keyAccessor.getAllKeys() );
   }

   /**
    * Encrypts with the given key. A value already encrypted with that key is returned as is, so it
    * is never encrypted twice; one encrypted with another of allKeys is re-encrypted with it.
    */
   public static String AESencryptData( final String value, final FMEEncryptionKey key, final List<FMEEncryptionKey> allKeys )
         throws FMEServerException
   {
      if( value == null )
      {
         return null;
      }
      final FMEEncryptionKey found = findKey( value, allKeys );
      if( found != null && ( key == null || found.getPrefix().equals( key.getPrefix() ) ) )
      {
         return value;
      }
      final String data = found != null ? AESdecryptData( value, allKeys ) : value;
      if( key == null || !key.getUsedForEncryption() )
      {
         throw new FMEServerException( "No encryption key is available." );
      }
      try
      {
         if( isECB( key.getPrefix() ) )
         {
            return AESECBEncryption.encrypt( data, key.getPrefix(), key.getBytes() );
         }
         return AESGCMEncryption.encrypt( data, key.getPrefix(), key.getBytes() );
      }
      catch( final Exception e )
      {
         throw new FMEServerException( e );
      }
   }

   public static String AESdecryptData( final String data, final IFMEEncryptionKeyAccessor keyAccessor ) throws FMEServerException
   {
      return AESdecryptData( data, keyAccessor.getAllKeys() );
   }

   /**
    * Decrypts with the key whose prefix the value carries. A value that is not AES-encrypted is
    * returned as is; an AES-encrypted value that no key opens throws.
    */
   public static String AESdecryptData( final String data, final List<FMEEncryptionKey> keys ) throws FMEServerException
   {
      if( !isAESEncrypted( data ) )
      {
         return data;
      }
      Exception failure = null;
      if( keys != null )
      {
         for( final FMEEncryptionKey key : keys )
         {
            if( !key.getUsedForDecryption() || !data.startsWith( key.getPrefix() ) )
            {
               continue;
            }
            try
            {
               if( isECB( key.getPrefix() ) )
               {
                  return AESECBEncryption.decrypt( data, key.getPrefix(), key.getBytes() );
               }
               return AESGCMEncryption.decrypt( data, key.getPrefix(), key.getBytes() );
            }
            catch( final Exception e )
            {
               failure = e;
            }
         }
      }
      throw failure != null ? new FMEServerException( failure )
            : new FMEServerException( "No key is available to decrypt the value." );
   }

   /**
    * Decrypts an RSA-encrypted value, kUserEncryptionPrefixV4 + key name + ":" + Base64, with the
    * private key.
    */
   public static byte[] RSAdecrypt( final String data, final FMEEncryptionKey key ) throws FMEServerException
   {
      final int nameEnd = data == null || !data.startsWith( key.getPrefix() ) ? -1 : data.indexOf( ':', key.getPrefix().length() );
      if( nameEnd < 0 )
      {
         throw new FMEServerException( "The value is not RSA-encrypted." );
      }
      try
      {
         return RSAECBEncryption.decrypt( data, data.substring( key.getPrefix().length(), nameEnd ), key.getBytes() );
      }
      catch( final Exception e )
      {
         throw new FMEServerException( e );
      }
   }

   private static FMEEncryptionKey findKey( final String data, final List<FMEEncryptionKey> keys )
   {
      if( keys != null && isAESEncrypted( data ) )
      {
         for( final FMEEncryptionKey key : keys )
         {
            if( data.startsWith( key.getPrefix() ) )
            {
               return key;
            }
         }
      }
      return null;
   }

   private static boolean isECB( final String prefix )
   {
      return prefix.startsWith( kUserEncryptionPrefixV1 ) || prefix.startsWith( kSystemKeyEncryptionPrefix );
   }
}
