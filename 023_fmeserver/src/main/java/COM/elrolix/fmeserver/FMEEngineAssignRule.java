package COM.elrolix.fmeserver;

import java.util.List;
import java.util.UUID;

/**
 * Holds one engine assignment rule. Every field except queues is fixed at construction.
 */
public class FMEEngineAssignRule {
	private final UUID id;
	private final String name;
	private final FMEEngineAssignRuleType type;
	private final String rule;
	private final boolean enabled;
	/**
	 * Null until setQueues is called. The list is stored as given, not copied, so later changes by
	 * the caller show through.
	 */
	private List<String> queues;

	public FMEEngineAssignRule(final UUID id, final String name,
			final FMEEngineAssignRuleType type, final String rule, final boolean enabled) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.rule = rule;
		this.enabled = enabled;
	}

	/**
	 * Retrieves the ID of this rule.
	 * @return the ID of this rule
	 */
	public UUID getID() {
		return id;
	}

	/**
	 * Retrieves the name of this rule.
	 * @return the name of this rule
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Retrieves the type of this rule.
	 * @return the type of this rule
	 */
	public FMEEngineAssignRuleType getType() {
		return type;
	}

	public String getRule() {
		return rule;
	}
	
	/**
	 * Retrieves whether this rule is enabled.
	 * @return whether this rule is enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setQueues(final List<String> queues) {
		this.queues = queues;
	}
	
	public List<String> getQueues() {
		return queues;
	}
}
