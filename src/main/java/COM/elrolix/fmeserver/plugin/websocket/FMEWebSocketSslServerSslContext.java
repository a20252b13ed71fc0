package COM.elrolix.fmeserver.plugin.websocket;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jboss.netty.logging.InternalLogger;
import org.jboss.netty.logging.InternalLoggerFactory;

/**
 * Lazily built singleton holding a TLS SSLContext that has only trust managers. It is built from
 * the static settings given to configure().
 */
public final class FMEWebSocketSslServerSslContext {

    private static final InternalLogger logger =
        InternalLoggerFactory.getInstance(FMEWebSocketSslServerSslContext.class);

    private static final String PROTOCOL = "TLS";

    private static String algorithm_;
	private static String keyStoreFilePath_;
	private static String keyStoreFilePassword_;

    /**
     * Returns the singleton instance for this class
     *
     * @return the singleton instance for this class
     */
    public static FMEWebSocketSslServerSslContext getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * SingletonHolder is loaded on the first execution of
     * {@link FMEWebSocketSslServerSslContext#getInstance()} or the first access to
     * {@link SingletonHolder#INSTANCE}, not before.
     */
    private static interface SingletonHolder {
        public static final FMEWebSocketSslServerSslContext INSTANCE =
            new FMEWebSocketSslServerSslContext();
    }

	/**
	 * Allows the server to establish a connection to the listening SSL-enabled 
	 * WebSocket server.
	 * 
	 * @param sAlgorithm can be null.
	 *        Defaults to SunX509.
	 * @param sKeyStoreFilePath can be null.
	 *        If null then the default trust store is used.
	 * @param sKeyStoreFilePassword can be null.
	 */
	public static void configure(String sAlgorithm, String sKeyStoreFilePath, String sKeyStoreFilePassword) {
		// These values are read only when the singleton is first built. configure() must run
		// before the first getInstance(), and later calls leave the existing context unchanged.
		algorithm_ = sAlgorithm;
		keyStoreFilePath_ = sKeyStoreFilePath;
		keyStoreFilePassword_ = sKeyStoreFilePassword;
	}


    private final SSLContext _serverContext;

    private FMEWebSocketSslServerSslContext() {
    	
        SSLContext serverContext = null;
        
		try {
			// A null algorithm falls back to SunX509, and the stored static value is overwritten
			// with it.
			if (algorithm_ == null) {
				algorithm_ = "SunX509";
			}

			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm_);
				KeyStore ks = null;
				if (keyStoreFilePath_ != null) {
					ks = KeyStore.getInstance("JKS");
					FileInputStream fin = new FileInputStream(keyStoreFilePath_);

					try {
						// With a null password the keystore is loaded without an integrity check.
						ks.load(fin, keyStoreFilePassword_ == null ? null : keyStoreFilePassword_.toCharArray());
					} finally {
						fin.close();
					}
				}

				// A null keystore makes the factory use the default trust store.
				tmf.init(ks);

				serverContext = SSLContext.getInstance(PROTOCOL);
				// Null key managers mean no local certificate is presented. A null SecureRandom
				// selects the default source.
				serverContext.init(null, tmf.getTrustManagers(), null);
			} catch (Exception e) {
				throw new Error(
						"Failed to initialize the server-side SSLContext", e);
			}
		} catch (Exception ex) {
		    if (logger.isErrorEnabled())
		    {
		        logger.error("Error initializing SslContextManager. " + ex.getMessage(), ex);
		    }
		    System.exit(1);
		} finally {
			// Assigned in finally so the final field receives exactly one assignment.
			_serverContext = serverContext;
		}
    }

    /**
     * Returns a server-side {@link SSLContext}.
     */
    public SSLContext getServerContext() {
        return _serverContext;
    }
}
