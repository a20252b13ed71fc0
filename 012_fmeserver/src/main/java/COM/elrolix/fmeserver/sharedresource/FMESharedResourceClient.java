package COM.elrolix.fmeserver.sharedresource;

import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.IFMEServerConfigurationConstants;
import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FMESharedResourceClient implements IUtilityConstants,
		IFMEServerInternalConstants, IFMEServerConfigurationConstants {

	// cluster to get shared resources from
	private String securityCluster_;

	// host to connect to (localhost by default)
	private String notifierHost_ = null;

	// port to connect to for shared resource requests
	private int notifierPort_;

	// resource path passed to the server session
	private String resourcePath_;

	// Pooling General
	private static FMEServerSessionConnectionPool serverSessionConnectionPool_ = null;
	private long connectionExpiryInSeconds_;

	// Message logger
	protected MessageLogger msgLogger_ = null;

	// Configuration properties used at initialization time
	private Properties configProperties_ = null;

	// server session used for connecting to the server
	private IFMEServerSession fmeServerSession_ = null;

	// shared resource manager used to get shared resources from the FME
	// server
	private IFMESharedResourceManager fmeNotifier_ = null;

	/**
	 * Configuration/Properties are provided on creation and read for the
	 * options used while the client operates.
	 * 
	 * @param configProperties
	 * @param msgLogger
	 */
	public FMESharedResourceClient(Properties configProperties,
			MessageLogger msgLogger) throws FMEServerException {

		// Both fields must be set before initConnectionPool, which reads configProperties_ and
		// passes msgLogger_ to the pool.
		configProperties_ = configProperties;
		msgLogger_ = msgLogger;

		// Setup connection pool (if requested)
		synchronized (FMESharedResourceClient.class) {
			initConnectionPool();
		}

		// Get the port used for shared resource requests
		String notifierRequestPort = configProperties.getProperty(
				"SHAREDRESOURCE_REQUEST_PORT",
				"7079");
		try {
			notifierPort_ = Integer.parseInt(notifierRequestPort);
		} catch (NumberFormatException e) {
			// A non-numeric port is logged and replaced by the default instead of failing
			// construction.
			msgLogger_.warn(
					401881,
					new Object[] {
							"SHAREDRESOURCE_REQUEST_PORT",
							"7079" });
			notifierPort_ = 7079;
		}

		// Get resource path
		resourcePath_ = configProperties
				.getProperty("RESOURCE_PATH");

		// host name (default to localhost)
		notifierHost_ = configProperties.getProperty(
				"FME_SERVER_HOST_NAME",
				"localhost");

		// name of security cluster to connect to
		securityCluster_ = configProperties
				.getProperty("SECURITY_FME_SERVER_CLUSTER");
		if (securityCluster_ == null) {
			msgLogger_
					.error(401805,
							new Object[] { "SECURITY_FME_SERVER_CLUSTER" });
			// A missing cluster is logged as an error but construction continues with an empty
			// name.
			securityCluster_ = "";
		}

	}

	/**
	 * Setup the connection pool used when repeatedly connecting to the server.
	 */
	private synchronized void initConnectionPool() {

		// The pool is static and shared by every instance. Only the first instance with an expiry
		// above zero creates it, and only that instance sets connectionExpiryInSeconds_. Until
		// then each new instance re-reads the setting.
		if (serverSessionConnectionPool_ == null) {
			// Unlike the port, a non-numeric expiry is not caught here and fails the constructor.
			connectionExpiryInSeconds_ = Long.valueOf(configProperties_
					.getProperty(
							"CONNECTIONPOOL_EXPIRY",
							"0"));

			if (connectionExpiryInSeconds_ > 0) {

				serverSessionConnectionPool_ = new FMEServerSessionConnectionPool(
						connectionExpiryInSeconds_, msgLogger_);
			} else {
				// connection pool is not used
				serverSessionConnectionPool_ = null;
			}
		}
	}

	/**
	 * Open a session and obtain the Shared Resource manager on the FME Server
	 * 
	 * @throws FMEServerException
	 */
	private void connect() throws FMEServerException {

		// Create a Server Session
		fmeServerSession_ = null;

		// Create a connection map
		Map<String, String> directives = new HashMap<String, String>();

		// set up the resource paths
		directives.put("RESOURCE_PATHS",
				resourcePath_);

		IFMEServerConnectionInfo info = FMEServerInternalSessionManager
				.getInternalInfo(notifierHost_, notifierPort_,
						securityCluster_, directives);

		// With a pool, the session is the one checked out. Without one, a new session is
		// initialised directly.
		if (serverSessionConnectionPool_ != null) {
			// use session pool with given info as template
			fmeServerSession_ = (IFMEServerSession) serverSessionConnectionPool_
					.checkOut(info, directives);
		} else {
			// create basic session using connection info
			fmeServerSession_ = FMEServer.createServerSession();
			fmeServerSession_.init(info, directives);
		}

		// connected! now get shared resource manager
		fmeNotifier_ = fmeServerSession_.getSharedResourceManager();

	}

	/**
	 * Release the session held for shared resource retrieval.
	 */
	private void disconnect() throws FMEServerException {
		// Without a pool the session made by connect is closed here.
		if (serverSessionConnectionPool_ != null) {
			// return to the pool
			serverSessionConnectionPool_.checkIn(fmeServerSession_);
		} else if (fmeServerSession_ != null) {
			fmeServerSession_.close();
		}
	}

	/**
	 * Based on the given shared resource id, check out a session (connect) to
	 * get the shared resource from the FME Server.
	 * 
	 * @param sharedResourceId
	 * @return
	 * @throws FMEServerException
	 */
	private IFMESharedResource getSharedResource(String sharedResourceId)
			throws FMEServerException {

		IFMESharedResource sr = null;

		try {
			// check out a session (connect)
			connect();

			// Use the connection to get the shared resource
			sr = fmeNotifier_.getSharedResource(sharedResourceId);
		} finally {
			// in either case (including exception) put the session back
			disconnect();
		}

		return sr;
	}

	/**
	 * Given an unresolved path, extract the shared resource id part and return
	 * it.
	 * 
	 * @param unresolvedPath
	 * @return the shared resource id or null if can't find it
	 */
	private String getSharedResourceNameFromUnresolvedPath(
			String unresolvedPath) {
		if (unresolvedPath == null) {
			return null;
		}

		final String kPrefix = "$(";
		final String kSuffix = ")";

		// check if the path starts with a shared resource macro, if so extract
		// the shared resource name.
		String sr = unresolvedPath;
		// The name ends at the first ")", so "$(DATA)/a/b.txt" gives "DATA". A string starting
		// with "$(" has no ")" at index 0 or 1, so the substring end is never before its start.
		if (sr.startsWith(kPrefix) && sr.indexOf(kSuffix) >= 0) {
			// extract the sr (ignore first chars $()
			sr = sr.substring(kPrefix.length(), sr.indexOf(kSuffix));
		} else {
			sr = null;
		}
		return sr;
	}

	/**
	 * Trim a leading and a trailing double quote
	 * 
	 * @param val
	 * @return
	 */
	private String trimQuotes(String val) {

		final String kDoubleQuotes = "\"";

		// At most one quote is removed from each end: "\"$(DATA)/a\"" becomes "$(DATA)/a".
		String trimStr = val.trim();
		if (trimStr.startsWith(kDoubleQuotes)) {
			trimStr = trimStr.substring(kDoubleQuotes.length(),
					trimStr.length());
		}
		if (trimStr.endsWith(kDoubleQuotes)) {
			trimStr = trimStr.substring(0, trimStr.length()
					- kDoubleQuotes.length());
		}
		return trimStr;
	}

	/**
	 * Given an unresolved path turn it into an absolute path pointing to a
	 * shared resource. Thread safe.
	 * 
	 * @param unresolvedPath
	 * @return Path
	 * @throws FMEServerException
	 */
	public synchronized Path buildSharedResourcePath(String unresolvedPath)
			throws FMEServerException {

		Path path = null;

		// leniently convert the path (non absolute) to a path object.
		try {
			// A string Paths cannot parse, such as one wrapped in quotes, leaves path null and
			// falls through to server resolution.
			path = Paths.get(unresolvedPath);
		} catch (Exception pe) {

		}

		// if the path doesn't exist locally, resolve it through the server.
		if (path == null || !Files.exists(path)) {

			// trim any surrounding quotes
			unresolvedPath = trimQuotes(unresolvedPath);

			// extract the shared resource name
			String sharedResourceName = getSharedResourceNameFromUnresolvedPath(unresolvedPath);
			// A plain path need not exist yet and is taken less its quotes; only one Paths could
			// not parse is refused.
			if (sharedResourceName == null && path != null) {
				return Paths.get(unresolvedPath);
			}
			// The path neither parses nor starts with a "$(...)" macro.
			if (sharedResourceName == null) {
				// Probably didn't have a shared resource in it!
				throw new FMEServerException("Path not found: "
						+ unresolvedPath);
			}

			// go to server if needed
			try {
				// ask the notifier to give us the shared resource
				IFMESharedResource sr = getSharedResource(sharedResourceName);

				// format as the shared resource macro to know how much of the
				// path to replace
				String mpMacro = formatAsMacro(sharedResourceName);

				// get the MP dir
				String srDir = sr.getPropertyAccessor().getProperty("KEYWORDS",
						"DIR");

				// new path is the resource dir followed by the rest of the
				// path after the macro
				path = Paths.get(srDir
						+ File.separator
						+ unresolvedPath.substring(mpMacro.length(),
								unresolvedPath.length()));

			} catch (Exception e) {
				// Every failure is rewrapped, including an FMEServerException from the server call
				// and a null resource or missing DIR value.
				throw new FMEServerException(e);
			}

		}
		// A path resolved through the server is returned without checking that it exists.
		return path;
	}

	/**
	 * Given a unresolved resource path, resolve it to an absolute path. This
	 * method is thread safe and accepting any path. If the given path already
	 * exists, no additional resolving is done.
	 * 
	 * @param unresolvedPath
	 * @return an existing path
	 * @throws FMEServerException if the path doesn't exist and can't be obtained
	 */
	public synchronized Path getSharedResourcePath(String unresolvedPath)
			throws FMEServerException {

		Path path = null;
		// Nested synchronized call on the same instance; the lock is reentrant.
		path = buildSharedResourcePath(unresolvedPath);

		// check path exists
		if (path == null || !Files.exists(path)) {
			// The message shows the resolved path, not the string passed in.
			throw new FMEServerException("Path not found:" + path);
		}

		return path;
	}

	/**
	 * Remove the shared resource from the FME server cache
	 * 
	 * @param name
	 * @return
	 * @throws FMEServerException
	 */
	public synchronized boolean removeSharedResource(String name) throws FMEServerException {

		try {
			connect();
			// The return value is computed before the finally block checks the session back in.
			return fmeNotifier_.removeSharedResource(name);
		} finally {
			disconnect();
		}
	}

	/**
	 * Put the string passed in in $()
	 * 
	 * @param keyword
	 * @return $(keyword)
	 */
	private String formatAsMacro(String keyword) {
		// Must match the "$(" and ")" form parsed in getSharedResourceNameFromUnresolvedPath, or
		// the remainder offset is wrong.
		return "$(" + keyword + ")";
	}

}
