package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBException;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.fmeserver.database.healthNode.HealthNodeClient;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFileDB;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthenticationProvider;
import COM.elrolix.fmeserver.security.FMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.FMEServerAuthenticationException;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.FMETokenCredential;
import COM.elrolix.fmeserver.security.FMEUserIDPasswordCredential;
import COM.elrolix.fmeserver.security.IFMEAuthenticationProvider;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.SingleSignOnCredential;
import COM.elrolix.fmeserver.security.module.SingleSignOnException;
import COM.elrolix.fmeserver.security.module.SpnegoToken;
import COM.elrolix.utility.FMEServerConfigFile;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceManager;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Base class for FMEServer executables. Handles shutdown hooks, and base
 * functionality for FMEServer executables.
 * <p>
 * Subclasses implement {@link #initLoadConfigParams()}
 * and {@link #additionalShutdown()} for any special handling.
 * <p>
 * Subclasses should consider extending {@link #handleRequestUnknown(FMEServerClientRequest)}
 * for any special handling related to unknown requests.
 */
public abstract class FMEServerBase implements IFMEServerInternalConstants,
                                               IFMEServerMessageConstants,
                                               IUtilityConstants {

    /**
     * Kept so shutdown() can unregister this same hook before exiting; set once in the
     * constructor.
     */
    private final FMEServerShutdownHook shutdownHook_;

    // Various members used by most subclasses
    protected MessageLogger msgLogger_ = null;   // FMEServer message logging
    /**
     * Null until processCmdLineArgs() loads the config file; most of init() and the request
     * handlers read it.
     */
    protected Properties configProperties_;
    String configFilePath_;
    private String logFileName_;
    protected IFMEResourceBundle resBundle_;
    protected java.util.Locale locale_;
    String buildVersion_;
    protected String resourcePath_; // FMEServer resource path
    private String serverPath_;
    private String rootPath_;
    protected IFMEAuthenticationProvider authenticationProvider_ = null;
	protected IFMEAuthorizationProvider authorizationProvider_ = null;

    /**
     * monitor port to send server status information to
     */
    private static Integer monitorPort_;

    protected FMEServerDBConnectionPool dbPool_;
    protected IFMEEncryptionKeyAccessorDB keyAccessor_;
    protected FMEServerVersionInfo versionInfo_;
    /**
     * Log of the directory server (LDAP) requests; the server log unless a subclass sets up its own.
     */
    protected MessageLogger ldapLogger_;
    /**
     * True when the process was started with -INITIAL_START, i.e. not restarted by its monitor.
     */
    protected boolean isInitialStart_;

    /**
     * Fixed at construction; only decides whether init() starts the orphaned-process watcher.
     */
    private final boolean enableOrphanedShutdown_;
    private final boolean enableLdapLog_;

    /**
     * Constructor.
     */
    public FMEServerBase() {
        // The no-argument form always enables shutdown when the process becomes orphaned.
        this(true);
    }

    public FMEServerBase(boolean enabledOrphanedShutdown) {
        this(enabledOrphanedShutdown, false);
    }

    public FMEServerBase(boolean enabledOrphanedShutdown, boolean enableLdapLog) {
        // The hook is registered here, not in init(), so every instance has one even if init()
        // later returns false.
        shutdownHook_ = new FMEServerShutdownHook(this);
        Runtime.getRuntime().addShutdownHook(shutdownHook_);
        enableOrphanedShutdown_ = enabledOrphanedShutdown;
        enableLdapLog_ = enableLdapLog;
    }

    /*
     * Initializes various components of the FMESERVER, including config
     * parameters, security providers, and message logging.
     */
    public boolean init(String[] cmdLineArgs) {

        // Failures in this block can only go to stderr because the message logger is created
        // later.
        try {

            // Expects the config file path in cmdLineArgs[0]; an empty array throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            processCmdLineArgs(cmdLineArgs);

            //
            // Get the RESOURCE_PATH.
            //

            resourcePath_ = configProperties_.getProperty("RESOURCE_PATH");

            // A missing property prints as "RESOURCE_PATH [null]", because string concatenation
            // renders null that way.
            if ((resourcePath_ == null) || !(new File(resourcePath_)).exists()) {
                System.err.println("RESOURCE_PATH [" + resourcePath_ + "] does not exist. Cannot initialize server.");
                return false;
            }

            //
            // Determine the Locale properties configuration file directory,
            // and get the Locale, which is needed for logger initialization...
            //

            String fmeLocalePath = configProperties_.getProperty("LOCALE_CONFIG_PATH");

            // The locale must be known before both the resource bundle and the message logger are
            // built.
            locale_ = FMEResourceUtil.getFMELocale(fmeLocalePath);

            // Now construct a ResourceBundle, used to report problems
            // while setting up message logging...

            resBundle_ = FMEResourceManager.getResourceBundle(locale_,
                                                              "fmeserver",
                                                              resourcePath_);

        } catch (FMEServerException e) {

            // Still no logger at this point, so the localized message goes to stderr.
            System.err.println(e.getLocalizedMessage());

            return false;
        }

        //
        // Initialize message logging.
        //

        if (!setupLogfile(locale_, resourcePath_)) {
            // setupLogfile() has already printed the reason to stderr.
            return false;
        }
        ldapLogger_ = msgLogger_;
        if (enableLdapLog_ && !setupLdapLogfile(locale_, resourcePath_)) {
            return false;
        }
        Configuration.init(configProperties_, msgLogger_);

        // From here on, failures are reported through msgLogger_ rather than stderr.
        rootPath_ = configProperties_.getProperty("ROOT_PATH");

        //
        // Check to make sure we can access the ROOT_PATH...
        //

        if ((rootPath_ == null) || !(new File(rootPath_)).exists()) {
            msgLogger_.error(kResInvalidRootPath, new Object[0]);   // Logs a message
            return false;
        }

        //
        // Report our build version info, plus some useful version/config details...
        //

        buildVersion_ = getVersionInfo();
        versionInfo_ = readVersionInfo();

        // getVersionInfo() reads rootPath_, so it must run after the ROOT_PATH check;
        // buildVersion_ may be "not available" or null.
        msgLogger_.inform(kResServerVersionInfo, new Object[] { buildVersion_ });
        msgLogger_.inform(kResLogConfigBlankLine, new Object[0]);
        if (msgLogger_.isDebugLoggingEnabled()) {
            msgLogger_.inform(kResDebugLoggingEnabled, new Object[0]);
        } else {
            msgLogger_.inform(kResDebugLoggingDisabled, new Object[0]);
        }

        //
        // Establish the FMESERVER SERVER_PATH directory.
        //

        serverPath_ = configProperties_.getProperty("SERVER_PATH");

        //
        // Check to make sure we can access the SERVER_PATH...
        //

        if ((serverPath_ == null) || !(new File(serverPath_)).exists()) {
            msgLogger_.error(kResInvalidServerPath, new Object[0]);   // Logs a message
            return false;
        }

        //
        // Load security configuration parameters from config properties object
        //

        Map<String,String> securityDirectives = loadSecurityConfigParams();

        //
        // Database Intialization...
        //

        dbPool_ = new FMEServerDBConnectionPool(new FMEServerDBParms(configProperties_));
        try {
            dbPool_.init();
        } catch (FMEServerDBException e) {
            msgLogger_.error(e.getLocalizedMessage());
            return false;
        }
        keyAccessor_ = new FMEEncryptionKeyAccessorFileDB(configProperties_, msgLogger_);

        //
        // Initialize authentication provider...
        //

        try {
			// Both providers get the same directives map and the initialized dbPool_; if either one
			// fails, init() fails.
			authenticationProvider_ =
				new FMEAuthenticationProvider(dbPool_, resBundle_, msgLogger_, configProperties_, resourcePath_);
            authenticationProvider_.init(securityDirectives);
            msgLogger_.inform(kResAuthenticationProviderInitOK, new Object[0]);
        } catch (FMEServerAuthenticationException e) {
            msgLogger_.fatal(kResAuthenticationProviderInitFailed, new Object[0]);
            return false;
        }

        //
        // Initialize authorization provider...
        //

        try {
        	authorizationProvider_ =
				new FMEAuthorizationProvider(dbPool_, msgLogger_, resBundle_);
        	authorizationProvider_.init(securityDirectives);
        	msgLogger_.inform(kResAuthorizationProviderInitOK, new Object[0]);
        } catch (FMEServerAuthorizationException e) {
            msgLogger_.fatal(405410, new Object[0]);
            return false;
        }

        //
        // From here on out, isPermitted() is available for security checks...
        //

        //
        // Initialize config parameters for the subclass...
        //

        if (!initLoadConfigParams()) {
            // Subclass loading runs after security and database setup, so a subclass may use dbPool_
            // and authorizationProvider_.
            return false;
        }

        // Runs after initLoadConfigParams() so that initLogConfigParamsAdditional() can report
        // values the subclass just loaded.
        initLogConfigParams();

        //
        // Shut down when this process becomes orphaned, if enabled.
        //

        if (enableOrphanedShutdown_) {
            // The watcher calls shutdown(), which exits the JVM unless JVM shutdown is already
            // under way.
            OrphanedShutdownHandler handler = new OrphanedShutdownHandler(msgLogger_);
            handler.start(new Runnable() {
                               @Override
                               public void run() {
                                   shutdown();
                               }
                          });
        }
                
        return true;
    }

    /**
     * Loads security configuration properties from the config properties object
     * into a simple map of directives, which the authorization and authentication
     * providers can read to determine configuration for their modules.
     *
     * @return a map containing a set of security configuration directives,
     * using the same property key names as in the config:
     *
     * <li>ENABLE_SECURITY
     * <li>SECURITY_HOME
     * <li>SECURITY_AUTHORIZATION_MODULE
     * <li>SECURITY_FME_SERVER_HOST
     * <li>SECURITY_FME_SERVER_CLUSTER
     * <li>SECURITY_FME_SERVER_REQUEST_PORT
     */
    private Map<String,String> loadSecurityConfigParams() {

        // Only keys present in the config are added, so providers never see a key mapped to null;
        // empty values are passed through as they are.
        Map<String,String> directives = new HashMap<String, String>();

        // If the security enabled indicator is defined, add it to the map...

        String propertyString = configProperties_.getProperty("ENABLE_SECURITY");
        if ( propertyString != null ) {
            directives.put( "ENABLE_SECURITY", propertyString );
        }

        // If the SECURITY_HOME is defined, add that to the map...

        propertyString = configProperties_.getProperty( "SECURITY_HOME" );
        if ( propertyString != null ) {
            directives.put( "SECURITY_HOME", propertyString );
        }

        // If the security module is defined, add it to the map...

        propertyString = configProperties_.getProperty( "SECURITY_AUTHORIZATION_MODULE" );
        if ( propertyString != null ) {
            directives.put( "SECURITY_AUTHORIZATION_MODULE", propertyString );
        }

        // If the security FME Server host is defined, add it to the map...

        String securityFMEServerHost = configProperties_.getProperty("SECURITY_FME_SERVER_HOST");
        if (securityFMEServerHost != null){
        	directives.put("SECURITY_FME_SERVER_HOST", securityFMEServerHost);
        }

        // If the security cluster is defined, add it to the map...

        String securityCluster = configProperties_.getProperty("SECURITY_FME_SERVER_CLUSTER");
        if (securityCluster != null){
            directives.put("SECURITY_FME_SERVER_CLUSTER", securityCluster);
        }

        // If the security host request port is defined, add it to the map...

        String securityFMEServerRequestPort = configProperties_.getProperty("SECURITY_FME_SERVER_REQUEST_PORT");
        if (securityFMEServerRequestPort != null){
        	directives.put("SECURITY_FME_SERVER_REQUEST_PORT", securityFMEServerRequestPort);
        }


        return directives;
    }

    /**
     * Processes the command line arguments passed into the FMESERVER.
     */
    private void processCmdLineArgs(String[] cmdLineArgs)
                                                    throws FMEServerException {
        //
        // Pull out the FMESERVER_CONFIG filename.
        //

        configFilePath_ = cmdLineArgs[0];

        //
        // Load up the FMESERVER_CONFIG file.
        //

        try {
            // Read errors are wrapped so that init() reports them on stderr and returns false.
            configProperties_ =
                    FMEServerConfigFile.getServerConfigFileProperties(configFilePath_);

        } catch (IOException e) {
            throw new FMEServerException(e);
        }

        // monitorPort_ is static, so it is shared by every instance in the JVM, and the last
        // parsed command line wins.
        monitorPort_ = null;
        // check if a port to send status information was specified via command line arguments
        List<String> cmdLineArgsList = Arrays.asList(cmdLineArgs);
        // Matching is case-sensitive, and only the first "-MONITOR_PORT" counts.
        int monitorPortKeywordIndex = cmdLineArgsList.indexOf( "-MONITOR_PORT" );
        // Needs a following argument; e.g. {"cfg", "-MONITOR_PORT", "7100"} gives index 1, size 3
        // >= 1 + 2, so the port is 7100.
        if (monitorPortKeywordIndex != -1 && cmdLineArgsList.size() >= monitorPortKeywordIndex + 2) {
            try {
                // A non-numeric value leaves monitorPort_ null, which turns reportProcessState()
                // into a no-op.
                monitorPort_ = Integer.parseInt( cmdLineArgsList.get(monitorPortKeywordIndex + 1) );
            } catch ( NumberFormatException e ) {
                /* ignore */
            }
        }
        isInitialStart_ = cmdLineArgsList.contains( "-INITIAL_START" );
    }

    /**
     * Attempt to get our build version info...
     */
    private String getVersionInfo() {

        // Kept if the file cannot be read; an empty file makes readLine() return null instead.
        String versionInfo = "not available";

        // Depends on rootPath_ being set, so this must run after ROOT_PATH is read.
        File versionInfoFile = new File(rootPath_ + File.separator + "VersionInfo.txt");

        BufferedReader versionInfoReader = null;
        try {
            versionInfoReader = new BufferedReader(new FileReader(versionInfoFile));
            versionInfo = versionInfoReader.readLine();
        } catch (IOException e) {
            // Use the default value...
        } finally {
            IOUtils.closeQuietly( versionInfoReader );
        }

        return versionInfo;

    }

    /**
     * Reads VersionInfo.txt under ROOT_PATH: build string, build number, platform and version, one
     * a line. Lines the file lacks stay null.
     */
    private FMEServerVersionInfo readVersionInfo() {
        String[] lines = new String[4];
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(rootPath_, "VersionInfo.txt")))) {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = reader.readLine();
            }
        } catch (IOException e) {
            msgLogger_.warn(e.getLocalizedMessage());
        }
        return new FMEServerVersionInfo(lines[0], lines[1], lines[2], lines[3]);
    }

    /**
     * Sets up the directory server log; a subclass that passed enableLdapLog overrides this.
     */
    boolean setupLdapLogfile(Locale currentLocale, String resPath) {
        return true;
    }

    /**
     * Sets up ldapLogger_ writing to the given log file, with the server's log configuration.
     */
    boolean setupLogFile(Locale locale, String resourcePath, String logFileName) {
        try {
            ldapLogger_ = new MessageLogger(resourcePath, "fmeserver", locale, getLogConfigPath(configProperties_));
            ldapLogger_.init(logFileName);
            return true;
        } catch (MissingResourceException e) {
            System.err.println(resBundle_.getMessage(kResMsgLogInitFailed, new Object[0]));
            return false;
        }
    }

    /**
     * Starts the daemon thread that keeps this node's health record for the given process.
     * NODE_NAME must be set.
     */
    protected void startHealthNodeClientThread(Configuration.SessionType process) throws FMEServerException {
        String nodeName = configProperties_.getProperty("NODE_NAME");
        if (nodeName == null || nodeName.isEmpty()) {
            throw new FMEServerException(msgLogger_.getMessage(kResConfigParamMissing, new Object[] { "NODE_NAME" }));
        }
        Thread thread = new Thread(new HealthNodeClient(dbPool_, msgLogger_, resBundle_, configProperties_, process, nodeName),
                                   "health-node-client");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Initializes the FMESERVER message log file.
     */
    private boolean setupLogfile(Locale locale,
                                 String resourcePath) {
        try {

            // These subclass hooks run before msgLogger_ exists, so they must not log through it.
            String logConfigPath = getLogConfigPath(configProperties_);

            logFileName_ = getLogFileName(configProperties_);

            // Give FMESERVER it's own msgLogger!

            msgLogger_ = new MessageLogger(resourcePath,
                                           "fmeserver",
                                           locale,
                                           logConfigPath);

            msgLogger_.init(logFileName_);

            return true;

        } catch (MissingResourceException e) {

            // resBundle_ is set in init() before this method is called, so it can report the
            // failure.
            System.err.println(resBundle_.getMessage(kResMsgLogInitFailed, new Object[0]));

            return false;
        }
    }

    /**
     * Logs details about the current configuration of the FMESERVER.
     */
    private void initLogConfigParams() {

        msgLogger_.inform(kResConfigLocale, new Object[] { locale_ });
        msgLogger_.inform(kResLogConfigBlankLine, new Object[0]);
        msgLogger_.inform(kResConfigServerParamsHeader, new Object[0]);
        msgLogger_.inform(kResLogConfigBlankLine, new Object[0]);
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[] { "ROOT_PATH                         ", rootPath_ });
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[] { "SERVER_PATH                       ", serverPath_ });
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[] { "RESOURCE_PATH                     ", resourcePath_ });
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[] { "LOG_FILENAME                      ", logFileName_ });

        initLogConfigParamsAdditional();

        msgLogger_.inform(kResLogConfigBlankLine, new Object[0]);
        msgLogger_.inform(kResConfigInitParamsFooter, new Object[0]);
        msgLogger_.inform(kResLogConfigBlankLine, new Object[0]);

    }

    /**
     * Runs subclass cleanup, then ends the JVM. It may be reached from the orphan watcher, from a
     * shutdown request, from finalize() or during JVM shutdown.
     */
    public void shutdown() {

        boolean exitFMEServer = true;

        //
        // Perform any shutdown requirements for the subclass...
        //

        additionalShutdown();

        try {
            // removeShutdownHook throws IllegalStateException once JVM shutdown has started; in
            // that case System.exit is skipped, because calling it during shutdown blocks.
            Runtime.getRuntime().removeShutdownHook( shutdownHook_ );
        } catch (IllegalStateException ex) {
            exitFMEServer = false;
        }

        if (exitFMEServer) {
            System.exit(0);
        }
    }

    /**
     * Collection of this object triggers shutdown(), which also exits the JVM unless shutdown is
     * already under way.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            shutdown();
        } finally {
            super.finalize();
        }
    }

    /**
     * reports a process state object to the port where the server status
     * was configured to be sent
     */
    public static void reportProcessState( FMEProcessState processState,
                                           MessageLogger msgLogger ) {

        // do not report a process status, if the status port was not configured
        if ( monitorPort_ == null ) return;

        // Opens a new connection to the local host on every call. Frame: a 4-byte big-endian
        // length, then the string bytes. The length is the byte count of the string; e.g. 20 bytes
        // are sent as 00 00 00 14 followed by the bytes.
        try {

            String localHostName;
            try {
                // Falls back to "localhost" when the local host name cannot be resolved.
                localHostName = InetAddress.getLocalHost().getHostName();
            } catch ( UnknownHostException e ) {
                localHostName = "localhost";
            }

            // open a socket to the monitor's host and port
            try ( Socket socket = new Socket( localHostName, monitorPort_ ) ) {

                // get output stream to send data to the monitor
                OutputStream outputStream = socket.getOutputStream();
                outputStream.flush();

                // get the serialized process state object in String form
                String message = processState.toString();
                byte[] messageBytes = message.getBytes();

                // first send the length of the message as a 32 Bit Integer
                outputStream.write( ByteBuffer.allocate(4).putInt(messageBytes.length).array() );

                // send out the String containing the process state object
                outputStream.write( messageBytes );

                // close the client socket
                socket.close();
            }

        } catch ( IOException e ) {
            // Only IOException is caught; a failed report is logged as a warning and never thrown
            // to the caller.
            msgLogger.warn( e.getLocalizedMessage() );
        }
    }

    /**
     * Returns the loaded properties from the FMESERVER config file...
     */
     public Properties getConfigProperties() {
        return configProperties_;
     }

    /**
     * Allows subclasses to load their instance member variables, if any, from
     * the command line arguments and config file components defined by the base
     * class.
     * @return true if successful, false if a critical error occurred
     * @see #initLogConfigParamsAdditional()
     */
    protected abstract boolean initLoadConfigParams();

    /**
     * Allows subclasses to log details about the current configuration of
     * the FMESERVER.
     */
    protected abstract void initLogConfigParamsAdditional();

    /**
     * Subclasses must override to perform additional shutdown actions required
     * for their additional components.
     */
    protected abstract void additionalShutdown();

    /**
     * Subclasses must override to provide the path to the message logging
     * configuration file.
     * @return the pathname to the message logging configuration file
     */
    protected abstract String getLogConfigPath(Properties configProperties);

    /**
     * Subclasses must override to provide the log filename.
     * @return the log filename
     */
    protected abstract String getLogFileName(Properties configProperties);

    public MessageLogger getMessageLogger() {
        return msgLogger_;
    }

	/**
	 * Creates a FMEServerClientRequest object from the passed in parameters.
	 * @param clientFullRequest the request string to get the request from
	 * @param channel the channel used to communicate with the client
	 * @return a properly initialized FMEServerClientRequest object
	 * @throws FMEServerException
	 */
	protected FMEServerClientRequest getClientRequest(int apiVersion, String clientFullRequest, SocketChannel channel )
					throws FMEServerException{
		// The string is split only at the first NUL. "TYPE\0a\0b" gives type "TYPE" and request
		// string "a\0b"; with no NUL, the whole string is the type.
		String[] requestParts = clientFullRequest.split("\0",2);
		if(requestParts.length == 0){
			String errorMsg = resBundle_.getMessage(kResIncompleteFMEServerClientRequest, new Object[] {clientFullRequest});
			throw new FMEServerException(errorMsg);
		}
		String clientRequestType = requestParts[0];
		String clientRequestString = (requestParts.length == 2 )?requestParts[1]:"";

		// the action is the request type; no resource is attached here
		List<String> fmeResource = new ArrayList<String>();
		// The action list holds only the request type, and the resource list is left empty.
		List<String> fmeAction = new ArrayList<String>();

		fmeAction.add( clientRequestType );
		return new FMEServerClientRequest(apiVersion,
										clientRequestType,
										clientRequestString,
										fmeResource,
										fmeAction,
										channel
		);
	}

    protected FMEServerResponse handleRequestServerSessionInit(FMEServerClientRequest clientRequest){

        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        String userID = null;

        try {

            // retrieve original parameters from Client
            decoder.setParam("userID", ParamType.STRING);
            decoder.setParam("userPassword", ParamType.STRING);
            decoder.setParam("userToken", ParamType.STRING);
            decoder.setParam("clientAddress", ParamType.STRING);
            decoder.setParam("ssoAuthData", ParamType.STRING);


            // All five values are optional; null means "not sent", and the branches below depend
            // on which ones are non-null.
            userID = decoder.getStringNullable( "userID" );
            String token = decoder.getStringNullable( "userToken" );
            String userPassword = decoder.getStringNullable( "userPassword" );
            String clientAddress = decoder.getStringNullable( "clientAddress" );
            String ssoAuthData = decoder.getStringNullable( "ssoAuthData" );
            String clientID = decoder.getClientID();

            // reject clients using a newer API version than this server supports
            if ( clientRequest.getApiVersion() > 1) {
                // Only API version 1 or lower is accepted.
                String errorMsg = resBundle_.getMessage(kResConfigUnsupportedAPIVersion, new Object[] { clientRequest.getApiVersion(), 1 });
                return new FMEServerResponse("ERROR\0" + errorMsg);
            }

            // create Identity and/or verify password
            IFMEIdentity fmeIdentity;
            // Login order: empty userID, userID plus password, token, SSO data, then guest. A
            // userID with no password, token or SSO data falls through to guest login, but keeps
            // the sent userID for logging.
            if( userID != null && userID.equals( "" ) ) {
                fmeIdentity = authenticationProvider_.login(new FMEUserIDPasswordCredential("guest", "guest", clientID));
            } else if( userID != null && userPassword != null ) {
                fmeIdentity = authenticationProvider_.login(new FMEUserIDPasswordCredential(userID, userPassword, clientID));
            } else if( token != null ) {
                // attempt Token login
                try {
                    fmeIdentity = authenticationProvider_.login(new FMETokenCredential(token, clientAddress, clientID));
                    // For token and SSO logins, userID comes from the resulting identity, so later
                    // messages name the resolved user.
                    userID = fmeIdentity.getID();
                } catch ( FMEServerAuthenticationException ex ) {
                    msgLogger_.warn( kResFailedLogin, new Object[] { (userID!=null)?userID:"unknown" } );
                    // authentication failed, respond with error...
                    return new FMEServerResponse( "ERROR\0Authentication Error: " + ex.getLocalizedMessage() );
                }
            } else if ( ssoAuthData != null ) {
                SingleSignOnCredential credential = new SingleSignOnCredential( ssoAuthData, clientID );
                try {
                    fmeIdentity = authenticationProvider_.login( credential );
                    userID = fmeIdentity.getID();
                } catch ( FMEServerAuthenticationException ex ) {

                    msgLogger_.warn( kResFailedLogin,
                            new Object[] { SpnegoToken.format( ssoAuthData ) } );

                    Throwable cause = ex.getCause();
                    if ( cause instanceof SingleSignOnException ) {
                        // When the cause is a SingleSignOnException, the reply is SUCCESS with
                        // that exception's identity, and the authorization check below is skipped.
                        return new FMEServerResponse( "SUCCESS\0" + encoder.encode( ((SingleSignOnException)cause).identity() ) );
                    }

                    return new FMEServerResponse( "ERROR\0Authentication Error: " + ex.getLocalizedMessage() );
                }
            } else {
                // guest login
                fmeIdentity = authenticationProvider_.login(new FMEUserIDPasswordCredential("guest", "guest", clientID));
            }

            // Authorization uses the resource and action from the request credential, checked
            // against the identity that just logged in.
            if ( !authorizationProvider_.isPermitted( fmeIdentity, decoder.getRequestCredential().getResource(), decoder.getRequestCredential().getAction() ) ){
                    throw new FMEServerAuthorizationException(
                        resBundle_.getMessage( kResUnauthorizedRequest, new Object[]{
                                                                        ( userID!=null)?userID:"unknown"
                                                                    } )
                    );
			}

			msgLogger_.inform(kResSuccessfulLogin, new Object[]{
                                                                    ( userID!=null)?userID:"unknown"
                                                                    }
			);

            // encode response with the identity.
            return new FMEServerResponse( "SUCCESS\0"+encoder.encode( fmeIdentity ) );
        } catch (FMEServerMessageDecoderException ex){
            msgLogger_.error(resBundle_.getMessage(kResConfigParamInvalidType, ex.getTokens()));
            // log error message originating from the "server"
            // this will make the administrator inspect the log to determine potential problems.
            msgLogger_.warn( kResFailedLogin, new Object[]{ (userID!=null)?userID:"unknown" } );
            // authentication failed, respond with error...
            return new FMEServerResponse("ERROR\0Authentication Error: " + ex.getLocalizedMessage());
        } catch (FMEServerMessageEncoderException ex){
            msgLogger_.error(ex.getLocalizedMessage());
            // log error message originating from the "server"
            // this will make the administrator inspect the log to determine potential problems.
            msgLogger_.warn( kResFailedLogin, new Object[]{ (userID!=null)?userID:"unknown" } );
            // authentication failed, respond with error...
            return new FMEServerResponse("ERROR\0Authentication Error: " + ex.getLocalizedMessage());
        } catch (FMEServerAuthenticationException ex) {
            // log error message originating from the "user"

            msgLogger_.warn( kResFailedLogin, new Object[]{ (userID!=null)?userID:"unknown" } );

            // authentication failed, respond with error...
            return new FMEServerResponse("ERROR\0Authentication Error: " + ex.getLocalizedMessage());
        } catch (FMEServerAuthorizationException ex) {
            // log error message originating from the server

            // this message is only seen by the administrator in the log

            String errorMsg = ex.getLocalizedMessage();

            msgLogger_.warn(kResMessageDump, new Object[] {errorMsg});

            return new FMEServerResponse("ERROR\0Authorization Error: " + errorMsg);
        }
    }

    /**
     * A null or unrecognized property name falls through to the error response at the end.
     */
    protected FMEServerResponse handleRequestSessionSessionGetProperty(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerMessageEncoderException {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // get parameters from client that this request depends on
        decoder.setParam("sessionPropName", ParamType.STRING);

        String sessionPropName = decoder.getStringNullable( "sessionPropName" );

        if( sessionPropName != null ) {
            // retrieve server session property.
            if( sessionPropName.equals( "SESSION_PROP_ISALIVE" ) ) {
                return new FMEServerResponse( "SUCCESS\0" + encoder.encodeBoolean( true ) );
            } else if( sessionPropName.equals( "SESSION_PROP_SERVERBUILDVERSION" ) ) {
                return new FMEServerResponse( "SUCCESS\0" + encoder.encodeString( buildVersion_ ) );
            } else if( sessionPropName.equals( "SESSION_PROP_SERVERLOCALE" ) ) {
                return new FMEServerResponse( "SUCCESS\0" + encoder.encodeString( locale_.toString() ) );
            } else if( sessionPropName.equals( "SESSION_PROP_PORTS" ) ) {
                // Each port comes from the config, with a fixed default; e.g. with no overrides:
                // "TRANSFORMATION_REQUEST:7071,SUBSCRIPTION_REQUEST:7072,...,SHAREDRESOURCE_REQUEST:7079".
                final String kPortDelim = ",";
                return new FMEServerResponse("SUCCESS\0" + encoder.encodeString(
                        "TRANSFORMATION_REQUEST:" + configProperties_.getProperty("REQUEST_PORT", "7071") + kPortDelim +
                        "SUBSCRIPTION_REQUEST:" + configProperties_.getProperty("NOTIFIER_REQUEST_PORT", "7072") + kPortDelim +
                        "SCHEDULE_REQUEST:" + configProperties_.getProperty("SCHEDULER_REQUEST_PORT", "7073") + kPortDelim +
                        "PUBLICATION_REQUEST:" + configProperties_.getProperty("RELAYER_REQUEST_PORT", "7075") + kPortDelim +
                        "CONFIG_REQUEST:" + configProperties_.getProperty("CONFIGURATION_REQUEST_PORT", "7077") + kPortDelim +
                        "SHAREDRESOURCE_REQUEST:" + configProperties_.getProperty("SHAREDRESOURCE_REQUEST_PORT", "7079")));
            }
        }

        // unknown or missing session property
        return new FMEServerResponse( "ERROR\0" + resBundle_.getMessage(kResSessionPropDoesNotExist, new Object[0]) );

    }

    protected FMEServerResponse handleRequestUnknown(FMEServerClientRequest clientRequest) throws FMEServerMessageEncoderException {
        //return simple failure message to user. Make sure response messages dont have any \0 in them or they wont be received correctly.
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        String errorMsg = resBundle_.getMessage( kResInvalidRequestType,
								new Object[]{
                                    clientRequest.getRequestType(),
									clientRequest.getRequestString()
								}
		);

        msgLogger_.error(errorMsg);
        // The error text is encoded before it is appended after "ERROR\0".
        return new FMEServerResponse("ERROR\0"+encoder.encodeString(errorMsg));
    }

    protected FMEServerResponse handleRequestShutdown(FMEServerClientRequest clientRequest) throws FMEServerMessageEncoderException {
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // System.exit does not return, so this response is only built when shutdown() skips the
        // exit because JVM shutdown is already under way.
        shutdown();

        return new FMEServerResponse("SUCCESS\0"+encoder.encodeString("SHUTDOWN"));
    }

    /**
     * Always throws; the message names the first missing part of the credential, otherwise the
     * identity ID.
     */
    protected void throwAuthorizationException(FMEServerRequestCredential credential) throws FMEServerAuthorizationException {

        // generate various string messages based on the contents of the credential...
        if ( credential == null ) {
            throw new FMEServerAuthorizationException(
                resBundle_.getMessage( kResUnauthorizedRequest, new Object[] { "null credential" } )
            );
        } else if ( credential.getIdentity() == null ) {
            throw new FMEServerAuthorizationException(
                resBundle_.getMessage( kResUnauthorizedRequest, new Object[] { "null credential identity" } )
            );
        } else if ( credential.getIdentity().getID() == null ) {
            throw new FMEServerAuthorizationException(
                resBundle_.getMessage( kResUnauthorizedRequest, new Object[] { "null credential identity id" } )
            );
        } else {
            throw new FMEServerAuthorizationException(
                resBundle_.getMessage( kResUnauthorizedRequest, new Object[] { credential.getIdentity().getID() } )
            );
        }
    }

}
