package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * This class provides methods for reading and writing files in a system temp folder.
 *
 */
public class SystemTempFileSystem extends FMEFileSystem {
	/**
	 * Supplies the system shared resource whose DIR keyword decides where temp folders go.
	 */
	private ISharedResourceManager srManager_ = null;

	/**
	 * Constructor: <br>
	 *
	 * @param resourceBundle Message resource bundle
	 * @param msgLogger      Message logging
	 * @param channelHelper  General FMEServer communications methods
	 * @param srManager      Shared resource manager
	 * @param configProperties  Configuration properties
	 */
	public SystemTempFileSystem(IFMEResourceBundle resourceBundle, MessageLogger msgLogger, FMEServerTCPIPChannel channelHelper,
			ISharedResourceManager srManager, Properties configProperties) {
		super(resourceBundle, msgLogger, channelHelper, configProperties);
		srManager_ = srManager;
	}

	/**
	 * Method getTempFolder
	 *
	 * Create a uniquely named temporary folder and return its path.
	 *
	 * @return The folder path
	 */
	public String getTempFolder() {
		// A random UUID name makes each call get its own folder.
		return (getTempFolder(UUID.randomUUID().toString()));
	}

	/**
	 * Method getTempFolder
	 *
	 * Create or select a temporary folder and return its path.
	 *
	 * @param folderName The folder name
	 * @return The folder path
	 */
	public String getTempFolder(String folderName) {

		File tmpFolder = new File(selectTempDir(), folderName);
		// mkdirs result is ignored. An existing folder is reused, and the path is returned even if
		// creation failed.
		tmpFolder.mkdirs();
		return tmpFolder.getPath();
	}

	/**
	 * Method: deleteTempFolder<br>
	 *
	 * The temporary folder will no longer be used so delete it.
	 */
	public void deleteTempFolder(String folderPath) {

		try {
			// Removes the folder and everything in it. An IOException is swallowed, so part of the
			// folder may remain.
			FileUtils.deleteDirectory(new File(folderPath));
		}
		catch (IOException e) {
		}
	}

	/**
	 * Method selectTempDir
	 *
	 * Select the temp folder under the system shared resource directory, or the system temp folder.
	 *
	 * @return The selected folder
	 */
	private File selectTempDir() {

		try {
			// Prefers <DIR>/temp of the system shared resource. The system temp folder is used
			// when that resource is null or the lookup throws.
			IFMESharedResource sr = srManager_.getSharedResource("FME_SHAREDRESOURCE_SYSTEM");
			if (sr != null) {
				String path = sr.getPropertyAccessor().getProperty("KEYWORDS", "DIR");
				return (new File(path, "temp"));
			}
		}
		catch (FMEServerException ex) {
		}
		return new File(getSystemTemp());
	}
}
