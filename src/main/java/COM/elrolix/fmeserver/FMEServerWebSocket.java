/*
 * Runs the WebSocket server process. loadConfigParams reads the port, logging flags, optional TLS
 * keystore settings and write-buffer limits into fields. initLoadConfigParams then passes those
 * values to a new FMEWebSocketMgr. start builds a Netty server bootstrap that uses that manager in
 * its child initializer. main runs the order construct, init(args), start, then reports the
 * STARTED process state, and exits with status 1 on setup failures.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FMEServerWebSocket extends FMEServerBase implements IUtilityConstants
{

	/**
	 * Stays null until initLoadConfigParams succeeds; start passes it to
	 * FMEWebSocketServerInitializer, so it must run after initialization.
	 */
	private FMEWebSocketMgr  webSocketMgr_ = null;
	
	private int    sscWebSocketPort_;
	private boolean enableSSL_ 	= false;
	private boolean logVerbose_ 	= true;
	private boolean logDiscardEnabled_ 	= true;
	/**
	 * Passed to the manager as the discard-logging reset limit; the configuration value can
	 * override this default.
	 */
	private long 	logDiscardResetLimit_ = 1000000L;
	
	private SSLContext sslServerContext_;
	/**
	 * Controls two things: whether start installs write-buffer water marks on accepted channels,
	 * and whether the manager is told writes are buffer-limited.
	 */
	private boolean writeBufferLimited_;
    private int writeBufferHighMark_;
    private int writeBufferLowMark_;
	
	
    /**
     * Setup ldap logging for specified locale (does nothing here).
     * @param locale The locale.
     * @param resourcePath The resource path (ignored).
     * @return startup operation succeeds.
     */
    boolean setupLdapLogfile(Locale locale, String resourcePath)
    {
      return false;
    }
    
    
    /**
     * Loads the config parameters for this process.
     * @return startup operation succeeds.
     */
    private boolean loadConfigParams()
    {
    	// Any failure in this block makes loadConfigParams return false, which makes
    	// initLoadConfigParams return false before a manager is created.
    	final Configuration configuration = Configuration.configuration();
    	try
    	{
    		sscWebSocketPort_  = configuration.getInt(Configuration.PropertyKey.WEBSOCKET_REQUEST_PORT);
    		logVerbose_        = configuration.getBooleanOrDefault(Configuration.PropertyKey.WEBSOCKET_LOG_VERBOSE, true);
    		logDiscardEnabled_ = configuration.getBooleanOrDefault(Configuration.PropertyKey.WEBSOCKET_LOG_DISCARD_ENABLED, true);
    		logDiscardResetLimit_ = configuration.getLongOrDefault(Configuration.PropertyKey.WEBSOCKET_LOG_DISCARD_RESET_LIMIT, 1000000L);
    		enableSSL_ 		   = configuration.getBooleanOrDefault (Configuration.PropertyKey.WEBSOCKET_ENABLE_SSL, false); 
       		
    		if (enableSSL_)
    		{
        		// The SSL settings are only read when TLS is enabled, so the keystore path and
        		// password are required only in that case.
        		final String keyManagerAlgorithm 		= configuration.getOptStringOrDefault (Configuration.PropertyKey.WEBSOCKET_KEY_MANAGER_ALGORITHM, "SunX509");
    			final String keyStoreFilePath   		= configuration.getString (Configuration.PropertyKey.WEBSOCKET_KEYSTORE_FILE_PATH); 
    			final String keyStoreFilePassword  	  	= configuration.getString (Configuration.PropertyKey.WEBSOCKET_KEYSTORE_FILE_PASSWORD);
    			// If no separate key password is configured, the keystore password is used to
    			// unlock the key as well.
    			final String keyPassword  				= configuration.getOptStringOrDefault (Configuration.PropertyKey.WEBSOCKET_KEY_PASSWORD, keyStoreFilePassword); 
    			final KeyStore ks = KeyStore.getInstance ("JKS");
    			try (FileInputStream fin = new FileInputStream(keyStoreFilePath))
    			{
    				ks.load(fin, keyStoreFilePassword.toCharArray());
    			}
    			final KeyManagerFactory kmf = KeyManagerFactory.getInstance (keyManagerAlgorithm);
    			kmf.init(ks, keyPassword.toCharArray());
    			// The context accepts TLS 1.3 only. Passing null trust managers and a null random
    			// source makes JSSE use its installed defaults.
    			sslServerContext_ = SSLContext.getInstance("TLSv1.3");
    			sslServerContext_.init(kmf.getKeyManagers(), null, null);
    		}
    		
    		writeBufferLimited_   = configuration.getBooleanOrDefault(Configuration.PropertyKey.WEBSOCKET_WRITEBUFFER_LIMITED, true);
    		// 2097152 is 2 × 1024 × 1024 bytes and 1572864 is 1.5 × 1024 × 1024. Netty marks a
    		// channel unwritable once more than the high mark is queued, and writable again when
    		// the queue drops below the low mark.
    		writeBufferHighMark_ = configuration.getIntOrDefault(Configuration.PropertyKey.WEBSOCKET_WRITEBUFFER_HIGH_MARK, 2097152); // 2MB default
    		writeBufferLowMark_  = configuration.getIntOrDefault(Configuration.PropertyKey.WEBSOCKET_WRITEBUFFER_LOW_MARK, 1572864); // 1.5MB default
    	}
    	catch (FMEServerException e)
    	{
            // Configuration errors raised as FMEServerException are logged with their own
            // localized text.
            msgLogger_.error(e.getLocalizedMessage());
            return false;
    	}
		catch (Exception ex)
		{
            // Any other exception, such as a keystore file that cannot be opened or a key that
            // cannot be recovered, is reported under the SSL-context message with the exception
            // text.
            msgLogger_.error(kResWSConfigSSLContext, new Object[] { ex.getMessage() });
            return false;
		}      
        return true;
    }
    
    /**
     * Override method from base class to create the WebSocket manager.
     * @return whether loading the config parameters succeeded.
     */
    
    protected boolean initLoadConfigParams() 
    {
    	if (!loadConfigParams())
    	{
    		return false;
    	}	
    	// The manager takes a snapshot of these values. When SSL is disabled, sslServerContext_ is
    	// passed as null.
    	webSocketMgr_ = new FMEWebSocketMgr(msgLogger_, logVerbose_, sslServerContext_, writeBufferLimited_, logDiscardEnabled_, logDiscardResetLimit_);	
        return true;
    }

    
    /**
     * Logs configuration parameters to the given logfile.
     */
    
    protected void initLogConfigParamsAdditional()
    {
        // The names are space-padded to the same width so the logged name/value pairs line up.
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[] {"WEBSOCKET_REQUEST_PORT            ",  String.valueOf(sscWebSocketPort_)});           
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[] {"WEBSOCKET_ENABLE_SSL              ",  String.valueOf(enableSSL_)});
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[] {"WEBSOCKET_WRITEBUFFER_LIMITED     ",  String.valueOf(writeBufferLimited_)});
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[] {"WEBSOCKET_WRITEBUFFER_HIGH_MARK   ",  String.valueOf(writeBufferHighMark_)});
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[] {"WEBSOCKET_WRITEBUFFER_LOW_MARK    ",  String.valueOf(writeBufferLowMark_)});
       	msgLogger_.inform(kResLogConfigNameValuePair, new Object[] {"WEBSOCKET_LOG_VERBOSE             ",  String.valueOf(logVerbose_)});
       	msgLogger_.inform(kResLogConfigNameValuePair, new Object[] {"WEBSOCKET_LOG_DISCARD_ENABLED     ",  String.valueOf(logDiscardEnabled_)});
       	msgLogger_.inform(kResLogConfigNameValuePair, new Object[] {"WEBSOCKET_LOG_DISCARD_RESET_LIMIT ",  String.valueOf(logDiscardResetLimit_)});
    }

    
    /**
     * Override method from base class to log the shutdown.
     */
    
    protected void additionalShutdown()
    {
        // The shutdown message is written only when the logger was set up, since shutdown can
        // follow a failed initialization.
        if (msgLogger_.isValid())
        {
            msgLogger_.inform(kResServerShutdown, new Object[] {  });            
        }
    }


    /**
     * Get the WebSocket-specific log configuration path or default.
     * @param configProperties The configuration properties.
     * @return The WebSocket-specific log configuration path or default.
     */
    
    @Override
    protected String getLogConfigPath(final Properties configProperties)
    {
    	// A WebSocket-specific log configuration path takes precedence. If it is absent, the
    	// shared LOG_CONFIG_PATH is used, and null results when neither is set.
    	String configPath = configProperties_.getProperty("WEBSOCKET_LOG_CONFIG_PATH");
        if (configPath == null)
        {
        	return configProperties_.getProperty("LOG_CONFIG_PATH");
        }
        return configPath; 
    }
    
    
    /**
     * Get the WebSocket-specific log file name (no default).
     * @param configProperties The configuration properties.
     * @return The WebSocket-specific log file name.
     */

    @Override
    protected String getLogFileName(final Properties configProperties)
    {
    	return configProperties_.getProperty("WEBSOCKET_LOG_FILE_NAME");
    }

    
    /**
     * Start the WebSocket publisher interface.
     */
    
    public void start() 
    {
        // Netty's boss group accepts incoming connections and hands each one to the worker group,
        // which runs the child pipeline built by the initializer.
        final EventLoopGroup bossGroup   = new NioEventLoopGroup();
        final EventLoopGroup workerGroup = new NioEventLoopGroup();
       	final ServerBootstrap bootstrap  = new ServerBootstrap();
   		bootstrap.group(bossGroup, workerGroup)
				 .channel(NioServerSocketChannel.class)
          	     .childHandler(new FMEWebSocketServerInitializer(webSocketMgr_, enableSSL_));
   		
   		// Water marks are set only in limited mode; otherwise accepted channels keep Netty's
   		// default marks.
   		if (writeBufferLimited_)
   		{
   			// WriteBufferWaterMark takes the low mark first and the high mark second.
   			bootstrap.childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(writeBufferLowMark_, writeBufferHighMark_)); 
   		}

   		bootstrap.bind(new InetSocketAddress(sscWebSocketPort_));
   		msgLogger_.inform(kResWSListenPort, new Object[] {  String.valueOf(sscWebSocketPort_) });
    }

        
    /**
     * The entry point for WebSocket process.
     * @param args The process argument array. The first array
     *             element is the path of the server configuration file
     *             which must be provided as an argument to the server.
     */
    
    public static void main(String[] args)
    {
        // Every exit path here uses status 1. The outer Throwable catch also covers failures not
        // caught by the inner handlers.
        try
        {
            // Check there is at least one argument.
            if (args.length < 1)
            {
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }
                    
            FMEServerWebSocket fmeServer = null;            
            
            // Create a new WebSocket Server instance.
            try
            {
            	fmeServer = new FMEServerWebSocket();
            }
            catch (Exception ex)
            {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }
                
            // Initialize the new server instance with this process's command line arguments.
            MessageLogger log;
            // When init fails, the message goes to the logger if it is valid and to stderr
            // otherwise.
            if (!fmeServer.init(args))
            {
                log = fmeServer.getMessageLogger();
                if (log.isValid())
                {
                    log.error(kResServerInitFailed, new Object[] {  });
                    log.error(kResServerShutdown, new Object[] {  });
                }
                else
                {
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }
                System.exit(1);
            }
                
            log = fmeServer.getMessageLogger();
                
            // Run the new server instance.
            try
            {
                // reportProcessState runs only if start returns without throwing. An exception
                // from start is logged as fatal and does not end the process here.
                log.inform(kResServerStartup, new Object[] {  });
                fmeServer.start();
                log.inform(kResServerRunning, new Object[] {  });
                reportProcessState(FMEProcessState.STARTED, log); 
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log.fatal(kResUnhandledException, new Object[] {  });
                log.logStackTrace(e);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.exit(1);
        }
    }

}
