/*
 * Tracks publish requests: add records a publish id with its subscriber names and aggregator ids.
 * Status is then kept per request and subscriber name, and complete reports one aggregator
 * finished. isRequestComplete answers for the whole request, and remove drops it.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface INotificationRequestTracker {
    void add(UUID publishId, Collection<String> subscribers, Collection<UUID> aggregatorIds) throws FMEServerException;
    void remove(UUID requestId) throws FMEServerException;
    boolean isRequestComplete(UUID requestId) throws FMEServerException;
    Optional<IFMESubscriptionStatus> getStatus(UUID requestId, String subName) throws FMEServerException;
    void setStatus(UUID requestId, String subName, IFMESubscriptionStatus subscriptionStatus) throws FMEServerException;
    void complete(UUID requestId, UUID aggregatorId) throws FMEServerException;
}
