/*
 * Carries one unit of work for a subscriber thread: a request type plus at most one payload,
 * chosen by the constructor used. Payload fields that a constructor does not set stay null, so the
 * type tells which getter holds data. The request id is set only by the notification and
 * subscription constructors, and those are the requests whose statuses the tracker matches by id.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;

import java.util.UUID;

public class SubscriberRequest {

    public enum SubscriberRequestType {
        STARTUP,
        CONFIGURATION,
        NOTIFICATION,
        SHUTDOWN,
        TEST,
        REFRESH_PROXYCONFIG
    }

    private final SubscriberRequestType requestType_;
    private IFMESubscriberConfig config_ = null;
    private IFMENotification notification_ = null;
    private IFMESubscription subscription_ = null;
    private IFMEProxyConfig proxyConfig_ = null;
    /**
     * Null unless the request was built by the notification or subscription constructor.
     */
    private UUID requestId_;

    SubscriberRequest(IFMESubscriberConfig configuration, SubscriberRequestType requestType) {
        requestType_ = requestType;
        config_ = configuration;
    }


    SubscriberRequest(UUID requestId, IFMENotification notification, SubscriberRequestType requestType) {
        requestType_ = requestType;
        notification_ = notification;
        requestId_ = requestId;
    }


    SubscriberRequest(UUID requestId, IFMESubscription subscription, SubscriberRequestType requestType) {
        requestType_ = requestType;
        subscription_ = subscription;
        requestId_ = requestId;
    }


    /**
     * For requests with no payload; every getter except getRequestType returns null.
     */
    SubscriberRequest(SubscriberRequestType requestType) {
        requestType_ = requestType;
    }


    SubscriberRequest(IFMEProxyConfig proxyConfig, SubscriberRequestType requestType) {
        requestType_ = requestType;
        proxyConfig_ = proxyConfig;
    }


    public SubscriberRequestType getRequestType() {
        return requestType_;
    }


    public IFMESubscriberConfig getConfiguration() {
        return config_;
    }


    public IFMENotification getNotification() {
        return notification_;
    }


    public IFMEProxyConfig getProxyConfig() {
        return proxyConfig_;
    }


    public IFMESubscription getSubscription() {
        return subscription_;
    }


    UUID getRequestId() {
        return requestId_;
    }
}
