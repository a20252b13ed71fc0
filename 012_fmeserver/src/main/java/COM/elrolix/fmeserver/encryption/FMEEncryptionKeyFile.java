/*
 * Stores lists of FMEEncryptionKey in a password-protected JCEKS keystore file, each key as an AES
 * secret entry under its name, plus an "fme_principal" entry whose bytes are the UTF-8 name of the
 * key used for encryption. read rebuilds the list and flags the principal; write builds a fresh
 * store from a list. compact, createNewKey and createWithSystemKey each write to a sibling temp
 * file, read it back to check it, move it over the original, and delete the temp file in a finally
 * block. Passwords go through convertPassToAscii before they protect both the store and its
 * entries.
 */
package COM.elrolix.fmeserver.encryption;

import COM.elrolix.utility.WWJDParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class FMEEncryptionKeyFile
{
	private static String kKeyStoreFormat = "JCEKS";
	
	/*
	 * read a key file
	 */
	public static List<FMEEncryptionKey> read(String file, String pass) throws Exception
	{
	    try (FileInputStream fis = new FileInputStream(file)) {
	    	// The same encoded password opens the store and unlocks each entry, so write must use
	    	// it for both too.
	    	char[] passCharArray = convertPassToAscii(pass);
			KeyStore ks = KeyStore.getInstance(kKeyStoreFormat);
			ks.load(fis, passCharArray);
			KeyStore.ProtectionParameter prot = new KeyStore.PasswordProtection(passCharArray);
	
			List<FMEEncryptionKey> encryptionKeys = new ArrayList<FMEEncryptionKey>();
			// Stays null unless the store has an fme_principal entry; then it holds the name of
			// the key to flag.
			String principalKeyName = null;
			
			String kAliasOldPublicKey = "public";
			String kAliasOldPrivateKey = "private";
			
			Enumeration<String> aliasesIter = ks.aliases();
			while (aliasesIter.hasMoreElements())
			{
				String alias = aliasesIter.nextElement();
				
				// Every alias is cast to a secret key entry, so a store holding any other entry
				// type fails here with a ClassCastException.
				KeyStore.SecretKeyEntry key = (KeyStore.SecretKeyEntry)ks.getEntry(alias, prot);
				byte[] keyBytes = key.getSecretKey().getEncoded();
				
				String kPrincipalKeyName = "fme_principal";
				
				// The marker entry is not a key: its bytes are decoded as the principal key's name
				// and it is left out of the returned list.
				if (alias.equalsIgnoreCase(kPrincipalKeyName))
				{
					principalKeyName = new String(keyBytes, StandardCharsets.UTF_8);
					continue;
				}				
				if (alias.equalsIgnoreCase(kAliasOldPrivateKey) || alias.equalsIgnoreCase(kAliasOldPublicKey))
				{
					// the old "public" and "private" aliases keep the old prefix
					FMEEncryptionKey encryptionKey = new FMEEncryptionKey(alias, FMEEncryptionUtils.kUserEncryptionPrefix, keyBytes);
					encryptionKeys.add(encryptionKey);
				}
				else
				{	
					// Other aliases get the name-based prefix from the two-argument constructor,
					// e.g. alias k1 gives kUserEncryptionPrefix2 followed by "k1:".
					FMEEncryptionKey encryptionKey = new FMEEncryptionKey(alias, keyBytes);
					encryptionKeys.add(encryptionKey);
				}
			} 
			// Names match case-insensitively, so each key whose name equals the marker is flagged;
			// a marker naming no key leaves every key unflagged.
			if (principalKeyName != null)
			{
				for (FMEEncryptionKey key : encryptionKeys)
				{
					if (key.getName().equalsIgnoreCase(principalKeyName))
						key.setUsedForEncryption(true);
				}
			}
			else if (encryptionKeys.size() == 1)
			{
				// a single old "public"/"private" key becomes the principal key
				for (FMEEncryptionKey key : encryptionKeys)
				{
					// With no marker, a lone key is flagged only if it is named public or private;
					// a single key under any other name stays decryption-only, and two or more
					// keys stay unflagged.
					if (key.getName().equalsIgnoreCase(kAliasOldPublicKey) || key.getName().equalsIgnoreCase(kAliasOldPrivateKey))
						key.setUsedForEncryption(true);
				}
			}
			return encryptionKeys;
	    }
    }
	
	/*
	 * creates a new key file
	 */
	public static void write(String file, String pass, List<FMEEncryptionKey> encryptionKeys) throws Exception
	{
		// Starts from an empty store instead of loading the existing file, so the written file
		// holds exactly the given keys and replaces whatever was at the path.
		KeyStore ks = KeyStore.getInstance(kKeyStoreFormat);
		
        char[] passCharArray = convertPassToAscii(pass);
        
	    // Loading the KeyStore object
	    ks.load(null, passCharArray);
	    
	    KeyStore.ProtectionParameter prot = new KeyStore.PasswordProtection(passCharArray);
	    	    
	    for (FMEEncryptionKey encryptionKey : encryptionKeys)
	    {
			String keyName = encryptionKey.getName();
			
			KeyStore.SecretKeyEntry ke = new KeyStore.SecretKeyEntry(getSecretKey(encryptionKey.getBytes()));
			
		    // Keys with the same name overwrite one another, so the last one in the list wins.
		    ks.setEntry(keyName, ke, prot);
	
			if (encryptionKey.getUsedForEncryption())
			{
				String kPrincipalKeyName = "fme_principal";
	
				// The marker stores the key's name bytes as if they were an AES key, which read
				// decodes back to the name; if several keys are flagged, the last one's name is
				// kept.
				KeyStore.SecretKeyEntry kePrincipal = new KeyStore.SecretKeyEntry(getSecretKey(keyName.getBytes(StandardCharsets.UTF_8)));
				ks.setEntry(kPrincipalKeyName, kePrincipal, prot);
			}
	    }

		// A failure while storing deletes the partly written file and rethrows the original
		// exception.
		try (FileOutputStream fis = new FileOutputStream(file)) {
		    ks.store(fis, passCharArray);
	    } catch (Exception ex) {
	    	// remove the newly created file - in case of a failure
	    	FMEEncryptionFiles.deleteIfExists(file);
	    	throw ex;
	    }
	}
	
	/*
	 * compact a key file
	 */
	public static FMEEncryptionKey compact(String file, String pass) throws Exception
	{
		// Keeps only the first key flagged for encryption; decryption-only keys are dropped from
		// the file, and the kept key is returned as read back from the rewritten file.
		List<FMEEncryptionKey> keys = read(file, pass);

		List<FMEEncryptionKey> cptKeys = new ArrayList<FMEEncryptionKey>();
		
		for (FMEEncryptionKey key : keys)
		{
			if (key.getUsedForEncryption())
			{
				cptKeys.add(key);
				break;
			}
		}

		String tmpCompactFile = file + ".cpt";
		FMEEncryptionKey key = null;
		
		// With no flagged key the whole key file is deleted and null is returned, without creating
		// a temp file.
		if (cptKeys.size() == 0)
		{
		    FMEEncryptionFiles.deleteIfExists(file);
		    return key;
		}
				
		try
		{
			write(tmpCompactFile, pass, cptKeys);

			List<FMEEncryptionKey> newKeysRead = read(tmpCompactFile, pass);

			// Exactly one key must come back; the marker entry does not count because read leaves
			// it out of the list.
			if (newKeysRead.size() != 1)
			{
				throw new FMEEncryptionException("Encryption key file could not be compacted.");
			}
			
			for (FMEEncryptionKey newKeyRead : newKeysRead)
			{
				if (newKeyRead.getUsedForEncryption())
				{
					key = newKeyRead;
					break;
				}
			}

			if (key != null)
			{
				// The original is replaced only after the read-back finds the flagged key; the
				// finally block then removes any temp file that remains.
				FMEEncryptionFiles.move(tmpCompactFile, file);
			}
			else
			{
				throw new FMEEncryptionException("Encryption key file could not be compacted due to missing key.");
			}
		}
		finally
		{
			FMEEncryptionFiles.deleteIfExists(tmpCompactFile);
		}
		
		return key;
	}
	
	private static String generateKeyName(Integer id)
	{
		// Names use the current local time to the second, as year-month-day-hhmmss, with an
		// optional id appended after a dash.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());
		
		String name = dateFormat.format(new Date());
		
		if (id == null)
			return name;
		
		return name + "-" + String.valueOf(id);
	}
	
	private static String generateUniqueKeyName(List<String> existingNames)
	{
		Integer id = 1;
		
		String name = generateKeyName(null);
		
		// Tries the plain timestamp first, then appends 1, 2 and so on until the name is not
		// already taken.
		while (existingNames.contains(name))
		{
			name = generateKeyName(id++);
		}
		
		return name;
	}
	
	public static void createNewKey(String existingKeyFilePath, String existingKeyFilePass, String newKeyFilePass) throws Exception
	{
		// Adds a freshly generated AES key as the new principal and keeps every existing key for
		// decryption; the old file is read with existingKeyFilePass and the new one is written
		// with newKeyFilePass, so this can also change the password.
		String newKeyFilePath = existingKeyFilePath + ".tmp";
		
		try
		{
			// if no existing key file - then create a new key file
			List<FMEEncryptionKey> existingKeys;
			
			if (Files.exists(Paths.get(existingKeyFilePath)))
				existingKeys = FMEEncryptionKeyFile.read(existingKeyFilePath, existingKeyFilePass);	
			else
				existingKeys = new ArrayList<FMEEncryptionKey>();
			
			List<FMEEncryptionKey> newKeys = new ArrayList<FMEEncryptionKey>();
			List<String> existingNames = new ArrayList<String>();
			
			for (FMEEncryptionKey key : existingKeys)
			{
				// Fresh copies start with the encryption flag off, so the old principal loses it
				// and only the new key gets a marker when written.
				FMEEncryptionKey newKey = new FMEEncryptionKey(key.getName(), key.getBytes());
				newKeys.add(newKey);
				existingNames.add(newKey.getName());
			}
			
			// A name distinct from every existing one keeps the new entry from overwriting an old
			// key.
			String principalName = generateUniqueKeyName(existingNames);
	
			byte[] newKeyBytes = generateNewKeyBytes();		
	
			FMEEncryptionKey newKeyUsedForEncryption = new FMEEncryptionKey(principalName, newKeyBytes);
			newKeyUsedForEncryption.setUsedForEncryption(true);
			newKeys.add(newKeyUsedForEncryption);
			
			// generate the new file.
			FMEEncryptionKeyFile.write(newKeyFilePath, newKeyFilePass, newKeys);
	
			// check
			List<FMEEncryptionKey> newKeysRead = FMEEncryptionKeyFile.read(newKeyFilePath, newKeyFilePass);	
	
			// Read-back must give every old key plus the new one, e.g. 2 existing keys must yield
			// 3.
			boolean valid = (newKeysRead.size() == existingNames.size() + 1); 
	
			if (valid)
			{
				for (FMEEncryptionKey newKeyRead : newKeysRead)
				{
					String keyName = newKeyRead.getName();
					boolean usedForEncryption = newKeyRead.getUsedForEncryption();
					
					if (usedForEncryption)
					{
						// The flagged key must be the new one, and every unflagged key must carry
						// a name from the original file.
						if (!keyName.equals(principalName))
						{
							valid = false;
							break;
						}
					}
					else if (!existingNames.contains(keyName))
					{
						valid = false;
						break;
					}
				}
			}
			
			if (!valid)
				throw new FMEEncryptionException("Encryption key file generated was not valid.");
	
			// Only a validated store replaces the original; any exception skips the move and the
			// finally block removes the temp file.
			FMEEncryptionFiles.move(newKeyFilePath, existingKeyFilePath);
		}
		finally
		{
			// remove the newly created file - in case of a failure
			FMEEncryptionFiles.deleteIfExists(newKeyFilePath);
		}
	}
	
	public static void createWithSystemKey(String existingKeyFilePath, String existingKeyFilePass, String newKeyFilePass) throws Exception
	
	{
		// Rewrites the existing keys under newKeyFilePass with no fme_principal marker, using the
		// same temp file, read-back check and move as createNewKey.
		String newKeyFilePath = existingKeyFilePath + ".tmp";
		
		try
		{
			// nothing to do without an existing key file
			List<FMEEncryptionKey> existingKeys;
			
			if (!Files.exists(Paths.get(existingKeyFilePath)))
				return;
	
			existingKeys = FMEEncryptionKeyFile.read(existingKeyFilePath, existingKeyFilePass);	
			
			List<FMEEncryptionKey> newKeys = new ArrayList<FMEEncryptionKey>();
			List<String> existingNames = new ArrayList<String>();
			
			for (FMEEncryptionKey key : existingKeys)
			{
				// Fresh copies drop every encryption flag, so write stores no principal marker.
				FMEEncryptionKey newKey = new FMEEncryptionKey(key.getName(), key.getBytes());
				newKeys.add(newKey);
				existingNames.add(newKey.getName());
			}
			
			// generate the new file.
			FMEEncryptionKeyFile.write(newKeyFilePath, newKeyFilePass, newKeys);
	
			// check the newly created key file
			List<FMEEncryptionKey> newKeysRead = FMEEncryptionKeyFile.read(newKeyFilePath, newKeyFilePass);
	
			// The count must match exactly, since no key is added.
			boolean valid = (newKeysRead.size() == existingNames.size()); 
	
			if (valid)
			{
				for (FMEEncryptionKey newKeyRead : newKeysRead)
				{
					String keyName = newKeyRead.getName();
					boolean usedForEncryption = newKeyRead.getUsedForEncryption();
					
					// A flagged key means a principal marker was written, so the result is
					// rejected, unless it is a lone old "public"/"private" key that read flags
					// on its own.
					if (usedForEncryption && !(newKeysRead.size() == 1 && (keyName.equalsIgnoreCase("public") || keyName.equalsIgnoreCase("private"))))
					{
						valid = false;
						break;
					}
					else if (!existingNames.contains(keyName))
					{
						valid = false;
						break;
					}
				}
			}
			
			if (!valid)
				throw new FMEEncryptionException("Encryption key file generated was not valid.");
	
			FMEEncryptionFiles.move(newKeyFilePath, existingKeyFilePath);
		}
		finally
		{
			// remove the newly created file - in case of a failure
			FMEEncryptionFiles.deleteIfExists(newKeyFilePath);
		}
	}
	
	private static SecretKey generateNewKey() throws NoSuchAlgorithmException
	{
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		// Each generated key is 128-bit AES, so generateNewKeyBytes returns 16 bytes.
		keyGen.init(128);
		return keyGen.generateKey();
    }

	
	public static SecretKey getSecretKey(byte[] keyBytes)
	{
        // Wraps raw bytes as an AES key spec without checking their length against AES key sizes,
        // which lets the marker's name bytes be stored as a key.
        return new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
	}
	
	public static byte[] generateNewKeyBytes() throws NoSuchAlgorithmException
	{
		return generateNewKey().getEncoded();
	}
	
	public static String readKeyFileAllAsString(String filePath) throws FMEEncryptionException
	{
		try
		{
			byte[] fileBytes = Files.readAllBytes(Paths.get(filePath));
			// Returns the whole keystore file as Base64 text, the form
			// createKeyFileFromFileAllAsString turns back into a file.
			return new String(Base64.encodeBase64(fileBytes), "UTF-8");
		}
		catch (IOException e)
		{
		    throw new FMEEncryptionException(e);
		}
	}
	
	public static void createKeyFileFromFileAllAsString(String filePath, String keyFileAllAsString) throws FMEEncryptionException
	{
		// Decoded bytes are written as they are, replacing any file at filePath; they are not
		// checked to be a keystore.
		byte[] fileBytes = Base64.decodeBase64(keyFileAllAsString);
		
		try (FileOutputStream fileOuputStream = new FileOutputStream(filePath)) {
		    fileOuputStream.write(fileBytes);
		} catch (IOException e) {
		    throw new FMEEncryptionException(e);
		}
	}

	// encodes the password into the form used for the keystore
	private static char[] convertPassToAscii(String pass)
	{
		return WWJDParser.wwjdEncode(pass).toCharArray();
	}
	
	@SuppressWarnings("unused")
	private static Enumeration<String> getAliases(String file, String pass) throws Exception
	{
	    try (FileInputStream fis = new FileInputStream(file)) {
	    	char[] passCharArray = convertPassToAscii(pass);
			KeyStore ks = KeyStore.getInstance(kKeyStoreFormat);
			ks.load(fis, passCharArray);
	
			return ks.aliases();
	    }
	}
		
	@SuppressWarnings("unused")
	private static byte[] readKey(String file, String pass, String alias) throws Exception
	{
	    try (FileInputStream fis = new FileInputStream(file)) {
	    	char[] passCharArray = convertPassToAscii(pass);
			KeyStore ks = KeyStore.getInstance(kKeyStoreFormat);
			ks.load(fis, passCharArray);
			KeyStore.ProtectionParameter prot = new KeyStore.PasswordProtection(passCharArray);

			KeyStore.SecretKeyEntry key = (KeyStore.SecretKeyEntry)ks.getEntry(alias, prot);
			return key.getSecretKey().getEncoded();
	    }
    }
}
