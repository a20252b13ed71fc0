/*
 * Publishes notifications to topics through a session on the server's notifier. Each
 * submitNotification call checks out a session from a pool shared by every instance, sends to one
 * topic or several, and always checks the session back in. Calls are synchronized per instance,
 * because fmeServerSession_ and fmeNotifier_ hold the session for the current call.
 * FMEServerException of type PASSIVECOREREQUEST is swallowed; all other types reach the caller.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FMENotificationClient implements IUtilityConstants
{
    private                 String                          securityCluster_;
    private                 String                          notifierHost_ = null;
    private                 int                             notifierPort_;
    private                 String                          resourcePath_;
    /**
     * Static, so one pool serves every client in the JVM. Only the first instance's expiry and
     * logger configure it.
     */
    private static          FMEServerSessionConnectionPool  notifierSessionConnectionPool_ = null;
    private                 long                            connectionExpiryInSeconds_;
    protected               MessageLogger                   msgLogger_ = null;
    private                 IFMEServerSession               fmeServerSession_ = null;
    private                 IFMENotificationManager         fmeNotifier_ = null;
    
    public FMENotificationClient(MessageLogger msgLogger, long connectionExpiryInSeconds, String resourcePath, String securityCluster, String notifierHost, int notifierPort)
    {
        msgLogger_ = msgLogger;
        connectionExpiryInSeconds_ = connectionExpiryInSeconds;
        resourcePath_ = resourcePath;
        securityCluster_ = securityCluster;
        // A null host falls back to localhost, and a port of zero or below falls back to 7072.
        notifierHost_ = notifierHost != null ? notifierHost : "localhost";
        notifierPort_ = notifierPort > 0 ? notifierPort : 7072;
        
        initConnectionPool();
    }
    
    private void initConnectionPool()
    {
        if (notifierSessionConnectionPool_ == null)
            notifierSessionConnectionPool_ = new FMEServerSessionConnectionPool(connectionExpiryInSeconds_, msgLogger_);
    }
    
    /**
     * fmeServerSession_ is cleared first so that a failed lookup leaves no session from an earlier
     * call. The checkout reuses a pooled session that matches the connection info when the pool
     * has one.
     */
    private void connect() throws FMEServerException
    {
        fmeServerSession_ = null;
        Map<String, String> directives = new Hashtable<String, String>();
        directives.put("RESOURCE_PATHS", resourcePath_);
        IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(notifierHost_, notifierPort_, securityCluster_, "internal_notificationclient", directives);
        fmeServerSession_ = notifierSessionConnectionPool_.checkOut(info, directives);
        fmeNotifier_ = fmeServerSession_.getNotificationManager();
    }
    
    /**
     * Returns the session to the pool rather than closing it, so the next call can reuse it until
     * it expires.
     */
    private void disconnect()
    {
        notifierSessionConnectionPool_.checkIn(fmeServerSession_);
    }
    
    private void submitHelper(String topicName, Map<String, String> message) throws FMEServerException
    {
        // When no notification manager has been obtained, sending is skipped silently.
        if (fmeNotifier_ != null)
        {
            IFMENotification notification = fmeNotifier_.createNotification(topicName, message);
            fmeNotifier_.publishNotification(notification);
        }
    }
    
    public synchronized void submitNotification(String topicName, Map<String, String> message) throws FMEServerException
    {
        try
        {
            // Clear any pending interrupt flag before talking to the server
            Thread.interrupted();
            // A null topic sends nothing and opens no session.
            if (topicName != null)
            {
                try
                {
                    connect();
                    submitHelper(topicName, message);
                }
                finally
                {
                    // Runs even when connect or publishing throws, so a checked-out session is
                    // always offered back to the pool.
                    disconnect();
                }
            }
        }
        catch (FMEServerException e)
        {
            if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.PASSIVECOREREQUEST)
                throw e;
        }
    }
    
    public synchronized void submitNotification(List<String> topicNames, Map<String, String> message) throws FMEServerException
    {
        try
        {
            // Clear any pending interrupt flag before talking to the server
            Thread.interrupted();
            // A null or empty list sends nothing. Otherwise one session serves all topics.
            if (topicNames != null && topicNames.size() > 0)
            {
                try
                {
                    connect();
                    // Topics are sent in list order. An exception on one topic stops the remaining
                    // topics, but the session is still checked in.
                    for (String topicName : topicNames)
                        submitHelper(topicName, message);
                }
                finally
                {
                    disconnect();
                }
            }
        }
        catch (FMEServerException e)
        {
            if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.PASSIVECOREREQUEST)
                throw e;
        }
    }
}
