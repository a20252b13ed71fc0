/*
 * Holds one named AES key's raw bytes with the text prefix that marks values encrypted by it, plus
 * flags for encryption and decryption use. Both constructors make a key usable for decryption but
 * not encryption; a key file reader flags its principal key afterwards with setUsedForEncryption.
 */
package COM.elrolix.fmeserver.encryption;

public class FMEEncryptionKey
{
	private String name;
	private String prefix;
	private byte[] bytes;
	private boolean usedForEncryption;
	private boolean usedForDecryption;

	public FMEEncryptionKey(String name, byte[] bytes)
	{
		this.name = name;
		this.prefix = FMEEncryptionUtils.kUserEncryptionPrefix2 + name + ":";
		this.bytes = bytes;		
		usedForEncryption = false;
		usedForDecryption = true;
	}
	
	public FMEEncryptionKey(String name, String prefix, byte[] bytes)
	{
		this.name = name;
		this.prefix = prefix;
		this.bytes = bytes;
		usedForEncryption = false;
		usedForDecryption = true;
	}

	public String getName()
	{
		return name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
	
	public boolean getUsedForDecryption()
	{
		return usedForDecryption;
	}
	
	public boolean getUsedForEncryption()
	{
		return usedForEncryption;
	}

	public void setUsedForEncryption(boolean usedForEncryption)
	{
		this.usedForEncryption = usedForEncryption;
	}

}
