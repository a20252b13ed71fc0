/*
 * Keeps a session's locale, message resource helper and server channel, which init builds from the
 * connection info and the directives. The locale and resource helper are made only on the first
 * init, and only TCP/IP connections are accepted; any other type throws. validateParamNotNull
 * needs the resource helper, so it works only after init has run. disconnect releases the channel
 * and nulls it, and close and finalize both go through it, so repeated calls do nothing after the
 * first. The createServerConnectionInfo overloads only build connection info objects for callers
 * to pass to init.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.i18n.FMEResourceUtil;

import java.util.Locale;
import java.util.Map;

public class FMEServerBaseSession implements IFMEServerBaseSession {

    protected IFMEServerChannel channel_ = null;

    protected FMEServerResourceHelper resourceHelper_ = null;

    protected Locale locale_ = null;
    
    public FMEServerBaseSession() {
    }

    /*
     * Do my best to ensure the client disconnects.
     */
    protected void finalize() throws Throwable {
        disconnect();
        super.finalize();
    }
    
    public void init(IFMEServerConnectionInfo connectionInfo, Map<String, String> directives) throws FMEServerException {

        // Later init calls keep the first locale: a second call with a different CLIENT_LOCALE
        // does not replace it.
        if (locale_ == null) {
            String localeString = null;
            if ( directives != null ) 
                localeString = directives.get("CLIENT_LOCALE");
            locale_ = FMEResourceUtil.getLocale(localeString);
        }
        if (resourceHelper_ == null) {
            String resourcePaths = null;
            if ( directives != null ) 
                resourcePaths = directives.get("RESOURCE_PATHS");
            resourceHelper_ = new FMEServerResourceHelper( locale_, resourcePaths);
        }

        IFMEServerConnectionInfo.ConnectionType connectionType = connectionInfo.getType();
        if (connectionType == IFMEServerConnectionInfo.ConnectionType.TCPIP) {
            // An existing channel is reused and simply initialized again with the new connection
            // info and directives.
            if (channel_ == null)
                channel_ = new FMEServerTCPIPChannel(resourceHelper_);
            channel_.init(connectionInfo,directives);
        }
        else
            throw new FMEServerException("Unsupported connection type.");
    }

    protected void validateParamNotNull(Object paramName, Object paramValue) throws FMEServerException 
    {
        if ( paramValue == null )  {
            String message = resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {paramName, paramValue});
            throw new FMEServerException (message);
        }
    }

    public void close() throws FMEServerException {
        disconnect();
    }

    public final void disconnect() throws FMEServerException {
        if (channel_ != null) {
            channel_.disconnect();
            // Clearing the field makes getServerConnectionInfo return null afterwards and lets a
            // later init create a fresh channel.
            channel_ = null;
        }
    }

    public final IFMEServerConnectionInfo getServerConnectionInfo() {
        return channel_ != null ? channel_.getServerConnectionInfo() : null;
    }

    public final IFMEServerConnectionInfo createServerConnectionInfo(String host, int port, String userID, String password) {
        return new FMEServerConnectionInfo(host,port,userID,password);
    }

    public final IFMEServerConnectionInfo createServerConnectionInfo(String host, int port, String token, Map<String, String> directives) {
        return new FMEServerConnectionInfo(host, port, token, directives);
    }

    public final IFMEServerConnectionInfo createServerConnectionInfo(String host, int port, Map<String, String> directives) {
        return new FMEServerConnectionInfo(host, port, directives);
    }

}
