package COM.elrolix.fmeserver.plugin.ftp;

import COM.elrolix.utility.MessageLogger;

import it.sauronsoftware.ftp4j.FTPClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class provides FTP client utility methods.
 *
 */
public class FTPUtility
{


    /**
     * Sets FTP connection details. This method sets FTP encryption, connection
     * and SSL connection parameters.
     * @param client the FTPClient
     * @param encryption the FTP encryption
     * @param connection the FTP connection parameter
     * @param ssl the SSL connection parameter
     * @param msgLogger the logger for errors
     */
    public static void setFTPConnectionDetails( FTPClient client, String encryption, String connection, String ssl, MessageLogger msgLogger )
    {
        // Configure the FTP encryption to use.
        if( encryption.equalsIgnoreCase( "FTPS" ) )
        {
            client.setSecurity( FTPClient.SECURITY_FTPS );
        }
        // FTP over explicit TLS
        else if( encryption.equalsIgnoreCase( "FTPES" ) )
        {
            client.setSecurity( FTPClient.SECURITY_FTPES );
        }

        // Configure active mode connection
        if( connection.equalsIgnoreCase( "Active" ) )
        {
            FTPUtility.setActiveModeIP( client, msgLogger );
        }

        // Skip SSL certificate checks when requested.
        if( ssl.equalsIgnoreCase( "No" ) )
        {
            ignoreSSLCertificateCheck( client );
        }
    }


    /**
     * Switches the client to active mode and sets a system property that tells
     * the FTP client which IP address to bind to for the incoming connection
     * from the FTP Server.
     *
     * We determine the IP address to bind to by looking through the network
     * interfaces for an IP address that is not a wildcard or loop back
     * address. This will give us the primary IP address of our host
     *
     * @param client the FTPClient instance
     * @param msgLogger the logger for errors
     */
    public static void setActiveModeIP(FTPClient client, MessageLogger msgLogger )
    {
        try
        {
            client.setPassive(false);
            boolean addressFound = false;

            // First try and get the local host IP address
            InetAddress addressObj = InetAddress.getLocalHost();
            if( addressObj.isAnyLocalAddress() || addressObj.isLoopbackAddress() )
            {
                // We haven't found a proper primary address yet, so let's check
                // through the network interfaces until we find one.

                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements() == true && addressFound == false)
                {
                    NetworkInterface anInterface = networkInterfaces.nextElement();
                    Enumeration<InetAddress> inetAddresses = anInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements())
                    {
                        InetAddress address = inetAddresses.nextElement();
                        if( address.isAnyLocalAddress() == false && address.isLoopbackAddress() == false)
                        {
                            // we've got a good address now
                            addressObj = address;
                            addressFound = true;
                            break;
                        }
                    }
                }
            }

            System.setProperty( "ftp4j.activeDataTransfer.hostAddress", addressObj.getHostAddress() );
        }
        catch (UnknownHostException|SocketException e)
        {
            msgLogger.logStackTrace( e );
        }
    }


    /**
     * Overrides certificate validator for the FTP client.
     * @param client the FTPClient
     * @see javax.net.ssl.SSLSocketFactory
     */
    public static void ignoreSSLCertificateCheck( FTPClient client )
    {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]
        {
                new X509TrustManager()
                {
                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return null;
                    }

                    public void checkClientTrusted( X509Certificate[] certs, String authType ) throws CertificateException
                    {
                    }

                    public void checkServerTrusted( X509Certificate[] certs, String authType ) throws CertificateException
                    {
                    }
                }
        };

        try
        {
            // Install the all-trusting trust manager
            SSLContext sslContext = SSLContext.getInstance( "SSL" );
            sslContext.init( null, trustAllCerts, new SecureRandom() );

            // Create an ssl socket factory with our all-trusting manager
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            client.setSSLSocketFactory( sslSocketFactory );
        }
        catch( KeyManagementException | NoSuchAlgorithmException e )
        {
            // TODO: log exception message
        }
    }
}
