/*
 * Static checks that decide whether a failed automation action or job should be retried. Each
 * method first tests the result or status. Only then, through the short-circuit &&, does it ask
 * RetryManager for the automation's enabled and updated state, which needs a database transaction.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.automation.IFMERetryPolicy;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;

import java.time.Instant;
import java.util.UUID;

public class RetryPolicyDecision {

  public static boolean retryWhenActionRunning(NotifierResult result, IFMESubscription subscription,
                                               RetryManager retryManager, Instant actionStartTime) {
    final boolean retryResultState = result.getType() == NotifierResult.Type.DeadLetter;
    // Subscriptions outside automations never retry, even when the result is a dead letter.
    if (! subscription.isAutomationComponent()) return false;
    final UUID autoId = subscription.getAutomationId().get();
    return retryResultState && retryManager.isEnabledAndLastUpdatedBefore(autoId, actionStartTime);
  }

  public static boolean retryWhenJobRunning(UUID autoId, IFMEServerAPIConstants.FMEServerJobStatus status, IFMERetryPolicy policy, RetryManager retryManager) {
    if (policy.getType().equals(IFMERetryPolicy.PolicyType.None)) return false;
    // The policy's own start time, not the job's, is compared against the automation's last
    // update.
    final Instant startTime = policy.getStartTime().get();
    // Only FME_FAILURE and JOB_FAILURE qualify; any other status returns false without a database
    // lookup.
    return (status == IFMEServerAPIConstants.FMEServerJobStatus.FME_FAILURE || status == IFMEServerAPIConstants.FMEServerJobStatus.JOB_FAILURE)
      && retryManager.isEnabledAndLastUpdatedBefore(autoId, startTime);
  }
}
