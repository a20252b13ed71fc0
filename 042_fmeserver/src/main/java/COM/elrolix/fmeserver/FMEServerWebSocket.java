/*
 * Reads WebSocket listener settings from the configuration, optionally builds a TLS context from a
 * JKS keystore, and starts a Netty 3 server that accepts connections on the configured port. main
 * creates the server, runs the inherited init with the command-line arguments and, only if that
 * succeeds, calls start. The protected overrides supply the settings, logging and shutdown hooks
 * that FMEServerBase calls. loadConfigParams fills the shared fields that initLoadConfigParams,
 * the logging hook and start then read. start also needs webSocketMgr_, which is built only after
 * the settings load successfully.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class FMEServerWebSocket extends FMEServerBase implements IUtilityConstants {

    /**
     * Configuration keys looked up in configProperties_; the port key is required and has no
     * default.
     */
    private static final String kWebSocketConf_RequestPort  = "WEBSOCKET_REQUEST_PORT";
    private static final String kWebSocketConf_SSLEnabled = "WEBSOCKET_ENABLE_SSL";

    private static final String kWebSocketConf_KeyManagerAlgorithm = "WEBSOCKET_KEY_MANAGER_ALGORITHM";
    private static final String kWebSocketConf_KeystoreFilePath = "WEBSOCKET_KEYSTORE_FILE_PATH";
    private static final String kWebSocketConf_KeystoreFilePassword  = "WEBSOCKET_KEYSTORE_FILE_PASSWORD";
    private static final String kWebSocketConf_KeyPassword  = "WEBSOCKET_KEY_PASSWORD";

    private static final String kWebSocketConf_WriteBufferLimited  = "WEBSOCKET_WRITEBUFFER_LIMITED";
    private static final String kWebSocketConf_WriteBufferHighWaterMark = "WEBSOCKET_WRITEBUFFER_HIGH_MARK";
    private static final String kWebSocketConf_WriteBufferLowWaterMark = "WEBSOCKET_WRITEBUFFER_LOW_MARK";
    private static final String kWebSocketConf_LogVerbose  = "WEBSOCKET_LOG_VERBOSE";
    private static final String kWebSocketConf_LogDiscardEnabled  = "WEBSOCKET_LOG_DISCARD_ENABLED";
    private static final String kWebSocketConf_LogDiscardResetLimit  = "WEBSOCKET_LOG_DISCARD_RESET_LIMIT";

    /**
     * Stays null unless initLoadConfigParams succeeds; start hands it to the pipeline factory, so
     * start must follow a successful load.
     */
    private FMEWebSocketMgr webSocketMgr_ = null;
    private int sscWebSocketPort_;
    private boolean enableSSL_ = false;

    private boolean logVerbose_ = true;
    private boolean logDiscardEnabled_ = true;
    /**
     * These initial values match the fallback strings used in loadConfigParams, so they are
     * normally overwritten with the same defaults.
     */
    private long logDiscardResetLimit_ = 1000000;
   
    /**
     * Remains null when SSL is disabled and is passed to FMEWebSocketMgr either way.
     */
    private SSLContext sslServerContext_;

    private boolean writeBufferLimited_;
    private int writeBufferHighMark_;
    private int writeBufferLowMark_;

    public FMEServerWebSocket() throws Exception
    {
    }
    
    /**
     * Returns false at the first missing required key or SSL setup failure, leaving any later
     * fields at their initial values; a non-numeric number setting throws NumberFormatException
     * instead of returning false.
     */
    private boolean loadConfigParams()
    {
        {
            String propertyString = configProperties_.getProperty(kWebSocketConf_RequestPort);
            // A missing port logs message 401805 with the key name and stops loading.
            if (propertyString == null)
            {
                msgLogger_.error( 
                    401805, 
                    new Object[] { kWebSocketConf_RequestPort }
                );
                return false;
            }
            else
                sscWebSocketPort_ = Integer.valueOf(propertyString);
        }

        // Boolean.valueOf yields true only for "true" in any case, so a value such as "yes" or "1"
        // turns the setting off.
        logVerbose_ = Boolean.valueOf(configProperties_.getProperty(kWebSocketConf_LogVerbose, "true"));
        logDiscardEnabled_ = Boolean.valueOf(configProperties_.getProperty(kWebSocketConf_LogDiscardEnabled, "true"));
        logDiscardResetLimit_ = Long.valueOf(configProperties_.getProperty(kWebSocketConf_LogDiscardResetLimit, "1000000"));

        // SSL..
        enableSSL_ = Boolean.valueOf(configProperties_.getProperty(kWebSocketConf_SSLEnabled, "false"));

        // Keystore settings are only read and checked when SSL is enabled.
        if (enableSSL_)
        {
            String keyManagerAlgorithm =
                configProperties_.getProperty(kWebSocketConf_KeyManagerAlgorithm, "SunX509");

            String keyStoreFilePath =
                configProperties_.getProperty(kWebSocketConf_KeystoreFilePath);
            // An empty path counts as missing and logs the same 401805 message naming the key.
            if ( (keyStoreFilePath == null) || (keyStoreFilePath.length() == 0) )
            {
                msgLogger_.error(401805,
                    new Object[]{kWebSocketConf_KeystoreFilePath});

                return false;
            }

            String keyStoreFilePassword =
                configProperties_.getProperty(kWebSocketConf_KeystoreFilePassword);

            if ( (keyStoreFilePassword == null) || (keyStoreFilePassword.length() == 0) )
            {
                msgLogger_.error(401805,
                    new Object[]{kWebSocketConf_KeystoreFilePassword});

                return false;
            }

            // With no separate key password, the keystore password also unlocks the private key.
            String keyPassword =
                configProperties_.getProperty(kWebSocketConf_KeyPassword, keyStoreFilePassword);

            try
            {
                KeyStore ks = KeyStore.getInstance("JKS");
                // The finally block closes the stream even when load throws, for example on a
                // wrong password.
                FileInputStream fin = new FileInputStream(keyStoreFilePath);
                try
                {
                    ks.load(fin, keyStoreFilePassword.toCharArray());
                }
                finally
                {
                    fin.close();
                }
                // The algorithm defaults to "SunX509"; the factory uses the key password to reach
                // the private keys in the loaded store.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlgorithm);
                kmf.init(ks, keyPassword.toCharArray());

                sslServerContext_ = SSLContext.getInstance("TLS");
                // Null trust managers and a null SecureRandom make the JSSE provider use its
                // defaults; only the key managers are configured here.
                sslServerContext_.init(kmf.getKeyManagers(), null, null);
            }
            catch (Exception ex)
            {
                // Any failure while opening, loading or initialising logs 408522 with the
                // exception message and fails the load.
                msgLogger_.error(408522, new Object[]{ex.getMessage()} );
                return false;
            }
        }

        // Read only after the SSL block, so an SSL failure returns before these are set. The
        // defaults are 2097152 = 2 × 1024 × 1024 bytes for the high mark and 1572864 = 1.5 × 1024
        // × 1024 bytes for the low mark.
        writeBufferLimited_ = Boolean.valueOf(configProperties_.getProperty(kWebSocketConf_WriteBufferLimited, "true"));
        writeBufferHighMark_ = Integer.valueOf(configProperties_.getProperty(kWebSocketConf_WriteBufferHighWaterMark, "2097152"));
        writeBufferLowMark_ = Integer.valueOf(configProperties_.getProperty(kWebSocketConf_WriteBufferLowWaterMark, "1572864"));

        return true;
    }
    
    /**
     * The manager receives the limited flag but not the marks; start applies the marks itself.
     */
    protected boolean initLoadConfigParams() 
    {
        if (!loadConfigParams())
            return false;

        webSocketMgr_ = new FMEWebSocketMgr(msgLogger_, logVerbose_, sslServerContext_,
            writeBufferLimited_, logDiscardEnabled_, logDiscardResetLimit_);

        return true;
    }
    
    /**
     * Each entry logs message 2 with two arguments, the padded key name and the current value.
     */
    protected void initLogConfigParamsAdditional()
    {
        // Names are padded so the values line up in the log
        msgLogger_.inform( 2, new Object[]{ kWebSocketConf_RequestPort + "            ", String.valueOf(sscWebSocketPort_) } );
        msgLogger_.inform( 2, new Object[]{ kWebSocketConf_SSLEnabled + "              ", String.valueOf(enableSSL_) } );

        // WEBSOCKET_WRITEBUFFER_LIMITED
        msgLogger_.inform( 2, new Object[]{ kWebSocketConf_WriteBufferLimited + "     ", String.valueOf(writeBufferLimited_) } );
        msgLogger_.inform( 2, new Object[]{ kWebSocketConf_WriteBufferHighWaterMark + "   ", String.valueOf(writeBufferHighMark_) } );
        msgLogger_.inform( 2, new Object[]{ kWebSocketConf_WriteBufferLowWaterMark + "    ", String.valueOf(writeBufferLowMark_) } );

        // WEBSOCKET_LOG_VERBOSE
        msgLogger_.inform( 2, new Object[]{ kWebSocketConf_LogVerbose + "             ", String.valueOf(logVerbose_) } );
        msgLogger_.inform( 2, new Object[]{ kWebSocketConf_LogDiscardEnabled + "     ", String.valueOf(logDiscardEnabled_) } );
        msgLogger_.inform( 2, new Object[]{ kWebSocketConf_LogDiscardResetLimit + " ", String.valueOf(logDiscardResetLimit_) } );
    }

    /**
     * The isValid check keeps the shutdown message from going to a logger that reports itself
     * invalid.
     */
    protected void additionalShutdown()
    {
        if (msgLogger_.isValid())
            msgLogger_.inform( 
                401828, 
                new Object[0]
            );
    }

    protected String getLogConfigPath(Properties configProperties)
    {
        // The WebSocket-specific key wins, then LOG_CONFIG_PATH is tried, and null comes back if
        // neither is set; the value comes from the field configProperties_, not from the
        // parameter.
        String configPath = configProperties_.getProperty("WEBSOCKET_LOG_CONFIG_PATH");

        if (configPath == null)
            configPath = configProperties_.getProperty("LOG_CONFIG_PATH");

        return configPath;
    }
    
    protected String getLogFileName(Properties configProperties)
    {
        // Returns null when the key is absent.
        return configProperties_.getProperty("WEBSOCKET_LOG_FILE_NAME");
    }

    public void start()
    {
        // Configure the server.
        ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));

        // The "child." prefix applies the watermarks to each accepted connection rather than to
        // the listening socket; when limiting is off, Netty's own defaults apply.
        if (writeBufferLimited_)
        {
            bootstrap.setOption("child.writeBufferHighWaterMark", writeBufferHighMark_);
            bootstrap.setOption("child.writeBufferLowWaterMark", writeBufferLowMark_);
        }

        // Set up the event pipeline factory.
            
        FMEWebSocketServerPipelineFactory pipelineFactory = new FMEWebSocketServerPipelineFactory(webSocketMgr_, enableSSL_); 
        // Every accepted connection gets its pipeline from this factory, which is given the shared
        // manager and the SSL flag.
        bootstrap.setPipelineFactory(pipelineFactory);

        // Bind and start to accept incoming connections.
        bootstrap.bind(new InetSocketAddress(sscWebSocketPort_));

        // Logged only after bind returns; in Netty 3 a failed bind throws, which lands in the
        // catch block in main.
        msgLogger_.inform(408501, new Object[]{String.valueOf(sscWebSocketPort_)} );
    }

    /**
     * Here is where it all starts!
     */
    public static void main(String args[])
    {
        try
        {
            // Without a config file path the process exits with status 1 before any server object
            // is made.
            if (args.length < 1)
            {
                System.err.println(
                    "Not enough command line arguments"
                );
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }

            FMEServerWebSocket fmeServer = null;

            try
            {
                // A constructor failure prints to stderr and exits with status 1, since no logger
                // is available yet.
                fmeServer = new FMEServerWebSocket();
            }
            catch (Exception ex)
            {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // Initialize the FME Server.
            if (!fmeServer.init(args))
            {
                // When init fails, messages 401825 and 401828 go through the logger if it reports
                // valid, otherwise to stderr; either way the exit status is 1.
                MessageLogger log = fmeServer.getMessageLogger();
                if (log.isValid())
                {
                    log.error(
                        401825,
                        new Object[0]
                    );
                    log.error(
                        401828,
                        new Object[0]
                    );
                }
                else
                {
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }

                System.exit(1);
            }

            // Start the server.
            MessageLogger log = fmeServer.getMessageLogger();
            // Messages 401826 and 401827 are logged before and after start.
            try
            {
                log.inform(
                    401826,
                    new Object[0]
                );
                fmeServer.start();
                log.inform(
                    401827,
                    new Object[0]
                );

                // The STARTED state is reported only when start returns without an exception.
                reportProcessState(FMEProcessState.STARTED, log);
            }
            catch (Exception e)
            {
                // A failure in start is printed and logged as fatal, but this block does not exit
                // the process itself.
                e.printStackTrace();
                log.fatal(
                    401850,
                    new Object[0]
                );
                log.logStackTrace(e);
            }
        }
        catch (Throwable t)
        {
            // Any other Throwable, including errors from init, prints its stack trace and exits
            // with status 1.
            t.printStackTrace();
            System.exit(1);
        }
    }
}
