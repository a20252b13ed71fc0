/*
 * Holds pending notifications and subscriber configurations in two bounded lists. Every method is
 * synchronized on the queue, so several threads can share it. A submit drops the oldest entry of
 * its list once that list reaches the size limit. getNextRequest drains configurations before
 * notifications and returns null when both lists are empty.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;

import java.util.ArrayList;
import java.util.List;

public class NotificationQueue implements IUtilityConstants, IFMEServerInternalConstants
{
    private int maxQueueSize_;
    private List<IFMENotification> notificationQueue_ = new ArrayList<>();
    private List<IFMESubscriberConfig> configQueue_ = new ArrayList<>();

    /**
     * Creates a queue; when full, the oldest entry is dropped on submit.
     */
    public NotificationQueue(int maxQueueSize)
    {
        maxQueueSize_ = maxQueueSize;
    }

    public synchronized void submit(IFMESubscriberConfig config)
            throws FMEServerException
    {
        // A null submission is ignored, so it never counts toward the limit.
        if (config != null)
        {
            // For example, with maxQueueSize_ 3 and A, B, C queued, submitting D removes A and
            // leaves B, C, D.
            if (configQueue_.size() >= maxQueueSize_)
                configQueue_.remove(0);
            configQueue_.add(config);
        }
    }
    
    public synchronized void submit(IFMENotification notification)
        throws FMEServerException
    {
        if (notification != null)
        {
            if (notificationQueue_.size() >= maxQueueSize_)
                notificationQueue_.remove(0);
            notificationQueue_.add(notification);
        }
    }

    public synchronized IFMENotification getNextNotification()
            throws FMEServerException
    {
        // First in, first out: the oldest notification is taken from the front.
        if (notificationQueue_.size() > 0)
            return notificationQueue_.remove(0);
        else
            return null;
    }
    
    // Only the most recent configuration matters; older ones are discarded.
    public synchronized IFMESubscriberConfig getNextConfiguration()
            throws FMEServerException
    {
        int size = configQueue_.size();
        if (size > 0)
        {
            // Takes the last element, then clears the rest. For example, with X, Y, Z queued, Z is
            // returned and X and Y are dropped.
            IFMESubscriberConfig config = configQueue_.remove(size - 1);
            configQueue_.clear();
            return config;
        }
        else
            return null;
    }
    
    public synchronized SubscriberRequest getNextRequest()
            throws FMEServerException
    {
        // A pending configuration is returned even when notifications are waiting, and the
        // notifications stay queued for later calls. The nested synchronized calls re-enter the
        // same monitor.
        IFMESubscriberConfig config = getNextConfiguration();
        if (config != null)
            return new SubscriberRequest(config, SubscriberRequest.SubscriberRequestType.CONFIGURATION);

        IFMENotification notification = getNextNotification();
        if (notification != null)
            return new SubscriberRequest(notification, SubscriberRequest.SubscriberRequestType.NOTIFICATION);
        
        return null;
    }
    
    public synchronized void clear()
    {
        configQueue_.clear();
        notificationQueue_.clear();
    }
}
