package COM.elrolix.fmeserver.webui;

import COM.elrolix.utility.ds.FormattedDate;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.logging.LogHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * Configurable properties for the web UI application
 */
public class ApplicationProperties {

  /**
   * Authentication mode used by the web UI
   */
  public enum SecurityMode {
    /** Use HTTP Basic authentication */
    HTTP_BASIC,
    /** Use Token authentication */
    TOKEN,
  }

  /**
   * Request scenarios for which chunked transfer encoding may be enabled
   */
  public enum ChunkedTransferEncodingScenario {
    /**
     * Constants are lower case because configured names are lower-cased before valueOf, so their
     * spelling must match the property text.
     */
    post, // apply for all POST requests
    upload,// apply for POST requests, whose URL have a string 'upload/upload.fsh'
  }

  /**
   * Configuration details that are stored in a properties file
   */
  public boolean ssoLogin = false;

  public final String host; // The fme server hostname
  public final int port; // The fme server port number
  public final String dateformat; // Using this date format when printing date strings
  public final File tempdir; // The temporary directory
  public final int schport;
  public final int notport;
  public final int relport;
  public final Level loglevel;
  public final File resources;
  public final SecurityMode secmode;
  public final long ctto; // Connection test time out value
  public final long chto; // Connection thread timeout value
  public final String version;
  public final String build;
  public final String buildNumber;
  public final String platform;
  public final boolean formlogin;
  public final String ssoAuthUrl;
  public final String sec_client_id;
  public final Locale locale;
  public final boolean enableInvalidCerts;
  public final int maxConnPerRoute;
  public final int totalMaxPoolConn;
  public final long connTimeout;
  public final long fileSizeViewLimit;
  public final String bundleBaseName; // optional properties
  public final String duser;
  public final String dpass;
  public final boolean hideExternalContent;
  public final String webSocketServerName;
  public final String websocketSubscriptionConnectionUrl;
  public final int webSocketServerPort;
  public final String restUrl;
  public final String webHost;
  public final String tokenUrl;
  public final String copyright;
  public final int activeDirectorySearchLimit;
  public final boolean isCloudInstance;
  public final boolean hideHostContent;
  public final boolean readOnlyQueues;

  private static final String kKeyBuildString = "BUILD_STRING";
  private static final String kKeyServerVersion = "SERVER_VERSION";
  private static final String kKeyBuildNumber = "BUILD_NUMBER";
  private static final String kKeyPlatform = "PLATFORM";
  private static final String kKeyResourcePath = "RESOURCE_PATH";
  private static final String kKeySecurityClientID = "SECURITY_CLIENT_ID";
  private static final String kKeySecurityMode = "SECURITY_MODE";
  private static final String kKeyUseLoginForm = "USE_LOGIN_FORM";
  private static final String kKeyUseSingleSignOn = "USE_SINGLE_SIGN_ON";
  private static final String kKeySingleSignOnAuthUrl = "SINGLE_SIGN_ON_AUTH_URL";
  private static final String kKeyConnectionThreadTimeout = "CONNECTION_THREAD_TIMEOUT";
  private static final String kKeyConnectionTestTimeout = "CONNECTION_TEST_TIMEOUT";
  private static final String kKeyServerName = "SERVER_NAME";
  private static final String kKeyServerPort = "SERVER_PORT";
  private static final String kKeyDebugLevel = "DEBUG_LEVEL";
  private static final String kKeyLocaleConfigPath = "LOCALE_CONFIG_PATH";
  private static final String kKeyBundleBaseName = "BUNDLE_BASE_NAME";
  private static final String kKeyDateFormat = "DATE_FORMAT";
  private static final String kKeyHideExternalContent = "HIDE_EXTERNAL_CONTENT";
  private static final String kKeyWebSocketServerName = "WEB_SOCKET_SERVER_NAME";
  private static final String kKeyWebSocketServerPort = "WEB_SOCKET_SERVER_PORT";
  private static final String kKeyWebSocketSubscriptionConnectionUrl = "WEB_SOCKET_SUBSCRIPTION_CONNECTION_URL";
  private static final String kKeyActiveDirectorySearchLimit = "AD_SEARCH_LIMIT";
  private final static String kDefaultDateFormat = "%b %d, %Y - %H:%i:%s %P"; // use PHP format
  private static final String kKeyTempDir = "TEMPORARY_DIRECTORY";
  private static final String kJobLogCharset = "JOB_LOG_CHARSET";
  private static final String kKeyRestUrl = "REST_URL";
  private static final String kKeyWebHost = "WEB_HOST";
  private static final String kKeyTokenUrl = "TOKEN_PROVIDER";
  private static final String kKeyChunkedTransferEncoding = "CHUNKED_TRANSFER_ENCODING";
  private static final String kKeyTotalMaxPoolConn = "TOTAL_MAX_POOL_HTTP_CONN";
  private static final String kKeyMaxConnPerRoute = "MAX_HTTP_CONN_PER_ROUTE";
  private static final String kKeyConnTimeout = "HTTP_CONNECTION_TIMEOUT";
  private static final String kKeyAllowSelfSignedCerts = "ALLOW_SELF_SIGNED_CERTIFICATES";
  private static final String kKeyFileSizeViewLimit = "FILE_SIZE_VIEW_LIMIT";
  private static final String kKeyIsCloudInstance = "CLOUD_INSTANCE";
  private static final String kKeyHideHostContent = "HIDE_HOST_CONTENT";
  private static final String kKeyReadOnlyQueues = "READ_ONLY_QUEUES";

  private static final String kKeyCopyright = "COPYRIGHT_STRING";

  /** The default values of the properties when nothing is presently defined */
  private static final String kDefaultServerName = "localhost";
  private static final long kDefaultConnectionTestTimeout = 3000L; // 3 seconds
  /**
   * 15 × 60 × 1000 = 900000 ms.
   */
  private static final long kDefaultConnectionThreadTimeout = 15L * 60L * 1000L; // 15 minutes
  private static final int kDefaultServerPort = 7071;
  private static final int kDefaultWebSocketServerPort = 7078;
  private static final int kDefaultActiveDirectorySearchLimit = 1000;
  private static final Level kDefaultDebugLevel = Level.SEVERE;
  private static final boolean kDefaultEnableSecurity = false;
  private static final boolean kDefaultUseLoginForm = true;
  private static final boolean kDefaultHideExternalContent = false;
  private static final SecurityMode kDefaultSecurityMode = SecurityMode.HTTP_BASIC;
  private static final long serialVersionUID = -5126885728512367009L;
  private static final boolean kDefaultAllowSelfSignedCerts = false;
  private static final boolean kDefaultIsCloudInstance = false;
  private static final boolean kDefaultHideHostContent = false;
  private static final boolean kDefaultReadOnlyQueues = false;


  private static final int kDefaultMaxConnPerRoute = 50;
  private static final int kDefaultTotalMaxPoolConn = 200;
  /**
   * 15 × 1000 = 15000 ms.
   */
  private static final long kDefaultConnTimeout = 15 * 1000; // 15 seconds
  private static final long kDefaultFileSizeViewLimit = (long) 25;

  protected final EnumSet<ChunkedTransferEncodingScenario> setCTES_ = EnumSet.noneOf(ChunkedTransferEncodingScenario.class);

  /**
   * Each value falls back to its default only when the key is absent. What happens on a malformed
   * value differs per key: some are logged and replaced, others throw.
   */
  protected ApplicationProperties(Properties props) {
    // Set up logging
    Logger logger = Logger.getLogger(getClass().getName());
    // Stays OFF when DEBUG_LEVEL cannot be parsed, and that OFF is what the next message reports.
    Level oLogLevel = Level.OFF;
    String sDebugLevel = props.getProperty(kKeyDebugLevel, kDefaultDebugLevel.getName());
    try {
      oLogLevel = Level.parse(sDebugLevel);
    } catch (IllegalArgumentException ex) {
      logger.log(Level.WARNING, "Invalid argument for debug level: " + sDebugLevel,
          LogHandler.params(401016, new Object[] { sDebugLevel }));
    }

    logger.log(Level.INFO, "Debug level set to: " + oLogLevel,
        LogHandler.params(401015, new Object[] { oLogLevel }));

    String sPort = props.getProperty(kKeyServerPort, Integer.toString(kDefaultServerPort));

    // The host is read inside the try, so it is still set when the port fails to parse. In that
    // case port stays 0 instead of falling back to 7071.
    String sHost = null;
    int nPort = 0;
    try {
      sHost = props.getProperty(kKeyServerName, kDefaultServerName);
      nPort = Integer.parseInt(sPort.trim());
    } catch (NumberFormatException e) {
      logger.log(Level.SEVERE, "The repository port is not a number: " + sPort,
          LogHandler.params(401003, new Object[] { sPort }));
    }
    host = sHost;
    port = nPort;

    logger.log(Level.INFO, "Using FME Server on '" + host + "' at port " + port,
        LogHandler.params(401010, new Object[] { host, Integer.valueOf(port) }));

    // Read the connection test time out
    String sCTT = props.getProperty(kKeyConnectionTestTimeout, Long.toString(kDefaultConnectionTestTimeout));
    String sCHT = props.getProperty(kKeyConnectionThreadTimeout, Long.toString(kDefaultConnectionThreadTimeout));
    // Both values are parsed in one try. If the test timeout is not numeric, the thread timeout is
    // never parsed and both stay 0. If only the thread timeout is bad, the test timeout keeps its
    // parsed value.
    long nCTTO = 0, nCHTO = 0;
    try {
      nCTTO = Long.parseLong(sCTT.trim());
      nCHTO = Long.parseLong(sCHT.trim());
    } catch (NumberFormatException ex) {
      logger.log(Level.SEVERE, "Connection test or thread timeout value(s) invalid, not numeric",
          LogHandler.params(401011, new Object[] {}));
    }
    ctto = nCTTO;
    chto = nCHTO;
    logger.log(Level.INFO,
        "The FME server test timeout is set to: " + nCTTO + "ms and thread timeout set to: " + nCHTO + "ms (ignored if '0')",
        LogHandler.params(401014, new Object[] { Long.valueOf(nCTTO), Long.valueOf(nCHTO) }));

    File f = null;
    try {
      // new File(null) throws NullPointerException, so a missing RESOURCE_PATH leaves resources
      // null after logging.
      f = new File(props.getProperty(kKeyResourcePath));
    } catch (NullPointerException e) {
      logger.log(Level.SEVERE, "Must specify the resource path",
          LogHandler.params(401012, new Object[] {}));
    }
    resources = f;

    // Get the locale configured for messages
    locale = FMEResourceUtil.getFMELocale(props.getProperty(kKeyLocaleConfigPath));
    bundleBaseName = props.getProperty(kKeyBundleBaseName, "fmeweb"); // "fmeweb" is default name if not overridden

    // Only "true", ignoring case, enables these flags; every other value, including "1" or "yes",
    // reads as false.
    isCloudInstance = Boolean.parseBoolean(props.getProperty(kKeyIsCloudInstance, Boolean.toString(kDefaultIsCloudInstance)));
    hideHostContent = Boolean.parseBoolean(props.getProperty(kKeyHideHostContent, Boolean.toString(kDefaultHideHostContent)));
    readOnlyQueues = Boolean.parseBoolean(props.getProperty(kKeyReadOnlyQueues, Boolean.toString(kDefaultReadOnlyQueues)));
    formlogin = Boolean.parseBoolean(props.getProperty(kKeyUseLoginForm, Boolean.toString(kDefaultUseLoginForm)));
    // Always false after construction, whatever the properties hold; the field is not final, so
    // only later code can change it.
    ssoLogin = false;   // switching off SSO
    ssoAuthUrl = props.getProperty(kKeySingleSignOnAuthUrl);

    // valueOf is case-sensitive and takes only HTTP_BASIC or TOKEN. Any other value throws
    // IllegalArgumentException and construction fails; it is not logged and replaced by the
    // default.
    secmode = SecurityMode.valueOf(props.getProperty(kKeySecurityMode, kDefaultSecurityMode.name()));
    sec_client_id = props.getProperty(kKeySecurityClientID);

    // If these are not set, then there is no default user
    duser = props.getProperty("DEFAULT_USER_ID");
    dpass = props.getProperty("DEFAULT_PASSWORD");
    // Both keys must be present for the default account; only the user id is logged, never the
    // password.
    if (duser != null && dpass != null) {
      logger.log(Level.INFO, MessageFormat.format("Default user account: {0}", duser));
    } else
      logger.log(Level.INFO, "Default user account is disabled");

    // Determine the log level from the debug level
    Level oLevel;
    // The debug level is parsed a second time with its own fallback. A missing key gives INFO
    // here, not the SEVERE used above, and a bad value also gives INFO here where the value logged
    // above is OFF.
    try {
      oLevel = Level.parse(props.getProperty(kKeyDebugLevel, Level.INFO.getName()));
    } catch (IllegalArgumentException e) {
      oLevel = Level.INFO;
    }
    loglevel = oLevel;
    
    version = props.getProperty(kKeyServerVersion);
    build = props.getProperty(kKeyBuildString);
    buildNumber = props.getProperty(kKeyBuildNumber);
    platform = props.getProperty(kKeyPlatform);
    dateformat = props.getProperty(kKeyDateFormat, kDefaultDateFormat);
    hideExternalContent = Boolean.parseBoolean(props.getProperty(kKeyHideExternalContent, Boolean.toString(kDefaultHideExternalContent)));
    webSocketServerName = props.getProperty(kKeyWebSocketServerName, "");


    int wsnPort = kDefaultWebSocketServerPort;
    String wssPort = props.getProperty(kKeyWebSocketServerPort, Integer.toString(kDefaultWebSocketServerPort));
    try {
      // This value is not trimmed, unlike the server port. " 7078" fails to parse, is logged, and
      // the port falls back to 7078 rather than 0.
      wsnPort = Integer.parseInt(wssPort);
    } catch (NumberFormatException e) {
      logger.log(Level.SEVERE, "The websocket port is not a number: " + wssPort,
          LogHandler.params(401003, new Object[] { wssPort }));
    }
    webSocketServerPort = wsnPort;

    restUrl = props.getProperty(kKeyRestUrl);
    webHost = props.getProperty(kKeyWebHost, "");
    tokenUrl = props.getProperty(kKeyTokenUrl);
    websocketSubscriptionConnectionUrl = props.getProperty(kKeyWebSocketSubscriptionConnectionUrl, "");

    // Not guarded: a non-numeric value throws NumberFormatException out of the constructor.
    activeDirectorySearchLimit = Integer.parseInt(props.getProperty(kKeyActiveDirectorySearchLimit, Integer.toString(kDefaultActiveDirectorySearchLimit)));

    f = null;
    try {
      // A missing key leaves tempdir null. A path that is not a writable directory is only warned
      // about and is still kept.
      f = new File(props.getProperty(kKeyTempDir));
      if (!(f.isDirectory() && f.canWrite())) {
        logger.log(Level.WARNING, "The path '" + f + "' is not writable and/or is not a directory",
            LogHandler.params(406001, new Object[] { f }));
      }
    } catch (NullPointerException e) {
      logger.log(Level.SEVERE, "Must specify a temporary directory",
          LogHandler.params(406002, new Object[] {}));
    }
    tempdir = f;

    // Get ports to non-HTTP services running on the FME server
    schport = Integer.parseInt(props.getProperty("SCHEDULER_PORT", "7073"));
    notport = Integer.parseInt(props.getProperty("NOTIFIER_PORT", "7072"));
    relport = Integer.parseInt(props.getProperty("RELAYER_PORT", "7075"));

    // Get the scenarios for which Chunked Transfer Encoding should be used 
    for (String part : props.getProperty(kKeyChunkedTransferEncoding, "").toLowerCase().split("\\s*,\\s*")) {
      if (!part.isEmpty())
        setCTES_.add(ChunkedTransferEncodingScenario.valueOf(part));
    }

    // Get the HTTP connection parameters

    enableInvalidCerts = Boolean.parseBoolean(props.getProperty(kKeyAllowSelfSignedCerts, Boolean.toString(kDefaultAllowSelfSignedCerts)));
    maxConnPerRoute = Integer.parseInt(props.getProperty(kKeyMaxConnPerRoute, Integer.toString(kDefaultMaxConnPerRoute)));
    totalMaxPoolConn = Integer.parseInt(props.getProperty(kKeyTotalMaxPoolConn, Integer.toString(kDefaultTotalMaxPoolConn)));
    connTimeout = Long.parseLong(props.getProperty(kKeyConnTimeout, Long.toString(kDefaultConnTimeout)));
    fileSizeViewLimit = Long.parseLong(props.getProperty(kKeyFileSizeViewLimit, Long.toString(kDefaultFileSizeViewLimit)));

    copyright = props.getProperty(kKeyCopyright);
  }

  /*
   * Accessor methods for the server application properties
   */
  public String getVersion() {
    return version;
  }

  public String getBuild() {
    return build;
  }

  public String getBuildNumber() {
    return buildNumber;
  }

  public String getPlatform() {
    return platform;
  }

  public int getPort() {
    return port;
  }

  public String getHost() {
    return host;
  }

  /** Get the set of CTE scenarios */
  public Set<ChunkedTransferEncodingScenario> getCTES() {
    // Returns the live set, not a copy, so a change made through it is seen by every caller of
    // this instance.
    return setCTES_;
  }

  /** Get the complementary set of CTE scenarios */
  public Set<ChunkedTransferEncodingScenario> getNotCTES() {
    // Builds a new set on each call holding every scenario not enabled. With only post configured
    // it is {upload}.
    return EnumSet.complementOf(setCTES_);
  }

  /** @return true if session authentication should be used */
  public boolean isSessioning() {
    return formlogin;
  }

  /** @return true default user account is enabled */
  public boolean isDefaultUser() {
    // Same condition the constructor uses when it logs whether the default account is enabled.
    return duser != null && dpass != null;
  }

  public String getLocale() {
    return locale.toString();
  }

  public DateFormat getDateFormat() {
    if (dateformat == null)
      return DateFormat.getDateTimeInstance();
    // dateformat holds a PHP-style pattern. The default "%b %d, %Y - %H:%i:%s %P" is converted
    // here on every call, so each caller gets its own DateFormat.
    return FormattedDate.createPHPFormat(dateformat);
  }

  /**
   * Supply the date format as a string
   * 
   * @return the PHP-style date format of this application
   */
  public String getStringDateFormat() {
    return dateformat;
  }

  /**
   * Determine whether external content should be hidden.
   * 
   * @return true if external content should be hidden, false otherwise
   */
  public boolean isHideExternalContent() {
    return hideExternalContent;
  }

  /**
   * The REST URL for this setup
   * @return the REST URL of this application
   */
  public String getRestUrl() {
    return restUrl;
  }

  /**
   * The web host of this setup
   * @return the web host of this setup
   */
  public String getWebHost() {
    return webHost;
  }
  
  /**
   * The limit of the file size as provided by the configuration file.
   * @return the size of the file to be viewed by the file viewer
   */
  public long getFileSizeViewLimit() {
    return fileSizeViewLimit;
  }

  /**
   * Get the limit for the number of Active Directory objects to get
   * for each request.
   * @return the limit as provided by the configuration file
   */
  public int getActiveDirectorySearchLimit() {
    return activeDirectorySearchLimit;
  }

  /**
   * Gets the tokenUrl defined in configuration file
   * @return the tokenUrl as provided by the configuration file 
   */
  public String getTokenUrl() {
    return tokenUrl;
  }

  /**
   * Gets the websocket server name defined in configuration file
   * @return the websocket server host  
   */
  public String getWebSocketServerName() {
    return webSocketServerName;
  }

  /**
   * Gets the websocket server port defined in configuration file.
   * @return the websocket server port 
   */
  public int getWebSocketServerPort() {
    return webSocketServerPort;
  }

  /**
   * Determines if the FMEServer is running in the cloud
   * 
   *@return true if in the cloud, false if not
   */
  public boolean getIsCloudInstance() {
    return isCloudInstance;
  }

  /**
   * Gets the hide host content state defined in configuration file
   * 
   * @return true if the configuration file specifies to hide host content
   */
  public boolean getHideHostContent() {
    return hideHostContent;
  }

  /**
   * Gets the read only queues state defined in configuration file 
   * @return read only queues value
   */
  public boolean getReadOnlyQueues() {
    return readOnlyQueues;
  }

  /**
   * Gets the push subscription connection URL.
   * @return Push subscription connection url as defined in the configuration file 
   */
  public String getWebsocketSubscriptionConnectionUrl() {
    return websocketSubscriptionConnectionUrl;
  }

  /**
   * Get the copyright information of the server
   * @return copyright information of this server
   */
  public String getCopyright() {
    return copyright;
  }

  // Store a single instance on the servlet context so that all threads
  // access the same configuration parameters
  public static void setInstance(ServletContext ctx, ApplicationProperties props) {
    // The attribute is keyed by this class's name, and a second call on the same context throws
    // instead of replacing the stored instance.
    if (ctx.getAttribute(ApplicationProperties.class.getName()) != null)
      throw new IllegalStateException("Singleton already set on servlet context");
    ctx.setAttribute(ApplicationProperties.class.getName(), props);
  }

  public static ApplicationProperties getInstance(ServletContext ctx) {
    // Returns null when setInstance has not yet been called on this context.
    return (ApplicationProperties) ctx.getAttribute(ApplicationProperties.class.getName());
  }

  public static ApplicationProperties createInstance(InputStream in) throws IOException {
    Properties props = new Properties();
    // Properties.load on an InputStream reads the text as ISO 8859-1. The stream is not closed
    // here, so the caller still owns it.
    props.load(in);
    return new ApplicationProperties(props);
  }

}
