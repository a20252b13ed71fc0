/*
 * Turns a key/value Properties set into typed settings for the web UI. The protected constructor
 * reads each key, falls back to a built-in default when the key is absent, and stores the result
 * in public final fields that the getters return. A malformed server port, timeout or websocket
 * port is logged and stored as 0 or a default, and a missing resource path or temp directory is
 * logged and left null. A malformed security mode, chunked-encoding list or other numeric setting
 * throws out of the constructor. createInstance loads the properties from a stream, setInstance
 * binds the one object to a servlet context, and getInstance finds it there later.
 */
package COM.elrolix.fmeserver.webui;

import COM.elrolix.fmeserver.webui.jobman.LogFileCache;
import COM.elrolix.utility.ds.FormattedDate;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.logging.LogHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class ApplicationProperties
{

	/* Request kinds that use chunked transfer encoding, set via CHUNKED_TRANSFER_ENCODING */
	public enum ChunkedTransferEncodingScenario
	{
		post,
		upload
	}

	/**
	 * Read from SECURITY_MODE by exact, case-sensitive name, so only HTTP_BASIC or TOKEN are
	 * accepted; HTTP_BASIC is used when the key is absent.
	 */
	public enum SecurityMode
	{
		HTTP_BASIC, TOKEN
	}

	/**
	 * Not final and not read from the properties: the constructor always sets it to false, so only
	 * code that writes the field later can turn it on.
	 */
	public boolean ssoLogin = false;
	/**
	 * When SERVER_PORT is not an integer, port is 0 while host is still taken from SERVER_NAME or
	 * localhost.
	 */
	public final String host;
	public final int port;
	public final String dateformat;
	public final File tempdir;
	public final int schport;
	public final int notport;
	public final int relport;
	public final Level loglevel;
	public final File resources;
	public final boolean security;
	public final SecurityMode secmode;

	
	/**
	 * Connection test timeout (default 3000) and connection thread timeout (default 900000), both
	 * reported in milliseconds; see the constructor for how a bad value zeroes them.
	 */
	public final long ctto;
	public final long chto;
	public final String version;
	public final String build;
	public final String buildNumber;
	public final String platform;
	public final boolean formlogin;
	public final String ssoAuthUrl;
	public final String sec_client_id;
	public final String failoverServerNames;
	public final Locale locale;
	/**
	 * Read from ALLOW_SELF_SIGNED_CERTIFICATES, default false.
	 */
	public final boolean enableInvalidCerts;
	/**
	 * Pool limits from MAX_HTTP_CONN_PER_ROUTE (default 50) and TOTAL_MAX_POOL_HTTP_CONN (default
	 * 200).
	 */
	public final int maxConnPerRoute;
	public final int totalMaxPoolConn;
	public final long connTimeout;
	public final long fileSizeViewLimit;
	public final String bundleBaseName;
	/**
	 * Default account credentials; isDefaultUser is true only when both DEFAULT_USER_ID and
	 * DEFAULT_PASSWORD are present.
	 */
	public final String duser;
	public final String dpass;
	public final boolean hideExternalContent;
	public final String webSocketServerName; 

	public final String websocketSubscriptionConnectionUrl;

	public final int webSocketServerPort;
	
	public final String restUrl;
	public final String tokenUrl;

	public final String copyright;
	public final int activeDirectorySearchLimit;

	/**
	 * Starts empty and is filled once by the constructor from CHUNKED_TRANSFER_ENCODING; getCTES
	 * hands out this same instance.
	 */
	protected final EnumSet<ChunkedTransferEncodingScenario> setCTES_ = EnumSet
			.noneOf(ChunkedTransferEncodingScenario.class);

	public final boolean isCloudInstance;

	/**
	 * Property keys read by the constructor; populate writes six of them.
	 */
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
	private static final String kKeyEnableSecurity = "ENABLE_SECURITY";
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

	/**
	 * Default for DATE_FORMAT, handed to FormattedDate.createPHPFormat by getDateFormat.
	 */
	private static final String kDefaultDateFormat = "%b %d, %Y - %H:%i:%s %P";
	private static final String kKeyTempDir = "TEMPORARY_DIRECTORY";
	private static final String kJobLogCharset = "JOB_LOG_CHARSET";

	private static final String kKeyRestUrl = "REST_URL";
	private static final String kKeyTokenUrl = "TOKEN_PROVIDER";

	private static final String kKeyChunkedTransferEncoding = "CHUNKED_TRANSFER_ENCODING";

	private static final String kKeyTotalMaxPoolConn = "TOTAL_MAX_POOL_HTTP_CONN";
	private static final String kKeyMaxConnPerRoute = "MAX_HTTP_CONN_PER_ROUTE";
	private static final String kKeyConnTimeout = "HTTP_CONNECTION_TIMEOUT";
	private static final String kKeyAllowSelfSignedCerts = "ALLOW_SELF_SIGNED_CERTIFICATES";
	private static final String kKeyFileSizeViewLimit = "FILE_SIZE_VIEW_LIMIT";
	private static final String kKeyIsCloudInstance = "CLOUD_INSTANCE";
	private static final String kKeyCopyright = "COPYRIGHT_STRING";

	/**
	 * Fallbacks used when a key is absent; numeric ones are turned into strings first, so the same
	 * parse path handles both configured and default values.
	 */
	private static final String kDefaultServerName = "localhost";
	private static final long kDefaultConnectionTestTimeout = 3000L;
	private static final long kDefaultConnectionThreadTimeout = 900000L;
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

	private static final int kDefaultMaxConnPerRoute = 50;
	private static final int kDefaultTotalMaxPoolConn = 200;
	private static final long kDefaultConnTimeout = 15000L;
	private static final long kDefaultFileSizeViewLimit = 25L;

	protected ApplicationProperties(Properties props)
	{
		Logger logger = Logger.getLogger(this.getClass().getName());

		// Used only for the startup log line: an absent DEBUG_LEVEL reports SEVERE, and an
		// unparseable one logs a warning and reports OFF. The stored loglevel is parsed again
		// further down with a different default.
		Level oLogLevel = Level.OFF;
		String sDebugLevel = props.getProperty(kKeyDebugLevel, kDefaultDebugLevel.getName());
		try
		{
			oLogLevel = Level.parse(sDebugLevel);
		} catch (final IllegalArgumentException ex)
		{
			logger.log(Level.WARNING, "Invalid argument for debug level: " + sDebugLevel,
					LogHandler.params(IMessages.InvalidDebugLevel, new Object[] { sDebugLevel }));
		}
		logger.log(Level.INFO, "Debug level set to: " + oLogLevel,
				LogHandler.params(IMessages.DebugLevelSetTo, new Object[] { oLogLevel }));

		// The host is read before parsing so it survives a bad port. For example, SERVER_PORT='
		// 7071 ' is trimmed to 7071, while 'abc' logs a severe message and leaves port at 0.
		String sPort = props.getProperty(kKeyServerPort, Integer.toString(kDefaultServerPort));
		String sHost = null;
		int nPort = 0;
		try
		{
			sHost = props.getProperty(kKeyServerName, kDefaultServerName);
			nPort = Integer.parseInt(sPort.trim());
		} catch (NumberFormatException e)
		{
			logger.log(Level.SEVERE, "The repository port is not a number: " + sPort,
					LogHandler.params(IMessages.RepoPortNotNumber, new Object[] { sPort }));
		}
		this.host = sHost;
		this.port = nPort;
		logger.log(Level.INFO, "Using FME Server on '" + this.host + "' at port " + this.port,
				LogHandler.params(IMessages.UsingHostAndPort, new Object[] { this.host, this.port }));

		String sCTT = props.getProperty(kKeyConnectionTestTimeout, Long.toString(kDefaultConnectionTestTimeout));
		String sCHT = props.getProperty(kKeyConnectionThreadTimeout, Long.toString(kDefaultConnectionThreadTimeout));
		long nCTTO = 0;
		long nCHTO = 0;
		// Both values share one try block. If CONNECTION_TEST_TIMEOUT is not numeric, the thread
		// timeout is never parsed and both stay 0. If only the thread timeout is bad, ctto keeps
		// its parsed value and chto becomes 0.
		try
		{
			nCTTO = Long.parseLong(sCTT.trim());
			nCHTO = Long.parseLong(sCHT.trim());
		} catch (NumberFormatException ex)
		{
			logger.log(Level.SEVERE, "Connection test or thread timeout value(s) invalid, not numeric",
					LogHandler.params(IMessages.CTTorCHTisInvalid, new Object[] {}));
		}
		this.ctto = nCTTO;
		this.chto = nCHTO;
		logger.log(Level.INFO,
				"The FME server test timeout is set to: " + this.ctto + "ms and thread timeout set to: " + this.chto
						+ "ms (ignored if '0')",
				LogHandler.params(IMessages.ReportCTTandCHT, new Object[] { this.ctto, this.chto }));

		// new File(null) throws NullPointerException, which is how an absent RESOURCE_PATH is
		// detected; resources then stays null.
		File f = null;
		try
		{
			f = new File(props.getProperty(kKeyResourcePath));
		} catch (NullPointerException e)
		{
			logger.log(Level.SEVERE, "Must specify the resource path",
					LogHandler.params(IMessages.MustSpecifyResourcePath, new Object[] {}));
		}
		this.resources = f;

		// LOCALE_CONFIG_PATH may be absent, in which case null is passed on.
		this.locale = FMEResourceUtil.getFMELocale(props.getProperty(kKeyLocaleConfigPath));
		this.bundleBaseName = props.getProperty(kKeyBundleBaseName, "fmeweb");

		this.isCloudInstance = Boolean
				.parseBoolean(props.getProperty(kKeyIsCloudInstance, Boolean.toString(kDefaultIsCloudInstance)));

		// Boolean.parseBoolean never throws: only 'true' in any letter case gives true, so a value
		// such as 'yes' or '1' reads as false.
		this.security = Boolean
				.parseBoolean(props.getProperty(kKeyEnableSecurity, Boolean.toString(kDefaultEnableSecurity)));
		this.formlogin = Boolean
				.parseBoolean(props.getProperty(kKeyUseLoginForm, Boolean.toString(kDefaultUseLoginForm)));

		this.ssoLogin = false;
		this.ssoAuthUrl = (props.getProperty(kKeySingleSignOnAuthUrl));

		// valueOf is case-sensitive and uncaught, so a value such as 'token' throws
		// IllegalArgumentException out of the constructor.
		this.secmode = SecurityMode.valueOf(props.getProperty(kKeySecurityMode, kDefaultSecurityMode.name()));
		this.sec_client_id = props.getProperty(kKeySecurityClientID);

		this.duser = props.getProperty("DEFAULT_USER_ID");
		this.dpass = props.getProperty("DEFAULT_PASSWORD");

		// Both keys must be present to enable the default account; only the user id is logged.
		if ((this.duser == null) || (this.dpass == null))
		{
			logger.log(Level.INFO, "Default user account is disabled");
		} else
		{
			logger.log(Level.INFO, MessageFormat.format("Default user account: {0}", this.duser));
		}

		// Second parse of DEBUG_LEVEL feeds the stored field: an absent key gives INFO rather than
		// the SEVERE used above, and an unparseable value also falls back to INFO.
		Level oLevel;
		try
		{
			oLevel = Level.parse(props.getProperty(kKeyDebugLevel, Level.INFO.getName()));
		} catch (IllegalArgumentException e)
		{
			oLevel = Level.INFO;
		}
		this.loglevel = oLevel;

		this.version = props.getProperty(kKeyServerVersion);
		this.build = props.getProperty(kKeyBuildString);
		this.buildNumber = props.getProperty(kKeyBuildNumber);
		this.platform = props.getProperty(kKeyPlatform);
		this.failoverServerNames = props.getProperty("FAILOVER_SERVER_NAME");

		// getProperty with a non-null default never returns null, so dateformat holds either
		// DATE_FORMAT or kDefaultDateFormat.
		this.dateformat = props.getProperty(kKeyDateFormat, kDefaultDateFormat);

		this.hideExternalContent = Boolean
				.parseBoolean(props.getProperty(kKeyHideExternalContent, Boolean.toString(kDefaultHideExternalContent)));

		// Must come after this.host is assigned, since getHost supplies the default websocket
		// host.
		this.webSocketServerName = props.getProperty(kKeyWebSocketServerName, this.getHost());

		// Unlike SERVER_PORT, this value is not trimmed, so ' 7078' fails to parse. On failure the
		// port stays 7078 rather than 0.
		int wsnPort = kDefaultWebSocketServerPort;
		String wssPort = props.getProperty(kKeyWebSocketServerPort, Integer.toString(kDefaultWebSocketServerPort));
		try
		{
			wsnPort = Integer.parseInt(wssPort);
		} catch (NumberFormatException e)
		{
			logger.log(Level.SEVERE, "The websocket port is not a number: " + wssPort,
					LogHandler.params(IMessages.RepoPortNotNumber, new Object[] { wssPort }));
		}
		this.webSocketServerPort = wsnPort;
		
		this.restUrl = props.getProperty(kKeyRestUrl);
		this.tokenUrl = props.getProperty(kKeyTokenUrl);
		this.websocketSubscriptionConnectionUrl = props.getProperty(kKeyWebSocketSubscriptionConnectionUrl, "");
		// This parse and the scheduler, notifier, relayer, pool, timeout and size-limit parses
		// below are unguarded, so a non-numeric value throws NumberFormatException out of the
		// constructor.
		this.activeDirectorySearchLimit = Integer
				.parseInt(props.getProperty(kKeyActiveDirectorySearchLimit, Integer.toString(kDefaultActiveDirectorySearchLimit)));

		// Reuses f. An absent TEMPORARY_DIRECTORY again surfaces as a NullPointerException from
		// new File(null). A path that is missing, not a directory or not writable is only warned
		// about and is still stored.
		f = null;
		try
		{
			f = new File(props.getProperty(kKeyTempDir));
			if (!f.isDirectory() || !f.canWrite())
			{
				logger.log(Level.WARNING,
						"The path '" + f + "' is not writable and/or is not a directory",
						LogHandler.params(IMessages.kTempDirNotGood, new Object[] { f }));
			}
		} catch (NullPointerException e)
		{
			logger.log(Level.SEVERE, "Must specify a temporary directory",
					LogHandler.params(IMessages.kMustSpecifyTempDir, new Object[] {}));
		}
		this.tempdir = f;

		this.schport = Integer.parseInt(props.getProperty("SCHEDULER_PORT", "7073"));
		this.notport = Integer.parseInt(props.getProperty("NOTIFIER_PORT", "7072"));
		this.relport = Integer.parseInt(props.getProperty("RELAYER_PORT", "7075"));
		// comma-separated list of scenario names
		for (final String part : props.getProperty(kKeyChunkedTransferEncoding, "")
				.toLowerCase().split("\\s*,\\s*"))
		{
			// The value is lower-cased and split on commas with any surrounding whitespace, so
			// 'POST , Upload' gives post and upload. The empty default splits into one empty
			// string, which is skipped here. Each remaining part must equal an enum name exactly
			// or valueOf throws; repeats collapse in the set.
			if (!part.isEmpty())
			{
				this.setCTES_.add(ChunkedTransferEncodingScenario.valueOf(part));
			}
		}

		this.enableInvalidCerts = Boolean
				.parseBoolean(props.getProperty(kKeyAllowSelfSignedCerts, Boolean.toString(kDefaultAllowSelfSignedCerts)));

		this.maxConnPerRoute = Integer.parseInt(props.getProperty(kKeyMaxConnPerRoute, Integer.toString(kDefaultMaxConnPerRoute)));

		this.totalMaxPoolConn = Integer.parseInt(props.getProperty(kKeyTotalMaxPoolConn, Integer.toString(kDefaultTotalMaxPoolConn)));

		this.connTimeout = Long.parseLong(props.getProperty(kKeyConnTimeout, Long.toString(kDefaultConnTimeout)));

		this.fileSizeViewLimit = Long.parseLong(props.getProperty(kKeyFileSizeViewLimit, Long.toString(kDefaultFileSizeViewLimit)));

		this.copyright = props.getProperty(kKeyCopyright);

		// Charset.forName throws IllegalCharsetNameException for an empty name and
		// UnsupportedCharsetException for an unknown one, both IllegalArgumentException
		// subclasses. An absent or unknown JOB_LOG_CHARSET therefore leaves LogFileCache on its
		// current charset. The setting lives on LogFileCache itself, so a later successful
		// construction overrides it.
		try {
			LogFileCache.setCharacterSet( Charset.forName( props.getProperty( kJobLogCharset, "" ) ) );
		} catch( final IllegalArgumentException e ) {
			// The default here differs from the one above, so an absent key is logged as '< none
			// >' rather than as an empty name.
			String sCharsetName = props.getProperty( kJobLogCharset, "< none >" );
			logger.log( Level.WARNING, MessageFormat.format( "Unsupported character set {0}, using default {1}", sCharsetName, LogFileCache.getCharacterSet() ), LogHandler.params( IMessages.kIllegalCharsetNameUsingDefault, new Object[] { sCharsetName, LogFileCache.getCharacterSet() } ) );
		}
	}

	public String getVersion()
	{
		return this.version;
	}

	public String getBuild()
	{
		return this.build;
	}

	public String getBuildNumber()
	{
		return this.buildNumber;
	}

	public String getPlatform()
	{
		return this.platform;
	}

	public boolean isSecurity()
	{
		return this.security;
	}

	public int getPort()
	{
		return this.port;
	}

	public String getHost()
	{
		return this.host;
	}

	/**
	 * Returns the live set, not a copy, so a caller that modifies it changes this object's
	 * settings.
	 */
	public Set<ChunkedTransferEncodingScenario> getCTES()
	{
		return this.setCTES_;
	}

	/**
	 * Builds a new set of the scenarios not enabled; with none configured it holds both post and
	 * upload.
	 */
	public Set<ChunkedTransferEncodingScenario> getNotCTES()
	{
		return EnumSet.complementOf(this.setCTES_);
	}

	/**
	 * Reports USE_LOGIN_FORM, which defaults to true.
	 */
	public boolean isSessioning()
	{
		return this.formlogin;
	}

	/**
	 * Same value as isSecurity: ENABLE_SECURITY, default false.
	 */
	public boolean isSecured()
	{
		return this.security;
	}

	public boolean isDefaultUser()
	{
		// Mirrors the check the constructor logs: true only when both credentials were configured.
		return ((this.duser != null) && (this.dpass != null));
	}

	public String getLocale()
	{
		return this.locale.toString();
	}

	/**
	 * The null branch falls back to the platform's default date-time format. Otherwise the stored
	 * pattern, such as the default '%b %d, %Y - %H:%i:%s %P', goes to
	 * FormattedDate.createPHPFormat and a new formatter is built on every call.
	 */
	public DateFormat getDateFormat()
	{
		if (this.dateformat == null)
		{
			return DateFormat.getDateTimeInstance();
		}
		return FormattedDate.createPHPFormat("" + this.dateformat);
	}

	public String getStringDateFormat()
	{
		return this.dateformat;
	}

	public boolean isHideExternalContent()
	{
		return this.hideExternalContent;
	}

	/**
	 * FME Server REST API base URL
	 */
	public String getRestUrl()
	{
		return this.restUrl;
	}

	public long getFileSizeViewLimit()
	{
		return this.fileSizeViewLimit;
	}
	
	public int getActiveDirectorySearchLimit()
	{
		return this.activeDirectorySearchLimit;
	}

	/**
	 * Token Service URL
	 */
	public String getTokenUrl()
	{
		return this.tokenUrl;
	}

	public String getWebSocketServerName()
	{
		return this.webSocketServerName;
	}

	public int getWebSocketServerPort()
	{
		return this.webSocketServerPort;
	}
	
	public boolean getIsCloudInstance()
	{
		return this.isCloudInstance;
	}
	
	public String getWebsocketSubscriptionConnectionUrl()
	{
		return this.websocketSubscriptionConnectionUrl;
	}

	public String getCopyright()
	{
		return this.copyright;
	}

	/**
	 * Stores the object under this class's name; a second call on the same context throws
	 * IllegalStateException instead of replacing the first.
	 */
	public static void setInstance(ServletContext ctx, ApplicationProperties props)
	{
		if (ctx.getAttribute(ApplicationProperties.class.getName()) != null)
		{
			throw new IllegalStateException("Singleton already set on servlet context");
		}
		ctx.setAttribute(ApplicationProperties.class.getName(), props);
	}

	/**
	 * Returns null until setInstance has run for this context.
	 */
	public static ApplicationProperties getInstance(ServletContext ctx)
	{
		return (ApplicationProperties) ctx.getAttribute(ApplicationProperties.class.getName());
	}

	/**
	 * Writes the six keys as strings for the constructor to read back. Properties rejects null
	 * values, so any null string argument throws NullPointerException.
	 */
	protected static void populate(Properties props, String sHost, int nPort, boolean bEnableSecurity, String sVersion, String sBuildString, String sSecurityClientID)
	{
		props.put(kKeyServerName, sHost);
		props.put(kKeyServerPort, Integer.toString(nPort));
		props.put(kKeyEnableSecurity, Boolean.toString(bEnableSecurity));
		props.put(kKeyServerVersion, sVersion);
		props.put(kKeyBuildString, sBuildString);
		props.put(kKeySecurityClientID, sSecurityClientID);
	}
	
	/**
	 * Properties.load reads the stream as ISO 8859-1 and leaves it open, so closing it stays with
	 * the caller. The constructor then applies all defaults and may throw for malformed values as
	 * described there.
	 */
	public static ApplicationProperties createInstance(InputStream in) throws IOException
	{
		Properties props = new Properties();
		props.load(in);
		return new ApplicationProperties(props);
	}
}
