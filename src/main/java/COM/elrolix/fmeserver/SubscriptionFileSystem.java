package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Map;

/**
 * Represents the file system that holds uploaded subscription files.
 *
 */
public class SubscriptionFileSystem extends FMEFileSystem implements
		IFMEServerMessageConstants, IFMEServerInternalConstants,
		IFMENotificationConstants {

	/**
	 * Root of all subscription folders. Every path below it is built by string concatenation.
	 */
	private String subscriptionHome_ = null;

	/**
	 * SubscriptionFileSystem constructor
	 *
	 * @param resourceBundle non-null reference to the localized message bundle
	 * object used to add text to log file messages and exception messages
	 * @param msgLogger reference to a MessageLogger object used to write
	 * messages to Server logs
	 * @param channelHelper non-null reference to the TCPIPChannelHelper object
	 * used to manipulate TCP/IP communications channels to receive file content
	 * @param subscriptionHome the path of the subscription root directory
	 * associated with this file system.
	 */
	public SubscriptionFileSystem(IFMEResourceBundle resourceBundle,
			MessageLogger msgLogger, FMEServerTCPIPChannel channelHelper,
			String subscriptionHome) {
		super(resourceBundle, msgLogger, channelHelper);
		subscriptionHome_ = subscriptionHome;
	}

	/**
	 * Initialize this file system and perform the following actions:<BR>
	 *   <OL>
	 *   <LI>Initialize the base file system with the given directives.
	 *   <LI>Create the root directory in the file system if it does not
	 * 		   already exist.
	 *   </OL>
	 *
	 * @param directives the initialization directives passed to the base
	 * file system
	 *
	 * @throws FMEServerException if the root path is not a directory
	 */
	@Override
	public void init(Map<String,String> directives)
			throws FMEServerException {

		super.init(directives);
		File subscriptionDirectory = new File(subscriptionHome_);

		// Create the root directory if it does not already exist
		if (!subscriptionDirectory.exists()) {
			// mkdir creates only the last path element and its result is ignored; a failure is
			// caught by the directory check below.
			subscriptionDirectory.mkdir();
		}

		// Otherwise, check that it is a directory
		if (!subscriptionDirectory.isDirectory()) {
			// Also thrown when the path exists as a regular file.
			throw new FMEServerException(resBundle_.getMessage(
					404409, new Object[] {
						subscriptionHome_
					}));
		}
	}

	/**
	 * Reads a subscription file from the associated socket and stores its contents
	 * in a file in the subscription folder.
	 *
	 * @param channel Non-null reference to the SocketChannel containing the file
	 * content to be stored.  This channel will already have been connected when
	 * passed to this method.
	 *
	 * @param subscriptionName The subscription name.
	 *
	 * @param fileName String specifying the name of the file within the
	 * subscription folder.
	 *
	 * @param enableCRCChecking Boolean flag indicating whether or not CRC checking
	 * should be performed.
	 *
	 * @return A File object for the stored file.
	 *
	 * @throws FMEServerException if the file could not be received.
	 */
	public File addSubscriptionFile(SocketChannel channel, String subscriptionName, String fileName,
			boolean enableCRCChecking) throws FMEServerException {

		// The target path is checked before any bytes are read, so an out-of-tree name fails
		// without consuming the channel.
		File resourceFile = receiveFile(
				channel,
				getSubscriptionFileName(subscriptionName, fileName),
				enableCRCChecking);

		if (resourceFile == null) {
			throw new FMEServerException(
					resBundle_.getMessage(404410, new Object[] {
							fileName }));
		}
		return resourceFile;
	}

	/**
	 * Move a file to the specified subscription folder.
	 *
	 * @param subscriptionName The subscription name.
	 * @param file File object containing the content to be stored
	 * in a file.
	 *
	 * @return File object for the moved file.
	 *
	 * @throws FMEServerException if the file could not be moved.
	 */
	public File addSubscriptionFile(String subscriptionName, File file) throws FMEServerException {
		// Only the last name element of the source file is kept, so its original directory does
		// not affect the target.
		File subFile = moveFile(file, getSubscriptionFileName(subscriptionName, file.getName()));

		if (subFile == null) {
			throw new FMEServerException(
					resBundle_.getMessage(404410, new Object[] {
							file.getName() }));
		}
		return subFile;
	}

	/**
	 * Determines whether the subscription root directory includes a
	 * file or subdirectory with the specified name.
	 *
	 * @param repositoryName String specifying the name of a subscription
	 * relative to the root directory of the file system.
	 *
	 * @return true if the specified directory exists, or false otherwise.
	 */
	public boolean subscriptionExists(String repositoryName) {
		String repositoryDir = subscriptionHome_ + File.separator + repositoryName;
		File file = new File(repositoryDir);
		// True for a file as well as a directory.
		return file.exists();
	}

	/**
	 * Creates a subscription directory for the specified subscription.
	 *
	 * @param subscriptionName String specifying the name of the subscription. This
	 * name should specify a valid relative path from the root directory of
	 * the file system.
	 *
	 * @return true if the specified directory was successfully created, or
	 * false if it wasn't.
	 */
	public boolean addSubscription(String subscriptionName) {
		File file = new File(getSubscriptionFolderName(subscriptionName));
		// Names that resolve outside the root, or to the root itself, are rejected. With root
		// "/srv/subs", "../etc" resolves to "/srv/etc" and "." resolves to "/srv/subs"; both fail
		// the check.
		if (!isInsideDirectory(new File(subscriptionHome_ + File.separator), file)) {
			return false;
		}
		// False when the folder already exists or its parent does not, so "a/b" needs "a" to exist
		// first.
		return file.mkdir();
	}

	/**
	 * Deletes the subscription directory for the specified subscription.
	 *
	 * @param subscriptionName String specifying the name of the subscription. This
	 * name should specify a valid relative path from the root directory of
	 * the file system.
	 */
	public void deleteSubscription(String subscriptionName) {
		File folder = new File(getSubscriptionFolderName(subscriptionName));
		// An out-of-tree name is ignored silently, with no error.
		if (!isInsideDirectory(new File(subscriptionHome_ + File.separator), folder)) {
			return;
		}
		deleteDirectory(folder);
	}

	/**
	 * Utility method that determines whether the target path lies strictly
	 * below the given directory once both paths are resolved.
	 */
	private static boolean isInsideDirectory(File directory, File target) {
		try {
			String directoryPath = directory.getCanonicalPath();
			// Without the trailing separator, a sibling such as "/srv/subs2" would pass a prefix
			// test against "/srv/subs". A canonical root "/" already ends with one.
			if (!directoryPath.endsWith(File.separator)) {
				directoryPath += File.separator;
			}
			return target.getCanonicalPath().startsWith(directoryPath);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}

	/**
	 * Utility method for formatting the complete path name for a subscription directory.
	 */
	private String getSubscriptionFolderName(String subscriptionName) {
		return subscriptionHome_ + File.separator + subscriptionName;
	}

	/**
	 * Utility method for formatting the complete path name for a subscription file.
	 */
	private String getSubscriptionFileName(String subscriptionName, String fileName)
			throws FMEServerException {
		// Both levels are checked, so a file name like "../other/x" is rejected even though it
		// still lands under the root.
		String folderName = getSubscriptionFolderName(subscriptionName);
		String fullName = folderName + File.separator + fileName;
		if (!isInsideDirectory(new File(subscriptionHome_ + File.separator), new File(folderName))
				|| !isInsideDirectory(new File(folderName), new File(fullName))) {
			throw new FMEServerException(
					resBundle_.getMessage(404410, new Object[] {
							fileName }));
		}
		return fullName;
	}

	/**
	 * Resolves a path that begins with the subscription directory variable to
	 * a full path within the folder of the given subscription.
	 *
	 * @param config The subscription whose folder the path refers to.
	 * @param path String specifying a file path.
	 *
	 * @return The resolved path, or the given path if it does not begin with
	 * the subscription directory variable.
	 */
	public String evaluateSubscriptionPath(IFMESubscription config, String path) {

		// path must be non-null. The rest after the variable is appended unchanged, so any
		// separator it begins with follows the one added here.
		if (path.startsWith("$(FME_SUBSCRIPTION_DIR)")) {
			path = subscriptionHome_	+ File.separator
					+ config.getName()	+ File.separator
					+ path.substring("$(FME_SUBSCRIPTION_DIR)".length(), path.length());
		}
		return path;
	}
}
