/*
 * Serves keys from a JCEKS key file, caching the list returned by FMEEncryptionKeyFile.read and
 * the first key in it flagged for encryption. The constructor creates the file's parent directory
 * if it is absent and loads once; refresh reloads, and a missing file gives an empty list and no
 * principal key. Loads and both getters synchronize on one private lock object, so each getter
 * returns a value set by a completed load; getAllKeys hands out the cached list itself.
 */
package COM.elrolix.fmeserver.encryption;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FMEEncryptionKeyAccessorFile implements IFMEEncryptionKeyAccessor, IFMEEncryptionConstants
{
	private FMEEncryptionKey principalKey = null;
	private List<FMEEncryptionKey> allKeys = new ArrayList<FMEEncryptionKey>();
	/**
	 * A fresh Integer instance, so no other code shares this monitor.
	 */
	private final Integer lock = new Integer(0);
	
	private String keyFilePath;
	private String keyFilePassword;
	
	public FMEEncryptionKeyAccessorFile(Properties configProperties) throws FMEEncryptionException
	{
		// The key file is kServerConfigKeyFileName under the KEY_PATH directory, opened with an empty
		// password.
		this(configProperties.getProperty("KEY_PATH") + File.separator +
	    		kServerConfigKeyFileName, "");
	}
	
	public FMEEncryptionKeyAccessorFile(String keyFilePath, String keyFilePassword) throws FMEEncryptionException
	{
		this.keyFilePath = keyFilePath;
		this.keyFilePassword = keyFilePassword;
		
		try
		{
			Path parent = Paths.get(this.keyFilePath).getParent();
			
			// Only the immediate parent is created, so a missing grandparent makes createDirectory
			// fail and the constructor throw.
			if (!Files.exists(parent))
			    Files.createDirectory(parent);
			
	    	loadKeys();
		}
		catch (Exception ex)
		{
			// Every failure, including I/O and keystore errors, is rethrown carrying only its
			// message text.
			throw new FMEEncryptionException(ex.getLocalizedMessage());
		}
	}
	
	@Override
	public FMEEncryptionKey getKeyUsedForEncryption()
	{
		FMEEncryptionKey on;
		
		synchronized (lock)
		{
			on  = principalKey;
		}

		return on;
	}

	@Override
	public List<FMEEncryptionKey> getAllKeys()
	{
		List<FMEEncryptionKey> on;
		
		synchronized (lock)
		{
			on  = allKeys;
		}

		return on;
	}

	public String getKeyFilePath()
	{
		return keyFilePath;
	}

	@Override
	public void refresh() throws FMEEncryptionException
	{
		loadKeys();
	}

	private void loadKeys() throws FMEEncryptionException
	{
		synchronized (lock)
		{
			if (Files.exists(Paths.get(keyFilePath)))
			{
				try
				{
					// allKeys is replaced rather than changed in place, so a list already returned
					// by getAllKeys keeps its old contents.
					allKeys =  FMEEncryptionKeyFile.read(keyFilePath, keyFilePassword);
	
					principalKey = null;
					for (FMEEncryptionKey key : allKeys)
					{
						if (key.getUsedForEncryption())
						{
							principalKey = key;
							break;
						}
					}
				}
				catch (Exception ex)
				{
					// When read fails, the previous keys and principal stay in place, since
					// allKeys is assigned only after read returns.
					throw new FMEEncryptionException(ex.getLocalizedMessage());
				}
			}
			else
			{
				allKeys = new ArrayList<FMEEncryptionKey>();
				principalKey = null;
			}
		}

	}
}
