/*
 * Holds the process-wide settings of named connections in one eagerly built singleton: the
 * installation root, the format family resource directories, the key file path and its user, and
 * the server logger. Each setting is read and written under the instance lock. It also owns the
 * single manager, which reads the key file path and the logger from here.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide settings of the named connection support, and the one manager built from them.
 */
public class FMENamedConnectionEnv
{
	private static final FMENamedConnectionEnv instance_ = new FMENamedConnectionEnv();

	/**
	 * Built with the singleton, so every caller shares one manager and its database setting.
	 */
	private final FMENamedConnectionManager manager_ = new FMENamedConnectionManager();
	private String installationRoot_;
	private List<String> formatFamilyResourceDirs_ = new ArrayList<>();
	private String publicEncryptionFile_;
	private String publicEncryptionUser_;
	private MessageLogger logger_;

	private FMENamedConnectionEnv()
	{
	}

	public static FMENamedConnectionEnv getNamedConnectionEnv()
	{
		return instance_;
	}

	public IFMENamedConnectionManager getFMENamedConnectionManager()
	{
		return manager_;
	}

	public synchronized void setInstallationRoot(String installationRoot)
	{
		installationRoot_ = installationRoot;
	}

	public synchronized String getInstallationRoot()
	{
		return installationRoot_;
	}

	public synchronized void setFormatFamilyResourceDirectories(List<String> dirs)
	{
		// The list is copied on the way in and out, so callers cannot change the list held here. A
		// null list throws NullPointerException.
		formatFamilyResourceDirs_ = new ArrayList<>(dirs);
	}

	public synchronized List<String> getFormatFamilyResourceDirectories()
	{
		return new ArrayList<>(formatFamilyResourceDirs_);
	}

	/** Sets the key file that connection secrets are encrypted with, and the user it belongs to. */
	public synchronized void setPublicEncryptionFile(String path, String user)
	{
		publicEncryptionFile_ = path;
		publicEncryptionUser_ = user;
		// The logger may be unset; the path is logged at debug level only when a logger is set.
		if (logger_ != null) {
			logger_.debug("Named connection key file: " + path);
		}
	}

	public synchronized String getPublicEncryptionFile()
	{
		return publicEncryptionFile_;
	}

	public synchronized String getPublicEncryptionUser()
	{
		return publicEncryptionUser_;
	}

	public synchronized void setServerLogger(MessageLogger logger)
	{
		logger_ = logger;
	}

	public synchronized MessageLogger getServerLogger()
	{
		return logger_;
	}
}
