/*
 * Encrypts strings with AES-GCM and packs the result into a single Base64 string after a prefix.
 * Each call uses a fresh random 12-byte IV, and the packed layout is one version byte, then the
 * IV, then the 16-byte tag, then the ciphertext. Decryption splits that layout at fixed offsets
 * and reorders the parts into what the cipher expects. The cipher then checks the tag. Any failure
 * is rethrown as an unchecked server exception carrying only the original message.
 */
package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESGCMEncryption
{
   private static final String TRANSFORMATION = "AES/GCM/NoPadding";
   private static final String ALGORITHM = "AES";
   private static final int CIPHER_VERSION_BYTE_LENGTH = 1; // 1 byte used to indicate the cipher version
   private static final int IV_BYTE_LENGTH = 12; // 12 bytes used for uniqueness and initialization
   private static final int AUTHENTICATION_TAG_BYTE_LENGTH = 16; // 16 bytes used for message integrity
   private static final int AUTHENTICATION_TAG_BITS_LENGTH = AUTHENTICATION_TAG_BYTE_LENGTH * Byte.SIZE;
   /**
    * Holds the four slices of a decoded value. Decryption passes on only the IV, tag and
    * ciphertext.
    */
   private record CipherBytes(byte[] version, byte[] iv, byte[] authenticationTag, byte[] ciphertext) {}

   public static String encrypt( final String value, final String prefix, final byte[] key )
   {
      final byte[] iv = generateRandomIV();

      try
      {
         final Cipher encryptingCipher = createCipher( Cipher.ENCRYPT_MODE, key, iv );
         // The JDK GCM cipher appends the tag to the ciphertext, and the ciphertext is as long as
         // the plaintext because GCM adds no padding.
         final byte[] ciphertextAndAuthTag = encryptingCipher.doFinal( value.getBytes( StandardCharsets.UTF_8 ) );

         // For a 5-byte value the output is 21 bytes, so the tag occupies indices 5 to 20.
         final int authTagStartIndex = ciphertextAndAuthTag.length - AUTHENTICATION_TAG_BYTE_LENGTH;
         final byte[] ciphertext = Arrays.copyOfRange( ciphertextAndAuthTag, 0, authTagStartIndex );
         final byte[] authTag = Arrays.copyOfRange( ciphertextAndAuthTag, authTagStartIndex, ciphertextAndAuthTag.length );
         // Continuing the example, the buffer is 1 + 12 + 21 = 34 bytes, which encodes to 48
         // Base64 characters.
         final ByteBuffer buffer =
               ByteBuffer.allocate( CIPHER_VERSION_BYTE_LENGTH + IV_BYTE_LENGTH + ciphertextAndAuthTag.length );
         buffer.put( new byte[] { 0 } );
         buffer.put( iv );
         // The tag is stored ahead of the ciphertext, which is the reverse of the cipher's output
         // order. getBytesToDecrypt must therefore swap them back before decryption.
         buffer.put( authTag );
         buffer.put( ciphertext );
         return prefix + Base64.getEncoder()
                               .encodeToString( buffer.array() );
      }
      catch( final Exception e )
      {
         // The cause itself is not attached to the new exception; only its message is kept.
         throw new FMEServerRuntimeException( FMEServerException.FMEServerExceptionType.GENERAL, e.getMessage() );
      }
   }

   public static String decrypt( final String value, final String prefix, final byte[] key )
   {
      try
      {
         final byte[] decodedCipherText = base64DecodeData( value, prefix );
         final CipherBytes cipherBytes = getCipherBytes( decodedCipherText );
         final byte[] bytesToDecrypt = getBytesToDecrypt( cipherBytes );

         // The IV must be the one stored with the data, because GCM cannot decrypt or verify the
         // data under any other IV.
         final Cipher cipher = createCipher( Cipher.DECRYPT_MODE, key, cipherBytes.iv );

         // doFinal verifies the tag before returning plaintext. A wrong key or altered bytes
         // throws, and that exception is wrapped below.
         return new String( cipher.doFinal( bytesToDecrypt ), StandardCharsets.UTF_8);
      }

      catch( final Exception e )
      {
         throw new FMEServerRuntimeException( FMEServerException.FMEServerExceptionType.GENERAL, e.getMessage() );
      }
   }

   /**
    * GCM needs an IV that is never repeated under the same key, so every encryption draws 12 new
    * bytes from SecureRandom.
    */
   private static byte[] generateRandomIV()
   {
      final byte[] randomData = new byte[ IV_BYTE_LENGTH ];
      final SecureRandom rng = new SecureRandom();
      rng.nextBytes( randomData );
      return randomData;
   }

   /**
    * The tag length is given in bits, 16 × 8 = 128, and must match the 16 bytes sliced off during
    * encryption.
    */
   private static Cipher createCipher( final int encryptionMode, final byte[] key, final byte[] iv )
         throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
         InvalidKeyException
   {
      final SecretKeySpec secretKey = new SecretKeySpec( key, ALGORITHM );
      final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec( AUTHENTICATION_TAG_BITS_LENGTH, iv );
      final Cipher cipher = Cipher.getInstance( TRANSFORMATION );
      cipher.init( encryptionMode, secretKey, gcmParameterSpec );
      return cipher;
   }

   /**
    * Rebuilds the ciphertext-then-tag order that the cipher expects for decryption.
    */
   private static byte[] getBytesToDecrypt( CipherBytes cipherBytes )
   {
      // adds the ciphertext and tag to be combined into a single buffer used during the decryption
      final ByteBuffer buffer =
            ByteBuffer.allocate( cipherBytes.ciphertext.length + cipherBytes.authenticationTag.length );
      buffer.put( cipherBytes.ciphertext );
      buffer.put( cipherBytes.authenticationTag );
      return buffer.array();
   }

   /**
    * Offsets are fixed: version at byte 0, IV at bytes 1–12, tag at bytes 13–28, and the rest is
    * ciphertext. Input shorter than 29 bytes makes a get throw BufferUnderflowException, which
    * decrypt wraps. An empty plaintext leaves a zero-length ciphertext.
    */
   private static CipherBytes getCipherBytes( final byte[] decodedCipherText )
   {
      // copies the bytes from the buffer to their respective byte arrays
      final ByteBuffer buffer = ByteBuffer.wrap( decodedCipherText );
      final byte[] cipherVersion = new byte[ CIPHER_VERSION_BYTE_LENGTH ];
      buffer.get( cipherVersion );
      final byte[] iv = new byte[ IV_BYTE_LENGTH ];
      buffer.get( iv );
      final byte[] tag = new byte[ AUTHENTICATION_TAG_BYTE_LENGTH ];
      buffer.get( tag );
      final byte[] ciphertext = new byte[ buffer.remaining() ];
      buffer.get( ciphertext );

      return new CipherBytes( cipherVersion, iv, tag, ciphertext );
   }

   private static byte[] base64DecodeData( final String value, final String prefix )
   {
      // Drops as many leading characters as the prefix is long, without comparing them to the
      // prefix.
      final String base64CipherText = value.substring( prefix.length() );
      return Base64.getDecoder().decode( base64CipherText.getBytes( StandardCharsets.UTF_8 ) );
   }
}
