/*
 * Tracks notification requests in memory, keyed by request id, with one CompletableFuture per
 * subscriber name and per aggregator id string. setStatus completes a subscriber's future with its
 * status, complete finishes an aggregator's future with null, and getStatus reads a finished
 * future. isRequestComplete checks a combined future that finishes once all recipients have
 * finished. Nothing is persisted, so this state lasts only as long as the instance.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class NotificationRequestTracker implements INotificationRequestTracker {

   final private Map<UUID, NotificationRequest> tracker_ = new HashMap<>();

   // Implements
   @Override
   public void add(final UUID requestId, final Collection<String> subscribers, final Collection<UUID> aggregatorIds) {
      tracker_.put(requestId, new NotificationRequest(requestId, subscribers, aggregatorIds));
   }

   // Implements
   @Override
   public void remove(final UUID requestId) {
      tracker_.remove(requestId);
   }

   // Implements
   @Override
   public boolean isRequestComplete(UUID requestId) {
      // allFutures_ completes once every recipient future has completed. A request added with no
      // subscribers and no aggregators is complete at once, because allOf over an empty array is
      // already done.
      return tracker_.get(requestId).allFutures_.isDone();
   }

   // Implements
   @Override
   public Optional<IFMESubscriptionStatus> getStatus(UUID requestId, String subscriber) {
      CompletableFuture<IFMESubscriptionStatus> future = tracker_.get(requestId).futures_.get(subscriber);
      if (future.isDone()) {
         // A future completed with null, as complete does for aggregators or setStatus does with a
         // null status, yields an empty Optional just like an unfinished future.
         return Optional.ofNullable(future.join());
      }
      return Optional.empty();
   }

   // Implements
   @Override
   public void setStatus(final UUID requestId, final String subscriber, final IFMESubscriptionStatus status) {
      // Unknown request ids or recipients are silently ignored. A future that is already completed
      // keeps its first value, because CompletableFuture.complete has no effect then.
      Optional.ofNullable(tracker_.get(requestId))
            .map(request -> request.futures_.get(subscriber))
            .ifPresent(future -> future.complete(status));
   }

   // Implements
   @Override
   public void complete(final UUID requestId, final UUID aggregatorId) {
      Optional.ofNullable(tracker_.get(requestId))
            .map(request -> request.futures_.get(aggregatorId.toString()))
            .ifPresent(future -> future.complete(null));
   }
   /**
    * Class that tracks a notification request to its subscribers and aggregators
    */
   static class NotificationRequest {
      UUID requestId_;
      // There is one future per subscriber that has to respond
      Map<String, CompletableFuture<IFMESubscriptionStatus>> futures_ = new HashMap<>();

      // All futures must be complete
      CompletableFuture<Void> allFutures_;

      NotificationRequest(final UUID publishId, final Collection<String> subscribers, final Collection<UUID> aggregatorIds) {
         requestId_ = publishId;

         // Add a Future for each subscriber
         subscribers.forEach(subscriber ->  {
            // A repeated name replaces the earlier future, and an aggregator id whose string
            // equals a subscriber name shares that single entry.
            CompletableFuture future = futures_.put(subscriber, new CompletableFuture<IFMESubscriptionStatus>());
         });

         // Add a Future for each aggregator
         aggregatorIds.forEach(aggregatorId -> {
            CompletableFuture future = futures_.put(aggregatorId.toString(), new CompletableFuture<IFMESubscriptionStatus>());
         });

         // complete when all futures are complete
         allFutures_ = CompletableFuture.allOf(futures_.values().toArray(new CompletableFuture[0]));
      }
   }

}
