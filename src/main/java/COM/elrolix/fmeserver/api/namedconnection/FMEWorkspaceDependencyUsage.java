package COM.elrolix.fmeserver.api.namedconnection;

/**
 * How a workspace depends on an item: through published parameters, hidden ones, both (MIXED),
 * or internally. The ordinal is the number stored with the dependency.
 */
public enum FMEWorkspaceDependencyUsage {
	PUBLISHED(1), HIDDEN(2), MIXED(3), INTERNAL(4);

	private final int ordinal;

	FMEWorkspaceDependencyUsage(int ordinal) {
		this.ordinal = ordinal;
	}

	public int getOrdinal() {
		return ordinal;
	}

	/**
	 * Returns the usage stored as the given number, or null when no usage has it.
	 */
	public static FMEWorkspaceDependencyUsage fromInteger(int value) {
		for (FMEWorkspaceDependencyUsage usage : values()) {
			if (usage.ordinal == value) {
				return usage;
			}
		}
		return null;
	}
}
