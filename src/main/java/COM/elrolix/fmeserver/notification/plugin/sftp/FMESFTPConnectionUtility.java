/*
 * Opens and returns a connected JSch session from an SFTP configuration. Known hosts are loaded
 * when host verification is on; when it is off, strict host key checking is disabled and a warning
 * naming the subscription is logged.
 */
package COM.elrolix.fmeserver.notification.plugin.sftp;

import COM.elrolix.fmeserver.notification.plugin.IFMESubscriberPluginSFTPConstants;
import COM.elrolix.utility.MessageLogger;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

public class FMESFTPConnectionUtility
{
	public static Session setConnectionDetails(FMESFTPConfig sftpConfig, MessageLogger msgLogger, String subName) throws Exception
    {
        JSch jsch = new JSch();

        // Only "Yes", in any letter case, turns verification on. Any other value turns it off.
        boolean verifyHost = sftpConfig.getVerifyHost().equalsIgnoreCase("Yes");

        if (verifyHost)
        {
            // Setup the known hosts
            jsch.setKnownHosts( sftpConfig.getKnownHosts() ); 
        }
        
        Session session = jsch.getSession(sftpConfig.getUsername(), sftpConfig.getHost(), sftpConfig.getPort()); 
        
        if (!verifyHost)
        {
        	session.setConfig("StrictHostKeyChecking", "no");
       	 	msgLogger.warn(IFMESubscriberPluginSFTPConstants.kResHostKeyVerificationOff, new Object[] { subName });
        }
        
        // A null or empty password leaves the session without one.
        if (sftpConfig.getPassword() != null && sftpConfig.getPassword().length() > 0)
        {
            session.setPassword(sftpConfig.getPassword());          
        }
        
        // Authentication is limited to the password method and must be set before connect, which
        // does the handshake and login and throws on failure, so a returned session is already
        // open.
        session.setConfig( "PreferredAuthentications", "password" );
        session.connect();
        
        return session;
    }
}
