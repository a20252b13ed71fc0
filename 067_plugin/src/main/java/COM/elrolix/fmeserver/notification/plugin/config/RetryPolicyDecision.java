package COM.elrolix.fmeserver.notification.plugin.config;

import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.plugin.NotifierResult;

import java.time.Instant;
import java.util.UUID;

/**
Determines whether retries should continue based on the current state of the subscription handling messages
from the affected topic for the publish action.
*/
public class RetryPolicyDecision {

    /*
    Evaluate the result of the publication to decide whether to retry after the current attempt.
     - result: current publication result
     - subscription: details about subscription handling notification publications
     - retryManager: service to determine if notification should be dead-lettered
     - actionStartTime: Time that current action resulting from notification was started at
     - <Return>: will retry attempt if result state is bad and the automation is enabled and unchanged since the action started
    */
    public static boolean retryWhenRunning(NotifierResult result, IFMESubscription subscription, RetryManager retryManager, Instant actionStartTime) {
        // Only DeadLetter results are retried. Success and invalid-message results end retrying at
        // once.
        boolean retryResultState = result.getType() == NotifierResult.Type.DeadLetter;
        if (!subscription.isAutomationComponent()) {
            return false; // Do not apply retry policy to notifications from FME services other than automations
        }
        // Automation components are expected to carry an id; get() throws if it is absent.
        UUID autoId = subscription.getAutomationId().get();
        // Short-circuit order means the database lookup runs only for DeadLetter results.
        return retryResultState // Should only retry on a bad result type
                && retryManager.isEnabledAndLastUpdatedBefore(autoId, actionStartTime); // Only retry if the automation was not modified or deleted after the action started
    }
}
