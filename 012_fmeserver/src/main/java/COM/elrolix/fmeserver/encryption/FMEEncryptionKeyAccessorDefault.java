/*
 * Serves one fixed key, given whole or wrapped from raw bytes under the name "default", as both
 * the encryption key and the only entry in the key list. The key is returned for encryption even
 * though its own usedForEncryption flag stays false, and refresh does nothing because there is
 * nothing to reload.
 */
package COM.elrolix.fmeserver.encryption;

import java.util.ArrayList;
import java.util.List;

public class FMEEncryptionKeyAccessorDefault implements IFMEEncryptionKeyAccessor
{
	private FMEEncryptionKey keyUsedForEncryption;
	private List<FMEEncryptionKey> allKeys = new ArrayList<FMEEncryptionKey>();
	
	public FMEEncryptionKeyAccessorDefault(FMEEncryptionKey key)
	{
		this.keyUsedForEncryption = key;
		this.allKeys.add(key);
	}

	public FMEEncryptionKeyAccessorDefault(byte[] keyBytes)
	{
		this.keyUsedForEncryption = new FMEEncryptionKey("default", keyBytes);
		this.allKeys.add(keyUsedForEncryption);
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
	public void refresh() throws FMEEncryptionException
	{
	}

}
