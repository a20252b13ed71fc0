package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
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

	private FMEWebSocketMgr webSocketMgr_ = null;
	private int sscWebSocketPort_;
	private boolean enableSSL_ = false;
	private boolean logVerbose_ = true;
	private boolean logDiscardEnabled_ = true;
	private long logDiscardResetLimit_ = 1000000;
	private SSLContext sslServerContext_;
	private boolean writeBufferLimited_;
	private int writeBufferHighMark_;
	private int writeBufferLowMark_;
	
	// Load the default config & override with any config overrides
	private boolean loadConfigParams() {
		
		// Load the config & override with any custom config
		Configuration configuration = Configuration.configuration(); 
		try {
			
			// Server port to listen to for messages
			sscWebSocketPort_ = configuration.getInt( Configuration.PropertyKey.WEBSOCKET_REQUEST_PORT );
			// Enable verbose logging
			logVerbose_ = configuration.getBooleanOrDefault( Configuration.PropertyKey.WEBSOCKET_LOG_VERBOSE, true );
			// Enable logging discarding of messages
			logDiscardEnabled_ = configuration.getBooleanOrDefault( Configuration.PropertyKey.WEBSOCKET_LOG_DISCARD_ENABLED, true );
			// Hit log receiver with discard message every X time
			logDiscardResetLimit_ = configuration.getLongOrDefault( Configuration.PropertyKey.WEBSOCKET_LOG_DISCARD_RESET_LIMIT, 1000000 );
			
			// Should we enable SSL?
			enableSSL_ = configuration.getBooleanOrDefault( Configuration.PropertyKey.WEBSOCKET_ENABLE_SSL, false );
			if( enableSSL_ ) {
				
				// Initialize SSL Cert & Path
				String keyManagerAlgorithm = configuration.getOptStringOrDefault( Configuration.PropertyKey.WEBSOCKET_KEY_MANAGER_ALGORITHM, "SunX509" );
				String keyStoreFilePath = configuration.getString( Configuration.PropertyKey.WEBSOCKET_KEYSTORE_FILE_PATH );
				String keyStoreFilePassword = configuration.getString( Configuration.PropertyKey.WEBSOCKET_KEYSTORE_FILE_PASSWORD );
				String keyPassword = configuration.getOptStringOrDefault( Configuration.PropertyKey.WEBSOCKET_KEY_PASSWORD, keyStoreFilePassword );
				KeyStore ks = KeyStore.getInstance( "JKS" );
				FileInputStream fin = new FileInputStream( keyStoreFilePath );
				try {
					ks.load( fin, keyStoreFilePassword.toCharArray() );
				} finally {
					fin.close();
				}
				// Set up key manager factory to use our key store
				KeyManagerFactory kmf = KeyManagerFactory.getInstance( keyManagerAlgorithm );
				kmf.init( ks, keyPassword.toCharArray() );
				// Initialize the SSLContext to work with our key managers.
				sslServerContext_ = SSLContext.getInstance("TLS");
				sslServerContext_.init( kmf.getKeyManagers(), null, null );
			}
			
			// Write Buffer Limit - Can limit the write buffer and set water marks on  it so we can discard messages if it becomes too big.
			// Or choose not to limit it so we can grow it without discarding any messages.
			writeBufferLimited_ = configuration.getBooleanOrDefault( Configuration.PropertyKey.WEBSOCKET_WRITEBUFFER_LIMITED, true );				
			writeBufferHighMark_ = configuration.getIntOrDefault( Configuration.PropertyKey.WEBSOCKET_WRITEBUFFER_HIGH_MARK, 1024 * 1024 * 2 );
			writeBufferLowMark_  = configuration.getIntOrDefault( Configuration.PropertyKey.WEBSOCKET_WRITEBUFFER_LOW_MARK, 1024 * 1024 + 1024 * 512 );
			
			return true;
			
		} catch( FMEServerException e ) {
			msgLogger_.error( e.getLocalizedMessage() );
			return false;    		
		} 
		catch (Exception ex) {
			msgLogger_.error( 408522, new Object[]{ ex.getMessage() } );
			return false;
		}
		
	}
	
	protected boolean initLoadConfigParams() {
		
		if( !loadConfigParams() )		
			return false;
		
		// Initialize the WebSocket Manager
		webSocketMgr_ = new FMEWebSocketMgr( msgLogger_, logVerbose_, sslServerContext_, writeBufferLimited_, logDiscardEnabled_, logDiscardResetLimit_ );
		
		return true;
		
	}
	
	protected void initLogConfigParamsAdditional() {

		msgLogger_.inform( 2, new Object[]{ "WEBSOCKET_REQUEST_PORT            ", String.valueOf( sscWebSocketPort_ ) } );
		msgLogger_.inform( 2, new Object[]{ "WEBSOCKET_ENABLE_SSL              ", String.valueOf( enableSSL_ ) } );
		msgLogger_.inform( 2, new Object[]{ "WEBSOCKET_WRITEBUFFER_LIMITED     ", String.valueOf( writeBufferLimited_ ) } );
		msgLogger_.inform( 2, new Object[]{ "WEBSOCKET_WRITEBUFFER_HIGH_MARK   ", String.valueOf( writeBufferHighMark_ ) } );
		msgLogger_.inform( 2, new Object[]{ "WEBSOCKET_WRITEBUFFER_LOW_MARK    ", String.valueOf( writeBufferLowMark_ ) } );
		msgLogger_.inform( 2, new Object[]{ "WEBSOCKET_LOG_VERBOSE             ", String.valueOf( logVerbose_ ) } );
		msgLogger_.inform( 2, new Object[]{ "WEBSOCKET_LOG_DISCARD_ENABLED     ", String.valueOf( logDiscardEnabled_ ) } );
		msgLogger_.inform( 2, new Object[]{ "WEBSOCKET_LOG_DISCARD_RESET_LIMIT ", String.valueOf( logDiscardResetLimit_ ) } );

	}
	
	protected void additionalShutdown() {
		
		if( msgLogger_.isValid() ) {	
			msgLogger_.inform( 401828, new Object[]{} );
		}
	}
	
  	/*
  	 * Returns the path of the log-config XML file, taken from WEBSOCKET_LOG_CONFIG_PATH if set,
  	 * otherwise from LOG_CONFIG_PATH.
  	 */
  	protected String getLogConfigPath( Properties configProperties ) {
  		String configPath = configProperties_.getProperty( "WEBSOCKET_LOG_CONFIG_PATH");
  		if( configPath == null) {
  			return configProperties_.getProperty( "LOG_CONFIG_PATH" );
  		} else {
  			return configPath;
  		}
  	}

  	/*
  	 * Returns the name of the file to put into ${LOG_FILE_NAME} property which can then be used by the <log-config> XML file,
  	 * taken from WEBSOCKET_LOG_FILE_NAME.
  	 */
  	protected String getLogFileName( Properties configProperties ) {
  		return configProperties_.getProperty( "WEBSOCKET_LOG_FILE_NAME" );
  	}
  	
  	public void start() {

	   	ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()));
	   	
	   	if( writeBufferLimited_ ) {
	   		bootstrap.setOption( "writeBufferHighWaterMark", writeBufferHighMark_ );
	   		bootstrap.setOption( "writeBufferLowWaterMark", writeBufferLowMark_ );
	   	}
	   	
	   	bootstrap.setPipelineFactory( new FMEWebSocketServerPipelineFactory( webSocketMgr_, enableSSL_ ) );
	    bootstrap.bind( new InetSocketAddress(sscWebSocketPort_) );
	    msgLogger_.inform( 408501, new Object[] {String.valueOf( sscWebSocketPort_ )} );
	    
   }
	
	public static void main( String[] args ) {
		
		try {
			if( args.length < 1 ) {
				System.err.println( "Not enough command line arguments" );
				System.err.println( "Usage is: FME Server <configFilePath>" );
				System.exit( 1 );
			}

	        // Initialize an FME Server instance
	        FMEServerWebSocket fmeServer = null;
	        try {
				fmeServer = new FMEServerWebSocket();
			} catch (Exception ex) {
				System.err.println( "Exception thrown in FME Server constructor." );
				System.err.println( "FME Server shutting down." );
				ex.printStackTrace();
				System.exit( 1 );
			}
	        
			if( !fmeServer.init( args ) ) {
				MessageLogger log = fmeServer.getMessageLogger();
				if( log.isValid() ) {
					log.error(401825, new Object[]{} );
					log.error(401828, new Object[]{} );
				} else {
					System.err.println( "FME Server initialization failed." );
					System.err.println( "FME Server shutting down." );
				}
				System.exit( 1 );
			}
			
			// All done, start the FME Server.
			MessageLogger log = fmeServer.getMessageLogger();
			try {
				log.inform(401826, new Object[]{});
				fmeServer.start();
				log.inform(401827, new Object[]{});
				reportProcessState( FMEProcessState.STARTED, log );
			} catch( Exception e ) {
				e.printStackTrace();
				log.fatal( 401850, new Object[]{} );
				log.logStackTrace( e );
				
			}
			
		} catch( Throwable t ) {
			t.printStackTrace();
			System.exit( 1 );
		}
		
	}
	
}
