package COM.elrolix.fmeserver.licensing;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that accepts every host name.
 */

public class AllowAllHostnameVerifier implements HostnameVerifier {
  public boolean verify(final String hostname, final SSLSession sslSession) {
    return true;
  }
}
