/*
 * Stores a retry policy as a map of RETRY_POLICY_ string keys, the form FMEAutomationNode writes
 * as XML attributes, and each getter parses its typed value out of the map on every call. The
 * public constructor always records the type and only the settings that are non-null; create wraps
 * a decoded map as it stands.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class FMERetryPolicy implements IFMERetryPolicy {
	private final Map<String, String> map_ = new HashMap<>();

	/**
	 * policyType must be non-null, since its name is stored; for example, (Custom, 3, null, null,
	 * null, null) stores only type Custom and max attempts 3, so getWaitDuration returns empty.
	 */
	public FMERetryPolicy(final PolicyType policyType, final Integer attempts, final Integer wait, final Integer maxWait, final Double backoff, final Integer randomFactor) {
		map_.put("RETRY_POLICY_TYPE", policyType.toString());
		if (attempts != null) {
			map_.put("RETRY_POLICY_MAX_ATTEMPTS", attempts.toString());
		}
		if (wait != null) {
			map_.put("RETRY_POLICY_WAIT_DURATION", wait.toString());
		}
		if (maxWait != null) {
			map_.put("RETRY_POLICY_MAX_WAIT_DURATION", maxWait.toString());
		}
		if (backoff != null) {
			map_.put("RETRY_POLICY_BACKOFF_MULT", backoff.toString());
		}
		if (randomFactor != null) {
			map_.put("RETRY_POLICY_RANDOM_FACTOR", randomFactor.toString());
		}
	}

	private FMERetryPolicy(final Map<String, String> map) {
		map_.putAll(map);
	}

	public static Optional<IFMERetryPolicy> create(final Map<String, String> map) {
		// Returns empty for an empty map; any other map is copied in unchecked, so a bad value
		// only surfaces as an exception when a getter parses it.
		return map.isEmpty() ? Optional.empty() : Optional.of(new FMERetryPolicy(map));
	}

	public static IFMERetryPolicy none() {
		return new FMERetryPolicy(PolicyType.None, null, null, null, null, null);
	}

	@Override
	public PolicyType getType() {
		// A map without a type key, possible only through create, reads as Default rather than
		// None; an unknown name throws IllegalArgumentException.
		return Optional.ofNullable(map_.get("RETRY_POLICY_TYPE")).map(PolicyType::valueOf).orElse(PolicyType.Default);
	}

	@Override
	public Optional<Integer> getMaxAttempts() {
		return Optional.ofNullable(map_.get("RETRY_POLICY_MAX_ATTEMPTS")).map(Integer::parseInt);
	}

	@Override
	public Optional<Integer> getWaitDuration() {
		return Optional.ofNullable(map_.get("RETRY_POLICY_WAIT_DURATION")).map(Integer::parseInt);
	}

	@Override
	public Optional<Integer> getMaxWaitDuration() {
		return Optional.ofNullable(map_.get("RETRY_POLICY_MAX_WAIT_DURATION")).map(Integer::parseInt);
	}

	@Override
	public Optional<Double> getBackoffMultiplier() {
		return Optional.ofNullable(map_.get("RETRY_POLICY_BACKOFF_MULT")).map(Double::parseDouble);
	}

	@Override
	public Optional<Integer> getRandomizationFactor() {
		return Optional.ofNullable(map_.get("RETRY_POLICY_RANDOM_FACTOR")).map(Integer::parseInt);
	}

	@Override
	public Optional<java.time.Instant> getStartTime() {
		// No constructor argument sets this key, so it is present only when the map given to
		// create held it.
		return Optional.ofNullable(map_.get("RETRY_POLICY_START_TIME")).map(java.time.Instant::parse);
	}

	@Override
	public Map<String, String> toMap() {
		return Collections.unmodifiableMap(map_);
	}
}
