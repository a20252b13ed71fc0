package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;

/**
 * The IFMEProxyConfig interface represents the class holding Proxy information
 * that can be used by FMEServerEngines to access external resources.
 *
 */
public interface IFMEProxyConfig extends IEncodable {

    /** Returns TRUE if the proxy is enabled, FALSE if not enabled.
     * @return TRUE if the proxy is enabled or false if not.
     */
    public boolean getIsProxyEnabled();

    /** Returns the host name of the proxy to use.
     * @return the host name.
     */
    public String getHost();

    /** Returns the hosts reached without the proxy; "*" is a wildcard.
     * @return the bypass host patterns, never null.
     */
    public List<String> getNonProxyHosts();

    /** Returns TRUE if the given host matches one of the non-proxy hosts.
     * @param host the host name to check.
     * @return TRUE if the host is reached without the proxy.
     */
    public boolean bypassProxy(String host);

    /** Returns the port to be used to access the proxy.
     * @return the port.
     */
    public int getPort();

    /** Returns the scheme to use.
     * @return the proxy scheme to use(FTP,HTTP,HTTPS etc).
     */
    public String getScheme(); 

    /** Returns TRUE if the proxy requires authentication,FALSE otherwise.
     * @return TRUE if the proxy requires authentication or false if not.
     */
    public boolean getRequiresAuthentication();

    /** Returns the credentials used to authenticate the proxy(PROXY_CREDENTIALS).
     * @return the credentials used to access the proxy.
     */
    public IFMEProxyCredentials getAuthenticationCredentials();
}
