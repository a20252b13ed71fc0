/*
 * Contract for a node's retry policy: a type plus optional numeric settings, each empty when
 * unset, with toMap exposing the underlying string form.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.Map;
import java.util.Optional;

public interface IFMERetryPolicy {
	PolicyType getType();

	Optional<Integer> getMaxAttempts();

	Optional<Integer> getWaitDuration();

	Optional<Integer> getMaxWaitDuration();

	Optional<Double> getBackoffMultiplier();

	Optional<Integer> getRandomizationFactor();

	/** When the policy took effect (ISO-8601 under RETRY_POLICY_START_TIME), if known. */
	Optional<java.time.Instant> getStartTime();

	Map<String, String> toMap();

	public enum PolicyType {
		None,
		Default,
		Custom
	}
}
