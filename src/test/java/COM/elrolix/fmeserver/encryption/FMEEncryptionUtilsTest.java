/*
 * Checks the AES and RSA helpers with fixed keys built in memory, without a key file. Each AES
 * call takes the key to encrypt with and the list of keys it may decrypt with, and the tests show
 * that the key bytes in that list, not the name in the prefix alone, decide what can be read. The
 * RSA test goes through RSAECBEncryption and FMETransmissionEncryptionUtils with a freshly
 * generated key pair.
 */
package COM.elrolix.fmeserver.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * A value names its key by its prefix: fme_enc1: is AES/ECB, fme_enc2:name: AES/GCM, fme_enc4:name:
 * RSA. Decryption with the wrong key or of an altered value fails.
 */
class FMEEncryptionUtilsTest
{
	/**
	 * Sixteen bytes all equal to seed, so bytes(1) is sixteen 0x01 bytes: a 128-bit AES key that
	 * differs for each seed.
	 */
	private static byte[] bytes(int seed)
	{
		byte[] b = new byte[16];
		Arrays.fill(b, (byte) seed);
		return b;
	}

	private static final FMEEncryptionKey GCM = new FMEEncryptionKey("k1", bytes(1), true);
	private static final FMEEncryptionKey ECB = new FMEEncryptionKey("public", FMEEncryptionUtils.kUserEncryptionPrefix, bytes(2), true, true);

	@Test
	void aesValuesDecryptWithTheKeyTheirPrefixNames() throws Exception
	{
		List<FMEEncryptionKey> keys = List.of(GCM, ECB);
		for (FMEEncryptionKey key : keys)
		{
			String enc = FMEEncryptionUtils.AESencryptData("p\u00e4ss", key, keys);
			assertTrue(enc.startsWith(key.getPrefix()), enc);
			assertEquals("p\u00e4ss", FMEEncryptionUtils.AESdecryptData(enc, keys));
			// Encrypting a value that already carries this key's prefix returns it unchanged.
			assertEquals(enc, FMEEncryptionUtils.AESencryptData(enc, key, keys));
		}
		// Two encryptions of the same text differ, so the output depends on more than the text and
		// the key.
		assertNotEquals(FMEEncryptionUtils.AESencryptData("x", GCM, keys), FMEEncryptionUtils.AESencryptData("x", GCM, keys));
		// Text without a recognised prefix comes back as it is.
		assertEquals("plain", FMEEncryptionUtils.AESdecryptData("plain", keys));

		// Builds an fme_enc1: value by hand with the JCE from the ECB key's bytes, then decrypts
		// it through the helper.
		Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ECB.getBytes(), "AES"));
		String legacy = "fme_enc1:" + Base64.getEncoder().encodeToString(ecb.doFinal("old".getBytes(StandardCharsets.UTF_8)));
		assertEquals("old", FMEEncryptionUtils.AESdecryptData(legacy, keys));
	}

	/** Re-encryption after a new key: a value of the old key moves to the new one. */
	@Test
	void valueOfAnotherKnownKeyIsReEncryptedWithTheGivenKey() throws Exception
	{
		FMEEncryptionKey next = new FMEEncryptionKey("k2", bytes(5), true);
		List<FMEEncryptionKey> keys = List.of(GCM, next);
		// The inner value names GCM; encrypting it with next must move it to next rather than
		// return it unchanged.
		String moved = FMEEncryptionUtils.AESencryptData(FMEEncryptionUtils.AESencryptData("pw", GCM, keys), next, keys);
		assertTrue(moved.startsWith(next.getPrefix()), moved);
		// Only next is offered, so the moved value holds nothing that needs GCM.
		assertEquals("pw", FMEEncryptionUtils.AESdecryptData(moved, List.of(next)));
	}

	@Test
	void wrongKeyAlteredValueOrNoKeyFail() throws Exception
	{
		String enc = FMEEncryptionUtils.AESencryptData("secret", GCM, List.of(GCM));
		FMEEncryptionKey sameNameOtherBytes = new FMEEncryptionKey("k1", bytes(9), true);
		assertThrows(FMEServerException.class, () -> FMEEncryptionUtils.AESdecryptData(enc, List.of(sameNameOtherBytes)));

		char[] c = enc.toCharArray();
		// A character 20 positions past the prefix, inside the encoded body; swapping A and B
		// changes it in either case.
		int i = GCM.getPrefix().length() + 20;
		c[i] = c[i] == 'A' ? 'B' : 'A';
		assertThrows(FMEServerException.class, () -> FMEEncryptionUtils.AESdecryptData(new String(c), List.of(GCM)));

		assertThrows(FMEServerException.class, () -> FMEEncryptionUtils.AESdecryptData(enc, List.of(ECB)));
		// The key list is empty, so the given key is not among the known keys and encryption
		// throws.
		assertThrows(FMEServerException.class, () -> FMEEncryptionUtils.AESencryptData("x", new FMEEncryptionKey("k2", bytes(3)), List.of()));
	}

	@Test
	void rsaValueDecryptsOnlyWithItsPrivateKey() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		byte[] dek = bytes(7);
		// Encrypts the 16-byte data key under the public key with the name tx; only the matching
		// private key recovers it.
		String enc = RSAECBEncryption.encrypt(dek, "tx", pair.getPublic().getEncoded());

		assertArrayEquals(dek, FMETransmissionEncryptionUtils.rsaDecryptDEK(enc, pair.getPrivate().getEncoded()));
		byte[] otherPrivate = gen.generateKeyPair().getPrivate().getEncoded();
		assertThrows(FMEServerException.class, () -> FMETransmissionEncryptionUtils.rsaDecryptDEK(enc, otherPrivate));
		// A value without the RSA prefix is refused rather than returned as it is.
		assertThrows(FMEServerException.class, () -> FMETransmissionEncryptionUtils.rsaDecryptDEK("plain", pair.getPrivate().getEncoded()));
	}
}
