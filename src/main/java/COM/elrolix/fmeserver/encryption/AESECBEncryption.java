/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding and returns it as Base64 text,
 * optionally preceded by a prefix. Decryption reverses those steps using the same key. Both
 * methods create a new cipher on each call and let any cryptographic failure escape as a checked
 * exception.
 */
package COM.elrolix.fmeserver.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESECBEncryption
{
   private static final String kCryptoBehavior = "AES/ECB/PKCS5Padding";

   //Base 64 in Java is thread-safe, we can re-use the decoder
   private static final Base64.Decoder decoder_ = Base64.getDecoder();

   /**
    * Padding rounds the output up to whole 16-byte blocks, so a 5-byte value becomes 16 bytes of
    * ciphertext and 24 Base64 characters. A null prefix returns the bare Base64 text.
    */
   public static String encrypt( final String value, final String encryptionPrefix, final byte[] key ) throws Exception
   {
      final Cipher encryptingCipher = Cipher.getInstance( kCryptoBehavior );
      final SecretKeySpec secretKey = new SecretKeySpec( key, "AES" );
      encryptingCipher.init( Cipher.ENCRYPT_MODE, secretKey );
      final byte[] bytesToEncrypt = value.getBytes( StandardCharsets.UTF_8 );
      final byte[] cipherText = encryptingCipher.doFinal( bytesToEncrypt );
      final String encoded = Base64.getEncoder().encodeToString( cipherText );
      if( encryptionPrefix == null )
      {
         return encoded;
      }
      else
      {
         return encryptionPrefix + encoded;
      }
   }

   /**
    * With a non-null prefix, drops as many leading characters as the prefix is long, without
    * comparing them, then Base64-decodes and decrypts. A wrong key or altered data usually fails
    * on padding.
    */
   public static String decrypt( final String value, final String encryptionPrefix, final byte[] key ) throws Exception
   {
      final Cipher cipher = Cipher.getInstance( kCryptoBehavior );
      final SecretKeySpec secretKey = new SecretKeySpec( key, "AES" );
      cipher.init( Cipher.DECRYPT_MODE, secretKey );
      final byte[] decodedBytes;
      if( encryptionPrefix == null )
      {
         decodedBytes = decoder_.decode( value.getBytes( StandardCharsets.UTF_8 ) );
      }
      else
      {
         decodedBytes = decoder_.decode( value.substring( encryptionPrefix.length() )
                                              .getBytes( StandardCharsets.UTF_8 ) );
      }
      return new String( cipher.doFinal( decodedBytes ), StandardCharsets.UTF_8 );
   }
}
