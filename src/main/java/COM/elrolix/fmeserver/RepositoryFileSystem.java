package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * This class provides methods for reading and writing files to the repositories directory.<br>
 * 
 */
public class RepositoryFileSystem extends FMEFileSystem implements IRepositoryConstants, IFMEServerMessageConstants, IFMEServerInternalConstants {
	/**
	 * Root of all repositories. Every path built here is checked with isInside against this folder
	 * or a folder below it.
	 */
	private String repositoryHome_ = null;

	/**
	 * Constructor: RepositoryFileSystem<br>
	 *
	 * @param resourceBundle Message resource bundle
	 * @param msgLogger Message logging
	 * @param channelHelper General FMEServer communications methods
	 * @param repositoryHome Path to the repositories directory
	 */
	public RepositoryFileSystem(IFMEResourceBundle resourceBundle, MessageLogger msgLogger, FMEServerTCPIPChannel channelHelper, String repositoryHome,
			Properties configProperties) {
		super(resourceBundle, msgLogger, channelHelper, configProperties);
		repositoryHome_ = repositoryHome;
	}

	/**
	 * Method: init<br>
	 * 
	 * @param directives Directives from the configuration file
	 * @throws FMEServerException
	 */
	public void init(Map<String, String> directives) throws FMEServerException {
		// Base initialisation runs first. The repository home must already be a directory, or
		// 404401 is raised.
		super.init(directives);
		File repoDirectory = new File(repositoryHome_);
		if (!repoDirectory.isDirectory()) {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysHomeNotDirectory, repositoryHome_));
		}
	}

	/**
	 * 
	 * Method: getItemFileName<br>
	 *
	 * @param repositoryName Parent repository for the item
	 * @param itemType Item type
	 * @param itemName Item name
	 * @return Fully-qualified path to the item file
	 */
	public String getItemFileName(String repositoryName, RepositoryItemType itemType, String itemName) throws FMEServerException {
		String fileName = null;

		// Only these four types have an item file. Any other type gives 404402.
		if ((itemType == RepositoryItemType.WORKSPACE) || (itemType == RepositoryItemType.TEMPLATE) || (itemType == RepositoryItemType.CUSTOMFORMAT)
				|| (itemType == RepositoryItemType.CUSTOMTRANSFORM)) {
			// The item file sits in a folder named after the item without its extension. Example:
			// repository "R", workspace "a.fmw" gives <home>/R/a/a.fmw.
			fileName = getItemFolderName(repositoryName, itemType, itemName) + File.separator + itemName;
		} else {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysUnknownItemType, itemName));
		}

		return fileName;
	}

	/**
	 * 
	 * Method: getItemResourceFileName<br>
	 *
	 * @param repositoryName Parent repository for the item
	 * @param itemType Item type
	 * @param itemName Item name
	 * @param resourceName Resource name
	 * @return Fully-qualified path to the item file
	 */
	public String getItemResourceFileName(String repositoryName, RepositoryItemType itemType, String itemName, String resourceName)
			throws FMEServerException {
		String itemFolder = getItemFolderName(repositoryName, itemType, itemName);
		String resourceFileName = itemFolder + File.separator + resourceName;
		// The resource must resolve strictly below the item folder. Names such as "../x", or an
		// empty name that resolves to the folder itself, give 404404.
		if (!isInside(new File(itemFolder), new File(resourceFileName))) {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysNotAbleReceiveResource, resourceName));
		}
		return resourceFileName;
	}

	/**
	 * 
	 * Method: deleteItemFile<br>
	 *
	 * @param repositoryName Parent repository for the item
	 * @param itemType Item type
	 * @param itemName Item name
	 */
	public void deleteItemFile(String repositoryName, RepositoryItemType itemType, String itemName) throws FMEServerException {
		String itemDir = getItemFolderName(repositoryName, itemType, itemName);
		// Removes the whole item folder, so every resource stored beside the item goes with it.
		deleteDirectory(new File(itemDir));
	}

	/**
	 * 
	 * Method: receiveItemFile<br>
	 *
	 * @param channel Communication channel
	 * @param repositoryName Parent repository for the item
	 * @param itemType Item type
	 * @param itemName Item name
	 * @param enableCRCChecking - Whether CRC checking is enabled by client
	 *
	 * @return File on the hard drive
	 */
	public File receiveItemFile(SocketChannel channel, String repositoryName, RepositoryItemType itemType, String itemName, boolean enableCRCChecking)
			throws FMEServerException {
		File resourceFile = receiveFile(channel, getItemFileName(repositoryName, itemType, itemName), enableCRCChecking);

		// A null from receiveFile counts as failure and is reported as 404403 with the item name.
		if (resourceFile == null) {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysNotAbleReceiveItem, itemName));
		}

		return resourceFile;
	}

	/**
	 *
	 * Method: receiveItemFile<br>
	 *
	 * @param file              A temporary file
	 * @param repositoryName    Parent repository for the item
	 * @param itemType          Item type
	 * @param itemName          Item name
	 *
	 * @return File on the hard drive
	 */
	public File receiveItemFile(File file, String repositoryName, RepositoryItemType itemType, String itemName)
			throws FMEServerException {
		// Moves an already received temporary file into place. A null result is treated as
		// failure, just as in the channel variant.
		File itemFile = moveFile(file, getItemFileName(repositoryName, itemType, itemName));

		if (itemFile == null) {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysNotAbleReceiveItem, itemName));
		}

		return itemFile;
	}

	/**
	 * Receives an item from the channel into the system temp folder, under a unique name that
	 * ends with the item name. The caller moves it into place or deletes it.
	 */
	public File receiveItemFileInTempFolder(SocketChannel channel, String itemName, boolean enableCRCChecking)
			throws FMEServerException {
		String tempName = getSystemTemp() + File.separator + UUID.randomUUID() + "_" + new File(itemName).getName();
		File itemFile = receiveFile(channel, tempName, enableCRCChecking);

		if (itemFile == null) {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysNotAbleReceiveItem, itemName));
		}

		return itemFile;
	}

	/**
	 * Method: receiveItemResourceFile<br>
	 *
	 * @param channel Communication channel
	 * @param repositoryName Parent repository for the item
	 * @param itemType Item type
	 * @param itemName Item name
	 * @param resourceName Resource name
	 * @param enableCRCChecking - Whether CRC checking is enabled by client
	 * @return File on the hard drive
	 */
	public File receiveItemResourceFile(SocketChannel channel, String repositoryName, RepositoryItemType itemType, String itemName, String resourceName,
			boolean enableCRCChecking) throws FMEServerException {
		File resourceFile = receiveFile(channel, getItemResourceFileName(repositoryName, itemType, itemName, resourceName), enableCRCChecking);

		if (resourceFile == null) {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysNotAbleReceiveResource, resourceName));
		}

		return resourceFile;
	}

	/**
	 *
	 * Method: receiveItemResourceFile<br>
	 *
	 * @param file              A temporary file
	 * @param repositoryName    Parent repository for the item
	 * @param itemType          Item type
	 * @param itemName          Item name
	 * @param resourceName      Resource name
	 *
	 * @return File on the hard drive
	 */
	public File receiveItemResourceFile(File file, String repositoryName, RepositoryItemType itemType, String itemName, String resourceName)
			throws FMEServerException {
		File resourceFile = moveFile(file, getItemResourceFileName(repositoryName, itemType, itemName, resourceName));

		if (resourceFile == null) {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysNotAbleReceiveResource, resourceName));
		}

		return resourceFile;

	}

	/**
	 * Method: deleteItemResourceFile<br>
	 *
	 * @param repositoryName Parent repository for the item
	 * @param itemType Item type
	 * @param itemName Item name
	 * @param resourceName Resource name
	 */
	public void deleteItemResourceFile(String repositoryName, RepositoryItemType itemType, String itemName, String resourceName)
			throws FMEServerException {
		File itemResourceFile = new File(getItemResourceFileName(repositoryName, itemType, itemName, resourceName));
		deleteFile(itemResourceFile);
	}

	/**
	 * Method: deleteRepository<br>
	 * 
	 * This method deletes a directory with the specified name.
	 * 
	 */
	public void deleteRepository(String repositoryName) {
		String repositoryDir = repositoryHome_ + File.separator + repositoryName;
		// A name resolving outside the home, or to the home itself, is ignored silently rather
		// than reported.
		if (!isInside(new File(repositoryHome_), new File(repositoryDir))) {
			return;
		}
		deleteDirectory(new File(repositoryDir));
	}

	/**
	 * Method: repositoryExists<br>
	 * 
	 * This method returns whether a directory with the specified name exists.
	 * 
	 */
	public boolean repositoryExists(String repositoryName) {
		String repositoryDir = repositoryHome_ + File.separator + repositoryName;
		File file = new File(repositoryDir);
		// Names outside the home report false instead of throwing.
		if (!isInside(new File(repositoryHome_), file)) {
			return false;
		}
		return file.exists();
	}

	/**
	 * Method: addRepository<br>
	 * 
	 * This method attempts to create directory with the specified name. If the directory already exists, then it will return false.
	 * 
	 */
	public boolean addRepository(String repositoryName) {
		String repositoryDir = repositoryHome_ + File.separator + repositoryName;
		File file = new File(repositoryDir);
		if (!isInside(new File(repositoryHome_), file)) {
			return false;
		}
		// mkdir creates only the last level. It returns false when the folder exists, the parent
		// is missing, or the name resolves outside the home.
		return file.mkdir();
	}

	/**
	 * Method: isInside<br>
	 *
	 * @param base Base folder
	 * @param target File or folder to check
	 * @return Whether the target lies below the base folder
	 */
	private static boolean isInside(File base, File target) {
		try {
			// Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith
			// compares whole name elements, so "/repo2" is not inside "/repo".
			java.nio.file.Path basePath = base.getCanonicalFile().toPath();
			java.nio.file.Path targetPath = target.getCanonicalFile().toPath();
			// The base itself does not count as inside. An IOException while resolving is treated
			// as outside.
			return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Method: getItemNameWithoutExt<br>
	 *
	 * @param itemName Item name
	 * @return File name without extension
	 */
	private String getItemNameWithoutExt(String itemName) {
		// Only the last dot is cut: "a.b.fmw" gives "a.b". ".fmw" gives "", whose folder equals
		// the type home and is then rejected at the second check.
		int lastIndex = itemName.lastIndexOf('.');

		if (lastIndex == -1) {
			// Item name with no extension
			return itemName;
		}

		return (itemName.substring(0, lastIndex));
	}

	/**
	 * 
	 * Method: getItemFolderName<br>
	 * This method returns the fully qualified path to a folder where the item file and its resources will be written.<br>
	 *
	 * @param repositoryName Parent repository for the item
	 * @param itemType Item type
	 * @param itemName Item name
	 * @return Fully-qualified path to the item folder
	 */
	private String getItemFolderName(String repositoryName, RepositoryItemType itemType, String itemName) throws FMEServerException {
		String folderName = null;
		String itemHome = null;
		String repositoryDir = repositoryHome_ + File.separator + repositoryName;

		// The first check keeps the repository name under the home; the second keeps the item
		// folder under its type home.
		if (!isInside(new File(repositoryHome_), new File(repositoryDir))) {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysUnknownItemType, itemName));
		}

		if (itemType == RepositoryItemType.WORKSPACE) {
			String workspacesHome_ = repositoryHome_ + File.separator + repositoryName;
			itemHome = workspacesHome_;
			folderName = workspacesHome_ + File.separator + getItemNameWithoutExt(itemName);
		} else if (itemType == RepositoryItemType.TEMPLATE) {
			String templatesHome_ = repositoryHome_ + File.separator + repositoryName + File.separator + "fmeresources" + File.separator
					+ "Templates";
			itemHome = templatesHome_;
			folderName = templatesHome_ + File.separator + getItemNameWithoutExt(itemName);
		} else if (itemType == RepositoryItemType.CUSTOMFORMAT) {
			String customFormatsHome_ = repositoryHome_ + File.separator + repositoryName + File.separator + "fmeresources" + File.separator
					+ "Formats";
			itemHome = customFormatsHome_;
			folderName = customFormatsHome_ + File.separator + getItemNameWithoutExt(itemName);
		} else if (itemType == RepositoryItemType.CUSTOMTRANSFORM) {
			String customTransformersHome_ = repositoryHome_ + File.separator + repositoryName + File.separator + "fmeresources" + File.separator
					+ "Transformers";
			itemHome = customTransformersHome_;
			folderName = customTransformersHome_ + File.separator + getItemNameWithoutExt(itemName);
		} else {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysUnknownItemType, itemName));
		}

		if (!isInside(new File(itemHome), new File(folderName))) {
			throw new FMEServerException(resBundle_.getMessage(kResRepFileSysUnknownItemType, itemName));
		}

		return folderName;
	}
}
