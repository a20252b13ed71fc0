package COM.elrolix.web.client;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.ssl.SSLContexts;

/**
 * TLS socket factory that accepts self-signed certificates, for relaying to services that use
 * them. Only set when the application properties allow it.
 */
public class SelfSignedSSLSocketFactory extends SSLConnectionSocketFactory
{
	public SelfSignedSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		super(SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());
	}
}
