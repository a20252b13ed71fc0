/*
 * Builds a resilience4j retry setup from an IFMERetryPolicy and uses it to wrap notifier actions.
 * create() picks the settings by policy type, and the constructor turns them into durations and a
 * RetryConfig. addToAction then decorates a supplier so it is called again whenever the
 * retryOnResult predicate accepts its NotifierResult. Each retry waits an exponential, randomized
 * and capped delay. The subscription, retry manager and start time are read only by that
 * predicate.
 */
package COM.elrolix.fmeserver.notification.plugin.config;

import COM.elrolix.fmeserver.api.automation.IFMERetryPolicy;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.fmeserver.plugin.RetryManager;
import COM.elrolix.fmeserver.plugin.RetryPolicyDecision;

import io.github.resilience4j.core.EventConsumer;
import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.event.RetryOnRetryEvent;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

public class RetryPolicy {

  private final int maxAttempts_;
  private final Duration waitDuration_;
  private final long maxWaitDuration_;
  private final double backoffMultiplier_;
  private final int randomizationFactor_;
  private final RetryConfig config_;
  private final IFMESubscription subscription_;
  private final Instant actionStartTime_;
  private final RetryManager retryManager_;

  public static Optional<RetryPolicy> create(
    IFMERetryPolicy retryPolicy
  ) {
    // Passes null for the subscription, start time and retry manager, so the retry predicate
    // receives nulls for all three.
    return create(retryPolicy, null, null, null);
  }

  public static Optional<RetryPolicy> create(
    IFMERetryPolicy retryPolicy,
    IFMESubscription subscription,
    Instant actionStartTime,
    RetryManager retryManager
  ) {

    // These fallbacks are used only by the Custom branch: 5 retries, a 5 second wait, effectively
    // no cap, no growth (multiplier 1.0) and no randomization.
    int attempts = retryPolicy.getMaxAttempts().orElse(5);
    int wait = retryPolicy.getWaitDuration().orElse(5);
    int maxWait = retryPolicy.getMaxWaitDuration().orElse(Integer.MAX_VALUE);
    double backoff = retryPolicy.getBackoffMultiplier().orElse(1.0);
    int random = retryPolicy.getRandomizationFactor().orElse(0);

    switch (retryPolicy.getType()) {
      case None: {
          return Optional.empty();
        }

      case Default: {
          // Default ignores the values read above. It uses 5 retries and delays that start at 5 s
          // and double each time, randomized by 25% and capped at 60 s.
          return Optional.of(
            new RetryPolicy(5, 5, 60, 2.0, 25,
                            retryManager, subscription, actionStartTime)
          );
        }

      case Custom: {
          return Optional.of(new RetryPolicy(
            attempts, wait, maxWait, backoff, random, retryManager,
            subscription, actionStartTime)
          );
        }
      default: {
          throw new IllegalArgumentException(
            "Illegal retry policy type: " + retryPolicy.getType());
        }
    }
  }

  private RetryPolicy(
    int maxAttempts, int waitDurationSeconds, int maxWaitDurationSeconds,
    double backoffMultiplier, int randomizationFactor,
    RetryManager retryManager, IFMESubscription subscription,
    Instant actionStartTime
  ) {
    maxAttempts_ = maxAttempts;
    waitDuration_ = Duration.ofSeconds(waitDurationSeconds);
    // Kept in milliseconds to match the interval function's output. Integer.MAX_VALUE seconds is
    // 2,147,483,647,000 ms, which still fits in a long.
    maxWaitDuration_ = Duration.ofSeconds(maxWaitDurationSeconds).toMillis();
    backoffMultiplier_ = backoffMultiplier;
    randomizationFactor_ = randomizationFactor;
    // Built before the last three fields are assigned. This works because the retryOnResult lambda
    // reads those fields only when a result is tested, not when the config is built.
    config_ = toRetryConfig();
    retryManager_ = retryManager;
    subscription_ = subscription;
    actionStartTime_ = actionStartTime;
  }

  public Supplier<NotifierResult> addToAction(
    Supplier<NotifierResult> action,
    BiConsumer<Integer, RetryOnRetryEvent> eventConsumer
  ) {
    // Each call builds a fresh Retry, so listeners registered for one action never see another
    // action's retries. The consumer gets this policy's retry count, not the library's count,
    // which includes the first attempt.
    return Retry.decorateSupplier(
      toRetry(e -> eventConsumer.accept(maxAttempts_, e)), action);
  }

  public static String toHumanReadableEstimate(Duration duration) {
    // Truncates to whole seconds, so 90,500 ms is formatted from Period.seconds(90).
    return PeriodFormat.wordBased().print(
      Period.seconds((int)(duration.toMillis() / 1000))
    );
  }

  private Retry toRetry() {
    return Retry.of("retry", config_);
  }

  public int getMaxAttempts() {
    // The library's maxAttempts is set to one more than our maxAttempts
    // in toRetryConfig(), so this returns the library's value: the first
    // attempt plus `maxAttempts` retries.
    return config_.getMaxAttempts();
  }

  public Function<Integer, Long> getIntervalFunction() {
    return config_.getIntervalFunction();
  }

  private Retry toRetry(EventConsumer<RetryOnRetryEvent> eventConsumer) {
    Retry retry = toRetry();
    retry.getEventPublisher().onRetry(eventConsumer);
    return retry;
  }

  private RetryConfig toRetryConfig()
  {
    return RetryConfig.<NotifierResult>custom()
                      // See getMaxAttempts() for explanation on why we're
                      // doing this odd + 1
                      .maxAttempts(maxAttempts_ + 1)
                      .intervalFunction(toIntervalFunction())
                      .retryOnResult(result -> RetryPolicyDecision.retryWhenActionRunning(result, subscription_, retryManager_, actionStartTime_))
                      .build();
  }

  private IntervalFunction toIntervalFunction() {
    // The percent is divided by 100.0 so that 25 becomes 0.25 rather than integer 0. The cap is
    // applied after randomization: with Default settings, a nominal 80 s delay is randomized to
    // between 60 s and 100 s and then cut to 60,000 ms. The method reference turns the composed
    // Function back into an IntervalFunction.
    return IntervalFunction.ofExponentialRandomBackoff(waitDuration_, backoffMultiplier_, randomizationFactor_ / 100.0)
                           .andThen(millis -> Math.min(millis, maxWaitDuration_))::apply;
  }
}
