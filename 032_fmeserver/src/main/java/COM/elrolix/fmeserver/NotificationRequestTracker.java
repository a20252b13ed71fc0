/*
 * Keeps one future per subscriber name and per aggregator ID for each published request, keyed by
 * request UUID, and joins them with allOf so a request counts as complete only once every
 * recipient has replied. A request must be added before replies are recorded. isRequestComplete
 * and getStatus dereference the entry directly, so the request must still be tracked, while
 * setStatus and complete ignore unknown requests or recipients.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Tracks the status of notification requests from the time they are published to the subscribers until the subscribers reply to the
 * Notifier.
 *
 */
class NotificationRequestTracker
{
	static class NotificationRequest
	{
		UUID requestId_;
		Map<String, CompletableFuture<IFMESubscriptionStatus>> futures_ = new HashMap<>();
		CompletableFuture<Void> allFutures_;

		NotificationRequest(UUID publishId, Collection<String> subscribers, Collection<UUID> aggregatorIds)
		{
			requestId_ = publishId;
			subscribers.forEach(subscriber -> futures_.put(subscriber, new CompletableFuture<IFMESubscriptionStatus>()));
			// Aggregator IDs share the subscriber map through their string form.
			aggregatorIds.forEach(aggregatorId -> futures_.put(aggregatorId.toString(), new CompletableFuture<IFMESubscriptionStatus>()));
			// allOf over an empty array is already done, so a request with no subscribers and no
			// aggregators is complete at once.
			allFutures_ = CompletableFuture.allOf(futures_.values().toArray(new CompletableFuture[0]));
		}
	}

	private final Map<UUID,NotificationRequest> tracker_ = new HashMap<>();

	void add(UUID requestId, Collection<String> subscribers, Collection<UUID> aggregatorIds)
	{
		tracker_.put(requestId, new NotificationRequest(requestId, subscribers, aggregatorIds));
	}
	void remove(UUID requestId)
	{
		tracker_.remove(requestId);
	}
	boolean isRequestComplete(UUID requestId)
	{
		return tracker_.get(requestId).allFutures_.isDone();
	}
	Optional<IFMESubscriptionStatus> getStatus(UUID requestId, String subscriber){
		CompletableFuture<IFMESubscriptionStatus> future = tracker_.get(requestId).futures_.get(subscriber);
		// join cannot block because isDone was checked first.
		if (future.isDone())
			return Optional.of(future.join());
		return Optional.empty();
	}
	void setStatus(UUID requestId, String subscriber, IFMESubscriptionStatus status)
	{
		// A future completes only once, so a repeated reply for the same subscriber leaves the
		// first status in place.
		Optional.ofNullable(tracker_.get(requestId))
			.map(request -> request.futures_.get(subscriber))
			.ifPresent(future -> future.complete(status));
	}
	// Aggregators are tracked by their ID and complete without a status.
	void complete(UUID requestId, UUID aggregatorId)
	{
		Optional.ofNullable(tracker_.get(requestId))
		.map(request -> request.futures_.get(aggregatorId.toString()))
		.ifPresent(future -> future.complete(null));
	}
}
